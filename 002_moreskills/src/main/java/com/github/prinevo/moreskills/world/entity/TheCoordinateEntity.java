/*
 * Defines a pathfinding mob whose damage call is refused and whose removal and death hooks do
 * nothing. The same pair of setup calls runs both in the constructor and after saved data is
 * loaded. A static builder supplies its attribute values, and the spawn packet is built through
 * Forge.
 */
package com.github.prinevo.moreskills.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public class TheCoordinateEntity extends PathfinderMob {

    /**
     * Runs the same two calls as m_7378_, so a new entity and a reloaded one start with matching
     * settings.
     */
    public TheCoordinateEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_20331_(true);
        this.m_21530_();
        this.f_19794_ = false;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the base builder from Mob.m_21552_ and overrides five attribute values on
        // it.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22277_, 64.0D)
                .m_22268_(Attributes.f_22284_, 10.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    // The entity ignores all damage, kill and death handling
    @Override
    public boolean m_6469_(DamageSource pSource, float pAmount) {
        return false;
    }

    @Override
    public void m_6074_()                       {}

    @Override
    public void m_6667_(DamageSource pSource)   {}

    public boolean m_6673_(DamageSource pSource) {
        return true;
    }

    protected void m_6153_()                    {}

    @Override
    public void m_7380_(CompoundTag pCompound) {
        super.m_7380_(pCompound);
        // Written after super, so this flag sits alongside the inherited saved fields.
        pCompound.m_128379_("Immortal", true);
    }

    @Override
    public void m_7378_(CompoundTag pCompound) {
        super.m_7378_(pCompound);
        // Reapplied after super reads the tag, so a value restored from saved data is replaced by
        // the constructor's settings.
        this.m_20331_(true);
        this.m_21530_();
    }

    public Packet<?> m_5654_() {
        // Forge builds the packet that lets clients create this entity when it spawns.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

}
