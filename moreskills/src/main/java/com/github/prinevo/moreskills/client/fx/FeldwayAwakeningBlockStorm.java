/*
 * Draws a client-side show of floating, spinning block models around each living
 * FeldwayAwakeningEntity, rendered full-bright after translucent world geometry. One event-bus
 * listener, added once by init, finds those entities every frame, keeps one StormVisual per entity
 * UUID in a static map, and copies each entity's awakening age and duration into its visual. Each
 * visual turns the age/duration ratio into eased phase values that drive ground debris, heavy
 * chunks, ejecta, a rotating monument, sky fragments and a central crack, then switches to an
 * outward explosion. A visual outlives its entity until that explosion has played for its fade
 * period, and all layout randomness comes from hashing the UUID, so the layout stays the same from
 * frame to frame.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.world.entity.FeldwayAwakeningEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;

public final class FeldwayAwakeningBlockStorm {
    /**
     * Live visuals keyed by entity UUID. Entries are added in render when an entity is first seen
     * and removed only when isDead reports the fade finished, or all at once when no level or
     * player exists; only render reads or writes the map.
     */
    private static final Map<UUID, StormVisual> STORMS = new HashMap<>();
    /**
     * Guards init so repeated calls do not register the listener a second time, which would draw
     * every storm twice per frame.
     */
    private static boolean initialized = false;

    private FeldwayAwakeningBlockStorm() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(FeldwayAwakeningBlockStorm::render);
    }

    /**
     * Receives every level render stage; the stage check limits drawing to one pass per frame,
     * after translucent blocks.
     */
    private static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.getInstance();
        // With no level or player, every visual is discarded, so storms from an earlier world are
        // not carried into the next one.
        if (mc.level == null || mc.player == null) {
            STORMS.clear();
            return;
        }

        // The partial tick makes gameTime fractional, so animation advances smoothly between
        // ticks; e.g. game time 1000 at 0.4 of the way to the next tick gives 1000.4.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double gameTime = (double) mc.level.getGameTime() + partialTick;

        for (Entity entity : mc.level.entitiesForRendering()) {
            // Dead entities are skipped, so their visuals stop being refreshed and isDead later
            // starts their explosion.
            if (entity instanceof FeldwayAwakeningEntity awakening && awakening.isAlive()) {
                UUID id = awakening.getUUID();
                // The origin is captured only when the visual is created; later movement of the
                // entity does not move the storm.
                StormVisual visual = STORMS.computeIfAbsent(id, ignored -> new StormVisual(id, awakening.position(), gameTime));
                // Refreshing resets the visual's missing counter, so isDead only counts frames in
                // which the entity was not found.
                visual.updateFromEntity(awakening);
            }
        }

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        Vec3 camera = event.getCamera().getPosition();

        // An explicit iterator lets finished visuals be removed while walking the map without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, StormVisual>> iterator = STORMS.entrySet().iterator();
        while (iterator.hasNext()) {
            StormVisual visual = iterator.next().getValue();
            // isDead has side effects: it bumps the missing counter and can start the explosion,
            // so it runs once per visual per frame and before render.
            if (visual.isDead(gameTime)) {
                iterator.remove();
                continue;
            }
            visual.render(mc, poseStack, buffer, camera, gameTime);
        }

        // Flushes the shared buffer source so all block geometry queued above is drawn in this
        // stage.
        buffer.endBatch();
    }

    /**
     * One storm's precomputed layout and lifecycle. The constructor fills per-element arrays,
     * updateFromEntity copies progress from the entity, isDead advances toward removal, and render
     * draws either the rising phases or the explosion.
     */
    private static final class StormVisual {
        /**
         * Element counts per layer; each sizes a group of parallel arrays below and caps that
         * layer's loop.
         */
        private static final int MAX_GROUND = 520;
        private static final int HEAVY_GROUND_EXTRA = 92;
        private static final int MAX_GROUND_EJECTA = 150;
        private static final int MAX_MONUMENT = 130;
        private static final int MAX_SKY = 120;
        private static final int MAX_EXPLOSION = 520;
        /**
         * Length of the explosion in game ticks, counted from explosionStartTime; it sets both the
         * explosion's progress scale and when the visual is removed.
         */
        private static final int DEATH_FADE_TICKS = 120;
        private static final double CENTER_EMPTY_RADIUS = 42.0;
        /**
         * Ground debris radius range; a hashed offset in [0,1] picks a radius between 62 and 210,
         * e.g. 0.5 gives 136, before a sine wobble of up to 12 either way.
         */
        private static final double GROUND_MIN_RADIUS = 62.0;
        private static final double GROUND_MAX_RADIUS = 210.0;
        /**
         * Heavy chunk radius range, 78 to 240 from the hashed offset, before a wobble of up to 18
         * either way.
         */
        private static final double HEAVY_GROUND_MIN_RADIUS = 78.0;
        private static final double HEAVY_GROUND_MAX_RADIUS = 240.0;

        /**
         * Seed for every hash call, so a given entity always gets the same layout even if its
         * visual is recreated.
         */
        private final UUID owner;
        /**
         * Copy of the first-seen entity position; the horizontal center of every layer.
         */
        private final Vec3 origin;
        /**
         * Game time at creation; render subtracts it to get the clock that drives rotation and
         * orbits.
         */
        private final double createdGameTime;
        /**
         * Ground height under the origin. It starts at origin.y and is replaced once by a surface
         * scan; every layer measures heights from it.
         */
        private double anchorGroundY;
        /**
         * Set before the scan so the scan runs at most once; updateFromEntity, renderGround and
         * renderHeavyGround all check it.
         */
        private boolean resolvedAnchorGround;

        /**
         * Parallel arrays: index i across them describes one ground element (block, base angle,
         * size, spawn delay, radius offset).
         */
        private final BlockState[] groundStates = new BlockState[MAX_GROUND];
        private final float[] groundSeeds = new float[MAX_GROUND];
        private final float[] groundSizes = new float[MAX_GROUND];
        private final float[] groundSpawnOffsets = new float[MAX_GROUND];
        private final float[] groundRadiusOffsets = new float[MAX_GROUND];

        /**
         * Same layout as the ground arrays, for the heavy three-block chunks.
         */
        private final BlockState[] heavyGroundStates = new BlockState[HEAVY_GROUND_EXTRA];
        private final float[] heavyGroundSeeds = new float[HEAVY_GROUND_EXTRA];
        private final float[] heavyGroundSizes = new float[HEAVY_GROUND_EXTRA];
        private final float[] heavyGroundSpawnOffsets = new float[HEAVY_GROUND_EXTRA];
        private final float[] heavyGroundRadiusOffsets = new float[HEAVY_GROUND_EXTRA];

        /**
         * Ejecta have no stored spawn or radius arrays; renderGroundEjecta derives those per
         * frame.
         */
        private final BlockState[] groundEjectaStates = new BlockState[MAX_GROUND_EJECTA];
        private final float[] groundEjectaSeeds = new float[MAX_GROUND_EJECTA];
        private final float[] groundEjectaSizes = new float[MAX_GROUND_EJECTA];

        /**
         * Monument elements only need a block and a seed; ring position is computed from the ring
         * index.
         */
        private final BlockState[] monumentStates = new BlockState[MAX_MONUMENT];
        private final float[] monumentSeeds = new float[MAX_MONUMENT];

        private final BlockState[] skyStates = new BlockState[MAX_SKY];
        private final float[] skySeeds = new float[MAX_SKY];
        private final float[] skySizes = new float[MAX_SKY];

        /**
         * One entry per explosion fragment, used only once exploding is set.
         */
        private final BlockState[] explosionStates = new BlockState[MAX_EXPLOSION];
        private final float[] explosionSeeds = new float[MAX_EXPLOSION];
        private final float[] explosionSizes = new float[MAX_EXPLOSION];

        /**
         * Awakening age last reported by the entity; only this and duration set the phase
         * progress.
         */
        private int age;
        /**
         * Placeholder; render always calls updateFromEntity right after creating a visual, so this
         * is replaced before first use.
         */
        private int duration = MAX_GROUND;
        /**
         * Frames since the entity was last found; isDead increments it every frame and
         * updateFromEntity resets it.
         */
        private int missingTicks = 0;
        /**
         * Nothing clears this once set; from then on the visual draws only the explosion until it
         * is removed.
         */
        private boolean exploding = false;
        /**
         * Negative until an explosion starts; isDead compares elapsed time against it only while
         * exploding.
         */
        private double explosionStartTime = -1.0;

        /**
         * Fills every array once. Each property uses its own salt base (0, 1000, 2000 and so on)
         * added to the index, so values for different properties of one element come from
         * different hash inputs. Seeds are scaled by 2π into starting angles in radians.
         */
        private StormVisual(UUID owner, Vec3 origin, double gameTime) {
            this.owner = owner;
            this.origin = new Vec3(origin.x, origin.y, origin.z);
            this.createdGameTime = gameTime;
            this.anchorGroundY = origin.y;

            for (int i = 0; i < MAX_GROUND; i++) {
                groundStates[i] = pickDarkState(i);
                groundSeeds[i] = hash(owner, i) * (float) (Math.PI * 2.0);
                // Ground block scale from 0.35 to 2.10.
                groundSizes[i] = 0.35F + hash(owner, i + 1000) * 1.75F;
                groundSpawnOffsets[i] = hash(owner, i + 2000);
                groundRadiusOffsets[i] = hash(owner, i + 2500);
            }

            for (int i = 0; i < HEAVY_GROUND_EXTRA; i++) {
                heavyGroundStates[i] = pickChunkState(i);
                heavyGroundSeeds[i] = hash(owner, i + 3000) * (float) (Math.PI * 2.0);
                // Heavy chunk scale from 2.2 to 8.0.
                heavyGroundSizes[i] = 2.2F + hash(owner, i + 4000) * 5.8F;
                heavyGroundSpawnOffsets[i] = hash(owner, i + 5000);
                heavyGroundRadiusOffsets[i] = hash(owner, i + 5500);
            }

            for (int i = 0; i < MAX_GROUND_EJECTA; i++) {
                groundEjectaStates[i] = pickDarkState(i + 6000);
                groundEjectaSeeds[i] = hash(owner, i + 7000) * (float) (Math.PI * 2.0);
                // Ejecta scale from 0.35 to 1.90.
                groundEjectaSizes[i] = 0.35F + hash(owner, i + 8000) * 1.55F;
            }

            for (int i = 0; i < MAX_MONUMENT; i++) {
                monumentStates[i] = pickThroneState(i);
                monumentSeeds[i] = hash(owner, i + 9000) * (float) (Math.PI * 2.0);
            }

            for (int i = 0; i < MAX_SKY; i++) {
                skyStates[i] = pickSkyState(i);
                skySeeds[i] = hash(owner, i + 10000) * (float) (Math.PI * 2.0);
                // Sky fragment scale from 0.9 to 4.3.
                skySizes[i] = 0.9F + hash(owner, i + 11000) * 3.4F;
            }

            for (int i = 0; i < MAX_EXPLOSION; i++) {
                // Even indices take dark blocks and odd ones chunk blocks, both chosen from the
                // raw index rather than a hash.
                explosionStates[i] = (i % 2 == 0) ? pickDarkState(i) : pickChunkState(i);
                explosionSeeds[i] = hash(owner, i + 12000) * (float) (Math.PI * 2.0);
                // Explosion fragment scale from 0.7 to 5.5.
                explosionSizes[i] = 0.7F + hash(owner, i + 13000) * 4.8F;
            }
        }

        /**
         * Called on every frame the entity is found, before isDead and render for that frame.
         */
        private void updateFromEntity(FeldwayAwakeningEntity entity) {
            this.age = entity.getAwakeningAge();
            // A floor of 1 keeps render's age/duration division defined when the entity reports
            // zero or a negative duration.
            this.duration = Math.max(1, entity.getAwakeningDuration());
            this.missingTicks = 0;

            Minecraft mc = Minecraft.getInstance();
            // First refresh resolves the anchor, scanning from 24 above the origin; findSurfaceY
            // raises that starting point further if needed.
            if (!resolvedAnchorGround && mc.level != null) {
                resolvedAnchorGround = true;
                anchorGroundY = findSurfaceY(mc.level, origin.x, origin.z, origin.y + 24.0);
            }

            // The explosion starts 5 age units before the end, e.g. at age 195 of duration 200, so
            // it is already running when the entity's age reaches its duration.
            if (age >= duration - 5 && !exploding) {
                exploding = true;
                explosionStartTime = mc.level == null ? createdGameTime : mc.level.getGameTime();
            }
        }

        /**
         * Returns true only once the explosion has run longer than DEATH_FADE_TICKS; e.g. started
         * at 1000.0, it returns true from the first frame with gameTime past 1120.
         */
        private boolean isDead(double gameTime) {
            missingTicks++;
            // Because the counter rises once per frame, this starts the explosion after more than
            // 80 consecutive frames without the entity.
            if (!exploding && missingTicks > 80) {
                exploding = true;
                explosionStartTime = gameTime;
            }
            // Also covers an age that reaches duration before updateFromEntity's early trigger
            // fired.
            if (!exploding && age >= duration) {
                exploding = true;
                explosionStartTime = gameTime;
            }
            return exploding && gameTime - explosionStartTime > DEATH_FADE_TICKS;
        }

        /**
         * Phase values are smoothstepped windows of rawProgress: ground from 3%, monument from
         * 28%, center lift from 62%, climax from 88%, each reaching 1 at full progress. Example:
         * age 50 of duration 100 gives ground about 0.48, monument about 0.22, and center lift and
         * climax 0.
         */
        private void render(Minecraft mc, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double gameTime) {
            float rawProgress = Mth.clamp(age / (float) duration, 0.0F, 1.0F);
            float groundRise = smooth(Mth.clamp((rawProgress - 0.03F) / 0.97F, 0.0F, 1.0F));
            float monumentRise = smooth(Mth.clamp((rawProgress - 0.28F) / 0.72F, 0.0F, 1.0F));
            float centerLift = smooth(Mth.clamp((rawProgress - 0.62F) / 0.38F, 0.0F, 1.0F));
            float climax = smooth(Mth.clamp((rawProgress - 0.88F) / 0.12F, 0.0F, 1.0F));

            // This local shadows the age field: it is ticks since creation and drives motion
            // speed, while the field only sets progress.
            double age = gameTime - createdGameTime;

            // Once exploding, the explosion replaces every rising layer.
            if (exploding) {
                renderFinalExplosion(mc, poseStack, buffer, camera, gameTime);
                return;
            }

            // Order matters: the two ground renderers resolve anchorGroundY if needed, and the
            // later layers read it without checking.
            renderGround(mc, poseStack, buffer, camera, age, groundRise, monumentRise, centerLift, climax);
            renderHeavyGround(mc, poseStack, buffer, camera, age, groundRise, monumentRise, centerLift, climax);
            renderGroundEjecta(mc, poseStack, buffer, camera, age, monumentRise, centerLift, climax);
            renderMonument(mc, poseStack, buffer, camera, age, monumentRise, centerLift, climax);
            renderSky(mc, poseStack, buffer, camera, age, rawProgress, centerLift, climax);
            renderCentralCrack(mc, poseStack, buffer, camera, age, rawProgress, centerLift, climax);
        }

        private void renderGround(Minecraft mc, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double age, float riseProgress, float monumentRise, float centerLift, float climax) {
            Level level = mc.level;
            if (level == null) return;

            if (!resolvedAnchorGround) {
                resolvedAnchorGround = true;
                anchorGroundY = findSurfaceY(level, origin.x, origin.z, origin.y + 24.0);
            }

            // The candidate count grows with rise, e.g. 0.5 gives 60 + 260 = 320, while the second
            // bound keeps the index inside the arrays.
            int visibleGround = 60 + (int) (MAX_GROUND * riseProgress);
            for (int i = 0; i < visibleGround && i < MAX_GROUND; i++) {
                float seed = groundSeeds[i];
                float spawn = groundSpawnOffsets[i];
                // Staggered start: spawn 0 begins at once and is fully risen at rise of about
                // 0.61; spawn 1 begins at about 0.36 and finishes at about 0.97.
                float localRise = smooth(Mth.clamp(riseProgress * 1.65F - spawn * 0.60F, 0.0F, 1.0F));
                if (localRise <= 0.010F) continue;

                // Repeats 0 to 1 every 80 elements and sets how high each element lifts.
                double ring = (i % 80) / 79.0;
                double radius = GROUND_MIN_RADIUS + groundRadiusOffsets[i] * (GROUND_MAX_RADIUS - GROUND_MIN_RADIUS);
                radius += Math.sin(i * 0.73) * 12.0;

                // Even and odd indices orbit in opposite directions, faster as the monument phase
                // grows.
                double angle = seed + i * 0.31 + age * (0.0018 + monumentRise * 0.0040) * (i % 2 == 0 ? 1.0 : -1.0);
                if (radius < CENTER_EMPTY_RADIUS) radius = CENTER_EMPTY_RADIUS;

                // This first position is only used to sample terrain under the element before the
                // lift phases move it.
                double x = origin.x + Math.cos(angle) * radius;
                double z = origin.z + Math.sin(angle) * radius;

                double sampledGroundY = findSurfaceY(level, x, z, anchorGroundY + 36.0);
                // A sample more than 40 blocks from the anchor, such as a cliff top or deep pit,
                // is replaced so the element still starts near the storm's ground level.
                if (Math.abs(sampledGroundY - anchorGroundY) > 40.0) {
                    sampledGroundY = anchorGroundY;
                }

                // Elements start 1.35 below the surface and rise with localRise squared; e.g.
                // localRise 0.5, ring 0 and no monument phase give 0.25 × 8 = 2 blocks of lift.
                double buriedStart = sampledGroundY - 1.35;
                double upLift = 8.0 + ring * 64.0 + monumentRise * 28.0;
                double y = buriedStart + localRise * localRise * upLift;
                // Slow bob whose amplitude grows from 0.12 to 0.87 with the monument phase.
                y += Math.sin(age * 0.018 + seed) * (0.12 + monumentRise * 0.75);

                if (centerLift > 0.0F) {
                    y += centerLift * centerLift * (8.0 + ring * 34.0);
                    radius += centerLift * (14.0 + ring * 24.0);
                    angle += centerLift * 0.45;
                }

                if (climax > 0.0F) {
                    y += climax * (18.0 + ring * 44.0);
                    radius += climax * 18.0;
                    angle += climax * 0.65;
                }

                // Recomputed because the lift phases changed radius and angle; the terrain sample
                // stays from the earlier position.
                x = origin.x + Math.cos(angle) * radius;
                z = origin.z + Math.sin(angle) * radius;

                // Every third element copies the terrain block it rises from while still low, then
                // switches to its preset block once localRise passes 0.45.
                BlockState state = (localRise < 0.45F && i % 3 == 0) ? sampleGroundState(level, x, z, sampledGroundY) : groundStates[i];
                // Size grows from 18% to 100% of the base as the element rises, then up to 1.56
                // times that at full lift and climax.
                float size = groundSizes[i] * (0.18F + localRise * 0.82F);
                size *= 1.0F + centerLift * 0.22F + climax * 0.34F;

                float yaw = (float) (angle + age * 0.010);
                float pitch = (float) (seed + age * 0.009 * (i % 2 == 0 ? 1 : -1));
                float roll = (float) (seed * 0.7 + age * 0.010);

                renderBlock(mc, poseStack, buffer, camera, state, x, y, z, yaw, pitch, roll, size);
            }
        }

        /**
         * Larger debris drawn as three-block stacks, with the same terrain sampling and fallback
         * as renderGround. Each chunk gets its own buried depth (2.4 to 6.0) and lift (10 to 62)
         * from separate salts, and only gentle tilting.
         */
        private void renderHeavyGround(Minecraft mc, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double age, float riseProgress, float monumentRise, float centerLift, float climax) {
            Level level = mc.level;
            if (level == null) return;

            if (!resolvedAnchorGround) {
                resolvedAnchorGround = true;
                anchorGroundY = findSurfaceY(level, origin.x, origin.z, origin.y + 24.0);
            }

            // Starts with 8 candidates and grows, e.g. rise 0.5 gives 54.
            int visibleHeavy = 8 + (int) (HEAVY_GROUND_EXTRA * riseProgress);
            for (int i = 0; i < visibleHeavy && i < HEAVY_GROUND_EXTRA; i++) {
                float seed = heavyGroundSeeds[i];
                float spawn = heavyGroundSpawnOffsets[i];
                // A slower stagger than ground debris: spawn 1 begins only at rise of about 0.385.
                float localRise = smooth(Mth.clamp(riseProgress * 1.35F - spawn * 0.52F, 0.0F, 1.0F));
                if (localRise <= 0.010F) continue;

                double radius = HEAVY_GROUND_MIN_RADIUS + heavyGroundRadiusOffsets[i] * (HEAVY_GROUND_MAX_RADIUS - HEAVY_GROUND_MIN_RADIUS);
                radius += Math.sin(i * 1.17) * 18.0;

                double angle = seed + i * 0.43 + age * (0.0012 + monumentRise * 0.0030) * (i % 2 == 0 ? 1.0 : -1.0);
                double x = origin.x + Math.cos(angle) * radius;
                double z = origin.z + Math.sin(angle) * radius;

                double sampledGroundY = findSurfaceY(level, x, z, anchorGroundY + 36.0);
                if (Math.abs(sampledGroundY - anchorGroundY) > 40.0) {
                    sampledGroundY = anchorGroundY;
                }

                // Depth, lift and later boosts are hashed per frame rather than stored, giving the
                // same values each time for a given index.
                double buriedStart = sampledGroundY - (2.4 + hash(owner, i + 26000) * 3.6);
                double lift = 10.0 + hash(owner, i + 15000) * 52.0;
                double y = buriedStart + localRise * localRise * lift;

                if (centerLift > 0.0F) {
                    y += centerLift * centerLift * (18.0 + hash(owner, i + 16000) * 52.0);
                    radius += centerLift * 22.0;
                    angle += centerLift * 0.55;
                }

                if (climax > 0.0F) {
                    y += climax * (30.0 + hash(owner, i + 17000) * 78.0);
                    radius += climax * 28.0;
                    angle += climax * 0.75;
                }

                x = origin.x + Math.cos(angle) * radius;
                z = origin.z + Math.sin(angle) * radius;

                float size = heavyGroundSizes[i] * (0.22F + localRise * 0.76F);
                size *= 1.0F + centerLift * 0.22F;

                float yaw = (float) (seed + age * 0.003);
                // Tilt is a small wobble, at most 0.05 radians early and 0.25 at full center lift.
                float pitch = (float) Math.sin(age * 0.005 + seed) * (0.05F + centerLift * 0.20F);
                float roll = (float) Math.cos(age * 0.004 + seed) * (0.05F + centerLift * 0.20F);

                renderChunkStack(mc, poseStack, buffer, camera, x, y, z, yaw, pitch, roll, size, i);
            }
        }

        /**
         * Stacks three blocks around (x, y, z), chosen by index modulo 4, 3 and 2, so the mix
         * repeats every 12 indices. With size s the centers sit at +0.45s, −0.55s and −1.40s with
         * scales s, 0.92s and 0.82s, a column about 2.8s tall; shared pitch and roll make them
         * tilt together while yaw is slightly offset.
         */
        private void renderChunkStack(Minecraft mc, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double x, double y, double z, float yaw, float pitch, float roll, float size, int index) {
            BlockState top = index % 4 == 0 ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                    : index % 4 == 1 ? Blocks.OBSIDIAN.defaultBlockState()
                    : index % 4 == 2 ? Blocks.BLACKSTONE.defaultBlockState()
                    : Blocks.TINTED_GLASS.defaultBlockState();

            BlockState middle = index % 3 == 0 ? Blocks.SMOOTH_BASALT.defaultBlockState()
                    : index % 3 == 1 ? Blocks.DEEPSLATE.defaultBlockState()
                    : Blocks.AMETHYST_BLOCK.defaultBlockState();

            BlockState bottom = index % 2 == 0 ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                    : Blocks.BLACKSTONE.defaultBlockState();

            renderBlock(mc, poseStack, buffer, camera, top, x, y + size * 0.45, z, yaw, pitch, roll, size);
            renderBlock(mc, poseStack, buffer, camera, middle, x, y - size * 0.55, z, yaw + 0.12F, pitch, roll, size * 0.92F);
            renderBlock(mc, poseStack, buffer, camera, bottom, x, y - size * 1.40, z, yaw - 0.10F, pitch, roll, size * 0.82F);
        }

        /**
         * Inner ring of small fragments, active once the monument phase begins. Each lerps from
         * 1.25 below terrain toward a target 7 to 73 above the anchor on localRise squared, plus a
         * hump that peaks halfway.
         */
        private void renderGroundEjecta(Minecraft mc, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double age, float monumentRise, float centerLift, float climax) {
            if (monumentRise <= 0.010F) return;
            Level level = mc.level;
            if (level == null) return;

            // 25 plus a share of 150 by monument phase, e.g. 0.5 gives 100.
            int count = 25 + (int) (MAX_GROUND_EJECTA * monumentRise);
            for (int i = 0; i < count && i < MAX_GROUND_EJECTA; i++) {
                float seed = groundEjectaSeeds[i];
                // radiusStep repeats every 72 indices and sets target height; ringStep repeats
                // every 9 and sets the radius from 18 up to 48.
                double radiusStep = (i % 72) / 71.0;
                double ringStep = (i % 9) / 8.0;
                // The spawn delay is hashed each frame rather than stored in an array.
                float spawn = hash(owner, 30000 + i);
                float localRise = smooth(Mth.clamp(monumentRise * 1.80F - spawn * 0.72F, 0.0F, 1.0F));
                if (localRise <= 0.010F) continue;

                double radius = 18.0 + ringStep * (18.0 + monumentRise * 12.0);
                double angle = seed + i * 0.39 + age * (0.010 + monumentRise * 0.014 + centerLift * 0.030) * (i % 2 == 0 ? 1.0 : -1.0);
                double terrainY = anchorGroundY + 7.0 + radiusStep * (22.0 + monumentRise * 44.0);

                if (centerLift > 0.0F) {
                    terrainY += centerLift * centerLift * (6.0 + radiusStep * 22.0);
                    radius += centerLift * 8.0;
                }

                if (climax > 0.0F) {
                    radius += climax * 12.0;
                    terrainY += climax * 18.0;
                    angle += climax * 0.75;
                }

                double x = origin.x + Math.cos(angle) * radius;
                double z = origin.z + Math.sin(angle) * radius;

                double sampledGroundY = findSurfaceY(level, x, z, anchorGroundY + 34.0);
                // The fallback threshold here is 42 blocks, against 40 for ground debris.
                if (Math.abs(sampledGroundY - anchorGroundY) > 42.0) sampledGroundY = anchorGroundY;

                // Zero at start and end of the rise, highest at localRise 0.5, reaching 1.2 to 4.7
                // blocks.
                double crackLift = Math.sin(localRise * Math.PI) * (1.2 + radiusStep * 3.5);
                double y = Mth.lerp(localRise * localRise, sampledGroundY - 1.25, terrainY) + crackLift;
                // Base size times rise (10% to 100%) times a phase factor growing from 0.32 toward
                // about 1.08 at full monument and center lift.
                float size = groundEjectaSizes[i] * (0.10F + localRise * 0.90F) * (0.32F + monumentRise * 0.62F + centerLift * 0.14F);
                float yaw = (float) (angle + age * (0.018 + localRise * 0.016));
                float pitch = (float) (seed + age * (0.014 + localRise * 0.012));
                float roll = (float) (seed * 0.6 + age * (0.014 + localRise * 0.010));

                BlockState state = (localRise < 0.42F && i % 3 == 0) ? sampleGroundState(level, x, z, sampledGroundY) : groundEjectaStates[i];
                renderBlock(mc, poseStack, buffer, camera, state, x, y, z, yaw, pitch, roll, size);
            }
        }

        /**
         * Three concentric spinning rings fed with the monument phase as riseProgress. Ring r
         * holds 18 + 10r blocks (84 in all), starts at radius 5 + 5.5r and height 2 + 3r above the
         * anchor, and alternates spin direction; outer rings are delayed by 0.08 per ring.
         */
        private void renderMonument(Minecraft mc, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double age, float riseProgress, float centerLift, float climax) {
            if (riseProgress <= 0.010F) return;
            Level level = mc.level;
            if (level == null) return;

            for (int ring = 0; ring < 3; ring++) {
                int ringCount = 18 + ring * 10;
                double ringRadius = 5.0 + ring * 5.5 + riseProgress * 5.0 + centerLift * 2.0;
                double ringBaseY = anchorGroundY + 2.0 + ring * 3.0 + riseProgress * 9.0 + centerLift * 10.0;
                double direction = ring % 2 == 0 ? 1.0 : -1.0;

                for (int i = 0; i < ringCount; i++) {
                    // Ring 0 uses indices 0 to 17, ring 1 uses 41 to 68 and ring 2 uses 82 to 119,
                    // so rings draw different seeds and blocks; the modulo keeps the index below
                    // 130.
                    int index = (ring * 41 + i) % MAX_MONUMENT;
                    float seed = monumentSeeds[index];
                    float localRise = smooth(Mth.clamp(riseProgress * 1.65F - hash(owner, 34000 + ring * 100 + i) * 0.62F - ring * 0.08F, 0.0F, 1.0F));
                    if (localRise <= 0.010F) continue;

                    // Even spacing of 2π·i/count plus a seed jitter of up to about 0.75 radians,
                    // turning over time.
                    double angle = (float) (Math.PI * 2.0) * i / ringCount + seed * 0.12 + age * (0.010 + ring * 0.003 + centerLift * 0.020) * direction;
                    double bob = Math.sin(age * 0.032 + i * 0.70 + ring) * (0.12 + riseProgress * 0.40 + centerLift * 0.45);
                    double orbit = ringRadius;
                    double heightOffset = ringBaseY;

                    if (climax > 0.0F) {
                        orbit += climax * 4.0;
                        heightOffset += climax * 9.0;
                    }

                    double x = origin.x + Math.cos(angle) * orbit;
                    double z = origin.z + Math.sin(angle) * orbit;

                    double sampledGroundY = findSurfaceY(level, x, z, anchorGroundY + 24.0);
                    if (Math.abs(sampledGroundY - anchorGroundY) > 36.0) sampledGroundY = anchorGroundY;

                    // Lifts from just under the terrain to the ring height plus bob, with a hump
                    // growing by ring.
                    double y = Mth.lerp(localRise * localRise, sampledGroundY - 1.15, heightOffset + bob);
                    y += Math.sin(localRise * Math.PI) * (0.6 + ring * 0.35);

                    float size = (0.48F + riseProgress * 0.76F + ring * 0.08F + climax * 0.42F) * (0.18F + localRise * 0.82F);

                    BlockState state = (localRise < 0.40F && i % 2 == 0)
                            ? sampleGroundState(level, x, z, sampledGroundY)
                            : monumentStates[index];

                    renderBlock(mc, poseStack, buffer, camera, state, x, y, z, (float) angle, (float) (age * 0.008 + seed), (float) -angle, size);
                }
            }
        }

        /**
         * High floating fragments from 40% progress on. They skip terrain sampling and hang at
         * fixed heights above the anchor.
         */
        private void renderSky(Minecraft mc, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double age, float rawProgress, float centerLift, float climax) {
            if (rawProgress < 0.40F) return;

            for (int i = 0; i < MAX_SKY; i++) {
                float seed = skySeeds[i];
                // With hash 0 a fragment is fully shown at progress 0.86; with hash 1 it only
                // reaches about 0.95 before smoothing, even at progress 1.
                float appear = smooth(Mth.clamp((rawProgress - 0.40F) / 0.46F - hash(owner, i + 18000) * 0.35F, 0.0F, 1.0F));
                if (appear <= 0.010F) continue;

                // Radius 70 to 220 and height 80 to 200 above the anchor.
                double baseRadius = 70.0 + hash(owner, i + 19000) * 150.0;
                double angle = seed + i * 0.28 + age * 0.002;
                double targetY = anchorGroundY + 80.0 + hash(owner, i + 20000) * 120.0;

                // Center lift pulls fragments in by up to 16% and down by up to 24; climax then
                // shrinks the radius by up to another 10% and raises them 26.
                if (centerLift > 0.0F) {
                    baseRadius *= 1.0 - centerLift * 0.16;
                    targetY -= centerLift * centerLift * 24.0;
                    angle += centerLift * 0.55;
                }

                if (climax > 0.0F) {
                    baseRadius *= 1.0 - climax * 0.10;
                    targetY += climax * 26.0;
                    angle += climax * 0.70;
                }

                double x = origin.x + Math.cos(angle) * baseRadius;
                double z = origin.z + Math.sin(angle) * baseRadius;
                float size = skySizes[i] * (0.26F + appear * 0.72F + climax * 0.30F);
                float yaw = (float) (angle + age * 0.008);
                float pitch = (float) (seed + age * 0.010);
                float roll = (float) (seed * 0.6 + age * 0.008);

                renderBlock(mc, poseStack, buffer, camera, skyStates[i], x, targetY, z, yaw, pitch, roll, size);
            }
        }

        /**
         * From half progress, six rotating rays of stair-stepped blocks climb from the ground near
         * the center. Each ray samples the ground once at its foot, and its steps circle it within
         * 0.55 blocks.
         */
        private void renderCentralCrack(Minecraft mc, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double age, float rawProgress, float centerLift, float climax) {
            if (rawProgress < 0.50F) return;
            Level level = mc.level;
            if (level == null) return;

            float crackProgress = smooth(Mth.clamp((rawProgress - 0.50F) / 0.50F, 0.0F, 1.0F));
            int rays = 6;
            for (int ray = 0; ray < rays; ray++) {
                double rayAngle = (float) (Math.PI * 2.0) * ray / rays + age * (0.006 + centerLift * 0.030);
                // Ray feet move out from 9 to 16 blocks as the crack grows.
                double outward = 9.0 + crackProgress * 7.0;
                double x = origin.x + Math.cos(rayAngle) * outward;
                double z = origin.z + Math.sin(rayAngle) * outward;
                double sampledGroundY = findSurfaceY(level, x, z, anchorGroundY + 20.0);
                if (Math.abs(sampledGroundY - anchorGroundY) > 30.0) sampledGroundY = anchorGroundY;

                // 5 steps at first, 13 at full crack progress.
                int steps = 5 + (int) (crackProgress * 8.0F);
                for (int i = 0; i < steps; i++) {
                    // Later steps and later rays start later, by 0.075 per step and 0.035 per ray.
                    float localRise = smooth(Mth.clamp(crackProgress * 1.72F - i * 0.075F - ray * 0.035F, 0.0F, 1.0F));
                    if (localRise <= 0.010F) continue;

                    // Steps climb 1.55 to 2.0 blocks apart, plus up to 4 for the whole stair.
                    double stepY = anchorGroundY + i * (1.55 + crackProgress * 0.45) + crackProgress * 4.0;
                    double offsetAngle = rayAngle + i * 0.36 + age * 0.014;
                    double spreadX = x + Math.cos(offsetAngle) * 0.55;
                    double spreadZ = z + Math.sin(offsetAngle) * 0.55;
                    double y = Mth.lerp(localRise * localRise, sampledGroundY - 1.4, stepY);
                    y += Math.sin(localRise * Math.PI) * (0.5 + i * 0.08);

                    BlockState state = i % 4 == 0 ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                            : i % 4 == 1 ? Blocks.OBSIDIAN.defaultBlockState()
                            : i % 4 == 2 ? Blocks.AMETHYST_BLOCK.defaultBlockState()
                            : Blocks.TINTED_GLASS.defaultBlockState();

                    // Below this rise every step copies terrain, unlike the other layers which do
                    // so only for some indices.
                    if (localRise < 0.380F) {
                        state = sampleGroundState(level, spreadX, spreadZ, sampledGroundY);
                    }

                    float size = (0.62F + crackProgress * 0.58F + climax * 0.40F) * (0.22F + localRise * 0.78F);
                    renderBlock(mc, poseStack, buffer, camera, state, spreadX, y, spreadZ, (float) offsetAngle, (float) (age * 0.010), (float) -offsetAngle, size);
                }
            }
        }

        /**
         * Progress runs 0 to 1 over DEATH_FADE_TICKS; the cubic ease-out moves fast early and slow
         * late, e.g. 0.5 gives 0.875. Fragments fly out from a radius of 52 to 212 by a further 42
         * to 152, climb 20 to 100, then drop up to 36 with progress squared, shrinking to 25% of
         * base size.
         */
        private void renderFinalExplosion(Minecraft mc, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, double gameTime) {
            // Clamped so a frame before the start time cannot give negative motion.
            double explosionAge = Math.max(0.0, gameTime - explosionStartTime);
            float rawProgress = Mth.clamp((float) (explosionAge / DEATH_FADE_TICKS), 0.0F, 1.0F);
            float fade = 1.0F - rawProgress;
            double eased = 1.0 - Math.pow(1.0 - rawProgress, 3.0);

            for (int i = 0; i < MAX_EXPLOSION; i++) {
                float seed = explosionSeeds[i];
                double angle = seed + i * 0.31 + explosionAge * 0.060;
                double startRadius = 52.0 + hash(owner, i + 21000) * 160.0;
                double speed = 42.0 + hash(owner, i + 22000) * 110.0;
                double radius = startRadius + speed * eased;
                double yOffset = anchorGroundY + 2.0 + hash(owner, i + 23000) * 72.0;
                yOffset += eased * (20.0 + hash(owner, i + 24000) * 80.0);
                yOffset -= rawProgress * rawProgress * 36.0;

                double x = origin.x + Math.cos(angle) * radius;
                double z = origin.z + Math.sin(angle) * radius;
                float size = explosionSizes[i] * (0.25F + fade * 0.82F);
                float yaw = (float) (angle + explosionAge * 0.13);
                float pitch = (float) (seed + explosionAge * 0.11);
                float roll = (float) (seed * 0.7 + explosionAge * 0.12);
                renderBlock(mc, poseStack, buffer, camera, explosionStates[i], x, yOffset, z, yaw, pitch, roll, size);
            }

            // One ring at anchor height at full size, and one 30 above at 65% size.
            renderExplosionShockRing(mc, poseStack, buffer, camera, rawProgress, explosionAge, 0.0, 1.0F);
            renderExplosionShockRing(mc, poseStack, buffer, camera, rawProgress, explosionAge, 30.0, 0.65F);
        }

        /**
         * 54 blocks evenly around a circle whose radius grows from 36 to 166 with progress while
         * slowly turning. The radius wobbles up to 8 per block and height up to 3 in a three-lobed
         * wave; sizes grow from 1.6 to 7.0 times the multiplier.
         */
        private void renderExplosionShockRing(Minecraft mc, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, float progress, double explosionAge, double yOffset, float sizeMultiplier) {
            int rings = 54;
            double radius = 36.0 + progress * 130.0;
            for (int i = 0; i < rings; i++) {
                double angle = (float) (Math.PI * 2.0) * i / rings + explosionAge * 0.018;
                double waviness = Math.sin(i * 0.9 + explosionAge * 0.16) * 8.0;
                double x = origin.x + Math.cos(angle) * (radius + waviness);
                double z = origin.z + Math.sin(angle) * (radius + waviness);
                double y = anchorGroundY + yOffset + Math.sin(angle * 3.0 + explosionAge * 0.10) * 3.0;
                BlockState state = i % 2 == 0 ? Blocks.CRYING_OBSIDIAN.defaultBlockState() : Blocks.OBSIDIAN.defaultBlockState();
                float size = (1.6F + progress * 5.4F) * sizeMultiplier;
                renderBlock(mc, poseStack, buffer, camera, state, x, y, z, (float) angle, (float) (explosionAge * 0.040), (float) -angle, size);
            }
        }

        // Scans down from above the terrain for the first solid, non-fluid block.
        private double findSurfaceY(Level level, double x, double z, double preferredTop) {
            // With no level the origin height stands in.
            if (level == null) return origin.y;

            int bx = Mth.floor(x);
            int bz = Mth.floor(z);
            int heightMapY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            // The scan starts at the highest of the caller's preferred top, 40 above the origin
            // and 8 above the heightmap.
            int top = Mth.floor(Math.max(preferredTop, Math.max(origin.y + 40.0, heightMapY + 8.0)));
            int minY = level.getMinBuildHeight();
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

            for (int y = top; y >= minY; y--) {
                cursor.set(bx, y, bz);
                BlockState state = level.getBlockState(cursor);
                // Any block but air, water and lava ends the scan, plants and leaves included; the
                // result sits 0.02 above the block's top face, e.g. a block at Y 64 gives 65.02.
                if (!state.isAir() && !state.is(Blocks.WATER) && !state.is(Blocks.LAVA)) {
                    return y + 1.02;
                }
            }

            // If the whole column is air or fluid, the heightmap is used if it is above the build
            // floor, else the origin height.
            if (heightMapY > minY) {
                return heightMapY + 0.05;
            }

            return origin.y;
        }

        /**
         * Picks a block to stand for the terrain at a spot, recoloring common soft surfaces into
         * darker stone.
         */
        private BlockState sampleGroundState(Level level, double x, double z, double groundY) {
            if (level == null) return Blocks.BLACKSTONE.defaultBlockState();

            int bx = Mth.floor(x);
            int bz = Mth.floor(z);
            // Reads the block under the surface height: 65.02 from findSurfaceY floors to 65,
            // minus one reads Y 64, the block the scan found.
            int by = Mth.floor(groundY) - 1;
            BlockState state = level.getBlockState(new BlockPos(bx, by, bz));

            if (state.isAir() || state.is(Blocks.WATER) || state.is(Blocks.LAVA)) {
                return Blocks.BLACKSTONE.defaultBlockState();
            }
            if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.ROOTED_DIRT)) {
                return Blocks.DEEPSLATE.defaultBlockState();
            }
            if (state.is(Blocks.SAND) || state.is(Blocks.RED_SAND) || state.is(Blocks.SANDSTONE)) {
                return Blocks.SMOOTH_BASALT.defaultBlockState();
            }

            return state;
        }

        /**
         * Draws one block model centered at world (x, y, z) at the given size, with angles in
         * radians applied as Y, then X, then Z.
         */
        private void renderBlock(Minecraft mc, PoseStack poseStack, MultiBufferSource.BufferSource buffer, Vec3 camera, BlockState state, double x, double y, double z, float yaw, float pitch, float roll, float size) {
            poseStack.pushPose();
            // The pose stack here is camera-relative, so world coordinates are shifted by the
            // camera position.
            poseStack.translate(x - camera.x, y - camera.y, z - camera.z);
            poseStack.mulPose(new Quaternionf().rotateY(yaw).rotateX(pitch).rotateZ(roll));
            poseStack.scale(size, size, size);
            // Applied first to the model, this moves the unit block's center to the pivot so
            // rotation and scaling turn about its center rather than a corner.
            poseStack.translate(-0.5, -0.5, -0.5);
            // Full-bright light ignores world lighting, and no overlay adds no tint.
            mc.getBlockRenderer().renderSingleBlock(state, poseStack, buffer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }

        /**
         * Smoothstep: maps 0 to 0, 0.5 to 0.5 and 1 to 1 with zero slope at both ends; callers
         * clamp t to [0,1] first.
         */
        private static float smooth(float t) {
            return t * t * (3.0F - 2.0F * t);
        }

        /**
         * A 14-step cycle: obsidian and crying obsidian 3 steps each, blackstone 2, the rest 1
         * each; being index-based, neighbouring indices get different blocks.
         */
        private static BlockState pickDarkState(int i) {
            return switch (i % 14) {
                case 0, 1, 2 -> Blocks.OBSIDIAN.defaultBlockState();
                case 3, 4, 5 -> Blocks.CRYING_OBSIDIAN.defaultBlockState();
                case 6, 7 -> Blocks.BLACKSTONE.defaultBlockState();
                case 8 -> Blocks.SMOOTH_BASALT.defaultBlockState();
                case 9 -> Blocks.DEEPSLATE.defaultBlockState();
                case 10 -> Blocks.TUFF.defaultBlockState();
                case 11 -> Blocks.TINTED_GLASS.defaultBlockState();
                case 12 -> Blocks.AMETHYST_BLOCK.defaultBlockState();
                default -> Blocks.PURPLE_STAINED_GLASS.defaultBlockState();
            };
        }

        /**
         * A 12-step cycle: obsidian and crying obsidian 2 steps each, eight other blocks 1 each.
         */
        private static BlockState pickChunkState(int i) {
            return switch (i % 12) {
                case 0, 1 -> Blocks.OBSIDIAN.defaultBlockState();
                case 2, 3 -> Blocks.CRYING_OBSIDIAN.defaultBlockState();
                case 4 -> Blocks.BLACKSTONE.defaultBlockState();
                case 5 -> Blocks.SMOOTH_BASALT.defaultBlockState();
                case 6 -> Blocks.DEEPSLATE.defaultBlockState();
                case 7 -> Blocks.COBBLED_DEEPSLATE.defaultBlockState();
                case 8 -> Blocks.AMETHYST_BLOCK.defaultBlockState();
                case 9 -> Blocks.END_STONE.defaultBlockState();
                case 10 -> Blocks.TINTED_GLASS.defaultBlockState();
                default -> Blocks.PURPLE_STAINED_GLASS.defaultBlockState();
            };
        }

        /**
         * A 10-step cycle: crying obsidian 3 steps, obsidian 2, five others 1 each.
         */
        private static BlockState pickThroneState(int i) {
            return switch (i % 10) {
                case 0, 1, 2 -> Blocks.CRYING_OBSIDIAN.defaultBlockState();
                case 3, 4 -> Blocks.OBSIDIAN.defaultBlockState();
                case 5 -> Blocks.AMETHYST_BLOCK.defaultBlockState();
                case 6 -> Blocks.TINTED_GLASS.defaultBlockState();
                case 7 -> Blocks.BLACKSTONE.defaultBlockState();
                case 8 -> Blocks.SMOOTH_BASALT.defaultBlockState();
                default -> Blocks.END_STONE.defaultBlockState();
            };
        }

        /**
         * A 10-step cycle with ten different blocks, each once.
         */
        private static BlockState pickSkyState(int i) {
            return switch (i % 10) {
                case 0 -> Blocks.TINTED_GLASS.defaultBlockState();
                case 1 -> Blocks.PURPLE_STAINED_GLASS.defaultBlockState();
                case 2 -> Blocks.AMETHYST_BLOCK.defaultBlockState();
                case 3 -> Blocks.CRYING_OBSIDIAN.defaultBlockState();
                case 4 -> Blocks.OBSIDIAN.defaultBlockState();
                case 5 -> Blocks.END_STONE.defaultBlockState();
                case 6 -> Blocks.GLOWSTONE.defaultBlockState();
                case 7 -> Blocks.END_ROD.defaultBlockState();
                case 8 -> Blocks.SMOOTH_BASALT.defaultBlockState();
                default -> Blocks.BLACKSTONE.defaultBlockState();
            };
        }

        // Deterministic per-storm pseudo-random value in [0, 1].
        private static float hash(UUID id, int salt) {
            // The int salt is promoted to long before the multiply, so large salts do not overflow
            // as ints; both UUID halves are folded in so every bit of the id affects the result.
            long value = id.getMostSignificantBits() ^ id.getLeastSignificantBits() ^ (salt * 341873128712L);
            value ^= value >>> 33;
            value *= -49064778989728563L;
            value ^= value >>> 33;
            value *= -4265267296055464877L;
            value ^= value >>> 33;
            // Keeps the low 24 bits and divides by 2^24 − 1, giving steps of about 6e-8 and
            // exactly 1 when all 24 bits are set.
            return (value & 0xFFFFFFL) / 16777215.0F;
        }
    }
}
