/*
 * Draws a client-side spell effect around cast points, built from layered translucent and additive
 * geometry. spawn turns a position, radius, seed and two tick timings into an AtomicCast and
 * stores it in a small static list. A NeoForge render-stage listener, registered by init, draws
 * every live cast each frame and prunes expired ones. Each cast builds its seeded layout once in
 * its constructor. Each frame it turns its wall-clock age into phase weights (charge, pre-release
 * dip, release, hold, end fade, aftermath) and passes them to many layer methods. Each layer fills
 * its own position-colour quad buffer from shared primitives (ribbons, billboards, rings, disks,
 * cylinders, spheres, cubes) and submits it straight away.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/*
 * Client-side atomic edict visual effect: tracks active casts, draws their pressure, ribbon,
 * and beam layers each frame, and builds the per-cast particle and strand data.
 */
public final class MitamaAtomicEdictVfxClient {
    /**
     * Live casts in creation order, shared by spawn (which appends and trims) and the render
     * listener (which draws and removes). spawn keeps it at no more than two entries, so index 0
     * is always the oldest cast.
     */
    private static final List<AtomicCast> CASTS = new ArrayList<>();
    /**
     * Guard flag for init: set on the first call so the render listener is added to the event bus
     * only once.
     */
    private static boolean initialized;

    private MitamaAtomicEdictVfxClient() {
    }

    /**
     * Registers render with the NeoForge event bus; nothing is drawn until this has run. The early
     * return makes repeat calls harmless. Without it, a second call would add a second listener
     * and every cast would be drawn twice per frame.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(MitamaAtomicEdictVfxClient::render);
    }

    /**
     * Queues a new cast at a world position after normalising its inputs; it returns silently when
     * there is no client world or player, or when the point is too far from the player. Timing is
     * stored in ticks, but age is measured against Util.getMillis at the moment of the call, so
     * playback runs on wall-clock time from here.
     */
    public static void spawn(
            int casterId,
            double x,
            double y,
            double z,
            float radius,
            long seed,
            int durationTicks,
            int releaseTick
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level or player loaded there is nothing to attach the effect to, and the
        // distance check below would dereference a null player.
        if (minecraft.level == null || minecraft.player == null) return;
        // Squared comparison avoids a square root; a cast more than 760 blocks from the local
        // player is dropped without being stored.
        if (minecraft.player.distanceToSqr(x, y, z) > 760.0 * 760.0) return;

        // Duration is floored at 700 ticks (35 s at 50 ms per tick). Every later timing is derived
        // from it, so a short request still gets the full sequence.
        int duration = Math.max(700, durationTicks);
        // Release is kept at least 360 ticks in and at least 220 ticks before the end. Example:
        // durationTicks 500 and releaseTick 900 become duration 700 and release clamp(900, 360,
        // 480) = 480. Because duration is at least 700, the upper bound is at least 480, so the
        // range is never inverted.
        int release = Mth.clamp(releaseTick, 360, duration - 220);
        // Radius is clamped to 14..190 blocks before the cast precomputes its layout. Several
        // layers rely on this floor: with radius ≥ 14, some min() caps further down always resolve
        // to their constant side.
        CASTS.add(new AtomicCast(new Vec3(x, y, z), Mth.clamp(radius, 14.0F, 190.0F), seed, duration, release, Util.getMillis()));
        // Keeps no more than two casts alive; a third spawn evicts the oldest one whether or not
        // it has finished.
        if (CASTS.size() > 2) CASTS.remove(0);
    }

