/*
 * Draws ambient effects around the local player while the client is in the AVALON dimension and
 * the "avalon_dimension" VFX gate allows it. init registers two event listeners. tick scatters
 * dust, end-rod, firework and flash particles around the player each client tick. render draws
 * additive translucent rings and vertical beams at the AFTER_PARTICLES stage. Both listeners start
 * by calling active(), so leaving the dimension or closing the gate stops both at once. render
 * builds every quad through ring, beam and quad into one buffer and draws it with a single call.
 */
package com.github.prinevo.moreskills.client.fx.avalon;

import com.github.prinevo.moreskills.client.fx.ClientVfxGate;
import com.github.prinevo.moreskills.handler.avalon.AvalonKingdomHandler;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Persistent Avalon atmosphere: gold/white air, rings, hovering beams, drifting particles and occasional flashes. */
public final class AvalonDimensionVfxClient {
	/**
	 * Dust colour is red, green, blue in 0..1 followed by a particle scale; this gold is used
	 * whenever the loop index in tick is not a multiple of 4.
	 */
	private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.72F, 0.08F), 1.35F);
	/**
	 * Paler, slightly smaller dust used when the loop index in tick is a multiple of 4.
	 */
	private static final DustParticleOptions WHITE_GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.96F, 0.72F), 1.05F);
	/**
	 * Set by the first init call so the listeners are registered only once.
	 */
	private static boolean initialized;

	private AvalonDimensionVfxClient() {
	}

	/**
	 * Registering twice would make both listeners run twice per event, doubling the particles and
	 * drawing every quad twice.
	 */
	public static void init() {
		if (initialized) {
			return;
		}
		initialized = true;
		NeoForge.EVENT_BUS.addListener(AvalonDimensionVfxClient::tick);
		NeoForge.EVENT_BUS.addListener(AvalonDimensionVfxClient::render);
	}

	/**
	 * Shared guard for tick and render: false when the gate key is closed, when there is no level
	 * or player, or when the current dimension is not AvalonKingdomHandler.AVALON. Checking level
	 * and player here lets both callers dereference them without further null checks.
	 */
	private static boolean active() {
		Minecraft minecraft = Minecraft.getInstance();
		if (!ClientVfxGate.allowed("avalon_dimension")
				|| minecraft.level == null
				|| minecraft.player == null
				|| !minecraft.level.dimension().equals(AvalonKingdomHandler.AVALON)) {
			return false;
		}
		return true;
	}

	private static void tick(ClientTickEvent.Post event) {
		if (!active()) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		LocalPlayer player = minecraft.player;
		RandomSource random = level.random;

		// Alternates 10 and 5 particles per tick, 15 every two ticks. With 10, indices 0, 4 and 8
		// get WHITE_GOLD and the other seven GOLD, and indices 0, 3, 6 and 9 also add an END_ROD
		// at the same spot.
		int count = player.tickCount % 2 == 0 ? 10 : 5;
		for (int i = 0; i < count; i++) {
			double angle = random.nextDouble() * Mth.TWO_PI;
			// Horizontal distance is 3 to 45 blocks from the player in a random direction; height
			// runs from 2 below to 22 above the player's feet.
			double distance = 3.0 + random.nextDouble() * 42.0;
			double x = player.getX() + Math.cos(angle) * distance;
			double y = player.getY() - 2.0 + random.nextDouble() * 24.0;
			double z = player.getZ() + Math.sin(angle) * distance;
			// Only an upward velocity of 0.012 to 0.037 is given, so the dust rises slowly with no
			// sideways drift.
			level.addParticle(i % 4 == 0 ? WHITE_GOLD : GOLD, x, y, z,
					0.0, 0.012 + random.nextDouble() * 0.025, 0.0);
			if (i % 3 == 0) {
				level.addParticle(ParticleTypes.END_ROD, x, y, z, 0.0, 0.02, 0.0);
			}
		}

		// Every third tick four FIREWORK sparks spawn 12 to 66 blocks away and 12 to 48 blocks up,
		// moving down at 0.05.
		if (player.tickCount % 3 == 0) {
			for (int i = 0; i < 4; i++) {
				double angle = random.nextDouble() * Mth.TWO_PI;
				double distance = 12.0 + random.nextDouble() * 54.0;
				level.addParticle(ParticleTypes.FIREWORK,
						player.getX() + Math.cos(angle) * distance,
						player.getY() + 12.0 + random.nextDouble() * 36.0,
						player.getZ() + Math.sin(angle) * distance,
						0.0, -0.05, 0.0);
			}
		}
		// Every seventh tick a single FLASH appears 8 to 36 blocks away and 2 to 12 blocks above
		// the player.
		if (player.tickCount % 7 == 0) {
			double angle = random.nextDouble() * Mth.TWO_PI;
			double distance = 8.0 + random.nextDouble() * 28.0;
			level.addParticle(ParticleTypes.FLASH,
					player.getX() + Math.cos(angle) * distance,
					player.getY() + 2.0 + random.nextDouble() * 10.0,
					player.getZ() + Math.sin(angle) * distance,
					0.0, 0.0, 0.0);
		}
	}

	private static void render(RenderLevelStageEvent event) {
		// The event fires once per render stage; drawing only at AFTER_PARTICLES keeps the
		// geometry from being repeated at every stage.
		if (!active() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		Vec3 camera = event.getCamera().getPosition();
		// Game time plus the partial tick gives a continuous clock, so the sine-driven motion
		// moves smoothly between ticks instead of stepping once per tick.
		float time = minecraft.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
		PoseStack poseStack = event.getPoseStack();

		// Blend factors SRC_ALPHA and ONE add each quad's colour onto what is behind it, so
		// overlaps brighten. Depth writes are off so these translucent quads do not hide each
		// other or later geometry, and culling is off so each flat quad shows from both sides.
		RenderSystem.enableBlend();
		RenderSystem.disableCull();
		RenderSystem.depthMask(false);
		RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		poseStack.pushPose();
		// Vertices are computed in world coordinates; shifting by the negative camera position
		// makes them camera-relative for the pose matrix.
		poseStack.translate(-camera.x, -camera.y, -camera.z);
		Matrix4f matrix = poseStack.last().pose();
		BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

		// Everything is anchored 34 blocks above the camera, so the sky structure follows the
		// viewer rather than a fixed place.
		Vec3 center = camera.add(0.0, 34.0, 0.0);
		for (int ring = 0; ring < 7; ring++) {
			// Ring 0 has radius 34 swinging by up to 5, and ring 6 has 34 + 6 * 17 = 136. Each
			// ring sits ring * 4.5 blocks higher, bobbing by up to 3. Even rings use (255, 214,
			// 55), odd rings (255, 245, 180), and alpha climbs from 28 to 52.
			float radius = 34.0F + ring * 17.0F + Mth.sin(time * 0.018F + ring) * 5.0F;
			float y = ring * 4.5F + Mth.sin(time * 0.025F + ring * 0.7F) * 3.0F;
			ring(buffer, matrix, center.add(0.0, y, 0.0), radius, 0.35F + ring * 0.04F,
					255, ring % 2 == 0 ? 214 : 245, ring % 2 == 0 ? 55 : 180, 28 + ring * 4);
		}
		for (int i = 0; i < 18; i++) {
			// Eighteen beams start 20 degrees apart and turn slowly at 0.0025 radians per tick; i
			// % 6 picks a distance of 24, 36, up to 84 blocks.
			double a = i * Mth.TWO_PI / 18.0 + time * 0.0025;
			double distance = 24.0 + (i % 6) * 12.0;
			// Bases sit 38 below the centre, 4 blocks below the camera, and tops rise 96 blocks,
			// give or take 18.
			Vec3 base = center.add(Math.cos(a) * distance, -38.0, Math.sin(a) * distance);
			Vec3 top = base.add(0.0, 96.0 + Mth.sin(time * 0.02F + i) * 18.0, 0.0);
			beam(buffer, matrix, base, top, 0.25F + (i % 3) * 0.12F, 255, i % 2 == 0 ? 194 : 236, 45,
					24 + (i % 4) * 7);
		}
		// 7 * 96 ring segments plus 18 beams make 690 quads every frame, so the buffer is never
		// empty when buildOrThrow runs.
		BufferUploader.drawWithShader(buffer.buildOrThrow());
		poseStack.popPose();
		// Restores depth writes, culling, blending and the default blend function so later
		// rendering does not inherit the additive state.
		RenderSystem.depthMask(true);
		RenderSystem.enableCull();
		RenderSystem.disableBlend();
		RenderSystem.defaultBlendFunc();
	}

	/**
	 * Builds a flat horizontal band from 96 segments of 3.75 degrees, spanning radius - width to
	 * radius + width, so width is the half-thickness: width 0.35 gives a 0.7-block band. Vertices
	 * run outer0, outer1, inner1, inner0 around each segment so QUADS mode closes it as a proper
	 * quadrilateral.
	 */
	private static void ring(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float radius, float width,
			int r, int g, int b, int alpha) {
		for (int i = 0; i < 96; i++) {
			double a0 = i * Mth.TWO_PI / 96.0;
			double a1 = ((i + 1) * Mth.TWO_PI) / 96.0;
			Vec3 outer0 = center.add(Math.cos(a0) * (radius + width), 0.0, Math.sin(a0) * (radius + width));
			Vec3 outer1 = center.add(Math.cos(a1) * (radius + width), 0.0, Math.sin(a1) * (radius + width));
			Vec3 inner1 = center.add(Math.cos(a1) * (radius - width), 0.0, Math.sin(a1) * (radius - width));
			Vec3 inner0 = center.add(Math.cos(a0) * (radius - width), 0.0, Math.sin(a0) * (radius - width));
			quad(buffer, matrix, outer0, outer1, inner1, inner0, r, g, b, alpha);
		}
	}

	/**
	 * One flat quad from a to b, offset by (width, 0, width) on each side, so it stands in the
	 * vertical plane along the x = z diagonal; width 0.25 gives a horizontal span of about 0.71
	 * blocks.
	 */
	private static void beam(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, float width,
			int r, int g, int bl, int alpha) {
		Vec3 side = new Vec3(width, 0.0, width);
		quad(buffer, matrix, a.add(side), b.add(side), b.subtract(side), a.subtract(side), r, g, bl, alpha);
	}

	/**
	 * Writes the four corners in the given order, each transformed by matrix and given the same
	 * colour, so callers must pass them in order around the quad's edge.
	 */
	private static void quad(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
			int red, int green, int blue, int alpha) {
		buffer.addVertex(matrix, (float) a.x, (float) a.y, (float) a.z).setColor(red, green, blue, alpha);
		buffer.addVertex(matrix, (float) b.x, (float) b.y, (float) b.z).setColor(red, green, blue, alpha);
		buffer.addVertex(matrix, (float) c.x, (float) c.y, (float) c.z).setColor(red, green, blue, alpha);
		buffer.addVertex(matrix, (float) d.x, (float) d.y, (float) d.z).setColor(red, green, blue, alpha);
	}
}
