package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Shared vertex helpers of the Elfaria ice effects: render state, position-color buffers per
 * primitive type, shapes written camera-relative, and the seeded math the effects share. Colors
 * are packed ARGB ints from rgba(); shapes take camera-relative points from rel().
 */
public final class ElfariaVfxVertexHelper {
	private ElfariaVfxVertexHelper() {}

	/** Additive, double-sided, depth-tested but not depth-writing state; endIce() restores it. */
	public static void beginIce() {
		RenderSystem.enableBlend();
		// 770, 1, 1, 0: SRC_ALPHA, ONE for color and ONE, ZERO for alpha, so ice glows additively.
		RenderSystem.blendFuncSeparate(770, 1, 1, 0);
		RenderSystem.disableCull();
		RenderSystem.enableDepthTest();
		RenderSystem.depthMask(false);
	}

	public static void endIce() {
		RenderSystem.depthMask(true);
		RenderSystem.enableCull();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableBlend();
	}

	/** Camera position in world space; shapes are drawn relative to it. */
	public static Vec3 camera() {
		return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
	}

	/**
	 * Horizontal unit vector across the view toward a camera-relative point, as up x dir; a point
	 * straight above or below the camera falls back to +X.
	 */
	public static Vec3 cameraSide(Vec3 rel) {
		Vec3 side = new Vec3(0.0, 1.0, 0.0).cross(rel);
		return side.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
	}

	public static Vec3 rel(Vec3 world, Vec3 cam) {
		return world.subtract(cam);
	}

	public static BufferBuilder beginQuads() {
		return begin(VertexFormat.Mode.QUADS);
	}

	public static BufferBuilder beginTriangles() {
		return begin(VertexFormat.Mode.TRIANGLES);
	}

	public static BufferBuilder beginLines() {
		return begin(VertexFormat.Mode.DEBUG_LINES);
	}

	private static BufferBuilder begin(VertexFormat.Mode mode) {
		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		return Tesselator.getInstance().begin(mode, DefaultVertexFormat.POSITION_COLOR);
	}

	/** Draws what the buffer holds; an empty buffer builds null and is skipped. */
	public static void finish(BufferBuilder buffer) {
		MeshData mesh = buffer.build();
		if (mesh != null) BufferUploader.drawWithShader(mesh);
	}

	public static void line(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, int color) {
		vertex(buffer, matrix, a, color);
		vertex(buffer, matrix, b, color);
	}

	public static void tri(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, int color) {
		vertex(buffer, matrix, a, color);
		vertex(buffer, matrix, b, color);
		vertex(buffer, matrix, c, color);
	}

	public static void quad(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color) {
		vertex(buffer, matrix, a, color);
		vertex(buffer, matrix, b, color);
		vertex(buffer, matrix, c, color);
		vertex(buffer, matrix, d, color);
	}

	/**
	 * Camera-facing strip (a quad) from a to b, widthA wide at a and widthB at b; widthB 0 tapers
	 * it to a point. Strips shorter than 0.001 are skipped.
	 */
	public static void ribbon(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, double widthA, double widthB, int color) {
		Vec3 dir = b.subtract(a);
		if (dir.lengthSqr() < 1.0E-6) return;
		// Camera sits at the origin of relative space, so the midpoint is the view direction.
		Vec3 side = dir.cross(a.add(b).scale(0.5));
		if (side.lengthSqr() < 1.0E-9) side = dir.cross(new Vec3(0.0, 1.0, 0.0));
		if (side.lengthSqr() < 1.0E-9) side = new Vec3(1.0, 0.0, 0.0);
		side = side.normalize();
		Vec3 sa = side.scale(widthA * 0.5);
		Vec3 sb = side.scale(widthB * 0.5);
		quad(buffer, matrix, a.subtract(sa), a.add(sa), b.add(sb), b.subtract(sb), color);
	}

	/** Camera-facing diamond around a relative point, size from center to each tip. */
	public static void billboardDiamond(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double size, int color) {
		Vec3 view = center.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : center.normalize();
		Vec3 side = view.cross(new Vec3(0.0, 1.0, 0.0));
		if (side.lengthSqr() < 1.0E-6) side = new Vec3(1.0, 0.0, 0.0);
		side = side.normalize();
		Vec3 up = side.cross(view).normalize();
		quad(buffer, matrix, center.add(up.scale(size)), center.add(side.scale(size)),
			center.subtract(up.scale(size)), center.subtract(side.scale(size)), color);
	}

	private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 p, int color) {
		buffer.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z).setColor(color);
	}

	/** Packs 0-255 channels as ARGB; each channel is clamped. */
	public static int rgba(int r, int g, int b, int a) {
		return clamp255(a) << 24 | clamp255(r) << 16 | clamp255(g) << 8 | clamp255(b);
	}

	/** Same color with its alpha multiplied by factor, clamped to 0-255. E.g. alpha 200, 0.5 gives 100. */
	public static int scaleAlpha(int color, double factor) {
		int alpha = clamp255((int) Math.round((color >>> 24) * factor));
		return alpha << 24 | (color & 0xFFFFFF);
	}

	private static int clamp255(int v) {
		return Math.max(0, Math.min(255, v));
	}

	/** Smoothstep on a value clamped to [0, 1]: 0.5 stays 0.5, 0.25 gives 0.15625. */
	public static double smooth(double x) {
		x = Math.max(0.0, Math.min(1.0, x));
		return x * x * (3.0 - 2.0 * x);
	}

	/** Turns v about the Y axis by radians; y is kept. */
	public static Vec3 rotateY(Vec3 v, double radians) {
		double c = Math.cos(radians);
		double s = Math.sin(radians);
		return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
	}

	/**
	 * Deterministic value in [0, 1] from seed and salt, so seeded layouts stay the same every
	 * frame; only the low 24 bits of the mix are kept.
	 */
	public static double hash(long seed, long salt) {
		long v = seed ^ (salt * 341873128712L);
		v ^= v >>> 33;
		v *= -49064778989728563L;
		v ^= v >>> 33;
		v *= -4265267296055464877L;
		v ^= v >>> 33;
		return (v & 0xFFFFFFL) / (double) 0xFFFFFFL;
	}
}
