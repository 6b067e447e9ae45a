/*
 * Plays a timed, client-side beam-and-arena light show for each boss, drawn as additive
 * translucent quads around a fixed centre. add stores an effect in a map keyed by boss id,
 * onClientTick ages every effect by one tick and drops expired ones, and render draws what remains
 * during the after-particles stage. A shared clock, time, drives spins and pulses, while each
 * effect's own age picks which stage of its timeline is visible. The timeline runs from a growing
 * arena, through five staggered dodge beams and two cross sweeps, to a final beam and a fading
 * aftermath. Each stage renderer fills its own quad buffer through the add* helpers and uploads it
 * only when at least one vertex was written.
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class AxisJudgmentClient {
    /**
     * Keyed by boss id, so a second add for the same boss replaces its running effect and restarts
     * it at age 0. The concurrent map lets entries be put while another loop walks the values
     * without a ConcurrentModificationException.
     */
    private static final Map<Integer, ActiveAxis> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Animation clock that grows by 0.16 per client tick and is never reset. It drives rotation
     * and pulsing only; stage timing comes from each effect's age instead.
     */
    private static float time;

    private AxisJudgmentClient() {}

    /**
     * Radius is raised to at least 18 and lifetime to at least 156 ticks, with 38 ticks added to
     * the requested duration. For example, duration 100 gives max(156, 138) = 156 and duration 130
     * gives 168. The 156 floor keeps the final beam window, which ends at age 146, inside every
     * effect's life. The 38 matches the fade-out length used in renderAxis.
     */
    public static void add(int bossId, int targetId, double x, double y, double z, float radius, int duration, int seed) {
        ACTIVE.put(bossId, new ActiveAxis(bossId, targetId, new Vec3(x, y, z), Math.max(18.0F, radius), Math.max(156, duration + 38), seed));
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The clock advances before the level check, so it keeps running while no level is loaded.
        time += 0.16F;
        if (minecraft.level == null) {
            // With no level loaded, every effect is dropped at once rather than left to finish.
            ACTIVE.clear();
            return;
        }
        Iterator<ActiveAxis> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            ActiveAxis axis = iterator.next();
            // Age is raised before the test, so an effect is removed on the tick its age first
            // exceeds duration. Its last drawn age is therefore duration plus the partial tick.
            axis.age++;
            if (axis.age > axis.duration) {
                iterator.remove();
            }
        }
    }

    public static void render(RenderLevelStageEvent event) {
        // The stage test comes first, so every other render stage and an empty map return before
        // any camera or GL work.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        PoseStack poseStack = event.getPoseStack();
        Matrix4f matrix = poseStack.last().pose();
        // Used to interpolate each effect's integer age between ticks so stage ramps move smoothly
        // every frame.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        // Colour blends as source-times-alpha plus destination, so overlapping layers add up and
        // brighten instead of covering each other.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // Culling is off so flat rings and ribbons stay visible from both sides, whatever their
        // vertex winding.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        // Depth testing stays on so terrain still hides the effect. Depth writes are off so
        // translucent layers do not hide each other.
        RenderSystem.depthMask(false);

        for (ActiveAxis axis : ACTIVE.values()) {
            renderAxis(matrix, cam, axis, partialTick);
        }

        // Restores the blend, depth-write and cull state changed above so later rendering is
        // unaffected.
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static void renderAxis(Matrix4f matrix, Vec3 cam, ActiveAxis axis, float partialTick) {
        // The stage renderers all work in fractional ticks since add.
        float age = axis.age + partialTick;
        // Fade-in over the first 18 ticks and fade-out over the last 38 ticks before duration,
        // combined by multiplying. For example, with duration 156 at age 137, (156 - 137) / 38 =
        // 0.5, and smooth(0.5) = 0.5.
        float appear = smooth(Mth.clamp(age / 18.0F, 0.0F, 1.0F));
        float fade = smooth(Mth.clamp((axis.duration - age) / 38.0F, 0.0F, 1.0F));
        float alpha = appear * fade;

        // Each stage renderer applies its own age window and ramp on top of this shared alpha.
        // Several of them are active at once.
        renderSealedDomain(matrix, cam, axis, age, alpha);
        renderArenaFoundation(matrix, cam, axis, age, alpha);
        renderHeavenLock(matrix, cam, axis, age, alpha);
        renderOrbitingVerdicts(matrix, cam, axis, age, alpha);
        renderDodgeWarnings(matrix, cam, axis, age, alpha);
        renderCrossWarnings(matrix, cam, axis, age, alpha);
        renderFinalWarningAndBeam(matrix, cam, axis, age, alpha);
        renderAftermath(matrix, cam, axis, age, alpha);
    }

    /**
     * Draws the enclosing cylinder: floor and ceiling disks and rings 36 blocks apart, 72 vertical
     * pillars on the rim, seven broken horizontal bands, and 16 diagonal chords. It has no age
     * gate of its own and fades in over 22 ticks.
     */
    private static void renderSealedDomain(Matrix4f matrix, Vec3 cam, ActiveAxis axis, float age, float alpha) {
        // buildOrThrow throws when no vertex was written, which is why every renderer tracks drew
        // and skips the upload when it is false.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean drew = false;
        Vec3 center = axis.center;
        double radius = axis.radius;
        double ceiling = 36.0;
        float build = smooth(Mth.clamp(age / 22.0F, 0.0F, 1.0F));
        float pulse = 0.74F + 0.26F * Mth.sin(time * 3.6F);

        drew |= addFlatDisk(buffer, matrix, cam, center.add(0.0, -0.26, 0.0), radius, 144, 1.0F, 0.15F, 0.02F, alpha * build * 0.12F);
        drew |= addFlatRing(buffer, matrix, cam, center.add(0.0, -0.20, 0.0), radius, 160, 0.70, 1.0F, 0.38F, 0.04F, alpha * build * 0.95F);
        drew |= addFlatRing(buffer, matrix, cam, center.add(0.0, -0.12, 0.0), radius * 0.78, 132, 0.34, 1.0F, 0.85F, 0.20F, alpha * build * 0.62F);
        drew |= addFlatRing(buffer, matrix, cam, center.add(0.0, -0.04, 0.0), radius * 0.45, 108, 0.20, 1.0F, 1.0F, 0.68F, alpha * build * 0.46F);
        drew |= addFlatDisk(buffer, matrix, cam, center.add(0.0, ceiling, 0.0), radius, 144, 1.0F, 0.20F, 0.02F, alpha * build * 0.08F);
        drew |= addFlatRing(buffer, matrix, cam, center.add(0.0, ceiling, 0.0), radius, 160, 0.58, 1.0F, 0.48F, 0.04F, alpha * build * 0.76F);
        drew |= addFlatRing(buffer, matrix, cam, center.add(0.0, ceiling - 0.12, 0.0), radius * 0.62, 132, 0.28, 1.0F, 1.0F, 0.60F, alpha * build * 0.55F);

        // 72 pillars on the rim, of which every sixth (12 in all) is wider and brighter. The
        // wobble times 0.01 only twists the top end by a few thousandths of a radian.
        for (int i = 0; i < 72; i++) {
            double angle = (i / 72.0) * Math.PI * 2.0 + time * 0.045;
            double wobble = Math.sin(time * 1.5F + i * 0.37) * 0.45;
            Vec3 low = center.add(Math.cos(angle) * radius, -0.20, Math.sin(angle) * radius);
            Vec3 high = center.add(Math.cos(angle + wobble * 0.01) * radius, ceiling, Math.sin(angle + wobble * 0.01) * radius);
            float strong = i % 6 == 0 ? 1.0F : 0.0F;
            drew |= addWorldRibbon(buffer, matrix, cam, low, high, strong > 0.5F ? 0.155F : 0.065F, 1.0F, 0.28F, 0.025F, alpha * build * (0.18F + strong * 0.24F) * pulse);
            // Thin bright core inside each pillar, inset 0.08 at both ends so it stays inside the
            // wider glow.
            drew |= addWorldRibbon(buffer, matrix, cam, low.add(0.0, 0.08, 0.0), high.add(0.0, -0.08, 0.0), strong > 0.5F ? 0.042F : 0.020F, 1.0F, 1.0F, 0.68F, alpha * build * (0.30F + strong * 0.42F));
        }

        for (int band = 0; band < 7; band++) {
            // Band heights run from 3 to 31.8 above the centre (3 + 6 * 4.8), all below the
            // 36-block ceiling. Even bands spin one way and odd bands the other, with later bands
            // turning faster.
            double y = center.y + 3.0 + band * 4.8;
            double spin = time * (0.18 + band * 0.025) * (band % 2 == 0 ? 1.0 : -1.0);
            for (int i = 0; i < 48; i++) {
                // Skipping every fourth segment, together with each segment covering only 0.74 of
                // its slot, leaves 36 dashes per band with visible gaps.
                if (i % 4 == 1) {
                    continue;
                }
                double a0 = (i / 48.0) * Math.PI * 2.0 + spin;
                double a1 = ((i + 0.74) / 48.0) * Math.PI * 2.0 + spin;
                Vec3 p0 = new Vec3(center.x + Math.cos(a0) * radius, y, center.z + Math.sin(a0) * radius);
                // Only the far end of each dash bobs by up to 0.35, so the dashes tilt slightly as
                // the clock runs.
                Vec3 p1 = new Vec3(center.x + Math.cos(a1) * radius, y + Math.sin(time * 1.2F + i) * 0.35, center.z + Math.sin(a1) * radius);
                drew |= addWorldRibbon(buffer, matrix, cam, p0, p1, 0.105F, 1.0F, 0.42F, 0.04F, alpha * build * 0.34F);
                drew |= addWorldRibbon(buffer, matrix, cam, p0.add(0.0, 0.06, 0.0), p1.add(0.0, 0.06, 0.0), 0.026F, 1.0F, 1.0F, 0.72F, alpha * build * 0.68F);
            }
        }

        // Each of the 16 chords joins a floor point to the roof point on the opposite side (angle
        // + PI), so all of them pass near the central axis.
        for (int i = 0; i < 16; i++) {
            double angle = (i / 16.0) * Math.PI * 2.0 + time * 0.24;
            Vec3 floor = center.add(Math.cos(angle) * radius * 0.92, 0.12, Math.sin(angle) * radius * 0.92);
            Vec3 roof = center.add(Math.cos(angle + Math.PI) * radius * 0.92, ceiling - 0.12, Math.sin(angle + Math.PI) * radius * 0.92);
            drew |= addWorldRibbon(buffer, matrix, cam, floor, roof, 0.080F, 1.0F, 0.54F, 0.05F, alpha * build * 0.20F);
        }

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    /**
     * Draws the floor pattern: three concentric rings, 12 rotating spokes from 0.18 to 0.96 of the
     * radius, and 8 slanted chords turning the other way. It fades in over 24 ticks.
     */
    private static void renderArenaFoundation(Matrix4f matrix, Vec3 cam, ActiveAxis axis, float age, float alpha) {
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean drew = false;
        Vec3 center = axis.center;
        double radius = axis.radius;
        float pulse = 0.72F + 0.28F * Mth.sin(time * 3.4F);
        float build = smooth(Mth.clamp(age / 24.0F, 0.0F, 1.0F));

        drew |= addFlatRing(buffer, matrix, cam, center.add(0.0, 0.08, 0.0), radius, 144, 0.42, 1.0F, 0.42F, 0.04F, alpha * build * 0.72F);
        drew |= addFlatRing(buffer, matrix, cam, center.add(0.0, 0.12, 0.0), radius * 0.72, 120, 0.28, 1.0F, 0.84F, 0.18F, alpha * build * 0.48F);
        // Only the innermost ring pulses with the clock.
        drew |= addFlatRing(buffer, matrix, cam, center.add(0.0, 0.16, 0.0), radius * 0.38, 96, 0.18, 1.0F, 1.0F, 0.62F, alpha * build * 0.42F * pulse);

        for (int i = 0; i < 12; i++) {
            double angle = (i / 12.0) * Math.PI * 2.0 + time * 0.22;
            Vec3 a = center.add(Math.cos(angle) * radius * 0.18, 0.18, Math.sin(angle) * radius * 0.18);
            Vec3 b = center.add(Math.cos(angle) * radius * 0.96, 0.18, Math.sin(angle) * radius * 0.96);
            drew |= addWorldRibbon(buffer, matrix, cam, a, b, 0.105F, 1.0F, 0.40F, 0.04F, alpha * build * 0.24F);
            drew |= addWorldRibbon(buffer, matrix, cam, a.add(0.0, 0.04, 0.0), b.add(0.0, 0.04, 0.0), 0.035F, 1.0F, 0.95F, 0.44F, alpha * build * 0.56F);
        }

        for (int i = 0; i < 8; i++) {
            // The minus sign makes these chords rotate against the spokes above.
            double angle = (i / 8.0) * Math.PI * 2.0 - time * 0.16;
            double inner = radius * 0.33;
            double outer = radius * 0.86;
            Vec3 a = center.add(Math.cos(angle) * inner, 0.24, Math.sin(angle) * inner);
            // The outer end is offset by 0.62 radians, so each chord slants like a pinwheel arm
            // instead of pointing straight out.
            Vec3 b = center.add(Math.cos(angle + 0.62) * outer, 0.24, Math.sin(angle + 0.62) * outer);
            drew |= addWorldRibbon(buffer, matrix, cam, a, b, 0.070F, 1.0F, 0.72F, 0.12F, alpha * build * 0.34F);
        }

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    /**
     * Draws a fence of 32 tapered blades on the rim, four shrinking stacked rings, and ten chords
     * crossing the arena 9 to 12 blocks up. It starts at age 4 and reaches full strength at age
     * 28.
     */
    private static void renderHeavenLock(Matrix4f matrix, Vec3 cam, ActiveAxis axis, float age, float alpha) {
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean drew = false;
        Vec3 center = axis.center;
        double radius = axis.radius;
        float build = smooth(Mth.clamp((age - 4.0F) / 24.0F, 0.0F, 1.0F));
        float pulse = 0.78F + 0.22F * Mth.sin(time * 2.8F);

        for (int i = 0; i < 32; i++) {
            double angle = (i / 32.0) * Math.PI * 2.0 + time * 0.12;
            // hash returns a value in [0, 1), so the base height is 16 to 22, fixed per seed and
            // blade index. The sine adds a sway of up to 1.3, giving a total between 14.7 and
            // 23.3.
            double bladeHeight = 16.0 + 6.0 * hash(axis.seed * 0.03F + i * 7.1F) + Math.sin(time * 1.8F + i) * 1.3;
            // Every fourth blade, 8 in all, is twice as wide and brighter.
            float big = i % 4 == 0 ? 1.0F : 0.0F;
            float width = big > 0.5F ? 0.24F : 0.12F;
            Vec3 base = center.add(Math.cos(angle) * radius, 0.18, Math.sin(angle) * radius);
            drew |= addVerticalBlade(buffer, matrix, cam, center, base, bladeHeight, width, 1.0F, 0.34F, 0.035F, alpha * build * (0.28F + big * 0.28F) * pulse);
            // Inner bright core: 82% of the height and 32% of the width, lifted 0.08 so it sits
            // over the outer blade.
            drew |= addVerticalBlade(buffer, matrix, cam, center, base.add(0.0, 0.08, 0.0), bladeHeight * 0.82, width * 0.32F, 1.0F, 1.0F, 0.70F, alpha * build * (0.44F + big * 0.42F));
        }

        for (int layer = 0; layer < 4; layer++) {
            double y = center.y + 5.2 + layer * 4.8;
            // Rings shrink by 7.5% of the radius per layer, so the top layer at 19.6 blocks up
            // spans 0.775 of the radius.
            double rr = radius * (1.0 - layer * 0.075);
            float a = alpha * build * (0.16F + layer * 0.05F);
            drew |= addFlatRing(buffer, matrix, cam, new Vec3(center.x, y, center.z), rr, 128, 0.18, 1.0F, 0.50F, 0.05F, a);
            drew |= addFlatRing(buffer, matrix, cam, new Vec3(center.x, y + 0.08, center.z), rr * 0.62, 96, 0.10, 1.0F, 1.0F, 0.68F, a * 0.82F);
        }

        for (int i = 0; i < 10; i++) {
            double angle = (i / 10.0) * Math.PI * 2.0 + time * 0.32;
            Vec3 a = center.add(Math.cos(angle) * radius, 9.0 + Math.sin(time + i) * 1.4, Math.sin(angle) * radius);
            // The two ends sit on opposite sides of the rim at heights that move out of phase, so
            // each chord rocks as it turns.
            Vec3 b = center.add(Math.cos(angle + Math.PI) * radius, 12.0 + Math.cos(time + i) * 1.4, Math.sin(angle + Math.PI) * radius);
            drew |= addWorldRibbon(buffer, matrix, cam, a, b, 0.130F, 1.0F, 0.58F, 0.07F, alpha * build * 0.20F);
            drew |= addWorldRibbon(buffer, matrix, cam, a.add(0.0, 0.08, 0.0), b.add(0.0, 0.08, 0.0), 0.035F, 1.0F, 1.0F, 0.72F, alpha * build * 0.44F);
        }

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    /**
     * Draws five rings of orbiting diamonds and 20 falling streaks. It starts at age 10 and
     * reaches full strength at age 38.
     */
    private static void renderOrbitingVerdicts(Matrix4f matrix, Vec3 cam, ActiveAxis axis, float age, float alpha) {
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean drew = false;
        Vec3 center = axis.center;
        float build = smooth(Mth.clamp((age - 10.0F) / 28.0F, 0.0F, 1.0F));

        for (int layer = 0; layer < 5; layer++) {
            // Layers hold 8, 11, 14, 17 and 20 diamonds, on radii from 0.26 to 0.78 of the arena
            // radius and heights from 6.5 to 23.3. Each layer bobs by up to 0.9.
            int count = 8 + layer * 3;
            double y = center.y + 6.5 + layer * 4.2 + Math.sin(time * 0.75F + layer) * 0.9;
            double radius = axis.radius * (0.26 + layer * 0.13);
            double spin = time * (0.45 + layer * 0.10) * (layer % 2 == 0 ? 1.0 : -1.0);
            for (int i = 0; i < count; i++) {
                // A stable per-diamond value from the effect seed, layer and index. It shifts the
                // angle by up to 0.25 rad and the size by up to 1.5.
                float seed = hash(axis.seed * 0.011F + i * 17.0F + layer * 37.0F);
                double angle = (i / (double) count) * Math.PI * 2.0 + spin + seed * 0.25;
                // y already includes center.y, so it is subtracted again because add takes an
                // offset.
                Vec3 pos = center.add(Math.cos(angle) * radius, y - center.y, Math.sin(angle) * radius);
                // Size runs from 1 to 2.5 at first and gains up to 0.65 more as build reaches 1.
                double size = 1.0 + seed * 1.5 + build * 0.65;
                drew |= addDiamond(buffer, matrix, cam, pos, size, 1.0F, 0.48F, 0.05F, alpha * build * 0.30F);
                drew |= addDiamond(buffer, matrix, cam, pos.add(0.0, 0.035, 0.0), size * 0.43, 1.0F, 1.0F, 0.70F, alpha * build * 0.58F);
            }
        }

        for (int i = 0; i < 20; i++) {
            float seed = hash(axis.seed * 0.041F + i * 31.0F);
            double angle = (i / 20.0) * Math.PI * 2.0 - time * 0.62;
            // Streak radius spans 0.20 to 0.94 of the arena radius. The height comes from a second
            // hash of the first, giving 7 to 32 blocks up.
            double radius = axis.radius * (0.20 + seed * 0.74);
            double y = 7.0 + hash(seed * 43.0F) * 25.0;
            Vec3 pos = center.add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
            // Each streak hangs 3 to 7 blocks down from its top point.
            Vec3 down = pos.add(0.0, -3.0 - seed * 4.0, 0.0);
            drew |= addWorldRibbon(buffer, matrix, cam, pos, down, 0.080F, 1.0F, 0.82F, 0.16F, alpha * build * 0.35F);
            drew |= addWorldRibbon(buffer, matrix, cam, pos, down, 0.025F, 1.0F, 1.0F, 0.78F, alpha * build * 0.60F);
        }

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    /**
     * Draws five dodge beams at fixed offsets from the centre, started 14 ticks apart. Beam i
     * warns from 14 + 14i, strikes at 36 + 14i and ends 11 ticks later. For example, beam 0 covers
     * 14 to 47 and beam 4 covers 70 to 103, so the windows overlap and several beams can show at
     * once.
     */
    private static void renderDodgeWarnings(Matrix4f matrix, Vec3 cam, ActiveAxis axis, float age, float alpha) {
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean drew = false;

        for (int i = 0; i < 5; i++) {
            float warnStart = 14.0F + i * 14.0F;
            float strikeTime = 36.0F + i * 14.0F;
            float end = strikeTime + 11.0F;
            if (age < warnStart || age > end) {
                continue;
            }

            Vec3 pos = getDodgeBeam(axis, i);
            // The warning grows 0 to 1 over the 22 ticks before the strike and then drops to 0.
            // All warning layers are scaled by it, so they vanish at the strike.
            float warn = age < strikeTime ? smooth(Mth.clamp((age - warnStart) / (strikeTime - warnStart), 0.0F, 1.0F)) : 0.0F;
            // The strike follows a half sine over 11 ticks, rising from 0 to 1 and back to 0. At
            // the strike tick both warn and hit are zero, so the hand-off has no overlap.
            float hit = age >= strikeTime ? Mth.sin(Mth.clamp((age - strikeTime) / 11.0F, 0.0F, 1.0F) * (float) Math.PI) : 0.0F;
            // The index is added to the phase so beams showing together do not pulse in step.
            float heartbeat = 0.78F + 0.22F * Mth.sin(time * 9.0F + i);

            drew |= addFlatRing(buffer, matrix, cam, pos.add(0.0, 0.09, 0.0), 4.15 + warn * 1.3, 112, 0.30, 1.0F, 0.12F, 0.025F, alpha * warn * heartbeat);
            drew |= addFlatRing(buffer, matrix, cam, pos.add(0.0, 0.14, 0.0), 2.00 + warn * 2.2, 88, 0.18, 1.0F, 0.95F, 0.50F, alpha * warn * 0.96F);
            drew |= addFlatRing(buffer, matrix, cam, pos.add(0.0, 0.19, 0.0), 0.90 + warn * 3.6, 80, 0.10, 1.0F, 1.0F, 0.82F, alpha * warn * 0.64F);
            for (int s = 0; s < 6; s++) {
                double angle = (s / 6.0) * Math.PI * 2.0 + time * 0.40;
                // Six ribbons run from a ring that tightens from 5.8 to 4.0 blocks out up to a
                // point that rises from 8 to 19 blocks, converging on the beam as the warning
                // builds.
                Vec3 a = pos.add(Math.cos(angle) * (5.8 - warn * 1.8), 0.35 + warn * 2.4, Math.sin(angle) * (5.8 - warn * 1.8));
                Vec3 b = pos.add(Math.cos(angle) * 1.1, 8.0 + warn * 11.0, Math.sin(angle) * 1.1);
                drew |= addWorldRibbon(buffer, matrix, cam, a, b, 0.050F, 1.0F, 0.72F, 0.16F, alpha * warn * 0.42F);
            }

            // Three nested columns, from a wide dim glow to a thin bright core, with height and
            // radius growing with hit.
            drew |= addColumn(buffer, matrix, cam, pos, 34.0 + hit * 18.0, 4.0 + hit * 1.1, 1.0F, 0.25F, 0.025F, alpha * hit * 0.34F);
            drew |= addColumn(buffer, matrix, cam, pos, 42.0 + hit * 20.0, 1.25, 1.0F, 0.84F, 0.20F, alpha * hit * 0.72F);
            drew |= addColumn(buffer, matrix, cam, pos, 48.0 + hit * 24.0, 0.32, 1.0F, 1.0F, 0.82F, alpha * hit);
            drew |= addFlatRing(buffer, matrix, cam, pos.add(0.0, 0.24, 0.0), 3.0 + hit * 7.5, 96, 0.30, 1.0F, 0.75F, 0.18F, alpha * hit * 0.62F);
        }

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    /**
     * Draws two cross-shaped sweeps, each of two perpendicular ribbons spanning the full arena
     * diameter. Pass 0 warns from 88, strikes at 104 and ends at 114; pass 1 runs 100, 116 and
     * 126.
     */
    private static void renderCrossWarnings(Matrix4f matrix, Vec3 cam, ActiveAxis axis, float age, float alpha) {
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean drew = false;

        for (int pass = 0; pass < 2; pass++) {
            float warnStart = pass == 0 ? 88.0F : 100.0F;
            float strike = pass == 0 ? 104.0F : 116.0F;
            float end = strike + 10.0F;
            if (age < warnStart || age > end) {
                continue;
            }

            float warn = age < strike ? smooth(Mth.clamp((age - warnStart) / (strike - warnStart), 0.0F, 1.0F)) : 0.0F;
            float hit = age >= strike ? Mth.sin(Mth.clamp((age - strike) / 10.0F, 0.0F, 1.0F) * (float) Math.PI) : 0.0F;
            // Pass 1 is turned 90 degrees, so its two lines lie along the same two directions as
            // pass 0's, drawn 0.8 higher and later. The seed term is a small turn: seed 10000 adds
            // 1 radian.
            double angle = pass * Math.PI * 0.5 + axis.seed * 0.0001;
            Vec3 axisA = new Vec3(Math.cos(angle), 0.0, Math.sin(angle)).normalize();
            // Perpendicular to axisA in the horizontal plane, which forms the second arm of the
            // cross.
            Vec3 axisB = new Vec3(-axisA.z, 0.0, axisA.x).normalize();
            Vec3 center = axis.center.add(0.0, 1.2 + pass * 0.8, 0.0);

            // Warning layers: a wide dim band and a thin bright core per arm, both widening as
            // warn grows.
            drew |= addWorldRibbon(buffer, matrix, cam, center.subtract(axisA.scale(axis.radius)), center.add(axisA.scale(axis.radius)), 0.44F + warn * 0.44F, 1.0F, 0.12F, 0.025F, alpha * warn * 0.44F);
            drew |= addWorldRibbon(buffer, matrix, cam, center.subtract(axisA.scale(axis.radius)), center.add(axisA.scale(axis.radius)), 0.12F + warn * 0.10F, 1.0F, 1.0F, 0.62F, alpha * warn * 0.84F);
            drew |= addWorldRibbon(buffer, matrix, cam, center.subtract(axisB.scale(axis.radius)), center.add(axisB.scale(axis.radius)), 0.44F + warn * 0.44F, 1.0F, 0.12F, 0.025F, alpha * warn * 0.44F);
            drew |= addWorldRibbon(buffer, matrix, cam, center.subtract(axisB.scale(axis.radius)), center.add(axisB.scale(axis.radius)), 0.12F + warn * 0.10F, 1.0F, 1.0F, 0.62F, alpha * warn * 0.84F);

            // Strike layers replace the warning at fixed widths, with brightness following the
            // half-sine hit.
            drew |= addWorldRibbon(buffer, matrix, cam, center.subtract(axisA.scale(axis.radius)), center.add(axisA.scale(axis.radius)), 0.95F, 1.0F, 0.18F, 0.020F, alpha * hit * 0.34F);
            drew |= addWorldRibbon(buffer, matrix, cam, center.subtract(axisA.scale(axis.radius)), center.add(axisA.scale(axis.radius)), 0.22F, 1.0F, 0.90F, 0.28F, alpha * hit * 0.88F);
            drew |= addWorldRibbon(buffer, matrix, cam, center.subtract(axisB.scale(axis.radius)), center.add(axisB.scale(axis.radius)), 0.95F, 1.0F, 0.18F, 0.020F, alpha * hit * 0.30F);
            drew |= addWorldRibbon(buffer, matrix, cam, center.subtract(axisB.scale(axis.radius)), center.add(axisB.scale(axis.radius)), 0.22F, 1.0F, 0.90F, 0.28F, alpha * hit * 0.82F);
            // The floor ring sits at the true centre, not the raised cross centre, and expands
            // from 0.22 to 0.84 of the radius at peak hit.
            drew |= addFlatRing(buffer, matrix, cam, axis.center.add(0.0, 0.22, 0.0), axis.radius * (0.22 + hit * 0.62), 128, 0.30, 1.0F, 0.52F, 0.08F, alpha * hit * 0.48F);
        }

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    private static void renderFinalWarningAndBeam(Matrix4f matrix, Vec3 cam, ActiveAxis axis, float age, float alpha) {
        // Active only from age 104 to 146, which overlaps the cross sweeps.
        if (age < 104.0F || age > 146.0F) {
            return;
        }
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean drew = false;
        Vec3 center = getFinalDodgeBeam(axis);
        // Warns for 26 ticks, from 104 to 130, then strikes as a half sine over 130 to 142. From
        // 142 to 146 hit has returned to about zero.
        float warn = age < 130.0F ? smooth(Mth.clamp((age - 104.0F) / 26.0F, 0.0F, 1.0F)) : 0.0F;
        float hit = age >= 130.0F ? Mth.sin(Mth.clamp((age - 130.0F) / 12.0F, 0.0F, 1.0F) * (float) Math.PI) : 0.0F;
        // Adds a fast flicker between 0.85 and 1.0 times hit.
        float quake = hit * (0.85F + 0.15F * Mth.sin(time * 22.0F));

        // The target rings and converging ribbons mark the final beam spot before the strike, as
        // in renderDodgeWarnings but wider and taller.
        drew |= addFlatRing(buffer, matrix, cam, center.add(0.0, 0.12, 0.0), 8.25 + warn * 2.4, 152, 0.42, 1.0F, 0.08F, 0.015F, alpha * warn * 0.90F);
        drew |= addFlatRing(buffer, matrix, cam, center.add(0.0, 0.18, 0.0), 4.40 + warn * 3.4, 124, 0.25, 1.0F, 0.90F, 0.38F, alpha * warn);
        drew |= addFlatRing(buffer, matrix, cam, center.add(0.0, 0.26, 0.0), 1.20 + warn * 6.5, 112, 0.12, 1.0F, 1.0F, 0.80F, alpha * warn * 0.70F);
        for (int i = 0; i < 12; i++) {
            double angle = (i / 12.0) * Math.PI * 2.0 + time * 0.55;
            Vec3 a = center.add(Math.cos(angle) * (11.0 - warn * 3.0), 0.4 + warn * 3.0, Math.sin(angle) * (11.0 - warn * 3.0));
            Vec3 b = center.add(Math.cos(angle) * 1.5, 14.0 + warn * 18.0, Math.sin(angle) * 1.5);
            drew |= addWorldRibbon(buffer, matrix, cam, a, b, 0.075F, 1.0F, 0.52F, 0.05F, alpha * warn * 0.40F);
            drew |= addWorldRibbon(buffer, matrix, cam, a.add(0.0, 0.06, 0.0), b.add(0.0, 0.06, 0.0), 0.025F, 1.0F, 1.0F, 0.70F, alpha * warn * 0.70F);
        }

        // Three nested columns 66 to 118 blocks tall. The outer one matches the 8.25 radius of the
        // first warning ring.
        drew |= addColumn(buffer, matrix, cam, center, 66.0 + quake * 18.0, 8.25, 1.0F, 0.12F, 0.015F, alpha * quake * 0.28F);
        drew |= addColumn(buffer, matrix, cam, center, 78.0 + quake * 22.0, 3.20, 1.0F, 0.62F, 0.10F, alpha * quake * 0.68F);
        drew |= addColumn(buffer, matrix, cam, center, 92.0 + quake * 26.0, 0.82, 1.0F, 1.0F, 0.82F, alpha * quake);
        drew |= addFlatRing(buffer, matrix, cam, center.add(0.0, 0.32, 0.0), 4.0 + quake * 20.0, 144, 0.46, 1.0F, 0.68F, 0.12F, alpha * quake * 0.72F);
        drew |= addFlatRing(buffer, matrix, cam, center.add(0.0, 0.42, 0.0), 2.0 + quake * 12.0, 124, 0.22, 1.0F, 1.0F, 0.70F, alpha * quake * 0.90F);

        // Seven helices with phases spaced 2PI/7 apart. Each makes four turns (8PI) over 60 blocks
        // of height, widening from 0.08 to 0.26 of the radius. They pull in by up to 42% at full
        // quake.
        for (int s = 0; s < 7; s++) {
            // Reset for each strand so no ribbon joins the top of one helix to the bottom of the
            // next.
            Vec3 previous = null;
            for (int i = 0; i <= 48; i++) {
                float p = i / 48.0F;
                double angle = p * Math.PI * 8.0 + time * 3.8 + s * Math.PI * 2.0 / 7.0;
                double radius = axis.radius * (0.08 + p * 0.18) * (1.0 - quake * 0.42);
                Vec3 point = center.add(Math.cos(angle) * radius, p * 60.0, Math.sin(angle) * radius);
                if (previous != null) {
                    // Brightness falls toward the top, so the helix fades out upward.
                    drew |= addWorldRibbon(buffer, matrix, cam, previous, point, 0.17F, 1.0F, 0.46F, 0.04F, alpha * quake * (1.0F - p * 0.72F));
                    drew |= addWorldRibbon(buffer, matrix, cam, previous, point, 0.042F, 1.0F, 1.0F, 0.76F, alpha * quake * (1.0F - p * 0.55F));
                }
                previous = point;
            }
        }

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    /**
     * Draws an expanding, fading shock pattern from age 142, when the final strike's half sine
     * ends. It runs for 32 ticks, so with the minimum 156-tick life it is also being cut by the
     * shared fade-out.
     */
    private static void renderAftermath(Matrix4f matrix, Vec3 cam, ActiveAxis axis, float age, float alpha) {
        if (age < 142.0F) {
            return;
        }
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean drew = false;
        float local = smooth(Mth.clamp((age - 142.0F) / 32.0F, 0.0F, 1.0F));
        // Local fade applied on top of the shared alpha: fully bright at 142 and gone at 174.
        float a = alpha * (1.0F - local);
        Vec3 center = axis.center;
        // Ring radii grow from 0.18 to 1.14 and from 0.08 to 0.66 of the arena radius as local
        // goes 0 to 1.
        drew |= addFlatRing(buffer, matrix, cam, center.add(0.0, 0.16, 0.0), axis.radius * (0.18 + local * 0.96), 160, 0.38, 1.0F, 0.55F, 0.08F, a * 0.70F);
        drew |= addFlatRing(buffer, matrix, cam, center.add(0.0, 0.24, 0.0), axis.radius * (0.08 + local * 0.58), 128, 0.18, 1.0F, 1.0F, 0.70F, a * 0.80F);
        for (int i = 0; i < 18; i++) {
            double angle = (i / 18.0) * Math.PI * 2.0 + time * 0.40;
            // Eighteen spokes whose outer ends spread from 0.45 to 1.03 of the radius and rise
            // from 1 to 9 blocks.
            Vec3 start = center.add(Math.cos(angle) * axis.radius * 0.18, 2.0 + local * 4.0, Math.sin(angle) * axis.radius * 0.18);
            Vec3 end = center.add(Math.cos(angle) * axis.radius * (0.45 + local * 0.58), 1.0 + local * 8.0, Math.sin(angle) * axis.radius * (0.45 + local * 0.58));
            drew |= addWorldRibbon(buffer, matrix, cam, start, end, 0.075F, 1.0F, 0.72F, 0.16F, a * 0.38F);
            drew |= addWorldRibbon(buffer, matrix, cam, start, end, 0.022F, 1.0F, 1.0F, 0.74F, a * 0.62F);
        }
        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    /**
     * Draws a filled disk as a fan of wedges. Because the buffer takes quads, each wedge repeats
     * the centre vertex to form a quad with one zero-length edge. The centre is drawn at 20%
     * alpha, so the disk brightens toward its edge. It returns false without writing when alpha or
     * radius is too small.
     */
    private static boolean addFlatDisk(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, double radius, int segments, float r, float g, float b, float alpha) {
        if (alpha <= 0.001F || radius <= 0.001) {
            return false;
        }
        boolean drew = false;
        for (int i = 0; i < segments; i++) {
            double a0 = (i / (double) segments) * Math.PI * 2.0;
            double a1 = ((i + 1.0) / segments) * Math.PI * 2.0;
            Vec3 p0 = center;
            Vec3 p1 = new Vec3(center.x + Math.cos(a0) * radius, center.y, center.z + Math.sin(a0) * radius);
            Vec3 p2 = new Vec3(center.x + Math.cos(a1) * radius, center.y, center.z + Math.sin(a1) * radius);
            addVertex(buffer, matrix, cam, p0, r, g, b, alpha * 0.20F);
            addVertex(buffer, matrix, cam, p1, r, g, b, alpha);
            addVertex(buffer, matrix, cam, p2, r, g, b, alpha);
            addVertex(buffer, matrix, cam, p0, r, g, b, alpha * 0.20F);
            drew = true;
        }
        return drew;
    }

    /**
     * Draws a dashed flat band from radius - width to radius + width, with the inner edge kept at
     * least 0.01. Each dash covers 84% of its slot, and every seventh slot is skipped. For
     * example, 160 segments skip 23 slots and draw 137 dashes.
     */
    private static boolean addFlatRing(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, double radius, int segments, double width, float r, float g, float b, float alpha) {
        if (alpha <= 0.001F || radius <= 0.001 || width <= 0.001) {
            return false;
        }
        boolean drew = false;
        double inner = Math.max(0.01, radius - width);
        double outer = radius + width;
        // The turn speed is the same for all rings, but the radius term gives each ring size a
        // different phase so the gaps do not line up.
        double spin = time * 0.24 + radius * 0.025;
        for (int i = 0; i < segments; i++) {
            if (i % 7 == 3) {
                continue;
            }
            double a0 = (i / (double) segments) * Math.PI * 2.0 + spin;
            double a1 = ((i + 0.84) / segments) * Math.PI * 2.0 + spin;
            Vec3 p0 = new Vec3(center.x + Math.cos(a0) * inner, center.y, center.z + Math.sin(a0) * inner);
            Vec3 p1 = new Vec3(center.x + Math.cos(a1) * inner, center.y, center.z + Math.sin(a1) * inner);
            Vec3 p2 = new Vec3(center.x + Math.cos(a1) * outer, center.y, center.z + Math.sin(a1) * outer);
            Vec3 p3 = new Vec3(center.x + Math.cos(a0) * outer, center.y, center.z + Math.sin(a0) * outer);
            // The a0 edge of each dash is drawn at 66% alpha against full alpha at a1, so
            // brightness rises across each dash in the direction of increasing angle.
            addVertex(buffer, matrix, cam, p0, r, g, b, alpha * 0.66F);
            addVertex(buffer, matrix, cam, p1, r, g, b, alpha);
            addVertex(buffer, matrix, cam, p2, r, g, b, alpha);
            addVertex(buffer, matrix, cam, p3, r, g, b, alpha * 0.66F);
            drew = true;
        }
        return drew;
    }

    /**
     * Draws an open cylinder in 8 height slices of 40 slots, skipping every fourth slot, for 240
     * quads. Each slice is turned 0.12 rad more than the one below, giving a twisted look.
     */
    private static boolean addColumn(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, double height, double radius, float r, float g, float b, float alpha) {
        if (alpha <= 0.001F || radius <= 0.001 || height <= 0.001) {
            return false;
        }
        boolean drew = false;
        int segments = 40;
        int cuts = 8;
        double spin = time * 1.1 + radius * 0.13;
        for (int y = 0; y < cuts; y++) {
            double y0 = (y / (double) cuts) * height;
            double y1 = ((y + 1.0) / cuts) * height;
            // Fade falls linearly from 1 at the base to 0.54 at the top. For example, slice 4 of 8
            // starts at 1 - 0.5 * 0.46 = 0.77.
            float fade0 = 1.0F - (float) (y / (double) cuts) * 0.46F;
            float fade1 = 1.0F - (float) ((y + 1.0) / cuts) * 0.46F;
            for (int i = 0; i < segments; i++) {
                if (i % 4 == 1) {
                    continue;
                }
                double a0 = (i / (double) segments) * Math.PI * 2.0 + spin + y * 0.12;
                double a1 = ((i + 0.86) / segments) * Math.PI * 2.0 + spin + y * 0.12;
                Vec3 p0 = center.add(Math.cos(a0) * radius, y0, Math.sin(a0) * radius);
                Vec3 p1 = center.add(Math.cos(a1) * radius, y0, Math.sin(a1) * radius);
                Vec3 p2 = center.add(Math.cos(a1) * radius, y1, Math.sin(a1) * radius);
                Vec3 p3 = center.add(Math.cos(a0) * radius, y1, Math.sin(a0) * radius);
                addVertex(buffer, matrix, cam, p0, r, g, b, alpha * fade0);
                // The four corners use different alpha factors, so each panel is brightest at its
                // lower a0 corner.
                addVertex(buffer, matrix, cam, p1, r, g, b, alpha * 0.78F * fade0);
                addVertex(buffer, matrix, cam, p2, r, g, b, alpha * 0.35F * fade1);
                addVertex(buffer, matrix, cam, p3, r, g, b, alpha * 0.52F * fade1);
                drew = true;
            }
        }
        return drew;
    }

    /**
     * Draws one tapered upright quad: full width is twice width at the base, narrowing to 28% at
     * the top. The top corners are drawn at 18% alpha so the blade fades upward.
     */
    private static boolean addVerticalBlade(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Vec3 base, double height, float width, float r, float g, float b, float alpha) {
        if (alpha <= 0.001F || width <= 0.001F || height <= 0.001) {
            return false;
        }
        // The blade faces along the horizontal offset of the base from the centre. The
        // fallback handles a base directly above or below the centre, where that offset has no length.
        Vec3 radial = new Vec3(base.x - center.x, 0.0, base.z - center.z);
        if (radial.lengthSqr() < 1.0E-6) {
            radial = new Vec3(1.0, 0.0, 0.0);
        }
        // Horizontal and perpendicular to radial, so the blade's plane faces the centre.
        Vec3 tangent = new Vec3(-radial.z, 0.0, radial.x);
        if (tangent.lengthSqr() < 1.0E-6) {
            tangent = new Vec3(0.0, 0.0, 1.0);
        }
        tangent = tangent.normalize().scale(width);
        Vec3 p0 = base.subtract(tangent);
        Vec3 p1 = base.add(tangent);
        Vec3 p2 = base.add(tangent.scale(0.28)).add(0.0, height, 0.0);
        Vec3 p3 = base.subtract(tangent.scale(0.28)).add(0.0, height, 0.0);
        addVertex(buffer, matrix, cam, p0, r, g, b, alpha);
        addVertex(buffer, matrix, cam, p1, r, g, b, alpha);
        addVertex(buffer, matrix, cam, p2, r, g, b, alpha * 0.18F);
        addVertex(buffer, matrix, cam, p3, r, g, b, alpha * 0.18F);
        return true;
    }

    /**
     * Draws two upright rhombi crossed at right angles, one in the x-y plane and one in the z-y
     * plane. Each is 2 * size tall and 1.1 * size wide, with the top brightest and the bottom at
     * 34% alpha.
     */
    private static boolean addDiamond(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, double size, float r, float g, float b, float alpha) {
        if (alpha <= 0.001F || size <= 0.001) {
            return false;
        }
        double s = size;
        Vec3 top = center.add(0.0, s, 0.0);
        Vec3 bottom = center.add(0.0, -s, 0.0);
        Vec3 east = center.add(s * 0.55, 0.0, 0.0);
        Vec3 west = center.add(-s * 0.55, 0.0, 0.0);
        Vec3 north = center.add(0.0, 0.0, -s * 0.55);
        Vec3 south = center.add(0.0, 0.0, s * 0.55);
        addVertex(buffer, matrix, cam, top, r, g, b, alpha);
        addVertex(buffer, matrix, cam, east, r, g, b, alpha * 0.64F);
        addVertex(buffer, matrix, cam, bottom, r, g, b, alpha * 0.34F);
        addVertex(buffer, matrix, cam, west, r, g, b, alpha * 0.64F);
        addVertex(buffer, matrix, cam, top, r, g, b, alpha);
        addVertex(buffer, matrix, cam, north, r, g, b, alpha * 0.64F);
        addVertex(buffer, matrix, cam, bottom, r, g, b, alpha * 0.34F);
        addVertex(buffer, matrix, cam, south, r, g, b, alpha * 0.64F);
        return true;
    }

    /**
     * Draws a segment as a flat quad, full alpha at a and 62% at b. Segments shorter than about
     * 0.00063 (squared length under 4.0E-7) or with a tiny width or alpha write nothing and return
     * false.
     */
    private static boolean addWorldRibbon(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, float width, float r, float g, float c, float alpha) {
        if (alpha <= 0.001F || width <= 0.001F) {
            return false;
        }
        Vec3 dir = b.subtract(a);
        if (dir.lengthSqr() < 4.0E-7) {
            return false;
        }
        // Crossing with straight up gives a horizontal side vector whose length is the sine of the
        // segment's tilt from vertical. Non-vertical ribbons therefore widen sideways in the
        // horizontal plane.
        Vec3 side = dir.normalize().cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 1.0E-6) {
            // Vertical ribbon: orient it towards the camera instead
            Vec3 mid = a.add(b).scale(0.5);
            Vec3 toCam = cam.subtract(mid);
            if (toCam.lengthSqr() < 1.0E-6) {
                side = new Vec3(1.0, 0.0, 0.0);
            } else {
                side = dir.normalize().cross(toCam.normalize());
            }
        }
        // Catches a camera lying on the segment's line, where the cross product with toCam is also
        // zero.
        if (side.lengthSqr() < 1.0E-6) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        // Width is the half-width, so the ribbon is 2 * width wide.
        side = side.normalize().scale(width);
        Vec3 a0 = a.subtract(side);
        Vec3 a1 = a.add(side);
        Vec3 b1 = b.add(side);
        Vec3 b0 = b.subtract(side);
        addVertex(buffer, matrix, cam, a0, r, g, c, alpha);
        addVertex(buffer, matrix, cam, a1, r, g, c, alpha);
        addVertex(buffer, matrix, cam, b1, r, g, c, alpha * 0.62F);
        addVertex(buffer, matrix, cam, b0, r, g, c, alpha * 0.62F);
        return true;
    }

    private static void addVertex(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 p, float r, float g, float b, float a) {
        // The camera position is subtracted in double precision before the cast to float, so
        // vertices far from the world origin keep their precision. The pose matrix then works on
        // camera-relative coordinates.
        buffer.addVertex(matrix, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z)).setColor(r, g, b, a);
    }

    /**
     * Returns beam index's fixed spot as fractions of the radius and angles from the two tables,
     * all turned by seed * 0.0001. Beam 0 has radius 0 and sits exactly at the centre. For
     * example, with radius 18 and index 2, the beam is 12.96 blocks out at 2.35 rad plus the seed
     * turn.
     */
    private static Vec3 getDodgeBeam(ActiveAxis axis, int index) {
        double[] radii = {0.0, 0.48, 0.72, 0.55, 0.82};
        double[] angles = {0.0, 0.20, 2.35, 4.05, 5.35};
        // Clamps the index to 0..4, so out-of-range values reuse the first or last spot.
        int safe = Math.max(0, Math.min(index, radii.length - 1));
        double radius = axis.radius * radii[safe];
        double angle = angles[safe] + axis.seed * 0.0001;
        return axis.center.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
    }

    /**
     * The final beam sits 0.44 of the radius out, for example 7.92 blocks for radius 18. Its angle
     * is 1.10 plus seed * 0.00013, a slightly different seed turn from the dodge beams.
     */
    private static Vec3 getFinalDodgeBeam(ActiveAxis axis) {
        double angle = 1.10 + axis.seed * 0.00013;
        double radius = axis.radius * 0.44;
        return axis.center.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
    }

    /**
     * Smoothstep, 3x^2 - 2x^3: maps 0, 0.5 and 1 to themselves with zero slope at both ends. Every
     * caller clamps the input to [0, 1] first.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * A repeatable pseudo-random value in [0, 1) from a float input, built from the fractional
     * part of a scaled sine. The same input always gives the same result, so seeded shapes stay
     * put from frame to frame.
     */
    private static float hash(float value) {
        return Mth.frac(Mth.sin(value * 12.9898F) * 43758.5453F);
    }

    /**
     * State for one effect. Every field but age is fixed at construction.
     */
    private static final class ActiveAxis {
        private final int bossId;
        private final int targetId;
        private final Vec3 center;
        private final float radius;
        private final int duration;
        private final int seed;
        /**
         * Whole ticks since add. Only onClientTick raises it, and render adds the partial tick on
         * top.
         */
        private int age;

        private ActiveAxis(int bossId, int targetId, Vec3 center, float radius, int duration, int seed) {
            this.bossId = bossId;
            this.targetId = targetId;
            this.center = center;
            this.radius = radius;
            this.duration = duration;
            this.seed = seed;
        }
    }
}
