// Stand-in for Minecraft's FluidState (net.minecraft.world.level.material): the fluid in a block position.
package net.minecraft.world.level.material;

public class FluidState {
    private final Fluid type;
    public FluidState(Fluid type) { this.type = type; }
    public Fluid getType() { return type; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean is(Fluid fluid) { return type == fluid; }
    public boolean isSource() { return !isEmpty(); }
}