    /**
     * Frame listener: sets the shared GL state once, draws each live cast through one
     * camera-relative matrix, drops casts that have aged out, then restores the state it changed.
     */
    private static void render(RenderLevelStageEvent event) {
        // The event fires for many stages; drawing only after translucent blocks means the effect
        // blends over water and glass already in the frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Leaving a world discards pending casts, so they do not resume with stale timestamps in
        // the next world.
        if (minecraft.level == null || minecraft.player == null) {
            CASTS.clear();
            return;
        }

        // One timestamp per frame, so every cast and every layer in this frame agree on age.
        long now = Util.getMillis();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        // Blending on and culling off let all quads be seen from both sides regardless of winding.
        // Ribbons and planes are built without caring about vertex order, so culling would hide
        // about half of them.
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        // 515 is OpenGL's GL_LEQUAL, so effect geometry still hides behind nearer world geometry
        // while equal-depth fragments pass.
        RenderSystem.depthFunc(515);
        // Depth writes stay off for the translucent layers so they do not occlude one another. The
        // beam core switches them on briefly and back off.
        RenderSystem.depthMask(false);
        // Position-colour shader, matching the POSITION_COLOR vertex format every buffer in this
        // file is begun with.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        poseStack.pushPose();
        // All vertices are passed in absolute world coordinates. Shifting by the negated camera
        // position turns them into camera-relative positions for the view pose.
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        // Single matrix snapshot reused by every cast and layer; it must be taken after the
        // translate so the camera offset is baked in.
        Matrix4f matrix = poseStack.last().pose();

        // Explicit iterator so expired casts can be removed while iterating without a
        // ConcurrentModificationException.
        Iterator<AtomicCast> iterator = CASTS.iterator();
        while (iterator.hasNext()) {
            AtomicCast cast = iterator.next();
            // Pruning happens here, during drawing, so a cast is removed only on a frame after it
            // has expired, never mid-draw.
            if (cast.dead(now)) {
                iterator.remove();
                continue;
            }
            cast.render(matrix, now);
        }

        // Pops the camera translate and restores depth writes, culling and blending. The default
        // blend function is restored last because cast layers switch between several blend modes.
        poseStack.popPose();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * One cast's state: fixed spawn parameters, seeded arrays of layout data filled once in the
     * constructor, and a flag for the one-shot release trigger. render is the per-frame entry
     * point; everything else is a layer or a geometry helper it calls.
     */
    private static final class AtomicCast {
        /**
         * Element counts for the seeded layout arrays. The hash indices used to fill them are
         * offset in blocks of 1000, and each count stays below 1000 so the blocks do not overlap.
         */
        private static final int RADIAL_STRANDS = 54;
        private static final int ORBIT_STRANDS = 6;
        private static final int RAIN_LINES = 96;
        private static final int SPARKS = 260;
        private static final int CIRCUITS = 44;
        private static final int ASCENT_THREADS = 124;
        private static final int FLOATING_SQUARES = 72;

        private final Vec3 origin;
        private final float radius;
        private final long seed;
        private final int durationTicks;
        private final int releaseTick;
        /**
         * Creation time in milliseconds from Util.getMillis; ageTicks converts the gap to game
         * ticks.
         */
        private final long created;
        private final RadialStrand[] radialStrands = new RadialStrand[RADIAL_STRANDS];
        private final OrbitStrand[] orbitStrands = new OrbitStrand[ORBIT_STRANDS];
        private final RainLine[] rainLines = new RainLine[RAIN_LINES];
        private final float[] sparks = new float[SPARKS];
        private final Circuit[] circuits = new Circuit[CIRCUITS];
        private final AscentThread[] ascentThreads = new AscentThread[ASCENT_THREADS];
        private final FloatingSquare[] floatingSquares = new FloatingSquare[FLOATING_SQUARES];
        /**
         * Set the first frame age reaches releaseTick, so the release trigger fires exactly once
         * per cast.
         */
        private boolean releaseTriggered;

        /**
         * Precomputes every seeded layout value from (seed, index) hashes, so the same seed always
         * produces the same strands, lines, threads, cubes and circuits. Only time-driven motion
         * differs between frames.
         */
        private AtomicCast(Vec3 origin, float radius, long seed, int durationTicks, int releaseTick, long created) {
            this.origin = origin;
            this.radius = radius;
            this.seed = seed;
            this.durationTicks = durationTicks;
            this.releaseTick = releaseTick;
            this.created = created;
            for (int i = 0; i < RADIAL_STRANDS; i++) {
                // Radial strands are spread evenly around the circle (2π/54, about 6.7° apart)
                // plus a hash jitter of ±0.02 rad. The layout therefore stays regular but not
                // perfectly uniform.
                float angle = i * (float) (Math.PI * 2.0) / RADIAL_STRANDS + (hash(seed, 1000 + i) - 0.5F) * 0.04F;
                // Length is radius × (0.91..1.01), so strand tips sit close to the cast radius;
                // renderRadialStrands also caps them at 1.02 × radius.
                float length = radius * (0.96F + (hash(seed, 2000 + i) - 0.5F) * 0.10F);
                float height = 0.42F + hash(seed, 3000 + i) * 1.55F;
                // Delay in 0..0.24 staggers when each strand starts growing as charge rises;
                // growth layers multiply it by about 0.4 before subtracting it from charge.
                float delay = hash(seed, 4000 + i) * 0.24F;
                float kink = hash(seed, 5000 + i);
                radialStrands[i] = new RadialStrand(angle, length, height, delay, kink);
            }
            for (int i = 0; i < ORBIT_STRANDS; i++) {
                // Six orbit helices are spaced 60° apart, each shifted forward by up to 0.42 rad.
                float angle = i * (float) (Math.PI * 2.0) / ORBIT_STRANDS + hash(seed, 6000 + i) * 0.42F;
                float height = 0.55F + hash(seed, 7000 + i) * 1.85F;
                // Orbit speed 0.012..0.019 cycles per tick, later scaled by 0.94, gives one climb
                // every roughly 56..89 ticks.
                float speed = 0.012F + hash(seed, 8000 + i) * 0.007F;
                float size = 0.64F + hash(seed, 9000 + i) * 0.20F;
                orbitStrands[i] = new OrbitStrand(angle, height, speed, size, hash(seed, 10000 + i));
            }
            for (int i = 0; i < RAIN_LINES; i++) {
                float angle = i * (float) (Math.PI * 2.0) / RAIN_LINES + (hash(seed, 11000 + i) - 0.5F) * 0.25F;
                // Rain lines stand at 0.34..1.32 × radius from the centre, so some fall outside
                // the cast radius.
                float dist = radius * (0.34F + hash(seed, 12000 + i) * 0.98F);
                // Stored height is radius × (1.25..3.35); renderFallingDomain multiplies it by
                // 0.42 and caps at 7, and with radius ≥ 14 the cap always wins.
                float height = radius * (1.25F + hash(seed, 13000 + i) * 2.10F);
                float delay = hash(seed, 14000 + i) * 0.66F;
                rainLines[i] = new RainLine(angle, dist, height, delay, hash(seed, 15000 + i));
            }
            // Raw hash values only; renderSparks reads them three at a time as angle, distance and
            // speed inputs.
            for (int i = 0; i < SPARKS; i++) {
                sparks[i] = hash(seed, 16000 + i);
            }
            for (int i = 0; i < ASCENT_THREADS; i++) {
                // Ascent-thread angle, distance and height are kept in the record, but
                // renderAscentThreads places each thread along a radial strand and reads only
                // speed, height and variant.
                float angle = hash(seed, 20000 + i) * (float) (Math.PI * 2.0);
                float dist = radius * (0.18F + hash(seed, 21000 + i) * 0.72F);
                float height = 2.8F + hash(seed, 22000 + i) * 5.8F;
                float speed = 0.006F + hash(seed, 23000 + i) * 0.012F;
                ascentThreads[i] = new AscentThread(angle, dist, height, speed, hash(seed, 24000 + i));
            }
            for (int i = 0; i < FLOATING_SQUARES; i++) {
                float angle = hash(seed, 25000 + i) * (float) (Math.PI * 2.0);
                float dist = radius * (0.18F + hash(seed, 26000 + i) * 0.72F);
                // Cube rise height 1.4..8.2; renderFloatingSquares maps it to 0.82·h + 1.85 and
                // caps the rise at 5.95 blocks.
                float height = 1.4F + hash(seed, 27000 + i) * 6.8F;
                float speed = 0.0045F + hash(seed, 28000 + i) * 0.008F;
                float size = 0.14F + hash(seed, 29000 + i) * 0.42F;
                floatingSquares[i] = new FloatingSquare(angle, dist, height, speed, size, hash(seed, 30000 + i));
            }
            for (int i = 0; i < CIRCUITS; i++) {
                // Circuit scars are spaced 2π/44 apart with a forward shift of up to 0.19 rad, and
                // reach 0.62..1.58 × radius.
                float angle = i * (float) (Math.PI * 2.0) / CIRCUITS + hash(seed, 17000 + i) * 0.19F;
                float dist = radius * (0.62F + hash(seed, 18000 + i) * 0.96F);
                circuits[i] = new Circuit(angle, dist, hash(seed, 19000 + i));
            }
        }

        /**
         * A cast outlives its duration by 160 ticks so the closing halo can finish. Example:
         * duration 700 is removed once age passes 860 ticks, about 43 s after spawn.
         */
        private boolean dead(long now) {
            return ageTicks(now) > durationTicks + 160.0;
        }

        /**
         * Milliseconds since creation divided by 50 gives fractional game ticks, so animation
         * stays smooth between ticks and tracks real time even if the client tick rate stalls. The
         * max(0) clamp keeps a timestamp before creation from producing negative age.
         */
        private double ageTicks(long now) {
            return Math.max(0.0, (now - created) / 50.0);
        }

        /**
         * Turns age into phase weights, fires the one-shot release trigger, then draws the layers
         * in a fixed order and blend mode. Charge-driven layers get chargeLive only and turn
         * themselves off once it reaches 0. Beam layers run only while releaseLive is above 0.001.
         * The closing layers check age themselves.
         */
        private void render(Matrix4f matrix, long now) {
            double age = ageTicks(now);
            float releaseAge = releaseTick;
            // Timeline with releaseTick R: charge builds until R−24, a pre-release dip runs
            // R−24..R−10, nothing is drawn for R−10..R, and the release starts at R. Example R =
            // 480: suck 456, calm 470, release 480.
            float suckStart = releaseAge - 24.0F;
            float calmStart = releaseAge - 10.0F;
            float calmEnd = releaseAge;
            // Linear charge ramp from spawn to suckStart; max(1, …) guards against dividing by
            // zero. Example R = 480: age 228 gives 228 / 456 = 0.5.
            float charge = Mth.clamp((float) (age / Math.max(1.0F, suckStart)), 0.0F, 1.0F);
            // Smoothed 0..1 over the 14 ticks from suckStart to calmStart, used to dim charge
            // layers just before the blank gap. Example: age 463 with R = 480 gives t = 0.5 and
            // smooth(0.5) = 0.5.
            float preSuck = smooth(Mth.clamp((float) ((age - suckStart) / Math.max(1.0F, calmStart - suckStart)), 0.0F, 1.0F));
            // Release ramps from 0 to 1 over the 54 ticks after releaseTick; the beam layers reuse
            // the same 54-tick window for their expansion.
            float release = Mth.clamp((float) ((age - releaseAge) / 54.0), 0.0F, 1.0F);
            // Hold stays at 1 until 42 ticks after release, then eases to 0 over 190 ticks.
            // Example: 137 ticks after release gives t = 0.5 and hold = 0.5.
            float hold = 1.0F - smooth(Mth.clamp((float) ((age - releaseAge - 42.0) / 190.0), 0.0F, 1.0F));
            // End fade is 1 until 80 ticks before durationTicks and reaches 0 exactly at
            // durationTicks. Example duration 700: age 660 gives t = 0.5 and fade 0.5.
            float fade = 1.0F - smooth(Mth.clamp((float) ((age - durationTicks + 80.0) / 80.0), 0.0F, 1.0F));
            // Calls PathsClientState.triggerManualShake once per cast, on the first frame whose
            // age reaches releaseTick. The flag stops later frames from repeating the call. The
            // check sits before the calm return, but that window ends before releaseTick, so the
            // two never meet.
            if (!releaseTriggered && age >= releaseAge) {
                releaseTriggered = true;
                PathsClientState.triggerManualShake(260, 10.5F, 18.0F);
            }
            // The ten ticks just before release draw nothing at all, leaving a blank gap between
            // the charge build-up and the release.
            if (age >= calmStart && age < calmEnd) {
                return;
            }

            double x = origin.x;
            double y = origin.y;
            double z = origin.z;
            // Charge layers see this value, not charge. It is smoothed, dimmed by up to 90% during
            // the pre-release dip, and forced to 0 from calmStart on. Example: charge 1 with
            // preSuck 0.5 gives 1 × (1 − 0.45) = 0.55.
            float chargeLive = age < calmStart ? smooth(charge) * (1.0F - preSuck * 0.90F) : 0.0F;
            // Release strength combines the smoothed 54-tick ramp with the slow hold decay and the
            // end fade, so the beam rises quickly and fades late.
            float releaseLive = smooth(release) * hold * fade;
            // Aftermath rises smoothly over 220 ticks after release and is scaled by fade; it
            // keeps ground and pressure layers faintly lit once the beam is gone.
            float aftermath = smooth(Mth.clamp((float) ((age - releaseAge) / 220.0), 0.0F, 1.0F)) * fade;

            // 770/771 are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA for colour, with GL_ONE and
            // GL_ONE_MINUS_SRC_ALPHA for alpha: ordinary translucency for the soft pressure
            // volumes drawn first.
            RenderSystem.blendFuncSeparate(770, 771, 1, 771);
            renderVioletPressure(matrix, x, y, z, age, chargeLive, aftermath);
            renderGroundBloom(matrix, x, y, z, age, chargeLive, releaseLive, aftermath);
            renderCasterPressureBody(matrix, x, y, z, age, chargeLive, releaseLive, aftermath);
            // Switches to additive colour (GL_SRC_ALPHA, GL_ONE), so the remaining charge layers
            // brighten whatever is already in the frame instead of covering it.
            RenderSystem.blendFuncSeparate(770, 1, 1, 0);
            renderCasterChargeCrown(matrix, x, y, z, age, chargeLive, releaseLive);
            renderCasterFramingVeil(matrix, x, y, z, age, chargeLive, releaseLive);
            // These six layers take only chargeLive and return at once when it is 0, so after
            // calmStart none of them submits any geometry.
            renderRadialStrands(matrix, x, y, z, age, chargeLive);
            renderOrbitStrands(matrix, x, y, z, age, chargeLive);
            renderFallingDomain(matrix, x, y, z, age, chargeLive);
            renderAscentThreads(matrix, x, y, z, age, chargeLive);
            renderFloatingSquares(matrix, x, y, z, age, chargeLive);
            renderCircuitScars(matrix, x, y, z, age, chargeLive);
            renderCircuitGlyphBursts(matrix, x, y, z, age, chargeLive);
            // Sparks take all three weights, so they are the one particle layer that keeps running
            // through and after the release.
            renderSparks(matrix, x, y, z, age, chargeLive, releaseLive, aftermath);

            // Below 0.001 the beam's alpha would round to nothing, so the whole beam block,
            // including its blend and depth changes, is skipped.
            if (releaseLive > 0.001F) {
                RenderSystem.blendFuncSeparate(770, 771, 1, 771);
                // The beam core is drawn with ordinary blending and depth writes on. The additive
                // glow, storm and ring layers drawn after it are then depth-tested against the
                // core's surface.
                RenderSystem.depthMask(true);
                renderExpandingBeamCore(matrix, x, y, z, age, releaseLive);
                // Depth writes go back off and blending back to additive before the glow layers,
                // because they assume the state set up for translucent layers.
                RenderSystem.depthMask(false);
                RenderSystem.blendFuncSeparate(770, 1, 1, 0);
                renderExpandingBeamGlow(matrix, x, y, z, age, releaseLive);
                renderBeamInteriorStorm(matrix, x, y, z, age, releaseLive);
                renderImpactRings(matrix, x, y, z, age, releaseLive, aftermath);
            }
            // Re-asserts additive blending because the beam block may have been skipped. The next
            // three layers then get the same mode whether or not the beam ran.
            RenderSystem.blendFuncSeparate(770, 1, 1, 0);
            renderReleaseBlip(matrix, x, y, z, age, releaseLive);
            renderFinalCasterHalo(matrix, x, y, z, age);
            renderVanishingApotheosis(matrix, x, y, z, age);
        }

        /**
         * Three nested flattened spheres centred above the origin, breathing with charge and
         * lingering with aftermath. The sine pulse has a period of about 114 ticks (2π / 0.055).
         */
        private void renderVioletPressure(Matrix4f matrix, double x, double y, double z, double time, float charge, float aftermath) {
            // With full charge the charge term swings 0.28..0.56; aftermath adds up to 0.44 on
            // top, so the volume is brightest during the aftermath.
            float alpha = charge * (0.42F + 0.14F * (float) Math.sin(time * 0.055)) + aftermath * 0.44F;
            if (alpha <= 0.001F) return;

            // radiusY is smaller than radiusX, so each sphere is a squashed dome. Example radius
            // 40 at full charge: 40.8 wide, 24.0 tall. The three spheres use different spins and
            // rim powers so their crackle patterns drift apart.
            renderSphere(matrix, x, y + radius * 0.34, z, radius * (0.78F + charge * 0.24F), radius * (0.46F + charge * 0.14F), 138, 0, 255, alpha * 0.86F, 10, 96, time * 0.006, 1.0F);
            renderSphere(matrix, x, y + radius * 0.40, z, radius * (1.04F + charge * 0.30F), radius * (0.58F + charge * 0.18F), 96, 0, 255, alpha * 0.34F, 10, 96, -time * 0.004, 1.4F);
            renderSphere(matrix, x, y + radius * 0.26, z, radius * (0.48F + charge * 0.20F), radius * (0.28F + charge * 0.10F), 255, 110, 255, alpha * 0.42F, 8, 72, time * 0.012, 0.9F);
        }

        /**
         * Two concentric ground disks whose size follows build-up progress and release. live is
         * clamped to 1, so a modest release weight (1.65×) already drives them to full strength.
         */
        private void renderGroundBloom(Matrix4f matrix, double x, double y, double z, double time, float charge, float release, float aftermath) {
            float live = Mth.clamp(charge * 0.80F + release * 1.65F + aftermath * 0.52F, 0.0F, 1.0F);
            if (live <= 0.001F) return;
            // Expansion combines time progress towards release (0.22 → 0.58 of radius) with
            // release weight (up to +0.88). Example radius 40 at release with releaseLive 0: (0.22
            // + 0.36) × 40 = 23.2 blocks. releaseTick is at least 360, so the division is never by
            // zero.
            double expansion = radius * (0.22 + smooth((float) Math.min(1.0, time / releaseTick)) * 0.36 + release * 0.88);
            // Each disk is a ring that fades from transparent at its inner edge to its colour at
            // the outer edge; the two rings overlap with different colours and alphas.
            renderFlatDisk(matrix, x, y + 0.025, z, expansion * 0.06, expansion * 0.54, 151, 35, 255, live * 0.28F, 96);
            renderFlatDisk(matrix, x, y + 0.03, z, expansion * 0.22, expansion * 0.76, 255, 82, 245, live * 0.18F, 96);
        }

        /**
         * Draws 54 glowing circuit traces that run outward from the caster over the terrain,
         * zigzag slightly, step up over height changes, sprout side branches and end in vertical
         * towers. Strands appear one by one as charge passes each strand's delay. All quads go
         * into one buffer submitted at the end.
         */
        private void renderRadialStrands(Matrix4f matrix, double x, double y, double z, double time, float charge) {
            if (charge <= 0.001F) return;
            // One buffer per layer; its quads are only uploaded by safeDraw, and only when at
            // least one helper reports writing vertices.
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            // Fast flicker between 0.6 and 1.0 (period about 6.8 ticks) applied to every strand's
            // alpha.
            float pulse = 0.80F + 0.20F * (float) Math.sin(time * 0.92);
            // Alpha saturates early: chargeLive of 0.444 already gives full strength, while growth
            // continues.
            float live = Mth.clamp(charge * 2.25F, 0.0F, 1.0F);
            // Height of the ground under the caster; the first point of every strand starts here,
            // slightly raised, so traces leave from a common base.
            double casterGround = terrainY(x, y, z) + 0.06;
            for (int i = 0; i < radialStrands.length; i++) {
                RadialStrand strand = radialStrands[i];
                // Growth lags charge by delay × 0.42 (at most about 0.10) and completes 0.32
                // later. Example delay 0.2: grow starts at charge 0.084 and is 0.5 at 0.244.
                float grow = smooth(Mth.clamp((charge - strand.delay * 0.42F) / 0.32F, 0.0F, 1.0F));
                if (grow <= 0.001F) continue;
                // Small angular sway (±0.022 rad) with a slow period; strand.kink shifts its phase
                // so strands do not sway in unison.
                double angle = strand.angle + Math.sin(time * 0.010 + strand.kink * 9.0) * 0.022;
                // Side direction is perpendicular to the strand, to its left or right depending on
                // kink; zigzag offsets and branches are measured along it.
                double sideAngle = angle + (strand.kink > 0.5F ? (float) (Math.PI / 2.0) : (float) (-Math.PI / 2.0));
                // Tip distance is capped at 1.02 × radius even when the stored length is longer.
                double maxLen = Math.min(strand.length, radius * 1.02);
                // Traces start 0.17 blocks from the centre so they do not all meet at one point.
                double startR = 0.17;
                double endR = startR + (maxLen - startR) * grow;
                // Skips strands that have grown less than 0.05 blocks, which would produce
                // degenerate segments.
                if (endR <= startR + 0.05) continue;
                // Brightness 5.2 pushes most channels to the 255 clamp, so colours move between
                // saturated hues; violetMix 0.001 barely tints them.
                Color color = rainbow(time, strand.kink + i * 0.037, 1.0F, 5.2F, 0.001F);
                float alpha = Mth.clamp(live * pulse * (0.88F + strand.kink * 0.48F), 0.0F, 1.0F);
                // Base half-width 0.0068..0.0136 blocks; addCircuitRibbon widens its outer glow to
                // 12.6 times this.
                float width = 0.0068F + strand.kink * 0.0068F;

                double lastX = x + Math.cos(angle) * startR;
                double lastZ = z + Math.sin(angle) * startR;
                double lastY = casterGround + 0.02;
                // Each trace is eight straight segments; f runs 0.125..1.0 along the grown length.
                int segments = 8;
                for (int s = 1; s <= segments; s++) {
                    double f = s / (double) segments;
                    double pathR = startR + (endR - startR) * f;
                    double chipUnit = radius * (0.0048 + strand.kink * 0.0082);
                    // The side offset in chipUnits follows s%3 − 1 with the sign flipped on even
                    // steps. For s = 1..8 that gives 0, −1, −1, 0, 1, 1, 0, −1, a stepped zigzag
                    // instead of a straight line.
                    double stepSide = ((s % 3) - 1.0) * chipUnit;
                    if ((s & 1) == 0) stepSide *= -1.0;
                    double px = x + Math.cos(angle) * pathR + Math.cos(sideAngle) * stepSide;
                    double pz = z + Math.sin(angle) * pathR + Math.sin(sideAngle) * stepSide;
                    // Every segment end samples the terrain under it, so traces follow slopes and
                    // steps on the ground.
                    double terrain = terrainY(px, y, pz) + 0.065;
                    // Only the last 22% of a trace (f > 0.78) lifts off the ground. At the tip the
                    // lift is 0.22 × (0.74 + 0.52·height) × grow, about 0.21..0.39 blocks when
                    // fully grown.
                    double lift = Math.max(0.0, f - 0.78) * (0.74 + strand.height * 0.52) * grow;
                    double targetY = terrain + lift;
                    // A height jump of more than 0.42 between points gets a vertical riser plus a
                    // node at the previous point. The horizontal segment that follows then runs at
                    // the new height, so a trace climbs a step instead of cutting diagonally
                    // through it.
                    if (Math.abs(targetY - lastY) > 0.42) {
                        wrote |= addCircuitRibbon(buffer, matrix, lastX, lastY, lastZ, lastX, targetY, lastZ, width, 160, 0, 255, color, alpha, 1.10F);
                        wrote |= addCircuitNode(buffer, matrix, lastX, targetY, lastZ, width * 1.85F, color, alpha * 0.80F);
                    }
                    // Main horizontal run from the previous point to this one, drawn at the new
                    // height.
                    wrote |= addCircuitRibbon(buffer, matrix, lastX, targetY, lastZ, px, targetY, pz, width, 255, 72, 255, color, alpha, 1.18F);
                    // Even steps get a small node, giving four beads per strand.
                    if ((s & 1) == 0) {
                        wrote |= addCircuitNode(buffer, matrix, px, targetY, pz, width * 1.05F, color, alpha * 0.42F);
                    }
                    // Side branches appear where (i + s) is a multiple of 4 and only on the middle
                    // part of the trace, so neighbouring strands branch at different steps. The
                    // branch side alternates with the parity of i + s.
                    if (((i + s) % 4) == 0 && f > 0.18 && f < 0.92) {
                        double branchDir = (((i + s) & 1) == 0) ? 1.0 : -1.0;
                        double branchLen = radius * (0.018 + strand.kink * 0.032) * grow;
                        double bx = px + Math.cos(sideAngle) * branchLen * branchDir;
                        double bz = pz + Math.sin(sideAngle) * branchLen * branchDir;
                        double by = terrainY(bx, y, bz) + 0.075 + lift * 0.48;
                        wrote |= addCircuitRibbon(buffer, matrix, px, targetY, pz, bx, by, bz, width * 0.62F, 255, 176, 255, color, alpha * 0.78F, 0.94F);
                        wrote |= addCircuitNode(buffer, matrix, bx, by, bz, width * 1.24F, color, alpha * 0.62F);
                    }
                    // The tip always gets a vertical tower. Strands with kink above 0.58 also get
                    // one at the penultimate point. Tower height is 0.62 + 0.92·height, about
                    // 1.0..2.4 blocks.
                    if (s == segments || (s == segments - 1 && strand.kink > 0.58F)) {
                        double tower = 0.62 + strand.height * 0.92;
                        wrote |= addCircuitRibbon(buffer, matrix, px, targetY, pz, px, targetY + tower, pz, width * 0.92F, 255, 208, 255, color, alpha * 0.88F, 1.08F);
                        wrote |= addCircuitNode(buffer, matrix, px, targetY + tower, pz, width * 1.95F, color, alpha * 0.72F);
                    }
                    // The current point becomes the start of the next segment; a riser check on
                    // the next step compares against this height.
                    lastX = px;
                    lastZ = pz;
                    lastY = targetY;
                }

                // Above charge 0.58 each strand gets a billboard spark that drifts between 92% and
                // 100% of the tip radius.
                if (charge > 0.58F) {
                    double pulseR = endR * (0.92 + 0.08 * Math.sin(time * 0.16 + i));
                    double px = x + Math.cos(angle) * pulseR;
                    double pz = z + Math.sin(angle) * pulseR;
                    double py = terrainY(px, y, pz) + 0.12;
                    wrote |= addCameraSquare(buffer, matrix, px, py + 0.10, pz, 0.032F + strand.kink * 0.046F, color.r, color.g, color.b, alpha * 0.88F);
                }
            }

            // Uploads the combined quads for all strands in one draw.
            safeDraw(buffer, wrote);
        }

        /**
         * Draws six helical threads climbing around the caster's body. Each helix moves up through
         * a 3.64-block window and fades at both ends, then wraps to the bottom. Consecutive points
         * are joined by three stacked ribbons: a wide violet glow, a white core and a rainbow
         * thread.
         */
        private void renderOrbitStrands(Matrix4f matrix, double x, double y, double z, double time, float charge) {
            if (charge <= 0.001F) return;
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            float live = Mth.clamp(charge * 1.9F, 0.0F, 1.0F);
            float pulse = 0.76F + 0.24F * (float) Math.sin(time * 0.60);
            for (int i = 0; i < orbitStrands.length; i++) {
                OrbitStrand strand = orbitStrands[i];
                Color color = rainbow(time, strand.variant + i * 0.052, 1.0F, 2.85F, 0.012F);
                // Cycle position 0..1; the per-strand offset i/6 plus variant × 0.18 keeps the
                // helices at different heights. The modulo wraps each one back to the bottom.
                double cycle = (time * strand.speed * 0.94 + i / (double) orbitStrands.length + strand.variant * 0.18) % 1.0;
                double bottom = y - 0.18;
                double topLimit = y + 3.46;
                // Helix base climbs from y − 0.18 to y + 3.46. The helix itself spans 1.82 more,
                // so its upper part can go past topLimit, where fadeHigh removes it.
                double baseY = bottom + cycle * 3.64;
                // Helix radius is about 0.58..0.62 blocks with a ±0.04 wobble, hugging the caster.
                double r = 0.44 + strand.size * 0.22 + 0.04 * Math.sin(time * 0.14 + i);
                // Rotation advances 0.108 rad per tick, and each helix is offset by 0.78 rad from
                // the previous one.
                double phase = strand.angle + time * 0.108 + i * 0.78;
                double lastX = 0;
                double lastY = 0;
                double lastZ = 0;
                boolean hasLast = false;
                // 39 sample points over 1.72 turns and 1.82 blocks of height.
                for (int s = 0; s <= 38; s++) {
                    double u = s / 38.0;
                    double py = baseY + u * 1.82;
                    // Fade-in over 0.54 blocks above the bottom and fade-out over 0.66 blocks
                    // below the top; the smaller of the two wins.
                    double fadeLow = Mth.clamp((float) ((py - bottom) / 0.54), 0.0F, 1.0F);
                    double fadeHigh = Mth.clamp((float) ((topLimit - py) / 0.66), 0.0F, 1.0F);
                    double fade = smooth((float) Math.min(fadeLow, fadeHigh));
                    // A fully faded point resets hasLast, so no segment is drawn across the hidden
                    // part and the helix resumes cleanly past it.
                    if (fade <= 0.001) {
                        hasLast = false;
                        continue;
                    }
                    // Even helices wind one way and odd helices the other, so neighbours cross
                    // instead of running parallel.
                    double a = phase + u * (float) (Math.PI * 2.0) * 1.72 * ((i & 1) == 0 ? 1.0 : -1.0);
                    double wobble = 0.034 * Math.sin(time * 0.22 + u * 12.0 + strand.variant * 7.0);
                    double px = x + Math.cos(a) * (r + wobble);
                    double pz = z + Math.sin(a) * (r + wobble);
                    if (hasLast) {
                        float width = 0.0085F + strand.variant * 0.0050F;
                        float alpha = Mth.clamp((float) (live * fade * pulse * 1.36), 0.0F, 1.0F);
                        // Three ribbons share each segment; the small vertical offsets (0.011 and
                        // 0.022) keep the stacked layers from sharing one depth.
                        wrote |= addRibbon(buffer, matrix, lastX, lastY, lastZ, px, py, pz, width * 6.0F, 112, 8, 255, alpha * 0.44F);
                        wrote |= addRibbon(buffer, matrix, lastX, lastY + 0.011, lastZ, px, py + 0.011, pz, width * 1.95F, 255, 225, 255, alpha);
                        wrote |= addRibbon(buffer, matrix, lastX, lastY + 0.022, lastZ, px, py + 0.022, pz, width * 0.72F, color.r, color.g, color.b, alpha);
                    }
                    lastX = px;
                    lastY = py;
                    lastZ = pz;
                    hasLast = true;
                    // Side ticks at sample points 7 and 23; point 39 is out of range, so each
                    // helix gets exactly two.
                    if (s % 16 == 7) {
                        double branchA = a + ((i % 2) == 0 ? (float) (Math.PI / 2.0) : (float) (-Math.PI / 2.0));
                        double bx = px + Math.cos(branchA) * (0.10 + strand.variant * 0.07);
                        double bz = pz + Math.sin(branchA) * (0.10 + strand.variant * 0.07);
                        float branchAlpha = Mth.clamp((float) (live * fade * 0.98F), 0.0F, 1.0F);
                        wrote |= addRibbon(buffer, matrix, px, py, pz, bx, py + 0.026, bz, 0.0055F, 255, 205, 255, branchAlpha);
                    }
                }
            }
            safeDraw(buffer, wrote);
        }

        /**
         * Per-strand layout produced by the constructor. angle and length place the tip, height
         * sets tower and tip lift, delay staggers growth against charge, and kink (0..1) varies
         * side, width, branch length and sway phase. Other layers reuse these strands as anchors.
         */
        private record RadialStrand(float angle, float length, float height, float delay, float kink) {
        }

        /**
         * Per-helix layout: start angle, a height value that is stored but unused by the orbit
         * layer, climb speed, a size that sets the radius, and a variant used for width, colour
         * and phase.
         */
        private record OrbitStrand(float angle, float height, float speed, float size, float variant) {
        }

        /**
         * Per-line layout for the upward streaks in renderFallingDomain: angle and distance place
         * the line, height bounds its climb, and delay and variant offset its cycle, width and
         * colour.
         */
        private record RainLine(float angle, float dist, float height, float delay, float variant) {
        }

        /**
         * Per-thread climb data; renderAscentThreads positions each thread along a radial strand
         * and uses speed, height and variant from here.
         */
        private record AscentThread(float angle, float dist, float height, float speed, float variant) {
        }

        /**
         * Per-cube data: rise height, cycle speed, size and variant drive the floating cubes, and
         * angle feeds their yaw and roll.
         */
        private record FloatingSquare(float angle, float dist, float height, float speed, float size, float variant) {
        }

        /**
         * Circuit scar layout: angle, reach from the centre, and a variant that sets bend, width,
         * colour and whether a post is added.
         */
        private record Circuit(float angle, float dist, float variant) {
        }

        /**
         * 0..255 RGB triple returned by rainbow; alpha is supplied separately at each use.
         */
        private record Color(int r, int g, int b) {
        }

        /**
         * Draws two kinds of rising streaks during charge. Two zigzag lanes stand at the tip of
         * each radial strand and extend upward each cycle, then collapse and grow again. 96 rain
         * lines climb from the ground up to a fixed ceiling. Both kinds use the three-ribbon glow,
         * white and colour stack.
         */
        private void renderFallingDomain(Matrix4f matrix, double x, double y, double z, double time, float charge) {
            if (charge <= 0.001F) {
                return;
            }
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            // Starts only after chargeLive 0.14 and reaches full at 0.96, so streaks come in later
            // than the strands themselves.
            float live = smooth(Mth.clamp((charge - 0.14F) / 0.82F, 0.0F, 1.0F));
            float pulse = 0.84F + 0.16F * (float) Math.sin(time * 0.48D);
            for (int i = 0; i < this.radialStrands.length; i++) {
                RadialStrand strand = this.radialStrands[i];
                // Same growth rule as the radial strands with a slightly smaller delay factor
                // (0.40 instead of 0.42), so lanes appear as their strand reaches out.
                float grow = smooth(Mth.clamp((charge - strand.delay * 0.40F) / 0.32F, 0.0F, 1.0F));
                if (grow <= 0.001F) {
                    continue;
                }
                double baseA = strand.angle + Math.sin(time * 0.010D + strand.kink * 9.0D) * 0.018D;
                // Lane base follows the strand tip (same formula as renderRadialStrands) and
                // breathes between 92.5% and 99.5% of it.
                double endR = (0.17D + (Math.min(strand.length, this.radius * 1.02D) - 0.17D) * grow) * (0.96D + 0.035D * Math.sin(time * 0.055D + i));

                // Two lanes per strand. The hash index steps by 3 per strand, so lanes of
                // different strands never share a hash input.
                for (int lane = 0; lane < 2; lane++) {
                    double laneHash = hash(this.seed, 410_000 + i * 3 + lane);
                    // The two lanes sit on either side of the strand angle, separated by
                    // 0.020..0.050 rad.
                    double a = baseA + (lane - 0.5D) * (0.020D + laneHash * 0.030D);
                    double side = a + (float) (Math.PI / 2.0D);
                    // A further sideways offset of up to ±1.6% of radius, from the same lane hash,
                    // keeps the two lanes from lining up.
                    double px = x + Math.cos(a) * endR + Math.cos(side) * this.radius * (laneHash - 0.5D) * 0.032D;
                    double pz = z + Math.sin(a) * endR + Math.sin(side) * this.radius * (laneHash - 0.5D) * 0.032D;
                    double ground = terrainY(px, y, pz);
                    double bottom = ground + 0.10D;
                    // Lane tops sit 1.38..3.26 radii above the origin; for radius 40 that is about
                    // 55..130 blocks up.
                    double top = y + this.radius * (1.38D + laneHash * 1.88D);
                    // Never less than one block, so a lane on high ground still has a usable
                    // height.
                    double height = Math.max(1.0D, top - bottom);
                    // Each lane repeats every 83..167 ticks, started at its own hash offset.
                    double cycle = (time * (0.006D + laneHash * 0.006D) + laneHash) % 1.0D;
                    // During the first 34% of each cycle the lane extends smoothly from its base.
                    // For the rest of the cycle it stays at full height, then collapses when the
                    // cycle wraps.
                    double riseCut = smooth(Mth.clamp((float) (cycle / 0.34D), 0.0F, 1.0F));
                    // Four zigzag heights at fixed fractions of the lane (about 4%, 30–40%,
                    // 66–78%, 94–104%), all scaled by riseCut so they grow together.
                    double y0 = bottom + height * 0.04D * riseCut;
                    double y1 = bottom + height * (0.30D + laneHash * 0.10D) * riseCut;
                    double y2 = bottom + height * (0.66D + laneHash * 0.12D) * riseCut;
                    double y3 = bottom + height * (0.94D + laneHash * 0.10D) * riseCut;

                    Color c = rainbow(time, strand.kink + laneHash + i * 0.011D, 1.0F, 4.4F, 0.004F);
                    float width = 0.011F + strand.kink * 0.018F;
                    float alpha = Mth.clamp(live * pulse * grow * (1.15F + (float) laneHash * 0.50F), 0.0F, 1.0F);
                    // Wide violet glow legs of the zigzag: out along the side direction, back past
                    // centre, then out along the radial direction.
                    wrote |= addRibbon(buffer, matrix, px, y0, pz, px + Math.cos(side) * this.radius * 0.012D, y1, pz + Math.sin(side) * this.radius * 0.012D, width * 9.0F, 118, 0, 255, alpha * 0.58F);
                    wrote |= addRibbon(buffer, matrix, px + Math.cos(side) * this.radius * 0.012D, y1, pz + Math.sin(side) * this.radius * 0.012D, px - Math.cos(side) * this.radius * 0.016D, y2, pz - Math.sin(side) * this.radius * 0.016D, width * 8.0F, 118, 0, 255, alpha * 0.54F);
                    wrote |= addRibbon(buffer, matrix, px - Math.cos(side) * this.radius * 0.016D, y2, pz - Math.sin(side) * this.radius * 0.016D, px + Math.cos(a) * this.radius * 0.014D, y3, pz + Math.sin(a) * this.radius * 0.014D, width * 7.2F, 118, 0, 255, alpha * 0.50F);
                    // Bright legs over the glow: white, rainbow, then pink, each raised slightly
                    // more (0.018, 0.032, 0.046) so the stack does not share one depth.
                    wrote |= addRibbon(buffer, matrix, px, y0 + 0.018D, pz, px + Math.cos(side) * this.radius * 0.012D, y1 + 0.018D, pz + Math.sin(side) * this.radius * 0.012D, width * 1.7F, 255, 240, 255, alpha);
                    wrote |= addRibbon(buffer, matrix, px + Math.cos(side) * this.radius * 0.012D, y1 + 0.032D, pz + Math.sin(side) * this.radius * 0.012D, px - Math.cos(side) * this.radius * 0.016D, y2 + 0.032D, pz - Math.sin(side) * this.radius * 0.016D, width * 1.45F, c.r, c.g, c.b, alpha);
                    wrote |= addRibbon(buffer, matrix, px - Math.cos(side) * this.radius * 0.016D, y2 + 0.046D, pz - Math.sin(side) * this.radius * 0.016D, px + Math.cos(a) * this.radius * 0.014D, y3 + 0.046D, pz + Math.sin(a) * this.radius * 0.014D, width * 1.18F, 255, 190, 255, alpha * 0.96F);
                }
            }

            // Rain lines appear progressively: each starts once live passes 0.26 × its delay and
            // finishes fading in 0.34 later.
            for (int i = 0; i < this.rainLines.length; i++) {
                RainLine line = this.rainLines[i];
                float appear = smooth(Mth.clamp((live - line.delay * 0.26F) / 0.34F, 0.0F, 1.0F));
                if (appear <= 0.001F) {
                    continue;
                }

                // Rain lines sway ±0.03 rad around their layout angle.
                double a = line.angle + Math.sin(time * 0.012D + line.variant * 9.0D) * 0.030D;
                double px = x + Math.cos(a) * line.dist;
                double pz = z + Math.sin(a) * line.dist;
                double ground = terrainY(px, y, pz) + 0.08D;
                // Climb cycle of 56..100 ticks per line, started at an offset from its delay.
                double cycle = (time * (0.010D + line.variant * 0.008D) + line.delay) % 1.0D;
                // The climb span is min(height × 0.42, 7). With radius ≥ 14, height × 0.42 is at
                // least 7.35, so every line climbs exactly 7 blocks from the ground.
                double y0 = ground + cycle * Math.min(line.height * 0.42D, 7.0D);
                // Streak length is 0.55..1.8 blocks, capped at y + min(2.5·radius, 8.8). With
                // radius ≥ 14 that cap is always 8.8 above the origin.
                double y1 = Math.min(y + Math.min(this.radius * 2.50D, 8.8D), y0 + 0.55D + line.variant * 1.25D);
                // Fades over the first 0.75 blocks above the ground and the last 1.45 blocks below
                // the cap, using whichever is smaller.
                double fade = smooth(Mth.clamp((float) Math.min((y0 - ground) / 0.75D, (y + Math.min(this.radius * 2.50D, 8.8D) - y1) / 1.45D), 0.0F, 1.0F));
                if (fade <= 0.001D) {
                    continue;
                }

                Color c = rainbow(time, line.variant + i * 0.013D, 1.0F, 4.1F, 0.006F);
                float width = 0.0048F + line.variant * 0.0068F;
                // Alpha is boosted 2.1× before clamping, so lines are fully opaque for most of
                // their climb.
                float alpha = Mth.clamp((float) (appear * pulse * fade * 2.10D), 0.0F, 1.0F);
                wrote |= addRibbon(buffer, matrix, px, y0, pz, px, y1, pz, width * 6.4F, 118, 0, 255, alpha * 0.40F);
                wrote |= addRibbon(buffer, matrix, px, y0 + 0.012D, pz, px, y1 + 0.012D, pz, width * 1.35F, 255, 238, 255, alpha);
                wrote |= addRibbon(buffer, matrix, px, y0 + 0.024D, pz, px, y1 + 0.024D, pz, width * 0.55F, c.r, c.g, c.b, alpha);
            }

            safeDraw(buffer, wrote);
        }

        /**
         * Draws 44 flat bent traces on a fixed plane just above the origin height, each with a
         * glow underlay, a colour and pink core, a mid-point node and, for even indices, a short
         * vertical post. Unlike the radial strands these do not follow the terrain.
         */
        private void renderCircuitScars(Matrix4f matrix, double x, double y, double z, double time, float charge) {
            if (charge <= 0.001F) {
                return;
            }
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            // Appears only after chargeLive 0.24 and is full at 0.96.
            float live = smooth(Mth.clamp((charge - 0.24F) / 0.72F, 0.0F, 1.0F));
            for (int i = 0; i < this.circuits.length; i++) {
                Circuit c = this.circuits[i];
                // Lower saturation (0.8) and a 30% pull towards violet keep the scars more muted
                // than the strands.
                Color color = rainbow(time, c.variant + 0.2D, 0.80F, 1.8F, 0.30F);
                double a = c.angle;
                // Three points along the scar at 24%, 62% and 100% of its reach. The bend (±0.27
                // rad) is applied fully at the tip and 55% at the middle. Example reach 40,
                // variant 0.9: radii 9.6, 24.8, 40, with angle offsets 0.119 and 0.216 rad.
                double r0 = c.dist * 0.24D;
                double r1 = c.dist * 0.62D;
                double r2 = c.dist;
                double bend = (c.variant - 0.5D) * 0.54D;
                double x0 = x + Math.cos(a) * r0;
                double z0 = z + Math.sin(a) * r0;
                double x1 = x + Math.cos(a + bend * 0.55D) * r1;
                double z1 = z + Math.sin(a + bend * 0.55D) * r1;
                double x2 = x + Math.cos(a + bend) * r2;
                double z2 = z + Math.sin(a + bend) * r2;
                // Scars are staggered between four heights 0.011 apart so overlapping traces do
                // not sit at one depth.
                double yy = y + 0.075D + (i % 4) * 0.011D;
                float width = 0.015F + c.variant * 0.020F;

                // Two glow segments first, then two brighter segments 0.01 higher; the inner half
                // takes the rainbow colour and the outer half a fixed pink.
                wrote |= addRibbon(buffer, matrix, x0, yy, z0, x1, yy, z1, width * 3.0F, 128, 20, 255, live * 0.34F);
                wrote |= addRibbon(buffer, matrix, x1, yy, z1, x2, yy, z2, width * 3.0F, 128, 20, 255, live * 0.34F);
                wrote |= addRibbon(buffer, matrix, x0, yy + 0.010D, z0, x1, yy + 0.010D, z1, width, color.r, color.g, color.b, live);
                wrote |= addRibbon(buffer, matrix, x1, yy + 0.010D, z1, x2, yy + 0.010D, z2, width, 255, 155, 255, live * 0.86F);
                wrote |= addCircuitNode(buffer, matrix, x1, yy + 0.012D, z1, width * 1.55F, color, live * 0.56F);

                // Even-indexed scars end in a post 0.22..0.48 blocks tall with a node on top.
                if ((i & 1) == 0) {
                    double by = yy + 0.22D + c.variant * 0.26D;
                    wrote |= addRibbon(buffer, matrix, x2, yy + 0.006D, z2, x2, by, z2, width * 0.62F, 255, 205, 255, live * 0.74F);
                    wrote |= addCircuitNode(buffer, matrix, x2, by, z2, width * 1.16F, color, live * 0.54F);
                }
            }
            safeDraw(buffer, wrote);
        }

        /**
         * Draws 124 thin vertical threads that rise from points along the radial strands and
         * repeat in cycles. Each thread reuses strand i mod 54, so threads only appear where their
         * strand has grown and move outward with it. Each thread is a three-ribbon stack, and even
         * threads get a short parallel twin.
         */
        private void renderAscentThreads(Matrix4f matrix, double x, double y, double z, double time, float charge) {
            if (charge <= 0.001F) {
                return;
            }

            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            // Starts almost immediately (chargeLive 0.035) and is full at about 0.92.
            float live = smooth(Mth.clamp((charge - 0.035F) / 0.88F, 0.0F, 1.0F));
            float pulse = 0.88F + 0.12F * (float) Math.sin(time * 0.72D);

            for (int i = 0; i < this.ascentThreads.length; i++) {
                AscentThread thread = this.ascentThreads[i];
                // Threads wrap round the 54 strands, so most strands carry two or three threads.
                RadialStrand base = this.radialStrands[i % this.radialStrands.length];
                // Same growth rule as the strands (delay × 0.36 over 0.30), so a thread is hidden
                // until its strand starts to grow.
                float baseGrow = smooth(Mth.clamp((charge - base.delay * 0.36F) / 0.30F, 0.0F, 1.0F));
                if (baseGrow <= 0.001F) {
                    continue;
                }

                double baseAngle = base.angle + Math.sin(time * 0.010D + base.kink * 9.0D) * 0.018D;
                double maxLen = Math.min(base.length, this.radius * 1.02D);
                double startR = 0.17D;
                double endR = startR + (maxLen - startR) * baseGrow;
                // A thread sits 12%..96% of the way along its strand, at a position that follows
                // the growing tip.
                double linePos = 0.12D + thread.variant * 0.84D;
                double pathR = startR + (endR - startR) * linePos;
                double sideAngle = baseAngle + (float) (Math.PI / 2.0D);
                // Spread ±4.5% of radius to the side so threads on one strand do not stack.
                double sideSpread = this.radius * (thread.variant - 0.5D) * 0.090D;
                double px = x + Math.cos(baseAngle) * pathR + Math.cos(sideAngle) * sideSpread;
                double pz = z + Math.sin(baseAngle) * pathR + Math.sin(sideAngle) * sideSpread;

                // Cycle speed is 0.72 × 0.006..0.018 per tick, about 77..231 ticks per climb.
                double cycle = (time * (thread.speed * 0.72D) + thread.variant) % 1.0D;
                double ground = terrainY(px, y, pz) + 0.065D;
                // The ceiling is y + min(2.72·radius, 7.15); with radius ≥ 14 it is always 7.15
                // blocks above the origin.
                double topLimit = y + Math.min(this.radius * 2.72D, 7.15D);
                // The base climbs min(height, 6.45) blocks over the cycle, and the top is
                // 0.88..2.8 blocks above it, capped at the ceiling.
                double y0 = ground + cycle * Math.min(thread.height, 6.45D);
                double y1 = Math.min(topLimit, y0 + 0.88D + thread.variant * 1.92D);
                // Fades over the first 0.52 blocks above the ground and the last 1.55 blocks below
                // the ceiling. The 2.8 boost saturates alpha for most of the climb.
                double fadeLow = Mth.clamp((float) ((y0 - ground) / 0.52D), 0.0F, 1.0F);
                double fadeHigh = Mth.clamp((float) ((topLimit - y1) / 1.55D), 0.0F, 1.0F);
                float alpha = Mth.clamp((float) (smooth((float) Math.min(fadeLow, fadeHigh)) * live * pulse * 2.80D), 0.0F, 1.0F);
                if (alpha <= 0.001F) {
                    continue;
                }

                Color color = rainbow(time, thread.variant + i * 0.021D, 1.0F, 4.2F, 0.003F);
                float width = 0.0055F + thread.variant * 0.0074F;
                // Wide violet glow (12.4×), white core and rainbow thread, stacked 0.01 apart.
                wrote |= addRibbon(buffer, matrix, px, y0, pz, px, y1, pz, width * 12.4F, 126, 0, 255, alpha * 0.62F);
                wrote |= addRibbon(buffer, matrix, px, y0 + 0.010D, pz, px, y1 + 0.010D, pz, width * 2.55F, 255, 244, 255, alpha);
                wrote |= addRibbon(buffer, matrix, px, y0 + 0.020D, pz, px, y1 + 0.020D, pz, width * 0.72F, color.r, color.g, color.b, alpha);

                // Even threads get a thinner twin offset sideways by 0.6%..2.6% of radius,
                // starting 0.1 blocks up and capped at the ceiling.
                if ((i & 1) == 0) {
                    double tinyOffset = this.radius * (0.006D + thread.variant * 0.020D);
                    double bx = px + Math.cos(sideAngle) * tinyOffset;
                    double bz = pz + Math.sin(sideAngle) * tinyOffset;
                    wrote |= addRibbon(buffer, matrix, bx, y0 + 0.10D, bz, bx, Math.min(topLimit, y0 + 0.48D + thread.variant * 0.88D), bz, width * 0.66F, 255, 225, 255, alpha * 0.88F);
                }
            }

            safeDraw(buffer, wrote);
        }

        /**
         * Draws 72 small spinning cubes that rise from points along the radial strands, each tied
         * to its ground anchor by a thin tether and a short glow trail. A cube fades in at the
         * start of its cycle and out at the end, and is hidden near an absolute height ceiling.
         */
        private void renderFloatingSquares(Matrix4f matrix, double x, double y, double z, double time, float charge) {
            if (charge <= 0.001F) {
                return;
            }

            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            // Starts at chargeLive 0.07 and is full at 0.87.
            float live = smooth(Mth.clamp((charge - 0.070F) / 0.80F, 0.0F, 1.0F));
            float pulse = 0.86F + 0.14F * (float) Math.sin(time * 0.58D);

            for (int i = 0; i < this.floatingSquares.length; i++) {
                FloatingSquare square = this.floatingSquares[i];
                // Cubes wrap round the 54 strands (i mod 54) and stay hidden until their strand
                // starts to grow.
                RadialStrand base = this.radialStrands[i % this.radialStrands.length];
                float baseGrow = smooth(Mth.clamp((charge - base.delay * 0.36F) / 0.30F, 0.0F, 1.0F));
                if (baseGrow <= 0.001F) {
                    continue;
                }

                // Cycle speed is 0.72 × 0.0045..0.0125 per tick, about 111..309 ticks per rise.
                double cycle = (time * (square.speed * 0.72D) + square.variant) % 1.0D;
                // Fades in over the first 14% of the cycle and out over the last 24%.
                double fadeIn = Mth.clamp((float) (cycle / 0.14D), 0.0F, 1.0F);
                double fadeOut = Mth.clamp((float) ((1.0D - cycle) / 0.24D), 0.0F, 1.0F);
                float alpha = smooth((float) Math.min(fadeIn, fadeOut)) * live;
                if (alpha <= 0.001F) {
                    continue;
                }

                double baseAngle = base.angle + Math.sin(time * 0.010D + base.kink * 9.0D) * 0.018D;
                double maxLen = Math.min(base.length, this.radius * 1.02D);
                double startR = 0.17D;
                double endR = startR + (maxLen - startR) * baseGrow;
                double linePos = 0.14D + square.variant * 0.80D;
                double pathR = startR + (endR - startR) * linePos;
                double sideAngle = baseAngle + (float) (Math.PI / 2.0D);
                // Sideways placement of ±5.25% of radius plus a slow sway of ±1% of radius, phased
                // per cube index.
                double sideDrift = this.radius * (square.variant - 0.5D) * 0.105D + Math.sin(time * 0.020D + i) * this.radius * 0.010D;
                double anchorX = x + Math.cos(baseAngle) * pathR + Math.cos(sideAngle) * sideDrift;
                double anchorZ = z + Math.sin(baseAngle) * pathR + Math.sin(sideAngle) * sideDrift;
                double ground = terrainY(anchorX, y, anchorZ) + 0.070D;
                // Eased rise: quick in the middle of the cycle, slow at both ends.
                double rise = smooth((float) cycle);
                // As it rises, the cube swings slightly off its anchor, by 0.5%..2.3% of radius,
                // turning up to 0.45 rad.
                double px = anchorX + Math.cos(baseAngle + rise * 0.45D) * this.radius * (0.005D + square.variant * 0.018D);
                double pz = anchorZ + Math.sin(baseAngle + rise * 0.45D) * this.radius * (0.005D + square.variant * 0.018D);
                // Rise height is 0.82·height + 1.85 (about 3.0..8.6), capped at 5.95 blocks above
                // the ground under the anchor.
                double py = ground + rise * Math.min(square.height * 0.82D + 1.85D, 5.95D);
                // Hard ceiling 6.25 above the origin. Terrain under an anchor can sit above the
                // origin, so cubes rising there are cut off.
                double topLimit = y + 6.25D;
                if (py > topLimit) {
                    continue;
                }

                // Fades over the last 2.1 blocks below the ceiling; the 3.25 boost saturates alpha
                // elsewhere.
                float heightFade = smooth(Mth.clamp((float) ((topLimit - py) / 2.10D), 0.0F, 1.0F));
                float finalAlpha = Mth.clamp(alpha * heightFade * pulse * 3.25F, 0.0F, 1.0F);
                if (finalAlpha <= 0.001F) {
                    continue;
                }

                // Size breathes between 70% and 94% of its layout size; addAtomicCube then uses
                // 0.58 × size as the half-edge.
                float size = square.size * (0.82F + 0.12F * (float) Math.sin(time * 0.10D + square.variant * 8.0D));
                // Yaw, pitch and roll each turn at their own rate, plus a rise-dependent offset,
                // so each cube tumbles instead of spinning about one axis.
                double yaw = time * (0.038D + square.variant * 0.014D) + square.angle + rise * 0.50D;
                double pitch = time * (0.030D + square.variant * 0.012D) + square.variant * 6.2831855F + rise * 0.42D;
                double roll = -time * (0.032D + square.variant * 0.012D) + square.angle * 0.42D;

                // Thin white tether from the ground anchor up to just under the cube; the next
                // ribbon adds a wider violet trail of up to 0.52 blocks below it.
                wrote |= addRibbon(buffer, matrix, anchorX, ground + 0.020D, anchorZ, px, py - 0.04D, pz, 0.0062F, 255, 236, 255, finalAlpha * 0.92F);
                wrote |= addRibbon(buffer, matrix, px, Math.max(ground + 0.030D, py - 0.52D), pz, px, py - 0.04D, pz, 0.020F + square.variant * 0.010F, 112, 0, 255, finalAlpha * 0.24F);
                wrote |= addAtomicCube(buffer, matrix, px, py, pz, size, yaw, pitch, roll, finalAlpha, i);
            }

            safeDraw(buffer, wrote);
        }

        /**
         * Draws 44 small L-shaped marks that circle the centre slowly and rise in repeating
         * cycles. Each has a pale stub, a violet leg and, on even indices, a vertical tick.
         * Placement comes from two hashes per mark, independent of the layout arrays.
         */
        private void renderCircuitGlyphBursts(Matrix4f matrix, double x, double y, double z, double time, float charge) {
            if (charge <= 0.001F) {
                return;
            }
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            float live = smooth(Mth.clamp((charge - 0.20F) / 0.72F, 0.0F, 1.0F));
            // Fixed count of 44 with its own hash blocks (31 000 and 32 000), so these marks are
            // not tied to the circuit scars despite the equal count.
            for (int i = 0; i < 44; i++) {
                float h = hash(this.seed, 31_000 + i);
                float q = hash(this.seed, 32_000 + i);
                // Orbits at 0.006 rad per tick from a hashed start angle, at 0.18..1.70 radii from
                // the centre.
                double a = h * ((float) Math.PI * 2.0F) + time * 0.006D;
                double d = this.radius * (0.18D + q * 1.52D);
                double px = x + Math.cos(a) * d;
                double pz = z + Math.sin(a) * d;
                // Rises 2.2 radii every 26..50 ticks, starting 0.15 above the origin.
                double py = y + 0.15D + ((time * (0.020D + q * 0.018D) + h) % 1.0D) * this.radius * 2.20D;
                // Fades within 4.6 blocks of y + 2.45·radius. The climb stops 0.25·radius − 0.15
                // below that point, so the fade only shows below radius 19; radius 14 still keeps
                // about 73% alpha at the top.
                float alpha = live * smooth(Mth.clamp((float) ((y + this.radius * 2.45D - py) / 4.60D), 0.0F, 1.0F)) * 0.78F;
                if (alpha <= 0.001F) {
                    continue;
                }

                double side = a + (float) (Math.PI / 2.0D);
                // The mark's size scales with radius, 3.5%..8.5% of it.
                double len = this.radius * (0.035D + h * 0.050D);
                double x1 = px + Math.cos(side) * len;
                double z1 = pz + Math.sin(side) * len;
                double x2 = x1 + Math.cos(a) * len * (0.5D + q);
                double z2 = z1 + Math.sin(a) * len * (0.5D + q);
                // Stub goes sideways, then the leg goes outward and 0.035 up. Even marks add a
                // 0.185-block vertical tick at the end.
                wrote |= addRibbon(buffer, matrix, px, py, pz, x1, py, z1, 0.009F, 255, 208, 255, alpha);
                wrote |= addRibbon(buffer, matrix, x1, py, z1, x2, py + 0.035D, z2, 0.008F, 178, 48, 255, alpha * 0.92F);
                if ((i & 1) == 0) {
                    wrote |= addRibbon(buffer, matrix, x2, py + 0.035D, z2, x2, py + 0.22D, z2, 0.006F, 255, 235, 255, alpha * 0.75F);
                }
            }
            safeDraw(buffer, wrote);
        }

        /**
         * Draws rising spark particles that run through charge, release and aftermath. It reads
         * the 260 stored hashes in triplets, giving 86 sparks. Depending on its index a spark gets
         * a glow square, a tilted trail and a pair of spinning outline squares.
         */
        private void renderSparks(Matrix4f matrix, double x, double y, double z, double time, float charge,
                float release, float aftermath) {
            // Visible whenever any phase is active. With charge or release at 1, live is 1, and
            // aftermath alone gives up to 0.55.
            float live = Mth.clamp(charge + release + aftermath * 0.55F, 0.0F, 1.0F);
            if (live <= 0.001F) {
                return;
            }

            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);

            boolean wrote = false;

            // i steps by 3 and stops while i + 2 < 260, so i runs 0, 3, …, 255: 86 sparks, with
            // the last hash unused.
            for (int i = 0; i + 2 < sparks.length; i += 3) {
                float h0 = sparks[i];
                float h1 = sparks[i + 1];
                float h2 = sparks[i + 2];

                // Each spark orbits at 0.010..0.024 rad per tick from a hashed start angle.
                double a = h0 * 6.2831855F + time * (0.010 + h1 * 0.014);

                // Orbit distance is 0.16..1.98 radii, pulled in to 42% when live is low and
                // reaching 100% at live 1.
                double dist = radius * (0.16 + h1 * 1.82) * (0.42 + live * 0.58);

                // Rise period is about 45..100 ticks, offset per spark.
                double riseCycle = (time * (0.010 + h2 * 0.012) + h0) % 1.0;

                double px = x + Math.cos(a) * dist;
                double pz = z + Math.sin(a) * dist;

                // Rise height grows with charge (1.2 to 3.35 radii). Release adds a per-spark lift
                // of up to 1.55 radii, throwing sparks up when the beam fires.
                double py = y + 0.18
                        + riseCycle * radius * (1.20 + charge * 2.15)
                        + release * h1 * radius * 1.55;

                // Fades out over the last 34% of each rise so a spark does not pop when it wraps
                // to the bottom.
                float fade = smooth(Mth.clamp((float) ((1.0 - riseCycle) / 0.34), 0.0F, 1.0F));

                // Core square half-size 0.028..0.098; its violet glow square is 2.3× larger at 20%
                // alpha.
                float size = 0.028F + h2 * 0.070F;

                Color color = rainbow(time, h0, 1.0F, 2.10F, 0.12F);
                float alpha = Mth.clamp(live * fade * 0.95F, 0.0F, 1.0F);

                // Indices that are multiples of 12 (0, 12, …, 252: 22 sparks) skip the squares and
                // show only their trail or outlines.
                if (i % 12 != 0) {
                    wrote |= addCameraSquare(buffer, matrix, px, py, pz, size * 2.3F, 136, 24, 255, alpha * 0.20F);
                    wrote |= addCameraSquare(buffer, matrix, px, py, pz, size, color.r, color.g, color.b, alpha * 0.82F);
                }

                // (i & 6) == 0 holds when i mod 8 is 0 or 1; among multiples of 3 that is i = 0,
                // 9, 24, 33, …, giving about a quarter of the sparks a trail.
                if ((i & 6) == 0) {
                    // Trail length 0.72..2.47 blocks, longer after release by 2.8% of radius per
                    // unit of release weight. It leans sideways by 0.12..0.36 blocks.
                    double lift = 0.72 + h2 * 1.75 + release * radius * 0.028;
                    double sway = 0.12 + h1 * 0.24;

                    wrote |= addRibbon(
                            buffer,
                            matrix,
                            px,
                            py,
                            pz,
                            px + Math.cos(a + 1.5707963705062866) * sway,
                            py + lift,
                            pz + Math.sin(a + 1.5707963705062866) * sway,
                            0.010F + h0 * 0.012F,
                            color.r,
                            color.g,
                            color.b,
                            alpha * 0.86F);
                }

                // Every sixth spark (i multiple of 18) gets two spinning outline squares while
                // chargeLive is above 0.18.
                if (i % 18 == 0 && charge > 0.18F) {
                    // The outline squares fade by up to 90% as release rises, so they mostly
                    // belong to the charge phase.
                    float squareLive = Mth.clamp(alpha * (1.0F - release * 0.9F), 0.0F, 1.0F);
                    float squareSize = 0.10F + h1 * 0.30F;
                    double spin = time * (0.018 + h2 * 0.030) + h0 * 6.2831855F;

                    wrote |= addOrientedSquareOutline(buffer, matrix, px, py + 0.08, pz, squareSize * 1.55F, spin, 118, 12,
                            255, squareLive * 0.35F);
                    wrote |= addOrientedSquareOutline(buffer, matrix, px, py + 0.08, pz, squareSize, spin + 0.12, 255, 128,
                            255, squareLive * 0.95F);
                }
            }

            safeDraw(buffer, wrote);
        }

        /**
         * Soft ellipsoids hugging the caster's body plus a ground disk at the feet. They draw with
         * ordinary blending and take all three phase weights, so they glow during charge, swell
         * with release and linger in the aftermath.
         */
        private void renderCasterPressureBody(Matrix4f matrix, double x, double y, double z, double time, float charge,
                float release, float aftermath) {
            // Weights are summed with gains above 1 and clamped, so either charge or release alone
            // can bring the body glow to full.
            float live = Mth.clamp(charge * 1.40F + release * 1.35F + aftermath * 0.78F, 0.0F, 1.0F);

            if (live <= 0.001F) {
                return;
            }

            // Quick throb between 0.52 and 1.0 (period about 8.5 ticks); the 1.70 gain then
            // saturates alpha for most of it.
            float pulse = 0.76F + 0.24F * (float) Math.sin(time * 0.74);
            float alpha = Mth.clamp(live * pulse * 1.70F, 0.0F, 1.0F);

            // Tall inner shell centred 1.18 above the feet: 0.76..1.0 wide and 1.34..1.62 tall as
            // charge rises.
            renderSphere(
                    matrix,
                    x,
                    y + 1.18,
                    z,
                    0.76F + charge * 0.24F,
                    1.34F + charge * 0.28F,
                    132,
                    0,
                    255,
                    alpha * 0.32F,
                    8,
                    64,
                    time * 0.018,
                    0.70F);

            // Wider, fainter outer shell spinning the opposite way, so the two crackle patterns
            // slide past each other.
            renderSphere(
                    matrix,
                    x,
                    y + 1.24,
                    z,
                    1.08F + charge * 0.28F,
                    1.56F + charge * 0.30F,
                    82,
                    0,
                    255,
                    alpha * 0.16F,
                    8,
                    64,
                    -time * 0.011,
                    1.20F);

            // Small pink core that grows only with release (0.42 to 0.76 wide).
            renderSphere(
                    matrix,
                    x,
                    y + 0.94,
                    z,
                    0.42F + release * 0.34F,
                    0.40F + release * 0.24F,
                    255,
                    80,
                    255,
                    alpha * 0.28F,
                    8,
                    54,
                    time * 0.030,
                    0.85F);

            // Ground ring at the feet; outer radius 0.9 grows by up to 0.42 with charge and 0.82
            // with release.
            renderFlatDisk(
                    matrix,
                    x,
                    y + 0.045,
                    z,
                    0.18,
                    0.90 + charge * 0.42 + release * 0.82,
                    190,
                    22,
                    255,
                    alpha * 0.20F,
                    96);
        }

        private void renderCasterChargeCrown(Matrix4f matrix, double x, double y, double z, double time, float charge,
                float release) {
            if (release > 0.001F) {
                return;
            }

        }

        private void renderCasterFramingVeil(Matrix4f matrix, double x, double y, double z, double time, float charge,
                float release) {
            if (release > 0.001F) {
                return;
            }

        }

        /**
         * A short flash just after release: two expanding rings above the caster plus 42 vertical
         * pillars. Strength follows a half-sine over 28 ticks multiplied by the release weight. It
         * needs a fresh buffer because it runs outside the beam block.
         */
        private void renderReleaseBlip(Matrix4f matrix, double x, double y, double z, double time, float releaseLive) {
            // t runs 0..1 over the 28 ticks after release and is clamped outside that window, so
            // sin(tπ) is 0 before and after.
            float t = Mth.clamp((float) ((time - releaseTick) / 28.0), 0.0F, 1.0F);
            // Half-sine bell times release weight. Example 14 ticks after release: sin = 1 and
            // releaseLive is about 0.167, so live = 1 × 0.30 = 0.30.
            float live = (float) Math.sin(t * Math.PI) * Mth.clamp(releaseLive * 1.80F, 0.0F, 1.0F);

            if (live <= 0.001F) {
                return;
            }

            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);

            boolean wrote = false;

            // Ring radius grows from 0.55 to 5.8 blocks while its height rises from y + 2.70 to y
            // + 3.18.
            double ring = 0.55 + t * 5.25;
            double yHalo = y + 2.70 + t * 0.48;

            // Bright thin ring first, then a wider violet ring slightly above and outside it at
            // 54% strength.
            wrote |= addHorizontalRing(
                    buffer,
                    matrix,
                    x,
                    yHalo,
                    z,
                    ring * 0.82,
                    ring,
                    0.070F + t * 0.045F,
                    255,
                    226,
                    255,
                    live);

            wrote |= addHorizontalRing(
                    buffer,
                    matrix,
                    x,
                    yHalo + 0.035,
                    z,
                    ring * 0.92,
                    ring * 1.12,
                    0.140F + t * 0.075F,
                    170,
                    24,
                    255,
                    live * 0.54F);

            // 42 pillars rotating together at 0.024 rad per tick, spread over 18%..110% of the
            // current ring radius.
            for (int i = 0; i < 42; i++) {
                float h = hash(seed, 90600 + i);
                double a = i * 6.2831855F / 42.0 + time * 0.024;
                double r = ring * (0.18 + h * 0.92);

                double px = x + Math.cos(a) * r;
                double pz = z + Math.sin(a) * r;

                // Each pillar rises from just above the feet to 3.3..5.3 blocks, with width and
                // alpha from the same hash.
                wrote |= addRibbon(
                        buffer,
                        matrix,
                        px,
                        y + 0.18,
                        pz,
                        px,
                        y + 3.30 + h * 2.00,
                        pz,
                        0.022F + h * 0.018F,
                        255,
                        185,
                        255,
                        live * (0.42F + h * 0.45F));
            }

            safeDraw(buffer, wrote);
        }

