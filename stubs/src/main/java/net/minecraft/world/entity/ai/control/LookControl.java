// Stand-in for Minecraft's LookControl (net.minecraft.world.entity.ai.control): keeps where the mob wants to look;
// tick() turns its head there at once.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected boolean lookAtCooldown;

    public LookControl(Mob mob) { this.mob = mob; }
    public void setLookAt(Vec3 v) { setLookAt(v.x, v.y, v.z); }
    public void setLookAt(Entity e) { setLookAt(e.getX(), e.getEyeY(), e.getZ()); }
    /**
     * The turn limits are ignored here, while Minecraft caps each tick's head turn by them.
     */
    public void setLookAt(Entity e, float yMax, float xMax) { setLookAt(e.getX(), e.getEyeY(), e.getZ()); }
    public void setLookAt(double x, double y, double z) { wantedX = x; wantedY = y; wantedZ = z; lookAtCooldown = true; }
    public void setLookAt(double x, double y, double z, float yMax, float xMax) { setLookAt(x, y, z); }
    public boolean isLookingAtTarget() { return lookAtCooldown; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }
    /**
     * Snaps the head yaw at once and leaves pitch alone, unlike Minecraft's limited per-tick turn.
     */
    public void tick() {
        if (!lookAtCooldown) return;
        double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
        mob.setYHeadRot((float) (Math.atan2(dz, dx) * 180 / Math.PI) - 90F);
    }
}
