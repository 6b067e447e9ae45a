/*
 * Draws client-side effects for one skill from network payloads. spawn sorts each payload into
 * either an opening halo keyed per source or a homing strike, and keeps both in static collections
 * capped at four and ninety-six entries. Strikes advance their motion on each client tick through
 * clientTick. Halos age by wall-clock milliseconds and are pruned inside render. Once per frame,
 * at the after-particles stage, render writes every live halo and strike as triangles into one
 * shared position-color buffer and issues one additive draw. spawn calls init itself, so the
 * listeners are registered before any effect exists.
 */
package com.github.prinevo.moreskills.client.fx.avalon;

import com.github.prinevo.moreskills.client.fx.ClientVfxGate;
import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Static-only holder: all state lives in the two collections below and is touched from the client
 * tick and render listeners plus spawn.
 */
public final class AvalonSovereignHeavensFallVfxClient {
    /**
     * Halos keyed by source entity id, or by folded seed when there is none. Insertion order is
     * what eviction relies on to drop the oldest key.
     */
    private static final Map<Integer, Opening> OPENINGS = new LinkedHashMap<>();
    /**
     * Live strikes in arrival order; index 0 is the oldest and is the one dropped when the cap is
     * exceeded.
     */
    private static final List<Strike> STRIKES = new ArrayList<>();
    /**
     * Tick on which a strike leaves its charge socket; before it, only the charge glow is drawn.
     */
    private static final int FIRE_START = 3;
    /**
     * Ticks a strike may fly before it gives up and bursts as a miss.
     */
    private static final int BEAM_LIFE = 86;
    /**
     * Length of each strike's position history, newest first, used to draw the tapering trail.
     */
    private static final int TRAIL_POINTS = 34;
    private static final int MAX_OPENINGS = 4;
    private static final int MAX_STRIKES = 96;

    /**
     * Four named palettes (DEEP, GOLD, HOT, PALE) plus pure white are layered from widest and
     * faintest to thinnest and brightest in every glow below.
     */
    private static final int DEEP_R = 0xFF;
    private static final int DEEP_G = 0x70;
    private static final int DEEP_B = 0x05;
    private static final int GOLD_R = 0xFF;
    private static final int GOLD_G = 0xBE;
    private static final int GOLD_B = 0x1F;
    private static final int HOT_R = 0xFF;
    private static final int HOT_G = 0xE8;
    private static final int HOT_B = 0x70;
    private static final int PALE_R = 0xFF;
    private static final int PALE_G = 0xFA;
    private static final int PALE_B = 0xDA;

    /**
     * Guards against registering the two listeners twice; init is called on every spawn.
     */
    private static boolean initialized;

    private AvalonSovereignHeavensFallVfxClient() {
    }

    public static void init() {
        if (initialized) {
            return;
        }

        initialized = true;
        // clientTick takes ClientTickEvent.Post and render takes RenderLevelStageEvent, so the bus
        // routes each listener by its parameter type.
        NeoForge.EVENT_BUS.addListener(AvalonSovereignHeavensFallVfxClient::clientTick);
        NeoForge.EVENT_BUS.addListener(AvalonSovereignHeavensFallVfxClient::render);
    }

    /**
     * Entry point for an incoming payload. It drops it when the effect gate is closed, no world or
     * player is loaded, or both endpoints are far from the player.
     */
    public static void spawn(ArthurAvalonVfxData payload) {
        if (!ClientVfxGate.allowed("avalon_sovereign_heavens_fall")) {
            return;
        }

        init();

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }

        // The payload is kept if either endpoint is within 760 blocks; squared distances avoid a
        // square root.
        double maxDistance = 760.0;
        if (minecraft.player.distanceToSqr(payload.start()) > maxDistance * maxDistance
                && minecraft.player.distanceToSqr(payload.end()) > maxDistance * maxDistance) {
            return;
        }

        long now = Util.getMillis();
        // A negative variant marks the opening halo; non-negative variants are individual strikes.
        if (payload.variant() < 0) {
            // Without a source entity, the 64-bit seed is folded into an int by XOR of its halves,
            // so repeat payloads with the same seed share one slot.
            int key = payload.sourceId() >= 0
                    ? payload.sourceId()
                    : (int) (payload.seed() ^ (payload.seed() >>> 32));
            // A repeat key replaces the halo and restarts its timer. LinkedHashMap keeps the key's
            // original position, so a refreshed halo is still evicted first.
            OPENINGS.put(key, new Opening(payload, now));

            // Removes the first key in iteration order, the oldest inserted, until four remain.
            while (OPENINGS.size() > MAX_OPENINGS) {
                OPENINGS.remove(OPENINGS.keySet().iterator().next());
            }
            return;
        }

