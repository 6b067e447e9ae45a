/*
 * Keeps per-level saved state for a domain mechanic: an integer value per chunk, altars keyed by
 * block position with blood and kill counters, and nodes that each point back to one altar. Every
 * mutator that actually changes something calls markChanged, which bumps an in-memory version
 * counter that callers can poll and flags the data for saving. Nodes live in an insertion-ordered
 * primary map plus two per-altar indexes (an ordered map and a count) that addNodeIndex and
 * removeNodeIndex keep in step with it. load rebuilds all of these from NBT, and save writes the
 * chunk, altar and node lists back.
 */
package com.github.prinevo.moreskills.handler;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.SavedData;

public final class BlackBloodDomainData extends SavedData {

    /**
     * Both paths that create a node, load and addNode, clamp generation to at least 1.
     */
    public record NodeData(UUID owner, BlockPos altarPos, int generation) {
    }

    /**
     * Immutable snapshot of one altar; updates build a new record that the caller stores with
     * setAltar. The four-argument constructor starts generatedBlood and domainKills at zero.
     */
    public record AltarData(UUID owner, int fuelBlood, int totalBlood, int level, int generatedBlood,
                            int domainKills) {
        public AltarData(UUID owner, int fuelBlood, int totalBlood, int level) {
            this(owner, fuelBlood, totalBlood, level, 0, 0);
        }

        /**
         * Negative fuel is clamped to 0; every other field is copied unchanged.
         */
        public AltarData withFuelBlood(int fuelBlood) {
            return new AltarData(owner, Math.max(0, fuelBlood), totalBlood, level, generatedBlood, domainKills);
        }

        /**
         * Each call counts as one kill even when amount is zero or negative, since only the blood
         * additions depend on amount. Fuel is capped at max(1, maxFuelBlood), and level never
         * decreases. Example: fuel 90, amount 20, maxFuelBlood 100 gives fuel min(100, 110) = 100,
         * while total and generated each rise by 20 and kills by 1. A fuel already above the cap
         * is lowered to the cap.
         */
        public AltarData withGeneratedBlood(int amount, int maxFuelBlood, int newLevel) {
            int add = Math.max(0, amount);
            int nextFuel = Math.min(Math.max(1, maxFuelBlood), safeAdd(fuelBlood, add));
            int nextTotal = safeAdd(totalBlood, add);
            int nextGenerated = safeAdd(generatedBlood, add);
            int nextKills = safeAdd(domainKills, 1);
            return new AltarData(
                    owner,
                    Math.max(0, nextFuel),
                    Math.max(0, nextTotal),
                    Math.max(level, newLevel),
                    Math.max(0, nextGenerated),
                    Math.max(0, nextKills)
            );
        }
    }

    /**
     * Key under which the level's data storage caches and saves this instance; get uses it.
     */
    private static final String DATA_NAME = "tensuramoreskills_black_blood_domain";

    /**
     * Keyed by ChunkPos.asLong, so all block positions in one chunk share a value; load and save
     * skip non-positive values.
     */
    private final Map<Long, Integer> infectedChunks = new HashMap<>();
    private final Map<BlockPos, AltarData> altars = new HashMap<>();
    /**
     * Insertion-ordered, so save writes nodes in the order they were added and load re-adds them
     * in that order.
     */
    private final Map<BlockPos, NodeData> nodes = new LinkedHashMap<>();
    /**
     * Per-altar view of the same nodes; nextNodesForAltar reorders it, and the primary map is
     * unaffected.
     */
    private final Map<BlockPos, LinkedHashMap<BlockPos, NodeData>> nodesByAltar = new HashMap<>();
    /**
     * Mirrors the size of each per-altar map so counting needs no map lookup of the inner map; an
     * entry is dropped when its count would reach zero.
     */
    private final Map<BlockPos, Integer> nodeCountsByAltar = new HashMap<>();
    /**
     * Not saved, so it restarts at 0 whenever the data is loaded.
     */
    private int changeVersion = 0;

