// Stand-in for Tensura's WaterJailEntity (io.github.manasmods.tensura.entity.magic.barrier): a plain BarrierEntity.
package io.github.manasmods.tensura.entity.magic.barrier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class WaterJailEntity extends BarrierEntity {
    public static final EntityType<WaterJailEntity> TYPE = EntityType.Builder.<WaterJailEntity>of(WaterJailEntity::new, MobCategory.MISC).sized(1.0F, 1.0F).build("tensura:water_jail");

    public WaterJailEntity(EntityType<? extends WaterJailEntity> type, Level level) { super(type, level); }
    public WaterJailEntity(Level level, LivingEntity owner) { super(TYPE, level, owner); }
}
