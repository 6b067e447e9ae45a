/*
 * Runs a multi-phase boss mob whose phase sits in synced entity data and drives its boss bar, name
 * and attribute bases through AvalonNovariPhaseData. Each server tick advances timers, refreshes
 * the skill loadout, and hands targeting, anti-flight and the attack state machine to the Avalon
 * helper classes before moving. Those helpers read and write the attack, cooldown, reflect and
 * forced-attack state through the public accessors at the end of the class. A hit or death that
 * would end a non-final phase spawns a transition entity carrying the next phase and the locked
 * target, then discards this entity.
 */
package com.github.prinevo.moreskills.world.entity;

import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.world.entity.avalon.AvalonNovariAntiFlight;
import com.github.prinevo.moreskills.world.entity.avalon.AvalonNovariCombat;
import com.github.prinevo.moreskills.world.entity.avalon.AvalonNovariPhaseData;
import com.github.prinevo.moreskills.world.entity.avalon.AvalonNovariSkillLoadout;
import com.github.prinevo.moreskills.world.entity.avalon.AvalonNovariTargeting;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AvalonNovariEntity extends PathfinderMob {
    /**
     * Phase number synced to clients; it starts at 1 and setPhase keeps it between 1 and the last
     * phase.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData.defineId(AvalonNovariEntity.class, EntityDataSerializers.INT);

    /**
     * The bar starts with the phase-1 name and colour; setPhase and setCustomName keep it current
     * afterwards.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(AvalonNovariPhaseData.name(1), AvalonNovariPhaseData.barColor(1), BossEvent.BossBarOverlay.NOTCHED_20);
    /**
     * Preferred enemy, kept by UUID so it survives saving and can be handed to the transition
     * entity.
     */
    private UUID lockedTargetId;

    /**
     * An attackId of 0 means no attack is running; attackTicks counts up only while one is running
     * and restarts from 0 on setAttack or clearAttack.
     */
    private int attackId;
    private int attackTicks;
    private int globalCooldown;
    /**
     * Bitset of forced attacks already used, with bits taken from AvalonNovariCombat.attackBit.
     */
    private int forcedAttackMask;

    /**
     * While reflectTicks is positive, incoming hits from living attackers are returned scaled by
     * reflectMultiplier; the multiplier drops to 0 once the ticks run out.
     */
    private int reflectTicks;
    private float reflectMultiplier;
    private int phenomenonTheftTicks;
    /**
     * Phase-1 vulnerability window: armor is 0, the boss stands still and damage is no longer
     * halved.
     */
    private int burdenedArmTicks;

    /**
     * Cleared by setupPhase so the next server tick sends the start quote once; it is saved, so a
     * reload does not repeat the quote.
     */
    private boolean phaseStarted;

    /**
     * Persistence is required so the boss is not despawned, and it gives no experience.
     */
    public AvalonNovariEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.bossEvent.setDarkenScreen(true);
        this.bossEvent.setPlayBossMusic(true);
        this.setPersistenceRequired();
        this.xpReward = 0;
    }

    /**
     * Base values only; applyPhaseStats overwrites health, armor, attack, spiritual health, aura
     * and magicule with per-phase values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100000.0D)
                .add(Attributes.ARMOR, 255.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 100.0D)
                .add(Attributes.ATTACK_DAMAGE, 150.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.34D)
                .add(Attributes.FOLLOW_RANGE, 160.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.STEP_HEIGHT, 1.2D)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 165000.0D)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 300.0D)
                .add(TensuraAttributes.MAX_AURA, 40_000_000.0D)
                .add(TensuraAttributes.MAX_MAGICULE, 40_000_000.0D)
                .add(TensuraAttributes.AURA_REGENERATION_MULTIPLIER, 60.0D)
                .add(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, 60.0D)
                .add(TensuraAttributes.PRESENCE_SENSE, 10.0D)
                .add(TensuraAttributes.PRESENCE_SENSE_RADIUS, 160.0D)
                .add(TensuraAttributes.DODGE_NEGATE_CHANCE, 100.0D)
                .add(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, 100.0D)
                .add(TensuraAttributes.RESISTANCE_DEGRADATION, 1.0D)
                .add(TensuraAttributes.MULTILAYER_BARRIER, 1_000_000.0D)
                .add(TensuraAttributes.CHANT_SPEED, 1_000_000.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, 1);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putInt("Phase", this.getPhase());
        compound.putInt("AttackId", this.attackId);
        compound.putInt("AttackTicks", this.attackTicks);
        compound.putInt("GlobalCooldown", this.globalCooldown);
        compound.putInt("ForcedAttackMask", this.forcedAttackMask);
        compound.putInt("ReflectTicks", this.reflectTicks);
        compound.putFloat("ReflectMultiplier", this.reflectMultiplier);
        compound.putInt("PhenomenonTheftTicks", this.phenomenonTheftTicks);
        compound.putInt("BurdenedArmTicks", this.burdenedArmTicks);
        compound.putBoolean("PhaseStarted", this.phaseStarted);
        if (this.lockedTargetId != null) compound.putUUID("LockedTarget", this.lockedTargetId);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // A missing or non-positive Phase tag reads as 0 and becomes phase 1; setPhase clamps any
        // value above the last phase.
        this.setPhase(compound.getInt("Phase") <= 0 ? 1 : compound.getInt("Phase"));
        this.attackId = compound.getInt("AttackId");
        this.attackTicks = compound.getInt("AttackTicks");
        this.globalCooldown = compound.getInt("GlobalCooldown");
        this.forcedAttackMask = compound.getInt("ForcedAttackMask");
        this.reflectTicks = compound.getInt("ReflectTicks");
        this.reflectMultiplier = compound.getFloat("ReflectMultiplier");
        this.phenomenonTheftTicks = compound.getInt("PhenomenonTheftTicks");
        this.burdenedArmTicks = compound.getInt("BurdenedArmTicks");
        this.phaseStarted = compound.getBoolean("PhaseStarted");
        if (compound.contains("LockedTarget")) this.lockedTargetId = compound.getUUID("LockedTarget");
        // Runs after burdenedArmTicks is read, so armor stays 0 when a save is loaded in the
        // middle of the burdened window, and health is not refilled.
        this.applyPhaseStats(false);
    }

    public int getPhase() {
        return this.entityData.get(DATA_PHASE);
    }

    public void setPhase(int phase) {
        // For example, phase 0 becomes 1 and a value past the last phase becomes the last phase; a
        // custom name takes priority over the phase name on the bar.
        this.entityData.set(DATA_PHASE, Mth.clamp(phase, 1, AvalonNovariPhaseData.maxPhase()));
        this.bossEvent.setName(this.hasCustomName() ? this.getCustomName() : AvalonNovariPhaseData.name(this.getPhase()));
        this.bossEvent.setColor(AvalonNovariPhaseData.barColor(this.getPhase()));
    }

    /**
     * Puts the boss into a fresh phase: all combat state is cleared, the cooldown is set to 30
     * ticks, health and pools are refilled, and the start quote is queued for the next tick.
     */
    public void setupPhase(int phase, UUID targetId) {
        this.setPhase(phase);
        this.lockedTargetId = targetId;
        this.phaseStarted = false;
        this.attackId = 0;
        this.attackTicks = 0;
        this.globalCooldown = 30;
        this.forcedAttackMask = 0;
        this.reflectTicks = 0;
        this.reflectMultiplier = 0.0F;
        this.phenomenonTheftTicks = 0;
        this.burdenedArmTicks = 0;
        this.applyPhaseStats(true);
        AvalonNovariSkillLoadout.apply(this);
    }

    /**
     * Sets the attribute bases for the current phase, splitting max EP evenly between aura and
     * magicule; with fullHeal it also refills health, refills the existence pools and reapplies
     * the loadout.
     */
    private void applyPhaseStats(boolean fullHeal) {
        this.setBase(Attributes.MAX_HEALTH, AvalonNovariPhaseData.health(this.getPhase()));
        // Phase 1 keeps armor at 0 while the burdened arm is active, so a recalculation during
        // that window does not hand the armor back early.
        this.setBase(Attributes.ARMOR, this.getPhase() == 1 && this.burdenedArmTicks > 0 ? 0.0D : AvalonNovariPhaseData.armor(this.getPhase()));
        this.setBase(Attributes.ATTACK_DAMAGE, AvalonNovariPhaseData.attack(this.getPhase()));
        this.setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, AvalonNovariPhaseData.spiritualHealth(this.getPhase()));
        double maxEp = AvalonNovariPhaseData.maxEp(this.getPhase());
        this.setBase(TensuraAttributes.MAX_AURA, maxEp * 0.5D);
        this.setBase(TensuraAttributes.MAX_MAGICULE, maxEp * 0.5D);
        if (fullHeal) {
            this.setHealth(this.getMaxHealth());
            this.enforceExistence(true);
            AvalonNovariSkillLoadout.apply(this);
        }
    }

    /**
     * Attributes this mob lacks are skipped silently.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    @Override
    public Component getDisplayName() {
        return this.hasCustomName() ? super.getDisplayName() : AvalonNovariPhaseData.name(this.getPhase());
    }

    @Override
    public void setCustomName(Component name) {
        super.setCustomName(name);
        // Clearing the custom name with null puts the phase name back on the bar.
        this.bossEvent.setName(name == null ? AvalonNovariPhaseData.name(this.getPhase()) : name);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.85D));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        // All boss logic is server side; clients only tick the vanilla parts.
        if (this.level().isClientSide()) return;
        if (!this.phaseStarted) {
            this.phaseStarted = true;
            this.message(AvalonNovariPhaseData.startQuote(this.getPhase()));
            this.applyPhaseStats(false);
            this.enforceExistence(true);
        }
        // A removed or dead boss empties the bar and skips the rest of the tick.
        if (this.isRemoved() || !this.isAlive()) {
            this.bossEvent.setProgress(0.0F);
            return;
        }

        this.tickTimers();
        // Reapplies the skill loadout once every 20 ticks.
        if ((this.tickCount % 20) == 0) {
            AvalonNovariSkillLoadout.apply(this);
        }
        this.bossEvent.setProgress(Mth.clamp(this.getHealth() / this.getMaxHealth(), 0.0F, 1.0F));
        // Clearing the post-hit invulnerability every tick lets every hit reach hurt, which the
        // reflect and phase checks rely on.
        this.invulnerableTime = 0;
        this.hurtTime = 0;
        this.setNoGravity(false);
        // Non-full mode only tops up pools that have fallen below the phase thresholds.
        this.enforceExistence(false);

        // The order matters: targets are settled first, the burdened arm can cancel the current
        // attack, the running attack advances before a new one may start, and movement comes last
        // so it sees the updated attackId.
        AvalonNovariTargeting.tick(this);
        AvalonNovariAntiFlight.tick(this);
        this.tickBurdenedArm();
        AvalonNovariCombat.tickAttack(this);
        AvalonNovariCombat.tryStartAttack(this);
        this.tickMovement(this.resolveTarget());
    }

    /**
     * Counters stop at 0. For example, when reflectTicks goes from 1 to 0, the multiplier is
     * cleared in the same tick.
     */
    private void tickTimers() {
        if (this.globalCooldown > 0) this.globalCooldown--;
        if (this.attackId != 0) this.attackTicks++;
        if (this.reflectTicks > 0) this.reflectTicks--;
        if (this.reflectTicks <= 0) this.reflectMultiplier = 0.0F;
        if (this.phenomenonTheftTicks > 0) this.phenomenonTheftTicks--;
        if (this.burdenedArmTicks > 0) this.burdenedArmTicks--;
    }

    /**
     * In phase 1, every 900 ticks the boss opens a 100-tick window with 0 armor, a cancelled
     * attack and a cooldown of at least 100. tickTimers runs first, so the counter reaches 1 on
     * the 99th tick and armor comes back then, one tick before the counter hits 0.
     */
    private void tickBurdenedArm() {
        if (this.getPhase() != 1) return;
        if (this.burdenedArmTicks <= 0 && (this.tickCount % 900) == 0) {
            this.burdenedArmTicks = 100;
            this.setBase(Attributes.ARMOR, 0.0D);
            this.clearAttack();
            this.setGlobalCooldown(100);
            this.message(Component.literal("<Avalon> Ghh... the burdened arm...").withStyle(ChatFormatting.DARK_AQUA));
            this.level().playSound(null, this.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 4.0F, 0.25F);
        } else if (this.burdenedArmTicks == 1) {
            this.setBase(Attributes.ARMOR, AvalonNovariPhaseData.armor(this.getPhase()));
        }
    }

    /**
     * Keeps the target between 4 and 8 blocks away. Beyond 8 it pathfinds at speed 1.18, under 4
     * it steps 4 blocks straight back horizontally, and in between it holds still.
     */
    private void tickMovement(LivingEntity target) {
        if (this.attackId != 0 || this.burdenedArmTicks > 0) {
            this.getNavigation().stop();
            return;
        }
        if (target == null || !target.isAlive()) {
            this.getNavigation().stop();
            return;
        }
        this.getLookControl().setLookAt(target, 90.0F, 90.0F);
        double dist = this.distanceTo(target);
        if (dist > 8.0D) {
            this.getNavigation().moveTo(target, 1.18D);
        } else if (dist < 4.0D) {
            Vec3 away = this.position().subtract(target.position());
            // Positions that nearly coincide would give a zero vector to normalize, so +X is used
            // as the retreat direction.
            if (away.lengthSqr() < 0.001D) away = new Vec3(1.0D, 0.0D, 0.0D);
            away = new Vec3(away.x, 0.0D, away.z).normalize();
            this.getMoveControl().setWantedPosition(this.getX() + away.x * 4.0D, this.getY(), this.getZ() + away.z * 4.0D, 1.05D);
        } else {
            this.getNavigation().stop();
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.level().isClientSide()) return false;
        // Zero, negative, NaN and infinite amounts are refused, as is damage caused by the boss
        // itself.
        if (amount <= 0.0F || Float.isNaN(amount) || Float.isInfinite(amount)) return false;
        if (source.getEntity() == this || source.getDirectEntity() == this) return false;

        // During a reflect window the boss takes nothing and the attacker takes amount times
        // reflectMultiplier as space-elemental damage from the boss. For example, 200 damage with
        // multiplier 1.5 returns 300. The attacker's invulnerability is cleared before the hit so
        // it lands, and after so it does not shield the next one.
        if (this.reflectTicks > 0 && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            DamageSource reflect = TensuraDamageTypes.getEntityDamageSource(this.level(), TensuraDamageTypes.SPACE_ELEMENTAL, this);
            attacker.invulnerableTime = 0;
            attacker.hurt(reflect, amount * this.reflectMultiplier);
            attacker.invulnerableTime = 0;
            return false;
        }

        // Outside the burdened window, phase 1 halves damage and stores the other half as magicule
        // at 100 per point: a 200 hit deals 100 and adds 10000 magicule. Failures of the storage
        // lookup are swallowed.
        if (this.getPhase() == 1 && this.burdenedArmTicks <= 0) {
            float converted = amount * 0.5F;
            amount *= 0.5F;
            try {
                IExistence ex = TensuraStorages.getExistenceFrom(this);
                ex.setMagicule(ex.getMagicule() + converted * 100.0D);
                ex.markDirty();
            } catch (Throwable ignored) {
            }
        }

        // A hit that would take health to 0 or below in a non-final phase starts the transition
        // instead. For example, 600 damage at 500 health in phase 1 leads to phase 2, and the hit
        // itself returns false.
        if (this.getHealth() - amount <= 0.0F && this.getPhase() < AvalonNovariPhaseData.maxPhase()) {
            this.beginTransition(this.getPhase() + 1);
            return false;
        }

        boolean result = super.hurt(source, amount);
        // Cleared again so the hit just taken does not block the next one.
        this.invulnerableTime = 0;
        this.hurtTime = 0;
        return result;
    }

    /**
     * The transition entity starts at this position and yaw with the next phase, the locked target
     * and this UUID. The bar is emptied and this entity is discarded even if creation returned
     * null.
     */
    private void beginTransition(int nextPhase) {
        if (!(this.level() instanceof ServerLevel level)) return;
        this.message(AvalonNovariPhaseData.endQuote(this.getPhase()));
        AvalonNovariTransitionEntity transition = ModEntityTypes.AVALON_NOVARI_TRANSITION.get().create(level);
        if (transition != null) {
            transition.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), 0.0F);
            transition.setup(nextPhase, this.lockedTargetId, this.getUUID());
            level.addFreshEntity(transition);
        }
        this.bossEvent.removeAllPlayers();
        this.discard();
    }

    @Override
    public void die(DamageSource damageSource) {
        // Catches deaths that did not pass through hurt's lethal-hit check; only the final phase
        // sends its end quote and dies normally.
        if (!this.level().isClientSide() && this.getPhase() < AvalonNovariPhaseData.maxPhase()) {
            this.beginTransition(this.getPhase() + 1);
            return;
        }
        this.message(AvalonNovariPhaseData.endQuote(this.getPhase()));
        super.die(damageSource);
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effectInstance) {
        // Refuses every mob effect.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        // The boss bar is shown to exactly the players tracking the entity.
        super.startSeenByPlayer(player);
        this.bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    /**
     * Rejects non-living or dead entities, the boss itself, creative and spectator players, and
     * allies in either direction.
     */
    public boolean isValidEnemy(Entity entity) {
        if (!(entity instanceof LivingEntity living) || !living.isAlive()) return false;
        if (living == this) return false;
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        if (entity.isAlliedTo(this) || this.isAlliedTo(entity)) return false;
        return true;
    }

    /**
     * Returns null when the locked entity is not loaded or no longer valid, but keeps the stored
     * UUID so the lock can resume later.
     */
    public LivingEntity resolveLockedTarget() {
        if (!(this.level() instanceof ServerLevel level) || this.lockedTargetId == null) return null;
        Entity entity = level.getEntity(this.lockedTargetId);
        return entity instanceof LivingEntity living && this.isValidEnemy(living) ? living : null;
    }

    /**
     * The locked target wins over the vanilla target; an invalid vanilla target gives null.
     */
    public LivingEntity resolveTarget() {
        LivingEntity locked = this.resolveLockedTarget();
        if (locked != null) return locked;
        LivingEntity target = this.getTarget();
        return target != null && this.isValidEnemy(target) ? target : null;
    }

    @Override
    public void setTarget(LivingEntity target) {
        if (target != null && this.isValidEnemy(target)) {
            this.lockedTargetId = target.getUUID();
            super.setTarget(target);
            return;
        }
        LivingEntity locked = this.resolveLockedTarget();
        if (locked != null) super.setTarget(locked);
        else super.setTarget(null);
    }

    /**
     * A full refill sets aura and magicule to half of max EP each and spiritual health to the
     * phase value. Otherwise a pool is refilled only when it is below half of min EP, or below the
     * phase value for spiritual health. Storage errors are swallowed.
     */
    private void enforceExistence(boolean full) {
        try {
            IExistence ex = TensuraStorages.getExistenceFrom(this);
            double maxEp = AvalonNovariPhaseData.maxEp(this.getPhase());
            double minEp = AvalonNovariPhaseData.minEp(this.getPhase());
            if (full || ex.getAura() < minEp * 0.5D) ex.setAura(maxEp * 0.5D);
            if (full || ex.getMagicule() < minEp * 0.5D) ex.setMagicule(maxEp * 0.5D);
            if (full || ex.getSpiritualHealth() < AvalonNovariPhaseData.spiritualHealth(this.getPhase())) ex.setSpiritualHealth(AvalonNovariPhaseData.spiritualHealth(this.getPhase()));
            ex.markDirty();
        } catch (Throwable ignored) {
        }
    }

    private void message(Component component) {
        if (!(this.level() instanceof ServerLevel level)) return;
        // Squared distance: 32400 is 180 squared, so players within 180 blocks receive the
        // message.
        double range = 32400.0D;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) <= range) player.sendSystemMessage(component);
        }
    }

    public UUID getLockedTargetId() { return this.lockedTargetId; }
    public void setLockedTarget(UUID lockedTargetId) { this.lockedTargetId = lockedTargetId; }
    public int getAttackId() { return this.attackId; }
    public void setAttack(int attackId) { this.attackId = attackId; this.attackTicks = 0; }
    public void clearAttack() { this.attackId = 0; this.attackTicks = 0; }
    public int getAttackTicks() { return this.attackTicks; }
    public int getGlobalCooldown() { return this.globalCooldown; }
    /**
     * Can only lengthen the cooldown, never shorten it.
     */
    public void setGlobalCooldown(int globalCooldown) { this.globalCooldown = Math.max(this.globalCooldown, globalCooldown); }
    /**
     * Both values keep the larger of the old and new value; only tickTimers resets the multiplier.
     */
    public void setReflectTicks(int ticks, float multiplier) { this.reflectTicks = Math.max(this.reflectTicks, ticks); this.reflectMultiplier = Math.max(this.reflectMultiplier, multiplier); }
    public void setPhenomenonTheftTicks(int ticks) { this.phenomenonTheftTicks = Math.max(this.phenomenonTheftTicks, ticks); }

    /**
     * Walks the phase's fixed order and returns the first id whose bit is non-zero and not yet in
     * the mask; ids without a bit are skipped. The caller must call markForcedAttack to move on.
     * When every id is used, the mask is cleared and 0 is returned, so the next call starts over
     * at the front.
     */
    public int nextForcedAttack() {
        int[] order;
        if (this.getPhase() <= 1) {
            order = new int[]{1, 2, 3, 11, 12, 13, 14, 9, 15, 16, 17, 18, 4, 5, 6, 8};
        } else if (this.getPhase() == 2) {
            order = new int[]{10, 2, 3, 11, 12, 13, 14, 9, 15, 16, 17, 18, 4, 5, 6, 8};
        } else {
            order = new int[]{30, 31, 32, 33, 34, 35, 36, 37};
        }
        for (int id : order) {
            int bit = AvalonNovariCombat.attackBit(id);
            if (bit != 0 && (this.forcedAttackMask & bit) == 0) return id;
        }
        this.forcedAttackMask = 0;
        return 0;
    }

    public void markForcedAttack(int id) {
        // Ids that map to bit 0 leave the mask unchanged.
        int bit = AvalonNovariCombat.attackBit(id);
        if (bit != 0) this.forcedAttackMask |= bit;
    }
}
