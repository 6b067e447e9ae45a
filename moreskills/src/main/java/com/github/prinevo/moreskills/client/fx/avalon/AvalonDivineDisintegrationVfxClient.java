/*
 * Renders a client-only golden beam-and-explosion effect in two variants: a charge phase of
 * stacked rotating magic circles with gathering motes, and a strike phase of a sky beam, a
 * detonation and lingering embers. spawn filters incoming payloads and queues them as Cast entries
 * in a shared list capped at twelve. render, registered on the NeoForge event bus on the first
 * accepted spawn, walks that list on each AFTER_PARTICLES frame, drops expired casts, triggers
 * camera shake and has draw route each cast to charge or strike. Those builders compose smaller
 * primitives down to quad and vertex, which append colored triangles to one buffer submitted once
 * per frame. Every random-looking value comes from hash of the payload seed, so each frame redraws
 * the same layout, advanced only by age.
 */
package com.github.prinevo.moreskills.client.fx.avalon;

import com.github.prinevo.moreskills.client.fx.ClientVfxGate;
import com.github.prinevo.moreskills.client.fx.PathsClientState;
import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;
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

/**
 * 艾瓦隆·圣兵·消灭之心的客户端专属后效。
 *
 * 全部粒子、射线、法阵、爆炸光团和残光都在 RenderLevelStageEvent.AFTER_PARTICLES 阶段绘制。
 */
public final class AvalonDivineDisintegrationVfxClient {
    /**
     * Active casts in spawn order, shared by spawn and render: spawn appends and trims from the
     * front, and render removes entries whose age has passed their lifetime.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    private static final int GOLD_DEEP_R = 255;
    private static final int GOLD_DEEP_G = 105;
    private static final int GOLD_DEEP_B = 4;
    private static final int GOLD_R = 255;
    private static final int GOLD_G = 180;
    private static final int GOLD_B = 32;
    private static final int GOLD_HOT_R = 255;
    private static final int GOLD_HOT_G = 224;
    private static final int GOLD_HOT_B = 98;
    private static final int GOLD_PALE_R = 255;
    private static final int GOLD_PALE_G = 248;
    private static final int GOLD_PALE_B = 208;
    /**
     * Set once by init so the render listener is added to the event bus a single time, however
     * many casts are spawned.
     */
    private static boolean initialized;

    private AvalonDivineDisintegrationVfxClient() {
    }

