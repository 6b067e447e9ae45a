/*
 * While block infection is enabled, each random tick adds a fixed infection pressure of 10 at this
 * position to the level's BlackBloodConquestData.
 */
package com.github.prinevo.moreskills.world.block;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.handler.BlackBloodConquestData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BloodFlowerPetalBlock extends Block {
   public BloodFlowerPetalBlock(BlockBehaviour.Properties properties) {
      super(properties);
   }

   protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
      MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
      if (cfg.blockInfectionEnabled.get()) {
         BlackBloodConquestData data = BlackBloodConquestData.get(level);
         // The cap is twice domainChunkMaxValue but never below 250: a max of 100 gives 250, and a
         // max of 400 gives 800.
         data.addInfectionPressure(pos, 10, Math.max(250, cfg.domainChunkMaxValue.get() * 2));
      }
   }
}
