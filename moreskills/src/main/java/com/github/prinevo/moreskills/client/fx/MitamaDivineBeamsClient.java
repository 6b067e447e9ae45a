/*
 * Animates volleys of glowing homing beams that fly from a caster entity to a target entity,
 * entirely on the client. play stores a Volley under an id in a shared concurrent map, and the
 * listeners registered by init do the rest. A client-tick listener advances each volley's beam
 * physics and drops a volley once its age passes its lifetime, or drops all of them when no level
 * is loaded. A render listener batches every volley into one additive-blended triangle buffer
 * after particles are drawn, interpolating with the partial tick. Each beam orbits the caster as a
 * charge, launches outward, steers toward a smoothed, jittered aim point, and bursts on contact or
 * after a time limit.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

public final class MitamaDivineBeamsClient {
    /**
     * Live volleys keyed by the id passed to play; the concurrent map lets the tick loop remove
     * entries through its iterator while iterating.
     */
    private static final Map<Integer, Volley> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Guards init so the two listeners are registered once; later calls return at once.
     */
    private static boolean initialized;

    private MitamaDivineBeamsClient() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(MitamaDivineBeamsClient::clientTick);
        NeoForge.EVENT_BUS.addListener(MitamaDivineBeamsClient::renderLevel);
    }

    /**
     * Starts a volley, or restarts it, because putting under an existing id replaces that volley
     * with a fresh one at age 0. Beam count is clamped to 1..128 and duration to 90..190 ticks, so
     * a request for 300 beams over 40 ticks becomes 128 beams over 90 ticks. The coordinates are
     * only used when the entity ids don't resolve in the client level.
     */
    public static void play(
            int id,
            int casterId,
            int targetId,
            double casterX,
            double casterY,
            double casterZ,
            double targetX,
            double targetY,
            double targetZ,
            int beams,
            int seed,
            int duration
    ) {
        // Registers the listeners lazily, so callers need not call init first.
        init();
        ACTIVE.put(id, new Volley(
                casterId,
                targetId,
                new Vec3(casterX, casterY, casterZ),
                new Vec3(targetX, targetY, targetZ),
                Mth.clamp(beams, 1, 128),
                seed,
                Mth.clamp(duration, 90, 190)
        ));
    }

    /**
     * Runs after every client tick. When there is no level, all volleys are discarded. Otherwise
     * each volley is updated and then removed once age exceeds life: with life 90 it is dropped
     * right after the update that brings age to 91.
     */
    private static void clientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            ACTIVE.clear();
            return;
        }

        Iterator<Map.Entry<Integer, Volley>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Volley volley = iterator.next().getValue();
            volley.tick(mc);
            if (volley.age > volley.life) iterator.remove();
        }
    }

    /**
     * Draws every volley once per frame, and only at the after-particles stage; other stages
     * return at once.
     */
    private static void renderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || ACTIVE.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        Matrix4f matrix = poseStack.last().pose();
        // Fraction of the way from the last tick to the next, used to interpolate entity and beam
        // positions between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Additive blending for the glow layers
        RenderSystem.enableBlend();
        // SRC_ALPHA, ONE adds each colour scaled by its alpha, so overlapping layers brighten
        // instead of covering each other; the many low-alpha layers stack into a glow this way.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Culling is off so every quad shows from both sides, whatever winding its corner order
        // happens to give.
        RenderSystem.disableCull();
        // Depth writes are off so one translucent layer does not hide the layers drawn after it.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // One buffer for all volleys; every shape is emitted as triangles with position and
        // colour, two triangles per quad.
        BufferBuilder buffer = Tesselator.getInstance()
                .begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

        boolean wrote = false;
        for (Volley volley : ACTIVE.values()) {
            wrote |= volley.render(buffer, matrix, cam, partial);
        }

        // Draws only when some shape actually emitted vertices; when every alpha rounds to zero
        // the buffer stays empty and is not built.
        if (wrote) BufferUploader.drawWithShader(buffer.buildOrThrow());

        // Restores the depth, culling and blend state changed above, so later rendering is not
        // drawn additively.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * One volley: caster and target references, the beam count and seed, and per-beam state. tick
     * advances the simulation at tick rate, and render reads that state with the partial tick.
     */
    private static final class Volley {
        /**
         * With FIRE_SPACING 0 the per-index delay i * 0 vanishes, so every beam launches on the
         * same volley tick, age 3.
         */
        private static final int FIRE_START = 3;
        private static final int FIRE_SPACING = 0;
        /**
         * Number of past head positions kept per beam for its trail.
         */
        private static final int TRAIL_POINTS = 46;
        /**
         * Beam ticks of flight allowed before a beam that has not reached its aim point bursts as
         * a miss.
         */
        private static final int BEAM_LIFE = 86;

        private final int casterId;
        private final int targetId;
        /**
         * Positions captured when play was called, used whenever the caster or target entity is
         * not found in the level.
         */
        private final Vec3 fallbackCaster;
        private final Vec3 fallbackTarget;
        private final int beams;
        /**
         * Feeds hash and the angle offsets, so beam layout and jitter stay stable for the volley's
         * lifetime.
         */
        private final int seed;
        /**
         * Volley lifetime in ticks, already clamped to 90..190; it drives both removal and the
         * fade-out in render.
         */
        private final int life;
        private final Beam[] beamArray;

        /**
         * Volley ticks so far, incremented at the start of each tick, so it is 1 during the first
         * update.
         */
        private int age;

        private Volley(int casterId, int targetId, Vec3 fallbackCaster, Vec3 fallbackTarget, int beams, int seed, int life) {
            this.casterId = casterId;
            this.targetId = targetId;
            this.fallbackCaster = fallbackCaster;
            this.fallbackTarget = fallbackTarget;
            this.beams = beams;
            this.seed = seed;
            this.life = life;

            this.beamArray = new Beam[beams];
            for (int i = 0; i < beams; i++) {
                beamArray[i] = new Beam();
            }
        }

        /**
         * Advances every beam by one tick. Entity positions are taken at partial 1.0, the current
         * tick's position, and a fresh caster-to-target basis orients sockets, jitter and launch
         * on every tick.
         */
        private void tick(Minecraft mc) {
            age++;
            Vec3 caster = resolveCaster(mc, 1.0F);
            Vec3 target = resolveTarget(mc, 1.0F);
            Basis basis = basis(caster, target);

            for (int i = 0; i < beams; i++) {
                Beam beam = beamArray[i];
                int fireStart = FIRE_START + i * FIRE_SPACING;

                // Before launch a beam has no physics; render draws it as a charge orbiting its
                // socket.
                if (age < fireStart) continue;

                Vec3 socket = socket(caster, basis, age, i);
                // Per-beam jitter around the target so beams don't all converge on one point
                Vec3 trueTarget = target
                        .add(basis.right.scale((hash(seed, i + 20) - 0.5F) * 0.34))
                        .add(basis.up.scale((hash(seed, i + 50) - 0.5F) * 0.30));

                // First tick at or after fireStart: the beam spawns at its socket and does not
                // move this tick, and beam.age stays 0 until the next tick.
                if (!beam.active) {
                    beam.active = true;
                    beam.age = 0;
                    beam.pos = socket;
                    beam.prevPos = socket;
                    beam.smoothTarget = trueTarget;
                    beam.prevSmoothTarget = trueTarget;

                    // Launch speed grows with the square root of the beam count. With 16 beams
                    // spreadPower is 4, so the outward push is 2.35 + 4 * 0.26 = 3.39, plus 0.38
                    // toward the target.
                    double spreadPower = spreadPower();
                    Vec3 outward = radialOut(basis, i, age).scale(2.35 + spreadPower * 0.26);
                    beam.vel = outward.add(basis.forward.scale(0.38));

                    // Filling the whole trail with the spawn point makes the early segments zero
                    // length, which beamQuad skips. The trail then grows out of the socket as
                    // pushTrail shifts real positions in.
                    for (int j = 0; j < TRAIL_POINTS; j++) {
                        beam.trail[j] = socket;
                    }
                    continue;
                }

                beam.age++;
                // Previous values are saved before any update, so render can interpolate between
                // them with the partial tick.
                beam.prevPos = beam.pos;
                beam.prevSmoothTarget = beam.smoothTarget;

                // The smoothed aim point chases the jittered target slowly for the first 13 beam
                // ticks (16% per tick) and faster afterwards (34%), so early flight follows the
                // wide launch arc instead of snapping to the target.
                double targetLerp = beam.age < 14 ? 0.16 : 0.34;
                beam.smoothTarget = beam.smoothTarget.lerp(trueTarget, targetLerp);

                // A bursting beam coasts: it moves 8% of its velocity while the velocity shrinks
                // to 64% each tick (2.0, then 1.28, then 0.82). The head settles near where it
                // burst while the trail keeps catching up.
                if (beam.burstAge > 0) {
                    beam.burstAge++;
                    beam.pos = beam.pos.add(beam.vel.scale(0.08));
                    beam.vel = beam.vel.scale(0.64);
                    beam.pushTrail(beam.pos);
                    continue;
                }

                // A beam still flying after 86 ticks bursts as a miss. missed is set and impactPos
                // stays null, so render draws no impact glow for it.
                if (beam.age > BEAM_LIFE) {
                    beam.burstAge = 1;
                    beam.missed = true;
                    continue;
                }

                Vec3 desired = beam.smoothTarget.subtract(beam.pos);
                double dist = desired.length();

                // Coming within 0.8 of the smoothed aim point counts as a hit, and the impact is
                // pinned at that point.
                if (dist < 0.8) {
                    beam.burstAge = 1;
                    beam.impactPos = beam.smoothTarget;
                    continue;
                }

                // Homing: steering strength ramps up with beam age
                double curve = Mth.clamp((beam.age - 4.0) / 24.0, 0.0, 1.0);
                // curve rises from 0 at beam age 4 to 1 at age 28, and hardTrack from 0 at age 22
                // to 1 at age 44. At age 16, curve is 0.5 and hardTrack is 0, giving a steering
                // blend of 0.18 and an acceleration of 0.070 + 0.0675 = 0.1375.
                double hardTrack = Mth.clamp((beam.age - 22.0) / 22.0, 0.0, 1.0);

                Vec3 desiredDir = desired.normalize();
                // Falls back to the desired direction when velocity is nearly zero, so normalize
                // is never given a zero vector.
                Vec3 currentDir = beam.vel.lengthSqr() > 0.0001 ? beam.vel.normalize() : desiredDir;
                // The turn toward the aim point grows from 0.18 to 0.60 of the way as hardTrack
                // reaches 1.
                Vec3 steerDir = currentDir.lerp(desiredDir, 0.18 + hardTrack * 0.42).normalize();

                Vec3 accel = steerDir.scale(0.070 + curve * 0.135 + hardTrack * 0.080);
                // Drag of 0.905 per tick makes the launch push die away, leaving the steering
                // acceleration to dominate.
                beam.vel = beam.vel.scale(0.905).add(accel);

                double speed = beam.vel.length();
                // The speed cap grows by 0.014 per beam tick, from 1.52 up to 2.47, which it
                // reaches at age 68. On the first moving tick after a 16-beam launch, the speed of
                // about 3.4 * 0.905 is well above 1.534 and is cut down to it.
                double maxSpeed = 1.52 + Math.min(0.95, beam.age * 0.014);
                if (speed > maxSpeed) {
                    beam.vel = beam.vel.normalize().scale(maxSpeed);
                }

                // The head moves a full velocity per tick, and each new head position goes to the
                // front of the trail.
                beam.pos = beam.pos.add(beam.vel);
                beam.pushTrail(beam.pos);
            }
        }

        /**
         * Emits this volley's geometry into the shared buffer and reports whether any vertex was
         * written. Caster and target are interpolated with the partial tick, whereas tick uses
         * their current positions.
         */
        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, float partial) {
            Vec3 caster = resolveCaster(Minecraft.getInstance(), partial);
            Vec3 target = resolveTarget(Minecraft.getInstance(), partial);
            Basis basis = basis(caster, target);
            boolean wrote = false;

            // Alpha fades in over the first 6 ticks and out over the last 24. With life 90, alpha
            // is 0.5 at age 3 and (90 - 78) / 24 = 0.5 at age 78.
            float warmup = Mth.clamp(age / 6.0F, 0.0F, 1.0F);
            float fade = Mth.clamp((life - age) / 24.0F, 0.0F, 1.0F);
            float alpha = warmup * fade;
            double spreadPower = spreadPower();

            wrote |= renderBlindingCasterBloom(buffer, matrix, cam, caster, basis, alpha);
            // The halo radius grows with beam count: 2.55 + 4 * 0.17 = 3.23 for 16 beams.
            wrote |= renderHalo(buffer, matrix, cam, caster, basis, 2.55 + spreadPower * 0.17, alpha);

            for (int i = 0; i < beams; i++) {
                Beam beam = beamArray[i];

                // Unlaunched beams show as charges; socket and direction use age + partial so the
                // orbit moves smoothly between ticks.
                if (!beam.active) {
                    Vec3 socket = socket(caster, basis, age + partial, i);
                    wrote |= renderCharge(buffer, matrix, cam, socket, radialOut(basis, i, age + partial),
                            0.68 + spreadPower * 0.024, alpha);
                    continue;
                }

                float beamAlpha = alpha;
                // A bursting beam fades linearly over 22 burst ticks. At burstAge 11 it is at half
                // the volley alpha, and from 22 on every quad rounds to zero and is skipped.
                if (beam.burstAge > 0) {
                    beamAlpha *= Mth.clamp(1.0F - beam.burstAge / 22.0F, 0.0F, 1.0F);
                }

                Vec3 current = beam.prevPos.lerp(beam.pos, partial);
                Vec3 smoothTarget = beam.prevSmoothTarget.lerp(beam.smoothTarget, partial);

                wrote |= renderTrail(buffer, matrix, cam, beam, current, beamAlpha);
                wrote |= renderBeamHead(buffer, matrix, cam, current, smoothTarget, basis, 0.90 + spreadPower * 0.014, beamAlpha);
                // The tether is very faint: 0.12 of the beam alpha, then scaled again inside.
                wrote |= renderTargetTetherGlow(buffer, matrix, cam, current, smoothTarget, beamAlpha * 0.12F);

                // Only hits get an impact glow; missed beams simply fade out.
                if (beam.burstAge > 0 && beam.impactPos != null && !beam.missed) {
                    wrote |= renderImpact(buffer, matrix, cam, beam.impactPos, basis, beamAlpha);
                }
            }

            return wrote;
        }

        /**
         * Caster centre is the entity's interpolated position raised to 64% of its bounding-box
         * height. The fixed fallback is used when the id is not in the client level or no level is
         * loaded.
         */
        private Vec3 resolveCaster(Minecraft mc, float partial) {
            if (mc.level != null) {
                Entity entity = mc.level.getEntity(casterId);
                if (entity != null) {
                    return entity.getPosition(partial).add(0.0, entity.getBbHeight() * 0.64, 0.0);
                }
            }
            return fallbackCaster;
        }

        /**
         * Same lookup as the caster, but raised to 55% of the target's bounding-box height.
         */
        private Vec3 resolveTarget(Minecraft mc, float partial) {
            if (mc.level != null) {
                Entity entity = mc.level.getEntity(targetId);
                if (entity != null) {
                    return entity.getPosition(partial).add(0.0, entity.getBbHeight() * 0.55, 0.0);
                }
            }
            return fallbackTarget;
        }

        /**
         * Square root of the beam count, so sizes and distances grow sublinearly: 1 beam gives 1,
         * 16 give 4, and 128 give about 11.3. The max keeps the result at least 1.
         */
        private double spreadPower() {
            return Math.sqrt(Math.max(1.0, beams));
        }

        // Beam launch points arranged around the caster using the golden angle
        private Vec3 socket(Vec3 caster, Basis basis, double t, int index) {
            double spreadPower = spreadPower();
            // Besides the per-index step and seed offset, the angle turns 0.030 rad per tick, so
            // the sockets slowly revolve around the caster.
            double angle = index * 2.399963229728653 + seed * 0.00031 + t * 0.030;
            // The radius combines a base that grows with beam count, seven bands from index % 7
            // stepping 0.34 apart, and up to 0.44 of per-index hash offset. For 16 beams, index 0
            // lies between 2.78 and 3.22.
            double ring = 1.90 + spreadPower * 0.22 + (index % 7) * 0.34 + hash(seed, index + 4) * 0.44;
            // Vertical bob with a per-index phase, growing slightly with beam count.
            double wave = Math.sin(t * 0.12 + index) * (0.26 + spreadPower * 0.020);

            // Sockets lie in the plane across the caster-to-target line, set 0.26 back from the
            // caster on the side away from the target.
            return caster
                    .add(basis.right.scale(Math.cos(angle) * ring))
                    .add(basis.up.scale(Math.sin(angle) * ring + wave))
                    .subtract(basis.forward.scale(0.26));
        }

        /**
         * Unit direction in the right/up plane that uses the socket's per-index angle and seed
         * term but a slower time rate of 0.014. It orients a charge and gives the launch push.
         */
        private Vec3 radialOut(Basis basis, int index, double t) {
            double angle = index * 2.399963229728653 + seed * 0.00031 + t * 0.014;
            return basis.right.scale(Math.cos(angle))
                    .add(basis.up.scale(Math.sin(angle)))
                    .normalize();
        }

        /**
         * Six concentric diamonds at the caster, from the widest and faintest down to a
         * near-opaque white core. Every size pulses by up to 10% following sin(age * 0.40).
         */
        private boolean renderBlindingCasterBloom(
                BufferBuilder buffer,
                Matrix4f matrix,
                Vec3 cam,
                Vec3 center,
                Basis basis,
                float alpha
        ) {
            boolean wrote = false;
            double pulse = 1.0 + Math.sin(age * 0.40) * 0.10;

            wrote |= glowDiamond(buffer, matrix, cam, center, basis, 11.0 * pulse, 255, 132, 0, alpha * 0.035F);
            wrote |= glowDiamond(buffer, matrix, cam, center, basis, 8.2 * pulse, 255, 168, 0, alpha * 0.060F);
            wrote |= glowDiamond(buffer, matrix, cam, center, basis, 5.8 * pulse, 255, 205, 35, alpha * 0.105F);
            wrote |= glowDiamond(buffer, matrix, cam, center, basis, 3.7 * pulse, 255, 238, 105, alpha * 0.205F);
            wrote |= glowDiamond(buffer, matrix, cam, center, basis, 2.2 * pulse, 255, 255, 226, alpha * 0.420F);
            wrote |= glowDiamond(buffer, matrix, cam, center, basis, 1.0 * pulse, 255, 255, 255, alpha * 0.920F);

            return wrote;
        }

        /**
         * Six flat rings at scaled multiples of radius, then 42 rays from 0.18 to 2.35 times the
         * radius revolving 0.068 rad per tick. Each ray is drawn as three nested quads, from wide
         * orange to thin white.
         */
        private boolean renderHalo(
                BufferBuilder buffer,
                Matrix4f matrix,
                Vec3 cam,
                Vec3 center,
                Basis basis,
                double radius,
                float alpha
        ) {
            boolean wrote = false;

            wrote |= ring(buffer, matrix, cam, center, basis, radius * 1.95, 0.70, 255, 120, 0, alpha * 0.052F);
            wrote |= ring(buffer, matrix, cam, center, basis, radius * 1.62, 0.54, 255, 162, 0, alpha * 0.085F);
            wrote |= ring(buffer, matrix, cam, center, basis, radius * 1.34, 0.42, 255, 202, 24, alpha * 0.150F);
            wrote |= ring(buffer, matrix, cam, center, basis, radius * 1.04, 0.30, 255, 230, 74, alpha * 0.285F);
            wrote |= ring(buffer, matrix, cam, center, basis, radius * 0.74, 0.18, 255, 255, 210, alpha * 0.510F);
            wrote |= ring(buffer, matrix, cam, center, basis, radius * 0.42, 0.11, 255, 255, 255, alpha * 0.860F);

            for (int i = 0; i < 42; i++) {
                double a = (Math.PI * 2.0) * i / 42.0 + age * 0.068;
                Vec3 p0 = center
                        .add(basis.right.scale(Math.cos(a) * radius * 0.18))
                        .add(basis.up.scale(Math.sin(a) * radius * 0.18));
                Vec3 p1 = center
                        .add(basis.right.scale(Math.cos(a) * radius * 2.35))
                        .add(basis.up.scale(Math.sin(a) * radius * 2.35));

                wrote |= beamQuad(buffer, matrix, cam, p0, p1, 0.260, 255, 160, 0, alpha * 0.080F);
                wrote |= beamQuad(buffer, matrix, cam, p0, p1, 0.140, 255, 216, 42, alpha * 0.230F);
                wrote |= beamQuad(buffer, matrix, cam, p0, p1, 0.055, 255, 255, 230, alpha * 0.620F);
            }

            return wrote;
        }

        /**
         * An annulus in the basis's right/up plane, split into 112 quads. Each quad spans from the
         * inner radius to radius + thickness between two neighbouring angles. The ring is not
         * turned to face the camera.
         */
        private boolean ring(
                BufferBuilder buffer,
                Matrix4f matrix,
                Vec3 cam,
                Vec3 center,
                Basis basis,
                double radius,
                double thickness,
                int r,
                int g,
                int b,
                float alpha
        ) {
            boolean wrote = false;
            int segments = 112;

            for (int i = 0; i < segments; i++) {
                double a0 = (Math.PI * 2.0) * i / segments;
                double a1 = (Math.PI * 2.0) * (i + 1) / segments;

                Vec3 p0 = center.add(basis.right.scale(Math.cos(a0) * radius)).add(basis.up.scale(Math.sin(a0) * radius));
                Vec3 p1 = center.add(basis.right.scale(Math.cos(a1) * radius)).add(basis.up.scale(Math.sin(a1) * radius));
                Vec3 q0 = center.add(basis.right.scale(Math.cos(a0) * (radius + thickness))).add(basis.up.scale(Math.sin(a0) * (radius + thickness)));
                Vec3 q1 = center.add(basis.right.scale(Math.cos(a1) * (radius + thickness))).add(basis.up.scale(Math.sin(a1) * (radius + thickness)));

                wrote |= quad(buffer, matrix, cam, p0, p1, q1, q0, r, g, b, alpha);
            }

            return wrote;
        }

        /**
         * A streak through the socket along outward, from 1.40 size behind to 4.40 size ahead. It
         * has six nested layers that get narrower and more opaque toward the core.
         */
        private boolean renderCharge(
                BufferBuilder buffer,
                Matrix4f matrix,
                Vec3 cam,
                Vec3 center,
                Vec3 outward,
                double size,
                float alpha
        ) {
            Vec3 start = center.subtract(outward.scale(size * 1.40));
            Vec3 end = center.add(outward.scale(size * 4.40));
            boolean wrote = beamQuad(buffer, matrix, cam, start, end, size * 2.40, 255, 110, 0, alpha * 0.035F);
            wrote |= beamQuad(buffer, matrix, cam, start, end, size * 1.72, 255, 155, 0, alpha * 0.070F);
            wrote |= beamQuad(buffer, matrix, cam, start, end, size * 1.12, 255, 205, 20, alpha * 0.170F);
            wrote |= beamQuad(buffer, matrix, cam, start, end, size * 0.66, 255, 240, 96, alpha * 0.380F);
            wrote |= beamQuad(buffer, matrix, cam, start, end, size * 0.30, 255, 255, 224, alpha * 0.800F);
            wrote |= beamQuad(buffer, matrix, cam, start, end, size * 0.11, 255, 255, 255, alpha);
            return wrote;
        }

        /**
         * Draws the trail as a chain of segments: from the interpolated head to trail[0], then
         * trail[0] to trail[1], and so on. A null slot is skipped without moving previous.
         */
        private boolean renderTrail(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Beam beam, Vec3 current, float alpha) {
            boolean wrote = false;
            Vec3 previous = current;
            double spreadPower = spreadPower();

            for (int i = 0; i < beam.trail.length; i++) {
                Vec3 point = beam.trail[i];
                if (point == null) continue;

                // Alpha falls linearly along the trail, from 1 at the head to 1/46 at the last
                // slot. Width falls over 50 steps with a floor of 0.14, so at slot 45 the factor
                // 0.1 is raised to 0.14.
                float f = Mth.clamp(1.0F - (float) i / beam.trail.length, 0.0F, 1.0F);
                float localAlpha = alpha * f;
                double width = (0.82 + spreadPower * 0.012) * Mth.clamp(1.0F - i / 50.0F, 0.14F, 1.0F);

                // Seven nested layers per segment, widest and faintest first; additive blending
                // sums them into a bright core with a soft orange falloff.
                wrote |= beamQuad(buffer, matrix, cam, previous, point, width * 7.10, 255, 92, 0, localAlpha * 0.012F);
                wrote |= beamQuad(buffer, matrix, cam, previous, point, width * 5.35, 255, 125, 0, localAlpha * 0.024F);
                wrote |= beamQuad(buffer, matrix, cam, previous, point, width * 3.80, 255, 165, 0, localAlpha * 0.050F);
                wrote |= beamQuad(buffer, matrix, cam, previous, point, width * 2.55, 255, 206, 25, localAlpha * 0.115F);
                wrote |= beamQuad(buffer, matrix, cam, previous, point, width * 1.55, 255, 234, 82, localAlpha * 0.280F);
                wrote |= beamQuad(buffer, matrix, cam, previous, point, width * 0.82, 255, 252, 176, localAlpha * 0.630F);
                wrote |= beamQuad(buffer, matrix, cam, previous, point, width * 0.32, 255, 255, 255, localAlpha);

                previous = point;
            }

            return wrote;
        }

        /**
         * Head glow uses a basis from the head to its aim point, so the diamonds lie across the
         * direction of flight; when the two points coincide, the volley basis is used instead. A
         * short bright streak from 0.85 size behind to 1.65 ahead marks the heading.
         */
        private boolean renderBeamHead(
                BufferBuilder buffer,
                Matrix4f matrix,
                Vec3 cam,
                Vec3 center,
                Vec3 target,
                Basis fallbackBasis,
                double size,
                float alpha
        ) {
            Vec3 forward = target.subtract(center);
            Basis basis = forward.lengthSqr() > 0.0001 ? basis(center, target) : fallbackBasis;
            boolean wrote = glowDiamond(buffer, matrix, cam, center, basis, size * 7.40, 255, 96, 0, alpha * 0.026F);
            wrote |= glowDiamond(buffer, matrix, cam, center, basis, size * 5.20, 255, 138, 0, alpha * 0.054F);
            wrote |= glowDiamond(buffer, matrix, cam, center, basis, size * 3.50, 255, 188, 12, alpha * 0.120F);
            wrote |= glowDiamond(buffer, matrix, cam, center, basis, size * 2.20, 255, 228, 62, alpha * 0.290F);
            wrote |= glowDiamond(buffer, matrix, cam, center, basis, size * 1.20, 255, 255, 185, alpha * 0.720F);
            wrote |= glowDiamond(buffer, matrix, cam, center, basis, size * 0.46, 255, 255, 255, alpha);
            Vec3 tip = center.add(basis.forward.scale(size * 1.65));
            Vec3 back = center.subtract(basis.forward.scale(size * 0.85));
            wrote |= beamQuad(buffer, matrix, cam, back, tip, size * 1.25, 255, 230, 68, alpha * 0.300F);
            wrote |= beamQuad(buffer, matrix, cam, back, tip, size * 0.38, 255, 255, 255, alpha);

            return wrote;
        }

        /**
         * A short faint line from the head a third of the way toward its aim point, skipped when
         * the two are closer than 2.
         */
        private boolean renderTargetTetherGlow(
                BufferBuilder buffer,
                Matrix4f matrix,
                Vec3 cam,
                Vec3 current,
                Vec3 target,
                float alpha
        ) {
            double dist = current.distanceTo(target);
            if (dist < 2.0) return false;

            Vec3 end = current.lerp(target, 0.34);
            boolean wrote = beamQuad(buffer, matrix, cam, current, end, 0.58, 255, 190, 0, alpha * 0.160F);
            wrote |= beamQuad(buffer, matrix, cam, current, end, 0.22, 255, 255, 230, alpha * 0.550F);
            return wrote;
        }

        /**
         * A diamond with corners at size along plus and minus right and up of the basis, so it
         * lies flat in that plane.
         */
        private boolean glowDiamond(
                BufferBuilder buffer,
                Matrix4f matrix,
                Vec3 cam,
                Vec3 center,
                Basis basis,
                double size,
                int r,
                int g,
                int b,
                float alpha
        ) {
            Vec3 a = center.add(basis.right.scale(size));
            Vec3 b0 = center.add(basis.up.scale(size));
            Vec3 c = center.subtract(basis.right.scale(size));
            Vec3 d = center.subtract(basis.up.scale(size));
            return quad(buffer, matrix, cam, a, b0, c, d, r, g, b, alpha);
        }

        /**
         * Impact flash: five diamonds plus 28 rays reaching from 0.05 to 4.10 out and revolving
         * 0.080 rad per volley tick. It is oriented by the volley's caster-to-target basis.
         */
        private boolean renderImpact(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Basis basis, float alpha) {
            boolean wrote = false;

            wrote |= glowDiamond(buffer, matrix, cam, center, basis, 6.20, 255, 100, 0, alpha * 0.042F);
            wrote |= glowDiamond(buffer, matrix, cam, center, basis, 4.20, 255, 166, 0, alpha * 0.085F);
            wrote |= glowDiamond(buffer, matrix, cam, center, basis, 2.80, 255, 218, 36, alpha * 0.200F);
            wrote |= glowDiamond(buffer, matrix, cam, center, basis, 1.55, 255, 255, 205, alpha * 0.760F);
            wrote |= glowDiamond(buffer, matrix, cam, center, basis, 0.70, 255, 255, 255, alpha);

            for (int i = 0; i < 28; i++) {
                double a = (Math.PI * 2.0) * i / 28.0 + age * 0.080;
                Vec3 dir = basis.right.scale(Math.cos(a)).add(basis.up.scale(Math.sin(a))).normalize();

                Vec3 p0 = center.add(dir.scale(0.05));
                Vec3 p1 = center.add(dir.scale(4.10));

                wrote |= beamQuad(buffer, matrix, cam, p0, p1, 0.66, 255, 115, 0, alpha * 0.052F);
                wrote |= beamQuad(buffer, matrix, cam, p0, p1, 0.38, 255, 180, 0, alpha * 0.145F);
                wrote |= beamQuad(buffer, matrix, cam, p0, p1, 0.20, 255, 225, 65, alpha * 0.430F);
                wrote |= beamQuad(buffer, matrix, cam, p0, p1, 0.07, 255, 255, 245, alpha);
            }

            return wrote;
        }

        // Camera-facing quad stretched from start to end
        private boolean beamQuad(
                BufferBuilder buffer,
                Matrix4f matrix,
                Vec3 cam,
                Vec3 start,
                Vec3 end,
                double width,
                int r,
                int g,
                int b,
                float alpha
        ) {
            Vec3 dir = end.subtract(start);
            // Degenerate segments emit nothing, which is how zero-length trail segments are
            // dropped.
            if (dir.lengthSqr() < 0.0001) return false;

            Vec3 mid = start.add(end).scale(0.5);
            Vec3 toCam = cam.subtract(mid);
            // The side vector is perpendicular to both the segment and the line to the camera, so
            // the quad turns toward the viewer like a billboard.
            Vec3 side = dir.cross(toCam);

            // When the view runs straight along the segment, the cross product vanishes; world up
            // and then +X are used as fallbacks.
            if (side.lengthSqr() < 0.0001) {
                side = dir.cross(new Vec3(0.0, 1.0, 0.0));
            }
            if (side.lengthSqr() < 0.0001) {
                side = new Vec3(1.0, 0.0, 0.0);
            }

            // width is a half-width: the corners sit at plus and minus side, so the quad is 2 *
            // width across.
            side = side.normalize().scale(width);

            Vec3 a = start.add(side);
            Vec3 b0 = end.add(side);
            Vec3 c = end.subtract(side);
            Vec3 d = start.subtract(side);

            return quad(buffer, matrix, cam, a, b0, c, d, r, g, b, alpha);
        }

        /**
         * Writes one quad as two triangles, (a, b, c) and (a, c, d). Alpha is scaled to 0..255 and
         * truncated, so anything under 1/255 (0.003 gives 0) emits nothing and returns false.
         */
        private boolean quad(
                BufferBuilder buffer,
                Matrix4f matrix,
                Vec3 cam,
                Vec3 a,
                Vec3 b,
                Vec3 c,
                Vec3 d,
                int r,
                int g,
                int bl,
                float alpha
        ) {
            int ia = Mth.clamp((int) (alpha * 255.0F), 0, 255);
            if (ia <= 0) return false;

            vertex(buffer, matrix, cam, a, r, g, bl, ia);
            vertex(buffer, matrix, cam, b, r, g, bl, ia);
            vertex(buffer, matrix, cam, c, r, g, bl, ia);

            vertex(buffer, matrix, cam, a, r, g, bl, ia);
            vertex(buffer, matrix, cam, c, r, g, bl, ia);
            vertex(buffer, matrix, cam, d, r, g, bl, ia);

            return true;
        }

        /**
         * Positions are made camera-relative in double before narrowing to float, which keeps
         * precision far from the world origin.
         */
        private void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 p, int r, int g, int b, int a) {
            buffer.addVertex(matrix, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                    .setColor(r, g, b, a);
        }

        /**
         * Orthonormal frame with forward pointing from caster to target. A zero-length direction
         * falls back to +Z, and a vertical one gets right = +X. For forward (0, 0, 1), right is
         * (-1, 0, 0) and up is (0, 1, 0).
         */
        private Basis basis(Vec3 caster, Vec3 target) {
            Vec3 forward = target.subtract(caster);
            if (forward.lengthSqr() < 0.0001) forward = new Vec3(0.0, 0.0, 1.0);
            else forward = forward.normalize();

            Vec3 worldUp = new Vec3(0.0, 1.0, 0.0);
            Vec3 right = forward.cross(worldUp);
            if (right.lengthSqr() < 0.0001) right = new Vec3(1.0, 0.0, 0.0);
            else right = right.normalize();

            Vec3 up = right.cross(forward).normalize();
            return new Basis(forward, right, up);
        }

        // Deterministic integer mix mapped to [0, 1]
        private float hash(int seed, int value) {
            // The same seed and value always give the same number, so each beam's jitter and ring
            // offset stay fixed between ticks. Callers offset value (i + 4, i + 20, i + 50) to get
            // a separate number for each use. Only the low 16 bits are kept, divided by 65535.
            int x = seed ^ (value * 0x45D9F3B);
            x = (x ^ (x >>> 16)) * 0x45D9F3B;
            x = (x ^ (x >>> 16)) * 0x45D9F3B;
            x = x ^ (x >>> 16);
            return (x & 0xFFFF) / 65535.0F;
        }

        /**
         * Three unit axes; right and up span the plane in which sockets, rings and diamonds are
         * laid out.
         */
        private record Basis(Vec3 forward, Vec3 right, Vec3 up) {
        }

        /**
         * Per-beam state. burstAge 0 means the beam is still flying; from 1 on it counts burst
         * ticks. missed and impactPos record how the burst began.
         */
        private static final class Beam {
            private boolean active;
            private boolean missed;
            private int age;
            private int burstAge;
            private Vec3 pos = Vec3.ZERO;
            private Vec3 prevPos = Vec3.ZERO;
            private Vec3 vel = Vec3.ZERO;
            private Vec3 smoothTarget = Vec3.ZERO;
            private Vec3 prevSmoothTarget = Vec3.ZERO;
            private Vec3 impactPos;
            /**
             * Head history, newest first.
             */
            private final Vec3[] trail = new Vec3[TRAIL_POINTS];

            /**
             * Shifts every entry one slot back, dropping the oldest, and stores point at slot 0.
             */
            private void pushTrail(Vec3 point) {
                for (int i = trail.length - 1; i > 0; i--) {
                    trail[i] = trail[i - 1];
                }
                trail[0] = point;
            }
        }
    }
}
