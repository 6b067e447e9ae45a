/*
 * A flying boss mob that guards a master entity, fights that master's enemies with timed attacks,
 * and limits how fast it can lose health. Each server tick, tick() first does self-maintenance: it
 * strips blocked effects, enforces resource floors, heals, and counts down the damage-cap window
 * and every cooldown. It then resolves the master and target from stored UUIDs, steers toward a
 * point above them, and tries the two one-shot finishers before the regular attacks. Almost every
 * tunable is read from a shared config object at the moment it is used. The master, cooldowns, cap
 * counters, sun judgement state and spawned pillar UUIDs all round-trip through NBT.
 */
package com.github.prinevo.moreskills.world.entity;

import com.github.prinevo.moreskills.configs.EntityConfigs;
import com.github.prinevo.moreskills.registry.particle.ModParticles;
import com.mojang.datafixers.util.Pair;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.particle.TensuraParticleType;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Most behaviour runs only on the server: hurt returns false on the client, and tick returns right
 * after super.tick() there. Several methods skip the same set of entities: this entity, anything
 * allied in either direction, FeldwayEntity, MichaelManasEntity, FeldwayAngelEntity, and creative
 * or spectator players.
 */
public class MichaelManasEntity extends PathfinderMob {

    /**
     * Effects that canBeAffected and addEffect reject, and that cleanseImmuneEffects removes every
     * tick. The list is built once, when the class loads.
     */
    private static final List<Holder<MobEffect>> IMMUNE = buildImmuneList();

    /**
     * Only the UUID is kept, so the master is looked up again each time it is needed and survives
     * save and reload. While it is null or the lookup fails, tick stops before movement, aura, sun
     * judgement and attacks.
     */
    private UUID masterId;
    /**
     * Cooldowns counted in ticks; zero means ready. tick lowers each by one per tick down to zero,
     * and an ability resets its own counter from config only when it actually fires.
     */
    private int pulseCd, beamCd, dashCd;
    private int masterGrace = 40;

    /**
     * finalMoveCd and sunJudgementCd are set together with their one-shot flags, and tick checks
     * each before firing the matching finisher.
     */
    private int sealCd, lanceCd, purgeCd, cageCd, finalMoveCd, sunJudgementCd;
    /**
     * Ticks left in the current damage-cap window. When it reaches zero, tick refills it from
     * config and clears capDamageTaken. It starts at 20 on a fresh entity.
     */
    private int capWindowTicks = 20;
    /**
     * Health actually lost during the current window, measured after armor and other reductions
     * inside super.hurt, and compared against damageCapPerSecond.
     */
    private float capDamageTaken = 0.0F;
    /**
     * While either counter is positive, hurt rejects all damage. Both are set whenever the window
     * cap is reached and are counted down in tick.
     */
    private int capImmuneTicks = 0;
    private int hardIFrameTicks = 0;
    /**
     * Each finisher fires at most once per entity. The flags are saved, so a reload does not
     * re-arm them.
     */
    private boolean finalMoveUsed = false;
    private boolean sunFinalUsed = false;

    /**
     * UUIDs of pillars this entity spawned. Entries are pruned each tick once the pillar is gone
     * or dead, and at most the first 32 are written to NBT.
     */
    private final List<UUID> disintegrationIds = new ArrayList<>();
    /**
     * Sun judgement runs while this counter is positive. The center, radius and damage values are
     * captured when it is cast, so rays keep falling where the target stood even if the target
     * moves, and the spell can resume after a reload.
     */
    private int sunJudgementTicks = 0;
    private Vec3 sunJudgementCenter = Vec3.ZERO;
    private float sunJudgementRadius = 0.0F;
    private float sunJudgementDamage = 0.0F;
    private float sunJudgementSpirit = 0.0F;

    /**
     * The boss bar is shown to each player who starts tracking this entity and removed when they
     * stop. tick refreshes its progress and name.
     */
    private final ServerBossEvent bossBar = new ServerBossEvent(
            Component.literal("MICHAEL").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
            BossEvent.BossBarColor.PURPLE,
            BossEvent.BossBarOverlay.NOTCHED_20
    );

    /**
     * Every tunable goes through this accessor and is read on each use. The exceptions are values
     * copied into fields: attributes and boss-bar flags in the constructor, and the sun judgement
     * radius and damage at cast time.
     */
    private static EntityConfigs.MichaelConfig config() {
        return EntityConfigs.ENTITY.michael;
    }

