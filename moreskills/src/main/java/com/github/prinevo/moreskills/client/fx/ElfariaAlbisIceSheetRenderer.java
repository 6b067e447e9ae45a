/*
 * Appends ice-effect geometry to a buffer the caller has already begun. The shapes are a disc
 * built from concentric rings of quads, a jittered rectangular sheet, scattered ground strokes and
 * glint ribbons, a four-sided pyramid with its edges, a faceted spike, and a flat diamond shard.
 * Each method only adds vertices through ElfariaVfxVertexHelper, so the caller must pass a buffer
 * whose primitive mode matches the call: quad, tri or line. All jitter comes from hash(seed,
 * salt), so the same seed redraws the same shape every frame, and live scales the alpha of every
 * colour. groundSheet, roundSheet, sheetLines and roundLines simply forward to the albis methods.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * 阿尔比斯用的冰幕渲染器：圆盘冰面、矩形冰片、细线束、棱柱与星形碎片。
 */
public final class ElfariaAlbisIceSheetRenderer {
	/**
	 * Base palette; every use passes through scaleAlpha, which multiplies it by a live-derived
	 * factor.
	 */
	private static final int SHEET = ElfariaVfxVertexHelper.rgba(62, 188, 238, 118);
	private static final int SHEET_SOFT = ElfariaVfxVertexHelper.rgba(132, 236, 255, 142);
	private static final int SHINE = ElfariaVfxVertexHelper.rgba(244, 255, 255, 224);
	private static final int DEEP = ElfariaVfxVertexHelper.rgba(22, 114, 205, 86);
	private static final int LINE = ElfariaVfxVertexHelper.rgba(226, 252, 255, 186);

	private ElfariaAlbisIceSheetRenderer() {}

	/**
	 * Emits 18 rings × 144 segments = 2592 quads, and ring r spans fractions r/18 to (r+1)/18 of
	 * the radius. Each of the four corners gets its own salt (i, i+117, i+233, i+349), so their
	 * jitter is drawn independently.
	 */
	public static void albisDisc(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, double live, long seed, double yLift) {
		int rings = 18;
		int seg = 144;
		Vec3 c = center.add(0.0, yLift, 0.0);
		for (int r = 0; r < rings; r++) {
			double f0 = r / (double) rings;
			double f1 = (r + 1) / (double) rings;
			for (int i = 0; i < seg; i++) {
				double a0 = Math.PI * 2.0 * i / seg;
				double a1 = Math.PI * 2.0 * (i + 1) / seg;
				Vec3 p00 = radial(c, radius, a0, f0, seed, i, 0.010);
				Vec3 p01 = radial(c, radius, a0, f1, seed, i + 117L, 0.011);
				Vec3 p11 = radial(c, radius, a1, f1, seed, i + 233L, 0.011);
				Vec3 p10 = radial(c, radius, a1, f0, seed, i + 349L, 0.010);
				// The alpha factor falls from 1.0 on the innermost ring to 1 − (17/18)·0.25 ≈
				// 0.764 on the outermost.
				double edge = 1.0 - f0 * 0.25;
				// Alternating SHEET and SHEET_SOFT per ring gives visible concentric banding.
				int color = ElfariaVfxVertexHelper.scaleAlpha((r & 1) == 0 ? SHEET : SHEET_SOFT, live * edge);
				ElfariaVfxVertexHelper.quad(buffer, matrix, p00, p01, p11, p10, color);
			}
		}
	}

