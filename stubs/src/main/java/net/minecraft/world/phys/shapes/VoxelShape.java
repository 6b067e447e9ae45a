// Stand-in for Minecraft's VoxelShape (net.minecraft.world.phys.shapes): only "empty or a full block"; no geometry.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
    private final boolean empty;
    public VoxelShape(boolean empty) { this.empty = empty; }
    public boolean isEmpty() { return empty; }
    public double max(net.minecraft.core.Direction.Axis axis) { return empty ? Double.NEGATIVE_INFINITY : 1.0; }
}
