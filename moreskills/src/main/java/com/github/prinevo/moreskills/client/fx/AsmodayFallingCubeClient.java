/*
 * Draws a client-only effect of large dark-red cubes that fall from the sky, land, crack the
 * ground and fade out. A call to play stores a Judgement under its id in a shared map. The client
 * tick advances each entry's age and drops expired ones. Each frame, during the after-particles
 * stage, every active entry writes triangles into one shared position-color buffer that is
 * uploaded in a single draw. Without the shifted flag one cube falls onto a target entity (or a
 * fixed point); with it, many cubes rain over a disk around a center. All shapes are built from
 * tapered beams and quads, and each cube's landing height is found once by scanning blocks and
 * then cached.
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
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Holds only static state and is never instantiated; the shared map is written by play and the
 * tick handler and read by the render handler.
 */
public final class AsmodayFallingCubeClient {
    /**
     * Keyed by the effect id given to play, so a second play with the same id replaces the running
     * effect; entries leave once their age passes their duration or when no level is loaded.
     */
    private static final Map<Integer, Judgement> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Guards listener registration so repeated init calls, including the one in every play call,
     * register each handler only once.
     */
    private static boolean initialized;

    private static final int SINGLE_FALL_DURATION = 105; // 5.25s * 20tick
    private static final int RAIN_FALL_DURATION = 145;   // 7.25s * 20tick
    private static final int GROUND_DESPAWN_TICKS = 20;   // 着地残留1秒
    /**
     * How long a cube that found no solid block under it stays after its fall ends: 400 ticks, 20
     * seconds at 20 ticks per second.
     */
    private static final int NO_GROUND_DESPAWN_TICKS = 400;

    private AsmodayFallingCubeClient() {
    }

    /**
     * Registers the tick and render listeners on the NeoForge event bus; it runs lazily from play,
     * so nothing is drawn or aged until the first effect arrives.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        NeoForge.EVENT_BUS.addListener(AsmodayFallingCubeClient::clientTick);
        NeoForge.EVENT_BUS.addListener(AsmodayFallingCubeClient::renderLevel);
    }

    /**
     * Starts or replaces the effect with this id, with all positions given in world coordinates;
     * age starts at zero, so the fade-in begins on the next frame.
     */
    public static void play(int id, int casterId, int targetId,
                            double originX, double originY, double originZ,
                            double centerX, double centerY, double centerZ,
                            int cubes, int seed, int duration, boolean mastered, boolean shifted) {
        init();

        // Cube count is clamped to 24..52 in shifted mode and forced to exactly 1 otherwise, so
        // cubes=10 gives 24 when shifted and 1 when not; duration is clamped to 120..680 ticks (6
        // to 34 seconds).
        ACTIVE.put(id, new Judgement(
                targetId,
                new Vec3(originX, originY, originZ),
                new Vec3(centerX, centerY, centerZ),
                Mth.clamp(cubes, shifted ? 24 : 1, shifted ? 52 : 1),
                seed,
                Mth.clamp(duration, 120, 680),
                mastered,
                shifted
        ));
    }

    /**
     * Runs after each client tick and is the only place where age grows, so effect timing follows
     * game ticks rather than frame rate.
     */
    private static void clientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level, for example after leaving a world, every pending effect is dropped
        // instead of being kept until the next world.
        if (mc.level == null) {
            ACTIVE.clear();
            return;
        }

