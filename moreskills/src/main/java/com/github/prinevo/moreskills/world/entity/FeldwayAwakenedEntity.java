/*
 * Runs a flying boss on the server. Each tick it lets the defense and targeting helpers act,
 * counts down its cooldowns and picks a target from the locked UUID or the vanilla target. It then
 * advances the running main attack and the side attacks, and when idle it either starts a new
 * weighted attack or hovers over the target. The attack id, tick counter, cooldowns, black-hole
 * flag and locked UUID are shared state that the helper classes read and change through the public
 * accessors. Damage, setHealth, death and removal each pass through AwakenedFeldwayDefense before
 * the vanilla path, and a death that gets through hands its source to the reward handler.
 */
package com.github.prinevo.moreskills.world.entity;

import com.github.prinevo.moreskills.configs.EntityConfigs;
import com.github.prinevo.moreskills.handler.FeldwayRewardHandler;
import com.github.prinevo.moreskills.world.entity.feldway.AwakenedFeldwayCombat;
import com.github.prinevo.moreskills.world.entity.feldway.AwakenedFeldwayDefense;
import com.github.prinevo.moreskills.world.entity.feldway.AwakenedFeldwayTargeting;
import com.github.prinevo.moreskills.world.entity.feldway.AwakenedImperialHaloShot;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Feldway's second, awakened form (spawned by FeldwayAwakeningEntity). It hovers over its locked
 * target and runs the attacks in world/entity/feldway: targeting, the guarded health and death
 * gate (AwakenedFeldwayDefense), main attacks picked by config weight and side attacks. Its real
 * death opens the Feldway reward for the killer.
 */
public class FeldwayAwakenedEntity extends PathfinderMob {
    /**
     * Players are added when they start seeing the entity and removed when they stop seeing it or
     * when it dies; its progress is rewritten on every server tick.
     */
    private final ServerBossEvent bossEvent;
    /**
     * Set only by setTarget with a valid enemy or by setLockedTarget, and saved under LockedTarget
     * so the lock survives a reload.
     */
    private UUID lockedTargetId;
    /**
     * 0 means no main attack is running; any other value is an AwakenedFeldwayCombat attack id.
     * While it is non-zero, tick counts attackTicks up and skips hover.
     */
    private int attackId;
    /**
     * Reset to 0 by setAttack and clearAttack and raised before tickAttack runs. An attack set by
     * startAttack is therefore first seen by the combat code with 1, on the following tick.
     */
    private int attackTicks;
    /**
     * Starts at 40, so a new boss waits 40 ticks (two seconds at 20 per second) before its first
     * main attack.
     */
    private int globalCooldown = 40;
    /**
     * Counts down once per server tick; the combat code reads it through getSideAttackCooldown and
     * can only raise it through setSideAttackCooldown.
     */
    private int sideAttackCooldown;
    /**
     * Once true, startAttack no longer rolls the black hole. It is set only by
     * markAwakenedBlackHoleUsed, not by startAttack, and saved as BlackHoleUsed.
     */
    private boolean awakenedBlackHoleUsed;
    // False while the super constructors run, so their setHealth calls are not guarded.
    private boolean ready;

    /**
     * Looked up on every call, so each use reads the config's current value instead of one cached
     * at construction.
     */
    private static EntityConfigs.AwakenedFeldwayConfig cfg() {
        return EntityConfigs.ENTITY.awakenedFeldway;
    }

