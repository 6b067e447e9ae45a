/*
 * Runs a server-side timed sequence whose state lives entirely in the skill instance's tag. start
 * sets an active flag and a zeroed counter, sends an effect and plays an opening sound. Each later
 * call to tick plays sounds at fixed counter values and advances the counter by one. forceRelease
 * clears both keys once the counter reaches PhainonRules.AWAKEN_TICKS, the entity dies, or a
 * caller ends the sequence early.
 */
package com.github.prinevo.moreskills.handler.phainon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class PhainonAcquirementAnimation {
    private static final String TICKS = "PhainonAcquirementTicks";

    private PhainonAcquirementAnimation() {
    }

    public static void start(LivingEntity entity, ManasSkillInstance instance) {
        // Client calls return early, so the tag flag, the counter and the sounds only ever come
        // from the server side.
        if (entity.level().isClientSide())
            return;
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean("PhainonAcquirementAnimation", true);
        tag.putInt(TICKS, 0);
        PhainonFx.send(entity, 0, entity, entity.position(), entity.position().add(PhainonFx.flatForward(entity)), 1.0F, PhainonRules.AWAKEN_TICKS, 0);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 3.2F, 0.62F);
    }

    public static boolean isActive(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean("PhainonAcquirementAnimation");
    }

    public static void tick(LivingEntity entity, ManasSkillInstance instance) {
        if (entity.level().isClientSide())
            return;
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean("PhainonAcquirementAnimation"))
            return;
        int t = tag.getInt(TICKS);
        // This check runs before the sounds, so at a counter of AWAKEN_TICKS nothing plays and the
        // counter stops advancing.
        if (!entity.isAlive() || t >= PhainonRules.AWAKEN_TICKS) {
            forceRelease(entity, instance);
            return;
        }
        Level level = entity.level();
        // The counter rises by exactly one per call, so each of these sounds fires once. One
        // scheduled for a value at or above AWAKEN_TICKS never plays, because the check above ends
        // the sequence first.
        if (t == 16)
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 3.0F, 0.70F);
        if (t == 21)
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 4.0F, 0.45F);
        if (t == 49)
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 4.8F, 0.78F);
        if (t == 86)
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 4.2F, 0.58F);
        tag.putInt(TICKS, t + 1);
    }

    public static void stop(LivingEntity entity, ManasSkillInstance instance, boolean finish) {
        forceRelease(entity, instance);
    }

    public static void forceRelease(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // The guard makes release idempotent. Repeated calls from tick, stop and the safety
        // handlers do nothing once the flag is gone, including skipping the fall-distance reset.
        if (!tag.getBoolean("PhainonAcquirementAnimation"))
            return;
        tag.remove("PhainonAcquirementAnimation");
        tag.remove(TICKS);
        // Clears fall distance built up while the sequence ran, so it does not count toward fall
        // damage on landing.
        entity.resetFallDistance();
    }
}