        STRIKES.add(new Strike(payload));
        // With 97 strikes, the oldest one is removed, keeping the newest 96.
        while (STRIKES.size() > MAX_STRIKES) {
            STRIKES.remove(0);
        }
    }

    /**
     * Advances strike motion once per client tick. Halos are not touched here because they run on
     * wall-clock time.
     */
    private static void clientTick(ClientTickEvent.Post event) {
        if (!ClientVfxGate.allowed("avalon_sovereign_heavens_fall")) {
            // Clearing on a closed gate or unloaded world means no stale effects reappear when
            // either returns.
            OPENINGS.clear();
            STRIKES.clear();
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            OPENINGS.clear();
            STRIKES.clear();
            return;
        }

        // Uses the explicit iterator so finished strikes can be removed while walking the list.
        Iterator<Strike> iterator = STRIKES.iterator();
        while (iterator.hasNext()) {
            Strike strike = iterator.next();
            strike.tick(minecraft);
            if (strike.dead()) {
                iterator.remove();
            }
        }
    }

    /**
     * Called for every render stage each frame; the gate clear happens before the stage filter, so
     * it applies on any stage.
     */
    private static void render(RenderLevelStageEvent event) {
        if (!ClientVfxGate.allowed("avalon_sovereign_heavens_fall")) {
            OPENINGS.clear();
            STRIKES.clear();
            return;
        }

        // Drawing only after particles lets the glows sit over world geometry and particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }

        // Skips all GL state changes and buffer setup when nothing is queued.
        if (OPENINGS.isEmpty() && STRIKES.isEmpty()) {
            return;
        }

        long now = Util.getMillis();
        Camera cameraObject = minecraft.gameRenderer.getMainCamera();
        Vec3 camera = cameraObject.getPosition();

        event.getPoseStack().pushPose();
        // Shifting by the negative camera position lets every helper emit absolute world
        // coordinates directly.
        event.getPoseStack().translate(-camera.x, -camera.y, -camera.z);

        Matrix4f matrix = event.getPoseStack().last().pose();
        RenderSystem.enableBlend();
        // Colour blends as source-alpha plus destination, so overlapping layers add up into a glow
        // instead of covering each other.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
        );
        // Culling is off because billboarded triangles can face either way depending on where the
        // camera sits.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        // Depth testing stays on so terrain hides the effects, but depth writes are off so
        // translucent layers never hide one another.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // One buffer collects the triangles of every halo and strike for the single draw below.
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_COLOR
        );

        boolean wrote = false;

        // Expired halos are removed during the same pass that draws the rest.
        Iterator<Map.Entry<Integer, Opening>> openingIterator = OPENINGS.entrySet().iterator();
        while (openingIterator.hasNext()) {
            Opening opening = openingIterator.next().getValue();
            if (opening.dead(now)) {
                openingIterator.remove();
                continue;
            }

            wrote |= opening.render(buffer, matrix, camera, now);
        }

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Caps strike detail by crowd size: 48 or more strikes force level 1, 24 to 47 allow level
        // 2, fewer allow 3. Per-strike distance detail can only lower it further.
        int crowdDetail = STRIKES.size() >= 48 ? 1 : STRIKES.size() >= 24 ? 2 : 3;

        for (Strike strike : STRIKES) {
            wrote |= strike.render(buffer, matrix, camera, partial, now, crowdDetail);
        }

        // Building is attempted only if some helper reported writing vertices.
        if (wrote) {
            try {
                BufferUploader.drawWithShader(buffer.buildOrThrow());
            } catch (IllegalStateException ignored) {
            }
        }

        // Pops the camera translation and restores the culling, depth-write and blend defaults set
        // above.
        event.getPoseStack().popPose();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Halo drawn around the caster for the duration of the cast, timed in real milliseconds from
     * its creation.
     */
    private static final class Opening {
        private final ArthurAvalonVfxData payload;
        private final long born;

        private Opening(ArthurAvalonVfxData payload, long born) {
            this.payload = payload;
            this.born = born;
        }

        /**
         * Lifetime is max(58, durationTicks) ticks at 50 ms each plus 250 ms. For durationTicks 40
         * that is 58*50+250 = 3150 ms.
         */
        private boolean dead(long now) {
            return now - born > Math.max(58, payload.durationTicks()) * 50L + 250L;
        }

        /**
         * Draws glow orbs, three counter-spinning rings, radial rays and orbiting motes, all
         * scaled by one intro-outro factor.
         */
        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, long now) {
            Minecraft minecraft = Minecraft.getInstance();
            Entity source = minecraft.level != null && payload.sourceId() >= 0
                    ? minecraft.level.getEntity(payload.sourceId())
                    : null;

            // Follows the caster at 0.64 of its height when it is loaded, matching the strikes'
            // caster point; otherwise it sits 1 block above the payload start.
            Vec3 center = source == null
                    ? payload.start().add(0.0, 1.0, 0.0)
                    : source.position().add(0.0, source.getBbHeight() * 0.64, 0.0);

            // Age is converted to fractional ticks, so the same tick-based envelopes work on
            // wall-clock time.
            float age = (now - born) / 50.0F;
            float life = Math.max(58.0F, payload.durationTicks());
            // Fades in over the first 4 ticks (200 ms).
            float intro = smoother(Mth.clamp(age / 4.0F, 0.0F, 1.0F));
            // Fades out over the last 14 ticks of life. For life 58 it starts at age 44 and
            // reaches zero at 58, which is 5 ticks before dead() removes the halo.
            float outro = 1.0F - smoother(Mth.clamp((age - life + 14.0F) / 14.0F, 0.0F, 1.0F));
            float live = intro * outro;
            // Between the end of the outro and removal, nothing is drawn.
            if (live <= 0.001F) {
                return false;
            }

            double distance = camera.distanceTo(center);
            int detail = detailLevel(distance);
            float time = (now - born) * 0.001F;
            // The payload radius is clamped to 8..72 here, a different range from the 2.2..5.2
            // strikes use for the same field.
            float radius = Mth.clamp(payload.radius(), 8.0F, 72.0F);

            // The halo plane faces the caster's look direction; with no entity it faces +Z.
            Vec3 forward = source == null ? new Vec3(0.0, 0.0, 1.0) : source.getLookAngle();
            if (forward.lengthSqr() < 1.0E-8) {
                forward = new Vec3(0.0, 0.0, 1.0);
            }
            forward = forward.normalize();
            // right and up span the plane the rings and rays are drawn in.
            Vec3 right = safeSide(forward);
            Vec3 up = forward.cross(right).normalize();

            boolean wrote = false;
            // Breathes between 0.94 and 1.00 of full size.
            float settle = 0.97F + 0.03F * Mth.sin(time * 2.1F);

            // Four nested orbs, largest faintest, so the centre reads as the hottest point.
            wrote |= softOrb(buffer, matrix, camera, center, 4.8 * settle, DEEP_R, DEEP_G, DEEP_B, live * 0.045F, 18);
            wrote |= softOrb(buffer, matrix, camera, center, 2.8 * settle, GOLD_R, GOLD_G, GOLD_B, live * 0.12F, 18);
            wrote |= softOrb(buffer, matrix, camera, center, 1.42 * settle, PALE_R, PALE_G, PALE_B, live * 0.46F, 18);
            wrote |= softOrb(buffer, matrix, camera, center, 0.52 * settle, 0xFF, 0xFF, 0xFF, live * 0.92F, 16);

            // Ring size grows with radius but is capped: radius 8 gives 2.58, and radius 62.9 or
            // more reaches the cap of 4.5.
            double baseRadius = 2.3 + Math.min(2.2, radius * 0.035);

            // Each ring sits slightly further back along forward the larger it is (0.16, 0.10,
            // 0.04), and adjacent rings spin in opposite directions.
            wrote |= ring(
                    buffer,
                    matrix,
                    center.subtract(forward.scale(0.16)),
                    right,
                    up,
                    baseRadius * 1.42,
                    0.055F,
                    detail >= 2 ? 52 : 32,
                    time * 0.22,
                    GOLD_R,
                    GOLD_G,
                    GOLD_B,
                    live * 0.18F
            );

            wrote |= ring(
                    buffer,
                    matrix,
                    center.subtract(forward.scale(0.10)),
                    right,
                    up,
                    baseRadius,
                    0.038F,
                    detail >= 2 ? 48 : 30,
                    -time * 0.34,
                    HOT_R,
                    HOT_G,
                    HOT_B,
                    live * 0.36F
            );

            wrote |= ring(
                    buffer,
                    matrix,
                    center.subtract(forward.scale(0.04)),
                    right,
                    up,
                    baseRadius * 0.56,
                    0.026F,
                    detail >= 2 ? 40 : 26,
                    time * 0.48,
                    PALE_R,
                    PALE_G,
                    PALE_B,
                    live * 0.62F
            );

            // Ray count drops with distance: 18, 12 or 8.
            int rays = detail >= 3 ? 18 : detail == 2 ? 12 : 8;
            for (int i = 0; i < rays; i++) {
                float h = hash(payload.seed(), 1000 + i * 31);
                // Rays are evenly spaced around the plane and the whole fan turns slowly with
                // time.
                double a = i * Mth.TWO_PI / rays + time * 0.09;

                Vec3 radial = right.scale(Math.cos(a)).add(up.scale(Math.sin(a))).normalize();
                Vec3 a0 = center.add(radial.scale(baseRadius * 0.35));
                // Rays reach 1.75 to 2.30 base radii outward and lean backward along forward, so
                // the fan cups behind the caster.
                Vec3 b0 = center.add(radial.scale(baseRadius * (1.75 + h * 0.55)))
                        .subtract(forward.scale(0.35 + h * 0.45));

                wrote |= beamQuad(buffer, matrix, camera, a0, b0, 0.10 + h * 0.08, GOLD_R, GOLD_G, GOLD_B, live * (0.10F + h * 0.10F));
                wrote |= beamQuad(buffer, matrix, camera, a0, b0, 0.025 + h * 0.020, PALE_R, PALE_G, PALE_B, live * (0.46F + h * 0.24F));
            }

            // Mote positions come from seeded hashes, so every client shows the same pattern for
            // the same payload.
            int motes = detail >= 3 ? 54 : detail == 2 ? 34 : 18;
            for (int i = 0; i < motes; i++) {
                float h0 = hash(payload.seed(), 2000 + i * 17);
                float h1 = hash(payload.seed(), 2100 + i * 19);
                float h2 = hash(payload.seed(), 2200 + i * 23);
                double a = h0 * Mth.TWO_PI + time * (0.16 + h2 * 0.08);
                // Orbit radius spans 0.7 up to 3.0 + radius*0.025. At radius 72 the widest orbit
                // is 4.8 blocks.
                double rr = 0.7 + h1 * (2.3 + radius * 0.025);
                // Height ranges about -1.02 to 2.18 around the centre, plus a 0.12 bob.
                double y = (h2 - 0.32) * 3.2 + Mth.sin(time * 1.8F + i) * 0.12;
                // Motes orbit in the world horizontal plane, not in the forward-based ring plane.
                Vec3 p = center.add(Math.cos(a) * rr, y, Math.sin(a) * rr);

                wrote |= goldMote(buffer, matrix, camera, p, 0.028F + h2 * 0.052F, live * (0.30F + h1 * 0.44F));
            }

            return wrote;
        }
    }

    /**
     * One homing lance. It charges in a socket near the caster, flies toward the target with
     * increasing steering, then bursts on contact or after BEAM_LIFE ticks.
     */
    private static final class Strike {
        private final ArthurAvalonVfxData payload;
        /**
         * Variant number of the strike, clamped to at least zero. It spreads strikes around the
         * socket circle and varies their launch speed.
         */
        private final int index;
        private final int sourceId;
        private final int targetId;
        private final long seed;
        /**
         * Depends only on the caster and target ids, so strikes sharing a pair share socket angles
         * and differ by index alone.
         */
        private final long trajectorySeed;
        /**
         * Endpoints from the payload, used whenever the matching entity id is negative or the
         * entity is not loaded.
         */
        private final Vec3 fallbackCaster;
        private final Vec3 fallbackTarget;
        /**
         * Filled with the socket position on launch, then shifted each moving tick with the newest
         * at slot 0.
         */
        private final Vec3[] trail = new Vec3[TRAIL_POINTS];

        /**
         * age counts all ticks; beamAge counts ticks since launch; burstAge is 0 until the strike
         * ends, then counts up to removal.
         */
        private int age;
        private int beamAge;
        private int burstAge;
        private boolean active;
        /**
         * Set when the strike ran out of time, so no impact flash is drawn.
         */
        private boolean missed;

        /**
         * prev* copies hold last tick's values so render can interpolate with the partial tick.
         */
        private Vec3 pos = Vec3.ZERO;
        private Vec3 prevPos = Vec3.ZERO;
        private Vec3 vel = Vec3.ZERO;
        private Vec3 smoothTarget = Vec3.ZERO;
        private Vec3 prevSmoothTarget = Vec3.ZERO;
        /**
         * Stays null until a hit, which is how render distinguishes a miss without impact.
         */
        private Vec3 impactPos;

        private Strike(ArthurAvalonVfxData payload) {
            this.payload = payload;
            this.index = Math.max(0, payload.variant());
            this.sourceId = payload.sourceId();
            this.targetId = payload.targetId();
            this.seed = payload.seed();
            this.trajectorySeed = trajectorySeed(sourceId, targetId);
            this.fallbackCaster = payload.start();
            this.fallbackTarget = payload.end();
        }

        /**
         * Each call re-reads live entity positions, so the strike follows both caster and target
         * as they move.
         */
        private void tick(Minecraft minecraft) {
            age++;

            Vec3 caster = resolveCaster(minecraft, 1.0F);
            Vec3 target = resolveTarget(minecraft, 1.0F);
            Basis basis = basis(caster, target);

            // Ticks 1 and 2 only charge; the strike launches when age reaches 3.
            if (age < FIRE_START) {
                return;
            }

            Vec3 socket = socket(caster, basis, age, index, trajectorySeed);

            // Launch tick: position jumps to the socket, the smoothed target starts at the real
            // target, and the strike does not move until the next tick.
            if (!active) {
                active = true;
                beamAge = 0;
                pos = socket;
                prevPos = socket;
                smoothTarget = target;
                prevSmoothTarget = target;

                // Launch velocity points outward in the right-up plane, with speed 2.35 +
                // (index%5)*0.045; index 7 gives 2.44. A small forward push of 0.38 is added.
                Vec3 outward = radialOut(basis, index, age, trajectorySeed).scale(2.35 + (index % 5) * 0.045);
                vel = outward.add(basis.forward.scale(0.38));

                // Filling the whole history with the socket means the first trail segments have
                // zero length and draw nothing.
                for (int i = 0; i < trail.length; i++) {
                    trail[i] = socket;
                }
                return;
            }

            beamAge++;
            prevPos = pos;
            prevSmoothTarget = smoothTarget;

            // The aim point eases toward the target slowly for the first 13 flight ticks, then
            // catches up faster.
            double targetLerp = beamAge < 14 ? 0.16 : 0.34;
            smoothTarget = smoothTarget.lerp(target, targetLerp);

            // After contact or timeout, the strike drifts on at 8% of its velocity, which shrinks
            // by 0.64 each tick.
            if (burstAge > 0) {
                burstAge++;
                pos = pos.add(vel.scale(0.08));
                vel = vel.scale(0.64);
                pushTrail(pos);
                return;
            }

            // On beamAge 87 it bursts as a miss without moving that tick.
            if (beamAge > BEAM_LIFE) {
                burstAge = 1;
                missed = true;
                return;
            }

            Vec3 desired = smoothTarget.subtract(pos);
            double dist = desired.length();
            // Counts as a hit within 0.9 blocks of the smoothed target; the impact is pinned
            // there.
            if (dist < 0.90) {
                burstAge = 1;
                impactPos = smoothTarget;
                return;
            }

            // curve ramps steering strength from 0 to 1 over flight ticks 4..28; hardTrack ramps
            // from 22..44.
            double curve = Mth.clamp((beamAge - 4.0) / 24.0, 0.0, 1.0);
            double hardTrack = Mth.clamp((beamAge - 22.0) / 22.0, 0.0, 1.0);

            Vec3 desiredDir = desired.normalize();
            Vec3 currentDir = vel.lengthSqr() > 0.0001 ? vel.normalize() : desiredDir;
            // Blends heading toward the aim by 0.18 early and 0.60 once hardTrack is full, so the
            // initial outward arc bends into a tight chase.
            Vec3 steerDir = currentDir.lerp(desiredDir, 0.18 + hardTrack * 0.42).normalize();

            // Thrust grows from 0.07 to 0.285 per tick as both ramps fill.
            Vec3 accel = steerDir.scale(0.070 + curve * 0.135 + hardTrack * 0.080);
            // Damping by 0.905 each tick bleeds off the launch velocity, so later motion is
            // dominated by thrust toward the target.
            vel = vel.scale(0.905).add(accel);

            double speed = vel.length();
            // Speed cap grows from 1.52 by 0.014 per tick up to 2.47. On the first flight tick the
            // cap is 1.534, so a launch speed near 2.4 is clamped at once.
            double maxSpeed = 1.52 + Math.min(0.95, beamAge * 0.014);
            if (speed > maxSpeed) {
                vel = vel.normalize().scale(maxSpeed);
            }

            pos = pos.add(vel);
            pushTrail(pos);
        }

        /**
         * Removed once age passes max(96, durationTicks) or 22 ticks after bursting, whichever
         * comes first.
         */
        private boolean dead() {
            int life = Math.max(BEAM_LIFE + 10, payload.durationTicks());
            return age > life || burstAge > 22;
        }

        /**
         * Chooses between the charge glow before launch and the trail plus lance head after it,
         * adding the impact flash only for hits.
         */
        private boolean render(
                BufferBuilder buffer,
                Matrix4f matrix,
                Vec3 camera,
                float partial,
                long now,
                int crowdDetail
        ) {
            Minecraft minecraft = Minecraft.getInstance();
            Vec3 caster = resolveCaster(minecraft, partial);
            Vec3 target = resolveTarget(minecraft, partial);
            Basis basis = basis(caster, target);

            // Animation time in seconds at 20 ticks per second.
            float time = (age + partial) * 0.05F;
            // Fades in over the first 5 ticks, so at age 0 nothing is drawn.
            float warmup = smoother(Mth.clamp(age / 5.0F, 0.0F, 1.0F));
            int life = Math.max(BEAM_LIFE + 10, payload.durationTicks());
            // Fades out over the final 20 ticks of life.
            float fade = Mth.clamp((life - age) / 20.0F, 0.0F, 1.0F);
            float live = warmup * fade;
            if (live <= 0.001F) {
                return false;
            }

            // Before launch pos is still ZERO, so distance is measured from the caster instead.
            int detail = Math.min(detailLevel(camera.distanceTo(pos.equals(Vec3.ZERO) ? caster : pos)), crowdDetail);
            // Same payload radius clamped to 2.2..5.2 for strike thickness.
            float scale = Mth.clamp(payload.radius(), 2.2F, 5.2F);

            boolean wrote = false;

            // Before launch the socket is recomputed with the partial tick so the charge glow
            // circles smoothly.
            if (!active) {
                Vec3 socket = socket(caster, basis, age + partial, index, trajectorySeed);
                Vec3 outward = radialOut(basis, index, age + partial, trajectorySeed);
                wrote |= chargeSocket(buffer, matrix, camera, socket, outward, scale, live, time, seed, index);
                return wrote;
            }

            // After a burst, the lance fades linearly to zero over 22 ticks, matching removal.
            float beamLive = live;
            if (burstAge > 0) {
                beamLive *= Mth.clamp(1.0F - burstAge / 22.0F, 0.0F, 1.0F);
            }

            // Interpolates between the last two ticks' states for smooth motion between ticks.
            Vec3 current = prevPos.lerp(pos, partial);
            Vec3 targetNow = prevSmoothTarget.lerp(smoothTarget, partial);

            wrote |= trail(buffer, matrix, camera, current, scale, beamLive, detail);
            wrote |= lanceHead(buffer, matrix, camera, current, targetNow, scale, beamLive, time, seed, index, detail);

            // Misses keep impactPos null, so only hits get the flash.
            if (burstAge > 0 && impactPos != null && !missed) {
                wrote |= impact(buffer, matrix, camera, impactPos, scale, beamLive, burstAge + partial, time, seed, index, detail);
            }

            return wrote;
        }

        /**
         * Aims at 0.64 of the caster's height, the same point the halo centres on.
         */
        private Vec3 resolveCaster(Minecraft minecraft, float partial) {
            if (minecraft.level != null && sourceId >= 0) {
                Entity entity = minecraft.level.getEntity(sourceId);
                if (entity != null) {
                    return entity.getPosition(partial).add(0.0, entity.getBbHeight() * 0.64, 0.0);
                }
            }

            return fallbackCaster;
        }

        /**
         * Aims at 0.55 of the target's height, slightly lower than the caster point.
         */
        private Vec3 resolveTarget(Minecraft minecraft, float partial) {
            if (minecraft.level != null && targetId >= 0) {
                Entity entity = minecraft.level.getEntity(targetId);
                if (entity != null) {
                    return entity.getPosition(partial).add(0.0, entity.getBbHeight() * 0.55, 0.0);
                }
            }

            return fallbackTarget;
        }

        /**
         * Shifts entries one slot older and drops the oldest, so slot 0 is always the newest
         * position.
         */
        private void pushTrail(Vec3 point) {
            for (int i = trail.length - 1; i > 0; i--) {
                trail[i] = trail[i - 1];
            }
            trail[0] = point;
        }

        /**
         * Chains segments from the interpolated head back through the history, each drawn as five
         * layered quads.
         */
        private boolean trail(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 current, float scale, float live, int detail) {
            boolean wrote = false;
            Vec3 previous = current;

            // Farther or crowded strikes skip history points: every 1st, 2nd or 3rd. Skipped
            // points are bridged by longer segments.
            int step = detail >= 3 ? 1 : detail == 2 ? 2 : 3;
            for (int i = 0; i < trail.length; i += step) {
                Vec3 point = trail[i];
                if (point == null) {
                    continue;
                }

                // Opacity falls linearly with age in the history. Point 17 of 34 gets half the
                // head's alpha.
                float f = Mth.clamp(1.0F - (float) i / trail.length, 0.0F, 1.0F);
                float alpha = live * f;
                // Width tapers by i/40, so the oldest point (33) still keeps 0.175 of full width
                // and the 0.12 floor is not reached.
                double width = scale * 0.24 * Mth.clamp(1.0F - i / 40.0F, 0.12F, 1.0F);

                // Layers go from 4.4x width at 3% alpha to 0.24x width at full alpha, giving a
                // soft halo around a bright core.
                wrote |= beamQuad(buffer, matrix, camera, previous, point, width * 4.40, DEEP_R, DEEP_G, DEEP_B, alpha * 0.030F);
                wrote |= beamQuad(buffer, matrix, camera, previous, point, width * 2.80, GOLD_R, GOLD_G, GOLD_B, alpha * 0.100F);
                wrote |= beamQuad(buffer, matrix, camera, previous, point, width * 1.55, HOT_R, HOT_G, HOT_B, alpha * 0.280F);
                wrote |= beamQuad(buffer, matrix, camera, previous, point, width * 0.74, PALE_R, PALE_G, PALE_B, alpha * 0.680F);
                wrote |= beamQuad(buffer, matrix, camera, previous, point, width * 0.24, 0xFF, 0xFF, 0xFF, alpha);

                previous = point;
            }

            return wrote;
        }
    }

    /**
     * Glow shown while a strike waits in its socket: a short layered bar along the launch
     * direction plus pulsing orbs.
     */
    private static boolean chargeSocket(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 camera,
            Vec3 center,
            Vec3 outward,
            float scale,
            float live,
            float time,
            long seed,
            int index
    ) {
        // The bar extends 1.48*scale outward and 0.34*scale inward, so it points the way the
        // strike will launch.
        Vec3 start = center.subtract(outward.scale(scale * 0.34));
        Vec3 end = center.add(outward.scale(scale * 1.48));

        boolean wrote = false;
        wrote |= beamQuad(buffer, matrix, camera, start, end, scale * 0.64, DEEP_R, DEEP_G, DEEP_B, live * 0.080F);
        wrote |= beamQuad(buffer, matrix, camera, start, end, scale * 0.34, GOLD_R, GOLD_G, GOLD_B, live * 0.220F);
        wrote |= beamQuad(buffer, matrix, camera, start, end, scale * 0.15, PALE_R, PALE_G, PALE_B, live * 0.720F);
        wrote |= beamQuad(buffer, matrix, camera, start, end, scale * 0.052, 0xFF, 0xFF, 0xFF, live);

        // Pulses between 0.88 and 1.00 of full size, offset per index so neighbouring sockets do
        // not pulse together.
        float pulse = 0.94F + 0.06F * Mth.sin(time * 4.0F + index);
        wrote |= softOrb(buffer, matrix, camera, center, scale * 0.90 * pulse, GOLD_R, GOLD_G, GOLD_B, live * 0.180F, 12);
        wrote |= softOrb(buffer, matrix, camera, center, scale * 0.42 * pulse, PALE_R, PALE_G, PALE_B, live * 0.660F, 12);
        wrote |= softOrb(buffer, matrix, camera, center, scale * 0.15 * pulse, 0xFF, 0xFF, 0xFF, live, 10);

        return wrote;
    }

    /**
     * Draws the moving head as a layered bar aimed at the smoothed target, pulsing orbs, and, at
     * detail 2 or more, spinning fins swept back along the path.
     */
    private static boolean lanceHead(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 camera,
            Vec3 center,
            Vec3 target,
            float scale,
            float live,
            float time,
            long seed,
            int index,
            int detail
    ) {
        Vec3 forward = target.subtract(center);
        if (forward.lengthSqr() < 1.0E-8) {
            forward = new Vec3(0.0, 0.0, 1.0);
        }
        forward = forward.normalize();

        // The bar extends 1.35*scale ahead and 0.5*scale behind, so the brightest length leads the
        // motion.
        Vec3 back = center.subtract(forward.scale(scale * 0.50));
        Vec3 tip = center.add(forward.scale(scale * 1.35));

        boolean wrote = false;
        wrote |= beamQuad(buffer, matrix, camera, back, tip, scale * 0.66, DEEP_R, DEEP_G, DEEP_B, live * 0.100F);
        wrote |= beamQuad(buffer, matrix, camera, back, tip, scale * 0.34, GOLD_R, GOLD_G, GOLD_B, live * 0.300F);
        wrote |= beamQuad(buffer, matrix, camera, back, tip, scale * 0.15, PALE_R, PALE_G, PALE_B, live * 0.820F);
        wrote |= beamQuad(buffer, matrix, camera, back, tip, scale * 0.050, 0xFF, 0xFF, 0xFF, live);

        float pulse = 0.96F + 0.04F * Mth.sin(time * 5.4F + index * 0.37F);
        wrote |= softOrb(buffer, matrix, camera, center, scale * 1.20 * pulse, DEEP_R, DEEP_G, DEEP_B, live * 0.055F, 14);
        wrote |= softOrb(buffer, matrix, camera, center, scale * 0.70 * pulse, GOLD_R, GOLD_G, GOLD_B, live * 0.160F, 14);
        wrote |= softOrb(buffer, matrix, camera, center, scale * 0.38 * pulse, PALE_R, PALE_G, PALE_B, live * 0.540F, 12);
        wrote |= softOrb(buffer, matrix, camera, center, scale * 0.14 * pulse, 0xFF, 0xFF, 0xFF, live, 10);

        // Fins are skipped at the lowest detail: 6 fins at level 3, 4 at level 2.
        if (detail >= 2) {
            Vec3 side = safeSide(forward);
            Vec3 up = forward.cross(side).normalize();
            int fins = detail >= 3 ? 6 : 4;
            for (int i = 0; i < fins; i++) {
                float h = hash(seed, 5000 + index * 97 + i * 31);
                double a = i * Mth.TWO_PI / fins + time * 0.45;
                Vec3 radial = side.scale(Math.cos(a)).add(up.scale(Math.sin(a))).normalize();
                // Each fin runs from near the axis just behind the head out to a seeded point
                // further back and wider, forming a swept-back spike.
                Vec3 a0 = center.subtract(forward.scale(scale * 0.18)).add(radial.scale(scale * 0.10));
                Vec3 b0 = center.subtract(forward.scale(scale * (0.62 + h * 0.35)))
                        .add(radial.scale(scale * (0.38 + h * 0.35)));

                wrote |= beamQuad(buffer, matrix, camera, a0, b0, scale * 0.055, HOT_R, HOT_G, HOT_B, live * 0.380F);
                wrote |= beamQuad(buffer, matrix, camera, a0, b0, scale * 0.018, PALE_R, PALE_G, PALE_B, live * 0.820F);
            }
        }

        return wrote;
    }

    /**
     * Impact flash at the hit point, driven by burstAge. It shows expanding orbs, rays thrown
     * mostly upward, and at detail 2 or more, drifting motes.
     */
    private static boolean impact(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 camera,
            Vec3 center,
            float scale,
            float live,
            float burstAge,
            float time,
            long seed,
            int index,
            int detail
    ) {
        // The envelope falls from 1 to 0 between burstAge 1 and 19.
        float envelope = 1.0F - smoother(Mth.clamp((burstAge - 1.0F) / 18.0F, 0.0F, 1.0F));
        if (envelope <= 0.001F) {
            return false;
        }

        // A faster flash that enlarges the orbs only during the first 8 burst ticks.
        float flash = 1.0F - smoother(Mth.clamp((burstAge - 1.0F) / 7.0F, 0.0F, 1.0F));
        boolean wrote = false;

        wrote |= softOrb(buffer, matrix, camera, center, scale * (2.80 + flash * 1.80), DEEP_R, DEEP_G, DEEP_B, envelope * 0.080F, 18);
        wrote |= softOrb(buffer, matrix, camera, center, scale * (1.75 + flash * 1.15), GOLD_R, GOLD_G, GOLD_B, envelope * 0.220F, 18);
        wrote |= softOrb(buffer, matrix, camera, center, scale * (0.92 + flash * 0.72), PALE_R, PALE_G, PALE_B, envelope * 0.640F, 16);
        wrote |= softOrb(buffer, matrix, camera, center, scale * (0.32 + flash * 0.28), 0xFF, 0xFF, 0xFF, envelope, 14);

        // Ray count by detail: 16, 11 or 7.
        int rays = detail >= 3 ? 16 : detail == 2 ? 11 : 7;
        for (int i = 0; i < rays; i++) {
            float h0 = hash(seed, 7000 + index * 113 + i * 17);
            float h1 = hash(seed, 7100 + index * 127 + i * 19);

            double yaw = i * Mth.TWO_PI / rays + h0 * 0.30;
            // Vertical component lies between -0.12 and 0.74 before normalising, so most rays tilt
            // upward.
            Vec3 dir = new Vec3(Math.cos(yaw), -0.12 + h1 * 0.86, Math.sin(yaw)).normalize();
            Vec3 a = center.add(dir.scale(scale * 0.12));
            Vec3 b = center.add(dir.scale(scale * (1.70 + h0 * 3.30)));

            wrote |= beamQuad(buffer, matrix, camera, a, b, scale * (0.10 + h1 * 0.060), GOLD_R, GOLD_G, GOLD_B, envelope * 0.240F);
            wrote |= beamQuad(buffer, matrix, camera, a, b, scale * (0.03 + h0 * 0.020), PALE_R, PALE_G, PALE_B, envelope * 0.820F);
        }

        if (detail >= 2) {
            int motes = detail >= 3 ? 18 : 10;
            for (int i = 0; i < motes; i++) {
                float h0 = hash(seed, 8000 + index * 139 + i * 23);
                float h1 = hash(seed, 8100 + index * 149 + i * 29);
                float h2 = hash(seed, 8200 + index * 151 + i * 31);
                double a = h0 * Mth.TWO_PI + time * 0.18;
                // As the envelope fades, the radius factor grows from 0.72 to 1.0, so the motes
                // drift outward.
                double rr = scale * (0.30 + h1 * 2.70) * (1.0 - envelope * 0.28);
                Vec3 p = center.add(Math.cos(a) * rr, scale * (h2 - 0.15) * 1.60, Math.sin(a) * rr);
                wrote |= goldMote(buffer, matrix, camera, p, scale * (0.018F + h2 * 0.032F), envelope * (0.38F + h1 * 0.46F));
            }
        }

        return wrote;
    }

    /**
     * Packs the source id in the high 32 bits and the target id in the low 32. The mask stops a
     * negative target id from sign-extending over the source bits.
     */
    private static long trajectorySeed(int sourceId, int targetId) {
        return ((long) sourceId << 32) ^ (targetId & 0xffffffffL) ^ 0x6a09e667f3bcc909L;
    }

    /**
     * Position on a circle around and slightly behind the caster in the caster-target basis,
     * slowly rotating with t.
     */
    private static Vec3 socket(Vec3 caster, Basis basis, double t, int index, long seed) {
        double angle = index * 2.399963229728653 + seed * 0.00031 + t * 0.03;
        // Circle radius from index%7 steps and a seeded hash ranges from 1.95 to just under 4.17.
        double ring = 1.95 + (index % 7) * 0.30 + hash(seed, index + 4) * 0.42;
        double wave = Math.sin(t * 0.12 + index) * 0.30;
        return caster.add(basis.right.scale(Math.cos(angle) * ring))
                .add(basis.up.scale(Math.sin(angle) * ring + wave))
                .subtract(basis.forward.scale(0.26));
    }

    /**
     * Same base angle as socket but rotating at less than half the rate, used as the launch
     * direction and charge bar axis.
     */
    private static Vec3 radialOut(Basis basis, int index, double t, long seed) {
        double angle = index * 2.399963229728653 + seed * 0.00031 + t * 0.014;
        return basis.right.scale(Math.cos(angle)).add(basis.up.scale(Math.sin(angle))).normalize();
    }

    /**
     * Orthonormal frame with forward from caster to target. When the two are within 0.01 blocks,
     * forward falls back to +Z.
     */
    private static Basis basis(Vec3 caster, Vec3 target) {
        Vec3 forward = target.subtract(caster);
        if (forward.lengthSqr() < 1.0E-4) {
            forward = new Vec3(0.0, 0.0, 1.0);
        } else {
            forward = forward.normalize();
        }

        // forward × world-up is horizontal. If forward is vertical it vanishes, and +X is used.
        Vec3 right = forward.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 1.0E-4) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.normalize();
        }

        // up completes the frame; because right is horizontal, up tilts with forward.
        Vec3 up = right.cross(forward).normalize();
        return new Basis(forward, right, up);
    }

    private record Basis(Vec3 forward, Vec3 right, Vec3 up) {
    }

    /**
     * Flat band centred on radius, lying in the plane of axisA and axisB. It is drawn as count
     * quads, each split into two triangles, starting at angle spin.
     */
    private static boolean ring(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 center,
            Vec3 axisA,
            Vec3 axisB,
            double radius,
            float width,
            int segments,
            double spin,
            int r,
            int g,
            int b,
            float alpha
    ) {
        if (alpha <= 0.001F || radius <= 0.001) {
            return false;
        }

        // At least 12 segments; the band spans radius ± width.
        int count = Math.max(12, segments);
        // The inner edge is kept positive so a width larger than the radius still yields a
        // disc-like band.
        double inner = Math.max(0.001, radius - width);
        double outer = radius + width;

        for (int i = 0; i < count; i++) {
            double a0 = spin + i * Mth.TWO_PI / count;
            double a1 = spin + (i + 1.0) * Mth.TWO_PI / count;

            Vec3 d0 = axisA.scale(Math.cos(a0)).add(axisB.scale(Math.sin(a0)));
            Vec3 d1 = axisA.scale(Math.cos(a1)).add(axisB.scale(Math.sin(a1)));

            Vec3 o0 = center.add(d0.scale(outer));
            Vec3 o1 = center.add(d1.scale(outer));
            Vec3 i1 = center.add(d1.scale(inner));
            Vec3 i0 = center.add(d0.scale(inner));

            tri(buffer, matrix, o0, o1, i1, r, g, b, alpha);
            tri(buffer, matrix, o0, i1, i0, r, g, b, alpha);
        }

        return true;
    }

    /**
     * Small spark made of three camera-facing orbs at 3x, 1.45x and 0.48x size.
     */
    private static boolean goldMote(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center, float size, float alpha) {
        boolean wrote = false;
        wrote |= softOrb(buffer, matrix, camera, center, size * 3.0, DEEP_R, DEEP_G, DEEP_B, alpha * 0.090F, 9);
        wrote |= softOrb(buffer, matrix, camera, center, size * 1.45, HOT_R, HOT_G, HOT_B, alpha * 0.480F, 9);
        wrote |= softOrb(buffer, matrix, camera, center, size * 0.48, 0xFF, 0xFF, 0xF5, alpha, 9);
        return wrote;
    }

    /**
     * Camera-facing disc built as a triangle fan around center.
     */
    private static boolean softOrb(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 camera,
            Vec3 center,
            double radius,
            int r,
            int g,
            int b,
            float alpha,
            int segments
    ) {
        if (alpha <= 0.001F || radius <= 0.001) {
            return false;
        }

        Vec3 view = camera.subtract(center);
        if (view.lengthSqr() < 1.0E-8) {
            view = new Vec3(0.0, 0.0, 1.0);
        }
        view = view.normalize();

        // right is horizontal when possible; viewing straight up or down falls back to +X.
        Vec3 right = view.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 1.0E-8) {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        right = right.normalize();
        Vec3 up = right.cross(view).normalize();

        // At least 8 fan triangles.
        int count = Math.max(8, segments);
        for (int i = 0; i < count; i++) {
            double a0 = i * Mth.TWO_PI / count;
            double a1 = (i + 1.0) * Mth.TWO_PI / count;

            Vec3 p0 = center.add(right.scale(Math.cos(a0) * radius)).add(up.scale(Math.sin(a0) * radius));
            Vec3 p1 = center.add(right.scale(Math.cos(a1) * radius)).add(up.scale(Math.sin(a1) * radius));

            // Opaque at the center, fading to transparent at the rim.
            triGradient(buffer, matrix, center, p0, p1, r, g, b, alpha, 0.0F, 0.0F);
        }

        return true;
    }

    /**
     * Thin rectangle from start to end, 2*width wide, sent as two triangles. It returns false and
     * writes nothing for near-zero alpha or a zero-length segment.
     */
    private static boolean beamQuad(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 camera,
            Vec3 start,
            Vec3 end,
            double width,
            int r,
            int g,
            int b,
            float alpha
    ) {
        if (alpha <= 0.001F) {
            return false;
        }

        Vec3 dir = end.subtract(start);
        if (dir.lengthSqr() < 1.0E-8) {
            return false;
        }

        // Billboard the quad so its face points toward the camera.
        Vec3 mid = start.add(end).scale(0.5);
        // Cross of the beam with the direction to the camera is perpendicular to both; offsetting
        // along it spreads the quad across the view.
        Vec3 side = dir.cross(camera.subtract(mid));
        if (side.lengthSqr() < 1.0E-8) {
            side = safeSide(dir);
        } else {
            side = side.normalize();
        }
        // When the camera lies on the beam's line, the cross product vanishes and a fixed
        // perpendicular is used instead.
        side = side.scale(width);

        Vec3 a = start.add(side);
        Vec3 b0 = end.add(side);
        Vec3 c = end.subtract(side);
        Vec3 d = start.subtract(side);

        tri(buffer, matrix, a, b0, c, r, g, b, alpha);
        tri(buffer, matrix, a, c, d, r, g, b, alpha);
        return true;
    }

    /**
     * Returns a unit vector perpendicular to dir. It crosses with world Y first and with X when
     * dir is vertical; a zero dir is treated as +Z.
     */
    private static Vec3 safeSide(Vec3 dir) {
        Vec3 d = dir.lengthSqr() < 1.0E-8 ? new Vec3(0.0, 0.0, 1.0) : dir.normalize();
        Vec3 side = d.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 1.0E-8) {
            side = d.cross(new Vec3(1.0, 0.0, 0.0));
        }
        if (side.lengthSqr() < 1.0E-8) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        return side.normalize();
    }

    /**
     * Distance bands: under 100 blocks gives 3, under 240 gives 2, farther gives 1.
     */
    private static int detailLevel(double distance) {
        if (distance < 100.0) {
            return 3;
        }
        if (distance < 240.0) {
            return 2;
        }
        return 1;
    }

    /**
     * Smooth ramp 6x^5-15x^4+10x^3 on a clamped input, with zero slope at both ends. For example
     * 0.25 maps to about 0.104 and 0.5 maps to 0.5.
     */
    private static float smoother(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        return value * value * value * (value * (value * 6.0F - 15.0F) + 10.0F);
    }

    // Deterministic 64-bit mix of seed and salt, mapped to [0, 1).
    private static float hash(long seed, int salt) {
        // Salt is multiplied before mixing, so consecutive salts land far apart.
        long value = seed + salt * -7046029254386353131L;
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        value ^= value >>> 31;
        // Uses the low 24 bits, which a float represents exactly, so the largest result is
        // 16777215/16777216, still below 1.
        return ((value & 0xffffffL) / 16777216.0F);
    }

    /**
     * Solid triangle with the same alpha at all three corners.
     */
    private static void tri(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, int r, int g, int blue, float alpha) {
        triGradient(buffer, matrix, a, b, c, r, g, blue, alpha, alpha, alpha);
    }

    /**
     * Writes three vertices in order. Each TRIANGLES primitive is three consecutive vertices, so
     * callers must emit whole triangles.
     */
    private static void triGradient(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            int r,
            int g,
            int blue,
            float alphaA,
            float alphaB,
            float alphaC
    ) {
        vertex(buffer, matrix, a, r, g, blue, alphaA);
        vertex(buffer, matrix, b, r, g, blue, alphaB);
        vertex(buffer, matrix, c, r, g, blue, alphaC);
    }

    /**
     * Vertex positions are already camera-relative through the pose matrix.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 p, int r, int g, int b, float alpha) {
        // Alpha is truncated to a byte: 0.5 gives 127, and values above 1 clamp to 255.
        int a = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        buffer.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
                .setColor(Mth.clamp(r, 0, 255), Mth.clamp(g, 0, 255), Mth.clamp(b, 0, 255), a);
    }
}
