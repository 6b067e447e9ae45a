// Stand-in for Minecraft's MapColor (net.minecraft.world.level.material): a map colour id (no rendering).
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0), STONE = new MapColor(11, 7368816), COLOR_BLACK = new MapColor(29, 1644825),
            COLOR_RED = new MapColor(28, 10040115), COLOR_PURPLE = new MapColor(24, 8339378);
    public final int id, col;
    public MapColor(int id, int col) { this.id = id; this.col = col; }
}
