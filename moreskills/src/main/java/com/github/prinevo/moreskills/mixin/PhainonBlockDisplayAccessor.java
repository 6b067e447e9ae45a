/*
 * Exposes Display.BlockDisplay's setBlockState, so code can set the block a display entity renders
 * by casting the entity to this interface.
 */
package com.github.prinevo.moreskills.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.BlockDisplay.class)
public interface PhainonBlockDisplayAccessor {
  @Invoker("setBlockState")
  void phainon$setBlockState(BlockState state);
}