	/** 密集的细贴地线束。 */
	public static void albisDiscLines(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, double live, long seed, double yLift) {
		Vec3 c = center.add(0.0, yLift, 0.0);
		// Draws 280 strokes. The four salt bases are 300 apart, so each stroke's four hash draws
		// never reuse a salt.
		for (int i = 0; i < 280; i++) {
			double h = ElfariaVfxVertexHelper.hash(seed, 5000L + i);
			double a = h * Math.PI * 2.0;
			// The square root pushes start points outward; for example, a hash of 0.25 lands at
			// half the radius, before the 0.96 inset.
			double r = radius * Math.sqrt(ElfariaVfxVertexHelper.hash(seed, 5300L + i)) * 0.96;
			double len = radius * (0.035 + ElfariaVfxVertexHelper.hash(seed, 5600L + i) * 0.23);
			double bend = (ElfariaVfxVertexHelper.hash(seed, 5900L + i) - 0.5) * 0.50;
			Vec3 p0 = c.add(Math.cos(a) * r, 0.035, Math.sin(a) * r);
			// The end distance is clamped to radius so strokes stop at the rim. bend rotates the
			// end point by (hash − 0.5)·0.5 rad, and the two points sit 0.035 and 0.040 above the
			// lifted centre.
			Vec3 p1 = c.add(Math.cos(a + bend) * Math.min(radius, r + len), 0.040, Math.sin(a + bend) * Math.min(radius, r + len));
			// The alpha factor 0.24 + h·0.76 reuses the hash that chose the angle, so stroke
			// brightness is tied to direction.
			ElfariaVfxVertexHelper.line(buffer, matrix, p0, p1, ElfariaVfxVertexHelper.scaleAlpha(LINE, live * (0.24 + h * 0.76)));
		}
	}

	/**
	 * Scatters 96 glint ribbons whose starts lie within ±0.86 of each half extent along axis and
	 * side. Because v reuses h, which also sets alpha, glints toward +side come out brighter.
	 */
	public static void albisSheen(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 axis, Vec3 side, double halfLength, double halfWidth, double live, long seed, double yLift) {
		Vec3 c = center.add(0.0, yLift, 0.0);
		for (int i = 0; i < 96; i++) {
			double h = ElfariaVfxVertexHelper.hash(seed, 7000L + i);
			double u = -0.86 + ElfariaVfxVertexHelper.hash(seed, 7300L + i) * 1.72;
			double v = -0.86 + h * 1.72;
			double len = 0.12 + ElfariaVfxVertexHelper.hash(seed, 7600L + i) * 0.38;
			Vec3 p0 = c.add(axis.scale(u * halfLength)).add(side.scale(v * halfWidth));
			// Each ribbon runs along axis for 0.12 to 0.5 of halfLength plus a sideways drift of
			// (hash − 0.5)·halfWidth·0.25. Its width is 0.012 + halfWidth·0.005.
			Vec3 p1 = p0.add(axis.scale(len * halfLength)).add(side.scale((ElfariaVfxVertexHelper.hash(seed, 7900L + i) - 0.5) * halfWidth * 0.25));
			ElfariaVfxVertexHelper.ribbon(buffer, matrix, p0, p1, 0.012 + halfWidth * 0.005, 0.0, ElfariaVfxVertexHelper.scaleAlpha(SHINE, live * (0.22 + h * 0.58)));
		}
	}

	/**
	 * Tiles u, v ∈ [−1, 1] with 18 × 26 = 468 quads. The corner salts u·511 + v plus 0, 80, 160 or
	 * 240 give each corner separate jitter.
	 */
	public static void albisRectSheet(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 axis, Vec3 side, double halfLength, double halfWidth, double live, long seed, double yLift) {
		int uSteps = 18;
		int vSteps = 26;
		Vec3 c = center.add(0.0, yLift, 0.0);
		for (int u = 0; u < uSteps; u++) {
			double u0 = -1.0 + 2.0 * u / uSteps;
			double u1 = -1.0 + 2.0 * (u + 1) / uSteps;
			for (int v = 0; v < vSteps; v++) {
				double v0 = -1.0 + 2.0 * v / vSteps;
				double v1 = -1.0 + 2.0 * (v + 1) / vSteps;
				Vec3 p00 = sheetPoint(c, axis, side, halfLength, halfWidth, u0, v0, seed, u * 511L + v);
				Vec3 p01 = sheetPoint(c, axis, side, halfLength, halfWidth, u0, v1, seed, u * 511L + v + 80L);
				Vec3 p11 = sheetPoint(c, axis, side, halfLength, halfWidth, u1, v1, seed, u * 511L + v + 160L);
				Vec3 p10 = sheetPoint(c, axis, side, halfLength, halfWidth, u1, v0, seed, u * 511L + v + 240L);
				// The alpha factor is 1 − max(|u0|, |v0|)·0.12; for example, a cell starting at u0
				// = −1 gets 0.88.
				double edge = 1.0 - Math.max(Math.abs(u0), Math.abs(v0)) * 0.12;
				// ((u + v) & 3) == 0 picks SHEET_SOFT on every fourth diagonal of cells.
				ElfariaVfxVertexHelper.quad(buffer, matrix, p00, p01, p11, p10, ElfariaVfxVertexHelper.scaleAlpha(((u + v) & 3) == 0 ? SHEET_SOFT : SHEET, live * edge));
			}
		}
	}

