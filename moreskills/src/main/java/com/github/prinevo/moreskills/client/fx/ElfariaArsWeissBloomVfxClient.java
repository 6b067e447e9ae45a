/*
 * Runs short-lived ice-lotus bursts held in a static list. spawnBloom adds one with a 50-tick
 * life, tick ages every bloom and drops expired ones, and render draws all live blooms between
 * beginIce and endIce. Drawing happens in three buffer passes: quads for the disc sheet and 24
 * petals, triangles for 14 prism spikes, and lines for the ground strokes and 24 rays. Progress t
 * = (age + partialTicks) / life drives an opening scale and a fade, and every position is made
 * camera-relative with rel.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** 冰莲绽放特效：在中心展开冰面、花瓣、冰棱与放射线。 */
public final class ElfariaArsWeissBloomVfxClient {
	private static final List<Bloom> BLOOMS = new ArrayList<>();
	private static final int ICE = ElfariaVfxVertexHelper.rgba(88, 204, 246, 112);
	private static final int EDGE = ElfariaVfxVertexHelper.rgba(232, 255, 255, 210);

	private ElfariaArsWeissBloomVfxClient() {}

	public static void spawnBloom(Vec3 center, float radius, long seed) {
		BLOOMS.add(new Bloom(center, radius, 50, seed));
	}

	public static void tick() {
		// Age is incremented before the comparison, so the 50th tick removes a bloom and render
		// only sees ages 0 to 49.
		BLOOMS.removeIf(v -> ++v.age >= v.life);
	}

	public static void render(PoseStack poseStack, float partialTicks) {
		// Returning early also skips the beginIce and endIce pair.
		if (BLOOMS.isEmpty()) return;
		ElfariaVfxVertexHelper.beginIce();
		Vec3 cam = ElfariaVfxVertexHelper.camera();
		Matrix4f matrix = poseStack.last().pose();
		// Each pass is finished before the next is begun, because each buffer uses a different
		// primitive mode.
		BufferBuilder quads = ElfariaVfxVertexHelper.beginQuads();
		for (Bloom bloom : BLOOMS) renderBloom(quads, matrix, cam, bloom, partialTicks);
		ElfariaVfxVertexHelper.finish(quads);
		BufferBuilder tris = ElfariaVfxVertexHelper.beginTriangles();
		for (Bloom bloom : BLOOMS) renderBloomSpikes(tris, matrix, cam, bloom, partialTicks);
		ElfariaVfxVertexHelper.finish(tris);
		BufferBuilder lines = ElfariaVfxVertexHelper.beginLines();
		for (Bloom bloom : BLOOMS) renderLines(lines, matrix, cam, bloom, partialTicks);
		ElfariaVfxVertexHelper.finish(lines);
		ElfariaVfxVertexHelper.endIce();
	}

	private static void renderBloom(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Bloom bloom, float partialTicks) {
		double t = (bloom.age + partialTicks) / bloom.life;
		// open saturates once t ≥ 1/2.1, about 23.8 ticks. fade only starts dropping after t =
		// 0.68, which is 34 ticks.
		double open = ElfariaVfxVertexHelper.smooth(Math.min(1.0, t * 2.10));
		double fade = 1.0 - ElfariaVfxVertexHelper.smooth(Math.max(0.0, (t - 0.68) / 0.32));
		Vec3 c = ElfariaVfxVertexHelper.rel(bloom.center, cam).add(0.0, 0.080, 0.0);
		// The disc radius is 0.92·radius·open, drawn at 0.74 of fade.
		ElfariaAlbisIceSheetRenderer.roundSheet(buffer, matrix, c, bloom.radius * 0.92 * open, fade * 0.74, bloom.seed, 0.020);
		for (int i = 0; i < 24; i++) {
			double a = Math.PI * 2.0 * i / 24.0;
			double w = 0.10 + ElfariaVfxVertexHelper.hash(bloom.seed, i) * 0.060;
			Vec3 dir = new Vec3(Math.cos(a), 0.0, Math.sin(a));
			Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
			// Each petal starts at 0.18 of the radius, bends at 0.82 raised 0.24, and ends at 1.38
			// raised between 0.52 and 0.92. For example, with radius 4 fully open the tip sits
			// 5.52 out.
			Vec3 inner = c.add(dir.scale(bloom.radius * 0.18 * open));
			Vec3 mid = c.add(dir.scale(bloom.radius * 0.82 * open)).add(0.0, bloom.radius * 0.24 * open, 0.0);
			Vec3 tip = c.add(dir.scale(bloom.radius * 1.38 * open)).add(0.0, bloom.radius * (0.52 + ElfariaVfxVertexHelper.hash(bloom.seed, 100L + i) * 0.40) * open, 0.0);
			ElfariaVfxVertexHelper.quad(buffer, matrix, inner.add(side.scale(w)), mid.add(side.scale(w * 0.5)), tip, mid.add(side.scale(-w * 0.5)), ElfariaVfxVertexHelper.scaleAlpha(ICE, fade));
		}
	}

