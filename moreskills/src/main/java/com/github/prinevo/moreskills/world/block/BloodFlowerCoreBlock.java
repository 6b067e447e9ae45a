package com.github.prinevo.moreskills.world.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Core of a blood flower bloom; BlackBloodConquestHandler tracks blooms by this block.
 */
public class BloodFlowerCoreBlock extends Block {
   public BloodFlowerCoreBlock(BlockBehaviour.Properties properties) {
      super(properties);
   }
}
