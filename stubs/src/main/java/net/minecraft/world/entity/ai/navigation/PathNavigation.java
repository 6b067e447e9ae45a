// Stand-in for Minecraft's PathNavigation (net.minecraft.world.entity.ai.navigation): no path finding; moveTo hands the
// destination to the mob's MoveControl.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private boolean moving;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }
    /**
     * Always succeeds and only sets the move target, while Minecraft builds a path and can fail.
     */
    public boolean moveTo(double x, double y, double z, double speed) { mob.getMoveControl().setWantedPosition(x, y, z, speed); moving = true; return true; }
    public boolean moveTo(Entity e, double speed) { return moveTo(e.getX(), e.getY(), e.getZ(), speed); }
    public void stop() { moving = false; }
    public boolean isDone() { return !moving; }
    public boolean isInProgress() { return moving; }
    public void tick() {}
}
