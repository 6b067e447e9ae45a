/*
 * Drives a client-only, scripted visual effect for each boss entity id. add registers an instance
 * keyed by that id. onClientTick ages every instance by one per tick, fires camera shakes at fixed
 * ages and expires finished ones. render draws each instance as camera-facing translucent quads
 * after particles, built in world space around a stored center and a horizontal direction. A
 * shared clock animates spin and flicker for all instances, and the same age curves feed
 * getSeraphicShaderIntensity, which rates how deeply the local player stands inside any effect's
 * volume.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class SeraphicGuillotineClient {
    /**
     * Keyed by boss id, so a second add for the same boss replaces the running instance and
     * restarts it at age zero. ConcurrentHashMap iterators do not throw on concurrent
     * modification, so inserts can happen while tick or render iterate.
     */
    private static final Map<Integer, ActiveGuillotine> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Shared animation clock, advanced by 0.16 every client tick even when no effect is active and
     * never reset. It only feeds sin/cos phases, so its absolute value does not matter.
     */
    private static float time;

    private SeraphicGuillotineClient() {
    }

    public static void add(int bossId, int targetId, double x, double y, double z, double dirX, double dirZ, int duration, int seed) {
        Vec3 forward = new Vec3(dirX, 0.0D, dirZ);
        // The direction is flattened to horizontal. A near-zero vector (squared length below
        // 0.001) falls back to +Z so that normalize and side() get a usable axis.
        if (forward.lengthSqr() < 0.001D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        }
        // The duration is padded by 38 and floored at 132. For example, 100 becomes 138 and 50
        // becomes 132, so the scripted beats up to age 112 and the afterimage fade that starts at
        // 104 always fit.
        ACTIVE.put(bossId, new ActiveGuillotine(bossId, targetId, new Vec3(x, y, z), forward.normalize(), Math.max(132, duration + 38), seed));
        // Gives an immediate shake on spawn, before the first tick-driven beat at age 18.
        FeldwayAwakeningCameraShake.avatarPulse(2.6F, 46);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        time += 0.16F;
        // Without a level, every instance is dropped so none carries over into the next world.
        if (mc.level == null) {
            ACTIVE.clear();
            return;
        }
        Iterator<ActiveGuillotine> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            ActiveGuillotine effect = iterator.next();
            effect.age++;
            // Shake timeline in ticks: three light pulses during the buildup, an impact at 58
            // where getImpact's handoff bump starts, hits at 70/76/82 matching the execution flash
            // start ages, the strongest at 92 inside the final judgement window, and a tail at 104
            // when the afterimage begins.
            if (effect.age == 18 || effect.age == 30 || effect.age == 42) {
                FeldwayAwakeningCameraShake.avatarPulse(1.7F, 16);
            }
            if (effect.age == 58) {
                FeldwayAwakeningCameraShake.avatarImpact(4.8F, 22);
            }
            if (effect.age == 70 || effect.age == 76 || effect.age == 82) {
                FeldwayAwakeningCameraShake.avatarImpact(3.0F, 14);
            }
            if (effect.age == 92) {
                FeldwayAwakeningCameraShake.avatarImpact(10.5F, 34);
            }
            if (effect.age == 104) {
                FeldwayAwakeningCameraShake.avatarImpact(4.0F, 24);
            }
            // Age is incremented before this check, so render sees ages up to duration and the
            // instance is removed on the following tick.
            if (effect.age > effect.duration) {
                iterator.remove();
            }
        }
    }

    /**
     * The 0.05 threshold stops small residual intensities from switching the shader on.
     */
    public static boolean shouldUseSeraphicShader(Player player) {
        if (player == null || ACTIVE.isEmpty()) {
            return false;
        }
        return getSeraphicShaderIntensity(player) > 0.05F;
    }

    /**
     * Returns the strongest intensity over all instances, using the integer age with no partial
     * tick. The player's eye offset from each center is split into distances along dir, across the
     * side axis and vertically, and each falls off linearly to zero at 54, 120 and 128 blocks.
     * That box mask scales a time curve that starts at 0.26 at age 0 and builds up through the
     * opening, descent and impact curves. The result is clamped to 2.40.
     */
    public static float getSeraphicShaderIntensity(Player player) {
        if (player == null || ACTIVE.isEmpty()) {
            return 0.0F;
        }
        Vec3 eye = player.getEyePosition();
        float best = 0.0F;
        for (ActiveGuillotine effect : ACTIVE.values()) {
            Vec3 side = side(effect.dir);
            Vec3 delta = eye.subtract(effect.center);
            // Absolute values make the volume symmetric front/back and left/right of the center.
            double front = Math.abs(delta.dot(effect.dir));
            double along = Math.abs(delta.dot(side));
            double vertical = Math.abs(delta.y);
            double frontMask = Mth.clamp(1.0D - front / 54.0D, 0.0D, 1.0D);
            double sideMask = Mth.clamp(1.0D - along / 120.0D, 0.0D, 1.0D);
            double heightMask = Mth.clamp(1.0D - vertical / 128.0D, 0.0D, 1.0D);
            float age = effect.age;
            float opening = smooth(Mth.clamp(age / 46.0F, 0.0F, 1.0F));
            float descent = smooth(Mth.clamp((age - 44.0F) / 48.0F, 0.0F, 1.0F));
            float strike = getImpact(age);
            // Worked example: eye 27 blocks in front on the center line at the same height gives a
            // mask of 0.5. At age 100, opening=1, descent=1 and strike=getImpact(100)=1, so the
            // time factor is 0.26+0.86+0.42+1.70=3.24 and intensity is 1.62.
            float intensity = (float) (frontMask * sideMask * heightMask) * (0.26F + opening * 0.86F + descent * 0.42F + strike * 1.70F);
            best = Math.max(best, intensity);
        }
        return Mth.clamp(best, 0.0F, 2.40F);
    }

    public static void render(RenderLevelStageEvent event) {
        // Draws only once per frame, at the AFTER_PARTICLES stage. The other stages of the same
        // event return here.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }

        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        PoseStack poseStack = event.getPoseStack();
        Matrix4f matrix = poseStack.last().pose();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        // In OpenGL constants, 770 is SRC_ALPHA and 1 is ONE, so color is blended additively. The
        // alpha channel uses ONE/ZERO.
        RenderSystem.blendFuncSeparate(770, 1, 1, 0);
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        // Depth testing stays on so world geometry still hides the effect. Depth writes are off so
        // overlapping translucent layers do not cut each other out.
        RenderSystem.depthMask(false);

        for (ActiveGuillotine effect : ACTIVE.values()) {
            // The center is refreshed before drawing, so every layer of this instance uses the
            // same center this frame.
            updateTargetCenter(mc, effect, partialTick);
            renderGuillotine(matrix, cam, effect, partialTick);
        }

        // Restores the state changed above so later render stages are unaffected.
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * A negative targetId means no target. Only during the first 18 ticks is the center moved onto
     * a living target, using its interpolated position at 52% of its bounding-box height. After
     * that the center stays wherever it was last set. Because this runs from render, the frozen
     * position depends on the last frame drawn before age 18.
     */
    private static void updateTargetCenter(Minecraft mc, ActiveGuillotine effect, float pt) {
        if (mc.level == null || effect.targetId < 0) {
            return;
        }
        Entity target = mc.level.getEntity(effect.targetId);
        if (!(target instanceof LivingEntity living) || !living.isAlive() || effect.age >= 18) {
            return;
        }
        double x = Mth.lerp(pt, living.xOld, living.getX());
        double y = Mth.lerp(pt, living.yOld, living.getY());
        double z = Mth.lerp(pt, living.zOld, living.getZ());
        effect.center = new Vec3(x, y + living.getBbHeight() * 0.52D, z);
    }

    /**
     * The render age includes the partial tick for smooth motion. The global alpha fades in over
     * the first 16 ticks and out over the last 34 before duration. For example, with duration 132
     * at age 120, out = smooth(12/34 ≈ 0.353) ≈ 0.286. Layers are drawn in this fixed order, each
     * with its own buffer and draw call.
     */
    private static void renderGuillotine(Matrix4f matrix, Vec3 cam, ActiveGuillotine effect, float pt) {
        float age = effect.age + pt;
        float in = smooth(Mth.clamp(age / 16.0F, 0.0F, 1.0F));
        float out = smooth(Mth.clamp((effect.duration - age) / 34.0F, 0.0F, 1.0F));
        float global = in * out;

        renderHeavenRift(matrix, cam, effect, age, global);
        renderAngelicChains(matrix, cam, effect, age, global);
        renderDescendingSword(matrix, cam, effect, age, global);
        renderJudgementSeal(matrix, cam, effect, age, global);
        renderExecutionFlashes(matrix, cam, effect, age, global);
        renderFinalJudgement(matrix, cam, effect, age, global);
        renderHolyAfterimage(matrix, cam, effect, age, global);
    }

    /**
     * Builds a rift 118 blocks above the center, lying in the horizontal plane spanned by the side
     * axis and dir. It has six nested dashed rings, each paired with a thinner bright inner ring.
     * Each ok flag records whether any quad was emitted, so buildOrThrow is only called on a
     * buffer that has vertices.
     */
    private static void renderHeavenRift(Matrix4f matrix, Vec3 cam, ActiveGuillotine effect, float age, float alpha) {
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean ok = false;
        Vec3 origin = effect.center.add(0.0D, 118.0D, 0.0D);
        Vec3 right = side(effect.dir);
        float open = smooth(Mth.clamp(age / 42.0F, 0.0F, 1.0F));
        float pulse = 0.78F + 0.22F * Mth.sin(time * 5.4F);
        for (int i = 0; i < 6; i++) {
            // Radii step outward by 10.5 per ring and grow by 18 as the rift opens. For example,
            // the innermost ring is 38 ± 1.8 blocks once fully open.
            double radius = 20.0D + i * 10.5D + open * 18.0D + Math.sin(time * 0.90F + i) * 1.8D;
            double y = origin.y + i * 1.35D;
            // Outer rings are fainter: the factor drops from 0.42 at i=0 to 0.245 at i=5.
            float a = alpha * open * pulse * (0.42F - i * 0.035F);
            ok |= addFreeRing(builder, matrix, cam, new Vec3(origin.x, y, origin.z), right, effect.dir, radius, 112, 0.34F + i * 0.018F, 1.0F, 0.94F, 0.62F, a);
            ok |= addFreeRing(builder, matrix, cam, new Vec3(origin.x, y + 0.12D, origin.z), right, effect.dir, radius * 0.72D, 96, 0.085F, 1.0F, 1.0F, 0.92F, a * 1.45F);
        }

        for (int i = 0; i < 28; i++) {
            // hash turns the instance seed into a stable 0..1 value per ribbon, so the layout
            // stays the same from frame to frame and differs only between seeds.
            float p = hash(effect.seed * 0.018F + i * 19.17F);
            double angle0 = i / 28.0D * Math.PI * 2.0D + time * (0.18D + p * 0.12D);
            double r0 = 20.0D + p * 18.0D;
            double r1 = 58.0D + p * 38.0D;
            // Positions are squashed to 0.54 along dir, giving an elliptical spread. Each ribbon
            // leans 0.26 rad ahead in angle and drops 12 to 42 blocks toward its outer end.
            Vec3 start = origin.add(right.scale(Math.cos(angle0) * r0)).add(effect.dir.scale(Math.sin(angle0) * r0 * 0.54D));
            Vec3 end = origin.add(right.scale(Math.cos(angle0 + 0.26D) * r1)).add(effect.dir.scale(Math.sin(angle0 + 0.26D) * r1 * 0.54D)).add(0.0D, -12.0D - p * 30.0D, 0.0D);
            ok |= addRibbon(builder, matrix, cam, start, end, 0.20F + p * 0.10F, 1.0F, 0.92F, 0.52F, alpha * open * 0.34F);
            ok |= addRibbon(builder, matrix, cam, start.add(0.0D, 0.08D, 0.0D), end.add(0.0D, 0.08D, 0.0D), 0.052F, 1.0F, 1.0F, 0.88F, alpha * open * 0.62F);
        }

        if (ok) BufferUploader.drawWithShader(builder.buildOrThrow());
    }

    /**
     * Draws 34 chains from a high outer ellipse down to a small ellipse just above the center. A
     * further 8 heavier braces cross to the opposite side. All fade in over 58 ticks.
     */
    private static void renderAngelicChains(Matrix4f matrix, Vec3 cam, ActiveGuillotine effect, float age, float alpha) {
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean ok = false;
        Vec3 center = effect.center;
        Vec3 right = side(effect.dir);
        float ready = smooth(Mth.clamp(age / 58.0F, 0.0F, 1.0F));
        float fall = smooth(Mth.clamp((age - 36.0F) / 50.0F, 0.0F, 1.0F));
        for (int i = 0; i < 34; i++) {
            float seed = hash(effect.seed * 0.024F + i * 8.91F);
            double angle = i / 34.0D * Math.PI * 2.0D + time * (0.34D + seed * 0.18D);
            // As fall goes from 0 to 1 over ages 36 to 86, the top ring tightens by 28 blocks and
            // drops 18. For example, with seed 0.5 the outer radius goes from 105 to 77 and the
            // top from 129 to 111.
            double outerR = 88.0D + seed * 34.0D - fall * 28.0D;
            double innerR = 12.0D + seed * 8.0D;
            double heightTop = 112.0D + seed * 34.0D - fall * 18.0D;
            double heightBottom = 6.0D + seed * 18.0D;
            Vec3 top = center.add(right.scale(Math.cos(angle) * outerR)).add(effect.dir.scale(Math.sin(angle) * outerR * 0.42D)).add(0.0D, heightTop, 0.0D);
            Vec3 bottom = center.add(right.scale(Math.cos(angle + 0.42D) * innerR)).add(effect.dir.scale(Math.sin(angle + 0.42D) * innerR * 0.42D)).add(0.0D, heightBottom, 0.0D);
            ok |= addRibbon(builder, matrix, cam, top, bottom, 0.18F, 1.0F, 0.84F, 0.38F, alpha * ready * 0.34F);
            ok |= addRibbon(builder, matrix, cam, top.add(0.0D, 0.10D, 0.0D), bottom.add(0.0D, 0.10D, 0.0D), 0.047F, 1.0F, 1.0F, 0.88F, alpha * ready * 0.72F);
        }

        // The braces rise from 38 to 66 blocks by index and end on the opposite side (angle + π)
        // at 44% of their radius, 12 blocks up.
        for (int i = 0; i < 8; i++) {
            double angle = i / 8.0D * Math.PI * 2.0D - time * 0.22D;
            double r = 42.0D + Mth.sin(time * 0.8F + i) * 4.0D;
            Vec3 a = center.add(right.scale(Math.cos(angle) * r)).add(effect.dir.scale(Math.sin(angle) * r * 0.36D)).add(0.0D, 38.0D + i * 4.0D, 0.0D);
            Vec3 b = center.add(right.scale(Math.cos(angle + Math.PI) * r * 0.44D)).add(effect.dir.scale(Math.sin(angle + Math.PI) * r * 0.20D)).add(0.0D, 12.0D, 0.0D);
            ok |= addRibbon(builder, matrix, cam, a, b, 0.28F, 1.0F, 0.88F, 0.44F, alpha * ready * 0.26F);
        }

        if (ok) BufferUploader.drawWithShader(builder.buildOrThrow());
    }

    private static void renderDescendingSword(Matrix4f matrix, Vec3 cam, ActiveGuillotine effect, float age, float alpha) {
        // The sword exists only between ages 10 and 112, so no buffer is opened outside that
        // window.
        if (age < 10.0F || age > 112.0F) return;
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean ok = false;
        Vec3 right = side(effect.dir);
        Vec3 forward = effect.dir;
        float appear = smooth(Mth.clamp((age - 10.0F) / 34.0F, 0.0F, 1.0F));
        float fall = smooth(Mth.clamp((age - 48.0F) / 44.0F, 0.0F, 1.0F));
        float impact = getImpact(age);
        float flicker = 0.82F + 0.18F * Mth.sin(time * 8.0F);

        // The guard falls from 190 to 78 blocks above the center between ages 48 and 92. At age
        // 92, appear=1 and impact=0.5, so length is 154+52+13=219 and the tip sits 141 blocks
        // below the center, meaning the blade passes straight through it.
        double topY = 190.0D - fall * 112.0D;
        double length = 154.0D + appear * 52.0D + impact * 26.0D;
        double width = 13.0D + appear * 11.0D + impact * 7.0D;
        double guardWidth = 48.0D + appear * 28.0D + impact * 18.0D;
        Vec3 hiltTop = effect.center.add(0.0D, topY + 34.0D, 0.0D);
        Vec3 guard = effect.center.add(0.0D, topY, 0.0D);
        Vec3 shoulder = effect.center.add(0.0D, topY - 18.0D, 0.0D);
        Vec3 tip = effect.center.add(0.0D, topY - length, 0.0D);

        // Two tapered faces, one spanned by the side axis and one by dir, cross to form the blade
        // body. Two narrow cores start 8 blocks above the shoulder and run to the tip.
        ok |= addBladeFace(builder, matrix, cam, right, forward, shoulder, tip, width * 1.18D, width * 0.38D, 1.0F, 0.92F, 0.52F, alpha * appear * 0.52F * flicker);
        ok |= addBladeFace(builder, matrix, cam, forward, right, shoulder.add(0.0D, 0.08D, 0.0D), tip.add(0.0D, 0.08D, 0.0D), width * 0.62D, width * 0.16D, 1.0F, 1.0F, 0.92F, alpha * appear * 0.82F);
        ok |= addBladeCore(builder, matrix, cam, right, shoulder.add(0.0D, 8.0D, 0.0D), tip, width * 0.20D, 1.0F, 1.0F, 0.98F, alpha * appear * 1.15F);
        ok |= addBladeCore(builder, matrix, cam, forward, shoulder.add(0.0D, 8.0D, 0.0D), tip, width * 0.11D, 1.0F, 1.0F, 1.0F, alpha * appear);

        // The guard is built from two horizontal bars along the side axis, the lower one narrower
        // at 64%. It also has a hilt ribbon that starts 34 blocks above the guard.
        Vec3 leftGuard = guard.subtract(right.scale(guardWidth));
        Vec3 rightGuard = guard.add(right.scale(guardWidth));
        Vec3 leftGuard2 = guard.subtract(right.scale(guardWidth * 0.64D)).add(0.0D, -10.0D, 0.0D);
        Vec3 rightGuard2 = guard.add(right.scale(guardWidth * 0.64D)).add(0.0D, -10.0D, 0.0D);
        ok |= addRibbon(builder, matrix, cam, leftGuard, rightGuard, 2.4F, 1.0F, 0.80F, 0.28F, alpha * appear * 0.62F);
        ok |= addRibbon(builder, matrix, cam, leftGuard2, rightGuard2, 1.1F, 1.0F, 1.0F, 0.84F, alpha * appear * 0.88F);
        ok |= addRibbon(builder, matrix, cam, hiltTop, guard.add(0.0D, -6.0D, 0.0D), 2.0F, 1.0F, 0.86F, 0.36F, alpha * appear * 0.72F);
        ok |= addRibbon(builder, matrix, cam, hiltTop.add(0.0D, 4.0D, 0.0D), guard.add(0.0D, -10.0D, 0.0D), 0.58F, 1.0F, 1.0F, 0.94F, alpha * appear);

        // Sixteen seeded streaks run from near the guard toward the lower blade, converging inward
        // to 12% of their sideways offset.
        for (int i = 0; i < 16; i++) {
            float p = hash(effect.seed * 0.061F + i * 11.0F);
            double wx = (p - 0.5D) * width * 2.6D;
            double y0 = topY + 12.0D - p * 34.0D;
            double y1 = topY - length + 24.0D + p * 62.0D;
            Vec3 a = effect.center.add(right.scale(wx)).add(forward.scale((p - 0.5D) * 1.8D)).add(0.0D, y0, 0.0D);
            Vec3 b = effect.center.add(right.scale(wx * 0.12D)).add(0.0D, y1, 0.0D);
            ok |= addRibbon(builder, matrix, cam, a, b, 0.10F + p * 0.05F, 1.0F, 0.93F, 0.60F, alpha * appear * 0.42F);
        }

        if (ok) BufferUploader.drawWithShader(builder.buildOrThrow());
    }

    /**
     * The seal sits one block above the center. Unlike the rift and chains, its points are not
     * squashed along dir, so the rings and spokes stay circular.
     */
    private static void renderJudgementSeal(Matrix4f matrix, Vec3 cam, ActiveGuillotine effect, float age, float alpha) {
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean ok = false;
        Vec3 center = effect.center.add(0.0D, 1.0D, 0.0D);
        Vec3 right = side(effect.dir);
        float prepare = smooth(Mth.clamp(age / 58.0F, 0.0F, 1.0F));
        float strike = getImpact(age);
        float flicker = 0.72F + 0.28F * Mth.sin(time * 7.0F);
        for (int i = 0; i < 5; i++) {
            // Radii grow with preparation (up to +10) and swell by up to 22 more at each impact
            // peak.
            double radius = 14.0D + i * 9.5D + prepare * 10.0D + strike * 22.0D;
            float a = alpha * prepare * flicker * (0.42F - i * 0.045F);
            ok |= addFreeRing(builder, matrix, cam, center.add(0.0D, 0.18D + i * 0.05D, 0.0D), right, effect.dir, radius, 100, 0.18F, 1.0F, 0.90F, 0.46F, a);
            ok |= addFreeRing(builder, matrix, cam, center.add(0.0D, 0.30D + i * 0.05D, 0.0D), right, effect.dir, radius * 0.54D, 78, 0.05F, 1.0F, 1.0F, 0.92F, a * 1.28F);
        }
        // Twelve slowly turning spokes run from radius 7 out to 48, reaching 72 at full strike.
        for (int i = 0; i < 12; i++) {
            double a0 = i / 12.0D * Math.PI * 2.0D + time * 0.16D;
            Vec3 inner = center.add(right.scale(Math.cos(a0) * 7.0D)).add(effect.dir.scale(Math.sin(a0) * 7.0D));
            Vec3 outer = center.add(right.scale(Math.cos(a0) * (48.0D + strike * 24.0D))).add(effect.dir.scale(Math.sin(a0) * (48.0D + strike * 24.0D)));
            ok |= addRibbon(builder, matrix, cam, inner, outer, 0.20F, 1.0F, 0.88F, 0.38F, alpha * prepare * 0.35F);
            ok |= addRibbon(builder, matrix, cam, inner.add(0.0D, 0.06D, 0.0D), outer.add(0.0D, 0.06D, 0.0D), 0.045F, 1.0F, 1.0F, 0.88F, alpha * prepare * 0.70F);
        }
        // Two vertical planes from 26 below to 92 above span the side axis: a wide dim one 10.8
        // blocks across and a narrow bright core 2.4 blocks across.
        Vec3 top = center.add(0.0D, 92.0D, 0.0D);
        Vec3 bottom = center.add(0.0D, -26.0D, 0.0D);
        ok |= addPlane(builder, matrix, cam, bottom.subtract(right.scale(5.4D)), bottom.add(right.scale(5.4D)), top.add(right.scale(5.4D)), top.subtract(right.scale(5.4D)), 1.0F, 0.94F, 0.62F, alpha * prepare * 0.24F);
        ok |= addPlane(builder, matrix, cam, bottom.subtract(right.scale(1.2D)), bottom.add(right.scale(1.2D)), top.add(right.scale(1.2D)), top.subtract(right.scale(1.2D)), 1.0F, 1.0F, 0.92F, alpha * prepare * 0.78F);
        if (ok) BufferUploader.drawWithShader(builder.buildOrThrow());
    }

    /**
     * Draws three slashes, each lasting 13 ticks and starting at ages 70, 76 and 82, so their
     * windows overlap (70–83, 76–89, 82–95). Each one's alpha follows sin(tπ) and peaks
     * mid-window.
     */
    private static void renderExecutionFlashes(Matrix4f matrix, Vec3 cam, ActiveGuillotine effect, float age, float alpha) {
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean ok = false;
        for (int i = 0; i < 3; i++) {
            float start = 70.0F + i * 6.0F;
            float end = start + 13.0F;
            if (age < start || age > end) continue;
            float t = Mth.clamp((age - start) / (end - start), 0.0F, 1.0F);
            float local = Mth.sin(t * Mth.PI);
            // Slash directions are dir turned by +0.18π, −0.18π and 0.5π. Each slash spans 156
            // blocks across its own side axis and tilts from 18 above to 12 below its origin.
            double spread = i == 0 ? Math.PI * 0.18D : i == 1 ? -Math.PI * 0.18D : Math.PI * 0.50D;
            Vec3 dir = rotateFlat(effect.dir, spread);
            Vec3 right = side(dir);
            Vec3 origin = effect.center.add(0.0D, 8.0D + i * 4.0D, 0.0D);
            Vec3 a = origin.subtract(right.scale(78.0D)).add(dir.scale(-5.0D)).add(0.0D, 18.0D, 0.0D);
            Vec3 b = origin.add(right.scale(78.0D)).add(dir.scale(5.0D)).add(0.0D, -12.0D, 0.0D);
            // The same segment is drawn three times with shrinking width and rising alpha, giving
            // a halo around a bright core.
            ok |= addRibbon(builder, matrix, cam, a, b, 2.8F, 1.0F, 0.74F, 0.18F, alpha * local * 0.40F);
            ok |= addRibbon(builder, matrix, cam, a, b, 0.72F, 1.0F, 0.94F, 0.56F, alpha * local * 0.82F);
            ok |= addRibbon(builder, matrix, cam, a, b, 0.14F, 1.0F, 1.0F, 0.95F, alpha * local * 1.15F);
        }
        if (ok) BufferUploader.drawWithShader(builder.buildOrThrow());
    }

    private static void renderFinalJudgement(Matrix4f matrix, Vec3 cam, ActiveGuillotine effect, float age, float alpha) {
        // This window (88 to 112) matches getImpact's final bump, so the column, rays and rings
        // peak together at age 100.
        if (age < 88.0F || age > 112.0F) return;
        float t = Mth.clamp((age - 88.0F) / 24.0F, 0.0F, 1.0F);
        float local = Mth.sin(t * Mth.PI);
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean ok = false;
        Vec3 center = effect.center.add(0.0D, 3.0D, 0.0D);
        Vec3 right = side(effect.dir);

        ok |= addPlane(builder, matrix, cam, center.subtract(right.scale(18.0D)).add(0.0D, -36.0D, 0.0D), center.add(right.scale(18.0D)).add(0.0D, -36.0D, 0.0D), center.add(right.scale(18.0D)).add(0.0D, 128.0D, 0.0D), center.subtract(right.scale(18.0D)).add(0.0D, 128.0D, 0.0D), 1.0F, 0.82F, 0.28F, alpha * local * 0.44F);
        ok |= addRibbon(builder, matrix, cam, center.add(0.0D, -40.0D, 0.0D), center.add(0.0D, 142.0D, 0.0D), 4.2F, 1.0F, 0.92F, 0.48F, alpha * local * 0.82F);
        ok |= addRibbon(builder, matrix, cam, center.add(0.0D, -46.0D, 0.0D), center.add(0.0D, 156.0D, 0.0D), 0.78F, 1.0F, 1.0F, 0.96F, alpha * local * 1.25F);

        for (int i = 0; i < 36; i++) {
            double angle = i / 36.0D * Math.PI * 2.0D + time * 1.45D;
            double r0 = 8.0D + local * 12.0D;
            // Ray ends reach outward from 48 to 120 blocks at the peak, plus up to 20 blocks of
            // seeded variation, and rise up to 54 blocks.
            double r1 = 48.0D + local * 72.0D + hash(effect.seed * 0.08F + i) * 20.0D;
            Vec3 a = center.add(right.scale(Math.cos(angle) * r0)).add(effect.dir.scale(Math.sin(angle) * r0 * 0.55D)).add(0.0D, 2.0D, 0.0D);
            Vec3 b = center.add(right.scale(Math.cos(angle) * r1)).add(effect.dir.scale(Math.sin(angle) * r1 * 0.55D)).add(0.0D, 12.0D + local * 42.0D, 0.0D);
            ok |= addRibbon(builder, matrix, cam, a, b, 0.22F, 1.0F, 0.78F, 0.24F, alpha * local * 0.48F);
            ok |= addRibbon(builder, matrix, cam, a, b, 0.054F, 1.0F, 1.0F, 0.92F, alpha * local * 0.84F);
        }

        for (int i = 0; i < 7; i++) {
            double radius = 22.0D + i * 12.0D + local * 60.0D;
            // The seven rings expand by up to 60 blocks at the peak and are stacked 0.08 apart in
            // height.
            ok |= addFreeRing(builder, matrix, cam, center.add(0.0D, 0.20D + i * 0.08D, 0.0D), right, effect.dir, radius, 112, 0.26F, 1.0F, 0.88F, 0.38F, alpha * local * (0.34F - i * 0.026F));
        }

        if (ok) BufferUploader.drawWithShader(builder.buildOrThrow());
    }

    private static void renderHolyAfterimage(Matrix4f matrix, Vec3 cam, ActiveGuillotine effect, float age, float alpha) {
        // The afterimage starts at age 104 and fades out over 36 ticks, fully gone by 140. Since
        // duration is at least 132, the global out-fade may cut it off earlier.
        if (age < 104.0F) return;
        float fade = smooth(Mth.clamp((age - 104.0F) / 36.0F, 0.0F, 1.0F));
        float a = alpha * (1.0F - fade);
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean ok = false;
        Vec3 right = side(effect.dir);
        Vec3 center = effect.center.add(0.0D, 1.0D, 0.0D);

        for (int i = 0; i < 26; i++) {
            // The 26 streaks are spread evenly from −72 to +72 along the side axis, 5.76 blocks
            // apart, and rise taller as the fade progresses.
            double t = i / 25.0D;
            double offset = -72.0D + t * 144.0D;
            float seed = hash(effect.seed * 0.09F + i * 3.70F);
            Vec3 a0 = center.add(right.scale(offset)).add(effect.dir.scale((seed - 0.5D) * 8.0D)).add(0.0D, 0.5D, 0.0D);
            Vec3 a1 = a0.add(0.0D, 14.0D + fade * 30.0D + seed * 18.0D, 0.0D);
            ok |= addRibbon(builder, matrix, cam, a0, a1, 0.13F, 1.0F, 0.82F, 0.32F, a * 0.36F);
            ok |= addRibbon(builder, matrix, cam, a0.add(0.0D, 0.08D, 0.0D), a1.add(0.0D, 0.08D, 0.0D), 0.032F, 1.0F, 1.0F, 0.92F, a * 0.68F);
        }

        for (int i = 0; i < 4; i++) {
            ok |= addFreeRing(builder, matrix, cam, center.add(0.0D, 0.16D + i * 0.05D, 0.0D), right, effect.dir, 36.0D + i * 22.0D + fade * 38.0D, 96, 0.13F, 1.0F, 0.92F, 0.55F, a * (0.30F - i * 0.042F));
        }

        if (ok) BufferUploader.drawWithShader(builder.buildOrThrow());
    }

    /**
     * Emits one trapezoid with its top half-width along widthAxis and a narrower bottom. The top
     * edge is pushed 0.18 along detailAxis. Per-corner alpha (0.42 on the left, full to 0.85 on
     * the right) shades the face sideways. Returning false on near-zero alpha keeps the caller's
     * ok flag honest.
     */
    private static boolean addBladeFace(BufferBuilder builder, Matrix4f matrix, Vec3 cam, Vec3 widthAxis, Vec3 detailAxis, Vec3 top, Vec3 bottom, double topWidth, double bottomWidth, float r, float g, float b, float a) {
        if (a <= 0.001F) return false;
        Vec3 leftTop = top.subtract(widthAxis.scale(topWidth)).add(detailAxis.scale(0.18D));
        Vec3 rightTop = top.add(widthAxis.scale(topWidth)).add(detailAxis.scale(0.18D));
        Vec3 rightBottom = bottom.add(widthAxis.scale(bottomWidth));
        Vec3 leftBottom = bottom.subtract(widthAxis.scale(bottomWidth));
        addVertex(builder, matrix, cam, leftTop, r, g, b, a * 0.42F);
        addVertex(builder, matrix, cam, rightTop, r, g, b, a);
        addVertex(builder, matrix, cam, rightBottom, r, g, b, a * 0.85F);
        addVertex(builder, matrix, cam, leftBottom, r, g, b, a * 0.42F);
        return true;
    }

    /**
     * A narrow strip that tapers to 8% of its top half-width at the bottom, forming a near point
     * at the tip.
     */
    private static boolean addBladeCore(BufferBuilder builder, Matrix4f matrix, Vec3 cam, Vec3 axis, Vec3 top, Vec3 bottom, double half, float r, float g, float b, float a) {
        if (a <= 0.001F) return false;
        Vec3 p0 = top.subtract(axis.scale(half));
        Vec3 p1 = top.add(axis.scale(half));
        Vec3 p2 = bottom.add(axis.scale(half * 0.08D));
        Vec3 p3 = bottom.subtract(axis.scale(half * 0.08D));
        addVertex(builder, matrix, cam, p0, r, g, b, a * 0.72F);
        addVertex(builder, matrix, cam, p1, r, g, b, a);
        addVertex(builder, matrix, cam, p2, r, g, b, a);
        addVertex(builder, matrix, cam, p3, r, g, b, a * 0.72F);
        return true;
    }

    /**
     * The caller supplies the four corners in quad winding order. The first and last corners get
     * 56% alpha, giving a gradient across the plane.
     */
    private static boolean addPlane(BufferBuilder builder, Matrix4f matrix, Vec3 cam, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float r, float g, float b, float a) {
        if (a <= 0.001F) return false;
        addVertex(builder, matrix, cam, p0, r, g, b, a * 0.56F);
        addVertex(builder, matrix, cam, p1, r, g, b, a);
        addVertex(builder, matrix, cam, p2, r, g, b, a);
        addVertex(builder, matrix, cam, p3, r, g, b, a * 0.56F);
        return true;
    }

    /**
     * Draws a dashed ring in the plane spanned by sideA and sideB. Each segment covers 82% of its
     * arc step, and every index with i % 7 == 3 is skipped. For example, with 112 segments, 16 are
     * skipped and 96 are drawn. The wobble phase spins the ring with time, and its radius term
     * keeps nested rings out of step.
     */
    private static boolean addFreeRing(BufferBuilder builder, Matrix4f matrix, Vec3 cam, Vec3 center, Vec3 sideA, Vec3 sideB, double radius, int segments, float width, float r, float g, float b, float a) {
        if (a <= 0.001F || radius <= 0.001D || width <= 0.001F) return false;
        boolean ok = false;
        double wobble = time * 0.62D + radius * 0.017D;
        for (int i = 0; i < segments; i++) {
            if (i % 7 == 3) continue;
            double a0 = i / (double) segments * Math.PI * 2.0D + wobble;
            double a1 = (i + 0.82D) / segments * Math.PI * 2.0D + wobble;
            Vec3 p0 = center.add(sideA.scale(Math.cos(a0) * radius)).add(sideB.scale(Math.sin(a0) * radius));
            Vec3 p1 = center.add(sideA.scale(Math.cos(a1) * radius)).add(sideB.scale(Math.sin(a1) * radius));
            ok |= addRibbon(builder, matrix, cam, p0, p1, width, r, g, b, a);
        }
        return ok;
    }

    /**
     * Builds a billboard strip from a to b whose width axis is perpendicular to both the segment
     * and the direction to the camera, so it faces the viewer. width is a half-width, so the strip
     * is 2×width thick. The far end b is drawn at 66% alpha.
     */
    private static boolean addRibbon(BufferBuilder builder, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, float width, float r, float g, float blue, float alpha) {
        if (alpha <= 0.001F || width <= 0.001F) return false;
        Vec3 delta = b.subtract(a);
        // Segments shorter than about 0.00063 blocks produce nothing.
        if (delta.lengthSqr() < 4.0E-7D) return false;
        Vec3 mid = a.add(b).scale(0.5D);
        Vec3 view = cam.subtract(mid);
        // If the camera sits on the midpoint, the view falls back to straight up so normalize has
        // a valid vector.
        if (view.lengthSqr() < 1.0E-6D) {
            view = new Vec3(0.0D, 1.0D, 0.0D);
        }
        Vec3 side = delta.normalize().cross(view.normalize());
        // When the segment points straight at the camera, the cross product vanishes. A horizontal
        // perpendicular from side() is then used instead.
        if (side.lengthSqr() < 1.0E-6D) {
            side = side(delta.normalize());
        }
        side = side.normalize().scale(width);
        Vec3 p0 = a.subtract(side);
        Vec3 p1 = a.add(side);
        Vec3 p2 = b.add(side);
        Vec3 p3 = b.subtract(side);
        addVertex(builder, matrix, cam, p0, r, g, blue, alpha);
        addVertex(builder, matrix, cam, p1, r, g, blue, alpha);
        addVertex(builder, matrix, cam, p2, r, g, blue, alpha * 0.66F);
        addVertex(builder, matrix, cam, p3, r, g, blue, alpha * 0.66F);
        return true;
    }

    private static void addVertex(BufferBuilder builder, Matrix4f matrix, Vec3 cam, Vec3 pos, float r, float g, float b, float a) {
        // Subtracting the camera in double before casting to float keeps vertex coordinates small,
        // preserving precision far from the world origin.
        builder.addVertex(matrix, (float) (pos.x - cam.x), (float) (pos.y - cam.y), (float) (pos.z - cam.z)).setColor(r, g, b, a);
    }

    /**
     * Turns dir 90° about the vertical in the XZ plane, (x, z) → (−z, x). For example, (0,0,1)
     * gives (−1,0,0). A vertical or zero input falls back to +X. The result is always unit length.
     */
    private static Vec3 side(Vec3 dir) {
        Vec3 side = new Vec3(-dir.z, 0.0D, dir.x);
        if (side.lengthSqr() < 0.001D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        return side.normalize();
    }

    /**
     * Rotates dir about the vertical axis by angle and drops any vertical part. If the result
     * collapses, dir is returned unchanged.
     */
    private static Vec3 rotateFlat(Vec3 dir, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        Vec3 rotated = new Vec3(dir.x * cos - dir.z * sin, 0.0D, dir.x * sin + dir.z * cos);
        if (rotated.lengthSqr() < 0.001D) {
            return dir;
        }
        return rotated.normalize();
    }

    /**
     * Combines two bumps shaped like sin(tπ). The handoff runs from age 58 to 72 and is scaled to
     * peak at 0.72 at age 65. The final impact runs from 88 to 112 and peaks at 1 at age 100.
     * Outside both windows the result is 0.
     */
    private static float getImpact(float age) {
        float handoff = 0.0F;
        if (age >= 58.0F && age <= 72.0F) {
            float t = Mth.clamp((age - 58.0F) / 14.0F, 0.0F, 1.0F);
            handoff = Mth.sin(t * Mth.PI);
        }
        float finalImpact = 0.0F;
        if (age >= 88.0F && age <= 112.0F) {
            float t = Mth.clamp((age - 88.0F) / 24.0F, 0.0F, 1.0F);
            finalImpact = Mth.sin(t * Mth.PI);
        }
        return Math.max(handoff * 0.72F, finalImpact);
    }

    /**
     * Smoothstep for inputs in 0..1: flat at both ends, 0.5 maps to 0.5, and 0.25 maps to 0.15625.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Takes the fractional part of a scaled sine, giving a deterministic pseudo-random value in
     * [0, 1). The same input always yields the same output across frames.
     */
    private static float hash(float value) {
        return Mth.frac(Mth.sin(value * 12.9898F) * 43758.5453F);
    }

    /**
     * Per-instance state. age is advanced only by onClientTick, and center is changed only by
     * updateTargetCenter during the first 18 ticks.
     */
    private static final class ActiveGuillotine {
        private final int bossId;
        private final int targetId;
        /**
         * A horizontal unit vector fixed at add; every layer builds its frame from it and
         * side(dir).
         */
        private final Vec3 dir;
        private final int duration;
        private final int seed;
        /**
         * Mutable so the effect can track its target briefly. All layers read it fresh each frame.
         */
        private Vec3 center;
        private int age;

        private ActiveGuillotine(int bossId, int targetId, Vec3 center, Vec3 dir, int duration, int seed) {
            this.bossId = bossId;
            this.targetId = targetId;
            this.center = center;
            this.dir = dir;
            this.duration = duration;
            this.seed = seed;
        }
    }
}
