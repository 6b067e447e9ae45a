/*
 * Draws a bubble-shaped area effect around an owner in three time-driven phases: a formation burst
 * while age is under 1.3, a sustained shell of layered spheres, rings, strands and sprites, and a
 * shattering release during the last POP of the remaining time. draw derives the centre, base
 * radius, fade factor k and flicker strength q from the visual's owner, age and time left, then
 * passes them to form, body and pop; body is skipped once pop starts. Every random-looking choice
 * comes from ShieldFx.h and ShieldFx.dir keyed on the visual's seed, an index and a salt, so the
 * same bubble looks identical from frame to frame without stored state. Counts of strands, eyes,
 * motes, puffs and shards scale with the level-of-detail value from ShieldFx.lod.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * 球状の領域エフェクト。
 * 1) 展開：羽が螺旋で集い、閃光と衝撃波で面が現れる
 * 2) 持続：液泡の皮膜、ヴェールと煙の帯、瞬く目、周回する火の粉、地の術陣
 * 3) 解放：皮膜が破片に砕け、粒と煙が散る
 */
public final class BubbleFx {
	private BubbleFx() {
	}

	/**
	 * Length of the release phase, in the same units as v.left(): once less than 0.8 remains, pop
	 * replaces the body.
	 */
	private static final float POP = 0.8f;
	/**
	 * Span over which the flicker strength q ramps from 0 to 1; with the 2.3 threshold in draw it
	 * starts at left = 2.3 and is full at left = 0.8, exactly when pop begins.
	 */
	private static final float FLICKER = 1.5f;

	/**
	 * Root and tip RGB colours passed to ShieldFx.strand for the cycling veils and the dark smoke
	 * wisps.
	 */
	private static final float[] VEIL_ROOT = {0.95f, 0.06f, 0.10f};
	private static final float[] VEIL_TIP = {0.35f, 0.0f, 0.03f};
	private static final float[] WISP_ROOT = {0.06f, 0.02f, 0.03f};
	private static final float[] WISP_TIP = {0.04f, 0.01f, 0.02f};

	public static void draw(RonovaVisual v, float age, float alpha) {
		// Rejects a missing visual or fx, and a non-finite or negative age, before anything is
		// computed.
		if (v == null || v.fx == null || !Float.isFinite(age) || age < 0f) return;
		var e = v.owner();
		var feet = v.ownerPos();
		if (!ShieldFx.finite(feet)) return;
		// Height falls back to 1.8 with no owner and is clamped to 0.5–12 otherwise; the radius is
		// clamped to 1–8 (2.5 if non-finite) and never drops below three quarters of the height,
		// so a 4-tall owner gets at least 3.
		float hgt = e == null ? 1.8f : Mth.clamp(e.getBbHeight(), 0.5f, 12.0f);
		float r0 = Math.max(Float.isFinite(v.fx.radius()) ? Mth.clamp(v.fx.radius(), 1f, 8f) : 2.5f,
				hgt * 0.75f);
		float left = v.left();
		Vec3 c = feet.add(0, hgt * 0.55, 0);
		long seed = v.seed();
		float lod = ShieldFx.lod(c);

		// Formation runs on its own timeline alongside body or pop; all of its elements have
		// expired by age 1.2, so the 1.3 gate only cuts calls.
		if (age < 1.3f) form(c, feet, r0, age, lod, seed);
		if (left < POP) {
			// pop receives the time since release began, rising from 0 to 0.8 as left falls to 0;
			// returning here drops the sustained body.
			pop(c, feet, r0, POP - left, lod, seed);
			return;
		}

		// 展開 → 解放前震え
		float k = RonovaGfx.smooth((age - 0.12) / 0.35);
		// k fades in over age 0.12–0.47; q ramps the flicker, e.g. left = 1.55 gives q = 0.5.
		float q = RonovaGfx.clamp01((2.3f - left) / FLICKER);
		if (q > 0f) {
			// The hash is resampled step times per unit age, 14 at q = 0 rising to 40 at q = 1;
			// when it falls below 0.55q, k drops to 20–50% for that step, so the stutter thickens
			// toward release.
			int step = (int) (age * (14 + 26 * q));
			if (ShieldFx.h(seed, step, 5) < q * 0.55f) k *= 0.2f + 0.3f * ShieldFx.h(seed, step, 6);
		}
		// オーバーシュートする球面拡大
		double x = RonovaGfx.clamp01((age - 0.1) / 0.7) - 1.0f;
		// Ease-out-back curve: x runs from −1 to 0 over age 0.1–0.8, giving back 0 at the start
		// and 1 at the end with an overshoot between, e.g. x = −0.3 gives about 1.08.
		float back = (float) (1 + 2.70158 * x * x * x + 1.70158 * x * x);
		// Radius grows from 30% of r0, breathes by ±1.5%, and shrinks by up to 6% as the flicker
		// reaches full strength.
		float R = r0 * (0.3f + 0.7f * back) * (1 + 0.015f * (float) Math.sin(age * 2.3))
				* (1 - 0.06f * q);
		// crack = 1.15 − left is positive only in the last 0.35 before release.
		if (k > 0.003f && R > 0.05f) body(c, feet, R, age, k, q, 1.15f - left, lod, seed);
	}

