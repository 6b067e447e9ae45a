/*
 * Registers two cooperative render-graph features. The first runs after entities and draws
 * instances of a crystal model mesh for the charge and strike snapshots. The second runs after
 * opaque terrain and draws one fullscreen freeze pass over the scene. Registration happens once
 * through init, and a failure is caught and leaves that registration null. Each pass stamps a
 * wall-clock time only when it actually draws. beginDebugCycle resets those stamps and the
 * one-shot log flags, and the two fallback checks compare the stamps with the current time to tell
 * callers when a pass has gone quiet. Nothing in this class closes the registrations.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.CosmicRender;
import com.github.prinevo.cosmicentropy.api.render.PipelineState;
import com.github.prinevo.cosmicentropy.api.render.RenderContext;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;

import java.util.Map;

import net.minecraft.client.Minecraft;

public final class ElfariaStellasNateaEntropyFeature {
	private static final String ROOT = "tensuramoreskills:elfaria_stellas_natea";
	private static final String SH = "tensuramoreskills:shaders/elfaria/";

	private static final String CRYSTAL = ROOT + "/crystal";

	private static final String WORLD_PROGRAM = ROOT + "/world_program";

	private static final String SURFACE_PROGRAM = ROOT + "/surface_program";

	private static CosmicRender.Registration worldRegistration;
	private static CosmicRender.Registration surfaceRegistration;
	private static boolean initialized;

	/**
	 * Written by the pass callbacks and read by the fallback checks; volatile makes each write
	 * visible to any thread that reads it.
	 */
	private static volatile long worldPassMs;
	private static volatile long surfacePassMs;
	private static volatile long cycleStartMs;
	/**
	 * One-shot log guards so each message is logged at most once per debug cycle; beginDebugCycle
	 * clears them.
	 */
	private static boolean worldDebugged;
	private static boolean surfaceDebugged;
	private static boolean worldFallbackDebugged;
	private static boolean surfaceFallbackDebugged;

	private ElfariaStellasNateaEntropyFeature() {}

	public static synchronized void init() {
		if (initialized) return;
		initialized = true;

		registerWorld();

		registerSurface();
	}

	/**
	 * Only delegates to init, so after the first call it does nothing.
	 */
	public static synchronized void activate() {
		init();
	}

	public static synchronized void deactivate() {

	}

	/**
	 * Zeroing the pass stamps means each pass counts as missing until it draws again in the new
	 * cycle.
	 */
	public static void beginDebugCycle() {
		cycleStartMs = System.currentTimeMillis();
		worldPassMs = 0L;
		surfacePassMs = 0L;
		worldDebugged = false;
		surfaceDebugged = false;
		worldFallbackDebugged = false;
		surfaceFallbackDebugged = false;
	}

	/**
	 * Trace: a failed registration always needs the fallback. Before any cycle, or within 900 ms
	 * of its start, it never does. After that, it does if the pass has not drawn this cycle or
	 * last drew more than 1100 ms ago. For example, a cycle starting at 0 with a draw at 500 and a
	 * check at 2000 gives 1500 > 1100, which is true.
	 */
	public static boolean worldFallbackNeeded() {
		if (worldRegistration == null) return true;
		long now = System.currentTimeMillis();
		long start = cycleStartMs;
		if (start == 0L || now - start < 900L) return false;
		boolean bad = worldPassMs == 0L || now - worldPassMs > 1100L;
		if (bad && !worldFallbackDebugged) {
			worldFallbackDebugged = true;
			ElfariaStellasNateaVfxClient.debugEntropy("world mesh pass missing -> emergency fallback ON");
		}
		return bad;
	}

	public static boolean surfaceFallbackNeeded() {
		if (surfaceRegistration == null) return true;
		long now = System.currentTimeMillis();
		long start = cycleStartMs;
		if (start == 0L || now - start < 900L) return false;
		boolean bad = surfacePassMs == 0L || now - surfacePassMs > 1100L;
		if (bad && !surfaceFallbackDebugged) {
			surfaceFallbackDebugged = true;
			ElfariaStellasNateaVfxClient.debugEntropy("terrain ice pass missing -> emergency terrain fallback ON");
		}
		return bad;
	}

	private static void registerWorld() {
		try {
			// Policy COOPERATIVE at AFTER_ENTITIES; the pass reads the crystal model resource and
			// the scene and writes the output.
			worldRegistration = CosmicRender.register(ROOT + "/world", RenderStage.AFTER_ENTITIES, Compatibility.Policy.COOPERATIVE, (graph, capabilities) -> {
				graph.resource(CRYSTAL, new RenderGraph.Model("tensuramoreskills:models/vfx/stellas_crystal.gltf"));
				// Binds vertex attributes Position to 0 and Normal to 1 and the fragColor output
				// to 0, and these must match the names in the two shaders.
				graph.program(WORLD_PROGRAM, new RenderGraph.Program(
					Map.of(
						RenderGraph.Stage.VERTEX, SH + "stellas_world_object.vert",
						RenderGraph.Stage.FRAGMENT, SH + "stellas_real_ice.frag"
					),
					Map.of(),
					Map.of(
						"Position", 0,
						"Normal", 1
					),
					Map.of("fragColor", 0)
				));
				graph.pass(ROOT + "/world/pass", Map.of(
					CRYSTAL, RenderGraph.Access.READ,
					"cosmicentropy:scene", RenderGraph.Access.READ,
					"cosmicentropy:output", RenderGraph.Access.WRITE
				), context -> {
					float partial = context.frame().partialTick();
					var charges = ElfariaStellasNateaVfxClient.chargeRenderSnapshots(partial);
					var strikes = ElfariaStellasNateaVfxClient.strikeRenderSnapshots(partial);
					// Returning before the stamp means an idle pass with nothing to draw counts as
					// missing to worldFallbackNeeded after 1100 ms.
					if (charges.length == 0 && strikes.length == 0) return;
					worldPassMs = System.currentTimeMillis();
					if (!worldDebugged) {
						worldDebugged = true;
						double ox = charges.length > 0 ? charges[0].x() : strikes[0].impactX();
						double oy = charges.length > 0 ? charges[0].y() : strikes[0].impactY();
						double oz = charges.length > 0 ? charges[0].z() : strikes[0].impactZ();
						long rx = Math.round(ox - context.frame().cameraX());
						long ry = Math.round(oy - context.frame().cameraY());
						long rz = Math.round(oz - context.frame().cameraZ());
						ElfariaStellasNateaVfxClient.debugEntropy("world mesh pass ACTIVE charges=" + charges.length + " strikes=" + strikes.length + " rel=" + rx + "," + ry + "," + rz);
					}
					context.target("cosmicentropy:output");
					context.state(PipelineState.TRANSLUCENT);
					context.program(WORLD_PROGRAM);
					context.texture("cosmicentropy:scene", 0, 0, "uScene");
					bindCommon(context);
					for (var c : charges) drawCharge(context, c, strikes);
					// Only the newest 16 strikes are drawn, so 20 strikes draw indices 4 to 19.
					int start = Math.max(0, strikes.length - 16);
					for (int i = start; i < strikes.length; i++) drawStrike(context, strikes[i]);
				});
			});
			ElfariaStellasNateaVfxClient.debugEntropy("world mesh registered AFTER_ENTITIES COOPERATIVE");
		} catch (Throwable error) {
			worldRegistration = null;
			ElfariaStellasNateaVfxClient.debugEntropy("world mesh FAILED " + error.getClass().getSimpleName() + " " + error.getMessage());
		}
	}

	private static void registerSurface() {
		try {
			surfaceRegistration = CosmicRender.register(ROOT + "/surface", RenderStage.AFTER_OPAQUE_TERRAIN, Compatibility.Policy.COOPERATIVE, (graph, capabilities) -> {
				graph.program(SURFACE_PROGRAM, RenderGraph.Program.raster(
					"cosmicentropy:shaders/api/fullscreen.vert",
					SH + "stellas_surface_freeze.frag"
				));
				graph.pass(ROOT + "/surface/pass", Map.of(
					"cosmicentropy:scene", RenderGraph.Access.READ,
					"cosmicentropy:output", RenderGraph.Access.WRITE
				), context -> {
					var freeze = ElfariaStellasNateaVfxClient.freezeRenderSnapshot(context.frame().partialTick());
					// A freeze with live at or below 0.002 is treated as finished; the pass skips
					// drawing and does not stamp surfacePassMs.
					if (freeze == null || freeze.live() <= 0.002F) return;
					surfacePassMs = System.currentTimeMillis();
					if (!surfaceDebugged) {
						surfaceDebugged = true;
						ElfariaStellasNateaVfxClient.debugEntropy("terrain ice pass ACTIVE radius=" + Math.round(freeze.radius()) + " live=" + freeze.live());
					}
					context.target("cosmicentropy:output");
					context.state(PipelineState.FULLSCREEN);
					context.program(SURFACE_PROGRAM);
					context.texture("cosmicentropy:scene", 0, 0, "uScene");
					context.texture("cosmicentropy:scene", -1, 1, "uDepth");
					bindSurface(context, freeze);
					context.fullscreen();
				});
			});
			ElfariaStellasNateaVfxClient.debugEntropy("terrain ice registered AFTER_OPAQUE_TERRAIN COOPERATIVE");
		} catch (Throwable error) {
			surfaceRegistration = null;
			ElfariaStellasNateaVfxClient.debugEntropy("terrain ice FAILED " + error.getClass().getSimpleName() + " " + error.getMessage());
		}
	}

	/**
	 * Two phases can overlap. Mode 0 draws while age < fallTicks + 4. Modes 2, 3 and 4 draw from
	 * fallTicks to fallTicks + 96, unless a strike has landed nearby, so between fallTicks and
	 * fallTicks + 4 both phases draw.
	 */
	private static void drawCharge(RenderContext context, ElfariaStellasNateaVfxClient.ChargeRenderSnapshot c, ElfariaStellasNateaVfxClient.StrikeRenderSnapshot[] strikes) {
		if (c.age() < c.fallTicks() + 4.0F) {
			bindCharge(context, c, 0, -1.0F);
			// Clamps the snapshot count to [72,96] for main and [44,64] otherwise, so a main count
			// of 50 gives 72 and 120 gives 96.
			int count = Math.min(c.main() ? 96 : 64, Math.max(c.main() ? 72 : 44, c.count()));
			context.draw(CRYSTAL, count);
		}
		float after = c.age() - c.fallTicks();
		if (after >= 0.0F && after <= 96.0F && !hasNearbyStrike(c, strikes)) {
			bindCharge(context, c, 2, after);
			context.draw(CRYSTAL, c.main() ? 104 : 60);
			bindCharge(context, c, 3, after);
			context.draw(CRYSTAL, c.main() ? 5 : 3);
			bindCharge(context, c, 4, after);
			context.draw(CRYSTAL, c.main() ? 56 : 28);
		}
	}

	private static void drawStrike(RenderContext context, ElfariaStellasNateaVfxClient.StrikeRenderSnapshot s) {
		// Impact-only strikes skip the falling mode-1 instance, and their after time is measured
		// from spawn instead of from landing.
		if (!s.impactOnly() && s.age() < s.fallTicks() + 2.0F) {
			bindStrike(context, s, 1, -1.0F);
			context.draw(CRYSTAL, 1);
		}
		float after = s.impactOnly() ? s.age() : s.age() - s.fallTicks();
		if (after >= 0.0F && after <= 108.0F) {
			bindStrike(context, s, 2, after);
			context.draw(CRYSTAL, s.main() ? 136 : 72);
			bindStrike(context, s, 3, after);
			context.draw(CRYSTAL, s.main() ? 3 : 2);
			bindStrike(context, s, 4, after);
			context.draw(CRYSTAL, s.main() ? 72 : 34);
		}
	}

	/**
	 * Compares squared distance with max(36, 2r²), so the match distance is at least 6 units;
	 * radius 5 gives a limit of 50, about 7.07 units.
	 */
	private static boolean hasNearbyStrike(ElfariaStellasNateaVfxClient.ChargeRenderSnapshot c, ElfariaStellasNateaVfxClient.StrikeRenderSnapshot[] strikes) {
		for (var s : strikes) {
			double dx = s.impactX() - c.x();
			double dy = s.impactY() - c.y();
			double dz = s.impactZ() - c.z();
			double limit = Math.max(36.0, c.radius() * c.radius() * 2.0);
			if (dx * dx + dy * dy + dz * dz <= limit) return true;
		}
		return false;
	}

	/**
	 * uTop sits 20 units above the charge and uImpact equals uOrigin; uInstanceCount is at least 1
	 * even when count is 0.
	 */
	private static void bindCharge(RenderContext context, ElfariaStellasNateaVfxClient.ChargeRenderSnapshot c, int mode, float after) {
		context.uniform("uMode", mode);
		context.uniform("uOrigin", (float)c.x(), (float)c.y(), (float)c.z());
		context.uniform("uTop", (float)c.x(), (float)c.y() + 20.0F, (float)c.z());
		context.uniform("uImpact", (float)c.x(), (float)c.y(), (float)c.z());
		context.uniform("uRadius", c.radius());
		context.uniform("uAge", c.age());
		context.uniform("uFallTicks", (float)c.fallTicks());
		context.uniform("uAfter", after);
		context.uniform("uSeed", seed(c.seed()));
		context.uniform("uMain", c.main() ? 1 : 0);
		context.uniform("uInstanceCount", (float)Math.max(1, c.count()));
	}

	/**
	 * Unlike charges, strikes take uTop from their own top position and always report an instance
	 * count of 1.
	 */
	private static void bindStrike(RenderContext context, ElfariaStellasNateaVfxClient.StrikeRenderSnapshot s, int mode, float after) {
		context.uniform("uMode", mode);
		context.uniform("uOrigin", (float)s.impactX(), (float)s.impactY(), (float)s.impactZ());
		context.uniform("uTop", (float)s.topX(), (float)s.topY(), (float)s.topZ());
		context.uniform("uImpact", (float)s.impactX(), (float)s.impactY(), (float)s.impactZ());
		context.uniform("uRadius", s.radius());
		context.uniform("uAge", s.age());
		context.uniform("uFallTicks", (float)s.fallTicks());
		context.uniform("uAfter", after);
		context.uniform("uSeed", seed(s.seed()));
		context.uniform("uMain", s.main() ? 1 : 0);
		context.uniform("uInstanceCount", 1.0F);
	}

	private static void bindCommon(RenderContext context) {
		long day = Minecraft.getInstance().level == null ? 6000L : Minecraft.getInstance().level.getDayTime();
		// Maps day time to a sun angle. Tick 0 gives 0, so the sun is horizontal. Tick 6000 gives
		// π/2, so sy is 1, and tick 12000 gives sy about 0. The 6000 used when there is no level
		// therefore gives sy 1.
		float angle = (float)(day % 24000L) / 24000.0F * (float)(Math.PI * 2.0);
		float sx = (float)Math.cos(angle);
		float sy = (float)Math.sin(angle);
		// The fixed -0.34 z tilts the sun off the x-y plane, and dividing by length keeps uSunDir
		// a unit vector.
		float sz = -0.34F;
		float length = (float)Math.sqrt(sx * sx + sy * sy + sz * sz);
		context.uniform("uViewProj", context.frame().viewProjection());
		context.uniform("uCamera", (float)context.frame().cameraX(), (float)context.frame().cameraY(), (float)context.frame().cameraZ());
		context.uniform("uResolution", context.frame().width(), context.frame().height());
		context.uniform("uTime", context.frame().seconds());
		context.uniform("uSunDir", sx / length, sy / length, sz / length);
		// Daylight is linear in sy with a floor of 0.06: sy 1 gives 1.04, sy 0 gives 0.24, and sy
		// -1 gives -0.56, which becomes 0.06.
		context.uniform("uDaylight", Math.max(0.06F, sy * 0.8F + 0.24F));
	}

	/**
	 * Repeats the sun calculation from bindCommon, so any change must be made in both places. This
	 * pass sends the inverse view-projection instead, and sends freeze.seed() without the seed()
	 * mapping.
	 */
	private static void bindSurface(RenderContext context, ElfariaStellasNateaVfxClient.FreezeRenderSnapshot freeze) {
		long day = Minecraft.getInstance().level == null ? 6000L : Minecraft.getInstance().level.getDayTime();
		float angle = (float)(day % 24000L) / 24000.0F * (float)(Math.PI * 2.0);
		float sx = (float)Math.cos(angle);
		float sy = (float)Math.sin(angle);
		float sz = -0.34F;
		float length = (float)Math.sqrt(sx * sx + sy * sy + sz * sz);
		context.uniform("uInvViewProj", context.frame().inverseViewProjection());
		context.uniform("uCamera", (float)context.frame().cameraX(), (float)context.frame().cameraY(), (float)context.frame().cameraZ());
		context.uniform("uResolution", context.frame().width(), context.frame().height());
		context.uniform("uCenter", freeze.x(), freeze.y(), freeze.z());
		context.uniform("uRadius", freeze.radius());
		context.uniform("uLive", freeze.live());
		context.uniform("uSeed", freeze.seed());
		context.uniform("uMain", freeze.main() ? 1 : 0);
		context.uniform("uTime", context.frame().seconds());
		context.uniform("uSunDir", sx / length, sy / length, sz / length);
		context.uniform("uDaylight", Math.max(0.06F, sy * 0.8F + 0.24F));
	}

	/**
	 * Keeps the low 24 bits and scales them into [0,1], the same mapping the Fruzel feature uses
	 * inline.
	 */
	private static float seed(long raw) {
		return (float)((raw & 0xFFFFFFL) / 16777215.0);
	}
}
