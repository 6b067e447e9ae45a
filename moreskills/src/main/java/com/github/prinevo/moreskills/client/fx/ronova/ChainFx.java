/*
 * Draws one frame of a chain binding visual for a RonovaVisual through the RonovaGfx
 * immediate-mode calls. draw derives shared timers and sizes once: bt, bind, in, beat and spin,
 * plus R from the owner's box and the effect radius. It then emits the ground seal, lilies,
 * chains, bubble, eye and cast chain in that order, picking a blend mode with alpha() or add()
 * before each group. chain and curve lay each chain as fixed-length tiles along a sagging, swaying
 * arc. groundY caches its block scan in v.state, and mseed keeps every hashed value stable for one
 * owner and effect.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Chain binding effect:
 * <ul>
 *   <li><b>Ground seal</b> — a dark disc, counter-rotating rune circles, an
 *       ash crack, a sigil and a beat halo; during the binding phase also
 *       shock rings and a flare burst.</li>
 *   <li><b>Chains</b> — one chain per lily anchor around the owner, grown
 *       tile by tile from the anchor to a shackle on the owner.</li>
 *   <li><b>Bubble and eye</b> — a sphere around the owner with embers and
 *       smoke, and a blinking eye above its head.</li>
 * </ul>
 */
public final class ChainFx {

    /**
     * Axis constants shared by the helpers; Y is the up vector used in cross products and for
     * petal tips.
     */
    static final Vec3 X = new Vec3(1.0, 0.0, 0.0);
    static final Vec3 Y = new Vec3(0.0, 1.0, 0.0);
    static final Vec3 Z = new Vec3(0.0, 0.0, 1.0);
    /** World-space length of one chain texture tile. */
    private static final float TILE = 1.15F;
    /** Length of the binding phase. */
    private static final float BIND = 2.5F;
    /** Shackle heights per chain index, as a fraction of the owner's height. */
    private static final float[] SHACKLE_H = {0.18F, 0.62F, 0.55F, 0.2F, 0.45F, 0.35F, 0.7F, 0.3F};

    private ChainFx() {
    }