	/**
	 * Draws the sustained shell at animated radius R; k scales every alpha, ending is the flicker
	 * strength q and dims the ground circles, and crack drives the pre-release fracture.
	 */
	private static void body(Vec3 c, Vec3 feet, float R, float age, float k, float ending,
			float crack, float lod, long seed) {
		Vec3 tc = ShieldFx.toCam(c);
		double dist = RonovaGfx.camera.distanceTo(c);
		// The 5% margin counts a camera just outside the surface as inside; inside skips the outer
		// fog, rim and cracks, and thins the film and eyes.
		boolean inside = dist < R * 1.05;
		float br = 0.88f + 0.12f * (float) Math.sin(1.9 * age);

		// 外へ滲む赤き霧
		if (!inside) {
			RonovaGfx.add();
			RonovaGfx.rgba(0.45f, 0.04f, 0.06f, 0.22f * k);
			RonovaGfx.billboard(c, 2f * R * 2.2f * br, RonovaAtlas.SOFT, 0f);
			RonovaGfx.rgba(0.70f, 0.12f, 0.12f, 0.24f * k);
			RonovaGfx.billboard(c, 2f * R * 1.4f * br, RonovaAtlas.SOFT, 0f);
			RonovaGfx.rgba(0.90f, 0.35f, 0.30f, 0.10f * k);
			RonovaGfx.billboard(c, 2f * R * 1.05f, RonovaAtlas.SOFT, 0f);
		}

		// Sphere tessellation drops with detail: 12×24, 9×18 or 6×12.
		int stacks = lod > 0.6f ? 12 : lod > 0.2f ? 9 : 6;
		int slices = stacks * 2;

		// 1) 液泡の皮膜 —— 内側からは薄く見える
		RonovaGfx.alpha();
		RonovaGfx.rgb(0x5A0008, (inside ? 0.10f : 0.20f) * k);
		RonovaGfx.sphere(c, R, stacks, slices, RonovaAtlas.BUBBLE, 0.15f * age, 2);

		// 2) 虹膜の彩度（液泡に走る油膜の色味）
		RonovaGfx.add();
		RonovaGfx.rgb(0xC0102A, 0.17f * k);
		RonovaGfx.hdr(1.7f);
		RonovaGfx.sphere(c, R * 1.004f, stacks, slices, RonovaAtlas.BUBBLE, 0.15f * age, 2);
		float ir = (float) (0.5 + 0.5 * Math.sin(age * 0.9));
		float ig = (float) (0.5 + 0.5 * Math.sin(age * 0.63 + 2));
		RonovaGfx.rgba(Mth.lerp(ig, 0.55f, 1f), Mth.lerp(ir, 0.10f, 0.35f),
				Mth.lerp(ir, 0.40f, 0.23f) + 0.10f * ig, 0.10f * k);
		RonovaGfx.hdr(1.5f);
		RonovaGfx.sphere(c, R * 1.02f, Math.max(6, stacks - 2), slices, RonovaAtlas.BUBBLE,
				-0.11f * age + 1.3f, 3);

		// 3) 皮膜を上下に走る走査線
		float hq = (age % 2.4f) / 1.1f;
		// hq covers 0–2.18 over each 2.4-unit cycle, so the scan ring draws only in the first 1.1;
		// y sweeps eased from −R to R, rr is the sphere's cross-section radius at that height, and
		// sin(π·hq) fades the ring at both ends.
		if (hq < 1f) {
			float y = R * (2f * RonovaGfx.easeInOut(hq) - 1f);
			float rr = (float) Math.sqrt(Math.max(0f, R * R - y * y)) * 1.01f;
			RonovaGfx.add();
			RonovaGfx.rgb(0xFF2A3A, 0.5f * k * (float) Math.sin(Math.PI * hq));
			RonovaGfx.hdr(2.6f);
			RonovaGfx.ring(c.add(0, y, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1),
					Math.max(0f, rr - 0.1f), rr + 0.1f, 48, ShieldFx.LINE, age, 1);
		}

		// 4) 緋色の圏縁（カメラから見た球の輪郭）
		if (!inside) {
			// The visible outline of a sphere seen from distance dist is a circle of radius
			// R·√(1−R²/dist²) centred R²/dist from c toward the viewer, which holds when tc is the
			// unit vector to the camera; with R = 2 and dist = 4, rs ≈ 1.73 and the centre sits 1
			// unit closer.
			float rs = (float) (R * Math.sqrt(Math.max(0.0, 1.0 - (R * R) / (dist * dist))));
			Vec3 cs = c.add(tc.scale(R * R / dist));
			var cb = RonovaGfx.Basis.of(cs, tc);
			float shim = 0.75f + 0.25f * (float) Math.sin(age * 5.3)
					* (float) Math.sin(age * 1.7 + 1);
			RonovaGfx.alpha();
			RonovaGfx.rgb(0x3A0006, 0.42f * k);
			RonovaGfx.ring(cs, cb.right(), cb.up(), rs * 0.80f, rs * 1.01f, 64, ShieldFx.LINE, 0f, 1);
			RonovaGfx.add();
			RonovaGfx.rgb(0xFF2A3A, 0.55f * k);
			RonovaGfx.hdr(2.2f);
			RonovaGfx.ring(cs, cb.right(), cb.up(), rs * 0.92f, rs * 1.04f, 64, ShieldFx.LINE, 0f, 1);
			RonovaGfx.rgb(0xFFD6D6, 0.30f * k * shim);
			RonovaGfx.hdr(3.2f);
			RonovaGfx.ring(cs, cb.right(), cb.up(), rs * 0.975f, rs * 1.008f, 64, ShieldFx.LINE, 0f, 1);
			RonovaGfx.rgba(1f, 0.12f, 0.15f, 0.35f * k);
			RonovaGfx.hdr(1.5f);
			RonovaGfx.billboard(c, 2f * R * 1.02f, RonovaAtlas.HALO, age * 0.2f);

			// 5) 解放直前のひび割れ
			if (crack > 0f) {
				// cq grows from 0 to 1 across the crack window, so the fracture sprite reaches the
				// full outline just as pop takes over; its seeded rotation stays fixed between
				// frames.
				float cq = RonovaGfx.clamp01(crack / 0.35f);
				float fl = 0.7f + 0.3f * (float) Math.sin(age * 80f);
				RonovaGfx.alpha();
				RonovaGfx.rgb(0x3A0006, 0.6f * cq);
				RonovaGfx.sprite(cs, cb.right(), cb.up(), 2f * rs * cq, 2f * rs * cq, RonovaAtlas.CRACK,
						ShieldFx.h(seed, 3, 9) * 6.28f);
				RonovaGfx.add();
				RonovaGfx.rgb(0xFFD6D6, cq * fl);
				RonovaGfx.hdr(4.5f);
				// The additive copy is moved 0.02 toward the camera so it sits in front of the
				// dark one.
				RonovaGfx.sprite(cs.add(tc.scale(0.02)), cb.right(), cb.up(), 2f * rs * cq, 2f * rs * cq,
						RonovaAtlas.CRACK, ShieldFx.h(seed, 3, 9) * 6.28f);
			}
		}

		// 6) ヴェールと煙の帯 —— 殻に沿って回る
		int veils = Math.max(4, Math.round(10 * Math.max(0.4f, lod)));
		// At least 4 veils and 3 wisps, 10 and 8 at full detail; indices below veils are veils,
		// the rest wisps, each on a seeded direction spinning about the vertical, alternating
		// direction by index.
		int wisps = Math.max(3, Math.round(8 * Math.max(0.4f, lod)));
		for (int i = 0; i < veils + wisps; i++) {
			boolean veil = i < veils;
			Vec3 d = ShieldFx.dir(seed + 51, i);
			d = spin(d, age * 0.2 * (i % 2 == 0 ? 1 : -1));
			var b = RonovaGfx.Basis.of(Vec3.ZERO, d);
			if (veil) {
				// Each veil loops with a period of 1.6–2.8 and a seeded phase; hs changes every
				// whole cycle, so each reappearance gets a new angle, tilt, length and width,
				// while life fades it in over the first 30% and out over the last 45%.
				double period = 1.6 + 1.2 * ShieldFx.h(seed, i, 31);
				double ph = age / period + ShieldFx.h(seed, i, 32);
				double cq = ph - Math.floor(ph);
				long hs = seed + ((long) Math.floor(ph)) * 6007L;
				float life = RonovaGfx.smooth(cq / 0.3) * (1f - RonovaGfx.smooth((cq - 0.55) / 0.45));
				ShieldFx.strand(c, R * 1.01, d, b.right(), b.up(),
						ShieldFx.h(hs, i, 33) * Math.PI * 2, (ShieldFx.h(hs, i, 36) - 0.5) * 1.4,
						R * (0.9 + 0.5 * ShieldFx.h(hs, i, 34)), 0.7 + 0.6 * ShieldFx.h(hs, i, 35),
						RonovaAtlas.VEIL, false, VEIL_ROOT, VEIL_TIP, 0.14f * life * k, 0.18,
						0.8 * age, 2.3 * i, 1.0, 1.0, 0.85, 1.8f);
			} else {
				// Wisps never cycle: their shape comes from the fixed seed and they only rotate,
				// just inside the shell at 0.99R.
				ShieldFx.strand(c, R * 0.99, d, b.right(), b.up(),
						ShieldFx.h(seed, i, 11) * Math.PI * 2 + age * 0.25, 0.9 * (ShieldFx.h(seed, i, 14) - 0.5),
						R * (0.8 + 0.4 * ShieldFx.h(seed, i, 13)), 0.7 * R / 2.4,
						RonovaAtlas.SMOKE.frame(i & 3), true, WISP_ROOT, WISP_TIP, 0.30f * k, 0.12,
						0.6 * age, 1.7 * i, 1.0, 0.0, 0.85, 0f);
			}
		}

		// 7) 殻に貼り付いた瞬く目
		int eyes = Math.max(3, Math.round(8 * lod));
		float es = 0.55f * R / 2.5f;
		for (int i = 0; i < eyes; i++) {
			Vec3 d = ShieldFx.dir(seed + 77, i);
			d = spin(d, age * 0.10);
			Vec3 p = c.add(d.scale(R * 1.012));
			// Eyes facing the camera show fully and those turned away keep 25%; from inside all
			// show at half.
			float vis = 0.25f + 0.75f * Math.max(0f, (float) d.dot(ShieldFx.toCam(p)));
			if (inside) vis = 0.5f;
			float period = 2.5f + 3.0f * ShieldFx.h(seed, i, 41);
			// bq is the eye's phase within its 2.5–5.5 period; during the first 8% f follows a
			// sine 0→3→0, a blink.
			float bq = ((age + ShieldFx.h(seed, i, 42) * period) % period) / period;
			int f = bq < 0.08f ? (int) (Math.sin(bq / 0.08f * Math.PI) * 3.99) : 0;
			// Start-up override: eye i stays closed (frame 3) until age 0.6 + 0.12i, then opens
			// over 0.15, e.g. eye 2 is shut until 0.84 and open by 0.99.
			if (age < 0.6f + i * 0.12f) f = 3;
			else if (age < 0.75f + i * 0.12f) f = 3 - (int) ((age - 0.6f - i * 0.12f) / 0.15f * 3.99f);
			f = Mth.clamp(f, 0, 3);
			f += i % 3 == 2 ? 4 : 0; // 3体に1体は別の目の列を使う
			var eb = RonovaGfx.Basis.of(p, d);
			// open is 1 at frame offset 0 and 0 at offset 3, so a closed eye casts no glow.
			float open = 1f - (f & 3) / 3f;
			RonovaGfx.alpha();
			RonovaGfx.rgba(1f, 1f, 1f, 0.9f * k * vis);
			RonovaGfx.sprite(p, eb.right(), eb.up(), es, es, RonovaAtlas.WATCHERS.frame(f), 0f);
			RonovaGfx.add();
			RonovaGfx.rgb(0xFF2A3A, 0.4f * k * vis * open * (0.8f + 0.2f * (float) Math.sin(age * 9 + i)));
			RonovaGfx.hdr(2.2f);
			RonovaGfx.sprite(p.add(d.scale(0.02)), eb.right(), eb.up(), es * 1.7f, es,
					RonovaAtlas.EYE_GLOW, 0f);
		}

		// 8) 殻の外を周回する火の粉
		int motes = Math.max(6, Math.round(22 * lod));
		RonovaGfx.add();
		for (int i = 0; i < motes; i++) {
			// pa and pb span the plane perpendicular to the mote's axis; the helper vector
			// switches to x when the axis is near vertical so the cross product does not collapse.
			Vec3 axis = ShieldFx.dir(seed + 99, i), pa = axis.cross(Math.abs(axis.y) < 0.9
					? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize(), pb = axis.cross(pa);
			// Motes alternate orbit direction by index at 0.6–1.4 radians per unit age, on an
			// orbit breathing around 1.06R by ±0.12R.
			double a = age * (0.6 + 0.8 * ShieldFx.h(seed, i, 61)) * (i % 2 == 0 ? 1 : -1)
					+ ShieldFx.h(seed, i, 62) * Math.PI * 2;
			float orbit = R * (1.06f + 0.12f * (float) Math.sin(age * 1.3 + i));
			Vec3 p = c.add(pa.scale(Math.cos(a) * orbit)).add(pb.scale(Math.sin(a) * orbit));
			float tw = 0.55f + 0.45f * (float) Math.sin(age * (5 + 3 * ShieldFx.h(seed, i, 63)) + i);
			// Every fourth mote is pale; every third also gets a sparkle that follows tw squared.
			RonovaGfx.rgb(i % 4 == 0 ? 0xFFD6D6 : 0xFF2A3A, 0.75f * k * tw);
			RonovaGfx.hdr(2.6f);
			RonovaGfx.billboard(p, 0.12f + 0.08f * ShieldFx.h(seed, i, 64),
					RonovaAtlas.EMBER, age * 2f + i);
			if (i % 3 == 0) {
				RonovaGfx.rgb(0xFFD6D6, 0.5f * k * tw * tw);
				RonovaGfx.hdr(4.0f);
				RonovaGfx.billboard(p, 0.3f, RonovaAtlas.SPARKLE, age);
			}
		}

		// 9) 地の術陣（決着時に色が抜ける）
		float ga = k * (1f - 0.5f * ending);
		RonovaGfx.alpha();
		RonovaGfx.rgb(0x3A0006, 0.35f * ga);
		RonovaGfx.ground(feet, R * 2.2f, RonovaAtlas.RUNE_CIRCLE, 0.25f * age);
		RonovaGfx.add();
		RonovaGfx.rgb(0xC0102A, 0.4f * ga * br);
		RonovaGfx.hdr(1.8f);
		RonovaGfx.ground(feet.add(0, 0.01, 0), R * 2.2f, RonovaAtlas.RUNE_CIRCLE, 0.25f * age);
		RonovaGfx.rgb(0xFF2A3A, 0.25f * ga);
		RonovaGfx.hdr(2.2f);
		RonovaGfx.ground(feet.add(0, 0.02, 0), R * 1.3f, RonovaAtlas.SIGIL, -0.4f * age);

		// 10) 術陣の立ち上り血煙
		int smoke = Math.max(2, Math.round(6 * lod));
		// Puffs spawn smoke times per unit age and live 2.2, puff j born at j/smoke, so
		// first..last are the live puffs, e.g. smoke 6 and age 3 give puffs 5 to 18; the loop is
		// also capped at 20.
		int last = (int) Math.floor(age * smoke);
		int first = Math.max(0, (int) Math.ceil((age - 2.2f) * smoke));
		for (int j = first; j <= last && j - first < 20; j++) {
			float pa = age - j / (float) smoke;
			float sq = pa / 2.2f;
			// Skips puffs not yet born or past their life; sq is the life fraction that widens,
			// raises and fades each puff.
			if (pa < 0 || sq > 1) continue;
			double a = ShieldFx.h(seed, j, 71) * Math.PI * 2 + pa * 0.7;
			Vec3 p = feet.add(Math.cos(a) * R * (0.8 + 0.4 * sq), 0.2 + 0.9 * sq,
					Math.sin(a) * R * (0.8 + 0.4 * sq));
			RonovaGfx.alpha();
			RonovaGfx.rgb(0x3A0006, 0.4f * k * RonovaGfx.smooth(sq / 0.2)
					* (1f - RonovaGfx.smooth((sq - 0.5) / 0.5)));
			RonovaGfx.billboard(p, 0.8f + 1.2f * sq, RonovaAtlas.SMOKE.frame(j), pa * 0.5f + j);
		}
	}

	/**
	 * Uses the base radius r0, not the animated one: feathers spiral in over age 0–0.32, then from
	 * age 0.3 come a flash, shockwave and spark spray.
	 */
	private static void form(Vec3 c, Vec3 feet, float R, float age, float lod, long seed) {
		float q = RonovaGfx.clamp01(age / 0.32f);
		// 羽が螺旋で集って核を作る
		if (q < 1f) {
			int n = Math.max(6, Math.round(14 * lod));
			for (int i = 0; i < n; i++) {
				Vec3 d = ShieldFx.dir(seed + 5, i);
				double tw = (1 - q) * 2.2;
				// Feathers close from 2.6R to 1.0R with an ease-in while their spin unwinds from
				// 2.2 radians to 0; pp samples the same path 0.12 earlier and 0.35 radians further
				// round, giving the streak its trail.
				Vec3 p = c.add(spin(d, tw).scale(R * (2.6 - 1.6 * RonovaGfx.easeIn(q))));
				Vec3 pp = c.add(spin(d, tw + 0.35).scale(R * (2.6 - 1.6 * RonovaGfx.easeIn(Math.max(0, q - 0.12)))));
				RonovaGfx.add();
				RonovaGfx.rgb(0xFF2A3A, 0.7f * RonovaGfx.smooth(q / 0.3));
				RonovaGfx.hdr(2.4f);
				RonovaGfx.streak(pp, p, 0.08f, 0.16f, RonovaAtlas.GLOW, 0f, 1f, 0.2f, 1f);
				RonovaGfx.alpha();
				RonovaGfx.rgba(0.2f, 0.02f, 0.04f, 0.85f * RonovaGfx.smooth(q / 0.2));
				RonovaGfx.billboard(p, 0.5f, RonovaAtlas.FEATHERS_SET.frame(i), age * 6f + i);
			}
		}
		float t = age - 0.3f;
		if (t < 0f) return;
		// The flash fades over t 0–0.35; its largest glow grows from 60% to full size in the first
		// 0.08.
		float fl = 1f - RonovaGfx.smooth(t / 0.35);
		RonovaGfx.add();
		if (fl > 0f) {
			RonovaGfx.rgba(1f, 0.55f, 0.6f, fl);
			RonovaGfx.hdr(3f);
			RonovaGfx.billboard(c, R * 4f * (0.6f + 0.4f * RonovaGfx.smooth(t / 0.08f)), RonovaAtlas.GLOW, 0f);
			RonovaGfx.rgb(0xFFD6D6, fl);
			RonovaGfx.hdr(5f);
			RonovaGfx.billboard(c, R * 1.6f, RonovaAtlas.GLOW, 0f);
			RonovaGfx.rgba(1f, 0.9f, 0.9f, 0.8f * fl);
			RonovaGfx.hdr(4f);
			RonovaGfx.billboard(c, R * 5f, RonovaAtlas.STAR, ShieldFx.h(seed, 1, 1) * 6.28f);
			RonovaGfx.rgb(0xC0102A, 0.6f * fl);
			RonovaGfx.hdr(2.5f);
			RonovaGfx.billboard(c, R * 3.4f, RonovaAtlas.BURST, t * 2f);
		}
		// Air and ground shockwaves expand with ease-out over t 0–0.55 while fading.
		float sq = RonovaGfx.clamp01(t / 0.55f);
		if (sq < 1f) {
			float a = 1f - RonovaGfx.smooth(sq);
			RonovaGfx.rgb(0xC0102A, 0.8f * a);
			RonovaGfx.hdr(2.5f);
			RonovaGfx.billboard(c, 2f * R * (0.4f + 1.2f * RonovaGfx.easeOut(sq)), RonovaAtlas.SHOCK, t);
			RonovaGfx.alpha();
			RonovaGfx.rgb(0x3A0006, 0.5f * a);
			RonovaGfx.ground(feet, 2f * R * (0.5f + 2.5f * RonovaGfx.easeOut(sq)), RonovaAtlas.SHOCK, 0f);
			RonovaGfx.add();
			RonovaGfx.rgb(0xFF2A3A, 0.7f * a);
			RonovaGfx.hdr(2.2f);
			RonovaGfx.ground(feet.add(0, 0.01, 0), 2f * R * (0.5f + 2.5f * RonovaGfx.easeOut(sq)),
					RonovaAtlas.SHOCK, 0f);
		}
		// 血火花の展開
		int n = Math.max(10, Math.round(40 * lod));
		for (int i = 0; i < n; i++) {
			// Each spark lives 0.4–0.9 and leaves the shell at radius R with outward speed 4–9;
			// position and velocity come from ShieldFx.ballistic and ShieldFx.velocity at time t.
			float life = 0.4f + 0.5f * ShieldFx.h(seed, i, 21);
			if (t > life) continue;
			Vec3 d = ShieldFx.dir(seed + 23, i);
			Vec3 v0 = d.scale(4f + 5f * ShieldFx.h(seed, i, 22));
			float kk = t / life;
			ShieldFx.spark(ShieldFx.ballistic(c.add(d.scale(R)), v0, 1.9, 3.0, t),
					ShieldFx.velocity(v0, 1.9, 3.0, t), 0.035f + 0.03f * ShieldFx.h(seed, i, 24),
					kk, 1f - RonovaGfx.smooth((kk - 0.5) / 0.5), 3f);
		}
	}

	/**
	 * t runs 0–0.8; kk normalises it and a = (1−kk)² fades the flash quadratically, e.g. 0.25
	 * halfway.
	 */
	private static void pop(Vec3 c, Vec3 feet, float R, float t, float lod, long seed) {
		float kk = RonovaGfx.clamp01(t / 0.8f);
		float a = (1f - kk) * (1f - kk);
		RonovaGfx.add();
		RonovaGfx.rgb(0xFF2A3A, 0.6f * a);
		RonovaGfx.hdr(2.5f);
		RonovaGfx.billboard(c, R * (1.5f + 5f * kk), RonovaAtlas.GLOW, 0f);
		RonovaGfx.rgb(0xFFD6D6, a);
		RonovaGfx.hdr(4.5f);
		RonovaGfx.billboard(c, R * (1f + 2f * kk), RonovaAtlas.GLOW, 0f);
		RonovaGfx.rgba(1f, 0.9f, 0.9f, a);
		RonovaGfx.hdr(4f);
		RonovaGfx.billboard(c, R * (2.5f + 3f * kk), RonovaAtlas.STAR, kk * 1.5f);
		RonovaGfx.rgba(1f, 0.8f, 0.6f, 1f - kk);
		RonovaGfx.hdr(2.5f);
		RonovaGfx.billboard(c, 2f * R * (1f + 3f * (float) Math.sqrt(kk)), RonovaAtlas.SHOCK, t);
		RonovaGfx.rgb(0xC0102A, 0.8f * (1f - kk));
		RonovaGfx.hdr(2.2f);
		RonovaGfx.ground(feet, 2f * R * (1f + 4f * kk), RonovaAtlas.SHOCK, t);
		// 中心に血の飛沫
		RonovaGfx.alpha();
		// The blood splash steps through its frames across kk, with kk·0.999 kept below 1, is
		// pushed 0.1 toward the camera, and fades over the last 40%.
		RonovaGfx.rgba(1f, 1f, 1f, 0.9f * (1f - RonovaGfx.smooth((kk - 0.6) / 0.4)));
		RonovaGfx.billboard(c.add(ShieldFx.toCam(c).scale(0.1)), 2.4f * R,
				RonovaAtlas.BLOOD.at(kk * 0.999f), ShieldFx.h(seed, 2, 2) * 6.28f);

		// 皮膜の残片を重力で落とす — 液泡が砕けた印象。
		int shards = Math.max(6, Math.round(16 * lod));
		for (int i = 0; i < shards; i++) {
			Vec3 d = ShieldFx.dir(seed + 111, i);
			// Shard directions are tilted upward by 0.3 before normalising; a near-zero result
			// falls back to straight up.
			d = d.add(0, 0.3, 0);
			d = d.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : d.normalize();
			Vec3 vel = d.scale(2.2 * (0.5 + ShieldFx.h(seed, i, 31)));
			// Drift integrates vel·e^(−2.2t), so shards slow toward a total travel of vel/2.2,
			// while −1.6t² adds gravity; size shrinks with 1−kk².
			Vec3 p = c.add(d.scale(R)).add(vel.scale((1 - Math.exp(-2.2 * t)) / 2.2))
					.add(0, -1.6 * t * t, 0);
			float s = R * (0.25f + 0.3f * ShieldFx.h(seed, i, 32)) * 0.6f * (1f - kk * kk);
			Vec3 axis = ShieldFx.dir(seed + 131, i);
			// Each shard tumbles about its own seeded axis at up to 14 radians per unit time,
			// either way.
			double ang = (ShieldFx.h(seed, i, 33) * 2f - 1f) * 14f * t;
			// 三角の皮片
			Vec3 A = p.add(rot(new Vec3(0, s, 0), axis, ang));
			Vec3 B = p.add(rot(new Vec3(0.9 * s, -0.6 * s, 0), axis, ang));
			Vec3 C = p.add(rot(new Vec3(-0.8 * s, -0.5 * s, 0.2 * s), axis, ang));
			float u0 = ShieldFx.h(seed, i, 34) * 0.7f, v0 = ShieldFx.h(seed, i, 35) * 0.7f;
			// Three UV pairs inside a 0.3 square offset by u0, v0 ≤ 0.7, so all stay within 0–1.
			float[] st = {u0 + 0.15f, v0, u0 + 0.3f, v0 + 0.3f, u0, v0 + 0.28f};
			RonovaGfx.alpha();
			RonovaGfx.rgb(0x5A0008, 0.8f * (1f - kk));
			RonovaGfx.tri(A, B, C, RonovaAtlas.BUBBLE, st, 1f, 1f, 1f);
			RonovaGfx.add();
			RonovaGfx.rgb(0xFF2A3A, 1f - kk);
			RonovaGfx.hdr(2.6f);
			RonovaGfx.tri(A, B, C, RonovaAtlas.BUBBLE, st, 1f, 1f, 1f);
		}
		// 光る粒が重力に引かれて散る
		int motes = Math.max(8, Math.round(26 * lod));
		for (int i = 0; i < motes; i++) {
			// Motes live 0.45–0.8 and start at 0.9R with a 0.5 upward kick added to their speed.
			float life = 0.45f + 0.35f * ShieldFx.h(seed, i, 41);
			if (t > life) continue;
			Vec3 v0 = ShieldFx.dir(seed + 151, i).scale(1.2 + 1.4 * ShieldFx.h(seed, i, 42)).add(0, 0.5, 0);
			Vec3 p = ShieldFx.ballistic(c.add(ShieldFx.dir(seed + 151, i).scale(R * 0.9)),
					v0, 1.2, -0.4, t);
			float ml = t / life;
			RonovaGfx.add();
			RonovaGfx.rgb(i % 3 == 0 ? 0xFFD6D6 : 0xFF2A3A, 1f - RonovaGfx.smooth((ml - 0.4) / 0.6));
			RonovaGfx.hdr(2.8f);
			RonovaGfx.billboard(p, 0.08f + 0.09f * ShieldFx.h(seed, i, 43), RonovaAtlas.GLOW, 0f);
		}
		// 残る煙が晴れる
		for (int i = 0; i < 10; i++) {
			// Ten fixed smoke puffs drift out to 1.8R and rise 0.4 while fading with kk.
			Vec3 d = ShieldFx.dir(seed + 171, i);
			Vec3 p = c.add(d.scale(R * (1 + 0.8 * RonovaGfx.easeOut(kk)))).add(0, 0.4 * kk, 0);
			RonovaGfx.alpha();
			RonovaGfx.rgb(0x3A0006, 0.6f * (1 - RonovaGfx.smooth(kk)));
			RonovaGfx.billboard(p, (0.6f + 1.4f * kk) * R / 2.5f, RonovaAtlas.SMOKE.frame(i),
					t * (i % 2 == 0 ? 1.2f : -1.2f) + i);
		}
	}

	/**
	 * Rotates d about the vertical axis by a radians, leaving y unchanged.
	 */
	private static Vec3 spin(Vec3 d, double a) {
		double cs = Math.cos(a), sn = Math.sin(a);
		return new Vec3(d.x * cs - d.z * sn, d.y, d.x * sn + d.z * cs);
	}

	/**
	 * Rodrigues rotation of v about axis by a radians; correct only when axis has unit length.
	 */
	private static Vec3 rot(Vec3 v, Vec3 axis, double a) {
		double cs = Math.cos(a), sn = Math.sin(a);
		return v.scale(cs).add(axis.cross(v).scale(sn)).add(axis.scale(axis.dot(v) * (1 - cs)));
	}
}
