/*
 * Draws a client-side sand tornado effect per owner UUID by rendering many vanilla block models at
 * computed positions each frame, with no real blocks placed in the world. start registers or
 * replaces a TornadoVisual in a shared map, and stop switches an existing visual into its
 * explosion phase. Once init has registered the listener, render runs at the translucent-blocks
 * stage, removes visuals whose explosion has finished and draws the rest into one buffer source.
 * Each visual fixes its block choices, sizes and spawn times from hashes of the owner UUID, so the
 * layout depends only on the owner and the elapsed game time.
 */
package com.github.prinevo.moreskills.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;

public final class IstarothClientDoomTornado {
    /**
     * One visual per owner UUID. A second start for the same owner replaces the old visual and
     * restarts its timeline. Entries leave the map only through the iterator in render.
     */
    private static final Map<UUID, TornadoVisual> TORNADOES = new HashMap<>();
    /**
     * Guards init so the listener is added to the event bus once, however often init is called.
     */
    private static boolean initialized = false;

    private IstarothClientDoomTornado() {}

    /**
     * Must run before any effect can appear, since render is reached only through the listener
     * registered here.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(IstarothClientDoomTornado::render);
    }

    public static void start(UUID owner, Vec3 center, int ticks, float radius) {
        // Clamps the inputs so the effect never gets too short or too narrow. For example,
        // start(id, c, 5, 10.0F) stores a visual lasting 20 ticks with a final radius of 72.
        TORNADOES.put(owner, new TornadoVisual(owner, center, Math.max(20, ticks), Math.max(72.0F, radius)));
    }

    /**
     * Does not remove the entry. It moves the visual into its explosion phase, and render drops it
     * once that phase ends. An unknown owner is ignored.
     */
    public static void stop(UUID owner) {
        TornadoVisual visual = TORNADOES.get(owner);
        if (visual != null) visual.forceExplode();
    }

