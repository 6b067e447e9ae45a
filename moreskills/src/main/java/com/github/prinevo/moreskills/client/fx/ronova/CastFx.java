/*
 * Draws the casting visual of a RonovaVisual. draw() checks the time and the owner vectors, works
 * out an anchor height and a palm point, then picks one of ten effect routines from the rounded fx
 * radius. Each routine recomputes everything from t, the strength a, the detail factor lod and the
 * seed on every call. Per-particle variation comes from RonovaGfx.hash(seed, index) rather than
 * stored state, since the class has no fields. Layers are issued as RonovaGfx calls, usually a
 * dark pass after alpha() and a bright pass after add() with an hdr() factor. Shared helpers build
 * crows, ground circles, camera-facing directions and hashed unit vectors.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class CastFx {
    private CastFx() {}

    /**
     * Returns without drawing when t is negative or not finite, or when the owner position or look
     * vector is null or non-finite. radial is only used as a lower bound on the strength handed to
     * the routines.
     */
    public static void draw(RonovaVisual v, float t, float radial) {
        if (!Float.isFinite(t) || t < 0) return;
        Entity owner = v.owner();
        Vec3 pos = v.ownerPos();
        Vec3 look = v.ownerLook();
        if (!finite(pos) || !finite(look)) return;
        // Owner bounding-box height clamped to 0.5..6, or 1.8 when there is no owner; most
        // routines place their parts as fractions of this value.
        float height = owner != null ? Mth.clamp(owner.getBbHeight(), 0.5F, 6.0F) : 1.8F;
        // Fallback palm point at 70% of the height, half a unit along the look vector. It is
        // replaced by RonovaGfx.hand only for a living owner whose hand vector is finite.
        Vec3 palm = pos.add(0.0D, height * 0.7D, 0.0D).add(look.scale(0.5D));
        if (owner != null && owner.isAlive()) {
            Vec3 hand = RonovaGfx.hand(owner);
            if (finite(hand)) palm = hand;
        }
        // The fx radius selects the effect: 2.6 rounds to 3 (mandala), a non-finite radius becomes
        // 1 (palm), 0 clamps up to 1, and 12 clamps down to 10.
        int mode = Mth.clamp(Math.round(Float.isFinite(v.fx.radius()) ? v.fx.radius() : 1.0F), 1, 10);
        // Strength ramps in over the first 0.1 of t up to 0.6, and radial can raise it further.
        // For example, t = 0.05 with radial 0 gives 0.5 * 0.6 = 0.3.
        float appear = Math.max(radial, Math.min(1.0F, t * 10.0F) * 0.6F);
        float lod = BeamFx.lod(pos);
        long seed = v.seed();
        // Built once from the owner position and look vector; eye() places its centre against this
        // basis's normal.
        RonovaGfx.Basis flat = RonovaGfx.Basis.flat(pos, look);
        // Modes 7 and 8 share runes(): 8 uses a wider 7.0 circle, turns on the dark flare and adds
        // a smaller mandala at 70% strength. Mode 10 has no case and falls to the default crows.
        switch (mode) {
            case 1 -> palm(palm, look, t, appear, lod, seed);
            case 2 -> feathers(pos, height, t, appear, lod, seed);
            case 3 -> mandala(pos.add(0.0D, height * 0.62D, 0.0D).add(look.scale(1.4D)), look, t, appear, lod, seed, 2.8F);
            case 4 -> bubble(pos, height, t, appear, lod, seed);
            case 5 -> chains(pos, flat, t, appear, lod, seed);
            case 6 -> souls(pos, height, flat, t, appear, lod, seed);
            case 7 -> runes(pos, height, t, appear, lod, seed, 5.0F, false);
            case 8 -> {
                runes(pos, height, t, appear, lod, seed, 7.0F, true);
                mandala(pos.add(0.0D, height * 0.62D, 0.0D).add(look.scale(1.1D)), look, t, appear * 0.7F, lod, seed, 2.2F);
            }
            case 9 -> eye(pos, height, flat, t, appear, lod, seed);
            default -> crows(pos, height, t, appear, lod, seed);
        }
    }

    /**
     * Palm burst made of a soft backdrop, a rune circle drawn dark then bright, core glows, a
     * short star flash, two expanding rings and hashed lightning bolts.
     */
    private static void palm(Vec3 hand, Vec3 look, float t, float a, float lod, long seed) {
        Vec3 toC = toCam(hand);
        // ignite grows over the first 0.18 of t, fade starts at t = 0.5 over a 0.8 span, and
        // flicker wobbles between 0.7 and 1.0.
        float ignite = RonovaGfx.easeOut(t / 0.18F);
        float fade = 1.0F - RonovaGfx.smooth((t - 0.5F) / 0.8F);
        float flicker = 0.85F + 0.15F * (float) Math.sin(t * 47.0F);
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x3A0006, 0.8F * ignite * fade * a);
        // The off() offsets (-0.05, 0.05, 0.08, 0.1, 0.09) move each layer a little along the line
        // toward the camera, so the bright cores sit in front of the soft backdrop.
        RonovaGfx.billboard(off(hand, toC, -0.05D), 1.4F * ignite, RonovaAtlas.SOFT, 0.0F);
        RonovaGfx.Basis sigil = RonovaGfx.Basis.of(hand.add(look.scale(0.15D)), look);
        float r = 0.4F + 1.1F * ignite;
        RonovaGfx.rgb(0x5A0008, 0.7F * ignite * fade * a);
        RonovaGfx.sprite(sigil.origin(), sigil.right(), sigil.up(), r, r, RonovaAtlas.RUNE_CIRCLE, t * 2.6F);
        RonovaGfx.add();
        RonovaGfx.rgb(0xFF2A3A, 0.65F * ignite * fade * a);
        RonovaGfx.hdr(2.4F);
        RonovaGfx.sprite(sigil.origin(), sigil.right(), sigil.up(), r, r, RonovaAtlas.RUNE_CIRCLE, t * 2.6F);
        RonovaGfx.rgb(0xC0102A, 0.6F * fade * a * flicker);
        RonovaGfx.hdr(2.0F);
        RonovaGfx.billboard(off(hand, toC, 0.05D), 0.5F + 0.9F * ignite, RonovaAtlas.GLOW, 0.0F);
        RonovaGfx.rgb(0xFFD6D6, fade * a * flicker);
        RonovaGfx.hdr(4.0F);
        RonovaGfx.billboard(off(hand, toC, 0.08D), 0.25F + 0.2F * ignite, RonovaAtlas.GLOW, 0.0F);
        // The star flash falls linearly to zero at t = 0.45; at t = 0.225 it is 0.5. It scales
        // both alpha and star size, so it vanishes entirely.
        float flash = RonovaGfx.clamp01(1.0F - t / 0.45F);
        RonovaGfx.rgb(0xFFFFFF, flash * a);
        RonovaGfx.hdr(3.5F);
        RonovaGfx.billboard(off(hand, toC, 0.1D), (1.6F + 1.4F * ignite) * flash, RonovaAtlas.STAR, t * 3.0F);
        RonovaGfx.rgb(0xFF2A3A, flash * 0.8F * a);
        RonovaGfx.hdr(2.2F);
        RonovaGfx.billboard(off(hand, toC, 0.09D), (2.2F + 1.6F * ignite) * flash, RonovaAtlas.STAR, 0.785F - t * 2.0F);
        // Two rings start 0.12 apart and each expands over 0.55 of t. They are drawn only while
        // their progress is strictly inside (0, 1), so ring 1 shows from t = 0.12 to 0.67.
        for (int i = 0; i < 2; i++) {
            float rt = RonovaGfx.clamp01((t - i * 0.12F) / 0.55F);
            if (rt > 0.0F && rt < 1.0F) {
                RonovaGfx.rgba(1.0F, 0.35F, 0.4F, (1.0F - rt) * 0.7F * a);
                RonovaGfx.hdr(2.0F);
                RonovaGfx.sprite(sigil.origin(), sigil.right(), sigil.up(), 0.4F + 3.0F * RonovaGfx.easeOut(rt), 0.4F + 3.0F * RonovaGfx.easeOut(rt), RonovaAtlas.RING, 0.0F);
            }
        }
        // Bolt count scales with lod. Each bolt reads hash slots i*3 and i*3+1 for a life of
        // 0.3..0.6 and a start delay of 0..0.25, and is skipped outside that window.
        int bolts = Math.round(14.0F * lod);
        for (int i = 0; i < bolts; i++) {
            float life = 0.3F + 0.3F * RonovaGfx.hash(seed, i * 3);
            float ba = t - RonovaGfx.hash(seed, i * 3 + 1) * 0.25F;
            if (ba < 0.0F || ba > life) continue;
            // A hashed direction plus 0.8 of the look vector, renormalised, so bolts lean forward
            // from the hand.
            Vec3 dir = unit(seed, 50 + i).add(look.scale(0.8D)).normalize();
            float k = ba / life;
            float grow = RonovaGfx.easeOut(k);
            Vec3 head = hand.add(dir.scale(0.15D + 1.6D * grow));
            RonovaGfx.rgb((i % 3 == 0) ? 0xFFD6D6 : 0xFF2A3A, (1.0F - k) * a);
            RonovaGfx.hdr(2.6F);
            // The tail trails behind the head by 0.35*(1-k)+0.05: 0.4 when the bolt starts,
            // shrinking to 0.05 as k reaches 1.
            RonovaGfx.streak(head.subtract(dir.scale(0.35D * (1.0F - k) + 0.05D)), head, 0.05F, 0.05F, RonovaAtlas.BEAM_STREAK, 0.0F, 1.0F, 0.1F, 1.0F);
        }
    }

    /**
     * Upward feather burst from the back height: a ground shock and a fading haze column, then
     * hashed feathers under drag and a falling pull, plus three spiralling crows.
     */
    private static void feathers(Vec3 pos, float height, float t, float a, float lod, long seed) {
        Vec3 back = pos.add(0.0D, height * 0.85D, 0.0D);
        float flashK = RonovaGfx.clamp01(t / 0.7F);
        RonovaGfx.add();
        RonovaGfx.rgb(0xC0102A, (1.0F - flashK) * 0.7F * a);
        RonovaGfx.hdr(2.0F);
        // The right axis (1,0,0) and up axis (0,0,1) lay the sprite flat on the horizontal plane,
        // a pattern the other ground layers repeat.
        RonovaGfx.sprite(pos.add(0.0D, 0.05D, 0.0D), new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D), 1.0F + 4.0F * RonovaGfx.easeOut(flashK), 1.0F + 4.0F * RonovaGfx.easeOut(flashK), RonovaAtlas.SHOCK, t);
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x1A0004, (1.0F - flashK) * 0.6F * a);
        RonovaGfx.streak(pos, back.add(0.0D, 2.5D * RonovaGfx.easeOut(flashK), 0.0D), 0.9F * (1.0F - flashK), 0.1F, RonovaAtlas.BEAM_HAZE, 0.1F, 0.9F, 1.0F, 1.0F);
        // The +4 keeps at least four feathers however small lod gets.
        int count = Math.round(24.0F * lod) + 4;
        for (int i = 0; i < count; i++) {
            float f0 = RonovaGfx.hash(seed, i * 5);
            float f1 = RonovaGfx.hash(seed, i * 5 + 1);
            float f2 = RonovaGfx.hash(seed, i * 5 + 2);
            float f3 = RonovaGfx.hash(seed, i * 5 + 3);
            // Each feather uses hash slots i*5..i*5+3: f3 delays the start by up to 0.15, f0 sets
            // a life of 1.2..1.7 and the upward speed, f1 the angle and f2 the sideways speed and
            // size.
            float ba = t - f3 * 0.15F;
            float life = 1.2F + 0.5F * f0;
            if (ba < 0.0F || ba > life) continue;
            double ang = f1 * Math.PI * 2.0D;
            double k = 2.1D;
            // filter is the distance covered by a unit velocity decaying as exp(-k*ba), and ret is
            // a drop that keeps growing once that velocity dies. At ba = 1: filter = (1 -
            // 0.1225)/2.1 ≈ 0.418 and ret ≈ 0.667 * 0.582 ≈ 0.388.
            double filter = (1.0D - Math.exp(-k * ba)) / k;
            double ret = 1.4D / k * (ba - filter);
            Vec3 vel = new Vec3(Math.cos(ang) * (1.0F + 2.0F * f2), 4.0F + 4.0F * f0, Math.sin(ang) * (1.0F + 2.0F * f2));
            // The sine and cosine sway grows with ba, so feathers drift more the longer they live.
            Vec3 p = back.add(Math.cos(ang) * 0.3D, 0.0D, Math.sin(ang) * 0.3D).add(vel.scale(filter)).add(Math.sin(ba * 5.0F + i) * 0.2D * ba, -ret, Math.cos(ba * 4.0F + i) * 0.2D * ba);
            float k2 = ba / life;
            // Fades in over the first 0.1 of age, then falls as 1 - k2², reaching zero at the end
            // of life.
            float fade = Math.min(1.0F, ba * 10.0F) * (1.0F - k2 * k2) * a;
            // The spin direction flips on f1 < 0.5, with a sine wobble added on top.
            float roll = (float) (ba * (3.0F + 4.0F * f2) * (f1 < 0.5F ? 1 : -1) + Math.sin(ba * 7.0F + i) * 0.7D);
            float sz = 0.4F + 0.3F * f2;
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x0E0006, 0.92F * fade);
            // Every fifth feather uses EYE_FEATHER. The second, additive pass is drawn 12% wider
            // and 6% taller as a red rim.
            RonovaGfx.billboard(p, sz * 0.5F, sz, i % 5 == 0 ? RonovaAtlas.EYE_FEATHER : RonovaAtlas.FEATHERS_SET.frame(i), roll);
            RonovaGfx.add();
            RonovaGfx.rgb(0xFF2A3A, 0.5F * fade * (1.0F - k2));
            RonovaGfx.hdr(2.2F);
            RonovaGfx.billboard(p, sz * 0.56F, sz * 1.06F, i % 5 == 0 ? RonovaAtlas.EYE_FEATHER : RonovaAtlas.FEATHERS_SET.frame(i), roll);
        }
        // Three crows start 0.1 apart and circle outward and upward over 1.4 of t. Their radius
        // grows from 0.6 to 2.0 and their height rises 4.5 above the first 0.5.
        for (int i = 0; i < 3; i++) {
            float ba = t - 0.05F - i * 0.1F;
            float life = 1.4F;
            if (ba < 0.0F || ba > life) continue;
            float k = ba / life;
            float ang = i * 2.1F + ba * 2.2F;
            float r = 0.6F + 1.4F * RonovaGfx.easeOut(k);
            Vec3 p = back.add(Math.cos(ang) * r, 0.5D + 4.5D * RonovaGfx.easeOut(k), Math.sin(ang) * r);
            // The tangent of the spiral plus an upward 3, passed to crow() so the sprite faces its
            // direction of travel.
            Vec3 vel = new Vec3(-Math.sin(ang) * r * 2.2D, 3.0D, Math.cos(ang) * r * 2.2D);
            crow(p, vel, 1.3F, ba * 3.5F + i * 0.3F, (1.0F - k * k) * a);
        }
    }

    /**
     * Disc facing the look vector that blooms in, then closes. Around it are a flash, two rings,
     * twelve feather petals and orbiting embers.
     */
    private static void mandala(Vec3 c, Vec3 look, float t, float a, float lod, long seed, float radius) {
        RonovaGfx.Basis basis = RonovaGfx.Basis.of(c, look);
        float bloom = RonovaGfx.easeOut(t / 0.25F);
        float close = 1.0F - RonovaGfx.smooth((t - 0.7F) / 0.7F);
        // Grows to full size over 0.25 of t and pulses by ±4%. Every later part is scaled from
        // this radius.
        float radius2 = radius * bloom * (1.0F + 0.04F * (float) Math.sin(t * 11.0F));
        float spin = t * 0.9F;
        RonovaGfx.alpha();
        RonovaGfx.rgba(1.0F, 1.0F, 1.0F, 0.85F * close * a);
        RonovaGfx.sprite(c, basis.right(), basis.up(), radius2, radius2, RonovaAtlas.MANDALA, spin);
        RonovaGfx.add();
        float flash = RonovaGfx.clamp01(1.0F - t / 0.4F);
        RonovaGfx.rgb(0xFF2A3A, (0.35F + 0.65F * flash) * close * a);
        RonovaGfx.hdr(1.6F + 2.0F * flash);
        // Red copy set 0.02 back along look and 2% larger. Its strength and hdr both drop as the
        // flash ends at t = 0.4.
        RonovaGfx.sprite(c.add(look.scale(-0.02D)), basis.right(), basis.up(), radius2 * 1.02F, radius2 * 1.02F, RonovaAtlas.MANDALA, spin);
        RonovaGfx.rgb(0xFFD6D6, flash * a);
        RonovaGfx.hdr(4.0F);
        RonovaGfx.billboard(c.add(look.scale(-0.05D)), radius2 * 0.5F * flash + 0.1F, RonovaAtlas.GLOW, 0.0F);
        RonovaGfx.rgb(0xFFFFFF, flash * a);
        RonovaGfx.hdr(3.0F);
        RonovaGfx.billboard(c.add(look.scale(-0.06D)), radius2 * 1.1F * flash, RonovaAtlas.STAR, t * 2.0F);
        // Two rings, 0.15 apart, expand to 2.4 times the disc radius over 0.6 of t.
        for (int i = 0; i < 2; i++) {
            float rt = RonovaGfx.clamp01((t - 0.05F - i * 0.15F) / 0.6F);
            if (rt > 0.0F && rt < 1.0F) {
                RonovaGfx.rgba(1.0F, 0.3F, 0.35F, (1.0F - rt) * 0.8F * a);
                RonovaGfx.hdr(2.2F);
                RonovaGfx.sprite(c, basis.right(), basis.up(), radius2 * (1.0F + 1.4F * RonovaGfx.easeOut(rt)), radius2 * (1.0F + 1.4F * RonovaGfx.easeOut(rt)), RonovaAtlas.RING, 0.0F);
            }
        }
        int petals = 12;
        // Each petal starts 0.015 later than the one before. The ring of petals turns against the
        // disc at 1.4 times its spin.
        for (int i = 0; i < petals; i++) {
            float pk = RonovaGfx.easeOut((t - 0.08F - i * 0.015F) / 0.3F);
            if (pk <= 0.0F) continue;
            double ang = Math.PI * 2.0D * i / petals - spin * 1.4D;
            Vec3 radial = basis.right().scale(Math.cos(ang)).add(basis.up().scale(Math.sin(ang)));
            // radial and its cross with look span the disc plane. Using radial as the sprite's up
            // axis points each feather outward.
            Vec3 side = radial.cross(look);
            float len = radius2 * 0.32F * pk;
            Vec3 p = c.add(radial.scale(radius2 * 0.5D + len * 0.5D));
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x12000A, 0.9F * close * a);
            RonovaGfx.sprite(p, side, radial, len * 0.4F, len, RonovaAtlas.EYE_FEATHER, 0.0F);
            RonovaGfx.add();
            RonovaGfx.rgb(0xC0102A, 0.55F * close * a);
            RonovaGfx.hdr(2.0F);
            RonovaGfx.sprite(p, side, radial, len * 0.44F, len * 1.04F, RonovaAtlas.EYE_FEATHER, 0.0F);
        }
        // Orbs use hash slots 70+i and 80+i. Even ones circle at 1.5 rad per unit t and odd ones
        // at -1.2, at 0.45..0.7 of the disc radius.
        int orbs = Math.round(10.0F * lod);
        for (int i = 0; i < orbs; i++) {
            double ang = RonovaGfx.hash(seed, 70 + i) * Math.PI * 2.0D + t * (i % 2 == 0 ? 1.5D : -1.2D);
            float r = radius2 * (0.45F + 0.25F * RonovaGfx.hash(seed, 80 + i));
            float fl = 0.5F + 0.5F * (float) Math.sin(t * 25.0F + i);
            RonovaGfx.add();
            RonovaGfx.rgb(0xFF2A3A, fl * close * a);
            RonovaGfx.hdr(3.0F);
            RonovaGfx.billboard(c.add(basis.right().scale(Math.cos(ang) * r)).add(basis.up().scale(Math.sin(ang) * r)), 0.08F, RonovaAtlas.EMBER, i);
        }
    }

    /**
     * Rune-ringed dome around the owner. Two counter-rotating spheres, rising horizontal rings, an
     * opening glow and circling motes.
     */
    private static void bubble(Vec3 pos, float height, float t, float a, float lod, long seed) {
        Vec3 center = pos.add(0.0D, height * 0.5D, 0.0D);
        float open = RonovaGfx.easeOut(t / 0.45F);
        float fade = 1.0F - RonovaGfx.smooth((t - 0.6F) / 0.8F);
        // A taller owner widens the dome. With height 3.6 the factor is 2, so once fully open r =
        // (0.6 + 2) * 2 = 5.2. Owners under 1.8 get no reduction.
        float r = (0.6F + 2.0F * open) * Math.max(1.0F, height / 1.8F);
        ground(pos, 2.0F * r * 1.2F, t, a * fade);
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x3A0006, 0.25F * fade * a);
        // The dark inner sphere sits at 98% of the radius under the additive outer one. The two
        // rotate in opposite directions.
        RonovaGfx.sphere(center, r * 0.98F, 7, 12, RonovaAtlas.BUBBLE, t * 0.5F, 2);
        RonovaGfx.add();
        RonovaGfx.rgb(0xC0102A, 0.5F * fade * a * (1.0F - 0.5F * open));
        RonovaGfx.hdr(1.8F);
        RonovaGfx.sphere(center, r, 7, 12, RonovaAtlas.BUBBLE, -t * 0.7F, 2);
        for (int i = 0; i < 3; i++) {
            // Three rings rise from the feet in a cycle that repeats 1.3 times per unit t, a third
            // of a cycle apart. Their brightness sin(π*rt) is zero at both ends.
            float rt = (t * 1.3F + i / 3.0F) % 1.0F;
            Vec3 rc = pos.add(0.0D, rt * height * 1.3D, 0.0D);
            // Ring radius follows a circular cross-section. With r = 2, height 1.8 and rt = 0.5: y
            // = 1.17, u = 1.17/4*2 - 1 = -0.415, rr = 2*sqrt(0.828) ≈ 1.82. The 0.05 floor keeps
            // rr at least about 0.22r.
            float rr = r * (float) Math.sqrt(Math.max(0.05D, 1.0D - Math.pow(rt * 1.3D * height / Math.max(0.1D, 2.0F * r) * 2.0D - 1.0D, 2.0D)));
            RonovaGfx.rgb(0xFF2A3A, (float) Math.sin(Math.PI * rt) * 0.7F * fade * a);
            RonovaGfx.hdr(2.2F);
            RonovaGfx.sprite(rc, new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D), rr * 2.0F, rr * 2.0F, RonovaAtlas.RING, t);
        }
        float flash = RonovaGfx.clamp01(1.0F - t / 0.35F);
        RonovaGfx.rgb(0xFFD6D6, flash * a);
        RonovaGfx.hdr(3.0F);
        RonovaGfx.billboard(center, r * flash * 1.2F, RonovaAtlas.GLOW, 0.0F);
        // Motes circle at 95% of r, drifting 0.8 rad per unit t. Their height wraps every 2.5 of
        // t.
        int motes = Math.round(16.0F * lod);
        for (int i = 0; i < motes; i++) {
            double ang = RonovaGfx.hash(seed, i) * Math.PI * 2.0D + t * 0.8D;
            float y = (RonovaGfx.hash(seed, 20 + i) + t * 0.4F) % 1.0F;
            float fl = 0.5F + 0.5F * (float) Math.sin(t * 20.0F + i * 1.7D);
            Vec3 p = pos.add(Math.cos(ang) * r * 0.95D, y * height * 1.4D, Math.sin(ang) * r * 0.95D);
            RonovaGfx.rgb((i % 3 == 0) ? 0xFFD6D6 : 0xFF2A3A, fl * fade * a);
            RonovaGfx.hdr(3.0F);
            RonovaGfx.billboard(p, 0.07F, RonovaAtlas.EMBER, i);
        }
    }

    /**
     * Ground sigil slam with a shock ring, then six chains reaching outward in lifted arcs, each
     * ending in a shackle and glow.
     */
    private static void chains(Vec3 pos, RonovaGfx.Basis flat, float t, float a, float lod, long seed) {
        float slam = RonovaGfx.easeOut(t / 0.3F);
        float fade = 1.0F - RonovaGfx.smooth((t - 0.8F) / 0.7F);
        Vec3 right = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 normal = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 c = pos.add(0.0D, 0.04D, 0.0D);
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x2A0004, 0.85F * fade * a);
        // The dark sigil reaches full size 5.5 over 0.3 of t. The additive copy 0.01 above pulses
        // with sin(18t).
        RonovaGfx.sprite(c, right, normal, 5.5F * slam, 5.5F * slam, RonovaAtlas.SIGIL, -t * 0.8F);
        RonovaGfx.add();
        float pulse = 0.5F + 0.4F * (float) Math.sin(t * 18.0F);
        RonovaGfx.rgb(0xFF2A3A, pulse * fade * a);
        RonovaGfx.hdr(2.2F);
        RonovaGfx.sprite(c.add(0.0D, 0.01D, 0.0D), right, normal, 5.5F * slam, 5.5F * slam, RonovaAtlas.SIGIL, -t * 0.8F);
        RonovaGfx.rgb(0xC0102A, (1.0F - RonovaGfx.clamp01(t / 0.5F)) * 0.8F * a);
        RonovaGfx.hdr(2.0F);
        // The shock grows from 1 to 10 over 0.5 of t while its alpha falls to zero.
        RonovaGfx.sprite(c.add(0.0D, 0.02D, 0.0D), right, normal, 1.0F + 9.0F * RonovaGfx.easeOut(t / 0.5F), 1.0F + 9.0F * RonovaGfx.easeOut(t / 0.5F), RonovaAtlas.SHOCK, 0.0F);
        int links = 6;
        for (int i = 0; i < links; i++) {
            float ck = RonovaGfx.easeOut((t - 0.05F - i * 0.04F) / 0.35F);
            if (ck <= 0.0F) continue;
            // Six evenly spaced chains, each turned up to 0.5 rad by its hash. Each starts 0.04
            // after the last.
            double ang = Math.PI * 2.0D * i / links + RonovaGfx.hash(seed, i) * 0.5D;
            Vec3 forward = new Vec3(Math.cos(ang), 0.0D, Math.sin(ang));
            float reach = 4.5F * ck;
            float lift = (float) Math.sin(Math.PI * RonovaGfx.clamp01(t / 1.1F)) * 1.2F;
            // One segment per 0.7 of reach, at least two. At full reach 4.5/0.7 = 6.43 gives 6.
            int seg = Math.max(2, (int) (reach / 0.7F));
            Vec3 prev = pos.add(0.0D, 0.2D, 0.0D);
            for (int s = 1; s <= seg; s++) {
                float f = s / (float) seg;
                // The arc height lift*sin(π f) is zero at both ends and peaks mid-chain. lift
                // itself rises and falls over 1.1 of t, and a small sine adds jitter.
                Vec3 p = pos.add(forward.scale(reach * f)).add(0.0D, 0.2D + lift * Math.sin(Math.PI * f) + 0.08D * Math.sin(t * 20.0F + s + i), 0.0D);
                RonovaGfx.alpha();
                RonovaGfx.rgb(0x1A0204, 0.95F * fade * a);
                RonovaGfx.streak(prev, p, 0.32F, RonovaAtlas.CHAIN, 0.0F, 1.0F);
                RonovaGfx.add();
                RonovaGfx.rgb(0xC0102A, 0.45F * fade * a);
                RonovaGfx.hdr(1.8F);
                RonovaGfx.streak(prev, p, 0.5F, RonovaAtlas.CHAIN, 0.0F, 1.0F);
                // prev carries the last point into the next segment, and after the loop it is the
                // chain tip.
                prev = p;
            }
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x1A0204, fade * a);
            // The shackle is rotated by the chain's angle so it lines up with its direction.
            RonovaGfx.billboard(prev, 0.5F, 0.25F, RonovaAtlas.SHACKLE, (float) ang);
            RonovaGfx.add();
            RonovaGfx.rgb(0xFF2A3A, (1.0F - ck * 0.6F) * fade * a);
            RonovaGfx.hdr(3.0F);
            RonovaGfx.billboard(prev, 0.4F, RonovaAtlas.GLOW, 0.0F);
        }
    }

    /**
     * Five silhouettes slide out from the owner, each leaving two fainter copies and tied back to
     * the chest by a wisp. Rising embers surround them.
     */
    private static void souls(Vec3 pos, float height, RonovaGfx.Basis flat, float t, float a, float lod, long seed) {
        Vec3 chest = pos.add(0.0D, height * 0.6D, 0.0D);
        float fade = 1.0F - RonovaGfx.smooth((t - 0.9F) / 0.6F);
        RonovaGfx.add();
        // Chest flash whose alpha falls to zero over 0.3 of t while its size shrinks from 1.8 to
        // 0.2.
        RonovaGfx.rgb(0xFFD6D6, RonovaGfx.clamp01(1.0F - t / 0.3F) * a);
        RonovaGfx.hdr(3.0F);
        RonovaGfx.billboard(chest, 1.6F * (1.0F - RonovaGfx.clamp01(t / 0.3F)) + 0.2F, RonovaAtlas.GLOW, 0.0F);
        for (int i = 0; i < 5; i++) {
            float k = RonovaGfx.easeOut((t - 0.05F - i * 0.05F) / 0.6F);
            if (k <= 0.0F) continue;
            // Figures are spaced 72° apart plus up to 0.4 rad of hash jitter, and turn slowly at
            // 0.3 rad per unit t. Each reaches radius 2.4, starting 0.05 after the last.
            double ang = Math.PI * 2.0D * i / 5.0D + RonovaGfx.hash(seed, i) * 0.4D + t * 0.3D;
            float r = 2.4F * k;
            float flick = 0.75F + 0.25F * (float) Math.sin(t * 30.0F + i * 2.3D);
            // Copies at 56%, 78% and 100% of r are drawn back to front. Alpha is 0.175, 0.35 and
            // then 1 for the leading copy.
            for (int e = 2; e >= 0; e--) {
                float kr = r * (1.0F - e * 0.22F);
                Vec3 p = pos.add(Math.cos(ang) * kr, height * 0.5D, Math.sin(ang) * kr);
                float af = ((e == 0) ? 1.0F : 0.35F / e) * fade * a;
                RonovaGfx.alpha();
                RonovaGfx.rgb(0x14000A, 0.8F * af);
                RonovaGfx.upright(p, height * 0.5F, height, RonovaAtlas.SILHOUETTE.frame(i));
                RonovaGfx.add();
                RonovaGfx.rgb(0xFF2A3A, 0.5F * af * flick);
                RonovaGfx.hdr(2.0F);
                RonovaGfx.upright(p, height * 0.56F, height * 1.06F, RonovaAtlas.SILHOUETTE.frame(i));
            }
            // The wisp runs from the chest to a point at the figure's current radius. It dims to
            // half as the figure reaches full distance.
            Vec3 orb = pos.add(Math.cos(ang) * r, height * 0.6D, Math.sin(ang) * r);
            RonovaGfx.add();
            RonovaGfx.rgb(0xC0102A, 0.6F * fade * a * (1.0F - k * 0.5F));
            RonovaGfx.hdr(2.0F);
            RonovaGfx.streak(chest, orb, 0.5F, 0.25F, RonovaAtlas.SOUL_WISP, 0.0F, 1.0F, 1.0F, 0.6F);
        }
        // Embers loop upward every 1/0.6 of t to 1.5 times the height. Alpha sin(π y) hides them
        // where they wrap.
        int embers = Math.round(12.0F * lod);
        for (int i = 0; i < embers; i++) {
            float y = (RonovaGfx.hash(seed, 30 + i) + t * 0.6F) % 1.0F;
            double ang = RonovaGfx.hash(seed, 40 + i) * Math.PI * 2.0D;
            float r = 0.5F + 2.2F * RonovaGfx.hash(seed, 50 + i);
            RonovaGfx.add();
            RonovaGfx.rgb(0xFF2A3A, (float) Math.sin(Math.PI * y) * fade * a);
            RonovaGfx.hdr(2.6F);
            RonovaGfx.billboard(pos.add(Math.cos(ang) * r, y * height * 1.5D, Math.sin(ang) * r), 0.07F, RonovaAtlas.EMBER, i);
        }
    }

    /**
     * Ground rune circle with eight rotating light spires and rising sparks. blackFlare adds three
     * dark expanding pulses.
     */
    private static void runes(Vec3 pos, float height, float t, float a, float lod, long seed, float radius, boolean blackFlare) {
        float open = RonovaGfx.easeOut(t / 0.35F);
        float fade = 1.0F - RonovaGfx.smooth((t - 0.9F) / 0.7F);
        // The circle opens over 0.35 of t. ground() skips it while radius*open is still 0.05 or
        // less.
        ground(pos, radius * open, t, a * fade);
        if (blackFlare) {
            // Three pulses start 0.18 apart and last 0.7 of t each, drawn only while strictly in
            // progress. They expand from 2 to 16 across the ground.
            for (int i = 0; i < 3; i++) {
                float pk = RonovaGfx.clamp01((t - i * 0.18F) / 0.7F);
                if (pk <= 0.0F || pk >= 1.0F) continue;
                RonovaGfx.alpha();
                RonovaGfx.rgba(0.04F, 0.0F, 0.015F, (1.0F - pk) * 0.55F * a);
                // Shifted half a unit away from the camera so the dark cloud sits behind the owner
                // from the viewer's side.
                RonovaGfx.billboard(pos.add(0.0D, height * 0.5D, 0.0D).add(toCam(pos).scale(-0.5D)), (1.0F + 9.0F * RonovaGfx.easeOut(pk)) * 1.2F, RonovaAtlas.SOFT, 0.0F);
                RonovaGfx.rgb(0x3A0006, (1.0F - pk) * 0.7F * a);
                RonovaGfx.sprite(pos.add(0.0D, 0.06D, 0.0D), new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D), 2.0F + 14.0F * RonovaGfx.easeOut(pk), 2.0F + 14.0F * RonovaGfx.easeOut(pk), RonovaAtlas.SHOCK, pk);
                RonovaGfx.add();
                RonovaGfx.rgb(0xC0102A, (1.0F - pk) * 0.6F * a);
                RonovaGfx.hdr(2.0F);
                RonovaGfx.sprite(pos.add(0.0D, 0.07D, 0.0D), new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D), 2.0F + 14.0F * RonovaGfx.easeOut(pk), 2.0F + 14.0F * RonovaGfx.easeOut(pk), RonovaAtlas.RING, 0.0F);
            }
        }
        int spires = 8;
        for (int i = 0; i < spires; i++) {
            // Spires circle at 42% of the opened radius, turning 0.9 rad per unit t.
            double ang = Math.PI * 2.0D * i / spires + t * 0.9D;
            float r = radius * open * 0.42F;
            // Height rises and falls as a sine over 1.2 of t, peaking at 1.6 times the owner
            // height, with each spire 0.03 later.
            float h = (float) Math.sin(Math.PI * RonovaGfx.clamp01((t - i * 0.03F) / 1.2F)) * height * 1.6F;
            Vec3 base = pos.add(Math.cos(ang) * r, 0.05D, Math.sin(ang) * r);
            RonovaGfx.add();
            RonovaGfx.rgb(blackFlare ? 0xC0102A : 0xFF2A3A, 0.6F * fade * a);
            RonovaGfx.hdr(2.2F);
            RonovaGfx.streak(base, base.add(0.0D, h, 0.0D), 0.25F, 0.02F, RonovaAtlas.BEAM_CORE, 0.1F, 0.9F, 1.0F, 0.0F);
            RonovaGfx.rgb(0xFFD6D6, 0.8F * fade * a);
            RonovaGfx.hdr(3.5F);
            RonovaGfx.billboard(base.add(0.0D, 0.1D, 0.0D), 0.3F, RonovaAtlas.GLOW, 0.0F);
        }
        // Sparks scatter inside 45% of the radius and rise at 1..2.5 units per unit t. The square
        // root on the hash spreads them evenly over the disc area rather than crowding the centre.
        int sparks = Math.round(18.0F * lod);
        for (int i = 0; i < sparks; i++) {
            float life = 0.9F + 0.5F * RonovaGfx.hash(seed, 60 + i);
            float ba = t - RonovaGfx.hash(seed, 61 + i) * 0.6F;
            if (ba < 0.0F || ba > life) continue;
            double ang = RonovaGfx.hash(seed, 62 + i) * Math.PI * 2.0D;
            float r = radius * 0.45F * (float) Math.sqrt(RonovaGfx.hash(seed, 63 + i));
            float k = ba / life;
            Vec3 p = pos.add(Math.cos(ang) * r, ba * (1.0D + 1.5D * RonovaGfx.hash(seed, 64 + i)), Math.sin(ang) * r);
            RonovaGfx.add();
            RonovaGfx.rgb((i % 3 == 0) ? 0xFFD6D6 : 0xFF2A3A, (1.0F - k) * (0.6F + 0.4F * (float) Math.sin(ba * 25.0F + i)) * a);
            RonovaGfx.hdr(2.8F);
            RonovaGfx.billboard(p, 0.07F, RonovaAtlas.EMBER, i);
        }
    }

    /**
     * Giant eye above and behind the owner. A brand sigil, an eyelid that opens and shuts, layered
     * pupil, iris and ornament, a flash and blinking watchers.
     */
    private static void eye(Vec3 pos, float height, RonovaGfx.Basis flat, float t, float a, float lod, long seed) {
        Vec3 c = pos.add(0.0D, height * 1.35D, 0.0D).subtract(flat.normal().scale(2.4D));
        // The lid opens from t = 0.12 over 0.3 and closes from t = 1.15 over 0.35. The product of
        // the two curves gives the lid height factor.
        float open = RonovaGfx.easeOut((t - 0.12F) / 0.3F) * (1.0F - RonovaGfx.smooth((t - 1.15F) / 0.35F));
        float appear = RonovaGfx.easeOut(t / 0.5F);
        // Size grows from 5.525 to 6.5 as appear rises over the first 0.5 of t.
        float size = 6.5F * (0.85F + 0.15F * appear);
        float breathe = 0.02F * (float) Math.sin(t * 37.0F);
        float flick = 0.85F + 0.15F * (float) Math.sin(t * 23.0F);
        RonovaGfx.alpha();
        RonovaGfx.rgba(1.0F, 1.0F, 1.0F, 0.9F * appear * a);
        // The brand layers sit 0.3 and 0.28 away from the camera, behind every eye part.
        RonovaGfx.billboard(c.add(toCam(c).scale(-0.3D)), size * 1.5F, size * 0.75F, RonovaAtlas.BRAND, 0.0F);
        RonovaGfx.add();
        RonovaGfx.rgb(0xFF2A3A, 0.6F * appear * a * flick);
        RonovaGfx.hdr(2.0F);
        RonovaGfx.billboard(c.add(toCam(c).scale(-0.28D)), size * 1.5F, size * 0.75F, RonovaAtlas.BRAND_LIGHT, 0.0F);
        // Eye parts are skipped while the lid is almost shut. Lid height and pupil height scale
        // with open, and the iris opens 1.3 times faster.
        if (open > 0.01F) {
            RonovaGfx.alpha();
            RonovaGfx.rgba(1.0F, 1.0F, 1.0F, a);
            RonovaGfx.billboard(c, size, size * 0.5F * open, RonovaAtlas.EYE_BASE, breathe);
            RonovaGfx.rgba(1.0F, 1.0F, 1.0F, a);
            // Camera-ward offsets stack the parts: pupil +0.02, iris +0.03, glow -0.05, ornament
            // -0.06.
            RonovaGfx.billboard(c.add(toCam(c).scale(0.02D)), size * 0.14F, size * 0.42F * open, RonovaAtlas.PUPIL, 0.0F);
            RonovaGfx.add();
            RonovaGfx.rgb(0xC0102A, 0.9F * a * flick);
            RonovaGfx.hdr(2.4F);
            RonovaGfx.billboard(c.add(toCam(c).scale(0.03D)), size * 0.42F, size * 0.42F * Math.min(1.0F, open * 1.3F), RonovaAtlas.IRIS, t * 0.6F);
            RonovaGfx.rgb(0xFF2A3A, 0.7F * a);
            RonovaGfx.hdr(1.8F);
            RonovaGfx.billboard(c.add(toCam(c).scale(-0.05D)), size * 1.4F, size * 0.8F, RonovaAtlas.EYE_GLOW, 0.0F);
            RonovaGfx.rgb(0xC0102A, 0.55F * open * a);
            RonovaGfx.hdr(2.0F);
            RonovaGfx.billboard(c.add(toCam(c).scale(-0.06D)), size * 1.25F, size * 1.25F, RonovaAtlas.EYE_ORNAMENT, -t * 0.4F);
        }
        // Triangular flash peaking at t = 0.35 and zero beyond ±0.2. At t = 0.25 it is 0.5.
        float flash = RonovaGfx.clamp01(1.0F - Math.abs(t - 0.35F) / 0.2F);
        RonovaGfx.add();
        RonovaGfx.rgb(0xFFFFFF, flash * a);
        RonovaGfx.hdr(4.0F);
        RonovaGfx.billboard(c.add(toCam(c).scale(0.1D)), size * 0.9F * flash, RonovaAtlas.STAR, t);
        RonovaGfx.rgb(0xFFD6D6, flash * 0.7F * a);
        RonovaGfx.hdr(3.0F);
        RonovaGfx.billboard(c.add(toCam(c).scale(0.08D)), size * 0.5F * flash, RonovaAtlas.GLOW, 0.0F);
        // Watchers sit on an ellipse 0.75 by 0.45 of the size, spanned by RonovaGfx.right and
        // RonovaGfx.up. They appear from t = 0.3, each 0.05 later, and fade from t = 1.1.
        int watchers = Math.round(8.0F * lod);
        for (int i = 0; i < watchers; i++) {
            float wk = RonovaGfx.easeOut((t - 0.3F - i * 0.05F) / 0.3F) * (1.0F - RonovaGfx.smooth((t - 1.1F) / 0.4F));
            if (wk <= 0.0F) continue;
            double ang = Math.PI * 2.0D * i / Math.max(1, watchers) + RonovaGfx.hash(seed, i);
            Vec3 p = c.add(RonovaGfx.right.scale(Math.cos(ang) * size * 0.75D)).add(RonovaGfx.up.scale(Math.sin(ang) * size * 0.45D));
            // The blink phase cycles 2.2 times per unit t. In its last 15% the phase maps to
            // frames 0..4, capped at 3; 0.925 gives frame 2. Even watchers use frames 0-3 and odd
            // ones 4-7.
            float blink = (t * 2.2F + RonovaGfx.hash(seed, 10 + i)) % 1.0F;
            float frame = (blink > 0.85F) ? (blink - 0.85F) / 0.15F * 4.0F : 0.0F;
            RonovaGfx.alpha();
            RonovaGfx.rgba(1.0F, 1.0F, 1.0F, wk * a);
            RonovaGfx.billboard(p, 0.9F * wk, RonovaAtlas.WATCHERS.frame((i % 2) * 4 + Math.min(3, (int) frame)), 0.0F);
            RonovaGfx.add();
            RonovaGfx.rgb(0xFF2A3A, 0.4F * wk * a);
            RonovaGfx.hdr(2.0F);
            RonovaGfx.billboard(p, 1.2F * wk, RonovaAtlas.GLOW, 0.0F);
        }
    }

    /**
     * Smoke puffs and two fire sheets at the owner, with a flock of crows flung outward and
     * upward.
     */
    private static void crows(Vec3 pos, float height, float t, float a, float lod, long seed) {
        Vec3 mid = pos.add(0.0D, height * 0.55D, 0.0D);
        // Each puff uses hash slots 30+i and 31+i: a start delay up to 0.2 and a life of 1.1..1.5.
        // It is drawn only while strictly in progress.
        int clusters = Math.round(10.0F * lod) + 3;
        for (int i = 0; i < clusters; i++) {
            Vec3 d = unit(seed, 10 + i);
            float pk = RonovaGfx.clamp01((t - RonovaGfx.hash(seed, 30 + i) * 0.2F) / (1.1F + 0.4F * RonovaGfx.hash(seed, 31 + i)));
            if (pk <= 0.0F || pk >= 1.0F) continue;
            // Puffs spread outward with vertical travel cut to 60%, while rising 0.8 over life.
            // The smoke frame advances with pk.
            Vec3 p = mid.add(d.multiply(1.0D, 0.6D, 1.0D).scale(0.3D + 1.6D * RonovaGfx.easeOut(pk))).add(0.0D, pk * 0.8D, 0.0D);
            RonovaGfx.alpha();
            RonovaGfx.rgba(0.04F, 0.004F, 0.012F, (1.0F - pk) * 0.8F * a);
            RonovaGfx.billboard(p, 1.2F + 2.2F * RonovaGfx.easeOut(pk), RonovaAtlas.SMOKE.frame(i + (int) (pk * 4.0F)), i + pk);
        }
        float fk = RonovaGfx.clamp01(t / 1.2F);
        RonovaGfx.alpha();
        RonovaGfx.rgba(1.0F, 1.0F, 1.0F, (1.0F - fk) * 0.8F * a);
        // Both fire sheets fade out over 1.2 of t. The second plays half a cycle ahead and sits
        // 0.05 toward the camera.
        RonovaGfx.upright(pos.add(0.0D, height * 0.5D, 0.0D), height * 1.2F, height * 1.3F, RonovaAtlas.RIFT_FIRE.at(t * 1.5F % 1.0F));
        RonovaGfx.add();
        RonovaGfx.rgb(0xC0102A, (1.0F - fk) * 0.5F * a);
        RonovaGfx.hdr(2.0F);
        RonovaGfx.upright(pos.add(0.0D, height * 0.5D, 0.0D).add(toCam(pos).scale(0.05D)), height * 1.2F, height * 1.3F, RonovaAtlas.RIFT_FIRE.at((t * 1.5F + 0.5F) % 1.0F));
        // At least two crows. Each starts up to 0.2 late and lives 1.3.
        int flocks = Math.round(10.0F * lod) + 2;
        for (int i = 0; i < flocks; i++) {
            float ba = t - RonovaGfx.hash(seed, 50 + i) * 0.2F;
            float life = 1.3F;
            if (ba < 0.0F || ba > life) continue;
            Vec3 d = unit(seed, 60 + i);
            // The vertical part becomes |y|*0.6 + 0.4 before renormalising, so every crow flies
            // upward.
            d = new Vec3(d.x, Math.abs(d.y) * 0.6D + 0.4D, d.z).normalize();
            double k = 1.4D;
            // Distance travelled under velocity decaying as exp(-1.4*ba). At ba = 0.5: e = (1 -
            // 0.4966)/1.4 ≈ 0.36, so a speed-6 crow is 2.16 from the centre.
            double e = (1.0D - Math.exp(-k * ba)) / k;
            float k2 = ba / life;
            float speed = 6.0F + 4.0F * RonovaGfx.hash(seed, 70 + i);
            Vec3 p = mid.add(d.scale(speed * e)).add(Math.sin(ba * 6.0F + i) * 0.2D, 0.0D, Math.cos(ba * 5.0F + i) * 0.2D);
            // The facing velocity is the decayed speed plus 0.8 along d, with an extra 0.6 up.
            // This keeps the sprite pointed roughly upward as it slows.
            crow(p, d.scale(Math.exp(-k * ba) * speed + 0.8D).add(0.0D, 0.6D, 0.0D), 0.9F + 0.5F * RonovaGfx.hash(seed, 80 + i), ba * 4.0F + RonovaGfx.hash(seed, 90 + i), (1.0F - k2 * k2) * a);
        }
    }

    /**
     * Draws one crow: a dark body sprite, a red rim and a glowing eye, oriented to its velocity as
     * seen from the camera. flap % 1 picks the CROW animation frame.
     */
    private static void crow(Vec3 p, Vec3 vel, float size, float flap, float a) {
        Vec3 toC = toCam(p);
        // Removes the velocity's component along the view line so the sprite's up axis shows the
        // motion on screen. It falls back to RonovaGfx.up when nothing is left.
        Vec3 up = vel.subtract(toC.scale(vel.dot(toC)));
        up = up.lengthSqr() < 1.0E-6D ? RonovaGfx.up : up.normalize();
        // The right axis is perpendicular to both up and the view line, so the sprite faces the
        // camera.
        Vec3 right = up.cross(toC).normalize();
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x08000A, 0.95F * a);
        RonovaGfx.sprite(p, right, up, size, size, RonovaAtlas.CROW.at(flap % 1.0F), 0.0F);
        RonovaGfx.add();
        RonovaGfx.rgb(0xC0102A, 0.35F * a);
        RonovaGfx.hdr(1.6F);
        // The rim copy is 8% larger and set 0.02 away from the camera so it outlines the body from
        // behind.
        RonovaGfx.sprite(p.add(toC.scale(-0.02D)), right, up, size * 1.08F, size * 1.08F, RonovaAtlas.CROW.at(flap % 1.0F), 0.0F);
        RonovaGfx.rgb(0xFF2A3A, a);
        RonovaGfx.hdr(4.0F);
        // The eye dot sits 0.22 of the size up the body axis, nudged toward the camera in front of
        // the body.
        RonovaGfx.billboard(p.add(up.scale(size * 0.22D)).add(toC.scale(0.03D)), 0.07F * size, RonovaAtlas.GLOW, 0.0F);
    }

    /**
     * Ground rune circle: a dark base, a pulsing bright copy, an inner counter-rotating circle at
     * 55% size and a soft shadow 30% wider.
     */
    private static void ground(Vec3 pos, float radius, float t, float a) {
        if (radius <= 0.05F) return;
        Vec3 right = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 normal = new Vec3(0.0D, 0.0D, 1.0D);
        // The layers are stacked 0.01 apart in height from 0.03 to 0.06 above pos so they stay
        // separated; the soft shadow is lowest.
        Vec3 c = pos.add(0.0D, 0.04D, 0.0D);
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x2A0004, 0.8F * a);
        RonovaGfx.sprite(c, right, normal, radius, radius, RonovaAtlas.RUNE_CIRCLE, t * 0.7F);
        RonovaGfx.add();
        RonovaGfx.rgb(0xFF2A3A, (0.55F + 0.3F * (float) Math.sin(t * 14.0F)) * a);
        RonovaGfx.hdr(2.4F);
        RonovaGfx.sprite(c.add(0.0D, 0.01D, 0.0D), right, normal, radius, radius, RonovaAtlas.RUNE_CIRCLE, t * 0.7F);
        RonovaGfx.rgb(0xC0102A, 0.6F * a);
        RonovaGfx.hdr(2.0F);
        RonovaGfx.sprite(c.add(0.0D, 0.02D, 0.0D), right, normal, radius * 0.55F, radius * 0.55F, RonovaAtlas.RUNE_CIRCLE, -t * 1.3F);
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x3A0006, 0.5F * a);
        RonovaGfx.sprite(c.add(0.0D, -0.01D, 0.0D), right, normal, radius * 1.3F, radius * 1.3F, RonovaAtlas.SOFT, 0.0F);
    }

    /**
     * Moves pos k units along the camera direction; a negative k moves away from the camera.
     */
    private static Vec3 off(Vec3 pos, Vec3 toC, double k) { return pos.add(toC.scale(k)); }

    /**
     * Unit vector from pos to RonovaGfx.camera. Within 1e-4 of the camera it falls back to the
     * reverse of RonovaGfx.forward rather than normalising a near-zero vector.
     */
    private static Vec3 toCam(Vec3 pos) {
        Vec3 t = RonovaGfx.camera.subtract(pos);
        return t.lengthSqr() < 1.0E-8D ? RonovaGfx.forward.scale(-1.0D) : t.normalize();
    }

    /**
     * Treats null the same as a vector with a NaN or infinite component.
     */
    private static boolean finite(Vec3 v) { return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z); }

    /**
     * Turns two hash values into a point on the unit sphere: one sets the angle around the y axis,
     * the other the height. For values 0.25 and 0.75: theta = π/2, y = 0.5, r ≈ 0.866, giving
     * about (0, 0.5, 0.866). The max keeps the root defined if y strays past ±1.
     */
    private static Vec3 unit(long seed, int index) {
        double theta = RonovaGfx.hash(seed, index * 3) * Math.PI * 2.0D;
        double y = RonovaGfx.hash(seed, index * 3 + 1) * 2.0F - 1.0F;
        double r = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
        return new Vec3(r * Math.cos(theta), y, r * Math.sin(theta));
    }
}
