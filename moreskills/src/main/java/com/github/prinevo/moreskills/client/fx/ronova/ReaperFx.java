/*
 * Draws a layered aura around the owner of a RonovaVisual: ground mist with rising smoke puffs,
 * embers climbing through the body, two mirrored fans of feathers that unfold, and a floating eye
 * above and behind the head. draw is the only entry point. It culls by owner state, invisibility
 * and distance, then derives a size scale s, a horizontal facing vector flat, a sideways vector
 * side and a per-entity seed, and passes them to the private layers in a fixed order. Every layer
 * is a pure function of elapsed time and the seed, so nothing is stored between frames. Each layer
 * picks its blend mode with RonovaGfx.alpha() or add() and sets its colour before drawing. In
 * first person only the dimmed smoke and the embers are drawn.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ReaperFx {
    /**
     * Up axis: the second operand of the cross product that builds side, and the vector each wing
     * feather rotates away from.
     */
    private static final Vec3 Y = new Vec3(0, 1, 0);

    /** Wing feathers: length, angle from vertical in degrees, downward offset of the base. */
    private static final float[][] WINGS = {
            { 0.98f, 28f, 0.0f },
            { 1.10f, 52f, 0.1f },
            { 0.92f, 78f, 0.2f },
    };

    private ReaperFx() {}

    /**
     * Age drives every animation and the opening ramp, and alpha is the overall opacity before the
     * distance fade. Nothing is drawn for a missing visual or fx, a non-finite age, or a removed
     * or absent owner.
     */
    public static void draw(RonovaVisual v, float age, float alpha) {
        // A non-finite age would turn every sine and modulo below into NaN, so it is rejected up
        // front.
        if (v == null || v.fx == null || !Float.isFinite(age)) return;
        Entity e = v.owner();
        if (e == null || e.isRemoved()) return;
        Minecraft mc = Minecraft.getInstance();
        // local means the viewer is this entity. self also requires first person, and it dims the
        // smoke, lowers the embers and skips the wings and eye.
        boolean local = e == mc.getCameraEntity();
        boolean self = local && mc.options.getCameraType().isFirstPerson();
        // Other viewers see nothing around an invisible entity, while the entity's own viewer
        // still sees its aura.
        if (!local && e.isInvisible()) return;
        Vec3 feet = RonovaGfx.pos(e);
        if (!CrowFx.finite(feet)) return;
        // The fade input (dist - 24) / 40 is 0 at distance 24 and 1 at distance 64, and far is 1
        // minus smooth of that value.
        double dist = feet.distanceTo(RonovaGfx.camera);
        float far = 1f - RonovaGfx.smooth((dist - 24.0) / 40.0);
        alpha *= far;
        if (alpha <= 0.01f) return;
        // Clamping keeps tiny or huge hitboxes from collapsing or blowing up the effect. s is
        // height relative to 1.8, so an entity 3.6 tall doubles every s-scaled size.
        float bh = Mth.clamp(e.getBbHeight(), 0.4f, 6.0f);
        float bw = Mth.clamp(e.getBbWidth(), 0.2f, 4.0f);
        float s = bh / 1.8f;
        Vec3 look = RonovaGfx.look(e);
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no horizontal component, so +Z is used instead
        // of normalizing a near-zero vector.
        flat = flat.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : flat.normalize();
        Vec3 side = flat.cross(Y).normalize();
        // The seed is derived from the entity id, so each entity gets its own stable hash stream
        // and its pattern stays the same from frame to frame.
        long seed = e.getId() * 0x9E3779B97F4A7C15L;

        // The input reaches 1 at age 0.25, which is when the wings and eye finish opening.
        float open = RonovaGfx.smooth(age / 0.25f);
        smoke(feet, bw, s, age, alpha * (self ? 0.55f : 1f), seed, dist);
        embers(feet, bw, bh, age, alpha, seed, self);
        if (self) return;
        // near (closer than 32) enables the extra detail: feather eye spots, the loose feather,
        // the iris highlight and the motes around the eye.
        wings(feet, flat, side, bh, s, age, alpha, open, seed, dist < 32.0);
        watcher(e, flat, side, look, s, age, alpha, open, seed, dist < 32.0);
    }

    /** Ground mist plus rising smoke. */
    private static void smoke(Vec3 feet, float bw, float s, float t, float a, long seed, double dist) {
        // The first ground quad uses alpha blending to darken the floor, and its radius breathes
        // with sin(t*1.3). With s=1 and bw=0.6 it swings between 1.95 and 2.45.
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x0C0204, a * 0.40f);
        float gr = (1.6f + 0.25f * (float) Math.sin(t * 1.3)) * s + bw;
        RonovaGfx.ground(feet, gr, RonovaAtlas.SOFT, 0.0f);
        RonovaGfx.add();
        RonovaGfx.rgb(0xC0102A, a * (0.10f + 0.05f * (float) Math.sin(t * 2.1)));
        RonovaGfx.hdr(1.5f);
        // The additive halo sits 0.01 above the mist so the two ground layers are not drawn at the
        // same height. It turns by t*0.25.
        RonovaGfx.ground(feet.add(0, 0.01, 0), 1.9f * s + bw, RonovaAtlas.HALO, t * 0.25f);

        // Past distance 20 only three puffs are drawn instead of six.
        int n = dist < 20.0 ? 6 : 3;
        for (int i = 0; i < n; i++) {
            // Each puff loops through a phase at 0.32 per unit of time, and the hash offset keeps
            // the puffs out of step with each other.
            float ph = (t * 0.32f + RonovaGfx.hash(seed, i)) % 1.0f;
            // Even puffs orbit one way and odd puffs the other.
            double an = RonovaGfx.hash(seed, 10 + i) * 6.283 + t * 0.2 * (i % 2 == 0 ? 1 : -1);
            // The radius grows with phase, so a puff drifts outward as it rises 0.7*s over its
            // loop.
            float r = (0.25f + 0.35f * RonovaGfx.hash(seed, 20 + i) + 0.3f * ph) * s + bw * 0.5f;
            Vec3 p = feet.add(Math.cos(an) * r, 0.15 + 0.7 * ph * s, Math.sin(an) * r);
            // The alpha factor sin(pi*ph) is zero at ph 0 and 1, which hides the jump when a puff
            // wraps back to the ground. Every third puff takes the second colour.
            CrowFx.puff(p, (0.5f + 0.9f * ph) * s, a * 0.45f * (float) Math.sin(Math.PI * ph),
                    i % 3 == 0 ? 0x3A0006 : 0x0C0204, true, i);
        }
    }

    /** Embers rising through the body, like it is burning from inside. */
    private static void embers(Vec3 feet, float bw, float bh, float t, float a, long seed, boolean self) {
        for (int i = 0; i < 3; i++) {
            // Each ember has its own period of 2.6 plus a hashed extra.
            float cycle = 2.6f + RonovaGfx.hash(seed, 30 + i);
            // Only the first 1.3 time units of each period are visible, and k is the normalized
            // life within that span. With a period of 3.0, an ember shows for 1.3 and rests for
            // 1.7.
            float ph = (t + RonovaGfx.hash(seed, 40 + i) * cycle) % cycle;
            float k = ph / 1.3f;
            if (k >= 1f) continue;
            // round counts whole periods of the same shifted time that gives ph. It feeds rs, so
            // each relight rerolls the ember's angle and starting height.
            int round = (int) ((t + RonovaGfx.hash(seed, 40 + i) * cycle) / cycle);
            long rs = seed + round * 31L + i;
            double an = RonovaGfx.hash(rs, 1) * 6.283;
            // The ember starts on a ring of radius bw*0.6+0.2 at a hashed height (up to 70% of bh,
            // or 30% in first person), then rises 1.1 per unit of ph with a small sideways wobble.
            Vec3 p = feet.add(Math.cos(an) * (bw * 0.6 + 0.2), RonovaGfx.hash(rs, 2) * bh * (self ? 0.3 : 0.7),
                            Math.sin(an) * (bw * 0.6 + 0.2))
                    .add(Math.sin(ph * 3f + i) * 0.15, ph * 1.1, Math.cos(ph * 2.5 + i) * 0.15);
            // The ember fades in over the first 10% of its life.
            CrowFx.ember(p, 0.13f, k, a * RonovaGfx.smooth(k / 0.1f), i + round);
        }
    }

    /** Shadow wings that open as they manifest: feather planes, each with a blinking eye spot when near. */
    private static void wings(Vec3 feet, Vec3 flat, Vec3 side, float bh, float s, float t, float a,
                              float open, long seed, boolean near) {
        // The shared wing root sits at 70% of body height, pulled 0.22*s behind the facing.
        Vec3 root = feet.add(0, bh * 0.7, 0).subtract(flat.scale(0.22 * s));
        // sd is -1 and then 1, which mirrors the same feathers onto both sides.
        for (int sd = -1; sd <= 1; sd += 2) {
            for (int i = 0; i < WINGS.length; i++) {
                float len = WINGS[i][0] * 1.05f * s;
                float deg = WINGS[i][1];
                // Two sines add up to at most about 5.5 degrees of sway.
                float sway = (float) (Math.sin(t * 1.1 + i * 0.9 + sd) * 4.0 + Math.sin(t * 2.7 + i) * 1.5);
                // While closing, the angle drops by up to 18 degrees toward vertical. At open 0
                // the first feather sits near 10 degrees, and at open 1 it sits at 28.
                double ang = Math.toRadians(deg + sway + (1f - open) * -18f);
                // The direction tilts from up toward the side by ang, then leans back by
                // 0.38+0.10*i of the facing before normalizing, so outer feathers sweep further
                // back.
                Vec3 dir = Y.scale(Math.cos(ang)).add(side.scale(sd * Math.sin(ang)))
                        .subtract(flat.scale(0.38 + 0.10 * i)).normalize();
                // ax is the feather quad's width axis. It falls back to side when dir runs along
                // flat and the cross product degenerates.
                Vec3 ax = dir.cross(flat).normalize();
                if (ax.lengthSqr() < 1e-6) ax = side;
                // Feathers unfold base-first.
                float reveal = RonovaGfx.clamp01(open * 1.15f - i * 0.07f);
                if (reveal <= 0.01f) continue;
                Vec3 base = root.add(side.scale(sd * (0.06 + 0.04 * i) * s)).add(0, -WINGS[i][2] * s, 0);
                // The visible length grows with reveal while the width stays fixed at 34% of the
                // full length.
                float shown = len * reveal;
                float w = len * 0.34f;
                Vec3 hx = ax.scale(w * 0.5);
                Vec3 tip = base.add(dir.scale(shown));
                RonovaGfx.alpha();
                RonovaGfx.rgba(1f, 1f, 1f, a * 0.92f);
                // Grown part starts at v=(1-reveal) of the feather texture.
                RonovaGfx.quad(base.subtract(hx), base.add(hx), tip.add(hx), tip.subtract(hx),
                        RonovaAtlas.EYE_FEATHER, 0.0f, 1.0f - reveal, 1.0f, 1.0f);
                // The glow flickers between 0.4 and 1.0.
                float fl = 0.7f + 0.3f * (float) Math.sin(t * 5f + i * 2.1 + sd);
                RonovaGfx.add();
                RonovaGfx.rgb(0xC0102A, a * 0.28f * fl);
                RonovaGfx.hdr(1.6f);
                // The additive glow reuses the feather texture on a quad 12% wider.
                Vec3 gx = hx.scale(1.12);
                RonovaGfx.quad(base.subtract(gx), base.add(gx), tip.add(gx), tip.subtract(gx),
                        RonovaAtlas.EYE_FEATHER, 0.0f, 1.0f - reveal, 1.0f, 1.0f);
                // Glowing edge at the growing tip.
                if (reveal < 0.999f) {
                    // The tip flare fades out as reveal approaches 1 and vanishes at 0.999.
                    RonovaGfx.rgb(0xFF2A3A, a * (1f - reveal) * 1.4f);
                    RonovaGfx.hdr(3.5f);
                    RonovaGfx.billboard(tip, 0.45f * s, RonovaAtlas.GLOW, 0.0f);
                    RonovaGfx.rgb(0xFFD6D6, a * (1f - reveal));
                    RonovaGfx.hdr(4.0f);
                    RonovaGfx.billboard(tip, 0.20f * s, RonovaAtlas.SPARKLE, t * 3f);
                }
                // Blinking eye spot on nearly grown feathers when near.
                if (reveal > 0.75f && near) {
                    // cyc loops at 0.23 per time unit, and blink drops below 1 only while cyc is
                    // within 1/30 of 0.5. For example, cyc 0.49 gives 1 - (1 - 0.3) = 0.3.
                    float cyc = (t * 0.23f + RonovaGfx.hash(seed, 50 + i + sd * 7)) % 1f;
                    float blink = 1f - Mth.clamp(1f - Math.abs(cyc - 0.5f) * 30f, 0f, 1f);
                    float pulse = (0.55f + 0.45f * (float) Math.sin(t * 2.2 + i * 1.7 + sd * 0.6)) * blink;
                    // The spot sits at 73% of the full length. Because reveal exceeds 0.75 here,
                    // it always lies on the grown part.
                    Vec3 spot = base.add(dir.scale(len * 0.73)).add(ax.scale(w * 0.03)).subtract(flat.scale(0.02));
                    RonovaGfx.rgb(0xFF2A3A, a * pulse);
                    RonovaGfx.hdr(3.0f);
                    RonovaGfx.billboard(spot, 0.22f * s, RonovaAtlas.GLOW, 0.0f);
                    RonovaGfx.rgb(0xFFD6D6, a * pulse);
                    RonovaGfx.hdr(5.0f);
                    RonovaGfx.billboard(spot, 0.07f * s, RonovaAtlas.SPARKLE, t + i);
                }
            }
        }
        if (!near) return;
        // A feather breaks loose now and then.
        float ph = (t * 0.45f + RonovaGfx.hash(seed, 60)) % 1f;
        int round = (int) (t * 0.45f + RonovaGfx.hash(seed, 60));
        long rs = seed + round * 977L;
        int sd = RonovaGfx.hash(rs, 1) < 0.5f ? -1 : 1;
        // The shed feather starts 0.3 above the root, offset outward and back, falls 1.6*s over
        // its loop and swings on sines.
        Vec3 fp = root.add(side.scale(sd * (0.5 + 0.4 * RonovaGfx.hash(rs, 2)) * s)).subtract(flat.scale(0.3))
                .add(Math.sin(ph * 4f) * 0.3, 0.3 - ph * 1.6 * s, Math.cos(ph * 3f) * 0.2);
        // It shrinks over the first half of the loop, fades in over the first 10% and fades out
        // over the last 30%. round % 3 picks a variant.
        CrowFx.feather(fp, 0.26f * s, 1f - RonovaGfx.smooth(ph / 0.5f),
                a * RonovaGfx.smooth(ph / 0.1f) * (1f - RonovaGfx.smooth((ph - 0.7f) / 0.3f)),
                (float) Math.sin(ph * 6f) * 1.2f, ph * 4f, round % 3);
    }

    /** A watching eye above and behind the head, with blink and iris tracking. */
    private static void watcher(Entity e, Vec3 flat, Vec3 side, Vec3 look, float s, float t, float a,
                                float open, long seed, boolean near) {
        // The eye centre floats 0.5*s behind and 0.42*s above the entity's eye position, bobbing
        // 0.04.
        Vec3 c = RonovaGfx.eye(e).subtract(flat.scale(0.50 * s)).add(0, s * 0.42 + 0.04 * Math.sin(t * 1.3), 0);
        // Blink: slow breathing with periodic quick lid-closes.
        float cycle = 5.5f + 2.0f * RonovaGfx.hash(seed, 70);
        float bt = (t + RonovaGfx.hash(seed, 71) * cycle) % cycle;
        // During the first 0.22 of each period blink runs 1 to 0 and back to 1 through a half
        // sine.
        float blink = bt < 0.22f ? 1f - (float) Math.sin(Math.PI * bt / 0.22f) : 1f;
        // lid combines the opening ramp, a slow breathing between 0.45 and 1.0, and the blink.
        float lid = open * (0.45f + 0.55f * RonovaGfx.smooth(0.5 + 0.5 * Math.sin(t * 0.35))) * blink;
        // The height keeps at least 4% so the eye sprite never collapses to zero height when the
        // lid is shut.
        float w = 0.78f * s, h = w * 0.5f * Math.max(0.04f, lid);

        // Crimson glow and aperture behind the lids.
        RonovaGfx.add();
        RonovaGfx.rgb(0xC0102A, a * (0.35f + 0.3f * lid));
        RonovaGfx.hdr(1.6f);
        // The glow behind the lids narrows with lid, down to 40% of its height.
        RonovaGfx.billboard(c, w * 1.7f, w * 0.9f * (0.4f + 0.6f * lid), RonovaAtlas.EYE_GLOW, 0.0f);
        RonovaGfx.rgb(0x3A0006, a * 0.5f);
        RonovaGfx.hdr(1.0f);
        RonovaGfx.billboard(c, w * 2.4f, w * 1.2f, RonovaAtlas.SOFT, 0.0f);

        // Eye base, squashed by the lid opening.
        RonovaGfx.alpha();
        RonovaGfx.rgba(1f, 1f, 1f, a * 0.95f);
        RonovaGfx.billboard(c, w, h, RonovaAtlas.EYE_BASE, 0.0f);

        // Below a lid of 0.12 the iris would be squeezed almost flat, so the iris, pupil and
        // highlight are skipped.
        if (lid > 0.12f) {
            // Iris and pupil track where the bearer looks.
            float gx = (float) Mth.clamp(look.dot(RonovaGfx.right), -1.0, 1.0) * 0.16f * w;
            float gy = (float) Mth.clamp(look.dot(RonovaGfx.up), -1.0, 1.0) * 0.08f * w * lid;
            Vec3 ic = c.add(RonovaGfx.right.scale(gx)).add(RonovaGfx.up.scale(gy));
            float is = w * 0.36f;
            // The iris height is capped at 92% of the current opening so it stays inside the lids.
            float ih = Math.min(is, h * 0.92f);
            RonovaGfx.rgba(1f, 1f, 1f, a * 0.95f);
            RonovaGfx.billboard(ic, is, ih, RonovaAtlas.IRIS, 0.0f);
            RonovaGfx.rgba(1f, 1f, 1f, a * 0.95f);
            // The pupil is 70% of the iris size, capped at 85% of the opening.
            RonovaGfx.billboard(ic, is * 0.7f, Math.min(is * 0.7f, h * 0.85f), RonovaAtlas.PUPIL, 0.0f);
            RonovaGfx.add();
            RonovaGfx.rgb(0xFF2A3A, a * 0.45f * lid);
            RonovaGfx.hdr(2.2f);
            // An additive pass over the same iris adds its glow, scaled by lid.
            RonovaGfx.billboard(ic, is * 1.05f, ih * 1.05f, RonovaAtlas.IRIS, 0.0f);
            if (near) {
                RonovaGfx.rgb(0xFFD6D6, a * 0.9f * lid);
                RonovaGfx.hdr(5.0f);
                // The highlight is offset up and to the right of the iris centre.
                RonovaGfx.billboard(ic.add(RonovaGfx.right.scale(is * 0.14)).add(RonovaGfx.up.scale(ih * 0.16)),
                        0.06f * s, RonovaAtlas.SPARKLE, t * 0.7f);
            }
        }

        // Slit glow that shows as the lid closes.
        RonovaGfx.add();
        // The slit glow brightens as lid falls and is dark when fully open.
        RonovaGfx.rgb(0xFF2A3A, a * 0.4f * (1f - lid));
        RonovaGfx.hdr(2.5f);
        RonovaGfx.billboard(c, w * 1.1f, 0.05f * s, RonovaAtlas.BEAM_CORE, 0.0f);

        if (!near) return;
        // Slow watching motes around the eye.
        for (int i = 0; i < 4; i++) {
            // Four motes sit 90 degrees apart on an ellipse 0.85w wide and 0.42w tall, turning 0.5
            // radians per time unit.
            double an = t * 0.5 + i * Math.PI / 2;
            Vec3 p = c.add(RonovaGfx.right.scale(Math.cos(an) * w * 0.85))
                    .add(RonovaGfx.up.scale(Math.sin(an) * w * 0.42));
            float tw = 0.5f + 0.5f * (float) Math.sin(t * 3.3 + i * 1.9);
            // Scaling by open makes the motes appear together with the wings.
            RonovaGfx.rgb(0xC0102A, a * 0.35f * tw * open);
            RonovaGfx.hdr(2.0f);
            RonovaGfx.billboard(p, 0.12f * s, RonovaAtlas.EMBER, (float) an);
        }
    }
}
