/*
 * Defines a boss mob whose SmartBrainLib brain picks a target and moves it around that target,
 * while its own server tick runs a separate attack state machine. Each server tick counts down a
 * global cooldown; when no attack is running and the resolved target is within attack range, it
 * asks BerettaCombat to start either a normal attack or the core exposure phase, and while an
 * attack id is set it freezes brain movement and lets BerettaCombat.tickAttack advance it. The
 * attack id, tick counter, seed and attack geometry live in synched entity data. BerettaDefense
 * filters damage, health changes, death and removal, and BerettaArenaHandler is ticked and
 * released alongside.
 */
package com.github.prinevo.moreskills.world.entity;

import com.github.prinevo.moreskills.configs.EntityConfigs;
import com.github.prinevo.moreskills.world.entity.beretta.BerettaArenaHandler;
import com.github.prinevo.moreskills.world.entity.beretta.BerettaCombat;
import com.github.prinevo.moreskills.world.entity.beretta.BerettaDefense;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.magic.AspectualMagics;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.tslat.smartbrainlib.api.SmartBrainOwner;
import net.tslat.smartbrainlib.api.core.BrainActivityGroup;
import net.tslat.smartbrainlib.api.core.SmartBrainProvider;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;
import net.tslat.smartbrainlib.api.core.behaviour.FirstApplicableBehaviour;
import net.tslat.smartbrainlib.api.core.behaviour.custom.look.LookAtTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.misc.Idle;
import net.tslat.smartbrainlib.api.core.behaviour.custom.move.MoveToWalkTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.target.InvalidateAttackTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.target.SetPlayerLookTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.target.SetRandomLookTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.target.TargetOrRetaliate;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;
import net.tslat.smartbrainlib.api.core.sensor.vanilla.HurtBySensor;
import net.tslat.smartbrainlib.api.core.sensor.vanilla.NearbyLivingEntitySensor;
import net.tslat.smartbrainlib.util.BrainUtils;

