/*
 * A boss mob whose server tick runs upkeep, targeting, phase changes, a timed attack state
 * machine, flying movement and a falling pressure column. FeldwayCombatGoal picks an attack by
 * setting atk and resetting animT, and animHandler then fires the attack on fixed animT ticks and
 * calls endAtk to start the global cooldown gcd. Incoming damage passes through hurt, setHealth
 * and die, which share allowTrueDeath, applyingGuardedDamage, the cap window and several guard
 * tick counters to hold health above the true-death threshold until the spawned MichaelManasEntity
 * is gone. After that, reaching the threshold makes awakenIntoSecondBoss spawn a
 * FeldwayAwakeningEntity and discard this entity. Combat state is written by addAdditionalSaveData
 * and read back by readAdditionalSaveData under matching tag keys.
 */
package com.github.prinevo.moreskills.world.entity;

import com.github.prinevo.moreskills.configs.EntityConfigs;
import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.registry.particle.ModParticles;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Nearly all behaviour runs only on the server: tick returns early on the client and most helpers
 * require a ServerLevel, so the client copy mostly just renders.
 */
public class FeldwayEntity extends PathfinderMob {

    /**
     * Boss bar whose viewer list follows entity visibility through startSeenByPlayer and
     * stopSeenByPlayer; its progress, notches and colour are refreshed in customServerAiStep, and
     * all viewers are removed in awakenIntoSecondBoss before the entity is discarded.
     */
    private final ServerBossEvent bossEvent;

    /**
     * Phase goes from 0 to 1 once any live target exists, to 2 at or below 66% health after the
     * regalia attack, and to 3 at or below 33%; with a maximum health of 12000 that is 7920 and
     * 3960 health.
     */
    private int phase = 0;
    /**
     * atk holds one of the A_ codes, animT counts ticks since that attack began, and gcd blocks
     * the combat goal and the flying melee from starting anything new while above zero.
     */
    private int atk = 0;
    private int animT = 0;
    private int gcd = 0;
    /**
     * While antiOneShotTicks is above zero hurt scales damage by 0.20, and while hardIFrameTicks
     * is above zero hurt refuses damage; tick lowers both by one after the awakening check.
     */
    private int antiOneShotTicks = 0;
    private int hardIFrameTicks = 0;
    /**
     * Per-attack cooldowns in ticks: each cast method sets its own from config and tick lowers all
     * of them by one, so an attack is offered again only once its counter reads zero.
     */
    private int angelCooldown = 0;
    private int dashCooldown = 0;
    private int commandCooldown = 0;
    private int skyBeamCooldown = 0;
    private int spatialCooldown = 0;
    private int fieldCooldown = 0;
    private int lanceRainCooldown = 0;
    private int prisonCooldown = 0;
    private int heavenfallCooldown = 0;
    /**
     * Pressure-column state written by pressureField and advanced by tickPressureField; the active
     * flag also blocks a second column from starting until the first one ends.
     */
    private boolean pressureFieldActive = false;
    private int pressureFieldTicks = 0;
    private int pressureFieldDuration = 0;
    private Vec3 pressureFieldCenter = Vec3.ZERO;
    private double pressureFieldStartY = 0;
    private double pressureFieldBottomY = 0;
    private boolean pressureFieldImpactDone = false;
    /**
     * Set before the awakening entity is created, so the hand-off is attempted once even if
     * creation fails; it is saved so a reloaded boss does not hand off twice.
     */
    private boolean awakenedHandOffDone = false;
    /**
     * Sky-beam values are copied at cast time so the strikes stay on the spot the target held when
     * the beam began, even after the target moves.
     */
    private int skyJudgementTicks = 0;
    private Vec3 skyJudgementCenter = Vec3.ZERO;
    private float skyJudgementRadius = 0;
    private float skyJudgementDamage = 0;
    private float skyJudgementSpirit = 0;
    /**
     * Throttle for trueSightRetarget: it sets this to 8 and tick counts it down, so the full
     * retarget scan runs once every 8 ticks.
     */
    private int trueSightCd = 0;

    /**
     * UUIDs of angels summoned by this boss; cleanupAngels drops ids whose entity is gone or dead,
     * and at most 16 are written to save data.
     */
    private final List<UUID> angelIds = new ArrayList<>();
    /**
     * Sticky target id: setTarget(null) falls back to it while it is alive and within the leash,
     * and updateLockedTarget and trueSightRetarget keep it in step with the current target.
     */
    private UUID lockedTargetId = null;

    private static final double TARGET_LEASH_DISTANCE = 160.0D;

    /**
     * Attack codes stored in atk and saved as the int tag FeldAtk, so changing these numbers
     * changes what a saved boss resumes with.
     */
    private static final int A_NONE = 0;
    private static final int A_DASH = 1;
    private static final int A_COMMAND = 2;
    private static final int A_FIELD = 3;
    private static final int A_SPATIAL = 4;
    private static final int A_SKY_BEAM = 5;
    private static final int A_REGALIA = 6;
    private static final int A_LANCE_RAIN = 7;
    private static final int A_PRISON = 8;
    private static final int A_HEAVENFALL = 9;

    private static final float TRUE_DEATH_HP_PERCENT = 0.15F;
    private static final float MICHAEL_RELEASE_HP_PERCENT = 0.20F;

    private static final float MAX_DAMAGE_PER_SECOND_PERCENT = 4.0F / 100.0F;
    private static final float MAX_DAMAGE_PER_HIT_PERCENT = 1.0F / 100.0F;
    private static final float MAX_EMERGENCY_DAMAGE_PERCENT = 1.0F / 100.0F;
    private static final float SAFEGUARD_RECOVER_PERCENT = 22.0F / 100.0F;

    private static final float BASE_HIT = 500.0F;
    private static final float DASH_HIT = 650.0F;

    /**
     * regaliaDone makes the regalia attack start once per boss, from either phaseHandler or the
     * combat goal; regaliaCenter is the point its particles and impact use.
     */
    private boolean regaliaDone = false;
    private Vec3 regaliaCenter = Vec3.ZERO;

    /**
     * michaelReleased turns true only after the MichaelManasEntity was added to the world;
     * michaelId then names it until onMichaelKilled clears it.
     */
    private boolean michaelReleased = false;
    private UUID michaelId = null;

    /**
     * This flag is not written to save data, so after a reload it is false again and
     * giveFeldwaySkills asks for every skill once more on the first server tick.
     */
    private boolean feldwaySkillsGiven = false;

    /**
     * The cap window: capDamageTaken adds up health actually lost inside the window and both reset
     * when capWindowTicks reaches zero in tick; while capImmuneTicks is above zero hurt refuses
     * damage.
     */
    private int capWindowTicks = cfg().capWindowTicks.get();
    private float capDamageTaken = 0.0F;
    private int capImmuneTicks = 0;
    /**
     * True only while hurt calls super.hurt, and during readAdditionalSaveData, so the drop clamp
     * in setHealth leaves the value alone and the caps in hurt decide the loss.
     */
    private boolean applyingGuardedDamage = false;

    /**
     * Health recorded at the start of each accepted hit and after safeguards, with the tick it was
     * recorded in; refreshLastSafeHealth updates it at most once per tick.
     */
    private float lastSafeHealth = 1.0F;
    private int lastSafeHealthTick = 0;

    /**
     * Orbit state for handleFlyingAggro: a countdown before the next random orbit radius and
     * direction, the current angle, and whether the flying move control is in use.
     */
    private int flyWanderCd = 0;
    private float flyOrbitAngle = 0.0F;
    private float flyOrbitRadius = 9.0F;
    private int flyOrbitDir = 1;
    private boolean flyingMode = false;

    /**
     * When true, applyInfiniteRegenSelf no longer grants instant regeneration and setHealth skips
     * its drop clamp, so health can reach zero and die proceeds.
     */
    private boolean allowTrueDeath = false;

