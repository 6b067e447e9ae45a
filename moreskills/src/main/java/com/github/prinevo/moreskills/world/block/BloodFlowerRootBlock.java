/*
 * While block infection is enabled, each random tick adds an infection pressure of 6 at this
 * position to BlackBloodConquestData, a smaller step than the petal block.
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

public class BloodFlowerRootBlock extends Block {
   public BloodFlowerRootBlock(BlockBehaviour.Properties properties) {
      super(properties);
   }

   protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
      MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
      if (cfg.blockInfectionEnabled.get()) {
         BlackBloodConquestData data = BlackBloodConquestData.get(level);
         // Uses the same cap as the petal block, double domainChunkMaxValue with a floor of 250; a
         // max of 200 gives 400.
         data.addInfectionPressure(pos, 6, Math.max(250, cfg.domainChunkMaxValue.get() * 2));
      }
   }
}
