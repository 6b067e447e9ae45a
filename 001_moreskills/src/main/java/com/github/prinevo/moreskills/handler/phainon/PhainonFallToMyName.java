/*
 * Drives the shatter phase counted by PhainonShatterTicks, ending in a final blow. Each tick keeps
 * the user at 1 health or more, clears its hurt invulnerability and burns nearby non-allies. When
 * the count runs out, or on a direct call while PhainonFallUnlocked is set, execute strikes a
 * wider area, clears the state, ends the Deliverer state and kills the user.
 */
package com.github.prinevo.moreskills.handler.phainon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class PhainonFallToMyName {
    private PhainonFallToMyName() {}

    public static void tick(LivingEntity entity, ManasSkillInstance instance) {
        int shatter = instance.getOrCreateTag().getInt("PhainonShatterTicks");
        if (shatter <= 0) return;
        entity.setHealth(Math.max(entity.getHealth(), 1.0F));
        entity.invulnerableTime = 0;
        shatter--;
        // The last step leaves the tag at 1 rather than 0. For example, 1 becomes 0 locally but is
        // not stored, so execute's activity check still passes, and execute then zeroes the tag
        // itself.
        if (shatter > 0) instance.getOrCreateTag().putInt("PhainonShatterTicks", shatter);
        heatAura(entity);
        if (shatter <= 0) {
            execute(entity, instance);
        }
    }

    public static void execute(LivingEntity entity, ManasSkillInstance instance) {
        if (instance.getOrCreateTag().getInt("PhainonShatterTicks") <= 0 && !instance.getOrCreateTag().getBoolean("PhainonFallUnlocked")) {
            entity.sendSystemMessage(Component.literal("Fall to my name is not active.").withStyle(ChatFormatting.RED));
            return;
        }
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.MAGIC_GENERIC, entity);
        // Non-allies within 24 blocks take 500000 magic damage and 600 fire ticks.
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(24.0D), candidate -> candidate != entity && candidate.isAlive() && !candidate.isAlliedTo(entity))) {
            target.hurt(source, 500000.0F);
            target.setRemainingFireTicks(600);
        }
        instance.getOrCreateTag().putInt("PhainonShatterTicks", 0);
        instance.getOrCreateTag().putBoolean("PhainonFallUnlocked", false);
        // stop runs before the self-kill, so the modifiers and any forced flight are removed
        // first.
        PhainonDelivererActions.stop(entity, instance);
        entity.hurt(entity.damageSources().fellOutOfWorld(), Float.MAX_VALUE);
    }

    private static void heatAura(LivingEntity entity) {
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.MAGIC_GENERIC, entity);
        // Each tick, non-allies within 8 blocks take 10000 magic damage and 80 fire ticks.
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(8.0D), candidate -> candidate != entity && candidate.isAlive() && !candidate.isAlliedTo(entity))) {
            target.hurt(source, 10000.0F);
            target.setRemainingFireTicks(80);
        }
    }
}
