package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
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
     * Per-level cached infection power with the game time it stops being valid; the map is
     * weak-keyed so unloaded levels can drop out.
     */
    private record InfectionPowerCache(long expiresAt, double power) {}

    /**
     * Saved state of one ecology structure; the compact constructor normalises every copy, so
     * values read back are always in range.
     */
    private record StructureData(BlockPos altarPos, StructureType type, int storedBlood, long age, long lastGameTime,
            int evolution) {
        /**
         * Stored blood, age and last game time are floored at zero and evolution is clamped to
         * 0..2, so withEvolution(5) yields evolution 2.
         */
        private StructureData {
            // Stores an immutable copy so a mutable position passed in cannot later change the key
            // data.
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

    private static final String ROOT = "tensuramoreskills:black_blood_ecology";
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

    private static final ResourceLocation HEALTH = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_blood_minion_health");
    private static final ResourceLocation ATTACK = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_blood_minion_attack");
    private static final ResourceLocation ARMOR = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_blood_minion_armor");
    private static final ResourceLocation SPEED = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_blood_minion_speed");
    private static final ResourceLocation SCALE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_blood_minion_scale");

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

    private static final Map<ServerLevel, InfectionPowerCache> INFECTION_POWER_CACHE = new WeakHashMap<>();

    private BlackBloodEcologyHandler() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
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

    private static int showEcologyStatus(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        var cfg = cfg();
        var domain = BlackBloodDomainData.get(level);
        var conquest = BlackBloodConquestData.get(level);
        var ecology = EcologyData.get(level);

        int totalFuel = 0;
        int fundedAltars = 0;
        for (var entry : domain.altars()) {
            // safeAdd is used so summing many large fuel values cannot wrap the total negative.
            totalFuel = safeAdd(totalFuel, Math.max(0, entry.getValue().fuelBlood()));
            // An altar counts as funded once its fuel reaches the build cost, which is at least 1,
            // so a zero cost still needs fuel.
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
        // Lambdas need effectively final locals, hence these copies of the loop counters.
        int finalFundedAltars = fundedAltars;
        int finalTotalFuel = totalFuel;
        source.sendSuccess(() -> Component.literal("Altars with build fuel: " + finalFundedAltars
            + " | Total altar fuel: " + finalTotalFuel
            + " | Build cost: " + Math.max(1, cfg.ecologyBuildBloodCost.get())).withStyle(ChatFormatting.RED), false);
        source.sendSuccess(() -> Component.literal("Last build state: " + ecology.lastBuildStatus())
            .withStyle(ChatFormatting.DARK_RED), false);
        source.sendSuccess(() -> Component.literal("Pending reservation: " + ecology.firstPendingSummary())
            .withStyle(ChatFormatting.DARK_RED), false);
        source.sendSuccess(() -> Component.literal("Last queued: " + formatTime(level.getGameTime(), ecology.lastBuildQueuedTime())
            + " | Last formed: " + formatTime(level.getGameTime(), ecology.lastBuildSuccessTime()))
            .withStyle(ChatFormatting.DARK_RED), false);
        return 1;
    }

    private static int forceEcologyBuild(CommandSourceStack source, int count) {
        ServerLevel level = source.getLevel();
        var cfg = cfg();
        // Forced builds need both the full feature chain enabled and a World Heart, matching the
        // conditions onLevelTick checks before doing any ecology work.
        if (!enabled(cfg) || BlackBloodConquestData.get(level).worldHeartPos() == null) {
            source.sendFailure(Component.literal("Ecology requires an enabled Black Blood system and an existing World Heart."));
            return 0;
        }
        var domain = BlackBloodDomainData.get(level);
        var ecology = EcologyData.get(level);
        int queued = 0;
        // A count below 1 still queues one attempt; the command argument already limits count to
        // 1..12.
        for (int i = 0; i < Math.max(1, count); i++) {
            if (queueBuildAttempt(level, domain, ecology, cfg, true)) queued++;
        }
        // Pending builds are processed right away so the status reported below reflects this pass.
        processPendingBuilds(level, domain, ecology, cfg);
        int result = queued;
        source.sendSuccess(() -> Component.literal("Ecology force pass queued " + result + " build(s). " + ecology.lastBuildStatus())
            .withStyle(ChatFormatting.RED), true);
        // Returns 0 when no attempt was queued, so command chains see the force as failed.
        return queued > 0 ? 1 : 0;
    }

    private static int forceEcologyEvolution(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        EcologyData ecology = EcologyData.get(level);
        // A console or other entity-less source searches from the World Heart instead of its own
        // position.
        BlockPos origin = source.getEntity() == null ? BlackBloodConquestData.get(level).worldHeartPos() : source.getEntity().blockPosition();
        if (origin == null) {
            source.sendFailure(Component.literal("No World Heart or command position is available."));
            return 0;
        }
        BlockPos pos = ecology.findNearestStructure(origin, 256);
        StructureData structure = pos == null ? null : ecology.getStructure(pos);
        if (structure == null) {
            source.sendFailure(Component.literal("No ecology structure exists within 256 blocks."));
            return 0;
        }
        // Evolution advances one step at a time and stops at 2; at 2 the comparison below fails
        // and nothing changes.
        int next = Math.min(2, structure.evolution() + 1);
        if (next <= structure.evolution()) {
            source.sendFailure(Component.literal("The nearest structure is already fully evolved."));
            return 0;
        }
        // The world form is rebuilt before the record is saved with the new evolution.
        evolveStructureForm(level, pos, structure.type(), next);
        ecology.setStructure(pos, structure.withEvolution(next));
        ecology.setLastBuildStatus("EVOLVED: " + structure.type().name() + " E" + next + " at " + pos.toShortString());
        level.sendParticles(BRIGHT_RED, pos.getX() + 0.5, pos.getY() + 2.0 + next, pos.getZ() + 0.5, 48, 2.3, 2.0, 2.3, 0.04);
        level.playSound(null, pos, SoundEvents.WITHER_SPAWN, SoundSource.BLOCKS, 0.9F, 0.4F + next * 0.08F);
        source.sendSuccess(() -> Component.literal("Evolved " + structure.type().name() + " to E" + next + " at " + pos.toShortString())
            .withStyle(ChatFormatting.DARK_RED), true);
        return 1;
    }

    private static int listEcologyStructures(CommandSourceStack source) {
        EcologyData ecology = EcologyData.get(source.getLevel());
        source.sendSuccess(() -> Component.literal("Ecology structures: " + ecology.structureCount())
            .withStyle(ChatFormatting.DARK_RED), false);
        int shown = 0;
        for (var entry : ecology.structureEntries()) {
            // At most 16 entries are printed; the counter increments before comparing, so the 17th
            // is skipped.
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

    private static String formatTime(long now, long then) {
        // A time of zero or less means the event has never happened.
        if (then <= 0L) return "never";
        // Game ticks to seconds at 20 ticks per second, e.g. 1200 ticks ago shows "60s ago"; a
        // later "then" is treated as 0.
        long seconds = Math.max(0L, now - then) / 20L;
        return seconds + "s ago";
    }

    private static MoreskillsRaceConfig.BlackCommunion cfg() {
        return MoreskillsRaceConfig.get().BlackCommunion;
    }

    /**
     * Ecology only runs when every prerequisite Black Blood feature is on as well as the ecology
     * switch itself.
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
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var cfg = cfg();
        if (!enabled(cfg)) return;

        long time = level.getGameTime();
        var domain = BlackBloodDomainData.get(level);
        var conquest = BlackBloodConquestData.get(level);
        BlockPos heart = conquest.worldHeartPos();
        if (heart == null) return;

        EcologyData ecology = EcologyData.get(level);
        // Runs every tick but returns at once once virtual chunks exist.
        ensureVirtualSeed(domain, conquest, ecology, cfg);

        // The interval is clamped to 200..1200 ticks whatever the config says; extra steps grow by
        // one per 12 structures, capped at MAX_VIRTUAL_STEPS, e.g. 2 configured steps with 30
        // structures gives 2 + 2 = 4 steps.
        if (time % Math.max(200, Math.min(1200, cfg.ecologyVirtualStepInterval.get())) == 0L) {
            syncVirtualSources(level, domain, ecology, cfg);
            int steps = Math.min(MAX_VIRTUAL_STEPS, Math.max(1, cfg.ecologyVirtualStepsPerPulse.get()) + ecology.structureCount() / 12);
            advanceVirtualFrontier(level, domain, ecology, cfg, steps);
        }

        if (time % Math.max(100, cfg.ecologyMaterializeInterval.get()) == 0L) {
            materializeNearPlayers(level, domain, ecology, cfg);
        }

        // With no structures and nothing pending, a forced attempt is queued every 200 ticks so a
        // fresh World Heart gets its first structure quickly; otherwise the normal interval,
        // clamped to 1200..6000, applies.
        if (ecology.structureCount() <= 0 && ecology.pendingBuildCount() <= 0 && time % 200L == 0L) {
            queueBuildAttempt(level, domain, ecology, cfg, true);
        } else if (time % Math.max(1200, Math.min(6000, cfg.ecologyBuildInterval.get())) == 0L) {
            queueBuildAttempt(level, domain, ecology, cfg);
        }
        if (time % Math.max(40, cfg.ecologyPendingProcessInterval.get()) == 0L) {
            processPendingBuilds(level, domain, ecology, cfg);
            processPendingRoots(level, domain, conquest, ecology, cfg);
        }
        // Root maintenance never runs more often than every 1200 ticks, even if the config asks
        // for less.
        if (time % Math.max(1200, cfg.ecologyWorldHeartRootInterval.get()) == 0L) {
            maintainWorldHeartRoots(level, domain, conquest, ecology, cfg);
        }
        if (time % Math.max(40, cfg.ecologyTickInterval.get()) == 0L) {
            tickStructures(level, domain, ecology, cfg);
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Only server-side mobs take part; players and other non-mob entities are never converted
        // here.
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) return;
        var cfg = cfg();
        if (!enabled(cfg)) return;
        // Each mob is checked every 10 ticks, staggered by entity id.
        if (Math.floorMod(mob.tickCount - mob.getId(), 10) != 0) return;

        CompoundTag tag = ecologyTagOptional(mob);
        // Converted mobs take the minion path; unconverted mobs with corruption either decay it or
        // try conversion.
        if (tag != null && tag.getBoolean(CONVERTED)) {
            tickConvertedMob(level, mob, cfg);
        } else if (tag != null && tag.getInt(CORRUPTION) > 0) {
            long now = level.getGameTime();
            // Corruption expires once the time since the last hit exceeds the decay window, which
            // is at least 400 ticks; the tag is then emptied and removed if nothing else is in it.
            if (now - tag.getLong(CORRUPTION_TIME) > Math.max(400, cfg.ecologyCorruptionDecayTicks.get())) {
                tag.remove(CORRUPTION);
                tag.remove(CORRUPTION_TIME);
                clearEcologyTagIfEmpty(mob, tag);
            } else {
                tryConvertMarkedMob(level, mob, cfg);
            }
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (!(target.level() instanceof ServerLevel level)) return;
        Entity source = event.getSource().getEntity();

        // Converted minions take no damage from blood-faction attackers; all other damage to them
        // passes unchanged.
        if (isConvertedBloodMinion(target)) {
            if (source instanceof LivingEntity attacker && isBloodFaction(attacker)) {
                event.setAmount(0.0F);
            }
            return;
        }

        // A minion hitting a mob adds one corruption point; if the system is off or the target is
        // a Bloodfiend, the hit is cancelled instead.
        if (target instanceof Mob mob && source instanceof LivingEntity attacker && isConvertedBloodMinion(attacker)) {
            var cfg = cfg();
            if (!enabled(cfg) || BloodfiendHandler.isBloodfiend(target)) {
                event.setAmount(0.0F);
            } else {
                addCorruption(mob, 1, level.getGameTime());
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity killed = event.getEntity();
        if (!(killed.level() instanceof ServerLevel level)) return;
        // Team removal happens whatever the config says, so converted mobs leave the team even
        // while the system is disabled.
        if (isConverted(killed)) removeFromMinionTeam(level, killed);

        var cfg = cfg();
        // Any non-faction death with a World Heart feeds the Carrion Orchard, whoever or whatever
        // dealt the kill.
        if (enabled(cfg) && BlackBloodConquestData.get(level).worldHeartPos() != null && !isBloodFaction(killed)) {
            feedCarrionOrchard(level, killed, cfg);
        }

        Entity source = event.getSource().getEntity();
        // Blood is gained only when a converted attacker kills an unconverted victim.
        if (!(source instanceof LivingEntity attacker) || !isConverted(attacker) || isConverted(killed)) return;
        if (!enabled(cfg)) return;

        CompoundTag attackerTag = ecologyTag(attacker);
        long now = level.getGameTime();
        // A single attacker can gain kill blood at most once per 10 ticks.
        if (now - attackerTag.getLong(LAST_KILL) < 10L) return;
        attackerTag.putLong(LAST_KILL, now);

        // Gain is max health divided by the divisor, rounded up, clamped between 1 and the
        // per-kill maximum; e.g. 20 health over a divisor of 4 gives 5.
        int gain = Mth.clamp(Mth.ceil(killed.getMaxHealth() / Math.max(1.0F, cfg.ecologyBloodHealthDivisor.get().floatValue())), 1, Math.max(1, cfg.ecologyMaxBloodPerKill.get()));
        EcologyData ecology = EcologyData.get(level);
        // Blood goes to the nearest structure within at least 32 blocks, otherwise to an altar
        // within a search radius that is at least 64 blocks and twice the collection radius.
        BlockPos structure = ecology.findNearestStructure(killed.blockPosition(), Math.max(32, cfg.ecologyBloodCollectionRadius.get()));
        if (structure != null) {
            ecology.addStructureBlood(structure, gain, Math.max(100, cfg.ecologyStructureBloodCapacity.get()));
        } else {
            BlockPos altarPos = findNearestAltar(BlackBloodDomainData.get(level), killed.blockPosition(), Math.max(64, cfg.ecologyBloodCollectionRadius.get() * 2));
            if (altarPos != null) addAltarFuel(BlackBloodDomainData.get(level), altarPos, gain, cfg);
        }

        level.sendParticles(RED, killed.getX(), killed.getY() + killed.getBbHeight() * 0.5, killed.getZ(), Math.min(10, 2 + gain), killed.getBbWidth() * 0.3, killed.getBbHeight() * 0.25, killed.getBbWidth() * 0.3, 0.02);
    }

    // Seeds the virtual frontier at the infection nearest the World Heart, or at the heart itself.
    private static void ensureVirtualSeed(BlackBloodDomainData domain, BlackBloodConquestData conquest, EcologyData ecology, MoreskillsRaceConfig.BlackCommunion cfg) {
        if (ecology.hasVirtualChunks()) return;
        // At least two claim steps are seeded even if the config sets fewer.
        int claimSteps = Math.max(2, cfg.ecologyVirtualClaimSteps.get());
        BlockPos heart = conquest.worldHeartPos();
        BlockPos nearest = heart == null ? null : findNearestPersistedInfection(domain, ecology, new ChunkPos(heart), Set.of());
        if (nearest != null) {
            ecology.seedVirtual(ChunkPos.asLong(nearest), claimSteps);
        } else if (heart != null) {
            ecology.seedVirtual(ChunkPos.asLong(heart), claimSteps);
        }
    }
}
