/*
 * Plays a client-side absorption effect in which a spinning cube around a threat shrinks and is
 * drawn toward its owner. play() stores one effect per id with its size and duration clamped. A
 * client tick listener adds one to every effect's age and drops any effect that has outlived its
 * duration. A render listener draws every active effect once per frame, after particles, into one
 * shared triangle buffer. Each effect turns its age plus the partial tick into a progress value,
 * looks up the live threat and owner positions, and emits camera-relative quads for the cube,
 * tethers, gate and implosion.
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
 * Absorption stage of Asmoday Spatial.
 *
 * Draws a spinning, glyph-marked cube around the threat that shrinks and is pulled toward its
 * owner, with tethers to a gate at the owner and a closing implosion near the end.
 */
public final class AsmodaySpatialAbsorptionClient {

    /**
     * Active effects keyed by the id passed to play(); playing an id that is already active
     * replaces that effect and restarts its age at zero. The map is shared by play(), the tick
     * listener and the render listener.
     */
    private static final Map<Integer, AbsorbFx> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Set on the first init() so the two listeners are registered only once.
     */
    private static boolean initialized;

    private AsmodaySpatialAbsorptionClient() {
    }

    /**
     * Calling this again after the first time does nothing, so any number of callers can call it
     * without adding duplicate listeners.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(AsmodaySpatialAbsorptionClient::clientTick);
        NeoForge.EVENT_BUS.addListener(AsmodaySpatialAbsorptionClient::renderLevel);
    }

    /**
     * Size is clamped to 0.65..3.2, or 0.65..4.2 when mastered, and duration to 12..80 ticks. For
     * example, duration 5 becomes 12 and duration 200 becomes 80. The end point is kept as the
     * fallback owner point for when the owner entity can't be found.
     */
    public static void play(int id, int ownerId, int threatId,
                            double startX, double startY, double startZ,
                            double endX, double endY, double endZ,
                            double size, int duration, int seed, boolean mastered) {
        // Calling play() alone is enough, because it registers the listeners itself.
        init();
        ACTIVE.put(id, new AbsorbFx(
                ownerId,
                threatId,
                new Vec3(startX, startY, startZ),
                new Vec3(endX, endY, endZ),
                Mth.clamp((float) size, 0.65F, mastered ? 4.2F : 3.2F),
                Mth.clamp(duration, 12, 80),
                seed,
                mastered
        ));
    }

