package com.github.prinevo.moreskills.world.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Core of the World Heart; BlackBloodConquestHandler and BlackBloodEcologyHandler check for it.
 */
public class BloodWorldHeartCoreBlock extends Block {
   public BloodWorldHeartCoreBlock(BlockBehaviour.Properties properties) {
      super(properties);
   }
}
