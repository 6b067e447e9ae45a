/*
 * While block infection is enabled, each random tick adds domainChunkValuePerBlock at this
 * position to the level's BlackBloodDomainData, the same feed the mire block uses.
 */
package com.github.prinevo.moreskills.world.block;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.handler.BlackBloodDomainData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class InfectedBloodBlock extends Block {
   public InfectedBloodBlock(BlockBehaviour.Properties properties) {
      super(properties);
   }

   protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
      MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
      if (cfg.blockInfectionEnabled.get()) {
         BlackBloodDomainData data = BlackBloodDomainData.get(level);
         // domainChunkMaxValue is passed as the cap, so repeated ticks cannot push the stored
         // value beyond it.
         data.addChunkValue(pos, cfg.domainChunkValuePerBlock.get(), cfg.domainChunkMaxValue.get());
      }
   }
}
