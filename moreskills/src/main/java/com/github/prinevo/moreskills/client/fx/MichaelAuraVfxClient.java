/*
 * Client-side movement trail: network payloads create, refresh or stop per-caster aura records,
 * and each client tick advances those records so that a moving caster leaves short-lived motes in
 * one shared list. play updates the aura map. tick ages auras and motes and trims both collections
 * to fixed caps. render draws every live mote in a single additive triangle batch after particles.
 * Nothing shows until init has registered the two listeners, and play calls it on demand.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.net.msg.MichaelAuraVfxPayload;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Aura trail: soft world-space motes spawned behind the caster as they move.
 * Each mote is fixed in world space and slowly drifts away — nothing orbits the body or follows the player.
 */
public final class MichaelAuraVfxClient {
    /**
     * Keyed by caster entity id, or by a negative counter value for casterless payloads. Insertion
     * order lets play evict the oldest-created aura, and a refresh does not move its entry.
     */
    private static final Map<Integer, Aura> ACTIVE = new LinkedHashMap<>();
    /**
     * Motes are appended, so index 0 always holds the oldest one, which is what the cap in tick
     * removes first.
     */
    private static final List<TrailMote> TRAILS = new ArrayList<>();
    private static boolean initialized;
    /**
     * Pre-decremented from zero, so casterless keys run -1, -2 and so on, and no two of them
     * repeat.
     */
    private static int casterlessKey;

