/*
 * Draws three client-side effects for a RonovaVisual, picked by the cue number in v.fx.effect(): 8
 * is a pulsing copy of the owner that counts down a trial, 19 is a timed burst with flying pieces,
 * and 20 is an eye and scythe strike. draw is the only entry point; it rejects bad input and hands
 * the effect age in seconds and an alpha to one private routine. Each routine reads sizes and
 * positions from v, then issues a fixed sequence of RonovaGfx calls. Blend mode (alpha or add),
 * colour and hdr are set before each sprite, ring or streak, and that draw call picks them up. The
 * calls are timed against t, and random-looking variation comes from RonovaGfx.hash keyed by the
 * effect seed and a per-element index.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Ronova effects for the copy cue (8), the shatter cue (19) and the failed cue (20).
 */
public final class CopiesFx {
    /**
     * Only static methods are used, so no instance is ever created.
     */
    private CopiesFx() {}

    // length of the trial countdown read from v.left()
    private static final float TRIAL = 120f;

    /**
     * Rejects a NaN, infinite or negative age and any alpha at or below 0.003 before any state is
     * touched, so nothing is drawn for those. Unknown cue numbers also draw nothing.
     */
    public static void draw(RonovaVisual v, float age, float alpha) {
        if (!Float.isFinite(age) || age < 0f || alpha <= 0.003f) return;
        switch (v.fx.effect()) {
            case 8 -> copy(v, age, alpha);
            case 19 -> shatter(v, age, alpha);
            case 20 -> fail(v, age, alpha);
            default -> {}
        }
    }

    /**
     * Loops until the effect ends, with no fixed lifetime. Strength follows the trial clock in
     * v.left() rather than t, while t drives the fade-in, rotation and wobble. Sections are drawn
     * ground first, then the silhouettes, wisps, the thread to the target and the eye, so later
     * layers blend over earlier ones.
     */
    private static void copy(RonovaVisual v, float t, float a) {
        Entity o = v.owner();
        Vec3 feet = v.ownerPos();
        Vec3 victim = v.fx.target();
        // Without a finite position there is nothing to anchor to. A level-of-detail value at or
        // below 0.01 skips the whole effect.
        if (!ChainFx.finite(feet)) return;
        float lod = ChainFx.lod(feet);
        if (lod <= 0.01f) return;
        // A usable radius wins over the owner's bounding-box height, and 1.8 is used when there is
        // neither. Radius 2.5 gives h 2.5, radius 0 with no owner gives 1.8, and radius 10 is
        // clamped to 6.
        float h = Mth.clamp(Float.isFinite(v.fx.radius()) && v.fx.radius() > 0.1f ? v.fx.radius() : (o != null ? o.getBbHeight() : 1.8f), 0.4f, 6f);
        long seed = ChainFx.mseed(v);
        // u is trial progress from 0 to 1: left 120 gives u 0, left 30 gives u 0.75, and left 0 or
        // below gives u 1.
        float left = Mth.clamp(v.left(), 0f, TRIAL);
        float u = 1f - left / TRIAL;
        // heartbeat pulse that quickens as the trial runs out
        float phase = -0.5f * left + 140f * u * u * u + RonovaGfx.hash(seed, 1) * 4f;
        // phase grows by 0.5 per unit of left lost at the start and by 4 per unit at the end,
        // because the cubic term adds 3.5·u² per unit. beat is exp(-7·frac(phase)), a spike of 1
        // at each wrap that decays to about 0.001, so beats come eight times faster near zero.
        float beat = (float) Math.exp(-7f * ChainFx.frac(phase));
        // urgent only ramps in over the last 30 percent of the trial, since its argument is
        // negative while u is below 0.7.
        float urgent = RonovaGfx.smooth((u - 0.7f) / 0.3f);
        // aa is the caller's alpha faded in over the first 0.6 s and is the base for every layer
        // below.
        float in = RonovaGfx.smooth(t / 0.6f);
        float aa = a * in;

        Vec3 mid = feet.add(0, h * 0.5, 0);
        Vec3 tc = ChainFx.toCam(mid);
        Vec3 head = feet.add(0, h, 0);
        float flick = 0.8f + 0.2f * ChainFx.sin(t * 11f + RonovaGfx.hash(seed, 2) * 6f) * ChainFx.sin(t * 4.7f);

        // ---- ground: dark pool, rune circle, pulsing halo and sigil under the owner ----
        RonovaGfx.alpha();
        // The ground stack is offset 0.005 to 0.025 upward, one layer above the next, so coplanar
        // decals do not fight in depth. The halo grows from 0.9h to 2.5h as beat decays after each
        // spike.
        RonovaGfx.rgb(0x0A0002, 0.55f * aa);
        RonovaGfx.ground(feet, h * 1.4f, RonovaAtlas.SOFT, 0f);
        RonovaGfx.rgb(0x3A0006, 0.7f * aa);
        RonovaGfx.ground(feet.add(0, 0.005, 0), h * 1.1f, RonovaAtlas.RUNE_CIRCLE, t * 0.3f);
        RonovaGfx.add();
        RonovaGfx.rgb(0xC0102A, (0.35f + 0.45f * beat) * aa * flick);
        RonovaGfx.hdr(2.0f + urgent);
        RonovaGfx.ground(feet.add(0, 0.015, 0), h * 1.1f, RonovaAtlas.RUNE_CIRCLE, t * 0.3f);
        RonovaGfx.rgb(0xFF2A3A, beat * (0.5f + 0.4f * urgent) * aa);
        RonovaGfx.hdr(2.6f);
        RonovaGfx.ground(feet.add(0, 0.02, 0), h * (0.9f + 1.6f * (1f - beat)), RonovaAtlas.HALO, 0f);
        RonovaGfx.rgb(0xFFD6D6, beat * 0.35f * aa);
        RonovaGfx.hdr(3.0f);
        RonovaGfx.ground(feet.add(0, 0.025, 0), h * 0.5f, RonovaAtlas.SIGIL, -t * 0.6f);

        // ---- the owner's silhouette: a dark fill behind three wavering glowing copies ----
        RonovaRegion sil = RonovaAtlas.SILHOUETTE.frame((int) (RonovaGfx.hash(seed, 3) * 4));
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x3A0006, 0.32f * aa);
        RonovaGfx.upright(ChainFx.off(mid, tc, -0.25), h * 1.2f, h * 1.2f, sil);
        RonovaGfx.add();
        // Copy k sways sideways by up to 0.12·(k+1) at its own rate and sits slightly further
        // behind the body. It is also a little larger and dimmer: alpha factor 0.32, 0.24 and 0.16
        // for k 0, 1 and 2.
        for (int k = 0; k < 3; k++) {
            float dx = 0.12f * ChainFx.sin(t * (1.3f + k * 0.7f) + k * 2);
            float dy = 0.05f * ChainFx.sin(t * 2.1f + k);
            Vec3 p = mid.add(RonovaGfx.right.scale(dx * (k + 1))).add(0, dy, 0);
            RonovaGfx.rgb(k == 0 ? 0xFF2A3A : 0xC0102A, (0.32f - k * 0.08f) * (0.7f + 0.3f * flick + 0.6f * beat) * aa);
            RonovaGfx.hdr(1.8f + beat);
            RonovaGfx.upright(ChainFx.off(p, tc, -0.2 - 0.05 * k), h * (1.18f + 0.06f * k), h * (1.18f + 0.06f * k), sil);
        }
        // soft body glow behind the copies
        RonovaGfx.rgb(0xC0102A, (0.3f + 0.3f * beat) * aa);
        RonovaGfx.hdr(1.6f);
        RonovaGfx.billboard(ChainFx.off(mid, tc, -0.3), h * 0.9f, h * 1.5f, RonovaAtlas.SOFT, 0f);

