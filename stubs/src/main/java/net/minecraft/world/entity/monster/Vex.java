// Stand-in for Minecraft's Vex (net.minecraft.world.entity.monster).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Minecraft's also implements TraceableEntity.
 */
public class Vex extends Monster {
    public Vex(EntityType<? extends Vex> type, Level level) { super(type, level); }
}
