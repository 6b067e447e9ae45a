/*
 * Keeps a fixed, inert mob in place. The constructor sets the flags once; each server tick
 * re-applies them and clears any target, hurt memory, motion and riding. The overrides refuse
 * damage, pushing, leashing, items, effects, collision, picking and dimension changes.
 * readAdditionalSaveData sets the flags again after loading.
 */
package com.github.prinevo.moreskills.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A stationary, invulnerable marker entity with no AI that cannot be pushed, attacked or moved.
 */
public class TheCoordinateEntity extends PathfinderMob {
    public TheCoordinateEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
        // Persistence and removeWhenFarAway returning false keep it from ever despawning.
        // noPhysics stays false, so it still collides with blocks.
        this.setNoAi(true);
        this.setPersistenceRequired();
        this.setInvulnerable(true);
        this.noPhysics = false;
        this.xpReward = 0;
    }

    /**
     * Zero movement speed and follow range back up the no-AI flag. Knockback resistance 1.0
     * cancels knockback.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 1024.0D)
            .add(Attributes.MOVEMENT_SPEED, 0.0D)
            .add(Attributes.FOLLOW_RANGE, 0.0D)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
            .add(Attributes.SCALE, 1.0D);
    }

    @Override
    protected void registerGoals() {
        // Intentionally no AI goals.
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    @Override
    public void tick() {
        super.tick();

        // Each server tick re-asserts no-AI and invulnerability in case a command or other code
        // changed them, and clears combat memory so nothing tracks it as an attacker or target.
        if (!this.level().isClientSide()) {
            if (!this.isNoAi()) {
                this.setNoAi(true);
            }
            if (!this.isInvulnerable()) {
                this.setInvulnerable(true);
            }
            if (this.getTarget() != null) {
                this.setTarget(null);
            }
            this.setLastHurtByMob(null);
            this.setLastHurtByPlayer(null);
            // Velocity is zeroed every tick. Clearing hurtMarked stops the server from sending a
            // knockback velocity update to clients for this tick.
            this.setDeltaMovement(0.0D, 0.0D, 0.0D);
            if (this.isPassenger()) {
                this.stopRiding();
            }
            this.hurtMarked = false;
        }
    }

    @Override
    public boolean hurt(DamageSource damageSource, float amount) {
        return false;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource damageSource) {
        return true;
    }

    @Override
    public boolean skipAttackInteraction(Entity entity) {
        return true;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
        // Do nothing.
    }

    @Override
    public void push(Entity entity) {
        // Do nothing.
    }

    @Override
    public void push(double x, double y, double z) {
        // Do nothing.
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level currentLevel, Level targetLevel) {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    /**
     * Returning true for every distance means clients draw it however far away they are.
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return true;
    }

    @Override
    public boolean canAttackType(EntityType<?> entityType) {
        return false;
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        return false;
    }

    @Override
    public boolean wantsToPickUp(ItemStack itemStack) {
        return false;
    }

    @Override
    public boolean canTakeItem(ItemStack itemStack) {
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance mobEffectInstance) {
        return false;
    }

    /**
     * With no collision and no picking, other entities pass through it and the crosshair never
     * selects it.
     */
    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public void playerTouch(Player player) {
        // Do nothing.
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }

    /**
     * The flags are set after super has read the saved tags, so saved NoAI or Invulnerable values
     * of false cannot switch them off.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.setNoAi(true);
        this.setPersistenceRequired();
        this.setInvulnerable(true);
    }
}
