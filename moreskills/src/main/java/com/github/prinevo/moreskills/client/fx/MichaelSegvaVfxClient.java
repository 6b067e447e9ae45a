/*
 * Client-side renderer for a spell effect that arrives as network payloads. play turns each
 * payload into a Segva entry in a shared list, or only clears marks. On each ClientTickEvent.Post,
 * tick ages every entry and drops those that have expired or whose target has died. At the
 * AFTER_PARTICLES stage, render draws every live entry into one additive-blended triangle buffer
 * through the Draw helpers. play calls init itself, so the listeners are in place before any entry
 * is ticked or drawn. Each effect follows its target entity while that entity is loaded and falls
 * back to the payload's position otherwise.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.net.msg.MichaelSegvaVfxPayload;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public final class MichaelSegvaVfxClient {
	/**
	 * Copy-on-write lets tick remove entries from inside its own for-each loop without a
	 * ConcurrentModificationException.
	 */
	private static final List<Segva> ACTIVE = new CopyOnWriteArrayList<>();

	/**
	 * Guards init so the tick and render listeners are registered at most once.
	 */
	private static boolean initialized;

	private MichaelSegvaVfxClient() {
	}

	public static void init() {
		if (initialized)
			return;
		initialized = true;
		NeoForge.EVENT_BUS.addListener(MichaelSegvaVfxClient::tick);
		NeoForge.EVENT_BUS.addListener(MichaelSegvaVfxClient::render);
	}

	public static void play(MichaelSegvaVfxPayload payload) {
		init();

		// Type 2 only clears existing marks on the target
		if (payload.vfxType() == 2) {
			ACTIVE.removeIf(effect -> effect.type == 0
					&& effect.targetId == payload.targetId());
			return;
		}

		// Type 0 replaces earlier marks on the same target, so a target carries at most one mark
		// set. Other types simply stack.
		if (payload.vfxType() == 0) {
			ACTIVE.removeIf(effect -> effect.type == 0
					&& effect.targetId == payload.targetId());
		}

		ACTIVE.add(new Segva(payload));
		// Caps the list at 48 by dropping the oldest entries first. For example, adding a 49th
		// entry removes index 0.
		while (ACTIVE.size() > 48) {
			ACTIVE.remove(0);
		}
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// Leaving a world empties the list, so no effect carries over into the next level.
		if (mc.level == null) {
			ACTIVE.clear();
			return;
		}

		for (Segva effect : ACTIVE) {
			effect.age++;
			// Age counts ticks. With life 40, the entry is removed on the tick its age reaches 41.
			// An unloaded target is not treated as gone.
			if (effect.age > effect.life || effect.targetGone(mc)) {
				ACTIVE.remove(effect);
			}
		}
	}

	private static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE.isEmpty())
			return;

		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null)
			return;

		Vec3 camera = Draw.camera();
		Matrix4f matrix = event.getPoseStack().last().pose();
		// The fraction of the current tick, used to interpolate entity positions and animation
		// time between ticks.
		float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		// begin changes render state. finish must always follow it to restore that state, even
		// when nothing was written.
		BufferBuilder buffer = Draw.begin();
		boolean wrote = false;

		for (Segva effect : ACTIVE) {
			// wrote records whether any vertex was added, so finish skips uploading an empty
			// buffer.
			wrote |= effect.render(mc, buffer, matrix, camera, partial);
		}
		Draw.finish(buffer, wrote);
	}

	/**
	 * One live effect: fixed values copied from its payload plus an age that tick advances.
	 */
	private static final class Segva {
		private final byte type;
		private final int targetId;
		/**
		 * Used when targetId is negative or the entity is not loaded on this client.
		 */
		private final Vec3 fallbackCenter;
		private final int marks;
		private final int life;
		private final long seed;
		private int age;

		private Segva(MichaelSegvaVfxPayload payload) {
			this.type = payload.vfxType();
			this.targetId = payload.targetId();
			this.fallbackCenter = new Vec3(payload.x2(), payload.y2(), payload.z2());
			// The mark count is clamped to 1 to 3, and life is at least one tick, so the fade math
			// and angle spacing never divide by zero.
			this.marks = Mth.clamp(payload.marks(), 1, 3);
			this.life = Math.max(1, payload.duration());
			this.seed = payload.seed();
		}

		/**
		 * Only a loaded entity that is no longer alive counts as gone. A missing entity keeps the
		 * effect at its fallback position.
		 */
		private boolean targetGone(Minecraft mc) {
			if (targetId < 0 || mc.level == null)
				return false;
			Entity target = mc.level.getEntity(targetId);
			return target != null && !target.isAlive();
		}

		private boolean render(Minecraft mc, BufferBuilder buffer, Matrix4f matrix, Vec3 camera, float partial) {
			// Subtracts the camera position, giving the camera-relative coordinates that the
			// event's pose matrix expects.
			Vec3 center = Draw.rel(resolveCenter(mc, partial), camera);
			// Type 0 draws orbiting marks. Any other stored type draws the lock, because type 2
			// never reaches the list.
			return type == 0
					? renderMarks(buffer, matrix, center, partial)
					: renderLock(buffer, matrix, center, partial);
		}

		private Vec3 resolveCenter(Minecraft mc, float partial) {
			if (mc.level == null || targetId < 0)
				return fallbackCenter;

			Entity target = mc.level.getEntity(targetId);
			if (target == null)
				return fallbackCenter;

			double x = Mth.lerp(partial, target.xo, target.getX());
			// Raises the center to 0.62 of the bounding-box height. For a 1.8-tall entity, that is
			// 1.116 above its feet.
			double y = Mth.lerp(partial, target.yo, target.getY()) + target.getBbHeight() * 0.62D;
			double z = Mth.lerp(partial, target.zo, target.getZ());
			return new Vec3(x, y, z);
		}

		private boolean renderMarks(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float partial) {
			float t = age + partial;
			// Fades in over the first 8 ticks and out over the last 14. For example, with life 40
			// at t=33, (40−33)/14 = 0.5, and smoothing 0.5 gives a fade of 0.5.
			float born = Draw.smooth(Math.min(1.0F, t / 8.0F));
			float fade = life - t < 14.0F ? Draw.smooth(Math.max(0.0F, (life - t) / 14.0F)) : 1.0F;
			float alpha = born * fade;
			float pulse = 0.88F + 0.12F * Mth.sin(t * 0.24F);
			// The orbit radius grows with the mark count: 0.80 for one mark and 0.96 for three.
			double radius = 0.72D + marks * 0.08D;
			boolean wrote = false;

			for (int i = 0; i < marks; i++) {
				// Spaces the marks 2π/marks apart, rotates them 0.075 rad per tick, and adds up to
				// 0.45 rad of jitter fixed by the seed.
				double angle = t * 0.075D + i * Mth.TWO_PI / marks + Draw.hash(seed, i * 97) * 0.45D;
				double y = Math.sin(t * 0.11D + i * 2.1D) * 0.18D;
				Vec3 position = center.add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
				float size = (0.115F + i * 0.006F) * pulse;
				// Each mark is a wide faint halo star, a bright core star and a smaller spark on
				// top.
				wrote |= Draw.star(buffer, matrix, position, size * 1.8F, 118, 72, 255, alpha * 0.16F);
				wrote |= Draw.star(buffer, matrix, position, size, 238, 102, 255, alpha);
				wrote |= Draw.spark(buffer, matrix, position, size * 0.72F, 102, 214, 255, alpha * 0.86F);
			}

			// Draws 6, 9 or 12 specks for one, two or three marks.
			int specks = 3 + marks * 3;
			for (int i = 0; i < specks; i++) {
				// One hash per speck sets its speed, distance, size and alpha. The hash depends
				// only on seed and index, so the layout stays the same from frame to frame.
				float hash = Draw.hash(seed, 5000 + i * 71);
				double angle = t * (0.035D + hash * 0.025D) + i * Mth.TWO_PI / specks;
				double distance = 0.38D + hash * 0.72D;
				double y = -0.34D + Draw.hash(seed, 7000 + i * 89) * 0.72D;
				Vec3 position = center.add(Math.cos(angle) * distance, y, Math.sin(angle) * distance);
				float size = 0.018F + hash * 0.025F;
				wrote |= Draw.spark(buffer, matrix, position, size, 160, 106, 255, alpha * (0.35F + hash * 0.35F));
			}
			return wrote;
		}

		private boolean renderLock(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float partial) {
			float t = age + partial;
			// The lock uses faster timings than the marks: it fades in over 6 ticks and out over
			// the last 16.
			float born = Draw.smooth(Math.min(1.0F, t / 6.0F));
			float fade = life - t < 16.0F ? Draw.smooth(Math.max(0.0F, (life - t) / 16.0F)) : 1.0F;
			float alpha = born * fade;
			float pulse = 0.82F + 0.18F * Mth.sin(t * 0.38F);
			boolean wrote = false;

			for (int i = 0; i < 3; i++) {
				// The negative time term spins the three lock stars the opposite way to the marks,
				// at a fixed radius of 1.05.
				double angle = -t * 0.11D + i * Mth.TWO_PI / 3.0D;
				Vec3 position = center.add(Math.cos(angle) * 1.05D, Math.sin(t * 0.09D + i) * 0.24D,
						Math.sin(angle) * 1.05D);
				float size = 0.15F * pulse;
				wrote |= Draw.star(buffer, matrix, position, size * 2.0F, 114, 70, 255, alpha * 0.18F);
				wrote |= Draw.star(buffer, matrix, position, size, 255, 92, 238, alpha);
			}

			for (int i = 0; i < 28; i++) {
				float h0 = Draw.hash(seed, 1000 + i * 31);
				float h1 = Draw.hash(seed, 2000 + i * 37);
				float h2 = Draw.hash(seed, 3000 + i * 41);
				double angle = t * (0.025D + h0 * 0.035D) + h1 * Mth.TWO_PI;
				double radius = 0.35D + h2 * 1.25D;
				double y = -0.55D + h0 * 1.1D;
				Vec3 position = center.add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
				float size = 0.018F + h1 * 0.04F;
				// Alternates spark colors: even indices get one red/green pair and odd indices the
				// other.
				int r = i % 2 == 0 ? 255 : 108;
				int g = i % 2 == 0 ? 80 : 206;
				wrote |= Draw.spark(buffer, matrix, position, size, r, g, 255, alpha * (0.42F + h2 * 0.45F));
			}
			return wrote;
		}
	}

	private static final class Draw {
		private static BufferBuilder begin() {
			// Additive blending brightens whatever is behind. The depth test hides the effect
			// behind terrain, while depth writes are off so the effect's own triangles don't block
			// one another. Culling is disabled so both faces show.
			RenderSystem.enableBlend();
			RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
					GlStateManager.DestFactor.ONE);
			RenderSystem.disableCull();
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.setShader(GameRenderer::getPositionColorShader);
			return Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
		}

		private static void finish(BufferBuilder buffer, boolean wrote) {
			if (wrote) {
				try {
					// A build failure is swallowed, and the state reset below still runs.
					BufferUploader.drawWithShader(buffer.buildOrThrow());
				} catch (IllegalStateException ignored) {
				}
			}
			RenderSystem.depthMask(true);
			RenderSystem.enableCull();
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableBlend();
		}

		private static Vec3 camera() {
			Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
			return camera.getPosition();
		}

		private static Vec3 rel(Vec3 position, Vec3 camera) {
			return position.subtract(camera);
		}

		/**
		 * Smoothstep 3v² − 2v³ on a clamped input. For example, 0.25 becomes 0.15625 and 0.5 stays
		 * 0.5.
		 */
		private static float smooth(float value) {
			value = Mth.clamp(value, 0.0F, 1.0F);
			return value * value * (3.0F - 2.0F * value);
		}

		/**
		 * Mixes seed and salt into a float in [0, 1) from the low 24 bits. The same inputs always
		 * give the same value.
		 */
		private static float hash(long seed, int salt) {
			long value = seed + (salt * 0x9E3779B97F4A7C15L);
			value ^= value >>> 30;
			value *= 0xBF58476D1CE4E5B9L;
			value ^= value >>> 27;
			value *= 0x94D049BB133111EBL;
			value ^= value >>> 31;
			return (value & 0xFFFFFFL) / 16777216.0F;
		}

		/**
		 * Eight triangles form a flattened double pyramid. Its tips sit at ±size on the X and Y
		 * axes, with 0.22·size side points and apexes at ±0.42·size on Z. When alpha is 0.001 or
		 * less, it writes nothing and returns false.
		 */
		private static boolean star(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float size, int r, int g,
				int b, float alpha) {
			if (alpha <= 0.001F)
				return false;
			Vec3 right = new Vec3(size, 0.0D, 0.0D);
			Vec3 up = new Vec3(0.0D, size, 0.0D);
			Vec3 forward = new Vec3(0.0D, 0.0D, size * 0.42D);
			tri(buffer, matrix, center.add(up), center.add(right.scale(0.22D)), center.add(forward), r, g, b, alpha);
			tri(buffer, matrix, center.add(right), center.add(up.scale(-0.22D)), center.add(forward), r, g, b, alpha);
			tri(buffer, matrix, center.add(up.scale(-1.0D)), center.add(right.scale(-0.22D)), center.add(forward), r,
					g, b, alpha);
			tri(buffer, matrix, center.add(right.scale(-1.0D)), center.add(up.scale(0.22D)), center.add(forward), r,
					g, b, alpha);
			tri(buffer, matrix, center.add(up), center.add(right.scale(-0.22D)), center.add(forward.scale(-1.0D)), r,
					g, b, alpha);
			tri(buffer, matrix, center.add(right.scale(-1.0D)), center.add(up.scale(-0.22D)),
					center.add(forward.scale(-1.0D)), r, g, b, alpha);
			tri(buffer, matrix, center.add(up.scale(-1.0D)), center.add(right.scale(0.22D)),
					center.add(forward.scale(-1.0D)), r, g, b, alpha);
			tri(buffer, matrix, center.add(right), center.add(up.scale(0.22D)), center.add(forward.scale(-1.0D)), r,
					g, b, alpha);
			return true;
		}

		/**
		 * Two triangles form a vertical diamond 0.84·size wide, with the lower half drawn at 82%
		 * alpha.
		 */
		private static boolean spark(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float size, int r, int g,
				int b, float alpha) {
			if (alpha <= 0.001F)
				return false;
			Vec3 up = new Vec3(0.0D, size, 0.0D);
			Vec3 right = new Vec3(size, 0.0D, 0.0D);
			tri(buffer, matrix, center.add(up), center.add(right.scale(0.42D)), center.add(right.scale(-0.42D)), r,
					g, b, alpha);
			tri(buffer, matrix, center.add(up.scale(-1.0D)), center.add(right.scale(-0.42D)),
					center.add(right.scale(0.42D)), r, g, b, alpha * 0.82F);
			return true;
		}

		private static void tri(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, int r, int g, int blue, float alpha) {
			// Alpha is scaled to 0–255 and clamped, so values above 1 saturate.
			int aa = Mth.clamp((int) (alpha * 255.0F), 0, 255);
			buffer.addVertex(matrix, (float) a.x, (float) a.y, (float) a.z).setColor(r, g, blue, aa);
			buffer.addVertex(matrix, (float) b.x, (float) b.y, (float) b.z).setColor(r, g, blue, aa);
			buffer.addVertex(matrix, (float) c.x, (float) c.y, (float) c.z).setColor(r, g, blue, aa);
		}
	}
}