	/**
	 * Builds four side triangles from a square base (corners at ±radius) up to the apex, with no
	 * bottom face. The base is lifted 0.020.
	 */
	public static void purePyramid(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, double height, double live) {
		Vec3 top = center.add(0.0, height, 0.0);
		Vec3 base = center.add(0.0, 0.020, 0.0);
		Vec3 p0 = base.add(radius, 0.0, radius);
		Vec3 p1 = base.add(-radius, 0.0, radius);
		Vec3 p2 = base.add(-radius, 0.0, -radius);
		Vec3 p3 = base.add(radius, 0.0, -radius);
		int color = ElfariaVfxVertexHelper.scaleAlpha(SHEET_SOFT, live * 0.72);
		ElfariaVfxVertexHelper.tri(buffer, matrix, p0, p1, top, color);
		ElfariaVfxVertexHelper.tri(buffer, matrix, p1, p2, top, color);
		ElfariaVfxVertexHelper.tri(buffer, matrix, p2, p3, top, color);
		ElfariaVfxVertexHelper.tri(buffer, matrix, p3, p0, top, color);
	}

	public static void pyramidEdges(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, double height, double live) {
		Vec3 top = center.add(0.0, height, 0.0);
		// This lift of 0.030, versus 0.020 in purePyramid, raises the edge lines slightly above
		// the faces.
		Vec3 base = center.add(0.0, 0.030, 0.0);
		Vec3[] p = new Vec3[] {
			base.add(radius, 0.0, radius), base.add(-radius, 0.0, radius), base.add(-radius, 0.0, -radius), base.add(radius, 0.0, -radius),
		};
		int color = ElfariaVfxVertexHelper.scaleAlpha(SHINE, live);
		for (int i = 0; i < 4; i++) {
			// (i + 1) & 3 wraps index 3 back to 0, closing the base square.
			ElfariaVfxVertexHelper.line(buffer, matrix, p[i], p[(i + 1) & 3], color);
			ElfariaVfxVertexHelper.line(buffer, matrix, p[i], top, color);
		}
	}

	/**
	 * Each side contributes two triangles from the base ring to a waist at 0.42·height with half
	 * the radius, plus a cap triangle from the waist to the tip. Corner radii are jittered as 0.88
	 * + hash·0.18.
	 */
	public static void prism(BufferBuilder buffer, Matrix4f matrix, Vec3 base, double height, double radius, int sides, double live, long seed) {
		// Skips near-degenerate spikes, such as a bloom spike whose height is scaled by an opening
		// factor near zero.
		if (height <= 0.01 || radius <= 0.01) return;
		Vec3 mid = base.add(0.0, height * 0.42, 0.0);
		Vec3 tip = base.add(0.0, height, 0.0);
		for (int i = 0; i < sides; i++) {
			double a0 = Math.PI * 2.0 * i / sides;
			double a1 = Math.PI * 2.0 * (i + 1) / sides;
			double r0 = radius * (0.88 + ElfariaVfxVertexHelper.hash(seed, i * 11L) * 0.18);
			double r1 = radius * (0.88 + ElfariaVfxVertexHelper.hash(seed, i * 17L) * 0.18);
			Vec3 p0 = base.add(Math.cos(a0) * r0, 0.0, Math.sin(a0) * r0);
			Vec3 p1 = base.add(Math.cos(a1) * r1, 0.0, Math.sin(a1) * r1);
			Vec3 m0 = mid.add(Math.cos(a0) * r0 * 0.50, 0.0, Math.sin(a0) * r0 * 0.50);
			Vec3 m1 = mid.add(Math.cos(a1) * r1 * 0.50, 0.0, Math.sin(a1) * r1 * 0.50);
			// Sides alternate between brighter and darker colours, and the lower band uses 0.86 of
			// live.
			int colorA = ElfariaVfxVertexHelper.scaleAlpha((i & 1) == 0 ? SHINE : SHEET_SOFT, live);
			int colorB = ElfariaVfxVertexHelper.scaleAlpha((i & 1) == 0 ? SHEET_SOFT : DEEP, live * 0.86);
			ElfariaVfxVertexHelper.tri(buffer, matrix, p0, p1, m1, colorB);
			ElfariaVfxVertexHelper.tri(buffer, matrix, p0, m1, m0, colorB);
			ElfariaVfxVertexHelper.tri(buffer, matrix, m0, m1, tip, colorA);
		}
	}