    /**
     * age is the running time and alpha a global fade multiplied into every color. The method
     * returns before drawing anything on a non-finite age or position, an alpha of 0.003 or less,
     * or a detail level of 0.01 or less.
     */
    public static void draw(RonovaVisual v, float age, float alpha) {
        if (!Float.isFinite(age) || age < 0F || alpha <= 0.003F) return;
        Entity o = v.owner();
        // With no owner the effect sits on the effect target, and the body size falls back to 1.8
        // tall by 0.6 wide.
        Vec3 feet = o == null ? v.fx.target() : v.ownerPos();
        if (!finite(feet)) return;
        // Clamping the box keeps very large or tiny hitboxes from pushing R and the shackle
        // heights out of range.
        float h = o != null ? Mth.clamp(o.getBbHeight(), 0.4F, 6.0F) : 1.8F;
        float w = o != null ? Mth.clamp(o.getBbWidth(), 0.3F, 5.0F) : 0.6F;
        float lod = lod(feet);
        if (lod <= 0.01F) return;
        boolean fp = selfView(o);
        long seed = mseed(v);
        double gy = groundY(v, feet);
        Vec3 base = new Vec3(feet.x, gy, feet.z);
        Vec3 mid = feet.add(0, h * 0.5, 0);
        // Worked example for a 1.8 by 0.6 player with an effect radius of 1.2: max(1.296, 0.69) +
        // 0.55 = 1.846, times a factor of 1, gives R ≈ 1.85. A non-finite radius also uses a
        // factor of 1.
        float R = Mth.clamp(Math.max(h * 0.72F, w * 1.15F) + 0.55F, 1.3F, 6.5F)
                * Mth.clamp(Float.isFinite(v.fx.radius()) ? v.fx.radius() / 1.2F : 1.0F, 0.6F, 2.0F);
        // Short-lived visuals (lastFront < 0) skip the intro and start past
        // the binding phase.
        if (v.lastFront == 0F) v.lastFront = v.until - v.born > 200 ? 1F : -1F;
        // lastFront doubles as a one-time flag: 0 means unset, then it is fixed to 1 or -1. The
        // skip path adds BIND + 1, so bt is already 3.5 at age 0 and every intro window below has
        // passed.
        float bt = v.lastFront < 0F ? age + BIND + 1.0F : age;
        float a = alpha;
        // The ramp argument runs from 0 at bt = 1.9 to 1 at bt = 2.5, so bind fades out over the
        // last 0.6 of the binding phase.
        float bind = 1F - RonovaGfx.smooth((bt - BIND + 0.6F) / 0.6F);
        // Fade-in over the first 0.35 of the effect.
        float in = RonovaGfx.smooth(bt / 0.35F);
        // Chain count is 4 when far (lod below 0.35) or in first person, 6 at middle detail and 8
        // up close. SHACKLE_H has 8 entries, so i % length never wraps at these counts.
        int n = lod < 0.35F || fp ? 4 : lod < 0.7F ? 6 : 8;
        // The seal grows from 0.35 to the full R * 2.6 as the ease argument reaches 1 at bt =
        // 0.55; with R = 1.85 the final size is about 4.81.
        float gs = R * 2.6F * (0.35F + 0.65F * RonovaGfx.easeOut(bt / 0.55F));
        float spin = age * 0.22F;
        // exp(-6 * frac) spikes to 1 once per 1 / 0.45 ≈ 2.22 of age and decays to about 0.0025
        // just before the next spike; a seeded hash shifts the phase.
        float beat = (float) Math.exp(-6F * frac(age * 0.45F + RonovaGfx.hash(seed, 1)));
        // Holds the strongest chain tug from the chain loop; the bubble glow reads it later, so
        // the chains must be drawn before the bubble.
        float tugAll = 0F;

        // ── Ground seal: dark disc, counter-rotating rune circles, ash crack,
        //    sigil and beat halo; the binding phase adds shock rings and a
        //    flare burst. ──────────────────────────────────────────────────
        RonovaGfx.alpha();
        // Each ground layer sits a few thousandths higher than the one before, which keeps the
        // stacked, nearly coplanar quads from z-fighting.
        RonovaGfx.rgb(0x0A0002, 0.72F * a * in);
        RonovaGfx.ground(base, gs * 1.05F, RonovaAtlas.SOFT, 0F);
        RonovaGfx.rgb(0x3A0006, 0.85F * a * in);
        RonovaGfx.ground(base.add(0, 0.005, 0), gs, RonovaAtlas.RUNE_CIRCLE, spin);
        RonovaGfx.rgb(0x5A0008, 0.6F * a * in);
        RonovaGfx.ground(base.add(0, 0.01, 0), gs * 0.62F, RonovaAtlas.RUNE_CIRCLE, -spin * 1.7F);
        RonovaGfx.rgb(0x2A0004, 0.7F * a * in * bind);
        // The crack frame advances with bt over 1.4 and is capped at 0.99 so its argument never
        // reaches 1. seed % 7 gives a fixed per-seed rotation between -6 and 6.
        RonovaGfx.ground(base.add(0, 0.012, 0), gs * 0.9F,
                RonovaAtlas.ASH_CRACK.at(RonovaGfx.clamp01(bt / 1.4F) * 0.99F), seed % 7);
        RonovaGfx.add();
        // The product of the two sines lies in [-1, 1], so flick stays between 0.64 and 1.0.
        float flick = 0.82F + 0.18F * sin(age * 13F + RonovaGfx.hash(seed, 2) * 6F)
                * sin(age * 7.3F);
        RonovaGfx.rgb(0xC0102A, (0.55F + 0.3F * beat) * a * in * flick); // molten seal
        RonovaGfx.hdr(2.2F);
        RonovaGfx.ground(base.add(0, 0.02, 0), gs, RonovaAtlas.RUNE_CIRCLE, spin);
        RonovaGfx.rgb(0xFF2A3A, (0.35F + 0.4F * beat) * a * in);
        RonovaGfx.hdr(2.8F);
        RonovaGfx.ground(base.add(0, 0.025, 0), gs * 0.62F, RonovaAtlas.RUNE_CIRCLE, -spin * 1.7F);
        RonovaGfx.rgb(0xFFD6D6, 0.25F * a * in * flick);
        RonovaGfx.hdr(3.0F);
        RonovaGfx.ground(base.add(0, 0.03, 0), gs * 0.3F, RonovaAtlas.SIGIL, spin * 3F);
        RonovaGfx.rgb(0xC0102A, 0.4F * beat * a);
        RonovaGfx.hdr(2.0F);
        RonovaGfx.ground(base.add(0, 0.035, 0), gs * (0.8F + 0.5F * (1F - beat)), RonovaAtlas.HALO, 0F);
        // This block runs only while bind is positive, that is until bt reaches BIND. The bright
        // crack overlay also fades out by bt = 1.6.
        if (bind > 0F) {
            RonovaGfx.rgb(0xFF2A3A, 0.8F * a * bind * (1F - RonovaGfx.clamp01(bt / 1.6F)));
            RonovaGfx.hdr(3.0F);
            RonovaGfx.ground(base.add(0, 0.04, 0), gs * 0.95F,
                    RonovaAtlas.ASH_CRACK.at(RonovaGfx.clamp01(bt / 1.4F) * 0.99F), seed % 7);
            // Three staggered shock rings, then a flare burst at the seal.
            for (int k = 0; k < 3; k++) {
                // Ring k starts at bt = 0.55 + 0.12k and lasts 0.7 + 0.2k: ring 0 covers 0.55 to
                // 1.25 and ring 2 covers 0.79 to 1.69. Outside (0, 1) the ring is skipped, so no
                // zero-size or fully faded quad is drawn.
                float st = 0.55F + k * 0.12F;
                float rt = RonovaGfx.clamp01((bt - st) / (0.7F + 0.2F * k));
                if (rt <= 0F || rt >= 1F) continue;
                RonovaGfx.rgb(k == 0 ? 0xFFD6D6 : 0xFF2A3A, (1F - rt) * (1F - rt) * a);
                RonovaGfx.hdr(3.2F - k * 0.6F);
                // The radius expands from 1.2R toward 8.2R while the alpha falls off with (1 - rt)
                // squared.
                RonovaGfx.ground(base.add(0, 0.05 + k * 0.01, 0), R * (1.2F + 7F * RonovaGfx.easeOut(rt)),
                        RonovaAtlas.SHOCK, k);
            }
            // sf rises from 0 at bt 0.5 to 1 at bt 0.75, then fades out through the smooth ramp
            // that starts at bt 0.9.
            float sf = RonovaGfx.clamp01((bt - 0.5F) / 0.25F) * (1F - RonovaGfx.smooth((bt - 0.9F) / 0.5F));
            RonovaGfx.rgb(0xFFD6D6, sf * a);
            RonovaGfx.hdr(5F);
            RonovaGfx.billboard(base.add(0, 0.2, 0), R * 2.2F * sf, RonovaAtlas.FLARE, age * 2F);
            RonovaGfx.rgb(0xFF2A3A, sf * 0.8F * a);
            RonovaGfx.hdr(3F);
            RonovaGfx.billboard(base.add(0, 0.3, 0), R * 3.5F * sf, RonovaAtlas.GLOW, 0F);
        }

        // ── Lilies at the chain anchors. ──────────────────────────────────
        for (int i = 0; i < n; i++) {
            // This angle must match the chain loop exactly, or lilies and chain anchors drift
            // apart. Slot i is evenly spaced, jittered by up to 0.3 of a slot, and the whole ring
            // is turned by a seeded offset.
            double ang = (i + RonovaGfx.hash(seed, 10 + i) * 0.3)
                    * Math.PI * 2.0 / n + RonovaGfx.hash(seed, 3) * 6F;
            Vec3 anchor = base.add(Math.cos(ang) * R * 1.12, 0.02, Math.sin(ang) * R * 1.12);
            // Lilies are drawn at half strength in first person.
            lily(anchor, age, a * in * (fp ? 0.5F : 1F), seed, i, lod);
        }

        // ── Chains from the ground anchors to shackles on the owner. ──────
        Vec3 tc = toCam(mid);
        for (int i = 0; i < n; i++) {
            double ang = (i + RonovaGfx.hash(seed, 10 + i) * 0.3)
                    * Math.PI * 2.0 / n + RonovaGfx.hash(seed, 3) * 6F;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 anchor = base.add(dir.scale(R * 1.12)).add(0, 0.02, 0);
            // Example: a 1.8-tall owner puts the first shackle at 0.18 * 1.8 = 0.324 above the
            // feet.
            float sh = SHACKLE_H[i % SHACKLE_H.length] * h;
            // Occasional sharp tug on each chain.
            float tug = (float) Math.pow(Math.max(0, Math.sin(
                    age * 0.9 + i * 1.7 + RonovaGfx.hash(seed, 20 + i) * 3)), 10);
            // The tenth power of the positive sine keeps tug near 0 most of the time: a sine of
            // 0.9 gives only 0.35. So each chain pulls hard only at the peak of its roughly
            // 7.0-long cycle, and tugAll keeps the largest value.
            tugAll = Math.max(tugAll, tug);
            // The shackle sits on the body edge in the same direction as its anchor, w * 0.42 +
            // 0.05 out from the center, and dips 0.06 at full tug.
            Vec3 shackle = feet.add(dir.scale(w * 0.42 + 0.05)).add(0, sh - 0.06 * tug, 0);
            // Chains launch in a stagger, chain i at bt = 0.12 + 0.07i (chain 7 at 0.61), and each
            // extends over 0.32.
            float launch = 0.12F + 0.07F * i;
            float ft = bt - launch;
            float hd = RonovaGfx.easeOut(ft / 0.32F);
            // Nothing is drawn for a chain while its grow fraction is not positive.
            if (hd <= 0F) continue;
            float snapT = ft - 0.32F;
            // While extending, sag falls from 1.15 toward 0.25 as hd grows. After the snap it
            // starts at 0.12 + 0.45 = 0.57 and settles to 0.12 as a damped 26-rad/s wobble.
            float sag = snapT < 0 ? 0.9F * (1F - hd) + 0.25F
                    : 0.12F + 0.45F * (float) Math.exp(-7F * snapT) * cos(26F * snapT);
            // A full tug pulls the chain taut, removing 70% of its sag.
            sag *= 1F - 0.7F * tug;
            sag += 0.03F * sin(age * 1.3F + i);
            // While extending, a fast 30-rad whip scaled by (1 - hd) is added on top of the slow
            // idle sway.
            float sway = 0.08F * sin(age * 1.1F + i * 2.1F)
                    + (snapT < 0 ? 0.4F * (1F - hd) * sin(ft * 30F + i) : 0);
            // glow combines a 0.35 base, the tug, and a snap flash that falls from 1 to 0 over the
            // first 0.4 after the snap.
            float glow = 0.35F + 0.65F * tug + (snapT > 0 && snapT < 0.4F ? 1F - snapT / 0.4F : 0);
            // dir × Y is horizontal and at right angles to the chain's ground direction, so sway
            // moves the chain sideways. Width is 0.2 for a 1.8-tall owner and scales with h / 1.8,
            // clamped to 0.7 to 1.6.
            chain(anchor, shackle, sag, dir.cross(Y), sway, hd, 0.2F * Mth.clamp(h / 1.8F, 0.7F, 1.6F),
                    a, glow, age, i, fp);
            // The shackle and anchor glows appear only once the chain has fully reached the owner.
            if (hd >= 1F) {
                // In first person the shackle is invisible within 0.9 of the camera and reaches
                // full strength at 2.1.
                float cf = fp ? RonovaGfx.clamp01((float) (RonovaGfx.camera.distanceTo(shackle) - 0.9) / 1.2F) : 1F;
                // Shackle sprite and its glow.
                Vec3 st = toCam(shackle);
                RonovaGfx.alpha();
                RonovaGfx.rgba(1F, 1F, 1F, 0.95F * a * cf);
                // off pushes each sprite a little toward the camera so it draws over the chain end
                // it sits on.
                RonovaGfx.billboard(off(shackle, st, 0.05), 0.42F, 0.21F, RonovaAtlas.SHACKLE,
                        sin(age * 0.7F + i) * 0.2F);
                RonovaGfx.add();
                RonovaGfx.rgb(0xFF2A3A, (0.4F + 0.6F * glow) * a * cf);
                RonovaGfx.hdr(2.5F);
                RonovaGfx.billboard(off(shackle, st, 0.07), 0.5F, RonovaAtlas.GLOW, 0F);
                // The snap flash lasts for the first 0.5 after the chain finishes extending.
                if (snapT > 0 && snapT < 0.5F) {
                    float sk = snapT / 0.5F;
                    // The snap: a star at the shackle and a flare at the anchor.
                    RonovaGfx.rgb(0xFFD6D6, (1F - sk) * a * cf);
                    RonovaGfx.hdr(5F);
                    RonovaGfx.billboard(off(shackle, st, 0.1),
                            0.9F * (1F - sk * 0.5F), RonovaAtlas.STAR, i);
                    RonovaGfx.rgb(0xFF2A3A, (1F - sk) * 0.8F * a);
                    RonovaGfx.hdr(3F);
                    RonovaGfx.billboard(off(anchor, toCam(anchor), 0.1),
                            1.2F * (1F - sk * 0.3F), RonovaAtlas.FLARE, -i);
                }
                RonovaGfx.rgb(0xC0102A, (0.3F + 0.5F * glow) * a);
                RonovaGfx.hdr(2F);
                RonovaGfx.billboard(anchor.add(0, 0.08, 0), 0.7F, RonovaAtlas.GLOW, 0F);
            }
        }

        // ── Bubble around the owner. ──────────────────────────────────────
        float bub = RonovaGfx.smooth((bt - 0.2F) / 0.9F) * a;
        // bub ramps in from bt 0.2 over 0.9 and already includes the global alpha.
        if (bub > 0.01F) {
            Vec3 c = feet.add(0, h * 0.5, 0);
            // The radius breathes by ±1.5%, grows from 0.6R to R, and swells by up to 0.04 on each
            // beat.
            float rr = R * (1F + 0.015F * sin(age * 2.1F))
                    * (0.6F + 0.4F * RonovaGfx.easeOut((bt - 0.2F) / 0.7F)) + 0.04F * beat;
            if (!fp) {
                // Full sphere in third person; a ground ring in first person.
                int st = lod < 0.4F ? 5 : 8;
                int sl = lod < 0.4F ? 10 : 16;
                RonovaGfx.alpha();
                RonovaGfx.rgb(0x1A0004, 0.22F * bub);
                // A dark backing billboard sits 0.2 rr behind the center as seen from the camera,
                // so it stays behind the sphere.
                RonovaGfx.billboard(off(c, tc, -rr * 0.2), rr * 2.3F, RonovaAtlas.SOFT, 0F);
                RonovaGfx.rgb(0x3A0006, (0.3F + 0.1F * beat) * bub);
                RonovaGfx.sphere(c, rr, st, sl, RonovaAtlas.BUBBLE, age * 0.05F, 2);
                RonovaGfx.add();
                RonovaGfx.rgb(0xC0102A, (0.28F + 0.25F * beat + 0.3F * tugAll) * bub);
                RonovaGfx.hdr(1.8F);
                RonovaGfx.sphere(c, rr * 0.995F, st, sl, RonovaAtlas.BUBBLE, -age * 0.08F + 1.3F, 3);
                RonovaGfx.rgb(0xFF2A3A, (0.45F + 0.2F * flick) * bub);
                RonovaGfx.hdr(2.2F);
                RonovaGfx.billboard(off(c, tc, rr * 0.05), rr * 2.18F, RonovaAtlas.HALO, age * 0.1F);
                RonovaGfx.rgb(0x5A0008, 0.3F * bub);
                RonovaGfx.hdr(1.4F);
                RonovaGfx.billboard(off(c, tc, rr * 0.04), rr * 2.35F, RonovaAtlas.SHOCK, -age * 0.2F);
                // A one-time ring flash rises from bt 0.2 over 0.15, then fades from bt 0.4; it
                // widens by up to 40% as it fades.
                float fl = RonovaGfx.clamp01((bt - 0.2F) / 0.15F)
                        * (1F - RonovaGfx.smooth((bt - 0.4F) / 0.6F));
                if (fl > 0) {
                    RonovaGfx.rgb(0xFFD6D6, fl * a);
                    RonovaGfx.hdr(4F);
                    RonovaGfx.billboard(off(c, tc, rr), rr * 2.6F * (1 + 0.4F * (1 - fl)),
                            RonovaAtlas.RING, 0F);
                }
            } else {
                // The first-person ring lies flat 0.1 above the seal in the X/Z plane, 0.24 wide
                // around rr, in 32 segments.
                RonovaGfx.add();
                RonovaGfx.rgb(0xC0102A, 0.22F * bub);
                RonovaGfx.hdr(1.5F);
                RonovaGfx.ring(base.add(0, 0.1, 0), X, Z, rr - 0.12F, rr + 0.12F, 32,
                        RonovaAtlas.SOFT.sub(0.5F, 0F, 0.5F, 1F), 0F, 1);
            }
            // Embers sinking inside the bubble; fewer in first person.
            int m = Math.round((fp ? 5 : 16) * lod);
            // The ember count scales with detail, for example 16 * 0.5 = 8; in first person it is
            // 5 * lod.
            for (int i = 0; i < m; i++) {
                // Each ember cycles its phase at a seeded rate. Over one cycle it sinks from 0.7
                // rr above the center to 0.55 rr below and spirals inward to 40% of its start
                // radius.
                float ph = frac(age * (0.25F + 0.2F * RonovaGfx.hash(seed, 40 + i))
                        + RonovaGfx.hash(seed, 41 + i));
                double an = RonovaGfx.hash(seed, 42 + i) * Math.PI * 2 + ph * 1.5;
                float rad = rr * (0.25F + 0.6F * RonovaGfx.hash(seed, 43 + i)) * (1F - 0.6F * ph);
                Vec3 p = c.add(Math.cos(an) * rad, rr * (0.7F - 1.25F * RonovaGfx.easeIn(ph)),
                        Math.sin(an) * rad);
                // First-person embers closer than about 1.1 (the square root of 1.2) to the camera
                // are skipped.
                if (fp && RonovaGfx.camera.distanceToSqr(p) < 1.2) continue;
                // sin(ph * π) is 0 at both ends of the cycle, so an ember wrapping from the bottom
                // back to the top does not pop.
                float ea = sin(ph * (float) Math.PI) * bub;
                RonovaGfx.rgb(i % 4 == 0 ? 0xFFD6D6 : 0xFF2A3A, ea * 0.9F);
                RonovaGfx.hdr(2.6F);
                RonovaGfx.billboard(p, 0.07F + 0.06F * RonovaGfx.hash(seed, 44 + i),
                        RonovaAtlas.EMBER, ph * 4F);
            }
            // Smoke puffs rising around the seal; none in first person.
            int sm = fp ? 0 : Math.round(5 * lod);
            RonovaGfx.alpha();
            for (int i = 0; i < sm; i++) {
                // Puffs are evenly staggered in phase by i / sm and rise from 0.3 to 1.7 above the
                // seal. The max guard only protects the division; with sm = 0 the loop never runs.
                float ph = frac(age * 0.12F + (float) i / Math.max(1, sm));
                double an = RonovaGfx.hash(seed, 60 + i) * Math.PI * 2 + age * 0.1;
                Vec3 p = base.add(Math.cos(an) * R * 1.1, 0.3 + ph * 1.4, Math.sin(an) * R * 1.1);
                RonovaGfx.rgb(0x140204, 0.4F * sin(ph * (float) Math.PI) * bub);
                RonovaGfx.billboard(p, 1.2F + 1.4F * ph, RonovaAtlas.SMOKE.frame(i), ph * 2F + i);
            }
        }

        // ── Eye above the owner's head. ───────────────────────────────────
        if (!fp) {
            // The eye floats 0.75 above the head and bobs by 0.06.
            Vec3 ep = feet.add(0, h + 0.75 + 0.06 * sin(age * 1.7F), 0);
            // Opens during the binding phase, then stays half open.
            float open = bt < BIND ? RonovaGfx.smooth((bt - 0.7F) / 0.45F)
                    * (1F - 0.55F * RonovaGfx.smooth((bt - 1.8F) / 0.6F)) : 0.45F;
            // During binding the eye opens from bt 0.7 over 0.45, then closes by 55% from bt 1.8.
            // That leaves 0.45, the same fixed value used after BIND. A blink then multiplies
            // openness down to 0 at its midpoint.
            float blk = blinkClose(age, seed);
            open *= 1F - blk;
            // The eye starts at 1.7 wide and shrinks to its resting 0.9 from bt 1.6 over 0.8.
            float es = bt < BIND ? 0.9F + 0.8F * (1F - RonovaGfx.smooth((bt - 1.6F) / 0.8F)) : 0.9F;
            // Gaze offset towards the camera.
            Vec3 g = RonovaGfx.camera.subtract(ep);
            // The camera offset is projected on the screen's right and up axes, scaled by 0.05 and
            // clamped to ±0.3. A camera 4 blocks to the right gives gu = 0.2. The vertical gaze is
            // biased 0.2 downward.
            float gu = (float) Mth.clamp(g.dot(RonovaGfx.right) * 0.05, -0.3, 0.3);
            float gv = (float) Mth.clamp(-0.2 + g.dot(RonovaGfx.up) * 0.05, -0.3, 0.3);
            // Passing 1 + beat makes the eye's HDR glow pulse between 1x and 2x.
            eye(ep, RonovaGfx.right, RonovaGfx.up, es, open, gu, gv, age, a * in, 1 + beat);
            if (bt < BIND) { // sigil and rune circle behind the eye
                // The sigil and circle behind the eye show from bt 0.4 and fade out from bt 1.7.
                float sg = RonovaGfx.smooth((bt - 0.4F) / 0.4F)
                        * (1F - RonovaGfx.smooth((bt - 1.7F) / 0.7F));
                RonovaGfx.add();
                RonovaGfx.rgb(0xFF2A3A, 0.7F * sg * a);
                RonovaGfx.hdr(2.6F);
                RonovaGfx.billboard(off(ep, toCam(ep), -0.1), 1.6F + 0.9F * sg, RonovaAtlas.SIGIL, 0F);
                RonovaGfx.rgb(0x5A0008, 0.5F * sg * a);
                RonovaGfx.hdr(1.3F);
                RonovaGfx.billboard(off(ep, toCam(ep), -0.15), 2.4F + 0.6F * sg,
                        RonovaAtlas.RUNE_CIRCLE, -age * 0.8F);
            }
        }

        // ── Cast: a chain shot from the caster to the target. ─────────────
        Vec3 caster = v.fx.origin().add(0, 1.3, 0);
        // The cast chain shows only for the first 0.9 of bt, and only when the caster is within 64
        // blocks. Its tip travels from the caster to the body's middle over 0.25, then it fades
        // between bt 0.3 and 0.85. It uses index 9 for its flow phase and is never faded by camera
        // distance.
        if (bt < 0.9F && finite(caster) && caster.distanceToSqr(mid) < 64 * 64) {
            float lt = RonovaGfx.easeOut(bt / 0.25F);
            float lf = 1F - RonovaGfx.smooth((bt - 0.3F) / 0.55F);
            Vec3 tip = caster.lerp(mid, lt);
            chain(caster, tip, 0.15F * (1F - lt), caster.subtract(mid).cross(Y).normalize(),
                    0.3F * (1F - lt), 1F, 0.16F, a * lf, 1.2F, age, 9, false);
            RonovaGfx.add();
            RonovaGfx.rgb(0xFFD6D6, lf * a);
            RonovaGfx.hdr(4F);
            RonovaGfx.billboard(tip, 0.8F, RonovaAtlas.STAR, age * 6F);
        }
    }

