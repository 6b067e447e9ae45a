// Stand-in for Minecraft's BlockPos (net.minecraft.core): an immutable block position (MutableBlockPos can change).
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;
    private static final int X_OFFSET = Y_BITS + XZ_BITS, Z_OFFSET = Y_BITS;

    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public BlockPos(Vec3i v) { this(v.getX(), v.getY(), v.getZ()); }

    public static BlockPos containing(double x, double y, double z) { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public static BlockPos containing(Vec3 v) { return containing(v.x, v.y, v.z); }

    public static long asLong(int x, int y, int z) {
        return ((long) x & XZ_MASK) << X_OFFSET | ((long) y & Y_MASK) | ((long) z & XZ_MASK) << Z_OFFSET;
    }
    public static int getX(long packed) { return (int) (packed << 64 - X_OFFSET - XZ_BITS >> 64 - XZ_BITS); }
    public static int getY(long packed) { return (int) (packed << 64 - Y_BITS >> 64 - Y_BITS); }
    public static int getZ(long packed) { return (int) (packed << 64 - Z_OFFSET - XZ_BITS >> 64 - XZ_BITS); }
    public static BlockPos of(long packed) { return new BlockPos(getX(packed), getY(packed), getZ(packed)); }
    public long asLong() { return asLong(getX(), getY(), getZ()); }

    /**
     * On a MutableBlockPos a zero offset returns that same changing object here, and so do
     * above(0), relative(d, 0) and the like; Minecraft's MutableBlockPos returns an immutable copy
     * from these.
     */
    public BlockPos offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }
    public BlockPos offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }
    public BlockPos subtract(Vec3i v) { return offset(-v.getX(), -v.getY(), -v.getZ()); }
    public BlockPos multiply(int f) { return new BlockPos(getX() * f, getY() * f, getZ() * f); }
    public BlockPos above() { return relative(Direction.UP); }
    public BlockPos above(int n) { return relative(Direction.UP, n); }
    public BlockPos below() { return relative(Direction.DOWN); }
    public BlockPos below(int n) { return relative(Direction.DOWN, n); }
    public BlockPos north() { return relative(Direction.NORTH); }
    public BlockPos north(int n) { return relative(Direction.NORTH, n); }
    public BlockPos south() { return relative(Direction.SOUTH); }
    public BlockPos south(int n) { return relative(Direction.SOUTH, n); }
    public BlockPos west() { return relative(Direction.WEST); }
    public BlockPos west(int n) { return relative(Direction.WEST, n); }
    public BlockPos east() { return relative(Direction.EAST); }
    public BlockPos east(int n) { return relative(Direction.EAST, n); }
    public BlockPos relative(Direction d) { return offset(d.getStepX(), d.getStepY(), d.getStepZ()); }
    public BlockPos relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
    public BlockPos atY(int y) { return new BlockPos(getX(), y, getZ()); }
    public Vec3 getCenter() { return new Vec3(getX() + 0.5, getY() + 0.5, getZ() + 0.5); }
    public Vec3 getBottomCenter() { return new Vec3(getX() + 0.5, getY(), getZ() + 0.5); }
    public BlockPos immutable() { return this; }
    public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }

    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }
    public static java.util.stream.Stream<BlockPos> betweenClosedStream(BlockPos a, BlockPos b) { return java.util.stream.StreamSupport.stream(betweenClosed(a, b).spliterator(), false); }
    /** Hands out one MutableBlockPos that moves, as the game does; call immutable() to keep a position. */
    public static Iterable<BlockPos> betweenClosed(int x0, int y0, int z0, int x1, int y1, int z1) {
        return () -> new Iterator<>() {
            final MutableBlockPos cursor = new MutableBlockPos();
            int x = x0, y = y0, z = z0;
            boolean done = x0 > x1 || y0 > y1 || z0 > z1;
            @Override public boolean hasNext() { return !done; }
            @Override public BlockPos next() {
                if (done) throw new NoSuchElementException();
                cursor.set(x, y, z);
                if (++x > x1) { x = x0; if (++y > y1) { y = y0; if (++z > z1) done = true; } }
                return cursor;
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos(double x, double y, double z) { this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

        public MutableBlockPos set(int x, int y, int z) { setX(x); setY(y); setZ(z); return this; }
        public MutableBlockPos set(double x, double y, double z) { return set((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
        public MutableBlockPos set(Vec3i v) { return set(v.getX(), v.getY(), v.getZ()); }
        public MutableBlockPos setWithOffset(Vec3i v, int dx, int dy, int dz) { return set(v.getX() + dx, v.getY() + dy, v.getZ() + dz); }
        public MutableBlockPos setWithOffset(Vec3i v, Direction d) { return set(v.getX() + d.getStepX(), v.getY() + d.getStepY(), v.getZ() + d.getStepZ()); }
        public MutableBlockPos move(Direction d) { return move(d, 1); }
        public MutableBlockPos move(Direction d, int n) { return set(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n); }
        public MutableBlockPos move(int dx, int dy, int dz) { return set(getX() + dx, getY() + dy, getZ() + dz); }
        @Override public MutableBlockPos setX(int x) { super.setX(x); return this; }
        @Override public MutableBlockPos setY(int y) { super.setY(y); return this; }
        @Override public MutableBlockPos setZ(int z) { super.setZ(z); return this; }
        @Override public BlockPos immutable() { return new BlockPos(getX(), getY(), getZ()); }
    }
}
