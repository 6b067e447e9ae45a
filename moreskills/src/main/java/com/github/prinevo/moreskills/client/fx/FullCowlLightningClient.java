/*
 * Draws client-side lightning beams that shoot from living entities along where they look. enable
 * stores a shot under the entity id. onClientTick ages every shot once per tick and drops any shot
 * that has expired or whose entity is missing or dead. render runs at the AFTER_PARTICLES stage,
 * sets up additive blending, and hands each shot to renderShot, which builds four layered passes.
 * Every pass emits camera-facing quads through addJaggedLightning and addRibbon, and the shared
 * static time value drives the rotation and flicker.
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class FullCowlLightningClient {
    /**
     * Shots keyed by entity id. Calling enable again for the same id replaces the old shot, which
     * resets its age. A ConcurrentHashMap lets onClientTick remove entries through its iterator
     * while render or enable may touch the map.
     */
    private static final Map<Integer, ActiveLightningShot> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Animation clock, advanced by 0.22 on every client tick and never reset. It feeds ring and
     * spike rotation and the jitter hashes, so bolts keep moving even when the entity stands
     * still.
     */
    private static float time = 0.0F;

    private FullCowlLightningClient() {
    }

    public static void enable(int entityId, int duration, int percent, boolean instantLightning, boolean hundredPercentUnlocked) {
        // Lifetime is never shorter than 4 ticks, so a duration of 0 or less still gives 4.
        int life = Math.max(4, duration);
        // Out-of-range percentages are clamped, so 150 becomes 100 and 0 becomes 1.
        int power = Mth.clamp(percent, 1, 100);
        // Seed comes from id, duration and percent, so identical inputs always produce the same
        // bolt shape.
        float seed = hash(entityId * 918.37F + duration * 13.11F + percent * 71.7F);
        ACTIVE.put(entityId, new ActiveLightningShot(life, power, seed));
    }

    public static void disable(int entityId) {
        ACTIVE.remove(entityId);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The clock advances even while no level is loaded.
        time += 0.22F;

        if (minecraft.level == null) {
            // With no level loaded, all shots are dropped so old ids cannot match entities in the
            // next world.
            ACTIVE.clear();
            return;
        }

        Iterator<Map.Entry<Integer, ActiveLightningShot>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ActiveLightningShot> entry = iterator.next();
            Entity entity = minecraft.level.getEntity(entry.getKey());
            ActiveLightningShot shot = entry.getValue();
            // Age is incremented before the expiry check, so a shot with life 4 is rendered at
            // ages 0 to 3 and removed on the fourth tick.
            shot.age++;

            if (shot.age >= shot.life || !(entity instanceof LivingEntity living) || !living.isAlive()) {
                iterator.remove();
            }
        }
    }

    public static void render(RenderLevelStageEvent event) {
        // Drawing happens only once per frame at this stage, and the GL state changes are skipped
        // when nothing is active.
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
        // Partial tick lets entity positions be interpolated between ticks, so the beam follows
        // smoothly.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        // Color uses SRC_ALPHA, ONE, which is additive, so overlapping layers brighten into a glow
        // instead of covering each other.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO
        );
        // Culling is off because a ribbon's winding depends on which side the camera is on, so
        // quads must render from both faces.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        // Depth testing stays on so terrain hides the bolts, but depth writes are off so
        // translucent layers never block one another.
        RenderSystem.depthMask(false);

        for (Map.Entry<Integer, ActiveLightningShot> entry : ACTIVE.entrySet()) {
            Entity entity = minecraft.level.getEntity(entry.getKey());
            if (!(entity instanceof LivingEntity living) || !living.isAlive()) {
                continue;
            }

            renderShot(matrix, cam, living, entry.getValue(), partialTick);
        }

        // Restores the blend, depth-mask and cull state that later rendering expects.
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static void renderShot(
            Matrix4f matrix,
            Vec3 cam,
            LivingEntity entity,
            ActiveLightningShot shot,
            float partialTick
    ) {
        double x = Mth.lerp(partialTick, entity.xOld, entity.getX());
        double y = Mth.lerp(partialTick, entity.yOld, entity.getY());
        double z = Mth.lerp(partialTick, entity.zOld, entity.getZ());

        // Beam starts at two thirds of the bounding-box height, using the interpolated position.
        Vec3 start = new Vec3(x, y + entity.getBbHeight() * 0.66D, z);

        Vec3 look = entity.getLookAngle();
        // If the look vector is near zero, it falls back to a horizontal direction built from body
        // yaw.
        if (look.lengthSqr() < 0.001D) {
            float yaw = (float) Math.toRadians(entity.yBodyRot);
            look = new Vec3(-Mth.sin(yaw), 0.0D, Mth.cos(yaw));
        }
        look = look.normalize();

        float power = getVisualPower(shot.power);
        // Range scales with visual power, from 0.345 to 1.2. At 1% the range is about 107.8
        // blocks; at 100% it is 75 + 1.2 * 95 = 189.
        double range = 75.0D + power * 95.0D;
        Vec3 end = start.add(look.scale(range));

        // Fade drops linearly with age. Alpha uses its square times 1.35, so it stays at 1 until
        // fade falls below about 0.86. With life 10 and age 3, fade is 0.7 and alpha is 0.49 *
        // 1.35 ≈ 0.66.
        float lifeFade = 1.0F - (shot.age / (float) Math.max(1, shot.life));
        lifeFade = Mth.clamp(lifeFade, 0.0F, 1.0F);
        float alpha = Mth.clamp(lifeFade * lifeFade * 1.35F, 0.0F, 1.0F);

        // Width runs from about 0.30 at 1% to 0.18 + 1.2 * 0.36 ≈ 0.61 at 100%.
        float width = 0.18F + power * 0.36F;

        // Blending is additive and depth writes are off, so the order of these four passes does
        // not change the final colors.
        renderBloom(matrix, cam, start, look, power, alpha, shot.seed);
        renderMainBolt(matrix, cam, start, end, width, alpha, shot.seed, power);
        renderBranchStorm(matrix, cam, start, end, width, alpha, shot.seed, power);
        renderImpactBloom(matrix, cam, end, look, power, alpha, shot.seed);
    }

    private static void renderBloom(
            Matrix4f matrix,
            Vec3 cam,
            Vec3 start,
            Vec3 look,
            float power,
            float alpha,
            float seed
    ) {
        // Each pass owns its buffer, and buildOrThrow is called only when at least one quad was
        // added.
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );
        boolean drew = false;

        // normalA and normalB form a basis perpendicular to look, which is the plane the rings lie
        // in.
        Vec3 normalA = getNormalA(look);
        Vec3 normalB = look.cross(normalA).normalize();

        int rings = 4;
        int segments = 32;

        for (int ring = 0; ring < rings; ring++) {
            // Radius grows outward and with power. Ring 0 at power 1.2 is 0.8 + 1.44 = 2.24; ring
            // 3 is 4.19. Each ring's center also steps 0.65 forward.
            double radius = 0.80D + ring * 0.65D + power * 1.20D;
            Vec3 center = start.add(look.scale(ring * 0.65D));

            for (int i = 0; i < segments; i++) {
                // Each arc covers only 0.65 of its 1/32 slot, which leaves gaps. Outer rings spin
                // faster, at 1.8 + 0.35 per ring times the clock.
                double a0 = (i / (double) segments) * Math.PI * 2.0D + time * (1.8D + ring * 0.35D);
                double a1 = ((i + 0.65D) / (double) segments) * Math.PI * 2.0D + time * (1.8D + ring * 0.35D);

                Vec3 p0 = center
                        .add(normalA.scale(Math.cos(a0) * radius))
                        .add(normalB.scale(Math.sin(a0) * radius));

                Vec3 p1 = center
                        .add(normalA.scale(Math.cos(a1) * radius))
                        .add(normalB.scale(Math.sin(a1) * radius));

                // Each arc gets two ribbons: a wide, faint blue halo and a thin, warmer core on
                // top.
                drew |= addRibbon(buffer, matrix, cam, p0, p1, 0.045F + power * 0.045F, 0.18F, 0.72F, 1.0F, alpha * 0.28F);
                drew |= addRibbon(buffer, matrix, cam, p0, p1, 0.018F + power * 0.025F, 1.0F, 0.94F, 0.55F, alpha * 0.50F);
            }
        }

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    private static void renderMainBolt(
            Matrix4f matrix,
            Vec3 cam,
            Vec3 start,
            Vec3 end,
            float width,
            float alpha,
            float seed,
            float power
    ) {
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );
        boolean drew = false;

        // Five stacked layers go from wide and faint to narrow and bright. Each has its own seed
        // so it jitters independently, and chaos shrinks toward the inner layers.
        drew |= addJaggedLightning(buffer, matrix, cam, start, end, 34, width * 6.8F, 0.02F, 0.10F, 1.0F, alpha * 0.22F, seed + 1.0F, 5.5D + power * 5.5D);
        drew |= addJaggedLightning(buffer, matrix, cam, start, end, 30, width * 4.2F, 0.45F, 0.05F, 1.0F, alpha * 0.20F, seed + 2.0F, 4.5D + power * 4.0D);
        drew |= addJaggedLightning(buffer, matrix, cam, start, end, 28, width * 2.8F, 1.0F, 0.72F, 0.08F, alpha * 0.24F, seed + 3.0F, 3.0D + power * 3.0D);
        drew |= addJaggedLightning(buffer, matrix, cam, start, end, 40, width * 1.18F, 0.45F, 0.95F, 1.0F, alpha * 0.92F, seed + 4.0F, 2.0D + power * 2.0D);
        drew |= addJaggedLightning(buffer, matrix, cam, start, end, 42, width * 0.46F, 1.0F, 1.0F, 0.92F, alpha * 1.0F, seed + 5.0F, 1.1D + power * 1.2D);

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    private static void renderBranchStorm(
            Matrix4f matrix,
            Vec3 cam,
            Vec3 start,
            Vec3 end,
            float width,
            float alpha,
            float seed,
            float power
    ) {
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );
        boolean drew = false;

        Vec3 main = end.subtract(start);
        if (main.lengthSqr() < 0.001D) {
            return;
        }

        Vec3 dir = main.normalize();
        Vec3 normalA = getNormalA(main);
        Vec3 normalB = dir.cross(normalA).normalize();

        // Branch count grows with power: 18 + floor(0.345 * 18) = 24 at 1%, and 18 + 21 = 39 at
        // 100%.
        int count = 18 + Mth.floor(power * 18.0F);

        for (int i = 0; i < count; i++) {
            // Branch seeds depend only on the shot seed and the index, never on time. Branch
            // placement is fixed for a shot, and only their jitter animates.
            float localSeed = hash(seed * 41.0F + i * 17.0F);
            // Branches start somewhere between 8% and 92% of the way along the beam.
            float along = 0.08F + hash(localSeed * 19.0F) * 0.84F;
            Vec3 branchStart = start.lerp(end, along);

            // A random sign on each perpendicular axis spreads branches to every side.
            double sideA = hash(localSeed * 23.0F) > 0.5F ? 1.0D : -1.0D;
            double sideB = hash(localSeed * 29.0F) > 0.5F ? 1.0D : -1.0D;
            double branchLength = 7.0D + power * 18.0D + hash(localSeed * 31.0F) * 22.0D;

            // The forward component, 0.30 to 0.60, is added to the sideways parts, so branches
            // always lean along the beam.
            Vec3 branchDir = dir.scale(0.30D + hash(localSeed * 37.0F) * 0.30D)
                    .add(normalA.scale(sideA * (0.55D + hash(localSeed * 43.0F) * 0.85D)))
                    .add(normalB.scale(sideB * (0.35D + hash(localSeed * 47.0F) * 0.75D)));

            if (branchDir.lengthSqr() < 0.001D) continue;
            branchDir = branchDir.normalize();

            Vec3 branchEnd = branchStart.add(branchDir.scale(branchLength));
            // Branch alpha is 34% to 74% of the beam's, and branch width is 25% to 59%.
            float branchAlpha = alpha * (0.34F + hash(localSeed * 53.0F) * 0.40F);
            float branchWidth = width * (0.25F + hash(localSeed * 59.0F) * 0.34F);

            drew |= addJaggedLightning(buffer, matrix, cam, branchStart, branchEnd, 8, branchWidth * 2.4F, 0.10F, 0.48F, 1.0F, branchAlpha * 0.18F, localSeed + 61.0F, 3.0D + power * 4.0D);
            drew |= addJaggedLightning(buffer, matrix, cam, branchStart, branchEnd, 9, branchWidth * 1.0F, 0.72F, 0.95F, 1.0F, branchAlpha * 0.70F, localSeed + 67.0F, 1.4D + power * 2.2D);
            drew |= addJaggedLightning(buffer, matrix, cam, branchStart, branchEnd, 9, branchWidth * 0.42F, 1.0F, 0.97F, 0.7F, branchAlpha * 0.88F, localSeed + 71.0F, 0.8D + power * 1.2D);
        }

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    private static void renderImpactBloom(
            Matrix4f matrix,
            Vec3 cam,
            Vec3 end,
            Vec3 look,
            float power,
            float alpha,
            float seed
    ) {
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );
        boolean drew = false;

        Vec3 normalA = getNormalA(look);
        Vec3 normalB = look.cross(normalA).normalize();

        int spikes = 26;

        for (int i = 0; i < spikes; i++) {
            float localSeed = hash(seed * 83.0F + i * 19.0F);
            // The 26 spikes are spaced evenly around the beam end and the whole fan rotates with
            // the clock. The look component of 0.25 to 0.70 tilts them forward into a cone.
            double angle = (i / (double) spikes) * Math.PI * 2.0D + time * 2.7D;
            // Spike length is 3.5 plus up to 12 from power plus up to 10 from the hash.
            double len = 3.5D + power * 12.0D + hash(localSeed * 13.0F) * 10.0D;

            Vec3 dir = normalA.scale(Math.cos(angle))
                    .add(normalB.scale(Math.sin(angle)))
                    .add(look.scale(0.25D + hash(localSeed * 17.0F) * 0.45D))
                    .normalize();

            Vec3 spikeEnd = end.add(dir.scale(len));
            drew |= addJaggedLightning(buffer, matrix, cam, end, spikeEnd, 4, 0.050F + power * 0.070F, 0.24F, 0.68F, 1.0F, alpha * 0.32F, localSeed + 91.0F, 2.0D + power * 2.5D);
            drew |= addJaggedLightning(buffer, matrix, cam, end, spikeEnd, 4, 0.018F + power * 0.030F, 1.0F, 0.95F, 0.62F, alpha * 0.72F, localSeed + 97.0F, 0.9D + power * 1.2D);
        }

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    private static boolean addJaggedLightning(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 start,
            Vec3 end,
            int bends,
            float width,
            float r,
            float g,
            float b,
            float alpha,
            float seed,
            double chaos
    ) {
        // Invisible or zero-width strokes add nothing and report false, so callers can skip
        // drawing.
        if (alpha <= 0.001F || width <= 0.001F) {
            return false;
        }

        Vec3 main = end.subtract(start);
        if (main.lengthSqr() < 0.000001D) {
            return false;
        }

        Vec3 normalA = getNormalA(main);
        Vec3 normalB = main.normalize().cross(normalA).normalize();

        Vec3 previous = start;
        boolean drew = false;

        // Splits the line into bends segments with t going from 1/bends to 1. The previous point
        // starts exactly at start.
        for (int i = 1; i <= bends; i++) {
            float t = i / (float) bends;
            Vec3 point = start.lerp(end, t);

            // The last point is never displaced, so every bolt ends exactly at end.
            if (i < bends) {
                // Displacement follows sin(t * pi), which is zero at both ends and peaks in the
                // middle. With 4 bends, i=1 gives 0.707 and i=2 gives 1.
                float strength = Mth.sin(t * Mth.PI);
                // Offsets lie within plus or minus chaos/2 times strength, and the second axis is
                // scaled by 0.82. The time terms have opposite signs, so both axes change every
                // tick.
                double a = (hash(seed * 13.0F + i * 17.0F + time * 5.0F) - 0.5D) * chaos * strength;
                double b2 = (hash(seed * 19.0F + i * 23.0F - time * 4.0F) - 0.5D) * chaos * 0.82D * strength;
                point = point.add(normalA.scale(a)).add(normalB.scale(b2));
            }

            // Toward the end the stroke narrows by up to 12% and dims by up to 10%.
            drew |= addRibbon(buffer, matrix, cam, previous, point, width * (1.0F - t * 0.12F), r, g, b, alpha * (1.0F - t * 0.10F));
            previous = point;
        }

        return drew;
    }

    private static boolean addRibbon(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 a,
            Vec3 b,
            float width,
            float r,
            float g,
            float blue,
            float alpha
    ) {
        if (alpha <= 0.001F || width <= 0.001F) {
            return false;
        }

        Vec3 dir = b.subtract(a);
        // Segments that are nearly zero length are skipped.
        if (dir.lengthSqr() < 0.0000004D) {
            return false;
        }

        Vec3 mid = a.add(b).scale(0.5D);
        Vec3 toCam = cam.subtract(mid);
        if (toCam.lengthSqr() < 0.000001D) {
            return false;
        }

        // The side vector is perpendicular to both the segment and the view ray, which makes the
        // quad face the camera. A segment pointing straight at the camera gives a zero cross
        // product, so world up is used instead.
        Vec3 side = dir.normalize().cross(toCam.normalize());
        if (side.lengthSqr() < 0.000001D) {
            side = new Vec3(0.0D, 1.0D, 0.0D);
        }
        side = side.normalize().scale(width);

        // Corners are made relative to the camera before the pose matrix is applied.
        Vec3 a0 = a.subtract(side).subtract(cam);
        Vec3 a1 = a.add(side).subtract(cam);
        Vec3 b1 = b.add(side).subtract(cam);
        Vec3 b0 = b.subtract(side).subtract(cam);

        buffer.addVertex(matrix, (float) a0.x, (float) a0.y, (float) a0.z).setColor(r, g, blue, alpha);
        buffer.addVertex(matrix, (float) a1.x, (float) a1.y, (float) a1.z).setColor(r, g, blue, alpha);
        // The far edge uses 78% alpha, so each segment fades along its length.
        buffer.addVertex(matrix, (float) b1.x, (float) b1.y, (float) b1.z).setColor(r, g, blue, alpha * 0.78F);
        buffer.addVertex(matrix, (float) b0.x, (float) b0.y, (float) b0.z).setColor(r, g, blue, alpha * 0.78F);
        return true;
    }

    /**
     * Gives a perpendicular by crossing with world up. A vertical input such as (0,1,0) gives
     * zero, so the X axis is used instead.
     */
    private static Vec3 getNormalA(Vec3 main) {
        Vec3 normal = main.normalize().cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (normal.lengthSqr() < 0.000001D) {
            normal = new Vec3(1.0D, 0.0D, 0.0D);
        }
        return normal.normalize();
    }

    /**
     * Maps 1 to 100 percent onto 0.345 to 1.2 with a square root, so low values rise quickly: 25%
     * gives 0.25 + 0.5 * 0.95 = 0.725.
     */
    private static float getVisualPower(int percent) {
        float normalized = Mth.clamp(percent / 100.0F, 0.01F, 1.0F);
        return 0.25F + Mth.sqrt(normalized) * 0.95F;
    }

    // Deterministic pseudo-random value in [0, 1) derived from the input.
    private static float hash(float value) {
        return Mth.frac(Mth.sin(value * 12.9898F) * 43758.5453F);
    }

    /**
     * Life, power and seed are fixed when the shot is created. Only age changes, and onClientTick
     * increments it.
     */
    private static final class ActiveLightningShot {
        private final int life;
        private final int power;
        private final float seed;
        private int age;

        private ActiveLightningShot(int life, int power, float seed) {
            this.life = life;
            this.power = power;
            this.seed = seed;
        }
    }
}