    private MichaelAuraVfxClient() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        // The bus infers each listener's event type from the method reference's parameter,
        // ClientTickEvent.Post for tick and RenderLevelStageEvent for render.
        NeoForge.EVENT_BUS.addListener(MichaelAuraVfxClient::tick);
        NeoForge.EVENT_BUS.addListener(MichaelAuraVfxClient::render);
    }

    public static void play(MichaelAuraVfxPayload payload) {
        init();
        // A payload without a caster (-1) gets a fresh negative key from a running counter, so it
        // gets its own slot instead of refreshing an existing aura.
        int key = payload.casterId() == -1 ? --casterlessKey : payload.casterId();
        // A non-positive duration is a stop request. Motes that aura already spawned stay in
        // TRAILS until they expire.
        if (payload.duration() <= 0) {
            ACTIVE.remove(key);
            return;
        }
        // Refreshing keeps the last position and heading, so an ongoing trail avoids the silent
        // first tick a new Aura spends recording its position.
        Aura aura = ACTIVE.get(key);
        if (aura == null) {
            ACTIVE.put(key, new Aura(payload));
        } else {
            aura.refresh(payload);
        }
        while (ACTIVE.size() > 48) {
            ACTIVE.remove(ACTIVE.keySet().iterator().next());
        }
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level, for example after leaving a world, all state is dropped so nothing
        // carries over.
        if (mc.level == null) {
            ACTIVE.clear();
            TRAILS.clear();
            return;
        }
        for (Iterator<Map.Entry<Integer, Aura>> it = ACTIVE.entrySet().iterator(); it.hasNext();) {
            Aura aura = it.next().getValue();
            // Age rises before the death check, so an aura with duration 20 is removed on the tick
            // its age reaches 29. Until then it keeps emitting, including the eight ticks past its
            // duration.
            aura.age++;
            if (aura.dead()) {
                it.remove();
            } else {
                aura.tick(mc);
            }
        }
        // TrailMote.tick moves the mote and returns true once it expires, so one pass both
        // advances and prunes.
        TRAILS.removeIf(TrailMote::tick);
        while (TRAILS.size() > 496) {
            TRAILS.remove(0);
        }
    }

    private static void render(RenderLevelStageEvent event) {
        // Drawing at this stage with depth testing on lets world geometry hide motes.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || TRAILS.isEmpty()) return;
        Vec3 cam = Draw.camera();
        Matrix4f m = event.getPoseStack().last().pose();
        // The partial tick smooths only fade and pulse between ticks. Positions are drawn as
        // stored.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        BufferBuilder buf = Draw.begin();
        // Stays false when every mote was invisible, so finish skips the draw.
        boolean wrote = false;
        for (TrailMote mote : TRAILS) {
            wrote |= mote.render(buf, m, cam, pt);
        }
        Draw.finish(buf, wrote);
    }

    private static final class Aura {
        private final int casterId;
        /**
         * Fixed for the aura's life; refresh does not replace it.
         */
        private final long seed;
        private Vec3 payloadWorld;
        /**
         * Null until the first tick, which only records a position. Later ticks emit along the
         * segment from here to the current position.
         */
        private Vec3 lastWorld;
        private Vec3 lastMotionDir = Vec3.ZERO;
        private float bodyHeight = 1.8f;
        private int duration;
        private int age;
        /**
         * Advances only on ticks that emit. It feeds tickSeed and the every-fourth-tick burst.
         */
        private int spawnClock;

        private Aura(MichaelAuraVfxPayload payload) {
            this.casterId = payload.casterId();
            this.payloadWorld = new Vec3(payload.x(), payload.y(), payload.z());
            this.lastWorld = null;
            // Floored at 12 ticks, so any positive duration still yields a visible trail.
            this.duration = Math.max(12, payload.duration());
            this.seed = payload.seed();
        }

        private void refresh(MichaelAuraVfxPayload payload) {
            this.payloadWorld = new Vec3(payload.x(), payload.y(), payload.z());
            this.duration = Math.max(12, payload.duration());
            this.age = 0;
        }

        private boolean dead() {
            return age > duration + 8;
        }

        private void tick(Minecraft mc) {
            // The caster is looked up every tick, so the trail follows it while it is loaded.
            // Otherwise the payload position stands, and motes appear only when a refresh moves
            // that position.
            Entity entity = casterId != -1 && mc.level != null ? mc.level.getEntity(casterId) : null;
            Vec3 current;
            if (entity instanceof LivingEntity living) {
                current = living.position();
                bodyHeight = Math.max(0.95f, living.getBbHeight());
            } else if (entity != null) {
                current = entity.position();
                bodyHeight = Math.max(0.95f, entity.getBbHeight());
            } else {
                current = payloadWorld;
                // Keeps any larger height measured earlier from the entity.
                bodyHeight = Math.max(1.2f, bodyHeight);
            }
            if (lastWorld == null) {
                lastWorld = current;
                return;
            }
            Vec3 delta = current.subtract(lastWorld);
            double horizontal = delta.horizontalDistance();
            double moved = delta.length();
            // Ticks with under 0.018 blocks of movement emit nothing but still move lastWorld, so
            // slow creeping never builds into a burst.
            if (moved < 0.018) {
                lastWorld = current;
                return;
            }
            // The heading is horizontal only. With almost no horizontal motion it reuses the
            // previous heading, or +Z if there never was one.
            Vec3 moveDir = horizontal > 0.006 ? new Vec3(delta.x, 0.0, delta.z).normalize()
                    : (lastMotionDir.lengthSqr() > 0.001 ? lastMotionDir : new Vec3(0.0, 0.0, 1.0));
            lastMotionDir = moveDir;
            // Trail emits only BEHIND the direction of travel (along -moveDir). Sparse, soft motes.
            Vec3 side = new Vec3(moveDir.z, 0.0, -moveDir.x).normalize();
            // Example: moving 0.2 blocks horizontally with no vertical change gives 0.52, so count
            // = ceil(3.2 + 2.08) = 6. The intensity clamp already limits count to 5 through 9.
            double intensity = Mth.clamp(horizontal * 2.6 + Math.abs(delta.y) * 0.75, 0.32, 1.35);
            int count = Mth.clamp((int) Math.ceil(3.2 + intensity * 4.0), 3, 10);
            // Because + binds tighter than ^, this is seed XOR (age * 92821 + spawnClock * 1013),
            // so each tick draws different values.
            long tickSeed = seed ^ age * 92821 + spawnClock * 1013;
            for (int i = 0; i < count; i++) {
                // Four values in [0, 1) from separate salts set each mote's spot, height, distance
                // back, side offset, size, life and drift.
                float h0 = Draw.hash(tickSeed, 1000 + i * 31);
                float h1 = Draw.hash(tickSeed, 2000 + i * 37);
                float h2 = Draw.hash(tickSeed, 3000 + i * 41);
                float h3 = Draw.hash(tickSeed, 4000 + i * 43);
                // Anchors spread over 10% to 92% of this tick's segment, so fast motion leaves a
                // line instead of a clump at the newest position.
                double trailLerp = 0.1 + h0 * 0.82;
                double bodyY = 0.12 + h1 * bodyHeight * 0.92;
                double back = 0.16 + h2 * (0.38 + intensity * 0.34);
                double sideOffset = (h3 - 0.5) * (0.42 + intensity * 0.22);
                Vec3 anchor = lastWorld.lerp(current, trailLerp);
                Vec3 pos = anchor.subtract(moveDir.scale(back)).add(side.scale(sideOffset)).add(0.0, bodyY, 0.0);
                Vec3 drift = moveDir.scale(-(0.006 + h2 * 0.02 + intensity * 0.006))
                        .add(side.scale((h3 - 0.5) * 0.010))
                        .add(0.0, 0.004 + h1 * 0.016, 0.0);
                // Small motes; a few slightly larger ones as anchors.
                float size = 0.016f + h2 * 0.034f + (i % 7 == 0 ? 0.030f + h1 * 0.034f : 0f);
                // Life runs from 28 to 53 ticks, plus 12 for every fifth mote.
                int life = 28 + (int) (h0 * 26) + (i % 5 == 0 ? 12 : 0);
                // Six fixed colours cycle by index. Palette 0 motes are also flagged big, which
                // adds a spark when drawn.
                int palette = i % 6;
                int r = palette == 0 ? 255 : palette == 1 ? 116 : palette == 2 ? 208 : palette == 3 ? 255 : palette == 4 ? 92 : 224;
                int g = palette == 0 ? 72 : palette == 1 ? 236 : palette == 2 ? 58 : palette == 3 ? 124 : palette == 4 ? 204 : 76;
                int b = palette == 3 ? 188 : 255;
                TRAILS.add(new TrailMote(pos, drift, size, life, r, g, b, tickSeed + i * 7919L, (i % 6) == 0));
            }
            // Every fourth moving tick, a couple of larger motes behind the caster that slowly drift away.
            if ((spawnClock++ & 3) == 0) {
                for (int i = 0; i < 2; i++) {
                    float h0 = Draw.hash(tickSeed, 7000 + i * 97);
                    float h1 = Draw.hash(tickSeed, 7100 + i * 101);
                    double bodyY = 0.2 + h0 * bodyHeight * 0.86;
                    Vec3 pos = current.subtract(moveDir.scale(0.32 + h1 * 0.72)).add(side.scale((h0 - 0.5) * 0.70)).add(0.0, bodyY, 0.0);
                    Vec3 drift = moveDir.scale(-(0.012 + h1 * 0.018)).add(0.0, 0.006 + h0 * 0.012, 0.0);
                    TRAILS.add(new TrailMote(pos, drift, 0.044f + h0 * 0.036f, 52 + (int) (h1 * 24), 255, h0 > 0.5f ? 82 : 232, 255, tickSeed ^ i * 311L, true));
                }
            }
            // The next segment starts where this one ended.
            lastWorld = current;
        }
    }

    private static final class TrailMote {
        private Vec3 pos;
        private final Vec3 drift;
        private final float size;
        private final int life;
        private final int r;
        private final int g;
        private final int b;
        private final long seed;
        private final boolean big;
        private int age;

        private TrailMote(Vec3 pos, Vec3 drift, float size, int life, int r, int g, int b, long seed, boolean big) {
            this.pos = pos;
            this.drift = drift;
            this.size = size;
            this.life = Math.max(12, life);
            this.r = r;
            this.g = g;
            this.b = b;
            this.seed = seed;
            this.big = big;
        }

        private boolean tick() {
            age++;
            // On top of the fixed drift, a vertical sine bob of at most 0.0018 blocks is added.
            // Its phase comes from the mote's seed, so motes don't bob in step.
            pos = pos.add(drift).add(0.0, Math.sin((age + Draw.hash(seed, 55) * 30.0) * 0.12) * 0.0018, 0.0);
            return age >= life;
        }

        private boolean render(BufferBuilder buf, Matrix4f m, Vec3 cam, float pt) {
            float t = age + pt;
            float born = Draw.smooth(Math.min(1f, t / 5f));
            // Fade holds at 1 until 48% of life, then falls to 0 at life. For life 40 it starts at
            // t = 19.2 and ends at t = 40.
            float fade = 1f - Draw.smooth(Math.max(0f, (t - life * 0.48f) / Math.max(1f, life * 0.52f)));
            // Pulse swings between 0.44 and 1.0, with a speed and phase taken from the mote's
            // seed.
            float pulse = 0.72f + 0.28f * Mth.sin((age + pt) * (0.18f + Draw.hash(seed, 91) * 0.12f) + Draw.hash(seed, 92) * 6.2831855f);
            float alpha = born * fade * pulse * (big ? 0.66f : 0.50f);
            // Returning false lets render skip the draw call when every mote is invisible.
            if (alpha <= 0.001f) return false;
            Vec3 c = Draw.rel(pos, cam);
            if (big) {
                boolean softWrote = Draw.star(buf, m, c, size * (1.15f + pulse * 0.25f), r, g, b, alpha);
                softWrote |= Draw.spark(buf, m, c.add(0.0, size * 0.12, 0.0), size * 0.62f, 255, 232, 255, alpha * 0.36f);
                return softWrote;
            }
            return Draw.star(buf, m, c, size * (0.88f + pulse * 0.18f), r, g, b, alpha);
        }
    }

    /**
     * Helpers that set and restore blend state and write coloured triangles into one shared
     * buffer.
     */
    private static final class Draw {
        public static BufferBuilder begin() {
            RenderSystem.enableBlend();
            // Additive blending brightens whatever lies behind. Depth writes are off so
            // overlapping motes don't hide each other, and culling is off so both faces show.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            return Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        }

        public static void finish(BufferBuilder buf, boolean wrote) {
            if (wrote) {
                try {
                    // An IllegalStateException from building or drawing is dropped, so the state
                    // restore below still runs.
                    BufferUploader.drawWithShader(buf.buildOrThrow());
                } catch (IllegalStateException ignored) {
                }
            }
            // Undoes begin's changes, so begin and finish must be called as a pair.
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }

        public static Vec3 camera() {
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            return camera.getPosition();
        }

        public static Vec3 rel(Vec3 p, Vec3 cam) {
            return p.subtract(cam);
        }

        public static float smooth(float x) {
            x = Mth.clamp(x, 0f, 1f);
            // Smoothstep 3x² − 2x³: 0.5 maps to 0.5 and 0.25 to 0.15625.
            return x * x * (3f - 2f * x);
        }

        public static float hash(long seed, int salt) {
            // Mixes seed and salt through xor-shift and multiply rounds, then keeps the low 24
            // bits over 2^24. Equal inputs give an equal result in [0, 1).
            long x = seed + salt * -7046029254386353131L;
            x ^= x >>> 30;
            x *= -4658895280553007687L;
            x ^= x >>> 27;
            x *= -7723592293110705685L;
            x ^= x >>> 31;
            return (x & 0xffffff) / (float) 0x1000000;
        }

        /**
         * A four-pointed shape in the world XY plane, not turned toward the camera. Each point
         * joins a tip at ±size, a narrow base vertex and a vertex pushed size × 0.32 along +Z. Two
         * inner triangles at 30% alpha fill the centre.
         */
        public static boolean star(BufferBuilder buf, Matrix4f m, Vec3 center, float size, int r, int g, int b, float alpha) {
            if (alpha <= 0.001f) return false;
            Vec3 right = new Vec3(size, 0, 0);
            Vec3 up = new Vec3(0, size, 0);
            Vec3 f = new Vec3(0, 0, size * 0.32);
            tri(buf, m, center.add(up), center.add(right.scale(0.18)), center.add(f), r, g, b, alpha);
            tri(buf, m, center.add(right), center.add(up.scale(-0.18)), center.add(f), r, g, b, alpha);
            tri(buf, m, center.add(up.scale(-1)), center.add(right.scale(-0.18)), center.add(f), r, g, b, alpha);
            tri(buf, m, center.add(right.scale(-1)), center.add(up.scale(0.18)), center.add(f), r, g, b, alpha);
            tri(buf, m, center.add(up.scale(0.38)), center.add(right.scale(0.38)), center.add(up.scale(-0.38)), r, g, b, alpha * 0.30f);
            tri(buf, m, center.add(up.scale(-0.38)), center.add(right.scale(-0.38)), center.add(up.scale(0.38)), r, g, b, alpha * 0.30f);
            return true;
        }

        /**
         * Two triangles in the XY plane point up and down from the centre, the lower one at 66%
         * alpha.
         */
        public static boolean spark(BufferBuilder buf, Matrix4f m, Vec3 center, float size, int r, int g, int b, float alpha) {
            if (alpha <= 0.001f) return false;
            Vec3 up = new Vec3(0, size, 0);
            Vec3 right = new Vec3(size, 0, 0);
            tri(buf, m, center.add(up), center.add(right.scale(0.32)), center.add(right.scale(-0.32)), r, g, b, alpha);
            tri(buf, m, center.add(up.scale(-1)), center.add(right.scale(-0.32)), center.add(right.scale(0.32)), r, g, b, alpha * 0.66f);
            return true;
        }

        public static void tri(BufferBuilder buf, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, int r, int g, int bl, float alpha) {
            // Alpha becomes a 0–255 value, and a triangle that rounds to zero writes no vertices.
            // Colours are clamped, and every vertex goes through the pose matrix.
            int aa = Mth.clamp((int) (alpha * 255f), 0, 255);
            if (aa <= 0) return;
            buf.addVertex(m, (float) a.x, (float) a.y, (float) a.z).setColor(Mth.clamp(r, 0, 255), Mth.clamp(g, 0, 255), Mth.clamp(bl, 0, 255), aa);
            buf.addVertex(m, (float) b.x, (float) b.y, (float) b.z).setColor(Mth.clamp(r, 0, 255), Mth.clamp(g, 0, 255), Mth.clamp(bl, 0, 255), aa);
            buf.addVertex(m, (float) c.x, (float) c.y, (float) c.z).setColor(Mth.clamp(r, 0, 255), Mth.clamp(g, 0, 255), Mth.clamp(bl, 0, 255), aa);
        }
    }
}
