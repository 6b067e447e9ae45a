// Stand-in for Minecraft's Fluids (net.minecraft.world.level.material): the vanilla fluids.
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid EMPTY = new Fluid("empty"), WATER = new Fluid("water"), LAVA = new Fluid("lava"),
            FLOWING_WATER = new Fluid("flowing_water"), FLOWING_LAVA = new Fluid("flowing_lava");
}
