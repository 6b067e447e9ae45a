/*
 * Turns blocks around a point into barren terrain by random sampling. convert picks random spots
 * in a box around the center, findConvertible searches a vertical column from each spot for the
 * nearest block that has a replacement, and replacementFor maps a block state to its withered form
 * or to null when the block must stay. Repeated calls wear land down in stages, since grass
 * becomes coarse dirt and coarse dirt later becomes soul soil. No state is kept between calls.
 */
package com.github.prinevo.moreskills.handler.ronova;

import com.github.prinevo.moreskills.ability.skill.shades.ronova.RonovaConfigAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class RonovaDeadLand {
    private RonovaDeadLand() {}

    public static void convert(ServerLevel level, BlockPos center, int radius, int attempts) {
        // Returns at once when the config switch is off or when radius or attempts is not
        // positive; a negative radius would otherwise make nextInt throw.
        if (!RonovaConfigAccess.cfg().deathFieldDeadLandEnabled.get() || radius <= 0 || attempts <= 0) return;

        int done = 0;
        // At most twice as many samples as requested conversions are tried, and the loop stops
        // once attempts blocks have changed; for attempts 96 that is at most 192 samples.
        for (int i = 0; i < attempts * 2 && done < attempts; i++) {
            // Horizontal offsets span -radius..radius: radius 3 gives nextInt(7) in 0..6, shifted
            // to -3..3. The vertical offset spans -8..8, and the column search adds up to 8 more,
            // so changes reach 16 blocks above or below the center.
            BlockPos base = center.offset(
                    level.random.nextInt(radius * 2 + 1) - radius,
                    level.random.nextInt(17) - 8,
                    level.random.nextInt(radius * 2 + 1) - radius
            );
            BlockPos pos = findConvertible(level, base);
            if (pos == null) continue;
            BlockState state = level.getBlockState(pos);
            // findConvertible returns only a position, so the replacement is derived again from
            // the state found there.
            BlockState replacement = replacementFor(level, pos, state);
            if (replacement == null) continue;
            level.setBlock(pos, replacement, Block.UPDATE_ALL);
            done++;
        }
    }

    private static BlockPos findConvertible(ServerLevel level, BlockPos base) {
        // Checks base, then base+1, base-1, base+2 and so on up to 8 away, so the nearest
        // candidate wins and upward wins ties; dy 0 tests the base twice. Unloaded positions are
        // skipped rather than read.
        for (int dy = 0; dy <= 8; dy++) {
            BlockPos up = base.above(dy);
            if (level.isLoaded(up) && replacementFor(level, up, level.getBlockState(up)) != null) return up;
            BlockPos down = base.below(dy);
            if (level.isLoaded(down) && replacementFor(level, down, level.getBlockState(down)) != null) return down;
        }
        return null;
    }

    private static BlockState replacementFor(ServerLevel level, BlockPos pos, BlockState state) {
        // Null means leave the block alone. Air, any block with a block entity and any block
        // holding fluid, waterlogged ones included, are never changed.
        if (state.isAir()) return null;
        if (state.hasBlockEntity()) return null;
        if (!state.getFluidState().isEmpty()) return null;

        // Foliage either withers into dead bushes or disappears.
        if (state.is(BlockTags.LEAVES)) return Blocks.AIR.defaultBlockState();
        if (state.is(BlockTags.FLOWERS)) return Blocks.DEAD_BUSH.defaultBlockState();
        if (state.is(BlockTags.CROPS)) return Blocks.DEAD_BUSH.defaultBlockState();
        if (state.is(BlockTags.SAPLINGS)) return Blocks.DEAD_BUSH.defaultBlockState();
        if (state.is(Blocks.SHORT_GRASS)) return Blocks.DEAD_BUSH.defaultBlockState();
        if (state.is(Blocks.TALL_GRASS)) return Blocks.DEAD_BUSH.defaultBlockState();
        if (state.is(Blocks.FERN)) return Blocks.DEAD_BUSH.defaultBlockState();
        if (state.is(Blocks.LARGE_FERN)) return Blocks.DEAD_BUSH.defaultBlockState();
        if (state.is(Blocks.VINE)) return Blocks.AIR.defaultBlockState();
        if (state.is(Blocks.MOSS_CARPET)) return Blocks.AIR.defaultBlockState();

        // Ground and surface materials.
        if (state.is(Blocks.GRASS_BLOCK)) return Blocks.COARSE_DIRT.defaultBlockState();
        if (state.is(Blocks.DIRT)) return Blocks.COARSE_DIRT.defaultBlockState();
        if (state.is(Blocks.ROOTED_DIRT)) return Blocks.COARSE_DIRT.defaultBlockState();
        if (state.is(Blocks.PODZOL)) return Blocks.COARSE_DIRT.defaultBlockState();
        if (state.is(Blocks.MYCELIUM)) return Blocks.COARSE_DIRT.defaultBlockState();
        if (state.is(Blocks.DIRT_PATH)) return Blocks.COARSE_DIRT.defaultBlockState();
        if (state.is(Blocks.FARMLAND)) return Blocks.COARSE_DIRT.defaultBlockState();
        if (state.is(Blocks.MOSS_BLOCK)) return Blocks.COARSE_DIRT.defaultBlockState();
        if (state.is(Blocks.COARSE_DIRT)) return Blocks.SOUL_SOIL.defaultBlockState();
        if (state.is(Blocks.MUD)) return Blocks.PACKED_MUD.defaultBlockState();
        if (state.is(Blocks.CLAY)) return Blocks.SOUL_SOIL.defaultBlockState();
        if (state.is(Blocks.SAND)) return Blocks.SOUL_SAND.defaultBlockState();
        if (state.is(Blocks.RED_SAND)) return Blocks.SOUL_SAND.defaultBlockState();
        if (state.is(Blocks.GRAVEL)) return Blocks.SOUL_SOIL.defaultBlockState();

        // Natural rock becomes tuff.
        if (state.is(Blocks.STONE)) return Blocks.TUFF.defaultBlockState();
        if (state.is(Blocks.ANDESITE)) return Blocks.TUFF.defaultBlockState();
        if (state.is(Blocks.GRANITE)) return Blocks.TUFF.defaultBlockState();
        if (state.is(Blocks.DIORITE)) return Blocks.TUFF.defaultBlockState();

        // Any other full-collision natural dirt or stone becomes soul soil; other blocks are left
        // alone.
        if ((state.is(BlockTags.DIRT) || state.is(BlockTags.BASE_STONE_OVERWORLD))
                && state.isCollisionShapeFullBlock(level, pos)) return Blocks.SOUL_SOIL.defaultBlockState();
        return null;
    }
}
