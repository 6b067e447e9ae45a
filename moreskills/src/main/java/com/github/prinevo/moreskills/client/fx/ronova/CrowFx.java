/*
 * Draws the crow effects each frame from a recorded effect and its age in seconds, choosing
 * between a one-off strike and a timed swarm. The swarm path reads the bird schedule from config
 * and reconciles it with the recorded duration. It then draws a rift above the owner, a ground
 * marker and each bird, whose flight is recomputed from age and a per-bird seed, so nothing is
 * stored between frames. The strike path derives its flash, rings, ground marks and particles from
 * age alone. All draws go through shared helpers that set blend mode, colour and HDR on RonovaGfx
 * immediately before each sprite, so every draw needs its own state calls first.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Crow visuals: a circling swarm under a sky rift whose birds dive one by one onto the owner, and
 * a single crow strike with its burst, ground scorch, smoke, embers and feathers.
 */
public final class CrowFx {

    /**
     * Packed RGB values passed to RonovaGfx.rgb with a separate alpha at each call; they have no
     * access modifier, so other code in this package can use them.
     */
    static final int INK = 0x0C0204;
    static final int CHAR = 0x1A0306;
    static final int BLOOD_DARK = 0x3A0006;
    static final int GORE = 0x5A0008;
    static final int CRIMSON = 0xC0102A;
    static final int SCARLET = 0xFF2A3A;
    static final int HOT = 0xFFD6D6;

    /**
     * Only static helpers live here; the private constructor stops instances from being made.
     */
    private CrowFx() {
    }

    /**
     * Returns without drawing when the visual, its fx, the age or either endpoint is null or
     * non-finite, so NaN or infinity never reaches the geometry below. Only the swarm receives
     * alpha; the strike fades on its own clock.
     */
    public static void draw(RonovaVisual visual, float age, float alpha) {
        if (visual == null || visual.fx == null || !Float.isFinite(age)
                || !finite(visual.fx.origin()) || !finite(visual.fx.target())) return;
        // effect id 18 is the single strike; everything else is the swarm
        if (visual.fx.effect() == 18) {
            // For the strike the fx target is passed as the direction, not as a position, and the
            // radius sets the overall scale.
            strike(visual.fx.origin(), visual.fx.target(), visual.fx.radius(), age, visual.seed());
        } else {
            birds(visual, age, alpha);
        }
    }

