// Stand-in for Minecraft's ProjectileUtil (net.minecraft.world.entity.projectile): the nearest entity a segment passes through.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : level.getEntities(shooter, area, filter)) {
            Optional<Vec3> p = e.getBoundingBox().inflate(0.3).clip(from, to);
            if (p.isPresent() && from.distanceToSqr(p.get()) < best) { best = from.distanceToSqr(p.get()); hit = e; at = p.get(); }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, double maxDistSqr) {
        // Unlike Minecraft, this widens by 0.3, not each pick radius, and misses a start point
        // inside a box.
        EntityHitResult r = getEntityHitResult(shooter.level(), shooter, from, to, area, filter);
        return r != null && from.distanceToSqr(r.getLocation()) < maxDistSqr ? r : null;
    }
}
