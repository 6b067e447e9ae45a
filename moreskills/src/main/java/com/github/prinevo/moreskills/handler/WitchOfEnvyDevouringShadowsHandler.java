/*
 * Runs a timed damage area that widens from a fixed center, which is the caster's position when
 * the area starts. start stores one active area per caster UUID in a shared map, mirrors its
 * timing and center into the skill instance tag, and sends a spread visual to clients. The level
 * tick listener, registered once by init, walks that map after each server level tick. It drops
 * entries whose caster is missing, dead or past the end tick, clearing the tag, and otherwise
 * hurts and slows targets inside the current radius at the configured interval.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.SatellaVfxPayload;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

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

public final class WitchOfEnvyDevouringShadowsHandler {

    /**
     * Keyed by caster UUID, so starting again for the same caster replaces the earlier area
     * instead of adding a second one; the tick loop removes finished entries through this map's
     * entry iterator.
     */
    private static final Map<UUID, ActiveDevouringShadows> ACTIVE = new ConcurrentHashMap<>();
    private static final double START_RADIUS = 2.5D;
    private static final double END_RADIUS = 25.0D;
    /**
     * Vertical reach of the damage box above and below the center; it does not grow with the
     * horizontal radius.
     */
    private static final double DAMAGE_Y_DOWN = 20.0D;
    private static final double DAMAGE_Y_UP = 20.0D;

    private static boolean initialized;

    private WitchOfEnvyDevouringShadowsHandler() {
    }

    public static void init() {
        // start calls init itself, so the listener gets added on first use even if nothing called
        // init earlier.
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(WitchOfEnvyDevouringShadowsHandler::onLevelTick);
    }

    public static void start(ServerLevel level, LivingEntity caster, ManasSkillInstance instance) {
        init();
        MoreSkillsConfigs.WitchOfEnvySatellaConfig cfg = MoreSkillsConfigs.GRAND.witchOfEnvySatella;
        UUID id = caster.getUUID();
        long now = level.getGameTime();
        // Floored at 20 ticks, so a zero or negative config value still gives a real time span for
        // the radius to grow over.
        int duration = Math.max(20, cfg.devouringShadowsDurationTicks.get());
        Vec3 center = caster.position();
        boolean mastered = instance != null && instance.isMastered(caster);
        // nextDamageTick starts at now, so the first pulse lands on the first handled tick at or
        // after start.
        ACTIVE.put(id, new ActiveDevouringShadows(id, level.dimension().location().toString(), center,
                now, now + duration, now, mastered));
        // With no skill instance the area still runs; only the tag mirror is skipped.
        if (instance != null) {
            CompoundTag tag = instance.getOrCreateTag();
            tag.putBoolean("WitchEnvyDevouringActive", true);
            tag.putLong("WitchEnvyDevouringStart", now);
            tag.putLong("WitchEnvyDevouringEnd", now + duration);
            tag.putDouble("WitchEnvyDevouringX", center.x);
            tag.putDouble("WitchEnvyDevouringY", center.y);
            tag.putDouble("WitchEnvyDevouringZ", center.z);
            instance.markDirty();
        }
        SatellaVfxPayload.sendSpread(level, center, (float) END_RADIUS, duration, mastered);
    }

    public static void stop(UUID casterId) {
        ACTIVE.remove(casterId);
    }

    private static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || ACTIVE.isEmpty()) return;
        long now = level.getGameTime();
        Iterator<Map.Entry<UUID, ActiveDevouringShadows>> iter = ACTIVE.entrySet().iterator();
        while (iter.hasNext()) {
            ActiveDevouringShadows active = iter.next().getValue();
            if (!active.dimensionId.equals(level.dimension().location().toString())) continue;
            LivingEntity caster = findCaster(level, active.casterId);
            // When the caster cannot be found, clearSkillTag returns at once, so that caster's tag
            // keeps its active flag.
            if (caster == null || !caster.isAlive() || now >= active.endTick) {
                iter.remove();
                clearSkillTag(caster);
                continue;
            }
            // The interval is read from config on each pulse and floored at 1. For example,
            // interval 10 and start at tick 100 give pulses at 100, 110, 120 and so on.
            int interval = Math.max(1, MoreSkillsConfigs.GRAND.witchOfEnvySatella.devouringShadowsDamageIntervalTicks.get());
            if (now < active.nextDamageTick) continue;
            active.nextDamageTick = now + interval;
            damageArea(level, caster, active, now);
        }
    }

    /**
     * Checks this level's entities first, then the server-wide player list, which can return a
     * player standing in another dimension, then this level's players.
     */
    private static LivingEntity findCaster(ServerLevel level, UUID casterId) {
        if (level.getEntity(casterId) instanceof LivingEntity living) return living;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(casterId);
        if (player != null) return player;
        for (ServerPlayer p : level.players()) {
            if (p.getUUID().equals(casterId)) return p;
        }
        return null;
    }

    private static ManasSkillInstance getInstance(LivingEntity caster) {
        return SkillUtils.getSkillOrNull(caster, (ManasSkill) AllSkills.WITCH_OF_ENVY_SATELLA.get());
    }

    private static void clearSkillTag(LivingEntity caster) {
        if (caster == null) return;
        ManasSkillInstance instance = getInstance(caster);
        if (instance == null) return;
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean("WitchEnvyDevouringActive", false);
        tag.remove("WitchEnvyDevouringStart");
        tag.remove("WitchEnvyDevouringEnd");
        tag.remove("WitchEnvyDevouringX");
        tag.remove("WitchEnvyDevouringY");
        tag.remove("WitchEnvyDevouringZ");
        instance.markDirty();
    }

    private static void damageArea(ServerLevel level, LivingEntity caster, ActiveDevouringShadows active, long now) {
        MoreSkillsConfigs.WitchOfEnvySatellaConfig cfg = MoreSkillsConfigs.GRAND.witchOfEnvySatella;
        double radius = currentRadius(active, now);
        Vec3 center = active.center;
        AABB box = new AABB(center.x - radius, center.y - DAMAGE_Y_DOWN, center.z - radius,
                center.x + radius, center.y + DAMAGE_Y_UP, center.z + radius);

        ManasSkillInstance instance = getInstance(caster);
        // Falls back to plain magic damage when the caster no longer holds the skill.
        DamageSource source = instance != null
                ? AllSkills.WITCH_OF_ENVY_SATELLA.get().envyDamageSource(caster, instance, 4)
                : caster.damageSources().magic();
        // Mastery is fixed when the area starts, but the amounts are read on each pulse; a
        // negative value is clamped to 0, and forceHurt then skips that kind of damage.
        float physical = Math.max(0.0F, active.mastered ? cfg.devouringShadowsPhysicalDamageMastered.get().floatValue() : cfg.devouringShadowsPhysicalDamage.get().floatValue());
        float spiritual = Math.max(0.0F, active.mastered ? cfg.devouringShadowsSpiritualDamageMastered.get().floatValue() : cfg.devouringShadowsSpiritualDamage.get().floatValue());
        int slowDuration = Math.max(20, cfg.devouringShadowsSlowDurationTicks.get());

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, e -> shouldAffect(caster, e))) {
            double dx = target.getX() - center.x;
            double dz = target.getZ() - center.z;
            // Example: with radius 10, a target at dx 8, dz 8 gives 128 > 100 and is skipped, even
            // though it sits inside the box.
            if (dx * dx + dz * dz > radius * radius) continue;
            forceHurt(caster, target, source, physical, spiritual);
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, slowDuration, 0, false, true, true), caster);
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), slowDuration, 0, false, true, true), caster);
        }
    }

    private static boolean shouldAffect(LivingEntity caster, LivingEntity target) {
        // Skips the caster, its allies, dead entities, and players in creative or spectator mode.
        if (target == null || !target.isAlive() || target == caster || target.isAlliedTo(caster)) return false;
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        return true;
    }

    private static void forceHurt(LivingEntity caster, LivingEntity target, DamageSource source, float physical, float spiritual) {
        if (target == null || !target.isAlive()) return;
        float beforeHealth = target.getHealth();
        float beforeAbsorb = target.getAbsorptionAmount();

        if (physical > 0.0F) {
            // invulnerableTime is reset before and after each hit, so the spiritual hit and the
            // next pulse are not lost to the hurt cooldown.
            target.invulnerableTime = 0;
            target.hurt(source, physical);
            target.invulnerableTime = 0;
        }
        if (spiritual > 0.0F) {
            target.invulnerableTime = 0;
            TensuraDamageHelper.directSpiritualHurt(target, caster, source, spiritual);
            target.invulnerableTime = 0;
        }
        float total = physical + spiritual;
        // If nothing got through, take the damage off absorption and health directly.
        if (total > 0.0F && target.isAlive()
                && target.getHealth() >= beforeHealth
                && target.getAbsorptionAmount() >= beforeAbsorb
                && !target.hasInfiniteMaterials()) {
            // Example: total 6, absorption 4, beforeHealth 20 leaves absorption at 0 and health at
            // 18. Health is set from beforeHealth, not from the current value.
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
            // Because this path bypasses hurt, the death is recorded in the combat tracker with at
            // least 1 damage, and die is called here directly.
            if (target.getHealth() <= 0.0F) {
                target.getCombatTracker().recordDamage(source, Math.max(1.0F, beforeHealth));
                target.die(source);
            }
        }
        // Runs whether or not the fallback above fired, so every processed target is marked as
        // hurt by the caster and flagged for a motion update.
        TensuraDamageHelper.markHurt(target, caster);
        target.invulnerableTime = 0;
        target.hasImpulse = true;
        target.hurtMarked = true;
    }

    private static double currentRadius(ActiveDevouringShadows active, long now) {
        // The span is floored at 1 to avoid dividing by zero, and progress is clamped to the range
        // 0 to 1.
        double total = Math.max(1.0D, (double) (active.endTick - active.startTick));
        double progress = Math.max(0.0D, Math.min(1.0D, (double) (now - active.startTick) / total));
        // Example: start 100, end 300, now 200 gives progress 0.5 and a radius of 2.5 + 22.5 × 0.5
        // = 13.75.
        return START_RADIUS + (END_RADIUS - START_RADIUS) * progress;
    }

    /**
     * State for one caster's area; nextDamageTick is its only mutable field, and the tick loop
     * advances it.
     */
    private static final class ActiveDevouringShadows {
        private final UUID casterId;
        /**
         * Stored as the string form of the dimension key's location and compared with that of each
         * ticking level.
         */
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
    }
}
