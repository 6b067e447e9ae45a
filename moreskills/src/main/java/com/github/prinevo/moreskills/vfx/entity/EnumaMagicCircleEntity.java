/*
 * A physics-free entity that holds display values for a circle: a base angle, a rotation speed, a
 * radius and an RGB color. All four live in synced entity data, so values set on the server reach
 * tracking clients. The owner id is a plain field that is not synced, so a client copy reads null
 * unless it is set there. Saving and loading write and read each value under a fixed tag key, so a
 * reloaded circle keeps its settings.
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

public class EnumaMagicCircleEntity extends Entity {
    private static final EntityDataAccessor<Float> ROT_BASE =
            SynchedEntityData.defineId(EnumaMagicCircleEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ROT_SPEED =
            SynchedEntityData.defineId(EnumaMagicCircleEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(EnumaMagicCircleEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(EnumaMagicCircleEntity.class, EntityDataSerializers.INT);

    private UUID ownerUUID;

    public EnumaMagicCircleEntity(EntityType<? extends EnumaMagicCircleEntity> type, Level level) {
        super(type, level);
        // noPhysics stops the entity from colliding with blocks when it moves.
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The defaults are angle 0, speed 4, radius 6 and color 0xFFDC50, which splits into red
        // 0xFF, green 0xDC and blue 0x50.
        builder.define(ROT_BASE, 0.0f);
        builder.define(ROT_SPEED, 4.0f);
        builder.define(RADIUS, 6.0f);
        builder.define(COLOR, 0xFFDC50);
    }

    @Override
    public void tick() {
        // Only the base tick runs, so ROT_BASE changes only through setRotationBase or loading.
        super.tick();
    }

    public float getRotationBase() {
        return this.entityData.get(ROT_BASE);
    }

    /**
     * Setting synced data marks the value dirty, so tracking clients receive the new angle.
     */
    public void setRotationBase(float deg) {
        this.entityData.set(ROT_BASE, deg);
    }

    public float getRotationSpeed() {
        return this.entityData.get(ROT_SPEED);
    }

    public void setRotationSpeed(float degPerTick) {
        this.entityData.set(ROT_SPEED, degPerTick);
    }

    public float getRadius() {
        return this.entityData.get(RADIUS);
    }

    public void setRadius(float radius) {
        this.entityData.set(RADIUS, radius);
    }

    public int getColorRGB() {
        return this.entityData.get(COLOR);
    }

    public void setColorRGB(int rgb) {
        this.entityData.set(COLOR, rgb);
    }

    public UUID getOwnerUUID() { return ownerUUID; }

    public void setOwnerUUID(UUID id) { this.ownerUUID = id; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Each key is read only when present, so a tag that lacks a key leaves that value at its
        // default.
        if (tag.hasUUID("Owner")) this.ownerUUID = tag.getUUID("Owner");
        if (tag.contains("Radius")) this.entityData.set(RADIUS, tag.getFloat("Radius"));
        if (tag.contains("RotBase")) this.entityData.set(ROT_BASE, tag.getFloat("RotBase"));
        if (tag.contains("RotSpeed")) this.entityData.set(ROT_SPEED, tag.getFloat("RotSpeed"));
        if (tag.contains("Color")) this.entityData.set(COLOR, tag.getInt("Color"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Owner is written only when set, while all four synced values are always written.
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putFloat("Radius", this.entityData.get(RADIUS));
        tag.putFloat("RotBase", this.entityData.get(ROT_BASE));
        tag.putFloat("RotSpeed", this.entityData.get(ROT_SPEED));
        tag.putInt("Color", this.entityData.get(COLOR));
    }


}
