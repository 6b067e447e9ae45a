/*
 * Draws a large warm-coloured clock effect in world space above a boss. The effect has clock-face
 * rings, hour marks, two turning hands, a sphere of orbs that fly outward and then rewind, and a
 * burst at "midnight", which is age 260. add registers a clock under the boss id and replaces any
 * clock already stored for that boss. onClientTick ages each clock, fires scheduled
 * FeldwayAwakeningCameraShake calls and drops expired clocks, and render draws every active clock.
 * The static ACTIVE map and the static time counter are shared by all methods; time drives the
 * spin and pulse animation.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class ChronoJudgementClockClient {
	/**
	 * Keyed by boss entity id, so each boss has at most one clock. A ConcurrentHashMap lets the
	 * tick loop remove entries through its iterator while other code iterates the values.
	 */
	private static final Map<Integer, ActiveClock> ACTIVE = new ConcurrentHashMap<>();
	/**
	 * Phase timeline in client ticks: orbs start moving outward at 20 and reach their far point at
	 * MIDNIGHT (20 + 240 = 260). The rewind then runs 240 ticks to 500, and TOTAL_DURATION 520
	 * leaves 20 ticks after that.
	 */
	private static final int OUT_START = 20;
	private static final int OUT_DURATION = 240;
	private static final int MIDNIGHT = OUT_START + OUT_DURATION;
	private static final int REWIND_DURATION = 240;
	private static final int TOTAL_DURATION = 520;
	private static final int ORB_COUNT = 420;
	/**
	 * Global animation clock shared by every clock. It advances only per tick and is never reset,
	 * so spins and pulses step once per tick rather than per frame.
	 */
	private static float time;

	private ChronoJudgementClockClient() {
	}

	public static void add(int bossId, int targetId, double x, double y, double z, int duration, int seed) {
		// The duration is raised to at least 520 so the full out, midnight and rewind sequence
		// always plays: 300 becomes 520, while 600 stays 600. The given position is only the first
		// center; updateCenter replaces it while the boss is alive.
		ACTIVE.put(bossId, new ActiveClock(bossId, targetId, new Vec3(x, y, z), Math.max(TOTAL_DURATION, duration), seed));
		FeldwayAwakeningCameraShake.avatarPulse(3.8F, 56);
	}

	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		// Advanced before the level check, so time keeps running even with no world loaded.
		time += 0.16F;
		if (minecraft.level == null) {
			// With no level, every clock is dropped at once.
			ACTIVE.clear();
			return;
		}
		Iterator<ActiveClock> iterator = ACTIVE.values().iterator();
		while (iterator.hasNext()) {
			ActiveClock clock = iterator.next();
			clock.age++;
			// Four pulses spaced 60 ticks apart, all inside the outward phase (20 to 260).
			if (clock.age == 20 || clock.age == 80 || clock.age == 140 || clock.age == 200) {
				FeldwayAwakeningCameraShake.avatarPulse(1.45F, 16);
			}
			// OUT_START + REWIND_DURATION is 260, which equals MIDNIGHT only because OUT_DURATION
			// and REWIND_DURATION are both 240; changing one of them moves this impact away from
			// midnight.
			if (clock.age == OUT_START + REWIND_DURATION) {
				FeldwayAwakeningCameraShake.avatarImpact(13.0F, 48);
			}
			// Follow-up impacts at ages 308, 356, 404 and 452, all during the rewind.
			if (clock.age == OUT_START + REWIND_DURATION + 48 || clock.age == OUT_START + REWIND_DURATION + 96 || clock.age == OUT_START + REWIND_DURATION + 144 || clock.age == OUT_START + REWIND_DURATION + 192) {
				FeldwayAwakeningCameraShake.avatarImpact(3.8F, 18);
			}
			// The age is incremented before this check, so with duration 520 the clock is last
			// rendered at age 520 and removed on the tick that reaches 521.
			if (clock.age > clock.duration) {
				iterator.remove();
			}
		}
	}

	public static void render(RenderLevelStageEvent event) {
		// The event fires for many stages; drawing only after particles keeps the effect from
		// being drawn several times in one frame.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE.isEmpty()) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || minecraft.player == null) {
			return;
		}
		Camera camera = minecraft.gameRenderer.getMainCamera();
		Vec3 cam = camera.getPosition();
		PoseStack poseStack = event.getPoseStack();
		Matrix4f matrix = poseStack.last().pose();
		float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		RenderSystem.enableBlend();
		// 770 is GL_SRC_ALPHA and 1 is GL_ONE, which makes colour blending additive, so
		// overlapping beams brighten instead of covering each other.
		RenderSystem.blendFuncSeparate(770, 1, 1, 0);
		// Culling is off because the quads are built with arbitrary winding and must show from
		// both sides.
		RenderSystem.disableCull();
		RenderSystem.enableDepthTest();
		// The depth test stays on so terrain still hides the effect, but depth writes are off so
		// translucent quads do not hide one another.
		RenderSystem.depthMask(false);
		for (ActiveClock clock : ACTIVE.values()) {
			// The center is refreshed every frame before drawing, so the clock follows a moving
			// boss smoothly.
			updateCenter(minecraft, clock, partialTick);
			renderClock(matrix, cam, clock, partialTick);
		}
		// Restores the defaults changed above so later rendering is not left additive or
		// cull-free.
		RenderSystem.defaultBlendFunc();
		RenderSystem.depthMask(true);
		RenderSystem.enableCull();
		RenderSystem.disableBlend();
	}

	private static void updateCenter(Minecraft minecraft, ActiveClock clock, float partialTick) {
		if (minecraft.level == null) {
			return;
		}
		Entity boss = minecraft.level.getEntity(clock.bossId);
		// If the boss is gone or dead, the clock stays at its last known center, or at the spawn
		// coordinates if it was never updated.
		if (boss == null || !boss.isAlive()) {
			return;
		}
		double x = Mth.lerp(partialTick, boss.xOld, boss.getX());
		double y = Mth.lerp(partialTick, boss.yOld, boss.getY());
		double z = Mth.lerp(partialTick, boss.zOld, boss.getZ());
		// The clock floats 18 blocks above the top of the boss's bounding box.
		clock.center = new Vec3(x, y + boss.getBbHeight() + 18.0, z);
	}

	private static void renderClock(Matrix4f matrix, Vec3 cam, ActiveClock clock, float partialTick) {
		float age = clock.age + partialTick;
		// Fades in over the first 22 ticks and out over the last 28. With duration 520 at age 506:
		// (520 - 506) / 28 = 0.5, and smooth(0.5) = 0.5.
		float appear = smooth(Mth.clamp(age / 22.0F, 0.0F, 1.0F));
		float fade = smooth(Mth.clamp((clock.duration - age) / 28.0F, 0.0F, 1.0F));
		float alpha = appear * fade;

		renderClockFace(matrix, cam, clock, age, alpha);
		renderClockHands(matrix, cam, clock, age, alpha);
		renderTrueSphereOrbField(matrix, cam, clock, age, alpha);
		renderMidnightEffect(matrix, cam, clock, age, alpha);
	}

	private static void renderClockFace(Matrix4f matrix, Vec3 cam, ActiveClock clock, float age, float alpha) {
		BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
		boolean drew = false;
		Vec3 center = clock.center;
		Vec3 xAxis = new Vec3(1.0, 0.0, 0.0);
		Vec3 yAxis = new Vec3(0.0, 1.0, 0.0);
		Vec3 zAxis = new Vec3(0.0, 0.0, 1.0);
		float open = smooth(Mth.clamp(age / 38.0F, 0.0F, 1.0F));
		float pulse = 0.72F + 0.28F * Mth.sin(time * 5.0F);
		// A sine hump over ages 236 to 294 that peaks at 265 and briefly widens every ring by up
		// to 18 blocks around midnight.
		float midnightPulse = age >= MIDNIGHT - 24 && age <= MIDNIGHT + 34 ? Mth.sin(Mth.clamp((age - (MIDNIGHT - 24)) / 58.0F, 0.0F, 1.0F) * (float) Math.PI) : 0.0F;

		for (int i = 0; i < 7; i++) {
			// At full opening with no pulse, ring 0 has radius 24 + 12 = 36 and ring 6 has radius
			// 24 + 60 + 12 = 96.
			double radius = 24.0 + i * 10.0 + open * 12.0 + midnightPulse * 18.0;
			// Per-ring opacity falls from 0.42 for ring 0 to 0.168 for ring 6.
			float a = alpha * pulse * (0.42F - i * 0.042F);
			// One horizontal ring in the XZ plane, raised 0.08 per index, plus two smaller
			// vertical rings in the XY and ZY planes.
			drew |= addRing(buffer, matrix, cam, center.add(0.0, i * 0.08, 0.0), xAxis, zAxis, radius, 144, 0.20F, 1.0F, 0.90F, 0.42F, a);
			drew |= addRing(buffer, matrix, cam, center, xAxis, yAxis, radius * 0.68, 112, 0.075F, 1.0F, 1.0F, 0.86F, a * 0.62F);
			drew |= addRing(buffer, matrix, cam, center, zAxis, yAxis, radius * 0.68, 112, 0.075F, 1.0F, 1.0F, 0.86F, a * 0.62F);
		}

		for (int i = 0; i < 12; i++) {
			// Twelve hour marks starting at angle -π/2, so the first mark points toward negative
			// z. Marks 0, 3, 6 and 9 are drawn wider.
			double a = i / 12.0 * Math.PI * 2.0 - Math.PI / 2.0;
			Vec3 inner = center.add(Math.cos(a) * 43.0, 0.0, Math.sin(a) * 43.0);
			Vec3 outer = center.add(Math.cos(a) * 65.0, 0.0, Math.sin(a) * 65.0);
			drew |= addBeam(buffer, matrix, cam, inner, outer, i % 3 == 0 ? 0.88F : 0.38F, 1.0F, 0.88F, 0.36F, alpha * 0.78F);
			drew |= addBeam(buffer, matrix, cam, inner.add(0.0, 0.06, 0.0), outer.add(0.0, 0.06, 0.0), i % 3 == 0 ? 0.18F : 0.085F, 1.0F, 1.0F, 0.92F, alpha * 0.88F);
		}

		for (int i = 0; i < 160; i++) {
			// The seed offset of 991 gives these rays a different direction set from the orb
			// field.
			Vec3 dir = sphereDirection(i, 160, clock.seed + 991);
			float seed = hash(clock.seed * 0.021F + i * 8.17F);
			Vec3 start = center.add(dir.scale(16.0 + seed * 12.0));
			Vec3 end = center.add(dir.scale(54.0 + seed * 34.0));
			drew |= addBeam(buffer, matrix, cam, start, end, 0.055F, 1.0F, 0.78F, 0.18F, alpha * 0.18F);
		}

		if (drew) {
			BufferUploader.drawWithShader(buffer.buildOrThrow());
		}
	}

	private static void renderClockHands(Matrix4f matrix, Vec3 cam, ActiveClock clock, float age, float alpha) {
		BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
		boolean drew = false;
		Vec3 center = clock.center.add(0.0, 0.32, 0.0);
		// progress reaches 1 at MIDNIGHT, when the hour hand (2π) has made one turn and the minute
		// hand (8π) four. After that, both hands stay clamped at the starting angle.
		float progress = Mth.clamp(age / MIDNIGHT, 0.0F, 1.0F);
		// Snap hump over ages 248 to 276 that peaks at 262 and thickens the hands and the hub orb.
		float snap = age >= MIDNIGHT - 12 && age <= MIDNIGHT + 16 ? Mth.sin(Mth.clamp((age - (MIDNIGHT - 12)) / 28.0F, 0.0F, 1.0F) * (float) Math.PI) : 0.0F;
		double hourAngle = -Math.PI / 2.0 + progress * Math.PI * 2.0;
		double minuteAngle = -Math.PI / 2.0 + progress * Math.PI * 8.0;
		Vec3 hour = center.add(Math.cos(hourAngle) * 34.0, 0.0, Math.sin(hourAngle) * 34.0);
		Vec3 minute = center.add(Math.cos(minuteAngle) * 56.0, 0.0, Math.sin(minuteAngle) * 56.0);
		drew |= addBeam(buffer, matrix, cam, center, hour, 1.02F + snap * 0.85F, 1.0F, 0.78F, 0.18F, alpha * 0.88F);
		drew |= addBeam(buffer, matrix, cam, center, minute, 0.74F + snap * 0.58F, 1.0F, 0.92F, 0.46F, alpha * 0.84F);
		drew |= addTrueOrb(buffer, matrix, cam, center, 1.95 + snap * 2.1, 1.0F, 1.0F, 0.86F, alpha);
		if (drew) {
			BufferUploader.drawWithShader(buffer.buildOrThrow());
		}
	}

	private static void renderTrueSphereOrbField(Matrix4f matrix, Vec3 cam, ActiveClock clock, float age, float alpha) {
		// Orbs do not exist before age 16; birth then fades them in over ages 16 to 32.
		if (age < 16.0F) {
			return;
		}
		BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
		boolean drew = false;
		Vec3 center = clock.center;
		float birth = smooth(Mth.clamp((age - 16.0F) / 16.0F, 0.0F, 1.0F));
		// outward goes from 0 to 1 over ages 20 to 260, and rewind goes from 0 to 1 over ages 260
		// to 500.
		float outward = smooth(Mth.clamp((age - OUT_START) / (float) OUT_DURATION, 0.0F, 1.0F));
		float rewind = smooth(Mth.clamp((age - MIDNIGHT) / (float) REWIND_DURATION, 0.0F, 1.0F));
		boolean rewinding = age >= MIDNIGHT;

		for (int i = 0; i < ORB_COUNT; i++) {
			Vec3 dir = sphereDirection(i, ORB_COUNT, clock.seed);
			// dir is a unit vector and axisA is a unit vector perpendicular to it, so axisA and
			// axisB form a frame around dir in which the curve wobbles.
			Vec3 axisA = stablePerpendicular(dir);
			Vec3 axisB = dir.cross(axisA).normalize();
			float seedA = hash(clock.seed * 0.013F + i * 5.31F);
			float seedB = hash(clock.seed * 0.019F + i * 11.77F);
			float seedC = hash(clock.seed * 0.029F + i * 17.11F);
			float seedD = hash(clock.seed * 0.037F + i * 19.73F);
			// Because hash returns values in [0, 1), sockets lie 18 to 38 blocks out, far points
			// 92 to 247, and the wobble is 10 to 34.
			double socketRadius = 18.0 + seedA * 20.0;
			double endRadius = 92.0 + seedB * 155.0;
			double curl = 10.0 + seedC * 34.0;
			Vec3 socket = center.add(dir.scale(socketRadius));
			Vec3 far = center.add(dir.scale(endRadius));
			double waveA = Math.sin(time * 0.34 + i * 0.61);
			double waveB = Math.cos(time * 0.31 + i * 0.77);
			// The control points move over time, so each orb's path bends differently on every
			// tick while its two endpoints stay fixed.
			Vec3 apexOut = center.add(dir.scale((socketRadius + endRadius) * 0.52)).add(axisA.scale(waveA * curl)).add(axisB.scale(waveB * curl));
			Vec3 apexBack = center.add(dir.scale((socketRadius + endRadius) * 0.54)).add(axisA.scale(Math.cos(time * 0.42 + i * 0.67) * curl * 0.82)).add(axisB.scale(Math.sin(time * 0.39 + i * 0.91) * curl * 0.82));
			// A quadratic bezier returns its first point at t = 0 and its last point at t = 1. At
			// midnight, outward = 1 and rewind = 0 therefore both give far, so orbs switch legs
			// without jumping.
			Vec3 orbPos = rewinding ? bezier(far, apexBack, socket, rewind) : bezier(socket, apexOut, far, outward);
			float pulse = 0.68F + 0.32F * Mth.sin(time * 7.2F + i * 0.57F);
			float orbAlpha = alpha * birth * pulse;
			// Only once the orbs are almost home (rewind above 0.985) do they get an extra fade
			// over the last 24 ticks of the duration.
			if (rewinding && rewind > 0.985F) {
				orbAlpha *= smooth(Mth.clamp((clock.duration - age) / 24.0F, 0.0F, 1.0F));
			}
			double orbSize = 0.70 + seedC * 0.82 + seedD * 0.30;
			// Each trail runs from where the current leg began to the orb's current position.
			Vec3 trailStart = rewinding ? far : socket;
			drew |= addBeam(buffer, matrix, cam, trailStart, orbPos, 0.050F, 1.0F, 0.68F, 0.14F, orbAlpha * 0.20F);
			drew |= addBeam(buffer, matrix, cam, trailStart.add(axisA.scale(0.10)), orbPos.add(axisA.scale(0.10)), 0.020F, 1.0F, 1.0F, 0.86F, orbAlpha * 0.32F);
			drew |= addTrueOrb(buffer, matrix, cam, orbPos, orbSize, 1.0F, 0.82F, 0.22F, orbAlpha);
			// Only even-indexed orbs get a spinning mini ring, which is 210 of the 420.
			if ((i & 1) == 0) {
				drew |= addMiniRing(buffer, matrix, cam, orbPos, axisA, axisB, orbSize * 1.50, 16, 0.018F, 1.0F, 1.0F, 0.80F, orbAlpha * 0.22F);
			}
		}
		if (drew) {
			BufferUploader.drawWithShader(buffer.buildOrThrow());
		}
	}

	private static void renderMidnightEffect(Matrix4f matrix, Vec3 cam, ActiveClock clock, float age, float alpha) {
		// Drawn only between ages 242 and 356 around midnight.
		if (age < MIDNIGHT - 18 || age > MIDNIGHT + 96) {
			return;
		}
		BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
		boolean drew = false;
		Vec3 center = clock.center;
		float snap = age >= MIDNIGHT - 8 && age <= MIDNIGHT + 14 ? Mth.sin(Mth.clamp((age - (MIDNIGHT - 8)) / 22.0F, 0.0F, 1.0F) * (float) Math.PI) : 0.0F;
		// burst goes from 0 to 1 over ages 260 to 308. burstShape is a sine hump that is zero at
		// both ends, so before midnight the rings and rays are invisible and only the central orb
		// shows.
		float burst = Mth.clamp((age - MIDNIGHT) / 48.0F, 0.0F, 1.0F);
		float burstShape = Mth.sin(burst * (float) Math.PI);
		for (int i = 0; i < 10; i++) {
			// At full burst, ring 0 reaches 12 + 115 = 127 blocks.
			double radius = 12.0 + i * 13.0 + burst * 115.0;
			float a = alpha * burstShape * (0.42F - i * 0.033F);
			drew |= addRing(buffer, matrix, cam, center, new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 0.0, 1.0), radius, 132, 0.15F, 1.0F, 0.78F, 0.18F, a);
			drew |= addRing(buffer, matrix, cam, center, new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0), radius * 0.72, 104, 0.060F, 1.0F, 1.0F, 0.86F, a * 0.60F);
			drew |= addRing(buffer, matrix, cam, center, new Vec3(0.0, 0.0, 1.0), new Vec3(0.0, 1.0, 0.0), radius * 0.72, 104, 0.060F, 1.0F, 1.0F, 0.86F, a * 0.60F);
		}
		for (int i = 0; i < 220; i++) {
			Vec3 dir = sphereDirection(i, 220, clock.seed + 7777);
			float seed = hash(clock.seed * 0.067F + i * 2.1F);
			Vec3 start = center.add(dir.scale(4.0 + snap * 5.0));
			Vec3 end = center.add(dir.scale(42.0 + burst * 140.0 + seed * 42.0));
			drew |= addBeam(buffer, matrix, cam, start, end, 0.070F, 1.0F, 0.68F, 0.12F, alpha * burstShape * 0.32F);
		}
		drew |= addTrueOrb(buffer, matrix, cam, center, 3.4 + snap * 3.4 + burst * 2.3, 1.0F, 1.0F, 0.82F, alpha);
		if (drew) {
			BufferUploader.drawWithShader(buffer.buildOrThrow());
		}
	}

	/**
	 * Builds an orb from three layers of three axis-aligned diamonds, at 1.9, 1.18 and 1.0 times
	 * size, each pointing along two world axes. Outer layers are fainter and use less green and
	 * blue; three thin beams cross the middle. Returns whether anything was added.
	 */
	private static boolean addTrueOrb(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, double size, float r, float g, float b, float alpha) {
		if (alpha <= 0.001F || size <= 0.001) {
			return false;
		}
		boolean drew = false;
		Vec3 x = new Vec3(size, 0.0, 0.0);
		Vec3 y = new Vec3(0.0, size, 0.0);
		Vec3 z = new Vec3(0.0, 0.0, size);
		drew |= addDiamond(buffer, matrix, cam, center, x.scale(1.90), y.scale(1.90), r, g * 0.70F, b * 0.42F, alpha * 0.12F);
		drew |= addDiamond(buffer, matrix, cam, center, y.scale(1.90), z.scale(1.90), r, g * 0.70F, b * 0.42F, alpha * 0.12F);
		drew |= addDiamond(buffer, matrix, cam, center, z.scale(1.90), x.scale(1.90), r, g * 0.70F, b * 0.42F, alpha * 0.12F);
		drew |= addDiamond(buffer, matrix, cam, center, x.scale(1.18), y.scale(1.18), r, g * 0.84F, b * 0.58F, alpha * 0.28F);
		drew |= addDiamond(buffer, matrix, cam, center, y.scale(1.18), z.scale(1.18), r, g * 0.84F, b * 0.58F, alpha * 0.28F);
		drew |= addDiamond(buffer, matrix, cam, center, z.scale(1.18), x.scale(1.18), r, g * 0.84F, b * 0.58F, alpha * 0.28F);
		drew |= addDiamond(buffer, matrix, cam, center, x, y, r, g, b, alpha * 0.68F);
		drew |= addDiamond(buffer, matrix, cam, center, y, z, r, g, b, alpha * 0.68F);
		drew |= addDiamond(buffer, matrix, cam, center, z, x, r, g, b, alpha * 0.68F);
		drew |= addBeam(buffer, matrix, cam, center.subtract(x.scale(0.78)), center.add(x.scale(0.78)), 0.020F, 1.0F, 1.0F, 0.94F, alpha * 0.42F);
		drew |= addBeam(buffer, matrix, cam, center.subtract(y.scale(0.78)), center.add(y.scale(0.78)), 0.020F, 1.0F, 1.0F, 0.94F, alpha * 0.42F);
		drew |= addBeam(buffer, matrix, cam, center.subtract(z.scale(0.78)), center.add(z.scale(0.78)), 0.020F, 1.0F, 1.0F, 0.94F, alpha * 0.42F);
		return drew;
	}

	private static boolean addDiamond(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Vec3 axisA, Vec3 axisB, float r, float g, float b, float alpha) {
		if (alpha <= 0.001F) {
			return false;
		}
		// The quad's corners at the axisA ends get 0.38 of the alpha, which makes each diamond
		// brighter along axisB.
		Vec3 p0 = center.add(axisA);
		Vec3 p1 = center.add(axisB);
		Vec3 p2 = center.subtract(axisA);
		Vec3 p3 = center.subtract(axisB);
		addVertex(buffer, matrix, cam, p0, r, g, b, alpha * 0.38F);
		addVertex(buffer, matrix, cam, p1, r, g, b, alpha);
		addVertex(buffer, matrix, cam, p2, r, g, b, alpha * 0.38F);
		addVertex(buffer, matrix, cam, p3, r, g, b, alpha);
		return true;
	}

	private static boolean addRing(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Vec3 axisA, Vec3 axisB, double radius, int segments, float width, float r, float g, float b, float alpha) {
		if (alpha <= 0.001F || radius <= 0.001 || width <= 0.001F) {
			return false;
		}
		boolean drew = false;
		// The spin depends on time and on the radius, so rings of different size rotate out of
		// phase.
		double spin = time * 0.18 + radius * 0.015;
		for (int i = 0; i < segments; i++) {
			// Skips every ninth segment, and each drawn segment covers only 0.8 of its slot, so
			// rings look dashed. With 144 segments, 16 are skipped and 128 are drawn.
			if (i % 9 == 4) {
				continue;
			}
			double a0 = i / (double) segments * Math.PI * 2.0 + spin;
			double a1 = (i + 0.80) / segments * Math.PI * 2.0 + spin;
			Vec3 p0 = center.add(axisA.scale(Math.cos(a0) * radius)).add(axisB.scale(Math.sin(a0) * radius));
			Vec3 p1 = center.add(axisA.scale(Math.cos(a1) * radius)).add(axisB.scale(Math.sin(a1) * radius));
			drew |= addBeam(buffer, matrix, cam, p0, p1, width, r, g, b, alpha);
		}
		return drew;
	}

	private static boolean addMiniRing(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 center, Vec3 axisA, Vec3 axisB, double radius, int segments, float width, float r, float g, float b, float alpha) {
		if (alpha <= 0.001F || radius <= 0.001 || width <= 0.001F) {
			return false;
		}
		boolean drew = false;
		// Spins faster than addRing, has no skipped segments, and each arc covers 0.7 of its slot.
		double spin = time * 1.15 + radius;
		for (int i = 0; i < segments; i++) {
			double a0 = i / (double) segments * Math.PI * 2.0 + spin;
			double a1 = (i + 0.70) / segments * Math.PI * 2.0 + spin;
			Vec3 p0 = center.add(axisA.scale(Math.cos(a0) * radius)).add(axisB.scale(Math.sin(a0) * radius));
			Vec3 p1 = center.add(axisA.scale(Math.cos(a1) * radius)).add(axisB.scale(Math.sin(a1) * radius));
			drew |= addBeam(buffer, matrix, cam, p0, p1, width, r, g, b, alpha);
		}
		return drew;
	}

	private static boolean addBeam(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, float width, float r, float g, float blue, float alpha) {
		if (alpha <= 0.001F || width <= 0.001F) {
			return false;
		}
		Vec3 dir = b.subtract(a);
		// Rejects segments shorter than about 0.00063 blocks (the square root of 4e-7), because
		// normalizing a near-zero direction is unstable.
		if (dir.lengthSqr() < 0.0000004) {
			return false;
		}
		// Two crossed quads make the beam visible from more angles. The first is width wide on
		// each side; the second lies perpendicular to both the beam and the first, at 0.58 of that
		// width.
		Vec3 side = stablePerpendicular(dir.normalize()).scale(width);
		Vec3 side2 = dir.normalize().cross(side.normalize()).normalize().scale(width * 0.58);
		Vec3 p0 = a.subtract(side);
		Vec3 p1 = a.add(side);
		Vec3 p2 = b.add(side);
		Vec3 p3 = b.subtract(side);
		addVertex(buffer, matrix, cam, p0, r, g, blue, alpha);
		addVertex(buffer, matrix, cam, p1, r, g, blue, alpha);
		// The end at b is drawn dimmer than the start at a, so each beam fades along its length.
		addVertex(buffer, matrix, cam, p2, r, g, blue, alpha * 0.58F);
		addVertex(buffer, matrix, cam, p3, r, g, blue, alpha * 0.58F);

		Vec3 q0 = a.subtract(side2);
		Vec3 q1 = a.add(side2);
		Vec3 q2 = b.add(side2);
		Vec3 q3 = b.subtract(side2);
		addVertex(buffer, matrix, cam, q0, r, g, blue, alpha * 0.58F);
		addVertex(buffer, matrix, cam, q1, r, g, blue, alpha * 0.58F);
		addVertex(buffer, matrix, cam, q2, r, g, blue, alpha * 0.34F);
		addVertex(buffer, matrix, cam, q3, r, g, blue, alpha * 0.34F);
		return true;
	}

	private static void addVertex(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Vec3 p, float r, float g, float b, float a) {
		// Vertices are made relative to the camera before the pose matrix is applied, keeping the
		// float values small near the viewer.
		buffer.addVertex(matrix, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z)).setColor(r, g, b, a);
	}

	/**
	 * Quadratic bezier by repeated linear interpolation (de Casteljau).
	 */
	private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, float t) {
		Vec3 ab = lerp(a, b, t);
		Vec3 bc = lerp(b, c, t);
		return lerp(ab, bc, t);
	}

	private static Vec3 lerp(Vec3 a, Vec3 b, float t) {
		return new Vec3(Mth.lerp(t, a.x, b.x), Mth.lerp(t, a.y, b.y), Mth.lerp(t, a.z, b.z));
	}

	private static Vec3 stablePerpendicular(Vec3 dir) {
		// Crosses dir with a base vector that is not close to parallel with it: world up unless
		// dir is steep (|y| >= 0.82), in which case it uses x. Z is the fallback if the cross
		// product is still near zero.
		Vec3 base = Math.abs(dir.y) < 0.82 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
		Vec3 side = dir.cross(base);
		if (side.lengthSqr() < 0.001) {
			side = new Vec3(0.0, 0.0, 1.0);
		}
		return side.normalize();
	}

	/**
	 * Heights are spaced evenly from near 1 down to near -1. For example, index 0 of 420 gets y =
	 * 1 - 1/420. The azimuth steps by the golden angle plus a per-index hash offset of up to a
	 * full turn, then a small tilt of up to ±0.09 is added and the result is renormalized.
	 */
	private static Vec3 sphereDirection(int index, int count, int seed) {
		double fi = index + 0.5;
		double y = 1.0 - (2.0 * fi / Math.max(1.0, count));
		double radius = Math.sqrt(Math.max(0.0, 1.0 - y * y));
		double theta = index * 2.39996322972865332 + hash(seed * 0.017F + index * 0.733F) * Math.PI * 2.0;
		Vec3 dir = new Vec3(Math.cos(theta) * radius, y, Math.sin(theta) * radius);
		double tiltA = (hash(seed * 0.031F + index * 1.73F) - 0.5) * 0.18;
		double tiltB = (hash(seed * 0.047F + index * 2.91F) - 0.5) * 0.18;
		dir = dir.add(tiltA, tiltB, -tiltA * 0.65);
		if (dir.lengthSqr() < 0.001) {
			return new Vec3(1.0, 0.0, 0.0);
		}
		return dir.normalize();
	}

	/**
	 * Smoothstep 3v² - 2v³, which maps 0, 0.5 and 1 to themselves. Callers clamp the input to [0,
	 * 1] first.
	 */
	private static float smooth(float value) {
		return value * value * (3.0F - 2.0F * value);
	}

	/**
	 * Deterministic pseudo-random value in [0, 1) built from a sine. The same seed and index
	 * always give the same layout, frame after frame.
	 */
	private static float hash(float value) {
		return Mth.frac(Mth.sin(value * 12.9898F) * 43758.5453F);
	}

	/**
	 * Per-boss clock state: render overwrites center through updateCenter each frame, and
	 * onClientTick advances age each tick.
	 */
	private static final class ActiveClock {
		private final int bossId;
		private final int targetId;
		private final int duration;
		private final int seed;
		private Vec3 center;
		/**
		 * Counted in whole client ticks from 0; render adds the partial tick for smooth motion.
		 */
		private int age;

		private ActiveClock(int bossId, int targetId, Vec3 center, int duration, int seed) {
			this.bossId = bossId;
			this.targetId = targetId;
			this.center = center;
			this.duration = duration;
			this.seed = seed;
		}
	}
}