        // ---- wisps and embers spiralling up around the owner ----
        int nw = Math.round(9 * lod) + 2;
        for (int i = 0; i < nw; i++) {
            // Each particle loops its own phase ph at a per-particle rate and offset. As ph runs 0
            // to 1 it rises from 0.1h to 1.2h and its orbit radius shrinks from 0.25h to 0.125h.
            // ea is 0 at both ends of the climb, so a particle never pops when it wraps.
            float ph = ChainFx.frac(t * (0.35f + 0.25f * RonovaGfx.hash(seed, 10 + i)) + RonovaGfx.hash(seed, 11 + i));
            double an = RonovaGfx.hash(seed, 12 + i) * Math.PI * 2 + t * 0.7;
            float rad = h * (0.25f * (1f - ph * 0.5f));
            Vec3 p = feet.add(Math.cos(an) * rad, h * (0.1f + ph * 1.1f), Math.sin(an) * rad);
            float ea = ChainFx.sin(ph * (float) Math.PI) * aa;
            // Every third particle is a streaked soul wisp and the rest are embers. Of the embers,
            // i%4==1 picks the pale colour.
            if (i % 3 == 0) {
                RonovaGfx.rgb(0xC0102A, ea * 0.6f);
                RonovaGfx.hdr(2.0f);
                RonovaGfx.streak(p.add(0, 0.5 + 0.3 * ph, 0), p, 0.22f, 0.06f, RonovaAtlas.SOUL_WISP, 0f, 1f, ea, ea * 0.4f);
            } else {
                RonovaGfx.rgb(i % 4 == 1 ? 0xFFD6D6 : 0xFF2A3A, ea);
                RonovaGfx.hdr(2.6f);
                RonovaGfx.billboard(p, 0.06f + 0.05f * RonovaGfx.hash(seed, 13 + i), RonovaAtlas.EMBER, ph * 5f);
            }
        }

