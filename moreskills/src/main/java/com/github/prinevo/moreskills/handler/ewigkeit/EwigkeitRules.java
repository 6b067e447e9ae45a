/*
 * Static formulas for the Ewigkeit skill: move-wheel cycling, spell cost and power, cast
 * convergence, penetration, rank thresholds, homing bolt steering and a barrage firing order. Each
 * method reads only its arguments. The exceptions are steer, which writes the new velocity into
 * the array it is given, and Leases, which keeps its own map of timed values.
 */
package com.github.prinevo.moreskills.handler.ewigkeit;

import java.util.HashMap;
import java.util.Map;

/** Pure Ewigkeit formulas: no Minecraft, Forge, or Tensura types enter this object. */
public final class EwigkeitRules {
	private EwigkeitRules() {}

	public static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/** Cycles a bounded wheel index; floorMod keeps reverse steps non-negative. */
	public static int cycle(int mode, int count, boolean reverse) {
		// A count below 1 is treated as 1, so floorMod never divides by zero. For example, mode 0
		// with count 5 and reverse gives 4.
		return Math.floorMod(mode + (reverse ? -1 : 1), Math.max(1, count));
	}

	/** Nine fixed moves come first (slot 8 only with mirror); each stored spell follows in its own slot. */
	public static int cycleMove(int mode, int storedSpells, boolean mirror, boolean reverse) {
		int count = 9 + Math.max(0, storedSpells);
		int next = cycle(mode, count, reverse);
		// Skipping slot 8 steps once more in the same direction. Going forward from 7 without
		// mirror lands on 9, or wraps to 0 when no spells are stored. Going back from 9 lands on
		// 7.
		return next == 8 && !mirror ? cycle(next, count, reverse) : next;
	}

	public static double spellCost(boolean archivist, boolean domain, boolean library,
												 boolean elemental, double study, double element, double surcharge) {
		// The factors multiply. The library surcharge is ignored inside a domain, which already
		// halves the cost. Example: archivist study 0.8, with domain, and elemental 1.5 give 0.8 *
		// 0.5 * 1.5 = 0.6.
		return (archivist ? study : 1.0)
				* (domain ? 0.5 : 1.0)
				* (library && !domain ? surcharge : 1.0)
				* (elemental ? element : 1.0);
	}

	public static double spellPower(double initial, double mastery, double maximum,
											boolean domain, double domainPower) {
		// Outside a domain, power rises linearly from initial at zero mastery to 1 at maximum.
		// Maximum is floored at 1, so a zero maximum cannot divide by zero. Example: initial 0.5
		// with mastery 50 of 100 gives 0.75.
		return domain ? domainPower
				: initial + (1.0 - initial) * clamp(mastery / Math.max(1.0, maximum), 0.0, 1.0);
	}

	/** True when every cast lies within the window before now. */
	public static boolean convergence(long now, long[] casts, int window) {
		// An empty array returns true. A negative timestamp, a future one, or one older than
		// window ticks returns false.
		for (long cast : casts) {
			if (cast < 0 || cast > now || now - cast > window) return false;
		}
		return true;
	}

	public static double penetration(double resistance, double fraction) {
		return -Math.max(0.0, resistance) * clamp(fraction, 0.0, 1.0);
	}

	/** Reciprocal multiplier: larger the smaller the perceived fraction, bounded by cap. */
	public static double reveal(double perceivedFraction, double cap) {
		// The fraction is floored at 0.05, so the reciprocal never exceeds 20 before the cap. A
		// fraction of 0.25 gives 4, and any fraction above 1 gives 1.
		return clamp(1.0 / Math.max(0.05, perceivedFraction), 1.0, cap);
	}

	public static int rank(double ep) {
		// Ranks rise by one per power of ten of EP: 5000 gives 3. NaN falls through to 1, since
		// every comparison with it is false.
		if (ep >= 1.0e8) return 8;
		if (ep >= 1.0e7) return 7;
		if (ep >= 1.0e6) return 6;
		if (ep >= 1.0e5) return 5;
		if (ep >= 1.0e4) return 4;
		if (ep >= 1.0e3) return 3;
		if (ep >= 1.0e2) return 2;
		return 1;
	}

	/** Bolt motion is a bounded homing curve. */
	public static double boltSpeed(int age) {
		// Speed grows by 0.085 per tick of age and reaches the 3.4 cap at age 28.
		return Math.min(3.4, 1.1 + age * 0.085);
	}

	public static double boltTurn(int age) {
		return Math.min(1.0, 0.07 + age * 0.03);
	}

	/**
	 * Rewrites vel in place. The current heading is blended toward the aim point by boltTurn,
	 * renormalized, then scaled to boltSpeed. vel and a non-null aim need at least three elements;
	 * a null aim keeps the heading.
	 */
	public static void steer(double[] vel, double px, double py, double pz,
							 double[] aim, int age) {
		double length = Math.sqrt(vel[0] * vel[0] + vel[1] * vel[1] + vel[2] * vel[2]);
		// A near-zero velocity has no heading, so the bolt starts straight up.
		double dx = length > 1.0e-9 ? vel[0] / length : 0.0;
		double dy = length > 1.0e-9 ? vel[1] / length : 1.0;
		double dz = length > 1.0e-9 ? vel[2] / length : 0.0;
		if (aim != null) {
			double ax = aim[0] - px, ay = aim[1] - py, az = aim[2] - pz;
			double al = Math.sqrt(ax * ax + ay * ay + az * az);
			if (al > 1.0e-6) {
				double t = boltTurn(age);
				dx = dx * (1.0 - t) + (ax / al) * t;
				dy = dy * (1.0 - t) + (ay / al) * t;
				dz = dz * (1.0 - t) + (az / al) * t;
				double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
				if (dl > 1.0e-9) {
					dx /= dl;
					dy /= dl;
					dz /= dl;
				}
			}
		}
		double speed = boltSpeed(age);
		vel[0] = dx * speed;
		vel[1] = dy * speed;
		vel[2] = dz * speed;
	}

	// Fixed firing order over seven slots; floorMod keeps any shot count in range.
	private static final int[] BARRAGE = {3, 1, 5, 0, 6, 2, 4};

	public static int barrageSlot(int shot) {
		// Shot -1 maps to index 6 and so to slot 4; shot 7 starts over at slot 3.
		return BARRAGE[Math.floorMod(shot, BARRAGE.length)];
	}

	/** Refunds can only restore what the owner actually paid. */
	public static double refund(double reserved, double remaining) {
		return Math.max(0.0, Math.min(reserved, remaining));
	}

	/** Timed values; the strongest unexpired one wins. */
	public static final class Leases {
		private final Map<Double, Long> values = new HashMap<>();

		public void add(double value, long until) {
			values.merge(value, until, Math::max);
		}

		public double strongest(long now) {
			// Prunes entries that expire at or before now, then returns the largest remaining
			// value, or 0 when none remain.
			values.entrySet().removeIf(e -> e.getValue() <= now);
			return values.keySet().stream().mapToDouble(Double::doubleValue).max().orElse(0.0);
		}

		public long expiresAt() {
			// Does not prune, so it counts entries that strongest has not yet removed. It returns
			// 0 when empty.
			return values.values().stream().mapToLong(Long::longValue).max().orElse(0L);
		}
	}

	public static final int BOLT_LIFE = 70;

	// Domain cutscene phase lengths, in ticks.
	public static final int DOMAIN_FILM_TICKS = 150;
	public static final int DOMAIN_SEAL_TICKS = 56;
	public static final int DOMAIN_REVEAL_TICKS = 86;
	public static final int DOMAIN_CLOSE_TICKS = 24;
}
