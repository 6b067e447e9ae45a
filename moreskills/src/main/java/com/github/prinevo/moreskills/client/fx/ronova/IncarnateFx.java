/*
 * Renders one frame of the Incarnate effect, computed entirely from the elapsed age. No state is
 * stored between frames. draw rejects unusable input, picks the vanish or reform sequence from the
 * effect radius, and derives the body frame: feet, height, width, flat facing, detail level and a
 * fade envelope. Each sequence then issues layered draws through RonovaGfx, and every blend,
 * colour or HDR call must come before the draw it is meant to affect. All per-particle variation
 * is keyed on the visual's seed plus fixed indices. Crows and tongues are placed on spiral paths
 * by burstPos and layer, and their trails are built by evaluating the same path again at earlier
 * times.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The Incarnate effect, played one of two ways depending on the effect radius:
 * VANISH bursts the body apart into crows, feathers, smoke and embers; REFORM gathers
 * crows, embers and tongues back in until the body knits together again.
 */
public final class IncarnateFx {

    private static final Vec3 Y = new Vec3(0, 1, 0);

    private IncarnateFx() {
    }

    /**
     * Any unusable input (a null visual or fx, a non-finite age, or a non-finite origin) makes it
     * return without drawing, so a bad frame shows nothing instead of throwing.
     */
    public static void draw(RonovaVisual v, float age, float alpha) {
        if (v == null || v.fx == null || !Float.isFinite(age) || !CrowFx.finite(v.fx.origin())) {
            return;
        }
        // The radius only acts as a mode switch here: 0.5 or more selects vanish, anything below
        // (for example 0.49) selects reform.
        boolean vanish = v.fx.radius() >= 0.5f;
        Entity owner = v.owner();
        Minecraft mc = Minecraft.getInstance();
        // First person holds only when the owner is the camera entity and the camera type is first
        // person. It hides the silhouettes and the smoke column and dims the flares so they don't
        // fill the screen.
        boolean firstPerson = owner != null && owner == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        // Vanish stays anchored at the fx origin, where the body was. Reform follows the owner's
        // current position so the body knits where it now stands, and falls back to the origin
        // when there is no owner.
        Vec3 feet = vanish || owner == null ? v.fx.origin() : RonovaGfx.pos(owner);
        if (!CrowFx.finite(feet)) return;
        // The clamps keep the scale factor m = height / 1.8 between roughly 0.22 and 3.33. A
        // missing owner gets the defaults 1.8 and 0.6, which give m = 1.
        float height = owner == null ? 1.8f : Mth.clamp(owner.getBbHeight(), 0.4f, 6f);
        float width = owner == null ? 0.6f : Mth.clamp(owner.getBbWidth(), 0.2f, 4f);
        Vec3 facing = v.fx.target().lengthSqr() > 1.0E-6 ? v.fx.target() : v.ownerLook();
        Vec3 flat = new Vec3(facing.x, 0, facing.z);
        // Facing is flattened to a horizontal unit vector. A target or look that points straight
        // up or down has no horizontal part, so it falls back to +Z.
        flat = flat.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : flat.normalize();
        float lod = CrowFx.lod(feet);
        // The first factor is at least 1 for the first half second whatever alpha says. The second
        // factor's argument crosses 0 at length - 0.35 and reaches 1 at length, so with a length
        // of 2.0 the fade runs from age 1.65 to 2.0.
        float env = Math.max(alpha, age < 0.5f ? 1f : 0f) * (1f - RonovaGfx.smooth((age - v.length() + 0.35f) / 0.35f));
        long seed = v.seed();
        if (vanish) {
            vanish(feet, flat, height, width, age, env, lod, seed, firstPerson);
        } else {
            reform(feet, flat, height, width, age, env, lod, seed, firstPerson);
        }
    }

    // ---------------- VANISH ----------------

    private static void vanish(Vec3 boss, Vec3 facing, float height, float width, float t, float a,
                               float lod, long seed, boolean firstPerson) {
        float m = height / 1.8f;
        Vec3 chest = boss.add(0, height * 0.6, 0);
        // Opposite the facing, tipped upward, then normalised. Smoke puffs, the crow spiral centre
        // angle and the crows' outward drift all use it, so debris flies behind and above the
        // body.
        Vec3 away = facing.scale(-1).add(0, 0.4, 0).normalize();

        // Dark pool and sigil on the floor, with shock and halo rings expanding out
        float pool = RonovaGfx.smooth(t / 0.6f) * (1f - RonovaGfx.smooth((t - 1.4f) / 0.9f));
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x0C0204, a * 0.75f * pool);
        RonovaGfx.ground(boss, (1.4f + 2.2f * pool) * m, RonovaAtlas.SOFT, 0);
        RonovaGfx.add();
        RonovaGfx.rgb(0xC0102A, a * 0.45f * pool);
        RonovaGfx.hdr(1.8f);
        // Each stacked floor decal sits a little higher (0.01, 0.02, 0.025) than the one under it,
        // so the layers keep a fixed order. The sigil's rotation argument grows negatively with
        // time.
        RonovaGfx.ground(boss.add(0, 0.01, 0), 2.4f * m, RonovaAtlas.SIGIL, -t * 1.2f);
        // The shock and halo rings start at 0.22 s and run for 0.7 s. Both ends are excluded, so
        // nothing is drawn at full expansion with zero alpha.
        float rk = RonovaGfx.clamp01((t - 0.22f) / 0.7f);
        if (rk > 0 && rk < 1) {
            RonovaGfx.rgb(0xFF2A3A, a * (1f - rk));
            RonovaGfx.hdr(2.6f);
            RonovaGfx.ground(boss.add(0, 0.02, 0), (0.8f + 5.5f * RonovaGfx.easeOut(rk)) * m, RonovaAtlas.SHOCK, t);
            RonovaGfx.rgb(0xFFD6D6, a * (1f - rk) * 0.5f);
            RonovaGfx.hdr(3f);
            RonovaGfx.ground(boss.add(0, 0.025, 0), (0.5f + 3.5f * RonovaGfx.easeOut(rk)) * m, RonovaAtlas.HALO, 0);
        }

