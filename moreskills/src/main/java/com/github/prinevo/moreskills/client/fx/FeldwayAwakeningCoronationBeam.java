/*
 * Draws a client-side light-beam spectacle above every living FeldwayAwakeningEntity within 380
 * blocks of the player. init registers render once on the NeoForge event bus. Each frame at the
 * after-translucent-blocks stage, render keeps one BeamVisual per entity UUID in BEAMS, refreshes
 * it from the entity's awakening age and duration, then walks the map to evict finished visuals
 * and draw the rest. A visual turns age/duration into a 0..1 timeline, from which it derives
 * staged factors (clouds, iris, beam, descent, impact, dominion, coronation) that scale every
 * sub-effect. Geometry is emitted as position-color quads with additive blending and depth writes
 * off, while debris blocks go through the block renderer, and a visual keeps fading for a fixed
 * window after its entity stops reporting.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.world.entity.FeldwayAwakeningEntity;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;

/**
 * Static-only holder; the private constructor blocks instantiation, and all state lives in BEAMS
 * and the initialized flag.
 */
public final class FeldwayAwakeningCoronationBeam {
    /**
     * Visuals keyed by entity UUID; render adds entries in its first loop and evicts them in its
     * second, so a visual survives while its entity is gone until its fade finishes.
     */
    private static final Map<UUID, BeamVisual> BEAMS = new HashMap<>();
    /**
     * Guard flag: without it a second init call would register render twice, and each beam would
     * be updated and drawn twice per frame.
     */
    private static boolean initialized = false;

