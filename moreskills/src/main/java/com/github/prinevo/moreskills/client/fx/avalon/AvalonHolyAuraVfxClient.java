/*
 * Draws a client-side golden aura around a source entity, or around a fixed point, from network
 * VFX data messages. spawn creates or updates an AuraState in a shared static map keyed per aura
 * and capped at 24 entries, and it registers render on the NeoForge event bus the first time. On
 * each AFTER_PARTICLES level render pass, render drops expired states and has every remaining one
 * append triangles for seven layers into a single position-color buffer, which is drawn once. All
 * layers are built from a few shape helpers that emit camera-relative triangles through tri and
 * vertex. A fade factor derived from the creation, refresh and release times scales every alpha.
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public final class AvalonHolyAuraVfxClient {
    /**
     * Live auras by key: the source entity id, or a value folded from the seed when there is no
     * entity. spawn adds and updates entries, and render removes dead ones while iterating.
     */
    private static final Map<Integer, AuraState> ACTIVE = new HashMap<>();
    /**
     * Guards against registering the render listener more than once, since init is called on every
     * spawn.
     */
    private static boolean initialized;

    private AvalonHolyAuraVfxClient() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(AvalonHolyAuraVfxClient::render);
    }

    public static void spawn(ArthurAvalonVfxData data) {
        // The same gate name is checked in render, which also clears all auras whenever the gate
        // is closed.
        if (!ClientVfxGate.allowed("avalon_holy_aura")) return;
        init();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;
        // Messages whose start point is farther than 440 blocks from the player are ignored; this
        // compares squared distances, so no square root is needed.
        if (minecraft.player.distanceToSqr(data.start()) > 440.0D * 440.0D) return;
        long now = Util.getMillis();
        // With no entity id, the 64-bit seed is folded to an int by XOR-ing its high and low
        // halves. For example, a seed of 0x0000000100000002 gives key 3.
        int key = data.sourceId() >= 0 ? data.sourceId() : (int) (data.seed() ^ (data.seed() >>> 32));
        // A new state is built with the same timestamp that refresh or release then writes again,
        // so the intro fade begins at zero either way.
        AuraState state = ACTIVE.computeIfAbsent(key, ignored -> new AuraState(data, now));
        // A negative variant marks the release message and starts the fade-out; any other variant
        // keeps the aura alive. The cap loop that follows removes whichever key HashMap iteration
        // yields first, which is not necessarily the oldest aura.
        if (data.variant() < 0) state.release(data, now);
        else state.refresh(data, now);
        while (ACTIVE.size() > 24) ACTIVE.remove(ACTIVE.keySet().iterator().next());
    }

    /**
     * Listens to every level render stage but draws only in AFTER_PARTICLES, so the gate check
     * runs, and can clear state, on every stage event.
     */
    private static void render(RenderLevelStageEvent event) {
        if (!ClientVfxGate.allowed("avalon_holy_aura")) {
            ACTIVE.clear();
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || ACTIVE.isEmpty()) return;

        long now = Util.getMillis();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        // Shape helpers pass positions relative to the camera position, as rel computes, and this
        // pose matrix transforms them.
        Matrix4f matrix = event.getPoseStack().last().pose();

        RenderSystem.enableBlend();
        // The color is added with source-alpha weighting (SRC_ALPHA, ONE), so overlapping layers
        // brighten instead of covering one another; the alpha channel uses normal over blending.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // Culling is off so triangles show from either side whatever their winding. Shapes such as
        // the flat rings and ribbons are seen from both above and below.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        // Depth testing still hides the aura behind terrain, but depth writes are off so
        // translucent layers don't block each other.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // All auras share this one TRIANGLES buffer. Every helper therefore has to emit vertices
        // in groups of three.
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        // The wrote flag makes sure buildOrThrow is reached only when some shape added vertices
        // this frame.
        boolean wrote = false;
        Iterator<AuraState> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            AuraState state = iterator.next();
            // Expired states are removed through the iterator, which is the only safe way to
            // remove entries from the map during this loop.
            if (state.dead(now)) {
                iterator.remove();
                continue;
            }
            wrote |= state.draw(buffer, matrix, cam, now);
        }
        if (wrote) BufferUploader.drawWithShader(buffer.buildOrThrow());

        // Restores the render state that was changed above, so later rendering sees the defaults
        // again.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Per-aura timing and the latest message data. The four timestamps and the releasing flag
     * together decide both the fade factor in draw and the expiry in dead.
     */
    private static final class AuraState {
        /**
         * Replaced on each refresh or release, so radius, seed and source follow the most recent
         * message.
         */
        private ArthurAvalonVfxData data;
        /**
         * Set once and drives only the intro fade-in; refreshing never resets it.
         */
        private final long created;
        private long lastRefresh;
        private long releaseTime;
        /**
         * Decides which timeout dead applies. A refresh clears it, so a release that is followed
         * by a new non-release message brings the aura back.
         */
        private boolean releasing;

        private AuraState(ArthurAvalonVfxData data, long now) {
            this.data = data;
            this.created = now;
            this.lastRefresh = now;
        }

        /**
         * Keeping lastRefresh current holds off the stale fade, which begins 1050 ms after the
         * last refresh.
         */
        private void refresh(ArthurAvalonVfxData data, long now) {
            this.data = data;
            this.lastRefresh = now;
            this.releasing = false;
        }

        /**
         * lastRefresh is also updated here, so the stale fade does not stack on top of the release
         * fade for the first 1050 ms.
         */
        private void release(ArthurAvalonVfxData data, long now) {
            this.data = data;
            this.lastRefresh = now;
            this.releaseTime = now;
            this.releasing = true;
        }

        /**
         * A released aura expires 700 ms after release; the release fade is already complete at
         * 620 ms. Otherwise the aura expires 1900 ms after its last refresh; the stale fade has
         * reached zero by 1750 ms.
         */
        private boolean dead(long now) {
            return releasing ? now - releaseTime > 700L : now - lastRefresh > 1900L;
        }

        /**
         * Returns whether any layer emitted vertices. It returns false when the aura is more than
         * 460 blocks from the camera or has faded to nearly nothing.
         */
        private boolean draw(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, long now) {
            Minecraft minecraft = Minecraft.getInstance();
            // A missing or unloaded entity gives null, and the aura then stays at the fixed start
            // point from the message.
            Entity source = data.sourceId() >= 0 && minecraft.level != null
                    ? minecraft.level.getEntity(data.sourceId())
                    : null;
            // An entity-anchored aura is centered one block above the entity's position, and base
            // below moves back down to that position for the ground layers.
            Vec3 center = source == null ? data.start() : source.position().add(0.0D, 1.0D, 0.0D);
            double distance = cam.distanceTo(center);
            if (distance > 460.0D) return false;
            // The level of detail drops with distance: under 70 blocks gives 3, under 180 gives 2,
            // and otherwise 1. Mantle and pillars are skipped at level 1, and other layers use
            // fewer segments or particles.
            int detail = distance < 70.0D ? 3 : distance < 180.0D ? 2 : 1;

            // smoother maps each linear ramp to an S-curve. The intro reaches full strength 460 ms
            // after creation; at 230 ms the ramp is 0.5 and the curve gives 0.5.
            float intro = smoother(Mth.clamp((now - created) / 460.0F, 0.0F, 1.0F));
            // The stale ramp starts 1050 ms after the last refresh and finishes 700 ms later. At
            // 1400 ms it is 0.5, so live is intro × 0.5.
            float stale = smoother(Mth.clamp((now - lastRefresh - 1050L) / 700.0F, 0.0F, 1.0F));
            float live = intro * (1.0F - stale);
            if (releasing) {
                live *= 1.0F - smoother(Mth.clamp((now - releaseTime) / 620.0F, 0.0F, 1.0F));
            }
            // Below this threshold every scaled alpha would round to near zero, so the layers are
            // not built at all.
            if (live <= 0.002F) return false;

            // Taking milliseconds modulo one hour before converting to seconds keeps time between
            // 0 and 3600, small enough for float animation phases.
            float time = (now % 3_600_000L) * 0.001F;
            float breath = 0.985F + 0.015F * Mth.sin(time * 1.15F);
            // The message radius is clamped to 3–40 and then mapped to a field size clamped to
            // 3.4–5.8. For example, radius 10 gives 3.1 + 0.75 = 3.85, and radius 40 gives 6.1,
            // which is clamped to 5.8.
            float radius = Mth.clamp(data.radius(), 3.0F, 40.0F);
            float field = Mth.clamp(3.1F + radius * 0.075F, 3.4F, 5.8F);
            long seed = data.seed();

            // Without a source entity the yaw is 0, so forward is +Z and right is −X.
            float yaw = source == null ? 0.0F : source.getYRot() * ((float) Math.PI / 180.0F);
            Vec3 forward = new Vec3(-Mth.sin(yaw), 0.0D, Mth.cos(yaw));
            if (forward.lengthSqr() < 1.0E-8D) forward = new Vec3(0.0D, 0.0D, 1.0D);
            forward = forward.normalize();
            // right is forward turned 90 degrees in the horizontal plane. Crown and mantle lay
            // their shapes out along it.
            Vec3 right = new Vec3(forward.z, 0.0D, -forward.x).normalize();
            // The ground seal sits at the caster's feet and does not follow the source yaw.
            Vec3 base = center.add(0.0D, -1.0D, 0.0D);

            // Layers are appended in a fixed order, each into the shared buffer. The flag is true
            // when at least one layer wrote vertices.
            boolean wrote = false;
            wrote |= royalSeal(buffer, matrix, cam, base, field, live, time, seed, detail);
            wrote |= bodyRadiance(buffer, matrix, cam, center, live, breath, time, detail);
            wrote |= royalCrown(buffer, matrix, cam, center, live, breath, time, right, forward, detail);
            wrote |= royalMantle(buffer, matrix, cam, center, live, time, right, forward, detail);
            wrote |= sacredMotes(buffer, matrix, cam, center, live, time, seed, detail);
            wrote |= ascendingLight(buffer, matrix, cam, base, field, live, time, seed, detail);
            wrote |= sanctuaryPillars(buffer, matrix, cam, base, field, live, time, seed, detail);
            return wrote;
        }
    }

    /**
     * Builds the flat ground seal: three rotating rings, eight spokes that each end in a chevron
     * pointing outward, and at detail 2 or more an inner square. All sizes are fractions of scale,
     * which is the field size.
     */
    private static boolean royalSeal(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 base, float scale,
                                     float live, float time, long seed, int detail) {
        // Lifted slightly off the ground, with each later ring a few thousandths higher, so the
        // overlapping flat layers don't share the same height.
        Vec3 center = rel(base.add(0.0D, 0.025D, 0.0D), cam);
        float rotation = time * 0.075F;
        boolean wrote = false;
        wrote |= ringBand(buffer, matrix, center, scale * 0.72F, scale * 0.024F, rotation,
                255, 186, 38, live * 0.24F, detail >= 2 ? 64 : 40);
        wrote |= ringBand(buffer, matrix, center.add(0.0D, 0.004D, 0.0D), scale * 0.69F, scale * 0.010F,
                -rotation * 0.82F, 255, 243, 176, live * 0.72F, detail >= 2 ? 64 : 40);
        wrote |= ringBand(buffer, matrix, center.add(0.0D, 0.008D, 0.0D), scale * 0.39F, scale * 0.010F,
                rotation * 1.18F, 255, 229, 118, live * 0.52F, detail >= 2 ? 52 : 34);

        // Each spoke runs from 0.22 to 0.53 of scale along its radial direction, and its chevron
        // sits at 0.60. The chevron's two arms meet at a tip one rune length farther out.
        int spokes = 8;
        for (int i = 0; i < spokes; i++) {
            double angle = rotation * 0.42D + i * 6.2831855F / spokes;
            Vec3 radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            Vec3 tangent = new Vec3(-Math.sin(angle), 0.0D, Math.cos(angle));
            Vec3 p0 = center.add(radial.scale(scale * 0.22D));
            Vec3 p1 = center.add(radial.scale(scale * 0.53D));
            wrote |= lineRibbon(buffer, matrix, p0, p1, scale * 0.0075F, 255, 226, 104, live * 0.34F);
            Vec3 runeCenter = center.add(radial.scale(scale * 0.60D)).add(0.0D, 0.006D, 0.0D);
            float rune = scale * 0.045F;
            Vec3 tip = runeCenter.add(radial.scale(rune));
            Vec3 left = runeCenter.subtract(radial.scale(rune * 0.52D)).add(tangent.scale(rune * 0.62D));
            Vec3 right = runeCenter.subtract(radial.scale(rune * 0.52D)).subtract(tangent.scale(rune * 0.62D));
            wrote |= lineRibbon(buffer, matrix, left, tip, scale * 0.006F, 255, 247, 203, live * 0.54F);
            wrote |= lineRibbon(buffer, matrix, right, tip, scale * 0.006F, 255, 247, 203, live * 0.54F);
        }
        // Joining four points spaced 90 degrees apart on a radius of 0.27 × scale forms a square
        // that turns against the outer rings.
        if (detail >= 2) {
            float innerRotation = -rotation * 0.72F + 0.35F;
            for (int i = 0; i < 4; i++) {
                double a0 = innerRotation + i * 3.1415927F * 0.5D;
                double a1 = innerRotation + (i + 1) * 3.1415927F * 0.5D;
                Vec3 p0 = center.add(Math.cos(a0) * scale * 0.27D, 0.012D, Math.sin(a0) * scale * 0.27D);
                Vec3 p1 = center.add(Math.cos(a1) * scale * 0.27D, 0.012D, Math.sin(a1) * scale * 0.27D);
                wrote |= lineRibbon(buffer, matrix, p0, p1, scale * 0.006F, 255, 248, 210, live * 0.40F);
            }
        }
        return wrote;
    }

    /**
     * Stacks camera-facing glows around the lower body, chest and head, with a small eight-point
     * star at the chest. At detail 2 or more it adds two overlapping vertical rays from below the
     * center to above the head.
     */
    private static boolean bodyRadiance(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center,
                                        float live, float breath, float time, int detail) {
        boolean wrote = false;
        Vec3 core = rel(center.add(0.0D, 0.16D, 0.0D), cam);
        Vec3 heart = rel(center.add(0.0D, 0.38D, 0.0D), cam);
        Vec3 head = rel(center.add(0.0D, 1.02D, 0.0D), cam);
        wrote |= glow(buffer, matrix, core, 1.28F * breath, 255, 173, 30, live * 0.040F, 22);
        wrote |= glow(buffer, matrix, core, 0.78F * breath, 255, 225, 109, live * 0.105F, 20);
        wrote |= glow(buffer, matrix, heart, 0.34F * breath, 255, 250, 216, live * 0.26F, 18);
        wrote |= star(buffer, matrix, heart, 0.17F * breath, time * 0.1F, 255, 255, 240, live * 0.62F);
        wrote |= glow(buffer, matrix, head, 0.32F, 255, 239, 165, live * 0.10F, 16);
        // Both rays taper from a base at lower to a point at upper. The wide dim ray and the
        // narrow bright ray read as one beam with a bright core.
        if (detail >= 2) {
            Vec3 lower = rel(center.add(0.0D, -0.38D, 0.0D), cam);
            Vec3 upper = rel(center.add(0.0D, 1.40D, 0.0D), cam);
            wrote |= taperedRay(buffer, matrix, lower, upper, 0.050F, 255, 210, 72, live * 0.10F);
            wrote |= taperedRay(buffer, matrix, lower, upper, 0.018F, 255, 252, 222, live * 0.20F);
        }
        return wrote;
    }

    /**
     * Places a halo 1.70 above the center, in the plane spanned by right and world up so that it
     * faces along forward, with five upright spikes and a small glow at its middle.
     */
    private static boolean royalCrown(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center,
                                      float live, float breath, float time, Vec3 right, Vec3 forward, int detail) {
        Vec3 crownWorld = center.add(0.0D, 1.70D, 0.0D);
        Vec3 crown = rel(crownWorld, cam);
        boolean wrote = false;
        // The second, thinner ring turns the opposite way and is shifted slightly in world Z so
        // the two rings don't overlap exactly.
        wrote |= ringVertical(buffer, matrix, crown, right, new Vec3(0.0D, 1.0D, 0.0D), 0.50F * breath,
                0.018F, time * 0.055F, 255, 236, 149, live * 0.46F, detail >= 2 ? 48 : 30);
        wrote |= ringVertical(buffer, matrix, crown.add(0.0D, 0.0D, -0.004D), right,
                new Vec3(0.0D, 1.0D, 0.0D), 0.42F * breath, 0.008F, -time * 0.040F,
                255, 252, 220, live * 0.46F, detail >= 2 ? 44 : 28);
        int spikes = 5;
        for (int i = 0; i < spikes; i++) {
            // Spreads the five spikes evenly from x = −0.35 to x = 0.35 along right.
            float normalized = i / (float) (spikes - 1);
            float x = (normalized - 0.5F) * 0.70F;
            // Height peaks in the middle: at x = 0 it is 0.40 + 0.34 = 0.74, and at x = ±0.35 it
            // is about 0.41.
            float height = 0.40F + (1.0F - Math.abs(x) / 0.36F) * 0.34F;
            // Spikes stand slightly behind the ring plane along forward.
            Vec3 foot = crownWorld.add(right.scale(x)).add(forward.scale(-0.030D));
            Vec3 tip = foot.add(0.0D, height, 0.0D);
            wrote |= taperedRay(buffer, matrix, rel(foot, cam), rel(tip, cam), 0.038F,
                    255, 245, 191, live * 0.54F);
        }
        wrote |= glow(buffer, matrix, crown, 0.12F, 255, 255, 236, live * 0.38F, 12);
        return wrote;
    }

    /**
     * Draws two mirrored wings of curved blades behind the shoulders. sideSign is −1 for one side
     * and +1 for the other. Returns false at detail 1.
     */
    private static boolean royalMantle(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center,
                                       float live, float time, Vec3 right, Vec3 forward, int detail) {
        if (detail == 1) return false;
        boolean wrote = false;
        // u runs from 0 to 1 across the blades. Lower blades reach farther out and hang lower, and
        // they get narrower and dimmer. With three blades, u takes the values 0, 0.5 and 1.
        int blades = detail >= 3 ? 4 : 3;
        float motion = Mth.sin(time * 0.62F) * 0.025F;
        for (int sideSign = -1; sideSign <= 1; sideSign += 2) {
            for (int i = 0; i < blades; i++) {
                float u = blades <= 1 ? 0.0F : i / (float) (blades - 1);
                Vec3 root = center.add(right.scale(sideSign * (0.30D + u * 0.04D)))
                        .add(0.0D, 0.58D - u * 0.10D, 0.0D)
                        .add(forward.scale(-0.18D));
                Vec3 control = center.add(right.scale(sideSign * (0.72D + u * 0.42D)))
                        .add(0.0D, 0.58D - u * 0.18D, 0.0D)
                        .add(forward.scale(-0.30D - u * 0.10D));
                // motion is scaled by sideSign with the rest of the offset, so both wings sway
                // outward and inward together.
                Vec3 tip = center.add(right.scale(sideSign * (1.18D + u * 0.52D + motion)))
                        .add(0.0D, 0.44D - u * 0.74D, 0.0D)
                        .add(forward.scale(-0.42D - u * 0.16D));
                // Each blade is drawn twice through the same three points: a wide, darker layer
                // and, on top of it, a layer 0.42 as wide and brighter.
                float width = 0.050F - u * 0.010F;
                wrote |= mantleBlade(buffer, matrix, rel(root, cam), rel(control, cam), rel(tip, cam),
                        width, 255, 223, 105, live * (0.28F - u * 0.045F));
                wrote |= mantleBlade(buffer, matrix, rel(root, cam), rel(control, cam), rel(tip, cam),
                        width * 0.42F, 255, 250, 211, live * (0.30F - u * 0.045F));
            }
        }
        return wrote;
    }

    /**
     * Places glowing motes on a slowly rotating shell around the body. Each mote has a dim wide
     * halo and a bright small core, and the count goes from 14 down to 5 with detail.
     */
    private static boolean sacredMotes(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center,
                                       float live, float time, long seed, int detail) {
        int count = detail >= 3 ? 14 : detail == 2 ? 9 : 5;
        boolean wrote = false;
        for (int i = 0; i < count; i++) {
            // Salts step by 3 so each mote takes three separate hash values. The same seed
            // therefore produces the same layout on every frame.
            float h0 = hash(seed, 4100 + i * 3);
            float h1 = hash(seed, 4101 + i * 3);
            float h2 = hash(seed, 4102 + i * 3);
            // Each mote is offset from the previous one by a fixed angular step and orbits at its
            // own speed of 0.15 to 0.21 radians per second.
            double angle = i * 2.399963229728653D + time * (0.15D + h0 * 0.06D);
            // The orbit radius is between 0.72 and 1.44, and the height is between −0.52 and 1.82
            // around the center, with a small bob added.
            double rr = 0.72D + h1 * 0.72D;
            double y = -0.52D + h2 * 2.34D + 0.035D * Math.sin(time * 0.9D + i);
            Vec3 p = rel(center.add(Math.cos(angle) * rr, y, Math.sin(angle) * rr), cam);
            float size = 0.030F + h1 * 0.040F;
            wrote |= glow(buffer, matrix, p, size * 2.3F, 255, 184, 38, live * 0.10F, 8);
            wrote |= glow(buffer, matrix, p, size, 255, 249, 207, live * 0.62F, 8);
        }
        return wrote;
    }

    /**
     * Emits short vertical streaks that rise from the ground disc and loop. The count goes from 12
     * down to 5 with detail, and salts step by 4 for four hash values per streak.
     */
    private static boolean ascendingLight(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 base,
                                          float field, float live, float time, long seed, int detail) {
        int count = detail >= 3 ? 12 : detail == 2 ? 8 : 5;
        boolean wrote = false;
        for (int i = 0; i < count; i++) {
            float h0 = hash(seed, 5200 + i * 4);
            float h1 = hash(seed, 5201 + i * 4);
            float h2 = hash(seed, 5202 + i * 4);
            float h3 = hash(seed, 5203 + i * 4);
            double angle = h0 * 6.2831855F;
            // Taking the square root of a uniform value spreads the streaks evenly over the disc's
            // area instead of bunching them near the center. The disc radius is 0.62 × field.
            double rr = Math.sqrt(h1) * field * 0.62D;
            // cycle repeats from 0 to 1. h3 × 4 shifts each streak's phase, and h2 sets both its
            // speed and its rise height.
            double cycle = (time * (0.18D + h2 * 0.12D) + h3 * 4.0D) % 1.0D;
            double y = 0.08D + cycle * (2.15D + h2 * 1.55D);
            Vec3 p0 = base.add(Math.cos(angle) * rr, y, Math.sin(angle) * rr);
            Vec3 p1 = p0.add(0.0D, 0.22D + h2 * 0.34D, 0.0D);
            // The fade is 0 at both ends of a cycle and 1 halfway through, so a streak appears and
            // disappears smoothly when it wraps.
            float fade = (float) Math.sin(cycle * Math.PI);
            wrote |= taperedRay(buffer, matrix, rel(p0, cam), rel(p1, cam), 0.012F + h3 * 0.011F,
                    255, 222, 105, live * fade * 0.34F);
        }
        return wrote;
    }

    /**
     * Places four slowly rotating light pillars on a circle of radius 0.34 × field. Each pillar is
     * a dim wide ray with a bright narrow ray on top. Returns false at detail 1.
     */
    private static boolean sanctuaryPillars(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 base,
                                            float field, float live, float time, long seed, int detail) {
        if (detail == 1) return false;
        boolean wrote = false;
        int count = 4;
        float rotation = time * 0.035F;
        for (int i = 0; i < count; i++) {
            double angle = rotation + i * 6.2831855F / count;
            double rr = field * 0.34D;
            Vec3 foot = base.add(Math.cos(angle) * rr, 0.06D, Math.sin(angle) * rr);
            // Pillar height varies from 2.45 to 2.95 by seed. The salt depends only on the index,
            // so each pillar's height stays the same.
            Vec3 tip = foot.add(0.0D, 2.45D + hash(seed, 7000 + i) * 0.50D, 0.0D);
            wrote |= taperedRay(buffer, matrix, rel(foot, cam), rel(tip, cam), 0.030F,
                    255, 193, 48, live * 0.080F);
            wrote |= taperedRay(buffer, matrix, rel(foot, cam), rel(tip, cam), 0.010F,
                    255, 247, 201, live * 0.150F);
        }
        return wrote;
    }

    /**
     * Flat ring in the horizontal XZ plane. Each segment is a quad between the inner and outer
     * radius, split into two triangles. It is always true once alpha passes the threshold.
     */
    private static boolean ringBand(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float radius,
                                    float thickness, float rotation, int r, int g, int b, float alpha, int segments) {
        if (alpha <= 0.001F) return false;
        // The inner radius is kept above zero so a thickness larger than the radius still gives a
        // disc rather than a self-crossing ring.
        float inner = Math.max(0.001F, radius - thickness);
        float outer = radius + thickness;
        for (int i = 0; i < segments; i++) {
            double a0 = rotation + i * 6.2831855F / segments;
            double a1 = rotation + (i + 1) * 6.2831855F / segments;
            Vec3 i0 = center.add(Math.cos(a0) * inner, 0.0D, Math.sin(a0) * inner);
            Vec3 o0 = center.add(Math.cos(a0) * outer, 0.0D, Math.sin(a0) * outer);
            Vec3 i1 = center.add(Math.cos(a1) * inner, 0.0D, Math.sin(a1) * inner);
            Vec3 o1 = center.add(Math.cos(a1) * outer, 0.0D, Math.sin(a1) * outer);
            tri(buffer, matrix, i0, o0, o1, r, g, b, alpha);
            tri(buffer, matrix, i0, o1, i1, r, g, b, alpha);
        }
        return true;
    }

    /**
     * Same ring as ringBand, but in the plane spanned by axisA and axisB, which should be
     * perpendicular unit vectors for the ring to be circular.
     */
    private static boolean ringVertical(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 axisA,
                                        Vec3 axisB, float radius, float thickness, float rotation, int r, int g,
                                        int b, float alpha, int segments) {
        if (alpha <= 0.001F) return false;
        float inner = Math.max(0.001F, radius - thickness);
        float outer = radius + thickness;
        for (int i = 0; i < segments; i++) {
            double a0 = rotation + i * 6.2831855F / segments;
            double a1 = rotation + (i + 1) * 6.2831855F / segments;
            // d0 and d1 are the unit directions at each segment's start and end angles within that
            // plane.
            Vec3 d0 = axisA.scale(Math.cos(a0)).add(axisB.scale(Math.sin(a0)));
            Vec3 d1 = axisA.scale(Math.cos(a1)).add(axisB.scale(Math.sin(a1)));
            Vec3 i0 = center.add(d0.scale(inner));
            Vec3 o0 = center.add(d0.scale(outer));
            Vec3 i1 = center.add(d1.scale(inner));
            Vec3 o1 = center.add(d1.scale(outer));
            tri(buffer, matrix, i0, o0, o1, r, g, b, alpha);
            tri(buffer, matrix, i0, o1, i1, r, g, b, alpha);
        }
        return true;
    }

    /**
     * Draws a camera-facing disc as a triangle fan. The center vertex carries the full alpha and
     * the rim vertices carry zero, so the color fades out toward the edge.
     */
    private static boolean glow(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float radius,
                                int r, int g, int b, float alpha, int segments) {
        if (alpha <= 0.001F || radius <= 0.001F) return false;
        Vec3 look = cameraLook();
        // right is the horizontal vector perpendicular to the view direction. When the camera
        // looks straight up or down it has no length, and world X is used instead.
        Vec3 right = new Vec3(look.z, 0.0D, -look.x);
        if (right.lengthSqr() < 1.0E-8D) right = new Vec3(1.0D, 0.0D, 0.0D);
        right = right.normalize();
        // The cross product of the view and right gives the screen-up direction, completing a
        // plane that faces the viewer.
        Vec3 up = look.cross(right).normalize();
        for (int i = 0; i < segments; i++) {
            double a0 = i * 6.2831855F / segments;
            double a1 = (i + 1) * 6.2831855F / segments;
            Vec3 p0 = center.add(right.scale(Math.cos(a0) * radius)).add(up.scale(Math.sin(a0) * radius));
            Vec3 p1 = center.add(right.scale(Math.cos(a1) * radius)).add(up.scale(Math.sin(a1) * radius));
            vertex(buffer, matrix, center, r, g, b, alpha);
            vertex(buffer, matrix, p0, r, g, b, 0.0F);
            vertex(buffer, matrix, p1, r, g, b, 0.0F);
        }
        return true;
    }

    /**
     * Eight thin triangles radiate from the center in the camera-facing plane. Long and short
     * points alternate, at 2.4 and 1.45 times the radius.
     */
    private static boolean star(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float radius,
                                float rotation, int r, int g, int b, float alpha) {
        if (alpha <= 0.001F) return false;
        Vec3 look = cameraLook();
        Vec3 right = new Vec3(look.z, 0.0D, -look.x);
        if (right.lengthSqr() < 1.0E-8D) right = new Vec3(1.0D, 0.0D, 0.0D);
        right = right.normalize();
        Vec3 up = look.cross(right).normalize();
        for (int i = 0; i < 8; i++) {
            double a = rotation + i * 6.2831855F / 8.0D;
            Vec3 dir = right.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
            Vec3 side = look.cross(dir).normalize();
            float len = radius * (i % 2 == 0 ? 2.4F : 1.45F);
            Vec3 tip = center.add(dir.scale(len));
            // Each point's base is 0.24 × radius wide, perpendicular to its direction within the
            // view plane.
            Vec3 left = center.add(side.scale(radius * 0.12F));
            Vec3 rightPoint = center.add(side.scale(-radius * 0.12F));
            tri(buffer, matrix, left, rightPoint, tip, r, g, b, alpha);
        }
        return true;
    }

    /**
     * Draws a single triangle: its base is 2 × width wide at start and it narrows to a point at
     * end. It returns false for a zero-length ray.
     */
    private static boolean taperedRay(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end,
                                      float width, int r, int g, int b, float alpha) {
        if (alpha <= 0.001F) return false;
        Vec3 dir = end.subtract(start);
        if (dir.lengthSqr() < 1.0E-8D) return false;
        Vec3 cameraDir = cameraLook();
        // The base direction is perpendicular to both the ray and the view direction, so the
        // triangle is seen face-on as far as the ray allows.
        Vec3 side = dir.cross(cameraDir);
        // A ray parallel to the view direction gives no usable side vector, so world X is used
        // instead.
        if (side.lengthSqr() < 1.0E-8D) side = new Vec3(1.0D, 0.0D, 0.0D);
        side = side.normalize().scale(width);
        Vec3 a = start.add(side);
        Vec3 c = start.subtract(side);
        tri(buffer, matrix, a, c, end, r, g, b, alpha);
        return true;
    }

    /**
     * A two-part blade. A quad runs from start to control, and a triangle runs from control to a
     * point at end. Returns false when either part has zero length.
     */
    private static boolean mantleBlade(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 control,
                                       Vec3 end, float width, int r, int g, int b, float alpha) {
        if (alpha <= 0.001F) return false;
        Vec3 dirA = control.subtract(start);
        Vec3 dirB = end.subtract(control);
        if (dirA.lengthSqr() < 1.0E-8D || dirB.lengthSqr() < 1.0E-8D) return false;
        Vec3 look = cameraLook();
        Vec3 sideA = dirA.cross(look);
        Vec3 sideB = dirB.cross(look);
        if (sideA.lengthSqr() < 1.0E-8D) sideA = new Vec3(1.0D, 0.0D, 0.0D);
        if (sideB.lengthSqr() < 1.0E-8D) sideB = sideA;
        sideA = sideA.normalize().scale(width);
        // The control end is 0.66 of the root width, so the blade narrows along its length before
        // reaching the tip.
        sideB = sideB.normalize().scale(width * 0.66F);
        Vec3 a0 = start.add(sideA), a1 = start.subtract(sideA);
        Vec3 b0 = control.add(sideB), b1 = control.subtract(sideB);
        // These two triangles form the quad between the root edge and the control edge.
        tri(buffer, matrix, a0, a1, b1, r, g, b, alpha);
        tri(buffer, matrix, a0, b1, b0, r, g, b, alpha);
        // The tip triangle is drawn at 0.88 of the alpha.
        tri(buffer, matrix, b0, b1, end, r, g, b, alpha * 0.88F);
        return true;
    }

    /**
     * A flat ribbon that lies in the horizontal plane and is 2 × width wide. It is meant for lines
     * on the ground seal, and a vertical segment falls back to a side along X.
     */
    private static boolean lineRibbon(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end,
                                      float width, int r, int g, int b, float alpha) {
        Vec3 dir = end.subtract(start);
        if (dir.lengthSqr() < 1.0E-8D || alpha <= 0.001F) return false;
        // Rotating the direction 90 degrees about the vertical axis gives a horizontal side
        // vector. It ignores the camera, unlike the rays.
        Vec3 side = new Vec3(-dir.z, 0.0D, dir.x);
        if (side.lengthSqr() < 1.0E-8D) side = new Vec3(1.0D, 0.0D, 0.0D);
        side = side.normalize().scale(width);
        Vec3 a = start.add(side), b0 = start.subtract(side), c = end.subtract(side), d = end.add(side);
        tri(buffer, matrix, a, b0, c, r, g, b, alpha);
        tri(buffer, matrix, a, c, d, r, g, b, alpha);
        return true;
    }

    /**
     * Converts the main camera's yaw and pitch in degrees into a unit view direction.
     */
    private static Vec3 cameraLook() {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        float yaw = camera.getYRot() * ((float) Math.PI / 180.0F);
        float pitch = camera.getXRot() * ((float) Math.PI / 180.0F);
        float cp = Mth.cos(pitch);
        // Zero yaw and pitch give +Z. Positive pitch, which is looking down, gives a negative Y
        // component.
        Vec3 look = new Vec3(-Mth.sin(yaw) * cp, -Mth.sin(pitch), Mth.cos(yaw) * cp);
        return look.lengthSqr() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : look.normalize();
    }

    /**
     * Every vertex passes through here before tri or vertex, so all geometry is relative to the
     * camera position.
     */
    private static Vec3 rel(Vec3 world, Vec3 cam) {
        return world.subtract(cam);
    }

    /**
     * Writes three vertices in order. Every shape is built from these calls, so the TRIANGLES
     * buffer always receives whole triangles.
     */
    private static void tri(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c,
                            int r, int g, int bl, float alpha) {
        vertex(buffer, matrix, a, r, g, bl, alpha);
        vertex(buffer, matrix, b, r, g, bl, alpha);
        vertex(buffer, matrix, c, r, g, bl, alpha);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 p, int r, int g, int b, float alpha) {
        // Alpha is scaled to 0–255, truncated and clamped. For example, 0.5 becomes 127, and
        // values above 1 become 255.
        int a = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        buffer.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
                .setColor(Mth.clamp(r, 0, 255), Mth.clamp(g, 0, 255), Mth.clamp(b, 0, 255), a);
    }

    /**
     * The 6x⁵ − 15x⁴ + 10x³ curve: it maps 0 to 0, 0.5 to 0.5 and 1 to 1, and its slope is zero at
     * both ends, so fades start and stop gently.
     */
    private static float smoother(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        return value * value * value * (value * (value * 6.0F - 15.0F) + 10.0F);
    }

    /**
     * Mixes the seed and salt with multiply and xor-shift steps into a repeatable value in [0, 1).
     * The same seed and salt always give the same result.
     */
    private static float hash(long seed, int salt) {
        long value = seed + (long) salt * -7046029254386353131L;
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        value ^= value >>> 31;
        // The low 24 bits are divided by 2^24, so the largest possible result is 16777215 /
        // 16777216, just under 1.
        return (value & 0xffffffL) / 16777216.0F;
    }
}