        // ---- a wavy thread toward the target, with pulses running along it ----
        if (ChainFx.finite(victim) && victim.distanceToSqr(feet) > 1.0) {
            Vec3 vt = victim.add(0, h * 0.55, 0);
            Vec3 d = vt.subtract(mid);
            double len = d.length();
            Vec3 dn = d.scale(1.0 / len);
            // The thread is cut at 7 blocks, so far targets get a 7-block thread aimed at them.
            // Its six segments wave vertically by 0.15 and fade linearly: segment k runs from
            // alpha (1-k/6)·aa to (1-(k+1)/6)·aa.
            float vis = (float) Math.min(len, 7.0);
            int seg = 6;
            for (int k = 0; k < seg; k++) {
                float s0 = (float) k / seg, s1 = (float) (k + 1) / seg;
                Vec3 p0 = mid.add(dn.scale(vis * s0)).add(0, 0.15 * ChainFx.sin(s0 * 9 - t * 3), 0);
                Vec3 p1 = mid.add(dn.scale(vis * s1)).add(0, 0.15 * ChainFx.sin(s1 * 9 - t * 3), 0);
                float fa = (1f - s0) * aa, fb = (1f - s1) * aa;
                RonovaGfx.rgb(0xC0102A, 0.35f);
                RonovaGfx.hdr(1.8f);
                RonovaGfx.streak(p0, p1, 0.07f, 0.07f, RonovaAtlas.SOFT.sub(0.5f, 0f, 0.5f, 1f), 0f, 1f, fa, fb);
            }
            for (int k = 0; k < 2; k++) {
                // Two pulses half a cycle apart run along the thread at 0.6 cycles per second at
                // the start and 2.0 at u 1, fading as they travel.
                float ph = ChainFx.frac(t * (0.6f + 1.4f * u) + k * 0.5f);
                Vec3 p = mid.add(dn.scale(vis * ph)).add(0, 0.15 * ChainFx.sin(ph * 9 - t * 3), 0);
                RonovaGfx.rgb(0xFFD6D6, (1f - ph) * aa);
                RonovaGfx.hdr(4.0f);
                RonovaGfx.billboard(p, 0.16f, RonovaAtlas.GLOW, 0f);
            }
        }

