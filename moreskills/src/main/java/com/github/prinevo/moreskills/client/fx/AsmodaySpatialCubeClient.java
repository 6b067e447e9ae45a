/*
 * Draws a client-side volley effect: streams of dark-red cubes with glowing edges and runes fly
 * from behind a caster towards a target point that is eased after a moving entity. play registers
 * a Volley in a shared id-keyed map and registers the two listeners on first use. Each client tick
 * advances every volley's age and eased target and removes expired ones. At the after-particles
 * render stage, every volley writes camera-relative triangles into one shared POSITION_COLOR
 * buffer, which is drawn in a single call. All cube, rune and beam shapes are assembled from
 * quads, each split into two triangles.
 */
package com.github.prinevo.moreskills.client.fx;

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

/**
 * Client-side rendering of the spatial cube volley: streams of dark-red cubes
 * with glowing edges and runes that travel from the caster towards a target
 * that is followed as it moves.
 */
public final class AsmodaySpatialCubeClient {

    /**
     * Shared by play, the tick listener and the render listener, keyed by volley id, so a second
     * play with the same id replaces the running volley. The concurrent map lets clientTick remove
     * entries through its iterator while values are also iterated elsewhere.
     */
    private static final Map<Integer, Volley> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Guards init so each listener is registered at most once.
     */
    private static boolean initialized;

    private AsmodaySpatialCubeClient() {}

    /**
     * Idempotent, and play calls it lazily, so callers need not call it before the first play.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(AsmodaySpatialCubeClient::clientTick);
        NeoForge.EVENT_BUS.addListener(AsmodaySpatialCubeClient::renderLevel);
    }

    public static void play(int id, int casterId, int targetId, double casterX, double casterY,
                            double casterZ, double targetX, double targetY, double targetZ,
                            int visualCubes, int seed, int duration, boolean mastered, boolean shifted) {
        init();
        // Cube count is clamped to 950..2000 when shifted and 680..1350 otherwise, and life to
        // 100..180 ticks; for example an unshifted request for 500 cubes and 60 ticks becomes 680
        // cubes living 100 ticks.
        ACTIVE.put(id, new Volley(targetId, new Vec3(casterX, casterY, casterZ),
                new Vec3(targetX, targetY, targetZ),
                Mth.clamp(visualCubes, shifted ? 950 : 680, shifted ? 2000 : 1350), seed,
                Mth.clamp(duration, 100, 180), mastered, shifted));
    }

    private static void clientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no loaded level, every volley is dropped, so nothing carries over into the next
        // world.
        if (mc.level == null) {
            ACTIVE.clear();
            return;
        }
        Iterator<Map.Entry<Integer, Volley>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Volley volley = it.next().getValue();
            volley.tick(mc);
            // age is incremented inside tick before this check, so a volley is removed on the tick
            // its age reaches life + 1; by then render has already faded its alpha to zero.
            if (volley.age > volley.life) it.remove();
        }
    }

    private static void renderLevel(RenderLevelStageEvent event) {
        // The event fires once per render stage, so without this check the volleys would be drawn
        // several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || ACTIVE.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        Matrix4f matrix = poseStack.last().pose();
        // Fraction of the way between the last two ticks, used to interpolate target position, age
        // and fades for smooth motion between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off because the faces and beam quads are seen from both sides and their
        // winding is not kept consistent.
        RenderSystem.disableCull();
        // Depth write stays enabled so the cubes are not drawn through players or terrain.
        RenderSystem.depthMask(true);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // One TRIANGLES buffer is shared by all volleys, so the whole effect costs a single draw
        // call.
        BufferBuilder buffer = Tesselator.getInstance()
                .begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        boolean wrote = false;
        for (Volley volley : ACTIVE.values()) {
            wrote |= volley.render(buffer, matrix, cam, partial);
        }
        // The buffer is only built when some vertex was written, since buildOrThrow fails on an
        // empty buffer.
        if (wrote) BufferUploader.drawWithShader(buffer.buildOrThrow());

        // Restores the render state changed above so later stages see cull on and blend off.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Per-cast state: the start point stays fixed while the end point follows the target entity
     * with easing, and age drives every animation in render.
     */
    private static final class Volley {
        private final int targetId;
        private final Vec3 origin;
        /**
         * End point used whenever the target entity is absent or targetId is -1.
         */
        private final Vec3 fallbackTarget;
        private final int cubes;
        private final int seed;
        private final int life;
        private final boolean mastered;
        private final boolean shifted;
        /**
         * Number of parallel cube streams: 7 when shifted, 4 otherwise.
         */
        private final int streams;
        /**
         * Eased target after the latest tick; prevTargetPos keeps the previous value so render can
         * interpolate between the two.
         */
        private Vec3 targetPos;
        private Vec3 prevTargetPos;
        private int age;

