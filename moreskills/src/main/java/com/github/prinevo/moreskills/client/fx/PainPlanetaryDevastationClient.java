/*
 * Draws client-side block effects: a sphere of blocks gathered from the surrounding terrain, which
 * later bursts outward, and short bursts of blocks flung away from or drawn toward a point. The
 * entry points planet, stop, push and pull create or update visuals keyed by seed in two maps. A
 * listener that init registers once draws every live visual after translucent blocks and drops
 * expired ones. Both maps are emptied when the client level changes or is gone. All scatter comes
 * from hash(seed, index), so a given seed always produces the same layout.
 */
package com.github.prinevo.moreskills.client.fx;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class PainPlanetaryDevastationClient {
    /**
     * Keyed by seed, so repeated calls with one seed steer a single visual instead of stacking new
     * ones.
     */
    private static final Map<Long, PlanetVisual> PLANETS = new HashMap<>();
    private static final Map<Long, DebrisVisual> DEBRIS = new HashMap<>();
    private static boolean initialized;
    /**
     * Compared by reference in syncLevel to notice a world switch or disconnect.
     */
    private static ClientLevel lastLevel;

    private PainPlanetaryDevastationClient() {
    }

    /**
     * Registers the listener only on the first call, so render runs once per frame no matter how
     * many entry points call init.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(PainPlanetaryDevastationClient::render);
    }

    /**
     * Clears both maps on a level change because their positions and sampled block states belong
     * to the old world.
     */
    private static void syncLevel(Minecraft minecraft) {
        if (minecraft.level != lastLevel) {
            lastLevel = minecraft.level;
            PLANETS.clear();
            DEBRIS.clear();
        }
    }

    /**
     * Meant to be called repeatedly with one seed. Power at or above 10 selects the real-block
     * style and subtracts 10 for the phase, so 12.5 gives realBlocks with phase 2.5, while 3 gives
     * phase 3. Radius is floored at 8. On the first call the constructor and update both run, so
     * motion starts from the constructor's position.
     */
    public static void planet(long seed, double x, double y, double z, float radius, float power) {
        init();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        syncLevel(minecraft);

        double now = minecraft.level.getGameTime();
        boolean realBlocks = power >= 10.0F;
        float phase = realBlocks ? power - 10.0F : power;
        PlanetVisual visual = PLANETS.get(seed);
        if (visual == null) {
            visual = new PlanetVisual(seed, new Vec3(x, y, z), Math.max(8.0F, radius), realBlocks, now);
            PLANETS.put(seed, visual);
        }
        visual.update(new Vec3(x, y, z), Math.max(8.0F, radius), phase, realBlocks, now);
    }

    public static void stop(long seed) {
        // The visual stays registered so the explosion renders until dead() drops it.
        PlanetVisual visual = PLANETS.get(seed);
        if (visual != null) {
            visual.explode();
        }
    }

    public static void push(long seed, double x, double y, double z, float radius, float power) {
        init();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        syncLevel(minecraft);
        // A put with an existing seed replaces that burst and restarts it.
        DEBRIS.put(seed, new DebrisVisual(seed, new Vec3(x, y, z), Math.max(8.0F, radius), Math.max(0.1F, power), true, minecraft.level.getGameTime()));
        // Removes whichever key the HashMap iterates first until at most 10 bursts remain.
        while (DEBRIS.size() > 10) {
            DEBRIS.remove(DEBRIS.keySet().iterator().next());
        }
    }

    public static void pull(long seed, double x, double y, double z, float radius, float power) {
        init();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        syncLevel(minecraft);
        DEBRIS.put(seed, new DebrisVisual(seed, new Vec3(x, y, z), Math.max(8.0F, radius), Math.max(0.1F, power), false, minecraft.level.getGameTime()));
        while (DEBRIS.size() > 10) {
            DEBRIS.remove(DEBRIS.keySet().iterator().next());
        }
    }

    private static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            PLANETS.clear();
            DEBRIS.clear();
            return;
        }

        syncLevel(minecraft);
        // Adding the partial tick to the game time gives a fractional tick count, so motion stays
        // smooth between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double time = (double) minecraft.level.getGameTime() + partial;
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = minecraft.renderBuffers().bufferSource();

        // Removal goes through the iterator, so expired visuals can be dropped during the same
        // pass that draws the rest.
        Iterator<Map.Entry<Long, PlanetVisual>> planets = PLANETS.entrySet().iterator();
        while (planets.hasNext()) {
            PlanetVisual visual = planets.next().getValue();
            if (visual.dead(time)) {
                planets.remove();
                continue;
            }
            visual.render(minecraft, poseStack, buffer, camera, time);
        }

        Iterator<Map.Entry<Long, DebrisVisual>> debris = DEBRIS.entrySet().iterator();
        while (debris.hasNext()) {
            DebrisVisual visual = debris.next().getValue();
            if (visual.dead(time)) {
                debris.remove();
                continue;
            }
            visual.render(minecraft, poseStack, buffer, camera, time);
        }
        // Flushes the block geometry that renderBlock queued into the shared buffer source.
        buffer.endBatch();
    }

    /**
     * 900 chunks, each with a start point in the surrounding area, an end offset inside the
     * sphere, a size and a sampled block state, all fixed at construction.
     */
    private static final class PlanetVisual {
        private static final int CHUNKS = 900;
        private final long seed;
        private final double startTime;
        private final BlockState[] states = new BlockState[CHUNKS];
        private final Vec3[] starts = new Vec3[CHUNKS];
        private final Vec3[] offsets = new Vec3[CHUNKS];
        private final float[] size = new float[CHUNKS];

        private Vec3 previous;
        private Vec3 target;
        private double previousTime;
        private double targetTime;
        private double touched;
        private float radius;
        private float phase;
        private boolean realBlocks;
        private boolean exploding;
        private double explodeTime;

        /**
         * Starts lie on a ring 18 to 18 + 5.2·radius blocks from the centre and -22 to +20 blocks
         * in height. For example, radius 10 gives distances from 18 to 70. Each chunk takes the
         * first non-air block found from 6 above to 10 below its start, or dirt if none is found.
         */
        PlanetVisual(long seed, Vec3 pos, float radius, boolean realBlocks, double now) {
            this.seed = seed;
            this.previous = pos;
            this.target = pos;
            this.previousTime = now;
            this.targetTime = now + 1.0;
            this.touched = now;
            this.startTime = now;
            this.radius = radius;
            this.realBlocks = realBlocks;

            Minecraft minecraft = Minecraft.getInstance();
            for (int i = 0; i < CHUNKS; i++) {
                double angle = hash(seed, i) * (float) (Math.PI * 2.0);
                double dist = 18.0 + hash(seed, i + 1000) * radius * 5.2;
                double y = -22.0 + hash(seed, i + 2000) * 42.0;
                starts[i] = new Vec3(pos.x + Math.cos(angle) * dist, pos.y + y, pos.z + Math.sin(angle) * dist);
                // End offsets fill a sphere of 76% of the radius in the real-block style, 62%
                // otherwise.
                offsets[i] = sphereOffset(seed, i, radius * (realBlocks ? 0.76F : 0.62F));
                size[i] = 0.72F + hash(seed, i + 4000) * 0.24F;
                BlockState state = Blocks.DIRT.defaultBlockState();
                if (minecraft.level != null) {
                    BlockPos sample = BlockPos.containing(starts[i]);
                    for (int dy = 6; dy >= -10; dy--) {
                        BlockState candidate = minecraft.level.getBlockState(sample.offset(0, dy, 0));
                        if (!candidate.isAir()) {
                            state = candidate;
                            break;
                        }
                    }
                }
                states[i] = state;
            }
        }

        /**
         * Restarts interpolation from the currently drawn position to the new one over 2 ticks, so
         * each update glides rather than jumps. Radius can shrink by at most 2% per update: with
         * 20, a new radius of 10 gives max(19.6, 10) = 19.6.
         */
        void update(Vec3 pos, float radius, float phase, boolean realBlocks, double now) {
            Vec3 current = current(now);
            this.previous = current;
            this.target = pos;
            this.previousTime = now;
            this.targetTime = now + 2.0;
            this.touched = now;
            this.radius = Math.max(this.radius * 0.98F, radius);
            this.phase = phase;
            this.realBlocks = realBlocks;
        }

        void explode() {
            Minecraft minecraft = Minecraft.getInstance();
            exploding = true;
            explodeTime = minecraft.level == null ? touched : minecraft.level.getGameTime();
        }

        /**
         * && binds tighter than ||. An active planet expires after 1200 ticks without an update,
         * and an exploding one expires 70 ticks after explode.
         */
        boolean dead(double time) {
            return !exploding && time - touched > 20.0 * 60.0 || exploding && time - explodeTime > 70.0;
        }

        /**
         * The smoothstep s = t²(3 − 2t) eases in and out: t = 0.25 gives 0.15625 and t = 0.5 gives
         * 0.5. The denominator is at least one tick, so equal times cannot divide by zero.
         */
        Vec3 current(double time) {
            double denom = Math.max(1.0, targetTime - previousTime);
            double t = Mth.clamp((time - previousTime) / denom, 0.0, 1.0);
            double s = t * t * (3.0 - 2.0 * t);
            return previous.lerp(target, s);
        }

        void render(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double time) {
            Vec3 center = current(time);
            float age = (float) (time - startTime);
            // Grows over 24 ticks from 35% to 100% of radius.
            float grow = Mth.clamp(age / 24.0F, 0.0F, 1.0F);
            float r = radius * (0.35F + grow * 0.65F);

            // The black sphere uses a fixed radius of 0.62 blocks, whatever the planet radius is.
            renderBlackSphere(poseStack, camera, center, 0.62F, 0.98F);

            if (exploding) {
                renderExplosion(minecraft, poseStack, buffer, camera, center, time);
            } else {
                renderSuckedBlocks(minecraft, poseStack, buffer, camera, center, time, r);
            }
        }

        void renderSuckedBlocks(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, Vec3 center, double time, float r) {
            float age = (float) (time - startTime);
            // Overall gathering progress runs over 86 ticks for the real-block style or 72 ticks
            // otherwise, then is smoothstepped.
            float suck = Mth.clamp(age / (realBlocks ? 86.0F : 72.0F), 0.0F, 1.0F);
            suck = suck * suck * (3.0F - 2.0F * suck);
            for (int i = 0; i < CHUNKS; i++) {
                // A per-chunk delay staggers arrivals. Local progress remaps the remaining span to
                // 0..1: with delay 0.1 and suck 0.55, local = 0.45 / 0.9 = 0.5 before smoothing.
                float delay = hash(seed, i + 5000) * (realBlocks ? 0.16F : 0.18F);
                float local = Mth.clamp((suck - delay) / Math.max(0.05F, 1.0F - delay), 0.0F, 1.0F);
                local = local * local * (3.0F - 2.0F * local);
                // In the real-block style, chunks that have nearly arrived are hidden rather than
                // drawn on the surface.
                if (realBlocks && local > 0.94F) {
                    continue;
                }

                Vec3 end = center.add(offsets[i]);
                Vec3 start = starts[i];
                Vec3 p = start.lerp(end, local);
                // sin(local·π) makes an arc that is zero at both ends and highest halfway along
                // the path.
                double lift = Math.sin(local * Math.PI) * (realBlocks ? 10.0 + hash(seed, i + 6000) * 16.0 : 7.0 + hash(seed, i + 6000) * 10.0);
                float yaw = hash(seed, i + 7000) * (float) (Math.PI * 2.0) + age * 0.018F;
                float pitch = hash(seed, i + 8000) * (float) (Math.PI * 2.0) + age * 0.012F;
                renderBlock(minecraft, poseStack, buffer, camera, states[i], p.x, p.y + lift, p.z, yaw, pitch, -yaw * 0.4F, realBlocks ? size[i] * 0.92F : size[i]);
            }
        }

        /**
         * Runs over the 70 ticks that dead allows. Cubic ease-out makes the blast front fast
         * early: t = 0.5 already gives 0.875.
         */
        void renderExplosion(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, Vec3 center, double time) {
            double t = Mth.clamp((time - explodeTime) / 70.0, 0.0, 1.0);
            double blast = 1.0 - Math.pow(1.0 - t, 3.0);
            for (int i = 0; i < CHUNKS; i++) {
                // Each chunk moves along its own sphere direction. It begins at 0.5–1.5 radii and
                // travels another 3–7 radii as blast reaches 1.
                Vec3 off = offsets[i].normalize().scale(radius * (0.5 + hash(seed, i + 9000)) + blast * radius * (3.0 + hash(seed, i + 10000) * 4.0));
                double x = center.x + off.x;
                double z = center.z + off.z;
                // Adds an upward throw of 18–62 blocks scaled by blast and subtracts a fall of
                // 55·t². At t = 1 the net rise is between -37 and +7 blocks.
                double yy = center.y + off.y + blast * (18.0 + hash(seed, i + 11000) * 44.0) - t * t * 55.0;
                float yaw = (float) (hash(seed, i + 12000) * (float) (Math.PI * 2.0) + time * 0.08);
                // Chunks shrink to 55% of their size by the end of the explosion.
                renderBlock(minecraft, poseStack, buffer, camera, states[i], x, yy, z, yaw, (float) time * 0.13F, -yaw, size[i] * (float) (1.0 - t * 0.45));
            }
        }
    }

    /**
     * A fixed set of 72 blocks thrown once along constant per-block velocities. The set lives 95
     * ticks.
     */
    private static final class DebrisVisual {
        private static final int COUNT = 72;
        private final long seed;
        private final Vec3 origin;
        private final float radius;
        private final float power;
        private final boolean push;
        private final double startTime;
        private final BlockState[] states = new BlockState[COUNT];
        private final Vec3[] starts = new Vec3[COUNT];
        private final Vec3[] velocities = new Vec3[COUNT];
        private final float[] size = new float[COUNT];

        /**
         * Starts lie 2.5 to 2.5 + radius blocks from the origin, between 1.4 below and 3.4 above
         * it. Push aims velocities away from the origin and pull aims them toward it.
         */
        DebrisVisual(long seed, Vec3 origin, float radius, float power, boolean push, double startTime) {
            this.seed = seed;
            this.origin = origin;
            this.radius = radius;
            this.power = power;
            this.push = push;
            this.startTime = startTime;
            Minecraft minecraft = Minecraft.getInstance();

            for (int i = 0; i < COUNT; i++) {
                double angle = hash(seed, i) * (float) (Math.PI * 2.0);
                double dist = 2.5 + hash(seed, i + 100) * radius;
                double height = -1.4 + hash(seed, i + 200) * 4.8;
                Vec3 start = new Vec3(origin.x + Math.cos(angle) * dist, origin.y + height, origin.z + Math.sin(angle) * dist);
                Vec3 dir = push ? start.subtract(origin) : origin.subtract(start);
                if (dir.lengthSqr() < 0.01) {
                    dir = new Vec3(Math.cos(angle), 0.35, Math.sin(angle));
                }
                starts[i] = start;
                // Speed in blocks per tick is a base of 0.55 for push or 0.78 for pull, plus up to
                // 0.8, plus power·0.018. A push with hash 0.5 and power 10 gives 0.55 + 0.4 + 0.18
                // = 1.13. Push adds 0.18–0.6 of upward speed, pull a fixed 0.10.
                velocities[i] = dir.normalize().scale((push ? 0.55 : 0.78) + hash(seed, i + 300) * 0.8 + power * 0.018).add(0.0, push ? 0.18 + hash(seed, i + 400) * 0.42 : 0.10, 0.0);
                size[i] = 0.72F + hash(seed, i + 500) * 0.24F;

                BlockState state = Blocks.DIRT.defaultBlockState();
                if (minecraft.level != null) {
                    BlockPos sample = BlockPos.containing(start);
                    // Samples from 4 above to 8 below the start, a shorter scan than the planet
                    // uses, falling back to dirt.
                    for (int dy = 4; dy >= -8; dy--) {
                        BlockState candidate = minecraft.level.getBlockState(sample.offset(0, dy, 0));
                        if (!candidate.isAir()) {
                            state = candidate;
                            break;
                        }
                    }
                }
                states[i] = state;
            }
        }

        boolean dead(double time) {
            return time - startTime > 95.0;
        }

        /**
         * Position is computed in closed form from age (start + v·age − 0.018·age²), so nothing is
         * integrated per frame. Pull also blends toward the origin by up to 72% over 40 ticks: age
         * 20 gives 0.5² · 0.72 = 0.18.
         */
        void render(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double time) {
            double age = Math.max(0.0, time - startTime);
            double fade = Mth.clamp(age / 95.0, 0.0, 1.0);
            for (int i = 0; i < COUNT; i++) {
                Vec3 v = velocities[i];
                Vec3 p = starts[i].add(v.scale(age));
                p = p.add(0.0, -0.018 * age * age, 0.0);
                if (!push) {
                    double brake = Mth.clamp(age / 40.0, 0.0, 1.0);
                    p = p.lerp(origin, brake * brake * 0.72);
                }
                // Blocks shrink to 78% by the 95-tick expiry.
                float scale = size[i] * (float) (1.0 - fade * 0.22);
                float yaw = (float) (hash(seed, i + 600) * (float) (Math.PI * 2.0) + age * 0.065);
                renderBlock(minecraft, poseStack, buffer, camera, states[i], p.x, p.y, p.z, yaw, (float) (age * 0.045 + i), -yaw * 0.35F, scale);
            }
        }
    }

    /**
     * Positions are made camera-relative before drawing. The final −0.5 shift, applied after
     * rotation and scaling, centres the unit block model on the point, so the block spins about
     * its middle.
     */
    private static void renderBlock(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, BlockState state, double x, double y, double z, float yaw, float pitch, float roll, float scale) {
        poseStack.pushPose();
        poseStack.translate(x - camera.x, y - camera.y, z - camera.z);
        poseStack.mulPose(new Quaternionf().rotateY(yaw).rotateX(pitch).rotateZ(roll));
        poseStack.scale(scale, scale, scale);
        poseStack.translate(-0.5, -0.5, -0.5);
        minecraft.getBlockRenderer().renderSingleBlock(state, poseStack, buffer, 15728880, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    /**
     * Draws immediately through the Tesselator instead of the shared buffer source. Culling is off
     * so the inside faces also show, and depth writes are off so the sphere does not block later
     * draws behind it; both states are restored afterwards. 18 rings × 36 slices × 2 triangles
     * gives 1296 triangles.
     */
    private static void renderBlackSphere(PoseStack poseStack, Vec3 camera, Vec3 center, float radius, float alpha) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        poseStack.pushPose();
        poseStack.translate(center.x - camera.x, center.y - camera.y, center.z - camera.z);
        Matrix4f matrix = poseStack.last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

        int rings = 18;
        int slices = 36;
        for (int y = 0; y < rings; y++) {
            // Latitude runs from the south pole (−π/2) to the north pole (π/2).
            double v0 = -Math.PI / 2.0 + Math.PI * y / rings;
            double v1 = -Math.PI / 2.0 + Math.PI * (y + 1) / rings;
            for (int x = 0; x < slices; x++) {
                double u0 = Math.PI * 2.0 * x / slices;
                double u1 = Math.PI * 2.0 * (x + 1) / slices;
                vertex(buffer, matrix, radius, u0, v0, alpha);
                vertex(buffer, matrix, radius, u1, v0, alpha);
                vertex(buffer, matrix, radius, u1, v1, alpha);
                vertex(buffer, matrix, radius, u0, v0, alpha);
                vertex(buffer, matrix, radius, u1, v1, alpha);
                vertex(buffer, matrix, radius, u0, v1, alpha);
            }
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
        poseStack.popPose();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Converts latitude v and longitude u to a point on the sphere, pure black. Alpha 0.98 becomes
     * (int) 249.9 = 249.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, float radius, double u, double v, float alpha) {
        float x = (float) (Math.cos(v) * Math.cos(u)) * radius;
        float y = (float) Math.sin(v) * radius;
        float z = (float) (Math.cos(v) * Math.sin(u)) * radius;
        buffer.addVertex(matrix, x, y, z).setColor(0, 0, 0, Mth.clamp((int) (alpha * 255.0F), 0, 255));
    }

    /**
     * u is uniform in [−1, 1] as the vertical component, which spreads directions evenly over the
     * sphere. The cube root spreads points evenly through the volume, and its 0.05 floor keeps
     * each point at least about 0.37 radii from the centre.
     */
    private static Vec3 sphereOffset(long seed, int index, float radius) {
        double u = hash(seed, index + 13000) * 2.0 - 1.0;
        double a = hash(seed, index + 14000) * (float) (Math.PI * 2.0);
        double d = Math.sqrt(Math.max(0.0, 1.0 - u * u));
        double fill = Math.cbrt(0.05 + hash(seed, index + 15000) * 0.95);
        double r = radius * fill;
        return new Vec3(Math.cos(a) * d * r, u * r, Math.sin(a) * d * r);
    }

    // Deterministic pseudo-random value in [0, 1] for a seed and index.
    private static float hash(long seed, int index) {
        // Callers add fixed index offsets spaced well beyond their loop counts, so each purpose
        // draws from a separate stream. The last 24 bits are divided by 2²⁴ − 1, so both 0 and 1
        // can occur.
        long value = seed ^ ((long) index * 341873128712L);
        value ^= value >>> 33;
        value *= 0xFF51AFD7ED558CCDL;
        value ^= value >>> 33;
        value *= 0xC4CEB9FE1A85EC53L;
        value ^= value >>> 33;
        return (value & 0xFFFFFFL) / 16777215.0F;
    }
}
