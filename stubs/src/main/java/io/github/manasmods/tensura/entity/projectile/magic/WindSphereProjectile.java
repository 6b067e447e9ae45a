// Stand-in for Tensura's WindSphereProjectile (io.github.manasmods.tensura.entity.projectile.magic): a plain TensuraProjectile with its own settings; no flight or hit logic.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class WindSphereProjectile extends TensuraProjectile {
    public static final EntityType<WindSphereProjectile> TYPE = EntityType.Builder.<WindSphereProjectile>of(WindSphereProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F).build("tensura:wind_sphere");

    public WindSphereProjectile(EntityType<? extends WindSphereProjectile> type, Level level) { super(type, level); }
    public WindSphereProjectile(Level level, LivingEntity owner) { super(TYPE, level, owner); }
}
