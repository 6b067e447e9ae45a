/*
 * Tracks the atomic edict casts seen on the client and turns the newest live one into a snapshot
 * for the renderer. spawn records a cast and activates the render feature. A render-stage listener
 * then runs each frame to prune expired casts and publish the snapshot. When no cast is left, or
 * the world is gone, it clears the snapshot and deactivates the feature. Timing runs on wall-clock
 * milliseconds converted to ticks.
 */
package com.github.prinevo.moreskills.client.fx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class MitamaAtomicEdictVfxClient {
    /**
     * Holds at most two casts, in spawn order.
     */
    private static final List<AtomicCast> CASTS = new ArrayList<>();
    private static boolean initialized;
    /**
     * Volatile because the render-graph passes read it through atomicSnapshot() while render()
     * replaces it.
     */
    private static volatile AtomicRenderSnapshot atomicSnapshot;

    private MitamaAtomicEdictVfxClient() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        MitamaAtomicEdictEntropyFeature.init();
        NeoForge.EVENT_BUS.addListener(MitamaAtomicEdictVfxClient::render);
    }

    public static void spawn(int casterId, double x, double y, double z, float radius, long seed, int durationTicks, int releaseTick) {
        Minecraft minecraft = Minecraft.getInstance();
        // Ignores casts more than 760 blocks from the player; the squared distances are compared
        // so no square root is needed.
        if (minecraft.level == null || minecraft.player == null || minecraft.player.distanceToSqr(x, y, z) > 760.0D * 760.0D) {
            return;
        }
        init();
        // For example, durationTicks 500 becomes 700, and releaseTick 1000 is then clamped to 700
        // - 220 = 480.
        int duration = Math.max(700, durationTicks);
        int release = Mth.clamp(releaseTick, 360, duration - 220);
        CASTS.add(new AtomicCast(new Vec3(x, y, z), Mth.clamp(radius, 14.0F, 190.0F), seed, duration, release, Util.getMillis()));
        // Drops the oldest cast once a third one arrives.
        if (CASTS.size() > 2) {
            CASTS.remove(0);
        }
        MitamaAtomicEdictEntropyFeature.activate();
    }

    private static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            // Leaving the world clears every cast and releases the render graph.
            CASTS.clear();
            atomicSnapshot = null;
            MitamaAtomicEdictEntropyFeature.deactivate();
            return;
        }
        long now = Util.getMillis();
        Iterator<AtomicCast> iterator = CASTS.iterator();
        AtomicRenderSnapshot newest = null;
        // Removes dead casts while iterating; newest ends up as the snapshot of the last live
        // cast, which is the most recent spawn.
        while (iterator.hasNext()) {
            AtomicCast cast = iterator.next();
            if (cast.dead(now)) {
                iterator.remove();
                continue;
            }
            newest = cast.snapshot(now);
        }
        atomicSnapshot = newest;
        if (newest == null) MitamaAtomicEdictEntropyFeature.deactivate();
    }

    static AtomicRenderSnapshot atomicSnapshot() {
        return atomicSnapshot;
    }

    record AtomicRenderSnapshot(double x, double y, double z, float radius, float age, int releaseTick,
            int durationTicks, float chargeLive, float releaseLive, float aftermath, float hold,
            long seed) {
    }

    private static final class AtomicCast {
        private final Vec3 origin;
        private final float radius;
        private final long seed;
        private final int durationTicks;
        private final int releaseTick;
        private final long created;
        private boolean releaseTriggered;

        private AtomicCast(Vec3 origin, float radius, long seed, int durationTicks, int releaseTick,
                long created) {
            this.origin = origin;
            this.radius = radius;
            this.seed = seed;
            this.durationTicks = durationTicks;
            this.releaseTick = releaseTick;
            this.created = created;
        }

        /**
         * A cast lives for 160 ticks past its duration; at 700 ticks it dies once its age exceeds
         * 860.
         */
        private boolean dead(long now) {
            return ageTicks(now) > durationTicks + 160.0D;
        }

        /**
         * Converts elapsed milliseconds to ticks at 50 ms per tick, so 1000 ms gives an age of 20
         * ticks.
         */
        private double ageTicks(long now) {
            return Math.max(0.0D, (now - created) / 50.0D);
        }

        /**
         * Also has a side effect: the first call at or past releaseTick triggers the camera shake
         * once.
         */
        private AtomicRenderSnapshot snapshot(long now) {
            double age = ageTicks(now);
            if (!releaseTriggered && age >= releaseTick) {
                releaseTriggered = true;
                PathsClientState.triggerManualShake(260, 10.5F, 18.0F);
            }
            // With releaseTick 480, the suck phase starts at 456 and the calm phase at 470; charge
            // ramps from 0 at age 0 to 1 at 456, so age 228 gives 0.5.
            float releaseAge = releaseTick;
            float suckStart = releaseAge - 24.0F;
            float calmStart = releaseAge - 10.0F;
            float charge = Mth.clamp((float) (age / Math.max(1.0F, suckStart)), 0.0F, 1.0F);
            float preSuck = smooth(Mth.clamp((float) ((age - suckStart) / Math.max(1.0F, calmStart - suckStart)), 0.0F, 1.0F));
            float release = Mth.clamp((float) ((age - releaseAge) / 54.0D), 0.0F, 1.0F);
            float hold = 1.0F - smooth(Mth.clamp((float) ((age - releaseAge - 42.0D) / 190.0D), 0.0F, 1.0F));
            float fade = 1.0F - smooth(Mth.clamp((float) ((age - durationTicks + 80.0D) / 80.0D), 0.0F, 1.0F));
            // Charge is dimmed by up to 90% across the suck phase and is zero from the calm phase
            // onward. Release ramps up over 54 ticks, and hold starts falling 42 ticks after
            // release.
            float chargeLive = age < calmStart ? smooth(charge) * (1.0F - preSuck * 0.9F) : 0.0F;
            float releaseLive = smooth(release) * hold * fade;
            float aftermath = smooth(Mth.clamp((float) ((age - releaseAge) / 220.0D), 0.0F, 1.0F)) * fade;
            return new AtomicRenderSnapshot(origin.x, origin.y, origin.z, radius, (float) age, releaseTick,
                    durationTicks, chargeLive, releaseLive, aftermath, hold * fade, seed);
        }

        /**
         * Smoothstep, 3t² - 2t³, with the input clamped to 0 to 1; an input of 0.5 gives 0.5 and
         * 0.25 gives 0.15625.
         */
        private static float smooth(float value) {
            float t = Mth.clamp(value, 0.0F, 1.0F);
            return t * t * (3.0F - 2.0F * t);
        }
    }
}
