// Stand-in for Minecraft's HurtByTargetGoal (net.minecraft.world.entity.ai.goal.target): targets the last attacker.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.PathfinderMob;

public class HurtByTargetGoal extends TargetGoal {
    public HurtByTargetGoal(PathfinderMob mob, Class<?>... ignore) { super(mob, true); }
    /**
     * Any last attacker counts here, while Minecraft also checks timing and whether it may attack.
     */
    @Override public boolean canUse() { return mob.getLastHurtByMob() != null; }
    @Override public void start() { targetMob = mob.getLastHurtByMob(); super.start(); }
}