        private Volley(int targetId, Vec3 origin, Vec3 target, int cubes, int seed, int life,
                       boolean mastered, boolean shifted) {
            this.targetId = targetId;
            this.origin = origin;
            this.fallbackTarget = target;
            this.cubes = cubes;
            this.seed = seed;
            this.life = life;
            this.mastered = mastered;
            this.shifted = shifted;
            this.streams = shifted ? 7 : 4;
            this.targetPos = target;
            this.prevTargetPos = target;
        }

        /**
         * Moves targetPos towards the live target by a step that grows with distance but is
         * capped. Unshifted at distance 10: 0.08 + 10 * 0.115 = 1.23, capped to 0.72. At distance
         * 0.5 the step is 0.1375. At distance 0.05 the formula gives 0.086, and the outer min
         * reduces it to 0.05, so the target snaps onto the live point.
         */
        private void tick(Minecraft mc) {
            age++;
            // Partial 1.0 takes the entity's current-tick position rather than an interpolated
            // one.
            Vec3 rawTarget = resolveTarget(mc, 1.0F);
            // Saved before moving so render can lerp from last tick's position to this one.
            prevTargetPos = targetPos;
            Vec3 diff = rawTarget.subtract(targetPos);
            double distance = diff.length();
            if (distance > 0.001) {
                // Eased follow towards the live target, capped per tick.
                double follow = shifted ? 0.145 : 0.115;
                double maxStep = shifted ? 0.95 : 0.72;
                double step = Math.min(distance, Math.min(maxStep, 0.08 + distance * follow));
                targetPos = targetPos.add(diff.normalize().scale(step));
            }
        }

