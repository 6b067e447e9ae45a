/*
 * Server-side particle choreography: static helpers compute points on circles, star curves,
 * helices, domes, spheres and straight lines, and emit them through ServerLevel.sendParticles. The
 * fallenDown and longinus patterns only combine these primitives with fixed sizes and counts.
 * fallenDownCharge takes a tick and turns it into phase angles, so each call draws one frame and
 * repeated calls animate the rotation. Moving primitives route every point through spawnMoving,
 * while base primitives send still particles. All of them read the five public static particle
 * fields when called, and GLYPH is added as an accent nearly everywhere, whatever type the caller
 * passes.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.ainz;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Dense particle choreography for Ainz's spellbook patterns.
 * Builds from many small shapes rather than one big circle.
 */
public final class AinzSpellEffects {

	/**
	 * Private constructor: the class only holds static helpers and is never instantiated.
	 */
	private AinzSpellEffects() {}

	// Configurable particle types (tune to taste)
	public static ParticleOptions RITUAL = ParticleTypes.SOUL_FIRE_FLAME;
	/**
	 * These fields are public and not final, so any code may reassign them. The primitives read
	 * them at call time, so a change affects every later frame.
	 */
	public static ParticleOptions GLYPH = ParticleTypes.ENCHANT;
	public static ParticleOptions BEAM = ParticleTypes.END_ROD;
	public static ParticleOptions IMPACT = ParticleTypes.CRIT;
	public static ParticleOptions NOVA = ParticleTypes.FLAME;

	/* ==================== Patterns ==================== */
	public static void fallenDownRitual(ServerLevel level, Vec3 center) {
		// One-shot composite; most radii are a base value times 4. For example, the ring stack
		// starts at radius 100 and shrinks 2.2 per layer, so its 14th layer sits at 100 - 13 * 2.2
		// = 71.4.
		multiRings(level, center, 25.0 * 4, 14, 366, RITUAL);
		starPolygon(level, center.add(0, 0.35, 0), 18.0 * 4, 11, 400, GLYPH);
		doubleHelix(level, center, 8.0, 58.0, 466, GLYPH);
		dome(level, center.add(0, 1.0, 0), 16.0 * 4, 366, RITUAL);
		shockRing(level, center.add(0, 0.2, 0), 18.0, 30.0 * 4, 173, IMPACT);
	}

