package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.ability.skill.ultimate.ElfariaTheHallowedIcemaidenSkill;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.ElfariaIcemaidenVfxPayload;
import com.github.prinevo.moreskills.world.entity.ArsWeissCloneEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server state of Elfaria the Hallowed Icemaiden per player: the held Myrdas Fridoliete barrier
 * (Myrdas mode), the Fruzel Cardeneia cathedral, queued Stellas Natea spears and Ars Weiss
 * possession of a worker clone. Nothing registers this class: the skill's onTick drives it through
 * tickIcemaidenAura, so queued spears and the cathedral only advance while the skill is toggled on.
 * The Myrdas revive cooldown lives in the player's persistent data and survives a relog.
 */
public final class ElfariaTheHallowedIcemaidenHandler {
    private static final Map<UUID, Barrier> BARRIERS = new HashMap<>();
    private static final Map<UUID, Cathedral> CATHEDRALS = new HashMap<>();
    private static final Map<UUID, Possession> POSSESSIONS = new HashMap<>();
    private static final List<QueuedSpear> SPEARS = new ArrayList<>();
    private static final String REVIVE_READY_KEY = "tensuramoreskills.elfaria_myrdas_revive_ready";
    /** A barrier not held for more than this many ticks no longer counts as Myrdas mode. */
    private static final int BARRIER_GRACE_TICKS = 5;
    private static final int REVIVE_COOLDOWN_TICKS = 6000;

    private ElfariaTheHallowedIcemaidenHandler() {
    }

    private static MoreSkillsConfigs.ElfariaTheHallowedIcemaidenConfig cfg() {
        return MoreSkillsConfigs.GRAND.elfariaTheHallowedIcemaiden;
    }