        /**
         * Returns true if any vertex was written, so the caller knows whether the shared buffer
         * has content.
         */
        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, float partial) {
            Vec3 liveTarget = prevTargetPos.lerp(targetPos, partial);
            Basis basis = basis(origin, liveTarget);
            float t = age + partial;
            // Fades in over the first 6 ticks and out over the last 18. With life 120, t = 3 gives
            // 0.5 * 1 = 0.5, and t = 111 gives 1 * 9/18 = 0.5.
            float alpha = Mth.clamp(t / 6.0F, 0.0F, 1.0F) * Mth.clamp((life - t) / 18.0F, 0.0F, 1.0F);
            if (alpha <= 0.002F) return false;

            boolean wrote = false;
            // Cubes are dealt round-robin: i % streams picks the stream and i / streams the
            // position along it. With 4 streams, i = 10 is stream 2, step 2.
            for (int i = 0; i < cubes; i++) {
                int stream = i % streams;
                int step = i / streams;
                // Each later step launches a little later, so a stream reads as a train of cubes;
                // unshifted step 100 starts at t = 34.
                float delay = step * (shifted ? 0.24F : 0.34F);
                float localAge = t - delay;
                if (localAge < 0.0F) continue;
                // Raw travel takes 66 ticks (54 when shifted) before easing; a cube disappears
                // once eased progress reaches 1.
                float progress = Mth.clamp(localAge / (shifted ? 54.0F : 66.0F), 0.0F, 1.0F);
                progress = smoothAggressive(progress);
                if (progress >= 1.0F) continue;

                Vec3 p = streamPoint(origin, liveTarget, basis, stream, streams, step, progress, seed, shifted);
                // Sampling a slightly earlier point on the same path gives the cube's travel
                // direction, which orients its basis and trail.
                Vec3 prev = streamPoint(origin, liveTarget, basis, stream, streams, step,
                        Math.max(0.0F, progress - 0.04F), seed, shifted);
                Vec3 dir = p.subtract(prev);
                // Near the start both samples coincide at progress 0, so the volley axis is used
                // instead of a zero vector.
                if (dir.lengthSqr() < 0.001) dir = basis.forward;
                dir = dir.normalize();

                double size = cubeSize(i, step, stream);
                Basis cubeBasis = cubeBasis(basis, dir, t, i);
                // Full opacity until progress 0.375, then a linear fade to zero at progress 1; for
                // example progress 0.75 gives 0.4.
                float streamFade = Mth.clamp((1.0F - progress) * 1.6F, 0.0F, 1.0F);
                float cubeAlpha = alpha * streamFade;

                // Motion trail: a beam pair for every second/third cube.
                if ((i % (shifted ? 2 : 3)) == 0) {
                    // The wide dark beam is written before the thin bright core, so the core sits
                    // over it in buffer order.
                    wrote |= renderBeam(buffer, matrix, cam, prev, p, size * 0.34, cubeAlpha * 0.90F, false);
                    wrote |= renderBeam(buffer, matrix, cam, prev, p, size * 0.085, cubeAlpha, true);
                }

                // A dark filled cube first, then runes and explicit red-black edges.
                wrote |= renderSolidCube(buffer, matrix, cam, p, cubeBasis, size, cubeAlpha, i, true);
                // Runes are scaled by 1.055 and the frame by 1.08 so they sit just outside the
                // solid faces rather than in the same plane.
                wrote |= renderSmallGlyphs(buffer, matrix, cam, p, cubeBasis, size * 1.055, cubeAlpha, i);
                wrote |= renderWireCube(buffer, matrix, cam, p, cubeBasis, size * 1.08, cubeAlpha, true);
                // Mastered volleys give every fifth cube a larger, faint outer frame, pushed
                // forward along the travel direction.
                if (mastered && i % 5 == 0) {
                    wrote |= renderWireCube(buffer, matrix, cam, p.add(dir.scale(size * 0.20)), cubeBasis, size * 1.34,
                            cubeAlpha * 0.40F, false);
                }
                // Shifted volleys give every fourth cube a smaller companion trailing behind it;
                // the index offsets make its shimmer and rune pattern differ from the main cube.
                if (shifted && i % 4 == 0) {
                    Vec3 p2 = p.subtract(dir.scale(size * 0.72));
                    wrote |= renderSolidCube(buffer, matrix, cam, p2, cubeBasis, size * 0.56, cubeAlpha, i + 2000, false);
                    wrote |= renderSmallGlyphs(buffer, matrix, cam, p2, cubeBasis, size * 0.66, cubeAlpha * 0.95F, i + 2300);
                    wrote |= renderWireCube(buffer, matrix, cam, p2, cubeBasis, size * 0.66, cubeAlpha, true);
                }
            }
            return wrote;
        }

        /**
         * Aims at 62% of the entity's bounding-box height and interpolates between its old and
         * current positions by partial.
         */
        private Vec3 resolveTarget(Minecraft mc, float partial) {
            if (mc.level != null && targetId != -1) {
                Entity targetEntity = mc.level.getEntity(targetId);
                if (targetEntity != null) {
                    double x = Mth.lerp(partial, targetEntity.xOld, targetEntity.getX());
                    double y = Mth.lerp(partial, targetEntity.yOld, targetEntity.getY());
                    double z = Mth.lerp(partial, targetEntity.zOld, targetEntity.getZ());
                    return new Vec3(x, y + targetEntity.getBbHeight() * 0.62, z);
                }
            }
            return fallbackTarget;
        }

