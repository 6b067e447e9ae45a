/*
 * Runs a server-side ascension sequence for a living entity, keeping all of its state in the skill
 * instance's tag. start saves the entity's gravity and glow flags, its start position and a hold
 * point 20 blocks above it, then lifts the entity. Each call to tick advances a counter: the
 * entity rises until the 12th count, is snapped to the hold point, is pinned there, and hears
 * sounds at fixed counts. stop runs when the counter reaches 620 or the entity dies, or when
 * called directly; it restores the saved flags and removes every key. isActive, tick and stop all
 * gate on the same ACTIVE flag, and send tells nearby players' clients when the effect begins and
 * ends.
 */
package com.github.prinevo.moreskills.handler.phainon;

import com.github.prinevo.moreskills.net.msg.PhainonAcquirementVfxPayload;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

public final class PhainonAcquirementAnimation {
    /**
     * Keys into the skill instance's tag. stop removes every one of them, so nothing is left
     * behind after the sequence ends.
     */
    private static final String ACTIVE = "PhainonAcquirementAnimation";
    private static final String TICKS = "PhainonAcquirementTicks";
    private static final String SNAPPED = "PhainonAcquirementSnapped";
    private static final String OLD_GRAVITY = "PhainonAcquirementOldNoGravity";
    private static final String OLD_GLOWING = "PhainonAcquirementOldGlowing";
    private static final String START_X = "PhainonAcquirementStartX";
    private static final String START_Y = "PhainonAcquirementStartY";
    private static final String START_Z = "PhainonAcquirementStartZ";
    private static final String HOLD_X = "PhainonAcquirementHoldX";
    private static final String HOLD_Y = "PhainonAcquirementHoldY";
    private static final String HOLD_Z = "PhainonAcquirementHoldZ";
    /**
     * Measured in calls to tick, not in wall time; 620 calls is 31 seconds if tick runs once per
     * server tick at 20 ticks per second.
     */
    private static final int DURATION = 620;
    /**
     * The counter value at which the rising entity is moved straight to the hold point.
     */
    private static final int SNAP_UP_TICK = 12;
    private static final double ASCENSION_HEIGHT = 20.0D;

    private PhainonAcquirementAnimation() {
    }

    /**
     * Server only. The early return when already active keeps a second start from overwriting the
     * saved original flags with the forced true values set below.
     */
    public static void start(LivingEntity entity, ManasSkillInstance instance) {
        if (entity.level().isClientSide()) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(ACTIVE)) {
            return;
        }

        // The hold point sits directly above the start; for example, a start at y=64 gives a hold
        // at y=84.
        double holdX = entity.getX();
        double holdY = entity.getY() + ASCENSION_HEIGHT;
        double holdZ = entity.getZ();
        tag.putBoolean(ACTIVE, true);
        tag.putBoolean(SNAPPED, false);
        tag.putInt(TICKS, 0);
        // Read before the overrides below so that stop can put back exactly what the entity had.
        tag.putBoolean(OLD_GRAVITY, entity.isNoGravity());
        tag.putBoolean(OLD_GLOWING, entity.isCurrentlyGlowing());
        tag.putDouble(START_X, entity.getX());
        tag.putDouble(START_Y, entity.getY());
        tag.putDouble(START_Z, entity.getZ());
        tag.putDouble(HOLD_X, holdX);
        tag.putDouble(HOLD_Y, holdY);
        tag.putDouble(HOLD_Z, holdZ);

        entity.setNoGravity(true);
        entity.setGlowingTag(true);
        entity.setDeltaMovement(0.0D, 0.0D, 0.0D);
        entity.resetFallDistance();
        // 620 + 80 = 700 ticks, which covers the whole sequence; tick also keeps the value from
        // dropping below 60.
        entity.invulnerableTime = DURATION + 80;
        // These mark the zeroed motion as changed so the new velocity reaches the client.
        entity.hurtMarked = true;
        entity.hasImpulse = true;

        // Only player entities trigger a packet; for other entities send does nothing.
        send(entity, true);