	/**
	 * Draws one animation frame. t grows 0.10 per tick and tF grows 0.14 per tick, so at tick 100
	 * t = 10 and tF = 14. Every rotating part takes its phase from these timers.
	 */
	public static void fallenDownCharge(ServerLevel level, Vec3 c, long tick) {
		double t = tick * 0.10;
		double tF = tick * 0.14; // faster timer

		// Primary multi-layer orbit rings (clockwise / ccw)
		orbitRing(level, c.add(0, 0.05, 0), 30.0 * 4, 173, 0.34, 0.0, RITUAL, t * 1.2);
		orbitRing(level, c.add(0, 0.06, 0), 26.0 * 4, 166, 0.36, 0.0, GLYPH, -t * 1.35);
		orbitRing(level, c.add(0, 0.07, 0), 22.0 * 4, 160, 0.38, 0.0, GLYPH, t * 1.55);
		orbitRing(level, c.add(0, 0.08, 0), 18.0 * 4, 153, 0.40, 0.0, BEAM, -t * 1.75);

		// Orbiting rotating stars (multiple spikes)
		orbitStar(level, c.add(0, 0.10, 0), 24.0 * 4, 13, 173, 0.34, 0.0, GLYPH, t * 0.95);
		orbitStar(level, c.add(0, 0.12, 0), 19.5 * 4, 11, 166, 0.36, 0.0, GLYPH, -t * 1.05);
		orbitStar(level, c.add(0, 0.14, 0), 15.0 * 4, 9, 160, 0.38, 0.0, BEAM, t * 1.15);

		// --- Rotating sigil discs at multiple heights
		for (int i = 0; i < 12; i++) {
			// pct runs from 0 to 1 across the 12 discs (i = 11 gives 1.0). Height climbs from 7 to
			// 7 + 11 * 3.2 = 42.2 with a ±0.9 bob, and the base radius grows from 26 to 70 with a
			// ±1.6 wobble.
			double pct = (i / 11.0);
			double y = 7.0 + i * 3.2 + Math.sin(t * 0.85 + i * 0.55) * 0.9;
			double rBase = 26.0 + pct * 44.0 + Math.sin(t * 0.45 + i) * 1.6;
			double sp = 0.30 + pct * 0.16;
			// Alternating sign flips every phase inside movingSigilDisc, so neighbouring discs
			// turn in opposite directions.
			double dir = (i % 2 == 0) ? 1.0 : -1.0;
			movingSigilDisc(level, c.add(0, y, 0), rBase, sp, t, i, dir);
		}

		// --- Energy detonators (horizontal moving rings circling outward)
		for (int i = 0; i < 4; i++) {
			double y = 1.1 + i * 0.35;
			// Radii are 64, 71, 78 and 85. Each height gets two rings with opposite vertical drift
			// and opposite phase.
			double rr = 16 * 4 + i * 7;
			orbitRing(level, c.add(0, y, 0), rr, 106, 0.46, 0.02, BEAM, t * (2.2 + i * 0.25));
			orbitRing(level, c.add(0, y, 0), rr, 106, 0.46, -0.02, BEAM, -t * (2.0 + i * 0.25));
		}

		// --- Stacked moving rings at rising heights
		for (int i = 0; i < 10; i++) {
			double y = 3.0 + i * 2.2 + Math.sin(t + i) * 0.9;
			// The radius breathes between 35 and 49 around 42, each layer offset by its index.
			double r = 10.5 * 4 + Math.sin(t * 0.7 + i) * 7;
			orbitRing(level, c.add(0, y, 0), r, 86, 0.30, 0.00, (i % 2 == 0) ? GLYPH : RITUAL, t * (i % 2 == 0 ? 2.0 : -2.0));
		}

		// --- Dense layered orbiting rings (motion emphasized)
		for (int i = 0; i < 12; i++) {
			double y = 0.8 + i * 1.25 + Math.sin(t * 0.75 + i) * 0.15;
			// Spike count cycles through 7 to 11 via i % 5, and the radius widens by 0.8 per layer
			// from 22.
			orbitStar(level, c.add(0, y, 0), 5.5 * 4 + i * 0.8, 7 + (i % 5), 66, 0.26, 0.01, GLYPH, t * 2.2);
		}

		// --- Helix beams (two counter-rotating vertical lanes)
		helixMover(level, c, 16.0, 62.0, 106, 0.28, BEAM, t * 1.9);
		helixMover(level, c, 22.0, 58.0, 100, 0.26, RITUAL, -t * 1.7);
		helixMover(level, c, 28.0, 54.0, 93, 0.24, GLYPH, t * 1.5);

		// --- Sky beams converging (moving points)
		skyBeamsToCaster(level, c, 86.0, 18, 66, 1.5, tF);

		// --- Expanding energy wave ring (pulsing outward)
		double wave = 18.0 + (tick % 90); // expands
		// The wave radius is 18 + tick % 90, so it grows from 18 to 107 and then snaps back. The
		// lift cycles every 18 ticks. For tick 95: radius 23 and height offset 0.22 + 5 * 0.04 =
		// 0.42.
		orbitRing(level, c.add(0, 0.22 + (tick % 18) * 0.04, 0), wave, 60, 0.55, 0.0, IMPACT, t * 3.2);
		orbitRing(level, c.add(0, 0.26 + (tick % 18) * 0.04, 0), wave + 10, 60, 0.55, 0.0, NOVA, -t * 3.0);

		// --- Swirling vertical downpour (rotating columns of sparks)
		swirlRain(level, c.add(0, 56.0, 0), 46.0, 54, 1.25, tF);
	}

