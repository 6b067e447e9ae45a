/*
 * An axis-oriented pillar block that, while block infection is enabled, adds
 * domainChunkValuePerBlock at its position to BlackBloodDomainData on each random tick.
 */
package com.github.prinevo.moreskills.world.block;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.handler.BlackBloodDomainData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class InfectedWoodBlock extends RotatedPillarBlock {
   public InfectedWoodBlock(BlockBehaviour.Properties properties) {
      super(properties);
   }

   protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
      MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
      if (cfg.blockInfectionEnabled.get()) {
         BlackBloodDomainData data = BlackBloodDomainData.get(level);
         // The same call as the mire and infected blood blocks, so every one of these blocks adds
         // to the same stored value under the same cap.
         data.addChunkValue(pos, cfg.domainChunkValuePerBlock.get(), cfg.domainChunkMaxValue.get());
      }
   }
}