        /**
         * A halo over the caster's head for the end of the cast. It fades in from 72 ticks before
         * durationTicks and out between 36 and 94 ticks after it. It uses its own timing rather
         * than the fade weight, so it outlasts the other layers, which reach 0 at durationTicks.
         */
        private void renderFinalCasterHalo(Matrix4f matrix, double x, double y, double z, double time) {
            float start = durationTicks - 72.0F;

            // Fade-in over 18 ticks, full from durationTicks − 54.
            float in = smooth(Mth.clamp((float) ((time - start) / 18.0), 0.0F, 1.0F));
            // Fade-out from durationTicks + 36 to + 94, which is before the cast is removed at +
            // 160.
            float out = 1.0F - smooth(Mth.clamp((float) ((time - durationTicks - 36.0) / 58.0), 0.0F, 1.0F));
            float live = Mth.clamp(in * out, 0.0F, 1.0F);

            if (live <= 0.001F) {
                return;
            }

            // Half-sine over 104 ticks from the start, peaking at durationTicks − 20 and back to 0
            // at + 32.
            float blip = (float) Math
                    .sin(Mth.clamp((float) ((time - start) / 104.0), 0.0F, 1.0F) * Math.PI);

            // Alpha = (0.76 + 1.8·blip) × live, clamped; any blip above about 0.13 saturates it,
            // so the halo is at full alpha for most of its peak.
            float alpha = Mth.clamp((0.76F + blip * 1.80F) * live, 0.0F, 1.0F);

            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);