    /**
     * A null vector counts as not finite, so callers need only this one check.
     */
    static boolean finite(Vec3 p) {
        return p != null && Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z);
    }

    /**
     * Detail factor from camera distance, scaled by the render budget. Call sites use it to thin
     * out particle counts, each with its own floor.
     */
    static float lod(Vec3 p) {
        // Full detail below 20 blocks, then linear steps: 20 to 48 blocks goes from 1 to 0.4, 48
        // to 96 goes from 0.4 to 0.12, and beyond that it is 0.08. For example, at 34 blocks
        // (34-20)/28 = 0.5 gives 0.7.
        double d = p.distanceTo(RonovaGfx.camera);
        final float k = d < 20 ? 1
                : d < 48 ? (float) Mth.lerp((d - 20) / 28, 1, 0.4)
                : d < 96 ? (float) Mth.lerp((d - 48) / 48, 0.4, 0.12) : 0.08F;
        // The budget factor is budget*1.4 clamped to [0.1, 1]. A budget of 0.5 gives 0.7, so the
        // 34-block example above ends at 0.49; full detail needs a budget of at least about 0.714.
        return k * Mth.clamp(RonovaGfx.budget() * 1.4F, 0.1F, 1);
    }

    /** Linear drag plus gravity, closed form. */
    static Vec3 ballistic(Vec3 origin, Vec3 initVel, double k, double g, double t) {
        // Velocity decays as exp(-k t), so its integral is (1-exp(-k t))/k; below k=1e-4 the
        // drag-free form avoids dividing by almost zero. For k=1.6 and t=0.5, e =
        // (1-exp(-0.8))/1.6 ≈ 0.344. A positive g pulls down; callers pass a negative g to make
        // smoke and dive embers rise.
        double e = k < 1e-4 ? t : (1 - Math.exp(-k * t)) / k;
        double gy = k < 1e-4 ? 0.5 * g * t * t : (g / k) * (t - e);
        return origin.add(initVel.scale(e)).add(0, -gy, 0);
    }

    /** Direction on the unit sphere from two hashes (angle and height). */
    static Vec3 sphereDir(long seed, int id) {
        // The first hash is scaled to a full turn and the signed value becomes the height. The
        // ring radius r then keeps the vector at unit length, and max(0, …) guards against a |y|
        // slightly above 1.
        double a = RonovaGfx.hash(seed, id) * Math.PI * 2;
        double y = RonovaGfx.signed(seed, id + 1);
        double r = Math.sqrt(Math.max(0, 1 - y * y));
        return new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
    }

    /**
     * The velocity with its component along the view direction removed, normalized; the camera's
     * up if nothing is left.
     */
    static Vec3 screenUp(Vec3 vel) {
        // Subtracts the projection onto the view direction, leaving only the part that shows on
        // screen.
        Vec3 s = vel.subtract(RonovaGfx.forward.scale(vel.dot(RonovaGfx.forward)));
        return s.lengthSqr() < 1e-6 ? RonovaGfx.up : s.normalize();
    }

    // ---- crow geometry -------------------------------------------------------

    /**
     * One camera-facing crow oriented along its screen-space velocity: a dark body, a glowing
     * outline, a flickering glow and two eyes at the head.
     */
    static void crow(Vec3 p, Vec3 vel, float size, float flap, float a, float burn, float dive,
            float glide, long seed, int id) {
        // Skips nearly invisible or tiny crows before any state is set.
        if (a <= 0.004F || size <= 0.01F) return;
        Vec3 ay = screenUp(vel);
        // The side axis is perpendicular to both the view and the on-screen heading. The camera
        // right is only a fallback for degenerate input.
        Vec3 ax = RonovaGfx.forward.cross(ay);
        ax = ax.lengthSqr() < 1e-6 ? RonovaGfx.right : ax.normalize();
        // a burning crow shrinks; a diving one narrows and stretches
        final float shrink = 1 - 0.55F * burn * burn;
        // With dive=1 and burn=0, the width becomes 0.62*size and the height 1.22*size. A full
        // burn multiplies both by 0.45.
        final float w = size * shrink * (1 - 0.38F * dive);
        final float h = size * shrink * (1 + 0.22F * dive);
        // A dive past 0.5 forces frame 2 and a glide forces frame 0. Otherwise each unit of flap
        // cycles through 8 frames and &7 wraps the index. For example, flap 1.3 gives
        // floor(10.4)=10, and 10&7 is frame 2.
        final int frame = dive > 0.5F ? 2 : glide > 0.5F ? 0 : (int) Math.floor(flap * 8) & 7;
        final RonovaRegion body = RonovaAtlas.CROW.frame(frame);
        // the bob fades out while gliding or diving
        final float bob = (float) Math.sin(flap * Math.PI * 2) * size * 0.04F * (1 - glide)
                * (1 - dive);
        final Vec3 c = p.add(0, bob, 0);
        // The id offsets the phase so neighbouring crows do not sway in step; the roll vanishes in
        // a full dive.
        final float roll = (float) (Math.sin(flap * Math.PI * 2 + id) * 0.08 * (1 - dive));

        // The dark body is drawn alpha-blended first, then the additive outline, glow and eyes go
        // over it.
        RonovaGfx.alpha();
        RonovaGfx.rgb(burn > 0.2F ? BLOOD_DARK : CHAR, a * (1 - burn * 0.6F));
        RonovaGfx.sprite(c, ax, ay, w, h, body, roll);

        RonovaGfx.add();
        RonovaGfx.rgb(burn > 0.05F ? SCARLET : CRIMSON, a * (0.32F + 0.45F * dive + 0.6F * burn));
        RonovaGfx.hdr(1.3F + 1.8F * dive + 3.0F * burn);
        // Nudged toward the camera along the view axis and drawn slightly larger, so the rim shows
        // in front of and around the dark body.
        RonovaGfx.sprite(c.add(RonovaGfx.forward.scale(-0.01)), ax, ay, w * 1.16F, h * 1.12F,
                body, roll);
        // flickering glow over the body
        final float fl = 0.75F + 0.25F * (float) Math.sin(RonovaGfx.seconds * 23 + id * 1.7);
        RonovaGfx.rgb(SCARLET, a * (0.42F + 0.4F * dive) * fl);
        RonovaGfx.hdr(1.6F);
        RonovaGfx.billboard(c.add(ay.scale(0.06 * h)), 0.85F * size, RonovaAtlas.GLOW, 0);
        // two counter-spinning eyes at the head
        RonovaGfx.rgb(HOT, a * 0.9F * fl * (1 - burn));
        RonovaGfx.hdr(4);
        final Vec3 head = c.add(ay.scale(0.36 * h));
        // The eyes sit 0.36 of the height up the heading axis and ±0.045 of the width sideways,
        // spinning in opposite directions.
        RonovaGfx.billboard(head.add(ax.scale(0.045 * w)), 0.16F * size, RonovaAtlas.STAR,
                RonovaGfx.seconds * 4 + id);
        RonovaGfx.billboard(head.subtract(ax.scale(0.045 * w)), 0.16F * size, RonovaAtlas.STAR,
                -RonovaGfx.seconds * 4 - id);
    }

    /**
     * A tapering trail through {@code pts}, fading toward its tail. {@code glow} draws it additive
     * with {@code boost} HDR, otherwise alpha-blended.
     */
    static void strand(Vec3[] pts, int n, float w0, int color, boolean glow, float a, float boost,
            float t, int id) {
        // At least two points are needed to form a segment.
        if (n < 2 || a <= 0.004F) return;
        if (glow) RonovaGfx.add();
        else RonovaGfx.alpha();
        for (int j = 0; j + 1 < n; j++) {
            // x0 and x1 are the segment ends as fractions of the strand's length, from 0 at the
            // head (newest point) to 1 at the tail.
            final float x0 = (float) j / (n - 1);
            final float x1 = (float) (j + 1) / (n - 1);
            // Opacity follows the segment midpoint. With n=10, the first segment's midpoint is
            // 0.056, giving about 0.96 of a. The last segment's midpoint is 0.944, giving about
            // 0.13.
            RonovaGfx.rgb(color, a * (float) Math.pow(1 - (x0 + x1) * 0.5F, 0.7));
            if (glow) RonovaGfx.hdr(boost);
            RonovaGfx.streak(pts[j], pts[j + 1], width(w0, x0, t, id), width(w0, x1, t, id),
                    RonovaAtlas.SOUL_WISP, x0 * 0.9F, x1 * 0.9F + 0.05F, 1.0F, 1.0F - x1 * 0.3F);
        }
    }

    /**
     * Strand thickness at {@code x} along its length: a swell near the head, a taper to the tail
     * and a time-dependent wobble that differs per strand.
     */
    private static float width(float w0, float x, float t, int id) {
        // The wobble stays between 0.6 and 1.4 and moves along the strand with t. The id shifts it
        // so layered or neighbouring strands differ.
        float wob = 1 + 0.28F * (float) Math.sin(x * 14.0F - t * 16.0F + id)
                + 0.12F * (float) Math.sin(x * 7.0F + t * 9.0F);
        // The swell peaks at 1.5 at x=0.3125 and returns to 1 from x=0.625. The pow term reaches 0
        // at the tail, and the +0.01 keeps a minimum width there.
        return w0 * (1 + 0.5F * (float) Math.sin(Math.PI * Math.min(1, x * 1.6))) * (float) Math.pow(1 - x, 0.85) * wob + 0.01F;
    }

    // ---- shared particle vocabulary -----------------------------------------

    /**
     * One tumbling feather. {@code ember} blends its colour from near-black toward red and adds
     * a glowing overlay while it is still hot.
     */
    static void feather(Vec3 p, float len, float ember, float a, float turn, float tilt, int variant) {
        // Also skips the glowing overlay when the feather is invisible.
        if (a <= 0.004F) return;
        final RonovaRegion f = RonovaAtlas.FEATHERS_SET.frame(variant);
        // Tilt swings the feather's width axis between camera right and view direction, which
        // makes it look turned edge-on. The up axis stays the camera up.
        final Vec3 ax = RonovaGfx.right.scale(Math.cos(tilt)).add(RonovaGfx.forward.scale(Math.sin(tilt)));
        RonovaGfx.alpha();
        RonovaGfx.rgba(Mth.lerp(ember, 0.07F, 0.55F), Mth.lerp(ember, 0.02F, 0.05F),
                Mth.lerp(ember, 0.03F, 0.07F), a);
        RonovaGfx.sprite(p, ax, RonovaGfx.up, len * 0.5F, len, f, turn);
        // The hot overlay is only drawn while ember is above 0.02, so cooled feathers cost one
        // sprite.
        if (ember > 0.02F) {
            RonovaGfx.add();
            RonovaGfx.rgb(SCARLET, a * ember * 0.8F);
            RonovaGfx.hdr(1.5F + 2.5F * ember);
            RonovaGfx.sprite(p, ax, RonovaGfx.up, len * 0.56F, len * 1.06F, f, turn);
            RonovaGfx.rgb(CRIMSON, a * ember * 0.3F);
            RonovaGfx.hdr(1.5F);
            RonovaGfx.billboard(p, len * 0.9F, RonovaAtlas.GLOW, 0);
        }
    }

    /** An ember cooling from hot to crimson as {@code k} goes from 0 to 1. */
    static void ember(Vec3 p, float size, float k, float a, int id) {
        if (a <= 0.004F) return;
        RonovaGfx.add();
        // At k=0.5 the ember is scarlet at half opacity, with HDR 3 and 65% of its size. Every
        // third id uses the sparkle sprite instead.
        RonovaGfx.rgb(k < 0.35F ? HOT : k < 0.7F ? SCARLET : CRIMSON, a * (1 - k));
        RonovaGfx.hdr(4.5F - 3 * k);
        RonovaGfx.billboard(p, size * (1 - 0.7F * k),
                id % 3 == 0 ? RonovaAtlas.SPARKLE : RonovaAtlas.EMBER, id * 1.3F + k * 3);
    }

    /**
     * Dark puffs get 0.8 of a and light ones 0.6. The id picks the smoke frame, and even and odd
     * ids rotate in opposite directions.
     */
    static void puff(Vec3 p, float size, float a, int color, boolean dark, int id) {
        if (a <= 0.004F) return;
        RonovaGfx.alpha();
        RonovaGfx.rgb(color, a * (dark ? 0.8F : 0.6F));
        RonovaGfx.billboard(p, size, RonovaAtlas.SMOKE.frame(id),
                id * 0.9F + RonovaGfx.seconds * (id % 2 == 0 ? 0.25F : -0.2F));
    }

    // ---- the swarm -----------------------------------------------------------

    private static final int MAX_DRAWN = 64;

    /**
     * Times are in ticks and converted to seconds by /20. Bird i hits at (lead + interval*i)/20
     * seconds, so lead is the delay before the first hit.
     */
    private static void birds(RonovaVisual visual, float age, float alpha) {
        final int lead = 20;
        int interval = 4;
        int count = 12;
        // The max(1, …) keeps the schedule arithmetic below from working with a zero or negative
        // duration.
        final int dur = Math.max(1, visual.fx.durationTicks());
        try {
            interval = Math.max(1,
                    MoreSkillsConfigs.RonovaConfig.get(MoreSkillsConfigs.RonovaConfig.c().birdIntervalTicks));
            count = Math.max(1, MoreSkillsConfigs.RonovaConfig.get(MoreSkillsConfigs.RonovaConfig.c().birdsCount));
        } catch (RuntimeException keepDefault) {
            // keep the defaults if the config cannot be read
        }
        // if the configured schedule does not match the recorded duration, derive it from the duration
        if (Math.abs(lead + count * interval + 40 - dur) > 3) {
            final int derived = (dur - lead - 40) / interval;
            if (derived >= 1) {
                count = derived;
            } else {
                interval = Math.max(1, (dur - lead - 20) / Math.max(1, count));
            }
        }
        // Caps the swarm at 128 birds whatever the config or duration says.
        count = Mth.clamp(count, 1, 128);

        final Entity e = visual.owner();
        // Follows the owner while it is available, otherwise falls back to the recorded target.
        final Vec3 base = e == null ? visual.fx.target() : RonovaGfx.pos(e);
        if (!finite(base)) return;
        // Owner height clamped to [0.3, 12], with 1.8 used when there is no owner; birds aim at
        // 55% of it.
        final float bh = e == null ? 1.8F : Mth.clamp(e.getBbHeight(), 0.3F, 12);
        final Vec3 tgt = base.add(0, bh * 0.55, 0);
        // The rift height comes from the recorded origin and target heights, clamped to [6, 48]
        // above the base.
        final double sky = Mth.clamp(visual.fx.origin().y - visual.fx.target().y, 6, 48);
        // the radius scales the circling rings; 8 is the neutral spread
        final float spread = Mth.clamp(
                Float.isFinite(visual.fx.radius()) ? visual.fx.radius() : 8, 2, 32) / 8;
        final long seed = visual.seed();
        // The lowest seed bit picks clockwise or counter-clockwise circling for the whole swarm.
        final int spin = (seed & 1) == 0 ? 1 : -1;
        // LOD measured at the middle of the swarm's height
        final float lod = lod(base.add(0, sky * 0.5, 0));
        // The last bird's hit time in seconds; the rift and marker schedule their closing from it.
        final float lastHit = (lead + interval * (count - 1)) / 20F;
        final Vec3 axis = base;

        rift(base.add(0, sky, 0), age, lastHit, alpha, spread, seed);
        marker(base, age, lastHit, alpha, spread, bh);

        // large or distant flocks draw every step-th bird only
        final int step = Math.max(1, (int) Math.ceil(count / (MAX_DRAWN * Math.max(0.25F, lod))));
        for (int i = 0; i < count; i += step) {
            // Stops the whole swarm for this frame once RonovaGfx.full() reports true; later birds
            // are skipped.
            if (RonovaGfx.full()) return;
            // Each bird is rebuilt every frame from the seed and its index. The same inputs give
            // the same flight, so no per-bird state survives between frames.
            final Bird b = new Bird(seed, i, count, (lead + interval * i) / 20F, axis, tgt, sky, spread, spin);
            drawBird(b, age, alpha, lod, i);
        }
    }

    /**
     * One bird's flight: it circles around the axis below the rift, then dives along a quadratic
     * curve onto the target, arriving at {@code hit} seconds.
     */
    private static final class Bird {
        final int id, spin;
        /**
         * appear, diveAt and hit are seconds since the effect began; dive is the length of the
         * dive in seconds.
         */
        final float hit, appear, dive, diveAt, a0, r0, y0, size, v0, flapHz, phase, sky;
        final Vec3 axis, tgt, start, control;
        final long seed;

        Bird(long seed, int i, int count, float hit, Vec3 axis, Vec3 tgt, double sky, float spread, int spin) {
            // Each bird gets its own seed offset by its index, so its h() values differ from its
            // neighbours'.
            this.seed = seed + 7919L * i;
            id = i;
            this.hit = hit;
            this.axis = axis;
            this.tgt = tgt;
            this.spin = spin;
            this.sky = (float) sky;
            // Birds appear 0.03 s apart, with the stagger capped at 0.45 s.
            appear = Math.min(0.03F * i, 0.45F);
            // The upper bound leaves 0.3 s of circling after appearing. It never drops below 0.3,
            // so the clamp range stays valid for early birds. For bird 0 with h(1)=0.5, the dive
            // is 0.56 s and diveAt is 0.44 s.
            dive = Mth.clamp(0.5F + 0.12F * h(1), 0.3F, Math.max(0.3F, hit - appear - 0.3F));
            diveAt = hit - dive;
            // Starting angles are spread over at most 16 slots, so larger flocks overlap on the
            // same angles with a hashed jitter.
            a0 = (float) (i * Math.PI * 2 / Math.min(count, 16) + h(2) * 0.5);
            // Every second and third bird in each group of three circles 25% or 50% wider, forming
            // nested rings.
            r0 = (4 + 3 * h(3)) * spread * (1 + 0.25F * (i % 3));
            y0 = (float) (sky * (0.62 + 0.3 * h(4)));
            size = (1 + 0.4F * h(5)) * 1.35F;
            v0 = 11 + 5 * h(6);
            flapHz = 2.1F + 0.6F * h(7);
            phase = h(8);
            // dive control point sits above and ahead along the circling tangent: arc over, then drop in
            start = circle(diveAt);
            Vec3 tan = start.subtract(circle(diveAt - 0.05F));
            tan = tan.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : tan.normalize();
            control = start.add(0, 2.2, 0).add(tan.scale(3));
        }

        float h(int k) {
            return RonovaGfx.hash(seed, k);
        }

        Vec3 circle(float t) {
            // u counts from appearance. The eased e carries the bird over 0.6 s from a tight 0.8
            // radius just under the rift out to its ring r0 at height y0.
            float u = Math.max(0F, t - appear);
            float e = RonovaGfx.smooth(u / 0.6F);
            // s is the integral of a speed that starts at v0+4.2 and decays to a steady 4.2, so
            // birds burst out of the rift and then settle.
            double s = v0 * (1 - Math.exp(-2.6 * u)) / 2.6 + 4.2 * u;
            double r = Mth.lerp(e, 0.8, r0) * (1 + 0.12 * Math.sin(0.9 * u + phase * 12.566));
            // Arc length divided by r0 gives the angle, so every bird covers ground at similar
            // speed whatever its ring.
            double an = a0 + spin * s / r0;
            double y = Mth.lerp(e, sky - 0.4, y0) + 0.35 * Math.sin(1.7 * u + 6.283 * phase)
                    + 0.6 * Math.sin(0.7 * u + id);
            return axis.add(Math.cos(an) * r, y, Math.sin(an) * r);
        }

        Vec3 pos(float t) {
            // Three phases: circling before diveAt, a curve between diveAt and hit, then the fixed
            // target.
            if (t < diveAt) return circle(t);
            if (t >= hit) return tgt;
            float q = RonovaGfx.clamp01((t - diveAt) / dive);
            // Easing q with the power 2.2 starts the dive slowly and accelerates into the target.
            // At q=0.5, e≈0.218, giving weights of about 0.61, 0.34 and 0.05 on start, control and
            // target.
            float e = (float) Math.pow(q, 2.2);
            float m = 1 - e;
            return start.scale(m * m).add(control.scale(2 * m * e)).add(tgt.scale(e * e));
        }
    }

    private static void drawBird(Bird b, float age, float alpha, float lod, int i) {
        // Nothing is drawn before the bird appears; it fades in over 0.15 s.
        if (age < b.appear) return;
        float u = age - b.appear;
        float in = RonovaGfx.smooth(u / 0.15F) * alpha;

        if (age < b.hit) {
            Vec3 p = b.pos(age);
            // A backward difference over 0.02 s scaled by 50 gives velocity per second. Only its
            // direction matters to crow().
            Vec3 vel = p.subtract(b.pos(age - 0.02F)).scale(50);
            // Before the dive q clamps to 0, so dk is 0. dk reaches 1 after 30% of the dive.
            float q = RonovaGfx.clamp01((age - b.diveAt) / b.dive);
            float dk = RonovaGfx.smooth(q / 0.3F);
            // periodic glides with the wings held, suppressed during the dive
            float glide = RonovaGfx.smooth(((float) Math.sin(1.4 * u + 6.283 * b.phase) - 0.45F) / 0.2F)
                    * (1 - dk);
            // While gliding the flap rate drops to 15%, holding the wings nearly still.
            float flap = u * b.flapHz * (1 - 0.85F * glide) + b.phase;

            // trail: three layered strands sampled from the bird's past positions, longer while diving
            final boolean diving = age >= b.diveAt;
            final int n = diving ? 16 : 10;
            final float dt = diving ? 0.03F : 0.025F;
            final Vec3[] pts = new Vec3[n];
            for (int j = 0; j < n; j++) {
                // older samples rise slightly
                pts[j] = b.pos(Math.max(b.appear, age - j * dt)).add(0, 0.25 * j * dt, 0);
            }
            float w0 = b.size * 0.3F * (diving ? 1.15F : 0.7F);
            // Widest and darkest layer first, then a narrower red one, then the glowing core on
            // top.
            strand(pts, n, w0 * 1.55F, INK, false, in * (diving ? 0.75F : 0.45F), 1, age, i);
            strand(pts, n, w0 * 1.25F, GORE, false, in * (diving ? 0.85F : 0.4F), 1, age, i);
            strand(pts, n, w0, diving ? SCARLET : CRIMSON, true, in * (diving ? 0.95F : 0.45F),
                    diving ? 2.6F : 1.4F, age, i);
            if (diving) {
                // afterimages of the diving silhouette
                RonovaGfx.add();
                // Four afterimages at 0.035 s steps back. Each older one is fainter, larger and
                // slightly higher, and all scale with dk.
                for (int m = 1; m <= 4; m++) {
                    float f = m / 5F;
                    Vec3 ep = b.pos(age - 0.035F * m);
                    Vec3 ev = ep.subtract(b.pos(age - 0.035F * m - 0.02F)).scale(50);
                    Vec3 ay = screenUp(ev);
                    Vec3 ax = RonovaGfx.forward.cross(ay);
                    ax = ax.lengthSqr() < 1e-6 ? RonovaGfx.right : ax.normalize();
                    RonovaGfx.rgb(SCARLET, in * (1 - f) * (1 - f) * 0.7F * dk);
                    RonovaGfx.hdr(2);
                    RonovaGfx.sprite(ep.add(0, 0.3 * f, 0), ax, ay, b.size * 0.62F * (1 + 0.5F * f),
                            b.size * 1.2F * (1 + 0.9F * f), RonovaAtlas.CROW.frame(2), 0);
                }
                // embers shed every 0.05 s since the dive began, newest first
                int sheds = (int) (10 * lod) + 3;
                int last = (int) Math.floor(age / 0.05F);
                for (int j = 0; j < sheds; j++) {
                    int slot = last - j;
                    float st = slot * 0.05F;
                    float pa = age - st;
                    // Slots run backwards in time, so the first one before the dive ends the loop.
                    if (st < b.diveAt) break;
                    int id = i * 977 + slot;
                    Vec3 sp = b.pos(st);
                    Vec3 sv = sp.subtract(b.pos(st - 0.02F)).scale(50);
                    Vec3 ev = sv.normalize().scale(-2).add(sphereDir(b.seed, id).scale(0.9)) // thrown back against the flight
                            .add(0, 0.6, 0);
                    float life = 0.35F + 0.25F * RonovaGfx.hash(b.seed, id + 3);
                    float k = pa / life;
                    // Embers live 0.35 to 0.6 s, so older slots are skipped; the negative gravity
                    // lets them drift upward.
                    if (k < 1) ember(ballistic(sp, ev, 1.6, -0.6, pa), 0.2F, k, in, id);
                }
                // feathers plucked loose during the dive
                for (int j = 0; j < 6; j++) {
                    // One feather every 0.12 s from 0.1 s into the dive, at most six. Unreleased
                    // ones and any after the hit end the loop.
                    float st = b.diveAt + 0.1F + j * 0.12F;
                    float pa = age - st;
                    if (pa < 0 || st > b.hit) break;
                    int id = i * 31 + j;
                    float life = 1.4F;
                    float k = pa / life;
                    if (k >= 1) continue;
                    Vec3 fp = ballistic(b.pos(st), sphereDir(b.seed, 600 + j).scale(1.2), 2.5, 1.6, pa)
                            .add(Math.sin(pa * 3 + id) * 0.25, 0, Math.cos(pa * 2.3 + id) * 0.25);
                    // The feather cools over the first 80% of its 1.4 s life, fades out over the
                    // last 40% and fades in over 0.08 s.
                    feather(fp, 0.32F, 1 - RonovaGfx.smooth(k / 0.8F),
                            in * (1 - RonovaGfx.smooth((k - 0.6F) / 0.4F))
                            * RonovaGfx.smooth(pa / 0.08F),
                            (float) Math.sin(pa * 5 + id) * 1.2F, pa * 3 + id, id % 3);
                }
            }
            // The crow is drawn after its trail and particles, so it stays on top.
            crow(p, vel, b.size, flap, in, 0, dk, glide, b.seed, i);
            return;
        }

        // ---- impact --------------------------------------------------------------
        float k = age - b.hit;
        if (k > 1.5F) return;
        // The final approach direction is taken from 0.03 s before the hit. It falls back to
        // straight down if that point is already the target.
        Vec3 dir = b.tgt.subtract(b.pos(b.hit - 0.03F));
        dir = dir.lengthSqr() < 1e-6 ? new Vec3(0, -1, 0) : dir.normalize();

        // the crow burns away briefly at the target
        if (k < 0.3F) {
            // For 0.3 s the crow backs off 0.2 units per second against its approach while burn
            // rises and alpha falls. dive is set to 1 to keep the diving silhouette.
            crow(b.tgt.subtract(dir.scale(0.2 * k)), dir, b.size, 0, alpha * (1 - RonovaGfx.smooth(k / 0.3F)),
                    RonovaGfx.smooth(k / 0.25F), 1, 0, b.seed, i);
        }

        // The flash rises over 0.05 s and fades over the next 0.3 s.
        float fl = RonovaGfx.smooth(k / 0.05F) * (1 - RonovaGfx.smooth((k - 0.05F) / 0.3F)) * alpha;
        RonovaGfx.add();
        RonovaGfx.rgb(HOT, fl);
        RonovaGfx.hdr(4);
        RonovaGfx.billboard(b.tgt, 1.4F, RonovaAtlas.GLOW, 0);
        RonovaGfx.rgb(SCARLET, fl * 0.8F);
        RonovaGfx.hdr(2.5F);
        RonovaGfx.billboard(b.tgt, 1.2F, RonovaAtlas.STAR, b.id + k * 3);

        // At least three impact embers, twelve at full detail. Each is thrown outward, upward and
        // back against the approach.
        int n = Math.max(3, (int) (12 * lod));
        for (int j = 0; j < n; j++) {
            float life = 0.5F + 0.4F * RonovaGfx.hash(b.seed, 700 + j);
            float q = k / life;
            if (q >= 1) continue;
            Vec3 ev = sphereDir(b.seed, 710 + j).scale(3 + 6 * RonovaGfx.hash(b.seed, 720 + j))
                    .add(0, 2.5, 0).subtract(dir.scale(1.5));
            ember(ballistic(b.tgt, ev, 1.61, 6, k), 0.22F, q, alpha, j);
        }
        // Two feathers per impact, timed over the same 1.5 s window as the cutoff above.
        for (int j = 0; j < 2; j++) {
            float q = k / 1.5F;
            Vec3 fp = ballistic(b.tgt, sphereDir(b.seed, 760 + j).scale(2).add(0, 1.2, 0),
                    2.2, 1.4, k).add(Math.sin(k * 3 + j) * 0.3, 0, 0);
            feather(fp, 0.3F, 1 - RonovaGfx.smooth(q / 0.6F),
                    alpha * (1 - RonovaGfx.smooth((q - 0.6F) / 0.4F)),
                    (float) Math.sin(k * 4 + j) * 1.4F, k * 2.5F + j, (b.id + j) % 3);
        }
    }

    // ---- the rift --------------------------------------------------------------

    private static void rift(Vec3 c, float age, float lastHit, float alpha, float spread, long seed) {
        // opens at the start, closes shortly after the last hit
        final float open = RonovaGfx.smooth(age / 0.4F);
        // The rift starts closing 0.3 s after the last hit and is gone 1.1 s after it.
        final float close = 1 - RonovaGfx.smooth((age - lastHit - 0.3F) / 0.8F);
        final float a = alpha * open * close;
        if (a <= 0.004F) return;

        // Using world X and Z as sprite axes lays every rift layer flat and horizontal.
        final Vec3 x = new Vec3(1, 0, 0), z = new Vec3(0, 0, 1);
        // The size grows from 4 to 7 times spread while opening and loses up to 10% as it closes.
        final float s = (4 + 3 * open) * spread * (0.9F + 0.1F * close);

        // dark horizontal backdrop and a turning vortex
        RonovaGfx.alpha();
        RonovaGfx.rgb(BLOOD_DARK, a * 0.85F);
        RonovaGfx.sprite(c, x, z, s * 1.25F, s * 1.25F, RonovaAtlas.SOFT, 0);
        RonovaGfx.rgb(INK, a * 0.8F);
        RonovaGfx.sprite(c, x, z, s, s, RonovaAtlas.VORTEX, age * 1.5F);

        RonovaGfx.add();
        // glowing cracks
        RonovaGfx.rgb(CRIMSON, a * 0.9F);
        RonovaGfx.hdr(2.2F);
        // Each later layer sits slightly lower, so the stack draws in a fixed order instead of
        // sharing one plane.
        RonovaGfx.sprite(c.add(0, -0.02, 0), x, z, s * 0.92F, s * 0.92F, RonovaAtlas.RIFT_CRACK, -age * 0.6F);
        // a pulsing inner vortex
        RonovaGfx.rgb(SCARLET, a * (0.55F + 0.2F * (float) Math.sin(age * 9)));
        RonovaGfx.hdr(2.6F);
        RonovaGfx.sprite(c.add(0, -0.04, 0), x, z, s * 0.5F, s * 0.5F, RonovaAtlas.VORTEX, age * 2.3F);
        // watching eyes that blink periodically
        final float blink = Mth.clamp(1 - Math.abs((age * 0.6F) % 1 - 0.9F) * 12, 0, 1);
        RonovaGfx.rgb(SCARLET, a);
        RonovaGfx.hdr(3);
        RonovaGfx.sprite(c.add(0, -0.06, 0), x, z, s * 0.34F, s * 0.34F,
                RonovaAtlas.WATCHERS.frame((int) (blink * 3.99F)), 0);
        RonovaGfx.rgb(HOT, a * 0.7F);
        RonovaGfx.hdr(4);
        RonovaGfx.sprite(c.add(0, -0.07, 0), x, z, s * 0.22F, s * 0.22F, RonovaAtlas.GLOW, 0);

        // an opening shockwave
        float k = RonovaGfx.clamp01(age / 0.7F);
        if (k < 1) {
            RonovaGfx.rgb(SCARLET, a * (1 - k));
            RonovaGfx.hdr(2.5F);
            RonovaGfx.sprite(c, x, z, s * (0.6F + 1.6F * RonovaGfx.easeOut(k)),
                    s * (0.6F + 1.6F * RonovaGfx.easeOut(k)), RonovaAtlas.SHOCK, age);
        }

        // smoke drifting down around the rim, and embers falling out of it
        for (int i = 0; i < 8; i++) {
            // Each puff's phase cycles every 2.5 s from a hashed offset. Over a cycle it sinks
            // 1.2, drifts outward and fades in and out with sin(pi*ph).
            float ph = (age * 0.4F + RonovaGfx.hash(seed, 900 + i)) % 1;
            float an = (float) (i * Math.PI / 4 + age * 0.3);
            Vec3 p = c.add(Math.cos(an) * s * (0.35 + 0.25 * ph), -ph * 1.2, Math.sin(an) * s * (0.35 + 0.25 * ph));
            puff(p, s * (0.3F + 0.3F * ph), a * (float) Math.sin(Math.PI * ph) * 0.7F,
                    i % 2 == 0 ? INK : BLOOD_DARK, true, i);
        }
        for (int i = 0; i < 6; i++) {
            // Embers fall 3.5 below the rift each cycle, and the phase doubles as their cooling
            // value.
            float ph = (age * 0.9F + RonovaGfx.hash(seed, 920 + i)) % 1;
            Vec3 p = c.add(RonovaGfx.signed(seed, 930 + i) * s * 0.35, -ph * 3.5,
                    RonovaGfx.signed(seed, 940 + i) * s * 0.35);
            ember(p, 0.18F, ph, a, i);
        }
    }

    // ---- the marker ------------------------------------------------------------

    private static void marker(Vec3 base, float age, float lastHit, float alpha, float spread, float bh) {
        // The marker fades in between 0.2 and 0.7 s and fades out between 0.2 and 0.8 s after the
        // last hit.
        float a = alpha * RonovaGfx.smooth((age - 0.2F) / 0.5F)
                * (1 - RonovaGfx.smooth((age - lastHit - 0.2F) / 0.6F));
        if (a <= 0.004F) return;
        // Only 3 blocks are searched; if nothing is found the marker stays at the base height.
        Vec3 g = groundBelow(base, 3);
        // With bh 1.8 and spread 1, s = 2.05. The spread factor is capped at 1.5, so wide swarms
        // do not grow the marker much.
        float s = (1.6F + 0.25F * bh) * Math.min(1.5F, spread);
        float pulse = 0.8F + 0.2F * (float) Math.sin(age * 7);

        RonovaGfx.alpha();
        RonovaGfx.rgb(BLOOD_DARK, a * 0.5F);
        RonovaGfx.ground(g, s * 1.3F, RonovaAtlas.SOFT, 0);

        RonovaGfx.add();
        RonovaGfx.rgb(CRIMSON, a * 0.55F * pulse);
        RonovaGfx.hdr(1.8F);
        RonovaGfx.ground(g, s, RonovaAtlas.SIGIL, age * 0.9F);
        RonovaGfx.rgb(SCARLET, a * 0.35F);
        RonovaGfx.hdr(2);
        RonovaGfx.ground(g.add(0, 0.01, 0), s * 0.7F, RonovaAtlas.RUNE_CIRCLE, -age * 1.4F);

        // six rotating petals lying flat around the sigil
        final Vec3 x = new Vec3(1, 0, 0), z = new Vec3(0, 0, 1);
        for (int i = 0; i < 6; i++) {
            // The six petals sit 60° apart, turn at 0.5 rad/s and lie 0.42*s from the centre.
            double an = i * Math.PI / 3 + age * 0.5;
            Vec3 dir = x.scale(Math.cos(an)).add(z.scale(Math.sin(an)));
            RonovaGfx.rgb(SCARLET, a * 0.45F * pulse);
            RonovaGfx.hdr(2);
            RonovaGfx.sprite(g.add(0, 0.04, 0).add(dir.scale(s * 0.42)),
                    dir.cross(new Vec3(0, 1, 0)), dir, s * 0.16F, s * 0.36F, RonovaAtlas.PETAL, 0);
        }
    }

    /** Top of the first collision shape within {@code depth} blocks under {@code p}; p itself if none. */
    static Vec3 groundBelow(Vec3 p, int depth) {
        // Without a level there is nothing to scan, so p is returned unchanged.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return p;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy <= depth; dy++) {
            // The scan starts at the block containing p. With p.y = 64.3 and depth 3, it checks
            // blocks 64 down to 61.
            m.set(Mth.floor(p.x), Mth.floor(p.y) - dy, Mth.floor(p.z));
            // An unloaded block ends the search at once and returns p.
            if (!level.isLoaded(m)) return p;
            if (!level.getBlockState(m).getCollisionShape(level, m).isEmpty()) {
                // Returns the top face of the colliding block, keeping p's horizontal position.
                return new Vec3(p.x, m.getY() + 1, p.z);
            }
        }
        return p;
    }

    // ---- the strike ------------------------------------------------------------

    private static void strike(Vec3 p, Vec3 dirRaw, float radius, float age, long seed) {
        // A zero direction falls back to straight down.
        Vec3 dir = dirRaw.lengthSqr() < 1e-6 ? new Vec3(0, -1, 0) : dirRaw.normalize();
        // Non-finite radii use 1; the scale is kept within [0.5, 4].
        float sz = Mth.clamp(Float.isFinite(radius) ? radius : 1, 0.5F, 4);
        float lod = lod(p);
        // Full strength until 1.1 s and gone by 1.5 s, which ends the strike early.
        float fade = 1 - RonovaGfx.smooth((age - 1.1F) / 0.4F);
        if (fade <= 0) return;

        // The flash rises over 0.06 s and decays over the following 0.5 s.
        float flash = RonovaGfx.smooth(age / 0.06F) * (1 - RonovaGfx.smooth((age - 0.06F) / 0.5F));
        Vec3 g = groundBelow(p, 4);
        // ground effects only when the ground is close below the impact
        boolean grounded = g != p && p.y - g.y < 4.2;

        // impact flash
        RonovaGfx.add();
        RonovaGfx.rgb(CRIMSON, flash * 0.7F);
        RonovaGfx.hdr(2.2F);
        RonovaGfx.billboard(p, 6.5F * sz * (0.7F + 0.5F * RonovaGfx.clamp01(age / 0.6F)), RonovaAtlas.GLOW, 0);
        RonovaGfx.rgb(HOT, flash);
        RonovaGfx.hdr(3.5F);
        RonovaGfx.billboard(p, 2.6F * sz * (0.8F + 0.3F * RonovaGfx.clamp01(age / 0.6F)), RonovaAtlas.GLOW, 0);

        // spinning stars and a burst
        float sk = RonovaGfx.clamp01(age / 0.3F);
        RonovaGfx.rgb(HOT, (1 - sk) * fade);
        RonovaGfx.hdr(5);
        RonovaGfx.billboard(p, 2.2F * sz * (0.6F + 0.4F * (1 - sk)), RonovaAtlas.STAR, age * 2);
        RonovaGfx.rgb(SCARLET, (1 - sk) * fade);
        RonovaGfx.hdr(3);
        RonovaGfx.billboard(p, 1.6F * sz * (0.6F + 0.4F * (1 - sk)), RonovaAtlas.STAR, 0.785F - age * 3);
        RonovaGfx.rgb(SCARLET, 0.8F * (1 - sk) * fade);
        RonovaGfx.hdr(2.4F);
        RonovaGfx.billboard(p, 1.8F * sz, RonovaAtlas.BURST, RonovaGfx.hash(seed, 1) * 6);
        // blood splash played through its flipbook
        float bk = RonovaGfx.clamp01(age / 0.55F);
        if (bk < 1) {
            RonovaGfx.alpha();
            RonovaGfx.rgb(GORE, (1 - bk * bk) * 0.85F);
            // bk is scaled just under 1, so the flipbook's last frame is chosen as bk approaches
            // its end.
            RonovaGfx.billboard(p, 2.6F * sz, RonovaAtlas.BLOOD.at(bk * 0.999F), RonovaGfx.hash(seed, 2) * 6);
            RonovaGfx.add();
            RonovaGfx.rgb(SCARLET, (1 - bk) * 0.6F);
            RonovaGfx.hdr(1.6F);
            // An additive copy nudged toward the camera, sharing the same hashed rotation as the
            // dark splash.
            RonovaGfx.billboard(p.add(RonovaGfx.forward.scale(-0.05)), 2.2F * sz,
                    RonovaAtlas.BLOOD.at(bk * 0.999F), RonovaGfx.hash(seed, 2) * 6);
        }

        // shock ring perpendicular to the strike direction
        final RonovaGfx.Basis basis = RonovaGfx.Basis.of(p, dir);
        // The ring eases out to 3.7*sz over 0.45 s while fading.
        float rk = RonovaGfx.easeOut(RonovaGfx.clamp01(age / 0.45F));
        RonovaGfx.add();
        RonovaGfx.rgb(SCARLET, (1 - rk) * fade);
        RonovaGfx.hdr(2.6F);
        RonovaGfx.sprite(p, basis.right(), basis.up(), (0.5F + 3.2F * rk) * sz, (0.5F + 3.2F * rk) * sz,
                RonovaAtlas.SHOCK, age);

        if (grounded) {
            // Ground layers sit at the found ground height directly under the impact, with small
            // rising offsets to keep their order.
            Vec3 gc = new Vec3(p.x, g.y, p.z);
            // blood stain and glowing ash cracks on the ground
            RonovaGfx.alpha();
            RonovaGfx.rgb(BLOOD_DARK, 0.75F * fade * RonovaGfx.smooth(age / 0.1F));
            RonovaGfx.ground(gc, 2.4F * sz, RonovaAtlas.BLOOD.frame(7), RonovaGfx.hash(seed, 3) * 6);
            RonovaGfx.add();
            // The cracks glow fully until 0.2 s and fade over the next second.
            RonovaGfx.rgb(CRIMSON, 0.7F * fade * (1 - RonovaGfx.smooth((age - 0.2F) / 1)));
            RonovaGfx.hdr(2);
            RonovaGfx.ground(gc.add(0, 0.01, 0), 2.2F * sz, RonovaAtlas.ASH_CRACK.frame(
                    (int) (RonovaGfx.hash(seed, 4) * 8)), RonovaGfx.hash(seed, 5) * 6);
            // expanding ground shockwave and halo
            float gk = RonovaGfx.easeOut(RonovaGfx.clamp01(age / 0.6F));
            RonovaGfx.rgb(SCARLET, (1 - gk) * fade);
            RonovaGfx.hdr(2.4F);
            RonovaGfx.ground(gc.add(0, 0.02, 0), (0.6F + 4.2F * gk) * sz, RonovaAtlas.SHOCK, age * 0.7F);
            RonovaGfx.rgb(HOT, (1 - gk) * 0.5F * fade);
            RonovaGfx.hdr(3);
            RonovaGfx.ground(gc.add(0, 0.025, 0), (0.4F + 2.6F * gk) * sz, RonovaAtlas.HALO, 0);
            // petals opening around the impact
            for (int i = 0; i < 6; i++) {
                // All six petals share one seed-hashed rotation, spaced 60° apart.
                double an = i * Math.PI / 3 + RonovaGfx.hash(seed, 6) * 6;
                Vec3 d = new Vec3(Math.cos(an), 0, Math.sin(an));
                float bloom = RonovaGfx.easeOut(RonovaGfx.clamp01(age / 0.35F));
                float pa = fade * (1 - RonovaGfx.smooth((age - 0.3F) / 0.7F));
                RonovaGfx.rgb(SCARLET, pa * 0.8F);
                RonovaGfx.hdr(2.2F);
                RonovaGfx.sprite(gc.add(0, 0.05, 0).add(d.scale(sz * (0.3 + 0.55 * bloom))),
                        d.cross(new Vec3(0, 1, 0)), d, sz * 0.32F, sz * 0.8F * bloom, RonovaAtlas.PETAL, 0);
            }
        }

        // spikes thrown back against the strike direction
        Vec3 back = dir.scale(-1);
        for (int i = 0; i < 6; i++) {
            // All spikes share the same timing: they grow over the first 0.125 s and fade until
            // 0.5 s.
            float k = RonovaGfx.clamp01(age / 0.5F);
            float grow = RonovaGfx.smooth(k / 0.25F);
            float out = 1 - RonovaGfx.smooth((k - 0.25F) / 0.75F);
            // Since out is the same for every spike, the first zero ends the whole loop.
            if (out <= 0) break;
            Vec3 d = back.add(sphereDir(seed, 40 + i).scale(0.85)).normalize();
            float len = (0.7F + 0.9F * RonovaGfx.hash(seed, 50 + i)) * sz * grow;
            Vec3 tip = p.add(d.scale(len));
            RonovaGfx.add();
            RonovaGfx.rgb(CRIMSON, out * fade);
            RonovaGfx.hdr(2.2F);
            // An outer streak tapers to near zero at its tip. A brighter inner core reaches 70% of
            // the length.
            RonovaGfx.streak(p, tip, 0.3F * sz * (1 - 0.4F * k), 0.02F, RonovaAtlas.BEAM_CORE, 0, 1, 1, 0.4F);
            RonovaGfx.rgb(HOT, out * fade);
            RonovaGfx.hdr(4);
            RonovaGfx.streak(p, p.add(d.scale(len * 0.7)), 0.12F * sz, 0.01F, RonovaAtlas.BEAM_CORE, 0, 1, 1, 0.2F);
        }

        // smoke puffs, every third one dark
        int puffs = Math.max(4, (int) (12 * lod));
        for (int i = 0; i < puffs; i++) {
            float life = 0.45F + 0.35F * RonovaGfx.hash(seed, 100 + i);
            float k = age / life;
            if (k >= 1) continue;
            boolean dark = i % 3 == 0;
            Vec3 vel = sphereDir(seed, 110 + i).scale(0.8 + 1.6 * RonovaGfx.hash(seed, 120 + i))
                    .subtract(dir.scale(0.8));
            // Gravity is negative, so the smoke rises; dark puffs rise twice as fast.
            Vec3 pp = ballistic(p, vel, 3.22, dark ? -0.6 : -0.3, age);
            // The size eases out from 0.25 toward its hashed maximum over the puff's life.
            float s = 0.25F + (0.9F + 0.5F * RonovaGfx.hash(seed, 130 + i)) * (1 - (1 - k) * (1 - k));
            puff(pp, s * sz, (dark ? 0.75F : 0.85F) * RonovaGfx.smooth(k / 0.12F)
                    * (1 - RonovaGfx.smooth((k - 0.3F) / 0.7F)) * fade,
                    dark ? INK : GORE, dark, i);
        }

        // embers
        int embers = Math.max(5, (int) (16 * lod));
        for (int i = 0; i < embers; i++) {
            float life = 0.5F + 0.5F * RonovaGfx.hash(seed, 200 + i);
            float k = age / life;
            if (k >= 1) continue;
            Vec3 vel = sphereDir(seed, 210 + i).scale(3 + 6 * RonovaGfx.hash(seed, 220 + i))
                    .add(0, 3, 0).subtract(dir.scale(1.5));
            ember(ballistic(p, vel, 1.61, 7, age), 0.22F * sz, k, fade, i);
        }

        // feathers fluttering down
        int feathers = Math.max(2, (int) (8 * lod));
        // At least two feathers. All share k over 1.5 s: they cool over the first 70%, fade out
        // over the last 45% and drift sideways as they fall.
        for (int i = 0; i < feathers; i++) {
            float k = RonovaGfx.clamp01(age / 1.5F);
            Vec3 vel = sphereDir(seed, 300 + i).scale(2.5 + 2 * RonovaGfx.hash(seed, 310 + i))
                    .add(0, 1.8, 0);
            Vec3 fp = ballistic(p, vel, 2.4, 1.3, age)
                    .add(Math.sin(age * 3.1 + i) * 0.25, 0, Math.cos(age * 2.6 + i) * 0.25);
            feather(fp, 0.3F * Math.min(1.6F, sz), 1 - RonovaGfx.smooth(k / 0.7F),
                    (1 - RonovaGfx.smooth((k - 0.55F) / 0.45F)) * RonovaGfx.smooth(age / 0.05F),
                    (float) Math.sin(age * 4 + i) * 1.5F, age * 3 + i, i % 3);
        }
    }
}
