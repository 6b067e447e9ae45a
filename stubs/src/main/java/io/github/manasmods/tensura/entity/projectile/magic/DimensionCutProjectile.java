// Stand-in for Tensura's DimensionCutProjectile (io.github.manasmods.tensura.entity.projectile.magic): a plain TensuraProjectile with its own settings; no flight or hit logic.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class DimensionCutProjectile extends TensuraProjectile {
    public static final EntityType<DimensionCutProjectile> TYPE = EntityType.Builder.<DimensionCutProjectile>of(DimensionCutProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F).build("tensura:dimension_cut");

    public DimensionCutProjectile(EntityType<? extends DimensionCutProjectile> type, Level level) { super(type, level); }
    public DimensionCutProjectile(Level level, LivingEntity owner) { super(TYPE, level, owner); }
}
