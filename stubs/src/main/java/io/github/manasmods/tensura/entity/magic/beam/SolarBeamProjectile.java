// Stand-in for Tensura's SolarBeamProjectile (io.github.manasmods.tensura.entity.magic.beam): a plain BeamProjectile.
package io.github.manasmods.tensura.entity.magic.beam;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class SolarBeamProjectile extends BeamProjectile {
    public static final EntityType<SolarBeamProjectile> TYPE = EntityType.Builder.<SolarBeamProjectile>of(SolarBeamProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F).build("tensura:solar_beam");

    public SolarBeamProjectile(EntityType<? extends SolarBeamProjectile> type, Level level) { super(type, level); }
    public SolarBeamProjectile(Level level, LivingEntity owner) { super(TYPE, level, owner); }
}
