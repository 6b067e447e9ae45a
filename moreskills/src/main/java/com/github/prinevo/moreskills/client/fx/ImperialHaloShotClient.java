/*
 * Draws a client-side volley of glowing homing missiles that launch from rings orbiting a caster
 * and fly at a target, built from translucent colored triangles. play stores a Volley under an id
 * in the shared static ACTIVE map and makes sure the two event listeners are registered.
 * clientTick then advances every volley's missile simulation once per client tick and drops it
 * when its life ends. renderLevel draws every volley into one shared triangle buffer,
 * interpolating entity and missile positions by the partial tick. Positions are always worked out
 * in the caster-to-target frame built by basis, so the whole effect turns with the line of fire.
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public final class ImperialHaloShotClient {

    /**
     * Keyed by the effect id passed to play. A ConcurrentHashMap lets clientTick and renderLevel
     * iterate while entries are put or removed without throwing ConcurrentModificationException.
     */
    private static final Map<Integer, Volley> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Guards listener registration so each volley is not ticked and drawn more than once per tick
     * or frame.
     */
    private static boolean initialized;

    private ImperialHaloShotClient() {}

    /**
     * Safe to call repeatedly, because only the first call registers the listeners. play calls it
     * itself, so callers do not need to call it first.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(ImperialHaloShotClient::clientTick);
        NeoForge.EVENT_BUS.addListener(ImperialHaloShotClient::renderLevel);
    }

    /**
     * A repeated id replaces the running volley and restarts it from age 0. rings is clamped to
     * 5..9 and duration to 88..150 ticks, so rings 12 becomes 9 and duration 40 becomes 88. The
     * coordinates are only fallbacks, used while the caster or target entity cannot be found in
     * the client level.
     */
    public static void play(
        int id,
        int casterId,
        int targetId,
        double casterX,
        double casterY,
        double casterZ,
        double targetX,
        double targetY,
        double targetZ,
        int rings,
        int seed,
        int duration
    ) {
        init();
        ACTIVE.put(
            id,
            new Volley(
                casterId,
                targetId,
                new Vec3(casterX, casterY, casterZ),
                new Vec3(targetX, targetY, targetZ),
                Mth.clamp(rings, 5, 9),
                seed,
                Mth.clamp(duration, 88, 150)
            )
        );
    }

    /**
     * With no level loaded, all volleys are discarded so none survive into the next world.
     * Otherwise each volley ticks and is removed once age passes life. With life 88, removal
     * happens on the tick where age becomes 89.
     */
    private static void clientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            ACTIVE.clear();
            return;
        }
        Iterator<Map.Entry<Integer, Volley>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Volley volley = it.next().getValue();
            volley.tick(mc);
            if (volley.age > volley.life) it.remove();
        }
    }

    /**
     * Draws only in the AFTER_PARTICLES stage. Blending is on and culling is off so both faces of
     * every flat quad show. Depth writes are off so overlapping translucent layers do not hide one
     * another, though they are still depth-tested against the world. The state is restored after
     * the draw.
     */
    private static void renderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || ACTIVE.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        Matrix4f matrix = poseStack.last().pose();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // One buffer collects the geometry of every volley so that everything goes out in a single
        // draw.
        BufferBuilder buffer = Tesselator.getInstance().begin(
            VertexFormat.Mode.TRIANGLES,
            DefaultVertexFormat.POSITION_COLOR
        );

        // buildOrThrow throws when no vertices were added, so the draw only runs if at least one
        // volley reported that it wrote something.
        boolean wrote = false;
        for (Volley volley : ACTIVE.values()) {
            wrote |= volley.render(buffer, matrix, cam, partial);
        }

        if (wrote) BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Missile i launches at tick 12 + 5i, so with 9 rings the last one launches at tick 52. Each
     * missile flies for at most 74 ticks of its own age. A volley is removed by life alone,
     * whether or not every missile has finished.
     */
    private static final class Volley {
        private static final int FIRE_SPACING = 5;
        private static final int BASE_FIRE_START = 12;
        /**
         * Number of past positions kept per missile. Index 0 is the newest.
         */
        private static final int TRAIL_POINTS = 24;
        private static final int MISSILE_LIFE = 74;

        private final int casterId;
        private final int targetId;
        private final Vec3 fallbackCaster;
        private final Vec3 fallbackTarget;
        private final int rings;
        private final int seed;
        private final int life;
        /**
         * One missile per ring, in the same index order as the sockets.
         */
        private final Missile[] missiles;

        /**
         * Counts ticks since creation. tick increments it before anything else, so the first
         * simulated tick sees age 1.
         */
        private int age;

        private Volley(
            int casterId,
            int targetId,
            Vec3 fallbackCaster,
            Vec3 fallbackTarget,
            int rings,
            int seed,
            int life
        ) {
            this.casterId = casterId;
            this.targetId = targetId;
            this.fallbackCaster = fallbackCaster;
            this.fallbackTarget = fallbackTarget;
            this.rings = rings;
            this.seed = seed;
            this.life = life;
            this.missiles = new Missile[rings];
            for (int i = 0; i < rings; i++) {
                missiles[i] = new Missile();
            }
        }

        /**
         * Uses partial 1.0, so steering follows the entities' current-tick positions. A missile
         * waits until its fire tick. On that tick it only spawns at its socket. After that it
         * either drifts through a burst, times out as a miss, snaps onto its aim point as a hit,
         * or steers toward the aim point.
         */
        private void tick(Minecraft mc) {
            age++;
            Vec3 caster = resolveCaster(mc, 1.0F);
            Vec3 target = resolveTarget(mc, 1.0F);
            Basis basis = basis(caster, target);
            float t = age;

            for (int i = 0; i < rings; i++) {
                Missile missile = missiles[i];
                // For example, ring 3 fires at 12 + 3 * 5 = 27.
                int fireStart = BASE_FIRE_START + i * FIRE_SPACING;
                if (age < fireStart) continue;

                Vec3 socket = socket(caster, basis, t, i);
                Vec3 liveTarget = homingTarget(target, basis, t, i);

                if (!missile.active) {
                    missile.active = true;
                    missile.age = 0;
                    missile.pos = socket;
                    missile.prevPos = socket;
                    // The launch velocity is 0.5 along forward plus a seeded sideways kick. hash
                    // minus 0.5 lies in [-0.5, 0.5], so right gets up to ±0.21 and up gets ±0.18.
                    // Indices are offset by 41 and 83 so these values differ from the socket
                    // wobble hash(seed, i).
                    missile.vel = basis.forward.scale(0.50)
                        .add(basis.right.scale((hash(seed, i + 41) - 0.5F) * 0.42))
                        .add(basis.up.scale((hash(seed, i + 83) - 0.5F) * 0.36));
                    // Fills the trail with the socket, so every segment starts at zero length and
                    // renderLance skips it until the missile has moved.
                    for (int j = 0; j < TRAIL_POINTS; j++) missile.trail[j] = socket;
                    continue;
                }

                missile.age++;
                missile.prevPos = missile.pos;

                // Once burstAge is set it only grows, so a missile never returns to flight. Each
                // burst tick it moves by a fifth of its velocity, and the velocity then shrinks by
                // 0.78.
                if (missile.burstAge > 0) {
                    missile.burstAge++;
                    missile.pos = missile.pos.add(missile.vel.scale(0.20));
                    missile.vel = missile.vel.scale(0.78);
                    missile.pushTrail(missile.pos);
                    continue;
                }

                // Fires on the tick missile.age reaches 75. The miss bursts where the missile is,
                // with its velocity cut to 18%.
                if (missile.age > MISSILE_LIFE) {
                    missile.burstAge = 1;
                    missile.missed = true;
                    missile.impactPos = missile.pos;
                    missile.vel = missile.vel.scale(0.18);
                    missile.pushTrail(missile.pos);
                    continue;
                }

                Vec3 toTarget = liveTarget.subtract(missile.pos);
                double dist = toTarget.length();
                // Needs more than 9 ticks of flight before a hit counts, so a missile launched
                // near the target still flies visibly. On a hit, pos and prevPos both snap to the
                // aim point so that interpolation does not streak between them.
                if (dist < 0.42 && missile.age > 9) {
                    missile.burstAge = 1;
                    missile.impactPos = liveTarget;
                    missile.pos = liveTarget;
                    missile.prevPos = missile.pos;
                    missile.vel = basis.forward.scale(0.035);
                    missile.pushTrail(missile.pos);
                    continue;
                }

                // Skips steering when almost on the aim point, so a zero vector is never
                // normalized.
                if (dist > 0.001) {
                    Vec3 wanted = toTarget.normalize();
                    // Speed ramps from 0.686 at age 1 and is capped at 1.72 from age 41 on. Turn
                    // rate (blend) ramps from 0.0732 to its 0.23 cap at age 50. At age 10 this
                    // gives speed 0.92 and blend 0.102.
                    double speed = Mth.clamp(0.66 + missile.age * 0.026, 0.66, 1.72);
                    double blend = Mth.clamp(0.07 + missile.age * 0.0032, 0.07, 0.23);
                    Vec3 swirl = basis.right.scale(Math.sin((age + i * 13.0) * 0.37) * 0.052)
                        .add(basis.up.scale(Math.cos((age + i * 17.0) * 0.33) * 0.045));
                    Vec3 desiredVelocity = wanted.scale(speed).add(swirl);
                    // Velocity eases toward the desired velocity: it keeps (1 - blend) of the old
                    // value and adds blend times the new one. It is then capped at speed so the
                    // swirl cannot push it past the ramp. The swirl uses different phases per
                    // missile so the paths weave apart.
                    missile.vel = missile.vel.scale(1.0 - blend).add(desiredVelocity.scale(blend));
                    if (missile.vel.length() > speed) missile.vel = missile.vel.normalize().scale(speed);
                    missile.pos = missile.pos.add(missile.vel);
                }
                // Records a trail point on every flying tick, even when steering was skipped.
                missile.pushTrail(missile.pos);
            }
        }

        /**
         * Builds the same frame as tick but at t = age + partial. Volley alpha fades in over 6
         * ticks and out over the last 16. With life 100, t = 3 gives 0.5 and t = 92 gives 8 / 16 =
         * 0.5. Returns whether any vertex was added.
         */
        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, float partial) {
            Minecraft mc = Minecraft.getInstance();
            Vec3 caster = resolveCaster(mc, partial);
            Vec3 target = resolveTarget(mc, partial);
            Basis basis = basis(caster, target);
            float t = age + partial;
            float alpha = Mth.clamp(t / 6.0F, 0.0F, 1.0F)
                * Mth.clamp((life - t) / 16.0F, 0.0F, 1.0F);
            if (alpha <= 0.002F) return false;

            boolean wrote = false;
            wrote |= renderSolarField(buffer, matrix, cam, caster, target, basis, alpha, t);
            wrote |= renderGuideLines(buffer, matrix, cam, caster, target, basis, alpha, t);
            wrote |= renderTargetWarning(buffer, matrix, cam, target, basis, alpha, t);

            for (int i = 0; i < rings; i++) {
                int fireStart = BASE_FIRE_START + i * FIRE_SPACING;
                Missile missile = missiles[i];
                Vec3 socket = socket(caster, basis, t, i);
                // preCharge rises from 0 to 1 over the 12 ticks before this ring fires, which
                // grows the ring and star. ringFade drops from 1 to 0.24 over the 28 ticks after
                // firing.
                float preCharge = Mth.clamp((t - fireStart + 12.0F) / 12.0F, 0.0F, 1.0F);
                float ringFade = 1.0F - Mth.clamp((t - fireStart) / 28.0F, 0.0F, 1.0F) * 0.76F;

                if (ringFade > 0.05F) {
                    wrote |= renderRing(buffer, matrix, cam, socket, basis,
                        0.30 + preCharge * 0.28, 0.040, alpha * ringFade, i);
                    wrote |= renderRing(buffer, matrix,
                        cam, socket.add(basis.forward.scale(0.035)), basis,
                        0.48 + preCharge * 0.44, 0.016, alpha * ringFade * 0.44F, i + 23);
                    wrote |= renderSunStar(buffer, matrix,
                        cam, socket, basis, 0.38 + preCharge * 0.26, alpha * ringFade * 0.80F, i);
                    wrote |= renderAimChevron(buffer, matrix, cam, socket,
                        homingTarget(target, basis, t, i), basis, alpha * ringFade * preCharge, i);
                }

                Vec3 liveTarget = homingTarget(target, basis, t, i);
                // Before launch, a faint aiming line joins the socket and the aim point and fades
                // as launch nears. wait is 1 at 12 or more ticks out and 0.5 at 6 ticks out.
                if (t < fireStart) {
                    float wait = Mth.clamp((fireStart - t) / 12.0F, 0.0F, 1.0F);
                    wrote |= renderLance(buffer, matrix, cam, socket, liveTarget, 0.006,
                        alpha * wait * 0.15F, false);
                    wrote |= renderLance(buffer, matrix, cam, socket, liveTarget, 0.018,
                        alpha * wait * 0.055F, false);
                    continue;
                }

                // Skips missiles that tick has not yet launched.
                if (!missile.active) continue;

                // Interpolates between the last two simulated positions so motion looks smooth
                // between ticks.
                Vec3 head = missile.prevPos.lerp(missile.pos, partial);
                // Fades the missile out over the 12 ticks before MISSILE_LIFE. A miss has therefore
                // faded out when it bursts, so its burst uses 0.42 of the volley alpha instead.
                float missileLifeFade = 1.0F - Mth.clamp(
                    (missile.age + partial - MISSILE_LIFE + 12.0F) / 12.0F, 0.0F, 1.0F);
                float missileAlpha = alpha * missileLifeFade;

                // Segment j joins trail point j to the older point j + 1. fade runs from 1 at the
                // newest segment down to 1 - 22/24 ≈ 0.083 at the oldest, and width shrinks from
                // 0.054 to about 0.0100. Each segment gets three layers: a wide dim glow, a body
                // and a bright core. Null entries are skipped.
                for (int j = 0; j < TRAIL_POINTS - 1; j++) {
                    Vec3 a = missile.trail[j];
                    Vec3 b = missile.trail[j + 1];
                    if (a == null || b == null) continue;
                    float fade = 1.0F - j / (float) TRAIL_POINTS;
                    double width = 0.048 * fade + 0.006;
                    wrote |= renderLance(buffer, matrix, cam, b, a, width * 2.15,
                        missileAlpha * fade * 0.125F, false);
                    wrote |= renderLance(buffer, matrix,
                        cam, b, a, width, missileAlpha * fade * 0.88F, false);
                    wrote |= renderLance(buffer, matrix, cam, b, a, width * 0.34,
                        missileAlpha * fade, true);
                }

                // Falls back to forward when velocity is almost zero. After a hit, velocity 0.035
                // (squared length about 0.0012) shrinks to 0.0273 after one burst tick, and its
                // squared length of about 0.00075 is below the threshold.
                Vec3 dir = missile.vel.lengthSqr() > 0.001 ? missile.vel.normalize() : basis.forward;
                Vec3 tail = head.subtract(dir.scale(1.05));
                Vec3 longTail = head.subtract(dir.scale(3.10));
                Vec3 flareTail = head.subtract(dir.scale(4.80));
                wrote |= renderLance(buffer, matrix, cam, flareTail, head, 0.094,
                    missileAlpha * 0.105F, false);
                wrote |= renderLance(buffer, matrix, cam, longTail, head, 0.030,
                    missileAlpha * 0.48F, false);
                wrote |= renderLance(buffer, matrix, cam, tail, head, 0.060,
                    missileAlpha, false);
                wrote |= renderLance(buffer, matrix, cam, tail, head, 0.019,
                    missileAlpha, true);
                wrote |= renderNeedleHead(buffer, matrix, cam, head, dir, basis, 0.32, missileAlpha);
                wrote |= renderSunStar(buffer, matrix, cam, head, basis,
                    0.24 + Mth.sin((t + i) * 0.8F) * 0.035, missileAlpha * 0.74F, i + 31);

                // burst runs from 1 to 0 over the first 14 burst ticks. The flash grows while it
                // fades: a miss grows from 0.38 to 0.76 and a hit from 0.72 to 1.60.
                if (missile.burstAge > 0 && missile.impactPos != null) {
                    float burst = Mth.clamp(1.0F - (missile.burstAge + partial) / 14.0F, 0.0F, 1.0F);
                    double size = missile.missed
                        ? 0.38 + (1.0F - burst) * 0.38
                        : 0.72 + (1.0F - burst) * 0.88;
                    float burstAlpha = missile.missed ? alpha * burst * 0.42F : missileAlpha * burst;
                    wrote |= renderImpact(buffer, matrix, cam, missile.impactPos,
                        basis.right, basis.up, size, burstAlpha);
                    wrote |= renderRing(buffer, matrix, cam, missile.impactPos, basis,
                        size * 0.86, 0.030, burstAlpha * 0.95F, i + 19);
                    wrote |= renderRing(buffer, matrix,
                        cam, missile.impactPos.add(basis.forward.scale(0.04)), basis,
                        size * 1.24, 0.018, burstAlpha * 0.55F, i + 43);
                    wrote |= renderSunStar(buffer, matrix,
                        cam, missile.impactPos, basis, size * 0.74, burstAlpha, i + 59);
                }
            }

            return wrote;
        }

        /**
         * Uses the live entity when the client level has it, interpolated by partial and raised to
         * 62% of its bounding-box height. Otherwise it uses the spawn-time coordinates.
         * resolveTarget does the same at 55% height.
         */
        private Vec3 resolveCaster(Minecraft mc, float partial) {
            Vec3 caster = fallbackCaster;
            if (mc.level != null) {
                Entity casterEntity = mc.level.getEntity(casterId);
                if (casterEntity != null) {
                    caster = lerpEntity(casterEntity, partial).add(0.0, casterEntity.getBbHeight() * 0.62, 0.0);
                }
            }
            return caster;
        }

        private Vec3 resolveTarget(Minecraft mc, float partial) {
            Vec3 target = fallbackTarget;
            if (mc.level != null) {
                Entity targetEntity = mc.level.getEntity(targetId);
                if (targetEntity != null) {
                    target = lerpEntity(targetEntity, partial).add(0.0, targetEntity.getBbHeight() * 0.55, 0.0);
                }
            }
            return target;
        }

        /**
         * Blends from the previous tick's position (xOld and the other fields) to the current one.
         * partial 0 gives the old position and 1 gives the current one.
         */
        private Vec3 lerpEntity(Entity entity, float partial) {
            double x = Mth.lerp(partial, entity.xOld, entity.getX());
            double y = Mth.lerp(partial, entity.yOld, entity.getY());
            double z = Mth.lerp(partial, entity.zOld, entity.getZ());
            return new Vec3(x, y, z);
        }

        /**
         * Builds an orthonormal frame. A caster and target that almost coincide default to aiming
         * along +Z. When the aim is nearly vertical (|y| > 0.92), the reference axis switches to
         * +X so the cross product does not vanish. For forward (0,0,1): right = forward × (0,1,0)
         * = (-1,0,0), and up = right × forward = (0,1,0).
         */
        private Basis basis(Vec3 caster, Vec3 target) {
            Vec3 aim = target.subtract(caster);
            if (aim.lengthSqr() < 0.001) aim = new Vec3(0.0, 0.0, 1.0);
            Vec3 forward = aim.normalize();
            Vec3 worldUp = Math.abs(forward.y) > 0.92 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
            Vec3 right = forward.cross(worldUp);
            if (right.lengthSqr() < 0.001) right = new Vec3(1.0, 0.0, 0.0);
            right = right.normalize();
            Vec3 up = right.cross(forward);
            if (up.lengthSqr() < 0.001) up = new Vec3(0.0, 1.0, 0.0);
            up = up.normalize();
            return new Basis(forward, right, up);
        }

        /**
         * Places ring i on an orbit around the caster. Slots are spaced by 2π / rings and shifted
         * by a seeded wobble of up to 0.70 rad. Even rings spin one way and odd rings the other at
         * 0.145 rad per tick. The sideways radius cycles through 1.88..2.93 with i % 4. The
         * vertical swing is a fixed 0.92 plus a ±0.42 wave. The socket sits 0.32..0.56 behind the
         * caster. Ring 3 gets radius 2.93 and sits 0.32 back.
         */
        private Vec3 socket(Vec3 caster, Basis basis, float t, int i) {
            float base = (float) (Math.PI * 2.0 * i / rings);
            float wobble = hash(seed, i) * 0.70F;
            float spin = t * 0.145F * ((i & 1) == 0 ? 1.0F : -1.0F);
            float a = base + wobble + spin;
            double orbit = 1.88 + (i % 4) * 0.35;
            double yWave = Math.sin(t * 0.18 + i * 1.41) * 0.42;
            return caster
                .add(basis.right.scale(Math.cos(a) * orbit))
                .add(basis.up.scale(Math.sin(a) * 0.92 + yWave))
                .subtract(basis.forward.scale(0.32 + (i % 3) * 0.12));
        }

        /**
         * Gives each missile its own aim point circling the target, so the hits spread out. The
         * sideways radius is 0.40, 0.52 or 0.64 by i % 3, and the vertical radius is 72% of that.
         */
        private Vec3 homingTarget(Vec3 target, Basis basis, float t, int i) {
            double r = 0.40 + (i % 3) * 0.12;
            return target
                .add(basis.right.scale(Math.sin(t * 0.075 + i * 1.8) * r))
                .add(basis.up.scale(Math.cos(t * 0.085 + i * 1.3) * r * 0.72));
        }

        // Deterministic xorshift hash mapped to [0, 1].
        private float hash(int seed, int index) {
            // int multiplication wraps on overflow, which mixes the index in. The low 10 bits
            // divided by 1023 give 1024 evenly spaced values from 0 to 1. The same seed and index
            // always give the same value, so tick and render agree.
            int x = seed ^ (index * 1103515245);
            x ^= x << 13;
            x ^= x >>> 17;
            x ^= x << 5;
            return (x & 1023) / 1023.0F;
        }

        /**
         * Six thin strokes circle a point 24% of the way from caster to target, turning 0.045 rad
         * per tick and bobbing ±0.22. Each stroke reaches 0.34 rad further around, 0.80 further
         * out and 0.40 forward, so the set looks like slanted rays.
         */
        private boolean renderSolarField(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 caster,
            Vec3 target,
            Basis basis,
            float alpha,
            float t
        ) {
            boolean wrote = false;
            Vec3 center = caster.lerp(target, 0.24).add(basis.up.scale(Math.sin(t * 0.08) * 0.22));
            for (int i = 0; i < 6; i++) {
                double a = Math.PI * 2.0 * i / 6.0 + t * 0.045;
                double r = 1.15 + i * 0.10;
                Vec3 p0 = center.add(basis.right.scale(Math.cos(a) * r)).add(basis.up.scale(Math.sin(a) * r * 0.46));
                Vec3 p1 = center.add(basis.right.scale(Math.cos(a + 0.34) * (r + 0.80)))
                    .add(basis.up.scale(Math.sin(a + 0.34) * (r + 0.80) * 0.46))
                    .add(basis.forward.scale(0.40));
                wrote |= renderLance(buffer, matrix, cam, p0, p1, 0.010, alpha * 0.14F, false);
            }
            return wrote;
        }

        /**
         * Six lines start spread across ±0.6 along right at the caster, from -0.6 for i = 0 to 0.6
         * for i = 5. They converge to 22% of that spread, mirrored, at the target. Even lines use
         * the bright core colors.
         */
        private boolean renderGuideLines(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 caster,
            Vec3 target,
            Basis basis,
            float alpha,
            float t
        ) {
            boolean wrote = false;
            for (int i = 0; i < 6; i++) {
                double side = (i - 2.5) * 0.24;
                double wave = Math.sin(t * 0.15 + i * 1.7) * 0.16;
                Vec3 a = caster.add(basis.right.scale(side)).add(basis.up.scale(wave));
                Vec3 b = target.add(basis.right.scale(-side * 0.22)).add(basis.up.scale(-wave * 0.22));
                wrote |= renderLance(buffer, matrix, cam, a, b, 0.004, alpha * 0.13F, i % 2 == 0);
            }
            return wrote;
        }

        /**
         * Pulses in size (0.57..0.83) and brightness (0.26..0.74 of alpha) at the same 0.60 rate.
         * It stacks three rings and a star, with a crosshair spanning the pulse radius.
         */
        private boolean renderTargetWarning(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 target,
            Basis basis,
            float alpha,
            float t
        ) {
            boolean wrote = false;
            double pulse = 0.70 + Math.sin(t * 0.60) * 0.13;
            float a = alpha * (0.50F + 0.24F * Mth.sin(t * 0.60F));
            wrote |= renderRing(buffer, matrix, cam, target, basis, pulse, 0.020, a, 7);
            wrote |= renderRing(buffer, matrix, cam, target.add(basis.forward.scale(0.10)), basis, pulse * 0.60, 0.015, a * 0.82F, 11);
            wrote |= renderRing(buffer, matrix, cam, target.subtract(basis.forward.scale(0.08)), basis, pulse * 1.28, 0.010, a * 0.30F, 15);
            wrote |= renderSunStar(buffer, matrix, cam, target, basis, pulse * 0.80, a * 0.62F, 71);

            Vec3 p0 = target.add(basis.right.scale(pulse));
            Vec3 p1 = target.subtract(basis.right.scale(pulse));
            Vec3 p2 = target.add(basis.up.scale(pulse));
            Vec3 p3 = target.subtract(basis.up.scale(pulse));
            wrote |= renderLance(buffer, matrix, cam, p0, p1, 0.005, a * 0.88F, true);
            wrote |= renderLance(buffer, matrix, cam, p2, p3, 0.005, a * 0.88F, true);
            return wrote;
        }

        /**
         * Draws an arrowhead 0.62, 0.80 or 0.98 along the socket-to-aim direction. Four strokes
         * run to the tip from 0.28 behind it: the side strokes are bright core strokes and the up
         * and down strokes are dimmer.
         */
        private boolean renderAimChevron(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 socket,
            Vec3 target,
            Basis basis,
            float alpha,
            int index
        ) {
            Vec3 dir = target.subtract(socket);
            if (dir.lengthSqr() < 0.001) return false;
            dir = dir.normalize();
            double d = 0.62 + (index % 3) * 0.18;
            Vec3 center = socket.add(dir.scale(d));
            Vec3 back = center.subtract(dir.scale(0.28));
            Vec3 left = back.add(basis.right.scale(0.14));
            Vec3 right = back.subtract(basis.right.scale(0.14));
            Vec3 high = back.add(basis.up.scale(0.13));
            Vec3 low = back.subtract(basis.up.scale(0.13));
            boolean wrote = renderLance(buffer, matrix, cam, left, center, 0.011, alpha, true);
            wrote |= renderLance(buffer, matrix, cam, right, center, 0.011, alpha, true);
            wrote |= renderLance(buffer, matrix, cam, high, center, 0.008, alpha * 0.72F, false);
            wrote |= renderLance(buffer, matrix, cam, low, center, 0.008, alpha * 0.72F, false);
            return wrote;
        }

        /**
         * Draws a flat band from radius - width to radius + width in the right/up plane, split
         * into 42 segments. Segments where (i + index) % 6 == 0 are tinted orange, so index shifts
         * the pattern between rings. Segments 0, 7, 14, 21, 28 and 35 also get an outward spike
         * from 2× to 5.2× width, pushed 0.025 forward.
         */
        private boolean renderRing(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 center,
            Basis basis,
            double radius,
            double width,
            float alpha,
            int index
        ) {
            boolean wrote = false;
            int segments = 42;
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI * 2.0 * i / segments;
                double a1 = Math.PI * 2.0 * (i + 1) / segments;
                Vec3 outer0 = center
                    .add(basis.right.scale(Math.cos(a0) * (radius + width)))
                    .add(basis.up.scale(Math.sin(a0) * (radius + width)));
                Vec3 outer1 = center
                    .add(basis.right.scale(Math.cos(a1) * (radius + width)))
                    .add(basis.up.scale(Math.sin(a1) * (radius + width)));
                Vec3 inner1 = center
                    .add(basis.right.scale(Math.cos(a1) * (radius - width)))
                    .add(basis.up.scale(Math.sin(a1) * (radius - width)));
                Vec3 inner0 = center
                    .add(basis.right.scale(Math.cos(a0) * (radius - width)))
                    .add(basis.up.scale(Math.sin(a0) * (radius - width)));
                if (((i + index) % 6) == 0) {
                    wrote |= quad(buffer, matrix, cam, outer0, outer1, inner1, inner0, 255, 174, 36, alpha * 0.92F);
                } else {
                    wrote |= quad(buffer, matrix, cam, outer0, outer1, inner1, inner0, 255, 252, 218, alpha * 0.94F);
                }
                if ((i % 7) == 0) {
                    Vec3 spike0 = center.add(basis.right.scale(Math.cos(a0) * (radius + width * 2.0)))
                        .add(basis.up.scale(Math.sin(a0) * (radius + width * 2.0)))
                        .add(basis.forward.scale(0.025));
                    Vec3 spike1 = center.add(basis.right.scale(Math.cos(a1) * (radius + width * 2.0)))
                        .add(basis.up.scale(Math.sin(a1) * (radius + width * 2.0)))
                        .add(basis.forward.scale(0.025));
                    Vec3 spike2 = center.add(basis.right.scale(Math.cos(a1) * (radius + width * 5.2)))
                        .add(basis.up.scale(Math.sin(a1) * (radius + width * 5.2)))
                        .add(basis.forward.scale(0.025));
                    Vec3 spike3 = center.add(basis.right.scale(Math.cos(a0) * (radius + width * 5.2)))
                        .add(basis.up.scale(Math.sin(a0) * (radius + width * 5.2)))
                        .add(basis.forward.scale(0.025));
                    wrote |= quad(buffer, matrix, cam, spike0, spike1, spike2, spike3, 255, 255, 245, alpha * 0.42F);
                }
            }
            return wrote;
        }

        /**
         * Draws eight rays from 22% of size out to size, rotated by index * 0.17 rad so
         * neighboring stars do not line up. Each ray has a thin bright core and a wider faint
         * glow.
         */
        private boolean renderSunStar(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 center,
            Basis basis,
            double size,
            float alpha,
            int index
        ) {
            boolean wrote = false;
            int rays = 8;
            for (int i = 0; i < rays; i++) {
                double a = Math.PI * 2.0 * i / rays + index * 0.17;
                Vec3 dir = basis.right.scale(Math.cos(a)).add(basis.up.scale(Math.sin(a)));
                if (dir.lengthSqr() < 0.001) continue;
                dir = dir.normalize();
                Vec3 inner = center.add(dir.scale(size * 0.22));
                Vec3 outer = center.add(dir.scale(size));
                wrote |= renderLance(buffer, matrix, cam, inner, outer, 0.014, alpha * 0.62F, true);
                wrote |= renderLance(buffer, matrix, cam, inner, outer, 0.038, alpha * 0.16F, false);
            }
            return wrote;
        }

        /**
         * Builds a four-faced pyramid. Its tip is 0.82 * size ahead of head, and its base points
         * are 0.26 * size off the frame axes, size behind head. The faces alternate in color, and
         * a faint ring is drawn at the head.
         */
        private boolean renderNeedleHead(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 head,
            Vec3 dir,
            Basis basis,
            double size,
            float alpha
        ) {
            Vec3 tip = head.add(dir.scale(size * 0.82));
            Vec3 base = head.subtract(dir.scale(size));
            Vec3 l = base.add(basis.right.scale(size * 0.26));
            Vec3 r = base.subtract(basis.right.scale(size * 0.26));
            Vec3 u = base.add(basis.up.scale(size * 0.26));
            Vec3 d = base.subtract(basis.up.scale(size * 0.26));
            boolean wrote = tri(buffer, matrix, cam, tip, l, u, 255, 255, 252, alpha);
            wrote |= tri(buffer, matrix, cam, tip, u, r, 255, 244, 148, alpha * 0.96F);
            wrote |= tri(buffer, matrix, cam, tip, r, d, 255, 255, 252, alpha);
            wrote |= tri(buffer, matrix, cam, tip, d, l, 255, 184, 38, alpha * 0.90F);
            wrote |= renderRing(buffer, matrix, cam, head, basis, size * 0.72, 0.010, alpha * 0.34F, 91);
            return wrote;
        }

        /**
         * Draws a beam as two crossed quads so it looks solid from most angles. Each quad is
         * widest at start and narrows to 34% at end. Segments shorter than about 0.032 (squared
         * length under 0.001) draw nothing and return false. side2 is perpendicular to both dir
         * and side and is 72% as wide. Core beams are near-white; the others are gold and orange
         * at lower alpha.
         */
        private boolean renderLance(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 start,
            Vec3 end,
            double width,
            float alpha,
            boolean core
        ) {
            Vec3 dir = end.subtract(start);
            if (dir.lengthSqr() < 0.001) return false;
            dir = dir.normalize();
            Vec3 ref = Math.abs(dir.y) > 0.92 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
            Vec3 side = dir.cross(ref);
            if (side.lengthSqr() < 0.001) side = new Vec3(1.0, 0.0, 0.0);
            side = side.normalize().scale(width);
            Vec3 side2 = dir.cross(side.normalize());
            if (side2.lengthSqr() < 0.001) side2 = new Vec3(0.0, 1.0, 0.0);
            side2 = side2.normalize().scale(width * 0.72);

            boolean wrote;
            if (core) {
                wrote = quad(buffer, matrix, cam, start.add(side), end.add(side.scale(0.34)), end.subtract(side.scale(0.34)), start.subtract(side), 255, 255, 252, alpha);
                wrote |= quad(buffer, matrix, cam, start.add(side2), end.add(side2.scale(0.34)), end.subtract(side2.scale(0.34)), start.subtract(side2), 255, 255, 232, alpha * 0.90F);
            } else {
                wrote = quad(buffer, matrix, cam, start.add(side), end.add(side.scale(0.34)), end.subtract(side.scale(0.34)), start.subtract(side), 255, 214, 62, alpha * 0.78F);
                wrote |= quad(buffer, matrix, cam, start.add(side2), end.add(side2.scale(0.34)), end.subtract(side2.scale(0.34)), start.subtract(side2), 255, 144, 24, alpha * 0.45F);
            }
            return wrote;
        }

        /**
         * Draws three flat quads in the right/up plane: a long horizontal diamond (0.22 as tall as
         * wide), a matching vertical one, and a faint square with corners at ±0.72 * size.
         */
        private boolean renderImpact(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            double size,
            float alpha
        ) {
            Vec3 a = center.add(right.scale(size));
            Vec3 b = center.add(up.scale(size * 0.22));
            Vec3 c = center.subtract(right.scale(size));
            Vec3 d = center.subtract(up.scale(size * 0.22));
            boolean wrote = quad(buffer, matrix, cam, a, b, c, d, 255, 255, 232, alpha * 0.92F);
            Vec3 e = center.add(up.scale(size));
            Vec3 f = center.add(right.scale(size * 0.22));
            Vec3 g = center.subtract(up.scale(size));
            Vec3 h = center.subtract(right.scale(size * 0.22));
            wrote |= quad(buffer, matrix, cam, e, f, g, h, 255, 176, 34, alpha * 0.78F);
            Vec3 i = center.add(right.scale(size * 0.72)).add(up.scale(size * 0.72));
            Vec3 j = center.subtract(right.scale(size * 0.72)).add(up.scale(size * 0.72));
            Vec3 k = center.subtract(right.scale(size * 0.72)).subtract(up.scale(size * 0.72));
            Vec3 l = center.add(right.scale(size * 0.72)).subtract(up.scale(size * 0.72));
            wrote |= quad(buffer, matrix, cam, i, j, k, l, 255, 244, 118, alpha * 0.20F);
            return wrote;
        }

        private boolean tri(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            int r,
            int g,
            int bl,
            float alpha
        ) {
            // Alpha becomes a 0..255 byte. Anything under 1/255 rounds down to 0 and is dropped,
            // for example 0.003 gives 0.765, which becomes 0. That return value is what every
            // wrote flag is built from.
            int ia = Mth.clamp((int) (alpha * 255.0F), 0, 255);
            if (ia <= 0) return false;
            vertex(buffer, matrix, cam, a, r, g, bl, ia);
            vertex(buffer, matrix, cam, b, r, g, bl, ia);
            vertex(buffer, matrix, cam, c, r, g, bl, ia);
            return true;
        }

        // Emits the quad as two triangles, since the buffer is in TRIANGLES mode.
        private boolean quad(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 cam,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            int r,
            int g,
            int bl,
            float alpha
        ) {
            // Same alpha rule as tri. The corners must go around the perimeter in order, because
            // the triangles a-b-c and a-c-d share the a-c diagonal.
            int ia = Mth.clamp((int) (alpha * 255.0F), 0, 255);
            if (ia <= 0) return false;
            vertex(buffer, matrix, cam, a, r, g, bl, ia);
            vertex(buffer, matrix, cam, b, r, g, bl, ia);
            vertex(buffer, matrix, cam, c, r, g, bl, ia);
            vertex(buffer, matrix, cam, a, r, g, bl, ia);
            vertex(buffer, matrix, cam, c, r, g, bl, ia);
            vertex(buffer, matrix, cam, d, r, g, bl, ia);
            return true;
        }

        /**
         * Subtracts the camera position in double before the float cast, so offsets stay precise
         * at large world coordinates.
         */
        private void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 p, int r, int g, int b, int a) {
            buffer.addVertex(matrix, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(r, g, b, a);
        }

        /**
         * Unit forward, right and up vectors from basis. Every offset in the effect is measured
         * along them.
         */
        private record Basis(Vec3 forward, Vec3 right, Vec3 up) {}

        /**
         * Holds one missile's flight state. active is set once at launch. missed is set only on
         * timeout. impactPos stays null until a burst starts.
         */
        private static final class Missile {
            private boolean active;
            private boolean missed;
            private int age;
            private int burstAge;
            private Vec3 pos = Vec3.ZERO;
            private Vec3 prevPos = Vec3.ZERO;
            private Vec3 vel = Vec3.ZERO;
            private Vec3 impactPos;
            private final Vec3[] trail = new Vec3[TRAIL_POINTS];

            /**
             * Shifts every point one slot older, drops the oldest and puts the new point at index
             * 0.
             */
            private void pushTrail(Vec3 point) {
                for (int i = trail.length - 1; i > 0; i--) trail[i] = trail[i - 1];
                trail[0] = point;
            }
        }
    }
}
