/*
 * Draws three timed effects on the client, picked by visual.fx.effect(): 7 goes to chant, 21 to
 * open and 22 to body, and any other value draws nothing. Each method reads positions from the
 * RonovaVisual and returns early on non-finite input. It then derives time curves from age and
 * issues draw calls through RonovaGfx in a fixed pattern: a mode call (alpha() or add()), a colour
 * through rgb or rgba, an optional hdr factor, then one primitive. A primitive uses whatever mode,
 * colour and hdr were set last, so moving these calls changes how later primitives are drawn.
 * Per-particle variation comes from RonovaGfx.hash(seed, index), and each particle group uses its
 * own index offset.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** 로노바 관문 계열 이펙트: 청빙, 신성문, 용해체. */
public final class GateFx {
    private GateFx() {}

    /**
     * Non-finite or negative ages and alphas at or below 0.003 return before dispatch, so none of
     * the three methods has to re-check them.
     */
    public static void draw(RonovaVisual visual, float age, float alpha) {
        // 비유한 age나 거의 투명한 알파는 그리지 않는다 — NaN 정점이 한 프레임이라도 나가지 않게.
        if (!Float.isFinite(age) || age < 0f || alpha <= 0.003f) return;
        switch (visual.fx.effect()) {
            case 7 -> chant(visual, age, alpha);
            case 21 -> open(visual, age, alpha);
            case 22 -> body(visual, age, alpha);
            default -> { }
        }
    }

