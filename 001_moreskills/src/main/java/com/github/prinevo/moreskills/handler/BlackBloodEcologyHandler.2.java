package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.registry.block.ModBlocks;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class BlackBloodEcologyHandler {
    private static final DustParticleOptions BLACK = new DustParticleOptions(new Vector3f(0.015F, 0.0F, 0.01F), 1.35F);

    private record StructureData(BlockPos altarPos, StructureType type, int storedBlood, long age, long lastGameTime, int evolution) {
        private StructureData {
            altarPos = altarPos.immutable();
            storedBlood = Math.max(0, storedBlood);
            age = Math.max(0L, age);
            lastGameTime = Math.max(0L, lastGameTime);
            evolution = Mth.clamp(evolution, 0, 2);
        }

        private StructureData withStoredBlood(int value) {
            return new StructureData(altarPos, type, value, age, lastGameTime, evolution);
        }

        private StructureData withEvolution(int value) {
            return new StructureData(altarPos, type, storedBlood, age, lastGameTime, value);
        }
    }

    private record PendingRoot(BlockPos source, BlockPos altarPos, long targetChunk, boolean baseLike, long queuedAt) {
        private PendingRoot {
            source = source.immutable();
            altarPos = altarPos.immutable();
            queuedAt = Math.max(0L, queuedAt);
        }
    }

    private static void syncVirtualSources(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology, MoreskillsRaceConfig.BlackCommunion cfg) {
        int claimSteps = Math.max(2, cfg.ecologyVirtualClaimSteps.get());
        // At most 12 chunks are seeded per sync, with persisted nodes taking priority and nearby
        // infected chunks getting whatever budget is left.
        int continued = 12;
        continued -= seedVirtualFromPersistedNodes(domain, ecology, claimSteps, continued);
        if (continued > 0) {
            seedVirtualFromNearbyInfectedChunks(level, domain, ecology, claimSteps, continued);
        }
    }

    /**
     * Seeds virtual pressure from persisted nodes whose altar still exists, resuming from the
     * stored cursor. The cursor is saved only when the seed cap is hit and resets to 0 after a
     * full pass, so large node sets are covered across several calls.
     */
    private static int seedVirtualFromPersistedNodes(BlackBloodDomainData domain, EcologyData ecology, int claimSteps, int maxSeeds) {
        if (maxSeeds <= 0) {
            return 0;
        }
        int index = 0;
        int seeded = 0;
        int start = ecology.nodeSourceCursor();
        for (Map.Entry<BlockPos, BlackBloodDomainData.NodeData> node : domain.nodes()) {
            // Entries before the cursor are skipped, so this relies on domain.nodes() iterating in
            // a stable order between calls.
            if (index++ < start) {
                continue;
            }
            BlackBloodDomainData.NodeData data = node.getValue();
            if (data == null || domain.getAltar(data.altarPos()) == null) {
                continue;
            }
            ecology.seedVirtual(ChunkPos.asLong(node.getKey()), claimSteps);
            seeded++;
            if (seeded >= maxSeeds) {
                // index has already been incremented past the node just seeded, so the next call
                // starts at the following entry.
                ecology.setNodeSourceCursor(index);
                return seeded;
            }
        }
        ecology.setNodeSourceCursor(0);
        return seeded;
    }

    /**
     * Seeds at most maxSeeds chunks, only from the 5x5 chunk areas around players whose sea-level
     * centre block has a positive domain chunk value. Several players may seed the same chunk
     * again.
     */
    private static int seedVirtualFromNearbyInfectedChunks(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology, int claimSteps, int maxSeeds) {
        if (maxSeeds <= 0) {
            return 0;
        }
        int seeded = 0;
        int radius = 5;
        int area = radius * radius;
        for (ServerPlayer player : level.players()) {
            ChunkPos center = player.chunkPosition();
            // Rotating start offset so each pass samples a different part of the 5x5 area around the player
            int offset = Math.floorMod((int) (level.getGameTime() / 200L) + player.getId(), area);
            for (int i = 0; i < area && seeded < maxSeeds; i++) {
                int index = Math.floorMod(offset + i, area);
                // index 0..24 maps to a 5x5 grid, and the -2 centres it on the player: index 0
                // gives (-2,-2), index 24 gives (+2,+2).
                int cx = center.x + (index % radius) - 2;
                int cz = center.z + (index / radius) - 2;
                // Chunk values are looked up by block position, so the chunk's centre block ((cx
                // << 4) + 8) at sea level stands in for the whole chunk.
                BlockPos sample = new BlockPos((cx << 4) + 8, level.getSeaLevel(), (cz << 4) + 8);
                if (domain.getChunkValue(sample) <= 0) {
                    continue;
                }
                ecology.seedVirtual(ChunkPos.asLong(cx, cz), claimSteps);
                seeded++;
            }
            if (seeded >= maxSeeds) {
                return seeded;
            }
        }
        return seeded;
    }

    /**
     * Between 1 and 8 frontier steps run per call whatever the requested count, and the loop stops
     * at the first step that cannot proceed.
     */
    private static void advanceVirtualFrontier(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology, MoreskillsRaceConfig.BlackCommunion cfg, int steps) {
        int budget = Math.min(8, Math.max(1, steps));
        for (int i = 0; i < budget; i++) {
            if (!advanceOneVirtualFrontier(level, domain, ecology, cfg, null, true)) {
                return;
            }
        }
    }

    /**
     * Takes one chunk off the frontier and raises its virtual pressure by 1, optionally paid for
     * by altar fuel. It returns false when the frontier is empty or no altar can pay; in that case
     * the chunk goes back in the queue so it is not lost.
     */
    private static boolean advanceOneVirtualFrontier(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology, MoreskillsRaceConfig.BlackCommunion cfg, BlockPos forcedAltar, boolean requireFunding) {
        Long target = ecology.pollFrontier();
        if (target == null) {
            return false;
        }
        int claimSteps = Math.max(2, cfg.ecologyVirtualClaimSteps.get());
        int current = ecology.getVirtualPressure(target);
        // A chunk that is already claimed costs nothing and only spreads the frontier to its
        // neighbours.
        if (current >= claimSteps) {
            ecology.expandFrontierFrom(target);
            return true;
        }
        int stepCost = Math.max(1, cfg.ecologyVirtualStepBloodCost.get());
        BlockPos altarPos = forcedAltar;
        // The forced altar is used only while it exists and, when funding is required, holds
        // enough fuel; otherwise the nearest altar that can pay is chosen. With funding off, any
        // altar qualifies because the threshold is 0.
        if (altarPos == null || domain.getAltar(altarPos) == null || requireFunding && domain.getAltar(altarPos).fuelBlood() < stepCost) {
            altarPos = findNearestFundingAltar(domain, new ChunkPos(target), requireFunding ? stepCost : 0);
        }
        if (altarPos == null) {
            ecology.requeueFrontier(target);
            return false;
        }
        if (requireFunding && !consumeAltarFuel(domain, altarPos, stepCost)) {
            ecology.requeueFrontier(target);
            return false;
        }
        int next = current + 1;
        ecology.setVirtualPressure(target, next);
        // Reaching claimSteps claims the chunk once: conquest pressure is recorded at its middle
        // at sea level, a reward is given, and the frontier expands. Below the threshold the chunk
        // is queued again for another step.
        if (next >= claimSteps) {
            ChunkPos claimed = new ChunkPos(target);
            BlockPos memoryPos = new BlockPos(claimed.getMiddleBlockX(), level.getSeaLevel(), claimed.getMiddleBlockZ());
            BlackBloodConquestData conquest = BlackBloodConquestData.get(level);
            // Both amounts equal the conquered threshold, at least 1, so one claim is enough to
            // mark the chunk as conquered.
            conquest.addInfectionPressure(memoryPos, Math.max(1, cfg.conquestConqueredThreshold.get()), Math.max(1, cfg.conquestConqueredThreshold.get()));
            rewardMarrowPump(level, ecology, memoryPos, 90);
            ecology.expandFrontierFrom(target);
        } else {
            ecology.requeueFrontier(target);
        }
        return true;
    }

    /**
     * Turns at most 2 fully pressured, not yet materialized, loaded chunks into real blocks per
     * call across all players. The rotating offset changes once per materialize interval so that
     * different chunks get scanned over time.
     */
    private static void materializeNearPlayers(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology, MoreskillsRaceConfig.BlackCommunion cfg) {
        int claimed = 0;
        int claimSteps = Math.max(2, cfg.ecologyVirtualClaimSteps.get());
        int radius = 5;
        int area = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (claimed >= 2) {
                break;
            }
            ChunkPos center = player.chunkPosition();
            int offset = Math.floorMod((int) (level.getGameTime() / Math.max(1, cfg.ecologyMaterializeInterval.get())) + player.getId(), area);
            for (int i = 0; i < area && claimed < 2; i++) {
                int index = Math.floorMod(offset + i, area);
                int cx = center.x + (index % radius) - 2;
                int cz = center.z + (index / radius) - 2;
                long key = ChunkPos.asLong(cx, cz);
                if (ecology.getVirtualPressure(key) < claimSteps || ecology.isMaterialized(key)) {
                    continue;
                }
                if (!level.hasChunk(cx, cz)) {
                    continue;
                }
                BlockPos seed = materializeChunk(level, domain, ecology, key, cfg);
                if (seed != null) {
                    // A chunk is marked materialized only when a block was actually placed or
                    // found, so failed chunks are tried again later.
                    ecology.markMaterialized(key);
                    BlackBloodDomainHandler.trySlowNaturalSpread(level, seed, 1);
                    claimed++;
                }
            }
        }
    }

    /**
     * Returns the infection block that anchors the chunk, or null. An existing live node in the
     * chunk is reused and its chunk value raised instead of placing a new block.
     */
    private static BlockPos materializeChunk(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology, long chunkKey, MoreskillsRaceConfig.BlackCommunion cfg) {
        ChunkPos chunk = new ChunkPos(chunkKey);
        BlockPos existing = findLoadedNodeSeed(level, domain, chunkKey);
        if (existing != null) {
            domain.addChunkValue(existing, Math.max(1, cfg.domainChunkValuePerBlock.get() * 4), cfg.domainChunkMaxValue.get());
            return existing;
        }
        BlockPos altarPos = findMaterializationAltar(domain, chunk);
        BlackBloodDomainData.AltarData altar = altarPos == null ? null : domain.getAltar(altarPos);
        if (altar == null) {
            return null;
        }
        // Try up to 8 scattered columns within the chunk
        int start = Math.floorMod((int) (chunkKey ^ level.getGameTime()), 16);
        for (int i = 0; i < 8; i++) {
            int localX = Math.floorMod(start + i * 5, 16);
            int localZ = Math.floorMod(start * 3 + i * 7, 16);
            int x = chunk.getMinBlockX() + localX;
            int z = chunk.getMinBlockZ() + localZ;
            // The heightmap returns the first free Y, so subtracting 1 gives the top solid block;
            // the block above it is the plant spot.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            BlockPos ground = new BlockPos(x, y, z);
            BlockPos plant = ground.above();
            if (!level.isLoaded(ground)) {
                continue;
            }
            BlockState groundState = level.getBlockState(ground);
            BlockState plantState = level.getBlockState(plant);
            if (isProtected(level, ground, groundState)) {
                continue;
            }
            // Placing a root on a sturdy top face is tried before converting the ground, so grass
            // is only infected when no flower can go on it.
            if ((plantState.isAir() || plantState.canBeReplaced()) && groundState.isFaceSturdy(level, ground, Direction.UP)) {
                level.setBlock(plant, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3);
                domain.addChunkValue(plant, Math.max(1, cfg.domainChunkValuePerBlock.get() * 4), cfg.domainChunkMaxValue.get());
                domain.addNode(plant, altar.owner(), altarPos, 1);
                level.sendParticles(BLACK, plant.getX() + 0.5D, plant.getY() + 0.5D, plant.getZ() + 0.5D, 8, 0.25D, 0.25D, 0.25D, 0.01D);
                return plant;
            }
            if (canReplaceNaturalGround(groundState)) {
                // Grass becomes infected grass, and every other replaceable natural ground becomes
                // infected dirt.
                BlockState replacement = groundState.is(Blocks.GRASS_BLOCK)
                        ? ModBlocks.INFECTED_GRASS.get().defaultBlockState()
                        : ModBlocks.INFECTED_DIRT.get().defaultBlockState();
                level.setBlock(ground, replacement, 3);
                domain.addChunkValue(ground, Math.max(1, cfg.domainChunkValuePerBlock.get() * 4), cfg.domainChunkMaxValue.get());
                domain.addNode(ground, altar.owner(), altarPos, 1);
                level.sendParticles(BLACK, ground.getX() + 0.5D, ground.getY() + 0.7D, ground.getZ() + 0.5D, 8, 0.25D, 0.25D, 0.25D, 0.01D);
                return ground;
            }
        }
        return null;
    }

    /**
     * Only nodes in the same chunk with a live altar, a loaded position and an infection block
     * still present qualify, so nodes whose block was removed are ignored.
     */
    private static BlockPos findLoadedNodeSeed(ServerLevel level, BlackBloodDomainData domain, long chunkKey) {
        for (Map.Entry<BlockPos, BlackBloodDomainData.NodeData> node : domain.nodes()) {
            BlockPos pos = node.getKey();
            BlackBloodDomainData.NodeData data = node.getValue();
            if (ChunkPos.asLong(pos) != chunkKey || data == null || domain.getAltar(data.altarPos()) == null || !level.isLoaded(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (isEcologyInfectionSource(state)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Picks the altar of the node nearest by Chebyshev chunk distance and returns at once on
     * distance 0. Only with no valid nodes does it fall back to any altar at all.
     */
    private static BlockPos findMaterializationAltar(BlackBloodDomainData domain, ChunkPos target) {
        BlockPos best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Map.Entry<BlockPos, BlackBloodDomainData.NodeData> node : domain.nodes()) {
            BlackBloodDomainData.NodeData data = node.getValue();
            if (data == null || domain.getAltar(data.altarPos()) == null) {
                continue;
            }
            ChunkPos nodeChunk = new ChunkPos(node.getKey());
            int distance = Math.max(Math.abs(nodeChunk.x - target.x), Math.abs(nodeChunk.z - target.z));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = data.altarPos();
                if (distance == 0) {
                    return best;
                }
            }
        }
        if (best != null) {
            return best;
        }
        Map.Entry<BlockPos, BlackBloodDomainData.AltarData> any = findBestAltar(domain, 0);
        return any == null ? null : any.getKey();
    }

    private static boolean isEcologyInfectionSource(BlockState state) {
        return state.is(ModBlocks.INFECTED_GRASS.get())
                || state.is(ModBlocks.INFECTED_DIRT.get())
                || state.is(ModBlocks.BLOOD_FLOWER_ROOT.get())
                || state.is(ModBlocks.BLOOD_FLOWER_PETAL.get())
                || state.is(ModBlocks.BLOOD_FLOWER_CORE.get())
                || state.is(ModBlocks.BLOOD_ALTAR.get())
                || state.is(ModBlocks.BLOOD_WORLD_HEART_CORE.get());
    }

    /**
     * Only the first 512 node entries are scanned to bound cost, so a nearer node later in the
     * iteration can be missed. Structure positions are always fully checked. Returns null when
     * nothing qualifies.
     */
    private static BlockPos findNearestPersistedInfection(BlackBloodDomainData domain, EcologyData ecology, ChunkPos target, Set<BlockPos> excluded) {
        BlockPos best = null;
        int bestDistance = Integer.MAX_VALUE;
        int scanned = 0;
        for (Map.Entry<BlockPos, BlackBloodDomainData.NodeData> node : domain.nodes()) {
            if (scanned++ >= 512) {
                break;
            }
            BlockPos pos = node.getKey();
            BlackBloodDomainData.NodeData data = node.getValue();
            if (data == null || excluded.contains(pos)) {
                continue;
            }
            if (domain.getAltar(data.altarPos()) == null) {
                continue;
            }
            ChunkPos infectedChunk = new ChunkPos(pos);
            int distance = Math.max(Math.abs(infectedChunk.x - target.x), Math.abs(infectedChunk.z - target.z));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos;
            }
        }
        for (BlockPos structure : ecology.structurePositions()) {
            if (excluded.contains(structure)) {
                continue;
            }
            ChunkPos chunk = new ChunkPos(structure);
            int distance = Math.max(Math.abs(chunk.x - target.x), Math.abs(chunk.z - target.z));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = structure;
            }
        }
        return best;
    }

    /**
     * Nearest altar with at least requiredFuel; on equal Chebyshev distance the one with more fuel
     * wins. Null entries are skipped.
     */
    private static BlockPos findNearestFundingAltar(BlackBloodDomainData domain, ChunkPos target, int requiredFuel) {
        BlockPos best = null;
        int bestDistance = Integer.MAX_VALUE;
        int bestFuel = -1;
        for (Map.Entry<BlockPos, BlackBloodDomainData.AltarData> altar : domain.altars()) {
            BlackBloodDomainData.AltarData data = altar.getValue();
            if (data == null || data.fuelBlood() < requiredFuel) {
                continue;
            }
            ChunkPos altarChunk = new ChunkPos(altar.getKey());
            int distance = Math.max(Math.abs(altarChunk.x - target.x), Math.abs(altarChunk.z - target.z));
            if (distance < bestDistance || (distance == bestDistance && data.fuelBlood() > bestFuel)) {
                best = altar.getKey();
                bestDistance = distance;
                bestFuel = data.fuelBlood();
            }
        }
        return best;
    }

    /**
     * Keeps active plus pending roots up to the configured count, capped at 10. New roots aim at
     * the current best player or base chunk, using half the normal heat thresholds, at least 1.
     */
    private static void maintainWorldHeartRoots(ServerLevel level, BlackBloodDomainData domain, BlackBloodConquestData conquest, EcologyData ecology, MoreskillsRaceConfig.BlackCommunion cfg) {
        BlockPos heart = conquest.worldHeartPos();
        if (heart == null) {
            return;
        }
        int maxRoots = Math.min(10, Math.max(1, cfg.ecologyWorldHeartRootCount.get()));
        ecology.pruneActiveRootTargets(conquest);
        int active = ecology.activeRootCount() + ecology.pendingRootCount();
        if (active >= maxRoots) {
            return;
        }
        BlackBloodConquestData.TargetChunk target = conquest.findBestPlayerBaseTarget(level.getGameTime(),
                Math.max(1, cfg.conquestMinPlayerHeatTarget.get() / 2),
                Math.max(1, cfg.conquestMinBaseHeatTarget.get() / 2));
        if (target == null) {
            return;
        }
        ChunkPos targetChunk = new ChunkPos(target.chunk());
        Set<BlockPos> usedSourceChunks = new HashSet<>();
        int needed = maxRoots - active;
        for (int i = 0; i < needed; i++) {
            // Spread roots around the target in growing rings: +X, -X, +Z, -Z
            int ring = (i / 4) + 1;
            int dx = switch (i & 3) {
                case 0 -> ring;
                case 1 -> -ring;
                default -> 0;
            };
            int dz = switch (i & 3) {
                case 2 -> ring;
                case 3 -> -ring;
                default -> 0;
            };
            long rootTarget = ChunkPos.asLong(targetChunk.x + dx, targetChunk.z + dz);
            // A chunk that already has an active or pending root is skipped without using up a
            // source.
            if (conquest.hasRootTargeting(rootTarget) || ecology.hasPendingRootTarget(rootTarget)) {
                continue;
            }
            BlockPos source = findNearestPersistedInfection(domain, ecology, new ChunkPos(rootTarget), usedSourceChunks);
            if (source == null) {
                // No unused source is left, so later offsets would also fail.
                return;
            }
            BlockPos altarPos = findSourceAltar(domain, ecology, source);
            if (altarPos == null) {
                // A source without a funding altar is excluded so the next offset tries a
                // different one.
                usedSourceChunks.add(source);
                continue;
            }
            ecology.queuePendingRoot(new PendingRoot(source, altarPos, rootTarget, target.baseLike(), level.getGameTime()));
            usedSourceChunks.add(source);
        }
    }

    /**
     * Handles at most 10 pending roots per call. A root stays pending until it opens and its fuel
     * is paid, or until conquest already targets its chunk.
     */
    private static void processPendingRoots(ServerLevel level, BlackBloodDomainData domain, BlackBloodConquestData conquest, EcologyData ecology, MoreskillsRaceConfig.BlackCommunion cfg) {
        int attempts = 0;
        for (Map.Entry<Long, PendingRoot> entry : ecology.pendingRoots()) {
            if (attempts++ >= 10) {
                break;
            }
            long targetChunk = entry.getKey();
            PendingRoot root = ecology.getPendingRoot(targetChunk);
            if (root == null) {
                continue;
            }
            if (conquest.hasRootTargeting(targetChunk)) {
                ecology.removePendingRoot(targetChunk);
                continue;
            }
            BlockPos source = root.source();
            BlockPos altarPos = root.altarPos();
            BlackBloodDomainData.AltarData altar = domain.getAltar(altarPos);
            // The stored altar is gone, so both the source and the altar are chosen again and
            // saved before continuing.
            if (altar == null) {
                source = findNearestPersistedInfection(domain, ecology, new ChunkPos(targetChunk), Set.of());
                if (source == null) {
                    continue;
                }
                altarPos = findSourceAltar(domain, ecology, source);
                if (altarPos == null) {
                    continue;
                }
                root = new PendingRoot(source, altarPos, targetChunk, root.baseLike(), root.queuedAt());
                ecology.setPendingRoot(targetChunk, root);
                altar = domain.getAltar(altarPos);
            }
            int reserve = Math.max(1, cfg.conquestRootStartCost.get());
            if (altar == null || altar.fuelBlood() < reserve || !level.isLoaded(source)) {
                continue;
            }
            BlockState sourceState = level.getBlockState(source);
            // The source block is no longer infected, so a nearby loaded infection is used and its
            // altar is re-checked for fuel.
            if (!isEcologyInfectionSource(sourceState)) {
                BlockPos replacement = findNearestLoadedInfection(level, domain, ecology, new ChunkPos(targetChunk), source);
                if (replacement == null) {
                    continue;
                }
                source = replacement;
                altarPos = findSourceAltar(domain, ecology, source);
                if (altarPos == null) {
                    continue;
                }
                root = new PendingRoot(source, altarPos, targetChunk, root.baseLike(), root.queuedAt());
                ecology.setPendingRoot(targetChunk, root);
                altar = domain.getAltar(altarPos);
                if (altar == null || altar.fuelBlood() < reserve) {
                    continue;
                }
            }
            BlockPos rootPos = openRootAtInfection(level, source);
            if (rootPos == null) {
                continue;
            }
            // Fuel is charged only after a root position opened. If charging fails the entry stays
            // pending, although the root block may already have been placed.
            if (consumeAltarFuel(domain, altarPos, reserve)) {
                conquest.addRoot(rootPos, altarPos, targetChunk, root.baseLike(), true);
                ecology.markActiveRootTarget(targetChunk);
                BlackBloodDomainData.AltarData rootAltar = domain.getAltar(altarPos);
                if (rootAltar != null && domain.getNode(rootPos) == null) {
                    domain.addNode(rootPos, rootAltar.owner(), altarPos, 1);
                }
                ecology.removePendingRoot(targetChunk);
                level.sendParticles(BLACK, rootPos.getX() + 0.5D, rootPos.getY() + 0.5D, rootPos.getZ() + 0.5D, 22, 0.45D, 0.25D, 0.45D, 0.025D);
                level.playSound(null, rootPos, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.BLOCKS, 0.8F, 0.4F);
            }
        }
    }

    /**
     * Altar lookup order is the node's own altar, then the structure's altar, then the nearest
     * altar with any fuel at all.
     */
    private static BlockPos findSourceAltar(BlackBloodDomainData domain, EcologyData ecology, BlockPos source) {
        BlackBloodDomainData.NodeData node = domain.getNode(source);
        if (node != null && domain.getAltar(node.altarPos()) != null) {
            return node.altarPos();
        }
        StructureData structure = ecology.getStructure(source);
        if (structure != null && domain.getAltar(structure.altarPos()) != null) {
            return structure.altarPos();
        }
        return findNearestFundingAltar(domain, new ChunkPos(source), 0);
    }

}
