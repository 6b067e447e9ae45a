package com.github.prinevo.moreskills.handler.michael;

import com.github.prinevo.moreskills.net.msg.MichaelSegvaVfxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Segva Sealing: each use puts a seal mark on the looked-at enemy (up to three); every mark slows
 * it, marked targets cannot teleport or be moved (MichaelPassives), and the third mark locks it:
 * for the lock's duration it can activate no skills. Marks fade after a while, or when the target
 * gets more than 64 blocks from the caster.
 */
public final class MichaelSegvaSealing implements MichaelAttack {
    private static final double RANGE = 32.0D;
    private static final int MARK_TICKS = 400;
    private static final int LOCK_TICKS = 200;
    private static final int LOCK_TICKS_MASTERED = 300;
    private static final double WATCH_RANGE = 64.0D;

    /** Target UUID to its seal. */
    private static final Map<UUID, Seal> SEALS = new ConcurrentHashMap<>();

    @Override
    public String modeId() {
        return "michael_angel_of_locks.segva_sealing";
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return 3000.0D;
    }

    @Override
    public void activate(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        if (!MichaelActions.isHoldingAnyKey(entity)) {
            MichaelActions.fail(entity, "Segva needs the Key of Sealing in hand.");
            return;
        }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, RANGE, false);
        if (target == null || !MichaelActions.validEnemy(entity, target)) {
            MichaelActions.fail(entity, "No target to seal.");
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        Seal seal = SEALS.computeIfAbsent(target.getUUID(), id -> new Seal(entity.getUUID()));
        seal.owner = entity.getUUID();
        seal.ticks = MARK_TICKS;
        if (seal.lockTicks <= 0) seal.marks = Math.min(3, seal.marks + 1);
        applySlow(target, seal.marks);
        if (seal.marks >= 3 && seal.lockTicks <= 0) {
            seal.lockTicks = instance.isMastered(entity) ? LOCK_TICKS_MASTERED : LOCK_TICKS;
            MichaelSegvaVfxPayload.sendLock(entity, target, seal.lockTicks);
            entity.level().playSound(null, target.blockPosition(), SoundEvents.IRON_DOOR_CLOSE, SoundSource.PLAYERS, 2.0F, 0.5F);
        } else {
            MichaelSegvaVfxPayload.sendMark(entity, target, seal.marks);
            entity.level().playSound(null, target.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.5F, 0.7F);
        }
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(20, mode);
    }

    public static boolean hasMarks(LivingEntity entity) {
        Seal seal = SEALS.get(entity.getUUID());
        return seal != null && (seal.marks > 0 || seal.lockTicks > 0);
    }

    /** True while the entity is locked: every skill activation is refused. */
    public static boolean isAbilityBlocked(LivingEntity owner, ManasSkillInstance activated) {
        Seal seal = SEALS.get(owner.getUUID());
        return seal != null && seal.lockTicks > 0;
    }

    /** True while the entity holds seals on others. */
    public static boolean hasOwnerState(LivingEntity entity) {
        for (Seal seal : SEALS.values()) if (entity.getUUID().equals(seal.owner)) return true;
        return false;
    }

    /** Counts down the marks and locks this caster placed. */
    public static void tickMarks(LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        for (Map.Entry<UUID, Seal> entry : SEALS.entrySet()) {
            Seal seal = entry.getValue();
            if (!owner.getUUID().equals(seal.owner)) continue;
            if (seal.lockTicks > 0) seal.lockTicks--;
            if (--seal.ticks <= 0 && seal.lockTicks <= 0) release(level, entry.getKey());
        }
    }

    /** Drops the seals on targets that got too far from this caster. */
    public static void tickWatcher(LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        for (Map.Entry<UUID, Seal> entry : SEALS.entrySet()) {
            if (!owner.getUUID().equals(entry.getValue().owner)) continue;
            Entity target = level.getEntity(entry.getKey());
            if (target != null && target.distanceToSqr(owner) > WATCH_RANGE * WATCH_RANGE) release(level, entry.getKey());
        }
    }

    /** Removes seals whose target died or left while its caster is gone. */
    public static void tick(ServerLevel level) {
        for (Map.Entry<UUID, Seal> entry : SEALS.entrySet()) {
            Entity target = level.getEntity(entry.getKey());
            if (target != null && !target.isAlive()) release(level, entry.getKey());
            else if (target != null && level.getEntity(entry.getValue().owner) == null && --entry.getValue().ticks <= 0) {
                release(level, entry.getKey());
            }
        }
    }

    private static void release(ServerLevel level, UUID targetId) {
        Entity found = null;
        for (ServerLevel any : level.getServer().getAllLevels()) if ((found = any.getEntity(targetId)) != null) break;
        // A target not loaded right now keeps its seal so the slow can be removed once it is back.
        if (!(found instanceof LivingEntity target)) return;
        SEALS.remove(targetId);
        AttributeHelper.removeAttribute(target, Attributes.MOVEMENT_SPEED, MichaelActions.KEY_MARK);
        MichaelSegvaVfxPayload.sendClear(target);
    }

    private static void applySlow(LivingEntity target, int marks) {
        AttributeHelper.removeAttribute(target, Attributes.MOVEMENT_SPEED, MichaelActions.KEY_MARK);
        AttributeHelper.addPermanentAttribute(target, Attributes.MOVEMENT_SPEED, MichaelActions.KEY_MARK,
                -0.2D * marks, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private static final class Seal {
        UUID owner;
        int marks;
        int ticks = MARK_TICKS;
        int lockTicks;

        Seal(UUID owner) {
            this.owner = owner;
        }
    }
}
