/*
 * Grows a persistent infected domain around blood altars, which spend stored fuel blood to convert
 * nearby ground. Each spread is a bounded breadth-first cursor from a source block. It infects
 * reachable surface blocks and leaves relay nodes near the edge of its range, and those nodes
 * later act as sources themselves. Every 20 game ticks the level tick prunes stale altars and
 * nodes, then lets each altar and its nodes spend fuel on their own intervals, picking sources
 * round-robin over eight compass sectors. Entity ticks buff bloodfiends and blood minions in
 * domain chunks and hurt other entities there, and kills in the domain pay blood to the nearest
 * altar once per entity.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.registry.block.ModBlocks;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class BlackBloodDomainHandler {
    /**
     * Dust particle options in a near-black and a dark-red colour, each with its particle scale,
     * shared by the spread, node, sacrifice and kill effects below.
     */
    private static final DustParticleOptions BLACK_BLOOD = new DustParticleOptions(new Vector3f(0.020F, 0.000F, 0.015F), 1.25F);
    private static final DustParticleOptions DARK_RED_BLOOD = new DustParticleOptions(new Vector3f(0.50F, 0.00F, 0.02F), 1.10F);

    private static final Direction[] CURSOR_DIRECTIONS = { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN };
    /**
     * Rows 0 to 3 are rotations of the four horizontal directions. Rows 4 to 7 each put one
     * horizontal direction first and its opposite last, and balancedCursorDirections picks from
     * them so the cursor tries to step away from its origin first. UP and DOWN come last in every
     * row, so horizontal steps are always tried before vertical ones.
     */
    private static final Direction[][] BALANCED_CURSOR_DIRECTIONS = {
            {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN},
            {Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.UP, Direction.DOWN},
            {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST, Direction.UP, Direction.DOWN},
            {Direction.WEST, Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.UP, Direction.DOWN},
            {Direction.EAST, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN},
            {Direction.WEST, Direction.SOUTH, Direction.NORTH, Direction.EAST, Direction.UP, Direction.DOWN},
            {Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.NORTH, Direction.UP, Direction.DOWN},
            {Direction.NORTH, Direction.WEST, Direction.EAST, Direction.SOUTH, Direction.UP, Direction.DOWN}
    };
    private static final Direction[] HORIZONTAL_DIRECTIONS = { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST };
    /**
     * Deepest a spread may reach below its source block. getSurfaceBiasedNext and
     * canVerticalInfect use it as the floor for downward steps.
     */
    private static final int MAX_DOWNWARD_SPREAD = 3;
    /**
     * Most relay nodes that one fuelled spread call, or one ensureRelayNodesFromSource call, may
     * create.
     */
    private static final int MAX_NODES_PER_SOURCE_PULSE = 4;
    /**
     * Number of 45-degree compass sectors around an altar. They are used to bucket sources and to
     * balance new relay nodes, and getSector returns values 0 through 7.
     */
    private static final int NODE_DIRECTION_SECTORS = 8;
    /**
     * Most spread sources collectPulseSources hands back for one round of spendAllFuelThisPulse.
     */
    private static final int MAX_SOURCES_PER_PULSE = 64;
    /**
     * Cap on blocks one rare formation may place. The orb shape alone has 50 positions, so the cap
     * trims it, while a lump reaches at most 31 and a spire 18.
     */
    private static final int RARE_FORMATION_MAX_BLOCKS = 42;
    /**
     * Total node checks removeInvalidNodes performs in one level pass, summed across all altars.
     */
    private static final int MAX_INVALID_NODE_CHECKS_PER_PASS = 128;
    /**
     * Minimum per-altar node budget in tickNodes. A larger altarSpreadAttempts setting raises it,
     * and the altar's node count caps it.
     */
    private static final int MAX_NODE_TICKS_PER_ALTAR_PASS = 48;
    /**
     * Limit passed when collectPulseSources asks the data for an altar's next nodes to consider as
     * sources.
     */
    private static final int MAX_SOURCE_CANDIDATES_PER_PULSE = 192;
    /**
     * Registered features in registration order. Both feature helpers walk this list in order and
     * stop at the first feature that qualifies.
     */
    private static final List<DomainFeature> DOMAIN_FEATURES = new ArrayList<>();
    /**
     * One lookup cache per level. The weak keys let a level's cache be collected once nothing else
     * holds that level.
     */
    private static final Map<ServerLevel, DomainLookupCache> DOMAIN_LOOKUP_CACHES = new WeakHashMap<>();
    /**
     * Entity persistent-data flag, set once a kill has paid blood. It stops the death event and
     * the damage path from both paying for the same entity.
     */
    private static final String DOMAIN_KILL_PAID_TAG = "tensuramoreskills:black_blood_domain_kill_paid";
    /**
     * Entity persistent-data key holding the game time of the last domain damage. onLivingDeath
     * credits a death within 200 ticks of it.
     */
    private static final String DOMAIN_DAMAGE_TIME_TAG = "tensuramoreskills:black_blood_domain_damage_time";

    private BlackBloodDomainHandler() {}

    /**
     * Per-level memo of domain-chunk checks and nearby altar levels, keyed by packed chunk
     * position. It is valid only for one game time and one data change version, so entities
     * ticking in the same chunk during one tick share a single lookup.
     */
    private static final class DomainLookupCache {
        private long gameTime = Long.MIN_VALUE;
        private int dataVersion = Integer.MIN_VALUE;
        private final Map<Long, Boolean> domainChunks = new HashMap<>();
        private final Map<Long, Integer> altarLevels = new HashMap<>();

        /**
         * Clears both maps whenever the game time or the data's change version differs from the
         * stored pair, so an edit to the domain data within a tick also invalidates cached
         * answers. The MIN_VALUE sentinels make the first refresh record the real pair.
         */
        private void refresh(long gameTime, int dataVersion) {
            if (this.gameTime != gameTime || this.dataVersion != dataVersion) {
                this.gameTime = gameTime;
                this.dataVersion = dataVersion;
                this.domainChunks.clear();
                this.altarLevels.clear();
            }
        }
    }

    /**
     * Pluggable action a spread can take at a source. fuelCost prices it (callers treat anything
     * below 1 as 1), canRun says whether it applies at these positions, and run performs it and
     * reports success.
     */
    public interface DomainFeature {
        int fuelCost(MoreskillsRaceConfig.BlackCommunion cfg, BlackBloodDomainData.AltarData altar, int generation, boolean immediate);

        boolean canRun(ServerLevel level, BlackBloodDomainData data, BlockPos altarPos, BlockPos sourcePos, BlockPos origin, int generation, boolean immediate);

        boolean run(ServerLevel level, BlackBloodDomainData data, BlockPos altarPos, BlockPos sourcePos, BlockPos origin, int generation, boolean immediate);
    }

    /**
     * Ignores null and any feature equal to one already registered. Registration order decides
     * which feature the helpers try first.
     */
    public static void registerDomainFeature(DomainFeature feature) {
        if (feature != null && !DOMAIN_FEATURES.contains(feature)) {
            DOMAIN_FEATURES.add(feature);
        }
    }

    /**
     * Runs after every living entity's tick on the server, but acts only every
     * domainBiomeBuffInterval ticks of that entity's own tickCount. The interval is at least 1, so
     * a zero setting means every tick. Bloodfiends get the full restore, converted blood minions a
     * smaller heal, and everything else is punished only when enemy damage is enabled. The altar
     * level passed on is the highest level among altars within the search radius.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        if (!(entity.level() instanceof ServerLevel level)) return;

        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!cfg.blockInfectionEnabled.get()) return;
        if (!cfg.domainBiomeBuffsEnabled.get()) return;
        if (entity.tickCount % Math.max(1, cfg.domainBiomeBuffInterval.get()) != 0) return;

        BlackBloodDomainData data = BlackBloodDomainData.get(level);
        // Cached per chunk for the current tick, so a crowd of entities in one chunk triggers one
        // domain check.
        if (!getCachedDomainChunk(level, data, entity.blockPosition(), cfg.domainBiomeChunkValueRequired.get())) return;

        if (BloodfiendHandler.isBloodfiend(entity)) {
            applyBloodfiendDomainBuff(level, entity, getCachedNearestAltarLevel(level, data, entity.blockPosition(), cfg.domainBiomeAltarLevelSearchRadius.get()));
        } else if (BlackBloodEcologyHandler.isConvertedBloodMinion(entity)) {
            applyBloodMinionDomainBuff(level, entity, getCachedNearestAltarLevel(level, data, entity.blockPosition(), cfg.domainBiomeAltarLevelSearchRadius.get()));
        } else if (cfg.domainBiomeDamagesEnemies.get()) {
            applyEnemyDomainPunish(level, entity);
        }
    }

    /**
     * Credits a death to the domain when the entity took domain damage within the last 200 ticks,
     * or died inside a domain chunk. Blood-faction deaths never count. Example: damage tagged at
     * time 1000 and death at 1150 gives 150 <= 200, so the kill pays even outside the domain.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) return;

        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!cfg.blockInfectionEnabled.get()) return;
        if (!cfg.domainBiomeDamagesEnemies.get()) return;
        if (BlackBloodEcologyHandler.isBloodFaction(entity)) return;

        long lastDomainDamage = entity.getPersistentData().getLong(DOMAIN_DAMAGE_TIME_TAG);
        // A value of 0 means the tag was never written, since getLong returns 0 for a missing key.
        // Entities never hurt by the domain therefore fall back to the position check alone.
        boolean recentDomainDamage = lastDomainDamage > 0L && level.getGameTime() - lastDomainDamage <= 200L;
        boolean insideDomain = BlackBloodDomainData.get(level).isDomainChunk(entity.blockPosition(), cfg.domainBiomeChunkValueRequired.get());
        if (!recentDomainDamage && !insideDomain) return;

        convertDomainKillToAltarBlood(level, entity);
    }

    /**
     * Drives the passive domain once per 20 game ticks for each server level. Cleanup runs first,
     * and it still runs when passive spread is off, so stale nodes keep being pruned. Altars spend
     * before nodes, so an altar's own pulse gets first claim on its fuel.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.getGameTime() % 20L != 0L) return;

        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!cfg.blockInfectionEnabled.get()) return;
        if (!cfg.bloodAltarEnabled.get()) return;

        BlackBloodDomainData data = BlackBloodDomainData.get(level);
        // Every fifth pass (game time divisible by 100) drops altar records whose block is gone,
        // then nodes whose altar record is gone. Because of this order, the node sweep also
        // catches nodes orphaned by the altar sweep in the same pass.
        if (level.getGameTime() % 100L == 0L) {
            data.removeMissingAltars(level, ModBlocks.BLOOD_ALTAR.get());
            data.removeNodesForMissingAltars();
        }
        removeInvalidNodes(level, data, MAX_INVALID_NODE_CHECKS_PER_PASS);
        if (!cfg.altarPassiveSpreadEnabled.get()) return;

        tickAltars(level, data, cfg);
        tickNodes(level, data, cfg);
    }

    /**
     * Lets each loaded altar with fuel fire a spend-all pulse from its own block when its interval
     * boundary passes. It iterates a list copy of the altar entries and re-reads each altar by
     * position, so a record replaced or removed while earlier altars spread is seen in its current
     * state. Dormant altars (domain level 0) use dormantSpreadInterval and active ones use
     * altarSpreadInterval.
     */
    private static void tickAltars(ServerLevel level, BlackBloodDomainData data, MoreskillsRaceConfig.BlackCommunion cfg) {
        for (Map.Entry<BlockPos, BlackBloodDomainData.AltarData> entry : copyAltars(data)) {
            BlockPos pos = entry.getKey();
            BlackBloodDomainData.AltarData altar = data.getAltar(pos);
            if (altar == null) continue;
            if (!level.isLoaded(pos)) continue;
            if (!level.getBlockState(pos).is(ModBlocks.BLOOD_ALTAR.get())) continue;
            int fuelBlood = Math.max(0, altar.fuelBlood());
            if (fuelBlood <= 0) continue;

            int levelValue = BlackBloodConquestHandler.getDomainLevel(cfg, altar, BlackBloodConquestData.get(level));
            int interval = levelValue <= 0 ? Math.max(1, cfg.dormantSpreadInterval.get()) : Math.max(1, cfg.altarSpreadInterval.get());
            // This pass covers the 20 ticks since the previous one, so the pulse fires when a
            // multiple of interval was crossed in that window. Example with interval 50: time 100
            // gives 2 vs 1 and fires, 120 gives 2 vs 2 and waits, and 160 gives 3 vs 2 and fires
            // again.
            if (Math.floorDiv(level.getGameTime(), (long) interval) == Math.floorDiv(level.getGameTime() - 20L, (long) interval)) continue;

            SpendPulseResult result = spendAllFuelThisPulse(level, data, pos, pos, 0, cfg, levelValue, false);
            BlackBloodDomainData.AltarData updated = data.getAltar(pos);
            // The particles and sound mark an altar that this pulse drained to zero, not one that
            // was already empty.
            if (updated != null && updated.fuelBlood() <= 0 && result.spentBlood() > 0) {
                level.sendParticles(BLACK_BLOOD, pos.getX() + 0.5D, pos.getY() + 1.10D, pos.getZ() + 0.5D, 12, 0.35D, 0.25D, 0.35D, 0.010D);
                level.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.BLOCKS, 0.70F, 0.45F);
            }
        }
    }

    /**
     * Gives each fuelled altar's relay nodes their own spend-all pulses, each node acting as the
     * primary source at its stored generation. Each altar examines at most min(nodeCount, max(48,
     * altarSpreadAttempts)) nodes per pass, taken from nextNodesForAltar. Nodes whose block is no
     * longer an infection source are removed as soon as they are seen.
     */
    private static void tickNodes(ServerLevel level, BlackBloodDomainData data, MoreskillsRaceConfig.BlackCommunion cfg) {
        long time = level.getGameTime();
        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);
        for (Map.Entry<BlockPos, BlackBloodDomainData.AltarData> altarEntry : data.altars()) {
            BlockPos altarPos = altarEntry.getKey();
            BlackBloodDomainData.AltarData altar = data.getAltar(altarPos);
            if (altar == null || altar.fuelBlood() <= 0) continue;
            int nodeCount = data.countNodesForAltar(altarPos);
            if (nodeCount <= 0) continue;
            int budget = Math.min(nodeCount, Math.max(MAX_NODE_TICKS_PER_ALTAR_PASS, Math.max(1, cfg.altarSpreadAttempts.get())));
            int levelValue = BlackBloodConquestHandler.getDomainLevel(cfg, altar, conquest);
            for (Map.Entry<BlockPos, BlackBloodDomainData.NodeData> entry : data.nextNodesForAltar(altarPos, budget)) {
                BlockPos nodePos = entry.getKey();
                BlackBloodDomainData.NodeData node = data.getNode(nodePos);
                if (node == null) continue;
                if (!level.isLoaded(nodePos)) continue;
                if (!isInfectionSource(level.getBlockState(nodePos))) {
                    data.removeNode(nodePos);
                    continue;
                }
                // Deeper generations pulse less often: twice the altar interval, plus 20 ticks for
                // each generation beyond the first. Example with altarSpreadInterval 40:
                // generation 1 waits 80 ticks and generation 3 waits 80 + 40 = 120.
                int interval = Math.max(1, cfg.altarSpreadInterval.get() * 2 + Math.max(0, node.generation() - 1) * 20);
                if (Math.floorDiv(time, (long) interval) == Math.floorDiv(time - 20L, (long) interval)) continue;
                spendAllFuelThisPulse(level, data, altarPos, nodePos, node.generation(), cfg, levelValue, false);
            }
        }
    }

    /**
     * Repeats spread rounds, up to 16, until the altar is gone, fuel drops below one block's cost,
     * no sources remain, or two rounds in a row make no progress. Each round spreads from every
     * collected source with a share of the remaining fuel, may grow a rare formation, and prunes
     * non-primary node sources that achieved nothing. A round with no spend instead forces relay
     * nodes from its sources. The returned totals sum blocks, nodes and fuel over all rounds.
     */
    private static SpendPulseResult spendAllFuelThisPulse(
            ServerLevel level,
            BlackBloodDomainData data,
            BlockPos altarPos,
            BlockPos primarySource,
            int primaryGeneration,
            MoreskillsRaceConfig.BlackCommunion cfg,
            int altarLevel,
            boolean fast
    ) {
        int totalChanged = 0;
        int totalNodes = 0;
        int totalSpent = 0;
        int failedRounds = 0;
        for (int rounds = 0; rounds < 16; rounds++) {
            BlackBloodDomainData.AltarData altar = data.getAltar(altarPos);
            if (altar == null) break;
            int blockCost = getBlockInfectionFuelCost(cfg);
            int currentFuel = Math.max(0, altar.fuelBlood());
            if (currentFuel < blockCost) break;

            List<SpreadSource> sources = collectPulseSources(level, data, altarPos, primarySource, primaryGeneration);
            if (sources.isEmpty()) break;

            boolean progressed = false;
            for (int i = 0; i < sources.size(); i++) {
                SpreadSource source = sources.get(i);
                altar = data.getAltar(altarPos);
                if (altar == null) return new SpendPulseResult(totalChanged, totalNodes, totalSpent);
                currentFuel = Math.max(0, altar.fuelBlood());
                if (currentFuel < blockCost) return new SpendPulseResult(totalChanged, totalNodes, totalSpent);
                if (!level.isLoaded(source.pos()) || !isInfectionSource(level.getBlockState(source.pos()))) continue;

                // Share the remaining fuel evenly across the sources still to be processed.
                int remainingSources = Math.max(1, sources.size() - i);
                // Worked example: fuel 100 and block cost 2 give 50 blocks, and with 8 sources
                // left the first source gets 50 / 8 = 6. Fuel is re-read for each source, so later
                // sources split whatever earlier ones left. A source still gets at least 1 block
                // when fuel is short.
                int fuelLimitedBlocks = Math.max(1, currentFuel / blockCost);
                int sourceBlockBudget = Math.max(1, fuelLimitedBlocks / remainingSources);
                int sourceRadius = getSourceSpreadRadius(cfg, altarLevel, source.generation());
                // The search budget is the largest of three estimates built from this share, the
                // config and the source radius (see getAllFuelPulseSearchBudget).
                int maxSearch = getAllFuelPulseSearchBudget(cfg, sourceBlockBudget, sourceRadius, fast);
                SpreadResult spread = spreadUsingAltarFuel(level, data, altarPos, source.pos(), source.generation(), sourceBlockBudget, maxSearch, cfg.domainChunkValuePerBlock.get(), fast, false);
                if (spread.spentBlood() > 0) {
                    progressed = true;
                    totalChanged += spread.changed();
                    totalNodes += spread.nodesCreated();
                    totalSpent += spread.spentBlood();
                }
                int formationSpent = tryGenerateRareDomainFormation(level, data, altarPos, source.pos(), source.generation(), cfg, altarLevel, fast);
                if (formationSpent > 0) {
                    progressed = true;
                    totalSpent += formationSpent;
                }
                // A relay node (generation above 0) that is not this pulse's primary source and
                // produced no blocks, nodes or formation is dropped from the data. Exhausted nodes
                // are then no longer offered as sources.
                if (spread.changed() <= 0 && spread.nodesCreated() <= 0 && formationSpent <= 0 && source.generation() > 0 && !source.pos().equals(primarySource)) {
                    data.removeNode(source.pos());
                }
            }

            altar = data.getAltar(altarPos);
            if (altar == null || altar.fuelBlood() < getBlockInfectionFuelCost(cfg)) break;
            // Nothing was spent this round although fuel remains, so relay nodes are pushed
            // outward from each source instead. A relay counts only when the altar's node count
            // rose and its fuel fell.
            if (!progressed) {
                boolean createdRelay = false;
                for (SpreadSource source : sources) {
                    altar = data.getAltar(altarPos);
                    if (altar == null || altar.fuelBlood() < getNodeCreationFuelCost(cfg, altarLevel)) break;
                    int beforeFuel = altar.fuelBlood();
                    int beforeNodes = data.countNodesForAltar(altarPos);
                    ensureRelayNodesFromSource(level, data, altarPos, source.pos(), cfg, altarLevel, source.generation());
                    altar = data.getAltar(altarPos);
                    int afterFuel = altar == null ? beforeFuel : altar.fuelBlood();
                    int afterNodes = data.countNodesForAltar(altarPos);
                    if (afterNodes > beforeNodes && afterFuel < beforeFuel) {
                        createdRelay = true;
                        totalNodes += afterNodes - beforeNodes;
                        totalSpent += beforeFuel - afterFuel;
                    }
                }
                if (!createdRelay) {
                    failedRounds++;
                    // Two consecutive rounds with neither spread nor relay end the pulse early and
                    // leave the remaining fuel for later passes.
                    if (failedRounds >= 2) break;
                } else {
                    failedRounds = 0;
                }
            } else {
                failedRounds = 0;
            }
        }
        return new SpendPulseResult(totalChanged, totalNodes, totalSpent);
    }

    /**
     * Builds the ordered source list for one round. The primary source is bucketed first if it is
     * still an infection source, then the altar's candidate nodes, each filed under the compass
     * sector it occupies relative to the altar. The primary keeps generation 0 or more, while
     * nodes are raised to at least 1, which later gives them the reduced relay radius. Nodes whose
     * block is no longer infected are removed from the data as a side effect.
     */
    private static List<SpreadSource> collectPulseSources(ServerLevel level, BlackBloodDomainData data, BlockPos altarPos, BlockPos primarySource, int primaryGeneration) {
        @SuppressWarnings("unchecked")
        List<SpreadSource>[] buckets = new List[NODE_DIRECTION_SECTORS];
        for (int i = 0; i < NODE_DIRECTION_SECTORS; i++) {
            buckets[i] = new ArrayList<>();
        }

        // Packed positions already added, so a node sitting on the primary source's position is
        // not listed twice.
        Set<Long> used = new HashSet<>();
        if (level.isLoaded(primarySource) && isInfectionSource(level.getBlockState(primarySource))) {
            int sector = getSector(primarySource.getX() - altarPos.getX(), primarySource.getZ() - altarPos.getZ());
            buckets[sector].add(new SpreadSource(primarySource, Math.max(0, primaryGeneration), sector));
            used.add(primarySource.asLong());
        }

        for (Map.Entry<BlockPos, BlackBloodDomainData.NodeData> entry : data.nextNodesForAltar(altarPos, MAX_SOURCE_CANDIDATES_PER_PULSE)) {
            BlockPos nodePos = entry.getKey();
            BlackBloodDomainData.NodeData node = entry.getValue();
            if (used.contains(nodePos.asLong()) || !level.isLoaded(nodePos)) continue;
            if (!isInfectionSource(level.getBlockState(nodePos))) {
                data.removeNode(nodePos);
                continue;
            }
            int sector = getSector(nodePos.getX() - altarPos.getX(), nodePos.getZ() - altarPos.getZ());
            buckets[sector].add(new SpreadSource(nodePos, Math.max(1, node.generation()), sector));
            used.add(nodePos.asLong());
        }

        // Farthest sources first within each sector.
        for (List<SpreadSource> bucket : buckets) {
            bucket.sort((a, b) -> Double.compare(b.pos().distSqr(altarPos), a.pos().distSqr(altarPos)));
        }

        // Round-robin over sectors, starting from a rotating sector, so every direction gets picked.
        List<SpreadSource> sources = new ArrayList<>();
        // Example: with bucket sizes 3, 1, 0 and so on and start sector 0, depth 0 takes one
        // source each from sectors 0 and 1. Depths 1 and 2 take only from sector 0, and the loop
        // stops when a depth adds nothing or 64 sources are listed.
        int startSector = Math.floorMod((int) (level.getGameTime() / 20L), NODE_DIRECTION_SECTORS);
        for (int depth = 0; sources.size() < MAX_SOURCES_PER_PULSE; depth++) {
            boolean added = false;
            for (int offset = 0; offset < NODE_DIRECTION_SECTORS && sources.size() < MAX_SOURCES_PER_PULSE; offset++) {
                int sector = Math.floorMod(startSector + offset, NODE_DIRECTION_SECTORS);
                List<SpreadSource> bucket = buckets[sector];
                if (depth < bucket.size()) {
                    sources.add(bucket.get(depth));
                    added = true;
                }
            }
            if (!added) break;
        }
        return sources;
    }

    /**
     * Search budget counted in popped cursor positions. It is the largest of blocks times 64 (96
     * when fast), attempts (at least 8) times 48 (64 when fast), and radius (at least 8) times 64
     * (96 when fast), computed in longs and clamped to 64..1,000,000. Example, not fast: 5 blocks,
     * 20 attempts and radius 16 give 320, 960 and 1024, so the budget is 1024.
     */
    private static int getAllFuelPulseSearchBudget(MoreskillsRaceConfig.BlackCommunion cfg, int fuelLimitedBlocks, int sourceRadius, boolean fast) {
        long byFuel = (long) Math.max(1, fuelLimitedBlocks) * (fast ? 96L : 64L);
        long byConfig = (long) Math.max(8, cfg.altarSpreadAttempts.get()) * (fast ? 64L : 48L);
        long byRadius = (long) Math.max(8, sourceRadius) * (fast ? 96L : 64L);
        long budget = Math.max(Math.max(byFuel, byConfig), byRadius);
        return (int) Math.min(1_000_000L, Math.max(64L, budget));
    }

    /**
     * One source for a round: its position, its generation and the sector it was filed under.
     */
    private record SpreadSource(BlockPos pos, int generation, int sector) {}

    /**
     * Totals across all rounds of one spend-all pulse. tickAltars reads spentBlood to decide
     * whether to show the drained effect.
     */
    private record SpendPulseResult(int changedBlocks, int nodesCreated, int spentBlood) {}

    /**
     * Hook for a communion pulse by the caster. It uses the nearest altar within
     * altarNoSpawnNearRadius of the caster or tries to create one, then seeds a fast spread from
     * the altar block with node creation allowed. Seed size is the smaller of the per-pulse and
     * sacrifice-burst block settings (at least 1), and the search is the smaller attempt setting
     * (at least 16).
     */
    public static void onCommunionPulse(LivingEntity caster, List<LivingEntity> linked, double radius, double power) {
        if (!(caster.level() instanceof ServerLevel level)) return;

        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!cfg.blockInfectionEnabled.get()) return;
        if (!cfg.bloodAltarEnabled.get()) return;

        BlackBloodDomainData data = BlackBloodDomainData.get(level);
        BlockPos altarPos = getNearestAltarPos(data, caster.blockPosition(), cfg.altarNoSpawnNearRadius.get());
        if (altarPos == null) {
            altarPos = trySpawnAltar(level, data, caster);
        }
        if (altarPos == null) return;
        if (!level.isLoaded(altarPos)) return;
        if (!level.getBlockState(altarPos).is(ModBlocks.BLOOD_ALTAR.get())) return;

        int seedBlocks = Math.max(1, Math.min(cfg.blockInfectionBlocksPerPulse.get(), cfg.altarSacrificeBurstBlocks.get()));
        int seedSearch = Math.max(16, Math.min(cfg.blockInfectionAttempts.get(), cfg.altarSacrificeBurstAttempts.get()));
        spreadUsingAltarFuel(level, data, altarPos, altarPos, 0, seedBlocks, seedSearch, cfg.domainChunkValuePerBlock.get(), true, true);
    }

    /**
     * Takes up to maxAmount blood from the player and returns how much actually left their store.
     * If consumeBlood reports failure, nothing counts as drained and the altar is not credited.
     * Example: 120 stored and 300 free space drains 120.
     */
    private static int drainBloodIntoAltar(ServerPlayer player, int maxAmount) {
        if (maxAmount <= 0) return 0;
        int storedBlood = Math.max(0, BloodfiendData.getBlood(player));
        if (storedBlood <= 0) return 0;
        int drained = Math.min(storedBlood, maxAmount);
        if (drained <= 0) return 0;
        return BloodfiendData.consumeBlood(player, drained) ? drained : 0;
    }

    /**
     * Handles a player's offering at an altar block, for bloodfiends only. An altar block with no
     * record is first registered with this player as owner. Blood moves up to the altar's free
     * space, lifetime blood grows with saturation, and the unlocked level never goes down. The
     * chunk then gets the sacrifice bonus and a fast burst spread runs from the altar, scaled by
     * domain level. Returns true after a successful offering and false on every refusal.
     */
    public static boolean sacrificeToAltar(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!cfg.blockInfectionEnabled.get()) return false;
        if (!cfg.bloodAltarEnabled.get()) return false;
        if (!cfg.altarSacrificeEnabled.get()) return false;
        if (!level.isLoaded(pos)) return false;
        if (!level.getBlockState(pos).is(ModBlocks.BLOOD_ALTAR.get())) return false;
        if (!BloodfiendHandler.isBloodfiend(player)) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.message.black_communion.altar_bloodfiend_only").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        BlackBloodDomainData data = BlackBloodDomainData.get(level);
        BlackBloodDomainData.AltarData altar = data.getAltar(pos);
        if (altar == null) {
            data.addAltar(pos, player.getUUID());
            altar = data.getAltar(pos);
        }

        // Example: a maximum of 1000 with fuel at 700 leaves 300 free. A player holding 500 gives
        // 300, and the altar sits at 1000 until the burst spends some of it.
        int freeSpace = Math.max(0, cfg.altarMaxStoredBlood.get() - Math.max(0, altar.fuelBlood()));
        if (freeSpace <= 0) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.message.black_communion.altar_full").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        int offeredBlood = drainBloodIntoAltar(player, freeSpace);
        if (offeredBlood <= 0) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.message.black_communion.altar_not_enough_blood").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        int fuelBlood = Math.min(cfg.altarMaxStoredBlood.get(), safeAdd(altar.fuelBlood(), offeredBlood));
        int totalBlood = safeAdd(altar.totalBlood(), offeredBlood);
        // Level is derived from lifetime blood, not current fuel, and Math.max keeps any higher
        // level reached earlier.
        int unlockedLevel = Math.max(altar.level(), getAltarLevel(cfg, totalBlood));
        altar = new BlackBloodDomainData.AltarData(altar.owner(), fuelBlood, totalBlood, unlockedLevel, altar.generatedBlood(), altar.domainKills());
        data.setAltar(pos, altar);
        data.addChunkValue(pos, cfg.domainChunkValueSacrificeBonus.get(), cfg.domainChunkMaxValue.get());

        int domainLevel = BlackBloodConquestHandler.getDomainLevel(cfg, altar, BlackBloodConquestData.get(level));
        int burstBlocks = Math.max(1, cfg.altarSacrificeBurstBlocks.get() + domainLevel * cfg.altarSacrificeBurstBlocksPerLevel.get());
        // Burst search grows by 24 positions per domain level, with a floor of 16.
        int burstSearch = Math.max(16, cfg.altarSacrificeBurstAttempts.get() + domainLevel * 24);
        spreadUsingAltarFuel(level, data, pos, pos, 0, burstBlocks, burstSearch, cfg.domainChunkValuePerBlock.get(), true, true);
        altar = data.getAltar(pos);
        // The message reports fuel after the burst has spent its share, not the amount just
        // offered.
        fuelBlood = altar == null ? 0 : Math.max(0, altar.fuelBlood());

        BloodfiendHandler.syncBlood(player);
        level.sendParticles(DARK_RED_BLOOD, pos.getX() + 0.5D, pos.getY() + 1.15D, pos.getZ() + 0.5D, 45, 0.55D, 0.45D, 0.55D, 0.040D);
        level.sendParticles(ParticleTypes.SCULK_SOUL, pos.getX() + 0.5D, pos.getY() + 1.25D, pos.getZ() + 0.5D, 12, 0.45D, 0.35D, 0.45D, 0.020D);
        level.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 1.25F, 0.55F);
        player.displayClientMessage(Component.translatable("tensuramoreskills.message.black_communion.altar_sacrifice", fuelBlood, totalBlood, unlockedLevel).withStyle(ChatFormatting.DARK_RED), true);
        return true;
    }

    /**
     * Chat report of an altar's state for a bloodfiend. A non-bloodfiend gets a refusal message,
     * yet the call still returns true, while the other early exits return false. Like sacrifice,
     * it registers an untracked altar block with the viewer as owner. Every value shown is
     * recomputed here from config and data.
     */
    public static boolean showAltarInfo(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!cfg.blockInfectionEnabled.get()) return false;
        if (!cfg.bloodAltarEnabled.get()) return false;
        if (!level.isLoaded(pos)) return false;
        if (!level.getBlockState(pos).is(ModBlocks.BLOOD_ALTAR.get())) return false;
        if (!BloodfiendHandler.isBloodfiend(player)) {
            player.displayClientMessage(Component.translatable("tensuramoreskills.message.black_communion.altar_bloodfiend_only").withStyle(ChatFormatting.DARK_RED), true);
            return true;
        }

        BlackBloodDomainData data = BlackBloodDomainData.get(level);
        BlackBloodDomainData.AltarData altar = data.getAltar(pos);
        if (altar == null) {
            data.addAltar(pos, player.getUUID());
            altar = data.getAltar(pos);
        }
        if (altar == null) return false;

        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);
        int domainLevel = BlackBloodConquestHandler.getDomainLevel(cfg, altar, conquest);
        int domainXp = BlackBloodConquestHandler.getDomainXp(cfg, altar, conquest);
        int nextDomainXp = BlackBloodConquestHandler.getNextDomainLevelXp(cfg, domainLevel);
        int fuelBlood = Math.max(0, altar.fuelBlood());
        int totalBlood = Math.max(0, altar.totalBlood());
        // Same radius formula as getSourceSpreadRadius for generation 0, but driven by the domain
        // level. Example: base 16 plus 2 levels at 4.5 per level gives ceil(25.0) = 25.
        int radius = Math.max(1, (int) Math.ceil(cfg.altarBaseRadius.get() + domainLevel * cfg.altarRadiusPerLevel.get()));
        int passiveBlocks = domainLevel <= 0
                ? cfg.dormantSpreadBlocksPerPulse.get()
                : cfg.altarSpreadBlocksPerPulse.get() + domainLevel * cfg.altarSpreadBlocksPerLevel.get();
        int interval = domainLevel <= 0 ? cfg.dormantSpreadInterval.get() : cfg.altarSpreadInterval.get();
        int chunkValue = data.getChunkValue(pos);
        int totalNodes = data.countNodesForAltar(pos);
        // Counts only loaded nodes still standing on an infection source, so it can be lower than
        // the stored total.
        int activeNodes = countActiveNodesForAltar(level, data, pos);
        int generatedBlood = Math.max(0, altar.generatedBlood());
        int domainKills = Math.max(0, altar.domainKills());
        int targetDistance = BlackBloodConquestHandler.getBestKnownTargetDistanceBlocks(level, pos, conquest);

        player.sendSystemMessage(Component.literal("Black Blood Altar").withStyle(ChatFormatting.DARK_RED));
        player.sendSystemMessage(Component.literal("Domain Level: " + domainLevel + " / " + cfg.domainMaxLevel.get()).withStyle(ChatFormatting.RED));
        player.sendSystemMessage(Component.literal("Domain XP: " + domainXp + (nextDomainXp > 0 ? " / " + nextDomainXp + " next" : " / max")).withStyle(ChatFormatting.RED));
        player.sendSystemMessage(Component.literal("Fuel Blood: " + fuelBlood + " / " + cfg.altarMaxStoredBlood.get()).withStyle(ChatFormatting.RED));
        player.sendSystemMessage(Component.literal("Lifetime Blood: " + totalBlood + " + conquest growth").withStyle(ChatFormatting.RED));
        player.sendSystemMessage(Component.literal("Spread: " + Math.max(0, passiveBlocks) + " blocks every " + interval + " ticks, radius " + radius).withStyle(ChatFormatting.DARK_RED));
        player.sendSystemMessage(Component.literal("Domain Chunk Value: " + chunkValue + " / " + cfg.domainBiomeChunkValueRequired.get()).withStyle(ChatFormatting.DARK_RED));
        player.sendSystemMessage(Component.literal("Active Nodes: " + activeNodes + " / " + totalNodes + " relay anchors").withStyle(ChatFormatting.DARK_RED));
        player.sendSystemMessage(Component.literal("Generated Blood: " + generatedBlood + " from " + domainKills + " domain kills").withStyle(ChatFormatting.DARK_RED));
        player.sendSystemMessage(Component.literal("Conquest: stage " + conquest.worldStage() + ", roots " + conquest.rootCount() + ", blooms " + conquest.createdBlooms() + ", breached bases " + conquest.baseBreaches() + ", conquered chunks " + conquest.conqueredChunks()).withStyle(ChatFormatting.DARK_RED));
        player.sendSystemMessage(Component.literal("World Heart: " + (conquest.worldHeartPos() == null ? "not formed" : conquest.worldHeartPos().toShortString())).withStyle(ChatFormatting.RED));
        player.sendSystemMessage(Component.literal("Longest Known Tunnel Target: " + (targetDistance <= 0 ? "none" : targetDistance + " blocks") + " / " + cfg.conquestRootMaxTargetDistanceBlocks.get() + " allowed").withStyle(ChatFormatting.DARK_RED));
        player.sendSystemMessage(Component.literal("Fuel Use: " + getBlockInfectionFuelCost(cfg) + " fuel per infected block, " + getNodeCreationFuelCost(cfg, domainLevel) + " per relay node").withStyle(ChatFormatting.DARK_RED));
        player.sendSystemMessage(Component.literal("Buff Multiplier: x" + String.format(Locale.ROOT, "%.2f", 1.0D + domainLevel * cfg.domainBiomeBuffPerAltarLevel.get())).withStyle(ChatFormatting.RED));
        player.sendSystemMessage(Component.literal("Commands Available In Code: commandMarkConquestTarget, commandRootTunnel, commandBloodTide, commandBloomEruption, commandWorldHeartPulse, commandHarvestBloomNetwork").withStyle(ChatFormatting.DARK_RED));
        return true;
    }

    /**
     * Uncached check: unlike the entity tick, it reads the domain data directly on every call.
     */
    public static boolean isBlackBloodDomain(ServerLevel level, BlockPos pos) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!cfg.blockInfectionEnabled.get()) return false;
        if (!cfg.domainBiomeBuffsEnabled.get()) return false;
        return BlackBloodDomainData.get(level).isDomainChunk(pos, cfg.domainBiomeChunkValueRequired.get());
    }

    /**
     * Slow spread from an infected block or altar at anchor, paid for by the nearest altar within
     * the larger of the level-search and no-spawn radii. The anchor is treated as generation 1, so
     * it gets the reduced relay radius. The search is a quarter of altarSpreadAttempts with a
     * floor of 8, and nothing happens when no altar is in range.
     */
    public static void trySlowNaturalSpread(ServerLevel level, BlockPos anchor, int blocks) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!cfg.blockInfectionEnabled.get()) return;
        if (!cfg.altarPassiveSpreadEnabled.get()) return;
        if (!level.isLoaded(anchor)) return;
        if (!isInfectedBlock(level.getBlockState(anchor)) && !level.getBlockState(anchor).is(ModBlocks.BLOOD_ALTAR.get())) return;

        BlackBloodDomainData data = BlackBloodDomainData.get(level);
        BlockPos altarPos = getNearestAltarPos(data, anchor, Math.max(cfg.domainBiomeAltarLevelSearchRadius.get(), cfg.altarNoSpawnNearRadius.get()));
        if (altarPos == null) return;

        spreadUsingAltarFuel(level, data, altarPos, anchor, 1, Math.max(1, blocks), Math.max(8, cfg.altarSpreadAttempts.get() / 4), cfg.domainChunkValuePerBlock.get(), false, true);
    }

    /**
     * Contact damage for a non-blood-faction entity. It goes through the same damage path as the
     * entity-tick punishment, so the damage timestamp and the kill payout apply.
     */
    public static void damageEnemyOnMire(ServerLevel level, LivingEntity entity) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!cfg.blockInfectionEnabled.get()) return;
        if (!cfg.domainBiomeDamagesEnemies.get()) return;
        if (BlackBloodEcologyHandler.isBloodFaction(entity)) return;
        if (cfg.domainBiomeEnemyDamage.get() > 0.0D) {
            hurtWithDomainBloodConversion(level, entity, cfg.domainBiomeEnemyDamage.get().floatValue());
        }
    }

    /**
     * True when any of the six neighbours could still be infected, either directly or as a
     * clearable plant standing on infectable ground. Air neighbours are skipped and unloaded ones
     * ignored, so a block surrounded only by air and infection is not an edge. Relay and formation
     * searches use this to rank candidates.
     */
    public static boolean isNaturalSpreadEdge(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        for (Direction direction : Direction.values()) {
            BlockPos check = pos.relative(direction);
            if (!level.isLoaded(check)) continue;
            BlockState state = level.getBlockState(check);
            if (state.isAir()) continue;
            if (isClearablePlant(state) && level.isLoaded(check.below()) && canInfect(level, check.below())) {
                return true;
            }
            if (!isInfectedBlock(state) && canInfect(level, check)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unused")
    private static int cursorSpreadFromAnchor(ServerLevel level, BlackBloodDomainData data, BlockPos anchor, int maxBlocks, int maxSearch, int chunkValue) {
        if (maxBlocks <= 0 || maxSearch <= 0) return 0;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        int changed = 0;
        int searched = 0;
        queue.add(anchor);
        visited.add(anchor.asLong());

        while (!queue.isEmpty() && changed < maxBlocks && searched < maxSearch) {
            BlockPos current = queue.poll();
            searched++;
            for (Direction direction : balancedCursorDirections(current, anchor)) {
                if (changed >= maxBlocks || searched >= maxSearch) break;
                BlockPos next = getSurfaceBiasedNext(level, current, direction, anchor.getY() - MAX_DOWNWARD_SPREAD);
                if (next == null || !level.isLoaded(next)) continue;
                long key = next.asLong();
                if (visited.contains(key)) continue;
                visited.add(key);

                BlockState nextState = level.getBlockState(next);
                if (canInfectFrom(level, current, next)) {
                    clearCoveringVegetation(level, next);
                    level.setBlock(next, getInfectedState(nextState), 3);
                    data.addChunkValue(next, chunkValue, MoreskillsRaceConfig.get().BlackCommunion.domainChunkMaxValue.get());
                    changed++;
                    queue.add(next);
                    if (level.random.nextInt(4) == 0) {
                        level.sendParticles(BLACK_BLOOD, next.getX() + 0.5D, next.getY() + 1.05D, next.getZ() + 0.5D, 2, 0.35D, 0.15D, 0.35D, 0.010D);
                    }
                } else if (canCursorTravelThrough(level, next, nextState)) {
                    queue.add(next);
                }
            }
        }
        return changed;
    }

    /**
     * Places a new altar near the caster unless the altar setting is off, multiple altars are
     * disallowed and one exists, or an altar already sits within altarNoSpawnNearRadius. The new
     * record is owned by the caster and its chunk gets the sacrifice bonus. Returns the placed
     * position, or null when no spot is found.
     */
    private static BlockPos trySpawnAltar(ServerLevel level, BlackBloodDomainData data, LivingEntity caster) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!cfg.bloodAltarEnabled.get()) return null;
        if (!cfg.allowMultipleBloodAltars.get() && data.hasAnyAltar()) return null;
        if (data.hasAltarNear(caster.blockPosition(), cfg.altarNoSpawnNearRadius.get())) return null;

        BlockPos pos = findAltarPos(level, caster.blockPosition(), cfg.altarSpawnSearchRadius.get());
        if (pos == null) return null;

        level.setBlock(pos, ModBlocks.BLOOD_ALTAR.get().defaultBlockState(), 3);
        data.addAltar(pos, caster.getUUID());
        data.addChunkValue(pos, cfg.domainChunkValueSacrificeBonus.get(), cfg.domainChunkMaxValue.get());
        level.sendParticles(DARK_RED_BLOOD, pos.getX() + 0.5D, pos.getY() + 1.20D, pos.getZ() + 0.5D, 80, 0.65D, 0.55D, 0.65D, 0.050D);
        level.sendParticles(ParticleTypes.SCULK_SOUL, pos.getX() + 0.5D, pos.getY() + 1.30D, pos.getZ() + 0.5D, 20, 0.55D, 0.45D, 0.55D, 0.030D);
        level.playSound(null, pos, SoundEvents.WITHER_SPAWN, SoundSource.BLOCKS, 1.10F, 0.45F);
        return pos;
    }

    /**
     * Returns the nearest altar whose squared distance is at most radius squared, with radius
     * raised to at least 1, or null if none qualifies. Ties keep the first entry found.
     */
    private static BlockPos getNearestAltarPos(BlackBloodDomainData data, BlockPos center, int radius) {
        int safeRadius = Math.max(1, radius);
        int radiusSqr = safeRadius * safeRadius;
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map.Entry<BlockPos, BlackBloodDomainData.AltarData> entry : data.altars()) {
            double distance = entry.getKey().distSqr(center);
            if (distance <= radiusSqr && distance < bestDistance) {
                best = entry.getKey();
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Each threshold check overwrites the result, so the highest-numbered threshold met wins, and
     * the configured maximum then caps it. Example: thresholds of 100, 500, 2000, 8000 and 20000
     * with 650 blood give level 2.
     */
    private static int getAltarLevel(MoreskillsRaceConfig.BlackCommunion cfg, int blood) {
        int level = 0;
        if (blood >= cfg.altarLevel1Blood.get()) level = 1;
        if (blood >= cfg.altarLevel2Blood.get()) level = 2;
        if (blood >= cfg.altarLevel3Blood.get()) level = 3;
        if (blood >= cfg.altarLevel4Blood.get()) level = 4;
        if (blood >= cfg.altarLevel5Blood.get()) level = 5;
        return Math.min(cfg.altarMaxLevel.get(), level);
    }

    @SuppressWarnings("unused")
    private static int getNextAltarLevelBlood(MoreskillsRaceConfig.BlackCommunion cfg, int level) {
        if (level < 1) return cfg.altarLevel1Blood.get();
        if (level < 2) return cfg.altarLevel2Blood.get();
        if (level < 3) return cfg.altarLevel3Blood.get();
        if (level < 4) return cfg.altarLevel4Blood.get();
        if (level < 5 && cfg.altarMaxLevel.get() >= 5) return cfg.altarLevel5Blood.get();
        return -1;
    }

    /**
     * Saturating add for growth. Additions of 0 or less return current unchanged, and any sum that
     * would reach Integer.MAX_VALUE clamps to it. Example: MAX_VALUE - 3 plus 5 gives MAX_VALUE
     * instead of wrapping negative.
     */
    private static int safeAdd(int current, int add) {
        if (add <= 0) return current;
        if (current >= Integer.MAX_VALUE - add) return Integer.MAX_VALUE;
        return current + add;
    }

    /**
     * Tries the caster's own column first, then square rings of radius 1 up to radius around the
     * centre. Only each ring's border columns are checked, at seven heights from -3 to +3, with
     * ground found by findGround and the altar placed one block above it. Example: ring 2 checks
     * the 16 border columns of a 5 by 5 square.
     */
    private static BlockPos findAltarPos(ServerLevel level, BlockPos center, int radius) {
        BlockPos direct = findDirectAltarPos(level, center);
        if (direct != null) return direct;

        int realRadius = Math.max(1, radius);
        for (int r = 1; r <= realRadius; r++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    // Skips interior columns, which smaller rings already covered.
                    if (Math.abs(x) != r && Math.abs(z) != r) continue;
                    for (int y = -3; y <= 3; y++) {
                        BlockPos base = center.offset(x, y, z);
                        BlockPos ground = findGround(level, base);
                        if (ground == null) continue;
                        BlockPos altar = ground.above();
                        if (canPlaceAltarAt(level, ground, altar)) return altar;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks ground at the centre and up to four blocks below it first, then one to four blocks
     * above. A placement at or under the caster therefore wins over one above.
     */
    private static BlockPos findDirectAltarPos(ServerLevel level, BlockPos center) {
        for (int y = 0; y <= 4; y++) {
            BlockPos ground = center.below(y);
            BlockPos altar = ground.above();
            if (canPlaceAltarAt(level, ground, altar)) return altar;
        }
        for (int y = 1; y <= 4; y++) {
            BlockPos ground = center.above(y);
            BlockPos altar = ground.above();
            if (canPlaceAltarAt(level, ground, altar)) return altar;
        }
        return null;
    }

    /**
     * The altar needs valid ground beneath it and two air blocks: its own position and the one
     * above it.
     */
    private static boolean canPlaceAltarAt(ServerLevel level, BlockPos ground, BlockPos altar) {
        if (!level.isLoaded(ground) || !level.isLoaded(altar)) return false;
        if (!canHoldAltar(level, ground)) return false;
        if (!level.getBlockState(altar).isAir()) return false;
        if (!level.getBlockState(altar.above()).isAir()) return false;
        return true;
    }

    /**
     * Ground must be a non-air block with no block entity and a sturdy top face, and must not be
     * one of a fixed list of protected technical blocks.
     */
    private static boolean canHoldAltar(ServerLevel level, BlockPos ground) {
        if (!level.isLoaded(ground)) return false;
        BlockState state = level.getBlockState(ground);
        if (state.isAir()) return false;
        if (state.hasBlockEntity()) return false;
        if (state.is(Blocks.BEDROCK)
                || state.is(Blocks.END_PORTAL_FRAME)
                || state.is(Blocks.END_PORTAL)
                || state.is(Blocks.NETHER_PORTAL)
                || state.is(Blocks.COMMAND_BLOCK)
                || state.is(Blocks.CHAIN_COMMAND_BLOCK)
                || state.is(Blocks.REPEATING_COMMAND_BLOCK)
                || state.is(Blocks.BARRIER)
                || state.is(Blocks.STRUCTURE_BLOCK)
                || state.is(Blocks.JIGSAW)) return false;
        return state.isFaceSturdy(level, ground, Direction.UP);
    }

    /**
     * Returns the first non-air block with air directly above it, scanning 12 positions down from
     * pos and then 12 up from pos. Returns null if neither scan finds one or an unloaded position
     * is reached. Example: starting in open air three blocks above a grass surface finds the grass
     * on the fourth probe.
     */
    private static BlockPos findGround(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return null;

        BlockPos.MutableBlockPos mutable = pos.mutable();
        for (int i = 0; i < 12; i++) {
            if (!level.isLoaded(mutable)) return null;

            BlockState state = level.getBlockState(mutable);
            if (!state.isAir() && level.getBlockState(mutable.above()).isAir()) {
                return mutable.immutable();
            }
            mutable.move(Direction.DOWN);
        }

        mutable.set(pos);
        for (int i = 0; i < 12; i++) {
            if (!level.isLoaded(mutable)) return null;

            BlockState state = level.getBlockState(mutable);
            if (!state.isAir() && level.getBlockState(mutable.above()).isAir()) {
                return mutable.immutable();
            }
            mutable.move(Direction.UP);
        }
        return null;
    }

    /**
     * A single fuelled spread from sourcePos, paid for by altarPos. Blocks are capped by the
     * request and by how many the fuel affords. When allowed, nodes are capped at 4 and by
     * affordable nodes, and the cursor then runs with the whole fuel as its budget. The fuel
     * charged is recomputed from the counts, capped at the fuel read at the start, and subtracted
     * from a fresh read of the altar. Example: fuel 25, block cost 2, node cost 4 and 20 requested
     * allow 12 blocks and 4 nodes.
     */
    private static SpreadResult spreadUsingAltarFuel(
            ServerLevel level,
            BlackBloodDomainData data,
            BlockPos altarPos,
            BlockPos sourcePos,
            int sourceGeneration,
            int requestedBlocks,
            int maxSearch,
            int chunkValue,
            boolean fast,
            boolean allowNodeCreation
    ) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        BlackBloodDomainData.AltarData altar = data.getAltar(altarPos);
        if (altar == null) return SpreadResult.EMPTY;

        int fuelBlood = Math.max(0, altar.fuelBlood());
        if (fuelBlood <= 0) return SpreadResult.EMPTY;

        int blockCost = getBlockInfectionFuelCost(cfg);
        int nodeCost = getNodeCreationFuelCost(cfg, BlackBloodConquestHandler.getDomainLevel(cfg, altar, BlackBloodConquestData.get(level)));
        int maxBlocks = Math.max(0, Math.min(Math.max(0, requestedBlocks), fuelBlood / blockCost));
        int maxNodes = allowNodeCreation && nodeCost > 0 ? Math.max(0, Math.min(MAX_NODES_PER_SOURCE_PULSE, fuelBlood / nodeCost)) : 0;
        if (maxBlocks <= 0 && maxNodes <= 0) return SpreadResult.EMPTY;

        SpreadResult result = cursorSpreadFromSource(level, data, altarPos, sourcePos, Math.max(0, sourceGeneration), maxBlocks, maxSearch, chunkValue, fast, maxNodes, 0, fuelBlood, blockCost, nodeCost);
        int spent = Math.min(fuelBlood, result.actualFuelCost(blockCost, nodeCost));
        if (spent <= 0) return result.withSpentBlood(0);

        BlackBloodDomainData.AltarData latest = data.getAltar(altarPos);
        if (latest != null) {
            data.setAltar(altarPos, latest.withFuelBlood(Math.max(0, latest.fuelBlood() - spent)));
        }
        return result.withSpentBlood(spent);
    }

    /**
     * Breadth-first walk from an infection source. Each popped block tries its six neighbours in
     * outward-first order, each snapped to a nearby surface. Infectable neighbours are converted
     * and queued, while altars, infected blocks and air above infection are queued at no cost, so
     * the walk crosses ground already claimed. The loop ends when fuel, both quotas or the search
     * budget run out, and the result reports the fuel used in spentBlood with no feature fuel.
     */
    private static SpreadResult cursorSpreadFromSource(
            ServerLevel level,
            BlackBloodDomainData data,
            BlockPos altarPos,
            BlockPos sourcePos,
            int sourceGeneration,
            int maxBlocks,
            int maxSearch,
            int chunkValue,
            boolean fast,
            int maxNodeCreations,
            int maxFeatures,
            int fuelBudget,
            int blockCost,
            int nodeCost
    ) {
        if ((maxBlocks <= 0 && maxNodeCreations <= 0 && maxFeatures <= 0) || maxSearch <= 0 || fuelBudget <= 0) return SpreadResult.EMPTY;
        if (!level.isLoaded(sourcePos)) return SpreadResult.EMPTY;
        if (!isInfectionSource(level.getBlockState(sourcePos))) return SpreadResult.EMPTY;

        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        int changed = 0;
        int searched = 0;
        int nodesCreated = 0;
        int fuelSpent = 0;

        BlackBloodDomainData.AltarData altarData = data.getAltar(altarPos);
        int altarLevel = altarData == null ? 0 : altarData.level();
        // Range is a straight-line distance from the source, and relay sources (generation above
        // 0) get the reduced radius.
        int maxRange = getSourceSpreadRadius(cfg, altarLevel, sourceGeneration);
        // The floor is fixed relative to the source, not the current block, so repeated downward
        // steps cannot keep sinking.
        int minY = sourcePos.getY() - MAX_DOWNWARD_SPREAD;

        queue.add(sourcePos);
        visited.add(sourcePos.asLong());

        while (!queue.isEmpty() && fuelSpent < fuelBudget && (changed < maxBlocks || nodesCreated < maxNodeCreations) && searched < maxSearch) {
            BlockPos current = queue.poll();
            searched++;
            for (Direction direction : balancedCursorDirections(current, sourcePos)) {
                if (fuelSpent >= fuelBudget) break;
                if (changed >= maxBlocks && nodesCreated >= maxNodeCreations) break;
                if (searched >= maxSearch) break;
                BlockPos next = getSurfaceBiasedNext(level, current, direction, minY);
                if (next == null || !level.isLoaded(next)) continue;
                // Past the source's range: try to leave a relay node at the last reached block.
                if (!next.closerThan(sourcePos, maxRange)) {
                    // Out-of-range neighbours are not marked visited, so several of them may retry
                    // here. The spacing check in tryCreateEdgeNode keeps the resulting nodes from
                    // stacking.
                    if (nodesCreated < maxNodeCreations
                            && fuelSpent + nodeCost <= fuelBudget
                            && tryCreateEdgeNode(level, data, current, altarPos, altarData, sourceGeneration + 1)) {
                        nodesCreated++;
                        fuelSpent += nodeCost;
                    }
                    continue;
                }
                long key = next.asLong();
                if (visited.contains(key)) continue;
                visited.add(key);

                BlockState nextState = level.getBlockState(next);
                // Blocks are converted only while both the quota and the fuel allow. Once the
                // quota is met, the walk continues only to place nodes.
                if (changed < maxBlocks && fuelSpent + blockCost <= fuelBudget && canInfectFrom(level, current, next)) {
                    clearCoveringVegetation(level, next);
                    level.setBlock(next, getInfectedState(nextState), 3);
                    data.addChunkValue(next, chunkValue, cfg.domainChunkMaxValue.get());
                    changed++;
                    fuelSpent += blockCost;
                    queue.add(next);
                    // Fast spreads show 5 particles on every converted block, while slow ones show
                    // 2 particles on about one block in four.
                    if (fast || level.random.nextInt(4) == 0) {
                        level.sendParticles(BLACK_BLOOD, next.getX() + 0.5D, next.getY() + 1.05D, next.getZ() + 0.5D, fast ? 5 : 2, 0.35D, 0.15D, 0.35D, 0.010D);
                    }
                    // A freshly infected block far enough from the source also gets a chance to
                    // become a relay node, one generation deeper than the source.
                    if (isNodeEdgeCandidate(next, sourcePos, maxRange)
                            && nodesCreated < maxNodeCreations
                            && fuelSpent + nodeCost <= fuelBudget
                            && tryCreateEdgeNode(level, data, next, altarPos, altarData, sourceGeneration + 1)) {
                        nodesCreated++;
                        fuelSpent += nodeCost;
                    }
                } else if (canCursorTravelThrough(level, next, nextState)) {
                    queue.add(next);
                }
            }
        }

        return new SpreadResult(changed, nodesCreated, 0, fuelSpent);
    }

    /**
     * Decides whether a block lies in the outer band of a source's range. Ranges of 8 or less
     * accept anything within two blocks of the edge. Larger ranges accept anything beyond 55% of
     * the range, and never closer than 6. Example: range 8 needs a squared distance of 36 or more,
     * and range 20 uses floor(11.0) = 11, so 121 or more.
     */
    private static boolean isNodeEdgeCandidate(BlockPos pos, BlockPos sourcePos, int maxRange) {
        if (maxRange <= 8) {
            return pos.distSqr(sourcePos) >= (maxRange - 2) * (maxRange - 2);
        }
        int edgeRange = Math.max(6, (int) Math.floor(maxRange * 0.55D));
        return pos.distSqr(sourcePos) >= edgeRange * edgeRange;
    }

    /**
     * Returns 1 if any registered feature is affordable from availableFuel and reports that it can
     * run, otherwise 0. It only checks and never runs a feature, and costs below 1 count as 1.
     */
    private static int getRunnableFeatureBudget(ServerLevel level, BlackBloodDomainData data, BlockPos altarPos, BlockPos sourcePos, BlockPos origin, BlackBloodDomainData.AltarData altar, int generation, boolean fast, int availableFuel) {
        if (availableFuel <= 0 || DOMAIN_FEATURES.isEmpty()) return 0;
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        for (DomainFeature feature : DOMAIN_FEATURES) {
            int cost = Math.max(1, feature.fuelCost(cfg, altar, generation, fast));
            if (availableFuel < cost) continue;
            if (feature.canRun(level, data, altarPos, sourcePos, origin, generation, fast)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Runs the first registered feature that the altar's fuel covers, that can run, and whose run
     * reports success, then returns that feature's cost. Fuel is not deducted here, so the caller
     * must subtract the returned amount. Returns 0 when no feature succeeds.
     */
    private static int tryRunDomainFeature(ServerLevel level, BlackBloodDomainData data, BlockPos altarPos, BlockPos sourcePos, BlockPos origin, BlackBloodDomainData.AltarData altar, int generation, boolean fast) {
        if (altar == null || DOMAIN_FEATURES.isEmpty()) return 0;
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        for (DomainFeature feature : DOMAIN_FEATURES) {
            int cost = Math.max(1, feature.fuelCost(cfg, altar, generation, fast));
            if (altar.fuelBlood() < cost) continue;
            if (!feature.canRun(level, data, altarPos, sourcePos, origin, generation, fast)) continue;
            if (feature.run(level, data, altarPos, sourcePos, origin, generation, fast)) {
                return cost;
            }
        }
        return 0;
    }

    /**
     * Registers nodePos as a relay node of the altar when it is loaded, still an infection source,
     * and has no node within the level's node spacing. The generation is raised to at least 1, and
     * a false result from addNode is passed on. No fuel is taken here; callers count the node
     * cost.
     */
    private static boolean tryCreateEdgeNode(ServerLevel level, BlackBloodDomainData data, BlockPos nodePos, BlockPos altarPos, BlackBloodDomainData.AltarData altarData, int generation) {
        if (altarData == null) return false;
        if (!level.isLoaded(nodePos)) return false;
        if (!isInfectionSource(level.getBlockState(nodePos))) return false;

        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        int spacing = getNodeSpacing(cfg, Math.max(0, altarData.level()));
        if (data.hasNodeNear(nodePos, spacing)) return false;
        if (!data.addNode(nodePos, altarData.owner(), altarPos, Math.max(1, generation))) return false;

        level.sendParticles(DARK_RED_BLOOD, nodePos.getX() + 0.5D, nodePos.getY() + 1.12D, nodePos.getZ() + 0.5D, 18, 0.35D, 0.20D, 0.35D, 0.020D);
        level.sendParticles(ParticleTypes.SCULK_SOUL, nodePos.getX() + 0.5D, nodePos.getY() + 1.25D, nodePos.getZ() + 0.5D, 5, 0.25D, 0.20D, 0.25D, 0.010D);
        level.playSound(null, nodePos, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.BLOCKS, 0.65F, 0.45F);
        return true;
    }

    /**
     * The result is at least 1, so dividing fuel by this cost in the spread code never divides by
     * zero.
     */
    private static int getBlockInfectionFuelCost(MoreskillsRaceConfig.BlackCommunion cfg) {
        return Math.max(1, cfg.altarFuelPerBlock.get());
    }

    @SuppressWarnings("unused")
    private static int getNodeCreationFuelCost(MoreskillsRaceConfig.BlackCommunion cfg, int altarLevel) {
        int blockCost = getBlockInfectionFuelCost(cfg);
        return Math.max(blockCost, blockCost * 2);
    }

    /**
     * Base range is the altar radius for the level, at least 1. Relay sources get three quarters
     * of it, rounded up, with a floor of 8. Example: base 24 gives 18 for a relay, and base 10
     * gives ceil(7.5) = 8.
     */
    private static int getSourceSpreadRadius(MoreskillsRaceConfig.BlackCommunion cfg, int altarLevel, int sourceGeneration) {
        int base = Math.max(1, (int) Math.ceil(cfg.altarBaseRadius.get() + Math.max(0, altarLevel) * cfg.altarRadiusPerLevel.get()));
        if (sourceGeneration <= 0) return base;
        return Math.max(8, (int) Math.ceil(base * 0.75D));
    }

    /**
     * Minimum gap between relay nodes: a quarter of the level's radius, rounded up and never below
     * 8. Example: radius 48 gives 12, and radius 24 gives 6, which is raised to 8.
     */
    private static int getNodeSpacing(MoreskillsRaceConfig.BlackCommunion cfg, int altarLevel) {
        return Math.max(8, (int) Math.ceil((cfg.altarBaseRadius.get() + Math.max(0, altarLevel) * cfg.altarRadiusPerLevel.get()) * 0.25D));
    }

    /**
     * Forces up to four new relay nodes around a stuck source, paying the node cost from the altar
     * immediately for each one. It stops early when fuel runs short, no candidate is found, or the
     * data refuses the node. New nodes are one generation deeper than the source and at least
     * generation 1.
     */
    private static void ensureRelayNodesFromSource(
            ServerLevel level,
            BlackBloodDomainData data,
            BlockPos altarPos,
            BlockPos sourcePos,
            MoreskillsRaceConfig.BlackCommunion cfg,
            int altarLevel,
            int sourceGeneration
    ) {
        BlackBloodDomainData.AltarData altar = data.getAltar(altarPos);
        if (altar == null || altar.fuelBlood() <= 0) return;
        if (!level.isLoaded(sourcePos) || !isInfectionSource(level.getBlockState(sourcePos))) return;

        int nodeCost = getNodeCreationFuelCost(cfg, altarLevel);
        int created = 0;
        int maxCreate = MAX_NODES_PER_SOURCE_PULSE;
        while (created < maxCreate) {
            altar = data.getAltar(altarPos);
            if (altar == null || altar.fuelBlood() < nodeCost) break;
            BlockPos candidate = findForcedRelayNodeCandidate(level, data, altarPos, sourcePos, altarLevel, Math.max(0, sourceGeneration), created);
            if (candidate == null) break;
            if (!data.addNode(candidate, altar.owner(), altarPos, Math.max(1, sourceGeneration + 1))) break;

            // Deducting per node, rather than after the loop, lets the next iteration's fuel check
            // see the true balance.
            data.setAltar(altarPos, altar.withFuelBlood(altar.fuelBlood() - nodeCost));
            created++;
            level.sendParticles(DARK_RED_BLOOD, candidate.getX() + 0.5D, candidate.getY() + 1.12D, candidate.getZ() + 0.5D, 24, 0.35D, 0.20D, 0.35D, 0.020D);
            level.sendParticles(ParticleTypes.SCULK_SOUL, candidate.getX() + 0.5D, candidate.getY() + 1.25D, candidate.getZ() + 0.5D, 8, 0.25D, 0.20D, 0.25D, 0.010D);
            level.playSound(null, candidate, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.BLOCKS, 0.70F, 0.50F);
        }
    }

    /**
     * Scans a ring around the source for infection-source blocks that are not altars, not nodes,
     * and clear of other nodes by the spacing. The ring runs from 40% of the radius (at least 3)
     * to the full radius, at heights from 3 below to 7 above. Each candidate is scored, and the
     * result is picked in priority order: an edge block in the preferred sector, then any edge
     * block, then any block in the preferred sector, then any block.
     */
    private static BlockPos findForcedRelayNodeCandidate(
            ServerLevel level,
            BlackBloodDomainData data,
            BlockPos altarPos,
            BlockPos sourcePos,
            int altarLevel,
            int sourceGeneration,
            int createIndex
    ) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        int radius = Math.max(8, getSourceSpreadRadius(cfg, altarLevel, sourceGeneration));
        int spacing = getNodeSpacing(cfg, altarLevel);
        int preferredSector = getBalancedNodeSector(level, data, altarPos, sourcePos, sourceGeneration, createIndex);

        BlockPos bestPreferredEdge = null;
        BlockPos bestAnyEdge = null;
        BlockPos bestPreferredSource = null;
        BlockPos bestAnySource = null;
        double bestPreferredEdgeScore = Double.NEGATIVE_INFINITY;
        double bestAnyEdgeScore = Double.NEGATIVE_INFINITY;
        double bestPreferredSourceScore = Double.NEGATIVE_INFINITY;
        double bestAnySourceScore = Double.NEGATIVE_INFINITY;

        // Example: radius 18 gives a minimum ring of 7 and an ideal ring of 14, and the loops
        // visit 37 by 37 columns, checking 11 heights in each column inside the ring.
        int minRing = Math.max(3, (int) Math.floor(radius * 0.40D));
        int idealRing = Math.max(minRing + 1, (int) Math.floor(radius * 0.78D));

        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int horizontal = x * x + z * z;
                if (horizontal > radius * radius || horizontal < minRing * minRing) continue;
                for (int y = -3; y <= 7; y++) {
                    BlockPos candidate = sourcePos.offset(x, y, z);
                    if (!level.isLoaded(candidate)) continue;
                    if (data.getNode(candidate) != null || data.hasNodeNear(candidate, spacing)) continue;

                    BlockState candidateState = level.getBlockState(candidate);
                    if (!isInfectionSource(candidateState)) continue;
                    if (candidateState.is(ModBlocks.BLOOD_ALTAR.get())) continue;

                    int globalSector = getSector(candidate.getX() - altarPos.getX(), candidate.getZ() - altarPos.getZ());
                    int sourceSector = getSector(sourcePos.getX() - altarPos.getX(), sourcePos.getZ() - altarPos.getZ());
                    int sectorDistance = getSectorDistance(globalSector, preferredSector);
                    int sourceSectorDistance = sourcePos.equals(altarPos) ? 0 : getSectorDistance(globalSector, sourceSector);
                    double horizontalDistance = Math.sqrt(horizontal);
                    // Score terms: lose 250 per block away from the ideal ring and gain 35 per
                    // block of distance from the altar. Lose 4500 per sector away from the
                    // preferred sector and 700 per sector away from the source's sector, plus 35
                    // per block of height change. The preferred-sector penalty is the largest
                    // term, so direction balancing outweighs distance.
                    double ringScore = 10000.0D - Math.abs(horizontalDistance - idealRing) * 250.0D;
                    double globalDistance = Math.sqrt(candidate.distSqr(altarPos));
                    double outwardScore = globalDistance * 35.0D;
                    double sectorScore = -sectorDistance * 4500.0D - sourceSectorDistance * 700.0D;
                    double heightScore = -Math.abs(y) * 35.0D;
                    // Deterministic tie-breaker below 1, taken from a coordinate hash, so equal
                    // scores resolve the same way on every pass.
                    double randomTie = Math.floorMod((candidate.getX() * 73428767 ^ candidate.getY() * 912931 ^ candidate.getZ() * 42317861), 997) * 0.001D;
                    double score = ringScore + outwardScore + sectorScore + heightScore + randomTie;
                    boolean edge = isNaturalSpreadEdge(level, candidate);

                    if (edge) {
                        if (globalSector == preferredSector && score > bestPreferredEdgeScore) {
                            bestPreferredEdgeScore = score;
                            bestPreferredEdge = candidate.immutable();
                        }
                        if (score > bestAnyEdgeScore) {
                            bestAnyEdgeScore = score;
                            bestAnyEdge = candidate.immutable();
                        }
                    }

                    if (globalSector == preferredSector && score > bestPreferredSourceScore) {
                        bestPreferredSourceScore = score;
                        bestPreferredSource = candidate.immutable();
                    }
                    if (score > bestAnySourceScore) {
                        bestAnySourceScore = score;
                        bestAnySource = candidate.immutable();
                    }
                }
            }
        }

        if (bestPreferredEdge != null) return bestPreferredEdge;
        if (bestAnyEdge != null) return bestAnyEdge;
        if (bestPreferredSource != null) return bestPreferredSource;
        return bestAnySource;
    }

    /**
     * Picks the sector that should receive the next relay node, by lowest score. The score is 100
     * per existing node of this altar in the sector, plus 3 per sector of distance from the
     * source's sector, plus a 0..7 rotation term tied to createIndex. Ties keep the earlier
     * offset. Example: if source sector 2 already holds one node and sector 3 is empty, sector 2
     * scores 100 and sector 3 scores 0 + 3 + 1 = 4, so sector 3 wins.
     */
    private static int getBalancedNodeSector(
            ServerLevel level,
            BlackBloodDomainData data,
            BlockPos altarPos,
            BlockPos sourcePos,
            int sourceGeneration,
            int createIndex
    ) {
        int[] counts = new int[NODE_DIRECTION_SECTORS];
        for (Map.Entry<BlockPos, BlackBloodDomainData.NodeData> entry : data.nodes()) {
            if (!entry.getValue().altarPos().equals(altarPos)) continue;
            BlockPos nodePos = entry.getKey();
            int sector = getSector(nodePos.getX() - altarPos.getX(), nodePos.getZ() - altarPos.getZ());
            counts[sector]++;
        }

        // When the source is the altar itself it has no sector of its own, so the starting sector
        // rotates with game time and createIndex and the distance penalty is dropped.
        int sourceSector = sourcePos.equals(altarPos)
                ? Math.floorMod((int) (level.getGameTime() / Math.max(1L, MoreskillsRaceConfig.get().BlackCommunion.altarSpreadInterval.get())) + createIndex * 2, NODE_DIRECTION_SECTORS)
                : getSector(sourcePos.getX() - altarPos.getX(), sourcePos.getZ() - altarPos.getZ());
        int bestSector = sourceSector;
        int bestScore = Integer.MAX_VALUE;
        for (int offset = 0; offset < NODE_DIRECTION_SECTORS; offset++) {
            int sector = Math.floorMod(sourceSector + offset, NODE_DIRECTION_SECTORS);
            int distancePenalty = sourcePos.equals(altarPos) ? 0 : getSectorDistance(sector, sourceSector) * 3;
            int rotationPenalty = Math.floorMod(sector - sourceSector - createIndex, NODE_DIRECTION_SECTORS);
            int score = counts[sector] * 100 + distancePenalty + rotationPenalty;
            if (score < bestScore) {
                bestScore = score;
                bestSector = sector;
            }
        }
        return bestSector;
    }

    /**
     * Maps an offset from the altar to one of 8 sectors by angle: atan2 gives -pi..pi, which is
     * shifted into 0..1 and scaled by 8. Examples: (1, 0) gives 0.5 and sector 4, (0, 1) gives
     * 0.75 and sector 6, and (-1, 0) gives exactly 8, which floorMod wraps to 0. The origin itself
     * is sector 0.
     */
    private static int getSector(int x, int z) {
        if (x == 0 && z == 0) return 0;
        double angle = Math.atan2(z, x);
        double normalized = (angle + Math.PI) / (Math.PI * 2.0D);
        return Math.floorMod((int) Math.floor(normalized * NODE_DIRECTION_SECTORS), NODE_DIRECTION_SECTORS);
    }

    /**
     * Circular distance between sectors, from 0 to 4. Example: sectors 1 and 7 are 2 apart, not 6.
     */
    private static int getSectorDistance(int a, int b) {
        int diff = Math.abs(a - b);
        return Math.min(diff, NODE_DIRECTION_SECTORS - diff);
    }

    /**
     * Occasionally spends fuel on a lump, spire or orb of mire near a source. It needs fuel for at
     * least 16 blocks, and either lifetime blood or fuel at the high-blood mark, which is the
     * larger of eight times the level 5 threshold and 750 block costs. A random roll then passes 1
     * in 520, or 1 in 260 at twice the mark, and fast calls skip the roll. Example: block cost 2
     * and a level 5 threshold of 5000 give a mark of 40000.
     */
    private static int tryGenerateRareDomainFormation(ServerLevel level, BlackBloodDomainData data, BlockPos altarPos, BlockPos sourcePos, int sourceGeneration, MoreskillsRaceConfig.BlackCommunion cfg, int altarLevel, boolean fast) {
        BlackBloodDomainData.AltarData altar = data.getAltar(altarPos);
        if (altar == null) return 0;

        int blockCost = getBlockInfectionFuelCost(cfg);
        int fuelBlood = Math.max(0, altar.fuelBlood());
        if (fuelBlood < blockCost * 16) return 0;

        int highBloodRequired = Math.max(cfg.altarLevel5Blood.get() * 8, blockCost * 750);
        if (altar.totalBlood() < highBloodRequired && fuelBlood < highBloodRequired) return 0;

        int rarity = altar.totalBlood() >= highBloodRequired * 2 ? 260 : 520;
        if (!fast && level.random.nextInt(rarity) != 0) return 0;

        BlockPos origin = findFormationOrigin(level, data, sourcePos, altarLevel, sourceGeneration);
        if (origin == null) return 0;

        // The shape comes from the origin coordinates and the game time, taken mod 3.
        int type = Math.floorMod(origin.getX() * 13 + origin.getY() * 7 + origin.getZ() * 19 + (int) level.getGameTime(), 3);
        // The fuel gate guarantees at least 16 affordable blocks, so the floor of 8 never applies
        // here. Each placed block is later charged one block cost.
        int maxBlocks = Math.min(RARE_FORMATION_MAX_BLOCKS, Math.max(8, fuelBlood / blockCost));
        int placed;
        if (type == 0) {
            placed = placeBloodLump(level, data, origin, maxBlocks, cfg);
        } else if (type == 1) {
            placed = placeBloodSpire(level, data, origin, maxBlocks, cfg);
        } else {
            placed = placeBloodOrb(level, data, origin, maxBlocks, cfg);
        }
        if (placed <= 0) return 0;

        int spent = Math.min(fuelBlood, placed * blockCost);
        BlackBloodDomainData.AltarData latest = data.getAltar(altarPos);
        if (latest != null) {
            data.setAltar(altarPos, latest.withFuelBlood(Math.max(0, latest.fuelBlood() - spent)));
        }
        level.sendParticles(DARK_RED_BLOOD, origin.getX() + 0.5D, origin.getY() + 1.25D, origin.getZ() + 0.5D, 36, 0.75D, 0.45D, 0.75D, 0.035D);
        level.sendParticles(ParticleTypes.SCULK_SOUL, origin.getX() + 0.5D, origin.getY() + 1.40D, origin.getZ() + 0.5D, 10, 0.55D, 0.35D, 0.55D, 0.020D);
        level.playSound(null, origin, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.BLOCKS, 0.90F, 0.38F);
        return spent;
    }

    /**
     * Samples every second column within radius, at least 4 blocks out horizontally, at heights -3
     * to +6 around the source. It keeps exposed infection-source blocks that are not nodes.
     * Candidates score by squared distance from the source, edge blocks get 5000 extra, and a
     * small hash term breaks ties.
     */
    private static BlockPos findFormationOrigin(ServerLevel level, BlackBloodDomainData data, BlockPos sourcePos, int altarLevel, int sourceGeneration) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        int radius = Math.max(8, getSourceSpreadRadius(cfg, altarLevel, sourceGeneration));
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int x = -radius; x <= radius; x += 2) {
            for (int z = -radius; z <= radius; z += 2) {
                int horizontal = x * x + z * z;
                if (horizontal > radius * radius || horizontal < 16) continue;
                for (int y = -3; y <= 6; y++) {
                    BlockPos candidate = sourcePos.offset(x, y, z);
                    if (!level.isLoaded(candidate)) continue;
                    if (!isInfectionSource(level.getBlockState(candidate))) continue;
                    if (!isSurfaceExposed(level, candidate)) continue;
                    if (data.getNode(candidate) != null) continue;
                    double score = candidate.distSqr(sourcePos);
                    if (isNaturalSpreadEdge(level, candidate)) score += 5000.0D;
                    score += Math.floorMod((candidate.getX() * 92821 ^ candidate.getY() * 68917 ^ candidate.getZ() * 31337), 1000) * 0.001D;
                    if (score > bestScore) {
                        bestScore = score;
                        best = candidate.immutable();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Stacks three shrinking discs of radius 2, 1 and 0 at heights 0, 1 and 2, each keeping points
     * with x² + z² <= r² + 1. That gives 21 + 9 + 1 = 31 positions before the block limit and the
     * placement checks.
     */
    private static int placeBloodLump(ServerLevel level, BlackBloodDomainData data, BlockPos origin, int maxBlocks, MoreskillsRaceConfig.BlackCommunion cfg) {
        int placed = 0;
        for (int y = 0; y <= 2 && placed < maxBlocks; y++) {
            int radius = 2 - y;
            for (int x = -radius; x <= radius && placed < maxBlocks; x++) {
                for (int z = -radius; z <= radius && placed < maxBlocks; z++) {
                    if (x * x + z * z > radius * radius + 1) continue;
                    BlockPos pos = origin.offset(x, y, z);
                    if (placeFormationBlock(level, data, pos, cfg, true)) placed++;
                }
            }
        }
        return placed;
    }

    /**
     * Builds a column whose height is maxBlocks / 4 clamped to 3..6, starting one block above the
     * origin. The three lowest levels get four side blocks each, which replace only non-air
     * blocks. Example: 42 allowed blocks give height 6 and at most 6 + 12 = 18 placements.
     */
    private static int placeBloodSpire(ServerLevel level, BlackBloodDomainData data, BlockPos origin, int maxBlocks, MoreskillsRaceConfig.BlackCommunion cfg) {
        int placed = 0;
        int height = Math.min(6, Math.max(3, maxBlocks / 4));
        for (int y = 1; y <= height && placed < maxBlocks; y++) {
            BlockPos center = origin.above(y);
            if (placeFormationBlock(level, data, center, cfg, true)) placed++;
            if (y <= 3) {
                for (Direction direction : HORIZONTAL_DIRECTIONS) {
                    if (placed >= maxBlocks) break;
                    if (placeFormationBlock(level, data, center.relative(direction), cfg, false)) placed++;
                }
            }
        }
        return placed;
    }

    /**
     * Hollow ball of radius 2 centred three blocks above the origin. It keeps points at squared
     * distance 2 through 5, which skips the centre and its six face neighbours and leaves 50
     * positions before the cap. If none can be placed, a lump at the origin is tried instead.
     */
    private static int placeBloodOrb(ServerLevel level, BlackBloodDomainData data, BlockPos origin, int maxBlocks, MoreskillsRaceConfig.BlackCommunion cfg) {
        int placed = 0;
        BlockPos center = origin.above(3);
        int radius = 2;
        for (int x = -radius; x <= radius && placed < maxBlocks; x++) {
            for (int y = -radius; y <= radius && placed < maxBlocks; y++) {
                for (int z = -radius; z <= radius && placed < maxBlocks; z++) {
                    int distance = x * x + y * y + z * z;
                    if (distance > radius * radius + 1 || distance < 2) continue;
                    BlockPos pos = center.offset(x, y, z);
                    if (placeFormationBlock(level, data, pos, cfg, true)) placed++;
                }
            }
        }
        if (placed <= 0) placed += placeBloodLump(level, data, origin, maxBlocks, cfg);
        return placed;
    }

    /**
     * Turns one position into mire. It skips infected blocks, altars, block entities and protected
     * blocks. Clearable plants are broken first without drops and the position is re-read. Air is
     * filled only when allowAir is set, a solid block must pass canInfect, and each placement adds
     * chunk value.
     */
    private static boolean placeFormationBlock(ServerLevel level, BlackBloodDomainData data, BlockPos pos, MoreskillsRaceConfig.BlackCommunion cfg, boolean allowAir) {
        if (!level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (isInfectedBlock(state) || state.is(ModBlocks.BLOOD_ALTAR.get())) return false;
        if (state.hasBlockEntity() || level.getBlockEntity(pos) != null) return false;
        if (state.is(Blocks.BEDROCK)
                || state.is(Blocks.END_PORTAL_FRAME)
                || state.is(Blocks.END_PORTAL)
                || state.is(Blocks.NETHER_PORTAL)
                || state.is(Blocks.COMMAND_BLOCK)
                || state.is(Blocks.CHAIN_COMMAND_BLOCK)
                || state.is(Blocks.REPEATING_COMMAND_BLOCK)
                || state.is(Blocks.BARRIER)
                || state.is(Blocks.STRUCTURE_BLOCK)
                || state.is(Blocks.JIGSAW)) return false;
        if (isClearablePlant(state)) {
            level.destroyBlock(pos, false);
            state = level.getBlockState(pos);
        }
        if (!allowAir && state.isAir()) return false;
        if (!state.isAir() && !canInfect(level, pos)) return false;
        level.setBlock(pos, ModBlocks.BLACK_BLOOD_MIRE.get().defaultBlockState(), 3);
        data.addChunkValue(pos, cfg.domainChunkValuePerBlock.get(), cfg.domainChunkMaxValue.get());
        return true;
    }

    /**
     * Checks at most maxChecks nodes in total, and no more than 32 per altar, taken from
     * nextNodesForAltar. A node whose altar record is gone is removed even when unloaded.
     * Otherwise only loaded nodes are checked, and they are removed once their block is no longer
     * an infection source.
     */
    private static void removeInvalidNodes(ServerLevel level, BlackBloodDomainData data, int maxChecks) {
        if (maxChecks <= 0) return;
        int checked = 0;
        for (Map.Entry<BlockPos, BlackBloodDomainData.AltarData> altarEntry : data.altars()) {
            if (checked >= maxChecks) return;
            BlockPos altarPos = altarEntry.getKey();
            int budget = Math.max(1, Math.min(maxChecks - checked, 32));
            for (Map.Entry<BlockPos, BlackBloodDomainData.NodeData> entry : data.nextNodesForAltar(altarPos, budget)) {
                if (checked >= maxChecks) return;
                checked++;
                BlockPos pos = entry.getKey();
                BlackBloodDomainData.NodeData node = data.getNode(pos);
                if (node == null) continue;
                if (data.getAltar(node.altarPos()) == null) {
                    data.removeNode(pos);
                    continue;
                }
                if (!level.isLoaded(pos)) continue;
                if (!isInfectionSource(level.getBlockState(pos))) {
                    data.removeNode(pos);
                }
            }
        }
    }

    /**
     * Chooses the direction order from where the current block lies relative to the origin. The
     * dominant horizontal axis picks an order that starts with the outward direction, and equal
     * offsets fall to the z rows. Example: 5 east and 2 north of the origin gives EAST first. At
     * the origin, a coordinate hash picks one of the four rotations, so walks from different
     * sources start in varying directions.
     */
    private static Direction[] balancedCursorDirections(BlockPos current, BlockPos origin) {
        int dx = current.getX() - origin.getX();
        int dz = current.getZ() - origin.getZ();
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx >= 0 ? BALANCED_CURSOR_DIRECTIONS[4] : BALANCED_CURSOR_DIRECTIONS[5];
        }
        if (Math.abs(dz) > 0) {
            return dz >= 0 ? BALANCED_CURSOR_DIRECTIONS[6] : BALANCED_CURSOR_DIRECTIONS[7];
        }
        return BALANCED_CURSOR_DIRECTIONS[Math.floorMod(current.getX() * 31 + current.getY() * 17 + current.getZ() * 13, 4)];
    }

    /**
     * Copies the altar entries into a list, so the caller iterates a fixed set while spreading
     * writes altar records.
     */
    private static List<Map.Entry<BlockPos, BlackBloodDomainData.AltarData>> copyAltars(BlackBloodDomainData data) {
        List<Map.Entry<BlockPos, BlackBloodDomainData.AltarData>> copy = new ArrayList<>();
        for (Map.Entry<BlockPos, BlackBloodDomainData.AltarData> entry : data.altars()) {
            copy.add(entry);
        }
        return copy;
    }

    @SuppressWarnings("unused")
    private static List<Map.Entry<BlockPos, BlackBloodDomainData.NodeData>> copyNodes(BlackBloodDomainData data) {
        List<Map.Entry<BlockPos, BlackBloodDomainData.NodeData>> copy = new ArrayList<>();
        for (Map.Entry<BlockPos, BlackBloodDomainData.NodeData> entry : data.nodes()) {
            copy.add(entry);
        }
        return copy;
    }

    /**
     * Outcome of one spread: blocks changed, nodes created, fuel used by features, and the blood
     * actually charged.
     */
    private record SpreadResult(int changed, int nodesCreated, int featureFuelSpent, int spentBlood) {
        private static final SpreadResult EMPTY = new SpreadResult(0, 0, 0, 0);

        /**
         * Recomputes the fuel owed from the counts in long arithmetic, clamped to
         * Integer.MAX_VALUE. Example: 10 blocks at 2 and 1 node at 4 cost 24.
         */
        private int actualFuelCost(int blockCost, int nodeCost) {
            long blockSpent = (long) Math.max(0, changed) * Math.max(1, blockCost);
            long nodeSpent = (long) Math.max(0, nodesCreated) * Math.max(1, nodeCost);
            long featureSpent = Math.max(0, featureFuelSpent);
            long total = blockSpent + nodeSpent + featureSpent;
            return total >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
        }

        private SpreadResult withSpentBlood(int spentBlood) {
            return new SpreadResult(changed, nodesCreated, featureFuelSpent, Math.max(0, spentBlood));
        }
    }

    /**
     * Returns the next cursor position in a direction. Vertical steps are allowed only when that
     * block can be infected from here, and never below minY. Horizontal steps snap to the nearest
     * exposed infectable surface within three blocks down or up, falling back to the plain
     * neighbour, which the walk may then infect or travel through.
     */
    private static BlockPos getSurfaceBiasedNext(ServerLevel level, BlockPos current, Direction direction, int minY) {
        BlockPos direct = current.relative(direction);
        if (!level.isLoaded(direct)) return null;
        if (direction == Direction.DOWN && direct.getY() < minY) return null;
        if (direction == Direction.DOWN) return canVerticalInfect(level, current, direct) ? direct : null;
        if (direction == Direction.UP) return canVerticalInfect(level, current, direct) ? direct : null;
        BlockPos surface = findNearestSurfaceCandidate(level, direct, current.getY(), minY);
        return surface == null ? direct : surface;
    }

    /**
     * Search order: a plant at pos standing on exposed ground returns that ground, then pos itself
     * is tried, then 1 to 3 blocks below (not under minY), then 1 to 3 above while within 5 of
     * preferredY. The first exposed infectable block wins, so lower surfaces are preferred over
     * higher ones.
     */
    private static BlockPos findNearestSurfaceCandidate(ServerLevel level, BlockPos pos, int preferredY, int minY) {
        if (!level.isLoaded(pos)) return null;

        if (isClearablePlant(level.getBlockState(pos)) && level.isLoaded(pos.below()) && canInfect(level, pos.below()) && isSurfaceExposed(level, pos.below())) {
            return pos.below();
        }
        if (canInfect(level, pos) && isSurfaceExposed(level, pos)) {
            return pos;
        }

        for (int down = 1; down <= 3; down++) {
            BlockPos check = pos.below(down);
            if (check.getY() < minY) break;
            if (!level.isLoaded(check)) break;
            if (isClearablePlant(level.getBlockState(check)) && level.isLoaded(check.below()) && canInfect(level, check.below()) && isSurfaceExposed(level, check.below())) {
                return check.below();
            }
            if (canInfect(level, check) && isSurfaceExposed(level, check)) {
                return check;
            }
        }

        for (int up = 1; up <= 3; up++) {
            BlockPos check = pos.above(up);
            if (!level.isLoaded(check)) break;
            if (Math.abs(check.getY() - preferredY) > 5) break;
            if (isClearablePlant(level.getBlockState(check)) && level.isLoaded(check.below()) && canInfect(level, check.below()) && isSurfaceExposed(level, check.below())) {
                return check.below();
            }
            if (canInfect(level, check) && isSurfaceExposed(level, check)) {
                return check;
            }
        }

        return null;
    }

    /**
     * An infectable target qualifies if it faces open air or plants, or if infection already sits
     * next to or under it within the vertical limit.
     */
    private static boolean canInfectFrom(ServerLevel level, BlockPos from, BlockPos target) {
        if (!canInfect(level, target)) return false;
        if (isSurfaceExposed(level, target)) return true;
        return isVerticalConnectedToInfection(level, from, target);
    }

    /**
     * Like canInfectFrom, with an added depth check against the block the step starts from.
     */
    private static boolean canVerticalInfect(ServerLevel level, BlockPos from, BlockPos target) {
        if (!canInfect(level, target)) return false;
        if (target.getY() < from.getY() - MAX_DOWNWARD_SPREAD) return false;
        return isSurfaceExposed(level, target) || isVerticalConnectedToInfection(level, from, target);
    }

    /**
     * A block counts as surface when the block above is air or a clearable plant. Unloaded
     * positions count as buried.
     */
    private static boolean isSurfaceExposed(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockPos above = pos.above();
        if (!level.isLoaded(above)) return false;
        BlockState aboveState = level.getBlockState(above);
        return aboveState.isAir() || isClearablePlant(aboveState);
    }

    /**
     * Breaks a plant standing on newly infected ground without drops, so infected blocks are not
     * left under grass or flowers.
     */
    private static void clearCoveringVegetation(ServerLevel level, BlockPos infectedGround) {
        BlockPos above = infectedGround.above();
        if (!level.isLoaded(above)) return;
        BlockState state = level.getBlockState(above);
        if (isClearablePlant(state)) {
            level.destroyBlock(above, false);
        }
    }

    /**
     * The flowers tag plus specific grasses, ferns, dead bushes, vines, snow layers and seagrass.
     * These never block surface exposure and are removed when the ground beneath is infected.
     */
    private static boolean isClearablePlant(BlockState state) {
        var block = state.getBlock();
        return state.is(BlockTags.FLOWERS)
                || block == Blocks.SHORT_GRASS
                || block == Blocks.TALL_GRASS
                || block == Blocks.FERN
                || block == Blocks.LARGE_FERN
                || block == Blocks.DEAD_BUSH
                || block == Blocks.VINE
                || block == Blocks.SNOW
                || block == Blocks.SEAGRASS
                || block == Blocks.TALL_SEAGRASS;
    }

    /**
     * Allows buried spread only close to existing infection. The step must stay within 5 blocks
     * vertically, and the starting block, a horizontal neighbour of the target, or the block
     * beneath it must already be an infection source.
     */
    private static boolean isVerticalConnectedToInfection(ServerLevel level, BlockPos from, BlockPos target) {
        if (Math.abs(target.getY() - from.getY()) > 5) return false;
        if (isInfectionSource(level.getBlockState(from))) return true;
        for (Direction direction : HORIZONTAL_DIRECTIONS) {
            BlockPos side = target.relative(direction);
            if (level.isLoaded(side) && isInfectionSource(level.getBlockState(side))) return true;
        }
        BlockPos below = target.below();
        return level.isLoaded(below) && isInfectionSource(level.getBlockState(below));
    }

    /**
     * Infected blocks and altars are the only blocks that can seed a spread or hold a relay node.
     */
    private static boolean isInfectionSource(BlockState state) {
        return isInfectedBlock(state) || state.is(ModBlocks.BLOOD_ALTAR.get());
    }

    /**
     * Non-infectable positions the cursor may still pass through: altars, infected blocks, and air
     * directly above either of them, which lets the walk skim across infected ground.
     */
    private static boolean canCursorTravelThrough(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.is(ModBlocks.BLOOD_ALTAR.get())) return true;
        if (isInfectedBlock(state)) return true;
        if (state.isAir()) {
            BlockState below = level.getBlockState(pos.below());
            return isInfectedBlock(below) || below.is(ModBlocks.BLOOD_ALTAR.get());
        }
        return false;
    }

    /**
     * Allows natural terrain and wood: the logs, leaves, dirt, sand and base stone tags, plus
     * grass, gravel, clay, mud, moss, netherrack and soul blocks. Air, infected blocks, altars,
     * protected technical blocks and anything with a block entity are refused first.
     */
    private static boolean canInfect(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        if (isInfectedBlock(state) || state.is(ModBlocks.BLOOD_ALTAR.get())) return false;

        if (state.is(Blocks.BEDROCK)
                || state.is(Blocks.END_PORTAL_FRAME)
                || state.is(Blocks.END_PORTAL)
                || state.is(Blocks.NETHER_PORTAL)
                || state.is(Blocks.COMMAND_BLOCK)
                || state.is(Blocks.CHAIN_COMMAND_BLOCK)
                || state.is(Blocks.REPEATING_COMMAND_BLOCK)
                || state.is(Blocks.BARRIER)
                || state.is(Blocks.STRUCTURE_BLOCK)
                || state.is(Blocks.JIGSAW)) return false;
        if (state.hasBlockEntity()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) return false;

        var block = state.getBlock();
        return state.is(BlockTags.LOGS)
                || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.DIRT)
                || state.is(BlockTags.SAND)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(Blocks.GRASS_BLOCK)
                || block == Blocks.GRAVEL
                || block == Blocks.CLAY
                || block == Blocks.MUD
                || block == Blocks.MOSS_BLOCK
                || block == Blocks.NETHERRACK
                || block == Blocks.SOUL_SAND
                || block == Blocks.SOUL_SOIL;
    }

    /**
     * Order matters here: grass blocks are tested before the dirt tag, which in vanilla also
     * contains them, so grass becomes infected grass. Anything that is not leaves, logs, grass or
     * dirt becomes mire.
     */
    private static BlockState getInfectedState(BlockState oldState) {
        if (oldState.is(BlockTags.LEAVES)) return ModBlocks.INFECTED_LEAVES.get().defaultBlockState();
        if (oldState.is(BlockTags.LOGS)) return ModBlocks.INFECTED_WOOD.get().defaultBlockState();
        if (oldState.is(Blocks.GRASS_BLOCK)) return ModBlocks.INFECTED_GRASS.get().defaultBlockState();
        if (oldState.is(BlockTags.DIRT)) return ModBlocks.INFECTED_DIRT.get().defaultBlockState();
        return ModBlocks.BLACK_BLOOD_MIRE.get().defaultBlockState();
    }

    /**
     * The nine domain blocks, including the bloom and world heart parts, all count as infection.
     */
    private static boolean isInfectedBlock(BlockState state) {
        return state.is(ModBlocks.BLACK_BLOOD_MIRE.get())
                || state.is(ModBlocks.INFECTED_GRASS.get())
                || state.is(ModBlocks.INFECTED_DIRT.get())
                || state.is(ModBlocks.INFECTED_WOOD.get())
                || state.is(ModBlocks.INFECTED_LEAVES.get())
                || state.is(ModBlocks.BLOOD_FLOWER_ROOT.get())
                || state.is(ModBlocks.BLOOD_FLOWER_PETAL.get())
                || state.is(ModBlocks.BLOOD_FLOWER_CORE.get())
                || state.is(ModBlocks.BLOOD_WORLD_HEART_CORE.get());
    }

    /**
     * Scans every node for those belonging to this altar that are loaded and still on an infection
     * source.
     */
    private static int countActiveNodesForAltar(ServerLevel level, BlackBloodDomainData data, BlockPos altarPos) {
        if (data.getAltar(altarPos) == null) return 0;
        int active = 0;
        for (Map.Entry<BlockPos, BlackBloodDomainData.NodeData> entry : data.nodes()) {
            if (!entry.getValue().altarPos().equals(altarPos)) continue;
            BlockPos nodePos = entry.getKey();
            if (!level.isLoaded(nodePos) || !isInfectionSource(level.getBlockState(nodePos))) continue;
            active++;
        }
        return active;
    }

    /**
     * Applies domain magic damage and pays out a resulting kill. The timestamp is written before
     * hurt, so a death handled during the hurt call already sees recent domain damage, and written
     * again after a successful hit. If the entity is dead afterwards, the payout runs here too,
     * and the paid flag keeps it from counting twice.
     */
    private static void hurtWithDomainBloodConversion(ServerLevel level, LivingEntity entity, float damage) {
        if (damage <= 0.0f || !entity.isAlive()) return;

        entity.getPersistentData().putLong(DOMAIN_DAMAGE_TIME_TAG, level.getGameTime());
        boolean hurt = entity.hurt(TensuraDamageTypes.getDamageSource(level, TensuraDamageTypes.MAGIC_GENERIC), damage);
        if (!hurt) return;
        entity.getPersistentData().putLong(DOMAIN_DAMAGE_TIME_TAG, level.getGameTime());
        if (entity.isAlive() && entity.getHealth() > 0.0f) return;

        convertDomainKillToAltarBlood(level, entity);
    }

    /**
     * Pays domainBiomeKillBloodGain to the nearest altar at any distance, and raises its level
     * from the new lifetime total. It also adds the sacrifice bonus to the kill's chunk and flags
     * the entity as paid. With no altar or a zero gain nothing is paid, and the flag stays unset.
     */
    private static void convertDomainKillToAltarBlood(ServerLevel level, LivingEntity killed) {
        if (killed.getPersistentData().getBoolean(DOMAIN_KILL_PAID_TAG)) return;
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        int bloodGain = Math.max(0, cfg.domainBiomeKillBloodGain.get());
        if (bloodGain <= 0) return;

        BlackBloodDomainData data = BlackBloodDomainData.get(level);
        BlockPos altarPos = getNearestAltarPosAny(data, killed.blockPosition());
        if (altarPos == null) return;
        BlackBloodDomainData.AltarData altar = data.getAltar(altarPos);
        if (altar == null) return;

        int nextTotal = safeAdd(altar.totalBlood(), bloodGain);
        int nextLevel = Math.max(altar.level(), getAltarLevel(cfg, nextTotal));
        data.setAltar(altarPos, altar.withGeneratedBlood(bloodGain, cfg.altarMaxStoredBlood.get(), nextLevel));
        data.addChunkValue(killed.blockPosition(), cfg.domainChunkValueSacrificeBonus.get(), cfg.domainChunkMaxValue.get());
        killed.getPersistentData().putBoolean(DOMAIN_KILL_PAID_TAG, true);
        level.sendParticles(DARK_RED_BLOOD, killed.getX(), killed.getY() + killed.getBbHeight() * 0.50D, killed.getZ(), 10, killed.getBbWidth() * 0.35D, killed.getBbHeight() * 0.25D, killed.getBbWidth() * 0.35D, 0.025D);
    }

    /**
     * Nearest altar with no distance limit; returns null only when there are no altars.
     */
    private static BlockPos getNearestAltarPosAny(BlackBloodDomainData data, BlockPos center) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map.Entry<BlockPos, BlackBloodDomainData.AltarData> entry : data.altars()) {
            double distance = entry.getKey().distSqr(center);
            if (distance < bestDistance) {
                best = entry.getKey();
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Restores health, spiritual health and magicule, each scaled by 1 plus level times the
     * per-level buff, and adds flat blood plus a per-level amount. Example: a buff of 0.2 at level
     * 3 gives a multiplier of 1.6. Players get their blood synced afterwards.
     */
    private static void applyBloodfiendDomainBuff(ServerLevel level, LivingEntity entity, int altarLevel) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        double multiplier = 1.0D + altarLevel * cfg.domainBiomeBuffPerAltarLevel.get();
        restore(entity,
                cfg.domainBiomeBloodfiendHeal.get() * multiplier,
                cfg.domainBiomeBloodfiendSpiritualRestore.get() * multiplier,
                cfg.domainBiomeBloodfiendMagiculeRestore.get() * multiplier,
                cfg.domainBiomeBloodfiendBloodGain.get() + altarLevel * cfg.domainBiomeBloodfiendBloodGainPerAltarLevel.get());
        if (entity instanceof ServerPlayer serverPlayer) {
            BloodfiendHandler.syncBlood(serverPlayer);
        }
        level.sendParticles(DARK_RED_BLOOD, entity.getX(), entity.getY() + entity.getBbHeight() * 0.50D, entity.getZ(), 3, entity.getBbWidth() * 0.40D, entity.getBbHeight() * 0.25D, entity.getBbWidth() * 0.40D, 0.010D);
    }

    /**
     * Minions heal a fraction of the bloodfiend heal: 0.25 plus a quarter of the level bonus, with
     * that part capped at 0.75. Example: a buff of 0.2 at level 3 gives 0.25 + 0.15 = 0.40. Only
     * wounded minions are healed.
     */
    private static void applyBloodMinionDomainBuff(ServerLevel level, LivingEntity entity, int altarLevel) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        double multiplier = 0.25D + Math.min(0.75D, altarLevel * cfg.domainBiomeBuffPerAltarLevel.get() * 0.25D);
        double heal = cfg.domainBiomeBloodfiendHeal.get() * multiplier;
        if (heal > 0 && entity.getHealth() < entity.getMaxHealth()) {
            entity.heal((float) heal);
        }
        level.sendParticles(DARK_RED_BLOOD, entity.getX(), entity.getY() + entity.getBbHeight() * 0.50D, entity.getZ(), 2, entity.getBbWidth() * 0.30D, entity.getBbHeight() * 0.20D, entity.getBbWidth() * 0.30D, 0.006D);
    }

    /**
     * Skips blood-faction entities, then deals the configured domain damage if it is positive.
     */
    private static void applyEnemyDomainPunish(ServerLevel level, LivingEntity entity) {
        if (BlackBloodEcologyHandler.isBloodFaction(entity)) return;
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (cfg.domainBiomeEnemyDamage.get() > 0) {
            hurtWithDomainBloodConversion(level, entity, cfg.domainBiomeEnemyDamage.get().floatValue());
        }
    }

    /**
     * Creates the level's cache on first use, and resets it if the tick or the data version has
     * moved on.
     */
    private static DomainLookupCache getDomainLookupCache(ServerLevel level, BlackBloodDomainData data) {
        DomainLookupCache cache = DOMAIN_LOOKUP_CACHES.computeIfAbsent(level, ignored -> new DomainLookupCache());
        cache.refresh(level.getGameTime(), data.getChangeVersion());
        return cache;
    }

    /**
     * Keyed by chunk, so the first query in a chunk during a tick answers for every position in
     * that chunk.
     */
    private static boolean getCachedDomainChunk(ServerLevel level, BlackBloodDomainData data, BlockPos pos, int required) {
        long key = ChunkPos.asLong(pos);
        DomainLookupCache cache = getDomainLookupCache(level, data);
        Boolean cached = cache.domainChunks.get(key);
        if (cached != null) return cached;
        boolean value = data.isDomainChunk(pos, required);
        cache.domainChunks.put(key, value);
        return value;
    }

    /**
     * Also keyed by chunk, although the radius test uses the exact position. The value computed
     * for the first entity in a chunk is reused for others in that chunk during the same tick.
     */
    private static int getCachedNearestAltarLevel(ServerLevel level, BlackBloodDomainData data, BlockPos pos, int radius) {
        long key = ChunkPos.asLong(pos);
        DomainLookupCache cache = getDomainLookupCache(level, data);
        Integer cached = cache.altarLevels.get(key);
        if (cached != null) return cached;
        int value = getNearestAltarLevel(data, pos, radius);
        cache.altarLevels.put(key, value);
        return value;
    }

    /**
     * Returns the highest level of any altar within radius, or 0 when none is in range. Distance
     * only decides which altars count.
     */
    private static int getNearestAltarLevel(BlackBloodDomainData data, BlockPos pos, int radius) {
        int radiusSqr = radius * radius;
        int best = 0;
        for (Map.Entry<BlockPos, BlackBloodDomainData.AltarData> entry : data.altars()) {
            if (entry.getKey().distSqr(pos) <= radiusSqr) {
                best = Math.max(best, entry.getValue().level());
            }
        }
        return best;
    }

    /**
     * Heals, then tops up spiritual health to the max spiritual health attribute and magicule to
     * the entity's maximum. It marks the existence data dirty and adds blood up to the maximum
     * blood. Non-positive amounts are skipped.
     */
    private static void restore(LivingEntity entity, double health, double spiritual, double magicule, int blood) {
        if (health > 0) entity.heal((float) health);

        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (spiritual > 0) {
            existence.setSpiritualHealth(Math.min(entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH), existence.getSpiritualHealth() + spiritual));
        }
        if (magicule > 0) {
            existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(entity), existence.getMagicule() + magicule));
        }
        existence.markDirty();
        if (blood > 0) {
            BloodfiendData.addBlood(entity, blood, BloodfiendHandler.getMaxBlood(entity));
        }
    }
}
