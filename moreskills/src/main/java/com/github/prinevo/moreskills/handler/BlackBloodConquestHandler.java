package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.registry.block.ModBlocks;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class BlackBloodConquestHandler {
    /**
     * Dark red-black dust at scale 1.35, used where roots open or crawl; RED_BLOOD below, a
     * brighter red at 1.20, marks blood moving between blooms, altars, the heart and players.
     */
    private static final DustParticleOptions BLACK_BLOOD = new DustParticleOptions(new Vector3f(0.020F, 0.000F, 0.015F), 1.35F);
    private static final DustParticleOptions RED_BLOOD = new DustParticleOptions(new Vector3f(0.550F, 0.000F, 0.020F), 1.20F);
    /**
     * Fixed ids for the three growth modifiers. applyModifier removes by id before adding, so each
     * attribute carries at most one growth modifier from this class, and reapplying replaces the
     * old amount rather than stacking.
     */
    private static final ResourceLocation GROWTH_HEALTH = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_blood_growth_health");
    private static final ResourceLocation GROWTH_ATTACK = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_blood_growth_attack");
    private static final ResourceLocation GROWTH_SPEED = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_blood_growth_speed");
    /**
     * Key in the player's persistent NBT that holds the accumulated growth count;
     * addInfiniteGrowth raises it with saturation, and applyStoredGrowth rebuilds the modifiers
     * from it.
     */
    private static final String GROWTH_TAG = "tensuramoreskills:black_blood_infinite_growth";
    /**
     * One domain-power snapshot per level, held in a WeakHashMap so the map does not keep an
     * unloaded ServerLevel alive. getDomainPower reuses an entry only for the same game tick and
     * the same change versions of both data objects, so the altar scan runs at most once per tick
     * unless altar or conquest data changes.
     */
    private static final Map<ServerLevel, DomainPowerCache> DOMAIN_POWER_CACHE = new WeakHashMap<>();

    /**
     * Upper bound on active roots and pending launches together (totalRootWorkCount); automatic
     * roots, heart roots and both root commands refuse once it is reached, and the root list shows
     * it as the denominator.
     */
    private static final int HARD_MAX_ACTIVE_ROOTS = 1000;
    /**
     * Fuel stride for crawling roots: a step is charged only when the root's progress is a
     * multiple of 16, so progress 0, 16, 32 and so on pay the step cost and the fifteen steps
     * between them are free.
     */
    private static final int ROOT_FUEL_STRIDE_BLOCKS = 16;
    /**
     * decorateRootStep leaves a surface marker only on progress multiples of this value, i.e. at
     * progress 0, 10, 20 and so on.
     */
    private static final int ROOT_VISIBLE_MARK_INTERVAL = 10;
    /**
     * When a bloom core is broken, up to 220 random positions within 18 blocks horizontally are
     * sampled, and the collapse stops early after 110 removals, half the budget.
     */
    private static final int BLOOM_CORE_COLLAPSE_RADIUS = 18;
    private static final int BLOOM_CORE_COLLAPSE_BUDGET = 220;

    private static final int COMMAND_SEED_NODE_SPACING = 10;
    /**
     * Cap on relay nodes that the Blood Tide and World Heart pulse commands may seed in one call.
     */
    private static final int COMMAND_MAX_SEEDED_NODES = 16;

    /**
     * Snapshot of the strongest loaded altar in one level. gameTime and the two change versions
     * form the validity key; level, xp and altarPos describe the winner, with level 0 and a null
     * altarPos when no loaded altar qualifies.
     */
    private record DomainPowerCache(long gameTime,
                                    int domainVersion,
                                    int conquestVersion,
                                    int level,
                                    int xp,
                                    BlockPos altarPos) {
    }

    /**
     * Static-only holder; never instantiated.
     */
    private BlackBloodConquestHandler() {
    }

    // ============================================================
    // Commands
    // ============================================================

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Registers /blackblood roots, which lists root work, and /blackblood cancelroot <index>.
        // integer(1) makes Brigadier reject 0 and negative indexes before cancelRootCommand runs,
        // so the index it receives is at least 1.
        event.getDispatcher().register(Commands.literal("blackblood")
                .then(Commands.literal("roots")
                        .executes(context -> showRootsCommand(context.getSource())))
                .then(Commands.literal("cancelroot")
                        .then(Commands.argument("index", IntegerArgumentType.integer(1))
                                .executes(context -> cancelRootCommand(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "index")
                                )))));
    }

    /**
     * Players get the full list with clickable [Cancel] buttons. A non-player source such as the
     * server console only gets the count. Returns 1 as the Brigadier success count.
     */
    private static int showRootsCommand(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);
        ServerPlayer player = source.getEntity() instanceof ServerPlayer sp ? sp : null;

        if (player != null) {
            sendRootWorkList(player, conquest, true);
        } else {
            source.sendSuccess(() -> Component.literal("Black Blood roots: " + conquest.totalRootWorkCount()), false);
        }
        return 1;
    }

    private static int cancelRootCommand(CommandSourceStack source, int index) {
        // Only player sources are checked for Bloodfiend status; console and command-block sources
        // fail the instanceof test and go straight to cancelling.
        if (source.getEntity() instanceof ServerPlayer sp && !BloodfiendHandler.isBloodfiend(sp)) {
            source.sendFailure(Component.literal("Command refused: only Bloodfiends can command World Roots."));
            return 0;
        }
        ServerLevel level = source.getLevel();
        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);
        // The index follows the numbering of getRootWorkEntries, which is rebuilt on each call
        // with active roots first and pending launches after. A number shown earlier therefore
        // points at the same root only while neither collection has changed since.
        RootWorkEntry entry = getRootWorkEntry(conquest, index);

        if (entry == null) {
            source.sendFailure(Component.literal("No Black Blood root exists with number " + index + "."));
            return 0;
        }

        // Active roots are keyed by their current head block and pending launches by target chunk,
        // so each kind is removed through its own map; if either removal reports false, the player
        // gets a failure message.
        boolean removed = entry.active()
                ? conquest.removeRoot(entry.pos())
                : conquest.removePendingRootLaunch(entry.targetChunk());

        if (!removed) {
            source.sendFailure(Component.literal("That Black Blood root could not be cancelled."));
            return 0;
        }

        // The true flag also broadcasts the cancellation to operators, as sendSuccess does for
        // logged command output.
        source.sendSuccess(() -> Component.literal(
                "Cancelled Black Blood " + entry.kind() + " #" + index
                        + " targeting chunk " + entry.targetX() + ", " + entry.targetZ() + "."
        ), true);
        return 1;
    }

    // ============================================================
    // Static command cooldowns
    // ============================================================

    public static int markTargetCooldownTicks() {
        // Cooldowns in game ticks for the Bloodfiend commands below. At 20 ticks per second they
        // are 3 s for marking, 10 s for roots, 8 s for Blood Tide, 15 s for Siege Bloom, 30 s for
        // the heart pulse and 12 s for harvest. These methods only report the values; nothing in
        // this class checks them.
        return 60;
    }

    public static int rootCommandCooldownTicks() {
        return 200;
    }

    public static int bloodTideCooldownTicks() {
        return 160;
    }

    public static int bloomSiegeCooldownTicks() {
        return 300;
    }

    public static int worldHeartCommandCooldownTicks() {
        return 600;
    }

    public static int harvestCommandCooldownTicks() {
        return 240;
    }

    // ============================================================
    // Domain XP / domain level helpers
    // ============================================================

    private static boolean conquestEnabled(MoreskillsRaceConfig.BlackCommunion cfg) {
        // Conquest runs only when all five switches are on: the feature itself, block infection,
        // blood altars, passive altar spread and the conquest flag. Turning any one off stops the
        // level tick, the break hook, player sampling and every command below.
        return cfg.enabled.get()
                && cfg.blockInfectionEnabled.get()
                && cfg.bloodAltarEnabled.get()
                && cfg.altarPassiveSpreadEnabled.get()
                && cfg.conquestEnabled.get();
    }

    /**
     * Domain XP is the altar's lifetime totalBlood, with a negative value treated as 0, plus each
     * conquest counter times its configured weight. Each weight is floored at 0, and each sum
     * saturates at Integer.MAX_VALUE through safeAdd. The counters are level-wide, so every altar
     * gets the same bonus and altars differ only by their own blood. Example: totalBlood 500, 3
     * blooms at 100 each and 2 completed roots at 50 each give 500 + 300 + 100 = 900. A null altar
     * yields 0; a null conquest yields just the blood.
     */
    public static int getDomainXp(
            MoreskillsRaceConfig.BlackCommunion cfg,
            BlackBloodDomainData.AltarData altar,
            BlackBloodConquestData conquest
    ) {
        if (altar == null) return 0;

        int xp = Math.max(0, altar.totalBlood());

        if (conquest != null) {
            xp = safeAdd(xp, conquest.createdBlooms() * Math.max(0, cfg.domainXpPerBloom.get()));
            xp = safeAdd(xp, conquest.completedRoots() * Math.max(0, cfg.domainXpPerCompletedRoot.get()));
            xp = safeAdd(xp, conquest.baseBreaches() * Math.max(0, cfg.domainXpPerBaseBreach.get()));
            xp = safeAdd(xp, conquest.conqueredChunks() * Math.max(0, cfg.domainXpPerConqueredChunk.get()));
        }

        return xp;
    }

    /**
     * Scores one altar: its domain XP mapped to a level by getDomainLevelFromXp.
     */
    public static int getDomainLevel(
            MoreskillsRaceConfig.BlackCommunion cfg,
            BlackBloodDomainData.AltarData altar,
            BlackBloodConquestData conquest
    ) {
        return getDomainLevelFromXp(cfg, getDomainXp(cfg, altar, conquest));
    }

    /**
     * Checks the ten thresholds in ascending order and keeps the last one met, so the result is
     * the highest-numbered level whose threshold xp reaches. Levels 1-5 reuse the altar blood
     * thresholds, and levels 6-10 have their own. The result is capped at domainMaxLevel, with a
     * negative cap treated as 0. Example: thresholds of 100, 300 and 700 for levels 1-3 and xp 350
     * give level 2.
     */
    public static int getDomainLevelFromXp(MoreskillsRaceConfig.BlackCommunion cfg, int xp) {
        int level = 0;
        if (xp >= cfg.altarLevel1Blood.get()) level = 1;
        if (xp >= cfg.altarLevel2Blood.get()) level = 2;
        if (xp >= cfg.altarLevel3Blood.get()) level = 3;
        if (xp >= cfg.altarLevel4Blood.get()) level = 4;
        if (xp >= cfg.altarLevel5Blood.get()) level = 5;
        if (xp >= cfg.domainLevel6Xp.get()) level = 6;
        if (xp >= cfg.domainLevel7Xp.get()) level = 7;
        if (xp >= cfg.domainLevel8Xp.get()) level = 8;
        if (xp >= cfg.domainLevel9Xp.get()) level = 9;
        if (xp >= cfg.domainLevel10Xp.get()) level = 10;

        return Math.min(Math.max(0, cfg.domainMaxLevel.get()), level);
    }

    /**
     * Returns the XP threshold of the level after the given one, using the same thresholds as
     * getDomainLevelFromXp. A level of 10 or more returns -1, meaning there is no further
     * threshold. domainMaxLevel is not applied here.
     */
    public static int getNextDomainLevelXp(MoreskillsRaceConfig.BlackCommunion cfg, int level) {
        if (level < 1) return cfg.altarLevel1Blood.get();
        if (level < 2) return cfg.altarLevel2Blood.get();
        if (level < 3) return cfg.altarLevel3Blood.get();
        if (level < 4) return cfg.altarLevel4Blood.get();
        if (level < 5) return cfg.altarLevel5Blood.get();
        if (level < 6) return cfg.domainLevel6Xp.get();
        if (level < 7) return cfg.domainLevel7Xp.get();
        if (level < 8) return cfg.domainLevel8Xp.get();
        if (level < 9) return cfg.domainLevel9Xp.get();
        if (level < 10) return cfg.domainLevel10Xp.get();
        return -1;
    }

    /**
     * Returns the largest horizontal distance, truncated to whole blocks, from the given position
     * to the middle block of any active root's target chunk, or 0 when there are no roots; pending
     * launches are not considered. Example: from x 0, z 0 to chunk (2, 3), whose middle block is
     * at 40, 56, the distance is sqrt(1600 + 3136) ≈ 68.8, returned as 68.
     */
    public static int getBestKnownTargetDistanceBlocks(ServerLevel level, BlockPos from, BlackBloodConquestData conquest) {
        int best = 0;

        for (var entry : conquest.roots()) {
            ChunkPos target = new ChunkPos(entry.getValue().targetChunk());
            int dx = target.getMiddleBlockX() - from.getX();
            int dz = target.getMiddleBlockZ() - from.getZ();
            best = Math.max(best, (int) Math.sqrt(dx * dx + dz * dz));
        }

        return best;
    }

    /**
     * Finds the strongest loaded altar, reusing the cached snapshot when the time and both change
     * versions match. Altars that are unloaded, or whose block is no longer a blood altar, are
     * skipped. The winner has the highest level, ties go to the higher XP, and on a full tie the
     * first altar seen is kept. An altar at level 0 with 0 XP never wins, since it must beat the
     * starting 0/0. Example: A at level 4 with 900 XP and B at level 4 with 1200 XP picks B. An
     * empty result is cached too.
     */
    private static DomainPowerCache getDomainPower(
            ServerLevel level,
            BlackBloodDomainData domain,
            BlackBloodConquestData conquest,
            MoreskillsRaceConfig.BlackCommunion cfg
    ) {
        long time = level.getGameTime();
        DomainPowerCache cached = DOMAIN_POWER_CACHE.get(level);

        if (cached != null
                && cached.gameTime() == time
                && cached.domainVersion() == domain.getChangeVersion()
                && cached.conquestVersion() == conquest.getChangeVersion()) {
            return cached;
        }

        int bestLevel = 0;
        int bestXp = 0;
        BlockPos bestPos = null;

        for (var entry : domain.altars()) {
            BlockPos pos = entry.getKey();
            if (!level.isLoaded(pos) || !level.getBlockState(pos).is(ModBlocks.BLOOD_ALTAR.get())) continue;

            int xp = getDomainXp(cfg, entry.getValue(), conquest);
            int domainLevel = getDomainLevelFromXp(cfg, xp);

            if (domainLevel > bestLevel || (domainLevel == bestLevel && xp > bestXp)) {
                bestLevel = domainLevel;
                bestXp = xp;
                bestPos = pos;
            }
        }

        DomainPowerCache next = new DomainPowerCache(
                time,
                domain.getChangeVersion(),
                conquest.getChangeVersion(),
                bestLevel,
                bestXp,
                bestPos
        );

        DOMAIN_POWER_CACHE.put(level, next);
        return next;
    }

    /**
     * Level of the strongest loaded altar, or 0 when none qualifies; cheap to call several times
     * in one tick because of the cache.
     */
    private static int getBestDomainLevel(
            ServerLevel level,
            BlackBloodDomainData domain,
            BlackBloodConquestData conquest,
            MoreskillsRaceConfig.BlackCommunion cfg
    ) {
        return getDomainPower(level, domain, conquest, cfg).level();
    }

    /**
     * Returns the strongest loaded altar only when its level meets conquestRequiredDomainLevel,
     * with a negative setting treated as 0, and the altar is still registered in the domain data.
     * Otherwise it returns null, which the tick and break handlers use as their stop signal.
     */
    private static BlockPos getMainActiveAltar(ServerLevel level, BlackBloodDomainData data, MoreskillsRaceConfig.BlackCommunion cfg) {
        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);
        int requiredLevel = Math.max(0, cfg.conquestRequiredDomainLevel.get());
        DomainPowerCache power = getDomainPower(level, data, conquest, cfg);

        if (power.altarPos() == null || power.level() < requiredLevel) return null;
        BlackBloodDomainData.AltarData altar = data.getAltar(power.altarPos());
        return altar != null ? power.altarPos() : null;
    }

    // ============================================================
    // Main ticks
    // ============================================================

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs on every server player tick. Bloodfiends get their growth modifiers refreshed every
        // 100 ticks. Then, if conquest is on and the player's own tick counter hits the sampling
        // interval, the player's position and a base score are recorded in conquest memory.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;

        if (BloodfiendHandler.isBloodfiend(player) && player.tickCount % 100 == 0) {
            // Runs before the conquest check, so the growth modifiers stay in line with the stored
            // count even when conquest is disabled. It is keyed on each player's tickCount, so
            // players refresh at different moments.
            applyStoredGrowth(player);
        }

        if (!conquestEnabled(cfg)) return;
        // The interval is floored at 20 ticks, so a lower or zero setting still samples at most
        // once per second per player and never takes a modulo by zero.
        if (player.tickCount % Math.max(20, cfg.conquestPlayerMemoryInterval.get()) != 0) return;

        BlackBloodDomainData domain = BlackBloodDomainData.get(level);
        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);
        if (getMainActiveAltar(level, domain, cfg) == null) return;

        BlockPos playerPos = player.blockPosition();
        // Players outside any domain chunk, infected chunk, heart radius or conquest-anchor range
        // are not recorded, which keeps memory to areas the Black Blood already touches.
        if (!shouldSamplePlayerMemory(level, domain, conquest, playerPos, cfg)) return;

        // The score samples 27 blocks around the player (see fastArtificialBaseScore). The sample
        // stores the player id, position, score and game time in conquest memory.
        int baseScore = fastArtificialBaseScore(level, playerPos, Math.max(1, cfg.conquestBaseScanRadius.get()));
        conquest.recordPlayerSample(player.getUUID(), playerPos, baseScore, level.getGameTime());
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        // Each periodic stage below runs when game time is a multiple of its configured interval.
        // Every interval is floored at 1, so a zero or negative setting means every tick rather
        // than a modulo by zero.
        long time = level.getGameTime();
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!conquestEnabled(cfg)) return;

        BlackBloodDomainData domain = BlackBloodDomainData.get(level);
        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);

        // Pending roots are processed even when no main altar is active.
        if (time % Math.max(1, cfg.conquestRootTickInterval.get()) == 0L) {
            processPendingRootLaunches(level, domain, conquest, cfg);
        }

        // Everything after this needs a loaded altar at the required domain level. Without one,
        // roots stop moving and blooms stop ticking, but their recorded data is left as it is.
        BlockPos activeAltar = getMainActiveAltar(level, domain, cfg);
        if (activeAltar == null) return;

        if (time % Math.max(1, cfg.conquestRootTickInterval.get()) == 0L) {
            // New roots are launched before existing roots move, and both share the root interval.
            startWorldRoots(level, domain, conquest, cfg);
            tickWorldRoots(level, domain, conquest, cfg);
        }

        if (time % Math.max(1, cfg.conquestBloomTickInterval.get()) == 0L) {
            tickBlooms(level, domain, conquest, cfg);
        }

        if (time % Math.max(1, cfg.conquestHeartTickInterval.get()) == 0L) {
            // Evolution runs before the heart tick, so a heart placed in this pass is pulsed in
            // the same pass. prune receives the current time and the configured memory age,
            // floored at 20 ticks.
            tickWorldEvolution(level, domain, conquest, cfg);
            tickWorldHeart(level, domain, conquest, cfg);
            conquest.prune(time, Math.max(20L, cfg.conquestMemoryPruneTicks.get()));
        }
    }

    // ============================================================
    // Block breaker / interactions
    // ============================================================

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Handles block breaks. Only conquest blocks matter, and only while conquest is on and a
        // main altar is active.
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockState state = event.getState();
        if (!isConquestBlock(state)) return;

        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!conquestEnabled(cfg)) return;

        BlackBloodDomainData domain = BlackBloodDomainData.get(level);
        if (getMainActiveAltar(level, domain, cfg) == null) return;

        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);

        // Breaking a bloom core tears down the surrounding bloom instead of adding pressure;
        // collapseBloomCore does nothing if no bloom is recorded at that spot.
        if (state.is(ModBlocks.BLOOD_FLOWER_CORE.get())) {
            collapseBloomCore(level, domain, conquest, event.getPos(), cfg);
            return;
        }

        // Breaking any other conquest block adds the configured pressure at its position, with the
        // conquered threshold floored at 1. Nothing here lowers pressure, so breaking infected
        // blocks raises it.
        conquest.addInfectionPressure(event.getPos(), Math.max(0, cfg.conquestBlockBreakPressure.get()), Math.max(1, cfg.conquestConqueredThreshold.get()));
    }

    /**
     * Lets a Bloodfiend drink a bloom's stored blood, and returns true on every path, refusals
     * included. The amount drunk converts three ways: growth (amount / growth divisor), Bloodfiend
     * blood (amount / blood divisor, capped at the player's maximum and then synced), and heal,
     * spiritual and magicule restoration (amount times each multiplier). Both divisions give at
     * least 1.
     */
    public static boolean drainBloomPower(ServerPlayer player, BlockPos pos) {
        if (!BloodfiendHandler.isBloodfiend(player)) {
            player.displayClientMessage(Component.literal("Only Bloodfiends can drink from the Blood Flower.").withStyle(ChatFormatting.DARK_RED), true);
            return true;
        }

        ServerLevel level = player.serverLevel();
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);
        BlackBloodConquestData.BloomData bloom = conquest.getBloom(pos);

        if (bloom == null) {
            player.displayClientMessage(Component.literal("This flower has no stored conquest blood.").withStyle(ChatFormatting.DARK_RED), true);
            return true;
        }

        // Drinks the configured maximum (at least 1) or whatever is stored, whichever is smaller.
        // Example: a cap of 200 with 150 stored drinks 150; 0 or negative stored gives 0 and the
        // hollow message.
        int amount = Math.min(Math.max(1, cfg.conquestBloomDrainMaxBlood.get()), Math.max(0, bloom.storedBlood()));
        if (amount <= 0) {
            player.displayClientMessage(Component.literal("The flower is hollow.").withStyle(ChatFormatting.DARK_RED), true);
            return true;
        }

        conquest.setBloom(pos, bloom.withStoredBlood(bloom.storedBlood() - amount));
        // Example: 150 drunk with a growth divisor of 50 gives 3 growth. With a divisor of 400 the
        // result would be 0, which is raised to 1, so every successful drink grants at least one
        // point.
        addInfiniteGrowth(player, Math.max(1, amount / Math.max(1, cfg.conquestBloomGrowthDivisor.get())));
        BloodfiendData.addBlood(player, Math.max(1, amount / Math.max(1, cfg.conquestBloomBloodDivisor.get())), BloodfiendHandler.getMaxBlood(player));
        BloodfiendHandler.syncBlood(player);
        restore(player, amount * cfg.conquestBloomHealMultiplier.get(), amount * cfg.conquestBloomSpiritualMultiplier.get(), amount * cfg.conquestBloomMagiculeMultiplier.get());

        level.sendParticles(RED_BLOOD, player.getX(), player.getY() + player.getBbHeight() * 0.5D, player.getZ(), 30, 0.45D, 0.35D, 0.45D, 0.03D);
        level.playSound(null, player.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 0.9F, 0.55F);
        player.displayClientMessage(Component.literal("Black Blood Growth: " + player.getPersistentData().getInt(GROWTH_TAG)).withStyle(ChatFormatting.DARK_RED), true);
        return true;
    }

    /**
     * Grants growth from the recorded World Heart, based on level-wide conquest totals; only the
     * exact position stored as the heart counts, and refusals still return true. The gain is the
     * larger of the configured minimum and conquered chunks / 2 + blooms × 6 + breaches × 40.
     * Example: 100 chunks, 5 blooms and 2 breaches give 50 + 30 + 80 = 160, which also scales the
     * three restores.
     */
    public static boolean drainWorldHeartPower(ServerPlayer player, BlockPos pos) {
        if (!BloodfiendHandler.isBloodfiend(player)) {
            player.displayClientMessage(Component.literal("Only Bloodfiends can survive the World Heart.").withStyle(ChatFormatting.DARK_RED), true);
            return true;
        }

        ServerLevel level = player.serverLevel();
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);

        if (conquest.worldHeartPos() == null || !conquest.worldHeartPos().equals(pos)) {
            player.displayClientMessage(Component.literal("This is not the active World Heart.").withStyle(ChatFormatting.DARK_RED), true);
            return true;
        }

        int gain = Math.max(
                cfg.conquestWorldHeartMinGrowth.get(),
                conquest.conqueredChunks() / 2 + conquest.createdBlooms() * 6 + conquest.baseBreaches() * 40
        );

        addInfiniteGrowth(player, gain);
        restore(player, gain * cfg.conquestWorldHeartHealMultiplier.get(), gain * cfg.conquestWorldHeartSpiritualMultiplier.get(), gain * cfg.conquestWorldHeartMagiculeMultiplier.get());

        level.sendParticles(RED_BLOOD, player.getX(), player.getY() + player.getBbHeight() * 0.5D, player.getZ(), 90, 0.70D, 0.60D, 0.70D, 0.05D);
        level.playSound(null, player.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.60F, 0.45F);
        player.displayClientMessage(Component.literal("World Heart Growth: " + player.getPersistentData().getInt(GROWTH_TAG)).withStyle(ChatFormatting.DARK_RED), true);
        return true;
    }

    // ============================================================
    // Roots
    // ============================================================

    private static void startWorldRoots(ServerLevel level, BlackBloodDomainData domain, BlackBloodConquestData conquest, MoreskillsRaceConfig.BlackCommunion cfg) {
        // Launches at most one automatic root per call, toward the best remembered player-base
        // target. The guards run in this order: best domain level, root capacity, a target above
        // both heat minimums, no root already aimed at that chunk, a loaded qualifying altar,
        // target range, and that altar's own level.
        int bestDomainLevel = getBestDomainLevel(level, domain, conquest, cfg);
        if (bestDomainLevel < cfg.conquestRequiredDomainLevelForRoots.get()) return;

        int maxRoots = HARD_MAX_ACTIVE_ROOTS;
        if (conquest.totalRootWorkCount() >= maxRoots) return;

        var target = conquest.findBestPlayerBaseTarget(
                level.getGameTime(),
                cfg.conquestMinPlayerHeatTarget.get(),
                cfg.conquestMinBaseHeatTarget.get()
        );
        if (target == null) return;
        if (conquest.hasRootTargeting(target.chunk())) return;
        if (conquest.totalRootWorkCount() >= HARD_MAX_ACTIVE_ROOTS) return;

        // The launching altar can differ from the main altar: getBestWorldRootAltar ranks loaded
        // altars by level first, then by XP plus fuel.
        BlockPos altarPos = getBestWorldRootAltar(level, domain, conquest, cfg);
        if (altarPos == null) return;

        ChunkPos targetChunk = new ChunkPos(target.chunk());
        int dx = targetChunk.getMiddleBlockX() - altarPos.getX();
        int dz = targetChunk.getMiddleBlockZ() - altarPos.getZ();
        int distance = (int) Math.sqrt(dx * dx + dz * dz);
        // Distance from the launching altar to the target chunk's middle, horizontal and
        // truncated; the configured limit is floored at 16 blocks. Example: an altar at 0, 0 and
        // target chunk (10, 0), whose middle is at 168, 8, gives 168 blocks, which is refused if
        // the limit is 160.
        if (distance > Math.max(16, cfg.conquestRootMaxTargetDistanceBlocks.get())) return;

        BlackBloodDomainData.AltarData altar = domain.getAltar(altarPos);
        if (altar == null) return;

        // The per-altar requirement is floored at 1, unlike the best-level check above, so no root
        // launches from a level-0 altar even when the config allows 0.
        int rootLevel = getDomainLevel(cfg, altar, conquest);
        if (rootLevel < Math.max(1, cfg.conquestRequiredDomainLevelForRoots.get())) return;

        BlockPos start = getOrOpenRootStart(level, altarPos);
        if (start == null) return;

        // Flag 3 updates neighbours and sends the change to clients. The root is recorded only if
        // the block actually changed; target.baseLike() becomes its player-base flag, and
        // bloom-on-arrival is set to true.
        if (!level.setBlock(start, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3)) return;
        conquest.addRoot(start, altarPos, target.chunk(), target.baseLike(), true);
        // The start becomes a first-generation domain node, unless another node already sits
        // within 10 blocks.
        registerDomainNode(level, domain, altarPos, start, 1);

        level.sendParticles(BLACK_BLOOD, start.getX() + 0.5D, start.getY() + 0.5D, start.getZ() + 0.5D, 35, 0.45D, 0.25D, 0.45D, 0.03D);
        level.playSound(null, start, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.BLOCKS, 1.0F, 0.35F);
    }

    /**
     * Opens queued launches, at most four per call, in the order nextPendingRootLaunches returns
     * them; each entry is re-read by chunk key. A launch is dropped if it is older than the root
     * max age, if its altar block is gone or unregistered, or if the altar's level is too low. A
     * launch whose altar is unloaded, or that has no free start block, stays queued for a later
     * pass.
     */
    private static void processPendingRootLaunches(ServerLevel level, BlackBloodDomainData domain, BlackBloodConquestData conquest, MoreskillsRaceConfig.BlackCommunion cfg) {
        int processed = 0;
        int maxProcessed = Math.max(1, Math.min(4, HARD_MAX_ACTIVE_ROOTS));

        for (var entry : conquest.nextPendingRootLaunches(maxProcessed)) {
            if (processed >= maxProcessed) break;

            long targetChunk = entry.getKey();
            BlackBloodConquestData.PendingRootLaunch pending = conquest.getPendingRootLaunch(targetChunk);
            if (pending == null) continue;

            if (pending.age() > cfg.conquestRootMaxAge.get()) {
                conquest.removePendingRootLaunch(targetChunk);
                continue;
            }

            BlockPos altarPos = pending.altarPos();
            if (!level.isLoaded(altarPos)) continue;
            if (!level.getBlockState(altarPos).is(ModBlocks.BLOOD_ALTAR.get())) {
                conquest.removePendingRootLaunch(targetChunk);
                continue;
            }

            BlackBloodDomainData.AltarData altar = domain.getAltar(altarPos);
            if (altar == null) {
                conquest.removePendingRootLaunch(targetChunk);
                continue;
            }

            int rootLevel = getDomainLevel(cfg, altar, conquest);
            if (rootLevel < Math.max(1, cfg.conquestRequiredDomainLevelForRoots.get())) {
                conquest.removePendingRootLaunch(targetChunk);
                continue;
            }

            BlockPos start = getOrOpenRootStart(level, altarPos);
            if (start == null) continue;

            // Once a start exists, the launch leaves the queue and becomes an active root with its
            // player-base and bloom-on-arrival flags. decorateRootStep at progress 0 adds the
            // surface marker at once.
            conquest.removePendingRootLaunch(targetChunk);
            if (!level.setBlock(start, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3)) continue;

            conquest.addRoot(start, altarPos, pending.targetChunk(), pending.playerBaseTarget(), pending.bloomOnArrival());
            registerDomainNode(level, domain, altarPos, start, 1);
            decorateRootStep(level, conquest, start, 0, cfg);

            level.sendParticles(BLACK_BLOOD, start.getX() + 0.5D, start.getY() + 0.5D, start.getZ() + 0.5D, pending.bloomOnArrival() ? 54 : 36, 0.60D, 0.35D, 0.60D, 0.04D);
            level.playSound(null, start, pending.bloomOnArrival() ? SoundEvents.WITHER_SPAWN : SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.BLOCKS, 0.80F, 0.35F);
            // Only launches that became roots count toward the four per call; skipped and dropped
            // entries do not.
            processed++;
        }
    }

    /**
     * Moves active roots toward their targets. Roots are sorted by ascending progress, so the
     * least-advanced ones use the pass budget first, and only the first maxProcessed (at least 1)
     * are handled; each may crawl up to blocksPerRoot steps. A root dies at max age or when its
     * altar is unregistered, and it completes when arrival at its target area succeeds.
     */
    private static void tickWorldRoots(ServerLevel level, BlackBloodDomainData domain, BlackBloodConquestData conquest, MoreskillsRaceConfig.BlackCommunion cfg) {
        int processed = 0;
        int maxProcessed = Math.max(1, cfg.conquestMaxRootsProcessedPerTick.get());
        int blocksPerRoot = Math.max(1, cfg.conquestRootBlocksPerTick.get());

        var roots = conquest.nextRoots(Math.max(maxProcessed, HARD_MAX_ACTIVE_ROOTS));
        // nextRoots is asked for up to the hard cap, so the sort can choose the least-advanced
        // roots among all of them rather than among the first maxProcessed only.
        roots.sort(Comparator.comparingInt(entry -> entry.getValue().progress()));

        for (var entry : roots) {
            if (processed >= maxProcessed) break;
            // The budget is spent before any check, so roots that turn out to be missing or
            // expired still use a slot this pass.
            processed++;

            BlockPos originalKey = entry.getKey();
            BlackBloodConquestData.RootData root = conquest.getRoot(originalKey);
            if (root == null) continue;

            // Age advances once per pass whether or not the root moves, so a root frozen for lack
            // of fuel still expires at conquestRootMaxAge. The updated data is written back under
            // the same key.
            root = root.tickAge(root.altarPos());
            conquest.setRoot(originalKey, originalKey, root);

            if (root.age() > cfg.conquestRootMaxAge.get()) {
                conquest.removeRoot(originalKey);
                continue;
            }

            // A root's map key is its current head block. setRoot re-keys the root on each step,
            // so current follows the head, and the inner loop re-reads the data from the new key
            // every time.
            BlockPos current = originalKey;
            for (int moved = 0; moved < blocksPerRoot; moved++) {
                BlackBloodConquestData.RootData currentRoot = conquest.getRoot(current);
                if (currentRoot == null) break;

                BlackBloodDomainData.AltarData altar = domain.getAltar(currentRoot.altarPos());
                // A root whose altar is no longer registered is removed, even in the middle of a
                // crawl.
                if (altar == null) {
                    conquest.removeRoot(current);
                    break;
                }

                ChunkPos target = new ChunkPos(currentRoot.targetChunk());
                // Shifting right by 4 turns block coordinates into chunk coordinates, rounding
                // toward negative infinity for negative values.
                int currentChunkX = current.getX() >> 4;
                int currentChunkZ = current.getZ() >> 4;

                // Arrival is a square check: the head's chunk must be within the reach distance of
                // the target chunk on both axes. Example: with reach 1 and the head in chunk (5,
                // 5), target (6, 4) counts as arrived, while target (7, 5) does not.
                if (Math.abs(currentChunkX - target.x) <= cfg.conquestRootReachDistanceChunks.get()
                        && Math.abs(currentChunkZ - target.z) <= cfg.conquestRootReachDistanceChunks.get()) {
                    boolean arrived = false;

                    // Bloom-on-arrival roots burst into a full Blood Flower bloom.
                    if (currentRoot.bloomOnArrival()) {
                        BlockPos bloomPos = findBloomBurstPos(level, current);
                        if (bloomPos != null) {
                            placeBloodFlowerBloom(level, domain, conquest, currentRoot.altarPos(), bloomPos, currentRoot.playerBaseTarget(), cfg);
                            arrived = true;
                        }
                    } else {
                        // Ordinary roots blanket the arrival area in infected blocks instead of blooming.
                        arrived = rootArrivalNetwork(level, conquest, current, currentRoot.playerBaseTarget(), cfg) > 0;
                    }

                    // If arrival produces nothing (no bloom spot, or no infectable ground), the
                    // root stays where it is and tries again next pass. On success it counts as
                    // completed, breaches its target chunk, notifies the ecology handler and is
                    // removed. Either way, this root stops stepping for the pass.
                    if (arrived) {
                        conquest.incrementCompletedRoots(currentRoot.playerBaseTarget());
                        conquest.markChunkBreached(currentRoot.targetChunk());
                        BlackBloodEcologyHandler.onWorldRootCompleted(level, current, currentRoot.playerBaseTarget());
                        conquest.removeRoot(current);
                    }
                    break;
                }

                // Takes a greedy step toward the target chunk's middle. If no candidate works, a
                // random horizontal neighbour is tried, then a replaceable neighbour of that. The
                // crawl halts for this pass if the spot is unloaded or nothing fits.
                BlockPos next = findNextRootStep(level, current, target);
                if (next == null) {
                    Direction d = randomHorizontal(level);
                    next = current.relative(d);
                }
                if (next == null || !level.isLoaded(next)) break;
                if (!canReplaceForRoot(level, next)) {
                    next = findNearbyRootReplace(level, next);
                    if (next == null) break;
                }

                // Root cost model:
                // - every 16 progress steps needs one fuel pulse, the steps in between are free
                // - if there is not enough fuel, the root freezes instead of deleting itself
                boolean paidStep = currentRoot.progress() % ROOT_FUEL_STRIDE_BLOCKS != 0;
                // paidStep is true when progress is not a multiple of 16, and those steps are
                // free; the fuel branch runs when it is false. stepCost is floored at 1.
                int stepCost = Math.max(1, cfg.conquestRootStepCost.get());
                if (!paidStep) {
                    // ensureRootFuel may top the altar up from nearby blooms. If the altar still
                    // lacks stepCost, the root freezes here with its progress and data intact and
                    // retries on a later pass.
                    altar = ensureRootFuel(level, domain, conquest, currentRoot.altarPos(), stepCost, cfg);
                    if (altar == null || altar.fuelBlood() < stepCost) {
                        break;
                    }
                }

                // The block is placed before fuel is deducted, so a placement the world refuses
                // costs nothing.
                if (!level.setBlock(next, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3)) break;

                if (!paidStep) {
                    // Re-reads the altar, because ensureRootFuel may have written a boosted copy,
                    // and then deducts the cost with a floor of 0. altar is refreshed so the power
                    // lookup below sees the new values.
                    BlackBloodDomainData.AltarData latest = domain.getAltar(currentRoot.altarPos());
                    if (latest != null) {
                        domain.setAltar(currentRoot.altarPos(), latest.withFuelBlood(Math.max(0, latest.fuelBlood() - stepCost)));
                        altar = domain.getAltar(currentRoot.altarPos());
                    }
                }

                // Pressure per step is 8 plus the root altar's domain level, e.g. 14 for a level-6
                // altar; a missing altar gives just 8.
                int rootPower = altar == null ? 0 : getDomainLevel(cfg, altar, conquest);
                conquest.addInfectionPressure(next, 8 + rootPower, cfg.conquestConqueredThreshold.get());
                // On progress multiples of 20, the new block is offered as a domain node whose
                // generation grows with distance: progress 40 gives generation 1 + 40 / 20 = 3.
                // registerDomainNode still rejects it if another node lies within 10 blocks.
                if (currentRoot.progress() % 20 == 0) {
                    registerDomainNode(level, domain, currentRoot.altarPos(), next, 1 + currentRoot.progress() / Math.max(1, 20));
                }

                // Re-keys the root from the old head to the new block with progress advanced.
                // decorateRootStep still sees the progress from before this step, so markers fall
                // on progress 0, 10, 20 and so on.
                conquest.setRoot(current, next, currentRoot.advance(currentRoot.altarPos()));
                decorateRootStep(level, conquest, next, currentRoot.progress(), cfg);
                current = next;

                if (level.random.nextInt(3) == 0) {
                    level.sendParticles(BLACK_BLOOD, next.getX() + 0.5D, next.getY() + 0.5D, next.getZ() + 0.5D, 4, 0.25D, 0.15D, 0.25D, 0.01D);
                }
            }
        }
    }

    // ============================================================
    // Blooms
    // ============================================================

    private static void tickBlooms(ServerLevel level, BlackBloodDomainData domain, BlackBloodConquestData conquest, MoreskillsRaceConfig.BlackCommunion cfg) {
        // Ticks a bounded number of blooms. Each one gains stored blood scaled by tier, domain
        // power and local base heat, ages into higher tiers, produces and feeds blood to its main
        // altar, and at fixed ages seeds nodes, spreads infection and grows thorns.
        int bestPower = getBestDomainLevel(level, domain, conquest, cfg);
        // At most 6 + power / 2 blooms per pass, never more than exist, and at least 1. Example:
        // power 8 with 20 blooms gives 10; with 3 blooms it gives 3.
        int maxBlooms = Math.max(1, Math.min(6 + bestPower / 2, conquest.bloomCount()));
        int processed = 0;

        for (var entry : conquest.nextBlooms(maxBlooms)) {
            if (processed >= maxBlooms) break;

            BlockPos pos = entry.getKey();
            BlackBloodConquestData.BloomData bloom = conquest.getBloom(pos);
            if (bloom == null) continue;
            // Unloaded blooms are skipped without counting toward processed.
            if (!level.isLoaded(pos)) continue;

            processed++;
            // A recorded bloom whose core block is no longer there is forgotten.
            if (!level.getBlockState(pos).is(ModBlocks.BLOOD_FLOWER_CORE.get())) {
                conquest.removeBloom(pos);
                continue;
            }

            // Example: tier 1, power 6 and chunk base heat 5000 give 55 + 35 + 108 + 20 = 218,
            // which is passed to tick together with the configured storage cap.
            int bloodGain = 55 + bloom.tier() * 35 + bestPower * 18 + conquest.getChunkBaseHeat(pos) / 250;
            bloom = bloom.tick(bloodGain, cfg.conquestBloomMaxStoredBlood.get());

            // Tier 2 needs an age over 1200 and power 7 or more, while tier 3 needs only an age
            // over 2400, so a bloom that never reached tier 2 can jump straight to 3. Each upgrade
            // also grows extra root veins around the core.
            if (bloom.age() > 1_200 && bloom.tier() < 2 && bestPower >= 7) {
                bloom = bloom.withTier(2);
                reinforceBloomVeins(level, conquest, pos, 10, cfg);
            }
            if (bloom.age() > 2_400 && bloom.tier() < 3) {
                bloom = bloom.withTier(3);
                reinforceBloomVeins(level, conquest, pos, 14, cfg);
            }

            // Saved before the periodic effects below, which read tier and age from this updated
            // value.
            conquest.setBloom(pos, bloom);

            // On every fourth age value the bloom also generates new blood directly into its main
            // altar, apart from its stored blood.
            if (bloom.age() % 4 == 0) {
                generateBloomCoreBlood(level, domain, conquest, pos, bloom, bestPower, cfg);
            }

            conquest.addInfectionPressure(pos, 25 + bloom.tier() * 14 + bestPower * 3, cfg.conquestConqueredThreshold.get());

            // Feeding moves stored blood to the main altar on the configured age interval, floored
            // at 1.
            if (bloom.age() % Math.max(1, cfg.conquestBloomFeedInterval.get()) == 0) {
                feedBloomToMainAltar(level, domain, conquest, pos, bloom, cfg);
            }

            // The 200 and 600 milestones repeat on every multiple; at multiples of 600 both blocks
            // run, since 600 is also a multiple of 200.
            if (bloom.age() % 200 == 0) {
                seedDomainNodesAround(level, domain, conquest, bloom.mainAltarPos(), pos, 18 + bloom.tier() * 4, Math.min(16, 3 + bloom.tier() * 2 + bestPower / 3), 2 + bloom.tier());
            }
            if (bloom.age() % 600 == 0) {
                // Example: power 6, tier 2 and a configured spread of 40 give min(64 + 36, 40 + 32
                // + 36) = min(100, 108) = 100, which spreadBloomArea then caps at 96.
                int budget = Math.min(64 + bestPower * 6, cfg.conquestBloomSpreadBlocks.get() + bloom.tier() * 16 + bestPower * 6);
                spreadBloomArea(level, conquest, pos, budget, cfg);
                seedDomainNodesAround(level, domain, conquest, bloom.mainAltarPos(), pos, 22 + bloom.tier() * 5, Math.min(16, 5 + bloom.tier() * 3 + bestPower / 2), 2 + bloom.tier());
                growBloodThorns(level, conquest, pos, Math.min(5, 1 + bloom.tier() + bestPower / 4), cfg);
            }
        }
    }

    // ============================================================
    // World evolution / world heart
    // ============================================================

    private static void tickWorldEvolution(ServerLevel level, BlackBloodDomainData domain, BlackBloodConquestData conquest, MoreskillsRaceConfig.BlackCommunion cfg) {
        // Raises the world stage to power / 2, capped at 5, and never lowers it here. It also
        // places the World Heart near the strongest loaded root-capable altar once the best level
        // reaches the configured requirement and no heart exists.
        int bestPower = getBestDomainLevel(level, domain, conquest, cfg);
        BlockPos bestAltar = getBestWorldRootAltar(level, domain, conquest, cfg);
        if (bestAltar == null) return;

        int stage = Math.max(0, conquest.worldStage());
        // Example: power 7 gives target stage 3; power 11 or more still gives 5.
        int targetStage = Math.min(5, bestPower / 2);

        if (targetStage > stage) {
            conquest.setWorldStage(targetStage);
        }

        // After placement the stage becomes at least 6, or the configured heart stage if that is
        // higher, which is above the cap of 5 used by ordinary evolution.
        if (bestPower >= cfg.conquestWorldHeartRequiredDomainLevel.get() && conquest.worldHeartPos() == null) {
            BlockPos heartPos = findWorldHeartPos(level, bestAltar);
            if (heartPos != null) {
                placeWorldHeart(level, conquest, heartPos, cfg);
                conquest.setWorldStage(Math.max(cfg.conquestWorldHeartStage.get(), 6));
            }
        }
    }

    /**
     * Pulses the recorded World Heart: it spreads infection, seeds nodes, generates altar blood,
     * grows thorns and pods, and may open a root toward a player base. If the heart block is gone,
     * the record is cleared and the stage drops back to at most 5, so evolution can place a new
     * heart.
     */
    private static void tickWorldHeart(ServerLevel level, BlackBloodDomainData domain, BlackBloodConquestData conquest, MoreskillsRaceConfig.BlackCommunion cfg) {
        BlockPos heart = conquest.worldHeartPos();
        if (heart == null) return;
        if (!level.isLoaded(heart)) return;

        if (!level.getBlockState(heart).is(ModBlocks.BLOOD_WORLD_HEART_CORE.get())) {
            conquest.setWorldHeartPos(null);
            conquest.setWorldStage(Math.min(conquest.worldStage(), 5));
            return;
        }

        int bestPower = getBestDomainLevel(level, domain, conquest, cfg);
        // Example: power 8 gives min(config, 40 + 48) = 88 blocks, which is still under
        // spreadBloomArea's cap of 96.
        int heartSpread = Math.min(cfg.conquestWorldHeartSpreadBlocks.get(), 40 + bestPower * 6);
        spreadBloomArea(level, conquest, heart, heartSpread, cfg);

        // Finds the nearest registered altar by distance, loaded or not; heart blood and nodes go
        // to it rather than to the main altar.
        BlockPos mainAltar = getNearestAltarAny(domain, heart);
        if (mainAltar != null) {
            registerDomainNode(level, domain, mainAltar, heart, 4);
            seedDomainNodesAround(level, domain, conquest, mainAltar, heart, 28 + bestPower * 2, Math.min(16, 6 + bestPower), 4);
            generateWorldHeartBlood(level, domain, conquest, heart, mainAltar, bestPower, cfg);
        }
        growBloodThorns(level, conquest, heart, Math.min(6, 2 + bestPower / 3), cfg);
        spawnSanguinePods(level, conquest, heart, Math.min(4, 1 + bestPower / 4), cfg);

        var target = conquest.findBestPlayerBaseTarget(
                level.getGameTime(),
                Math.max(1, cfg.conquestMinPlayerHeatTarget.get() / 2),
                Math.max(1, cfg.conquestMinBaseHeatTarget.get() / 2)
        );
        // Heart roots use halved heat minimums (at least 1), so weaker targets qualify than for
        // altar roots. The start is dug under the heart, but the root belongs to the nearest
        // altar, and it is added through the four-argument addRoot, which does not pass a
        // bloom-on-arrival flag.
        if (target != null && conquest.totalRootWorkCount() < HARD_MAX_ACTIVE_ROOTS && !conquest.hasRootTargeting(target.chunk())) {
            BlockPos start = getOrOpenRootStart(level, heart);
            BlockPos altar = getNearestAltarAny(domain, heart);
            if (start != null && altar != null && level.setBlock(start, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3)) {
                conquest.addRoot(start, altar, target.chunk(), target.baseLike());
                registerDomainNode(level, domain, altar, start, 2);
            }
        }

        level.sendParticles(RED_BLOOD, heart.getX() + 0.5D, heart.getY() + 4.0D, heart.getZ() + 0.5D, 35 + bestPower * 4, 2.6D, 1.8D, 2.6D, 0.035D);
        if (level.random.nextInt(3) == 0) {
            level.playSound(null, heart, SoundEvents.RESPAWN_ANCHOR_AMBIENT, SoundSource.BLOCKS, 0.8F, 0.35F);
        }
    }

    /**
     * Turns level-wide conquest totals into fuel for one altar. networkYield is conquered chunks /
     * 5 + blooms × 2 + completed roots × 2 + breaches × 8, capped at 180, and 24 + power × 7 is
     * added to it. Example: power 8 with 100 chunks, 5 blooms, 4 roots and 2 breaches gives 24 +
     * 56 + (20 + 10 + 8 + 16) = 134.
     */
    private static void generateWorldHeartBlood(
            ServerLevel level,
            BlackBloodDomainData domain,
            BlackBloodConquestData conquest,
            BlockPos heart,
            BlockPos altarPos,
            int bestPower,
            MoreskillsRaceConfig.BlackCommunion cfg
    ) {
        int networkYield = conquest.conqueredChunks() / 5
                + conquest.createdBlooms() * 2
                + conquest.completedRoots() * 2
                + conquest.baseBreaches() * 8;
        int amount = 24 + bestPower * 7 + Math.min(180, Math.max(0, networkYield));
        int accepted = addGeneratedAltarBlood(domain, altarPos, amount, cfg);
        if (accepted > 0) {
            level.sendParticles(RED_BLOOD, heart.getX() + 0.5D, heart.getY() + 5.0D, heart.getZ() + 0.5D, 12 + bestPower, 1.6D, 1.2D, 1.6D, 0.018D);
        }
    }

    /**
     * Example: tier 2, power 6, chunk pressure 3000 and heat 1000 give 8 + 14 + 12 + min(24, 10 +
     * 2) = 46 blood for the main altar.
     */
    private static void generateBloomCoreBlood(
            ServerLevel level,
            BlackBloodDomainData domain,
            BlackBloodConquestData conquest,
            BlockPos bloomPos,
            BlackBloodConquestData.BloomData bloom,
            int bestPower,
            MoreskillsRaceConfig.BlackCommunion cfg
    ) {
        int localPressure = conquest.getChunkInfectionPressure(bloomPos);
        int localHeat = conquest.getChunkBaseHeat(bloomPos);
        int amount = 8 + bloom.tier() * 7 + bestPower * 2 + Math.min(24, localPressure / 300 + localHeat / 500);
        int accepted = addGeneratedAltarBlood(domain, bloom.mainAltarPos(), amount, cfg);
        if (accepted > 0) {
            level.sendParticles(RED_BLOOD, bloomPos.getX() + 0.5D, bloomPos.getY() + 1.2D, bloomPos.getZ() + 0.5D, 6 + bloom.tier() * 2, 0.50D, 0.45D, 0.50D, 0.012D);
        }
    }

    /**
     * Adds only as much as fits under altarMaxStoredBlood and returns that amount. The accepted
     * blood raises fuel, the lifetime total and the generated counter, and the altar level may
     * rise but never falls. Example: a cap of 5000 with fuel at 4950 accepts 50 of an offered 134.
     * A missing altar or a non-positive amount returns 0.
     */
    private static int addGeneratedAltarBlood(BlackBloodDomainData domain, BlockPos altarPos, int amount, MoreskillsRaceConfig.BlackCommunion cfg) {
        BlackBloodDomainData.AltarData altar = domain.getAltar(altarPos);
        if (altar == null || amount <= 0) return 0;
        int room = Math.max(0, cfg.altarMaxStoredBlood.get() - altar.fuelBlood());
        int accepted = Math.min(room, amount);
        if (accepted <= 0) return 0;
        int nextFuel = safeAdd(altar.fuelBlood(), accepted);
        int nextTotal = safeAdd(altar.totalBlood(), accepted);
        int nextLevel = Math.max(altar.level(), getAltarLevel(cfg, nextTotal));
        domain.setAltar(altarPos, new BlackBloodDomainData.AltarData(
                altar.owner(),
                nextFuel,
                nextTotal,
                nextLevel,
                safeAdd(altar.generatedBlood(), accepted),
                altar.domainKills()
        ));
        return accepted;
    }

    /**
     * Moves up to feedAmount × tier (tier floored at 1) of a bloom's stored blood to its main
     * altar. Fuel is clamped at the altar cap, while totalBlood and generatedBlood count the full
     * feed and the bloom loses the full feed. A full altar therefore still gains XP from feeding
     * but no fuel.
     */
    private static void feedBloomToMainAltar(ServerLevel level, BlackBloodDomainData domain, BlackBloodConquestData conquest, BlockPos bloomPos, BlackBloodConquestData.BloomData bloom, MoreskillsRaceConfig.BlackCommunion cfg) {
        BlackBloodDomainData.AltarData altar = domain.getAltar(bloom.mainAltarPos());
        if (altar == null) return;

        int feed = Math.min(bloom.storedBlood(), cfg.conquestBloomFeedAmount.get() * Math.max(1, bloom.tier()));
        if (feed <= 0) return;

        int nextFuel = Math.min(cfg.altarMaxStoredBlood.get(), altar.fuelBlood() + feed);
        int nextTotal = safeAdd(altar.totalBlood(), feed);
        int nextLevel = Math.max(altar.level(), getAltarLevel(cfg, nextTotal));
        domain.setAltar(bloom.mainAltarPos(), new BlackBloodDomainData.AltarData(
                altar.owner(),
                nextFuel,
                nextTotal,
                nextLevel,
                safeAdd(altar.generatedBlood(), feed),
                altar.domainKills()
        ));

        conquest.setBloom(bloomPos, bloom.withStoredBlood(bloom.storedBlood() - feed));
        level.sendParticles(RED_BLOOD, bloomPos.getX() + 0.5D, bloomPos.getY() + 1.5D, bloomPos.getZ() + 0.5D, 20, 0.6D, 0.45D, 0.6D, 0.025D);
    }

    // ============================================================
    // Placement / generation
    // ============================================================

    private static void placeBloodFlowerBloom(ServerLevel level, BlackBloodDomainData domain, BlackBloodConquestData conquest, BlockPos mainAltar, BlockPos pos, boolean playerBaseTarget, MoreskillsRaceConfig.BlackCommunion cfg) {
        // Builds a full bloom at pos. bestPower is the level of this one altar, computed from 0 XP
        // when the altar is unregistered. Player-base blooms get a larger clearing, more start
        // blood, a taller crown, more pods and thorns, a bigger burst spread and more nodes. Apart
        // from the core, every block is placed only where the replacement rules allow.
        int bestPower = getDomainLevel(cfg, domain.getAltar(mainAltar), conquest);
        // Clears only air and plants above pos (radius 5 and 8 blocks up for bases, 4 and 6
        // otherwise), leaving built blocks and block entities in place.
        clearSmallArea(level, pos, playerBaseTarget ? 5 : 4, playerBaseTarget ? 8 : 6);
        level.setBlock(pos, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState(), 3);
        // Start blood is the configured amount, multiplied by the base multiplier (at least 1)
        // only for player-base targets.
        conquest.addBloom(pos, mainAltar, playerBaseTarget, cfg.conquestBloomStartBlood.get() * (playerBaseTarget ? Math.max(1, cfg.conquestBaseBloomBloodMultiplier.get()) : 1));
        growBloomCrown(level, conquest, pos, playerBaseTarget ? 7 + bestPower / 2 : 5 + bestPower / 3, playerBaseTarget, cfg);
        spawnSanguinePods(level, conquest, pos, playerBaseTarget ? 8 + bestPower : 4 + bestPower / 2, cfg);
        growBloodThorns(level, conquest, pos, playerBaseTarget ? 8 + bestPower : 4 + bestPower / 2, cfg);
        // The burst spread adds 20 per level to the configured amount, but spreadBloomArea caps
        // any request at 96 blocks.
        spreadBloomArea(level, conquest, pos, (playerBaseTarget ? cfg.conquestBaseBloomBurstSpreadBlocks.get() : cfg.conquestBloomBurstSpreadBlocks.get()) + bestPower * 20, cfg);
        registerDomainNode(level, domain, mainAltar, pos, playerBaseTarget ? 3 : 2);
        seedDomainNodesAround(level, domain, conquest, mainAltar, pos, playerBaseTarget ? 28 : 20, Math.min(16, playerBaseTarget ? 12 + bestPower : 8 + bestPower / 2), playerBaseTarget ? 3 : 2);
        level.sendParticles(RED_BLOOD, pos.getX() + 0.5D, pos.getY() + 2.0D, pos.getZ() + 0.5D, playerBaseTarget ? 220 : 130, 3.0D, 1.8D, 3.0D, 0.08D);
        level.sendParticles(ParticleTypes.SCULK_SOUL, pos.getX() + 0.5D, pos.getY() + 2.2D, pos.getZ() + 0.5D, 65, 2.4D, 1.2D, 2.4D, 0.04D);
        level.playSound(null, pos, SoundEvents.WITHER_SPAWN, SoundSource.BLOCKS, 1.0F, 0.35F);
    }

    /**
     * Grows a stem of root blocks straight up from the core (10 for bases, 6 otherwise), a ring of
     * petals at the top of the stem, four straight roots sinking outward and size × 2 random
     * tendrils. Each block is placed only where the flower or root rules allow.
     */
    private static void growBloomCrown(ServerLevel level, BlackBloodConquestData conquest, BlockPos center, int size, boolean playerBaseTarget, MoreskillsRaceConfig.BlackCommunion cfg) {
        int stemHeight = playerBaseTarget ? 10 : 6;
        for (int y = 1; y <= stemHeight; y++) {
            BlockPos p = center.above(y);
            if (canReplaceForFlower(level, p)) {
                level.setBlock(p, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3);
                conquest.addInfectionPressure(p, 14, cfg.conquestConqueredThreshold.get());
            }
        }
        BlockPos crown = center.above(stemHeight);
        for (int x = -size; x <= size; x++) {
            for (int z = -size; z <= size; z++) {
                int dist = x * x + z * z;
                // The petals form an annulus: points with a squared distance between max(1, size /
                // 2) and size² are used, and points outside the diamond |x| + |z| <= size drop one
                // block. Example with size 7: (5, 4) has 41 <= 49 and 9 > 7, so it sits one block
                // below crown level.
                if (dist > size * size || dist < Math.max(1, size / 2)) continue;
                int yOffset = Math.abs(x) + Math.abs(z) <= size ? 0 : -1;
                BlockPos p = crown.offset(x, yOffset, z);
                if (canReplaceForFlower(level, p)) {
                    level.setBlock(p, ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState(), 3);
                    conquest.addInfectionPressure(p, 18, cfg.conquestConqueredThreshold.get());
                }
            }
        }
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            for (int i = 1; i <= size + 7; i++) {
                // Each straight root runs size + 7 blocks out and sinks one block per three, at
                // most four: step 9 is three blocks down, and step 12 and beyond are four down.
                BlockPos p = center.relative(dir, i).below(Math.min(4, i / 3));
                if (canReplaceForRoot(level, p)) {
                    level.setBlock(p, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3);
                    conquest.addInfectionPressure(p, 10, cfg.conquestConqueredThreshold.get());
                }
            }
        }
        // Tendrils start 2 to size + 1 blocks out and 1 to 4 blocks below the core, run 3 to size
        // + 2 blocks, and sink one block per step with a one-in-three chance.
        for (int i = 0; i < size * 2; i++) {
            Direction dir = randomHorizontal(level);
            int len = 3 + level.random.nextInt(Math.max(2, size));
            BlockPos start = center.relative(dir, 2 + level.random.nextInt(Math.max(2, size))).below(1 + level.random.nextInt(4));
            BlockPos p = start;
            for (int step = 0; step < len; step++) {
                p = p.relative(dir).below(level.random.nextInt(3) == 0 ? 1 : 0);
                if (canReplaceForRoot(level, p)) {
                    level.setBlock(p, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3);
                    conquest.addInfectionPressure(p, 12, cfg.conquestConqueredThreshold.get());
                }
            }
        }
    }

    /**
     * Builds the heart. It clears plants from a 21 × 21 area 18 blocks high, places and records
     * the core, then raises an 18-layer body, four 40-block roots, pods and thorns. Every placed
     * block adds heavy pressure: 90 in the body and 60 in the roots.
     */
    private static void placeWorldHeart(ServerLevel level, BlackBloodConquestData conquest, BlockPos center, MoreskillsRaceConfig.BlackCommunion cfg) {
        clearSmallArea(level, center, 10, 18);
        level.setBlock(center, ModBlocks.BLOOD_WORLD_HEART_CORE.get().defaultBlockState(), 3);
        conquest.setWorldHeartPos(center);

        for (int y = 1; y <= 18; y++) {
            // Body profile by layer: radius 5 for y 1-4, 8 for y 5-10, 6 for y 11-14 and 3 for y
            // 15-18.
            int radius = y < 5 ? 5 : (y < 11 ? 8 : (y < 15 ? 6 : 3));
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    int dist = x * x + z * z;
                    if (dist > radius * radius) continue;
                    // Inside the outer band (squared distance below r² - 10), only every third
                    // layer is filled, so the body is hollow with solid floors. Example: with r 8
                    // the band covers squared distances 54 to 64 on every layer.
                    if (dist < radius * radius - 10 && y % 3 != 0) continue;

                    BlockPos p = center.offset(x, y, z);
                    if (canReplaceForFlower(level, p)) {
                        // Petals go on non-floor layers away from the centre column (squared
                        // distance 5 or more); floor layers and the centre get root blocks.
                        BlockState state = y % 3 != 0 && dist >= 5
                                ? ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState()
                                : ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState();
                        level.setBlock(p, state, 3);
                        conquest.addInfectionPressure(p, 90, cfg.conquestConqueredThreshold.get());
                    }
                }
            }
        }

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            for (int i = 1; i <= 40; i++) {
                // The roots reach 40 blocks in each direction and sink one block per three, at
                // most ten.
                BlockPos p = center.relative(dir, i).below(Math.min(10, i / 3));
                if (canReplaceForRoot(level, p)) {
                    level.setBlock(p, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3);
                    conquest.addInfectionPressure(p, 60, cfg.conquestConqueredThreshold.get());
                }
            }
        }

        spawnSanguinePods(level, conquest, center, 12, cfg);
        growBloodThorns(level, conquest, center, 32, cfg);
        level.sendParticles(RED_BLOOD, center.getX() + 0.5D, center.getY() + 8.0D, center.getZ() + 0.5D, 800, 8.0D, 6.0D, 8.0D, 0.12D);
        level.playSound(null, center, SoundEvents.WITHER_SPAWN, SoundSource.BLOCKS, 1.5F, 0.28F);
    }

    /**
     * Spawns up to 12 pods, with the count clamped to 0-12. Each pod picks a random offset within
     * a square of half-width 3 to 12, finds ground within 8 blocks vertically, and stacks a root
     * stem and a petal cap with four root blocks around the stem.
     */
    private static void spawnSanguinePods(ServerLevel level, BlackBloodConquestData conquest, BlockPos center, int count, MoreskillsRaceConfig.BlackCommunion cfg) {
        int safeCount = Math.max(0, Math.min(12, count));
        for (int i = 0; i < safeCount; i++) {
            int radius = 3 + level.random.nextInt(10);
            int dx = level.random.nextInt(radius * 2 + 1) - radius;
            int dz = level.random.nextInt(radius * 2 + 1) - radius;
            // findGroundNear with a range returns the ground block itself, so the stem goes one
            // block above it.
            BlockPos p = findGroundNear(level, center.offset(dx, 0, dz), 8);
            if (p == null) continue;

            BlockPos stem = p.above();
            if (canReplaceForFlower(level, stem)) {
                level.setBlock(stem, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3);
                conquest.addInfectionPressure(stem, 20, cfg.conquestConqueredThreshold.get());
            }
            BlockPos cap = stem.above();
            if (canReplaceForFlower(level, cap)) {
                level.setBlock(cap, ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState(), 3);
                conquest.addInfectionPressure(cap, 18, cfg.conquestConqueredThreshold.get());
            }
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos side = stem.relative(dir);
                if (canReplaceForRoot(level, side)) {
                    level.setBlock(side, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3);
                    conquest.addInfectionPressure(side, 12, cfg.conquestConqueredThreshold.get());
                }
            }
        }
    }

    /**
     * Unlike the pods, the count is not clamped here; callers pass between 1 and 32. Each thorn
     * uses a random offset whose per-axis range is drawn between 4 and 17 blocks, stands on ground
     * found within 10 blocks vertically, and is a 2-6 block root column topped by a petal.
     */
    private static void growBloodThorns(ServerLevel level, BlackBloodConquestData conquest, BlockPos center, int count, MoreskillsRaceConfig.BlackCommunion cfg) {
        for (int i = 0; i < count; i++) {
            int side = 4 + level.random.nextInt(14);
            int dx = level.random.nextInt(side * 2 + 1) - side;
            int dz = level.random.nextInt(side * 2 + 1) - side;
            BlockPos base = findGroundNear(level, center.offset(dx, 0, dz), 10);
            if (base == null) continue;

            int height = 2 + level.random.nextInt(5);
            for (int y = 1; y <= height; y++) {
                BlockPos p = base.above(y);
                if (canReplaceForFlower(level, p)) {
                    level.setBlock(p, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3);
                    conquest.addInfectionPressure(p, 18, cfg.conquestConqueredThreshold.get());
                }
            }
            BlockPos tip = base.above(height + 1);
            if (canReplaceForFlower(level, tip)) {
                level.setBlock(tip, ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState(), 3);
                conquest.addInfectionPressure(tip, 24, cfg.conquestConqueredThreshold.get());
            }
        }
    }

    /**
     * Scans top-down from range above the guess to range below it and returns the first block that
     * can hold a flower with a replaceable space above, i.e. the highest such surface. Unlike the
     * two-argument overload, it returns the ground block itself rather than the space above.
     * Unloaded positions are skipped.
     */
    private static BlockPos findGroundNear(ServerLevel level, BlockPos guess, int range) {
        for (int y = range; y >= -range; y--) {
            BlockPos check = guess.offset(0, y, 0);
            if (!level.isLoaded(check)) continue;

            if (canHoldFlower(level, check) && canReplaceForFlower(level, check.above())) {
                return check;
            }
        }
        return null;
    }

    /**
     * Infects up to min(96, blocks) ground blocks in expanding rings around the centre. The radius
     * is sqrt(budget) + 8, clamped to 6-28, so a budget of 96 gives 17. Ring n has 8n sectors (at
     * least 8), and each sector tries seven heights from -3 to +3. Only successful infections
     * count toward the budget.
     */
    private static void spreadBloomArea(ServerLevel level, BlackBloodConquestData conquest, BlockPos center, int blocks, MoreskillsRaceConfig.BlackCommunion cfg) {
        int budget = Math.max(0, Math.min(96, blocks));
        if (budget <= 0) return;

        int radius = Math.max(6, Math.min(28, (int) Math.sqrt(Math.max(1, budget)) + 8));
        int placed = 0;

        int rings = Math.max(1, radius);
        // Rotates the starting sector by time and position. Example: game time 2000 and a centre
        // at x 10, z 3 give 100 + 310 + 51 = 461, and 461 mod 16 = 13.
        int seedSector = Math.floorMod((int) (level.getGameTime() / 20L) + center.getX() * 31 + center.getZ() * 17, 16);
        for (int ring = 1; ring <= rings && placed < budget; ring++) {
            int sectors = Math.max(8, ring * 8);

            for (int i = 0; i < sectors && placed < budget; i++) {
                int sector = Math.floorMod(i + seedSector, sectors);
                double angle = (Math.PI * 2.0D) * sector / sectors;
                int dx = (int) Math.round(Math.cos(angle) * ring);
                int dz = (int) Math.round(Math.sin(angle) * ring);

                for (int yOff = -3; yOff <= 3 && placed < budget; yOff++) {
                    BlockPos column = center.offset(dx, yOff, dz);
                    // Each column searches up to 12 blocks down and up for infectable ground;
                    // already infected blocks fail infectConquestBlock and use no budget.
                    BlockPos place = findInfectableGroundNear(level, column);
                    if (place == null) continue;
                    if (!infectConquestBlock(level, place)) continue;

                    conquest.addInfectionPressure(place, 12, cfg.conquestConqueredThreshold.get());
                    placed++;
                }
            }
        }
    }

    /**
     * Spreads infection around an arriving root, within radius 8 and 48 blocks for player bases or
     * radius 5 and 28 blocks otherwise; ring 0 is the centre column alone. Returns how many blocks
     * changed, and tickWorldRoots treats any positive count as arrival.
     */
    private static int rootArrivalNetwork(ServerLevel level, BlackBloodConquestData conquest, BlockPos center, boolean playerBaseTarget, MoreskillsRaceConfig.BlackCommunion cfg) {
        int placed = 0;
        int radius = playerBaseTarget ? 8 : 5;
        int budget = playerBaseTarget ? 48 : 28;

        for (int ring = 0; ring <= radius && placed < budget; ring++) {
            int sectors = ring == 0 ? 1 : Math.max(8, ring * 8);
            for (int i = 0; i < sectors && placed < budget; i++) {
                double angle = sectors == 1 ? 0.0D : (Math.PI * 2.0D) * i / sectors;
                int dx = sectors == 1 ? 0 : (int) Math.round(Math.cos(angle) * ring);
                int dz = sectors == 1 ? 0 : (int) Math.round(Math.sin(angle) * ring);

                for (int yOff = -2; yOff <= 2 && placed < budget; yOff++) {
                    BlockPos p = center.offset(dx, yOff, dz);
                    BlockPos place = findInfectableGroundNear(level, p);
                    if (place == null) continue;

                    // The center column gets a root block on top of the ground.
                    if (ring == 0 && canReplaceForRoot(level, place.above())) {
                        level.setBlock(place.above(), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3);
                        conquest.addInfectionPressure(place.above(), 24, cfg.conquestConqueredThreshold.get());
                        placed++;
                        continue;
                    }

                    if (!infectConquestBlock(level, place)) continue;
                    conquest.addInfectionPressure(place, playerBaseTarget ? 18 : 12, cfg.conquestConqueredThreshold.get());
                    placed++;
                }
            }
        }
        return placed;
    }

    /**
     * Records a sample only where conquest already matters: in a chunk meeting the domain biome
     * value, in a chunk with any infection pressure, within 128 blocks of the heart (squared
     * distance 16384), or within 96 blocks of a conquest anchor.
     */
    private static boolean shouldSamplePlayerMemory(ServerLevel level, BlackBloodDomainData domain, BlackBloodConquestData conquest, BlockPos pos, MoreskillsRaceConfig.BlackCommunion cfg) {
        if (domain.isDomainChunk(pos, cfg.domainBiomeChunkValueRequired.get())) return true;
        if (conquest.getChunkInfectionPressure(pos) > 0) return true;
        BlockPos heart = conquest.worldHeartPos();
        if (heart != null && heart.distSqr(pos) <= 128.0D * 128.0D) return true;
        return conquest.hasConquestAnchorNear(pos, 96);
    }

    /**
     * Quick test for built-up surroundings. It checks nine columns (the centre, four axis points
     * and four diagonals at the radius clamped to 2-8) at heights -2, 0 and +2, 27 samples in all,
     * and sums artificialBlockScore. It returns as soon as the sum reaches 240. Example: two glass
     * blocks at 12 each and a torch at 14 give 38.
     */
    private static int fastArtificialBaseScore(ServerLevel level, BlockPos center, int radius) {
        int score = 0;
        int clampRadius = Math.max(2, Math.min(8, radius));
        int[][] checks = new int[][]{{0, 0}, {clampRadius, 0}, {-clampRadius, 0}, {0, clampRadius}, {0, -clampRadius}, {clampRadius, clampRadius}, {clampRadius, -clampRadius}, {-clampRadius, clampRadius}, {-clampRadius, -clampRadius}};
        for (int[] check : checks) {
            for (int y = -2; y <= 2; y += 2) {
                BlockPos p = center.offset(check[0], y, check[1]);
                if (!level.isLoaded(p)) continue;
                BlockState state = level.getBlockState(p);
                score += artificialBlockScore(level, p, state);
                if (score >= 240) return score;
            }
        }
        return score;
    }

    /**
     * Scores one block by how artificial it looks, taking the first rule that matches: air 0, any
     * block entity 18, then tag and block lists worth 40, 12, 8, 35, 14, 12 and 6, and 0 for
     * anything else. Besides base scoring, any score above 0 marks a block that
     * canReplaceForFlower and clearSmallArea must leave alone.
     */
    private static int artificialBlockScore(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir()) return 0;
        BlockEntity be = level.getBlockEntity(pos);
        if (be != null) return 18;
        Block block = state.getBlock();
        if (state.is(BlockTags.BEDS)) return 40;
        if (state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS) || state.is(BlockTags.FENCES) || state.is(BlockTags.WALLS)) return 12;
        if (state.is(BlockTags.PLANKS) || state.is(BlockTags.WOODEN_STAIRS) || state.is(BlockTags.WOODEN_SLABS)) return 8;
        if (block == Blocks.CHEST || block == Blocks.TRAPPED_CHEST || block == Blocks.BARREL || block == Blocks.FURNACE || block == Blocks.BLAST_FURNACE || block == Blocks.SMOKER || block == Blocks.CRAFTING_TABLE || block == Blocks.ENCHANTING_TABLE || block == Blocks.ANVIL || block == Blocks.CHIPPED_ANVIL || block == Blocks.DAMAGED_ANVIL || block == Blocks.BREWING_STAND || block == Blocks.CAULDRON) return 35;
        if (block == Blocks.TORCH || block == Blocks.SOUL_TORCH || block == Blocks.LANTERN || block == Blocks.SOUL_LANTERN || block == Blocks.REDSTONE_TORCH || block == Blocks.GLOWSTONE || block == Blocks.SEA_LANTERN) return 14;
        if (block == Blocks.GLASS || block == Blocks.GLASS_PANE || block == Blocks.IRON_DOOR || block == Blocks.IRON_TRAPDOOR || block == Blocks.IRON_BARS) return 12;
        if (block == Blocks.COBBLESTONE || block == Blocks.STONE_BRICKS || block == Blocks.BRICKS || block == Blocks.DEEPSLATE_BRICKS || block == Blocks.POLISHED_DEEPSLATE || block == Blocks.SMOOTH_STONE || block == Blocks.OAK_STAIRS || block == Blocks.COBBLESTONE_STAIRS || block == Blocks.STONE_BRICK_STAIRS) return 6;
        return 0;
    }

    // ============================================================
    // Position / block helpers
    // ============================================================

    private static BlockPos findNextRootStep(ServerLevel level, BlockPos from, ChunkPos target) {
        // Builds six candidates from the step direction toward the target chunk's middle, each
        // axis -1, 0 or +1 via Integer.compare: diagonal, x only, z only, diagonal one block up or
        // down at random, straight below and straight above. They are ordered by horizontal
        // squared distance to the target and each is depth-adjusted; the first replaceable result
        // wins. Example: a head at 0, 40, 0 heading for 40, 56 tries 1, 1 first.
        int targetX = target.getMiddleBlockX();
        int targetZ = target.getMiddleBlockZ();
        int stepX = Integer.compare(targetX, from.getX());
        int stepZ = Integer.compare(targetZ, from.getZ());

        java.util.List<BlockPos> options = new ArrayList<>();
        options.add(from.offset(stepX, 0, stepZ));
        options.add(from.offset(stepX, 0, 0));
        options.add(from.offset(0, 0, stepZ));
        options.add(from.offset(stepX, level.random.nextBoolean() ? 1 : -1, stepZ));
        options.add(from.below());
        options.add(from.above());

        // List.sort is stable, so candidates with equal distance, such as below and above, keep
        // their insertion order.
        options.sort(Comparator.comparingDouble(pos -> {
            double dx = pos.getX() - targetX;
            double dz = pos.getZ() - targetZ;
            return dx * dx + dz * dz;
        }));

        for (BlockPos option : options) {
            BlockPos p = adjustRootDepth(level, option);
            if (p == null) continue;
            if (canReplaceForRoot(level, p)) return p;
        }
        return null;
    }

    /**
     * Clamps the height into [minBuildHeight + 6, min(maxBuildHeight - 12, 54)], then searches up
     * to 6 blocks down and up from there, down first at each distance. This keeps roots at or
     * below height 54: a candidate at 70 moves to 54, and one at -70 in a world starting at -64
     * moves to -58.
     */
    private static BlockPos adjustRootDepth(ServerLevel level, BlockPos candidate) {
        int minY = level.getMinBuildHeight() + 6;
        int naturalGroundHint = Math.min(level.getMaxBuildHeight() - 12, 54);
        int y = Math.max(minY, Math.min(naturalGroundHint, candidate.getY()));
        BlockPos base = new BlockPos(candidate.getX(), y, candidate.getZ());

        for (int dy = 0; dy <= 6; dy++) {
            BlockPos down = base.below(dy);
            if (level.isLoaded(down) && canReplaceForRoot(level, down)) return down;

            BlockPos up = base.above(dy);
            if (level.isLoaded(up) && canReplaceForRoot(level, up)) return up;
        }
        return null;
    }

    /**
     * Searches square shells of radius 0 to 5 at each depth from 1 to 18 below the altar,
     * shallowest depth first and nearest shell first within a depth; the Math.abs test keeps only
     * the perimeter of each square.
     */
    private static BlockPos findRootStart(ServerLevel level, BlockPos altarPos) {
        for (int depth = 1; depth <= 18; depth++) {
            for (int r = 0; r <= 5; r++) {
                for (int x = -r; x <= r; x++) {
                    for (int z = -r; z <= r; z++) {
                        if (Math.abs(x) != r && Math.abs(z) != r) continue;
                        BlockPos p = altarPos.offset(x, -depth, z);
                        if (!level.isLoaded(p)) continue;
                        if (canReplaceForRoot(level, p)) return p;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds a root start below the altar: first in the normal cellar shell, then in a wider and deeper
     * search around it. Returns null if the altar is unloaded or no replaceable block is found.
     */
    private static BlockPos getOrOpenRootStart(ServerLevel level, BlockPos altarPos) {
        // An unloaded altar returns null at once, so the commands can queue the launch instead.
        if (!level.isLoaded(altarPos)) return null;

        BlockPos normal = findRootStart(level, altarPos);
        if (normal != null) return normal;

        // The second pass starts at depth 2 and also reaches shells of radius 6 and 7 and depths
        // 19 and 20, which the first search never checks.
        for (int depth = 2; depth <= 20; depth++) {
            for (int r = 0; r <= 7; r++) {
                for (int x = -r; x <= r; x++) {
                    for (int z = -r; z <= r; z++) {
                        if (Math.abs(x) != r && Math.abs(z) != r) continue;
                        BlockPos p = altarPos.offset(x, -depth, z);
                        if (!level.isLoaded(p)) continue;
                        if (canReplaceForRoot(level, p)) return p;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Prefers the space just above the nearest infectable ground under the player. Otherwise it
     * scans square shells up to radius 6, at heights -4 to +4, for any root-replaceable block.
     */
    private static BlockPos getOrOpenBloodTideStart(ServerLevel level, BlockPos center) {
        BlockPos ground = findInfectableGroundNear(level, center);
        if (ground != null && level.isLoaded(ground.above()) && canReplaceForRoot(level, ground.above())) {
            return ground.above();
        }

        for (int r = 0; r <= 6; r++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (Math.abs(x) != r && Math.abs(z) != r) continue;
                    for (int y = -4; y <= 4; y++) {
                        BlockPos p = center.offset(x, y, z);
                        if (!level.isLoaded(p)) continue;
                        if (canReplaceForRoot(level, p)) return p;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Climbs up to 79 blocks above the root for an air block that stands on flower-holding ground
     * and has air above it; an unloaded block aborts with null. If none is found, it falls back to
     * the space above ground within 12 blocks vertically of the root.
     */
    private static BlockPos findBloomBurstPos(ServerLevel level, BlockPos rootPos) {
        for (int up = 0; up < 80; up++) {
            BlockPos check = rootPos.above(up);
            if (!level.isLoaded(check)) return null;
            if (!level.getBlockState(check).isAir()) continue;

            BlockPos below = check.below();
            if (!canHoldFlower(level, below)) continue;
            if (!level.getBlockState(check.above()).isAir()) continue;
            return check;
        }
        return findGroundNear(level, rootPos);
    }

    /**
     * Tries squares of half-width 8 to 32 in steps of 4, sampling every fourth block, and returns
     * the first spot above ground with two air blocks. Each larger square repeats the points of
     * the smaller ones, so inner points are checked again.
     */
    private static BlockPos findWorldHeartPos(ServerLevel level, BlockPos altarPos) {
        for (int radius = 8; radius <= 32; radius += 4) {
            for (int x = -radius; x <= radius; x += 4) {
                for (int z = -radius; z <= radius; z += 4) {
                    BlockPos check = altarPos.offset(x, 0, z);
                    BlockPos ground = findGroundNear(level, check);
                    if (ground == null) continue;

                    BlockPos pos = ground;
                    if (!level.isLoaded(pos)) continue;
                    if (!level.getBlockState(pos).isAir()) continue;
                    if (!level.getBlockState(pos.above()).isAir()) continue;
                    return pos;
                }
            }
        }
        return null;
    }

    /**
     * Returns the nearest infectable block itself, checking down before up at each distance up to
     * 12; at distance 0 the start is checked twice.
     */
    private static BlockPos findInfectableGroundNear(ServerLevel level, BlockPos start) {
        if (!level.isLoaded(start)) return null;
        for (int dy = 0; dy <= 12; dy++) {
            BlockPos down = start.below(dy);
            if (level.isLoaded(down) && canReplaceInfection(level, down, level.getBlockState(down))) return down;
            BlockPos up = start.above(dy);
            if (level.isLoaded(up) && canReplaceInfection(level, up, level.getBlockState(up))) return up;
        }
        return null;
    }

    /**
     * Returns the space above the ground, not the ground itself: the first flower-holding block,
     * checked down before up at each distance up to 12, whose block above is air.
     */
    private static BlockPos findGroundNear(ServerLevel level, BlockPos start) {
        if (!level.isLoaded(start)) return null;
        for (int dy = 0; dy <= 12; dy++) {
            BlockPos down = start.below(dy);
            if (canHoldFlower(level, down) && level.getBlockState(down.above()).isAir()) return down.above();
            BlockPos up = start.above(dy);
            if (canHoldFlower(level, up) && level.getBlockState(up.above()).isAir()) return up.above();
        }
        return null;
    }

    /**
     * Checks the six neighbours in Direction.values() order: down, up, north, south, west, east.
     */
    private static BlockPos findNearbyRootReplace(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            if (!level.isLoaded(n)) continue;
            if (canReplaceForRoot(level, n)) return n;
        }
        return null;
    }

    /**
     * Replaces one natural block with its infected form. It fails on unloaded, already-conquest,
     * altar or non-infectable blocks, and the boolean lets callers count only real changes.
     */
    private static boolean infectConquestBlock(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (isConquestBlock(state) || state.is(ModBlocks.BLOOD_ALTAR.get())) return false;
        if (!canReplaceInfection(level, pos, state)) return false;
        level.setBlock(pos, getInfectedState(state), 3);
        return true;
    }

    /**
     * Roots may take air or any infectable natural block, but never conquest blocks or the altar.
     */
    private static boolean canReplaceForRoot(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (isConquestBlock(state) || state.is(ModBlocks.BLOOD_ALTAR.get())) return false;
        if (state.isAir()) return true;
        return canReplaceInfection(level, pos, state);
    }

    /**
     * Flower parts may take air, clearable plants, or infectable blocks that score 0 as
     * artificial; conquest blocks and the altar are never replaced.
     */
    private static boolean canReplaceForFlower(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (isConquestBlock(state) || state.is(ModBlocks.BLOOD_ALTAR.get())) return false;
        if (state.isAir()) return true;
        if (isClearablePlant(state)) return true;
        return canReplaceInfection(level, pos, state) && artificialBlockScore(level, pos, state) <= 0;
    }

    /**
     * Block entities and the listed unbreakable or technical blocks are always protected.
     * Otherwise only plants and natural terrain are infectable: logs, leaves, dirt, sand,
     * overworld and nether base stone, grass, gravel, clay, mud, moss, netherrack, soul sand and
     * soul soil. Anything outside these lists is left alone.
     */
    private static boolean canReplaceInfection(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.hasBlockEntity() || level.getBlockEntity(pos) != null) return false;
        if (state.is(Blocks.BEDROCK) || state.is(Blocks.END_PORTAL_FRAME) || state.is(Blocks.END_PORTAL) || state.is(Blocks.NETHER_PORTAL) || state.is(Blocks.COMMAND_BLOCK) || state.is(Blocks.CHAIN_COMMAND_BLOCK) || state.is(Blocks.REPEATING_COMMAND_BLOCK) || state.is(Blocks.BARRIER) || state.is(Blocks.STRUCTURE_BLOCK) || state.is(Blocks.JIGSAW)) return false;
        if (isClearablePlant(state)) return true;
        Block b = state.getBlock();
        return state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.is(BlockTags.DIRT) || state.is(BlockTags.SAND) || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER) || state.is(Blocks.GRASS_BLOCK) || b == Blocks.GRAVEL || b == Blocks.CLAY || b == Blocks.MUD || b == Blocks.MOSS_BLOCK || b == Blocks.NETHERRACK || b == Blocks.SOUL_SAND || b == Blocks.SOUL_SOIL;
    }

    /**
     * Ground that can carry a flower part: loaded, not air, without a block entity, and with a
     * sturdy top face.
     */
    private static boolean canHoldFlower(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && !state.hasBlockEntity() && state.isFaceSturdy(level, pos, Direction.UP);
    }

    /**
     * Plants and snow layers that may be cleared or overwritten without counting as built blocks.
     */
    private static boolean isClearablePlant(BlockState state) {
        Block b = state.getBlock();
        return state.is(BlockTags.FLOWERS) || b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN || b == Blocks.LARGE_FERN || b == Blocks.DEAD_BUSH || b == Blocks.VINE || b == Blocks.SNOW || b == Blocks.SEAGRASS || b == Blocks.TALL_SEAGRASS;
    }

    /**
     * Every block type this system produces. These are never re-infected or overwritten, and only
     * these trigger the break hook.
     */
    private static boolean isConquestBlock(BlockState state) {
        return state.is(ModBlocks.BLACK_BLOOD_MIRE.get()) || state.is(ModBlocks.INFECTED_GRASS.get()) || state.is(ModBlocks.INFECTED_DIRT.get()) || state.is(ModBlocks.INFECTED_WOOD.get()) || state.is(ModBlocks.INFECTED_LEAVES.get()) || state.is(ModBlocks.BLOOD_FLOWER_ROOT.get()) || state.is(ModBlocks.BLOOD_FLOWER_PETAL.get()) || state.is(ModBlocks.BLOOD_FLOWER_CORE.get()) || state.is(ModBlocks.BLOOD_WORLD_HEART_CORE.get());
    }

    /**
     * Order matters: the grass block is also in the vanilla dirt tag, so it is checked before DIRT
     * in order to become infected grass rather than infected dirt. Anything not matched, such as
     * stone, sand, gravel or plants, becomes black blood mire.
     */
    private static BlockState getInfectedState(BlockState oldState) {
        if (oldState.is(BlockTags.LEAVES)) return ModBlocks.INFECTED_LEAVES.get().defaultBlockState();
        if (oldState.is(BlockTags.LOGS)) return ModBlocks.INFECTED_WOOD.get().defaultBlockState();
        if (oldState.is(Blocks.GRASS_BLOCK)) return ModBlocks.INFECTED_GRASS.get().defaultBlockState();
        if (oldState.is(BlockTags.DIRT)) return ModBlocks.INFECTED_DIRT.get().defaultBlockState();
        return ModBlocks.BLACK_BLOOD_MIRE.get().defaultBlockState();
    }

    /**
     * Clears plants in a box from the centre's height up to height blocks above it; air is
     * rewritten as air, and block entities and anything with an artificial score are skipped.
     * Solid terrain is never removed here.
     */
    private static void clearSmallArea(ServerLevel level, BlockPos center, int radius, int height) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = 0; y <= height; y++) {
                    BlockPos p = center.offset(x, y, z);
                    if (!level.isLoaded(p)) continue;
                    BlockState state = level.getBlockState(p);
                    if (state.hasBlockEntity()) continue;
                    if (artificialBlockScore(level, p, state) > 0) continue;
                    if (isClearablePlant(state) || state.isAir()) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
    }

    // ============================================================
    // Bloodfiend commands
    // ============================================================

    public static boolean commandMarkConquestTarget(ServerPlayer player, BlockPos target) {
        // Records a commanded target in conquest memory without launching anything. The values
        // passed are 120 and the quick base score plus 600 (never below 400), so even bare ground
        // is recorded with 600.
        if (!BloodfiendHandler.isBloodfiend(player)) {
            player.displayClientMessage(Component.literal("Command refused: only Bloodfiends can command the Black Blood.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        ServerLevel level = player.serverLevel();
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!conquestEnabled(cfg)) {
            player.displayClientMessage(Component.literal("Command refused: conquest is disabled or one required infection setting is off.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);
        int baseScore = fastArtificialBaseScore(level, target, Math.max(1, cfg.conquestBaseScanRadius.get()));
        conquest.recordCommandTarget(target, 120, Math.max(400, baseScore + 600), level.getGameTime());

        level.sendParticles(BLACK_BLOOD, target.getX() + 0.5D, target.getY() + 1.0D, target.getZ() + 0.5D, 24, 1.0D, 0.6D, 1.0D, 0.03D);
        player.displayClientMessage(Component.literal("Command accepted: conquest target marked at chunk " + new ChunkPos(target).x + ", " + new ChunkPos(target).z).withStyle(ChatFormatting.DARK_RED), true);
        return true;
    }

    /**
     * Opens a player-base World Root from the strongest altar toward the target chunk, without
     * bloom on arrival. Checks run in this order: Bloodfiend, conquest enabled, root capacity, a
     * qualifying altar (loaded or not), range from that altar to the target block (floored at 16),
     * no root already on that chunk, and the altar still registered. The target is recorded before
     * the launch, so memory keeps it however the launch turns out.
     */
    public static boolean commandRootTunnel(ServerPlayer player, BlockPos target) {
        if (!BloodfiendHandler.isBloodfiend(player)) {
            player.displayClientMessage(Component.literal("Command refused: only Bloodfiends can command World Roots.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        ServerLevel level = player.serverLevel();
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!conquestEnabled(cfg)) {
            player.displayClientMessage(Component.literal("Command refused: conquest is disabled or one required infection setting is off.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        // Opening a commanded root costs no blood. If the altar chunk is unloaded or the start is
        // blocked, the order is queued instead. The moving root spends blood only while crawling;
        // unfueled roots freeze and retry fuel later.
        BlackBloodDomainData domain = BlackBloodDomainData.get(level);
        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);
        if (conquest.totalRootWorkCount() >= HARD_MAX_ACTIVE_ROOTS) {
            sendRootCapacityMessage(player, conquest);
            return false;
        }

        BlockPos altarPos = getBestWorldRootAltarForCommand(level, domain, conquest, cfg);
        if (altarPos == null) {
            player.displayClientMessage(Component.literal("Command refused: no strong enough altar can hear the World Root command. Raise the domain level first.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        int dx = target.getX() - altarPos.getX();
        int dz = target.getZ() - altarPos.getZ();
        int distance = (int) Math.sqrt(dx * dx + dz * dz);
        if (distance > Math.max(16, cfg.conquestRootMaxTargetDistanceBlocks.get())) {
            player.displayClientMessage(Component.literal("Command refused: target is beyond root command range: " + distance + " blocks.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        long targetChunk = ChunkPos.asLong(target);
        if (conquest.hasRootTargeting(targetChunk)) {
            player.displayClientMessage(Component.literal("Command refused: a World Root is already hunting that chunk.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        BlackBloodDomainData.AltarData altar = domain.getAltar(altarPos);
        if (altar == null) {
            player.displayClientMessage(Component.literal("Command refused: the chosen altar vanished before the World Root could answer.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        conquest.recordCommandTarget(target, 80, 800, level.getGameTime());

        // An unloaded altar cannot be dug under yet, so the launch is queued, and
        // processPendingRootLaunches opens it once the chunk loads. A false return from
        // addPendingRootLaunch is reported as an already-queued chunk.
        if (!level.isLoaded(altarPos)) {
            if (!conquest.addPendingRootLaunch(altarPos, targetChunk, true, false)) {
                player.displayClientMessage(Component.literal("Command refused: a World Root is already queued for that chunk.").withStyle(ChatFormatting.DARK_RED), true);
                return false;
            }
            player.displayClientMessage(Component.literal("Command accepted: World Root queued for free. It will open when the altar chunk loads, then spend blood only while crawling.").withStyle(ChatFormatting.DARK_RED), true);
            return true;
        }

        // A blocked start is queued the same way and retried on each pending pass.
        BlockPos start = getOrOpenRootStart(level, altarPos);
        if (start == null) {
            if (!conquest.addPendingRootLaunch(altarPos, targetChunk, true, false)) {
                player.displayClientMessage(Component.literal("Command refused: a World Root is already queued for that chunk.").withStyle(ChatFormatting.DARK_RED), true);
                return false;
            }
            player.displayClientMessage(Component.literal("Command accepted: World Root queued for free. The altar area is too blocked right now, so it will retry when the chunk updates.").withStyle(ChatFormatting.DARK_RED), true);
            return true;
        }

        if (!level.setBlock(start, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3)) {
            player.displayClientMessage(Component.literal("Command refused: the World Root start could not be placed.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        // Player-base flag true and bloom-on-arrival false: this root ends in an infection
        // network, not a bloom.
        conquest.addRoot(start, altarPos, targetChunk, true, false);
        registerDomainNode(level, domain, altarPos, start, 1);
        level.sendParticles(BLACK_BLOOD, start.getX() + 0.5D, start.getY() + 0.5D, start.getZ() + 0.5D, 36, 0.5D, 0.3D, 0.5D, 0.035D);
        level.playSound(null, start, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.BLOCKS, 0.9F, 0.35F);
        player.displayClientMessage(Component.literal("Command accepted: World Root opened for free. It will spend altar or bloom blood only while crawling.").withStyle(ChatFormatting.DARK_RED), true);
        return true;
    }

    /**
     * Infects ground around the player and seeds relay nodes bound to an altar, with no root and
     * no fuel cost. The altar is the strongest command-capable one, or failing that the nearest
     * registered altar of any level.
     */
    public static boolean commandBloodTide(ServerPlayer player, int blocks) {
        if (!BloodfiendHandler.isBloodfiend(player)) {
            player.displayClientMessage(Component.literal("Command refused: only Bloodfiends can command a Blood Tide.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        ServerLevel level = player.serverLevel();
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!conquestEnabled(cfg)) {
            player.displayClientMessage(Component.literal("Command refused: conquest is disabled or one required infection setting is off.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        // Blood Tide is free to command; it does not draw from the altar fuel pool.
        BlackBloodDomainData domain = BlackBloodDomainData.get(level);
        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);
        BlockPos altarPos = getBestWorldRootAltarForCommand(level, domain, conquest, cfg);
        if (altarPos == null) altarPos = getNearestAltarAny(domain, player.blockPosition());
        if (altarPos == null || domain.getAltar(altarPos) == null) {
            player.displayClientMessage(Component.literal("Command refused: Blood Tide needs at least one registered altar to bind relay nodes.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        BlockPos start = getOrOpenBloodTideStart(level, player.blockPosition());
        if (start == null) {
            player.displayClientMessage(Component.literal("Command refused: no ground near you can open a Blood Tide node.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        // Example: blocks 30 gives radius 60 (blocks 5 gives the floor of 16), pressure 60 × 20 =
        // 1200 at the node, and a node limit of min(16, 6 + 60 / 16) = 9. spreadBloomArea infects
        // at most 96 blocks whatever the radius.
        int radius = Math.max(16, Math.min(128, blocks * 2));
        if (!level.setBlock(start, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3)) {
            player.displayClientMessage(Component.literal("Command refused: the Blood Tide node could not be placed.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        conquest.addInfectionPressure(start, radius * 20, cfg.conquestConqueredThreshold.get());
        registerDomainNode(level, domain, altarPos, start, 1);
        spreadBloomArea(level, conquest, start, radius, cfg);
        int seeded = seedDomainNodesAround(level, domain, conquest, altarPos, start, 24, Math.min(COMMAND_MAX_SEEDED_NODES, 6 + Math.max(1, radius / 16)), 1);
        level.sendParticles(RED_BLOOD, start.getX() + 0.5D, start.getY() + 0.5D, start.getZ() + 0.5D, 60, 2.2D, 0.45D, 2.2D, 0.045D);
        level.playSound(null, start, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 0.9F, 0.42F);
        player.displayClientMessage(Component.literal("Command accepted: Blood Tide opened a relay node and seeded " + seeded + " spread anchors.").withStyle(ChatFormatting.DARK_RED), true);
        return true;
    }

    /**
     * Same flow and checks as commandRootTunnel, except that the root blooms on arrival, the
     * target is recorded with stronger values (160 and 1600), and the start gets the progress-0
     * marker at once.
     */
    public static boolean commandBloomEruption(ServerPlayer player, BlockPos target) {
        if (!BloodfiendHandler.isBloodfiend(player)) {
            player.displayClientMessage(Component.literal("Command refused: only Bloodfiends can command a Siege Bloom.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        ServerLevel level = player.serverLevel();
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!conquestEnabled(cfg)) {
            player.displayClientMessage(Component.literal("Command refused: conquest is disabled or one required infection setting is off.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        BlackBloodDomainData domain = BlackBloodDomainData.get(level);
        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);
        if (conquest.totalRootWorkCount() >= HARD_MAX_ACTIVE_ROOTS) {
            sendRootCapacityMessage(player, conquest);
            return false;
        }

        // Like other roots, a Siege Bloom has a distance limit and spends blood only while crawling.
        BlockPos altarPos = getBestWorldRootAltarForCommand(level, domain, conquest, cfg);
        if (altarPos == null) {
            player.displayClientMessage(Component.literal("Command refused: no strong enough altar can hear the Siege Bloom command. Raise the domain level first.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        int dx = target.getX() - altarPos.getX();
        int dz = target.getZ() - altarPos.getZ();
        int distance = (int) Math.sqrt(dx * dx + dz * dz);
        if (distance > Math.max(16, cfg.conquestRootMaxTargetDistanceBlocks.get())) {
            player.displayClientMessage(Component.literal("Command refused: target is beyond root command range: " + distance + " blocks.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        long targetChunk = ChunkPos.asLong(target);
        if (conquest.hasRootTargeting(targetChunk)) {
            player.displayClientMessage(Component.literal("Command refused: a World Root is already hunting that chunk.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        BlackBloodDomainData.AltarData altar = domain.getAltar(altarPos);
        if (altar == null) {
            player.displayClientMessage(Component.literal("Command refused: the chosen altar vanished before the Siege Bloom could answer.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        conquest.recordCommandTarget(target, 160, 1600, level.getGameTime());

        if (!level.isLoaded(altarPos)) {
            if (!conquest.addPendingRootLaunch(altarPos, targetChunk, true, true)) {
                player.displayClientMessage(Component.literal("Command refused: a Siege Bloom is already queued for that chunk.").withStyle(ChatFormatting.DARK_RED), true);
                return false;
            }
            player.displayClientMessage(Component.literal("Command accepted: Siege Bloom queued for free. It will open when the altar chunk loads, then spend blood only while crawling.").withStyle(ChatFormatting.DARK_RED), true);
            return true;
        }

        BlockPos start = getOrOpenRootStart(level, altarPos);
        if (start == null) {
            if (!conquest.addPendingRootLaunch(altarPos, targetChunk, true, true)) {
                player.displayClientMessage(Component.literal("Command refused: a Siege Bloom is already queued for that chunk.").withStyle(ChatFormatting.DARK_RED), true);
                return false;
            }
            player.displayClientMessage(Component.literal("Command accepted: Siege Bloom queued for free. The altar area is too blocked right now, so it will retry when the chunk updates.").withStyle(ChatFormatting.DARK_RED), true);
            return true;
        }

        if (!level.setBlock(start, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3)) {
            player.displayClientMessage(Component.literal("Command refused: the Siege Bloom root start could not be placed.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        conquest.addRoot(start, altarPos, targetChunk, true, true);
        registerDomainNode(level, domain, altarPos, start, 1);
        decorateRootStep(level, conquest, start, 0, cfg);
        level.sendParticles(BLACK_BLOOD, start.getX() + 0.5D, start.getY() + 0.5D, start.getZ() + 0.5D, 54, 0.7D, 0.35D, 0.7D, 0.04D);
        level.playSound(null, start, SoundEvents.WITHER_SPAWN, SoundSource.BLOCKS, 0.7F, 0.32F);
        player.displayClientMessage(Component.literal("Command accepted: Siege Bloom seeded for free. It will spend altar or bloom blood only while crawling, then flower at the target.").withStyle(ChatFormatting.DARK_RED), true);
        return true;
    }

    /**
     * Extra pulse from a live heart on command; the heart must be recorded, loaded and still a
     * heart block. The spread request is min(128, 48 + power × 8), e.g. 112 at power 8, cut to 96
     * by spreadBloomArea. Nodes, thorns and pods follow tickWorldHeart with larger limits.
     */
    public static boolean commandWorldHeartPulse(ServerPlayer player) {
        if (!BloodfiendHandler.isBloodfiend(player)) {
            player.displayClientMessage(Component.literal("Command refused: only Bloodfiends can command the World Heart.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        ServerLevel level = player.serverLevel();
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!conquestEnabled(cfg)) {
            player.displayClientMessage(Component.literal("Command refused: conquest is disabled or one required infection setting is off.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        BlackBloodDomainData domain = BlackBloodDomainData.get(level);
        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);
        BlockPos heart = conquest.worldHeartPos();
        if (heart == null || !level.isLoaded(heart) || !level.getBlockState(heart).is(ModBlocks.BLOOD_WORLD_HEART_CORE.get())) {
            player.displayClientMessage(Component.literal("Command refused: no World Heart answers.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        int bestPower = getBestDomainLevel(level, domain, conquest, cfg);
        int radius = Math.min(128, 48 + bestPower * 8);
        spreadBloomArea(level, conquest, heart, radius, cfg);
        BlockPos altar = getNearestAltarAny(domain, heart);
        int seeded = 0;
        if (altar != null) {
            registerDomainNode(level, domain, altar, heart, 4);
            seeded = seedDomainNodesAround(level, domain, conquest, altar, heart, 32 + bestPower * 2, Math.min(COMMAND_MAX_SEEDED_NODES, 8 + bestPower), 4);
        }
        growBloodThorns(level, conquest, heart, Math.min(8, 2 + bestPower / 2), cfg);
        spawnSanguinePods(level, conquest, heart, Math.min(5, 1 + bestPower / 3), cfg);
        level.sendParticles(RED_BLOOD, heart.getX() + 0.5D, heart.getY() + 4.0D, heart.getZ() + 0.5D, 90, 3.5D, 2.0D, 3.5D, 0.05D);
        level.playSound(null, heart, SoundEvents.WITHER_SPAWN, SoundSource.BLOCKS, 0.9F, 0.32F);
        player.displayClientMessage(Component.literal("Command accepted: World Heart pulse commanded and seeded " + seeded + " spread anchors.").withStyle(ChatFormatting.DARK_RED), true);
        return true;
    }

    /**
     * Takes an eighth of the stored blood, at most 400, from each loaded bloom within 256 blocks,
     * and stops after 12 blooms have given something. Blooms holding fewer than 8 give nothing and
     * do not count. Growth uses twice the bloom growth divisor, so harvesting yields half the
     * growth per blood that drinking does. Example: 12 blooms of 1600 give 200 each, 2400 in
     * total.
     */
    public static boolean commandHarvestBloomNetwork(ServerPlayer player) {
        if (!BloodfiendHandler.isBloodfiend(player)) {
            player.displayClientMessage(Component.literal("Command refused: only Bloodfiends can harvest the bloom network.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        ServerLevel level = player.serverLevel();
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        if (!conquestEnabled(cfg)) {
            player.displayClientMessage(Component.literal("Command refused: conquest is disabled or one required infection setting is off.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        BlackBloodConquestData conquest = BlackBloodConquestData.get(level);
        int harvested = 0;
        int blooms = 0;

        for (var entry : conquest.blooms()) {
            if (blooms >= 12) break;
            BlockPos pos = entry.getKey();
            BlackBloodConquestData.BloomData bloom = conquest.getBloom(pos);
            if (bloom == null || !level.isLoaded(pos)) continue;
            if (pos.distSqr(player.blockPosition()) > 256.0D * 256.0D) continue;

            int take = Math.min(400, bloom.storedBlood() / 8);
            if (take <= 0) continue;
            conquest.setBloom(pos, bloom.withStoredBlood(bloom.storedBlood() - take));
            harvested += take;
            blooms++;
        }

        if (harvested <= 0) {
            player.displayClientMessage(Component.literal("Command refused: no nearby blooms have harvestable blood.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        }

        addInfiniteGrowth(player, Math.max(1, harvested / Math.max(1, cfg.conquestBloomGrowthDivisor.get() * 2)));
        BloodfiendData.addBlood(player, Math.max(1, harvested / Math.max(1, cfg.conquestBloomBloodDivisor.get())), BloodfiendHandler.getMaxBlood(player));
        BloodfiendHandler.syncBlood(player);
        restore(player, harvested * cfg.conquestBloomHealMultiplier.get(), harvested * cfg.conquestBloomSpiritualMultiplier.get(), harvested * cfg.conquestBloomMagiculeMultiplier.get());
        level.sendParticles(RED_BLOOD, player.getX(), player.getY() + 1.0D, player.getZ(), 55, 1.3D, 0.8D, 1.3D, 0.04D);
        player.displayClientMessage(Component.literal("Command accepted: harvested " + harvested + " blood from " + blooms + " blooms.").withStyle(ChatFormatting.DARK_RED), true);
        return true;
    }

    private static int getRootLaunchReserveCost(MoreskillsRaceConfig.BlackCommunion cfg) {
        // Configured start cost, clamped between 25 and 250.
        int configured = Math.max(1, cfg.conquestRootStartCost.get());
        return Math.max(25, Math.min(configured, 250));
    }

    /**
     * Returns the altar unchanged when it is missing or already has the needed fuel; otherwise it
     * pulls the shortfall from nearby blooms into fuel. Siphoned blood raises fuel only, not
     * totalBlood, so it adds no domain XP, and it is not capped at altarMaxStoredBlood. The result
     * may still be short; the caller checks.
     */
    private static BlackBloodDomainData.AltarData ensureRootFuel(
            ServerLevel level,
            BlackBloodDomainData domain,
            BlackBloodConquestData conquest,
            BlockPos altarPos,
            int needed,
            MoreskillsRaceConfig.BlackCommunion cfg
    ) {
        BlackBloodDomainData.AltarData altar = domain.getAltar(altarPos);
        if (altar == null || altar.fuelBlood() >= needed) return altar;

        int missing = needed - altar.fuelBlood();
        int taken = siphonNearbyBloomBlood(level, conquest, altarPos, missing);
        if (taken <= 0) return altar;

        BlackBloodDomainData.AltarData boosted = new BlackBloodDomainData.AltarData(
                altar.owner(),
                altar.fuelBlood() + taken,
                altar.totalBlood(),
                altar.level(),
                altar.generatedBlood(),
                altar.domainKills()
        );
        domain.setAltar(altarPos, boosted);
        return boosted;
    }

    /**
     * Looks at only the first 8 bloom entries, with unloaded ones still counting toward the 8,
     * skips those farther than 1024 blocks, and takes at most 64 from each, so one call yields at
     * most 512. Example: needing 100 with blooms holding 30 and 200 takes 30, then 64, then looks
     * for 6 more.
     */
    private static int siphonNearbyBloomBlood(ServerLevel level, BlackBloodConquestData conquest, BlockPos altarPos, int needed) {
        int taken = 0;
        int checked = 0;
        for (var entry : conquest.blooms()) {
            if (checked++ >= 8) break;
            BlockPos pos = entry.getKey();
            if (!level.isLoaded(pos)) continue;
            if (pos.distSqr(altarPos) > 1024.0D * 1024.0D) continue;
            BlackBloodConquestData.BloomData bloom = conquest.getBloom(pos);
            if (bloom == null || bloom.storedBlood() <= 0) continue;
            int drain = Math.min(needed - taken, Math.min(64, bloom.storedBlood()));
            if (drain <= 0) continue;
            conquest.setBloom(pos, bloom.withStoredBlood(bloom.storedBlood() - drain));
            taken += drain;
            if (taken >= needed) break;
        }
        return taken;
    }

    /**
     * Leaves a visible marker above a crawling root on progress multiples of 10: a root block on
     * the highest ground within 18 blocks vertically, plus a petal on top on multiples of 30.
     * Progress 0 gets both.
     */
    private static void decorateRootStep(ServerLevel level, BlackBloodConquestData conquest, BlockPos rootPos, int progress, MoreskillsRaceConfig.BlackCommunion cfg) {
        if (progress % ROOT_VISIBLE_MARK_INTERVAL != 0) return;
        BlockPos ground = findGroundNear(level, rootPos, 18);
        if (ground == null) return;
        BlockPos flower = ground.above();
        if (canReplaceForFlower(level, flower)) {
            level.setBlock(flower, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3);
            conquest.addInfectionPressure(flower, 10, cfg.conquestConqueredThreshold.get());
        }
        if (progress % 30 == 0) {
            BlockPos petal = flower.above();
            if (canReplaceForFlower(level, petal)) {
                level.setBlock(petal, ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState(), 3);
                conquest.addInfectionPressure(petal, 12, cfg.conquestConqueredThreshold.get());
            }
        }
    }

    /**
     * Adds a domain node for the altar's owner only if the altar is registered, the position is
     * loaded and holds a conquest block or the altar, and no node lies within 10 blocks; the
     * generation is floored at 1. Returns addNode's result, which callers count as a seeded node.
     */
    private static boolean registerDomainNode(ServerLevel level, BlackBloodDomainData domain, BlockPos altarPos, BlockPos nodePos, int generation) {
        BlackBloodDomainData.AltarData altar = domain.getAltar(altarPos);
        if (altar == null || nodePos == null || !level.isLoaded(nodePos)) return false;
        BlockState state = level.getBlockState(nodePos);
        if (!isConquestBlock(state) && !state.is(ModBlocks.BLOOD_ALTAR.get())) return false;
        if (domain.hasNodeNear(nodePos, 10)) return false;
        return domain.addNode(nodePos, altar.owner(), altarPos, Math.max(1, generation));
    }

    /**
     * Tries the centre first, then rings every 2 blocks out to the radius (clamped to 4-64) with 4
     * × ring sectors (at least 8), starting at a rotated sector as in spreadBloomArea. In each
     * sector it scans heights -3 to +4 and registers the first existing conquest block, or else
     * infects nearby ground and registers that, then moves to the next sector. Each new node gets
     * pressure 18 + generation × 4, e.g. 30 for generation 3. Returns the number of nodes added.
     */
    private static int seedDomainNodesAround(ServerLevel level, BlackBloodDomainData domain, BlackBloodConquestData conquest, BlockPos altarPos, BlockPos center, int radius, int limit, int generation) {
        if (altarPos == null || center == null || limit <= 0) return 0;
        int placed = 0;
        int safeRadius = Math.max(4, Math.min(64, radius));
        int seedSector = Math.floorMod((int) (level.getGameTime() / 20L) + center.getX() * 31 + center.getZ() * 17, 16);
        if (registerDomainNode(level, domain, altarPos, center, generation)) placed++;

        for (int ring = 2; ring <= safeRadius && placed < limit; ring += 2) {
            int sectors = Math.max(8, ring * 4);
            for (int i = 0; i < sectors && placed < limit; i++) {
                int sector = Math.floorMod(i + seedSector, sectors);
                double angle = (Math.PI * 2.0D) * sector / sectors;
                int dx = (int) Math.round(Math.cos(angle) * ring);
                int dz = (int) Math.round(Math.sin(angle) * ring);
                for (int yOff = -3; yOff <= 4 && placed < limit; yOff++) {
                    BlockPos check = center.offset(dx, yOff, dz);
                    if (!level.isLoaded(check)) continue;
                    BlockState state = level.getBlockState(check);
                    if (isConquestBlock(state) && registerDomainNode(level, domain, altarPos, check, generation)) {
                        conquest.addInfectionPressure(check, 18 + generation * 4, MoreskillsRaceConfig.get().BlackCommunion.conquestConqueredThreshold.get());
                        placed++;
                        break;
                    }
                    BlockPos ground = findInfectableGroundNear(level, check);
                    if (ground == null) continue;
                    if (infectConquestBlock(level, ground) && registerDomainNode(level, domain, altarPos, ground, generation)) {
                        conquest.addInfectionPressure(ground, 18 + generation * 4, MoreskillsRaceConfig.get().BlackCommunion.conquestConqueredThreshold.get());
                        placed++;
                        break;
                    }
                }
            }
        }
        return placed;
    }

    /**
     * Makes up to max(8, min(48, count × 3)) attempts at random spots 2-9 blocks out with ±2
     * jitter, placing a root block above ground until count attempts succeed. Example: a count of
     * 10 allows 30 attempts.
     */
    private static void reinforceBloomVeins(ServerLevel level, BlackBloodConquestData conquest, BlockPos center, int count, MoreskillsRaceConfig.BlackCommunion cfg) {
        int placed = 0;
        int max = Math.max(8, Math.min(48, count * 3));
        for (int i = 0; i < max && placed < count; i++) {
            Direction dir = randomHorizontal(level);
            int dist = 2 + level.random.nextInt(8);
            BlockPos candidate = center.relative(dir, dist).offset(level.random.nextInt(5) - 2, 0, level.random.nextInt(5) - 2);
            BlockPos ground = findGroundNear(level, candidate, 8);
            if (ground == null) continue;
            BlockPos root = ground.above();
            if (canReplaceForFlower(level, root)) {
                level.setBlock(root, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3);
                conquest.addInfectionPressure(root, 16, cfg.conquestConqueredThreshold.get());
                placed++;
            }
        }
    }

    /**
     * Handles a broken bloom core. It forgets the bloom, removes up to 110 nearby conquest blocks
     * chosen at random (lowering each one's chunk domain value by twice the per-block value), and
     * removes every root whose head is within 64 blocks. Heart cores and the cores of other
     * recorded blooms are spared.
     */
    private static void collapseBloomCore(ServerLevel level, BlackBloodDomainData domain, BlackBloodConquestData conquest, BlockPos pos, MoreskillsRaceConfig.BlackCommunion cfg) {
        BlackBloodConquestData.BloomData bloom = conquest.getBloom(pos);
        if (bloom == null) return;

        conquest.removeBloom(pos);
        int removed = 0;
        int radius = BLOOM_CORE_COLLAPSE_RADIUS;
        int budget = BLOOM_CORE_COLLAPSE_BUDGET;

        for (int i = 0; i < budget && removed < budget / 2; i++) {
            // Vertical offsets run from -4 to +8 around the core.
            BlockPos p = pos.offset(level.random.nextInt(radius * 2 + 1) - radius, level.random.nextInt(13) - 4, level.random.nextInt(radius * 2 + 1) - radius);
            if (!level.isLoaded(p)) continue;
            BlockState state = level.getBlockState(p);
            if (!isConquestBlock(state) || state.is(ModBlocks.BLOOD_ALTAR.get()) || state.is(ModBlocks.BLOOD_WORLD_HEART_CORE.get())) continue;
            if (state.is(ModBlocks.BLOOD_FLOWER_CORE.get()) && conquest.getBloom(p) != null) continue;
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            domain.subtractChunkValue(p, Math.max(1, cfg.domainChunkValuePerBlock.get() * 2));
            removed++;
        }

        // The roots are copied into a list first, so removeRoot does not change the collection
        // while it is being iterated.
        for (var root : new ArrayList<>(toRootList(conquest))) {
            if (root.getKey().distSqr(pos) <= 64.0D * 64.0D) {
                conquest.removeRoot(root.getKey());
            }
        }

        level.sendParticles(ParticleTypes.SMOKE, pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D, 50, 1.4D, 0.7D, 1.4D, 0.04D);
        level.playSound(null, pos, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.BLOCKS, 0.8F, 0.6F);
    }

    private static List<java.util.Map.Entry<BlockPos, BlackBloodConquestData.RootData>> toRootList(BlackBloodConquestData conquest) {
        List<java.util.Map.Entry<BlockPos, BlackBloodConquestData.RootData>> list = new ArrayList<>();
        for (var entry : conquest.roots()) {
            list.add(entry);
        }
        return list;
    }

    /**
     * Sent when a command hits the root cap: shows the count against the cap, then the full
     * clickable list so a root can be cancelled.
     */
    private static void sendRootCapacityMessage(ServerPlayer player, BlackBloodConquestData conquest) {
        player.sendSystemMessage(Component.literal("Command refused: root capacity is full: " + conquest.totalRootWorkCount() + " / " + HARD_MAX_ACTIVE_ROOTS + ". Cancel one below or run /blackblood roots.").withStyle(ChatFormatting.DARK_RED));
        sendRootWorkList(player, conquest, true);
    }

    /**
     * Sends one line per entry with kind, state, position, target chunk, age and progress. When
     * clickable, a [Cancel] button runs /blackblood cancelroot with the entry's current number.
     */
    private static void sendRootWorkList(ServerPlayer player, BlackBloodConquestData conquest, boolean clickable) {
        List<RootWorkEntry> entries = getRootWorkEntries(conquest);
        if (entries.isEmpty()) {
            player.sendSystemMessage(Component.literal("No active or pending Black Blood roots.").withStyle(ChatFormatting.DARK_RED));
            return;
        }

        player.sendSystemMessage(Component.literal("Black Blood roots: " + entries.size() + " / " + HARD_MAX_ACTIVE_ROOTS).withStyle(ChatFormatting.DARK_RED));
        for (RootWorkEntry entry : entries) {
            MutableComponent line = Component.literal(
                    "#" + entry.index() + " " + entry.kind() + " " + entry.state()
                            + " at " + entry.positionText()
                            + " -> chunk " + entry.targetX() + ", " + entry.targetZ()
                            + " age " + entry.age()
                            + " progress " + entry.progress()
            ).withStyle(ChatFormatting.RED);

            if (clickable) {
                line.append(Component.literal(" "));
                line.append(Component.literal("[Cancel]").withStyle(style -> style
                        .withColor(ChatFormatting.GOLD)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/blackblood cancelroot " + entry.index()))));
            }

            player.sendSystemMessage(line);
        }
    }

    /**
     * Linear lookup by 1-based number in a freshly built list; returns null when the number is
     * past the end.
     */
    private static RootWorkEntry getRootWorkEntry(BlackBloodConquestData conquest, int wantedIndex) {
        for (RootWorkEntry entry : getRootWorkEntries(conquest)) {
            if (entry.index() == wantedIndex) return entry;
        }
        return null;
    }

    /**
     * Numbers active roots first, then pending launches, starting at 1. Pending entries use the
     * altar as their position and 0 as progress.
     */
    private static List<RootWorkEntry> getRootWorkEntries(BlackBloodConquestData conquest) {
        List<RootWorkEntry> entries = new ArrayList<>();
        int index = 1;

        for (var entry : conquest.roots()) {
            BlackBloodConquestData.RootData root = entry.getValue();
            ChunkPos target = new ChunkPos(root.targetChunk());
            entries.add(new RootWorkEntry(
                    index++,
                    true,
                    root.bloomOnArrival() ? "Siege Bloom Root" : "World Root",
                    "active",
                    entry.getKey(),
                    root.targetChunk(),
                    target.x,
                    target.z,
                    root.age(),
                    root.progress()
            ));
        }

        for (var entry : conquest.pendingRootLaunches()) {
            BlackBloodConquestData.PendingRootLaunch pending = entry.getValue();
            ChunkPos target = new ChunkPos(pending.targetChunk());
            entries.add(new RootWorkEntry(
                    index++,
                    false,
                    pending.bloomOnArrival() ? "Pending Siege Bloom" : "Pending World Root",
                    "pending",
                    pending.altarPos(),
                    pending.targetChunk(),
                    target.x,
                    target.z,
                    pending.age(),
                    0
            ));
        }

        return entries;
    }

    /**
     * One row of the root list. For active roots pos is the current head block; for pending
     * launches it is the launching altar. active decides which map cancelRootCommand removes from.
     */
    private record RootWorkEntry(
            int index,
            boolean active,
            String kind,
            String state,
            BlockPos pos,
            long targetChunk,
            int targetX,
            int targetZ,
            int age,
            int progress
    ) {
        private String positionText() {
            return pos.getX() + " " + pos.getY() + " " + pos.getZ();
        }
    }

    /**
     * Chooses the altar for player commands among all registered altars at or above the root level
     * (floored at 1), loaded or not. The score is 1,000,000 if loaded, plus level × 100,000, plus
     * domain XP, plus fuel. Example: a loaded level-6 altar with 40,000 XP and 2,000 fuel scores
     * 1,642,000 and beats an unloaded level-9 altar with 90,000 XP and no fuel, which scores
     * 990,000.
     */
    private static BlockPos getBestWorldRootAltarForCommand(
            ServerLevel level,
            BlackBloodDomainData data,
            BlackBloodConquestData conquest,
            MoreskillsRaceConfig.BlackCommunion cfg
    ) {
        BlockPos bestPos = null;
        int bestScore = Integer.MIN_VALUE;

        for (var entry : data.altars()) {
            BlockPos pos = entry.getKey();
            BlackBloodDomainData.AltarData altar = entry.getValue();

            int power = getDomainLevel(cfg, altar, conquest);
            int required = Math.max(1, cfg.conquestRequiredDomainLevelForRoots.get());
            if (power < required) continue;

            // Unloaded altars can still answer commands, but loaded altars are strongly preferred.
            int loadedBonus = level.isLoaded(pos) ? 1_000_000 : 0;
            int score = loadedBonus + power * 100_000 + getDomainXp(cfg, altar, conquest) + Math.max(0, altar.fuelBlood());
            if (score > bestScore) {
                bestScore = score;
                bestPos = pos;
            }
        }
        return bestPos;
    }

    /**
     * Variant for automatic launches: only loaded altars whose block is still an altar count, and
     * the score has no load bonus: level × 100,000 + XP + fuel.
     */
    private static BlockPos getBestWorldRootAltar(ServerLevel level, BlackBloodDomainData data, BlackBloodConquestData conquest, MoreskillsRaceConfig.BlackCommunion cfg) {
        BlockPos bestPos = null;
        int bestScore = Integer.MIN_VALUE;

        for (var entry : data.altars()) {
            BlockPos pos = entry.getKey();
            if (!level.isLoaded(pos)) continue;
            if (!level.getBlockState(pos).is(ModBlocks.BLOOD_ALTAR.get())) continue;

            BlackBloodDomainData.AltarData altar = entry.getValue();
            int power = getDomainLevel(cfg, altar, conquest);
            int required = Math.max(1, cfg.conquestRequiredDomainLevelForRoots.get());
            if (power < required) continue;

            int score = power * 100_000 + getDomainXp(cfg, altar, conquest) + altar.fuelBlood();
            if (score > bestScore) {
                bestScore = score;
                bestPos = pos;
            }
        }
        return bestPos;
    }

    /**
     * Nearest registered altar by squared distance, with no load, block or level check; null when
     * no altars are registered.
     */
    private static BlockPos getNearestAltarAny(BlackBloodDomainData data, BlockPos from) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (var entry : data.altars()) {
            double dist = entry.getKey().distSqr(from);
            if (dist < bestDist) {
                bestDist = dist;
                best = entry.getKey();
            }
        }
        return best;
    }

    private static Direction randomHorizontal(ServerLevel level) {
        return Direction.Plane.HORIZONTAL.getRandomDirection(level.random);
    }

    /**
     * Altar level from lifetime blood, using the first five thresholds only and capped at
     * altarMaxLevel; the blood-adding helpers only ever raise the stored level with it.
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

    /**
     * Saturating add for non-negative amounts: a zero or negative addition leaves current
     * unchanged, and a sum that would pass Integer.MAX_VALUE returns MAX_VALUE instead. Example:
     * MAX_VALUE - 5 plus 10 gives MAX_VALUE.
     */
    private static int safeAdd(int current, int added) {
        if (added <= 0) return current;
        if (current >= Integer.MAX_VALUE - added) return Integer.MAX_VALUE;
        return current + added;
    }

    // ============================================================
    // Growth / restoration
    // ============================================================

    private static void addInfiniteGrowth(ServerPlayer player, int amount) {
        // Negative amounts add nothing. The new count is written first, and the modifiers are
        // rebuilt from it at once.
        int current = player.getPersistentData().getInt(GROWTH_TAG);
        int next = safeAdd(current, Math.max(0, amount));
        player.getPersistentData().putInt(GROWTH_TAG, next);
        applyStoredGrowth(player);
    }

    /**
     * Each stat gets a flat bonus of growth × its per-point value, capped at its configured
     * maximum. Example: growth 50 with 0.5 health per point and a cap of 40 gives +25 max health.
     * With 0 growth the method returns before touching any modifier.
     */
    private static void applyStoredGrowth(ServerPlayer player) {
        MoreskillsRaceConfig.BlackCommunion cfg = MoreskillsRaceConfig.get().BlackCommunion;
        int growth = Math.max(0, player.getPersistentData().getInt(GROWTH_TAG));
        if (growth <= 0) return;

        applyModifier(player.getAttribute(Attributes.MAX_HEALTH), GROWTH_HEALTH,
                Math.min(cfg.conquestGrowthMaxHealthCap.get(), growth * cfg.conquestGrowthHealthPerPoint.get()),
                AttributeModifier.Operation.ADD_VALUE);
        applyModifier(player.getAttribute(Attributes.ATTACK_DAMAGE), GROWTH_ATTACK,
                Math.min(cfg.conquestGrowthMaxAttackCap.get(), growth * cfg.conquestGrowthAttackPerPoint.get()),
                AttributeModifier.Operation.ADD_VALUE);
        applyModifier(player.getAttribute(Attributes.MOVEMENT_SPEED), GROWTH_SPEED,
                Math.min(cfg.conquestGrowthMaxSpeedCap.get(), growth * cfg.conquestGrowthSpeedPerPoint.get()),
                AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Removing by id first means the attribute ends with a single modifier holding the new amount.
     * Permanent modifiers are saved with the entity. A null instance, which happens when the
     * entity lacks the attribute, is ignored.
     */
    private static void applyModifier(AttributeInstance instance, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        if (instance == null) return;
        instance.removeModifier(id);
        instance.addPermanentModifier(new AttributeModifier(id, amount, operation));
    }

    /**
     * Heals health directly, raises spiritual health up to the MAX_SPIRITUAL_HEALTH attribute and
     * magicule up to the helper's maximum, skipping non-positive amounts, then marks the existence
     * storage dirty.
     */
    private static void restore(LivingEntity entity, double health, double spiritual, double magicule) {
        if (health > 0.0D) {
            // Clamping to Float.MAX_VALUE before the cast keeps a huge double from becoming float
            // Infinity.
            entity.heal((float) Math.min(Float.MAX_VALUE, health));
        }

        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (spiritual > 0.0D) {
            existence.setSpiritualHealth(Math.min(entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH), existence.getSpiritualHealth() + spiritual));
        }
        if (magicule > 0.0D) {
            existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(entity), existence.getMagicule() + magicule));
        }
        existence.markDirty();
    }
}
