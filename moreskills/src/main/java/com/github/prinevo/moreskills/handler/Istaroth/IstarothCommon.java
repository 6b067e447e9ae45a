/*
 * Keeps a rolling history of each entity's position, rotation, motion, health and energy, and uses
 * it to rewind an entity to a manually stored anchor or to a recorded moment some ticks back,
 * including when a lethal hit would land. tick must run once per tick for each owner: it records a
 * snapshot on every even tick and counts down that owner's anchor, which manualAnchor sets and
 * rewindSelf consumes. All state lives in static UUID-keyed maps shared by every caller. A capped
 * temporal-debt tally is built by addTemporalDebt and drained for one owner by consumeDebt. The
 * remaining methods are helpers for damage sources, targeting, teleport placement, effect
 * durations and cooldowns.
 */
package com.github.prinevo.moreskills.handler.Istaroth;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class IstarothCommon {
    /**
     * Read once when the class loads; supplies the cooldown, snapshot age and invulnerability
     * ticks used by chronology denial.
     */
    private static final MoreSkillsConfigs.IstarothConfig CONFIG = MoreSkillsConfigs.GRAND.istaroth;

    /**
     * Per-entity history, oldest first: recordSnapshot appends at the tail and trims the head
     * beyond 160 entries, which at one entry every two ticks spans about 320 ticks.
     */
    private static final Map<UUID, ArrayDeque<Snapshot>> SNAPSHOTS = new HashMap<>();
    /**
     * An anchor and its remaining lifetime in MANUAL_ANCHOR_TICKS are added and removed together.
     */
    private static final Map<UUID, Snapshot> MANUAL_ANCHORS = new HashMap<>();
    private static final Map<UUID, Integer> MANUAL_ANCHOR_TICKS = new HashMap<>();
    /**
     * Accumulated debt per target, capped in addTemporalDebt.
     */
    private static final Map<UUID, Float> TEMPORAL_DEBT = new HashMap<>();
    /**
     * The UUID that most recently added debt to a target; consumeDebt returns nothing to any other
     * owner.
     */
    private static final Map<UUID, UUID> DEBT_OWNER = new HashMap<>();

    private IstarothCommon() {
    }

    public static void init() {
    }

    /**
     * Called once per tick for an owner. Only this owner's anchor countdown advances.
     */
    public static void tick(LivingEntity owner) {
        recordSnapshot(owner);
        UUID id = owner.getUUID();
        Integer left = MANUAL_ANCHOR_TICKS.get(id);
        if (left != null) {
            // A countdown of 1 expires on this call, so an anchor stored with 600 is dropped on
            // the 600th call to tick after it was set.
            if (left <= 1) {
                MANUAL_ANCHORS.remove(id);
                MANUAL_ANCHOR_TICKS.remove(id);
            } else {
                MANUAL_ANCHOR_TICKS.put(id, left - 1);
            }
        }
    }

    public static void manualAnchor(ManasSkillInstance instance, LivingEntity owner) {
        Snapshot snap = Snapshot.of(owner);
        MANUAL_ANCHORS.put(owner.getUUID(), snap);
        // Mastered anchors last 600 ticks, otherwise 360; storing again overwrites the previous
        // anchor and restarts its countdown.
        MANUAL_ANCHOR_TICKS.put(owner.getUUID(), instance.isMastered(owner) ? 600 : 360);

        owner.sendSystemMessage(Component.literal("Manual Anchor stored.").withStyle(ChatFormatting.AQUA));
        IstarothFx.clockCircle(owner, 3.5F, 60, MagicCircleVariant.SPACE);
        IstarothFx.afterimage(owner, owner.position());
        IstarothFx.grayPulse(owner, 3.0F);
        IstarothFx.sound(owner, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.0F, 0.55F);
    }

    public static void rewindSelf(ManasSkillInstance instance, LivingEntity owner) {
        // Both map entries are removed up front, so an anchor is used at most once even if no
        // restore follows.
        Snapshot snap = MANUAL_ANCHORS.remove(owner.getUUID());
        MANUAL_ANCHOR_TICKS.remove(owner.getUUID());

        if (snap == null) {
            // Without an anchor, the owner falls back to history: 70 ticks ago becomes 35 entries
            // back from the newest.
            int ticks = instance.isMastered(owner) ? 100 : 70;
            snap = getOldSnapshot(owner, ticks);
        }

        if (snap == null) {
            owner.sendSystemMessage(Component.literal("No recorded moment exists.").withStyle(ChatFormatting.RED));
            return;
        }

        Vec3 oldPos = owner.position();
        // A snapshot from another dimension leaves the entity where it is, but energy, effect
        // removal and invulnerability below are still applied.
        snap.restore(owner, true);
        removeRecentHarmfulEffects(owner, instance.isMastered(owner) ? 4 : 2);

        owner.invulnerableTime = instance.isMastered(owner) ? 60 : 40;

        IstarothFx.timeSkipTrail(owner.level(), oldPos.add(0.0, owner.getBbHeight() * 0.5, 0.0),
                owner.position().add(0.0, owner.getBbHeight() * 0.5, 0.0));
        IstarothFx.afterimage(owner, oldPos);
        IstarothFx.grayPulse(owner, 4.0F);
        IstarothFx.timeStopScreen(owner, 16.0, 25, 1);
        IstarothFx.sound(owner, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.1F, 0.45F);
        IstarothFx.cameraShake(owner, 14.0, 0.045F, 10);
    }

    /**
     * Only lethal damage is considered: with 5 health a hit of 4 returns false, while 5 or more,
     * or Float.MAX_VALUE regardless of health, continues to the checks.
     */
    public static boolean shouldChronologyDeny(LivingEntity entity, DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.isCreativePlayer()) {
            return false;
        }
        if (amount != Float.MAX_VALUE && (entity.getHealth() - amount) > 0.0F) {
            return false;
        }

        // The last denial's game time lives in persistent data; a missing key reads as 0, so the
        // first denial is possible once game time passes the cooldown.
        CompoundTag tag = entity.getPersistentData();
        long now = entity.level().getGameTime();
        long last = tag.getLong("IstarothChronologyDenial");
        if (now - last < CONFIG.chronologyDenialCooldownTicks.get()) {
            return false;
        }

        Snapshot snap = getOldSnapshot(entity, CONFIG.chronologyDenialSnapshotTicks.get());
        if (snap == null) {
            return false;
        }

        // The timestamp is written only after a snapshot is found, so a failed attempt does not
        // start the cooldown.
        tag.putLong("IstarothChronologyDenial", now);
        // Captured before restore moves the entity, so the effects below play where the death
        // happened.
        Vec3 death = entity.position();

        snap.restore(entity, true);
        removeRecentHarmfulEffects(entity, 8);
        // Health is set again after effect removal, keeping it between 1 and the current maximum.
        entity.setHealth(Math.max(1.0F, Math.min(entity.getMaxHealth(), snap.health)));
        entity.invulnerableTime = CONFIG.chronologyDenialInvulnerableTicks.get();

        IstarothFx.timeSkipTrail(entity.level(), death.add(0.0, entity.getBbHeight() * 0.5, 0.0),
                entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0));
        IstarothFx.clockShatter(entity, 5.0F);
        // Particles can only be sent from a server level; on the client this step is skipped.
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.EXPLOSION, death.x, death.y + entity.getBbHeight() * 0.5, death.z,
                    2, 0.0, 0.0, 0.0, 0.0);
            level.sendParticles(ParticleTypes.WHITE_ASH, death.x, death.y + entity.getBbHeight() * 0.5, death.z,
                    130, 2.2, 1.3, 2.2, 0.07);
        }
        entity.level().playSound(null, death.x, death.y, death.z, SoundEvents.GLASS_BREAK,
                SoundSource.PLAYERS, 1.8F, 0.22F);
        entity.sendSystemMessage(Component.literal("Chronology Denial rejected your death.")
                .withStyle(ChatFormatting.GRAY));
        return true;
    }

    /**
     * Only positive amounts on the server count. The cap is the larger of 160 and 2.25 times max
     * health: 20 max health gives 45, so the cap is 160, while 100 gives 225. Each call replaces
     * the recorded owner, so the latest caller owns the whole pooled debt.
     */
    public static void addTemporalDebt(LivingEntity target, float amount, UUID owner) {
        if (target.level().isClientSide() || amount <= 0.0F) {
            return;
        }
        UUID id = target.getUUID();
        float max = Math.max(160.0F, target.getMaxHealth() * 2.25F);
        TEMPORAL_DEBT.put(id, Math.min(max, TEMPORAL_DEBT.getOrDefault(id, 0.0F) + amount));
        DEBT_OWNER.put(id, owner);
        // The dust effect is throttled to target ticks divisible by 6.
        if (target.tickCount % 6 == 0) {
            IstarothFx.clockDust(target, 1.0F, 8);
        }
    }

    public static float consumeDebt(LivingEntity target, UUID owner) {
        UUID id = target.getUUID();
        UUID debtOwner = DEBT_OWNER.get(id);
        // Debt recorded for another owner is left in place and 0 is returned; a target with no
        // recorded owner can be drained by anyone.
        if (debtOwner != null && !debtOwner.equals(owner)) {
            return 0.0F;
        }
        float debt = TEMPORAL_DEBT.getOrDefault(id, 0.0F);
        TEMPORAL_DEBT.remove(id);
        DEBT_OWNER.remove(id);
        return debt;
    }

    public static float getDebt(LivingEntity target) {
        return TEMPORAL_DEBT.getOrDefault(target.getUUID(), 0.0F);
    }

    public static boolean hasDebt(LivingEntity target) {
        return TEMPORAL_DEBT.getOrDefault(target.getUUID(), 0.0F) > 0.0F;
    }

    /**
     * Picks the entry about ticksAgo/2 from the newest. With 160 entries and ticksAgo 70,
     * desiredIndex is 125, the 126th entry. If ticksAgo/2 exceeds the size, the index clamps to 0
     * and the oldest entry is returned. If ticksAgo is 0 or 1, desiredIndex equals the size, the
     * loop selects nothing, and peekFirst also returns the oldest.
     */
    public static Snapshot getOldSnapshot(LivingEntity owner, int ticksAgo) {
        ArrayDeque<Snapshot> deque = SNAPSHOTS.get(owner.getUUID());
        if (deque == null || deque.isEmpty()) {
            return null;
        }
        // Snapshots are recorded every second tick, so halve the tick count to get an index offset.
        int desiredIndex = Math.max(0, deque.size() - ticksAgo / 2);
        int i = 0;
        Snapshot chosen = null;
        for (Snapshot snap : deque) {
            if (i++ >= desiredIndex) {
                chosen = snap;
                break;
            }
        }
        return chosen == null ? deque.peekFirst() : chosen;
    }

    public static DamageSource damageSource(LivingEntity owner) {
        return TensuraDamageTypes.getEntityDamageSource(owner.level(), TensuraDamageTypes.MAGIC_GENERIC, owner);
    }

    /**
     * The search box grows by radius on every side; the center entity, dead entities and
     * spectators are excluded.
     */
    public static List<LivingEntity> nearbyLiving(Entity center, double radius) {
        return center.level().getEntitiesOfClass(LivingEntity.class, center.getBoundingBox().inflate(radius),
                e -> e != center && e.isAlive() && !e.isSpectator());
    }

    public static boolean validEnemy(LivingEntity owner, LivingEntity target) {
        return target != owner && target.isAlive() && !target.isSpectator() && !target.isAlliedTo(owner);
    }

    /**
     * Ratio of target max EP to owner max EP, clamped to 0..1: 500 against 2000 gives 0.25, and
     * any stronger target gives 1. The owner's value is floored at 1 to avoid dividing by zero.
     */
    public static double resistanceFactor(LivingEntity target, LivingEntity owner) {
        double targetEp = EnergyHelper.getMaxEP(target);
        double ownerEp = Math.max(1.0, EnergyHelper.getMaxEP(owner));
        return Mth.clamp(targetEp / ownerEp, 0.0, 1.0);
    }

    /**
     * Entity lookup by UUID is done only on a server level; on a client this returns null.
     */
    public static Entity entity(Level level, UUID uuid) {
        if (level instanceof ServerLevel serverLevel) {
            return serverLevel.getEntity(uuid);
        }
        return null;
    }

    /**
     * Casts from the eyes toward desired at eye height, stopping at the first collider block, then
     * backs off 1.2 along the look direction and converts to a feet position. Up to 6 probes step
     * a further block back along the look direction until the slightly shrunken box fits; if none
     * fits, from is returned.
     */
    public static Vec3 findSafeTeleport(Level level, LivingEntity entity, Vec3 from, Vec3 desired) {
        ClipContext ctx = new ClipContext(entity.getEyePosition(),
                desired.add(0.0, entity.getEyeHeight(), 0.0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                entity);
        Vec3 ray = level.clip(ctx).getLocation().subtract(entity.getLookAngle().normalize().scale(1.2));
        Vec3 test = new Vec3(ray.x, ray.y - entity.getEyeHeight(), ray.z);

        for (int i = 0; i < 6; i++) {
            AABB box = entity.getBoundingBox().move(test.subtract(entity.position())).inflate(-0.05);
            if (level.noCollision(entity, box)) {
                return test;
            }
            test = test.subtract(entity.getLookAngle().normalize().scale(1.0));
        }
        return from;
    }

    /**
     * Iterates a copied list so removing and re-adding effects cannot disturb the live collection.
     * Each finite beneficial effect is re-added with the same amplifier and flags and a shortened
     * duration, floored at 1 so it does not end here.
     */
    public static void decayBeneficialEffects(LivingEntity entity, int ticks) {
        for (MobEffectInstance effect : entity.getActiveEffects().stream().toList()) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL
                    && !effect.isInfiniteDuration()) {
                int newDur = Math.max(1, effect.getDuration() - ticks);
                entity.removeEffect(effect.getEffect());
                entity.addEffect(new MobEffectInstance(effect.getEffect(), newDur, effect.getAmplifier(),
                        effect.isAmbient(), effect.isVisible(), effect.showIcon()));
            }
        }
    }

    /**
     * Finite beneficial effects are re-added with the same amplifier and flags and the duration
     * increased by ticks.
     */
    public static void extendBeneficialEffects(LivingEntity entity, int ticks) {
        for (MobEffectInstance effect : entity.getActiveEffects().stream().toList()) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL
                    && !effect.isInfiniteDuration()) {
                entity.removeEffect(effect.getEffect());
                entity.addEffect(new MobEffectInstance(effect.getEffect(), effect.getDuration() + ticks,
                        effect.getAmplifier(), effect.isAmbient(), effect.isVisible(), effect.showIcon()));
            }
        }
    }

    /**
     * Every harmful effect is re-added with the same amplifier and flags and the duration
     * increased by ticks.
     */
    public static void extendHarmfulEffects(LivingEntity entity, int ticks) {
        for (MobEffectInstance effect : entity.getActiveEffects().stream().toList()) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                entity.removeEffect(effect.getEffect());
                entity.addEffect(new MobEffectInstance(effect.getEffect(), effect.getDuration() + ticks,
                        effect.getAmplifier(), effect.isAmbient(), effect.isVisible(), effect.showIcon()));
            }
        }
    }

    /**
     * Removes at most max harmful effects, in the order getActiveEffects yields them; beneficial
     * and neutral ones are never touched.
     */
    public static void removeRecentHarmfulEffects(LivingEntity entity, int max) {
        int removed = 0;
        for (MobEffectInstance effect : entity.getActiveEffects().stream().toList()) {
            if (removed >= max) {
                break;
            }
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                entity.removeEffect(effect.getEffect());
                removed++;
            }
        }
    }

    /**
     * Lowers each mode's positive cooldown by the given amount, floored at 0; modes already at 0
     * are left alone.
     */
    public static void reduceCooldowns(ManasSkillInstance instance, int seconds) {
        for (int mode = 0; mode < instance.getModes(); mode++) {
            int cd = instance.getCoolDown(mode);
            if (cd > 0) {
                instance.setCoolDown(Math.max(0, cd - seconds), mode);
            }
        }
    }

    /**
     * The deque is created on the first call even on an odd tick, but entries are added only when
     * tickCount is even.
     */
    private static void recordSnapshot(LivingEntity entity) {
        ArrayDeque<Snapshot> deque = SNAPSHOTS.computeIfAbsent(entity.getUUID(), id -> new ArrayDeque<>());
        if (entity.tickCount % 2 == 0) {
            deque.addLast(Snapshot.of(entity));
            while (deque.size() > 160) {
                deque.removeFirst();
            }
        }
    }

    /**
     * Counts down every owner's anchor at once and drops both map entries at zero; removing
     * through the iterator keeps the loop valid while deleting.
     */
    private static void tickManualAnchors() {
        Iterator<Map.Entry<UUID, Integer>> it = MANUAL_ANCHOR_TICKS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            int left = entry.getValue() - 1;
            if (left <= 0) {
                MANUAL_ANCHORS.remove(entry.getKey());
                it.remove();
            } else {
                entry.setValue(left);
            }
        }
    }

    /**
     * Holds the captured state of one entity at one moment; instances come only from of, which
     * also records the dimension.
     */
    public static final class Snapshot {
        public final Vec3 pos;
        public final float yRot;
        public final float xRot;
        public final Vec3 motion;
        public final float health;
        public final double magicule;
        public final double aura;
        public final double spiritualHealth;
        /**
         * Set by of after construction; restorePositionOnly compares it with the entity's current
         * dimension.
         */
        private ResourceKey<Level> dimension;

        private Snapshot(Vec3 pos, float yRot, float xRot, Vec3 motion, float health,
                         double magicule, double aura, double spiritualHealth) {
            this.pos = pos;
            this.yRot = yRot;
            this.xRot = xRot;
            this.motion = motion;
            this.health = health;
            this.magicule = magicule;
            this.aura = aura;
            this.spiritualHealth = spiritualHealth;
        }

        public static Snapshot of(LivingEntity entity) {
            var ep = TensuraStorages.getExistenceFrom(entity);
            Snapshot snap = new Snapshot(entity.position(), entity.getYRot(), entity.getXRot(),
                    entity.getDeltaMovement(), entity.getHealth(),
                    ep.getMagicule(), ep.getAura(), ep.getSpiritualHealth());
            snap.dimension = entity.level().dimension();
            return snap;
        }

        /**
         * Energy values are clamped to the entity's current maxima, so a snapshot taken with
         * higher maxima cannot overfill them. Health is kept at 1 or more, so a rewind never
         * kills. The energy branch runs even when the position is skipped because of a dimension
         * mismatch.
         */
        public void restore(LivingEntity entity, boolean restoreEp) {
            restorePositionOnly(entity);
            if (restoreEp) {
                var ep = TensuraStorages.getExistenceFrom(entity);
                entity.setHealth(Mth.clamp(health, 1.0F, entity.getMaxHealth()));
                ep.setMagicule(Math.min(magicule, EnergyHelper.getMaxMagicule(entity)));
                ep.setAura(Math.min(aura, EnergyHelper.getMaxAura(entity)));
                ep.setSpiritualHealth(Math.min(spiritualHealth,
                        entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)));
                ep.markDirty();
            }
        }

        public void restorePositionOnly(LivingEntity entity) {
            // A snapshot from another dimension is never used to teleport.
            if (!entity.level().dimension().equals(dimension)) {
                return;
            }
            entity.teleportTo(pos.x, pos.y, pos.z);
            entity.setYRot(yRot);
            entity.setXRot(xRot);
            entity.setDeltaMovement(motion);
            // Marks the entity so the server sends the new motion to the client.
            entity.hurtMarked = true;
        }
    }
}
