/*
 * Plays a client-side barrage effect: a grid of spinning portal rings behind a caster, cubes
 * flying on curved paths from those portals to a target, and a field of background stars. play()
 * stores one Barrage per caster id in a shared concurrent map. The client tick ages each barrage
 * and drops it once its life is over. At the after-particles render stage, every live barrage
 * recomputes its whole scene from age plus partial tick and writes triangles into one
 * position-colour buffer, which is then drawn with additive blending. Draw must open the buffer
 * and set render state before any writes, and must restore that state afterwards.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.net.msg.MichaelLataibBarrageVfxPayload;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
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

public final class MichaelLataibBarrageVfxClient {

    /**
     * Keyed by caster id, so a new cast from the same caster replaces that caster's running
     * barrage. The concurrent map lets tick() remove entries through its iterator while render()
     * reads the values.
     */
    private static final Map<Integer, Barrage> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Set before the listeners are added, so later calls to init() return at once and the two
     * listeners are registered only once.
     */
    private static boolean initialized;

    private MichaelLataibBarrageVfxClient() {}

    /**
     * Called from play(), so the first payload that arrives registers the tick and render
     * listeners.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(MichaelLataibBarrageVfxClient::tick);
        NeoForge.EVENT_BUS.addListener(MichaelLataibBarrageVfxClient::render);
    }

    public static void play(MichaelLataibBarrageVfxPayload payload) {
        init();
        ACTIVE.put(payload.casterId(), new Barrage(payload));
        // Caps the map at 16 barrages by removing whichever key the key-set iterator yields first.
        // That order comes from the hash map's layout, not from insertion order.
        while (ACTIVE.size() > 16) {
            Integer key = ACTIVE.keySet().iterator().next();
            ACTIVE.remove(key);
        }
    }

    /**
     * Runs once per client tick. A barrage added with age 0 is removed on the tick its age reaches
     * life + 1, so one with life 420 survives 420 tick updates.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, for example after leaving a world, every pending barrage is
        // dropped.
        if (mc.level == null) { ACTIVE.clear(); return; }

        Iterator<Map.Entry<Integer, Barrage>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Barrage barrage = iterator.next().getValue();
            barrage.age++;
            if (barrage.age > barrage.life) iterator.remove();
        }
    }

    private static void render(RenderLevelStageEvent event) {
        // The event fires for several stages; drawing only at AFTER_PARTICLES puts the effect once
        // per frame, after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || ACTIVE.isEmpty()) return;

        // Every world position is turned into a camera-relative one before it is drawn. ribbon()
        // relies on this: it treats the origin as the camera.
        Vec3 cam = Draw.camera();
        Matrix4f matrix = event.getPoseStack().last().pose();
        // Fraction of the current tick, added to age so motion is smooth between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // begin() changes global render state. The finish() call below must run on every path from
        // here, even when nothing was written, so the state is restored.
        BufferBuilder buffer = Draw.begin();
        boolean wrote = false;
        for (Barrage barrage : ACTIVE.values()) {
            wrote |= barrage.render(mc, buffer, matrix, cam, partial);
        }
        // Every barrage is written into one buffer, so the whole effect is drawn in a single call.
        Draw.finish(buffer, wrote);
    }

    /**
     * One cast's effect. Apart from age, every value is fixed when the barrage is built. All
     * randomness comes from hash(seed, salt), so each frame recomputes the same layout for the
     * same time.
     */
    private static final class Barrage {
        /**
         * 28 portals times 7 lanes gives 196 cube slots in renderBlocks().
         */
        private static final int PORTAL_COUNT = 28;
        private static final int BLOCKS_PER_PORTAL = 7;

        private final int casterId;
        private final int targetId;
        private final Vec3 origin;
        /**
         * Second point from the payload. It is used as the target whenever no target entity is
         * found, and it also sets the locked aim.
         */
        private final Vec3 fallback;
        /**
         * Computed once from origin toward fallback, so the portal grid and the star field keep
         * their orientation even when the target entity moves.
         */
        private final Basis lockedBasis;
        private final float radius;
        private final int life;
        private final long seed;
        private int age;

        private Barrage(MichaelLataibBarrageVfxPayload payload) {
            this.casterId = payload.casterId();
            this.targetId = payload.targetId();
            this.origin = new Vec3(payload.x(), payload.y(), payload.z());
            this.fallback = new Vec3(payload.x2(), payload.y2(), payload.z2());

            Vec3 initialAim = fallback.subtract(origin);
            // If the fallback point lies on the origin (squared length under 0.001), the aim
            // defaults to +z so normalize() gets a non-zero vector.
            if (initialAim.lengthSqr() < 0.001D) initialAim = new Vec3(0, 0, 1);
            this.lockedBasis = Draw.basis(initialAim.normalize());

            // The payload is clamped from below: radius is at least 7 and duration at least 420
            // ticks. A payload duration of 200 becomes a life of 420.
            this.radius = Math.max(7.0F, payload.radius());
            this.life = Math.max(420, payload.duration());
            this.seed = payload.seed();
        }

        /**
         * Returns true if any of the three layers added geometry; the caller uses this to decide
         * whether to build the buffer.
         */
        private boolean render(Minecraft mc, BufferBuilder buffer, Matrix4f matrix, Vec3 cam, float partial) {
            // An id of -1, or an entity the client level cannot find, both lead to the fallback
            // point as target.
            Entity target = targetId == -1 ? null : mc.level.getEntity(targetId);
            Vec3 casterWorld = origin;
            // Aims at 0.58 of the entity's bounding-box height above its interpolated feet
            // position.
            Vec3 targetWorld = target == null ? fallback : Draw.entityCenter(target, partial, 0.58D);
            Basis worldBasis = lockedBasis;

            Vec3 casterPos = Draw.rel(casterWorld, cam);
            Vec3 targetPos = Draw.rel(targetWorld, cam);
            float t = age + partial;

            // Fades in over the first 12 ticks and out over the last 26. With life 420 and t =
            // 407, (420 - 407) / 26 = 0.5, smooth(0.5) = 0.5, so alpha is 0.5 once fully appeared.
            // Past life, the clamp gives 0 and nothing is drawn.
            float appear = Draw.smooth(Math.min(1.0F, t / 12.0F));
            float vanish = Draw.smooth(Math.min(1.0F, (life - t) / 26.0F));
            float alpha = appear * vanish;
            if (alpha <= 0.002F) return false;

            boolean wrote = false;
            wrote |= renderPortals(buffer, matrix, casterPos, targetPos, worldBasis, t, alpha);
            wrote |= renderBlocks(buffer, matrix, casterPos, targetPos, worldBasis, t, alpha);
            wrote |= renderVoidStars(buffer, matrix, casterPos, worldBasis, t, alpha);
            return wrote;
        }

        /**
         * Portals appear one after another, 0.42 ticks apart, each fading in over 9 ticks. Portal
         * 27 starts at t = 11.34 and is fully visible at t = 20.34.
         */
        private boolean renderPortals(BufferBuilder buffer, Matrix4f matrix, Vec3 caster, Vec3 target, Basis basis,
                                      float t, float alpha) {
            boolean wrote = false;
            for (int i = 0; i < PORTAL_COUNT; i++) {
                // Recomputed from index and time on every call. renderBlocks() calls it with the
                // same arguments, so cubes leave exactly the rim drawn here.
                Portal portal = portal(i, caster, target, basis, t);
                float born = Draw.smooth(Math.min(1.0F, (t - i * 0.42F) / 9.0F));
                if (born <= 0.001F) continue;

                float a = alpha * born;

                wrote |= Draw.portalRim(buffer, matrix, portal.pos(), portal.normal(),
                        portal.side(), portal.up(), portal.radius(), seed, i, t, a);
                wrote |= Draw.portalVoidSparkles(buffer, matrix, portal.pos(), portal.normal(),
                        portal.side(), portal.up(), portal.radius(), seed, i, t, a);
            }
            return wrote;
        }

        /**
         * Index i maps to portal i % 28 and lane i / 28 (0 to 6), so each portal launches seven
         * cubes on their own schedules. For example, i = 59 gives portal 3, lane 2.
         */
        private boolean renderBlocks(BufferBuilder buffer, Matrix4f matrix, Vec3 caster, Vec3 target, Basis basis,
                                     float t, float alpha) {
            boolean wrote = false;
            int total = PORTAL_COUNT * BLOCKS_PER_PORTAL;

            for (int i = 0; i < total; i++) {
                int portalIndex = i % PORTAL_COUNT;
                int lane = i / PORTAL_COUNT;
                Portal portal = portal(portalIndex, caster, target, basis, t);

                // Four independent values in [0, 1) per cube, taken from separate salt ranges.
                // They drive timing, spread, size, spin, shape kind and colour.
                float h0 = Draw.hash(seed, 8000 + i * 37);
                float h1 = Draw.hash(seed, 9000 + i * 41);
                float h2 = Draw.hash(seed, 10000 + i * 43);
                float h3 = Draw.hash(seed, 11000 + i * 47);

                // Каждый куб выходит из своего портала, летит к цели и гаснет; затем цикл повторяется.
                float cycle = 34.0F + h1 * 13.0F;
                // Time of the first launch. With portal 3, lane 2 and h0 = 0.5, that is 3.9 + 9.3
                // + 4.5 = 17.7 ticks; before then the cube is skipped.
                float offset = portalIndex * 1.30F + lane * 4.65F + h0 * 9.0F;
                if (t < offset) continue;
                // Phase inside a repeating cycle of 34 to 47 ticks.
                float local = (t - offset) % cycle;

                float launchWindow = 25.0F + h2 * 5.0F;
                // The flight takes 25 to just under 30 ticks. Because the cycle is at least 34
                // ticks, each cube stays hidden for more than 4 ticks before it relaunches.
                if (local > launchWindow) continue;

                // progress eases position along the path, born fades the cube in over 3 ticks, and
                // fade fades it out over the last 6 ticks of the flight. With launchWindow 27 and
                // local 24, fade = smooth(3 / 6) = 0.5.
                float progress = Draw.smooth(Math.min(1.0F, local / launchWindow));
                float born = Draw.smooth(Math.min(1.0F, local / 3.0F));
                float fade = Draw.smooth(Math.min(1.0F, (launchWindow - local) / 6.0F));
                float live = alpha * born * fade;
                if (live <= 0.002F) continue;

                // Spreads the launch points across the portal disk: up to ±0.39 of the radius
                // along side and ±0.36 along up.
                Vec3 scatter = portal.side().scale((h0 - 0.5D) * portal.radius() * 0.78D)
                        .add(portal.up().scale((h1 - 0.5D) * portal.radius() * 0.72D));
                // Starts 0.22 units in front of the portal, along its normal toward the target.
                Vec3 start = portal.pos().add(portal.normal().scale(0.22D)).add(scatter);
                // Lands within ±0.9 units to either side of the target and ±1.325 units above or
                // below it.
                Vec3 end = target.add(basis.right.scale((h0 - 0.5D) * 1.8D))
                        .add(basis.up.scale((h1 - 0.5D) * 2.65D));

                // Control point 46% of the way from caster to target. It is shifted sideways by
                // portal index around 13.5, the middle of 0 to 27, so the paths fan out. It is
                // raised by a base lift plus an arc that peaks at progress 0.5 through
                // sin(progress * π).
                Vec3 mid = caster.lerp(target, 0.46D)
                        .add(basis.right.scale((portalIndex - 13.5D) * 0.12D + (h0 - 0.5D) * 1.6D))
                        .add(basis.up.scale(0.90D + h2 * 2.35D + Math.sin(progress * Math.PI) * (0.85D + h3 * 1.20D)));

                // Quadratic Bézier by repeated interpolation: start to mid, mid to end, then
                // between those two at the same progress.
                Vec3 a0 = start.lerp(mid, progress);
                Vec3 a1 = mid.lerp(end, progress);
                Vec3 pos = a0.lerp(a1, progress);

                // The same curve sampled slightly earlier gives the direction of travel for
                // orientation and the trail. At progress 0 both samples coincide, and the portal
                // normal is used instead.
                float prevP = Math.max(0.0F, progress - 0.042F);
                Vec3 prevPos = start.lerp(mid, prevP).lerp(mid.lerp(end, prevP), prevP);
                Vec3 dir = pos.subtract(prevPos);
                if (dir.lengthSqr() < 0.001D) dir = portal.normal();
                dir = dir.normalize();

                // Edge size ranges from 0.28 to 0.72 before each shape's own scale is applied.
                float size = 0.28F + h2 * 0.44F;
                Basis blockBasis = Draw.spinningBasis(dir, basis, t * (0.13D + h3 * 0.09D) + i * 0.73D);
                // Shape variant from 0 to 4. For i = 59 with h3 = 0.35, (59 + 3) % 5 = 2, which
                // picks a cluster.
                int kind = (i + (int) (h3 * 10.0F)) % 5;

                int violetR = 112 + (int) (h0 * 68.0F);
                int violetG = 24 + (int) (h1 * 34.0F);
                int violetB = 196 + (int) (h2 * 58.0F);
                int pinkR = 206 + (int) (h3 * 49.0F);
                int pinkG = 42 + (int) (h0 * 36.0F);
                int blueR = 82 + (int) (h1 * 42.0F);
                int blueG = 86 + (int) (h2 * 46.0F);

                // A thin streak from the earlier sample to the current position traces the motion.
                wrote |= Draw.afterImage(buffer, matrix, prevPos, pos, size * 0.055F, 150, 28, 225, live * 0.38F);
                // Small glint just behind the launch point, on the portal face.
                wrote |= Draw.star(buffer, matrix, start.subtract(portal.normal().scale(0.06D)), 0.020F + h2 * 0.040F, 255, 70, 255, live * 0.72F);

                // Разные варианты блоков.
                if (kind == 0) {
                    wrote |= Draw.blockCube(buffer, matrix, pos, blockBasis, size * 1.28F, violetR, violetG, violetB, live * 0.90F);
                    wrote |= Draw.wireCube(buffer, matrix, pos.add(dir.scale(size * 0.06D)), blockBasis, size * 1.45F, 236, 54, 255, live * 0.68F);
                } else if (kind == 1) {
                    wrote |= Draw.rectBlock(buffer, matrix, pos, blockBasis, size * 0.88F, size * 1.85F, pinkR, pinkG, 255, live * 0.88F);
                    wrote |= Draw.wireCube(buffer, matrix, pos, blockBasis, size * 1.18F, blueR, blueG, 255, live * 0.58F);
                } else if (kind == 2) {
                    // violetR and pinkR are passed as blockCluster's gray and purple channels.
                    wrote |= Draw.blockCluster(buffer, matrix, pos, blockBasis, size, violetR, pinkR, live * 0.84F, seed, i);
                } else if (kind == 3) {
                    wrote |= Draw.blockCube(buffer, matrix, pos, blockBasis, size * 1.72F, 92 + (int) (h0 * 36.0F), 20 + (int) (h1 * 28.0F), 176 + (int) (h2 * 66.0F), live * 0.80F);
                    wrote |= Draw.star(buffer, matrix, pos.add(dir.scale(size * 0.55D)), size * 0.22F, 255, 66, 248, live * 0.80F);
                } else {
                    wrote |= Draw.shardBlock(buffer, matrix, pos, dir, blockBasis, size * 2.10F, size * 0.80F, pinkR, pinkG, 255, live * 0.88F);
                    wrote |= Draw.wireCube(buffer, matrix, pos.subtract(dir.scale(size * 0.20D)), blockBasis, size * 0.88F, 232, 62, 255, live * 0.52F);
                }

                // In the last 16% of the flight, dust appears at the landing point and fades as
                // impact rises. At progress 0.92, impact = smooth(0.08 / 0.16) = 0.5, so the dust
                // has half of live.
                if (progress > 0.84F) {
                    float impact = Draw.smooth(Math.min(1.0F, (progress - 0.84F) / 0.16F));
                    float ia = live * (1.0F - impact);
                    wrote |= Draw.portalImpactDust(buffer, matrix, end, basis, size, seed, i, ia);
                }
            }
            return wrote;
        }

        /**
         * 160 stars fixed behind the caster in the locked frame. They spread sideways by at least
         * ±12 units (max(24, radius * 2.35) / 2), from -1.4 to 11.35 units up, and 5.2 to 16.05
         * units back.
         */
        private boolean renderVoidStars(BufferBuilder buffer, Matrix4f matrix, Vec3 caster, Basis basis, float t, float alpha) {
            boolean wrote = false;
            for (int i = 0; i < 160; i++) {
                float h0 = Draw.hash(seed, 30000 + i * 13);
                float h1 = Draw.hash(seed, 31000 + i * 17);
                float h2 = Draw.hash(seed, 32000 + i * 19);

                double side = (h0 - 0.5D) * Math.max(24.0D, radius * 2.35D);
                double up = -1.40D + h1 * 12.75D;
                double back = 5.20D + h2 * 10.85D;
                Vec3 p = caster.subtract(basis.forward.scale(back))
                        .add(basis.right.scale(side))
                        .add(basis.up.scale(up));

                // Ranges from -0.08 to 1.0. Near the bottom of the sine the alpha drops to or
                // below zero, and star() skips the star, which makes it blink out briefly.
                float twinkle = 0.46F + 0.54F * Mth.sin(t * (0.10F + h0 * 0.06F) + i * 1.73F);
                // Stars are tinted in three groups by i % 3; blue is always full.
                int r = i % 3 == 0 ? 236 : (i % 3 == 1 ? 134 : 255);
                int g = i % 3 == 0 ? 46 : (i % 3 == 1 ? 88 : 72);
                int b = 255;
                wrote |= Draw.star(buffer, matrix, p, 0.012F + h2 * 0.032F, r, g, b, alpha * 0.25F * twinkle);
            }
            return wrote;
        }

        /**
         * Places portal i on a fixed grid behind the caster. row = i % 7 picks one of seven
         * positions across, centred on row 3, and col = i / 7 (0 to 3 for 28 portals) raises each
         * band and pushes it further back. For example, i = 10 gives row 3 and col 1, so it is
         * centred sideways in the second band.
         */
        private Portal portal(int i, Vec3 caster, Vec3 target, Basis basis, float t) {
            float h0 = Draw.hash(seed, 100 + i * 71);
            float h1 = Draw.hash(seed, 200 + i * 79);
            float h2 = Draw.hash(seed, 300 + i * 83);

            double row = i % 7;
            double col = i / 7;

            // Фиксированная сетка порталов: семь портальных «слотов» в ширину,
            // несколько высот и несколько планов глубины. Кубы вылетают из этих завихрений.
            double sideSpacing = 3.70D + radius * 0.145D;
            // Spacing grows with radius. At the minimum radius of 7 it is 4.715 across, 3.305 up
            // and 1.865 deep per band.
            double heightSpacing = 2.85D + radius * 0.065D;
            double depthSpacing = 1.55D + radius * 0.045D;

            double side = (row - 3.0D) * sideSpacing + (h0 - 0.5D) * 1.35D;
            // Even indices sit 0.72 higher and odd ones 0.28 lower, so neighbours stagger
            // vertically.
            double height = -0.48D + col * heightSpacing + ((i & 1) == 0 ? 0.72D : -0.28D) + (h1 - 0.5D) * 0.85D;
            double back = 5.60D + h2 * 4.85D + col * depthSpacing;

            Vec3 pos = caster.subtract(basis.forward.scale(back))
                    .add(basis.right.scale(side))
                    .add(basis.up.scale(height));
            // Each portal faces the current target, recomputed every frame, so the rims turn to
            // follow a moving entity while the grid itself stays locked.
            Vec3 normal = target.subtract(pos);
            if (normal.lengthSqr() < 0.001D) normal = basis.forward;
            normal = normal.normalize();

            Basis portalBasis = Draw.basis(normal);
            // Rotates the rim's in-plane axes around the normal. The start angle is random in [0,
            // 2π), and even and odd portals spin in opposite directions.
            double spin = h0 * 6.2831855F + t * (0.010D + h1 * 0.020D) * ((i & 1) == 0 ? 1.0D : -1.0D);
            Vec3 sideAxis = portalBasis.right.scale(Math.cos(spin)).add(portalBasis.up.scale(Math.sin(spin))).normalize();
            // Completes a right-angled frame in the portal plane, so the rim circles lie flat in
            // it.
            Vec3 upAxis = sideAxis.cross(normal).normalize();
            // Base radius is 0.56 to 1.08, plus a slow ±0.025 breathing.
            double portalRadius = 0.56D + h2 * 0.52D + Math.sin(t * (0.055D + h1 * 0.025D) + i) * 0.025D;

            return new Portal(pos, normal, sideAxis, upAxis, portalRadius);
        }
    }

    /**
     * Portal centre, facing direction, two in-plane axes for drawing circles, and rim radius.
     */
    private record Portal(Vec3 pos, Vec3 normal, Vec3 side, Vec3 up, double radius) {}
    /**
     * Right-angled frame of unit vectors used to orient shapes.
     */
    private record Basis(Vec3 forward, Vec3 right, Vec3 up) {}

    /**
     * Render-state handling and geometry helpers. Each shape method returns whether it added any
     * triangles, and every vertex goes through tri().
     */
    private static final class Draw {
        /**
         * Additive blending (source alpha, one) makes overlapping glows brighten. Culling is off
         * so triangles show from either side regardless of winding. Depth testing stays on so the
         * world hides the effect, but depth writes are off so translucent layers do not hide each
         * other.
         */
        public static BufferBuilder begin() {
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            return Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        }

        /**
         * Undoes each state change made by begin(). It builds and draws only when something was
         * written.
         */
        public static void finish(BufferBuilder buffer, boolean wrote) {
            if (wrote) {
                // An IllegalStateException from building or drawing is dropped, so the state
                // restoration below still runs.
                try { BufferUploader.drawWithShader(buffer.buildOrThrow()); } catch (IllegalStateException ignored) {}
            }
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }

        public static Vec3 camera() {
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            return camera.getPosition();
        }

        public static Vec3 entityCenter(Entity entity, float partial, double heightScale) {
            return entity.getPosition(partial).add(0, entity.getBbHeight() * heightScale, 0);
        }

        public static Vec3 rel(Vec3 p, Vec3 cam) { return p.subtract(cam); }

        /**
         * Smoothstep 3x² − 2x³ after clamping to [0, 1]. 0.5 maps to 0.5 and 0.25 maps to 0.15625,
         * easing both ends.
         */
        public static float smooth(float x) {
            x = Mth.clamp(x, 0.0F, 1.0F);
            return x * x * (3.0F - 2.0F * x);
        }

        /**
         * Deterministic mixing of seed and salt into a float in [0, 1). The same pair always gives
         * the same value, which keeps every frame consistent.
         */
        public static float hash(long seed, int salt) {
            // salt is widened to long before the multiply, and the product wraps modulo 2^64.
            long x = seed + salt * 0x9E3779B97F4A7C15L;
            x ^= (x >>> 30);
            x *= 0xBF58476D1CE4E5B9L;
            x ^= (x >>> 27);
            x *= 0x94D049BB133111EBL;
            x ^= (x >>> 31);
            // Keeps the low 24 bits and divides by 2^24, so the largest result is (2^24 − 1) /
            // 2^24, which is below 1.
            return (x & 0xFFFFFFL) / 16777216.0F;
        }

        /**
         * Builds a frame from a forward vector using cross products. When forward is nearly
         * vertical (|y| > 0.92), the reference axis is x instead of y, so the cross product does
         * not collapse.
         */
        public static Basis basis(Vec3 forward) {
            if (forward.lengthSqr() < 0.001D) forward = new Vec3(0, 0, 1);
            forward = forward.normalize();
            Vec3 ref = Math.abs(forward.y) > 0.92D ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            Vec3 right = forward.cross(ref);
            if (right.lengthSqr() < 0.001D) right = new Vec3(1, 0, 0);
            right = right.normalize();
            Vec3 up = right.cross(forward);
            if (up.lengthSqr() < 0.001D) up = new Vec3(0, 1, 0);
            up = up.normalize();
            return new Basis(forward, right, up);
        }

        /**
         * Takes the frame for forward and rotates its right axis by angle around forward. up is
         * then recomputed, with the fallback frame's up used if the cross product degenerates.
         */
        public static Basis spinningBasis(Vec3 forward, Basis fallback, double angle) {
            Basis base = basis(forward);
            Vec3 right = base.right.scale(Math.cos(angle)).add(base.up.scale(Math.sin(angle))).normalize();
            Vec3 up = right.cross(base.forward);
            if (up.lengthSqr() < 0.001D) up = fallback.up;
            up = up.normalize();
            return new Basis(base.forward, right, up);
        }

        /**
         * Seven stacked rim layers of 76 ribbon segments each, at 0.84 to 1.11 times the radius.
         * Width, alpha and brightness grow outward. Three thin outer rings are added after them.
         */
        public static boolean portalRim(BufferBuilder buffer, Matrix4f matrix, Vec3 c, Vec3 normal,
                                        Vec3 side, Vec3 up, double radius, long seed, int portal, float time, float alpha) {
            if (alpha <= 0.001F) return false;
            boolean wrote = false;
            int segments = 76;
            for (int layer = 0; layer < 7; layer++) {
                double layerBase = radius * (0.84D + layer * 0.045D);
                float width = 0.018F + layer * 0.006F;
                float la = alpha * (0.34F + layer * 0.055F);
                int r = layer < 2 ? 130 : (layer < 5 ? 190 : 255);
                int g = layer < 2 ? 16 : (layer < 5 ? 36 : 78);
                int b = 255;
                for (int s = 0; s < segments; s++) {
                    // One hash per segment decides its gap, wobble speed and size, alpha, and
                    // depth jitter.
                    float hs = hash(seed, portal * 4000 + layer * 541 + s * 17);
                    if (hs < 0.07F && layer < 3) continue; // частичные разрывы только во внутренних слоях
                    // Radial wobble at each end of the segment, between about 0.02 and 0.07 units,
                    // animated over time.
                    double wobble0 = Math.sin(time * (0.060D + hs * 0.035D) + s * 0.79D + portal) * (0.020D + hs * 0.050D);
                    double wobble1 = Math.sin(time * (0.064D + hs * 0.035D) + (s + 1) * 0.79D + portal) * (0.020D + hs * 0.050D);
                    double a0 = s * 6.2831855F / segments;
                    double a1 = (s + 1) * 6.2831855F / segments;
                    // A point on the circle in the side/up plane, pushed up to ±0.0175 along the
                    // normal, so the layers do not lie perfectly flat.
                    Vec3 start = c.add(side.scale(Math.cos(a0) * (layerBase + wobble0))).add(up.scale(Math.sin(a0) * (layerBase + wobble0)))
                            .add(normal.scale((hs - 0.5D) * 0.035D));
                    Vec3 end = c.add(side.scale(Math.cos(a1) * (layerBase + wobble1))).add(up.scale(Math.sin(a1) * (layerBase + wobble1)))
                            .add(normal.scale((hash(seed, portal * 4100 + layer * 557 + s * 19) - 0.5D) * 0.035D));
                    wrote |= Draw.ribbon(buffer, matrix, start, end, width, r, g, b, la * (0.70F + hs * 0.30F));
                }
            }
            // три тонких внешних кольца чуть позади кромки
            for (int layer = 0; layer < 3; layer++) {
                // Radius is 1.07 to 1.22 times the portal radius with a small pulse. Each ring
                // sits slightly behind the rim along the negative normal.
                double r0 = radius * (1.07D + layer * 0.075D + Math.sin(time * 0.035D + portal + layer) * 0.025D);
                wrote |= Draw.ring(buffer, matrix, c.add(normal.scale(-0.02D - layer * 0.010D)), side, up,
                        r0, 0.006F + layer * 0.004F, layer == 0 ? 255 : 166, layer == 0 ? 62 : 30, 255,
                        alpha * (0.28F - layer * 0.045F), 88);
            }
            return wrote;
        }

        /**
         * Thirteen twinkling points inside the portal disk. Taking sqrt(h1) for the distance
         * spreads them evenly over the disk's area rather than crowding the centre, up to 0.68 of
         * the radius. Even and odd points orbit in opposite directions.
         */
        public static boolean portalVoidSparkles(BufferBuilder buffer, Matrix4f matrix, Vec3 c, Vec3 normal,
                                                 Vec3 side, Vec3 up, double radius, long seed, int portal, float time, float alpha) {
            boolean wrote = false;
            for (int i = 0; i < 13; i++) {
                float h0 = hash(seed, portal * 2000 + i * 61);
                float h1 = hash(seed, portal * 2100 + i * 67);
                double a = h0 * 6.2831855F + time * (0.018D + h1 * 0.025D) * ((i & 1) == 0 ? 1.0D : -1.0D);
                double d = Math.sqrt(h1) * radius * 0.68D;
                Vec3 p = c.add(side.scale(Math.cos(a) * d)).add(up.scale(Math.sin(a) * d))
                        .add(normal.scale((hash(seed, portal * 2200 + i * 71) - 0.5D) * 0.10D));
                float twinkle = 0.50F + 0.50F * Mth.sin(time * (0.14F + h0 * 0.08F) + i);
                wrote |= Draw.star(buffer, matrix, p, 0.012F + h1 * 0.036F,
                        i % 3 == 0 ? 255 : 152, i % 3 == 0 ? 68 : 82, 255, alpha * 0.50F * twinkle);
            }
            return wrote;
        }

        /**
         * Twelve small cubes with glints, scattered in the basis's right/up plane at 0.7 to 2.7
         * times size from the centre.
         */
        public static boolean portalImpactDust(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Basis basis,
                                               float size, long seed, int index, float alpha) {
            if (alpha <= 0.001F) return false;
            boolean wrote = false;
            for (int i = 0; i < 12; i++) {
                float h0 = hash(seed, index * 2600 + i * 53);
                float h1 = hash(seed, index * 2700 + i * 59);
                double a = h0 * 6.2831855F;
                double r = size * (0.70D + h1 * 2.0D);
                Vec3 p = center.add(basis.right.scale(Math.cos(a) * r)).add(basis.up.scale(Math.sin(a) * r));
                wrote |= Draw.blockCube(buffer, matrix, p, basis, size * (0.18F + h1 * 0.22F), 126, 38, 192, alpha * (0.40F + h0 * 0.35F));
                wrote |= Draw.star(buffer, matrix, p.add(basis.forward.scale(0.05D)), size * (0.08F + h0 * 0.12F), i % 2 == 0 ? 255 : 150, i % 2 == 0 ? 66 : 88, 255, alpha * 0.50F);
            }
            return wrote;
        }

        /**
         * Approximates a circle in the side/up plane with segments straight ribbons.
         */
        public static boolean ring(BufferBuilder buffer, Matrix4f matrix, Vec3 c, Vec3 side, Vec3 up, double radius,
                                   float width, int r, int g, int blue, float alpha, int segments) {
            if (alpha <= 0.001F) return false;
            boolean wrote = false;
            for (int i = 0; i < segments; i++) {
                double a0 = i * 6.2831855F / segments;
                double a1 = (i + 1) * 6.2831855F / segments;
                Vec3 p0 = c.add(side.scale(Math.cos(a0) * radius)).add(up.scale(Math.sin(a0) * radius));
                Vec3 p1 = c.add(side.scale(Math.cos(a1) * radius)).add(up.scale(Math.sin(a1) * radius));
                wrote |= Draw.ribbon(buffer, matrix, p0, p1, width, r, g, blue, alpha);
            }
            return wrote;
        }

        public static boolean afterImage(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, float width,
                                         int r, int g, int blue, float alpha) {
            if (alpha <= 0.001F) return false;
            return ribbon(buffer, matrix, a, b, width, r, g, blue, alpha);
        }

        /**
         * Camera-facing strip. Coordinates are camera-relative, so the negated midpoint points
         * toward the camera. Crossing the line direction with that vector gives a side offset
         * across the view, so the strip is seen face-on. If the line points at the camera, world
         * up and then x are used instead. Segments shorter than 0.01 units are skipped.
         */
        public static boolean ribbon(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, float width,
                                     int r, int g, int blue, float alpha) {
            if (alpha <= 0.001F || a.distanceToSqr(b) <= 0.0001D) return false;
            Vec3 mid = a.add(b).scale(0.5D);
            Vec3 toCam = mid.scale(-1.0D);
            Vec3 dir = b.subtract(a).normalize();
            Vec3 side = dir.cross(toCam);
            if (side.lengthSqr() < 0.0001D) side = dir.cross(new Vec3(0, 1, 0));
            if (side.lengthSqr() < 0.0001D) side = new Vec3(1, 0, 0);
            side = side.normalize().scale(width);
            // Corners lie ±width from the line, so the strip is 2 * width wide.
            Vec3 p0 = a.add(side), p1 = b.add(side), p2 = b.subtract(side), p3 = a.subtract(side);
            Draw.tri(buffer, matrix, p0, p1, p2, r, g, blue, alpha);
            Draw.tri(buffer, matrix, p2, p3, p0, r, g, blue, alpha);
            return true;
        }

        /**
         * Four thin spikes along ±x and ±y, each meeting a point 0.35 * size toward +z, plus a
         * fainter diamond core. It is aligned to the world axes rather than to the camera.
         */
        public static boolean star(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float size,
                                   int r, int g, int blue, float alpha) {
            if (alpha <= 0.001F) return false;
            Vec3 right = new Vec3(size, 0, 0), up = new Vec3(0, size, 0), f = new Vec3(0, 0, size * 0.35D);
            Draw.tri(buffer, matrix, center.add(up), center.add(right.scale(0.22D)), center.add(f), r, g, blue, alpha);
            Draw.tri(buffer, matrix, center.add(right), center.add(up.scale(-0.22D)), center.add(f), r, g, blue, alpha);
            Draw.tri(buffer, matrix, center.add(up.scale(-1.0D)), center.add(right.scale(-0.22D)), center.add(f), r, g, blue, alpha);
            Draw.tri(buffer, matrix, center.add(right.scale(-1.0D)), center.add(up.scale(0.22D)), center.add(f), r, g, blue, alpha);
            Draw.tri(buffer, matrix, center.add(up.scale(0.45D)), center.add(right.scale(0.45D)), center.add(up.scale(-0.45D)), r, g, blue, alpha * 0.42F);
            Draw.tri(buffer, matrix, center.add(up.scale(-0.45D)), center.add(right.scale(-0.45D)), center.add(up.scale(0.45D)), r, g, blue, alpha * 0.42F);
            return true;
        }


        /**
         * A central cube with four smaller ones offset within ±0.475 * size along each axis. The
         * centre's channels are gray, gray − 8 and gray + 8. The small cubes use purple as their
         * blue channel and at least 20 for red.
         */
        public static boolean blockCluster(BufferBuilder buffer, Matrix4f matrix, Vec3 c, Basis basis, float size,
                                           int gray, int purple, float alpha, long seed, int index) {
            boolean wrote = false;
            wrote |= blockCube(buffer, matrix, c, basis, size * 0.92F, gray, gray - 8, gray + 8, alpha);
            for (int i = 0; i < 4; i++) {
                float h0 = hash(seed, index * 120 + i * 17);
                float h1 = hash(seed, index * 130 + i * 19);
                float h2 = hash(seed, index * 140 + i * 23);
                Vec3 off = basis.right.scale((h0 - 0.5D) * size * 0.95D)
                        .add(basis.up.scale((h1 - 0.5D) * size * 0.95D))
                        .add(basis.forward.scale((h2 - 0.5D) * size * 0.95D));
                wrote |= blockCube(buffer, matrix, c.add(off), basis,
                        size * (0.30F + h2 * 0.28F), Math.max(20, gray - 22), gray - 16, purple, alpha * 0.72F);
            }
            return wrote;
        }

        /**
         * Corner names give the sign along right, up and forward in that order, with 0 meaning
         * minus. Six faces get different shades and alpha to suggest lighting, with channels kept
         * within 0 to 255.
         */
        public static boolean blockCube(BufferBuilder buffer, Matrix4f matrix, Vec3 c, Basis basis, float size,
                                        int r, int g, int blue, float alpha) {
            if (alpha <= 0.001F) return false;
            double s = size * 0.5D;
            Vec3 f = basis.forward.scale(s), right = basis.right.scale(s), up = basis.up.scale(s);
            Vec3 p000 = c.subtract(right).subtract(up).subtract(f);
            Vec3 p001 = c.subtract(right).subtract(up).add(f);
            Vec3 p010 = c.subtract(right).add(up).subtract(f);
            Vec3 p011 = c.subtract(right).add(up).add(f);
            Vec3 p100 = c.add(right).subtract(up).subtract(f);
            Vec3 p101 = c.add(right).subtract(up).add(f);
            Vec3 p110 = c.add(right).add(up).subtract(f);
            Vec3 p111 = c.add(right).add(up).add(f);

            face(buffer, matrix, p001, p101, p111, p011, r, g, blue, alpha * 0.46F);
            face(buffer, matrix, p100, p000, p010, p110, Math.max(0, r - 22), Math.max(0, g - 18), Math.max(0, blue - 14), alpha * 0.34F);
            face(buffer, matrix, p000, p001, p011, p010, Math.max(0, r - 34), Math.max(0, g - 28), blue, alpha * 0.36F);
            face(buffer, matrix, p101, p100, p110, p111, Math.min(255, r + 20), Math.min(255, g + 14), Math.min(255, blue + 20), alpha * 0.42F);
            face(buffer, matrix, p010, p011, p111, p110, Math.min(255, r + 32), Math.min(255, g + 18), Math.min(255, blue + 28), alpha * 0.50F);
            face(buffer, matrix, p000, p100, p101, p001, Math.max(0, r - 44), Math.max(0, g - 32), Math.max(0, blue - 22), alpha * 0.30F);
            return true;
        }

        /**
         * Box scaled separately: width along right, length along forward, and a height of 0.72 *
         * width along up.
         */
        public static boolean rectBlock(BufferBuilder buffer, Matrix4f matrix, Vec3 c, Basis basis,
                                        float width, float length, int r, int g, int blue, float alpha) {
            if (alpha <= 0.001F) return false;
            double sw = width * 0.5D;
            double sl = length * 0.5D;
            Vec3 f = basis.forward.scale(sl), right = basis.right.scale(sw), up = basis.up.scale(sw * 0.72D);
            Vec3 p000 = c.subtract(right).subtract(up).subtract(f);
            Vec3 p001 = c.subtract(right).subtract(up).add(f);
            Vec3 p010 = c.subtract(right).add(up).subtract(f);
            Vec3 p011 = c.subtract(right).add(up).add(f);
            Vec3 p100 = c.add(right).subtract(up).subtract(f);
            Vec3 p101 = c.add(right).subtract(up).add(f);
            Vec3 p110 = c.add(right).add(up).subtract(f);
            Vec3 p111 = c.add(right).add(up).add(f);
            face(buffer, matrix, p001, p101, p111, p011, r, g, blue, alpha * 0.48F);
            face(buffer, matrix, p100, p000, p010, p110, Math.max(0, r - 34), Math.max(0, g - 30), blue, alpha * 0.33F);
            face(buffer, matrix, p000, p001, p011, p010, Math.max(0, r - 20), g, blue, alpha * 0.36F);
            face(buffer, matrix, p101, p100, p110, p111, Math.min(255, r + 24), Math.min(255, g + 12), Math.min(255, blue + 18), alpha * 0.45F);
            face(buffer, matrix, p010, p011, p111, p110, Math.min(255, r + 30), Math.min(255, g + 18), Math.min(255, blue + 24), alpha * 0.52F);
            face(buffer, matrix, p000, p100, p101, p001, Math.max(0, r - 48), Math.max(0, g - 36), Math.max(0, blue - 22), alpha * 0.31F);
            return true;
        }

        /**
         * The tip is 0.55 * length ahead along dir and the base 0.45 * length behind, so the shard
         * points where it travels. The base itself is left open.
         */
        public static boolean shardBlock(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 dir, Basis basis,
                                         float length, float width, int r, int g, int blue, float alpha) {
            if (alpha <= 0.001F) return false;
            Vec3 tip = center.add(dir.scale(length * 0.55D));
            Vec3 back = center.subtract(dir.scale(length * 0.45D));
            Vec3 r0 = basis.right.scale(width);
            Vec3 u0 = basis.up.scale(width * 0.72D);
            // 4 грани пирамиды от острия к основанию.
            tri(buffer, matrix, tip, back.add(r0), back.add(u0), r, g, blue, alpha * 0.80F);
            tri(buffer, matrix, tip, back.add(u0), back.subtract(r0), Math.max(0, r - 22), g, blue, alpha * 0.70F);
            tri(buffer, matrix, tip, back.subtract(r0), back.subtract(u0), Math.max(0, r - 44), Math.max(0, g - 24), blue, alpha * 0.62F);
            tri(buffer, matrix, tip, back.subtract(u0), back.add(r0), Math.min(255, r + 20), Math.min(255, g + 12), Math.min(255, blue + 16), alpha * 0.76F);
            return true;
        }

        /**
         * Corner index is 4 * right + 2 * up + forward, with 1 meaning plus. The first four
         * ribbons run along forward, the next four along up and the last four along right, giving
         * all 12 edges.
         */
        public static boolean wireCube(BufferBuilder buffer, Matrix4f matrix, Vec3 c, Basis basis, float size,
                                       int r, int g, int blue, float alpha) {
            if (alpha <= 0.001F) return false;
            double s = size * 0.5D;
            Vec3 f = basis.forward.scale(s), right = basis.right.scale(s), up = basis.up.scale(s);
            Vec3[] p = new Vec3[] {
                    c.subtract(right).subtract(up).subtract(f), c.subtract(right).subtract(up).add(f),
                    c.subtract(right).add(up).subtract(f),     c.subtract(right).add(up).add(f),
                    c.add(right).subtract(up).subtract(f),     c.add(right).subtract(up).add(f),
                    c.add(right).add(up).subtract(f),          c.add(right).add(up).add(f)
            };
            // Edge thickness scales with the cube: 2.4% of size on each side of the edge.
            float w = size * 0.024F;
            boolean wrote = false;
            wrote |= ribbon(buffer, matrix, p[0], p[1], w, r, g, blue, alpha);
            wrote |= ribbon(buffer, matrix, p[2], p[3], w, r, g, blue, alpha);
            wrote |= ribbon(buffer, matrix, p[4], p[5], w, r, g, blue, alpha);
            wrote |= ribbon(buffer, matrix, p[6], p[7], w, r, g, blue, alpha);
            wrote |= ribbon(buffer, matrix, p[0], p[2], w, r, g, blue, alpha);
            wrote |= ribbon(buffer, matrix, p[1], p[3], w, r, g, blue, alpha);
            wrote |= ribbon(buffer, matrix, p[4], p[6], w, r, g, blue, alpha);
            wrote |= ribbon(buffer, matrix, p[5], p[7], w, r, g, blue, alpha);
            wrote |= ribbon(buffer, matrix, p[0], p[4], w, r, g, blue, alpha);
            wrote |= ribbon(buffer, matrix, p[1], p[5], w, r, g, blue, alpha);
            wrote |= ribbon(buffer, matrix, p[2], p[6], w, r, g, blue, alpha);
            wrote |= ribbon(buffer, matrix, p[3], p[7], w, r, g, blue, alpha);
            return wrote;
        }

        /**
         * Quad a, b, c, d split into triangles (a, b, c) and (c, d, a).
         */
        public static void face(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int r, int g, int blue, float alpha) {
            tri(buffer, matrix, a, b, c, r, g, blue, alpha);
            tri(buffer, matrix, c, d, a, r, g, blue, alpha);
        }

        /**
         * Converts alpha to 0–255 and drops the whole triangle when it truncates to 0 (alpha below
         * 1/255). Because a triangle is added or skipped whole, the TRIANGLES buffer always gets
         * vertices in threes. Each vertex is transformed by the given pose matrix.
         */
        public static void tri(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, int r, int g, int blue, float alpha) {
            int aa = Mth.clamp((int) (alpha * 255.0F), 0, 255);
            if (aa <= 0) return;
            buffer.addVertex(matrix, (float) a.x, (float) a.y, (float) a.z)
                    .setColor(Mth.clamp(r, 0, 255), Mth.clamp(g, 0, 255), Mth.clamp(blue, 0, 255), aa);
            buffer.addVertex(matrix, (float) b.x, (float) b.y, (float) b.z)
                    .setColor(Mth.clamp(r, 0, 255), Mth.clamp(g, 0, 255), Mth.clamp(blue, 0, 255), aa);
            buffer.addVertex(matrix, (float) c.x, (float) c.y, (float) c.z)
                    .setColor(Mth.clamp(r, 0, 255), Mth.clamp(g, 0, 255), Mth.clamp(blue, 0, 255), aa);
        }
    }
}
