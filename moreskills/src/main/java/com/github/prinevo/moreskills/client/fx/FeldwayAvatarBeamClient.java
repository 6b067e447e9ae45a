/*
 * Runs a client-side beam effect for a boss attack and keeps every running beam in a static map
 * keyed by the boss entity id. add records a beam, and onClientTick advances each beam's age,
 * requests camera shakes at fixed ages and drops beams whose age passes their duration. render
 * draws layered, additively blended geometry for each beam every frame. Two queries give, for one
 * player, a yes/no and a 0 to 2.25 strength based on nearness to the beam. A beam charges over its
 * first 62 ticks, fires between ages 58 and 98, has an aftermath after 84 and fades out over its
 * last 34 ticks.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Only static state and helpers; nothing here is created per instance.
 */
public final class FeldwayAvatarBeamClient {
    /**
     * Holds one beam per boss id, so a second add for the same boss replaces the running beam and
     * its age restarts at zero. Entries leave through onClientTick, either one by one once expired
     * or all together when no level is loaded.
     */
    private static final Map<Integer, ActiveBeam> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Animation clock shared by all beams. It grows by 0.16 each client tick and is never reset,
     * so spins, pulses and orbits take their phase from it rather than from a beam's age, and it
     * is not blended with the partial tick.
     */
    private static float time;

    private FeldwayAvatarBeamClient() {
    }

    /**
     * Builds the beam's fixed geometry from the start and end points and stores it under bossId.
     * Example: start (0,60,0) and end (0,60,40) give direction +Z, range 100 and a fallback boss
     * centre of (0,33,-12).
     */
    public static void add(int bossId, int targetId, double startX, double startY, double startZ,
            double endX, double endY, double endZ, int duration, int seed) {
        Vec3 start = new Vec3(startX, startY, startZ);
        Vec3 end = new Vec3(endX, endY, endZ);
        Vec3 dir = end.subtract(start);
        // Coinciding start and end would give a zero vector that cannot be normalized, so +Z is
        // used as the direction instead.
        if (dir.lengthSqr() < 0.001D) {
            dir = new Vec3(0.0D, 0.0D, 1.0D);
        }
        // The range is measured before normalizing and never drops below 100. getCurrentEnd later
        // uses it to stretch the beam toward a moving target, so a 40-block shot still reaches 100
        // blocks.
        double range = Math.max(100.0D, dir.length());
        dir = dir.normalize();
        // Used by getBossAnchor when the boss entity is missing or dead: 12 blocks back from the
        // start against the beam direction, then 27 blocks down.
        Vec3 fallbackBossCenter = start.subtract(dir.scale(12.0D)).add(0.0D, -27.0D, 0.0D);
        // Lifetime is the requested duration plus 46 ticks, but at least 144. A duration of 60
        // gives 144, and 120 gives 166. The 144 floor keeps the beam alive past its last scheduled
        // impact at age 94 and through the aftermath.
        ACTIVE.put(bossId, new ActiveBeam(bossId, targetId, start, end, fallbackBossCenter, range, Math.max(144, duration + 46), seed));
        // Requests an opening camera pulse as soon as the beam is registered, before any age-based
        // pulses.
        FeldwayAwakeningCameraShake.avatarPulse(2.2F, 50);
    }