        /**
         * Base size plus a variance picked by (i + stream * 3) % 10: six of the ten slots add
         * extra, the rest add nothing. A sine pulse of up to ±0.04 breathes over time. Unshifted,
         * i = 0 in stream 0 at age 0 gives 0.40 + 0.40 + 0 = 0.80.
         */
        private double cubeSize(int i, int step, int stream) {
            double base = shifted ? 0.48 : 0.40;
            double variance = switch ((i + stream * 3) % 10) {
                case 0 -> 0.40;
                case 1 -> 0.30;
                case 2 -> 0.18;
                case 3 -> 0.11;
                case 4 -> 0.34;
                case 5 -> 0.22;
                default -> 0.0;
            };
            double pulse = Math.sin(age * 0.11 + i * 0.21) * 0.04;
            if (mastered) variance += 0.10;
            return base + variance + pulse;
        }

        /**
         * Builds a quadratic curve for one stream from behind the caster to near the target, then
         * adds a small per-cube offset. Streams are spaced evenly across sideSpread and centred on
         * the axis; with 4 unshifted streams the side offsets are -3.1, -1.03, 1.03 and 3.1.
         */
        private Vec3 streamPoint(Vec3 origin, Vec3 target, Basis basis, int stream, int streams,
                                 int step, float progress, int seed, boolean shifted) {
            double sideSpread = shifted ? 10.4 : 6.2;
            double side = (stream - (streams - 1) * 0.5) * (sideSpread / Math.max(1.0, streams - 1.0));
            double back = shifted ? 10.8 : 7.8;
            // Each step starts 0.01 further back, and streams keep their full side and height
            // offsets at the start.
            Vec3 start = origin.subtract(basis.forward.scale(back + step * 0.010))
                    .add(basis.right.scale(side))
                    .add(basis.up.scale(streamHeight(stream, shifted)));
            // At the end the side offset shrinks to 3.5% and the height to 6%, so the streams
            // converge on the target.
            Vec3 end = target.add(basis.right.scale(side * 0.035))
                    .add(basis.up.scale(streamHeight(stream, shifted) * 0.06));

            // Quadratic curve through a lifted, side-shifted midpoint.
            double bend = Math.sin(progress * Math.PI);
            double curveLift = bend * (shifted ? 3.0 : 2.0);
            double curveSide = bend * side * (shifted ? 0.18 : 0.13);
            Vec3 mid = origin.lerp(target, 0.46)
                    .add(basis.right.scale(side * 0.43 + curveSide))
                    .add(basis.up.scale(curveLift + streamHeight(stream, shifted)));

            // Two lerps and a lerp between them evaluate the quadratic Bezier with start, mid and
            // end at progress.
            Vec3 a = start.lerp(mid, progress);
            Vec3 b = mid.lerp(end, progress);
            Vec3 p = a.lerp(b, progress);
            // Offsets are hashed from seed, stream and step, so a cube keeps the same offset every
            // frame. Unshifted jitter lies within ±0.0425.
            double packedJitter = (hash(seed, stream * 911 + step * 37) - 0.5) * (shifted ? 0.13 : 0.085);
            double packedUp = (hash(seed, stream * 733 + step * 53) - 0.5) * (shifted ? 0.13 : 0.080);
            double packedForward = (hash(seed, stream * 557 + step * 71) - 0.5) * (shifted ? 0.18 : 0.11);
            return p.add(basis.right.scale(packedJitter))
                    .add(basis.up.scale(packedUp))
                    .add(basis.forward.scale(packedForward));
        }

        /**
         * Heights repeat every four streams, so with seven streams, streams 4 to 6 reuse the
         * heights of 0 to 2.
         */
        private double streamHeight(int stream, boolean shifted) {
            return switch (stream % 4) {
                case 0 -> shifted ? 2.25 : 1.65;
                case 1 -> shifted ? 0.65 : 0.40;
                case 2 -> shifted ? 3.10 : 2.25;
                default -> shifted ? -0.05 : 0.0;
            };
        }

        /**
         * Smoothstep, then stretched by 1.18 and clamped, so the result reaches 1 at about raw
         * 0.75; for example raw 0.5 gives 0.5 * 1.18 = 0.59.
         */
        private float smoothAggressive(float x) {
            x = Mth.clamp(x, 0.0F, 1.0F);
            x = x * x * (3.0F - 2.0F * x);
            return Mth.clamp(x * 1.18F, 0.0F, 1.0F);
        }

