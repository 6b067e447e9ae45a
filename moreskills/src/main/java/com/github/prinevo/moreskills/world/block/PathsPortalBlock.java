/*
 * Declares a portal block whose state stores a horizontal facing axis and which forwards
 * server-side players inside it to the Paths ritual handler.
 */
package com.github.prinevo.moreskills.world.block;

import com.github.prinevo.moreskills.handler.PathsRitualHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * The Paths portal. A player standing in it is handed to PathsRitualHandler each tick, which charges
 * for 5 seconds and then moves the player to or from the Paths.
 */
public class PathsPortalBlock extends Block {
   /**
    * Horizontal-only axis, so the state allows X or Z and never Y.
    */
   public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

   public PathsPortalBlock(BlockBehaviour.Properties properties) {
      super(properties);
      // A freshly placed portal defaults to the X axis unless placement code sets Z.
      this.registerDefaultState(this.stateDefinition.any().setValue(AXIS, Direction.Axis.X));
   }

   protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
      builder.add(AXIS);
   }

   protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
      // Only a player on the logical server is forwarded, so client ticks and non-player entities
      // inside the portal do nothing.
      if (level instanceof ServerLevel serverLevel && entity instanceof ServerPlayer player) {
         PathsRitualHandler.tickPlayerInPathsPortal(serverLevel, player, pos);
      }
   }
}
