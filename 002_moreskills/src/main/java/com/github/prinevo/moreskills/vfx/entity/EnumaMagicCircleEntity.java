package com.github.prinevo.moreskills.vfx.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * A display-only circle whose spin, size and colour live in synced entity data, so clients render
 * whatever the server sets.
 */
public class EnumaMagicCircleEntity extends Entity {
    /**
     * All four accessors are bound to this class. Their order fixes their sync slots, so
     * reordering them breaks the client and server pairing.
     */
    private static final EntityDataAccessor<Float> ROT_BASE =
            SynchedEntityData.m_135353_(EnumaMagicCircleEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ROT_SPEED =
            SynchedEntityData.m_135353_(EnumaMagicCircleEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.m_135353_(EnumaMagicCircleEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.m_135353_(EnumaMagicCircleEntity.class, EntityDataSerializers.f_135028_);

    private UUID ownerUUID;

    public EnumaMagicCircleEntity(EntityType<? extends EnumaMagicCircleEntity> type, Level level) {
        super(type, level);
        // Set in the constructor so the circle ignores block collisions from the start.
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
        // Sync defaults: no base angle, 4 degrees per tick of spin, radius 6, and colour 0xFFDC50
        // as packed RGB.
        this.f_19804_.m_135372_(ROT_BASE, 0.0f);
        this.f_19804_.m_135372_(ROT_SPEED, 4.0f);
        this.f_19804_.m_135372_(RADIUS, 6.0f);
        this.f_19804_.m_135372_(COLOR, 0xFFDC50);
    }

    /**
     * Nothing advances the rotation here, so any spin comes from ROT_SPEED being applied by
     * whatever reads it.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
    }

    public float getRotationBase() {
        return this.f_19804_.m_135370_(ROT_BASE);
    }

    public void setRotationBase(float deg) {
        this.f_19804_.m_135381_(ROT_BASE, deg);
    }

    public float getRotationSpeed() {
        return this.f_19804_.m_135370_(ROT_SPEED);
    }

    public void setRotationSpeed(float degPerTick) {
        this.f_19804_.m_135381_(ROT_SPEED, degPerTick);
    }

    public float getRadius() {
        return this.f_19804_.m_135370_(RADIUS);
    }

    public void setRadius(float radius) {
        this.f_19804_.m_135381_(RADIUS, radius);
    }

    public int getColorRGB() {
        return this.f_19804_.m_135370_(COLOR);
    }

    public void setColorRGB(int rgb) {
        this.f_19804_.m_135381_(COLOR, rgb);
    }

    /**
     * The owner is not synced, so it is known only on the side that set or loaded it.
     */
    public UUID getOwnerUUID() { return ownerUUID; }

    public void setOwnerUUID(UUID id) { this.ownerUUID = id; }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) this.ownerUUID = tag.m_128342_("Owner");
        if (tag.m_128441_("Radius")) this.f_19804_.m_135381_(RADIUS, tag.m_128457_("Radius"));
        if (tag.m_128441_("RotBase")) this.f_19804_.m_135381_(ROT_BASE, tag.m_128457_("RotBase"));
        if (tag.m_128441_("RotSpeed")) this.f_19804_.m_135381_(ROT_SPEED, tag.m_128457_("RotSpeed"));
        if (tag.m_128441_("Color")) this.f_19804_.m_135381_(COLOR, tag.m_128451_("Color"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // The owner is written only when known, and the remaining values are always saved.
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
        tag.m_128350_("Radius", this.f_19804_.m_135370_(RADIUS));
        tag.m_128350_("RotBase", this.f_19804_.m_135370_(ROT_BASE));
        tag.m_128350_("RotSpeed", this.f_19804_.m_135370_(ROT_SPEED));
        tag.m_128405_("Color", this.f_19804_.m_135370_(COLOR));
    }

    @Override
    public Packet<?> m_5654_() {
        // A spawn packet lets clients build this entity type on their side.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

}
