/*
 * A mire block that does two things while the BlackCommunion blockInfectionEnabled option is on.
 * When stepped on, it periodically damages living entities that are not bloodfiends, server side
 * only and only if domainBiomeDamagesEnemies is also on. On random ticks, it adds the configured
 * per-block value to BlackBloodDomainData at its position, capped by the configured max.
 */
package com.github.prinevo.moreskills.world.block;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.handler.BlackBloodDomainData;
import com.github.prinevo.moreskills.handler.BlackBloodDomainHandler;
import com.github.prinevo.moreskills.handler.BloodfiendHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BlackBloodMireBlock extends Block {
   public BlackBloodMireBlock(BlockBehaviour.Properties properties) {
      super(properties);
   }

   @Override
   public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
      // The base stepOn behaviour runs first, on both sides, before the server-only logic.
      super.stepOn(level, pos, state, entity);
      if (level.isClientSide()) {
         return;
      }

      if (!(entity instanceof LivingEntity living)) {
         return;
      }

      // The client case was already excluded; this pattern only yields the ServerLevel that the
      // damage handler needs.
      if (!(level instanceof ServerLevel serverLevel)) {
         return;
      }

      MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
      if (!cfg.blockInfectionEnabled.get()) {
         return;
      }

      if (!BloodfiendHandler.isBloodfiend(living)) {
         if (cfg.domainBiomeDamagesEnemies.get()) {
            // stepOn fires on every tick of contact, so gating on the entity's own tickCount hits
            // at ticks 80 and 120, not 81 through 119.
            if (living.tickCount % 40 == 0) {
               BlackBloodDomainHandler.damageEnemyOnMire(serverLevel, living);
            }
         }
      }
   }

   protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
      // With infection disabled, the random tick does nothing.
      MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
      if (cfg.blockInfectionEnabled.get()) {
         BlackBloodDomainData data = BlackBloodDomainData.get(level);
         data.addChunkValue(pos, cfg.domainChunkValuePerBlock.get(), cfg.domainChunkMaxValue.get());
      }
   }
}
