/*
 * Draws a field of additive, camera-centred aurora ribbons in the Paths dimension and, when nearby
 * Feldway entities exist, layers ritual and golden-arena sky effects on top. renderAurora is the
 * per-frame entry: it reads the nearest awakening and awakened entities, advances the shared
 * RIBBONS list through tickField (aging, fading, despawning, refilling and orbit steering via
 * applyFeldwayObedience), then draws each ribbon and the extra geometry. The ribbon list is static
 * state that persists across frames and is emptied whenever the client is outside the dimension.
 * Ritual strength comes from one progress value that findAwakening splits into overlapping
 * smoothed phases, and nearly every size, speed and alpha formula reads those phases. Easing and
 * drift rates are applied once per renderAurora call, so they act per rendered frame rather than
 * per game tick.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.world.entity.FeldwayAwakenedEntity;
import com.github.prinevo.moreskills.world.entity.FeldwayAwakeningEntity;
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

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PathsAuroraRenderer {

    /**
     * Mask texture bound to sampler 0 for the textured ribbon pass; the golden ribbon pass and all
     * sky and arena effects use vertex colours instead.
     */
    private static final ResourceLocation AURORA_MASK =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/environment/aurora.png");

    /**
     * Live ribbons of all three kinds, told apart by the main and ritual flags. tickField mutates
     * it every frame and renderAurora iterates it; both run from the render event with no
     * synchronisation.
     */
    private static final List<AuroraRibbon> RIBBONS = new ArrayList<>();

    /**
     * Counts tickField refills toward each frame. The ritual figure also sets the angular step
     * between ritual lanes and scales the ritual target (22 + power × 74) and its try cap.
     */
    private static final int TARGET_MAIN_RIBBONS = 38;
    private static final int TARGET_SECONDARY_RIBBONS = 18;
    private static final int TARGET_RITUAL_RIBBONS = 74;

    private static final double SPAWN_RADIUS = 360.0;
    /**
     * Beyond this horizontal distance from the camera a ribbon's target alpha drops to 0 unless a
     * ritual raises it; at 470 the distance fade in renderAurora also bottoms out at 0.58.
     */
    private static final double KEEP_RADIUS = 470.0;
    /**
     * A ribbon is removed only once it is beyond this distance and its alpha has also faded below
     * 0.03, so far ribbons fade before they vanish.
     */
    private static final double HARD_DESPAWN_RADIUS = 620.0;

    /**
     * Vertical subdivisions of each ribbon strip; the loops run 0..SEGMENTS inclusive, giving 161
     * rows and 322 vertices per strip.
     */
    private static final int SEGMENTS = 160;

    /**
     * Three RGB tones: base gold, a paler hot tone and a deeper tone. Golden passes stack them as
     * a wide faint deep layer, a middle base layer and a narrow bright hot layer.
     */
    private static final int GOLD_RED = 255;
    private static final int GOLD_GREEN = 184;
    private static final int GOLD_BLUE = 38;

    private static final int GOLD_HOT_RED = 255;
    private static final int GOLD_HOT_GREEN = 228;
    private static final int GOLD_HOT_BLUE = 112;

    private static final int GOLD_DEEP_RED = 255;
    private static final int GOLD_DEEP_GREEN = 118;
    private static final int GOLD_DEEP_BLUE = 12;

    /**
     * Per-frame entry. Order matters: tickField must move and fade ribbons before they are drawn,
     * and the GL state set before the ribbon loop (additive blend, no culling, no depth writes) is
     * restored only at the end, so every path past that setup has to reach the restore lines.
     */
    public static void renderAurora(RenderLevelStageEvent event) {
        // The event fires once per stage; returning for every other stage means ribbons are ticked
        // and drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;

        // Losing the level or leaving the dimension drops every ribbon, so a later return starts
        // from an empty field that tickField refills around the camera.
        if (level == null || !level.dimension().equals(PathsClientState.PATHS)) {
            RIBBONS.clear();
            return;
        }

        Camera camera = event.getCamera();
        Vec3 camPos = camera.getPosition();
        PoseStack poseStack = event.getPoseStack();

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Continuous time in ticks: game time plus the fraction of the current tick, so sway and
        // spin stay smooth between ticks.
        float time = (float) level.getGameTime() + partialTick;

        float ambience = PathsClientState.ambience;

        // Both searches scan every renderable entity each frame and return the nearest match, or
        // null when none is alive in range (620 and 760 blocks).
        AwakeningAurora awakening = findAwakening(level, camPos);
        FeldwayAwakenedEntity awakened = findAwakened(level, camPos);
        boolean awakenedAlive = awakened != null;

        // Phase values default to 0 without an awakening, which zeroes every ritual term in the
        // formulas below.
        float ritualPower = awakening == null ? 0.0F : awakening.power;
        float ritualClimax = awakening == null ? 0.0F : awakening.climax;
        float ritualImpact = awakening == null ? 0.0F : awakening.impact;

        float goldPower = awakenedAlive ? 1.0F : 0.0F;

        // Global brightness before per-ribbon factors. Example: ambience 0.5 with no ritual and no
        // awakened entity gives 0.42 + 0.26 = 0.68; a living awakened entity adds 1.05 more.
        float baseAlpha = 0.42F + ambience * 0.52F + ritualPower * 1.15F + ritualClimax * 1.45F + ritualImpact * 1.75F + goldPower * 1.05F;

        tickField(level, camPos, time, awakening);

        // Additive blending (source alpha, one) makes overlapping ribbons brighten instead of
        // occluding; culling is off because ribbons are single flat strips seen from both sides,
        // and depth writes are off so translucent layers do not hide each other.
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        // The textured shader is bound only for the normal aurora; with an awakened entity every
        // ribbon takes the golden colour-only path, which binds its own shader.
        if (!awakenedAlive) {
            RenderSystem.setShaderTexture(0, AURORA_MASK);

            ShaderInstance shader = PathsClientFX.AURORA_SHADER;

            // If the custom aurora shader is not loaded, the vanilla position-texture shader draws
            // the same mask without the GameTime uniform.
            if (shader != null) {
                RenderSystem.setShader(() -> shader);

                if (shader.getUniform("GameTime") != null) {
                    // GameTime drives the shader animation; the ritual phases add a
                    // phase-dependent offset on top of time × 0.035, e.g. impact at 1 adds 8
                    // units.
                    shader.getUniform("GameTime").set(
                            (time * 0.035F)
                                    + ritualPower * 1.5F
                                    + ritualClimax * 4.2F
                                    + ritualImpact * 8.0F
                    );
                }
            } else {
                RenderSystem.setShader(GameRenderer::getPositionTexShader);
            }
        }

        for (AuroraRibbon ribbon : RIBBONS) {
            // Horizontal distance only; height is ignored, so climbing does not fade ribbons.
            float horizontalDist = (float) Math.sqrt(
                    (camPos.x - ribbon.x) * (camPos.x - ribbon.x)
                            + (camPos.z - ribbon.z) * (camPos.z - ribbon.z)
            );

            // Fades from full at 40 blocks to 0.58 at 470. Example: 255 blocks gives (215 / 430) =
            // 0.5, so 1 − 0.5 × 0.42 = 0.79.
            float alphaFade = 1.0F - Mth.clamp((horizontalDist - 40.0F) / 430.0F, 0.0F, 1.0F) * 0.42F;
            // ribbon.alpha is the fade state kept by tickField; new ribbons start at 0 and ease
            // in.
            float lifeFade = Mth.clamp(ribbon.alpha, 0.0F, 1.0F);

            float obeyBoost = ribbon.obedience * (0.75F + ritualPower * 1.75F + ritualClimax * 2.4F + ritualImpact * 2.9F);
            // Non-ritual ribbons get 1 + obeyBoost, which stays 0 until applyFeldwayObedience
            // raises obedience; ritual ribbons use a larger fixed base of 2.45 that grows with
            // every phase.
            float ritualBoost = ribbon.ritual ? (2.45F + ritualPower * 2.75F + ritualClimax * 3.55F + ritualImpact * 4.70F) : (1.0F + obeyBoost);
            // Main ribbons brighten more than secondary ones on the golden path.
            float goldBoost = awakenedAlive ? (ribbon.main ? 2.15F : 1.85F) : 1.0F;

            // Example without ritual or awakened entity: baseAlpha 0.68 × alphaFade 0.79 ×
            // lifeFade 1 × alphaScale 1 × boosts 1 gives about 0.537.
            float alpha = baseAlpha * alphaFade * lifeFade * ribbon.alphaScale * ritualBoost * goldBoost;

            // Skipping nearly invisible ribbons avoids at least one 322-vertex strip draw each.
            if (alpha <= 0.003F) {
                continue;
            }

            poseStack.pushPose();

            // Translation is camera-relative so vertex coordinates stay small; the rotations
            // compose as yaw × roll × pitch, so pitch acts on the strip first in its own frame and
            // yaw finally turns the result about the vertical axis.
            poseStack.translate(
                    ribbon.x - camPos.x,
                    ribbon.yBase - camPos.y,
                    ribbon.z - camPos.z
            );

            poseStack.mulPose(new Quaternionf().rotateY((float) Math.toRadians(ribbon.yaw)));
            poseStack.mulPose(new Quaternionf().rotateZ((float) Math.toRadians(ribbon.roll)));
            poseStack.mulPose(new Quaternionf().rotateX((float) Math.toRadians(ribbon.pitch)));

            renderRibbon(poseStack, ribbon, time, alpha, awakening, awakenedAlive);

            poseStack.popPose();
        }

        // Resets the colour multiplier left by the last textured ribbon so it does not tint the
        // vertex-colour effects below.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        // Ritual sky effects start once power passes 0.02, which smoothing puts near progress
        // 0.16; some helpers add their own thresholds.
        if (awakening != null && ritualPower > 0.02F) {
            renderRitualSkyVortex(poseStack, camPos, awakening, time, awakenedAlive);
            renderObedienceShockwaves(poseStack, camPos, awakening, time, awakenedAlive);
            renderJudgementAuroraSpears(poseStack, camPos, awakening, time, awakenedAlive);
            renderSkyCrack(poseStack, camPos, awakening, time, awakenedAlive);
        }

        if (awakenedAlive) {
            renderAwakenedGoldenArena(poseStack, camPos, awakened, time);
        }

        // Returns colour, depth writes, culling and blending to their defaults so later rendering
        // is unaffected.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Derives a ribbon's final width and alpha from its kind and the ritual phases, then picks one
     * of two draw paths: the three-layer golden strip when an awakened entity lives, otherwise the
     * textured mask strip with alpha passed as shader colour.
     */
    private static void renderRibbon(
            PoseStack poseStack,
            AuroraRibbon ribbon,
            float time,
            float alpha,
            AwakeningAurora awakening,
            boolean awakenedAlive
    ) {
        float width;
        float finalAlpha;

        // Main ribbons use a fixed width of 1.5 whatever their baseWidth; secondary and ritual
        // ribbons use their randomised baseWidth and brightness.
        if (ribbon.main) {
            width = 1.5F;
            finalAlpha = alpha * 1.08F;
        } else {
            width = ribbon.baseWidth;
            finalAlpha = alpha * ribbon.brightness;
        }

        if (awakening != null && ribbon.obedience > 0.0F) {
            // inhale fades as climax rises, so early widening hands over to the pillar, flare and
            // collapse terms. Example: obedience 1, power 1, climax 0.5 and no impact give width ×
            // (1 + 0.25 + 1.1) = 2.35.
            float inhale = awakening.power * (1.0F - awakening.climax);
            float pillar = awakening.climax;
            float flare = awakening.impactPulse;
            float collapse = awakening.collapse;

            width *= 1.0F + ribbon.obedience * (inhale * 0.50F + pillar * 2.20F + flare * 4.20F + collapse * 1.30F);
            finalAlpha *= 1.0F + ribbon.obedience * (inhale * 0.70F + pillar * 1.80F + flare * 2.60F + collapse * 1.20F);
        }

        if (ribbon.ritual && awakening != null) {
            // Ritual ribbons get a second multiplier on top, already 1.40 at zero power.
            width *= 1.40F + awakening.power * 2.50F + awakening.climax * 3.10F + awakening.impact * 3.80F;
            finalAlpha *= 1.0F + awakening.climax * 1.65F + awakening.impact * 2.10F;
        }

        if (awakenedAlive) {
            // The golden path returns early, so the textured shader and shader colour below are
            // never set for it; its alpha travels in vertex colours.
            width *= ribbon.main ? 1.55F : 1.30F;
            finalAlpha *= ribbon.main ? 1.85F : 1.55F;

            drawGoldenAuroraRibbon(poseStack, ribbon, ribbon.height, width, ribbon.waveAmp, ribbon.waveFreq, time, ribbon.seed, finalAlpha, awakening);
            return;
        }

        RenderSystem.setShaderTexture(0, AURORA_MASK);

        ShaderInstance shader = PathsClientFX.AURORA_SHADER;

        if (shader != null) {
            RenderSystem.setShader(() -> shader);
        } else {
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
        }

        // The mask strip has no colour attribute, so alpha goes through the global shader colour;
        // renderAurora resets it after the loop.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, finalAlpha);

        // awakenedAlive is passed as false because the golden case already returned above.
        drawAuroraRibbon(poseStack, ribbon, ribbon.height, width, ribbon.waveAmp, ribbon.waveFreq, time, ribbon.seed, ribbon.uOffset, awakening, false);
    }

    /**
     * Advances every ribbon one step, removes faded far-away or leftover ritual ribbons, then tops
     * up each kind toward its target. Removal runs before counting, so freed slots are refilled in
     * the same frame.
     */
    private static void tickField(ClientLevel level, Vec3 camPos, float time, AwakeningAurora awakening) {
        Iterator<AuroraRibbon> iterator = RIBBONS.iterator();

        while (iterator.hasNext()) {
            AuroraRibbon ribbon = iterator.next();

            double dx = ribbon.x - camPos.x;
            double dz = ribbon.z - camPos.z;
            double distSq = dx * dx + dz * dz;

            // Both change once per call, i.e. per rendered frame; yawDrift is in degrees per
            // frame.
            ribbon.age++;
            ribbon.yaw += ribbon.yawDrift;

            // The idle sway overwrites roll and pitch, so it runs only when the ribbon is not
            // being steered. Once the awakening ends or obedience drops to 0.005, any roll
            // accumulated during the ritual is replaced at once.
            if (awakening == null || ribbon.obedience <= 0.005F) {
                ribbon.roll = ribbon.baseRoll + (float) Math.sin(time * 0.00036F + ribbon.seed * 0.1F) * ribbon.rollSwing;
                ribbon.pitch = ribbon.basePitch + (float) Math.sin(time * 0.00025F + ribbon.seed * 0.07F) * ribbon.pitchSwing;
            }

            // Inside KEEP_RADIUS the ribbon aims for full visibility, outside it for zero.
            float targetAlpha = distSq > KEEP_RADIUS * KEEP_RADIUS ? 0.0F : 1.0F;

            if (awakening != null) {
                applyFeldwayObedience(ribbon, awakening, time);
                // During a ritual, distant ribbons stay visible: the target is at least power for
                // ritual ribbons and 0.65 × power for others, even beyond KEEP_RADIUS.
                targetAlpha = Math.max(targetAlpha, awakening.power * (ribbon.ritual ? 1.0F : 0.65F));
            } else if (ribbon.ritual) {
                targetAlpha = 0.0F;
                ribbon.obedience = Mth.lerp(0.08F, ribbon.obedience, 0.0F);
            } else {
                ribbon.obedience = Mth.lerp(0.04F, ribbon.obedience, 0.0F);
            }

            // Exponential easing by 11% of the remaining gap per frame; a new ribbon reaches about
            // 0.69 alpha after 10 frames (1 − 0.89^10).
            ribbon.alpha = Mth.lerp(0.11F, ribbon.alpha, targetAlpha);

            // Both conditions are required: a ribbon beyond 620 blocks fades first, and one whose
            // alpha a ritual holds up is not removed for distance.
            if (distSq > HARD_DESPAWN_RADIUS * HARD_DESPAWN_RADIUS && ribbon.alpha < 0.03F) {
                iterator.remove();
                continue;
            }

            // Once no awakening is present, leftover ritual ribbons are dropped as soon as they
            // fade below 0.02, wherever they are.
            if (ribbon.ritual && ribbon.alpha < 0.02F && awakening == null) {
                iterator.remove();
            }
        }

        RandomSource random = level.random;

        int mainCount = 0;
        int secondaryCount = 0;
        int ritualCount = 0;

        // ritual is checked first so ritual ribbons never count toward the main or secondary
        // quotas.
        for (AuroraRibbon ribbon : RIBBONS) {
            if (ribbon.ritual) {
                ritualCount++;
            } else if (ribbon.main) {
                mainCount++;
            } else {
                secondaryCount++;
            }
        }

        int tries = 0;

        // Placement can fail the spacing check, so attempts are capped (228 for main, 180 for
        // secondary) and a crowded area may stay below target until a later frame.
        while (mainCount < TARGET_MAIN_RIBBONS && tries < TARGET_MAIN_RIBBONS * 6) {
            tries++;

            AuroraRibbon ribbon = createMainRibbon(random, camPos);

            if (isFarEnoughFromOthers(ribbon)) {
                RIBBONS.add(ribbon);
                mainCount++;
            }
        }

        tries = 0;

        while (secondaryCount < TARGET_SECONDARY_RIBBONS && tries < TARGET_SECONDARY_RIBBONS * 10) {
            tries++;

            AuroraRibbon ribbon = createSecondaryRibbon(random, camPos);

            if (isFarEnoughFromOthers(ribbon)) {
                RIBBONS.add(ribbon);
                secondaryCount++;
            }
        }

        // Ritual ribbons are added only while power exceeds 0.03.
        if (awakening != null && awakening.power > 0.03F) {
            tries = 0;

            // Target grows with power: 0.5 gives 22 + 37 = 59, 1.0 gives 96. Ritual ribbons skip
            // the spacing check, so each try adds one and the loop ends at the target well inside
            // its 370-try cap.
            int target = 22 + (int) (awakening.power * (TARGET_RITUAL_RIBBONS));

            while (ritualCount < target && tries < TARGET_RITUAL_RIBBONS * 5) {
                tries++;

                // The running ritual count becomes the new ribbon's lane, which fixes its spawn
                // angle, orbit direction and radius offsets.
                AuroraRibbon ribbon = createRitualRibbon(random, awakening, ritualCount);
                RIBBONS.add(ribbon);
                ritualCount++;
            }
        }
    }

    /**
     * Steers one ribbon toward a ring around the awakening centre whose radius, height, spin and
     * tilt follow the phases in turn: pulled in during early, orbiting in mid, drawn into a tight
     * pillar at climax, flung out by the impact pulse and drawn in again on collapse. Each
     * quantity eases toward its target every frame, weighted by the ribbon's obedience.
     */
    private static void applyFeldwayObedience(AuroraRibbon ribbon, AwakeningAurora awakening, float time) {
        double dx = ribbon.x - awakening.center.x;
        double dz = ribbon.z - awakening.center.z;

        // The ribbon's current polar position around the centre is the starting point; the target
        // angle advances from it, so orbiting is continuous.
        double dist = Math.sqrt(dx * dx + dz * dz);
        double angle = Math.atan2(dz, dx);

        // At the exact centre the angle from atan2 means nothing, so the spawn angle and radius
        // stand in.
        if (dist < 0.001) {
            angle = ribbon.birthAngle;
            dist = ribbon.orbitRadius;
        }

        // Non-ritual ribbons feel full influence within 60 blocks, falling linearly to none at
        // 700. Example: 380 blocks gives 1 − 320 / 640 = 0.5, so obedience targets half of power.
        float influenceRange = ribbon.ritual ? 1.0F : Mth.clamp((float) (1.0 - Math.max(0.0, dist - 60.0) / 640.0), 0.0F, 1.0F);
        float targetObedience = awakening.power * influenceRange;

        // Obedience eases faster in later phases: 0.075 of the gap per frame at rest, up to 0.355
        // with climax and impact both at 1.
        ribbon.obedience = Mth.lerp(0.075F + awakening.climax * 0.10F + awakening.impact * 0.18F, ribbon.obedience, targetObedience);

        // Below this the ribbon is left to tickField's idle sway and keeps its position.
        if (ribbon.obedience <= 0.005F) {
            return;
        }

        float early = awakening.early;
        float mid = awakening.mid;
        float climax = awakening.climax;
        float impactPulse = awakening.impactPulse;
        float collapse = awakening.collapse;

        double direction = ribbon.orbitDir;
        double lane = ribbon.ritualLane;

        // lane is 0 for non-ritual ribbons, so every lane term collapses to its constant for them.
        // Ritual example, lane 20: 62 + (20 % 18) × 10 + (20 / 18) × 32 ≈ 62 + 20 + 35.6 = 117.6;
        // the division is floating-point.
        double baseRadius = ribbon.ritual
                ? 62.0 + (lane % 18.0) * 10.0 + (lane / 18.0) * 32.0
                : 80.0 + ribbon.orbitRadius * 0.42;

        // The radii chain through the phases: each lerp starts from the previous stage's result,
        // so overlapping phases blend without jumps.
        double pullRadius = Mth.lerp(early, ribbon.orbitRadius, baseRadius);

        double orbitRadius = Mth.lerp(
                mid,
                pullRadius,
                54.0 + (lane % 24.0) * 8.0 + (ribbon.seed % 42.0F)
        );

        double pillarRadius = Mth.lerp(
                climax,
                orbitRadius,
                18.0 + (lane % 16.0) * 3.0
        );

        // The impact pulse adds rather than interpolates, pushing the ring outward by 210 to about
        // 430 blocks at the pulse peak before collapse pulls it in.
        double flareRadius = pillarRadius + impactPulse * (210.0 + (ribbon.seed % 100.0F) * 2.2);

        double finalRadius = Mth.lerp(
                collapse,
                flareRadius,
                22.0 + (lane % 12.0) * 2.6
        );

        // Angular step in radians added this frame, signed by orbitDir. Example at rest with seed
        // 500: 0.006 + 0.006 = 0.012 rad per frame.
        double spinSpeed = (0.006 + ribbon.seed * 0.000012) * direction;
        spinSpeed += mid * (0.036 + (lane % 9.0) * 0.0025) * direction;
        spinSpeed += climax * (0.096 + (lane % 7.0) * 0.004) * direction;
        spinSpeed += awakening.impact * 0.155 * direction;

        // Adds a time-varying wobble of at most ±0.01 rad.
        double wantedAngle = angle + spinSpeed + Math.sin(time * 0.018 + ribbon.seed) * 0.01;

        double tx = awakening.center.x + Math.cos(wantedAngle) * finalRadius;
        double tz = awakening.center.z + Math.sin(wantedAngle) * finalRadius;

        // snap is the per-frame easing fraction toward the target, scaled by obedience below, so
        // weakly obedient ribbons drift slowly. Ritual ribbons snap harder: with every phase at 1
        // they reach 0.085 + 0.030 + 0.070 + 0.095 + 0.180 = 0.46.
        double snap = ribbon.ritual ? 0.085 : 0.018;
        snap += early * (ribbon.ritual ? 0.030 : 0.025);
        snap += mid * (ribbon.ritual ? 0.070 : 0.060);
        snap += climax * (ribbon.ritual ? 0.095 : 0.070);
        snap += awakening.impact * (ribbon.ritual ? 0.180 : 0.115);

        ribbon.x = Mth.lerp(snap * ribbon.obedience, ribbon.x, tx);
        ribbon.z = Mth.lerp(snap * ribbon.obedience, ribbon.z, tz);

        // Height target starts 76 blocks below the centre, spread by lane, then sinks through the
        // phases and briefly rises with the impact pulse.
        float targetY = (float) (awakening.center.y - 76.0 + (lane % 20.0) * 3.4);
        targetY -= early * 16.0F;
        targetY -= mid * 28.0F;
        targetY -= climax * 54.0F;
        targetY += impactPulse * 45.0F;
        targetY -= collapse * 68.0F;

        // Vertical easing is at least 0.03 per frame even when snap is small.
        ribbon.yBase = Mth.lerp((float) (0.03 + snap * 0.55), ribbon.yBase, targetY);

        float angleDeg = (float) Math.toDegrees(wantedAngle);

        // At rest the strip faces along the orbit tangent; climax turns it to face radially.
        // rotLerp takes the shorter way around 360°.
        float orbitYaw = angleDeg + 90.0F;
        float pillarYaw = angleDeg;
        float targetYaw = Mth.lerp(climax, orbitYaw, pillarYaw);

        ribbon.yaw = Mth.rotLerp(0.16F + awakening.impact * 0.25F, ribbon.yaw, targetYaw);

        // Roll accumulates without bound while obedience holds, spinning the strip; tickField's
        // idle sway replaces it once steering stops.
        ribbon.roll += ribbon.obedience * (early * 0.65F + mid * 1.40F + climax * 3.20F + awakening.impact * 5.80F) * ribbon.orbitDir;
        // Pitch eases toward basePitch × (1 − climax) + 88 × climax, reaching 88° about the
        // strip's X axis at full climax.
        ribbon.pitch = Mth.lerp(0.10F + climax * 0.20F, ribbon.pitch, ribbon.basePitch * (1.0F - climax) + 88.0F * climax);

        // Height and wave amplitude ease toward multiples of the spawn values in baseHeight and
        // baseWaveAmp; climax alone stretches the height target to 2.25×.
        ribbon.height = Mth.lerp(
                0.045F + climax * 0.065F,
                ribbon.height,
                ribbon.baseHeight * (1.0F + climax * 1.25F + impactPulse * 0.45F + collapse * 0.80F)
        );

        ribbon.waveAmp = Mth.lerp(
                0.05F,
                ribbon.waveAmp,
                ribbon.baseWaveAmp * (1.0F - climax * 0.70F) + impactPulse * 34.0F + collapse * 12.0F
        );
    }

    /**
     * Rejects a candidate that is horizontally too close to any non-ritual ribbon, comparing
     * squared distances. Ritual ribbons neither need space nor block it.
     */
    private static boolean isFarEnoughFromOthers(AuroraRibbon ribbon) {
        if (ribbon.ritual) {
            return true;
        }

        for (AuroraRibbon other : RIBBONS) {
            if (other.ritual) {
                continue;
            }

            double dx = other.x - ribbon.x;
            double dz = other.z - ribbon.z;
            double min;

            if (ribbon.main && other.main) {
                min = 54.0;
            } else if (!ribbon.main && !other.main) {
                // Secondary pairs use the mean of their spacings, at least 18. Example: 16 and 22
                // give 19; two 16s give 18.
                min = Math.max(18.0, (ribbon.spacing + other.spacing) * 0.5);
            } else {
                min = 24.0;
            }

            if (dx * dx + dz * dz < min * min) {
                return false;
            }
        }

        return true;
    }

    /**
     * Places a tall main ribbon at a random point 45 to 360 blocks from the camera. Alpha starts
     * at 0 so it fades in; the base and birth values recorded here are what the idle sway centres
     * on and what applyFeldwayObedience starts from.
     */
    private static AuroraRibbon createMainRibbon(RandomSource random, Vec3 camPos) {
        double angle = random.nextDouble() * Math.PI * 2.0;
        double radius = 45.0 + random.nextDouble() * 315.0;

        AuroraRibbon ribbon = new AuroraRibbon();

        ribbon.x = camPos.x + Math.cos(angle) * radius;
        ribbon.z = camPos.z + Math.sin(angle) * radius;
        ribbon.yBase = -10.0F + random.nextFloat() * 16.0F;
        ribbon.height = 340.0F + random.nextFloat() * 190.0F;
        ribbon.baseHeight = ribbon.height;
        ribbon.baseWidth = 1.5F;
        ribbon.waveAmp = 1.2F + random.nextFloat() * 1.5F;
        ribbon.baseWaveAmp = ribbon.waveAmp;
        ribbon.waveFreq = 0.009F + random.nextFloat() * 0.007F;
        ribbon.yaw = random.nextFloat() * 360.0F;
        ribbon.baseRoll = -1.5F + random.nextFloat() * 3.0F;
        ribbon.roll = ribbon.baseRoll;
        ribbon.rollSwing = 0.45F + random.nextFloat() * 0.35F;
        ribbon.basePitch = -2.2F + random.nextFloat() * 4.4F;
        ribbon.pitch = ribbon.basePitch;
        ribbon.pitchSwing = 0.12F + random.nextFloat() * 0.14F;
        // seed (0–1000) phase-shifts all sine terms so ribbons do not move in step.
        ribbon.seed = random.nextFloat() * 1000.0F;
        ribbon.yawDrift = -0.005F + random.nextFloat() * 0.010F;
        ribbon.alpha = 0.0F;
        ribbon.alphaScale = 1.0F;
        ribbon.brightness = 1.0F;
        ribbon.spacing = 54.0F;
        ribbon.age = 0;
        ribbon.main = true;
        // shapeType 0 and widthProfile 0 take the plain paths in computeSway and
        // computeWidthScale.
        ribbon.shapeType = 0;
        ribbon.widthProfile = 0;
        ribbon.uOffset = random.nextFloat();
        ribbon.ritual = false;
        ribbon.ritualLane = 0;
        ribbon.birthAngle = angle;
        ribbon.orbitRadius = radius;
        // Random sign deciding which way the ribbon circles during a ritual.
        ribbon.orbitDir = random.nextBoolean() ? 1.0F : -1.0F;
        ribbon.obedience = 0.0F;

        return ribbon;
    }

    /**
     * Spawns a secondary ribbon 20 to 360 blocks out in one of three tiers: about 34% short and
     * thin, 40% medium, 26% tall and wide. Larger tiers get larger spacing, so
     * isFarEnoughFromOthers keeps them farther apart.
     */
    private static AuroraRibbon createSecondaryRibbon(RandomSource random, Vec3 camPos) {
        double angle = random.nextDouble() * Math.PI * 2.0;
        double radius = 20.0 + random.nextDouble() * 340.0;

        AuroraRibbon ribbon = new AuroraRibbon();

        ribbon.x = camPos.x + Math.cos(angle) * radius;
        ribbon.z = camPos.z + Math.sin(angle) * radius;
        ribbon.yaw = random.nextFloat() * 360.0F;
        ribbon.seed = random.nextFloat() * 1000.0F;
        ribbon.alpha = 0.0F;
        ribbon.age = 0;
        ribbon.main = false;
        // shapeType 1–4 picks one of the extra sway curves in computeSway; widthProfile 0–3 picks
        // a width modulation.
        ribbon.shapeType = 1 + random.nextInt(4);
        ribbon.widthProfile = random.nextInt(4);
        ribbon.uOffset = random.nextFloat();
        ribbon.ritual = false;
        ribbon.ritualLane = 0;
        ribbon.birthAngle = angle;
        ribbon.orbitRadius = radius;
        ribbon.orbitDir = random.nextBoolean() ? 1.0F : -1.0F;
        ribbon.obedience = 0.0F;

        float tier = random.nextFloat();

        if (tier < 0.34F) {
            ribbon.yBase = -10.0F + random.nextFloat() * 90.0F;
            ribbon.height = 45.0F + random.nextFloat() * 95.0F;
            ribbon.baseWidth = 0.26F + random.nextFloat() * 0.34F;
            ribbon.waveAmp = 0.9F + random.nextFloat() * 1.8F;
            ribbon.waveFreq = 0.020F + random.nextFloat() * 0.030F;
            ribbon.baseRoll = -55.0F + random.nextFloat() * 110.0F;
            ribbon.roll = ribbon.baseRoll;
            ribbon.rollSwing = 0.70F + random.nextFloat() * 0.70F;
            ribbon.basePitch = -65.0F + random.nextFloat() * 130.0F;
            ribbon.pitch = ribbon.basePitch;
            ribbon.pitchSwing = 0.35F + random.nextFloat() * 0.55F;
            ribbon.alphaScale = 0.72F + random.nextFloat() * 0.18F;
            ribbon.brightness = 0.82F + random.nextFloat() * 0.16F;
            ribbon.yawDrift = -0.040F + random.nextFloat() * 0.080F;
            ribbon.spacing = 16.0F;
        } else if (tier < 0.74F) {
            ribbon.yBase = -20.0F + random.nextFloat() * 170.0F;
            ribbon.height = 110.0F + random.nextFloat() * 220.0F;
            ribbon.baseWidth = 0.60F + random.nextFloat() * 0.85F;
            ribbon.waveAmp = 1.8F + random.nextFloat() * 4.2F;
            ribbon.waveFreq = 0.012F + random.nextFloat() * 0.020F;
            ribbon.baseRoll = -34.0F + random.nextFloat() * 68.0F;
            ribbon.roll = ribbon.baseRoll;
            ribbon.rollSwing = 0.80F + random.nextFloat() * 1.10F;
            ribbon.basePitch = -45.0F + random.nextFloat() * 90.0F;
            ribbon.pitch = ribbon.basePitch;
            ribbon.pitchSwing = 0.45F + random.nextFloat() * 0.90F;
            ribbon.alphaScale = 0.85F + random.nextFloat() * 0.25F;
            ribbon.brightness = 0.90F + random.nextFloat() * 0.20F;
            ribbon.yawDrift = -0.030F + random.nextFloat() * 0.060F;
            ribbon.spacing = 22.0F;
        } else {
            ribbon.yBase = -60.0F + random.nextFloat() * 260.0F;
            ribbon.height = 320.0F + random.nextFloat() * 420.0F;
            ribbon.baseWidth = 1.40F + random.nextFloat() * 2.40F;
            ribbon.waveAmp = 4.5F + random.nextFloat() * 8.0F;
            ribbon.waveFreq = 0.006F + random.nextFloat() * 0.010F;
            ribbon.baseRoll = -24.0F + random.nextFloat() * 48.0F;
            ribbon.roll = ribbon.baseRoll;
            ribbon.rollSwing = 1.0F + random.nextFloat() * 1.2F;
            ribbon.basePitch = -28.0F + random.nextFloat() * 56.0F;
            ribbon.pitch = ribbon.basePitch;
            ribbon.pitchSwing = 0.55F + random.nextFloat() * 1.0F;
            ribbon.alphaScale = 0.62F + random.nextFloat() * 0.18F;
            ribbon.brightness = 0.72F + random.nextFloat() * 0.12F;
            ribbon.yawDrift = -0.018F + random.nextFloat() * 0.036F;
            ribbon.spacing = 34.0F;
        }

        // Base values are copied after the tier branch so each tier records its own starting
        // height and wave amplitude.
        ribbon.baseHeight = ribbon.height;
        ribbon.baseWaveAmp = ribbon.waveAmp;

        return ribbon;
    }

    /**
     * Places ritual ribbon number lane on a spiral around the awakening centre: each lane steps
     * 2π/74 in angle (plus up to 0.18 rad jitter) and 3.8 blocks outward, plus up to 120 blocks
     * randomness. Lanes past 73 wrap around the circle again. Example: lane 10 sits near 0.85 rad
     * at 168 to 288 blocks.
     */
    private static AuroraRibbon createRitualRibbon(RandomSource random, AwakeningAurora awakening, int lane) {
        double angle = (lane * Math.PI * 2.0) / Math.max(1, TARGET_RITUAL_RIBBONS) + random.nextDouble() * 0.18;
        double radius = 130.0 + lane * 3.80 + random.nextDouble() * 120.0;

        AuroraRibbon ribbon = new AuroraRibbon();

        ribbon.x = awakening.center.x + Math.cos(angle) * radius;
        ribbon.z = awakening.center.z + Math.sin(angle) * radius;
        ribbon.yBase = (float) (awakening.center.y - 110.0 + random.nextFloat() * 54.0F);
        ribbon.height = 520.0F + random.nextFloat() * 720.0F;
        ribbon.baseHeight = ribbon.height;
        ribbon.baseWidth = 2.80F + random.nextFloat() * 6.60F;
        ribbon.waveAmp = 14.0F + random.nextFloat() * 30.0F;
        ribbon.baseWaveAmp = ribbon.waveAmp;
        ribbon.waveFreq = 0.008F + random.nextFloat() * 0.020F;
        // Yaw faces along the tangent from the start, matching the orbit pose
        // applyFeldwayObedience steers toward.
        ribbon.yaw = (float) Math.toDegrees(angle) + 90.0F;
        ribbon.baseRoll = -35.0F + random.nextFloat() * 70.0F;
        ribbon.roll = ribbon.baseRoll;
        ribbon.rollSwing = 4.0F + random.nextFloat() * 6.5F;
        ribbon.basePitch = -34.0F + random.nextFloat() * 68.0F;
        ribbon.pitch = ribbon.basePitch;
        ribbon.pitchSwing = 3.0F + random.nextFloat() * 5.0F;
        ribbon.seed = random.nextFloat() * 1000.0F;
        ribbon.yawDrift = -0.140F + random.nextFloat() * 0.280F;
        ribbon.alpha = 0.0F;
        ribbon.alphaScale = 1.35F + random.nextFloat() * 1.05F;
        ribbon.brightness = 1.80F + random.nextFloat() * 1.55F;
        ribbon.spacing = 0.0F;
        ribbon.age = 0;
        ribbon.main = false;
        ribbon.shapeType = 4;
        ribbon.widthProfile = random.nextInt(4);
        ribbon.uOffset = random.nextFloat();
        ribbon.ritual = true;
        ribbon.ritualLane = lane;
        ribbon.birthAngle = angle;
        ribbon.orbitRadius = radius;
        // Alternate lanes circle in opposite directions.
        ribbon.orbitDir = lane % 2 == 0 ? 1.0F : -1.0F;
        // Ritual ribbons start fully obedient, so they follow the orbit from their first frame.
        ribbon.obedience = 1.0F;

        return ribbon;
    }

    /**
     * Builds one textured triangle strip in the ribbon's local plane: for each of 161 rows at
     * height t × height it adds a left and right vertex around the sway offset, with z always 0.
     * Ritual and awakened terms are added on top of computeSway and computeWidthScale, and the
     * strip is drawn at once with whatever shader and texture the caller bound.
     */
    private static void drawAuroraRibbon(
            PoseStack poseStack,
            AuroraRibbon ribbon,
            float height,
            float width,
            float waveAmp,
            float waveFreq,
            float time,
            float seed,
            float uOffset,
            AwakeningAurora awakening,
            boolean awakenedAlive
    ) {
        Matrix4f mat = poseStack.last().pose();

        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLE_STRIP,
                DefaultVertexFormat.POSITION_TEX
        );

        float halfW = width * 0.5F;

        float ritualPower = awakening == null ? 0.0F : awakening.power;
        float ritualClimax = awakening == null ? 0.0F : awakening.climax;
        float ritualImpact = awakening == null ? 0.0F : awakening.impact;
        float impactPulse = awakening == null ? 0.0F : awakening.impactPulse;
        float collapse = awakening == null ? 0.0F : awakening.collapse;
        float goldWave = awakenedAlive ? 1.0F : 0.0F;

        for (int i = 0; i <= SEGMENTS; i++) {
            float t = (float) i / (float) SEGMENTS;

            float y = t * height;
            float sway = computeSway(ribbon, t, y, waveAmp, waveFreq, time, seed);
            float widthScale = computeWidthScale(ribbon, t);

            // Obedient ribbons twist: sin(tπ) weights the middle and t² the top. Phase values
            // scale the spiral, second and burst waves and lift the upper rows, by up to 230
            // blocks at the top from climax alone.
            if (awakening != null && ribbon.obedience > 0.0F) {
                float middle = Mth.sin(t * (float) Math.PI);
                float upper = t * t;
                float pillar = ritualClimax;
                float spiral = (float) Math.sin(seed * 0.13F + time * (0.045F + pillar * 0.145F + ritualImpact * 0.245F) + t * 42.0F);
                float second = (float) Math.sin(seed * 0.41F - time * 0.085F + t * 83.0F);
                float burst = (float) Math.sin(t * (float) Math.PI * 9.0F + time * 0.19F + seed);
                float obey = ribbon.obedience;

                sway += spiral * middle * obey * (8.0F + ritualPower * 14.0F + pillar * 54.0F + impactPulse * 86.0F);
                sway += second * upper * obey * (4.0F + ritualPower * 12.0F + pillar * 18.0F);
                sway += burst * obey * (impactPulse * 72.0F + collapse * 26.0F);

                y += upper * obey * (pillar * 230.0F + impactPulse * 80.0F + collapse * 180.0F);
                widthScale *= 1.0F + middle * obey * (ritualPower * 0.65F + pillar * 1.75F + impactPulse * 2.65F + collapse * 0.90F);
            }

            // Ritual ribbons get a second, stronger wave set; the collapse wave has no t
            // weighting, so it shakes the whole length.
            if (ribbon.ritual && awakening != null) {
                float ascent = Mth.sin(t * (float) Math.PI);
                float upperPull = t * t;
                float violentWave = (float) Math.sin(seed * 0.13F + time * (0.070F + ritualClimax * 0.150F + ritualImpact * 0.260F) + t * 48.0F)
                        * (24.0F + ritualClimax * 58.0F + impactPulse * 104.0F);
                float secondWave = (float) Math.sin(seed * 0.41F - time * 0.105F + t * 91.0F)
                        * (12.0F + ritualPower * 24.0F);
                float collapseWave = (float) Math.sin(t * (float) Math.PI * 11.0F + time * 0.21F)
                        * collapse * 58.0F;

                sway += violentWave * ascent + secondWave * upperPull + collapseWave;
                widthScale *= 1.0F + ascent * ritualPower * 1.35F + ritualClimax * 1.05F + impactPulse * 1.85F;
            }

            // Adds a swell strongest at mid-height, pulsing along the ribbon and over time.
            if (awakenedAlive) {
                float holy = Mth.sin(t * (float) Math.PI);
                float pulse = (float) Math.sin(time * 0.055F + seed * 0.23F + t * 18.0F) * 0.5F + 0.5F;

                sway += Math.sin(time * 0.018F + seed + t * 8.0F) * holy * (3.5F + pulse * 5.0F) * goldWave;
                widthScale *= 1.0F + holy * (0.22F + pulse * 0.20F) * goldWave;
            }

            float left = sway - halfW * widthScale;
            float right = sway + halfW * widthScale;

            // u spans one texture width shifted by the ribbon's uOffset; v runs from 1 at the base
            // to 0 at the top.
            float uLeft = 0.0F + uOffset;
            float uRight = 1.0F + uOffset;
            float v = 1.0F - t;

            bb.addVertex(mat, left, y, 0.0F).setUv(uLeft, v);
            bb.addVertex(mat, right, y, 0.0F).setUv(uRight, v);
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    /**
     * Draws the same ribbon shape three times with vertex colours: a wide faint deep layer (1.95×
     * width, 0.22× alpha), base gold (1.35×, 0.40×) and a narrow bright hot core (0.80×, 0.70×).
     * All three share time and seed, so their waves line up.
     */
    private static void drawGoldenAuroraRibbon(
            PoseStack poseStack,
            AuroraRibbon ribbon,
            float height,
            float width,
            float waveAmp,
            float waveFreq,
            float time,
            float seed,
            float alpha,
            AwakeningAurora awakening
    ) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        drawGoldenAuroraStrip(poseStack, ribbon, height, width * 1.95F, waveAmp, waveFreq, time, seed, alpha * 0.22F, awakening, GOLD_DEEP_RED, GOLD_DEEP_GREEN, GOLD_DEEP_BLUE);
        drawGoldenAuroraStrip(poseStack, ribbon, height, width * 1.35F, waveAmp, waveFreq, time, seed, alpha * 0.40F, awakening, GOLD_RED, GOLD_GREEN, GOLD_BLUE);
        drawGoldenAuroraStrip(poseStack, ribbon, height, width * 0.80F, waveAmp, waveFreq, time, seed, alpha * 0.70F, awakening, GOLD_HOT_RED, GOLD_HOT_GREEN, GOLD_HOT_BLUE);
    }

    /**
     * Repeats drawAuroraRibbon's deformation with slightly larger obedience amplitudes and an
     * always-on swell, writing a per-vertex colour instead of UVs.
     */
    private static void drawGoldenAuroraStrip(
            PoseStack poseStack,
            AuroraRibbon ribbon,
            float height,
            float width,
            float waveAmp,
            float waveFreq,
            float time,
            float seed,
            float alpha,
            AwakeningAurora awakening,
            int red,
            int green,
            int blue
    ) {
        Matrix4f mat = poseStack.last().pose();

        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLE_STRIP,
                DefaultVertexFormat.POSITION_COLOR
        );

        float halfW = width * 0.5F;

        float ritualPower = awakening == null ? 0.0F : awakening.power;
        float ritualClimax = awakening == null ? 0.0F : awakening.climax;
        float ritualImpact = awakening == null ? 0.0F : awakening.impact;
        float impactPulse = awakening == null ? 0.0F : awakening.impactPulse;
        float collapse = awakening == null ? 0.0F : awakening.collapse;

        for (int i = 0; i <= SEGMENTS; i++) {
            float t = (float) i / (float) SEGMENTS;

            float y = t * height;
            float sway = computeSway(ribbon, t, y, waveAmp, waveFreq, time, seed);
            float widthScale = computeWidthScale(ribbon, t);

            if (awakening != null && ribbon.obedience > 0.0F) {
                float middle = Mth.sin(t * (float) Math.PI);
                float upper = t * t;
                float pillar = ritualClimax;
                float spiral = (float) Math.sin(seed * 0.13F + time * (0.045F + pillar * 0.145F + ritualImpact * 0.245F) + t * 42.0F);
                float second = (float) Math.sin(seed * 0.41F - time * 0.085F + t * 83.0F);
                float burst = (float) Math.sin(t * (float) Math.PI * 9.0F + time * 0.19F + seed);
                float obey = ribbon.obedience;

                sway += spiral * middle * obey * (9.0F + ritualPower * 14.0F + pillar * 54.0F + impactPulse * 86.0F);
                sway += second * upper * obey * (5.0F + ritualPower * 13.0F + pillar * 20.0F);
                sway += burst * obey * (impactPulse * 74.0F + collapse * 28.0F);

                y += upper * obey * (pillar * 230.0F + impactPulse * 80.0F + collapse * 180.0F);
                widthScale *= 1.0F + middle * obey * (ritualPower * 0.65F + pillar * 1.75F + impactPulse * 2.65F + collapse * 0.90F);
            }

            if (ribbon.ritual && awakening != null) {
                float ascent = Mth.sin(t * (float) Math.PI);
                float upperPull = t * t;
                float violentWave = (float) Math.sin(seed * 0.13F + time * (0.070F + ritualClimax * 0.150F + ritualImpact * 0.260F) + t * 48.0F)
                        * (24.0F + ritualClimax * 58.0F + impactPulse * 104.0F);
                float secondWave = (float) Math.sin(seed * 0.41F - time * 0.105F + t * 91.0F)
                        * (12.0F + ritualPower * 24.0F);
                float collapseWave = (float) Math.sin(t * (float) Math.PI * 11.0F + time * 0.21F)
                        * collapse * 58.0F;

                sway += violentWave * ascent + secondWave * upperPull + collapseWave;
                widthScale *= 1.0F + ascent * ritualPower * 1.35F + ritualClimax * 1.05F + impactPulse * 1.85F;
            }

            float holy = Mth.sin(t * (float) Math.PI);
            float pulse = (float) Math.sin(time * 0.055F + seed * 0.23F + t * 18.0F) * 0.5F + 0.5F;

            sway += Math.sin(time * 0.018F + seed + t * 8.0F) * holy * (5.5F + pulse * 6.50F);
            widthScale *= 1.0F + holy * (0.30F + pulse * 0.22F);

            float left = sway - halfW * widthScale;
            float right = sway + halfW * widthScale;

            // Rows brighten from 0.40 at the ends to 1.0 at mid-height. Example: alpha 0.5 at t =
            // 0.5 gives 0.5 × 1.0 × 255 = 127; products above 1 clamp to 255.
            float verticalGlow = 0.40F + Mth.sin(t * (float) Math.PI) * 0.60F;
            int a = Mth.clamp((int) (alpha * verticalGlow * 255.0F), 0, 255);

            bb.addVertex(mat, left, y, 0.0F).setColor(red, green, blue, a);
            bb.addVertex(mat, right, y, 0.0F).setColor(red, green, blue, a);
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    /**
     * Sums three sine waves of falling amplitude (1, 0.16 and 0.08 of waveAmp) along height and
     * time, then adds one shape term chosen by shapeType; any value other than 1–4 returns the
     * plain sum.
     */
    private static float computeSway(AuroraRibbon ribbon, float t, float y, float waveAmp, float waveFreq, float time, float seed) {
        float main = (float) Math.sin(seed + time * 0.010F + y * waveFreq) * waveAmp;
        float secondary = (float) Math.sin(seed * 0.37F + time * 0.006F + y * waveFreq * 0.45F) * (waveAmp * 0.16F);
        float tertiary = (float) Math.sin(seed * 0.19F + time * 0.0034F + y * waveFreq * 0.18F) * (waveAmp * 0.08F);

        if (ribbon.shapeType == 1) {
            // Bow: a half sine, zero at both ends and 0.95 × waveAmp at mid-height.
            float bow = Mth.sin(t * (float) Math.PI) * waveAmp * 0.95F;
            return main + secondary + tertiary + bow;
        }

        if (ribbon.shapeType == 2) {
            // Pinch: a full sine period along the ribbon, bending one way low and the other way
            // high.
            float pinch = (float) Math.sin(t * (float) Math.PI * 2.0F + seed * 0.05F) * waveAmp * 0.72F;
            return main + secondary + tertiary + pinch;
        }

        if (ribbon.shapeType == 3) {
            // Sweep: a linear lean from −1.35 × waveAmp at the base to +1.35 × waveAmp at the top.
            float sweep = (t - 0.5F) * waveAmp * 2.70F;
            return main + secondary + tertiary + sweep;
        }

        if (ribbon.shapeType == 4) {
            // Corkscrew: one and a half periods plus a half-sine lift; used by every ritual ribbon
            // and by some secondary ones.
            float corkscrew = (float) Math.sin(t * (float) Math.PI * 3.0F + seed * 0.09F) * waveAmp * 0.55F;
            float lift = Mth.sin(t * (float) Math.PI) * waveAmp * 0.45F;
            return main + secondary + tertiary + corkscrew + lift;
        }

        return main + secondary + tertiary;
    }

    /**
     * Multiplier on half-width for row t. Every ribbon narrows to 0.88 at the base (ramping to 1
     * over the first 8%) and to 0.80 at the top (over the last 16%); profile, kind and ritual
     * factors then multiply in. Example: a ritual ribbon with profile 0 at t = 0.5 gets 1 × 1.10 ×
     * 2.25 = 2.475.
     */
    private static float computeWidthScale(AuroraRibbon ribbon, float t) {
        float baseBottom = Mth.lerp(Mth.clamp(t / 0.08F, 0.0F, 1.0F), 0.88F, 1.0F);
        float baseTop = 1.0F - Mth.clamp((t - 0.84F) / 0.16F, 0.0F, 1.0F) * 0.20F;

        float scale = baseBottom * baseTop;

        if (ribbon.widthProfile == 1) {
            scale *= 0.78F + Mth.sin(t * (float) Math.PI) * 0.34F;
        } else if (ribbon.widthProfile == 2) {
            scale *= 1.12F - Mth.sin(t * (float) Math.PI) * 0.26F;
        } else if (ribbon.widthProfile == 3) {
            scale *= 0.92F + (float) Math.sin(t * (float) Math.PI * 2.0F) * 0.18F;
        }

        if (!ribbon.main) {
            scale *= 0.90F + Mth.sin(t * (float) Math.PI) * 0.20F;
        }

        if (ribbon.ritual) {
            scale *= 1.0F + Mth.sin(t * (float) Math.PI) * 1.25F;
        }

        return scale;
    }

    /**
     * Draws 16 stacked horizontal rings 132 blocks above the awakening centre, 112 quads each, in
     * one QUADS batch. Rings grow with power, climax and impact pulse and shrink on collapse;
     * neighbours spin in opposite directions. Example: power 1 and no later phase give radius 106
     * for ring 0 and 338.5 for ring 15.
     */
    private static void renderRitualSkyVortex(PoseStack poseStack, Vec3 camPos, AwakeningAurora awakening, float time, boolean awakenedAlive) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        poseStack.pushPose();
        poseStack.translate(awakening.center.x - camPos.x, awakening.center.y + 132.0 - camPos.y, awakening.center.z - camPos.z);

        Matrix4f mat = poseStack.last().pose();

        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        int rings = 16;
        int segments = 112;

        for (int r = 0; r < rings; r++) {
            double radius = 30.0
                    + r * 15.50
                    + awakening.power * 76.0
                    + awakening.climax * 96.0
                    + awakening.impactPulse * 155.0
                    - awakening.collapse * 48.0;

            double y = r * 3.10 + Math.sin(time * 0.035 + r) * (2.40 + awakening.climax * 4.00);
            double spin = time * (0.054 + r * 0.004 + awakening.climax * 0.04 + awakening.impact * 0.065) * (r % 2 == 0 ? 1.0 : -1.0);
            float width = 1.2F + awakening.power * 2.50F + awakening.climax * 5.20F + awakening.impactPulse * 8.00F;
            // Upper rings fade: ring 15 keeps 1 − 0.78 = 0.22 of the base alpha.
            float alpha = (0.080F + awakening.power * 0.125F + awakening.climax * 0.250F + awakening.impact * 0.300F) * (1.0F - r * 0.052F);

            // Without an awakened entity the ring colour alternates by parity; with one every ring
            // uses the base gold values.
            int red = awakenedAlive ? 255 : (r % 2 == 0 ? 255 : 145);
            int green = awakenedAlive ? 184 : (r % 2 == 0 ? 242 : 70);
            int blue = awakenedAlive ? 38 : (r % 2 == 0 ? 210 : 255);

            for (int i = 0; i < segments; i++) {
                double wave = Math.sin(time * 0.075 + i * 0.17 + r) * (0.025 + awakening.impact * 0.045);
                // Each quad spans one 1/112 arc, offset by the ring's spin and a small per-segment
                // wobble.
                double a1 = (float) (Math.PI * 2.0) * i / segments + spin + wave;
                double a2 = (float) (Math.PI * 2.0) * (i + 1) / segments + spin + wave;

                addRingQuad(bb, mat, y, radius, width, a1, a2, red, green, blue, awakenedAlive ? alpha * 1.55F : alpha);
            }
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());

        poseStack.popPose();
    }

    /**
     * Five expanding rings 82 blocks above the centre, each on a repeating cycle: the radius grows
     * outward from 32 as cycle goes from 0 to 1 and brightness peaks mid-cycle. Per-ring phase
     * offsets of 0.19 stagger them; nothing is drawn while power is at most 0.08.
     */
    private static void renderObedienceShockwaves(PoseStack poseStack, Vec3 camPos, AwakeningAurora awakening, float time, boolean awakenedAlive) {
        if (awakening.power <= 0.08F) {
            return;
        }

        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        poseStack.pushPose();
        poseStack.translate(awakening.center.x - camPos.x, awakening.center.y + 82.0 - camPos.y, awakening.center.z - camPos.z);

        Matrix4f mat = poseStack.last().pose();

        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        int rings = 5;
        int segments = 112;

        for (int r = 0; r < rings; r++) {
            // cycle is the fractional part of scaled time, in [0, 1) since time is non-negative;
            // later phases speed it up.
            float cycle = (time * (0.012F + awakening.climax * 0.018F + awakening.impact * 0.035F) + r * 0.19F) % 1.0F;
            // Triangle 0 → 1 → 0 over the cycle, squared to sharpen the peak. Example: cycle 0.25
            // gives 0.5, squared 0.25; at cycle 0 the ring is invisible as it restarts at 32
            // blocks.
            float pulse = 1.0F - Math.abs(cycle * 2.0F - 1.0F);
            pulse = pulse * pulse;

            double radius = 32.0 + cycle * (240.0 + awakening.climax * 210.0 + awakening.impact * 320.0);
            float width = 1.4F + pulse * (3.8F + awakening.impact * 8.00F);
            float alpha = (0.030F + awakening.power * 0.050F + awakening.climax * 0.070F + awakening.impact * 0.120F) * pulse;

            int red = awakenedAlive ? 255 : (r % 2 == 0 ? 255 : 120);
            int green = awakenedAlive ? 228 : (r % 2 == 0 ? 250 : 58);
            int blue = awakenedAlive ? 112 : (r % 2 == 0 ? 220 : 255);

            for (int i = 0; i < segments; i++) {
                double a1 = (float) (Math.PI * 2.0) * i / segments;
                double a2 = (float) (Math.PI * 2.0) * (i + 1) / segments;

                // Rings stack 4 blocks apart vertically.
                addRingQuad(bb, mat, r * 4.0, radius, width, a1, a2, red, green, blue, awakenedAlive ? alpha * 1.65F : alpha);
            }
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());

        poseStack.popPose();
    }

    /**
     * Tapering vertical spears orbiting the centre, built in world coordinates because the pose is
     * shifted by −camPos only. Their count rises from 20 to at most 108 with climax and impact;
     * hash gives each index fixed pseudo-random traits, so a spear keeps its angle offset, radius
     * fraction and length between frames. Later phases spread them out and lower their tops.
     */
    private static void renderJudgementAuroraSpears(PoseStack poseStack, Vec3 camPos, AwakeningAurora awakening, float time, boolean awakenedAlive) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        poseStack.pushPose();
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z);

        Matrix4f mat = poseStack.last().pose();

        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        int spears = 20 + (int) (awakening.climax * 38.0F) + (int) (awakening.impact * 50.0F);

        for (int i = 0; i < spears; i++) {
            float seed = hash(i * 991 + 17);
            float seed2 = hash(i * 701 + 31);

            double angle = seed * (float) (Math.PI * 2.0) + time * (0.012 + seed2 * 0.026 + awakening.climax * 0.04);
            double radius = 22.0 + seed2 * (145.0 + awakening.climax * 170.0 + awakening.impactPulse * 240.0);

            double x = awakening.center.x + Math.cos(angle) * radius;
            double z = awakening.center.z + Math.sin(angle) * radius;

            double drop = awakening.climax * (90.0 + seed2 * 70.0) + awakening.impact * (180.0 + seed * 100.0);
            double top = awakening.center.y + 290.0 + seed * 150.0 - drop;
            double bottom = awakening.center.y + 34.0 + Math.sin(time * 0.070 + i) * 28.0 - awakening.impact * 34.0;

            float width = 0.80F + awakening.power * 1.45F + awakening.climax * 2.70F + awakening.impact * 4.40F;
            float alpha = 0.045F + awakening.power * 0.060F + awakening.climax * 0.165F + awakening.impact * 0.280F;

            int red = awakenedAlive ? 255 : (i % 2 == 0 ? 255 : 122);
            int green = awakenedAlive ? 228 : (i % 2 == 0 ? 246 : 54);
            int blue = awakenedAlive ? 112 : (i % 2 == 0 ? 214 : 255);

            addVerticalAuroraSpear(bb, mat, x, bottom, z, top - bottom, width, (float) angle, red, green, blue, awakenedAlive ? alpha * 1.65F : alpha);
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());

        poseStack.popPose();
    }

    /**
     * Twenty jagged arcs radiating from near the centre, 116 blocks above it, each a chain of
     * eight segments: radius grows outward from 8 and height arches as sin(tπ), back to the start
     * level at the tip. Each segment starts where the previous ended, so every crack is
     * continuous. Nothing is drawn until climax exceeds 0.05.
     */
    private static void renderSkyCrack(PoseStack poseStack, Vec3 camPos, AwakeningAurora awakening, float time, boolean awakenedAlive) {
        if (awakening.climax <= 0.05F) {
            return;
        }

        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        poseStack.pushPose();
        poseStack.translate(awakening.center.x - camPos.x, awakening.center.y + 116.0 - camPos.y, awakening.center.z - camPos.z);

        Matrix4f mat = poseStack.last().pose();

        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        int cracks = 20;

        for (int c = 0; c < cracks; c++) {
            float seed = hash(c * 5107 + 77);
            double baseAngle = seed * (float) (Math.PI * 2.0) + time * 0.020;
            double lastX = Math.cos(baseAngle) * 8.0;
            double lastZ = Math.sin(baseAngle) * 8.0;
            double lastY = 0.0;

            int segments = 8;

            for (int s = 1; s <= segments; s++) {
                double t = s / (double) segments;
                double wave = Math.sin(time * 0.21 + c * 1.9 + s * 1.2) * (8.0 + awakening.impact * 28.0);
                double radius = 18.0 + t * (160.0 + awakening.climax * 125.0 + awakening.impactPulse * 240.0);
                double angle = baseAngle + wave * 0.018;

                double nextX = Math.cos(angle) * radius;
                double nextZ = Math.sin(angle) * radius;
                double nextY = Math.sin(t * Math.PI) * (38.0 + awakening.climax * 52.0 + awakening.impactPulse * 44.0);

                float width = 1.40F + awakening.climax * 3.00F + awakening.impact * 5.20F;
                // Alpha falls along each crack to 55% at the tip.
                float alpha = (0.085F + awakening.climax * 0.210F + awakening.impact * 0.330F) * (float) (1.0 - t * 0.45);

                int red = awakenedAlive ? 255 : (c % 2 == 0 ? 255 : 120);
                int green = awakenedAlive ? 184 : (c % 2 == 0 ? 250 : 42);
                int blue = awakenedAlive ? 38 : (c % 2 == 0 ? 220 : 255);

                addRibbonSegment(bb, mat, lastX, lastY, lastZ, nextX, nextY, nextZ, width, red, green, blue, awakenedAlive ? alpha * 1.55F : alpha);

                lastX = nextX;
                lastY = nextY;
                lastZ = nextZ;
            }
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());

        poseStack.popPose();
    }

    /**
     * Composes six golden layers around the awakened entity, some at fixed height offsets passed
     * here (0.18, 4, 54 and 78 blocks) and the others offset inside their own methods. Each helper
     * pushes and pops its own pose and draws its own batch, relying on the colour shader and
     * additive blend set here.
     */
    private static void renderAwakenedGoldenArena(PoseStack poseStack, Vec3 camPos, FeldwayAwakenedEntity awakened, float time) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        double x = awakened.getX();
        double y = awakened.getY();
        double z = awakened.getZ();

        renderArenaFloorSigil(poseStack, camPos, x, y + 0.18, z, time);
        renderArenaBoundary(poseStack, camPos, x, y + 4.0, z, time);
        renderArenaJudgementPillars(poseStack, camPos, x, y, z, time);
        renderArenaHeavenGates(poseStack, camPos, x, y + 54.0, z, time);
        renderArenaHaloStorm(poseStack, camPos, x, y + 78.0, z, time);
        renderArenaFallingScript(poseStack, camPos, x, y, z, time);
    }

    /**
     * Flat sigil just above the ground: four concentric rings of 144 quads at radii 76 to 184 with
     * their own spins, 16 radial spokes from 38 to 190, and a zigzag of 12 V pairs between radii
     * 92, 128 and 164, all in one QUADS batch.
     */
    private static void renderArenaFloorSigil(PoseStack poseStack, Vec3 camPos, double x, double y, double z, float time) {
        poseStack.pushPose();
        poseStack.translate(x - camPos.x, y - camPos.y, z - camPos.z);

        Matrix4f mat = poseStack.last().pose();

        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        int segments = 144;
        double spinA = time * 0.012;
        double spinB = -time * 0.017;
        // pulse stays in [0, 1] and breathes the first and third rings outward by up to 3 and 5
        // blocks.
        double pulse = 0.5 + 0.5 * Math.sin(time * 0.045);

        for (int i = 0; i < segments; i++) {
            double a1 = (float) (Math.PI * 2.0) * i / segments;
            double a2 = (float) (Math.PI * 2.0) * (i + 1) / segments;

            addRingQuad(bb, mat, 0.0, 76.0 + pulse * 3.0, 2.6F, a1 + spinA, a2 + spinA, GOLD_DEEP_RED, GOLD_DEEP_GREEN, GOLD_DEEP_BLUE, 0.100F);
            addRingQuad(bb, mat, 0.0, 108.0, 1.8F, a1 - spinA * 0.6, a2 - spinA * 0.6, GOLD_RED, GOLD_GREEN, GOLD_BLUE, 0.120F);
            addRingQuad(bb, mat, 0.0, 142.0 + pulse * 5.0, 3.0F, a1 + spinB, a2 + spinB, GOLD_HOT_RED, GOLD_HOT_GREEN, GOLD_HOT_BLUE, 0.090F);
            addRingQuad(bb, mat, 0.0, 184.0, 2.4F, a1 - spinB * 0.8, a2 - spinB * 0.8, GOLD_RED, GOLD_GREEN, GOLD_BLUE, 0.080F);
        }

        for (int i = 0; i < 16; i++) {
            double angle = (float) (Math.PI * 2.0) * i / 16.0 + spinA;
            double inner = 38.0;
            double outer = 190.0;

            double x1 = Math.cos(angle) * inner;
            double z1 = Math.sin(angle) * inner;
            double x2 = Math.cos(angle) * outer;
            double z2 = Math.sin(angle) * outer;

            float alpha = i % 2 == 0 ? 0.105F : 0.065F;
            addRibbonSegment(bb, mat, x1, 0.0, z1, x2, 0.0, z2, i % 2 == 0 ? 1.7F : 1.0F, GOLD_HOT_RED, GOLD_HOT_GREEN, GOLD_HOT_BLUE, alpha);
        }

        for (int i = 0; i < 12; i++) {
            double angle = (float) (Math.PI * 2.0) * i / 12.0 - spinB;
            // angle2 sits half a step ahead (π/12 of the 2π/12 spacing), making each pair a V
            // between the rings.
            double angle2 = angle + (float) Math.PI / 12.0F;

            double r1 = 92.0;
            double r2 = 128.0;
            double r3 = 164.0;

            addRibbonSegment(bb, mat, Math.cos(angle) * r1, 0.0, Math.sin(angle) * r1, Math.cos(angle2) * r2, 0.0, Math.sin(angle2) * r2, 1.35F, GOLD_DEEP_RED, GOLD_DEEP_GREEN, GOLD_DEEP_BLUE, 0.100F);
            addRibbonSegment(bb, mat, Math.cos(angle2) * r2, 0.0, Math.sin(angle2) * r2, Math.cos(angle) * r3, 0.0, Math.sin(angle) * r3, 1.35F, GOLD_RED, GOLD_GREEN, GOLD_BLUE, 0.120F);
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());

        poseStack.popPose();
    }

    /**
     * Boundary around the arena: four ring layers from radius 208, each 9 blocks wider and 10
     * higher, alternating spin direction and losing 0.012 alpha per layer, plus 24 short upright
     * spears near radius 214.
     */
    private static void renderArenaBoundary(PoseStack poseStack, Vec3 camPos, double x, double y, double z, float time) {
        poseStack.pushPose();
        poseStack.translate(x - camPos.x, y - camPos.y, z - camPos.z);

        Matrix4f mat = poseStack.last().pose();

        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        int segments = 128;
        double spin = time * 0.010;
        double pulse = 0.5 + 0.5 * Math.sin(time * 0.035);

        for (int layer = 0; layer < 4; layer++) {
            double radius = 208.0 + layer * 9.0 + pulse * 5.0;
            float width = 2.0F + layer * 0.65F;
            float alpha = 0.080F - layer * 0.012F;

            for (int i = 0; i < segments; i++) {
                double a1 = (float) (Math.PI * 2.0) * i / segments + spin * (layer % 2 == 0 ? 1.0 : -1.0);
                double a2 = (float) (Math.PI * 2.0) * (i + 1) / segments + spin * (layer % 2 == 0 ? 1.0 : -1.0);

                addRingQuad(bb, mat, layer * 10.0, radius, width, a1, a2, GOLD_RED, GOLD_GREEN, GOLD_BLUE, alpha);
            }
        }

        for (int i = 0; i < 24; i++) {
            double angle = (float) (Math.PI * 2.0) * i / 24.0 + spin;
            double radius = 214.0 + Math.sin(time * 0.050 + i) * 5.0;
            double px = Math.cos(angle) * radius;
            double pz = Math.sin(angle) * radius;
            double height = 22.0 + (i % 3) * 10.0 + Math.sin(time * 0.040 + i * 0.80) * 5.0;

            addVerticalAuroraSpear(bb, mat, px, 0.0, pz, height, i % 2 == 0 ? 2.20F : 1.40F, (float) angle, GOLD_HOT_RED, GOLD_HOT_GREEN, GOLD_HOT_BLUE, 0.100F);
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());

        poseStack.popPose();
    }

    /**
     * Twelve orbiting pillars in world coordinates alternating between radius 136 and 182, each
     * three stacked spears (wide faint deep, base, narrow bright hot) plus two side arms rising
     * from 58% to 78% of the pillar height and reaching 24 blocks out along the tangent.
     */
    private static void renderArenaJudgementPillars(PoseStack poseStack, Vec3 camPos, double x, double y, double z, float time) {
        poseStack.pushPose();
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z);

        Matrix4f mat = poseStack.last().pose();

        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        int pillars = 12;

        for (int i = 0; i < pillars; i++) {
            double baseAngle = (float) (Math.PI * 2.0) * i / pillars + time * 0.012;
            double radius = 136.0 + (i % 2) * 46.0 + Math.sin(time * 0.028 + i) * 8.0;

            double px = x + Math.cos(baseAngle) * radius;
            double pz = z + Math.sin(baseAngle) * radius;
            double bottom = y + 2.0;
            double height = 122.0 + Math.sin(time * 0.035 + i * 0.90) * 24.0;

            float width = 3.0F + (i % 3) * 0.75F;
            float alpha = 0.080F + (float) (0.5 + 0.5 * Math.sin(time * 0.060 + i)) * 0.055F;

            addVerticalAuroraSpear(bb, mat, px, bottom, pz, height, width * 3.0F, (float) baseAngle, GOLD_DEEP_RED, GOLD_DEEP_GREEN, GOLD_DEEP_BLUE, alpha * 0.40F);
            addVerticalAuroraSpear(bb, mat, px, bottom, pz, height, width * 1.6F, (float) baseAngle, GOLD_RED, GOLD_GREEN, GOLD_BLUE, alpha * 0.80F);
            addVerticalAuroraSpear(bb, mat, px, bottom, pz, height, width * 0.65F, (float) baseAngle, GOLD_HOT_RED, GOLD_HOT_GREEN, GOLD_HOT_BLUE, alpha * 1.20F);

            double sideAngle = baseAngle + Math.PI / 2.0;
            addRibbonSegment(bb, mat, px, bottom + height * 0.58, pz, px + Math.cos(sideAngle) * 24.0, bottom + height * 0.78, pz + Math.sin(sideAngle) * 24.0, 1.20F, GOLD_HOT_RED, GOLD_HOT_GREEN, GOLD_HOT_BLUE, alpha);
            addRibbonSegment(bb, mat, px, bottom + height * 0.58, pz, px - Math.cos(sideAngle) * 24.0, bottom + height * 0.78, pz - Math.sin(sideAngle) * 24.0, 1.20F, GOLD_HOT_RED, GOLD_HOT_GREEN, GOLD_HOT_BLUE, alpha);
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());

        poseStack.popPose();
    }

    /**
     * Eight gate frames on a circle near radius 98, counter-rotating. Each frame lies along the
     * tangent: two uprights at ±w, a bright top bar and a thinner faint bottom bar, centred
     * vertically on the ring height.
     */
    private static void renderArenaHeavenGates(PoseStack poseStack, Vec3 camPos, double x, double y, double z, float time) {
        poseStack.pushPose();
        poseStack.translate(x - camPos.x, y - camPos.y, z - camPos.z);

        Matrix4f mat = poseStack.last().pose();

        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        int gates = 8;
        double spin = -time * 0.018;

        for (int i = 0; i < gates; i++) {
            double angle = (float) (Math.PI * 2.0) * i / gates + spin;
            double radius = 98.0 + Math.sin(time * 0.035 + i) * 10.0;
            double cx = Math.cos(angle) * radius;
            double cz = Math.sin(angle) * radius;

            double tangent = angle + Math.PI / 2.0;
            double w = 11.0 + (i % 2) * 3.0;
            double h = 48.0 + Math.sin(time * 0.045 + i * 0.70) * 8.0;

            double lx = Math.cos(tangent) * w;
            double lz = Math.sin(tangent) * w;

            double x1 = cx - lx;
            double z1 = cz - lz;
            double x2 = cx + lx;
            double z2 = cz + lz;

            // The uprights are vertical, so addRibbonSegment falls back to the X axis and their
            // width runs along X whatever the gate's angle.
            addRibbonSegment(bb, mat, x1, -h * 0.42, z1, x1, h * 0.42, z1, 2.2F, GOLD_RED, GOLD_GREEN, GOLD_BLUE, 0.140F);
            addRibbonSegment(bb, mat, x2, -h * 0.42, z2, x2, h * 0.42, z2, 2.2F, GOLD_RED, GOLD_GREEN, GOLD_BLUE, 0.140F);
            addRibbonSegment(bb, mat, x1, h * 0.42, z1, x2, h * 0.42, z2, 2.2F, GOLD_HOT_RED, GOLD_HOT_GREEN, GOLD_HOT_BLUE, 0.180F);
            addRibbonSegment(bb, mat, x1, -h * 0.42, z1, x2, -h * 0.42, z2, 1.2F, GOLD_DEEP_RED, GOLD_DEEP_GREEN, GOLD_DEEP_BLUE, 0.100F);
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());

        poseStack.popPose();
    }

    /**
     * Five tilted halo rings above the arena; each call sets its own tilt, radius, width, alpha,
     * spin rate (sign sets direction) and height offset.
     */
    private static void renderArenaHaloStorm(PoseStack poseStack, Vec3 camPos, double x, double y, double z, float time) {
        poseStack.pushPose();
        poseStack.translate(x - camPos.x, y - camPos.y, z - camPos.z);

        renderArenaHaloRing(poseStack, time, 0.0F, 0.0F, 68.0F, 2.00F, 0.160F, 0.030F, 0.0F);
        renderArenaHaloRing(poseStack, time, -35.0F, 18.0F, 92.0F, 2.30F, 0.120F, -0.024F, 12.0F);
        renderArenaHaloRing(poseStack, time, 28.0F, -24.0F, 118.0F, 2.80F, 0.100F, 0.019F, -8.0F);
        renderArenaHaloRing(poseStack, time, 62.0F, 0.0F, 48.0F, 1.40F, 0.180F, -0.044F, 22.0F);
        renderArenaHaloRing(poseStack, time, -58.0F, 0.0F, 42.0F, 1.20F, 0.160F, 0.052F, -22.0F);

        poseStack.popPose();
    }

    /**
     * Pushes its own pose so the offset and tilts apply to this ring only: the ring is built flat,
     * then tilted about X and Z. Each segment gets three layered quads as elsewhere, with a pulse
     * between 0.65 and 1.0 that ripples around the ring.
     */
    private static void renderArenaHaloRing(PoseStack poseStack, float time, float tiltX, float tiltZ, float radius, float width, float alpha, float spinSpeed, float yOffset) {
        poseStack.pushPose();

        poseStack.translate(0.0F, yOffset, 0.0F);
        poseStack.mulPose(new Quaternionf().rotateX((float) Math.toRadians(tiltX)));
        poseStack.mulPose(new Quaternionf().rotateZ((float) Math.toRadians(tiltZ)));

        Matrix4f mat = poseStack.last().pose();

        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        int segments = 128;
        double spin = time * spinSpeed;
        // Lifts the whole ring by up to ±1.5 blocks; including radius in the phase keeps rings of
        // different size out of step.
        double wave = Math.sin(time * 0.040 + radius * 0.07) * 1.50;

        for (int i = 0; i < segments; i++) {
            double a1 = (float) (Math.PI * 2.0) * i / segments + spin;
            double a2 = (float) (Math.PI * 2.0) * (i + 1) / segments + spin;
            float pulse = 0.65F + (float) (0.5 + 0.5 * Math.sin(time * 0.080 + i * 0.17)) * 0.35F;

            addRingQuad(bb, mat, wave, radius, width * 3.0F, a1, a2, GOLD_DEEP_RED, GOLD_DEEP_GREEN, GOLD_DEEP_BLUE, alpha * 0.28F * pulse);
            addRingQuad(bb, mat, wave, radius, width * 1.4F, a1, a2, GOLD_RED, GOLD_GREEN, GOLD_BLUE, alpha * pulse);
            addRingQuad(bb, mat, wave, radius, width * 0.55F, a1, a2, GOLD_HOT_RED, GOLD_HOT_GREEN, GOLD_HOT_BLUE, alpha * 1.35F * pulse);
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());

        poseStack.popPose();
    }

    /**
     * Twenty-eight small glyph marks in world space that circle the arena and fall from 118 to 8
     * blocks above the entity over each cycle. Alpha follows sin(cycle × π), zero at both ends, so
     * the jump from bottom back to top is invisible.
     */
    private static void renderArenaFallingScript(PoseStack poseStack, Vec3 camPos, double x, double y, double z, float time) {
        poseStack.pushPose();
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z);

        Matrix4f mat = poseStack.last().pose();

        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        int glyphs = 28;

        for (int i = 0; i < glyphs; i++) {
            float h1 = hash(i * 8191 + 9);
            float h2 = hash(i * 6151 + 31);
            float h3 = hash(i * 3571 + 57);

            double angle = h1 * (float) (Math.PI * 2.0) + time * (0.006 + h2 * 0.012);
            double radius = 52.0 + h2 * 160.0;
            double px = x + Math.cos(angle) * radius;
            double pz = z + Math.sin(angle) * radius;
            double cycle = (time * (0.020 + h3 * 0.008) + h1) % 1.0;
            double py = y + 118.0 - cycle * 110.0;
            double size = 5.0 + h3 * 8.0;
            float alpha = (float) (Math.sin(cycle * Math.PI) * 0.095);

            double angle2 = angle + Math.PI / 2.0;
            double sx = Math.cos(angle2) * size;
            double sz = Math.sin(angle2) * size;

            addRibbonSegment(bb, mat, px - sx, py, pz - sz, px + sx, py + size * 0.25, pz + sz, 0.90F, GOLD_HOT_RED, GOLD_HOT_GREEN, GOLD_HOT_BLUE, alpha);
            addRibbonSegment(bb, mat, px, py - size * 0.65, pz, px, py + size * 0.65, pz, 0.70F, GOLD_RED, GOLD_GREEN, GOLD_BLUE, alpha * 0.80F);

            // Every third glyph gets an extra short diagonal stroke.
            if (i % 3 == 0) {
                addRibbonSegment(bb, mat, px - sx * 0.55, py - size * 0.35, pz - sz * 0.55, px + sx * 0.55, py + size * 0.35, pz + sz * 0.55, 0.55F, GOLD_DEEP_RED, GOLD_DEEP_GREEN, GOLD_DEEP_BLUE, alpha);
            }
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());

        poseStack.popPose();
    }

    /**
     * One annular-sector quad at height y from radius − width to radius + width between angles a1
     * and a2. Inner vertices are transparent and outer ones carry the alpha, so each ring fades
     * inward. Example: alpha 0.1 becomes 25 of 255.
     */
    private static void addRingQuad(BufferBuilder bb, Matrix4f mat, double y, double radius, float width, double a1, double a2, int red, int green, int blue, float alpha) {
        double inner = radius - width;
        double outer = radius + width;
        int a = Mth.clamp((int) (alpha * 255.0F), 0, 255);

        bb.addVertex(mat, (float) (Math.cos(a1) * inner), (float) y, (float) (Math.sin(a1) * inner)).setColor(red, green, blue, 0);
        bb.addVertex(mat, (float) (Math.cos(a1) * outer), (float) y, (float) (Math.sin(a1) * outer)).setColor(red, green, blue, a);
        bb.addVertex(mat, (float) (Math.cos(a2) * outer), (float) y, (float) (Math.sin(a2) * outer)).setColor(red, green, blue, a);
        bb.addVertex(mat, (float) (Math.cos(a2) * inner), (float) y, (float) (Math.sin(a2) * inner)).setColor(red, green, blue, 0);
    }

    /**
     * Tapering quad standing at (x, y, z): the base spans ±width along the direction of angle and
     * the top narrows to 35% of that. Alpha alternates around the corners, so opacity shades
     * diagonally across the spear.
     */
    private static void addVerticalAuroraSpear(BufferBuilder bb, Matrix4f mat, double x, double y, double z, double height, float width, float angle, int red, int green, int blue, float alpha) {
        double ox = Math.cos(angle) * width;
        double oz = Math.sin(angle) * width;
        int a = Mth.clamp((int) (alpha * 255.0F), 0, 255);

        bb.addVertex(mat, (float) (x - ox), (float) y, (float) (z - oz)).setColor(red, green, blue, 0);
        bb.addVertex(mat, (float) (x + ox), (float) y, (float) (z + oz)).setColor(red, green, blue, a);
        bb.addVertex(mat, (float) (x + ox * 0.35), (float) (y + height), (float) (z + oz * 0.35)).setColor(red, green, blue, 0);
        bb.addVertex(mat, (float) (x - ox * 0.35), (float) (y + height), (float) (z - oz * 0.35)).setColor(red, green, blue, a);
    }

    /**
     * Flat band from point 1 to point 2, widened by width on each side along dir × up, which works
     * out to (−dz, 0, dx) and so stays horizontal. Vertical segments give a near-zero cross
     * product and use the X axis instead. The minus side is transparent and the plus side carries
     * the alpha.
     */
    private static void addRibbonSegment(BufferBuilder bb, Matrix4f mat, double x1, double y1, double z1, double x2, double y2, double z2, float width, int red, int green, int blue, float alpha) {
        Vec3 dir = new Vec3(x2 - x1, y2 - y1, z2 - z1);
        Vec3 side = dir.cross(new Vec3(0.0, 1.0, 0.0));

        if (side.lengthSqr() < 0.0001) {
            side = new Vec3(1.0, 0.0, 0.0);
        } else {
            side = side.normalize();
        }

        side = side.scale(width);

        int a = Mth.clamp((int) (alpha * 255.0F), 0, 255);

        bb.addVertex(mat, (float) (x1 - side.x), (float) y1, (float) (z1 - side.z)).setColor(red, green, blue, 0);
        bb.addVertex(mat, (float) (x1 + side.x), (float) y1, (float) (z1 + side.z)).setColor(red, green, blue, a);
        bb.addVertex(mat, (float) (x2 + side.x), (float) y2, (float) (z2 + side.z)).setColor(red, green, blue, a);
        bb.addVertex(mat, (float) (x2 - side.x), (float) y2, (float) (z2 - side.z)).setColor(red, green, blue, 0);
    }

    /**
     * Picks the nearest living awakening entity within 620 blocks and splits its progress into
     * overlapping smoothed phases, each mapped from its own progress window onto 0..1.
     */
    private static AwakeningAurora findAwakening(ClientLevel level, Vec3 camPos) {
        FeldwayAwakeningEntity best = null;
        double bestDistance = Double.MAX_VALUE;

        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof FeldwayAwakeningEntity awakening)) {
                continue;
            }

            if (!awakening.isAlive()) {
                continue;
            }

            double dist = awakening.position().distanceToSqr(camPos);

            if (dist < bestDistance && dist <= 620.0 * 620.0) {
                bestDistance = dist;
                best = awakening;
            }
        }

        if (best == null) {
            return null;
        }

        float progress = best.getAwakeningProgress();

        // Windows: power 0.08–1.0, early 0.10–0.38, mid 0.32–0.62, climax 0.56–0.92, impact
        // 0.82–1.0; collapse covers the last 45% of impact. Example at progress 0.5: power =
        // smooth(0.457) ≈ 0.435, early 1, mid = smooth(0.6) = 0.648, climax and impact 0.
        float power = smooth(Mth.clamp((progress - 0.08F) / 0.92F, 0.0F, 1.0F));
        float early = smooth(Mth.clamp((progress - 0.10F) / 0.28F, 0.0F, 1.0F));
        float mid = smooth(Mth.clamp((progress - 0.32F) / 0.30F, 0.0F, 1.0F));
        float climax = smooth(Mth.clamp((progress - 0.56F) / 0.36F, 0.0F, 1.0F));
        float impact = smooth(Mth.clamp((progress - 0.82F) / 0.18F, 0.0F, 1.0F));
        // Rises and falls once over the impact phase, peaking at impact 0.5 and back to 0 at
        // impact 1.
        float impactPulse = Mth.sin(impact * (float) Math.PI);
        float collapse = smooth(Mth.clamp((impact - 0.55F) / 0.45F, 0.0F, 1.0F));

        return new AwakeningAurora(best.position(), progress, power, early, mid, climax, impact, impactPulse, collapse);
    }

    /**
     * Nearest awakened entity within 760 blocks that is alive and not removed, or null.
     */
    private static FeldwayAwakenedEntity findAwakened(ClientLevel level, Vec3 camPos) {
        FeldwayAwakenedEntity best = null;
        double bestDistance = Double.MAX_VALUE;

        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof FeldwayAwakenedEntity awakened)) {
                continue;
            }

            if (!awakened.isAlive() || awakened.isRemoved()) {
                continue;
            }

            double dist = awakened.position().distanceToSqr(camPos);

            if (dist < bestDistance && dist <= 760.0 * 760.0) {
                bestDistance = dist;
                best = awakened;
            }
        }

        return best;
    }

    /**
     * Smoothstep 3v² − 2v³ on 0..1, flat at both ends. Example: 0.25 gives 0.156, 0.5 gives 0.5.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Deterministic bit-mixing hash: the same index always yields the same value, taken from the
     * low 24 bits and divided by 2^24 − 1, so results lie in [0, 1]. Gives indexed effects stable
     * pseudo-random traits from frame to frame.
     */
    private static float hash(int index) {
        long value = (long) index * 341873128712L;
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        value ^= value >>> 33;

        return (float) (value & 0xFFFFFFL) / 16777215.0F;
    }

    /**
     * Mutable per-ribbon state: spawn parameters, base values the motion is centred on, and the
     * live position, pose and fade updated by tickField and applyFeldwayObedience.
     */
    private static class AuroraRibbon {
        /**
         * World horizontal position; the base row sits at world height yBase.
         */
        double x;
        double z;

        /**
         * Spawn polar coordinates, about the camera for ordinary ribbons and about the awakening
         * centre for ritual ones; the fallback at the exact centre and the starting radius of the
         * ritual radius chain.
         */
        double birthAngle;
        double orbitRadius;

        /**
         * yBase is the world Y of the base row; height is the current vertical length and
         * baseHeight its spawn value.
         */
        float yBase;
        float height;
        float baseHeight;

        float baseWidth;

        float waveAmp;
        float baseWaveAmp;
        float waveFreq;

        /**
         * Degrees, applied about the vertical axis in renderAurora.
         */
        float yaw;

        /**
         * Idle roll and pitch are base + sin(time) × swing; applyFeldwayObedience takes them over
         * while the ribbon is steered.
         */
        float baseRoll;
        float roll;
        float rollSwing;

        float basePitch;
        float pitch;
        float pitchSwing;

        float seed;

        float yawDrift;

        /**
         * Current fade 0..1 eased by tickField; alphaScale and brightness are fixed per ribbon at
         * spawn.
         */
        float alpha;
        float alphaScale;
        float brightness;
        /**
         * Per-ribbon share of the minimum distance isFarEnoughFromOthers demands between two
         * secondary ribbons.
         */
        float spacing;
        float uOffset;
        float orbitDir;
        /**
         * 0..1 weight with which a ritual steers this ribbon and boosts its width, alpha and
         * twist.
         */
        float obedience;

        /**
         * Incremented once per tickField call.
         */
        int age;

        /**
         * main and ritual are never both true; both false marks a secondary ribbon.
         */
        boolean main;
        boolean ritual;

        /**
         * Creation index of a ritual ribbon, 0 for others; its modulo terms spread ritual targets
         * in radius and height.
         */
        int ritualLane;
        int shapeType;
        int widthProfile;
    }

    /**
     * One frame's snapshot of the nearest awakening: its position, raw progress and the phase
     * values derived from it.
     */
    private record AwakeningAurora(
            Vec3 center,
            float progress,
            float power,
            float early,
            float mid,
            float climax,
            float impact,
            float impactPulse,
            float collapse
    ) {
    }
}