    // ── Chain drawing ─────────────────────────────────────────────────────

    /** Draws a sagging chain from {@code A} to {@code S}, grown to fraction
     *  {@code hd} of its length, in tiles of fixed world-space length. */
    static void chain(Vec3 A, Vec3 S, float sag, Vec3 side, float sway, float hd,
                      float width, float a, float glow, float t, int idx, boolean fp) {
        // Returns before drawing for chains shorter than 0.05, a nearly invisible alpha, or a
        // non-finite side vector.
        double L = A.distanceTo(S);
        if (L < 0.05 || a <= 0.003F || !finite(side)) return;
        // A near-zero side vector, such as a cast straight down, falls back to X so normalizing
        // never divides by almost nothing.
        Vec3 sd = side.lengthSqr() < 1e-6 ? X : side.normalize();
        float reach = (float) (L * Mth.clamp(hd, 0F, 1F));
        // At most 40 tiles are drawn, which covers 46 units of grown length.
        int n = Math.min(40, (int) Math.ceil(reach / TILE));
        for (int k = 0; k < n; k++) {
            float d0 = k * TILE;
            // Example with L = 3 and hd = 1: the tiles are [0, 1.15], [1.15, 2.3] and [2.3, 3.0].
            // The last is partial, with u1 = 0.7 / 1.15 ≈ 0.61, so its texture is cropped rather
            // than stretched.
            float d1 = Math.min(reach, (k + 1) * TILE);
            float s0 = (float) (d0 / L);
            float s1 = (float) (d1 / L);
            float u1 = (d1 - d0) / TILE; // UV length of this (possibly partial) tile
            Vec3 pa = curve(A, S, sag, sd, sway, s0, L);
            Vec3 pb = curve(A, S, sag, sd, sway, s1, L);
            // In first person each tile fades by the distance from the camera to its midpoint:
            // hidden within 0.8 and full at 2.2.
            float cf = fp ? RonovaGfx.clamp01((float) (RonovaGfx.camera.distanceTo(pa.lerp(pb, 0.5)) - 0.8) / 1.4F) : 1F;
            if (cf <= 0.01F) continue;
            // Glow pulse travelling along the chain.
            float flow = (float) Math.pow(Math.max(0, Math.sin((s0 + s1) * 3.5 - t * 4.5 + idx)), 4);
            // flow is a fourth-power sine wave along the chain with phase 7 * midpoint - 4.5t. It
            // travels from A toward S at about 0.64 of the chain length per unit of time.
            RonovaGfx.alpha();
            RonovaGfx.rgba(0.8F, 0.74F, 0.76F, a * cf);
            // Three passes per tile: the chain texture blended normally, an additive copy 2%
            // wider, and a 2.8x wide soft halo whose UV length stays 1.
            RonovaGfx.streak(pa, pb, width, RonovaAtlas.CHAIN, 0F, u1);
            RonovaGfx.add();
            // The glow factor is capped at 1.4; a flow of 1 with a glow of 2 would give 2.0 and be
            // clamped.
            RonovaGfx.rgb(0xFF2A3A, Mth.clamp((0.2F + 0.8F * flow) * glow, 0F, 1.4F) * a * cf);
            RonovaGfx.hdr(2.2F);
            RonovaGfx.streak(pa, pb, width * 1.02F, RonovaAtlas.CHAIN, 0F, u1);
            RonovaGfx.rgb(0xC0102A, (0.15F + 0.25F * flow) * glow * a * cf);
            RonovaGfx.hdr(1.6F);
            RonovaGfx.streak(pa, pb, width * 2.8F, RonovaAtlas.SOFT.sub(0.5F, 0F, 0.5F, 1F), 0F, 1F);
        }
        // While the chain is still growing, its head sits at s = reach / L = hd. Requiring n > 0
        // means at least one tile was drawn first.
        if (hd < 1F && n > 0) {
            Vec3 head = curve(A, S, sag, sd, sway, reach / (float) L, L);
            // Glowing head while the chain is still extending.
            RonovaGfx.add();
            RonovaGfx.rgb(0xFFD6D6, a);
            RonovaGfx.hdr(4.5F);
            RonovaGfx.billboard(head, 0.55F, RonovaAtlas.GLOW, 0F);
            RonovaGfx.rgb(0xFF2A3A, a * 0.8F);
            RonovaGfx.hdr(2.5F);
            RonovaGfx.billboard(head, 1.1F, RonovaAtlas.FLARE, t * 8F);
        }
    }

