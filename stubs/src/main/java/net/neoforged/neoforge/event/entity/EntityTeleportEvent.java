// Stand-in for NeoForge's EntityTeleportEvent (net.neoforged.neoforge.event.entity): an entity is about to teleport; cancellable.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityTeleportEvent extends EntityEvent implements ICancellableEvent {
    /**
     * Only the target is kept; NeoForge's event also reports the position before the teleport.
     */
    private double targetX, targetY, targetZ;

    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        super(entity);
        this.targetX = targetX; this.targetY = targetY; this.targetZ = targetZ;
    }

    public double getTargetX() { return targetX; }
    public double getTargetY() { return targetY; }
    public double getTargetZ() { return targetZ; }
    public void setTargetX(double v) { targetX = v; }
    public void setTargetY(double v) { targetY = v; }
    public void setTargetZ(double v) { targetZ = v; }
}
