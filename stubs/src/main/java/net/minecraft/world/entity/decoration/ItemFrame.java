// Stand-in for Minecraft's ItemFrame (net.minecraft.world.entity.decoration).
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Minecraft's ItemFrame extends HangingEntity, not Entity.
 */
public class ItemFrame extends Entity {
    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level); }
}
