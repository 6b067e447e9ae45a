/*
 * Adds one fullscreen shader pass to the cosmicentropy render graph at the FINAL stage, which
 * reads the scene and writes the output, and feeds it the cathedral snapshot each frame. init runs
 * once and activates only if a snapshot already exists. activate and deactivate add or close a
 * single registration held in a shared static field, and both are synchronized so repeated calls
 * do nothing. The pass draws even when the snapshot is null and then only turns the shader off
 * through uEnabled.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.CosmicRender;
import com.github.prinevo.cosmicentropy.api.render.RenderContext;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;

import java.util.Map;

import org.joml.Matrix4fc;

public final class ElfariaFruzelEntropyFeature {
	private static final String FEATURE = "tensuramoreskills:elfaria_fruzel_cardeneia";
	private static final String PROGRAM = FEATURE + "/program";
	private static final String PASS = FEATURE + "/pass";
	private static final String VERTEX = "cosmicentropy:shaders/api/fullscreen.vert";
	private static final String FRAGMENT = "tensuramoreskills:shaders/elfaria/fruzel_ice_cathedral.frag";

	private static CosmicRender.Registration registration;
	private static boolean initialized;

	private ElfariaFruzelEntropyFeature() {}

	public static synchronized void init() {
		if (initialized) return;
		initialized = true;
		// initialized is set before this check, so a later init call never retries when no
		// snapshot existed yet, and activate must then be called directly.
		if (ElfariaFruzelCardeneiaVfxClient.snapshot() != null) activate();
	}

	public static synchronized void activate() {
		if (registration != null) return;
		registration = CosmicRender.register(FEATURE, RenderStage.FINAL, Compatibility.Policy.SAFE, (graph, capabilities) -> {
			graph.program(PROGRAM, RenderGraph.Program.raster(VERTEX, FRAGMENT));
			graph.pass(PASS, Map.of(
				"cosmicentropy:scene", RenderGraph.Access.READ,
				"cosmicentropy:output", RenderGraph.Access.WRITE
			), context -> {
				// The snapshot is read inside the pass callback on every execution rather than
				// captured at registration, so it tracks the current effect state.
				var c = ElfariaFruzelCardeneiaVfxClient.snapshot();
				context.target("cosmicentropy:output");
				context.raster(RenderContext.Raster.FULLSCREEN);
				context.program(PROGRAM);
				context.texture("cosmicentropy:scene", 0, 0, "uScene");
				bind(context, c);
				context.fullscreen();
			});
		});
	}

	public static synchronized void deactivate() {
		if (registration == null) return;
		registration.close();
		registration = null;
	}

	/**
	 * Sends the two matrices as sixteen separate scalar uniforms each: uM** from the inverse
	 * view-projection and uV** from the view-projection, named by row and column.
	 */
	private static void bind(RenderContext context, ElfariaFruzelCardeneiaVfxClient.CathedralSnapshot c) {
		var frame = context.frame();
		Matrix4fc inv = frame.inverseViewProjection();
		Matrix4fc vp = frame.viewProjection();
		// With no snapshot only uEnabled 0 and uResolution are set, and the caller still issues
		// the fullscreen draw afterwards.
		if (c == null) {
			context.uniform("uEnabled", 0); context.uniform("uResolution", frame.width(), frame.height()); return;
		}
		// The visibility test is centred 1.86 radii above the snapshot position with an extent of
		// 4.8 radii, so radius 10 gives a centre at y+18.6 and an extent of 48.
		boolean visible = frame.visible(c.x(), c.y() + c.radius() * 1.86, c.z(), c.radius() * 4.80F, 1024.0);
		// Adds the partial tick so the age advances smoothly between ticks, for example age 40 and
		// partial 0.25 give 40.25.
		float age = c.age() + frame.partialTick();
		// Keeps the low 24 bits and divides by 2^24-1 to get a value in [0,1], so 0xFFFFFF gives
		// 1.0 and 0x800000 about 0.5.
		float seed = (float)((c.seed() & 0xFFFFFFL) / 16777215.0);
		context.uniform("uEnabled", visible ? 1 : 0);
		context.uniform("uResolution", frame.width(), frame.height());
		context.uniform("uTime", frame.seconds());
		context.uniform("uAge", age);
		context.uniform("uLife", (float)c.life());
		context.uniform("uRadius", c.radius());
		context.uniform("uMain", c.main() ? 1 : 0);
		context.uniform("uSeed", seed);
		context.uniform("uCenterX", (float)c.x()); context.uniform("uCenterY", (float)c.y()); context.uniform("uCenterZ", (float)c.z());
		context.uniform("uForwardX", (float)c.forwardX()); context.uniform("uForwardZ", (float)c.forwardZ());
		context.uniform("uCameraX", (float)frame.cameraX()); context.uniform("uCameraY", (float)frame.cameraY()); context.uniform("uCameraZ", (float)frame.cameraZ());
		context.uniform("uM00", inv.m00()); context.uniform("uM01", inv.m01()); context.uniform("uM02", inv.m02()); context.uniform("uM03", inv.m03());
		context.uniform("uM10", inv.m10()); context.uniform("uM11", inv.m11()); context.uniform("uM12", inv.m12()); context.uniform("uM13", inv.m13());
		context.uniform("uM20", inv.m20()); context.uniform("uM21", inv.m21()); context.uniform("uM22", inv.m22()); context.uniform("uM23", inv.m23());
		context.uniform("uM30", inv.m30()); context.uniform("uM31", inv.m31()); context.uniform("uM32", inv.m32()); context.uniform("uM33", inv.m33());
		context.uniform("uV00", vp.m00()); context.uniform("uV01", vp.m01()); context.uniform("uV02", vp.m02()); context.uniform("uV03", vp.m03());
		context.uniform("uV10", vp.m10()); context.uniform("uV11", vp.m11()); context.uniform("uV12", vp.m12()); context.uniform("uV13", vp.m13());
		context.uniform("uV20", vp.m20()); context.uniform("uV21", vp.m21()); context.uniform("uV22", vp.m22()); context.uniform("uV23", vp.m23());
		context.uniform("uV30", vp.m30()); context.uniform("uV31", vp.m31()); context.uniform("uV32", vp.m32()); context.uniform("uV33", vp.m33());
	}
}
