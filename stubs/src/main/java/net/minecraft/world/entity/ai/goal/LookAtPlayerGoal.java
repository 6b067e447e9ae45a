// Stand-in for Minecraft's LookAtPlayerGoal (net.minecraft.world.entity.ai.goal): does nothing here.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float distance) {}
    @Override public boolean canUse() { return false; }
}
