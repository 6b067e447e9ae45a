// Stand-in for Tensura's ThunderSphereProjectile (io.github.manasmods.tensura.entity.projectile.magic): a plain TensuraProjectile with its own settings; no flight or hit logic.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
public class ThunderSphereProjectile extends TensuraProjectile {
    public static final EntityType<ThunderSphereProjectile> TYPE = EntityType.Builder.<ThunderSphereProjectile>of(ThunderSphereProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F).build("tensura:thunder_sphere");
    private float delaySizeChange, explosionRadius, lookDistance, strikeRadius;
    private int delayTick;
    private double mpCost;
    private Vec3 ownerOffset = Vec3.ZERO;

    public void setDelaySizeChange(float change) { this.delaySizeChange = change; }
    public void setDelayTick(int ticks) { this.delayTick = ticks; }
    public void setExplosionRadius(float radius) { this.explosionRadius = radius; }
    public void setLookDistance(float distance) { this.lookDistance = distance; }
    public void setStrikeRadius(float radius) { this.strikeRadius = radius; }
    public void setMpCost(double cost) { this.mpCost = cost; }
    public void setOwnerOffset(Vec3 offset) { this.ownerOffset = offset; }

    public ThunderSphereProjectile(EntityType<? extends ThunderSphereProjectile> type, Level level) { super(type, level); }
    public ThunderSphereProjectile(Level level, LivingEntity owner) { super(TYPE, level, owner); }
}
