/*
 * Runs a charged area skill in two stages. cast works out radius, holy damage and oppression
 * strength from the caster's worship and the config, stores a State under a numeric key and sends
 * the timing to clients. A server tick listener then ages every stored State by one tick. At
 * RELEASE_TICK the State fires once: an optional explosion, damage and oppression on everyone else
 * in a sphere, healing for the caster's own followers, camera shake, particles and sounds. States
 * stay in the map until DURATION + 64 ticks and are then removed, so the listener must be
 * registered, which cast ensures by calling init.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.ability.skill.unique.MitamaFaithSkill;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.PathsEffectNetwork;
import com.github.prinevo.moreskills.net.msg.MitamaAtomicEdictPayload;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class MitamaAtomicEdictHandler {
    /**
     * Pending and running edicts keyed by the id built in cast. The concurrent map's iterator
     * tolerates a cast adding an entry while serverTick is looping, and still supports
     * iterator.remove.
     */
    private static final Map<Integer, State> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Set by init so the tick listener is added to the event bus only once, however many casts
     * call init.
     */
    private static boolean initialized;

    /**
     * Total lifetime sent to clients; done() removes a State at DURATION + 64 = 764 ticks.
     */
    private static final int DURATION = 700;
    /**
     * Age at which the edict fires, about 21.5 seconds at 20 ticks per second.
     */
    private static final int RELEASE_TICK = 430;
    /**
     * Players within this many blocks of the origin get the release shake; compared squared, so
     * 193600.
     */
    private static final double WATCH_RANGE = 440.0;

    private MitamaAtomicEdictHandler() {
    }

    /**
     * Safe to call repeatedly; only the first call registers serverTick.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(MitamaAtomicEdictHandler::serverTick);
    }

    /**
     * Does nothing if the energy check fails or the caster is client-side. Otherwise it captures
     * all strength values now, so the later release uses cast-time worship for radius, damage and
     * amplifier.
     */
    public static void cast(ManasSkillInstance instance, LivingEntity caster) {
        init();
        if (EnergyHelper.isOutOfEnergy(caster, instance, 4)) {
            return;
        }
        if (!(caster.level() instanceof ServerLevel level)) {
            return;
        }

        double worship = MitamaFaithSkill.getWorship(instance);
        // Radius is the base plus sqrt(worship) divided by a divisor floored at 1, then capped.
        // For example, base 10, divisor 2 and worship 400 give 10 + 20 / 2 = 20 before the cap.
        double radius = Math.min(
                MoreSkillsConfigs.GRAND.mitamaFaith.edictRadiusCap.get(),
                MoreSkillsConfigs.GRAND.mitamaFaith.edictBaseRadius.get()
                        + Math.sqrt(worship) / Math.max(1.0, MoreSkillsConfigs.GRAND.mitamaFaith.edictRadiusSqrtDivisor.get()));
        double damage = MoreSkillsConfigs.GRAND.mitamaFaith.edictBaseDamage.get() * MitamaFaithSkill.getDamageMultiplier(worship);
        // Amplifier grows one step per divisor's worth of worship, truncated toward zero, then
        // capped. Worship 250 with divisor 100 gives 2.
        int amplifier = Math.min(
                MoreSkillsConfigs.GRAND.mitamaFaith.edictOppressionMaxAmplifier.get(),
                (int) (worship / Math.max(1.0, MoreSkillsConfigs.GRAND.mitamaFaith.edictOppressionWorshipDivisor.get())));

        Vec3 origin = caster.position();
        // Two casts by the same entity in the same tick produce the same key, so the second put
        // replaces the first State. The product may wrap around in int arithmetic.
        int id = caster.getId() * 131071 + caster.tickCount;
        ACTIVE.put(id, new State(
                level,
                caster.getUUID(),
                caster.getId(),
                origin,
                radius,
                damage,
                amplifier,
                MoreSkillsConfigs.GRAND.mitamaFaith.edictOppressionDurationTicks.get()));
        // Clients receive the origin, radius, DURATION and RELEASE_TICK so their effects can be
        // timed against the same schedule the server runs.
        MitamaAtomicEdictPayload.send(level, caster, origin, (float) radius, DURATION, RELEASE_TICK);

        // Mastery and cooldown are applied at cast time, so they stand even if the caster dies
        // before release and the edict never fires.
        instance.addMasteryPoint(caster);
        instance.setCoolDown(MoreSkillsConfigs.GRAND.mitamaFaith.edictCooldownTicks.get(), 4);
        caster.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), TensuraSoundEvents.CAST_SPACE.get(), SoundSource.PLAYERS, 1.8f, 0.42f);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.3f, 0.46f);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 2.0f, 0.3f);
        if (caster instanceof Player player) {
            player.displayClientMessage(Component.literal("I...").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    /**
     * Called after every server tick. It advances each State and drops the ones whose done() is
     * true through the iterator, which is what keeps removal legal mid-loop.
     */
    private static void serverTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<Integer, State>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            State state = iterator.next().getValue();
            state.tick();
            if (state.done()) {
                iterator.remove();
            }
        }
    }

    /**
     * Checks in order: the owner itself, subordinate owner by UUID, then tame ownership. A tamable
     * target is decided by its tame owner alone and never reaches the existence-storage check for
     * a permanent owner.
     */
    private static boolean isOwnedBy(LivingEntity owner, LivingEntity target) {
        if (target == owner) {
            return true;
        }
        LivingEntity subordinateOwner = SubordinateHelper.getSubordinateOwner(target);
        if (subordinateOwner != null && Objects.equals(subordinateOwner.getUUID(), owner.getUUID())) {
            return true;
        }
        if (target instanceof TamableAnimal tamable) {
            return tamable.isOwnedBy(owner);
        }
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        return Objects.equals(existence.getPermanentOwner(), owner.getUUID());
    }

    /**
     * Heals by base + worship / divisor, with the divisor floored at 1. It then raises magicule
     * and aura each by the same energy amount, clamped to the target's maxima, and marks the
     * storage dirty so the changes are kept.
     */
    private static void healFollower(LivingEntity user, LivingEntity target, double worship) {
        target.heal((float) Math.min(Float.MAX_VALUE,
                MoreSkillsConfigs.GRAND.mitamaFaith.followerHealBase.get()
                        + worship / Math.max(1.0, MoreSkillsConfigs.GRAND.mitamaFaith.followerHealWorshipDivisor.get())));
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setMagicule(Math.min(
                EnergyHelper.getMaxMagicule(target),
                existence.getMagicule()
                        + MoreSkillsConfigs.GRAND.mitamaFaith.followerEnergyBase.get()
                        + worship / Math.max(1.0, MoreSkillsConfigs.GRAND.mitamaFaith.followerEnergyWorshipDivisor.get())));
        existence.setAura(Math.min(
                EnergyHelper.getMaxAura(target),
                existence.getAura()
                        + MoreSkillsConfigs.GRAND.mitamaFaith.followerEnergyBase.get()
                        + worship / Math.max(1.0, MoreSkillsConfigs.GRAND.mitamaFaith.followerEnergyWorshipDivisor.get())));
        existence.markDirty();
    }

    /**
     * Skips entirely when the skill-grief game rule is off or the pre-grief event returns false.
     * The post-grief event fires only after the explosion.
     */
    private static void breakEdictBlocks(ServerLevel level, LivingEntity caster, ManasSkillInstance instance, Vec3 origin, double radius) {
        if (!TensuraGameRules.canSkillGrief(level)) {
            return;
        }
        if (TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(instance, level, caster, origin.x, origin.y, origin.z).isFalse()) {
            return;
        }
        // Power scales with radius but is held between 8 and 28. Radius 20 gives 8.4, and radius
        // 100 gives 42, which is clamped to 28.
        float power = Mth.clamp((float) (radius * 0.42), 8.0f, 28.0f);
        // Centered one block below the origin, without fire, using TNT-style block interaction.
        level.explode(caster, origin.x, origin.y - 1.0, origin.z, power, false, Level.ExplosionInteraction.TNT);
        TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(instance, level, caster, origin.x, origin.y, origin.z);
    }

    /**
     * Per-cast timeline holding everything release needs, so nothing is read from the caster's
     * skill at cast time again except worship for follower healing.
     */
    private static final class State {
        private final ServerLevel level;
        private final UUID casterUuid;
        private final int casterId;
        private final Vec3 origin;
        private final double radius;
        private final double damage;
        private final int oppressionAmplifier;
        private final int oppressionDuration;
        /**
         * Ticks since cast; the only value that drives cues, release and removal.
         */
        private int age;
        /**
         * Guarantees release runs at most once, and also blocks it when the caster has vanished.
         */
        private boolean released;

        private State(
                ServerLevel level,
                UUID casterUuid,
                int casterId,
                Vec3 origin,
                double radius,
                double damage,
                int oppressionAmplifier,
                int oppressionDuration) {
            this.level = level;
            this.casterUuid = casterUuid;
            this.casterId = casterId;
            this.origin = origin;
            this.radius = radius;
            this.damage = damage;
            this.oppressionAmplifier = oppressionAmplifier;
            this.oppressionDuration = oppressionDuration;
        }

        private void tick() {
            this.age++;
            LivingEntity caster = this.resolveCaster();
            // With the caster missing or dead, the edict is cancelled without firing. Age jumps to
            // at least 740, so the State is removed after about 24 more ticks, once age reaches
            // 764.
            if (caster == null || !caster.isAlive()) {
                this.released = true;
                this.age = Math.max(this.age, DURATION + 40);
                return;
            }

            if (this.age == 210) {
                if (caster instanceof Player player) {
                    player.displayClientMessage(Component.literal("Am...").withStyle(ChatFormatting.LIGHT_PURPLE), true);
                }
                this.level.playSound(null, this.origin.x, this.origin.y, this.origin.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 2.5f, 0.28f);
            }
            // Pitch rises with age: age 70 gives 0.3 + 0.105 = 0.405, and age 355 gives 0.8325.
            if (this.age == 70 || this.age == 145 || this.age == 270 || this.age == 355) {
                this.level.playSound(null, this.origin.x, this.origin.y, this.origin.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.65f, 0.3f + this.age * 0.0015f);
            }
            if (this.age == 335 || this.age == 395) {
                this.level.playSound(null, this.origin.x, this.origin.y, this.origin.z, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 2.1f, 0.38f);
            }

            // Fires exactly once at age 430. The State then idles until done() so it stays in the
            // map until removal.
            if (!this.released && this.age >= RELEASE_TICK) {
                this.released = true;
                this.release(caster);
            }
        }

        private void release(LivingEntity caster) {
            double worship = 0.0;
            // Worship here is read fresh for follower healing only. Without the Mitama Faith skill
            // it stays 0 and the instance passed to breakEdictBlocks is null.
            ManasSkillInstance mitama = SkillAPI.getSkillsFrom(caster).getSkill(AllSkills.MITAMA_FAITH.get()).orElse(null);
            if (mitama != null) {
                worship = MitamaFaithSkill.getWorship(mitama);
            }

            breakEdictBlocks(this.level, caster, mitama, this.origin, this.radius);

            // The box reaches 0.85 radius below and 3.6 radius above the origin, but it is only a
            // coarse prefilter. The predicate below keeps just entities whose position lies within
            // a sphere of the radius around the origin, excluding the caster.
            AABB area = new AABB(
                    this.origin.x - this.radius,
                    this.origin.y - this.radius * 0.85,
                    this.origin.z - this.radius,
                    this.origin.x + this.radius,
                    this.origin.y + this.radius * 3.6,
                    this.origin.z + this.radius);
            List<LivingEntity> targets = this.level.getEntitiesOfClass(LivingEntity.class, area, entity ->
                    entity != caster && entity.isAlive() && entity.distanceToSqr(this.origin) <= this.radius * this.radius);
            for (LivingEntity target : targets) {
                // Owned entities are healed and never damaged, while every other target takes both
                // the damage and the oppression effect.
                if (isOwnedBy(caster, target)) {
                    healFollower(caster, target, worship);
                } else {
                    // Damage is the cast-time value, clamped to the float range before the
                    // narrowing cast.
                    target.hurt(TensuraDamageTypes.getEntityDamageSource(this.level, TensuraDamageTypes.HOLY_DAMAGE, caster), (float) Math.min(Float.MAX_VALUE, this.damage));
                    // The flags set the effect as non-ambient with particles hidden and the icon
                    // shown.
                    target.addEffect(new MobEffectInstance(
                            TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION),
                            this.oppressionDuration,
                            this.oppressionAmplifier,
                            false,
                            false,
                            true));
                }
            }

            // Squared distance avoids a square root for every player in the level.
            double rangeSqr = WATCH_RANGE * WATCH_RANGE;
            for (ServerPlayer player : this.level.players()) {
                if (player.distanceToSqr(this.origin.x, this.origin.y, this.origin.z) <= rangeSqr) {
                    PathsEffectNetwork.sendShake(player, 260, 10.5f, 18.0f);
                }
            }

            this.level.sendParticles(ParticleTypes.END_ROD, this.origin.x, this.origin.y + 1.0, this.origin.z,
                    320, this.radius * 0.42, this.radius * 0.32, this.radius * 0.42, 0.16);
            this.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.origin.x, this.origin.y + 1.0, this.origin.z,
                    260, this.radius * 0.46, this.radius * 0.34, this.radius * 0.46, 0.22);
            this.level.sendParticles(ParticleTypes.POOF, this.origin.x, this.origin.y + 0.2, this.origin.z,
                    120, this.radius * 0.34, this.radius * 0.1, this.radius * 0.34, 0.05);
            this.level.playSound(null, this.origin.x, this.origin.y, this.origin.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 4.2f, 0.34f);
            this.level.playSound(null, this.origin.x, this.origin.y, this.origin.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 4.4f, 0.28f);
            this.level.playSound(null, this.origin.x, this.origin.y, this.origin.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 4.0f, 0.26f);
            this.level.playSound(null, this.origin.x, this.origin.y, this.origin.z, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 3.0f, 0.5f);
            if (caster instanceof Player player) {
                player.displayClientMessage(Component.literal("Atomic.").withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
        }

        /**
         * Looks up the caster by UUID first and falls back to the stored entity id. Returning null
         * makes tick cancel the edict.
         */
        private LivingEntity resolveCaster() {
            if (this.casterUuid != null && this.level.getEntity(this.casterUuid) instanceof LivingEntity living) {
                return living;
            }
            if (this.level.getEntity(this.casterId) instanceof LivingEntity livingWithId) {
                return livingWithId;
            }
            return null;
        }

        /**
         * Removal threshold of 764 ticks, reached either by normal ageing or early through the
         * cancelled-caster jump to 740.
         */
        private boolean done() {
            return this.age >= DURATION + 64;
        }
    }
}
