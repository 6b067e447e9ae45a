/*
 * Runs a timed, server-side vortex around a point, with one per owner UUID, and ends it with a
 * large burst. start() stores a DoomTornadoState in a shared map and tells nearby clients.
 * tick(level) advances each state of that level once per game tick; when a countdown reaches zero
 * it removes the state and runs the detonation, which moves entities, removes or glasses blocks
 * when griefing is allowed, and restores day time and gravity. While a vortex runs, a skewed day
 * time is written to the level and sent to players, and touched entities' no-gravity flags are
 * saved for restore. A per-owner lock holds back the screen effect for a while after a stop.
 */
package com.github.prinevo.moreskills.handler.Istaroth;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.IstarothDoomTornadoPayload;
import com.github.prinevo.moreskills.registry.effect.ModMobEffects;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Static-only holder: the private constructor blocks instances, and every entry point reads and
 * writes the plain HashMaps below without any locking.
 */
public final class IstarothDoomTornado {
    /**
     * Only the config object is kept here; each read goes through the helpers below, so every use
     * sees the value the config holds at that moment.
     */
    private static final MoreSkillsConfigs.IstarothConfig CONFIG = MoreSkillsConfigs.GRAND.istaroth;
    /**
     * One state per owner. start() replaces an owner's previous state, and several owners can run
     * states in the same level or in different levels at once.
     */
    private static final Map<UUID, DoomTornadoState> TORNADOES = new HashMap<>();
    /**
     * Weak keys let an unloaded level drop out of this map. The stored game time lets tick()
     * accept only the first call per level for each game tick.
     */
    private static final Map<ServerLevel, Long> LAST_TICKED_LEVEL_TIME = new WeakHashMap<>();
    /**
     * Shared by all states. The key is an entity UUID and the value is that entity's no-gravity
     * flag as first seen, so later recordings never overwrite it. restoreGravity() in any state
     * empties the whole map, including entries recorded by other states.
     */
    private static final Map<UUID, Boolean> ORIGINAL_NO_GRAVITY = new HashMap<>();
    /**
     * Maps an owner to the ticks left before refreshTemporalScreen may run for that owner again.
     * tick() decrements every entry and drops it once it reaches zero, so a lock of 3 lasts for
     * three accepted tick() calls: 2, then 1, then removed.
     */
    private static final Map<UUID, Integer> END_CLEANUP_LOCK = new HashMap<>();

    private IstarothDoomTornado() { }

    /**
     * Unboxes the current value of a config entry at call time, so no value is cached in this
     * class.
     */
    private static double readDouble(ModConfigSpec.DoubleValue value) {
        return value.get();
    }

    private static int readInt(ModConfigSpec.IntValue value) {
        return value.get();
    }

    /**
     * Converts a boxed config value to float, so radius settings can be compared with the float
     * finalRadius passed to start().
     */
    private static float readFloat(ModConfigSpec.DoubleValue value) {
        return value.get().floatValue();
    }

    /**
     * Int-backed twin of the overload above, used where a float is wanted from an integer setting.
     */
    private static float readFloat(ModConfigSpec.IntValue value) {
        return value.get().floatValue();
    }

    /**
     * The body is empty, but calling a static method forces the class to load, which runs the
     * static initializers above and reads the config reference.
     */
    public static void init() { }

    /**
     * True only while the owner's state is in the map. Both detonation paths remove the state
     * before their effects run, so this already returns false during a detonation.
     */
    public static boolean hasTornado(UUID owner) {
        return TORNADOES.containsKey(owner);
    }

    /**
     * Picks out display entities tagged with this persistent flag. Every entity query in this
     * class filters them out, so no push, freeze or gravity change ever reaches them.
     */
    public static boolean isDoomDisplay(Entity entity) {
        return entity instanceof Display && entity.getPersistentData().getBoolean("IstarothDoomTornadoDisplay");
    }

    /**
     * Returns 0 when the owner has no state, and clamps a negative countdown to 0.
     */
    public static int getRemainingTicks(UUID owner) {
        DoomTornadoState state = TORNADOES.get(owner);
        return state == null ? 0 : Math.max(0, state.remainingTicks);
    }

    /**
     * Fraction of the run that has passed, clamped to 0..1. For example, 200 total ticks with 50
     * remaining gives 1 - 50/200 = 0.75, and no state gives 0.
     */
    public static float getProgress(UUID owner) {
        DoomTornadoState state = TORNADOES.get(owner);

        if (state == null) {
            return 0.0F;
        }

        return Mth.clamp(1.0F - ((float) state.remainingTicks / (float) state.totalTicks), 0.0F, 1.0F);
    }

    /**
     * Stops an owner's vortex without detonating it. The state is restored through fullCleanup(),
     * and a stop is sent to the players in the state's own level.
     */
    public static void clear(UUID owner) {
        DoomTornadoState state = TORNADOES.remove(owner);

        if (state != null) {
            state.fullCleanup();
            sendStop(state.level, owner);
        }

        // The lock is set even when no state existed, so clearing an idle owner still blocks the
        // screen refresh for that many ticks. start() removes it again right after its own
        // clear().
        END_CLEANUP_LOCK.put(owner, readInt(CONFIG.doomTornadoEndCleanupLockTicks));
    }

    /**
     * Both totalTicks and finalRadius are raised to their configured minimums. For example, a
     * request for 40 ticks with a minimum of 100 runs for 100 ticks. The steps must run in this
     * order, because refreshTemporalScreen() needs the state in the map and no lock for this
     * owner.
     */
    public static void start(ServerLevel level, UUID owner, Vec3 center, int totalTicks, float finalRadius) {
        // Clearing first restores the previous tornado's sky and gravity before the new state
        // records the level's real day time as its original.
        clear(owner);

        // The constructor scans TORNADOES for other states in this level. Because clear() has
        // already removed this owner's old state, that old state cannot be picked up as the source
        // of the real day time.
        DoomTornadoState state = new DoomTornadoState(
                level,
                owner,
                center,
                Math.max(readInt(CONFIG.doomTornadoMinTicks), totalTicks),
                Math.max(readFloat(CONFIG.doomTornadoMinRadius), finalRadius)
        );

        // The state must be stored before the forced screen refresh below, which returns early
        // when the owner is missing from the map.
        TORNADOES.put(owner, state);
        // clear() has just set a lock for this owner, and this removal is what lets the forced
        // refresh below go through.
        END_CLEANUP_LOCK.remove(owner);

        // Sends the clamped duration and radius, not the raw arguments, so clients match the
        // server's values.
        sendStart(level, owner, state.center, state.totalTicks, state.finalRadius);
        // force=true skips the every-20-ticks schedule and gives the first screen effect a longer
        // duration (see refreshTemporalScreen).
        state.refreshTemporalScreen(true);
        // One-off opening burst of particles and sounds, played once right after start.
        state.beginningOfTheEnd();
    }

