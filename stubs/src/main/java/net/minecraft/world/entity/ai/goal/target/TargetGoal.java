// Stand-in for Minecraft's TargetGoal (net.minecraft.world.entity.ai.goal.target).
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected LivingEntity targetMob;

    public TargetGoal(Mob mob, boolean mustSee) { this.mob = mob; }
    @Override public void start() { if (targetMob != null) mob.setTarget(targetMob); }
    /**
     * Leaves the mob's target set, unlike Minecraft, which clears it.
     */
    @Override public void stop() { targetMob = null; }
}
