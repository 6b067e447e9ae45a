// Stand-in for Minecraft's Allay (net.minecraft.world.entity.animal.allay).
package net.minecraft.world.entity.animal.allay;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Minecraft's also implements InventoryCarrier and VibrationSystem.
 */
public class Allay extends PathfinderMob {
    public Allay(EntityType<? extends Allay> type, Level level) { super(type, level); }
}