        // A null player argument plays these sounds for every nearby player, including the entity
        // itself if it is a player.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 5.0F, 0.18F);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 4.5F, 0.42F);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 4.0F, 0.28F);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, 3.0F, 0.2F);
    }

    public static boolean isActive(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(ACTIVE);
    }

    public static void tick(LivingEntity entity, ManasSkillInstance instance) {
        if (entity.level().isClientSide()) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(ACTIVE)) {
            return;
        }

        int ticks = tag.getInt(TICKS);
        // On a normal end the entity is alive, so finish is true and the closing sound plays. On
        // death, stop runs with finish false and stays silent.
        if (ticks >= DURATION || !entity.isAlive()) {
            stop(entity, instance, entity.isAlive());
            return;
        }

        double holdX = tag.getDouble(HOLD_X);
        double holdY = tag.getDouble(HOLD_Y);
        double holdZ = tag.getDouble(HOLD_Z);

        // These are reapplied on every call, so the flags and the invulnerability floor hold for
        // the whole sequence.
        entity.setNoGravity(true);
        entity.setGlowingTag(true);
        entity.invulnerableTime = Math.max(entity.invulnerableTime, 60);
        entity.resetFallDistance();

        // This fires once. For counts 0 to 11 the entity only rises at 0.72 per tick, and then
        // this teleport closes whatever gap remains to the full hold height.
        if (!tag.getBoolean(SNAPPED) && ticks >= SNAP_UP_TICK) {
            teleport(entity, holdX, holdY, holdZ);
            tag.putBoolean(SNAPPED, true);
            entity.level().playSound(null, holdX, holdY, holdZ, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 5.0F, 0.18F);
            entity.level().playSound(null, holdX, holdY, holdZ, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 4.0F, 0.34F);
            entity.level().playSound(null, holdX, holdY, holdZ, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 5.0F, 0.28F);
        }

        // After the snap, lock pins the entity to the hold point on each call. Before it, the
        // upward velocity is set again on every call.
        if (tag.getBoolean(SNAPPED)) {
            lock(entity, holdX, holdY, holdZ);
        } else {
            entity.setDeltaMovement(0.0D, 0.72D, 0.0D);
        }

        // The sound cues at counts 70, 190, 325 and 470 all fall before 620, so each plays once
        // per sequence.
        if (ticks == 70) {
            entity.level().playSound(null, holdX, holdY, holdZ, SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 5.0F, 0.16F);
        }

        if (ticks == 190) {
            entity.level().playSound(null, holdX, holdY, holdZ, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 5.0F, 0.18F);
            entity.level().playSound(null, holdX, holdY, holdZ, SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 4.0F, 0.55F);
        }

        if (ticks == 325) {
            entity.level().playSound(null, holdX, holdY, holdZ, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 5.0F, 0.13F);
            entity.level().playSound(null, holdX, holdY, holdZ, SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 5.0F, 0.42F);
            entity.level().playSound(null, holdX, holdY, holdZ, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 5.0F, 0.32F);
        }

        if (ticks == 470) {
            entity.level().playSound(null, holdX, holdY, holdZ, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 5.0F, 0.55F);
        }

        // The counter is incremented last, so the first call sees 0 and the snap runs on the 13th
        // call.
        tag.putInt(TICKS, ticks + 1);
    }

    /**
     * Repeated calls do nothing once ACTIVE is gone. Unlike start and tick, stop has no
     * client-side check.
     */
    public static void stop(LivingEntity entity, ManasSkillInstance instance, boolean finish) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(ACTIVE)) {
            return;
        }

        // The flags are read before the keys are removed, because the removal below erases them.
        boolean oldGravity = tag.getBoolean(OLD_GRAVITY);
        boolean oldGlowing = tag.getBoolean(OLD_GLOWING);
        tag.remove(ACTIVE);
        tag.remove(TICKS);
        tag.remove(SNAPPED);
        tag.remove(OLD_GRAVITY);
        tag.remove(OLD_GLOWING);
        tag.remove(START_X);
        tag.remove(START_Y);
        tag.remove(START_Z);
        tag.remove(HOLD_X);
        tag.remove(HOLD_Y);
        tag.remove(HOLD_Z);

        entity.setNoGravity(oldGravity);
        entity.setGlowingTag(oldGlowing);
        entity.setDeltaMovement(0.0D, 0.0D, 0.0D);
        entity.resetFallDistance();
        entity.hurtMarked = true;
        entity.hasImpulse = true;
        // Leaves at least 30 ticks of invulnerability after release.
        entity.invulnerableTime = Math.max(entity.invulnerableTime, 30);

        send(entity, false);

        // finish only decides whether the closing sound plays; the restore above runs either way.
        if (finish) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 3.5F, 0.7F);
        }
    }

    /**
     * 0.0036 is 0.06 squared. A drift of more than 0.06 blocks from the hold point triggers a
     * teleport back. Smaller drift only re-marks the zeroed motion, which avoids sending a
     * teleport every tick.
     */
    private static void lock(LivingEntity entity, double x, double y, double z) {
        entity.setDeltaMovement(0.0D, 0.0D, 0.0D);

        double dx = entity.getX() - x;
        double dy = entity.getY() - y;
        double dz = entity.getZ() - z;
        if (dx * dx + dy * dy + dz * dz > 0.0036D) {
            teleport(entity, x, y, z);
        } else {
            entity.hurtMarked = true;
            entity.hasImpulse = true;
        }

        entity.resetFallDistance();
    }

    /**
     * Players are moved through their connection so their client takes the new position. Other
     * entities use teleportTo.
     */
    private static void teleport(LivingEntity entity, double x, double y, double z) {
        if (entity instanceof ServerPlayer player) {
            player.connection.teleport(x, y, z, player.getYRot(), player.getXRot());
        } else {
            entity.teleportTo(x, y, z);
        }

        entity.setDeltaMovement(0.0D, 0.0D, 0.0D);
        entity.resetFallDistance();
        entity.hurtMarked = true;
        entity.hasImpulse = true;
    }

    /**
     * The radius check compares squared distances, 96 × 96 = 9216. The entity's own player always
     * receives the packet, and non-player entities send nothing.
     */
    private static void send(LivingEntity entity, boolean start) {
        if (entity instanceof ServerPlayer self) {
            PhainonAcquirementVfxPayload payload = new PhainonAcquirementVfxPayload(entity.getId(), entity.getUUID(), start);
            for (ServerPlayer player : self.serverLevel().players()) {
                if (player.distanceToSqr(entity) <= 96.0D * 96.0D || player == self) {
                    NetworkManager.sendToPlayer(player, payload);
                }
            }
        }
    }
}