	/**
	 * One-shot burst: ground shockwaves and star locks, then shells and domes overhead, then 40
	 * converging beams.
	 */
	public static void fallenDownImpact(ServerLevel level, Vec3 casterPos) {
		// Impact ground shockwaves
		shockRing(level, casterPos.add(0, 0.2, 0), 24.0, 35.0 * 4, 226, IMPACT);
		shockRing(level, casterPos.add(0, 0.24, 0), 32.0, 40.0 * 4, 213, NOVA);
		multiRings(level, casterPos.add(0, 0.05, 0), 30.0 * 4, 18, 400, RITUAL);
		starPolygon(level, casterPos.add(0, 0.12, 0), 24.0 * 4, 13, 500, GLYPH);
		starPolygon(level, casterPos.add(0, 0.13, 0), 19.5 * 4, 11, 483, GLYPH);
		starPolygon(level, casterPos.add(0, 0.14, 0), 15.0 * 4, 9, 466, BEAM);

		// Falling sky: layered shells + beams
		sphereShell(level, casterPos.add(0, 12.0, 0), 16.0 * 4, 733, BEAM);
		dome(level, casterPos.add(0, 2.5, 0), 21.5 * 4, 533, RITUAL);
		domeInverted(level, casterPos.add(0, 2.5, 0), 20.5 * 4, 500, GLYPH);

		// Convergence beams
		for (int i = 0; i < 40; i++) {
			// Beam starts are spaced 9 degrees apart on a radius-120 circle 54 blocks up, and all
			// of them meet 1.8 above the caster.
			double ang = (2 * Math.PI) * (i / 40.0);
			Vec3 from = casterPos.add(Math.cos(ang) * 120.0, 54.0, Math.sin(ang) * 120.0);
			beam(level, from, casterPos.add(0, 1.8, 0), 106);
		}
	}

	/* ==================== Motion Primitives ==================== */
	/** Stacked glyph rings */
	public static void glyphRings(ServerLevel level, Vec3 center, double radius, int layers) {
		// Fixed 260 points per ring, always using the GLYPH type.
		multiRings(level, center, radius, layers, 260, GLYPH);
	}

	/**
	 * A count of 0 makes sendParticles treat vx, vy, vz as a direction scaled by speed. The next
	 * calls add still sparks so gaps between moving points stay filled.
	 */
	private static void spawnMoving(
		ServerLevel level,
		ParticleOptions p,
		double x,
		double y,
		double z,
		double vx,
		double vy,
		double vz,
		double speed
	) {
		// vx,vy,vz are the travel direction; with count==0 they act as the particle's velocity
		level.sendParticles(p, x, y, z, 0, vx, vy, vz, speed);
		// tiny spark to avoid “holes”
		level.sendParticles(p, x, y, z, 1, 0, 0, 0, 0);
		// Side sparks are offset only along x, whatever the direction of travel.
		level.sendParticles(p, x + 0.15, y, z, 1, 0, 0, 0, 0);
		level.sendParticles(p, x - 0.15, y, z, 1, 0, 0, 0, 0);
		// The extra GLYPH appears only when the truncated coordinate sum is even, so it turns on
		// and off across unit bands.
		if (((int) (x + z + y) & 1) == 0) level.sendParticles(GLYPH, x, y + 0.03, z, 1, 0, 0, 0, 0);
	}

