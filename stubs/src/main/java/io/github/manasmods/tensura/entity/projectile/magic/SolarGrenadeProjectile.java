// Stand-in for Tensura's SolarGrenadeProjectile (io.github.manasmods.tensura.entity.projectile.magic): a plain TensuraProjectile with its own settings; no flight or hit logic.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class SolarGrenadeProjectile extends TensuraProjectile {
    public static final EntityType<SolarGrenadeProjectile> TYPE = EntityType.Builder.<SolarGrenadeProjectile>of(SolarGrenadeProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F).build("tensura:solar_grenade");
    private float effectRange;

    public void setEffectRange(float range) { this.effectRange = range; }

    public SolarGrenadeProjectile(EntityType<? extends SolarGrenadeProjectile> type, Level level) { super(type, level); }
    public SolarGrenadeProjectile(Level level, LivingEntity owner) { super(TYPE, level, owner); }
}