    /**
     * The lock countdown runs on every accepted call, for every owner, whatever level is passed.
     * Tornadoes, however, only advance when their own level is the one passed.
     */
    public static void tick(ServerLevel level) {
        // Solo un tick por nivel y por tiempo de juego.
        long gameTime = level.getGameTime();
        Long last = LAST_TICKED_LEVEL_TIME.get(level);

        // last is unboxed here, so the comparison is by value. A null means the level has not been
        // ticked yet.
        if (last != null && last == gameTime) {
            return;
        }

        // Stored before any work, so a second call in the same game tick returns at the check
        // above even if later steps fail.
        LAST_TICKED_LEVEL_TIME.put(level, gameTime);

        Iterator<Map.Entry<UUID, Integer>> cleanupIterator = END_CLEANUP_LOCK.entrySet().iterator();

        while (cleanupIterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = cleanupIterator.next();
            // A value of 1 becomes 0 and the entry is dropped in this same pass; higher values are
            // written back one lower.
            int ticks = entry.getValue() - 1;

            if (ticks <= 0) {
                // Entries are removed through the iterator because removing from the map directly
                // while iterating would throw ConcurrentModificationException.
                cleanupIterator.remove();
                continue;
            }

            entry.setValue(ticks);
        }

        Iterator<Map.Entry<UUID, DoomTornadoState>> iterator = TORNADOES.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, DoomTornadoState> entry = iterator.next();
            DoomTornadoState state = entry.getValue();

            // A tornado whose level is not the one being ticked is left alone here; it advances
            // when tick() is driven by the level it started in.
            if (state.level != level) {
                continue;
            }

            // The check comes before state.tick(), so a state with N total ticks runs tick() N
            // times (remaining N down to 1) and detonates on the call after that. Removing through
            // the iterator keeps the loop valid and makes hasTornado() false while the detonation
            // runs.
            if (state.remainingTicks <= 0) {
                iterator.remove();
                detonateState(level, state);
                continue;
            }

            // state.tick() decrements remainingTicks as its last step.
            state.tick();
        }
    }

    /**
     * Ends an owner's vortex at once, skipping the rest of the countdown. The effects play in the
     * level the state was started in. Nothing happens when the owner has no state.
     */
    public static void detonate(ServerLevel level, UUID owner) {
        DoomTornadoState state = TORNADOES.remove(owner);

        if (state == null) {
            return;
        }

        detonateState(state.level, state);
    }

    /**
     * The order matters for entity motion, because most steps add to the existing velocity.
     * zeroSecondFreeze zeroes velocity and preCollapseFreeze scales it to 1%. worldGravityDies
     * turns gravity off and adds 2.2 to 4.4 upward. worldEndingGravityCrush turns gravity back on
     * and adds 5.2 toward the centre plus 3.25 downward. The launch loop below then adds its
     * outward push. Last, fullCleanup puts back the saved no-gravity flags and the real day time.
     */
    private static void detonateState(ServerLevel level, DoomTornadoState state) {
        Vec3 center = state.center;
        float radius = state.finalRadius;
        UUID owner = state.owner;

        // This uses the detonation lock length, which can differ from the lock set by clear().
        END_CLEANUP_LOCK.put(owner, readInt(CONFIG.doomTornadoDetonateCleanupLockTicks));
        // The stop goes to every player in the level, including players who never received the
        // start.
        sendStop(level, owner);

        // Jumps the visual clock 44 times before cleanup sets the real time back.
        state.finalUniverseResetSky();
        state.zeroSecondFreeze();
        state.preCollapseFreeze();
        state.worldGravityDies();
        state.finalMirrorShatterParticles();
        state.temporalSingularityParticles();
        state.skyFractureJudgement();
        state.worldEndingGravityCrush();
        state.explosionRainParticles();
        state.finalShockwaveParticles();
        state.mirrorGlassRainParticles();
        state.finalBurstParticles();

        // All sounds play at the centre's x and z at different heights, with a null player so
        // everyone nearby hears them. Volumes above 1 widen how far they carry.
        level.playSound(null, center.x, center.y + 12.0D, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 14.0F, 0.20F);
        level.playSound(null, center.x, center.y + 70.0D, center.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 12.0F, 0.13F);
        level.playSound(null, center.x, center.y + 40.0D, center.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 16.0F, 0.25F);
        level.playSound(null, center.x, center.y + 20.0D, center.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 9.0F, 0.10F);
        level.playSound(null, center.x, center.y + 30.0D, center.z, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 8.0F, 0.22F);
        level.playSound(null, center.x, center.y + 18.0D, center.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 12.0F, 0.08F);
        level.playSound(null, center.x, center.y + 22.0D, center.z, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 10.0F, 0.12F);
        level.playSound(null, center.x, center.y + 26.0D, center.z, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 9.0F, 0.16F);
        level.playSound(null, center.x, center.y + 55.0D, center.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 7.0F, 0.07F);

        // Half-extents are 3.75 times the final radius across and 3 times it up and down. For
        // example, radius 20 covers ±75 blocks in x and z and ±60 in y around the centre.
        AABB area = new AABB(center, center).inflate(radius * 3.75F, radius * 3.0F, radius * 3.75F);

        for (Entity entity : level.getEntitiesOfClass(Entity.class, area, e -> e.isAlive() && !isDoomDisplay(e))) {
            // Creative players are skipped here; display entities are already filtered out by the
            // query.
            if (entity instanceof Player player && player.isCreative()) {
                continue;
            }

            Vec3 away = entity.position().subtract(center);

            // An entity sitting almost exactly on the centre gets a random horizontal direction
            // with some upward slope, so the normalize() below never works on a near-zero vector.
            if (away.lengthSqr() < 0.01D) {
                away = new Vec3(level.random.nextDouble() - 0.5D, 0.35D, level.random.nextDouble() - 0.5D);
            }

            // dist is floored at 1, so radius/dist never blows up near the centre. For example,
            // with base 1, cap 3, multiplier 2, radius 20 and dist 10, force = 1 + min(3, 20/10*2)
            // = 1 + 3 = 4. Lift is worked out the same way from its own three settings.
            double dist = Math.max(1.0D, away.length());
            double force = readDouble(CONFIG.doomTornadoFinalLaunchForceBase)
                    + Math.min(
                            readDouble(CONFIG.doomTornadoFinalLaunchForceCap),
                            radius / dist * readDouble(CONFIG.doomTornadoFinalLaunchForceRadiusMultiplier)
                    );
            double lift = readDouble(CONFIG.doomTornadoFinalLaunchLiftBase)
                    + Math.min(
                            readDouble(CONFIG.doomTornadoFinalLaunchLiftCap),
                            radius / dist * readDouble(CONFIG.doomTornadoFinalLaunchLiftRadiusMultiplier)
                    );

            // Turns the horizontal outward vector 90 degrees within the horizontal plane, which
            // adds a sideways spin to the launch. An entity directly above or below the centre has
            // no horizontal component, so it falls back to +x.
            Vec3 tangent = new Vec3(-away.z, 0.0D, away.x);

            if (tangent.lengthSqr() < 0.01D) {
                tangent = new Vec3(1.0D, 0.0D, 0.0D);
            }

            // The launch is the outward direction times force, plus the sideways direction times a
            // fixed config force, plus straight-up lift.
            Vec3 launch = away.normalize().scale(force)
                    .add(tangent.normalize().scale(readDouble(CONFIG.doomTornadoFinalLaunchTangentForce)))
                    .add(0.0D, lift, 0.0D);

            // Gravity is turned on so the launch arcs. fullCleanup() later resets entities
            // recorded in ORIGINAL_NO_GRAVITY to their saved flag.
            entity.setNoGravity(false);
            entity.setDeltaMovement(entity.getDeltaMovement().add(launch));
            // Flags the changed motion to be sent to clients, so players see the push.
            entity.hurtMarked = true;

            if (entity instanceof LivingEntity living) {
                // Both effects are created with ambient and visible set to false and showIcon set
                // to true, so they show an icon but no particles. Their duration and amplifier
                // come from config.
                living.addEffect(new MobEffectInstance(
                        ModMobEffects.getReference(ModMobEffects.TEMPORAL_STUTTER),
                        readInt(CONFIG.doomTornadoFinalTemporalStutterTicks),
                        readInt(CONFIG.doomTornadoFinalTemporalStutterAmplifier),
                        false,
                        false,
                        true
                ));

                living.addEffect(new MobEffectInstance(
                        ModMobEffects.getReference(ModMobEffects.WORLD_OF_STILL_SECONDS),
                        readInt(CONFIG.doomTornadoFinalStillSecondsTicks),
                        readInt(CONFIG.doomTornadoFinalStillSecondsAmplifier),
                        false,
                        false,
                        true
                ));
            }
        }

        // Block changes only happen when the skill-grief game-rule check allows them. The glass
        // pass runs after the removal pass, so positions already cleared to air are skipped there.
        state.finalBlockDevourCrater();
        state.finalMirrorCrater();
        // fullCleanup() ends with forceTimeResync(), so this call sends the restored time in a
        // second batch of packets.
        state.fullCleanup();
        state.forceTimeResync();
    }

    /**
     * Only players in range receive the start payload, while the stop goes to the whole level. The
     * range is radius times the square root of the multiplier. For example, radius 20 with a
     * multiplier of 16 reaches players within 80 blocks.
     */
    private static void sendStart(ServerLevel level, UUID owner, Vec3 center, int ticks, float radius) {
        IstarothDoomTornadoPayload payload = IstarothDoomTornadoPayload.start(owner, center, ticks, radius);

        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center) <= radius * radius * readDouble(CONFIG.doomTornadoSendStartRangeMultiplier)) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }
    }

    /**
     * Sends the stop to every player in the given level, whatever their distance.
     */
    private static void sendStop(ServerLevel level, UUID owner) {
        IstarothDoomTornadoPayload payload = IstarothDoomTornadoPayload.stop(owner);

        for (ServerPlayer player : level.players()) {
            NetworkManager.sendToPlayer(player, payload);
        }
    }

    /**
     * Per-vortex data and behaviour. The position, size, duration and original clock values are
     * fixed when the state is built. remainingTicks counts down, and visualDayTime keeps growing
     * until cleanup.
     */
    private static final class DoomTornadoState {
        private final ServerLevel level;
        private final UUID owner;
        private final Vec3 center;
        private final int totalTicks;
        private final float finalRadius;

        /**
         * Real day time at start; restoreDayTime() and realDayTime() build on it.
         */
        private final long originalDayTime;
        /**
         * Game time at start, used to count how many ticks of normal day progress to add back.
         */
        private final long originalGameTime;
        /**
         * If the daylight cycle was off at start, restoring returns to exactly originalDayTime
         * without adding any elapsed time.
         */
        private final boolean originalDaylightRule;

        private int remainingTicks;
        /**
         * Set true by the first restoreDayTime() call, so any later call does nothing.
         */
        private boolean restoredDayTime;

        // Hora visual falsa que se envía a los clientes mientras dura el tornado.
        private double visualDayTime;

        /**
         * visualDayTime starts at the recorded real time, so the first skew builds on a true
         * value.
         */
        private DoomTornadoState(ServerLevel level, UUID owner, Vec3 center, int totalTicks, float finalRadius) {
            this.level = level;
            this.owner = owner;
            this.center = center;
            this.totalTicks = totalTicks;
            this.remainingTicks = totalTicks;
            this.finalRadius = finalRadius;
            long dayTime = level.getDayTime();

            // Another tornado in this level may already be skewing the day time, so its real
            // clock is taken instead.
            for (DoomTornadoState other : TORNADOES.values()) {
                // The first state found in the same level is used; with several such states, which
                // one comes first depends on HashMap iteration order.
                if (other.level == level) {
                    dayTime = other.realDayTime();
                    break;
                }
            }

            this.originalDayTime = dayTime;
            this.originalGameTime = level.getGameTime();
            this.originalDaylightRule = level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT);
            this.visualDayTime = this.originalDayTime;
            this.restoredDayTime = false;
        }

        /**
         * The day time the level would have without the skew: the recorded start time plus the
         * game ticks since then, when the daylight cycle was on. For example, start time 6000 at
         * game time 100000 gives 6300 at game time 100300. Elapsed time never counts as negative.
         */
        private long realDayTime() {
            long elapsed = Math.max(0L, level.getGameTime() - originalGameTime);
            return originalDaylightRule ? originalDayTime + elapsed : originalDayTime;
        }

        /**
         * age runs from 0 up to totalTicks - 1, so progress here equals what getProgress()
         * reports. Every step sees the same remainingTicks, because the decrement comes last.
         * Steps keyed to exact counts, such as 40 or 10, fire once per run.
         */
        private void tick() {
            int age = totalTicks - remainingTicks;
            float progress = Mth.clamp((float) age / (float) totalTicks, 0.0F, 1.0F);

            spinDayCycleMadeInHeaven(age, progress);
            refreshTemporalScreen(false);
            pullDust(age, progress);
            eatBlocks(age, progress);
            pullEntities(age, progress);
            nullGravity(age, progress);
            apocalypticSkyTears(age, progress);
            ambientRumble(age, progress);
            zeroSecondSequence(age, progress);

            remainingTicks--;
        }

        /**
         * restoreDayTime() runs before forceTimeResync(), because the resync sends whatever day
         * time the level holds at that moment.
         */
        private void fullCleanup() {
            // Quitamos el efecto y restauramos gravedad y tiempo.
            removeTemporalScreen();
            restoreGravity();
            restoreDayTime();
            forceTimeResync();
        }

        /**
         * Only players within 8 times the final radius lose the effect; for example, radius 20
         * means 160 blocks. Farther players keep it until it expires, and every grant in this
         * class lasts at most 120 ticks.
         */
        private void removeTemporalScreen() {
            double radius = finalRadius * 8.0D;

            for (ServerPlayer player : level.players()) {
                if (player.distanceToSqr(center) > radius * radius) {
                    continue;
                }

                player.removeEffect(ModMobEffects.getReference(ModMobEffects.TEMPORAL_SCREEN));
            }
        }

        /**
         * The packet carries the level's current game time, the given day time and the current
         * daylight rule. It goes to every player in the level, whatever their distance.
         */
        private void sendTimePacket(long dayTime) {
            ClientboundSetTimePacket packet = new ClientboundSetTimePacket(
                    level.getGameTime(),
                    dayTime,
                    level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)
            );

            for (ServerPlayer player : level.players()) {
                player.connection.send(packet);
            }
        }

        /**
         * Changes the server-side day time too, not just what clients see, so anything on the
         * server that reads the day time sees the skewed value until restoreDayTime().
         */
        private void setVisualDayTime(long time) {
            level.setDayTime(time);
            sendTimePacket(time);
        }

        /**
         * Pushes the clock forward by a growing amount each tick. eased is a smoothstep curve of
         * progress. violentEnd stays 0 until 40% progress and then rises as a cube. At progress
         * 0.5: eased = 0.5, and violentEnd = (0.1 / 0.6)^3 ≈ 0.0046, so rawJump ≈ 9000 + 72500 +
         * 1320 = 82820.
         */
        private void spinDayCycleMadeInHeaven(int age, float progress) {
            float eased = progress * progress * (3.0F - 2.0F * progress);
            float violentEnd = Mth.clamp((progress - 0.40F) / 0.60F, 0.0F, 1.0F);
            violentEnd = violentEnd * violentEnd * violentEnd;

            // El salto de hora crece con el progreso y se multiplica al acercarse el final.
            double rawJump = 9000.0D + eased * 145000.0D + violentEnd * 285000.0D;
            // The fast sine swings make the skew jitter. The second sine only counts once
            // violentEnd is above zero.
            double offset = Math.sin((double) age * 0.93D) * 21000.0D + Math.sin((double) age * 2.31D) * 48000.0D * violentEnd;
            // Grows with age, so the pushes keep adding up instead of repeating in a loop.
            double nonLoopingSkew = 13777.0D + age * (31.0D + progress * 211.0D);

            // These thresholds stack rather than replace each other. With 20 or fewer ticks left,
            // all five apply: 1.55 × 2.2 × 3.1 × 4.8 × 7.5 ≈ 380.6 times the base jump.
            if (remainingTicks <= 180) {
                rawJump *= 1.55D;
            }

            if (remainingTicks <= 120) {
                rawJump *= 2.20D;
            }

            if (remainingTicks <= 80) {
                rawJump *= 3.10D;
            }

            if (remainingTicks <= 40) {
                rawJump *= 4.80D;
            }

            if (remainingTicks <= 20) {
                rawJump *= 7.50D;
            }

            // The sum is kept as a double, and the fractional part is dropped when it is cast to
            // long for the level and the packet.
            visualDayTime += rawJump + offset + nonLoopingSkew;
            setVisualDayTime((long) visualDayTime);

            // 1 flash at first, 3 from 160 ticks left, and 5 from 80 ticks left.
            int flashCount = remainingTicks <= 80 ? 5 : (remainingTicks <= 160 ? 3 : 1);

            level.sendParticles(
                    ParticleTypes.FLASH,
                    center.x,
                    center.y + (finalRadius * 1.55D),
                    center.z,
                    flashCount,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D
            );

            // The spread grows with finalRadius, and the count rises from 120 at the start to 380
            // at full progress.
            level.sendParticles(
                    ParticleTypes.END_ROD,
                    center.x,
                    center.y + (finalRadius * 1.50D),
                    center.z,
                    120 + (int) (progress * 260.0F),
                    finalRadius * 1.90D,
                    finalRadius * 0.65D,
                    finalRadius * 1.90D,
                    0.35D + progress * 0.55D
            );

            level.sendParticles(
                    ParticleTypes.REVERSE_PORTAL,
                    center.x,
                    center.y + (finalRadius * 1.30D),
                    center.z,
                    80 + (int) (progress * 220.0F),
                    finalRadius * 1.40D,
                    finalRadius * 0.65D,
                    finalRadius * 1.40D,
                    0.55D + progress * 0.65D
            );

            // Plays every other tick in the last 120 ticks, with the pitch rising slightly as
            // progress grows.
            if (age % 2 == 0 && remainingTicks <= 120) {
                level.playSound(
                        null,
                        center.x,
                        center.y + 90.0D,
                        center.z,
                        SoundEvents.AMETHYST_BLOCK_RESONATE,
                        SoundSource.AMBIENT,
                        2.70F,
                        0.10F + progress * 0.12F
                );
            }

            // Plays every fourth tick for the whole run, getting louder and higher in pitch with
            // progress.
            if (age % 4 == 0) {
                level.playSound(
                        null,
                        center.x,
                        center.y + 80.0D,
                        center.z,
                        SoundEvents.BEACON_AMBIENT,
                        SoundSource.AMBIENT,
                        1.80F + progress * 3.20F,
                        0.08F + progress * 0.18F
                );
            }

            // Plays on every one of the last 40 ticks.
            if (remainingTicks <= 40) {
                level.playSound(
                        null,
                        center.x,
                        center.y + 100.0D,
                        center.z,
                        SoundEvents.BEACON_DEACTIVATE,
                        SoundSource.AMBIENT,
                        2.40F,
                        0.05F
                );
            }
        }

        /**
         * Opening burst played once from start(), at fixed heights above the centre rather than
         * heights scaled by radius.
         */
        private void beginningOfTheEnd() {
            level.sendParticles(
                    ParticleTypes.FLASH,
                    center.x,
                    center.y + 20.0D,
                    center.z,
                    6,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D
            );

            level.sendParticles(
                    ParticleTypes.REVERSE_PORTAL,
                    center.x,
                    center.y + 12.0D,
                    center.z,
                    450,
                    finalRadius * 0.90D,
                    finalRadius * 0.30D,
                    finalRadius * 0.90D,
                    0.65D
            );

            level.sendParticles(
                    ParticleTypes.END_ROD,
                    center.x,
                    center.y + 14.0D,
                    center.z,
                    220,
                    finalRadius * 0.65D,
                    finalRadius * 0.24D,
                    finalRadius * 0.65D,
                    0.28D
            );

            level.playSound(
                    null,
                    center.x,
                    center.y + 12.0D,
                    center.z,
                    SoundEvents.END_PORTAL_SPAWN,
                    SoundSource.PLAYERS,
                    4.0F,
                    0.25F
            );

            level.playSound(
                    null,
                    center.x,
                    center.y + 12.0D,
                    center.z,
                    SoundEvents.WARDEN_SONIC_CHARGE,
                    SoundSource.PLAYERS,
                    3.0F,
                    0.15F
            );
        }

        /**
         * Gives nearby players the screen effect. It does nothing while this owner has a cleanup
         * lock or no stored state. Without force, 120, 80, 40 and 20 are already multiples of 20,
         * so the refresh falls on multiples of 20 and on 10. Each of these grants lasts 45 ticks,
         * longer than the 20-tick gap, so the effect stays on between refreshes.
         */
        private void refreshTemporalScreen(boolean force) {
            if (END_CLEANUP_LOCK.containsKey(owner)) {
                return;
            }

            if (!TORNADOES.containsKey(owner)) {
                return;
            }

            if (!force
                    && remainingTicks % 20 != 0
                    && remainingTicks != 120
                    && remainingTicks != 80
                    && remainingTicks != 40
                    && remainingTicks != 20
                    && remainingTicks != 10) {
                return;
            }

            float progress = Mth.clamp(1.0F - ((float) remainingTicks / (float) totalTicks), 0.0F, 1.0F);
            // Reach grows from 2.1 to 6.3 times the final radius; for example, radius 20 goes from
            // 42 to 126 blocks.
            double radius = finalRadius * (2.10D + progress * 4.20D);
            // A forced grant lasts remainingTicks + 2, kept between 60 and 120: 300 left gives 120
            // and 30 left gives 60.
            int duration = force ? Math.min(120, Math.max(60, remainingTicks + 2)) : 45;
            // The amplifier is 7 from 80 ticks left, and also on a forced start with 200 or fewer
            // ticks; otherwise it is 6.
            int amplifier = remainingTicks > 80 ? (force && remainingTicks <= 200 ? 7 : 6) : 7;

            for (ServerPlayer player : level.players()) {
                if (player.distanceToSqr(center) > radius * radius) {
                    continue;
                }

                player.addEffect(new MobEffectInstance(
                        ModMobEffects.getReference(ModMobEffects.TEMPORAL_SCREEN),
                        duration,
                        amplifier,
                        false,
                        false,
                        true
                ));
            }
        }

        /**
         * Final 40-tick phase: the screen effect every tick, huge clock jumps, a floating hold
         * from 40 down to 11, a dead stop at exactly 10, and ash from 5 down. Outside those 40
         * ticks the method returns at once.
         */
        private void zeroSecondSequence(int age, float progress) {
            if (remainingTicks > 40) {
                return;
            }

            // The area box is 3.8 times the radius across and 3.5 times it vertically. Players are
            // picked by straight-line distance within the same horizontal reach.
            double radius = finalRadius * 3.80D;
            AABB area = new AABB(center, center).inflate(radius, finalRadius * 3.50D, radius);

            if (remainingTicks <= 40) {
                for (ServerPlayer player : level.players()) {
                    if (player.distanceToSqr(center) > radius * radius) {
                        continue;
                    }

                    player.addEffect(new MobEffectInstance(
                            ModMobEffects.getReference(ModMobEffects.TEMPORAL_SCREEN),
                            45,
                            7,
                            false,
                            false,
                            true
                    ));
                }
            }

            if (remainingTicks <= 40) {
                // Adds about 888888 ± 180000 to the visual time on every one of these ticks, on
                // top of the jump from spinDayCycleMadeInHeaven() earlier in the same tick.
                visualDayTime += 888888.0D + Math.sin((double) age * 3.1D) * 180000.0D;
                setVisualDayTime((long) visualDayTime);
            }

            // Reached exactly once, on the first tick of this phase.
            if (remainingTicks == 40) {
                level.playSound(null, center.x, center.y + 30.0D, center.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 8.0F, 0.04F);
                level.playSound(null, center.x, center.y + 30.0D, center.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 8.0F, 0.05F);
                level.sendParticles(ParticleTypes.FLASH, center.x, center.y + finalRadius, center.z, 10, 0.0D, 0.0D, 0.0D, 0.0D);
            }

            if (remainingTicks <= 40 && remainingTicks > 10) {
                for (Entity entity : level.getEntitiesOfClass(Entity.class, area, e -> e.isAlive() && !isDoomDisplay(e))) {
                    if (entity instanceof Player player && player.isCreative()) {
                        continue;
                    }

                    // Only the first value seen is saved, so the flag this step sets never
                    // replaces the entity's true original.
                    if (!ORIGINAL_NO_GRAVITY.containsKey(entity.getUUID())) {
                        ORIGINAL_NO_GRAVITY.put(entity.getUUID(), entity.isNoGravity());
                    }

                    entity.setNoGravity(true);
                    // Keeps 18% of the current velocity and adds a small lift each tick, so
                    // entities drift upward slowly while gravity is off.
                    entity.setDeltaMovement(entity.getDeltaMovement().scale(0.18D).add(0.0D, 0.08D, 0.0D));
                    entity.hurtMarked = true;
                }
            }

            // The dead stop happens once, on the tick where exactly 10 remain.
            if (remainingTicks == 10) {
                for (Entity entity : level.getEntitiesOfClass(Entity.class, area, e -> e.isAlive() && !isDoomDisplay(e))) {
                    if (entity instanceof Player player && player.isCreative()) {
                        continue;
                    }

                    entity.setDeltaMovement(Vec3.ZERO);
                    entity.hurtMarked = true;
                }

                level.sendParticles(ParticleTypes.FLASH, center.x, center.y + finalRadius * 0.80D, center.z, 35, 0.0D, 0.0D, 0.0D, 0.0D);
                level.playSound(null, center.x, center.y + 42.0D, center.z, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 10.0F, 0.08F);
            }

            if (remainingTicks <= 5) {
                level.sendParticles(
                        ParticleTypes.WHITE_ASH,
                        center.x,
                        center.y + finalRadius * 0.80D,
                        center.z,
                        900,
                        finalRadius * 2.50D,
                        finalRadius * 1.50D,
                        finalRadius * 2.50D,
                        0.020D
                );
            }
        }

        /**
         * Zeroes motion inside 4 times the radius across and 3.8 times it vertically. It runs
         * first among the motion steps of detonateState(), before the later pushes.
         */
        private void zeroSecondFreeze() {
            double radius = finalRadius * 4.0D;
            AABB area = new AABB(center, center).inflate(radius, finalRadius * 3.80D, radius);

            for (Entity entity : level.getEntitiesOfClass(Entity.class, area, e -> e.isAlive() && !isDoomDisplay(e))) {
                if (entity instanceof Player player && player.isCreative()) {
                    continue;
                }

                entity.setDeltaMovement(Vec3.ZERO);
                entity.hurtMarked = true;
            }

            level.sendParticles(ParticleTypes.FLASH, center.x, center.y + finalRadius * 0.90D, center.z, 50, 0.0D, 0.0D, 0.0D, 0.0D);
            level.playSound(null, center.x, center.y + 60.0D, center.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 12.0F, 0.06F);
        }

        /**
         * Each of the 44 steps raises visualDayTime further and sends a time packet to every
         * player in the level. The step grows from 77777 at i = 0 to about 1.93 million at i = 43,
         * plus or minus the sine term.
         */
        private void finalUniverseResetSky() {
            for (int i = 0; i < 44; i++) {
                visualDayTime += 77777.0D + i * 43111.0D + Math.sin((double) i * 1.7D) * 50000.0D;
                setVisualDayTime((long) visualDayTime);
            }

            level.sendParticles(ParticleTypes.FLASH, center.x, center.y + finalRadius * 1.20D, center.z, 34, 0.0D, 0.0D, 0.0D, 0.0D);
            level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + finalRadius * 1.80D, center.z, 2100, finalRadius * 3.80D, finalRadius * 1.40D, finalRadius * 3.80D, 0.70D);
            level.sendParticles(ParticleTypes.WHITE_ASH, center.x, center.y + finalRadius * 1.50D, center.z, 2600, finalRadius * 4.40D, finalRadius * 1.50D, finalRadius * 4.40D, 0.52D);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y + finalRadius * 1.40D, center.z, 1200, finalRadius * 3.10D, finalRadius * 1.30D, finalRadius * 3.10D, 0.95D);

            level.playSound(null, center.x, center.y + 90.0D, center.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 16.0F, 0.12F);
            level.playSound(null, center.x, center.y + 90.0D, center.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.AMBIENT, 10.0F, 0.05F);
            level.playSound(null, center.x, center.y + 90.0D, center.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.AMBIENT, 7.0F, 0.08F);
            level.playSound(null, center.x, center.y + 90.0D, center.z, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.AMBIENT, 7.0F, 0.11F);
        }

        /**
         * Uses the same formula as realDayTime(). The guard means only the first call per state
         * writes the time and sends a packet.
         */
        private void restoreDayTime() {
            if (restoredDayTime) {
                return;
            }

            restoredDayTime = true;

            long elapsed = Math.max(0L, level.getGameTime() - originalGameTime);
            long restored = originalDaylightRule
                    ? originalDayTime + elapsed
                    : originalDayTime;

            level.setDayTime(restored);
            sendTimePacket(restored);
        }

        /**
         * Reads the level's day time at call time and sends the same packet five times to every
         * player. Called after restoreDayTime(), it sends the restored value.
         */
        private void forceTimeResync() {
            long restored = level.getDayTime();

            for (int i = 0; i < 5; i++) {
                ClientboundSetTimePacket packet = new ClientboundSetTimePacket(
                        level.getGameTime(),
                        restored,
                        level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)
                );

                for (ServerPlayer player : level.players()) {
                    player.connection.send(packet);
                }
            }
        }

        /**
         * Walks the whole shared map, whichever state recorded each entry. Entities this level
         * cannot find still have their entry removed, so their flag is never restored by later
         * calls.
         */
        private void restoreGravity() {
            Iterator<Map.Entry<UUID, Boolean>> iterator = ORIGINAL_NO_GRAVITY.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<UUID, Boolean> entry = iterator.next();
                Entity entity = level.getEntity(entry.getKey());

                if (entity != null) {
                    entity.setNoGravity(entry.getValue());
                    entity.hurtMarked = true;
                }

                iterator.remove();
            }
        }

        /**
         * Runs only every 14th tick. Thunder and glass layers join at 180 ticks left, and the
         * resonate and sonic-charge layers at 90.
         */
        private void ambientRumble(int age, float progress) {
            if (age % 14 != 0) {
                return;
            }

            level.playSound(
                    null,
                    center.x,
                    center.y + 6.0D,
                    center.z,
                    SoundEvents.SAND_BREAK,
                    SoundSource.BLOCKS,
                    2.30F + progress * 2.40F,
                    0.32F
            );

            level.playSound(
                    null,
                    center.x,
                    center.y + 42.0D,
                    center.z,
                    SoundEvents.AMBIENT_BASALT_DELTAS_LOOP.value(),
                    SoundSource.AMBIENT,
                    2.00F + progress * 2.80F,
                    0.22F + progress * 0.12F
            );

            if (remainingTicks <= 180) {
                level.playSound(
                        null,
                        center.x,
                        center.y + 35.0D,
                        center.z,
                        SoundEvents.LIGHTNING_BOLT_THUNDER,
                        SoundSource.WEATHER,
                        5.20F,
                        0.42F
                );

                level.playSound(
                        null,
                        center.x,
                        center.y + 22.0D,
                        center.z,
                        SoundEvents.GLASS_HIT,
                        SoundSource.PLAYERS,
                        3.40F,
                        0.20F
                );
            }

            if (remainingTicks <= 90) {
                level.playSound(
                        null,
                        center.x,
                        center.y + 25.0D,
                        center.z,
                        SoundEvents.AMETHYST_BLOCK_RESONATE,
                        SoundSource.PLAYERS,
                        4.80F,
                        0.11F
                );

                level.playSound(
                        null,
                        center.x,
                        center.y + 40.0D,
                        center.z,
                        SoundEvents.WARDEN_SONIC_CHARGE,
                        SoundSource.PLAYERS,
                        2.80F,
                        0.15F
                );
            }
        }

        /**
         * Area and height grow with progress, but the box reaches below as far as above, so
         * entities more than 10 blocks under the centre are filtered out by hand. Each tick adds
         * inward, tangential and upward velocity; at progress 0 that is 0.055, 0.14 and 0.1.
         */
        private void pullEntities(int age, float progress) {
            double radius = finalRadius * (1.35D + progress * 2.75D);
            double height = 50.0D + progress * 240.0D;
            AABB area = new AABB(center, center).inflate(radius, height, radius);

            for (Entity entity : level.getEntitiesOfClass(Entity.class, area, e ->
                    e.isAlive()
                            && !(e instanceof Player player && player.isCreative())
                            && !isDoomDisplay(e))) {
                double dy = entity.getY() - center.y;

                if (dy < -10.0D || dy > height) {
                    continue;
                }

                Vec3 toCenter = new Vec3(center.x - entity.getX(), 0.0D, center.z - entity.getZ());
                double dist = Math.max(1.0D, toCenter.length());
                Vec3 tangent = new Vec3(-toCenter.z, 0.0D, toCenter.x);

                if (tangent.lengthSqr() < 0.01D) {
                    tangent = new Vec3(1.0D, 0.0D, 0.0D);
                }

                tangent = tangent.normalize();

                Vec3 inward = toCenter.normalize().scale(0.055D + progress * 0.140D);
                Vec3 spiral = tangent.scale(0.140D + progress * 0.320D);
                Vec3 lift = new Vec3(0.0D, 0.100D + progress * 0.220D, 0.0D);

                // Inside the core, which is 13 + 14 × progress blocks (20 at progress 0.5), the
                // inward pull turns into an outward push at 75% strength. This keeps entities from
                // piling up at the middle.
                if (dist < 13.0D + progress * 14.0D) {
                    inward = inward.scale(-0.75D);
                }

                // doom rises from 0 to 1 over the last 120 ticks. For example, 60 left gives doom
                // 0.5, which adds 0.17 lift and scales the spin by 2.05.
                if (remainingTicks <= 120) {
                    double doom = (120.0D - (double) remainingTicks) / 120.0D;
                    lift = lift.add(0.0D, doom * 0.34D, 0.0D);
                    spiral = spiral.scale(1.0D + doom * 2.10D);
                }

                entity.setDeltaMovement(entity.getDeltaMovement().add(inward).add(spiral).add(lift));
                entity.hurtMarked = true;

                // Granted every 12 ticks for 90 ticks, so the effect never runs out while an
                // entity stays in range. The amplifier rises to 5 in the last 90 ticks.
                if (age % 12 == 0 && entity instanceof LivingEntity living) {
                    living.addEffect(new MobEffectInstance(
                            ModMobEffects.getReference(ModMobEffects.TEMPORAL_STUTTER),
                            90,
                            remainingTicks <= 90 ? 5 : 4,
                            false,
                            false,
                            true
                    ));
                }
            }
        }

        /**
         * Runs every other tick over a wider and taller area than pullEntities(). It turns gravity
         * off, saving each entity's first-seen flag for restore.
         */
        private void nullGravity(int age, float progress) {
            if (age % 2 != 0) {
                return;
            }

            double radius = finalRadius * (1.45D + progress * 3.20D);
            double height = 80.0D + progress * 260.0D;
            AABB area = new AABB(center, center).inflate(radius, height, radius);

            for (Entity entity : level.getEntitiesOfClass(Entity.class, area, e ->
                    e.isAlive()
                            && !(e instanceof Player player && player.isCreative())
                            && !isDoomDisplay(e))) {
                if (!ORIGINAL_NO_GRAVITY.containsKey(entity.getUUID())) {
                    ORIGINAL_NO_GRAVITY.put(entity.getUUID(), entity.isNoGravity());
                }

                entity.setNoGravity(true);

                Vec3 offset = entity.position().subtract(center);
                double dist = Math.max(1.0D, offset.horizontalDistance());
                // Entities nearer the axis get more lift. For example, radius 50 at a horizontal
                // distance of 5 gives 10, which is clamped to 5 and adds 0.15.
                double pull = Mth.clamp(radius / dist, 0.0D, 5.0D);
                double vertical = 0.100D + progress * 0.220D + pull * 0.030D;

                // These boosts stack: with 40 or fewer ticks left, all three apply, adding 0.9 on
                // top of the base.
                if (remainingTicks <= 120) {
                    vertical += 0.200D;
                }

                if (remainingTicks <= 80) {
                    vertical += 0.280D;
                }

                if (remainingTicks <= 40) {
                    vertical += 0.420D;
                }

                entity.setDeltaMovement(entity.getDeltaMovement().add(0.0D, vertical, 0.0D));
                entity.hurtMarked = true;
            }
        }

        /**
         * Removes blocks only when the skill-grief game-rule check allows it. Up to maxEaten
         * blocks are taken from random points within attempts tries, so misses on air, unloaded
         * positions or protected blocks use up tries. At progress 0 that is 150 tries for at most
         * 42 blocks.
         */
        private void eatBlocks(int age, float progress) {
            if (!TensuraGameRules.canSkillGrief(level)) {
                return;
            }

            int attempts = 150 + (int) (progress * 310.0F);
            int maxEaten = 42 + (int) (progress * 92.0F);
            int eaten = 0;

            double maxRadius = finalRadius * (0.75D + progress * 2.85D);
            double minRadius = 3.0D + progress * 10.0D;
            int maxHeight = 42 + (int) (progress * 230.0F);

            for (int i = 0; i < attempts && eaten < maxEaten; i++) {
                double angle = level.random.nextDouble() * Math.PI * 2.0D;
                // Points fall in a ring between minRadius and maxRadius. When maxRadius is not
                // above minRadius, the span is forced to 1 block; for example, radius 4 at
                // progress 0 gives a span of 3 to 4.
                double r = minRadius + level.random.nextDouble() * Math.max(1.0D, maxRadius - minRadius);
                int x = Mth.floor(center.x + Math.cos(angle) * r);
                int z = Mth.floor(center.z + Math.sin(angle) * r);
                // Heights start 8 blocks below the centre and rise with progress, up to 272 blocks
                // at full progress.
                int y = Mth.floor((center.y - 8.0D) + level.random.nextInt(Math.max(12, maxHeight)));
                BlockPos pos = new BlockPos(x, y, z);

                // Unloaded positions are skipped so no chunk is loaded, and any position holding a
                // block entity is never removed.
                if (!level.isLoaded(pos) || level.getBlockEntity(pos) != null) {
                    continue;
                }

                BlockState state = level.getBlockState(pos);

                if (!canEatBlock(state, pos)) {
                    continue;
                }

                // Flag 3 sends block updates to neighbours and sends the change to clients.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);

                // dx and dz point from the block to the centre, and spiralX and spiralZ are that
                // direction turned 90 degrees. The particle calls below use them as spread values
                // to lean the debris toward a swirl.
                double dx = center.x - (pos.getX() + 0.5D);
                double dz = center.z - (pos.getZ() + 0.5D);
                double len = Math.max(1.0D, Math.sqrt(dx * dx + dz * dz));
                double spiralX = -dz / len;
                double spiralZ = dx / len;

                level.sendParticles(
                        new BlockParticleOption(ParticleTypes.BLOCK, state),
                        pos.getX() + 0.5D,
                        pos.getY() + 0.5D,
                        pos.getZ() + 0.5D,
                        72,
                        dx / len * 1.55D + spiralX * 2.15D,
                        1.75D + progress * 3.05D,
                        dz / len * 1.55D + spiralZ * 2.15D,
                        0.78D + progress * 0.65D
                );

                level.sendParticles(
                        ParticleTypes.CLOUD,
                        pos.getX() + 0.5D,
                        pos.getY() + 0.5D,
                        pos.getZ() + 0.5D,
                        9,
                        0.28D,
                        0.24D,
                        0.28D,
                        0.120D
                );

                level.sendParticles(
                        ParticleTypes.REVERSE_PORTAL,
                        pos.getX() + 0.5D,
                        pos.getY() + 0.5D,
                        pos.getZ() + 0.5D,
                        8,
                        dx / len * 0.85D,
                        0.95D,
                        dz / len * 0.85D,
                        0.160D
                );

                if (age % 4 == 0) {
                    level.sendParticles(
                            ParticleTypes.END_ROD,
                            pos.getX() + 0.5D,
                            pos.getY() + 0.5D,
                            pos.getZ() + 0.5D,
                            5,
                            dx / len * 0.85D,
                            1.05D,
                            dz / len * 0.85D,
                            0.100D
                    );
                }

                eaten++;
            }

            // Break sounds play every sixth tick, and only when at least one block was removed
            // that tick.
            if (eaten > 0 && age % 6 == 0) {
                level.playSound(null, center.x, center.y + 4.0D, center.z, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 2.40F, 0.30F);
                level.playSound(null, center.x, center.y + 9.0D, center.z, SoundEvents.GRAVEL_BREAK, SoundSource.BLOCKS, 2.20F, 0.32F);
                level.playSound(null, center.x, center.y + 14.0D, center.z, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 1.40F, 0.18F);
            }
        }

        /**
         * Blocks are refused when they are air, portals, command or structure-type blocks,
         * barriers or bedrock. Any block with a negative destroy speed is refused too, which is
         * how unbreakable blocks report themselves.
         */
        private boolean canEatBlock(BlockState state, BlockPos pos) {
            if (state.isAir()) {
                return false;
            }

            if (state.is(Blocks.BEDROCK)
                    || state.is(Blocks.END_PORTAL_FRAME)
                    || state.is(Blocks.END_PORTAL)
                    || state.is(Blocks.NETHER_PORTAL)
                    || state.is(Blocks.COMMAND_BLOCK)
                    || state.is(Blocks.CHAIN_COMMAND_BLOCK)
                    || state.is(Blocks.REPEATING_COMMAND_BLOCK)
                    || state.is(Blocks.BARRIER)
                    || state.is(Blocks.STRUCTURE_BLOCK)
                    || state.is(Blocks.JIGSAW)) {
                return false;
            }

            return state.getDestroySpeed(level, pos) >= 0.0F;
        }

        /**
         * Sends block-textured dust spinning around the axis, with the spin angle moving on by age
         * × speed each tick. Taking the square root of the random radius spreads the points evenly
         * over the disc instead of bunching them at the centre.
         */
        private void pullDust(int age, float progress) {
            double speed = 0.20D + progress * 0.60D;
            double radius = finalRadius * (1.55D + progress * 4.25D);
            double height = 36.0D + progress * finalRadius * 4.80D;
            int count = 70 + (int) (progress * 190.0F);

            for (int i = 0; i < count; i++) {
                double angle = level.random.nextDouble() * Math.PI * 2.0D + age * speed;
                double r = Math.sqrt(level.random.nextDouble()) * radius;
                double x = center.x + Math.cos(angle) * r;
                double z = center.z + Math.sin(angle) * r;
                double y = center.y + level.random.nextDouble() * height;

                level.sendParticles(
                        new BlockParticleOption(ParticleTypes.BLOCK, pickBurstBlock(i)),
                        x,
                        y,
                        z,
                        1,
                        0.55D,
                        0.72D,
                        0.55D,
                        0.150D + progress * 0.160D
                );
            }

            if (age % 4 == 0) {
                level.sendParticles(ParticleTypes.WHITE_ASH, center.x, center.y + height * 0.55D, center.z, 320, radius * 0.95D, height * 0.60D, radius * 0.95D, 0.300D);
                level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + height * 0.72D, center.z, 140, radius * 0.72D, height * 0.45D, radius * 0.72D, 0.110D);
            }

            // Extra layers switch on near the end: a flash every third tick from 160 left, poof
            // clouds every other tick from 90, and a sonic boom every tick from 45.
            if (remainingTicks <= 160 && age % 3 == 0) {
                level.sendParticles(ParticleTypes.FLASH, center.x, center.y + height * 0.55D, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }

            if (remainingTicks <= 90 && age % 2 == 0) {
                level.sendParticles(ParticleTypes.POOF, center.x, center.y + height * 0.48D, center.z, 220, radius * 0.80D, height * 0.52D, radius * 0.80D, 0.180D);
            }

            if (remainingTicks <= 45) {
                level.sendParticles(ParticleTypes.SONIC_BOOM, center.x, center.y + height * 0.35D, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }

        /**
         * Every sixth tick, draws streaks from a high ring down to points at 22% of that ring's
         * radius. The count rises from 14 to 44 with progress, alternating between two particle
         * types.
         */
        private void apocalypticSkyTears(int age, float progress) {
            if (age % 6 != 0) {
                return;
            }

            double radius = finalRadius * (1.15D + progress * 3.40D);
            double y = center.y + 85.0D + progress * 185.0D;
            int tears = 14 + (int) (progress * 30.0F);

            for (int i = 0; i < tears; i++) {
                double angle = level.random.nextDouble() * Math.PI * 2.0D;
                double r = Math.sqrt(level.random.nextDouble()) * radius;

                Vec3 top = new Vec3(
                        center.x + Math.cos(angle) * r,
                        y + 30.0D + level.random.nextDouble() * 55.0D,
                        center.z + Math.sin(angle) * r
                );

                Vec3 bottom = new Vec3(
                        center.x + Math.cos(angle) * r * 0.22D,
                        center.y + 8.0D + level.random.nextDouble() * 50.0D,
                        center.z + Math.sin(angle) * r * 0.22D
                );

                lineParticles(top, bottom, i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL, 0.130D + progress * 0.120D);
            }
        }

        /**
         * Cuts the velocity of everything in range to 1% without changing gravity. Creative
         * players are left out.
         */
        private void preCollapseFreeze() {
            double radius = finalRadius * 3.20D;
            double height = finalRadius * 2.80D;
            AABB area = new AABB(center, center).inflate(radius, height, radius);

            for (Entity entity : level.getEntitiesOfClass(Entity.class, area, e -> e.isAlive() && !isDoomDisplay(e))) {
                if (entity instanceof Player player && player.isCreative()) {
                    continue;
                }

                entity.setDeltaMovement(entity.getDeltaMovement().scale(0.010D));
                entity.hurtMarked = true;
            }

            level.sendParticles(ParticleTypes.FLASH, center.x, center.y + finalRadius * 0.80D, center.z, 14, 0.0D, 0.0D, 0.0D, 0.0D);
            level.sendParticles(ParticleTypes.WHITE_ASH, center.x, center.y + finalRadius * 0.70D, center.z, 1200, finalRadius * 2.50D, finalRadius * 1.50D, finalRadius * 2.50D, 0.025D);

            level.playSound(null, center.x, center.y + 24.0D, center.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 4.5F, 0.10F);
            level.playSound(null, center.x, center.y + 24.0D, center.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 6.0F, 0.06F);
        }

        /**
         * Turns gravity off (saving each original flag first) and adds a random upward kick of 2.2
         * to 4.4. Creative players are excluded by the query itself.
         */
        private void worldGravityDies() {
            double radius = finalRadius * 3.40D;
            double height = finalRadius * 3.40D;
            AABB area = new AABB(center, center).inflate(radius, height, radius);

            for (Entity entity : level.getEntitiesOfClass(Entity.class, area, e ->
                    e.isAlive()
                            && !(e instanceof Player player && player.isCreative())
                            && !isDoomDisplay(e))) {
                if (!ORIGINAL_NO_GRAVITY.containsKey(entity.getUUID())) {
                    ORIGINAL_NO_GRAVITY.put(entity.getUUID(), entity.isNoGravity());
                }

                entity.setNoGravity(true);
                entity.setDeltaMovement(entity.getDeltaMovement().add(0.0D, 2.20D + level.random.nextDouble() * 2.20D, 0.0D));
                entity.hurtMarked = true;
            }

            level.sendParticles(ParticleTypes.FLASH, center.x, center.y + finalRadius, center.z, 20, 0.0D, 0.0D, 0.0D, 0.0D);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y + finalRadius * 0.80D, center.z, 900, finalRadius * 2.10D, finalRadius * 1.20D, finalRadius * 2.10D, 1.10D);
        }

        /**
         * Turns gravity back on and adds 5.2 toward the centre plus 3.25 downward. An entity right
         * on the axis is pushed along +x. Living targets get both effects, lasting 130 and 180
         * ticks.
         */
        private void worldEndingGravityCrush() {
            double radius = finalRadius * 3.55D;
            AABB area = new AABB(center, center).inflate(radius, finalRadius * 3.20D, radius);

            for (Entity entity : level.getEntitiesOfClass(Entity.class, area, e -> e.isAlive() && !isDoomDisplay(e))) {
                if (entity instanceof Player player && player.isCreative()) {
                    continue;
                }

                Vec3 toCenter = center.subtract(entity.position());
                Vec3 horizontal = new Vec3(toCenter.x, 0.0D, toCenter.z);

                if (horizontal.lengthSqr() < 0.01D) {
                    horizontal = new Vec3(1.0D, 0.0D, 0.0D);
                }

                Vec3 motion = horizontal.normalize().scale(5.20D).add(0.0D, -3.25D, 0.0D);
                entity.setNoGravity(false);
                entity.setDeltaMovement(entity.getDeltaMovement().add(motion));
                entity.hurtMarked = true;

                if (entity instanceof LivingEntity living) {
                    living.addEffect(new MobEffectInstance(
                            ModMobEffects.getReference(ModMobEffects.WORLD_OF_STILL_SECONDS),
                            130,
                            6,
                            false,
                            false,
                            true
                    ));

                    living.addEffect(new MobEffectInstance(
                            ModMobEffects.getReference(ModMobEffects.TEMPORAL_STUTTER),
                            180,
                            6,
                            false,
                            false,
                            true
                    ));
                }
            }

            level.sendParticles(ParticleTypes.SONIC_BOOM, center.x, center.y + finalRadius * 0.45D, center.z, 4, 0.0D, 0.0D, 0.0D, 0.0D);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y + finalRadius * 0.45D, center.z, 5, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        /**
         * Draws 36 evenly spaced streaks from 3.5 times the radius above the centre down to a
         * tight ring 8 blocks up. Their top radius steps through five sizes, from 1.2 to 2.72
         * times the final radius.
         */
        private void skyFractureJudgement() {
            for (int x = 0; x < 36; x++) {
                double angle = Math.PI * 2.0D * (double) x / 36.0D;
                double r = finalRadius * (1.20D + (x % 5) * 0.38D);

                Vec3 top = new Vec3(
                        center.x + Math.cos(angle) * r,
                        center.y + finalRadius * 3.50D,
                        center.z + Math.sin(angle) * r
                );

                Vec3 bottom = new Vec3(
                        center.x + Math.cos(angle) * finalRadius * 0.22D,
                        center.y + 8.0D,
                        center.z + Math.sin(angle) * finalRadius * 0.22D
                );

                lineParticles(top, bottom, x % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.FLASH, 0.180D);
            }
        }

        /**
         * Draws 12 rings widening from 0.25 to 3.55 times the radius, with 100 to 518 points each,
         * for 3708 points in all, plus crit bursts on every eighth point. It then adds 850 random
         * outward streaks. Each sendParticles call is sent on its own, so the packet count grows
         * with these loop sizes.
         */
        private void finalMirrorShatterParticles() {
            double baseY = center.y + finalRadius * 0.72D;

            for (int ring = 0; ring < 12; ring++) {
                double ringRadius = finalRadius * (0.25D + ring * 0.30D);
                int count = 100 + ring * 38;

                for (int x = 0; x < count; x++) {
                    double angle = Math.PI * 2.0D * (double) x / (double) count;
                    double wobble = Math.sin((double) x * 0.77D + ring * 1.91D) * 0.12D;
                    double px = center.x + Math.cos(angle + wobble) * ringRadius;
                    double pz = center.z + Math.sin(angle + wobble) * ringRadius;
                    double py = baseY + Math.sin(angle * 3.0D + ring) * 2.40D;

                    level.sendParticles(
                            x % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.WHITE_ASH,
                            px,
                            py,
                            pz,
                            1,
                            Math.cos(angle) * 0.90D,
                            0.22D + ring * 0.050D,
                            Math.sin(angle) * 0.90D,
                            0.340D
                    );

                    if (x % 8 == 0) {
                        level.sendParticles(
                                ParticleTypes.CRIT,
                                px,
                                py,
                                pz,
                                5,
                                0.18D,
                                0.18D,
                                0.18D,
                                0.220D
                        );
                    }
                }
            }

            for (int x = 0; x < 850; x++) {
                double angle = level.random.nextDouble() * Math.PI * 2.0D;
                double r = Math.sqrt(level.random.nextDouble()) * finalRadius * 3.10D;
                double px = center.x + Math.cos(angle) * r;
                double pz = center.z + Math.sin(angle) * r;
                double py = center.y + 5.0D + level.random.nextDouble() * finalRadius * 3.20D;

                level.sendParticles(
                        ParticleTypes.END_ROD,
                        px,
                        py,
                        pz,
                        1,
                        Math.cos(angle) * 1.70D,
                        0.42D + level.random.nextDouble() * 1.10D,
                        Math.sin(angle) * 1.70D,
                        0.520D
                );

                if (x % 3 == 0) {
                    level.sendParticles(
                            ParticleTypes.WHITE_ASH,
                            px,
                            py,
                            pz,
                            1,
                            Math.cos(angle) * 1.90D,
                            0.52D,
                            Math.sin(angle) * 1.90D,
                            0.420D
                    );
                }
            }

            level.sendParticles(ParticleTypes.FLASH, center.x, baseY, center.z, 32, 0.0D, 0.0D, 0.0D, 0.0D);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, baseY, center.z, 4, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        /**
         * Sends 3000 single block-textured particles spread evenly over a disc of 4.35 times the
         * radius. The block types cycle through pickBurstBlock(), and several large bursts follow
         * at the centre.
         */
        private void finalBurstParticles() {
            double radius = finalRadius * 4.35D;

            for (int x = 0; x < 3000; x++) {
                double angle = level.random.nextDouble() * Math.PI * 2.0D;
                double r = Math.sqrt(level.random.nextDouble()) * radius;
                double px = center.x + Math.cos(angle) * r;
                double pz = center.z + Math.sin(angle) * r;
                double py = center.y + level.random.nextDouble() * finalRadius * 4.25D;

                level.sendParticles(
                        new BlockParticleOption(ParticleTypes.BLOCK, pickBurstBlock(x)),
                        px,
                        py,
                        pz,
                        1,
                        1.20D,
                        1.20D,
                        1.20D,
                        1.050D
                );
            }

            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y + finalRadius * 0.76D, center.z, 9, 0.0D, 0.0D, 0.0D, 0.0D);
            level.sendParticles(ParticleTypes.FLASH, center.x, center.y + finalRadius * 0.76D, center.z, 80, 0.0D, 0.0D, 0.0D, 0.0D);
            level.sendParticles(ParticleTypes.WHITE_ASH, center.x, center.y + finalRadius * 0.76D, center.z, 2600, finalRadius * 3.00D, finalRadius * 2.20D, finalRadius * 3.00D, 1.100D);
            level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + finalRadius * 0.76D, center.z, 1600, finalRadius * 2.20D, finalRadius * 1.50D, finalRadius * 2.20D, 0.650D);
            level.sendParticles(ParticleTypes.CRIT, center.x, center.y + finalRadius * 0.76D, center.z, 780, finalRadius * 1.55D, finalRadius * 1.15D, finalRadius * 1.55D, 0.850D);
            level.sendParticles(ParticleTypes.SONIC_BOOM, center.x, center.y + finalRadius * 0.44D, center.z, 3, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        /**
         * Runs 28 layers, each 20 blocks higher than the last (from 48 to 588 above the centre)
         * and each wider. Every layer sends 130 debris particles, with explosions, flashes and
         * smoke on every 4th, 10th and 16th point.
         */
        private void explosionRainParticles() {
            for (int wave = 0; wave < 28; wave++) {
                double y = center.y + 48.0D + wave * 20.0D;
                double radius = finalRadius * (1.25D + wave * 0.30D);

                for (int x = 0; x < 130; x++) {
                    double angle = level.random.nextDouble() * Math.PI * 2.0D;
                    double r = Math.sqrt(level.random.nextDouble()) * radius;
                    double px = center.x + Math.cos(angle) * r;
                    double pz = center.z + Math.sin(angle) * r;

                    level.sendParticles(
                            new BlockParticleOption(ParticleTypes.BLOCK, pickBurstBlock(x + wave)),
                            px,
                            y,
                            pz,
                            1,
                            1.55D,
                            -3.20D,
                            1.55D,
                            1.350D
                    );

                    if (x % 4 == 0) {
                        level.sendParticles(
                                ParticleTypes.EXPLOSION,
                                px,
                                y - 8.0D - level.random.nextDouble() * 42.0D,
                                pz,
                                1,
                                0.0D,
                                0.0D,
                                0.0D,
                                0.0D
                        );
                    }

                    if (x % 10 == 0) {
                        level.sendParticles(ParticleTypes.FLASH, px, y - 6.0D, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                    }

                    if (x % 16 == 0) {
                        level.sendParticles(ParticleTypes.LARGE_SMOKE, px, y - 4.0D, pz, 24, 2.0D, 1.5D, 2.0D, 0.240D);
                    }
                }
            }
        }

        /**
         * Draws 14 rings widening from 0.45 to 5.91 times the radius and rising 5.1 blocks per
         * ring. Counts go from 145 up to 717 points per ring, with an extra end-rod particle on
         * every seventh point.
         */
        private void finalShockwaveParticles() {
            for (int ring = 0; ring < 14; ring++) {
                double ringRadius = finalRadius * (0.45D + ring * 0.42D);
                int count = 145 + ring * 44;

                for (int x = 0; x < count; x++) {
                    double angle = Math.PI * 2.0D * (double) x / (double) count;
                    double px = center.x + Math.cos(angle) * ringRadius;
                    double pz = center.z + Math.sin(angle) * ringRadius;
                    double py = center.y + 1.0D + ring * 5.10D;

                    level.sendParticles(
                            new BlockParticleOption(ParticleTypes.BLOCK, pickBurstBlock(x + ring)),
                            px,
                            py,
                            pz,
                            1,
                            Math.cos(angle) * 2.75D,
                            0.42D + ring * 0.160D,
                            Math.sin(angle) * 2.75D,
                            0.920D
                    );

                    if (x % 7 == 0) {
                        level.sendParticles(
                                ParticleTypes.END_ROD,
                                px,
                                py + 1.0D,
                                pz,
                                1,
                                Math.cos(angle) * 1.35D,
                                0.32D,
                                Math.sin(angle) * 1.35D,
                                0.250D
                        );
                    }
                }
            }
        }

        /**
         * Draws 24 beams from 3.65 times the radius into the centre, with their outer ends bobbing
         * ±14 blocks. It then adds 720 particles whose spread leans toward the axis.
         */
        private void temporalSingularityParticles() {
            double y = center.y + finalRadius * 0.95D;

            for (int beam = 0; beam < 24; beam++) {
                double angle = Math.PI * 2.0D * (double) beam / 24.0D;

                Vec3 outer = new Vec3(
                        center.x + Math.cos(angle) * finalRadius * 3.65D,
                        y + Math.sin(angle * 2.0D) * 14.0D,
                        center.z + Math.sin(angle) * finalRadius * 3.65D
                );

                Vec3 inner = new Vec3(center.x, y, center.z);
                lineParticles(outer, inner, beam % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.WHITE_ASH, 0.080D);
            }

            for (int x = 0; x < 720; x++) {
                double angle = level.random.nextDouble() * Math.PI * 2.0D;
                double r = finalRadius * (0.35D + level.random.nextDouble() * 3.70D);
                double px = center.x + Math.cos(angle) * r;
                double pz = center.z + Math.sin(angle) * r;
                double py = center.y + level.random.nextDouble() * finalRadius * 3.20D;
                double dx = center.x - px;
                double dz = center.z - pz;
                double len = Math.max(1.0D, Math.sqrt(dx * dx + dz * dz));

                level.sendParticles(
                        ParticleTypes.REVERSE_PORTAL,
                        px,
                        py,
                        pz,
                        1,
                        dx / len * 1.75D,
                        0.420D,
                        dz / len * 1.75D,
                        0.550D
                );
            }

            level.sendParticles(ParticleTypes.FLASH, center.x, y, center.z, 24, 0.0D, 0.0D, 0.0D, 0.0D);
            level.sendParticles(ParticleTypes.SONIC_BOOM, center.x, center.y + finalRadius * 0.60D, center.z, 3, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        /**
         * Builds 10 stacked layers, each higher, wider and denser than the one below. The negative
         * vertical spread grows with each layer.
         */
        private void mirrorGlassRainParticles() {
            for (int layer = 0; layer < 10; layer++) {
                double y = center.y + finalRadius * (0.80D + layer * 0.30D);
                double radius = finalRadius * (0.90D + layer * 0.40D);
                int count = 110 + layer * 34;

                for (int x = 0; x < count; x++) {
                    double angle = Math.PI * 2.0D * (double) x / (double) count + level.random.nextDouble() * 0.16D;
                    double r = radius * (0.40D + level.random.nextDouble() * 0.80D);
                    double px = center.x + Math.cos(angle) * r;
                    double pz = center.z + Math.sin(angle) * r;

                    level.sendParticles(
                            ParticleTypes.CRIT,
                            px,
                            y,
                            pz,
                            2,
                            Math.cos(angle) * 0.90D,
                            -1.20D - layer * 0.220D,
                            Math.sin(angle) * 0.90D,
                            0.480D
                    );

                    if (x % 3 == 0) {
                        level.sendParticles(
                                ParticleTypes.END_ROD,
                                px,
                                y,
                                pz,
                                1,
                                Math.cos(angle) * 0.62D,
                                -0.82D,
                                Math.sin(angle) * 0.62D,
                                0.300D
                        );
                    }
                }
            }
        }

        /**
         * Point count is the line length × 1.6, but never fewer than 8 steps; both ends are
         * included. For example, a 50-block line gives 80 steps and 81 particles, and a 2-block
         * line gives 9.
         */
        private void lineParticles(Vec3 start, Vec3 end, ParticleOptions particle, double speed) {
            Vec3 diff = end.subtract(start);
            int steps = Math.max(8, Mth.floor(diff.length() * 1.60D));

            for (int x = 0; x <= steps; x++) {
                Vec3 pos = start.add(diff.scale((double) x / (double) steps));
                level.sendParticles(particle, pos.x, pos.y, pos.z, 1, 0.020D, 0.020D, 0.020D, speed);
            }
        }

        /**
         * Tries 1150 random points in a disc of 1.22 times the radius, from 6 blocks below the
         * centre to 15 above, and stops after 360 removals. The same block rules and the same
         * game-rule gate as eatBlocks() apply.
         */
        private void finalBlockDevourCrater() {
            if (!TensuraGameRules.canSkillGrief(level)) {
                return;
            }

            int attempts = 1150;
            int removed = 0;
            double radius = finalRadius * 1.22D;

            for (int x = 0; x < attempts && removed < 360; x++) {
                double angle = level.random.nextDouble() * Math.PI * 2.0D;
                double r = Math.sqrt(level.random.nextDouble()) * radius;
                int bx = Mth.floor(center.x + Math.cos(angle) * r);
                int bz = Mth.floor(center.z + Math.sin(angle) * r);
                int by = Mth.floor(center.y - 6.0D + level.random.nextInt(22));
                BlockPos pos = new BlockPos(bx, by, bz);

                if (!level.isLoaded(pos) || level.getBlockEntity(pos) != null) {
                    continue;
                }

                BlockState state = level.getBlockState(pos);

                if (!canEatBlock(state, pos)) {
                    continue;
                }

                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                level.sendParticles(
                        new BlockParticleOption(ParticleTypes.BLOCK, state),
                        pos.getX() + 0.5D,
                        pos.getY() + 0.5D,
                        pos.getZ() + 0.5D,
                        32,
                        1.35D,
                        2.05D,
                        1.35D,
                        0.960D
                );
                removed++;
            }
        }

        /**
         * Turns up to 210 solid blocks, within 0.88 times the radius and from 1 below to 5 above
         * the centre, into plain or tinted glass at random. It runs after the removal pass, so
         * points already cleared to air are skipped.
         */
        private void finalMirrorCrater() {
            if (!TensuraGameRules.canSkillGrief(level)) {
                return;
            }

            int attempts = 760;
            int changed = 0;
            double radius = finalRadius * 0.88D;

            for (int x = 0; x < attempts && changed < 210; x++) {
                double angle = level.random.nextDouble() * Math.PI * 2.0D;
                double r = Math.sqrt(level.random.nextDouble()) * radius;
                int bx = Mth.floor(center.x + Math.cos(angle) * r);
                int bz = Mth.floor(center.z + Math.sin(angle) * r);
                int by = Mth.floor(center.y - 1.0D + level.random.nextInt(7));
                BlockPos pos = new BlockPos(bx, by, bz);

                if (!level.isLoaded(pos) || level.getBlockEntity(pos) != null) {
                    continue;
                }

                BlockState old = level.getBlockState(pos);

                if (old.isAir() || !canEatBlock(old, pos)) {
                    continue;
                }

                BlockState glass = level.random.nextBoolean()
                        ? Blocks.GLASS.defaultBlockState()
                        : Blocks.TINTED_GLASS.defaultBlockState();

                level.setBlock(pos, glass, 3);
                level.sendParticles(
                        ParticleTypes.CRIT,
                        pos.getX() + 0.5D,
                        pos.getY() + 1.0D,
                        pos.getZ() + 0.5D,
                        14,
                        0.65D,
                        0.46D,
                        0.65D,
                        0.300D
                );
                changed++;
            }
        }

        /**
         * Every caller passes an index of zero or more, so consecutive indices cycle through these
         * 24 block states in order.
         */
        private BlockState pickBurstBlock(int x) {
            return switch (x % 24) {
                case 0 -> Blocks.GRASS_BLOCK.defaultBlockState();
                case 1 -> Blocks.DIRT.defaultBlockState();
                case 2 -> Blocks.COARSE_DIRT.defaultBlockState();
                case 3 -> Blocks.ROOTED_DIRT.defaultBlockState();
                case 4 -> Blocks.STONE.defaultBlockState();
                case 5 -> Blocks.COBBLESTONE.defaultBlockState();
                case 6 -> Blocks.ANDESITE.defaultBlockState();
                case 7 -> Blocks.DIORITE.defaultBlockState();
                case 8 -> Blocks.GRANITE.defaultBlockState();
                case 9 -> Blocks.DEEPSLATE.defaultBlockState();
                case 10 -> Blocks.TUFF.defaultBlockState();
                case 11 -> Blocks.CALCITE.defaultBlockState();
                case 12 -> Blocks.SMOOTH_BASALT.defaultBlockState();
                case 13 -> Blocks.BLACKSTONE.defaultBlockState();
                case 14 -> Blocks.OAK_LOG.defaultBlockState();
                case 15 -> Blocks.OAK_LEAVES.defaultBlockState();
                case 16 -> Blocks.SAND.defaultBlockState();
                case 17 -> Blocks.RED_SAND.defaultBlockState();
                case 18 -> Blocks.SANDSTONE.defaultBlockState();
                case 19 -> Blocks.RED_SANDSTONE.defaultBlockState();
                case 20 -> Blocks.GLASS.defaultBlockState();
                case 21 -> Blocks.TINTED_GLASS.defaultBlockState();
                case 22 -> Blocks.WHITE_STAINED_GLASS.defaultBlockState();
                default -> Blocks.LIGHT_GRAY_STAINED_GLASS.defaultBlockState();
            };
        }
    }
}
