/*
 * Client-side renderer for the meteor skill's visual effects, which arrive as payloads. play
 * queues an Effect. A post-tick listener ages effects and expires them. A level-render listener
 * draws every live effect into one shared triangle buffer after translucent blocks. The effects
 * share the static ACTIVE list, and each takes its whole look from its payload fields, its age and
 * seeded hash values, so the layout stays the same from frame to frame. Type 2 draws an impact,
 * small or big by power; type 1 draws a meteor scene with star sky, portals and a falling star;
 * any other type draws a lighter sky and portals scaled by charge. VfxDraw sets up the render
 * state and holds geometry helpers that all end in camera-relative triangles.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.net.msg.MichaelShifuruMeteorVfxPayload;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public final class MichaelShifuruMeteorVfxClient {
    /**
     * Live effects, read by render and changed by play and tick. A CopyOnWriteArrayList iterates
     * over a snapshot, so tick can remove entries inside its for-each loop without a
     * ConcurrentModificationException.
     */
    private static final List<Effect> ACTIVE = new CopyOnWriteArrayList<>();
    /**
     * Guards init so the two listeners are registered once. play calls init on every payload, so
     * without the flag each payload would register the listeners again, and effects would age and
     * draw several times per tick.
     */
    private static boolean initialized;

    private MichaelShifuruMeteorVfxClient() {}

    /**
     * The first call sets the flag and subscribes tick and render to the NeoForge event bus; every
     * later call returns at once.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(MichaelShifuruMeteorVfxClient::tick);
        NeoForge.EVENT_BUS.addListener(MichaelShifuruMeteorVfxClient::render);
    }

    /**
     * Handles an incoming payload. For vfxType 0, any existing type-0 effect from the same caster
     * is removed first, so a caster has at most one such effect at a time, while other types
     * stack. After the add, the list is trimmed from the front down to 128 entries, so the oldest
     * effects are dropped first.
     */
    public static void play(MichaelShifuruMeteorVfxPayload payload) {
        init();
        if (payload.vfxType() == 0) {
            ACTIVE.removeIf(effect -> effect.type == 0
                    && effect.casterId == payload.casterId());
        }
        ACTIVE.add(new Effect(payload));
        while (ACTIVE.size() > 128) ACTIVE.remove(0);
    }

    /**
     * Runs once per client tick, after the game tick. With no level loaded, all effects are
     * cleared. Otherwise each effect's age goes up by one, and the effect is removed once age
     * exceeds life: an effect with life 180 is still drawn at age 180 and is gone on the tick its
     * age becomes 181.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            ACTIVE.clear();
            return;
        }
        for (Effect effect : ACTIVE) {
            effect.age++;
            // remove(Object) finds this exact effect by identity, because Effect does not override
            // equals; the loop keeps walking the snapshot after the removal.
            if (effect.age > effect.life) ACTIVE.remove(effect);
        }
    }

    /**
     * Draws only at the AFTER_TRANSLUCENT_BLOCKS stage, so effects blend over translucent terrain
     * that is already rendered. All effects share one buffer that VfxDraw.begin opens and finish
     * draws once. Each effect reports whether it wrote a vertex, and the OR of those reports
     * decides whether anything is uploaded.
     */
    private static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        // Returning here skips the render-state changes in begin and finish when there is nothing
        // to draw.
        if (mc.level == null || ACTIVE.isEmpty()) return;

        // Effect positions are made camera-relative against this point. Coordinates that the sky
        // layers build directly are therefore already camera-relative and move with the viewer.
        Vec3 cam = VfxDraw.camera();
        Matrix4f matrix = event.getPoseStack().last().pose();
        // Sub-tick fraction: every animation uses age plus this value as its time, so motion is
        // smooth between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        BufferBuilder buffer = VfxDraw.begin();
        boolean wrote = false;
        // Uses |= rather than || so every effect still renders after an earlier one has written.
        for (Effect effect : ACTIVE) wrote |= effect.render(buffer, matrix, cam, partial);
        VfxDraw.finish(buffer, wrote);
    }

    /**
     * Returns the brightest current flash among small impacts (type 2 with power at most 0.5), or
     * 0 when there are none. The flash rises as smooth(t/3) and is full at t = 3. It holds until t
     * = 8, then falls over 16 ticks to zero at t = 24. At t = 16 the fall factor is 1 -
     * smooth(0.5) = 0.5.
     */
    private static float impactGlow(float partial) {
        float max = 0f;
        for (Effect effect : ACTIVE) {
            if (effect.type != 2) {
                continue;
            }
            if (effect.power > 0.5f) continue; // 大技着弾時は空の光を描画しない
            float t = effect.age + partial;
            float flash = VfxDraw.smooth(Math.min(1f, t / 3f))
                    * (1f - VfxDraw.smooth(Mth.clamp((t - 8f) / 16f, 0f, 1f)));
            max = Math.max(max, flash);
        }
        return max;
    }

    /**
     * One active effect built from a payload. Every field except age is fixed at construction, and
     * only tick advances age. Each draw uses age + partial as its time t, so what is drawn depends
     * only on t, the payload fields and seed.
     */
    private static final class Effect {
        private final byte type;
        private final int casterId;
        /**
         * World point where impacts are centred and toward which portals face. sky is the second
         * point, and ground minus sky gives the forward direction for the non-impact scenes.
         */
        private final Vec3 ground;
        private final Vec3 sky;
        private final float radius;
        /**
         * Used in two ways: above 0.5 it selects the big variants of types 1 and 2, and for other
         * types it is divided by 200 as a charge level.
         */
        private final float power;
        private final int life;
        /**
         * Feeds every VfxDraw.hash call for this effect, so two effects with equal seeds get
         * identical layouts.
         */
        private final long seed;
        private int age;

        private Effect(MichaelShifuruMeteorVfxPayload payload) {
            this.type = payload.vfxType();
            this.casterId = payload.casterId();
            this.ground = new Vec3(payload.x(), payload.y(), payload.z());
            this.sky = new Vec3(payload.x2(), payload.y2(), payload.z2());
            this.radius = payload.radius();
            this.power = payload.power();
            // Default lifetime in ticks: 1500 for type 1; 460 or 180 for type 2, depending on
            // whether power exceeds 0.5; 260 for any other type. The payload duration can only
            // lengthen it: type 2 with power 0.3 and duration 100 gets max(180, 100) = 180, while
            // duration 400 gives 400.
            int defaultLife = type == 1 ? 1500
                    : type == 2 ? (power > 0.5f ? 460 : 180)
                    : 260;
            this.life = Math.max(defaultLife, payload.duration());
            this.seed = payload.seed();
        }

        /**
         * Returns whether any vertex was written. Alpha is a fade-in over the first 22 ticks times
         * a fade-out over the last 90 ticks of life. For life 260 at t = 200, (260 - 200) / 90 =
         * 0.667, which smooths to about 0.741. At or below 0.002 nothing is drawn.
         */
        private boolean render(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, float partial) {
            float t = age + partial;
            float appear = VfxDraw.smooth(Math.min(1f, t / 22f));
            float fade = VfxDraw.smooth(Math.min(1f, (life - t) / 90f));
            float alpha = appear * fade;
            if (alpha <= 0.002f) return false;

            Vec3 groundRel = VfxDraw.rel(ground, cam);
            Vec3 skyRel = VfxDraw.rel(sky, cam);
            // Direction from the sky point to the ground point. If the two points coincide it
            // falls back to straight down, so basis still gets a usable vector.
            Vec3 forward = groundRel.subtract(skyRel);
            if (forward.lengthSqr() < 0.001) forward = new Vec3(0, -1, 0);
            Basis basis = VfxDraw.basis(forward.normalize());
            boolean impact = type == 2;
            boolean meteor = type == 1;
            boolean big = power > 0.5f;

            // Impacts ignore the sky-to-ground direction and use a world-up basis, so their beams,
            // helices and disk stacks rise vertically from ground. For (0,1,0), VfxDraw.basis
            // gives right = (0,0,-1) and up = (1,0,0).
            if (impact) {
                return renderImpact(buffer, matrix, groundRel, VfxDraw.basis(new Vec3(0, 1, 0)), t, alpha, big);
            }

            boolean wrote = false;
            // The sky layers are drawn for meteors and for other non-impact types, sized by the
            // meteor and big flags. Portals follow, and only meteors also get the falling star.
            wrote |= renderStarDome(buffer, matrix, t, alpha, meteor, big);
            wrote |= renderHighAuraStardust(buffer, matrix, t, alpha, meteor, big);
            wrote |= renderWishShowers(buffer, matrix, t, alpha, meteor, big);
            if (meteor) {
                wrote |= renderPortalWall(buffer, matrix, skyRel, groundRel, basis, t, alpha, big, true);
                wrote |= renderMainPortal(buffer, matrix, skyRel, groundRel, basis, t, alpha, big, true);
                wrote |= renderPhainonStarPreview(buffer, matrix, skyRel, groundRel, basis, t, alpha, big);
            } else {
                // For non-meteor types, power is a charge level that saturates at 200. Power 150
                // gives smooth(0.75) ≈ 0.844: that passes 0.75, switches the portals to their
                // larger sizes, and scales the main portal alpha by 0.55 + 0.844 * 0.55 ≈ 1.01.
                // Power 100 gives 0.5: small portals with an alpha factor of 0.825.
                float charge = VfxDraw.smooth(Math.min(1f, power / 200f));
                wrote |= renderPortalWall(buffer, matrix, skyRel, groundRel, basis, t, alpha, charge > 0.75f, false);
                wrote |= renderMainPortal(buffer, matrix, skyRel, groundRel, basis, t, alpha * (0.55f + charge * 0.55f),
                        charge > 0.75f, false);
            }
            return wrote;
        }

        /**
         * Dark overlay above the viewer: eight stacked horizontal squares centred on the camera,
         * each 8% wider and 0.14 higher than the last, with alpha falling from 0.18 to 0.096 times
         * night. A positive impactGlow adds two larger purple squares on top, scaled by that glow.
         */
        private boolean renderBlackSky(BufferBuilder buffer, Matrix4f matrix, float t, float alpha,
                                       boolean meteor, boolean big, float impactGlow) {
            boolean wrote = false;
            float night = alpha * (meteor ? 0.46f : 0.30f);
            double size = meteor ? 1680.0 : 1240.0;
            double y = meteor ? 420.0 : 320.0;
            for (int layer = 0; layer < 8; layer++) {
                double s = size * (1.0 + layer * 0.08);
                double yy = y + layer * 0.14;
                VfxDraw.face(buffer, matrix,
                        new Vec3(-s, yy, -s), new Vec3(s, yy, -s), new Vec3(s, yy, s), new Vec3(-s, yy, s),
                        2, 3, 10, night * (0.18f - layer * 0.012f));
                wrote = true;
            }
            // Impactの瞬間だけ、黒空が九賢者の紫へ一度だけ変色する。
            if (impactGlow > 0.001f) {
                float glow = impactGlow * alpha * 0.42f;
                double s = 1750.0;
                double yy = y + 1.20;
                VfxDraw.face(buffer, matrix, new Vec3(-s, yy, -s), new Vec3(s, yy, -s), new Vec3(s, yy, s), new Vec3(-s, yy, s), 104, 32, 160, glow);
                VfxDraw.face(buffer, matrix, new Vec3(-s * 0.92, yy + 0.06, -s * 0.92), new Vec3(s * 0.92, yy + 0.06, -s * 0.92), new Vec3(s * 0.92, yy + 0.06, s * 0.92), new Vec3(-s * 0.92, yy + 0.06, s * 0.92), 176, 96, 255, glow * 0.58f);
                wrote = true;
            }
            return wrote;
        }

        /**
         * Star field of count stars spread over a square of side spread around the camera, between
         * 126 and 272 above it. Each star draws three hashes from separate salt ranges, giving
         * independent x, z and height/size values. Twinkle runs from 0.18 to 1.0 at a per-star
         * rate, and hue drifts slowly with t through the rgb palette.
         */
        private boolean renderStarDome(BufferBuilder buffer, Matrix4f matrix, float t, float alpha,
                                       boolean meteor, boolean big) {
            boolean wrote = false;
            int count = meteor ? (big ? 2800 : 2200) : 1100;
            double spread = meteor ? 1240.0 : 900.0;
            for (int i = 0; i < count; i++) {
                float h0 = VfxDraw.hash(seed, 100_000 + i * 13);
                float h1 = VfxDraw.hash(seed, 110_000 + i * 17);
                float h2 = VfxDraw.hash(seed, 120_000 + i * 19);
                double x = (h0 - 0.5) * spread;
                double z = (h1 - 0.5) * spread;
                // 星空を天井へ寄せる。
                double y = 126.0 + h2 * 146.0;
                float twinkle = 0.18f + 0.82f * (0.5f + 0.5f * Mth.sin(t * (0.102f + h0 * 0.21f) + i * 0.61f));
                float hue = h0 + t * 0.0075f + h2 * 0.22f;
                int r = VfxDraw.rgbR(hue), g = VfxDraw.rgbG(hue), b = VfxDraw.rgbB(hue);
                float size = 0.055f + h2 * (meteor ? 0.44f : 0.22f);
                // Every 37th star, index 0 included, is 3.8 times larger, and every 59th also gets
                // a bigStar overlay, so index 0 gets both.
                if (i % 37 == 0) size *= 3.8f;
                wrote |= VfxDraw.star(buffer, matrix, new Vec3(x, y, z), size, r, g, b,
                        alpha * twinkle * (meteor ? 1.14f : 0.86f));
                if (i % 59 == 0) wrote |= VfxDraw.bigStar(buffer, matrix, new Vec3(x, y, z), size * 2.2f, 255, 248, 255, alpha * twinkle * 0.34f);
            }
            return wrote;
        }

        private boolean renderHighAuraStardust(BufferBuilder buffer, Matrix4f matrix, float t, float alpha,
                                               boolean meteor, boolean big) {
        	// 大きめの星を、上空密度の高いオーラとして散らす。
        	boolean wrote = false;
        	int count = meteor ? (big ? 680 : 540) : 270;
        	double spread = meteor ? 1120.0 : 790.0;
        	for (int i = 0; i < count; i++) {
        		float h0 = VfxDraw.hash(seed, 121_000 + i * 29);
        		float h1 = VfxDraw.hash(seed, 122_000 + i * 31);
        		float h2 = VfxDraw.hash(seed, 123_000 + i * 37);
        		double x = (h0 - 0.5) * spread;
        		double z = (h1 - 0.5) * spread;
        		double y = 180.0 + h2 * 150.0;
        		// pulse scales both size and alpha, from 0.16 to 1.0, so each glowing star shrinks
        		// as it dims.
        		float pulse = 0.16f + 0.84f * (0.5f + 0.5f * Mth.sin(t * (0.144f + h2 * 0.21f) + i * 1.77f));
        		float size = 0.95f + h2 * (meteor ? 4.1f : 2.2f);
        		float hue = h0 * 1.2f + t * 0.0105f;
        		int r = VfxDraw.rgbR(hue), g = VfxDraw.rgbG(hue), b = VfxDraw.rgbB(hue);
        		Vec3 p = new Vec3(x, y, z);
        		wrote |= VfxDraw.bigStar(buffer, matrix, p, size * pulse, r, g, b, alpha * pulse * (meteor ? 0.92f : 0.56f));
        		// Every 7th aura star gets a small white star just above it, offset by 0.18 of its
        		// unpulsed size.
        		if (i % 7 == 0) {
        			wrote |= VfxDraw.star(buffer, matrix, p.add(0, size * 0.18, 0), size * 0.5f,
        					255, 248, 255, alpha * pulse * 0.38f);
        		}
        	}
        	return wrote;
        }

        /**
         * Shooting-star streaks. Each streak repeats on its own cycle of 150 to 240 ticks, offset
         * by h0, with local time advancing 3 per tick. A streak shows only while local is below
         * 112, fading in over the first 18 and out over the last 28. With cycle 200 and h0 = 0.5,
         * at t = 10 local = (30 + 100) mod 200 = 130, so the streak is skipped this frame.
         */
        private boolean renderWishShowers(BufferBuilder buffer, Matrix4f matrix, float t, float alpha, boolean meteor,
                                          boolean big) {
            boolean wrote = false;
            int count = meteor ? (big ? 280 : 210) : 100;
            for (int i = 0; i < count; i++) {
                float h0 = VfxDraw.hash(seed, 130_000 + i * 31);
                float h1 = VfxDraw.hash(seed, 140_000 + i * 37);
                float h2 = VfxDraw.hash(seed, 150_000 + i * 41);
                float cycle = 150f + h2 * 90f;
                float local = (t * 3f + h0 * cycle) % cycle;
                if (local > 112f) continue;
                float p = VfxDraw.smooth(local / 112f);
                float live = alpha * VfxDraw.smooth(Math.min(1f, local / 18f)) * VfxDraw.smooth(Math.min(1f, (112f - local) / 28f));
                Vec3 start = new Vec3(-470.0 + h0 * 940.0, 106.0 + h2 * 68.0, -380.0 + h1 * 760.0);
                Vec3 end = start.add(140.0 + h1 * 220.0, -12.0 - h2 * 16.0, 92.0 + h0 * 150.0);
                // The head moves from start to end along smoothed progress. The tail trails a
                // fixed 24 to 62 behind it along the travel direction, whatever the progress.
                Vec3 pos = start.lerp(end, p);
                Vec3 tail = pos.subtract(end.subtract(start).normalize().scale(24.0 + h2 * 38.0));
                float hue = h0 + t * 0.009f;
                int r = VfxDraw.rgbR(hue), g = VfxDraw.rgbG(hue), b = VfxDraw.rgbB(hue);
                wrote |= VfxDraw.ribbon(buffer, matrix, tail, pos, 0.034f + h2 * 0.066f, r, g, b, live * 1.04f);
                if (i % 3 == 0) wrote |= VfxDraw.bigStar(buffer, matrix, pos, 0.12f + h2 * 0.28f, 255, 242, 255, live * 0.82f);
            }
            return wrote;
        }

        /**
         * Field of small portals placed by portal(). Portal i waits i * 0.22 ticks (meteor) or i *
         * 0.30 ticks, then fades in over 24 ticks: for a meteor, portal 100 starts at t = 22 and
         * is full at t = 46. big only picks a charge of 1.0 or 0.72 for the radii.
         */
        private boolean renderPortalWall(BufferBuilder buffer, Matrix4f matrix, Vec3 sky, Vec3 target,
                                         Basis basis, float t, float alpha, boolean big, boolean meteor) {
            boolean wrote = false;
            int count = meteor ? (big ? 108 : 86) : 56;
            for (int i = 0; i < count; i++) {
                Portal portal = portal(sky, target, basis, i, t, meteor, false, big ? 1.0f : 0.72f);
                float born = VfxDraw.smooth(Math.min(1f, (t - i * (meteor ? 0.22f : 0.30f)) / 24f));
                if (born <= 0.001f) continue;
                float live = alpha * born;
                wrote |= VfxDraw.lataibPortal(buffer, matrix, portal.pos, portal.normal, portal.side,
                        portal.up, portal.radius, seed, i, t, live);
            }
            return wrote;
        }

        /**
         * Single large portal under index 999, which lies outside the wall's index range (at most
         * 108), so its hashed detail differs from every wall portal. mainVoid stands on the left
         * of || and so is always evaluated, and the ring result is ORed in after it.
         */
        private boolean renderMainPortal(BufferBuilder buffer, Matrix4f matrix, Vec3 sky, Vec3 target,
                                         Basis basis, float t, float alpha, boolean big, boolean meteor) {
            Portal portal = portal(sky, target, basis, 999, t, meteor, true, big ? 1.0f : 0.78f);
            boolean wrote = VfxDraw.lataibPortal(buffer, matrix, portal.pos, portal.normal, portal.side, portal.up,
                    portal.radius, seed, 999, t, alpha);
            return VfxDraw.mainVoid(buffer, matrix, portal.pos, portal.normal, portal.side, portal.up,
                    portal.radius, seed, t, alpha, meteor) || wrote;
        }

        /**
         * Falling star. After a delay of 84 ticks (big) or 98, it travels for 120 ticks from 24
         * behind and 18 above the sky point to 10 past the ground point, trailing a tail of fixed
         * length. Before the delay local is 0, so live is 0 and every draw call returns false.
         */
        private boolean renderPhainonStarPreview(BufferBuilder buffer, Matrix4f matrix, Vec3 sky, Vec3 ground,
                                                 Basis basis, float t, float alpha, boolean big) {
            boolean wrote = false;
            float delay = big ? 84f : 98f;
            float local = Math.max(0f, t - delay);
            float p = VfxDraw.smooth(Math.min(1f, local / 120f));
            float live = alpha * VfxDraw.smooth(Math.min(1f, local / 36f));
            Vec3 start = sky.add(basis.forward.scale(-24.0)).add(basis.up.scale(18.0));
            Vec3 end = ground.add(basis.forward.scale(10.0));
            Vec3 pos = start.lerp(end, p);
            Vec3 dir = end.subtract(start).normalize();
            Vec3 tail = pos.subtract(dir.scale(big ? 180.0 : 136.0));
            wrote |= VfxDraw.ribbon(buffer, matrix, tail, pos, big ? 0.7f : 0.42f, 255, 160, 255, live * 0.88f);
            wrote |= VfxDraw.ribbon(buffer, matrix, tail.lerp(pos, 0.24), pos, big ? 0.26f : 0.16f, 142, 148, 255, live * 0.88f);
            wrote |= VfxDraw.bigStar(buffer, matrix, pos, big ? 9.4f : 7.2f, 255, 176, 255, live);
            return wrote;
        }

        /**
         * The small and big impacts are separate scenes. big means power above 0.5, the same test
         * that gives the longer 460-tick default life.
         */
        private boolean renderImpact(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Basis basis,
                                     float t, float alpha, boolean big) {
            if (!big) return renderSmallImpact(buffer, matrix, center, basis, t, alpha);
            return renderBigImpact(buffer, matrix, center, basis, t, alpha);
        }

        /**
         * A purple orb grows over 15 ticks from 0.32 to 3.37 times base, then fades from t = 55 to
         * t = 137. base is at least 10: radius 2 gives base 10 and a final orb of 33.7, while
         * radius 5 gives base 13.5.
         */
        private boolean renderSmallImpact(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Basis basis,
                                          float t, float alpha) {
            boolean wrote = false;
            float expand = VfxDraw.smooth(Math.min(1f, t / 15f));
            float fade = 1f - VfxDraw.smooth(Mth.clamp((t - 55f) / 82f, 0f, 1f));
            float live = alpha * fade;
            float base = Math.max(10f, radius * 2.7f);
            float orb = base * (0.32f + expand * 3.05f);
            Vec3 c = center.add(basis.forward.scale(0.75));

            // 紫の薄いレイヤーを重ねた球と、曲線シートの“霧の亀裂”を描く。
            wrote |= VfxDraw.orb(buffer, matrix, c, basis, orb, 255, 72, 245, live * 0.54f, 18);
            wrote |= VfxDraw.orb(buffer, matrix, c.add(basis.forward.scale(0.28)), basis, orb * 0.64f, 255, 210, 255, live * 0.40f, 14);
            wrote |= VfxDraw.orb(buffer, matrix, c.add(basis.forward.scale(0.55)), basis, orb * 0.32f, 255, 248, 255, live * 0.34f, 10);

            // Each sheet is a quadratic curve fanning out from the inner radius r0 to the outer
            // radius r1 at its own angle around forward. Its points oscillate with phase along
            // forward and along the tangent, so the sheets ripple over time.
            int sheets = 22;
            for (int i = 0; i < sheets; i++) {
                float h0 = VfxDraw.hash(seed, 700_000 + i * 17);
                float h1 = VfxDraw.hash(seed, 710_000 + i * 19);
                float h2 = VfxDraw.hash(seed, 720_000 + i * 23);
                float phase = t * (0.034f + h2 * 0.028f) + h0 * Mth.TWO_PI;
                double angle = h0 * Math.PI * 2.0;
                double sweep = 0.72 + h1 * 0.82;
                double r0 = orb * (0.28 + h2 * 0.36);
                double r1 = orb * (0.70 + h1 * 0.86);
                Vec3 radial = basis.right.scale(Math.cos(angle)).add(basis.up.scale(Math.sin(angle))).normalize();
                Vec3 tangent = basis.right.scale(-Math.sin(angle)).add(basis.up.scale(Math.cos(angle))).normalize();
                Vec3 p0 = c.add(radial.scale(r0)).add(basis.forward.scale(Math.sin(phase) * base * 0.28));
                Vec3 p1 = c.add(radial.scale((r0 + r1) * 0.5)).add(tangent.scale(Math.sin(phase + 1.2) * orb * 0.24)).add(basis.forward.scale(1.4 + Math.cos(phase * 0.8) * base * 0.38));
                Vec3 p2 = c.add(radial.scale(r1)).add(tangent.scale(Math.sin(phase + sweep) * orb * 0.34)).add(basis.forward.scale(2.4 + Math.sin(phase + 2.0) * base * 0.45));
                float hue = 0.84f + h0 * 0.10f + t * 0.006f;
                int r = VfxDraw.rgbR(hue), g = VfxDraw.rgbG(hue), b = VfxDraw.rgbB(hue);
                wrote |= VfxDraw.curveSheet(buffer, matrix, p0, p1, p2, basis.forward, 0.95f + h1 * 2.1f, r, g, b, live * (0.22f + h2 * 0.30f));
                if (i % 5 == 0) wrote |= VfxDraw.bigStar(buffer, matrix, p2, 0.44f + h2 * 1.25f, 255, 176, 255, live * 0.48f);
            }

            // Spark directions lie mostly in the right/up plane, with a lift along forward biased
            // upward by (h1 - 0.34). Their distance scales with expand, so they burst out with the
            // orb. Every third spark is a palette-coloured bigStar and the rest are pink stars.
            int sparks = 90;
            for (int i = 0; i < sparks; i++) {
                float h0 = VfxDraw.hash(seed, 760_000 + i * 17);
                float h1 = VfxDraw.hash(seed, 770_000 + i * 19);
                float h2 = VfxDraw.hash(seed, 780_000 + i * 23);
                double yaw = h0 * Math.PI * 2.0;
                double lift = (h1 - 0.34) * 0.95;
                Vec3 dir = basis.right.scale(Math.cos(yaw)).add(basis.up.scale(Math.sin(yaw))).add(basis.forward.scale(lift));
                // A near-zero direction is replaced by forward before it reaches normalize.
                if (dir.lengthSqr() < 0.001) dir = basis.forward;
                dir = dir.normalize();
                Vec3 p = c.add(dir.scale((orb * (0.28 + h2 * 0.92)) * expand));
                float hue = h0 + t * 0.012f;
                if (i % 3 == 0)
                    wrote |= VfxDraw.bigStar(buffer, matrix, p, 0.26f + h2 * 0.74f, VfxDraw.rgbR(hue), VfxDraw.rgbG(hue), VfxDraw.rgbB(hue), live * (0.24f + h1 * 0.34f));
                else
                    wrote |= VfxDraw.star(buffer, matrix, p, 0.12f + h2 * 0.28f, 255, 164, 255, live * (0.24f + h1 * 0.30f));
            }
            return wrote;
        }

        /**
         * Big impact: an upward column whose height grows from 460 to 1020, and core radius from
         * 18 to 70, over the first 18 ticks. It holds until t = 300 and has faded out by t = 450,
         * within the 460-tick default life.
         */
        private boolean renderBigImpact(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Basis basis,
                                        float t, float alpha) {
            boolean wrote = false;
            float in = VfxDraw.smooth(Math.min(1f, t / 18f));
            float sustain = 1f - VfxDraw.smooth(Mth.clamp((t - 300f) / 150f, 0f, 1f));
            float live = alpha * sustain;
            float height = 460f + in * 560f;
            float core = 18f + in * 52f;

            // 軽めの外光 + 本体。横に広いgodrayではなく、上向きの魔力柱。
            wrote |= VfxDraw.beam(buffer, matrix, center, basis.forward, basis.right, basis.up, height, core * 1.85f, 255, 92, 255, live * 0.22f, 30);
            wrote |= VfxDraw.beam(buffer, matrix, center, basis.forward, basis.right, basis.up, height, core * 1.16f, 255, 244, 255, live * 0.78f, 22);
            wrote |= VfxDraw.beam(buffer, matrix, center, basis.forward, basis.right, basis.up, height, core * 0.62f, 142, 154, 255, live * 0.78f, 16);

            // 大技着弾の紫の圧を、太く薄い外殻として重ねる。
            wrote |= VfxDraw.beam(buffer, matrix, center, basis.forward, basis.right, basis.up, height * 0.82f, core * 2.7f, 150, 88, 255, live * 0.12f, 34);

            // ワールドスペラーのヘリックス風螺旋。
            int streams = 14;
            // 14 spiral streams of 86 ribbon segments each, with each segment's ends computed by
            // the same formula at p0 and p1 so consecutive segments join. twist sets the angle
            // along the height, with a per-stream offset of 2π/14. The radius widens with height
            // from 0.25 to 1.2 times its base, plus a sine wave.
            for (int stream = 0; stream < streams; stream++) {
                float h = VfxDraw.hash(seed, 890_000 + stream * 41);
                float hue = h + t * 0.0022f;
                int r = VfxDraw.rgbR(hue), g = VfxDraw.rgbG(hue), b = VfxDraw.rgbB(hue);
                int segs = 86;
                for (int i = 0; i < segs; i++) {
                    float p0 = (float) i / segs;
                    float p1 = (float) (i + 1) / segs;
                    double twist0 = t * (0.018 + h * 0.022) + p0 * Math.PI * (4.5 + h * 4.0) + stream * Math.PI * 2.0 / streams;
                    double twist1 = t * (0.018 + h * 0.022) + p1 * Math.PI * (4.5 + h * 4.0) + stream * Math.PI * 2.0 / streams;
                    double wave0 = Math.sin(t * 0.035 + p0 * 18.0 + stream) * core * (0.20 + h * 0.28);
                    double wave1 = Math.sin(t * 0.035 + p1 * 18.0 + stream) * core * (0.20 + h * 0.28);
                    double rad0 = core * (1.35 + h * 2.8) * (0.25 + p0 * 0.95) + wave0;
                    double rad1 = core * (1.35 + h * 2.8) * (0.25 + p1 * 0.95) + wave1;
                    Vec3 a = center.add(basis.forward.scale(height * p0)).add(basis.right.scale(Math.cos(twist0) * rad0)).add(basis.up.scale(Math.sin(twist0) * rad0));
                    Vec3 bpos = center.add(basis.forward.scale(height * p1)).add(basis.right.scale(Math.cos(twist1) * rad1)).add(basis.up.scale(Math.sin(twist1) * rad1));
                    wrote |= VfxDraw.ribbon(buffer, matrix, a, bpos, 0.48f + h * 0.54f, r, g, b, live * (0.34f + h * 0.22f));
                }
            }

            // 巨大な双螺旋。
            int helixSegments = 124;
            // Two strands half a turn apart (angle + π). Each makes five full turns (10π) over the
            // column height and rotates at 0.07 radians per tick. Every fifth segment end gets a
            // bigStar.
            float helixRadius = core * 3.6f;
            for (int i = 0; i < helixSegments; i++) {
                float p0 = (float) i / helixSegments;
                float p1 = (float) (i + 1) / helixSegments;
                double a0 = t * 0.070 + p0 * Math.PI * 10.0;
                double a1 = t * 0.070 + p1 * Math.PI * 10.0;
                Vec3 s0 = center.add(basis.forward.scale(height * p0)).add(basis.right.scale(Math.cos(a0) * helixRadius)).add(basis.up.scale(Math.sin(a0) * helixRadius));
                Vec3 s1 = center.add(basis.forward.scale(height * p1)).add(basis.right.scale(Math.cos(a1) * helixRadius)).add(basis.up.scale(Math.sin(a1) * helixRadius));
                Vec3 q0 = center.add(basis.forward.scale(height * p0)).add(basis.right.scale(Math.cos(a0 + Math.PI) * helixRadius)).add(basis.up.scale(Math.sin(a0 + Math.PI) * helixRadius));
                Vec3 q1 = center.add(basis.forward.scale(height * p1)).add(basis.right.scale(Math.cos(a1 + Math.PI) * helixRadius)).add(basis.up.scale(Math.sin(a1 + Math.PI) * helixRadius));
                wrote |= VfxDraw.ribbon(buffer, matrix, s0, s1, 0.70f, 255, 142, 255, live * 0.90f);
                wrote |= VfxDraw.ribbon(buffer, matrix, q0, q1, 0.54f, 146, 150, 255, live * 0.90f);
                if (i % 5 == 0) {
                    wrote |= VfxDraw.bigStar(buffer, matrix, s1, 1.80f, 255, 238, 255, live * 0.48f);
                    wrote |= VfxDraw.bigStar(buffer, matrix, q1, 1.50f, 160, 140, 255, live * 0.48f);
                }
            }

            // Glow orbs and large stars near the base, all growing with in.
            wrote |= VfxDraw.orb(buffer, matrix, center.add(basis.forward.scale(18)), basis, 84f + in * 120f, 255, 96, 255, live * 0.22f, 12);
            wrote |= VfxDraw.orb(buffer, matrix, center.add(basis.forward.scale(26)), basis, 58f + in * 86f, 150, 142, 255, live * 0.22f, 10);
            wrote |= VfxDraw.bigStar(buffer, matrix, center.add(basis.forward.scale(12)), 82f + in * 120f, 255, 178, 255, live * 0.68f);
            wrote |= VfxDraw.bigStar(buffer, matrix, center.add(basis.forward.scale(24)), 124f + in * 168f, 255, 122, 255, live * 0.42f);

            // 背景ではなく、着弾地点から飛ぶ火花だけが星っぽく暴れる。
            int sparks = 520;
            // 520 sparks with starts staggered by up to 70 ticks. Each travels outward over 130
            // ticks to a distance of 80 to 440, then fades from local 190 to 330. The lift (h1 -
            // 0.28) * 1.8 tilts most of them upward. A spark delayed by 70 ends its own fade at t
            // = 400, while the column's sustain runs to t = 450.
            for (int i = 0; i < sparks; i++) {
                float h0 = VfxDraw.hash(seed, 930_000 + i * 17);
                float h1 = VfxDraw.hash(seed, 940_000 + i * 19);
                float h2 = VfxDraw.hash(seed, 950_000 + i * 23);
                float delay = h2 * 70f;
                float local = Math.max(0f, t - delay);
                float travel = VfxDraw.smooth(Math.min(1f, local / 130f));
                float fade = 1f - VfxDraw.smooth(Mth.clamp((local - 190f) / 140f, 0f, 1f));
                if (travel <= 0.001f || fade <= 0.001f) continue;
                double yaw = h0 * Math.PI * 2.0;
                double lift = (h1 - 0.28) * 1.80;
                Vec3 dir = basis.right.scale(Math.cos(yaw)).add(basis.up.scale(Math.sin(yaw))).add(basis.forward.scale(lift));
                if (dir.lengthSqr() < 0.001) dir = basis.forward;
                dir = dir.normalize();
                // A small sine term moves each spark back and forth along forward, up to 12 either
                // way, so sparks keep drifting after they stop travelling.
                Vec3 pos = center.add(dir.scale((80.0 + h2 * 360.0) * travel)).add(basis.forward.scale(Math.sin(t * 0.022 + i) * 12.0));
                float hue = h0 + t * 0.009f;
                float particleLive = live * fade * (0.28f + h1 * 0.44f);
                wrote |= VfxDraw.bigStar(buffer, matrix, pos, 0.80f + h2 * 3.8f, VfxDraw.rgbR(hue), VfxDraw.rgbG(hue), VfxDraw.rgbB(hue), particleLive * 1.08f);
            }
            return wrote;
        }

        /**
         * Places one portal. The main portal sits behind the sky point along forward and slightly
         * up, faces target, spins at 0.006 radians per tick, and has radius 176 + 112 * charge
         * (meteor) or 42 + 32 * charge. Other indices form a grid: i mod columns picks a centred
         * horizontal slot, i / columns a band, and band mod verticalBands a centred vertical
         * layer. Each full set of bands pushes portals one depth step further back.
         */
        private Portal portal(Vec3 sky, Vec3 target, Basis basis, int i, float t, boolean meteor, boolean main,
                              float charge) {
            if (main) {
                Vec3 pos = sky.add(basis.forward.scale(meteor ? -360.0 : -150.0)).add(basis.up.scale(meteor ? 32.0 : 14.0));
                Vec3 normal = target.subtract(pos);
                if (normal.lengthSqr() < 0.001) normal = basis.forward;
                normal = normal.normalize();
                Basis pb = VfxDraw.basis(normal);
                double spin = t * 0.006;
                Vec3 sideAxis = pb.right.scale(Math.cos(spin)).add(pb.up.scale(Math.sin(spin))).normalize();
                Vec3 upAxis = sideAxis.cross(normal).normalize();
                return new Portal(pos, normal, sideAxis, upAxis, (meteor ? 176.0 : 42.0) + charge * (meteor ? 112.0 : 32.0));
            }
            float h0 = VfxDraw.hash(seed, 210_000 + i * 71);
            float h1 = VfxDraw.hash(seed, 220_000 + i * 79);
            float h2 = VfxDraw.hash(seed, 230_000 + i * 83);
            int columns = meteor ? 14 : 10;
            int verticalBands = meteor ? 7 : 4;
            // For meteor index 100: row = 100 mod 14 - 6.5 = -4.5, band = 7, layer = 7 mod 7 - 3 =
            // -3 and depthBand = 1. That gives side ≈ -297, up = -81 and depth from -196, each
            // plus its hashed jitter.
            double row = (i % columns) - (columns - 1) * 0.5;
            double band = Math.floor(i / (double) columns);
            double layer = (band % verticalBands) - (verticalBands - 1) * 0.5;
            double depthBand = Math.floor(band / verticalBands);
            double sideSpacing = meteor ? 66.0 : 38.0;
            double side = row * sideSpacing + (h0 - 0.5) * (meteor ? 34.0 : 18.0);
            double up = layer * (meteor ? 27.0 : 13.5) + (h1 - 0.5) * (meteor ? 18.0 : 6.0);
            double depth = -128.0 - depthBand * (meteor ? 68.0 : 30.0) - h2 * (meteor ? 340.0 : 150.0);
            Vec3 pos = sky.add(basis.right.scale(side)).add(basis.up.scale(up)).add(basis.forward.scale(depth));
            Vec3 normal = target.subtract(pos);
            if (normal.lengthSqr() < 0.001) normal = basis.forward;
            normal = normal.normalize();
            Basis pb = VfxDraw.basis(normal);
            // Even and odd indices spin in opposite directions. sideAxis and upAxis stay
            // perpendicular to normal, so the ring lies in the portal plane.
            double spin = h0 * Math.PI * 2.0 + t * (0.006 + h1 * 0.010) * ((i & 1) == 0 ? 1.0 : -1.0);
            Vec3 sideAxis = pb.right.scale(Math.cos(spin)).add(pb.up.scale(Math.sin(spin))).normalize();
            Vec3 upAxis = sideAxis.cross(normal).normalize();
            // Wall portal radius is 13 to 21.6 plus charge * 4.2 for meteors, and 6.2 to 10.4 plus
            // charge * 2.2 otherwise.
            double pr = (meteor ? 13.0 : 6.2) + h2 * (meteor ? 8.6 : 4.2) + charge * (meteor ? 4.2 : 2.2);
            return new Portal(pos, normal, sideAxis, upAxis, pr);
        }
    }

    /**
     * Portal centre, facing normal, the two in-plane axes that span its ring, and its radius;
     * Basis is an orthonormal frame built around forward.
     */
    private record Portal(Vec3 pos, Vec3 normal, Vec3 side, Vec3 up, double radius) {}
    private record Basis(Vec3 forward, Vec3 right, Vec3 up) {}

    /**
     * Static helpers: begin and finish bracket the render state, and the rest append
     * camera-relative triangles and report whether they wrote.
     */
    private static final class VfxDraw {
        /**
         * Turns on alpha blending and turns off face culling, so both sides of every flat shape
         * show. Depth testing stays on so terrain hides effects, but depth writes are off so
         * overlapping translucent layers do not hide one another. The returned buffer takes
         * position-colour triangles and must be passed to finish.
         */
        public static BufferBuilder begin() {
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            return Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        }
        /**
         * Draws only when something was written, since buildOrThrow throws on an empty buffer; an
         * IllegalStateException from the build or the draw is caught and ignored. Depth writes,
         * culling, the blend function and blending are restored in every case.
         */
        public static void finish(BufferBuilder buffer, boolean wrote) {
            if (wrote) {
                try { BufferUploader.drawWithShader(buffer.buildOrThrow()); }
                catch (IllegalStateException ignored) {}
            }
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
        /**
         * World position of the main camera, which rel subtracts to make positions
         * camera-relative.
         */
        public static Vec3 camera() {
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            return camera.getPosition();
        }
        public static Vec3 rel(Vec3 p, Vec3 cam) { return p.subtract(cam); }
        /**
         * Clamped smoothstep, 3x² - 2x³: 0.25 gives 0.15625, 0.5 gives 0.5 and 0.75 gives 0.84375.
         */
        public static float smooth(float x) { x = Mth.clamp(x, 0f, 1f); return x * x * (3f - 2f * x); }
        /**
         * Deterministic value in [0, 1) from seed and salt. The salt is scaled by a constant and
         * added to the seed, the bits are mixed with xor-shifts and multiplications, and the low
         * 24 bits are divided by 2^24. Equal inputs give equal values every frame, so hashed
         * layouts stay put and only the t-driven terms move.
         */
        public static float hash(long seed, int salt) {
            long x = seed + salt * 0x9E3779B97F4A7C15L;
            x ^= (x >>> 30); x *= 0xBF58476D1CE4E5B9L;
            x ^= (x >>> 27); x *= 0x94D049BB133111EBL;
            x ^= (x >>> 31);
            return ((x & 0xFFFFFF) / (float) 0x1000000);
        }
        /**
         * Builds an orthonormal frame around forward. The reference axis switches from world up to
         * world X when |forward.y| > 0.92, within about 23° of vertical, so the cross product does
         * not approach zero. For (0,1,0): right = (0,1,0) × (1,0,0) = (0,0,-1), and up = right ×
         * forward = (1,0,0). A near-zero forward falls back to +Z.
         */
        public static Basis basis(Vec3 forward) {
            if (forward.lengthSqr() < 0.001) forward = new Vec3(0, 0, 1);
            forward = forward.normalize();
            Vec3 ref = Math.abs(forward.y) > 0.92 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            Vec3 right = forward.cross(ref);
            if (right.lengthSqr() < 0.001) right = new Vec3(1, 0, 0);
            right = right.normalize();
            Vec3 up = right.cross(forward);
            if (up.lengthSqr() < 0.001) up = new Vec3(0, 1, 0);
            up = up.normalize();
            return new Basis(forward, right, up);
        }

        /**
         * Swirling ring portal. It draws eight wobbling rings of 92 ribbon segments each, at 0.82
         * to 1.17 of radius and in three colour tiers from deep purple to pale pink. Four faint
         * outer rings follow, set just behind along normal, then 18 twinkling stars inside. The
         * portal index enters every hash salt and phase, so each portal wobbles differently.
         */
        public static boolean lataibPortal(BufferBuilder buffer, Matrix4f matrix, Vec3 c, Vec3 normal, Vec3 side, Vec3 up,
                                           double radius, long seed, int portal, float time, float alpha) {
            if (alpha <= 0.001f) return false;
            boolean wrote = false;
            int segments = 92;
            for (int layer = 0; layer < 8; layer++) {
                double layerBase = radius * (0.82 + layer * 0.05 + Math.sin(time * 0.028 + portal + layer) * 0.014);
                float width = 0.022f + layer * 0.006f;
                float la = alpha * (0.34f + layer * 0.046f);
                int r = layer < 2 ? 124 : layer < 5 ? 186 : 255;
                int g = layer < 2 ? 34 : layer < 5 ? 74 : 196;
                int b = 255;
                for (int s = 0; s < segments; s++) {
                    float hs = VfxDraw.hash(seed, portal * 4000 + layer * 541 + s * 17);
                    double wobble0 = Math.sin(time * (0.06 + hs * 0.035) + s * 0.79 + portal) * (0.020 + hs * 0.050);
                    double wobble1 = Math.sin(time * (0.064 + hs * 0.035) + (s + 1) * 0.79 + portal) * (0.020 + hs * 0.050);
                    double a0 = Math.PI * 2.0 * s / segments;
                    double a1 = Math.PI * 2.0 * (s + 1) / segments;
                    Vec3 p0 = c.add(side.scale(Math.cos(a0) * (layerBase + wobble0))).add(up.scale(Math.sin(a0) * (layerBase + wobble0))).add(normal.scale((hs - 0.5) * 0.035));
                    Vec3 p1 = c.add(side.scale(Math.cos(a1) * (layerBase + wobble1))).add(up.scale(Math.sin(a1) * (layerBase + wobble1))).add(normal.scale((VfxDraw.hash(seed, portal * 4100 + layer * 557 + s * 19) - 0.5) * 0.035));
                    wrote |= VfxDraw.ribbon(buffer, matrix, p0, p1, width, r, g, b, la * (0.72f + hs * 0.28f));
                }
            }
            for (int layer = 0; layer < 4; layer++) {
                double r0 = radius * (1.06 + layer * 0.075 + Math.sin(time * 0.032 + portal + layer) * 0.025);
                wrote |= VfxDraw.ring(buffer, matrix, c.add(normal.scale(-0.02 - layer * 0.014)), side, up, r0, 0.012f + layer * 0.006f, layer == 0 ? 255 : 164, layer == 0 ? 174 : 74, 255, alpha * (0.26f - layer * 0.04f), 96);
            }
            for (int i = 0; i < 18; i++) {
                float h0 = VfxDraw.hash(seed, portal * 2000 + i * 61);
                float h1 = VfxDraw.hash(seed, portal * 2100 + i * 67);
                double a = h0 * Math.PI * 2.0 + time * (0.018 + h1 * 0.025) * ((i & 1) == 0 ? 1.0 : -1.0);
                // Taking the square root of a uniform value spreads the stars evenly over the disk
                // area instead of crowding the centre; d stays within 0.68 of the radius.
                double d = Math.sqrt(h1) * radius * 0.68;
                Vec3 p = c.add(side.scale(Math.cos(a) * d)).add(up.scale(Math.sin(a) * d)).add(normal.scale((VfxDraw.hash(seed, portal * 2200 + i * 71) - 0.5) * 0.10));
                float twinkle = 0.5f + 0.5f * Mth.sin(time * (0.14f + h0 * 0.08f) + i);
                wrote |= VfxDraw.star(buffer, matrix, p, 0.016f + h1 * 0.04f, i % 3 == 0 ? 255 : 168, i % 3 == 0 ? 142 : 124, 255, alpha * 0.52f * twinkle);
            }
            return wrote;
        }

        /**
         * Detail for the main portal: two faint inner rings, and edgeStars stars around 0.76 to
         * 1.06 of radius that orbit slowly. When giant is false, it adds a nearly black disk over
         * 0.72 of radius under a small pale centre disk. Meteor main portals pass giant = true, so
         * they get more stars and no disks.
         */
        public static boolean mainVoid(BufferBuilder buffer, Matrix4f matrix, Vec3 c, Vec3 normal, Vec3 side, Vec3 up,
                                       double radius, long seed, float time, float alpha, boolean giant) {
            boolean wrote = false;
            wrote |= VfxDraw.ring(buffer, matrix, c.subtract(normal.scale(0.05)), side, up, radius * 0.84, 0.018f, 255, 190, 255, alpha * 0.14f, 128);
            wrote |= VfxDraw.ring(buffer, matrix, c.subtract(normal.scale(0.07)), side, up, radius * 0.58, 0.016f, 148, 126, 255, alpha * 0.12f, 96);
            int edgeStars = giant ? 260 : 120;
            for (int i = 0; i < edgeStars; i++) {
                float h0 = VfxDraw.hash(seed, 240_000 + i * 53);
                float h1 = VfxDraw.hash(seed, 250_000 + i * 59);
                double a = h0 * Math.PI * 2.0 + time * (0.006 + h1 * 0.014);
                double d = radius * (0.76 + h1 * 0.30);
                Vec3 p = c.add(side.scale(Math.cos(a) * d)).add(up.scale(Math.sin(a) * d)).add(normal.scale((VfxDraw.hash(seed, 260_000 + i) - 0.5) * 1.6));
                wrote |= VfxDraw.star(buffer, matrix, p, 0.12f + h1 * 0.40f, i % 2 == 0 ? 255 : 172, i % 2 == 0 ? 164 : 122, 255, alpha * (giant ? 0.76f : 0.60f));
            }
            if (!giant) {
                wrote |= VfxDraw.disk(buffer, matrix, c.subtract(normal.scale(0.12)), side, up, radius * 0.72, 14, 0, 30, alpha * 0.62f, 120);
                wrote |= VfxDraw.disk(buffer, matrix, c.subtract(normal.scale(0.02)), side, up, radius * 0.22, 255, 180, 255, alpha * 0.14f, 80);
            }
            return wrote;
        }

        /**
         * Approximates a glowing ellipsoid with two stacks of disks: one perpendicular to forward,
         * offset up to ±0.84 radius, and one perpendicular to right, offset up to ±0.73 radius.
         * Each disk's radius follows rr = radius * sqrt(1 - (off/half)²), full at the centre and
         * zero at the ends. Alpha peaks on the middle shells. shells is at least 6 whatever bands
         * is, and two bright inner disks go on top.
         */
        public static boolean orb(BufferBuilder buffer, Matrix4f matrix, Vec3 c, Basis basis, double radius,
                                  int r, int g, int blue, float alpha, int bands) {
            if (alpha <= 0.001f) return false;
            boolean wrote = false;
            int slices = 64;
            int shells = Math.max(6, bands);
            for (int i = 0; i < shells; i++) {
                double k = i / (double) Math.max(1, shells - 1);
                double off = (k - 0.5) * radius * 1.68;
                double rr = radius * Math.sqrt(Math.max(0, 1.0 - Math.pow(off / (radius * 0.84), 2)));
                float a = alpha * (float) (0.10 + 0.18 * (1.0 - Math.abs(k - 0.5) * 2.0));
                wrote |= VfxDraw.disk(buffer, matrix, c.add(basis.forward.scale(off)), basis.right, basis.up, rr, r, g, blue, a, slices);
            }
            for (int i = 0; i < shells; i++) {
                double k = i / (double) Math.max(1, shells - 1);
                double off = (k - 0.5) * radius * 1.46;
                double rr = radius * Math.sqrt(Math.max(0, 1.0 - Math.pow(off / (radius * 0.73), 2)));
                float a = alpha * (float) (0.06 + 0.10 * (1.0 - Math.abs(k - 0.5) * 2.0));
                wrote |= VfxDraw.disk(buffer, matrix, c.add(basis.right.scale(off)), basis.forward, basis.up, rr, r, g, blue, a, slices);
            }
            wrote |= VfxDraw.disk(buffer, matrix, c, basis.right, basis.up, radius * 0.62, 255, 170, 255, alpha * 0.22f, slices);
            wrote |= VfxDraw.disk(buffer, matrix, c.add(basis.forward.scale(radius * 0.06)), basis.right, basis.up, radius * 0.34, 255, 198, 255, alpha * 0.20f, slices);
            return wrote;
        }

        /**
         * Quadratic Bézier from a through the control point b to c, cut into 9 ribbons. Width and
         * alpha swell toward the middle as sin(πt): width goes from 0.72× at the ends to 1.44× at
         * t = 0.5, and alpha from 0.38× to 1.0×.
         */
        public static boolean curveSheet(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c,
                                         Vec3 normal, float width, int r, int g, int blue, float alpha) {
            if (alpha <= 0.001f) return false;
            boolean wrote = false;
            Vec3 last = a;
            int segments = 9;
            for (int i = 1; i <= segments; i++) {
                double t = i / (double) segments;
                double inv = 1.0 - t;
                Vec3 p = a.scale(inv * inv).add(b.scale(2.0 * inv * t)).add(c.scale(t * t));
                float localWidth = width * (float) (0.72 + Math.sin(t * Math.PI) * 0.72);
                wrote |= VfxDraw.ribbon(buffer, matrix, last, p, localWidth, r, g, blue, alpha * (float) (0.38 + Math.sin(t * Math.PI) * 0.62));
                last = p;
            }
            return wrote;
        }


        /**
         * Hue palette with a period of 1: each channel is a sine with its own phase, giving red
         * 173–255, green 58–126 and blue 201–255 after truncation.
         */
        public static int rgbR(float hue) { return Mth.clamp((int) (214f + 41f * Mth.sin(hue * Mth.TWO_PI + 0.15f)), 0, 255); }
        public static int rgbG(float hue) { return Mth.clamp((int) (92f + 34f * Mth.sin(hue * Mth.TWO_PI + 1.45f)), 0, 255); }
        public static int rgbB(float hue) { return Mth.clamp((int) (228f + 27f * Mth.sin(hue * Mth.TWO_PI + 3.65f)), 0, 255); }

        /**
         * Open cylinder with no caps, made of slices side quads from base along forward for
         * height, on the circle spanned by right and up.
         */
        public static boolean beam(BufferBuilder buffer, Matrix4f matrix, Vec3 base, Vec3 forward, Vec3 right, Vec3 up,
                                   float height, float radius, int r, int g, int b, float alpha, int slices) {
            if (alpha <= 0.001f) return false;
            boolean wrote = false;
            for (int i = 0; i < slices; i++) {
                double a0 = i * Math.PI * 2.0 / slices;
                double a1 = (i + 1) * Math.PI * 2.0 / slices;
                Vec3 o0 = right.scale(Math.cos(a0) * radius).add(up.scale(Math.sin(a0) * radius));
                Vec3 o1 = right.scale(Math.cos(a1) * radius).add(up.scale(Math.sin(a1) * radius));
                Vec3 p0 = base.add(o0);
                Vec3 p1 = base.add(o1);
                Vec3 p2 = base.add(forward.scale(height)).add(o1);
                Vec3 p3 = base.add(forward.scale(height)).add(o0);
                face(buffer, matrix, p0, p1, p2, p3, r, g, b, alpha);
                wrote = true;
            }
            return wrote;
        }
        /**
         * Circle of segments ribbon chords in the plane of side and up.
         */
        public static boolean ring(BufferBuilder buffer, Matrix4f matrix, Vec3 c, Vec3 side, Vec3 up,
                                   double radius, float width, int r, int g, int blue, float alpha, int segments) {
            if (alpha <= 0.001f) return false;
            boolean wrote = false;
            for (int i = 0; i < segments; i++) {
                double a0 = i * Math.PI * 2.0 / segments;
                double a1 = (i + 1) * Math.PI * 2.0 / segments;
                Vec3 p0 = c.add(side.scale(Math.cos(a0) * radius)).add(up.scale(Math.sin(a0) * radius));
                Vec3 p1 = c.add(side.scale(Math.cos(a1) * radius)).add(up.scale(Math.sin(a1) * radius));
                wrote |= VfxDraw.ribbon(buffer, matrix, p0, p1, width, r, g, blue, alpha);
            }
            return wrote;
        }
        /**
         * Triangle fan around c. It returns true whenever alpha passes its threshold, even if tri
         * then drops every triangle because its alpha rounds to zero.
         */
        public static boolean disk(BufferBuilder buffer, Matrix4f matrix, Vec3 c, Vec3 side, Vec3 up,
                                   double radius, int r, int g, int blue, float alpha, int segments) {
            if (alpha <= 0.001f) return false;
            for (int i = 0; i < segments; i++) {
                double a0 = i * Math.PI * 2.0 / segments;
                double a1 = (i + 1) * Math.PI * 2.0 / segments;
                Vec3 p0 = c.add(side.scale(Math.cos(a0) * radius)).add(up.scale(Math.sin(a0) * radius));
                Vec3 p1 = c.add(side.scale(Math.cos(a1) * radius)).add(up.scale(Math.sin(a1) * radius));
                tri(buffer, matrix, c, p0, p1, r, g, blue, alpha);
            }
            return true;
        }
        /**
         * Camera-facing segment. Coordinates are camera-relative, so -mid points at the viewer and
         * side = dir × toCam lies across the view. width is a half-width: the quad spans ±width, 2
         * * width in all. Segments whose ends nearly coincide are skipped. When dir is parallel to
         * the view, side falls back to world up, then to X.
         */
        public static boolean ribbon(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, float width,
                                     int r, int g, int blue, float alpha) {
            if (alpha <= 0.001f || a.distanceToSqr(b) <= 0.0001) return false;
            Vec3 mid = a.add(b).scale(0.5);
            Vec3 toCam = mid.scale(-1.0);
            Vec3 dir = b.subtract(a).normalize();
            Vec3 side = dir.cross(toCam);
            if (side.lengthSqr() < 0.0001) side = dir.cross(new Vec3(0, 1, 0));
            if (side.lengthSqr() < 0.0001) side = new Vec3(1, 0, 0);
            side = side.normalize().scale(width);
            Vec3 p0 = a.add(side);
            Vec3 p1 = b.add(side);
            Vec3 p2 = b.subtract(side);
            Vec3 p3 = a.subtract(side);
            tri(buffer, matrix, p0, p1, p2, r, g, blue, alpha);
            tri(buffer, matrix, p2, p3, p0, r, g, blue, alpha);
            return true;
        }
        /**
         * Four-pointed sparkle fixed to the world axes, not turned toward the camera. Four thin
         * triangles reach ±size along X and Y, each meeting a point at 0.32 size along +Z. A
         * central diamond of two triangles is drawn at 0.42 alpha.
         */
        public static boolean star(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float size,
                                   int r, int g, int blue, float alpha) {
            if (alpha <= 0.001f) return false;
            Vec3 right = new Vec3(size, 0, 0);
            Vec3 up = new Vec3(0, size, 0);
            Vec3 f = new Vec3(0, 0, size * 0.32);
            VfxDraw.tri(buffer, matrix, center.add(up), center.add(right.scale(0.2)), center.add(f), r, g, blue, alpha);
            VfxDraw.tri(buffer, matrix, center.add(right), center.add(up.scale(-0.2)), center.add(f), r, g, blue, alpha);
            VfxDraw.tri(buffer, matrix, center.add(up.scale(-1.0)), center.add(right.scale(-0.2)), center.add(f), r, g, blue, alpha);
            VfxDraw.tri(buffer, matrix, center.add(right.scale(-1.0)), center.add(up.scale(0.2)), center.add(f), r, g, blue, alpha);
            VfxDraw.tri(buffer, matrix, center.add(up.scale(0.45)), center.add(right.scale(0.45)), center.add(up.scale(-0.45)), r, g, blue, alpha * 0.42f);
            VfxDraw.tri(buffer, matrix, center.add(up.scale(-0.45)), center.add(right.scale(-0.45)), center.add(up.scale(0.45)), r, g, blue, alpha * 0.42f);
            return true;
        }

        /**
         * A star, plus a smaller pink star nudged up and two long thin spikes (1.42 size) upward
         * and rightward at 0.28 alpha. The return value reflects only the two star calls.
         */
        public static boolean bigStar(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float size,
                                      int r, int g, int blue, float alpha) {
            if (alpha <= 0.001f) return false;
            boolean wrote = false;
            wrote |= VfxDraw.star(buffer, matrix, center, size, r, g, blue, alpha);
            wrote |= VfxDraw.star(buffer, matrix, center.add(0, size * 0.06, 0), size * 0.58f, 255, 186, 255, alpha * 0.40f);
            Vec3 right = new Vec3(size * 1.42, 0, 0);
            Vec3 up = new Vec3(0, size * 1.42, 0);
            VfxDraw.tri(buffer, matrix, center.add(up), center.add(right.scale(0.10)), center.add(right.scale(-0.10)), r, g, blue, alpha * 0.28f);
            VfxDraw.tri(buffer, matrix, center.add(right), center.add(up.scale(-0.10)), center.add(up.scale(0.10)), r, g, blue, alpha * 0.28f);
            return wrote;
        }
        /**
         * Quad a-b-c-d, split into the triangles a-b-c and c-d-a.
         */
        public static void face(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                                int r, int g, int blue, float alpha) {
            tri(buffer, matrix, a, b, c, r, g, blue, alpha);
            tri(buffer, matrix, c, d, a, r, g, blue, alpha);
        }
        /**
         * Converts alpha to 0–255 and drops the triangle when that rounds to 0, which happens for
         * alpha below 1/255 (about 0.0039). Vertices go through matrix, and each colour channel is
         * clamped to 0–255.
         */
        public static void tri(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c,
                               int r, int g, int blue, float alpha) {
            int aa = Mth.clamp((int) (alpha * 255f), 0, 255);
            if (aa <= 0) return;
            buffer.addVertex(matrix, (float) a.x, (float) a.y, (float) a.z).setColor(Mth.clamp(r, 0, 255), Mth.clamp(g, 0, 255), Mth.clamp(blue, 0, 255), aa);
            buffer.addVertex(matrix, (float) b.x, (float) b.y, (float) b.z).setColor(Mth.clamp(r, 0, 255), Mth.clamp(g, 0, 255), Mth.clamp(blue, 0, 255), aa);
            buffer.addVertex(matrix, (float) c.x, (float) c.y, (float) c.z).setColor(Mth.clamp(r, 0, 255), Mth.clamp(g, 0, 255), Mth.clamp(blue, 0, 255), aa);
        }
    }
}
