// Stand-in for Minecraft's Heightmap (net.minecraft.world.level.levelgen): only the heightmap kinds; a level answers
// getHeight(type, x, z) from its stored blocks.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types { WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }
}