        /**
         * Spins the cube about its travel direction by an angle that grows with time and is offset
         * per index. The spun axes are then re-orthogonalised against forward with cross products,
         * falling back to the volley axes when a cross product degenerates.
         */
        private Basis cubeBasis(Basis basis, Vec3 dir, float t, int i) {
            Vec3 forward = dir.lengthSqr() > 0.001 ? dir.normalize() : basis.forward;
            Vec3 right = basis.right;
            Vec3 up = basis.up;
            double a = t * (shifted ? 0.19 : 0.15) + i * 0.43;
            double c = Math.cos(a);
            double s = Math.sin(a);
            Vec3 spunRight = right.scale(c).add(up.scale(s)).normalize();
            Vec3 spunUp = spunRight.cross(forward);
            if (spunUp.lengthSqr() < 0.001) spunUp = up;
            spunUp = spunUp.normalize();
            Vec3 fixedRight = forward.cross(spunUp);
            if (fixedRight.lengthSqr() < 0.001) fixedRight = right;
            fixedRight = fixedRight.normalize();
            return new Basis(forward, fixedRight, spunUp);
        }

        /**
         * Orthonormal frame along caster to target. Zero aim defaults to +Z, and a near-vertical
         * aim (|y| > 0.92) uses X instead of world up as the reference, so the cross product does
         * not collapse.
         */
        private Basis basis(Vec3 caster, Vec3 target) {
            Vec3 aim = target.subtract(caster);
            if (aim.lengthSqr() < 0.001) aim = new Vec3(0.0, 0.0, 1.0);
            Vec3 forward = aim.normalize();
            Vec3 worldUp = Math.abs(forward.y) > 0.92 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
            Vec3 right = forward.cross(worldUp);
            if (right.lengthSqr() < 0.001) right = new Vec3(1.0, 0.0, 0.0);
            right = right.normalize();
            Vec3 up = right.cross(forward);
            if (up.lengthSqr() < 0.001) up = new Vec3(0.0, 1.0, 0.0);
            up = up.normalize();
            return new Basis(forward, right, up);
        }

        /**
         * Deterministic pseudo-random value from seed and index. The int multiplication wraps,
         * xorshift steps mix the bits, and the low 10 bits are mapped to 0..1.
         */
        private float hash(int seed, int index) {
            int x = seed ^ (index * 1103515245);
            x ^= x << 13;
            x ^= x >>> 17;
            x ^= x << 5;
            return (x & 1023) / 1023.0F;
        }

        /**
         * Corners are named by sign along right, up and forward, for example p000 = -r -u -f and
         * p111 = +r +u +f. Each face uses its own shade, giving a lit look without normals.
         */
        private boolean renderSolidCube(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center,
                                        Basis basis, double size, float alpha, int index, boolean hot) {
            // Solid faces stay dark red/black; the edges and runes carry the bright colour.
            double s = size * 0.5;
            Vec3 f = basis.forward.scale(s);
            Vec3 r = basis.right.scale(s);
            Vec3 u = basis.up.scale(s);
            Vec3 p000 = center.subtract(r).subtract(u).subtract(f);
            Vec3 p001 = center.subtract(r).subtract(u).add(f);
            Vec3 p010 = center.subtract(r).add(u).subtract(f);
            Vec3 p011 = center.subtract(r).add(u).add(f);
            Vec3 p100 = center.add(r).subtract(u).subtract(f);
            Vec3 p101 = center.add(r).subtract(u).add(f);
            Vec3 p110 = center.add(r).add(u).subtract(f);
            Vec3 p111 = center.add(r).add(u).add(f);

            // Tiny deterministic ember shimmer.
            int pulse = (int)(Mth.sin(index * 0.63F + age * 0.14F) * 16.0F);
            int cr = hot ? 90 + pulse : 46 + pulse / 2;
            int cg = 0;
            int cb = hot ? 20 : 10;
            boolean wrote = false;
            wrote |= quad(buffer, matrix, cam, p001, p101, p111, p011, cr, cg, cb, alpha); // front
            wrote |= quad(buffer, matrix, cam, p100, p000, p010, p110, cr, cg, cb, alpha); // back
            wrote |= quad(buffer, matrix, cam, p000, p001, p011, p010, cr - 12, cg, cb, alpha); // left
            wrote |= quad(buffer, matrix, cam, p101, p100, p110, p111, cr + 10, cg, cb + 2, alpha); // right
            wrote |= quad(buffer, matrix, cam, p010, p011, p111, p110, cr + 26, cg, cb + 8, alpha); // top
            // Clamped so the darkest face keeps a minimum red of 8 and blue of 4.
            wrote |= quad(buffer, matrix, cam, p000, p100, p101, p001, Math.max(8, cr - 26), cg, Math.max(4, cb - 4), alpha); // bottom
            return wrote;
        }

