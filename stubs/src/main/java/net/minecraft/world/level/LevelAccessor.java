// Stand-in for Minecraft's LevelAccessor (net.minecraft.world.level): a readable, writable level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    boolean removeBlock(BlockPos pos, boolean moving);
    long getGameTime();
    boolean isClientSide();
}
