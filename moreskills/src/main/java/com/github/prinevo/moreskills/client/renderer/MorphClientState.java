/*
 * Keeps a client-side map from player UUID to the entity type id that player is morphed into. set
 * parses and stores the id, or clears it for null, blank, unparsable or player ids, and
 * getMorphType resolves the stored id through the entity type registry.
 */
package com.github.prinevo.moreskills.client.renderer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class MorphClientState {
    /**
     * An entry exists only for players whose morph is something other than the player type.
     */
    private static final Map<UUID, ResourceLocation> MORPHS = new HashMap<>();

    private MorphClientState() {
    }

    public static void set(UUID playerId, String entityTypeId) {
        if (playerId == null) {
            return;
        }

        if (entityTypeId == null || entityTypeId.isBlank()) {
            MORPHS.remove(playerId);
            return;
        }

        ResourceLocation id = ResourceLocation.tryParse(entityTypeId);
        // For example, "zombie" is stored as minecraft:zombie, while an id that fails to parse, or
        // minecraft:player, removes the entry.
        if (id == null || id.equals(ResourceLocation.withDefaultNamespace("player"))) {
            MORPHS.remove(playerId);
            return;
        }

        MORPHS.put(playerId, id);
    }

    public static EntityType<?> getMorphType(UUID playerId) {
        ResourceLocation id = MORPHS.get(playerId);
        if (id == null) {
            return null;
        }

        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        // The player type is reported as null too, so callers have only one "no morph" case to
        // handle.
        return type == EntityType.PLAYER ? null : type;
    }

    public static void clear(UUID playerId) {
        MORPHS.remove(playerId);
    }
}
