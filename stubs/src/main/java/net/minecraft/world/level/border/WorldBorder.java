// Stand-in for Minecraft's WorldBorder (net.minecraft.world.level.border): centre, size and damage, kept as set.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private double centerX, centerZ, size = 5.9999968E7, damagePerBlock = 0.2;

    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    /**
     * Setters here only store values; Minecraft's also notify border listeners, so clients learn
     * of changes.
     */
    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public double getSize() { return size; }
    public void setSize(double size) { this.size = size; }
    public double getDamagePerBlock() { return damagePerBlock; }
    public void setDamagePerBlock(double d) { damagePerBlock = d; }
    public double getMinX() { return centerX - size / 2; }
    public double getMaxX() { return centerX + size / 2; }
    public double getMinZ() { return centerZ - size / 2; }
    public double getMaxZ() { return centerZ + size / 2; }
    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
    public BlockPos clampToBounds(double x, double y, double z) {
        return BlockPos.containing(Math.max(getMinX(), Math.min(getMaxX() - 1, x)), y, Math.max(getMinZ(), Math.min(getMaxZ() - 1, z)));
    }
    public BlockPos clampToBounds(BlockPos pos) { return clampToBounds(pos.getX(), pos.getY(), pos.getZ()); }
    public boolean isWithinBounds(AABB box) { return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ(); }
    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX() + 0.5, pos.getZ() + 0.5); }
}
