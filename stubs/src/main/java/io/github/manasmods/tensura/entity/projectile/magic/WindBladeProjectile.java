// Stand-in for Tensura's WindBladeProjectile (io.github.manasmods.tensura.entity.projectile.magic): a plain TensuraProjectile with its own settings; no flight or hit logic.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class WindBladeProjectile extends TensuraProjectile {
    public static final EntityType<WindBladeProjectile> TYPE = EntityType.Builder.<WindBladeProjectile>of(WindBladeProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F).build("tensura:wind_blade");

    public WindBladeProjectile(EntityType<? extends WindBladeProjectile> type, Level level) { super(type, level); }
    public WindBladeProjectile(Level level, LivingEntity owner) { super(TYPE, level, owner); }
}
