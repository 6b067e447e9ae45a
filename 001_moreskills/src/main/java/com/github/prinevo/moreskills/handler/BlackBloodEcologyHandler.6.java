package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.registry.block.ModBlocks;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

/**
 * Server-side handler for the black blood ecology structures. Each tick method fires only when the
 * structure's age crosses its interval, and most of them store generated blood on the structure
 * before flushing part of it to the owning altar.
 */
@EventBusSubscriber(modid = "tensuramoreskills")
public final class BlackBloodEcologyHandler {
    private static final DustParticleOptions BLACK = new DustParticleOptions(new Vector3f(0.015F, 0.0F, 0.01F), 1.35F);
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.55F, 0.0F, 0.015F), 1.2F);
    private static final DustParticleOptions BRIGHT_RED = new DustParticleOptions(new Vector3f(0.95F, 0.02F, 0.02F), 1.05F);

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

        /**
         * floorMod maps any int, including a negative one, onto a valid ordinal. With 16 types, id
         * 17 gives CONVERSION_NEST and id -1 gives CONQUEST_MONOLITH. Reordering the constants
         * changes which type a stored id resolves to.
         */
        private static StructureType byId(int id) {
            StructureType[] values = values();
            return values[Math.floorMod(id, values.length)];
        }
    }

    /**
     * Immutable snapshot of one structure. The compact constructor normalises every field: the
     * position is made immutable, blood, age and last game time are floored at 0, and evolution is
     * clamped to 0..2. Every evolution-based multiplier in this class therefore stays within three
     * steps.
     */
    private record StructureData(BlockPos altarPos, StructureType type, int storedBlood, long age, long lastGameTime, int evolution) {
        private StructureData {
            altarPos = altarPos.immutable();
            storedBlood = Math.max(0, storedBlood);
            age = Math.max(0L, age);
            lastGameTime = Math.max(0L, lastGameTime);
            evolution = Mth.clamp(evolution, 0, 2);
        }

        /**
         * Goes through the canonical constructor, so a negative value is stored as 0.
         */
        private StructureData withStoredBlood(int storedBlood) {
            return new StructureData(this.altarPos, this.type, storedBlood, this.age, this.lastGameTime, this.evolution);
        }

        /**
         * Out-of-range values are clamped to 0..2 by the constructor.
         */
        private StructureData withEvolution(int evolution) {
            return new StructureData(this.altarPos, this.type, this.storedBlood, this.age, this.lastGameTime, evolution);
        }
    }

    // Block-center coordinates of a position.
    private static final class VecCenter {
        private static double x(BlockPos pos) {
            return pos.getX() + 0.5;
        }

        private static double y(BlockPos pos) {
            return pos.getY() + 0.5;
        }

        private static double z(BlockPos pos) {
            return pos.getZ() + 0.5;
        }
    }

    private static void tickBloodSanctuary(
            ServerLevel level,
            BlackBloodDomainData domain,
            EcologyData ecology,
            BlockPos pos,
            StructureData structure,
            long oldAge,
            long newAge,
            MoreskillsRaceConfig.BlackCommunion cfg
    ) {
        // The interval is floored at 100 ticks, so a small config value cannot make the sanctuary
        // fire on nearly every tick.
        int interval = Math.max(100, cfg.ecologySanctuaryInterval.get());
        if (!crossed(oldAge, newAge, interval)) {
            return;
        }

        int cost = 5;
        // Blood is taken before the ally scan. If no ally is found, it is refunded below.
        if (!consumeStructureOrAltarBlood(ecology, pos, domain, structure.altarPos(), cost)) {
            return;
        }

        // Radius grows by 6 per evolution and is capped at 64. For example, a config value of 10
        // at evolution 2 gives 22.
        int radius = Math.min(64, Math.max(6, cfg.ecologySanctuaryRadius.get()) + structure.evolution() * 6);
        // Heal scales by 1, 2 or 3 times with evolution. A negative config value is treated as no
        // healing.
        float heal = Math.max(0.0F, cfg.ecologySanctuaryHeal.get().floatValue()) * (1.0F + structure.evolution());
        List<LivingEntity> allies = level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).inflate(radius), candidate -> candidate.isAlive() && isBloodFaction(candidate));

        int affected = 0;
        for (LivingEntity ally : allies) {
            // The post-increment counts every ally visited, not just those healed. A full-health
            // ally still counts toward the 24 limit and also stops the refund below.
            if (affected++ >= 24) {
                break;
            }
            if (heal > 0.0F && ally.getHealth() < ally.getMaxHealth()) {
                ally.heal(heal);
            }
        }

        // affected is 0 only when the ally list was empty.
        if (affected <= 0) {
            refundStructureOrAltarBlood(ecology, pos, domain, structure.altarPos(), cost, cfg);
            return;
        }

        level.sendParticles(RED, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 8, 1.2, 0.5, 1.2, 0.01);
    }

    private static void tickHuntingBeacon(
            ServerLevel level,
            BlackBloodDomainData domain,
            EcologyData ecology,
            BlockPos pos,
            StructureData structure,
            long oldAge,
            long newAge,
            MoreskillsRaceConfig.BlackCommunion cfg
    ) {
        int interval = Math.max(100, cfg.ecologyHuntingBeaconInterval.get());
        if (!crossed(oldAge, newAge, interval)) {
            return;
        }

        int radius = Math.min(64, Math.max(8, cfg.ecologyHuntingBeaconRadius.get()) + structure.evolution() * 8);
        // The target search runs before any blood is spent, so an empty area costs nothing.
        List<Mob> hostiles = level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(radius), mob -> mob.isAlive() && !isBloodFaction(mob));
        if (hostiles.isEmpty()) {
            return;
        }

        Mob nearest = null;
        double best = Double.MAX_VALUE;
        int checked = 0;
        for (Mob hostile : hostiles) {
            // Only the first 20 hostiles returned are compared. The chosen mob is the nearest
            // among those 20, not necessarily the nearest overall.
            if (checked++ >= 20) {
                break;
            }
            double distance = hostile.distanceToSqr(VecCenter.x(pos), VecCenter.y(pos), VecCenter.z(pos));
            if (distance < best) {
                best = distance;
                nearest = hostile;
            }
        }
        if (nearest == null) {
            return;
        }

        // Blood is charged only once a target exists. It is refunded if no minion gets assigned.
        if (!consumeStructureOrAltarBlood(ecology, pos, domain, structure.altarPos(), 5)) {
            return;
        }

        int assigned = 0;
        List<Mob> minions = level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(radius), BlackBloodEcologyHandler::isConvertedBloodMinion);
        for (Mob minion : minions) {
            // Up to 8, 12 or 16 minions are assigned, depending on evolution.
            if (assigned++ >= (8 + structure.evolution() * 4)) {
                break;
            }
            minion.setTarget(nearest);
            minion.getNavigation().moveTo(nearest, Math.max(0.75, cfg.ecologyMinionMoveSpeed.get()));
        }
        if (assigned <= 0) {
            refundStructureOrAltarBlood(ecology, pos, domain, structure.altarPos(), 5, cfg);
        }
    }

    private static void tickHematicExtractor(
            ServerLevel level,
            BlackBloodDomainData domain,
            EcologyData ecology,
            BlockPos pos,
            StructureData structure,
            long oldAge,
            long newAge,
            MoreskillsRaceConfig.BlackCommunion cfg
    ) {
        // Fires every 6000 ticks and samples the 3x3 chunks around the structure by stepping 16
        // blocks at a time.
        if (!crossed(oldAge, newAge, 6000L)) {
            return;
        }

        int required = Math.max(1, cfg.domainBiomeChunkValueRequired.get());
        int generated = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos sample = pos.offset(dx * 16, 0, dz * 16);
                int value = domain.getChunkValue(sample);
                // Only value above twice the required chunk value is drained, so each chunk keeps
                // at least that much. For example, with required 50 and value 130, the excess is
                // 30, of which 24 is drained.
                int excess = Math.max(0, value - required * 2);
                if (excess <= 0) {
                    continue;
                }
                int drained = Math.min(24, excess);
                domain.subtractChunkValue(sample, drained);
                generated += drained;
            }
        }

        if (generated <= 0) {
            return;
        }

        // The multiplier is applied after draining. Chunk values lose at most 24 each, while the
        // structure receives up to three times that amount.
        generated *= 1 + structure.evolution();
        storeGeneratedStructureBlood(ecology, pos, generated, cfg);
        flushStructureBloodToAltar(domain, ecology, pos, structure.altarPos(), 240 * (1 + structure.evolution()), cfg);
        level.sendParticles(BLACK, pos.getX() + 0.5, pos.getY() + 2.8, pos.getZ() + 0.5, 18, 1.4, 0.9, 1.4, 0.02);
        level.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_AMBIENT, SoundSource.BLOCKS, 0.55F, 0.38F);
    }

    private static void tickCarrionOrchard(
            ServerLevel level,
            BlackBloodDomainData domain,
            EcologyData ecology,
            BlockPos pos,
            StructureData structure,
            long oldAge,
            long newAge,
            MoreskillsRaceConfig.BlackCommunion cfg
    ) {
        if (!crossed(oldAge, newAge, 1200L)) {
            return;
        }

        // The orchard only relays stored blood and never generates its own. Effects play only when
        // something was actually moved.
        int moved = flushStructureBloodToAltar(domain, ecology, pos, structure.altarPos(), 240 * (1 + structure.evolution()), cfg);
        if (moved <= 0) {
            return;
        }

        level.sendParticles(RED, pos.getX() + 0.5, pos.getY() + 2.0, pos.getZ() + 0.5, 14, 2.1, 1.1, 2.1, 0.018);
        level.playSound(null, pos, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.BLOCKS, 0.55F, 0.48F);
    }

    private static void tickMarrowPump(
            ServerLevel level,
            BlackBloodDomainData domain,
            EcologyData ecology,
            BlockPos pos,
            StructureData structure,
            long oldAge,
            long newAge,
            MoreskillsRaceConfig.BlackCommunion cfg
    ) {
        if (!crossed(oldAge, newAge, 1200L)) {
            return;
        }

        // The pump flushes twice the orchard's batch: 480, 720 or 960 depending on evolution.
        int moved = flushStructureBloodToAltar(domain, ecology, pos, structure.altarPos(), 240 * (2 + structure.evolution()), cfg);
        if (moved <= 0) {
            return;
        }

        level.sendParticles(BRIGHT_RED, pos.getX() + 0.5, pos.getY() + 5.0, pos.getZ() + 0.5, 20, 0.8, 2.2, 0.8, 0.025);
        level.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 0.65F, 0.42F);
    }

    private static void tickSanguineComposter(
            ServerLevel level,
            BlackBloodDomainData domain,
            EcologyData ecology,
            BlockPos pos,
            StructureData structure,
            long oldAge,
            long newAge,
            MoreskillsRaceConfig.BlackCommunion cfg
    ) {
        if (!crossed(oldAge, newAge, 100L)) {
            return;
        }

        // This is the total number of items consumed per cycle across all stacks: 12, 18 or 24.
        int remaining = 12 + structure.evolution() * 6;
        int generated = 0;
        List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(7.0), item -> item.isAlive() && !item.getItem().isEmpty());
        for (ItemEntity itemEntity : items) {
            if (remaining <= 0) {
                break;
            }
            ItemStack stack = itemEntity.getItem();
            int value = organicBloodValue(stack);
            if (value <= 0) {
                continue;
            }

            // A partially consumed stack is written back with setItem so the entity reflects the
            // shrunk count. An emptied stack's entity is discarded instead.
            int consumed = Math.min(remaining, stack.getCount());
            generated += consumed * value;
            remaining -= consumed;
            stack.shrink(consumed);
            if (stack.isEmpty()) {
                itemEntity.discard();
            } else {
                itemEntity.setItem(stack);
            }
        }

        if (generated <= 0) {
            return;
        }

        storeGeneratedStructureBlood(ecology, pos, generated, cfg);
        flushStructureBloodToAltar(domain, ecology, pos, structure.altarPos(), 160 + structure.evolution() * 100, cfg);
        level.sendParticles(RED, pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5, 12, 0.9, 0.35, 0.9, 0.018);
        level.playSound(null, pos, SoundEvents.COMPOSTER_FILL_SUCCESS, SoundSource.BLOCKS, 0.65F, 0.50F);
    }

    private static void tickBloodTurbine(
            ServerLevel level,
            BlackBloodDomainData domain,
            EcologyData ecology,
            BlockPos pos,
            StructureData structure,
            long oldAge,
            long newAge,
            MoreskillsRaceConfig.BlackCommunion cfg
    ) {
        if (!crossed(oldAge, newAge, 1800L)) {
            return;
        }

        // Compares the centre chunk against the 5x5 chunks around it, including itself. Each term
        // is capped at 1000 so one extreme chunk cannot dominate.
        int centerValue = domain.getChunkValue(pos);
        int saturation = 0;
        int gradient = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int value = domain.getChunkValue(pos.offset(dx * 16, 0, dz * 16));
                saturation += Math.min(1000, Math.max(0, value));
                gradient += Math.min(1000, Math.abs(centerValue - value));
            }
        }

        // For example, 25 chunks at 400 each with a flat gradient at evolution 0 gives 12 +
        // 10000/250 = 52. Output is always clamped to 12..180, so the turbine produces at least 12
        // even on empty land.
        int generated = 12 + saturation / 250 + gradient / 500 + structure.evolution() * 22;
        if (level.isRaining()) {
            generated += 18 + structure.evolution() * 8;
        }
        generated = Mth.clamp(generated, 12, 180);
        storeGeneratedStructureBlood(ecology, pos, generated, cfg);
        flushStructureBloodToAltar(domain, ecology, pos, structure.altarPos(), 240 + structure.evolution() * 120, cfg);
        level.sendParticles(level.isRaining() ? BRIGHT_RED : RED, pos.getX() + 0.5, pos.getY() + 5.5, pos.getZ() + 0.5, 14 + structure.evolution() * 6, 2.0, 1.4, 2.0, 0.025);
    }

    private static void tickScarletLattice(
            ServerLevel level,
            BlackBloodDomainData domain,
            EcologyData ecology,
            BlockPos pos,
            StructureData structure,
            long oldAge,
            long newAge,
            MoreskillsRaceConfig.BlackCommunion cfg
    ) {
        if (!crossed(oldAge, newAge, 2400L)) {
            return;
        }

        Set<StructureType> types = new HashSet<>();
        int evolved = 0;
        int checked = 0;
        int radius = 80 + structure.evolution() * 32;
        double radiusSqr = (double) radius * radius;
        for (Map.Entry<BlockPos, StructureData> entry : ecology.structureEntries()) {
            // Only the first 128 entries are inspected, so in a large ecology, structures further
            // along the iteration order are never counted.
            if (checked++ >= 128) {
                break;
            }
            // The lattice's own entry is included, so generated is at least 6 whenever it is found
            // within the first 128 entries.
            if (entry.getKey().distSqr(pos) <= radiusSqr) {
                types.add(entry.getValue().type());
                evolved += entry.getValue().evolution();
            }
        }

        // Rewards variety: each distinct nearby type adds 6 to 10. The evolution bonus is capped
        // at 60.
        int generated = types.size() * (6 + structure.evolution() * 2) + Math.min(60, evolved * 3);
        if (generated <= 0) {
            return;
        }

        storeGeneratedStructureBlood(ecology, pos, generated, cfg);
        flushStructureBloodToAltar(domain, ecology, pos, structure.altarPos(), 240 + structure.evolution() * 120, cfg);
        level.sendParticles(BRIGHT_RED, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 12 + types.size(), 3.0 + structure.evolution(), 0.8, 3.0 + structure.evolution(), 0.018);
    }

    private static void tickPredatorGarden(
            ServerLevel level,
            BlackBloodDomainData domain,
            EcologyData ecology,
            BlockPos pos,
            StructureData structure,
            long oldAge,
            long newAge,
            MoreskillsRaceConfig.BlackCommunion cfg
    ) {
        if (!crossed(oldAge, newAge, 2400L)) {
            return;
        }

        int radius = 20 + structure.evolution() * 6;
        int limit = 4 + structure.evolution() * 2;
        float damage = 4.0F + structure.evolution() * 4.0F;
        int generated = 0;
        int attacked = 0;

        DamageSource source = TensuraDamageTypes.getDamageSource(level, TensuraDamageTypes.MAGIC_GENERIC);
        List<Mob> hostiles = level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(radius), mob -> mob.isAlive() && !isBloodFaction(mob));
        for (Mob hostile : hostiles) {
            // The limit counts hostiles that were attacked, whether or not the hit did damage.
            if (attacked++ >= limit) {
                break;
            }
            float before = hostile.getHealth();
            hostile.hurt(source, damage);
            // Health is measured before and after the hit because hurt can be reduced or
            // cancelled. Even a zero-damage hit still yields 1 blood from the max below.
            float dealt = Math.max(0.0F, before - hostile.getHealth());
            generated += Math.max(1, Mth.ceil(dealt / 2.0F));
            if (!hostile.isAlive()) {
                generated += 8 + structure.evolution() * 6;
            }
            level.sendParticles(BLACK, hostile.getX(), hostile.getY() + hostile.getBbHeight() * 0.5, hostile.getZ(), 5, hostile.getBbWidth() * 0.35, hostile.getBbHeight() * 0.25, hostile.getBbWidth() * 0.35, 0.012);
        }

        if (generated <= 0) {
            return;
        }

        // Each cycle stores at most 200 blood.
        storeGeneratedStructureBlood(ecology, pos, Math.min(200, generated), cfg);
        flushStructureBloodToAltar(domain, ecology, pos, structure.altarPos(), 240 + structure.evolution() * 80, cfg);
        level.playSound(null, pos, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.BLOCKS, 0.60F, 0.38F + structure.evolution() * 0.08F);
    }

    private static void tickConquestMonolith(
            ServerLevel level,
            BlackBloodDomainData domain,
            EcologyData ecology,
            BlockPos pos,
            StructureData structure,
            long oldAge,
            long newAge,
            MoreskillsRaceConfig.BlackCommunion cfg
    ) {
        if (!crossed(oldAge, newAge, 3600L)) {
            return;
        }

        // Seeds this chunk as a virtual frontier with at least 2 claim steps before advancing it.
        // Each evolution adds one more advancement attempt.
        ecology.seedVirtual(ChunkPos.asLong(pos), Math.max(2, cfg.ecologyVirtualClaimSteps.get()));
        int attempts = 1 + structure.evolution();
        int progressed = 0;
        for (int i = 0; i < attempts; i++) {
            if (advanceOneVirtualFrontier(level, domain, ecology, cfg, structure.altarPos(), false)) {
                progressed++;
            }
        }

        if (progressed <= 0) {
            return;
        }

        // Blood is paid per attempt that actually progressed, not per attempt made.
        int generated = progressed * (30 + structure.evolution() * 15);
        storeGeneratedStructureBlood(ecology, pos, generated, cfg);
        flushStructureBloodToAltar(domain, ecology, pos, structure.altarPos(), 240 + structure.evolution() * 120, cfg);
        level.sendParticles(BLACK, pos.getX() + 0.5, pos.getY() + 8.0, pos.getZ() + 0.5, 20 + structure.evolution() * 10, 1.1, 3.4, 1.1, 0.025);
    }

    private static void evolveStructureForm(ServerLevel level, BlockPos center, StructureType type, int stage) {
        // Stage is clamped to 1..2, so every shape has at least one tier of growth.
        int safeStage = Mth.clamp(stage, 1, 2);
        switch (type) {
            case VEIN_SPIRE, ROOT_RELAY, HUNTING_BEACON, HEMATIC_EXTRACTOR, MARROW_PUMP, BLOOD_TURBINE, CONQUEST_MONOLITH ->
                    evolveTowerStructure(level, center, safeStage);
            case CONVERSION_NEST, FUSION_PIT, BLOOD_SANCTUARY, SANGUINE_COMPOSTER, PREDATOR_GARDEN ->
                    evolveRingStructure(level, center, safeStage);
            case BLOOD_RESERVOIR, SCARLET_LATTICE -> evolveNetworkStructure(level, center, safeStage);
            case SUMMONER_BLOOM, CARRION_ORCHARD -> evolveGroveStructure(level, center, safeStage);
        }
    }

    /**
     * Builds a central column of height 10 or 13, with four arms at radius 3 or 4. Every fourth
     * block of the column is a petal.
     */
    private static void evolveTowerStructure(ServerLevel level, BlockPos center, int stage) {
        int radius = 2 + stage;
        int height = 7 + stage * 3;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos arm = center.relative(direction, radius);
            for (int i = 0; i <= 2 + stage; i++) {
                placeIfReplaceable(level, arm.above(i), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
            }
            placeIfReplaceable(level, arm.above(3 + stage), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
            placeIfReplaceable(level, center.above(height).relative(direction, radius), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
        }
        for (int i = 1; i <= height; i++) {
            placeIfReplaceable(level, center.above(i), i % 4 == 0 ? ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState() : ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
        }
    }

    private static void evolveRingStructure(ServerLevel level, BlockPos center, int stage) {
        int radius = 5 + stage;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                double distance = Math.sqrt(x * x + z * z);
                // Keeps only cells within a thin band around the radius, forming a ring about one
                // block thick. The band is wider on the inside than the outside.
                if (distance < radius - 0.7 || distance > radius + 0.4) {
                    continue;
                }
                // Alternates the block height between stage and stage minus 1 to give the ring an
                // uneven top edge.
                int y = Math.floorMod(x + z, 3) == 0 ? stage : stage - 1;
                // The hash spreads petals across roughly a quarter of the ring in a fixed,
                // repeatable pattern.
                placeIfReplaceable(level, center.offset(x, y, z), Math.floorMod(x * 31 + z * 17, 4) == 0 ? ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState() : ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
            }
        }
    }

    private static void evolveGroveStructure(ServerLevel level, BlockPos center, int stage) {
        int radius = 4 + stage * 2;
        // Each direction is paired by index with the offset below. Both arrays must stay the same
        // length and in the same order.
        Direction[] directions = {Direction.NORTH, Direction.NORTH, Direction.EAST, Direction.EAST, Direction.SOUTH, Direction.SOUTH, Direction.WEST, Direction.WEST};
        int[][] offsets = {{0, -radius}, {radius, -radius}, {radius, 0}, {radius, radius}, {0, radius}, {-radius, radius}, {-radius, 0}, {-radius, -radius}};
        for (int i = 0; i < offsets.length; i++) {
            BlockPos stalk = center.offset(offsets[i][0], 0, offsets[i][1]);
            int height = 3 + stage;
            for (int y = 0; y <= height; y++) {
                placeIfReplaceable(level, stalk.above(y), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
            }
            // The three petals point outward and to both sides of the stalk's paired direction.
            placeIfReplaceable(level, stalk.above(height).relative(directions[i]), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
            placeIfReplaceable(level, stalk.above(height).relative(directions[i].getClockWise()), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
            placeIfReplaceable(level, stalk.above(height).relative(directions[i].getCounterClockWise()), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
        }
    }
}
