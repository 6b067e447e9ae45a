/*
 * Turns Display's setters into invoker methods for the transformation, its interpolation duration
 * and delay, position and rotation interpolation, view range and brightness override. Callers cast
 * a Display entity to this interface to drive its rendering, mirroring the block-state invoker.
 */
package com.github.prinevo.moreskills.mixin;

import com.mojang.math.Transformation;

import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.class)
public interface PhainonDisplayAccessor {
  @Invoker("setTransformation")
  void phainon$setTransformation(Transformation transformation);

  /**
   * Duration and delay are tick counts that control how the client interpolates toward a newly set
   * transformation.
   */
  @Invoker("setTransformationInterpolationDuration")
  void phainon$setTransformationInterpolationDuration(int duration);

  @Invoker("setTransformationInterpolationDelay")
  void phainon$setTransformationInterpolationDelay(int delay);

  @Invoker("setPosRotInterpolationDuration")
  void phainon$setPosRotInterpolationDuration(int duration);

  @Invoker("setViewRange")
  void phainon$setViewRange(float range);

  @Invoker("setBrightnessOverride")
  void phainon$setBrightnessOverride(Brightness brightness);
}