            boolean wrote = false;

            // Wobble of ±0.035 blocks moves only the third ring's radii, so it shimmers against
            // the two steady rings.
            double wobble = Math.sin(time * 0.080) * 0.035;

            double yHalo = y + 3.12 + blip * 0.22;

            // The halo widens from 1.74 to 2.36 blocks at the blip peak while keeping a
            // 0.105-block band.
            double outer = 1.74 + blip * 0.62;
            double inner = outer - 0.105;

            // Wide violet glow ring spanning 0.28 blocks beyond each edge of the band, under the
            // white and pink rings.
            wrote |= addHorizontalRing(buffer, matrix, x, yHalo, z, inner - 0.28, outer + 0.28, 0.115F, 128, 0, 255,
                    alpha * 0.56F);
            wrote |= addHorizontalRing(buffer, matrix, x, yHalo + 0.020, z, inner, outer, 0.042F, 255, 232, 255, alpha);
            wrote |= addHorizontalRing(buffer, matrix, x, yHalo + 0.045, z, inner + wobble, outer + wobble, 0.020F, 255, 85,
                    255, alpha * 0.98F);

            // Ten pillars orbiting at 0.018 rad per tick, 0.86..2.38 blocks out, each a violet
            // glow plus a white core.
            for (int i = 0; i < 10; i++) {
                float h = hash(seed, 90800 + i);
                double a = i * 6.2831855F / 10.0 + time * 0.018;

                double px = x + Math.cos(a) * (0.86 + h * 1.52);
                double pz = z + Math.sin(a) * (0.86 + h * 1.52);

                // Pillars start 0.35..0.80 above the feet and end just under the halo.
                double y0 = y + 0.35 + h * 0.45;
                double y1 = yHalo - 0.12 + h * 0.22;

                wrote |= addRibbon(
                        buffer,
                        matrix,
                        px,
                        y0,
                        pz,
                        px,
                        y1,
                        pz,
                        0.040F,
                        120,
                        0,
                        255,
                        alpha * 0.34F);

                wrote |= addRibbon(
                        buffer,
                        matrix,
                        px,
                        y0 + 0.018,
                        pz,
                        px,
                        y1 + 0.018,
                        pz,
                        0.010F,
                        255,
                        225,
                        255,
                        alpha * 0.82F);
            }