    /**
     * Overwrites every builder default from createAttributes with a config value, then fills
     * health to the new max. setHealth runs while ready is still false, so that fill skips the
     * defense guard; ready is set last, so every later setHealth call is guarded.
     */
    public FeldwayAwakenedEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // The bar takes the display name it has at construction; readAdditionalSaveData renames it
        // when the entity carries a custom name.
        this.bossEvent = new ServerBossEvent(this.getDisplayName(), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_20);
        this.bossEvent.setPlayBossMusic(cfg().awakenedBossBarPlayMusic.get()).setDarkenScreen(cfg().awakenedBossBarDarkenScreen.get());
        if (cfg().awakenedPersistent.get()) this.setPersistenceRequired();
        this.setNoGravity(cfg().awakenedNoGravity.get());
        this.moveControl = new FlyingMoveControl(this, cfg().awakenedFlyingMoveControlTurn.get(), true);
        this.xpReward = cfg().awakenedXpReward.get();
        // Done after super so the attribute map exists. MAX_HEALTH must be set before the
        // setHealth below, or the fill would use the 30000 default.
        setBase(Attributes.MAX_HEALTH, cfg().awakenedMaxHealth.get());
        setBase(Attributes.ARMOR, cfg().awakenedArmor.get());
        setBase(Attributes.ARMOR_TOUGHNESS, cfg().awakenedArmorToughness.get());
        setBase(Attributes.KNOCKBACK_RESISTANCE, cfg().awakenedKnockbackResistance.get());
        setBase(Attributes.MOVEMENT_SPEED, cfg().awakenedMovementSpeed.get());
        setBase(Attributes.FLYING_SPEED, cfg().awakenedFlyingSpeed.get());
        setBase(Attributes.ATTACK_DAMAGE, cfg().awakenedAttackDamage.get());
        setBase(Attributes.FOLLOW_RANGE, cfg().awakenedFollowRange.get());
        setBase(TensuraAttributes.PRESENCE_SENSE, cfg().awakenedPresenceSense.get());
        setBase(TensuraAttributes.PRESENCE_SENSE_RADIUS, cfg().awakenedPresenceSenseRadius.get());
        setBase(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, cfg().awakenedSpiritualHealthRegeneration.get());
        setBase(TensuraAttributes.AURA_REGENERATION_MULTIPLIER, cfg().awakenedAuraRegenMultiplier.get());
        setBase(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, cfg().awakenedMagiculeRegenMultiplier.get());
        this.setHealth(this.getMaxHealth());
        this.ready = true;
    }

    /**
     * Each of these thirteen attributes is overwritten by the constructor with its config value.
     * Listing them here is still needed, because setBase skips any attribute the map lacks.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30000.0D)
                .add(Attributes.ARMOR, 100.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 40.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.36D)
                .add(Attributes.FLYING_SPEED, 0.8D)
                .add(Attributes.ATTACK_DAMAGE, 300.0D)
                .add(Attributes.FOLLOW_RANGE, 128.0D)
                .add(TensuraAttributes.PRESENCE_SENSE, 10.0D)
                .add(TensuraAttributes.PRESENCE_SENSE_RADIUS, 128.0D)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 100.0D)
                .add(TensuraAttributes.AURA_REGENERATION_MULTIPLIER, 10.0D)
                .add(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, 10.0D);
    }

    /**
     * Null when the attribute was not added in createAttributes; the config value is then dropped
     * with no error.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    @Override
    protected void registerGoals() {
        // These goals only turn the head and keep it afloat; movement comes from hover and the
        // attacks. HurtByTargetGoal's choice passes through the overridden setTarget and its
        // validity check.
        this.goalSelector.addGoal(1, new FloatGoal(this));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // The look range is read from config once, when the goals are registered.
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, cfg().awakenedLookAtPlayerRange.get().floatValue()));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        // The client copy runs only vanilla ticking. A dead boss stops here, so no attack starts
        // or advances during the death animation.
        if (this.level().isClientSide() || !this.isAlive()) return;

        // These run before target resolution, so a lock or target either of them sets this tick is
        // already used below.
        AwakenedFeldwayDefense.tick(this);
        AwakenedFeldwayTargeting.tick(this);

        if (this.globalCooldown > 0) this.globalCooldown--;
        if (this.sideAttackCooldown > 0) this.sideAttackCooldown--;
        if (this.attackId != 0) this.attackTicks++;

        // Precedence: the locked target if it is loaded and still valid, otherwise the vanilla
        // target if it is valid, otherwise null. For example, a locked player who switches to
        // creative drops out on both checks.
        LivingEntity target = this.resolveLockedTarget();
        if (target == null || !this.isValidEnemy(target)) target = this.getTarget();
        if (target != null && !this.isValidEnemy(target)) target = null;

        // tickAttack runs before startAttack, so an attack begun this tick is first advanced on
        // the next tick. Side attacks get the resolved target, which may be null.
        AwakenedFeldwayCombat.tickAttack(this);
        AwakenedFeldwayCombat.tickSideAttacks(this, target);
        if (this.attackId == 0 && this.globalCooldown <= 0 && target != null) this.startAttack();
        // Hover runs only while no main attack is set, so a running attack owns the movement. It
        // also runs on a tick where the roll finds zero total weight.
        if (this.attackId == 0) this.hover(target);

        // Health over max health, clamped to the 0 to 1 range the bar accepts.
        this.bossEvent.setProgress(Mth.clamp(this.getHealth() / this.getMaxHealth(), 0.0F, 1.0F));
    }

    /** Picks the next main attack by the config weights; the black hole is a rare, once-only pick. */
    private void startAttack() {
        // Rolled before the weights. With a rare chance of 0.05, for example, about one start in
        // twenty becomes the black hole, until the combat code marks it used.
        if (!this.awakenedBlackHoleUsed && this.getRandom().nextDouble() < cfg().blackHoleRareChance.get()) {
            this.setAttack(AwakenedFeldwayCombat.ATTACK_ASMODAY_BLACK_HOLE);
            return;
        }
        // ids and weights are matched by index; reordering one array without the other changes
        // which config weight drives which attack.
        int[] ids = {
                AwakenedFeldwayCombat.ATTACK_IMPERIAL_HALO_SHOT,
                AwakenedFeldwayCombat.ATTACK_LIGHTNING_SHOT,
                AwakenedFeldwayCombat.ATTACK_MIRAGE_EXECUTION,
                AwakenedFeldwayCombat.ATTACK_CHRONO_JUDGEMENT_CLOCK,
                AwakenedFeldwayCombat.ATTACK_SERAPHIC_GUILLOTINE,
                AwakenedFeldwayCombat.ATTACK_AVATAR_OBLIVION,
                AwakenedFeldwayCombat.ATTACK_AXIS_JUDGMENT};
        int[] weights = {
                cfg().weightImperialHaloShot.get(),
                cfg().weightLightningShot.get(),
                cfg().weightMirageExecution.get(),
                cfg().weightChronoJudgementClock.get(),
                cfg().weightSeraphicGuillotine.get(),
                cfg().weightAvatarOblivion.get(),
                cfg().weightAxisJudgment.get()};
        // Negative weights count as 0. If all are 0 or less, nothing starts, and because the
        // global cooldown stays expired the roll is tried again on the next tick.
        int total = 0;
        for (int w : weights) total += Math.max(0, w);
        if (total <= 0) return;
        // Example: weights 3, 1 and zeros give a total of 4. A roll of 2 becomes -1 at the first
        // step and picks the halo shot. A roll of 3 becomes 0, then -1 at the second step, and
        // picks the lightning shot.
        int roll = this.getRandom().nextInt(total);
        for (int i = 0; i < ids.length; i++) {
            roll -= Math.max(0, weights[i]);
            if (roll < 0) {
                // The halo shot starts through its own begin instead of setAttack.
                if (AwakenedImperialHaloShot.is(ids[i])) AwakenedImperialHaloShot.begin(this);
                else this.setAttack(ids[i]);
                return;
            }
        }
    }

    /** Hovers above the target, stepping height within the configured limits. */
    private void hover(LivingEntity target) {
        // With no target the boss coasts to a stop: each tick keeps 80% of its horizontal and 60%
        // of its vertical speed.
        if (target == null) {
            this.setDeltaMovement(this.getDeltaMovement().multiply(0.8D, 0.6D, 0.8D));
            return;
        }
        this.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // Example: hover height 8, target at y 64, boss at y 80. dy is -8 and is clamped to minus
        // the down step, so with a down step of 2 the wanted y is 78 and the boss sinks over
        // several ticks.
        double wantedY = target.getY() + cfg().hoverHeight.get();
        double dy = wantedY - this.getY();
        double step = dy > 0 ? Math.min(dy, cfg().hoverMaxUpStep.get()) : Math.max(dy, -cfg().hoverMaxDownStep.get());
        double dist = this.distanceTo(target);
        // Three speed bands by distance: more than 24 blocks uses the far speed, more than 10 the
        // mid speed, anything closer the near speed.
        double speed = dist > 24.0D ? cfg().movementFarSpeed.get() : dist > 10.0D ? cfg().movementMidSpeed.get() : cfg().movementNearSpeed.get();
        // Horizontally the wanted point is directly over the target; vertically it moves by one
        // clamped step per tick.
        this.getMoveControl().setWantedPosition(target.getX(), this.getY() + step, target.getZ(), speed);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The client never applies damage; only the server decides hits.
        if (this.level().isClientSide()) return false;
        // Order matters: a cancelled hit returns before anything changes, and health is sampled
        // right before super.hurt so afterDamage can compare against what the vanilla path took.
        if (AwakenedFeldwayDefense.shouldCancelDamage(this, source, amount)) return false;
        float allowed = AwakenedFeldwayDefense.modifyIncomingDamage(this, source, amount);
        float before = this.getHealth();
        boolean result = super.hurt(source, allowed);
        AwakenedFeldwayDefense.afterDamage(this, before, allowed);
        return result;
    }

    @Override
    public void setHealth(float value) {
        // Every health change after construction, including vanilla and outside callers, goes
        // through guardSetHealth first.
        super.setHealth(this.ready ? AwakenedFeldwayDefense.guardSetHealth(this, value) : value);
    }

    @Override
    public void die(DamageSource source) {
        // A death the defense refuses returns before vanilla die, so no death handling or reward
        // happens. The client runs vanilla die without the check.
        if (!this.level().isClientSide() && AwakenedFeldwayDefense.shouldStopDeath(this, source)) return;
        super.die(source);
        // Runs only after a death gets through, so the bar stays up while the defense is refusing
        // deaths.
        this.bossEvent.removeAllPlayers();
        // The reward is offered on the server only, after the vanilla death has run.
        if (!this.level().isClientSide()) FeldwayRewardHandler.tryOpenReward(this, source);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // A refused removal leaves the entity in the world.
        if (AwakenedFeldwayDefense.shouldBlockRemoval(this, reason)) return;
        super.remove(reason);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // The vanilla invulnerability check is not consulted; the defense class alone decides.
        return AwakenedFeldwayDefense.isInvulnerableTo(this, source);
    }

    @Override
    public boolean canBeAffected(MobEffectInstance instance) {
        return AwakenedFeldwayDefense.canBeAffected(this, instance);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // The boss never despawns for distance, whatever the persistence config says.
        return false;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // Returning false ignores all fall damage, which matters when no-gravity is turned off in
        // config.
        return false;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        // Each player who starts tracking the entity gets the bar and loses it on stop.
        super.startSeenByPlayer(player);
        this.bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    /** Angels and Michael's manas fight with Feldway. */
    @Override
    public boolean isAlliedTo(Entity entity) {
        // isValidEnemy checks alliance in both directions, so these entities are never chosen as
        // targets.
        if (super.isAlliedTo(entity)) return true;
        return entity instanceof FeldwayAngelEntity || entity instanceof MichaelManasEntity || entity instanceof FeldwayEntity;
    }

    /**
     * Rejects non-living or dead entities, itself, creative or spectator players, and anything
     * allied in either direction.
     */
    public boolean isValidEnemy(Entity entity) {
        if (!(entity instanceof LivingEntity living) || !living.isAlive() || living == this) return false;
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        return !this.isAlliedTo(entity) && !entity.isAlliedTo(this);
    }

    /** A valid target becomes the lock; null keeps a live locked target. */
    @Override
    public void setTarget(LivingEntity target) {
        // A valid target replaces the lock. A non-null target that fails the check is ignored and
        // the current target stays. A null request falls back to the locked target while it is
        // loaded and valid.
        if (target != null && this.isValidEnemy(target)) {
            this.lockedTargetId = target.getUUID();
            super.setTarget(target);
            return;
        }
        if (target != null) return;
        LivingEntity locked = this.resolveLockedTarget();
        super.setTarget(locked != null && this.isValidEnemy(locked) ? locked : null);
    }

    /** Null on the client and when the locked UUID is not loaded in this level. */
    public LivingEntity resolveLockedTarget() {
        // The lock is held as a UUID, so a target that left the level or was unloaded resolves to
        // null here while the UUID is kept.
        if (!(this.level() instanceof ServerLevel level) || this.lockedTargetId == null) return null;
        Entity entity = level.getEntity(this.lockedTargetId);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Stored without any check; validity is tested each time the lock is resolved.
     */
    public void setLockedTarget(UUID id) { this.lockedTargetId = id; }

    /**
     * Builds a new holy source with this boss as attacker on each call. Each flag sets its bypass
     * level to 1.0 on that source.
     */
    public DamageSource holySource(boolean barrierBypass, boolean resistanceBypass) {
        DamageSource src = TensuraDamageTypes.getEntityDamageSource(this.level(), TensuraDamageTypes.HOLY_DAMAGE, this);
        if (resistanceBypass) src = ((TensuraDamageSource) src).tensura$setResistanceBypassLevel(1.0F);
        if (barrierBypass) src = ((TensuraDamageSource) src).tensura$setBarrierBypassLevel(1.0F);
        return src;
    }

    /** Lowers spiritual health; at zero the target dies from a spiritual holy source. */
    public void hurtSpiritual(LivingEntity target, float amount) {
        // Spiritual health is floored at 0. When it reaches 0 on a living target, health is set to
        // 0 and die is called directly with a spiritual holy source that bypasses barriers and
        // resistance. Any throwable is swallowed, so a failure here does not escape into the
        // caller.
        try {
            IExistence ex = TensuraStorages.getExistenceFrom(target);
            ex.setSpiritualHealth(Math.max(0.0D, ex.getSpiritualHealth() - amount));
            ex.markDirty();
            if (ex.getSpiritualHealth() <= 0.0D && target.isAlive()) {
                target.setHealth(0.0F);
                target.die(((TensuraDamageSource) holySource(true, true)).tensura$setSpiritual());
            }
        } catch (Throwable ignored) {
        }
    }

    public int getAttackId() { return this.attackId; }
    public int getAttackTicks() { return this.attackTicks; }
    /**
     * Starting an attack always restarts its tick count at 0.
     */
    public void setAttack(int id) { this.attackId = id; this.attackTicks = 0; }
    public void clearAttack() { this.attackId = 0; this.attackTicks = 0; }
    /** Only ever extends the running cooldown. */
    public void setGlobalCooldown(int ticks) { this.globalCooldown = Math.max(this.globalCooldown, ticks); }
    public int getSideAttackCooldown() { return this.sideAttackCooldown; }
    /**
     * Like the global cooldown, this only raises the running value; a shorter request is ignored.
     */
    public void setSideAttackCooldown(int ticks) { this.sideAttackCooldown = Math.max(this.sideAttackCooldown, ticks); }
    public boolean hasUsedAwakenedBlackHole() { return this.awakenedBlackHoleUsed; }
    /**
     * There is no way to unset the flag apart from loading a tag where it is false.
     */
    public void markAwakenedBlackHoleUsed() { this.awakenedBlackHoleUsed = true; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Attack state and cooldowns are saved, so a reload resumes an attack mid-way at its saved
        // tick.
        tag.putInt("AttackId", this.attackId);
        tag.putInt("AttackTicks", this.attackTicks);
        tag.putInt("GlobalCooldown", this.globalCooldown);
        tag.putInt("SideAttackCooldown", this.sideAttackCooldown);
        tag.putBoolean("BlackHoleUsed", this.awakenedBlackHoleUsed);
        if (this.lockedTargetId != null) tag.putUUID("LockedTarget", this.lockedTargetId);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys read as 0, false or no lock. Such a tag resumes with no attack and no
        // global cooldown, not the 40-tick start value.
        this.attackId = tag.getInt("AttackId");
        this.attackTicks = tag.getInt("AttackTicks");
        this.globalCooldown = tag.getInt("GlobalCooldown");
        this.sideAttackCooldown = tag.getInt("SideAttackCooldown");
        this.awakenedBlackHoleUsed = tag.getBoolean("BlackHoleUsed");
        if (tag.contains("LockedTarget")) this.lockedTargetId = tag.getUUID("LockedTarget");
        // The constructor named the bar before the custom name was loaded, so the name is
        // refreshed here.
        if (this.hasCustomName()) this.bossEvent.setName(this.getDisplayName());
    }
}