    /**
     * Identifier of the resistance-degradation modifier that enforceResistanceBypass asks the
     * Tensura attribute helper to apply each tick.
     */
    private static final net.minecraft.resources.ResourceLocation FELDWAY_RESISTANCE_DEGRADATION =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                    "tensuramoreskills",
                    "feldway_resistance_degradation"
            );

    /**
     * Reads the live config object on every call, so config changes affect the next use; the
     * capWindowTicks field initializer reads it before the constructor body runs.
     */
    private static EntityConfigs.FeldwayConfig cfg() {
        return EntityConfigs.ENTITY.feldway;
    }

    /**
     * Narrows a double config value to float for the float health and damage maths.
     */
    private static float cfgFloat(net.neoforged.neoforge.common.ModConfigSpec.DoubleValue value) {
        return value.get().floatValue();
    }

    /**
     * The boss bar takes the display name at construction; a custom name given later is copied in
     * readAdditionalSaveData. The entity starts with the ground move control, then config values
     * replace the attribute defaults and health is set to the new maximum.
     */
    public FeldwayEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.bossEvent = new ServerBossEvent(this.getDisplayName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_20);
        this.bossEvent.setPlayBossMusic(true).setDarkenScreen(true);

        if (cfg().persistent.get()) {
            this.setPersistenceRequired();
        }

        this.lookControl = new LookControl(this);
        this.xpReward = cfg().xpReward.get();
        switchNavigator(true);
        applyConfiguredAttributes();
    }

    /**
     * Overrides the createAttributes defaults with config values; setHealth runs last so a raised
     * maximum health starts full.
     */
    private void applyConfiguredAttributes() {
        setBase(Attributes.MAX_HEALTH, cfg().maxHealth.get());
        setBase(Attributes.ARMOR, cfg().armor.get());
        setBase(Attributes.ARMOR_TOUGHNESS, cfg().armorToughness.get());
        setBase(Attributes.KNOCKBACK_RESISTANCE, cfg().knockbackResistance.get());
        setBase(Attributes.MOVEMENT_SPEED, cfg().movementSpeed.get());
        setBase(Attributes.FLYING_SPEED, cfg().flyingSpeed.get());
        setBase(Attributes.ATTACK_DAMAGE, cfg().attackDamage.get());
        setBase(Attributes.FOLLOW_RANGE, cfg().followRange.get());
        this.setHealth(this.getMaxHealth());
    }

    /**
     * getAttribute returns null for an attribute the entity type does not have, so a missing
     * attribute is skipped.
     */
    private void setBase(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, double value) {
        var instance = getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Defaults registered with the entity type; the constructor replaces each base value with
     * config through applyConfiguredAttributes, so these numbers apply only until that runs.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 12000.0D)
                .add(Attributes.ARMOR, 80.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 30.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.34D)
                .add(Attributes.FLYING_SPEED, 0.65D)
                .add(Attributes.ATTACK_DAMAGE, 220.0D)
                .add(Attributes.FOLLOW_RANGE, 96.0D);
    }

    /**
     * The boss never despawns for being far from players.
     */
    @Override
    public boolean removeWhenFarAway(double dist) {
        return false;
    }

    /**
     * Adds the player to the boss bar as soon as the client starts tracking this entity.
     */
    @Override
    public void startSeenByPlayer(ServerPlayer p) {
        super.startSeenByPlayer(p);
        bossEvent.addPlayer(p);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer p) {
        super.stopSeenByPlayer(p);
        bossEvent.removePlayer(p);
    }

    /**
     * Lower priority numbers win. The combat goal claims MOVE and LOOK, so the look-around goals
     * at 7 and 8 run only when it is idle; every target goal goes through the overridden
     * setTarget, which ignores candidates that fail isValidTrueSightTarget.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new FloatGoal(this));
        this.goalSelector.addGoal(2, new FeldwayCombatGoal(this));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true, e -> e instanceof Player p && !p.isCreative() && !p.isSpectator()));
        // Checks living entities with a random interval of 10, requiring sight but not
        // reachability, and skips angels, the Michael entity, creative or spectator players and
        // team allies in either direction.
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                e -> {
                    if (!(e instanceof LivingEntity le)) return false;
                    if (!le.isAlive() || le == this) return false;
                    if (le instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
                    if (isAngelAlly(le)) return false;
                    if (le instanceof MichaelManasEntity) return false;
                    return !this.isAlliedTo(le) && !le.isAlliedTo(this);
                }));
    }

    /**
     * Both modes keep GroundPathNavigation; only the move control and the flyingMode flag change.
     * FlyingMoveControl is built with a maximum turn of 14 degrees and hovering in place enabled.
     */
    private void switchNavigator(boolean onLand) {
        if (onLand) {
            this.moveControl = new MoveControl(this);
            this.navigation = new GroundPathNavigation(this, this.level());
            flyingMode = false;
        } else {
            this.moveControl = new FlyingMoveControl(this, 14, true);
            this.navigation = new GroundPathNavigation(this, this.level());
            flyingMode = true;
        }
    }

    public boolean isFlyingMode() {
        return flyingMode;
    }

    /**
     * Any FeldwayAngelEntity counts as an ally, not only ones this boss summoned, plus any entity
     * whose UUID is in angelIds.
     */
    private boolean isAngelAlly(Entity e) {
        if (e == null) return false;
        if (e instanceof FeldwayAngelEntity) return true;
        return angelIds.contains(e.getUUID());
    }

    /**
     * Prunes dead angels first, then caps the count at 3; the boss bar overlay and maxDamagePerHit
     * both use this value.
     */
    private int angelCountClamped() {
        cleanupAngels();
        return Math.min(3, angelIds.size());
    }

    /**
     * Runs every tick from tick; any failure from the Tensura helper is swallowed so the boss
     * keeps ticking.
     */
    private void enforceResistanceBypass() {
        try {
            io.github.manasmods.tensura.util.AttributeHelper.addPermanentAttributeIfHigher(
                    this,
                    io.github.manasmods.tensura.registry.attribute.TensuraAttributes.RESISTANCE_DEGRADATION
                    ,
                    FELDWAY_RESISTANCE_DEGRADATION,
                    cfg().resistanceDegradation.get(),
                    net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE
            );
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds angels, the Michael entity and summoned ids to vanilla team alliance; damage filters
     * and target filters both rely on this.
     */
    @Override
    public boolean isAlliedTo(Entity e) {
        if (super.isAlliedTo(e)) return true;
        if (e == null) return false;
        if (e instanceof FeldwayAngelEntity) return true;
        if (e instanceof MichaelManasEntity) return true;
        return angelIds.contains(e.getUUID());
    }

    /**
     * A null target falls back to the locked target if it is alive and within the leash, compared
     * as squared distances; with a leash of 160 that is 25600. A non-null target that fails
     * isValidTrueSightTarget is ignored, leaving the old target and lock in place.
     */
    @Override
    public void setTarget(LivingEntity target) {
        if (target == null) {
            LivingEntity locked = resolveLockedTarget();
            if (locked != null && locked.isAlive() && this.distanceToSqr(locked) <= cfg().targetLeashDistance.get() * cfg().targetLeashDistance.get()) {
                super.setTarget(locked);
                return;
            }
            lockedTargetId = null;
            super.setTarget(null);
            return;
        }

        if (!isValidTrueSightTarget(target)) {
            return;
        }

        lockedTargetId = target.getUUID();
        super.setTarget(target);
    }

    /**
     * Looks the locked UUID up in the server level; it may return a dead entity, so callers check
     * isAlive themselves. On the client it returns null.
     */
    private LivingEntity resolveLockedTarget() {
        if (this.level() instanceof ServerLevel sl) {
            if (lockedTargetId == null) return null;
            Entity e = sl.getEntity(lockedTargetId);
            return e instanceof LivingEntity le ? le : null;
        }
        return null;
    }

    private boolean isTargetTooFar(LivingEntity target) {
        return this.distanceToSqr(target) > cfg().targetLeashDistance.get() * cfg().targetLeashDistance.get();
    }

    /**
     * A valid locked target within the leash always wins over the current target; if the lock
     * fails either test it is cleared, and otherwise a valid current target becomes the new lock.
     */
    private void updateLockedTarget() {
        if (this.level().isClientSide()) return;

        LivingEntity locked = resolveLockedTarget();
        if (locked != null) {
            if (isValidTrueSightTarget(locked) && !isTargetTooFar(locked)) {
                if (this.getTarget() != locked) super.setTarget(locked);
                return;
            }
            if (this.getTarget() == locked) super.setTarget(null);
            lockedTargetId = null;
            return;
        }

        LivingEntity cur = this.getTarget();
        if (cur != null) {
            if (isValidTrueSightTarget(cur) && !isTargetTooFar(cur)) {
                lockedTargetId = cur.getUUID();
            } else {
                super.setTarget(null);
                lockedTargetId = null;
            }
        }
    }

    /**
     * Floors a damage amount at the configured minimum; with a minimum of 50, an amount of 20
     * becomes 50 and 900 stays 900.
     */
    private float dmg(float amount) {
        return Math.max(cfgFloat(cfg().minimumDamage), amount);
    }

    /**
     * The item id is looked up in the item registry; if it resolves to an empty stack nothing is
     * equipped. The drop chance of 0 keeps the weapon from dropping on death.
     */
    private void equipFeldwayLoadout() {
        try {
            ItemStack sword = new ItemStack(BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse("tensura:dead_end_rainbow")));
            if (!sword.isEmpty()) {
                this.setItemSlot(EquipmentSlot.MAINHAND, sword);
                this.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs when the entity is first spawned, not when it is loaded from save; the equipped item is
     * kept through the entity's own equipment save data.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData spawnData) {
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, reason, spawnData);
        equipFeldwayLoadout();
        return data;
    }

    /**
     * Learns each nullification resistance once per loaded boss, guarded by feldwaySkillsGiven;
     * each skill goes through learnSkillSafe so one failure does not stop the rest.
     */
    private void giveFeldwaySkills() {
        if (this.level().isClientSide()) return;
        if (feldwaySkillsGiven) return;
        feldwaySkillsGiven = true;

        learnSkillSafe(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.COLD_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.CORROSION_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.EARTH_ATTACK_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.ELECTRICITY_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.FLAME_ATTACK_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.HEAT_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.HOLY_ATTACK_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.LIGHT_ATTACK_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.MAGIC_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.PAIN_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.PARALYSIS_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.PIERCE_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.POISON_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.WATER_ATTACK_NULLIFICATION.get());
        learnSkillSafe(ResistanceSkills.WIND_ATTACK_NULLIFICATION.get());
    }

    /**
     * A null skill or a failure inside SkillHelper is skipped silently.
     */
    private void learnSkillSafe(ManasSkill skill) {
        if (skill == null) return;
        try {
            SkillHelper.learnSkill(this, skill);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Boss bar progress is health over maximum, clamped to 0..1. The bar uses 12 notches while any
     * angel is alive and 20 otherwise, and turns blue in phase 2 and red from phase 3 on.
     */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();

        this.bossEvent.setProgress(Mth.clamp(this.getHealth() / this.getMaxHealth(), 0.0F, 1.0F));

        int a = angelCountClamped();
        this.bossEvent.setOverlay(a > 0 ? BossEvent.BossBarOverlay.NOTCHED_12 : BossEvent.BossBarOverlay.NOTCHED_20);

        if (phase >= 3) this.bossEvent.setColor(BossEvent.BossBarColor.RED);
        else if (phase == 2) this.bossEvent.setColor(BossEvent.BossBarColor.BLUE);
        else this.bossEvent.setColor(BossEvent.BossBarColor.PURPLE);
    }

    /**
     * Only the two Tensura regeneration effects can be applied; every other effect is refused,
     * including the ones this boss gives out.
     */
    @Override
    public boolean canBeAffected(MobEffectInstance inst) {
        return inst.getEffect().value() == TensuraMobEffects.SELF_REGENERATION.get()
                || inst.getEffect().value() == TensuraMobEffects.INSTANT_REGENERATION.get();
    }

    /**
     * Refreshed every tick through cleanseHard. Self regeneration, amplifier 4 for 240 ticks, is
     * always reapplied; instant regeneration is added only while true death is not allowed, health
     * is above the threshold and Michael has not been released, and otherwise it is removed.
     */
    private void applyInfiniteRegenSelf() {
        try {
            this.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION),
                    240, 4, false, false, false
            ));
        } catch (Throwable ignored) {
        }

        if (!allowTrueDeath && this.getHealth() > trueDeathThresholdHealth() && !michaelReleased) {
            try {
                this.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION),
                        80, 0, false, false, false
                ));
            } catch (Throwable ignored) {
            }
        } else {
            removeDeathBlockingEffects();
        }
    }

    /**
     * Raises aura, magicule and spiritual health to the configured floors and never lowers them.
     */
    private void enforceMegaEPMP() {
        try {
            IExistence ex = TensuraStorages.getExistenceFrom(this);
            ex.setAura(Math.max(ex.getAura(), cfg().enforcedAura.get()));
            ex.setMagicule(Math.max(ex.getMagicule(), cfg().enforcedMagicule.get()));
            ex.setSpiritualHealth(Math.max(ex.getSpiritualHealth(), cfg().enforcedSpiritualHealth.get()));
            ex.markDirty();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stops holding spiritual health up only once true death is allowed, Michael was released and
     * is no longer alive. The target is the larger of the fixed minimum and maximum health times
     * the multiplier; for example 12000 times 10 is 120000, which beats a minimum of 50000. NaN or
     * infinite values are also reset.
     */
    private void enforceAbsoluteSpiritualImmunity() {
        if (allowTrueDeath && michaelReleased && !isMichaelAlive()) return;

        try {
            IExistence ex = TensuraStorages.getExistenceFrom(this);
            double want = Math.max(
                    cfg().absoluteSpiritualHealthMinimum.get(),
                    this.getMaxHealth() * cfg().absoluteSpiritualHealthMaxHealthMultiplier.get()
            );

            if (Double.isNaN(ex.getSpiritualHealth()) || Double.isInfinite(ex.getSpiritualHealth()) || ex.getSpiritualHealth() < want) {
                ex.setSpiritualHealth(want);
                ex.markDirty();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears Tensura effects and fire each tick, then re-applies the regeneration effects, so
     * regeneration is reapplied after the reset.
     */
    private void cleanseHard() {
        try {
            TensuraStorages.resetEffect(this);
        } catch (Throwable ignored) {
        }

        try {
            this.clearFire();
        } catch (Throwable ignored) {
        }

        applyInfiniteRegenSelf();
    }

    /**
     * Matches live, visible-to-game invisible targets, excluding creative and spectator players;
     * such targets get their concealment effects stripped.
     */
    private boolean isInvisCheeseTarget(Entity e) {
        if (!(e instanceof LivingEntity le)) return false;
        if (!le.isAlive()) return false;
        if (le instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        return le.isInvisible();
    }

    /**
     * The rule every target must pass: alive, not this boss, not a creative or spectator player,
     * not the Michael entity, not an angel and not allied in either direction.
     */
    private boolean isValidTrueSightTarget(Entity e) {
        if (!(e instanceof LivingEntity le)) return false;
        if (!le.isAlive() || le == this) return false;
        if (le instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        if (le instanceof MichaelManasEntity) return false;
        if (isAngelAlly(le)) return false;
        return !le.isAlliedTo(this) && !this.isAlliedTo(le);
    }

    /**
     * Removes the Tensura presence-concealment and shadow-step effects; each removal is guarded on
     * its own.
     */
    private void applyReveal(LivingEntity le) {
        try {
            le.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
        } catch (Throwable ignored) {
        }
        try {
            le.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SHADOW_STEP));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs at most once per 8 ticks. The order is fixed: keep a valid locked target, else keep a
     * valid current target and lock it, else scan for the nearest valid entity. Invisible targets
     * picked on any path are revealed.
     */
    private void trueSightRetarget() {
        if (!(this.level() instanceof ServerLevel sl)) return;

        if (trueSightCd > 0) return;
        trueSightCd = 8;

        LivingEntity locked = resolveLockedTarget();
        if (locked != null) {
            if (isValidTrueSightTarget(locked) && !isTargetTooFar(locked)) {
                if (this.getTarget() != locked) super.setTarget(locked);
                if (isInvisCheeseTarget(locked)) applyReveal(locked);
                return;
            }
            lockedTargetId = null;
            super.setTarget(null);
        }

        LivingEntity cur = this.getTarget();
        if (cur != null && cur.isAlive()) {
            // This check drops a current target that is the Michael entity, an ally or beyond the
            // leash; anything left is accepted and locked below.
            if (cur instanceof MichaelManasEntity || this.isAlliedTo(cur) || cur.isAlliedTo(this) || isTargetTooFar(cur)) {
                super.setTarget(null);
                cur = null;
            }
        }

        if (cur != null && cur.isAlive()) {
            lockedTargetId = cur.getUUID();
            if (isInvisCheeseTarget(cur)) applyReveal(cur);
            return;
        }

        // The scan radius follows FOLLOW_RANGE clamped to 24..128, so a range of 96 gives a box 96
        // blocks out on each side and 32 up and down around the boss.
        double r = Mth.clamp(this.getAttributeValue(Attributes.FOLLOW_RANGE), 24.0D, 128.0D);
        AABB box = this.getBoundingBox().inflate(r, 32.0D, r);
        List<LivingEntity> list = sl.getEntitiesOfClass(LivingEntity.class, box, this::isValidTrueSightTarget);
        if (list.isEmpty()) return;

        // Picks the closest candidate by squared distance; ties keep the first found.
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : list) {
            double d = this.distanceToSqr(e);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }

        if (best != null) {
            lockedTargetId = best.getUUID();
            super.setTarget(best);
            if (isInvisCheeseTarget(best)) applyReveal(best);
        }
    }

    /**
     * Damage counts as friendly if either the attributed or the direct entity is this boss or an
     * ally in either direction; a failure while checking counts as not friendly.
     */
    private boolean isOwnOrAllyDamage(DamageSource src) {
        try {
            Entity a = src.getEntity();
            Entity d = src.getDirectEntity();

            if (a == this || d == this) return true;

            if (a != null) {
                if (a.isAlliedTo(this) || this.isAlliedTo(a) || isAngelAlly(a)) return true;
            }

            if (d != null) {
                if (d.isAlliedTo(this) || this.isAlliedTo(d) || isAngelAlly(d)) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * False on the client and after onMichaelKilled clears michaelId; otherwise true only while
     * the Michael entity is loaded and alive.
     */
    private boolean isMichaelAlive() {
        if (!(this.level() instanceof ServerLevel sl)) return false;
        if (michaelId == null) return false;
        Entity e = sl.getEntity(michaelId);
        return e != null && e.isAlive();
    }

    /**
     * Plays the loss effects, clears michaelId so tick calls this once, and allows true death only
     * if health is already at or below the threshold. All guard counters and the cap window are
     * reset so the fight continues without carried-over immunity, and new attacks wait at least 20
     * ticks.
     */
    public void onMichaelKilled() {
        if (this.level() instanceof ServerLevel sl) {
            sl.playSound(null, this.blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 4.0F, 0.75F);
            sl.sendParticles(ParticleTypes.FLASH, this.getX(), this.getY() + this.getBbHeight() * 0.55, this.getZ(), 12, 1.0, 1.0, 1.0, 0.0);
            sl.sendParticles(ModParticles.DEATHSHINE.get(), this.getX(), this.getY() + this.getBbHeight() * 0.55, this.getZ(), 40, 1.2, 1.0, 1.2, 0.0);
            sl.sendParticles(ModParticles.DEATH_ENERGY_LIGHTNING.get(), this.getX(), this.getY() + this.getBbHeight() * 0.55, this.getZ(), 80, 1.4, 1.1, 1.4, 0.0);
        }

        michaelId = null;
        allowTrueDeath = this.getHealth() <= trueDeathThresholdHealth();

        capImmuneTicks = 0;
        hardIFrameTicks = 0;
        antiOneShotTicks = 0;
        this.invulnerableTime = 0;
        this.hurtTime = 0;

        capWindowTicks = cfg().capWindowTicks.get();
        capDamageTaken = 0.0F;

        lastSafeHealth = this.getHealth();
        lastSafeHealthTick = this.tickCount;

        removeDeathBlockingEffects();
        gcd = Math.max(gcd, 20);
    }

    /**
     * Spawns the Michael entity 7 blocks above the boss, owned by it and aimed at the locked or
     * current target. If addFreshEntity fails, michaelReleased stays false and tick tries again
     * next tick while health stays below the release threshold.
     */
    private void releaseMichaelManas() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        if (michaelReleased) return;

        MichaelManasEntity m = ModEntityTypes.MICHAEL_MANAS.get().create(sl);
        if (m == null) return;

        Vec3 spawn = this.position().add(0.0D, 7.0D, 0.0D);
        m.moveTo(spawn.x, spawn.y, spawn.z, this.getYRot(), 0.0F);
        m.setMaster(this);
        m.getPersistentData().putUUID("MichaelMaster", this.getUUID());

        LivingEntity locked = resolveLockedTarget();
        if (locked != null && locked.isAlive()) m.setTarget(locked);
        else if (this.getTarget() != null && this.getTarget().isAlive()) m.setTarget(this.getTarget());

        boolean added = sl.addFreshEntity(m);
        if (!added) return;

        michaelReleased = true;
        michaelId = m.getUUID();

        roar();
        sl.playSound(null, this.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 4.2F, 0.55F);
        sl.sendParticles(ParticleTypes.FLASH, this.getX(), this.getY() + 1.2, this.getZ(), 18, 1.2, 1.2, 1.2, 0.0);
        sl.sendParticles(ModParticles.DEATHSHINE.get(), this.getX(), this.getY() + 1.2, this.getZ(), 60, 1.3, 1.1, 1.3, 0.0);
        sl.sendParticles(ModParticles.DEATH_ENERGY_LIGHTNING.get(), this.getX(), this.getY() + 1.2, this.getZ(), 90, 1.5, 1.2, 1.5, 0.0);

        // A successful release grants configured immunity counters and at least 40 ticks of
        // vanilla invulnerability so the release is not followed at once by a finishing hit.
        capImmuneTicks = Math.max(capImmuneTicks, cfg().michaelReleaseCapImmuneTicks.get());
        hardIFrameTicks = Math.max(hardIFrameTicks, cfg().michaelReleaseHardIFrameTicks.get());
        antiOneShotTicks = Math.max(antiOneShotTicks, cfg().michaelReleaseAntiOneShotTicks.get());
        this.invulnerableTime = Math.max(this.invulnerableTime, 40);
    }

    private float damageCapPerHit() {
        return maxDamagePerHit();
    }

    /**
     * Per-window damage budget, at least 1; for example 12000 maximum health at 0.04 gives 480.
     */
    private float perSecondCap() {
        return Math.max(1.0F, this.getMaxHealth() * cfgFloat(cfg().maxDamagePerSecondPercent));
    }

    private float oneShotGuardThreshold() {
        return trueDeathThresholdHealth();
    }

    /**
     * Health that the lethal safeguard restores; with 12000 maximum health, a 0.15 threshold and a
     * 0.22 recover setting it is max(1801, 2640) = 2640.
     */
    private float oneShotGuardRecoverTo() {
        return Math.max(trueDeathThresholdHealth() + 1.0F, this.getMaxHealth() * cfgFloat(cfg().safeguardRecoverPercent));
    }

    /**
     * The safeguard may act only if health was above the true-death threshold before the hit.
     */
    private boolean canUseLethalSafeguard(float beforeHealth) {
        return beforeHealth > oneShotGuardThreshold();
    }

    /**
     * Called from die when true death is not allowed. It restores health through super.setHealth,
     * skipping this class's clamp, clears the death state so the dying sequence stops, and grants
     * fresh immunity before disallowing true death again.
     */
    private void triggerLethalSafeguard() {
        float restore = Math.max(oneShotGuardRecoverTo(), trueDeathFloor() + 1.0F);
        super.setHealth(Math.min(this.getMaxHealth(), restore));
        this.deathTime = 0;
        this.dead = false;
        this.hurtTime = 0;
        this.invulnerableTime = Math.max(this.invulnerableTime, 50);
        this.capImmuneTicks = Math.max(this.capImmuneTicks, 45);
        this.antiOneShotTicks = Math.max(this.antiOneShotTicks, cfg().michaelReleaseAntiOneShotTicks.get());
        this.hardIFrameTicks = Math.max(this.hardIFrameTicks, 28);
        this.lastSafeHealth = this.getHealth();
        this.lastSafeHealthTick = this.tickCount;
        this.allowTrueDeath = false;
    }

    /**
     * Server-side guard on every health write, applied in order: non-finite values keep current
     * health, negatives become 0, and while Michael is alive the value is held one above the
     * threshold. The drop clamp is skipped while applyingGuardedDamage is true.
     */
    @Override
    public void setHealth(float value) {
        if (!this.level().isClientSide()) {
            if (Float.isNaN(value) || Float.isInfinite(value)) value = Math.max(1.0F, this.getHealth());

            float before = super.getHealth();
            if (value < 0.0F) value = 0.0F;

            if (isMichaelAlive() && value <= trueDeathThresholdHealth()) {
                value = Math.max(1.0F, trueDeathThresholdHealth() + 1.0F);
            }

            // Once Michael is gone after release, reaching the threshold turns on true death and
            // clears every guard so later writes can go to zero.
            if (!isMichaelAlive() && michaelReleased && value <= trueDeathThresholdHealth()) {
                allowTrueDeath = true;
                capImmuneTicks = 0;
                hardIFrameTicks = 0;
                antiOneShotTicks = 0;
                this.invulnerableTime = 0;
                this.hurtTime = 0;
                removeDeathBlockingEffects();
            }

            // Limits one write to the smaller of the emergency and per-window caps. For example,
            // with 12000 maximum health, caps of 120 and 480 and a threshold of 1800, a drop from
            // 5000 to 4000 becomes max(1801, 4880) = 4880 and short immunity is granted.
            if (!isMichaelAlive() && !allowTrueDeath && !applyingGuardedDamage) {
                if (before > trueDeathThresholdHealth() && value < before) {
                    float maxDrop = Math.min(emergencyDamageCap(), perSecondCap());
                    float lowestAllowed = Math.max(trueDeathThresholdHealth() + 1.0F, before - maxDrop);
                    if (value <= trueDeathThresholdHealth() || before - value > maxDrop) {
                        value = lowestAllowed;
                        capImmuneTicks = Math.max(capImmuneTicks, 20);
                        antiOneShotTicks = Math.max(antiOneShotTicks, 80);
                        hardIFrameTicks = Math.max(hardIFrameTicks, 12);
                        this.invulnerableTime = Math.max(this.invulnerableTime, 20);
                    }
                }
            }

            // Catches a write straight to zero from above the threshold while true death is not
            // allowed, holding health one above the threshold with longer immunity.
            if (!isMichaelAlive() && !allowTrueDeath && before > trueDeathThresholdHealth() && value <= 0.0F) {
                value = Math.max(1.0F, trueDeathThresholdHealth() + 1.0F);
                capImmuneTicks = Math.max(capImmuneTicks, 35);
                antiOneShotTicks = Math.max(antiOneShotTicks, cfg().michaelReleaseAntiOneShotTicks.get());
                hardIFrameTicks = Math.max(hardIFrameTicks, 24);
                this.invulnerableTime = Math.max(this.invulnerableTime, 35);
            }

            // Once health was already at or below the threshold and Michael is not alive, a write
            // to zero or below is allowed and marked as true death.
            if (!isMichaelAlive() && value <= 0.0F && before <= trueDeathThresholdHealth()) {
                allowTrueDeath = true;
                removeDeathBlockingEffects();
            }
        }

        super.setHealth(value);
    }

    /**
     * A null source counts as invulnerable. While Michael is alive and health is at or below the
     * threshold, all damage is refused. Any damage type whose message id contains one of the
     * listed words is also refused.
     */
    @Override
    public boolean isInvulnerableTo(DamageSource src) {
        if (src == null) return true;

        if (isMichaelAlive() && this.getHealth() <= trueDeathThresholdHealth()) return true;

        try {
            String id = src.getMsgId();
            if (id != null) {
                String s = id.toLowerCase();
                if (s.contains("delete") || s.contains("erase") || s.contains("kill") || s.contains("execute") || s.contains("remove") || s.contains("despawn")) return true;
            }
        } catch (Throwable ignored) {
        }

        return super.isInvulnerableTo(src);
    }

    /**
     * Server-only damage entry. Friendly, zero, NaN or infinite damage is dropped, and while
     * Michael is alive damage is cut to 35%. At or below the threshold the hit passes straight to
     * vanilla damage. Above it, damage is refused during immunity, then capped per hit and per
     * window and kept from crossing the threshold unless Michael was released and is gone.
     */
    @Override
    public boolean hurt(DamageSource src, float amt) {
        if (this.level().isClientSide()) return false;
        if (src == null) return false;
        if (this.isRemoved()) return false;
        if (isOwnOrAllyDamage(src)) return false;
        if (amt <= 0.0F || Float.isNaN(amt) || Float.isInfinite(amt)) return false;

        refreshLastSafeHealth();

        if (isMichaelAlive()) {
            allowTrueDeath = false;

            // With Michael alive, a hit at or below the threshold is refused and health is set to
            // one above the threshold, with the death state cleared.
            if (this.getHealth() <= trueDeathThresholdHealth()) {
                super.setHealth(Math.max(1.0F, trueDeathThresholdHealth() + 1.0F));
                this.deathTime = 0;
                this.dead = false;
                this.hurtTime = 0;
                this.invulnerableTime = Math.max(this.invulnerableTime, 20);
                return false;
            }

            amt *= 0.35F;
        }

        float before = this.getHealth();
        boolean trueDeathRange = before <= trueDeathThresholdHealth();
        lastSafeHealth = before;
        lastSafeHealthTick = this.tickCount;

        // In the true-death range with no living Michael, all guards are cleared and the full
        // amount goes to vanilla damage without the drop clamp in setHealth.
        if (trueDeathRange) {
            if (isMichaelAlive()) {
                allowTrueDeath = false;
                super.setHealth(Math.max(1.0F, trueDeathThresholdHealth() + 1.0F));
                this.deathTime = 0;
                this.dead = false;
                this.hurtTime = 0;
                this.invulnerableTime = Math.max(this.invulnerableTime, 20);
                return false;
            }

            removeDeathBlockingEffects();
            allowTrueDeath = true;
            capImmuneTicks = 0;
            hardIFrameTicks = 0;
            antiOneShotTicks = 0;
            this.invulnerableTime = 0;
            this.hurtTime = 0;

            applyingGuardedDamage = true;
            boolean ok;
            try {
                ok = super.hurt(src, amt);
            } finally {
                applyingGuardedDamage = false;
            }

            if (this.getHealth() <= 0.0F) {
                allowTrueDeath = true;
                removeDeathBlockingEffects();
            }

            return ok;
        }

        if (capImmuneTicks > 0) return false;
        if (hardIFrameTicks > 0) return false;

        allowTrueDeath = false;

        // The reduction comes before the per-hit cap; for example 1000 becomes 200 and is then
        // capped to 120 if the per-hit cap is 120.
        if (antiOneShotTicks > 0) {
            amt *= 0.20F;
        }

        float perHit = Math.min(maxDamagePerHit(), emergencyDamageCap());
        amt = Math.min(amt, perHit);

        // remaining is what is left of the current window; with a 480 budget and 400 already taken
        // only 80 more can land, and a spent budget refuses the hit and grants immunity.
        float capSec = perSecondCap();
        float remaining = capSec - capDamageTaken;
        if (remaining <= 0.0F) {
            capImmuneTicks = Math.max(capImmuneTicks, 20);
            antiOneShotTicks = Math.max(antiOneShotTicks, 80);
            hardIFrameTicks = Math.max(hardIFrameTicks, 12);
            this.invulnerableTime = Math.max(this.invulnerableTime, 20);
            return false;
        }

        amt = Math.min(amt, remaining);

        // A hit that would reach the threshold either opens true death, once Michael was released
        // and is gone, or is trimmed to stop one above it; for example health 1900 with threshold
        // 1800 allows only 99.
        if (before - amt <= trueDeathThresholdHealth()) {
            if (michaelReleased && !isMichaelAlive()) {
                allowTrueDeath = true;
                capImmuneTicks = 0;
                hardIFrameTicks = 0;
                antiOneShotTicks = 0;
                this.invulnerableTime = 0;
                this.hurtTime = 0;
                removeDeathBlockingEffects();
            } else {
                amt = Math.max(0.0F, before - trueDeathThresholdHealth() - 1.0F);
                capImmuneTicks = Math.max(capImmuneTicks, 25);
                antiOneShotTicks = Math.max(antiOneShotTicks, 100);
                hardIFrameTicks = Math.max(hardIFrameTicks, 16);
                this.invulnerableTime = Math.max(this.invulnerableTime, 25);
            }
        }

        if (amt <= 0.0F) return false;

        // The flag makes setHealth skip its own drop clamp during vanilla damage, since the caps
        // above already chose the amount; the finally block resets it even if damage throws.
        applyingGuardedDamage = true;
        boolean ok;
        try {
            ok = super.hurt(src, amt);
        } finally {
            applyingGuardedDamage = false;
        }

        // Vanilla damage may remove more or less than amt, so the result is checked again against
        // the threshold and against the allowed loss.
        float after = this.getHealth();
        float actualLoss = before - after;
        float allowedLoss = Math.min(amt, perHit);

        // If health fell to or below the threshold from above it while Michael is still alive or
        // not yet released, health is restored one above the threshold, the death state is cleared
        // and longer immunity is granted; the hit still reports success.
        if (after <= 0.0F || after <= trueDeathThresholdHealth()) {
            if (before > trueDeathThresholdHealth() && (!michaelReleased || isMichaelAlive())) {
                super.setHealth(Math.max(1.0F, trueDeathThresholdHealth() + 1.0F));
                this.deathTime = 0;
                this.dead = false;
                this.hurtTime = 0;
                allowTrueDeath = false;
                capImmuneTicks = Math.max(capImmuneTicks, 35);
                antiOneShotTicks = Math.max(antiOneShotTicks, cfg().michaelReleaseAntiOneShotTicks.get());
                hardIFrameTicks = Math.max(hardIFrameTicks, 24);
                this.invulnerableTime = Math.max(this.invulnerableTime, 35);
                return true;
            }

            if (michaelReleased && !isMichaelAlive()) {
                allowTrueDeath = true;
                capImmuneTicks = 0;
                hardIFrameTicks = 0;
                antiOneShotTicks = 0;
                this.invulnerableTime = 0;
                this.hurtTime = 0;
                removeDeathBlockingEffects();
            }
        }

        // If more than allowed was lost and true death is not open, health is set back to before
        // minus the allowed loss, but never below one above the threshold.
        if (actualLoss > allowedLoss && (!michaelReleased || isMichaelAlive() || !allowTrueDeath)) {
            super.setHealth(Math.max(trueDeathThresholdHealth() + 1.0F, before - allowedLoss));
            actualLoss = allowedLoss;
        }

        // Only health actually lost counts toward the window, and using up the whole budget above
        // the threshold grants immunity at once.
        capDamageTaken += Math.max(0.0F, actualLoss);
        if (capDamageTaken >= capSec && before > trueDeathThresholdHealth() && (!michaelReleased || isMichaelAlive())) {
            capImmuneTicks = Math.max(capImmuneTicks, 25);
            antiOneShotTicks = Math.max(antiOneShotTicks, 100);
            hardIFrameTicks = Math.max(hardIFrameTicks, 18);
            this.invulnerableTime = Math.max(this.invulnerableTime, 25);
        }

        return ok;
    }

    /**
     * Death is decided in order: a boss whose Michael was released and is now gone and whose
     * hand-off has not happened awakens instead; a living Michael cancels death; a released
     * Michael with health at the threshold dies normally; health at the threshold dies normally;
     * otherwise, while true death is not allowed, spiritual health is restored and the lethal
     * safeguard revives the boss.
     */
    @Override
    public void die(DamageSource src) {
        if (!this.level().isClientSide() && michaelReleased && !isMichaelAlive() && !awakenedHandOffDone) {
            awakenIntoSecondBoss(src);
            return;
        }

        if (!this.level().isClientSide()) {
            if (isMichaelAlive()) {
                allowTrueDeath = false;
                super.setHealth(Math.max(1.0F, trueDeathThresholdHealth() + 1.0F));
                this.deathTime = 0;
                this.dead = false;
                this.hurtTime = 0;
                this.invulnerableTime = Math.max(this.invulnerableTime, 40);
                this.capImmuneTicks = Math.max(this.capImmuneTicks, cfg().michaelReleaseCapImmuneTicks.get());
                this.antiOneShotTicks = Math.max(this.antiOneShotTicks, cfg().michaelReleaseAntiOneShotTicks.get());
                this.hardIFrameTicks = Math.max(this.hardIFrameTicks, cfg().michaelReleaseHardIFrameTicks.get());
                return;
            }

            if (michaelReleased && this.getHealth() <= trueDeathThresholdHealth()) {
                allowTrueDeath = true;
                this.capImmuneTicks = 0;
                this.hardIFrameTicks = 0;
                this.antiOneShotTicks = 0;
                this.invulnerableTime = 0;
                this.hurtTime = 0;
                removeDeathBlockingEffects();
                super.die(src);
                return;
            }

            if (this.getHealth() <= trueDeathThresholdHealth()) {
                allowTrueDeath = true;
                this.capImmuneTicks = 0;
                this.hardIFrameTicks = 0;
                this.antiOneShotTicks = 0;
                this.invulnerableTime = 0;
                this.hurtTime = 0;
                removeDeathBlockingEffects();
                super.die(src);
                return;
            }

            if (!allowTrueDeath) {
                try {
                    IExistence ex = TensuraStorages.getExistenceFrom(this);
                    double want = Math.max(cfg().absoluteSpiritualHealthMinimum.get(), this.getMaxHealth() * cfg().absoluteSpiritualHealthMaxHealthMultiplier.get());
                    ex.setSpiritualHealth(want);
                    ex.markDirty();
                } catch (Throwable ignored) {
                }

                triggerLethalSafeguard();
                return;
            }
        }

        // Reached when true death is allowed above the threshold, or on the client, and runs the
        // vanilla death.
        allowTrueDeath = true;
        removeDeathBlockingEffects();
        super.die(src);
    }

    /**
     * Order matters: the cap window and upkeep come first, then phase changes, death handling and
     * the Michael release, and the awakening check returns before the cooldowns count down.
     * Movement, attacks and the pressure column run last, then ambient particles.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) return;

        // The window counts down and, on reaching zero, restarts from config and clears damage
        // taken; a config of 20 ticks would give a one-second budget.
        if (capWindowTicks > 0) capWindowTicks--;
        if (capWindowTicks <= 0) {
            capWindowTicks = cfg().capWindowTicks.get();
            capDamageTaken = 0.0F;
        }

        if (capImmuneTicks > 0) capImmuneTicks--;

        cleanseHard();
        enforceAbsoluteSpiritualImmunity();
        enforceMegaEPMP();
        giveFeldwaySkills();
        enforceResistanceBypass();
        updateLockedTarget();
        trueSightRetarget();
        phaseHandler();

        // Below the threshold with no living Michael, instant regeneration is stripped every tick
        // so health cannot climb back over the threshold on its own.
        if (!isMichaelAlive() && this.getHealth() <= trueDeathThresholdHealth()) {
            removeDeathBlockingEffects();
        }

        // While Michael lives, a health of zero from any path is put back to one above the
        // threshold with the death state cleared.
        if (isMichaelAlive() && this.getHealth() <= 0.0F) {
            allowTrueDeath = false;
            super.setHealth(Math.max(1.0F, trueDeathThresholdHealth() + 1.0F));
            this.deathTime = 0;
            this.dead = false;
        }

        // The release needs phase 3 as well as the health threshold, so with a 0.20 setting and
        // 12000 maximum health the Michael entity appears at 2400 health or less once phase 3 has
        // begun.
        if (phase >= 3 && !michaelReleased && this.getHealth() <= michaelReleaseThresholdHealth()) {
            releaseMichaelManas();
        }

        // Detects that the released Michael is gone; onMichaelKilled clears michaelId, so this
        // runs once.
        if (michaelReleased && michaelId != null && !isMichaelAlive()) {
            onMichaelKilled();
        }

        // Once Michael is gone and health is at the threshold, the boss hands off to the awakening
        // entity and the rest of this tick is skipped, since the entity was just discarded.
        if (michaelReleased && !isMichaelAlive() && this.getHealth() <= trueDeathThresholdHealth() && !awakenedHandOffDone) {
            awakenIntoSecondBoss(this.damageSources().generic());
            return;
        }

        if (gcd > 0) gcd--;
        if (antiOneShotTicks > 0) antiOneShotTicks--;
        if (hardIFrameTicks > 0) hardIFrameTicks--;
        if (angelCooldown > 0) angelCooldown--;
        if (dashCooldown > 0) dashCooldown--;
        if (commandCooldown > 0) commandCooldown--;
        if (skyBeamCooldown > 0) skyBeamCooldown--;
        if (spatialCooldown > 0) spatialCooldown--;
        if (fieldCooldown > 0) fieldCooldown--;
        if (lanceRainCooldown > 0) lanceRainCooldown--;
        if (prisonCooldown > 0) prisonCooldown--;
        if (heavenfallCooldown > 0) heavenfallCooldown--;
        if (trueSightCd > 0) trueSightCd--;

        cleanupAngels();
        protectAngelsFromBoss();

        LivingEntity cur = this.getTarget();
        if (cur != null && cur.isAlive() && isInvisCheeseTarget(cur)) {
            applyReveal(cur);
        }

        handleFlyingAggro();

        animHandler();
        tickPressureField();

        if (this.level() instanceof ServerLevel sl) {
            double y = this.getY() + this.getBbHeight() * 0.72D;
            sl.sendParticles(
                    ParticleTypes.ENCHANT,
                    this.getX(),
                    y,
                    this.getZ(),
                    3,
                    0.32D,
                    0.16D,
                    0.32D,
                    0.0D
            );

            // Portal and cloud particles are sent on every 4th and every 10th tick to thin them
            // out.
            if (tickCount % 4 == 0) {
                sl.sendParticles(
                        ParticleTypes.PORTAL,
                        this.getX(),
                        y,
                        this.getZ(),
                        2,
                        0.40D,
                        0.18D,
                        0.40D,
                        0.02D
                );
            }

            if (tickCount % 10 == 0) {
                sl.sendParticles(
                        ParticleTypes.CLOUD,
                        this.getX(),
                        y - 0.15D,
                        this.getZ(),
                        2,
                        0.25D,
                        0.08D,
                        0.25D,
                        0.0D
                );
            }
        }
    }

    /**
     * Each tick every summoned angel gets a short vanilla invulnerability and a cleared hurt
     * timer. The Michael and awakening checks from tick are repeated here, after tick's own
     * checks.
     */
    private void protectAngelsFromBoss() {
        if (!(this.level() instanceof ServerLevel sl)) return;

        for (UUID id : List.copyOf(angelIds)) {
            Entity e = sl.getEntity(id);
            if (e instanceof LivingEntity le && le.isAlive()) {
                le.invulnerableTime = 6;
                le.hurtTime = 0;
            }
        }

        if (michaelReleased && michaelId != null) {
            Entity m = sl.getEntity(michaelId);
            if (m == null || !m.isAlive()) {
                onMichaelKilled();
            }
        }

        if (michaelReleased && !isMichaelAlive() && this.getHealth() <= trueDeathThresholdHealth() && !awakenedHandOffDone) {
            awakenIntoSecondBoss(this.damageSources().generic());
        }
    }

    /**
     * Builds Tensura holy damage attributed to this boss; the requested bypass levels are set to
     * 1.0. The casts rely on the source implementing TensuraDamageSource.
     */
    private DamageSource holySource(boolean barrierBypass, boolean resistanceBypass) {
        DamageSource src = TensuraDamageTypes.getEntityDamageSource(this.level(), TensuraDamageTypes.HOLY_DAMAGE, this);
        TensuraDamageSource tSrc = (TensuraDamageSource) src;
        if (resistanceBypass) {
            src = tSrc.tensura$setResistanceBypassLevel(1.0F);
            tSrc = (TensuraDamageSource) src;
        }
        if (barrierBypass) src = tSrc.tensura$setBarrierBypassLevel(1.0F);
        return src;
    }

    /**
     * Takes spiritual health directly, after the dmg floor, down to no less than zero; reaching
     * zero sets health to 0 and calls die with a spiritual holy source. Any failure is swallowed.
     */
    private void hurtSpiritual(LivingEntity target, float amount) {
        try {
            amount = dmg(amount);

            IExistence ex = TensuraStorages.getExistenceFrom(target);
            ex.setSpiritualHealth(Math.max(0.0D, ex.getSpiritualHealth() - amount));
            ex.markDirty();
            if (ex.getSpiritualHealth() <= 0.0D && target.isAlive()) {
                target.setHealth(0.0F);
                target.die(((io.github.manasmods.tensura.damage.TensuraDamageSource) holySource(true, true)).tensura$setSpiritual());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Queries a cube, then keeps only entities within the sphere radius of the centre; each hit
     * also takes a quarter of the damage as spiritual damage.
     */
    private void burstNoAllies(Vec3 center, double radius, float dmg) {
        AABB box = new AABB(center.x - radius, center.y - radius, center.z - radius, center.x + radius, center.y + radius, center.z + radius);
        for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            if (e == this) continue;
            if (isAngelAlly(e)) continue;
            if (e instanceof MichaelManasEntity) continue;
            if (e.isAlliedTo(this) || this.isAlliedTo(e)) continue;
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
            if (e.position().distanceTo(center) > radius) continue;

            e.hurt(holySource(false, true), dmg(dmg));
            hurtSpiritual(e, dmg * 0.25F);
        }
    }

    /**
     * Phase 0 waits for a target. In phase 1 the first time health is at or below 66% starts the
     * regalia attack and returns; the phase moves to 2 only while no regalia attack runs, and
     * animHandler also sets phase 2 when the attack ends. If health is already at or below 33%,
     * phase 3 follows in the same call.
     */
    private void phaseHandler() {
        if (phase == 0) {
            LivingEntity t = resolveLockedTarget();
            if (t == null) t = this.getTarget();
            if (t != null && t.isAlive()) {
                phase = 1;
                roar();
                summonAngels(1);
            }
            return;
        }

        if (phase == 1 && this.getHealth() <= this.getMaxHealth() * 0.66F) {
            if (!regaliaDone) {
                regaliaDone = true;
                startRegaliaDominion();
                return;
            }

            if (atk != A_REGALIA) {
                phase = 2;
                roar();
                summonAngels(1);
            }
        }

        if (phase == 2 && this.getHealth() <= this.getMaxHealth() * 0.33F) {
            phase = 3;
            roar();
            summonAngels(1);
        }
    }

    /**
     * Three particle rings at radii 1.8, 3.2 and 4.6, each with 20 points, offset 9 degrees per
     * ring.
     */
    private void roar() {
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 5.5F, 0.8F);
        if (this.level() instanceof ServerLevel sl) {
            double y = this.getY() + this.getBbHeight() * 0.55;
            sl.sendParticles(ParticleTypes.FLASH, this.getX(), y, this.getZ(), 8, 1.0, 1.0, 1.0, 0.0);
            sl.sendParticles(ModParticles.DEATHSHINE.get(), this.getX(), y, this.getZ(), 70, 1.6, 1.0, 1.6, 0.0);
            sl.sendParticles(ModParticles.DEATH_ENERGY_LIGHTNING.get(), this.getX(), y, this.getZ(), 90, 1.8, 1.2, 1.8, 0.0);

            for (int ring = 0; ring < 3; ring++) {
                double r = 1.8 + ring * 1.4;
                for (int deg = 0; deg < 360; deg += 18) {
                    double a = Math.toRadians(deg + ring * 9.0);
                    double px = this.getX() + Math.cos(a) * r;
                    double pz = this.getZ() + Math.sin(a) * r;
                    sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), px, y + ring * 0.2, pz, 1, 0.0, 0.12, 0.0, 0.0);
                }
            }
        }
    }

    /**
     * Only sets up the attack; animHandler plays the windup each tick, applies the impact at animT
     * 50 and ends at 72. gcd is cleared and a short hard invulnerability covers the start.
     */
    private void startRegaliaDominion() {
        if (!(this.level() instanceof ServerLevel sl)) return;

        atk = A_REGALIA;
        animT = 0;
        gcd = 0;
        hardIFrameTicks = Math.max(hardIFrameTicks, 10);
        regaliaCenter = this.position().add(0.0, this.getBbHeight() * 0.5, 0.0);

        sl.playSound(null, this.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 3.2F, 0.55F);
        sl.sendParticles(ParticleTypes.FLASH, this.getX(), this.getY() + 1.2, this.getZ(), 10, 1.0, 1.0, 1.0, 0.0);
        sl.sendParticles(ModParticles.DEATHSHINE.get(), this.getX(), this.getY() + 1.2, this.getZ(), 28, 1.0, 1.0, 1.0, 0.0);
    }

    /**
     * The ring radius grows 0.12 per tick, reaching 9.0 at the impact tick 50. Each of the 4 rings
     * has 26 points, and the lightning test (deg + r) % 28 only passes on ring 0, at every other
     * point.
     */
    private void regaliaWindupParticles(ServerLevel sl) {
        double cx = regaliaCenter.x;
        double cy = regaliaCenter.y;
        double cz = regaliaCenter.z;

        int rings = 4;
        double baseR = 3.0 + animT * 0.12;
        for (int r = 0; r < rings; r++) {
            double rr = baseR + r * 1.6;
            for (int deg = 0; deg < 360; deg += 14) {
                double a = Math.toRadians(deg + (sl.getGameTime() % 360));
                double px = cx + Math.cos(a) * rr;
                double pz = cz + Math.sin(a) * rr;
                double py = cy + Mth.sin(sl.getGameTime() * 0.1F + r) * 0.6F;

                sl.sendParticles(new DustParticleOptions(new Vector3f(1.0F, 0.95F, 0.20F), 1.9F), px, py, pz, 1, 0.0, 0.02, 0.0, 0.0);
                sl.sendParticles(ModParticles.DEATHSHINE.get(), px, py, pz, 1, 0.0, 0.0, 0.0, 0.0);

                if ((deg + r) % 28 == 0) {
                    sl.sendParticles(ModParticles.DEATH_ENERGY_LIGHTNING.get(), px, py + 0.15, pz, 1, 0.0, 0.0, 0.0, 0.0);
                }
            }
        }

        for (int i = 0; i < 14; i++) {
            double ang = sl.random.nextDouble() * Math.PI * 2.0;
            double rr = 1.0 + sl.random.nextDouble() * (baseR + 1.8);
            double px = cx + Math.cos(ang) * rr;
            double pz = cz + Math.sin(ang) * rr;
            double py = cy + 0.4 + sl.random.nextDouble() * 1.5;
            sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), px, py, pz, 1, 0.0, 0.24, 0.0, 0.0);
        }
    }

    /**
     * Adds the effect holder for a registry entry; a null or failing entry is skipped.
     */
    private static void tryAdd(List<net.minecraft.core.Holder<MobEffect>> out, RegistrySupplier<MobEffect> ro) {
        try {
            if (ro != null) out.add(TensuraMobEffects.getReference(ro));
        } catch (Throwable ignored) {
        }
    }

    private static List<net.minecraft.core.Holder<MobEffect>> regaliaBadEffects() {
        List<net.minecraft.core.Holder<MobEffect>> out = new ArrayList<>();
        tryAdd(out, TensuraMobEffects.MAGIC_INTERFERENCE);
        tryAdd(out, TensuraMobEffects.MOVEMENT_INTERFERENCE);
        tryAdd(out, TensuraMobEffects.OPPRESSION);
        tryAdd(out, TensuraMobEffects.SPATIAL_BLOCKADE);
        tryAdd(out, TensuraMobEffects.CURSE);
        tryAdd(out, TensuraMobEffects.FEAR);
        tryAdd(out, TensuraMobEffects.PARALYSIS);
        return out;
    }

    /**
     * Resets the target's Tensura effects first, then applies the seven listed effects plus
     * anti-skill at amplifier 2, each without particles but with an icon; each add is guarded on
     * its own.
     */
    private void applyRegaliaAll(LivingEntity e, int dur, int amp) {
        try {
            TensuraStorages.resetEffect(e);
        } catch (Throwable ignored) {
        }

        for (net.minecraft.core.Holder<MobEffect> eff : regaliaBadEffects()) {
            if (eff == null) continue;
            try {
                e.addEffect(new MobEffectInstance(eff, dur, amp, false, false, true));
            } catch (Throwable ignored) {
            }
        }

        try {
            e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), dur, 2, false, false, true));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Affects every non-ally within 30 blocks of the fixed centre: effects for 100 ticks, motion
     * stopped, then burstNoAllies deals 950 holy damage plus spiritual damage through its own
     * filters.
     */
    private void regaliaImpact(ServerLevel sl) {
        float radius = 30.0F;

        sl.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 3.6F, 0.55F);
        sl.sendParticles(ParticleTypes.FLASH, regaliaCenter.x, regaliaCenter.y, regaliaCenter.z, 10, 1.2, 1.2, 1.2, 0.0);
        sl.sendParticles(ModParticles.DEATHSHINE.get(), regaliaCenter.x, regaliaCenter.y, regaliaCenter.z, 210, 3.0, 1.5, 3.0, 0.0);
        sl.sendParticles(ModParticles.DEATH_ENERGY_LIGHTNING.get(), regaliaCenter.x, regaliaCenter.y, regaliaCenter.z, 140, 3.2, 1.6, 3.2, 0.0);
        sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), regaliaCenter.x, regaliaCenter.y + 0.4, regaliaCenter.z, 110, 0.6, 0.2, 0.6, 0.0);

        for (int ring = 0; ring < 7; ring++) {
            double r = 2.2 + ring * 2.7;
            for (int deg = 0; deg < 360; deg += 9) {
                double a = Math.toRadians(deg + ring * 4.0);
                double px = regaliaCenter.x + Math.cos(a) * r;
                double pz = regaliaCenter.z + Math.sin(a) * r;
                double py = regaliaCenter.y + 0.15 + ring * 0.06;
                sl.sendParticles(ModParticles.DEATHSHINE.get(), px, py, pz, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }

        AABB box = new AABB(regaliaCenter.x - radius, regaliaCenter.y - radius, regaliaCenter.z - radius, regaliaCenter.x + radius, regaliaCenter.y + radius, regaliaCenter.z + radius);
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, box, x -> x != null && x.isAlive())) {
            if (e == this) continue;
            if (isAngelAlly(e)) continue;
            if (e instanceof MichaelManasEntity) continue;
            if (this.isAlliedTo(e) || e.isAlliedTo(this)) continue;
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
            if (e.position().distanceTo(regaliaCenter) > radius) continue;

            applyRegaliaAll(e, 100, 1);
            e.setDeltaMovement(Vec3.ZERO);
            e.hurtMarked = true;
        }

        burstNoAllies(regaliaCenter, radius, 950.0F);
    }

    /**
     * Timeline per attack in animT ticks: regalia impact 50 and end 72, dash 6 and 10 and end 16,
     * command 8 and end 18, field 8 and end 18, spatial pulses 8 to 28 and end 32, sky beam 8 with
     * strikes from 9, lance 14 and end 32, prison 10 and end 26, heavenfall 12 and end 28.
     */
    private void animHandler() {
        if (atk == A_NONE) return;
        animT++;

        LivingEntity t = getTarget();
        if (t != null && t.isAlive()) {
            this.getLookControl().setLookAt(t, 85.0F, 85.0F);
        }

        if (atk == A_REGALIA) {
            if (this.level() instanceof ServerLevel sl) {
                regaliaWindupParticles(sl);
                if (animT == 50) {
                    regaliaImpact(sl);
                }
            }
            // The end of the regalia attack forces phase 2 with its roar and summon, and sets a
            // longer gcd of 34 instead of calling endAtk.
            if (animT >= 72) {
                atk = A_NONE;
                animT = 0;
                gcd = 34;
                phase = 2;
                roar();
                summonAngels(1);
            }
            return;
        }

        if (atk == A_DASH) {
            if (animT == 6) dashStrike();
            // From phase 2 on a second strike follows at tick 10; its cooldown is cleared first so
            // dashStrike does not refuse it.
            if (animT == 10 && phase >= 2) { dashCooldown = 0; dashStrike(); }
            if (animT >= 16) endAtk();
            return;
        }

        if (atk == A_COMMAND) {
            if (animT == 8) commandPulse();
            if (animT >= 18) endAtk();
            return;
        }

        if (atk == A_FIELD) {
            if (animT == 8) pressureField();
            if (animT >= 18) endAtk();
            return;
        }

        if (atk == A_SPATIAL) {
            // Called once per tick for 21 pulses; the cooldown and the opening sounds are handled
            // only at the first pulse.
            if (animT >= 8 && animT <= 28) castSpatialSlasher();
            if (animT >= 32) endAtk();
            return;
        }

        if (atk == A_SKY_BEAM) {
            if (animT == 8) {
                // If the beam cannot start, because of cooldown or a missing target, the attack is
                // dropped with a short gcd of 10.
                if (!castSkyJudgementBeam()) {
                    atk = A_NONE;
                    animT = 0;
                    gcd = 10;
                    return;
                }
            }
            if (animT >= 9 && skyJudgementTicks > 0) tickSkyJudgementBeam();
            // Ends when the beam runs out after tick 9, or at tick 120 at the latest.
            if (animT >= 120 || (animT >= 9 && skyJudgementTicks <= 0)) endAtk();
            return;
        }

        if (atk == A_LANCE_RAIN) {
            if (animT == 14) castCelestialLanceRain();
            if (animT >= 32) endAtk();
            return;
        }

        if (atk == A_PRISON) {
            if (animT == 10) castSolarPrison();
            if (animT >= 26) endAtk();
            return;
        }

        if (atk == A_HEAVENFALL) {
            if (animT == 12) castHeavenfallBurst();
            if (animT >= 28) endAtk();
            return;
        }
    }

    /**
     * The gap before the next attack shrinks with phase: 16, 12, then 8 ticks.
     */
    private void endAtk() {
        atk = A_NONE;
        animT = 0;
        gcd = phase >= 3 ? 8 : (phase == 2 ? 12 : 16);
    }

    /**
     * Base melee damage scaled by phase; a base of 500 gives 500, 625 or 800, then floored by dmg.
     */
    private float hit() {
        float mult = phase >= 3 ? 1.60F : (phase == 2 ? 1.25F : 1.00F);
        return dmg(cfgFloat(cfg().baseHitDamage) * mult);
    }

    /**
     * Teleports to a point 2 blocks short of the target along the line from the boss, raised to at
     * least one block above the heightmap there. For example, from (0,64,0) toward a target at
     * (10,64,0), dashTo is (8,64,0). Entities in the inflated box then take holy damage, spiritual
     * damage and knockback.
     */
    private void dashStrike() {
        LivingEntity t = this.getTarget();
        if (t == null || !t.isAlive()) return;
        if (dashCooldown > 0) return;
        dashCooldown = (phase >= 3) ? cfg().dashCooldownPhaseThree.get() : cfg().dashCooldownPhaseOneTwo.get();

        Vec3 from = this.position();
        Vec3 to = t.position();
        Vec3 dir = to.subtract(from);
        // The length is floored at 1 so a target on top of the boss gives no division by zero; the
        // offset then shrinks to the raw distance.
        double len = Math.max(1.0, dir.length());
        Vec3 n = dir.scale(1.0 / len);
        Vec3 dashTo = to.subtract(n.scale(2.0));

        double y = this.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(dashTo.x), Mth.floor(dashTo.z));
        dashTo = new Vec3(dashTo.x, Math.max(y + 1.0, dashTo.y), dashTo.z);

        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 2.8F, 0.85F);
        this.teleportTo(dashTo.x, dashTo.y, dashTo.z);

        if (this.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.FLASH, dashTo.x, dashTo.y + 1.0, dashTo.z, 3, 0.4, 0.4, 0.4, 0.0);
            sl.sendParticles(ModParticles.DEATH_ENERGY_LIGHTNING.get(), dashTo.x, dashTo.y + 1.0, dashTo.z, 30, 1.0, 0.7, 1.0, 0.0);
            sl.sendParticles(ModParticles.DEATHSHINE.get(), dashTo.x, dashTo.y + 1.0, dashTo.z, 18, 0.9, 0.6, 0.9, 0.0);
            for (int deg = 0; deg < 360; deg += 20) {
                double a = Math.toRadians(deg);
                double px = dashTo.x + Math.cos(a) * 1.8;
                double pz = dashTo.z + Math.sin(a) * 1.8;
                sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), px, dashTo.y + 0.25, pz, 1, 0.0, 0.20, 0.0, 0.0);
            }
        }

        AABB hitBox = this.getBoundingBox().inflate(4.3D, 2.7D, 4.3D);
        for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class, hitBox, ent -> ent.isAlive() && !ent.isAlliedTo(this))) {
            if (e == this) continue;
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
            if (isAngelAlly(e) || e instanceof MichaelManasEntity || this.isAlliedTo(e) || e.isAlliedTo(this)) continue;

            e.hurt(holySource(false, true), dmg(cfgFloat(cfg().dashHitDamage) * (phase >= 3 ? 1.55F : 1.10F)));
            hurtSpiritual(e, cfgFloat(cfg().dashHitDamage) * 0.20F);
            SkillHelper.knockBack(this, e, 2.0F);
        }
    }

    /**
     * Only starts the column: its head begins 218 blocks above the centre and ends 3 below it.
     * Damage and effects come once, at the impact in tickPressureField.
     */
    private void pressureField() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        if (fieldCooldown > 0) return;
        if (pressureFieldActive) return;

        fieldCooldown = cfg().pressureFieldCooldownTicks.get();
        pressureFieldCenter = this.position().add(0.0, this.getBbHeight() * 0.56, 0.0);
        pressureFieldStartY = pressureFieldCenter.y + 218.0;
        pressureFieldBottomY = pressureFieldCenter.y - 3.0;
        pressureFieldTicks = 0;
        pressureFieldDuration = cfg().pressureFieldDurationTicks.get();
        pressureFieldImpactDone = false;
        pressureFieldActive = true;

        sl.playSound(null, this.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 4.8F, 0.42F);
        sl.playSound(null, this.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.HOSTILE, 3.8F, 0.56F);

        // Scatters 220 particles in a 3.2-block disc at the column's top; the square root keeps
        // the points evenly spread over the area instead of bunched at the centre.
        for (int i = 0; i < 220; i++) {
            double ang = sl.random.nextDouble() * Math.PI * 2.0;
            double rr = Math.sqrt(sl.random.nextDouble()) * 3.2;
            double px = pressureFieldCenter.x + Math.cos(ang) * rr;
            double pz = pressureFieldCenter.z + Math.sin(ang) * rr;
            sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), px, pressureFieldStartY + sl.random.nextDouble() * 4.0, pz, 1, 0.0, 0.95, 0.0, 0.0);
            if (i % 4 == 0) {
                sl.sendParticles(ModParticles.DEATHSHINE.get(), px, pressureFieldStartY + sl.random.nextDouble() * 4.0, pz, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * Hits every non-ally within 24 blocks: Tensura effects are reset, then anti-skill, silence
     * and magic interference are applied before holy and spiritual damage.
     */
    private void commandPulse() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        if (commandCooldown > 0) return;
        commandCooldown = cfg().commandCooldownTicks.get();
        AABB box = this.getBoundingBox().inflate(24.0D);

        sl.sendParticles(ModParticles.DEATHSHINE.get(), this.getX(), this.getY() + 1.0, this.getZ(), 160, 3.0, 1.2, 3.0, 0.0);
        sl.sendParticles(ModParticles.DEATH_ENERGY_LIGHTNING.get(), this.getX(), this.getY() + 1.0, this.getZ(), 90, 3.2, 1.1, 3.2, 0.0);
        sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), this.getX(), this.getY() + 1.0, this.getZ(), 80, 1.0, 0.4, 1.0, 0.0);

        for (int ring = 0; ring < 5; ring++) {
            double r = 2.2 + ring * 3.0;
            double y = this.getY() + 0.4 + ring * 0.2;
            for (int deg = 0; deg < 360; deg += 12) {
                double a = Math.toRadians(deg + ring * 8.0);
                double px = this.getX() + Math.cos(a) * r;
                double pz = this.getZ() + Math.sin(a) * r;
                sl.sendParticles(ModParticles.DEATHSHINE.get(), px, y, pz, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }

        for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class, box, ent -> ent.isAlive())) {
            if (e == this) continue;
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
            if (e instanceof MichaelManasEntity) continue;
            if (isAngelAlly(e)) continue;
            if (this.isAlliedTo(e) || e.isAlliedTo(this)) continue;

            try {
                TensuraStorages.resetEffect(e);
            } catch (Throwable ignored) {
            }
            try {
                e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 85, 2, false, false, true));
            } catch (Throwable ignored) {
            }
            try {
                e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE), 85, 1, false, false, true));
            } catch (Throwable ignored) {
            }
            try {
                e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), 70, 1, false, false, true));
            } catch (Throwable ignored) {
            }

            e.hurt(holySource(false, true), dmg(cfgFloat(cfg().commandBurstDamage)));
            hurtSpiritual(e, cfgFloat(cfg().commandBurstSpiritualDamage));
        }
    }

    /**
     * Iterates over a copy so ids can be removed from angelIds during the loop.
     */
    private void cleanupAngels() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        for (UUID id : List.copyOf(angelIds)) {
            Entity e = sl.getEntity(id);
            if (e == null || !e.isAlive()) {
                angelIds.remove(id);
            }
        }
    }

    /**
     * How many angels appear depends on how many are alive: with none or one, the configured
     * chance gives 1 and otherwise 2; with two there is an 18% chance of 1; with three or more,
     * none. The result is then capped by requested and by the configured maximum, and every call
     * in this class passes 1, so at most one angel appears per call.
     */
    private void summonAngels(int requested) {
        if (!(this.level() instanceof ServerLevel sl)) return;
        if (angelCooldown > 0) return;
        cleanupAngels();

        int alive = angelIds.size();
        if (alive >= cfg().maxAngels.get()) return;

        LivingEntity target = resolveLockedTarget();
        if (target == null) target = this.getTarget();
        if (target == null || !target.isAlive()) return;

        int want = Math.min(requested, cfg().maxAngels.get() - alive);
        if (want <= 0) return;

        int count = 0;
        if (alive == 0) {
            count = random.nextFloat() < cfg().summonAngelChanceWhenNone.get() ? 1 : 2;
        } else if (alive == 1) {
            count = random.nextFloat() < cfg().summonAngelChanceWhenOne.get() ? 1 : 2;
        } else if (alive == 2) {
            count = random.nextFloat() < 0.18F ? 1 : 0;
        }

        count = Math.min(count, want);
        if (count <= 0) return;

        // The cooldown starts only when at least one angel will be spawned.
        angelCooldown = phase >= 3 ? cfg().angelCooldownPhaseThree.get() : cfg().angelCooldownPhaseOneTwo.get();

        for (int i = 0; i < count; i++) {
            FeldwayAngelEntity a = ModEntityTypes.FELDWAY_ANGEL.get().create(sl);
            if (a == null) continue;

            // Angels are placed by slot around the boss, a third of a turn apart, 8 or more blocks
            // out and 6 or more blocks up, and each is given the current target.
            double ang = (Math.PI * 2.0) * ((alive + i) / 3.0);
            double r = 8.0 + i;
            double px = this.getX() + Math.cos(ang) * r;
            double pz = this.getZ() + Math.sin(ang) * r;
            double py = this.getY() + 6.0 + i;
            a.moveTo(px, py, pz, this.getYRot(), 0.0F);
            a.setMaster(this);
            a.setTarget(target);

            sl.addFreshEntity(a);
            // The id is stored even if the add failed; the next cleanupAngels drops it when the
            // level has no such entity.
            angelIds.add(a.getUUID());
            sl.sendParticles(ParticleTypes.FLASH, px, py + 0.5, pz, 1, 0.0, 0.0, 0.0, 0.0);
            sl.sendParticles(ModParticles.DEATHSHINE.get(), px, py + 0.5, pz, 18, 0.7, 0.7, 0.7, 0.0);
            sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), px, py + 0.5, pz, 12, 0.35, 0.22, 0.35, 0.0);
        }
    }

    /**
     * Expands a ring from the boss over 20 ticks and hits only entities whose centre lies in a
     * shell 1.85 blocks thick just inside the current radius. For example, with a maximum of 20 at
     * pulse 10, progress 0.5 eases to 0.75 and the radius is 15.
     */
    private void castSpatialSlasher() {
        if (!(this.level() instanceof ServerLevel sl)) return;

        boolean mastered = phase >= 3;
        int pulseAge = animT - 8;
        if (pulseAge < 0 || pulseAge > 20) return;

        if (pulseAge == 0) {
            if (spatialCooldown > 0) return;
            spatialCooldown = cfg().spatialCooldownTicks.get();

            sl.playSound(null, this.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.HOSTILE, 3.3F, 0.65F);
            sl.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2.8F, 1.20F);
            sl.playSound(null, this.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.4F, 0.85F);
            sl.sendParticles(ParticleTypes.FLASH, this.getX(), this.getY() + this.getBbHeight() * 0.45, this.getZ(), 8, 0.9, 0.5, 0.9, 0.0);
            sl.sendParticles(ModParticles.DEATH_ENERGY_LIGHTNING.get(), this.getX(), this.getY() + this.getBbHeight() * 0.45, this.getZ(), 44, 1.2, 0.7, 1.2, 0.0);
        }

        float maxRadius = mastered ? cfgFloat(cfg().spatialRadiusMastered) : cfgFloat(cfg().spatialRadius);
        float damage = mastered ? cfgFloat(cfg().spatialDamageMastered) : cfgFloat(cfg().spatialDamage);
        float spirit = mastered ? cfgFloat(cfg().spatialSpiritualDamageMastered) : cfgFloat(cfg().spatialSpiritualDamage);

        Vec3 center = this.position().add(0.0, this.getBbHeight() * 0.45, 0.0);
        float progress = pulseAge / 20.0F;
        // Ease-out curve: the ring grows fast at first and slows near its full radius; the radius
        // never drops below 1.5.
        float eased = 1.0F - (1.0F - progress) * (1.0F - progress);
        float currentRadius = Math.max(1.5F, maxRadius * eased);

        spawnDeathEnergyLightningBurst(sl, center, currentRadius, Math.max(18, (int) (currentRadius * 5.0F)), center.y + currentRadius * 0.10D);
        spawnDeathEnergyLightningBurst(sl, center, currentRadius * 0.78F, Math.max(14, (int) (currentRadius * 4.0F)), center.y + currentRadius * 0.18D);
        spawnDeathEnergyLightningBurst(sl, center, currentRadius * 0.56F, Math.max(10, (int) (currentRadius * 3.0F)), center.y + currentRadius * 0.24D);

        if (pulseAge % 2 == 0) {
            spawnDeathEnergyLightningCracks(sl, center, currentRadius, mastered ? 8 : 6);
        }

        int smokePoints = mastered ? 16 : 12;
        for (int i = 0; i < smokePoints; i++) {
            double ang = (Math.PI * 2.0 / (double) smokePoints) * i + pulseAge * 0.12D;
            double px = center.x + Math.cos(ang) * Math.max(0.9D, currentRadius * 0.86D);
            double pz = center.z + Math.sin(ang) * Math.max(0.9D, currentRadius * 0.86D);
            sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), px, center.y + 0.15 + sl.random.nextDouble() * 0.50, pz, 1, 0.0, 0.14, 0.0, 0.0);
        }

        sl.sendParticles(ModParticles.DEATHSHINE.get(), center.x, center.y + 0.8, center.z, mastered ? 20 : 12, currentRadius * 0.15D, 0.45D, currentRadius * 0.15D, 0.0);

        float shellThickness = 1.85F;
        AABB box = new AABB(
                center.x - currentRadius - 2.5,
                center.y - 3.0,
                center.z - currentRadius - 2.5,
                center.x + currentRadius + 2.5,
                center.y + currentRadius * 0.60 + 3.0,
                center.z + currentRadius + 2.5
        );

        List<Entity> ents = this.level().getEntities(this, box, e -> e instanceof LivingEntity le && le.isAlive() && le != this);
        for (Entity e : ents) {
            LivingEntity target = (LivingEntity) e;
            if (target.isAlliedTo(this) || this.isAlliedTo(target)) continue;
            if (target instanceof MichaelManasEntity) continue;
            if (isAngelAlly(target)) continue;
            if (target instanceof Player p && (p.isCreative() || p.isSpectator())) continue;

            Vec3 tCenter = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            double dist = tCenter.distanceTo(center);
            if (dist > currentRadius || dist < (currentRadius - shellThickness)) continue;

            // The boss's tick is stored in the target's persistent data so a target is hit at most
            // once per tick by this attack.
            CompoundTag tag = target.getPersistentData();
            int lastHitTick = tag.getInt("FeldwayDeathEnergyLightningTick");
            int now = this.tickCount;
            if (lastHitTick == now) continue;
            tag.putInt("FeldwayDeathEnergyLightningTick", now);

            try {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), mastered ? 90 : 70, mastered ? 2 : 1, false, false, true));
            } catch (Throwable ignored) {
            }
            try {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), mastered ? 90 : 70, 1, false, false, true));
            } catch (Throwable ignored) {
            }
            try {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), mastered ? 80 : 60, 0, false, false, true));
            } catch (Throwable ignored) {
            }
            try {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION), mastered ? 80 : 55, 1, false, false, true));
            } catch (Throwable ignored) {
            }

            target.hurt(holySource(true, true), dmg(damage));
            hurtSpiritual(target, spirit);

            // Pushes targets outward from the centre with a small upward lift; a target standing
            // at the centre is not pushed.
            Vec3 knock = target.position().subtract(center);
            if (knock.lengthSqr() > 0.001) {
                Vec3 n = knock.normalize();
                target.push(n.x * 1.35, 0.22, n.z * 1.35);
                target.hurtMarked = true;
            }
        }
    }

    /**
     * Returns false without spending the cooldown if the level is not a server, the beam is
     * cooling down or there is no live target. On success it fixes the centre at the target's
     * mid-body and the beam lasts the configured number of charge ticks.
     */
    private boolean castSkyJudgementBeam() {
        if (!(this.level() instanceof ServerLevel sl)) return false;
        if (skyBeamCooldown > 0) return false;

        LivingEntity t = this.getTarget();
        if (t == null || !t.isAlive()) return false;

        skyBeamCooldown = cfg().skyBeamCooldownTicks.get();
        skyJudgementCenter = t.position().add(0.0, t.getBbHeight() * 0.5, 0.0);
        skyJudgementRadius = phase >= 3 ? cfgFloat(cfg().skyJudgementRadiusPhaseThree) : cfgFloat(cfg().skyJudgementRadius);
        skyJudgementDamage = phase >= 3 ? cfgFloat(cfg().skyJudgementDamagePhaseThree) : cfgFloat(cfg().skyJudgementDamage);
        skyJudgementSpirit = phase >= 3 ? cfgFloat(cfg().skyJudgementSpiritualDamagePhaseThree) : cfgFloat(cfg().skyJudgementSpiritualDamage);
        skyJudgementTicks = cfg().skyBeamChargeTicks.get();

        sl.playSound(null, this.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 4.5F, 0.55F);
        sl.playSound(null, this.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.HOSTILE, 4.0F, 0.65F);
        sl.sendParticles(ParticleTypes.FLASH, skyJudgementCenter.x, skyJudgementCenter.y + 1.0, skyJudgementCenter.z, 18, 3.0, 1.8, 3.0, 0.0);
        sl.sendParticles(ModParticles.DEATHSHINE.get(), skyJudgementCenter.x, skyJudgementCenter.y + 12.0, skyJudgementCenter.z, 210, skyJudgementRadius * 0.28, 12.0, skyJudgementRadius * 0.28, 0.0);
        sl.sendParticles(ModParticles.DEATH_ENERGY_LIGHTNING.get(), skyJudgementCenter.x, skyJudgementCenter.y + 12.0, skyJudgementCenter.z, 150, skyJudgementRadius * 0.24, 12.0, skyJudgementRadius * 0.24, 0.0);
        return true;
    }

    /**
     * Drops the configured number of strikes at random points inside a disc around the target; the
     * square root spreads them evenly by area. Each strike hits a column 2.4 blocks wide from 2
     * below to 9 above the target's feet.
     */
    private void castCelestialLanceRain() {
        if (!(this.level() instanceof ServerLevel sl)) return;

        if (lanceRainCooldown > 0) return;

        LivingEntity t = this.getTarget();
        if (t == null || !t.isAlive()) return;

        lanceRainCooldown = cfg().lanceRainCooldownTicks.get();
        Vec3 center = t.position();
        float radius = phase >= 3 ? cfgFloat(cfg().lanceRainRadiusPhaseThree) : cfgFloat(cfg().lanceRainRadius);
        int strikes = phase >= 3 ? cfg().lanceRainStrikesPhaseThree.get() : cfg().lanceRainStrikes.get();

        sl.playSound(null, this.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3.2F, 1.25F);
        sl.playSound(null, this.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.HOSTILE, 2.7F, 0.90F);

        for (int i = 0; i < strikes; i++) {
            double ang = sl.random.nextDouble() * Math.PI * 2.0;
            double rr = Math.sqrt(sl.random.nextDouble()) * radius;
            double sx = center.x + Math.cos(ang) * rr;
            double sz = center.z + Math.sin(ang) * rr;
            double topY = center.y + 34.0 + sl.random.nextDouble() * 8.0;
            spawnDeathshineColumn(sl, sx, topY, sz, phase >= 3 ? 20 : 16, 1.20);

            for (int j = 0; j < 5; j++) {
                sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), sx, center.y + 0.5 + j * 0.8, sz, 2, 0.12, 0.06, 0.12, 0.0);
            }
            sl.sendParticles(ParticleTypes.FLASH, sx, center.y + 0.3, sz, 1, 0.0, 0.0, 0.0, 0.0);
            sl.sendParticles(ModParticles.DEATH_ENERGY_LIGHTNING.get(), sx, center.y + 6.0, sz, 10, 0.18, 3.2, 0.18, 0.0);

            AABB hit = new AABB(sx - 1.2, center.y - 2.0, sz - 1.2, sx + 1.2, center.y + 9.0, sz + 1.2);
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, hit, LivingEntity::isAlive)) {
                if (e == this) continue;
                if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
                if (e instanceof MichaelManasEntity) continue;
                if (isAngelAlly(e)) continue;
                if (this.isAlliedTo(e) || e.isAlliedTo(this)) continue;

                e.hurt(holySource(true, true), dmg(phase >= 3 ? cfgFloat(cfg().lanceRainDamagePhaseThree) : cfgFloat(cfg().lanceRainDamage)));
                hurtSpiritual(e, phase >= 3 ? cfgFloat(cfg().lanceRainSpiritualDamagePhaseThree) : cfgFloat(cfg().lanceRainSpiritualDamage));
            }
        }
    }

    /**
     * Damages and slows every non-ally in a box around the target's mid-body, sized by the
     * configured radius and reaching 3 blocks down and 4 up; the rings are 3 layers of 36
     * particles each.
     */
    private void castSolarPrison() {
        if (!(this.level() instanceof ServerLevel sl)) return;

        if (prisonCooldown > 0) return;

        LivingEntity t = this.getTarget();
        if (t == null || !t.isAlive()) return;

        prisonCooldown = cfg().prisonCooldownTicks.get();
        Vec3 center = t.position().add(0.0, t.getBbHeight() * 0.5, 0.0);
        float radius = cfgFloat(cfg().solarPrisonRadius);

        for (int ring = 0; ring < 3; ring++) {
            double y = center.y - 1.0 + ring * 2.0;
            for (int deg = 0; deg < 360; deg += 10) {
                double a = Math.toRadians(deg);
                double px = center.x + Math.cos(a) * radius;
                double pz = center.z + Math.sin(a) * radius;
                sl.sendParticles(ModParticles.DEATHSHINE.get(), px, y, pz, 1, 0.0, 0.0, 0.0, 0.0);
                sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), px, y, pz, 1, 0.0, 0.08, 0.0, 0.0);
            }
        }

        for (int deg = 0; deg < 360; deg += 18) {
            double a = Math.toRadians(deg + tickCount * 8.0);
            double px = center.x + Math.cos(a) * 2.1;
            double pz = center.z + Math.sin(a) * 2.1;
            sl.sendParticles(ModParticles.DEATH_ENERGY_LIGHTNING.get(), px, center.y + 0.8, pz, 1, 0.0, 0.0, 0.0, 0.0);
        }

        AABB box = new AABB(center.x - radius, center.y - 3.0, center.z - radius, center.x + radius, center.y + 4.0, center.z + radius);
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            if (e == this) continue;
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
            if (e instanceof MichaelManasEntity) continue;
            if (isAngelAlly(e)) continue;
            if (this.isAlliedTo(e) || e.isAlliedTo(this)) continue;

            try {
                e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), 90, 1, false, false, true));
            } catch (Throwable ignored) {
            }
            try {
                e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 90, 1, false, false, true));
            } catch (Throwable ignored) {
            }
            e.hurt(holySource(false, true), dmg(phase >= 3 ? cfgFloat(cfg().solarPrisonDamagePhaseThree) : cfgFloat(cfg().solarPrisonDamage)));
            hurtSpiritual(e, cfgFloat(cfg().solarPrisonSpiritualDamage));
        }
    }

    /**
     * A radius of 11, or 15 in phase 3, around the boss. burstNoAllies deals the damage first,
     * then a second pass over the same sphere adds oppression and knockback.
     */
    private void castHeavenfallBurst() {
        if (!(this.level() instanceof ServerLevel sl)) return;

        if (heavenfallCooldown > 0) return;
        heavenfallCooldown = cfg().heavenfallCooldownTicks.get();

        Vec3 center = this.position().add(0.0, this.getBbHeight() * 0.5, 0.0);
        float radius = phase >= 3 ? 15.0F : 11.0F;

        sl.playSound(null, this.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.8F, 0.65F);
        sl.playSound(null, this.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2.8F, 0.70F);
        sl.sendParticles(ModParticles.DEATHSHINE.get(), center.x, center.y, center.z, 180, 2.8, 1.7, 2.8, 0.0);
        sl.sendParticles(ModParticles.DEATH_ENERGY_LIGHTNING.get(), center.x, center.y, center.z, 130, 2.4, 1.5, 2.4, 0.0);
        sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), center.x, center.y + 0.2, center.z, 90, 0.7, 0.12, 0.7, 0.0);
        sl.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 6, 0.8, 0.8, 0.8, 0.0);

        for (int ring = 0; ring < 6; ring++) {
            double r = 1.6 + ring * (radius / 6.0);
            double y = center.y + 0.08 * ring;
            for (int deg = 0; deg < 360; deg += 10) {
                double a = Math.toRadians(deg + ring * 5.0);
                double px = center.x + Math.cos(a) * r;
                double pz = center.z + Math.sin(a) * r;
                sl.sendParticles(ModParticles.DEATHSHINE.get(), px, y, pz, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }

        burstNoAllies(center, radius, phase >= 3 ? 1600.0F : 1050.0F);
        AABB box = new AABB(center.x - radius, center.y - radius, center.z - radius, center.x + radius, center.y + radius, center.z + radius);
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            if (e == this) continue;
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
            if (e instanceof MichaelManasEntity) continue;
            if (isAngelAlly(e)) continue;
            if (this.isAlliedTo(e) || e.isAlliedTo(this)) continue;
            if (e.position().distanceTo(center) > radius) continue;
            try {
                e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION), 50, 1, false, false, true));
            } catch (Throwable ignored) {
            }
            SkillHelper.knockBack(this, e, 2.4F);
        }
    }

    /**
     * Non-living targets fall back to vanilla melee. Living targets pass the usual filters and
     * take holy damage from hit plus a fifth of it as spiritual damage; the vanilla melee path is
     * not used.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        if (!(target instanceof LivingEntity le)) return super.doHurtTarget(target);
        if (le == this) return false;
        if (le instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        if (le instanceof MichaelManasEntity) return false;
        if (isAngelAlly(le)) return false;
        if (this.isAlliedTo(le) || le.isAlliedTo(this)) return false;

        float dmg = hit();
        boolean ok = le.hurt(holySource(false, true), dmg);
        hurtSpiritual(le, dmg * 0.20F);
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 2.0F, 0.9F);
        return ok;
    }

    /**
     * Runs every server tick with the current or locked target. Without one the boss lands and
     * regains gravity. It flies when the target is over 4 blocks away or 1.5 blocks above it, or
     * from phase 2 on, orbiting the target or diving to a point behind its line of sight, and
     * swings in melee range when no attack runs and gcd is zero.
     */
    private void handleFlyingAggro() {
        LivingEntity t = resolveLockedTarget();
        if (t == null) t = this.getTarget();
        if (t == null || !t.isAlive()) {
            if (isFlyingMode() && this.onGround()) switchNavigator(true);
            this.setNoGravity(false);
            return;
        }

        double dist = this.distanceTo(t);
        boolean shouldFly = dist > 4.0 || t.getY() > this.getY() + 1.5 || phase >= 2;

        // Ground chase within 4 blocks in phase 1; the switch back to the ground move control
        // waits until the boss touches the ground.
        if (!shouldFly) {
            if (isFlyingMode() && this.onGround()) switchNavigator(true);
            this.setNoGravity(false);
            if (!isFlyingMode()) this.getNavigation().moveTo(t, phase >= 3 ? 1.25 : 1.10);
            return;
        }

        if (!isFlyingMode()) switchNavigator(false);
        this.setNoGravity(true);
        // Flight is steered only through the move control, so path navigation is stopped every
        // tick; this also stops the path set by the combat goal earlier in the same tick.
        this.navigation.stop();

        if (flyWanderCd > 0) flyWanderCd--;
        // Every 30, 22 or 16 ticks depending on phase, a new orbit direction and a radius between
        // the phase minimum and maximum are chosen, clamped to 4..12.
        if (flyWanderCd <= 0) {
            flyWanderCd = phase >= 3 ? 16 : (phase == 2 ? 22 : 30);
            flyOrbitDir = random.nextBoolean() ? 1 : -1;
            float minR = phase >= 3 ? 4.5F : 6.0F;
            float maxR = phase >= 3 ? 8.0F : 10.0F;
            flyOrbitRadius = Mth.clamp(minR + random.nextFloat() * (maxR - minR), 4.0F, 12.0F);
        }

        // Dives when the target is over 14 blocks away, or over 9 in phase 3; otherwise the orbit
        // angle advances a fixed step per tick and the height bobs with a sine.
        boolean dive = dist > 14.0 || (phase >= 3 && dist > 9.0);
        Vec3 wanted;
        if (dive) {
            Vec3 eye = t.getEyePosition();
            Vec3 back = t.getLookAngle().normalize().scale(-(phase >= 3 ? 2.0 : 3.5));
            double hoverY = t.getY() + (phase >= 3 ? 2.8 : 4.5);
            wanted = new Vec3(eye.x + back.x, hoverY, eye.z + back.z);
        } else {
            flyOrbitAngle += (phase >= 3 ? 0.23F : (phase == 2 ? 0.18F : 0.13F)) * flyOrbitDir;
            double ox = Math.cos(flyOrbitAngle) * flyOrbitRadius;
            double oz = Math.sin(flyOrbitAngle) * flyOrbitRadius;
            double hoverY = t.getY() + (phase >= 3 ? 2.5 : 4.0) + Math.sin(tickCount * 0.16) * (phase >= 3 ? 0.80 : 1.2);
            wanted = new Vec3(t.getX() + ox, hoverY, t.getZ() + oz);
        }

        // The wanted height may be at most 4 blocks below the boss and stays 8 below the build
        // limit, so a far-below target is approached in steps.
        double maxY = this.level().getMaxBuildHeight() - 8;
        wanted = new Vec3(wanted.x, Mth.clamp(wanted.y, this.getY() - 4.0, maxY), wanted.z);
        double speed = phase >= 3 ? 1.75 : (phase == 2 ? 1.45 : 1.20);
        this.getMoveControl().setWantedPosition(wanted.x, wanted.y, wanted.z, speed);
        this.getLookControl().setLookAt(t, 90.0F, 90.0F);

        // Melee from flight reaches 4.4 blocks, or 3.6 in phase 3, and sets gcd to 10 or 6 so
        // swings do not repeat every tick.
        if (dist <= (phase >= 3 ? 3.6 : 4.4) && atk == A_NONE && gcd <= 0) {
            this.doHurtTarget(t);
            gcd = phase >= 3 ? 6 : 10;
        }
    }

    /**
     * Saves combat state under Feld-prefixed keys that readAdditionalSaveData reads back by the
     * same names.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("FeldPhase", phase);
        tag.putInt("FeldAtk", atk);
        tag.putInt("FeldAnimT", animT);
        tag.putInt("FeldGcd", gcd);
        tag.putInt("FeldAOS", antiOneShotTicks);
        tag.putInt("FeldIFr", hardIFrameTicks);
        tag.putInt("FeldAngelCd", angelCooldown);
        tag.putInt("FeldDashCd", dashCooldown);
        tag.putInt("FeldCommandCd", commandCooldown);
        tag.putInt("FeldSkyBeamCd", skyBeamCooldown);
        tag.putInt("FeldSpatialCd", spatialCooldown);
        tag.putInt("FeldFieldCd", fieldCooldown);
        tag.putInt("FeldLanceCd", lanceRainCooldown);
        tag.putInt("FeldPrisonCd", prisonCooldown);
        tag.putInt("FeldHeavenfallCd", heavenfallCooldown);

        // At most 16 angel ids are saved; the count key lets reading stop at the right index.
        int n = Math.min(16, angelIds.size());
        tag.putInt("FeldAngelN", n);
        for (int i = 0; i < n; i++) tag.putUUID("FeldAngel_" + i, angelIds.get(i));

        tag.putBoolean("FeldRegaliaDone", regaliaDone);
        tag.putBoolean("FeldMichaelRel", michaelReleased);
        if (michaelId != null) tag.putUUID("FeldMichaelId", michaelId);
        if (lockedTargetId != null) tag.putUUID("FeldLockedTarget", lockedTargetId);

        tag.putInt("FeldCapW", capWindowTicks);
        tag.putFloat("FeldCapD", capDamageTaken);
        tag.putInt("FeldCapI", capImmuneTicks);
        tag.putInt("FeldFlyCd", flyWanderCd);
        tag.putFloat("FeldFlyAng", flyOrbitAngle);
        tag.putFloat("FeldFlyRad", flyOrbitRadius);
        tag.putInt("FeldFlyDir", flyOrbitDir);
        tag.putBoolean("FeldFlyingMode", flyingMode);
        tag.putBoolean("FeldAwakenedHandOffDone", awakenedHandOffDone);
        tag.putBoolean("FeldPressureActive", pressureFieldActive);
        tag.putInt("FeldPressureTicks", pressureFieldTicks);
        tag.putInt("FeldPressureDuration", pressureFieldDuration);
        tag.putDouble("FeldPressureCX", pressureFieldCenter.x);
        tag.putDouble("FeldPressureCY", pressureFieldCenter.y);
        tag.putDouble("FeldPressureCZ", pressureFieldCenter.z);
        tag.putDouble("FeldPressureStartY", pressureFieldStartY);
        tag.putDouble("FeldPressureBottomY", pressureFieldBottomY);
        tag.putBoolean("FeldPressureImpact", pressureFieldImpactDone);
        tag.putBoolean("FeldAllowTrueDeath", allowTrueDeath);
    }

    /**
     * Sky-beam values, regaliaCenter and feldwaySkillsGiven are not saved, so a reloaded sky-beam
     * attack finds no ticks left and ends at animT 9.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Saved health is restored as stored, without the external drop cap in setHealth.
        applyingGuardedDamage = true;
        try {
            super.readAdditionalSaveData(tag);
        } finally {
            applyingGuardedDamage = false;
        }
        phase = tag.getInt("FeldPhase");
        atk = tag.getInt("FeldAtk");
        // The regalia centre is rebuilt from the current position because it is not saved.
        if (atk == A_REGALIA) regaliaCenter = this.position().add(0.0, this.getBbHeight() * 0.5, 0.0);
        animT = tag.getInt("FeldAnimT");
        gcd = tag.getInt("FeldGcd");
        antiOneShotTicks = tag.getInt("FeldAOS");
        hardIFrameTicks = tag.getInt("FeldIFr");
        angelCooldown = tag.getInt("FeldAngelCd");
        dashCooldown = tag.getInt("FeldDashCd");
        commandCooldown = tag.getInt("FeldCommandCd");
        skyBeamCooldown = tag.getInt("FeldSkyBeamCd");
        spatialCooldown = tag.getInt("FeldSpatialCd");
        fieldCooldown = tag.getInt("FeldFieldCd");
        lanceRainCooldown = tag.getInt("FeldLanceCd");
        prisonCooldown = tag.getInt("FeldPrisonCd");
        heavenfallCooldown = tag.getInt("FeldHeavenfallCd");

        // Keys added after the first saved layout are read only if present, so older saves keep
        // field defaults.
        if (tag.contains("FeldAwakenedHandOffDone")) awakenedHandOffDone = tag.getBoolean("FeldAwakenedHandOffDone");

        angelIds.clear();
        int n = tag.getInt("FeldAngelN");
        for (int i = 0; i < n; i++) {
            String k = "FeldAngel_" + i;
            if (tag.hasUUID(k)) angelIds.add(tag.getUUID(k));
        }

        regaliaDone = tag.getBoolean("FeldRegaliaDone");
        michaelReleased = tag.getBoolean("FeldMichaelRel");
        if (tag.hasUUID("FeldMichaelId")) michaelId = tag.getUUID("FeldMichaelId");
        if (tag.hasUUID("FeldLockedTarget")) lockedTargetId = tag.getUUID("FeldLockedTarget");

        if (tag.contains("FeldCapW")) capWindowTicks = tag.getInt("FeldCapW");
        if (tag.contains("FeldCapD")) capDamageTaken = tag.getFloat("FeldCapD");
        if (tag.contains("FeldCapI")) capImmuneTicks = tag.getInt("FeldCapI");
        if (tag.contains("FeldFlyCd")) flyWanderCd = tag.getInt("FeldFlyCd");
        if (tag.contains("FeldFlyAng")) flyOrbitAngle = tag.getFloat("FeldFlyAng");
        if (tag.contains("FeldFlyRad")) flyOrbitRadius = tag.getFloat("FeldFlyRad");
        if (tag.contains("FeldFlyDir")) flyOrbitDir = tag.getInt("FeldFlyDir");
        // The saved flag stores flying, while switchNavigator takes onLand, hence the negation.
        if (tag.contains("FeldFlyingMode")) switchNavigator(!tag.getBoolean("FeldFlyingMode"));
        if (tag.contains("FeldPressureActive")) pressureFieldActive = tag.getBoolean("FeldPressureActive");
        if (tag.contains("FeldPressureTicks")) pressureFieldTicks = tag.getInt("FeldPressureTicks");
        if (tag.contains("FeldPressureDuration")) pressureFieldDuration = tag.getInt("FeldPressureDuration");
        if (tag.contains("FeldPressureCX")) pressureFieldCenter = new Vec3(tag.getDouble("FeldPressureCX"), tag.getDouble("FeldPressureCY"), tag.getDouble("FeldPressureCZ"));
        if (tag.contains("FeldPressureStartY")) pressureFieldStartY = tag.getDouble("FeldPressureStartY");
        if (tag.contains("FeldPressureBottomY")) pressureFieldBottomY = tag.getDouble("FeldPressureBottomY");
        if (tag.contains("FeldPressureImpact")) pressureFieldImpactDone = tag.getBoolean("FeldPressureImpact");
        if (tag.contains("FeldAllowTrueDeath")) allowTrueDeath = tag.getBoolean("FeldAllowTrueDeath");

        // The boss bar was named in the constructor before any custom name loaded, so it is
        // renamed here.
        if (this.hasCustomName()) this.bossEvent.setName(this.getDisplayName());
    }

    /**
     * A vertical line of particles from topY downward, one layer per spacing, with smoke on every
     * third layer.
     */
    private void spawnDeathshineColumn(ServerLevel sl, double x, double topY, double z, int layers, double spacing) {
        for (int i = 0; i < layers; i++) {
            double py = topY - i * spacing;
            sl.sendParticles(ModParticles.DEATHSHINE.get(), x, py, z, 1, 0.0, 0.0, 0.0, 0.0);
            if (i % 3 == 0) sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), x, py, z, 1, 0.0, 0.10, 0.0, 0.0);
        }
    }

    /**
     * Places points evenly around a flat circle at one height.
     */
    private void spawnDeathEnergyLightningBurst(ServerLevel sl, Vec3 center, float radius, int points, double yLevel) {
        for (int i = 0; i < points; i++) {
            double ang = (Math.PI * 2.0 / (double) points) * i;
            double x = center.x + Math.cos(ang) * radius;
            double z = center.z + Math.sin(ang) * radius;
            sl.sendParticles(ModParticles.DEATH_ENERGY_LIGHTNING.get(), x, yLevel, z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Builds a beam in 0.95-block layers from top to bottom; a height of about 57.65 gives
     * ceil(57.65 / 0.95) = 61 layers. The last layer is clamped to bottomY and the loop stops
     * there. The top layer and the first few layers are densest.
     */
    private void spawnJudgementSmokeBeam(ServerLevel sl, double x, double topY, double bottomY, double z) {
        double step = 0.95D;
        int layers = Math.max(1, Mth.ceil((topY - bottomY) / step));
        for (int i = 0; i <= layers; i++) {
            double py = topY - i * step;
            if (py < bottomY) py = bottomY;

            int count;
            double spread;
            double ySpeed;

            if (i == 0) {
                count = 14;
                spread = 1.00D;
                ySpeed = 0.75D;
            } else if (i < 4) {
                count = 10;
                spread = 0.70D;
                ySpeed = 0.00D;
            } else if ((py - bottomY) < 5.0D) {
                count = 8;
                spread = 0.44D;
                ySpeed = 0.00D;
            } else {
                count = 6;
                spread = 0.30D;
                ySpeed = 0.00D;
            }

            for (int j = 0; j < count; j++) {
                double ox = (sl.random.nextDouble() - 0.5D) * spread;
                double oz = (sl.random.nextDouble() - 0.5D) * spread;
                sl.sendParticles(ModParticles.JUDGEMENT_SMOKE.get(), x + ox, py, z + oz, 1, 0.0D, ySpeed, 0.0D, 0.0D);
                if (j % 3 == 0) {
                    sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), x + ox * 0.35D, py, z + oz * 0.35D, 1, 0.0D, 0.05D, 0.0D, 0.0D);
                }
            }

            if (py <= bottomY) break;
        }

        sl.sendParticles(ModParticles.DEATHSHINE.get(), x, bottomY + 5.0D, z, 12, 0.20D, 1.60D, 0.20D, 0.0D);
        sl.sendParticles(ParticleTypes.FLASH, x, bottomY + 0.35D, z, 2, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Draws straight, wobbling lines of particles from 1.5 blocks out to the radius in random
     * directions, one point every 1.15 blocks.
     */
    private void spawnDeathEnergyLightningCracks(ServerLevel sl, Vec3 center, float radius, int lines) {
        for (int i = 0; i < lines; i++) {
            double ang = sl.random.nextDouble() * Math.PI * 2.0D;
            Vec3 dir = new Vec3(Math.cos(ang), 0.0D, Math.sin(ang));
            Vec3 start = center.add(dir.scale(1.5D));
            Vec3 end = center.add(dir.scale(radius));
            Vec3 diff = end.subtract(start);
            double len = diff.length();
            if (len <= 0.001D) continue;

            Vec3 norm = diff.normalize();

            for (double d = 0.0D; d <= len; d += 1.15D) {
                Vec3 p = start.add(norm.scale(d));
                double wobbleX = (sl.random.nextDouble() - 0.5D) * 0.70D;
                double wobbleZ = (sl.random.nextDouble() - 0.5D) * 0.70D;
                double py = center.y + 0.25D + sl.random.nextDouble() * (radius * 0.08D);
                sl.sendParticles(ModParticles.DEATH_ENERGY_LIGHTNING.get(), p.x + wobbleX, py, p.z + wobbleZ, 1, 0.0D, 0.0D, 0.0D, 0.0D);

                if (((int) d) % 2 == 0) {
                    sl.sendParticles(ModParticles.DEATHSHINE.get(), p.x + wobbleX * 0.5D, py, p.z + wobbleZ * 0.5D, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                }
            }
        }
    }

    /**
     * The counter drops before the strikes, so a charge of N ticks gives N rounds of 2 or 3
     * strikes, in phase 3 three. Each strike hits a 6-block-wide column from 3 below to 12 above
     * the centre, at most once per target per tick, and forces the target downward.
     */
    private void tickSkyJudgementBeam() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        if (skyJudgementTicks <= 0) return;

        skyJudgementTicks--;
        Vec3 center = skyJudgementCenter;
        float radius = skyJudgementRadius;
        float damage = skyJudgementDamage;
        float spirit = skyJudgementSpirit;

        if (skyJudgementTicks % 12 == 0) {
            sl.playSound(null, this.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.HOSTILE, 2.6F, 0.80F);
        }

        int strikesThisTick = phase >= 3 ? 3 : 2;
        for (int s = 0; s < strikesThisTick; s++) {
            double ang = sl.random.nextDouble() * Math.PI * 2.0D;
            double rr = Math.sqrt(sl.random.nextDouble()) * radius;
            double sx = center.x + Math.cos(ang) * rr;
            double sz = center.z + Math.sin(ang) * rr;
            double topY = center.y + 58.0D + sl.random.nextDouble() * 12.0D;
            double bottomY = center.y + 0.35D;

            spawnJudgementSmokeBeam(sl, sx, topY, bottomY, sz);
            sl.sendParticles(ParticleTypes.FLASH, sx, center.y + 0.4D, sz, 1, 0.15D, 0.15D, 0.15D, 0.0D);
            sl.sendParticles(ModParticles.DEATHSHINE.get(), sx, center.y + 6.0D, sz, 8, 0.24D, 3.0D, 0.24D, 0.0D);

            AABB hit = new AABB(sx - 3.0D, center.y - 3.0D, sz - 3.0D, sx + 3.0D, center.y + 12.0D, sz + 3.0D);
            for (LivingEntity v : sl.getEntitiesOfClass(LivingEntity.class, hit, LivingEntity::isAlive)) {
                if (v == this) continue;
                if (v instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
                if (v instanceof MichaelManasEntity) continue;
                if (isAngelAlly(v)) continue;
                if (this.isAlliedTo(v) || v.isAlliedTo(this)) continue;

                CompoundTag tag = v.getPersistentData();
                int last = tag.getInt("FeldwaySkyJudgementHitTick");
                if (last == tickCount) continue;
                tag.putInt("FeldwaySkyJudgementHitTick", tickCount);

                v.hurt(holySource(true, true), dmg(damage));
                hurtSpiritual(v, spirit);
                try {
                    v.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 65, 2, false, false, true));
                } catch (Throwable ignored) {
                }
                try {
                    v.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION), 65, 1, false, false, true));
                } catch (Throwable ignored) {
                }
                v.setDeltaMovement(0.0D, -0.55D, 0.0D);
                v.hurtMarked = true;
            }
        }

        if (skyJudgementTicks % 10 == 0) {
            sl.sendParticles(ModParticles.DEATHSHINE.get(), center.x, center.y + 10.0D, center.z, 48, radius * 0.28D, 10.0D, radius * 0.28D, 0.0D);
            sl.sendParticles(ModParticles.DEATH_ENERGY_LIGHTNING.get(), center.x, center.y + 10.0D, center.z, 32, radius * 0.24D, 10.0D, radius * 0.24D, 0.0D);
        }
    }

    /**
     * Spawns the second-stage entity at this position and passes it the locked or current target,
     * or else a valid attacker from the damage source. The boss bar is cleared, then the entity is
     * discarded rather than killed, so no vanilla death handling runs. If creation returns null
     * the entity stays and no retry occurs, since the flag is already set.
     */
    private void awakenIntoSecondBoss(DamageSource source) {
        if (!(this.level() instanceof ServerLevel sl)) return;
        if (awakenedHandOffDone) return;

        awakenedHandOffDone = true;

        FeldwayAwakeningEntity awakening = ModEntityTypes.FELDWAY_AWAKENING.get().create(sl);
        if (awakening == null) return;

        awakening.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot());

        LivingEntity target = resolveLockedTarget();
        if (target == null) target = this.getTarget();
        if (target != null && target.isAlive()) {
            awakening.setAwakeningTarget(target.getUUID());
        } else if (source != null && source.getEntity() instanceof LivingEntity attacker && isValidTrueSightTarget(attacker)) {
            awakening.setAwakeningTarget(attacker.getUUID());
        }

        sl.addFreshEntity(awakening);
        sl.playSound(null, this.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 5.0F, 0.55F);
        sl.playSound(null, this.blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 5.5F, 0.65F);
        sl.sendParticles(ParticleTypes.FLASH, this.getX(), this.getY() + this.getBbHeight() * 0.55, this.getZ(), 18, 1.4, 1.4, 1.4, 0.0);
        sl.sendParticles(ModParticles.DEATHSHINE.get(), this.getX(), this.getY() + this.getBbHeight() * 0.55, this.getZ(), 120, 1.8, 1.2, 1.8, 0.0);
        sl.sendParticles(ModParticles.DEATH_ENERGY_LIGHTNING.get(), this.getX(), this.getY() + this.getBbHeight() * 0.55, this.getZ(), 140, 2.0, 1.4, 2.0, 0.0);

        this.bossEvent.removeAllPlayers();
        this.discard();
    }

    /**
     * The head falls from startY to bottomY along a smoothstep curve over the duration; with a
     * duration of 40 and 20 ticks gone, progress 0.5 eases to 0.5, so the head is halfway down. A
     * trail up to 36 blocks long follows, the impact fires once when the head is within 0.4 of the
     * bottom, and the state resets 6 ticks after the duration.
     */
    private void tickPressureField() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        if (!pressureFieldActive) return;

        pressureFieldTicks++;
        Vec3 center = pressureFieldCenter;
        double startY = pressureFieldStartY;
        double bottomY = pressureFieldBottomY;
        // The duration is floored at 1 so a zero duration gives no division by zero and the column
        // lands at once.
        double progress = Math.min(1.0D, (double) pressureFieldTicks / Math.max(1, pressureFieldDuration));
        double eased = progress * progress * (3.0D - 2.0D * progress);
        double headY = startY - (startY - bottomY) * eased;
        if (headY < bottomY) headY = bottomY;

        double trailLength = 36.0D;
        double trailBottom = Math.max(bottomY, headY - trailLength);

        // Particle layers every 0.34 blocks down the trail; the first 1.1 blocks below the head
        // are denser and particles in its top 0.7 are sent upward.
        for (double py = headY; py >= trailBottom; py -= 0.34D) {
            double t = (headY - py) / Math.max(0.001D, (headY - trailBottom));
            double outerRadius = 1.95D - t * 0.18D;
            double midRadius = 1.05D - t * 0.10D;
            double coreRadius = 0.30D;

            int outerCount = py >= headY - 1.1D ? 26 : 14;
            int midCount = py >= headY - 1.1D ? 16 : 9;
            int coreCount = py >= headY - 1.1D ? 12 : 7;

            for (int j = 0; j < outerCount; j++) {
                double ang = sl.random.nextDouble() * Math.PI * 2.0D;
                double rr = Math.sqrt(sl.random.nextDouble()) * outerRadius;
                double px = center.x + Math.cos(ang) * rr;
                double pz = center.z + Math.sin(ang) * rr;
                sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), px, py, pz, 1, 0.0D, py >= headY - 0.70D ? 0.96D : 0.0D, 0.0D, 0.0D);
            }

            for (int j = 0; j < midCount; j++) {
                double ang = sl.random.nextDouble() * Math.PI * 2.0D;
                double rr = Math.sqrt(sl.random.nextDouble()) * midRadius;
                double px = center.x + Math.cos(ang) * rr;
                double pz = center.z + Math.sin(ang) * rr;
                sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), px, py, pz, 1, 0.0D, py >= headY - 0.70D ? 0.82D : 0.0D, 0.0D, 0.0D);
                if (j % 3 == 0) sl.sendParticles(ModParticles.DEATHSHINE.get(), px, py, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }

            for (int j = 0; j < coreCount; j++) {
                double ang = sl.random.nextDouble() * Math.PI * 2.0D;
                double rr = Math.sqrt(sl.random.nextDouble()) * coreRadius;
                double px = center.x + Math.cos(ang) * rr;
                double pz = center.z + Math.sin(ang) * rr;
                sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), px, py, pz, 1, 0.0D, py >= headY - 0.70D ? 1.08D : 0.0D, 0.0D, 0.0D);
            }

            if (py >= headY - 1.0D) {
                double ringRadius = 0.55D;
                for (int deg = 0; deg < 360; deg += 24) {
                    double a = Math.toRadians(deg + pressureFieldTicks * 9.0D);
                    double px = center.x + Math.cos(a) * ringRadius;
                    double pz = center.z + Math.sin(a) * ringRadius;
                    sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), px, py, pz, 1, 0.0D, 1.00D, 0.0D, 0.0D);
                    if (deg % 48 == 0) {
                        sl.sendParticles(ModParticles.DEATH_ENERGY_LIGHTNING.get(), px, py + 0.05D, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                    }
                }
            }
        }

        if (pressureFieldTicks % 2 == 0) {
            for (int i = 0; i < 28; i++) {
                double ang = sl.random.nextDouble() * Math.PI * 2.0D;
                double rr = Math.sqrt(sl.random.nextDouble()) * 1.8D;
                double px = center.x + Math.cos(ang) * rr;
                double pz = center.z + Math.sin(ang) * rr;
                sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), px, headY + 0.45D, pz, 1, 0.0D, 1.08D, 0.0D, 0.0D);
            }
        }

        if (pressureFieldTicks % 6 == 0) {
            sl.playSound(null, this.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.HOSTILE, 1.9F, 0.72F);
        }

        if (!pressureFieldImpactDone && headY <= bottomY + 0.40D) {
            pressureFieldImpactDone = true;
            for (int ring = 0; ring < 6; ring++) {
                double r = 0.9D + ring * 0.7D;
                double y = bottomY + 0.12D + ring * 0.05D;
                for (int deg = 0; deg < 360; deg += 8) {
                    double a = Math.toRadians(deg + ring * 6.0D);
                    double px = center.x + Math.cos(a) * r;
                    double pz = center.z + Math.sin(a) * r;
                    sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), px, y, pz, 1, 0.0D, 0.08D, 0.0D, 0.0D);
                    if (deg % 24 == 0) sl.sendParticles(ModParticles.DEATHSHINE.get(), px, y, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                }
            }

            sl.sendParticles(ModParticles.HOLY_SMOKE_BEAM.get(), center.x, bottomY + 0.30D, center.z, 90, 0.28D, 0.10D, 0.28D, 0.012D);
            sl.sendParticles(ModParticles.DEATH_ENERGY_LIGHTNING.get(), center.x, bottomY + 0.35D, center.z, 70, 0.80D, 0.16D, 0.80D, 0.0D);
            sl.sendParticles(ParticleTypes.FLASH, center.x, bottomY + 0.70D, center.z, 3, 0.06D, 0.05D, 0.06D, 0.0D);
            sl.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 3.1F, 0.68F);
            sl.playSound(null, this.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0F, 0.90F);

            // Affects non-allies in a box 22 blocks out from the centre, from 5 below to 16 above:
            // three effects, an outward shove with at least 0.55 upward speed, then holy and
            // spiritual damage.
            AABB box = new AABB(center.x - 22.0, center.y - 5.0, center.z - 22.0, center.x + 22.0, center.y + 16.0, center.z + 22.0);
            for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
                if (e == this) continue;
                if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
                if (e instanceof MichaelManasEntity) continue;
                if (isAngelAlly(e)) continue;
                if (this.isAlliedTo(e) || e.isAlliedTo(this)) continue;

                try {
                    e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 80, 2, false, false, true));
                } catch (Throwable ignored) {
                }
                try {
                    e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION), 80, 1, false, false, true));
                } catch (Throwable ignored) {
                }
                try {
                    e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 70, 2, false, false, true));
                } catch (Throwable ignored) {
                }

                Vec3 push = e.position().subtract(center);
                // The shove uses only the horizontal direction; the length is floored so an entity
                // at the centre gives no division by zero.
                double len = Math.max(0.001D, Math.sqrt(push.x * push.x + push.z * push.z));
                e.setDeltaMovement(e.getDeltaMovement().x + push.x / len * 1.05D, Math.max(e.getDeltaMovement().y, 0.55D), e.getDeltaMovement().z + push.z / len * 1.05D);
                e.hurtMarked = true;
                e.hurt(holySource(true, true), dmg(phase >= 3 ? cfgFloat(cfg().heavenfallDamagePhaseThree) : cfgFloat(cfg().heavenfallDamage)));
                hurtSpiritual(e, phase >= 3 ? cfgFloat(cfg().heavenfallSpiritualDamagePhaseThree) : cfgFloat(cfg().heavenfallSpiritualDamage));
            }
        }

        if (pressureFieldTicks >= pressureFieldDuration + 6) {
            pressureFieldActive = false;
            pressureFieldTicks = 0;
            pressureFieldDuration = 0;
            pressureFieldImpactDone = false;
            pressureFieldCenter = Vec3.ZERO;
            pressureFieldStartY = 0;
            pressureFieldBottomY = 0;
        }
    }

    /**
     * The health line for true death; 12000 maximum health at 0.15 gives 1800. Most guards hold
     * health at this value plus one.
     */
    private float trueDeathThresholdHealth() {
        return this.getMaxHealth() * cfgFloat(cfg().trueDeathHpPercent);
    }

    private float michaelReleaseThresholdHealth() {
        return this.getMaxHealth() * cfgFloat(cfg().michaelReleaseHpPercent);
    }

    private boolean isAtTrueDeathThreshold(float health) {
        return health <= trueDeathThresholdHealth();
    }

    /**
     * Removes only instant regeneration, which would otherwise lift health back above the
     * threshold; self regeneration stays.
     */
    private void removeDeathBlockingEffects() {
        try {
            this.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Per-hit cap from maximum health, cut 6% per living angel; for example 12000 at 0.01 gives
     * 120, and with two angels 120 × 0.88 = 105.6.
     */
    private float maxDamagePerHit() {
        int a = angelCountClamped();
        float cap = this.getMaxHealth() * cfgFloat(cfg().maxDamagePerHitPercent);
        float mult = 1.0F - 0.06F * (float) a;
        if (mult < 0.55F) mult = 0.55F;
        return Math.max(1.0F, cap * mult);
    }

    private float emergencyDamageCap() {
        return Math.max(1.0F, this.getMaxHealth() * cfgFloat(cfg().maxEmergencyDamagePercent));
    }

    private float trueDeathFloor() {
        return Math.max(1.0F, trueDeathThresholdHealth());
    }

    /**
     * Records health at most once per tick and ignores zero, NaN or infinite values.
     */
    private void refreshLastSafeHealth() {
        if (this.tickCount == lastSafeHealthTick) return;
        lastSafeHealthTick = this.tickCount;
        float hp = this.getHealth();
        if (hp <= 0.0F || Float.isNaN(hp) || Float.isInfinite(hp)) return;
        lastSafeHealth = hp;
    }

    /**
     * Picks the boss's next attack each tick when idle; it only sets atk and resets animT, and
     * animHandler carries out the attack.
     */
    private static class FeldwayCombatGoal extends Goal {
        private final FeldwayEntity b;

        FeldwayCombatGoal(FeldwayEntity b) {
            this.b = b;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = b.resolveLockedTarget();
            // && binds tighter than ||, so the goal runs if either the locked target or the
            // current target is alive.
            return t != null && t.isAlive() || (b.getTarget() != null && b.getTarget().isAlive());
        }

        @Override
        public void tick() {
            LivingEntity t = b.resolveLockedTarget();
            if (t == null || !t.isAlive()) t = b.getTarget();
            if (t == null || !t.isAlive()) return;

            b.getLookControl().setLookAt(t, 85.0F, 85.0F);

            double dist = b.distanceTo(t);

            // The goal keeps looking at the target during an attack or cooldown but starts nothing
            // new.
            if (b.atk != A_NONE) return;
            if (b.gcd > 0) return;

            // A second way into the regalia attack: in phase 1 at or below 70% health, 5% per
            // tick, before phaseHandler forces it at 66%.
            if (b.phase == 1 && !b.regaliaDone && b.getHealth() <= b.getMaxHealth() * 0.70F && b.random.nextFloat() < 0.05F) {
                b.regaliaDone = true;
                b.startRegaliaDominion();
                return;
            }

            if (b.angelCooldown <= 0 && b.angelCountClamped() < 2 && b.random.nextFloat() < 0.035F) {
                b.summonAngels(1);
                b.gcd = 10;
                return;
            }

            // Checks run in order and the first roll that passes wins, so higher-phase attacks are
            // tried before the basic ones.
            if (b.phase >= 3 && b.skyBeamCooldown <= 0 && b.random.nextFloat() < 0.22F) {
                b.atk = A_SKY_BEAM;
                b.animT = 0;
                return;
            }

            if (b.phase >= 2 && b.heavenfallCooldown <= 0 && b.random.nextFloat() < 0.10F) {
                b.atk = A_HEAVENFALL;
                b.animT = 0;
                return;
            }

            if (b.phase >= 2 && b.lanceRainCooldown <= 0 && b.random.nextFloat() < 0.12F) {
                b.atk = A_LANCE_RAIN;
                b.animT = 0;
                return;
            }

            if (b.phase >= 2 && b.spatialCooldown <= 0 && b.random.nextFloat() < 0.13F) {
                b.atk = A_SPATIAL;
                b.animT = 0;
                return;
            }

            if (b.prisonCooldown <= 0 && dist <= 20.0 && b.random.nextFloat() < 0.11F) {
                b.atk = A_PRISON;
                b.animT = 0;
                return;
            }

            // One roll is shared by the last three checks, so the limits add up. With everything
            // ready and the target closer than 12 blocks: dash 24%, command 18%, field 22%, and
            // otherwise the boss walks. If the dash is out of range or cooling down, command takes
            // rolls under 0.42.
            float r = b.random.nextFloat();

            if (dist < 12.0 && b.dashCooldown <= 0 && r < 0.24F) {
                b.atk = A_DASH;
                b.animT = 0;
                return;
            }

            if (b.commandCooldown <= 0 && r < 0.42F) {
                b.atk = A_COMMAND;
                b.animT = 0;
                return;
            }

            if (b.fieldCooldown <= 0 && r < 0.64F) {
                b.atk = A_FIELD;
                b.animT = 0;
                return;
            }

            // Walks toward the target; in flying mode handleFlyingAggro stops this path later in
            // the same tick. Within 5 blocks it also hits directly, and this path does not set
            // gcd.
            b.getNavigation().moveTo(t, 1.10);

            if (dist <= 5.0) {
                b.doHurtTarget(t);
            }
        }
    }
}