    /**
     * The bow 4s(1 - s) peaks at 1 when s = 0.5. Sag is scaled by min(1, 0.35L), so chains shorter
     * than about 2.86 droop less: L = 2 with sag 0.25 drops 0.175 at the middle. Bow and sin(πs)
     * are both 0 at s = 0 and s = 1, so the endpoints stay exactly on A and S.
     */
    private static Vec3 curve(Vec3 A, Vec3 S, float sag, Vec3 side, float sway, float s,
                              double L) {
        double bow = 4F * s * (1F - s);
        return A.lerp(S, s).add(0, -sag * bow * Math.min(1, L * 0.35), 0)
                .add(side.scale(sway * Math.sin(Math.PI * s)));
    }

    /** A five-petal lily rooted at {@code p}; the petals sway and flicker. */
    static void lily(Vec3 p, float t, float a, long seed, int i, float lod) {
        // Skipped when faint or when detail is below 0.2.
        if (a <= 0.01F || lod < 0.2F) return;
        int petals = 5;
        // The camera's right axis, flattened to horizontal, makes the petals fan across the view.
        // It falls back to X when the camera looks straight down.
        Vec3 side = new Vec3(RonovaGfx.right.x, 0, RonovaGfx.right.z);
        side = side.lengthSqr() < 1e-6 ? X : side.normalize();
        for (int k = 0; k < petals; k++) {
            // The five petals lean at -0.84, -0.42, 0, 0.42 and 0.84 rad, each swaying by ±0.08.
            float lean = (k - (petals - 1) * 0.5F) * 0.42F + 0.08F * sin(t * 1.6F + k + i * 2.3F);
            float len = 0.55F + 0.25F * RonovaGfx.hash(seed, 80 + i * 8 + k);
            // tipDir is a unit vector in the Y/side plane, and each sprite is centered halfway
            // along it. Each petal is drawn twice with the same quad: first a normally blended
            // base, then an additive glow.
            Vec3 tipDir = Y.scale(Math.cos(lean))
                    .add(side.scale(Math.sin(lean)));
            Vec3 c = p.add(tipDir.scale(len * 0.5));
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x3A0006, 0.9F * a);
            RonovaGfx.sprite(c, side.scale(Math.cos(lean)).subtract(Y.scale(Math.sin(lean))),
                    tipDir, len * 0.5F, len, RonovaAtlas.PETAL, 0F);
            RonovaGfx.add();
            RonovaGfx.rgb(0xC0102A, 0.55F * a * (0.8F + 0.2F * sin(t * 5F + k)));
            RonovaGfx.hdr(2F);
            RonovaGfx.sprite(c, side.scale(Math.cos(lean)).subtract(Y.scale(Math.sin(lean))),
                    tipDir, len * 0.5F, len, RonovaAtlas.PETAL, 0F);
        }
        RonovaGfx.add();
        RonovaGfx.rgb(0xFF2A3A, 0.5F * a);
        RonovaGfx.hdr(2.4F);
        RonovaGfx.billboard(p.add(0, 0.15, 0), 0.45F, RonovaAtlas.GLOW, 0F);
    }

    /** Watcher atlas frame for the current blink; {@code typeB} selects the
     *  second set of four frames. */
    static RonovaRegion watcher(float t, long seed, boolean typeB) {
        // Closure in [0, 1] maps to frame 0 to 3 through round(c * 3); c = 0.5 rounds 1.5 up to
        // frame 2.
        float c = blinkClose(t, seed);
        return RonovaAtlas.WATCHERS.frame((typeB ? 4 : 0) + Math.min(3, Math.round(c * 3F)));
    }

    /** Blink closure in [0, 1]; nonzero only for the first 0.22 of each
     *  seeded period. */
    static float blinkClose(float t, long seed) {
        // The period is 3.2 plus 2.5 times a seeded hash. ph is the time within the current
        // period, shifted by a second hash, and the closure is a half sine peaking at 1 when ph =
        // 0.11.
        float period = 3.2F + 2.5F * RonovaGfx.hash(seed, 7);
        float ph = frac(t / period + RonovaGfx.hash(seed, 8)) * period;
        return ph < 0.22F ? sin(ph / 0.22F * (float) Math.PI) : 0;
    }

    /** An eye at {@code c} spanning axes {@code x}/{@code y}; {@code open}
     *  scales the lid gap and {@code gu}/{@code gv} offset the gaze. */
    static void eye(Vec3 c, Vec3 x, Vec3 y, float w, float open, float gu, float gv, float t,
                    float a, float glow) {
        // Nothing is drawn when the eye is shut, nearly transparent, or tiny.
        if (open < 0.01F || a < 0.004F || w < 0.02F) return;
        // Example with w = 0.9 and open = 0.45: half-length 0.45 and half-height 0.9 * 0.25 * 0.45
        // ≈ 0.101.
        float hl = w * 0.5F;
        float hh = w * 0.25F * open;
        // The iris fades in as open goes from 0 to 0.625, since 1 / 1.6 = 0.625.
        float in = RonovaGfx.smooth(open * 1.6F);
        // Iris, pupil, glow and lids are each pushed toward the camera by small multiples of w,
        // which layers them in front of the eye base.
        Vec3 tc = toCam(c);
        // ── Eye base, then iris and pupil clipped to the lid opening. ──
        RonovaGfx.alpha();
        RonovaGfx.rgba(1F, 1F, 1F, a);
        Vec3 xs = x.scale(hl);
        Vec3 ys = y.scale(hh);
        RonovaGfx.quad(c.subtract(xs).subtract(ys), c.add(xs).subtract(ys),
                c.add(xs).add(ys), c.subtract(xs).add(ys), RonovaAtlas.EYE_BASE);
        if (in > 0.02F) {
            // The iris radius is 0.115 w and breathes by 2%.
            float R = w * 0.115F * (1F + 0.02F * sin(t * 6.3F));
            // Visible half-height of the iris, limited by the lid gap.
            float vis = Math.min(R, 0.54F * hh * 2F);
            // Horizontal gaze moves the iris by up to 0.3 * 0.25 w; vertical gaze moves it only by
            // up to 0.3 * 0.05 w.
            Vec3 ic = c.add(x.scale(gu * w * 0.25F)).add(y.scale(gv * w * 0.05F))
                    .add(tc.scale(w * 0.01));
            clipped(ic, x, y, R, vis, RonovaAtlas.IRIS, a * in);
            float P = R * 0.62F * (1F + 0.04F * sin(t * 2.2F));
            // The pupil is 0.62 of the iris size, sits slightly further toward the camera, and is
            // cropped to the same visible height.
            clipped(ic.add(tc.scale(w * 0.01)), x, y, P, Math.min(P, vis), RonovaAtlas.PUPIL, a * in);
            // Iris glow and a hot center point.
            RonovaGfx.add();
            RonovaGfx.rgb(0xFF2A3A, 0.7F * in * a);
            RonovaGfx.hdr(2.6F * glow);
            // The glow height is cropped by the same vis / R ratio, so a half-open eye gets a
            // flattened glow.
            RonovaGfx.billboard(ic.add(tc.scale(w * 0.02)), R * 2.4F, R * 2.4F * Math.min(1, vis / R),
                    RonovaAtlas.GLOW, 0F);
            RonovaGfx.rgb(0xFFD6D6, 0.8F * in * a * (0.85F + 0.15F * sin(t * 9F)));
            RonovaGfx.hdr(4.5F);
            RonovaGfx.billboard(ic.add(tc.scale(w * 0.03)), R * 0.5F, RonovaAtlas.GLOW, 0F);
        }
        // Upper and lower lids, then the outer glow.
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x2A0508, a);
        // The upper lid spans from the center line to the top and the lower lid from the bottom to
        // the center, both 0.04 w in front of the iris.
        Vec3 lc = c.add(tc.scale(w * 0.04));
        RonovaGfx.quad(lc.subtract(xs), lc.add(xs), lc.add(xs).add(ys), lc.subtract(xs).add(ys),
                RonovaAtlas.EYE_LID_UPPER);
        RonovaGfx.quad(lc.subtract(xs).subtract(ys), lc.add(xs).subtract(ys),
                lc.add(xs), lc.subtract(xs), RonovaAtlas.EYE_LID_LOWER);
        RonovaGfx.add();
        RonovaGfx.rgb(0xC0102A, 0.45F * open * a);
        RonovaGfx.hdr(2F * glow);
        // The outer glow sits behind the base. Its height keeps an extra 0.05 w, so a nearly
        // closed eye still shows a thin glow.
        Vec3 gc = c.subtract(tc.scale(w * 0.02));
        Vec3 gx = x.scale(hl * 1.6F);
        Vec3 gyv = y.scale(hh * 2.4F + w * 0.05F);
        RonovaGfx.quad(gc.subtract(gx).subtract(gyv), gc.add(gx).subtract(gyv),
                gc.add(gx).add(gyv), gc.subtract(gx).add(gyv), RonovaAtlas.EYE_GLOW);
    }

    /** A quad of half-width {@code r} and half-height {@code vis}, sampled
     *  from region {@code t} with its UVs cropped vertically to match. */
    private static void clipped(Vec3 c, Vec3 x, Vec3 y, float r, float vis, RonovaRegion t,
                                float a) {
        // f is the visible fraction of the height. The UVs take a centered band of that fraction:
        // vis = r / 2 samples v from 0.25 to 0.75, so the texture is cut off rather than squashed.
        if (vis <= 0.001F || r <= 0.001F) return;
        float f = Math.min(1F, vis / r);
        RonovaGfx.alpha();
        RonovaGfx.rgba(1F, 1F, 1F, a);
        Vec3 xs = x.scale(r);
        Vec3 ys = y.scale(vis);
        RonovaGfx.quad(c.subtract(xs).subtract(ys), c.add(xs).subtract(ys),
                c.add(xs).add(ys), c.subtract(xs).add(ys), t, 0F, 0.5F - 0.5F * f, 1F, 0.5F + 0.5F * f);
    }

    /**
     * Returns true only when o is the current camera entity and the view is first person; draw
     * then uses fewer chains, drops the sphere and eye, and fades items near the camera.
     */
    static boolean selfView(Entity o) {
        Minecraft mc = Minecraft.getInstance();
        return o != null && mc.getCameraEntity() == o
                && mc.options.getCameraType().isFirstPerson();
    }

    /**
     * Mixes the owner id and effect into one seed, so two effects on the same owner get different
     * layouts; the multiplication wraps as Java long arithmetic.
     */
    static long mseed(RonovaVisual v) {
        return v.fx.ownerId() * -7046029254386353131L + v.fx.effect() * 7146057691288625177L;
    }

    /** Top of the first collision shape at or below the feet, scanning down
     *  at most 24 blocks (falling back to the foot height). Cached in
     *  {@code v.state} for 10 ticks while the feet stay within 0.5 blocks. */
    private static double groundY(RonovaVisual v, Vec3 feet) {
        // The cache layout is [tick, ground y, feet y]. A hit needs to be under 10 ticks old with
        // the feet moved less than 0.5 vertically. It is still capped at the current feet, so
        // dropping 0.3 below the cached ground returns the feet height.
        ClientLevel level = Minecraft.getInstance().level;
        long tick = (long) RonovaGfx.now;
        if (v.state instanceof double[] s && s.length == 3
                && tick - (long) s[0] < 10 && Math.abs(s[2] - feet.y) < 0.5) {
            return Math.min(s[1], feet.y);
        }
        double y = feet.y;
        if (level != null) {
            // The scan starts in the block holding feet.y + 0.01. Feet at exactly 64.0 start in
            // block 64, find a full block at 63, and return 63 + 1 = 64.
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(
                    Mth.floor(feet.x), Mth.floor(feet.y + 0.01), Mth.floor(feet.z));
            // The scan stops after 24 blocks or at the minimum build height. Unloaded blocks count
            // as empty, and the foot height is kept when nothing is found.
            for (int i = 0; i < 24 && p.getY() > level.getMinBuildHeight(); i++) {
                if (level.isLoaded(p) && !level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
                    // The top of the collision shape is capped at the feet, so a shape reaching
                    // above the feet returns the feet height.
                    y = Math.min(feet.y, p.getY() + level.getBlockState(p).getCollisionShape(level, p)
                            .max(Direction.Axis.Y));
                    break;
                }
                p.move(0, -1, 0);
            }
        }
        // The cache is rewritten on every miss, including scans that found no ground.
        v.state = new double[] {tick, y, feet.y};
        return y;
    }

    /** Detail level by camera distance, scaled by the render budget. */
    static float lod(Vec3 p) {
        // Full detail under 20 blocks, linear down to 0.40 at 48 and to 0.12 at 96, then 0.06
        // beyond that. A distance of 34 gives 1 + 0.5 * (0.4 - 1) = 0.70, before the budget
        // multiplier.
        double d = RonovaGfx.camera.distanceTo(p);
        float k = d < 20 ? 1F
                : d < 48 ? (float) Mth.lerp((d - 20) / 28, 1.0, 0.40)
                : d < 96 ? (float) Mth.lerp((d - 48) / 48, 0.40, 0.12) : 0.06F;
        return k * RonovaGfx.budget();
    }

    /**
     * Subtracting the floor maps negative inputs into [0, 1) as well: frac(-0.25) = 0.75.
     */
    static float frac(float x) {
        return x - Mth.floor(x);
    }

    static float sin(double a) {
        return (float) Math.sin(a);
    }

    static float cos(double a) {
        return (float) Math.cos(a);
    }

    /**
     * Moves p along the unit camera direction tc by k; a negative k pushes it away from the
     * camera.
     */
    static Vec3 off(Vec3 p, Vec3 tc, double k) {
        return p.add(tc.scale(k));
    }

    /**
     * Unit vector from p toward the camera. When p is at the camera itself, the reversed forward
     * vector is used instead of normalizing a zero vector.
     */
    static Vec3 toCam(Vec3 p) {
        Vec3 t = RonovaGfx.camera.subtract(p);
        return t.lengthSqr() < 1e-8 ? RonovaGfx.forward.scale(-1) : t.normalize();
    }

    /**
     * A null vector counts as not finite.
     */
    static boolean finite(Vec3 p) {
        return p != null && Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z);
    }

    /**
     * z = 2h - 1 and r = sqrt(1 - z²) place the point on the unit sphere at the hashed angle; the
     * max keeps rounding from taking a square root of a negative.
     */
    static Vec3 unit(long seed, int id) {
        double th = RonovaGfx.hash(seed, id * 3) * Math.PI * 2;
        double z = RonovaGfx.hash(seed, id * 3 + 1) * 2 - 1;
        double r = Math.sqrt(Math.max(0, 1 - z * z));
        return new Vec3(r * Math.cos(th), z, r * Math.sin(th));
    }
}