    /**
     * Sets up flying movement and the boss-bar look from config, then replaces the default
     * attribute values with configured ones.
     */
    public MichaelManasEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Persistence is set only when configured; removeWhenFarAway already blocks despawn by
        // distance on its own.
        if (config().persistent.get()) {
            this.setPersistenceRequired();
        }
        this.noCulling = true;
        this.lookControl = new LookControl(this);
        this.moveControl = new FlyingMoveControl(this, config().flyingMoveControlTurn.get(), true);
        this.setNoGravity(config().noGravity.get());
        this.bossBar.setDarkenScreen(config().bossBarDarkenScreen.get());
        this.bossBar.setPlayBossMusic(config().bossBarPlayMusic.get());
        this.bossBar.setCreateWorldFog(config().bossBarCreateWorldFog.get());
        this.xpReward = config().xpReward.get();
        // Must run after super(), because the attribute map it edits is created by the base
        // constructor.
        applyConfiguredAttributes();
    }

    /**
     * Overwrites all eight base values from createAttributes, then refills health. Without that
     * last step, health would stay at the value set from the old maximum during base construction.
     * For example, with a default of 8500 and a configured 20000, the entity would spawn at 8500
     * out of 20000.
     */
    private void applyConfiguredAttributes() {
        setBase(Attributes.MAX_HEALTH, config().maxHealth.get());
        setBase(Attributes.ARMOR, config().armor.get());
        setBase(Attributes.ARMOR_TOUGHNESS, config().armorToughness.get());
        setBase(Attributes.KNOCKBACK_RESISTANCE, config().knockbackResistance.get());
        setBase(Attributes.MOVEMENT_SPEED, config().movementSpeed.get());
        setBase(Attributes.FLYING_SPEED, config().flyingSpeed.get());
        setBase(Attributes.ATTACK_DAMAGE, config().attackDamage.get());
        setBase(Attributes.FOLLOW_RANGE, config().followRange.get());
        this.setHealth(this.getMaxHealth());
    }

    /**
     * Does nothing if this entity has no instance of the attribute, so a missing attribute is
     * skipped instead of throwing.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Registered defaults for the entity type. The constructor replaces every one of these base
     * values with config values right away, so these numbers only hold until then.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 8500.0D)
                .add(Attributes.ARMOR, 155.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 520.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.64D)
                .add(Attributes.FLYING_SPEED, 1.02D)
                .add(Attributes.ATTACK_DAMAGE, 175.0D)
                .add(Attributes.FOLLOW_RANGE, 128.0D);
    }

    /**
     * Each entry is resolved through addImmune, which drops any effect whose lookup fails. The
     * list can therefore be shorter than the 23 effects named here.
     */
    private static List<Holder<MobEffect>> buildImmuneList() {
        List<Holder<MobEffect>> list = new ArrayList<>();

        addImmune(list, TensuraMobEffects.CHILL);
        addImmune(list, TensuraMobEffects.BLACK_BURN);
        addImmune(list, TensuraMobEffects.MAGIC_INTERFERENCE);
        addImmune(list, TensuraMobEffects.SPATIAL_BLOCKADE);
        addImmune(list, TensuraMobEffects.TRUE_BLINDNESS);
        addImmune(list, TensuraMobEffects.ANTI_SKILL);
        addImmune(list, TensuraMobEffects.MAGICULE_POISON);
        addImmune(list, TensuraMobEffects.DISINTEGRATING);
        addImmune(list, TensuraMobEffects.SOUL_DRAIN);
        addImmune(list, TensuraMobEffects.FEAR);
        addImmune(list, TensuraMobEffects.INFINITE_IMPRISONMENT);
        addImmune(list, TensuraMobEffects.INFECTION);
        addImmune(list, TensuraMobEffects.ENERGY_BLOCKADE);
        addImmune(list, TensuraMobEffects.SILENCE);
        addImmune(list, TensuraMobEffects.REST);
        addImmune(list, TensuraMobEffects.SLEEP);
        addImmune(list, TensuraMobEffects.DROWSINESS);
        addImmune(list, TensuraMobEffects.CURSE);
        addImmune(list, TensuraMobEffects.SEVERANCE_BLADE);
        addImmune(list, TensuraMobEffects.MIND_CONTROL);
        addImmune(list, TensuraMobEffects.MOVEMENT_INTERFERENCE);
        addImmune(list, TensuraMobEffects.OPPRESSION);
        addImmune(list, TensuraMobEffects.PARALYSIS);

        return list;
    }

    /**
     * getReference turns the registry supplier into the holder that MobEffectInstance and
     * hasEffect compare against. Any Throwable from the lookup is swallowed, and the effect is
     * simply left out of immunity.
     */
    private static void addImmune(List<Holder<MobEffect>> out, RegistrySupplier<MobEffect> effect) {
        try {
            out.add(TensuraMobEffects.getReference(effect));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Passed as the skill instance for every magic circle, so the circles are cast with no skill
     * attached.
     */
    private static ManasSkillInstance noSkill() {
        return null;
    }

    /**
     * Casts a circle tied to this entity at the given distance and offset. Each call gets a fresh
     * empty tag, a zero, and a (0, 0) pair.
     */
    private void showCircle(MagicCircleVariant variant, float radius, int life, float distance, Vec3 offset, boolean spinning) {
        MagicCircle.castMagicCircle(radius, life, variant, spinning, this, new CompoundTag(), distance, offset, noSkill(), 0, Pair.of(0d, 0d));
    }

    private void showCircle(MagicCircleVariant variant, float radius, int life, float distance, Vec3 offset) {
        showCircle(variant, radius, life, distance, offset, false);
    }

    /**
     * Same as showCircle, but the circle is cast at a fixed world position, such as over a target,
     * not tied to this entity's placement.
     */
    private void showCircleAt(Vec3 pos, MagicCircleVariant variant, float radius, int life, boolean spinning) {
        MagicCircle.castMagicCircle(radius, life, pos, variant, spinning, this, new CompoundTag(), noSkill(), 0, Pair.of(0d, 0d));
    }

    /**
     * Keeps only the UUID, so no live reference is held. Passing null clears the master, and
     * isAlliedTo and tick then treat the entity as masterless.
     */
    public void setMasterEntity(Entity master) {
        this.masterId = master == null ? null : master.getUUID();
    }

    /**
     * Typed convenience wrapper. getFeldwayMaster later recovers the FeldwayEntity type from the
     * stored UUID.
     */
    public void setMaster(FeldwayEntity master) {
        setMasterEntity(master);
    }

    /**
     * Returns null when the UUID is unset, the entity is not loaded in this level, is not a
     * LivingEntity, or is dead. Callers treat all of these as having no master.
     */
    private LivingEntity getMasterLiving(ServerLevel sl) {
        if (masterId == null) return null;
        Entity e = sl.getEntity(masterId);
        return e instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    /**
     * Used only on death to notify a FeldwayEntity master. A master of any other type gives null
     * here.
     */
    private FeldwayEntity getFeldwayMaster(ServerLevel sl) {
        LivingEntity living = getMasterLiving(sl);
        return living instanceof FeldwayEntity feldway ? feldway : null;
    }

    /**
     * Lower numbers have higher priority. MichaelCombatGoal can always run and holds the MOVE and
     * LOOK flags, so the look goals at priorities 7 and 8, which also need LOOK, cannot claim it
     * while the combat goal is running.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MichaelCombatGoal(this));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, config().lookAtPlayerRange.get().floatValue()));

        // Highest-priority targeting: the nearest visible player who is not in creative or
        // spectator mode. The true argument requires line of sight.
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(
                this,
                Player.class,
                true,
                p -> p instanceof Player player
                        && !player.isCreative()
                        && !player.isSpectator()
        ));

        // Fallback targeting of any living entity. It checks at a random interval set by 10, needs
        // line of sight but not a reachable path, and the predicate removes same-faction mobs and
        // allies.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this,
                LivingEntity.class,
                10,
                true,
                false,
                e -> {
                    if (!(e instanceof LivingEntity le)) return false;
                    if (!le.isAlive() || le == this) return false;

                    if (le instanceof Player p && (p.isCreative() || p.isSpectator())) {
                        return false;
                    }

                    if (le instanceof FeldwayEntity
                            || le instanceof MichaelManasEntity
                            || le instanceof FeldwayAngelEntity) {
                        return false;
                    }

                    return !this.isAlliedTo(le) && !le.isAlliedTo(this);
                }
        ));
    }

    /**
     * Alliance here spreads outward from the master. Anything the master is allied with, or that
     * is allied with the master, counts as an ally. This is how the boss avoids the master's team
     * without a shared scoreboard team of its own.
     */
    @Override
    public boolean isAlliedTo(Entity e) {
        if (super.isAlliedTo(e)) return true;
        if (e == null) return false;

        // Matching the stored UUID directly lets the master count as an ally even when it is not
        // loaded or the level is not a ServerLevel.
        if (masterId != null && masterId.equals(e.getUUID())) return true;

        if (e instanceof FeldwayAngelEntity) return true;
        if (e instanceof FeldwayEntity) return true;
        if (e instanceof MichaelManasEntity) return true;

        // The master-based checks need a live master, so they run only on the server and only
        // while the master resolves.
        if (level() instanceof ServerLevel sl) {
            LivingEntity master = getMasterLiving(sl);
            if (master != null) {
                if (e.getUUID().equals(master.getUUID())) return true;
                if (master.isAlliedTo(e)) return true;
                if (e.isAlliedTo(master)) return true;
            }
        }

        return false;
    }

    /**
     * Linear scan comparing holders with equals. A null effect is never immune.
     */
    private boolean isImmune(Holder<MobEffect> effect) {
        if (effect == null) return false;
        for (Holder<MobEffect> e : IMMUNE) {
            if (e.equals(effect)) return true;
        }
        return false;
    }

    /**
     * Rejects null instances as well as blocked effects, so callers that check canBeAffected first
     * never apply either.
     */
    @Override
    public boolean canBeAffected(MobEffectInstance inst) {
        return inst != null && !isImmune(inst.getEffect());
    }

    @Override
    public boolean addEffect(MobEffectInstance inst, Entity source) {
        // Checked before super.addEffect, so a blocked effect is never stored and never triggers
        // its on-add behaviour.
        if (inst == null) return false;
        if (isImmune(inst.getEffect())) return false;
        return super.addEffect(inst, source);
    }

    /**
     * Removes blocked effects that are present anyway, for instance any that arrived by a route
     * that skips addEffect. Each removal sits in its own try, so one failure does not stop the
     * rest.
     */
    private void cleanseImmuneEffects() {
        for (Holder<MobEffect> e : IMMUNE) {
            try {
                if (this.hasEffect(e)) {
                    this.removeEffect(e);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Raises aura, magicule and spiritual health to at least their configured floors and never
     * lowers them. If the existence storage throws, that whole step is skipped, but the heal below
     * still runs.
     */
    private void sustainSelf() {
        try {
            IExistence ex = TensuraStorages.getExistenceFrom(this);
            ex.setAura(Math.max(ex.getAura(), config().enforcedAura.get()));
            ex.setMagicule(Math.max(ex.getMagicule(), config().enforcedMagicule.get()));
            ex.setSpiritualHealth(Math.max(ex.getSpiritualHealth(), config().enforcedSpiritualHealth.get()));
            ex.markDirty();
        } catch (Throwable ignored) {
        }

        // The interval is floored at 1 so the modulo cannot divide by zero. For example, with an
        // interval of 20, a max of 8500 and a percent of 0.5, the entity heals once per second
        // while its health is below 4250.
        if (this.tickCount % Math.max(1, config().healIntervalTicks.get()) == 0
                && this.getHealth() < this.getMaxHealth() * config().healBelowHealthPercent.get().floatValue()) {
            this.heal(config().healAmount.get().floatValue());
        }
    }

    /**
     * Never despawns for being far from players, whatever the persistence setting.
     */
    @Override
    public boolean removeWhenFarAway(double dist) {
        return false;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        this.bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossBar.removePlayer(player);
    }

    /**
     * A fraction of current max health. For example, a max of 8500 with a percent of 0.02 caps
     * each hit at 170.
     */
    private float damageCapPerHit() {
        return (float) (this.getMaxHealth() * config().damageCapPerHitPercent.get());
    }

    /**
     * Despite the name, this caps damage per window of capWindowTicks ticks; it covers exactly one
     * second only when that is set to 20.
     */
    private float damageCapPerSecond() {
        return (float) (this.getMaxHealth() * config().damageCapPerSecondPercent.get());
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        Entity directEntity = source.getDirectEntity();

        // All cap bookkeeping happens on the server, so the client never changes the counters.
        if (this.level().isClientSide()) return false;
        if (source == null) return false;
        if (this.isRemoved()) return false;
        if (amount <= 0.0F || Float.isNaN(amount) || Float.isInfinite(amount)) return false;

        // Both the owner of the damage and the direct entity, such as a projectile, are checked
        // for alliance in both directions. Damage from the master's side is therefore dropped.
        if (attacker != null && (this.isAlliedTo(attacker) || attacker.isAlliedTo(this))) return false;
        if (directEntity != null && (this.isAlliedTo(directEntity) || directEntity.isAlliedTo(this))) return false;
        if (capImmuneTicks > 0) return false;
        if (hardIFrameTicks > 0) return false;

        // Health is recorded before the hit, so the window counts the real loss after armor and
        // absorption, not the requested amount.
        float before = this.getHealth();

        // The per-hit cap is applied before the multiplier. With a cap of 170 and a multiplier of
        // 0.5, a 10000-damage hit becomes 85. A multiplier above 1 can push a hit past the per-hit
        // cap.
        amount = Math.min(amount, damageCapPerHit());
        amount *= config().incomingDamageMultiplier.get().floatValue();

        // Damage taken within the current cap window is limited; reaching the limit grants temporary immunity
        float secCap = damageCapPerSecond();
        float remaining = secCap - capDamageTaken;

        // The window is already used up. Immunity is refreshed, vanilla invulnerableTime is raised
        // so base-class checks agree, and the hit is dropped.
        if (remaining <= 0.0F) {
            capImmuneTicks = config().capImmuneTicks.get();
            hardIFrameTicks = config().hardIFrameTicks.get();
            this.invulnerableTime = Math.max(this.invulnerableTime, config().hardIFrameTicks.get());
            return false;
        }

        // The hit is trimmed to whatever the window has left. For example, with a window cap of
        // 425 and 400 already taken, an 85-damage hit becomes 25.
        amount = Math.min(amount, remaining);
        if (amount <= 0.0F) return false;

        // If the base class rejects the hit, for example during vanilla invulnerability frames,
        // the counters stay unchanged.
        boolean ok = super.hurt(source, amount);
        if (!ok) return false;

        // Floored at zero so a hit that costs no health never lowers the tally.
        float actual = Math.max(0.0F, before - this.getHealth());
        capDamageTaken += actual;

        if (capDamageTaken >= secCap) {
            capImmuneTicks = config().capImmuneTicks.get();
            hardIFrameTicks = config().hardIFrameTicks.get();
            this.invulnerableTime = Math.max(this.invulnerableTime, config().hardIFrameTicks.get());
        }

        return true;
    }

    @Override
    public void tick() {
        // super.tick() runs on both sides, and everything after the client check is server-only.
        super.tick();
        if (this.level().isClientSide()) return;

        // Gravity is re-applied every tick, so config changes take effect on loaded entities.
        this.setNoGravity(config().noGravity.get());
        cleanseImmuneEffects();
        sustainSelf();
        cleanupDisintegrations();

        // For example, with a config value of 20 the counter runs from 20 down to 0, then refills
        // and clears the damage tally. A loaded entity saved with 0 resets on its first tick. The
        // refill is floored at 1 so a non-positive config value cannot pin the window at zero.
        if (capWindowTicks > 0) capWindowTicks--;
        if (capWindowTicks <= 0) {
            capWindowTicks = Math.max(1, config().capWindowTicks.get());
            capDamageTaken = 0.0F;
        }
        if (capImmuneTicks > 0) capImmuneTicks--;
        if (hardIFrameTicks > 0) hardIFrameTicks--;

        bossBar.setProgress(Mth.clamp(this.getHealth() / this.getMaxHealth(), 0.0F, 1.0F));
        if (this.hasCustomName()) {
            bossBar.setName(this.getDisplayName());
        } else {
            bossBar.setName(Component.literal("MICHAEL").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        }

        // Cooldowns keep counting down even without a master or target, so abilities are ready as
        // soon as a target appears.
        if (pulseCd > 0) pulseCd--;
        if (beamCd > 0) beamCd--;
        if (dashCd > 0) dashCd--;
        if (sealCd > 0) sealCd--;
        if (lanceCd > 0) lanceCd--;
        if (purgeCd > 0) purgeCd--;
        if (cageCd > 0) cageCd--;
        if (finalMoveCd > 0) finalMoveCd--;
        if (sunJudgementCd > 0) sunJudgementCd--;

        if (!(this.level() instanceof ServerLevel sl)) return;

        // If no master was set through the API or NBT, it is read from this entity's persistent
        // data under the same key name.
        if (masterId == null) {
            CompoundTag pd = this.getPersistentData();
            if (pd.hasUUID("MichaelMaster")) masterId = pd.getUUID("MichaelMaster");
        }

        LivingEntity master = getMasterLiving(sl);
        // With no live master there is no movement, aura, sun judgement progress, or attack this
        // tick. An active sun judgement pauses until the master returns.
        if (master == null) {
            return;
        }

        // If there is no live target, one is borrowed from the master: a mob master's current
        // target, or, for a player master, the mob it last hurt, falling back to the mob that last
        // hurt it. A borrowed target that is allied is ignored.
        if (this.getTarget() == null || !this.getTarget().isAlive()) {
            LivingEntity inheritedTarget = null;

            if (master instanceof net.minecraft.world.entity.Mob mobMaster) {
                if (mobMaster.getTarget() != null && mobMaster.getTarget().isAlive()) {
                    inheritedTarget = mobMaster.getTarget();
                }
            } else if (master instanceof Player playerMaster) {
                LivingEntity lastHurt = playerMaster.getLastHurtMob();
                LivingEntity lastBy = playerMaster.getLastHurtByMob();
                if (lastHurt != null && lastHurt.isAlive()) {
                    inheritedTarget = lastHurt;
                } else if (lastBy != null && lastBy.isAlive()) {
                    inheritedTarget = lastBy;
                }
            }

            if (inheritedTarget != null && !this.isAlliedTo(inheritedTarget)) {
                this.setTarget(inheritedTarget);
            }
        }

        LivingEntity t = this.getTarget();

        // Clears any allied or same-faction target every tick, whichever goal or inheritance set
        // it.
        if (t != null && t.isAlive()) {
            if (this.isAlliedTo(t) || t.isAlliedTo(this) || t instanceof FeldwayEntity || t instanceof MichaelManasEntity) {
                this.setTarget(null);
                t = null;
            }
        }

        if (t != null) {
            this.getLookControl().setLookAt(t, 85.0F, 85.0F);
        }

        // The follow point is a set height above the master, pulled toward a point above the
        // target by followTargetLerp, where 0 stays with the master and 1 goes to the target. For
        // example, with the master's point at y 70, the target's point at y 64, and a lerp of 0.5,
        // the point lies halfway at y 67, with x and z halfway as well.
        Vec3 follow = master.position().add(0.0D, config().followAboveMasterY.get(), 0.0D);
        if (t != null && t.isAlive()) {
            follow = follow.lerp(
                    t.position().add(0.0D, config().followAboveTargetY.get(), 0.0D),
                    config().followTargetLerp.get()
            );
        }

        // The height is clamped between a minimum above the master and a padding below the build
        // limit, so the entity neither sinks under its master nor leaves the world.
        double maxY = level().getMaxBuildHeight() - config().topBuildPadding.get();
        follow = new Vec3(
                follow.x,
                Mth.clamp(follow.y, master.getY() + config().minimumAboveMasterY.get(), maxY),
                follow.z
        );

        // The wanted position is set every tick. The flying move control moves toward it, and no
        // pathfinding is used.
        this.getMoveControl().setWantedPosition(
                follow.x,
                follow.y,
                follow.z,
                config().followMoveSpeed.get()
        );

        passiveAura(sl);

        // Sun judgement runs even without a target, so it finishes once cast.
        if (sunJudgementTicks > 0) {
            tickSunJudgement(sl);
        }

        // Each attack below needs a live target, and every range check uses this distance.
        if (t == null || !t.isAlive()) return;

        double dist = this.distanceTo(t);

        // The apocalypse ring is checked first, so if both finisher thresholds are met on the same
        // tick, it fires and the sun judgement waits for a later tick. The early return skips all
        // regular attacks on that tick.
        if (!finalMoveUsed && finalMoveCd <= 0
                && this.getHealth() <= this.getMaxHealth() * config().apocalypseHealthPercent.get().floatValue()
                && dist < config().apocalypseRange.get()) {
            finalMoveCd = config().finalMoveLockoutTicks.get();
            finalMoveUsed = true;
            apocalypseDisintegrationRing(sl, t);
            return;
        }

        // The sun judgement only starts here. Its damage is dealt over later ticks by
        // tickSunJudgement.
        if (!sunFinalUsed && sunJudgementCd <= 0
                && this.getHealth() <= this.getMaxHealth() * config().sunJudgementHealthPercent.get().floatValue()
                && dist < config().sunJudgementCastRange.get()) {
            sunFinalUsed = true;
            sunJudgementCd = config().sunJudgementLockoutTicks.get();
            beginSunJudgement(sl, t);
            return;
        }

        // Dash does not return, and dist was measured before the teleport. Attacks later in this
        // same tick still use the pre-dash distance.
        if (dist > config().dashTriggerDistance.get() && dashCd <= 0) {
            dashCd = config().dashCooldownTicks.get();
            teleportDash(sl, t);
        }

        // Purge, seal, lance and cage each roll a chance every tick once off cooldown, and the
        // cooldown is reset only when the roll succeeds. Pulse fires whenever ready, with no range
        // check, and beam needs only range. Several attacks can fire in the same tick.
        if (purgeCd <= 0 && dist < config().purgeRange.get() && sl.random.nextFloat() < config().purgeChance.get()) {
            purgeCd = config().purgeCooldownTicks.get();
            absoluteCommandPurge(sl);
        }

        if (sealCd <= 0 && dist < config().sealRange.get() && sl.random.nextFloat() < config().sealChance.get()) {
            sealCd = config().sealCooldownTicks.get();
            authoritySeal(sl, t);
        }

        if (lanceCd <= 0 && dist < config().lanceRange.get() && sl.random.nextFloat() < config().lanceChance.get()) {
            lanceCd = config().lanceCooldownTicks.get();
            holyLanceBarrage(sl, t);
        }

        if (pulseCd <= 0) {
            pulseCd = config().pulseCooldownTicks.get();
            dominionPulse(sl);
        }

        if (beamCd <= 0 && dist < config().beamRange.get()) {
            beamCd = config().beamCooldownTicks.get();
            judgementBeam(sl, t);
        }

        if (cageCd <= 0 && dist < config().cageRange.get() && sl.random.nextFloat() < config().cageChance.get()) {
            cageCd = config().cageCooldownTicks.get();
            solarCage(sl, t);
        }
    }

    /**
     * Builds holy damage owned by this entity. Each bypass level is set only when positive, and
     * each setter's returned source is carried into the next step. The cast assumes the source
     * from getEntityDamageSource is a TensuraDamageSource; otherwise it throws ClassCastException.
     */
    private DamageSource holyDamage(float barrierBypass, float resistanceBypass) {
        DamageSource src = TensuraDamageTypes.getEntityDamageSource(this.level(), TensuraDamageTypes.HOLY_DAMAGE, this);
        TensuraDamageSource td = (TensuraDamageSource) src;
        if (resistanceBypass > 0.0F) src = td.tensura$setResistanceBypassLevel(resistanceBypass);
        if (barrierBypass > 0.0F) src = ((TensuraDamageSource) src).tensura$setBarrierBypassLevel(barrierBypass);
        return src;
    }

    /**
     * Same as holyDamage but with the disintegration damage type. Only sun judgement rays use it.
     */
    private DamageSource disintegrationDamage(float barrierBypass, float resistanceBypass) {
        DamageSource src = TensuraDamageTypes.getEntityDamageSource(this.level(), TensuraDamageTypes.DISINTEGRATION, this);
        TensuraDamageSource td = (TensuraDamageSource) src;
        if (resistanceBypass > 0.0F) src = td.tensura$setResistanceBypassLevel(resistanceBypass);
        if (barrierBypass > 0.0F) src = ((TensuraDamageSource) src).tensura$setBarrierBypassLevel(barrierBypass);
        return src;
    }

    /**
     * Calls TensuraStorages.resetEffect and swallows any failure so the attack continues.
     */
    private void resetBadEffects(LivingEntity target) {
        try {
            TensuraStorages.resetEffect(target);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Particles appear at about 72% of the entity's height. End rods appear on even ticks, enchant
     * glyphs every 4th tick, and reverse portal every 8th.
     */
    private void passiveAura(ServerLevel sl) {
        double x = this.getX();
        double y = this.getY() + this.getBbHeight() * 0.72D;
        double z = this.getZ();

        if ((this.tickCount & 1) == 0) {
            sl.sendParticles(ParticleTypes.END_ROD, x, y, z, 2, 0.18, 0.18, 0.18, 0.01);
        }
        if (this.tickCount % 4 == 0) {
            sl.sendParticles(ParticleTypes.ENCHANT, x, y, z, 4, 0.25, 0.12, 0.25, 0.03);
        }
        if (this.tickCount % 8 == 0) {
            sl.sendParticles(ParticleTypes.REVERSE_PORTAL, x, y, z, 2, 0.15, 0.10, 0.15, 0.005);
        }
    }

    /**
     * Lands dashStopDistance short of a point 1 block above the target, along the line from here.
     * The direction length is floored at 1, so for very close targets the offset shrinks and the
     * code never divides by a near-zero length. For example, 20 blocks away with a stop distance
     * of 4, the entity lands 16 blocks along the line.
     */
    private void teleportDash(ServerLevel sl, LivingEntity t) {
        Vec3 to = t.position().add(0, 1.0D, 0);
        Vec3 dir = to.subtract(this.position());
        double len = Math.max(1.0D, dir.length());
        Vec3 n = dir.scale(1.0D / len);
        Vec3 dashTo = to.subtract(n.scale(config().dashStopDistance.get()));

        // The circle and sound are produced at the old position because they come before
        // teleportTo.
        showCircle(MagicCircleVariant.LIGHT, config().dashCircleRadius.get().floatValue(), config().dashCircleLifeTicks.get(), 0.0F, Vec3.ZERO, true);

        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 2.2F, 1.05F);
        this.teleportTo(dashTo.x, dashTo.y + config().dashTeleportYOffset.get(), dashTo.z);

        sl.sendParticles(ParticleTypes.FLASH, dashTo.x, dashTo.y + 1.2D, dashTo.z, 3, 0.4, 0.4, 0.4, 0.0);
        sl.sendParticles(ModParticles.DEATHSHINE.get(), dashTo.x, dashTo.y + 1.2D, dashTo.z, 16, 0.55, 0.55, 0.55, 0.0);
        sl.sendParticles(TensuraParticleTypes.SOLAR_FLASH.get(), dashTo.x, dashTo.y + 1.2D, dashTo.z, 8, 0.45, 0.45, 0.45, 0.0);
    }

    /**
     * Area attack centred on this entity's inflated bounding box. Each eligible entity first has
     * its effects reset, then gets anti-skill, silence, oppression, movement interference and
     * spatial blockade, then takes holy damage and direct spiritual damage.
     */
    private void absoluteCommandPurge(ServerLevel sl) {
        showCircle(MagicCircleVariant.LIGHT, config().purgeCircleRadius.get().floatValue(), config().purgeCircleLifeTicks.get(), 0.0F, Vec3.ZERO, true);

        this.level().playSound(null, this.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 2.8F, 0.55F);
        sl.sendParticles(ParticleTypes.FLASH, this.getX(), this.getY() + 1.0D, this.getZ(), 14, 1.0, 1.0, 1.0, 0.0);
        sl.sendParticles(ModParticles.DEATHSHINE.get(), this.getX(), this.getY() + 1.0D, this.getZ(), 120, 2.6, 1.0, 2.6, 0.0);
        sl.sendParticles(TensuraParticleTypes.SOLAR_FLASH.get(), this.getX(), this.getY() + 1.0D, this.getZ(), 60, 2.4, 0.8, 2.4, 0.0);

        AABB box = this.getBoundingBox().inflate(config().purgeRadius.get());
        List<LivingEntity> list = sl.getEntitiesOfClass(LivingEntity.class, box, x -> x != null && x.isAlive());

        // The same exclusions as the targeting goals are applied per entity, so allies and
        // same-faction mobs inside the box are untouched.
        for (LivingEntity e : list) {
            if (e == this) continue;
            if (this.isAlliedTo(e) || e.isAlliedTo(this)) continue;
            if (e instanceof FeldwayEntity || e instanceof MichaelManasEntity || e instanceof FeldwayAngelEntity) continue;
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;

            resetBadEffects(e);
            e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), config().purgeAntiSkillTicks.get(), config().purgeAntiSkillAmplifier.get(), false, false, true));

            // Each extra effect is in its own try, so one failed lookup or application does not
            // cancel the others or the damage.
            try { e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE), config().purgeSilenceTicks.get(), config().purgeSilenceAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}
            try { e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION), config().purgeOppressionTicks.get(), config().purgeOppressionAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}
            try { e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), config().purgeMovementTicks.get(), config().purgeMovementAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}
            try { e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), config().purgeSpatialTicks.get(), config().purgeSpatialAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}

            // The physical hit and the spiritual hit share one damage source, so both carry the
            // same bypass levels.
            DamageSource src = holyDamage(config().purgeBarrierBypass.get().floatValue(), config().purgeResistanceBypass.get().floatValue());
            e.hurt(src, config().purgeDamage.get().floatValue());
            TensuraDamageHelper.directSpiritualHurt(e, this, src, config().purgeSpiritualDamage.get().floatValue());
        }
    }

    /**
     * Single-target version of purge. The circle and particles sit at 60% of the target's height,
     * and the same set of effects and both damage kinds hit only the target.
     */
    private void authoritySeal(ServerLevel sl, LivingEntity t) {
        if (t == null || !t.isAlive() || this.isAlliedTo(t) || t.isAlliedTo(this)) return;

        Vec3 pos = t.position().add(0, t.getBbHeight() * 0.60D, 0);
        showCircleAt(pos, MagicCircleVariant.LIGHT, config().sealCircleRadius.get().floatValue(), config().sealCircleLifeTicks.get(), true);

        sl.playSound(null, t.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 1.8F, 0.8F);
        sl.sendParticles(ParticleTypes.FLASH, pos.x, pos.y, pos.z, 6, 0.35, 0.35, 0.35, 0.0);
        sl.sendParticles(ModParticles.DEATHSHINE.get(), pos.x, pos.y, pos.z, 60, 1.0, 0.7, 1.0, 0.0);
        sl.sendParticles(TensuraParticleTypes.SOLAR_FLASH.get(), pos.x, pos.y, pos.z, 18, 0.9, 0.6, 0.9, 0.0);

        resetBadEffects(t);
        t.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), config().sealAntiSkillTicks.get(), config().sealAntiSkillAmplifier.get(), false, false, true));
        try { t.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE), config().sealSilenceTicks.get(), config().sealSilenceAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}
        try { t.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION), config().sealOppressionTicks.get(), config().sealOppressionAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}
        try { t.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), config().sealMovementTicks.get(), config().sealMovementAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}
        try { t.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), config().sealSpatialTicks.get(), config().sealSpatialAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}

        DamageSource src = holyDamage(config().sealBarrierBypass.get().floatValue(), config().sealResistanceBypass.get().floatValue());
        t.hurt(src, config().sealDamage.get().floatValue());
        TensuraDamageHelper.directSpiritualHurt(t, this, src, config().sealSpiritualDamage.get().floatValue());
    }

    /**
     * Draws lanceBeamCount particle lines evenly spaced around this entity, each ending near the
     * target, but deals damage only once, whatever the beam count. With 4 beams, the start points
     * lie at 0, 90, 180 and 270 degrees, 1.6 blocks out, with each beam raised 0.2 blocks more
     * than the last.
     */
    private void holyLanceBarrage(ServerLevel sl, LivingEntity t) {
        if (t == null || !t.isAlive() || this.isAlliedTo(t) || t.isAlliedTo(this)) return;

        showCircle(MagicCircleVariant.LIGHT, config().lanceCircleRadius.get().floatValue(), config().lanceCircleLifeTicks.get(), config().lanceCircleDistance.get().floatValue(), Vec3.ZERO, true);
        this.level().playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2.2F, 0.78F);

        int beams = Math.max(1, config().lanceBeamCount.get());
        Vec3 targetBase = t.position().add(0.0D, t.getBbHeight() * 0.55D, 0.0D);

        for (int b = 0; b < beams; b++) {
            double ang = (Math.PI * 2.0D / beams) * b;
            Vec3 from = this.position().add(Math.cos(ang) * 1.6D, this.getBbHeight() * 0.78D + (0.2D * b), Math.sin(ang) * 1.6D);
            Vec3 to = targetBase.add(Math.cos(ang) * 0.8D, 0.15D * b, Math.sin(ang) * 0.8D);
            Vec3 dir = to.subtract(from);
            // The length is floored at 1, so each line gets at least two particle points (i = 0
            // and 1). A line longer than 1 block gets one point per whole block.
            double len = Math.max(1.0D, dir.length());
            Vec3 n = dir.scale(1.0D / len);

            for (int i = 0; i <= (int) len; i++) {
                Vec3 p = from.add(n.scale(i));
                sl.sendParticles(ModParticles.DEATHSHINE.get(), p.x, p.y, p.z, 1, 0, 0, 0, 0);
                if ((i & 1) == 0) sl.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0, 0, 0, 0);
                if (i % 3 == 0) sl.sendParticles(TensuraParticleTypes.SOLAR_FLASH.get(), p.x, p.y, p.z, 1, 0, 0, 0, 0);
            }
        }

        sl.sendParticles(ParticleTypes.FLASH, targetBase.x, targetBase.y, targetBase.z, 2, 0.2, 0.2, 0.2, 0.0);

        DamageSource source = holyDamage(config().lanceBarrierBypass.get().floatValue(), config().lanceResistanceBypass.get().floatValue());
        t.hurt(source, config().lanceDamage.get().floatValue());
        TensuraDamageHelper.directSpiritualHurt(t, this, source, config().lanceSpiritualDamage.get().floatValue());
    }

    /**
     * Like the purge area attack, but it fires whenever off cooldown, uses its own radius and
     * values, and leaves out spatial blockade.
     */
    private void dominionPulse(ServerLevel sl) {
        showCircle(MagicCircleVariant.LIGHT, config().pulseCircleRadius.get().floatValue(), config().pulseCircleLifeTicks.get(), 0.0F, Vec3.ZERO, true);

        this.level().playSound(null, this.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 2.4F, 0.65F);
        sl.sendParticles(ParticleTypes.FLASH, this.getX(), this.getY() + 1.1D, this.getZ(), 10, 0.9, 0.9, 0.9, 0.0);
        sl.sendParticles(ModParticles.DEATHSHINE.get(), this.getX(), this.getY() + 1.1D, this.getZ(), 120, 2.2, 0.9, 2.2, 0.0);
        sl.sendParticles(TensuraParticleTypes.SOLAR_FLASH.get(), this.getX(), this.getY() + 1.1D, this.getZ(), 50, 2.0, 0.8, 2.0, 0.0);

        AABB box = this.getBoundingBox().inflate(config().pulseRadius.get());
        List<LivingEntity> list = sl.getEntitiesOfClass(LivingEntity.class, box, x -> x != null && x.isAlive());

        for (LivingEntity e : list) {
            if (e == this) continue;
            if (this.isAlliedTo(e) || e.isAlliedTo(this)) continue;
            if (e instanceof FeldwayEntity || e instanceof MichaelManasEntity || e instanceof FeldwayAngelEntity) continue;
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;

            resetBadEffects(e);
            e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), config().pulseAntiSkillTicks.get(), config().pulseAntiSkillAmplifier.get(), false, false, true));

            try { e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE), config().pulseSilenceTicks.get(), config().pulseSilenceAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}
            try { e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION), config().pulseOppressionTicks.get(), config().pulseOppressionAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}
            try { e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), config().pulseMovementTicks.get(), config().pulseMovementAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}

            DamageSource src = holyDamage(config().pulseBarrierBypass.get().floatValue(), config().pulseResistanceBypass.get().floatValue());
            e.hurt(src, config().pulseDamage.get().floatValue());
            TensuraDamageHelper.directSpiritualHurt(e, this, src, config().pulseSpiritualDamage.get().floatValue());
        }
    }

    /**
     * Single-target strike. The circle hangs beamCircleYOffset above the target's middle, and the
     * target gets movement interference and oppression before the holy and spiritual damage.
     */
    private void judgementBeam(ServerLevel sl, LivingEntity t) {
        if (t == null || !t.isAlive() || this.isAlliedTo(t) || t.isAlliedTo(this)) return;

        Vec3 pos = t.position().add(0, t.getBbHeight() * 0.55D, 0);
        showCircleAt(pos.add(0.0D, config().beamCircleYOffset.get(), 0.0D), MagicCircleVariant.LIGHT, config().beamCircleRadius.get().floatValue(), config().beamCircleLifeTicks.get(), true);

        sl.playSound(null, t.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2.2F, 0.75F);
        sl.sendParticles(ParticleTypes.FLASH, pos.x, pos.y, pos.z, 6, 0.25, 0.25, 0.25, 0.0);
        sl.sendParticles(ModParticles.DEATHSHINE.get(), pos.x, pos.y, pos.z, 40, 0.7, 0.7, 0.7, 0.0);
        sl.sendParticles(TensuraParticleTypes.SOLAR_FLASH.get(), pos.x, pos.y, pos.z, 12, 0.6, 0.6, 0.6, 0.0);

        try { t.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), config().beamMovementTicks.get(), config().beamMovementAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}
        try { t.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION), config().beamOppressionTicks.get(), config().beamOppressionAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}

        DamageSource source = holyDamage(config().beamBarrierBypass.get().floatValue(), config().beamResistanceBypass.get().floatValue());
        t.hurt(source, config().beamDamage.get().floatValue());
        TensuraDamageHelper.directSpiritualHurt(t, this, source, config().beamSpiritualDamage.get().floatValue());
    }

    /**
     * Draws cageVisualRings particle rings around the target, starting 1.2 blocks below its middle
     * and 1.2 blocks apart, each turned 8 degrees further than the last. It then binds the target
     * with spatial blockade, movement interference and anti-skill before dealing damage.
     */
    private void solarCage(ServerLevel sl, LivingEntity t) {
        if (t == null || !t.isAlive() || this.isAlliedTo(t) || t.isAlliedTo(this)) return;

        Vec3 c = t.position().add(0, t.getBbHeight() * 0.50D, 0);
        float r = config().cageVisualRadius.get().floatValue();

        this.level().playSound(null, t.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.2F, 0.7F);

        for (int ring = 0; ring < Math.max(1, config().cageVisualRings.get()); ring++) {
            double y = c.y - 1.2D + ring * 1.2D;
            // The step is floored at 1 so the loop always advances. A solar flash appears only
            // where deg is a multiple of 24; with a step of 12 that is every other point, and with
            // a step of 10 it is at 0, 120 and 240 degrees.
            for (int deg = 0; deg < 360; deg += Math.max(1, config().cageVisualStepDegrees.get())) {
                double a = Math.toRadians(deg + ring * 8.0D);
                double px = c.x + Math.cos(a) * r;
                double pz = c.z + Math.sin(a) * r;
                sl.sendParticles(ModParticles.DEATHSHINE.get(), px, y, pz, 1, 0.0, 0.0, 0.0, 0.0);
                if (deg % 24 == 0) sl.sendParticles(TensuraParticleTypes.SOLAR_FLASH.get(), px, y, pz, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }

        try { t.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), config().cageSpatialTicks.get(), config().cageSpatialAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}
        try { t.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), config().cageMovementTicks.get(), config().cageMovementAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}
        try { t.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), config().cageAntiSkillTicks.get(), config().cageAntiSkillAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}

        DamageSource src = holyDamage(config().cageBarrierBypass.get().floatValue(), config().cageResistanceBypass.get().floatValue());
        t.hurt(src, config().cageDamage.get().floatValue());
        TensuraDamageHelper.directSpiritualHurt(t, this, src, config().cageSpiritualDamage.get().floatValue());
    }

    /**
     * Spawns a ring of disintegration pillars around the target's position at cast time, plus one
     * larger pillar at its center, then pins the target with movement interference and spatial
     * blockade.
     */
    private void apocalypseDisintegrationRing(ServerLevel sl, LivingEntity target) {
        if (target == null || !target.isAlive() || this.isAlliedTo(target) || target.isAlliedTo(this)) return;

        Vec3 center = target.position();
        // The pillar count is uniform from min to max inclusive. For example, with min 6 and max
        // 10, nextInt(5) gives 0 to 4, so 6 to 10 pillars. If max is below min, the bound is
        // floored at 1 and the count is exactly min.
        int count = config().apocalypseMinPillars.get() + sl.random.nextInt(Math.max(1, config().apocalypseMaxPillars.get() - config().apocalypseMinPillars.get() + 1));
        double ringRadius = config().apocalypseRingRadius.get();

        showCircle(MagicCircleVariant.LIGHT, config().apocalypseCircleRadius.get().floatValue(), config().apocalypseCircleLifeTicks.get(), 0.0F, Vec3.ZERO, true);
        this.level().playSound(null, this.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3.0F, 0.55F);
        this.level().playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2.8F, 0.72F);
        sl.sendParticles(ModParticles.SUN.get(), center.x, center.y + 1.0D, center.z, 8, 0.0, 0.0, 0.0, 0.0);
        sl.sendParticles(ModParticles.DEATHSHINE.get(), center.x, center.y + 1.0D, center.z, 110, 3.2, 1.0, 3.2, 0.0);
        sl.sendParticles(TensuraParticleTypes.SOLAR_FLASH.get(), center.x, center.y + 1.0D, center.z, 60, 2.8, 0.9, 2.8, 0.0);

        for (int i = 0; i < count; i++) {
            // Pillars are spaced evenly by angle. For example, 8 pillars sit 45 degrees apart on
            // the ring radius, at the target's feet height.
            double ang = (Math.PI * 2.0D / count) * i;
            double px = center.x + Math.cos(ang) * ringRadius;
            double pz = center.z + Math.sin(ang) * ringRadius;
            Vec3 pos = new Vec3(px, center.y, pz);
            spawnMichaelDisintegration(sl, pos, config().apocalypsePillarSize.get().floatValue(), config().apocalypsePillarHeight.get().floatValue(), config().apocalypsePillarLifeTicks.get(), config().apocalypsePillarDamage.get().floatValue());
            sl.sendParticles(ModParticles.DEATHSHINE.get(), px, center.y + 0.5D, pz, 14, 0.55, 0.8, 0.55, 0.0);
        }

        spawnMichaelDisintegration(sl, center, config().apocalypseCenterSize.get().floatValue(), config().apocalypseCenterHeight.get().floatValue(), config().apocalypsePillarLifeTicks.get(), config().apocalypseCenterDamage.get().floatValue());

        try { target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), config().apocalypseTargetMovementTicks.get(), config().apocalypseTargetMovementAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}
        try { target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), config().apocalypseTargetSpatialTicks.get(), config().apocalypseTargetSpatialAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}

        // Velocity is zeroed and hurtMarked is set so the stop is sent to the client this tick.
        target.setDeltaMovement(Vec3.ZERO);
        target.hurtMarked = true;
    }

    /**
     * Captures the target's mid-height position and the damage values, then starts the countdown.
     * The damage itself is dealt by tickSunJudgement on later ticks, including ticks where the
     * target has moved away.
     */
    private void beginSunJudgement(ServerLevel sl, LivingEntity target) {
        if (target == null || !target.isAlive() || this.isAlliedTo(target) || target.isAlliedTo(this)) return;

        sunJudgementCenter = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        sunJudgementRadius = config().sunJudgementRadius.get().floatValue();
        sunJudgementDamage = config().sunJudgementDamage.get().floatValue();
        sunJudgementSpirit = config().sunJudgementSpiritualDamage.get().floatValue();
        sunJudgementTicks = config().sunJudgementDurationTicks.get();

        showCircleAt(sunJudgementCenter, MagicCircleVariant.LIGHT, config().sunJudgementCircleRadius.get().floatValue(), config().sunJudgementCircleLifeTicks.get(), true);
        sl.playSound(null, this.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 3.4F, 0.55F);
        sl.playSound(null, this.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.HOSTILE, 3.2F, 0.72F);
    }

    /**
     * The counter is decremented first, so a duration of 100 runs with counter values 99 down to
     * 0, and the final burst plays on the tick that reaches 0. Stage checks compare this
     * already-decremented value.
     */
    private void tickSunJudgement(ServerLevel sl) {
        if (sunJudgementTicks <= 0) return;
        sunJudgementTicks--;

        Vec3 center = sunJudgementCenter;
        double sunY = center.y + config().sunJudgementSunYOffset.get();

        sl.sendParticles(ModParticles.SUN.get(), center.x, sunY, center.z, 1, 0.0, 0.0, 0.0, 0.0);
        if (sunJudgementTicks % 2 == 0) {
            sl.sendParticles(ModParticles.DEATHSHINE.get(), center.x, sunY, center.z, 10, 1.2, 0.8, 1.2, 0.0);
            sl.sendParticles(TensuraParticleTypes.SOLAR_FLASH.get(), center.x, sunY, center.z, 5, 1.0, 0.7, 1.0, 0.0);
        }

        // The later stage overrides the earlier one. For example, with thresholds of 60 and 20 and
        // ray counts of 2, 4 and 8, there are 2 rays while the counter is 60 or more, 4 from 59 to
        // 20, and 8 below 20.
        int rays = config().sunJudgementInitialRays.get();
        if (sunJudgementTicks < config().sunJudgementSecondStageTicks.get()) rays = config().sunJudgementSecondStageRays.get();
        if (sunJudgementTicks < config().sunJudgementFinalStageTicks.get()) rays = config().sunJudgementFinalStageRays.get();

        for (int i = 0; i < rays; i++) {
            double ang = sl.random.nextDouble() * Math.PI * 2.0D;
            // The square root of a uniform number spreads ray impact points evenly over the disc's
            // area instead of bunching them at the center.
            double rr = Math.sqrt(sl.random.nextDouble()) * sunJudgementRadius;
            double sx = center.x + Math.cos(ang) * rr;
            double sz = center.z + Math.sin(ang) * rr;
            double topY = sunY - 1.0D;

            for (int p = 0; p < Math.max(1, config().sunJudgementRayVisualHeight.get()); p++) {
                double py = topY - p * 1.0D;
                sl.sendParticles(ModParticles.DEATHSHINE.get(), sx, py, sz, 1, 0.0, 0.0, 0.0, 0.0);
            }

            sl.sendParticles(ParticleTypes.FLASH, sx, center.y + 0.5D, sz, 1, 0.0, 0.0, 0.0, 0.0);
            sl.sendParticles(TensuraParticleTypes.SOLAR_FLASH.get(), sx, center.y + 2.5D, sz, 6, 0.15, 1.0, 0.15, 0.0);

            // Each ray hits a square column centred on its impact point. It reaches
            // sunJudgementRayHitDepth below the captured center and sunJudgementRayHitHeight above
            // it.
            AABB hit = new AABB(
                    sx - config().sunJudgementRayHitRadius.get(), center.y - config().sunJudgementRayHitDepth.get(), sz - config().sunJudgementRayHitRadius.get(),
                    sx + config().sunJudgementRayHitRadius.get(), center.y + config().sunJudgementRayHitHeight.get(), sz + config().sunJudgementRayHitRadius.get()
            );

            List<LivingEntity> list = sl.getEntitiesOfClass(LivingEntity.class, hit, LivingEntity::isAlive);
            for (LivingEntity e : list) {
                if (e == this) continue;
                if (this.isAlliedTo(e) || e.isAlliedTo(this)) continue;
                if (e instanceof FeldwayEntity || e instanceof MichaelManasEntity || e instanceof FeldwayAngelEntity) continue;
                if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;

                // Each entity is hit at most once per tick even if several rays overlap it
                CompoundTag tag = e.getPersistentData();
                // The marker lives in the victim's persistent data and is compared with this
                // entity's tickCount, so any ray after the first on the same tick skips that
                // entity.
                int last = tag.getInt("MichaelSunJudgementHitTick");
                if (last == this.tickCount) continue;
                tag.putInt("MichaelSunJudgementHitTick", this.tickCount);

                DamageSource src = disintegrationDamage(config().sunJudgementBarrierBypass.get().floatValue(), config().sunJudgementResistanceBypass.get().floatValue());
                e.hurt(src, sunJudgementDamage);
                TensuraDamageHelper.directSpiritualHurt(e, this, src, sunJudgementSpirit);
                try { e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), config().sunJudgementAntiSkillTicks.get(), config().sunJudgementAntiSkillAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}
                try { e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION), config().sunJudgementOppressionTicks.get(), config().sunJudgementOppressionAmplifier.get(), false, false, true)); } catch (Throwable ignored) {}
            }
        }

        // The closing explosion sound and burst are only visual; they deal no extra damage.
        if (sunJudgementTicks == 0) {
            sl.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.2F, 0.80F);
            sl.sendParticles(ModParticles.SUN.get(), center.x, sunY, center.z, 10, 0.0, 0.0, 0.0, 0.0);
            sl.sendParticles(ModParticles.DEATHSHINE.get(), center.x, center.y + 1.0D, center.z, 180, 4.0, 1.2, 4.0, 0.0);
            sl.sendParticles(TensuraParticleTypes.SOLAR_FLASH.get(), center.x, center.y + 1.0D, center.z, 100, 3.4, 1.0, 3.4, 0.0);
        }
    }

    /**
     * Spawns a pillar owned by this entity with the given size, height, lifetime and damage, and
     * records its UUID so it can be tracked and saved.
     */
    private void spawnMichaelDisintegration(ServerLevel sl, Vec3 pos, float size, float height, int life, float damage) {
        DisintegrationEntity disintegration = new DisintegrationEntity(this.level(), this);
        disintegration.setSize(size);
        disintegration.setHeight(height);
        disintegration.setLife(life);
        disintegration.setDamage(damage);
        disintegration.setPos(pos);
        this.level().addFreshEntity(disintegration);
        disintegrationIds.add(disintegration.getUUID());
    }

    /**
     * Iterates over a copy, because removing from the list being iterated would throw
     * ConcurrentModificationException. A pillar that is unloaded and cannot be found is dropped
     * from tracking just like a dead one.
     */
    private void cleanupDisintegrations() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        for (UUID id : List.copyOf(disintegrationIds)) {
            Entity e = sl.getEntity(id);
            if (e == null || !e.isAlive()) {
                disintegrationIds.remove(id);
            }
        }
    }

    @Override
    public void die(DamageSource src) {
        // super.die runs first. After that, the boss bar is cleared so no player keeps a stale
        // bar.
        super.die(src);
        if (!(this.level() instanceof ServerLevel sl)) return;

        bossBar.removeAllPlayers();

        // Only a FeldwayEntity master that is alive and loaded is told about the death; any other
        // master gets no callback.
        FeldwayEntity feldwayMaster = getFeldwayMaster(sl);
        if (feldwayMaster != null) {
            feldwayMaster.onMichaelKilled();
        }

        sl.playSound(null, this.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 3.0F, 0.55F);
        sl.sendParticles(ParticleTypes.FLASH, this.getX(), this.getY() + 1.2D, this.getZ(), 18, 1.2, 1.2, 1.2, 0.0);
        sl.sendParticles(ModParticles.SUN.get(), this.getX(), this.getY() + 1.2D, this.getZ(), 6, 0.0, 0.0, 0.0, 0.0);
        sl.sendParticles(ModParticles.DEATHSHINE.get(), this.getX(), this.getY() + 1.2D, this.getZ(), 100, 1.3, 1.0, 1.3, 0.0);
        sl.sendParticles(TensuraParticleTypes.SOLAR_FLASH.get(), this.getX(), this.getY() + 1.2D, this.getZ(), 70, 1.2, 0.9, 1.2, 0.0);
    }

    /**
     * Saves every piece of combat state so a reloaded entity resumes the same cooldowns, cap
     * window, finisher flags and sun judgement. The master is written only when set.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (masterId != null) tag.putUUID("MichaelMaster", masterId);

        tag.putInt("MichaelPulseCd", pulseCd);
        tag.putInt("MichaelBeamCd", beamCd);
        tag.putInt("MichaelDashCd", dashCd);
        tag.putInt("MichaelSealCd", sealCd);
        tag.putInt("MichaelLanceCd", lanceCd);
        tag.putInt("MichaelPurgeCd", purgeCd);
        tag.putInt("MichaelCageCd", cageCd);
        tag.putInt("MichaelFinalCd", finalMoveCd);
        tag.putInt("MichaelSunCd", sunJudgementCd);

        tag.putInt("MichaelCapWindow", capWindowTicks);
        tag.putFloat("MichaelCapTaken", capDamageTaken);
        tag.putInt("MichaelCapImmune", capImmuneTicks);
        tag.putInt("MichaelHardI", hardIFrameTicks);
        tag.putBoolean("MichaelFinalUsed", finalMoveUsed);
        tag.putBoolean("MichaelSunUsed", sunFinalUsed);

        tag.putInt("MichaelSunTicks", sunJudgementTicks);
        tag.putDouble("MichaelSunX", sunJudgementCenter.x);
        tag.putDouble("MichaelSunY", sunJudgementCenter.y);
        tag.putDouble("MichaelSunZ", sunJudgementCenter.z);
        tag.putFloat("MichaelSunRadius", sunJudgementRadius);
        tag.putFloat("MichaelSunDamage", sunJudgementDamage);
        tag.putFloat("MichaelSunSpirit", sunJudgementSpirit);

        // Only the first 32 pillar UUIDs are written, each under an indexed key, and the count is
        // saved alongside them for reading back.
        int n = Math.min(32, disintegrationIds.size());
        tag.putInt("MichaelDisintegrationCount", n);
        for (int i = 0; i < n; i++) {
            tag.putUUID("MichaelDisintegration_" + i, disintegrationIds.get(i));
        }
    }

    /**
     * Missing keys read as 0, 0.0 or false, so older or partial tags give ready cooldowns and
     * unused finishers. masterId is left unchanged when its key is absent.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("MichaelMaster")) masterId = tag.getUUID("MichaelMaster");

        pulseCd = tag.getInt("MichaelPulseCd");
        beamCd = tag.getInt("MichaelBeamCd");
        dashCd = tag.getInt("MichaelDashCd");
        sealCd = tag.getInt("MichaelSealCd");
        lanceCd = tag.getInt("MichaelLanceCd");
        purgeCd = tag.getInt("MichaelPurgeCd");
        cageCd = tag.getInt("MichaelCageCd");
        finalMoveCd = tag.getInt("MichaelFinalCd");
        sunJudgementCd = tag.getInt("MichaelSunCd");

        capWindowTicks = tag.getInt("MichaelCapWindow");
        capDamageTaken = tag.getFloat("MichaelCapTaken");
        capImmuneTicks = tag.getInt("MichaelCapImmune");
        hardIFrameTicks = tag.getInt("MichaelHardI");
        finalMoveUsed = tag.getBoolean("MichaelFinalUsed");
        sunFinalUsed = tag.getBoolean("MichaelSunUsed");

        sunJudgementTicks = tag.getInt("MichaelSunTicks");
        // With no saved center this becomes the origin, but it is only used while
        // sunJudgementTicks is positive.
        sunJudgementCenter = new Vec3(tag.getDouble("MichaelSunX"), tag.getDouble("MichaelSunY"), tag.getDouble("MichaelSunZ"));
        sunJudgementRadius = tag.getFloat("MichaelSunRadius");
        sunJudgementDamage = tag.getFloat("MichaelSunDamage");
        sunJudgementSpirit = tag.getFloat("MichaelSunSpirit");

        // The list is cleared first so reading twice cannot duplicate entries, and any indexed key
        // without a UUID is skipped.
        disintegrationIds.clear();
        int n = tag.getInt("MichaelDisintegrationCount");
        for (int i = 0; i < n; i++) {
            String key = "MichaelDisintegration_" + i;
            if (tag.hasUUID(key)) disintegrationIds.add(tag.getUUID(key));
        }
    }

    /**
     * Goal that runs from the start and never stops, since the default canContinueToUse defers to
     * canUse. It only turns the head toward a live target; movement and attacks are all driven
     * from the entity's tick.
     */
    private static class MichaelCombatGoal extends Goal {
        private final MichaelManasEntity mob;

        MichaelCombatGoal(MichaelManasEntity mob) {
            this.mob = mob;
            // Claiming MOVE and LOOK keeps lower-priority goals that need those flags from running
            // alongside it.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return true;
        }

        @Override
        public void tick() {
            // This matches the look call in the entity's tick. The goal's look still applies on
            // ticks where tick returned early, for example with no master.
            if (mob.getTarget() != null && mob.getTarget().isAlive()) {
                mob.getLookControl().setLookAt(mob.getTarget(), 85.0F, 85.0F);
            }
        }
    }
}