        /**
         * Rune centres sit at 0.52 of the passed size; with the 1.055 scale from render that is
         * about 0.549 cube widths from the centre, just past the face at 0.5. Index offsets give
         * each face its own rune variant.
         */
        private boolean renderSmallGlyphs(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center,
                                          Basis basis, double size, float alpha, int index) {
            // Runes on the front and both side faces, plus the top face for every fourth index.
            float a = alpha * 1.05F;
            boolean wrote = false;
            wrote |= renderGlyphOnFace(buffer, matrix, cam, center.add(basis.forward.scale(size * 0.52)), basis.right, basis.up, size, a, index);
            wrote |= renderGlyphOnFace(buffer, matrix, cam, center.add(basis.right.scale(size * 0.52)), basis.forward.scale(-1.0), basis.up, size, a * 0.78F, index + 17);
            wrote |= renderGlyphOnFace(buffer, matrix, cam, center.subtract(basis.right.scale(size * 0.52)), basis.forward, basis.up, size, a * 0.72F, index + 31);
            if ((index & 3) == 0) {
                wrote |= renderGlyphOnFace(buffer, matrix, cam, center.add(basis.up.scale(size * 0.52)), basis.right, basis.forward.scale(-1.0), size, a * 0.62F, index + 49);
            }
            return wrote;
        }

        /**
         * r and u span the face plane, and all rune strokes are beams offset from faceCenter along
         * them. Index parity picks which diagonal the two marks follow.
         */
        private boolean renderGlyphOnFace(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 faceCenter,
                                          Vec3 r, Vec3 u, double size, float alpha, int index) {
            double outer = size * 0.215;
            double inner = size * 0.085;
            double mark = size * 0.155;
            double w = size * 0.018;

            // Bright red-orange rune: square frame, inner cross, diagonal marks and two dots.
            boolean wrote = false;
            Vec3 a = faceCenter.add(r.scale(-outer)).add(u.scale(outer));
            Vec3 b = faceCenter.add(r.scale(outer)).add(u.scale(outer));
            Vec3 c = faceCenter.add(r.scale(outer)).add(u.scale(-outer));
            Vec3 d = faceCenter.add(r.scale(-outer)).add(u.scale(-outer));
            wrote |= renderBeam(buffer, matrix, cam, a, b, w, alpha * 0.92F, true);
            wrote |= renderBeam(buffer, matrix, cam, b, c, w, alpha * 0.92F, true);
            wrote |= renderBeam(buffer, matrix, cam, c, d, w, alpha * 0.92F, true);
            wrote |= renderBeam(buffer, matrix, cam, d, a, w, alpha * 0.92F, true);
            wrote |= renderBeam(buffer, matrix, cam, faceCenter.add(r.scale(-inner)), faceCenter.add(r.scale(inner)), w * 0.62, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, faceCenter.add(u.scale(-inner)), faceCenter.add(u.scale(inner)), w * 0.62, alpha, true);
            if ((index & 1) == 0) {
                wrote |= renderBeam(buffer, matrix, cam, faceCenter.add(r.scale(-mark)).add(u.scale(-mark)), faceCenter.add(r.scale(mark)).add(u.scale(mark)), w * 0.48, alpha * 0.76F, true);
                wrote |= renderBeam(buffer, matrix, cam, faceCenter.add(r.scale(-mark)).add(u.scale(mark * 0.20)), faceCenter.add(r.scale(mark * 0.08)).add(u.scale(mark)), w * 0.38, alpha * 0.62F, true);
            } else {
                wrote |= renderBeam(buffer, matrix, cam, faceCenter.add(r.scale(-mark)).add(u.scale(mark)), faceCenter.add(r.scale(mark)).add(u.scale(-mark)), w * 0.48, alpha * 0.76F, true);
                wrote |= renderBeam(buffer, matrix, cam, faceCenter.add(r.scale(mark * 0.20)).add(u.scale(-mark)), faceCenter.add(r.scale(mark)).add(u.scale(mark * 0.08)), w * 0.38, alpha * 0.62F, true);
            }
            double dot = size * 0.030;
            wrote |= renderQuadGlyphDot(buffer, matrix, cam, faceCenter.add(r.scale(mark)).add(u.scale(mark)), r, u, dot, alpha * 0.86F);
            wrote |= renderQuadGlyphDot(buffer, matrix, cam, faceCenter.add(r.scale(-mark)).add(u.scale(-mark)), r, u, dot, alpha * 0.60F);
            return wrote;
        }

