/*
 * Casts an area strike around the user that damages and ignites each living, non-allied entity
 * nearby. If four Blaze can be spent, the strike becomes a larger, stronger version, and the chat
 * line tells the user which one was used.
 */
package com.github.prinevo.moreskills.handler.phainon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class PhainonStardeathVerdict {
    private PhainonStardeathVerdict() {
    }

    public static void execute(LivingEntity entity, ManasSkillInstance instance) {
        PhainonProgress progress = PhainonProgress.get(instance);
        // Blaze is spent before targets are gathered, so the four points are used even when no one
        // is in range.
        boolean giant = progress.consumeBlaze(4);
        // Radius goes from 8 to 12 blocks and base damage from 500 to 1,600 when Blaze is spent.
        double radius = giant ? 12.0 : 8.0;
        float damage = giant ? 1600.0F : 500.0F;
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(radius),
                target -> target != entity && target.isAlive() && !target.isAlliedTo(entity))) {
            DamageSource source = TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.MAGIC_GENERIC, entity);
            // With two core flames, the strong version deals 1,600 + 200 = 1,800 and the weak one
            // 500 + 200 = 700.
            target.hurt(source, damage + progress.getCoreFlameCount() * 100.0F);
            // Every struck target is set burning for 160 ticks.
            target.setRemainingFireTicks(160);
        }
        entity.sendSystemMessage(Component.literal(giant ? "Foundation: Stardeath Verdict descends." : "Foundation: Stardeath Verdict rains.")
                .withStyle(ChatFormatting.GOLD));
    }
}
