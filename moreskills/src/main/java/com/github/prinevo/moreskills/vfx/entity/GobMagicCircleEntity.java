/*
 * A physics-free entity that spins itself. Each tick adds a fixed step to its synced rotation,
 * while its synced radius is set from outside. The owner id is a plain field and is not synced.
 * Rotation, radius and owner are saved and restored, so a reloaded circle resumes from its stored
 * angle.
 */
package com.github.prinevo.moreskills.vfx.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GobMagicCircleEntity extends Entity {
    private static final EntityDataAccessor<Float> ROT =
            SynchedEntityData.defineId(GobMagicCircleEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(GobMagicCircleEntity.class, EntityDataSerializers.FLOAT);

    private UUID ownerUUID;

    public GobMagicCircleEntity(EntityType<? extends GobMagicCircleEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults apply until setRadius or loading changes them: angle 0 and radius 10.
        builder.define(ROT, 0f);
        builder.define(RADIUS, 10f);
    }

    @Override
    public void tick() {
        super.tick();
        // spin the circle by a fixed step each tick
        float r = this.entityData.get(ROT);
        // The stored angle is not wrapped to 360, so after 160 ticks it reads 360 and after 1600
        // ticks it reads 3600.
        this.entityData.set(ROT, r + 2.25f);
    }

    public float getRotationDeg() { return this.entityData.get(ROT); }
    public float getRadius() { return this.entityData.get(RADIUS); }
    public void setRadius(float radius) { this.entityData.set(RADIUS, radius); }

    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID id) { this.ownerUUID = id; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing keys leave the defaults, and a stored Rot makes the spin continue from that
        // angle.
        if (tag.hasUUID("Owner")) this.ownerUUID = tag.getUUID("Owner");
        if (tag.contains("Radius")) this.entityData.set(RADIUS, tag.getFloat("Radius"));
        if (tag.contains("Rot")) this.entityData.set(ROT, tag.getFloat("Rot"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Owner is left out when unset, so a reload leaves it null.
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putFloat("Radius", this.entityData.get(RADIUS));
        tag.putFloat("Rot", this.entityData.get(ROT));
    }

}
