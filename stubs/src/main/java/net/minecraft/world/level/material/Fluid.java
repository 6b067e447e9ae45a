// Stand-in for Minecraft's Fluid (net.minecraft.world.level.material): a fluid type (empty, water, lava).
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;
    private final FluidState defaultState;
    public Fluid(String name) { this.name = name; this.defaultState = new FluidState(this); }
    public FluidState defaultFluidState() { return defaultState; }
    public boolean isSame(Fluid other) { return this == other; }
    @Override public String toString() { return "Fluid[" + name + "]"; }
}
