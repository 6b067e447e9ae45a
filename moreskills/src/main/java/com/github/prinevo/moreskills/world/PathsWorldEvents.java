/*
 * Defines the key for the tensuramoreskills:paths dimension and a player dimension-change handler
 * that tests whether the destination is that dimension.
 */
package com.github.prinevo.moreskills.world;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PathsWorldEvents {
   /**
    * Uses the same namespace and path as the key in PathsSingleEntitySpawner, so the two keys
    * compare equal.
    */
   public static final ResourceKey<Level> PATHS = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "paths"));

   public static void onChangeDim(PlayerEvent.PlayerChangedDimensionEvent event) {
      if (PATHS.equals(event.getTo())) {
      }
   }
}