	/** Rotating ring */
	public static void orbitRing(
		ServerLevel level,
		Vec3 center,
		double radius,
		int points,
		double tangentialSpeed,
		double yDrift,
		ParticleOptions p,
		double phase
	) {
		// The stride thins dense rings: below 120 points every index is drawn, while 173 points
		// gives step 2 and 87 samples. Angles still divide by points, so the samples cover the
		// full circle.
		int step = Math.max(1, points / 60);
		double bandA = 0.9; // band width for duplicates
		for (int i = 0; i < points; i += step) {
			// Callers pass time-scaled phases, so the whole ring turns between frames, and a
			// negative phase turns it the other way.
			double ang = phase + (2 * Math.PI) * (i / (double) points);
			double cs = Math.cos(ang), sn = Math.sin(ang);
			double px = center.x + cs * radius;
			double pz = center.z + sn * radius;

			// Tangential velocity (for motion)
			double vx = -sn * tangentialSpeed;
			double vz = cs * tangentialSpeed;

			// Each sample sends two moving points: this one, and a copy 0.9 further out, 0.05
			// higher and 2% faster.
			spawnMoving(level, p, px, center.y, pz, vx, yDrift, vz, 0.98);

			// Slight duplicate with radial spread (adds thickness)
			spawnMoving(
				level,
				p,
				center.x + cs * (radius + bandA),
				center.y + 0.05,
				center.z + sn * (radius + bandA),
				vx * 1.02,
				yDrift,
				vz * 1.02,
				0.96
			);
		}
	}

	/** Rotating star-shaped ring */
	public static void orbitStar(
		ServerLevel level,
		Vec3 center,
		double baseRadius,
		int spikes,
		int points,
		double tangentialSpeed,
		double yDrift,
		ParticleOptions p,
		double phase
	) {
		// With 0.55 + 0.45 * cos, the radius swings between 0.1 and 1.0 of baseRadius. For
		// baseRadius 96 and 13 spikes, tips reach 96 and valleys 9.6. The phase is inside the
		// cosine, so the lobes rotate too.
		int step = Math.max(1, points / 66);
		double bandA = 0.8;
		for (int i = 0; i < points; i += step) {
			double ang = phase + (2 * Math.PI) * (i / (double) points);
			double cs = Math.cos(ang), sn = Math.sin(ang);
			double r = baseRadius * (0.55 + 0.45 * Math.cos(spikes * ang));
			double px = center.x + cs * r;
			double pz = center.z + sn * r;
			double vx = -sn * tangentialSpeed;
			double vz = cs * tangentialSpeed;

			spawnMoving(level, p, px, center.y, pz, vx, yDrift, vz, 0.99);

			// outer echo
			spawnMoving(level, p, center.x + cs * (r + bandA), center.y + 0.05, center.z + sn * (r + bandA), vx * 1.03, yDrift, vz * 1.03, 0.96);
		}
	}

	/** Moving sigil disc: rotating multi-ring + stars + spokes */
	public static void movingSigilDisc(
		ServerLevel level,
		Vec3 center,
		double rBase,
		double tangentialSpeed,
		double t,
		int index,
		double dir
	) {
		// Three phases at different speeds, plus per-index speed and offset, keep the rings and
		// stars of different discs out of step. dir reverses them all.
		double ph0 = (t * (1.25 + index * 0.03)) * dir;
		double ph1 = (-(t * (1.55 + index * 0.02))) * dir + 0.45 * index;
		double ph2 = (t * (1.85 + index * 0.015)) * dir + 0.23 * index;

		// Vertical drift stays within ±0.008, just enough to make the disc shimmer.
		double yDriftA = 0.0 + Math.sin(t * 0.8 + index) * 0.008;
		double yDriftB = 0.0 + Math.cos(t * 0.7 + index) * 0.008;

		// Dense rotating rings + star (all moving so they look alive)
		orbitRing(level, center.add(0, 0.06, 0), rBase, 180, tangentialSpeed * 1.05, yDriftA, RITUAL, ph0);
		orbitRing(level, center.add(0, 0.04, 0), rBase * 0.90, 160, tangentialSpeed * 1.10, yDriftB, GLYPH, ph1);
		orbitRing(level, center.add(0, 0.10, 0), rBase * 0.70, 150, tangentialSpeed * 1.18, 0.0, GLYPH, ph2);
		orbitRing(level, center.add(0, 0.12, 0), rBase * 0.52, 140, tangentialSpeed * 1.24, 0.0, BEAM, -ph0);

		// Star spike counts vary by index, 11 to 14 and 7 to 9, so stacked discs do not look
		// identical.
		orbitStar(level, center.add(0, 0.16, 0), rBase * 0.78, 11 + (index % 4), 170, tangentialSpeed * 1.08, 0.0, GLYPH, -ph2);
		orbitStar(level, center.add(0, 0.20, 0), rBase * 0.56, 7 + (index % 3), 160, tangentialSpeed * 1.14, 0.0, BEAM, ph1);

		// A few orbiting radial spokes for a “krystal” feel
		orbitSpokes(level, center.add(0, 0.10, 0), rBase * 0.84, 8 + (index % 4), 18, tangentialSpeed * 0.20, 0.0, GLYPH, ph0 * 1.05);
	}