        // The body's silhouette shrinks, trembles and glows before it is hidden.
        // Not drawn in the owner's own first-person view.
        if (t < 0.6f && !firstPerson) {
            float pull = RonovaGfx.smooth(t / 0.45f);
            float scar = 1f - RonovaGfx.smooth((t - 0.32f) / 0.2f);
            // The trembling is a 0.015 jitter on x and z at two unrelated frequencies, scaled by
            // pull. The centre also sinks up to 12% as the body is pulled in.
            Vec3 c = boss.add(0.015 * pull * Math.sin(90 * t), height * 0.5 * (1 - 0.12 * pull),
                    0.015 * pull * Math.cos(77 * t));
            // The silhouette frame is picked from the seed alone, so one effect keeps the same
            // pose for its whole life. The reform sequence picks it with the same index, 1.
            RonovaRegion sil = RonovaAtlas.SILHOUETTE.frame((int) (RonovaGfx.hash(seed, 1) * 4));
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x1A0306, a * 0.92f * scar * RonovaGfx.smooth(t / 0.1f));
            RonovaGfx.upright(c, width * 2.3f * (1f - 0.65f * pull), height * (1.05f - 0.25f * pull), sil);
            float wound = RonovaGfx.smooth(t / 0.3f) * scar;
            RonovaGfx.add();
            // The green channel starts at 0.42 and drops to 0.22 as the wound glow builds,
            // shifting the tint from orange to red.
            RonovaGfx.rgba(1f, 0.22f + 0.2f * (1f - wound), 0.12f,
                    a * 0.55f * wound * (0.8f + 0.2f * (float) Math.sin(28 * t)));
            RonovaGfx.hdr(2.2f);
            RonovaGfx.upright(c, width * 2.5f * (1f - 0.6f * pull), height * (1.1f - 0.25f * pull), sil);
        }

        // Streaks raking in from around the body toward the chest
        if (t < 0.55f) {
            // At least 8 streaks are drawn even at the lowest detail level; at full detail (1)
            // there are 24.
            int wounds = Math.max(8, (int) (24 * lod));
            for (int i = 0; i < wounds; i++) {
                // Each streak starts at its own time: with a hash of 0.5, q becomes positive once
                // t exceeds 0.0675 s. The tail trails the head by 0.3 in q and starts at the same
                // point, and a streak is dropped once its tail reaches the chest.
                float q = (t / 0.45f - 0.3f * RonovaGfx.hash(seed, 10 + i)) / 0.7f;
                if (q <= 0) continue;
                float head = RonovaGfx.smooth(Math.min(1f, q));
                float tail = RonovaGfx.smooth(Math.max(0, q - 0.3f) / 0.7f);
                if (tail >= 0.999f) continue;
                Vec3 st = boss.add(RonovaGfx.signed(seed, 20 + i) * width * 1.4,
                        RonovaGfx.hash(seed, 30 + i) * height, RonovaGfx.signed(seed, 40 + i) * width * 1.2);
                Vec3 pa = st.lerp(chest, tail);
                Vec3 pb = st.lerp(chest, head);
                // Every third streak is a dark alpha stroke. The others are additive red strokes
                // with a sparkle at the head, so the dark ones stay visible against the glow.
                if (i % 3 == 0) {
                    RonovaGfx.alpha();
                    RonovaGfx.rgb(0x3A0006, a * 0.9f);
                    RonovaGfx.streak(pa, pb, 0.09f, RonovaAtlas.BEAM_CORE);
                } else {
                    RonovaGfx.add();
                    RonovaGfx.rgb(0xFF2A3A, a);
                    RonovaGfx.hdr(2.4f);
                    RonovaGfx.streak(pa, pb, 0.06f, RonovaAtlas.BEAM_CORE);
                    RonovaGfx.rgb(0xFFD6D6, a);
                    RonovaGfx.hdr(4f);
                    RonovaGfx.billboard(pb, 0.1f, RonovaAtlas.SPARKLE, i);
                }
            }
        }

        // One flare at the chest, dimmer in the owner's own first-person view
        float fk = RonovaGfx.clamp01((t - 0.2f) / 0.45f);
        if (fk > 0 && fk < 1) {
            // The flare rises over the first 12% of its 0.45 s window and decays over the rest. In
            // first person its glow and star drop to 0.3 and 0.2.
            float fl = RonovaGfx.smooth(fk / 0.12f) * (1f - RonovaGfx.smooth((fk - 0.12f) / 0.88f));
            RonovaGfx.add();
            RonovaGfx.rgb(0xFF2A3A, a * fl * (firstPerson ? 0.3f : 0.9f));
            RonovaGfx.hdr(2.6f);
            RonovaGfx.billboard(chest, 3.6f * m, RonovaAtlas.GLOW, 0);
            RonovaGfx.rgb(0xFFD6D6, a * fl * (firstPerson ? 0.2f : 1f));
            RonovaGfx.hdr(4.5f);
            RonovaGfx.billboard(chest, 2.2f * m, RonovaAtlas.STAR, fk * 2f);
            RonovaGfx.rgb(0xC0102A, a * fl * 0.8f);
            RonovaGfx.hdr(2f);
            RonovaGfx.billboard(chest, 2.8f * m, RonovaAtlas.BURST, RonovaGfx.hash(seed, 2) * 6f);
        }

        tongues(boss, m, t, a, lod, seed, false);

        // ---- the eruption: smoke puffs thrown out of the body ----
        // In first person, puffs close to the camera are skipped so they don't block the view.
        int puffs = Math.max(5, (int) (12 * lod));
        for (int i = 0; i < puffs; i++) {
            // Puffs launch 0.08 s apart and each lives 1.3 s, so with 12 puffs the last starts at
            // 0.93 s.
            float st = 0.05f + 0.08f * i;
            float k = (t - st) / 1.3f;
            if (k <= 0 || k >= 1) continue;
            Vec3 v0 = new Vec3(RonovaGfx.signed(seed, 60 + i) * 0.9,
                    1.2 + RonovaGfx.hash(seed, 70 + i) * 1.2, RonovaGfx.signed(seed, 80 + i) * 0.9)
                    .add(away.scale(0.6));
            Vec3 p = CrowFx.ballistic(boss.add(RonovaGfx.signed(seed, 90 + i) * width,
                    RonovaGfx.hash(seed, 95 + i) * height * 0.8, RonovaGfx.signed(seed, 99 + i) * width),
                    v0, 1.4, -0.8, t - st);
            float sz = (0.6f + 1.4f * RonovaGfx.easeOut(k)) * m;
            // This check comes after the position is computed but before drawing. Only puffs
            // within 1.6 blocks of the camera are skipped, and the rest still draw.
            if (firstPerson && p.distanceTo(RonovaGfx.camera) < 1.6) continue;
            CrowFx.puff(p, sz, a * RonovaGfx.smooth(k / 0.1f) * (1f - RonovaGfx.smooth((k - 0.4f) / 0.6f)) * 0.9f,
                    i % 3 == 0 ? 0x3A0006 : 0x0C0204, true, i);
        }

        // ---- a column of smoke where the body stood ----
        if (!firstPerson && t < 0.9f) {
            RonovaGfx.alpha();
            for (int i = 0; i < 6; i++) {
                float g = RonovaGfx.smooth(t / 0.3f);
                RonovaGfx.rgb(0x0C0204, a * 0.8f * RonovaGfx.smooth(t / 0.12f) * (1f - RonovaGfx.smooth((t - 0.45f) / 0.35f)));
                // Six fixed billboards are stacked from 0.3 to 1.7 times m above the feet (i = 5
                // gives 0.3 + 1.4 = 1.7). Each grows from 0.6 to 1.6 times m during the first 0.3
                // s.
                RonovaGfx.billboard(
                        boss.add(RonovaGfx.signed(seed, 110 + i) * 0.25, (0.3 + 1.4 * i / 5.0) * m,
                                RonovaGfx.signed(seed, 120 + i) * 0.25),
                        (0.6f + 1f * g) * m, RonovaAtlas.SMOKE.frame(i), i + t * 0.6f);
            }
        }

        // ---- the crow burst: a swarm erupting from the body ----
        int crows = Math.max(5, (int) (12 * Math.max(0.4f, lod)));
        // The start angles spread the crows evenly around the circle, beginning at the away
        // direction's angle in the horizontal plane.
        double base = Math.atan2(away.z, away.x);
        for (int i = 0; i < crows; i++) {
            // This returns from the whole vanish sequence, not just the loop, so once
            // RonovaGfx.full() reports true the feathers and embers below are skipped for this
            // frame.
            if (RonovaGfx.full()) return;
            // Each crow gets its own seed, offset by a fixed multiple, so its hash indices don't
            // collide with the effect-level indices used elsewhere.
            long cs = seed + 104729L * i;
            float delay = 0.25f + 0.15f * RonovaGfx.hash(cs, 1);
            float life = 2.1f + 0.15f * RonovaGfx.hash(cs, 2);
            float u = (t - delay) / life;
            if (u <= 0 || u >= 1) continue;
            // About 45% of crows rise. They make fewer turns, stay in a tighter radius and climb
            // higher; the rest spread wider and stay near chest height.
            boolean rise = RonovaGfx.hash(cs, 3) < 0.45f;
            float turns = rise ? 0.15f + 0.15f * RonovaGfx.hash(cs, 4) : 0.35f + 0.2f * RonovaGfx.hash(cs, 4);
            float r0 = 0.4f * m;
            float r1 = (rise ? 0.6f + 0.6f * RonovaGfx.hash(cs, 5) : 1.2f + 0.8f * RonovaGfx.hash(cs, 5)) * 1.6f * m;
            float y0 = (float) (height * 0.6 + RonovaGfx.signed(cs, 6) * 0.6);
            float y1 = rise ? y0 + (1.5f + RonovaGfx.hash(cs, 7)) * 1.4f
                    : y0 + (-0.3f + RonovaGfx.hash(cs, 7)) * 0.7f + 0.6f;
            double a0 = base + i * Math.PI * 2 / crows + RonovaGfx.signed(cs, 8) * 0.2;
            int sign = i % 2 == 0 ? 1 : -1;
            Vec3 tiltAxis = new Vec3(Math.cos(RonovaGfx.hash(cs, 9) * 6.283), 0, Math.sin(RonovaGfx.hash(cs, 9) * 6.283));
            double tilt = Math.toRadians(15 + 25 * RonovaGfx.hash(cs, 10)) * (RonovaGfx.hash(cs, 11) < 0.5 ? 1 : -1);
            float ph = RonovaGfx.hash(cs, 12);
            Vec3 p = burstPos(boss, away, u, false, r0, r1, y0, y1, a0, sign, turns, tiltAxis, tilt, ph);
            // The same path sampled 0.02 s earlier (0.02 / life in u) gives the heading. When the
            // two points coincide, the crow faces away instead.
            Vec3 pv = burstPos(boss, away, Math.max(0, u - 0.02f / life), false, r0, r1, y0, y1, a0, sign, turns, tiltAxis, tilt, ph);
            // A crow starts burning 1.5 s after its launch and is fully burnt 0.6 s later. The
            // ember block below uses the same window.
            float burn = RonovaGfx.smooth((t - delay - 1.5f) / 0.6f);
            float in = Math.min(1f, (t - delay) / 0.1f);
            float out = 1f - RonovaGfx.smooth((u - 0.62f) / 0.38f);
            float flap = (t - delay) * (2.1f + 0.6f * RonovaGfx.hash(cs, 13)) * 1.25f + RonovaGfx.hash(cs, 12);
            float size = (0.62f + 0.3f * RonovaGfx.hash(cs, 14)) * 1.35f * Math.max(0.8f, m);
            Vec3 vel = p.subtract(pv);
            CrowFx.crow(p, vel.lengthSqr() < 1.0E-8 ? away : vel, size, flap, a * in * out, burn, 0, 0, cs, i);
            // two trailing strands, plus embers shed while the crow burns
            Vec3[] trail = new Vec3[8];
            for (int j = 0; j < 8; j++) {
                // Eight trail points reach back 0.02 s each along the path. Each one is lifted
                // another 0.005, so the strands droop slightly upward behind the crow.
                trail[j] = burstPos(boss, away, Math.max(0, u - j * 0.02f / life), false, r0, r1, y0, y1, a0, sign, turns, tiltAxis, tilt, RonovaGfx.hash(cs, 12)).add(0, 0.25 * j * 0.02, 0);
            }
            CrowFx.strand(trail, 8, size * 0.25f, 0x0C0204, false, a * in * out * 0.8f, 1f, t, i);
            CrowFx.strand(trail, 8, size * 0.14f, 0xC0102A, true, a * in * out * 0.7f, 1.8f, t, i);
            if (burn > 0.02f && burn < 0.98f) {
                // Embers are tied to fixed 0.05 s slots, not to frames, so they stay put as frames
                // vary. For example, t = 2.0 gives slots 40 down to 37 (times 2.0 to 1.85). Each
                // is placed on the crow's path at its slot time and then flies ballistically.
                int last = (int) Math.floor(t / 0.05f);
                for (int j = 0; j < 4; j++) {
                    int slot = last - j;
                    float st = slot * 0.05f, pa = t - st, life2 = 0.45f;
                    // Slots that fall before the crow began to burn are skipped, so no ember
                    // appears ahead of the burn.
                    if (pa > life2 || st < delay + 1.5f) continue;
                    float uu = (st - delay) / life;
                    Vec3 sp = burstPos(boss, away, uu, false, r0, r1, y0, y1, a0, sign, turns, tiltAxis, tilt, RonovaGfx.hash(cs, 12));
                    Vec3 vv = CrowFx.sphereDir(cs, 200 + slot).scale(1.2).add(0, 0.8, 0);
                    CrowFx.ember(CrowFx.ballistic(sp, vv, 1.6, -0.5, pa), 0.16f, pa / life2, a, slot + i);
                }
            }
        }

        // ---- scorched feathers thrown from the chest ----
        int feathers = Math.max(4, (int) (14 * lod));
        for (int i = 0; i < feathers; i++) {
            // Feathers launch 0.04 s apart from 0.25 s and live 2.2 s, thrown away from the facing
            // with an upward kick and a sideways sway added on top.
            float st = 0.25f + 0.04f * i;
            float pa = t - st;
            float k = pa / 2.2f;
            if (pa <= 0 || k >= 1) continue;
            Vec3 v0 = CrowFx.sphereDir(seed, 300 + i).scale(1.8 + 1.6 * RonovaGfx.hash(seed, 310 + i)).add(0, 1.6, 0)
                    .add(away.scale(0.8));
            Vec3 fp = CrowFx.ballistic(chest, v0, 2.4, 1.2, pa).add(Math.sin(pa * 3 + i) * 0.3, 0, Math.cos(pa * 2.4 + i) * 0.3);
            CrowFx.feather(fp, 0.3f * m, 1f - RonovaGfx.smooth(k / 0.5f),
                    a * RonovaGfx.smooth(pa / 0.06f) * (1f - RonovaGfx.smooth((k - 0.65f) / 0.35f)),
                    (float) Math.sin(pa * 4 + i) * 1.4f, pa * 2.6f + i, i % 3);
        }

        // ---- embers climbing out of the chest ----
        int embers = Math.max(6, (int) (20 * lod));
        for (int i = 0; i < embers; i++) {
            // Ember start times are staggered by 0.02 s. Each ember gets its own lifetime of 0.7
            // to 1.3 s, which sets how far along its fade it is.
            float st = 0.22f + 0.02f * i;
            float pa = t - st;
            float life = 0.7f + 0.6f * RonovaGfx.hash(seed, 400 + i);
            float k = pa / life;
            if (pa <= 0 || k >= 1) continue;
            Vec3 v0 = CrowFx.sphereDir(seed, 410 + i).scale(2.5 + 4f * RonovaGfx.hash(seed, 420 + i)).add(0, 2, 0);
            CrowFx.ember(CrowFx.ballistic(chest, v0, 1.6, 2.5, pa), 0.2f, k, a, i);
        }
    }

    /** One point on a crow's tilted spiral path: flying outward (and drifting away) from
     *  the body, or converging onto it when {@code converge} is set. */
    private static Vec3 burstPos(Vec3 boss, Vec3 away, float u, boolean converge, float r0, float r1, float y0,
                                 float y1, double a0, int sign, float turns, Vec3 tiltAxis, double tilt, float phase) {
        // Outward paths use a quadratic ease-out (u = 0.5 gives e = 0.75), so crows leave fast and
        // slow down. Converging paths use smooth instead, so they settle onto the body.
        float e = converge ? RonovaGfx.smooth(u) : 1f - (1f - u) * (1f - u);
        double rad = r0 + (r1 - r0) * e;
        // This adds a 0.15 vertical bob of 1.5 cycles over the path. The phase offsets it per crow
        // so the swarm doesn't bob in step.
        double y = y0 + (y1 - y0) * e + 0.15 * Math.sin(3 * Math.PI * u + Math.PI * 2 * phase);
        double an = a0 + sign * turns * Math.PI * 2 * e;
        // The flat circle point is tilted around a horizontal axis, making each orbit a slanted
        // ring, and only then lifted to its height.
        Vec3 o = rotate(new Vec3(Math.cos(an) * rad, 0, Math.sin(an) * rad), tiltAxis, tilt).add(0, y, 0);
        // The drift away grows as e squared, to 2.2 blocks at the end, so an outward spiral bends
        // off behind the body late in its flight.
        if (!converge) o = o.add(away.scale(2.2 * e * e));
        return boss.add(o);
    }

    // Rodrigues rotation of p around axis k
    private static Vec3 rotate(Vec3 p, Vec3 k, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        // The axis must be unit length for this to be a pure rotation. Every tiltAxis here is
        // (cos, 0, sin), which always is.
        return p.scale(c).add(k.cross(p).scale(s)).add(k.scale(k.dot(p) * (1 - c)));
    }

    // ---------------- REFORM ----------------

    private static void reform(Vec3 boss, Vec3 facing, float height, float width, float t, float a,
                               float lod, long seed, boolean firstPerson) {
        float m = height / 1.8f;
        Vec3 chest = boss.add(0, height * 0.6, 0);
        // burstPos ignores this direction on converging paths, so in reform it only serves as a
        // crow's heading when its velocity is near zero.
        Vec3 toward = facing;

        // The floor flares and shrinks like a wound closing
        float gather = RonovaGfx.smooth(t / 0.3f) * (1f - RonovaGfx.smooth((t - 1.2f) / 0.5f));
        RonovaGfx.alpha();
        RonovaGfx.rgb(0x0C0204, a * 0.7f * gather);
        RonovaGfx.ground(boss, (3.6f - 1.6f * RonovaGfx.smooth(t / 1.2f)) * m, RonovaAtlas.SOFT, 0);
        RonovaGfx.add();
        RonovaGfx.rgb(0xC0102A, a * 0.5f * gather);
        RonovaGfx.hdr(1.8f);
        RonovaGfx.ground(boss.add(0, 0.01, 0), (4.2f - 2.4f * RonovaGfx.smooth(t / 1.2f)) * m, RonovaAtlas.SIGIL, t * 1.5f);
        RonovaGfx.rgb(0xFF2A3A, a * 0.5f * gather);
        RonovaGfx.hdr(2.2f);
        // The halo uses ease-in, so it shrinks slowly at first and then snaps down from 5 to 0.8
        // times m at 1.2 s.
        RonovaGfx.ground(boss.add(0, 0.02, 0), (5f - 4.2f * RonovaGfx.easeIn(RonovaGfx.clamp01(t / 1.2f))) * m, RonovaAtlas.HALO, 0);

        tongues(boss, m, t, a, lod, seed, true);

        // Crows fly back inwards and converge on the body
        int crows = Math.max(4, (int) (10 * Math.max(0.4f, lod)));
        for (int i = 0; i < crows; i++) {
            if (RonovaGfx.full()) return;
            long cs = seed + 104729L * i;
            // Reform crows all launch within 0.08 s of each other and fly for 1.1 to 1.3 s, so
            // they arrive together.
            float delay = 0.08f * RonovaGfx.hash(cs, 1);
            float dur = 1.1f + 0.2f * RonovaGfx.hash(cs, 2);
            float u = (t - delay) / dur;
            if (u <= 0 || u >= 1) continue;
            float turns = 0.8f + 0.3f * RonovaGfx.hash(cs, 4);
            float r0 = (3.5f + 1.5f * RonovaGfx.hash(cs, 5)) * m;
            // The end radius is a fixed 0.15, not scaled by m, so crows close onto the centre line
            // of even a large body.
            float r1 = 0.15f;
            float y0 = (float) (height * 0.6 + (-0.35 + RonovaGfx.hash(cs, 6)) * 2);
            float y1 = (float) (height * 0.6 + RonovaGfx.signed(cs, 7) * 0.2);
            double a0 = i * Math.PI * 2 / crows + RonovaGfx.signed(cs, 8) * 0.3;
            int sign = i % 2 == 0 ? 1 : -1;
            Vec3 tiltAxis = new Vec3(Math.cos(RonovaGfx.hash(cs, 9) * 6.283), 0, Math.sin(RonovaGfx.hash(cs, 9) * 6.283));
            double tilt = Math.toRadians(10 + 20 * RonovaGfx.hash(cs, 10)) * (RonovaGfx.hash(cs, 11) < 0.5 ? 1 : -1);
            float ph = RonovaGfx.hash(cs, 12);
            Vec3 p = burstPos(boss, toward, u, true, r0, r1, y0, y1, a0, sign, turns, tiltAxis, tilt, ph);
            Vec3 pv = burstPos(boss, toward, Math.max(0, u - 0.02f / dur), true, r0, r1, y0, y1, a0, sign, turns, tiltAxis, tilt, ph);
            // Crows burn up over the last 20% of their flight and fade over the last 15%, so they
            // vanish on arrival instead of passing through.
            float burn = RonovaGfx.smooth((u - 0.8f) / 0.2f);
            float in = Math.min(1f, (t - delay) / 0.12f);
            float out = 1f - RonovaGfx.smooth((u - 0.85f) / 0.15f);
            float size = (0.62f + 0.3f * RonovaGfx.hash(cs, 14)) * 1.35f * Math.max(0.8f, m);
            Vec3 vel = p.subtract(pv);
            CrowFx.crow(p, vel.lengthSqr() < 1.0E-8 ? toward : vel, size, (t - delay) * 2.6f + ph, a * in * out, burn, 0, 0, cs, i);
            Vec3[] trail = new Vec3[8];
            for (int j = 0; j < 8; j++) {
                trail[j] = burstPos(boss, toward, Math.max(0, u - j * 0.025f / dur), true, r0, r1, y0, y1, a0, sign, turns, tiltAxis, tilt, ph);
            }
            CrowFx.strand(trail, 8, size * 0.25f, 0x0C0204, false, a * in * out * 0.8f, 1f, t, i);
            CrowFx.strand(trail, 8, size * 0.16f, 0xFF2A3A, true, a * in * out * 0.8f, 2.2f, t, i);
        }

        // Embers spiral in toward the chest
        int embers = Math.max(6, (int) (22 * lod));
        for (int i = 0; i < embers; i++) {
            // Embers start 0.03 s apart and each lasts 0.9 s. The radius collapses with ease-in
            // and the vertical offset shrinks linearly, so each ember ends at the chest.
            float st = 0.03f * i;
            float k = (t - st) / 0.9f;
            if (k <= 0 || k >= 1) continue;
            double an = RonovaGfx.hash(seed, 500 + i) * 6.283 + k * 2.4;
            float r = (2.8f + 1.5f * RonovaGfx.hash(seed, 510 + i)) * (1f - RonovaGfx.easeIn(k)) * m;
            Vec3 p = chest.add(Math.cos(an) * r, RonovaGfx.signed(seed, 520 + i) * 1.6 * (1 - k), Math.sin(an) * r);
            CrowFx.ember(p, 0.2f, 1f - k, a * RonovaGfx.smooth(k / 0.15f), i);
        }

        // The body's silhouette knits back in with a crimson glow
        if (!firstPerson) {
            // The silhouette knits in over 0.45 s from 0.85 s and hands off to the real body by
            // fading out over 0.5 s from 1.45 s.
            float knit = RonovaGfx.smooth((t - 0.85f) / 0.45f);
            float reveal = 1f - RonovaGfx.smooth((t - 1.45f) / 0.5f);
            if (knit > 0 && reveal > 0) {
                RonovaRegion sil = RonovaAtlas.SILHOUETTE.frame((int) (RonovaGfx.hash(seed, 1) * 4));
                Vec3 c = boss.add(0, height * 0.5, 0);
                RonovaGfx.alpha();
                RonovaGfx.rgb(0x1A0306, a * 0.9f * knit * reveal);
                RonovaGfx.upright(c, width * 2.3f * (0.4f + 0.6f * knit), height * (0.8f + 0.25f * knit), sil);
                RonovaGfx.add();
                RonovaGfx.rgba(1f, 0.22f + 0.2f * knit, 0.12f, a * 0.6f * knit * reveal * (0.8f + 0.2f * (float) Math.sin(28 * t)));
                RonovaGfx.hdr(2.4f);
                RonovaGfx.upright(c, width * 2.5f * (0.4f + 0.6f * knit), height * (0.85f + 0.25f * knit), sil);
            }
        }

        // The close: twin flares and an expanding crimson shock
        float fk = RonovaGfx.clamp01((t - 1.15f) / 0.5f);
        if (fk > 0 && fk < 1) {
            float fl = RonovaGfx.smooth(fk / 0.1f) * (1f - RonovaGfx.smooth((fk - 0.1f) / 0.9f));
            RonovaGfx.add();
            RonovaGfx.rgba(1f, 0.2f, 0.2f, a * fl * (firstPerson ? 0.25f : 0.7f));
            RonovaGfx.hdr(2.4f);
            RonovaGfx.billboard(chest, 3.2f * m, RonovaAtlas.GLOW, 0);
            RonovaGfx.rgb(0xFFD6D6, a * fl * (firstPerson ? 0.2f : 0.9f));
            RonovaGfx.hdr(4.5f);
            RonovaGfx.billboard(chest, 1.8f * m, RonovaAtlas.STAR, fk * 3f);
            float rk = RonovaGfx.easeOut(fk);
            RonovaGfx.rgb(0xFF2A3A, a * (1f - fk));
            RonovaGfx.hdr(2.6f);
            RonovaGfx.ground(boss.add(0, 0.03, 0), (0.8f + 5f * rk) * m, RonovaAtlas.SHOCK, t);
            // The upright shock ring faces the camera at chest height, so it is left out in first
            // person, where it would sit across the view.
            if (!firstPerson) {
                RonovaGfx.rgb(0xC0102A, a * (1f - fk) * 0.8f);
                RonovaGfx.hdr(2.2f);
                RonovaGfx.upright(chest, (0.6f + 3.6f * rk) * m, (0.6f + 3.6f * rk) * m, RonovaAtlas.SHOCK);
            }
        }

        int feathers = Math.max(3, (int) (8 * lod));
        for (int i = 0; i < feathers; i++) {
            // Feathers only start at 1.2 s, when the body closes, and are flung up from the chest.
            float st = 1.2f + 0.03f * i;
            float pa = t - st;
            float k = pa / 1.3f;
            if (pa <= 0 || k >= 1) continue;
            Vec3 v0 = CrowFx.sphereDir(seed, 600 + i).scale(1.6).add(0, 1.4, 0);
            Vec3 fp = CrowFx.ballistic(chest, v0, 2.6, 1.3, pa).add(Math.sin(pa * 3 + i) * 0.25, 0, 0);
            CrowFx.feather(fp, 0.28f * m, 1f - RonovaGfx.smooth(k / 0.6f),
                    a * RonovaGfx.smooth(pa / 0.06f) * (1f - RonovaGfx.smooth((k - 0.6f) / 0.4f)),
                    (float) Math.sin(pa * 4 + i) * 1.3f, pa * 2.4f + i, i % 3);
        }
    }

    // ---------------- blood tongues ----------------

    /** Fourteen tongues spiralling out from the body (erupt) or in toward it (gather).
     *  Two of every five are crimson: a dark under-stroke, a crimson body, a bright glowing
     *  core and a trailing glow echo. The rest are dark strokes with a fainter echo. */
    private static void tongues(Vec3 boss, float m, float t, float a, float lod, long seed, boolean gather) {
        // The point and width arrays are shared by every tongue and stroke. Each layer call
        // overwrites them and the ribbonDraw that follows reads them, so a layer and its draw must
        // stay paired in that order.
        int count = 14;
        // One more point than segments is needed because each segment joins points j and j+1.
        // Detail 1 gives 18 segments and 19 points.
        int segs = 8 + (int) (10 * lod);
        int n = segs + 1;
        Vec3[] pts = new Vec3[n];
        float[] wid = new float[n];
        // The base angle depends only on the seed. Each tongue then adds 2.4 rad, which scatters
        // the 14 tongues around the body without lining up.
        double base = RonovaGfx.hash(seed, 700) * 6.283;

        for (int i = 0; i < count; i++) {
            long rs = seed + 7727L * i;
            // Indices 0, 1, 5, 6, 10 and 11 are crimson, so 6 of the 14 tongues glow.
            boolean crimson = i % 5 < 2;
            float delay = gather ? 0.05f + 0.025f * i : 0.03f * i;
            float life = gather ? 1f + 0.2f * RonovaGfx.hash(rs, 1) : (0.9f + 0.3f * RonovaGfx.hash(rs, 1)) * 1.3f;
            float u = (t - delay) / life;
            if (u <= 0 || u >= 1) continue;
            float arc = 0.9f + 0.4f * RonovaGfx.hash(rs, 2);     // whip advance
            float rise = 1f + 0.4f * RonovaGfx.hash(rs, 3);      // catch-up climb
            float turns, r0, r1, y0, y1;
            if (gather) {
                turns = 1.4f + 0.4f * RonovaGfx.hash(rs, 4);
                // spiralling inward from a wide ring
                r0 = 1.4f + 0.6f * RonovaGfx.hash(rs, 5);
                r1 = 0.3f;
                y1 = 0.15f + 1.5f * RonovaGfx.hash(rs, 6);
                y0 = y1 + (-0.3f + RonovaGfx.hash(rs, 7)) * 1.6f;
            } else {
                turns = 1.2f + 0.4f * RonovaGfx.hash(rs, 4);
                r0 = 0.32f + 0.08f * RonovaGfx.hash(rs, 5);
                r1 = 1.3f + 0.8f * RonovaGfx.hash(rs, 6);
                y0 = 0.1f + 1.5f * RonovaGfx.hash(rs, 7);
                y1 = y0 + 1f + 0.8f * RonovaGfx.hash(rs, 8);
            }
            // Erupting tongues flash in within 0.08 s and fade over the latter 55% of their life.
            // Gathering tongues fade in over the first quarter and vanish over the last 18% as
            // they reach the body.
            float ta = gather ? RonovaGfx.smooth(u / 0.25f) * (1f - RonovaGfx.smooth((u - 0.82f) / 0.18f))
                    : RonovaGfx.smooth((t - delay) / 0.08f) * (1f - RonovaGfx.smooth((u - 0.45f) / 0.55f));
            ta *= a;
            // Tongues too faint to see are skipped before any layout work.
            if (ta <= 0.004f) continue;
            double a0 = base + i * 2.4;
            int sign = i % 2 == 0 ? 1 : -1;
            float width = (crimson ? 0.62f + 0.22f * RonovaGfx.hash(rs, 9) : 0.78f + 0.3f * RonovaGfx.hash(rs, 9)) * 0.55f * m;
            // whip phase is fixed per tongue, so the lick bends the same tongue over time
            float ph = RonovaGfx.hash(rs, 10) * 6.283f;

            if (crimson) {
                // dark under-stroke, crimson body, bright core, then a glowing echo
                layer(pts, wid, segs, boss, m, u, t, gather, turns, r0, r1, y0, y1, arc, rise, a0, sign, 0, 0, 1f, width * 1.3f, ph);
                ribbonDraw(pts, wid, segs, false, 0.03f, 0.01f, 0.02f, 0.03f, 0.01f, 0.02f, ta * 0.45f, 1f);
                ribbonDraw(pts, wid, segs, false, 0.95f, 0.08f, 0.2f, 0.38f, 0.01f, 0.07f, ta * 0.95f, 1f);
                layer(pts, wid, segs, boss, m, u, t, gather, turns, r0, r1, y0, y1, arc, rise, a0, sign, 0, 0, 1f, width * 0.4f, ph);
                ribbonDraw(pts, wid, segs, true, 1f, 0.62f, 0.7f, 0.82f, 0.06f, 0.18f, ta * 0.85f, 2.8f);
                layer(pts, wid, segs, boss, m, u, t, gather, turns, r0, r1, y0, y1, arc, rise, a0, sign, 0.22f, 0.25f, 0.45f, width * 0.55f, ph + 1f);
                ribbonDraw(pts, wid, segs, true, 0.95f, 0.08f, 0.2f, 0.38f, 0.01f, 0.07f, ta * 0.8f, 2f);
            } else {
                // dark stroke, plus a fainter echo trailing a beat behind the whip
                layer(pts, wid, segs, boss, m, u, t, gather, turns, r0, r1, y0, y1, arc, rise, a0, sign, 0, 0, 1f, width, ph);
                ribbonDraw(pts, wid, segs, false, 0.07f, 0.01f, 0.02f, 0.02f, 0.01f, 0.02f, ta * 0.88f, 1f);
                layer(pts, wid, segs, boss, m, u, t, gather, turns, r0, r1, y0, y1, arc, rise, a0, sign, 0.24f, 0.28f, 0.45f, width * 0.6f, ph + 2f);
                ribbonDraw(pts, wid, segs, false, 0.14f, 0.015f, 0.03f, 0.03f, 0.01f, 0.02f, ta * 0.7f, 1f);
            }
        }
    }

    /** Lays out the points and widths of one tongue stroke. Points further along the
     *  stroke lag behind on the spiral and sit lower, and a travelling wave bends it.
     *
     *  @param sFrom  where along the tongue this stroke begins (0 = anchor)
     *  @param len    how much of the tongue's length it covers (1 = anchor to tip)
     *  @param width  base width of the stroke */
    private static void layer(Vec3[] pts, float[] wid, int segs, Vec3 boss, float m, float u, float t,
                              boolean gather, float turns, float r0, float r1, float y0, float y1,
                              float arc, float rise, double a0, int sign, float aOff,
                              float sFrom, float len, float width, float ph) {
        for (int j = 0; j <= segs; j++) {
            // For example, an echo with sFrom 0.25 and len 0.45 covers s from 0.25 to 0.7. The min
            // keeps s at or below 1, so the tip envelope stays at zero.
            float s = Math.min(1f, sFrom + len * j / segs);       // position along the tongue
            float uu = Math.max(0, u - 0.18f * s);                // further points lag behind on the curve
            float e = gather ? RonovaGfx.smooth(uu) : 1f - (1f - uu) * (1f - uu);
            double rad = (r0 + (r1 - r0) * e) * m;
            // Height drops by rise times s, so the tip hangs below the anchor. The result is
            // scaled by m along with the radius.
            double y = (y0 + (y1 - y0) * e - rise * s) * m;
            double an = a0 + sign * (turns * Math.PI * 2 * e - arc * s + aOff);

            // Width envelope: swells from the anchor, tapers to zero at the tip, and
            // pulses over time with two overlapping frequencies.
            float lick = 0.1f * (0.5f + 0.5f * (float) Math.sin(9.5 * t + ph))
                    + 0.05f * (float) Math.sin(23f * t + 1.3 * ph);
            // The envelope is zero at both ends and peaks near s = 0.3. For example, s = 0.3 gives
            // 1 × 0.7^0.9 × 1.3 ≈ 0.94.
            float env = (float) (Math.pow(Math.min(1, s / 0.3), 0.6) * Math.pow(1f - s, 0.9) * 1.3) * (1f + lick);
            float flick = 0.78f + 0.22f * (float) Math.sin(11f * s - 17f * t + ph)
                    + 0.12f * (float) Math.sin(5f * s + 7f * t + ph);
            // Radial wave travelling along the tongue, zero at the anchor and growing
            // toward the tip, scaled with the stroke width.
            float wav = (float) ((Math.sin(8f * s - 13f * t + ph) * 0.07
                    + Math.sin(15f * s - 21f * t + 0.7 * ph) * 0.03) * Math.sqrt(s)) * (0.6f + width);
            rad += wav;

            // Points are kept at least 0.02 above the feet so a drooping tongue never dips below
            // the floor.
            pts[j] = boss.add(Math.cos(an) * rad, Math.max(0.02, y), Math.sin(an) * rad);
            // The 0.005 floor keeps the zero-width anchor and tip as thin slivers instead of
            // degenerate streaks.
            wid[j] = Math.max(0.005f, width * env * flick);
        }
    }

    /** Draws one stroke of a tongue as streak segments, with a colour that runs
     *  r0g0b0 → r1g1b1 from anchor to tip and alpha halving along the way. Glow strokes
     *  are additive and HDR-boosted; the rest are alpha-blended. */
    private static void ribbonDraw(Vec3[] pts, float[] wid, int segs, boolean glow,
                                   float r0, float g0, float b0, float r1, float g1, float b1,
                                   float a, float boost) {
        if (a <= 0.004f) return;
        if (glow) RonovaGfx.add();
        else RonovaGfx.alpha();
        for (int j = 0; j < segs; j++) {
            // Colour and alpha are sampled at each segment's midpoint. Alpha falls from nearly
            // full at the anchor to about half at the tip, and the texture coordinates run from 0
            // to 0.95.
            float m = (j + 0.5f) / segs;
            RonovaGfx.rgba(Mth.lerp(m, r0, r1), Mth.lerp(m, g0, g1), Mth.lerp(m, b0, b1),
                    a * (1f - 0.5f * m));
            if (glow) RonovaGfx.hdr(boost);
            RonovaGfx.streak(pts[j], pts[j + 1], wid[j], wid[j + 1], RonovaAtlas.SOUL_WISP,
                    (float) j / segs * 0.9f, (float) (j + 1) / segs * 0.9f + 0.05f, 1f, 1f);
        }
    }
}
