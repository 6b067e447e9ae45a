/*
 * Stores one world's chunk heat and infection memory, per-player favorite chunks, roots, pending
 * root launches, blooms and a few world-wide counters as Minecraft SavedData. load rebuilds every
 * map from NBT and save writes the same keys back. Each mutator ends in markChanged, which bumps
 * changeVersion and flags the data dirty so the level's data storage writes it. rootTargets is a
 * derived count of target chunks over roots and pending launches; load rebuilds it and the add,
 * set and remove methods keep it in step. nextPendingRootLaunches, nextRoots and nextBlooms rotate
 * their insertion-ordered maps so that repeated bounded batches reach every entry.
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

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

public final class BlackBloodConquestData extends SavedData {
    /**
     * Key under which the level's data storage files this data; renaming it leaves previously
     * saved data unread.
     */
    private static final String DATA_NAME = "tensuramoreskills_black_blood_conquest";

    /**
     * Keyed by ChunkPos.asLong of any block in the chunk. Values are immutable records, so every
     * update puts a new record.
     */
    private final Map<Long, ChunkMemory> chunkMemory = new HashMap<>();
    private final Map<UUID, PlayerMemory> playerMemory = new HashMap<>();
    /**
     * Insertion order matters here: nextRoots rotates through it and save writes roots in this
     * order.
     */
    private final Map<BlockPos, RootData> roots = new LinkedHashMap<>();
    /**
     * Number of roots plus pending launches aimed at each chunk key. It is never saved; load
     * recomputes it. removeRootTarget deletes a key instead of storing zero, so any key present
     * has a count of at least 1.
     */
    private final Map<Long, Integer> rootTargets = new HashMap<>();
    /**
     * Keyed by target chunk, so a chunk can have at most one pending launch at a time.
     */
    private final Map<Long, PendingRootLaunch> pendingRootLaunches = new LinkedHashMap<>();
    private final Map<BlockPos, BloomData> blooms = new LinkedHashMap<>();

    /**
     * Null when unset; save then omits the WorldHeart compound entirely.
     */
    private BlockPos worldHeartPos;
    private int worldStage;
    private int completedRoots;
    private int createdBlooms;
    private int baseBreaches;
    private int conqueredChunks;

    /**
     * Not persisted and starts at 0 for each loaded instance. markChanged increments it on every
     * mutation, so a caller can compare two readings to tell whether anything changed in between.
     */
    private int changeVersion;

    /**
     * Pairs the no-argument constructor for a world with no saved file with load for an existing
     * tag.
     */
    public static SavedData.Factory<BlackBloodConquestData> factory() {
        return new SavedData.Factory<>(
                BlackBloodConquestData::new,
                BlackBloodConquestData::load
        );
    }

    /**
     * Returns the instance cached by the level's data storage, loading it from disk or creating an
     * empty one on first use.
     */
    public static BlackBloodConquestData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(factory(), DATA_NAME);
    }

    /**
     * Absent keys read as 0, false or empty lists through the CompoundTag getters, so an empty tag
     * yields an empty instance. Counters and per-entry numbers are clamped to at least 0.
     */
    public static BlackBloodConquestData load(CompoundTag tag, HolderLookup.Provider provider) {
        BlackBloodConquestData data = new BlackBloodConquestData();

        data.worldStage = Math.max(0, tag.getInt("WorldStage"));
        data.completedRoots = Math.max(0, tag.getInt("CompletedRoots"));
        data.createdBlooms = Math.max(0, tag.getInt("CreatedBlooms"));
        data.baseBreaches = Math.max(0, tag.getInt("BaseBreaches"));
        data.conqueredChunks = Math.max(0, tag.getInt("ConqueredChunks"));

        // The heart is restored only when a compound is present; otherwise worldHeartPos stays
        // null.
        if (tag.contains("WorldHeart", Tag.TAG_COMPOUND)) {
            CompoundTag heartTag = tag.getCompound("WorldHeart");
            data.worldHeartPos = new BlockPos(
                    heartTag.getInt("X"),
                    heartTag.getInt("Y"),
                    heartTag.getInt("Z")
            );
        }

        ListTag chunkList = tag.getList("ChunkMemory", Tag.TAG_COMPOUND);
        for (int i = 0; i < chunkList.size(); i++) {
            CompoundTag entry = chunkList.getCompound(i);
            // Duplicate chunk keys in the list overwrite earlier ones, so the last entry wins.
            long key = entry.getLong("Chunk");

            data.chunkMemory.put(key, new ChunkMemory(
                    Math.max(0, entry.getInt("PlayerHeat")),
                    Math.max(0, entry.getInt("BaseHeat")),
                    Math.max(0, entry.getInt("InfectionPressure")),
                    Math.max(0L, entry.getLong("LastSeen")),
                    Math.max(0, entry.getInt("Breaches"))
            ));
        }

        ListTag playerList = tag.getList("PlayerMemory", Tag.TAG_COMPOUND);
        for (int i = 0; i < playerList.size(); i++) {
            CompoundTag entry = playerList.getCompound(i);
            // Player entries without a UUID are skipped rather than failing the whole load.
            if (!entry.hasUUID("Player")) {
                continue;
            }

            data.playerMemory.put(entry.getUUID("Player"), new PlayerMemory(
                    entry.getLong("FavoriteChunk"),
                    Math.max(0, entry.getInt("FavoriteScore")),
                    Math.max(0, entry.getInt("TotalSamples")),
                    Math.max(0L, entry.getLong("LastSeen"))
            ));
        }

        ListTag rootList = tag.getList("Roots", Tag.TAG_COMPOUND);
        for (int i = 0; i < rootList.size(); i++) {
            CompoundTag entry = rootList.getCompound(i);
            BlockPos pos = readPos(entry, "X", "Y", "Z");
            BlockPos altarPos = readPos(entry, "AltarX", "AltarY", "AltarZ");

            // A missing BloomOnArrival byte defaults to true, the same default the four-argument
            // addRoot uses.
            RootData root = new RootData(
                    altarPos.immutable(),
                    entry.getLong("TargetChunk"),
                    Math.max(0, entry.getInt("Age")),
                    Math.max(0, entry.getInt("Progress")),
                    entry.getBoolean("PlayerBaseTarget"),
                    entry.contains("BloomOnArrival", Tag.TAG_BYTE) ? entry.getBoolean("BloomOnArrival") : true
            );

            data.roots.put(pos.immutable(), root);
            // Each loaded root adds one count for its target, so rootTargets matches what the add
            // methods would have built.
            data.addRootTarget(root.targetChunk());
        }

        ListTag pendingRootList = tag.getList("PendingRootLaunches", Tag.TAG_COMPOUND);
        for (int i = 0; i < pendingRootList.size(); i++) {
            CompoundTag entry = pendingRootList.getCompound(i);
            BlockPos altarPos = readPos(entry, "AltarX", "AltarY", "AltarZ");
            long targetChunk = entry.getLong("TargetChunk");

            PendingRootLaunch pending = new PendingRootLaunch(
                    altarPos.immutable(),
                    targetChunk,
                    Math.max(0, entry.getInt("Age")),
                    entry.getBoolean("PlayerBaseTarget"),
                    entry.contains("BloomOnArrival", Tag.TAG_BYTE) ? entry.getBoolean("BloomOnArrival") : true
            );

            // Pending launches count toward rootTargets as well, which is how addPendingRootLaunch
            // and hasRootTargeting see them after a reload.
            data.pendingRootLaunches.put(targetChunk, pending);
            data.addRootTarget(targetChunk);
        }

        ListTag bloomList = tag.getList("Blooms", Tag.TAG_COMPOUND);
        for (int i = 0; i < bloomList.size(); i++) {
            CompoundTag entry = bloomList.getCompound(i);
            BlockPos pos = readPos(entry, "X", "Y", "Z");
            BlockPos altarPos = readPos(entry, "AltarX", "AltarY", "AltarZ");

            BloomData bloom = new BloomData(
                    altarPos.immutable(),
                    Math.max(0, entry.getInt("StoredBlood")),
                    Math.max(0, entry.getInt("Age")),
                    Math.max(0, entry.getInt("Tier")),
                    entry.getBoolean("FromPlayerBase")
            );

            data.blooms.put(pos.immutable(), bloom);
        }

        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("WorldStage", worldStage);
        tag.putInt("CompletedRoots", completedRoots);
        tag.putInt("CreatedBlooms", createdBlooms);
        tag.putInt("BaseBreaches", baseBreaches);
        tag.putInt("ConqueredChunks", conqueredChunks);

        if (worldHeartPos != null) {
            CompoundTag heartTag = new CompoundTag();
            heartTag.putInt("X", worldHeartPos.getX());
            heartTag.putInt("Y", worldHeartPos.getY());
            heartTag.putInt("Z", worldHeartPos.getZ());
            tag.put("WorldHeart", heartTag);
        }

        ListTag chunkList = new ListTag();
        for (Map.Entry<Long, ChunkMemory> entry : chunkMemory.entrySet()) {
            ChunkMemory memory = entry.getValue();
            // A chunk with no player heat, base heat or infection pressure is not written, even if
            // it has breaches. After a save and load round trip, such a breach-only chunk is gone.
            if (memory.playerHeat() <= 0 && memory.baseHeat() <= 0 && memory.infectionPressure() <= 0) {
                continue;
            }

            CompoundTag chunkTag = new CompoundTag();
            chunkTag.putLong("Chunk", entry.getKey());
            chunkTag.putInt("PlayerHeat", memory.playerHeat());
            chunkTag.putInt("BaseHeat", memory.baseHeat());
            chunkTag.putInt("InfectionPressure", memory.infectionPressure());
            chunkTag.putLong("LastSeen", memory.lastSeen());
            chunkTag.putInt("Breaches", memory.breaches());
            chunkList.add(chunkTag);
        }
        tag.put("ChunkMemory", chunkList);

        ListTag playerList = new ListTag();
        for (Map.Entry<UUID, PlayerMemory> entry : playerMemory.entrySet()) {
            PlayerMemory memory = entry.getValue();

            CompoundTag playerTag = new CompoundTag();
            playerTag.putUUID("Player", entry.getKey());
            playerTag.putLong("FavoriteChunk", memory.favoriteChunk());
            playerTag.putInt("FavoriteScore", memory.favoriteScore());
            playerTag.putInt("TotalSamples", memory.totalSamples());
            playerTag.putLong("LastSeen", memory.lastSeen());
            playerList.add(playerTag);
        }
        tag.put("PlayerMemory", playerList);

        ListTag rootList = new ListTag();
        // rootTargets is not written here because load derives it from the Roots and
        // PendingRootLaunches lists.
        for (Map.Entry<BlockPos, RootData> entry : roots.entrySet()) {
            BlockPos pos = entry.getKey();
            RootData root = entry.getValue();

            CompoundTag rootTag = new CompoundTag();
            rootTag.putInt("X", pos.getX());
            rootTag.putInt("Y", pos.getY());
            rootTag.putInt("Z", pos.getZ());
            rootTag.putInt("AltarX", root.altarPos().getX());
            rootTag.putInt("AltarY", root.altarPos().getY());
            rootTag.putInt("AltarZ", root.altarPos().getZ());
            rootTag.putLong("TargetChunk", root.targetChunk());
            rootTag.putInt("Age", root.age());
            rootTag.putInt("Progress", root.progress());
            rootTag.putBoolean("PlayerBaseTarget", root.playerBaseTarget());
            rootTag.putBoolean("BloomOnArrival", root.bloomOnArrival());
            rootList.add(rootTag);
        }
        tag.put("Roots", rootList);

        ListTag pendingRootList = new ListTag();
        for (Map.Entry<Long, PendingRootLaunch> entry : pendingRootLaunches.entrySet()) {
            PendingRootLaunch pending = entry.getValue();

            CompoundTag pendingTag = new CompoundTag();
            pendingTag.putInt("AltarX", pending.altarPos().getX());
            pendingTag.putInt("AltarY", pending.altarPos().getY());
            pendingTag.putInt("AltarZ", pending.altarPos().getZ());
            pendingTag.putLong("TargetChunk", pending.targetChunk());
            pendingTag.putInt("Age", pending.age());
            pendingTag.putBoolean("PlayerBaseTarget", pending.playerBaseTarget());
            pendingTag.putBoolean("BloomOnArrival", pending.bloomOnArrival());
            pendingRootList.add(pendingTag);
        }
        tag.put("PendingRootLaunches", pendingRootList);

        ListTag bloomList = new ListTag();
        for (Map.Entry<BlockPos, BloomData> entry : blooms.entrySet()) {
            BlockPos pos = entry.getKey();
            BloomData bloom = entry.getValue();

            CompoundTag bloomTag = new CompoundTag();
            bloomTag.putInt("X", pos.getX());
            bloomTag.putInt("Y", pos.getY());
            bloomTag.putInt("Z", pos.getZ());
            bloomTag.putInt("AltarX", bloom.mainAltarPos().getX());
            bloomTag.putInt("AltarY", bloom.mainAltarPos().getY());
            bloomTag.putInt("AltarZ", bloom.mainAltarPos().getZ());
            bloomTag.putInt("StoredBlood", bloom.storedBlood());
            bloomTag.putInt("Age", bloom.age());
            bloomTag.putInt("Tier", bloom.tier());
            bloomTag.putBoolean("FromPlayerBase", bloom.fromPlayerBase());
            bloomList.add(bloomTag);
        }
        tag.put("Blooms", bloomList);

        return tag;
    }

    /**
     * Any missing coordinate key reads as 0, giving a position rather than failing.
     */
    private static BlockPos readPos(CompoundTag tag, String xName, String yName, String zName) {
        return new BlockPos(
                tag.getInt(xName),
                tag.getInt(yName),
                tag.getInt(zName)
        );
    }

    /**
     * Every mutation path funnels through here, so changeVersion and the dirty flag never drift
     * apart.
     */
    private void markChanged() {
        this.changeVersion++;
        this.setDirty();
    }

    public int getChangeVersion() {
        return changeVersion;
    }

    public int worldStage() {
        return worldStage;
    }

    /**
     * Negative stages become 0. Setting the current value is a no-op, so the version is not bumped
     * and nothing is marked dirty.
     */
    public void setWorldStage(int value) {
        int clamped = Math.max(0, value);
        if (worldStage == clamped) {
            return;
        }

        worldStage = clamped;
        markChanged();
    }

    public BlockPos worldHeartPos() {
        return worldHeartPos;
    }

    /**
     * Stores an immutable copy so later changes to a mutable BlockPos passed in cannot alter the
     * stored heart. Objects.equals makes null-to-null a no-op.
     */
    public void setWorldHeartPos(@Nullable BlockPos pos) {
        BlockPos copy = pos == null ? null : pos.immutable();
        if (Objects.equals(worldHeartPos, copy)) {
            return;
        }

        worldHeartPos = copy;
        markChanged();
    }

    public int completedRoots() {
        return completedRoots;
    }

    public int createdBlooms() {
        return createdBlooms;
    }

    public int baseBreaches() {
        return baseBreaches;
    }

    public int conqueredChunks() {
        return conqueredChunks;
    }

    /**
     * Each completed root adds one. Roots that targeted a player base also add one breach. Both
     * counters saturate at Integer.MAX_VALUE through safeAdd.
     */
    public void incrementCompletedRoots(boolean playerBaseTarget) {
        completedRoots = safeAdd(completedRoots, 1);
        if (playerBaseTarget) {
            baseBreaches = safeAdd(baseBreaches, 1);
        }
        markChanged();
    }

    public void incrementCreatedBlooms() {
        createdBlooms = safeAdd(createdBlooms, 1);
        markChanged();
    }

    /**
     * Adds the given heats to the chunk and stamps lastSeen. Negative inputs count as 0 and each
     * total is capped at 2,000,000,000. Infection pressure and breaches carry over unchanged. For
     * example, old player heat 5 plus 3 gives 8.
     */
    public void recordCommandTarget(BlockPos pos, int playerHeat, int baseHeat, long gameTime) {
        long key = ChunkPos.asLong(pos);
        ChunkMemory old = chunkMemory.getOrDefault(key, ChunkMemory.EMPTY);

        int nextPlayerHeat = Math.min(2_000_000_000, old.playerHeat() + Math.max(0, playerHeat));
        int nextBaseHeat = Math.min(2_000_000_000, old.baseHeat() + Math.max(0, baseHeat));

        chunkMemory.put(key, new ChunkMemory(
                nextPlayerHeat,
                nextBaseHeat,
                old.infectionPressure(),
                gameTime,
                old.breaches()
        ));
        markChanged();
    }

    /**
     * A chunk with no memory reports 0 through the EMPTY default.
     */
    public int getChunkBaseHeat(BlockPos pos) {
        return chunkMemory.getOrDefault(ChunkPos.asLong(pos), ChunkMemory.EMPTY).baseHeat();
    }

    public int getChunkInfectionPressure(BlockPos pos) {
        return chunkMemory.getOrDefault(ChunkPos.asLong(pos), ChunkMemory.EMPTY).infectionPressure();
    }

    /**
     * The radius is clamped to at least 1 and compared squared and inclusively. For example,
     * radius 4 gives 16, so a position exactly 4 blocks away along one axis counts and one 5
     * blocks away does not. It checks the heart, then every root, then every bloom, returning on
     * the first hit.
     */
    public boolean hasConquestAnchorNear(BlockPos pos, int radius) {
        int radiusSq = Math.max(1, radius) * Math.max(1, radius);

        if (worldHeartPos != null && worldHeartPos.distSqr(pos) <= radiusSq) {
            return true;
        }

        for (BlockPos rootPos : roots.keySet()) {
            if (rootPos.distSqr(pos) <= radiusSq) {
                return true;
            }
        }

        for (BlockPos bloomPos : blooms.keySet()) {
            if (bloomPos.distSqr(pos) <= radiusSq) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each sample adds 1 player heat and the non-negative baseScore as base heat to the sampled
     * chunk, then rescores the player's favorite chunk.
     */
    public void recordPlayerSample(UUID playerId, BlockPos chunkPos, int baseScore, long gameTime) {
        long chunkKey = ChunkPos.asLong(chunkPos);
        ChunkMemory chunk = chunkMemory.getOrDefault(chunkKey, ChunkMemory.EMPTY);

        int newPlayerHeat = Math.min(2_000_000_000, chunk.playerHeat() + 1);
        int newBaseHeat = Math.min(2_000_000_000, chunk.baseHeat() + Math.max(0, baseScore));

        chunkMemory.put(chunkKey, new ChunkMemory(
                newPlayerHeat,
                newBaseHeat,
                chunk.infectionPressure(),
                gameTime,
                chunk.breaches()
        ));

        PlayerMemory old = playerMemory.getOrDefault(playerId, PlayerMemory.EMPTY);
        // Base heat weighs three times player heat. For example, heat 10 and base 4 give 22, which
        // replaces a favorite scored 20. The comparison is >=, so ties move the favorite to the
        // chunk just sampled. A new player starts from a score of 0, so their first sample always
        // becomes the favorite.
        int totalScore = newPlayerHeat + newBaseHeat * 3;

        if (totalScore >= old.favoriteScore()) {
            playerMemory.put(playerId, new PlayerMemory(
                    chunkKey,
                    totalScore,
                    safeAdd(old.totalSamples(), 1),
                    gameTime
            ));
        } else {
            playerMemory.put(playerId, new PlayerMemory(
                    old.favoriteChunk(),
                    old.favoriteScore(),
                    safeAdd(old.totalSamples(), 1),
                    gameTime
            ));
        }

        markChanged();
    }

    /**
     * Zero or negative amounts return before any change, without marking dirty. lastSeen is not
     * updated here, so a chunk touched only by this method keeps lastSeen 0 until prune stamps it.
     */
    public void addInfectionPressure(BlockPos pos, int amount, int conqueredThreshold) {
        if (amount <= 0) {
            return;
        }

        long key = ChunkPos.asLong(pos);
        ChunkMemory old = chunkMemory.getOrDefault(key, ChunkMemory.EMPTY);

        int oldPressure = old.infectionPressure();
        int newPressure = Math.min(2_000_000_000, oldPressure + amount);

        boolean oldWasConquered = oldPressure >= conqueredThreshold;
        boolean nowConquered = newPressure >= conqueredThreshold;

        chunkMemory.put(key, new ChunkMemory(
                old.playerHeat(),
                old.baseHeat(),
                newPressure,
                old.lastSeen(),
                old.breaches()
        ));

        // Counts only a crossing from below the threshold to at or above it. For example, with
        // threshold 100, going from 90 to 110 counts, and a later step from 110 to 115 does not. A
        // chunk that prune removes and that is infected again can be counted again.
        if (nowConquered && !oldWasConquered) {
            conqueredChunks = safeAdd(conqueredChunks, 1);
        }

        markChanged();
    }

    /**
     * Returns null when no chunk meets either minimum. Otherwise it returns the highest-scoring
     * chunk, with baseLike telling whether that chunk met the base minimum.
     */
    public TargetChunk findBestPlayerBaseTarget(long gameTime, int minPlayerHeat, int minBaseHeat) {
        long bestChunk = Long.MIN_VALUE;
        int bestScore = Integer.MIN_VALUE;
        boolean bestBaseLike = false;

        for (Map.Entry<Long, ChunkMemory> entry : chunkMemory.entrySet()) {
            ChunkMemory memory = entry.getValue();

            if (memory.playerHeat() < minPlayerHeat && memory.baseHeat() < minBaseHeat) {
                continue;
            }

            long age = Math.max(0L, gameTime - memory.lastSeen());
            // The penalty is 1 point per 20 ticks since the chunk was last seen, capped at 50,000.
            // Time running backwards counts as 0.
            int recencyPenalty = (int) Math.min(50_000L, age / 20L);

            // For example, player heat 100, base heat 50, pressure 40, one breach and 2000 ticks
            // of age give 100 + 400 + 20 - 25,000 - 100 = -24,580, so each breach heavily demotes
            // a chunk.
            int score = memory.playerHeat()
                    + memory.baseHeat() * 8
                    + memory.infectionPressure() / 2
                    - memory.breaches() * 25_000
                    - recencyPenalty;

            // A strict comparison keeps the first of equal scores, and which one is first depends
            // on HashMap iteration order.
            if (score > bestScore) {
                bestScore = score;
                bestChunk = entry.getKey();
                bestBaseLike = memory.baseHeat() >= minBaseHeat;
            }
        }

        if (bestChunk == Long.MIN_VALUE) {
            return null;
        }

        return new TargetChunk(bestChunk, bestScore, bestBaseLike);
    }

    /**
     * Creates the entry from EMPTY if absent, with lastSeen 0. With no heat or pressure, such an
     * entry is not saved, and prune removes it once it is stale.
     */
    public void markChunkBreached(long chunkKey) {
        ChunkMemory old = chunkMemory.getOrDefault(chunkKey, ChunkMemory.EMPTY);

        chunkMemory.put(chunkKey, new ChunkMemory(
                old.playerHeat(),
                old.baseHeat(),
                old.infectionPressure(),
                old.lastSeen(),
                safeAdd(old.breaches(), 1)
        ));

        markChanged();
    }

    /**
     * Refuses a chunk that any root or pending launch already targets. A new launch starts at age
     * 0 and holds a count in rootTargets until removePendingRootLaunch releases it.
     */
    public boolean addPendingRootLaunch(BlockPos altarPos, long targetChunk, boolean playerBaseTarget, boolean bloomOnArrival) {
        if (rootTargets.getOrDefault(targetChunk, 0) > 0 || pendingRootLaunches.containsKey(targetChunk)) {
            return false;
        }

        pendingRootLaunches.put(targetChunk, new PendingRootLaunch(
                altarPos.immutable(),
                targetChunk,
                0,
                playerBaseTarget,
                bloomOnArrival
        ));
        addRootTarget(targetChunk);
        markChanged();
        return true;
    }

    /**
     * Returns null when the chunk has no pending launch.
     */
    public PendingRootLaunch getPendingRootLaunch(long targetChunk) {
        return pendingRootLaunches.get(targetChunk);
    }

    /**
     * Releases the launch's count in rootTargets, so the chunk becomes available to
     * addPendingRootLaunch again once no root targets it either.
     */
    public boolean removePendingRootLaunch(long targetChunk) {
        PendingRootLaunch removed = pendingRootLaunches.remove(targetChunk);
        if (removed != null) {
            removeRootTarget(removed.targetChunk());
            markChanged();
            return true;
        }

        return false;
    }

    public int pendingRootLaunchCount() {
        return pendingRootLaunches.size();
    }

    public int totalRootWorkCount() {
        return roots.size() + pendingRootLaunches.size();
    }

    /**
     * This is the live entry view, not a copy. nextPendingRootLaunches removes and re-inserts
     * entries, so calling it while iterating this view would break the iteration.
     */
    public Iterable<Map.Entry<Long, PendingRootLaunch>> pendingRootLaunches() {
        return pendingRootLaunches.entrySet();
    }

    /**
     * Returns up to maxEntries launches from the front, each with its age increased by one, and
     * moves them to the back. For example, with order A, B, C and a limit of 2, the call returns A
     * and B, leaving C, A, B, so the next call returns C and A. The returned entries are immutable
     * snapshots of the ticked values.
     */
    public List<Map.Entry<Long, PendingRootLaunch>> nextPendingRootLaunches(int maxEntries) {
        List<Map.Entry<Long, PendingRootLaunch>> result = new ArrayList<>();
        if (pendingRootLaunches.isEmpty() || maxEntries <= 0) {
            return result;
        }

        int limit = Math.min(maxEntries, pendingRootLaunches.size());
        List<Map.Entry<Long, PendingRootLaunch>> rotated = new ArrayList<>(limit);

        // Take entries from the front and re-insert them at the end so repeated calls cycle through all entries.
        Iterator<Map.Entry<Long, PendingRootLaunch>> iterator = pendingRootLaunches.entrySet().iterator();
        while (iterator.hasNext() && rotated.size() < limit) {
            Map.Entry<Long, PendingRootLaunch> entry = iterator.next();
            rotated.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue()));
            iterator.remove();
        }

        for (Map.Entry<Long, PendingRootLaunch> entry : rotated) {
            PendingRootLaunch ticked = entry.getValue().tick();
            pendingRootLaunches.put(entry.getKey(), ticked);
            result.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), ticked));
        }

        // Every non-empty call changes the stored ages, so it always marks the data changed.
        markChanged();
        return result;
    }

    /**
     * Defaults bloomOnArrival to true.
     */
    public boolean addRoot(BlockPos rootPos, BlockPos altarPos, long targetChunk, boolean playerBaseTarget) {
        return addRoot(rootPos, altarPos, targetChunk, playerBaseTarget, true);
    }

    /**
     * Refuses only a position that already holds a root. Several roots may aim at one chunk, which
     * is why rootTargets counts instead of flagging. A pending launch for the same chunk is left
     * in place, so the target is counted for both until each is removed.
     */
    public boolean addRoot(BlockPos rootPos, BlockPos altarPos, long targetChunk, boolean playerBaseTarget, boolean bloomOnArrival) {
        if (roots.containsKey(rootPos)) {
            return false;
        }

        RootData root = new RootData(
                altarPos.immutable(),
                targetChunk,
                0,
                0,
                playerBaseTarget,
                bloomOnArrival
        );

        roots.put(rootPos.immutable(), root);
        addRootTarget(targetChunk);
        markChanged();
        return true;
    }

    public RootData getRoot(BlockPos pos) {
        return roots.get(pos);
    }

    /**
     * Removes the root at oldPos and stores it at newPos, so the moved root goes to the end of the
     * rotation order. Target counts shift only when a root existed at oldPos and its target
     * differs from the new one.
     */
    public void setRoot(BlockPos oldPos, BlockPos newPos, RootData root) {
        RootData old = roots.remove(oldPos);
        if (old != null && old.targetChunk() != root.targetChunk()) {
            removeRootTarget(old.targetChunk());
            addRootTarget(root.targetChunk());
        }

        roots.put(newPos.immutable(), root);
        markChanged();
    }

    /**
     * Removing a root releases one target count; an unknown position returns false and changes
     * nothing.
     */
    public boolean removeRoot(BlockPos pos) {
        RootData removed = roots.remove(pos);
        if (removed != null) {
            removeRootTarget(removed.targetChunk());
            markChanged();
            return true;
        }

        return false;
    }

    public Iterable<Map.Entry<BlockPos, RootData>> roots() {
        return roots.entrySet();
    }

    public int rootCount() {
        return roots.size();
    }

    /**
     * Also true while only a pending launch targets the chunk, since both kinds are counted.
     */
    public boolean hasRootTargeting(long targetChunk) {
        return rootTargets.getOrDefault(targetChunk, 0) > 0;
    }

    private void addRootTarget(long targetChunk) {
        rootTargets.put(targetChunk, rootTargets.getOrDefault(targetChunk, 0) + 1);
    }

    /**
     * Dropping the key at a count of 1 keeps zero counts out of the map. Removing an absent chunk
     * is a no-op.
     */
    private void removeRootTarget(long targetChunk) {
        int count = rootTargets.getOrDefault(targetChunk, 0);
        if (count <= 1) {
            rootTargets.remove(targetChunk);
        } else {
            rootTargets.put(targetChunk, count - 1);
        }
    }

    /**
     * Refuses an occupied position. Blooms from a player base start at tier 2, others at tier 1,
     * and initial blood is clamped to at least 0. incrementCreatedBlooms already marks the data
     * changed, so no separate call is needed.
     */
    public boolean addBloom(BlockPos bloomPos, BlockPos mainAltarPos, boolean playerBaseTarget, int initialBlood) {
        if (blooms.containsKey(bloomPos)) {
            return false;
        }

        BloomData bloom = new BloomData(
                mainAltarPos.immutable(),
                Math.max(0, initialBlood),
                0,
                playerBaseTarget ? 2 : 1,
                playerBaseTarget
        );

        blooms.put(bloomPos.immutable(), bloom);
        incrementCreatedBlooms();
        return true;
    }

    public BloomData getBloom(BlockPos pos) {
        return blooms.get(pos);
    }

    /**
     * Records compare by component values, so storing an identical bloom is a no-op. Replacing an
     * existing key keeps its place in the rotation order, while a new key is appended without
     * counting toward createdBlooms.
     */
    public void setBloom(BlockPos pos, BloomData bloom) {
        BloomData old = blooms.get(pos);
        if (Objects.equals(old, bloom)) {
            return;
        }

        blooms.put(pos.immutable(), bloom);
        markChanged();
    }

    public boolean removeBloom(BlockPos pos) {
        if (blooms.remove(pos) != null) {
            markChanged();
            return true;
        }

        return false;
    }

    public Iterable<Map.Entry<BlockPos, BloomData>> blooms() {
        return blooms.entrySet();
    }

    public int bloomCount() {
        return blooms.size();
    }

    /**
     * Uses the same front-to-back rotation as nextPendingRootLaunches but leaves values unchanged
     * and does not mark the data changed. The returned entries are immutable, so updates must go
     * back through setBloom.
     */
    public List<Map.Entry<BlockPos, BloomData>> nextBlooms(int maxEntries) {
        List<Map.Entry<BlockPos, BloomData>> result = new ArrayList<>();
        if (blooms.isEmpty() || maxEntries <= 0) {
            return result;
        }

        int limit = Math.min(maxEntries, blooms.size());
        List<Map.Entry<BlockPos, BloomData>> rotated = new ArrayList<>(limit);

        Iterator<Map.Entry<BlockPos, BloomData>> iterator = blooms.entrySet().iterator();
        while (iterator.hasNext() && rotated.size() < limit) {
            Map.Entry<BlockPos, BloomData> entry = iterator.next();
            rotated.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue()));
            iterator.remove();
        }

        for (Map.Entry<BlockPos, BloomData> entry : rotated) {
            blooms.put(entry.getKey(), entry.getValue());
            result.add(entry);
        }

        return result;
    }

    /**
     * Rotates roots the same way without changing them or marking the data changed. Updated root
     * records are stored with setRoot.
     */
    public List<Map.Entry<BlockPos, RootData>> nextRoots(int maxEntries) {
        List<Map.Entry<BlockPos, RootData>> result = new ArrayList<>();
        if (roots.isEmpty() || maxEntries <= 0) {
            return result;
        }

        int limit = Math.min(maxEntries, roots.size());
        List<Map.Entry<BlockPos, RootData>> rotated = new ArrayList<>(limit);

        Iterator<Map.Entry<BlockPos, RootData>> iterator = roots.entrySet().iterator();
        while (iterator.hasNext() && rotated.size() < limit) {
            Map.Entry<BlockPos, RootData> entry = iterator.next();
            rotated.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue()));
            iterator.remove();
        }

        for (Map.Entry<BlockPos, RootData> entry : rotated) {
            roots.put(entry.getKey(), entry.getValue());
            result.add(entry);
        }

        return result;
    }

    /**
     * Drops chunk memory that is empty or older than memoryTimeoutTicks. A chunk that is both
     * infected and breached is kept regardless of age.
     */
    public void prune(long gameTime, long memoryTimeoutTicks) {
        boolean changed = false;

        Iterator<Map.Entry<Long, ChunkMemory>> iterator = chunkMemory.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, ChunkMemory> entry = iterator.next();
            ChunkMemory memory = entry.getValue();

            boolean empty = memory.infectionPressure() <= 0
                    && memory.playerHeat() <= 0
                    && memory.baseHeat() <= 0
                    && memory.breaches() <= 0;

            // Infected chunks with lastSeen 0, such as those reached only through
            // addInfectionPressure, are stamped with the current time. Without this, they would
            // look stale at once and be removed on the first prune.
            if (memory.lastSeen() <= 0L && memory.infectionPressure() > 0) {
                memory = new ChunkMemory(
                        memory.playerHeat(),
                        memory.baseHeat(),
                        memory.infectionPressure(),
                        gameTime,
                        memory.breaches()
                );
                entry.setValue(memory);
                changed = true;
            }

            // For example, with a timeout of 1000, gameTime 5000 and lastSeen 3000, 2000 ticks
            // have elapsed, so the chunk is stale. With pressure 50 and no breaches it is removed;
            // with pressure 50 and two breaches it is kept.
            boolean stale = gameTime - memory.lastSeen() > memoryTimeoutTicks;

            // Infected chunks that were already breached are kept regardless of age.
            if ((empty || stale) && (memory.infectionPressure() <= 0 || memory.breaches() <= 0)) {
                iterator.remove();
                changed = true;
            }
        }

        // Marks the data changed only when something was stamped or removed, so an idle prune does
        // not force a save.
        if (changed) {
            markChanged();
        }
    }

    /**
     * A non-positive add returns base unchanged. Otherwise the sum saturates: base
     * Integer.MAX_VALUE - 1 plus 1 meets the >= test and returns Integer.MAX_VALUE instead of
     * wrapping.
     */
    private static int safeAdd(int base, int add) {
        if (add <= 0) {
            return base;
        }

        if (base >= Integer.MAX_VALUE - add) {
            return Integer.MAX_VALUE;
        }

        return base + add;
    }

    /**
     * lastSeen is a game time in ticks, and breaches counts markChunkBreached calls. EMPTY is the
     * default for absent chunks in every lookup.
     */
    public record ChunkMemory(
            int playerHeat,
            int baseHeat,
            int infectionPressure,
            long lastSeen,
            int breaches
    ) {
        private static final ChunkMemory EMPTY = new ChunkMemory(0, 0, 0, 0L, 0);
    }

    /**
     * favoriteScore is the weighted score recorded when the favorite was last chosen. EMPTY's
     * score of 0 lets any first sample win.
     */
    public record PlayerMemory(
            long favoriteChunk,
            int favoriteScore,
            int totalSamples,
            long lastSeen
    ) {
        private static final PlayerMemory EMPTY = new PlayerMemory(0L, 0, 0, 0L);
    }

    /**
     * chunk is a packed ChunkPos key, and score is the value computed in findBestPlayerBaseTarget.
     */
    public record TargetChunk(
            long chunk,
            int score,
            boolean baseLike
    ) {
    }

    public record PendingRootLaunch(
            BlockPos altarPos,
            long targetChunk,
            int age,
            boolean playerBaseTarget,
            boolean bloomOnArrival
    ) {
        /**
         * Returns a copy with age increased by one; all other fields are unchanged.
         */
        public PendingRootLaunch tick() {
            return new PendingRootLaunch(
                    altarPos,
                    targetChunk,
                    age + 1,
                    playerBaseTarget,
                    bloomOnArrival
            );
        }
    }

    public record RootData(
            BlockPos altarPos,
            long targetChunk,
            int age,
            int progress,
            boolean playerBaseTarget,
            boolean bloomOnArrival
    ) {
        /**
         * Increases age only, and replaces the altar with an immutable copy of the given position.
         */
        public RootData tickAge(BlockPos newAltarPos) {
            return new RootData(
                    newAltarPos.immutable(),
                    targetChunk,
                    age + 1,
                    progress,
                    playerBaseTarget,
                    bloomOnArrival
            );
        }

        /**
         * Increases progress only, keeping age.
         */
        public RootData advance(BlockPos newAltarPos) {
            return new RootData(
                    newAltarPos.immutable(),
                    targetChunk,
                    age,
                    progress + 1,
                    playerBaseTarget,
                    bloomOnArrival
            );
        }

        /**
         * Increases both age and progress in one step.
         */
        public RootData tick(BlockPos newAltarPos) {
            return new RootData(
                    newAltarPos.immutable(),
                    targetChunk,
                    age + 1,
                    progress + 1,
                    playerBaseTarget,
                    bloomOnArrival
            );
        }
    }

    public record BloomData(
            BlockPos mainAltarPos,
            int storedBlood,
            int age,
            int tier,
            boolean fromPlayerBase
    ) {
        /**
         * Adds bloodGain, which may be negative, and clamps the result to between 0 and max(1,
         * maxStored). For example, with 8 stored and a cap of 10, a gain of 5 gives 10 and a gain
         * of -20 gives 0.
         */
        public BloomData tick(int bloodGain, int maxStored) {
            return new BloomData(
                    mainAltarPos,
                    Math.min(Math.max(1, maxStored), Math.max(0, storedBlood + bloodGain)),
                    age + 1,
                    tier,
                    fromPlayerBase
            );
        }

        /**
         * Negative values become 0, with no upper cap applied here.
         */
        public BloomData withStoredBlood(int blood) {
            return new BloomData(mainAltarPos, Math.max(0, blood), age, tier, fromPlayerBase);
        }

        /**
         * Takes the higher of the current and requested tier, so a tier never goes down.
         */
        public BloomData withTier(int newTier) {
            return new BloomData(mainAltarPos, storedBlood, age, Math.max(tier, newTier), fromPlayerBase);
        }
    }
}