	/** Radial spokes that rotate (moving arcs) */
	public static void orbitSpokes(
		ServerLevel level,
		Vec3 center,
		double radius,
		int spokes,
		int pointsAlong,
		double tangentialSpeed,
		double yDrift,
		ParticleOptions p,
		double phase
	) {
		// With 18 points per spoke the step is 2, so j = 2, 4 … 18 gives 9 samples. Starting at
		// the step skips the centre, and <= reaches the rim exactly.
		int alongStep = Math.max(1, pointsAlong / 8);
		for (int s = 0; s < spokes; s++) {
			double baseAng = phase + (2 * Math.PI) * (s / (double) spokes);
			double cs = Math.cos(baseAng), sn = Math.sin(baseAng);
			double vxT = -sn * tangentialSpeed, vzT = cs * tangentialSpeed;
			for (int j = alongStep; j <= pointsAlong; j += alongStep) {
				double pct = j / (double) pointsAlong;
				// slight wobble so it feels alive
				double wob = 0.08 * Math.sin(phase * 0.8 + s * 0.6 + pct * 6.0);
				double rr = radius * pct;
				// The wobble shifts each point along the perpendicular (-sn, cs), up to 0.08
				// either side of the spoke line.
				double px = center.x + cs * rr + (-sn) * wob;
				double pz = center.z + sn * rr + (cs) * wob;
				// The speed factor rises from 0.4 near the centre to 1.0 at the tip, so outer
				// points move faster.
				double k = 0.4 + 0.6 * pct;
				spawnMoving(level, p, px, center.y, pz, vxT * k, yDrift, vzT * k, 0.96);
			}
		}
	}

	/** Vertical spiral helix of moving particles */
	public static void helixMover(
		ServerLevel level,
		Vec3 base,
		double radius,
		double height,
		int points,
		double speed,
		ParticleOptions p,
		double phase
	) {
		// The stride keeps roughly 86 or more samples: 106 points gives step 1, so every point is
		// drawn.
		int step = Math.max(1, points / 86);
		for (int i = 0; i < points; i += step) {
			double pct = i / (double) points;
			double y = base.y + height * pct;
			// pct * 14π makes 7 full turns over the helix height.
			double ang = phase + pct * Math.PI * 14.0; // swirl
			double cs = Math.cos(ang), sn = Math.sin(ang);
			double px = base.x + cs * radius;
			double pz = base.z + sn * radius;

			// Tangential motion with a slight upward drift, mirrored on the opposite side
			double vx = -sn * speed;
			double vz = cs * speed;
			spawnMoving(level, p, px, y, pz, vx, 0.03, vz, 0.98);
			// This point is reflected through the axis with reversed velocity, which forms the
			// second strand 180 degrees across.
			spawnMoving(level, p, base.x - (px - base.x), y, base.z - (pz - base.z), -vx, 0.03, -vz, 0.98);

			// Sparkle sheath
			double r2 = radius + 1.25;
			// The sheath runs 1.25 outside the strand, using GLYPH whatever p is.
			spawnMoving(level, GLYPH, base.x + cs * r2, y + 0.08, base.z + sn * r2, vx * 1.05, 0.03, vz * 1.05, 0.92);
		}
	}

