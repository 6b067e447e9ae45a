/*
 * Runs a server-side Black Blood ecology. Level ticks grow a virtual chunk frontier outward from
 * infected nodes and turn claimed chunks near players into real blocks. They also queue structure
 * builds, fund them from Blood Altar fuel, place and evolve multi-block structures, and give each
 * structure type its own timed behaviour that spends or produces blood. Mobs marked by minion hits
 * or nest pulses can be converted into team-bound minions whose attributes scale with fusion tier
 * and a cached infection power. State lives in EcologyData, a per-level SavedData, beside the
 * domain and conquest data; blood moves between structure buffers and altar fuel only through the
 * consume, refund, add and flush helpers near the end.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.registry.block.ModBlocks;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class BlackBloodEcologyHandler {

    /**
     * Infection power for one level together with the game time at which it stops being valid;
     * getInfectionPower reuses it until then and replaces it afterwards.
     */
    private record InfectionPowerCache(long expiresAt, double power) {}

    /**
     * Immutable per-structure record, keyed in EcologyData by the position of its flower core
     * block. altarPos is the altar that pays and receives for it, storedBlood is the structure's
     * own buffer, age is the total ticked time, lastGameTime is the game time of its last tick,
     * and evolution is its form stage.
     */
    private record StructureData(BlockPos altarPos, StructureType type, int storedBlood, long age, long lastGameTime,
            int evolution) {
        /**
         * Normalises every instance, including ones rebuilt from NBT: negative blood, age or time
         * become 0 and evolution is clamped to 0..2, so a saved Evolution of 5 loads as 2. The
         * altar position is made immutable, so a mutable position passed in cannot change the
         * stored record later.
         */
        private StructureData {
            altarPos = altarPos.immutable();
            storedBlood = Math.max(0, storedBlood);
            age = Math.max(0L, age);
            lastGameTime = Math.max(0L, lastGameTime);
            evolution = Mth.clamp(evolution, 0, 2);
        }

        /**
         * Returns a copy with a new buffer value; the constructor floors a negative value at 0, so
         * a subtraction that overshoots ends at zero rather than below it.
         */
        private StructureData withStoredBlood(int storedBlood) {
            return new StructureData(altarPos, type, storedBlood, age, lastGameTime, evolution);
        }

        /**
         * Returns a copy with a new stage, which the constructor clamps to 0..2, leaving blood,
         * age and time as they were.
         */
        private StructureData withEvolution(int evolution) {
            return new StructureData(altarPos, type, storedBlood, age, lastGameTime, evolution);
        }
    }

    private static final String ROOT = "tensuramoreskills:black_blood_ecology";
    /**
     * NBT key names inside an entity's ecology compound. Several methods write the same names as
     * string literals, such as "Corruption" in addCorruption and "Converted" in convertMob, so
     * each key and its literal spelling must stay identical for reads and writes to meet.
     */
    private static final String CONVERTED = "Converted";
    private static final String FUSION_TIER = "FusionTier";
    private static final String CORRUPTION = "Corruption";
    private static final String CORRUPTION_TIME = "CorruptionTime";
    private static final String HOME_X = "HomeX";
    private static final String HOME_Y = "HomeY";
    private static final String HOME_Z = "HomeZ";
    private static final String ALTAR_X = "AltarX";
    private static final String ALTAR_Y = "AltarY";
    private static final String ALTAR_Z = "AltarZ";
    private static final String LAST_ATTACK = "LastAttack";
    private static final String LAST_KILL = "LastKill";
    private static final String TEAM_NAME = "bb_minions";

    /**
     * Fixed modifier ids; addOrReplacePermanentModifier in setModifier overwrites an earlier
     * modifier with the same id, so reapplying attributes every 200 ticks replaces the previous
     * bonus instead of stacking another one.
     */
    private static final ResourceLocation HEALTH = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_blood_minion_health");
    private static final ResourceLocation ATTACK = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_blood_minion_attack");
    private static final ResourceLocation ARMOR = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_blood_minion_armor");
    private static final ResourceLocation SPEED = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_blood_minion_speed");
    private static final ResourceLocation SCALE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_blood_minion_scale");

    /**
     * Dust particle colours in RGB with a particle scale: near-black, dark red and bright red.
     * Bright red marks evolutions, conversions and fusions, black marks spreading and roots, red
     * marks feeding and routine pulses.
     */
    private static final DustParticleOptions BLACK = new DustParticleOptions(new Vector3f(0.015F, 0.0F, 0.010F), 1.35F);
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.55F, 0.0F, 0.015F), 1.2F);
    private static final DustParticleOptions BRIGHT_RED = new DustParticleOptions(new Vector3f(0.95F, 0.02F, 0.02F), 1.05F);

    private static final int MAX_STRUCTURES_PROCESSED = 6;
    private static final int MAX_PENDING_PROCESSED = 2;
    private static final int MAX_MATERIALIZATIONS = 2;
    private static final int MAX_TARGET_SCAN = 20;
    private static final int MAX_VIRTUAL_SOURCE_SEEDS = 12;
    private static final int MAX_VIRTUAL_STEPS = 8;
    private static final int MAX_ROOT_LAUNCHES = 10;
    private static final int VIRTUAL_INFECTED_SCAN_RADIUS = 2;
    private static final int HEMATIC_EXTRACTOR_INTERVAL = 6000;
    private static final int CARRION_ORCHARD_INTERVAL = 1200;
    private static final int MARROW_PUMP_INTERVAL = 1200;
    private static final int SANGUINE_COMPOSTER_INTERVAL = 100;
    private static final int GENERATED_STRUCTURE_TRANSFER = 240;
    private static final int STRUCTURE_REQUIRED_CHUNK_VALUE = 1;
    private static final int STRUCTURE_MIN_SPACING = 24;
    private static final int STRUCTURE_SEARCH_CHUNK_RADIUS = 6;
    private static final int STRUCTURE_SEARCH_SAMPLES = 384;
    private static final int STRUCTURE_EVOLUTION_ONE_AGE = 24000;
    private static final int STRUCTURE_EVOLUTION_TWO_AGE = 72000;
    private static final int STRUCTURE_EVOLUTION_ONE_POWER = 50;
    private static final int STRUCTURE_EVOLUTION_TWO_POWER = 200;

    private static final int BLOOD_TURBINE_INTERVAL = 1800;
    private static final int SCARLET_LATTICE_INTERVAL = 2400;
    private static final int PREDATOR_GARDEN_INTERVAL = 2400;
    private static final int CONQUEST_MONOLITH_INTERVAL = 3600;

    /**
     * Per-level cache of infection power. A WeakHashMap key lets an unloaded ServerLevel be
     * collected without manual eviction. Only getInfectionPower reads or writes it.
     */
    private static final Map<ServerLevel, InfectionPowerCache> INFECTION_POWER_CACHE = new WeakHashMap<>();

    private BlackBloodEcologyHandler() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Builds /blackblood ecology. The bare command and list are open to any source; force
        // (with an optional count of 1..12), spawn and evolve require permission level 2. spawn is
        // identical to force with a count of 1, and force without a count also queues one build.
        event.getDispatcher().register(Commands.literal("blackblood")
            .then(Commands.literal("ecology")
                .executes(ctx -> showEcologyStatus(ctx.getSource()))
                .then(Commands.literal("force").requires(source -> source.hasPermission(2))
                    .executes(ctx -> forceEcologyBuild(ctx.getSource(), 1))
                    .then(Commands.argument("count", IntegerArgumentType.integer(1, 12))
                        .executes(ctx -> forceEcologyBuild(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "count")))))
                .then(Commands.literal("spawn").requires(source -> source.hasPermission(2))
                    .executes(ctx -> forceEcologyBuild(ctx.getSource(), 1)))
                .then(Commands.literal("evolve").requires(source -> source.hasPermission(2))
                    .executes(ctx -> forceEcologyEvolution(ctx.getSource())))
                .then(Commands.literal("list")
                    .executes(ctx -> listEcologyStructures(ctx.getSource())))));
    }

    /**
     * Sends a seven-line report and always returns 1. It reads domain, conquest and ecology data
     * without changing game state, although EcologyData.get creates an empty data set on first use
     * of a level.
     */
    private static int showEcologyStatus(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        var cfg = cfg();
        var domain = BlackBloodDomainData.get(level);
        var conquest = BlackBloodConquestData.get(level);
        var ecology = EcologyData.get(level);

        // Total fuel counts negative altar fuel as zero and uses safeAdd, so a very large total
        // saturates at Integer.MAX_VALUE instead of wrapping. An altar counts as funded when its
        // fuel covers one normal build cost, which is floored at 1 even if the config says 0.
        int totalFuel = 0;
        int fundedAltars = 0;
        for (var entry : domain.altars()) {
            totalFuel = safeAdd(totalFuel, Math.max(0, entry.getValue().fuelBlood()));
            if (entry.getValue().fuelBlood() >= Math.max(1, cfg.ecologyBuildBloodCost.get())) fundedAltars++;
        }

        BlockPos heart = conquest.worldHeartPos();
        source.sendSuccess(() -> Component.literal("Black Blood Ecology").withStyle(ChatFormatting.DARK_RED), false);
        source.sendSuccess(() -> Component.literal("Enabled: " + enabled(cfg)
            + " | World Heart: " + (heart == null ? "missing" : heart.toShortString())
            + " | Loaded: " + (heart != null && level.isLoaded(heart))).withStyle(ChatFormatting.RED), false);
        source.sendSuccess(() -> Component.literal("Structures: " + ecology.structureCount()
            + " | Pending builds: " + ecology.pendingBuildCount()
            + " | Pending roots: " + ecology.pendingRootCount()).withStyle(ChatFormatting.RED), false);
        // Effectively final copies are needed because the lambdas passed to sendSuccess cannot
        // capture the loop counters that were reassigned above.
        int finalFundedAltars = fundedAltars;
        int finalTotalFuel = totalFuel;
        source.sendSuccess(() -> Component.literal("Altars with build fuel: " + finalFundedAltars
            + " | Total altar fuel: " + finalTotalFuel
            + " | Build cost: " + Math.max(1, cfg.ecologyBuildBloodCost.get())).withStyle(ChatFormatting.RED), false);
        source.sendSuccess(() -> Component.literal("Last build state: " + ecology.lastBuildStatus())
            .withStyle(ChatFormatting.DARK_RED), false);
        source.sendSuccess(() -> Component.literal("Pending reservation: " + ecology.firstPendingSummary())
            .withStyle(ChatFormatting.DARK_RED), false);
        // formatTime turns each stored game time into seconds since then, or never when the stored
        // time is 0.
        source.sendSuccess(() -> Component.literal("Last queued: " + formatTime(level.getGameTime(), ecology.lastBuildQueuedTime())
            + " | Last formed: " + formatTime(level.getGameTime(), ecology.lastBuildSuccessTime()))
            .withStyle(ChatFormatting.DARK_RED), false);
        return 1;
    }

    /**
     * Queues up to count forced build attempts, then runs one pending-build pass at once so a
     * build that is already funded can form during the command. Returns 1 when at least one
     * attempt queued and 0 otherwise, so the ecology must be enabled and a World Heart must exist
     * first.
     */
    private static int forceEcologyBuild(CommandSourceStack source, int count) {
        ServerLevel level = source.getLevel();
        var cfg = cfg();
        if (!enabled(cfg) || BlackBloodConquestData.get(level).worldHeartPos() == null) {
            source.sendFailure(Component.literal("Ecology requires an enabled Black Blood system and an existing World Heart."));
            return 0;
        }
        var domain = BlackBloodDomainData.get(level);
        var ecology = EcologyData.get(level);
        int queued = 0;
        // Forced attempts never take the remote-altar branch. Every attempt still stops at the
        // pending-build limit, and nothing is processed between attempts, so with
        // ecologyMaxPendingBuilds of 3 and an empty queue a count of 12 queues exactly 3.
        for (int i = 0; i < Math.max(1, count); i++) {
            if (queueBuildAttempt(level, domain, ecology, cfg, true)) queued++;
        }
        // One pass handles at most two pending entries from the rotating cursor, so with more
        // queued builds only some advance during this command.
        processPendingBuilds(level, domain, ecology, cfg);
        int result = queued;
        source.sendSuccess(() -> Component.literal("Ecology force pass queued " + result + " build(s). " + ecology.lastBuildStatus())
            .withStyle(ChatFormatting.RED), true);
        // The status line is sent even when nothing queued; only the return value tells command
        // chains that the force failed.
        return queued > 0 ? 1 : 0;
    }

    /**
     * Raises the nearest structure within 256 blocks of the executing entity by one stage, or of
     * the World Heart when the source has no entity, as from the console. The form blocks are
     * placed immediately, bypassing the age and infection power thresholds that tickStructures
     * applies.
     */
    private static int forceEcologyEvolution(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        EcologyData ecology = EcologyData.get(level);
        BlockPos origin = source.getEntity() == null ? BlackBloodConquestData.get(level).worldHeartPos() : source.getEntity().blockPosition();
        if (origin == null) {
            source.sendFailure(Component.literal("No World Heart or command position is available."));
            return 0;
        }
        // The search uses squared block distance with an inclusive radius, and a later structure
        // at an equal distance replaces an earlier one.
        BlockPos pos = ecology.findNearestStructure(origin, 256);
        StructureData structure = pos == null ? null : ecology.getStructure(pos);
        if (structure == null) {
            source.sendFailure(Component.literal("No ecology structure exists within 256 blocks."));
            return 0;
        }
        // The stage is capped at 2; a structure already at 2 gives next equal to its current
        // stage, so the command fails instead of rebuilding.
        int next = Math.min(2, structure.evolution() + 1);
        if (next <= structure.evolution()) {
            source.sendFailure(Component.literal("The nearest structure is already fully evolved."));
            return 0;
        }
        // Only the single new stage is built here, whereas tickStructures builds each skipped
        // stage in order when a structure jumps more than one.
        evolveStructureForm(level, pos, structure.type(), next);
        // Age is left as it was, so a later tick whose age and power targets are lower keeps the
        // forced stage: tickStructures only ever raises evolution.
        ecology.setStructure(pos, structure.withEvolution(next));
        ecology.setLastBuildStatus("EVOLVED: " + structure.type().name() + " E" + next + " at " + pos.toShortString());
        level.sendParticles(BRIGHT_RED, pos.getX() + 0.5, pos.getY() + 2.0 + next, pos.getZ() + 0.5, 48, 2.3, 2.0, 2.3, 0.04);
        level.playSound(null, pos, SoundEvents.WITHER_SPAWN, SoundSource.BLOCKS, 0.9F, 0.4F + next * 0.08F);
        source.sendSuccess(() -> Component.literal("Evolved " + structure.type().name() + " to E" + next + " at " + pos.toShortString())
            .withStyle(ChatFormatting.DARK_RED), true);
        return 1;
    }

    /**
     * Prints the count and then at most 16 structures in map insertion order, which is the order
     * they were first added, followed by a note when more exist.
     */
    private static int listEcologyStructures(CommandSourceStack source) {
        EcologyData ecology = EcologyData.get(source.getLevel());
        source.sendSuccess(() -> Component.literal("Ecology structures: " + ecology.structureCount())
            .withStyle(ChatFormatting.DARK_RED), false);
        int shown = 0;
        for (var entry : ecology.structureEntries()) {
            // shown is incremented before the test, so the 17th entry triggers the break with
            // exactly 16 lines printed.
            if (shown++ >= 16) break;
            BlockPos pos = entry.getKey();
            StructureData data = entry.getValue();
            source.sendSuccess(() -> Component.literal(data.type().name() + " E" + data.evolution() + " at " + pos.toShortString()
                + " blood " + data.storedBlood()).withStyle(ChatFormatting.RED), false);
        }
        if (ecology.structureCount() > 16) {
            source.sendSuccess(() -> Component.literal("Only the first 16 are shown.").withStyle(ChatFormatting.DARK_RED), false);
        }
        return 1;
    }

    /**
     * Converts a tick gap into whole seconds at 20 ticks per second. A stored time of 0 or less
     * means the event never happened, and a stored time in the future clamps to 0s ago. Example:
     * now 2400 and then 1000 give 1400 / 20 = 70s ago.
     */
    private static String formatTime(long now, long then) {
        if (then <= 0L) return "never";
        long seconds = Math.max(0L, now - then) / 20L;
        return seconds + "s ago";
    }

    /**
     * Looks up the BlackCommunion config section through MoreskillsRaceConfig.get() on every call;
     * nothing in this class keeps its own copy.
     */
    private static MoreskillsRaceConfig.BlackCommunion cfg() {
        return MoreskillsRaceConfig.get().BlackCommunion;
    }

    /**
     * The ecology runs only when the master switch and the block-infection, altar, conquest and
     * ecology switches are all on; any one off disables every tick behaviour, conversion and
     * corruption here.
     */
    private static boolean enabled(MoreskillsRaceConfig.BlackCommunion cfg) {
        return cfg.enabled.get()
            && cfg.blockInfectionEnabled.get()
            && cfg.bloodAltarEnabled.get()
            && cfg.conquestEnabled.get()
            && cfg.ecologyEnabled.get();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // LevelTickEvent.Post fires on both sides; the instanceof filter limits the work to server
        // levels, once per level per tick.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var cfg = cfg();
        if (!enabled(cfg)) return;

        // Every schedule below tests the absolute game time modulo an interval, so each fires on
        // fixed ticks independent of when the server started, and several can fire in the same
        // tick.
        long time = level.getGameTime();
        var domain = BlackBloodDomainData.get(level);
        var conquest = BlackBloodConquestData.get(level);
        BlockPos heart = conquest.worldHeartPos();
        if (heart == null) return;

        EcologyData ecology = EcologyData.get(level);
        // Runs every tick but only acts while the virtual map is empty, which guarantees the
        // frontier has a starting point once a heart exists.
        ensureVirtualSeed(domain, conquest, ecology, cfg);

        // The virtual pulse interval is clamped to 200..1200 ticks. Each pulse first reseeds from
        // infection sources, then spends steps on the frontier: the configured count plus one per
        // 12 structures, capped at MAX_VIRTUAL_STEPS. Example: 2 configured steps and 30
        // structures give 2 + 30 / 12 = 4 steps.
        if (time % Math.max(200, Math.min(1200, cfg.ecologyVirtualStepInterval.get())) == 0L) {
            syncVirtualSources(level, domain, ecology, cfg);
            int steps = Math.min(MAX_VIRTUAL_STEPS, Math.max(1, cfg.ecologyVirtualStepsPerPulse.get()) + ecology.structureCount() / 12);
            advanceVirtualFrontier(level, domain, ecology, cfg, steps);
        }

        // Materialisation turns claimed virtual chunks near players into real infection blocks, at
        // most once every 100 ticks whatever the config says.
        if (time % Math.max(100, cfg.ecologyMaterializeInterval.get()) == 0L) {
            materializeNearPlayers(level, domain, ecology, cfg);
        }

        // While there are no structures and no pending builds, a forced attempt runs every 200
        // ticks to bootstrap the first structure. Otherwise regular attempts use the build
        // interval clamped to 1200..6000 ticks.
        if (ecology.structureCount() <= 0 && ecology.pendingBuildCount() <= 0 && time % 200L == 0L) {
            queueBuildAttempt(level, domain, ecology, cfg, true);
        } else if (time % Math.max(1200, Math.min(6000, cfg.ecologyBuildInterval.get())) == 0L) {
            queueBuildAttempt(level, domain, ecology, cfg);
        }
        // Builds and roots share one processing interval of at least 40 ticks. Builds are
        // processed first, so a structure formed in this pass can already be found when a pending
        // root looks for a replacement source.
        if (time % Math.max(40, cfg.ecologyPendingProcessInterval.get()) == 0L) {
            processPendingBuilds(level, domain, ecology, cfg);
            processPendingRoots(level, domain, conquest, ecology, cfg);
        }
        // World Heart roots are topped up no more often than every 1200 ticks.
        if (time % Math.max(1200, cfg.ecologyWorldHeartRootInterval.get()) == 0L) {
            maintainWorldHeartRoots(level, domain, conquest, ecology, cfg);
        }
        // Each structure pass handles a rotating batch of six structures, not all of them, so with
        // 30 structures each one is visited every fifth pass.
        if (time % Math.max(40, cfg.ecologyTickInterval.get()) == 0L) {
            tickStructures(level, domain, ecology, cfg);
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Only mobs in server levels are considered; players and other non-mob living entities
        // never run minion or corruption logic through this handler.
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) return;
        var cfg = cfg();
        if (!enabled(cfg)) return;
        // Each mob is checked every 10 ticks, staggered by entity id.
        if (Math.floorMod(mob.tickCount - mob.getId(), 10) != 0) return;

        // ecologyTagOptional does not create the compound, so mobs that have never been touched
        // gain no persistent data from this check.
        CompoundTag tag = ecologyTagOptional(mob);
        // A converted mob runs minion logic; an unconverted mob with corruption either loses its
        // marks after the decay window or gets a conversion check. Mobs with neither are ignored.
        if (tag != null && tag.getBoolean(CONVERTED)) {
            tickConvertedMob(level, mob, cfg);
        } else if (tag != null && tag.getInt(CORRUPTION) > 0) {
            long now = level.getGameTime();
            // The decay window is at least 400 ticks since the most recent mark; each new mark
            // refreshes CORRUPTION_TIME in addCorruption, so continued attacks keep marks alive.
            // Example: last mark at tick 1000 with 600 decay ticks clears on the first check after
            // tick 1600.
            if (now - tag.getLong(CORRUPTION_TIME) > Math.max(400, cfg.ecologyCorruptionDecayTicks.get())) {
                tag.remove(CORRUPTION);
                tag.remove(CORRUPTION_TIME);
                // Removes the whole compound once nothing is left in it, returning the mob to
                // having no ecology data.
                clearEcologyTagIfEmpty(mob, tag);
            } else {
                tryConvertMarkedMob(level, mob, cfg);
            }
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Runs for every incoming damage on any living entity on the server; the checks below
        // decide whether the ecology cares.
        LivingEntity target = event.getEntity();
        if (!(target.level() instanceof ServerLevel level)) return;
        Entity source = event.getSource().getEntity();

        // Converted minions take no damage from any blood-faction attacker, which covers hits from
        // other minions and from bloodfiends. All other damage to a minion passes unchanged, and
        // the early return means a minion never gains corruption marks.
        if (isConvertedBloodMinion(target)) {
            if (source instanceof LivingEntity attacker && isBloodFaction(attacker)) {
                event.setAmount(0.0F);
            }
            return;
        }

        // Damage by a minion to a mob either adds one corruption mark, or is cancelled entirely
        // when the ecology is disabled or the target is a bloodfiend. Damage to non-mob targets
        // such as players passes through unchanged here.
        if (target instanceof Mob mob && source instanceof LivingEntity attacker && isConvertedBloodMinion(attacker)) {
            var cfg = cfg();
            if (!enabled(cfg) || BloodfiendHandler.isBloodfiend(target)) {
                event.setAmount(0.0F);
            } else {
                // One mark per hit regardless of the damage amount; addCorruption caps the count
                // at 100 and refreshes the decay timer.
                addCorruption(mob, 1, level.getGameTime());
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Handles minion team cleanup, Carrion Orchard feeding and minion kill rewards, in that
        // order, each with its own conditions.
        LivingEntity killed = event.getEntity();
        if (!(killed.level() instanceof ServerLevel level)) return;
        // Dead converted entities leave the minion team so the scoreboard does not keep their
        // names.
        if (isConverted(killed)) removeFromMinionTeam(level, killed);

        var cfg = cfg();
        // Any death outside the blood faction feeds the nearest orchard, whatever killed it, as
        // long as the ecology is enabled and a heart exists.
        if (enabled(cfg) && BlackBloodConquestData.get(level).worldHeartPos() != null && !isBloodFaction(killed)) {
            feedCarrionOrchard(level, killed, cfg);
        }

        Entity source = event.getSource().getEntity();
        // Kill rewards need a living converted killer and an unconverted victim; minion-on-minion
        // kills give nothing.
        if (!(source instanceof LivingEntity attacker) || !isConverted(attacker) || isConverted(killed)) return;
        if (!enabled(cfg)) return;

        CompoundTag attackerTag = ecologyTag(attacker);
        long now = level.getGameTime();
        // At most one reward per minion per 10 ticks; further kills by the same minion within that
        // window are ignored.
        if (now - attackerTag.getLong(LAST_KILL) < 10L) return;
        attackerTag.putLong(LAST_KILL, now);

        // Blood gain is the victim's max health divided by the divisor (at least 1), rounded up
        // and clamped to 1..the per-kill maximum. Example: max health 20, divisor 4 and cap 10
        // give ceil(5) = 5.
        int gain = Mth.clamp(Mth.ceil(killed.getMaxHealth() / Math.max(1.0F, cfg.ecologyBloodHealthDivisor.get().floatValue())), 1, Math.max(1, cfg.ecologyMaxBloodPerKill.get()));
        EcologyData ecology = EcologyData.get(level);
        // Blood goes to the nearest structure within the collection radius (at least 32 blocks),
        // up to structure capacity; with none, to the nearest altar within twice the radius (at
        // least 64). Whatever exceeds capacity or altar room is dropped.
        BlockPos structure = ecology.findNearestStructure(killed.blockPosition(), Math.max(32, cfg.ecologyBloodCollectionRadius.get()));
        if (structure != null) {
            ecology.addStructureBlood(structure, gain, Math.max(100, cfg.ecologyStructureBloodCapacity.get()));
        } else {
            BlockPos altarPos = findNearestAltar(BlackBloodDomainData.get(level), killed.blockPosition(), Math.max(64, cfg.ecologyBloodCollectionRadius.get() * 2));
            if (altarPos != null) addAltarFuel(BlackBloodDomainData.get(level), altarPos, gain, cfg);
        }

        // Particle count is 2 + gain, capped at 10, spread by the victim's size.
        level.sendParticles(RED, killed.getX(), killed.getY() + killed.getBbHeight() * 0.5, killed.getZ(), Math.min(10, 2 + gain), killed.getBbWidth() * 0.3, killed.getBbHeight() * 0.25, killed.getBbWidth() * 0.3, 0.02);
    }

    // Seeds the virtual frontier at the infection nearest the World Heart, or at the heart itself.
    private static void ensureVirtualSeed(BlackBloodDomainData domain, BlackBloodConquestData conquest, EcologyData ecology, MoreskillsRaceConfig.BlackCommunion cfg) {
        // Runs every level tick but returns immediately once any chunk carries virtual pressure,
        // so seeding only happens on a fresh or emptied map.
        if (ecology.hasVirtualChunks()) return;
        int claimSteps = Math.max(2, cfg.ecologyVirtualClaimSteps.get());
        BlockPos heart = conquest.worldHeartPos();
        // The excluded set is empty, so the nearest node with a live altar or any structure may
        // serve as the seed; only the first 512 nodes are examined.
        BlockPos nearest = heart == null ? null : findNearestPersistedInfection(domain, ecology, new ChunkPos(heart), Set.of());
        if (nearest != null) {
            // seedVirtual raises pressure straight to claimSteps, marking the chunk as claimed,
            // and queues its four neighbours on the frontier.
            ecology.seedVirtual(ChunkPos.asLong(nearest), claimSteps);
        } else if (heart != null) {
            ecology.seedVirtual(ChunkPos.asLong(heart), claimSteps);
        }
    }

    /**
     * Queued request to open a conquest root from an infected source block toward a target chunk,
     * paid by altarPos. EcologyData keys it by targetChunk, so each target chunk has at most one
     * pending root, and baseLike is passed on to the conquest root.
     */
    private record PendingRoot(BlockPos source, BlockPos altarPos, long targetChunk, boolean baseLike, long queuedAt) {
        private PendingRoot {
            source = source.immutable();
            altarPos = altarPos.immutable();
            queuedAt = Math.max(0L, queuedAt);
        }
    }

    /**
     * Reseeds the virtual map from up to 12 sources per pulse: persisted nodes first through a
     * rotating cursor, then infected chunks around players with whatever budget the nodes left.
     */
    private static void syncVirtualSources(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology, MoreskillsRaceConfig.BlackCommunion cfg) {
        int claimSteps = Math.max(2, cfg.ecologyVirtualClaimSteps.get());
        int continued = 12;
        continued -= seedVirtualFromPersistedNodes(domain, ecology, claimSteps, continued);
        if (continued > 0) {
            seedVirtualFromNearbyInfectedChunks(level, domain, ecology, claimSteps, continued);
        }
    }

    /**
     * Walks domain nodes from the saved cursor, seeding the chunk of each node whose altar still
     * exists, and returns how many it seeded. When the budget runs out the cursor stays where it
     * stopped; after a full walk it resets to 0, so successive pulses cover all nodes in turn.
     */
    private static int seedVirtualFromPersistedNodes(BlackBloodDomainData domain, EcologyData ecology, int claimSteps, int maxSeeds) {
        if (maxSeeds <= 0) {
            return 0;
        }
        int index = 0;
        int seeded = 0;
        int start = ecology.nodeSourceCursor();
        for (Map.Entry<BlockPos, BlackBloodDomainData.NodeData> node : domain.nodes()) {
            // Nodes before the cursor are skipped by counting, since the iteration offers no
            // indexed access.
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
                ecology.setNodeSourceCursor(index);
                return seeded;
            }
        }
        // Reaching the end means every node after the cursor was visited, so the next pulse starts
        // from the first node again.
        ecology.setNodeSourceCursor(0);
        return seeded;
    }

    /**
     * Samples a 5 by 5 chunk square around each player and seeds chunks whose domain value is
     * positive, returning the number seeded and stopping once maxSeeds is reached.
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
                // index runs over 0..24 and maps to dx = index % 5 - 2 and dz = index / 5 - 2.
                // Example: index 13 gives dx 1 and dz 0.
                int index = Math.floorMod(offset + i, area);
                int cx = center.x + (index % radius) - 2;
                int cz = center.z + (index / radius) - 2;
                // x << 4 converts a chunk coordinate to its lowest block coordinate, and + 8 picks
                // the middle column; the value is queried there at sea level.
                BlockPos sample = new BlockPos((cx << 4) + 8, level.getSeaLevel(), (cz << 4) + 8);
                if (domain.getChunkValue(sample) <= 0) {
                    continue;
                }
                ecology.seedVirtual(ChunkPos.asLong(cx, cz), claimSteps);
                seeded++;
            }
            // Checked after each player's square, so only the player whose square used up the
            // budget is sampled partially.
            if (seeded >= maxSeeds) {
                return seeded;
            }
        }
        return seeded;
    }

    /**
     * Advances up to steps frontier chunks, clamped to 1..8, all funded by altars, and stops at
     * the first chunk that cannot progress because the frontier is empty or no altar can pay.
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
     * Pops the oldest frontier chunk and either passes it on when it is already claimed, raises
     * its pressure by one paid step, or requeues it. Returns true when the frontier moved.
     * forcedAltar lets a structure name its own altar, and requireFunding false lets the step
     * advance without spending fuel.
     */
    private static boolean advanceOneVirtualFrontier(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology, MoreskillsRaceConfig.BlackCommunion cfg, BlockPos forcedAltar, boolean requireFunding) {
        Long target = ecology.pollFrontier();
        if (target == null) {
            return false;
        }
        int claimSteps = Math.max(2, cfg.ecologyVirtualClaimSteps.get());
        int current = ecology.getVirtualPressure(target);
        // A claimed chunk is not raised further; it only spreads the frontier to neighbours that
        // have no pressure.
        if (current >= claimSteps) {
            ecology.expandFrontierFrom(target);
            return true;
        }
        int stepCost = Math.max(1, cfg.ecologyVirtualStepBloodCost.get());
        BlockPos altarPos = forcedAltar;
        // Falls back to the nearest altar holding at least stepCost fuel when no altar was forced,
        // the forced one no longer exists, or it cannot pay a funded step; for unfunded steps any
        // existing altar qualifies.
        if (altarPos == null || domain.getAltar(altarPos) == null || requireFunding && domain.getAltar(altarPos).fuelBlood() < stepCost) {
            altarPos = findNearestFundingAltar(domain, new ChunkPos(target), requireFunding ? stepCost : 0);
        }
        // With no altar at all the chunk goes back on the frontier; adding to the LinkedHashSet
        // appends it, so it moves to the back of the queue.
        if (altarPos == null) {
            ecology.requeueFrontier(target);
            return false;
        }
        // Fuel is spent only when funding is required; structures that drive the frontier with
        // requireFunding false pay their own cost before calling.
        if (requireFunding && !consumeAltarFuel(domain, altarPos, stepCost)) {
            ecology.requeueFrontier(target);
            return false;
        }
        // Example: claimSteps 3 and pressure 1 rise to 2, which is not yet claimed, so the chunk
        // is requeued; a later step raises it to 3 and claims it.
        int next = current + 1;
        ecology.setVirtualPressure(target, next);
        // Claiming writes conquered-level pressure at the chunk middle, pays 90 blood to the
        // nearest Marrow Pump and queues the chunk's unpressured neighbours.
        if (next >= claimSteps) {
            ChunkPos claimed = new ChunkPos(target);
            BlockPos memoryPos = new BlockPos(claimed.getMiddleBlockX(), level.getSeaLevel(), claimed.getMiddleBlockZ());
            BlackBloodConquestData conquest = BlackBloodConquestData.get(level);
            conquest.addInfectionPressure(memoryPos, Math.max(1, cfg.conquestConqueredThreshold.get()), Math.max(1, cfg.conquestConqueredThreshold.get()));
            rewardMarrowPump(level, ecology, memoryPos, 90);
            ecology.expandFrontierFrom(target);
        } else {
            ecology.requeueFrontier(target);
        }
        return true;
    }

    /**
     * Converts at most two claimed but not yet materialised chunks per pass, scanning the 5 by 5
     * chunk square around each player from a rotating start. Only chunks the level already holds
     * are touched, so claims away from players stay virtual until someone comes near.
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
            // The start offset shifts once per materialise interval and differs per player id, so
            // successive passes begin at different cells of the square.
            int offset = Math.floorMod((int) (level.getGameTime() / Math.max(1, cfg.ecologyMaterializeInterval.get())) + player.getId(), area);
            for (int i = 0; i < area && claimed < 2; i++) {
                int index = Math.floorMod(offset + i, area);
                int cx = center.x + (index % radius) - 2;
                int cz = center.z + (index / radius) - 2;
                long key = ChunkPos.asLong(cx, cz);
                if (ecology.getVirtualPressure(key) < claimSteps || ecology.isMaterialized(key)) {
                    continue;
                }
                // hasChunk keeps this pass from loading or generating chunks.
                if (!level.hasChunk(cx, cz)) {
                    continue;
                }
                BlockPos seed = materializeChunk(level, domain, ecology, key, cfg);
                if (seed != null) {
                    // A chunk is marked only when a seed block was found or placed; failed chunks
                    // stay eligible for later passes.
                    ecology.markMaterialized(key);
                    BlackBloodDomainHandler.trySlowNaturalSpread(level, seed, 1);
                    claimed++;
                }
            }
        }
    }

    /**
     * Returns a real infection block for the chunk: an existing loaded node if there is one, else
     * a new blood flower root or infected ground block at one of up to 8 scattered columns.
     * Returns null when no altar can own a new node or every probed column fails.
     */
    private static BlockPos materializeChunk(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology, long chunkKey, MoreskillsRaceConfig.BlackCommunion cfg) {
        ChunkPos chunk = new ChunkPos(chunkKey);
        BlockPos existing = findLoadedNodeSeed(level, domain, chunkKey);
        // Reusing an existing node adds four times the per-block chunk value without placing any
        // block.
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
            // Strides 5 and 7 are coprime with 16, so the 8 probes use 8 distinct X and 8 distinct
            // Z offsets. Example: start 2 gives X 2, 7, 12, 1 and Z 6, 13, 4, 11 for the first
            // four probes.
            int localX = Math.floorMod(start + i * 5, 16);
            int localZ = Math.floorMod(start * 3 + i * 7, 16);
            int x = chunk.getMinBlockX() + localX;
            int z = chunk.getMinBlockZ() + localZ;
            // Height minus one is the top motion-blocking block ignoring leaves; the block above
            // it is where a root may go.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            BlockPos ground = new BlockPos(x, y, z);
            BlockPos plant = ground.above();
            if (!level.isLoaded(ground)) {
                continue;
            }
            BlockState groundState = level.getBlockState(ground);
            BlockState plantState = level.getBlockState(plant);
            // isProtected treats air, block entities, wither-immune and unbreakable blocks, altars
            // and heart cores as protected, so such ground is never used.
            if (isProtected(level, ground, groundState)) {
                continue;
            }
            // Prefers a root on a sturdy top face with free or replaceable space above; failing
            // that, converts the ground block itself if it is natural ground.
            if ((plantState.isAir() || plantState.canBeReplaced()) && groundState.isFaceSturdy(level, ground, Direction.UP)) {
                level.setBlock(plant, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), 3);
                domain.addChunkValue(plant, Math.max(1, cfg.domainChunkValuePerBlock.get() * 4), cfg.domainChunkMaxValue.get());
                domain.addNode(plant, altar.owner(), altarPos, 1);
                level.sendParticles(BLACK, plant.getX() + 0.5D, plant.getY() + 0.5D, plant.getZ() + 0.5D, 8, 0.25D, 0.25D, 0.25D, 0.01D);
                return plant;
            }
            if (canReplaceNaturalGround(groundState)) {
                // Grass becomes infected grass; every other accepted natural ground, stone
                // included, becomes infected dirt.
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
     * Linear scan over all domain nodes for one in this chunk that has a live altar, is loaded and
     * is still an infection block; the cost grows with the total node count.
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
     * Picks the altar of the node nearest to the chunk by Chebyshev chunk distance, returning at
     * once for a node inside the chunk. With no node backed by a live altar, falls back to the
     * altar holding the most fuel.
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
            // Chebyshev distance is the larger of the X and Z chunk gaps. Example: gaps of 3 and 5
            // give 5.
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

    /**
     * Blocks that count as live infection for seeding and roots; altars and the World Heart core
     * count as well as flower and ground blocks.
     */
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
     * Nearest source by Chebyshev chunk distance among the first 512 nodes with a live altar, then
     * among all structures, skipping excluded positions. A structure wins only on a strictly
     * smaller distance, so ties go to the node found first.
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
     * Nearest altar holding at least requiredFuel, with ties broken in favour of more fuel. With
     * requiredFuel 0 every altar whose fuel is not negative qualifies.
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
     * Keeps up to ecologyWorldHeartRootCount roots (1..10) either active or pending toward the
     * conquest's best player or base target, queueing new PendingRoots from distinct infection
     * sources.
     */
    private static void maintainWorldHeartRoots(ServerLevel level, BlackBloodDomainData domain, BlackBloodConquestData conquest, EcologyData ecology, MoreskillsRaceConfig.BlackCommunion cfg) {
        BlockPos heart = conquest.worldHeartPos();
        if (heart == null) {
            return;
        }
        int maxRoots = Math.min(10, Math.max(1, cfg.ecologyWorldHeartRootCount.get()));
        // Active targets that conquest no longer roots toward are dropped before counting, so
        // finished or lost roots free their slots.
        ecology.pruneActiveRootTargets(conquest);
        int active = ecology.activeRootCount() + ecology.pendingRootCount();
        if (active >= maxRoots) {
            return;
        }
        // Both heat thresholds are half the configured conquest minimums, floored at 1.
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
            // Example: i = 0..3 use ring 1 at +X, -X, +Z and -Z; i = 4 starts ring 2 at +X. The
            // target chunk itself is never chosen.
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
            // Chunks already rooted or queued are skipped and their slot is not filled from
            // another chunk, so fewer roots than needed may queue.
            if (conquest.hasRootTargeting(rootTarget) || ecology.hasPendingRootTarget(rootTarget)) {
                continue;
            }
            BlockPos source = findNearestPersistedInfection(domain, ecology, new ChunkPos(rootTarget), usedSourceChunks);
            // The exclusion set only grows, so once no source is found later slots would find none
            // either.
            if (source == null) {
                return;
            }
            BlockPos altarPos = findSourceAltar(domain, ecology, source);
            if (altarPos == null) {
                // Each source is used at most once per pass, so roots start from different places.
                usedSourceChunks.add(source);
                continue;
            }
            ecology.queuePendingRoot(new PendingRoot(source, altarPos, rootTarget, target.baseLike(), level.getGameTime()));
            usedSourceChunks.add(source);
        }
    }

    /**
     * Tries up to 10 pending roots per pass. A root opens once its altar holds the start cost and
     * its source is loaded and still infected; a vanished altar or source is re-resolved first. On
     * success it pays the cost, registers a conquest root, marks the target active and leaves the
     * queue.
     */
    private static void processPendingRoots(ServerLevel level, BlackBloodDomainData domain, BlackBloodConquestData conquest, EcologyData ecology, MoreskillsRaceConfig.BlackCommunion cfg) {
        int attempts = 0;
        for (Map.Entry<Long, PendingRoot> entry : ecology.pendingRoots()) {
            // The count includes skipped entries, and waiting entries keep their queue position,
            // so each pass examines the first 10 in insertion order.
            if (attempts++ >= 10) {
                break;
            }
            long targetChunk = entry.getKey();
            PendingRoot root = ecology.getPendingRoot(targetChunk);
            if (root == null) {
                continue;
            }
            // Conquest already roots toward this chunk, so the pending request is removed without
            // opening anything.
            if (conquest.hasRootTargeting(targetChunk)) {
                ecology.removePendingRoot(targetChunk);
                continue;
            }
            BlockPos source = root.source();
            BlockPos altarPos = root.altarPos();
            BlackBloodDomainData.AltarData altar = domain.getAltar(altarPos);
            // Lost altar: pick a fresh source near the target and that source's altar, storing the
            // updated request even if it still cannot afford to start.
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
            // Unaffordable or unloaded roots stay queued unchanged until a later pass.
            if (altar == null || altar.fuelBlood() < reserve || !level.isLoaded(source)) {
                continue;
            }
            BlockState sourceState = level.getBlockState(source);
            // The source block is no longer infected: look for the nearest loaded infection block
            // other than the old source and re-resolve its altar.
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
            // Uses an existing root block at the source, otherwise places one on the first free
            // neighbour, otherwise the source itself if it is still infected.
            BlockPos rootPos = openRootAtInfection(level, source);
            if (rootPos == null) {
                continue;
            }
            // Fuel is spent only once a root position exists; if consumption fails here the entry
            // stays queued for the next pass.
            if (consumeAltarFuel(domain, altarPos, reserve)) {
                conquest.addRoot(rootPos, altarPos, targetChunk, root.baseLike(), true);
                ecology.markActiveRootTarget(targetChunk);
                BlackBloodDomainData.AltarData rootAltar = domain.getAltar(altarPos);
                // A newly placed neighbour root becomes a domain node owned by the altar's owner,
                // unless a node already exists there.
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
     * Resolves which altar funds a source: the node's altar, then the structure's altar, then the
     * nearest existing altar by chunk distance regardless of fuel.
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

    /**
     * Structure kinds. Ordinals are written to NBT as Type, so reordering or inserting constants
     * changes what saved structures and pending builds load as.
     */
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
         * Maps a saved ordinal back to a type, wrapping out-of-range or negative ids with floorMod
         * instead of throwing. Example: with 16 types, id 17 loads as CONVERSION_NEST and -1 as
         * CONQUEST_MONOLITH.
         */
        private static StructureType byId(int id) {
            StructureType[] values = values();
            return values[Math.floorMod(id, values.length)];
        }
    }

    /**
     * Like findNearestPersistedInfection, but only loaded positions whose block is still an
     * infection source count, at most 256 nodes are examined, and one given position is excluded.
     */
    private static BlockPos findNearestLoadedInfection(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology,
                                                      ChunkPos target, BlockPos excluded) {
        BlockPos best = null;
        int bestDistance = Integer.MAX_VALUE;
        int checked = 0;
        for (Map.Entry<BlockPos, BlackBloodDomainData.NodeData> entry : domain.nodes()) {
            if (checked++ >= 256) break;
            BlockPos pos = entry.getKey();
            BlackBloodDomainData.NodeData node = entry.getValue();
            if (pos.equals(excluded) || node == null || domain.getAltar(node.altarPos()) == null || !level.isLoaded(pos)
                    || !isEcologyInfectionSource(level.getBlockState(pos))) {
                continue;
            }
            ChunkPos chunk = new ChunkPos(pos);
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

    /**
     * Returns where a conquest root should start. Direction.values() tries down, up, north, south,
     * west and east in that order, and the first neighbour that is free and accepts the block
     * wins.
     */
    private static BlockPos openRootAtInfection(ServerLevel level, BlockPos source) {
        if (!level.isLoaded(source)) return null;
        if (level.getBlockState(source).is(ModBlocks.BLOOD_FLOWER_ROOT.get())) return source;
        for (Direction direction : Direction.values()) {
            BlockPos candidate = source.relative(direction);
            BlockState state = level.getBlockState(candidate);
            if ((state.isAir() || state.canBeReplaced())
                    && level.setBlock(candidate, ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState(), Block.UPDATE_ALL)) {
                return candidate;
            }
        }
        return isEcologyInfectionSource(level.getBlockState(source)) ? source : null;
    }

    /**
     * Regular attempt, which may pick a remote altar site on its cadence.
     */
    private static boolean queueBuildAttempt(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology,
                                            MoreskillsRaceConfig.BlackCommunion cfg) {
        return queueBuildAttempt(level, domain, ecology, cfg, false);
    }

    /**
     * Picks a site and a funding altar and queues a PendingBuild; no blood is spent here, because
     * processPendingBuilds reserves it later. Every attempt records its time, and each failure
     * leaves a WAITING or STOPPED status for the status command.
     */
    private static boolean queueBuildAttempt(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology,
                                            MoreskillsRaceConfig.BlackCommunion cfg, boolean forced) {
        ecology.markBuildAttempt(level.getGameTime());
        if (ecology.pendingBuildCount() >= Math.max(1, cfg.ecologyMaxPendingBuilds.get())) {
            ecology.setLastBuildStatus("WAITING: pending build limit " + ecology.pendingBuildCount());
            return false;
        }
        // The structure limit is never below 128, whatever the config says, and queued non-remote
        // builds count toward it alongside built structures.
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
        // A loaded heart chunk is given a value of at least 1 so it passes the chunk-value test in
        // the site search.
        if (level.isLoaded(heart) && domain.getChunkValue(heart) < 1) {
            domain.addChunkValue(heart, 1, cfg.domainChunkMaxValue.get());
        }
        // The counter increments even for attempts that fail later, so the remote cadence counts
        // attempts, not successful builds. Example: every 5 makes attempts 5, 10 and 15 remote
        // candidates.
        int attempt = ecology.nextBuildAttempt();
        boolean remote = !forced
                && cfg.ecologyRemoteAltarsEnabled.get()
                && attempt % Math.max(1, cfg.ecologyRemoteAltarAttemptEvery.get()) == 0;
        BlockPos ground = remote ? findRemoteAltarGround(level, domain, ecology, cfg) : null;
        // A remote attempt with no valid remote site falls back to a normal structure site in the
        // same call.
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
        // Queues against the nearest altar whatever its fuel; funding may arrive while the build
        // waits.
        BlockPos altarPos = findNearestFundingAltar(domain, new ChunkPos(center), 0);
        if (altarPos == null) {
            ecology.setLastBuildStatus("WAITING: no registered Blood Altar");
            return false;
        }
        // The cycle position comes from built plus queued non-remote builds, so queuing a remote
        // altar does not advance it and the next normal build gets the same type.
        StructureType type = ecology.nextStructureType();
        int cost = remote
                ? Math.max(1, cfg.ecologyRemoteAltarBloodCost.get())
                : Math.max(1, cfg.ecologyBuildBloodCost.get());
        ecology.queuePendingBuild(new PendingBuild(center, altarPos, type, remote, cost, 0, level.getGameTime()));
        ecology.markBuildQueued(level.getGameTime(), type, center);
        level.sendParticles(BLACK, center.getX() + 0.5, center.getY() + 0.2, center.getZ() + 0.5, 5, 0.35, 0.08, 0.35, 0.004D);
        return true;
    }

    /**
     * Advances up to two pending builds from a rotating cursor. For each it revalidates or
     * relocates the site, re-resolves a missing altar, moves as much fuel as the altar has into
     * the reservation, and once fully reserved places the structure or remote altar. Reserved
     * blood stays on the record between passes, so a cost can be paid over several passes.
     */
    private static void processPendingBuilds(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology,
                                            MoreskillsRaceConfig.BlackCommunion cfg) {
        for (Map.Entry<Long, PendingBuild> entry : ecology.nextPendingBuilds(2)) {
            long id = entry.getKey();
            PendingBuild pending = ecology.getPendingBuild(id);
            if (pending == null) continue;
            BlockPos center = pending.center();
            BlockPos ground = center.below();
            boolean loaded = level.isLoaded(center);
            // Normal sites need no structure within 24 blocks and a buildable column; remote sites
            // must still meet the remote distance and chunk-value rules.
            boolean valid = loaded && (pending.remoteAltar()
                    ? isRemoteAltarSite(domain, ecology, ground, cfg) && canBuildAt(level, ground)
                    : !ecology.hasStructureNear(center, 24) && canBuildAt(level, ground));
            if (!valid) {
                BlockPos replacement = pending.remoteAltar()
                        ? findRemoteAltarGround(level, domain, ecology, cfg)
                        : findStructureGround(level, domain, ecology, cfg);
                // A remote build with no remote site left becomes a normal structure at a normal
                // site, charged the normal build cost; the reservation carried over is clamped to
                // that new cost by the constructor.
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
                // The center is one block above the chosen ground, the same convention
                // queueBuildAttempt uses.
                center = replacement.above();
                if (!pending.center().equals(center)) {
                    pending = pending.withCenter(center);
                }
                ecology.setPendingBuild(id, pending);
            }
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
            // Example: cost 300, reserved 120 and altar fuel 100 reserve 100 now, reaching 220,
            // and the build waits; the next pass needs 80 more.
            int needed = Math.max(0, pending.cost() - pending.reservedBlood());
            if (needed > 0 && altar != null && altar.fuelBlood() > 0) {
                int reservedNow = Math.min(needed, altar.fuelBlood());
                if (consumeAltarFuel(domain, funding, reservedNow)) {
                    pending = pending.withReservedBlood(pending.reservedBlood() + reservedNow);
                    ecology.setPendingBuild(id, pending);
                    altar = domain.getAltar(funding);
                }
            }
            // Still short: keep the reservation and report progress, trying again next pass.
            if (pending.reservedBlood() < pending.cost()) {
                ecology.setLastBuildStatus("RESERVING: " + pending.type().name() + " "
                        + pending.reservedBlood() + "/" + pending.cost());
                continue;
            }
            boolean formed;
            if (pending.remoteAltar()) {
                formed = placeRemoteAltar(level, domain, ecology, center, funding, altar.owner(), pending.cost(), cfg);
            } else {
                // prepareStructureSite clears the footprint and may refuse the site;
                // placeStructure can still fail when too little was placed.
                formed = prepareStructureSite(level, center)
                        && placeStructure(level, domain, center, funding, altar.owner(), pending.type(), cfg);
                if (formed) {
                    // New structures start with an empty buffer, zero age and lastGameTime set to
                    // now, and seed virtual pressure at their chunk.
                    ecology.addStructure(center, new StructureData(funding, pending.type(), 0, 0L, level.getGameTime(), 0));
                    ecology.seedVirtual(ChunkPos.asLong(center), Math.max(2, cfg.ecologyVirtualClaimSteps.get()));
                }
            }
            // Failure keeps the fully reserved build and moves it to a fresh site when one exists,
            // for the next pass.
            if (!formed) {
                ecology.setLastBuildStatus("RETRYING: funded " + pending.type().name() + " terrain blocked at " + center.toShortString());
                BlockPos replacement = findStructureGround(level, domain, ecology, cfg);
                if (replacement != null) {
                    ecology.setPendingBuild(id, pending.withCenter(replacement.above()));
                }
                continue;
            }
            ecology.removePendingBuild(id);
            // Remote altars are reported without a type, so markBuildSuccess prints REMOTE_ALTAR.
            ecology.markBuildSuccess(level.getGameTime(), pending.remoteAltar() ? null : pending.type(), center, pending.remoteAltar());
            level.playSound(null, center, SoundEvents.WITHER_SPAWN, SoundSource.BLOCKS, 0.65F,
                    pending.remoteAltar() ? 0.34F : 0.45F + pending.type().ordinal() * 0.025F);
            level.sendParticles(RED, center.getX() + 0.5, center.getY() + 1.5, center.getZ() + 0.5,
                    pending.remoteAltar() ? 48 : 28, 1.8, 1.4, 1.8, 0.025D);
        }
    }

    /**
     * Searches up to 384 surface columns around loaded infection centers, walking square chunk
     * rings 0..6 around each center and probing 8 scattered columns in each present, infected
     * chunk. A rotating site cursor varies the starting center, ring, edge and column between
     * calls. Before giving up it sweeps 64 columns inside each center's own chunk.
     */
    private static BlockPos findStructureGround(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology,
                                               MoreskillsRaceConfig.BlackCommunion cfg) {
        List<BlockPos> centers = collectLoadedInfectionCenters(level, domain, 1, 48);
        if (centers.isEmpty()) return null;
        int startCenter = Math.floorMod(ecology.siteSourceCursor(), centers.size());
        int sampled = 0;
        for (int centerOffset = 0; centerOffset < centers.size() && sampled < 384; centerOffset++) {
            BlockPos source = centers.get(Math.floorMod(startCenter + centerOffset, centers.size()));
            ChunkPos sourceChunk = new ChunkPos(source);
            int startRing = Math.floorMod(ecology.siteSourceCursor() + centerOffset, 7);
            for (int ringOffset = 0; ringOffset <= 6 && sampled < 384; ringOffset++) {
                int ring = Math.floorMod(startRing + ringOffset, 7);
                // Ring r holds (2r + 1)^2 - (2r - 1)^2 = 8r chunks, which diameter * 4 - 4 also
                // gives. Example: ring 2 has 5 * 4 - 4 = 16 chunks.
                int diameter = ring * 2 + 1;
                int perimeter = ring == 0 ? 1 : diameter * 4 - 4;
                int startEdge = Math.floorMod(ecology.siteSourceCursor() * 7 + centerOffset * 13 + ring * 5, perimeter);
                for (int edgeOffset = 0; edgeOffset < perimeter && sampled < 384; edgeOffset++) {
                    int edge = Math.floorMod(startEdge + edgeOffset, perimeter);
                    int[] offset = chunkRingOffset(edge, ring);
                    int chunkX = sourceChunk.x + offset[0];
                    int chunkZ = sourceChunk.z + offset[1];
                    if (!level.hasChunk(chunkX, chunkZ)) continue;
                    BlockPos chunkSample = new BlockPos((chunkX << 4) + 8, level.getSeaLevel(), (chunkZ << 4) + 8);
                    if (domain.getChunkValue(chunkSample) < 1) continue;
                    // The column start mixes the cursor with chunk coordinates, so neighbouring
                    // chunks probe different columns.
                    int localStart = Math.floorMod(ecology.siteSourceCursor() + chunkX * 31 + chunkZ * 17, 16);
                    for (int local = 0; local < 8 && sampled < 384; local++) {
                        int localX = Math.floorMod(localStart + local * 5, 16);
                        int localZ = Math.floorMod(localStart * 3 + local * 7, 16);
                        BlockPos ground = surfaceGround(level, (chunkX << 4) + localX, (chunkZ << 4) + localZ);
                        sampled++;
                        if (ground == null || !isStructureSiteAvailable(level, ecology, ground)) continue;
                        // Moving the cursor past the sampled count makes the next search start
                        // elsewhere.
                        ecology.setSiteSourceCursor(safeAdd(ecology.siteSourceCursor(), sampled + 1));
                        return ground;
                    }
                }
            }
        }
        // Emergency sweep inside each center's own chunk, reached only when the ring search found
        // nothing within its sample budget.
        for (BlockPos source : centers) {
            BlockPos emergency = findEmergencyStructureGround(level, domain, ecology, source);
            if (emergency != null) {
                ecology.setSiteSourceCursor(safeAdd(ecology.siteSourceCursor(), sampled + 1));
                return emergency;
            }
        }
        // The cursor moves even on failure, by at least 1, so repeated failures still vary the
        // search.
        ecology.setSiteSourceCursor(safeAdd(ecology.siteSourceCursor(), Math.max(1, sampled)));
        return null;
    }

    // Chunk offset of the index-th cell on the square ring of the given radius around a center chunk.
    private static int[] chunkRingOffset(int index, int ring) {
        // Walks the ring's 8r cells from the (-r, -r) corner along four sides of length 2r,
        // wrapping the index with floorMod. Example: ring 1 and index 3 fall on the second side
        // and give (1, 0).
        if (ring <= 0) return new int[] {0, 0};
        int side = ring * 2;
        int perimeter = side * 4;
        int value = Math.floorMod(index, perimeter);
        if (value < side) return new int[] {-ring + value, -ring};
        if (value < side * 2) return new int[] {ring, (-ring) + (value - side)};
        if (value < side * 3) return new int[] {ring - (value - side * 2), ring};
        return new int[] {-ring, ring - (value - side * 3)};
    }

    /**
     * A site needs loaded ground, no structure or queued normal build within 24 blocks of the
     * center above it, and a column that canBuildAt accepts.
     */
    private static boolean isStructureSiteAvailable(ServerLevel level, EcologyData ecology, BlockPos ground) {
        return level.isLoaded(ground)
                && !ecology.hasStructureNear(ground.above(), 24)
                && !ecology.hasPendingBuildNear(ground.above(), 24)
                && canBuildAt(level, ground);
    }

    /**
     * Sweeps 64 of the chunk's 256 columns with a stride of 29 and returns the first available
     * site, or null.
     */
    private static BlockPos findEmergencyStructureGround(ServerLevel level, BlackBloodDomainData domain,
                                                        EcologyData ecology, BlockPos source) {
        ChunkPos chunk = new ChunkPos(source);
        // Only applies when the center's own chunk is present and has a chunk value of at least 1.
        if (!level.hasChunk(chunk.x, chunk.z) || domain.getChunkValue(source) < 1) return null;
        int start = Math.floorMod(ecology.siteSourceCursor() + chunk.x * 19 + chunk.z * 23, 64);
        for (int i = 0; i < 64; i++) {
            // 29 is odd and so coprime with 256, making the 64 values distinct. Example: start 0
            // gives values 0, 29 and 58, that is columns (0, 0), (13, 1) and (10, 3).
            int value = Math.floorMod(start + i * 29, 256);
            int localX = value & 15;
            int localZ = value >> 4;
            BlockPos ground = surfaceGround(level, chunk.getMinBlockX() + localX, chunk.getMinBlockZ() + localZ);
            if (ground != null && isStructureSiteAvailable(level, ecology, ground)) return ground;
        }
        return null;
    }

    /**
     * Looks for a remote altar site among up to 24 infected centers that are far from every altar
     * and queued remote altar; each eligible center gets 8 random surface points within 24 blocks.
     */
    private static BlockPos findRemoteAltarGround(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology,
                                                 MoreskillsRaceConfig.BlackCommunion cfg) {
        // The distance floor of 128 blocks applies even when the config asks for less.
        int required = Math.max(1, cfg.ecologyRemoteAltarRequiredChunkValue.get());
        int minDistance = Math.max(128, cfg.ecologyRemoteAltarMinDistance.get());
        List<BlockPos> centers = collectLoadedInfectionCenters(level, domain, required, 24);
        for (BlockPos source : centers) {
            if (domain.hasAltarNear(source, minDistance) || ecology.hasPendingRemoteAltarNear(source, minDistance)) continue;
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

    /**
     * A remote site needs enough chunk value and no altar or queued remote altar within the
     * minimum distance. It is checked again when processed and again at placement, since altars
     * may appear in the meantime.
     */
    private static boolean isRemoteAltarSite(BlackBloodDomainData domain, EcologyData ecology, BlockPos ground,
                                            MoreskillsRaceConfig.BlackCommunion cfg) {
        int required = Math.max(1, cfg.ecologyRemoteAltarRequiredChunkValue.get());
        int minDistance = Math.max(128, cfg.ecologyRemoteAltarMinDistance.get());
        return domain.getChunkValue(ground) >= required
                && !domain.hasAltarNear(ground, minDistance)
                && !ecology.hasPendingRemoteAltarNear(ground, minDistance);
    }

    /**
     * Gathers at most max chunk centers, one per chunk, in priority order: the heart's chunk
     * without a value check, chunks in rings 0..4 around it, altar chunks, structure chunks, the
     * first 512 nodes with live altars, then player chunks. Each candidate must be loaded and meet
     * the required chunk value.
     */
    private static List<BlockPos> collectLoadedInfectionCenters(ServerLevel level, BlackBloodDomainData domain,
                                                               int requiredChunkValue, int max) {
        List<BlockPos> centers = new ArrayList<>();
        Set<Long> chunks = new HashSet<>();
        BlockPos heart = BlackBloodConquestData.get(level).worldHeartPos();
        if (heart != null && level.isLoaded(heart)) {
            // The heart anchor bypasses the value test; ring 0 then lands on the same chunk, which
            // the chunk set already holds.
            addLoadedInfectionCenter(level, domain, heart, requiredChunkValue, centers, chunks, max, true);
            ChunkPos heartChunk = new ChunkPos(heart);
            for (int ring = 0; ring <= 4 && centers.size() < max; ring++) {
                // Ring sizes 1, 8, 16, 24 and 32 together cover a 9 by 9 chunk square around the
                // heart.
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
        if (chunks.contains(chunk)) return;
        if (!heartAnchor && domain.getChunkValue(pos) < Math.max(1, requiredChunkValue)) return;
        ChunkPos chunkPos = new ChunkPos(pos);
        // Each center is the middle column of its chunk, kept at the Y of the position it came
        // from.
        BlockPos center = new BlockPos(chunkPos.getMiddleBlockX(), pos.getY(), chunkPos.getMiddleBlockZ());
        chunks.add(chunk);
        centers.add(center);
    }

    /**
     * Returns the top motion-blocking block of a column, ignoring leaves, or null when the chunk
     * is absent or the position is not loaded; hasChunk avoids loading chunks.
     */
    private static BlockPos surfaceGround(ServerLevel level, int x, int z) {
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        if (!level.hasChunk(chunkX, chunkZ)) {
            return null;
        }

        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockPos ground = new BlockPos(x, y, z);
        return level.isLoaded(ground) ? ground : null;
    }

    /**
     * Ground must be loaded, unprotected and sturdy on top. Then nine columns across a 7 by 7
     * footprint are probed 1..10 blocks up, and any unloaded block, block entity, altar, heart
     * core, flower core or unbreakable block rejects the site.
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
     * Clears a 9 by 9 area from the center up through 12 layers: replaceable blocks, leaves, logs
     * and flower roots or petals are removed, while other solid blocks stay. Checking and removal
     * share one pass, so blocks earlier in the scan may already be gone when a later block entity,
     * core, altar or unbreakable block makes it return false.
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
                    if (state.isAir()) {
                        continue;
                    }
                    if (state.hasBlockEntity()
                            || state.is(ModBlocks.BLOOD_ALTAR.get())
                            || state.is(ModBlocks.BLOOD_WORLD_HEART_CORE.get())
                            || state.is(ModBlocks.BLOOD_FLOWER_CORE.get())
                            || state.getDestroySpeed(level, pos) < 0.0F) {
                        return false;
                    }
                    if (state.canBeReplaced()
                            || state.is(BlockTags.LEAVES)
                            || state.is(BlockTags.LOGS)
                            || state.is(ModBlocks.BLOOD_FLOWER_ROOT.get())
                            || state.is(ModBlocks.BLOOD_FLOWER_PETAL.get())) {
                        level.removeBlock(pos, false);
                    }
                }
            }
        }

        BlockPos ground = center.below();
        BlockState groundState = level.getBlockState(ground);
        // Ground that is air or lacks a sturdy top is replaced by infected dirt, giving the core a
        // base.
        if (groundState.isAir() || !groundState.isFaceSturdy(level, ground, Direction.UP)) {
            level.setBlock(ground, ModBlocks.INFECTED_DIRT.get().defaultBlockState(), 3);
        }
        return true;
    }

    /**
     * Places and registers a new Blood Altar at center, seeds its fuel from the paid cost capped
     * by ecologyRemoteAltarSeedFuel, and makes the spot a domain node with enough chunk value for
     * both the biome and remote-site rules. If registration fails the placed block is removed
     * again.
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
        if (!old.isAir() && !old.canBeReplaced()) {
            return false;
        }
        if (!level.setBlock(center, ModBlocks.BLOOD_ALTAR.get().defaultBlockState(), 3)) {
            return false;
        }
        if (!domain.addAltar(center, owner)) {
            level.removeBlock(center, false);
            return false;
        }

        // Example: a paid cost of 500 and a seed config of 200 give 200 fuel, which also sets
        // total and generated blood and picks the altar level.
        int seedFuel = Math.min(Math.max(0, cfg.ecologyRemoteAltarSeedFuel.get()), Math.max(0, paidCost));
        int levelValue = getLocalAltarLevel(seedFuel, cfg);
        domain.setAltar(center, new BlackBloodDomainData.AltarData(
                owner,
                seedFuel,
                seedFuel,
                levelValue,
                seedFuel,
                0
        ));
        domain.addNode(center, owner, center, 1);
        domain.addChunkValue(center,
                Math.max(cfg.domainBiomeChunkValueRequired.get(), cfg.ecologyRemoteAltarRequiredChunkValue.get()),
                cfg.domainChunkMaxValue.get());
        ecology.seedVirtual(ChunkPos.asLong(center), Math.max(2, cfg.ecologyVirtualClaimSteps.get()));
        BlackBloodDomainHandler.trySlowNaturalSpread(level, center, 2);
        return true;
    }

    /**
     * Returns the level of the last threshold in order 1..5 that the blood meets, capped by
     * altarMaxLevel; each passing check overwrites the previous one. Example: thresholds 100, 500,
     * 1000, 2000, 4000 with 600 blood give level 2.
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
     * Dispatches to the shape for the type, which returns how many blocks it placed or converted.
     * On success the core becomes a domain node and the chunk gains value per placed block.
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
        // Example: 40 placed blocks at 2 value per block add 80 chunk value, capped at the domain
        // maximum.
        domain.addChunkValue(center, Math.max(1, placed * cfg.domainChunkValuePerBlock.get()), cfg.domainChunkMaxValue.get());
        return true;
    }

    /**
     * Radius-2 infected ground patch, the core, a six-block root column, a petal cross at height 4
     * and roots two out at height 2; above the ground that is at most 15 blocks.
     */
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

    /**
     * Diamond ring of roots at Manhattan distance 3 on core level and petals at distance 4 one
     * block up, plus four petals two out and one up.
     */
    private static int placeConversionNest(ServerLevel level, BlockPos center) {
        int placed = placeGroundPatch(level, center.below(), 3);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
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

    /**
     * Square ring of petals at distance 2 around the core, with a root and then a petal stacked
     * above each of the four corners.
     */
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

    /**
     * Round ring of roots between radius 2.5 and 3.5 on core level, with petals one block above
     * cells where x + z is even.
     */
    private static int placeFusionPit(ServerLevel level, BlockPos center) {
        int placed = placeGroundPatch(level, center.below(), 4);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                double distance = Math.sqrt(x * x + z * z);
                if (distance >= 2.5D && distance <= 3.5D) {
                    placed += placeIfReplaceable(level, center.offset(x, 0, z), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
                    if (((x + z) & 1) == 0) {
                        placed += placeIfReplaceable(level, center.offset(x, 1, z), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
                    }
                }
            }
        }
        return placed;
    }

    /**
     * Three-block root stem above the core, petals two out at height 2, and roots three out on
     * core level.
     */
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

    /**
     * Eight-block column above the core with petals at heights 3 and 6 and roots elsewhere, plus
     * four roots two out at height 6.
     */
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

    /**
     * Petal ring between radius 3.4 and 4.5, raised one block where x + z is even; beyond the
     * ground patch and core this ring is the only shape.
     */
    private static int placeBloodSanctuary(ServerLevel level, BlockPos center) {
        int placed = placeGroundPatch(level, center.below(), 4);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                double distance = Math.sqrt(x * x + z * z);
                if (distance >= 3.4D && distance <= 4.5D) {
                    placed += placeIfReplaceable(level, center.offset(x, ((x + z) & 1) == 0 ? 1 : 0, z), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
                }
            }
        }
        return placed;
    }

    /**
     * Six-block root stem above the core, a petal cross at height 6 and a wider petal cross two
     * out at height 5.
     */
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

    /**
     * Five-block stem with a petal at height 3, root arms reaching three blocks out with the tip
     * one block lower, and petals two out at height 4.
     */
    private static int placeHematicExtractor(ServerLevel level, BlockPos center) {
        int placed = placeGroundPatch(level, center.below(), 3);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int y = 1; y <= 5; y++) {
            placed += placeIfReplaceable(level, center.above(y), (y == 3 ? ModBlocks.BLOOD_FLOWER_PETAL.get() : ModBlocks.BLOOD_FLOWER_ROOT.get()).defaultBlockState());
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int i = 1; i <= 3; i++) {
                placed += placeIfReplaceable(level, center.relative(direction, i).below(i == 3 ? 1 : 0), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
            }
            placed += placeIfReplaceable(level, center.above(4).relative(direction, 2), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
        }
        return placed;
    }

    /**
     * Four root trunks at the (±3, ±3) corners, each rising from core level to height 3 with a
     * petal cross around its top.
     */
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

    /**
     * Nine-block stem with petals at heights 4 and 8, roots two out at height 2 and petals two out
     * at height 7.
     */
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

    /**
     * Square ring of roots at distance 2 with petals above cells where x + z is even, plus roots
     * three out and one block below core level.
     */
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
            placed += placeIfReplaceable(level, center.relative(direction, 3).below(), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
        }
        return placed;
    }

    /**
     * Seven-block stem with a petal at height 4 and three-block arms at height 5, each ending in a
     * petal.
     */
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

    /**
     * Block-centre coordinates of a structure core, used as the reference point for squared
     * distances to mobs.
     */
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

    /**
     * Eight spokes along the axes and diagonals out to distance 5; cells at distance 3 are raised
     * one block and the distance-5 tips are petals. Example: (3, 3) is raised and (5, 0) is a
     * petal on core level.
     */
    private static int placeScarletLattice(ServerLevel level, BlockPos center) {
        int placed = 0;
        placed += placeGroundPatch(level, center.below(), 5);
        placed += placeIfReplaceable(level, center, ModBlocks.BLOOD_FLOWER_CORE.get().defaultBlockState());
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                if (x != 0 && z != 0 && Math.abs(x) != Math.abs(z)) {
                    continue;
                }
                int distance = Math.max(Math.abs(x), Math.abs(z));
                if (distance <= 0 || distance > 5) {
                    continue;
                }
                BlockPos pos = center.offset(x, distance % 3 == 0 ? 1 : 0, z);
                BlockState state = distance == 5
                        ? ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState()
                        : ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState();
                placed += placeIfReplaceable(level, pos, state);
            }
        }
        return placed;
    }

    /**
     * Four stalks three blocks out, each four roots topped by a petal, with petals at height 3
     * facing back toward the core and to both sides.
     */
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

    /**
     * Eleven-block stem with petals every third block, four sloping root arms, and petals two out
     * at height 9. Arm drop per step: i = 1 stays level, 2 and 3 drop one, 4 drops two.
     */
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

    /**
     * Infects natural ground in a rough disc at the given height and returns how many blocks
     * changed; protected and non-natural blocks are skipped. The + 1 widens the disc slightly:
     * radius 2 accepts (2, 1) because 5 <= 5.
     */
    private static int placeGroundPatch(ServerLevel level, BlockPos center, int radius) {
        int placed = 0;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z > radius * radius + 1) {
                    continue;
                }
                BlockPos pos = center.offset(x, 0, z);
                BlockState state = level.getBlockState(pos);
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
     * Places only into loaded air or replaceable blocks and returns 1 after doing so, so callers
     * can count placements; occupied or unloaded positions return 0.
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

    /**
     * Processes the next six structures: drops those whose core block is gone, advances age by the
     * elapsed time capped at one day, applies any evolution the new age and infection power allow,
     * runs the type's behaviour, and finally stores the new age and time.
     */
    private static void tickStructures(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology, MoreskillsRaceConfig.BlackCommunion cfg) {
        long now = level.getGameTime();
        double infectionPower = getInfectionPower(level, cfg);
        for (Map.Entry<BlockPos, StructureData> entry : ecology.nextStructures(6)) {
            BlockPos pos = entry.getKey();
            StructureData structure = ecology.getStructure(pos);
            if (structure == null || !level.isLoaded(pos)) {
                continue;
            }
            // A missing core block removes the structure record; unloaded structures are only
            // skipped and keep their record.
            if (!level.getBlockState(pos).is(ModBlocks.BLOOD_FLOWER_CORE.get())) {
                ecology.removeStructure(pos);
                continue;
            }
            // Elapsed time is at least 1 and at most 24000, so a structure unloaded for days gains
            // only one day of age when it returns. Example: last tick at 1000 and now 1500 give
            // 500.
            long elapsed = Math.max(1, Math.min(24000L, now - structure.lastGameTime()));
            long oldAge = structure.age();
            long newAge = oldAge + elapsed;

            int targetEvolution = getStructureEvolutionTarget(newAge, infectionPower);
            if (targetEvolution > structure.evolution()) {
                // Every skipped stage is built in order, so a jump from 0 to 2 places both the
                // stage 1 and the stage 2 forms.
                for (int stage = structure.evolution() + 1; stage <= targetEvolution; stage++) {
                    evolveStructureForm(level, pos, structure.type(), stage);
                }
                structure = structure.withEvolution(targetEvolution);
                ecology.setStructure(pos, structure);
                level.sendParticles(BRIGHT_RED, pos.getX() + 0.5D, pos.getY() + 2.0D + targetEvolution, pos.getZ() + 0.5D, 28 + targetEvolution * 16, 1.8D + targetEvolution, 1.4D + targetEvolution, 1.8D + targetEvolution, 0.035D);
                level.playSound(null, pos, SoundEvents.WITHER_SPAWN, SoundSource.BLOCKS, 0.75F, 0.52F + targetEvolution * 0.08F);
            }

            // Behaviours receive the snapshot taken before they run but change the buffer through
            // EcologyData, which the re-read below picks up.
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

            // Re-reads the record so buffer changes made by the behaviour survive while age and
            // time are written.
            StructureData updated = ecology.getStructure(pos);
            if (updated != null) {
                ecology.setStructure(pos, new StructureData(updated.altarPos(), updated.type(), updated.storedBlood(), newAge, now, updated.evolution()));
            }
            // Ambient particles use the pre-behaviour snapshot, which already holds any new
            // evolution.
            spawnStructureVfx(level, pos, structure.type(), structure.evolution());
        }
    }

    /**
     * Stage 2 needs 72000 ticks of age and power 200; stage 1 needs 24000 ticks and power 50; both
     * conditions must hold. Example: age 80000 with power 120 gives stage 1.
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

    /**
     * Each time age crosses a multiple of the interval (at least 1200), pays altarFuelPerBlock
     * from the buffer or altar and spreads infection by 1..4, one more per stage.
     */
    private static void tickVeinSpire(ServerLevel level, BlockPos pos, StructureData structure, long oldAge, long newAge, MoreskillsRaceConfig.BlackCommunion cfg) {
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
        BlackBloodDomainHandler.trySlowNaturalSpread(level, pos, Math.max(1, Math.min(4, cfg.ecologySpireSpreadBlocks.get() + structure.evolution())));
        level.sendParticles(BLACK, pos.getX() + 0.5D, pos.getY() + 3.5D, pos.getZ() + 0.5D, 9, 0.45D, 1.4D, 0.45D, 0.015D);
    }

    /**
     * Each pulse takes the closest non-faction mob among the first 20 found in the radius, pays 1
     * blood, adds 1 + stage marks, deals magic damage and tries to convert the mob if it survives.
     */
    private static void tickConversionNest(ServerLevel level, BlockPos pos, StructureData structure, long oldAge, long newAge, MoreskillsRaceConfig.BlackCommunion cfg) {
        int interval = Math.max(1200, cfg.ecologyNestPulseInterval.get());
        if (!crossed(oldAge, newAge, interval)) {
            return;
        }
        // Radius grows by 4 per stage and is clamped to 8..64; damage is scaled by 1, 1.75 or 2.5
        // for stages 0 to 2.
        int nestRadius = Math.min(64, Math.max(8, cfg.ecologyNestRadius.get()) + structure.evolution() * 4);
        List<Mob> nearby = level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(nestRadius), mob -> mob.isAlive() && !isBloodFaction(mob));
        Mob target = null;
        double best = Double.MAX_VALUE;
        int checked = 0;
        for (Mob mob : nearby) {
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
        if (current == null || !consumeStructureOrAltarBlood(ecology, pos, BlackBloodDomainData.get(level), current.altarPos(), 1)) {
            return;
        }
        addCorruption(target, 1 + structure.evolution(), level.getGameTime());
        float damage = Math.max(0.25F, cfg.ecologyNestPulseDamage.get().floatValue()) * (1.0F + structure.evolution() * 0.75F);
        target.hurt(TensuraDamageTypes.getDamageSource(level, TensuraDamageTypes.MAGIC_GENERIC), damage);
        if (target.isAlive()) {
            tryConvertMarkedMob(level, target, cfg);
        }
        level.sendParticles(RED, target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(), 6, target.getBbWidth() * 0.4D, target.getBbHeight() * 0.3D, target.getBbWidth() * 0.4D, 0.01D);
    }

    /**
     * Each feed pulse pulls up to feedLimit blood from nearby structures, then offers up to
     * feedLimit of its own buffer plus the pulled blood to its altar, keeping whatever the altar
     * does not accept.
     */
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
        // Example: feedLimit 20, stored 5 and pulled 15 offer 20; if the altar accepts 12, the
        // buffer becomes 5 + 15 - 12 = 8.
        int available = Math.min(feedLimit, current.storedBlood() + pulled);
        if (available <= 0) {
            return;
        }
        int accepted = addAltarFuel(domain, current.altarPos(), available, cfg);
        // Altar full or gone: the pulled blood is kept in this reservoir rather than returned to
        // its sources.
        if (accepted <= 0) {
            if (pulled > 0) {
                ecology.setStructure(pos, current.withStoredBlood(safeAdd(current.storedBlood(), pulled)));
            }
            return;
        }
        int nextStored = Math.max(0, current.storedBlood() + pulled - accepted);
        ecology.setStructure(pos, current.withStoredBlood(nextStored));
        level.sendParticles(RED, pos.getX() + 0.5D, pos.getY() + 1.3D, pos.getZ() + 0.5D, 10, 0.7D, 0.6D, 0.7D, 0.02D);
        level.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 0.4F, 0.55F);
    }

    /**
     * Finds converted mobs below the fusion cap in range. For the lowest tier that has three
     * members, it pays the fusion cost and merges those three into one mob of the next tier; at
     * most one fusion per pulse.
     */
    private static void tickFusionPit(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology, BlockPos pos, StructureData structure, long oldAge, long newAge, MoreskillsRaceConfig.BlackCommunion cfg) {
        int interval = Math.max(2400, cfg.ecologyFusionInterval.get());
        if (!crossed(oldAge, newAge, interval)) {
            return;
        }
        int radius = Math.max(6, cfg.ecologyFusionRadius.get());
        // Mobs already at or above the maximum tier are excluded here, so they never count toward
        // the three.
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(radius), mob ->
                mob.isAlive() && isConverted(mob) && getFusionTier(mob) < Math.max(2, cfg.ecologyMaxFusionTier.get()));
        if (mobs.size() < 3) {
            return;
        }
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

    /**
     * While the converted count in range is below the cap, pays the summon cost and spawns a
     * random zombie, skeleton or spider 2 to 4.5 blocks from the core, converting it with this
     * structure as home. Creation or spawn failure refunds the cost; evolved blooms summon at
     * fusion tier 1 + stage.
     */
    private static void tickSummonerBloom(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology, BlockPos pos, StructureData structure, long oldAge, long newAge, MoreskillsRaceConfig.BlackCommunion cfg) {
        int interval = Math.max(1200, cfg.ecologySummonerInterval.get());
        if (!crossed(oldAge, newAge, interval)) {
            return;
        }
        int radius = Math.max(12, cfg.ecologyNestRadius.get() * 2);
        int active = level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(radius), BlackBloodEcologyHandler::isConvertedBloodMinion).size();
        if (active >= Math.max(1, cfg.ecologySummonerCap.get())) {
            return;
        }
        int cost = Math.max(1, cfg.ecologySummonerBloodCost.get());
        if (!consumeStructureOrAltarBlood(ecology, pos, domain, structure.altarPos(), cost)) {
            return;
        }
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
        summoned.moveTo(pos.getX() + 0.5D + Math.cos(angle) * distance, pos.getY() + 1.0D, pos.getZ() + 0.5D + Math.sin(angle) * distance, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (!level.addFreshEntity(summoned)) {
            refundStructureOrAltarBlood(ecology, pos, domain, structure.altarPos(), cost, cfg);
            return;
        }
        convertMob(level, summoned, pos, structure.altarPos());
        if (structure.evolution() > 0) {
            ecologyTag(summoned).putInt("FusionTier", 1 + structure.evolution());
            applyFusionAttributes(summoned);
            summoned.setHealth(summoned.getMaxHealth());
        }
        level.sendParticles(RED, summoned.getX(), summoned.getY() + 0.8D, summoned.getZ(), 18, 0.6D, 0.7D, 0.6D, 0.025D);
    }

    /**
     * Pays the relay cost, reseeds its own chunk and advances the virtual frontier up to 8
     * unfunded steps using its own altar; if no step moved the frontier the cost is refunded.
     */
    private static void tickRootRelay(ServerLevel level, BlackBloodDomainData domain, EcologyData ecology, BlockPos pos, StructureData structure, long oldAge, long newAge, MoreskillsRaceConfig.BlackCommunion cfg) {
        int interval = Math.max(600, cfg.ecologyRelayInterval.get());
        if (!crossed(oldAge, newAge, interval)) {
            return;
        }
        int cost = Math.max(1, cfg.ecologyRelayBloodCost.get());
        if (!consumeStructureOrAltarBlood(ecology, pos, domain, structure.altarPos(), cost)) {
            return;
        }
        ecology.seedVirtual(ChunkPos.asLong(pos), Math.max(2, cfg.ecologyVirtualClaimSteps.get()));
        int steps = Math.min(8, Math.max(1, cfg.ecologyRelaySteps.get()) + structure.evolution());
        boolean progressed = false;
        for (int i = 0; i < steps; i++) {
            // |= keeps every step running after the first success, unlike ||, which would skip the
            // call.
            progressed |= advanceOneVirtualFrontier(level, domain, ecology, cfg, structure.altarPos(), false);
        }
        if (!progressed) {
            refundStructureOrAltarBlood(ecology, pos, domain, structure.altarPos(), cost, cfg);
            return;
        }
        level.sendParticles(BLACK, pos.getX() + 0.5D, pos.getY() + 5.0D, pos.getZ() + 0.5D, 14, 0.7D, 2.1D, 0.7D, 0.018D);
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
        // Every interval (at least 100 ticks) pays 5 blood, then heals up to 24 faction entities
        // in range by the configured amount times 1 + stage. The cost is refunded only when no
        // faction entity was in range, even if none needed healing.
        int interval = Math.max(100, cfg.ecologySanctuaryInterval.get());
        if (!crossed(oldAge, newAge, interval)) {
            return;
        }

        int cost = 5;
        if (!consumeStructureOrAltarBlood(ecology, pos, domain, structure.altarPos(), cost)) {
            return;
        }

        int radius = Math.min(64, Math.max(6, cfg.ecologySanctuaryRadius.get()) + structure.evolution() * 6);
        float heal = Math.max(0.0F, cfg.ecologySanctuaryHeal.get().floatValue()) * (1.0F + structure.evolution());
        List<LivingEntity> allies = level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).inflate(radius), candidate -> candidate.isAlive() && isBloodFaction(candidate));

        int affected = 0;
        for (LivingEntity ally : allies) {
            // affected counts every ally visited, healed or not.
            if (affected++ >= 24) {
                break;
            }
            if (heal > 0.0F && ally.getHealth() < ally.getMaxHealth()) {
                ally.heal(heal);
            }
        }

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
        // Takes the closest non-faction mob among the first 20 in the radius, pays 5 blood and
        // sends up to 8 + 4 per stage converted minions at it; the cost is refunded when no minion
        // was in range.
        int interval = Math.max(100, cfg.ecologyHuntingBeaconInterval.get());
        if (!crossed(oldAge, newAge, interval)) {
            return;
        }

        int radius = Math.min(64, Math.max(8, cfg.ecologyHuntingBeaconRadius.get()) + structure.evolution() * 8);
        List<Mob> hostiles = level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(radius), mob -> mob.isAlive() && !isBloodFaction(mob));
        if (hostiles.isEmpty()) {
            return;
        }

        Mob nearest = null;
        double best = Double.MAX_VALUE;
        int checked = 0;
        for (Mob hostile : hostiles) {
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

        if (!consumeStructureOrAltarBlood(ecology, pos, domain, structure.altarPos(), 5)) {
            return;
        }

        int assigned = 0;
        List<Mob> minions = level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(radius), BlackBloodEcologyHandler::isConvertedBloodMinion);
        for (Mob minion : minions) {
            // Post-increment lets exactly 8 + 4 * stage minions be assigned before the break.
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
        // Every 6000 ticks of age, drains chunk value above twice the biome requirement from the 3
        // by 3 chunk area, at most 24 per chunk, and turns it into blood multiplied by 1 + stage
        // before flushing to the altar. Example: requirement 10 and value 50 drain 24.
        if (!crossed(oldAge, newAge, 6000L)) {
            return;
        }

        int required = Math.max(1, cfg.domainBiomeChunkValueRequired.get());
        int generated = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Offsets of 16 blocks sample the neighbouring chunks at the core's height.
                BlockPos sample = pos.offset(dx * 16, 0, dz * 16);
                int value = domain.getChunkValue(sample);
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
        // Produces nothing itself; every 1200 ticks it moves blood gained from nearby deaths, up
        // to 240 * (1 + stage), into its altar.
        if (!crossed(oldAge, newAge, 1200L)) {
            return;
        }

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
        // Every 1200 ticks flushes blood received from claimed chunks and completed roots, up to
        // 240 * (2 + stage), into its altar.
        if (!crossed(oldAge, newAge, 1200L)) {
            return;
        }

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
        // Every 100 ticks consumes up to 12 + 6 per stage dropped organic items within 7 blocks,
        // counted per item rather than per stack, and converts them to blood by item value.
        if (!crossed(oldAge, newAge, 100L)) {
            return;
        }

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

            // Example: a stack of 20 rotten flesh with a budget of 12 consumes 12 for 48 blood and
            // leaves 8 on the ground.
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
        // Every 1800 ticks generates blood from infection saturation and value differences across
        // a 5 by 5 chunk area, plus a rain bonus, clamped to 12..180.
        if (!crossed(oldAge, newAge, 1800L)) {
            return;
        }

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

        // Example: saturation 2500 and gradient 1000 at stage 0 give 12 + 10 + 2 = 24, or 42 in
        // rain.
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
        // Every 2400 ticks counts distinct structure types and total evolution among the first 128
        // structures within 80 + 32 per stage blocks, itself included, and generates blood from
        // both.
        if (!crossed(oldAge, newAge, 2400L)) {
            return;
        }

        Set<StructureType> types = new HashSet<>();
        int evolved = 0;
        int checked = 0;
        int radius = 80 + structure.evolution() * 32;
        double radiusSqr = (double) radius * radius;
        for (Map.Entry<BlockPos, StructureData> entry : ecology.structureEntries()) {
            if (checked++ >= 128) {
                break;
            }
            if (entry.getKey().distSqr(pos) <= radiusSqr) {
                types.add(entry.getValue().type());
                evolved += entry.getValue().evolution();
            }
        }

        // Example: 5 types at stage 0 with total evolution 4 give 5 * 6 + 12 = 42.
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
        // Every 2400 ticks deals 4 + 4 per stage magic damage to up to 4 + 2 per stage non-faction
        // mobs within 20 + 6 per stage blocks, earning half the damage dealt rounded up (at least
        // 1 per target) plus a kill bonus, capped at 200 per pulse.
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
            if (attacked++ >= limit) {
                break;
            }
            float before = hostile.getHealth();
            hostile.hurt(source, damage);
            float dealt = Math.max(0.0F, before - hostile.getHealth());
            // Example: 8 damage dealt earns 4 blood, and a kill at stage 0 adds 8 more.
            generated += Math.max(1, Mth.ceil(dealt / 2.0F));
            if (!hostile.isAlive()) {
                generated += 8 + structure.evolution() * 6;
            }
            level.sendParticles(BLACK, hostile.getX(), hostile.getY() + hostile.getBbHeight() * 0.5, hostile.getZ(), 5, hostile.getBbWidth() * 0.35, hostile.getBbHeight() * 0.25, hostile.getBbWidth() * 0.35, 0.012);
        }

        if (generated <= 0) {
            return;
        }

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
        // Every 3600 ticks reseeds its chunk and tries 1 + stage unfunded frontier steps,
        // generating 30 + 15 per stage blood for each step that moved.
        if (!crossed(oldAge, newAge, 3600L)) {
            return;
        }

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

        int generated = progressed * (30 + structure.evolution() * 15);
        storeGeneratedStructureBlood(ecology, pos, generated, cfg);
        flushStructureBloodToAltar(domain, ecology, pos, structure.altarPos(), 240 + structure.evolution() * 120, cfg);
        level.sendParticles(BLACK, pos.getX() + 0.5, pos.getY() + 8.0, pos.getZ() + 0.5, 20 + structure.evolution() * 10, 1.1, 3.4, 1.1, 0.025);
    }

    /**
     * Adds extra blocks for one stage by shape family, with the stage clamped to 1..2; placement
     * only fills free space, so building the same stage again adds nothing where blocks already
     * stand.
     */
    private static void evolveStructureForm(ServerLevel level, BlockPos center, StructureType type, int stage) {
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
     * Four outer pillars at radius 2 + stage, each with a petal cap, petals level with the stem
     * top, and a central stem up to 7 + 3 per stage with petals every fourth block.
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

    /**
     * Round ring at radius 5 + stage, about one block thick, at height stage or stage - 1 by (x +
     * z) mod 3; a position hash puts petals on cells where it is divisible by 4.
     */
    private static void evolveRingStructure(ServerLevel level, BlockPos center, int stage) {
        int radius = 5 + stage;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                double distance = Math.sqrt(x * x + z * z);
                if (distance < radius - 0.7 || distance > radius + 0.4) {
                    continue;
                }
                int y = Math.floorMod(x + z, 3) == 0 ? stage : stage - 1;
                placeIfReplaceable(level, center.offset(x, y, z), Math.floorMod(x * 31 + z * 17, 4) == 0 ? ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState() : ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
            }
        }
    }

    /**
     * Eight stalks at radius 4 + 2 * stage on the axes and diagonals, each 3 + stage tall, with
     * three petals at the top around its listed direction.
     */
    private static void evolveGroveStructure(ServerLevel level, BlockPos center, int stage) {
        int radius = 4 + stage * 2;
        Direction[] directions = {Direction.NORTH, Direction.NORTH, Direction.EAST, Direction.EAST, Direction.SOUTH, Direction.SOUTH, Direction.WEST, Direction.WEST};
        int[][] offsets = {{0, -radius}, {radius, -radius}, {radius, 0}, {radius, radius}, {0, radius}, {-radius, radius}, {-radius, 0}, {-radius, -radius}};
        for (int i = 0; i < offsets.length; i++) {
            BlockPos stalk = center.offset(offsets[i][0], 0, offsets[i][1]);
            int height = 3 + stage;
            for (int y = 0; y <= height; y++) {
                placeIfReplaceable(level, stalk.above(y), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
            }
            placeIfReplaceable(level, stalk.above(height).relative(directions[i]), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
            placeIfReplaceable(level, stalk.above(height).relative(directions[i].getClockWise()), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
            placeIfReplaceable(level, stalk.above(height).relative(directions[i].getCounterClockWise()), ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState());
        }
    }

    /**
     * Four root spokes reaching 5 + 2 * stage blocks, raised by stage every fourth block, each
     * ending in a pylon 3 + stage tall with a petal on top.
     */
    private static void evolveNetworkStructure(ServerLevel level, BlockPos center, int stage) {
        int radius = 5 + stage * 2;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int i = 1; i <= radius; i++) {
                placeIfReplaceable(level, center.relative(direction, i).above(i % 4 == 0 ? stage : 0), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
            }
            BlockPos pylon = center.relative(direction, radius);
            for (int y = 1; y <= 3 + stage; y++) {
                placeIfReplaceable(level, pylon.above(y), y == 3 + stage
                        ? ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState()
                        : ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
            }
        }
    }

    /**
     * Blood per item for the composter; 0 means the item is left on the ground.
     */
    private static int organicBloodValue(ItemStack stack) {
        if (stack.is(Items.ROTTEN_FLESH)) return 4;
        if (stack.is(Items.BEEF) || stack.is(Items.PORKCHOP) || stack.is(Items.CHICKEN) || stack.is(Items.MUTTON) || stack.is(Items.RABBIT)) return 7;
        if (stack.is(Items.COD) || stack.is(Items.SALMON) || stack.is(Items.TROPICAL_FISH) || stack.is(Items.PUFFERFISH)) return 5;
        if (stack.is(Items.SPIDER_EYE) || stack.is(Items.FERMENTED_SPIDER_EYE)) return 6;
        if (stack.is(TensuraMobDropItems.MONSTER_LEATHER_D) || stack.is(TensuraMobDropItems.MONSTER_LEATHER_C)) return 6;
        if (stack.is(TensuraMobDropItems.MONSTER_LEATHER_B) || stack.is(TensuraMobDropItems.MONSTER_LEATHER_A)) return 10;
        if (stack.is(Items.BONE) || stack.is(Items.BONE_MEAL) || stack.is(Items.LEATHER)) return 3;
        return 0;
    }

    /**
     * Adds max health / 6 rounded up, clamped to 2..80, to the nearest orchard within 96 blocks.
     * Example: a victim with 20 max health gives 4.
     */
    private static void feedCarrionOrchard(ServerLevel level, LivingEntity killed, MoreskillsRaceConfig.BlackCommunion cfg) {
        EcologyData ecology = EcologyData.get(level);
        BlockPos orchard = ecology.findNearestStructureOfType(killed.blockPosition(), 96, StructureType.CARRION_ORCHARD);
        if (orchard == null) return;
        int generated = Mth.clamp(Mth.ceil(killed.getMaxHealth() / 6.0F), 2, 80);
        ecology.addStructureBlood(orchard, generated, Math.max(100, cfg.ecologyStructureBloodCapacity.get()));
        level.sendParticles(BLACK, killed.getX(), killed.getY() + killed.getBbHeight() * 0.45D, killed.getZ(), Math.min(12, 3 + generated / 8), killed.getBbWidth() * 0.4D, killed.getBbHeight() * 0.25D, killed.getBbWidth() * 0.4D, 0.012D);
    }

    /**
     * Public entry point for a completed World Heart root: pays 600 blood to the nearest Marrow
     * Pump for base targets and 260 otherwise, while the ecology is enabled and a heart exists.
     */
    public static void onWorldRootCompleted(ServerLevel level, BlockPos arrival, boolean baseTarget) {
        MoreskillsRaceConfig.BlackCommunion cfg = cfg();
        if (!enabled(cfg) || BlackBloodConquestData.get(level).worldHeartPos() == null) return;
        rewardMarrowPump(level, EcologyData.get(level), arrival, baseTarget ? 600 : 260);
    }

    /**
     * Finds a Marrow Pump within 8192 blocks and adds blood up to its capacity; an unloaded pump
     * still receives it, and only the particles need it loaded.
     */
    private static void rewardMarrowPump(ServerLevel level, EcologyData ecology, BlockPos origin, int amount) {
        BlockPos pump = ecology.findNearestStructureOfType(origin, 8192, StructureType.MARROW_PUMP);
        if (pump == null || amount <= 0) return;
        MoreskillsRaceConfig.BlackCommunion cfg = cfg();
        ecology.addStructureBlood(pump, amount, Math.max(100, cfg.ecologyStructureBloodCapacity.get()));
        if (level.isLoaded(pump)) {
            level.sendParticles(BRIGHT_RED, pump.getX() + 0.5D, pump.getY() + 4.5D, pump.getZ() + 0.5D,
                    12, 0.55D, 1.5D, 0.55D, 0.018D);
        }
    }

    /**
     * Adds blood to a structure buffer, capped at capacity (at least 100); anything above capacity
     * is discarded.
     */
    private static void storeGeneratedStructureBlood(EcologyData ecology, BlockPos pos, int amount, MoreskillsRaceConfig.BlackCommunion cfg) {
        ecology.addStructureBlood(pos, amount, Math.max(100, cfg.ecologyStructureBloodCapacity.get()));
    }

    /**
     * Offers up to maxTransfer stored blood to the altar and removes only what the altar accepted,
     * returning that amount.
     */
    private static int flushStructureBloodToAltar(
            BlackBloodDomainData domain,
            EcologyData ecology,
            BlockPos structurePos,
            BlockPos altarPos,
            int maxTransfer,
            MoreskillsRaceConfig.BlackCommunion cfg
    ) {
        StructureData structure = ecology.getStructure(structurePos);
        if (structure == null || structure.storedBlood() <= 0 || maxTransfer <= 0) return 0;
        int offered = Math.min(maxTransfer, structure.storedBlood());
        int accepted = addAltarFuel(domain, altarPos, offered, cfg);
        if (accepted > 0) {
            ecology.setStructure(structurePos, structure.withStoredBlood(structure.storedBlood() - accepted));
        }
        return accepted;
    }

    /**
     * Keeps whichever of the three has the highest max health, ties going to the earlier one,
     * discards the other two after removing them from the team, and gives the survivor the new
     * tier with full health.
     */
    private static void fuse(ServerLevel level, Mob first, Mob second, Mob third, int newTier, MoreskillsRaceConfig.BlackCommunion cfg) {
        Mob survivor = first;
        if (second.getMaxHealth() > survivor.getMaxHealth()) survivor = second;
        if (third.getMaxHealth() > survivor.getMaxHealth()) survivor = third;
        for (Mob mob : List.of(first, second, third)) {
            if (mob == survivor) continue;
            removeFromMinionTeam(level, mob);
            mob.discard();
        }
        CompoundTag tag = ecologyTag(survivor);
        // The new tier is capped at the configured maximum, which is never below 2.
        tag.putInt("FusionTier", Math.min(Math.max(2, cfg.ecologyMaxFusionTier.get()), newTier));
        applyFusionAttributes(survivor);
        survivor.setHealth(survivor.getMaxHealth());
        level.sendParticles(BRIGHT_RED, survivor.getX(), survivor.getY() + survivor.getBbHeight() * 0.55D, survivor.getZ(), 34, survivor.getBbWidth() * 0.8D, survivor.getBbHeight() * 0.45D, survivor.getBbWidth() * 0.8D, 0.035D);
        level.sendParticles(BLACK, survivor.getX(), survivor.getY() + survivor.getBbHeight() * 0.55D, survivor.getZ(), 24, survivor.getBbWidth() * 0.7D, survivor.getBbHeight() * 0.4D, survivor.getBbWidth() * 0.7D, 0.025D);
        level.playSound(null, survivor.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.75F, 0.68F + newTier * 0.06F);
    }

    /**
     * Called on the 10-tick cadence, so for intervals that are multiples of 10 each slot < 10 test
     * passes once per period. Every 200 ticks it refreshes team and attributes, every 40 it shows
     * particles, and every think interval it picks a target, chases it or attacks.
     */
    private static void tickConvertedMob(ServerLevel level, Mob mob, MoreskillsRaceConfig.BlackCommunion cfg) {
        if (Math.floorMod(mob.tickCount - mob.getId(), 200) < 10) {
            ensureMinionTeam(level, mob);
            applyFusionAttributes(mob);
        }
        if (Math.floorMod(mob.tickCount - mob.getId(), 40) < 10) {
            int tier = getFusionTier(mob);
            level.sendParticles(tier >= 3 ? BRIGHT_RED : RED, mob.getX(), mob.getY() + mob.getBbHeight() * 0.5D, mob.getZ(), Math.min(7, 2 + tier), mob.getBbWidth() * 0.35D, mob.getBbHeight() * 0.3D, mob.getBbWidth() * 0.35D, 0.006D);
        }
        int interval = Math.max(20, cfg.ecologyMinionThinkInterval.get());
        int slot = Math.floorMod(mob.tickCount - mob.getId(), interval);
        if (slot >= 10) return;
        LivingEntity target = mob.getTarget();
        if (!isValidMinionTarget(target)) {
            target = findMinionTarget(level, mob, Math.max(8, cfg.ecologyMinionTargetRadius.get()));
            mob.setTarget(target);
        }
        if (target == null) {
            returnHome(mob);
            return;
        }
        double distance = mob.distanceToSqr(target);
        // A squared distance above 5.5, roughly 2.3 blocks, means chase instead of attack.
        if (distance > 5.5D) {
            mob.getNavigation().moveTo(target, Math.max(0.75D, cfg.ecologyMinionMoveSpeed.get()));
            return;
        }
        CompoundTag tag = ecologyTag(mob);
        long now = level.getGameTime();
        // The attack cooldown is at least 20 ticks and is tracked per minion in its ecology tag.
        int attackInterval = Math.max(20, cfg.ecologyMinionAttackInterval.get());
        if (now - tag.getLong("LastAttack") < attackInterval) return;
        tag.putLong("LastAttack", now);
        int tier = getFusionTier(mob);
        double power = getInfectionPower(level, cfg);
        // The power bonus applies only from tier 2 up. Example: power 400 at tier 3 gives
        // sqrt(400) * 0.035 * 2 = 1.4, so scale 2.4; a base damage of 4 becomes 4 * 1.5 * 2.4 =
        // 14.4.
        double powerScale = 1.0D + Math.min(9.0D, Math.sqrt(Math.max(0.0D, power)) * 0.035D * Math.max(0, tier - 1));
        float damage = (float) (Math.max(0.5F, cfg.ecologyMinionDamage.get().floatValue()) * (1.0F + (tier - 1) * 0.25F) * powerScale);
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.MAGIC_GENERIC, mob);
        boolean hurt = target.hurt(source, damage);
        // The corruption point for this hit is added by onIncomingDamage, since the source carries
        // the minion as attacker.
        if (hurt && target instanceof Mob targetMob && target.isAlive()) {
            tryConvertMarkedMob(level, targetMob, cfg);
        }
    }

    /**
     * Nearest valid mob among the first 20 returned inside the minion's bounding box grown by the
     * radius.
     */
    private static LivingEntity findMinionTarget(ServerLevel level, Mob mob, int radius) {
        List<Mob> candidates = level.getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(radius), BlackBloodEcologyHandler::isValidMinionTarget);
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        int checked = 0;
        for (Mob candidate : candidates) {
            if (checked++ >= 20) break;
            double distance = mob.distanceToSqr(candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Only living non-faction mobs are valid targets, so players are never picked by minions.
     */
    private static boolean isValidMinionTarget(LivingEntity target) {
        return target instanceof Mob && target.isAlive() && !isBloodFaction(target);
    }

    /**
     * Walks back toward the saved home only when farther than 32 blocks (1024 squared); mobs
     * without a home tag stay where they are.
     */
    private static void returnHome(Mob mob) {
        CompoundTag tag = ecologyTagOptional(mob);
        if (tag == null || !tag.contains("HomeX", CompoundTag.TAG_INT)) return;
        BlockPos home = new BlockPos(tag.getInt("HomeX"), tag.getInt("HomeY"), tag.getInt("HomeZ"));
        if (mob.blockPosition().distSqr(home) > 1024.0D) {
            mob.getNavigation().moveTo(home.getX() + 0.5D, home.getY() + 0.5D, home.getZ() + 0.5D, 0.9D);
        }
    }

    /**
     * Converts a corrupted mob when it has enough marks, its health ratio is at or below the
     * threshold, a Conversion Nest is near, the nest's converted count is below the cap, and the
     * nest can pay the conversion cost.
     */
    private static void tryConvertMarkedMob(ServerLevel level, Mob target, MoreskillsRaceConfig.BlackCommunion cfg) {
        if (!target.isAlive() || isConverted(target) || BloodfiendHandler.isBloodfiend(target)) return;
        CompoundTag tag = ecologyTagOptional(target);
        if (tag == null || tag.getInt("Corruption") < Math.max(1, cfg.ecologyConversionMarks.get())) return;
        // Example: 6 of 20 health is 0.3, which passes a threshold of 0.35.
        double ratio = target.getHealth() / Math.max(1.0F, target.getMaxHealth());
        if (ratio > Mth.clamp(cfg.ecologyConversionHealthRatio.get(), 0.01D, 1.0D)) return;
        EcologyData ecology = EcologyData.get(level);
        BlockPos nest = ecology.findNearestStructureOfType(target.blockPosition(), Math.max(12, cfg.ecologyNestRadius.get() * 2), StructureType.CONVERSION_NEST);
        if (nest == null) return;
        int cap = Math.max(1, cfg.ecologyMinionCapPerNest.get());
        // Counts every converted mob near the nest, including minions homed elsewhere.
        int active = level.getEntitiesOfClass(Mob.class, new AABB(nest).inflate(Math.max(16, cfg.ecologyNestRadius.get() * 2)), BlackBloodEcologyHandler::isConverted).size();
        if (active >= cap) return;
        StructureData structure = ecology.getStructure(nest);
        if (structure == null) return;
        int cost = Math.max(1, cfg.ecologyConversionBloodCost.get());
        if (!consumeStructureOrAltarBlood(ecology, nest, BlackBloodDomainData.get(level), structure.altarPos(), cost)) return;
        convertMob(level, target, nest, structure.altarPos());
    }

    /**
     * Marks the mob converted at tier 1, clears corruption, stores home and altar positions, drops
     * its current target, applies attributes and team, and lifts health to at least 40% of the new
     * maximum.
     */
    private static void convertMob(ServerLevel level, Mob mob, BlockPos home, BlockPos altarPos) {
        CompoundTag tag = ecologyTag(mob);
        tag.putBoolean("Converted", true);
        tag.putInt("FusionTier", 1);
        tag.remove("Corruption");
        tag.remove("CorruptionTime");
        tag.putInt("HomeX", home.getX());
        tag.putInt("HomeY", home.getY());
        tag.putInt("HomeZ", home.getZ());
        tag.putInt("AltarX", altarPos.getX());
        tag.putInt("AltarY", altarPos.getY());
        tag.putInt("AltarZ", altarPos.getZ());
        mob.setTarget(null);
        applyFusionAttributes(mob);
        ensureMinionTeam(level, mob);
        // Runs after applyFusionAttributes, so the 40% is of the boosted maximum.
        mob.setHealth(Math.max(mob.getHealth(), mob.getMaxHealth() * 0.4F));
        level.sendParticles(BRIGHT_RED, mob.getX(), mob.getY() + mob.getBbHeight() * 0.5D, mob.getZ(), 24, mob.getBbWidth() * 0.65D, mob.getBbHeight() * 0.45D, mob.getBbWidth() * 0.65D, 0.03D);
        level.sendParticles(BLACK, mob.getX(), mob.getY() + mob.getBbHeight() * 0.5D, mob.getZ(), 16, mob.getBbWidth() * 0.55D, mob.getBbHeight() * 0.4D, mob.getBbWidth() * 0.55D, 0.02D);
        level.playSound(null, mob.blockPosition(), SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.HOSTILE, 0.8F, 0.62F);
    }

    /**
     * Adds at least one mark, caps the total at 100 and refreshes the decay timer.
     */
    private static void addCorruption(Mob target, int amount, long time) {
        CompoundTag tag = ecologyTag(target);
        tag.putInt("Corruption", Mth.clamp(tag.getInt("Corruption") + Math.max(1, amount), 0, 100));
        tag.putLong("CorruptionTime", time);
    }

    /**
     * Reads the tag without creating it, so non-ecology entities stay untouched.
     */
    public static boolean isConvertedBloodMinion(Entity entity) {
        CompoundTag tag = ecologyTagOptional(entity);
        return tag != null && tag.getBoolean("Converted");
    }

    /**
     * Blood faction: converted minions and bloodfiends.
     */
    public static boolean isBloodFaction(Entity entity) {
        return isConvertedBloodMinion(entity)
                || (entity instanceof LivingEntity le && BloodfiendHandler.isBloodfiend(le));
    }

    private static boolean isConverted(Entity entity) {
        return isConvertedBloodMinion(entity);
    }

    /**
     * Tier 1 when no tag exists; stored values are clamped to 1..16.
     */
    private static int getFusionTier(Entity entity) {
        CompoundTag tag = ecologyTagOptional(entity);
        return tag == null ? 1 : Mth.clamp(tag.getInt("FusionTier"), 1, 16);
    }

    /**
     * Recomputes all five modifiers from tier and current infection power; fixed ids make each
     * call replace the earlier values. tierFactor runs from 0 at tier 1 to 1 at the maximum tier,
     * so tier 1 gets no power bonus.
     */
    private static void applyFusionAttributes(Mob mob) {
        int tier = getFusionTier(mob);
        MoreskillsRaceConfig.BlackCommunion cfg = cfg();
        int maxTier = Math.max(2, cfg.ecologyMaxFusionTier.get());
        // Example: tier 3 with a maximum of 5 gives (3 - 1) / 4 = 0.5.
        double tierFactor = Mth.clamp((tier - 1.0D) / Math.max(1.0D, maxTier - 1.0D), 0.0D, 1.0D);
        double power = mob.level() instanceof ServerLevel level ? getInfectionPower(level, cfg) : 0.0D;
        double infectionHealth = Math.min(cfg.ecologyFusionMaxHealthMultiplier.get(), power * cfg.ecologyFusionHealthPerPower.get() * tierFactor);
        double infectionAttack = Math.min(cfg.ecologyFusionMaxAttackMultiplier.get(), power * cfg.ecologyFusionAttackPerPower.get() * tierFactor);
        // Health, attack, speed and scale use ADD_MULTIPLIED_TOTAL, so 0.35 means 35% more; armor
        // adds flat points.
        double health = switch (tier) {
            case 1 -> 0.10D;
            case 2 -> 0.35D;
            default -> 0.75D + (tier - 3) * 0.15D;
        } + infectionHealth;
        double attack = switch (tier) {
            case 1 -> 0.05D;
            case 2 -> 0.20D;
            default -> 0.45D + (tier - 3) * 0.10D;
        } + infectionAttack;
        double armor = (switch (tier) {
            case 1 -> 0.0D;
            case 2 -> 2.0D;
            default -> 5.0D + (tier - 3) * 1.5D;
        }) + Math.min(cfg.ecologyFusionMaxArmor.get(), power * 0.02D * tierFactor);
        double speed = (switch (tier) {
            case 1 -> 0.0D;
            case 2 -> 0.03D;
            default -> 0.06D + (tier - 3) * 0.01D;
        }) + Math.min(0.20D, power * 0.00003D * tierFactor);
        double scale = (switch (tier) {
            case 1 -> 0.02D;
            case 2 -> 0.10D;
            default -> 0.22D + (tier - 3) * 0.05D;
        }) + Math.min(0.55D, power * 0.00008D * tierFactor);
        setModifier(mob, Attributes.MAX_HEALTH, HEALTH, health, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        setModifier(mob, Attributes.ATTACK_DAMAGE, ATTACK, attack, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        setModifier(mob, Attributes.ARMOR, ARMOR, armor, AttributeModifier.Operation.ADD_VALUE);
        setModifier(mob, Attributes.MOVEMENT_SPEED, SPEED, speed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        setModifier(mob, Attributes.SCALE, SCALE, scale, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
    /**
     * Key of the compound inside entity persistent data that holds all of an entity's ecology
     * state.
     */
    private static final String ECOLOGY_CHANNEL_TAG = "tensuramoreskills:black_blood_ecology";

    /**
     * Sums conquered chunks times config, blooms * 8, completed roots * 5, claimed virtual chunks
     * / 4 and structures * 2, capped at one million and cached per level for 1200 ticks. Example:
     * 10 chunks at 5, 2 blooms, 2 roots, 40 claims and 6 structures give 50 + 16 + 10 + 10 + 12 =
     * 98.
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

        // long arithmetic keeps the products from overflowing before the cap is applied.
        long power = (long) conquest.conqueredChunks()
                * Math.max(0, cfg.ecologyFusionPowerPerConqueredChunk.get());

        power += conquest.createdBlooms() * 8L;
        power += conquest.completedRoots() * 5L;
        power += ecology.claimedVirtualCount(Math.max(2, cfg.ecologyVirtualClaimSteps.get())) / 4L;
        power += ecology.structureCount() * 2L;

        double result = Math.min(1_000_000.0D, Math.max(0L, power));

        INFECTION_POWER_CACHE.put(level, new InfectionPowerCache(now + 1200L, result));
        return result;
    }


    /**
     * Entities without the attribute are left unchanged.
     */
    private static void setModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
        }
    }

    /**
     * Creates the team on first use with a dark red colour and friendly fire off, joins the entity
     * by scoreboard name when not already a member, and sets its glowing tag.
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


    /**
     * Pays from the structure buffer first and from the altar for the rest; if the altar cannot
     * cover the rest, the buffer part is put back and false is returned. Example: cost 10 with 4
     * stored takes 4 and needs 6 from the altar.
     */
    private static boolean consumeStructureOrAltarBlood(EcologyData ecology, BlockPos structurePos, BlackBloodDomainData domain, BlockPos altarPos, int amount) {
        StructureData structure = ecology.getStructure(structurePos);
        if (structure == null) {
            return false;
        }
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

        if (fromStructure > 0) {
            StructureData current = ecology.getStructure(structurePos);
            if (current != null) {
                ecology.setStructure(structurePos, current.withStoredBlood(current.storedBlood() + fromStructure));
            }
        }
        return false;
    }

    /**
     * Returns blood to the structure buffer up to capacity, then sends the overflow to the altar,
     * where addAltarFuel accepts only what fits.
     */
    private static void refundStructureOrAltarBlood(EcologyData ecology, BlockPos structurePos, BlackBloodDomainData domain, BlockPos altarPos, int amount, MoreskillsRaceConfig.BlackCommunion cfg) {
        if (amount <= 0) {
            return;
        }
        StructureData structure = ecology.getStructure(structurePos);
        if (structure != null) {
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

    /**
     * All or nothing: fails without change when the altar is missing or short, otherwise returns
     * the result of setAltar.
     */
    private static boolean consumeAltarFuel(BlackBloodDomainData domain, BlockPos altarPos, int amount) {
        BlackBloodDomainData.AltarData altar = domain.getAltar(altarPos);
        if (altar == null || altar.fuelBlood() < amount) {
            return false;
        }
        return domain.setAltar(altarPos, new BlackBloodDomainData.AltarData(altar.owner(), altar.fuelBlood() - amount, altar.totalBlood(), altar.level(), altar.generatedBlood(), altar.domainKills()));
    }

    /**
     * Adds up to the altar's remaining room and returns what it took; total and generated blood
     * rise by the same amount.
     */
    private static int addAltarFuel(BlackBloodDomainData domain, BlockPos altarPos, int amount, MoreskillsRaceConfig.BlackCommunion cfg) {
        BlackBloodDomainData.AltarData altar = domain.getAltar(altarPos);
        if (altar == null || amount <= 0) {
            return 0;
        }
        int room = Math.max(0, cfg.altarMaxStoredBlood.get() - altar.fuelBlood());
        int accepted = Math.min(room, amount);
        if (accepted <= 0) {
            return 0;
        }
        domain.setAltar(altarPos, new BlackBloodDomainData.AltarData(altar.owner(), altar.fuelBlood() + accepted, safeAdd(altar.totalBlood(), accepted), altar.level(), safeAdd(altar.generatedBlood(), accepted), altar.domainKills()));
        return accepted;
    }

    /**
     * Saturates at Integer.MAX_VALUE and floors at 0 instead of wrapping. Example: MAX_VALUE + 1
     * stays MAX_VALUE, and 5 + -9 gives 0.
     */
    private static int safeAdd(int current, int add) {
        long value = (long) current + add;
        return value >= Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, (int) value);
    }

    /**
     * Altar with the most fuel that meets requiredFuel; among equal fuel the first one found wins.
     */
    private static Map.Entry<BlockPos, BlackBloodDomainData.AltarData> findBestAltar(BlackBloodDomainData domain, int requiredFuel) {
        Map.Entry<BlockPos, BlackBloodDomainData.AltarData> best = null;
        int bestFuel = Integer.MIN_VALUE;
        for (Map.Entry<BlockPos, BlackBloodDomainData.AltarData> entry : domain.altars()) {
            if (entry.getValue().fuelBlood() >= requiredFuel && entry.getValue().fuelBlood() > bestFuel) {
                best = entry;
                bestFuel = entry.getValue().fuelBlood();
            }
        }
        return best;
    }

    /**
     * Nearest altar by squared block distance within an inclusive radius; with <=, a later altar
     * at equal distance wins.
     */
    private static BlockPos findNearestAltar(BlackBloodDomainData domain, BlockPos center, int radius) {
        BlockPos best = null;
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

    /**
     * Ambient dust on each structure visit: 2 particles, or 4 for fusion pits, plus the stage;
     * bright red at stage 2, otherwise black for spires and monoliths and red for the rest.
     */
    private static void spawnStructureVfx(ServerLevel level, BlockPos pos, StructureType type, int evolution) {
        int count = (type == StructureType.FUSION_PIT ? 4 : 2) + evolution;
        DustParticleOptions particle = evolution >= 2 ? BRIGHT_RED : type == StructureType.VEIN_SPIRE || type == StructureType.CONQUEST_MONOLITH ? BLACK : RED;
        level.sendParticles(particle, pos.getX() + 0.5D, pos.getY() + 1.10D + evolution, pos.getZ() + 0.5D, count, 0.55D + evolution * 0.25D, 0.55D + evolution * 0.35D, 0.55D + evolution * 0.25D, 0.004D);
    }

    /**
     * True when age passed a multiple of the interval. Example: interval 1200 with age 1100 to
     * 1300 crosses, 1300 to 2300 does not. A capped elapsed time can pass several multiples but
     * fires only once.
     */
    private static boolean crossed(long oldAge, long newAge, long interval) {
        return oldAge / interval != newAge / interval;
    }

    /**
     * Natural ground the ecology may infect: the dirt tag, overworld and nether base stone, grass,
     * mycelium, podzol, coarse and rooted dirt.
     */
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
     * Air counts as protected, so it is never used as ground; block entities, wither-immune and
     * unbreakable blocks, altars and heart cores are also left alone.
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
     * Creates the compound when it is missing; NBT type 10 is a compound, and the returned tag is
     * the one stored in the entity's data.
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

    /**
     * Queued build: center is one block above its ground, sourceAltar pays for it, cost is at
     * least 1 and reservedBlood is clamped to 0..cost. The record is immutable; the with methods
     * return changed copies that callers must store back with setPendingBuild.
     */
    private record PendingBuild(BlockPos center, BlockPos sourceAltar, StructureType type, boolean remoteAltar, int cost, int reservedBlood, long queuedAt) {
        private PendingBuild {
            center = center.immutable();
            sourceAltar = sourceAltar.immutable();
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

    /**
     * Per-level saved state. Insertion-ordered maps keep round-robin cursors and queues stable,
     * and every mutator calls setDirty so changes are saved with the world.
     */
    private static final class EcologyData extends SavedData {
        private static final String DATA_NAME = "tensuramoreskills_black_blood_ecology";
        private final LinkedHashMap<BlockPos, StructureData> structures = new LinkedHashMap<>();
        private final LinkedHashMap<Long, PendingBuild> pendingBuilds = new LinkedHashMap<>();
        private final LinkedHashMap<Long, PendingRoot> pendingRoots = new LinkedHashMap<>();
        /**
         * Virtual pressure per chunk key, stored as a byte in 0..127; a chunk is claimed once
         * pressure reaches claimSteps, and an absent key means 0.
         */
        private final LinkedHashMap<Long, Byte> virtualPressure = new LinkedHashMap<>();
        /**
         * Frontier queue of chunk keys; LinkedHashSet gives first-in first-out order without
         * duplicates.
         */
        private final LinkedHashSet<Long> frontier = new LinkedHashSet<>();
        private final Set<Long> materialized = new HashSet<>();
        private final Set<Long> activeRootTargets = new HashSet<>();
        private int structureCursor;
        private int pendingBuildCursor;
        private int nodeSourceCursor;
        private int siteSourceCursor;
        private int buildAttemptCounter;
        /**
         * Ids start at 1 and only grow; load moves the counter above every saved id.
         */
        private long nextPendingBuildId = 1L;
        private String lastBuildStatus = "never";
        private long lastBuildAttemptTime;
        private long lastBuildQueuedTime;
        private long lastBuildSuccessTime;

        private static SavedData.Factory<EcologyData> factory() {
            return new SavedData.Factory<>(EcologyData::new, EcologyData::load);
        }

        /**
         * Loads the level's data under DATA_NAME, or creates it empty on first use.
         */
        private static EcologyData get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(factory(), DATA_NAME);
        }

        /**
         * Restores each collection from NBT; missing keys yield empty lists and zero values, and
         * the records re-normalise values through their constructors.
         */
        private static EcologyData load(CompoundTag tag, HolderLookup.Provider provider) {
            EcologyData data = new EcologyData();
            ListTag structures = tag.getList("Structures", 10);
            for (int i = 0; i < structures.size(); i++) {
                CompoundTag entry = structures.getCompound(i);
                BlockPos pos = new BlockPos(entry.getInt("X"), entry.getInt("Y"), entry.getInt("Z"));
                BlockPos altar = new BlockPos(entry.getInt("AltarX"), entry.getInt("AltarY"), entry.getInt("AltarZ"));
                StructureType type = StructureType.byId(entry.getInt("Type"));
                data.structures.put(pos.immutable(), new StructureData(altar, type, entry.getInt("StoredBlood"), entry.getLong("Age"), entry.getLong("LastGameTime"), entry.contains("Evolution", Tag.TAG_INT) ? entry.getInt("Evolution") : 0));
            }
            ListTag builds = tag.getList("PendingBuilds", 10);
            for (int i = 0; i < builds.size(); i++) {
                CompoundTag entry = builds.getCompound(i);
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
                // Pressure is clamped on load and zero entries are dropped, the same rule
                // setVirtualPressure keeps.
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
            data.nextPendingBuildId = Math.max(data.nextPendingBuildId, Math.max(1L, tag.getLong("NextPendingBuildId")));
            data.lastBuildStatus = tag.contains("LastBuildStatus", Tag.TAG_STRING) ? tag.getString("LastBuildStatus") : "never";
            data.lastBuildAttemptTime = Math.max(0L, tag.getLong("LastBuildAttemptTime"));
            data.lastBuildQueuedTime = Math.max(0L, tag.getLong("LastBuildQueuedTime"));
            data.lastBuildSuccessTime = Math.max(0L, tag.getLong("LastBuildSuccessTime"));
            return data;
        }

        /**
         * Writes every collection and cursor; types go out as ordinals and positions as separate
         * integer coordinates.
         */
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
                // toUnsignedInt matches getVirtualPressure; stored values never exceed 127, so the
                // sign bit is never set.
                value.putInt("Pressure", Byte.toUnsignedInt(entry.getValue()));
                virtual.add(value);
            }
            tag.put("VirtualChunks", virtual);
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

        /**
         * A null or blank status becomes unknown, and only an actual change marks the data dirty.
         */
        private void setLastBuildStatus(String status) {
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

        /**
         * Returns a copy, so callers may add or remove structures while iterating.
         */
        private Iterable<Map.Entry<BlockPos, StructureData>> structureEntries() {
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

        /**
         * Increments first and returns the new count, so the first attempt is 1.
         */
        private int nextBuildAttempt() {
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

        /**
         * Refuses a position that already holds a structure and reports false.
         */
        private boolean addStructure(BlockPos pos, StructureData structure) {
            if (structures.containsKey(pos)) {
                return false;
            }
            structures.put(pos.immutable(), structure);
            setDirty();
            return true;
        }

        private StructureData getStructure(BlockPos pos) {
            return structures.get(pos);
        }

        /**
         * Skips the write when the record is unchanged, avoiding needless saves.
         */
        private void setStructure(BlockPos pos, StructureData structure) {
            StructureData old = structures.get(pos);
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

        /**
         * Linear scan with an inclusive squared radius over every structure.
         */
        private boolean hasStructureNear(BlockPos pos, int radius) {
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
                // Entries are copied, so removals during processing do not disturb the batch.
                // Example: 10 entries, cursor 8 and max 6 return indices 8, 9, 0, 1, 2, 3 and
                // leave the cursor at 4.
                int start = Math.floorMod(structureCursor, entries.size());
                int count = Math.min(max, entries.size());
                for (int i = 0; i < count; i++) {
                    Map.Entry<BlockPos, StructureData> entry =
                            entries.get(Math.floorMod(start + i, entries.size()));
                    result.add(Map.entry(entry.getKey(), entry.getValue()));
                }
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
            // Example: 3 built structures and 1 queued normal build give index 4, BLOOD_RESERVOIR.
            int index = structures.size() + pendingStructureCount();
            return cycle[Math.floorMod(index, cycle.length)];
        }

        private int pendingBuildCount() {
            return pendingBuilds.size();
        }

        /**
         * Counts only non-remote builds, the ones that become structures.
         */
        private int pendingStructureCount() {
            int count = 0;
            for (PendingBuild build : pendingBuilds.values()) {
                if (!build.remoteAltar()) {
                    count++;
                }
            }
            return count;
        }

        private void queuePendingBuild(PendingBuild build) {
            pendingBuilds.put(nextPendingBuildId++, build);
            setDirty();
        }

        private PendingBuild getPendingBuild(long id) {
            return pendingBuilds.get(id);
        }

        /**
         * Ignores ids that are no longer queued, so a build removed elsewhere is never recreated.
         */
        private void setPendingBuild(long id, PendingBuild build) {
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

        /**
         * Same rotating slice as nextStructures, over pending builds with their own cursor.
         */
        private List<Map.Entry<Long, PendingBuild>> nextPendingBuilds(int max) {
            List<Map.Entry<Long, PendingBuild>> entries = new ArrayList<>(pendingBuilds.entrySet());
            List<Map.Entry<Long, PendingBuild>> result = new ArrayList<>();
            if (!entries.isEmpty() && max > 0) {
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

        /**
         * Only non-remote builds count toward spacing between structure sites.
         */
        private boolean hasPendingBuildNear(BlockPos pos, int radius) {
            int radiusSqr = radius * radius;
            for (PendingBuild build : pendingBuilds.values()) {
                if (!build.remoteAltar() && build.center().distSqr(pos) <= radiusSqr) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Only remote builds count toward spacing between remote altars.
         */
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

        /**
         * The first request for a target chunk wins; later ones are ignored.
         */
        private void queuePendingRoot(PendingRoot root) {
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

        /**
         * removeIf reports whether anything was removed, so dirty is set only on change.
         */
        private void pruneActiveRootTargets(BlackBloodConquestData conquest) {
            if (activeRootTargets.removeIf(target -> !conquest.hasRootTargeting(target))) {
                setDirty();
            }
        }

        /**
         * Unknown positions and non-positive amounts are ignored; the sum saturates and is capped
         * at capacity.
         */
        private void addStructureBlood(BlockPos pos, int amount, int capacity) {
            StructureData structure = structures.get(pos);
            if (structure != null && amount > 0) {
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
            for (Map.Entry<BlockPos, StructureData> entry : new ArrayList<>(structures.entrySet())) {
                if (pulled < max
                        && !entry.getKey().equals(reservoir)
                        && entry.getKey().distSqr(reservoir) <= radiusSqr) {
                    StructureData structure = structures.get(entry.getKey());
                    if (structure != null && structure.storedBlood() > 0) {
                        // Example: max 20 with neighbours holding 5, 30 and 30 takes 5, 8 and then
                        // 7.
                        int take = Math.min(max - pulled, Math.min(8, structure.storedBlood()));
                        setStructure(entry.getKey(), structure.withStoredBlood(structure.storedBlood() - take));
                        pulled += take;
                    }
                }
            }
            return pulled;
        }

        /**
         * Squared distance with an inclusive radius; with <=, a later structure at equal distance
         * wins.
         */
        private BlockPos findNearestStructure(BlockPos center, int radius) {
            BlockPos best = null;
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

        /**
         * Same search restricted to one structure type.
         */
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

        /**
         * Counts chunks whose pressure has reached claimSteps.
         */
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
            return Byte.toUnsignedInt(virtualPressure.getOrDefault(chunk, (byte) 0));
        }

        /**
         * Zero removes the key and values are clamped to 127 to fit the byte.
         */
        private void setVirtualPressure(long chunk, int pressure) {
            int value = Mth.clamp(pressure, 0, 127);
            if (value <= 0) {
                virtualPressure.remove(chunk);
            } else {
                virtualPressure.put(chunk, (byte) value);
            }
            setDirty();
        }

        /**
         * Raises pressure straight to claimSteps when below it, never lowers it, and always queues
         * the neighbours.
         */
        private void seedVirtual(long chunk, int claimSteps) {
            if (getVirtualPressure(chunk) < claimSteps) {
                virtualPressure.put(chunk, (byte) Math.min(127, claimSteps));
            }
            expandFrontierFrom(chunk);
            setDirty();
        }

        /**
         * Removes and returns the oldest frontier entry, or null when the queue is empty.
         */
        private Long pollFrontier() {
            Iterator<Long> iterator = frontier.iterator();
            if (!iterator.hasNext()) {
                return null;
            }
            Long next = iterator.next();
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
                // Chunks with any pressure, even partial, are not queued from here; partial chunks
                // return to the queue through requeueFrontier.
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
}
