package com.github.prinevo.moreskills.handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class BlackBloodEcologyHandler {

    private enum StructureType {
        VEIN_SPIRE,
        CONVERSION_NEST,
        BLOOD_RESERVOIR,
        FUSION_PIT,
        SUMMONER_BLOOM,
        ROOT_RELAY,
        BLOOD_SANCTUARY,
        HUNTING_BEACON,
        HEMATIC_EXTRACTOR,
        CARRION_ORCHARD,
        MARROW_PUMP,
        SANGUINE_COMPOSTER,
        BLOOD_TURBINE,
        SCARLET_LATTICE,
        PREDATOR_GARDEN,
        CONQUEST_MONOLITH;

        // Out-of-range ids (e.g. from older saves) wrap around instead of failing.
        private static StructureType byId(int id) {
            StructureType[] values = values();
            return values[Math.floorMod(id, values.length)];
        }
    }

    private record StructureData(
            BlockPos altarPos,
            StructureType type,
            int storedBlood,
            long age,
            long lastGameTime,
            int evolution) {
        /**
         * Positions are stored as immutable copies so a mutable BlockPos changed later by a caller
         * cannot alter saved data or map keys. Negative blood, age and time become 0, and
         * evolution is held to the range 0..2.
         */
        private StructureData {
            altarPos = altarPos.immutable();
            storedBlood = Math.max(0, storedBlood);
            age = Math.max(0L, age);
            lastGameTime = Math.max(0L, lastGameTime);
            evolution = Mth.clamp(evolution, 0, 2);
        }

        private StructureData withStoredBlood(int storedBlood) {
            return new StructureData(altarPos, type, storedBlood, age, lastGameTime, evolution);
        }

        private StructureData withEvolution(int evolution) {
            return new StructureData(altarPos, type, storedBlood, age, lastGameTime, evolution);
        }
    }

    private record PendingRoot(
            BlockPos source,
            BlockPos altarPos,
            long targetChunk,
            boolean baseLike,
            long queuedAt) {
        private PendingRoot {
            source = source.immutable();
            altarPos = altarPos.immutable();
            queuedAt = Math.max(0L, queuedAt);
        }
    }

    private static final class EcologyData extends SavedData {
        private final LinkedHashMap<BlockPos, StructureData> structures = new LinkedHashMap<>();
        private final LinkedHashMap<Long, PendingBuild> pendingBuilds = new LinkedHashMap<>();
        private final LinkedHashMap<Long, PendingRoot> pendingRoots = new LinkedHashMap<>();
        /**
         * Pressure is stored as a byte but always read with Byte.toUnsignedInt. setVirtualPressure
         * clamps it to 0..127, so the stored byte is never negative.
         */
        private final LinkedHashMap<Long, Byte> virtualPressure = new LinkedHashMap<>();
        private final LinkedHashSet<Long> frontier = new LinkedHashSet<>();
        /**
         * Unlike frontier, this set has no defined order, so the order in which it is saved can
         * vary between saves.
         */
        private final Set<Long> materialized = new HashSet<>();
        private final Set<Long> activeRootTargets = new HashSet<>();
        private int structureCursor;
        private int pendingBuildCursor;
        private int nodeSourceCursor;
        private int siteSourceCursor;
        private int buildAttemptCounter;
        /**
         * The id counter is saved along with the builds so that ids stay unique after a reload.
         */
        private long nextPendingBuildId = 1L;
        private String lastBuildStatus = "never";
        private long lastBuildAttemptTime;
        private long lastBuildQueuedTime;
        private long lastBuildSuccessTime;

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            ListTag structures = new ListTag();
            for (Map.Entry<BlockPos, StructureData> entry : this.structures.entrySet()) {
                BlockPos pos = entry.getKey();
                StructureData structure = entry.getValue();
                CompoundTag value = new CompoundTag();
                value.putInt("X", pos.getX());
                value.putInt("Y", pos.getY());
                value.putInt("Z", pos.getZ());
                value.putInt("AltarX", structure.altarPos().getX());
                value.putInt("AltarY", structure.altarPos().getY());
                value.putInt("AltarZ", structure.altarPos().getZ());
                value.putInt("Type", structure.type().ordinal());
                value.putInt("StoredBlood", structure.storedBlood());
                value.putLong("Age", structure.age());
                value.putLong("LastGameTime", structure.lastGameTime());
                value.putInt("Evolution", structure.evolution());
                structures.add(value);
            }
            tag.put("Structures", structures);
            ListTag builds = new ListTag();
            for (Map.Entry<Long, PendingBuild> entry : pendingBuilds.entrySet()) {
                PendingBuild build = entry.getValue();
                CompoundTag value = new CompoundTag();
                value.putLong("Id", entry.getKey());
                value.putInt("X", build.center().getX());
                value.putInt("Y", build.center().getY());
                value.putInt("Z", build.center().getZ());
                value.putInt("AltarX", build.sourceAltar().getX());
                value.putInt("AltarY", build.sourceAltar().getY());
                value.putInt("AltarZ", build.sourceAltar().getZ());
                value.putInt("Type", build.type().ordinal());
                value.putBoolean("Remote", build.remoteAltar());
                value.putInt("Cost", build.cost());
                value.putInt("ReservedBlood", build.reservedBlood());
                value.putLong("QueuedAt", build.queuedAt());
                builds.add(value);
            }
            tag.put("PendingBuilds", builds);
            ListTag roots = new ListTag();
            for (PendingRoot root : pendingRoots.values()) {
                CompoundTag value = new CompoundTag();
                value.putLong("TargetChunk", root.targetChunk());
                value.putInt("X", root.source().getX());
                value.putInt("Y", root.source().getY());
                value.putInt("Z", root.source().getZ());
                value.putInt("AltarX", root.altarPos().getX());
                value.putInt("AltarY", root.altarPos().getY());
                value.putInt("AltarZ", root.altarPos().getZ());
                value.putBoolean("BaseLike", root.baseLike());
                value.putLong("QueuedAt", root.queuedAt());
                roots.add(value);
            }
            tag.put("PendingRoots", roots);
            ListTag virtual = new ListTag();
            for (Map.Entry<Long, Byte> entry : virtualPressure.entrySet()) {
                CompoundTag value = new CompoundTag();
                value.putLong("Chunk", entry.getKey());
                // The value is written as an unsigned int so the saved number matches what
                // getVirtualPressure returns.
                value.putInt("Pressure", Byte.toUnsignedInt(entry.getValue()));
                virtual.add(value);
            }
            tag.put("VirtualChunks", virtual);
            // A LinkedHashSet stream keeps insertion order, so the frontier queue order is kept in
            // the saved array.
            tag.putLongArray("Frontier", frontier.stream().mapToLong(Long::longValue).toArray());
            tag.putLongArray("Materialized", materialized.stream().mapToLong(Long::longValue).toArray());
            tag.putLongArray(
                    "ActiveEcologyRoots", activeRootTargets.stream().mapToLong(Long::longValue).toArray());
            tag.putInt("StructureCursor", structureCursor);
            tag.putInt("PendingBuildCursor", pendingBuildCursor);
            tag.putInt("NodeSourceCursor", nodeSourceCursor);
            tag.putInt("SiteSourceCursor", siteSourceCursor);
            tag.putInt("BuildAttemptCounter", buildAttemptCounter);
            tag.putLong("NextPendingBuildId", nextPendingBuildId);
            tag.putString("LastBuildStatus", lastBuildStatus);
            tag.putLong("LastBuildAttemptTime", lastBuildAttemptTime);
            tag.putLong("LastBuildQueuedTime", lastBuildQueuedTime);
            tag.putLong("LastBuildSuccessTime", lastBuildSuccessTime);
            return tag;
        }

        private String lastBuildStatus() {
            return lastBuildStatus;
        }

        private long lastBuildQueuedTime() {
            return lastBuildQueuedTime;
        }

        private long lastBuildSuccessTime() {
            return lastBuildSuccessTime;
        }

        private void setLastBuildStatus(String status) {
            // A null or blank status is stored as "unknown". The data is marked dirty only when
            // the text actually changes.
            String value = status != null && !status.isBlank() ? status : "unknown";
            if (!Objects.equals(lastBuildStatus, value)) {
                lastBuildStatus = value;
                setDirty();
            }
        }

        private void markBuildAttempt(long time) {
            lastBuildAttemptTime = Math.max(0L, time);
            setDirty();
        }

        private void markBuildQueued(long time, StructureType type, BlockPos pos) {
            lastBuildQueuedTime = Math.max(0L, time);
            // Unlike setLastBuildStatus, this always overwrites the status and always marks the
            // data dirty.
            lastBuildStatus = "QUEUED: " + type.name() + " at " + pos.toShortString();
            setDirty();
        }

        private void markBuildSuccess(long time, StructureType type, BlockPos pos, boolean remoteAltar) {
            lastBuildSuccessTime = Math.max(0L, time);
            lastBuildStatus =
                    remoteAltar
                            ? "FORMED: REMOTE_ALTAR at " + pos.toShortString()
                            : "FORMED: " + type.name() + " at " + pos.toShortString();
            setDirty();
        }

        private Iterable<Map.Entry<BlockPos, StructureData>> structureEntries() {
            // This returns a copy so callers can add or remove structures while they iterate.
            return new ArrayList<>(structures.entrySet());
        }

        private String firstPendingSummary() {
            Iterator<Map.Entry<Long, PendingBuild>> iterator = pendingBuilds.entrySet().iterator();
            if (iterator.hasNext()) {
                Map.Entry<Long, PendingBuild> entry = iterator.next();
                PendingBuild build = entry.getValue();
                return "#" + entry.getKey() + " " + build.type().name() + " " + build.reservedBlood()
                        + "/" + build.cost() + " at " + build.center().toShortString();
            }
            return "none";
        }

        private int nodeSourceCursor() {
            return nodeSourceCursor;
        }

        private void setNodeSourceCursor(int cursor) {
            nodeSourceCursor = Math.max(0, cursor);
            setDirty();
        }

        private int siteSourceCursor() {
            return siteSourceCursor;
        }

        private void setSiteSourceCursor(int cursor) {
            siteSourceCursor = Math.max(0, cursor);
            setDirty();
        }

        private int nextBuildAttempt() {
            // safeAdd is used here instead of ++.
            buildAttemptCounter = BlackBloodEcologyHandler.safeAdd(buildAttemptCounter, 1);
            setDirty();
            return buildAttemptCounter;
        }

        private int structureCount() {
            return structures.size();
        }

        private Iterable<BlockPos> structurePositions() {
            return new ArrayList<>(structures.keySet());
        }

        private boolean addStructure(BlockPos pos, StructureData structure) {
            if (structures.containsKey(pos)) {
                return false;
            }
            // The key is stored as an immutable copy. A position that is already present is left
            // untouched and the method returns false.
            structures.put(pos.immutable(), structure);
            setDirty();
            return true;
        }

        private StructureData getStructure(BlockPos pos) {
            return structures.get(pos);
        }

        private void setStructure(BlockPos pos, StructureData structure) {
            StructureData old = structures.get(pos);
            // Records compare by their components, so writing back an identical StructureData does
            // not trigger a save.
            if (!Objects.equals(old, structure)) {
                structures.put(pos.immutable(), structure);
                setDirty();
            }
        }

        private void removeStructure(BlockPos pos) {
            if (structures.remove(pos) != null) {
                setDirty();
            }
        }

        private boolean hasStructureNear(BlockPos pos, int radius) {
            // Distances are compared squared, and the radius is inclusive.
            int radiusSqr = radius * radius;
            for (BlockPos structure : structures.keySet()) {
                if (structure.distSqr(pos) <= radiusSqr) {
                    return true;
                }
            }
            return false;
        }

        // Round-robin slice of structures so each tick only processes a bounded batch.
        private List<Map.Entry<BlockPos, StructureData>> nextStructures(int max) {
            List<Map.Entry<BlockPos, StructureData>> entries = new ArrayList<>(structures.entrySet());
            List<Map.Entry<BlockPos, StructureData>> result = new ArrayList<>();
            if (!entries.isEmpty() && max > 0) {
                // floorMod keeps the cursor valid after structures have been removed since the
                // last call. For example, with 5 entries, cursor 3 and max 4, this visits indices
                // 3, 4, 0, 1 and leaves the cursor at 2.
                int start = Math.floorMod(structureCursor, entries.size());
                int count = Math.min(max, entries.size());
                for (int i = 0; i < count; i++) {
                    Map.Entry<BlockPos, StructureData> entry =
                            entries.get(Math.floorMod(start + i, entries.size()));
                    // Each result is a detached copy of the key and value taken when this call
                    // runs. Later updates to the map do not show up in the returned list.
                    result.add(Map.entry(entry.getKey(), entry.getValue()));
                }
                // Because the cursor always advances by count, every structure is visited again
                // before any is revisited, as long as the map is unchanged.
                structureCursor = Math.floorMod(start + count, entries.size());
                return result;
            }
            return result;
        }

        // Build order cycles through the types, counting both built and queued structures.
        private StructureType nextStructureType() {
            StructureType[] cycle = {
                StructureType.VEIN_SPIRE, StructureType.BLOOD_TURBINE,
                StructureType.CONVERSION_NEST, StructureType.PREDATOR_GARDEN,
                StructureType.BLOOD_RESERVOIR, StructureType.SCARLET_LATTICE,
                StructureType.FUSION_PIT, StructureType.CONQUEST_MONOLITH,
                StructureType.SUMMONER_BLOOM, StructureType.ROOT_RELAY,
                StructureType.BLOOD_SANCTUARY, StructureType.HUNTING_BEACON,
                StructureType.HEMATIC_EXTRACTOR, StructureType.CARRION_ORCHARD,
                StructureType.MARROW_PUMP, StructureType.SANGUINE_COMPOSTER
            };
            // Both built structures and pending non-remote builds count, so a queued build already
            // uses up its slot in the cycle. For example, 3 built and 1 pending gives index 4,
            // which is BLOOD_RESERVOIR.
            int index = structures.size() + pendingStructureCount();
            return cycle[Math.floorMod(index, cycle.length)];
        }

        private int pendingBuildCount() {
            return pendingBuilds.size();
        }

        private int pendingStructureCount() {
            int count = 0;
            for (PendingBuild build : pendingBuilds.values()) {
                // Remote-altar builds are left out here so they never shift the structure type
                // cycle.
                if (!build.remoteAltar()) {
                    count++;
                }
            }
            return count;
        }

        private void queuePendingBuild(PendingBuild build) {
            // Ids are handed out in increasing order starting at 1 and are not reused after
            // removal. Because the map is a LinkedHashMap, insertion order matches id order.
            pendingBuilds.put(nextPendingBuildId++, build);
            setDirty();
        }

        private PendingBuild getPendingBuild(long id) {
            return pendingBuilds.get(id);
        }

        private void setPendingBuild(long id, PendingBuild build) {
            // Only an id that is already queued can be replaced; an unknown id is ignored. The
            // data is marked dirty only when the stored value actually changes.
            if (pendingBuilds.containsKey(id) && !Objects.equals(pendingBuilds.get(id), build)) {
                pendingBuilds.put(id, build);
                setDirty();
            }
        }

        private void removePendingBuild(long id) {
            if (pendingBuilds.remove(id) != null) {
                setDirty();
            }
        }

        private List<Map.Entry<Long, PendingBuild>> nextPendingBuilds(int max) {
            List<Map.Entry<Long, PendingBuild>> entries = new ArrayList<>(pendingBuilds.entrySet());
            List<Map.Entry<Long, PendingBuild>> result = new ArrayList<>();
            if (!entries.isEmpty() && max > 0) {
                // This uses the same round-robin scheme as nextStructures, with its own cursor.
                int start = Math.floorMod(pendingBuildCursor, entries.size());
                int count = Math.min(max, entries.size());
                for (int i = 0; i < count; i++) {
                    Map.Entry<Long, PendingBuild> entry =
                            entries.get(Math.floorMod(start + i, entries.size()));
                    result.add(Map.entry(entry.getKey(), entry.getValue()));
                }
                pendingBuildCursor = Math.floorMod(start + count, entries.size());
                return result;
            }
            return result;
        }

        private boolean hasPendingBuildNear(BlockPos pos, int radius) {
            int radiusSqr = radius * radius;
            for (PendingBuild build : pendingBuilds.values()) {
                // Only non-remote builds count here; hasPendingRemoteAltarNear covers the remote
                // ones.
                if (!build.remoteAltar() && build.center().distSqr(pos) <= radiusSqr) {
                    return true;
                }
            }
            return false;
        }

        private boolean hasPendingRemoteAltarNear(BlockPos pos, int radius) {
            int radiusSqr = radius * radius;
            for (PendingBuild build : pendingBuilds.values()) {
                if (build.remoteAltar() && build.center().distSqr(pos) <= radiusSqr) {
                    return true;
                }
            }
            return false;
        }

        private int pendingRootCount() {
            return pendingRoots.size();
        }

        private boolean hasPendingRootTarget(long targetChunk) {
            return pendingRoots.containsKey(targetChunk);
        }

        private void queuePendingRoot(PendingRoot root) {
            // The first root queued for a target chunk wins. Later roots for the same chunk are
            // dropped until the first one is removed.
            if (!pendingRoots.containsKey(root.targetChunk())) {
                pendingRoots.put(root.targetChunk(), root);
                setDirty();
            }
        }

        private PendingRoot getPendingRoot(long targetChunk) {
            return pendingRoots.get(targetChunk);
        }

        private void setPendingRoot(long targetChunk, PendingRoot root) {
            if (pendingRoots.containsKey(targetChunk)
                    && !Objects.equals(pendingRoots.get(targetChunk), root)) {
                pendingRoots.put(targetChunk, root);
                setDirty();
            }
        }

        private void removePendingRoot(long targetChunk) {
            if (pendingRoots.remove(targetChunk) != null) {
                setDirty();
            }
        }

        private Iterable<Map.Entry<Long, PendingRoot>> pendingRoots() {
            return new ArrayList<>(pendingRoots.entrySet());
        }

        private int activeRootCount() {
            return activeRootTargets.size();
        }

        private void markActiveRootTarget(long targetChunk) {
            if (activeRootTargets.add(targetChunk)) {
                setDirty();
            }
        }

        private void pruneActiveRootTargets(BlackBloodConquestData conquest) {
            // A target stays active only while the conquest data still reports root targeting for
            // that chunk.
            if (activeRootTargets.removeIf(target -> !conquest.hasRootTargeting(target))) {
                setDirty();
            }
        }

        private void addStructureBlood(BlockPos pos, int amount, int capacity) {
            StructureData structure = structures.get(pos);
            if (structure != null && amount > 0) {
                // Non-positive amounts and unknown positions are ignored. The result is capped at
                // capacity, and safeAdd is used so that large stored values and amounts are
                // combined by it rather than by plain int addition.
                int next = Math.min(capacity, BlackBloodEcologyHandler.safeAdd(structure.storedBlood(), amount));
                setStructure(pos, structure.withStoredBlood(next));
            }
        }

        // Drains at most 8 blood per neighbouring structure until max is reached.
        private int pullBloodFromNearbyStructures(BlockPos reservoir, int radius, int max) {
            if (max <= 0) {
                return 0;
            }
            int radiusSqr = radius * radius;
            int pulled = 0;
            // The loop runs over a snapshot, so the setStructure calls inside it do not change
            // what is being iterated. The reservoir itself is always skipped.
            for (Map.Entry<BlockPos, StructureData> entry : new ArrayList<>(structures.entrySet())) {
                if (pulled < max
                        && !entry.getKey().equals(reservoir)
                        && entry.getKey().distSqr(reservoir) <= radiusSqr) {
                    StructureData structure = structures.get(entry.getKey());
                    if (structure != null && structure.storedBlood() > 0) {
                        // Each neighbour gives at most 8 blood. For example, with max 20 and three
                        // neighbours holding 10 each, the amounts taken are 8, 8 and 4.
                        int take = Math.min(max - pulled, Math.min(8, structure.storedBlood()));
                        setStructure(entry.getKey(), structure.withStoredBlood(structure.storedBlood() - take));
                        pulled += take;
                    }
                }
            }
            return pulled;
        }

        private BlockPos findNearestStructure(BlockPos center, int radius) {
            BlockPos best = null;
            // The radius is inclusive. Because the comparison is <=, a later structure at the same
            // distance replaces an earlier one. The result is null when nothing is in range.
            double bestDistance = (double) radius * radius;
            for (BlockPos pos : structures.keySet()) {
                double distance = pos.distSqr(center);
                if (distance <= bestDistance) {
                    bestDistance = distance;
                    best = pos;
                }
            }
            return best;
        }

        private BlockPos findNearestStructureOfType(BlockPos center, int radius, StructureType type) {
            BlockPos best = null;
            double bestDistance = (double) radius * radius;
            for (Map.Entry<BlockPos, StructureData> entry : structures.entrySet()) {
                if (entry.getValue().type() != type) {
                    continue;
                }
                double distance = entry.getKey().distSqr(center);
                if (distance <= bestDistance) {
                    bestDistance = distance;
                    best = entry.getKey();
                }
            }
            return best;
        }

        private boolean hasVirtualChunks() {
            return !virtualPressure.isEmpty();
        }

        private int claimedVirtualCount(int claimSteps) {
            int count = 0;
            for (Byte pressure : virtualPressure.values()) {
                if (Byte.toUnsignedInt(pressure) >= claimSteps) {
                    count++;
                }
            }
            return count;
        }

        private int getVirtualPressure(long chunk) {
            // A chunk with no entry reads as pressure 0.
            return Byte.toUnsignedInt(virtualPressure.getOrDefault(chunk, (byte) 0));
        }

        private void setVirtualPressure(long chunk, int pressure) {
            // An entry with pressure 0 is removed rather than stored, so hasVirtualChunks counts
            // only chunks with positive pressure.
            int value = Mth.clamp(pressure, 0, 127);
            if (value <= 0) {
                virtualPressure.remove(chunk);
            } else {
                virtualPressure.put(chunk, (byte) value);
            }
            setDirty();
        }

        private void seedVirtual(long chunk, int claimSteps) {
            // Seeding only ever raises pressure, never lowers it. The frontier is expanded even
            // when the chunk was already at or above claimSteps.
            if (getVirtualPressure(chunk) < claimSteps) {
                virtualPressure.put(chunk, (byte) Math.min(127, claimSteps));
            }
            expandFrontierFrom(chunk);
            setDirty();
        }

        private Long pollFrontier() {
            Iterator<Long> iterator = frontier.iterator();
            if (!iterator.hasNext()) {
                return null;
            }
            Long next = iterator.next();
            // The frontier is a LinkedHashSet, so this polls the chunk that was queued earliest.
            iterator.remove();
            setDirty();
            return next;
        }

        private void requeueFrontier(long chunk) {
            if (frontier.add(chunk)) {
                setDirty();
            }
        }

        // Queues the four orthogonal neighbours that have no virtual pressure yet.
        private void expandFrontierFrom(long chunk) {
            ChunkPos pos = new ChunkPos(chunk);
            long[] neighbors = {
                ChunkPos.asLong(pos.x + 1, pos.z),
                ChunkPos.asLong(pos.x - 1, pos.z),
                ChunkPos.asLong(pos.x, pos.z + 1),
                ChunkPos.asLong(pos.x, pos.z - 1)
            };
            for (long neighbor : neighbors) {
                // Neighbours that already have pressure are skipped. Re-adding a chunk that is
                // already queued has no effect and keeps its original place in the queue.
                if (getVirtualPressure(neighbor) <= 0) {
                    frontier.add(neighbor);
                }
            }
            setDirty();
        }

        private boolean isMaterialized(long chunk) {
            return materialized.contains(chunk);
        }

        private void markMaterialized(long chunk) {
            if (materialized.add(chunk)) {
                setDirty();
            }
        }
    }

    private static final class VecCenter {
        private static double x(BlockPos pos) {
            // Adding 0.5 to each axis gives the centre of the block rather than its minimum
            // corner.
            return pos.getX() + 0.5;
        }

        private static double y(BlockPos pos) {
            return pos.getY() + 0.5;
        }

        private static double z(BlockPos pos) {
            return pos.getZ() + 0.5;
        }
    }
}