	/** Converging sky beams (moving straight lines into center) */
	public static void skyBeamsToCaster(ServerLevel level, Vec3 casterPos, double radius, int beams, int steps, double jitter, double phase) {
		// beam sends still particles, so these beams appear to move only because phase rotates
		// their start points from frame to frame. The landing height varies by jitter * 0.06, so
		// 1.5 gives ±0.09.
		for (int i = 0; i < beams; i++) {
			double ang = phase + (2 * Math.PI) * (i / (double) beams);
			Vec3 from = new Vec3(casterPos.x + Math.cos(ang) * radius, casterPos.y + 44.0, casterPos.z + Math.sin(ang) * radius);
			Vec3 to = casterPos.add(0, 1.7 + Math.sin(phase + i) * jitter * 0.06, 0);
			beam(level, from, to, steps);
		}
	}

	/** Swirling columns of sparks raining down in spirals */
	public static void swirlRain(ServerLevel level, Vec3 topCenter, double radius, int drops, double fallSpeed, double phase) {
		for (int i = 0; i < drops; i++) {
			// Drops sit 0.32 rad apart along a spiral. The radius cycles every 24 drops from 0.3
			// toward 0.97 of radius, and height steps down one block per drop, repeating every 22.
			double ang = phase * 1.25 + i * 0.32;
			double r = radius * (0.3 + 0.7 * ((i % 24) / 24.0));
			double x = topCenter.x + Math.cos(ang) * r;
			double z = topCenter.z + Math.sin(ang) * r;
			// falling segment
			double y = topCenter.y - (i % 22);
			spawnMoving(level, BEAM, x, y, z, 0, -fallSpeed, 0, 0.98);
			// intermittent sparks
			if ((i & 0b11) == 0) level.sendParticles(GLYPH, x, y + 0.15, z, 1, 0, 0, 0, 0);
		}
	}

	/* ==================== Base primitives ==================== */

	public static void multiRings(ServerLevel level, Vec3 center, double radius, int layers, int points, ParticleOptions p) {
		for (int i = 0; i < layers; i++) {
			// Layers shrink 2.2 per step but never below 1.0, and rise 0.18 each. Even layers also
			// get an inner GLYPH ring with at least 40 points.
			double r = Math.max(1.0, radius - i * 2.2);
			double y = center.y + i * 0.18;
			ring(level, new Vec3(center.x, y, center.z), r, points, p);
			if (i % 2 == 0) ring(level, new Vec3(center.x, y + 0.09, center.z), Math.max(1.0, r - 1.1), Math.max(40, points / 3), GLYPH);
		}
	}

	public static void ring(ServerLevel level, Vec3 center, double radius, int points, ParticleOptions p) {
		// Still particles with count 1 and zero spread; 366 points gives step 5.
		int step = Math.max(1, points / 73);
		for (int i = 0; i < points; i += step) {
			double ang = (2 * Math.PI) * (i / (double) points);
			double x = center.x + Math.cos(ang) * radius;
			double z = center.z + Math.sin(ang) * radius;
			level.sendParticles(p, x, center.y, z, 1, 0, 0, 0, 0);
		}
	}

	public static void starPolygon(ServerLevel level, Vec3 center, double radius, int spikes, int points, ParticleOptions p) {
		// Uses the same star-radius formula as orbitStar, without motion. An accent point at 92%
		// of the radius is added on every fourth sampled index.
		int step = Math.max(1, points / 80);
		for (int i = 0; i < points; i += step) {
			double tt = (2 * Math.PI) * (i / (double) points);
			double r = radius * (0.55 + 0.45 * Math.cos(spikes * tt));
			double x = center.x + Math.cos(tt) * r;
			double z = center.z + Math.sin(tt) * r;
			level.sendParticles(p, x, center.y, z, 1, 0, 0, 0, 0);
			if (i % (step * 4) == 0) level.sendParticles(GLYPH, center.x + Math.cos(tt) * (r * 0.92), center.y + 0.1, center.z + Math.sin(tt) * (r * 0.92), 1, 0, 0, 0, 0);
		}
	}