    /**
     * Advances every beam by one tick and requests shakes at fixed ages that line up with the
     * visual timeline.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The clock moves even when no level is loaded, so animation phase keeps running between
        // worlds.
        time += 0.16F;
        // Without a level no beam can be drawn or aged in a useful way, so all of them are dropped
        // at once.
        if (minecraft.level == null) {
            ACTIVE.clear();
            return;
        }

        // The iterator is used so expired beams can be removed during the loop. The map is
        // concurrent, so an add made while iterating does not break the walk.
        Iterator<ActiveBeam> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            ActiveBeam beam = iterator.next();
            beam.age++;
            // Ages 18 and 42 fall inside the charge phase and request pulses.
            if (beam.age == 18) {
                FeldwayAwakeningCameraShake.avatarPulse(1.8F, 40);
            }
            if (beam.age == 42) {
                FeldwayAwakeningCameraShake.avatarPulse(3.0F, 38);
            }
            if (beam.age == 58) {
                // Impacts start at age 58, the same tick getFire starts to rise. They then come
                // every 4 to 10 ticks, with the strongest at 76, while the beam is at full fire.
                FeldwayAwakeningCameraShake.avatarImpact(3.8F, 18);
            }
            if (beam.age == 62) {
                FeldwayAwakeningCameraShake.avatarImpact(6.6F, 24);
            }
            if (beam.age == 66) {
                FeldwayAwakeningCameraShake.avatarImpact(5.2F, 20);
            }
            if (beam.age == 70) {
                FeldwayAwakeningCameraShake.avatarImpact(5.6F, 20);
            }
            if (beam.age == 76) {
                FeldwayAwakeningCameraShake.avatarImpact(10.2F, 32);
            }
            if (beam.age == 86) {
                FeldwayAwakeningCameraShake.avatarImpact(6.4F, 26);
            }
            if (beam.age == 94) {
                FeldwayAwakeningCameraShake.avatarImpact(7.2F, 28);
            }
            // A beam with duration 144 is removed when its age reaches 145. The fade in the render
            // methods has already brought its alpha to zero at age 144.
            if (beam.age > beam.duration) {
                iterator.remove();
            }
        }
    }

    /**
     * True when any beam is both near the player and far enough along. The player's feet must be
     * under 280 blocks from the beam start, the eye within 90 blocks of the start-to-end segment,
     * and the beam either charged past 0.24 or firing. A charge of 0.24 comes at about age 20.
     * Uses whole-tick age with no partial tick.
     */
    public static boolean shouldUseAvatarShader(Player player) {
        if (player == null || ACTIVE.isEmpty()) {
            return false;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return false;
        }

        Vec3 eye = player.getEyePosition();
        for (ActiveBeam beam : ACTIVE.values()) {
            // The segment is measured against the current end, which follows a living target, not
            // the end stored by add.
            Vec3 end = getCurrentEnd(minecraft.level.getEntity(beam.targetId), beam);
            double distance = distanceToSegment(eye, beam.start, end);
            double sourceDistance = player.position().distanceTo(beam.start);
            // Goes linearly from 1 at the start point to 0 at 280 blocks; at 140 blocks it is 0.5.
            double rangeFade = Mth.clamp(1.0D - sourceDistance / 280.0D, 0.0D, 1.0D);
            float age = beam.age;
            float fire = getFire(age);
            float charge = smooth(Mth.clamp(age / 62.0F, 0.0F, 1.0F));
            if (rangeFade > 0.0D && distance <= 90.0D && (charge > 0.24F || fire > 0.0F)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the strongest effect strength over all beams. Each beam gives proximity times
     * rangeFade, multiplied by a sum of a 0.35 base and weighted charge, fire and aftermath terms.
     * Example: eye 45 blocks from the segment (proximity 0.5) and feet 140 blocks from the start
     * (rangeFade 0.5) at age 70 (charge 1, fire 1) gives 0.25 × 2.75 = 0.6875.
     */
    public static float getAvatarShaderIntensity(Player player) {
        if (player == null || ACTIVE.isEmpty()) {
            return 0.0F;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return 0.0F;
        }

        Vec3 eye = player.getEyePosition();
        float best = 0.0F;
        for (ActiveBeam beam : ACTIVE.values()) {
            Vec3 end = getCurrentEnd(minecraft.level.getEntity(beam.targetId), beam);
            double distance = distanceToSegment(eye, beam.start, end);
            double proximity = Mth.clamp(1.0D - distance / 90.0D, 0.0D, 1.0D);
            double sourceDistance = player.position().distanceTo(beam.start);
            double rangeFade = Mth.clamp(1.0D - sourceDistance / 280.0D, 0.0D, 1.0D);
            float age = beam.age;
            float charge = smooth(Mth.clamp(age / 62.0F, 0.0F, 1.0F));
            float fire = getFire(age);
            // Aftermath starts after age 84 and eases up to 1 over 34 ticks. renderOblivionBeam
            // and renderGroundRupture use 36 and 38 ticks for their own aftermath.
            float aftermath = age > 84.0F ? smooth(Mth.clamp((age - 84.0F) / 34.0F, 0.0F, 1.0F)) : 0.0F;
            float intensity = (float) (proximity * rangeFade) * (0.35F + charge * 0.55F + fire * 1.85F + aftermath * 0.65F);
            best = Math.max(best, intensity);
        }
        // Full charge plus full fire can reach 2.75, so the result is capped at 2.25.
        return Mth.clamp(best, 0.0F, 2.25F);
    }

    /**
     * Draws every beam once per frame, only at the after-particles stage and only while a level
     * and player exist. It sets blend, cull and depth state once for all layers and restores it
     * afterwards.
     */
    public static void render(RenderLevelStageEvent event) {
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
        // The fractional tick is added to each beam's age so fades and ramps move smoothly between
        // ticks.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        // Colour is added on top of what is already drawn, weighted by source alpha, so
        // overlapping layers brighten instead of covering each other.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO);
        // Ribbons are flat quads seen from both sides, so back faces must not be culled.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        // Depth is tested so terrain still hides the effect, but not written, so one translucent
        // layer never blocks another drawn later.
        RenderSystem.depthMask(false);

        // Boss and target are looked up again each frame, so the formation and beam follow them
        // while they exist. Each layer builds and submits its own buffer.
        for (ActiveBeam beam : ACTIVE.values()) {
            Entity boss = minecraft.level.getEntity(beam.bossId);
            Entity target = minecraft.level.getEntity(beam.targetId);
            Vec3 end = getCurrentEnd(target, beam);

            renderWorldWarning(matrix, cam, beam, end, partialTick);
            renderRearBloom(matrix, cam, beam, boss, end, partialTick);
            renderMagicCircleFormation(matrix, cam, beam, boss, end, partialTick);
            renderFormationConnectors(matrix, cam, beam, boss, end, partialTick);
            renderOblivionBeam(matrix, cam, beam, end, partialTick);
            renderGroundRupture(matrix, cam, beam, end, partialTick);
        }

        // Puts back default blending, depth writes and culling so later rendering is unaffected.
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Draws 18 rays spreading from radius 10 around the formation centre in its vertical plane.
     * The outer tip grows from 34 to 54 as charge rises, and the whole fan turns with the clock.
     */
    private static void renderRearBloom(Matrix4f matrix, Vec3 cam, ActiveBeam beam, Entity bossEntity, Vec3 end, float partialTick) {
        float age = beam.age + partialTick;
        float appear = smooth(Mth.clamp(age / 22.0F, 0.0F, 1.0F));
        float fade = smooth(Mth.clamp((beam.duration - age) / 34.0F, 0.0F, 1.0F));
        float charge = smooth(Mth.clamp(age / 62.0F, 0.0F, 1.0F));
        float fire = getFire(age);
        // Appear ramps over the first 22 ticks and fade over the last 34 before duration, so alpha
        // is 0 at both ends of the lifetime.
        float alpha = appear * fade;
        Vec3 center = getFormationCenter(bossEntity, beam, end);
        Vec3 normal = getFormationNormal(end, beam.start);
        Vec3 side = getFormationSide(normal);
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);

        // Everything in this layer goes into one QUADS buffer with position and colour only,
        // matching the position-colour shader set in render.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean drew = false;

        for (int i = 0; i < 18; i++) {
            double angle = (i / 18.0D) * Math.PI * 2.0D + time * 0.34D;
            Vec3 from = center.add(side.scale(Math.cos(angle) * 10.0D)).add(up.scale(Math.sin(angle) * 10.0D));
            Vec3 to = center.add(side.scale(Math.cos(angle) * (34.0D + charge * 20.0D))).add(up.scale(Math.sin(angle) * (34.0D + charge * 20.0D)));
            // Each ray is drawn twice: a wide, dim red-orange quad and a narrow, near-white one
            // over it, which gives a glowing core.
            drew |= addRibbon(buffer, matrix, cam, from, to, 0.30F, 1.0F, 0.22F, 0.025F, alpha * (0.16F + fire * 0.20F));
            drew |= addRibbon(buffer, matrix, cam, from, to, 0.09F, 1.0F, 1.0F, 0.65F, alpha * (0.24F + fire * 0.24F));
        }

        // The buffer is built only when at least one quad was added, because buildOrThrow has
        // nothing to build from an empty builder.
        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    /**
     * Draws a vertical magic circle behind the boss, made of dashed rings, polygons, stars, spokes
     * and small orbiting rings, all in the plane spanned by the formation side and world up.
     */
    private static void renderMagicCircleFormation(Matrix4f matrix, Vec3 cam, ActiveBeam beam, Entity bossEntity, Vec3 end, float partialTick) {
        float age = beam.age + partialTick;
        float appear = smooth(Mth.clamp(age / 22.0F, 0.0F, 1.0F));
        float fade = smooth(Mth.clamp((beam.duration - age) / 34.0F, 0.0F, 1.0F));
        float charge = smooth(Mth.clamp(age / 62.0F, 0.0F, 1.0F));
        float fire = getFire(age);
        float alpha = appear * fade;

        Vec3 center = getFormationCenter(bossEntity, beam, end);
        Vec3 normal = getFormationNormal(end, beam.start);
        Vec3 side = getFormationSide(normal);
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);

        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean drew = false;
        // Base radius grows from 26 to 36 with charge and wobbles by 0.8. At outer 36, mid is
        // 28.08, inner 18.72 and core 10.08.
        double outer = 26.0D + charge * 10.0D + Mth.sin(time * 1.1F) * 0.8D;
        double mid = outer * 0.78D;
        double inner = outer * 0.52D;
        double core = outer * 0.28D;

        // Rings alternate between a wide, dim orange band and a thin, bright band slightly inside
        // it.
        drew |= addFreeRing(buffer, matrix, cam, center, side, up, outer, 132, 0.28F, 1.0F, 0.18F, 0.02F, alpha * (0.30F + fire * 0.20F));
        drew |= addFreeRing(buffer, matrix, cam, center, side, up, outer * 0.92D, 120, 0.09F, 1.0F, 1.0F, 0.72F, alpha * (0.54F + fire * 0.24F));
        drew |= addFreeRing(buffer, matrix, cam, center, side, up, mid, 112, 0.22F, 1.0F, 0.28F, 0.03F, alpha * (0.24F + charge * 0.16F + fire * 0.24F));
        drew |= addFreeRing(buffer, matrix, cam, center, side, up, mid * 0.9D, 104, 0.08F, 1.0F, 1.0F, 0.72F, alpha * (0.48F + charge * 0.18F + fire * 0.30F));
        drew |= addFreeRing(buffer, matrix, cam, center, side, up, inner, 96, 0.18F, 1.0F, 0.34F, 0.04F, alpha * (0.24F + charge * 0.18F + fire * 0.28F));
        drew |= addFreeRing(buffer, matrix, cam, center, side, up, core, 72, 0.07F, 1.0F, 1.0F, 0.80F, alpha * (0.58F + charge * 0.24F + fire * 0.36F));

        // A 12-sided polygon and a hexagon turn in opposite directions because their rotation
        // terms have opposite signs.
        drew |= addRegularPolygon(buffer, matrix, cam, center, side, up, mid * 0.98D, 12, time * 0.32D, 0.18F, 1.0F, 0.20F, 0.025F, alpha * 0.34F);
        drew |= addRegularPolygon(buffer, matrix, cam, center, side, up, inner * 0.92D, 6, -time * 0.55D, 0.16F, 1.0F, 1.0F, 0.70F, alpha * 0.44F);
        // Star outlines {12/5} and {8/3}: each vertex joins the one 5 or 3 steps ahead, and both
        // close in one pass because the counts share no factor.
        drew |= addStarPolygon(buffer, matrix, cam, center, side, up, inner * 0.95D, 12, 5, time * 0.42D, 0.14F, 1.0F, 0.30F, 0.03F, alpha * 0.38F);
        drew |= addStarPolygon(buffer, matrix, cam, center, side, up, core * 1.65D, 8, 3, -time * 0.72D, 0.08F, 1.0F, 1.0F, 0.76F, alpha * 0.50F);

        // Twelve spokes run from the outer ring to the inner ring, then on to the core.
        for (int i = 0; i < 12; i++) {
            double a = i / 12.0D * Math.PI * 2.0D + time * 0.16D;
            Vec3 outerP = pointOnPlane(center, side, up, a, outer * 0.90D);
            Vec3 midP = pointOnPlane(center, side, up, a, inner * 0.92D);
            // The core point sits half a spoke step around, so each spoke bends into a zigzag
            // toward the centre.
            Vec3 coreP = pointOnPlane(center, side, up, a + Math.PI / 12.0D, core * 1.1D);
            drew |= addRibbon(buffer, matrix, cam, outerP, midP, 0.11F, 1.0F, 0.24F, 0.03F, alpha * 0.38F);
            drew |= addRibbon(buffer, matrix, cam, midP, coreP, 0.05F, 1.0F, 1.0F, 0.74F, alpha * 0.54F);
        }

        // Ten small double rings orbit 13 blocks outside the outer ring and turn against the main
        // spokes. Even-indexed ones are 0.9 larger, and each is tied back to the outer ring by a
        // thin ribbon.
        for (int i = 0; i < 10; i++) {
            double a = i / 10.0D * Math.PI * 2.0D - time * 0.24D;
            Vec3 orbitCenter = pointOnPlane(center, side, up, a, outer + 13.0D + Mth.sin(time + i) * 1.2D);
            double orbitR = 4.6D + charge * 1.8D + (i % 2 == 0 ? 0.9D : 0.0D);
            drew |= addFreeRing(buffer, matrix, cam, orbitCenter, side, up, orbitR, 48, 0.12F, 1.0F, 0.34F, 0.04F, alpha * (0.26F + fire * 0.18F));
            drew |= addFreeRing(buffer, matrix, cam, orbitCenter, side, up, orbitR * 0.48D, 36, 0.04F, 1.0F, 1.0F, 0.76F, alpha * (0.48F + fire * 0.24F));
            Vec3 join = pointOnPlane(center, side, up, a, outer * 0.92D);
            drew |= addRibbon(buffer, matrix, cam, join, orbitCenter, 0.05F, 1.0F, 0.28F, 0.03F, alpha * 0.34F);
        }

        // Each line joins a point to the one opposite it through the centre, so these are
        // diameters at half the outer radius.
        for (int i = 0; i < 16; i++) {
            double a = i / 16.0D * Math.PI * 2.0D + time * 0.08D;
            Vec3 p1 = pointOnPlane(center, side, up, a, outer * 0.50D);
            Vec3 p2 = pointOnPlane(center, side, up, a + Math.PI, outer * 0.50D);
            drew |= addRibbon(buffer, matrix, cam, p1, p2, 0.025F, 1.0F, 0.26F, 0.03F, alpha * 0.18F);
        }

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    /**
     * Ties the formation to the beam's start point with 18 rays from the formation rim and 8 bent
     * arcs from its inner area.
     */
    private static void renderFormationConnectors(Matrix4f matrix, Vec3 cam, ActiveBeam beam, Entity bossEntity, Vec3 end, float partialTick) {
        float age = beam.age + partialTick;
        float appear = smooth(Mth.clamp(age / 24.0F, 0.0F, 1.0F));
        float fade = smooth(Mth.clamp((beam.duration - age) / 34.0F, 0.0F, 1.0F));
        float charge = smooth(Mth.clamp(age / 62.0F, 0.0F, 1.0F));
        float fire = getFire(age);
        float alpha = appear * fade;
        Vec3 center = getFormationCenter(bossEntity, beam, end);
        Vec3 normal = getFormationNormal(end, beam.start);
        Vec3 side = getFormationSide(normal);
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean drew = false;

        for (int i = 0; i < 18; i++) {
            double a = i / 18.0D * Math.PI * 2.0D + time * 0.48D;
            Vec3 rim = pointOnPlane(center, side, up, a, 23.0D + charge * 7.0D);
            // The ray endpoint sits 1.2 to 2.8 blocks behind the start along the formation normal,
            // on the boss side, and sways with the clock.
            Vec3 to = beam.start.add(normal.scale(-2.0D + Math.sin(time + i) * 0.8D));
            drew |= addRibbon(buffer, matrix, cam, rim, to, 0.18F, 1.0F, 0.28F, 0.03F, alpha * (0.18F + charge * 0.22F));
            drew |= addRibbon(buffer, matrix, cam, rim, to, 0.05F, 1.0F, 1.0F, 0.76F, alpha * (0.32F + fire * 0.26F));
        }

        for (int i = 0; i < 8; i++) {
            double a = i / 8.0D * Math.PI * 2.0D - time * 0.85D;
            Vec3 from = pointOnPlane(center, side, up, a, 10.0D + charge * 2.0D);
            // The bend point lies on an ellipse around the start, 7 to 9.5 blocks wide and 5 tall,
            // so each arc goes rim, ellipse, start.
            Vec3 arcMid = beam.start.add(side.scale(Math.cos(a) * (7.0D + charge * 2.5D))).add(up.scale(Math.sin(a) * 5.0D));
            drew |= addRibbon(buffer, matrix, cam, from, arcMid, 0.12F, 1.0F, 0.22F, 0.02F, alpha * 0.22F);
            drew |= addRibbon(buffer, matrix, cam, arcMid, beam.start, 0.08F, 1.0F, 1.0F, 0.72F, alpha * 0.34F);
        }

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    /**
     * Telegraphs the shot during charge: three nested lanes along the beam, 16 pairs of rings
     * around it, and 16 helical strands. Every alpha is multiplied by charge, so this layer is
     * invisible at age 0 and full at age 62.
     */
    private static void renderWorldWarning(Matrix4f matrix, Vec3 cam, ActiveBeam beam, Vec3 end, float partialTick) {
        float age = beam.age + partialTick;
        float appear = smooth(Mth.clamp(age / 18.0F, 0.0F, 1.0F));
        float fade = smooth(Mth.clamp((beam.duration - age) / 34.0F, 0.0F, 1.0F));
        float charge = smooth(Mth.clamp(age / 62.0F, 0.0F, 1.0F));
        float fire = getFire(age);
        float alpha = appear * fade;

        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean drew = false;
        Vec3 start = beam.start;
        Vec3 dir = end.subtract(start);
        if (dir.lengthSqr() < 0.001D) {
            return;
        }
        dir = dir.normalize();
        // Pulses between 0.5 and 1.0 and is applied only to the widest lane.
        float pulse = 0.75F + 0.25F * Mth.sin(time * 7.0F);

        drew |= addBeamLane(buffer, matrix, cam, start, end, 19.0F + charge * 8.0F, 1.0F, 0.05F, 0.01F, alpha * charge * 0.32F * pulse);
        drew |= addBeamLane(buffer, matrix, cam, start, end, 12.0F + charge * 5.0F, 1.0F, 0.38F, 0.035F, alpha * charge * 0.52F);
        drew |= addBeamLane(buffer, matrix, cam, start, end, 5.2F + charge * 2.2F, 1.0F, 0.95F, 0.48F, alpha * charge * 0.76F);

        // p runs from 0 at the start to exactly 1 at the end. Ring radius grows from 8 to 26 with
        // charge and wobbles by 1.3.
        for (int i = 0; i < 16; i++) {
            float p = i / 15.0F;
            Vec3 pos = start.lerp(end, p);
            double radius = 8.0D + charge * 18.0D + Mth.sin(time * 2.4F + i) * 1.3D;
            drew |= addRingAroundLine(buffer, matrix, cam, pos, dir, radius, 88, 0.22F, 1.0F, 0.34F, 0.035F, alpha * charge * (0.30F + p * 0.16F));
            drew |= addRingAroundLine(buffer, matrix, cam, pos, dir, radius * 0.42D, 68, 0.07F, 1.0F, 1.0F, 0.70F, alpha * charge * 0.66F);
        }

        // Each of the 16 strands is a 72-segment polyline, offset from its neighbour by one
        // sixteenth of a turn.
        for (int s = 0; s < 16; s++) {
            Vec3 previous = null;
            for (int i = 0; i <= 72; i++) {
                float p = i / 72.0F;
                Vec3 base = start.lerp(end, p);
                // The p term gives 7 full turns over the beam length. Firing speeds the spin from
                // 3.8 to 6.4 times the clock.
                double angle = p * Math.PI * 14.0D + time * (3.8D + fire * 2.6D) + s * Math.PI * 2.0D / 16.0D;
                // At full charge the radius shrinks from 28 at the start to 22.5 at the end, and
                // alpha also falls toward the end.
                double radius = 6.0D + charge * 22.0D * (1.0D - p * 0.25D);
                Vec3 sideA = perpendicularA(dir);
                Vec3 sideB = perpendicularB(dir, sideA);
                Vec3 point = base.add(sideA.scale(Math.cos(angle) * radius)).add(sideB.scale(Math.sin(angle) * radius));
                if (previous != null) {
                    drew |= addRibbon(buffer, matrix, cam, previous, point, 0.22F, 1.0F, 0.24F, 0.03F, alpha * charge * (1.0F - p * 0.70F));
                    drew |= addRibbon(buffer, matrix, cam, previous, point, 0.06F, 1.0F, 1.0F, 0.74F, alpha * charge * (1.0F - p * 0.52F));
                }
                previous = point;
            }
        }

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    /**
     * Draws the firing beam and its aftermath and returns early when neither is active. Between
     * ages 84 and 98 both parts are drawn together.
     */
    private static void renderOblivionBeam(Matrix4f matrix, Vec3 cam, ActiveBeam beam, Vec3 end, float partialTick) {
        float age = beam.age + partialTick;
        float fire = getFire(age);
        // Aftermath eases from 0 to 1 over the 36 ticks after age 84.
        float aftermath = age > 84.0F ? smooth(Mth.clamp((age - 84.0F) / 36.0F, 0.0F, 1.0F)) : 0.0F;
        if (fire <= 0.001F && aftermath <= 0.001F) {
            return;
        }

        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean drew = false;
        Vec3 start = beam.start;
        Vec3 dir = end.subtract(start);
        if (dir.lengthSqr() < 0.001D) {
            return;
        }
        dir = dir.normalize();
        // The clock gains 0.16 per tick, so this phase moves about 5.4 radians per tick and the
        // beam flickers between 0.56 and 1.0 of fire.
        float pulse = 0.78F + 0.22F * Mth.sin(time * 34.0F);
        float beamAlpha = fire * pulse;

        if (fire > 0.001F) {
            // Five lanes go from widest and darkest red to narrowest and near-white, each brighter
            // than the one around it.
            drew |= addBeamLane(buffer, matrix, cam, start, end, 42.0F + fire * 10.0F, 1.0F, 0.01F, 0.002F, beamAlpha * 0.20F);
            drew |= addBeamLane(buffer, matrix, cam, start, end, 32.0F + fire * 8.0F, 1.0F, 0.04F, 0.006F, beamAlpha * 0.34F);
            drew |= addBeamLane(buffer, matrix, cam, start, end, 22.0F + fire * 6.0F, 1.0F, 0.22F, 0.018F, beamAlpha * 0.62F);
            drew |= addBeamLane(buffer, matrix, cam, start, end, 12.0F + fire * 3.0F, 1.0F, 0.76F, 0.12F, beamAlpha * 0.92F);
            drew |= addBeamLane(buffer, matrix, cam, start, end, 3.8F + fire * 1.4F, 1.0F, 1.0F, 0.88F, beamAlpha);

            // Shock rings widen along the beam. At full fire the radius is 45 at the start and 63
            // at the end.
            for (int i = 0; i < 34; i++) {
                float p = i / 33.0F;
                Vec3 pos = start.lerp(end, p);
                double radius = 11.0D + fire * 34.0D + p * 18.0D;
                drew |= addShockRing(buffer, matrix, cam, pos, dir, radius, beamAlpha * (1.0F - p * 0.25F));
            }

            // Streaks run from a point 10 to 44 blocks off the axis to a point 3.4 blocks off,
            // turned 0.9 radians further, so they look like inflow spiralling into the beam.
            for (int i = 0; i < 42; i++) {
                float p = i / 41.0F;
                Vec3 base = start.lerp(end, p);
                Vec3 sideA = perpendicularA(dir);
                Vec3 sideB = perpendicularB(dir, sideA);
                // Mixing the beam seed with the index gives each streak a fixed pseudo-random
                // angle offset and distance for the life of the beam.
                float seed = hash(beam.seed * 0.021F + i * 11.0F);
                double angle = seed * Math.PI * 2.0D + time * 5.8D;
                double dist = 10.0D + seed * 34.0D;
                Vec3 from = base.add(sideA.scale(Math.cos(angle) * dist)).add(sideB.scale(Math.sin(angle) * dist));
                Vec3 to = base.add(sideA.scale(Math.cos(angle + 0.9D) * 3.4D)).add(sideB.scale(Math.sin(angle + 0.9D) * 3.4D));
                drew |= addRibbon(buffer, matrix, cam, from, to, 0.26F, 1.0F, 0.42F, 0.045F, beamAlpha * 0.62F);
                drew |= addRibbon(buffer, matrix, cam, from, to, 0.07F, 1.0F, 1.0F, 0.78F, beamAlpha * 0.95F);
            }
        }

        // Once fire has gone, lanes widen from 18 to 44 while their alpha falls as 1 − aftermath.
        if (aftermath > 0.001F) {
            float a = 1.0F - aftermath;
            drew |= addBeamLane(buffer, matrix, cam, start, end, 18.0F + aftermath * 26.0F, 1.0F, 0.22F, 0.025F, a * 0.38F);
            drew |= addBeamLane(buffer, matrix, cam, start, end, 4.0F + aftermath * 8.0F, 1.0F, 1.0F, 0.62F, a * 0.68F);
            for (int i = 0; i < 30; i++) {
                float p = i / 29.0F;
                // Thirty sparks rise along the beam, each bobbing 0 to 0.8 blocks above it on its
                // own phase.
                Vec3 pos = start.lerp(end, p).add(0.0D, 0.4D + Mth.sin(time * 2.0F + i) * 0.4D, 0.0D);
                drew |= addVerticalSpark(buffer, matrix, cam, pos, 10.0D + aftermath * 22.0D, 0.14F, 1.0F, 0.60F, 0.10F, a * 0.76F);
                drew |= addVerticalSpark(buffer, matrix, cam, pos.add(0.0D, 0.2D, 0.0D), 6.0D + aftermath * 12.0D, 0.045F, 1.0F, 1.0F, 0.72F, a * 0.95F);
            }
        }

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    /**
     * Draws 18 debris ribbons bursting sideways and upward from just below the beam line, during
     * fire and aftermath.
     */
    private static void renderGroundRupture(Matrix4f matrix, Vec3 cam, ActiveBeam beam, Vec3 end, float partialTick) {
        float age = beam.age + partialTick;
        float fire = getFire(age);
        float aftermath = age > 84.0F ? smooth(Mth.clamp((age - 84.0F) / 38.0F, 0.0F, 1.0F)) : 0.0F;
        if (fire <= 0.001F && aftermath <= 0.001F) {
            return;
        }

        Vec3 start = beam.start;
        Vec3 dir = end.subtract(start);
        if (dir.lengthSqr() < 0.001D) {
            return;
        }
        dir = dir.normalize();
        // For a beam that is not vertical this side vector is horizontal, so cracks spread across
        // the ground, not up.
        Vec3 side = perpendicularA(dir);

        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        boolean drew = false;
        // Uses fire while it lasts, then 1 − aftermath. At age 100, aftermath is smooth(16/38) ≈
        // 0.38, giving alpha ≈ 0.62.
        float alpha = fire > 0.001F ? fire : (1.0F - aftermath);

        for (int i = 0; i < 18; i++) {
            float p = i / 17.0F;
            Vec3 base = start.lerp(end, p);
            double spread = 8.0D + p * 24.0D;
            // The offset falls between −spread/2 and +spread/2, so cracks scatter 4 blocks to each
            // side near the start and up to 16 at the end.
            double offset = (hash(beam.seed * 0.04F + i * 17.0F) - 0.5D) * spread;
            Vec3 root = base.add(side.scale(offset)).add(0.0D, -1.2D, 0.0D);
            // The burst keeps going to the side of the root's offset. A zero offset counts as
            // positive so signum never gives 0 and leaves the burst flat.
            Vec3 burst = root.add(side.scale(Math.signum(offset == 0.0D ? 1.0D : offset) * (8.0D + hash(i * 31.0F) * 18.0D))).add(0.0D, 4.0D + hash(i * 57.0F) * 12.0D, 0.0D);
            drew |= addRibbon(buffer, matrix, cam, root, burst, 0.18F, 1.0F, 0.35F, 0.04F, alpha * 0.46F);
            drew |= addRibbon(buffer, matrix, cam, root.add(0.0D, 0.1D, 0.0D), burst.add(0.0D, 0.1D, 0.0D), 0.055F, 1.0F, 1.0F, 0.70F, alpha * 0.78F);
        }

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    /**
     * While the target is a living entity that is alive, the beam aims at its mid-height and runs
     * the full range from the fixed start, going past the target. Otherwise the end stored by add
     * is used.
     */
    private static Vec3 getCurrentEnd(Entity target, ActiveBeam beam) {
        if (target instanceof LivingEntity living && living.isAlive()) {
            Vec3 targetCenter = living.position().add(0.0D, living.getBbHeight() * 0.5D, 0.0D);
            Vec3 dir = targetCenter.subtract(beam.start);
            if (dir.lengthSqr() > 0.001D) {
                return beam.start.add(dir.normalize().scale(beam.range));
            }
        }
        return beam.end;
    }

    /**
     * Uses 70% of a live boss's bounding-box height, so the formation follows the boss's upper
     * body. Otherwise it uses the centre fixed at add time.
     */
    private static Vec3 getBossAnchor(Entity bossEntity, ActiveBeam beam) {
        if (bossEntity instanceof LivingEntity living && living.isAlive()) {
            return living.position().add(0.0D, living.getBbHeight() * 0.70D, 0.0D);
        }
        return beam.fallbackBossCenter;
    }

    /**
     * Only the horizontal part of the beam direction is kept, so the formation stays upright even
     * for a beam aimed up or down. Straight-vertical beams fall back to +Z.
     */
    private static Vec3 getFormationNormal(Vec3 end, Vec3 start) {
        Vec3 dir = end.subtract(start);
        dir = new Vec3(dir.x, 0.0D, dir.z);
        if (dir.lengthSqr() < 0.001D) {
            dir = new Vec3(0.0D, 0.0D, 1.0D);
        }
        return dir.normalize();
    }

    /**
     * Turns the normal 90 degrees about the Y axis. For normals from getFormationNormal, which are
     * horizontal unit vectors, the fallback is never taken.
     */
    private static Vec3 getFormationSide(Vec3 normal) {
        Vec3 side = new Vec3(-normal.z, 0.0D, normal.x);
        if (side.lengthSqr() < 0.001D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        return side.normalize();
    }

    /**
     * Sets the formation 16 blocks behind the boss anchor, away from the target, and 10.5 blocks
     * higher.
     */
    private static Vec3 getFormationCenter(Entity bossEntity, ActiveBeam beam, Vec3 end) {
        Vec3 bossAnchor = getBossAnchor(bossEntity, beam);
        Vec3 normal = getFormationNormal(end, beam.start);
        return bossAnchor.add(normal.scale(-16.0D)).add(0.0D, 10.5D, 0.0D);
    }

    /**
     * Point at the given angle and radius on the circle spanned by two axes. Both axes are
     * expected to be unit length and perpendicular.
     */
    private static Vec3 pointOnPlane(Vec3 center, Vec3 side, Vec3 up, double angle, double radius) {
        return center.add(side.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
    }

    /**
     * Outlines a regular polygon with ribbons. It draws nothing for fewer than 3 corners, a tiny
     * radius or an invisible alpha.
     */
    private static boolean addRegularPolygon(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Vec3 side, Vec3 up,
            double radius, int corners, double rotation, float width, float r, float g, float b, float alpha) {
        if (corners < 3 || radius <= 0.001D || alpha <= 0.001F) {
            return false;
        }
        boolean drew = false;
        Vec3 first = null;
        Vec3 previous = null;
        // The loop goes one step past the last corner, back to the angle of the first, so the
        // closing edge is already drawn. The check below adds it only if rounding leaves the two
        // points more than 0.01 apart.
        for (int i = 0; i <= corners; i++) {
            double a = rotation + (i / (double) corners) * Math.PI * 2.0D;
            Vec3 p = pointOnPlane(center, side, up, a, radius);
            if (i == 0) {
                first = p;
            }
            if (previous != null) {
                drew |= addRibbon(buffer, matrix, cam, previous, p, width, r, g, b, alpha);
            }
            previous = p;
        }
        if (first != null && previous != null && previous.distanceToSqr(first) > 0.0001D) {
            drew |= addRibbon(buffer, matrix, cam, previous, first, width, r, g, b, alpha);
        }
        return drew;
    }

    /**
     * Joins each of the given points to the point step places ahead, wrapping around. A step of 1
     * would just give the polygon, so step must be at least 2 and points at least 5.
     */
    private static boolean addStarPolygon(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Vec3 side, Vec3 up,
            double radius, int points, int step, double rotation, float width, float r, float g, float b, float alpha) {
        if (points < 5 || step <= 1 || alpha <= 0.001F) {
            return false;
        }
        Vec3[] verts = new Vec3[points];
        for (int i = 0; i < points; i++) {
            double a = rotation + (i / (double) points) * Math.PI * 2.0D;
            verts[i] = pointOnPlane(center, side, up, a, radius);
        }
        boolean drew = false;
        for (int i = 0; i < points; i++) {
            Vec3 a = verts[i];
            Vec3 bP = verts[(i + step) % points];
            drew |= addRibbon(buffer, matrix, cam, a, bP, width, r, g, b, alpha);
        }
        return drew;
    }

    /**
     * Fire strength by age: 0 outside 58 to 98, rises over 7 ticks to 1 at 65, holds until 78,
     * then falls over 20 ticks. At age 61.5 it is 0.5, and at age 88 it is also 0.5.
     */
    private static float getFire(float age) {
        if (age < 58.0F || age > 98.0F) {
            return 0.0F;
        }
        float in = smooth(Mth.clamp((age - 58.0F) / 7.0F, 0.0F, 1.0F));
        float out = smooth(Mth.clamp((98.0F - age) / 20.0F, 0.0F, 1.0F));
        return in * out;
    }

    /**
     * Draws a lane as two crossed quads along the segment, one of half-width width and one of 0.55
     * × width at right angles. This keeps the lane visible from any side, and corner alphas dim it
     * toward the far end.
     */
    private static boolean addBeamLane(BufferBuilder buffer, Matrix4f matrix, Vec3 cam,
            Vec3 start, Vec3 end, float width, float r, float g, float b, float alpha) {
        if (alpha <= 0.001F || width <= 0.001F) {
            return false;
        }
        Vec3 dir = end.subtract(start);
        if (dir.lengthSqr() < 0.000001D) {
            return false;
        }
        dir = dir.normalize();
        Vec3 side = perpendicularA(dir).scale(width);
        // The scaled side vector is normalized again before use so the second axis is unit length
        // and only its own scale sets its width.
        Vec3 up = perpendicularB(dir, side.normalize()).scale(width * 0.55D);
        addVertex(buffer, matrix, cam, start.subtract(side), r, g, b, alpha * 0.78F);
        addVertex(buffer, matrix, cam, start.add(side), r, g, b, alpha);
        addVertex(buffer, matrix, cam, end.add(side), r, g, b, alpha * 0.65F);
        addVertex(buffer, matrix, cam, end.subtract(side), r, g, b, alpha * 0.48F);
        addVertex(buffer, matrix, cam, start.subtract(up), r, g, b, alpha * 0.56F);
        addVertex(buffer, matrix, cam, start.add(up), r, g, b, alpha * 0.86F);
        addVertex(buffer, matrix, cam, end.add(up), r, g, b, alpha * 0.56F);
        addVertex(buffer, matrix, cam, end.subtract(up), r, g, b, alpha * 0.38F);
        return true;
    }

    /**
     * Ring around the axis dir, lying in the plane perpendicular to it.
     */
    private static boolean addRingAroundLine(BufferBuilder buffer, Matrix4f matrix, Vec3 cam,
            Vec3 center, Vec3 dir, double radius, int segments, float width, float r, float g, float b, float alpha) {
        Vec3 sideA = perpendicularA(dir);
        Vec3 sideB = perpendicularB(dir, sideA);
        return addFreeRing(buffer, matrix, cam, center, sideA, sideB, radius, segments, width, r, g, b, alpha);
    }

    /**
     * Draws a dashed ring of short ribbons. Every fifth segment, the one at index 2 mod 5, is
     * skipped, and each drawn segment covers 0.78 of its slot, so 132 segments give 106 dashes.
     */
    private static boolean addFreeRing(BufferBuilder buffer, Matrix4f matrix, Vec3 cam,
            Vec3 center, Vec3 sideA, Vec3 sideB, double radius, int segments, float width, float r, float g, float b, float alpha) {
        if (alpha <= 0.001F || radius <= 0.001D || width <= 0.001F) {
            return false;
        }
        boolean drew = false;
        // Spin depends on radius as well as the clock, so rings of different size sit at different
        // phases.
        double spin = time * 0.95D + radius * 0.035D;
        for (int i = 0; i < segments; i++) {
            if (i % 5 == 2) {
                continue;
            }
            double a0 = i / (double) segments * Math.PI * 2.0D + spin;
            double a1 = (i + 0.78D) / segments * Math.PI * 2.0D + spin;
            Vec3 p0 = center.add(sideA.scale(Math.cos(a0) * radius)).add(sideB.scale(Math.sin(a0) * radius));
            Vec3 p1 = center.add(sideA.scale(Math.cos(a1) * radius)).add(sideB.scale(Math.sin(a1) * radius));
            drew |= addRibbon(buffer, matrix, cam, p0, p1, width, r, g, b, alpha);
        }
        return drew;
    }

    /**
     * Fixed pale-orange ring of 96 segments around the beam axis.
     */
    private static boolean addShockRing(BufferBuilder buffer, Matrix4f matrix, Vec3 cam,
            Vec3 center, Vec3 dir, double radius, float alpha) {
        return addRingAroundLine(buffer, matrix, cam, center, dir, radius, 96, 0.30F, 1.0F, 0.66F, 0.12F, alpha);
    }

    /**
     * Straight ribbon from base up by height along world Y.
     */
    private static boolean addVerticalSpark(BufferBuilder buffer, Matrix4f matrix, Vec3 cam,
            Vec3 base, double height, float width, float r, float g, float b, float alpha) {
        return addRibbon(buffer, matrix, cam, base, base.add(0.0D, height, 0.0D), width, r, g, b, alpha);
    }

    /**
     * Draws one camera-facing quad from a to b. Its width is set by width on each side, so the
     * full width is 2 × width.
     */
    private static boolean addRibbon(BufferBuilder buffer, Matrix4f matrix, Vec3 cam,
            Vec3 a, Vec3 b, float width, float r, float g, float blue, float alpha) {
        if (alpha <= 0.001F || width <= 0.001F) {
            return false;
        }
        Vec3 dir = b.subtract(a);
        // Segments shorter than about 0.0006 blocks are skipped, since their direction cannot be
        // normalized reliably.
        if (dir.lengthSqr() < 0.0000004D) {
            return false;
        }
        Vec3 mid = a.add(b).scale(0.5D);
        Vec3 toCam = cam.subtract(mid);
        if (toCam.lengthSqr() < 0.000001D) {
            toCam = new Vec3(0.0D, 1.0D, 0.0D);
        }
        // Crossing the segment with the direction to the camera gives a side vector that turns the
        // flat quad toward the viewer. When the camera lies on the segment's line, a fixed
        // perpendicular is used instead.
        Vec3 side = dir.normalize().cross(toCam.normalize());
        if (side.lengthSqr() < 0.000001D) {
            side = perpendicularA(dir.normalize());
        }
        side = side.normalize().scale(width);
        Vec3 a0 = a.subtract(side);
        Vec3 a1 = a.add(side);
        Vec3 b1 = b.add(side);
        Vec3 b0 = b.subtract(side);
        addVertex(buffer, matrix, cam, a0, r, g, blue, alpha);
        addVertex(buffer, matrix, cam, a1, r, g, blue, alpha);
        // The b end is drawn at 64% of a's alpha, so every ribbon fades slightly from a to b.
        addVertex(buffer, matrix, cam, b1, r, g, blue, alpha * 0.64F);
        addVertex(buffer, matrix, cam, b0, r, g, blue, alpha * 0.64F);
        return true;
    }

    /**
     * Subtracts the camera position before converting to float, so coordinates stay small and keep
     * precision far from the world origin.
     */
    private static void addVertex(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 p,
            float r, float g, float b, float a) {
        buffer.addVertex(matrix, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(r, g, b, a);
    }

    /**
     * Unit vector perpendicular to dir, taken from dir crossed with world up. Vertical directions
     * use world X instead, and a zero dir falls back to +X.
     */
    private static Vec3 perpendicularA(Vec3 dir) {
        Vec3 side = dir.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 0.000001D) {
            side = dir.cross(new Vec3(1.0D, 0.0D, 0.0D));
        }
        if (side.lengthSqr() < 0.000001D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        return side.normalize();
    }

    /**
     * Third axis from dir crossed with sideA. With dir and sideA unit and perpendicular, the
     * result is already unit length.
     */
    private static Vec3 perpendicularB(Vec3 dir, Vec3 sideA) {
        Vec3 sideB = dir.cross(sideA);
        if (sideB.lengthSqr() < 0.000001D) {
            sideB = new Vec3(0.0D, 1.0D, 0.0D);
        }
        return sideB.normalize();
    }

    /**
     * Distance from a point to the closest point of the segment, with the projection clamped to
     * the ends. Example: start (0,0,0), end (10,0,0) and point (15,3,0) give t = 1.5, clamped to
     * 1, so the distance is √34 ≈ 5.83.
     */
    private static double distanceToSegment(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 line = end.subtract(start);
        double len = line.lengthSqr();
        if (len <= 0.000001D) {
            return point.distanceTo(start);
        }
        double t = point.subtract(start).dot(line) / len;
        t = Math.max(0.0D, Math.min(1.0D, t));
        Vec3 closest = start.add(line.scale(t));
        return point.distanceTo(closest);
    }

    /**
     * Smoothstep on a value already clamped to 0..1: maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero
     * slope at both ends.
     */
    private static float smooth(float t) {
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Fractional part of a scaled sine, giving a repeatable value in [0,1) for each input.
     */
    private static float hash(float v) {
        return Mth.frac(Mth.sin(v * 12.9898F) * 43758.5453F);
    }

    /**
     * Per-beam record. All fields are fixed at add except age, which only onClientTick increments.
     */
    private static final class ActiveBeam {
        private final int bossId;
        private final int targetId;
        private final Vec3 start;
        private final Vec3 end;
        private final Vec3 fallbackBossCenter;
        private final double range;
        private final int duration;
        private final int seed;
        /**
         * Whole ticks since add. Render methods add the partial tick to it, but the shader queries
         * and shake schedule use it as is.
         */
        private int age;

        private ActiveBeam(int bossId, int targetId, Vec3 start, Vec3 end, Vec3 fallbackBossCenter, double range, int duration, int seed) {
            this.bossId = bossId;
            this.targetId = targetId;
            this.start = start;
            this.end = end;
            this.fallbackBossCenter = fallbackBossCenter;
            this.range = range;
            this.duration = duration;
            this.seed = seed;
        }
    }
}
