/*
 * Keeps the chunk that holds each owner's heart entity force-loaded. Reference counts let several
 * owners share a chunk without unloading it from under one another. holdHeart moves an owner's
 * claim when the heart changes chunk or level, and writes the chunk coordinates into the given
 * tag. releaseHeart drops the claim, and falls back to the tag coordinates in the owner's current
 * level when no in-memory record exists. The in-memory records live only in static maps, so the
 * tag is the only copy kept with the skill data.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;

public final class TrueAuthorityOfGreedHeartChunks {
    /**
     * OWNER_CHUNKS and OWNER_LEVELS are keyed by owner UUID string. CHUNK_COUNTS is keyed by
     * dimension and coordinates, and counts the owners holding each forced chunk.
     */
    private static final Map<String, ChunkPos> OWNER_CHUNKS = new HashMap<>();
    private static final Map<String, Integer> CHUNK_COUNTS = new HashMap<>();
    private static final Map<String, ServerLevel> OWNER_LEVELS = new HashMap<>();

    private TrueAuthorityOfGreedHeartChunks() {
    }

    public static void holdHeart(LivingEntity owner, LivingEntity heart, CompoundTag tag) {
        // When the config disables chunk loading, nothing is forced and the tag is not written;
        // releaseHeart still works.
        if (!MoreSkillsConfigs.GRAND.trueAuthorityOfGreed.chunkLoadHeart.get()) {
            return;
        }
        if (!(heart.level() instanceof ServerLevel level)) {
            return;
        }

        String ownerKey = ownerKey(owner);
        ChunkPos next = heart.chunkPosition();
        ChunkPos old = OWNER_CHUNKS.get(ownerKey);
        // Same chunk in the same level is a no-op, so repeated calls do not inflate the count.
        if (Objects.equals(old, next) && OWNER_LEVELS.get(ownerKey) == level) {
            return;
        }
        // The old chunk is released in the level it was forced in; the current level is used only
        // if that record is missing.
        if (old != null) {
            release(OWNER_LEVELS.getOrDefault(ownerKey, level), old);
        }

        add(level, next);
        OWNER_CHUNKS.put(ownerKey, next);
        OWNER_LEVELS.put(ownerKey, level);
        tag.putInt("LittleKingChunkX", next.x);
        tag.putInt("LittleKingChunkZ", next.z);
    }

    public static void releaseHeart(LivingEntity owner, CompoundTag tag) {
        String ownerKey = ownerKey(owner);
        ChunkPos old = OWNER_CHUNKS.remove(ownerKey);
        ServerLevel oldLevel = OWNER_LEVELS.remove(ownerKey);
        if (old != null && oldLevel != null) {
            release(oldLevel, old);
            return;
        }

        if (tag.contains("LittleKingChunkX") && tag.contains("LittleKingChunkZ")
                && owner.level() instanceof ServerLevel level) {
            release(level, new ChunkPos(tag.getInt("LittleKingChunkX"), tag.getInt("LittleKingChunkZ")));
        }
    }

    /**
     * Forces the chunk only when its count goes from 0 to 1. Later holders only raise the count.
     */
    private static void add(ServerLevel level, ChunkPos pos) {
        String key = chunkKey(level, pos);
        int count = CHUNK_COUNTS.getOrDefault(key, 0);
        if (count <= 0) {
            level.setChunkForced(pos.x, pos.z, true);
        }
        CHUNK_COUNTS.put(key, count + 1);
    }

    private static void release(ServerLevel level, ChunkPos pos) {
        String key = chunkKey(level, pos);
        // Unforces when the count reaches 0 or below. Releasing a chunk with no recorded count
        // gives -1 and still unforces it.
        int count = CHUNK_COUNTS.getOrDefault(key, 0) - 1;
        if (count <= 0) {
            CHUNK_COUNTS.remove(key);
            level.setChunkForced(pos.x, pos.z, false);
        } else {
            CHUNK_COUNTS.put(key, count);
        }
    }

    private static String ownerKey(LivingEntity owner) {
        // The owner key is the UUID alone, so the record is found again after the owner changes
        // dimension; OWNER_LEVELS keeps the dimension of the forced chunk.
        return owner.getStringUUID();
    }

    /**
     * The dimension is part of the key, so the same coordinates in different dimensions are
     * counted separately.
     */
    private static String chunkKey(ServerLevel level, ChunkPos pos) {
        return String.valueOf(level.dimension().location()) + ":" + pos.x + ":" + pos.z;
    }
}