import org.jetbrains.annotations.NotNull;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class BerettaEntity extends PathfinderMob implements GeoEntity, SmartBrainOwner<BerettaEntity> {
    /**
     * Every cfg() call returns the live config section, so each later .get() reads the config
     * value at the moment of use.
     */
    private static EntityConfigs.BerettaConfig cfg() {
        return EntityConfigs.ENTITY.beretta;
    }

    /**
     * Current attack id, synced to clients. Zero means no attack is running, and the movement,
     * animation and tick logic all branch on that; the value 10 marks the core exposure phase.
     */
    private static final EntityDataAccessor<Integer> DATA_ATTACK_ID = SynchedEntityData.defineId(BerettaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ATTACK_TICKS = SynchedEntityData.defineId(BerettaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ATTACK_SEED = SynchedEntityData.defineId(BerettaEntity.class, EntityDataSerializers.INT);
    /**
     * Boss position captured when the attack starts, stored as floats.
     */
    private static final EntityDataAccessor<Float> DATA_ORIGIN_X = SynchedEntityData.defineId(BerettaEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ORIGIN_Y = SynchedEntityData.defineId(BerettaEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ORIGIN_Z = SynchedEntityData.defineId(BerettaEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Predicted target position the attack aims at, computed in setAttack from the target's
     * position plus a capped lead.
     */
    private static final EntityDataAccessor<Float> DATA_ANCHOR_X = SynchedEntityData.defineId(BerettaEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ANCHOR_Y = SynchedEntityData.defineId(BerettaEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ANCHOR_Z = SynchedEntityData.defineId(BerettaEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Horizontal attack direction only; Y is implied as zero. The default (0, 1) on Z matches the
     * +Z fallback in getAttackDirection.
     */
    private static final EntityDataAccessor<Float> DATA_DIR_X = SynchedEntityData.defineId(BerettaEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_DIR_Z = SynchedEntityData.defineId(BerettaEntity.class, EntityDataSerializers.FLOAT);

    /**
     * IDLE and WALK loop; DEATH plays once and holds its final frame.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("Idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("Death");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Boss bar with ten notches. Its progress is set from the health fraction on every server
     * tick, and players join or leave it as they start or stop tracking this entity.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(Component.translatable("entity.tensuramoreskills.beretta"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);

    /**
     * UUID of the committed target. resolveTarget uses it to recover the target when the brain
     * memory has lost it, and it is saved to NBT.
     */
    private UUID lockedTargetId;
    /**
     * Ticks until the next attack may start; counts down once per server tick and attacks only
     * start at zero or below. Starting at 30 means a freshly created boss waits 30 ticks before
     * its first attack.
     */
    private int globalCooldown = 30;
    /**
     * The two most recent non-core attack ids, shifted forward in setAttack and read through
     * getLastAttackId and getPreviousAttackId.
     */
    private int lastAttackId;
    private int previousAttackId;
    /**
     * Number of finished non-core attacks since the last core exposure; once it reaches
     * coreAttacksBeforeExpose, finishAttack sets coreQueued.
     */
    private int attacksSinceCore;
    /**
     * Opening counter that advanceOpeningStep raises one at a time and stops at 5.
     */
    private int openingStep;
    /**
     * When true, the next attack start in tick calls startCoreExposure instead of startNextAttack;
     * only finishCoreExposure clears it.
     */
    private boolean coreQueued;
    /**
     * Makes the skill grant and existence fill happen once; it is saved, so reloading a boss does
     * not repeat them.
     */
    private boolean skillsGranted;
    /**
     * Remaining ticks of evasive movement. It only counts down while no attack is running, and any
     * positive value makes the tactical behaviour choose EVADE.
     */
    private int evasiveTicks;

    public BerettaEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Called for every instance on both logical sides, before any config is read.
        BerettaArenaHandler.init();
        if (cfg().persistent.get()) {
            this.setPersistenceRequired();
        }
        // Gravity is re-enabled here and again on every server tick.
        this.setNoGravity(false);
        this.xpReward = cfg().xpReward.get();
        this.bossEvent.setDarkenScreen(false);
        this.bossEvent.setPlayBossMusic(true);
        this.bossEvent.setCreateWorldFog(false);
        // Overrides the registered defaults with config values and fills health to the new
        // maximum.
        this.applyConfiguredAttributes();
    }

    /**
     * Registered default attributes. The constructor replaces every base value from config, but
     * each attribute must still appear here, because setBase can only change attributes this
     * supplier registered.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 48000.0D)
                .add(Attributes.ARMOR, 52.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 34.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.31D)
                .add(Attributes.ATTACK_DAMAGE, 480.0D)
                .add(Attributes.FOLLOW_RANGE, 88.0D)
                .add(TensuraAttributes.MAX_AURA, 360000.0D)
                .add(TensuraAttributes.MAX_MAGICULE, 520000.0D)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 260000.0D)
                .add(TensuraAttributes.PRESENCE_SENSE, 5.0D)
                .add(TensuraAttributes.PRESENCE_SENSE_RADIUS, 104.0D)
                .add(TensuraAttributes.DARKNESS_BOOST, 6.0D)
                .add(TensuraAttributes.DARKNESS_RESISTANCE, 0.78D)
                .add(TensuraAttributes.EARTH_BOOST, 3.5D)
                .add(TensuraAttributes.EARTH_RESISTANCE, 0.72D)
                .add(TensuraAttributes.MAGIC_RESISTANCE, 0.58D)
                .add(TensuraAttributes.MULTILAYER_BARRIER, 6.0D);
    }

    private void applyConfiguredAttributes() {
        this.setBase(Attributes.MAX_HEALTH, cfg().maxHealth.get());
        this.setBase(Attributes.ARMOR, cfg().armor.get());
        this.setBase(Attributes.ARMOR_TOUGHNESS, cfg().armorToughness.get());
        this.setBase(Attributes.KNOCKBACK_RESISTANCE, cfg().knockbackResistance.get());
        this.setBase(Attributes.MOVEMENT_SPEED, cfg().movementSpeed.get());
        this.setBase(Attributes.ATTACK_DAMAGE, cfg().attackDamage.get());
        this.setBase(Attributes.FOLLOW_RANGE, cfg().followRange.get());
        this.setBase(TensuraAttributes.MAX_AURA, cfg().maxAura.get());
        this.setBase(TensuraAttributes.MAX_MAGICULE, cfg().maxMagicule.get());
        this.setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, cfg().maxSpiritualHealth.get());
        this.setBase(TensuraAttributes.PRESENCE_SENSE, cfg().presenceSense.get());
        this.setBase(TensuraAttributes.PRESENCE_SENSE_RADIUS, cfg().presenceSenseRadius.get());
        this.setBase(TensuraAttributes.DARKNESS_BOOST, cfg().darknessBoost.get());
        this.setBase(TensuraAttributes.DARKNESS_RESISTANCE, cfg().darknessResistance.get());
        this.setBase(TensuraAttributes.EARTH_BOOST, cfg().earthBoost.get());
        this.setBase(TensuraAttributes.EARTH_RESISTANCE, cfg().earthResistance.get());
        this.setBase(TensuraAttributes.MAGIC_RESISTANCE, cfg().magicResistance.get());
        this.setBase(TensuraAttributes.MULTILAYER_BARRIER, cfg().multilayerBarrier.get());
        // Uses super.setHealth so BerettaDefense.guardSetHealth is not consulted while health is
        // filled to the configured maximum during construction.
        super.setHealth(this.getMaxHealth());
    }

    /**
     * Skips attributes that have no instance on this entity instead of throwing.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ATTACK_ID, 0);
        builder.define(DATA_ATTACK_TICKS, 0);
        builder.define(DATA_ATTACK_SEED, 0);
        builder.define(DATA_ORIGIN_X, 0.0F);
        builder.define(DATA_ORIGIN_Y, 0.0F);
        builder.define(DATA_ORIGIN_Z, 0.0F);
        builder.define(DATA_ANCHOR_X, 0.0F);
        builder.define(DATA_ANCHOR_Y, 0.0F);
        builder.define(DATA_ANCHOR_Z, 0.0F);
        builder.define(DATA_DIR_X, 0.0F);
        builder.define(DATA_DIR_Z, 1.0F);
    }

    @Override
    protected void registerGoals() {
        // FloatGoal is the only vanilla goal and keeps the boss surfacing in water; targeting and
        // movement run through the brain.
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    @Override
    protected Brain.@NotNull Provider<?> brainProvider() {
        // The brain is built from getSensors and the core, idle and fight task groups below.
        return new SmartBrainProvider<>(this, true);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Runs the SmartBrainLib brain after the vanilla AI step on each server AI tick.
        this.tickBrain(this);
    }

    @Override
    public List<ExtendedSensor<BerettaEntity>> getSensors() {
        // HurtBySensor records who last hurt the boss, so TargetOrRetaliate can react to attackers
        // as well as to nearby entities.
        return ObjectArrayList.of(new NearbyLivingEntitySensor<>(), new HurtBySensor<>());
    }

    @Override
    public BrainActivityGroup<BerettaEntity> getCoreTasks() {
        // MoveToWalkTarget has no cooldown and is gated by canUseBrainMovement at start and on
        // every tick, so walking stops the moment an attack starts or the pre-cast lock engages.
        return BrainActivityGroup.coreTasks(new LookAtTarget<>(),
                new MoveToWalkTarget<BerettaEntity>()
                        .cooldownFor(entity -> 0)
                        .startCondition(BerettaEntity::canUseBrainMovement)
                        .stopIf(entity -> !entity.canUseBrainMovement()));
    }

    @Override
    public BrainActivityGroup<BerettaEntity> getIdleTasks() {
        // Tries each option in order and runs the first whose conditions pass: acquire a target
        // that passes isValidEnemy and keep it without swapping, look at a player, look at a
        // random spot, or idle for 20 to 45 ticks.
        return BrainActivityGroup.idleTasks(new FirstApplicableBehaviour<>(
                new TargetOrRetaliate<BerettaEntity>().attackablePredicate(this::isValidEnemy).noTargetSwapping(),
                new SetPlayerLookTarget<>(),
                new SetRandomLookTarget<>(),
                new Idle<BerettaEntity>().runFor(entity -> entity.getRandom().nextInt(20, 46))));
    }

    @Override
    public BrainActivityGroup<BerettaEntity> getFightTasks() {
        // Drops the attack target when it is no longer a valid enemy, when it is farther than the
        // leash (squared: a leash of 64 compares against 4096), or after 260 ticks without a
        // usable path; otherwise BerettaTacticalMovement positions the boss.
        return BrainActivityGroup.fightTasks(
                new InvalidateAttackTarget<BerettaEntity>().invalidateIf(
                        (entity, target) -> !entity.isValidEnemy(target) || entity.distanceToSqr(target) > cfg().targetLeashDistance.get() * cfg().targetLeashDistance.get())
                        .stopTryingToPathAfter(260L),
                new BerettaTacticalMovement());
    }

    @Override
    public void tick() {
        super.tick();
        // All boss logic below runs only on the server; clients just read the synced attack data.
        if (this.level().isClientSide()) {
            return;
        }

        this.setNoGravity(false);
        // Health 12000 of 48000 gives a bar at 0.25; the clamp keeps values outside 0 to 1 from
        // reaching the bar.
        this.bossEvent.setProgress(Mth.clamp(this.getHealth() / this.getMaxHealth(), 0.0F, 1.0F));

        // Defense and arena logic tick before the attack logic, so they run on every server tick,
        // including while an attack is running.
        BerettaDefense.tick(this);
        BerettaArenaHandler.tick(this);

        // Runs on the first server tick after spawning, or after loading a save whose
        // SkillsGranted flag is false.
        if (!this.skillsGranted) {
            this.grantTensuraSkills();
            this.fillExistence();
            this.skillsGranted = true;
        }

        if (this.globalCooldown > 0) {
            this.globalCooldown--;
        }
        // Evasion only counts down between attacks, so time left over when an attack starts
        // carries past it.
        if (this.evasiveTicks > 0 && this.getAttackId() == 0) {
            this.evasiveTicks--;
        }

        // The tick counter goes up before tickAttack, so setAttack's 0 is seen as 1 on the first
        // tick the attack runs. Returning here skips targeting and attack selection for the whole
        // attack.
        if (this.getAttackId() != 0) {
            this.freezeForAttack();
            this.setAttackTicks(this.getAttackTicks() + 1);
            BerettaCombat.tickAttack(this);
            return;
        }

        // Reconciles the brain target, the locked UUID and the vanilla target; null means nothing
        // valid is within the leash.
        LivingEntity target = this.resolveTarget();
        if (target == null) {
            return;
        }

        double range = cfg().attackRange.get();
        // Just before an attack is due, the boss stops walking and turns to face the target, so
        // the attack starts from a standstill.
        if (this.isPreCastMovementLocked(target)) {
            this.clearBrainMovement();
            this.getLookControl().setLookAt(target, 90.0F, 90.0F);
        }

        // With attackRange 6, a target 5 blocks away passes (25 <= 36) once the cooldown reaches
        // zero; whether the queued core phase or a normal attack starts depends on coreQueued.
        if (this.globalCooldown <= 0 && this.distanceToSqr(target) <= range * range) {
            if (this.coreQueued) {
                BerettaCombat.startCoreExposure(this, target);
            } else {
                BerettaCombat.startNextAttack(this, target);
            }
        }
    }

    /**
     * Brain movement is allowed only while alive, not attacking, holding a valid target, and not
     * in the pre-cast lock.
     */
    private boolean canUseBrainMovement() {
        if (!this.isAlive() || this.isDeadOrDying() || this.getAttackId() != 0) {
            return false;
        }
        LivingEntity target = this.getBrainOrVanillaTarget();
        return target != null && this.isValidEnemy(target) && !this.isPreCastMovementLocked(target);
    }

    /**
     * With preCastMovementLockTicks 8 and attackRange 6, a cooldown of 8 and a target 5 blocks
     * away gives true. It is never locked while an attack is running, and negative lock ticks are
     * treated as 0.
     */
    private boolean isPreCastMovementLocked(LivingEntity target) {
        if (target == null || this.getAttackId() != 0) {
            return false;
        }
        int lockTicks = Math.max(0, cfg().preCastMovementLockTicks.get());
        double range = cfg().attackRange.get();
        return this.globalCooldown <= lockTicks && this.distanceToSqr(target) <= range * range;
    }

    /**
     * Prefers the brain's ATTACK_TARGET memory and falls back to the vanilla Mob target.
     */
    private LivingEntity getBrainOrVanillaTarget() {
        LivingEntity target = BrainUtils.getTargetOfEntity(this);
        return target != null ? target : super.getTarget();
    }

    /**
     * Clears the walk target and also stops the navigator, because a path already in progress
     * keeps going after only the memory is cleared.
     */
    private void clearBrainMovement() {
        BrainUtils.clearMemory(this, MemoryModuleType.WALK_TARGET);
        this.getNavigation().stop();
        this.setAggressive(false);
    }

    /**
     * Called on every tick of an attack. It stops brain movement, limits velocity, and forces the
     * body, head and previous-frame rotations to the attack direction.
     */
    private void freezeForAttack() {
        this.clearBrainMovement();

        Vec3 movement = this.getDeltaMovement();
        // For attacks that do not allow movement, horizontal motion is removed and upward motion
        // is cut to zero, so the boss can fall but not rise. Attacks that do allow movement keep
        // their motion, with the fall speed capped at 0.72 blocks per tick.
        if (!BerettaCombat.allowsAttackMovement(this.getAttackId())) {
            this.setDeltaMovement(0.0D, Math.min(0.0D, movement.y), 0.0D);
        } else if (movement.y < -0.72D) {
            this.setDeltaMovement(movement.x, -0.72D, movement.z);
        }

        Vec3 direction = this.getAttackDirection();
        // Converts the flat direction to a yaw in degrees: (0, 0, 1) gives 0 and (1, 0, 0) gives
        // -90.
        float yaw = (float) (Mth.atan2(-direction.x, direction.z) * 180.0D / Math.PI);
        this.setYRot(yaw);
        this.setXRot(0.0F);
        // Setting the previous-frame rotations to the same yaw prevents interpolation, so the boss
        // snaps to face the attack direction.
        this.yRotO = yaw;
        this.xRotO = 0.0F;
        this.yBodyRot = yaw;
        this.yBodyRotO = yaw;
        this.yHeadRot = yaw;
        this.yHeadRotO = yaw;
        this.setAggressive(false);
    }

    /**
     * Horizontal impulse longer than 1 is normalized, so (3, 0, 4) becomes (0.6, 0, 0.8); shorter
     * vectors pass unchanged. The vertical part never lowers an upward speed the boss already has.
     */
    public void applyCombatImpulse(Vec3 horizontal, double vertical) {
        Vec3 flat = new Vec3(horizontal.x, 0.0D, horizontal.z);
        if (flat.lengthSqr() > 1.0D) {
            flat = flat.normalize();
        }
        this.setDeltaMovement(flat.x, Math.max(vertical, this.getDeltaMovement().y), flat.z);
        // hurtMarked makes the server send the new velocity to clients.
        this.hurtMarked = true;
    }

    /**
     * Gives the darkness and earth magic and the intrinsic skills through the Tensura skill API;
     * each one is learned separately so one failure does not block the rest.
     */
    private void grantTensuraSkills() {
        this.tryLearn(SpiritualMagics.DARKNESS.get());
        this.tryLearn(SpiritualMagics.SHADOW_BIND.get());
        this.tryLearn(SpiritualMagics.DARK_CUBE.get());
        this.tryLearn(SpiritualMagics.DARKNESS_CANNON.get());
        this.tryLearn(SpiritualMagics.TRUE_DARKNESS.get());

        this.tryLearn(SpiritualMagics.EARTH.get());
        this.tryLearn(SpiritualMagics.EARTH_SPIKES.get());
        this.tryLearn(SpiritualMagics.EARTH_STORM.get());
        this.tryLearn(AspectualMagics.STONE_SHOT.get());

        this.tryLearn(IntrinsicSkills.POSSESSION.get());
        this.tryLearn(IntrinsicSkills.DARKNESS_TRANSFORM.get());
    }

    /**
     * Any exception from learning a skill is swallowed and that skill is skipped.
     */
    private void tryLearn(ManasSkill skill) {
        try {
            SkillHelper.learnSkill(this, skill);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Raises aura, magicule and spiritual health to at least the configured maxima without
     * lowering higher values; any failure is swallowed and changes nothing further.
     */
    public void refillExistence() {
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(this);
            existence.setAura(Math.max(existence.getAura(), cfg().maxAura.get()));
            existence.setMagicule(Math.max(existence.getMagicule(), cfg().maxMagicule.get()));
            existence.setSpiritualHealth(Math.max(existence.getSpiritualHealth(), cfg().maxSpiritualHealth.get()));
            existence.markDirty();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets the three existence pools to exactly the configured maxima; used once alongside the
     * skill grant.
     */
    private void fillExistence() {
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(this);
            existence.setAura(cfg().maxAura.get());
            existence.setMagicule(cfg().maxMagicule.get());
            existence.setSpiritualHealth(cfg().maxSpiritualHealth.get());
            existence.markDirty();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rejects non-living and dead entities, the boss itself, creative and spectator players, and
     * anything allied in either direction.
     */
    public boolean isValidEnemy(Entity entity) {
        if (!(entity instanceof LivingEntity living) || !living.isAlive() || living == this) {
            return false;
        }
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        return !this.isAlliedTo(entity) && !entity.isAlliedTo(this);
    }

    /**
     * Checks the candidate sources in priority order and writes the first valid one back to the
     * others, so the brain memory, the locked UUID and the vanilla target agree. Returns null on a
     * client level.
     */
    public LivingEntity resolveTarget() {
        if (!(this.level() instanceof ServerLevel level)) {
            return null;
        }

        LivingEntity brainTarget = BrainUtils.getTargetOfEntity(this);
        if (brainTarget != null && this.isTargetWithinLeash(brainTarget)) {
            this.lockedTargetId = brainTarget.getUUID();
            super.setTarget(brainTarget);
            return brainTarget;
        }

        if (this.lockedTargetId != null) {
            // The UUID lookup only finds entities currently loaded in this server level.
            Entity entity = level.getEntity(this.lockedTargetId);
            if (entity instanceof LivingEntity living && this.isTargetWithinLeash(living)) {
                BrainUtils.setMemory(this, MemoryModuleType.ATTACK_TARGET, living);
                super.setTarget(living);
                return living;
            }
        }

        LivingEntity target = super.getTarget();
        if (target != null && this.isTargetWithinLeash(target)) {
            this.lockedTargetId = target.getUUID();
            BrainUtils.setMemory(this, MemoryModuleType.ATTACK_TARGET, target);
            return target;
        }

        // Nothing valid was found, so every target source is cleared together.
        this.lockedTargetId = null;
        BrainUtils.clearMemory(this, MemoryModuleType.ATTACK_TARGET);
        super.setTarget(null);
        return null;
    }

    /**
     * Valid enemy and within the leash radius; with a leash of 64, a target 70 blocks away fails
     * (4900 > 4096).
     */
    private boolean isTargetWithinLeash(LivingEntity target) {
        if (!this.isValidEnemy(target)) {
            return false;
        }
        double leash = cfg().targetLeashDistance.get();
        return this.distanceToSqr(target) <= leash * leash;
    }

    @Override
    public void setTarget(LivingEntity target) {
        if (target == null || !isTargetWithinLeash(target)) {
            this.lockedTargetId = null;
            super.setTarget(null);
            // Brain memory is only updated on the server.
            if (!this.level().isClientSide()) {
                BrainUtils.clearMemory(this, MemoryModuleType.ATTACK_TARGET);
            }
            return;
        }
        this.lockedTargetId = target.getUUID();
        super.setTarget(target);
        if (!this.level().isClientSide()) {
            BrainUtils.setMemory(this, MemoryModuleType.ATTACK_TARGET, target);
        }
    }

    /**
     * Snapshots where the attack starts and where it aims, then starts it in synced data. The
     * target's horizontal speed is capped at 0.8 (0.64 is 0.8 squared), and the lead time scales
     * with distance: 20 blocks gives 2.4, 5 blocks clamps up to 1.5, and 50 blocks clamps down to
     * 4.5.
     */
    public void setAttack(int attackId, LivingEntity target) {
        Vec3 origin = this.position();
        Vec3 velocity = target.getDeltaMovement();
        Vec3 horizontalVelocity = new Vec3(velocity.x, 0.0D, velocity.z);
        if (horizontalVelocity.lengthSqr() > 0.64D) {
            horizontalVelocity = horizontalVelocity.normalize().scale(0.8D);
        }

        double leadTicks = Mth.clamp(this.distanceTo(target) * 0.12D, 1.5D, 4.5D);
        Vec3 anchor = target.position().add(horizontalVelocity.scale(leadTicks));
        Vec3 direction = anchor.subtract(origin);
        direction = new Vec3(direction.x, 0.0D, direction.z);
        // If the target stands on the boss, the direction has no length, so +Z is used instead of
        // normalizing a zero vector.
        if (direction.lengthSqr() < 0.0001D) {
            direction = new Vec3(0.0D, 0.0D, 1.0D);
        }
        direction = direction.normalize();

        this.entityData.set(DATA_ATTACK_ID, attackId);
        this.entityData.set(DATA_ATTACK_TICKS, 0);
        // A fresh random seed per attack, stored in synced data so both sides read the same value.
        this.entityData.set(DATA_ATTACK_SEED, this.getRandom().nextInt());
        this.entityData.set(DATA_ORIGIN_X, (float) origin.x);
        this.entityData.set(DATA_ORIGIN_Y, (float) origin.y);
        this.entityData.set(DATA_ORIGIN_Z, (float) origin.z);
        this.entityData.set(DATA_ANCHOR_X, (float) anchor.x);
        this.entityData.set(DATA_ANCHOR_Y, (float) anchor.y);
        this.entityData.set(DATA_ANCHOR_Z, (float) anchor.z);
        this.entityData.set(DATA_DIR_X, (float) direction.x);
        this.entityData.set(DATA_DIR_Z, (float) direction.z);

        // Attack id 10 is the core exposure phase
        if (attackId != 10) {
            this.previousAttackId = this.lastAttackId;
            this.lastAttackId = attackId;
        }

        // Commits to this target and stops any walking before the attack starts.
        this.lockedTargetId = target.getUUID();
        this.clearBrainMovement();

        if (attackId == 10) {
            BerettaDefense.resetDamageWindow(this);
        }
    }

    /**
     * Only the id and the tick counter are reset; origin, anchor, direction and seed keep their
     * last values.
     */
    public void clearAttack() {
        this.entityData.set(DATA_ATTACK_ID, 0);
        this.entityData.set(DATA_ATTACK_TICKS, 0);
    }

    public int getAttackId() {
        return this.entityData.get(DATA_ATTACK_ID);
    }

    public int getAttackTicks() {
        return this.entityData.get(DATA_ATTACK_TICKS);
    }

    private void setAttackTicks(int ticks) {
        this.entityData.set(DATA_ATTACK_TICKS, ticks);
    }

    public int getAttackSeed() {
        return this.entityData.get(DATA_ATTACK_SEED);
    }

    public Vec3 getAttackOrigin() {
        return new Vec3(
                this.entityData.get(DATA_ORIGIN_X),
                this.entityData.get(DATA_ORIGIN_Y),
                this.entityData.get(DATA_ORIGIN_Z));
    }

    public Vec3 getAttackAnchor() {
        return new Vec3(
                this.entityData.get(DATA_ANCHOR_X),
                this.entityData.get(DATA_ANCHOR_Y),
                this.entityData.get(DATA_ANCHOR_Z));
    }

    /**
     * The floats are normalized again on read; a zero-length value falls back to +Z.
     */
    public Vec3 getAttackDirection() {
        Vec3 direction = new Vec3(this.entityData.get(DATA_DIR_X), 0.0D, this.entityData.get(DATA_DIR_Z));
        return direction.lengthSqr() < 0.0001D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
    }

    public int getLastAttackId() {
        return this.lastAttackId;
    }

    public int getPreviousAttackId() {
        return this.previousAttackId;
    }

    public int getOpeningStep() {
        return this.openingStep;
    }

    public void advanceOpeningStep() {
        if (this.openingStep < 5) {
            this.openingStep++;
        }
    }

    /**
     * With coreAttacksBeforeExpose 4, the fourth finished non-core attack queues the core phase
     * and sets the cooldown to coreExposeDelay, ignoring the bonus. Otherwise the cooldown is
     * random between min and max plus the bonus, with a negative bonus treated as 0.
     */
    public void finishAttack(int cooldownBonus) {
        int finishedAttack = this.getAttackId();
        this.clearAttack();

        if (finishedAttack != 10) {
            this.attacksSinceCore++;
            if (this.attacksSinceCore >= cfg().coreAttacksBeforeExpose.get()) {
                this.coreQueued = true;
                this.globalCooldown = cfg().coreExposeDelay.get();
                return;
            }
        }

        int min = cfg().minimumAttackCooldown.get();
        int max = Math.max(min, cfg().maximumAttackCooldown.get());
        // At or below half health the window shrinks: min 20 and max 40 become 12 and 28. The
        // Math.max calls keep min at least 2 and max at least min, which keeps the nextInt bound
        // positive.
        if (this.getHealth() <= this.getMaxHealth() * 0.5F) {
            min = Math.max(2, Mth.floor(min * 0.62F));
            max = Math.max(min, Mth.floor(max * 0.72F));
        }
        this.globalCooldown = min + this.getRandom().nextInt(max - min + 1) + Math.max(0, cooldownBonus);
    }

    /**
     * Ends the core phase: clears the queue and the count, resets the defense damage window, and
     * uses the same cooldown formula as finishAttack with a fixed 8 extra ticks.
     */
    public void finishCoreExposure() {
        this.clearAttack();
        this.coreQueued = false;
        this.attacksSinceCore = 0;
        BerettaDefense.resetDamageWindow(this);

        int min = cfg().minimumAttackCooldown.get();
        int max = Math.max(min, cfg().maximumAttackCooldown.get());
        if (this.getHealth() <= this.getMaxHealth() * 0.5F) {
            min = Math.max(2, Mth.floor(min * 0.62F));
            max = Math.max(min, Mth.floor(max * 0.72F));
        }
        this.globalCooldown = min + this.getRandom().nextInt(max - min + 1) + 8;
    }

    public boolean isCoreExposed() {
        return this.getAttackId() == 10;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance instance) {
        return false;
    }

    @Override
    public boolean addEffect(MobEffectInstance effectInstance, Entity source) {
        return false;
    }

    @Override
    public void heal(float amount) {
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.level().isClientSide()) {
            return false;
        }
        if (BerettaDefense.shouldCancelDamage(this, source, amount)) {
            return false;
        }

        Entity attacker = source.getEntity();
        // Damage with no causing entity passes this filter; hits from allies or from creative and
        // spectator players are dropped.
        if (attacker != null && !this.isValidEnemy(attacker)) {
            return false;
        }

        float before = this.getHealth();
        float allowed = BerettaDefense.modifyIncomingDamage(this, source, amount);
        if (allowed <= 0.0F) {
            return false;
        }

        // Clearing the invulnerability and hurt timers before and after the hit means every hit
        // can land, with no invulnerability window after damage.
        this.invulnerableTime = 0;
        this.hurtTime = 0;
        BerettaDefense.beginDamageApplication(this);
        boolean result;
        // The finally block makes endDamageApplication run even if super.hurt throws.
        try {
            result = super.hurt(source, allowed);
        } finally {
            BerettaDefense.endDamageApplication(this);
        }
        this.invulnerableTime = 0;
        this.hurtTime = 0;
        BerettaDefense.afterDamage(this, before, allowed);

        // A successful hit between attacks starts an evasion window of min to max ticks (10 to 20
        // when configured so); it never shortens a longer window already running.
        if (result && this.getAttackId() == 0) {
            int min = Math.max(0, cfg().hitEvasiveTicksMin.get());
            int max = Math.max(min, cfg().hitEvasiveTicksMax.get());
            this.evasiveTicks = Math.max(this.evasiveTicks, min + this.getRandom().nextInt(max - min + 1));
        }
        return result;
    }

    @Override
    public void setHealth(float health) {
        super.setHealth(BerettaDefense.guardSetHealth(this, health));
    }

    @Override
    public void die(DamageSource source) {
        // BerettaDefense can veto death; in that case the arena is not released and vanilla death
        // does not run.
        if (BerettaDefense.shouldStopDeath(this, source)) {
            return;
        }
        BerettaArenaHandler.release(this);
        super.die(source);
    }

    @Override
    public void remove(RemovalReason reason) {
        // Removal can also be vetoed; otherwise the defense, combat and arena runtime state for
        // this boss is cleared before the entity is removed.
        if (BerettaDefense.shouldBlockRemoval(this, reason)) {
            return;
        }
        BerettaDefense.clear(this);
        BerettaCombat.clearRuntime(this);
        BerettaArenaHandler.release(this);
        super.remove(reason);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        this.bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.lockedTargetId != null) {
            tag.putUUID("LockedTarget", this.lockedTargetId);
        }
        tag.putInt("GlobalCooldown", this.globalCooldown);
        tag.putInt("LastAttack", this.lastAttackId);
        tag.putInt("PreviousAttack", this.previousAttackId);
        tag.putInt("AttacksSinceCore", this.attacksSinceCore);
        tag.putInt("OpeningStep", this.openingStep);
        tag.putBoolean("CoreQueued", this.coreQueued);
        tag.putBoolean("SkillsGranted", this.skillsGranted);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.lockedTargetId = tag.hasUUID("LockedTarget") ? tag.getUUID("LockedTarget") : null;
        this.globalCooldown = tag.getInt("GlobalCooldown");
        this.lastAttackId = tag.getInt("LastAttack");
        this.previousAttackId = tag.getInt("PreviousAttack");
        this.attacksSinceCore = tag.getInt("AttacksSinceCore");
        this.openingStep = tag.getInt("OpeningStep");
        this.coreQueued = tag.getBoolean("CoreQueued");
        this.skillsGranted = tag.getBoolean("SkillsGranted");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A 3-tick transition blends between the states chosen in animationState.
        controllers.add(new AnimationController<>(this, "main", 3, this::animationState));
    }

    /**
     * Priority order: death, then IDLE during any attack, then WALK while moving, then IDLE.
     */
    private PlayState animationState(AnimationState<BerettaEntity> state) {
        if (this.isDeadOrDying()) {
            return state.setAndContinue(DEATH);
        }
        if (this.getAttackId() != 0) {
            return state.setAndContinue(IDLE);
        }
        if (state.isMoving()) {
            return state.setAndContinue(WALK);
        }
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    /**
     * Fight-phase movement: every few ticks it picks a walk target on a circle around the target,
     * using a mode chosen from distance, line of sight and evasion, while dodging projectiles and
     * detecting when the boss is stuck.
     */
    private static final class BerettaTacticalMovement extends ExtendedBehaviour<BerettaEntity> {
        /**
         * Requires an attack target; WALK_TARGET and LOOK_TARGET only need to be registered, since
         * this behaviour writes them itself.
         */
        private static final List<Pair<MemoryModuleType<?>, MemoryStatus>> MEMORY_REQUIREMENTS = List.of(
                Pair.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_PRESENT),
                Pair.of(MemoryModuleType.WALK_TARGET, MemoryStatus.REGISTERED),
                Pair.of(MemoryModuleType.LOOK_TARGET, MemoryStatus.REGISTERED));

        private enum MovementMode {
            CLOSE,
            ORBIT,
            RETREAT,
            FLANK,
            EVADE
        }

        /**
         * The chosen walk destination and the position used for stuck detection.
         */
        private Vec3 destination = Vec3.ZERO;
        private Vec3 lastPosition = Vec3.ZERO;
        private int repathTicks;
        private int directionTicks;
        private int projectileScanTicks;
        private int stuckCheckTicks;
        /**
         * +1 or -1; decides which way around the target the angle steps.
         */
        private int orbitDirection;
        private MovementMode mode = MovementMode.ORBIT;

        private BerettaTacticalMovement() {
            // No timeout, so it keeps running until shouldKeepRunning fails.
            this.noTimeout();
        }

        @Override
        protected List<Pair<MemoryModuleType<?>, MemoryStatus>> getMemoryRequirements() {
            return MEMORY_REQUIREMENTS;
        }

        @Override
        protected boolean checkExtraStartConditions(ServerLevel level, BerettaEntity entity) {
            return entity.canUseBrainMovement() && BrainUtils.getTargetOfEntity(entity) != null;
        }

        @Override
        protected boolean shouldKeepRunning(BerettaEntity entity) {
            LivingEntity target = BrainUtils.getTargetOfEntity(entity);
            // Stops as soon as the target is lost or invalid, or brain movement is blocked by an
            // attack or the pre-cast lock.
            return target != null && entity.isValidEnemy(target) && entity.canUseBrainMovement();
        }

        @Override
        protected void start(BerettaEntity entity) {
            // Random orbit side, a 42 to 89 tick wait before the first direction change, and
            // repath 0 so the first tick picks a destination right away.
            this.orbitDirection = entity.getRandom().nextBoolean() ? 1 : -1;
            this.directionTicks = 42 + entity.getRandom().nextInt(48);
            this.repathTicks = 0;
            this.projectileScanTicks = 0;
            this.stuckCheckTicks = 10;
            this.lastPosition = entity.position();
            this.destination = entity.position();
            entity.setAggressive(true);
        }

        @Override
        protected void tick(BerettaEntity entity) {
            LivingEntity target = BrainUtils.getTargetOfEntity(entity);
            if (target == null || !entity.isValidEnemy(target)) {
                return;
            }

            // Keeps the entity's locked target in step with the brain target while moving.
            entity.lockedTargetId = target.getUUID();
            entity.getLookControl().setLookAt(target, 72.0F, 72.0F);
            BrainUtils.setMemory(entity, MemoryModuleType.LOOK_TARGET, new EntityTracker(target, true));

            this.directionTicks--;
            // Each time the timer runs out there is a 74% chance to reverse the orbit, then a new
            // 42 to 90 tick interval starts and a repath is forced.
            if (this.directionTicks <= 0) {
                if (entity.getRandom().nextFloat() < 0.74F) {
                    this.orbitDirection *= -1;
                }
                this.directionTicks = 42 + entity.getRandom().nextInt(49);
                this.repathTicks = 0;
            }

            this.projectileScanTicks--;
            // Scans for projectiles every 4 ticks. A threatening projectile sets the orbit toward
            // the dodge side, starts at least 22 evasive ticks, and forces a repath.
            if (this.projectileScanTicks <= 0) {
                this.projectileScanTicks = 4;
                int dodgeSide = this.incomingProjectileSide(entity);
                if (dodgeSide != 0) {
                    this.orbitDirection = dodgeSide;
                    entity.evasiveTicks = Math.max(entity.evasiveTicks, 22);
                    this.repathTicks = 0;
                }
            }

            this.stuckCheckTicks--;
            // Every 10 ticks, moving less than about 0.19 blocks (the square root of 0.035) while
            // holding a walk target counts as stuck: the orbit reverses and the walk target is
            // dropped. A grounded boss pressed against a wall also gets an upward 0.36 hop.
            if (this.stuckCheckTicks <= 0) {
                this.stuckCheckTicks = 10;
                if (entity.position().distanceToSqr(this.lastPosition) < 0.035D
                        && BrainUtils.hasMemory(entity, MemoryModuleType.WALK_TARGET)) {
                    this.orbitDirection *= -1;
                    this.repathTicks = 0;
                    BrainUtils.clearMemory(entity, MemoryModuleType.WALK_TARGET);
                    if (entity.onGround() && entity.horizontalCollision) {
                        Vec3 motion = entity.getDeltaMovement();
                        entity.setDeltaMovement(motion.x, Math.max(0.36D, motion.y), motion.z);
                    }
                }
                this.lastPosition = entity.position();
            }

            this.repathTicks--;
            // Keeps the current destination until the repath timer runs out, or until the boss is
            // within 1.5 blocks of it (2.25 squared).
            if (this.repathTicks > 0 && entity.position().distanceToSqr(this.destination) > 2.25D) {
                return;
            }

            this.mode = this.selectMode(entity, target);
            this.destination = this.selectDestination(entity, target, this.mode);
            float speed = this.speed(entity, this.mode);
            BrainUtils.setMemory(entity, MemoryModuleType.WALK_TARGET, new WalkTarget(this.destination, speed, 1));

            // The interval is at least 1 tick, and max is never below min.
            int min = Math.max(1, cfg().tacticalRepathMinTicks.get());
            int max = Math.max(min, cfg().tacticalRepathMaxTicks.get());
            this.repathTicks = min + entity.getRandom().nextInt(max - min + 1);
        }

        @Override
        protected void stop(BerettaEntity entity) {
            BrainUtils.clearMemory(entity, MemoryModuleType.WALK_TARGET);
            entity.getNavigation().stop();
            entity.setAggressive(false);
            this.destination = entity.position();
            this.repathTicks = 0;
        }

        /**
         * Priority order: evasion, then too close, then no line of sight, then too far. With
         * retreatDistance 6 and approachStartDistance 14, a target 4 blocks away gives RETREAT, 20
         * blocks in sight gives CLOSE, and 10 blocks gives ORBIT.
         */
        private MovementMode selectMode(BerettaEntity entity, LivingEntity target) {
            double distance = entity.distanceTo(target);
            if (entity.evasiveTicks > 0) {
                return MovementMode.EVADE;
            }
            if (distance < cfg().retreatDistance.get()) {
                return MovementMode.RETREAT;
            }
            if (!entity.hasLineOfSight(target)) {
                return MovementMode.FLANK;
            }
            if (distance > cfg().approachStartDistance.get()) {
                return MovementMode.CLOSE;
            }
            return MovementMode.ORBIT;
        }

        private float speed(BerettaEntity entity, MovementMode selectedMode) {
            return switch (selectedMode) {
                case CLOSE, FLANK -> cfg().approachSpeed.get().floatValue();
                case ORBIT -> cfg().orbitSpeed.get().floatValue();
                case RETREAT -> cfg().retreatSpeed.get().floatValue();
                case EVADE -> cfg().evasiveSpeed.get().floatValue();
            };
        }

        /**
         * Orbits a center placed ahead of the target's motion (capped at 0.9 per tick, scaled by 4
         * in CLOSE or 2.2 otherwise), starting from the boss's current bearing and stepping the
         * angle in orbitDirection by a mode-dependent random amount.
         */
        private Vec3 selectDestination(BerettaEntity entity, LivingEntity target, MovementMode selectedMode) {
            Vec3 targetMotion = target.getDeltaMovement();
            Vec3 lead = new Vec3(targetMotion.x, 0.0D, targetMotion.z);
            if (lead.lengthSqr() > 0.81D) {
                lead = lead.normalize().scale(0.9D);
            }

            double distance = entity.distanceTo(target);
            double leadScale = selectedMode == MovementMode.CLOSE ? 4.0D : 2.2D;
            Vec3 center = target.position().add(lead.scale(leadScale));

            Vec3 relative = entity.position().subtract(target.position());
            // When the boss stands on the target, the bearing has no length, so a random angle is
            // used.
            double baseAngle = relative.lengthSqr() < 0.001D
                    ? entity.getRandom().nextDouble() * (float) (Math.PI * 2.0D)
                    : Mth.atan2(relative.z, relative.x);

            // The radii are sanitized: with orbitMinRadius 10 and orbitMaxRadius 6, both become 6.
            double minRadius = Math.min(cfg().orbitMinRadius.get(), cfg().orbitMaxRadius.get());
            double maxRadius = Math.max(minRadius, cfg().orbitMaxRadius.get());
            double angleStep;
            double radius;
            switch (selectedMode) {
                case CLOSE -> {
                    angleStep = this.orbitDirection * (0.42D + entity.getRandom().nextDouble() * 0.32D);
                    radius = minRadius + (maxRadius - minRadius) * 0.58D;
                }
                case RETREAT -> {
                    angleStep = this.orbitDirection * (0.82D + entity.getRandom().nextDouble() * 0.38D);
                    radius = maxRadius;
                }
                case FLANK -> {
                    angleStep = this.orbitDirection * (1.04D + entity.getRandom().nextDouble() * 0.44D);
                    radius = minRadius + entity.getRandom().nextDouble() * (maxRadius - minRadius);
                }
                case EVADE -> {
                    angleStep = this.orbitDirection * (1.10D + entity.getRandom().nextDouble() * 0.46D);
                    // Moves farther out than the current distance: min 6, max 12 and distance 5
                    // give 9, inside the clamp range of 8 to 17.
                    radius = Mth.clamp(distance + 4.0D, minRadius + 2.0D, maxRadius + 5.0D);
                }
                default -> {
                    angleStep = this.orbitDirection * (0.48D + entity.getRandom().nextDouble() * 0.36D);
                    radius = minRadius + entity.getRandom().nextDouble() * (maxRadius - minRadius);
                }
            }

            // atan2(z, x) above and cos for X, sin for Z below use the same angle convention, so
            // angleStep moves the boss around the center.
            double angle = baseAngle + angleStep;
            Vec3 raw = new Vec3(center.x + Math.cos(angle) * radius, center.y, center.z + Math.sin(angle) * radius);

            Vec3 walkable = this.findWalkable(entity, raw, center, radius);
            if (walkable != null) {
                return walkable;
            }

            // If the first point is not walkable, tries six more, each 0.38 radians further in the
            // orbit direction (up to 2.28 radians).
            for (int i = 1; i <= 6; i++) {
                double alternateAngle = angle + this.orbitDirection * i * 0.38D;
                Vec3 alternate = new Vec3(
                        center.x + Math.cos(alternateAngle) * radius,
                        center.y,
                        center.z + Math.sin(alternateAngle) * radius);
                walkable = this.findWalkable(entity, alternate, center, radius);
                if (walkable != null) {
                    return walkable;
                }
            }

            return this.fallbackDestination(entity, target);
        }

        /**
         * Picks a point 5 blocks directly away from the target plus 7 blocks to the orbit side,
         * and accepts it within 20 blocks of the target (radius 12 plus the 8 allowed in
         * findWalkable). If none is walkable, it stays in place.
         */
        private Vec3 fallbackDestination(BerettaEntity entity, LivingEntity target) {
            Vec3 away = entity.position().subtract(target.position());
            away = new Vec3(away.x, 0.0D, away.z);
            if (away.lengthSqr() < 0.001D) {
                away = new Vec3(1.0D, 0.0D, 0.0D);
            }
            away = away.normalize();
            // (-z, x) is the away vector turned 90 degrees, so orbitDirection chooses the side.
            Vec3 side = new Vec3(-away.z, 0.0D, away.x).scale(this.orbitDirection * 7.0D);
            Vec3 raw = entity.position().add(away.scale(5.0D)).add(side);
            Vec3 walkable = this.findWalkable(entity, raw, target.position(), 12.0D);
            return walkable != null ? walkable : entity.position();
        }

        /**
         * Searches the column at raw X and Z for a standable block. Y is kept two blocks above the
         * minimum build height and three below the maximum, and the vertical offsets are tried in
         * the order 0, -1, +1, -2, +2 up to -6, +6.
         */
        private Vec3 findWalkable(BerettaEntity entity, Vec3 raw, Vec3 center, double radius) {
            int baseY = Mth.floor(Mth.clamp(raw.y, entity.level().getMinBuildHeight() + 2.0D, entity.level().getMaxBuildHeight() - 3.0D));
            int x = Mth.floor(raw.x);
            int z = Mth.floor(raw.z);

            for (int step = 0; step <= 12; step++) {
                int offset = step == 0 ? 0 : ((step + 1) / 2) * ((step & 1) == 1 ? -1 : 1);
                BlockPos feet = new BlockPos(x, baseY + offset, z);
                if (!this.isWalkable(entity, feet)) {
                    continue;
                }

                Vec3 candidate = Vec3.atBottomCenterOf(feet);
                double dx = candidate.x - center.x;
                double dz = candidate.z - center.z;
                // Rejects candidates more than radius plus 8 blocks horizontally from the center.
                if (dx * dx + dz * dz > (radius + 8.0D) * (radius + 8.0D)) {
                    continue;
                }

                // Moves the boss's own bounding box to the candidate, so a body wider or taller
                // than the two checked blocks still has to fit.
                AABB moved = entity.getBoundingBox().move(
                        candidate.x - entity.getX(),
                        candidate.y - entity.getY(),
                        candidate.z - entity.getZ());
                if (entity.level().noCollision(entity, moved)) {
                    return candidate;
                }
            }

            return null;
        }

        /**
         * Needs two blocks without fluid or collision at the feet and head, and a sturdy top face
         * on the block below.
         */
        private boolean isWalkable(BerettaEntity entity, BlockPos feet) {
            BlockPos below = feet.below();
            if (!entity.level().getFluidState(feet).isEmpty()) {
                return false;
            }
            if (!entity.level().getFluidState(feet.above()).isEmpty()) {
                return false;
            }
            if (!entity.level().getBlockState(feet).getCollisionShape(entity.level(), feet).isEmpty()) {
                return false;
            }
            if (!entity.level().getBlockState(feet.above()).getCollisionShape(entity.level(), feet.above()).isEmpty()) {
                return false;
            }
            return entity.level().getBlockState(below).isFaceSturdy(entity.level(), below, Direction.UP);
        }

        /**
         * Returns -1 or +1 for the side to dodge toward, or 0 when no projectile threatens. Only
         * the first threatening projectile in the scan decides the result.
         */
        private int incomingProjectileSide(BerettaEntity entity) {
            double scanRadius = cfg().projectileDodgeScanRadius.get();
            if (scanRadius <= 0.0D) {
                return 0;
            }

            AABB area = entity.getBoundingBox().inflate(scanRadius);
            Vec3 bossCenter = entity.position().add(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
            for (Projectile projectile : entity.level().getEntitiesOfClass(Projectile.class, area, Entity::isAlive)) {
                Entity owner = projectile.getOwner();
                // Skips the boss's own projectiles and those of allies in either direction.
                if (owner == entity || (owner != null && (owner.isAlliedTo(entity) || entity.isAlliedTo(owner)))) {
                    continue;
                }

                Vec3 velocity = projectile.getDeltaMovement();
                // Ignores near-still projectiles, slower than about 0.12 blocks per tick.
                if (velocity.lengthSqr() < 0.015D) {
                    continue;
                }

                Vec3 direction = velocity.normalize();
                Vec3 toBoss = bossCenter.subtract(projectile.position());
                double along = toBoss.dot(direction);
                // along is the distance the projectile travels before it is level with the boss's
                // center; projectiles moving away, or farther than the scan radius plus 3, are
                // skipped.
                if (along < 0.0D || along > scanRadius + 3.0D) {
                    continue;
                }

                Vec3 closest = projectile.position().add(direction.scale(along));
                // Counts as a threat only if the projectile's path passes within about 2.65 blocks
                // of the boss's center (7 squared blocks).
                if (closest.distanceToSqr(bossCenter) > 7.0D) {
                    continue;
                }

                Vec3 flatToBoss = new Vec3(toBoss.x, 0.0D, toBoss.z);
                Vec3 flatVelocity = new Vec3(direction.x, 0.0D, direction.z);
                // A vertical flight or a projectile directly above or below gives no usable side,
                // so the side is picked at random.
                if (flatToBoss.lengthSqr() < 0.001D || flatVelocity.lengthSqr() < 0.001D) {
                    return entity.getRandom().nextBoolean() ? 1 : -1;
                }

                // The sign of the flat cross product's Y tells which side of the path the boss is
                // on: a velocity of (1, 0, 0) with the boss slightly toward +Z gives about -0.1,
                // so the result is 1.
                double cross = flatVelocity.normalize().cross(flatToBoss.normalize()).y;
                return cross >= 0.0D ? -1 : 1;
            }
            return 0;
        }
    }
}