    /** 청빙: 진홍 룬 진·시전자 뒤에 자라는 아치·가슴 앞 인장·솟는 결. */
    private static void chant(RonovaVisual v, float age, float alpha) {
        // Calls made in order: a stacked ground circle, petals rising around it, an arch behind
        // the caster, a sigil at chest height, rising wisps, and late white cracks. All of them
        // scale with chant, which goes from 0 to 1 over the first five seconds of age.
        Entity owner = v.owner();
        Vec3 foot = v.ownerPos();
        Vec3 look = v.ownerLook();
        // 발 위치나 시선이 NaN이면 정점이 전부 NaN이 된다.
        if (!ChainFx.finite(foot) || !ChainFx.finite(look)) return;
        // A lod at or below 0.01 skips the whole effect. Otherwise it scales the petal and wisp
        // counts below.
        float lod = ChainFx.lod(foot);
        if (lod <= 0.01f) return;
        boolean fp = ChainFx.selfView(owner);
        // With no owner, a body height of 1.8 is assumed. Otherwise the bounding-box height is
        // clamped to 0.5..6, so tiny or huge entities still get a sensibly sized arch and sigil.
        float mh = owner == null ? 1.8f : Mth.clamp(owner.getBbHeight(), 0.5f, 6f);
        long seed = ChainFx.mseed(v);
        // age / 5 makes chant reach 1 at age 5. enter uses a 0.4 s window, so the ground layers
        // fade in well before the rest of the chant builds.
        float chant = RonovaGfx.clamp01(age / 5f);
        float grow = RonovaGfx.easeOut(chant);
        float enter = RonovaGfx.smooth(age / 0.4f);
        // Spin and pulse both grow quadratically with age, so rotation and beat speed up as the
        // chant goes on. At age 2, spin is 0.6 + 0.88 = 1.48 and at age 4 it is 1.2 + 3.52 = 4.72.
        float spin = 0.3f * age + 0.22f * age * age;
        float pulse = 1.1f * age + 0.3f * age * age;
        // beat spikes once per whole number of pulse and decays fast. When ChainFx.frac(pulse)
        // returns 0, beat is 1, and at 0.5 it is exp(-3), about 0.05.
        float beat = (float) Math.exp(-6f * ChainFx.frac(pulse));
        // The product of two sines of different frequency gives an irregular flicker between 0.64
        // and 1.0.
        float flick = 0.82f + 0.18f * ChainFx.sin(age * 15f) * ChainFx.sin(age * 6.1f + 1f);
        // The circle diameter g grows from 1.6 at grow 0 to 8.0 at grow 1. Petals, wisps and
        // cracks are all placed relative to g * 0.5.
        float g = 1.6f + 6.4f * grow;
        // The circle sits 0.02 above the feet. Each following layer is raised by another 0.005 so
        // the stacked ground quads never share one plane.
        Vec3 gc = foot.add(0, 0.02, 0);
        // 진 바닥면
        RonovaGfx.alpha();
        // Dark layers under alpha() are drawn first as a base. The glowing layers under add() with
        // hdr come after, so they brighten on top of it.
        RonovaGfx.rgb(0xa0002, 0.6f * enter * alpha);
        RonovaGfx.ground(gc, g * 1.1f, RonovaAtlas.SOFT, 0f);
        RonovaGfx.rgb(0x3a0006, 0.85f * enter * alpha);
        RonovaGfx.ground(gc.add(0, 0.005, 0), g, RonovaAtlas.RUNE_CIRCLE, spin);
        RonovaGfx.rgb(0x5a0008, 0.6f * enter * alpha);
        RonovaGfx.ground(gc.add(0, 0.01, 0), g * 0.58f, RonovaAtlas.RUNE_CIRCLE, -spin * 1.6f);
        RonovaGfx.add();
        RonovaGfx.rgb(0xC0102A, (0.4f + 0.4f * chant + 0.3f * beat) * enter * alpha * flick);
        RonovaGfx.hdr(1.8f + 2.2f * chant);
        RonovaGfx.ground(gc.add(0, 0.015, 0), g, RonovaAtlas.RUNE_CIRCLE, spin);
        RonovaGfx.rgb(0xFF2A3A, (0.3f + 0.5f * chant) * enter * alpha);
        RonovaGfx.hdr(2.4f + 2.0f * chant);
        RonovaGfx.ground(gc.add(0, 0.02, 0), g * 0.58f, RonovaAtlas.RUNE_CIRCLE, -spin * 1.6f);
        RonovaGfx.rgb(0xFFD6D6, (0.15f + 0.5f * chant * beat) * enter * alpha);
        RonovaGfx.hdr(3.5f);
        // The central SIGIL spins 2.5 times as fast as the outer ring, and the inner ring turns
        // backwards at 1.6 times the speed.
        RonovaGfx.ground(gc.add(0, 0.025, 0), g * 0.32f, RonovaAtlas.SIGIL, spin * 2.5f);
        RonovaGfx.rgb(0xFF2A3A, beat * (0.3f + 0.5f * chant) * alpha);
        RonovaGfx.hdr(2.6f);
        // The HALO is largest right after a beat drops off: at beat 1 it is 0.7g, and as beat
        // decays toward 0 it widens toward 1.2g.
        RonovaGfx.ground(gc.add(0, 0.03, 0), g * (0.7f + 0.5f * (1f - beat)), RonovaAtlas.HALO, 0f);
        // 룬 꽃잎 — 안쪽에서 일어선다
        int petals = Math.round((8f + 8f * chant) * Math.max(0.4f, lod));
        for (int i = 0; i < petals; i++) {
            double a = i * Math.PI * 2 / petals + spin * 0.5;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 side = new Vec3(-dir.z, 0, dir.x);
            // Each petal starts rising once chant passes i / petals * 0.5 and finishes about 0.3
            // of chant later. The last petal therefore lags the first by up to half of the chant.
            float rise = RonovaGfx.smooth((chant - i / (float) petals * 0.5f) / 0.3f);
            float h = (0.3f + 1.1f * chant) * rise * (0.8f + 0.3f * RonovaGfx.hash(seed, i));
            float tilt = 0.35f + 0.1f * ChainFx.sin(age * 2f + i);
            // Petals shorter than 0.02 are skipped, so petals that have not yet risen produce no
            // sprites.
            if (h < 0.02f) continue;
            // up leans outward from vertical by tilt radians (about 0.25..0.45) toward dir, so
            // each petal opens away from the centre.
            Vec3 up = ChainFx.Y.scale(Math.cos(tilt)).add(dir.scale(Math.sin(tilt)));
            // The petal's base sits on the ring at radius g * 0.5, and its centre is half its
            // height further along the tilted axis.
            Vec3 pc = gc.add(dir.scale(g * 0.50)).add(up.scale(h * 0.5));
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x3a0006, 0.9f * alpha);
            RonovaGfx.sprite(pc, side, up, h * 0.45f, h, RonovaAtlas.PETAL, 0f);
            RonovaGfx.add();
            RonovaGfx.rgb(0xC0102A, (0.5f + 0.4f * beat) * alpha);
            RonovaGfx.hdr(2.0f + chant);
            RonovaGfx.sprite(pc, side, up, h * 0.45f, h, RonovaAtlas.PETAL, 0f);
        }
        // 아치 — 시전자 뒤에 선다
        Vec3 couch = new Vec3(look.x, 0, look.z);
        // If the look vector is nearly vertical, its horizontal part has length below 0.01. The Z
        // axis is used instead, so normalize() never works on a near-zero vector.
        couch = couch.lengthSqr() < 1e-4 ? ChainFx.Z : couch.normalize();
        // side is horizontal and perpendicular to the horizontal facing. It sets the arch width
        // and the orientation of the sigil sprites.
        Vec3 side = couch.cross(ChainFx.Y).normalize();
        // The arch is square and scales with body height. For mh 1.8, aw = ah = 2.8 + 2.34 = 5.14.
        float aw = 2.8f + mh * 1.3f;
        float ah = aw;
        // The arch starts growing when chant passes 0.12 (age 0.6) and reaches full height at
        // chant 0.74 (age 3.7).
        float appear = RonovaGfx.easeInOut((chant - 0.12f) / 0.62f);
        // The arch centre moves from 1.6 to 2.0 blocks behind the feet as chant grows, always
        // opposite the horizontal look direction.
        Vec3 ac = foot.subtract(couch.scale(1.6 + 0.4 * chant));
        // 시전자가 보는 자기 등 너머 큰 짙은 아치는 시야를 가린다 — 1인칭이면 숨긴다.
        if (appear > 0.01f && !fp) {
            // The bottom corners stay on the ground. The top corners rise to ah * appear, so the
            // arch grows upward from the feet.
            Vec3 bl = ac.subtract(side.scale(aw * 0.5));
            Vec3 br = ac.add(side.scale(aw * 0.5));
            Vec3 tl = bl.add(0, ah * appear, 0);
            Vec3 tr = br.add(0, ah * appear, 0);
            float ra = (0.35f + 0.5f * chant) * alpha;
            RonovaGfx.alpha();
            RonovaGfx.rgb(0xa0002, 0.5f * ra * RonovaGfx.smooth((chant - 0.55f) / 0.3f));
            RonovaGfx.billboard(ac.add(0, ah * 0.42, 0), aw * 0.7f, ah * 0.85f, RonovaAtlas.SOFT, 0f);
            RonovaGfx.rgba(1f, 1f, 1f, ra);
            // The second texture coordinate is 1 - appear. It shrinks as the quad rises, so it
            // changes together with the quad height ah * appear.
            RonovaGfx.quad(bl, br, tr, tl, RonovaAtlas.GATE_ARCH, 0, 1f - appear, 1f, 1f);
            RonovaGfx.add();
            RonovaGfx.rgb(0xC0102A, ra * (0.45f + 0.3f * beat) * flick);
            RonovaGfx.hdr(1.6f + chant);
            RonovaGfx.quad(bl, br, tr, tl, RonovaAtlas.GATE_ARCH, 0, 1f - appear, 1f, 1f);
            // The bright line along the top edge shows only while the arch is still growing. It
            // disappears once appear reaches 0.99.
            if (appear < 0.99f) {
                // 자라는 아치 윗변의 금빛 선
                RonovaGfx.rgb(0xFFD6D6, alpha * 0.9f);
                RonovaGfx.hdr(4.0f);
                RonovaGfx.streak(tl, tr, 0.18f, RonovaAtlas.SOFT.sub(0.5f, 0, 0.5f, 1));
                RonovaGfx.rgb(0xFF2A3A, alpha * 0.7f);
                RonovaGfx.hdr(2.4f);
                RonovaGfx.streak(tl, tr, 0.7f, RonovaAtlas.SOFT.sub(0.5f, 0, 0.5f, 1));
            }
            // 아치가 자라며 안쪽 면에 영이 비친다
            float inside = RonovaGfx.smooth((chant - 0.6f) / 0.3f);
            if (inside > 0f) {
                Vec3 ic = ac.add(0, ah * 0.42, 0).add(couch.scale(0.02));
                RonovaGfx.alpha();
                RonovaGfx.rgb(0x1a0004, 0.7f * inside * alpha);
                RonovaGfx.sprite(ic, side, ChainFx.Y, ah * 0.55f, ah * 0.72f, RonovaAtlas.PORTAL, -age * 1.5f);
                RonovaGfx.add();
                RonovaGfx.rgb(0xC0102A, 0.5f * inside * alpha);
                RonovaGfx.hdr(2.0f);
                RonovaGfx.sprite(ic.add(couch.scale(0.02)), side, ChainFx.Y, ah * 0.55f, ah * 0.72f, RonovaAtlas.PORTAL, -age * 1.5f);
            }
            // 정상의 영추가 이글거린다
            float ap = RonovaGfx.smooth((appear - 0.9f) / 0.1f);
            if (ap > 0f) {
                Vec3 oc = ac.add(0, ah * 0.94, 0).add(couch.scale(0.05));
                RonovaGfx.rgb(0xFFD6D6, ap * alpha * (0.6f + 0.4f * beat));
                RonovaGfx.hdr(4.5f);
                RonovaGfx.billboard(oc, 0.5f + 0.3f * beat, RonovaAtlas.GLOW, 0f);
                RonovaGfx.rgb(0xFF2A3A, ap * alpha * 0.7f);
                RonovaGfx.hdr(2.6f);
                RonovaGfx.billboard(oc, 1.5f + 0.6f * beat, RonovaAtlas.FLARE, age);
            }
        }
        // 시전자 가슴 앞의 인장
        Vec3 orb = foot.add(0, mh * 0.85 + 0.3 * chant, 0).add(couch.scale(0.55));
        // The sigil grows from 0.8 to 2.4 with grow and swells by up to 6 percent on each beat.
        float od = (0.8f + 1.6f * grow) * (1f + 0.06f * beat);
        if (!fp) { // 1인칭은 자기 가슴 앞의 크고 밝은 인장에 시야가 막힌다 — 숨긴다.
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x3a0006, 0.7f * enter * alpha);
            RonovaGfx.sprite(orb, side, ChainFx.Y, od, od, RonovaAtlas.SIGIL, ChainFx.sin(age * 0.7f) * 0.08f);
            RonovaGfx.add();
            RonovaGfx.rgb(0xFF2A3A, (0.4f + 0.5f * chant + 0.4f * beat) * enter * alpha);
            RonovaGfx.hdr(2.2f + 2.0f * chant);
            RonovaGfx.sprite(orb.subtract(couch.scale(0.02)), side, ChainFx.Y, od, od, RonovaAtlas.SIGIL, ChainFx.sin(age * 0.7f) * 0.08f);
            RonovaGfx.rgb(0x5a0008, 0.45f * enter * alpha);
            RonovaGfx.hdr(1.4f);
            RonovaGfx.sprite(orb.subtract(couch.scale(0.05)), side, ChainFx.Y, od * 1.6f, od * 1.6f, RonovaAtlas.RUNE_CIRCLE, -spin);
        }
        // 올라오는 선혈 결
        int wisps = Math.round((6f + 22f * chant) * lod) + 2;
        for (int i = 0; i < wisps; i++) {
            // Each wisp loops its own life cycle with its own speed (0.3..0.6 per second) and
            // start offset, both from the hash.
            float life = ChainFx.frac(age * (0.3f + 0.3f * RonovaGfx.hash(seed, 30 + i)) + RonovaGfx.hash(seed, 31 + i));
            double a = RonovaGfx.hash(seed, 32 + i) * Math.PI * 2 + age * 0.6;
            // The orbit radius is up to g * 0.5 and shrinks by 40 percent toward the end of life,
            // so wisps draw inward as they rise up to 1.5 + 3 * chant.
            float rr = g * 0.5f * (0.3f + 0.7f * RonovaGfx.hash(seed, 33 + i)) * (1f - life * 0.4f);
            Vec3 wp = gc.add(Math.cos(a) * rr, life * (1.5 + 3.0f * chant), Math.sin(a) * rr);
            // 시전자 1인칭: 카메라 가까이 솟는 입자는 눈앞을 가리므로 숨긴다.
            if (fp && RonovaGfx.camera.distanceToSqr(wp) < 1.5) continue;
            float wa = ChainFx.sin(life * 3.1415927f) * enter * alpha;
            // Every third wisp is a fading streak. The others are embers, and i % 4 == 1 picks the
            // paler colour among those.
            if (i % 3 == 0) {
                RonovaGfx.rgb(0xC0102A, wa * 0.7f);
                RonovaGfx.hdr(2.0f);
                RonovaGfx.streak(wp.add(0, 0.6, 0), wp, 0.24f, 0.05f, RonovaAtlas.SOUL_WISP, 0, 1, wa, wa * 0.3f);
            } else {
                RonovaGfx.rgb(i % 4 == 1 ? 0xFFD6D6 : 0xFF2A3A, wa);
                RonovaGfx.hdr(2.6f);
                RonovaGfx.billboard(wp, 0.06f + 0.06f * RonovaGfx.hash(seed, 34 + i), RonovaAtlas.EMBER, life * 4f);
            }
        }
        // 기폭 직전 흰빛 금이 진 위를 가른다
        float crack = RonovaGfx.smooth((chant - 0.7f) / 0.2f);
        if (crack > 0f) {
            // grp changes twelve times per second, so the three bolts jump to new hashed positions
            // at that rate.
            int grp = (int) (age * 12f);
            for (int k = 0; k < 3; k++) {
                // Bolt k is skipped when its hash exceeds 0.55 + 0.3 * (1 - crack). The threshold
                // is 0.85 when crack is near 0 and 0.55 when crack is 1.
                if (RonovaGfx.hash(seed, grp * 7 + k) > 0.55f + 0.3f * (1f - crack)) continue;
                double a0 = RonovaGfx.hash(seed, grp * 7 + k + 100) * Math.PI * 2;
                double a1 = a0 + 0.6 + RonovaGfx.hash(seed, grp * 7 + k + 200) * 1.4;
                Vec3 p0 = gc.add(Math.cos(a0) * g * 0.5, 0.15, Math.sin(a0) * g * 0.5);
                // Both ends of a bolt lie on the ring at radius g * 0.5, 0.6 to 2.0 radians apart.
                // The far end is lifted by up to 1.5 blocks.
                Vec3 p1 = gc.add(Math.cos(a1) * g * 0.5, 0.15 + RonovaGfx.hash(seed, grp + k) * 1.5, Math.sin(a1) * g * 0.5);
                RonovaGfx.rgb(0xFFD6D6, crack * alpha);
                RonovaGfx.hdr(4.0f);
                RonovaGfx.streak(p0, p1, 0.35f, RonovaAtlas.BOLT);
                RonovaGfx.rgb(0xFF2A3A, crack * 0.6f * alpha);
                RonovaGfx.hdr(2.4f);
                RonovaGfx.streak(p0, p1, 1.0f, RonovaAtlas.BOLT);
            }
            if (!fp) { // 갈라진 틈에서 솟는 기둥이 시전자 시야 앞을 가린다 — 1인칭에서는 숨긴다.
                RonovaGfx.rgb(0xC0102A, crack * 0.35f * alpha * flick);
                RonovaGfx.hdr(2.0f);
                RonovaGfx.streak(gc, gc.add(0, 6.0f + 4.0f * chant, 0), g * 0.45f, RonovaAtlas.SOFT.sub(0.5f, 0, 0.5f, 1));
            }
        }
    }

    /** 신성문: 아치가 자라고, 문짝이 열리고, 수직 광주가 하늘로 솟는다. 문에서 영혼으로 결이 날아든다. */
    private static void open(RonovaVisual v, float age, float alpha) {
        // A gate stands at fx.target() facing the caster position. It grows, opens its two doors,
        // sends a light column upward and closes with a slam, while a lit path, mist and wisps
        // link it back to the caster. Timing is fixed by age: the doors open from 1.0 to 2.2, the
        // wisps arrive at strike (2.0), and the doors close from 3.4 to 4.6.
        Vec3 start = v.ownerPos();
        Vec3 gate = v.fx.target();
        // 양 끝 중 하나라도 NaN이면 아치 쿼드·결이 전부 NaN이 된다.
        if (!ChainFx.finite(start) || !ChainFx.finite(gate)) return;
        // lod has a floor of 0.45 * budget(). The gate therefore keeps some sparks, mist and wisps
        // even when ChainFx.lod(gate) alone would drop them.
        float lod = Math.max(ChainFx.lod(gate), 0.45f * RonovaGfx.budget()); // 문은 단일 landmark — 하한
        long seed = v.seed();
        // A non-finite radius falls back to 3, and the result is clamped to 0.5..8. For R = 3 the
        // gate is W = H = 7.8 blocks.
        float R = Mth.clamp(Float.isFinite(v.fx.radius()) ? v.fx.radius() : 3f, 0.5f, 8f);
        float W = 2.6f * R;
        float H = 2.6f * R;
        // The wisp timing below is built so each wisp reaches the caster near this age. The flash
        // and the caster's ground circle start from it.
        float strike = 2.0f; // 결이 영혼에 닿는 시각
        Vec3 face = new Vec3(start.x - gate.x, 0, start.z - gate.z);
        // face points from the gate toward the caster, flattened to horizontal. When both are
        // within 0.01 blocks horizontally it falls back to Z.
        face = face.lengthSqr() < 1e-4 ? ChainFx.Z : face.normalize();
        Vec3 side = face.cross(ChainFx.Y).normalize();
        Vec3 center = gate.add(0, H * 0.5, 0);
        float flick = 0.85f + 0.15f * ChainFx.sin(age * 13f) * ChainFx.sin(age * 5.3f);
        // 진이 땅을 적시고 아치가 그 위로 자란다
        float bed = RonovaGfx.smooth(age / 0.6f);
        // bed fades the base in over the first 0.6 s. The arch rise runs from age 0.5 to 1.4.
        float raiseP = RonovaGfx.clamp01((age - 0.5f) / 0.9f);
        // easeOutCubic plus a sine term that goes above 1 once. At raiseP 0.5, 0.875 + 0.125 =
        // 1.0, and at 0.6, 0.936 + 0.095 ≈ 1.03, before it settles to exactly 1.
        float raise = 1f - (1f - raiseP) * (1f - raiseP) * (1f - raiseP) // easeOutCubic
                + 0.25f * ChainFx.sin(3.141592653589793 * raiseP) * (1f - raiseP); // 한 번의 끝 채터
        // 문이 열렸다가 다시 닫힌다
        float dopen = RonovaGfx.easeInOut((age - 1.0f) / 1.2f)
                * (1f - RonovaGfx.easeInOut((age - 3.4f) / 1.2f));
        // 문이 닫히는 충격
        float slam = RonovaGfx.clamp01((age - 4.6f) / 0.6f);
        Vec3 pl = gate.subtract(side.scale(W * 0.5));
        Vec3 pr = gate.add(side.scale(W * 0.5));
        Vec3 tl = pl.add(0, H, 0);
        Vec3 tr = pr.add(0, H, 0);
        // 진 안개
        RonovaGfx.alpha();
        RonovaGfx.rgb(0xa0002, 0.65f * bed * alpha);
        // The dark backing is pushed 0.3 back from face and is larger than the arch, so it frames
        // the arch from behind.
        RonovaGfx.sprite(center.subtract(face.scale(0.3)), side, ChainFx.Y, W * 1.25f, H * 1.15f, RonovaAtlas.SOFT, 0);
        // 정면의 아치 — 어두운 바탕 위에 발광층을 겹친다
        RonovaGfx.rgba(1f, 1f, 1f, bed * alpha);
        RonovaGfx.quad(pl, pr, tr, tl, RonovaAtlas.GATE_ARCH);
        RonovaGfx.add();
        RonovaGfx.rgb(0xC0102A, (0.35f + 0.45f * raise) * bed * alpha * flick);
        RonovaGfx.hdr(1.6f + raise);
        // The glowing copy is offset 0.02 toward the caster so it lies in front of the base arch
        // quad instead of in its plane.
        RonovaGfx.quad(pl.add(face.scale(0.02)), pr.add(face.scale(0.02)), tr.add(face.scale(0.02)), tl.add(face.scale(0.02)), RonovaAtlas.GATE_ARCH);
        // dopen rises over age 1.0..2.2 and falls over 3.4..4.6. All inner portal layers are
        // skipped while oa is 0.01 or less.
        float oa = dopen * alpha; // 0=닫힘 1=열림
        Vec3 oc = gate.add(0, H * 0.4, 0);
        if (oa > 0.01f) {
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x1a0004, 0.5f * oa);
            RonovaGfx.sprite(oc.subtract(face.scale(0.10)), side, ChainFx.Y, W * 0.6f, H * 0.78f, RonovaAtlas.PORTAL, age * 0.8f);
            RonovaGfx.add();
            RonovaGfx.rgb(0xFFD6D6, 0.8f * oa);
            RonovaGfx.hdr(3.5f);
            RonovaGfx.sprite(oc.subtract(face.scale(0.05)), side, ChainFx.Y, W * 0.55f, H * 0.78f, RonovaAtlas.SOFT, 0);
            RonovaGfx.rgb(0xFF2A3A, 0.6f * oa);
            RonovaGfx.hdr(2.4f);
            RonovaGfx.sprite(oc.subtract(face.scale(0.04)), side, ChainFx.Y, W * 0.6f, H * 0.78f, RonovaAtlas.PORTAL, -age * 1.1f);
            RonovaGfx.rgb(0xC0102A, 0.45f * oa);
            RonovaGfx.hdr(2f);
            RonovaGfx.sprite(oc.add(face.scale(0.5)), side, ChainFx.Y, W * 1.4f, H * 1.1f, RonovaAtlas.GLOW, 0);
            RonovaGfx.rgb(0xFF2A3A, 0.4f * oa);
            RonovaGfx.hdr(2f);
            // The floor glow is centred 0.45 * W in front of the gate, on the caster's side.
            RonovaGfx.ground(gate.add(face.scale(W * 0.45)), W * 1.1f, RonovaAtlas.SOFT, 0); // 문 아래 바닥을 물들이는 빛
        }
        // 문짝이 양쪽으로 밀린다 — 가운데 이음매가 갈라지며
        float dw = W * 0.31f;  // 문짝 폭
        float dh = H * 0.80f;  // 문짝 높이
        double maxAng = Math.toRadians(99.0); // 최대 열림각
        // At dopen 1 each door turns 99 degrees, slightly past perpendicular.
        float ang = (float) (maxAng * dopen);
        for (int side_ = -1; side_ <= 1; side_ += 2) {
            Vec3 hinge = gate.add(side.scale(side_ * dw));
            // 여는 방향: 문짝 끝이 영혼 쪽으로 젖혀진다.
            Vec3 dir = side.scale(-side_ * Math.cos(ang)).add(face.scale(Math.sin(ang)));
            Vec3 s0 = hinge; Vec3 s1 = hinge.add(dir.scale(dw));
            Vec3 s2 = s1.add(0, dh, 0); Vec3 s3 = s0.add(0, dh, 0);
            // The left door (side_ = -1) uses u from 0 to 1 and the right door from 1 to 0, so one
            // door texture gives two mirrored doors.
            float u0 = side_ < 0 ? 0f : 1f, u1 = side_ < 0 ? 1f : 0f; // 좌우 문짝은 UV를 뒤집어 대칭으로
            RonovaGfx.alpha();
            RonovaGfx.rgba(1f, 1f, 1f, bed * alpha);
            RonovaGfx.quad(s0.add(face.scale(0.05)), s1.add(face.scale(0.05)), s2.add(face.scale(0.05)), s3.add(face.scale(0.05)),
                    RonovaAtlas.GATE_DOOR, u0, 0f, u1, 1f);
            RonovaGfx.add();
            RonovaGfx.rgb(0xFF2A3A, (0.3f + 0.5f * raise) * bed * alpha * flick); // 가장자리 금이 같이 자란다
            RonovaGfx.hdr(1.8f + raise);
            RonovaGfx.quad(s0.add(face.scale(0.06)), s1.add(face.scale(0.06)), s2.add(face.scale(0.06)), s3.add(face.scale(0.06)),
                    RonovaAtlas.GATE_DOOR, u0, 0f, u1, 1f);
        }
        // 정상의 열쇠 눈
        Vec3 key = gate.add(0, H * 0.93, 0).add(face.scale(0.15));
        float kw = H * 0.16f;
        // The key eye opens with raise and, after age 4.4, narrows by up to 45 percent over 0.5 s.
        // The floor of 0.05 keeps it from closing fully.
        float keyOpen = raise * (1f - 0.45f * RonovaGfx.smooth((age - 4.4f) / 0.5f)); // 문이 닫혀도 열쇠는 남는다
        ChainFx.eye(key, side.scale(-1D), ChainFx.Y, kw, Math.max(0.05f, keyOpen), 0, -0.4f, age, alpha * bed, 1f + 2f * raise);
        RonovaGfx.add();
        RonovaGfx.rgb(0xFF2A3A, raise * alpha * flick);
        RonovaGfx.hdr(3f);
        // The flare is enlarged while the arch is rising. At raiseP 0.5 with raise 1 it is 2.5 *
        // kw * 2 = 5 * kw, and it settles back to 2.5 * kw at raiseP 1.
        RonovaGfx.billboard(key.add(face.scale(0.1)), kw * 2.5f * (1f + (1f - raiseP) * 2f * raise), RonovaAtlas.FLARE, age * 0.5f);
        // 충격 고리 네 겹 — 문이 열리며 차례로 퍼진다
        for (int i = 0; i < 4; i++) {
            // Ring i starts at age 1.0 + 0.28 * i and lives 1.6 s. It is drawn only while wt is
            // strictly between 0 and 1.
            float wt = RonovaGfx.clamp01((age - 1.0f - 0.28f * i) / 1.6f);
            if (wt <= 0f || wt >= 1f) continue;
            // The radius grows with sqrt(wt), so it expands fast and then slows. The factor 2
            // doubles it: for W 7.8 at wt 1 it reaches (0.5 + 7.02) * 2 ≈ 15.
            float wr = (0.5f + W * 0.9f * (float) Math.sqrt(wt)) * 2f; // 2배 개방감
            RonovaGfx.rgb(i % 2 == 0 ? 0xFFD6D6 : 0xFF2A3A, 0.9f * (1f - wt) * (1f - wt) * alpha);
            RonovaGfx.hdr(3f);
            RonovaGfx.sprite(center.add(face.scale(0.3 + 0.1 * i)), side, ChainFx.Y, wr, wr * 0.45f, RonovaAtlas.RING, 0f);
        }
        // 신성 광주 — 아치 정상에서 하늘로 ~120블록
        float bt = age - 1.0f;
        // The column starts when the doors begin to open (age 1). Its top climbs to 120 blocks
        // above the arch top, easing out over about 1.1 s.
        if (bt > 0f) {
            float bu = RonovaGfx.easeOut(bt / 1.1f);
            float surge = (float) Math.exp(-bt * 1.2);
            float breathe = 0.85f + 0.15f * ChainFx.sin(age * 2.2f);
            Vec3 bb = gate.add(0, H, 0); // 아치 정상
            Vec3 top = bb.add(0, 120f * bu, 0);
            // The width starts at R / 3 * 1.9 while surge is 1 and relaxes toward R / 3 as surge
            // decays with exp(-1.2 * bt).
            float w = R / 3f * (1f + 0.9f * surge);
            // The intensity is boosted by surge up to 1.6 times and fades out between age 4.2 and
            // 5.0. Each layer clamps its share to at most 1.
            float a = breathe * Math.min(1.6f, 1f + 1.5f * surge) * alpha * (1f - RonovaGfx.smooth((age - 4.2f) / 0.8f));
            RonovaGfx.rgb(0xC0102A, Math.min(1f, 0.4f * a)); RonovaGfx.hdr(2f); // 바깥층 desat
            RonovaGfx.streak(bb, top, 10f * w, 6.0f * w, RonovaAtlas.SOFT.sub(0.5f, 0, 0.5f, 1), 0, 1, 1f, 0.1f);
            RonovaGfx.rgb(0xFF2A3A, Math.min(1f, 0.7f * a)); RonovaGfx.hdr(3f);
            RonovaGfx.streak(bb, top, 3.4f * w, 2.0f * w, RonovaAtlas.SOFT.sub(0.5f, 0, 0.5f, 1), 0, 1, 1f, 0.15f);
            RonovaGfx.rgb(0xFFD6D6, Math.min(1f, a)); RonovaGfx.hdr(5f); // 뼈처럼 흰
            RonovaGfx.streak(bb, top, 1.1f * w, 0.6f * w, RonovaAtlas.SOFT.sub(0.5f, 0, 0.5f, 1), 0, 1, 1f, 0.2f);
            // 열린 문에서 튀어나와 떨어지는 불꽃
            int sparks = Math.round(40f * lod) + 6;
            for (int i = 0; i < sparks; i++) {
                float life = 0.8f + 0.8f * RonovaGfx.hash(seed, 10 + i);
                // Each spark lives 0.8 to 1.6 s after bt 0 and is then skipped for good.
                if (bt > life) continue;
                Vec3 dri = ChainFx.unit(seed, 20 + i).add(face.scale(1.2)).add(0, 0.4, 0).normalize();
                // The outward travel approaches (4 + 6h) / 1.9 blocks, while gravity pulls the
                // spark down by 1.2 * bt². At bt 0.5 with h 0 the spark has moved about 0.32 * 4 ≈
                // 1.29 blocks and dropped 0.3.
                Vec3 pos = oc.add(dri.scale((1D - Math.exp(-1.9D * bt)) / 1.9D * (4.0f + 6.0f * RonovaGfx.hash(seed, 11 + i)))).add(0, -1.2D * bt * bt, 0);
                // fade grows from 0 to 1 over the spark's life; both its brightness and its trail
                // length shrink with it.
                float fade = bt / life;
                RonovaGfx.rgb(i % 3 == 0 ? 0xFFD6D6 : i % 3 == 1 ? 0xFF2A3A : 0xFFC06A, (1f - fade) * alpha);
                RonovaGfx.hdr(3f);
                RonovaGfx.streak(pos, pos.subtract(dri.scale(0.4 * (1f - fade) + 0.05)), 0.08f, RonovaAtlas.SPARKLE);
            }
        }
        // 영혼에서 문까지 차례로 켜지는 길 — 세 칸마다 양옆에 화로
        int segs = 14;
        Vec3 lat = side.scale(R * 1.5);
        for (int i = 0; i < segs; i++) {
            float along = (i + 0.5f) / segs;
            float shoot = RonovaGfx.clamp01((age - 0.4f - 0.17f * i) / 0.35f);
            if (shoot <= 0f) continue;
            Vec3 p = start.lerp(gate, along).add(0, 0.06, 0);
            float sa = shoot * (0.55f + 0.3f * ChainFx.sin(age * 3f - i * 0.7f)) * alpha;
            RonovaGfx.rgb(0xC0102A, 0.45f * sa);
            RonovaGfx.hdr(1.8f);
            RonovaGfx.streak(p.subtract(lat), p.add(lat), 0.5f, RonovaAtlas.SOFT.sub(0.5f, 0, 0.5f, 1));
            // i % 3 == 1 selects segments 1, 4, 7, 10 and 13, so there are five brazier pairs,
            // each 1.8 * R to either side.
            if (i % 3 == 1) { // 양옆 화로
                // This is the same overshooting cubic as raise, so each brazier pops slightly past
                // full size before settling.
                float ring = 1f - (1f - shoot) * (1f - shoot) * (1f - shoot)
                        + 0.25f * ChainFx.sin(3.141592653589793 * shoot) * (1f - shoot);
                for (int sgn = -1; sgn <= 1; sgn += 2) {
                    Vec3 cc = p.add(side.scale(sgn * R * 1.8)).add(0, 0.5, 0);
                    RonovaGfx.rgb(0xFF2A3A, 0.8f * ring * alpha);
                    RonovaGfx.hdr(2.6f);
                    RonovaGfx.upright(cc.add(0, 0.45 * ring, 0), 0.7f * ring, 1.3f * ring, RonovaAtlas.FLAME.at(ChainFx.frac(age * 1.6f + i * 0.37f + sgn * 0.2f)));
                    RonovaGfx.rgb(0xFFD6D6, 0.7f * ring * alpha * flick);
                    RonovaGfx.hdr(4f);
                    RonovaGfx.billboard(cc.add(0, 0.2, 0), 0.45f * ring, RonovaAtlas.GLOW, 0);
                    RonovaGfx.rgb(0xC0102A, 0.4f * ring * alpha); // 외곽 desat
                    RonovaGfx.hdr(2f);
                    RonovaGfx.billboard(cc.add(0, 0.5, 0), 1.6f * ring, RonovaAtlas.SOFT, 0);
                }
            }
        }
        // 영혼과 문 사이에 깔리는 안개
        int mists = Math.round(10f * lod) + 2;
        for (int i = 0; i < mists; i++) {
            float along = RonovaGfx.hash(seed, 40 + i);
            float drift = ChainFx.frac(age * 0.08f + RonovaGfx.hash(seed, 41 + i));
            // The side offset is up to plus or minus 1.6 * R from the path, plus a slow sweep of
            // plus or minus 1 block driven by drift.
            Vec3 p = start.lerp(gate, along).add(side.scale((RonovaGfx.hash(seed, 42 + i) * 2f - 1f) * R * 1.6 + (drift - 0.5) * 2.0))
                    .add(0, 0.5 + 0.3 * RonovaGfx.hash(seed, 43 + i), 0);
            // sin(drift * π) is 0 at both ends of a drift cycle, so patches fade in and out
            // instead of jumping when drift wraps.
            float ma = ChainFx.sin(drift * 3.1415927f) * bed * alpha;
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x2a0508, 0.35f * ma);
            // The sub-rectangle spans half the MIST texture width, starting at a hashed offset
            // between 0 and 0.5, so patches use different slices.
            RonovaGfx.billboard(p, 5.0f + 3.0f * RonovaGfx.hash(seed, 44 + i), 2.5f, RonovaAtlas.MIST.sub(RonovaGfx.hash(seed, 45 + i) * 0.5f, 0, RonovaGfx.hash(seed, 45 + i) * 0.5f + 0.5f, 1), 0);
            RonovaGfx.add();
            RonovaGfx.rgb(0xC0102A, 0.12f * ma);
            RonovaGfx.hdr(1.4f);
            RonovaGfx.billboard(p, 5.0f + 3.0f * RonovaGfx.hash(seed, 44 + i), 2.5f, RonovaAtlas.MIST.sub(RonovaGfx.hash(seed, 45 + i) * 0.5f, 0, RonovaGfx.hash(seed, 45 + i) * 0.5f + 0.5f, 1), 0);
        }
        // 문에서 영혼으로 날아드는 결
        Vec3 sc = start.add(0, 1.0, 0);
        int wisps = Math.round(12f * lod) + 4;
        for (int i = 0; i < wisps; i++) {
            // Each wisp leaves at t0, between 0.9 and 1.4, and its duration is set so it arrives
            // at strike plus up to 0.1 s. With hash 0, t0 is 0.9, dur is 1.1 and u reaches 1 at
            // age 2.0. The 0.2 floor keeps the division away from zero.
            float t0 = 0.9f + 0.5f * RonovaGfx.hash(seed, 60 + i);
            float dur = strike - t0 + 0.1f * RonovaGfx.hash(seed, 61 + i);
            float u = (age - t0) / Math.max(0.2f, dur);
            // u is allowed up to 1.1 so the wisp can fade at the caster instead of vanishing on
            // arrival.
            if (u < 0f || u > 1.1f) continue;
            float t = RonovaGfx.easeIn(Math.min(1f, u)); // 끝으로 갈수록 빨라진다
            // The control point lies between the gate opening and the caster, lifted by R and
            // pushed by a hashed unit vector of length 1.2 * R, so every wisp arcs along its own
            // curve.
            Vec3 ctl = oc.lerp(sc, 0.5).add(ChainFx.unit(seed, 70 + i).scale(R * 1.2)).add(0, R * 1.0, 0);
            Vec3 p = bez(oc, ctl, sc, t);
            // The tail is the same curve 0.1 earlier in t, so the streak follows the arc.
            Vec3 tail = bez(oc, ctl, sc, Math.max(0f, t - 0.1f));
            // ua ramps up over the first 0.1 of u, then falls linearly from 1 at u 1 to 0 at u
            // 1.1.
            float ua = (u > 1f ? 1f - (u - 1f) / 0.1f : RonovaGfx.smooth(u / 0.1f)) * alpha;
            RonovaGfx.rgb(0xFF2A3A, 0.8f * ua);
            RonovaGfx.hdr(2.6f);
            RonovaGfx.streak(p, tail, 0.5f, 0.1f, RonovaAtlas.SOUL_WISP, 0, 1, 1f, 0.3f);
            RonovaGfx.rgb(0xFFD6D6, ua);
            RonovaGfx.hdr(4.5f);
            RonovaGfx.billboard(p, 0.25f, RonovaAtlas.GLOW, 0);
        }
        // 결이 영혼에 닿는 순간의 섬광
        float ia = RonovaGfx.clamp01((age - strike) / 0.9f);
        if (ia > 0f && ia < 1f) {
            float ra = (1f - ia) * (1f - ia) * alpha;
            RonovaGfx.rgb(0xFFD6D6, ra);
            RonovaGfx.hdr(5f);
            RonovaGfx.billboard(ChainFx.off(sc, ChainFx.toCam(sc), 0.3), 1f + 2f * ia, RonovaAtlas.FLARE, age);
            RonovaGfx.rgb(0xFF2A3A, ra);
            RonovaGfx.hdr(3f);
            RonovaGfx.billboard(ChainFx.off(sc, ChainFx.toCam(sc), 0.2), 2f + 5f * RonovaGfx.easeOut(ia), RonovaAtlas.RING, 0);
            RonovaGfx.rgb(0xC0102A, ra); // 충격파 외곽층(desat)
            RonovaGfx.hdr(2.4f);
            // seed % 5 is a remainder of a long, so for a negative seed it ranges from -4 to 0.
            RonovaGfx.ground(start.add(0, 0.05, 0), 2f + 9f * RonovaGfx.easeOut(ia), RonovaAtlas.SHOCK, seed % 5);
        }
        // 명중 후 영혼 발치에 남는 진 — 1.5s 뒤부터 스러진다
        if (age > strike) {
            // The caster's circle stays full until strike + 1.5 (age 3.5), then fades over 1.5 s.
            float ep = (1f - RonovaGfx.smooth((age - strike - 1.5f) / 1.5f)) * alpha;
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x3a0006, 0.5f * ep);
            RonovaGfx.ground(start.add(0, 0.02, 0), 3.0f, RonovaAtlas.RUNE_CIRCLE, age * 0.3f);
            RonovaGfx.add();
            RonovaGfx.rgb(0xC0102A, 0.5f * ep * flick);
            RonovaGfx.hdr(2f);
            RonovaGfx.ground(start.add(0, 0.03, 0), 3.0f, RonovaAtlas.RUNE_CIRCLE, age * 0.3f);
        }
        // 문이 닫히는 충격파와 연기
        if (slam > 0f && slam < 1f) {
            float ra = (1f - slam) * (1f - slam) * alpha;
            RonovaGfx.add();
            RonovaGfx.rgb(0xFF2A3A, ra);
            RonovaGfx.hdr(3f);
            RonovaGfx.ground(gate.add(0, 0.05, 0).add(face.scale(0.5)),
                    W * (0.6f + 1.4f * RonovaGfx.easeOut(slam)), RonovaAtlas.SHOCK, 0);
            RonovaGfx.alpha();
            for (int i = 0; i < 6; i++) {
                // Six puffs are spaced evenly across 0.7 * W, since i / 5 - 0.5 runs from -0.5 to
                // 0.5. They drift toward the caster and upward as slam grows.
                Vec3 sp = gate.add(side.scale((i / 5f - 0.5f) * W * 0.7f)).add(face.scale(0.6 + slam * 1.5)).add(0, 0.4 + slam, 0);
                RonovaGfx.rgb(0x140204, 0.5f * ra);
                RonovaGfx.billboard(sp, 1.5f + 2f * slam, RonovaAtlas.SMOKE.frame(i), i + slam);
            }
        }
    }

    /** 용해체: 시전자 위에 어른거린다 — 어둑한 아우라 + 갈라진 진 + 사슬 고리 + 떠도는 감시자. */
    private static void body(RonovaVisual v, float age, float alpha) {
        // Draws a lingering aura around the caster: dark ground layers and a cracked circle, mist
        // around the body, two chain rings turning in opposite directions, two orbiting watchers,
        // an eye above the head and drifting ash. The effect has no built-in end and stays visible
        // for any age, fading in over the first 0.8 s.
        Entity owner = v.owner();
        Vec3 foot = v.ownerPos();
        if (!ChainFx.finite(foot)) return; // NaN pose가 그대로 정점이 되지 않게.
        float lod = ChainFx.lod(foot);
        if (lod <= 0.01f) return;
        boolean fp = ChainFx.selfView(owner);
        // A finite fx.radius above 0.1 overrides the body height. Otherwise the owner's height is
        // used, or 1.8 without an owner. The result is then clamped to 0.4..6.
        float mh = Float.isFinite(v.fx.radius()) && v.fx.radius() > 0.1f
                ? v.fx.radius() : owner == null ? 1.8f : owner.getBbHeight();
        mh = Mth.clamp(mh, 0.4f, 6f);
        // bw sets the chain ring radius, the mist width and the watcher orbit. It is 0.6 without
        // an owner, otherwise the bounding-box width clamped to 0.3..4.
        float bw = owner == null ? 0.6f : Mth.clamp(owner.getBbWidth(), 0.3f, 4f);
        long seed = ChainFx.mseed(v);
        float in = RonovaGfx.smooth(age / 0.8f);
        float a = alpha * in;
        float breathe = 0.5f + 0.5f * ChainFx.sin(age * 0.9f);
        Vec3 center = foot.add(0, mh * 0.5, 0);
        // away, from ChainFx.toCam(center), is used below with ChainFx.off to shift the body mist
        // and core along the camera direction.
        Vec3 away = ChainFx.toCam(center);
        // 어둑하게 감싸는 기운
        RonovaGfx.alpha();
        RonovaGfx.rgb(0xa0204, 0.6f * a);
        RonovaGfx.ground(foot, mh * 1.5f, RonovaAtlas.SOFT, 0f);
        // 발치에 갈라진 진
        RonovaGfx.rgb(0x2a0004, 0.55f * a);
        RonovaGfx.ground(foot.add(0, 0.005, 0), mh * 1.4f, RonovaAtlas.ASH_CRACK.frame(7), seed % 5);
        RonovaGfx.add();
        RonovaGfx.rgb(0x5a0008, (0.35f + 0.2f * breathe) * a);
        RonovaGfx.hdr(1.6f);
        RonovaGfx.ground(foot.add(0, 0.015, 0), mh * 1.2f, RonovaAtlas.RUNE_CIRCLE, -age * 0.12f);
        // 1인칭에서는 자기 몸을 감싸는 안개가 시야를 채우므로 통째로 숨긴다.
        if (!fp) {
            // 몸을 감싸는 안개
            RonovaGfx.alpha();
            // Three mist billboards are stacked at 0.22, 0.52 and 0.82 of body height, each
            // breathing with its own phase offset i.
            for (int i = 0; i < 3; i++) {
                RonovaGfx.rgb(0x080204, (0.32f + 0.06f * ChainFx.sin(age * 1.3f + i)) * a);
                RonovaGfx.billboard(ChainFx.off(foot.add(0, mh * (0.22 + 0.3 * i), 0), away, bw * 0.6), bw * 2.4f, mh * 0.55f, RonovaAtlas.SOFT, 0);
            }
            RonovaGfx.add();
            RonovaGfx.rgb(0x5a0008, (0.25f + 0.1f * breathe) * a);
            RonovaGfx.hdr(1.3f);
            RonovaGfx.billboard(ChainFx.off(center, away, -bw), bw * 2.8f, mh * 1.5f, RonovaAtlas.SOFT, 0); // 아우라 안쪽의 어렴풋한 코어
        }
        // 몸을 두르는 사슬 고리 두 개 — 서로 반대로 돌며 기울어진다
        for (int r = 0; r < 2; r++) {
            // Ring 0 sits at 0.35 and ring 1 at 0.72 of body height. They turn at 0.35 and -0.28
            // rad/s and wobble with tilts out of phase by 2 radians.
            float ry = mh * (r == 0 ? 0.35f : 0.72f);
            float rr = bw * 0.7f + 0.35f;
            float tilt = 0.25f * ChainFx.sin(age * 0.4f + r * 2);
            float rot = age * (r == 0 ? 0.35f : -0.28f);
            int seg = 10;
            Vec3 prev = null;
            float cull = 1f;
            // There are 11 points for 10 segments. The point at s = 10 lands at the same angle as
            // s = 0 plus 2π, so the ring closes.
            for (int s = 0; s <= seg; s++) {
                double a2 = rot + s * Math.PI * 2 / seg;
                Vec3 pp = foot.add(Math.cos(a2) * rr, ry + Math.sin(a2) * rr * tilt, Math.sin(a2) * rr);
                if (prev != null) {
                    // cull stays 1 unless ChainFx.selfView(owner) is true. In that case links
                    // within 0.8 blocks of the camera are hidden, and they reach full strength at
                    // 2.0 blocks.
                    if (fp) cull = RonovaGfx.clamp01((float) (RonovaGfx.camera.distanceTo(pp) - 0.80) / 1.2f);
                    RonovaGfx.alpha();
                    RonovaGfx.rgba(0.75f, 0.7f, 0.72f, 0.85f * a * cull); // 묵직한 먹빛 쇠사슬
                    // The last argument grows with link length up to 1 at 1.15 blocks. For bw 0.6,
                    // rr is 0.77, the chord is about 0.476 and the value is about 0.41.
                    RonovaGfx.streak(prev, pp, 0.14f, RonovaAtlas.CHAIN, 0, (float) Math.min(1, prev.distanceTo(pp) / 1.15));
                    RonovaGfx.add();
                    RonovaGfx.rgb(0xC0102A, (0.25f + 0.35f * breathe) * a * cull);
                    RonovaGfx.hdr(1.8f);
                    RonovaGfx.streak(prev, pp, 0.15f, RonovaAtlas.CHAIN, 0, (float) Math.min(1, prev.distanceTo(pp) / 1.15));
                }
                prev = pp;
            }
        }
        // 떠도는 감시자 한 쌍 — 시전자 주위를 돈다. 1인칭에서는 숨긴다.
        if (!fp)
            for (int i = 0; i < 2; i++) {
                // The two watchers are π apart on a circle of radius bw + 0.7, so they always face
                // each other across the caster.
                double a2 = age * 0.5 + i * Math.PI;
                Vec3 ep = foot.add(Math.cos(a2) * (bw + 0.7), mh * (0.55 + 0.2 * ChainFx.sin(age * 0.7f + i)), Math.sin(a2) * (bw + 0.7));
                RonovaGfx.alpha();
                RonovaGfx.rgba(1f, 1f, 1f, 0.9f * a);
                RonovaGfx.billboard(ep, 0.38f, ChainFx.watcher(age, seed + i, i == 1), 0);
                RonovaGfx.add();
                RonovaGfx.rgb(0xFF2A3A, 0.5f * a);
                RonovaGfx.hdr(2.2f);
                RonovaGfx.billboard(ChainFx.off(ep, ChainFx.toCam(ep), -0.05), 0.7f, RonovaAtlas.GLOW, 0);
            }
        // 정상의 단안
        if (!fp) {
            Vec3 oe = foot.add(0, mh + 0.6 + 0.05 * ChainFx.sin(age * 1.1f), 0);
            // The eye's openness drifts slowly between about 0.25 and 0.7, and ChainFx.blinkClose
            // can take away up to 0.2 more. It is floored at 0.05 when passed on.
            float open = 0.25f + 0.45f * RonovaGfx.smooth(0.5f + 0.5f * ChainFx.sin(age * 0.55f))
                    - 0.2f * ChainFx.blinkClose(age, seed);
            ChainFx.eye(oe, RonovaGfx.right, RonovaGfx.up, 0.70f, Math.max(0.05f, open), 0, -0.3f, age, a, 0.8f + 0.4f * breathe);
        }
        // 스며나오는 재 결
        int ashes = Math.round(7f * lod) + 2;
        for (int i = 0; i < ashes; i++) {
            float life = ChainFx.frac(age * (0.12f + 0.1f * RonovaGfx.hash(seed, 20 + i)) + RonovaGfx.hash(seed, 21 + i));
            // kick is a hashed direction whose vertical part is cut to 20 percent, so ash mostly
            // spreads sideways while life lifts it by up to 1.6 blocks.
            Vec3 kick = ChainFx.unit(seed, 22 + i).multiply(1, 0.2, 1);
            Vec3 ap = foot.add(0, mh * (0.4 + 0.5 * RonovaGfx.hash(seed, 23 + i)), 0)
                    .add(kick.scale(0.3 + 2.2 * life)).add(0, 1.6 * life, 0);
            // 시전자 1인칭: 카메라 가까이 떠도는 재는 눈앞을 가리므로 숨긴다.
            if (fp && RonovaGfx.camera.distanceToSqr(ap) < 1.5) continue;
            float wa = ChainFx.sin(life * 3.1415927f) * a;
            RonovaGfx.alpha();
            RonovaGfx.rgb(0x1a0508, 0.35f * wa);
            RonovaGfx.billboard(ap, 0.5f + 0.8f * life, RonovaAtlas.SMOKE.frame(i), life * 2f + i);
            RonovaGfx.add();
            RonovaGfx.rgb(i % 2 == 0 ? 0xC0102A : 0x5a0008, 0.55f * wa);
            RonovaGfx.hdr(1.8f);
            RonovaGfx.streak(ap.add(kick.scale(0.3)).add(0, 0.35, 0), ap, 0.2f, 0.05f, RonovaAtlas.SOUL_WISP, 0, 1, wa, wa * 0.2f);
            if (i % 3 == 0) {
                RonovaGfx.rgb(0xFFD6D6, 0.5f * wa);
                RonovaGfx.hdr(3.5f);
                RonovaGfx.billboard(ap, 0.08f, RonovaAtlas.EMBER, life * 3);
            }
        }
    }

    /**
     * This is a quadratic Bézier point found by interpolating twice. t 0 gives p0, t 1 gives p2,
     * and t 0.5 gives 0.25 * p0 + 0.5 * p1 + 0.25 * p2. The curve passes near p1 but not through
     * it.
     */
    private static Vec3 bez(Vec3 p0, Vec3 p1, Vec3 p2, float t) {
        return p0.lerp(p1, t).lerp(p1.lerp(p2, t), t);
    }
}
