/*
 * Runs a timed, expanding circle of damage centred where a caster stood when it began, and
 * separately puts fear on weak entities near players who have the Satella skill toggled on. start
 * records an entry in a concurrent map keyed by caster UUID, copies the timing and centre into the
 * skill instance's tag, and sends one visual payload. The tick listener that init registers then
 * walks that map after every server level tick. It drops entries whose caster is gone or whose end
 * tick has passed, and on each damage interval hits living entities inside the current radius. The
 * fear aura runs every 20 game ticks and does not depend on the map.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.SatellaVfxPayload;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class SatellaDevouringShadowsHandler {
    /**
     * Keyed by caster UUID, so a second start by the same caster replaces its running effect.
     * Entries leave the map through stop or through removal in the tick loop.
     */
    private static final Map<UUID, ActiveDevouringShadows> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Set by the first init call, so the later init calls made from every start do not add the
     * tick listener again.
     */
    private static boolean initialized;

    /**
     * The damage radius grows linearly from this value to END_RADIUS over the effect's duration;
     * see currentRadius.
     */
    private static final double START_RADIUS = 2.5D;
    private static final double END_RADIUS = 25.0D;
    /**
     * The vertical reach is fixed and does not follow the radius. The damage region is therefore a
     * cylinder 40 blocks tall around the centre's Y.
     */
    private static final double DAMAGE_Y_DOWN = 20.0D;
    private static final double DAMAGE_Y_UP = 20.0D;

    private SatellaDevouringShadowsHandler() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(SatellaDevouringShadowsHandler::onLevelTick);
    }

    /**
     * Calls init first, so the listener exists before the entry needs it. The centre is taken from
     * the caster's position now and does not follow the caster afterwards.
     */
    public static void start(ServerLevel level, LivingEntity caster, ManasSkillInstance instance) {
        init();
        MoreSkillsConfigs.SatellaConfig cfg = MoreSkillsConfigs.GRAND.satella;
        UUID casterId = caster.getUUID();
        long now = level.getGameTime();
        // The configured duration is raised to at least 20 ticks; for example, a config value of 5
        // gives 20.
        int duration = Math.max(20, cfg.devouringShadowsDurationTicks.get());
        Vec3 center = caster.position();
        boolean mastered = instance != null && instance.isMastered(caster);

        // nextDamageTick starts at now, so the first tick that processes this entry deals damage
        // at once rather than after one interval.
        ACTIVE.put(casterId, new ActiveDevouringShadows(
                casterId,
                level.dimension().location().toString(),
                center,
                now,
                now + duration,
                now,
                mastered));

        // With a null instance only the in-memory entry exists. clearSkillTag later looks the
        // skill up from the caster instead of using this instance.
        if (instance != null) {
            CompoundTag tag = instance.getOrCreateTag();
            tag.putBoolean("SatellaDevouringActive", true);
            tag.putLong("SatellaDevouringStart", now);
            tag.putLong("SatellaDevouringEnd", now + duration);
            tag.putDouble("SatellaDevouringX", center.x);
            tag.putDouble("SatellaDevouringY", center.y);
            tag.putDouble("SatellaDevouringZ", center.z);
            instance.markDirty();
        }

        // The client gets the final radius and the full duration once, here; this class sends no
        // later radius updates.
        SatellaVfxPayload.sendSpread(level, center, (float) END_RADIUS, duration, mastered);
    }

    /**
     * Removing the entry stops further damage from the next tick on; this method touches nothing
     * else.
     */
    public static void stop(UUID casterId) {
        ACTIVE.remove(casterId);
    }

    /**
     * Fires after each level's tick. Client levels are ignored, so all state changes happen on the
     * server.
     */
    private static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        long now = level.getGameTime();
        // Fear runs once every 20 game ticks. It sits before the empty check, so it still runs
        // when no shadows are active.
        if (now % 20L == 0L) {
            tickPlayerFearAuras(level);
        }

        if (ACTIVE.isEmpty()) {
            return;
        }

        // An explicit iterator is used so finished entries can be removed while looping. The
        // iterators of ConcurrentHashMap also tolerate a put from start during the loop.
        Iterator<Map.Entry<UUID, ActiveDevouringShadows>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            ActiveDevouringShadows active = iterator.next().getValue();
            // Each level fires its own event, so an entry is handled only by the level whose
            // dimension it was started in.
            if (!active.dimensionId().equals(level.dimension().location().toString())) {
                continue;
            }

            LivingEntity caster = findCaster(level, active.casterId());
            // The caster can be null here; clearSkillTag returns early on null, so the tag is left
            // as it was in that case.
            if (caster == null || !caster.isAlive() || now >= active.endTick()) {
                iterator.remove();
                clearSkillTag(caster);
                continue;
            }

            // Read on every tick, so config changes apply to running effects; the minimum is 1
            // tick.
            int interval = Math.max(1, MoreSkillsConfigs.GRAND.satella.devouringShadowsDamageIntervalTicks.get());
            if (now < active.nextDamageTick()) {
                continue;
            }
            // The next hit is scheduled from now. With interval 10 and a start at tick 100, hits
            // land at 100, 110, 120 and so on until endTick.
            active.nextDamageTick = now + interval;

            damageArea(level, caster, active, now);
        }
    }

    /**
     * Only players whose Satella instance exists and is toggled on project the aura.
     */
    private static void tickPlayerFearAuras(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            ManasSkillInstance instance = getSatellaInstance(player);
            if (instance == null || !instance.isToggled()) {
                continue;
            }
            applyFearAura(player, instance);
        }
    }

    /**
     * A target is feared only if its max magicule is below a share of the owner's. For example,
     * owner max 10000 with ratio 0.05 gives a threshold of 500: a target with 400 is feared, one
     * with 500 is not. A zero or negative configured ratio falls back to 0.05.
     */
    public static void applyFearAura(LivingEntity owner, ManasSkillInstance instance) {
        if (owner == null || instance == null || owner.level().isClientSide()) {
            return;
        }
        if (!(owner.level() instanceof ServerLevel level)) {
            return;
        }

        double ratio = chance01(MoreSkillsConfigs.GRAND.satella.fearMagiculeRatio.get());
        if (ratio <= 0.0D) {
            ratio = 0.05D;
        }
        double threshold = EnergyHelper.getMaxMagicule(owner) * ratio;
        // An owner with no max magicule gives a threshold of 0, which no target can be below, so
        // the method returns early.
        if (threshold <= 0.0D) {
            return;
        }

        // Fear lasts at least 40 ticks at amplifier 0. forceAddEffect is used, so the effect is
        // applied even where addEffect might be refused.
        int duration = Math.max(40, MoreSkillsConfigs.GRAND.satella.fearDurationTicks.get());
        // The area is a box reaching 5 blocks beyond the owner's bounding box on every axis, not a
        // sphere.
        AABB box = owner.getBoundingBox().inflate(5.0D, 5.0D, 5.0D);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                candidate -> shouldFearAffect(owner, candidate))) {
            if (EnergyHelper.getMaxMagicule(target) >= threshold) {
                continue;
            }
            target.forceAddEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR),
                    duration, 0, false, true, true), owner);
        }
    }

    /**
     * Excludes null, dead, the owner itself, allies, and players in creative or spectator mode.
     */
    private static boolean shouldFearAffect(LivingEntity owner, LivingEntity target) {
        if (target == null || !target.isAlive() || target == owner || target.isAlliedTo(owner)) {
            return false;
        }
        return !(target instanceof Player player) || !player.isCreative() && !player.isSpectator();
    }

    /**
     * Values above 1 are read as percentages: 5 becomes 0.05 and 100 becomes 1.0. Values of 1 or
     * less pass through unchanged.
     */
    private static double chance01(double value) {
        return value > 1.0D ? value / 100.0D : value;
    }

    /**
     * Looks in three places in order: an entity in this level, then the server-wide player list,
     * then this level's players. The player-list lookup can return a player in another dimension.
     */
    private static LivingEntity findCaster(ServerLevel level, UUID casterId) {
        if (level.getEntity(casterId) instanceof LivingEntity living) {
            return living;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(casterId);
        if (player != null) {
            return player;
        }
        for (ServerPlayer p : level.players()) {
            if (p.getUUID().equals(casterId)) {
                return p;
            }
        }
        return null;
    }

    private static ManasSkillInstance getSatellaInstance(LivingEntity caster) {
        return SkillUtils.getSkillOrNull(caster, AllSkills.SATELLA.get());
    }

    /**
     * Sets the active flag to false and removes the five other keys that start wrote.
     */
    private static void clearSkillTag(LivingEntity caster) {
        if (caster == null) {
            return;
        }
        ManasSkillInstance instance = getSatellaInstance(caster);
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean("SatellaDevouringActive", false);
        tag.remove("SatellaDevouringStart");
        tag.remove("SatellaDevouringEnd");
        tag.remove("SatellaDevouringX");
        tag.remove("SatellaDevouringY");
        tag.remove("SatellaDevouringZ");
        instance.markDirty();
    }

    /**
     * Hits every living target inside the current circle. Each hit deals physical and spiritual
     * damage, then applies slowness and movement interference for the same duration.
     */
    private static void damageArea(ServerLevel level, LivingEntity caster, ActiveDevouringShadows active, long now) {
        MoreSkillsConfigs.SatellaConfig cfg = MoreSkillsConfigs.GRAND.satella;
        double radius = currentRadius(active, now);
        Vec3 center = active.center();
        // A square box is used to gather candidates. The horizontal circle test below then trims
        // its corners.
        AABB box = new AABB(
                center.x - radius,
                center.y - DAMAGE_Y_DOWN,
                center.z - radius,
                center.x + radius,
                center.y + DAMAGE_Y_UP,
                center.z + radius);

        ManasSkillInstance instance = getSatellaInstance(caster);
        // The skill's own damage source is used when the caster still has the skill. Otherwise
        // generic magic damage is used.
        DamageSource source = instance != null
                ? AllSkills.SATELLA.get().damageSource(caster, instance, 1)
                : caster.damageSources().magic();
        // Negative configured damage is clamped to 0, which makes forceSatellaHurt skip that kind
        // of damage.
        float physical = Math.max(0.0F,
                (float) (active.mastered()
                        ? cfg.devouringShadowsPhysicalDamageMastered.get()
                        : cfg.devouringShadowsPhysicalDamage.get()));
        float spiritual = Math.max(0.0F,
                (float) (active.mastered()
                        ? cfg.devouringShadowsSpiritualDamageMastered.get()
                        : cfg.devouringShadowsSpiritualDamage.get()));
        int slowDuration = Math.max(20, cfg.devouringShadowsSlowDurationTicks.get());

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                candidate -> shouldAffect(caster, candidate))) {
            double dx = target.getX() - center.x;
            double dz = target.getZ() - center.z;
            // Compares squared horizontal distance. With radius 10, a target at dx 8 and dz 7
            // gives 64 + 49 = 113 > 100, so it is skipped even though it lies inside the box.
            if (dx * dx + dz * dz > radius * radius) {
                continue;
            }

            forceSatellaHurt(caster, target, source, physical, spiritual);
            // Unlike the fear aura, these use addEffect, so a target that cannot take an effect
            // can refuse it.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, slowDuration, 0,
                    false, true, true), caster);
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                    slowDuration, 0, false, true, true), caster);
        }
    }

    private static boolean shouldAffect(LivingEntity caster, LivingEntity target) {
        if (target == null || !target.isAlive() || target == caster || target.isAlliedTo(caster)) {
            return false;
        }
        return !(target instanceof Player player) || !player.isCreative() && !player.isSpectator();
    }

    /**
     * Clears the hurt cooldown before and after each hit, so the spiritual hit is not blocked by
     * the physical one and the next pulse is not blocked either.
     */
    private static void forceSatellaHurt(LivingEntity caster, LivingEntity target, DamageSource source,
                                         float physical, float spiritual) {
        if (target == null || !target.isAlive()) {
            return;
        }

        float beforeHealth = target.getHealth();
        float beforeAbsorb = target.getAbsorptionAmount();

        if (physical > 0.0F) {
            target.invulnerableTime = 0;
            target.hurt(source, physical);
            target.invulnerableTime = 0;
        }

        if (spiritual > 0.0F) {
            target.invulnerableTime = 0;
            TensuraDamageHelper.directSpiritualHurt(target, caster, source, spiritual);
            target.invulnerableTime = 0;
        }

        // If neither hit lowered health or absorption, subtract the damage directly.
        float total = physical + spiritual;
        // Runs only for a living target whose health and absorption both did not drop, and whose
        // hasInfiniteMaterials is false. Example: physical 4 and spiritual 6 against 3 absorption
        // and 20 health leave 0 absorption and 13 health.
        if (total > 0.0F && target.isAlive() && target.getHealth() >= beforeHealth
                && target.getAbsorptionAmount() >= beforeAbsorb && !target.hasInfiniteMaterials()) {
            float remaining = total;
            float absorption = target.getAbsorptionAmount();
            if (absorption > 0.0F) {
                float used = Math.min(absorption, remaining);
                target.setAbsorptionAmount(absorption - used);
                remaining -= used;
            }
            if (remaining > 0.0F) {
                target.setHealth(Math.max(0.0F, beforeHealth - remaining));
            }
            // If the direct subtraction reached 0 health, at least 1 damage is recorded before
            // calling die, so the death is credited to the source.
            if (target.getHealth() <= 0.0F) {
                target.getCombatTracker().recordDamage(source, Math.max(1.0F, beforeHealth));
                target.die(source);
            }
        }

        // Runs even when no damage was dealt, so the target is always marked as hurt by the caster
        // and flagged for a motion update.
        TensuraDamageHelper.markHurt(target, caster);
        target.invulnerableTime = 0;
        target.hasImpulse = true;
        target.hurtMarked = true;
    }

    /**
     * With a 200-tick duration and 100 ticks elapsed, progress is 0.5 and the radius is 2.5 + 22.5
     * × 0.5 = 13.75. The floor of 1 on total avoids dividing by zero, and progress is clamped to
     * 0..1.
     */
    private static double currentRadius(ActiveDevouringShadows active, long now) {
        double total = Math.max(1.0D, active.endTick() - active.startTick());
        double progress = Math.max(0.0D, Math.min(1.0D, (now - active.startTick()) / total));
        return START_RADIUS + (END_RADIUS - START_RADIUS) * progress;
    }

    /**
     * One running effect. nextDamageTick is its only mutable field, and only the tick loop
     * advances it.
     */
    private static final class ActiveDevouringShadows {
        private final UUID casterId;
        private final String dimensionId;
        private final Vec3 center;
        private final long startTick;
        private final long endTick;
        private long nextDamageTick;
        private final boolean mastered;

        private ActiveDevouringShadows(UUID casterId, String dimensionId, Vec3 center, long startTick, long endTick,
                                       long nextDamageTick, boolean mastered) {
            this.casterId = casterId;
            this.dimensionId = dimensionId;
            this.center = center;
            this.startTick = startTick;
            this.endTick = endTick;
            this.nextDamageTick = nextDamageTick;
            this.mastered = mastered;
        }

        private UUID casterId() {
            return this.casterId;
        }

        private String dimensionId() {
            return this.dimensionId;
        }

        private Vec3 center() {
            return this.center;
        }

        private long startTick() {
            return this.startTick;
        }

        private long endTick() {
            return this.endTick;
        }

        private long nextDamageTick() {
            return this.nextDamageTick;
        }

        private boolean mastered() {
            return this.mastered;
        }
    }
}
