package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.registry.block.ModBlocks;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class BlackBloodEcologyHandler {
    private static final String ECOLOGY_CHANNEL_TAG = "tensuramoreskills:black_blood_ecology";
    private static final DustParticleOptions BLACK = new DustParticleOptions(new Vector3f(0.015F, 0.000F, 0.010F), 1.35F);

    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.550F, 0.000F, 0.015F), 1.20F);
    private static final DustParticleOptions BRIGHT_RED = new DustParticleOptions(new Vector3f(0.950F, 0.020F, 0.020F), 1.05F);
    /**
     * Weak keys let an unloaded level and its cached entry be garbage collected.
     */
    private static final Map<ServerLevel, InfectionPowerCache> INFECTION_POWER_CACHE = new WeakHashMap<>();

    /**
     * Sums conquest and ecology counts into one power value, clamped to the range 0 to 1,000,000.
     * Config multipliers below their floors (0 per chunk, 2 claim steps) are raised to them.
     */
    private static double getInfectionPower(ServerLevel level, MoreskillsRaceConfig.BlackCommunion cfg) {
        long now = level.getGameTime();

        // The computed power is reused per level for 1200 ticks.
        InfectionPowerCache cached = INFECTION_POWER_CACHE.get(level);
        if (cached != null && now < cached.expiresAt()) {
            return cached.power();
        }

        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);
        EcologyData ecology = EcologyData.get(level);

        // Multiplied in long so a large chunk count times the config value cannot overflow int.
        long power = (long) conquest.conqueredChunks()
                * Math.max(0, cfg.ecologyFusionPowerPerConqueredChunk.get());

        power += conquest.createdBlooms() * 8L;
        power += conquest.completedRoots() * 5L;
        power += ecology.claimedVirtualCount(Math.max(2, cfg.ecologyVirtualClaimSteps.get())) / 4L;
        power += ecology.structureCount() * 2L;

        // A negative total is clamped to 0 before the upper cap.
        double result = Math.min(1_000_000.0D, Math.max(0L, power));

        INFECTION_POWER_CACHE.put(level, new InfectionPowerCache(now + 1200L, result));
        return result;
    }


    private static void setModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
        }
    }

    /**
     * Creates the shared team once, with friendly fire off, and only re-adds the entity when it is
     * on another team. Glowing is set every call.
     */
    private static void ensureMinionTeam(ServerLevel level, LivingEntity entity) {
        net.minecraft.world.scores.Scoreboard scoreboard = level.getScoreboard();
        net.minecraft.world.scores.PlayerTeam team = scoreboard.getPlayerTeam("bb_minions");
        if (team == null) {
            team = scoreboard.addPlayerTeam("bb_minions");
            team.setColor(net.minecraft.ChatFormatting.DARK_RED);
            team.setAllowFriendlyFire(false);
        }
        if (entity.getTeam() != team) {
            scoreboard.addPlayerToTeam(entity.getScoreboardName(), team);
        }
        entity.setGlowingTag(true);
    }

    private static void removeFromMinionTeam(ServerLevel level, LivingEntity entity) {
        net.minecraft.world.scores.PlayerTeam team = level.getScoreboard().getPlayerTeam("bb_minions");
        if (team != null) {
            level.getScoreboard().removePlayerFromTeam(entity.getScoreboardName(), team);
        }
    }


    private static boolean consumeStructureOrAltarBlood(EcologyData ecology, BlockPos structurePos, BlackBloodDomainData domain, BlockPos altarPos, int amount) {
        StructureData structure = ecology.getStructure(structurePos);
        if (structure == null) {
            return false;
        }
        // Structure blood is spent first and the altar only covers the remainder. Example: amount
        // 30 with 12 stored takes 12 here and asks the altar for 18.
        int fromStructure = Math.min(amount, structure.storedBlood());
        if (fromStructure > 0) {
            ecology.setStructure(structurePos, structure.withStoredBlood(structure.storedBlood() - fromStructure));
        }
        int remaining = amount - fromStructure;
        if (remaining <= 0) {
            return true;
        }
        if (consumeAltarFuel(domain, altarPos, remaining)) {
            return true;
        }

        // The structure's share was already deducted above; if the altar cannot cover the rest,
        // that share is put back so a failed consume changes nothing. The structure is re-read
        // before restoring rather than reusing the earlier copy.
        if (fromStructure > 0) {
            StructureData current = ecology.getStructure(structurePos);
            if (current != null) {
                ecology.setStructure(structurePos, current.withStoredBlood(current.storedBlood() + fromStructure));
            }
        }
        return false;
    }

    private static void refundStructureOrAltarBlood(EcologyData ecology, BlockPos structurePos, BlackBloodDomainData domain, BlockPos altarPos, int amount, MoreskillsRaceConfig.BlackCommunion cfg) {
        if (amount <= 0) {
            return;
        }
        StructureData structure = ecology.getStructure(structurePos);
        if (structure != null) {
            // Capacity never drops below 100 whatever the config says. Blood that does not fit in
            // the structure overflows to the altar, and anything the altar cannot hold is dropped.
            int capacity = Math.max(100, cfg.ecologyStructureBloodCapacity.get());
            int room = Math.max(0, capacity - structure.storedBlood());
            int stored = Math.min(room, amount);
            if (stored > 0) {
                ecology.setStructure(structurePos, structure.withStoredBlood(structure.storedBlood() + stored));
                amount -= stored;
            }
        }
        if (amount > 0) {
            addAltarFuel(domain, altarPos, amount, cfg);
        }
    }

    private static boolean consumeAltarFuel(BlackBloodDomainData domain, BlockPos altarPos, int amount) {
        BlackBloodDomainData.AltarData altar = domain.getAltar(altarPos);
        // All or nothing: an altar holding less than the full amount is left untouched and the
        // call fails.
        if (altar == null || altar.fuelBlood() < amount) {
            return false;
        }
        return domain.setAltar(altarPos, new BlackBloodDomainData.AltarData(altar.owner(), altar.fuelBlood() - amount, altar.totalBlood(), altar.level(), altar.generatedBlood(), altar.domainKills()));
    }

    private static int addAltarFuel(BlackBloodDomainData domain, BlockPos altarPos, int amount, MoreskillsRaceConfig.BlackCommunion cfg) {
        BlackBloodDomainData.AltarData altar = domain.getAltar(altarPos);
        if (altar == null || amount <= 0) {
            return 0;
        }
        // Only the part that fits under altarMaxStoredBlood is accepted; the return value tells
        // the caller how much was actually taken. Total and generated counters grow by the
        // accepted amount only.
        int room = Math.max(0, cfg.altarMaxStoredBlood.get() - altar.fuelBlood());
        int accepted = Math.min(room, amount);
        if (accepted <= 0) {
            return 0;
        }
        domain.setAltar(altarPos, new BlackBloodDomainData.AltarData(altar.owner(), altar.fuelBlood() + accepted, safeAdd(altar.totalBlood(), accepted), altar.level(), safeAdd(altar.generatedBlood(), accepted), altar.domainKills()));
        return accepted;
    }

    private static int safeAdd(int current, int add) {
        // Summing in long avoids int overflow. Results at or above Integer.MAX_VALUE saturate
        // there, and negative sums clamp to 0.
        long value = (long) current + add;
        return value >= Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, (int) value);
    }

    private static Map.Entry<BlockPos, BlackBloodDomainData.AltarData> findBestAltar(BlackBloodDomainData domain, int requiredFuel) {
        Map.Entry<BlockPos, BlackBloodDomainData.AltarData> best = null;
        int bestFuel = Integer.MIN_VALUE;
        for (Map.Entry<BlockPos, BlackBloodDomainData.AltarData> entry : domain.altars()) {
            // Only altars that can pay requiredFuel in full count, and the richest wins. Strict
            // greater-than keeps the first altar in iteration order on a tie. Returns null when
            // none qualifies.
            if (entry.getValue().fuelBlood() >= requiredFuel && entry.getValue().fuelBlood() > bestFuel) {
                best = entry;
                bestFuel = entry.getValue().fuelBlood();
            }
        }
        return best;
    }

    private static BlockPos findNearestAltar(BlackBloodDomainData domain, BlockPos center, int radius) {
        BlockPos best = null;
        // Compared as squared distances, so radius 16 accepts altars up to 256 away squared. Using
        // <= lets a later altar at an equal distance replace an earlier one.
        double bestDistance = (double) radius * radius;
        for (Map.Entry<BlockPos, BlackBloodDomainData.AltarData> entry : domain.altars()) {
            double distance = entry.getKey().distSqr(center);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = entry.getKey();
            }
        }
        return best;
    }

    private static void spawnStructureVfx(ServerLevel level, BlockPos pos, StructureType type, int evolution) {
        // Particle count grows with evolution: a fusion pit at evolution 2 sends 6, other types at
        // 0 send 2. Evolution 2 and up always uses bright red regardless of type.
        int count = (type == StructureType.FUSION_PIT ? 4 : 2) + evolution;
        DustParticleOptions particle = evolution >= 2 ? BRIGHT_RED : type == StructureType.VEIN_SPIRE || type == StructureType.CONQUEST_MONOLITH ? BLACK : RED;
        level.sendParticles(particle, pos.getX() + 0.5D, pos.getY() + 1.10D + evolution, pos.getZ() + 0.5D, count, 0.55D + evolution * 0.25D, 0.55D + evolution * 0.35D, 0.55D + evolution * 0.25D, 0.004D);
    }

    /**
     * True when an age step passes a multiple of interval. Example: interval 100, ages 95 to 105
     * gives 0 and 1, so true. A step that skips several multiples still reports only once.
     */
    private static boolean crossed(long oldAge, long newAge, long interval) {
        return oldAge / interval != newAge / interval;
    }

    private static boolean canReplaceNaturalGround(BlockState state) {
        return state.is(BlockTags.DIRT)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(Blocks.GRASS_BLOCK)
                || state.is(Blocks.MYCELIUM)
                || state.is(Blocks.PODZOL)
                || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.ROOTED_DIRT);
    }

    /**
     * A true result means the block must not be replaced. Block entities are checked both on the
     * state and in the level. A negative destroy speed marks unbreakable blocks such as bedrock.
     */
    private static boolean isProtected(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir() || state.hasBlockEntity() || state.is(BlockTags.WITHER_IMMUNE)) {
            return true;
        }
        if (level.getBlockEntity(pos) != null) {
            return true;
        }
        if (state.getDestroySpeed(level, pos) < 0.0F) {
            return true;
        }
        return state.is(ModBlocks.BLOOD_ALTAR.get()) || state.is(ModBlocks.BLOOD_WORLD_HEART_CORE.get());
    }

    /**
     * Creates the compound on demand, so calling this on a read path leaves an empty tag behind;
     * use ecologyTagOptional for reads and clearEcologyTagIfEmpty afterwards. Type 10 is the
     * compound tag id.
     */
    private static CompoundTag ecologyTag(Entity entity) {
        CompoundTag persistent = entity.getPersistentData();
        if (!persistent.contains(ECOLOGY_CHANNEL_TAG, 10)) {
            persistent.put(ECOLOGY_CHANNEL_TAG, new CompoundTag());
        }
        return persistent.getCompound(ECOLOGY_CHANNEL_TAG);
    }

    private static CompoundTag ecologyTagOptional(Entity entity) {
        CompoundTag persistent = entity.getPersistentData();
        return persistent.contains(ECOLOGY_CHANNEL_TAG, 10) ? persistent.getCompound(ECOLOGY_CHANNEL_TAG) : null;
    }

    private static void clearEcologyTagIfEmpty(Entity entity, CompoundTag tag) {
        if (tag.isEmpty()) {
            entity.getPersistentData().remove(ECOLOGY_CHANNEL_TAG);
        }
    }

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
            // floorMod maps any saved id, including negative or out-of-range ones, onto a valid
            // type instead of throwing; an unknown id becomes a different type rather than an
            // error.
            return values[Math.floorMod(id, values.length)];
        }
    }

    private record StructureData(BlockPos altarPos, StructureType type, int storedBlood, long age, long lastGameTime, int evolution) {
        /**
         * The compact constructor normalizes every copy: positions immutable, blood and times not
         * negative, evolution kept between 0 and 2. The with methods therefore inherit the same
         * clamps.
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

    private record PendingBuild(BlockPos center, BlockPos sourceAltar, StructureType type, boolean remoteAltar, int cost, int reservedBlood, long queuedAt) {
        private PendingBuild {
            center = center.immutable();
            sourceAltar = sourceAltar.immutable();
            // Cost is at least 1, and reserved blood can never exceed cost.
            cost = Math.max(1, cost);
            reservedBlood = Mth.clamp(reservedBlood, 0, cost);
            queuedAt = Math.max(0L, queuedAt);
        }

        private PendingBuild withCenter(BlockPos center) {
            return new PendingBuild(center, this.sourceAltar, this.type, this.remoteAltar, this.cost, this.reservedBlood, this.queuedAt);
        }

        private PendingBuild withSourceAltar(BlockPos sourceAltar) {
            return new PendingBuild(this.center, sourceAltar, this.type, this.remoteAltar, this.cost, this.reservedBlood, this.queuedAt);
        }

        private PendingBuild withReservedBlood(int reservedBlood) {
            return new PendingBuild(this.center, this.sourceAltar, this.type, this.remoteAltar, this.cost, reservedBlood, this.queuedAt);
        }

    }

    private record PendingRoot(BlockPos source, BlockPos altarPos, long targetChunk, boolean baseLike, long queuedAt) {
        private PendingRoot {
            source = source.immutable();
            altarPos = altarPos.immutable();
            queuedAt = Math.max(0L, queuedAt);
        }

    }

    private static final class EcologyData extends SavedData {
        private static final String DATA_NAME = "tensuramoreskills_black_blood_ecology";
        /**
         * Linked maps keep insertion order so the saved cursors step through entries in a stable
         * order across saves.
         */
        private final LinkedHashMap<BlockPos, StructureData> structures = new LinkedHashMap<>();
        private final LinkedHashMap<Long, PendingBuild> pendingBuilds = new LinkedHashMap<>();
        private final LinkedHashMap<Long, PendingRoot> pendingRoots = new LinkedHashMap<>();
        private final LinkedHashMap<Long, Byte> virtualPressure = new LinkedHashMap<>();
        private final LinkedHashSet<Long> frontier = new LinkedHashSet<>();
        private final Set<Long> materialized = new HashSet<>();
        private final Set<Long> activeRootTargets = new HashSet<>();
        private int structureCursor;
        private int pendingBuildCursor;
        private int nodeSourceCursor;
        private int siteSourceCursor;
        private int buildAttemptCounter;
        private long nextPendingBuildId = 1L;
        private String lastBuildStatus = "never";
        private long lastBuildAttemptTime;
        private long lastBuildQueuedTime;
        private long lastBuildSuccessTime;

        private static SavedData.Factory<EcologyData> factory() {
            return new SavedData.Factory<>(EcologyData::new, EcologyData::load);
        }

        private static EcologyData get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(factory(), DATA_NAME);
        }

        private static EcologyData load(CompoundTag tag, HolderLookup.Provider provider) {
            EcologyData data = new EcologyData();
            ListTag structures = tag.getList("Structures", 10);
            for (int i = 0; i < structures.size(); i++) {
                CompoundTag entry = structures.getCompound(i);
                BlockPos pos = new BlockPos(entry.getInt("X"), entry.getInt("Y"), entry.getInt("Z"));
                BlockPos altar = new BlockPos(entry.getInt("AltarX"), entry.getInt("AltarY"), entry.getInt("AltarZ"));
                StructureType type = StructureType.byId(entry.getInt("Type"));
                // Entries saved without Evolution load as 0.
                data.structures.put(pos.immutable(), new StructureData(altar, type, entry.getInt("StoredBlood"), entry.getLong("Age"), entry.getLong("LastGameTime"), entry.contains("Evolution", Tag.TAG_INT) ? entry.getInt("Evolution") : 0));
            }
            ListTag builds = tag.getList("PendingBuilds", 10);
            for (int i = 0; i < builds.size(); i++) {
                CompoundTag entry = builds.getCompound(i);
                // Ids below 1 are raised to 1, and several such entries would overwrite each other
                // in the map. nextPendingBuildId is pushed past every loaded id so new builds do
                // not reuse one.
                long id = Math.max(1L, entry.getLong("Id"));
                BlockPos center = new BlockPos(entry.getInt("X"), entry.getInt("Y"), entry.getInt("Z"));
                BlockPos altar = new BlockPos(entry.getInt("AltarX"), entry.getInt("AltarY"), entry.getInt("AltarZ"));
                PendingBuild build = new PendingBuild(center, altar, StructureType.byId(entry.getInt("Type")), entry.getBoolean("Remote"), entry.getInt("Cost"), entry.contains("ReservedBlood", Tag.TAG_INT) ? entry.getInt("ReservedBlood") : 0, entry.getLong("QueuedAt"));
                data.pendingBuilds.put(id, build);
                data.nextPendingBuildId = Math.max(data.nextPendingBuildId, id + 1L);
            }
            ListTag roots = tag.getList("PendingRoots", 10);
            for (int i = 0; i < roots.size(); i++) {
                CompoundTag entry = roots.getCompound(i);
                long target = entry.getLong("TargetChunk");
                BlockPos source = new BlockPos(entry.getInt("X"), entry.getInt("Y"), entry.getInt("Z"));
                BlockPos altar = new BlockPos(entry.getInt("AltarX"), entry.getInt("AltarY"), entry.getInt("AltarZ"));
                data.pendingRoots.put(target, new PendingRoot(source, altar, target, entry.getBoolean("BaseLike"), entry.getLong("QueuedAt")));
            }
            ListTag virtual = tag.getList("VirtualChunks", 10);
            for (int i = 0; i < virtual.size(); i++) {
                CompoundTag entry = virtual.getCompound(i);
                // Pressure is kept within 0 to 127 to fit a byte; chunks with zero pressure are
                // not stored at all.
                int pressure = Mth.clamp(entry.getInt("Pressure"), 0, 127);
                if (pressure > 0) {
                    data.virtualPressure.put(entry.getLong("Chunk"), (byte) pressure);
                }
            }
            for (long chunk : tag.getLongArray("Frontier")) {
                data.frontier.add(chunk);
            }
            for (long chunk : tag.getLongArray("Materialized")) {
                data.materialized.add(chunk);
            }
            for (long chunk : tag.getLongArray("ActiveEcologyRoots")) {
                data.activeRootTargets.add(chunk);
            }
            data.structureCursor = Math.max(0, tag.getInt("StructureCursor"));
            data.pendingBuildCursor = Math.max(0, tag.getInt("PendingBuildCursor"));
            data.nodeSourceCursor = Math.max(0, tag.getInt("NodeSourceCursor"));
            data.siteSourceCursor = Math.max(0, tag.getInt("SiteSourceCursor"));
            data.buildAttemptCounter = Math.max(0, tag.getInt("BuildAttemptCounter"));
            // Takes the larger of the saved counter and the one derived from loaded builds, so
            // neither source can cause an id clash.
            data.nextPendingBuildId = Math.max(data.nextPendingBuildId, Math.max(1L, tag.getLong("NextPendingBuildId")));
            data.lastBuildStatus = tag.contains("LastBuildStatus", Tag.TAG_STRING) ? tag.getString("LastBuildStatus") : "never";
            data.lastBuildAttemptTime = Math.max(0L, tag.getLong("LastBuildAttemptTime"));
            data.lastBuildQueuedTime = Math.max(0L, tag.getLong("LastBuildQueuedTime"));
            data.lastBuildSuccessTime = Math.max(0L, tag.getLong("LastBuildSuccessTime"));
            return data;
        }

    }

    private record InfectionPowerCache(long expiresAt, double power) {}
}
