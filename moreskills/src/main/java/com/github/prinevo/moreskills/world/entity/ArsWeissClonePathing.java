/*
 * Finds a feet position near a target where a two-block-tall entity could stand: the block below
 * must be neither air nor fluid, and the feet and head blocks must be air or hold fluid.
 * findSafeStandNear scans vertical columns around the center, while findSurfaceStandNear starts
 * each column at its heightmap top and falls back to a column scan from there. Both try the center
 * column first, then walk square rings outward and return the first hit, or null when nothing
 * fits, level or center is null, or the blocks are not loaded.
 */
package com.github.prinevo.moreskills.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ArsWeissClonePathing {
    private ArsWeissClonePathing() {
    }

    /**
     * Each column is scanned from up blocks above center down to down blocks below it; a
     * horizontalRadius of 0 or less still searches ring 1.
     */
    public static BlockPos findSafeStandNear(
            ServerLevel level,
            BlockPos center,
            int horizontalRadius,
            int up,
            int down
    ) {
        if (level == null || center == null) return null;
        BlockPos direct = scanColumn(level, center, up, down);
        if (direct != null) return direct;

        int max = Math.max(1, horizontalRadius);
        // Search square rings of growing radius, only visiting each ring's border.
        for (int r = 1; r <= max; r++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    // Inner cells were covered by smaller rings, so r = 2 visits the 16 border
                    // cells of the 5x5 square and skips the inner 9.
                    if (Math.abs(x) != r && Math.abs(z) != r) continue;
                    BlockPos found = scanColumn(level, center.offset(x, 0, z), up, down);
                    if (found != null) return found;
                }
            }
        }

        return null;
    }

    /**
     * Same ring search as findSafeStandNear, but each column is tried first at its heightmap top,
     * so a spot on the open surface is preferred to one found by scanning.
     */
    public static BlockPos findSurfaceStandNear(ServerLevel level, BlockPos center, int horizontalRadius) {
        if (level == null || center == null) return null;
        int max = Math.max(1, horizontalRadius);
        BlockPos direct = surfaceColumn(level, center);
        if (direct != null) return direct;

        for (int r = 1; r <= max; r++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (Math.abs(x) != r && Math.abs(z) != r) continue;
                    BlockPos found = surfaceColumn(level, center.offset(x, 0, z));
                    if (found != null) return found;
                }
            }
        }
        return null;
    }

    private static BlockPos surfaceColumn(ServerLevel level, BlockPos column) {
        if (!level.hasChunkAt(column)) return null;
        // The heightmap position is the block just above the highest motion-blocking non-leaf
        // block, so top is already a candidate feet position.
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
        if (!level.isLoaded(top)) return null;
        BlockPos feet = top;
        BlockPos floor = feet.below();
        BlockPos head = feet.above();
        if (!level.isLoaded(head)) return null;

        BlockState floorState = level.getBlockState(floor);
        BlockState feetState = level.getBlockState(feet);
        BlockState headState = level.getBlockState(head);
        if (isSolidFloor(floorState) && isFree(feetState) && isFree(headState)) {
            return feet.immutable();
        }
        // When the surface spot fails, e.g. something blocks the head space, the column is
        // rescanned from 10 blocks above to 32 below top.
        return scanColumn(level, top, 10, 32);
    }

    // Scans from top to bottom for a solid floor with two free blocks above it.
    private static BlockPos scanColumn(ServerLevel level, BlockPos column, int up, int down) {
        // Both limits are raised to at least 2, so up = 0 still scans 2 blocks above; y is the
        // floor offset, so a hit lies one block above it.
        int top = Math.max(2, up);
        int bottom = Math.max(2, down);
        for (int y = top; y >= -bottom; y--) {
            BlockPos floor = column.offset(0, y, 0);
            // Unloaded positions are skipped instead of ending the scan.
            if (!level.isLoaded(floor)) continue;
            BlockPos feet = floor.above();
            BlockPos head = feet.above();
            if (!level.isLoaded(head)) continue;

            BlockState floorState = level.getBlockState(floor);
            BlockState feetState = level.getBlockState(feet);
            BlockState headState = level.getBlockState(head);
            if (isSolidFloor(floorState) && isFree(feetState) && isFree(headState)) {
                return feet.immutable();
            }
        }
        return null;
    }

    private static boolean isSolidFloor(BlockState state) {
        // Any block that is not air and holds no fluid counts as floor.
        return !state.isAir() && !state.liquid() && state.getFluidState().isEmpty();
    }

    private static boolean isFree(BlockState state) {
        // A block holding fluid counts as free, so a stand spot may be in water; any other non-air
        // block fails.
        return state.isAir() || !state.getFluidState().isEmpty();
    }
}