	private static void renderBloomSpikes(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Bloom bloom, float partialTicks) {
		double t = (bloom.age + partialTicks) / bloom.life;
		// Spikes use factor 2.0, so they are fully open at t = 0.5, which is 25 ticks.
		double open = ElfariaVfxVertexHelper.smooth(Math.min(1.0, t * 2.0));
		double fade = 1.0 - ElfariaVfxVertexHelper.smooth(Math.max(0.0, (t - 0.68) / 0.32));
		Vec3 c = ElfariaVfxVertexHelper.rel(bloom.center, cam);
		for (int i = 0; i < 14; i++) {
			double a = Math.PI * 2.0 * i / 14.0;
			Vec3 base = c.add(Math.cos(a) * bloom.radius * 0.55 * open, 0.040, Math.sin(a) * bloom.radius * 0.55 * open);
			// Spike height is (0.28 + hash·0.52)·radius·open on a base 0.045·radius wide with 5
			// sides, and each spike gets seed + i.
			ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, base, bloom.radius * (0.28 + ElfariaVfxVertexHelper.hash(bloom.seed, i) * 0.52) * open, bloom.radius * 0.045, 5, fade, bloom.seed + i);
		}
	}

	private static void renderLines(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Bloom bloom, float partialTicks) {
		double t = (bloom.age + partialTicks) / bloom.life;
		double open = ElfariaVfxVertexHelper.smooth(Math.min(1.0, t * 2.0));
		// Line alpha fades across the whole life, not just the final 32%.
		double fade = 1.0 - ElfariaVfxVertexHelper.smooth(t);
		Vec3 c = ElfariaVfxVertexHelper.rel(bloom.center, cam).add(0.0, 0.100, 0.0);
		ElfariaAlbisIceSheetRenderer.roundLines(buffer, matrix, c, bloom.radius * 1.25 * open, fade, bloom.seed, 0.045);
		for (int i = 0; i < 24; i++) {
			double a = Math.PI * 2.0 * i / 24.0;
			Vec3 tip = c.add(Math.cos(a) * bloom.radius * 1.38 * open, bloom.radius * 0.70 * open, Math.sin(a) * bloom.radius * 1.38 * open);
			// The rays reach the same horizontal 1.38·radius as the petal tips, but at a fixed
			// height of 0.70·radius.
			ElfariaVfxVertexHelper.line(buffer, matrix, c, tip, ElfariaVfxVertexHelper.scaleAlpha(EDGE, fade));
		}
	}

	/**
	 * Only age changes after construction; tick advances it.
	 */
	private static final class Bloom {
		private final Vec3 center;
		private final float radius;
		private final int life;
		private final long seed;
		private int age;

		private Bloom(Vec3 center, float radius, int life, long seed) {
			this.center = center;
			this.radius = radius;
			this.life = life;
			this.seed = seed;
		}
	}
}
