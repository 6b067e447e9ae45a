// Stand-in for Minecraft's MoveControl (net.minecraft.world.entity.ai.control): keeps the wanted position and speed;
// tick() only nudges the mob towards it (no pathing).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {
    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ, speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }
    public boolean hasWanted() { return operation == Operation.MOVE_TO; }
    public double getSpeedModifier() { return speedModifier; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }
    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x; wantedY = y; wantedZ = z; speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }
    /**
     * Does nothing, unlike Minecraft, which drives the mob toward the wanted position.
     */
    public void tick() {}
    protected float rotlerp(float from, float to, float max) {
        float d = ((to - from) % 360F + 540F) % 360F - 180F;
        d = Math.max(-max, Math.min(max, d));
        float r = from + d;
        return r < 0 ? r + 360F : (r > 360F ? r - 360F : r);
    }
}