    private static void render(RenderLevelStageEvent event) {
        // The event fires for several stages, so drawing only in this one keeps each block from
        // being drawn more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;

        // Adding the partial tick to the whole game time gives a fractional time, so every sine
        // and lerp driven by age moves smoothly between ticks.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double gameTime = (double) minecraft.level.getGameTime() + partialTick;
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = minecraft.renderBuffers().bufferSource();
        Vec3 camera = event.getCamera().getPosition();

        // The explicit iterator lets finished visuals be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, TornadoVisual>> it = TORNADOES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, TornadoVisual> entry = it.next();
            TornadoVisual visual = entry.getValue();
            // isDead may itself switch a visual into its explosion phase, so it runs before render
            // for every entry.
            if (visual.isDead(gameTime)) {
                it.remove();
                continue;
            }
            visual.render(minecraft, poseStack, buffer, camera, gameTime);
        }
        // Flushes the geometry queued by every visual in a single batch after the loop.
        buffer.endBatch();
    }

    /**
     * Holds one tornado's fixed parameters and precomputed per-block attributes, and computes
     * every block position from the current time. It runs through two phases: the growing storm,
     * and then the explosion started by stop or by its own timeout.
     */
    private static final class TornadoVisual {
        /**
         * Element counts for each layer. They size the attribute arrays below and bound each
         * render loop.
         */
        private static final int SAND_CORE_BLOCKS = 560;
        private static final int SAND_OUTER_BLOCKS = 280;
        private static final int SAND_STREAM_BLOCKS = 600;

        private static final int EARTH_CHUNKS = 74;
        private static final int EARTH_SHARDS = 150;

        private static final int SKY_DEBRIS = 190;
        private static final int SKY_CRACKS = 420;

        private static final int EXPLOSION_BLOCKS = 780;
        /**
         * SAND_CORE_BLOCKS equals BLOCKS_PER_RING times RINGS (10 times 56 is 560), so the core
         * fills exactly 56 rings of 10 blocks.
         */
        private static final int BLOCKS_PER_RING = 10;
        private static final int RINGS = 56;
        /**
         * Length of the explosion phase in ticks, after which isDead reports the visual as
         * finished.
         */
        private static final int EXPLOSION_TICKS = 190;

        private final UUID owner;
        private final Vec3 center;
        private final int totalTicks;
        private final float finalRadius;
        /**
         * Game time at construction, or 0 when no level is loaded. All storm-phase ages are
         * measured from it.
         */
        private final long startTick;

        /**
         * Attribute arrays share an index. Entry i of coreStates, coreSeeds, coreSizes and
         * coreHeightOffsets all describe the same core block. Seeds are angles in radians, and
         * spawn values are fractions in [0, 1] that are later scaled by totalTicks.
         */
        private final BlockState[] coreStates = new BlockState[SAND_CORE_BLOCKS];
        private final float[] coreSeeds = new float[SAND_CORE_BLOCKS];
        private final float[] coreSizes = new float[SAND_CORE_BLOCKS];
        private final float[] coreHeightOffsets = new float[SAND_CORE_BLOCKS];

        private final BlockState[] streamStates = new BlockState[SAND_STREAM_BLOCKS];
        private final float[] streamSeeds = new float[SAND_STREAM_BLOCKS];
        private final float[] streamSizes = new float[SAND_STREAM_BLOCKS];
        private final float[] streamSpawn = new float[SAND_STREAM_BLOCKS];

        private final BlockState[] earthStates = new BlockState[EARTH_CHUNKS];
        private final float[] earthSeeds = new float[EARTH_CHUNKS];
        private final float[] earthSizes = new float[EARTH_CHUNKS];
        private final float[] earthSpawn = new float[EARTH_CHUNKS];

        private final BlockState[] shardStates = new BlockState[EARTH_SHARDS];
        private final float[] shardSeeds = new float[EARTH_SHARDS];
        private final float[] shardSizes = new float[EARTH_SHARDS];

        private final BlockState[] skyDebrisStates = new BlockState[SKY_DEBRIS];
        private final float[] skyDebrisSeeds = new float[SKY_DEBRIS];
        private final float[] skyDebrisSizes = new float[SKY_DEBRIS];
        private final float[] skyDebrisSpawn = new float[SKY_DEBRIS];

        private final BlockState[] skyCrackStates = new BlockState[SKY_CRACKS];
        private final float[] skyCrackSeeds = new float[SKY_CRACKS];
        private final float[] skyCrackSizes = new float[SKY_CRACKS];

        private final BlockState[] explosionStates = new BlockState[EXPLOSION_BLOCKS];
        private final float[] explosionSeeds = new float[EXPLOSION_BLOCKS];
        private final float[] explosionSizes = new float[EXPLOSION_BLOCKS];

        /**
         * exploding changes only from false to true. explosionStart stays at -1 until then and
         * afterwards holds the game time the explosion began.
         */
        private boolean exploding = false;
        private double explosionStart = -1.0;

        private TornadoVisual(UUID owner, Vec3 center, int totalTicks, float finalRadius) {
            this.owner = owner;
            // Stores its own Vec3 built from the coordinates, so later positions read only this
            // copy.
            this.center = new Vec3(center.x, center.y, center.z);
            this.totalTicks = totalTicks;
            this.finalRadius = finalRadius;
            this.startTick = Minecraft.getInstance().level == null ? 0L : Minecraft.getInstance().level.getGameTime();

            // Each attribute draws on hash with its own salt offset, so size, seed and offset for
            // the same index are separate pseudo-random streams. For example, coreSizes spans 0.85
            // to 3.0 because hash returns 0 to 1.
            for (int i = 0; i < SAND_CORE_BLOCKS; i++) {
                coreStates[i] = pickSandState(i);
                coreSeeds[i] = hash(owner, i) * Mth.TWO_PI;
                coreSizes[i] = 0.85F + hash(owner, i + 331) * 2.15F;
                coreHeightOffsets[i] = (hash(owner, i + 7741) - 0.5F) * 2.4F;
            }

            for (int i = 0; i < SAND_STREAM_BLOCKS; i++) {
                streamStates[i] = pickSandState(i + 1000);
                streamSeeds[i] = hash(owner, i + 77100) * Mth.TWO_PI;
                streamSizes[i] = 0.55F + hash(owner, i + 77200) * 1.85F;
                streamSpawn[i] = hash(owner, i + 77300);
            }

            for (int i = 0; i < EARTH_CHUNKS; i++) {
                earthStates[i] = pickEarthChunkState(i);
                earthSeeds[i] = hash(owner, i + 88100) * Mth.TWO_PI;
                earthSizes[i] = 3.5F + hash(owner, i + 88200) * 7.5F;
                earthSpawn[i] = hash(owner, i + 88300);
            }

            for (int i = 0; i < EARTH_SHARDS; i++) {
                shardStates[i] = pickEarthShardState(i);
                shardSeeds[i] = hash(owner, i + 99100) * Mth.TWO_PI;
                shardSizes[i] = 0.85F + hash(owner, i + 99200) * 2.4F;
            }

            for (int i = 0; i < SKY_DEBRIS; i++) {
                skyDebrisStates[i] = pickSkyDebrisState(i);
                skyDebrisSeeds[i] = hash(owner, i + 121000) * Mth.TWO_PI;
                skyDebrisSizes[i] = 1.25F + hash(owner, i + 122000) * 5.0F;
                skyDebrisSpawn[i] = hash(owner, i + 123000);
            }

            for (int i = 0; i < SKY_CRACKS; i++) {
                skyCrackStates[i] = pickSkyCrackState(i);
                skyCrackSeeds[i] = hash(owner, i + 131000) * Mth.TWO_PI;
                skyCrackSizes[i] = 0.45F + hash(owner, i + 132000) * 2.0F;
            }

            for (int i = 0; i < EXPLOSION_BLOCKS; i++) {
                // Every third explosion block uses an earth shard state and the others use sand
                // states, mixing rock into the blast.
                explosionStates[i] = i % 3 == 0 ? pickEarthShardState(i) : pickSandState(i);
                explosionSeeds[i] = hash(owner, i + 92111) * Mth.TWO_PI;
                explosionSizes[i] = 1.1F + hash(owner, i + 92444) * 5.8F;
            }
        }

        /**
         * Only the first call records the start time, so repeated stop calls do not restart the
         * explosion. When no level is loaded it uses totalTicks as the start time.
         */
        private void forceExplode() {
            Minecraft minecraft = Minecraft.getInstance();
            double now = minecraft.level == null ? totalTicks : minecraft.level.getGameTime();
            if (!exploding) {
                exploding = true;
                explosionStart = now;
            }
        }

        /**
         * Has a side effect. When no explosion has begun and the visual is more than 120 ticks
         * past totalTicks, the explosion starts here. For example, with totalTicks 400 and
         * startTick 1000, time 1521 starts the explosion and time 1712 reports dead.
         */
        private boolean isDead(double gameTime) {
            if (!exploding && gameTime - startTick > totalTicks + 120) {
                exploding = true;
                explosionStart = gameTime;
            }
            return exploding && gameTime - explosionStart > EXPLOSION_TICKS;
        }

        private void render(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double gameTime) {
            // Once exploding, the storm layers are no longer drawn; only the explosion is
            // rendered.
            if (exploding) {
                renderExplosion(minecraft, poseStack, buffer, camera, gameTime);
                return;
            }

            double age = Math.max(0.0, gameTime - startTick);
            float progress = Mth.clamp((float) (age / totalTicks), 0.0F, 1.0F);
            // Smoothstep of the linear progress, so growth starts and ends slowly. For example,
            // progress 0.25 gives 0.0625 times 2.5, which is 0.156.
            float eased = progress * progress * (3.0F - 2.0F * progress);

            // Becomes negative once age passes totalTicks, which keeps the warning factors below
            // rising past 1 during the 120 ticks before the timeout explosion.
            float ticksLeft = totalTicks - (float) age;
            // Each factor rises linearly from 0 as the end approaches. With 65 ticks left,
            // earlyWarning is 0.5, while nearDoom and finalDoom stay at 0.
            double earlyWarning = ticksLeft < 130.0F ? (130.0 - ticksLeft) / 130.0 : 0.0;
            double nearDoom = ticksLeft < 45.0F ? (45.0 - ticksLeft) / 45.0 : 0.0;
            double finalDoom = ticksLeft < 40.0F ? (40.0 - ticksLeft) / 40.0 : 0.0;

            double topHeight = Mth.lerp(eased, 58.0, 285.0);
            double sandCoreHeight = Mth.lerp(eased, 36.0, 190.0);
            double sandRadius = Mth.lerp(eased, 0.16, 1.0);

            // Multiplies every spin and wobble rate of the sand layers. It is 1.0 at the start and
            // reaches 1 + 3.7 + 4.8 + 8.0 = 17.5 at the end.
            double speedMul = 1.0 + eased * 3.7 + earlyWarning * 4.8 + nearDoom * 8.0;

            // Layers are drawn in a fixed order: sky, then earth, then the sand layers.
            renderSkyFractures(minecraft, poseStack, buffer, camera, age, eased, ticksLeft, earlyWarning, finalDoom);
            renderFallingSkyDebris(minecraft, poseStack, buffer, camera, age, eased, ticksLeft, earlyWarning, finalDoom);

            renderSlowRisingEarthChunks(minecraft, poseStack, buffer, camera, age, eased, ticksLeft, earlyWarning, nearDoom);
            renderEarthShardsAroundChunks(minecraft, poseStack, buffer, camera, age, eased, ticksLeft, earlyWarning);

            renderSandCore(minecraft, poseStack, buffer, camera, age, eased, ticksLeft, topHeight, sandCoreHeight, sandRadius, earlyWarning, speedMul);
            renderSandStreams(minecraft, poseStack, buffer, camera, age, eased, ticksLeft, topHeight, sandRadius, earlyWarning, speedMul);
            renderOuterSandDebris(minecraft, poseStack, buffer, camera, age, eased, ticksLeft, topHeight, sandRadius, earlyWarning, speedMul);
            renderSandEyeWall(minecraft, poseStack, buffer, camera, age, eased, earlyWarning, speedMul);
        }

        private void renderSkyFractures(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double age, float eased, float ticksLeft, double earlyWarning, double finalDoom) {
            // Skips the cracks during the first 20 ticks of age as long as eased is still below
            // 0.05.
            if (ticksLeft > totalTicks - 20 && eased < 0.05F) return;

            double crackBaseY = center.y + 185.0 + eased * 115.0;
            double outerRadius = finalRadius * (2.4 + eased * 3.6);
            // The 420 cracks are split into 18 rays by index modulo, and index divided by 18 gives
            // the segment along each ray, 0 to 23.
            int rays = 18;

            for (int i = 0; i < SKY_CRACKS; i++) {
                int ray = i % rays;
                int segment = i / rays;
                // SKY_CRACKS / rays is 23 in integer division, so segment 23 (indices 414 to 419)
                // gives progress 1.0. Math.max keeps the divisor from ever being zero.
                double progress = segment / (double) Math.max(1, SKY_CRACKS / rays);
                double jitter = Math.sin(segment * 1.91 + ray * 0.57) * 0.22 + Math.sin(segment * 0.47 + ray) * 0.10;
                double angle = Math.PI * 2.0 * ray / rays + jitter + Math.sin(age * 0.004 + ray) * 0.04;
                // Segments past 42 percent of the way along a ray bend sideways, so the outer ends
                // branch away from the straight ray.
                double branch = progress > 0.42 ? Math.sin(segment * 0.78 + ray * 2.4) * 0.35 : 0.0;
                // The hash depends only on the ray, so each ray keeps one fixed length factor
                // between 0.85 and 1.40 for all of its segments.
                double radius = outerRadius * (0.16 + progress * (0.85 + hash(owner, ray + 133000) * 0.55));
                double x = center.x + Math.cos(angle + branch) * radius;
                double z = center.z + Math.sin(angle + branch) * radius;
                double y = crackBaseY + Math.sin(progress * Math.PI * 2.0 + ray) * (18.0 + earlyWarning * 26.0);
                // Cracks open from the center outward as eased grows. With eased 0.5 and progress
                // 0.5, reveal is (0.5 - 0.21) * 2.3, which is 0.667, and the outermost segment
                // appears only once eased is above about 0.43.
                double reveal = Mth.clamp((eased - progress * 0.42) * 2.3, 0.0, 1.0);
                if (reveal <= 0.02) continue;

                float size = skyCrackSizes[i] * (float) (0.45 + reveal * 1.15 + earlyWarning * 0.75 + finalDoom * 1.25);
                float yaw = (float) (angle + Math.PI / 2.0);
                float pitch = (float) (Math.sin(progress * Math.PI + age * 0.01) * 0.35);
                float roll = (float) (branch + Math.sin(age * 0.012 + i) * 0.18);
                renderBlock(minecraft, poseStack, buffer, camera, skyCrackStates[i], x, y, z, yaw, pitch, roll, size);

                // Near the end, extra light-emitting blocks are added on a subset of cracks: every
                // 11th index in the last 60 ticks, and every 17th in the last 12.
                if (ticksLeft <= 60.0F && i % 11 == 0) {
                    renderBlock(minecraft, poseStack, buffer, camera, Blocks.END_ROD.defaultBlockState(), x, y + 0.7, z, yaw, pitch, roll, size * 0.55F);
                }
                if (ticksLeft <= 12.0F && i % 17 == 0) {
                    renderBlock(minecraft, poseStack, buffer, camera, Blocks.GLOWSTONE.defaultBlockState(), x, y, z, yaw, pitch, roll, size * 0.75F);
                }
            }
        }

        private void renderFallingSkyDebris(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double age, float eased, float ticksLeft, double earlyWarning, double finalDoom) {
            for (int i = 0; i < SKY_DEBRIS; i++) {
                double seed = skyDebrisSeeds[i];
                // Debris start times are spread over the first 40 percent of the lifetime. Until
                // then local is negative and the piece is skipped.
                double startAge = skyDebrisSpawn[i] * totalTicks * 0.40;
                double local = age - startAge;
                if (local < 0.0) continue;

                double travelTicks = 360.0 + hash(owner, i + 124000) * 180.0;
                // Each piece falls once, over 360 to 540 ticks, and then stays at endY. softFall
                // eases both ends of the fall.
                double fall = Mth.clamp(local / travelTicks, 0.0, 1.0);
                double softFall = fall * fall * (3.0 - 2.0 * fall);
                double outerRadius = finalRadius * (2.0 + hash(owner, i + 125000) * 4.4);
                double angle = seed + i * 0.38 + Math.sin(age * 0.003 + seed) * 0.18;
                double startY = center.y + 310.0 + hash(owner, i + 126000) * 170.0;
                double endY = center.y + 100.0 + hash(owner, i + 127000) * 150.0;
                double radius = outerRadius;
                double y = Mth.lerp(softFall, startY, endY);

                // Three late stages act in sequence. From 130 ticks left, the orbit tightens by up
                // to 62 percent and rises by up to 60. From 45 ticks left, it tightens by up to a
                // further 58 percent, drops by up to 42 and swirls. In the last 12 ticks, each
                // piece gets a vertical offset of up to 10 whose sign and size depend on its
                // index.
                if (ticksLeft < 130.0F) {
                    double p = (130.0 - ticksLeft) / 130.0;
                    radius *= 1.0 - p * p * 0.62;
                    y += p * p * 60.0;
                }
                if (ticksLeft < 45.0F) {
                    double p = (45.0 - ticksLeft) / 45.0;
                    radius *= 1.0 - p * 0.58;
                    y -= p * 42.0;
                    angle += p * p * 2.8;
                }
                if (ticksLeft < 12.0F) {
                    double p = (12.0 - ticksLeft) / 12.0;
                    y += Math.sin(i * 0.91) * p * 10.0;
                }

                double x = center.x + Math.cos(angle) * radius;
                double z = center.z + Math.sin(angle) * radius;
                float size = skyDebrisSizes[i] * (0.75F + eased * 0.45F + (float) finalDoom * 0.40F);
                float yaw = (float) (angle + age * 0.009);
                float pitch = (float) (seed + age * 0.010);
                float roll = (float) (seed * 0.7 + age * 0.012);
                renderBlock(minecraft, poseStack, buffer, camera, skyDebrisStates[i], x, y, z, yaw, pitch, roll, size);
            }
        }

        private void renderSlowRisingEarthChunks(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double age, float eased, float ticksLeft, double earlyWarning, double nearDoom) {
            for (int i = 0; i < EARTH_CHUNKS; i++) {
                double seed = earthSeeds[i];
                double startAge;
                // Chunks rise in three waves that start about 600, 400 and 200 ticks before the
                // end. Integer division makes the groups indices 0 to 23, 24 to 48 and 49 to 73.
                if (i < EARTH_CHUNKS / 3) {
                    startAge = totalTicks - 600.0 + earthSpawn[i] * 80.0;
                } else if (i < EARTH_CHUNKS * 2 / 3) {
                    startAge = totalTicks - 400.0 + earthSpawn[i] * 80.0;
                } else {
                    startAge = totalTicks - 200.0 + earthSpawn[i] * 70.0;
                }
                // When totalTicks is short, the computed start can be negative. Clamping to 0
                // makes those waves begin at once; with totalTicks 300, for example, the first two
                // waves start together at age 0.
                startAge = Math.max(0.0, startAge);
                double local = age - startAge;
                if (local < 0.0) continue;

                double riseTicks = 260.0 + hash(owner, i + 88400) * 160.0;
                double rise = Mth.clamp(local / riseTicks, 0.0, 1.0);
                double easedRise = rise * rise * (3.0 - 2.0 * rise);
                // The ring factor of 0.42 to 2.77 times finalRadius sets each chunk's orbit
                // distance, and each chunk keeps a fixed angle apart from its wander.
                double ringIndex = 0.42 + hash(owner, i + 88500) * 2.35;
                double outerRadius = finalRadius * ringIndex;
                double angle = seed + i * 0.41;
                double wander = Math.sin(age * 0.006 + seed) * (1.1 + easedRise * 2.7);
                double x = center.x + Math.cos(angle) * (outerRadius + wander);
                double z = center.z + Math.sin(angle) * (outerRadius + wander);
                double finalRise = 16.0 + hash(owner, i + 88600) * 56.0 + eased * 44.0;
                // Chunks start 7 blocks below the center, inside the ground, and rise by
                // finalRise. finalRise itself grows with eased, so a chunk that has finished
                // rising keeps lifting as the storm grows.
                double y = center.y - 7.0 + easedRise * finalRise;

                if (ticksLeft < 120.0F) {
                    double p = (120.0 - ticksLeft) / 120.0;
                    y += p * p * (18.0 + hash(owner, i + 88700) * 42.0);
                    outerRadius *= 1.0 + p * 0.16;
                    // x and z are recomputed from the widened radius alone, so the sideways wander
                    // term is dropped during the last 120 ticks.
                    x = center.x + Math.cos(angle) * outerRadius;
                    z = center.z + Math.sin(angle) * outerRadius;
                }
                if (ticksLeft < 45.0F) {
                    double p = (45.0 - ticksLeft) / 45.0;
                    y += p * p * (34.0 + hash(owner, i + 88800) * 45.0);
                }

                float size = earthSizes[i] * (0.55F + (float) easedRise * 0.50F);
                if (ticksLeft <= 60.0F) size *= 0.88F;
                if (ticksLeft <= 20.0F) size *= 0.72F;

                float yaw = (float) (seed + age * 0.003 * (i % 2 == 0 ? 1.0 : -1.0));
                float pitch = (float) Math.sin(age * 0.005 + seed) * (0.04F + (float) earlyWarning * 0.18F);
                float roll = (float) Math.cos(age * 0.004 + seed) * (0.04F + (float) earlyWarning * 0.18F);
                if (ticksLeft <= 60.0F) {
                    // In the last 60 ticks each chunk tilts toward a point 80 blocks above the
                    // center. toEye.y is limited to plus or minus 0.65 radians after scaling.
                    Vec3 toEye = new Vec3(center.x - x, center.y + 80.0 - y, center.z - z).normalize();
                    pitch += (float) Mth.clamp(toEye.y * 0.8, -0.65, 0.65);
                    roll += (float) Math.sin(angle) * 0.25F;
                }
                if (ticksLeft <= 40.0F) {
                    double p = (40.0 - ticksLeft) / 40.0;
                    pitch += (float) (p * Math.sin(seed) * 0.35);
                    roll += (float) (p * Math.cos(seed) * 0.35);
                }

                renderChunkStack(minecraft, poseStack, buffer, camera, x, y, z, yaw, pitch, roll, size, i);
            }
        }

        private void renderChunkStack(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double x, double y, double z, float yaw, float pitch, float roll, float size, int index) {
            // Draws a three-block column: grass on top, dirt in the middle, and a stone variant
            // below. The vertical offsets are multiples of size, so the pieces stay stacked at any
            // scale. The small yaw offsets twist each layer slightly against the one above.
            renderBlock(minecraft, poseStack, buffer, camera, Blocks.GRASS_BLOCK.defaultBlockState(), x, y + size * 0.42, z, yaw, pitch, roll, size);
            renderBlock(minecraft, poseStack, buffer, camera, Blocks.DIRT.defaultBlockState(), x, y - size * 0.55, z, yaw + 0.10F, pitch, roll, size * 0.92F);

            // The lower block cycles through six stone types by chunk index, independently of
            // earthStates.
            BlockState lower = switch (index % 6) {
                case 0 -> Blocks.STONE.defaultBlockState();
                case 1 -> Blocks.COBBLESTONE.defaultBlockState();
                case 2 -> Blocks.ANDESITE.defaultBlockState();
                case 3 -> Blocks.GRANITE.defaultBlockState();
                case 4 -> Blocks.DIORITE.defaultBlockState();
                default -> Blocks.DEEPSLATE.defaultBlockState();
            };
            renderBlock(minecraft, poseStack, buffer, camera, lower, x, y - size * 1.35, z, yaw - 0.08F, pitch, roll, size * 0.82F);
        }

        private void renderEarthShardsAroundChunks(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double age, float eased, float ticksLeft, double earlyWarning) {
            for (int i = 0; i < EARTH_SHARDS; i++) {
                double seed = shardSeeds[i];
                // Shards begin within the first 65 percent of the lifetime, and each rises over
                // 220 to 410 ticks.
                double startAge = hash(owner, i + 99300) * totalTicks * 0.65;
                double local = age - startAge;
                if (local < 0.0) continue;
                double rise = Mth.clamp(local / (220.0 + hash(owner, i + 99400) * 190.0), 0.0, 1.0);
                double easedRise = rise * rise * (3.0 - 2.0 * rise);
                // Even and odd shards orbit in opposite directions.
                double angle = seed + i * 0.77 + age * 0.004 * (i % 2 == 0 ? 1.0 : -1.0);
                double radius = finalRadius * (0.65 + hash(owner, i + 99500) * 3.0);
                double x = center.x + Math.cos(angle) * radius;
                double z = center.z + Math.sin(angle) * radius;
                double y = center.y - 3.0 + easedRise * (12.0 + hash(owner, i + 99600) * 92.0);

                // In the last 90 ticks shards lift by up to 44 blocks and spread outward by up to
                // 24 percent, with p squared making the lift slow at first.
                if (ticksLeft < 90.0F) {
                    double p = (90.0 - ticksLeft) / 90.0;
                    y += p * p * 44.0;
                    radius *= 1.0 + p * 0.24;
                    x = center.x + Math.cos(angle) * radius;
                    z = center.z + Math.sin(angle) * radius;
                }

                float size = shardSizes[i] * (0.45F + (float) easedRise * 0.75F);
                float yaw = (float) (angle + age * 0.016);
                float pitch = (float) (seed + age * 0.014);
                float roll = (float) (seed * 0.7 + age * 0.016);
                renderBlock(minecraft, poseStack, buffer, camera, shardStates[i], x, y, z, yaw, pitch, roll, size);
            }
        }

        private void renderSandCore(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double age, float eased, float ticksLeft, double topHeight, double sandCoreHeight, double sandRadius, double earlyWarning, double speedMul) {
            for (int i = 0; i < SAND_CORE_BLOCKS; i++) {
                // Each group of 10 consecutive indices forms one ring. ring / 55 maps the 56 rings
                // onto heightFactor 0 to 1, so ring 0 sits at the ground and ring 55 at topHeight.
                int ring = i / BLOCKS_PER_RING;
                int ray = i % BLOCKS_PER_RING;
                double heightFactor = Mth.clamp(ring / (double) (RINGS - 1), 0.0, 1.0);
                double flare = Math.pow(heightFactor, 1.45);
                // Alternate rings spin in opposite directions, giving the layered look of the
                // funnel.
                double direction = ring % 2 == 0 ? 1.0 : -1.0;
                double angle = Math.PI * 2.0 * ray / (double) BLOCKS_PER_RING;
                double seed = coreSeeds[i];

                double y = heightFactor * topHeight;
                y += Math.sin(age * 0.023 + ray * 1.21 + seed) * (0.65 + eased * 2.2);
                y += coreHeightOffsets[i] * (0.18 + heightFactor * 0.55);
                // Keeps core blocks at least 2 blocks above the center height after the wobble and
                // the per-block offset are added.
                if (y < 2.0) y = 2.0;

                double spin = (0.018 + eased * 0.030 + heightFactor * 0.024) * speedMul;
                double breath = Math.sin(age * 0.018 * speedMul + seed + heightFactor * 9.0) * (0.9 + eased * 3.0);
                double layerBreath = Math.sin(age * 0.012 * speedMul + heightFactor * 15.0) * (0.9 + eased * 3.7);
                double eyeRadius = Mth.lerp(eased, 11.0, 21.0);
                double wallWeight = Mth.clamp(heightFactor * 4.0, 0.0, 1.0);
                // The wall radius grows from the eye radius to 12 blocks beyond it over the lowest
                // quarter of the height, because wallWeight saturates at heightFactor 0.25.
                double wallRadius = eyeRadius + wallWeight * 12.0;
                // The sine term bulges the middle of the column, and topFlare (heightFactor to the
                // power 1.45) widens the top. Both scale with finalRadius and with the current
                // sandRadius.
                double mushroom = Math.sin(heightFactor * Math.PI) * finalRadius * 0.27 * sandRadius;
                double topFlare = flare * finalRadius * 1.35 * sandRadius;
                double radius = wallRadius + mushroom + topFlare + breath + layerBreath;
                // Rings below heightFactor 0.18, which are rings 0 to 9, keep a minimum radius of
                // the eye radius plus 8.5 plus up to about 8.6, so the bottom does not close over
                // the eye.
                if (heightFactor < 0.18) radius = Math.max(radius, eyeRadius + 8.5 + heightFactor * 48.0);
                if (y > sandCoreHeight) {
                    // Blocks above the current sand core height flare outward quadratically. The
                    // Math.max keeps the divisor at least 1 when the two heights are close.
                    double above = Mth.clamp((y - sandCoreHeight) / Math.max(1.0, topHeight - sandCoreHeight), 0.0, 1.0);
                    radius += above * above * finalRadius * 0.55;
                }

                if (ticksLeft < 120.0F) {
                    double p = (120.0 - ticksLeft) / 120.0;
                    radius *= 1.0 + p * (0.24 + heightFactor * 0.50);
                    y += heightFactor * p * 32.0;
                }
                if (ticksLeft < 45.0F) {
                    double p = (45.0 - ticksLeft) / 45.0;
                    radius *= 1.0 + p * (0.36 + heightFactor * 0.72);
                    y += heightFactor * Math.sin(age * 0.21 + ray + seed) * p * 13.0;
                }

                radius += earlyWarning * Math.sin(age * 0.22 + seed) * (0.9 + heightFactor * 8.0);

                double orbit = angle + seed + ring * 0.40 + age * spin * direction;
                double x = center.x + Math.cos(orbit) * radius;
                double z = center.z + Math.sin(orbit) * radius;

                float size = coreSizes[i] * (0.50F + (float) heightFactor * 1.02F);
                size *= 0.72F + eased * 0.32F;
                // Low rings shrink sharply. At heightFactor 0 the size is multiplied by 0.34, and
                // the factor approaches 1 near the 0.18 cutoff. Rings above 0.80 grow by up to 26
                // percent.
                if (heightFactor < 0.18) size *= 0.34F + (float) heightFactor * 3.65F;
                if (heightFactor > 0.80) size *= 1.0F + (float) ((heightFactor - 0.80) * 1.3);

                float yaw = (float) (orbit + age * 0.026 * direction * speedMul);
                float pitch = (float) Math.sin(age * 0.030 * speedMul + seed) * 0.34F;
                float roll = (float) Math.cos(age * 0.029 * speedMul + seed) * 0.30F;
                // y is computed relative to the center here, so the center height is added only
                // when drawing.
                renderBlock(minecraft, poseStack, buffer, camera, coreStates[i], x, center.y + y, z, yaw, pitch, roll, size);
            }
        }

        private void renderSandStreams(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double age, float eased, float ticksLeft, double topHeight, double sandRadius, double earlyWarning, double speedMul) {
            for (int i = 0; i < SAND_STREAM_BLOCKS; i++) {
                double seed = streamSeeds[i];
                // Streams start within the first 74 percent of the lifetime and then repeat
                // without end.
                double startAge = streamSpawn[i] * totalTicks * 0.74;
                double local = age - startAge;
                if (local < 0.0) continue;

                double travelAge = 120.0 + hash(owner, i + 77400) * 190.0;
                // The modulo restarts each stream block at the bottom every travelAge ticks (120
                // to 310), so it loops from the ground to the top.
                double t = (local % travelAge) / travelAge;
                // Ease-out lift makes blocks climb quickly at first. At t = 0.5, lift is 1 -
                // 0.5^2.3, about 0.80.
                double lift = 1.0 - Math.pow(1.0 - t, 2.3);
                double heightFactor = Mth.clamp(lift, 0.0, 1.0);
                double direction = i % 2 == 0 ? 1.0 : -1.0;

                double startRadius = finalRadius * (1.05 + hash(owner, i + 77500) * 2.25) * (0.35 + sandRadius * 0.80);
                double endRadius = finalRadius * (0.16 + heightFactor * 1.25);
                // Each block spirals from a wide ground radius inward to a narrow upper radius,
                // interpolated by height.
                double radius = Mth.lerp(heightFactor, startRadius, endRadius);
                radius += Math.sin(age * 0.025 * speedMul + seed) * (1.5 + heightFactor * 6.0);
                radius += earlyWarning * (5.0 + heightFactor * 20.0);

                double y = 0.5 + lift * topHeight * (0.72 + hash(owner, i + 77600) * 0.35);
                y += Math.sin(age * 0.032 + seed) * (0.8 + heightFactor * 4.5);
                // In the last 90 ticks streams are pushed up by up to 104 blocks and outward by up
                // to 80 percent, weighted toward the higher blocks.
                if (ticksLeft < 90.0F) {
                    double p = (90.0 - ticksLeft) / 90.0;
                    y += p * p * (32.0 + heightFactor * 72.0);
                    radius *= 1.0 + p * (0.25 + heightFactor * 0.55);
                }

                double orbit = seed + i * 0.43 + age * (0.030 + heightFactor * 0.044) * direction * speedMul;
                double x = center.x + Math.cos(orbit) * radius;
                double z = center.z + Math.sin(orbit) * radius;

                float size = streamSizes[i] * (0.48F + (float) heightFactor * 1.05F);
                float yaw = (float) (orbit + age * 0.050 * direction * speedMul);
                float pitch = (float) Math.sin(age * 0.054 * speedMul + seed) * 0.70F;
                float roll = (float) Math.cos(age * 0.050 * speedMul + seed) * 0.65F;
                renderBlock(minecraft, poseStack, buffer, camera, streamStates[i], x, center.y + y, z, yaw, pitch, roll, size);
            }
        }

        private void renderOuterSandDebris(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double age, float eased, float ticksLeft, double topHeight, double sandRadius, double earlyWarning, double speedMul) {
            for (int i = 0; i < SAND_OUTER_BLOCKS; i++) {
                // The hash is recomputed each frame instead of stored. The 0.62 power pushes most
                // debris toward the upper part, and the clamp keeps every block at least at
                // heightFactor 0.10.
                double h = Math.pow(hash(owner, i + 20000), 0.62);
                double heightFactor = Mth.clamp(h, 0.10, 1.0);
                double seed = hash(owner, i + 40000) * Mth.TWO_PI;
                double direction = i % 2 == 0 ? 1.0 : -1.0;
                double y = heightFactor * topHeight;
                // A floor of 10 blocks keeps this outer ring off the ground.
                if (y < 10.0) y = 10.0;
                double orbit = seed + i * 0.74 + age * (0.014 + heightFactor * 0.027) * direction * speedMul;
                double flare = Math.pow(heightFactor, 1.32);
                // The fixed 38 plus a height-weighted flare keeps outer debris outside the core
                // and widening toward the top.
                double radius = 38.0 + finalRadius * (0.58 + flare * 1.65) * sandRadius;
                radius += Math.sin(age * 0.018 * speedMul + seed) * (3.0 + heightFactor * 8.5);
                radius += Math.cos(age * 0.014 * speedMul + i * 0.70) * (1.5 + heightFactor * 5.2);
                if (ticksLeft < 120.0F) {
                    double p = (120.0 - ticksLeft) / 120.0;
                    radius *= 1.0 + p * 0.34;
                    y += heightFactor * p * 25.0;
                }
                radius += earlyWarning * (6.0 + heightFactor * 22.0);
                double x = center.x + Math.cos(orbit) * radius;
                double z = center.z + Math.sin(orbit) * radius;
                float size = 0.72F + hash(owner, i + 30000) * 2.25F + (float) heightFactor * 1.0F;
                float yaw = (float) (orbit + age * 0.024 * direction * speedMul);
                float pitch = (float) Math.sin(age * 0.026 * speedMul + seed) * 0.44F;
                float roll = (float) Math.cos(age * 0.024 * speedMul + seed) * 0.40F;
                // Calls pickSandState with the index offset by 3000, so each outer block's state
                // is computed on every frame but never changes.
                renderBlock(minecraft, poseStack, buffer, camera, pickSandState(i + 3000), x, center.y + y, z, yaw, pitch, roll, size);
            }
        }

        private void renderSandEyeWall(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double age, float eased, double earlyWarning, double speedMul) {
            // A single ring of 38 blocks at ground level marks the eye. Its radius grows from 12
            // to 24 with eased, plus up to 4 during the warning phase.
            int eyeBlocks = 38;
            double eyeRadius = Mth.lerp(eased, 12.0, 24.0) + earlyWarning * 4.0;
            for (int i = 0; i < eyeBlocks; i++) {
                // The negative time term turns the ring opposite to the positive spin direction,
                // and speedMul raises its rate.
                double angle = Math.PI * 2.0 * i / eyeBlocks - age * 0.032 * speedMul;
                double y = center.y + 0.5 + Math.sin(age * 0.035 + i) * 0.55;
                double x = center.x + Math.cos(angle) * eyeRadius;
                double z = center.z + Math.sin(angle) * eyeRadius;
                float size = 0.70F + eased * 0.40F + (float) earlyWarning * 0.18F;
                // Yaw follows the ring angle and roll takes its negative, so each block's
                // orientation turns with its position.
                renderBlock(minecraft, poseStack, buffer, camera, pickSandState(i + 5000), x, y, z, (float) angle, 0.0F, (float) -angle, size);
            }
        }

        private void renderExplosion(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double gameTime) {
            // Time since the explosion began. Math.max guards against a start time later than the
            // current frame time.
            double local = Math.max(0.0, gameTime - explosionStart);
            float progress = Mth.clamp((float) (local / EXPLOSION_TICKS), 0.0F, 1.0F);
            float fade = 1.0F - progress;
            // Cubic ease-out drives the outward burst. At progress 0.5, blastPower is 0.875, so
            // most of the outward travel happens early.
            double blastPower = 1.0 - Math.pow(1.0 - progress, 3.0);

            for (int i = 0; i < EXPLOSION_BLOCKS; i++) {
                double seed = explosionSeeds[i];
                double upChance = hash(owner, i + 111000);
                double fastChance = hash(owner, i + 112000);
                double angle = seed + i * 0.31 + local * 0.055;
                double startHeight = hash(owner, i + 113000);
                double startY = 2.0 + startHeight * 210.0;
                double startRadius = 8.0 + hash(owner, i + 114000) * finalRadius * 2.2;
                double outward = 70.0 + fastChance * 230.0;
                double upward = 48.0 + upChance * 150.0;
                // Gravity-like drop that grows with the square of time. At local 40 it is 216
                // blocks, more than the highest start height of 212, so many blocks reach the
                // floor below well before the phase ends.
                double fall = local * local * 0.135;
                // The shock adds up to 52 blocks of radius at mid-phase, and it returns to 0 at
                // the start and at the end.
                double shock = Math.sin(progress * Math.PI) * 52.0;
                double radius = startRadius + outward * blastPower + shock;
                double x = center.x + Math.cos(angle) * radius;
                double z = center.z + Math.sin(angle) * radius;
                double y = center.y + startY + upward * progress - fall;
                // Blocks stop half a block above the center height instead of sinking below it.
                if (y < center.y + 0.5) y = center.y + 0.5;

                // Blocks shrink as the explosion fades, from 1.55 times their base size down to
                // 0.50 times.
                float size = explosionSizes[i] * (0.50F + fade * 1.05F);
                float yaw = (float) (angle + local * 0.18);
                float pitch = (float) (seed + local * 0.16);
                float roll = (float) (seed * 0.7 + local * 0.20);
                renderBlock(minecraft, poseStack, buffer, camera, explosionStates[i], x, y, z, yaw, pitch, roll, size);
            }

            // Three rings at heights 0, 40 and 92 above the center, each smaller than the one
            // below it.
            renderBlastRing(minecraft, poseStack, buffer, camera, progress, local, 0.0, 1.20F);
            renderBlastRing(minecraft, poseStack, buffer, camera, progress, local, 40.0, 0.88F);
            renderBlastRing(minecraft, poseStack, buffer, camera, progress, local, 92.0, 0.62F);
        }

        private void renderBlastRing(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, float progress, double local, double yOffset, float sizeMul) {
            // The ring expands from 0.45 to 5.65 times finalRadius over the phase. With a radius
            // of 72, that is about 32 to 407 blocks.
            double radius = finalRadius * (0.45 + progress * 5.2);
            int blocks = 66;
            for (int i = 0; i < blocks; i++) {
                double angle = Math.PI * 2.0 * i / blocks + local * 0.022;
                // A wave of up to 11 blocks along the ring, shifting with time, keeps the ring
                // from looking perfectly round.
                double wave = Math.sin(i * 0.80 + local * 0.15) * 11.0;
                double x = center.x + Math.cos(angle) * (radius + wave);
                double z = center.z + Math.sin(angle) * (radius + wave);
                double y = center.y + yOffset + Math.sin(angle * 3.0 + local * 0.10) * 5.0;
                // Every fourth block is earth, and the rest are sand.
                BlockState state = i % 4 == 0 ? pickEarthShardState(i) : pickSandState(i);
                float size = (4.5F + progress * 9.0F) * sizeMul;
                renderBlock(minecraft, poseStack, buffer, camera, state, x, y, z, (float) angle, (float) (local * 0.05), (float) (angle * 0.7), size);
            }
        }

        private void renderBlock(Minecraft minecraft, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, BlockState state, double x, double y, double z, float yaw, float pitch, float roll, float size) {
            // push and pop keep each block's transforms off the shared pose stack used by the
            // later blocks.
            poseStack.pushPose();
            // Positions are made relative to the camera because this stage's pose stack is
            // camera-relative. The world-space x, y and z computed by the callers depend on that.
            poseStack.translate(x - camera.x, y - camera.y, z - camera.z);
            poseStack.mulPose(new Quaternionf().rotateY(yaw).rotateX(pitch).rotateZ(roll));
            poseStack.scale(size, size, size);
            // The block model spans 0 to 1 on each axis. Shifting it by -0.5 first centers it at
            // the pivot, so rotation and scale act around the block's middle, not its corner.
            poseStack.translate(-0.5, -0.5, -0.5);
            // The BlockState is drawn as a single model into the shared buffer. The packed light
            // value is the same for every block in the effect.
            minecraft.getBlockRenderer().renderSingleBlock(state, poseStack, buffer, 15728880, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }

        /**
         * Cycles through sand-type states by index modulo 14. Plain sand and red sand occupy two
         * slots each, so they appear twice as often as the other states.
         */
        private static BlockState pickSandState(int i) {
            return switch (i % 14) {
                case 0, 5 -> Blocks.SAND.defaultBlockState();
                case 1, 8 -> Blocks.RED_SAND.defaultBlockState();
                case 2 -> Blocks.SANDSTONE.defaultBlockState();
                case 3 -> Blocks.SMOOTH_SANDSTONE.defaultBlockState();
                case 4 -> Blocks.CUT_SANDSTONE.defaultBlockState();
                case 6 -> Blocks.CHISELED_SANDSTONE.defaultBlockState();
                case 7 -> Blocks.RED_SANDSTONE.defaultBlockState();
                case 9 -> Blocks.SMOOTH_RED_SANDSTONE.defaultBlockState();
                case 10 -> Blocks.CUT_RED_SANDSTONE.defaultBlockState();
                case 11 -> Blocks.CHISELED_RED_SANDSTONE.defaultBlockState();
                case 12 -> Blocks.SANDSTONE_SLAB.defaultBlockState();
                default -> Blocks.RED_SANDSTONE_SLAB.defaultBlockState();
            };
        }

        /**
         * Cycles through 12 soil and stone states by index modulo 12, giving each earth chunk a
         * fixed state.
         */
        private static BlockState pickEarthChunkState(int i) {
            return switch (i % 12) {
                case 0 -> Blocks.GRASS_BLOCK.defaultBlockState();
                case 1 -> Blocks.DIRT.defaultBlockState();
                case 2 -> Blocks.COARSE_DIRT.defaultBlockState();
                case 3 -> Blocks.ROOTED_DIRT.defaultBlockState();
                case 4 -> Blocks.STONE.defaultBlockState();
                case 5 -> Blocks.COBBLESTONE.defaultBlockState();
                case 6 -> Blocks.ANDESITE.defaultBlockState();
                case 7 -> Blocks.DIORITE.defaultBlockState();
                case 8 -> Blocks.GRANITE.defaultBlockState();
                case 9 -> Blocks.DEEPSLATE.defaultBlockState();
                case 10 -> Blocks.TUFF.defaultBlockState();
                default -> Blocks.CALCITE.defaultBlockState();
            };
        }

        /**
         * Cycles through 16 states by index modulo 16, and also serves explosion and blast ring
         * blocks.
         */
        private static BlockState pickEarthShardState(int i) {
            return switch (i % 16) {
                case 0 -> Blocks.GRASS_BLOCK.defaultBlockState();
                case 1 -> Blocks.DIRT.defaultBlockState();
                case 2 -> Blocks.COARSE_DIRT.defaultBlockState();
                case 3 -> Blocks.STONE.defaultBlockState();
                case 4 -> Blocks.COBBLESTONE.defaultBlockState();
                case 5 -> Blocks.MOSSY_COBBLESTONE.defaultBlockState();
                case 6 -> Blocks.ANDESITE.defaultBlockState();
                case 7 -> Blocks.DIORITE.defaultBlockState();
                case 8 -> Blocks.GRANITE.defaultBlockState();
                case 9 -> Blocks.DEEPSLATE.defaultBlockState();
                case 10 -> Blocks.COBBLED_DEEPSLATE.defaultBlockState();
                case 11 -> Blocks.TUFF.defaultBlockState();
                case 12 -> Blocks.SMOOTH_BASALT.defaultBlockState();
                case 13 -> Blocks.BLACKSTONE.defaultBlockState();
                case 14 -> Blocks.OAK_LOG.defaultBlockState();
                default -> Blocks.OAK_LEAVES.defaultBlockState();
            };
        }

        /**
         * Cycles through 12 states by index modulo 12 for the falling sky debris.
         */
        private static BlockState pickSkyDebrisState(int i) {
            return switch (i % 12) {
                case 0 -> Blocks.TINTED_GLASS.defaultBlockState();
                case 1 -> Blocks.AMETHYST_BLOCK.defaultBlockState();
                case 2 -> Blocks.OBSIDIAN.defaultBlockState();
                case 3 -> Blocks.CRYING_OBSIDIAN.defaultBlockState();
                case 4 -> Blocks.END_STONE.defaultBlockState();
                case 5 -> Blocks.GLOWSTONE.defaultBlockState();
                case 6 -> Blocks.SMOOTH_BASALT.defaultBlockState();
                case 7 -> Blocks.BLACKSTONE.defaultBlockState();
                case 8 -> Blocks.WHITE_STAINED_GLASS.defaultBlockState();
                case 9 -> Blocks.LIGHT_GRAY_STAINED_GLASS.defaultBlockState();
                case 10 -> Blocks.PURPLE_STAINED_GLASS.defaultBlockState();
                default -> Blocks.END_ROD.defaultBlockState();
            };
        }

        /**
         * Cycles through 8 states by index modulo 8 for the sky cracks.
         */
        private static BlockState pickSkyCrackState(int i) {
            return switch (i % 8) {
                case 0 -> Blocks.WHITE_STAINED_GLASS.defaultBlockState();
                case 1 -> Blocks.LIGHT_GRAY_STAINED_GLASS.defaultBlockState();
                case 2 -> Blocks.TINTED_GLASS.defaultBlockState();
                case 3 -> Blocks.AMETHYST_BLOCK.defaultBlockState();
                case 4 -> Blocks.END_ROD.defaultBlockState();
                case 5 -> Blocks.GLOWSTONE.defaultBlockState();
                case 6 -> Blocks.CRYING_OBSIDIAN.defaultBlockState();
                default -> Blocks.OBSIDIAN.defaultBlockState();
            };
        }

        // Deterministic per-owner pseudo-random value in [0, 1].
        private static float hash(UUID uuid, int salt) {
            // Folds both UUID halves and the scaled salt into one long. The shift, multiply and
            // shift steps that follow scramble those bits, so nearby salts give unrelated results.
            long x = uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits() ^ ((long) salt * 341873128712L);
            x ^= x >>> 33;
            x *= 0xff51afd7ed558ccdL;
            x ^= x >>> 33;
            x *= 0xc4ceb9fe1a85ec53L;
            x ^= x >>> 33;
            // Keeps the low 24 bits and divides by their maximum, 16777215, so both 0 and 1 can be
            // returned exactly.
            return ((x & 0x00ffffffL) / 16777215.0F);
        }
    }
}