            safeDraw(buffer, wrote);
        }

        /**
         * A shrinking halo, core and converging threads drawn between 40 and 10 ticks before
         * release. They end just as the blank calm window begins. The first ring buffer is
         * submitted before renderSphere begins its own buffer from the shared Tesselator, and a
         * new buffer is begun for the threads afterwards.
         */
        private void renderVanishingApotheosis(Matrix4f matrix, double x, double y, double z, double time) {
            // Window from releaseTick − 40 to releaseTick − 10; outside it t is clamped and the
            // next check returns.
            float start = releaseTick - 40.0F;
            float end = releaseTick - 10.0F;

            // max(1, …) guards the division, though the window is always 30 ticks.
            float t = Mth.clamp((float) ((time - start) / Math.max(1.0F, end - start)), 0.0F, 1.0F);
            // Ends are excluded so nothing is drawn at zero strength on the first and last frames.
            if (t <= 0.001F || t >= 0.999F) {
                return;
            }

            // pull eases the motion; flash is a half-sine boosted 1.55× and clamped, so it holds
            // at 1 through the middle of the window. Example t = 0.5: pull 0.5, flash 1.
            float pull = smooth(t);
            float flash = Mth.clamp((float) Math.sin(t * Math.PI) * 1.55F, 0.0F, 1.0F);

            // The halo drops from y + 2.46 to y + 1.20 as pull goes 0 → 1.
            double haloY = y + 2.46 - pull * 1.26;
            // Outer radius shrinks from 2.55 to 0.10. Example t = 0.5: outer 1.325, inner 1.145.
            double outer = Mth.lerp(pull, 2.55, 0.10);
            // The inner edge stays at least 0.035 so the ring never inverts when the outer radius
            // becomes tiny.
            double inner = Math.max(0.035, outer - 0.18);

            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;

            wrote |= addHorizontalRing(
                    buffer,
                    matrix,
                    x,
                    haloY,
                    z,
                    Math.max(0.035, inner - 0.46),
                    outer + 0.72,
                    0.180F,
                    130,
                    0,
                    255,
                    flash * 0.86F);

            wrote |= addHorizontalRing(
                    buffer,
                    matrix,
                    x,
                    haloY + 0.034,
                    z,
                    inner,
                    outer,
                    0.060F,
                    255,
                    238,
                    255,
                    Mth.clamp(flash * 2.25F, 0.0F, 1.0F));

            // The ring buffer is submitted here, before renderSphere begins its own buffer below.
            safeDraw(buffer, wrote);
            // Pink glow sphere at chest height that grows with pull while flash sets its alpha.
            renderSphere(
                    matrix,
                    x,
                    y + 1.22,
                    z,
                    0.76F + pull * 0.42F,
                    1.12F + pull * 0.32F,
                    255,
                    110,
                    255,
                    flash * 0.34F,
                    8,
                    54,
                    time * 0.028,
                    0.88F);

            // Fresh buffer for the core billboard, threads and squares; the variable is reassigned
            // rather than reusing the submitted one.
            buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            wrote = false;
            // Bright billboard at the sphere's centre; its size grows with pull but scales with
            // flash, so it shrinks to nothing at the window ends.
            wrote |= addCameraSquare(buffer, matrix, x, y + 1.22, z, (0.26F + pull * 0.48F) * flash, 255, 238, 255,
                    Mth.clamp(flash * 1.90F, 0.0F, 1.0F));

            // 132 threads wrap round the 54 radial strands.
            int total = 132;

            for (int i = 0; i < total; i++) {
                float h = hash(seed, 91000 + i);
                float q = hash(seed, 91100 + i);

                // Thread start points sit along the full strand length regardless of growth, since
                // charge is at or near its peak in this window.
                RadialStrand base = radialStrands[i % radialStrands.length];

                double baseAngle = base.angle + Math.sin(time * 0.010 + base.kink * 9.0) * 0.018;
                double maxLen = Math.min(base.length, radius * 1.02);
                double startR = 0.17;
                // Starts 10%..98% of the way along the strand, offset ±5.5% of radius to the side.
                double pathR = startR + (maxLen - startR) * (0.10 + q * 0.88);

                double sideAngle = baseAngle + 1.5707963705062866;
                double sideOffset = radius * (q - 0.5) * 0.110;
                double sx = x + Math.cos(baseAngle) * pathR + Math.cos(sideAngle) * sideOffset;
                double sz = z + Math.sin(baseAngle) * pathR + Math.sin(sideAngle) * sideOffset;
                // Start height is terrain + 0.08..3.43, so threads begin at mixed heights.
                double sy = terrainY(sx, y, sz) + 0.08 + h * 3.35;

                // Each thread's far end moves from its start (pull 0) to a point 0.02..0.07 blocks
                // from the axis at about y + 1.1 (pull 1), turning by up to 0.35 rad on the way.
                // Every thread collapses into the core.
                double ex = Mth.lerp(pull, sx, x + Math.cos(baseAngle + pull * 0.350) * (0.02 + q * 0.05));
                double ez = Mth.lerp(pull, sz, z + Math.sin(baseAngle + pull * 0.350) * (0.02 + q * 0.05));
                double ey = Mth.lerp(pull, sy, y + 1.08 + h * 0.14);

                Color c = rainbow(time, h + q, 1.0F, 7.2F, 0.001F);
                // Alpha climbs with pull and is clamped; near the end, flash is what fades it out.
                float alpha = Mth.clamp(flash * (0.96F + pull * 0.78F), 0.0F, 1.0F);

                wrote |= addRibbon(
                        buffer,
                        matrix,
                        sx,
                        sy,
                        sz,
                        ex,
                        ey,
                        ez,
                        0.060F + h * 0.030F,
                        125,
                        0,
                        255,
                        alpha * 0.66F);

                wrote |= addRibbon(
                        buffer,
                        matrix,
                        sx,
                        sy + 0.018,
                        sz,
                        ex,
                        ey + 0.018,
                        ez,
                        0.015F + h * 0.009F,
                        255,
                        235,
                        255,
                        alpha);

                wrote |= addRibbon(
                        buffer,
                        matrix,
                        sx,
                        sy + 0.034,
                        sz,
                        ex,
                        ey + 0.034,
                        ez,
                        0.0072F + q * 0.0070F,
                        c.r,
                        c.g,
                        c.b,
                        alpha * 0.94F);

                // Every eighth thread (i = 0, 8, …, 128: 17 of them) gets a tumbling square at its
                // start.
                if ((i & 7) == 0) {
                    wrote |= add3DSquare(
                            buffer,
                            matrix,
                            sx,
                            sy,
                            sz,
                            0.042F + q * 0.046F,
                            time * (0.074 + h * 0.042),
                            time * (0.048 + h * 0.032),
                            -time * (0.040 + q * 0.030),
                            alpha * 0.82F);
                }
            }

            safeDraw(buffer, wrote);
        }

        /**
         * Adds one horizontal annulus of 128 quads between inner and outer radii. The outer edge
         * sits 0.35·thickness above centre at full alpha and the inner edge the same distance
         * below at 26% alpha, giving a shallow cone that fades inward. Returns whether it wrote,
         * for safeDraw.
         */
        private static boolean addHorizontalRing(BufferBuilder buffer, Matrix4f matrix, double x, double y, double z,
                double inner, double outer, float thickness, int red, int green, int blue, float alpha) {
            if (alpha <= 0.0005F || outer <= inner) {
                return false;
            }

            boolean wrote = false;
            // 128 slices keeps the ring smooth even at the multi-block radii used by the halos.
            int slices = 128;

            for (int i = 0; i < slices; i++) {
                double a0 = i * 6.2831855F / slices;
                double a1 = (i + 1) * 6.2831855F / slices;

                // A fixed per-slice brightness ripple between 0.6 and 1.0, independent of time,
                // giving the ring a beaded look.
                float pulse0 = 0.80F + 0.20F * (float) Math.sin(i * 0.38);
                float pulse1 = 0.80F + 0.20F * (float) Math.sin((i + 1) * 0.38);

                // Vertex order inner a0, outer a0, outer a1, inner a1 forms one quad per slice;
                // culling is off, so winding does not matter.
                diskVertex(buffer, matrix, x, y - thickness * 0.35, z, inner, a0, red, green, blue, alpha * 0.26F * pulse0);
                diskVertex(buffer, matrix, x, y + thickness * 0.35, z, outer, a0, red, green, blue, alpha * pulse0);
                diskVertex(buffer, matrix, x, y + thickness * 0.35, z, outer, a1, red, green, blue, alpha * pulse1);
                diskVertex(buffer, matrix, x, y - thickness * 0.35, z, inner, a1, red, green, blue, alpha * 0.26F * pulse1);

                wrote = true;
            }

            return wrote;
        }

        /**
         * Main beam body: a very tall column rooted far below the origin, widening over 54 ticks
         * after release. Built from several filled and noisy cylinders, vertical planes and a
         * shock cloud, with four wide ground disks at the origin. Drawn with ordinary blending and
         * depth writes on, per the caller.
         */
        private void renderExpandingBeamCore(Matrix4f matrix, double x, double y, double z, double time, float live) {
            // Expansion eases 0 → 1 over the same 54 ticks as the release ramp.
            float expansion = smooth(Mth.clamp((float) ((time - releaseTick) / 54.0), 0.0F, 1.0F));
            // Fast throb of 90%..100% (period about 5.2 ticks) applied to the core's radius only;
            // the glow and storm layers recompute the radius without it.
            float blastPulse = 0.90F + 0.10F * (float) Math.sin(time * 1.20);

            // Radius grows from 0.46 to 3.88 radii. Example radius 40: 18.4 blocks at release,
            // 155.2 fully expanded, before the throb.
            double beamRadius = radius * (0.46 + expansion * 3.42) * blastPulse;
            // Height is 30 to 54 radii; radius 40 gives 1200 to 2160 blocks.
            double height = radius * (30.0 + expansion * 24.0);
            // The column starts max(96, 4.25·radius) below the origin (170 blocks for radius 40),
            // so its bottom end is never seen near the cast. The glow and storm methods repeat
            // this geometry and must stay in step with it.
            double baseY = y - Math.max(96.0, radius * 4.25);

            // Gain of 3.65..5.1 before clamping, so the core is fully opaque once live passes
            // about 0.2 to 0.27.
            float alpha = Mth.clamp(live * (3.65F + expansion * 1.45F), 0.0F, 1.0F);

            // Innermost solid violet-to-white column at 92% of the beam radius.
            renderBeamSaturatingPurpleCore(matrix, x, baseY, z, beamRadius * 0.92, height, alpha, time);

            // Two noise-edged columns. The second is wider and uses time + 31 so its wall noise is
            // out of phase with the first.
            renderBeamFilledColumn(matrix, x, baseY - 0.08, z, beamRadius * 0.92, height, alpha, time);
            renderBeamFilledColumn(matrix, x, baseY - 0.22, z, beamRadius * 1.18, height * 0.98, alpha, time + 31.0);
            // Vertical planes through the axis extend past the walls (1.55×), giving the column
            // radial streaks.
            renderBeamCorePlanes(matrix, x, baseY - 0.20, z, beamRadius * 1.55, height * 1.04, alpha, time);

            // Bright outer skin with no inner wall (bottom radius 0). Its edge turbulence grows
            // from 0.035 to 0.11 with expansion.
            renderNoisyCylinder(matrix, x, baseY, z, 0.0, beamRadius * 1.34, height, 255, 230, 255, alpha, 256, time,
                    0.035 + expansion * 0.075);
            // Violet shell with an inner wall at 0.16 and an outer wall at 1.92 of beam radius,
            // much more turbulent (0.18 → 0.44).
            renderNoisyCylinder(matrix, x, baseY + 0.2, z, beamRadius * 0.16, beamRadius * 1.92, height * 0.98, 220, 70,
                    255, alpha * 0.96F, 256, time + 17.0, 0.180 + expansion * 0.260);

            // The shock cloud is centred on the origin height, not the column base.
            renderBeamShockCloud(matrix, x, y, z, beamRadius, height, alpha, time);

            // Four ground disks widening outward: white core to 1.28×, then rings out to 2.15×,
            // 3.35× and 4.75× beam radius. Radius 40 fully expanded reaches about 737 blocks.
            renderFlatDisk(matrix, x, y + 0.018, z, 0.0, beamRadius * 1.28, 255, 238, 255, alpha, 256);
            renderFlatDisk(matrix, x, y + 0.032, z, beamRadius * 0.30, beamRadius * 2.15, 190, 32, 255, alpha * 0.88F, 256);
            renderFlatDisk(matrix, x, y + 0.050, z, beamRadius * 1.10, beamRadius * 3.35, 115, 0, 255, alpha * 0.74F, 256);
            renderFlatDisk(matrix, x, y + 0.068, z, beamRadius * 2.10, beamRadius * 4.75, 100, 0, 255, alpha * 0.34F, 256);
        }

        /**
         * Additive halo around the beam using the same expansion, radius, height and base as the
         * core (without the throb). It adds a wide hollow cylinder, slanted streaks and rotating
         * cross planes.
         */
        private void renderExpandingBeamGlow(Matrix4f matrix, double x, double y, double z, double time, float live) {
            float expansion = smooth(Mth.clamp((float) ((time - releaseTick) / 54.0), 0.0F, 1.0F));
            // Same formula as renderExpandingBeamCore minus blastPulse; changing one without the
            // other would misalign the layers.
            double beamRadius = radius * (0.46 + expansion * 3.42);
            double height = radius * (30.0 + expansion * 24.0);
            double baseY = y - Math.max(96.0, radius * 4.25);
            float alpha = Mth.clamp(live * (1.20F + expansion * 0.60F), 0.0F, 1.0F);

            // Hollow cylinder: outer wall at 2.3× and inner wall at 1.4× beam radius.
            // renderCylinder returns early unless the second radius exceeds the first.
            renderCylinder(matrix, x, baseY, z, beamRadius * 1.40, beamRadius * 2.30, height, 150, 20, 255, alpha * 0.42F, 160);
            renderBeamPurpleOverpressure(matrix, x, baseY, z, beamRadius * 1.60, height, alpha, time);
            renderCrossCore(matrix, x, baseY, z, beamRadius * 0.70, height, alpha, time);
        }

        /**
         * Additive particle storm inside the beam: vertical streaks, orbiting squares and circuit
         * marks. It shares the beam geometry and scales all three by one alpha.
         */
        private void renderBeamInteriorStorm(Matrix4f matrix, double x, double y, double z, double time, float live) {
            float expansion = smooth(Mth.clamp((float) ((time - releaseTick) / 54.0), 0.0F, 1.0F));
            double beamRadius = radius * (0.46 + expansion * 3.42);
            double height = radius * (30.0 + expansion * 24.0);
            double baseY = y - Math.max(96.0, radius * 4.25);
            // Gain of 1.35 and clamp; storm strength follows release without the expansion boost
            // the core uses.
            float alpha = Mth.clamp(live * 1.35F, 0.0F, 1.0F);

            renderBeamDenseVerticalRain(matrix, x, baseY, z, beamRadius, height, alpha, time);
            renderBeamOrbitalSquareStorm(matrix, x, baseY, z, beamRadius, height, alpha, time);
            renderBeamCircuitStorm(matrix, x, baseY, z, beamRadius, height, alpha, time);
        }

        /**
         * Solid column wall of 128 slices whose radius wobbles with beamWallNoise, shading from
         * dark violet at the bottom to pale at the top.
         */
        private void renderBeamFilledColumn(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            int slices = 128;
            for (int i = 0; i < slices; i++) {
                double u0 = (double) i / slices;
                double u1 = (double) (i + 1) / slices;
                // Noise is sampled at each slice edge so neighbouring quads share edge radii and
                // the wall has no gaps.
                double r0 = beamRadius * beamWallNoise(u0, time, 0);
                double r1 = beamRadius * beamWallNoise(u1, time, 0);
                // Bottom vertices get 90% alpha and violet, top vertices full alpha and near
                // white.
                cylinderVertex(builder, matrix, x, y, z, r0, u0 * Mth.TWO_PI, 190, 40, 255, alpha * 0.90F);
                cylinderVertex(builder, matrix, x, y + height, z, r0, u0 * Mth.TWO_PI, 255, 220, 255, alpha);
                cylinderVertex(builder, matrix, x, y + height, z, r1, u1 * Mth.TWO_PI, 255, 220, 255, alpha);
                cylinderVertex(builder, matrix, x, y, z, r1, u1 * Mth.TWO_PI, 190, 40, 255, alpha * 0.90F);
                wrote = true;
            }
            safeDraw(builder, wrote);
        }

        /**
         * 260 short vertical streaks rising through the column. Each is placed and timed by two
         * hashes and fades as it nears the top.
         */
        private void renderBeamDenseVerticalRain(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float alpha,
                double time
        ) {
            BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            for (int i = 0; i < 260; i++) {
                float h = hash(seed, 48000 + i);
                float q = hash(seed, 49000 + i);
                double a = h * (float) (Math.PI * 2.0);
                double d = beamRadius * (0.10 + q * 0.92);
                double x0 = x + Math.cos(a) * d;
                double z0 = z + Math.sin(a) * d;
                // Climb period of about 12.5..26 ticks for the full column height.
                double cycle = (time * (0.038 + q * 0.042) + h) % 1.0;
                double y0 = y + cycle * height;
                // Streak length is 1.8%..4.6% of the column height.
                double y1 = y0 + height * (0.018 + h * 0.028);
                // Fades over the top 22% of the column; once a streak's top passes the column top
                // the clamp gives 0.
                float fade = smooth(Mth.clamp((float) (((height - (y1 - y)) / (height * 0.22))), 0.0F, 1.0F));
                float aFinal = alpha * fade * (0.24F + h * 0.46F);
                // Hash values above 0.62 give pale streaks and the rest violet.
                int rr = h > 0.62F ? 255 : 170;
                int gg = h > 0.62F ? 235 : 35;
                int bb = 255;
                wrote |= addRibbon(builder, matrix, x0, y0, z0, x0, y1, z0, 0.012F + h * 0.018F, rr, gg, bb, aFinal);
            }
            safeDraw(builder, wrote);
        }

        /**
         * 72 vertical planes through the beam axis, each fading across its width from one edge to
         * the other. Their angles cover half a turn, since each plane already spans the full
         * diameter. The set rotates slowly.
         */
        private void renderBeamCorePlanes(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float alpha,
                double time
        ) {
            BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            for (int i = 0; i < 72; i++) {
                // Angles step π/72 and turn together at 0.006 rad per tick.
                double a = (Math.PI * i / 72.0) + time * 0.006;
                double wobble = 1.0 + Math.sin(i * 0.97 + time * 0.052) * 0.032;
                double dx = Math.cos(a) * beamRadius * wobble;
                double dz = Math.sin(a) * beamRadius * wobble;
                // Plane strength cycles 0.22, 0.34, 0.46, 0.58 with i % 4.
                float band = 0.22F + 0.12F * (i % 4);
                int aa = alpha(alpha * band);
                // The −side edge is transparent and the +side edge carries the alpha, so each
                // plane is a gradient sheet, not a solid slab.
                builder.addVertex(matrix, (float) (x - dx), (float) y, (float) (z - dz)).setColor(255, 255, 255, 0);
                builder.addVertex(matrix, (float) (x + dx), (float) y, (float) (z + dz)).setColor(255, 255, 255, aa);
                builder.addVertex(matrix, (float) (x + dx), (float) (y + height), (float) (z + dz)).setColor(255, 255, 255, aa);
                builder.addVertex(matrix, (float) (x - dx), (float) (y + height), (float) (z - dz)).setColor(255, 255, 255, 0);
                wrote = true;
            }
            safeDraw(builder, wrote);
        }

        /**
         * 128 spinning squares rising through and around the column. Each has a dark fill, a
         * violet outline and a smaller counter-rotating pale outline.
         */
        private void renderBeamOrbitalSquareStorm(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float alpha,
                double time
        ) {
            BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            for (int i = 0; i < 128; i++) {
                float h = hash(seed, 50000 + i);
                float q = hash(seed, 51000 + i);
                // Rise period of about 21..56 ticks.
                double cycle = (time * (0.018 + h * 0.030) + q) % 1.0;
                double py = y + 0.25 + cycle * height;
                // Fades over the last 28% of the rise; the 0.88..1.73 gain then clamps.
                float fade = smooth(Mth.clamp((float) ((1.0 - cycle) / 0.28), 0.0F, 1.0F));
                float finalAlpha = Mth.clamp(alpha * fade * (0.88F + q * 0.85F), 0.0F, 1.0F);
                double a = h * (float) (Math.PI * 2.0) + time * (0.020 + q * 0.028);
                double d = beamRadius * (0.30 + q * 0.86);
                double px = x + Math.cos(a) * d;
                double pz = z + Math.sin(a) * d;
                // Half-size 0.34..1.26 blocks at 0.30..1.16 beam radii, so some squares circle
                // outside the core.
                float size = 0.34F + h * 0.92F;
                double spin = time * (0.060 + q * 0.035) + a;
                // The pale inner outline turns at −0.72 times the spin, so the two outlines rotate
                // against each other.
                wrote |= addOrientedSquareFill(builder, matrix, px, py, pz, size * 0.74F, spin, finalAlpha * 0.42F);
                wrote |= addOrientedSquareOutline(builder, matrix, px, py + 0.012, pz, size, spin, 180, 35, 255, finalAlpha);
                wrote |= addOrientedSquareOutline(builder, matrix, px, py + 0.026, pz, size * 0.68F, -spin * 0.72, 255, 192, 255, finalAlpha * 0.78F);
            }
            safeDraw(builder, wrote);
        }

        /**
         * Two wide flattened spheres around the origin. Their width follows the beam radius and
         * their height follows the cast radius, giving a shock cloud hugging the ground.
         */
        private void renderBeamShockCloud(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float alpha,
                double time
        ) {
            // A wider, fainter second cloud spins the opposite way with a larger rim power.
            renderSphere(matrix, x, y + radius * 0.70, z, (float) (beamRadius * 1.72), (float) (radius * 0.95), 170, 38, 255, alpha * 0.28F, 12, 80, time * 0.014, 1.2F);
            renderSphere(matrix, x, y + radius * 0.95, z, (float) (beamRadius * 2.20), (float) (radius * 1.20), 95, 0, 255, alpha * 0.16F, 12, 80, -time * 0.010, 1.8F);
        }

        /**
         * Wall radius multiplier from three travelling sine harmonics (3, 9 and 21 lobes around
         * the circle). At layer 0 the amplitudes sum to 0.205, so the result stays in
         * 0.795..1.205. Larger layer values raise the amplitudes and speeds.
         */
        private double beamWallNoise(double u, double time, int layer) {
            return 1.0
                    + Math.sin(u * (float) (Math.PI * 2.0) * 3.0 + time * (0.032 + layer * 0.006)) * (0.090 + layer * 0.030)
                    + Math.sin(u * (float) (Math.PI * 2.0) * 9.0 - time * (0.026 + layer * 0.004)) * (0.070 + layer * 0.024)
                    + Math.sin(u * (float) (Math.PI * 2.0) * 21.0 + time * (0.048 + layer * 0.003)) * (0.045 + layer * 0.016);
        }

        private void renderBeamSmokeBand(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float alpha,
                double time,
                int band,
                double scale,
                double speed,
                double twist,
                float redBias,
                float greenBias,
                float blueBias
        ) {
            int slices = 96;
            BufferBuilder builder = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR
            );
            boolean wrote = false;
            for (int i = 0; i < slices; i++) {
                double u0 = (double) i / slices;
                double u1 = (double) (i + 1) / slices;
                double a0 = u0 * (float) (Math.PI * 2.0) + twist;
                double a1 = u1 * (float) (Math.PI * 2.0) + twist;
                double wave0 = 1.0
                        + Math.sin(u0 * (float) (Math.PI * 2.0) * (5.0 + band % 7) + time * speed) * 0.12
                        + Math.sin(u0 * (float) (Math.PI * 2.0) * (13.0 + band % 11) - time * speed * 0.73) * 0.07;
                double wave1 = 1.0
                        + Math.sin(u1 * (float) (Math.PI * 2.0) * (5.0 + band % 7) + time * speed) * 0.12
                        + Math.sin(u1 * (float) (Math.PI * 2.0) * (13.0 + band % 11) - time * speed * 0.73) * 0.07;
                double r0 = beamRadius * scale * wave0;
                double r1 = beamRadius * scale * wave1;
                double bottom = y + height * (0.010 * (band % 5));
                double top0 = y + height * (0.72 + 0.20 * Math.sin(u0 * (float) (Math.PI * 2.0) * 2.0 + time * 0.018 + band));
                double top1 = y + height * (0.72 + 0.20 * Math.sin(u1 * (float) (Math.PI * 2.0) * 2.0 + time * 0.018 + band));
                float pulse0 = 0.55F + 0.45F * (float) Math.sin(u0 * 300.0 + time * speed * 3.0 + band);
                float pulse1 = 0.55F + 0.45F * (float) Math.sin(u1 * 300.0 + time * speed * 3.0 + band);
                int rr = Mth.clamp((int) (255.0F * redBias), 0, 255);
                int gg = Mth.clamp((int) (255.0F * greenBias), 0, 255);
                int bb = Mth.clamp((int) (255.0F * blueBias), 0, 255);
                float aBase = Mth.clamp(alpha * (0.09F + (band % 9) * 0.010F), 0.0F, 1.0F);
                cylinderVertex(builder, matrix, x, bottom, z, r0, a0, rr, gg, bb, aBase * 0.10F);
                cylinderVertex(builder, matrix, x, top0, z, r0 * (0.88 + scale * 0.03), a0, rr, gg, bb, aBase * pulse0);
                cylinderVertex(builder, matrix, x, top1, z, r1 * (0.88 + scale * 0.03), a1, rr, gg, bb, aBase * pulse1);
                cylinderVertex(builder, matrix, x, bottom, z, r1, a1, rr, gg, bb, aBase * 0.10F);
                wrote = true;
            }
            safeDraw(builder, wrote);
        }

        private void renderBeamAuraLayer0(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 0, 0.820, 0.016, 0.000, 0.45F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer1(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 1, 0.855, 0.019, 0.217, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer2(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 2, 0.890, 0.022, 0.434, 0.61F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer3(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 3, 0.925, 0.025, 0.651, 0.69F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer4(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 4, 0.960, 0.028, 0.868, 0.77F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer5(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 5, 0.995, 0.031, 1.085, 0.45F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer6(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 6, 1.030, 0.034, 1.302, 0.53F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer7(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 7, 1.065, 0.037, 1.519, 0.61F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer8(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 8, 1.100, 0.040, 1.736, 0.69F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer9(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 9, 1.135, 0.043, 1.953, 0.77F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer10(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 10, 1.170, 0.046, 2.170, 0.45F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer11(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 11, 1.205, 0.049, 2.387, 0.53F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer12(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 12, 1.240, 0.052, 2.604, 0.61F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer13(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 13, 1.275, 0.055, 2.821, 0.69F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer14(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 14, 1.310, 0.058, 3.038, 0.77F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer15(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 15, 1.345, 0.061, 3.255, 0.45F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer16(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 16, 1.380, 0.064, 3.472, 0.53F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer17(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 17, 1.415, 0.016, 3.689, 0.61F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer18(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 18, 1.450, 0.019, 3.906, 0.69F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer19(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 19, 1.485, 0.022, 4.123, 0.77F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer20(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 20, 1.520, 0.025, 4.340, 0.45F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer21(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 21, 1.555, 0.028, 4.557, 0.53F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer22(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 22, 1.590, 0.031, 4.774, 0.61F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer23(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 23, 1.625, 0.034, 4.991, 0.69F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer24(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 24, 1.660, 0.037, 5.208, 0.77F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer25(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 25, 1.695, 0.040, 5.425, 0.45F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer26(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 26, 1.730, 0.043, 5.642, 0.53F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer27(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 27, 1.765, 0.046, 5.859, 0.61F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer28(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 28, 1.800, 0.049, 6.076, 0.69F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer29(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 29, 1.835, 0.052, 0.010, 0.77F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer30(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 30, 0.820, 0.055, 0.227, 0.45F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer31(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 31, 0.855, 0.058, 0.444, 0.53F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer32(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 32, 0.890, 0.061, 0.661, 0.61F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer33(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 33, 0.925, 0.064, 0.878, 0.69F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer34(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 34, 0.960, 0.016, 1.095, 0.77F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer35(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 35, 0.995, 0.019, 1.312, 0.45F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer36(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 36, 1.030, 0.022, 1.529, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer37(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 37, 1.065, 0.025, 1.746, 0.61F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer38(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 38, 1.100, 0.028, 1.963, 0.69F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer39(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 39, 1.135, 0.031, 2.180, 0.77F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer40(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 40, 1.170, 0.034, 2.397, 0.45F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer41(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 41, 1.205, 0.037, 2.614, 0.53F, 0.092F, 1.0F);
        }
        // Each aura layer forwards to the shared smoke band renderer with a fixed band index and tuning values.
        private void renderBeamAuraLayer42(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 42, 1.24D, 0.040D, 2.831D, 0.61F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer43(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 43, 1.275D, 0.043D, 3.048D, 0.69F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer44(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 44, 1.31D, 0.046D, 3.265D, 0.77F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer45(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 45, 1.345D, 0.049D, 3.482D, 0.45F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer46(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 46, 1.38D, 0.052D, 3.699D, 0.53F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer47(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 47, 1.415D, 0.055D, 3.916D, 0.61F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer48(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 48, 1.45D, 0.058D, 4.133D, 0.69F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer49(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 49, 1.485D, 0.061D, 4.350D, 0.77F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer50(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 50, 1.52D, 0.064D, 4.567D, 0.45F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer51(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 51, 1.555D, 0.016D, 4.784D, 0.53F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer52(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 52, 1.59D, 0.019D, 5.001D, 0.61F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer53(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 53, 1.625D, 0.022D, 5.218D, 0.69F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer54(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 54, 1.66D, 0.025D, 5.435D, 0.77F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer55(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 55, 1.695D, 0.028D, 5.652D, 0.45F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer56(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 56, 1.73D, 0.031D, 5.869D, 0.53F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer57(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 57, 1.765D, 0.034D, 6.086D, 0.61F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer58(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 58, 1.80D, 0.037D, 0.020D, 0.69F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer59(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 59, 1.835D, 0.040D, 0.237D, 0.77F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer60(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 60, 0.82D, 0.043D, 0.454D, 0.45F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer61(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 61, 0.855D, 0.046D, 0.671D, 0.53F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer62(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 62, 0.89D, 0.049D, 0.888D, 0.61F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer63(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 63, 0.925D, 0.052D, 1.105D, 0.69F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer64(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 64, 0.96D, 0.055D, 1.322D, 0.77F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer65(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 65, 0.995D, 0.058D, 1.539D, 0.45F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer66(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 66, 1.03D, 0.061D, 1.756D, 0.53F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer67(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 67, 1.065D, 0.064D, 1.973D, 0.61F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer68(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 68, 1.10D, 0.016D, 2.190D, 0.69F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer69(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 69, 1.135D, 0.019D, 2.407D, 0.77F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer70(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 70, 1.17D, 0.022D, 2.624D, 0.45F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer71(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 71, 1.205D, 0.025D, 2.841D, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer72(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 72, 1.24D, 0.028D, 3.058D, 0.61F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer73(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 73, 1.275D, 0.031D, 3.275D, 0.69F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer74(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 74, 1.31D, 0.034D, 3.492D, 0.77F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer75(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 75, 1.345D, 0.037D, 3.709D, 0.45F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer76(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 76, 1.38D, 0.040D, 3.926D, 0.53F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer77(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 77, 1.415D, 0.043D, 4.143D, 0.61F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer78(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 78, 1.45D, 0.046D, 4.360D, 0.69F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer79(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 79, 1.485D, 0.049D, 4.577D, 0.77F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer80(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 80, 1.52D, 0.052D, 4.794D, 0.45F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer81(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 81, 1.555D, 0.055D, 5.011D, 0.53F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer82(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 82, 1.59D, 0.058D, 5.228D, 0.61F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer83(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 83, 1.625D, 0.061D, 5.445D, 0.69F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer84(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 84, 1.66D, 0.064D, 5.662D, 0.77F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer85(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 85, 1.695D, 0.016D, 5.879D, 0.45F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer86(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 86, 1.73D, 0.019D, 6.096D, 0.53F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer87(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 87, 1.765D, 0.022D, 0.030D, 0.61F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer88(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 88, 1.80D, 0.025D, 0.247D, 0.69F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer89(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 89, 1.835D, 0.028D, 0.464D, 0.77F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer90(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 90, 0.82D, 0.031D, 0.681D, 0.45F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer91(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 91, 0.855D, 0.034D, 0.898D, 0.53F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer92(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 92, 0.89D, 0.037D, 1.115D, 0.61F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer93(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 93, 0.925D, 0.040D, 1.332D, 0.69F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer94(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 94, 0.96D, 0.043D, 1.549D, 0.77F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer95(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 95, 0.995D, 0.046D, 1.766D, 0.45F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer96(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 96, 1.03D, 0.049D, 1.983D, 0.53F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer97(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 97, 1.065D, 0.052D, 2.200D, 0.61F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer98(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 98, 1.10D, 0.055D, 2.417D, 0.69F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer99(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 99, 1.135D, 0.058D, 2.634D, 0.77F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer100(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 100, 1.17D, 0.061D, 2.851D, 0.45F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer101(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 101, 1.205D, 0.064D, 3.068D, 0.53F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer102(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 102, 1.24D, 0.016D, 3.285D, 0.61F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer103(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 103, 1.275D, 0.019D, 3.502D, 0.69F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer104(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 104, 1.31D, 0.022D, 3.719D, 0.77F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer105(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 105, 1.345D, 0.025D, 3.936D, 0.45F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer106(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 106, 1.38D, 0.028D, 4.153D, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer107(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 107, 1.415D, 0.031D, 4.370D, 0.61F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer108(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 108, 1.45D, 0.034D, 4.587D, 0.69F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer109(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 109, 1.485D, 0.037D, 4.804D, 0.77F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer110(Matrix4f pose, double x, double y, double z, double beamRadius, double height, float alpha, double phase) {
            renderBeamSmokeBand(pose, x, y, z, beamRadius, height, alpha, phase, 110, 1.52D, 0.040D, 5.021D, 0.45F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer111(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 111, 1.555D, 0.043D, 5.238D, 0.53F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer112(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 112, 1.59D, 0.046D, 5.455D, 0.61F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer113(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 113, 1.625D, 0.049D, 5.672D, 0.69F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer114(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 114, 1.66D, 0.052D, 5.889D, 0.77F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer115(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 115, 1.695D, 0.055D, 6.106D, 0.45F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer116(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 116, 1.73D, 0.058D, 0.04D, 0.53F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer117(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 117, 1.765D, 0.061D, 0.257D, 0.61F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer118(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 118, 1.8D, 0.064D, 0.474D, 0.69F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer119(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 119, 1.835D, 0.016D, 0.691D, 0.77F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer120(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 120, 0.82D, 0.019D, 0.908D, 0.45F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer121(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 121, 0.855D, 0.022D, 1.125D, 0.53F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer122(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 122, 0.89D, 0.025D, 1.342D, 0.61F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer123(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 123, 0.925D, 0.028D, 1.559D, 0.69F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer124(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 124, 0.96D, 0.031D, 1.776D, 0.77F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer125(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 125, 0.995D, 0.034D, 1.993D, 0.45F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer126(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 126, 1.03D, 0.037D, 2.21D, 0.53F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer127(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 127, 1.065D, 0.04D, 2.427D, 0.61F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer128(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 128, 1.1D, 0.043D, 2.644D, 0.69F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer129(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 129, 1.135D, 0.046D, 2.861D, 0.77F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer130(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 130, 1.17D, 0.049D, 3.078D, 0.45F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer131(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 131, 1.205D, 0.052D, 3.295D, 0.53F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer132(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 132, 1.24D, 0.055D, 3.512D, 0.61F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer133(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 133, 1.275D, 0.058D, 3.729D, 0.69F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer134(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 134, 1.31D, 0.061D, 3.946D, 0.77F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer135(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 135, 1.345D, 0.064D, 4.163D, 0.45F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer136(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 136, 1.38D, 0.016D, 4.38D, 0.53F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer137(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 137, 1.415D, 0.019D, 4.597D, 0.61F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer138(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 138, 1.45D, 0.022D, 4.814D, 0.69F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer139(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 139, 1.485D, 0.025D, 5.031D, 0.77F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer140(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 140, 1.52D, 0.028D, 5.248D, 0.45F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer141(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 141, 1.555D, 0.031D, 5.465D, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer142(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 142, 1.59D, 0.034D, 5.682D, 0.61F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer143(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 143, 1.625D, 0.037D, 5.899D, 0.69F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer144(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 144, 1.66D, 0.04D, 6.116D, 0.77F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer145(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 145, 1.695D, 0.043D, 0.05D, 0.45F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer146(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 146, 1.73D, 0.046D, 0.267D, 0.53F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer147(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 147, 1.765D, 0.049D, 0.484D, 0.61F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer148(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 148, 1.8D, 0.052D, 0.701D, 0.69F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer149(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 149, 1.835D, 0.055D, 0.918D, 0.77F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer150(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 150, 0.82D, 0.058D, 1.135D, 0.45F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer151(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 151, 0.855D, 0.061D, 1.352D, 0.53F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer152(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 152, 0.89D, 0.064D, 1.569D, 0.61F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer153(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 153, 0.925D, 0.016D, 1.786D, 0.69F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer154(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 154, 0.96D, 0.019D, 2.003D, 0.77F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer155(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 155, 0.995D, 0.022D, 2.22D, 0.45F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer156(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 156, 1.03D, 0.025D, 2.437D, 0.53F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer157(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 157, 1.065D, 0.028D, 2.654D, 0.61F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer158(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 158, 1.1D, 0.031D, 2.871D, 0.69F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer159(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 159, 1.135D, 0.034D, 3.088D, 0.77F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer160(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 160, 1.17D, 0.037D, 3.305D, 0.45F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer161(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 161, 1.205D, 0.04D, 3.522D, 0.53F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer162(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 162, 1.24D, 0.043D, 3.739D, 0.61F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer163(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 163, 1.275D, 0.046D, 3.956D, 0.69F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer164(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 164, 1.31D, 0.049D, 4.173D, 0.77F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer165(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 165, 1.345D, 0.052D, 4.39D, 0.45F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer166(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 166, 1.38D, 0.055D, 4.607D, 0.53F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer167(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 167, 1.415D, 0.058D, 4.824D, 0.61F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer168(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 168, 1.45D, 0.061D, 5.041D, 0.69F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer169(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 169, 1.485D, 0.064D, 5.258D, 0.77F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer170(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 170, 1.52D, 0.016D, 5.475D, 0.45F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer171(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 171, 1.555D, 0.019D, 5.692D, 0.53F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer172(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 172, 1.59D, 0.022D, 5.909D, 0.61F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer173(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 173, 1.625D, 0.025D, 6.126D, 0.69F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer174(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 174, 1.66D, 0.028D, 0.06D, 0.77F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer175(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 175, 1.695D, 0.031D, 0.277D, 0.45F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer176(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 176, 1.73D, 0.034D, 0.494D, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer177(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 177, 1.765D, 0.037D, 0.711D, 0.61F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer178(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 178, 1.8D, 0.04D, 0.928D, 0.69F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer179(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 179, 1.835D, 0.043D, 1.145D, 0.77F, 0.068F, 1.0F);
        }
        private void renderBeamAuraLayer180(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 180, 0.82D, 0.046D, 1.362D, 0.45F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer181(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 181, 0.855D, 0.049D, 1.579D, 0.53F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer182(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 182, 0.89D, 0.052D, 1.796D, 0.61F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer183(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 183, 0.925D, 0.055D, 2.013D, 0.69F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer184(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 184, 0.960D, 0.058D, 2.230D, 0.77F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer185(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 185, 0.995D, 0.061D, 2.447D, 0.45F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer186(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 186, 1.030D, 0.064D, 2.664D, 0.53F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer187(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 187, 1.065D, 0.016D, 2.881D, 0.61F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer188(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 188, 1.100D, 0.019D, 3.098D, 0.69F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer189(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 189, 1.135D, 0.022D, 3.315D, 0.77F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer190(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 190, 1.170D, 0.025D, 3.532D, 0.45F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer191(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 191, 1.205D, 0.028D, 3.749D, 0.53F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer192(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 192, 1.240D, 0.031D, 3.966D, 0.61F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer193(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 193, 1.275D, 0.034D, 4.183D, 0.69F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer194(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 194, 1.310D, 0.037D, 4.400D, 0.77F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer195(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 195, 1.345D, 0.040D, 4.617D, 0.45F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer196(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 196, 1.380D, 0.043D, 4.834D, 0.53F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer197(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 197, 1.415D, 0.046D, 5.051D, 0.61F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer198(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 198, 1.450D, 0.049D, 5.268D, 0.69F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer199(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 199, 1.485D, 0.052D, 5.485D, 0.77F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer200(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 200, 1.520D, 0.055D, 5.702D, 0.45F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer201(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 201, 1.555D, 0.058D, 5.919D, 0.53F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer202(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 202, 1.590D, 0.061D, 6.136D, 0.61F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer203(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 203, 1.625D, 0.064D, 0.070D, 0.69F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer204(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 204, 1.660D, 0.016D, 0.287D, 0.77F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer205(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 205, 1.695D, 0.019D, 0.504D, 0.45F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer206(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 206, 1.730D, 0.022D, 0.721D, 0.53F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer207(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 207, 1.765D, 0.025D, 0.938D, 0.61F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer208(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 208, 1.800D, 0.028D, 1.155D, 0.69F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer209(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 209, 1.835D, 0.031D, 1.372D, 0.77F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer210(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 210, 0.820D, 0.034D, 1.589D, 0.45F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer211(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 211, 0.855D, 0.037D, 1.806D, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer212(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 212, 0.890D, 0.040D, 2.023D, 0.61F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer213(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 213, 0.925D, 0.043D, 2.240D, 0.69F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer214(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 214, 0.960D, 0.046D, 2.457D, 0.77F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer215(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 215, 0.995D, 0.049D, 2.674D, 0.45F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer216(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 216, 1.030D, 0.052D, 2.891D, 0.53F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer217(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 217, 1.065D, 0.055D, 3.108D, 0.61F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer218(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 218, 1.100D, 0.058D, 3.325D, 0.69F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer219(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 219, 1.135D, 0.061D, 3.542D, 0.77F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer220(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 220, 1.170D, 0.064D, 3.759D, 0.45F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer221(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 221, 1.205D, 0.016D, 3.976D, 0.53F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer222(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 222, 1.240D, 0.019D, 4.193D, 0.61F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer223(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 223, 1.275D, 0.022D, 4.410D, 0.69F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer224(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 224, 1.310D, 0.025D, 4.627D, 0.77F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer225(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 225, 1.345D, 0.028D, 4.844D, 0.45F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer226(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 226, 1.380D, 0.031D, 5.061D, 0.53F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer227(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 227, 1.415D, 0.034D, 5.278D, 0.61F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer228(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 228, 1.450D, 0.037D, 5.495D, 0.69F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer229(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 229, 1.485D, 0.040D, 5.712D, 0.77F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer230(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 230, 1.520D, 0.043D, 5.929D, 0.45F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer231(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 231, 1.555D, 0.046D, 6.146D, 0.53F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer232(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 232, 1.590D, 0.049D, 0.080D, 0.61F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer233(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 233, 1.625D, 0.052D, 0.297D, 0.69F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer234(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 234, 1.660D, 0.055D, 0.514D, 0.77F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer235(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 235, 1.695D, 0.058D, 0.731D, 0.45F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer236(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 236, 1.730D, 0.061D, 0.948D, 0.53F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer237(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 237, 1.765D, 0.064D, 1.165D, 0.61F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer238(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 238, 1.800D, 0.016D, 1.382D, 0.69F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer239(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 239, 1.835D, 0.019D, 1.599D, 0.77F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer240(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 240, 0.820D, 0.022D, 1.816D, 0.45F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer241(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 241, 0.855D, 0.025D, 2.033D, 0.53F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer242(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 242, 0.890D, 0.028D, 2.250D, 0.61F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer243(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 243, 0.925D, 0.031D, 2.467D, 0.69F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer244(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 244, 0.960D, 0.034D, 2.684D, 0.77F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer245(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 245, 0.995D, 0.037D, 2.901D, 0.45F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer246(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 246, 1.030D, 0.040D, 3.118D, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer247(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 247, 1.065D, 0.043D, 3.335D, 0.61F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer248(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float layerSeed,
                double driftSeed) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, layerSeed, driftSeed, 248, 1.100D, 0.046D, 3.552D, 0.69F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer249(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 249, 1.135, 0.049, 3.769, 0.77F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer250(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 250, 1.17, 0.052, 3.986, 0.45F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer251(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 251, 1.205, 0.055, 4.203, 0.53F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer252(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 252, 1.24, 0.058, 4.42, 0.61F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer253(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 253, 1.275, 0.061, 4.637, 0.69F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer254(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 254, 1.31, 0.064, 4.854, 0.77F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer255(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 255, 1.345, 0.016, 5.071, 0.45F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer256(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 256, 1.38, 0.019, 5.288, 0.53F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer257(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 257, 1.415, 0.022, 5.505, 0.61F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer258(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 258, 1.45, 0.025, 5.722, 0.69F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer259(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 259, 1.485, 0.028, 5.939, 0.77F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer260(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 260, 1.52, 0.031, 6.156, 0.45F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer261(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 261, 1.555, 0.034, 0.09, 0.53F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer262(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 262, 1.59, 0.037, 0.307, 0.61F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer263(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 263, 1.625, 0.04, 0.524, 0.69F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer264(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 264, 1.66, 0.043, 0.741, 0.77F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer265(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 265, 1.695, 0.046, 0.958, 0.45F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer266(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 266, 1.73, 0.049, 1.175, 0.53F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer267(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 267, 1.765, 0.052, 1.392, 0.61F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer268(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 268, 1.8, 0.055, 1.609, 0.69F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer269(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 269, 1.835, 0.058, 1.826, 0.77F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer270(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 270, 0.82, 0.061, 2.043, 0.45F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer271(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 271, 0.855, 0.064, 2.26, 0.53F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer272(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 272, 0.89, 0.016, 2.477, 0.61F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer273(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 273, 0.925, 0.019, 2.694, 0.69F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer274(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 274, 0.96, 0.022, 2.911, 0.77F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer275(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 275, 0.995, 0.025, 3.128, 0.45F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer276(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 276, 1.03, 0.028, 3.345, 0.53F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer277(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 277, 1.065, 0.031, 3.562, 0.61F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer278(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 278, 1.1, 0.034, 3.779, 0.69F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer279(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 279, 1.135, 0.037, 3.996, 0.77F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer280(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 280, 1.17, 0.04, 4.213, 0.45F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer281(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 281, 1.205, 0.043, 4.43, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer282(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 282, 1.24, 0.046, 4.647, 0.61F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer283(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 283, 1.275, 0.049, 4.864, 0.69F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer284(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 284, 1.31, 0.052, 5.081, 0.77F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer285(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 285, 1.345, 0.055, 5.298, 0.45F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer286(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 286, 1.38, 0.058, 5.515, 0.53F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer287(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 287, 1.415, 0.061, 5.732, 0.61F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer288(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 288, 1.45, 0.064, 5.949, 0.69F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer289(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 289, 1.485, 0.016, 6.166, 0.77F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer290(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 290, 1.52, 0.019, 0.1, 0.45F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer291(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 291, 1.555, 0.022, 0.317, 0.53F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer292(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 292, 1.59, 0.025, 0.534, 0.61F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer293(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 293, 1.625, 0.028, 0.751, 0.69F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer294(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 294, 1.66, 0.031, 0.968, 0.77F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer295(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 295, 1.695, 0.034, 1.185, 0.45F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer296(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 296, 1.73, 0.037, 1.402, 0.53F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer297(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 297, 1.765, 0.04, 1.619, 0.61F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer298(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 298, 1.8, 0.043, 1.836, 0.69F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer299(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 299, 1.835, 0.046, 2.053, 0.77F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer300(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 300, 0.82, 0.049, 2.27, 0.45F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer301(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 301, 0.855, 0.052, 2.487, 0.53F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer302(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 302, 0.89, 0.055, 2.704, 0.61F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer303(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 303, 0.925, 0.058, 2.921, 0.69F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer304(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 304, 0.96, 0.061, 3.138, 0.77F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer305(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 305, 0.995, 0.064, 3.355, 0.45F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer306(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 306, 1.03, 0.016, 3.572, 0.53F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer307(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 307, 1.065, 0.019, 3.789, 0.61F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer308(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 308, 1.1, 0.022, 4.006, 0.69F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer309(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 309, 1.135, 0.025, 4.223, 0.77F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer310(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 310, 1.17, 0.028, 4.44, 0.45F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer311(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 311, 1.205, 0.031, 4.657, 0.53F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer312(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 312, 1.24, 0.034, 4.874, 0.61F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer313(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 313, 1.275, 0.037, 5.091, 0.69F, 0.08F, 1.0F);
        }

        private void renderBeamAuraLayer314(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 314, 1.31, 0.04, 5.308, 0.77F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer315(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 315, 1.345, 0.043, 5.525, 0.45F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer316(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 316, 1.38, 0.046, 5.742, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer317(
            Matrix4f matrix,
            double originX,
            double originY,
            double originZ,
            double beamRadius,
            double height,
            float alpha,
            double time
        ) {
            renderBeamSmokeBand(matrix, originX, originY, originZ, beamRadius, height, alpha, time, 317, 1.415, 0.049, 5.959, 0.61F, 0.044F, 1.0F);
        }
        private void renderBeamAuraLayer318(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 318, 1.450, 0.052, 6.176, 0.690F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer319(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 319, 1.485, 0.055, 0.110, 0.770F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer320(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 320, 1.520, 0.058, 0.327, 0.450F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer321(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 321, 1.555, 0.061, 0.544, 0.530F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer322(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 322, 1.590, 0.064, 0.761, 0.610F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer323(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 323, 1.625, 0.016, 0.978, 0.690F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer324(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 324, 1.660, 0.019, 1.195, 0.770F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer325(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 325, 1.695, 0.022, 1.412, 0.450F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer326(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 326, 1.730, 0.025, 1.629, 0.530F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer327(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 327, 1.765, 0.028, 1.846, 0.610F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer328(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 328, 1.800, 0.031, 2.063, 0.690F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer329(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 329, 1.835, 0.034, 2.280, 0.770F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer330(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 330, 0.820, 0.037, 2.497, 0.450F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer331(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 331, 0.855, 0.040, 2.714, 0.530F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer332(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 332, 0.890, 0.043, 2.931, 0.610F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer333(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 333, 0.925, 0.046, 3.148, 0.690F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer334(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 334, 0.960, 0.049, 3.365, 0.770F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer335(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 335, 0.995, 0.052, 3.582, 0.450F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer336(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 336, 1.030, 0.055, 3.799, 0.530F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer337(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 337, 1.065, 0.058, 4.016, 0.610F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer338(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 338, 1.100, 0.061, 4.233, 0.690F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer339(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 339, 1.135, 0.064, 4.450, 0.770F, 0.056F, 1.0F);
        }

        /**
         * Innermost opaque-looking column of 224 slices whose radius ripples ±2.5% around 96% with
         * a 17-lobe pattern. Colour goes from violet at the bottom to pale at the top.
         */
        private void renderBeamSaturatingPurpleCore(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            int slices = 224;
            for (int i = 0; i < slices; i++) {
                double a0 = i * Mth.TWO_PI / slices;
                double a1 = (i + 1) * Mth.TWO_PI / slices;
                // Ripple moves at 0.09 rad per tick; it is sampled at both slice edges so quads
                // share edges.
                double r0 = radius * (0.960 + 0.025 * Math.sin(a0 * 17.0 + age * 0.090));
                double r1 = radius * (0.960 + 0.025 * Math.sin(a1 * 17.0 + age * 0.090));
                // Bottom vertices carry 96% alpha, giving a faint bottom-to-top gradient.
                cylinderVertex(buffer, pose, cx, y, cz, r0, a0, 168, 20, 255, alpha * 0.960F);
                cylinderVertex(buffer, pose, cx, y + length, cz, r0, a0, 255, 228, 255, alpha);
                cylinderVertex(buffer, pose, cx, y + length, cz, r1, a1, 255, 228, 255, alpha);
                cylinderVertex(buffer, pose, cx, y, cz, r1, a1, 168, 20, 255, alpha * 0.960F);
                wrote = true;
            }
            safeDraw(buffer, wrote);
        }

        /**
         * 128 slanted streaks climbing through a band around the beam. Each is a violet glow
         * ribbon plus a pale core, placed and timed by per-index hashes.
         */
        private void renderBeamPurpleOverpressure(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            int bands = 128;
            for (int i = 0; i < bands; i++) {
                double u = (double) i / (double) bands;
                // Base angles are evenly spaced and rotate together at 0.010 rad per tick.
                double a = u * Mth.TWO_PI + age * 0.010;
                double side = a + Mth.HALF_PI;
                // Distance is 0.42..1.50 of the radius passed in (1.6 × beam radius here), so
                // streaks lie between about 0.67 and 2.4 beam radii.
                double r = radius * (0.420 + hash(seed, 61_000 + i) * 1.080);
                double x0 = cx + Math.cos(a) * r;
                double z0 = cz + Math.sin(a) * r;
                // Climb period of about 20..56 ticks, offset per streak.
                double cycle = (age * (0.018 + hash(seed, 62_000 + i) * 0.032) + hash(seed, 63_000 + i)) % 1.0;
                double y0 = y + cycle * length;
                double y1 = y0 + length * (0.055 + hash(seed, 64_000 + i) * 0.085);
                // The top end shifts sideways by 1%..3.2% of the radius while the streak climbs
                // 5.5%..14% of the length. The same hash feeds x and z, so the slant stays along
                // the side direction.
                double x1 = x0 + Math.cos(side) * radius * (0.010 + hash(seed, 65_000 + i) * 0.022);
                double z1 = z0 + Math.sin(side) * radius * (0.010 + hash(seed, 65_000 + i) * 0.022);
                // Fades over the last 26% of the climb.
                float fade = smooth(Mth.clamp((float) ((1.0 - cycle) / 0.26), 0.0F, 1.0F));
                float aFinal = Mth.clamp(alpha * fade * 1.10F, 0.0F, 1.0F);
                wrote |= addRibbon(buffer, pose, x0, y0, z0, x1, y1, z1, 0.080F + hash(seed, 66_000 + i) * 0.080F, 120, 0, 255, aFinal * 0.700F);
                wrote |= addRibbon(buffer, pose, x0, y0 + 0.014, z0, x1, y1 + 0.014, z1, 0.024F + hash(seed, 67_000 + i) * 0.030F, 255, 232, 255, aFinal);
            }
            safeDraw(buffer, wrote);
        }

        /**
         * 96 small two-segment marks rising around the beam: a pale sideways stroke, then a violet
         * vertical stroke.
         */
        private void renderBeamCircuitStorm(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            for (int i = 0; i < 96; i++) {
                float h = hash(seed, 68_000 + i);
                float q = hash(seed, 69_000 + i);
                double a = h * Mth.TWO_PI;
                // Fixed angle per mark, 0.72..1.44 beam radii out.
                double r = radius * (0.720 + q * 0.720);
                double px = cx + Math.cos(a) * r;
                double pz = cz + Math.sin(a) * r;
                // Climb period of about 17..50 ticks over the full length.
                double py = y + ((age * (0.020 + q * 0.038) + h) % 1.0) * length;
                // Hash above 0.5 turns left, otherwise right.
                double side = a + (h > 0.5F ? Mth.HALF_PI : -Mth.HALF_PI);
                double midX = px + Math.cos(side) * radius * (0.034 + q * 0.055);
                double midZ = pz + Math.sin(side) * radius * (0.034 + q * 0.055);
                double endY = py + length * (0.018 + h * 0.030);
                // Fades over the top 24% of the column, measured at the mark's upper end.
                float fade = smooth(Mth.clamp((float) ((length - (endY - y)) / (length * 0.24)), 0.0F, 1.0F));
                float aFinal = alpha * fade * (0.720F + h * 0.500F);
                wrote |= addRibbon(buffer, pose, px, py, pz, midX, py + 0.050, midZ, 0.020F, 255, 220, 255, aFinal);
                wrote |= addRibbon(buffer, pose, midX, py + 0.050, midZ, midX, endY, midZ, 0.018F, 170, 32, 255, aFinal * 0.92F);
            }
            safeDraw(buffer, wrote);
        }

        /**
         * Three ground disks expanding from the origin over 145 ticks after release. The first
         * fades with release only; the other two keep some light from aftermath.
         */
        private void renderImpactRings(
                Matrix4f pose, double x, double y, double z, double age, float release, float aftermath
        ) {
            // A slower clock than the beam's 54 ticks, so the rings keep spreading after the beam
            // reaches full size.
            float beamAge = Mth.clamp((float) ((age - releaseTick) / 145.0), 0.0F, 1.0F);
            // Grows from 0.28 to 2.98 radii; radius 40 gives 11.2 to 119.2 blocks.
            double expansion = this.radius * (0.280 + smooth(beamAge) * 2.700);
            renderFlatDisk(pose, x, y + 0.060, z, expansion * 0.860, expansion * 1.080, 255, 128, 255, release * 0.560F, 128);
            renderFlatDisk(pose, x, y + 0.070, z, expansion * 0.180, expansion * 1.340, 120, 30, 255, release * 0.440F + aftermath * 0.200F, 128);
            renderFlatDisk(pose, x, y + 0.085, z, expansion * 1.020, expansion * 1.960, 88, 0, 255, release * 0.260F + aftermath * 0.160F, 128);
        }

        /**
         * Adds an ellipsoid as stacks × slices quads and submits it in its own buffer. Horizontal
         * size is radiusX on both x and z and vertical size is radiusY. spin rotates the mesh and
         * also phases the crackle in sphereVertex. Example: 10 stacks × 96 slices is 960 quads.
         */
        private void renderSphere(
                Matrix4f pose, double cx, double cy, double cz, float radiusX, float radiusY,
                int r, int g, int b, float alpha, int stacks, int slices, double spin, float rimPower
        ) {
            // Returns before beginning a buffer, so invisible spheres cost nothing.
            if (alpha <= 0.0005F) {
                return;
            }
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            for (int stack = 0; stack < stacks; stack++) {
                double v0 = (double) stack / stacks;
                double v1 = (double) (stack + 1) / stacks;
                // Latitude runs from −π/2 at the bottom pole to +π/2 at the top.
                double phi0 = -Mth.HALF_PI + Math.PI * v0;
                double phi1 = -Mth.HALF_PI + Math.PI * v1;
                for (int slice = 0; slice < slices; slice++) {
                    double u0 = (double) slice / slices;
                    double u1 = (double) (slice + 1) / slices;
                    // Longitude is offset by spin, so the whole mesh turns as spin grows with
                    // time.
                    double theta0 = Mth.TWO_PI * u0 + spin;
                    double theta1 = Mth.TWO_PI * u1 + spin;
                    // Quad corners go (θ0,φ0), (θ0,φ1), (θ1,φ1), (θ1,φ0); each vertex computes its
                    // own alpha, so the equator glows and the poles fade.
                    sphereVertex(buffer, pose, cx, cy, cz, radiusX, radiusY, theta0, phi0, r, g, b, alpha, rimPower, spin);
                    sphereVertex(buffer, pose, cx, cy, cz, radiusX, radiusY, theta0, phi1, r, g, b, alpha, rimPower, spin);
                    sphereVertex(buffer, pose, cx, cy, cz, radiusX, radiusY, theta1, phi1, r, g, b, alpha, rimPower, spin);
                    sphereVertex(buffer, pose, cx, cy, cz, radiusX, radiusY, theta1, phi0, r, g, b, alpha, rimPower, spin);
                    wrote = true;
                }
            }
            safeDraw(buffer, wrote);
        }

        /**
         * Adds a flat annulus at one height in its own buffer. Inner vertices are dim or
         * transparent and outer vertices carry the full alpha. Returns without drawing when nearly
         * invisible or when the radii are inverted or equal.
         */
        private void renderFlatDisk(
                Matrix4f pose, double cx, double y, double cz, double innerRadius, double outerRadius,
                int r, int g, int b, float alpha, int slices
        ) {
            // outerRadius must exceed innerRadius; callers pass 0 as the inner radius for a full
            // disk.
            if (alpha <= 0.0005F || outerRadius <= innerRadius) {
                return;
            }
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            for (int i = 0; i < slices; i++) {
                double a0 = i * Mth.TWO_PI / slices;
                double a1 = (i + 1) * Mth.TWO_PI / slices;
                // Per slice: inner a0 transparent, inner a1 at 72%, outer a1 full, outer a0
                // transparent. The gradient runs diagonally across each slice, giving the disk a
                // faint swirl.
                diskVertex(buffer, pose, cx, y, cz, innerRadius, a0, r, g, b, 0.0F);
                diskVertex(buffer, pose, cx, y, cz, innerRadius, a1, r, g, b, alpha * 0.720F);
                diskVertex(buffer, pose, cx, y, cz, outerRadius, a1, r, g, b, alpha);
                diskVertex(buffer, pose, cx, y, cz, outerRadius, a0, r, g, b, 0.0F);
                wrote = true;
            }
            safeDraw(buffer, wrote);
        }

        /**
         * Adds two cylinder walls over the same height: an outer wall at topRadius with a mild
         * 13-lobe ripple, and an inner wall at bottomRadius that fades in from transparent at 2%
         * height. Returns early unless topRadius exceeds bottomRadius.
         */
        private void renderCylinder(
                Matrix4f pose, double cx, double y, double cz, double bottomRadius, double topRadius, double height,
                int r, int g, int b, float alpha, int slices
        ) {
            // The names are used as outer and inner radius, so the check requires outer > inner.
            if (alpha <= 0.0005F || topRadius <= bottomRadius) {
                return;
            }
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            double top = y + height;
            for (int i = 0; i < slices; i++) {
                double a0 = i * Mth.TWO_PI / slices;
                double a1 = (i + 1) * Mth.TWO_PI / slices;
                // The ripple (0.88..1.0) is phased by height, not time, so it changes only as the
                // beam's height changes.
                double wave0 = 0.940 + 0.060 * Math.sin(a0 * 13.0 + height * 0.012);
                double wave1 = 0.940 + 0.060 * Math.sin(a1 * 13.0 + height * 0.012);
                // Outer wall: 88% alpha at the bottom, full at the top.
                cylinderVertex(buffer, pose, cx, y, cz, topRadius * wave0, a0, r, g, b, alpha * 0.880F);
                cylinderVertex(buffer, pose, cx, top, cz, topRadius * wave0, a0, r, g, b, alpha);
                cylinderVertex(buffer, pose, cx, top, cz, topRadius * wave1, a1, r, g, b, alpha);
                cylinderVertex(buffer, pose, cx, y, cz, topRadius * wave1, a1, r, g, b, alpha * 0.880F);
                // Inner wall from 2% to 98% of the height, transparent at its bottom edge and 78%
                // at its top.
                cylinderVertex(buffer, pose, cx, y + height * 0.020, cz, bottomRadius, a0, r, g, b, 0.0F);
                cylinderVertex(buffer, pose, cx, y + height * 0.980, cz, bottomRadius, a0, r, g, b, alpha * 0.780F);
                cylinderVertex(buffer, pose, cx, y + height * 0.980, cz, bottomRadius, a1, r, g, b, alpha * 0.780F);
                cylinderVertex(buffer, pose, cx, y + height * 0.020, cz, bottomRadius, a1, r, g, b, 0.0F);
                wrote = true;
            }
            safeDraw(buffer, wrote);
        }

        /**
         * Like renderCylinder but the outer wall's bottom and top edges wobble independently with
         * time. The inner wall is added only when bottomRadius is above 0.001, so passing 0 gives
         * a single skin.
         */
        private void renderNoisyCylinder(
                Matrix4f pose, double cx, double y, double cz, double bottomRadius, double topRadius, double height,
                int r, int g, int b, float alpha, int slices, double age, double turbulence
        ) {
            if (alpha <= 0.0005F || topRadius <= bottomRadius) {
                return;
            }
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            double top = y + height;
            for (int i = 0; i < slices; i++) {
                double a0 = i * Mth.TWO_PI / slices;
                double a1 = (i + 1) * Mth.TWO_PI / slices;
                // Bottom-edge noise mixes 9- and 17-lobe waves; with turbulence 0.2 the radius
                // varies within ±20%.
                double n0 = 1.0 + turbulence * (Math.sin(a0 * 9.0 + age * 0.050) * 0.550 + Math.sin(a0 * 17.0 - age * 0.036) * 0.450);
                double n1 = 1.0 + turbulence * (Math.sin(a1 * 9.0 + age * 0.050) * 0.550 + Math.sin(a1 * 17.0 - age * 0.036) * 0.450);
                // Top-edge noise uses different lobes (11 and 23) and speeds, so the wall twists
                // along its height.
                double topN0 = 1.0 + turbulence * (Math.sin(a0 * 11.0 + age * 0.041) * 0.600 + Math.sin(a0 * 23.0 + age * 0.028) * 0.400);
                double topN1 = 1.0 + turbulence * (Math.sin(a1 * 11.0 + age * 0.041) * 0.600 + Math.sin(a1 * 23.0 + age * 0.028) * 0.400);
                cylinderVertex(buffer, pose, cx, y, cz, topRadius * n0, a0, r, g, b, alpha * 0.820F);
                cylinderVertex(buffer, pose, cx, top, cz, topRadius * topN0, a0, r, g, b, alpha);
                cylinderVertex(buffer, pose, cx, top, cz, topRadius * topN1, a1, r, g, b, alpha);
                cylinderVertex(buffer, pose, cx, y, cz, topRadius * n1, a1, r, g, b, alpha * 0.820F);
                // A zero inner radius skips the inner wall instead of drawing degenerate quads on
                // the axis.
                if (bottomRadius > 0.001) {
                    cylinderVertex(buffer, pose, cx, y + height * 0.020, cz, bottomRadius, a0, r, g, b, alpha * 0.300F);
                    cylinderVertex(buffer, pose, cx, y + height * 0.980, cz, bottomRadius, a0, r, g, b, alpha * 0.820F);
                    cylinderVertex(buffer, pose, cx, y + height * 0.980, cz, bottomRadius, a1, r, g, b, alpha * 0.820F);
                    cylinderVertex(buffer, pose, cx, y + height * 0.020, cz, bottomRadius, a1, r, g, b, alpha * 0.300F);
                }
                wrote = true;
            }
            safeDraw(buffer, wrote);
        }

        /**
         * Ten rotating vertical planes through the beam axis, alternating white and pale lilac.
         * Like renderBeamCorePlanes, each fades from one edge to the other.
         */
        private void renderCrossCore(
                Matrix4f pose, double cx, double y, double cz, double radius, double height, float alpha, double age
        ) {
            if (alpha <= 0.0005F) {
                return;
            }
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            for (int i = 0; i < 10; i++) {
                // Angles step π/10 to cover half a turn, turning at 0.006 rad per tick.
                double a = i * Math.PI / 10.0 + age * 0.006;
                double dx = Math.cos(a) * radius;
                double dz = Math.sin(a) * radius;
                int r = i % 2 == 0 ? 255 : 236;
                int g = i % 2 == 0 ? 255 : 206;
                int b = 255;
                // Strength cycles 0.300, 0.355, 0.410 with i % 3.
                int aa = alpha(alpha * (0.300F + i % 3 * 0.055F));
                buffer.addVertex(pose, (float) (cx - dx), (float) y, (float) (cz - dz)).setColor(r, g, b, 0);
                buffer.addVertex(pose, (float) (cx + dx), (float) y, (float) (cz + dz)).setColor(r, g, b, aa);
                buffer.addVertex(pose, (float) (cx + dx), (float) (y + height), (float) (cz + dz)).setColor(r, g, b, aa);
                buffer.addVertex(pose, (float) (cx - dx), (float) (y + height), (float) (cz - dz)).setColor(r, g, b, 0);
                wrote = true;
            }
            safeDraw(buffer, wrote);
        }

        /**
         * Draws a circuit trace as four ribbons stacked 0.012..0.040 apart in height: a wide
         * violet glow (12.6× width), a tinted band (4.2×), a white core (1.55×) and a thin rainbow
         * line (0.78×). quality scales alpha before clamping. Returns whether any ribbon wrote.
         */
        private static boolean addCircuitRibbon(BufferBuilder builder, Matrix4f pose,
                                                double ax, double ay, double az, double bx, double by, double bz,
                                                float width,
                                                int r, int g, int b,
                                                Color color, float alpha, float quality) {
            boolean wrote = false;

            // alpha × quality is clamped once here and shared by all four ribbons.
            float q = Mth.clamp(alpha * quality, 0.0F, 1.0F);

            wrote |= addRibbon(
                    builder,
                    pose,
                    ax,
                    ay,
                    az,
                    bx,
                    by,
                    bz,
                    width * 12.6F,
                    132,
                    0,
                    255,
                    q * 0.70F
            );

            wrote |= addRibbon(
                    builder,
                    pose,
                    ax,
                    ay + 0.012D,
                    az,
                    bx,
                    by + 0.012D,
                    bz,
                    width * 4.20F,
                    r,
                    g,
                    b,
                    q * 0.86F
            );

            wrote |= addRibbon(
                    builder,
                    pose,
                    ax,
                    ay + 0.025D,
                    az,
                    bx,
                    by + 0.025D,
                    bz,
                    width * 1.55F,
                    255,
                    248,
                    255,
                    q
            );

            wrote |= addRibbon(
                    builder,
                    pose,
                    ax,
                    ay + 0.040D,
                    az,
                    bx,
                    by + 0.040D,
                    bz,
                    width * 0.78F,
                    color.r,
                    color.g,
                    color.b,
                    q
            );

            return wrote;
        }

        /**
         * Draws a node as three camera-facing squares stacked slightly upward: a violet glow 3.2×
         * size at half strength, a white square and a rainbow centre at 0.62×.
         */
        private static boolean addCircuitNode(BufferBuilder builder, Matrix4f pose,
                                              double x, double y, double z,
                                              float size, Color color, float alpha) {
            boolean wrote = false;
            float a = Mth.clamp(alpha, 0.0F, 1.0F);

            wrote |= addCameraSquare(
                    builder,
                    pose,
                    x,
                    y + 0.018D,
                    z,
                    size * 3.20F,
                    146,
                    0,
                    255,
                    a * 0.50F
            );

            wrote |= addCameraSquare(
                    builder,
                    pose,
                    x,
                    y + 0.030D,
                    z,
                    size * 1.04F,
                    255,
                    252,
                    255,
                    a * 0.92F
            );

            wrote |= addCameraSquare(
                    builder,
                    pose,
                    x,
                    y + 0.044D,
                    z,
                    size * 0.62F,
                    color.r,
                    color.g,
                    color.b,
                    a
            );

            return wrote;
        }

        /**
         * Finds the ground height at an x, z column near a reference height: the top of the first
         * non-air block scanning down from 5 above to 8 below y, plus 0.035. Example: y = 64.0
         * scans blocks 69 down to 56; a solid block at 63 returns 64.035.
         */
        private double terrainY(double x, double y, double z) {
            Minecraft minecraft = Minecraft.getInstance();
            // Without a loaded level there are no block states to read, so a fixed offset above y
            // is used.
            if (minecraft.level == null) return y + 0.04D;

            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            int bx = Mth.floor(x);
            int bz = Mth.floor(z);
            // Each call reads up to 14 block states; any non-air block counts, including plants
            // and fluids.
            int top = Mth.floor(y + 5.0D);
            int bottom = Mth.floor(y - 8.0D);

            // Scan downwards for the first solid block and sit just above it.
            for (int yy = top; yy >= bottom; yy--) {
                pos.set(bx, yy, bz);
                if (!minecraft.level.getBlockState(pos).isAir()) {
                    // Top face of the block plus 0.035, so layers sit just above the surface.
                    return yy + 1.035D;
                }
            }

            // No block in the scanned range leaves the layer floating just above the reference
            // height.
            return y + 0.055D;
        }

        /**
         * Emits one ellipsoid vertex whose alpha peaks at the equator and drops to 0 at the poles,
         * modulated by a crackle pattern. shell is the rim exponent and seed is the spin value,
         * which moves the crackle with the rotation.
         */
        private static void sphereVertex(BufferBuilder builder, Matrix4f pose,
                                         double x, double y, double z,
                                         float radiusX, float radiusY,
                                         double theta, double phi,
                                         int r, int g, int b, float alpha,
                                         float shell, double seed) {

            float lx = (float) (Math.cos(phi) * Math.cos(theta)) * radiusX;
            float ly = (float) Math.sin(phi) * radiusY;
            float lz = (float) (Math.cos(phi) * Math.sin(theta)) * radiusX;

            // rim is the horizontal distance over radiusX, which equals |cos φ|: 1 at the equator,
            // 0 at the poles.
            float rim = Mth.clamp(
                    (float) Math.sqrt(lx * lx + lz * lz) / Math.max(0.001F, radiusX),
                    0.0F,
                    1.0F
            );

            // Crackle varies alpha between 0.44 and 1.0 from a sine over longitude and latitude;
            // adding seed makes it shift as spin changes.
            float crackle =
                    0.72F
                            + 0.28F * (float) Math.sin(theta * 8.0D + phi * 5.0D + seed * 4.0D);

            // Higher shell values narrow the bright band. Example: at φ = 60° rim is 0.5, and
            // shell 1.4 gives about 0.38.
            float edge = Mth.clamp((float) Math.pow(rim, shell), 0.0F, 1.0F);

            // Final vertex alpha is the requested alpha times the equator factor times the
            // crackle.
            float darkPull = alpha * edge * crackle;

            builder.addVertex(
                            pose,
                            (float) x + lx,
                            (float) y + ly,
                            (float) z + lz
                    )
                    .setColor(
                            r,
                            g,
                            b,
                            alpha(darkPull)
                    );
        }

        /**
         * Emits one vertex on a horizontal circle of radius r at angle a, with alpha converted to
         * 0..255.
         */
        private static void diskVertex(BufferBuilder builder, Matrix4f pose,
                                       double x, double y, double z,
                                       double r, double a,
                                       int rr, int gg, int bb, float alpha) {
            builder.addVertex(
                            pose,
                            (float) (x + Math.cos(a) * r),
                            (float) y,
                            (float) (z + Math.sin(a) * r)
                    )
                    .setColor(rr, gg, bb, alpha(alpha));
        }

        /**
         * Emits one vertex on a horizontal circle at height y. It is identical to diskVertex and
         * is kept separate for the cylinder walls.
         */
        private static void cylinderVertex(BufferBuilder builder, Matrix4f pose,
                                           double x, double y, double z,
                                           double r, double a,
                                           int rr, int gg, int bb, float alpha) {
            builder.addVertex(
                            pose,
                            (float) (x + Math.cos(a) * r),
                            (float) y,
                            (float) (z + Math.sin(a) * r)
                    )
                    .setColor(rr, gg, bb, alpha(alpha));
        }

        /**
         * Adds one flat quad ribbon from a to b, 2×thickness wide, lying in the plane that holds
         * the segment and a horizontal side vector. Alpha runs from 0 on the −side edge to full on
         * the +side edge. Returns false without writing when nearly invisible or too thin.
         */
        private static boolean addRibbon(BufferBuilder builder, Matrix4f pose,
                                         double ax, double ay, double az,
                                         double bx, double by, double bz,
                                         float thickness,
                                         int r, int g, int b, float alpha) {
            // Returning false lets callers OR results into their wrote flag, so an all-skipped
            // buffer is never built.
            if (alpha <= 0.0005F || thickness <= 0.0001F) return false;

            Vec3 direction = new Vec3(bx - ax, by - ay, bz - az);
            // direction × up equals (−dz, 0, dx): horizontal and perpendicular to the segment.
            // Example a = (0,0,0), b = (3,0,4) gives (−4,0,3), normalised to (−0.8,0,0.6).
            Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));

            // Vertical or very short horizontal runs (under 0.01 blocks) give no usable side, so
            // the ribbon falls back to spanning the world x axis.
            if (side.lengthSqr() < 0.0001D) {
                side = new Vec3(1.0D, 0.0D, 0.0D);
            } else {
                side = side.normalize();
            }

            // The side vector has no y part, so only x and z are offset.
            side = side.scale(thickness);
            int a = alpha(alpha);

            // Vertex order a−, a+, b+, b−; the transparent −side pair makes the ribbon fade across
            // its width.
            builder.addVertex(pose, (float) (ax - side.x), (float) ay, (float) (az - side.z))
                    .setColor(r, g, b, 0);

            builder.addVertex(pose, (float) (ax + side.x), (float) ay, (float) (az + side.z))
                    .setColor(r, g, b, a);

            builder.addVertex(pose, (float) (bx + side.x), (float) by, (float) (bz + side.z))
                    .setColor(r, g, b, a);

            builder.addVertex(pose, (float) (bx - side.x), (float) by, (float) (bz - side.z))
                    .setColor(r, g, b, 0);

            return true;
        }

        /**
         * Adds a rotated cube made of six dark shaded faces, glowing ribbons along all twelve
         * edges and a small cross with a billboard dot on its local +z face. The half-edge is 0.58
         * × size. Returns whether anything was written.
         */
        private static boolean addAtomicCube(BufferBuilder builder, Matrix4f pose,
                                             double x, double y, double z,
                                             float size,
                                             double yaw, double pitch, double roll,
                                             float alpha, int index) {
            if (alpha <= 0.0005F || size <= 0.0001F) return false;

            // All eight corners are rotated once by yaw, pitch and roll, then reused by the faces
            // and edges.
            float s = size * 0.58F;

            Vec3 p000 = rotateLocal(-s, -s, -s, yaw, pitch, roll);
            Vec3 p001 = rotateLocal(-s, -s, s, yaw, pitch, roll);
            Vec3 p010 = rotateLocal(-s, s, -s, yaw, pitch, roll);
            Vec3 p011 = rotateLocal(-s, s, s, yaw, pitch, roll);
            Vec3 p100 = rotateLocal(s, -s, -s, yaw, pitch, roll);
            Vec3 p101 = rotateLocal(s, -s, s, yaw, pitch, roll);
            Vec3 p110 = rotateLocal(s, s, -s, yaw, pitch, roll);
            Vec3 p111 = rotateLocal(s, s, s, yaw, pitch, roll);

            // Per-cube shade shift in −18..18 from index and yaw. It varies the dark face colours
            // over time; with these offsets every face channel stays non-negative.
            int pulse = (int) (Math.sin(index * 0.63D + yaw * 2.0D) * 18.0D);
            boolean wrote = false;

            // Filled cube faces, each shaded a little differently.
            wrote |= addCubeFace(builder, pose, x, y, z, p001, p101, p111, p011, 10 + pulse / 4, 0, 28 + pulse, alpha * 0.74F);
            wrote |= addCubeFace(builder, pose, x, y, z, p100, p000, p010, p110, 6 + pulse / 5, 0, 18 + pulse / 2, alpha * 0.58F);
            wrote |= addCubeFace(builder, pose, x, y, z, p000, p001, p011, p010, 8 + pulse / 5, 0, 34 + pulse, alpha * 0.66F);
            wrote |= addCubeFace(builder, pose, x, y, z, p101, p100, p110, p111, 20 + pulse / 3, 0, 52 + pulse, alpha * 0.72F);
            wrote |= addCubeFace(builder, pose, x, y, z, p010, p011, p111, p110, 28 + pulse / 2, 0, 68 + pulse, alpha * 0.78F);
            wrote |= addCubeFace(builder, pose, x, y, z, p000, p100, p101, p001, 4 + pulse / 6, 0, 14 + pulse / 3, alpha * 0.50F);

            // Edge glow width is 8.5% of size, with a floor of 0.008 so tiny cubes keep visible
            // edges.
            float glow = Math.max(0.008F, size * 0.085F);

            // Glowing ribbons along all twelve edges.
            wrote |= addCubeEdge(builder, pose, x, y, z, p000, p001, glow, alpha);
            wrote |= addCubeEdge(builder, pose, x, y, z, p010, p011, glow, alpha);
            wrote |= addCubeEdge(builder, pose, x, y, z, p100, p101, glow, alpha);
            wrote |= addCubeEdge(builder, pose, x, y, z, p110, p111, glow, alpha);

            wrote |= addCubeEdge(builder, pose, x, y, z, p000, p010, glow, alpha);
            wrote |= addCubeEdge(builder, pose, x, y, z, p001, p011, glow, alpha);
            wrote |= addCubeEdge(builder, pose, x, y, z, p100, p110, glow, alpha);
            wrote |= addCubeEdge(builder, pose, x, y, z, p101, p111, glow, alpha);

            wrote |= addCubeEdge(builder, pose, x, y, z, p000, p100, glow, alpha);
            wrote |= addCubeEdge(builder, pose, x, y, z, p001, p101, glow, alpha);
            wrote |= addCubeEdge(builder, pose, x, y, z, p010, p110, glow, alpha);
            wrote |= addCubeEdge(builder, pose, x, y, z, p011, p111, glow, alpha);

            // Cross and dot sit just outside the +z face (1.025..1.035 of the half-edge) so they
            // are not buried in the face quad.
            Vec3 centerForward = rotateLocal(0.0D, 0.0D, s * 1.025D, yaw, pitch, roll);
            Vec3 right = rotateLocal(s * 0.24D, 0.0D, s * 1.035D, yaw, pitch, roll);
            Vec3 left = rotateLocal(-s * 0.24D, 0.0D, s * 1.035D, yaw, pitch, roll);
            Vec3 up = rotateLocal(0.0D, s * 0.24D, s * 1.035D, yaw, pitch, roll);
            Vec3 down = rotateLocal(0.0D, -s * 0.24D, s * 1.035D, yaw, pitch, roll);

            wrote |= addRibbon(builder, pose, x + left.x, y + left.y, z + left.z, x + right.x, y + right.y, z + right.z, glow * 0.60F, 255, 76, 255, alpha * 0.88F);
            wrote |= addRibbon(builder, pose, x + down.x, y + down.y, z + down.z, x + up.x, y + up.y, z + up.z, glow * 0.60F, 255, 180, 255, alpha * 0.76F);
            wrote |= addCameraSquare(builder, pose, x + centerForward.x, y + centerForward.y, z + centerForward.z, glow * 1.80F, 255, 70, 255, alpha * 0.70F);

            return wrote;
        }

        /**
         * Adds one quad from four rotated corner offsets around a centre, in a single colour and
         * alpha.
         */
        private static boolean addCubeFace(BufferBuilder builder, Matrix4f pose,
                                           double cx, double cy, double cz,
                                           Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                                           int r, int g, int bl, float alpha) {
            if (alpha <= 0.0005F) return false;

            int aa = alpha(alpha);

            builder.addVertex(pose, (float) (cx + a.x), (float) (cy + a.y), (float) (cz + a.z))
                    .setColor(r, g, bl, aa);
            builder.addVertex(pose, (float) (cx + b.x), (float) (cy + b.y), (float) (cz + b.z))
                    .setColor(r, g, bl, aa);
            builder.addVertex(pose, (float) (cx + c.x), (float) (cy + c.y), (float) (cz + c.z))
                    .setColor(r, g, bl, aa);
            builder.addVertex(pose, (float) (cx + d.x), (float) (cy + d.y), (float) (cz + d.z))
                    .setColor(r, g, bl, aa);

            return true;
        }

        /**
         * Draws one cube edge as a wide violet glow ribbon plus a pink core ribbon raised 0.006.
         */
        private static boolean addCubeEdge(BufferBuilder builder, Matrix4f pose,
                                           double cx, double cy, double cz,
                                           Vec3 a, Vec3 b,
                                           float thickness, float alpha) {
            boolean wrote = false;

            wrote |= addRibbon(builder, pose, cx + a.x, cy + a.y, cz + a.z, cx + b.x, cy + b.y, cz + b.z, thickness * 3.80F, 126, 0, 255, alpha * 0.56F);
            wrote |= addRibbon(builder, pose, cx + a.x, cy + a.y + 0.006D, cz + a.z, cx + b.x, cy + b.y + 0.006D, cz + b.z, thickness, 255, 96, 255, alpha);

            return wrote;
        }

        /**
         * Adds a rotated flat square with half-extent size. The black fill is at 76% alpha, with a
         * violet glow ribbon along each side and core ribbons alternating pale and pink.
         */
        private static boolean add3DSquare(BufferBuilder builder, Matrix4f pose,
                                           double cx, double cy, double cz,
                                           float size,
                                           double yaw, double pitch, double roll,
                                           float alpha) {
            if (alpha <= 0.0005F || size <= 0.0001F) return false;

            Vec3 p0 = rotateLocal(-size, -size, 0.0D, yaw, pitch, roll);
            Vec3 p1 = rotateLocal(size, -size, 0.0D, yaw, pitch, roll);
            Vec3 p2 = rotateLocal(size, size, 0.0D, yaw, pitch, roll);
            Vec3 p3 = rotateLocal(-size, size, 0.0D, yaw, pitch, roll);

            // The fill is written directly, so the method always reports writing once it gets past
            // the alpha and size guard.
            int fill = alpha(alpha * 0.76F);

            builder.addVertex(pose, (float) (cx + p0.x), (float) (cy + p0.y), (float) (cz + p0.z))
                    .setColor(0, 0, 0, fill);
            builder.addVertex(pose, (float) (cx + p1.x), (float) (cy + p1.y), (float) (cz + p1.z))
                    .setColor(0, 0, 0, fill);
            builder.addVertex(pose, (float) (cx + p2.x), (float) (cy + p2.y), (float) (cz + p2.z))
                    .setColor(0, 0, 0, fill);
            builder.addVertex(pose, (float) (cx + p3.x), (float) (cy + p3.y), (float) (cz + p3.z))
                    .setColor(0, 0, 0, fill);

            boolean wrote = true;

            // Edge glow is 10.5% of size with a 0.008 floor; the outer glow ribbons use 3.6× that.
            float glow = Math.max(0.008F, size * 0.105F);

            wrote |= addRibbon(builder, pose, cx + p0.x, cy + p0.y, cz + p0.z, cx + p1.x, cy + p1.y, cz + p1.z, glow * 3.60F, 120, 0, 255, alpha * 0.56F);
            wrote |= addRibbon(builder, pose, cx + p1.x, cy + p1.y, cz + p1.z, cx + p2.x, cy + p2.y, cz + p2.z, glow * 3.60F, 120, 0, 255, alpha * 0.56F);
            wrote |= addRibbon(builder, pose, cx + p2.x, cy + p2.y, cz + p2.z, cx + p3.x, cy + p3.y, cz + p3.z, glow * 3.60F, 120, 0, 255, alpha * 0.56F);
            wrote |= addRibbon(builder, pose, cx + p3.x, cy + p3.y, cz + p3.z, cx + p0.x, cy + p0.y, cz + p0.z, glow * 3.60F, 120, 0, 255, alpha * 0.56F);

            wrote |= addRibbon(builder, pose, cx + p0.x, cy + p0.y + 0.010D, cz + p0.z, cx + p1.x, cy + p1.y + 0.010D, cz + p1.z, glow, 255, 225, 255, alpha);
            wrote |= addRibbon(builder, pose, cx + p1.x, cy + p1.y + 0.010D, cz + p1.z, cx + p2.x, cy + p2.y + 0.010D, cz + p2.z, glow, 255, 120, 255, alpha);
            wrote |= addRibbon(builder, pose, cx + p2.x, cy + p2.y + 0.010D, cz + p2.z, cx + p3.x, cy + p3.y + 0.010D, cz + p3.z, glow, 255, 225, 255, alpha);
            wrote |= addRibbon(builder, pose, cx + p3.x, cy + p3.y + 0.010D, cz + p3.z, cx + p0.x, cy + p0.y + 0.010D, cz + p0.z, glow, 255, 120, 255, alpha);

            return wrote;
        }

        /**
         * Rotates a local point by roll about z, then pitch about x, then yaw about y, in that
         * fixed order. Changing the order changes every cube and square orientation.
         */
        private static Vec3 rotateLocal(double x, double y, double z,
                                        double yaw, double pitch, double roll) {
            double cr = Math.cos(roll);
            double sr = Math.sin(roll);
            double xr = x * cr - y * sr;
            double yr = x * sr + y * cr;
            double zr = z;

            double cp = Math.cos(pitch);
            double sp = Math.sin(pitch);
            double xp = xr;
            double yp = yr * cp - zr * sp;
            double zp = yr * sp + zr * cp;

            double cy = Math.cos(yaw);
            double sy = Math.sin(yaw);
            double xy = xp * cy + zp * sy;
            double zy = -xp * sy + zp * cy;

            return new Vec3(xy, yp, zy);
        }

        /**
         * Adds a filled square tilted about one of its horizontal axes, turned by angle in the
         * horizontal plane, in black at the given alpha.
         */
        private static boolean addOrientedSquareFill(BufferBuilder builder, Matrix4f pose,
                                                     double cx, double cy, double cz,
                                                     float size, double angle, float alpha) {
            if (alpha <= 0.0005F || size <= 0.0001F) return false;

            double ux = Math.cos(angle) * size;
            double uz = Math.sin(angle) * size;
            double vx = -Math.sin(angle) * size;
            double vz = Math.cos(angle) * size;
            // Tilt amplitude is 18% of size, driven by sin(1.7·angle), so the square rocks as it
            // spins. Corners on the −u side drop and those on the +u side rise.
            double yv = size * 0.18D * Math.sin(angle * 1.7D);
            int a = alpha(alpha);

            builder.addVertex(pose, (float) (cx - ux - vx), (float) (cy - yv), (float) (cz - uz - vz))
                    .setColor(0, 0, 0, a);
            builder.addVertex(pose, (float) (cx + ux - vx), (float) (cy + yv), (float) (cz + uz - vz))
                    .setColor(0, 0, 0, a);
            builder.addVertex(pose, (float) (cx + ux + vx), (float) (cy + yv), (float) (cz + uz + vz))
                    .setColor(0, 0, 0, a);
            builder.addVertex(pose, (float) (cx - ux + vx), (float) (cy - yv), (float) (cz - uz + vz))
                    .setColor(0, 0, 0, a);

            return true;
        }

        /**
         * Same corner layout as addOrientedSquareFill, drawn as four ribbons around the edge
         * instead of a fill.
         */
        private static boolean addOrientedSquareOutline(BufferBuilder builder, Matrix4f pose,
                                                        double cx, double cy, double cz,
                                                        float size, double angle,
                                                        int r, int g, int b, float alpha) {
            if (alpha <= 0.0005F || size <= 0.0001F) return false;

            double ux = Math.cos(angle) * size;
            double uz = Math.sin(angle) * size;
            double vx = -Math.sin(angle) * size;
            double vz = Math.cos(angle) * size;
            double yv = size * 0.18D * Math.sin(angle * 1.7D);

            double x0 = cx - ux - vx;
            double y0 = cy - yv;
            double z0 = cz - uz - vz;

            double x1 = cx + ux - vx;
            double y1 = cy + yv;
            double z1 = cz + uz - vz;

            double x2 = cx + ux + vx;
            double y2 = cy + yv;
            double z2 = cz + uz + vz;

            double x3 = cx - ux + vx;
            double y3 = cy - yv;
            double z3 = cz - uz + vz;

            // Outline width is 6% of size with a 0.004 floor.
            float width = Math.max(0.004F, size * 0.06F);
            boolean wrote = false;

            wrote |= addRibbon(builder, pose, x0, y0, z0, x1, y1, z1, width, r, g, b, alpha);
            wrote |= addRibbon(builder, pose, x1, y1, z1, x2, y2, z2, width, r, g, b, alpha);
            wrote |= addRibbon(builder, pose, x2, y2, z2, x3, y3, z3, width, r, g, b, alpha);
            wrote |= addRibbon(builder, pose, x3, y3, z3, x0, y0, z0, width, r, g, b, alpha);

            return wrote;
        }

        /**
         * Adds a camera-facing square of half-extent size using the main camera's left and up
         * vectors. Its lower pair of corners is transparent, so it fades from top to bottom.
         */
        private static boolean addCameraSquare(BufferBuilder builder, Matrix4f pose,
                                               double x, double y, double z,
                                               float size, int r, int g, int b, float alpha) {
            if (alpha <= 0.0005F || size <= 0.0001F) return false;

            int a = alpha(alpha);
            // The camera is read on every call, so squares face the current view; this uses the
            // global game renderer rather than the event's camera.
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            Vector3f left = camera.getLeftVector();
            Vector3f up = camera.getUpVector();
            double lx = left.x() * size, ly = left.y() * size, lz = left.z() * size;
            double ux = up.x() * size, uy = up.y() * size, uz = up.z() * size;

            // Corners go +left−up (transparent), +left+up, −left+up, −left−up (transparent).
            builder.addVertex(pose, (float) (x + lx - ux), (float) (y + ly - uy), (float) (z + lz - uz))
                    .setColor(r, g, b, 0);

            builder.addVertex(pose, (float) (x + lx + ux), (float) (y + ly + uy), (float) (z + lz + uz))
                    .setColor(r, g, b, a);

            builder.addVertex(pose, (float) (x - lx + ux), (float) (y - ly + uy), (float) (z - lz + uz))
                    .setColor(r, g, b, a);

            builder.addVertex(pose, (float) (x - lx - ux), (float) (y - ly - uy), (float) (z - lz - uz))
                    .setColor(r, g, b, 0);

            return true;
        }

        /**
         * Submits a layer's buffer through the position-colour shader only when something was
         * written. An empty builder is never built, since buildOrThrow throws
         * IllegalStateException when it holds no vertices.
         */
        private static void safeDraw(BufferBuilder builder, boolean wrote) {
            if (!wrote) return;

            try {
                // Any IllegalStateException from building or drawing is swallowed, so that layer
                // is skipped for this frame and the exception does not leave the render event.
                BufferUploader.drawWithShader(builder.buildOrThrow());
            } catch (IllegalStateException ignored) {
            }
        }

        /**
         * Smoothstep 3t² − 2t³, with zero slope at 0 and 1; meant for t in [0,1]. Example:
         * smooth(0.25) = 0.15625.
         */
        private static float smooth(float t) {
            return t * t * (3.0F - 2.0F * t);
        }

        /**
         * Converts 0..1 alpha to a 0..255 channel by truncation and clamping; 0.5 gives 127, and
         * negatives or values above 1 are pinned.
         */
        private static int alpha(float alpha) {
            return Mth.clamp((int) (alpha * 255.0F), 0, 255);
        }

        /**
         * Builds a cycling colour from three sines 120° apart, with hue advancing 0.012 per tick
         * (one cycle about every 83 ticks). Saturation scales the distance from mid-grey,
         * brightness multiplies each channel, and violetMix blends towards (1, 0.18, 1). Example:
         * h = 0.25, saturation 1, brightness 2, violetMix 0 gives 1.0, 0.25, 0.25, then 2.0, 0.5,
         * 0.5, stored as (255, 127, 127).
         */
        private static Color rainbow(double time, double phase,
                                     float saturation, float brightness, float violetMix) {
            // phase shifts each caller's position in the colour cycle, so strands with different
            // phases show different hues at the same moment.
            double h = time * 0.012D + phase;

            float r = 0.5F + 0.5F * (float) Math.sin(h * Mth.TWO_PI);
            float g = 0.5F + 0.5F * (float) Math.sin(h * Mth.TWO_PI + 2.0943951023931953D);
            float b = 0.5F + 0.5F * (float) Math.sin(h * Mth.TWO_PI + 4.1887902047863905D);

            // Saturation below 1 pulls channels towards 0.5, muting the colour.
            r = 0.5F + (r - 0.5F) * saturation;
            g = 0.5F + (g - 0.5F) * saturation;
            b = 0.5F + (b - 0.5F) * saturation;

            // Brightness above 1 pushes channels past 1, and the final clamp then flattens them to
            // 255. At 5.2, a channel stays below 255 only while its raw value is under about 0.19.
            r *= brightness;
            g *= brightness;
            b *= brightness;

            // Mth.lerp(delta, start, end) moves each channel a fraction violetMix of the way
            // towards its violet target.
            r = Mth.lerp(violetMix, r, 1.0F);
            g = Mth.lerp(violetMix, g, 0.18F);
            b = Mth.lerp(violetMix, b, 1.0F);

            return new Color(
                    Mth.clamp((int) (r * 255.0F), 0, 255),
                    Mth.clamp((int) (g * 255.0F), 0, 255),
                    Mth.clamp((int) (b * 255.0F), 0, 255)
            );
        }

        /**
         * Deterministic pseudo-random value for a (seed, index) pair. It mixes them with xor-shift
         * and multiply rounds, then keeps the low 24 bits. Equal inputs always give the same
         * value, which keeps each cast's layout stable from frame to frame.
         */
        private static float hash(long seed, int index) {
            long v = seed ^ ((long) index * 341873128712L);
            v ^= v >>> 33;
            v *= -49064778989728563L;
            v ^= v >>> 33;
            v *= -4265267296055464877L;
            v ^= v >>> 33;
            // The low 24 bits divided by 0xFFFFFF give a value from 0.0 to 1.0 inclusive, in steps
            // of about 6e-8.
            return (v & 0xFFFFFFL) / (float) 0xFFFFFFL;
        }
    }
}
