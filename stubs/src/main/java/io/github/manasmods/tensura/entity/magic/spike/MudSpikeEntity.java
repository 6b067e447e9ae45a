// Stand-in for Tensura's MudSpikeEntity (io.github.manasmods.tensura.entity.magic.spike): a spike with damage, contact
// damage, size, rotation and life; no hit logic.
package io.github.manasmods.tensura.entity.magic.spike;

import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class MudSpikeEntity extends BarrierEntity {
    public static final EntityType<MudSpikeEntity> TYPE = EntityType.Builder.<MudSpikeEntity>of(MudSpikeEntity::new, MobCategory.MISC).sized(1.0F, 2.0F).build("tensura:mud_spike");
    private float contactDamage, pitch, yaw;

    public MudSpikeEntity(EntityType<? extends MudSpikeEntity> type, Level level) { super(type, level); }
    public MudSpikeEntity(Level level, LivingEntity owner) { super(TYPE, level, owner); }

    public void setContactDamage(float damage) { this.contactDamage = damage; }
    public void setPitch(float pitch) { this.pitch = pitch; }
    public void setYaw(float yaw) { this.yaw = yaw; }
}
