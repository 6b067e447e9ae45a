// Stand-in for Tensura's HolyFieldEntity (io.github.manasmods.tensura.entity.magic.barrier): a plain BarrierEntity.
package io.github.manasmods.tensura.entity.magic.barrier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class HolyFieldEntity extends BarrierEntity {
    public static final EntityType<HolyFieldEntity> TYPE = EntityType.Builder.<HolyFieldEntity>of(HolyFieldEntity::new, MobCategory.MISC).sized(1.0F, 1.0F).build("tensura:holy_field");

    public HolyFieldEntity(EntityType<? extends HolyFieldEntity> type, Level level) { super(type, level); }
    public HolyFieldEntity(Level level, LivingEntity owner) { super(TYPE, level, owner); }
}