	public static void starShard(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 dir, double length, double width, double live) {
		// A near-zero dir falls back to straight up. Crossing up with up gives zero, so the next
		// check then substitutes the x axis.
		Vec3 d = dir.lengthSqr() < 0.001 ? new Vec3(0.0, 1.0, 0.0) : dir.normalize();
		Vec3 side = d.cross(new Vec3(0.0, 1.0, 0.0));
		if (side.lengthSqr() < 0.001) side = new Vec3(1.0, 0.0, 0.0);
		side = side.normalize();
		// The diamond reaches length forward, 0.38·length backward and width to each side, in the
		// plane of dir and the horizontal perpendicular.
		Vec3 a = center.add(d.scale(length));
		Vec3 b = center.add(side.scale(width));
		Vec3 c = center.add(d.scale(-length * 0.38));
		Vec3 e = center.add(side.scale(-width));
		ElfariaVfxVertexHelper.quad(buffer, matrix, a, b, c, e, ElfariaVfxVertexHelper.scaleAlpha(SHINE, live));
	}

	public static void groundSheet(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 axis, Vec3 side, double halfLength, double halfWidth, double live, long seed, double yLift) {
		albisRectSheet(buffer, matrix, center, axis, side, halfLength, halfWidth, live, seed, yLift);
	}

	public static void roundSheet(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, double live, long seed, double yLift) {
		albisDisc(buffer, matrix, center, radius, live, seed, yLift);
	}

	public static void sheetLines(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 axis, Vec3 side, double halfLength, double halfWidth, double live, long seed, double yLift) {
		albisSheen(buffer, matrix, center, axis, side, halfLength, halfWidth, live, seed, yLift);
	}

	public static void roundLines(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, double live, long seed, double yLift) {
		albisDiscLines(buffer, matrix, center, radius, live, seed, yLift);
	}

	/**
	 * Offsets a grid point by n = hash − 0.5, scaled by 0.13 beyond |0.96| and by 0.018 inside,
	 * then by 0.12. At these step counts only the grid lines at exactly ±1 exceed 0.96, so only
	 * the outer rim gets the larger ±0.0078 offset. Vertical jitter is n·0.010.
	 */
	private static Vec3 sheetPoint(Vec3 c, Vec3 axis, Vec3 side, double halfLength, double halfWidth, double u, double v, long seed, long salt) {
		double n = ElfariaVfxVertexHelper.hash(seed, salt) - 0.5;
		double edge = (Math.abs(u) > 0.96 || Math.abs(v) > 0.96) ? n * 0.13 : n * 0.018;
		return c.add(axis.scale((u + edge * 0.12) * halfLength))
			.add(side.scale((v + edge * 0.12) * halfWidth))
			.add(0.0, n * 0.010, 0.0);
	}

	/**
	 * The radius factor is 0.97 plus a nine-lobe sine of amplitude 0.025 with a hashed phase, plus
	 * (hash − 0.5)·0.020 of noise. Multiplying by f collapses f = 0 points onto the centre
	 * whatever the jitter, and the height is lift plus (hash − 0.5)·0.010.
	 */
	private static Vec3 radial(Vec3 c, double radius, double angle, double f, long seed, long salt, double lift) {
		double edge = 0.97 + Math.sin(angle * 9.0 + ElfariaVfxVertexHelper.hash(seed, salt) * 6.0) * 0.025 + (ElfariaVfxVertexHelper.hash(seed, salt + 900L) - 0.5) * 0.020;
		double r = radius * f * edge;
		return c.add(Math.cos(angle) * r, lift + (ElfariaVfxVertexHelper.hash(seed, salt + 1200L) - 0.5) * 0.010, Math.sin(angle) * r);
	}
}
