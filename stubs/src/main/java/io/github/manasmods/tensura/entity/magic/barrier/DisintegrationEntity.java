// Stand-in for Tensura's DisintegrationEntity (io.github.manasmods.tensura.entity.magic.barrier): a plain BarrierEntity.
package io.github.manasmods.tensura.entity.magic.barrier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class DisintegrationEntity extends BarrierEntity {
    public static final EntityType<DisintegrationEntity> TYPE = EntityType.Builder.<DisintegrationEntity>of(DisintegrationEntity::new, MobCategory.MISC).sized(1.0F, 1.0F).build("tensura:disintegration");

    public DisintegrationEntity(EntityType<? extends DisintegrationEntity> type, Level level) { super(type, level); }
    public DisintegrationEntity(Level level, LivingEntity owner) { super(TYPE, level, owner); }
}
