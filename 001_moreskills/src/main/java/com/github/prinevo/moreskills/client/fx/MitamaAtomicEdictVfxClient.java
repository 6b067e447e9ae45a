package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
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

/*
 * Client-side atomic edict visual effect: tracks active casts, draws their pressure, ribbon,
 * and beam layers each frame, and builds the per-cast particle and strand data.
 */
public final class MitamaAtomicEdictVfxClient {
    private static final List<AtomicCast> CASTS = new ArrayList<>();
    private static boolean initialized;

    private MitamaAtomicEdictVfxClient() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(MitamaAtomicEdictVfxClient::render);
    }

    public static void spawn(
            int casterId,
            double x,
            double y,
            double z,
            float radius,
            long seed,
            int durationTicks,
            int releaseTick
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;
        if (minecraft.player.distanceToSqr(x, y, z) > 760.0 * 760.0) return;

        int duration = Math.max(700, durationTicks);
        int release = Mth.clamp(releaseTick, 360, duration - 220);
        CASTS.add(new AtomicCast(new Vec3(x, y, z), Mth.clamp(radius, 14.0F, 190.0F), seed, duration, release, Util.getMillis()));
        if (CASTS.size() > 2) CASTS.remove(0);
    }

    private static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            CASTS.clear();
            return;
        }

        long now = Util.getMillis();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        poseStack.pushPose();
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        Matrix4f matrix = poseStack.last().pose();

        Iterator<AtomicCast> iterator = CASTS.iterator();
        while (iterator.hasNext()) {
            AtomicCast cast = iterator.next();
            if (cast.dead(now)) {
                iterator.remove();
                continue;
            }
            cast.render(matrix, now);
        }

        poseStack.popPose();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    private static final class AtomicCast {
        private static final int RADIAL_STRANDS = 54;
        private static final int ORBIT_STRANDS = 6;
        private static final int RAIN_LINES = 96;
        private static final int SPARKS = 260;
        private static final int CIRCUITS = 44;
        private static final int ASCENT_THREADS = 124;
        private static final int FLOATING_SQUARES = 72;

        private final Vec3 origin;
        private final float radius;
        private final long seed;
        private final int durationTicks;
        private final int releaseTick;
        private final long created;
        private final RadialStrand[] radialStrands = new RadialStrand[RADIAL_STRANDS];
        private final OrbitStrand[] orbitStrands = new OrbitStrand[ORBIT_STRANDS];
        private final RainLine[] rainLines = new RainLine[RAIN_LINES];
        private final float[] sparks = new float[SPARKS];
        private final Circuit[] circuits = new Circuit[CIRCUITS];
        private final AscentThread[] ascentThreads = new AscentThread[ASCENT_THREADS];
        private final FloatingSquare[] floatingSquares = new FloatingSquare[FLOATING_SQUARES];
        private boolean releaseTriggered;

        private AtomicCast(Vec3 origin, float radius, long seed, int durationTicks, int releaseTick, long created) {
            this.origin = origin;
            this.radius = radius;
            this.seed = seed;
            this.durationTicks = durationTicks;
            this.releaseTick = releaseTick;
            this.created = created;
            for (int i = 0; i < RADIAL_STRANDS; i++) {
                float angle = i * (float) (Math.PI * 2.0) / RADIAL_STRANDS + (hash(seed, 1000 + i) - 0.5F) * 0.04F;
                float length = radius * (0.96F + (hash(seed, 2000 + i) - 0.5F) * 0.10F);
                float height = 0.42F + hash(seed, 3000 + i) * 1.55F;
                float delay = hash(seed, 4000 + i) * 0.24F;
                float kink = hash(seed, 5000 + i);
                radialStrands[i] = new RadialStrand(angle, length, height, delay, kink);
            }
            for (int i = 0; i < ORBIT_STRANDS; i++) {
                float angle = i * (float) (Math.PI * 2.0) / ORBIT_STRANDS + hash(seed, 6000 + i) * 0.42F;
                float height = 0.55F + hash(seed, 7000 + i) * 1.85F;
                float speed = 0.012F + hash(seed, 8000 + i) * 0.007F;
                float size = 0.64F + hash(seed, 9000 + i) * 0.20F;
                orbitStrands[i] = new OrbitStrand(angle, height, speed, size, hash(seed, 10000 + i));
            }
            for (int i = 0; i < RAIN_LINES; i++) {
                float angle = i * (float) (Math.PI * 2.0) / RAIN_LINES + (hash(seed, 11000 + i) - 0.5F) * 0.25F;
                float dist = radius * (0.34F + hash(seed, 12000 + i) * 0.98F);
                float height = radius * (1.25F + hash(seed, 13000 + i) * 2.10F);
                float delay = hash(seed, 14000 + i) * 0.66F;
                rainLines[i] = new RainLine(angle, dist, height, delay, hash(seed, 15000 + i));
            }
            for (int i = 0; i < SPARKS; i++) {
                sparks[i] = hash(seed, 16000 + i);
            }
            for (int i = 0; i < ASCENT_THREADS; i++) {
                float angle = hash(seed, 20000 + i) * (float) (Math.PI * 2.0);
                float dist = radius * (0.18F + hash(seed, 21000 + i) * 0.72F);
                float height = 2.8F + hash(seed, 22000 + i) * 5.8F;
                float speed = 0.006F + hash(seed, 23000 + i) * 0.012F;
                ascentThreads[i] = new AscentThread(angle, dist, height, speed, hash(seed, 24000 + i));
            }
            for (int i = 0; i < FLOATING_SQUARES; i++) {
                float angle = hash(seed, 25000 + i) * (float) (Math.PI * 2.0);
                float dist = radius * (0.18F + hash(seed, 26000 + i) * 0.72F);
                float height = 1.4F + hash(seed, 27000 + i) * 6.8F;
                float speed = 0.0045F + hash(seed, 28000 + i) * 0.008F;
                float size = 0.14F + hash(seed, 29000 + i) * 0.42F;
                floatingSquares[i] = new FloatingSquare(angle, dist, height, speed, size, hash(seed, 30000 + i));
            }
            for (int i = 0; i < CIRCUITS; i++) {
                float angle = i * (float) (Math.PI * 2.0) / CIRCUITS + hash(seed, 17000 + i) * 0.19F;
                float dist = radius * (0.62F + hash(seed, 18000 + i) * 0.96F);
                circuits[i] = new Circuit(angle, dist, hash(seed, 19000 + i));
            }
        }

        private boolean dead(long now) {
            return ageTicks(now) > durationTicks + 160.0;
        }

        private double ageTicks(long now) {
            return Math.max(0.0, (now - created) / 50.0);
        }

        private void render(Matrix4f matrix, long now) {
            double age = ageTicks(now);
            float releaseAge = releaseTick;
            float suckStart = releaseAge - 24.0F;
            float calmStart = releaseAge - 10.0F;
            float calmEnd = releaseAge;
            float charge = Mth.clamp((float) (age / Math.max(1.0F, suckStart)), 0.0F, 1.0F);
            float preSuck = smooth(Mth.clamp((float) ((age - suckStart) / Math.max(1.0F, calmStart - suckStart)), 0.0F, 1.0F));
            float release = Mth.clamp((float) ((age - releaseAge) / 54.0), 0.0F, 1.0F);
            float hold = 1.0F - smooth(Mth.clamp((float) ((age - releaseAge - 42.0) / 190.0), 0.0F, 1.0F));
            float fade = 1.0F - smooth(Mth.clamp((float) ((age - durationTicks + 80.0) / 80.0), 0.0F, 1.0F));
            if (!releaseTriggered && age >= releaseAge) {
                releaseTriggered = true;
                PathsClientState.triggerManualShake(260, 10.5F, 18.0F);
            }
            if (age >= calmStart && age < calmEnd) {
                return;
            }

            double x = origin.x;
            double y = origin.y;
            double z = origin.z;
            float chargeLive = age < calmStart ? smooth(charge) * (1.0F - preSuck * 0.90F) : 0.0F;
            float releaseLive = smooth(release) * hold * fade;
            float aftermath = smooth(Mth.clamp((float) ((age - releaseAge) / 220.0), 0.0F, 1.0F)) * fade;

            RenderSystem.blendFuncSeparate(770, 771, 1, 771);
            renderVioletPressure(matrix, x, y, z, age, chargeLive, aftermath);
            renderGroundBloom(matrix, x, y, z, age, chargeLive, releaseLive, aftermath);
            renderCasterPressureBody(matrix, x, y, z, age, chargeLive, releaseLive, aftermath);
            RenderSystem.blendFuncSeparate(770, 1, 1, 0);
            renderCasterChargeCrown(matrix, x, y, z, age, chargeLive, releaseLive);
            renderCasterFramingVeil(matrix, x, y, z, age, chargeLive, releaseLive);
            renderRadialStrands(matrix, x, y, z, age, chargeLive);
            renderOrbitStrands(matrix, x, y, z, age, chargeLive);
            renderFallingDomain(matrix, x, y, z, age, chargeLive);
            renderAscentThreads(matrix, x, y, z, age, chargeLive);
            renderFloatingSquares(matrix, x, y, z, age, chargeLive);
            renderCircuitScars(matrix, x, y, z, age, chargeLive);
            renderCircuitGlyphBursts(matrix, x, y, z, age, chargeLive);
            renderSparks(matrix, x, y, z, age, chargeLive, releaseLive, aftermath);

            if (releaseLive > 0.001F) {
                RenderSystem.blendFuncSeparate(770, 771, 1, 771);
                RenderSystem.depthMask(true);
                renderExpandingBeamCore(matrix, x, y, z, age, releaseLive);
                RenderSystem.depthMask(false);
                RenderSystem.blendFuncSeparate(770, 1, 1, 0);
                renderExpandingBeamGlow(matrix, x, y, z, age, releaseLive);
                renderBeamInteriorStorm(matrix, x, y, z, age, releaseLive);
                renderImpactRings(matrix, x, y, z, age, releaseLive, aftermath);
            }
            RenderSystem.blendFuncSeparate(770, 1, 1, 0);
            renderReleaseBlip(matrix, x, y, z, age, releaseLive);
            renderFinalCasterHalo(matrix, x, y, z, age);
            renderVanishingApotheosis(matrix, x, y, z, age);
        }

        private void renderVioletPressure(Matrix4f matrix, double x, double y, double z, double time, float charge, float aftermath) {
            float alpha = charge * (0.42F + 0.14F * (float) Math.sin(time * 0.055)) + aftermath * 0.44F;
            if (alpha <= 0.001F) return;

            renderSphere(matrix, x, y + radius * 0.34, z, radius * (0.78F + charge * 0.24F), radius * (0.46F + charge * 0.14F), 138, 0, 255, alpha * 0.86F, 10, 96, time * 0.006, 1.0F);
            renderSphere(matrix, x, y + radius * 0.40, z, radius * (1.04F + charge * 0.30F), radius * (0.58F + charge * 0.18F), 96, 0, 255, alpha * 0.34F, 10, 96, -time * 0.004, 1.4F);
            renderSphere(matrix, x, y + radius * 0.26, z, radius * (0.48F + charge * 0.20F), radius * (0.28F + charge * 0.10F), 255, 110, 255, alpha * 0.42F, 8, 72, time * 0.012, 0.9F);
        }

        private void renderGroundBloom(Matrix4f matrix, double x, double y, double z, double time, float charge, float release, float aftermath) {
            float live = Mth.clamp(charge * 0.80F + release * 1.65F + aftermath * 0.52F, 0.0F, 1.0F);
            if (live <= 0.001F) return;
            double expansion = radius * (0.22 + smooth((float) Math.min(1.0, time / releaseTick)) * 0.36 + release * 0.88);
            renderFlatDisk(matrix, x, y + 0.025, z, expansion * 0.06, expansion * 0.54, 151, 35, 255, live * 0.28F, 96);
            renderFlatDisk(matrix, x, y + 0.03, z, expansion * 0.22, expansion * 0.76, 255, 82, 245, live * 0.18F, 96);
        }

        private void renderRadialStrands(Matrix4f matrix, double x, double y, double z, double time, float charge) {
            if (charge <= 0.001F) return;
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            float pulse = 0.80F + 0.20F * (float) Math.sin(time * 0.92);
            float live = Mth.clamp(charge * 2.25F, 0.0F, 1.0F);
            double casterGround = terrainY(x, y, z) + 0.06;
            for (int i = 0; i < radialStrands.length; i++) {
                RadialStrand strand = radialStrands[i];
                float grow = smooth(Mth.clamp((charge - strand.delay * 0.42F) / 0.32F, 0.0F, 1.0F));
                if (grow <= 0.001F) continue;
                double angle = strand.angle + Math.sin(time * 0.010 + strand.kink * 9.0) * 0.022;
                double sideAngle = angle + (strand.kink > 0.5F ? (float) (Math.PI / 2.0) : (float) (-Math.PI / 2.0));
                double maxLen = Math.min(strand.length, radius * 1.02);
                double startR = 0.17;
                double endR = startR + (maxLen - startR) * grow;
                if (endR <= startR + 0.05) continue;
                Color color = rainbow(time, strand.kink + i * 0.037, 1.0F, 5.2F, 0.001F);
                float alpha = Mth.clamp(live * pulse * (0.88F + strand.kink * 0.48F), 0.0F, 1.0F);
                float width = 0.0068F + strand.kink * 0.0068F;

                double lastX = x + Math.cos(angle) * startR;
                double lastZ = z + Math.sin(angle) * startR;
                double lastY = casterGround + 0.02;
                int segments = 8;
                for (int s = 1; s <= segments; s++) {
                    double f = s / (double) segments;
                    double pathR = startR + (endR - startR) * f;
                    double chipUnit = radius * (0.0048 + strand.kink * 0.0082);
                    double stepSide = ((s % 3) - 1.0) * chipUnit;
                    if ((s & 1) == 0) stepSide *= -1.0;
                    double px = x + Math.cos(angle) * pathR + Math.cos(sideAngle) * stepSide;
                    double pz = z + Math.sin(angle) * pathR + Math.sin(sideAngle) * stepSide;
                    double terrain = terrainY(px, y, pz) + 0.065;
                    double lift = Math.max(0.0, f - 0.78) * (0.74 + strand.height * 0.52) * grow;
                    double targetY = terrain + lift;
                    if (Math.abs(targetY - lastY) > 0.42) {
                        wrote |= addCircuitRibbon(buffer, matrix, lastX, lastY, lastZ, lastX, targetY, lastZ, width, 160, 0, 255, color, alpha, 1.10F);
                        wrote |= addCircuitNode(buffer, matrix, lastX, targetY, lastZ, width * 1.85F, color, alpha * 0.80F);
                    }
                    wrote |= addCircuitRibbon(buffer, matrix, lastX, targetY, lastZ, px, targetY, pz, width, 255, 72, 255, color, alpha, 1.18F);
                    if ((s & 1) == 0) {
                        wrote |= addCircuitNode(buffer, matrix, px, targetY, pz, width * 1.05F, color, alpha * 0.42F);
                    }
                    if (((i + s) % 4) == 0 && f > 0.18 && f < 0.92) {
                        double branchDir = (((i + s) & 1) == 0) ? 1.0 : -1.0;
                        double branchLen = radius * (0.018 + strand.kink * 0.032) * grow;
                        double bx = px + Math.cos(sideAngle) * branchLen * branchDir;
                        double bz = pz + Math.sin(sideAngle) * branchLen * branchDir;
                        double by = terrainY(bx, y, bz) + 0.075 + lift * 0.48;
                        wrote |= addCircuitRibbon(buffer, matrix, px, targetY, pz, bx, by, bz, width * 0.62F, 255, 176, 255, color, alpha * 0.78F, 0.94F);
                        wrote |= addCircuitNode(buffer, matrix, bx, by, bz, width * 1.24F, color, alpha * 0.62F);
                    }
                    if (s == segments || (s == segments - 1 && strand.kink > 0.58F)) {
                        double tower = 0.62 + strand.height * 0.92;
                        wrote |= addCircuitRibbon(buffer, matrix, px, targetY, pz, px, targetY + tower, pz, width * 0.92F, 255, 208, 255, color, alpha * 0.88F, 1.08F);
                        wrote |= addCircuitNode(buffer, matrix, px, targetY + tower, pz, width * 1.95F, color, alpha * 0.72F);
                    }
                    lastX = px;
                    lastZ = pz;
                    lastY = targetY;
                }

                if (charge > 0.58F) {
                    double pulseR = endR * (0.92 + 0.08 * Math.sin(time * 0.16 + i));
                    double px = x + Math.cos(angle) * pulseR;
                    double pz = z + Math.sin(angle) * pulseR;
                    double py = terrainY(px, y, pz) + 0.12;
                    wrote |= addCameraSquare(buffer, matrix, px, py + 0.10, pz, 0.032F + strand.kink * 0.046F, color.r, color.g, color.b, alpha * 0.88F);
                }
            }

            safeDraw(buffer, wrote);
        }

        private void renderOrbitStrands(Matrix4f matrix, double x, double y, double z, double time, float charge) {
            if (charge <= 0.001F) return;
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            float live = Mth.clamp(charge * 1.9F, 0.0F, 1.0F);
            float pulse = 0.76F + 0.24F * (float) Math.sin(time * 0.60);
            for (int i = 0; i < orbitStrands.length; i++) {
                OrbitStrand strand = orbitStrands[i];
                Color color = rainbow(time, strand.variant + i * 0.052, 1.0F, 2.85F, 0.012F);
                double cycle = (time * strand.speed * 0.94 + i / (double) orbitStrands.length + strand.variant * 0.18) % 1.0;
                double bottom = y - 0.18;
                double topLimit = y + 3.46;
                double baseY = bottom + cycle * 3.64;
                double r = 0.44 + strand.size * 0.22 + 0.04 * Math.sin(time * 0.14 + i);
                double phase = strand.angle + time * 0.108 + i * 0.78;
                double lastX = 0;
                double lastY = 0;
                double lastZ = 0;
                boolean hasLast = false;
                for (int s = 0; s <= 38; s++) {
                    double u = s / 38.0;
                    double py = baseY + u * 1.82;
                    double fadeLow = Mth.clamp((float) ((py - bottom) / 0.54), 0.0F, 1.0F);
                    double fadeHigh = Mth.clamp((float) ((topLimit - py) / 0.66), 0.0F, 1.0F);
                    double fade = smooth((float) Math.min(fadeLow, fadeHigh));
                    if (fade <= 0.001) {
                        hasLast = false;
                        continue;
                    }
                    double a = phase + u * (float) (Math.PI * 2.0) * 1.72 * ((i & 1) == 0 ? 1.0 : -1.0);
                    double wobble = 0.034 * Math.sin(time * 0.22 + u * 12.0 + strand.variant * 7.0);
                    double px = x + Math.cos(a) * (r + wobble);
                    double pz = z + Math.sin(a) * (r + wobble);
                    if (hasLast) {
                        float width = 0.0085F + strand.variant * 0.0050F;
                        float alpha = Mth.clamp((float) (live * fade * pulse * 1.36), 0.0F, 1.0F);
                        wrote |= addRibbon(buffer, matrix, lastX, lastY, lastZ, px, py, pz, width * 6.0F, 112, 8, 255, alpha * 0.44F);
                        wrote |= addRibbon(buffer, matrix, lastX, lastY + 0.011, lastZ, px, py + 0.011, pz, width * 1.95F, 255, 225, 255, alpha);
                        wrote |= addRibbon(buffer, matrix, lastX, lastY + 0.022, lastZ, px, py + 0.022, pz, width * 0.72F, color.r, color.g, color.b, alpha);
                    }
                    lastX = px;
                    lastY = py;
                    lastZ = pz;
                    hasLast = true;
                    if (s % 16 == 7) {
                        double branchA = a + ((i % 2) == 0 ? (float) (Math.PI / 2.0) : (float) (-Math.PI / 2.0));
                        double bx = px + Math.cos(branchA) * (0.10 + strand.variant * 0.07);
                        double bz = pz + Math.sin(branchA) * (0.10 + strand.variant * 0.07);
                        float branchAlpha = Mth.clamp((float) (live * fade * 0.98F), 0.0F, 1.0F);
                        wrote |= addRibbon(buffer, matrix, px, py, pz, bx, py + 0.026, bz, 0.0055F, 255, 205, 255, branchAlpha);
                    }
                }
            }
            safeDraw(buffer, wrote);
        }

        private record RadialStrand(float angle, float length, float height, float delay, float kink) {
        }

        private record OrbitStrand(float angle, float height, float speed, float size, float variant) {
        }

        private record RainLine(float angle, float dist, float height, float delay, float variant) {
        }

        private record AscentThread(float angle, float dist, float height, float speed, float variant) {
        }

        private record FloatingSquare(float angle, float dist, float height, float speed, float size, float variant) {
        }

        private record Circuit(float angle, float dist, float variant) {
        }

        private record Color(int r, int g, int b) {
        }
    }
}
