package com.github.prinevo.moreskills.world.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The Paths' building block; the Paths' logic lives in PathsRitualHandler and the Paths client effects.
 */
public class PathsBlock extends Block {
   public PathsBlock(BlockBehaviour.Properties properties) {
      super(properties);
   }
}
