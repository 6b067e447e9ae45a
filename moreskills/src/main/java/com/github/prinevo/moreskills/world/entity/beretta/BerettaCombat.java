/*
 * Runs a boss's attacks on the server. It picks each attack, then on every tick checks the
 * attack's tick counter against fixed schedules to play sounds, send effect packets to nearby
 * players, and deal damage along lines, circles, expanding rings and dash paths. startNextAttack
 * or startCoreExposure stores the attack on the entity and creates a per-boss AttackRuntime in a
 * static map keyed by UUID. tickAttack then calls one tick method per attack id and, at half
 * health or lower, adds a smaller combo pattern on top. Every placement comes from the attack seed
 * through mixSeed/hash, so the public geometry helpers give the same points for the same seed and
 * index. Points and per-target hit keys that must last between ticks live in the runtime, which
 * finish, clearRuntime or the end of core exposure removes.
 */
package com.github.prinevo.moreskills.world.entity.beretta;

import com.github.prinevo.moreskills.configs.EntityConfigs;
import com.github.prinevo.moreskills.net.msg.BerettaAbyssalGearSweepPayload;
import com.github.prinevo.moreskills.net.msg.BerettaChaosCoreExposurePayload;
import com.github.prinevo.moreskills.net.msg.BerettaChaosRingsPayload;
import com.github.prinevo.moreskills.net.msg.BerettaDarknessCannonPayload;
import com.github.prinevo.moreskills.net.msg.BerettaInvertedFusionPayload;
import com.github.prinevo.moreskills.net.msg.BerettaLowVoidLaserPayload;
import com.github.prinevo.moreskills.net.msg.BerettaMachinaGridPayload;
import com.github.prinevo.moreskills.net.msg.BerettaMineralEruptionPayload;
import com.github.prinevo.moreskills.net.msg.BerettaOrbCascadePayload;
import com.github.prinevo.moreskills.net.msg.BerettaReversedCrossPayload;
import com.github.prinevo.moreskills.world.entity.BerettaEntity;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BerettaCombat {
    /**
     * Attack ids stored on the entity and switched on by tickAttack, isRecoveryWindow, duration,
     * chooseAttack and sendVfx; an id outside 1..10 reaches each switch's default, which in
     * tickAttack ends the attack.
     */
    public static final int ATTACK_LOW_VOID_LASER = 1;
    public static final int ATTACK_ORB_CASCADE = 2;
    public static final int ATTACK_DARKNESS_CANNON = 3;
    public static final int ATTACK_MINERAL_ERUPTION = 4;
    public static final int ATTACK_REVERSED_CROSS = 5;
    public static final int ATTACK_CHAOS_RINGS = 6;
    public static final int ATTACK_MACHINA_GRID = 7;
    public static final int ATTACK_INVERTED_FUSION = 8;
    public static final int ATTACK_ABYSSAL_GEAR_SWEEP = 9;
    public static final int ATTACK_CHAOS_CORE_EXPOSURE = 10;

    /**
     * Beam b fires at tick 32 + 10b, so the seven beams fire at ticks 32 through 92; each beam's
     * sound plays 22 ticks earlier (ticks 10 to 70), its echo line hits 5 ticks later, and tick
     * 122 ends the attack.
     */
    public static final int LOW_LASER_BEAMS = 7;
    public static final int LOW_LASER_FIRST_FIRE = 32;
    public static final int LOW_LASER_FIRE_SPACING = 10;
    public static final int LOW_LASER_TELEGRAPH_TICKS = 22;
    public static final int LOW_LASER_VISUAL_TICKS = 10;
    public static final int LOW_LASER_DURATION = 122;

    /**
     * Orb i launches at tick 34 + 2i (34 to 112) and lands 34 ticks later (68 to 146); every fifth
     * orb's charge sound plays 20 ticks before its launch, and tick 164 ends the attack after the
     * last impact.
     */
    public static final int ORB_COUNT = 40;
    public static final int ORB_FIRST_LAUNCH = 34;
    public static final int ORB_LAUNCH_SPACING = 2;
    public static final int ORB_TRAVEL_TICKS = 34;
    public static final int ORB_TELEGRAPH_TICKS = 20;
    public static final double ORB_MAX_RADIUS = 26.0D;
    public static final int ORB_DURATION = 164;

    /**
     * Wave w lands at tick 28 + 16w (28, 44, 60, 76, 92) and is announced 14 ticks before, when
     * its effect packet with a 26-tick lifetime is sent.
     */
    public static final int CANNON_WAVES = 5;
    public static final int CANNON_ORBS_PER_WAVE = 8;
    public static final int CANNON_FIRST_IMPACT = 28;
    public static final int CANNON_WAVE_SPACING = 16;
    public static final int CANNON_TELEGRAPH_TICKS = 14;
    public static final int CANNON_VFX_DURATION = 26;
    public static final double CANNON_FIELD_RADIUS = 23.0D;
    public static final int CANNON_DURATION = 110;

    /**
     * Spike i lands at tick 24 + 6i (24 to 90); its ground point is chosen and shown 12 ticks
     * earlier.
     */
    public static final int MINERAL_SPIKES = 12;
    public static final int MINERAL_FIRST_IMPACT = 24;
    public static final int MINERAL_SPIKE_SPACING = 6;
    public static final int MINERAL_TELEGRAPH_TICKS = 12;
    public static final int MINERAL_VFX_DURATION = 24;
    public static final int MINERAL_DURATION = 104;

    /**
     * Cut c fires at tick 34 + 9c (34 to 97); cuts 6 and 7 are the wider, stronger finale and have
     * no echo.
     */
    public static final int CROSS_CUTS = 8;
    public static final int CROSS_FIRST_FIRE = 34;
    public static final int CROSS_FIRE_SPACING = 9;
    public static final int CROSS_TELEGRAPH_TICKS = 20;
    public static final int CROSS_VISUAL_TICKS = 9;
    public static final int CROSS_DURATION = 124;

    /**
     * Ring r launches at tick 24 + 16r (24 to 88) and stays active for 42 ticks while its radius
     * grows by 0.86 per tick from 2, reaching 2 + 42 * 0.86 = 38.12; the last ring is active until
     * tick 130, before the 138-tick end.
     */
    public static final int RING_COUNT = 5;
    public static final int RING_FIRST_LAUNCH = 24;
    public static final int RING_LAUNCH_SPACING = 16;
    public static final int RING_TELEGRAPH_TICKS = 12;
    public static final int RING_ACTIVE_TICKS = 42;
    public static final int RING_VFX_DURATION = 60;
    public static final double RING_SPEED = 0.86D;
    public static final int RING_DURATION = 138;

    /**
     * Wave w fires at tick 36 + 18w (36 to 108) over a 5 by 5 grid of 5.8-block cells; the lane
     * count and spacing feed the lane helpers, while tickCollapseGrid damages by cell.
     */
    public static final int GRID_LANES = 5;
    public static final int GRID_SIZE = 5;
    public static final double GRID_CELL_SIZE = 5.8D;
    public static final int GRID_WAVES = 5;
    public static final int GRID_FIRST_FIRE = 36;
    public static final int GRID_FIRE_SPACING = 18;
    public static final int GRID_TELEGRAPH_TICKS = 22;
    public static final double GRID_LANE_SPACING = 5.8D;
    public static final int GRID_DURATION = 132;

    /**
     * Counter c fires at tick 32 + 34c (32, 66, 100). Its dash endpoint is fixed 18 ticks before,
     * and the dash moves the boss from fire to fire + 10. Four orbs drop at fire + 1, 3, 5 and 7
     * and explode 15 ticks after dropping. isGuardActive reports ticks 4 to 124.
     */
    public static final int FUSION_COUNTERS = 3;
    public static final int FUSION_FIRST_FIRE = 32;
    public static final int FUSION_FIRE_SPACING = 34;
    public static final int FUSION_TELEGRAPH_TICKS = 18;
    public static final int FUSION_LAUNCH_LEAD = 0;
    public static final int FUSION_SHOCKWAVE_TICKS = 10;
    public static final int FUSION_DASH_TICKS = 11;
    public static final int FUSION_ORBS_PER_DASH = 4;
    public static final int FUSION_ORB_SPAWN_SPACING = 2;
    public static final int FUSION_ORB_FUSE_TICKS = 15;
    public static final int FUSION_SHIELD_START = 4;
    public static final int FUSION_SHIELD_END = 124;
    public static final int FUSION_DURATION = 138;

    /**
     * Four spokes reach from 2.8 to 25.5 blocks and damage every 4 ticks from tick 32; (146 - 32)
     * is not a multiple of 4, so the last damaging tick is 144.
     */
    public static final int GEAR_SPOKES = 4;
    public static final double GEAR_RADIUS = 25.5D;
    public static final double GEAR_ROTATION_PER_TICK = 0.034D;
    public static final int GEAR_TELEGRAPH_TICKS = 16;
    public static final int GEAR_ACTIVE_START = 32;
    public static final int GEAR_ACTIVE_END = 146;
    public static final int GEAR_DURATION = 166;

    /**
     * Combo schedules count from this attack tick: a combo event at local tick 18 lands on attack
     * tick 42.
     */
    public static final int PHASE_TWO_COMBO_START = 24;

    /**
     * Per-boss runtime state shared by every boss in the process, keyed by entity UUID; entries
     * are created on attack start and by runtime(), and removed by finish, clearRuntime and the
     * end of core exposure.
     */
    private static final Map<UUID, AttackRuntime> RUNTIMES = new HashMap<>();

    private BerettaCombat() {
    }

    /**
     * Config values are read through get() at each use rather than cached here.
     */
    private static EntityConfigs.BerettaConfig cfg() {
        return EntityConfigs.ENTITY.beretta;
    }

    /**
     * chooseAttack runs before setAttack so it still sees the old opening step and the last and
     * previous attack ids. advanceOpeningStep then moves the fixed opening sequence forward. The
     * runtime is built after setAttack, so it records the seed the entity now holds, and runtime()
     * will accept it without replacing it.
     */
    public static void startNextAttack(BerettaEntity boss, final LivingEntity target) {
        int attackId = chooseAttack(boss, target);
        boss.setAttack(attackId, target);
        boss.advanceOpeningStep();
        RUNTIMES.put(boss.getUUID(), new AttackRuntime(attackId, boss.getAttackSeed()));

        if (boss.level() instanceof ServerLevel level) {
            level.playSound(null, boss.blockPosition(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.HOSTILE, 4.4F, 0.58F);
            level.playSound(null, boss.blockPosition(), TensuraSoundEvents.CAST_DARK.get(), SoundSource.HOSTILE, 4.4F, 0.43F);
        }
    }

    /**
     * Skips selection and does not advance the opening step, so the opening sequence resumes where
     * it stopped once the exposure ends.
     */
    public static void startCoreExposure(BerettaEntity boss, LivingEntity target) {
        boss.setAttack(ATTACK_CHAOS_CORE_EXPOSURE, target);
        RUNTIMES.put(boss.getUUID(), new AttackRuntime(ATTACK_CHAOS_CORE_EXPOSURE, boss.getAttackSeed()));
        if (boss.level() instanceof ServerLevel level) {
            level.playSound(null, boss.blockPosition(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.HOSTILE, 6.0F, 0.34F);
            level.playSound(null, boss.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 5.0F, 0.42F);
        }
    }

    /**
     * Called each tick while an attack is set. Off the server level the attack and its runtime are
     * dropped, and nothing else runs.
     */
    public static void tickAttack(BerettaEntity boss) {
        if (!(boss.level() instanceof ServerLevel level)) {
            boss.clearAttack();
            clearRuntime(boss);
            return;
        }

        int attack = boss.getAttackId();
        LivingEntity target = boss.resolveTarget();
        // Only core exposure may run without a target; any other attack that loses its target ends
        // with delay 8.
        if (target == null && attack != ATTACK_CHAOS_CORE_EXPOSURE) {
            finish(boss, 8);
            return;
        }

        int t = boss.getAttackTicks();
        // Attacks in isSinglePacketAttack send one packet on tick 1 covering their whole duration;
        // the others send a packet per wave from their own tick methods. When no target exists
        // (core exposure only), the boss itself fills the packet's target id.
        if (t == 1 && isSinglePacketAttack(attack)) {
            sendVfx(level, boss, target == null ? boss : target, attack, duration(attack), boss.getAttackSeed(), baseAnchor(boss, attack));
        }

        switch (attack) {
            case ATTACK_LOW_VOID_LASER -> tickLowVoidLattice(level, boss, t);
            case ATTACK_ORB_CASCADE -> tickSpiralBarrage(level, boss, t);
            case ATTACK_DARKNESS_CANNON -> tickOrbField(level, boss, t);
            case ATTACK_MINERAL_ERUPTION -> tickPursuitSpikes(level, boss, t);
            case ATTACK_REVERSED_CROSS -> tickRiftGuillotine(level, boss, t);
            case ATTACK_CHAOS_RINGS -> tickExpandingRings(level, boss, t);
            case ATTACK_MACHINA_GRID -> tickCollapseGrid(level, boss, t);
            case ATTACK_INVERTED_FUSION -> tickChaosGuard(level, boss, t);
            case ATTACK_ABYSSAL_GEAR_SWEEP -> tickAbyssalGearSweep(level, boss, t);
            case ATTACK_CHAOS_CORE_EXPOSURE -> tickCoreExposure(level, boss, t);
            default -> finish(boss, 8);
        }

        // The combo runs after the primary tick and only while t is below the primary duration, so
        // it never runs on the tick where the primary reaches its end; core exposure never gets a
        // combo.
        if (attack != ATTACK_CHAOS_CORE_EXPOSURE && isPhaseTwo(boss) && t < duration(attack)) {
            tickPhaseTwoCombo(level, boss, target, attack, t);
        }
    }

    /**
     * True during each attack's last few ticks; for the low laser, ticks 107 and later of 122
     * count (t > 106). Core exposure counts for its whole length, and no attack (or an unknown id)
     * never does.
     */
    public static boolean isRecoveryWindow(BerettaEntity boss) {
        int attack = boss.getAttackId();
        int t = boss.getAttackTicks();
        return switch (attack) {
            case ATTACK_LOW_VOID_LASER -> t > LOW_LASER_DURATION - 16;
            case ATTACK_ORB_CASCADE -> t > ORB_DURATION - 18;
            case ATTACK_DARKNESS_CANNON -> t > CANNON_DURATION - 11;
            case ATTACK_MINERAL_ERUPTION -> t > MINERAL_DURATION - 7;
            case ATTACK_REVERSED_CROSS -> t > CROSS_DURATION - 14;
            case ATTACK_CHAOS_RINGS -> t > RING_DURATION - 8;
            case ATTACK_MACHINA_GRID -> t > GRID_DURATION - 17;
            case ATTACK_INVERTED_FUSION -> t > FUSION_DURATION - 14;
            case ATTACK_ABYSSAL_GEAR_SWEEP -> t > GEAR_DURATION - 20;
            case ATTACK_CHAOS_CORE_EXPOSURE -> true;
            default -> false;
        };
    }

    /**
     * Inverted fusion is the only attack in which this reports movement as allowed, since its dash
     * drives the boss's velocity.
     */
    public static boolean allowsAttackMovement(int attackId) {
        return attackId == ATTACK_INVERTED_FUSION;
    }

    /**
     * Null-tolerant; during inverted fusion it is true for ticks 4 through 124 inclusive.
     */
    public static boolean isGuardActive(BerettaEntity boss) {
        if (boss == null || boss.getAttackId() != ATTACK_INVERTED_FUSION) {
            return false;
        }
        int t = boss.getAttackTicks();
        return t >= FUSION_SHIELD_START && t <= FUSION_SHIELD_END;
    }

    /**
     * Inclusive at half health: with 1000 max health, exactly 500 already counts as phase two.
     */
    private static boolean isPhaseTwo(BerettaEntity boss) {
        return boss.getHealth() <= boss.getMaxHealth() * 0.50F;
    }

    /**
     * Darkness cannon, mineral eruption and chaos rings are left out because they send a packet
     * per wave or spike with its own seed and anchor.
     */
    private static boolean isSinglePacketAttack(int attackId) {
        return attackId == ATTACK_LOW_VOID_LASER
                || attackId == ATTACK_ORB_CASCADE
                || attackId == ATTACK_REVERSED_CROSS
                || attackId == ATTACK_MACHINA_GRID
                || attackId == ATTACK_INVERTED_FUSION
                || attackId == ATTACK_ABYSSAL_GEAR_SWEEP
                || attackId == ATTACK_CHAOS_CORE_EXPOSURE;
    }

    /**
     * Attacks built from lines or a grid around a fixed spot use the attack anchor; the rest use
     * the attack origin.
     */
    private static Vec3 baseAnchor(BerettaEntity boss, int attackId) {
        if (attackId == ATTACK_LOW_VOID_LASER || attackId == ATTACK_REVERSED_CROSS || attackId == ATTACK_MACHINA_GRID) {
            return boss.getAttackAnchor();
        }
        return boss.getAttackOrigin();
    }

    /**
     * Opening steps 0 to 4 give a fixed order: gear sweep, orb cascade, mineral eruption, chaos
     * rings, darkness cannon. After that each id is added to a list as many times as its weight,
     * and one entry is drawn uniformly, so the chance is weight over list size. Example at
     * distance 15 with line of sight in phase one and every config weight w: laser w+4, cross w+4,
     * grid w+4, orbs w+3, cannon w+3, mineral w+3, rings w+6, fusion w+1, gear w+5.
     */
    private static int chooseAttack(BerettaEntity boss, LivingEntity target) {
        int openingStep = boss.getOpeningStep();
        if (openingStep == 0) {
            return ATTACK_ABYSSAL_GEAR_SWEEP;
        }

        if (openingStep == 1) {
            return ATTACK_ORB_CASCADE;
        }

        if (openingStep == 2) {
            return ATTACK_MINERAL_ERUPTION;
        }

        if (openingStep == 3) {
            return ATTACK_CHAOS_RINGS;
        }

        if (openingStep == 4) {
            return ATTACK_DARKNESS_CANNON;
        }

        List<Integer> choices = new ArrayList<>();
        double distance = boss.distanceTo(target);
        boolean directLine = boss.hasLineOfSight(target);
        // Line, cross and grid attacks are only offered while the boss can see the target.
        if (directLine) {
            addWeighted(choices, ATTACK_LOW_VOID_LASER, cfg().lowLaserWeight.get() + (distance >= 10.0D ? 4 : 0));
            addWeighted(choices, ATTACK_REVERSED_CROSS, cfg().reversedCrossWeight.get() + (distance >= 9.0D && distance <= 34.0D ? 4 : 0));
            addWeighted(choices, ATTACK_MACHINA_GRID, cfg().machinaGridWeight.get() + (distance >= 12.0D ? 4 : 0));
        }
        addWeighted(choices, ATTACK_ORB_CASCADE, cfg().orbCascadeWeight.get() + 3);
        addWeighted(choices, ATTACK_DARKNESS_CANNON, cfg().darknessCannonWeight.get() + 3);
        addWeighted(choices, ATTACK_MINERAL_ERUPTION, cfg().mineralEruptionWeight.get() + (!directLine ? 6 : 3));
        addWeighted(choices, ATTACK_CHAOS_RINGS, cfg().chaosRingsWeight.get() + (distance <= 22.0D ? 6 : 2));
        addWeighted(choices, ATTACK_INVERTED_FUSION, cfg().invertedFusionWeight.get() + (isPhaseTwo(boss) ? 5 : 1));
        addWeighted(choices, ATTACK_ABYSSAL_GEAR_SWEEP, cfg().abyssalGearSweepWeight.get() + (distance <= 26.0D ? 5 : 2));

        // Every copy of the last two attack ids is removed after weighting, so neither can repeat
        // immediately unless the list empties.
        choices.removeIf(id -> id == boss.getLastAttackId() || id == boss.getPreviousAttackId());
        // Reached when every remaining weight is zero or negative; orb cascade is then returned
        // even if it was one of the two excluded ids.
        if (choices.isEmpty()) {
            return ATTACK_ORB_CASCADE;
        }

        return choices.get(boss.getRandom().nextInt(choices.size()));
    }

    /**
     * A negative weight adds nothing, and the same id is appended weight times.
     */
    private static void addWeighted(List<Integer> list, int item, int weight) {
        for (int i = 0; i < Math.max(0, weight); i++) {
            list.add(item);
        }
    }

    /**
     * Each tick walks all seven beams and compares t against each beam's schedule. Geometry is
     * recomputed from the stored direction, anchor and seed each time, so it never changes within
     * one attack.
     */
    private static void tickLowVoidLattice(ServerLevel level, BerettaEntity boss, int t) {
        for (int beam = 0; beam < LOW_LASER_BEAMS; beam++) {
            int fire = LOW_LASER_FIRST_FIRE + beam * LOW_LASER_FIRE_SPACING;
            int reveal = fire - LOW_LASER_TELEGRAPH_TICKS;
            if (t == reveal) {
                level.playSound(null, boss.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 4.8F, 0.84F - beam * 0.055F);
            }

            // Beam 6 is the widest at full damage; beams 4 and 5 use width 1.58 at 0.76; beams 0
            // to 3 use 1.34 at 0.66.
            Vec3 direction = lowLaserDirection(boss.getAttackDirection(), boss.getAttackSeed(), beam);
            // Raised one block so the line passes through body height rather than the feet.
            Vec3 center = lowLaserCenter(boss.getAttackAnchor(), boss.getAttackDirection(), boss.getAttackSeed(), beam).add(0.0D, 1.0D, 0.0D);
            double width = beam == LOW_LASER_BEAMS - 1 ? 2.05D : beam >= 4 ? 1.58D : 1.34D;
            float packetDamage = cfg().lowLaserDamage.get().floatValue() * (beam == LOW_LASER_BEAMS - 1 ? 1.0F : beam >= 4 ? 0.76F : 0.66F);
            if (t == fire) {
                // 42 blocks are taken each way from the center, giving an 84-block line.
                damageCenteredLine(level, boss, center, direction, 42.0D, width, packetDamage, TensuraDamageTypes.DARKNESS_ELEMENTAL);
                level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 6.0F, 0.68F - beam * 0.045F);
            }

            // The last beam has no echo; the others repeat five ticks later as a thinner, weaker
            // line shifted sideways by lowLaserEchoCenter.
            if (t == fire + 5 && beam < LOW_LASER_BEAMS - 1) {
                Vec3 echoCenter = lowLaserEchoCenter(center, direction, beam);
                damageCenteredLine(level, boss, echoCenter, direction, 40.0D, 0.98D, cfg().lowLaserDamage.get().floatValue() * 0.44F, TensuraDamageTypes.DARKNESS_ELEMENTAL);
                level.playSound(null, echoCenter.x, echoCenter.y, echoCenter.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 4.2F, 0.48F + beam * 0.028F);
            }
        }

        // Finishing here also clears the runtime; the 2 is passed on as the combo delay.
        if (t >= LOW_LASER_DURATION) {
            finish(boss, 2);
        }
    }

    /**
     * Each orb lands at spiralOrbEndpoint, the point spiralOrbPosition reaches when its age equals
     * ORB_TRAVEL_TICKS, so damage lands where the flight path ends.
     */
    private static void tickSpiralBarrage(ServerLevel level, BerettaEntity boss, int t) {
        Vec3 origin = boss.getAttackOrigin();
        for (int i = 0; i < ORB_COUNT; i++) {
            int launch = ORB_FIRST_LAUNCH + i * ORB_LAUNCH_SPACING;
            int impact = launch + ORB_TRAVEL_TICKS;
            int reveal = launch - ORB_TELEGRAPH_TICKS;
            // Orbs 4, 9, 14 and so on are heavy, and orbs 35 to 39 are the finale; finale settings
            // take precedence when both hold (orb 39).
            boolean heavy = i % 5 == 4;
            boolean finale = i >= ORB_COUNT - 5;

            // i / 5 is integer division, so pitch drops per group of five: group 7 plays at 0.80 -
            // 7 * 0.045 = 0.485.
            if (t == reveal && i % 5 == 0) {
                level.playSound(null, boss.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 4.4F, 0.80F - i / 5 * 0.045F);
            }

            if (t == launch && i % 2 == 0) {
                level.playSound(null, origin.x, origin.y + 2.4D, origin.z, SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 3.4F, 0.66F + (i % 5) * 0.045F);
            }

            if (t == impact) {
                Vec3 target = spiralOrbEndpoint(origin, boss.getAttackSeed(), i);
                double radius = finale ? 4.7D : heavy ? 3.9D : 2.85D;
                float damage = cfg().orbDamage.get().floatValue() * (finale ? 0.72F : heavy ? 0.54F : 0.34F);
                // Heavy and finale orbs knock targets upward by 0.24, other orbs by 0.10.
                damageArea(level, boss, target, radius, damage, TensuraDamageTypes.DARKNESS_ELEMENTAL, heavy || finale ? 0.24D : 0.10D);
                impact(level, target, finale ? 0.82F : heavy ? 0.62F : 0.40F);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, target.x, target.y + 0.7D, target.z, finale ? 32 : heavy ? 24 : 16, radius * 0.30D, 1.0D + radius * 0.18D, radius * 0.30D, 0.16D);
                level.playSound(null, target.x, target.y, target.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, finale ? 6.2F : heavy ? 5.0F : 3.6F, finale ? 0.38F : heavy ? 0.48F : 0.62F);
            }
        }

        if (t >= ORB_DURATION) {
            finish(boss, 2);
        }
    }

    /**
     * The field center is the attack anchor for every wave. Each wave's seed is the attack seed
     * mixed with 300 + wave, and it drives both the packet and orbFieldPoint, so one wave's layout
     * differs from the next.
     */
    private static void tickOrbField(ServerLevel level, BerettaEntity boss, int t) {
        Vec3 center = boss.getAttackAnchor();
        for (int wave = 0; wave < CANNON_WAVES; wave++) {
            int impact = CANNON_FIRST_IMPACT + wave * CANNON_WAVE_SPACING;
            int warning = impact - CANNON_TELEGRAPH_TICKS;
            int waveSeed = mixSeed(boss.getAttackSeed(), 300 + wave);
            if (t == warning) {
                // resolveTarget may return null here; sendVfx then uses the boss.
                sendVfx(level, boss, boss.resolveTarget(), ATTACK_DARKNESS_CANNON, CANNON_VFX_DURATION, waveSeed, center);
                level.playSound(null, center.x, center.y, center.z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 4.6F, 0.72F - wave * 0.065F);
            }

            if (t == impact) {
                for (int i = 0; i < CANNON_ORBS_PER_WAVE; i++) {
                    Vec3 point = orbFieldPoint(center, waveSeed, i);
                    // Point 7 is the central anchor orb (radius 3.5, damage 0.66); points 0 to 4
                    // form the outer ring (3.0, 0.42); points 5 and 6 sit inside (2.55, 0.34).
                    boolean anchor = i == CANNON_ORBS_PER_WAVE - 1;
                    double radius = anchor ? 3.5D : i < 5 ? 3.0D : 2.55D;
                    float damage = cfg().darknessCannonDamage.get().floatValue() * (anchor ? 0.66F : i < 5 ? 0.42F : 0.34F);
                    damageArea(level, boss, point, radius, damage, TensuraDamageTypes.DARKNESS_ELEMENTAL, 0.16D);
                    impact(level, point, anchor ? 0.48F : 0.30F);
                }
                level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 5.4F, 0.58F - wave * 0.05F);
            }
        }

        if (t >= CANNON_DURATION) {
            finish(boss, 3);
        }
    }

    /**
     * Each spike's point is predicted from the target's motion 12 ticks before impact and stored
     * under key i, so the hit lands where the warning was shown, not where the target is at
     * impact.
     */
    private static void tickPursuitSpikes(ServerLevel level, BerettaEntity boss, int t) {
        LivingEntity target = boss.resolveTarget();
        AttackRuntime runtime = runtime(boss);
        for (int i = 0; i < MINERAL_SPIKES; i++) {
            int impact = MINERAL_FIRST_IMPACT + i * MINERAL_SPIKE_SPACING;
            int warning = impact - MINERAL_TELEGRAPH_TICKS;
            int key = i;
            if (t == warning && target != null) {
                Vec3 point = predictedGroundPoint(target, i, boss.getAttackSeed());
                runtime.points.put(key, point);
                sendVfx(level, boss, target, ATTACK_MINERAL_ERUPTION, MINERAL_VFX_DURATION, mixSeed(boss.getAttackSeed(), 700 + i), point);
                level.playSound(null, point.x, point.y, point.z, TensuraSoundEvents.CAST_EARTH.get(), SoundSource.HOSTILE, 3.6F, 0.72F - (i % 4) * 0.06F);
            }

            if (t == impact) {
                // Removed on use so the slot is empty after impact. If the runtime was replaced
                // after the warning, the point is predicted again from the target's current
                // motion.
                Vec3 point = runtime.points.remove(key);
                if (point == null && target != null) {
                    point = predictedGroundPoint(target, i, boss.getAttackSeed());
                }
                if (point != null) {
                    // Spikes 3, 7 and 11 are larger and stronger, and every spike knocks targets
                    // up by 0.72.
                    double radius = i % 4 == 3 ? 2.90D : 2.35D;
                    float damage = cfg().mineralEruptionDamage.get().floatValue() * (i % 4 == 3 ? 0.92F : 0.68F);
                    damageArea(level, boss, point, radius, damage, TensuraDamageTypes.EARTH_ELEMENTAL, 0.72D);
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL, point.x, point.y + 1.0D, point.z, 15, 0.90D, 2.0D, 0.90D, 0.14D);
                    level.playSound(null, point.x, point.y, point.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 4.0F, 0.64F - (i % 3) * 0.08F);
                }
            }
        }

        if (t >= MINERAL_DURATION) {
            finish(boss, 3);
        }
    }

    /**
     * Cut geometry comes from riftDirection and riftCenter like the low laser's beams, raised 1.1
     * blocks.
     */
    private static void tickRiftGuillotine(ServerLevel level, BerettaEntity boss, int t) {
        Vec3 anchor = boss.getAttackAnchor().add(0.0D, 1.1D, 0.0D);
        for (int cut = 0; cut < CROSS_CUTS; cut++) {
            int fire = CROSS_FIRST_FIRE + cut * CROSS_FIRE_SPACING;
            int reveal = fire - CROSS_TELEGRAPH_TICKS;
            if (t == reveal) {
                level.playSound(null, anchor.x, anchor.y, anchor.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 4.6F, 0.80F - cut * 0.05F);
            }

            Vec3 direction = riftDirection(boss.getAttackDirection(), boss.getAttackSeed(), cut);
            Vec3 center = riftCenter(boss.getAttackAnchor(), boss.getAttackDirection(), boss.getAttackSeed(), cut).add(0.0D, 1.1D, 0.0D);
            // Cuts 6 and 7 are the finale; cuts 0 to 5 also echo five ticks after firing.
            boolean finale = cut >= 6;
            double width = finale ? 2.05D : 1.36D;
            float damage = cfg().reversedCrossDamage.get().floatValue() * (finale ? 0.88F : 0.60F);

            if (t == fire) {
                damageCenteredLine(level, boss, center, direction, 42.0D, width, damage, TensuraDamageTypes.DARKNESS_ELEMENTAL);
                level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 5.8F, 0.64F - cut * 0.038F);
            }

            if (t == fire + 5 && !finale) {
                Vec3 echoCenter = riftEchoCenter(center, direction, cut);
                damageCenteredLine(level, boss, echoCenter, direction, 39.0D, 0.92D, cfg().reversedCrossDamage.get().floatValue() * 0.38F, TensuraDamageTypes.DARKNESS_ELEMENTAL);
            }
        }

        if (t >= CROSS_DURATION) {
            finish(boss, 3);
        }
    }

    /**
     * Each ring is centered where the boss stood at its warning tick, stored under key 100 + ring.
     * Rings do not follow the boss after that.
     */
    private static void tickExpandingRings(ServerLevel level, BerettaEntity boss, int t) {
        AttackRuntime runtime = runtime(boss);
        LivingEntity target = boss.resolveTarget();
        for (int ring = 0; ring < RING_COUNT; ring++) {
            int launch = RING_FIRST_LAUNCH + ring * RING_LAUNCH_SPACING;
            int warning = launch - RING_TELEGRAPH_TICKS;
            int center = 100 + ring;
            if (t == warning) {
                Vec3 point = boss.position();
                runtime.points.put(center, point);
                sendVfx(level, boss, target, ATTACK_CHAOS_RINGS, RING_VFX_DURATION, mixSeed(boss.getAttackSeed(), 1100 + ring), point);
                level.playSound(null, point.x, point.y, point.z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 4.2F, 0.72F - ring * 0.08F);
            }

            // Age counts from launch; the ring deals damage on ages 0 to 42 inclusive while its
            // radius grows.
            int age = t - launch;
            if (age >= 0 && age <= RING_ACTIVE_TICKS) {
                Vec3 ringCenter = runtime.points.get(center);
                // If the stored center is missing (for example after the runtime was replaced),
                // the attack origin is used.
                if (ringCenter == null) {
                    ringCenter = boss.getAttackOrigin();
                }
                double radius = expandingRingRadius(age);
                // Passing the ring index lets damageJumpRing hit each target at most once per
                // ring.
                damageJumpRing(level, boss, ringCenter, radius, ring, runtime, cfg().chaosRingDamage.get().floatValue() * 0.78F);
                if (age == 0) {
                    level.playSound(null, ringCenter.x, ringCenter.y, ringCenter.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 5.0F, 0.72F - ring * 0.07F);
                }
            }
        }

        if (t >= RING_DURATION) {
            finish(boss, 3);
        }
    }

    /**
     * Only fire ticks do damage. Each wave rotates the grid with gridDirection and tests all 25
     * cells against isGridCellDangerous, so the safe cells change from wave to wave.
     */
    private static void tickCollapseGrid(ServerLevel level, BerettaEntity boss, int t) {
        for (int wave = 0; wave < GRID_WAVES; wave++) {
            int fire = GRID_FIRST_FIRE + wave * GRID_FIRE_SPACING;
            int reveal = fire - GRID_TELEGRAPH_TICKS;
            if (t == reveal) {
                level.playSound(null, boss.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 4.8F, 0.78F - wave * 0.06F);
            }

            if (t == fire) {
                Vec3 direction = gridDirection(boss.getAttackDirection(), wave, boss.getAttackSeed());
                for (int x = 0; x < GRID_SIZE; x++) {
                    for (int z = 0; z < GRID_SIZE; z++) {
                        if (!isGridCellDangerous(boss.getAttackSeed(), wave, x, z)) {
                            continue;
                        }
                        Vec3 center = gridCellCenter(boss.getAttackAnchor(), direction, x, z);
                        float damage = cfg().machinaGridDamage.get().floatValue() * (wave == GRID_WAVES - 1 ? 0.72F : 0.58F);
                        // Each dangerous cell is hit as a circle of radius 5.8 * 0.43 = 2.494; the
                        // last wave uses damage 0.72 instead of 0.58.
                        damageArea(level, boss, center, GRID_CELL_SIZE * 0.43D, damage, TensuraDamageTypes.DARKNESS_ELEMENTAL, 0.24D);
                    }
                }
                level.playSound(null, boss.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 5.7F, 0.64F - wave * 0.06F);
            }
        }

        if (t >= GRID_DURATION) {
            finish(boss, 3);
        }
    }

    /**
     * Runtime keys per counter c: dashKey = 500 + 100c holds the dash start, +1 the endpoint, +2
     * the position at the last damage check, and +20 to +23 the four orb positions.
     */
    private static void tickChaosGuard(ServerLevel level, BerettaEntity boss, int t) {
        LivingEntity target = boss.resolveTarget();
        AttackRuntime runtime = runtime(boss);
        if (t == FUSION_SHIELD_START) {
            level.playSound(null, boss.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 5.6F, 0.42F);
        }

        for (int counter = 0; counter < FUSION_COUNTERS; counter++) {
            int fire = FUSION_FIRST_FIRE + counter * FUSION_FIRE_SPACING;
            int warning = fire - FUSION_TELEGRAPH_TICKS;
            int dashEnd = fire + FUSION_DASH_TICKS - 1;
            int dashKey = 500 + counter * 100;

            // The endpoint is fixed at the warning tick from the target's motion then, so the dash
            // commits to that spot 18 ticks ahead.
            if (t == warning && target != null) {
                Vec3 start = boss.position();
                Vec3 endpoint = guardDashEndpoint(start, target, counter, boss.getAttackSeed());
                runtime.points.put(dashKey, start);
                runtime.points.put(dashKey + 1, endpoint);
                level.playSound(null, endpoint.x, endpoint.y, endpoint.z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 4.8F, 0.76F - counter * 0.08F);
            }

            // At fire time the stored endpoint is kept, the start is reset to the boss's current
            // position, and the +2 slot is reset so the first damage segment begins where the dash
            // begins.
            if (t == fire) {
                Vec3 start = boss.position();
                Vec3 endpoint = runtime.points.get(dashKey + 1);
                if (endpoint == null && target != null) {
                    endpoint = guardDashEndpoint(start, target, counter, boss.getAttackSeed());
                }
                if (endpoint != null) {
                    runtime.points.put(dashKey, start);
                    runtime.points.put(dashKey + 1, endpoint);
                    runtime.points.put(dashKey + 2, start);
                }
                level.playSound(null, boss.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 4.8F, 0.72F - counter * 0.06F);
            }

            // During ticks fire to fire + 10 the boss's velocity is set each tick toward the
            // endpoint. The segment it covered since the last check is then damaged.
            if (t >= fire && t <= dashEnd) {
                Vec3 endpoint = runtime.points.get(dashKey + 1);
                if (endpoint != null) {
                    Vec3 current = boss.position();
                    Vec3 previous = runtime.points.getOrDefault(dashKey + 2, current);
                    Vec3 horizontal = endpoint.subtract(current);
                    Vec3 horizontalVelocity = new Vec3(horizontal.x, 0.0D, horizontal.z);
                    // Example at the fire tick with 12 blocks left: ticksLeft = 11, progress 0,
                    // burst 0.88, speed = 12 / 11 * 0.88 ≈ 0.96. The burst factor peaks at 1.12
                    // mid-dash. Speed is clamped to 0.78 to 1.40, or to 1.52 on the last counter.
                    int ticksLeft = Math.max(1, dashEnd - t + 1);
                    double horizontalDistance = horizontalVelocity.length();
                    // Within 0.05 blocks horizontally no velocity is set, but the segment is still
                    // checked for hits.
                    if (horizontalDistance > 0.05D) {
                        Vec3 baseDirection = horizontalVelocity.normalize();
                        double progress = (double) (t - fire) / Math.max(1, FUSION_DASH_TICKS - 1);
                        double burstScale = 0.88D + Math.sin(progress * Math.PI) * 0.24D;
                        double speed = Mth.clamp((horizontalDistance / ticksLeft) * burstScale, 0.78D, counter == FUSION_COUNTERS - 1 ? 1.52D : 1.40D);
                        // Only downward vertical motion is kept, so the dash never lifts the boss;
                        // hurtMarked makes the new velocity reach clients.
                        boss.setDeltaMovement(baseDirection.x * speed, Math.min(0.0D, boss.getDeltaMovement().y), baseDirection.z * speed);
                        boss.hurtMarked = true;
                    }
                    damageDashSegment(level, boss, previous, current, counter, runtime, cfg().invertedFusionDamage.get().floatValue() * (counter == FUSION_COUNTERS - 1 ? 0.72F : 0.56F));
                    runtime.points.put(dashKey + 2, current);
                }
            }

            // One tick after the dash, the last stretch is damaged and horizontal motion is
            // stopped.
            if (t == dashEnd + 1) {
                Vec3 current = boss.position();
                Vec3 previous = runtime.points.getOrDefault(dashKey + 2, current);
                damageDashSegment(level, boss, previous, current, counter, runtime, cfg().invertedFusionDamage.get().floatValue() * (counter == FUSION_COUNTERS - 1 ? 0.72F : 0.56F));
                Vec3 motion = boss.getDeltaMovement();
                boss.setDeltaMovement(0.0D, Math.min(0.0D, motion.y), 0.0D);
                boss.hurtMarked = true;
            }

            // Orbs are dropped at the boss's position as it moves along the dash, alternating
            // between two heights, and each explodes at the spot where it was dropped.
            for (int orb = 0; orb < FUSION_ORBS_PER_DASH; orb++) {
                int spawn = fire + 1 + orb * FUSION_ORB_SPAWN_SPACING;
                int explode = spawn + FUSION_ORB_FUSE_TICKS;
                int orbKey = dashKey + 20 + orb;
                if (t == spawn) {
                    Vec3 orbPos = boss.position().add(0.0D, 0.78D + (orb % 2) * 0.18D, 0.0D);
                    runtime.points.put(orbKey, orbPos);
                    level.playSound(null, orbPos.x, orbPos.y, orbPos.z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 2.6F, 0.90F - orb * 0.08F);
                }
                if (t == explode) {
                    Vec3 orbPos = runtime.points.remove(orbKey);
                    if (orbPos != null) {
                        // The last orb of the last counter is larger (4.40) and stronger (0.64);
                        // the rest use 3.35 and 0.44.
                        double radius = counter == FUSION_COUNTERS - 1 && orb == FUSION_ORBS_PER_DASH - 1 ? 4.40D : 3.35D;
                        float damage = cfg().invertedFusionDamage.get().floatValue() * (counter == FUSION_COUNTERS - 1 && orb == FUSION_ORBS_PER_DASH - 1 ? 0.64F : 0.44F);
                        damageArea(level, boss, orbPos, radius, damage, TensuraDamageTypes.DARKNESS_ELEMENTAL, 0.18D);
                        impact(level, orbPos, radius > 4.0D ? 0.72F : 0.48F);
                        level.playSound(null, orbPos.x, orbPos.y, orbPos.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, radius > 4.0D ? 5.8F : 4.2F, radius > 4.0D ? 0.40F : 0.54F);
                    }
                }
            }
        }

        if (t >= FUSION_DURATION) {
            finish(boss, 4);
        }
    }

    /**
     * Spokes rotate around the attack origin. Damage is checked every fourth tick of the active
     * window, so a target standing on a spoke's path may be hit on several checks.
     */
    private static void tickAbyssalGearSweep(ServerLevel level, BerettaEntity boss, int t) {
        if (t == GEAR_TELEGRAPH_TICKS) {
            level.playSound(null, boss.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 5.0F, 0.48F);
        }

        if (t >= GEAR_ACTIVE_START && t <= GEAR_ACTIVE_END && (t - GEAR_ACTIVE_START) % 4 == 0) {
            double rotation = gearRotation(boss.getAttackSeed(), t);
            Vec3 center = boss.getAttackOrigin().add(0.0D, 0.58D, 0.0D);
            for (int spoke = 0; spoke < GEAR_SPOKES; spoke++) {
                // The four spokes are a quarter turn apart; each spans from 2.8 blocks out to
                // GEAR_RADIUS at the height center.y.
                double angle = rotation + Math.PI * 2.0D * spoke / GEAR_SPOKES;
                Vec3 direction = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
                Vec3 start = center.add(direction.scale(2.8D));
                Vec3 end = center.add(direction.scale(GEAR_RADIUS));
                // damageLowSweepLine skips targets whose feet are above the beam, so jumping
                // clears the spokes.
                damageLowSweepLine(level, boss, start, end, center.y, 0.74D, cfg().abyssalGearSweepDamage.get().floatValue() * 0.24F);
            }
            // The sound plays on ticks 32, 56, 80, 104 and 128.
            if (t == GEAR_ACTIVE_START || (t - GEAR_ACTIVE_START) % 24 == 0) {
                level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 4.8F, 0.70F);
            }
        }

        if (t >= GEAR_DURATION) {
            finish(boss, 4);
        }
    }

    /**
     * The length comes from config; with 60 ticks the recharge sound plays at tick 42. The
     * exposure ends through finishCoreExposure rather than finish, after dropping the runtime.
     */
    private static void tickCoreExposure(ServerLevel level, BerettaEntity boss, int t) {
        if (t == 1) {
            level.playSound(null, boss.blockPosition(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.HOSTILE, 6.0F, 0.34F);
            level.playSound(null, boss.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 5.0F, 0.42F);
        }
        if (t == cfg().coreExposeDuration.get() - 18) {
            level.playSound(null, boss.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 5.0F, 0.34F);
        }
        if (t >= cfg().coreExposeDuration.get()) {
            clearRuntime(boss);
            boss.finishCoreExposure();
        }
    }

    /**
     * The combo counts its own ticks from PHASE_TWO_COMBO_START. Laser, orb cascade and cannon add
     * rings; eruption and rings add an orb field; cross, grid and gear sweep add spikes; inverted
     * fusion maps to -1 and gets nothing.
     */
    private static void tickPhaseTwoCombo(ServerLevel level, BerettaEntity boss, LivingEntity target, int primaryAttack, int t) {
        if (target == null || t < PHASE_TWO_COMBO_START) {
            return;
        }

        int local = t - PHASE_TWO_COMBO_START;
        int combo = switch (primaryAttack) {
            case ATTACK_LOW_VOID_LASER, ATTACK_ORB_CASCADE, ATTACK_DARKNESS_CANNON -> 1;
            case ATTACK_MINERAL_ERUPTION, ATTACK_CHAOS_RINGS -> 2;
            case ATTACK_REVERSED_CROSS, ATTACK_MACHINA_GRID, ATTACK_ABYSSAL_GEAR_SWEEP -> 0;
            default -> -1;
        };

        if (combo == 0) {
            tickComboSpikes(level, boss, target, local);
        } else if (combo == 1) {
            tickComboRings(level, boss, target, local);
        } else if (combo == 2) {
            tickComboOrbField(level, boss, target, local);
        }
    }

    /**
     * Four smaller spikes land at local ticks 18, 28, 38 and 48 (attack ticks 42 to 72). Their
     * points sit in runtime keys 1000 to 1003, away from the main spikes' keys 0 to 11.
     */
    private static void tickComboSpikes(ServerLevel level, BerettaEntity boss, LivingEntity target, int local) {
        AttackRuntime runtime = runtime(boss);
        int count = 4;
        for (int i = 0; i < count; i++) {
            int impact = 18 + i * 10;
            int warning = impact - 12;
            int key = 1000 + i;
            if (local == warning) {
                // Index i + 20 gives predictedGroundPoint different jitter from the main spikes 0
                // to 11.
                Vec3 point = predictedGroundPoint(target, i + 20, boss.getAttackSeed());
                runtime.points.put(key, point);
                sendVfx(level, boss, target, ATTACK_MINERAL_ERUPTION, MINERAL_VFX_DURATION, mixSeed(boss.getAttackSeed(), 1700 + i), point);
            }
            if (local == impact) {
                Vec3 point = runtime.points.remove(key);
                // Unlike the main spikes, a missing point is not predicted again; that spike is
                // skipped.
                if (point != null) {
                    damageArea(level, boss, point, 2.10D, cfg().mineralEruptionDamage.get().floatValue() * 0.46F, TensuraDamageTypes.EARTH_ELEMENTAL, 0.54D);
                    level.playSound(null, point.x, point.y, point.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.4F, 0.72F);
                }
            }
        }
    }

    /**
     * Two rings launch at local ticks 18 and 52 (attack ticks 42 and 76), centered where the boss
     * stood at their warning. Their centers use keys 1200 and 1201.
     */
    private static void tickComboRings(ServerLevel level, BerettaEntity boss, LivingEntity target, int local) {
        AttackRuntime runtime = runtime(boss);
        for (int ring = 0; ring < 2; ring++) {
            int launch = 18 + ring * 34;
            int warning = launch - 12;
            int center = 1200 + ring;
            if (local == warning) {
                Vec3 point = boss.position();
                runtime.points.put(center, point);
                sendVfx(level, boss, target, ATTACK_CHAOS_RINGS, RING_VFX_DURATION, mixSeed(boss.getAttackSeed(), 1900 + ring), point);
            }
            int age = local - launch;
            if (age >= 0 && age <= RING_ACTIVE_TICKS) {
                Vec3 ringCenter = runtime.points.get(center);
                // Ring ids 20 and 21 keep these hit keys apart from the primary rings' ids 0 to 4.
                if (ringCenter != null) {
                    damageJumpRing(level, boss, ringCenter, expandingRingRadius(age), 20 + ring, runtime, cfg().chaosRingDamage.get().floatValue() * 0.48F);
                }
            }
        }
    }

    /**
     * Two waves land at local ticks 22 and 52 (attack ticks 46 and 76) around the attack anchor,
     * with their own wave seeds.
     */
    private static void tickComboOrbField(ServerLevel level, BerettaEntity boss, LivingEntity target, int local) {
        Vec3 center = boss.getAttackAnchor();
        for (int wave = 0; wave < 2; wave++) {
            int impact = 22 + wave * 30;
            int warning = impact - 14;
            int waveSeed = mixSeed(boss.getAttackSeed(), 2200 + wave);
            if (local == warning) {
                sendVfx(level, boss, target, ATTACK_DARKNESS_CANNON, CANNON_VFX_DURATION, waveSeed, center);
            }
            if (local == impact) {
                // Only points 0 to 4 are used, which in orbFieldPoint form the outer ring.
                for (int i = 0; i < 5; i++) {
                    Vec3 point = orbFieldPoint(center, waveSeed, i);
                    damageArea(level, boss, point, 2.4D, cfg().darknessCannonDamage.get().floatValue() * 0.34F, TensuraDamageTypes.DARKNESS_ELEMENTAL, 0.12D);
                    impact(level, point, 0.22F);
                }
            }
        }
    }

    /**
     * Takes the target's horizontal velocity, capped at length 1, and multiplies it by a seeded
     * lead of 2 to 4.2. A target moving at 0.2 blocks per tick is therefore led by only 0.4 to
     * 0.84 blocks. The point is then shifted up to 0.9 blocks to either side.
     */
    private static Vec3 predictedGroundPoint(LivingEntity target, int index, int seed) {
        Vec3 velocity = target.getDeltaMovement();
        Vec3 flat = new Vec3(velocity.x, 0.0D, velocity.z);
        if (flat.lengthSqr() > 1.0D) {
            flat = flat.normalize();
        }

        double lead = 2.0D + hash(seed, index * 31 + 7) * 2.2D;
        double side = (hash(seed, index * 47 + 11) - 0.5D) * 1.8D;
        // A near-still target has no heading, so the side offset falls back to the +X axis.
        Vec3 sideVector = flat.lengthSqr() < 0.001D ? new Vec3(1.0D, 0.0D, 0.0D) : side(flat);
        return target.position().add(flat.scale(lead)).add(sideVector.scale(side));
    }

    /**
     * Predicts the target 2.6, 3.1 or 3.6 blocks of motion ahead, aims from the boss at that
     * point, and overshoots it. Example for counter 0 with a still target 8 blocks away: 8 + 5.6 =
     * 13.6, inside the 11.5 to 17.5 clamp. The endpoint keeps the boss's height.
     */
    public static Vec3 guardDashEndpoint(Vec3 bossPos, LivingEntity target, int index, int seed) {
        Vec3 velocity = target.getDeltaMovement();
        Vec3 flatVelocity = new Vec3(velocity.x, 0.0D, velocity.z);
        if (flatVelocity.lengthSqr() > 1.0D) {
            flatVelocity = flatVelocity.normalize();
        }

        double lead = 2.6D + index * 0.5D;
        Vec3 predicted = target.position().add(flatVelocity.scale(lead));
        Vec3 base = new Vec3(predicted.x - bossPos.x, 0.0D, predicted.z - bossPos.z);
        // If the prediction lands on the boss, the dash points toward +Z instead of normalizing a
        // zero vector.
        if (base.lengthSqr() < 0.001D) {
            base = new Vec3(0.0D, 0.0D, 1.0D);
        }
        Vec3 direction = base.normalize();
        double overshoot = 5.6D + index * 0.9D;
        double baseDistance = Math.sqrt(base.lengthSqr());
        double dashDistance = Mth.clamp(baseDistance + overshoot, 11.5D, index == FUSION_COUNTERS - 1 ? 19.0D : 17.5D);

        // Counters 1 and 2 veer 0.65 blocks to opposite sides, and each counter gets up to 0.225
        // blocks more of seeded spread either way.
        double spread = index == 0 ? 0.0D : index == 1 ? 0.65D : -0.65D;
        spread += (hash(seed, 4400 + index) - 0.5D) * 0.45D;
        Vec3 side = side(direction);

        return bossPos.add(direction.scale(dashDistance)).add(side.scale(spread));
    }

    /**
     * Beams 0, 1 and 6 follow the base direction, beam 2 is turned +45 degrees, beam 3 -45
     * degrees, and beams 4 and 5 a quarter turn. The jitter uses a fixed salt, so every beam turns
     * by the same small amount (at most about 0.0275 radians).
     */
    public static Vec3 lowLaserDirection(Vec3 base, int seed, int index) {
        double baseAngle = switch (index) {
            case 0, 1 -> 0.0D;
            case 2 -> Math.PI * 0.25D;
            case 3 -> -Math.PI * 0.25D;
            case 4, 5 -> 1.5707963705062866D;
            default -> 0.0D;
        };
        double tinyJitter = (hash(seed, 91) - 0.5D) * 0.055D;
        return rotate(base, baseAngle + tinyJitter);
    }

    public static Vec3 lowLaserCenter(Vec3 anchor, Vec3 base, int seed, int index) {
        Vec3 forward = flat(base);
        Vec3 side = side(forward);
        return switch (index) {
            case 0 -> anchor.add(side.scale(-5.0D));
            case 1 -> anchor.add(side.scale(5.0D));
            case 2 -> anchor.add(forward.scale(1.8D));
            case 3 -> anchor.subtract(forward.scale(1.8D));
            case 4 -> anchor.add(forward.scale(-3.2D));
            case 5 -> anchor.add(forward.scale(3.2D));
            default -> anchor;
        };
    }

    /**
     * Beams 0 and 1 shift 2.7 blocks, beams 2 and 3 shift 3.2, and later beams 2.4. Even indices
     * move toward side(direction) and odd ones away from it.
     */
    public static Vec3 lowLaserEchoCenter(Vec3 center, Vec3 direction, int index) {
        double offset = index < 2 ? 2.7D : index < 4 ? 3.2D : 2.4D;
        return center.add(side(direction).scale((index & 1) == 0 ? offset : -offset));
    }

    /**
     * Position of orb index after age ticks of flight, clamped to the trip. The orb starts on a
     * 2.2-block circle about 2.8 blocks up and bends through a raised control point swung 1.15
     * radians or more clockwise or counterclockwise by arm parity. It ends exactly at
     * spiralOrbEndpoint because the weave and bob are multiplied by sin(progress * PI), which is
     * zero at both ends.
     */
    public static Vec3 spiralOrbPosition(Vec3 origin, int seed, int index, double age) {
        double progress = Mth.clamp(age / ORB_TRAVEL_TICKS, 0.0D, 1.0D);
        int arm = index % 5;
        int ring = index / 5;
        double seedAngle = hash(seed, 17) * Math.PI * 2.0D;
        double direction = (arm & 1) == 0 ? 1.0D : -1.0D;
        double rawStartAngle = seedAngle + (Math.PI * 2.0D * arm / 5.0D) + ring * 0.16D;
        Vec3 target = spiralOrbEndpoint(origin, seed, index);
        Vec3 start = origin.add(Math.cos(rawStartAngle) * 2.2D, 2.8D + arm * 0.12D, Math.sin(rawStartAngle) * 2.2D);

        double targetRadius = Math.sqrt((target.x - origin.x) * (target.x - origin.x) + (target.z - origin.z) * (target.z - origin.z));
        double controlAngle = rawStartAngle + direction * (1.15D + ring * 0.045D);
        double controlRadius = 5.0D + targetRadius * 0.48D;
        Vec3 control = origin.add(Math.cos(controlAngle) * controlRadius, 10.0D + ring * 0.42D, Math.sin(controlAngle) * controlRadius);

        // Quadratic Bezier from the launch point through the raised control point to the impact point
        double u = 1.0D - progress;
        // At age 17, progress 0.5 gives 0.25 of the start, 0.5 of the control point and 0.25 of
        // the target.
        Vec3 curved = start.scale(u * u)
                .add(control.scale(2.0D * u * progress))
                .add(target.scale(progress * progress));

        Vec3 forwardRing = new Vec3(target.x - start.x, 0.0D, target.z - start.z);
        Vec3 side = forwardRing.lengthSqr() < 0.001D ? new Vec3(1.0D, 0.0D, 0.0D) : side(forwardRing);
        double weave = Math.sin(progress * Math.PI) * Math.sin(progress * Math.PI * 2.0D + arm * 0.9D + ring * 0.32D) * (1.70D + ring * 0.08D);
        Vec3 woven = curved.add(side.scale(weave));
        return woven.add(0.0D, Math.sin(progress * Math.PI * 3.0D + arm) * 0.18D * Math.sin(progress * Math.PI), 0.0D);
    }

    /**
     * Arm = index % 5 spaces orbs 72 degrees apart, and ring = index / 5 twists each later group
     * further and pushes it outward: ring 0 lands 6.6 blocks out and ring 6 lands 6.6 + 6 * 2.72 =
     * 22.92. The finale orbs 35 to 39 instead land at 8.4 + 3.2 * arm, from 8.4 to 21.2.
     */
    public static Vec3 spiralOrbEndpoint(Vec3 origin, int seed, int index) {
        int arm = index % 5;
        int ring = index / 5;
        double seedAngle = hash(seed, 17) * Math.PI * 2.0D;
        double baseAngle = seedAngle + (Math.PI * 2.0D * arm / 5.0D) + ring * 0.52D + ((arm & 1) == 0 ? ring * 0.055D : -ring * 0.055D);
        double radius = 6.6D + ring * 2.72D;
        if (index >= ORB_COUNT - 5) {
            radius = 8.4D + arm * 3.2D;
        }
        return origin.add(Math.cos(baseAngle) * radius, 0.12D, Math.sin(baseAngle) * radius);
    }

    /**
     * Expects the wave seed, not the wave number, and derives waveIndex from it. Index 7 sits 3.2
     * blocks from the center, opposite the base angle. Indices 0 to 4 sit on five spokes 13.5 to
     * 21.5 blocks out. Indices 5 and 6 take two of three slots 120 degrees apart, 6 to 9.6 blocks
     * out.
     */
    public static Vec3 orbFieldPoint(Vec3 center, int seed, int index) {
        int waveIndex = Math.floorMod(seed, CANNON_WAVES);
        double baseAngle = hash(seed, 3) * Math.PI * 2.0D + waveIndex * 0.58D;
        if (index == CANNON_ORBS_PER_WAVE - 1) {
            double level = baseAngle + Math.PI;
            return center.add(Math.cos(level) * 3.2D, 0.0D, Math.sin(level) * 3.2D);
        }
        if (index < 5) {
            double safeAngle = Math.floorMod(seed, 5) * Math.PI * 2.0D / 5.0D;
            double level = baseAngle + Math.PI * 2.0D * index / 5.0D + 0.52D;
            // Nudge orbs out of the safe wedge
            if (Math.abs(Mth.wrapDegrees((float) Math.toDegrees(level - safeAngle))) < 28.0F) {
                // An outer orb within 28 degrees of the seeded safe angle is turned a further 0.72
                // radians, which moves it out of that wedge.
                level += 0.72D;
            }
            double radius = 13.5D + hash(seed, index * 17 + 9) * 8.0D;
            return center.add(Math.cos(level) * radius, 0.0D, Math.sin(level) * radius);
        }

        int floor = index - 5;
        double level = baseAngle + Math.PI * 2.0D * floor / 3.0D + 0.34D;
        double radius = 6.0D + hash(seed, index * 23 + 11) * 3.6D;
        return center.add(Math.cos(level) * radius, 0.0D, Math.sin(level) * radius);
    }

    /**
     * The eight cuts use eight fixed angles around the base direction, in eighths of a half turn.
     * All share one seeded jitter of at most about 0.0275 radians, so the whole cross turns
     * together.
     */
    public static Vec3 riftDirection(Vec3 base, int seed, int index) {
        double baseAngle = switch (index) {
            case 0 -> 0.0D;
            case 1 -> 1.5707963705062866D;
            case 2 -> Math.PI * 0.25D;
            case 3 -> -Math.PI * 0.25D;
            case 4 -> Math.PI * 0.125D;
            case 5 -> -Math.PI * 0.125D;
            case 6 -> Math.PI * 0.375D;
            default -> -Math.PI * 0.375D;
        };
        double tinyJitter = (hash(seed, 404) - 0.5D) * 0.055D;
        return rotate(base, baseAngle + tinyJitter);
    }

    /**
     * Spread is 3.2, 3.85 or 4.5 by index % 3. Cut 0 is offset to one side and cut 2 to the other,
     * cuts 1 and 3 forward and back, cuts 4 and 5 diagonally by 2.4 on each axis, and the finale
     * cuts through the anchor.
     */
    public static Vec3 riftCenter(Vec3 anchor, Vec3 base, int seed, int index) {
        Vec3 forward = flat(base);
        Vec3 side = side(forward);
        double spread = 3.2D + index % 3 * 0.65D;
        return switch (index) {
            case 0 -> anchor.add(side.scale(-spread));
            case 1 -> anchor.add(forward.scale(spread));
            case 2 -> anchor.add(side.scale(spread));
            case 3 -> anchor.subtract(forward.scale(spread));
            case 4 -> anchor.add(forward.scale(2.4D)).add(side.scale(2.4D));
            case 5 -> anchor.add(forward.scale(2.4D)).subtract(side.scale(2.4D));
            default -> anchor;
        };
    }

    /**
     * Echo shift is 2.5, 2.95 or 3.4 blocks by index % 3, toward side(direction) for even cuts and
     * away for odd ones.
     */
    public static Vec3 riftEchoCenter(Vec3 center, Vec3 direction, int index) {
        double offset = 2.5D + (index % 3) * 0.45D;
        return center.add(side(direction).scale((index & 1) == 0 ? offset : -offset));
    }

    /**
     * Negative ages are treated as zero; age 10 gives 2 + 10 * 0.86 = 10.6 blocks.
     */
    public static double expandingRingRadius(double activeAge) {
        return 2.0D + Math.max(0.0D, activeAge) * RING_SPEED;
    }

    /**
     * Lanes are centered on the anchor: lane 0 sits 11.6 blocks to one side and lane 4 11.6 to the
     * other.
     */
    public static Vec3 gridLaneCenter(Vec3 anchor, Vec3 direction, int lane) {
        Vec3 side = side(direction);
        return anchor.add(side.scale((lane - (GRID_LANES - 1) / 2.0D) * GRID_LANE_SPACING));
    }

    /**
     * A lane counts as dangerous whenever it differs from the seeded safe lane for that wave.
     */
    public static boolean isGridLaneDangerous(int seed, int waveIndex, int lane) {
        return lane != gridSafeLaneStart(seed, waveIndex);
    }

    /**
     * Cell (2, 2) is the anchor; other cells step 5.8 blocks along the side and forward axes, out
     * to 11.6 blocks either way.
     */
    public static Vec3 gridCellCenter(Vec3 anchor, Vec3 direction, int x, int z) {
        Vec3 forward = flat(direction);
        Vec3 side = side(forward);
        double sideOffset = (x - (GRID_SIZE - 1) / 2.0D) * GRID_CELL_SIZE;
        double forwardOffset = (z - (GRID_SIZE - 1) / 2.0D) * GRID_CELL_SIZE;
        return anchor.add(side.scale(sideOffset)).add(forward.scale(forwardOffset));
    }

    /**
     * safe is a seeded index 0 to 4. Wave 0 keeps column x == safe clear, plus the middle row
     * within 2 of it. Wave 2 does the same with x and z swapped. Waves 1 and 3 keep a diagonal
     * band 3 cells wide clear, in mirrored orientations. Wave 4 keeps the middle row and column
     * and two opposite corners clear. Example for wave 0 with safe 1: (1, z) for every z and
     * (0..3, 2) are clear, and (4, 2) is dangerous.
     */
    public static boolean isGridCellDangerous(int seed, int waveIndex, int x, int z) {
        int safe = Math.floorMod(mixSeed(seed, 3100 + waveIndex), GRID_SIZE);
        int mirroredX = waveIndex % 2 == 0 ? x : (GRID_SIZE - 1) - x;
        int mirroredZ = waveIndex % 3 == 0 ? z : (GRID_SIZE - 1) - z;
        boolean safeCell = switch (waveIndex) {
            case 0 -> x == safe || z == GRID_SIZE / 2 && Math.abs(x - safe) <= 2;
            case 1 -> Math.abs(mirroredX - mirroredZ) <= 1;
            case 2 -> z == safe || x == GRID_SIZE / 2 && Math.abs(z - safe) <= 2;
            case 3 -> Math.abs((GRID_SIZE - 1 - mirroredX) - mirroredZ) <= 1;
            default -> x == GRID_SIZE / 2 || z == GRID_SIZE / 2 || Math.abs(x - z) == GRID_SIZE - 1;
        };
        if (safeCell) {
            return false;
        }

        // In waves 0 to 3 every cell off the safe pattern is dangerous; in wave 4 only
        // checkerboard cells by parity of x + z + safe, plus the border, are dangerous.
        if (waveIndex < 4) {
            return true;
        }

        return Math.floorMod(x + z + safe, 2) == 0 || x == 0 || x == GRID_SIZE - 1 || z == 0 || z == GRID_SIZE - 1;
    }

    /**
     * The result is 0 to 3, since the modulus is GRID_LANES - 1.
     */
    public static int gridSafeLaneStart(int seed, int waveIndex) {
        return Math.floorMod(mixSeed(seed, 2900 + waveIndex), GRID_LANES - 1);
    }

    /**
     * Wave 1 is turned a quarter turn, waves 2 and 4 about +45 degrees and wave 3 -45 degrees, and
     * wave 0 keeps the base. One seeded jitter of up to 0.09 radians applies to all waves.
     */
    public static Vec3 gridDirection(Vec3 base, int waveIndex, int seed) {
        Vec3 direction = flat(base);
        double tinyJitter = (hash(seed, 903) - 0.5D) * 0.18D;
        return switch (waveIndex) {
            case 1 -> rotate(direction, 1.5707963705062866D + tinyJitter);
            case 2 -> rotate(direction, Math.PI * 0.25D + tinyJitter);
            case 3 -> rotate(direction, -Math.PI * 0.25D + tinyJitter);
            case 4 -> rotate(direction, 0.7853981852531433D + tinyJitter);
            default -> rotate(direction, tinyJitter);
        };
    }

    /**
     * Angle grows 0.034 radians per tick after tick 32 and wobbles by up to 0.10 radians, offset
     * by the seed. Example at tick 56: local 24 gives 0.816 + sin(1.08) * 0.10 ≈ 0.904, plus seed
     * * 0.00017.
     */
    public static double gearRotation(int seed, double attackTick) {
        double local = Math.max(0.0D, attackTick - GEAR_ACTIVE_START);
        double acceleration = Math.sin(local * 0.045D) * 0.10D;
        return seed * 0.00017D + local * GEAR_ROTATION_PER_TICK + acceleration;
    }

    /**
     * Seeded index 0 to 9 for a counter.
     */
    public static int fusionSafeSpoke(int seed, int counterIndex) {
        return Math.floorMod(mixSeed(seed, 3600 + counterIndex), 10);
    }

    /**
     * Seeded starting angle that grows by 0.41 radians per counter.
     */
    public static double fusionBaseRotation(int seed, int counterIndex) {
        return seed * 0.00013D + counterIndex * 0.41D;
    }

    /**
     * All payloads carry the same fields: boss id, target id, anchor, the horizontal part of the
     * attack direction, duration and seed. Each is sent to every server player inside a box that
     * reaches vfxSendRange blocks from the anchor on each axis, so a corner of the box reaches
     * farther than the range. An unknown id sends nothing.
     */
    private static void sendVfx(ServerLevel level, BerettaEntity boss, LivingEntity target, int attackId, int duration, int seed, Vec3 anchor) {
        if (target == null) {
            target = boss;
        }
        Vec3 forward = boss.getAttackDirection();
        CustomPacketPayload payload = switch (attackId) {
            case ATTACK_LOW_VOID_LASER -> new BerettaLowVoidLaserPayload(boss.getId(), target.getId(), anchor.x, anchor.y, anchor.z, forward.x, forward.z, duration, seed);
            case ATTACK_ORB_CASCADE -> new BerettaOrbCascadePayload(boss.getId(), target.getId(), anchor.x, anchor.y, anchor.z, forward.x, forward.z, duration, seed);
            case ATTACK_DARKNESS_CANNON -> new BerettaDarknessCannonPayload(boss.getId(), target.getId(), anchor.x, anchor.y, anchor.z, forward.x, forward.z, duration, seed);
            case ATTACK_MINERAL_ERUPTION -> new BerettaMineralEruptionPayload(boss.getId(), target.getId(), anchor.x, anchor.y, anchor.z, forward.x, forward.z, duration, seed);
            case ATTACK_REVERSED_CROSS -> new BerettaReversedCrossPayload(boss.getId(), target.getId(), anchor.x, anchor.y, anchor.z, forward.x, forward.z, duration, seed);
            case ATTACK_CHAOS_RINGS -> new BerettaChaosRingsPayload(boss.getId(), target.getId(), anchor.x, anchor.y, anchor.z, forward.x, forward.z, duration, seed);
            case ATTACK_MACHINA_GRID -> new BerettaMachinaGridPayload(boss.getId(), target.getId(), anchor.x, anchor.y, anchor.z, forward.x, forward.z, duration, seed);
            case ATTACK_INVERTED_FUSION -> new BerettaInvertedFusionPayload(boss.getId(), target.getId(), anchor.x, anchor.y, anchor.z, forward.x, forward.z, duration, seed);
            case ATTACK_ABYSSAL_GEAR_SWEEP -> new BerettaAbyssalGearSweepPayload(boss.getId(), target.getId(), anchor.x, anchor.y, anchor.z, forward.x, forward.z, duration, seed);
            case ATTACK_CHAOS_CORE_EXPOSURE -> new BerettaChaosCoreExposurePayload(boss.getId(), target.getId(), anchor.x, anchor.y, anchor.z, forward.x, forward.z, duration, seed);
            default -> null;
        };

        if (payload == null) {
            return;
        }

        double range = cfg().vfxSendRange.get();
        AABB area = new AABB(anchor, anchor).inflate(range);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, area)) {
            NetworkManager.sendToPlayer(player, payload);
        }
    }

    /**
     * Core exposure takes its length from config; unknown ids get 60 ticks.
     */
    private static int duration(int attackId) {
        return switch (attackId) {
            case ATTACK_LOW_VOID_LASER -> LOW_LASER_DURATION;
            case ATTACK_ORB_CASCADE -> ORB_DURATION;
            case ATTACK_DARKNESS_CANNON -> CANNON_DURATION;
            case ATTACK_MINERAL_ERUPTION -> MINERAL_DURATION;
            case ATTACK_REVERSED_CROSS -> CROSS_DURATION;
            case ATTACK_CHAOS_RINGS -> RING_DURATION;
            case ATTACK_MACHINA_GRID -> GRID_DURATION;
            case ATTACK_INVERTED_FUSION -> FUSION_DURATION;
            case ATTACK_ABYSSAL_GEAR_SWEEP -> GEAR_DURATION;
            case ATTACK_CHAOS_CORE_EXPOSURE -> cfg().coreExposeDuration.get();
            default -> 60;
        };
    }

    /**
     * direction comes from rotate, which returns a unit vector, so distance is in blocks each way
     * from center.
     */
    private static void damageCenteredLine(ServerLevel level, BerettaEntity boss, Vec3 center, Vec3 direction, double distance, double radius, float damage, ResourceKey<DamageType> damageType) {
        Vec3 start = center.subtract(direction.scale(distance));
        Vec3 end = center.add(direction.scale(distance));
        damageLine(level, boss, start, end, radius, damage, damageType);
    }

    /**
     * The entity search box is padded by radius + 2 only to gather candidates. A hit then needs
     * the target's mid-body within radius plus half its width of the segment: radius 1.34 and
     * width 0.6 give 1.64.
     */
    private static void damageLine(ServerLevel level, BerettaEntity boss, Vec3 start, Vec3 end, double radius, float damage, ResourceKey<DamageType> damageType) {
        AABB area = new AABB(start, end).inflate(radius + 2.0D);
        DamageSource source = source(level, boss, damageType, cfg().barrierBypass.get().floatValue(), cfg().resistanceBypass.get().floatValue());
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, boss::isValidEnemy)) {
            Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
            double hitRadius = radius + target.getBbWidth() * 0.5D;
            if (distanceToSegment(center, start, end) <= hitRadius) {
                hurt(target, source, damage);
            }
        }
    }

    /**
     * Measures from a point 0.8 above center to the target's mid-body, allowing radius plus the
     * full target width. The search box is 2 blocks taller than wide so tall targets are found. A
     * hit target also gets upward velocity when knockUp is positive.
     */
    private static void damageArea(ServerLevel level, BerettaEntity boss, Vec3 center, double radius, float damage, ResourceKey<DamageType> damageType, double knockUp) {
        DamageSource source = source(level, boss, damageType, cfg().barrierBypass.get().floatValue(), cfg().resistanceBypass.get().floatValue());
        AABB area = new AABB(center, center).inflate(radius, radius + 2.0D, radius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, boss::isValidEnemy)) {
            Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
            double hitRange = radius + target.getBbWidth();
            if (targetCenter.distanceTo(center.add(0.0D, 0.8D, 0.0D)) <= hitRange) {
                hurt(target, source, damage);
                if (knockUp > 0.0D) {
                    target.setDeltaMovement(target.getDeltaMovement().add(0.0D, knockUp, 0.0D));
                    // hurtMarked makes the changed velocity reach the client.
                    target.hurtMarked = true;
                }
            }
        }
    }

    /**
     * Hits only targets near the ring's edge: with radius 10 and width 0.6 the band is 0.93, so
     * horizontal distances 9.07 to 10.93. Feet must also be at most 0.82 above the center height,
     * so jumping over the edge avoids it. The key index:uuid in ringHits allows one hit per ring
     * per target for the run. Hit targets are pushed outward 0.24 and up 0.12.
     */
    private static void damageJumpRing(ServerLevel level, BerettaEntity boss, Vec3 center, double radius, int index, AttackRuntime runtime, float damage) {
        DamageSource source = source(level, boss, TensuraDamageTypes.DARKNESS_ELEMENTAL, cfg().barrierBypass.get().floatValue(), cfg().resistanceBypass.get().floatValue());
        AABB area = new AABB(center, center).inflate(radius + 2.0D, 3.0D, radius + 2.0D);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, boss::isValidEnemy)) {
            double dx = target.getX() - center.x;
            double dz = target.getZ() - center.z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(distance - radius) <= 0.72D + target.getBbWidth() * 0.35D && target.getBoundingBox().minY <= center.y + 0.82D) {
                String key = index + ":" + target.getUUID();
                if (runtime.ringHits.add(key)) {
                    hurt(target, source, damage);
                    Vec3 push = new Vec3(dx, 0.0D, dz);
                    if (push.lengthSqr() > 0.001D) {
                        target.setDeltaMovement(target.getDeltaMovement().add(push.normalize().scale(0.24D)).add(0.0D, 0.12D, 0.0D));
                        target.hurtMarked = true;
                    }
                }
            }
        }
    }

    /**
     * The segment is raised one block to body height and hits within 1.85 plus half the target
     * width. The key dash:counter:uuid limits each target to one hit per dash. The push follows
     * the dash direction.
     */
    private static void damageDashSegment(ServerLevel level, BerettaEntity boss, Vec3 start, Vec3 end, int counter, AttackRuntime runtime, float damage) {
        AABB area = new AABB(start, end).inflate(2.6D, 2.2D, 2.6D);
        DamageSource source = source(level, boss, TensuraDamageTypes.DARKNESS_ELEMENTAL, cfg().barrierBypass.get().floatValue(), cfg().resistanceBypass.get().floatValue());
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, boss::isValidEnemy)) {
            Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
            if (distanceToSegment(center, start.add(0.0D, 1.0D, 0.0D), end.add(0.0D, 1.0D, 0.0D)) <= 1.85D + target.getBbWidth() * 0.5D) {
                String key = "dash:" + counter + ":" + target.getUUID();
                if (runtime.ringHits.add(key)) {
                    hurt(target, source, damage);
                    Vec3 push = new Vec3(end.x - start.x, 0.0D, end.z - start.z);
                    if (push.lengthSqr() > 0.001D) {
                        target.setDeltaMovement(target.getDeltaMovement().add(push.normalize().scale(0.52D)).add(0.0D, 0.12D, 0.0D));
                        target.hurtMarked = true;
                    }
                }
            }
        }
    }

    /**
     * Targets are projected onto the beam height and must have feet no more than 0.52 above it. No
     * hit key is kept, so a target can be hit on every damage tick it stays on a spoke.
     */
    private static void damageLowSweepLine(ServerLevel level, BerettaEntity boss, Vec3 start, Vec3 end, double beamY, double radius, float damage) {
        AABB area = new AABB(start, end).inflate(radius + 2.0D, 2.0D, radius + 2.0D);
        DamageSource source = source(level, boss, TensuraDamageTypes.DARKNESS_ELEMENTAL, cfg().barrierBypass.get().floatValue(), cfg().resistanceBypass.get().floatValue());
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, boss::isValidEnemy)) {
            if (target.getBoundingBox().minY <= beamY + 0.52D) {
                Vec3 point = new Vec3(target.getX(), beamY, target.getZ());
                if (distanceToSegment(point, start, end) <= radius + target.getBbWidth() * 0.45D) {
                    hurt(target, source, damage);
                }
            }
        }
    }

    /**
     * Same edge-band test as damageJumpRing with a wider band (0.82 plus 0.40 of width) and a
     * higher foot limit (0.95). Hits are keyed guard:wave:uuid and push harder: 0.38 outward and
     * 0.18 up.
     */
    private static void damageGuardShockwave(ServerLevel level, BerettaEntity boss, Vec3 center, double radius, int wave, AttackRuntime runtime, float damage) {
        DamageSource source = source(level, boss, TensuraDamageTypes.DARKNESS_ELEMENTAL, cfg().barrierBypass.get().floatValue(), cfg().resistanceBypass.get().floatValue());
        AABB area = new AABB(center, center).inflate(radius + 2.0D, 3.0D, radius + 2.0D);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, boss::isValidEnemy)) {
            double dx = target.getX() - center.x;
            double dz = target.getZ() - center.z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(distance - radius) <= 0.82D + target.getBbWidth() * 0.40D && target.getBoundingBox().minY <= center.y + 0.95D) {
                String key = "guard:" + wave + ":" + target.getUUID();
                if (runtime.ringHits.add(key)) {
                    hurt(target, source, damage);
                    Vec3 push = new Vec3(dx, 0.0D, dz);
                    if (push.lengthSqr() > 0.001D) {
                        target.setDeltaMovement(target.getDeltaMovement().add(push.normalize().scale(0.38D)).add(0.0D, 0.18D, 0.0D));
                        target.hurtMarked = true;
                    }
                }
            }
        }
    }

    /**
     * Configured bypass levels below 3 (barrier) or 2 (resistance) are raised to those floors, and
     * dodge is bypassed. A source that is not a TensuraDamageSource is returned unchanged.
     */
    private static DamageSource source(ServerLevel level, BerettaEntity boss, ResourceKey<DamageType> damageType, float barrierBypass, float resistanceBypass) {
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, damageType, boss);
        if (source instanceof TensuraDamageSource tensura) {
            source = tensura.tensura$setBarrierBypassLevel(Math.max(3.0F, barrierBypass));
            source = ((TensuraDamageSource) source).tensura$setResistanceBypassLevel(Math.max(2.0F, resistanceBypass));
            source = ((TensuraDamageSource) source).tensura$setDodgeBypass();
        }
        return source;
    }

    /**
     * Zero or negative damage and dead targets are skipped.
     */
    private static void hurt(LivingEntity target, DamageSource source, float damage) {
        if (damage <= 0.0F || !target.isAlive()) {
            return;
        }
        // Clearing invulnerableTime before and after lets several hits in one tick land (several
        // orbs landing together) and leaves no immunity after the hit.
        target.invulnerableTime = 0;
        target.hurt(source, damage);
        target.invulnerableTime = 0;
    }

    /**
     * The wave's size grows with scale: 0.40 gives 4 + 0.40 * 8 = 7.2.
     */
    private static void impact(ServerLevel level, Vec3 point, float scale) {
        TensuraParticleHelper.spawnServerParticles(level, TensuraParticleUtils.getPurpleWave(1.0F, 4.0F + scale * 8.0F, -0.35F, true), point.x, point.y + 0.6D, point.z);
        level.sendParticles(ParticleTypes.PORTAL, point.x, point.y + 0.8D, point.z, 20, 1.2D + scale, 1.0D + scale, 1.2D + scale, 0.20D);
    }

    /**
     * The runtime is dropped first so the next attack starts with empty points and hit keys.
     */
    private static void finish(BerettaEntity boss, int comboDelay) {
        clearRuntime(boss);
        boss.finishAttack(comboDelay);
    }

    /**
     * A stored runtime is replaced when its attack id or seed no longer matches the entity, so
     * stale points and hit keys never carry over into a new attack.
     */
    private static AttackRuntime runtime(BerettaEntity boss) {
        AttackRuntime runtime = RUNTIMES.get(boss.getUUID());
        if (runtime == null || runtime.attackId != boss.getAttackId() || runtime.seed != boss.getAttackSeed()) {
            runtime = new AttackRuntime(boss.getAttackId(), boss.getAttackSeed());
            RUNTIMES.put(boss.getUUID(), runtime);
        }
        return runtime;
    }

    /**
     * Null-tolerant; removing an absent entry does nothing.
     */
    public static void clearRuntime(BerettaEntity boss) {
        if (boss != null) {
            RUNTIMES.remove(boss.getUUID());
        }
    }

    /**
     * A horizontal vector too short to normalize becomes +Z, so callers always get a unit heading.
     */
    private static Vec3 flat(Vec3 input) {
        Vec3 flat = new Vec3(input.x, 0.0D, input.z);
        return flat.lengthSqr() < 0.0001D ? new Vec3(0.0D, 0.0D, 1.0D) : flat.normalize();
    }

    /**
     * Turns the flattened vector in the XZ plane: (0, 0, 1) turned by a quarter turn becomes (-1,
     * 0, 0).
     */
    private static Vec3 rotate(Vec3 input, double radians) {
        Vec3 flat = flat(input);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(flat.x * cos - flat.z * sin, 0.0D, flat.x * sin + flat.z * cos).normalize();
    }

    /**
     * Equals rotate by a positive quarter turn: +Z gives -X.
     */
    private static Vec3 side(Vec3 input) {
        Vec3 flat = flat(input);
        return new Vec3(-flat.z, 0.0D, flat.x);
    }

    /**
     * Projects the point onto the segment and clamps the projection to the ends. Example: point
     * (5, 0, 3) against (0, 0, 0) to (10, 0, 0) projects to the midpoint, giving 3. A zero-length
     * segment falls back to the distance to start.
     */
    private static double distanceToSegment(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSq = segment.lengthSqr();
        if (lengthSq < 0.0001D) {
            return point.distanceTo(start);
        }
        double t = point.subtract(start).dot(segment) / lengthSq;
        t = Math.max(0.0D, Math.min(1.0D, t));
        return point.distanceTo(start.add(segment.scale(t)));
    }

    // Deterministic integer mixing so server and client derive identical patterns from a seed
    private static int mixSeed(int seed, int salt) {
        // The multiplications overflow and wrap in Java int arithmetic, and the unsigned shifts
        // fold the high bits down into the low ones.
        int value = seed ^ (salt * -1640531527);
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        value ^= value >>> 16;
        return value;
    }

    // Maps the mixed seed to a value in [0, 1]
    public static double hash(int seed, int salt) {
        // The sign bit is cleared before dividing, so 0 and 1 are both reachable; the same seed
        // and salt always give the same value.
        int mixed = mixSeed(seed, salt);
        return (mixed & 0x7FFFFFFF) / (double) Integer.MAX_VALUE;
    }

    /**
     * points holds positions by slot: spikes 0 to 11, ring centers 100 to 104, fusion 500 to 723,
     * combo spikes 1000 to 1003, combo rings 1200 and 1201. ringHits holds one-shot hit keys; the
     * ring, dash and guard formats differ, so they do not collide.
     */
    private static final class AttackRuntime {
        private final int attackId;
        private final int seed;
        private final Map<Integer, Vec3> points = new HashMap<>();
        private final Set<String> ringHits = new HashSet<>();

        private AttackRuntime(int attackId, int seed) {
            this.attackId = attackId;
            this.seed = seed;
        }
    }

    /**
     * Easing helpers: easeOut(0.5) = 1 - 0.5^3 = 0.875 and smoothStep(0.25) ≈ 0.156, with inputs
     * clamped to 0 to 1. This side falls back to +X for a vertical input, whereas the outer side
     * gives -X.
     */
    private static final class BerettaVfxMath {
        private static double easeOut(double value) {
            value = Mth.clamp(value, 0.0D, 1.0D);
            double inv = 1.0D - value;
            return 1.0D - inv * inv * inv;
        }

        private static double smoothStep(double value) {
            value = Mth.clamp(value, 0.0D, 1.0D);
            return value * value * (3.0D - 2.0D * value);
        }

        private static Vec3 side(Vec3 direction) {
            Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);
            if (horizontal.lengthSqr() < 0.0001D) {
                return new Vec3(1.0D, 0.0D, 0.0D);
            }
            horizontal = horizontal.normalize();
            return new Vec3(-horizontal.z, 0.0D, horizontal.x);
        }
    }
}
