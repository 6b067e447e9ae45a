/*
 * Runs a timed, purely visual ultimate skill for a server player: a key press arms a three-phase
 * sequence, and a per-player tick handler carries it forward. onPressed checks the magicule cost,
 * a cooldown and an idle state. It then writes the state, the remaining ticks, the cooldown end
 * and a per-cast seed into one nested compound of the player's persistent data. On each END-phase
 * tick, AtomicTickHandler reads that compound and calls the drawing method for the current phase
 * (doVines, doPreBeam or doBeamAndField). It then counts the ticks down and moves to the next
 * phase, and broadcastWords fires once at the switch from vines to words. That compound is the
 * only shared state, so each branch that changes it writes it back before returning.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.mojang.math.Vector3f;

import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class AtomicTestUltimateSkill extends Skill {

    private static final double SKILL_CAST_COST = 250.0;
    /**
     * The unlock check in meetEPRequirement is strictly greater than this value, so an EP of
     * exactly 2.5E102 does not qualify.
     */
    private static final double EP_UNLOCK_COST = 2.5E102;
    private static final double LEARN_COST = 6.0;

    // Timing
    private static final int VINES_TICKS = 80;     // 4.0s
    /**
     * At 20 ticks per second, the three phases run 80 + 12 + 56 = 148 ticks, or 7.4 s, from the
     * press to the return to idle.
     */
    private static final int WORDS_TICKS = 12;     // 0.6s
    private static final int BEAM_TICKS  = 56;     // 2.8s
    /**
     * 560 ticks (28 s), counted from the press, so the cooldown also covers the whole 148-tick
     * sequence.
     */
    private static final int COOLDOWN_TICKS = 20 * 28;

    /**
     * Upper bound of the ground field ring, reached only as the ease-out value approaches 1 near
     * the end of the beam phase.
     */
    private static final double MAX_FIELD_RADIUS = 50.0;
    /**
     * Horizontal half-width of the box that decides who receives the title; the vertical
     * half-height is a separate 90 blocks in broadcastWords.
     */
    private static final double VIEW_RADIUS = 150.0;

    /**
     * Dust colours are RGB components from 0 to 1 plus a particle scale; the core, glow and mist
     * variants differ in brightness and size so layered spawns read as depth.
     */
    private static final DustParticleOptions PURPLE_CORE = new DustParticleOptions(new Vector3f(0.72f, 0.15f, 1.00f), 1.60f);
    private static final DustParticleOptions PURPLE_GLOW = new DustParticleOptions(new Vector3f(0.95f, 0.55f, 1.00f), 0.95f);
    private static final DustParticleOptions PURPLE_MIST = new DustParticleOptions(new Vector3f(0.45f, 0.08f, 0.75f), 2.30f);

    /**
     * All skill state lives in one child compound under this key, so the four keys below are read
     * and written inside it, never at the top level of the persistent data.
     */
    private static final String TAG_ROOT = "tenaddex_atomic";
    private static final String TAG_STATE = "state";
    private static final String TAG_TICKS = "ticks";
    private static final String TAG_CD_UNTIL = "cooldown_until";
    private static final String TAG_SEED = "seed";

    /**
     * A missing state key reads as 0, so a player who has never cast, or whose data was reset,
     * counts as idle with no extra setup.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_VINES = 1;
    private static final int STATE_WORDS = 2;
    private static final int STATE_BEAM  = 3;

    /**
     * Static per class load, so the handler class is registered on the event bus the first time
     * any instance is built and never again, however many instances follow.
     */
    private static boolean HOOKED = false;

    public AtomicTestUltimateSkill() {
        super(SkillType.ULTIMATE);
        if (!HOOKED) {
            HOOKED = true;
            MinecraftForge.EVENT_BUS.register(AtomicTickHandler.class);
        }
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/skill/ultimate/atomic_test.png");
    }

    @Override
    public boolean meetEPRequirement(Player entity, double curEP) {
        return curEP > EP_UNLOCK_COST;
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return SKILL_CAST_COST;
    }

    @Override
    public double learningCost() {
        return LEARN_COST;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // Only runs on the server side for real players; the pattern bindings give the
        // ServerPlayer and ServerLevel needed for packets and particle broadcasts.
        if (!(entity instanceof ServerPlayer player) || !(player.f_19853_ instanceof ServerLevel level)) return;

        // The magicule check comes first, so a failed press returns before any cooldown cue or
        // state change.
        if (SkillHelper.outOfMagicule(player, instance)) return;

        CompoundTag root = player.getPersistentData().m_128469_(TAG_ROOT);
        long gt = level.m_46467_();
        // The cooldown test runs before the busy test, so while both apply the player hears the
        // cooldown cue, not the busy one.
        if (root.m_128454_(TAG_CD_UNTIL) > gt) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12209_, SoundSource.PLAYERS, 0.9f, 0.65f);
            return;
        }
        // Guards against restarting mid-sequence; without it a second press would reset the tick
        // counter and replay the vines.
        if (root.m_128451_(TAG_STATE) != STATE_IDLE) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12216_, SoundSource.PLAYERS, 0.6f, 1.25f);
            return;
        }

        // Mastery is granted only after all three early returns pass, so failed presses never
        // count.
        addMasteryPoint(instance, player);

        // Start sequence
        root.m_128405_(TAG_STATE, STATE_VINES);
        // The tick counter starts at the full phase length and is decremented by the handler, so
        // doVines first sees 80 and last sees 1.
        root.m_128405_(TAG_TICKS, VINES_TICKS);
        root.m_128356_(TAG_CD_UNTIL, gt + COOLDOWN_TICKS);
        // XOR of the player's UUID low bits with 31 times the start tick, narrowed to int, so
        // casts differ per player and per moment while one cast keeps a single seed that all its
        // phases reuse.
        root.m_128405_(TAG_SEED, (int) (player.m_20148_().getLeastSignificantBits() ^ (gt * 31L)));
        player.getPersistentData().m_128365_(TAG_ROOT, root);

        // Brief self buff during throw + focus
        int total = 208;
        // The first two effects last 208 ticks and the third 198; the tick handler also refreshes
        // the first two for 10 ticks each tick while the sequence runs.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, total, 5, false, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, total, 2, false, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, total - 10, 0, false, false, true));

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11851_, SoundSource.PLAYERS, 2.4f, 0.48f);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11737_, SoundSource.PLAYERS, 1.7f, 0.58f);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_215772_, SoundSource.PLAYERS, 1.3f, 1.20f);

        // Effects are centred 0.9 blocks above the feet, roughly at body height; the count-1 spawn
        // is a single burst and the others scatter by the given x, y and z spreads.
        Vec3 c = player.m_20182_().m_82520_(0, 0.9, 0);
        level.m_8767_(ParticleTypes.f_123747_, c.f_82479_, c.f_82480_, c.f_82481_, 1, 0, 0, 0, 0);
        level.m_8767_(PURPLE_MIST, c.f_82479_, c.f_82480_, c.f_82481_, 110, 1.6, 0.6, 1.6, 0);
        level.m_8767_(ParticleTypes.f_123789_,    c.f_82479_, c.f_82480_, c.f_82481_, 70, 1.3, 1.0, 1.3, 0.02);
    }

    // =========================================================
    // Server tick handler for ULTIMATE sequence
    // =========================================================
    @Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class AtomicTickHandler {
        @SubscribeEvent
        public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
            // Tick events fire in both START and END phases; filtering to END runs the sequence
            // once per tick, after the player's own update.
            if (event.phase != TickEvent.Phase.END) return;
            if (!(event.player instanceof ServerPlayer player)) return;
            if (!(player.f_19853_ instanceof ServerLevel level)) return;

            CompoundTag root = player.getPersistentData().m_128469_(TAG_ROOT);
            int state = root.m_128451_(TAG_STATE);
            if (state == STATE_IDLE) return;

            // Any out-of-range stored value (for example from edited data) is reset to idle
            // instead of being left to match no branch and persist.
            if (state < STATE_VINES || state > STATE_BEAM) {
                root.m_128405_(TAG_STATE, STATE_IDLE);
                root.m_128405_(TAG_TICKS, 0);
                player.getPersistentData().m_128365_(TAG_ROOT, root);
                return;
            }

            int ticks = root.m_128451_(TAG_TICKS);
            int seed = root.m_128451_(TAG_SEED);

            // Re-applied every tick with a 10-tick duration so the caster keeps these two effects
            // for the whole sequence and loses them within half a second after it ends.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 5, false, false, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 2, false, false, true));

            // VINES phase uses remaining duration for progress
            if (state == STATE_VINES) {
                // The effect is drawn with the pre-decrement count, so its progress runs from 0/80
                // up to 79/80 and never reaches exactly 1.
                doVines(level, player, ticks, seed);

                ticks--;
                // When the count reaches 0, the words phase is armed with 12 ticks and the titles
                // are sent once, right here, rather than from the words branch each tick.
                if (ticks <= 0) {
                    root.m_128405_(TAG_STATE, STATE_WORDS);
                    root.m_128405_(TAG_TICKS, WORDS_TICKS);
                    player.getPersistentData().m_128365_(TAG_ROOT, root);
                    broadcastWords(level, player);
                    return;
                }

                root.m_128405_(TAG_TICKS, ticks);
                player.getPersistentData().m_128365_(TAG_ROOT, root);
                return;
            }

            // WORDS phase
            if (state == STATE_WORDS) {
                // Receives 12 down to 1, so the ring radius in doPreBeam shrinks from 8.5 to about
                // 0.71 blocks.
                doPreBeam(level, player, ticks);

                ticks--;
                if (ticks <= 0) {
                    root.m_128405_(TAG_STATE, STATE_BEAM);
                    root.m_128405_(TAG_TICKS, BEAM_TICKS);
                    player.getPersistentData().m_128365_(TAG_ROOT, root);

                    // Three sounds mark the start of the beam; they play once on the tick the
                    // state switches, before doBeamAndField first runs on the next tick.
                    level.m_5594_(null, player.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 3.0f, 1.00f);
                    level.m_5594_(null, player.m_20183_(), SoundEvents.f_12090_, SoundSource.PLAYERS, 3.8f, 0.70f);
                    level.m_5594_(null, player.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 4.2f, 0.60f);
                    return;
                }

                root.m_128405_(TAG_TICKS, ticks);
                player.getPersistentData().m_128365_(TAG_ROOT, root);
                return;
            }

            // BEAM phase
            if (state == STATE_BEAM) {
                // Receives 56 down to 1; the finishing burst inside doBeamAndField keys off the
                // last value, 1.
                doBeamAndField(level, player, ticks, seed);

                ticks--;
                if (ticks <= 0) {
                    // Returning to idle ends the per-tick work; the cooldown stays in force
                    // independently until its stored end tick.
                    root.m_128405_(TAG_STATE, STATE_IDLE);
                    root.m_128405_(TAG_TICKS, 0);
                    player.getPersistentData().m_128365_(TAG_ROOT, root);
                    level.m_5594_(null, player.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 2.0f, 0.92f);
                    return;
                }

                root.m_128405_(TAG_TICKS, ticks);
                player.getPersistentData().m_128365_(TAG_ROOT, root);
            }
        }
    }

    // =========================================================
    // Phase 1: THROW -> winding terrain-following particle vines with branches
    // =========================================================
    private static void doVines(ServerLevel level, ServerPlayer caster, int ticksLeft, int seed) {
        // progress goes 0..1 from start->end
        int elapsed = VINES_TICKS - ticksLeft;
        // Example: on the tick with ticksLeft 40, elapsed is 40 and prog is 0.5, so spreadR is 29,
        // tendrils is 35 and stepsBase is 30.
        float prog = Mth.m_14036_(elapsed / (float) VINES_TICKS, 0f, 1f);

        Vec3 origin = caster.m_20182_();

        // Seeded RNG so vines look “planned” but vary per cast
        long s = (((long) seed) << 32) ^ (level.m_46467_() * 1315423911L);
        // The seed mixes the cast seed with the current tick, so every tick redraws a fresh vine
        // layout while baseAng turns the starting points by 0.10 rad per tick.
        Random rng = new Random(s);

        // expand outward
        double spreadR = 6.0 + prog * 46.0;

        // vine count and complexity grows
        int tendrils = 18 + (int) (prog * 34.0f);
        // Each tendril walks stepsBase plus 0 to 11 extra steps, so the longest possible walk at
        // prog 0.5 is 41 steps.
        int stepsBase = 18 + (int) (prog * 24.0f);

        // Screeching increase
        if ((level.m_46467_() % 8L) == 0L) {
            // Played every 8th tick, with pitch going from 0.52 to about 1.61 and volume from 0.85
            // to about 2.18 as prog nears 1.
            float pitch = 0.52f + prog * 1.10f;
            float vol   = 0.85f + prog * 1.35f;
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11737_, SoundSource.PLAYERS, vol, pitch);
        }
        // In the last 26 ticks, every 4th tick (26 is skipped; 24, 20, … 4 fire) adds a sharp cue,
        // a 6-tick effect and a burst at the caster.
        if (ticksLeft <= 26 && (ticksLeft % 4 == 0)) {
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 1.25f, 1.55f);
            caster.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 6, 0, false, false, true));
            Vec3 cc = caster.m_20182_().m_82520_(0, 0.9, 0);
            level.m_8767_(ParticleTypes.f_123747_, cc.f_82479_, cc.f_82480_, cc.f_82481_, 1, 0, 0, 0, 0);
        }

        // center “spawn mist” small bursts (FX only, not blocks)
        Vec3 core = origin.m_82520_(0, 0.9, 0);
        // The vertical spread grows from 2.2 to about 4.6 with prog, so the central mist gets
        // taller as the vines spread.
        level.m_8767_(PURPLE_MIST, core.f_82479_, core.f_82480_, core.f_82481_, 24, 0.7, 2.2 + prog * 2.4, 0.7, 0.0);
        // Runs every 10 ticks of the phase, starting on its first tick (elapsed 0).
        if (elapsed % 10 == 0) {
            level.m_8767_(ParticleTypes.f_235902_, core.f_82479_, core.f_82480_, core.f_82481_, 1, 0, 0, 0, 0);
        }

        for (int t = 0; t < tendrils; t++) {
            // choose a starting angle, then wander
            double baseAng = (t / (double) tendrils) * (Math.PI * 2.0) + (elapsed * 0.10);
            // Tendrils start on a ring around the caster whose radius grows from 1.6 to about 11
            // blocks; at prog 0.5 it is 6.35.
            double x = origin.f_82479_ + Math.cos(baseAng) * (1.6 + prog * 9.5);
            double z = origin.f_82481_ + Math.sin(baseAng) * (1.6 + prog * 9.5);

            int steps = stepsBase + rng.nextInt(12);
            double ang = baseAng;
            double branchChance = 0.08 + prog * 0.10;

            for (int i = 0; i < steps; i++) {
                // curve away from center: bias direction outward, with sway
                double outX = x - origin.f_82479_;
                double outZ = z - origin.f_82481_;
                // The 0.001 floor avoids dividing by zero when a walker sits exactly above the
                // caster's x and z.
                double outLen = Math.max(0.001, Math.sqrt(outX * outX + outZ * outZ));
                outX /= outLen; outZ /= outLen;

                // sway side-to-side like crawling
                ang += (rng.nextDouble() - 0.5) * (0.16 + prog * 0.10);

                // occasional turns
                if (rng.nextDouble() < (0.03 + prog * 0.03)) {
                    ang += (rng.nextBoolean() ? 1 : -1) * (0.45 + prog * 0.25);
                }

                // blend outward + sway
                double wobble = (rng.nextDouble() - 0.5) * (1.35 + prog);
                double wx = Math.cos(ang + wobble);
                double wz = Math.sin(ang + wobble);

                // Mixes 62% outward pull with 38% wandering heading and renormalises, so vines
                // always drift away from the centre while still curving.
                double dirX = outX * 0.62 + wx * 0.38;
                double dirZ = outZ * 0.62 + wz * 0.38;
                double dirLen = Math.max(0.001, Math.sqrt(dirX * dirX + dirZ * dirZ));
                dirX /= dirLen; dirZ /= dirLen;

                // Step length grows from 0.55 to about 1.59 blocks, so later vines reach farther
                // in the same number of steps.
                double step = 0.55 + prog * 1.05;
                x += dirX * step;
                z += dirZ * step;

                // respect spread limit
                double dx = x - origin.f_82479_;
                double dz = z - origin.f_82481_;
                // Once a walker leaves the spread circle, the whole tendril stops, not just that
                // step.
                if (dx * dx + dz * dz > spreadR * spreadR) break;

                // find ground below approx current y (terrain-following)
                double y = findGroundY(level, x, caster.m_20186_(), z);
                // A failed ground search returns the -9999 sentinel; continue skips drawing at
                // that spot but keeps the walk going, so a vine can jump gaps or cliffs.
                if (y < -9000.0) continue;

                // vine body particles
                level.m_8767_(PURPLE_CORE, x, y + 0.06, z, 3, 0.06, 0.01, 0.06, 0.0);
                if ((i % 2) == 0) level.m_8767_(PURPLE_GLOW, x, y + 0.07, z, 1, 0.02, 0.0, 0.02, 0.0);
                if ((i % 4) == 0) level.m_8767_(ParticleTypes.f_123789_, x, y + 0.08, z, 1, 0.0, 0.0, 0.0, 0.0);

                // occasional little “leaf tip” sparkle
                if ((i % 5) == 0) {
                    double lx = x + dirX * 0.8;
                    double lz = z + dirZ * 0.8;
                    level.m_8767_(PURPLE_GLOW, lx, y + 0.09, lz, 1, 0.0, 0.0, 0.0, 0.0);
                }

                // branching
                if (rng.nextDouble() < branchChance && i > 4) {
                    double sideAng = ang + (rng.nextBoolean() ? 1 : -1) * (0.9 + rng.nextDouble() * 0.6);
                    // The salt mixes the tendril and step index into the cast seed, so each branch
                    // gets its own random stream within this tick.
                    branchBurst(level, origin, x, y, z, spreadR, sideAng, seed ^ (t * 31 + i));
                }
            }
        }
    }

    private static void branchBurst(ServerLevel level, Vec3 origin, double x, double y, double z, double maxR, double ang, int salt) {
        // The long multiplication wraps on overflow, which is harmless here since the value only
        // seeds the generator.
        Random rng = new Random((salt * 2654435761L) ^ (level.m_46467_() * 97531L));
        // A branch takes 6 to 12 straight steps of 0.55 blocks (at most 6.6 blocks) along a fixed
        // angle, at the parent point's height, without following the terrain.
        int steps = 6 + rng.nextInt(7);
        double px = x, pz = z;

        for (int i = 0; i < steps; i++) {
            // branch step is smaller
            double step = 0.55;
            px += Math.cos(ang) * step;
            pz += Math.sin(ang) * step;

            double dx = px - origin.f_82479_;
            double dz = pz - origin.f_82481_;
            // Shares the vine's spread limit, so branches never draw outside the current circle.
            if (dx * dx + dz * dz > maxR * maxR) break;

            // keep it “growing out”
            level.m_8767_(PURPLE_CORE, px, y + 0.06, pz, 2, 0.05, 0.01, 0.05, 0.0);
            level.m_8767_(PURPLE_GLOW, px, y + 0.07, pz, 1, 0.02, 0.0, 0.02, 0.0);
            if ((i % 2) == 0) level.m_8767_(ParticleTypes.f_123789_, px, y + 0.08, pz, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private static double findGroundY(ServerLevel level, double x, double aroundY, double z) {
        int ix = Mth.m_14107_(x);
        int iz = Mth.m_14107_(z);

        // search a reasonable window around player
        int start = Mth.m_14045_((int) Math.floor(aroundY) + 3, level.m_141937_() + 1, level.m_151558_() - 1);
        int end   = Mth.m_14045_(start - 18, level.m_141937_() + 1, level.m_151558_() - 1);

        for (int y = start; y >= end; y--) {
            BlockPos below = new BlockPos(ix, y - 1, iz);
            BlockPos at    = new BlockPos(ix, y, iz);
            // Returns the first height, scanning downward, where the block below fails the
            // m_60795_ test and the block at y passes it, so the highest match in the window wins.
            if (!level.m_8055_(below).m_60795_() && level.m_8055_(at).m_60795_()) {
                return (double) y; // place vines on top of ground
            }
        }
        // Sentinel for no match; doVines tests for values below -9000 rather than equality.
        return -9999.0;
    }

    // =========================================================
    // Phase 2: WORDS -> screen text + screeching
    // =========================================================
    private static void broadcastWords(ServerLevel level, ServerPlayer caster) {
        Vec3 c = caster.m_20182_().m_82520_(0, 1.0, 0);

        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11851_, SoundSource.PLAYERS, 2.7f, 0.45f);
        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 2.0f, 0.90f);

        // The box spans 300 × 180 × 300 blocks around the caster and includes the caster, so
        // everyone nearby, the caster too, gets the title.
        AABB view = new AABB(
                c.f_82479_ - VIEW_RADIUS, caster.m_20186_() - 90.0, c.f_82481_ - VIEW_RADIUS,
                c.f_82479_ + VIEW_RADIUS, caster.m_20186_() + 90.0, c.f_82481_ + VIEW_RADIUS
        );

        List<ServerPlayer> viewers = level.m_45976_(ServerPlayer.class, view);
        for (ServerPlayer p : viewers) {
            // Title timings are in ticks: no fade-in, 18 ticks shown, 10 ticks fading out, which
            // roughly spans the 12-tick words phase plus the start of the beam.
            sendTitles(
                    p,
                    Component.m_237113_("I  AM  ATOMIC").m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                    Component.m_237113_("—").m_130940_(ChatFormatting.DARK_GRAY),
                    0, 18, 10
            );

            // Each viewer gets two short effects, 30 and 12 ticks long, on top of the title.
            p.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 30, 0, false, false, true));
            p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 12, 0, false, false, true));
        }

        level.m_8767_(ParticleTypes.f_123747_, c.f_82479_, c.f_82480_, c.f_82481_, 2, 0, 0, 0, 0);
        level.m_8767_(PURPLE_MIST, c.f_82479_, c.f_82480_, c.f_82481_, 260, 2.2, 1.2, 2.2, 0.0);
        level.m_8767_(PURPLE_GLOW, c.f_82479_, c.f_82480_, c.f_82481_, 160, 1.8, 1.1, 1.8, 0.0);
        level.m_8767_(ParticleTypes.f_123789_, c.f_82479_, c.f_82480_, c.f_82481_, 180, 1.6, 1.2, 1.6, 0.03);
    }

    // =========================================================
    // Phase 3: PRE-BEAM -> shrinking ring + rising tone
    // =========================================================
    private static void doPreBeam(ServerLevel level, ServerPlayer caster, int ticksLeft) {
        Vec3 c = caster.m_20182_().m_82520_(0, 1.0, 0);
        // The radius is linear in ticks left: 12 gives 8.5 blocks and 6 gives 4.25; the max(1, …)
        // keeps the division safe if the phase length were set to 0.
        double r = 8.5 * ((float) ticksLeft / Math.max(1, WORDS_TICKS));
        int pts = 64;

        for (int i = 0; i < pts; i++) {
            // Sixty-four evenly spaced points, with the whole ring turned by 0.6 rad per world
            // tick so it appears to spin.
            double ang = (i / (double) pts) * (Math.PI * 2.0) + (level.m_46467_() * 0.6);
            double px = c.f_82479_ + Math.cos(ang) * r;
            double pz = c.f_82481_ + Math.sin(ang) * r;
            level.m_8767_(PURPLE_GLOW, px, c.f_82480_ + 0.12, pz, 1, 0, 0, 0, 0);
        }

        if ((ticksLeft % 3) == 0) {
            // Fires at ticksLeft 12, 9, 6 and 3, with pitch 0.75 + 0.03 × ticksLeft, so 1.11,
            // 1.02, 0.93 and 0.84.
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12215_, SoundSource.PLAYERS, 0.9f, 0.75f + (ticksLeft * 0.03f));
        }

        // Bursts on each of the last six ticks of the phase.
        if (ticksLeft <= 6) {
            level.m_8767_(ParticleTypes.f_123747_, c.f_82479_, c.f_82480_, c.f_82481_, 1, 0, 0, 0, 0);
            level.m_8767_(ParticleTypes.f_235902_,   c.f_82479_, c.f_82480_ + 0.20, c.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    // =========================================================
    // Phase 4: BEAM -> beam column + expanding ring field
    // =========================================================
    private static void doBeamAndField(ServerLevel level, ServerPlayer caster, int ticksLeft, int seed) {
        int elapsed = BEAM_TICKS - ticksLeft;
        // elapsed runs from 0 to 55, so prog runs from 0 to 55/56, about 0.98.
        float prog = Mth.m_14036_(elapsed / (float) BEAM_TICKS, 0f, 1f);

        // Expand quickly at first, then settle (ease-out).
        float eased = 1f - (float) Math.pow(1f - prog, 2.2);
        // The ease-out curve gives eased = 1 − (1 − prog)^2.2; at prog 0.5 that is about 0.78, so
        // the field radius is about 39 blocks and the beam radius about 4.56.
        double fieldRadius = MAX_FIELD_RADIUS * eased;

        // Black hole beam: thick column from ground to sky
        // (Uses both volume particles + vertical streaks for "column density".)
        double beamRadius = 0.65 + 5.0 * eased; // starts thin-ish, gets chunky
        // The beam base sits 0.15 blocks above the caster's feet and follows the caster, since it
        // is recomputed each tick.
        Vec3 base = caster.m_20182_().m_82520_(0, 0.15, 0);

        // Visual 1: Volumetric “black hole” mass
        // We do multiple vertical slices, each slice fills a small disk/cylinder cross-section.
        spawnBeamVolume(level, base, beamRadius, 120, seed);

        // Visual 2: Core streak line (keeps a clear “death beam” silhouette)
        spawnBeamCore(level, base, 120);

        // Visual 3: Expanding field shells on ground + outer ring
        spawnFieldExpansion(level, base, fieldRadius, eased, seed);

        // Sound escalation
        if ((level.m_46467_() % 6L) == 0L) {
            // Every 6th tick, pitch rises with the eased value, from 0.80 to about 1.20.
            float pitch = 0.80f + 0.40f * eased;
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11737_,  SoundSource.PLAYERS, 1.35f, pitch);
        }

        // Finish flourish
        if (ticksLeft == 1) {
            // The burst sits 96 blocks above the caster, inside the 120-block column drawn by the
            // volume and core methods.
            Vec3 top = caster.m_20182_().m_82520_(0, 96.0, 0);
            level.m_8767_(ParticleTypes.f_123747_, top.f_82479_, top.f_82480_, top.f_82481_, 3, 0,0,0,0);
            level.m_8767_(PURPLE_MIST, top.f_82479_, top.f_82480_, top.f_82481_, 420, 4.8, 2.8, 4.8, 0.0);
            level.m_8767_(ParticleTypes.f_123810_ , top.f_82479_, top.f_82480_, top.f_82481_, 340, 4.2, 2.2, 4.2, 0.02);
            level.m_8767_(ParticleTypes.f_123777_, top.f_82479_, top.f_82480_, top.f_82481_, 280, 3.8, 1.6, 3.8, 0.05);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 4.4f, 0.62f);
        }
    }

    private static void spawnBeamVolume(ServerLevel level, Vec3 base, double beamRadius, int height, int seed) {
        double x = base.f_82479_;
        double z = base.f_82481_;
        double y0 = base.f_82480_ + 0.10;

        // number of vertical slices (more = more “solid”)
        int slices = 18;
        // Eighteen slices over 120 blocks puts one slice every 6.67 blocks, the last at about 113
        // blocks above the base.
        double stepY = height / (double) slices;

        // how many particles per slice (bigger radius -> more particles)
        int coreCount = (int)(40 + beamRadius * 22);
        int glowCount = (int)(28 + beamRadius * 16);
        int mistCount = (int)(26 + beamRadius * 18);

        // Reseeded each tick from the cast seed and the world tick, so the vertical jitter of the
        // slices changes every tick but stays the same for a given seed and tick.
        Random rnd = new Random((seed * 1315423911L) ^ (level.m_46467_() * 2654435761L));

        // Slight wobble makes it feel powerful/unstable (like you're losing control)
        double jitter = 0.10 + (beamRadius * 0.05);

        for (int i = 0; i < slices; i++) {
            // Each slice shifts up or down by at most half the jitter, which grows from 0.13 to
            // 0.35 blocks as the radius grows.
            double yy = y0 + i * stepY + (rnd.nextDouble() - 0.5) * jitter;

            // "disk" density via spread on X/Z; slight vertical spread on Y
            level.m_8767_(PURPLE_MIST, x, yy, z, mistCount, beamRadius * 0.85, 0.20, beamRadius * 0.85, 0.0);
            level.m_8767_(PURPLE_CORE, x, yy, z, coreCount, beamRadius * 0.65, 0.18, beamRadius * 0.65, 0.0);
            level.m_8767_(PURPLE_GLOW, x, yy, z, glowCount, beamRadius * 0.45, 0.12, beamRadius * 0.45, 0.0);

            // Even slices (9 of 18) add two extra particle layers, and slices divisible by 3 (6 of
            // 18) add sparks, thinning the density without extra random numbers.
            if ((i % 2) == 0) {
                level.m_8767_(ParticleTypes.f_175830_ , x, yy, z, 18, beamRadius * 0.75, 0.10, beamRadius * 0.75, 0.02);
                level.m_8767_(ParticleTypes.f_123810_, x, yy, z, 14, beamRadius * 0.55, 0.08, beamRadius * 0.55, 0.0);
            }

            // Sparks inside the beam on every third slice
            if ((i % 3) == 0) {
                level.m_8767_(ParticleTypes.f_123789_, x, yy, z, 10, beamRadius * 0.60, 0.10, beamRadius * 0.60, 0.02);
            }
        }

        // Extra: occasional burst at the beam base
        if ((level.m_46467_() % 8L) == 0L) {
            level.m_8767_(ParticleTypes.f_235902_, x, y0 + 0.35, z, 1, 0, 0, 0, 0);
        }
    }

    private static void spawnBeamCore(ServerLevel level, Vec3 base, int height) {
        double x = base.f_82479_;
        double z = base.f_82481_;
        double y0 = base.f_82480_ + 0.20;

        int steps = 28;
        // Twenty-eight points over the same 120 blocks puts one point every 4.29 blocks, tighter
        // than the volume slices, so the thin centre line reads as continuous.
        double stepY = height / (double) steps;

        for (int i = 0; i < steps; i++) {
            double yy = y0 + i * stepY;
            level.m_8767_(PURPLE_GLOW, x, yy, z, 6, 0.05, 0.06, 0.05, 0.0);
            level.m_8767_(ParticleTypes.f_123810_, x, yy, z, 3, 0.03, 0.05, 0.03, 0.0);
        }
    }

    private static void spawnFieldExpansion(ServerLevel level, Vec3 base, double radius, float eased, int seed) {
        double x = base.f_82479_;
        double y = base.f_82480_;
        double z = base.f_82481_;

        // Main ground rings (expanding shell + edge)
        if (((int) level.m_46467_() % 2) == 0) {
            // The lower rings draw only on even ticks and turn in opposite directions (+0.02 and
            // −0.03 rad per tick); the inner one sits 0.2 blocks higher at 98% of the radius.
            spawnRing(level, x, y + 0.08, z, radius, 220, (level.m_46467_() * 0.02), PURPLE_CORE);
            spawnRing(level, x, y + 0.28, z, radius * 0.98, 180, -(level.m_46467_() * 0.03), ParticleTypes.f_123789_);
        }

        // Sparse “storm shards” around the radius (makes it readable across 50 blocks)
        if (((int) level.m_46467_() % 3) == 0) {
            Random rnd = new Random((seed * 1140071481932398485L) ^ (level.m_46467_() * 31L));
            int pts = 36;
            for (int i = 0; i < pts; i++) {
                double ang = (i / (double) pts) * (Math.PI * 2.0) + rnd.nextDouble() * 0.25;
                double px = x + Math.cos(ang) * radius;
                double pz = z + Math.sin(ang) * radius;

                // spawn above ground but within beam height
                double py = y + 0.15 + rnd.nextDouble() * (2.0 + 6.0 * eased);
                level.m_8767_(PURPLE_GLOW, px, py, pz, 1, 0.0, 0.0, 0.0, 0.0);

                if ((i % 3) == 0) level.m_8767_(ParticleTypes.f_175830_, px, py, pz, 1, 0.15, 0.2, 0.15, 0.01);
            }
        }

        // Upper rings (makes the “ceiling” feel real)
        spawnRing(level, x, y + 14.0, z, radius * 0.75, 150, (level.m_46467_() * 0.03), ParticleTypes.f_123810_);
        spawnRing(level, x, y + 30.0, z, radius * 0.55, 120, -(level.m_46467_() * 0.04), PURPLE_GLOW);
    }

    private static void spawnRing(ServerLevel level, double x, double y, double z, double r, int points, double rot, ParticleOptions p) {
        // Skips tiny radii, so on the first beam tick, where eased is 0 and the radius 0, no ring
        // points stack on the centre.
        if (r <= 0.05) return;
        for (int i = 0; i < points; i++) {
            // Points are evenly spaced 2π/points apart, and rot turns the whole ring so successive
            // ticks appear to spin.
            double ang = (i / (double) points) * (Math.PI * 2.0) + rot;
            double px = x + Math.cos(ang) * r;
            double pz = z + Math.sin(ang) * r;
            level.m_8767_(p, px, y, pz, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private static void sendTitles(ServerPlayer p, Component title, Component subtitle, int fadeIn, int stay, int fadeOut) {
        // Clears first so any title already showing is replaced, then sends the timings before the
        // texts so the new text shows with these fade values; the subtitle is sent after the
        // title.
        p.f_8906_.m_9829_(new ClientboundClearTitlesPacket(true));
        p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
        p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
        p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle));
    }
}
