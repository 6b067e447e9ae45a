/*
 * Flies a meteor from a start point toward a target snapped to the ground surface, then explodes
 * it to deal two kinds of damage to nearby living entities. setup must run first to set the owner,
 * both damage values, radius, size and the starting velocity. tick steers and pulls the meteor
 * down, and on the server it checks for collisions; a block hit, landing or nearing the world
 * floor calls explode. explode damages entities with distance falloff, sends the impact effect and
 * discards the meteor. Owner, damage values and target are saved to NBT, while radius and size are
 * synced to clients.
 */
package com.github.prinevo.moreskills.entity.michael;

import com.github.prinevo.moreskills.net.msg.MichaelShifuruMeteorVfxPayload;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class MichaelMeteorEntity extends Entity {
    /**
     * Synced so clients see the same size flag; it picks speed, gravity, lifetime and render
     * range.
     */
    private static final EntityDataAccessor<Boolean> DATA_BIG =
            SynchedEntityData.defineId(MichaelMeteorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(MichaelMeteorEntity.class, EntityDataSerializers.FLOAT);

    private UUID ownerUuid;
    /**
     * These 120 defaults apply only until setup or a load replaces them.
     */
    private float gravityDamage = 120.0F;
    private float spaceDamage = 120.0F;
    /**
     * tick compares this by identity with Vec3.ZERO, so the default instance means no steering.
     */
    private Vec3 target = Vec3.ZERO;

    public MichaelMeteorEntity(EntityType<? extends MichaelMeteorEntity> type, Level level) {
        super(type, level);
        this.noPhysics = false;
    }

    /**
     * Aims straight down 80 blocks; resolveGroundTarget then moves that point's Y to the first
     * surface in the column.
     */
    public void setup(LivingEntity owner, double x, double y, double z, float gravityDamage, float spaceDamage, float radius, boolean big) {
        Vec3 start = new Vec3(x, y, z);
        this.setup(owner, start, start.add(0.0, -80.0, 0.0), gravityDamage, spaceDamage, radius, big);
    }

    public void setup(LivingEntity owner, Vec3 start, Vec3 target, float gravityDamage, float spaceDamage, float radius, boolean big) {
        this.ownerUuid = owner.getUUID();
        this.gravityDamage = gravityDamage;
        this.spaceDamage = spaceDamage;
        // The target is resolved before the direction is computed, so the first velocity already
        // points at the ground point.
        this.target = this.resolveGroundTarget(target);
        this.entityData.set(DATA_RADIUS, radius);
        this.entityData.set(DATA_BIG, big);
        this.setPos(start.x, start.y, start.z);
        Vec3 dir = this.target.subtract(start);
        // Guards normalize against a near-zero vector when start and target coincide, falling back
        // to straight down.
        if (dir.lengthSqr() < 0.001) {
            dir = new Vec3(0.0, -1.0, 0.0);
        }
        dir = dir.normalize();
        double speed = big ? 0.48 : 0.78;
        this.setDeltaMovement(dir.scale(speed));
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 current = this.position();
        Vec3 motion = this.getDeltaMovement();
        // Steer toward the target for a limited time, then only gravity applies
        if (this.target != Vec3.ZERO && this.tickCount < 900) {
            Vec3 desired = this.target.subtract(current);
            if (desired.lengthSqr() > 0.001) {
                double speed = this.isBigMeteor() ? 0.48 : 0.78;
                motion = motion.scale(0.82).add(desired.normalize().scale(speed * 0.18));
            }
        }
        // Extra downward pull each tick, weaker for the big meteor.
        motion = motion.add(0.0, this.isBigMeteor() ? -0.0032 : -0.0062, 0.0);
        this.setDeltaMovement(motion);

        if (this.level() instanceof ServerLevel server) {
            Vec3 next = current.add(motion);
            // The ray covers this tick's whole step before move runs, so a block in the path
            // triggers the blast at the exact hit point. The meteor is lifted 0.05 above that
            // point.
            BlockHitResult hit = server.clip(new ClipContext(current, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (hit.getType() == HitResult.Type.BLOCK) {
                Vec3 impact = hit.getLocation();
                this.setPos(impact.x, impact.y + 0.05, impact.z);
                this.explode();
                return;
            }
            // The meteor explodes once it is within one block of the world's minimum height,
            // instead of falling forever.
            if (next.y <= this.level().getMinBuildHeight() + 1.0) {
                this.setPos(next.x, next.y, next.z);
                this.explode();
                return;
            }
        }

        // move is a backstop. A collision that the ray missed leaves the meteor onGround, and that
        // also triggers the blast.
        this.move(MoverType.SELF, this.getDeltaMovement());
        if (this.level() instanceof ServerLevel && this.onGround()) {
            this.explode();
            return;
        }

        // Past 2600 ticks (big) or 1800 ticks (small), the meteor is removed without exploding.
        if (this.level() instanceof ServerLevel && this.tickCount > (this.isBigMeteor() ? 2600 : 1800)) {
            this.discard();
        }
    }

    // Casts a ray straight down through the target column to land the target on the ground surface
    private Vec3 resolveGroundTarget(Vec3 target) {
        if (!(this.level() instanceof ServerLevel server)) return target;
        // For max height 320 and target Y 64, max(244, 316) = 316 and min(318, 316) = 316. The ray
        // therefore starts at least 180 above the target but never above max height minus 2.
        double top = Math.min(server.getMaxBuildHeight() - 2.0, Math.max(target.y + 180.0, server.getMaxBuildHeight() - 4.0));
        double bottom = server.getMinBuildHeight() + 1.0;
        Vec3 start = new Vec3(target.x, top, target.z);
        Vec3 end = new Vec3(target.x, bottom, target.z);
        BlockHitResult hit = server.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (hit.getType() == HitResult.Type.BLOCK) {
            Vec3 p = hit.getLocation();
            // The X and Z of the target are kept and Y is set 0.1 above the hit. When no block is
            // hit, the target stays unchanged.
            return new Vec3(target.x, p.y + 0.1, target.z);
        }
        return target;
    }

    private void explode() {
        if (!(this.level() instanceof ServerLevel server)) {
            this.discard();
            return;
        }
        LivingEntity owner = this.owner();
        double radius = this.getMeteorRadius();
        // The search box is the bounding box grown by radius, so entities in its corners can be
        // farther away than radius. Falloff then gives them the 0.25 floor.
        AABB box = this.getBoundingBox().inflate(radius);
        for (LivingEntity target : server.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            // Allies are skipped whichever side declares the alliance. With no owner found, every
            // living entity in the box is hit.
            if (owner != null && (target == owner || target.isAlliedTo(owner) || owner.isAlliedTo(target))) continue;
            double distance = Math.max(0.0, target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).distanceTo(this.position()));
            // Falloff is measured from each target's mid-height. For radius 3.5 and distance 1.75
            // it is 0.5, and from 2.625 onward it stays at 0.25. A radius below 1 counts as 1.
            float falloff = (float) Math.max(0.25, 1.0 - distance / Math.max(1.0, radius));
            DamageSource gravity = owner == null
                    ? this.damageSources().magic()
                    : TensuraDamageTypes.getEntityDamageSource(this.level(), TensuraDamageTypes.GRAVITY_EXPLODE, owner);
            DamageSource space = owner == null
                    ? this.damageSources().magic()
                    : TensuraDamageTypes.getEntityDamageSource(this.level(), TensuraDamageTypes.SPACE_ELEMENTAL, owner);
            target.hurt(gravity, this.gravityDamage * falloff);
            // Clears the damage cooldown that the first hurt set, so the second damage type is not
            // swallowed.
            target.invulnerableTime = 0;
            target.hurt(space, this.spaceDamage * falloff);
        }
        MichaelShifuruMeteorVfxPayload.sendImpact(server, this.position(), (float) radius, this.isBigMeteor());
        this.discard();
    }

    public boolean isBigMeteor() {
        return this.entityData.get(DATA_BIG);
    }

    public float getMeteorRadius() {
        return this.entityData.get(DATA_RADIUS);
    }

    /**
     * The owner is looked up by UUID at impact and is null if no living entity with that UUID is
     * in this level.
     */
    private LivingEntity owner() {
        if (this.ownerUuid == null || !(this.level() instanceof ServerLevel server)) return null;
        Entity entity = server.getEntity(this.ownerUuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        double range = this.isBigMeteor() ? 16384.0 : 8192.0;
        // The vanilla argument is a squared distance, so range is squared before the comparison.
        return distance < range * range;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_BIG, false);
        builder.define(DATA_RADIUS, 3.5F);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Damage and radius keys missing from an old tag read as 0. Target keys are read only when
        // present.
        if (tag.hasUUID("Owner")) this.ownerUuid = tag.getUUID("Owner");
        this.gravityDamage = tag.getFloat("GravityDamage");
        this.spaceDamage = tag.getFloat("SpaceDamage");
        this.entityData.set(DATA_RADIUS, tag.getFloat("Radius"));
        this.entityData.set(DATA_BIG, tag.getBoolean("Big"));
        if (tag.contains("TargetX")) this.target = new Vec3(tag.getDouble("TargetX"), tag.getDouble("TargetY"), tag.getDouble("TargetZ"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (this.ownerUuid != null) tag.putUUID("Owner", this.ownerUuid);
        tag.putFloat("GravityDamage", this.gravityDamage);
        tag.putFloat("SpaceDamage", this.spaceDamage);
        tag.putFloat("Radius", this.getMeteorRadius());
        tag.putBoolean("Big", this.isBigMeteor());
        tag.putDouble("TargetX", this.target.x);
        tag.putDouble("TargetY", this.target.y);
        tag.putDouble("TargetZ", this.target.z);
    }
}
