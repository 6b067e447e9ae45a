package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.registry.block.ModBlocks;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class BlackBloodEcologyHandler {
    private static final DustParticleOptions BLACK = new DustParticleOptions(new Vector3f(0.015F, 0F, 0.01F), 1.35F);
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.55F, 0F, 0.015F), 1.2F);
    private static final DustParticleOptions BRIGHT_RED = new DustParticleOptions(new Vector3f(0.95F, 0.02F, 0.02F), 1.05F);

    private record StructureData(
            BlockPos altarPos,
            StructureType type,
            int storedBlood,
            long age,
            long lastGameTime,
            int evolution
    ) {
        /**
         * Normalises every new record: the position is made immutable so a mutable BlockPos passed
         * in cannot change the map key later, negative blood, age and time are raised to 0, and
         * evolution is clamped to 0..2.
         */
        private StructureData {
            altarPos = altarPos.immutable();
            storedBlood = Math.max(0, storedBlood);
            age = Math.max(0L, age);
            lastGameTime = Math.max(0L, lastGameTime);
            evolution = Mth.clamp(evolution, 0, 2);
        }

        private StructureData withStoredBlood(int newBlood) {
            return new StructureData(this.altarPos, this.type, newBlood, this.age, this.lastGameTime, this.evolution);
        }

        private StructureData withEvolution(int newEvolution) {
            return new StructureData(this.altarPos, this.type, this.storedBlood, this.age, this.lastGameTime, newEvolution);
        }
    }

    private static final class VecCenter {
        private static double x(BlockPos pos) {
            return pos.getX() + 0.5D;
        }

        private static double y(BlockPos pos) {
            return pos.getY() + 0.5D;
        }

        private static double z(BlockPos pos) {
            return pos.getZ() + 0.5D;
        }
    }

    private static int placeScarletLattice(ServerLevel level, BlockPos center) {
        int placed = 0;
        placed += placeGroundPatch(level, center.below(), 5);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                if (x != 0 && z != 0 && Math.abs(x) != Math.abs(z)) {
                    // Only cells on the two axes or the two diagonals survive the check above, so
                    // the lattice is an eight-armed star; the origin is skipped because the core
                    // already sits there.
                    continue;
                }
                int distance = Math.max(Math.abs(x), Math.abs(z));
                if (distance <= 0 || distance > 5) {
                    continue;
                }
                // Arm cells at Chebyshev distance 3 are raised one block, giving each arm a bump,
                // e.g. (3,0), (3,3) and (0,-3) sit at y+1 while distances 1, 2, 4 and 5 stay
                // level.
                BlockPos pos = center.offset(x, distance % 3 == 0 ? 1 : 0, z);
                BlockState state = distance == 5
                        ? ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState()
                        : ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState();
                placed += placeIfReplaceable(level, pos, state);
            }
        }
        return placed;
    }

    private static int placePredatorGarden(ServerLevel level, BlockPos center) {
        int placed = 0;
        placed += placeGroundPatch(level, center.below(), 4);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos stalk = center.relative(direction, 3);
            for (int y = 0; y <= 4; y++) {
                BlockState state = y == 4
                        ? ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState()
                        : ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState();
                placed += placeIfReplaceable(level, stalk.above(y), state);
            }
            placed += placeIfReplaceable(level, stalk.above(3).relative(direction.getOpposite()), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
            placed += placeIfReplaceable(level, stalk.above(3).relative(direction.getClockWise()), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
            placed += placeIfReplaceable(level, stalk.above(3).relative(direction.getCounterClockWise()), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
        }
        return placed;
    }

    private static int placeConquestMonolith(ServerLevel level, BlockPos center) {
        int placed = 0;
        placed += placeGroundPatch(level, center.below(), 3);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int y = 1; y <= 11; y++) {
            BlockState state = y % 3 == 0
                    ? ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState()
                    : ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState();
            placed += placeIfReplaceable(level, center.above(y), state);
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int i = 1; i <= 4; i++) {
                placed += placeIfReplaceable(level, center.relative(direction, i).below(Math.min(2, i / 2)), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
            }
            placed += placeIfReplaceable(level, center.above(9).relative(direction, 2), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
        }
        return placed;
    }

    private static int placeGroundPatch(ServerLevel level, BlockPos center, int radius) {
        int placed = 0;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // The bound radius² + 1 gives a slightly fuller disc than a strict circle; with
                // radius 5 the cell (5,1) is kept, since 26 ≤ 26.
                if (x * x + z * z > radius * radius + 1) {
                    continue;
                }
                BlockPos pos = center.offset(x, 0, z);
                BlockState state = level.getBlockState(pos);
                // Only natural ground outside protected positions is converted; grass becomes
                // infected grass and any other accepted ground becomes infected dirt.
                if (isProtected(level, pos, state) || !canReplaceNaturalGround(state)) {
                    continue;
                }
                level.setBlock(pos, state.is(Blocks.GRASS_BLOCK)
                        ? ModBlocks.INFECTED_GRASS.get().defaultBlockState()
                        : ModBlocks.INFECTED_DIRT.get().defaultBlockState(), Block.UPDATE_ALL);
                placed++;
            }
        }
        return placed;
    }

    /**
     * Returns 1 when the block was set and 0 otherwise, so callers can count placed blocks.
     * Unloaded positions are skipped so building never loads chunks, and only air or replaceable
     * blocks are overwritten.
     */
    private static int placeIfReplaceable(ServerLevel level, BlockPos pos, BlockState state) {
        if (!level.isLoaded(pos)) {
            return 0;
        }
        BlockState old = level.getBlockState(pos);
        if (!(old.isAir() || old.canBeReplaced())) {
            return 0;
        }
        level.setBlock(pos, state, Block.UPDATE_ALL);
        return 1;
    }

    private static void tickStructures(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology, MoreskillsRaceConfig.BlackCommunion cfg) {
        long now = level.getGameTime();
        double infectionPower = getInfectionPower(level, cfg);
        for (Map.Entry<BlockPos, StructureData> entry : ecology.nextStructures(6)) {
            BlockPos pos = entry.getKey();
            // The entry is looked up again rather than taken from the iteration, because an
            // earlier structure's tick in this same pass may have removed or replaced it.
            StructureData structure = ecology.getStructure(pos);
            if (structure == null || !level.isLoaded(pos)) {
                continue;
            }
            // A structure whose core block is gone is dropped from the ecology data; the check
            // only runs while the chunk is loaded, so unloaded structures are kept.
            if (!level.getBlockState(pos).is(ModBlocks.BLOOD_FLOWER_CORE.get())) {
                ecology.removeStructure(pos);
                continue;
            }
            // Elapsed time is clamped to 1..24000 ticks so a structure never advances less than
            // one tick, even if the stored time is ahead of now, and a chunk that stayed unloaded
            // for days catches up by at most 24000 ticks in one pass.
            long elapsed = Math.max(1, Math.min(24000L, now - structure.lastGameTime()));
            long oldAge = structure.age();
            long newAge = oldAge + elapsed;

            int targetEvolution = getStructureEvolutionTarget(newAge, infectionPower);
            if (targetEvolution > structure.evolution()) {
                // Every stage between the old and new evolution is built in order, so a structure
                // that jumps from 0 to 2 still gets the stage 1 form before the stage 2 form.
                for (int stage = structure.evolution() + 1; stage <= targetEvolution; stage++) {
                    evolveStructureForm(level, pos, structure.type(), stage);
                }
                structure = structure.withEvolution(targetEvolution);
                ecology.setStructure(pos, structure);
                level.sendParticles(BRIGHT_RED, pos.getX() + 0.5D, pos.getY() + 2.0D + targetEvolution, pos.getZ() + 0.5D, 28 + targetEvolution * 16, 1.8D + targetEvolution, 1.4D + targetEvolution, 1.8D + targetEvolution, 0.035D);
                level.playSound(null, pos, SoundEvents.WITHER_SPAWN, SoundSource.BLOCKS, 0.75F, 0.52F + targetEvolution * 0.08F);
            }

            switch (structure.type()) {
                case VEIN_SPIRE -> tickVeinSpire(level, pos, structure, oldAge, newAge, cfg);
                case CONVERSION_NEST -> tickConversionNest(level, pos, structure, oldAge, newAge, cfg);
                case BLOOD_RESERVOIR -> tickBloodReservoir(level, domain, ecology, pos, structure, oldAge, newAge, cfg);
                case FUSION_PIT -> tickFusionPit(level, domain, ecology, pos, structure, oldAge, newAge, cfg);
                case SUMMONER_BLOOM -> tickSummonerBloom(level, domain, ecology, pos, structure, oldAge, newAge, cfg);
                case ROOT_RELAY -> tickRootRelay(level, domain, ecology, pos, structure, oldAge, newAge, cfg);
                case BLOOD_SANCTUARY -> tickBloodSanctuary(level, domain, ecology, pos, structure, oldAge, newAge, cfg);
                case HUNTING_BEACON -> tickHuntingBeacon(level, domain, ecology, pos, structure, oldAge, newAge, cfg);
                case HEMATIC_EXTRACTOR -> tickHematicExtractor(level, domain, ecology, pos, structure, oldAge, newAge, cfg);
                case CARRION_ORCHARD -> tickCarrionOrchard(level, domain, ecology, pos, structure, oldAge, newAge, cfg);
                case MARROW_PUMP -> tickMarrowPump(level, domain, ecology, pos, structure, oldAge, newAge, cfg);
                case SANGUINE_COMPOSTER -> tickSanguineComposter(level, domain, ecology, pos, structure, oldAge, newAge, cfg);
                case BLOOD_TURBINE -> tickBloodTurbine(level, domain, ecology, pos, structure, oldAge, newAge, cfg);
                case SCARLET_LATTICE -> tickScarletLattice(level, domain, ecology, pos, structure, oldAge, newAge, cfg);
                case PREDATOR_GARDEN -> tickPredatorGarden(level, domain, ecology, pos, structure, oldAge, newAge, cfg);
                case CONQUEST_MONOLITH -> tickConquestMonolith(level, domain, ecology, pos, structure, oldAge, newAge, cfg);
                default -> {
                }
            }

            // The structure is read again because the per-type tick may have changed stored blood,
            // replaced the entry or removed it; writing the pre-tick copy here would undo those
            // changes.
            StructureData updated = ecology.getStructure(pos);
            if (updated != null) {
                // Age and last game time are written only after the type tick, so each tick sees
                // the old age and the new age and can tell whether an interval boundary was
                // crossed in between.
                ecology.setStructure(pos, new StructureData(updated.altarPos(), updated.type(), updated.storedBlood(), newAge, now, updated.evolution()));
            }
            // Effects use the evolution from before the type tick and after any upgrade made
            // above, not the re-read entry.
            spawnStructureVfx(level, pos, structure.type(), structure.evolution());
        }
    }

    /**
     * Both age and infection power must reach a threshold: stage 2 needs 72000 ticks and power
     * 200, stage 1 needs 24000 ticks and power 50. Old age with low power stays at stage 0.
     */
    private static int getStructureEvolutionTarget(long age, double infectionPower) {
        if (age >= 72000L && infectionPower >= 200.0D) {
            return 2;
        }
        if (age >= 24000L && infectionPower >= 50.0D) {
            return 1;
        }
        return 0;
    }

    private static void tickVeinSpire(ServerLevel level, BlockPos pos, StructureData structure, long oldAge, long newAge, MoreskillsRaceConfig.BlackCommunion cfg) {
        // Each interval has a floor so configuration cannot make the structure pulse more often
        // than this.
        int interval = Math.max(1200, cfg.ecologySpireSpreadInterval.get());
        if (!crossed(oldAge, newAge, interval)) {
            return;
        }
        EcologyData ecology = EcologyData.get(level);
        StructureData current = ecology.getStructure(pos);
        int cost = Math.max(1, cfg.altarFuelPerBlock.get());
        if (current == null || !consumeStructureOrAltarBlood(ecology, pos, BlackBloodDomainData.get(level), current.altarPos(), cost)) {
            return;
        }
        // The number of spread blocks is the configured amount plus the evolution, kept within
        // 1..4.
        BlackBloodDomainHandler.trySlowNaturalSpread(level, pos, Math.max(1, Math.min(4, cfg.ecologySpireSpreadBlocks.get() + structure.evolution())));
        level.sendParticles(BLACK, pos.getX() + 0.5D, pos.getY() + 3.5D, pos.getZ() + 0.5D, 9, 0.45D, 1.4D, 0.45D, 0.015D);
    }

    private static void tickConversionNest(ServerLevel level, BlockPos pos, StructureData structure, long oldAge, long newAge, MoreskillsRaceConfig.BlackCommunion cfg) {
        int interval = Math.max(1200, cfg.ecologyNestPulseInterval.get());
        if (!crossed(oldAge, newAge, interval)) {
            return;
        }
        // The radius is at least 8, grows by 4 per evolution stage, and is capped at 64.
        int nestRadius = Math.min(64, Math.max(8, cfg.ecologyNestRadius.get()) + structure.evolution() * 4);
        List<Mob> nearby = level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(nestRadius), mob -> mob.isAlive() && !isBloodFaction(mob));
        Mob target = null;
        double best = Double.MAX_VALUE;
        int checked = 0;
        for (Mob mob : nearby) {
            // At most the first 20 mobs returned are checked, so the chosen target is the nearest
            // of those 20, not always the nearest in range.
            if (checked++ >= 20) {
                break;
            }
            double distance = mob.distanceToSqr(VecCenter.x(pos), VecCenter.y(pos), VecCenter.z(pos));
            if (distance < best) {
                best = distance;
                target = mob;
            }
        }
        if (target == null) {
            return;
        }
        EcologyData ecology = EcologyData.get(level);
        StructureData current = ecology.getStructure(pos);
        // Blood is charged only after a target is found, so a pulse with nobody in range costs
        // nothing.
        if (current == null || !consumeStructureOrAltarBlood(ecology, pos, BlackBloodDomainData.get(level), current.altarPos(), 1)) {
            return;
        }
        addCorruption(target, 1 + structure.evolution(), level.getGameTime());
        float damage = Math.max(0.25F, cfg.ecologyNestPulseDamage.get().floatValue()) * (1.0F + structure.evolution() * 0.75F);
        target.hurt(TensuraDamageTypes.getDamageSource(level, TensuraDamageTypes.MAGIC_GENERIC), damage);
        // Conversion is tried only if the target survived the damage.
        if (target.isAlive()) {
            tryConvertMarkedMob(level, target, cfg);
        }
        level.sendParticles(RED, target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(), 6, target.getBbWidth() * 0.4D, target.getBbHeight() * 0.3D, target.getBbWidth() * 0.4D, 0.01D);
    }

    private static void tickBloodReservoir(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology, BlockPos pos, StructureData structure, long oldAge, long newAge, MoreskillsRaceConfig.BlackCommunion cfg) {
        int interval = Math.max(1200, cfg.ecologyReservoirFeedInterval.get());
        if (!crossed(oldAge, newAge, interval)) {
            return;
        }
        int feedLimit = Math.max(1, cfg.ecologyReservoirFeedAmount.get()) * (1 + structure.evolution());
        int pulled = ecology.pullBloodFromNearbyStructures(pos, Math.max(32, cfg.ecologyBloodCollectionRadius.get()), feedLimit);
        StructureData current = ecology.getStructure(pos);
        if (current == null) {
            return;
        }
        // At most feedLimit is sent to the altar per pulse. For example, with 5 stored, 10 pulled
        // and a limit of 12, 12 is offered; if the altar accepts 8, then 5 + 10 − 8 = 7 stays
        // stored.
        int available = Math.min(feedLimit, current.storedBlood() + pulled);
        if (available <= 0) {
            return;
        }
        int accepted = addAltarFuel(domain, current.altarPos(), available, cfg);
        if (accepted <= 0) {
            return;
        }
        int nextStored = Math.max(0, current.storedBlood() + pulled - accepted);
        ecology.setStructure(pos, current.withStoredBlood(nextStored));
        level.sendParticles(RED, pos.getX() + 0.5D, pos.getY() + 1.3D, pos.getZ() + 0.5D, 10, 0.7D, 0.6D, 0.7D, 0.02D);
        level.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 0.4F, 0.55F);
    }

    private static void tickFusionPit(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology, BlockPos pos, StructureData structure, long oldAge, long newAge, MoreskillsRaceConfig.BlackCommunion cfg) {
        int interval = Math.max(2400, cfg.ecologyFusionInterval.get());
        if (!crossed(oldAge, newAge, interval)) {
            return;
        }
        int radius = Math.max(6, cfg.ecologyFusionRadius.get());
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(radius), mob ->
                mob.isAlive() && isConverted(mob) && getFusionTier(mob) < Math.max(2, cfg.ecologyMaxFusionTier.get()));
        // Fewer than three eligible converted mobs means no tier can have a full trio, so the tier
        // scan is skipped.
        if (mobs.size() < 3) {
            return;
        }
        // Tiers are scanned from 1 upward and the first tier with three mobs is fused; at most one
        // fusion happens per pulse, and the result is one tier higher.
        for (int tier = 1; tier < Math.max(2, cfg.ecologyMaxFusionTier.get()); tier++) {
            List<Mob> sameTier = new ArrayList<>();
            for (Mob mob : mobs) {
                if (getFusionTier(mob) != tier) {
                    continue;
                }
                sameTier.add(mob);
                if (sameTier.size() >= 3) {
                    break;
                }
            }
            if (sameTier.size() < 3) {
                continue;
            }
            // Blood is checked and charged only after a full trio is found, and it is charged
            // before fusing.
            StructureData current = ecology.getStructure(pos);
            if (current == null) {
                return;
            }
            int cost = Math.max(1, cfg.ecologyFusionBloodCost.get());
            if (!consumeStructureOrAltarBlood(ecology, pos, domain, current.altarPos(), cost)) {
                return;
            }
            fuse(level, sameTier.get(0), sameTier.get(1), sameTier.get(2), tier + 1, cfg);
            return;
        }
    }

    private static void tickSummonerBloom(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology, BlockPos pos, StructureData structure, long oldAge, long newAge, MoreskillsRaceConfig.BlackCommunion cfg) {
        int interval = Math.max(1200, cfg.ecologySummonerInterval.get());
        if (!crossed(oldAge, newAge, interval)) {
            return;
        }
        int radius = Math.max(12, cfg.ecologyNestRadius.get() * 2);
        // The cap counts converted minions within the radius, which is at least 12 blocks and
        // otherwise twice the nest radius.
        int active = level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(radius), BlackBloodEcologyHandler::isConvertedBloodMinion).size();
        if (active >= Math.max(1, cfg.ecologySummonerCap.get())) {
            return;
        }
        int cost = Math.max(1, cfg.ecologySummonerBloodCost.get());
        if (!consumeStructureOrAltarBlood(ecology, pos, domain, structure.altarPos(), cost)) {
            return;
        }
        // The blood is charged before creating the mob; each failure path below refunds it, so a
        // spawn that fails costs nothing.
        Mob summoned = switch (level.getRandom().nextInt(3)) {
            case 0 -> EntityType.ZOMBIE.create(level);
            case 1 -> EntityType.SKELETON.create(level);
            default -> EntityType.SPIDER.create(level);
        };
        if (summoned == null) {
            refundStructureOrAltarBlood(ecology, pos, domain, structure.altarPos(), cost, cfg);
            return;
        }
        double angle = level.getRandom().nextDouble() * Math.PI * 2.0D;
        double distance = 2.0D + level.getRandom().nextDouble() * 2.5D;
        // The mob is placed 2 to 4.5 blocks from the core centre in a random direction, one block
        // above the core, with a random yaw.
        summoned.moveTo(pos.getX() + 0.5D + Math.cos(angle) * distance, pos.getY() + 1.0D, pos.getZ() + 0.5D + Math.sin(angle) * distance, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (!level.addFreshEntity(summoned)) {
            refundStructureOrAltarBlood(ecology, pos, domain, structure.altarPos(), cost, cfg);
            return;
        }
        // The mob is converted only after it has been added to the level.
        convertMob(level, summoned, pos, structure.altarPos());
        if (structure.evolution() > 0) {
            // Evolved blooms give their summons fusion tier 1 + evolution, then refill health to
            // the new maximum after fusion attributes are applied.
            ecologyTag(summoned).putInt("FusionTier", 1 + structure.evolution());
            applyFusionAttributes(summoned);
            summoned.setHealth(summoned.getMaxHealth());
        }
        level.sendParticles(RED, summoned.getX(), summoned.getY() + 0.8D, summoned.getZ(), 18, 0.6D, 0.7D, 0.6D, 0.025D);
    }

    private static void tickRootRelay(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology, BlockPos pos, StructureData structure, long oldAge, long newAge, MoreskillsRaceConfig.BlackCommunion cfg) {
        int interval = Math.max(600, cfg.ecologyRelayInterval.get());
        if (!crossed(oldAge, newAge, interval)) {
            return;
        }
        int cost = Math.max(1, cfg.ecologyRelayBloodCost.get());
        if (!consumeStructureOrAltarBlood(ecology, pos, domain, structure.altarPos(), cost)) {
            return;
        }
        // The relay seeds a virtual claim in its own chunk each pulse before advancing the
        // frontier.
        ecology.seedVirtual(ChunkPos.asLong(pos), Math.max(2, cfg.ecologyVirtualClaimSteps.get()));
        // The number of frontier steps is the configured amount plus evolution, capped at 8.
        int steps = Math.min(8, Math.max(1, cfg.ecologyRelaySteps.get()) + structure.evolution());
        boolean progressed = false;
        for (int i = 0; i < steps; i++) {
            progressed |= advanceOneVirtualFrontier(level, domain, ecology, cfg, structure.altarPos(), false);
        }
        // If no step made progress the cost is refunded, so a relay with nothing left to claim
        // does not drain blood.
        if (!progressed) {
            refundStructureOrAltarBlood(ecology, pos, domain, structure.altarPos(), cost, cfg);
            return;
        }
        level.sendParticles(BLACK, pos.getX() + 0.5D, pos.getY() + 5.0D, pos.getZ() + 0.5D, 14, 0.7D, 2.1D, 0.7D, 0.018D);
    }

}
