/*
 * Persists per-level state for one entity: its UUID and whether it has ever been spawned. get()
 * returns the level's shared instance, loading or creating it under a fixed name. The setters mark
 * the data dirty only on a real change, so storage rewrites it only when something differs. load
 * and save round-trip both fields through the "EntityId" and "SpawnedEver" NBT keys.
 */
package com.github.prinevo.moreskills.world;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class PathsBossSavedData extends SavedData {
   private static final String NAME = "tensuramoreskills_paths_single_entity";
   private UUID entityId;
   private boolean spawnedEver;

   public UUID getEntityId() {
      return this.entityId;
   }

   public boolean hasSpawnedEver() {
      return this.spawnedEver;
   }

   public void setEntityId(UUID id) {
      // Null-safe inequality test, so switching from an id to null, or from null to an id, both
      // count as changes.
      if (id == null ? this.entityId != null : !id.equals(this.entityId)) {
         this.entityId = id;
         this.setDirty();
      }
   }

   public void setSpawnedEver(boolean spawnedEver) {
      if (this.spawnedEver != spawnedEver) {
         this.spawnedEver = spawnedEver;
         this.setDirty();
      }
   }

   public static PathsBossSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
      PathsBossSavedData data = new PathsBossSavedData();
      if (tag.hasUUID("EntityId")) {
         data.entityId = tag.getUUID("EntityId");
      }

      // An absent key reads as false, so tags lacking SpawnedEver start unspawned unless an
      // EntityId is present.
      data.spawnedEver = tag.getBoolean("SpawnedEver");
      // A stored entity id means the entity was spawned at some point
      if (data.entityId != null) {
         data.spawnedEver = true;
      }

      return data;
   }

   public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
      if (this.entityId != null) {
         tag.putUUID("EntityId", this.entityId);
      }

      tag.putBoolean("SpawnedEver", this.spawnedEver);
      return tag;
   }

   public static PathsBossSavedData get(ServerLevel level) {
      DimensionDataStorage storage = level.getDataStorage();
      SavedData.Factory<PathsBossSavedData> factory = new SavedData.Factory<>(PathsBossSavedData::new, PathsBossSavedData::load);
      // Returns the already-loaded instance if there is one; otherwise it loads from disk through
      // load, or builds an empty instance with the constructor.
      return storage.computeIfAbsent(factory, "tensuramoreskills_paths_single_entity");
   }
}
