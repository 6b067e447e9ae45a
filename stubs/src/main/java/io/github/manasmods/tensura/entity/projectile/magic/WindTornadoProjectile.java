// Stand-in for Tensura's WindTornadoProjectile (io.github.manasmods.tensura.entity.projectile.magic): a plain TensuraProjectile with its own settings; no flight or hit logic.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
public class WindTornadoProjectile extends TensuraProjectile {
    public static final EntityType<WindTornadoProjectile> TYPE = EntityType.Builder.<WindTornadoProjectile>of(WindTornadoProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F).build("tensura:wind_tornado");
    private float bladeDamage, pullForce;
    private int burstDelay, onExplodeBlades;

    public void setBladeDamage(float damage) { this.bladeDamage = damage; }
    public void setPullForce(float force) { this.pullForce = force; }
    public void setBurstDelay(int ticks) { this.burstDelay = ticks; }
    public void setOnExplodeBlades(int blades) { this.onExplodeBlades = blades; }

    /** Aims at the target from the given offset and shoots. */
    public void shootToward(LivingEntity target, Vec3 offset, float velocity, float inaccuracy) {
        Vec3 to = target.position().add(offset).subtract(position());
        shoot(to.x, to.y, to.z, velocity, inaccuracy);
    }

    public WindTornadoProjectile(EntityType<? extends WindTornadoProjectile> type, Level level) { super(type, level); }
    public WindTornadoProjectile(Level level, LivingEntity owner) { super(TYPE, level, owner); }
}
