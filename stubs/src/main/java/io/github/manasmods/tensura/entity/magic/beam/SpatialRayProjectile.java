// Stand-in for Tensura's SpatialRayProjectile (io.github.manasmods.tensura.entity.magic.beam): a plain BeamProjectile.
package io.github.manasmods.tensura.entity.magic.beam;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class SpatialRayProjectile extends BeamProjectile {
    public static final EntityType<SpatialRayProjectile> TYPE = EntityType.Builder.<SpatialRayProjectile>of(SpatialRayProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F).build("tensura:spatial_ray");

    public SpatialRayProjectile(EntityType<? extends SpatialRayProjectile> type, Level level) { super(type, level); }
    public SpatialRayProjectile(Level level, LivingEntity owner) { super(TYPE, level, owner); }
}