        Iterator<Map.Entry<Integer, Judgement>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Judgement judgement = iterator.next().getValue();
            judgement.age++;
            // The comparison is strict, so an effect with duration 120 still exists at age 120 and
            // is removed on the tick its age becomes 121.
            if (judgement.age > judgement.duration) {
                iterator.remove();
            }
        }
    }

    /**
     * Batches the geometry of every active effect into one buffer per frame and draws it once.
     */
    private static void renderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages per frame; drawing in only one keeps each cube from
        // being emitted more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || ACTIVE.isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        // Vertices are sent relative to the camera position, so this pose matrix only has to
        // supply the camera's rotation.
        Matrix4f matrix = poseStack.last().pose();
        // Fraction of the way between the last tick and the next one; it is added to age so motion
        // is smooth between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Blending lets the alpha values fade shapes, and turning off culling keeps the flat beam
        // quads visible from both sides whatever their winding.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(true);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // Triangle mode is required because quad writes each rectangle as two separate triangles
        // of three vertices each.
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_COLOR
        );

        boolean wrote = false;

        for (Judgement judgement : ACTIVE.values()) {
            wrote |= judgement.render(buffer, matrix, cam, partial);
        }

        // The buffer is built and drawn only when something was written, since buildOrThrow throws
        // on a buffer with no vertices.
        if (wrote) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }

        // Restores culling and blending so later rendering in the frame is not affected by this
        // effect's state.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * One running effect, with its spawn parameters, its tick age and the ground heights it has
     * already looked up.
     */
    private static final class Judgement {
        private final int targetId;
        private final Vec3 origin;
        private final Vec3 center;
        private final int cubes;
        private final int seed;
        private final int duration;
        private final boolean mastered;
        private final boolean shifted;

        /**
         * Ticks a cube takes to go from its start height to its landing height: 145 for rain
         * cubes, 105 for the single cube.
         */
        private final int fallDuration;

        /**
         * Advanced only by clientTick; render reads it together with the partial tick.
         */
        private int age;

        /**
         * Landing heights keyed by cube index, filled on the first frame a cube is drawn and
         * reused until the effect ends, so the block scan runs once per cube.
         */
        private final Map<Integer, GroundInfo> groundCache = new ConcurrentHashMap<>();

        private Judgement(int targetId, Vec3 origin, Vec3 center, int cubes, int seed, int duration,
                          boolean mastered, boolean shifted) {
            this.targetId = targetId;
            this.origin = origin;
            this.center = center;
            this.cubes = cubes;
            this.seed = seed;
            this.duration = duration;
            this.mastered = mastered;
            this.shifted = shifted;
            this.fallDuration = shifted ? RAIN_FALL_DURATION : SINGLE_FALL_DURATION;
        }

        /**
         * Returns true when at least one vertex was written, which the caller needs to decide
         * whether to draw.
         */
        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, float partial) {
            float t = age + partial;

            // Alpha ramps up over the first 8 ticks and down over the last 24; with duration 120
            // at t = 110 it is 1 * (10 / 24) ≈ 0.42, and at t = 3 it is 0.375 * 1.
            float appear = Mth.clamp(t / 8.0F, 0.0F, 1.0F);
            float fade = Mth.clamp((duration - t) / 24.0F, 0.0F, 1.0F);
            float globalAlpha = appear * fade;

            // Below this alpha every quad would round to 0 anyway (0.002 * 255 ≈ 0.5, which
            // truncates to 0), so the whole effect is skipped early.
            if (globalAlpha <= 0.002F) {
                return false;
            }

            boolean wrote = false;
            if (!shifted) {
                wrote |= renderSingleOld(buffer, matrix, cam, t, partial, globalAlpha);
            } else {
                wrote |= renderRain(buffer, matrix, cam, t, globalAlpha);
            }
            return wrote;
        }

        /**
         * Draws the one cube of unshifted mode; it uses index 0 for its hash values, its ground
         * cache slot and its orientation.
         */
        private boolean renderSingleOld(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, float t, float partial,
                                        float globalAlpha) {
            // The target is read again every frame, so the cube's horizontal position follows a
            // moving entity while falling.
            Vec3 target = resolveTarget(partial);
            double size = mastered ? 8.6 : 7.2;
            // The cached height comes from wherever the target was on the first drawn frame and is
            // not recomputed later, even if the target moves.
            GroundInfo ground = groundInfo(0, target, size);
            float progress = Mth.clamp(t / fallDuration, 0.0F, 1.0F);
            float localAfterGround = t - fallDuration;

            // After landing, a cube on solid ground vanishes 20 ticks later, matching the life of
            // the crack ring, while a cube with no ground lingers for 400 ticks.
            if (ground.hasGround && localAfterGround > GROUND_DESPAWN_TICKS) {
                return false;
            }
            if (!ground.hasGround && localAfterGround > NO_GROUND_DESPAWN_TICKS) {
                return false;
            }

            Vec3 p = fallingPoint(target, 0, progress, seed, false, mastered, ground, size);
            Basis basis = fixedCubeBasis(0);

            boolean wrote = renderJudgementCube(buffer, matrix, cam, p, basis, size, globalAlpha, 0, true);

            // While falling, the cube shows a guide column and a square marker below it; once
            // landed, these are replaced by the crack burst and the aura.
            if (progress < 1.0F) {
                wrote |= renderDropColumn(buffer, matrix, cam, target, p, size, globalAlpha);
                wrote |= renderGroundWarning(buffer, matrix, cam, target, size * 0.58, globalAlpha, t);
            } else {
                wrote |= renderGroundCrack(buffer, matrix, cam, p, size, globalAlpha, localAfterGround, true);
                wrote |= renderLingeringAura(buffer, matrix, cam, p, size, globalAlpha, t, true);
            }

            return wrote;
        }

        /**
         * Draws every cube of shifted mode, each with its own start delay, position, size and
         * orientation taken from the seed and its index.
         */
        private boolean renderRain(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, float t, float globalAlpha) {
            boolean wrote = false;

            for (int i = 0; i < cubes; i++) {
                // Cubes start about 2 ticks apart plus up to 8 ticks of jitter, so cube 0 starts
                // between tick 0 and 8 and cube 51 between tick 102 and 110.
                float delay = i * 2.0F + hash(seed, i * 61) * 8.0F;
                float local = t - delay;

                // Cubes whose start time has not come yet write nothing this frame.
                if (local < 0.0F) {
                    continue;
                }

                Vec3 base = rainBase(center, i, seed, mastered);
                double size = rainCubeSize(i, mastered);
                GroundInfo ground = groundInfo(i, base, size);

                float progress = Mth.clamp(local / fallDuration, 0.0F, 1.0F);
                float localAfterGround = local - fallDuration;

                if (ground.hasGround && localAfterGround > GROUND_DESPAWN_TICKS) {
                    continue;
                }
                if (!ground.hasGround && localAfterGround > NO_GROUND_DESPAWN_TICKS) {
                    continue;
                }

                Vec3 p = fallingPoint(base, i, progress, seed, true, mastered, ground, size);
                Basis basis = fixedCubeBasis(i);

                // Only every third cube (index 0, 3, 6, ...) gets the extra outer wire shell, its
                // ground marker and the strongest detail, which keeps the vertex count down.
                wrote |= renderJudgementCube(buffer, matrix, cam, p, basis, size, globalAlpha, i, i % 3 == 0);

                if (progress < 1.0F) {
                    // Rain columns are drawn at about a third of the cube's alpha so dozens of
                    // them do not blend into a solid wall.
                    wrote |= renderDropColumn(buffer, matrix, cam, base, p, size, globalAlpha * 0.34F);
                    if (i % 3 == 0) {
                        wrote |= renderGroundWarning(buffer, matrix, cam, base, size * 0.46, globalAlpha * 0.65F, t + i);
                    }
                } else {
                    wrote |= renderGroundCrack(buffer, matrix, cam, p, size, globalAlpha, localAfterGround, false);
                    // Only every fourth landed cube draws the lingering aura, again to limit
                    // vertices.
                    if (i % 4 == 0) {
                        wrote |= renderLingeringAura(buffer, matrix, cam, p, size, globalAlpha, t + i, false);
                    }
                }
            }

            return wrote;
        }

        /**
         * Returns the target entity's interpolated position raised to half its bounding-box
         * height, or the stored center when the id is -1, there is no level, or the entity is not
         * loaded on this client.
         */
        private Vec3 resolveTarget(float partial) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || targetId == -1) {
                return center;
            }

            Entity targetEntity = mc.level.getEntity(targetId);
            if (targetEntity == null) {
                return center;
            }

            // Interpolating from the previous tick's position with the partial tick keeps the cube
            // in step with how the entity itself is drawn this frame.
            double x = Mth.lerp(partial, targetEntity.xOld, targetEntity.getX());
            double y = Mth.lerp(partial, targetEntity.yOld, targetEntity.getY());
            double z = Mth.lerp(partial, targetEntity.zOld, targetEntity.getZ());

            return new Vec3(x, y + targetEntity.getBbHeight() * 0.5, z);
        }

        /**
         * Finds the height at which a cube of this size would rest on the first solid full block
         * below the point, and remembers the answer per index.
         */
        private GroundInfo groundInfo(int index, Vec3 base, double size) {
            GroundInfo cached = groundCache.get(index);
            if (cached != null) {
                return cached;
            }

            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) {
                GroundInfo none = new GroundInfo(false, base.y);
                groundCache.put(index, none);
                return none;
            }

            int x = Mth.floor(base.x);
            int z = Mth.floor(base.z);
            // The scan starts 64 blocks above the point and covers at most 96 blocks, stopping
            // earlier at the world's minimum build height.
            int top = Mth.floor(base.y + 64.0);
            int bottom = Math.max(mc.level.getMinBuildHeight(), top - 96);

            for (int y = top; y >= bottom; y--) {
                BlockPos pos = new BlockPos(x, y, z);
                BlockState state = mc.level.getBlockState(pos);

                // Air, any block holding fluid, and blocks whose collision shape is not a full
                // cube are all passed over, so slabs, plants and water never count as ground.
                if (state.isAir()) {
                    continue;
                }
                if (!state.getFluidState().isEmpty()) {
                    continue;
                }

                if (!state.isCollisionShapeFullBlock(mc.level, pos)) {
                    continue;
                }

                // The center is set so the cube's bottom face rests on the top of the block: a
                // block at y = 64 with size 7.2 gives 65 + 3.6 = 68.6.
                GroundInfo info = new GroundInfo(true, y + 1.0 + size * 0.5);
                groundCache.put(index, info);
                return info;
            }

            // No usable block in range: keeps the point's own height and marks hasGround false,
            // which selects the fallback landing height and the longer linger time.
            GroundInfo none = new GroundInfo(false, base.y);
            groundCache.put(index, none);
            return none;
        }

        /**
         * Spreads rain cubes over a horizontal disk of radius 25 (31 when mastered) around the
         * center, at the center's height.
         */
        private Vec3 rainBase(Vec3 center, int index, int seed, boolean mastered) {
            double radius = mastered ? 31.0 : 25.0;
            double a = Math.PI * 2.0 * hash(seed, index * 91 + 7);
            // Taking the square root of the hash spreads cubes evenly by area; a linear radius
            // would crowd them near the center.
            double r = radius * Math.sqrt(hash(seed, index * 67 + 17));
            return center.add(Math.cos(a) * r, 0.0, Math.sin(a) * r);
        }

        /**
         * Computes a cube's center for a fall progress from 0 to 1, starting high above base and
         * ending on the found ground or at a small fixed lift over base.
         */
        private Vec3 fallingPoint(Vec3 base, int index, float progress, int seed, boolean rain,
                                  boolean mastered, GroundInfo ground, double size) {
            // Smoothstep 3p² − 2p³ starts and ends slowly; at progress 0.5 the height is exactly
            // halfway, and at 0.25 it is only about 0.16 of the way down.
            float slow = progress * progress * (3.0F - 2.0F * progress);

            double startHeight = rain ? (mastered ? 43.0 : 36.0) : (mastered ? 49.0 : 41.0);
            double fallbackEndY = base.y + (rain ? (mastered ? 1.55 : 1.25) : (mastered ? 2.25 : 1.75));
            double endY = ground.hasGround ? ground.centerY : fallbackEndY;

            // Sideways drift follows sin(πp), so it is zero at the start and end and largest
            // mid-fall; the hashed offsets scale it into the range −sway/2 to +sway/2.
            double sway = progress >= 1.0F ? 0.0 : Math.sin(progress * Math.PI) * (rain ? 1.55 : 0.65);
            double ax = (hash(seed, index * 41 + 1) - 0.5) * sway;
            double az = (hash(seed, index * 43 + 9) - 0.5) * sway;

            return new Vec3(
                    base.x + ax,
                    Mth.lerp(slow, base.y + startHeight, endY),
                    base.z + az
            );
        }

        /**
         * Varies rain cube sizes by index modulo 6; unmastered cube 7 has remainder 1 and gets 4.0
         * + 1.0 = 5.0, while remainders 3 to 5 keep the base size.
         */
        private double rainCubeSize(int index, boolean mastered) {
            double base = mastered ? 4.8 : 4.0;
            return base + switch (index % 6) {
                case 0 -> mastered ? 2.0 : 1.5;
                case 1 -> mastered ? 1.4 : 1.0;
                case 2 -> 0.7;
                default -> 0.0;
            };
        }

        /**
         * Picks one of four orientations turned in quarter steps about the vertical axis; up is
         * always +Y, so every cube stays level and only its face direction changes.
         */
        private Basis fixedCubeBasis(int index) {
            return switch (index % 4) {
                case 0 -> new Basis(new Vec3(0, 0, 1), new Vec3(1, 0, 0), new Vec3(0, 1, 0));
                case 1 -> new Basis(new Vec3(1, 0, 0), new Vec3(0, 0, -1), new Vec3(0, 1, 0));
                case 2 -> new Basis(new Vec3(0, 0, -1), new Vec3(-1, 0, 0), new Vec3(0, 1, 0));
                default -> new Basis(new Vec3(-1, 0, 0), new Vec3(0, 0, 1), new Vec3(0, 1, 0));
            };
        }

        /**
         * Layers one cube: the solid body, then slightly larger wire edges and face glyphs so the
         * lines sit just outside the faces, and an optional faint outer shell.
         */
        private boolean renderJudgementCube(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Basis basis,
                                            double size, float alpha, int index, boolean crown) {
            boolean wrote = false;
            wrote |= renderSolidCube(buffer, matrix, cam, center, basis, size, alpha, index);
            // The 1.5% and 1.8% enlargements push the lines a little beyond the solid faces so
            // they are not hidden behind them.
            wrote |= renderWireCube(buffer, matrix, cam, center, basis, size * 1.015, alpha, true);
            wrote |= renderFaceGlyphs(buffer, matrix, cam, center, basis, size * 1.018, alpha, index);

            if (crown) {
                wrote |= renderWireCube(buffer, matrix, cam, center, basis, size * 1.12, alpha * 0.26F, false);
            }

            return wrote;
        }

        /**
         * Draws three vertical beams from just above the falling cube down to a little above the
         * target point: a bright center line and two thin dark lines offset along X.
         */
        private boolean renderDropColumn(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 target, Vec3 cube,
                                         double size, float alpha) {
            Vec3 top = cube.add(0.0, size * 0.62, 0.0);
            Vec3 bottom = target.add(0.0, 0.12, 0.0);

            boolean wrote = false;
            wrote |= renderBeam(buffer, matrix, cam, top, bottom, size * 0.012, alpha * 0.4F, true);
            wrote |= renderBeam(buffer, matrix, cam, top.add(size * 0.14, 0, 0), bottom.add(size * 0.14, 0, 0),
                    size * 0.007, alpha * 0.2F, false);
            wrote |= renderBeam(buffer, matrix, cam, top.add(-size * 0.14, 0, 0), bottom.add(-size * 0.14, 0, 0),
                    size * 0.007, alpha * 0.2F, false);
            return wrote;
        }

        /**
         * Draws a square outline around the given point, raised 0.07 above it, whose size pulses
         * slowly with time.
         */
        private boolean renderGroundWarning(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, double radius,
                                            float alpha, float t) {
            // The radius factor oscillates between 0.79 and 0.89 of the given radius.
            double pulse = radius * (0.84 + Math.sin(t * 0.12) * 0.05);
            Vec3 p = new Vec3(center.x, center.y + 0.07, center.z);

            boolean wrote = false;
            for (int i = 0; i < 4; i++) {
                // Corners at 45°, 135°, 225° and 315° make an axis-aligned square whose half-side
                // is the pulse times cos 45°.
                double a0 = Math.PI * 0.5 * i + Math.PI * 0.25;
                double a1 = Math.PI * 0.5 * (i + 1) + Math.PI * 0.25;
                Vec3 v0 = p.add(Math.cos(a0) * pulse, 0.0, Math.sin(a0) * pulse);
                Vec3 v1 = p.add(Math.cos(a1) * pulse, 0.0, Math.sin(a1) * pulse);

                wrote |= renderBeam(buffer, matrix, cam, v0, v1, 0.034, alpha * 0.66F, true);
            }

            return wrote;
        }

        /**
         * Draws the landing burst: 16 radial spokes and a square ring that widen while fading over
         * the 20 ticks after impact; outside that window it writes nothing.
         */
        private boolean renderGroundCrack(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, double size,
                                          float alpha, float impactAge, boolean single) {
            if (impactAge < 0.0F || impactAge > GROUND_DESPAWN_TICKS) {
                return false;
            }

            boolean wrote = false;
            float burst = Mth.clamp(1.0F - impactAge / GROUND_DESPAWN_TICKS, 0.0F, 1.0F);

            double baseRadius = size * (single ? 1.2 : 0.78);
            // For the single cube of size 7.2 at impact age 10, burst is 0.5, the base radius 8.64
            // and the ring radius 8.64 + 0.5 * 7.2 * 1.25 = 13.14.
            double shockRadius = baseRadius + (1.0F - burst) * size * (single ? 1.25 : 0.76);

            // Places the burst just above the cube's bottom face, which lies half the size below
            // its center.
            Vec3 ground = new Vec3(center.x, center.y - size * 0.47 + 0.045, center.z);

            for (int i = 0; i < 16; i++) {
                double a = Math.PI * 2.0 * i / 16.0;
                Vec3 dir = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                // Spokes begin at a tenth of the ring radius, leaving the middle under the cube
                // empty.
                Vec3 p0 = ground.add(dir.scale(shockRadius * 0.10));
                Vec3 p1 = ground.add(dir.scale(shockRadius));

                wrote |= renderBeam(buffer, matrix, cam, p0, p1,
                        single ? 0.080 : 0.052, alpha * burst * 0.95F, true);
            }

            for (int i = 0; i < 4; i++) {
                double a0 = Math.PI * 0.5 * i + Math.PI * 0.25;
                double a1 = Math.PI * 0.5 * (i + 1) + Math.PI * 0.25;

                Vec3 p0 = ground.add(Math.cos(a0) * shockRadius, 0.0, Math.sin(a0) * shockRadius);
                Vec3 p1 = ground.add(Math.cos(a1) * shockRadius, 0.0, Math.sin(a1) * shockRadius);

                wrote |= renderBeam(buffer, matrix, cam, p0, p1,
                        single ? 0.105 : 0.066, alpha * burst, true);
            }

            return wrote;
        }

        /**
         * Draws a square outline near the bottom of a landed cube whose brightness pulses between
         * 0.35 and 0.65 of the given alpha.
         */
        private boolean renderLingeringAura(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, double size,
                                            float alpha, float t, boolean single) {
            boolean wrote = false;
            float pulse = 0.5F + 0.15F * Mth.sin(t * 0.16F);

            Vec3 low = center.add(0.0, -size * 0.42, 0.0);

            for (int i = 0; i < 4; i++) {
                double a0 = Math.PI * 0.5 * i + Math.PI * 0.25;
                double a1 = Math.PI * 0.5 * (i + 1) + Math.PI * 0.25;

                double r = size * (single ? 0.70 : 0.44);

                Vec3 p0 = low.add(Math.cos(a0) * r, 0.0, Math.sin(a0) * r);
                Vec3 p1 = low.add(Math.cos(a1) * r, 0.0, Math.sin(a1) * r);

                wrote |= renderBeam(buffer, matrix, cam, p0, p1,
                        single ? 0.038 : 0.024, alpha * pulse, true);
            }

            return wrote;
        }

        /**
         * Fills the six faces of a cube of edge size around the center, oriented by the basis,
         * with dark-red colors that are a little brighter on the top and front faces and darkest
         * on the bottom.
         */
        private boolean renderSolidCube(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Basis basis,
                                        double size, float alpha, int index) {
            double s = size * 0.5;

            Vec3 f = basis.forward.scale(s);
            Vec3 r = basis.right.scale(s);
            Vec3 u = basis.up.scale(s);

            // Corner names give the sign of right, up and forward in that order, so p101 is
            // +right, −up, +forward.
            Vec3 p000 = center.subtract(r).subtract(u).subtract(f);
            Vec3 p001 = center.subtract(r).subtract(u).add(f);
            Vec3 p010 = center.subtract(r).add(u).subtract(f);
            Vec3 p011 = center.subtract(r).add(u).add(f);
            Vec3 p100 = center.add(r).subtract(u).subtract(f);
            Vec3 p101 = center.add(r).subtract(u).add(f);
            Vec3 p110 = center.add(r).add(u).subtract(f);
            Vec3 p111 = center.add(r).add(u).add(f);

            // The base red varies with index modulo 3 (34, 39 or 44) so neighbouring rain cubes
            // differ slightly in shade.
            int cr = 34 + (index % 3) * 5;
            int cg = 0;
            int cb = 6;

            // Faces in order: +forward, −forward, −right, +right, top and bottom.
            boolean wrote = quad(buffer, matrix, cam, p001, p101, p111, p011, cr + 10, cg, cb + 3, alpha);
            wrote |= quad(buffer, matrix, cam, p100, p000, p010, p110, cr - 8, cg, cb, alpha);
            wrote |= quad(buffer, matrix, cam, p000, p001, p011, p010, cr - 4, cg, cb, alpha);
            wrote |= quad(buffer, matrix, cam, p101, p100, p110, p111, cr + 6, cg, cb + 2, alpha);
            wrote |= quad(buffer, matrix, cam, p010, p011, p111, p110, cr + 14, cg, cb + 4, alpha);
            wrote |= quad(buffer, matrix, cam, p000, p100, p101, p001,
                    Math.max(6, cr - 14), cg, Math.max(2, cb - 2), alpha);

            return wrote;
        }

        /**
         * Puts a glyph on three faces: the front one at full glyph alpha and the right and left
         * ones dimmer; the back face has none.
         */
        private boolean renderFaceGlyphs(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Basis basis,
                                         double size, float alpha, int index) {
            boolean wrote = false;
            float a = alpha * 0.82F;

            // Offsetting 0.512 of the size instead of 0.5 lifts the glyph slightly off the face it
            // decorates.
            wrote |= renderGlyph(buffer, matrix, cam, center.add(basis.forward.scale(size * 0.512)),
                    basis.right, basis.up, size, a, index);

            // Adding 13 and 27 flips the index parity, so the side glyphs always draw the opposite
            // diagonal to the front glyph.
            wrote |= renderGlyph(buffer, matrix, cam, center.add(basis.right.scale(size * 0.512)),
                    basis.forward.scale(-1.0), basis.up, size, a * 0.68F, index + 13);

            wrote |= renderGlyph(buffer, matrix, cam, center.subtract(basis.right.scale(size * 0.512)),
                    basis.forward, basis.up, size, a * 0.62F, index + 27);

            return wrote;
        }

        /**
         * Draws on a face plane spanned by r and u: a square outline, a small plus sign and one
         * diagonal stroke, all scaled to the cube size.
         */
        private boolean renderGlyph(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 faceCenter,
                                    Vec3 r, Vec3 u, double size, float alpha, int index) {
            double outer = size * 0.190;
            double inner = size * 0.078;
            double mark = size * 0.135;
            double w = size * 0.011;

            boolean wrote = false;

            Vec3 a = faceCenter.add(r.scale(-outer)).add(u.scale(outer));
            Vec3 b = faceCenter.add(r.scale(outer)).add(u.scale(outer));
            Vec3 c = faceCenter.add(r.scale(outer)).add(u.scale(-outer));
            Vec3 d = faceCenter.add(r.scale(-outer)).add(u.scale(-outer));

            wrote |= renderBeam(buffer, matrix, cam, a, b, w, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, b, c, w, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, c, d, w, alpha, true);
            wrote |= renderBeam(buffer, matrix, cam, d, a, w, alpha, true);

            wrote |= renderBeam(buffer, matrix, cam, faceCenter.add(r.scale(-inner)), faceCenter.add(r.scale(inner)),
                    w * 0.58, alpha, true);

            wrote |= renderBeam(buffer, matrix, cam, faceCenter.add(u.scale(-inner)), faceCenter.add(u.scale(inner)),
                    w * 0.58, alpha, true);

            // Even indexes draw the bottom-left to top-right diagonal and odd ones the top-left to
            // bottom-right.
            if ((index & 1) == 0) {
                wrote |= renderBeam(buffer, matrix, cam,
                        faceCenter.add(r.scale(-mark)).add(u.scale(-mark)),
                        faceCenter.add(r.scale(mark)).add(u.scale(mark)),
                        w * 0.38, alpha * 0.62F, true);
            } else {
                wrote |= renderBeam(buffer, matrix, cam,
                        faceCenter.add(r.scale(-mark)).add(u.scale(mark)),
                        faceCenter.add(r.scale(mark)).add(u.scale(-mark)),
                        w * 0.38, alpha * 0.62F, true);
            }

            return wrote;
        }

        /**
         * Draws the 12 edges of a cube, grouped as four edges along forward, four along up and
         * four along right; hot keeps full alpha and otherwise the edges fall to 40%.
         */
        private boolean renderWireCube(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Basis basis,
                                       double size, float alpha, boolean hot) {
            double s = size * 0.5;

            Vec3 f = basis.forward.scale(s);
            Vec3 r = basis.right.scale(s);
            Vec3 u = basis.up.scale(s);

            Vec3 p000 = center.subtract(r).subtract(u).subtract(f);
            Vec3 p001 = center.subtract(r).subtract(u).add(f);
            Vec3 p010 = center.subtract(r).add(u).subtract(f);
            Vec3 p011 = center.subtract(r).add(u).add(f);
            Vec3 p100 = center.add(r).subtract(u).subtract(f);
            Vec3 p101 = center.add(r).subtract(u).add(f);
            Vec3 p110 = center.add(r).add(u).subtract(f);
            Vec3 p111 = center.add(r).add(u).add(f);

            // Rain cubes use slightly thinner edges, 0.9% of the size against 1.1%.
            double w = shifted ? size * 0.009 : size * 0.011;
            float glow = hot ? alpha : alpha * 0.40F;
            boolean wrote = false;

            wrote |= edge(buffer, matrix, cam, p000, p001, w, glow);
            wrote |= edge(buffer, matrix, cam, p010, p011, w, glow);
            wrote |= edge(buffer, matrix, cam, p100, p101, w, glow);
            wrote |= edge(buffer, matrix, cam, p110, p111, w, glow);

            wrote |= edge(buffer, matrix, cam, p000, p010, w, glow);
            wrote |= edge(buffer, matrix, cam, p001, p011, w, glow);
            wrote |= edge(buffer, matrix, cam, p100, p110, w, glow);
            wrote |= edge(buffer, matrix, cam, p101, p111, w, glow);

            wrote |= edge(buffer, matrix, cam, p000, p100, w, glow);
            wrote |= edge(buffer, matrix, cam, p001, p101, w, glow);
            wrote |= edge(buffer, matrix, cam, p010, p110, w, glow);
            wrote |= edge(buffer, matrix, cam, p011, p111, w, glow);

            return wrote;
        }

        /**
         * Draws one cube edge as a wide faint dark halo 3.5 times the width underneath a narrow
         * bright core.
         */
        private boolean edge(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b,
                             double w, float alpha) {
            boolean wrote = renderBeam(buffer, matrix, cam, a, b, w * 3.5, alpha * 0.26F, false);
            wrote |= renderBeam(buffer, matrix, cam, a, b, w, alpha, true);
            return wrote;
        }

        /**
         * Turns a segment into two crossed quads that taper to 34% width at the end, so it looks
         * solid from most viewing angles; core picks the bright red-orange palette, otherwise a
         * dark red one.
         */
        private boolean renderBeam(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end,
                                   double width, float alpha, boolean core) {
            Vec3 dir = end.subtract(start);

            // Segments shorter than about 0.03 blocks have no stable direction and are skipped.
            if (dir.lengthSqr() < 0.001) {
                return false;
            }

            dir = dir.normalize();

            // For nearly vertical segments the world Y axis would be almost parallel to the
            // direction and give a near-zero cross product, so the X axis is used instead.
            Vec3 ref = Math.abs(dir.y) > 0.92 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
            Vec3 side = dir.cross(ref);

            if (side.lengthSqr() < 0.001) {
                side = new Vec3(1.0, 0.0, 0.0);
            }

            side = side.normalize().scale(width);

            // The second quad lies at right angles to both the segment and the first quad, at 72%
            // of its width.
            Vec3 side2 = dir.cross(side.normalize());

            if (side2.lengthSqr() < 0.001) {
                side2 = new Vec3(0.0, 1.0, 0.0);
            }

            side2 = side2.normalize().scale(width * 0.72);

            if (core) {
                boolean wrote = quad(buffer, matrix, cam,
                        start.add(side), end.add(side.scale(0.34)), end.subtract(side.scale(0.34)), start.subtract(side),
                        255, 24, 18, alpha);

                wrote |= quad(buffer, matrix, cam,
                        start.add(side2), end.add(side2.scale(0.34)), end.subtract(side2.scale(0.34)), start.subtract(side2),
                        255, 72, 42, alpha * 0.86F);

                return wrote;
            }

            boolean wrote = quad(buffer, matrix, cam,
                    start.add(side), end.add(side.scale(0.34)), end.subtract(side.scale(0.34)), start.subtract(side),
                    160, 0, 12, alpha * 0.86F);

            wrote |= quad(buffer, matrix, cam,
                    start.add(side2), end.add(side2.scale(0.34)), end.subtract(side2.scale(0.34)), start.subtract(side2),
                    40, 0, 14, alpha * 0.64F);

            return wrote;
        }

        /**
         * Writes a four-corner quad as triangles a-b-c and a-c-d with one flat color; returns
         * false and writes nothing when alpha truncates to zero.
         */
        private boolean quad(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int r, int g, int bl, float alpha) {
            // Alpha is converted to 0..255 by truncation, so any value below 1/255 (about 0.0039)
            // gives 0 and drops the quad.
            int ia = Mth.clamp((int) (alpha * 255.0F), 0, 255);

            if (ia <= 0) {
                return false;
            }

            vertex(buffer, matrix, cam, a, r, g, bl, ia);
            vertex(buffer, matrix, cam, b, r, g, bl, ia);
            vertex(buffer, matrix, cam, c, r, g, bl, ia);
            vertex(buffer, matrix, cam, a, r, g, bl, ia);
            vertex(buffer, matrix, cam, c, r, g, bl, ia);
            vertex(buffer, matrix, cam, d, r, g, bl, ia);

            return true;
        }

        /**
         * Subtracts the camera position in double precision before narrowing to float, which keeps
         * precision far from the world origin.
         */
        private void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 p, int r, int g, int b, int a) {
            buffer.addVertex(matrix, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                    .setColor(r, g, b, a);
        }

        // Deterministic xorshift hash mapped to [0, 1].
        private float hash(int seed, int index) {
            // Multiplication binds tighter than XOR, so the index is scaled before mixing with the
            // seed; the result keeps only the low 10 bits, giving 1024 evenly spaced values from 0
            // to 1 inclusive.
            int x = seed ^ index * 1103515245;
            x ^= x << 13;
            x ^= x >>> 17;
            x ^= x << 5;
            return (x & 1023) / 1023.0F;
        }

        /**
         * Three unit axes giving a cube's orientation; the cube corners and faces are built by
         * adding and subtracting them scaled by half the size.
         */
        private record Basis(Vec3 forward, Vec3 right, Vec3 up) {
        }

        /**
         * Whether a solid landing block was found, and the cube center height to land at; when
         * none was found this holds the base point's height.
         */
        private record GroundInfo(boolean hasGround, double centerY) {
        }
    }
}
