/*
 * Keeps one optional entity UUID in this level's saved data under a fixed name, so the paths
 * spawner can tell whether it has already placed its entity. The UUID is read from and written to
 * the "EntityId" tag, and the key is left out while no UUID is set.
 */
package com.github.prinevo.moreskills.world;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class PathsBossSavedData extends SavedData {
    private static final String NAME = "tensuramoreskills_paths_single_entity";

    /**
     * Null until an entity is recorded; the spawner treats null as "nothing spawned yet".
     */
    private UUID entityId;

    public UUID getEntityId() {
        return entityId;
    }

    public void setEntityId(UUID id) {
        this.entityId = id;
        this.m_77762_();
    }

    public static PathsBossSavedData load(CompoundTag tag) {
        PathsBossSavedData data = new PathsBossSavedData();
        // A tag without "EntityId" leaves entityId null, so the next spawner pass will spawn an
        // entity.
        if (tag.m_128403_("EntityId")) data.entityId = tag.m_128342_("EntityId");
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (entityId != null) tag.m_128362_("EntityId", entityId);
        return tag;
    }

    public static PathsBossSavedData get(ServerLevel level) {
        // The load function rebuilds stored data and the no-arg constructor supplies an empty
        // instance, both keyed by NAME.
        return level.m_8895_().m_164861_(PathsBossSavedData::load, PathsBossSavedData::new, NAME);
    }
}
