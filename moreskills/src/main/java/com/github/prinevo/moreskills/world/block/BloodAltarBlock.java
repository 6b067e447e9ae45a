package com.github.prinevo.moreskills.world.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The Black Blood altar; BlackBloodConquestHandler finds altars by their block and runs their conquest.
 */
public class BloodAltarBlock extends Block {
   public BloodAltarBlock(BlockBehaviour.Properties properties) {
      super(properties);
   }
}
