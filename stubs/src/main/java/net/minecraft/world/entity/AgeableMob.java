// Stand-in for Minecraft's AgeableMob (net.minecraft.world.entity).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    /**
     * Keeps no age, unlike Minecraft's.
     */
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }
}
