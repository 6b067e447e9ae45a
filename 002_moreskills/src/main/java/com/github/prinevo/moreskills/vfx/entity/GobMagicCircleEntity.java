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
 * A display-only circle that spins at a fixed rate. The angle is synced, so clients render the
 * server's value.
 */
public class GobMagicCircleEntity extends Entity {
    private static final EntityDataAccessor<Float> ROT =
            SynchedEntityData.m_135353_(GobMagicCircleEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.m_135353_(GobMagicCircleEntity.class, EntityDataSerializers.f_135029_);

    private UUID ownerUUID;

    public GobMagicCircleEntity(EntityType<? extends GobMagicCircleEntity> type, Level level) {
        super(type, level);
        // Set in the constructor so the circle ignores block collisions from the start.
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
        // Start at angle 0 with radius 10.
        this.f_19804_.m_135372_(ROT, 0f);
        this.f_19804_.m_135372_(RADIUS, 10f);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // spin the circle by a fixed step each tick
        float r = this.f_19804_.m_135370_(ROT);
        // The angle grows without wrapping. At 2.25 degrees per tick it reaches 45 degrees after
        // 20 ticks and keeps climbing past 360.
        this.f_19804_.m_135381_(ROT, r + 2.25f);
    }

    public float getRotationDeg() { return this.f_19804_.m_135370_(ROT); }
    public float getRadius() { return this.f_19804_.m_135370_(RADIUS); }
    public void setRadius(float radius) { this.f_19804_.m_135381_(RADIUS, radius); }

    public UUID getOwnerUUID() { return ownerUUID; }
    /**
     * The owner is not synced and is kept only on the side that set or loaded it.
     */
    public void setOwnerUUID(UUID id) { this.ownerUUID = id; }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) this.ownerUUID = tag.m_128342_("Owner");
        if (tag.m_128441_("Radius")) this.f_19804_.m_135381_(RADIUS, tag.m_128457_("Radius"));
        if (tag.m_128441_("Rot")) this.f_19804_.m_135381_(ROT, tag.m_128457_("Rot"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // The owner is written only when known, and the radius and angle are always saved.
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
        tag.m_128350_("Radius", this.f_19804_.m_135370_(RADIUS));
        tag.m_128350_("Rot", this.f_19804_.m_135370_(ROT));
    }

    @Override
    public Packet<?> m_5654_() {
        // A spawn packet lets clients build this entity type on their side.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
