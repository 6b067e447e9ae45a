/*
 * Draws short-lived shadow effects on the client: tendrils, reaching arms with hands, and flat
 * rings on the ground, all rebuilt from geometry every frame. The spawn methods add records to two
 * static lists, which are capped so the oldest entries are evicted first. A listener that init
 * registers once then draws those records at the after-particles stage of level rendering. Each
 * frame it drops expired entries, has each remaining record emit translucent position-colour
 * triangles into one shared buffer, and uploads that buffer only if something was written. Effects
 * follow live entities by id when the client level has them and otherwise fall back to their spawn
 * positions.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public final class WitchOfEnvySatellaVfxClient {
    /**
     * Active limb effects, oldest first. Only spawn adds to this list and it trims the list to 56
     * entries; render removes expired ones while iterating.
     */
    private static final List<TendrilEffect> TENDRILS = new ArrayList<>();
    /**
     * Active ground-ring effects, oldest first, capped at 24 by spawnCheckpoint and pruned by age
     * in render.
     */
    private static final List<RingEffect> RINGS = new ArrayList<>();
    /**
     * Set by the first init call, so the render listener is registered on the event bus at most
     * once; later calls return immediately.
     */
    private static boolean initialized;

    private WitchOfEnvySatellaVfxClient() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(WitchOfEnvySatellaVfxClient::render);
    }

    /**
     * Kind 0: streams that start behind the start point and converge on the target. spawn clamps
     * count to 1..64 and raises life to at least 18 ticks.
     */
    public static void spawnTendrils(Vec3 start, Vec3 end, int casterId, int targetId, int count, int life, boolean mastered, long seed) {
        spawn(0, start, end, casterId, targetId, count, life, mastered, seed);
    }

    /**
     * Kind 1: a single large arm with a hand. The count is fixed at 1, and spawn raises life to at
     * least 60 ticks.
     */
    public static void spawnShadowHand(Vec3 start, Vec3 end, int casterId, int targetId, int life, boolean mastered, long seed) {
        spawn(1, start, end, casterId, targetId, 1, life, mastered, seed);
    }

    /**
     * Kind 2: several smaller arms with hands. spawn clamps count to 1..42 and raises life to at
     * least 60 ticks.
     */
    public static void spawnShadowHands(Vec3 start, Vec3 end, int casterId, int targetId, int count, int life, boolean mastered, long seed) {
        spawn(2, start, end, casterId, targetId, count, life, mastered, seed);
    }

    /**
     * Kind 3: a fixed bundle of 8 tendrils, which stays under the cap of 16 that spawn applies to
     * this kind.
     */
    public static void spawnAuthority(Vec3 start, Vec3 end, int casterId, int targetId, int life, boolean mastered, long seed) {
        spawn(3, start, end, casterId, targetId, 8, life, mastered, seed);
    }

    public static void spawnCheckpoint(Vec3 center, int targetId, int life, boolean mastered, long seed) {
        Minecraft mc = Minecraft.getInstance();
        // With no level or player there is nothing to draw into, so the request is dropped rather
        // than queued.
        if (mc.level == null || mc.player == null) {
            return;
        }
        // Life is raised to at least 20 ticks; at 50 ms per tick that is 1000 ms. Unlike spawn,
        // this path has no distance cutoff.
        RINGS.add(new RingEffect(center, targetId, Math.max(20, life), mastered, seed, Util.getMillis()));
        // Evicts from the front, which holds the oldest ring, until at most 24 remain.
        while (RINGS.size() > 24) {
            RINGS.remove(0);
        }
    }

    private static void spawn(int kind, Vec3 start, Vec3 end, int casterId, int targetId, int count, int life, boolean mastered, long seed) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        // The midpoint of the two endpoints is the only point used for the range check below.
        Vec3 center = start.add(end).scale(0.5D);
        // Skips effects whose midpoint is more than 420 blocks from the player; comparing against
        // the squared distance avoids a square root.
        if (mc.player.distanceToSqr(center.x, center.y, center.z) > 420.0D * 420.0D) {
            return;
        }
        // Per-kind cap on limb count: 64 for kind 0, 42 for kind 2, and 16 for every other kind.
        int max = kind == 0 ? 64 : kind == 2 ? 42 : 16;
        // Minimum life in ticks: 60 for the hand kinds and 18 otherwise. Since dead() multiplies
        // by 50, 18 ticks last 900 ms.
        int minLife = kind == 1 || kind == 2 ? 60 : 18;
        TENDRILS.add(new TendrilEffect(kind, start, end, casterId, targetId, Mth.clamp(count, 1, max),
                Math.max(minLife, life), mastered, seed, Util.getMillis()));
        // The oldest effects sit at index 0, so trimming from the front keeps the newest 56.
        while (TENDRILS.size() > 56) {
            TENDRILS.remove(0);
        }
    }

    private static void render(RenderLevelStageEvent event) {

        // The event fires once for each render stage; drawing only at AFTER_PARTICLES keeps each
        // effect to one draw per frame, layered over particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Clearing both lists when no world is loaded keeps effects from a previous world from
        // reappearing in the next one.
        if (mc.level == null || mc.player == null) {
            TENDRILS.clear();
            RINGS.clear();
            return;
        }
        // Animation and lifetimes use wall-clock milliseconds rather than ticks, so motion stays
        // smooth between ticks.
        long now = Util.getMillis();
        PoseStack poseStack = event.getPoseStack();
        Camera camera = event.getCamera();
        // Vertices are later written relative to this camera position (see vertex), so every
        // effect receives the same camera argument.
        Vec3 cam = camera.getPosition();
        Matrix4f matrix = poseStack.last().pose();
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        // Culling is off because tube rings and box faces are not all wound to face outward; both
        // sides of every triangle must show.
        RenderSystem.disableCull();
        // Depth testing stays on so terrain can hide the effects, but depth writes are off so
        // overlapping translucent layers don't hide one another.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // Colour uses standard alpha blending; for the alpha channel the source alpha replaces
        // what was there (ONE, ZERO).
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // A single triangle batch for the whole frame: quad writes two triangles and tri writes
        // one, all into this buffer.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        // Tracks whether any vertex was written, because buildOrThrow cannot be called on an empty
        // buffer.
        boolean wrote = false;
        Iterator<RingEffect> ringIterator = RINGS.iterator();
        while (ringIterator.hasNext()) {
            RingEffect ring = ringIterator.next();
            // Rings are removed on age alone, even if their target has gone.
            if (ring.dead(now)) {
                ringIterator.remove();
                continue;
            }
            wrote |= ring.render(buffer, matrix, cam, now);
        }
        Iterator<TendrilEffect> tendrilIterator = TENDRILS.iterator();
        while (tendrilIterator.hasNext()) {
            TendrilEffect tendril = tendrilIterator.next();
            // Limb effects are removed on age or, if they have a target, after that target has
            // been missing for a second.
            if (tendril.shouldRemove(mc, now)) {
                tendrilIterator.remove();
                continue;
            }
            wrote |= tendril.render(buffer, matrix, cam, now);
        }
        // One upload draws every ring and limb in a single call.
        if (wrote) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
        // Restores depth writes, culling and the default blend so rendering after this stage sees
        // normal state.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * State for one queued limb effect of any kind. Only targetGoneSince changes after
     * construction; the spawn positions are used whenever the caster or target entity cannot be
     * found.
     */
    private static final class TendrilEffect {
        private final int kind;
        private final Vec3 fallbackStart;
        private final Vec3 fallbackEnd;
        private final int casterId;
        private final int targetId;
        private final int count;
        private final int life;
        private final boolean mastered;
        private final long seed;
        private final long created;
        /**
         * Time in ms at which the target was first seen missing; -1 while the target is present or
         * has never been checked.
         */
        private long targetGoneSince = -1L;

        private TendrilEffect(int kind, Vec3 fallbackStart, Vec3 fallbackEnd, int casterId, int targetId, int count,
                              int life, boolean mastered, long seed, long created) {
            this.kind = kind;
            this.fallbackStart = fallbackStart;
            this.fallbackEnd = fallbackEnd;
            this.casterId = casterId;
            this.targetId = targetId;
            this.count = count;
            this.life = life;
            this.mastered = mastered;
            this.seed = seed;
            this.created = created;
        }

        private boolean dead(long now) {
            // Life is in ticks of 50 ms; a life of 60 expires once more than 3000 ms have passed
            // since creation.
            return now - this.created > this.life * 50L;
        }

        /**
         * An effect without a target (id -1) lives out its full life. Otherwise a missing or dead
         * target starts a 1000 ms grace timer, and the timer resets if the entity is found alive
         * again. For example, if the target vanishes at 5000 ms, the effect is removed on the
         * first frame at or after 6000 ms.
         */
        private boolean shouldRemove(Minecraft mc, long now) {
            if (this.dead(now)) {
                return true;
            }
            if (this.targetId == -1 || mc.level == null) {
                return false;
            }
            Entity entity = entity(mc, this.targetId);
            boolean gone = entity == null || !entity.isAlive();
            if (!gone) {
                this.targetGoneSince = -1L;
                return false;
            }
            if (this.targetGoneSince < 0L) {
                this.targetGoneSince = now;
            }
            return now - this.targetGoneSince >= 1000L;
        }

        /**
         * True only when a target id is set, the kind is not 4, and the target entity is missing
         * or no longer alive.
         */
        private boolean targetDead(Minecraft mc) {
            Entity entity = entity(mc, this.targetId);
            return this.targetId != -1 && this.kind != 4 && (entity == null || !entity.isAlive());
        }

        /**
         * Kind 0 path: each stream grows from a fixed point behind the start toward the target.
         * Streams are staggered by their hash, and each emits one tapered tube.
         */
        private boolean renderSatellaTendrils(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, long now) {
            Minecraft mc = Minecraft.getInstance();
            double age = now - this.created;
            // t is the fraction of life used, clamped to 0..1.
            float t = Mth.clamp((float) (age / (this.life * 50.0D)), 0.0F, 1.0F);
            // Grows in over the first 7.5% of life and fades out over the last 18%. With a life of
            // 40 ticks (2000 ms), it is fully grown at 150 ms and begins fading at 1640 ms.
            float birth = smooth(Mth.clamp(t / 0.075F, 0.0F, 1.0F));
            float fade = 1.0F - smooth(Mth.clamp((t - 0.82F) / 0.18F, 0.0F, 1.0F));
            float live = birth * fade;
            if (live <= 0.002F) {
                return false;
            }
            // Only the end follows an entity, at 62% of the target's height; the start stays where
            // the effect was spawned.
            Vec3 start = this.fallbackStart;
            Vec3 end = resolve(mc, this.fallbackEnd, this.targetId, 0.62D);
            // Endpoints less than 0.1 apart give no usable direction for the basis, so nothing is
            // drawn.
            if (start.distanceToSqr(end) < 0.01D) {
                return false;
            }
            Basis base = basis(end.subtract(start), new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D));
            boolean wrote = false;
            // The count can raise the number of streams but never lower it below 10 when mastered
            // or 5 otherwise.
            int tendrils = this.mastered ? Math.max(this.count, 10) : Math.max(this.count, 5);
            double sideSpread = this.mastered ? 14.0D : 10.2D;
            double back = this.mastered ? 9.4D : 7.2D;
            for (int i = 0; i < tendrils; i++) {
                // A value in 0..1 for each stream. It stays the same every frame because the seed
                // and index are fixed, which keeps streams from flickering.
                float h = hash(this.seed, i * 97L + 11L);
                // Scaling by 1.72 makes streams finish before birth does, and the hash delays each
                // one slightly. With h = 1, local reaches 1 at birth ≈ (1 + 0.09) / 1.72 ≈ 0.63.
                float local = smooth(Mth.clamp(birth * 1.72F - h * 0.09F, 0.0F, 1.0F));
                if (local <= 0.001F) {
                    continue;
                }
                // Spaces streams evenly across sideSpread, centred on zero. For 5 streams and a
                // spread of 10.2 the step is 2.55, giving lanes of -5.1, -2.55, 0, 2.55 and 5.1.
                double lane = (i - (tendrils - 1) * 0.5D) * (sideSpread / Math.max(1.0D, tendrils - 1.0D));
                // Root height cycles through five groups of streams.
                double streamHeight = switch (i % 5) {
                    case 0 -> this.mastered ? 2.6D : 1.8D;
                    case 1 -> this.mastered ? 0.4D : 0.2D;
                    case 2 -> this.mastered ? 3.7D : 2.6D;
                    case 3 -> this.mastered ? -0.2D : -0.1D;
                    default -> this.mastered ? 1.7D : 1.1D;
                };
                // Roots sit behind the start along the travel direction by back plus up to 2.1
                // from the hash, offset sideways by lane and raised by the stream height.
                Vec3 root = start.subtract(base.forward.scale(back + h * 2.1D))
                        .add(base.right.scale(lane))
                        .add(base.up.scale(streamHeight));
                // The ends converge: sideways offsets shrink to 16% of the lane and heights to
                // 10%, with a hash jitter of ±0.55.
                Vec3 target = end.add(base.right.scale(lane * 0.16D))
                        .add(base.up.scale(streamHeight * 0.1D + (h - 0.5D) * 1.1D));
                // The middle control point arches upward by sin(local·π), so the rise is largest
                // halfway through growth and gone at full extension.
                Vec3 mid = start.lerp(end, 0.46D)
                        .add(base.right.scale(lane * 0.54D))
                        .add(base.up.scale(streamHeight + Math.sin(local * Math.PI) * (this.mastered ? 3.2D : 2.3D)));
                // Sideways sway multiplied by sin(local·π), so it is zero both at the root and
                // once the stream is fully grown.
                double wave = Math.sin(age * 0.0068D + h * 8.0D) * Math.sin(local * Math.PI);
                Vec3 head = curve(root, mid, target, local).add(base.right.scale(wave * 0.32D));
                // Trailing samples sit 0.33, 0.20 and 0.09 behind the head along the curve,
                // clamped at 0. Together with root and head they are the five control points of
                // the tube.
                Vec3 p1 = curve(root, mid, target, Math.max(0.0D, local - 0.33D)).add(base.right.scale(wave * 0.26D));
                Vec3 p2 = curve(root, mid, target, Math.max(0.0D, local - 0.20D)).add(base.right.scale(wave * 0.48D));
                Vec3 p3 = curve(root, mid, target, Math.max(0.0D, local - 0.09D)).add(base.right.scale(wave * 0.62D));
                double scale = (this.mastered ? 0.84D : 0.66D) + h * 0.14D;
                // Alpha combines the overall fade, a quick per-stream ramp (full by local ≈ 0.59)
                // and a per-stream brightness between 0.78 and 1.0.
                float alpha = live * Mth.clamp(local * 1.7F, 0.0F, 1.0F) * (0.78F + h * 0.22F);
                wrote |= renderTendril(buffer, matrix, cam, root, p1, p2, p3, head, scale, alpha, i, false);
            }
            return wrote;
        }

        /**
         * Entry point for every kind. Kind 0 is handed off to its own path; all other kinds use
         * arms that leave sockets around the caster, bend outward, and chase the target.
         */
        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, long now) {
            if (this.kind == 0) {
                return this.renderSatellaTendrils(buffer, matrix, cam, now);
            }
            double age = now - this.created;
            float t = Mth.clamp((float) (age / (this.life * 50.0D)), 0.0F, 1.0F);
            // Hand-based attacks have grow, travel, and dissipate phases.
            float birth = smooth(Mth.clamp(t / (this.kind == 1 ? 0.56F : this.kind == 2 ? 0.20F : 0.13F), 0.0F, 1.0F));
            // Every kind here fades over the last 16% of life.
            float fade = 1.0F - smooth(Mth.clamp((t - 0.84F) / 0.16F, 0.0F, 1.0F));
            float live = birth * fade;
            if (live <= 0.002F) {
                return false;
            }
            Minecraft mc = Minecraft.getInstance();
            Entity casterEntity = entity(mc, this.casterId);
            // The start follows the caster at 62% of its height and the end follows the target at
            // 56%, each falling back to the spawn position.
            Vec3 start = resolve(mc, this.fallbackStart, this.casterId, 0.62D);
            Vec3 end = resolve(mc, this.fallbackEnd, this.targetId, 0.56D);
            if (start.distanceToSqr(end) < 0.01D) {
                return false;
            }
            Basis chaseBasis = basis(end.subtract(start), new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D));
            // Sockets are arranged around where the caster is looking; without a caster, or with a
            // zero look vector, the start-to-end frame is used.
            Basis casterBasis = casterBasis(casterEntity, chaseBasis);
            // True only when the caster is the local player and the camera is in first person;
            // this widens and pushes back the sockets.
            boolean ownFirstPerson = casterEntity == mc.player && mc.options.getCameraType().isFirstPerson();
            boolean wrote = false;
            int total = this.kind == 1 ? 1 : this.count;
            // Total sideways spread of the lanes: none for kind 1, 8.6 for kind 3, 12.6 or 16 for
            // kind 2, and 12.5 or 18 otherwise.
            double spread = this.kind == 1 ? 0.0D : this.kind == 3 ? 8.6D : (this.kind == 2 ? (this.mastered ? 16.0D : 12.6D) : (this.mastered ? 18.0D : 12.5D));
            // Multiplier on birth for each limb. For kind 2 (1.62), a limb with h = 0 is fully
            // extended once birth reaches about 0.62.
            double speed = this.kind == 1 ? 0.64D : this.kind == 2 ? 1.62D : 1.94D;
            for (int i = 0; i < total; i++) {
                float h = hash(this.seed, i * 97L + 11L);
                float h2 = hash(this.seed, i * 131L + 43L);
                float local = smooth(Mth.clamp(birth * (float) speed - h * 0.14F, 0.0F, 1.0F));
                if (local <= 0.001F) {
                    continue;
                }
                // Lanes are centred on zero, with a single limb at 0.
                double lane = total <= 1 ? 0.0D : (i - (total - 1) * 0.5D) * (spread / Math.max(1.0D, total - 1.0D));
                // Lane scaled to about -0.5..0.5, so later offsets do not depend on the spread
                // value.
                double laneNorm = spread <= 0.0001D ? 0.0D : lane / spread;
                // Kind 1 puts its one socket on the upper right, between 0.24π and 0.42π. Other
                // kinds step about 2.4 radians per limb, add a random phase, and turn slowly with
                // age so sockets do not line up.
                double socketAngle = this.kind == 1
                        ? (Math.PI * (0.24D + h * 0.18D))
                        : ((i * 2.399963229728653D) + h * Math.PI * 2.0D + age * 0.0007D);
                // Sockets sit around the caster's body so the limbs leave it in
                // a broad arc; in first person they are placed further out.
                double sideScale = ownFirstPerson
                        ? (this.kind == 1 ? 3.15D : this.kind == 2 ? 4.7D : this.kind == 3 ? 5.4D : 4.85D)
                        : (this.kind == 1 ? 1.30D : this.kind == 2 ? 2.55D : this.kind == 3 ? 3.05D : 2.70D);
                double upScale = ownFirstPerson
                        ? (this.kind == 1 ? 1.15D : this.kind == 2 ? 2.25D : 2.75D)
                        : (this.kind == 1 ? 0.55D : this.kind == 2 ? 1.20D : 1.45D);
                // Unit direction from the caster's back centre to the socket, in the caster's
                // right/up plane. The up part is damped by 0.82 before normalising.
                Vec3 radial = casterBasis.right.scale(Math.cos(socketAngle))
                        .add(casterBasis.up.scale(Math.sin(socketAngle) * 0.82D)).normalize();
                // In first person the socket ring sits further behind the
                // camera and slightly lower.
                Vec3 backCenter = start
                        .subtract(casterBasis.forward.scale(ownFirstPerson ? (this.kind == 1 ? 2.35D : 3.15D) : (this.kind == 1 ? 1.15D : 1.65D)))
                        .add(casterBasis.up.scale(ownFirstPerson ? (this.kind == 1 ? -0.28D : -0.18D) : (this.kind == 1 ? 0.02D : 0.12D)));
                // The socket sits out along radial, nudged sideways by lane and up or down by up
                // to half of upScale from the second hash.
                Vec3 root = backCenter.add(radial.scale(sideScale + h * (this.kind == 1 ? 0.12D : 0.22D)))
                        .add(casterBasis.right.scale(laneNorm * (this.kind == 1 ? 0.18D : this.kind == 2 ? 0.66D : 0.82D)))
                        .add(casterBasis.up.scale((h2 - 0.5D) * upScale));
                // The distance from socket to target scales how far the middle control points are
                // pushed along the chase direction.
                double distance = Math.sqrt(root.distanceToSqr(end));
                // Limbs aim at points scattered around the target rather than one point, so
                // several heads do not pile up.
                Vec3 target = end.add(chaseBasis.right.scale((h2 - 0.5D) * (this.kind == 1 ? 0.22D : 0.56D) + laneNorm * 0.22D))
                        .add(chaseBasis.up.scale((h - 0.5D) * (this.kind == 1 ? 0.30D : 0.66D)));
                // How far the first bend bows outward along radial, larger in first person and
                // varied by hash.
                double curveOut = (ownFirstPerson ? (this.kind == 1 ? 5.60D : this.kind == 2 ? 8.20D : this.kind == 3 ? 9.35D : 8.60D)
                        : (this.kind == 1 ? 2.45D : this.kind == 2 ? 4.60D : this.kind == 3 ? 5.35D : 4.95D))
                        + h * (ownFirstPerson ? (this.kind == 1 ? 1.50D : 2.90D) : (this.kind == 1 ? 0.75D : 1.65D));
                // Lift on the first bend: larger for sockets high or low on the ring (via |sin
                // socketAngle|), plus 0.3 when mastered.
                double liftArc = (ownFirstPerson ? (this.kind == 1 ? 1.55D : this.kind == 2 ? 2.85D : 3.35D)
                        : (this.kind == 1 ? 0.80D : this.kind == 2 ? 1.60D : 1.95D))
                        + Math.abs(Math.sin(socketAngle)) * (ownFirstPerson ? (this.kind == 1 ? 0.85D : 1.90D) : (this.kind == 1 ? 0.38D : 1.10D))
                        + (this.mastered ? 0.30D : 0.0D);
                // First bend: outward from the socket, slightly back, a small share of the
                // distance toward the target, and lifted.
                Vec3 mid1 = root.add(radial.scale(curveOut))
                        .subtract(casterBasis.forward.scale(this.kind == 1 ? 0.10D : 0.18D))
                        .add(chaseBasis.forward.scale(distance * (ownFirstPerson ? (this.kind == 1 ? 0.08D : 0.10D) : (this.kind == 1 ? 0.16D : 0.18D))))
                        .add(casterBasis.up.scale(liftArc));
                // Second bend: outward from the start and about halfway to the target, with a slow
                // vertical bob. With mid1, it shapes the cubic path.
                Vec3 mid2 = start.add(radial.scale(curveOut * (ownFirstPerson ? (this.kind == 1 ? 1.08D : 1.22D) : (this.kind == 1 ? 0.86D : 0.98D))))
                        .add(chaseBasis.forward.scale(distance * (ownFirstPerson ? (this.kind == 1 ? 0.44D : 0.38D) : (this.kind == 1 ? 0.56D : 0.50D))))
                        .add(chaseBasis.right.scale(laneNorm * (this.kind == 1 ? 0.10D : this.kind == 2 ? 0.95D : 1.08D)))
                        .add(chaseBasis.up.scale((this.kind == 1 ? 0.18D : 0.44D) + Math.sin(age * 0.0045D + h * 10.0D) * 0.22D));
                // Pulse lies in 0..1 and adds up to 0.10 to the width.
                double pulse = Math.sin(age * 0.0130D + h * 19.0D) * 0.5D + 0.5D;
                double wave = Math.sin(age * 0.0078D + h * 11.0D) * Math.sin(local * Math.PI);
                // Sway is along radial and, like kind 0, multiplied by sin(local·π), so it
                // vanishes at full extension; a small vertical bob is added.
                Vec3 waveOffset = radial.scale(wave * (ownFirstPerson ? (this.kind == 1 ? 0.42D : 0.95D) : (this.kind == 1 ? 0.24D : 0.56D)))
                        .add(chaseBasis.up.scale(Math.sin(age * 0.0050D + i) * (ownFirstPerson ? 0.28D : 0.14D)));
                Vec3 head = cubic(root, mid1, mid2, target, local).add(waveOffset);
                // Trailing samples at 0.40, 0.25 and 0.11 behind the head, clamped at the path
                // start.
                Vec3 p1 = cubic(root, mid1, mid2, target, Math.max(0.0D, local - 0.40D)).add(radial.scale(wave * 0.10D));
                Vec3 p2 = cubic(root, mid1, mid2, target, Math.max(0.0D, local - 0.25D)).add(radial.scale(wave * 0.18D));
                Vec3 p3 = cubic(root, mid1, mid2, target, Math.max(0.0D, local - 0.11D)).add(radial.scale(wave * 0.26D));
                // Frame pointing along the last stretch of the limb, used to orient the palm and
                // fingers.
                Basis segmentBasis = basis(head.subtract(p3), radial, casterBasis.up);
                // Width by kind plus hash and pulse, then narrowed to 0.58 in first person or 0.82
                // otherwise.
                double width = ((this.kind == 1 ? 1.16D : this.kind == 2 ? 0.86D : this.mastered ? 0.82D : 0.66D) + h * 0.20D + pulse * 0.10D)
                        * (ownFirstPerson ? 0.58D : 0.82D);
                float alpha = live * Mth.clamp(local * 1.75F, 0.0F, 1.0F) * (0.78F + h * 0.22F);
                if (this.kind == 1) {
                    // A single giant hand.
                    wrote |= renderArmHand(buffer, matrix, cam, root, p1, p2, p3, head, segmentBasis, width, alpha, age, this.seed + i * 71L, true);
                } else if (this.kind == 2) {
                    wrote |= renderArmHand(buffer, matrix, cam, root, p1, p2, p3, head, segmentBasis, width * 0.82D, alpha * 0.94F, age, this.seed + i * 71L, false);
                } else {
                    wrote |= renderTendril(buffer, matrix, cam, root, p1, p2, p3, head, width, alpha, i, this.kind == 3);
                }
            }
            // Hand kinds also draw a swirl of ribbons at the target while they are more than 5%
            // visible.
            if ((this.kind == 1 || this.kind == 2) && live > 0.05F) {
                wrote |= auraBurst(buffer, matrix, cam, end, chaseBasis, live, age, this.mastered, this.kind == 1 ? 1.45D : 1.05D);
            }
            return wrote;
        }

        /**
         * Returns the entity's current position, using partial tick 1.0 so it is not interpolated,
         * raised by the given fraction of its bounding-box height. Otherwise returns the fallback.
         */
        private static Vec3 resolve(Minecraft mc, Vec3 fallback, int id, double height) {
            Entity entity = entity(mc, id);
            if (entity != null) {
                return entity.getPosition(1.0F).add(0.0D, entity.getBbHeight() * height, 0.0D);
            }
            return fallback;
        }

        /**
         * Null when there is no level or the id is -1, so callers treat a missing id and a missing
         * entity alike.
         */
        private static Entity entity(Minecraft mc, int id) {
            return mc.level == null || id == -1 ? null : mc.level.getEntity(id);
        }

        /**
         * Frame built from the caster's look direction with world X and Y as hints, so right and
         * up follow where the caster faces.
         */
        private static Basis casterBasis(Entity entity, Basis fallback) {
            if (entity == null) {
                return fallback;
            }
            Vec3 look = entity.getViewVector(1.0F);
            if (look.lengthSqr() < 0.0001D) {
                return fallback;
            }
            return basis(look.normalize(), new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D));
        }
    }

    /**
     * A set of flat coloured rings at a target's feet (10% of its height), following the target
     * while it exists.
     */
    private record RingEffect(Vec3 fallback, int targetId, int life, boolean mastered, long seed, long created) {
        private boolean dead(long now) {
            return now - this.created > this.life * 50L;
        }

        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, long now) {
            Minecraft mc = Minecraft.getInstance();
            Vec3 center = TendrilEffect.resolve(mc, this.fallback, this.targetId, 0.1D);
            double age = now - this.created;
            float t = Mth.clamp((float) (age / (this.life * 50.0D)), 0.0F, 1.0F);
            // Fades in over the first 14% of life and out over the last 28%.
            float live = smooth(Mth.clamp(t / 0.14F, 0.0F, 1.0F))
                    * (1.0F - smooth(Mth.clamp((t - 0.72F) / 0.28F, 0.0F, 1.0F)));
            boolean wrote = false;
            // Layers stack outward: 3 layers, or 5 when mastered.
            int rings = this.mastered ? 5 : 3;
            for (int r = 0; r < rings; r++) {
                double spin = age * 0.0026D + r * 0.72D;
                // Each layer is 0.5 wider than the one before, starting at 0.9, with a ±0.07
                // breathing motion.
                double radius = 0.9D + r * 0.5D + Math.sin(age * 0.007D + r) * 0.07D;
                // Each layer draws a wide outer band and a thinner inner band. The inner band
                // circles 0.03 off centre. Per-layer alpha drops, so with 5 layers the last outer
                // band is at 0.55 − 4·0.07 = 0.27 of live.
                wrote |= ring(buffer, matrix, cam, center.add(0.0D, 0.04D + r * 0.03D, 0.0D), radius, 0.06D, 20, 0, 28, live * (0.55F - r * 0.07F));
                wrote |= ring(buffer, matrix, cam, center.add(Math.cos(spin) * 0.03D, 0.055D + r * 0.03D, Math.sin(spin) * 0.03D), radius * 0.72D, 0.03D, 255, 36, 230, live * (0.31F - r * 0.035F));
            }
            return wrote;
        }
    }

    /**
     * An arm tube from a to palm, then a palm block, five fingers and a thumb, all laid out in a
     * frame aimed from d toward the palm.
     */
    private static boolean renderArmHand(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 palm, Basis basis, double width, float alpha, double age, long seed, boolean giant) {
        // One arm tube from the socket, ending in a palm with fingers and a thumb.
        boolean wrote = renderTendril(buffer, matrix, cam, a, b, c, d, palm, width * (giant ? 1.16D : 0.94D), alpha, (int) (seed & 31), false);
        // The palm points along the last arm segment; if that segment is near zero length, the
        // basis forward is used instead.
        Vec3 dir = palm.subtract(d);
        if (dir.lengthSqr() < 0.001D) {
            dir = basis.forward;
        }
        dir = dir.normalize();
        Vec3 right = basis.right;
        Vec3 up = basis.up;
        double palmLength = width * (giant ? 2.55D : 2.10D);
        double palmHalfWidth = width * (giant ? 1.15D : 0.95D);
        double palmHalfHeight = width * (giant ? 0.88D : 0.76D);
        // The palm centre sits 28% of the palm length back from the arm tip, so the fingers start
        // inside the block.
        Vec3 palmCenter = palm.subtract(dir.scale(palmLength * 0.28D));
        wrote |= renderPalmBlock(buffer, matrix, cam, palmCenter, new Basis(dir, right, up), palmLength, palmHalfWidth, palmHalfHeight, alpha);
        int fingers = 5;
        for (int f = 0; f < fingers; f++) {
            // f = 2 is the centre finger. Sideways offsets are (f − 2) steps of 0.78 half-widths,
            // and the outer two sit lower on the palm.
            double side = (f - 2.0D) * palmHalfWidth * 0.78D;
            double upOffset = f == 0 || f == 4 ? -palmHalfHeight * 0.25D : palmHalfHeight * 0.08D;
            // Finger length in palm lengths: 1.75 for the centre, 1.55 for its neighbours, 1.28
            // for the outer pair, and 10% more on the giant hand.
            double reach = palmLength * (f == 2 ? 1.75D : f == 1 || f == 3 ? 1.55D : 1.28D) * (giant ? 1.10D : 1.0D);
            // A small side-to-side curl that moves with age; the seed offsets its phase between
            // hands.
            double curl = Math.sin(age * 0.008D + f * 0.9D + seed * 0.01D) * palmHalfWidth * 0.10D;
            Vec3 fa = palmCenter.add(right.scale(side * 0.52D)).add(up.scale(upOffset));
            Vec3 fb = fa.add(dir.scale(reach * 0.34D)).add(right.scale(side * 0.10D)).add(up.scale(palmHalfHeight * 0.24D));
            Vec3 fc = fa.add(dir.scale(reach * 0.70D)).add(right.scale(curl)).add(up.scale(palmHalfHeight * 0.03D));
            Vec3 fd = fa.add(dir.scale(reach)).add(right.scale(curl * 1.15D)).subtract(up.scale(palmHalfHeight * 0.12D));
            double fw = width * (f == 2 ? 0.48D : 0.42D) * (giant ? 1.05D : 0.94D);
            wrote |= renderFinger(buffer, matrix, cam, fa, fb, fc, fd, fw, alpha * 0.92F, f);
        }
        // The thumb starts at the palm's negative-right edge and angles further out as it reaches
        // forward.
        Vec3 thumbBase = palmCenter.subtract(right.scale(palmHalfWidth * 0.95D)).subtract(up.scale(palmHalfHeight * 0.10D));
        Vec3 thumbMidA = thumbBase.add(dir.scale(palmLength * 0.32D)).subtract(right.scale(palmHalfWidth * 0.24D));
        Vec3 thumbMidB = thumbBase.add(dir.scale(palmLength * 0.66D)).subtract(right.scale(palmHalfWidth * 0.44D));
        Vec3 thumbEnd = thumbBase.add(dir.scale(palmLength * 0.98D)).subtract(right.scale(palmHalfWidth * 0.58D)).subtract(up.scale(palmHalfHeight * 0.15D));
        wrote |= renderFinger(buffer, matrix, cam, thumbBase, thumbMidA, thumbMidB, thumbEnd, width * 0.44D, alpha * 0.88F, 6);
        return wrote;
    }

    /**
     * A cubic finger of 14 segments whose radius tapers to zero at the tip with exponent 1.45. It
     * is drawn as a 9-sided tube in the same colours as the tendrils.
     */
    private static boolean renderFinger(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d, double width, float alpha, int index) {
        int segments = 14;
        Vec3[] points = new Vec3[segments + 1];
        double[] radii = new double[segments + 1];
        for (int i = 0; i <= segments; i++) {
            double p = i / (double) segments;
            points[i] = cubic(a, b, c, d, p);
            radii[i] = width * Math.pow(Math.max(0.0D, 1.0D - p), 1.45D);
        }
        return renderTube(buffer, matrix, cam, points, radii, alpha * 0.95F, 9, 104, 0, 144, 9, 0, 22, 0.82D);
    }

    /**
     * Every tendril uses the same 38-segment tube with a taper exponent of 1.18.
     */
    private static boolean renderTendril(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 e, double width, float alpha, int index, boolean authority) {
        return renderSmoothTendrilTube(buffer, matrix, cam, a, b, c, d, e, width, alpha, 38, 1.18D);
    }

    /**
     * Samples the five-point curve at evenly spaced parameters and pairs each sample with a
     * tapered radius before handing both to renderTube.
     */
    private static boolean renderSmoothTendrilTube(BufferBuilder buffer, Matrix4f matrix, Vec3 cam,
                                                   Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 e,
                                                   double width, float alpha, int segments,
                                                   double taperPower) {
        Vec3[] points = new Vec3[segments + 1];
        double[] radii = new double[segments + 1];
        for (int i = 0; i <= segments; i++) {
            double p = i / (double) segments;
            points[i] = quintic(a, b, c, d, e, p);
            radii[i] = tendrilRadius(width, p, taperPower);
        }
        return renderTube(buffer, matrix, cam, points, radii, alpha, 10,
                104, 0, 144,
                9, 0, 22,
                0.82D);
    }

    /**
     * Radius falls from width at p = 0 to zero at p = 1. For example, width 0.8 at p = 0.5 gives
     * 0.8 · 0.5^1.18 ≈ 0.35.
     */
    private static double tendrilRadius(double width, double p, double taperPower) {
        double taper = Math.pow(Math.max(0.0D, 1.0D - p), taperPower);
        return width * taper;
    }

    /**
     * Draws an outline shell at full radius, then a darker body scaled by bodyScale inside it, so
     * only a rim of outline shows around the body.
     */
    private static boolean renderTube(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3[] points, double[] radii, float alpha, int sides, int outlineR, int outlineG, int outlineB, int bodyR, int bodyG, int bodyB, double bodyScale) {
        boolean wrote = false;
        // Outer shell in the outline color, then a slightly thinner body inside it.
        wrote |= tubeSurface(buffer, matrix, cam, points, radii, sides, outlineR, outlineG, outlineB, alpha * 0.80F, 1.00D);
        wrote |= tubeSurface(buffer, matrix, cam, points, radii, sides, bodyR, bodyG, bodyB, alpha * 0.99F, bodyScale);
        return wrote;
    }

    /**
     * Sweeps a ring of points around each sample and joins neighbouring rings with quads. All
     * rings share one right/up frame, built from the chord and the camera direction, instead of
     * following the curve tangent.
     */
    private static boolean tubeSurface(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3[] points, double[] radii, int sides, int r, int g, int b, float alpha, double scale) {
        if (points.length < 2) {
            return false;
        }
        // The end-to-end chord sets the tube axis; if the ends meet, the first segment is tried,
        // and a tube with neither is skipped.
        Vec3 forward = points[points.length - 1].subtract(points[0]);
        if (forward.lengthSqr() < 0.0001D) forward = points[1].subtract(points[0]);
        if (forward.lengthSqr() < 0.0001D) return false;
        forward = forward.normalize();
        Vec3 mid = points[points.length / 2];
        Vec3 toCam = cam.subtract(mid);
        // Perpendicular to the axis and to the line of sight at the middle sample, so the ring
        // plane faces the viewer; world up and then world X are used as fallbacks.
        Vec3 right = forward.cross(toCam);
        if (right.lengthSqr() < 0.0001D) right = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 0.0001D) right = new Vec3(1.0D, 0.0D, 0.0D);
        right = right.normalize();
        Vec3 up = right.cross(forward);
        if (up.lengthSqr() < 0.0001D) up = new Vec3(0.0D, 1.0D, 0.0D);
        up = up.normalize();
        Vec3[][] rings = new Vec3[points.length][sides];
        for (int i = 0; i < points.length; i++) {
            double camDistance = Math.sqrt(points[i].distanceToSqr(cam));
            double nearScale = 1.0D;
            // Shrinks rings near the camera: the radius factor is 0.55 within 0.72 and rises to 1
            // at 3.25. At distance 2.0, (2 − 0.72) / 2.53 ≈ 0.51, giving a factor of about 0.78.
            if (camDistance < 0.72D) {
                nearScale = 0.0D;
            } else if (camDistance < 3.25D) {
                nearScale = Mth.clamp((camDistance - 0.72D) / 2.53D, 0.0D, 1.0D);
            }
            double radius = radii[i] * scale * (0.55D + nearScale * 0.45D);
            for (int s = 0; s < sides; s++) {
                double angle = Math.PI * 2.0D * s / sides;
                rings[i][s] = points[i]
                        .add(right.scale(Math.cos(angle) * radius))
                        .add(up.scale(Math.sin(angle) * radius));
            }
        }
        boolean wrote = false;
        for (int i = 0; i < points.length - 1; i++) {
            float localAlpha = alpha;
            double d0 = Math.sqrt(points[i].distanceToSqr(cam));
            double d1 = Math.sqrt(points[i + 1].distanceToSqr(cam));
            double near = Math.min(d0, d1);
            // Segments within 0.72 of the camera are skipped and fade in linearly up to 3.25, so a
            // limb does not fill the view when it passes the eye.
            if (near < 0.72D) {
                continue;
            }
            if (near < 3.25D) {
                localAlpha *= (float) Mth.clamp((near - 0.72D) / 2.53D, 0.0D, 1.0D);
            }
            for (int s = 0; s < sides; s++) {
                // Wraps the last side back to side 0 to close the tube.
                int next = (s + 1) % sides;
                wrote |= quad(buffer, matrix, cam,
                        rings[i][s], rings[i][next], rings[i + 1][next], rings[i + 1][s],
                        r, g, b, localAlpha);
            }
        }
        return wrote;
    }

    /**
     * Ribbons radiate from an inner radius of about 0.45 to about 1.55 in the basis right/up
     * plane. Their outer ends lead by 0.25 rad, and the whole pattern turns with age.
     */
    private static boolean auraBurst(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Basis basis, float live, double age, boolean mastered, double scale) {
        boolean wrote = false;
        int ribbons = mastered ? 10 : 7;
        for (int i = 0; i < ribbons; i++) {
            double a = Math.PI * 2.0D * i / ribbons + age * 0.0024D;
            double r0 = (0.45D + Math.sin(age * 0.006D + i) * 0.08D) * scale;
            double r1 = (1.55D + i * 0.035D) * scale;
            Vec3 p0 = center.add(basis.right.scale(Math.cos(a) * r0)).add(basis.up.scale(Math.sin(a) * r0));
            Vec3 p1 = center.add(basis.right.scale(Math.cos(a + 0.25D) * r1)).add(basis.up.scale(Math.sin(a + 0.25D) * r1));
            wrote |= beam(buffer, matrix, cam, p0, p1, 0.035D * scale, 255, 20, 235, live * 0.25F);
        }
        return wrote;
    }

    /**
     * A claw point: two stacked discs (a pale halo and a dark core) with two triangles reaching
     * past the tip along forward.
     */
    private static boolean renderClawTip(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 tip, Basis basis, double size, float alpha, double age, long seed) {
        Vec3 forward = basis.forward;
        Vec3 right = basis.right;
        Vec3 up = basis.up;
        Vec3 center = tip.subtract(forward.scale(size * 0.24D));
        boolean wrote = orb(buffer, matrix, cam, center, right, up, size * 0.78D, 244, 194, 255, alpha * 0.28F, 14);
        wrote |= orb(buffer, matrix, cam, center, right, up, size * 0.52D, 34, 0, 52, alpha * 0.95F, 14);
        wrote |= tri(buffer, matrix, cam, tip.add(forward.scale(size * 0.60D)), center.add(right.scale(size * 0.22D)), center.subtract(right.scale(size * 0.22D)), 34, 0, 52, alpha * 0.95F);
        wrote |= tri(buffer, matrix, cam, tip.add(forward.scale(size * 0.76D)), center.add(right.scale(size * 0.10D)), center.subtract(right.scale(size * 0.10D)), 244, 194, 255, alpha * 0.26F);
        return wrote;
    }

    /**
     * Three nested boxes around the same centre: a purple shell, a dark core, and a faint inner
     * box.
     */
    private static boolean renderPalmBlock(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center,
                                           Basis basis, double length, double halfWidth,
                                           double halfHeight, float alpha) {
        boolean wrote = false;
        wrote |= orientedBox(buffer, matrix, cam, center, basis.forward, basis.right, basis.up,
                length * 0.56D, halfWidth * 1.12D, halfHeight * 1.12D, 118, 22, 156, alpha * 0.66F);
        wrote |= orientedBox(buffer, matrix, cam, center, basis.forward, basis.right, basis.up,
                length * 0.46D, halfWidth * 0.92D, halfHeight * 0.92D, 15, 0, 26, alpha * 0.98F);
        wrote |= orientedBox(buffer, matrix, cam, center, basis.forward, basis.right, basis.up,
                length * 0.24D, halfWidth * 0.44D, halfHeight * 0.44D, 68, 10, 104, alpha * 0.18F);
        return wrote;
    }

    /**
     * Axes are normalised and scaled to half extents. In each corner name pXYZ, the digits give
     * the sign along forward, right and up, with 0 for negative.
     */
    private static boolean orientedBox(BufferBuilder buffer, Matrix4f matrix, Vec3 cam,
                                       Vec3 center, Vec3 forward, Vec3 right, Vec3 up,
                                       double halfLength, double halfWidth, double halfHeight,
                                       int r, int g, int b, float alpha) {
        Vec3 f = forward.normalize().scale(halfLength);
        Vec3 ri = right.normalize().scale(halfWidth);
        Vec3 u = up.normalize().scale(halfHeight);
        Vec3 p000 = center.subtract(f).subtract(ri).subtract(u);
        Vec3 p001 = center.subtract(f).subtract(ri).add(u);
        Vec3 p010 = center.subtract(f).add(ri).subtract(u);
        Vec3 p011 = center.subtract(f).add(ri).add(u);
        Vec3 p100 = center.add(f).subtract(ri).subtract(u);
        Vec3 p101 = center.add(f).subtract(ri).add(u);
        Vec3 p110 = center.add(f).add(ri).subtract(u);
        Vec3 p111 = center.add(f).add(ri).add(u);
        boolean wrote = false;
        // Six faces, each shaded with a slightly different alpha.
        wrote |= quad(buffer, matrix, cam, p101, p111, p110, p100, r, g, b, alpha);
        wrote |= quad(buffer, matrix, cam, p001, p000, p010, p011, r, g, b, alpha * 0.92F);
        wrote |= quad(buffer, matrix, cam, p011, p111, p110, p010, r, g, b, alpha * 0.88F);
        wrote |= quad(buffer, matrix, cam, p001, p101, p100, p000, r, g, b, alpha * 0.88F);
        wrote |= quad(buffer, matrix, cam, p001, p011, p111, p101, r, g, b, alpha * 0.80F);
        wrote |= quad(buffer, matrix, cam, p000, p100, p110, p010, r, g, b, alpha * 0.80F);
        return wrote;
    }

    /**
     * A triangle fan disc in the right/up plane, cut into parts wedges around the centre.
     */
    private static boolean orb(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Vec3 right, Vec3 up, double radius, int r, int g, int b, float alpha, int parts) {
        boolean wrote = false;
        for (int i = 0; i < parts; i++) {
            double a0 = Math.PI * 2.0D * i / parts;
            double a1 = Math.PI * 2.0D * (i + 1) / parts;
            Vec3 p0 = center.add(right.scale(Math.cos(a0) * radius)).add(up.scale(Math.sin(a0) * radius));
            Vec3 p1 = center.add(right.scale(Math.cos(a1) * radius)).add(up.scale(Math.sin(a1) * radius));
            wrote |= tri(buffer, matrix, cam, center, p0, p1, r, g, b, alpha);
        }
        return wrote;
    }

    /**
     * A flat horizontal band in the XZ plane, from radius to radius + width, made of 64 quads.
     */
    private static boolean ring(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, double radius, double width, int r, int g, int b, float alpha) {
        boolean wrote = false;
        int parts = 64;
        for (int i = 0; i < parts; i++) {
            double a0 = Math.PI * 2.0D * i / parts;
            double a1 = Math.PI * 2.0D * (i + 1) / parts;
            Vec3 p0 = center.add(Math.cos(a0) * radius, 0.0D, Math.sin(a0) * radius);
            Vec3 p1 = center.add(Math.cos(a1) * radius, 0.0D, Math.sin(a1) * radius);
            Vec3 q1 = center.add(Math.cos(a1) * (radius + width), 0.0D, Math.sin(a1) * (radius + width));
            Vec3 q0 = center.add(Math.cos(a0) * (radius + width), 0.0D, Math.sin(a0) * (radius + width));
            wrote |= quad(buffer, matrix, cam, p0, p1, q1, q0, r, g, b, alpha);
        }
        return wrote;
    }

    /**
     * A quadratic Bezier evaluated by nested linear interpolation; it passes through a and c and
     * bends toward b.
     */
    private static Vec3 curve(Vec3 a, Vec3 b, Vec3 c, double t) {
        return a.lerp(b, t).lerp(b.lerp(c, t), t);
    }

    /**
     * A cubic Bezier by repeated interpolation, from a to d, shaped by b and c.
     */
    private static Vec3 cubic(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double t) {
        Vec3 ab = a.lerp(b, t);
        Vec3 bc = b.lerp(c, t);
        Vec3 cd = c.lerp(d, t);
        return ab.lerp(bc, t).lerp(bc.lerp(cd, t), t);
    }

    /**
     * The Bezier curve on five control points, by repeated interpolation: it starts at a, ends at
     * e, and is pulled toward b, c and d.
     */
    private static Vec3 quintic(Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 e, double t) {
        Vec3 ab = a.lerp(b, t);
        Vec3 bc = b.lerp(c, t);
        Vec3 cd = c.lerp(d, t);
        Vec3 de = d.lerp(e, t);
        Vec3 abc = ab.lerp(bc, t);
        Vec3 bcd = bc.lerp(cd, t);
        Vec3 cde = cd.lerp(de, t);
        return abc.lerp(bcd, t).lerp(bcd.lerp(cde, t), t);
    }

    /**
     * Orthonormal frame. The right hint has its forward component removed, and fallbacks cover a
     * zero forward or a hint parallel to it. Up is right × forward, turned to the side of the up
     * hint.
     */
    private static Basis basis(Vec3 forward, Vec3 rightHint, Vec3 upHint) {
        Vec3 f = forward.lengthSqr() < 0.001D ? new Vec3(0.0D, 0.0D, 1.0D) : forward.normalize();
        Vec3 r = rightHint.subtract(f.scale(rightHint.dot(f)));
        if (r.lengthSqr() < 0.001D) {
            // When forward is within about 23° of vertical, world X replaces world up, so the
            // cross product does not vanish.
            Vec3 worldUp = Math.abs(f.y) > 0.92D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
            r = f.cross(worldUp);
        }
        if (r.lengthSqr() < 0.001D) r = new Vec3(1.0D, 0.0D, 0.0D);
        r = r.normalize();
        Vec3 u = r.cross(f);
        // The cross product may point away from the caller's up hint; flipping it keeps up on the
        // hinted side.
        if (u.dot(upHint) < 0.0D) u = u.scale(-1.0D);
        if (u.lengthSqr() < 0.001D) u = upHint;
        if (u.lengthSqr() < 0.001D) u = new Vec3(0.0D, 1.0D, 0.0D);
        return new Basis(f, r, u.normalize());
    }

    /**
     * A flat quad from start to end, turned to face the camera, with half-width width on each side
     * of the line.
     */
    private static boolean beam(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 start,
                                Vec3 end, double width, int r, int g, int b, float alpha) {
        Vec3 dir = end.subtract(start);
        if (dir.lengthSqr() < 0.0001D) {
            return false;
        }

        Vec3 mid = start.add(end).scale(0.5D);
        double camDistance = Math.sqrt(mid.distanceToSqr(cam));

        // Skip beams that are very close to the camera.
        if (camDistance < 1.10D) {
            return false;
        }

        // Near the camera, fade and narrow the beam.
        if (camDistance < 4.75D) {
            // Between 1.10 and 4.75 from the camera, alpha falls with the square of nearness and
            // width shrinks to as little as 34%. At distance 2.925, nearness is 0.5, giving alpha
            // × 0.25 and width × 0.67.
            float near = (float) Mth.clamp((camDistance - 1.10D) / 3.65D, 0.0D, 1.0D);
            alpha *= near * near;
            width *= 0.34D + near * 0.66D;
        }

        Vec3 toCam = cam.subtract(mid);
        // Perpendicular to both the beam and the view direction, so the quad lies edge-on to
        // neither.
        Vec3 side = dir.cross(toCam);
        if (side.lengthSqr() < 0.0001D) side = dir.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 0.0001D) side = new Vec3(1.0D, 0.0D, 0.0D);
        side = side.normalize().scale(width);
        return quad(buffer, matrix, cam, start.add(side), end.add(side), end.subtract(side), start.subtract(side), r, g, b, alpha);
    }

    /**
     * Splits the quad into triangles a-b-c and a-c-d. An alpha that rounds below 1/255 writes
     * nothing and returns false, which keeps render from building an empty buffer.
     */
    private static boolean quad(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int r, int g, int blue, float alpha) {
        int intAlpha = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        if (intAlpha <= 0) {
            return false;
        }
        vertex(buffer, matrix, cam, a, r, g, blue, intAlpha);
        vertex(buffer, matrix, cam, b, r, g, blue, intAlpha);
        vertex(buffer, matrix, cam, c, r, g, blue, intAlpha);
        vertex(buffer, matrix, cam, a, r, g, blue, intAlpha);
        vertex(buffer, matrix, cam, c, r, g, blue, intAlpha);
        vertex(buffer, matrix, cam, d, r, g, blue, intAlpha);
        return true;
    }

    /**
     * One triangle, skipped under the same alpha rule as quad.
     */
    private static boolean tri(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, int r, int g, int blue, float alpha) {
        int intAlpha = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        if (intAlpha <= 0) {
            return false;
        }
        vertex(buffer, matrix, cam, a, r, g, blue, intAlpha);
        vertex(buffer, matrix, cam, b, r, g, blue, intAlpha);
        vertex(buffer, matrix, cam, c, r, g, blue, intAlpha);
        return true;
    }

    /**
     * Positions are made camera-relative in double precision before the cast to float, so large
     * world coordinates do not lose detail.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 p, int r, int g, int b, int alpha) {
        buffer.addVertex(matrix, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(Mth.clamp(r, 0, 255), Mth.clamp(g, 0, 255), Mth.clamp(b, 0, 255), alpha);
    }

    /**
     * Smoothstep: 3v² − 2v³ after clamping, with zero slope at both ends. 0.25 maps to 0.15625 and
     * 0.5 to 0.5.
     */
    private static float smooth(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Mixes the seed and index into 64 bits, keeps 24 bits, and divides by 2^24 − 1 to return a
     * value in 0..1. The same seed and index always give the same value.
     */
    private static float hash(long seed, long index) {
        long x = seed + index * -7046029254386353131L;
        x ^= x >>> 30;
        x *= -4658895280553007687L;
        x ^= x >>> 27;
        x *= -7723592293110705685L;
        x ^= x >>> 31;
        return (x >>> 40 & 0xFFFFFFL) / 16777215.0F;
    }

    /**
     * Three axis vectors. basis() returns unit orthogonal ones, but the record checks nothing, and
     * renderArmHand builds one from vectors that need not be orthogonal.
     */
    private record Basis(Vec3 forward, Vec3 right, Vec3 up) {
    }
}