        /**
         * Square of half-width size in the r,u plane, always drawn in one fixed bright colour.
         */
        private boolean renderQuadGlyphDot(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center,
                                           Vec3 r, Vec3 u, double size, float alpha) {
            Vec3 a = center.add(r.scale(-size)).add(u.scale(size));
            Vec3 b = center.add(r.scale(size)).add(u.scale(size));
            Vec3 c = center.add(r.scale(size)).add(u.scale(-size));
            Vec3 d = center.add(r.scale(-size)).add(u.scale(-size));
            return quad(buffer, matrix, cam, a, b, c, d, 255, 92, 66, alpha);
        }

        /**
         * Draws the twelve edges twice: first a casing 2.6 times wider at 28% glow, then the thin
         * core at full alpha, in that buffer order.
         */
        private boolean renderWireCube(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center,
                                       Basis basis, double size, float alpha, boolean hot) {
            double s = size * 0.5;
            Vec3 f = basis.forward.scale(s);
            Vec3 r = basis.right.scale(s);
            Vec3 u = basis.up.scale(s);
            Vec3 p000 = center.subtract(r).subtract(u).subtract(f);
            Vec3 p001 = center.subtract(r).subtract(u).add(f);
            Vec3 p010 = center.subtract(r).add(u).subtract(f);
            Vec3 p011 = center.subtract(r).add(u).add(f);
            Vec3 p100 = center.add(r).subtract(u).subtract(f);
            Vec3 p101 = center.add(r).subtract(u).add(f);
            Vec3 p110 = center.add(r).add(u).subtract(f);
            Vec3 p111 = center.add(r).add(u).add(f);

            // Wide dark casing plus bright red-orange core on every edge.
            double w = shifted ? 0.042 : 0.034;
            if (mastered) w += 0.007;
            // Non-hot frames, such as the mastered halo, dim only the casing; the core still uses
            // full alpha.
            float glow = hot ? alpha : alpha * 0.58F;
            boolean wrote = false;
            // Dark casing under every edge.
            wrote |= renderBeam(buffer, matrix, cam, p000, p001, w * 2.60, glow * 0.28F, false);
            wrote |= renderBeam(buffer, matrix, cam, p010, p011, w * 2.60, glow * 0.28F, false);
            wrote |= renderBeam(buffer, matrix, cam, p100, p101, w * 2.60, glow * 0.28F, false);
            wrote |= renderBeam(buffer, matrix, cam, p110, p111, w * 2.60, glow * 0.28F, false);
            wrote |= renderBeam(buffer, matrix, cam, p000, p010, w * 2.60, glow * 0.28F, false);
            wrote |= renderBeam(buffer, matrix, cam, p001, p011, w * 2.60, glow * 0.28F, false);
            wrote |= renderBeam(buffer, matrix, cam, p100, p110, w * 2.60, glow * 0.28F, false);
            wrote |= renderBeam(buffer, matrix, cam, p101, p111, w * 2.60, glow * 0.28F, false);
            wrote |= renderBeam(buffer, matrix, cam, p000, p100, w * 2.60, glow * 0.28F, false);
            wrote |= renderBeam(buffer, matrix, cam, p001, p101, w * 2.60, glow * 0.28F, false);
            wrote |= renderBeam(buffer, matrix, cam, p010, p110, w * 2.60, glow * 0.28F, false);
            wrote |= renderBeam(buffer, matrix, cam, p011, p111, w * 2.60, glow * 0.28F, false);
            // Core red-orange frame.
            wrote |= renderBeam(buffer, matrix, cam, p000, p001, w, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, p010, p011, w, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, p100, p101, w, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, p110, p111, w, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, p000, p010, w, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, p001, p011, w, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, p100, p110, w, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, p101, p111, w, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, p000, p100, w, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, p001, p101, w, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, p010, p110, w, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, p011, p111, w, alpha, true);
            return wrote;
        }

