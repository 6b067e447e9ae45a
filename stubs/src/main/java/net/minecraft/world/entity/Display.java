// Stand-in for Minecraft's Display entities (net.minecraft.world.entity): plain entities with no rendering.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    public Display(EntityType<?> type, Level level) { super(type, level); }

    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }
    }
    public static class ItemDisplay extends Display {
        public ItemDisplay(EntityType<?> type, Level level) { super(type, level); }
    }
}
