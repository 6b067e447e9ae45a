/*
 * Simulates a falling meteor that steers toward a ground point and, on the server, damages nearby
 * living entities and sends an impact effect when it lands. setup must be called after
 * construction: it records the owner and damage values and finds the ground below the aim point.
 * It also stores the radius and size flag in synced data and sets the first velocity. Each tick
 * blends the velocity toward the target, adds a small downward pull and tests the path on the
 * server. Any block hit, any contact with the ground or reaching the world floor calls explode,
 * which applies two damage hits per entity and removes the meteor.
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
    private static final EntityDataAccessor<Boolean> DATA_BIG =
            SynchedEntityData.defineId(MichaelMeteorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(MichaelMeteorEntity.class, EntityDataSerializers.FLOAT);

    private UUID ownerUuid;
    /**
     * These damage defaults apply only until setup or a loaded save replaces them.
     */
    private float gravityDamage = 120.0F;
    private float spaceDamage = 120.0F;
    private Vec3 target = Vec3.ZERO;

    public MichaelMeteorEntity(EntityType<? extends MichaelMeteorEntity> type, Level level) {
        super(type, level);
        this.noPhysics = false;
    }

    public void setup(LivingEntity owner, double x, double y, double z,
                      float gravityDamage, float spaceDamage, float radius, boolean big) {
        Vec3 start = new Vec3(x, y, z);
        // The aim point is 80 blocks straight below the start; resolveGroundTarget then moves it
        // down to the first solid block in that column.
        setup(owner, start, start.add(0.0, -80.0, 0.0), gravityDamage, spaceDamage, radius, big);
    }

    public void setup(LivingEntity owner, Vec3 start, Vec3 target,
                      float gravityDamage, float spaceDamage, float radius, boolean big) {
        this.ownerUuid = owner.getUUID();
        this.gravityDamage = gravityDamage;
        this.spaceDamage = spaceDamage;
        this.target = resolveGroundTarget(target);
        this.entityData.set(DATA_RADIUS, radius);
        this.entityData.set(DATA_BIG, big);
        this.setPos(start.x, start.y, start.z);
        Vec3 dir = this.target.subtract(start);
        // If the start and target almost coincide, the direction cannot be normalised, so the
        // meteor falls straight down instead.
        if (dir.lengthSqr() < 0.001) {
            dir = new Vec3(0.0, -1.0, 0.0);
        }
        dir = dir.normalize();
        // Starting speed in blocks per tick matches the steering speed used in tick, so the blend
        // there starts already at its resting speed.
        this.setDeltaMovement(dir.scale(big ? 0.48 : 0.78));
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 current = this.position();
        Vec3 motion = this.getDeltaMovement();

        // Steering stops after 900 ticks, after which only the downward pull changes the velocity.
        if (target != Vec3.ZERO && tickCount < 900) {
            Vec3 desired = target.subtract(current);
            if (desired.lengthSqr() > 0.001) {
                double speed = isBigMeteor() ? 0.48 : 0.78;
                // Keeps 82% of the old velocity and adds 18% of the target speed toward the
                // target; once aligned, a speed v settles where v = 0.82v + 0.18s, that is v = s,
                // so a small meteor approaches 0.78 blocks per tick.
                motion = motion.scale(0.82).add(desired.normalize().scale(speed * 0.18));
            }
        }
        // The extra downward pull is applied after steering, each tick, so a meteor slowly sags
        // below a pure homing path.
        motion = motion.add(0.0, isBigMeteor() ? -0.0032 : -0.0062, 0.0);
        this.setDeltaMovement(motion);

        if (this.level() instanceof ServerLevel server) {
            Vec3 next = current.add(motion);
            // Rays are cast from the current position to the next one so a fast meteor cannot pass
            // through a thin block between ticks; fluids are ignored, so water does not stop it.
            BlockHitResult hit = server.clip(new ClipContext(
                    current,
                    next,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    CollisionContext.empty()
            ));
            if (hit.getType() == HitResult.Type.BLOCK) {
                Vec3 impact = hit.getLocation();
                // Placed slightly above the hit point so the impact is reported just above the
                // block face.
                this.setPos(impact.x, impact.y + 0.05, impact.z);
                explode();
                return;
            }
            // A meteor reaching one block above the world floor explodes there, so one that misses
            // all blocks is still removed.
            if (next.y <= this.level().getMinBuildHeight() + 1.0) {
                this.setPos(next.x, next.y, next.z);
                explode();
                return;
            }
        }

        // The client has no ray test and simply moves the entity; only the server triggers
        // explosions and the lifetime limit.
        this.move(MoverType.SELF, this.getDeltaMovement());
        if (this.level() instanceof ServerLevel && this.onGround()) {
            explode();
            return;
        }

        // Lifetime limit: 2600 ticks for a big meteor and 1800 for a small one.
        if (this.level() instanceof ServerLevel && tickCount > (isBigMeteor() ? 2600 : 1800)) {
            discard();
        }
    }

    private Vec3 resolveGroundTarget(Vec3 target) {
        if (this.level() instanceof ServerLevel server) {
            // The ray starts between four and two blocks below the build limit: with a 320 limit
            // and target y 64, max(244, 316) = 316 and min(318, 316) = 316; a target at y 200
            // gives max(380, 316) = 380, clamped to 318.
            double top = Math.min(server.getMaxBuildHeight() - 2.0, Math.max(target.y + 180.0, server.getMaxBuildHeight() - 4.0));
            double bottom = server.getMinBuildHeight() + 1.0;
            Vec3 start = new Vec3(target.x, top, target.z);
            Vec3 end = new Vec3(target.x, bottom, target.z);
            BlockHitResult hit = server.clip(new ClipContext(
                    start,
                    end,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    CollisionContext.empty()
            ));
            if (hit.getType() == HitResult.Type.BLOCK) {
                Vec3 p = hit.getLocation();
                // Keeps the requested x and z and uses only the height of the first solid block
                // found from above, lifted 0.1.
                return new Vec3(target.x, p.y + 0.1, target.z);
            }
            // With no solid block in the column, or when not on the server, the aim point is kept
            // as given.
            return target;
        }
        return target;
    }

    private void explode() {
        if (!(this.level() instanceof ServerLevel server)) {
            discard();
            return;
        }
        LivingEntity owner = owner();
        double radius = getMeteorRadius();
        // A small meteor damages out to twice its radius, so the default 3.5 gives 7 blocks, while
        // a big one uses its radius unchanged.
        double damageRadius = isBigMeteor() ? radius : radius * 2.0;
        AABB box = this.getBoundingBox().inflate(damageRadius);
        for (LivingEntity target : server.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            // The owner and entities allied to it in either direction are skipped; with no owner
            // found, everyone in range is hit.
            if (owner != null && (target == owner || target.isAlliedTo(owner) || owner.isAlliedTo(target))) {
                continue;
            }
            double distance = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).distanceTo(this.position());
            // Distance is measured from the entity's mid-height. With a 7-block reach and 3.5
            // blocks distance the factor is 0.5, so 120 damage becomes 60; it never drops below
            // 0.25, including corners of the square search box past the reach.
            float falloff = (float) Math.max(0.25, 1.0 - distance / Math.max(1.0, damageRadius));
            DamageSource gravity = owner == null
                    ? this.damageSources().magic()
                    : TensuraDamageTypes.getEntityDamageSource(this.level(), TensuraDamageTypes.GRAVITY_EXPLODE, owner);
            DamageSource space = owner == null
                    ? this.damageSources().magic()
                    : TensuraDamageTypes.getEntityDamageSource(this.level(), TensuraDamageTypes.SPACE_ELEMENTAL, owner);
            target.hurt(gravity, gravityDamage * falloff);
            // Clearing the hurt cooldown lets the second hit land right after the first instead of
            // being absorbed by it.
            target.invulnerableTime = 0;
            target.hurt(space, spaceDamage * falloff);
        }
        MichaelShifuruMeteorVfxPayload.sendImpact(server, this.position(), (float) radius, isBigMeteor());
        discard();
    }

    public boolean isBigMeteor() {
        return this.entityData.get(DATA_BIG);
    }

    public float getMeteorRadius() {
        return this.entityData.get(DATA_RADIUS);
    }

    private LivingEntity owner() {
        // The owner is looked up by UUID each time, so it resolves to null if that entity is not
        // loaded in this level.
        if (ownerUuid == null || !(level() instanceof ServerLevel server)) {
            return null;
        }
        Entity entity = server.getEntity(ownerUuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    /** Render from very far away; big meteors have twice the range. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        double range = isBigMeteor() ? 16384.0 : 8192.0;
        return distance < range * range;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_BIG, false);
        // Default radius before setup or loading; readAdditionalSaveData overwrites it with the
        // stored value, which is 0 if the tag lacks a radius.
        builder.define(DATA_RADIUS, 3.5F);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            ownerUuid = tag.getUUID("Owner");
        }
        gravityDamage = tag.getFloat("GravityDamage");
        spaceDamage = tag.getFloat("SpaceDamage");
        this.entityData.set(DATA_RADIUS, tag.getFloat("Radius"));
        this.entityData.set(DATA_BIG, tag.getBoolean("Big"));
        // Tags without a target keep the current target, which is Vec3.ZERO for a freshly
        // constructed meteor.
        if (tag.contains("TargetX")) {
            target = new Vec3(tag.getDouble("TargetX"), tag.getDouble("TargetY"), tag.getDouble("TargetZ"));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUuid != null) {
            tag.putUUID("Owner", ownerUuid);
        }
        tag.putFloat("GravityDamage", gravityDamage);
        tag.putFloat("SpaceDamage", spaceDamage);
        tag.putFloat("Radius", getMeteorRadius());
        tag.putBoolean("Big", isBigMeteor());
        tag.putDouble("TargetX", target.x);
        tag.putDouble("TargetY", target.y);
        tag.putDouble("TargetZ", target.z);
    }
}