        // ---- the watcher eye floating over the owner's head ----
        Vec3 ep = head.add(0, 0.55 + 0.05 * ChainFx.sin(t * 1.9f), 0);
        RonovaGfx.alpha();
        RonovaGfx.rgba(1f, 1f, 1f, 0.95f * aa);
        RonovaGfx.billboard(ep, 0.5f, ChainFx.watcher(t, seed, true), 0f);
        RonovaGfx.add();
        RonovaGfx.rgb(0xFF2A3A, (0.4f + 0.6f * beat) * aa);
        RonovaGfx.hdr(2.2f + 2.0f * beat);
        RonovaGfx.billboard(ChainFx.off(ep, ChainFx.toCam(ep), -0.05), 0.9f + 0.4f * beat, RonovaAtlas.GLOW, 0f);
        // an urgency skull flare as the trial runs out
        if (urgent > 0f) {
            // sk is zero until urgent rises, then flashes the skull and body flare with each beat.
            float sk = urgent * beat;
            RonovaGfx.rgb(0xFF2A3A, 0.6f * sk * aa);
            RonovaGfx.hdr(3.0f);
            RonovaGfx.billboard(ChainFx.off(ep, ChainFx.toCam(ep), 0.05).add(0, 0.5, 0), 0.45f + 0.15f * beat, RonovaAtlas.SKULL, 0f);
            RonovaGfx.rgb(0xFFD6D6, 0.5f * sk * aa);
            RonovaGfx.hdr(4.0f);
            RonovaGfx.billboard(ChainFx.off(mid, tc, 0.2), h * 0.7f, RonovaAtlas.FLARE, t);
        }
    }

    // ================= SHATTER (19) =================
    // A burst at fx.origin, sized by fx.target (x = width, y = height): flash, shock rings,
    // blood, a flung silhouette, flying shards, and wisps arcing to the owner's eye.
    private static void shatter(RonovaVisual v, float t, float a) {
        Vec3 c0 = v.fx.origin();
        if (!ChainFx.finite(c0)) return;
        Vec3 dims = v.fx.target();
        // Missing or tiny dims fall back to 1.8 high by 0.6 wide, then h is clamped to 0.4 to 6
        // and w to 0.3 to 5.
        float h = Mth.clamp(ChainFx.finite(dims) && dims.y > 0.1 ? (float) dims.y : 1.8f, 0.4f, 6f);
        float w = Mth.clamp(ChainFx.finite(dims) && dims.x > 0.1 ? (float) dims.x : 0.6f, 0.3f, 5f);
        float lod = ChainFx.lod(c0);
        if (lod <= 0.01f) return;
        long seed = v.seed();
        Vec3 c = c0.add(0, h * 0.55, 0);
        Vec3 tc = ChainFx.toCam(c);
        Entity victimE = v.owner();
        Vec3 victim = victimE != null ? RonovaGfx.eye(victimE).add(0, -0.35, 0) : null;
        // r is the burst scale. Dims of 0.6 by 1.8 give max(0.9, 0.6) = 0.9.
        float r = Math.max(h * 0.5f, w);

        // ---- 0-0.5s: flash at the burst centre ----
        float k = RonovaGfx.clamp01(t / 0.5f);
        // fa falls quadratically: at t 0.25, k is 0.5 and fa is 0.25·a.
        float fa = (1f - k) * (1f - k) * a;
        RonovaGfx.add();
        RonovaGfx.rgb(0xFFD6D6, fa);
        RonovaGfx.hdr(5.0f);
        RonovaGfx.billboard(ChainFx.off(c, tc, 0.2), r * (1f + 2f * k), RonovaAtlas.GLOW, 0f);
        RonovaGfx.rgb(0xFF2A3A, fa);
        RonovaGfx.hdr(3.0f);
        RonovaGfx.billboard(ChainFx.off(c, tc, 0.15), r * (1.5f + 5f * k), RonovaAtlas.SOFT, 0f);
        RonovaGfx.rgb(0xFFFFFF, fa);
        RonovaGfx.hdr(4.0f);
        RonovaGfx.billboard(ChainFx.off(c, tc, 0.25), r * (1.2f + 1.5f * k), RonovaAtlas.STAR, t * 3f);
        // expanding shock ring
        float rk = RonovaGfx.clamp01(t / 0.7f);
        if (rk < 1f) {
            RonovaGfx.rgb(0xFF2A3A, (1f - rk) * a);
            RonovaGfx.hdr(2.6f);
            // The band centre grows as r·(1+9·√rk) and its half-width shrinks as 0.35·r·(1-rk)
            // plus 0.02. At rk 0.25 with r 0.9 the centre is at 4.95 and the half-width about
            // 0.26. The inner edge is clamped at 0.
            RonovaGfx.ring(c, RonovaGfx.right, RonovaGfx.up, Math.max(0, r * (1f + 9f * (float) Math.sqrt(rk)) - 0.35f * r * (1f - rk) - 0.02f), r * (1f + 9f * (float) Math.sqrt(rk)) + 0.35f * r * (1f - rk) + 0.02f, 40, RonovaAtlas.SOFT.sub(0.5f, 0f, 0.5f, 1f), 0f, 1);
        }
        // shockwave spreading over the ground
        float gk = RonovaGfx.clamp01(t / 0.9f);
        if (gk < 1f) {
            RonovaGfx.rgb(0xC0102A, (1f - gk) * 0.8f * a);
            RonovaGfx.hdr(2.2f);
            RonovaGfx.ground(c0, h * (1f + 5f * RonovaGfx.easeOut(gk)), RonovaAtlas.SHOCK, seed % 5);
        }

        // ---- scorched cracks on the ground ----
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x3A0006, (1f - RonovaGfx.clamp01(t / 1.8f)) * 0.6f * a);
        // The crack frame argument is scaled by 0.99 so it stays below 1 when the ramp ends at 0.8
        // s. Fill alpha fades out by 1.8 s.
        RonovaGfx.ground(c0.add(0, 0.01, 0), h * 1.6f, RonovaAtlas.ASH_CRACK.at(RonovaGfx.clamp01(t / 0.8f) * 0.99f), seed % 4);

        // ---- blood burst, then the silhouette is flung aside and dissolves ----
        float bk = RonovaGfx.clamp01(t / 0.7f);
        if (bk < 1f) {
            RonovaGfx.alpha();
            RonovaGfx.rgba(1f, 1f, 1f, (1f - bk * bk) * a);
            RonovaGfx.billboard(ChainFx.off(c, tc, 0.1), h * 1.4f, RonovaAtlas.BLOOD.at(bk * 0.99f), RonovaGfx.hash(seed, 2) * 6f);
        }
        // out is a cubic ease-out of the fling, starting at 0.08 s and ending at 0.98 s. At t 0.53
        // the clamp is 0.5 and out is 0.875. dv is the dissolve from 0.3 s to 0.95 s, bent by
        // dv·(0.6+0.4dv) so 0.5 maps to 0.4.
        float out = 1f - (float) Math.pow(1f - RonovaGfx.clamp01((t - 0.08f) / 0.9f), 3);
        float dv = RonovaGfx.clamp01((t - 0.3f) / 0.65f);
        dv = dv * (0.6f + 0.4f * dv);
        // The fling direction is the seeded unit vector with its height removed. When that is near
        // zero it falls back to ChainFx.X instead of normalising a zero vector.
        Vec3 fling = ChainFx.unit(seed, 3).multiply(1, 0, 1);
        fling = fling.lengthSqr() < 0.0001 ? ChainFx.X : fling.normalize();
        // sa fades in over 0.06 s, then out with the dissolve. The silhouette tilts up to 0.3
        // against the fling side.
        float sa = (t < 0.06f ? t / 0.06f : 1f) * (1f - dv) * a;
        if (sa > 0.01f) {
            RonovaRegion sil = RonovaAtlas.SILHOUETTE.frame((int) (RonovaGfx.hash(seed, 4) * 4));
            Vec3 sp = c.add(fling.scale(2.4 * out)).add(0, 0.3 * out, 0);
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x5A0008, 0.5f * sa);
            RonovaGfx.billboard(sp, h * 1.15f, h * 1.15f, sil, fling.x > 0 ? -0.3f * out : 0.3f * out);
            RonovaGfx.add();
            RonovaGfx.rgb(0xFF2A3A, 0.8f * sa);
            RonovaGfx.hdr(2.4f + dv * 2f);
            RonovaGfx.billboard(ChainFx.off(sp, tc, 0.05), h * 1.15f, h * 1.15f, sil, fling.x > 0 ? -0.3f * out : 0.3f * out);
            for (int e = 1; e <= 3; e++) {
                if (t <= 0.1f) break;
                // Afterimages e 1 to 3 replay the fling 0.055·e s late, at alpha 0.2625, 0.175 and
                // 0.0875 of sa.
                float ot = 1f - (float) Math.pow(1f - RonovaGfx.clamp01((t - 0.055f * e - 0.08f) / 0.9f), 3);
                if (t >= 0.7f) break;
                RonovaGfx.rgb(0xC0102A, 0.35f * (1f - e / 4f) * sa);
                RonovaGfx.hdr(1.8f);
                RonovaGfx.billboard(c.add(fling.scale(2.4 * ot)).add(0, 0.3 * ot, 0), h * 1.15f, h * 1.15f, sil, 0f);
            }
        }

        // ---- shards and eye fragments flying out of the burst ----
        int n = Math.round(26 * lod) + 6;
        for (int i = 0; i < n; i++) {
            float life = 0.7f + 0.6f * RonovaGfx.hash(seed, 20 + i);
            float pa = t - RonovaGfx.hash(seed, 21 + i) * 0.05f;
            if (pa < 0f || pa > life) continue;
            Vec3 d = ChainFx.unit(seed, 30 + i).add(0, 0.3, 0).normalize();
            float speed = 3.0f * (0.5f + RonovaGfx.hash(seed, 22 + i));
            float lk = pa / life;
            // The shard starts 0.6r out and travels speed·(1-e^(-2.2·pa))/2.2, a drag curve that
            // tops out at speed/2.2, while dropping 1.6·pa². For speed 3 at pa 0.5 that is about
            // 0.91 blocks out and 0.4 down.
            Vec3 p = c.add(d.scale(0.6 * r)).add(d.scale(speed * (1 - Math.exp(-2.2 * pa)) / 2.2)).add(0, -1.6 * pa * pa, 0);
            float size = r * (0.18f + 0.25f * RonovaGfx.hash(seed, 23 + i)) * (1f - lk * lk);
            float spin = (RonovaGfx.hash(seed, 24 + i) * 2f - 1f) * 14f * pa;
            Vec3 ax = ChainFx.unit(seed, 60 + i);
            // Builds sprite axes across the flight direction from a seeded vector. ChainFx.Y
            // stands in when that vector is parallel to d.
            Vec3 ay = ax.cross(d);
            ay = ay.lengthSqr() < 0.0001 ? ChainFx.Y : ay.normalize();
            ax = ay.cross(d).normalize();
            // Every fourth shard uses the eye-shard frames for its body. All shards then get an
            // additive glow pass on the plain shard frame with the same axes and spin.
            boolean eyeShard = (i % 4 == 0);
            RonovaGfx.alpha();
            RonovaGfx.rgba(1f, 1f, 1f, (1f - lk) * a);
            if (eyeShard) RonovaGfx.sprite(p, ax, ay, size, size, RonovaAtlas.EYE_SHARDS.frame(i), spin);
            else {
                RonovaGfx.rgb(0x5A0008, (1f - lk) * 0.8f * a);
                RonovaGfx.sprite(p, ax, ay, size, size, RonovaAtlas.SHARDS.frame(i), spin);
            }
            RonovaGfx.add();
            RonovaGfx.rgb(i % 3 == 0 ? 0xFFD6D6 : 0xFF2A3A, (1f - lk) * 0.8f * a);
            RonovaGfx.hdr(2.8f);
            RonovaGfx.sprite(p, ax, ay, size, size, RonovaAtlas.SHARDS.frame(i), spin);
        }

        // ---- wisps arcing from the burst to the owner ----
        int nw = Math.round(9 * lod) + 3;
        for (int i = 0; i < nw; i++) {
            if (victim == null || !ChainFx.finite(victim)) break;
            float st = 0.25f + 0.35f * RonovaGfx.hash(seed, 40 + i);
            float dur = 0.6f + 0.4f * RonovaGfx.hash(seed, 41 + i);
            // Wisp i starts at 0.25+0.35·hash, takes 0.6+0.4·hash, and stays 15 percent past
            // arrival to fade out. It flies along a quadratic curve bowed up to 1.5 to 3 blocks.
            // Its tail q sits 0.12 behind in eased progress.
            float wk = (t - st) / dur;
            if (wk < 0f || wk > 1.15f) continue;
            float e = RonovaGfx.easeInOut(Math.min(1f, wk));
            Vec3 bow = ChainFx.unit(seed, 70 + i).add(0, 1.2, 0).scale(1.5 + 1.5 * RonovaGfx.hash(seed, 42 + i));
            Vec3 p = bez(c, c.add(bow), victim, e);
            Vec3 q = bez(c, c.add(bow), victim, Math.max(0, e - 0.12f));
            // wa ramps up over the first 15 percent of the flight, then falls linearly to 0
            // between wk 1 and 1.15.
            float wa = (wk > 1f ? 1f - (wk - 1f) / 0.15f : RonovaGfx.smooth(wk / 0.15f)) * a;
            RonovaGfx.rgb(0xFF2A3A, 0.85f * wa);
            RonovaGfx.hdr(2.4f);
            RonovaGfx.streak(p, q, 0.25f, 0.05f, RonovaAtlas.SOUL_WISP, 0f, 1f, 1f, 0.3f);
            RonovaGfx.rgb(0xFFD6D6, wa);
            RonovaGfx.hdr(4.0f);
            RonovaGfx.billboard(p, 0.14f, RonovaAtlas.GLOW, 0f);
        }

        // ---- 0.9-1.4s: a ring flash at the owner as the wisps arrive ----
        if (victim != null && ChainFx.finite(victim)) {
            // The ring grows from 0.6 to 2.0 and fades as ak goes from 0 to 1.
            float ak = RonovaGfx.clamp01((t - 0.9f) / 0.5f);
            if (ak > 0f && ak < 1f) {
                RonovaGfx.rgb(0xFF2A3A, (1f - ak) * a);
                RonovaGfx.hdr(3.0f);
                RonovaGfx.billboard(ChainFx.off(victim, ChainFx.toCam(victim), 0.3), 0.6f + 1.4f * RonovaGfx.easeOut(ak), RonovaAtlas.RING, 0f);
            }
        }
        // ---- embers drifting out of the burst ----
        int nm = Math.round(14 * lod) + 4;
        for (int i = 0; i < nm; i++) {
            float life = 0.6f + 0.7f * RonovaGfx.hash(seed, 90 + i);
            // All embers launch at t 0 and each stops at its own life. Along d they approach at
            // most 0.7 of its length while rising 0.3 per second.
            float pa = t;
            if (pa > life) continue;
            Vec3 d = ChainFx.unit(seed, 95 + i).add(0, 0.4, 0);
            Vec3 p = c.add(d.scale((1 - Math.exp(-2.0f * pa)) / 2.0 * 1.4)).add(0, 0.3 * pa, 0);
            RonovaGfx.rgb(i % 5 == 0 ? 0xFFC06A : 0xFF2A3A, (1f - pa / life) * a);
            RonovaGfx.hdr(2.6f);
            RonovaGfx.billboard(p, 0.07f + 0.08f * RonovaGfx.hash(seed, 96 + i), RonovaAtlas.EMBER, pa * 3f);
        }

    }

    // ================= FAILED (20) =================
    // An eye opens above the owner and a scythe sweeps through; at the strike a flash, ground
    // shock rings, a collapsing light pillar, blood, glowing cracks, lilies and embers follow.
    private static void fail(RonovaVisual v, float t, float a) {
        Vec3 feet = v.ownerPos();
        if (!ChainFx.finite(feet)) return;
        // Unlike the copy cue, there is no owner-height fallback here: a bad radius means 1.8.
        float h = Mth.clamp(Float.isFinite(v.fx.radius()) && v.fx.radius() > 0.1f ? v.fx.radius() : 1.8f, 0.4f, 6f);
        float lod = ChainFx.lod(feet);
        if (lod <= 0.01f) return;
        long seed = v.seed();
        Vec3 mid = feet.add(0, h * 0.5, 0);
        Vec3 tc = ChainFx.toCam(mid);
        float strike = 0.95f;
        float st = t - strike;
        float open = RonovaGfx.smooth((t - 0.15f) / 0.55f) * (1f - RonovaGfx.smooth((t - 2.2f) / 0.6f));
        float dark = RonovaGfx.smooth(t / 0.4f) * (1f - RonovaGfx.smooth((t - 2.3f) / 0.7f));

        // ---- dark backdrop, rune circle and the eye above the owner ----
        Vec3 ep = feet.add(0, h + 3.2 + 0.1 * ChainFx.sin(t * 2f), 0);
        float es = 2.2f + h * 1.4f;
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x0A0002, 0.55f * dark * a);
        RonovaGfx.billboard(ChainFx.off(ep, ChainFx.toCam(ep), -1.0), es * 1.8f, es * 1.1f, RonovaAtlas.SOFT, 0f);
        RonovaGfx.rgb(0x3A0006, 0.5f * dark * a);
        RonovaGfx.billboard(ChainFx.off(ep, ChainFx.toCam(ep), -0.8), es * 1.5f, RonovaAtlas.RUNE_CIRCLE, t * 0.4f);
        RonovaGfx.add();
        RonovaGfx.rgb(0xC0102A, 0.45f * dark * a);
        RonovaGfx.hdr(2.0f);
        RonovaGfx.billboard(ChainFx.off(ep, ChainFx.toCam(ep), -0.7), es * 1.5f, RonovaAtlas.RUNE_CIRCLE, t * 0.4f);
        Vec3 g = mid.subtract(ep);
        // gv is the eye-to-owner direction's component along RonovaGfx.up, times 0.6 and clamped
        // to -0.6 to 0.3, blended in from 0.5 s to 0.8 s.
        float gv = (float) Mth.clamp(g.normalize().dot(RonovaGfx.up) * 0.6, -0.6, 0.3) * RonovaGfx.smooth((t - 0.5f) / 0.3f);
        // the eye glances down at the owner and flares around the strike
        ChainFx.eye(ep, RonovaGfx.right, RonovaGfx.up, es, open, 0f, gv, t, a, 1.4f + 2f * RonovaGfx.clamp01(1f - Math.abs(st) / 0.3f));

        // ---- a beam from the eye down to the owner before the strike ----
        float pin = RonovaGfx.smooth((t - 0.55f) / 0.25f) * (1f - RonovaGfx.smooth((t - 1.1f) / 0.3f));
        if (pin > 0f) {
            RonovaGfx.rgb(0xFF2A3A, 0.55f * pin * a);
            RonovaGfx.hdr(2.4f);
            RonovaGfx.streak(ep, mid, 0.9f, 0.3f, RonovaAtlas.SOFT.sub(0.5f, 0f, 0.5f, 1f), 0f, 1f, 1f, 0.6f);
            RonovaGfx.rgb(0xFFD6D6, 0.5f * pin * a);
            RonovaGfx.hdr(4.0f);
            RonovaGfx.streak(ep, mid, 0.18f, 0.06f, RonovaAtlas.SOFT.sub(0.5f, 0f, 0.5f, 1f), 0f, 1f, 1f, 1f);
        }

        // ---- the scythe: winds back, then sweeps through the owner at the strike ----
        float sw = st < 0f ? -0.25f * RonovaGfx.smooth((t - 0.55f) / 0.4f) : RonovaGfx.easeOut(st / 0.22f);
        float sa = (t < 0.55f ? 0f : RonovaGfx.smooth((t - 0.55f) / 0.15f)) * (1f - RonovaGfx.smooth((st - 0.25f) / 0.45f));
        if (sa > 0.01f) {
            // The swing plane is built from the flat part of the camera offset. ChainFx.Z is used
            // when the camera is straight above or below.
            Vec3 fwd = new Vec3(tc.x, 0, tc.z);
            fwd = fwd.lengthSqr() < 0.0001 ? ChainFx.Z : fwd.normalize();
            Vec3 side = fwd.cross(ChainFx.Y).normalize();
            float R = h * 1.25f + 0.6f;
            // the leading arc plus three fading trails behind it
            for (int e = 3; e >= 0; e--) {
                float ang = (float) (Math.PI * (1.15f - 1.3f * Math.max(-0.3f, sw - e * 0.07f)));
                Vec3 ax = side.scale(Math.cos(ang)).add(ChainFx.Y.scale(Math.sin(ang)));
                Vec3 ay = ChainFx.Y.scale(Math.cos(ang)).subtract(side.scale(Math.sin(ang)));
                Vec3 p = mid.add(ax.scale(R * 0.35));
                float ea = sa * (e == 0 ? 1f : 0.35f / e) * a;
                if (e == 0) {
                    RonovaGfx.alpha();
                    RonovaGfx.rgb(0x3A0006, 0.6f * ea);
                    RonovaGfx.sprite(p, ax, ay, R * 2.2f, R * 0.75f, RonovaAtlas.SCYTHE_ARC, 0f);
                }
                RonovaGfx.add();
                RonovaGfx.rgb(e == 0 ? 0xFFD6D6 : 0xFF2A3A, ea);
                RonovaGfx.hdr(e == 0 ? 4.5f : 2.4f);
                RonovaGfx.sprite(ChainFx.off(p, tc, 0.05), ax, ay, R * 2.1f, R * 0.7f, RonovaAtlas.SCYTHE_ARC, 0f);
            }
        }

        // ---- the strike and its aftermath ----
        if (st > 0f) {
            // Flash decays over 0.5 s. The three rings start 0.1 s apart and last 0.8, 1.0 and 1.2
            // s.
            float k = RonovaGfx.clamp01(st / 0.5f);
            float fa = (1f - k) * (1f - k) * a;
            RonovaGfx.add();
            RonovaGfx.rgb(0xFFFFFF, fa);
            RonovaGfx.hdr(5.0f);
            RonovaGfx.billboard(ChainFx.off(mid, tc, 0.3), h * (1.5f + 2f * k), RonovaAtlas.FLARE, st * 2f);
            RonovaGfx.rgb(0xFF2A3A, fa);
            RonovaGfx.hdr(3.0f);
            RonovaGfx.billboard(ChainFx.off(mid, tc, 0.2), h * (2.5f + 4f * k), RonovaAtlas.GLOW, 0f);
            // three staggered shock rings roll out over the ground
            for (int i = 0; i < 3; i++) {
                float rk = RonovaGfx.clamp01((st - i * 0.1f) / (0.8f + 0.2f * i));
                if (rk <= 0f || rk >= 1f) continue;
                RonovaGfx.rgb(i == 0 ? 0xFFD6D6 : 0xC0102A, (1f - rk) * (1f - rk) * a);
                RonovaGfx.hdr(3.0f - i * 0.6f);
                RonovaGfx.ground(feet.add(0, 0.02 + i * 0.01, 0), h * (1f + 6f * RonovaGfx.easeOut(rk)), RonovaAtlas.SHOCK, i);
            }
            // a light pillar collapsing into the ground
            float pk = RonovaGfx.clamp01(st / 0.6f);
            if (pk < 1f) {
                // The pillar top drops from 2.2h to the feet over 0.6 s while its width narrows to
                // half.
                Vec3 top = feet.add(0, h * 2.2 * (1f - RonovaGfx.easeIn(pk)), 0);
                RonovaGfx.rgb(0xFF2A3A, (1f - pk) * 0.8f * a);
                RonovaGfx.hdr(2.6f);
                RonovaGfx.streak(feet, top, h * 0.9f * (1f - pk * 0.5f), RonovaAtlas.SOFT.sub(0.5f, 0f, 0.5f, 1f));
                RonovaGfx.rgb(0xFFD6D6, (1f - pk) * a);
                RonovaGfx.hdr(4.0f);
                RonovaGfx.streak(feet, top, h * 0.25f, RonovaAtlas.SOFT.sub(0.5f, 0f, 0.5f, 1f));
            }
            // blood burst on the owner
            float bk = RonovaGfx.clamp01(st / 0.8f);
            if (bk < 1f) {
                RonovaGfx.alpha();
                RonovaGfx.rgba(1f, 1f, 1f, (1f - bk * bk) * a);
                RonovaGfx.billboard(ChainFx.off(mid, tc, 0.1), h * 1.8f, RonovaAtlas.BLOOD.at(bk * 0.99f), RonovaGfx.hash(seed, 5) * 6f);
            }
            // cr holds the cracks and lilies at full until st 1.2 and then fades them out. The
            // glow overlay fades separately by st 1.6.
            float cr = (1f - RonovaGfx.smooth((st - 1.2f) / 0.8f)) * a;
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x2A0004, 0.75f * cr);
            RonovaGfx.ground(feet.add(0, 0.005, 0), h * 2.4f, RonovaAtlas.ASH_CRACK.at(RonovaGfx.clamp01(st / 0.7f) * 0.99f), seed % 6);
            // glowing overlay on the cracks, fading out
            RonovaGfx.add();
            RonovaGfx.rgb(0xFF2A3A, 0.6f * cr * (1f - RonovaGfx.clamp01(st / 1.6f)));
            RonovaGfx.hdr(2.6f);
            RonovaGfx.ground(feet.add(0, 0.02, 0), h * 2.4f, RonovaAtlas.ASH_CRACK.at(RonovaGfx.clamp01(st / 0.7f) * 0.99f), seed % 6);
            // lilies blooming one after another around the owner
            int nl = Math.round(5 * lod) + 1;
            for (int i = 0; i < nl; i++) {
                double an = RonovaGfx.hash(seed, 50 + i) * Math.PI * 2;
                float rad = h * (0.4f + 0.7f * RonovaGfx.hash(seed, 51 + i));
                float bloom = RonovaGfx.easeOut((st - 0.1f - 0.08f * i) / 0.4f);
                if (bloom <= 0f) continue;
                ChainFx.lily(feet.add(Math.cos(an) * rad, 0.02, Math.sin(an) * rad), st, cr * bloom, seed, i, lod);
            }
            // embers and smoke rising from the ground
            int ne = Math.round(22 * lod) + 4;
            for (int i = 0; i < ne; i++) {
                float life = 1.2f + 0.8f * RonovaGfx.hash(seed, 60 + i);
                float pa = st - RonovaGfx.hash(seed, 61 + i) * 0.3f;
                if (pa < 0 || pa > life) continue;
                // Directions are flattened to 0.3 height. Particles spread toward 0.9h outward and
                // rise 1.4 per second. Every fourth is a dark smoke puff that grows with age, and
                // the rest are additive embers.
                Vec3 d = ChainFx.unit(seed, 62 + i).multiply(1, 0.3, 1);
                Vec3 p = feet.add(d.scale(h * 0.9 * (1 - Math.exp(-2.4 * pa)))).add(0, 0.2 + 1.4 * pa, 0);
                float lk = pa / life;
                if (i % 4 == 0) {
                    RonovaGfx.alpha();
                    RonovaGfx.rgb(0x140204, 0.45f * (1f - lk) * a);
                    RonovaGfx.billboard(p, 0.8f + 1.2f * lk, RonovaAtlas.SMOKE.frame(i), lk * 2f);
                } else {
                    RonovaGfx.add();
                    RonovaGfx.rgb(i % 3 == 0 ? 0xFFD6D6 : 0xFF2A3A, (1f - lk) * a);
                    RonovaGfx.hdr(2.8f);
                    RonovaGfx.billboard(p, 0.07f + 0.06f * RonovaGfx.hash(seed, 63 + i), RonovaAtlas.EMBER, lk * 4f);
                }
            }
        }

    }

    /**
     * Quadratic Bézier by repeated lerp: at t 0.5 it returns a/4 + b/2 + c/4, passing near but not
     * through the control point b.
     */
    private static Vec3 bez(Vec3 a, Vec3 b, Vec3 c, float t) {
        Vec3 ab = a.lerp(b, t), bc = b.lerp(c, t);
        return ab.lerp(bc, t);
    }
}