    /**
     * Pairs the no-argument constructor for a level with no saved data with load for one that has
     * it.
     */
    public static Factory<BlackBloodDomainData> factory() {
        return new Factory<>(BlackBloodDomainData::new, BlackBloodDomainData::load);
    }

    /**
     * Missing lists read as empty, and negative altar fields are clamped to 0.
     */
    public static BlackBloodDomainData load(CompoundTag tag, HolderLookup.Provider provider) {
        BlackBloodDomainData data = new BlackBloodDomainData();

        ListTag chunks = tag.getList("Chunks", Tag.TAG_COMPOUND);
        for (int i = 0; i < chunks.size(); i++) {
            CompoundTag entry = chunks.getCompound(i);
            int value = entry.getInt("Value");
            if (value <= 0) {
                continue;
            }
            data.infectedChunks.put(entry.getLong("Chunk"), value);
        }

        ListTag altars = tag.getList("Altars", Tag.TAG_COMPOUND);
        for (int i = 0; i < altars.size(); i++) {
            CompoundTag entry = altars.getCompound(i);
            BlockPos pos = new BlockPos(entry.getInt("X"), entry.getInt("Y"), entry.getInt("Z"));
            UUID owner = entry.hasUUID("Owner") ? entry.getUUID("Owner") : new UUID(0L, 0L);
            // Entries without FuelBlood read Blood instead; save writes both keys with the same
            // value. With only Blood 40 present, fuel and total both become 40.
            int fuelBlood = entry.contains("FuelBlood", Tag.TAG_INT)
                    ? entry.getInt("FuelBlood")
                    : entry.getInt("Blood");
            int totalBlood = entry.contains("TotalBlood", Tag.TAG_INT)
                    ? entry.getInt("TotalBlood")
                    : Math.max(fuelBlood, entry.getInt("Blood"));
            int level = entry.getInt("Level");
            int generatedBlood = entry.contains("GeneratedBlood", Tag.TAG_INT)
                    ? entry.getInt("GeneratedBlood")
                    : 0;
            int domainKills = entry.contains("DomainKills", Tag.TAG_INT)
                    ? entry.getInt("DomainKills")
                    : 0;
            data.altars.put(
                    pos.immutable(),
                    new AltarData(
                            owner,
                            Math.max(0, fuelBlood),
                            Math.max(0, totalBlood),
                            Math.max(0, level),
                            Math.max(0, generatedBlood),
                            Math.max(0, domainKills)
                    )
            );
        }

        ListTag nodes = tag.getList("Nodes", Tag.TAG_COMPOUND);
        for (int i = 0; i < nodes.size(); i++) {
            CompoundTag entry = nodes.getCompound(i);
            BlockPos pos = new BlockPos(entry.getInt("X"), entry.getInt("Y"), entry.getInt("Z"));
            BlockPos altarPos = new BlockPos(
                    entry.getInt("AltarX"),
                    entry.getInt("AltarY"),
                    entry.getInt("AltarZ")
            );
            UUID owner = entry.hasUUID("Owner") ? entry.getUUID("Owner") : new UUID(0L, 0L);
            // Matches addNode, so a missing or zero generation loads as 1.
            int generation = Math.max(1, entry.getInt("Generation"));
            BlockPos immutableAltar = altarPos.immutable();
            BlockPos immutablePos = pos.immutable();
            NodeData node = new NodeData(owner, immutableAltar, generation);
            data.nodes.put(immutablePos, node);
            // Must follow the put so the per-altar map and count match the primary node map.
            data.addNodeIndex(immutablePos, node);
        }

        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag chunks = new ListTag();
        for (Map.Entry<Long, Integer> entry : infectedChunks.entrySet()) {
            int value = entry.getValue();
            // A chunk whose value is not positive is left out, matching the filter in load.
            if (value <= 0) {
                continue;
            }
            CompoundTag chunk = new CompoundTag();
            chunk.putLong("Chunk", entry.getKey());
            chunk.putInt("Value", value);
            chunks.add(chunk);
        }
        tag.put("Chunks", chunks);

        ListTag altarList = new ListTag();
        for (Map.Entry<BlockPos, AltarData> entry : altars.entrySet()) {
            BlockPos pos = entry.getKey();
            AltarData altar = entry.getValue();
            CompoundTag altarTag = new CompoundTag();
            altarTag.putInt("X", pos.getX());
            altarTag.putInt("Y", pos.getY());
            altarTag.putInt("Z", pos.getZ());
            altarTag.putUUID("Owner", altar.owner());
            // Blood is written alongside FuelBlood so the fallback in load reads a consistent
            // value.
            altarTag.putInt("Blood", altar.fuelBlood());
            altarTag.putInt("FuelBlood", altar.fuelBlood());
            altarTag.putInt("TotalBlood", altar.totalBlood());
            altarTag.putInt("Level", altar.level());
            altarTag.putInt("GeneratedBlood", altar.generatedBlood());
            altarTag.putInt("DomainKills", altar.domainKills());
            altarList.add(altarTag);
        }
        tag.put("Altars", altarList);

        ListTag nodeList = new ListTag();
        for (Map.Entry<BlockPos, NodeData> entry : nodes.entrySet()) {
            BlockPos pos = entry.getKey();
            NodeData node = entry.getValue();
            BlockPos altarPos = node.altarPos();
            CompoundTag nodeTag = new CompoundTag();
            nodeTag.putInt("X", pos.getX());
            nodeTag.putInt("Y", pos.getY());
            nodeTag.putInt("Z", pos.getZ());
            nodeTag.putUUID("Owner", node.owner());
            nodeTag.putInt("AltarX", altarPos.getX());
            nodeTag.putInt("AltarY", altarPos.getY());
            nodeTag.putInt("AltarZ", altarPos.getZ());
            nodeTag.putInt("Generation", node.generation());
            nodeList.add(nodeTag);
        }
        tag.put("Nodes", nodeList);
        return tag;
    }

