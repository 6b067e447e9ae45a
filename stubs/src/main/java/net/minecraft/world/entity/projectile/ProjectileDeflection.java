// Stand-in for Minecraft's ProjectileDeflection (net.minecraft.world.entity.projectile): how a hit projectile is turned.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.util.RandomSource;

@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (p, e, r) -> {};
    ProjectileDeflection REVERSE = (p, e, r) -> p.setDeltaMovement(p.getDeltaMovement().scale(-0.5));
    void deflect(Projectile projectile, Entity entity, RandomSource random);
}
