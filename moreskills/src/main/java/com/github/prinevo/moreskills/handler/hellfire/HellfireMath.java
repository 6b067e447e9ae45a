/*
 * Pure arithmetic for Hellfire drains, the execute check and the sentry hit test; HellfireLine
 * uses segmentDistanceSquared for each shot step.
 */
package com.github.prinevo.moreskills.handler.hellfire;

/** Pure Hellfire arithmetic, kept free of Minecraft types. */
public final class HellfireMath {
	/** Half the damage field's height, in blocks. */
	public static final float FIELD_HALF_HEIGHT = 20.0f;

	private HellfireMath() {}

	public static double fieldDrain(double base, double ramp, double cap, long activeTicks) {
		// Integer division steps the drain once per 200 ticks: base 0.1 with ramp 0.05 at 450
		// ticks gives 0.2.
		return Math.min(cap, base + Math.max(0L, activeTicks / 200L) * ramp);
	}

	/** Doubles the drain per prior use (at most 30 doublings), capped at 1. */
	public static double repeatDrain(double base, int priorUses) {
		// scalb multiplies by two to the power of the uses: base 0.01 after 3 uses gives 0.08.
		return Math.min(1.0, Math.scalb(base, Math.min(30, Math.max(0, priorUses))));
	}

	/** Non-finite values or a non-positive owner EP never execute. */
	public static boolean executes(double targetEP, double ownerEP, double scaling) {
		return Double.isFinite(targetEP) && Double.isFinite(ownerEP) && ownerEP > 0
				&& targetEP < ownerEP * scaling;
	}

	/** Squared distance from point p to the segment from a to b. */
	public static double segmentDistanceSquared(double px, double py, double pz, double ax,
										double ay, double az, double bx, double by, double bz) {
		double x = bx - ax, y = by - ay, z = bz - az;
		double denominator = x * x + y * y + z * z;
		// Closest point's parameter along the segment, clamped to [0, 1]; a degenerate segment uses a.
		double t = denominator < 1.0e-12 ? 0.0
				: Math.max(0.0, Math.min(1.0, ((px - ax) * x + (py - ay) * y + (pz - az) * z) / denominator));
		// Subtracts the clamped closest point from p, leaving the offset whose squared length is
		// returned.
		x = px - ax - x * t;
		y = py - ay - y * t;
		z = pz - az - z * t;
		return x * x + y * y + z * z;
	}
}
