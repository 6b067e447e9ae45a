// Stand-in for Minecraft's Projectile (net.minecraft.world.entity.projectile): keeps its owner; no flight physics.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private Entity owner;
    private UUID ownerUUID;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }
    public void setOwner(Entity owner) { this.owner = owner; ownerUUID = owner == null ? null : owner.getUUID(); }
    public Entity getOwner() { return owner; }
    /**
     * Inaccuracy is ignored here; Minecraft adds random spread scaled by it.
     */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        setDeltaMovement(new net.minecraft.world.phys.Vec3(x, y, z).normalize().scale(velocity));
    }
}