    /**
     * Returns the instance cached in the level's storage, loading it or creating an empty one on
     * first access.
     */
    public static BlackBloodDomainData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(factory(), DATA_NAME);
    }

    public int getChangeVersion() {
        return changeVersion;
    }

    /**
     * Every successful mutation goes through here, so a caller that stored an earlier
     * getChangeVersion result can detect any change by comparing numbers.
     */
    private void markChanged() {
        changeVersion++;
        setDirty();
    }

    /**
     * Only updates the indexes; the caller must also put the node into the primary map.
     */
    private void addNodeIndex(BlockPos pos, NodeData node) {
        BlockPos altarPos = node.altarPos();
        nodeCountsByAltar.put(altarPos, nodeCountsByAltar.getOrDefault(altarPos, 0) + 1);
        nodesByAltar.computeIfAbsent(altarPos, ignored -> new LinkedHashMap<>()).put(pos, node);
    }

    /**
     * Removing empty entries lets countNodesForAltar return 0 and nodesForAltar return an empty
     * list for that altar.
     */
    private void removeNodeIndex(BlockPos pos, NodeData node) {
        BlockPos altarPos = node.altarPos();
        int count = nodeCountsByAltar.getOrDefault(altarPos, 0);
        if (count <= 1) {
            nodeCountsByAltar.remove(altarPos);
        } else {
            nodeCountsByAltar.put(altarPos, count - 1);
        }
        LinkedHashMap<BlockPos, NodeData> byAltar = nodesByAltar.get(altarPos);
        if (byAltar != null) {
            byAltar.remove(pos);
            if (byAltar.isEmpty()) {
                nodesByAltar.remove(altarPos);
            }
        }
    }

    /**
     * Returns 0 for chunks with no entry.
     */
    public int getChunkValue(BlockPos pos) {
        return infectedChunks.getOrDefault(ChunkPos.asLong(pos), 0);
    }

    public boolean isDomainChunk(BlockPos pos, int required) {
        return getChunkValue(pos) >= required;
    }

    /**
     * Values are capped at max, and a call that leaves the value unchanged does not mark a change.
     * Example: old 8, amount 5, max 10 stores 10; a second identical call computes 10 again and
     * returns early.
     */
    public void addChunkValue(BlockPos pos, int amount, int max) {
        if (amount <= 0) {
            return;
        }
        long key = ChunkPos.asLong(pos);
        int oldValue = infectedChunks.getOrDefault(key, 0);
        int newValue = Math.min(max, oldValue + amount);
        if (newValue == oldValue) {
            return;
        }
        infectedChunks.put(key, newValue);
        markChanged();
    }

    /**
     * The entry is removed rather than kept at zero. Example: old 3, amount 5 gives max(0, -2) =
     * 0, so the chunk key is deleted.
     */
    public void subtractChunkValue(BlockPos pos, int amount) {
        if (amount <= 0) {
            return;
        }
        long key = ChunkPos.asLong(pos);
        int oldValue = infectedChunks.getOrDefault(key, 0);
        if (oldValue <= 0) {
            return;
        }
        int newValue = Math.max(0, oldValue - amount);
        if (newValue <= 0) {
            infectedChunks.remove(key);
        } else {
            infectedChunks.put(key, newValue);
        }
        markChanged();
    }

    public boolean hasAnyAltar() {
        return !altars.isEmpty();
    }

    /**
     * Scans every altar and compares squared coordinate distance against radius squared, inclusive
     * of the boundary.
     */
    public boolean hasAltarNear(BlockPos pos, int radius) {
        int radiusSqr = radius * radius;
        for (BlockPos altarPos : altars.keySet()) {
            if (altarPos.distSqr(pos) <= radiusSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * An existing altar is left untouched and false is returned; a new altar starts with every
     * counter at zero.
     */
    public boolean addAltar(BlockPos pos, UUID owner) {
        if (altars.containsKey(pos)) {
            return false;
        }
        altars.put(pos.immutable(), new AltarData(owner, 0, 0, 0, 0, 0));
        markChanged();
        return true;
    }

    /**
     * Returns null when no altar is stored at pos.
     */
    public AltarData getAltar(BlockPos pos) {
        return altars.get(pos);
    }

    /**
     * Only replaces an existing altar. A value equal to the stored record, compared field by
     * field, returns true without bumping the version.
     */
    public boolean setAltar(BlockPos pos, AltarData altar) {
        if (!altars.containsKey(pos)) {
            return false;
        }
        AltarData old = altars.get(pos);
        if (Objects.equals(old, altar)) {
            return true;
        }
        altars.put(pos.immutable(), altar);
        markChanged();
        return true;
    }

    /**
     * Returns the map's live entry set rather than a copy.
     */
    public Iterable<Map.Entry<BlockPos, AltarData>> altars() {
        return altars.entrySet();
    }

    /**
     * A position that already holds a node is rejected. The altar position is not checked against
     * the altar map; removeNodesForMissingAltars prunes nodes whose altar is gone.
     */
    public boolean addNode(BlockPos pos, UUID owner, BlockPos altarPos, int generation) {
        if (nodes.containsKey(pos)) {
            return false;
        }
        BlockPos immutableAltar = altarPos.immutable();
        BlockPos immutablePos = pos.immutable();
        NodeData node = new NodeData(owner, immutableAltar, Math.max(1, generation));
        nodes.put(immutablePos, node);
        addNodeIndex(immutablePos, node);
        markChanged();
        return true;
    }

    /**
     * Same inclusive squared-distance scan as hasAltarNear, over all node positions.
     */
    public boolean hasNodeNear(BlockPos pos, int radius) {
        int radiusSqr = radius * radius;
        for (BlockPos nodePos : nodes.keySet()) {
            if (nodePos.distSqr(pos) <= radiusSqr) {
                return true;
            }
        }
        return false;
    }

    public NodeData getNode(BlockPos pos) {
        return nodes.get(pos);
    }

    /**
     * The index is updated using the removed node's own altar position.
     */
    public boolean removeNode(BlockPos pos) {
        NodeData removed = nodes.remove(pos);
        if (removed != null) {
            removeNodeIndex(pos, removed);
            markChanged();
            return true;
        }
        return false;
    }

    public Iterable<Map.Entry<BlockPos, NodeData>> nodes() {
        return nodes.entrySet();
    }

    /**
     * Reads the maintained counter instead of the per-altar map.
     */
    public int countNodesForAltar(BlockPos altarPos) {
        return nodeCountsByAltar.getOrDefault(altarPos, 0);
    }

    /**
     * Returns an empty list for an unknown altar or for maxEntries of zero or less. Rotating the
     * order does not call markChanged, and the rotated order is not saved.
     */
    public List<Map.Entry<BlockPos, NodeData>> nextNodesForAltar(BlockPos altarPos, int maxEntries) {
        LinkedHashMap<BlockPos, NodeData> byAltar = nodesByAltar.get(altarPos);
        List<Map.Entry<BlockPos, NodeData>> result = new ArrayList<>();
        if (byAltar == null || byAltar.isEmpty() || maxEntries <= 0) {
            return result;
        }

        // Take entries from the front and append them back at the end, so successive calls rotate through all nodes.
        int batchSize = Math.min(maxEntries, byAltar.size());
        // Entries are copied as immutable pairs before removal so they survive the iterator's
        // remove.
        List<Map.Entry<BlockPos, NodeData>> batch = new ArrayList<>(batchSize);
        Iterator<Map.Entry<BlockPos, NodeData>> iterator = byAltar.entrySet().iterator();
        while (iterator.hasNext() && batch.size() < batchSize) {
            Map.Entry<BlockPos, NodeData> entry = iterator.next();
            batch.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue()));
            iterator.remove();
        }

        // An entry is dropped only when its position is no longer in the primary map. Example:
        // nodes A, B, C, D with maxEntries 2 return A and B and leave the order C, D, A, B.
        for (Map.Entry<BlockPos, NodeData> entry : batch) {
            if (nodes.get(entry.getKey()) != entry.getValue() && !nodes.containsKey(entry.getKey())) {
                continue;
            }
            byAltar.put(entry.getKey(), entry.getValue());
            result.add(entry);
        }

        return result;
    }

    /**
     * Returns the live entry set of the per-altar map, or an immutable empty list when the altar
     * has no nodes.
     */
    public Iterable<Map.Entry<BlockPos, NodeData>> nodesForAltar(BlockPos altarPos) {
        LinkedHashMap<BlockPos, NodeData> byAltar = nodesByAltar.get(altarPos);
        if (byAltar == null) {
            return List.of();
        }
        return byAltar.entrySet();
    }

    /**
     * Altars in unloaded chunks are kept, because their block cannot be checked. Their nodes stay
     * until removeNodesForMissingAltars runs after this.
     */
    public void removeMissingAltars(ServerLevel level, Block altarBlock) {
        Iterator<Map.Entry<BlockPos, AltarData>> iterator = altars.entrySet().iterator();
        boolean changed = false;
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, AltarData> entry = iterator.next();
            if (!level.isLoaded(entry.getKey())) {
                continue;
            }
            if (!level.getBlockState(entry.getKey()).is(altarBlock)) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            markChanged();
        }
    }

    /**
     * A single pass removes every node whose altar is no longer stored, updating the indexes
     * before each iterator removal, and marks one change at the end.
     */
    public void removeNodesForMissingAltars() {
        Iterator<Map.Entry<BlockPos, NodeData>> iterator = nodes.entrySet().iterator();
        boolean changed = false;
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, NodeData> entry = iterator.next();
            if (!altars.containsKey(entry.getValue().altarPos())) {
                removeNodeIndex(entry.getKey(), entry.getValue());
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            markChanged();
        }
    }

    /**
     * Saturates at Integer.MAX_VALUE instead of wrapping, and a non-positive add returns current
     * unchanged. Example: current MAX_VALUE - 5 with add 5 meets the boundary test and returns
     * MAX_VALUE.
     */
    private static int safeAdd(int current, int add) {
        if (add <= 0) {
            return current;
        }
        if (current >= Integer.MAX_VALUE - add) {
            return Integer.MAX_VALUE;
        }
        return current + add;
    }
}
