/*
 * Spawns a single TheCoordinateEntity in the paths dimension and records it in PathsBossSavedData,
 * so that level never spawns it again. The tick handler checks only every 40 game ticks and only
 * on the server. It places the entity 100 blocks along +X from the world spawn, on the surface of
 * that column.
 */
package com.github.prinevo.moreskills.world;

import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.world.entity.TheCoordinateEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class PathsSingleEntitySpawner {
   private static final int OFFSET_BLOCKS = 100;
   private static final ResourceKey<Level> PATHS = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "paths"));

   private PathsSingleEntitySpawner() {
   }

   public static void onLevelTick(LevelTickEvent.Post event) {
      if (event.getLevel() instanceof ServerLevel level) {
         if (!level.dimension().equals(PATHS)) {
            return;
         }

         // Limits the work to one attempt every 40 ticks, which is two seconds at 20 ticks per
         // second.
         if (level.getGameTime() % 40L != 0L) {
            return;
         }

         PathsBossSavedData data = PathsBossSavedData.get(level);
         // Once the flag is set, nothing respawns, even if the entity later dies or is removed.
         if (data.hasSpawnedEver()) {
            return;
         }

         BlockPos spawn = getBossSpawn(level);
         TheCoordinateEntity ent = (TheCoordinateEntity)((EntityType)ModEntityTypes.THE_COORDINATE.get()).create(level);
         // A null from create leaves the saved data untouched, so the next 40-tick check tries
         // again.
         if (ent == null) {
            return;
         }

         ent.moveTo((double)spawn.getX() + 0.5, (double)spawn.getY(), (double)spawn.getZ() + 0.5, 0.0F, 0.0F);
         // Keeps the entity from despawning naturally.
         ent.setPersistenceRequired();
         // The saved data is updated only when the level accepts the entity, so a rejected add is
         // retried later.
         if (level.addFreshEntity(ent)) {
            data.setEntityId(ent.getUUID());
            data.setSpawnedEver(true);
         }
      }
   }

   private static BlockPos getBossSpawn(ServerLevel level) {
      BlockPos worldSpawn = level.getSharedSpawnPos();
      BlockPos raw = worldSpawn.offset(100, 0, 0);
      // For a world spawn at (0,64,0), the column is X=100, Z=0, and Y is the first free block
      // above the highest motion-blocking non-leaf block there.
      int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, raw.getX(), raw.getZ());
      return new BlockPos(raw.getX(), y, raw.getZ());
   }
}
