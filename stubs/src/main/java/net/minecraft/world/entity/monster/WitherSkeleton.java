// Stand-in for Minecraft's WitherSkeleton (net.minecraft.world.entity.monster).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Extends Monster directly, unlike Minecraft, where WitherSkeleton extends AbstractSkeleton.
 */
public class WitherSkeleton extends Monster {
    public WitherSkeleton(EntityType<? extends WitherSkeleton> type, Level level) { super(type, level); }
}
