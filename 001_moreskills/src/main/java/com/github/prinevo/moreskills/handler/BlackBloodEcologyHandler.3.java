package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.registry.block.ModBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class BlackBloodEcologyHandler {
    private static final DustParticleOptions BLACK = new DustParticleOptions(new Vector3f(0.015F, 0.000F, 0.010F), 1.35F);
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.550F, 0.000F, 0.015F), 1.20F);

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

        private static StructureType byId(int id) {
            StructureType[] values = values();
            // floorMod maps any id, including negative ones, onto a valid type. For example, -1
            // gives CONQUEST_MONOLITH.
            return values[Math.floorMod(id, values.length)];
        }
    }

    private record StructureData(BlockPos altarPos, StructureType type, int storedBlood, long age, long lastGameTime, int evolution) {
        /**
         * The canonical constructor copies the position, clamps blood, age and game time to zero
         * or more, and holds evolution between 0 and 2.
         */
        private StructureData {
            altarPos = altarPos.immutable();
            storedBlood = Math.max(0, storedBlood);
            age = Math.max(0L, age);
            lastGameTime = Math.max(0L, lastGameTime);
            evolution = Mth.clamp(evolution, 0, 2);
        }

        private StructureData withStoredBlood(int storedBlood) {
            return new StructureData(this.altarPos, this.type, storedBlood, this.age, this.lastGameTime, this.evolution);
        }

        private StructureData withEvolution(int evolution) {
            return new StructureData(this.altarPos, this.type, this.storedBlood, this.age, this.lastGameTime, evolution);
        }
    }

    private static BlockPos findNearestLoadedInfection(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology,
                                                      ChunkPos target, BlockPos excluded) {
        BlockPos best = null;
        int bestDistance = Integer.MAX_VALUE;
        int checked = 0;
        for (Map.Entry<BlockPos, BlackBloodDomainData.NodeData> entry : domain.nodes()) {
            // The scan looks at no more than 256 domain nodes, so nodes later in the iteration
            // order are never considered.
            if (checked++ >= 256) break;
            BlockPos pos = entry.getKey();
            BlackBloodDomainData.NodeData node = entry.getValue();
            if (pos.equals(excluded) || node == null || domain.getAltar(node.altarPos()) == null || !level.isLoaded(pos)
                    || !isEcologyInfectionSource(level.getBlockState(pos))) {
                continue;
            }
            ChunkPos chunk = new ChunkPos(pos);
            // Distance is counted in chunks as the larger axis gap. For example, an offset of (3,
            // -5) chunks gives a distance of 5. Structures replace nodes only when they are
            // strictly closer.
            int distance = Math.max(Math.abs(chunk.x - target.x), Math.abs(chunk.z - target.z));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos;
            }
        }
        for (BlockPos pos : ecology.structurePositions()) {
            if (pos.equals(excluded) || !level.isLoaded(pos) || !isEcologyInfectionSource(level.getBlockState(pos))) continue;
            ChunkPos chunk = new ChunkPos(pos);
            int distance = Math.max(Math.abs(chunk.x - target.x), Math.abs(chunk.z - target.z));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos;
            }
        }
        return best;
    }

    private static BlockPos openRootAtInfection(ServerLevel level, BlockPos source) {
        if (!level.isLoaded(source)) return null;
        // A root block already at the source is reused as is, and no new block is placed.
        if (level.getBlockState(source).is(ModBlocks.BLOOD_FLOWER_ROOT.get())) return source;
        for (Direction direction : Direction.values()) {
            BlockPos candidate = source.relative(direction);
            BlockState state = level.getBlockState(candidate);
            // The root is placed on the first open neighbor in Direction order. If none is open,
            // the source itself is returned only while it is still an infection source.
            if ((state.isAir() || state.canBeReplaced())
                    && level.setBlock(candidate, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), Block.UPDATE_ALL)) {
                return candidate;
            }
        }
        return isEcologyInfectionSource(level.getBlockState(source)) ? source : null;
    }

    private static boolean queueBuildAttempt(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology,
                                            MoreskillsRaceConfig.BlackCommunion cfg) {
        return queueBuildAttempt(level, domain, ecology, cfg, false);
    }

    private static boolean queueBuildAttempt(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology,
                                            MoreskillsRaceConfig.BlackCommunion cfg, boolean forced) {
        // The attempt is recorded before any early return, so failed attempts still update the
        // attempt timestamp.
        ecology.markBuildAttempt(level.getGameTime());
        // The pending-build limit is clamped to at least 1, so a config value of zero or less
        // still allows one queued build.
        if (ecology.pendingBuildCount() >= Math.max(1, cfg.ecologyMaxPendingBuilds.get())) {
            ecology.setLastBuildStatus("WAITING: pending build limit " + ecology.pendingBuildCount());
            return false;
        }
        // The structure limit is a floor of 128, not a cap. Config values below 128 are raised to
        // 128. Queued structures count against the limit together with built ones.
        int maxStructures = Math.max(128, cfg.ecologyMaxStructures.get());
        if (ecology.structureCount() + ecology.pendingStructureCount() >= maxStructures) {
            ecology.setLastBuildStatus("STOPPED: structure limit " + maxStructures);
            return false;
        }
        BlockPos heart = BlackBloodConquestData.get(level).worldHeartPos();
        if (heart == null) {
            ecology.setLastBuildStatus("WAITING: World Heart missing");
            return false;
        }
        // This seeds a chunk value of at least 1 at the loaded heart. Site searches skip chunks
        // with value below 1, and without this seed the first build could never find ground.
        if (level.isLoaded(heart) && domain.getChunkValue(heart) < 1) {
            domain.addChunkValue(heart, 1, cfg.domainChunkMaxValue.get());
        }
        int attempt = ecology.nextBuildAttempt();
        // A forced attempt never builds a remote altar. Otherwise only every N-th attempt tries
        // one, where N is clamped to at least 1 so the modulo cannot divide by zero.
        boolean remote = !forced
                && cfg.ecologyRemoteAltarsEnabled.get()
                && attempt % Math.max(1, cfg.ecologyRemoteAltarAttemptEvery.get()) == 0;
        BlockPos ground = remote ? findRemoteAltarGround(level, domain, ecology, cfg) : null;
        // If no remote site is found, the attempt falls back to an ordinary structure site and
        // stops counting as remote, so it is charged the normal cost.
        if (ground == null) {
            remote = false;
            ground = findStructureGround(level, domain, ecology, cfg);
        }
        if (ground == null) {
            ecology.setLastBuildStatus(level.isLoaded(heart)
                    ? "WAITING: no safe loaded infected column near the World Heart"
                    : "WAITING: World Heart and infected anchors are unloaded");
            return false;
        }
        BlockPos center = ground.above();
        BlockPos altarPos = findNearestFundingAltar(domain, new ChunkPos(center), 0);
        if (altarPos == null) {
            ecology.setLastBuildStatus("WAITING: no registered Blood Altar");
            return false;
        }
        StructureType type = ecology.nextStructureType();
        int cost = remote
                ? Math.max(1, cfg.ecologyRemoteAltarBloodCost.get())
                : Math.max(1, cfg.ecologyBuildBloodCost.get());
        ecology.queuePendingBuild(new PendingBuild(center, altarPos, type, remote, cost, 0, level.getGameTime()));
        ecology.markBuildQueued(level.getGameTime(), type, center);
        level.sendParticles(BLACK, center.getX() + 0.5, center.getY() + 0.2, center.getZ() + 0.5, 5, 0.35, 0.08, 0.35, 0.004D);
        return true;
    }

    private static void processPendingBuilds(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology,
                                            MoreskillsRaceConfig.BlackCommunion cfg) {
        // At most two pending builds are handled per call, which spreads placement work over time.
        for (Map.Entry<Long, PendingBuild> entry : ecology.nextPendingBuilds(2)) {
            long id = entry.getKey();
            // The entry is fetched again by id, so a build removed since the batch was taken is
            // skipped.
            PendingBuild pending = ecology.getPendingBuild(id);
            if (pending == null) continue;
            BlockPos center = pending.center();
            BlockPos ground = center.below();
            boolean loaded = level.isLoaded(center);
            // Queued sites are checked again because terrain, loading or nearby builds may have
            // changed since queuing. A remote site must still meet the altar spacing rules.
            boolean valid = loaded && (pending.remoteAltar()
                    ? isRemoteAltarSite(domain, ecology, ground, cfg) && canBuildAt(level, ground)
                    : !ecology.hasStructureNear(center, 24) && canBuildAt(level, ground));
            if (!valid) {
                BlockPos replacement = pending.remoteAltar()
                        ? findRemoteAltarGround(level, domain, ecology, cfg)
                        : findStructureGround(level, domain, ecology, cfg);
                // A remote altar with no remote site left becomes an ordinary structure. It takes
                // the normal cost but keeps the blood already reserved, so reserved may already
                // cover or exceed the cost.
                if (replacement == null && pending.remoteAltar()) {
                    replacement = findStructureGround(level, domain, ecology, cfg);
                    if (replacement != null) {
                        pending = new PendingBuild(replacement.above(), pending.sourceAltar(), pending.type(), false,
                                Math.max(1, cfg.ecologyBuildBloodCost.get()), pending.reservedBlood(),
                                pending.queuedAt());
                    }
                }
                if (replacement == null) {
                    ecology.setLastBuildStatus("WAITING: pending " + pending.type().name() + " has no loaded infected site");
                    continue;
                }
                center = replacement.above();
                if (!pending.center().equals(center)) {
                    pending = pending.withCenter(center);
                }
                ecology.setPendingBuild(id, pending);
            }
            // If the funding altar has been removed, the nearest registered altar takes over
            // funding. Blood already reserved stays credited to the build.
            BlockPos funding = pending.sourceAltar();
            BlackBloodDomainData.AltarData altar = domain.getAltar(funding);
            if (altar == null) {
                funding = findNearestFundingAltar(domain, new ChunkPos(center), 0);
                if (funding == null) {
                    ecology.setLastBuildStatus("WAITING: " + pending.type().name() + " has no registered altar");
                    continue;
                }
                pending = pending.withSourceAltar(funding);
                ecology.setPendingBuild(id, pending);
                altar = domain.getAltar(funding);
            }
            // Blood is reserved in pieces across calls, up to what the altar currently holds. For
            // example, with a cost of 50, 20 already reserved and 12 fuel in the altar, 12 is
            // taken and the build waits at 32/50.
            int needed = Math.max(0, pending.cost() - pending.reservedBlood());
            if (needed > 0 && altar != null && altar.fuelBlood() > 0) {
                int reservedNow = Math.min(needed, altar.fuelBlood());
                if (consumeAltarFuel(domain, funding, reservedNow)) {
                    pending = pending.withReservedBlood(pending.reservedBlood() + reservedNow);
                    ecology.setPendingBuild(id, pending);
                    altar = domain.getAltar(funding);
                }
            }
            // Building starts only once the full cost is reserved. Until then the entry stays
            // queued and keeps its partial reservation.
            if (pending.reservedBlood() < pending.cost()) {
                ecology.setLastBuildStatus("RESERVING: " + pending.type().name() + " "
                        + pending.reservedBlood() + "/" + pending.cost());
                continue;
            }
            // Here reserved blood is at least the cost, so the funding altar lookup above
            // succeeded and altar is non-null.
            boolean formed;
            if (pending.remoteAltar()) {
                formed = placeRemoteAltar(level, domain, ecology, center, funding, altar.owner(), pending.cost(), cfg);
            } else {
                formed = prepareStructureSite(level, center)
                        && placeStructure(level, domain, center, funding, altar.owner(), pending.type(), cfg);
                if (formed) {
                    ecology.addStructure(center, new StructureData(funding, pending.type(), 0, 0L, level.getGameTime(), 0));
                    // The virtual claim is seeded with at least 2 steps, even when the config
                    // value is lower.
                    ecology.seedVirtual(ChunkPos.asLong(center), Math.max(2, cfg.ecologyVirtualClaimSteps.get()));
                }
            }
            // A funded build that fails to form keeps its reservation and moves to a new site when
            // one exists. Otherwise it retries the same center on a later call.
            if (!formed) {
                ecology.setLastBuildStatus("RETRYING: funded " + pending.type().name() + " terrain blocked at " + center.toShortString());
                BlockPos replacement = findStructureGround(level, domain, ecology, cfg);
                if (replacement != null) {
                    ecology.setPendingBuild(id, pending.withCenter(replacement.above()));
                }
                continue;
            }
            ecology.removePendingBuild(id);
            ecology.markBuildSuccess(level.getGameTime(), pending.remoteAltar() ? null : pending.type(), center, pending.remoteAltar());
            level.playSound(null, center, SoundEvents.WITHER_SPAWN, SoundSource.BLOCKS, 0.65F,
                    pending.remoteAltar() ? 0.34F : 0.45F + pending.type().ordinal() * 0.025F);
            level.sendParticles(RED, center.getX() + 0.5, center.getY() + 1.5, center.getZ() + 0.5,
                    pending.remoteAltar() ? 48 : 28, 1.8, 1.4, 1.8, 0.025D);
        }
    }

    private static BlockPos findStructureGround(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology,
                                               MoreskillsRaceConfig.BlackCommunion cfg) {
        // Site searches use at most 48 distinct infection centers, one per chunk, with chunk value
        // of at least 1.
        List<BlockPos> centers = collectLoadedInfectionCenters(level, domain, 1, 48);
        if (centers.isEmpty()) return null;
        int startCenter = Math.floorMod(ecology.siteSourceCursor(), centers.size());
        int sampled = 0;
        // The whole search stops after 384 surface probes in total, across all centers, rings and
        // chunks, which bounds the cost of one call.
        for (int centerOffset = 0; centerOffset < centers.size() && sampled < 384; centerOffset++) {
            BlockPos source = centers.get(Math.floorMod(startCenter + centerOffset, centers.size()));
            ChunkPos sourceChunk = new ChunkPos(source);
            int startRing = Math.floorMod(ecology.siteSourceCursor() + centerOffset, 7);
            for (int ringOffset = 0; ringOffset <= 6 && sampled < 384; ringOffset++) {
                int ring = Math.floorMod(startRing + ringOffset, 7);
                int diameter = ring * 2 + 1;
                // The ring has diameter*4-4 cells, which equals 8*ring and matches
                // chunkRingOffset. For example, ring 3 has diameter 7 and 24 cells.
                int perimeter = ring == 0 ? 1 : diameter * 4 - 4;
                // This starting edge mixes the cursor, the center index and the ring, so repeated
                // searches start at a different cell on each ring instead of always favoring the
                // same corner.
                int startEdge = Math.floorMod(ecology.siteSourceCursor() * 7 + centerOffset * 13 + ring * 5, perimeter);
                for (int edgeOffset = 0; edgeOffset < perimeter && sampled < 384; edgeOffset++) {
                    int edge = Math.floorMod(startEdge + edgeOffset, perimeter);
                    int[] offset = chunkRingOffset(edge, ring);
                    int chunkX = sourceChunk.x + offset[0];
                    int chunkZ = sourceChunk.z + offset[1];
                    if (!level.hasChunk(chunkX, chunkZ)) continue;
                    BlockPos chunkSample = new BlockPos((chunkX << 4) + 8, level.getSeaLevel(), (chunkZ << 4) + 8);
                    if (domain.getChunkValue(chunkSample) < 1) continue;
                    // The sixteen local starts spread the eight column samples across the chunk.
                    // Step 5 on x and step 7 on z are both coprime with 16, so the eight samples
                    // land on distinct columns.
                    int localStart = Math.floorMod(ecology.siteSourceCursor() + chunkX * 31 + chunkZ * 17, 16);
                    for (int local = 0; local < 8 && sampled < 384; local++) {
                        int localX = Math.floorMod(localStart + local * 5, 16);
                        int localZ = Math.floorMod(localStart * 3 + local * 7, 16);
                        BlockPos ground = surfaceGround(level, (chunkX << 4) + localX, (chunkZ << 4) + localZ);
                        sampled++;
                        if (ground == null || !isStructureSiteAvailable(level, ecology, ground)) continue;
                        // The cursor moves on by the number of samples used, so the next search
                        // starts somewhere else. safeAdd keeps the stored cursor from wrapping.
                        ecology.setSiteSourceCursor(safeAdd(ecology.siteSourceCursor(), sampled + 1));
                        return ground;
                    }
                }
            }
        }
        // This fallback runs only after the bounded ring walk fails. It scans each center's own
        // chunk more densely.
        for (BlockPos source : centers) {
            BlockPos emergency = findEmergencyStructureGround(level, domain, ecology, source);
            if (emergency != null) {
                ecology.setSiteSourceCursor(safeAdd(ecology.siteSourceCursor(), sampled + 1));
                return emergency;
            }
        }
        // The cursor advances by at least 1 even when nothing was sampled, so a later retry does
        // not repeat the same ordering.
        ecology.setSiteSourceCursor(safeAdd(ecology.siteSourceCursor(), Math.max(1, sampled)));
        return null;
    }

    // Chunk offset of the index-th cell on the square ring of the given radius around a center chunk.
    private static int[] chunkRingOffset(int index, int ring) {
        // Ring 0 is the center chunk alone. Callers that pass ring 0 expect a perimeter of 1, so
        // every index maps there.
        if (ring <= 0) return new int[] {0, 0};
        // Each side of a ring of radius r covers 2r cells, so the walk covers 8r cells in all. For
        // example, ring 2 has 16 cells, starting at (-2,-2) and running clockwise along the top
        // edge first.
        int side = ring * 2;
        int perimeter = side * 4;
        // floorMod keeps any index, negative or too large, on the ring, so callers can pass a
        // rotated cursor without range checks.
        int value = Math.floorMod(index, perimeter);
        if (value < side) return new int[] {-ring + value, -ring};
        if (value < side * 2) return new int[] {ring, (-ring) + (value - side)};
        if (value < side * 3) return new int[] {ring - (value - side * 2), ring};
        return new int[] {-ring, ring - (value - side * 3)};
    }

    private static boolean isStructureSiteAvailable(ServerLevel level, EcologyData ecology, BlockPos ground) {
        return level.isLoaded(ground)
                && !ecology.hasStructureNear(ground.above(), 24)
                && !ecology.hasPendingBuildNear(ground.above(), 24)
                && canBuildAt(level, ground);
    }

    private static BlockPos findEmergencyStructureGround(ServerLevel level, BlackBloodDomainData domain,
                                                        EcologyData ecology, BlockPos source) {
        ChunkPos chunk = new ChunkPos(source);
        if (!level.hasChunk(chunk.x, chunk.z) || domain.getChunkValue(source) < 1) return null;
        // Step 29 is odd, so the 64 probes taken mod 256 are distinct columns. The low 4 bits give
        // local x and the next 4 bits give local z.
        int start = Math.floorMod(ecology.siteSourceCursor() + chunk.x * 19 + chunk.z * 23, 64);
        for (int i = 0; i < 64; i++) {
            int value = Math.floorMod(start + i * 29, 256);
            int localX = value & 15;
            int localZ = value >> 4;
            BlockPos ground = surfaceGround(level, chunk.getMinBlockX() + localX, chunk.getMinBlockZ() + localZ);
            if (ground != null && isStructureSiteAvailable(level, ecology, ground)) return ground;
        }
        return null;
    }

    private static BlockPos findRemoteAltarGround(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology,
                                                 MoreskillsRaceConfig.BlackCommunion cfg) {
        int required = Math.max(1, cfg.ecologyRemoteAltarRequiredChunkValue.get());
        int minDistance = Math.max(128, cfg.ecologyRemoteAltarMinDistance.get());
        // Remote altar candidates must reach the required chunk value. Each source is skipped when
        // any altar or pending remote altar lies within the minimum distance, which is at least
        // 128.
        List<BlockPos> centers = collectLoadedInfectionCenters(level, domain, required, 24);
        for (BlockPos source : centers) {
            if (domain.hasAltarNear(source, minDistance) || ecology.hasPendingRemoteAltarNear(source, minDistance)) continue;
            // This tries eight random points within 24 blocks of the source. Because the points
            // are random, two calls can return different ground.
            for (int attempt = 0; attempt < 8; attempt++) {
                int radius = level.random.nextInt(25);
                double angle = level.random.nextDouble() * Math.PI * 2.0D;
                int x = net.minecraft.util.Mth.floor(source.getX() + Math.cos(angle) * radius);
                int z = net.minecraft.util.Mth.floor(source.getZ() + Math.sin(angle) * radius);
                BlockPos ground = surfaceGround(level, x, z);
                if (ground != null && isRemoteAltarSite(domain, ecology, ground, cfg) && canBuildAt(level, ground)) {
                    return ground;
                }
            }
        }
        return null;
    }

    private static boolean isRemoteAltarSite(BlackBloodDomainData domain, EcologyData ecology, BlockPos ground,
                                            MoreskillsRaceConfig.BlackCommunion cfg) {
        int required = Math.max(1, cfg.ecologyRemoteAltarRequiredChunkValue.get());
        int minDistance = Math.max(128, cfg.ecologyRemoteAltarMinDistance.get());
        return domain.getChunkValue(ground) >= required
                && !domain.hasAltarNear(ground, minDistance)
                && !ecology.hasPendingRemoteAltarNear(ground, minDistance);
    }

    private static List<BlockPos> collectLoadedInfectionCenters(ServerLevel level, BlackBloodDomainData domain,
                                                               int requiredChunkValue, int max) {
        List<BlockPos> centers = new ArrayList<>();
        Set<Long> chunks = new HashSet<>();
        BlockPos heart = BlackBloodConquestData.get(level).worldHeartPos();
        // The heart anchor is added even when its chunk value is below the requirement. The rings
        // around it, up to radius 4 with 8 cells per ring, must pass the check.
        if (heart != null && level.isLoaded(heart)) {
            addLoadedInfectionCenter(level, domain, heart, requiredChunkValue, centers, chunks, max, true);
            ChunkPos heartChunk = new ChunkPos(heart);
            for (int ring = 0; ring <= 4 && centers.size() < max; ring++) {
                int perimeter = ring == 0 ? 1 : ring * 8;
                for (int i = 0; i < perimeter && centers.size() < max; i++) {
                    int[] offset = chunkRingOffset(i, ring);
                    int chunkX = heartChunk.x + offset[0];
                    int chunkZ = heartChunk.z + offset[1];
                    if (!level.hasChunk(chunkX, chunkZ)) continue;
                    BlockPos sample = new BlockPos((chunkX << 4) + 8, level.getSeaLevel(), (chunkZ << 4) + 8);
                    addLoadedInfectionCenter(level, domain, sample, requiredChunkValue, centers, chunks, max, false);
                }
            }
        }
        for (Map.Entry<BlockPos, BlackBloodDomainData.AltarData> entry : domain.altars()) {
            if (centers.size() >= max) return centers;
            addLoadedInfectionCenter(level, domain, entry.getKey(), requiredChunkValue, centers, chunks, max, false);
        }
        for (Map.Entry<BlockPos, StructureData> entry : EcologyData.get(level).structureEntries()) {
            if (centers.size() >= max) return centers;
            addLoadedInfectionCenter(level, domain, entry.getKey(), requiredChunkValue, centers, chunks, max, false);
        }
        int checked = 0;
        // Only the first 512 nodes are examined. Nodes whose altar is no longer registered are
        // ignored.
        for (Map.Entry<BlockPos, BlackBloodDomainData.NodeData> entry : domain.nodes()) {
            if (checked++ >= 512 || centers.size() >= max) break;
            BlockPos pos = entry.getKey();
            BlackBloodDomainData.NodeData node = entry.getValue();
            if (node != null && domain.getAltar(node.altarPos()) != null) {
                addLoadedInfectionCenter(level, domain, pos, requiredChunkValue, centers, chunks, max, false);
            }
        }
        for (ServerPlayer player : level.players()) {
            if (centers.size() >= max) break;
            addLoadedInfectionCenter(level, domain, player.blockPosition(), requiredChunkValue, centers, chunks, max, false);
        }
        return centers;
    }

    private static void addLoadedInfectionCenter(ServerLevel level, BlackBloodDomainData domain, BlockPos pos,
                                                int requiredChunkValue, List<BlockPos> centers, Set<Long> chunks,
                                                int max, boolean heartAnchor) {
        if (centers.size() >= max || !level.isLoaded(pos)) return;
        long chunk = ChunkPos.asLong(pos);
        // Each chunk contributes at most one center, at its middle column, at the height of the
        // position that added it. Earlier sources win ties in chunk.
        if (chunks.contains(chunk)) return;
        if (!heartAnchor && domain.getChunkValue(pos) < Math.max(1, requiredChunkValue)) return;
        ChunkPos chunkPos = new ChunkPos(pos);
        BlockPos center = new BlockPos(chunkPos.getMiddleBlockX(), pos.getY(), chunkPos.getMiddleBlockZ());
        chunks.add(chunk);
        centers.add(center);
    }

}