    /** 首次生成特效时才注册渲染监听。 */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(AvalonDivineDisintegrationVfxClient::render);
    }

    /**
     * Queues one effect from a payload after the gate, variant, world and distance checks; any
     * failed check returns without touching the list or the event bus.
     */
    public static void spawn(ArthurAvalonVfxData payload) {
        if (!ClientVfxGate.allowed("avalon_divine_disintegration")) {
            return;
        }
        if (payload.variant() == 2) {
            // 变体 2 不生成任何特效。
            return;
        }
        // Registration happens only after the gate and variant checks pass, so nothing is
        // registered while this effect is disabled or only variant 2 arrives.
        init();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        // A cast is kept when either endpoint lies within 980 blocks of the player; squared
        // distances are compared to avoid a square root. A player 1000 blocks from the impact but
        // 500 from the start still receives it.
        double maxDistance = 980.0;
        if (minecraft.player.distanceToSqr(payload.end()) > maxDistance * maxDistance
                && minecraft.player.distanceToSqr(payload.start()) > maxDistance * maxDistance) {
            return;
        }
        // born holds real-time milliseconds, so a cast's age follows wall-clock time rather than
        // the world's tick count.
        CASTS.add(new Cast(payload, Util.getMillis()));
        // At most twelve casts live at once; when a thirteenth arrives, the oldest entry at index
        // 0 is dropped.
        while (CASTS.size() > 12) {
            CASTS.remove(0);
        }

    }

    /**
     * Called for every level render stage. The gate is checked before the stage filter, so
     * disabling the effect empties the queue on the next stage event even though nothing is drawn.
     */
    private static void render(RenderLevelStageEvent event) {
        if (!ClientVfxGate.allowed("avalon_divine_disintegration")) {
            CASTS.clear();
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || CASTS.isEmpty()) {
            return;
        }
        // One timestamp is taken per frame so every cast and every animated layer in that frame
        // share the same clock.
        long now = Util.getMillis();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();

        // Depth testing stays on so world geometry still hides the glow, while the depth mask is
        // off so these translucent layers never hide each other or later translucent draws.
        // Culling is off because the quads and discs are wound without a consistent facing.
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        // Color channels add source times alpha onto the framebuffer, so overlapping layers only
        // brighten into a glow; the alpha channel uses ordinary over-blending.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
        );
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // Translating by the negative camera position lets every helper pass absolute world
        // coordinates while the matrix places them relative to the camera.
        poseStack.pushPose();
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        Matrix4f matrix = poseStack.last().pose();
        // A single TRIANGLES buffer with position and color only is filled by all casts this
        // frame; each quad contributes six vertices and each fan slice three.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        // Tracks whether any vertex was written; building an empty buffer throws, so the upload is
        // skipped when every layer was invisible.
        boolean wrote = false;

        Iterator<Cast> iterator = CASTS.iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            // Age is measured in ticks from real elapsed milliseconds, so it is fractional and
            // animations stay smooth between game ticks.
            float age = cast.ageTicks(now);
            if (cast.dead(age)) {
                // Removing through the iterator lets expired casts leave the list during the same
                // pass that draws the others.
                iterator.remove();
                continue;
            }
            // Shake is handled before drawing and runs even when every layer of this cast is too
            // faint to emit vertices.
            cast.updateShake(minecraft, age);
            wrote |= draw(buffer, matrix, camera, cast, age, now);
        }

        if (wrote) {
            try {
                // All casts go to the GPU in one draw call; an IllegalStateException from building
                // or uploading is swallowed so the frame still reaches the state reset below.
                BufferUploader.drawWithShader(buffer.buildOrThrow());
            } catch (final IllegalStateException ignored) {
            }
        }
        // The pose is popped and depth mask, culling and blending are set back to their defaults
        // so later rendering does not inherit the additive state.
        poseStack.popPose();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

    }

    /**
     * Resolves the shared parameters for one cast and hands them to charge or strike, returning
     * whether any vertex was written.
     */
    private static boolean draw(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Cast cast, float age, long now) {
        ArthurAvalonVfxData payload = cast.payload;
        Vec3 center = payload.end();
        Vec3 sky = payload.start();
        // Guarantees the beam source sits at least 64 blocks above the impact: with the impact at
        // y=70 and a start at y=100, the source becomes y=290, directly above the impact.
        if (sky.y < center.y + 64.0) {
            sky = center.add(0.0, 220.0, 0.0);
        }
        // The payload radius becomes the base size of every layer, limited to 12..120; a radius of
        // 200 draws as 120 and a radius of 5 as 12.
        float scale = Mth.clamp(payload.radius(), 12.0F, 120.0F);
        // Milliseconds within the current hour, converted to seconds, give a value from 0 to 3600
        // that wraps each hour, keeping the float small enough to keep its fractional precision.
        float time = (now % 3_600_000L) * 0.001F;
        // Distance from the camera to the impact picks how many segments, rings and particles
        // every layer uses.
        int detail = detailLevel(camera.distanceTo(center));

        // Variant 0 is the charge phase; any other variant that reaches this point is drawn as the
        // strike.
        if (payload.variant() == 0) {
            return charge(buffer, matrix, camera, center, sky, scale, age, payload.durationTicks(), time, payload.seed(), detail);
        }
        return strike(buffer, matrix, camera, center, sky, scale, age, payload.durationTicks(), time, payload.seed(), detail);
    }

    /**
     * 吟唱期：逐层升起的法阵环塔、上升光点、汇聚火花，以及高处的核心光团与星芒。
     */
    private static boolean charge(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 camera,
            Vec3 center,
            Vec3 sky,
            float scale,
            float age,
            int durationTicks,
            float time,
            long seed,
            int detail
    ) {
        // Zero or negative durations are treated as one tick so the divisions below never divide
        // by zero.
        float total = Math.max(1.0F, durationTicks);
        float progress = Mth.clamp(age / total, 0.0F, 1.0F);
        // Because draw already lifts sky at least 64 blocks above center, this test passes and top
        // is sky whenever charge is reached through draw.
        Vec3 top = sky.y > center.y + 48.0 ? sky : center.add(0.0, 220.0, 0.0);
        // acceleratingSpin returns an angle that grows slowly at first and very fast near the end,
        // so the ring tower speeds up as the charge completes.
        boolean wrote = ringAscensionTower(buffer, matrix, center, top, scale, progress, acceleratingSpin(age, total), seed, detail, 1.0F);
        // Overall strength for the motes and sparks ramps from 0.28 at the start to 1.0 at the
        // end; at progress 0.5 it is 0.64.
        float chargeLive = 0.28F + progress * 0.72F;
        // Each layer XORs the seed with its own constant so different layers draw different hash
        // values and do not repeat one another's layout.
        wrote |= columnMotes(buffer, matrix, camera, center, top, scale * 0.96F, chargeLive * 0.68F, age, seed ^ 0x47A1L, detail);
        // Sparks converge on a point that rises from 0.18 to 0.62 scale above the impact while
        // their starting spread grows from 0.96 to 2.5 scale as progress goes from 0 to 1.
        wrote |= convergingSparks(buffer, matrix, camera, center.add(0.0, scale * (0.18 + progress * 0.44), 0.0), scale * (0.96F + progress * 1.54F), chargeLive * 0.84F, age, seed ^ 0x47A2L, detail);
        // The orb and starburst near the top start with zero alpha and brighten in proportion to
        // progress, so they only appear as the charge builds.
        wrote |= softOrb(buffer, matrix, camera, top.add(0.0, -scale * 0.30, 0.0), scale * (0.58F + progress * 1.10F), progress * 0.34F, true);
        wrote |= starburst(buffer, matrix, camera, top.add(0.0, -scale * 0.26, 0.0), scale * (1.16F + progress * 1.48F), progress * 0.26F, -age * 0.026F, seed ^ 0x47A3L, detail);
        return wrote;
    }

    /**
     * Stacks rotating magic circles between center and top that switch on one after another as
     * progress rises, then adds larger crown rings near the top. live scales every ring's alpha;
     * at or below 0.001 nothing is drawn.
     */
    private static boolean ringAscensionTower(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 top, float scale, float progress, float spin, long seed, int detail, float live) {
        if (live <= 0.001F) return false;
        boolean wrote = false;
        // Ring count depends on detail: 7 close up, 6 at middle range, 4 far away.
        int ringCount = detail >= 3 ? 7 : detail == 2 ? 6 : 4;
        // Vertical span for the rings, leaving 8 blocks of headroom under top but never below 42
        // blocks, so a low top still spreads the rings apart.
        double usableHeight = Math.max(42.0, top.y - center.y - 8.0);
        for (int i = 0; i < ringCount; i++) {
            // f runs from 0 for the lowest ring to 1 for the highest; the guard avoids dividing by
            // zero for a single ring.
            float f = ringCount <= 1 ? 0.0F : i / (float) (ringCount - 1);
            float threshold = 0.018F + f * 0.60F;
            // Each ring fades in over 0.055 of progress after its threshold. With 7 rings, ring 3
            // has f=0.5 and threshold 0.318, so it starts at progress 0.318 and is fully visible
            // by 0.373.
            float appear = smoother(Mth.clamp((progress - threshold) / 0.055F, 0.0F, 1.0F)) * live;
            if (appear <= 0.001F) continue;
            float sizeCurve = (float) Math.pow(f, 1.14);
            float heightCurve = (float) Math.pow(f, 1.08);
            // Radius grows with height from 0.14 to 1.48 times scale; with scale 40 that spans 5.6
            // to 59.2 blocks.
            float radius = scale * (0.14F + sizeCurve * 1.34F);
            // Rings occupy 5% to 72% of the usable height, with powers slightly above 1 crowding
            // the lower rings together a little.
            double y = center.y + 0.10 + usableHeight * (0.05 + heightCurve * 0.67);
            Vec3 ringCenter = new Vec3(center.x, y, center.z);
            // Even rings turn one way and odd rings the other, and higher rings turn faster.
            float direction = (i & 1) == 0 ? 1.0F : -1.0F;
            float speed = 0.30F + f * 1.10F + (i % 3) * 0.045F;
            // The starting angle of each ring is fixed by the seed, so it stays stable from frame
            // to frame.
            float phase = hash(seed ^ 0x4F1B_BCDC_BFA5_4001L, 17000 + i * 41) * Mth.TWO_PI;
            // (i * 2) % 6 only yields 0, 2 or 4, so the tower uses three of the six circle styles.
            int style = (i * 2) % 6;
            // Because + binds tighter than ^, the seed is XORed with the whole sum, giving each
            // ring its own seed.
            wrote |= magicCircle(buffer, matrix, ringCenter, radius, phase + direction * spin * speed, appear, seed ^ 7146057691288625177L + i * -7046029254386353131L, detail, style);
        }
        // Crown rings start at progress 0.60 and sit at 76% to 90% of the usable height, wider
        // than any tower ring (1.50 to 2.28 times scale).
        int crownCount = detail >= 3 ? 3 : 2;
        for (int i = 0; i < crownCount; i++) {
            float f = crownCount <= 1 ? 0.0F : i / (float) (crownCount - 1);
            // With two crowns the thresholds are 0.60 and 0.82; with three they are 0.60, 0.71 and
            // 0.82, each fading in over 0.065 of progress.
            float threshold = 0.60F + f * 0.22F;
            float appear = smoother(Mth.clamp((progress - threshold) / 0.065F, 0.0F, 1.0F)) * live;
            if (appear <= 0.001F) continue;
            float radius = scale * (1.50F + f * 0.78F);
            double y = center.y + usableHeight * (0.76 + f * 0.14);
            Vec3 ringCenter = new Vec3(center.x, y, center.z);
            float direction = (i & 1) == 0 ? -1.0F : 1.0F;
            float phase = hash(seed ^ 0x2D35_8DCC_AA6C_78A5L, 18000 + i * 53) * Mth.TWO_PI;
            float speed = 1.16F + i * 0.24F;
            // (i + 1) % 6 gives the crowns styles 1, 2 and 3.
            wrote |= magicCircle(buffer, matrix, ringCenter, radius, phase + direction * spin * speed, appear, seed ^ -7723592293110705685L + i * -4658895280553007687L, detail, (i + 1) % 6);
        }
        return wrote;
    }

    /**
     * Spin angle made of a term linear in age plus powers of progress weighted by total, so it
     * stays small early and accelerates sharply at the end. With total 100: at age 50 (p=0.5) it
     * is about 0.77 radians; at age 100 (p=1) about 34.3.
     */
    private static float acceleratingSpin(float age, float total) {
        float p = Mth.clamp(age / Math.max(1.0F, total), 0.0F, 1.0F);
        float p2 = p * p;
        float p4 = p2 * p2;
        float p8 = p4 * p4;
        float p12 = p8 * p4;
        return age * (0.0032F + 0.0036F * p2) + total * (0.012F * p2 + 0.034F * p4 + 0.110F * p8 + 0.180F * p12);
    }

    /**
     * Draws the impact phase: a beam from top to the ground, flame and spark sleeves, ground
     * circles, an opening flash, a detonation with a weaker second pulse, and lingering embers.
     * Timing is in ticks since the cast started.
     */
    private static boolean strike(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 camera,
            Vec3 center,
            Vec3 sky,
            float scale,
            float age,
            int durationTicks,
            float time,
            long seed,
            int detail
    ) {
        float total = Math.max(1.0F, durationTicks);
        // The beam and ground circles fade in over the first three ticks.
        float appear = smoother(Mth.clamp(age / 3.0F, 0.0F, 1.0F));
        // Fading starts at 66% of the duration and ends at its end: with 60 ticks it starts at
        // 39.6, and at age 50 the fade is about 0.48.
        float fade = 1.0F - smoother(Mth.clamp((age - total * 0.66F) / Math.max(1.0F, total * 0.34F), 0.0F, 1.0F));
        float live = appear * fade;
        // impactEnvelope peaks at 1 at its center tick and reaches 0 at plus or minus width ticks;
        // the flash spans ticks 0 to 3, the detonation about -4.6 to 10.6, and the second pulse -1
        // to 21.4.
        float flash = impactEnvelope(age, 1.0F, 2.0F);
        float detonation = impactEnvelope(age, 3.0F, 7.6F);
        float secondary = impactEnvelope(age, 10.2F, 11.2F);
        // blast follows whichever pulse is stronger, with the second pulse capped at 72% of its
        // peak.
        float blast = Math.max(detonation, secondary * 0.72F);
        // Embers stay at full strength until tick 32, then fade out by the end of the duration;
        // the denominator is at least one tick so short casts do not divide by zero.
        float after = 1.0F - smoother(Mth.clamp((age - 32.0F) / Math.max(1.0F, total - 32.0F), 0.0F, 1.0F));
        // The ground point is raised slightly so the ground circle sits just above the impact
        // surface.
        Vec3 ground = center.add(0.0, 0.04, 0.0);
        Vec3 top = sky.y > center.y ? sky : center.add(0.0, 220.0, 0.0);
        // The beam widens from 0.52 to 0.82 times scale as the detonation peaks.
        float width = scale * (0.52F + detonation * 0.30F);

        boolean wrote = false;
        // Beam core, flame sleeve, spark sleeve and rising motes all share live, so they fade in
        // and out together.
        wrote |= eternalBeam(buffer, matrix, camera, top, ground, width, live * 1.08F, time, seed ^ 0x3411L, detail);
        wrote |= beamFlameMantle(buffer, matrix, camera, top, ground, scale, width * 1.08F, live * 1.10F, age, seed ^ 0x5A21L, detail);
        wrote |= beamSparks(buffer, matrix, camera, top, ground, scale, width * 1.02F, live * 1.08F, age, seed ^ 0x6B34L, detail);
        wrote |= columnMotes(buffer, matrix, camera, center, top, scale * 1.02F, live * 0.44F, age, seed ^ 0x3310L, detail);

        // 落点处的两层魔术阵，24 tick 后开始淡出。
        float circleLive = live * (1.0F - smoother(Mth.clamp((age - 24.0F) / 18.0F, 0.0F, 1.0F)));
        // The ground circle uses style 0; the second circle floats 0.76 scale higher, uses style 1
        // and turns the other way at a higher rate.
        wrote |= magicCircle(buffer, matrix, ground, scale * 1.08F, age * 0.028F, circleLive, seed ^ 0x7111L, detail, 0);
        wrote |= magicCircle(buffer, matrix, center.add(0.0, scale * 0.76, 0.0), scale * 0.84F, -age * 0.040F, circleLive * 0.74F, seed ^ 0x7222L, detail, 1);

        // Only during the first three ticks: a bright orb and starburst just above the impact,
        // both growing as the flash peaks.
        if (flash > 0.001F) {
            Vec3 focus = center.add(0.0, scale * 0.30, 0.0);
            wrote |= softOrb(buffer, matrix, camera, focus, scale * (3.8F + flash * 4.2F), flash, true);
            wrote |= starburst(buffer, matrix, camera, focus, scale * (2.4F + flash * 3.0F), flash, age * 0.16F, seed ^ 0x8111L, detail);
        }

        // Every detonation layer reads blast for alpha and age for expansion, so they swell
        // together and fade as the pulses pass.
        if (blast > 0.001F) {
            wrote |= meguminCore(buffer, matrix, camera, center, scale, age, blast, seed ^ 0x9001L, detail);
            wrote |= detonationLances(buffer, matrix, camera, center, scale, age, blast, seed ^ 0x9005L, detail);
            wrote |= explosionPetals(buffer, matrix, camera, center, scale, age, blast, seed ^ 0x9002L, detail);
            wrote |= explosionCloud(buffer, matrix, camera, center, scale, age, blast, seed ^ 0x9003L, detail);
            wrote |= explosionSparks(buffer, matrix, camera, center, scale, age, blast, seed ^ 0x9004L, detail);
            // 贴地的金色余热光晕，中心亮、边缘淡。
            wrote |= softDisk(buffer, matrix, ground, scale * (1.1F + smoother(Mth.clamp(age / 16.0F, 0.0F, 1.0F)) * 5.0F), 0xFF, 0x69, 0x04, blast * 0.14F, detail >= 2 ? 80 : 56);
            // The three ground disks grow over 16, 14 and 12 ticks; the widest is the deepest gold
            // and faintest, the smallest the palest and brightest, each slightly above the last.
            wrote |= softDisk(buffer, matrix, ground.add(0.0, 0.02, 0.0), scale * (0.72F + smoother(Mth.clamp(age / 14.0F, 0.0F, 1.0F)) * 3.5F), 0xFF, 0xB4, 0x20, blast * 0.20F, detail >= 2 ? 76 : 52);
            wrote |= softDisk(buffer, matrix, ground.add(0.0, 0.04, 0.0), scale * (0.36F + smoother(Mth.clamp(age / 12.0F, 0.0F, 1.0F)) * 1.9F), 0xFF, 0xF8, 0xD0, blast * 0.30F, detail >= 2 ? 72 : 48);
            wrote |= starburst(buffer, matrix, camera, center.add(0.0, scale * 0.64, 0.0), scale * (3.4F + blast * 4.8F), blast * 0.84F, age * 0.12F, seed ^ 0x8112L, detail);
        }

        // Once after falls to 0.001 or lower, the ember layer is skipped entirely.
        if (after > 0.001F) {
            wrote |= aftermath(buffer, matrix, camera, center, scale, age, after, seed ^ 0xA001L, detail);
        }
        return wrote;
    }

    /**
     * Draws a flat, horizontal magic circle: five concentric rings, two rune bands, tick marks,
     * one of six polygon sets picked by style, and radial spokes. Four rotations derived from one
     * input make the layers turn at different speeds and directions.
     */
    private static boolean magicCircle(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float radius, float rotation, float live, long seed, int detail, int style) {
        if (live <= 0.001F || radius <= 0.001F) return false;
        boolean wrote = false;
        // Segment count for the rings is 72, 56 or 40 depending on detail.
        int segments = detail >= 3 ? 72 : detail == 2 ? 56 : 40;
        // Line thickness is 1% of the radius, so every stroke scales with the circle.
        float thick = radius * 0.010F;
        float rotA = rotation;
        float rotB = -rotation * 0.66F + 0.37F;
        float rotC = rotation * 1.28F - 0.21F;
        float rotD = -rotation * 1.52F + 0.58F;

        // 同心的水平环，各自以不同速度和方向旋转。
        wrote |= ringHorizontal(buffer, matrix, center, radius, thick * 2.10F, rotA, 0xFF, 0x69, 0x04, live * 0.16F, segments);
        // Each following layer sits a few thousandths of a block higher than the one before.
        wrote |= ringHorizontal(buffer, matrix, center.add(0.0, 0.004, 0.0), radius * 0.972F, thick * 1.05F, rotA, 0xFF, 0xF8, 0xD0, live * 0.88F, segments);
        wrote |= ringHorizontal(buffer, matrix, center.add(0.0, 0.008, 0.0), radius * 0.895F, thick * 0.72F, rotB, 0xFF, 0xE0, 0x62, live * 0.58F, segments);
        wrote |= ringHorizontal(buffer, matrix, center.add(0.0, 0.012, 0.0), radius * 0.745F, thick * 0.62F, rotC, 0xFF, 0xF8, 0xD0, live * 0.44F, segments);
        wrote |= ringHorizontal(buffer, matrix, center.add(0.0, 0.016, 0.0), radius * 0.515F, thick * 0.54F, rotD, 0xFF, 0xE0, 0x62, live * 0.38F, segments);

        // Outer band carries 24, 18 or 12 runes by detail; the inner band has six fewer but never
        // fewer than 8.
        int runes = detail >= 3 ? 24 : detail == 2 ? 18 : 12;
        wrote |= runeBand(buffer, matrix, center.add(0.0, 0.020, 0.0), radius * 0.835F, radius * 0.080F, rotB, runes, live, seed ^ 0x55AAL);
        wrote |= runeBand(buffer, matrix, center.add(0.0, 0.024, 0.0), radius * 0.625F, radius * 0.058F, rotD, Math.max(8, runes - 6), live * 0.72F, seed ^ 0x66BBL);
        // Tick marks along the outer edge number 32, 24 or 16 by detail.
        wrote |= arcNotches(buffer, matrix, center.add(0.0, 0.028, 0.0), radius * 0.925F, rotC, detail >= 3 ? 32 : detail == 2 ? 24 : 16, thick * 0.72F, live * 0.64F);

        // Styles 0 to 4 select distinct polygon sets; any other value uses the seven-sided set in
        // the final branch.
        if (style == 0) {
            wrote |= polygon(buffer, matrix, center.add(0.0, 0.032, 0.0), radius * 0.705F, 6, rotB, thick * 0.82F, 0xFF, 0xE0, 0x62, live * 0.54F);
            // 0.5235988 is π/6, half the hexagon's vertex spacing, so this hexagon's corners fall
            // midway between the first one's.
            wrote |= polygon(buffer, matrix, center.add(0.0, 0.036, 0.0), radius * 0.705F, 6, rotB + 0.5235988F, thick * 0.54F, 0xFF, 0xF8, 0xD0, live * 0.34F);
            wrote |= starPolygon(buffer, matrix, center.add(0.0, 0.040, 0.0), radius * 0.505F, radius * 0.225F, 6, rotC, thick * 0.68F, 0xFF, 0xF8, 0xD0, live * 0.74F);
        } else if (style == 1) {
            // Rotating the square by a quarter of π turns it onto its corner.
            wrote |= polygon(buffer, matrix, center.add(0.0, 0.032, 0.0), radius * 0.715F, 4, rotA + Mth.PI * 0.25F, thick * 0.80F, 0xFF, 0xE0, 0x62, live * 0.56F);
            wrote |= polygon(buffer, matrix, center.add(0.0, 0.036, 0.0), radius * 0.565F, 3, rotC, thick * 0.70F, 0xFF, 0xF8, 0xD0, live * 0.72F);
            // A second triangle rotated by π completes a six-pointed star with the one above.
            wrote |= polygon(buffer, matrix, center.add(0.0, 0.040, 0.0), radius * 0.565F, 3, rotC + Mth.PI, thick * 0.70F, 0xFF, 0xF8, 0xD0, live * 0.72F);
        } else if (style == 2) {
            wrote |= polygon(buffer, matrix, center.add(0.0, 0.032, 0.0), radius * 0.715F, 8, rotB, thick * 0.70F, 0xFF, 0xE0, 0x62, live * 0.52F);
            wrote |= starPolygon(buffer, matrix, center.add(0.0, 0.036, 0.0), radius * 0.535F, radius * 0.245F, 8, rotC, thick * 0.62F, 0xFF, 0xF8, 0xD0, live * 0.72F);
            wrote |= polygon(buffer, matrix, center.add(0.0, 0.040, 0.0), radius * 0.335F, 4, rotD, thick * 0.52F, 0xFF, 0xE0, 0x62, live * 0.46F);
        } else if (style == 3) {
            wrote |= polygon(buffer, matrix, center.add(0.0, 0.032, 0.0), radius * 0.720F, 12, rotA, thick * 0.68F, 0xFF, 0xE0, 0x62, live * 0.52F);
            wrote |= starPolygon(buffer, matrix, center.add(0.0, 0.036, 0.0), radius * 0.550F, radius * 0.265F, 12, rotB, thick * 0.58F, 0xFF, 0xF8, 0xD0, live * 0.68F);
        } else if (style == 4) {
            wrote |= starPolygon(buffer, matrix, center.add(0.0, 0.032, 0.0), radius * 0.710F, radius * 0.440F, 10, rotA, thick * 0.68F, 0xFF, 0xE0, 0x62, live * 0.58F);
            wrote |= polygon(buffer, matrix, center.add(0.0, 0.036, 0.0), radius * 0.490F, 5, rotC, thick * 0.60F, 0xFF, 0xF8, 0xD0, live * 0.70F);
            wrote |= polygon(buffer, matrix, center.add(0.0, 0.040, 0.0), radius * 0.310F, 10, rotD, thick * 0.46F, 0xFF, 0xE0, 0x62, live * 0.40F);
        } else {
            wrote |= polygon(buffer, matrix, center.add(0.0, 0.032, 0.0), radius * 0.720F, 7, rotB, thick * 0.72F, 0xFF, 0xE0, 0x62, live * 0.54F);
            wrote |= starPolygon(buffer, matrix, center.add(0.0, 0.036, 0.0), radius * 0.540F, radius * 0.200F, 7, rotD, thick * 0.60F, 0xFF, 0xF8, 0xD0, live * 0.72F);
            wrote |= polygon(buffer, matrix, center.add(0.0, 0.040, 0.0), radius * 0.340F, 14, rotA, thick * 0.48F, 0xFF, 0xE0, 0x62, live * 0.42F);
        }
        // The spokes are drawn last, at the top of the layer stack.
        wrote |= radialSigil(buffer, matrix, center.add(0.0, 0.044, 0.0), radius, rotA, style, thick, live);
        return wrote;
    }

    /**
     * Places count short strokes tangent to the circle at even angles; every fourth one is longer
     * (0.060 vs 0.034 of radius) and brighter.
     */
    private static boolean arcNotches(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float radius, float rotation, int count, float width, float live) {
        boolean wrote = false;
        for (int i = 0; i < count; i++) {
            double a = rotation + i * Mth.TWO_PI / count;
            Vec3 radial = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Vec3 tangent = new Vec3(-Math.sin(a), 0.0, Math.cos(a));
            Vec3 c = center.add(radial.scale(radius));
            float length = radius * (i % 4 == 0 ? 0.060F : 0.034F);
            wrote |= planarLine(buffer, matrix, c.subtract(tangent.scale(length)), c.add(tangent.scale(length)), width, 0xFF, 0xF8, 0xD0, live * (i % 4 == 0 ? 0.76F : 0.46F));
        }
        return wrote;
    }

    /**
     * Draws radial spokes whose count follows style: 12 for 3, 8 for 2, 10 for 4, 14 for 5, and 6
     * otherwise. Inner ends alternate between 0.14 and 0.19 of radius; every third spoke reaches
     * 0.51 instead of 0.43.
     */
    private static boolean radialSigil(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float radius, float rotation, int style, float width, float live) {
        int spokes = style == 3 ? 12 : style == 2 ? 8 : style == 4 ? 10 : style == 5 ? 14 : 6;
        boolean wrote = false;
        for (int i = 0; i < spokes; i++) {
            double a = rotation + i * Mth.TWO_PI / spokes;
            double inner = radius * (0.12 + ((i & 1) == 0 ? 0.02 : 0.07));
            double outer = radius * (0.43 + (i % 3 == 0 ? 0.08 : 0.0));
            Vec3 p0 = center.add(Math.cos(a) * inner, 0.0, Math.sin(a) * inner);
            Vec3 p1 = center.add(Math.cos(a) * outer, 0.0, Math.sin(a) * outer);
            wrote |= planarLine(buffer, matrix, p0, p1, width * 0.48F, 0xFF, 0xE0, 0x62, live * 0.30F);
        }
        return wrote;
    }

    /**
     * Places count small glyphs evenly around a circle, each drawn in a local frame of radial and
     * tangent directions so it stays upright relative to the center.
     */
    private static boolean runeBand(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float radius, float runeSize, float rotation, int count, float live, long seed) {
        boolean wrote = false;
        for (int i = 0; i < count; i++) {
            // A per-rune hash varies glyph size between 0.80 and 1.06 of runeSize, stable across
            // frames.
            float h = hash(seed, i * 31 + 7);
            double a = rotation + i * Mth.TWO_PI / count;
            Vec3 radial = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Vec3 tangent = new Vec3(-Math.sin(a), 0.0, Math.cos(a));
            Vec3 c = center.add(radial.scale(radius));
            float size = runeSize * (0.80F + h * 0.26F);
            float width = runeSize * 0.092F;
            // Glyph shape cycles through four designs by index: an arrow, a chevron with bar, a
            // double-bowed stroke, and a diamond with crossbar.
            int glyph = i & 3;
            if (glyph == 0) {
                Vec3 p0 = c.subtract(radial.scale(size * 0.46)); Vec3 p1 = c.add(radial.scale(size * 0.46));
                Vec3 p2 = c.add(radial.scale(size * 0.10)).add(tangent.scale(size * 0.34)); Vec3 p3 = c.add(radial.scale(size * 0.10)).subtract(tangent.scale(size * 0.34));
                wrote |= planarLine(buffer, matrix, p0, p1, width, 0xFF, 0xF8, 0xD0, live * 0.68F);
                wrote |= planarLine(buffer, matrix, p2, p1, width * 0.78F, 0xFF, 0xE0, 0x62, live * 0.52F);
                wrote |= planarLine(buffer, matrix, p3, p1, width * 0.78F, 0xFF, 0xE0, 0x62, live * 0.52F);
            } else if (glyph == 1) {
                Vec3 p0 = c.subtract(radial.scale(size * 0.40)).subtract(tangent.scale(size * 0.28));
                Vec3 p1 = c.add(radial.scale(size * 0.38));
                Vec3 p2 = c.subtract(radial.scale(size * 0.40)).add(tangent.scale(size * 0.28));
                Vec3 mid = c.subtract(radial.scale(size * 0.06));
                wrote |= planarLine(buffer, matrix, p0, p1, width, 0xFF, 0xF8, 0xD0, live * 0.66F);
                wrote |= planarLine(buffer, matrix, p1, p2, width, 0xFF, 0xF8, 0xD0, live * 0.66F);
                wrote |= planarLine(buffer, matrix, mid.subtract(tangent.scale(size * 0.22)), mid.add(tangent.scale(size * 0.22)), width * 0.72F, 0xFF, 0xE0, 0x62, live * 0.48F);
            } else if (glyph == 2) {
                Vec3 p0 = c.subtract(radial.scale(size * 0.43)); Vec3 p1 = c.add(radial.scale(size * 0.43));
                Vec3 left = c.add(tangent.scale(size * 0.31)); Vec3 right = c.subtract(tangent.scale(size * 0.31));
                wrote |= planarLine(buffer, matrix, p0, p1, width, 0xFF, 0xF8, 0xD0, live * 0.64F);
                wrote |= planarLine(buffer, matrix, p0, left, width * 0.78F, 0xFF, 0xE0, 0x62, live * 0.50F); wrote |= planarLine(buffer, matrix, left, p1, width * 0.78F, 0xFF, 0xE0, 0x62, live * 0.50F);
                wrote |= planarLine(buffer, matrix, p0, right, width * 0.78F, 0xFF, 0xE0, 0x62, live * 0.50F); wrote |= planarLine(buffer, matrix, right, p1, width * 0.78F, 0xFF, 0xE0, 0x62, live * 0.50F);
            } else {
                Vec3 top = c.add(radial.scale(size * 0.40)); Vec3 bottom = c.subtract(radial.scale(size * 0.40));
                Vec3 left = c.subtract(tangent.scale(size * 0.30)); Vec3 right = c.add(tangent.scale(size * 0.30));
                wrote |= planarLine(buffer, matrix, top, left, width, 0xFF, 0xF8, 0xD0, live * 0.66F); wrote |= planarLine(buffer, matrix, left, bottom, width, 0xFF, 0xF8, 0xD0, live * 0.66F);
                wrote |= planarLine(buffer, matrix, bottom, right, width, 0xFF, 0xF8, 0xD0, live * 0.66F); wrote |= planarLine(buffer, matrix, right, top, width, 0xFF, 0xF8, 0xD0, live * 0.66F);
                wrote |= planarLine(buffer, matrix, left, right, width * 0.68F, 0xFF, 0xE0, 0x62, live * 0.46F);
            }
        }
        return wrote;
    }

    /**
     * Outlines a regular polygon in the horizontal plane; the last edge ends at rotation plus a
     * full turn, which closes the shape.
     */
    private static boolean polygon(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float radius, int sides, float rotation, float width, int r, int g, int b, float alpha) {
        boolean wrote = false;
        for (int i = 0; i < sides; i++) {
            double a0 = rotation + i * Mth.TWO_PI / sides;
            double a1 = rotation + (i + 1) * Mth.TWO_PI / sides;
            Vec3 p0 = center.add(Math.cos(a0) * radius, 0.0, Math.sin(a0) * radius);
            Vec3 p1 = center.add(Math.cos(a1) * radius, 0.0, Math.sin(a1) * radius);
            wrote |= planarLine(buffer, matrix, p0, p1, width, r, g, b, alpha);
        }
        return wrote;
    }

    /**
     * Outlines a star with 2 × points corners alternating between the outer and inner radius,
     * starting at an outer corner.
     */
    private static boolean starPolygon(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float outer, float inner, int points, float rotation, float width, int r, int g, int b, float alpha) {
        boolean wrote = false;
        int vertices = points * 2;
        for (int i = 0; i < vertices; i++) {
            double a0 = rotation + i * Mth.TWO_PI / vertices;
            double a1 = rotation + (i + 1) * Mth.TWO_PI / vertices;
            double r0 = (i & 1) == 0 ? outer : inner;
            double r1 = ((i + 1) & 1) == 0 ? outer : inner;
            Vec3 p0 = center.add(Math.cos(a0) * r0, 0.0, Math.sin(a0) * r0);
            Vec3 p1 = center.add(Math.cos(a1) * r1, 0.0, Math.sin(a1) * r1);
            wrote |= planarLine(buffer, matrix, p0, p1, width, r, g, b, alpha);
        }
        return wrote;
    }

    /**
     * Builds a flat annulus from segments quads; the inner radius is held at 0.001 or more so a
     * thick stroke on a tiny ring never crosses the center.
     */
    private static boolean ringHorizontal(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float radius, float thickness, float rotation, int r, int g, int b, float alpha, int segments) {
        if (alpha <= 0.001F || radius <= 0.001F) return false;
        boolean wrote = false;
        float inner = Math.max(0.001F, radius - thickness * 0.5F);
        float outer = radius + thickness * 0.5F;
        for (int i = 0; i < segments; i++) {
            double a0 = rotation + i * Mth.TWO_PI / segments;
            double a1 = rotation + (i + 1) * Mth.TWO_PI / segments;
            Vec3 p0 = center.add(Math.cos(a0) * inner, 0.0, Math.sin(a0) * inner);
            Vec3 p1 = center.add(Math.cos(a1) * inner, 0.0, Math.sin(a1) * inner);
            Vec3 q1 = center.add(Math.cos(a1) * outer, 0.0, Math.sin(a1) * outer);
            Vec3 q0 = center.add(Math.cos(a0) * outer, 0.0, Math.sin(a0) * outer);
            wrote |= quad(buffer, matrix, p0, p1, q1, q0, r, g, b, alpha);
        }
        return wrote;
    }

    private static boolean pulseWave(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float radius, float thickness, int r, int g, int b, float alpha, int segments) {
        // Draws an unrotated horizontal ring.
        return ringHorizontal(buffer, matrix, center, radius, thickness, 0.0F, r, g, b, alpha, segments);
    }

    /**
     * Draws a flat stroke of the given full width in the horizontal plane; the side vector is the
     * XZ perpendicular of the line.
     */
    private static boolean planarLine(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, float width, int r, int g, int b, float alpha) {
        Vec3 dir = end.subtract(start);
        Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
        // A vertical or zero-length line has no horizontal perpendicular, so it is skipped.
        if (side.lengthSqr() < 1.0E-8) return false;
        side = side.normalize().scale(width * 0.5);
        return quad(buffer, matrix, start.add(side), end.add(side), end.subtract(side), start.subtract(side), r, g, b, alpha);
    }

    /**
     * Draws the main beam as several planes crossing along its axis, each carrying five nested
     * bands from a wide faint deep-gold halo to a narrow white core, then adds an orb where the
     * beam hits.
     */
    private static boolean eternalBeam(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 top, Vec3 bottom, float width, float live, float time, long seed, int detail) {
        if (live <= 0.001F) return false; Vec3 axis = bottom.subtract(top);
        if (axis.lengthSqr() < 1.0E-8) return false; Vec3 dir = axis.normalize(); Vec3 baseA = safeSide(dir); Vec3 baseB = dir.cross(baseA).normalize();
        int planes = detail >= 3 ? 12 : detail == 2 ? 10 : 8; boolean wrote = false;
        for (int i = 0; i < planes; i++) {
            // Planes are spread over a half turn because each band extends to both sides of the
            // axis, which already covers the other half.
            double angle = i * Math.PI / planes; Vec3 lateral = baseA.scale(Math.cos(angle)).add(baseB.scale(Math.sin(angle))).normalize();
            wrote |= softBand(buffer, matrix, top, bottom, lateral, width * 1.90F, 0xFF, 0x69, 0x04, live * 0.070F);
            wrote |= softBand(buffer, matrix, top, bottom, lateral, width * 1.32F, 0xFF, 0xB4, 0x20, live * 0.180F);
            wrote |= softBand(buffer, matrix, top, bottom, lateral, width * 0.820F, 0xFF, 0xE0, 0x62, live * 0.460F);
            wrote |= softBand(buffer, matrix, top, bottom, lateral, width * 0.420F, 0xFF, 0xF8, 0xD0, live * 0.860F);
            wrote |= softBand(buffer, matrix, top, bottom, lateral, width * 0.160F, 0xFF, 0xFF, 0xFF, live);
        }
        wrote |= softOrb(buffer, matrix, camera, bottom, width * 1.160F, live * 0.640F, true); return wrote;
    }

    /**
     * Wraps the beam in flames rooted on a sleeve around its axis from 2% to 98% of its length;
     * each flame slowly orbits the axis and points mostly toward the top, leaning outward
     * slightly.
     */
    private static boolean beamFlameMantle(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 top, Vec3 bottom, float scale, float width, float live, float age, long seed, int detail) {
        Vec3 axis = top.subtract(bottom);
        if (axis.lengthSqr() < 1.0E-8 || live <= 0.001F) return false;
        Vec3 dir = axis.normalize(); Vec3 side = safeSide(dir); Vec3 up = dir.cross(side).normalize();
        int count = detail >= 3 ? 44 : detail == 2 ? 30 : 18; boolean wrote = false;
        for (int i = 0; i < count; i++) {
            float h0 = hash(seed, 6000 + i * 17); float h1 = hash(seed, 6100 + i * 19); float h2 = hash(seed, 6200 + i * 23);
            // Three hash values per flame set its height along the beam, orbit angle and speed,
            // distance from the axis, length and color, all fixed for the cast.
            double u = 0.02 + h0 * 0.96;
            Vec3 anchor = bottom.lerp(top, u);
            double angle = h1 * Mth.TWO_PI + age * (0.014 + h2 * 0.013);
            Vec3 radial = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle))).normalize();
            Vec3 tangent = dir.cross(radial).normalize();
            Vec3 origin = anchor.add(radial.scale(width * (0.54 + h2 * 0.32)));
            Vec3 flameDir = dir.scale(0.94).add(radial.scale(0.06 + h2 * 0.12)).normalize();
            // Every fifth flame uses the pale tone for its outer layer; the rest use gold.
            wrote |= flameTongue(buffer, matrix, origin, flameDir, radial, tangent, scale * (0.56 + h1 * 1.54), width * (0.42 + h2 * 0.90), width * (0.050F + h1 * 0.070F), live * (0.18F + h2 * 0.26F), age * 0.040F, h0 * Mth.TWO_PI, detail >= 2 ? 14 : 9, i % 5 == 0 ? 0xFF : 0xFF, i % 5 == 0 ? 0xF8 : 0xB4, i % 5 == 0 ? 0xD0 : 0x20);
        }
        return wrote;
    }

    /**
     * Scatters sparks around the beam axis that climb from the ground point toward the top and
     * wrap back to the bottom.
     */
    private static boolean beamSparks(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 top, Vec3 bottom, float scale, float width, float live, float age, long seed, int detail) {
        Vec3 axis = top.subtract(bottom);
        if (axis.lengthSqr() < 1.0E-8 || live <= 0.001F) return false;
        Vec3 dir = axis.normalize(); Vec3 side = safeSide(dir); Vec3 up = dir.cross(side).normalize();
        int count = detail >= 3 ? 220 : detail == 2 ? 136 : 78; boolean wrote = false;
        for (int i = 0; i < count; i++) {
            float h0 = hash(seed, 7000 + i * 17); float h1 = hash(seed, 7100 + i * 19); float h2 = hash(seed, 7200 + i * 23);
            // Position along the beam advances 0.006 to 0.012 of its length per tick; the modulo
            // restarts each spark at the bottom, so one trip takes 83 to 167 ticks.
            double u = (h0 + age * (0.006 + h2 * 0.006)) % 1.0;
            double angle = h1 * Mth.TWO_PI + age * (0.010 + h0 * 0.010);
            // Sparks orbit between 0.72 and 2.92 beam widths from the axis.
            double radial = width * (0.72 + h2 * 2.20);
            Vec3 pos = bottom.add(dir.scale(axis.length() * u)).add(side.scale(Math.cos(angle) * radial)).add(up.scale(Math.sin(angle) * radial));
            // Brightness oscillates between 0.34 and 1.0, offset per spark so they twinkle out of
            // step.
            float blink = 0.34F + 0.66F * pulse01(age * (0.18F + h0 * 0.14F) + i * 0.31F);
            wrote |= goldMote(buffer, matrix, camera, pos, scale * (0.008F + h1 * 0.018F), live * blink * (0.36F + h2 * 0.38F));
        }
        return wrote;
    }

    /**
     * Central fireball: four stacked orbs of rising alpha, a starburst and a ground disk, all
     * growing over 12 ticks from tick 0.6 while the core lifts from 0.34 to 0.90 scale above
     * center.
     */
    private static boolean meguminCore(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center, float scale, float age, float live, long seed, int detail) {
        float expand = smoother(Mth.clamp((age - 0.6F) / 12.0F, 0.0F, 1.0F)); boolean wrote = false; Vec3 core = center.add(0.0, scale * (0.34 + expand * 0.56), 0.0);
        wrote |= softOrb(buffer, matrix, camera, core, scale * (5.8F + expand * 5.2F), live * 0.120F, false); wrote |= softOrb(buffer, matrix, camera, core, scale * (3.8F + expand * 3.8F), live * 0.260F, false); wrote |= softOrb(buffer, matrix, camera, core, scale * (2.4F + expand * 2.4F), live * 0.580F, true); wrote |= softOrb(buffer, matrix, camera, core, scale * (1.1F + expand * 1.08F), live, true); wrote |= starburst(buffer, matrix, camera, core, scale * (3.0F + expand * 3.2F), live * 0.860F, age * 0.080F, seed ^ 0x1010L, detail); wrote |= softDisk(buffer, matrix, center.add(0.0, 0.06, 0.0), scale * (0.56F + expand * 1.42F), 0xFF, 0xF8, 0xD0, live * 0.160F, detail >= 2 ? 48 : 36); return wrote;
    }

    /**
     * Sends flame tongues outward and upward around the impact, evenly spaced with small jitter;
     * their length and spread grow over 16 ticks from tick 1.2.
     */
    private static boolean explosionPetals(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center, float scale, float age, float live, long seed, int detail) {
        int petals = detail >= 3 ? 26 : detail == 2 ? 20 : 12; boolean wrote = false; float expand = smoother(Mth.clamp((age - 1.2F) / 16.0F, 0.0F, 1.0F));
        for (int i = 0; i < petals; i++) {
            float h0 = hash(seed, 8000 + i * 17); float h1 = hash(seed, 8100 + i * 19); float h2 = hash(seed, 8200 + i * 23);
            // The upward component of 0.22 to 0.82 before normalizing tilts each petal between low
            // and steep.
            double angle = i * Mth.TWO_PI / petals + h0 * 0.18; Vec3 radial = new Vec3(Math.cos(angle), 0.22 + h2 * 0.60, Math.sin(angle)).normalize(); Vec3 side = safeSide(radial); Vec3 up = radial.cross(side).normalize();
            Vec3 origin = center.add(0.0, scale * (0.12 + h1 * 0.24), 0.0).add(radial.scale(scale * (0.16 + expand * 0.72)));
            wrote |= flameTongue(buffer, matrix, origin, radial, side, up, scale * (2.0 + h1 * 4.6 + expand * 6.2), scale * (0.72 + h2 * 1.9 + expand * 1.6), scale * (0.070F + h1 * 0.110F), live * (0.22F + h2 * 0.34F), age * 0.060F, h0 * Mth.TWO_PI, detail >= 2 ? 15 : 10, i % 4 == 0 ? 0xFF : 0xFF, i % 4 == 0 ? 0xF8 : 0xB4, i % 4 == 0 ? 0xD0 : 0x20);
        }
        return wrote;
    }

    /**
     * Puffs of layered orbs that spread outward and rise over 28 ticks from tick 1.8; each puff is
     * three orbs of decreasing size and increasing alpha.
     */
    private static boolean explosionCloud(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center, float scale, float age, float live, long seed, int detail) {
        int count = detail >= 3 ? 28 : detail == 2 ? 20 : 14; boolean wrote = false; float rise = smoother(Mth.clamp((age - 1.8F) / 28.0F, 0.0F, 1.0F));
        for (int i = 0; i < count; i++) {
            float h0 = hash(seed, 9000 + i * 17); float h1 = hash(seed, 9100 + i * 19); float h2 = hash(seed, 9200 + i * 23);
            double angle = h0 * Mth.TWO_PI; double radial = scale * (0.12 + h1 * (1.1 + rise * 2.4)); double y = scale * (0.18 + h2 * (1.3 + rise * 4.6));
            Vec3 p = center.add(Math.cos(angle) * radial, y, Math.sin(angle) * radial); float size = scale * (0.76F + h2 * 1.20F + rise * 1.24F); float alpha = live * (0.34F + h1 * 0.34F);
            wrote |= softOrb(buffer, matrix, camera, p, size * 2.10F, alpha * 0.080F, false); wrote |= softOrb(buffer, matrix, camera, p, size * 1.34F, alpha * 0.180F, false); wrote |= softOrb(buffer, matrix, camera, p, size * 0.76F, alpha * 0.400F, true);
        }
        return wrote;
    }


    /**
     * Motes flung outward and upward from the impact; travel is zero until tick 0.8, so all start
     * at center, then reach full distance at tick 24.8.
     */
    private static boolean explosionSparks(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center, float scale, float age, float live, long seed, int detail) {
        int count = detail >= 3 ? 220 : detail == 2 ? 140 : 84; boolean wrote = false; float travel = smoother(Mth.clamp((age - 0.8F) / 24.0F, 0.0F, 1.0F));
        for (int i = 0; i < count; i++) {
            float h0 = hash(seed, 10000 + i * 17); float h1 = hash(seed, 10100 + i * 19); float h2 = hash(seed, 10200 + i * 23);
            // Full extents reach 8.96 scale outward and 6.88 scale upward for a hash of 1.
            double angle = h0 * Mth.TWO_PI; double radial = scale * (0.16 + h1 * 8.80) * travel; double y = scale * (0.08 + h2 * 6.80) * travel;
            Vec3 p = center.add(Math.cos(angle) * radial, y, Math.sin(angle) * radial); float blink = 0.32F + 0.68F * pulse01(age * (0.24F + h1 * 0.16F) + i * 0.33F);
            wrote |= goldMote(buffer, matrix, camera, p, scale * (0.008F + h2 * 0.028F), live * blink * (0.42F + h1 * 0.38F));
        }
        return wrote;
    }

    /**
     * Embers that orbit the impact at 0.7 to 5.3 scale and drift upward linearly with age, plus a
     * column of rising motes up to 9 scale.
     */
    private static boolean aftermath(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center, float scale, float age, float live, long seed, int detail) {
        boolean wrote = false; int count = detail >= 3 ? 72 : detail == 2 ? 46 : 28;
        for (int i = 0; i < count; i++) {
            float h0 = hash(seed, 11000 + i * 17); float h1 = hash(seed, 11100 + i * 19); float h2 = hash(seed, 11200 + i * 23);
            // Height grows by 0.002 to 0.0044 scale per tick, so embers keep rising for the whole
            // lifetime.
            double angle = h0 * Mth.TWO_PI + age * (0.008 + h1 * 0.010); double radial = scale * (0.70 + h1 * 4.60); double y = scale * (0.10 + h2 * 3.0) + age * scale * (0.002 + h2 * 0.0024);
            Vec3 p = center.add(Math.cos(angle) * radial, y, Math.sin(angle) * radial); wrote |= goldMote(buffer, matrix, camera, p, scale * (0.010F + h2 * 0.024F), live * (0.22F + h1 * 0.38F));
        }
        Vec3 top = center.add(0.0, scale * 9.0, 0.0); wrote |= columnMotes(buffer, matrix, camera, center, top, scale * 0.84F, live * 0.22F, age, seed ^ 0xA002L, detail); return wrote;
    }

    /**
     * Motes spiraling upward from center to the height of top, looping back to the bottom; radius
     * shrinks by up to 38% toward the top so the column narrows.
     */
    private static boolean columnMotes(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center, Vec3 top, float scale, float live, float age, long seed, int detail) {
        int count = detail >= 3 ? 110 : detail == 2 ? 72 : 42; boolean wrote = false; double height = top.y - center.y;
        for (int i = 0; i < count; i++) { float h0 = hash(seed, 12000 + i * 17); float h1 = hash(seed, 12100 + i * 19); float h2 = hash(seed, 12200 + i * 23);
            // Rise speed is 0.004 to 0.009 of the height per tick; the modulo restarts each mote
            // at the bottom.
            double cycle = (h0 + age * (0.004 + h2 * 0.005)) % 1.0; double angle = h1 * Mth.TWO_PI + age * (0.012 + h2 * 0.010); double radial = scale * (0.60 + h2 * 1.50) * (1.0 - cycle * 0.38);
            Vec3 p = center.add(Math.cos(angle) * radial, cycle * height, Math.sin(angle) * radial); wrote |= goldMote(buffer, matrix, camera, p, scale * (0.008F + h2 * 0.018F), live * (0.18F + h1 * 0.42F)); }
        return wrote;
    }

    /**
     * Straight rays from a point above the impact, each drawn as three camera-facing quads from
     * wide deep gold to a narrow pale core; origin and rays push outward over 12 ticks from tick
     * 1.
     */
    private static boolean detonationLances(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center, float scale, float age, float live, long seed, int detail) {
        int count = detail >= 3 ? 24 : detail == 2 ? 16 : 10; boolean wrote = false; float expand = smoother(Mth.clamp((age - 1.0F) / 12.0F, 0.0F, 1.0F)); Vec3 origin = center.add(0.0, scale * (0.34 + expand * 0.32), 0.0);
        // Each ray starts 0.18 to 0.70 scale out and ends 3.8 to 18.2 scale out, raised by a
        // further 0.6 to 2.4 scale so the rays fan upward.
        for (int i = 0; i < count; i++) { float h0 = hash(seed, 15000 + i * 17); float h1 = hash(seed, 15100 + i * 19); float h2 = hash(seed, 15200 + i * 23); double angle = i * Mth.TWO_PI / count + h0 * 0.24; Vec3 dir = new Vec3(Math.cos(angle), 0.24 + h2 * 0.68, Math.sin(angle)).normalize(); Vec3 start = origin.add(dir.scale(scale * (0.18 + expand * 0.52))); Vec3 end = origin.add(dir.scale(scale * (3.80 + h1 * 6.40 + expand * 8.0))).add(0.0, scale * (0.60 + h2 * 1.80), 0.0); double width = scale * (0.12 + h2 * 0.16);
            wrote |= beamQuad(buffer, matrix, camera, start, end, width * 2.10, 0xFF, 0x69, 0x04, live * 0.100F); wrote |= beamQuad(buffer, matrix, camera, start, end, width * 1.08, 0xFF, 0xB4, 0x20, live * 0.260F); wrote |= beamQuad(buffer, matrix, camera, start, end, width * 0.40, 0xFF, 0xF8, 0xD0, live * 0.840F); }
        return wrote;
    }

    /**
     * Motes that fall inward toward focus and restart from the outer edge, producing a continuous
     * gathering motion.
     */
    private static boolean convergingSparks(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 focus, float scale, float live, float age, long seed, int detail) {
        int count = detail >= 3 ? 128 : detail == 2 ? 82 : 48; boolean wrote = false;
        for (int i = 0; i < count; i++) { float h0 = hash(seed, 13000 + i * 17); float h1 = hash(seed, 13100 + i * 19); float h2 = hash(seed, 13200 + i * 23);
            // The cycle loops every 50 to 100 ticks; smoother eases the approach, and radius and
            // height both reach zero at the end, so each mote lands on focus before wrapping
            // outward again. Heights start between -0.70 and 1.10 scale.
            double cycle = (h0 + age * (0.010 + h2 * 0.010)) % 1.0; float t = smoother((float) cycle); double angle = h1 * Mth.TWO_PI + age * (0.010 + h0 * 0.014); double radius = scale * (1.60 + h2 * 1.70) * (1.0 - t); double y = scale * (h2 * 1.80 - 0.70) * (1.0 - t);
            Vec3 p = focus.add(Math.cos(angle) * radius, y, Math.sin(angle) * radius); wrote |= goldMote(buffer, matrix, camera, p, scale * (0.008F + h2 * 0.020F), live * (0.24F + h1 * 0.50F)); }
        return wrote;
    }

    /**
     * Rays radiating from a center, evenly spaced around the vertical axis with a small tilt, each
     * drawn as a wide faint quad and a thin bright one facing the camera.
     */
    private static boolean starburst(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center, float size, float live, float rotation, long seed, int detail) {
        if (live <= 0.001F) return false; int rays = detail >= 3 ? 28 : detail == 2 ? 20 : 14; boolean wrote = false;
        // The tilt is at most ±0.18 before normalizing, and ray length runs from 0.72 to 1.44 of
        // size.
        for (int i = 0; i < rays; i++) { float h = hash(seed, 14000 + i * 19); double a = rotation + i * Mth.TWO_PI / rays; Vec3 dir = new Vec3(Math.cos(a), (h - 0.5) * 0.36, Math.sin(a)).normalize(); Vec3 a0 = center.add(dir.scale(size * 0.12)); Vec3 b = center.add(dir.scale(size * (0.72 + h * 0.72)));
            wrote |= beamQuad(buffer, matrix, camera, a0, b, size * (0.045F + h * 0.035F), 0xFF, 0xB4, 0x20, live * 0.180F); wrote |= beamQuad(buffer, matrix, camera, a0, b, size * (0.014F + h * 0.012F), 0xFF, 0xF8, 0xD0, live * 0.780F); }
        return wrote;
    }

    /**
     * Builds a wavy ribbon from origin along forward as a chain of segments, each joining the
     * previous point to the next. Two waves of different frequency bend it sideways, with
     * amplitude scaled by flare and shrinking to nothing at the tip.
     */
    private static boolean flameTongue(BufferBuilder buffer, Matrix4f matrix, Vec3 origin, Vec3 forward, Vec3 radial, Vec3 tangent, double length, double flare, float width, float live, float time, double phase, int segments, int r, int g, int b) {
        if (live <= 0.001F) return false; boolean wrote = false; Vec3 previous = origin;
        // taper goes from near 1 at the base to 0 at the tip, narrowing the ribbon and lowering
        // alpha by taper^0.44, so brightness holds well until close to the tip.
        for (int i = 1; i <= segments; i++) { double t = i / (double) segments; double taper = 1.0 - t; double waveA = Math.sin(phase + t * 8.2 + time * 2.2) * flare * taper * 0.18; double waveB = Math.cos(phase * 1.31 + t * 6.4 - time * 1.6) * flare * taper * 0.12; Vec3 current = origin.add(forward.scale(length * t)).add(radial.scale(waveA)).add(tangent.scale(waveB)); float local = live * (float) Math.pow(taper, 0.44);
            wrote |= softBand(buffer, matrix, previous, current, tangent, width * (float) (0.70 + taper * 1.30), r, g, b, local * 0.160F); wrote |= softBand(buffer, matrix, previous, current, tangent, width * (float) (0.30 + taper * 0.50), 0xFF, 0xF8, 0xD0, local * 0.540F); previous = current; }
        return wrote;
    }

    /**
     * Camera-facing glow built from concentric discs, largest and faintest outside, with an
     * optional white core; when the camera sits on the center a fixed view direction is used.
     */
    private static boolean softOrb(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 center, float radius, float alpha, boolean whiteCore) {
        if (alpha <= 0.001F) return false; Vec3 view = camera.subtract(center); if (view.lengthSqr() < 1.0E-8) view = new Vec3(0.0, 0.0, 1.0); view = view.normalize(); Vec3 right = safeSide(view); Vec3 up = view.cross(right).normalize(); boolean wrote = false;
        wrote |= billboardDisc(buffer, matrix, center, right, up, radius * 1.85F, 0xFF, 0x69, 0x04, alpha * 0.080F, 20); wrote |= billboardDisc(buffer, matrix, center, right, up, radius * 1.28F, 0xFF, 0xB4, 0x20, alpha * 0.180F, 20); wrote |= billboardDisc(buffer, matrix, center, right, up, radius * 0.86F, 0xFF, 0xE0, 0x62, alpha * 0.420F, 18); wrote |= billboardDisc(buffer, matrix, center, right, up, radius * 0.52F, 0xFF, 0xF8, 0xD0, alpha * 0.720F, 16); if (whiteCore) wrote |= billboardDisc(buffer, matrix, center, right, up, radius * 0.22F, 0xFF, 0xFF, 0xFF, alpha, 14); return wrote;
    }

    /**
     * Flat horizontal triangle fan; the center vertex has full alpha and the rim 18%, so
     * interpolation gives a soft gradient edge.
     */
    private static boolean softDisk(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, int r, int g, int b, float alpha, int segments) {
        if (alpha <= 0.001F || radius <= 0.001) return false; boolean wrote = false; Vec3 c = center; for (int i = 0; i < segments; i++) { double a0 = i * Mth.TWO_PI / segments; double a1 = (i + 1) * Mth.TWO_PI / segments; Vec3 p0 = center.add(Math.cos(a0) * radius, 0.0, Math.sin(a0) * radius); Vec3 p1 = center.add(Math.cos(a1) * radius, 0.0, Math.sin(a1) * radius); vertex(buffer, matrix, c, r, g, b, alpha); vertex(buffer, matrix, p0, r, g, b, alpha * 0.18F); vertex(buffer, matrix, p1, r, g, b, alpha * 0.18F); wrote = true; } return wrote;
    }

    /**
     * Triangle fan in the plane spanned by right and up, with at least 8 slices; rim vertices
     * carry 12% of the center alpha.
     */
    private static boolean billboardDisc(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, float radius, int r, int g, int b, float alpha, int segments) {
        if (alpha <= 0.001F || radius <= 0.001F) return false; boolean wrote = false; int count = Math.max(8, segments);
        for (int i = 0; i < count; i++) { double a0 = i * Mth.TWO_PI / count; double a1 = (i + 1) * Mth.TWO_PI / count; Vec3 p0 = center.add(right.scale(Math.cos(a0) * radius)).add(up.scale(Math.sin(a0) * radius)); Vec3 p1 = center.add(right.scale(Math.cos(a1) * radius)).add(up.scale(Math.sin(a1) * radius)); vertex(buffer, matrix, center, r, g, b, alpha); vertex(buffer, matrix, p0, r, g, b, alpha * 0.12F); vertex(buffer, matrix, p1, r, g, b, alpha * 0.12F); wrote = true; } return wrote;
    }

    /**
     * Four points along ±right and ±up joined into a diamond-shaped quad.
     */
    private static boolean billboardDiamond(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, float size, int r, int g, int b, float alpha) {
        Vec3 a = center.add(right.scale(size)); Vec3 b0 = center.add(up.scale(size)); Vec3 c = center.subtract(right.scale(size)); Vec3 d = center.subtract(up.scale(size)); return quad(buffer, matrix, a, b0, c, d, r, g, b, alpha);
    }

    /**
     * One spark: a camera-facing diamond 2.2 times wider at 24% alpha for glow, then a pale core
     * at full alpha.
     */
    private static boolean goldMote(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 pos, float size, float alpha) {
        if (alpha <= 0.001F) return false; Vec3 view = camera.subtract(pos); if (view.lengthSqr() < 1.0E-8) view = new Vec3(0.0, 0.0, 1.0); view = view.normalize(); Vec3 right = safeSide(view); Vec3 up = view.cross(right).normalize(); boolean wrote = billboardDiamond(buffer, matrix, pos, right, up, size * 2.20F, 0xFF, 0xB4, 0x20, alpha * 0.240F); wrote |= billboardDiamond(buffer, matrix, pos, right, up, size, 0xFF, 0xF8, 0xD0, alpha); return wrote;
    }

    /**
     * Quad from start to end offset by width on both sides of lateral, so its total width is twice
     * width.
     */
    private static boolean softBand(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 lateral, float width, int r, int g, int b, float alpha) {
        if (alpha <= 0.001F || lateral.lengthSqr() < 1.0E-8) return false; Vec3 side = lateral.normalize().scale(width); return quad(buffer, matrix, start.add(side), end.add(side), end.subtract(side), start.subtract(side), r, g, b, alpha);
    }

    /**
     * Ribbon from start to end turned about its own axis to face the camera: the side vector is
     * perpendicular to both the ribbon and the view to its midpoint, with a fallback when the
     * camera lies on the line. Total width is twice width.
     */
    private static boolean beamQuad(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Vec3 start, Vec3 end, double width, int r, int g, int b, float alpha) {
        Vec3 dir = end.subtract(start); if (dir.lengthSqr() < 1.0E-8 || alpha <= 0.001F) return false; Vec3 mid = start.add(end).scale(0.5); Vec3 toCam = camera.subtract(mid); Vec3 side = dir.cross(toCam); if (side.lengthSqr() < 1.0E-8) side = safeSide(dir); side = side.normalize().scale(width); return quad(buffer, matrix, start.add(side), end.add(side), end.subtract(side), start.subtract(side), r, g, b, alpha);
    }

    /**
     * Emits a quad as two triangles, a-b-c and a-c-d, matching the TRIANGLES buffer mode; corners
     * must be in order around the edge.
     */
    private static boolean quad(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int r, int g, int bl, float alpha) {
        if (alpha <= 0.001F) return false; vertex(buffer, matrix, a, r, g, bl, alpha); vertex(buffer, matrix, b, r, g, bl, alpha); vertex(buffer, matrix, c, r, g, bl, alpha); vertex(buffer, matrix, a, r, g, bl, alpha); vertex(buffer, matrix, c, r, g, bl, alpha); vertex(buffer, matrix, d, r, g, bl, alpha); return true;
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 p, int r, int g, int b, float alpha) {
        // Alpha is turned into a byte with truncation and clamping, so 0.5 becomes 127 and values
        // above 1 from boosted layers become 255.
        int a = Mth.clamp((int) (alpha * 255.0F), 0, 255); buffer.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, a);
    }

    /**
     * Returns a unit vector perpendicular to dir, crossing with the vertical first, then with X
     * when dir is vertical, and finally a fixed X axis for a zero vector.
     */
    private static Vec3 safeSide(Vec3 dir) { Vec3 side = dir.cross(new Vec3(0.0, 1.0, 0.0)); if (side.lengthSqr() < 1.0E-8) side = dir.cross(new Vec3(1.0, 0.0, 0.0)); if (side.lengthSqr() < 1.0E-8) side = new Vec3(1.0, 0.0, 0.0); return side.normalize(); }

    /**
     * Smootherstep 6x⁵ − 15x⁴ + 10x³ on input clamped to 0..1: 0 maps to 0, 0.5 to 0.5, 1 to 1,
     * with flat slopes at both ends.
     */
    private static float smoother(float x) { x = Mth.clamp(x, 0.0F, 1.0F); return x * x * x * (x * (x * 6.0F - 15.0F) + 10.0F); }

    /**
     * Bell-shaped pulse: 1 at center, 0 once age is width or more away. For center 3 and width
     * 7.6, age 5 gives x ≈ 0.263 and a value of about 0.88.
     */
    private static float impactEnvelope(float age, float center, float width) { float x = Math.abs(age - center) / Math.max(0.001F, width); return 1.0F - smoother(Mth.clamp(x, 0.0F, 1.0F)); }

    /**
     * Rescales a sine wave from −1..1 to 0..1.
     */
    private static float pulse01(float x) { return 0.5F + 0.5F * Mth.sin(x); }

    /**
     * Deterministic mixing of seed and index through multiply and shift steps; the low 24 bits
     * divided by 16777215 give a value from 0 to 1 inclusive. The same inputs always give the same
     * value, which keeps particle layouts stable across frames.
     */
    private static float hash(long seed, int value) { long x = seed ^ (value * -7046029254386353131L); x ^= x >>> 30; x *= -4658895280553007687L; x ^= x >>> 27; x *= -7723592293110705685L; x ^= x >>> 31; return (x & 0xFFFFFFL) / 16777215.0F; }

    /**
     * Distance bands for the level of detail: closer than 72 blocks is 3, closer than 160 is 2,
     * farther is 1.
     */
    private static int detailLevel(double distance) {
        if (distance < 72.0) return 3;
        if (distance < 160.0) return 2;
        return 1;
    }

    /**
     * One queued effect: its payload, its creation time, and flags that make each camera shake
     * fire at most once.
     */
    private static final class Cast {
        private final ArthurAvalonVfxData payload;
        /**
         * Creation time in milliseconds from the same clock render reads, used to derive age.
         */
        private final long born;
        /**
         * Set once the first shake fires, and afterShake once the second fires, so later frames
         * never repeat them.
         */
        private boolean impactShake;
        private boolean afterShake;

        private Cast(ArthurAvalonVfxData payload, long born) {
            this.payload = payload;
            this.born = born;
        }

        /**
         * Converts elapsed milliseconds to ticks at 50 ms each; 2450 ms gives 49 ticks.
         */
        private float ageTicks(long now) {
            return (now - born) / 50.0F;
        }

        /**
         * A cast lives eight ticks past its duration, so with 40 ticks it is removed once age
         * exceeds 48.
         */
        private boolean dead(float age) {
            return age > payload.durationTicks() + 8.0F;
        }

        /**
         * Fires the strike's two shakes when their tick is reached, stronger when the player is
         * closer to the impact.
         */
        private void updateShake(Minecraft minecraft, float age) {
            if (minecraft.player == null) return;
            double distance = minecraft.player.position().distanceTo(payload.end());
            // Proximity is 1 at the impact and 0 from 300 blocks away; at 150 blocks it is 0.5,
            // making the first shake's second and third arguments 20 and 18.
            float proximity = 1.0F - Mth.clamp((float) (distance / 300.0), 0.0F, 1.0F);
            // The charge variant never shakes; only variant 1 reaches the shake checks.
            if (payload.variant() == 0) return;
            if (payload.variant() == 1) {
                // The first shake fires on the first frame with age at 1 tick or more, matching
                // the flash peak.
                if (!impactShake && age >= 1.0F) {
                    impactShake = true;
                    PathsClientState.triggerManualShake(44, 12.0F + proximity * 16.0F, 15.0F + proximity * 6.0F);
                }
                // A second, weaker shake fires from tick 8, during the detonation's falling edge.
                if (!afterShake && age >= 8.0F) {
                    afterShake = true;
                    PathsClientState.triggerManualShake(34, 7.0F + proximity * 9.0F, 11.0F + proximity * 4.0F);
                }
            }
        }
    }
}