    /** The Icemaiden carries the Albis Vina formula package; its config decides retries. */
    public static void grantPackage(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            AlbisVinaHandler.grantAlbisPackage(player);
        }
    }

    /** Drops barrier, cathedral and spears; possession stays for forceClearPossession to undo. */
    public static void clearPlayer(UUID uuid) {
        BARRIERS.remove(uuid);
        CATHEDRALS.remove(uuid);
        SPEARS.removeIf(spear -> spear.owner.equals(uuid));
    }

    // --- Myrdas Fridoliete -------------------------------------------------------------------

    public static boolean isInMyrdasMode(LivingEntity entity) {
        Barrier barrier = BARRIERS.get(entity.getUUID());
        return barrier != null && entity.level().getGameTime() - barrier.lastHeld <= BARRIER_GRACE_TICKS;
    }

    public static void holdMyrdasBarrier(LivingEntity entity, ManasSkillInstance instance, int heldTicks) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        boolean mastered = instance.isMastered(entity);
        Barrier barrier = BARRIERS.get(entity.getUUID());
        boolean started = barrier == null;
        if (started) {
            barrier = new Barrier(instance, mastered ? 8.0D : 6.0D);
            BARRIERS.put(entity.getUUID(), barrier);
        }
        barrier.lastHeld = level.getGameTime();
        // Entering Myrdas mode changes the chant bonus, so the passives are refreshed at once.
        if (started) ElfariaTheHallowedIcemaidenSkill.refreshPassiveAttributes(entity, instance);
        // Every 20 held ticks the barrier visual is renewed (30 ticks, so it overlaps) and enemies
        // inside are frozen.
        if (started || heldTicks % 20 == 0) {
            ElfariaIcemaidenVfxPayload.sendMyrdasBarrier(level, entity.position(), (float) barrier.radius, 30, true);
            for (LivingEntity target : enemiesAround(entity, entity.position(), barrier.radius)) {
                ElfariaTheHallowedIcemaidenSkill.applyDiamondDust(entity, target, mastered);
            }
        }
    }

    public static void stopMyrdasBarrier(LivingEntity entity) {
        Barrier barrier = BARRIERS.remove(entity.getUUID());
        if (barrier == null) return;
        if (entity.level() instanceof ServerLevel level) {
            ElfariaIcemaidenVfxPayload.sendMyrdasBreak(level, entity.position(), (float) barrier.radius, true);
        }
        ElfariaTheHallowedIcemaidenSkill.refreshPassiveAttributes(entity, barrier.instance);
    }

    /**
     * Cancels a death while in Myrdas mode and the revive is off cooldown: health and energy are
     * raised to a floor, the barrier breaks and the revive waits REVIVE_COOLDOWN_TICKS.
     */
    public static boolean tryMyrdasRevive(LivingEntity entity, ManasSkillInstance instance, DamageSource source) {
        if (!isInMyrdasMode(entity)) return false;
        long now = entity.level().getGameTime();
        if (now < entity.getPersistentData().getLong(REVIVE_READY_KEY)) return false;
        entity.getPersistentData().putLong(REVIVE_READY_KEY, now + REVIVE_COOLDOWN_TICKS);
        boolean mastered = instance.isMastered(entity);
        ElfariaTheHallowedIcemaidenSkill.restoreExistenceResources(entity, mastered ? 0.5D : 0.3D, 20.0D, 0.25D, 0.25D, 0.5D);
        stopMyrdasBarrier(entity);
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.2F, 0.6F);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.elfaria_the_hallowed_icemaiden.myrdas_revive"), true);
        }
        return true;
    }

    // --- Stellas Natea -----------------------------------------------------------------------

    public static void damageStellasNatea(LivingEntity entity, ManasSkillInstance instance, Vec3 impact, float damage, boolean main) {
        float amount = (float) (damage * ElfariaTheHallowedIcemaidenSkill.getWaterIceMultiplier(entity, instance));
        boolean mastered = instance.isMastered(entity);
        DamageSource source = iceSource(entity);
        // Same 2.6-block column as an Albis Vina spear: 0.8 below to 2.8 above the impact.
        AABB box = new AABB(impact.x - 1.3, impact.y - 0.8, impact.z - 1.3, impact.x + 1.3, impact.y + 2.8, impact.z + 1.3);
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box, e -> isEnemy(entity, e))) {
            target.hurt(source, amount);
            ElfariaTheHallowedIcemaidenSkill.applyDiamondDust(entity, target, mastered);
        }
    }

    /** Queues a falling spear's strike visual (and extra damage if above 0) for delay owner ticks. */
    public static void queueSpear(UUID owner, Vec3 impact, int delay, float damage, boolean main) {
        SPEARS.add(new QueuedSpear(owner, impact, delay, damage, main));
    }

    private static void tickSpears(LivingEntity owner) {
        if (SPEARS.isEmpty() || !(owner.level() instanceof ServerLevel level)) return;
        Iterator<QueuedSpear> iterator = SPEARS.iterator();
        while (iterator.hasNext()) {
            QueuedSpear spear = iterator.next();
            if (!spear.owner.equals(owner.getUUID()) || --spear.delay > 0) continue;
            iterator.remove();
            ElfariaIcemaidenVfxPayload.sendStellasStrike(level, spear.impact.add(0.0D, 18.0D, 0.0D), spear.impact, 1.2F, spear.main);
            ElfariaIcemaidenVfxPayload.sendStellasImpact(level, spear.impact, 1.6F, spear.main);
            if (spear.damage > 0.0F) {
                AABB box = new AABB(spear.impact, spear.impact).inflate(1.3D, 1.8D, 1.3D);
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, e -> isEnemy(owner, e))) {
                    target.hurt(iceSource(owner), spear.damage);
                }
            }
        }
    }

    // --- Fruzel Cardeneia ---------------------------------------------------------------------

    public static void startCathedral(LivingEntity entity, ManasSkillInstance instance, Vec3 center, int duration) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        boolean mastered = instance.isMastered(entity);
        double radius = mastered ? cfg().fruzelCardeneiaRadiusMastered.get() : cfg().fruzelCardeneiaRadius.get();
        // A new cathedral replaces the caster's previous one.
        CATHEDRALS.put(entity.getUUID(), new Cathedral(center, radius, level.getGameTime() + duration, mastered));
        ElfariaIcemaidenVfxPayload.sendCathedral(level, entity.position(), center, (float) radius, duration, true);
    }

    private static void tickCathedral(LivingEntity entity) {
        Cathedral cathedral = CATHEDRALS.get(entity.getUUID());
        if (cathedral == null || !(entity.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        if (now >= cathedral.endTick) {
            CATHEDRALS.remove(entity.getUUID());
            return;
        }
        // Every refresh interval the cathedral freezes enemies inside and raises a spike under each.
        if (now % Math.max(1, cfg().fruzelCardeneiaRefreshTicks.get()) != 0) return;
        ElfariaIcemaidenVfxPayload.sendFieldFreeze(level, cathedral.center, (float) cathedral.radius, true);
        for (LivingEntity target : enemiesAround(entity, cathedral.center, cathedral.radius)) {
            ElfariaTheHallowedIcemaidenSkill.applyDiamondDust(entity, target, cathedral.mastered);
            ElfariaIcemaidenVfxPayload.sendFruzelSpike(level, target.position(), 1.4F, false);
        }
    }

    // --- Glacia Last Albis --------------------------------------------------------------------

    public static void damageGlaciaLastAlbis(LivingEntity entity, ManasSkillInstance instance, Vec3 target, float damage, double radius, boolean main, boolean mastered) {
        float amount = (float) (damage * ElfariaTheHallowedIcemaidenSkill.getWaterIceMultiplier(entity, instance));
        DamageSource source = iceSource(entity);
        for (LivingEntity victim : enemiesAround(entity, target, radius)) {
            // Full damage at the centre, falling linearly to half at the edge.
            double f = Math.min(1.0D, victim.position().distanceTo(target) / Math.max(0.001D, radius));
            victim.hurt(source, (float) (amount * (1.0D - f * 0.5D)));
            ElfariaTheHallowedIcemaidenSkill.applyDiamondDust(entity, victim, mastered);
        }
    }

    // --- Ars Weiss possession -----------------------------------------------------------------

    public static boolean isPossessing(ServerPlayer player) {
        return POSSESSIONS.containsKey(player.getUUID());
    }

    /**
     * Swaps places with the worker clone the player looks at most directly: the player takes the
     * clone's spot and the clone keeps the body's. Fails when already possessing or no worker
     * clone is alive in this level.
     */
    public static boolean tryStartPossession(ServerPlayer player, ManasSkillInstance instance) {
        if (isPossessing(player)) return false;
        Vec3 look = player.getLookAngle();
        ArsWeissCloneEntity best = null;
        double bestDot = -2.0D;
        for (ArsWeissCloneEntity clone : AlbisVinaHandler.getClones(player.getUUID())) {
            if (!clone.isElfariaWorkerClone() || clone.level() != player.level()) continue;
            Vec3 to = clone.position().subtract(player.position());
            double dot = to.lengthSqr() < 1.0E-4 ? 1.0D : to.normalize().dot(look);
            if (dot > bestDot) {
                bestDot = dot;
                best = clone;
            }
        }
        if (best == null) return false;
        Vec3 body = player.position();
        POSSESSIONS.put(player.getUUID(), new Possession(best, body));
        swap(player, best);
        player.displayClientMessage(Component.translatable("tensuramoreskills.skill.elfaria_the_hallowed_icemaiden.possess"), true);
        return true;
    }

    /**
     * Swaps back with the possessed clone; a clone that died or left the level leaves the player
     * at the body's stored position. silent skips the message.
     */
    public static void returnFromPossessedClone(ServerPlayer player, boolean silent) {
        Possession possession = POSSESSIONS.remove(player.getUUID());
        if (possession == null) return;
        ArsWeissCloneEntity clone = possession.worker;
        if (clone.isAlive() && !clone.isRemoved() && clone.level() == player.level()) {
            swap(player, clone);
        } else {
            player.teleportTo(possession.body.x, possession.body.y, possession.body.z);
        }
        if (!silent) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.skill.elfaria_the_hallowed_icemaiden.return"), true);
        }
    }

    public static void forceClearPossession(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            returnFromPossessedClone(serverPlayer, true);
        } else {
            POSSESSIONS.remove(player.getUUID());
        }
    }

    private static void swap(ServerPlayer player, ArsWeissCloneEntity clone) {
        Vec3 here = player.position();
        Vec3 there = clone.position();
        player.teleportTo(there.x, there.y, there.z);
        clone.moveTo(here.x, here.y, here.z, player.getYRot(), player.getXRot());
        if (player.level() instanceof ServerLevel level) {
            ElfariaIcemaidenVfxPayload.sendArsWeissBloom(level, there, 2.2F, false);
            ElfariaIcemaidenVfxPayload.sendArsWeissBloom(level, here, 2.2F, false);
            level.playSound(null, player.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.7F, 1.6F);
        }
    }

    // --- per tick -----------------------------------------------------------------------------

    /** Runs each tick while the skill is toggled: barrier expiry, spears, cathedral, possession, ice steps. */
    public static void tickIcemaidenAura(LivingEntity entity, ManasSkillInstance instance) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // A barrier whose key is no longer held (release missed) ends after the grace ticks.
        Barrier barrier = BARRIERS.get(entity.getUUID());
        if (barrier != null && level.getGameTime() - barrier.lastHeld > BARRIER_GRACE_TICKS) stopMyrdasBarrier(entity);
        tickSpears(entity);
        tickCathedral(entity);
        if (entity instanceof ServerPlayer player) {
            Possession possession = POSSESSIONS.get(player.getUUID());
            // Losing the clone ends the possession and sends the player back to the body.
            if (possession != null && (!possession.worker.isAlive() || possession.worker.isRemoved())) {
                returnFromPossessedClone(player, false);
            }
        }
        // Frost steps every 8 ticks while walking on the ground.
        Vec3 motion = entity.getDeltaMovement();
        if (entity.tickCount % 8 == 0 && entity.onGround() && motion.x * motion.x + motion.z * motion.z > 1.0E-3) {
            ElfariaIcemaidenVfxPayload.sendIceStep(level, entity.position(), entity.getLookAngle(), 1.0F, true);
        }
    }

    // --- helpers ------------------------------------------------------------------------------

    private static DamageSource iceSource(LivingEntity entity) {
        return TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.ICE_ELEMENTAL, entity);
    }

    /** Alive, not the owner or one of its clones, and not allied to the owner. */
    private static boolean isEnemy(LivingEntity owner, LivingEntity target) {
        return target.isAlive() && !AlbisVinaHandler.isOwnerOrClone(owner, target) && !target.isAlliedTo(owner);
    }

    private static List<LivingEntity> enemiesAround(LivingEntity owner, Vec3 center, double radius) {
        AABB box = new AABB(center, center).inflate(radius);
        double r2 = radius * radius;
        return owner.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> isEnemy(owner, e) && e.position().distanceToSqr(center) <= r2);
    }

    private static final class Barrier {
        private final ManasSkillInstance instance;
        private final double radius;
        private long lastHeld;

        private Barrier(ManasSkillInstance instance, double radius) {
            this.instance = instance;
            this.radius = radius;
        }
    }

    private record Cathedral(Vec3 center, double radius, long endTick, boolean mastered) {
    }

    private record Possession(ArsWeissCloneEntity worker, Vec3 body) {
    }

    private static final class QueuedSpear {
        private final UUID owner;
        private final Vec3 impact;
        private int delay;
        private final float damage;
        private final boolean main;

        private QueuedSpear(UUID owner, Vec3 impact, int delay, float damage, boolean main) {
            this.owner = owner;
            this.impact = impact;
            this.delay = delay;
            this.damage = damage;
            this.main = main;
        }
    }
}
