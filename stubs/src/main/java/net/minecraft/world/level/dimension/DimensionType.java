// Stand-in for Minecraft's DimensionType (net.minecraft.world.level.dimension): the few traits a dimension has.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural, int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, false, true, -64, 384);
    public static final DimensionType NETHER = new DimensionType(false, true, true, false, 0, 256);
    public static final DimensionType END = new DimensionType(false, false, false, false, 0, 256);
}