        /**
         * Draws a segment as two crossed quads: one across side and one across side2, which is
         * perpendicular to both dir and side at 72% width. Each quad tapers to 34% width at end,
         * so the beam points along its travel. Segments shorter than about 0.032 are skipped and
         * return false.
         */
        private boolean renderBeam(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 start,
                                   Vec3 end, double width, float alpha, boolean core) {
            Vec3 dir = end.subtract(start);
            if (dir.lengthSqr() < 0.001) return false;
            dir = dir.normalize();
            // Near-vertical segments cross with X instead of Y, so side does not collapse to zero.
            Vec3 ref = Math.abs(dir.y) > 0.92 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
            Vec3 side = dir.cross(ref);
            if (side.lengthSqr() < 0.001) side = new Vec3(1.0, 0.0, 0.0);
            side = side.normalize().scale(width);
            Vec3 side2 = dir.cross(side.normalize());
            if (side2.lengthSqr() < 0.001) side2 = new Vec3(0.0, 1.0, 0.0);
            side2 = side2.normalize().scale(width * 0.72);

            // Core beams use bright red-orange colours; casing beams use deep red and near-black
            // purple at reduced alpha.
            if (core) {
                boolean wrote = quad(buffer, matrix, cam, start.add(side), end.add(side.scale(0.34)),
                        end.subtract(side.scale(0.34)), start.subtract(side), 255, 42, 30, alpha);
                wrote |= quad(buffer, matrix, cam, start.add(side2), end.add(side2.scale(0.34)),
                        end.subtract(side2.scale(0.34)), start.subtract(side2), 255, 122, 76, alpha * 0.94F);
                return wrote;
            }
            boolean wrote = quad(buffer, matrix, cam, start.add(side), end.add(side.scale(0.34)),
                    end.subtract(side.scale(0.34)), start.subtract(side), 230, 0, 18, alpha * 0.90F);
            wrote |= quad(buffer, matrix, cam, start.add(side2), end.add(side2.scale(0.34)),
                    end.subtract(side2.scale(0.34)), start.subtract(side2), 76, 0, 26, alpha * 0.70F);
            return wrote;
        }

        /**
         * The buffer is in TRIANGLES mode, so a quad a-b-c-d is written as triangles a-b-c and
         * a-c-d. Alpha below 1/255 truncates to 0 and the quad is skipped with false, which lets
         * callers track whether anything was written.
         */
        private boolean quad(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, Vec3 c,
                             Vec3 d, int r, int g, int bl, float alpha) {
            int ia = Mth.clamp((int)(alpha * 255.0F), 0, 255);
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
         * Positions are written relative to the camera, keeping float values small near the
         * viewer; matrix is the pose from the render event.
         */
        private void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 p, int r, int g,
                            int b, int a) {
            buffer.addVertex(matrix, (float)(p.x - cam.x), (float)(p.y - cam.y), (float)(p.z - cam.z))
                    .setColor(r, g, b, a);
        }

        /**
         * Three unit axes, built by basis and cubeBasis as mutually perpendicular, used to place
         * corners and offsets.
         */
        private record Basis(Vec3 forward, Vec3 right, Vec3 up) {}
    }
}
