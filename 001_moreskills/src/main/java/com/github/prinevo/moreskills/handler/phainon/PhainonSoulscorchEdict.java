/*
 * Runs a delayed frontal sweep in two phases: start() stores a 100-tick countdown in the skill
 * tag, and tick() must be called each tick to count it down. When the counter reaches zero,
 * sweep() strikes enemies in a cone in front of the user, knocks them back and grants Blaze.
 * Because the countdown lives in the tag, it persists with the skill instance between ticks.
 */
package com.github.prinevo.moreskills.handler.phainon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PhainonSoulscorchEdict {
    private PhainonSoulscorchEdict() {
    }

    public static void start(LivingEntity entity, ManasSkillInstance instance) {
        // Calling start again while a countdown runs resets it to 100 ticks.
        instance.getOrCreateTag().putInt("PhainonSoulscorchGuard", 100);
        entity.sendSystemMessage(Component.literal("Calamity: Soulscorch Edict.").withStyle(ChatFormatting.GOLD));
    }

    public static void tick(LivingEntity entity, ManasSkillInstance instance) {
        int guard = instance.getOrCreateTag().getInt("PhainonSoulscorchGuard");
        // A zero or missing counter means no edict is pending, so ticking does nothing.
        if (guard <= 0) return;
        guard--;
        instance.getOrCreateTag().putInt("PhainonSoulscorchGuard", guard);
        // The sweep fires only on the 1-to-0 step, so each start leads to exactly one sweep.
        if (guard == 0) {
            sweep(entity, instance);
        }
    }

    private static void sweep(LivingEntity entity, ManasSkillInstance instance) {
        Vec3 look = entity.getLookAngle().normalize();
        // The box reaches eight blocks ahead and is padded four blocks sideways and two
        // vertically; the cone test below trims it.
        AABB box = entity.getBoundingBox().expandTowards(look.scale(8.0)).inflate(4.0, 2.0, 4.0);
        boolean hit = false;
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box,
                target -> target != entity && target.isAlive() && !target.isAlliedTo(entity))) {
            Vec3 dir = target.position().subtract(entity.position()).normalize();
            // Targets are skipped when the direction to them is less than about 81 degrees from
            // the look vector (dot product below 0.15), which removes those behind or beside the
            // user.
            if (dir.dot(look) < 0.15) continue;
            DamageSource source = TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.MAGIC_GENERIC, entity);
            // Damage is 650 plus 75 per core flame, so four flames give 650 + 300 = 950.
            target.hurt(source, 650.0F + PhainonProgress.get(instance).getCoreFlameCount() * 75.0F);
            // Knockback adds 1.5 along the direction from user to target plus a 0.4 upward lift on
            // top of the target's current motion.
            target.setDeltaMovement(target.getDeltaMovement().add(dir.scale(1.5)).add(0.0, 0.4, 0.0));
            target.hurtMarked = true;
            hit = true;
        }
        // Any hit adds two Blaze, once per sweep.
        if (hit) PhainonProgress.get(instance).addBlaze(2);
    }
}
