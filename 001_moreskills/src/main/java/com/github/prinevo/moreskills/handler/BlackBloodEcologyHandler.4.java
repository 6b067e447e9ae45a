package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.registry.block.ModBlocks;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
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

        private static StructureType byId(int id) {
            StructureType[] values = values();
            // floorMod keeps any int, including negatives, in range: with 16 types, id 17 maps to
            // VEIN_SPIRE's neighbour CONVERSION_NEST and id -1 maps to CONQUEST_MONOLITH.
            return values[Math.floorMod(id, values.length)];
        }
    }

    private static BlockPos surfaceGround(ServerLevel level, int x, int z) {
        // Shifting by 4 is floor division by 16, so negative coordinates land in the right chunk:
        // x = -1 gives chunk -1, not 0.
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        // hasChunk is checked first so the heightmap query never forces a chunk load; callers must
        // handle the null result.
        if (!level.hasChunk(chunkX, chunkZ)) {
            return null;
        }

        // The heightmap gives the first free y above the top motion-blocking non-leaf block, so
        // subtracting 1 points at the ground block itself.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockPos ground = new BlockPos(x, y, z);
        // A position outside the loaded area (for example below the build floor on an empty
        // column) also yields null.
        return level.isLoaded(ground) ? ground : null;
    }

    /**
     * Checks only the centre column's surface and nine sampled columns, not every block;
     * prepareStructureSite re-checks the full footprint before anything is cleared.
     */
    private static boolean canBuildAt(ServerLevel level, BlockPos ground) {
        if (!level.isLoaded(ground)) {
            return false;
        }
        BlockState groundState = level.getBlockState(ground);
        if (isProtected(level, ground, groundState) || !groundState.isFaceSturdy(level, ground, Direction.UP)) {
            return false;
        }

        // Sample columns across the footprint and reject sites with block entities, cores or unbreakable blocks
        int[][] samples = {{0, 0}, {3, 0}, {-3, 0}, {0, 3}, {0, -3}, {3, 3}, {3, -3}, {-3, 3}, {-3, -3}};
        for (int[] sample : samples) {
            for (int y = 1; y <= 10; y++) {
                BlockPos pos = ground.offset(sample[0], y, sample[1]);
                // An unloaded sample rejects the site rather than being skipped, so a footprint
                // crossing into an unloaded chunk is never built on.
                if (!level.isLoaded(pos)) {
                    return false;
                }
                BlockState state = level.getBlockState(pos);
                if (state.hasBlockEntity()
                        || state.is(ModBlocks.BLOOD_ALTAR.get())
                        || state.is(ModBlocks.BLOOD_WORLD_HEART_CORE.get())
                        || state.is(ModBlocks.BLOOD_FLOWER_CORE.get())
                        || state.getDestroySpeed(level, pos) < 0.0F) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Clears a 9-by-9 column from the centre level up 11 blocks, then makes sure the block below
     * the centre can hold a structure. Returns false without undoing anything already removed if a
     * blocking block is met partway.
     */
    private static boolean prepareStructureSite(ServerLevel level, BlockPos center) {
        if (!level.isLoaded(center) || !level.isLoaded(center.below())) {
            return false;
        }

        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                for (int y = 0; y <= 11; y++) {
                    BlockPos pos = center.offset(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    // Air is skipped first so the checks below run only on real blocks.
                    if (state.isAir()) {
                        continue;
                    }
                    // A protected block anywhere in the volume aborts the site, but blocks earlier
                    // in the loop order may already have been removed by then.
                    if (state.hasBlockEntity()
                            || state.is(ModBlocks.BLOOD_ALTAR.get())
                            || state.is(ModBlocks.BLOOD_WORLD_HEART_CORE.get())
                            || state.is(ModBlocks.BLOOD_FLOWER_CORE.get())
                            || state.getDestroySpeed(level, pos) < 0.0F) {
                        return false;
                    }
                    // Only replaceable plants, leaves, logs and leftover flower root or petal
                    // blocks are cleared; other solid blocks such as stone are left in place, and
                    // the placers later skip those positions.
                    if (state.canBeReplaced()
                            || state.is(BlockTags.LEAVES)
                            || state.is(BlockTags.LOGS)
                            || state.is(ModBlocks.BLOOD_FLOWER_ROOT.get())
                            || state.is(ModBlocks.BLOOD_FLOWER_PETAL.get())) {
                        // The false flag means no moving-piston handling; the block is simply set
                        // to air.
                        level.removeBlock(pos, false);
                    }
                }
            }
        }

        BlockPos ground = center.below();
        BlockState groundState = level.getBlockState(ground);
        // A weak ground block is replaced with infected dirt so the core has a full top face to
        // sit on.
        if (groundState.isAir() || !groundState.isFaceSturdy(level, ground, Direction.UP)) {
            level.setBlock(ground, ModBlocks.INFECTED_DIRT.get().defaultBlockState(), 3);
        }
        return true;
    }

    /**
     * Places a free-standing altar at center, registers it with the domain, seeds its fuel and
     * level from the paid cost, and claims the surrounding chunk. Returns false without side
     * effects if the site is rejected or the block cannot be set.
     */
    private static boolean placeRemoteAltar(ServerLevel level,
                                            BlackBloodDomainData domain,
                                            EcologyData ecology,
                                            BlockPos center,
                                            BlockPos sourceAltar,
                                            UUID owner,
                                            int paidCost, MoreskillsRaceConfig.BlackCommunion cfg) {
        if (!level.isLoaded(center) || !isRemoteAltarSite(domain, ecology, center.below(), cfg)) {
            return false;
        }
        BlockState old = level.getBlockState(center);
        // Only air or a replaceable block may be overwritten, so the altar never destroys a solid
        // block.
        if (!old.isAir() && !old.canBeReplaced()) {
            return false;
        }
        if (!level.setBlock(center, ModBlocks.BLOOD_ALTAR.get().defaultBlockState(), 3)) {
            return false;
        }
        // If the domain refuses the altar (for example a duplicate position), the block just
        // placed is removed again so the world never holds an altar the domain does not track.
        if (!domain.addAltar(center, owner)) {
            level.removeBlock(center, false);
            return false;
        }

        // Seed fuel is capped by both the configured seed and the cost actually paid, each floored
        // at 0, so a free or negative-cost placement seeds nothing. Example: seed 200, paid 120
        // gives 120; seed 200, paid -5 gives 0.
        int seedFuel = Math.min(Math.max(0, cfg.ecologyRemoteAltarSeedFuel.get()), Math.max(0, paidCost));
        int levelValue = getLocalAltarLevel(seedFuel, cfg);
        // The seeded fuel is used for three fields, so a new remote altar starts at the same value
        // in each of them; the last field starts at 0.
        domain.setAltar(center, new BlackBloodDomainData.AltarData(
                owner,
                seedFuel,
                seedFuel,
                levelValue,
                seedFuel,
                0
        ));
        // The altar is registered as its own node source, linking it to itself rather than to
        // sourceAltar.
        domain.addNode(center, owner, center, 1);
        domain.addChunkValue(center,
                Math.max(cfg.domainBiomeChunkValueRequired.get(), cfg.ecologyRemoteAltarRequiredChunkValue.get()),
                cfg.domainChunkMaxValue.get());
        // At least 2 virtual claim steps are seeded even if the config sets fewer.
        ecology.seedVirtual(ChunkPos.asLong(center), Math.max(2, cfg.ecologyVirtualClaimSteps.get()));
        BlackBloodDomainHandler.trySlowNaturalSpread(level, center, 2);
        return true;
    }

    /**
     * Each threshold is checked in turn and a later pass overrides an earlier one, so the result
     * is the highest level whose blood threshold is met, assuming ascending thresholds, capped at
     * altarMaxLevel. Example: blood 300 with thresholds 100, 250 and 500 gives level 2.
     */
    private static int getLocalAltarLevel(int blood, MoreskillsRaceConfig.BlackCommunion cfg) {
        int level = 0;
        if (blood >= cfg.altarLevel1Blood.get()) {
            level = 1;
        }
        if (blood >= cfg.altarLevel2Blood.get()) {
            level = 2;
        }
        if (blood >= cfg.altarLevel3Blood.get()) {
            level = 3;
        }
        if (blood >= cfg.altarLevel4Blood.get()) {
            level = 4;
        }
        if (blood >= cfg.altarLevel5Blood.get()) {
            level = 5;
        }
        return Math.min(cfg.altarMaxLevel.get(), level);
    }

    /**
     * Builds the chosen shape around center and, if it formed, records a node linked to altarPos
     * and adds chunk value. The placers return how many blocks they actually set, so positions
     * that already held solid blocks count for nothing.
     */
    private static boolean placeStructure(ServerLevel level,
                                          BlackBloodDomainData domain,
                                          BlockPos center,
                                          BlockPos altarPos,
                                          UUID owner,
                                          StructureType type, MoreskillsRaceConfig.BlackCommunion cfg) {
        int placed = switch (type) {
            case VEIN_SPIRE -> placeVeinSpire(level, center);
            case CONVERSION_NEST -> placeConversionNest(level, center);
            case BLOOD_RESERVOIR -> placeBloodReservoir(level, center);
            case FUSION_PIT -> placeFusionPit(level, center);
            case SUMMONER_BLOOM -> placeSummonerBloom(level, center);
            case ROOT_RELAY -> placeRootRelay(level, center);
            case BLOOD_SANCTUARY -> placeBloodSanctuary(level, center);
            case HUNTING_BEACON -> placeHuntingBeacon(level, center);
            case HEMATIC_EXTRACTOR -> placeHematicExtractor(level, center);
            case CARRION_ORCHARD -> placeCarrionOrchard(level, center);
            case MARROW_PUMP -> placeMarrowPump(level, center);
            case SANGUINE_COMPOSTER -> placeSanguineComposter(level, center);
            case BLOOD_TURBINE -> placeBloodTurbine(level, center);
            case SCARLET_LATTICE -> placeScarletLattice(level, center);
            case PREDATOR_GARDEN -> placePredatorGarden(level, center);
            case CONQUEST_MONOLITH -> placeConquestMonolith(level, center);
        };
        // Too few blocks placed means the structure did not really form
        if (placed < 8) {
            return false;
        }
        domain.addNode(center, owner, altarPos, 1);
        // Chunk value grows with the number of blocks actually placed, with a minimum of 1 in case
        // the per-block value is configured at 0 or below.
        domain.addChunkValue(center, Math.max(1, placed * cfg.domainChunkValuePerBlock.get()), cfg.domainChunkMaxValue.get());
        return true;
    }

    private static int placeVeinSpire(ServerLevel level, BlockPos center) {
        int placed = placeGroundPatch(level, center.below(), 2);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int y = 1; y < 7; y++) {
            placed += placeIfReplaceable(level, center.above(y), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            placed += placeIfReplaceable(level, center.above(4).relative(direction), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
            placed += placeIfReplaceable(level, center.above(2).relative(direction, 2), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
        }
        return placed;
    }

    private static int placeConversionNest(ServerLevel level, BlockPos center) {
        int placed = placeGroundPatch(level, center.below(), 3);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                // Manhattan distance 3 forms a diamond ring of roots at ground level; distance 4
                // forms a wider ring of petals one block higher.
                int distance = Math.abs(x) + Math.abs(z);
                if (distance == 3 || distance == 4) {
                    placed += placeIfReplaceable(level, center.offset(x, distance == 3 ? 0 : 1, z), distance == 3 ? ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState() : ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
                }
            }
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            placed += placeIfReplaceable(level, center.relative(direction, 2).above(), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
        }
        return placed;
    }

    private static int placeBloodReservoir(ServerLevel level, BlockPos center) {
        int placed = placeGroundPatch(level, center.below(), 3);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                if (Math.max(Math.abs(x), Math.abs(z)) == 2) {
                    placed += placeIfReplaceable(level, center.offset(x, 0, z), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
                }
            }
        }
        int[][] corners = {{-2, -2}, {-2, 2}, {2, -2}, {2, 2}};
        for (int[] corner : corners) {
            placed += placeIfReplaceable(level, center.offset(corner[0], 1, corner[1]), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
            placed += placeIfReplaceable(level, center.offset(corner[0], 2, corner[1]), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
        }
        return placed;
    }

    private static int placeFusionPit(ServerLevel level, BlockPos center) {
        int placed = placeGroundPatch(level, center.below(), 4);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                // Euclidean radius between 2.5 and 3.5 gives a roughly circular ring of about 3
                // blocks around the core.
                double distance = Math.sqrt(x * x + z * z);
                if (distance >= 2.5D && distance <= 3.5D) {
                    placed += placeIfReplaceable(level, center.offset(x, 0, z), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
                    // Even x + z makes a checkerboard, so every other ring block gets a petal
                    // above it.
                    if (((x + z) & 1) == 0) {
                        placed += placeIfReplaceable(level, center.offset(x, 1, z), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
                    }
                }
            }
        }
        return placed;
    }

    private static int placeSummonerBloom(ServerLevel level, BlockPos center) {
        int placed = placeGroundPatch(level, center.below(), 3);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int y = 1; y <= 3; y++) {
            placed += placeIfReplaceable(level, center.above(y), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            placed += placeIfReplaceable(level, center.above(2).relative(direction, 2), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
            placed += placeIfReplaceable(level, center.relative(direction, 3), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
        }
        return placed;
    }

    private static int placeRootRelay(ServerLevel level, BlockPos center) {
        int placed = placeGroundPatch(level, center.below(), 2);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int y = 1; y <= 8; y++) {
            placed += placeIfReplaceable(level, center.above(y), (y % 3 == 0 ? ModBlocks.BLOOD_FLOWER_PETAL.get() : ModBlocks.BLOOD_FLOWER_ROOT.get()).defaultBlockState());
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            placed += placeIfReplaceable(level, center.above(6).relative(direction, 2), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
        }
        return placed;
    }

    private static int placeBloodSanctuary(ServerLevel level, BlockPos center) {
        int placed = placeGroundPatch(level, center.below(), 4);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                double distance = Math.sqrt(x * x + z * z);
                if (distance >= 3.4D && distance <= 4.5D) {
                    // The checkerboard alternates petals between heights 0 and 1 around the ring,
                    // giving a jagged rim.
                    placed += placeIfReplaceable(level, center.offset(x, ((x + z) & 1) == 0 ? 1 : 0, z), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
                }
            }
        }
        return placed;
    }

    private static int placeHuntingBeacon(ServerLevel level, BlockPos center) {
        int placed = placeGroundPatch(level, center.below(), 2);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int y = 1; y <= 6; y++) {
            placed += placeIfReplaceable(level, center.above(y), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            placed += placeIfReplaceable(level, center.above(6).relative(direction), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
            placed += placeIfReplaceable(level, center.above(5).relative(direction, 2), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
        }
        return placed;
    }

    private static int placeHematicExtractor(ServerLevel level, BlockPos center) {
        int placed = placeGroundPatch(level, center.below(), 3);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int y = 1; y <= 5; y++) {
            placed += placeIfReplaceable(level, center.above(y), (y == 3 ? ModBlocks.BLOOD_FLOWER_PETAL.get() : ModBlocks.BLOOD_FLOWER_ROOT.get()).defaultBlockState());
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int i = 1; i <= 3; i++) {
                // The outermost root of each arm, at distance 3, drops one block into the ground
                // patch.
                placed += placeIfReplaceable(level, center.relative(direction, i).below(i == 3 ? 1 : 0), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
            }
            placed += placeIfReplaceable(level, center.above(4).relative(direction, 2), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
        }
        return placed;
    }

    private static int placeCarrionOrchard(ServerLevel level, BlockPos center) {
        int placed = placeGroundPatch(level, center.below(), 4);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        int[][] trunks = {{-3, -3}, {-3, 3}, {3, -3}, {3, 3}};
        for (int[] trunk : trunks) {
            for (int y = 0; y <= 3; y++) {
                placed += placeIfReplaceable(level, center.offset(trunk[0], y, trunk[1]), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
            }
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                placed += placeIfReplaceable(level, center.offset(trunk[0], 3, trunk[1]).relative(direction), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
            }
        }
        return placed;
    }

    private static int placeMarrowPump(ServerLevel level, BlockPos center) {
        int placed = placeGroundPatch(level, center.below(), 3);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int y = 1; y <= 9; y++) {
            placed += placeIfReplaceable(level, center.above(y), (y % 4 == 0 ? ModBlocks.BLOOD_FLOWER_PETAL.get() : ModBlocks.BLOOD_FLOWER_ROOT.get()).defaultBlockState());
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            placed += placeIfReplaceable(level, center.above(2).relative(direction, 2), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
            placed += placeIfReplaceable(level, center.above(7).relative(direction, 2), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
        }
        return placed;
    }

    private static int placeSanguineComposter(ServerLevel level, BlockPos center) {
        int placed = placeGroundPatch(level, center.below(), 3);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                if (Math.max(Math.abs(x), Math.abs(z)) == 2) {
                    placed += placeIfReplaceable(level, center.offset(x, 0, z), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
                    if (((x + z) & 1) == 0) {
                        placed += placeIfReplaceable(level, center.offset(x, 1, z), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
                    }
                }
            }
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            // These roots go one block down, at distance 3, into the ground patch level.
            placed += placeIfReplaceable(level, center.relative(direction, 3).below(), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
        }
        return placed;
    }

    private static int placeBloodTurbine(ServerLevel level, BlockPos center) {
        int placed = placeGroundPatch(level, center.below(), 3);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int y = 1; y <= 7; y++) {
            placed += placeIfReplaceable(level, center.above(y), (y == 4 ? ModBlocks.BLOOD_FLOWER_PETAL.get() : ModBlocks.BLOOD_FLOWER_ROOT.get()).defaultBlockState());
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int i = 1; i <= 3; i++) {
                placed += placeIfReplaceable(level, center.above(5).relative(direction, i), (i == 3 ? ModBlocks.BLOOD_FLOWER_PETAL.get() : ModBlocks.BLOOD_FLOWER_ROOT.get()).defaultBlockState());
            }
        }
        return placed;
    }

}