    /**
     * Adds one to every effect's age each tick and removes an effect once its age exceeds its
     * duration. With duration 12, ages 1 to 12 are kept and the effect is removed when its age
     * reaches 13.
     */
    private static void clientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level, every effect is dropped, so nothing carries over into the next world.
        if (mc.level == null) {
            ACTIVE.clear();
            return;
        }
        // An explicit iterator is used so that expired entries can be removed while the map is
        // being walked.
        Iterator<Map.Entry<Integer, AbsorbFx>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            AbsorbFx fx = iterator.next().getValue();
            fx.age++;
            if (fx.age > fx.duration) iterator.remove();
        }
    }

    private static void renderLevel(RenderLevelStageEvent event) {
        // Only the after-particles stage draws; every other stage event returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || ACTIVE.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        // Each vertex is first offset by the camera position in vertex() and then transformed by
        // this pose matrix.
        Matrix4f matrix = poseStack.last().pose();
        // The fraction of the current tick that has elapsed; it smooths both the effect age and
        // the interpolated entity positions between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so quads show whatever their winding, and depth writes are off so
        // overlapping translucent layers don't hide one another.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // All effects share one triangle buffer, and each quad adds two triangles.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        // Records whether any vertex was added, because building and drawing an empty buffer must
        // be avoided.
        boolean wrote = false;

        for (AbsorbFx fx : ACTIVE.values()) {
            wrote |= fx.render(buffer, matrix, cam, partial);
        }

        if (wrote) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
        // The render state is restored even when nothing was drawn.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * One playing effect: fixed parameters from play() plus an age that only the tick listener
     * advances.
     */
    private static final class AbsorbFx {
        private final int ownerId;
        private final int threatId;
        private final Vec3 start;
        /**
         * Used as the owner point when the owner entity is missing, and blended 20% into the live
         * owner point otherwise.
         */
        private final Vec3 fallbackEnd;
        private final double size;
        private final int duration;
        private final int seed;
        private final boolean mastered;
        private int age;

        private AbsorbFx(int ownerId, int threatId, Vec3 start, Vec3 fallbackEnd,
                         double size, int duration, int seed, boolean mastered) {
            this.ownerId = ownerId;
            this.threatId = threatId;
            this.start = start;
            this.fallbackEnd = fallbackEnd;
            this.size = size;
            this.duration = duration;
            this.seed = seed;
            this.mastered = mastered;
        }

        /**
         * Returns whether any vertex was written. raw is the elapsed fraction, and progress is its
         * smoothstep, so motion eases in and out. For example, with duration 20 at t=10, raw is
         * 0.5 and progress is 0.5. Alpha ramps up over the first 4 ticks and down over the last 8.
         * At t=2 it is 0.5, and at t=16 it is 1 × (20−16)/8 = 0.5.
         */
        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, float partial) {
            Minecraft mc = Minecraft.getInstance();
            float t = age + partial;
            // Math.max keeps the division away from zero, although play() already keeps duration
            // at 12 or more.
            float raw = Mth.clamp(t / Math.max(1, duration), 0.0F, 1.0F);
            float progress = raw * raw * (3.0F - 2.0F * raw);
            float appear = Mth.clamp(t / 4.0F, 0.0F, 1.0F);
            float fade = Mth.clamp((duration - t) / 8.0F, 0.0F, 1.0F);
            float alpha = appear * fade;
            // Nearly invisible effects emit nothing.
            if (alpha <= 0.002F) return false;

            Vec3 threat = resolveThreat(mc, partial);
            Vec3 end = resolveOwnerPoint(mc, partial);
            // With a live threat, the base point moves only 42% of the way from the threat to the
            // owner by the end. Without one, the base point follows the straight start-to-end
            // path.
            Vec3 base = threat == null ? start.lerp(end, progress) : threat.lerp(end, progress * 0.42D);
            // The center's weight toward this straight path grows from 0.55 to 0.90. At progress 1
            // with a live threat, base lies 42% of the way to the owner, and center lies 90% of
            // the way from base to the owner point.
            Vec3 pulled = start.lerp(end, progress);
            // The cube center blends from the threat toward the owner as progress advances.
            Vec3 center = base.lerp(pulled, 0.55D + progress * 0.35D);
            Basis basis = cubeBasis(end, center, t);
            // The cube shrinks from 1.16× to 0.82× the clamped size; for example, size 2 goes from
            // 2.32 to 1.64.
            double currentSize = size * (1.16D - progress * 0.34D);

            boolean wrote = false;
            wrote |= renderAbsorptionCube(buffer, matrix, cam, center, basis, currentSize, alpha, seed);
            wrote |= renderRetractTethers(buffer, matrix, cam, center, end, basis, currentSize, alpha, t);
            // The gate ring is drawn at the owner point, larger for mastered casts.
            wrote |= renderOwnerGate(buffer, matrix, cam, end, basis, currentSize * (mastered ? 1.15D : 0.95D), alpha, t);
            // The implosion shows only in the last 28% of progress, fading in from zero at 0.72 to
            // full at 1. At progress 0.86 its alpha factor is 0.5.
            if (progress > 0.72F) {
                wrote |= renderImplosion(buffer, matrix, cam, center, basis, currentSize,
                        alpha * Mth.clamp((progress - 0.72F) / 0.28F, 0.0F, 1.0F), t);
            }
            return wrote;
        }

        /**
         * Returns the threat's center at half its bounding-box height, interpolated between its
         * old and current positions. Returns null when there is no level or no entity with that
         * id.
         */
        private Vec3 resolveThreat(Minecraft mc, float partial) {
            if (mc.level == null) return null;
            Entity threat = mc.level.getEntity(threatId);
            if (threat == null) return null;
            double x = Mth.lerp(partial, threat.xOld, threat.getX());
            double y = Mth.lerp(partial, threat.yOld, threat.getY()) + threat.getBbHeight() * 0.50D;
            double z = Mth.lerp(partial, threat.zOld, threat.getZ());
            return new Vec3(x, y, z);
        }

        /**
         * Uses a point at 62% of the owner's height, moved 20% of the way toward fallbackEnd.
         * Returns fallbackEnd alone when the owner can't be found.
         */
        private Vec3 resolveOwnerPoint(Minecraft mc, float partial) {
            if (mc.level != null) {
                Entity owner = mc.level.getEntity(ownerId);
                if (owner != null) {
                    double x = Mth.lerp(partial, owner.xOld, owner.getX());
                    double y = Mth.lerp(partial, owner.yOld, owner.getY()) + owner.getBbHeight() * 0.62D;
                    double z = Mth.lerp(partial, owner.zOld, owner.getZ());
                    return new Vec3(x, y, z).lerp(fallbackEnd, 0.20D);
                }
            }
            return fallbackEnd;
        }

        /**
         * Builds an orthonormal frame whose forward axis points from the cube to the owner. When
         * forward is close to vertical (|y| above 0.92), the reference up switches to +X so the
         * cross product can't collapse. If the cube sits on the owner point, forward defaults to
         * +Z.
         */
        private Basis cubeBasis(Vec3 ownerPoint, Vec3 center, float t) {
            Vec3 forward = ownerPoint.subtract(center);
            if (forward.lengthSqr() < 0.001D) forward = new Vec3(0.0D, 0.0D, 1.0D);
            forward = forward.normalize();
            Vec3 worldUp = Math.abs(forward.y) > 0.92D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
            Vec3 right = forward.cross(worldUp);
            if (right.lengthSqr() < 0.001D) right = new Vec3(1.0D, 0.0D, 0.0D);
            right = right.normalize();
            Vec3 up = right.cross(forward);
            if (up.lengthSqr() < 0.001D) up = new Vec3(0.0D, 1.0D, 0.0D);
            up = up.normalize();

            // Spin around the forward axis; mastered casts spin faster.
            double angle = t * (mastered ? 0.18D : 0.12D) + seed * 0.001D;
            // The spin angle includes the seed × 0.001 radian offset, so different seeds start at
            // different phases; seed 1000 adds one radian.
            double c = Math.cos(angle);
            double s = Math.sin(angle);
            // Rotates right within the right/up plane, which spins the cube around forward.
            Vec3 spunRight = right.scale(c).add(up.scale(s)).normalize();
            // Up is rebuilt from the spun right and forward, with the same handedness as before,
            // so the frame stays orthonormal.
            Vec3 spunUp = spunRight.cross(forward).normalize();
            return new Basis(forward, spunRight, spunUp);
        }

        /**
         * Layers the cube as a translucent solid at 72% alpha, a bright wire frame just outside
         * it, and a faint outer frame at 1.28× size. The outer frame's alpha is 0.34, then 0.42
         * again inside renderWireCube, for about 14% overall. Glyphs are drawn on top, with the
         * seed as the glyph index.
         */
        private boolean renderAbsorptionCube(BufferBuilder buffer, Matrix4f matrix, Vec3 cam,
                                             Vec3 center, Basis basis, double size, float alpha, int index) {
            boolean wrote = false;
            wrote |= renderSolidCube(buffer, matrix, cam, center, basis, size, alpha * 0.72F, index);
            wrote |= renderWireCube(buffer, matrix, cam, center, basis, size * 1.02D, alpha, true);
            wrote |= renderWireCube(buffer, matrix, cam, center, basis, size * 1.28D, alpha * 0.34F, false);
            wrote |= renderFaceGlyphs(buffer, matrix, cam, center, basis, size * 1.04D, alpha, index);
            return wrote;
        }

        /**
         * Draws six tethers, 60° apart, turning 0.12 radians per tick. Each starts on a ring of
         * radius 0.62 × size around the cube center in the right/up plane. Its end keeps only 10%
         * of that offset, so the tethers converge near the owner point. Each tether is a thin
         * bright core plus a wider, dim halo.
         */
        private boolean renderRetractTethers(BufferBuilder buffer, Matrix4f matrix, Vec3 cam,
                                             Vec3 center, Vec3 end, Basis basis, double size, float alpha, float t) {
            boolean wrote = false;
            for (int i = 0; i < 6; i++) {
                double a = Math.PI * 2.0D * i / 6.0D + t * 0.12D;
                Vec3 offset = basis.right.scale(Math.cos(a) * size * 0.62D)
                        .add(basis.up.scale(Math.sin(a) * size * 0.62D));
                Vec3 p0 = center.add(offset);
                Vec3 p1 = end.add(offset.scale(0.10D));
                wrote |= renderBeam(buffer, matrix, cam, p0, p1, size * 0.018D, alpha * 0.76F, true);
                wrote |= renderBeam(buffer, matrix, cam, p0, p1, size * 0.060D, alpha * 0.18F, false);
            }
            return wrote;
        }

        /**
         * Four beams join corners 90° apart on a circle of the given radius around the owner
         * point, forming a square that turns 0.10 radians per tick.
         */
        private boolean renderOwnerGate(BufferBuilder buffer, Matrix4f matrix, Vec3 cam,
                                        Vec3 center, Basis basis, double radius, float alpha, float t) {
            boolean wrote = false;
            for (int i = 0; i < 4; i++) {
                double a0 = Math.PI * 0.5D * i + t * 0.10D;
                double a1 = Math.PI * 0.5D * (i + 1) + t * 0.10D;
                Vec3 p0 = center.add(basis.right.scale(Math.cos(a0) * radius)).add(basis.up.scale(Math.sin(a0) * radius));
                Vec3 p1 = center.add(basis.right.scale(Math.cos(a1) * radius)).add(basis.up.scale(Math.sin(a1) * radius));
                wrote |= renderBeam(buffer, matrix, cam, p0, p1, radius * 0.025D, alpha * 0.72F, true);
            }
            return wrote;
        }

        /**
         * Eight spokes, 45° apart and turning 0.18 radians per tick, each run from 1.6 × size
         * inward to 0.18 × size. right and up are unit-length and orthogonal, so dir normally has
         * length one.
         */
        private boolean renderImplosion(BufferBuilder buffer, Matrix4f matrix, Vec3 cam,
                                        Vec3 center, Basis basis, double size, float alpha, float t) {
            boolean wrote = false;
            for (int i = 0; i < 8; i++) {
                double a = Math.PI * 2.0D * i / 8.0D + t * 0.18D;
                Vec3 dir = basis.right.scale(Math.cos(a)).add(basis.up.scale(Math.sin(a)));
                if (dir.lengthSqr() < 0.001D) continue;
                dir = dir.normalize();
                Vec3 p0 = center.add(dir.scale(size * 1.60D));
                Vec3 p1 = center.add(dir.scale(size * 0.18D));
                wrote |= renderBeam(buffer, matrix, cam, p0, p1, size * 0.035D, alpha, true);
            }
            return wrote;
        }

        /**
         * Corner names give the sign along right, up and forward, in that order (0 is minus and 1
         * is plus), each at half the size from the center. Every face gets its own dark red shade:
         * top brightest, bottom darkest.
         */
        private boolean renderSolidCube(BufferBuilder buffer, Matrix4f matrix, Vec3 cam,
                                        Vec3 center, Basis basis, double size, float alpha, int index) {
            double s = size * 0.5D;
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

            // Mastered casts use a brighter base red.
            int cr = mastered ? 74 : 52;
            int cg = 0;
            int cb = 10;
            boolean wrote = false;
            wrote |= quad(buffer, matrix, cam, p001, p101, p111, p011, cr + 12, cg, cb + 4, alpha); // front
            wrote |= quad(buffer, matrix, cam, p100, p000, p010, p110, Math.max(8, cr - 18), cg, cb, alpha); // back
            wrote |= quad(buffer, matrix, cam, p000, p001, p011, p010, cr - 8, cg, cb, alpha); // left
            wrote |= quad(buffer, matrix, cam, p101, p100, p110, p111, cr + 4, cg, cb + 2, alpha); // right
            wrote |= quad(buffer, matrix, cam, p010, p011, p111, p110, cr + 18, cg, cb + 6, alpha); // top
            wrote |= quad(buffer, matrix, cam, p000, p100, p101, p001, Math.max(6, cr - 24), cg, Math.max(2, cb - 2), alpha); // bottom
            return wrote;
        }

        /**
         * Glyphs sit on the forward face (the one facing the owner) and on both side faces. The
         * 0.512 offset puts them just beyond the 0.5 half-size, so they lie in front of the face
         * surface. Offsets 11 and 23 are odd, so the side glyphs take the diagonal opposite to the
         * front glyph's.
         */
        private boolean renderFaceGlyphs(BufferBuilder buffer, Matrix4f matrix, Vec3 cam,
                                         Vec3 center, Basis basis, double size, float alpha, int index) {
            boolean wrote = false;
            wrote |= renderGlyph(buffer, matrix, cam, center.add(basis.forward.scale(size * 0.512D)),
                    basis.right, basis.up, size, alpha * 0.92F, index);
            wrote |= renderGlyph(buffer, matrix, cam, center.add(basis.right.scale(size * 0.512D)),
                    basis.forward.scale(-1.0D), basis.up, size, alpha * 0.72F, index + 11);
            wrote |= renderGlyph(buffer, matrix, cam, center.subtract(basis.right.scale(size * 0.512D)),
                    basis.forward, basis.up, size, alpha * 0.66F, index + 23);
            return wrote;
        }

        /**
         * Each glyph is a square outline of half-width 0.22 × size, a small cross, and one
         * diagonal. r and u are the face's in-plane axes.
         */
        private boolean renderGlyph(BufferBuilder buffer, Matrix4f matrix, Vec3 cam,
                                    Vec3 faceCenter, Vec3 r, Vec3 u, double size, float alpha, int index) {
            double outer = size * 0.22D;
            double inner = size * 0.082D;
            double mark = size * 0.15D;
            double w = size * 0.012D;
            boolean wrote = false;
            Vec3 a = faceCenter.add(r.scale(-outer)).add(u.scale(outer));
            Vec3 b = faceCenter.add(r.scale(outer)).add(u.scale(outer));
            Vec3 c = faceCenter.add(r.scale(outer)).add(u.scale(-outer));
            Vec3 d = faceCenter.add(r.scale(-outer)).add(u.scale(-outer));
            wrote |= renderBeam(buffer, matrix, cam, a, b, w, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, b, c, w, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, c, d, w, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, d, a, w, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, faceCenter.add(r.scale(-inner)), faceCenter.add(r.scale(inner)), w * 0.58D, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, faceCenter.add(u.scale(-inner)), faceCenter.add(u.scale(inner)), w * 0.58D, alpha, true);
            // An even index draws the lower-left to upper-right diagonal, and an odd index draws
            // the other one.
            if ((index & 1) == 0) {
                wrote |= renderBeam(buffer, matrix, cam, faceCenter.add(r.scale(-mark)).add(u.scale(-mark)), faceCenter.add(r.scale(mark)).add(u.scale(mark)), w * 0.40D, alpha * 0.70F, true);
            } else {
                wrote |= renderBeam(buffer, matrix, cam, faceCenter.add(r.scale(-mark)).add(u.scale(mark)), faceCenter.add(r.scale(mark)).add(u.scale(-mark)), w * 0.40D, alpha * 0.70F, true);
            }
            return wrote;
        }

        /**
         * The twelve edges go four along forward, four along up and four along right. Mastered
         * casts get thicker lines, and the non-hot frame is dimmed to 42% alpha.
         */
        private boolean renderWireCube(BufferBuilder buffer, Matrix4f matrix, Vec3 cam,
                                       Vec3 center, Basis basis, double size, float alpha, boolean hot) {
            double s = size * 0.5D;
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
            double w = size * (mastered ? 0.016D : 0.013D);
            float glow = hot ? alpha : alpha * 0.42F;
            boolean wrote = false;
            wrote |= edge(buffer, matrix, cam, p000, p001, w, glow);
            wrote |= edge(buffer, matrix, cam, p010, p011, w, glow);
            wrote |= edge(buffer, matrix, cam, p100, p101, w, glow);
            wrote |= edge(buffer, matrix, cam, p110, p111, w, glow);
            wrote |= edge(buffer, matrix, cam, p000, p010, w, glow);
            wrote |= edge(buffer, matrix, cam, p001, p011, w, glow);
            wrote |= edge(buffer, matrix, cam, p100, p110, w, glow);
            wrote |= edge(buffer, matrix, cam, p101, p111, w, glow);
            wrote |= edge(buffer, matrix, cam, p000, p100, w, glow);
            wrote |= edge(buffer, matrix, cam, p001, p101, w, glow);
            wrote |= edge(buffer, matrix, cam, p010, p110, w, glow);
            wrote |= edge(buffer, matrix, cam, p011, p111, w, glow);
            return wrote;
        }

        /**
         * A halo 3.2× wider at 28% alpha goes down first, then the thin core over it.
         */
        private boolean edge(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, double w, float alpha) {
            boolean wrote = renderBeam(buffer, matrix, cam, a, b, w * 3.2D, alpha * 0.28F, false);
            wrote |= renderBeam(buffer, matrix, cam, a, b, w, alpha, true);
            return wrote;
        }

        /**
         * Draws two crossed quads along the segment, the second 0.72× as wide and turned 90°, so
         * the beam shows from most angles. Both taper to 34% width at the end point. Segments
         * shorter than about 0.032 are skipped and return false. Core beams are hot red-orange;
         * halo beams are deep red.
         */
        private boolean renderBeam(BufferBuilder buffer, Matrix4f matrix, Vec3 cam,
                                   Vec3 start, Vec3 end, double width, float alpha, boolean core) {
            Vec3 dir = end.subtract(start);
            if (dir.lengthSqr() < 0.001D) return false;
            dir = dir.normalize();
            Vec3 ref = Math.abs(dir.y) > 0.92D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
            Vec3 side = dir.cross(ref);
            if (side.lengthSqr() < 0.001D) side = new Vec3(1.0D, 0.0D, 0.0D);
            side = side.normalize().scale(width);
            Vec3 side2 = dir.cross(side.normalize());
            if (side2.lengthSqr() < 0.001D) side2 = new Vec3(0.0D, 1.0D, 0.0D);
            side2 = side2.normalize().scale(width * 0.72D);

            if (core) {
                boolean wrote = quad(buffer, matrix, cam, start.add(side), end.add(side.scale(0.34D)), end.subtract(side.scale(0.34D)), start.subtract(side), 255, 20, 16, alpha);
                wrote |= quad(buffer, matrix, cam, start.add(side2), end.add(side2.scale(0.34D)), end.subtract(side2.scale(0.34D)), start.subtract(side2), 255, 76, 42, alpha * 0.88F);
                return wrote;
            }
            boolean wrote = quad(buffer, matrix, cam, start.add(side), end.add(side.scale(0.34D)), end.subtract(side.scale(0.34D)), start.subtract(side), 150, 0, 12, alpha * 0.86F);
            wrote |= quad(buffer, matrix, cam, start.add(side2), end.add(side2.scale(0.34D)), end.subtract(side2.scale(0.34D)), start.subtract(side2), 38, 0, 14, alpha * 0.64F);
            return wrote;
        }

        /**
         * Splits the quad into triangles a-b-c and a-c-d. Alpha is truncated to 0..255, so alpha
         * 0.5 gives 127 and alpha 0.003 gives 0. At 0 nothing is written and false is returned.
         */
        private boolean quad(BufferBuilder buffer, Matrix4f matrix, Vec3 cam,
                             Vec3 a, Vec3 b, Vec3 c, Vec3 d, int r, int g, int bl, float alpha) {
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
         * The camera position is subtracted in double precision before the cast to float, which
         * keeps float precision at large world coordinates.
         */
        private void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 p, int r, int g, int b, int a) {
            buffer.addVertex(matrix, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                    .setColor(r, g, b, a);
        }

        /**
         * Three unit axes of the cube's spinning frame.
         */
        private record Basis(Vec3 forward, Vec3 right, Vec3 up) {
        }
    }
}