	/**
	 * Straight linear interpolation from a to b, including both ends because of <=. 220 steps
	 * gives stride 2, with a GLYPH every sixth step.
	 */
	public static void beam(ServerLevel level, Vec3 a, Vec3 b, int steps) {
		Vec3 d = b.subtract(a);
		int step = Math.max(1, steps / 106);
		for (int i = 0; i <= steps; i += step) {
			double tt = i / (double) steps;
			Vec3 p = a.add(d.scale(tt));
			level.sendParticles(BEAM, p.x, p.y, p.z, 1, 0, 0, 0, 0);
			if (i % (step * 6) == 0) level.sendParticles(GLYPH, p.x, p.y, p.z, 1, 0, 0, 0, 0);
		}
	}

	public static void doubleHelix(ServerLevel level, Vec3 base, double radius, double height, int points, ParticleOptions p) {
		int step = Math.max(1, points / 120);
		for (int i = 0; i < points; i += step) {
			double pct = i / (double) points;
			double y = base.y + height * pct;
			// 10π over the full height gives 5 turns, and the second strand is offset by π.
			double tt = Math.PI * 10.0 * pct;
			double x1 = base.x + Math.cos(tt) * radius;
			double z1 = base.z + Math.sin(tt) * radius;
			double x2 = base.x + Math.cos(tt + Math.PI) * radius;
			double z2 = base.z + Math.sin(tt + Math.PI) * radius;
			level.sendParticles(p, x1, y, z1, 1, 0, 0, 0, 0);
			level.sendParticles(p, x2, y, z2, 1, 0, 0, 0, 0);
			if (i % (step * 5) == 0) {
				level.sendParticles(GLYPH, x1, y + 0.08, z1, 1, 0, 0, 0, 0);
				level.sendParticles(GLYPH, x2, y + 0.08, z2, 1, 0, 0, 0, 0);
			}
		}
	}

	/**
	 * theta and phi both advance with u, so this draws a single spiral from the top (y = center +
	 * radius) down to the rim in one turn. At u = 0.5, y is about center + 0.707 * radius.
	 */
	public static void dome(ServerLevel level, Vec3 center, double radius, int points, ParticleOptions p) {
		int step = Math.max(1, points / 173);
		for (int i = 0; i < points; i += step) {
			double u = i / (double) points;
			double theta = u * (2 * Math.PI);
			double phi = u * (Math.PI / 2);
			double x = center.x + radius * Math.cos(theta) * Math.sin(phi);
			double y = center.y + radius * Math.cos(phi);
			double z = center.z + radius * Math.sin(theta) * Math.sin(phi);
			level.sendParticles(p, x, y, z, 1, 0, 0, 0, 0);
			if (i % (step * 7) == 0) level.sendParticles(GLYPH, x, y, z, 1, 0, 0, 0, 0);
		}
	}

	public static void domeInverted(ServerLevel level, Vec3 center, double radius, int points, ParticleOptions p) {
		int step = Math.max(1, points / 173);
		for (int i = 0; i < points; i += step) {
			double u = i / (double) points;
			double theta = u * (2 * Math.PI);
			double phi = u * (Math.PI / 2);
			double x = center.x + radius * Math.cos(theta) * Math.sin(phi);
			// Same spiral as dome, but mirrored so it hangs below the center.
			double y = center.y - radius * Math.cos(phi);
			double z = center.z + radius * Math.sin(theta) * Math.sin(phi);
			level.sendParticles(p, x, y, z, 1, 0, 0, 0, 0);
			if (i % (step * 7) == 0) level.sendParticles(GLYPH, x, y, z, 1, 0, 0, 0, 0);
		}
	}

	/**
	 * Concentric rings from innerR to outerR, each lifted 0.01 * k. 226 rings gives step 3, and
	 * every ninth sampled ring gets an inner GLYPH ring.
	 */
	public static void shockRing(ServerLevel level, Vec3 center, double innerR, double outerR, int rings, ParticleOptions p) {
		int step = Math.max(1, rings / 73);
		for (int k = 0; k < rings; k += step) {
			double r = innerR + (outerR - innerR) * (k / (double) rings);
			ring(level, center.add(0, k * 0.01, 0), r, 173, p);
			if (k % (step * 9) == 0) ring(level, center.add(0, k * 0.01 + 0.12, 0), Math.max(1.0, r - 1.4), 120, GLYPH);
		}
	}