    private FeldwayAwakeningCoronationBeam() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(FeldwayAwakeningCoronationBeam::render);
    }

    private static void render(RenderLevelStageEvent event) {
        // Every other stage is ignored, so the effect is drawn once per frame, after translucent
        // blocks, and overlays water and glass rather than being hidden by them.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft minecraft = Minecraft.getInstance();
        // With no level or player (for example after leaving a world), every visual is dropped, so
        // a later session starts with an empty map instead of resuming stale fades.
        if (minecraft.level == null || minecraft.player == null) {
            BEAMS.clear();
            return;
        }

        // Fractional progress into the current tick, used so the animation moves smoothly between
        // game ticks rather than stepping 20 times a second.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Continuous time in ticks: level tick 1000 with partial 0.25 gives 1000.25; every
        // animation phase and fade in this file is measured on this clock.
        double gameTime = (double) minecraft.level.getGameTime() + partial;

        for (Entity entity : minecraft.level.entitiesForRendering()) {
            // Dead or non-awakening entities are skipped, so an existing visual for a dying entity
            // stops being refreshed and begins counting unseen ticks in isDead.
            if (!(entity instanceof FeldwayAwakeningEntity awakening) || !awakening.isAlive()) continue;
            // Squared comparison avoids a square root; entities beyond 380 blocks are not
            // refreshed, so their visual ages toward the unseen timeout like a vanished one.
            if (awakening.distanceToSqr(minecraft.player) > 380.0D * 380.0D) continue;
            // The visual is created once, with the entity's position at that moment as its fixed
            // origin; later entity movement does not move the beam, because update never touches
            // the origin.
            BeamVisual visual = BEAMS.computeIfAbsent(awakening.getUUID(), uuid -> new BeamVisual(uuid, awakening.position(), gameTime));
            // Refreshes age and duration and resets the unseen counter, which keeps the visual
            // from timing out while its entity is in range.
            visual.update(awakening);
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        // An explicit iterator is used so that iterator.remove can evict entries mid-loop without
        // a ConcurrentModificationException.
        Iterator<Map.Entry<UUID, BeamVisual>> iterator = BEAMS.entrySet().iterator();
        while (iterator.hasNext()) {
            BeamVisual visual = iterator.next().getValue();
            // isDead also advances the per-tick unseen counter, so it has to run for every visual
            // each frame, before render, for timeouts to count correctly.
            if (visual.isDead(gameTime)) {
                iterator.remove();
                continue;
            }
            visual.render(minecraft, poseStack, camera, gameTime);
        }
    }

    /**
     * One beam instance: fixed origin and seeded debris, timeline state copied from the entity,
     * and a fade that, once started, never stops.
     */
    private static final class BeamVisual {
        /**
         * Length in ticks of the fade after ending starts; both isDead's removal and the alive
         * factor in render use it.
         */
        private static final int DEATH_TICKS = 130;
        /**
         * Size of the three debris arrays and the upper bound on how many debris blocks
         * renderDebrisBlocks draws.
         */
        private static final int DEBRIS_BLOCKS = 220;

        private final UUID owner;
        private final Vec3 origin;
        private final double createdGameTime;
        /**
         * Per-debris random angle offsets, fixed at construction from the owner UUID, so the
         * layout is the same every frame and on every client.
         */
        private final float[] debrisSeeds = new float[DEBRIS_BLOCKS];
        private final float[] debrisSizes = new float[DEBRIS_BLOCKS];
        /**
         * Block appearance per debris index, chosen once by pickDebrisState so no state lookups
         * happen per frame.
         */
        private final BlockState[] debrisStates = new BlockState[DEBRIS_BLOCKS];

        private int age;
        /**
         * Default used only before the first update; update replaces it and never lets it drop
         * below 1, which keeps the timeline division in render finite.
         */
        private int duration = 520;
        /**
         * Ticks since the entity was last seen; update zeroes it each frame, isDead adds one per
         * new whole tick, so it only grows once the entity stops being refreshed.
         */
        private int unseenTicks = 0;
        /**
         * Sentinel that no real tick equals, so the first isDead call always counts a tick.
         */
        private long lastUnseenTick = Long.MIN_VALUE;
        /**
         * Latch: once set by update or isDead it is never cleared, so a started fade always runs
         * to removal.
         */
        private boolean ending = false;
        private double endingStart = -1.0D;
        /**
         * Far in the past, so the first render runs the world raycast at once instead of waiting
         * three ticks.
         */
        private double clipCheckedAt = -999.0D;
        /**
         * Beam top and ground-contact heights; the constructor sets guesses, and resolveBeamClip
         * overwrites both from the world on the first render.
         */
        private double portalY;
        private double impactY;

        private BeamVisual(UUID owner, Vec3 origin, double gameTime) {
            this.owner = owner;
            // Stored as its own Vec3 instance built from the coordinates at spawn time.
            this.origin = new Vec3(origin.x, origin.y, origin.z);
            this.createdGameTime = gameTime;
            this.portalY = origin.y + 176.0D;
            this.impactY = origin.y;

            for (int i = 0; i < DEBRIS_BLOCKS; i++) {
                // Salts 40_000+i keep these values independent from other hash uses; angles fall
                // in 0..2π and sizes in 0.40..3.55 blocks.
                debrisSeeds[i] = hash(owner, 40_000 + i) * Mth.TWO_PI;
                debrisSizes[i] = 0.40F + hash(owner, 41_000 + i) * 3.15F;
                debrisStates[i] = pickDebrisState(i);
            }
        }

        private void update(FeldwayAwakeningEntity entity) {
            this.age = entity.getAwakeningAge();
            // Floor of 1 so that age / duration in render can never divide by zero, even if the
            // entity reports zero or a negative duration.
            this.duration = Math.max(1, entity.getAwakeningDuration());
            this.unseenTicks = 0;
            // The fade starts five ticks before the reported end: with duration 520, ending
            // latches when age first reaches 515 or more.
            if (age >= duration - 5 && !ending) {
                ending = true;
                Minecraft minecraft = Minecraft.getInstance();
                // Whole level tick without the partial, falling back to the creation time if no
                // level exists; later fade math subtracts this from the interpolated clock.
                endingStart = minecraft.level != null ? minecraft.level.getGameTime() : createdGameTime;
            }
        }

        private boolean isDead(double gameTime) {
            // The truncation to a whole tick makes the counter rise once per game tick at any
            // frame rate: frames at 1000.2 and 1000.7 count once together.
            if ((long) gameTime != lastUnseenTick) {
                lastUnseenTick = (long) gameTime;
                unseenTicks++;
            }
            // After more than 80 unseen ticks (out of range, dead or unloaded), the fade starts
            // from the current interpolated time.
            if (!ending && unseenTicks > 80) {
                ending = true;
                endingStart = gameTime;
            }
            if (!ending && age >= duration) {
                ending = true;
                endingStart = gameTime;
            }
            // Removed once the fade has run its full length: with endingStart 2000 the visual is
            // evicted on the first frame past 2130.
            return ending && gameTime - endingStart > DEATH_TICKS;
        }

        private void render(Minecraft minecraft, PoseStack poseStack, Vec3 camera, double gameTime) {
            // Refreshes impactY and portalY from the terrain, throttled inside resolveBeamClip,
            // before any heights are read below.
            resolveBeamClip(minecraft, gameTime);

            // Normalized progress: age 260 of duration 520 gives 0.5; ages past duration clamp to
            // 1.
            float timeline = Mth.clamp(age / (float) duration, 0.0F, 1.0F);
            // Each factor ramps 0→1 over its own window (start, width), eased by smooth; for
            // clouds, timeline 0.60 gives (0.10/0.20)=0.5, smoothed to 0.5, and 0.70 or later
            // gives 1.
            float openingClouds = smooth(Mth.clamp((timeline - 0.50F) / 0.20F, 0.0F, 1.0F));
            float irisAppear = smooth(Mth.clamp((timeline - 0.66F) / 0.11F, 0.0F, 1.0F));
            float beamEmerge = smooth(Mth.clamp((timeline - 0.715F) / 0.10F, 0.0F, 1.0F));
            // Descent uses a cubic ease-out over 0.775..0.867, so the beam tip falls fast at first
            // and slows as it nears the ground.
            float descent = pow3(Mth.clamp((timeline - 0.775F) / 0.092F, 0.0F, 1.0F));
            // Impact has the shortest window (0.862..0.896), so the ground flash arrives abruptly
            // just as descent finishes.
            float impact = smooth(Mth.clamp((timeline - 0.862F) / 0.034F, 0.0F, 1.0F));
            float dominion = smooth(Mth.clamp((timeline - 0.888F) / 0.075F, 0.0F, 1.0F));
            float coronation = smooth(Mth.clamp((timeline - 0.925F) / 0.075F, 0.0F, 1.0F));

            // During the fade every factor is scaled by alive, which goes from 1 to 0 over
            // DEATH_TICKS; halfway through, every factor except descent is halved.
            if (ending) {
                double deathAge = Math.max(0.0D, gameTime - endingStart);
                float death = Mth.clamp((float) (deathAge / DEATH_TICKS), 0.0F, 1.0F);
                float alive = 1.0F - death;
                openingClouds *= alive;
                irisAppear *= alive;
                beamEmerge *= alive;
                // Descent is raised to at least alive rather than scaled, so when a fade starts
                // early the beam drops to the ground at once and then rises back only to its own
                // timeline value as alive falls.
                descent = Math.max(descent, alive);
                impact *= alive;
                dominion *= alive;
                coronation *= alive;
            }

            // Before the clouds or the beam show, nothing is drawn and no GL state is changed; the
            // later factors all start after these two have reached 1, and during the fade they are
            // all scaled by the same alive.
            if (openingClouds <= 0.01F && beamEmerge <= 0.01F) return;

            // Animation phase measured from this visual's creation, so every spin and wave starts
            // at zero for a new beam.
            double time = gameTime - createdGameTime;
            double x = origin.x;
            double z = origin.z;
            double clipPortalY = portalY;
            // The tip slides from 2.5 below the portal down to impactY: portal 250, impact 64,
            // descent 0.5 gives 247.5 + (64 − 247.5) × 0.5 = 155.75.
            double currentY = Mth.lerp(descent, clipPortalY - 2.5D, impactY);
            // The bottom is kept at least one block under the top so beamHeight stays positive;
            // the beamHeight > 1 test below then still decides whether the column is drawn.
            double beamBottom = Math.min(currentY, clipPortalY - 1.0D);
            double beamTop = clipPortalY;
            double beamHeight = beamTop - beamBottom;

            // Additive color blending (SRC_ALPHA, ONE) makes overlapping layers brighten instead
            // of covering each other; depth test with LEQUAL lets terrain hide the effect, the
            // disabled depth mask keeps the translucent layers from hiding one another, and
            // disabled culling shows the inside faces of cylinders and spheres.
            RenderSystem.enableBlend();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.disableCull();
            RenderSystem.depthMask(false);
            RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO
            );
            // The position-color shader matches the POSITION_COLOR vertex format that every buffer
            // in this class uses.
            RenderSystem.setShader(GameRenderer::getPositionColorShader);

            poseStack.pushPose();
            // Vertices are passed in world coordinates, so the camera position is subtracted here
            // once to make them camera-relative.
            poseStack.translate(-camera.x, -camera.y, -camera.z);
            // The same matrix goes to every volume draw until popPose; debris is drawn after the
            // pop because renderBlock applies its own camera offset.
            Matrix4f matrix = poseStack.last().pose();

            // Clouds hang 11 blocks above the beam top and the iris 1.2 above it, so both sit over
            // the column's upper end.
            renderPortalCloudVolume(matrix, x, beamTop + 11.0D, z, time, openingClouds, irisAppear, dominion);
            renderPortalIrisVolume(matrix, x, beamTop + 1.2D, z, time, openingClouds, irisAppear, beamEmerge, dominion);

            // The column effects are skipped until the beam has visibly emerged and has more than
            // one block of height to span.
            if (beamEmerge > 0.01F && beamHeight > 1.0D) {
                renderSmoothBeamVolume(matrix, x, beamBottom, z, beamHeight, time, beamEmerge, descent, dominion, coronation);
                renderBeamHotCore(matrix, x, beamBottom, z, beamHeight, time, beamEmerge, descent, coronation);
                renderBeamAccretionRibbons(matrix, x, beamBottom, z, beamHeight, time, beamEmerge, descent, dominion, coronation);
                renderBeamHeadOrb(matrix, x, beamBottom, z, time, beamEmerge, descent, dominion, coronation);
                renderCleanLightningThreads(matrix, x, beamBottom, z, beamHeight, time, beamEmerge, descent, dominion, coronation);
                renderFallingHolyDust(matrix, x, beamBottom, z, beamTop, time, beamEmerge, descent, coronation);
            }

            // Ground effects are drawn at impactY with small lifts (0.2–2 blocks) so the flat
            // rings and ground threads sit just above the surface.
            if (impact > 0.01F) {
                renderImpactBloomSphere(matrix, x, impactY + 2.0D, z, time, impact, dominion, coronation);
                renderImpactDomeVolume(matrix, x, impactY, z, time, impact, dominion, coronation);
                renderPressureRingVolume(matrix, x, impactY + 0.2D, z, time, impact, dominion, coronation);
                renderImpactAccretionBands(matrix, x, impactY + 2.0D, z, time, impact, dominion, coronation);
                renderGroundEnergyCrawl(matrix, x, impactY + 0.25D, z, time, impact, dominion, coronation);
            }

            // Popped before debris so the camera translation is not applied twice to the block
            // poses.
            poseStack.popPose();

            if (impact > 0.01F) {
                renderDebrisBlocks(minecraft, poseStack, camera, x, impactY, z, time, impact, dominion, coronation);
            }

            // Restores depth writes, back-face culling and the default blend function changed
            // above, so later world rendering is not drawn additively.
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        }

        private void resolveBeamClip(Minecraft minecraft, double gameTime) {
            if (minecraft.level == null) return;
            // The raycast runs at most once per three game ticks; the heights from the last check
            // are reused in between.
            if (gameTime - clipCheckedAt < 3.0D) return;
            clipCheckedAt = gameTime;

            Level level = minecraft.level;
            // The ray spans the column from 3 below the build limit to 2 above the world floor,
            // straight down at the origin's x and z.
            double topStart = level.getMaxBuildHeight() - 3.0D;
            double bottomEnd = level.getMinBuildHeight() + 2.0D;

            // COLLIDER with Fluid.NONE finds the highest block with a collision shape, so the beam
            // passes through water and through blocks without one down to the solid floor.
            BlockHitResult hit = level.clip(new ClipContext(
                new Vec3(origin.x, topStart, origin.z),
                new Vec3(origin.x, bottomEnd, origin.z),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                CollisionContext.empty()
            ));

            if (hit.getType() == HitResult.Type.BLOCK) {
                // The impact sits 0.1 above the hit surface so ground effects do not z-fight the
                // block top.
                impactY = hit.getLocation().y + 0.10D;
                // The portal is at least 90 above the impact and 140 above the origin, capped 5
                // under the build limit: origin 64 and hit at 63 give max(153.1, 204) = 204, well
                // under a 315 cap.
                double clipAwareTop = Math.min(topStart - 2.0D, Math.max(impactY + 90.0D, origin.y + 140.0D));
                portalY = clipAwareTop;
            } else {
                impactY = origin.y;
                portalY = Math.min(topStart - 2.0D, origin.y + 176.0D);
            }

            // A 50-block minimum gap wins over the build-limit cap, so impactY + 50 can lie above
            // the cap in a low, tall-floored column.
            if (portalY < impactY + 50.0D) portalY = impactY + 50.0D;
        }

        /**
         * Four layers of the portal cloud; the purple sphere and inner ring also scale by
         * irisAppear, so only the pale haze and outer ring show before the iris opens.
         */
        private void renderPortalCloudVolume(Matrix4f matrix, double x, double y, double z, double time, float openingClouds, float irisAppear, float dominion) {
            float a = openingClouds;
            if (a <= 0.01F) return;

            // Wide flat ellipsoid (radius 42–66, height 7) with a slow spin; its low alpha keeps
            // it as background haze.
            renderGlowSphere(matrix, x, y, z,
                42.0F + 18.0F * a + 6.0F * dominion, 7.0F,
                238, 232, 255,
                0.045F * a,
                10, 56,
                time * 0.012D);

            // The purple inner sphere sinks up to 5 blocks as the iris appears and spins opposite
            // to the outer haze.
            renderGlowSphere(matrix, x, y - irisAppear * 5.0D, z,
                34.0F + 18.0F * irisAppear + 5.0F * dominion, 4.8F,
                120, 42, 255,
                0.060F * a * irisAppear,
                9, 54,
                -time * 0.018D);

            renderFlatRingVolume(matrix, x, y + 1.0D, z,
                18.0D + 8.0D * irisAppear, 52.0D + 22.0D * irisAppear, 2.4D,
                time * 0.032D,
                255, 246, 210,
                0.135F * a * irisAppear,
                96);

            renderFlatRingVolume(matrix, x, y + 3.0D, z,
                28.0D + 10.0D * irisAppear, 72.0D + 26.0D * irisAppear, 2.0D,
                -time * 0.022D,
                120, 42, 255,
                0.075F * a,
                96);
        }

        /**
         * 24 rotating blade pairs forming an opening aperture beneath the clouds; brightness adds
         * up as the iris, beam and dominion progress.
         */
        private void renderPortalIrisVolume(Matrix4f matrix, double x, double y, double z, double time, float openingClouds, float irisAppear, float beamEmerge, float dominion) {
            float a = openingClouds;
            if (a <= 0.01F) return;

            int segments = 24;
            // All 48 blades go into one buffer and one draw call.
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            float alpha = (0.11F + irisAppear * 0.20F + beamEmerge * 0.16F + dominion * 0.08F) * a;

            for (int i = 0; i < segments; i++) {
                // Fixed per-blade length jitter (salts 8500+i) so blades differ but stay stable
                // across frames.
                float blend = hash(owner, 8500 + i);
                double angle0 = Mth.TWO_PI * i / segments + time * 0.036D;
                // Blade angular width breathes between 0.10 and 0.26 radians.
                double angle1 = angle0 + 0.18D + Math.sin(time * 0.080D + i) * 0.08D;
                double inner = 5.0D + irisAppear * 4.0D;
                double outer = 25.0D + irisAppear * 21.0D + dominion * 8.0D + blend * 4.0D;
                // A bright blade bobbing up to 0.45 blocks, then a dimmer purple echo 0.35 up,
                // shortened and rotated 0.08 rad so it peeks out behind.
                addIrisBlade(buffer, matrix, x, y + Math.sin(time * 0.04D + i) * 0.45D, z, inner, outer, angle0, angle1, 255, 246, 210, alpha);
                addIrisBlade(buffer, matrix, x, y + 0.35D, z, inner * 0.7D, outer * 0.78D, angle0 + 0.08D, angle1 + 0.08D, 118, 38, 255, alpha * 0.42F);
            }

            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        /**
         * Three nested translucent cylinders (pale outer, pale middle, purple inner) with
         * different spins and twists, giving a soft layered column.
         */
        private void renderSmoothBeamVolume(Matrix4f matrix, double x, double y, double z, double height, double time, float beamEmerge, float descent, float dominion, float coronation) {
            // Pulse between 0 and 1 that adds up to 2 blocks to the radius.
            float surge = 0.5F + 0.5F * Mth.sin((float) time * 0.22F);
            // Radius grows with every phase: full emergence and descent with dominion and
            // coronation at 0 and surge 0.5 give 10 + 15 + 15.5 + 1 = 41.5.
            float radius = 10.0F + beamEmerge * 15.0F + descent * 15.5F + dominion * 7.0F + coronation * 8.5F + surge * 2.0F;
            renderBeamCylinder(matrix, x, y, z, height, radius * 1.35F, 255, 248, 218, 0.050F + beamEmerge * 0.075F + descent * 0.090F + dominion * 0.040F, 96, 18, time * 0.010D, 0.035D);
            renderBeamCylinder(matrix, x, y, z, height, radius * 0.92F, 255, 250, 226, 0.110F + beamEmerge * 0.095F + descent * 0.090F + coronation * 0.040F, 88, 16, -time * 0.018D, 0.055D);
            renderBeamCylinder(matrix, x, y, z, height, radius * 0.55F, 118, 34, 255, 0.055F + descent * 0.065F + dominion * 0.040F, 76, 14, time * 0.026D, 0.075D);
        }

        /**
         * Two thin, near-opaque cylinders inside the volume, giving the column a bright white-gold
         * center.
         */
        private void renderBeamHotCore(Matrix4f matrix, double x, double y, double z, double height, double time, float beamEmerge, float descent, float coronation) {
            float core = 3.0F + beamEmerge * 4.0F + descent * 5.2F + coronation * 4.0F;
            renderBeamCylinder(matrix, x, y, z, height, core, 255, 255, 255, 0.340F + descent * 0.280F + coronation * 0.140F, 72, 12, -time * 0.055D, 0.025D);
            renderBeamCylinder(matrix, x, y, z, height, core * 0.46F, 255, 250, 210, 0.420F + descent * 0.280F, 64, 10, time * 0.084D, 0.018D);
        }

        private void renderBeamHeadOrb(Matrix4f matrix, double x, double y, double z, double time, float beamEmerge, float descent, float dominion, float coronation) {
            // The product makes the head orb appear only once the beam has emerged and started
            // falling; 0.5 × 0.5 gives 0.25.
            float head = beamEmerge * descent;
            if (head <= 0.01F) return;
            float radius = 18.0F + head * 24.0F + dominion * 10.0F + coronation * 7.0F;
            renderGlowSphere(matrix, x, y + 2.0D, z,
                radius, radius * 0.42F,
                255, 250, 225,
                0.230F * head + 0.120F * dominion,
                9, 48,
                time * 0.050D);
            renderGlowSphere(matrix, x, y + 2.0D, z,
                radius * 0.62F, radius * 0.70F,
                120, 34, 255,
                0.100F * head + 0.070F * dominion,
                8, 42,
                -time * 0.060D);
        }

        /**
         * Eight spiral bands of 36 segments each wind up the column in alternating directions,
         * with pale and purple bands interleaved.
         */
        private void renderBeamAccretionRibbons(Matrix4f matrix, double x, double y, double z, double height, double time, float beamEmerge, float descent, float dominion, float coronation) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            // Tracks whether any quad was added; the single draw at the end runs only then,
            // because buildOrThrow fails on an empty buffer.
            boolean drawn = false;
            int bands = 8;
            for (int band = 0; band < bands; band++) {
                // Band position 0..1: band 0 gives 0 and band 7 gives 1, widening, enlarging and
                // dimming the outer bands.
                float layerBlend = band / (float) Math.max(1, bands - 1);
                double baseRadius = 8.0D + layerBlend * 23.0D + descent * 8.0D + dominion * 4.0D;
                float width = 0.90F + layerBlend * 1.20F + coronation * 0.75F;
                // Outer bands fade to 52% of the innermost band's alpha.
                float alpha = (0.045F + descent * 0.050F + dominion * 0.020F) * beamEmerge * (1.0F - layerBlend * 0.48F);
                int spiralSegments = 36;
                // Each band starts at a different angle (1.31 rad apart); even bands turn one way
                // and odd bands the other.
                double offset = band * 1.31D + time * (0.022D + layerBlend * 0.026D) * (band % 2 == 0 ? 1.0D : -1.0D);
                for (int i = 0; i < spiralSegments; i++) {
                    double p0 = i / (double) spiralSegments;
                    double p1 = (i + 1) / (double) spiralSegments;
                    double y0 = y + height * p0;
                    double y1 = y + height * p1;
                    // A band makes 0.75 of a turn over the beam height, growing to 1.17 turns at
                    // full coronation.
                    double a0 = offset + p0 * Mth.TWO_PI * (0.75D + coronation * 0.42D);
                    double a1 = offset + p1 * Mth.TWO_PI * (0.75D + coronation * 0.42D);
                    // Radius ripples by ±1.8 blocks (±3.2 at full dominion) along the band and
                    // over time.
                    double r0 = baseRadius + Math.sin(time * 0.11D + band * 2.0D + i * 0.35D) * (1.8D + dominion * 1.4D);
                    double r1 = baseRadius + Math.sin(time * 0.11D + band * 2.0D + (i + 1) * 0.35D) * (1.8D + dominion * 1.4D);
                    drawn |= addRibbonSegment(buffer, matrix,
                        x + Math.cos(a0) * r0, y0, z + Math.sin(a0) * r0,
                        x + Math.cos(a1) * r1, y1, z + Math.sin(a1) * r1,
                        width,
                        band % 2 == 0 ? 255 : 122,
                        band % 2 == 0 ? 238 : 42,
                        band % 2 == 0 ? 190 : 255,
                        alpha);
                }
            }
            if (drawn) BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        /**
         * Four jittering threads of seven segments each spiral up the column, each drawn three
         * times along the same path: a wide dark underlay, a purple body and a thin bright core.
         */
        private void renderCleanLightningThreads(Matrix4f matrix, double x, double y, double z, double height, double time, float beamEmerge, float descent, float dominion, float coronation) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drawn = false;
            int strands = 4;
            int segments = 7;
            // Shared intensity that drives both thread width and alpha; it stays 0 until the beam
            // emerges.
            float energy = beamEmerge * (0.22F + descent * 0.32F + dominion * 0.18F + coronation * 0.12F);
            for (int strand = 0; strand < strands; strand++) {
                float blend = hash(owner, 12_000 + strand);
                // Per-strand start angle from the owner hash, drifting slowly, with even and odd
                // strands turning opposite ways.
                double seedAngle = blend * Mth.TWO_PI + time * (0.026D + blend * 0.020D) * (strand % 2 == 0 ? 1.0D : -1.0D);
                double radius = 13.0D + hash(owner, 12_100 + strand) * 10.0D + descent * 4.0D;
                double tremble = time * (0.70D + blend * 0.45D) + strand * 4.0D;
                for (int i = 0; i < segments; i++) {
                    double p0 = i / (double) segments;
                    double p1 = (i + 1) / (double) segments;
                    // The jag both pushes the thread in and out by about a block and nudges its
                    // angle slightly, so the threads flicker without leaving the column.
                    double jag0 = Math.sin(tremble + i * 1.40D) * (1.0D + dominion);
                    double jag1 = Math.sin(tremble + (i + 1) * 1.40D) * (1.0D + dominion);
                    double a0 = seedAngle + p0 * Mth.TWO_PI * (1.05D + coronation * 0.45D) + jag0 * 0.020D;
                    double a1 = seedAngle + p1 * Mth.TWO_PI * (1.05D + coronation * 0.45D) + jag1 * 0.020D;
                    double y0 = y + height * p0;
                    double y1 = y + height * p1;
                    float w = 0.16F + energy * 0.28F;
                    drawn |= addRibbonSegment(buffer, matrix,
                        x + Math.cos(a0) * (radius + jag0), y0, z + Math.sin(a0) * (radius + jag0),
                        x + Math.cos(a1) * (radius + jag1), y1, z + Math.sin(a1) * (radius + jag1),
                        w * 1.70F, 14, 0, 34, 0.160F * energy);
                    drawn |= addRibbonSegment(buffer, matrix,
                        x + Math.cos(a0) * (radius + jag0), y0, z + Math.sin(a0) * (radius + jag0),
                        x + Math.cos(a1) * (radius + jag1), y1, z + Math.sin(a1) * (radius + jag1),
                        w, 150, 44, 255, 0.360F * energy);
                    drawn |= addRibbonSegment(buffer, matrix,
                        x + Math.cos(a0) * (radius + jag0), y0, z + Math.sin(a0) * (radius + jag0),
                        x + Math.cos(a1) * (radius + jag1), y1, z + Math.sin(a1) * (radius + jag1),
                        w * 0.34F, 245, 225, 255, 0.340F * energy);
                }
            }
            if (drawn) BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        /**
         * 95 pale streaks rain down in a wide ring (radius 28–150) around the column, each looping
         * from the beam top to its bottom.
         */
        private void renderFallingHolyDust(Matrix4f matrix, double x, double y, double z, double topY, double time, float beamEmerge, float descent, float coronation) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            int count = 95;
            // The fall span never drops below 16 blocks, so the modulo below stays well-behaved on
            // a short beam.
            double fallHeight = Math.max(16.0D, topY - y);
            for (int i = 0; i < count; i++) {
                float seed = hash(owner, 17_000 + i);
                float seed2 = hash(owner, 18_000 + i);
                double angle = seed * Mth.TWO_PI + time * (0.0045D + seed2 * 0.0090D);
                double radius = 28.0D + seed2 * 100.0D + coronation * 22.0D;
                // The modulo wraps each streak back to the top; i × 7.3 staggers them: with
                // fallHeight 100, time 50 and seed 0, streak 2 has drop (87.5 + 14.6) % 100 = 2.1,
                // just under the top.
                double drop = ((time * (1.75D + seed * 2.55D) + i * 7.3D) % fallHeight);
                double px = x + Math.cos(angle) * radius;
                double pz = z + Math.sin(angle) * radius;
                double py = topY - drop;
                // Streaks outside the beam's height range (possible when the beam is under 16
                // blocks) are skipped.
                if (py < y || py > topY + 2.0D) continue;
                float len = 5.0F + seed * 13.0F + coronation * 10.0F;
                float size = 0.10F + seed2 * 0.18F;
                // Alpha needs both emergence and descent, so dust only falls once the beam has
                // started down.
                float alpha = (0.110F + seed * 0.160F + coronation * 0.070F) * beamEmerge * descent;
                addFallingStreak(buffer, matrix, px, py, pz, len, size, (float) angle, 255, 246, 194, alpha);
            }
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        /**
         * Two glowing ellipsoids centered 2 blocks above the impact point: a wide pale flash and a
         * taller purple core turning the opposite way.
         */
        private void renderImpactBloomSphere(Matrix4f matrix, double x, double y, double z, double time, float impact, float dominion, float coronation) {
            float radius = 22.0F + impact * 42.0F + dominion * 24.0F + coronation * 16.0F;
            renderGlowSphere(matrix, x, y, z,
                radius, radius * 0.34F,
                255, 250, 225,
                0.260F * impact + 0.120F * dominion,
                10, 64,
                time * 0.05D);
            renderGlowSphere(matrix, x, y + 0.5D, z,
                radius * 0.70F, radius * 0.64F,
                124, 38, 255,
                0.120F * impact + 0.080F * coronation,
                9, 56,
                -time * 0.06D);
        }

        /**
         * Hemispherical shell over the impact point: 13 latitude bands from the apex down toward
         * the ground, 72 slices each, growing with impact, dominion and coronation.
         */
        private void renderImpactDomeVolume(Matrix4f matrix, double x, double y, double z, double time, float impact, float dominion, float coronation) {
            int latitudes = 13;
            int longitudes = 72;
            double baseRadius = 14.0D + impact * 58.0D + dominion * 38.0D + coronation * 28.0D;
            double domeHeight = 8.0D + impact * 34.0D + dominion * 24.0D + coronation * 14.0D;
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (int lat = 0; lat < latitudes; lat++) {
                double p0 = lat / (double) latitudes;
                double p1 = (lat + 1) / (double) latitudes;
                double a0 = p0 * 1.5707963705062866D;
                double a1 = p1 * 1.5707963705062866D;
                // At latitude 0 the sine gives radius 0 and the cosine puts y at y + domeHeight,
                // so the first band closes at the apex and later bands widen toward the base.
                double r0 = Math.sin(a0) * baseRadius;
                double r1 = Math.sin(a1) * baseRadius;
                double y0 = y + Math.cos(a0) * domeHeight;
                double y1 = y + Math.cos(a1) * domeHeight;
                // Bands get fainter toward the base: the top band keeps full alpha, the last (p0 =
                // 12/13) keeps about 43%.
                float alpha = (0.090F + impact * 0.165F + dominion * 0.075F + coronation * 0.050F) * (float) (1.0D - p0 * 0.62D);
                for (int lon = 0; lon < longitudes; lon++) {
                    // Small angular wobble varying with time, latitude and longitude, which makes
                    // the shell look rippled.
                    double wobble = Math.sin(time * 0.07D + lat * 0.55D + lon * 0.20D) * 0.045D;
                    double ang0 = Mth.TWO_PI * lon / longitudes + time * 0.04D + wobble;
                    double ang1 = Mth.TWO_PI * (lon + 1) / longitudes + time * 0.04D + wobble;
                    // Latitude bands alternate pale and purple.
                    int red = lat % 2 == 0 ? 255 : 124;
                    int green = lat % 2 == 0 ? 242 : 42;
                    int blue = lat % 2 == 0 ? 210 : 255;
                    addShellQuad(buffer, matrix, x, z, y0, y1, r0, r1, ang0, ang1, red, green, blue, alpha);
                }
            }
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        /**
         * Four stacked wavy rings spreading outward from the impact, each 8 blocks wider and 0.55
         * higher than the last, with colors alternating.
         */
        private void renderPressureRingVolume(Matrix4f matrix, double x, double y, double z, double time, float impact, float dominion, float coronation) {
            for (int layer = 0; layer < 4; layer++) {
                double radius = 18.0D + impact * 48.0D + dominion * 30.0D + layer * 8.0D;
                double outer = radius + 10.0D + coronation * 6.0D;
                // Each layer is 18% fainter: layer 3 keeps 46% of layer 0's alpha.
                float alpha = (0.085F + impact * 0.130F + dominion * 0.055F) * (1.0F - layer * 0.18F);
                // The thickness argument sets the wave height, 4 + 10 × impact minus one block per
                // layer.
                renderFlatRingVolume(matrix, x, y + layer * 0.55D, z,
                    radius, outer,
                    4.0D + impact * 10.0D - layer,
                    time * (0.034D + layer * 0.005D),
                    layer % 2 == 0 ? 255 : 122,
                    layer % 2 == 0 ? 238 : 42,
                    layer % 2 == 0 ? 190 : 255,
                    alpha,
                    108);
            }
        }

        /**
         * Nine concentric spinning rings at staggered heights inside the dome, with radii from 20%
         * to about 94% of a dome-sized radius.
         */
        private void renderImpactAccretionBands(Matrix4f matrix, double x, double y, double z, double time, float impact, float dominion, float coronation) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drawn = false;
            int rings = 9;
            for (int ring = 0; ring < rings; ring++) {
                int arcSegments = 82;
                double domeRadius = 18.0D + impact * 58.0D + dominion * 30.0D + coronation * 20.0D;
                double radius = domeRadius * (0.20D + ring * 0.092D);
                // Ring heights combine a sine over ring index and impact with a steady 1.85-block
                // climb per ring, so the bands stack unevenly.
                double height = y + 2.5D + Math.sin(ring * 0.65D + impact * 2.1D) * (9.0D + dominion * 6.0D) + ring * 1.85D;
                double phase = time * (0.074D + ring * 0.006D) * (ring % 2 == 0 ? 1.0D : -1.0D);
                float width = 0.52F + impact * 0.90F + coronation * 0.44F;
                // Outer rings fade: ring 8 keeps 1 − 0.68 = 32% of ring 0's alpha.
                float alpha = (0.095F + impact * 0.120F + coronation * 0.055F) * (1.0F - ring * 0.085F);
                for (int i = 0; i < arcSegments; i++) {
                    double a0 = Mth.TWO_PI * i / arcSegments + phase;
                    double a1 = Mth.TWO_PI * (i + 1) / arcSegments + phase;
                    drawn |= addRingSegment(buffer, matrix, x, height, z, radius, width, a0, a1,
                        ring % 2 == 0 ? 255 : 128,
                        ring % 2 == 0 ? 238 : 45,
                        ring % 2 == 0 ? 190 : 255,
                        alpha);
                }
            }
            if (drawn) BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        /**
         * Seven jagged ground threads crawl outward from the impact, each a chain of five segments
         * drawn three times, as dark, purple and bright.
         */
        private void renderGroundEnergyCrawl(Matrix4f matrix, double x, double y, double z, double time, float impact, float dominion, float coronation) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean drawn = false;
            int strands = 7;
            for (int strand = 0; strand < strands; strand++) {
                float blend = hash(owner, 23_000 + strand);
                // Each strand points along a fixed per-owner angle that rotates very slowly.
                double angle = blend * Mth.TWO_PI + time * 0.010D;
                double length = 32.0D + blend * 72.0D + impact * 30.0D + dominion * 22.0D;
                int segments = 5;
                double px = x + Math.cos(angle) * 9.0D;
                double pz = z + Math.sin(angle) * 9.0D;
                double py = y + 0.45D;
                // Counting starts at 1 because the starting point is already in px/py/pz; each new
                // node becomes the next segment's start.
                for (int i = 1; i <= segments; i++) {
                    double p = i / (double) segments;
                    // The jag grows from the center outward, so threads are straighter near the
                    // impact and more erratic at their tips.
                    double jag = Math.sin(time * 0.90D + strand * 3.0D + i * 2.0D) * (1.1D + p * 4.0D);
                    double anglePart = angle + jag * 0.022D;
                    // Node distance is measured from the center: with length 40 the first node is
                    // 8 blocks out, compared with the 9-block start.
                    double nx = x + Math.cos(anglePart) * length * p;
                    double nz = z + Math.sin(anglePart) * length * p;
                    double ny = y + 0.55D + Math.sin(time * 0.08D + i + strand) * 0.45D + p * 0.55D;
                    drawn |= addRibbonSegment(buffer, matrix, px, py, pz, nx, ny, nz, 0.36F + impact * 0.28F, 18, 0, 38, 0.180F * impact);
                    drawn |= addRibbonSegment(buffer, matrix, px, py, pz, nx, ny, nz, 0.15F + impact * 0.15F, 145, 44, 255, 0.350F * impact);
                    drawn |= addRibbonSegment(buffer, matrix, px, py, pz, nx, ny, nz, 0.06F + impact * 0.07F, 255, 240, 255, 0.260F * impact);
                    px = nx;
                    py = ny;
                    pz = nz;
                }
            }
            if (drawn) BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        /**
         * Spinning full-bright blocks thrown up and outward from the impact, drawn through the
         * block renderer's shared buffer source rather than the quad buffers.
         */
        private void renderDebrisBlocks(Minecraft minecraft, PoseStack poseStack, Vec3 camera, double x, double y, double z, double time, float impact, float dominion, float coronation) {
            MultiBufferSource.BufferSource buffer = minecraft.renderBuffers().bufferSource();
            // Debris count grows with impact: 70 at the start, 145 at impact 0.5, and all 220 at
            // impact 1.
            int visible = Math.min(DEBRIS_BLOCKS, 70 + (int) (impact * 150.0F));
            for (int i = 0; i < visible; i++) {
                float seed = debrisSeeds[i];
                float seed2 = hash(owner, 50_000 + i);
                double angle = seed + i * 0.21D + dominion * 0.25D;
                // Squaring makes the outward throw slow at first and fast as impact completes.
                double storm = impact * impact;
                double outward = (10.0D + seed2 * 84.0D) * storm + dominion * (12.0D + seed2 * 34.0D);
                // The sine of storm × π lifts blocks up and brings them back to zero at full
                // impact; coronation adds a separate lift that stays.
                double lift = Math.sin(storm * Math.PI) * (12.0D + seed2 * 52.0D) + coronation * (8.0D + seed2 * 22.0D);
                double px = x + Math.cos(angle) * outward;
                double pz = z + Math.sin(angle) * outward;
                double py = y + 0.8D + lift - impact * impact * seed2 * 14.0D;
                float spin = (float) (time * (0.08D + seed2 * 0.13D));
                float rotY = seed + spin;
                float rotX = seed * 0.70F + spin * 0.80F;
                float rotZ = seed * 1.30F - spin;
                // Scale runs from 32% to 126% of each block's seeded size as impact goes from 0 to
                // 1.
                float size = debrisSizes[i] * (0.32F + impact * 0.94F);
                renderBlock(minecraft, poseStack, buffer, camera, debrisStates[i], px, py, pz, rotY, rotX, rotZ, size);
            }
            // Flushes the buffered blocks so they are drawn now, before render restores GL state.
            buffer.endBatch();
        }

        /**
         * Draws a column of layers × slices quads; the radius bulges from 92% at both ends to 100%
         * midway, spin offsets every slice, and twist rotates the upper edge of each layer further
         * around.
         */
        private static void renderBeamCylinder(Matrix4f matrix, double cx, double y, double cz, double height, float radius, int red, int green, int blue, float alpha, int slices, int layers, double spin, double twist) {
            // Negligible alpha skips the draw entirely.
            if (alpha <= 0.0005F) return;
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (int layer = 0; layer < layers; layer++) {
                double p0 = layer / (double) layers;
                double p1 = (layer + 1) / (double) layers;
                double y0 = y + height * p0;
                double y1 = y + height * p1;
                double pinch = 0.92D + Math.sin(p0 * Math.PI) * 0.08D;
                double r0 = radius * pinch;
                double pinch1 = 0.92D + Math.sin(p1 * Math.PI) * 0.08D;
                double r1 = radius * pinch1;
                for (int slice = 0; slice < slices; slice++) {
                    // The twist adds p × 2π × twist: with twist 0.035 the top of the column is
                    // rotated 0.035 of a turn (about 12.6°) from its base.
                    double a0 = slice / (double) slices * Mth.TWO_PI + spin + p0 * Mth.TWO_PI * twist;
                    double a1 = (slice + 1) / (double) slices * Mth.TWO_PI + spin + p1 * Mth.TWO_PI * twist;
                    addBeamCylinderVertex(buffer, matrix, cx, cz, y0, r0, a0, red, green, blue, alpha, slice / (double) slices, p0);
                    addBeamCylinderVertex(buffer, matrix, cx, cz, y1, r1, a0, red, green, blue, alpha, slice / (double) slices, p1);
                    addBeamCylinderVertex(buffer, matrix, cx, cz, y1, r1, a1, red, green, blue, alpha, (slice + 1) / (double) slices, p1);
                    addBeamCylinderVertex(buffer, matrix, cx, cz, y0, r0, a1, red, green, blue, alpha, (slice + 1) / (double) slices, p0);
                }
            }
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        /**
         * Alpha is modulated per vertex into nine vertical streaks around the column and dimmed to
         * 76% at the ends, giving the column ridges and soft caps.
         */
        private static void addBeamCylinderVertex(BufferBuilder buffer, Matrix4f matrix, double cx, double cz, double y, double radius, double angle, int red, int green, int blue, float alpha, double around, double up) {
            double verticalPulse = 0.5D + 0.5D * Math.sin(around * Mth.TWO_PI * 9.0D + up * 8.0D + angle * 1.7D);
            // Streak brightness factor between 0.58 and 1.0.
            double radiusPulse = 0.58D + 0.42D * verticalPulse;
            float edgeAlpha = (float) (alpha * radiusPulse * (0.76D + Math.sin(up * Math.PI) * 0.24D));
            float px = (float) (cx + Math.cos(angle) * radius);
            float pz = (float) (cz + Math.sin(angle) * radius);
            buffer.addVertex(matrix, px, (float) y, pz).setColor(red, green, blue, alpha(edgeAlpha));
        }

        /**
         * Draws an ellipsoid with horizontal radius radiusX and vertical radius radiusY as
         * latitude × longitude quads; phase both spins it and shifts its shimmer.
         */
        private static void renderGlowSphere(Matrix4f matrix, double cx, double cy, double cz, float radiusX, float radiusY, int red, int green, int blue, float alpha, int latitudes, int longitudes, double phase) {
            if (alpha <= 0.0005F) return;
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (int lat = 0; lat < latitudes; lat++) {
                double p0 = lat / (double) latitudes;
                double p1 = (lat + 1) / (double) latitudes;
                // Latitude sweeps from the bottom pole to the top pole as p goes from 0 to 1.
                double a0 = -1.5707963705062866D + Math.PI * p0;
                double a1 = -1.5707963705062866D + Math.PI * p1;
                for (int lon = 0; lon < longitudes; lon++) {
                    double b0 = Mth.TWO_PI * (lon / (double) longitudes) + phase;
                    double b1 = Mth.TWO_PI * ((lon + 1) / (double) longitudes) + phase;
                    addGlowSphereVertex(buffer, matrix, cx, cy, cz, radiusX, radiusY, b0, a0, red, green, blue, alpha, phase);
                    addGlowSphereVertex(buffer, matrix, cx, cy, cz, radiusX, radiusY, b0, a1, red, green, blue, alpha, phase);
                    addGlowSphereVertex(buffer, matrix, cx, cy, cz, radiusX, radiusY, b1, a1, red, green, blue, alpha, phase);
                    addGlowSphereVertex(buffer, matrix, cx, cy, cz, radiusX, radiusY, b1, a0, red, green, blue, alpha, phase);
                }
            }
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        private static void addGlowSphereVertex(BufferBuilder buffer, Matrix4f matrix, double cx, double cy, double cz, float radiusX, float radiusY, double theta, double phi, int red, int green, int blue, float alpha, double phase) {
            float px = (float) (Math.cos(phi) * Math.cos(theta)) * radiusX;
            float py = (float) (Math.sin(phi)) * radiusY;
            float pz = (float) (Math.cos(phi) * Math.sin(theta)) * radiusX;
            // Horizontal distance from the axis over radiusX, which is 1 at the equator and 0 at
            // the poles; squaring it in alphaOut makes the poles vanish and the middle glow.
            float edge = Mth.clamp(((float) Math.sqrt(px * px + pz * pz)) / Math.max(0.001F, radiusX), 0.0F, 1.0F);
            // Shimmer factor between 0.24 and 1.0, shifting with the phase.
            float wave = 0.62F + 0.38F * (float) Math.sin(theta * 9.0D + phi * 5.0D + phase * 8.0D);
            float alphaOut = alpha * edge * edge * wave;
            buffer.addVertex(matrix, (float) cx + px, (float) cy + py, (float) cz + pz).setColor(red, green, blue, alpha(alphaOut));
        }

        /**
         * Draws a flat annulus whose height undulates in five lobes of amplitude thickness; the
         * inner edge has full alpha and the outer edge 16%, so it fades outward.
         */
        private static void renderFlatRingVolume(Matrix4f matrix, double cx, double y, double cz, double innerRadius, double outerRadius, double thickness, double phase, int red, int green, int blue, float alpha, int steps) {
            if (alpha <= 0.0005F) return;
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (int i = 0; i < steps; i++) {
                double a0 = i / (double) steps * Mth.TWO_PI + phase;
                double a1 = (i + 1) / (double) steps * Mth.TWO_PI + phase;
                double waveA0 = Math.sin(a0 * 5.0D + phase * 3.0D) * thickness;
                double waveA1 = Math.sin(a1 * 5.0D + phase * 3.0D) * thickness;
                addRingVolumeVertex(buffer, matrix, cx, y + waveA0, cz, innerRadius, a0, red, green, blue, alpha);
                addRingVolumeVertex(buffer, matrix, cx, y + waveA1, cz, innerRadius, a1, red, green, blue, alpha);
                addRingVolumeVertex(buffer, matrix, cx, y + waveA1, cz, outerRadius, a1, red, green, blue, alpha * 0.16F);
                addRingVolumeVertex(buffer, matrix, cx, y + waveA0, cz, outerRadius, a0, red, green, blue, alpha * 0.16F);
            }
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        private static void addRingVolumeVertex(BufferBuilder buffer, Matrix4f matrix, double cx, double y, double cz, double radius, double angle, int red, int green, int blue, float alpha) {
            buffer.addVertex(matrix, (float) (cx + Math.cos(angle) * radius), (float) y, (float) (cz + Math.sin(angle) * radius))
                .setColor(red, green, blue, alpha(alpha));
        }

        /**
         * Draws one flat ribbon quad between two points, widened sideways and returns whether it
         * emitted anything; one edge is transparent and the other opaque, giving a soft-edged
         * gradient.
         */
        private static boolean addRibbonSegment(BufferBuilder buffer, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, float width, int red, int green, int blue, float alpha) {
            if (alpha <= 0.0005F) return false;
            Vec3 dir = new Vec3(x2 - x1, y2 - y1, z2 - z1);
            // Crossing with the up axis gives a horizontal side vector (−dz, 0, dx); a vertical
            // segment would give zero, so it falls back to the x axis.
            Vec3 side = dir.cross(new Vec3(0.0D, 1.0D, 0.0D));
            if (side.lengthSqr() < 0.0001D) side = new Vec3(1.0D, 0.0D, 0.0D);
            else side = side.normalize();
            side = side.scale(width);
            int a = alpha(alpha);
            buffer.addVertex(matrix, (float) (x1 - side.x), (float) y1, (float) (z1 - side.z)).setColor(red, green, blue, 0);
            buffer.addVertex(matrix, (float) (x1 + side.x), (float) y1, (float) (z1 + side.z)).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) (x2 + side.x), (float) y2, (float) (z2 + side.z)).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) (x2 - side.x), (float) y2, (float) (z2 - side.z)).setColor(red, green, blue, 0);
            return true;
        }

        /**
         * Vertical streak quad: transparent at its lower end and at full alpha at y, so it reads
         * as a bright head with a fading trail; its width runs along the given angle.
         */
        private static void addFallingStreak(BufferBuilder buffer, Matrix4f matrix, double cx, double y, double cz, float length, float width, float angle, int red, int green, int blue, float alpha) {
            double dx = Math.cos(angle) * width;
            double dz = Math.sin(angle) * width;
            int a = alpha(alpha);
            buffer.addVertex(matrix, (float) (cx - dx), (float) (y - length), (float) (cz - dz)).setColor(red, green, blue, 0);
            buffer.addVertex(matrix, (float) (cx + dx), (float) (y - length), (float) (cz + dz)).setColor(red, green, blue, 0);
            buffer.addVertex(matrix, (float) (cx + dx), (float) y, (float) (cz + dz)).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) (cx - dx), (float) y, (float) (cz - dz)).setColor(red, green, blue, a);
        }

        /**
         * Ring piece between radius ± width: transparent inside and at full alpha outside; returns
         * false without emitting when alpha is negligible.
         */
        private static boolean addRingSegment(BufferBuilder buffer, Matrix4f matrix, double cx, double y, double cz, double radius, float width, double a0, double a1, int red, int green, int blue, float alpha) {
            if (alpha <= 0.0005F) return false;
            double inner = radius - width;
            double outer = radius + width;
            int a = alpha(alpha);
            buffer.addVertex(matrix, (float) (cx + Math.cos(a0) * inner), (float) y, (float) (cz + Math.sin(a0) * inner)).setColor(red, green, blue, 0);
            buffer.addVertex(matrix, (float) (cx + Math.cos(a0) * outer), (float) y, (float) (cz + Math.sin(a0) * outer)).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) (cx + Math.cos(a1) * outer), (float) y, (float) (cz + Math.sin(a1) * outer)).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) (cx + Math.cos(a1) * inner), (float) y, (float) (cz + Math.sin(a1) * inner)).setColor(red, green, blue, 0);
            return true;
        }

        /**
         * Shell quad between two latitude radii: transparent along the a0 edge and at full alpha
         * along a1, giving each slice a sideways gradient.
         */
        private static void addShellQuad(BufferBuilder buffer, Matrix4f matrix, double cx, double cz, double y0, double y1, double r0, double r1, double a0, double a1, int red, int green, int blue, float alpha) {
            int a = alpha(alpha);
            buffer.addVertex(matrix, (float) (cx + Math.cos(a0) * r0), (float) y0, (float) (cz + Math.sin(a0) * r0)).setColor(red, green, blue, 0);
            buffer.addVertex(matrix, (float) (cx + Math.cos(a1) * r0), (float) y0, (float) (cz + Math.sin(a1) * r0)).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) (cx + Math.cos(a1) * r1), (float) y1, (float) (cz + Math.sin(a1) * r1)).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) (cx + Math.cos(a0) * r1), (float) y1, (float) (cz + Math.sin(a0) * r1)).setColor(red, green, blue, 0);
        }

        /**
         * Flat blade spanning inner to outer radius, transparent along the a0 edge and at full
         * alpha along a1.
         */
        private static void addIrisBlade(BufferBuilder buffer, Matrix4f matrix, double cx, double y, double cz, double inner, double outer, double a0, double a1, int red, int green, int blue, float alpha) {
            int a = alpha(alpha);
            buffer.addVertex(matrix, (float) (cx + Math.cos(a0) * inner), (float) y, (float) (cz + Math.sin(a0) * inner)).setColor(red, green, blue, 0);
            buffer.addVertex(matrix, (float) (cx + Math.cos(a1) * inner), (float) y, (float) (cz + Math.sin(a1) * inner)).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) (cx + Math.cos(a1) * outer), (float) y, (float) (cz + Math.sin(a1) * outer)).setColor(red, green, blue, a);
            buffer.addVertex(matrix, (float) (cx + Math.cos(a0) * outer), (float) y, (float) (cz + Math.sin(a0) * outer)).setColor(red, green, blue, 0);
        }

        /**
         * Moves to the camera-relative position, rotates about Y, then X, then Z, scales, and
         * shifts by half a block so the unit block model turns about its center; 0xF000F0 is
         * full-bright packed light, so debris ignores world lighting.
         */
        private static void renderBlock(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, BlockState state, double px, double py, double pz, float rotY, float rotX, float rotZ, float scale) {
            poseStack.pushPose();
            poseStack.translate(px - camera.x, py - camera.y, pz - camera.z);
            poseStack.mulPose(new Quaternionf().rotateY(rotY).rotateX(rotX).rotateZ(rotZ));
            poseStack.scale(scale, scale, scale);
            poseStack.translate(-0.5D, -0.5D, -0.5D);
            minecraft.getBlockRenderer().renderSingleBlock(state, poseStack, buffer, 0xF000F0, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }

        /**
         * Cycles through 12 slots, so obsidian and crying obsidian each take two slots and every
         * other block one, repeating the same order across all 220 debris.
         */
        private static BlockState pickDebrisState(int index) {
            return switch (index % 12) {
                case 0, 1 -> Blocks.OBSIDIAN.defaultBlockState();
                case 2, 3 -> Blocks.CRYING_OBSIDIAN.defaultBlockState();
                case 4 -> Blocks.BLACKSTONE.defaultBlockState();
                case 5 -> Blocks.DEEPSLATE.defaultBlockState();
                case 6 -> Blocks.COBBLED_DEEPSLATE.defaultBlockState();
                case 7 -> Blocks.SMOOTH_BASALT.defaultBlockState();
                case 8 -> Blocks.TUFF.defaultBlockState();
                case 9 -> Blocks.END_STONE.defaultBlockState();
                case 10 -> Blocks.TINTED_GLASS.defaultBlockState();
                default -> Blocks.AMETHYST_BLOCK.defaultBlockState();
            };
        }

        /**
         * Converts a 0..1 alpha to a 0..255 channel, saturating out-of-range values: 0.5 gives 127
         * and 1.3 gives 255.
         */
        private static int alpha(float alpha) {
            return Mth.clamp((int) (alpha * 255.0F), 0, 255);
        }

        /**
         * Smoothstep 3v² − 2v³ for v in 0..1: 0.25 gives 0.15625, with zero slope at both ends.
         */
        private static float smooth(float value) {
            return value * value * (3.0F - 2.0F * value);
        }

        /**
         * Cubic ease-out: 0.5 gives 1 − 0.125 = 0.875.
         */
        private static float pow3(float value) {
            float inv = 1.0F - value;
            return 1.0F - inv * inv * inv;
        }

        // Deterministic per-owner pseudo-random value in [0, 1].
        private static float hash(UUID owner, int salt) {
            // The two UUID halves are XOR-folded with the scaled salt, then three
            // xor-shift-and-multiply rounds spread the bits so consecutive salts give unrelated
            // values.
            long value = owner.getMostSignificantBits() ^ owner.getLeastSignificantBits() ^ ((long) salt * 341873128712L);
            value ^= value >>> 33;
            value *= -49064778989728563L;
            value ^= value >>> 33;
            value *= -4265267296055464877L;
            value ^= value >>> 33;
            // The low 24 bits are divided by 16777215, the largest 24-bit value, so both 0 and 1
            // are reachable.
            return (value & 0xFFFFFFL) / 16777215.0F;
        }
    }
}
