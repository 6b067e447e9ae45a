// Stand-in for Minecraft's WalkTarget (net.minecraft.world.entity.ai.memory): where to walk, how fast, how close.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.phys.Vec3;

public class WalkTarget {
    private final Vec3 target;
    private final float speedModifier;
    private final int closeEnoughDist;

    public WalkTarget(Vec3 target, float speedModifier, int closeEnoughDist) { this.target = target; this.speedModifier = speedModifier; this.closeEnoughDist = closeEnoughDist; }
    /**
     * Returns the point itself, where Minecraft's returns a position tracker.
     */
    public Vec3 getTarget() { return target; }
    public float getSpeedModifier() { return speedModifier; }
    public int getCloseEnoughDist() { return closeEnoughDist; }
}