	/**
	 * v runs from 1 to -1 and phi = acos(v), so samples are evenly spaced in height while tt makes
	 * one turn: a single pole-to-pole spiral. 733 points gives step 3.
	 */
	public static void sphereShell(ServerLevel level, Vec3 center, double radius, int points, ParticleOptions p) {
		int step = Math.max(1, points / 244);
		for (int i = 0; i < points; i += step) {
			double tt = (2 * Math.PI) * (i / (double) points);
			double v = 1 - 2 * (i / (double) points);
			double phi = Math.acos(v);
			double x = center.x + radius * Math.sin(phi) * Math.cos(tt);
			double y = center.y + radius * Math.cos(phi);
			double z = center.z + radius * Math.sin(phi) * Math.sin(tt);
			level.sendParticles(p, x, y, z, 1, 0, 0, 0, 0);
			if (i % (step * 8) == 0) level.sendParticles(GLYPH, x, y, z, 1, 0, 0, 0, 0);
		}
	}

	/**
	 * A smaller version of the ritual layout built from the same base primitives, without time
	 * input.
	 */
	public static void longinusOpen(ServerLevel level, Vec3 casterPos) {
		Vec3 c = casterPos;
		// Opening pattern: sealing rings -> star lock -> ascending binder helix -> caster dome -> cinder ring
		multiRings(level, c.add(0, 0.05, 0), 9.0 * 4, 6, 260, RITUAL);
		starPolygon(level, c.add(0, 0.12, 0), 7.0 * 4, 9, 300, GLYPH);
		doubleHelix(level, c.add(0, 0.0, 0), 2.8, 24.0, 260, BEAM);
		dome(level, c.add(0, 1.4, 0), 4.0 * 4, 220, RITUAL);
		shockRing(level, c.add(0, 0.2, 0), 2.0, 4.5 * 4, 90, IMPACT);
	}

	/**
	 * Draws matching lock patterns at caster and target, joins them with a beam 1.2 above each,
	 * then adds helices, domes and shells at both ends.
	 */
	public static void longinusConfirm(ServerLevel level, Vec3 casterPos, Vec3 targetPos) {
		Vec3 a = casterPos;
		Vec3 b = targetPos;
		// Confirm locks on both points (double prism)
		multiRings(level, a.add(0, 0.05, 0), 7.5 * 4, 6, 260, RITUAL);
		starPolygon(level, a.add(0, 0.12, 0), 6.0 * 4, 9, 300, GLYPH);
		shockRing(level, a.add(0, 0.2, 0), 2.0, 5.5 * 4, 100, IMPACT); // Lock seated at caster
		multiRings(level, b.add(0, 0.05, 0), 7.5 * 4, 6, 260, RITUAL);
		starPolygon(level, b.add(0, 0.12, 0), 6.0 * 4, 9, 300, GLYPH);
		shockRing(level, b.add(0, 0.2, 0), 2.0, 5.5 * 4, 100, IMPACT);
		// Binding lance connecting locks
		beam(level, a.add(0, 1.2, 0), b.add(0, 1.2, 0), 220);
		// Opening spells at both ends
		doubleHelix(level, a.add(0, 0.0, 0), 2.2, 20.0, 240, BEAM);
		doubleHelix(level, b.add(0, 0.0, 0), 2.2, 20.0, 240, BEAM);
		dome(level, a.add(0, 1.2, 0), 3.5 * 4, 200, NOVA);
		dome(level, b.add(0, 1.2, 0), 3.5 * 4, 200, NOVA); // Expansion spells
		// Falling sky pressure above both points (double shell)
		sphereShell(level, a.add(0, 10.0, 0), 2.5 * 4, 260, GLYPH);
		sphereShell(level, b.add(0, 10.0, 0), 2.5 * 4, 260, GLYPH);
	}
}
