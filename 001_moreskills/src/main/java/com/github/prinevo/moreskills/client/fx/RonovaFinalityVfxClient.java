/*
 * Draws a seeded, client-side burst effect at world positions. spawn records a burst in a static
 * list capped at four. The render listener, registered once by init, draws each live burst during
 * the after-translucent-blocks stage and drops expired ones. Each Burst fixes its layout when
 * built by hashing its seed into per-element values. Each frame it turns its age into a 0 to 1
 * progress value and a set of overlapping smoothstep envelopes, and these drive the size, spread
 * and opacity of every layer. A black layer is drawn with normal alpha blending, then a red layer
 * with additive blending, both as immediate POSITION_COLOR geometry.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Holds only static state, which spawn and render share. The private constructor means no
 * instances are ever made.
 */
public final class RonovaFinalityVfxClient {
    /**
     * Active bursts in spawn order, so index 0 is always the oldest. spawn trims the list to four
     * entries, and render removes entries once they expire.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * Guards init so the listener is registered at most once, even if init is called repeatedly.
     */
    private static boolean initialized = false;

    private RonovaFinalityVfxClient() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        // Without this registration, spawn still queues bursts (still capped at four), but nothing
        // ever draws or prunes them.
        NeoForge.EVENT_BUS.addListener(RonovaFinalityVfxClient::render);
    }

    /**
     * The coordinates are world positions. seed fixes the whole random layout, so equal seeds give
     * identical-looking bursts, and passive only selects the shorter lifetime.
     */
    public static void spawn(double x, double y, double z, float radius, long seed, boolean passive) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no loaded level or local player there is nothing to measure distance from, so the
        // request is silently dropped.
        if (minecraft.level == null || minecraft.player == null) return;
        // Compares squared distances to avoid a square root. A burst 300 blocks away gives 90000,
        // under 340 squared (115600), and is kept; one 350 blocks away is ignored.
        if (minecraft.player.distanceToSqr(x, y, z) > 340.0D * 340.0D) return;
        // Radius is floored at 10, so a request with radius 6 renders at radius 10. The wall-clock
        // creation time is the only time reference the burst's animation uses.
        BURSTS.add(new Burst(new Vec3(x, y, z), Math.max(10.0F, radius), seed, passive, Util.getMillis()));
        // Because add appends, removing index 0 evicts the oldest burst. A fifth spawn while four
        // are active therefore drops the first one.
        if (BURSTS.size() > 4) BURSTS.remove(0);
    }

    /**
     * The listener is invoked for every render stage, so it filters to one stage; otherwise each
     * burst would be drawn several times per frame.
     */
    private static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft minecraft = Minecraft.getInstance();
        // On leaving the world the list is emptied, so old bursts cannot reappear when a new level
        // loads.
        if (minecraft.level == null || minecraft.player == null) {
            BURSTS.clear();
            return;
        }
        // One timestamp per frame keeps every burst, and its expiry check, on the same clock.
        long now = Util.getMillis();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        // LEQUAL depth testing with the depth test on still hides the effect behind opaque terrain
        // already drawn.
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // Culling is off so sphere shells and rings show from inside and outside, and ribbons show
        // from both faces regardless of vertex order.
        RenderSystem.disableCull();
        // Depth writes are off so the many overlapping translucent layers never occlude one
        // another. They only test against the existing depth.
        RenderSystem.depthMask(false);
        // This shader matches the POSITION_COLOR vertex format that every buffer in this class is
        // built with.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        poseStack.pushPose();
        // Translating by the negated camera position lets every helper pass absolute world
        // coordinates straight to addVertex.
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        // The matrix is taken once after the translation and shared by all bursts. It stays valid
        // until popPose below.
        Matrix4f matrix = poseStack.last().pose();
        Iterator<Burst> iterator = BURSTS.iterator();
        while (iterator.hasNext()) {
            Burst burst = iterator.next();
            // Removing through the iterator lets expired bursts leave the list during the same
            // loop without breaking iteration.
            if (burst.dead(now)) {
                iterator.remove();
                continue;
            }
            burst.render(matrix, now);
        }
        poseStack.popPose();

        // Undoes the state changes made above. defaultBlendFunc is needed because Burst.render
        // leaves the additive blend function set.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Stores fixed parameters plus cached seed-derived values. Everything visible is recomputed
     * from elapsed time on each call, so a burst never changes after construction.
     */
    private static final class Burst {
        /**
         * Element counts per shape kind. Each one sizes its cached array and bounds the loop that
         * draws those elements.
         */
        private static final int BOLTS = 96;
        private static final int BLACK_BOLTS = 72;
        private static final int SHARDS = 180;
        private static final int RUNES = 96;
        private static final int CHAINS = 72;
        private static final int ECLIPSES = 18;
        private static final int PILLARS = 64;
        private static final int SCARS = 88;
        private static final int ASH = 360;
        private static final int CROWS = 96;
        private static final int NEEDLES = 144;
        private static final int SIGILS = 64;
        private static final int RIBBONS = 72;
        private final Vec3 origin;
        private final float radius;
        private final long seed;
        private final boolean passive;
        /**
         * Creation time in milliseconds from Util.getMillis. dead and render both measure age
         * against it.
         */
        private final long created;
        /**
         * Each array caches the primary random value per element. Secondary values are recomputed
         * with hash at other index offsets while drawing.
         */
        private final float[] bolts = new float[BOLTS];
        private final float[] blackBolts = new float[BLACK_BOLTS];
        private final float[] shards = new float[SHARDS];
        private final float[] runes = new float[RUNES];
        private final float[] chains = new float[CHAINS];
        private final float[] eclipses = new float[ECLIPSES];
        private final float[] pillars = new float[PILLARS];
        private final float[] scars = new float[SCARS];
        private final float[] ash = new float[ASH];
        private final float[] crows = new float[CROWS];
        private final float[] needles = new float[NEEDLES];
        private final float[] sigils = new float[SIGILS];
        private final float[] ribbons = new float[RIBBONS];

        private Burst(Vec3 origin, float radius, long seed, boolean passive, long created) {
            this.origin = origin;
            this.radius = radius;
            this.seed = seed;
            this.passive = passive;
            this.created = created;
            // Index bases are 1000 apart, so each kind reads its own stretch of the hash sequence;
            // for example bolts use 1000 to 1095 and black bolts 2000 to 2071.
            for (int i = 0; i < BOLTS; i++) bolts[i] = hash(seed, 1000 + i);
            for (int i = 0; i < BLACK_BOLTS; i++) blackBolts[i] = hash(seed, 2000 + i);
            for (int i = 0; i < SHARDS; i++) shards[i] = hash(seed, 3000 + i);
            for (int i = 0; i < RUNES; i++) runes[i] = hash(seed, 4000 + i);
            for (int i = 0; i < CHAINS; i++) chains[i] = hash(seed, 5000 + i);
            for (int i = 0; i < ECLIPSES; i++) eclipses[i] = hash(seed, 6000 + i);
            for (int i = 0; i < PILLARS; i++) pillars[i] = hash(seed, 7000 + i);
            for (int i = 0; i < SCARS; i++) scars[i] = hash(seed, 8000 + i);
            for (int i = 0; i < ASH; i++) ash[i] = hash(seed, 9000 + i);
            for (int i = 0; i < CROWS; i++) crows[i] = hash(seed, 10000 + i);
            for (int i = 0; i < NEEDLES; i++) needles[i] = hash(seed, 11000 + i);
            for (int i = 0; i < SIGILS; i++) sigils[i] = hash(seed, 12000 + i);
            for (int i = 0; i < RIBBONS; i++) ribbons[i] = hash(seed, 13000 + i);
        }

        private boolean dead(long now) {
            // Age is counted in 50 ms units. A passive burst (life 150) created 7600 ms ago has
            // age 152 and is dead; at 7400 ms (age 148) it is still drawn.
            return (now - created) / 50.0 > life();
        }

        private double life() {
            // Lifetime in 50 ms units: 150 units is 7.5 seconds for passive bursts and 190 units
            // is 9.5 seconds otherwise.
            return this.passive ? 150.0 : 190.0;
        }

        private void render(Matrix4f matrix, long now) {
            // Clamping at zero keeps age non-negative if the clock reads earlier than the creation
            // time.
            double age = Math.max(0.0, (now - this.created) / 50.0);
            // t is normalized progress: age 95 of a 190 life gives t = 0.5. The clamp keeps it in
            // range during the frame before render prunes the burst.
            float t = Mth.clamp((float) (age / this.life()), 0.0F, 1.0F);
            // birth eases from 0 to 1 over the first tenth of the lifetime; at t = 0.05 it is
            // smooth(0.5) = 0.5.
            float birth = smooth(Mth.clamp(t / 0.10F, 0.0F, 1.0F));
            // The named envelopes overlap in time. collapse ends at 1.0, and t never exceeds 1.0,
            // so it rises but never falls back.
            float summon = phase(t, 0.0F, 0.28F);
            float eclipse = phase(t, 0.08F, 0.48F);
            float storm = phase(t, 0.20F, 0.72F);
            float verdict = phase(t, 0.36F, 0.86F);
            float execute = phase(t, 0.50F, 0.94F);
            float collapse = phase(t, 0.68F, 1.0F);
            // fade starts at t = 0.88 and reaches 0 at t = 1.0. At t = 0.94 it is 1 - smooth(0.5)
            // = 0.5.
            float fade = 1.0F - smooth(Mth.clamp((t - 0.88F) / 0.12F, 0.0F, 1.0F));
            float live = birth * fade;
            // live scales every alpha, so near the start and end nothing would be visible and the
            // whole frame's work is skipped.
            if (live <= 0.002F) return;

            double x = this.origin.x;
            // Everything is drawn 0.55 above the spawn point.
            double y = this.origin.y + 0.55D;
            double z = this.origin.z;

            // Normal over-blending lets the black (0,0,0) geometry darken what lies behind it in
            // proportion to its alpha.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
            );
            // The dark layer comes first so the additive red layer glows on top of the darkened
            // area.
            this.renderBlackDominion(matrix, x, y, z, age, live, summon, eclipse, storm, verdict, execute, collapse);

            // Color is added scaled by source alpha, which brightens. The alpha channel uses ONE
            // and ZERO, so the destination alpha becomes the source alpha.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ZERO
            );
            this.renderCrimsonDivinity(matrix, x, y, z, age, live, summon, eclipse, storm, verdict, execute, collapse);
        }

        private void renderBlackDominion(Matrix4f matrix, double x, double y, double z, double time, float live, float summon, float eclipse, float storm, float verdict, float execute, float collapse) {
            // Layer heights are fractions of radius: with radius 10 the dome centre sits 1.8 above
            // the burst centre and the eclipse bodies 4.2 above it.
            this.renderNightDome(matrix, x, y + this.radius * 0.18D, z, time, live, eclipse, storm, collapse);
            this.renderAbyssMaw(matrix, x, y + 0.04D, z, time, live, summon, eclipse, collapse);
            this.renderEclipseBodies(matrix, x, y + this.radius * 0.42D, z, time, live, eclipse, verdict, collapse);
            this.renderBlackJudgementGate(matrix, x, y + this.radius * 0.30D, z, time, live, verdict, execute, collapse);
            this.renderBlackChains(matrix, x, y + this.radius * 0.20D, z, time, live, verdict, execute, collapse);
            this.renderBlackLightning(matrix, x, y + this.radius * 0.30D, z, time, live, storm, execute, collapse);
            this.renderRealityTears(matrix, x, y + this.radius * 0.36D, z, time, live, storm, verdict, collapse);
            this.renderObsidianNeedles(matrix, x, y + this.radius * 0.12D, z, time, live, storm, execute, collapse);
            this.renderCrowSilhouettes(matrix, x, y + this.radius * 0.44D, z, time, live, storm, verdict, collapse);
            this.renderBlackAsh(matrix, x, y + this.radius * 0.12D, z, time, live, storm, collapse);
            this.renderCollapseVoid(matrix, x, y + this.radius * 0.30D, z, time, live, execute, collapse);
        }

        private void renderCrimsonDivinity(Matrix4f matrix, double x, double y, double z, double time, float live, float summon, float eclipse, float storm, float verdict, float execute, float collapse) {
            this.renderSummoningScript(matrix, x, y + 0.08D, z, time, live, summon, eclipse, collapse);
            this.renderCrimsonShockwaves(matrix, x, y + 0.10D, z, time, live, summon, storm, collapse);
            this.renderRedLightning(matrix, x, y + this.radius * 0.25D, z, time, live, storm, execute, collapse);
            this.renderExecutionPillars(matrix, x, y + 0.08D, z, time, live, verdict, execute, collapse);
            this.renderBloodHalo(matrix, x, y + this.radius * 0.58D, z, time, live, eclipse, verdict, collapse);
            this.renderRunicCourt(matrix, x, y + this.radius * 0.16D, z, time, live, verdict, execute, collapse);
            this.renderCrimsonRibbons(matrix, x, y + this.radius * 0.26D, z, time, live, storm, verdict, collapse);
            this.renderShards(matrix, x, y + this.radius * 0.22D, z, time, live, storm, execute, collapse);
            this.renderFinalSentence(matrix, x, y + this.radius * 0.28D, z, time, live, execute, collapse);
            this.renderAfterPulse(matrix, x, y + this.radius * 0.12D, z, time, live, collapse);
        }

        private void renderNightDome(Matrix4f matrix, double x, double y, double z, double time, float live, float eclipse, float storm, float collapse) {
            // pulse swings between 0 and 1 with a period of about 57 age units (2 pi / 0.11).
            float pulse = 0.50F + 0.50F * Mth.sin((float) time * 0.11F);
            // With radius 10, eclipse 1, storm 1 and pulse 0, r1 = 10 * (0.62 + 0.76 + 0.38) =
            // 17.6.
            float r1 = this.radius * (0.62F + eclipse * 0.76F + storm * 0.38F + pulse * 0.03F);
            float r2 = this.radius * (0.32F + eclipse * 0.42F + storm * 0.20F);
            float a1 = live * (0.34F + eclipse * 0.28F + storm * 0.18F) * (1.0F - collapse * 0.38F);
            // The height factor 0.56 flattens the outer shell. The third shell below is even
            // flatter (0.22 of r1) and wider (1.18 of r1).
            renderSphere(matrix, x, y, z, r1, r1 * 0.56F, 0, 0, 0, a1, 10, 72, time * 0.010D, 0.82F);
            renderSphere(matrix, x, y + this.radius * 0.22D, z, r2, r2 * 0.96F, 0, 0, 0, live * (0.48F + eclipse * 0.25F), 9, 64, -time * 0.021D, 0.92F);
            renderSphere(matrix, x, y - this.radius * 0.10D, z, r1 * 1.18F, r1 * 0.22F, 0, 0, 0, live * 0.26F * (1.0F - collapse * 0.20F), 8, 72, time * 0.018D, 0.72F);
        }

        private void renderAbyssMaw(Matrix4f matrix, double x, double y, double z, double time, float live, float summon, float eclipse, float collapse) {
            // With radius 10, summon 1 and eclipse 1: outer = 14.6, mid = 7.884 and inner = 10 *
            // 0.105 = 1.05.
            double outer = this.radius * (0.32D + summon * 0.62D + eclipse * 0.52D);
            double mid = outer * 0.54D;
            double inner = this.radius * (0.045D + summon * 0.06D);
            // The disc starts at radius 0, so each slice is a wedge from the centre that is opaque
            // inside and falls to 22 percent alpha at the rim.
            renderDisc(matrix, x, y, z, 0.0D, outer, time * 0.018D, 0, 0, 0, live * (0.56F + eclipse * 0.20F) * (1.0F - collapse * 0.20F), 168);
            renderRing(matrix, x, y + 0.03D, z, inner, mid, this.radius * 0.018D, -time * 0.058D, 0, 0, 0, live * 0.66F, 144);
            // This second ring uses a near-black tint (18, 0, 4) and a larger wobble, spanning
            // from inside mid out to almost the disc edge.
            renderRing(matrix, x, y + 0.06D, z, mid * 0.76D, outer * 0.92D, this.radius * 0.030D, time * 0.035D, 18, 0, 4, live * 0.46F, 152);
        }

        private void renderEclipseBodies(Matrix4f matrix, double x, double y, double z, double time, float live, float eclipse, float verdict, float collapse) {
            for (int i = 0; i < ECLIPSES; i++) {
                float s = eclipses[i];
                float s2 = hash(this.seed, 6100 + i);
                // Even and odd indices orbit in opposite directions, and s2 adds a per-body speed.
                double a = s * (float) (Math.PI * 2.0D) + time * (0.012D + s2 * 0.018D) * ((i % 2 == 0) ? 1.0D : -1.0D);
                // Orbit distance grows as eclipse rises, and verdict pushes the bodies out
                // further.
                double d = this.radius * (0.18D + eclipse * (0.38D + s2 * 0.45D) + verdict * 0.12D);
                // s2 spreads the bodies vertically over about 0.7 radius, centred slightly above
                // y, plus a small sine bob.
                double yy = y + (s2 - 0.45D) * this.radius * 0.70D + Math.sin(time * 0.04D + i) * this.radius * 0.04D;
                float size = this.radius * (0.055F + s * 0.080F + verdict * 0.035F);
                float alpha = live * eclipse * (0.44F + s2 * 0.24F) * (1.0F - collapse * 0.50F);
                renderSphere(matrix, x + Math.cos(a) * d, yy, z + Math.sin(a) * d, size, size * 1.06F, 0, 0, 0, alpha, 6, 36, -time * 0.060D, 0.95F);
            }
        }

        private void renderBlackJudgementGate(Matrix4f matrix, double x, double y, double z, double time, float live, float verdict, float execute, float collapse) {
            // One QUADS buffer collects every beam of the gate, so the whole gate costs one draw
            // call.
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;
            // The gate opens fully once verdict + execute / 2 reaches 1; for example verdict 0.8
            // and execute 0.4 already give 1.
            float open = Mth.clamp(verdict + execute * 0.50F, 0.0F, 1.0F);
            double h = this.radius * (0.72D + execute * 0.58D);
            double w = this.radius * (0.24D + open * 0.42D);
            double thick = this.radius * (0.018D + execute * 0.010D);
            // Four sides, 90 degrees apart, rotate slowly together with time.
            for (int i = 0; i < 4; i++) {
                double a = i * (float) (Math.PI / 2.0D) + time * 0.010D;
                double sx = Math.cos(a);
                double sz = Math.sin(a);
                double px = Math.cos(a + (float) (Math.PI / 2.0D));
                double pz = Math.sin(a + (float) (Math.PI / 2.0D));
                double cx = x + sx * w;
                double cz = z + sz * w;
                float alpha = live * (0.34F + verdict * 0.32F + execute * 0.28F) * (1.0F - collapse * 0.42F);
                // A vertical post at distance w from the centre, thickened along the side's
                // tangent, reaching from 0.45 h below y to h above it.
                drew |= addBeam(buffer, matrix, cx - px * thick, y - h * 0.45D, cz - pz * thick, cx + px * thick, y + h, cz + pz * thick, 0, 0, 0, alpha);
                // A horizontal crossbar through the centre, spanning 2 w, set between 0.48 h and
                // 0.57 h.
                drew |= addBeam(buffer, matrix, x - sx * w, y + h * 0.48D, z - sz * w, x + sx * w, y + h * 0.57D, z + sz * w, 0, 0, 0, alpha * 0.72F);
                // A shorter lower bar at 55 percent of the width, drawn at 62 percent opacity.
                drew |= addBeam(buffer, matrix, x - sx * w * 0.55D, y - h * 0.24D, z - sz * w * 0.55D, x + sx * w * 0.55D, y - h * 0.14D, z + sz * w * 0.55D, 0, 0, 0, alpha * 0.62F);
            }
            // The buffer is only built when some shape passed its alpha threshold. buildOrThrow
            // fails on an empty buffer.
            if (drew) BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        private void renderBlackChains(Matrix4f matrix, double x, double y, double z, double time, float live, float verdict, float execute, float collapse) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;
            // Chains are invisible while verdict is 0, because strength multiplies by it.
            float strength = live * verdict * (0.40F + execute * 0.32F) * (1.0F - collapse * 0.45F);
            for (int i = 0; i < CHAINS; i++) {
                float s = chains[i];
                float s2 = hash(this.seed, 5200 + i);
                double a = s * (float) (Math.PI * 2.0D) + time * (0.012D + s2 * 0.022D) * ((i % 2 == 0) ? 1.0D : -1.0D);
                // The ring of chains widens as verdict grows, and s2 adds a per-link radial
                // offset.
                double ring = this.radius * (0.34D + verdict * 0.54D + s2 * 0.16D);
                double y0 = y + (s2 - 0.5D) * this.radius * 0.72D + execute * this.radius * 0.08D;
                double len = this.radius * (0.035D + s * 0.040D);
                double wid = this.radius * (0.012D + s2 * 0.010D);
                double cx = x + Math.cos(a) * ring;
                double cz = z + Math.sin(a) * ring;
                // Each link is a diamond that turns with its orbit angle plus a slow extra spin.
                drew |= addDiamond(buffer, matrix, cx, y0, cz, len, wid, a + time * 0.03D, 0, 0, 0, strength * (0.48F + s * 0.24F));
            }
            if (drew) BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        private void renderBlackLightning(Matrix4f matrix, double x, double y, double z, double time, float live, float storm, float execute, float collapse) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;
            // Strength scales with storm, so no black bolts appear before the storm envelope
            // rises.
            float strength = live * storm * (0.65F + execute * 0.40F) * (1.0F - collapse * 0.32F);
            for (int i = 0; i < BLACK_BOLTS; i++) {
                float s = blackBolts[i];
                float s2 = hash(this.seed, 2200 + i);
                float s3 = hash(this.seed, 2400 + i);
                double a = s * (float) (Math.PI * 2.0D) + time * (0.026D + s2 * 0.034D) * ((i % 2 == 0) ? 1.0D : -1.0D);
                double start = this.radius * (0.08D + s2 * 0.18D);
                double end = this.radius * (0.44D + storm * (0.50D + s3 * 0.42D));
                double y0 = y + (s3 - 0.5D) * this.radius * 0.48D;
                double y1 = y + (s2 - 0.5D) * this.radius * 0.90D;
                double lx = x + Math.cos(a) * start;
                double ly = y0;
                double lz = z + Math.sin(a) * start;
                // Segment count depends on s3: 5 to 9, or 10 only when s3 is exactly 1.
                int segments = 5 + (int) (s3 * 5.0F);
                for (int seg = 1; seg <= segments; seg++) {
                    // p runs from 1/segments to 1, so the polyline moves from radius start to
                    // radius end and from height y0 to y1 over its segments.
                    double p = seg / (double) segments;
                    double bend = Math.sin(time * 0.35D + i * 3.1D + seg) * 0.32D;
                    // The angle wanders with a time-driven bend and drifts steadily with p, giving
                    // each bolt a curved, jittering path.
                    double aa = a + bend + (s2 - 0.5D) * p * 1.20D;
                    double d = Mth.lerp(p, start, end);
                    double nx = x + Math.cos(aa) * d;
                    double ny = Mth.lerp(p, y0, y1) + Math.sin(time * 0.22D + seg * 2.0D + i) * this.radius * 0.05D;
                    double nz = z + Math.sin(aa) * d;
                    // Alpha falls by up to 24 percent toward the outer tip.
                    float alpha = strength * (0.40F + s * 0.26F) * (1.0F - (float) p * 0.24F);
                    drew |= addRibbon(buffer, matrix, lx, ly, lz, nx, ny, nz, 4.0F + s2 * 4.0F + execute * 2.0F, 0, 0, 0, alpha);
                    // Each segment's end becomes the next segment's start, so the ribbons join
                    // into one continuous bolt.
                    lx = nx;
                    ly = ny;
                    lz = nz;
                }
            }
            if (drew) BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        private void renderRealityTears(Matrix4f matrix, double x, double y, double z, double time, float live, float storm, float verdict, float collapse) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;
            for (int i = 0; i < SCARS; i++) {
                float s = scars[i];
                float s2 = hash(this.seed, 8200 + i);
                double a = s * (float) (Math.PI * 2.0D) + time * (0.010D + s2 * 0.016D);
                // Tears spread outward with storm, from 0.18 radius up to 1.26 radius when storm
                // and s2 are both 1.
                double d = this.radius * (0.18D + storm * (0.50D + s2 * 0.58D));
                double yy = y + (s - 0.5D) * this.radius * (0.84D + verdict * 0.40D);
                double len = this.radius * (0.07D + s2 * 0.16D);
                double cx = x + Math.cos(a) * d;
                double cz = z + Math.sin(a) * d;
                // The tear is laid along the tangent (angle plus 90 degrees), so it runs around
                // the circle rather than pointing out.
                double x1 = cx - Math.cos(a + (float) (Math.PI / 2.0D)) * len;
                double z1 = cz - Math.sin(a + (float) (Math.PI / 2.0D)) * len;
                double x2 = cx + Math.cos(a + (float) (Math.PI / 2.0D)) * len;
                double z2 = cz + Math.sin(a + (float) (Math.PI / 2.0D)) * len;
                float alpha = live * storm * (0.26F + verdict * 0.16F) * (1.0F - collapse * 0.42F);
                // The two ends sit 0.3 len below and above yy, which tilts each tear.
                drew |= addRibbon(buffer, matrix, x1, yy - len * 0.30D, z1, x2, yy + len * 0.30D, z2, 4.0F + s * 5.0F, 0, 0, 0, alpha);
            }
            if (drew) BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        private void renderObsidianNeedles(Matrix4f matrix, double x, double y, double z, double time, float live, float storm, float execute, float collapse) {
            // TRIANGLES mode, because addTriangleSpike emits three vertices per needle.
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;
            for (int i = 0; i < NEEDLES; i++) {
                float s = needles[i];
                float s2 = hash(this.seed, 11200 + i);
                double a = s * (float) (Math.PI * 2.0D) + time * (0.012D + s2 * 0.030D);
                double ring = this.radius * (0.12D + storm * (0.28D + s2 * 0.70D));
                double len = this.radius * (0.08D + s * 0.26D + execute * 0.12D);
                double w = this.radius * (0.010D + s2 * 0.020D);
                // Subtracting 0.35 biases the needles upward. execute widens their vertical
                // spread.
                double yy = y + (s2 - 0.35D) * this.radius * (0.48D + execute * 0.45D);
                float alpha = live * storm * (0.32F + execute * 0.24F) * (1.0F - collapse * 0.48F);
                // Each spike starts at distance ring from the centre and points radially outward
                // by len.
                drew |= addTriangleSpike(buffer, matrix, x, yy, z, a, ring, len, w, 0, 0, 0, alpha);
            }
            if (drew) BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        private void renderCrowSilhouettes(Matrix4f matrix, double x, double y, double z, double time, float live, float storm, float verdict, float collapse) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;
            for (int i = 0; i < CROWS; i++) {
                float s = crows[i];
                float s2 = hash(this.seed, 10200 + i);
                float s3 = hash(this.seed, 10400 + i);
                // The orbit angle advances at a per-crow speed; all crows circle in the same
                // direction.
                double orbit = time * (0.030D + s2 * 0.040D) + s * (float) (Math.PI * 2.0D);
                double d = this.radius * (0.24D + storm * (0.44D + s2 * 0.60D));
                // flap is a small sine bob in height with a per-crow rate.
                double flap = Math.sin(time * (0.30D + s3 * 0.25D) + i) * this.radius * 0.025D;
                double yy = y + (s3 - 0.15D) * this.radius * 0.85D + flap + verdict * this.radius * 0.12D;
                float size = this.radius * (0.020F + s3 * 0.025F);
                float alpha = live * storm * (0.24F + verdict * 0.16F) * (1.0F - collapse * 0.58F);
                // The heading is the orbit angle plus 90 degrees, so each crow faces along its
                // path.
                drew |= addBird(buffer, matrix, x + Math.cos(orbit) * d, yy, z + Math.sin(orbit) * d, size, orbit + (float) (Math.PI / 2.0D), 0, 0, 0, alpha);
            }
            if (drew) BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        private void renderBlackAsh(Matrix4f matrix, double x, double y, double z, double time, float live, float storm, float collapse) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;
            for (int i = 0; i < ASH; i++) {
                float s = ash[i];
                float s2 = hash(this.seed, 9400 + i);
                float s3 = hash(this.seed, 14000 + i);
                double a = s * (float) (Math.PI * 2.0D) + time * (0.006D + s2 * 0.012D);
                // Horizontal spread scales with storm, from 35 percent up to 127 percent of the
                // seeded distance.
                double d = this.radius * (0.06D + s2 * 1.22D) * (0.35D + storm * 0.92D);
                // The modulo wraps the rise, so flakes climb and restart at the bottom. With
                // radius 10 the span is 23, and time 100, s 0, i 0 gives 32 % 23 = 9.
                double rise = (time * (0.32D + s * 0.94D) + i * 0.73D) % (this.radius * 1.50D + 8.0D);
                // Flakes start 0.35 radius below y, get a seeded offset, and sink as collapse
                // grows.
                double yy = y - this.radius * 0.35D + rise + (s3 - 0.5D) * this.radius * 0.36D - collapse * this.radius * 0.38D;
                float size = this.radius * (0.004F + s3 * 0.010F);
                float alpha = live * (0.20F + storm * 0.24F) * (1.0F - collapse * 0.42F);
                // addSquare lays each flake in the x-y plane at a fixed z.
                drew |= addSquare(buffer, matrix, x + Math.cos(a) * d, yy, z + Math.sin(a) * d, size, 0, 0, 0, alpha);
            }
            if (drew) BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        private void renderCollapseVoid(Matrix4f matrix, double x, double y, double z, double time, float live, float execute, float collapse) {
            // The void only appears once collapse has begun.
            if (collapse <= 0.001F) return;
            // Smoothing collapse again makes the crush start more gently: collapse 0.25 gives
            // crush about 0.156.
            float crush = smooth(collapse);
            float r = this.radius * (0.20F + execute * 0.20F + crush * 0.36F);
            // Two dark shells spin in opposite directions. The inner one is stretched vertically
            // (height 1.7 times its radius width).
            renderSphere(matrix, x, y, z, r * 1.35F, r * 1.24F, 0, 0, 0, live * crush * 0.86F, 10, 72, time * 0.080D, 1.0F);
            renderSphere(matrix, x, y + this.radius * 0.04D, z, r * 0.66F, r * 1.70F, 0, 0, 0, live * crush * 0.90F, 8, 56, -time * 0.140D, 0.95F);
        }

        private void renderSummoningScript(Matrix4f matrix, double x, double y, double z, double time, float live, float summon, float eclipse, float collapse) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;
            // Sigils mostly follow summon, with a smaller share from eclipse, so they appear first
            // in the sequence.
            float strength = live * (summon * 0.65F + eclipse * 0.28F) * (1.0F - collapse * 0.50F);
            for (int i = 0; i < SIGILS; i++) {
                float s = sigils[i];
                float s2 = hash(this.seed, 12200 + i);
                // Four layers: each layer sits on a wider ring, spins faster and is raised
                // slightly.
                double layer = i % 4;
                double a = s * (float) (Math.PI * 2.0D) + time * (0.030D + layer * 0.018D) * ((i % 2 == 0) ? 1.0D : -1.0D);
                double ring = this.radius * (0.18D + layer * 0.150D + summon * 0.32D + s2 * 0.05D);
                double sx = x + Math.cos(a) * ring;
                double sz = z + Math.sin(a) * ring;
                float len = this.radius * (0.018F + s2 * 0.032F);
                float wid = this.radius * (0.004F + s * 0.010F);
                // Every sixth sigil uses the brighter red-purple tint; the rest are darker red.
                int red = i % 6 == 0 ? 255 : 155;
                int blue = i % 6 == 0 ? 40 : 14;
                drew |= addDiamond(buffer, matrix, sx, y + layer * 0.016D, sz, len, wid, a + (float) (Math.PI / 2.0D), red, 0, blue, strength * (0.32F + s * 0.22F));
            }
            // The sigil buffer is drawn before the rings, because each renderRing begins its own
            // buffer from the same Tesselator instance.
            if (drew) BufferUploader.drawWithShader(buffer.buildOrThrow());

            // Seven thin concentric rings, with p from 0 to 1, step outward and upward and
            // alternate their spin direction.
            for (int i = 0; i < 7; i++) {
                double p = i / 6.0D;
                double inner = this.radius * (0.12D + p * 0.12D + summon * 0.08D);
                double outer = inner + this.radius * (0.010D + p * 0.004D);
                renderRing(matrix, x, y + 0.02D + i * 0.018D, z, inner, outer, this.radius * (0.006D + summon * 0.014D), time * (0.060D + p * 0.035D) * ((i % 2 == 0) ? 1.0D : -1.0D), 255, 0, 24, strength * (0.22F + (float) p * 0.06F), 128);
            }
        }

        private void renderCrimsonShockwaves(Matrix4f matrix, double x, double y, double z, double time, float live, float summon, float storm, float collapse) {
            for (int i = 0; i < 12; i++) {
                float p = i / 11.0F;
                // Twelve rings. Their radii spread apart as storm grows: with storm 1 the
                // outermost ring (p = 1) sits 0.88 radius beyond the innermost.
                double base = this.radius * (0.10D + summon * 0.20D + storm * (0.18D + p * 0.88D));
                double thick = this.radius * (0.010D + p * 0.020D);
                float alpha = live * storm * (0.24F - p * 0.010F) * (1.0F - collapse * 0.44F);
                renderRing(matrix, x, y + 0.06D + p * this.radius * 0.06D, z, base, base + thick, this.radius * (0.018D + p * 0.030D), time * (0.045D + p * 0.04D), 255, 0, 32, alpha, 144);
            }
        }

        private void renderRedLightning(Matrix4f matrix, double x, double y, double z, double time, float live, float storm, float execute, float collapse) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;
            // execute can almost double the bolt strength, and collapse dims it by at most 35
            // percent.
            float strength = live * storm * (0.72F + execute * 0.70F) * (1.0F - collapse * 0.35F);
            for (int i = 0; i < BOLTS; i++) {
                float s = bolts[i];
                float s2 = hash(this.seed, 1200 + i);
                float s3 = hash(this.seed, 1400 + i);
                double a = s * (float) (Math.PI * 2.0D) + time * (0.042D + s2 * 0.060D) * ((i % 2 == 0) ? 1.0D : -1.0D);
                double start = this.radius * (0.04D + s2 * 0.16D);
                double end = this.radius * (0.42D + storm * (0.62D + s3 * 0.58D));
                double y0 = y + (s3 - 0.5D) * this.radius * 0.30D;
                double y1 = y + (s2 - 0.5D) * this.radius * 1.12D + execute * this.radius * 0.20D;
                double lx = x + Math.cos(a) * start;
                double ly = y0;
                double lz = z + Math.sin(a) * start;
                // Red bolts use 5 to 11 segments from s2, or 12 only when s2 is exactly 1.
                int segments = 5 + (int) (s2 * 7.0F);
                for (int seg = 1; seg <= segments; seg++) {
                    double p = seg / (double) segments;
                    double jag = Math.sin(time * 0.72D + i * 8.2D + seg * 4.4D) * 0.34D;
                    double aa = a + jag + (s2 - 0.5D) * p * 1.60D;
                    double d = Mth.lerp(p, start, end);
                    double nx = x + Math.cos(aa) * d;
                    double ny = Mth.lerp(p, y0, y1) + Math.cos(time * 0.65D + i + seg) * this.radius * (0.020D + p * 0.050D);
                    double nz = z + Math.sin(aa) * d;
                    float alpha = strength * (0.52F + s3 * 0.34F) * (1.0F - (float) p * 0.22F);
                    // Each segment is drawn three times at the same position: a wide dim dark-red
                    // glow, a narrower bright red band, and a thin pale core.
                    drew |= addRibbon(buffer, matrix, lx, ly, lz, nx, ny, nz, 2.8F + s * 3.8F + execute * 2.0F, 120, 0, 12, alpha * 0.48F);
                    drew |= addRibbon(buffer, matrix, lx, ly, lz, nx, ny, nz, 1.05F + s2 * 1.35F, 255, 0, 30, alpha);
                    drew |= addRibbon(buffer, matrix, lx, ly, lz, nx, ny, nz, 0.28F + s3 * 0.32F, 255, 140, 140, alpha * 0.72F);
                    lx = nx;
                    ly = ny;
                    lz = nz;
                }
            }
            if (drew) BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        private void renderExecutionPillars(Matrix4f matrix, double x, double y, double z, double time, float live, float verdict, float execute, float collapse) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;
            // Pillars are driven mostly by execute, so they grow tallest late in the sequence.
            float strength = live * (verdict * 0.32F + execute * 0.74F) * (1.0F - collapse * 0.42F);
            for (int i = 0; i < PILLARS; i++) {
                float s = pillars[i];
                float s2 = hash(this.seed, 7200 + i);
                double a = s * (float) (Math.PI * 2.0D) + time * (0.010D + s2 * 0.012D);
                double d = this.radius * (0.12D + s2 * 0.95D);
                // Height combines the phases: with radius 10, execute 1, verdict 1 and s 0 the
                // pillar rises 22.5 above y.
                double h = this.radius * (0.45D + verdict * 0.55D + execute * 1.25D + s * 0.36D);
                double bx = x + Math.cos(a) * d;
                double bz = z + Math.sin(a) * d;
                double lean = this.radius * (0.015D + s * 0.040D);
                float alpha = strength * (0.16F + s2 * 0.30F);
                // Each pillar starts 0.12 radius below y and leans outward at its top by lean. A
                // pale inner ribbon is drawn over the same line.
                drew |= addRibbon(buffer, matrix, bx, y - this.radius * 0.12D, bz, bx + Math.cos(a) * lean, y + h, bz + Math.sin(a) * lean, 2.4F + s * 4.0F, 255, 0, 28, alpha);
                drew |= addRibbon(buffer, matrix, bx, y - this.radius * 0.12D, bz, bx + Math.cos(a) * lean, y + h, bz + Math.sin(a) * lean, 0.55F + s2, 255, 160, 160, alpha * 0.54F);
            }
            if (drew) BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        private void renderBloodHalo(Matrix4f matrix, double x, double y, double z, double time, float live, float eclipse, float verdict, float collapse) {
            float strength = live * (eclipse * 0.26F + verdict * 0.50F) * (1.0F - collapse * 0.32F);
            // Ten rings with p from 0 to 1, all near 0.25 radius; they widen together as verdict
            // rises and alternate their spin.
            for (int i = 0; i < 10; i++) {
                float p = i / 9.0F;
                double inner = this.radius * (0.25D + p * 0.025D + verdict * 0.22D);
                double outer = inner + this.radius * (0.010D + p * 0.006D);
                renderRing(matrix, x, y + p * this.radius * 0.018D, z, inner, outer, this.radius * (0.008D + p * 0.015D), time * (0.090D + p * 0.060D) * ((i % 2 == 0) ? 1.0D : -1.0D), 255, 0, 36, strength * (0.18F + p * 0.05F), 128);
            }
            // A low red shell, flattened to a fraction of its width, sits under the halo rings.
            renderSphere(matrix, x, y, z, this.radius * (0.28F + eclipse * 0.12F + verdict * 0.18F), this.radius * (0.08F + verdict * 0.06F), 255, 0, 26, strength * 0.18F, 7, 56, time * 0.080D, 0.70F);
        }

        private void renderRunicCourt(Matrix4f matrix, double x, double y, double z, double time, float live, float verdict, float execute, float collapse) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;
            // Runes need verdict and are boosted by execute.
            float strength = live * verdict * (0.38F + execute * 0.36F) * (1.0F - collapse * 0.48F);
            for (int i = 0; i < RUNES; i++) {
                float s = runes[i];
                float s2 = hash(this.seed, 4200 + i);
                // Five layers: outer layers sit on wider rings, rise by 0.055 radius per step, and
                // spin faster.
                double layer = i % 5;
                double a = s * (float) (Math.PI * 2.0D) + time * (0.032D + layer * 0.012D) * ((i % 2 == 0) ? 1.0D : -1.0D);
                double ring = this.radius * (0.28D + verdict * 0.58D + layer * 0.075D + s2 * 0.05D);
                double yy = y + layer * this.radius * 0.055D + Math.sin(time * 0.060D + i) * this.radius * 0.025D;
                float len = this.radius * (0.018F + s2 * 0.040F);
                float wid = this.radius * (0.005F + s * 0.012F);
                // Every fourth rune is brighter; the others are darker red.
                int red = i % 4 == 0 ? 255 : 180;
                int blue = i % 4 == 0 ? 42 : 18;
                drew |= addDiamond(buffer, matrix, x + Math.cos(a) * ring, yy, z + Math.sin(a) * ring, len, wid, a + (float) (Math.PI / 2.0D), red, 0, blue, strength * (0.36F + s2 * 0.22F));
                // A small pale companion diamond sits just ahead in angle and slightly above each
                // rune.
                drew |= addDiamond(buffer, matrix, x + Math.cos(a + 0.018D) * ring, yy + len * 0.30F, z + Math.sin(a + 0.018D) * ring, len * 0.42F, wid * 0.65F, a, 255, 110, 110, strength * 0.18F);
            }
            if (drew) BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        private void renderCrimsonRibbons(Matrix4f matrix, double x, double y, double z, double time, float live, float storm, float verdict, float collapse) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;
            // Ribbons need storm and are boosted by verdict.
            float strength = live * storm * (0.32F + verdict * 0.28F) * (1.0F - collapse * 0.40F);
            for (int i = 0; i < RIBBONS; i++) {
                float s = ribbons[i];
                float s2 = hash(this.seed, 13200 + i);
                double a = s * (float) (Math.PI * 2.0D) + time * (0.018D + s2 * 0.026D) * ((i % 2 == 0) ? 1.0D : -1.0D);
                double base = this.radius * (0.08D + s2 * 0.24D);
                double out = this.radius * (0.28D + storm * (0.38D + s * 0.36D));
                double lx = x + Math.cos(a) * base;
                double ly = y + (s2 - 0.4D) * this.radius * 0.32D;
                double lz = z + Math.sin(a) * base;
                // Seven segments per ribbon; the angle sweeps forward as the ribbon reaches
                // outward.
                for (int seg = 1; seg <= 7; seg++) {
                    double p = seg / 7.0D;
                    double aa = a + p * (1.2D + s2 * 1.2D) + Math.sin(time * 0.090D + seg + i) * 0.22D;
                    double d = base + out * p;
                    double nx = x + Math.cos(aa) * d;
                    // sin(p * PI) arcs the ribbon up to its peak at p = 0.5 and back down at p =
                    // 1.
                    double ny = y + Math.sin(p * Math.PI) * this.radius * (0.12D + s * 0.22D) + (s2 - 0.5D) * this.radius * 0.42D;
                    double nz = z + Math.sin(aa) * d;
                    // Opacity drops by up to 40 percent toward the outer end.
                    float alpha = strength * (0.18F + s * 0.26F) * (1.0F - (float) p * 0.40F);
                    drew |= addRibbon(buffer, matrix, lx, ly, lz, nx, ny, nz, 1.2F + s2 * 2.4F, 255, 0, 30, alpha);
                    lx = nx;
                    ly = ny;
                    lz = nz;
                }
            }
            if (drew) BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        private void renderShards(Matrix4f matrix, double x, double y, double z, double time, float live, float storm, float execute, float collapse) {
            // TRIANGLES mode, because addTriangleShard emits three vertices per shard.
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;
            float strength = live * storm * (0.30F + execute * 0.28F) * (1.0F - collapse * 0.42F);
            for (int i = 0; i < SHARDS; i++) {
                float s = shards[i];
                float s2 = hash(this.seed, 3200 + i);
                float s3 = hash(this.seed, 3400 + i);
                double a = s * (float) (Math.PI * 2.0D) + time * (0.020D + s2 * 0.030D) * ((i % 2 == 0) ? 1.0D : -1.0D);
                double d = this.radius * (0.12D + storm * (0.34D + s2 * 0.88D));
                double yy = y + (s3 - 0.35D) * this.radius * (0.72D + execute * 0.50D);
                double len = this.radius * (0.040D + s * 0.120D + execute * 0.040D);
                double w = this.radius * (0.008D + s2 * 0.022D);
                // Every fifth shard is brighter; the others are darker red.
                int red = i % 5 == 0 ? 255 : 190;
                int blue = i % 5 == 0 ? 36 : 12;
                drew |= addTriangleShard(buffer, matrix, x + Math.cos(a) * d, yy, z + Math.sin(a) * d, a + time * 0.060D, len, w, red, 0, blue, strength * (0.30F + s3 * 0.26F));
            }
            if (drew) BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        private void renderFinalSentence(Matrix4f matrix, double x, double y, double z, double time, float live, float execute, float collapse) {
            // Nothing is drawn until execute has begun.
            if (execute <= 0.001F) return;
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drew = false;
            // With radius 10 and execute 1, h = 20.2. The beams reach from 0.5 h below y to h
            // above it.
            double h = this.radius * (0.86D + execute * 1.16D);
            double w = this.radius * (0.045D + execute * 0.040D);
            float alpha = live * execute * (0.62F + collapse * 0.24F);
            // Eight ribbon pairs around the axis, 45 degrees apart, form a bright vertical column
            // of glow with a pale core.
            for (int i = 0; i < 8; i++) {
                double a = i * (float) Math.PI / 4.0D + time * 0.012D;
                double sx = Math.cos(a) * w;
                double sz = Math.sin(a) * w;
                drew |= addRibbon(buffer, matrix, x - sx, y - h * 0.50D, z - sz, x + sx, y + h, z + sz, 5.0F + execute * 6.0F, 255, 0, 30, alpha * 0.28F);
                drew |= addRibbon(buffer, matrix, x - sx * 0.42D, y - h * 0.38D, z - sz * 0.42D, x + sx * 0.42D, y + h * 0.84D, z + sz * 0.42D, 1.1F + execute * 2.0F, 255, 140, 140, alpha * 0.36F);
            }
            double cross = this.radius * (0.38D + execute * 0.38D);
            // Four horizontal ribbons at 0.24 h make a crossbar that rotates slowly.
            for (int i = 0; i < 4; i++) {
                double a = i * (float) (Math.PI / 2.0D) + time * 0.018D;
                drew |= addRibbon(buffer, matrix, x - Math.cos(a) * cross, y + h * 0.24D, z - Math.sin(a) * cross, x + Math.cos(a) * cross, y + h * 0.24D, z + Math.sin(a) * cross, 2.4F + execute * 3.0F, 255, 0, 30, alpha * 0.42F);
            }
            if (drew) BufferUploader.drawWithShader(buffer.buildOrThrow());
            // The sphere is drawn after the buffer is uploaded, because renderSphere begins its
            // own buffer.
            renderSphere(matrix, x, y + this.radius * 0.40D, z, this.radius * (0.16F + execute * 0.12F + collapse * 0.14F), this.radius * (0.18F + execute * 0.30F), 255, 0, 32, alpha * 0.20F, 8, 56, time * 0.120D, 0.75F);
        }

        private void renderAfterPulse(Matrix4f matrix, double x, double y, double z, double time, float live, float collapse) {
            // The after-pulse only appears once collapse has begun.
            if (collapse <= 0.001F) return;
            float c = smooth(collapse);
            // The rings expand from 0.22 radius to 1.77 radius as the smoothed collapse goes from
            // 0 to 1.
            double size = this.radius * (0.22D + c * 1.55D);
            renderRing(matrix, x, y - this.radius * 0.10D, z, size * 0.10D, size, this.radius * (0.030D + c * 0.080D), time * 0.080D, 255, 0, 30, live * c * 0.52F, 160);
            renderRing(matrix, x, y, z, size * 0.02D, size * 0.68D, this.radius * (0.050D + c * 0.100D), -time * 0.140D, 255, 120, 120, live * c * 0.18F, 160);
        }

        /**
         * Builds a spheroid from stacks by slices quads: radius sets the horizontal size and
         * height the vertical, so unequal values flatten or stretch it.
         */
        private static void renderSphere(Matrix4f matrix, double x, double y, double z, float radius, float height, int red, int green, int blue, float alpha, int stacks, int slices, double rotation, float rimPower) {
            // Nearly invisible shells are skipped before any buffer is begun, so the empty-buffer
            // case never reaches buildOrThrow.
            if (alpha <= 0.0005F) return;
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (int stack = 0; stack < stacks; stack++) {
                double v0 = stack / (double) stacks;
                double v1 = (stack + 1) / (double) stacks;
                // Latitude runs from -PI/2 at the bottom to +PI/2 at the top. With 10 stacks each
                // band covers 18 degrees.
                double phi0 = -(float) (Math.PI / 2.0D) + Math.PI * v0;
                double phi1 = -(float) (Math.PI / 2.0D) + Math.PI * v1;
                for (int slice = 0; slice < slices; slice++) {
                    double u0 = slice / (double) slices;
                    double u1 = (slice + 1) / (double) slices;
                    // rotation shifts every longitude, which spins the shell. sphereVertex also
                    // uses rotation to animate its banding.
                    double theta0 = (float) (Math.PI * 2.0D) * u0 + rotation;
                    double theta1 = (float) (Math.PI * 2.0D) * u1 + rotation;
                    // The four corners go around the patch in order, which is the vertex order
                    // QUADS expects.
                    sphereVertex(buffer, matrix, x, y, z, radius, height, theta0, phi0, red, green, blue, alpha, rimPower, rotation);
                    sphereVertex(buffer, matrix, x, y, z, radius, height, theta0, phi1, red, green, blue, alpha, rimPower, rotation);
                    sphereVertex(buffer, matrix, x, y, z, radius, height, theta1, phi1, red, green, blue, alpha, rimPower, rotation);
                    sphereVertex(buffer, matrix, x, y, z, radius, height, theta1, phi0, red, green, blue, alpha, rimPower, rotation);
                }
            }
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        private static void sphereVertex(BufferBuilder buffer, Matrix4f matrix, double cx, double cy, double cz, float radius, float height, double theta, double phi, int red, int green, int blue, float alpha, float rimPower, double rotation) {
            float px = (float) (Math.cos(phi) * Math.cos(theta)) * radius;
            float py = (float) Math.sin(phi) * height;
            float pz = (float) (Math.cos(phi) * Math.sin(theta)) * radius;
            // rim is the horizontal distance from the axis relative to radius, so it is 1 at the
            // equator and 0 at the poles. The max avoids dividing by zero.
            float rim = Mth.clamp((float) Math.sqrt(px * px + pz * pz) / Math.max(0.001F, radius), 0.0F, 1.0F);
            // wave bands the opacity between 0.36 and 1.0 in a diagonal pattern that moves with
            // rotation.
            float wave = 0.68F + 0.32F * (float) Math.sin(theta * 6.0D + phi * 4.0D + rotation * 4.0D);
            // Raising rim to rimPower fades the poles. At 60 degrees latitude rim is 0.5, and with
            // rimPower 0.82 the factor is about 0.57.
            float a = alpha * Mth.clamp((float) Math.pow(rim, rimPower), 0.0F, 1.0F) * wave;
            buffer.addVertex(matrix, (float) cx + px, (float) cy + py, (float) cz + pz)
                    .setColor(red, green, blue, alpha(a));
        }

        /**
         * Draws an annulus from inner to outer in flat quads: opaque at the inner edge and 22
         * percent alpha at the outer edge.
         */
        private static void renderDisc(Matrix4f matrix, double x, double y, double z, double inner, double outer, double rotation, int red, int green, int blue, float alpha, int slices) {
            if (alpha <= 0.0005F) return;
            // A zero or negative width is skipped, which also avoids an empty build.
            if (outer <= inner) return;
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (int i = 0; i < slices; i++) {
                double u0 = i / (double) slices;
                double u1 = (i + 1) / (double) slices;
                double a0 = u0 * (float) (Math.PI * 2.0D) + rotation;
                double a1 = u1 * (float) (Math.PI * 2.0D) + rotation;
                ringVertex(buffer, matrix, x, y, z, inner, a0, red, green, blue, alpha);
                ringVertex(buffer, matrix, x, y, z, inner, a1, red, green, blue, alpha);
                ringVertex(buffer, matrix, x, y, z, outer, a1, red, green, blue, alpha * 0.22F);
                ringVertex(buffer, matrix, x, y, z, outer, a0, red, green, blue, alpha * 0.22F);
            }
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        /**
         * Draws a wavy annulus. wobble sets the vertical amplitude of seven waves around the
         * circle.
         */
        private static void renderRing(Matrix4f matrix, double x, double y, double z, double inner, double outer, double wobble, double rotation, int red, int green, int blue, float alpha, int slices) {
            if (alpha <= 0.0005F) return;
            if (outer <= inner) return;
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (int i = 0; i < slices; i++) {
                double u0 = i / (double) slices;
                double u1 = (i + 1) / (double) slices;
                double a0 = u0 * (float) (Math.PI * 2.0D) + rotation;
                double a1 = u1 * (float) (Math.PI * 2.0D) + rotation;
                // The 7 times angle term gives seven crests per turn, and rotation * 3 makes them
                // travel.
                double y0 = y + Math.sin(a0 * 7.0D + rotation * 3.0D) * wobble;
                double y1 = y + Math.sin(a1 * 7.0D + rotation * 3.0D) * wobble;
                // In each slice, the corners at angle a0 are transparent while those at a1 carry
                // alpha (62 percent on the outer edge), so the ring shades slice by slice.
                ringVertex(buffer, matrix, x, y0, z, inner, a0, red, green, blue, 0.0F);
                ringVertex(buffer, matrix, x, y1, z, inner, a1, red, green, blue, alpha);
                ringVertex(buffer, matrix, x, y1, z, outer, a1, red, green, blue, alpha * 0.62F);
                ringVertex(buffer, matrix, x, y0, z, outer, a0, red, green, blue, 0.0F);
            }
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        private static void ringVertex(BufferBuilder buffer, Matrix4f matrix, double x, double y, double z, double radius, double angle, int red, int green, int blue, float alpha) {
            buffer.addVertex(matrix, (float) (x + Math.cos(angle) * radius), (float) y, (float) (z + Math.sin(angle) * radius))
                    .setColor(red, green, blue, alpha(alpha));
        }

        /**
         * Adds one quad along the segment from point 1 to point 2, offset sideways by width, and
         * returns whether anything was added.
         */
        private static boolean addRibbon(BufferBuilder buffer, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, float width, int red, int green, int blue, float alpha) {
            if (alpha <= 0.0005F) return false;
            Vec3 dir = new Vec3(x2 - x1, y2 - y1, z2 - z1);
            // Crossing with the up axis gives (-dz, 0, dx), a horizontal vector perpendicular to
            // the segment, so only x and z are offset.
            Vec3 side = dir.cross(new Vec3(0.0D, 1.0D, 0.0D));
            // A vertical segment has a near-zero cross product, so the x axis is used as the side
            // direction instead.
            if (side.lengthSqr() < 0.0001D) side = new Vec3(1.0D, 0.0D, 0.0D);
            else side = side.normalize();
            side = side.scale(width);
            int a = alpha(alpha);
            // The minus side of the ribbon is transparent and the plus side carries alpha, so each
            // ribbon fades across its width.
            buffer.addVertex(matrix, (float) (x1 - side.x), (float) y1, (float) (z1 - side.z)).setColor(red, green, blue, 0);
            buffer.addVertex(matrix, (float) (x1 + side.x), (float) y1, (float) (z1 + side.z)).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) (x2 + side.x), (float) y2, (float) (z2 + side.z)).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) (x2 - side.x), (float) y2, (float) (z2 - side.z)).setColor(red, green, blue, 0);
            return true;
        }

        /**
         * Adds an upright quad between columns (x1, z1) and (x2, z2), from y1 to y2. The first
         * column is transparent and the second carries alpha.
         */
        private static boolean addBeam(BufferBuilder buffer, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, int red, int green, int blue, float alpha) {
            if (alpha <= 0.0005F) return false;
            int a = alpha(alpha);
            buffer.addVertex(matrix, (float) x1, (float) y1, (float) z1).setColor(red, green, blue, 0);
            buffer.addVertex(matrix, (float) x2, (float) y1, (float) z2).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) x2, (float) y2, (float) z2).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) x1, (float) y2, (float) z1).setColor(red, green, blue, 0);
            return true;
        }

        /**
         * Adds a diamond: a back tip and a front tip length apart along angle, plus side points
         * offset by width both sideways and vertically, which tilts the shape.
         */
        private static boolean addDiamond(BufferBuilder buffer, Matrix4f matrix, double x, double y, double z, double length, double width, double angle, int red, int green, int blue, float alpha) {
            if (alpha <= 0.0005F) return false;
            double fx = Math.cos(angle) * length;
            double fz = Math.sin(angle) * length;
            double sx = Math.cos(angle + (float) (Math.PI / 2.0D)) * width;
            double sz = Math.sin(angle + (float) (Math.PI / 2.0D)) * width;
            int a = alpha(alpha);
            buffer.addVertex(matrix, (float) (x - fx), (float) y, (float) (z - fz)).setColor(red, green, blue, 0);
            buffer.addVertex(matrix, (float) (x + sx), (float) (y + width), (float) (z + sz)).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) (x + fx), (float) y, (float) (z + fz)).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) (x - sx), (float) (y - width), (float) (z - sz)).setColor(red, green, blue, 0);
            return true;
        }

        /**
         * Adds a square of half-size size in the x-y plane at fixed z, transparent on its left
         * edge.
         */
        private static boolean addSquare(BufferBuilder buffer, Matrix4f matrix, double x, double y, double z, double size, int red, int green, int blue, float alpha) {
            if (alpha <= 0.0005F) return false;
            int a = alpha(alpha);
            buffer.addVertex(matrix, (float) (x - size), (float) (y - size), (float) z).setColor(red, green, blue, 0);
            buffer.addVertex(matrix, (float) (x + size), (float) (y - size), (float) z).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) (x + size), (float) (y + size), (float) z).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) (x - size), (float) (y + size), (float) z).setColor(red, green, blue, 0);
            return true;
        }

        /**
         * Adds a triangle: a transparent and an opaque base corner 0.45 length behind the centre,
         * and a tip length ahead, raised by 0.18 length.
         */
        private static boolean addTriangleShard(BufferBuilder buffer, Matrix4f matrix, double x, double y, double z, double angle, double length, double width, int red, int green, int blue, float alpha) {
            if (alpha <= 0.0005F) return false;
            double fx = Math.cos(angle) * length;
            double fz = Math.sin(angle) * length;
            double sx = Math.cos(angle + (float) (Math.PI / 2.0D)) * width;
            double sz = Math.sin(angle + (float) (Math.PI / 2.0D)) * width;
            int a = alpha(alpha);
            buffer.addVertex(matrix, (float) (x - fx * 0.45D - sx), (float) y, (float) (z - fz * 0.45D - sz)).setColor(red, green, blue, 0);
            buffer.addVertex(matrix, (float) (x - fx * 0.45D + sx), (float) y, (float) (z - fz * 0.45D + sz)).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) (x + fx), (float) (y + length * 0.18D), (float) (z + fz)).setColor(red, green, blue, a);
            return true;
        }

        /**
         * Adds a radial spike: its base is centred at distance ring along angle, and its tip lies
         * length further out, raised by 0.2 length.
         */
        private static boolean addTriangleSpike(BufferBuilder buffer, Matrix4f matrix, double x, double y, double z, double angle, double ring, double length, double width, int red, int green, int blue, float alpha) {
            if (alpha <= 0.0005F) return false;
            double bx = x + Math.cos(angle) * ring;
            double bz = z + Math.sin(angle) * ring;
            double tx = x + Math.cos(angle) * (ring + length);
            double tz = z + Math.sin(angle) * (ring + length);
            double sx = Math.cos(angle + (float) (Math.PI / 2.0D)) * width;
            double sz = Math.sin(angle + (float) (Math.PI / 2.0D)) * width;
            int a = alpha(alpha);
            buffer.addVertex(matrix, (float) (bx - sx), (float) y, (float) (bz - sz)).setColor(red, green, blue, 0);
            buffer.addVertex(matrix, (float) (bx + sx), (float) y, (float) (bz + sz)).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) tx, (float) (y + length * 0.20D), (float) tz).setColor(red, green, blue, a);
            return true;
        }

        /**
         * Adds a four-vertex bird shape: transparent wing tips 1.7 size to each side, an opaque
         * raised back, and an opaque point 0.3 size forward and slightly below.
         */
        private static boolean addBird(BufferBuilder buffer, Matrix4f matrix, double x, double y, double z, double size, double angle, int red, int green, int blue, float alpha) {
            if (alpha <= 0.0005F) return false;
            double fx = Math.cos(angle);
            double fz = Math.sin(angle);
            double sx = Math.cos(angle + (float) (Math.PI / 2.0D));
            double sz = Math.sin(angle + (float) (Math.PI / 2.0D));
            int a = alpha(alpha);
            buffer.addVertex(matrix, (float) (x - sx * size * 1.70D), (float) y, (float) (z - sz * size * 1.70D)).setColor(red, green, blue, 0);
            buffer.addVertex(matrix, (float) x, (float) (y + size * 0.42D), (float) z).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) (x + sx * size * 1.70D), (float) y, (float) (z + sz * size * 1.70D)).setColor(red, green, blue, 0);
            buffer.addVertex(matrix, (float) (x + fx * size * 0.30D), (float) (y - size * 0.22D), (float) (z + fz * size * 0.30D)).setColor(red, green, blue, a);
            return true;
        }

        /**
         * Converts 0 to 1 opacity to a byte, truncating: 0.5 gives 127, 1.2 gives 306 clamped to
         * 255, and negative values give 0.
         */
        private static int alpha(float alpha) {
            return Mth.clamp((int) (alpha * 255.0F), 0, 255);
        }

        /**
         * Returns an envelope that rises over 0.13 of t after start and falls over 0.16 after end.
         * For storm (0.20, 0.72): t = 0.265 gives 0.5, t = 0.40 gives 1, and t = 0.80 gives 0.5.
         */
        private static float phase(float t, float start, float end) {
            float up = smooth(Mth.clamp((t - start) / 0.13F, 0.0F, 1.0F));
            float down = 1.0F - smooth(Mth.clamp((t - end) / 0.16F, 0.0F, 1.0F));
            return Mth.clamp(up * down, 0.0F, 1.0F);
        }

        /**
         * Smoothstep 3v^2 - 2v^3 for inputs already clamped to 0 to 1: 0.5 maps to 0.5, and 0.25
         * maps to 0.15625.
         */
        private static float smooth(float value) {
            return value * value * (3.0F - 2.0F * value);
        }

        // Deterministic pseudo-random value in [0, 1] for a seed and index.
        private static float hash(long seed, int index) {
            // The index is multiplied as a long, so large indices cannot overflow int. Alternating
            // xor-shifts and multiplies then spread every input bit across the value.
            long value = seed ^ (index * 341873128712L);
            value ^= value >>> 33;
            value *= 0xFF51AFD7ED558CCDL;
            value ^= value >>> 33;
            value *= 0xC4CEB9FE1A85EC53L;
            value ^= value >>> 33;
            // Keeps the low 24 bits and divides by their maximum 16777215, so the result spans 0
            // to 1 inclusive.
            return (value & 0xFFFFFFL) / 16777215.0F;
        }
    }
}
