/*
 * Turns Aquilar effect packets into short-lived screen effects and draws them through a render
 * graph that is registered once, at the final stage. Received effects sit in a bounded map with
 * lifetimes counted in game ticks. Every frame, the capture pass calls prepare, which checks the
 * level, drops expired effects and picks the environment field from the realm room or the client
 * shift. It also sets the drawing flag that every later pass checks. The passes then draw the
 * environment, the optional solar band and the world composite, blur a glow from the result, copy
 * it back and lens-composite it. All state is static, shared between receive and the passes, and
 * wiped whenever the client level changes.
 */
package com.github.prinevo.moreskills.client.fx.aquilar;

import com.github.prinevo.cosmicentropy.api.render.Capabilities;
import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.CosmicRender;
import com.github.prinevo.cosmicentropy.api.render.PipelineState;
import com.github.prinevo.cosmicentropy.api.render.RenderContext;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;
import com.github.prinevo.moreskills.net.msg.AquilarVfxPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Consumes Aquilar presentation packets as short-lived effects.
 */
public final class AquilarRender {
	/**
	 * The host's output target; capture and present read it, while the world and lens passes write
	 * it.
	 */
	private static final String OUTPUT = "cosmicentropy:output";
	private static final String DEPTH = "cosmicentropy:scene";
	/**
	 * Insertion-ordered, so putting an existing key again keeps its old position, and trimming
	 * removes the key that was inserted first.
	 */
	private static final Map<Key, Active> ACTIVE = new LinkedHashMap<>();
	/**
	 * START, END and META each hold 24 vec4 slots, one per drawn effect, filled by draw; slots
	 * past the count keep stale values.
	 */
	private static final float[] START = new float[4 * 24];
	private static final float[] END = new float[4 * 24];
	private static final float[] META = new float[4 * 24];
	private static final float[] ACTORS = new float[4 * 12];
	private static final ArrayDeque<Wake> WAKES = new ArrayDeque<>();
	/**
	 * The third constructor argument makes this access-ordered: get and put move an entity to the
	 * tail, so trimming from the head evicts the entity sampled least recently.
	 */
	private static final Map<Integer, Step> STEPS = new LinkedHashMap<>(64, 0.75F, true);
	private static final float[] WAKE_DATA = new float[4 * 24];
	/**
	 * The previous environment-pass time, compared against the current one to detect the
	 * 4096-second wrap.
	 */
	private static float lastWakeTime;
	private static float renderTime;
	/**
	 * Scratch objects reused every frame to hold the view matrix's inverse and the ray origin it
	 * yields.
	 */
	private static final Matrix4f INVERSE_VIEW = new Matrix4f();
	private static final Vector3f RAY_ORIGIN = new Vector3f();
	private static ClientLevel level;
	private static AquilarVfxPayload.Effect room;
	/**
	 * drawing is recomputed by prepare each frame and gates every pass; environment says whether a
	 * field center and variant are set.
	 */
	private static boolean registered, drawing, environment;
	private static int variant;
	private static float amount;
	private static double centerX, centerY, centerZ;
	private static long clock = System.nanoTime();

	private AquilarRender() {
	}

	/**
	 * Does nothing without a loaded level. synchronize runs first so that a world change wipes old
	 * entries before new ones are added.
	 */
	public static void receive(AquilarVfxPayload payload) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		synchronize();
		if (!registered) {
			CosmicRender.register("tensuramoreskills:aquilar", RenderStage.FINAL, Compatibility.Policy.SAFE, AquilarRender::build);
			registered = true;
		}
		// Effect lifetimes and timestamps are in game ticks from this level.
		long now = level.getGameTime();
		for (AquilarVfxPayload.Effect fx : payload.effects()) {
			// Inside the realm, a kind-4 effect becomes the room and is never stored as an active
			// effect.
			if (fx.kind() == 4 && realmLevel()) {
				room = fx;
				continue;
			}
			// A kind-16 effect with a non-negative key builds a kind-4 room at its end point with
			// radius 96 and life 60, then falls through to the next check, which skips it as kind
			// 12 or above.
			if (fx.kind() == 16 && fx.key() >= 0 && realmLevel()) {
				room = new AquilarVfxPayload.Effect(4, fx.owner(), fx.key(), fx.ex(), fx.ey(), fx.ez(),
						fx.ex(), fx.ey(), fx.ez(), 96F, 60, fx.tier(), 0D);
			}
			// Kinds 5 and 12 and above never enter ACTIVE; kind 4 outside the realm still does.
			if (fx.kind() == 5 || fx.kind() >= 12) {
				continue;
			}
			Key key = new Key(fx.owner(), fx.kind(), fx.key());
			// A life of 0 removes the matching entry instead of adding one.
			if (fx.life() == 0) {
				ACTIVE.remove(key);
				continue;
			}
			// For example, a kind-0 entry with at 100 and until 120, refreshed at tick 105, keeps
			// at 100, so its age keeps growing. A kind-1 entry restarts at 105. Both get until =
			// 105 + life.
			Active prior = ACTIVE.get(key);
			// Kinds 0, 2 and 6 keep their first appearance time while they are refreshed before expiring.
			ACTIVE.put(key, new Active(fx, prior == null || prior.until <= now || fx.kind() != 0 && fx.kind() != 2 && fx.kind() != 6 ? now : prior.at, now + fx.life(), now));
		}
		// Caps the map at 128 entries by removing the oldest inserted keys, even if they were
		// refreshed since.
		while (ACTIVE.size() > 128) {
			ACTIVE.remove(ACTIVE.keySet().iterator().next());
		}
	}

	private static boolean realmLevel() {
		return level != null && level.dimension().location().toString().equals("tensuramoreskills:aquilar_realm");
	}

	/**
	 * Compares level references; any change, including to or from null, clears effects, room,
	 * wakes and steps.
	 */
	private static void synchronize() {
		ClientLevel current = Minecraft.getInstance().level;
		if (current != level) {
			ACTIVE.clear();
			room = null;
			WAKES.clear();
			STEPS.clear();
			level = current;
		}
	}

	/**
	 * Resets state but leaves registered true, so the graph stays registered and receive will not
	 * register it again.
	 */
	public static void clear() {
		WAKES.clear();
		STEPS.clear();
		ACTIVE.clear();
		room = null;
		level = null;
		drawing = false;
	}

	/**
	 * Declares the targets, the five fullscreen programs and the passes. Each pass declares its
	 * read and write access, and the environment and solar passes also name capture as an explicit
	 * dependency because they read nothing capture writes.
	 */
	private static void build(RenderGraph.Builder graph, Capabilities caps) {
		graph.resource("tensuramoreskills:aquilar/scene", RenderGraph.Target.hdr(1, false));
		graph.resource("tensuramoreskills:aquilar/environment", RenderGraph.Target.hdr(1, false));
		graph.resource("tensuramoreskills:aquilar/solar_geometry",
				new RenderGraph.Target(4, List.of(RenderGraph.Format.RGBA32F), false, false));
		graph.resource("tensuramoreskills:aquilar/glow", RenderGraph.Target.hdr(4, false));
		graph.resource("tensuramoreskills:aquilar/blur", RenderGraph.Target.hdr(4, false));
		graph.resource("tensuramoreskills:aquilar/materials", new RenderGraph.Texture("tensuramoreskills:textures/aquilar/stellar_materials.png", false, true,
				RenderGraph.Filter.LINEAR, RenderGraph.Wrap.CLAMP));
		for (String name : new String[] {"environment", "world", "bloom", "present", "solar_geometry"}) {
			graph.program("tensuramoreskills:aquilar/" + name, RenderGraph.Program.raster(
					"tensuramoreskills:shaders/aquilar/fullscreen.vert",
					"tensuramoreskills:shaders/aquilar/" + name + ".frag"));
		}
		// prepare runs here, so this pass computes the per-frame state that all later passes rely
		// on.
		graph.pass("tensuramoreskills:aquilar/capture", Map.of(OUTPUT, RenderGraph.Access.READ,
						"tensuramoreskills:aquilar/scene", RenderGraph.Access.WRITE),
				// Copies the host output into the private scene target before Aquilar draws.
				context -> {
					prepare();
					if (drawing) {
						context.blit(OUTPUT, "tensuramoreskills:aquilar/scene", true, false);
					}
				});
		graph.pass(new RenderGraph.Pass("tensuramoreskills:aquilar/environment_pass", Map.of(
				"tensuramoreskills:aquilar/environment", RenderGraph.Access.WRITE),
				Set.of("tensuramoreskills:aquilar/capture"), AquilarRender::environment));
		graph.pass(new RenderGraph.Pass("tensuramoreskills:aquilar/solar_geometry_pass", Map.of(
						"tensuramoreskills:aquilar/solar_geometry", RenderGraph.Access.WRITE),
				Set.of("tensuramoreskills:aquilar/capture"), context -> {
					// Runs only when some active effect is kind 10.
					if (!drawing || ACTIVE.values().stream().noneMatch(active -> active.fx.kind() == 10)) {
						return;
					}
					context.target("tensuramoreskills:aquilar/solar_geometry");
					context.state(PipelineState.FULLSCREEN);
					context.program("tensuramoreskills:aquilar/solar_geometry");
					context.uniform("uWidth", context.targetWidth());
					context.uniform("uTime", renderTime);
					// Ceiling of 1806 divided by the width. For example, a width of 1024 gives
					// (1806 + 1023) / 1024 = 2, so only the bottom two rows are drawn, capped by
					// the target height.
					int bandHeight = (1806 + context.targetWidth() - 1) / context.targetWidth();
					context.scissor(0, 0, context.targetWidth(), Math.min(context.targetHeight(), bandHeight));
					context.fullscreen();
					context.scissorOff();
				}));
		// Reads the scene copy made at capture while writing output, so the program never samples
		// the target it renders into.
		graph.pass("tensuramoreskills:aquilar/world_pass", Map.of(
						"tensuramoreskills:aquilar/scene", RenderGraph.Access.READ,
						"tensuramoreskills:aquilar/environment", RenderGraph.Access.READ,
						DEPTH, RenderGraph.Access.READ,
						"tensuramoreskills:aquilar/materials", RenderGraph.Access.READ,
						"tensuramoreskills:aquilar/solar_geometry", RenderGraph.Access.READ,
						OUTPUT, RenderGraph.Access.WRITE), AquilarRender::draw);
		// The first bloom pass extracts bright areas from the composited output and blurs them
		// horizontally; the blur pass then blurs vertically.
		graph.pass("tensuramoreskills:aquilar/glow_pass", Map.of(OUTPUT, RenderGraph.Access.READ,
						"tensuramoreskills:aquilar/glow", RenderGraph.Access.WRITE),
				context -> bloom(context, OUTPUT, "tensuramoreskills:aquilar/glow", true));
		graph.pass("tensuramoreskills:aquilar/blur_pass", Map.of(
						"tensuramoreskills:aquilar/glow", RenderGraph.Access.READ,
						"tensuramoreskills:aquilar/blur", RenderGraph.Access.WRITE),
				context -> bloom(context, "tensuramoreskills:aquilar/glow", "tensuramoreskills:aquilar/blur", false));
		// Copies output, now including the world pass, back into the scene target so that lens can
		// read it while writing output.
		graph.pass("tensuramoreskills:aquilar/present", Map.of(OUTPUT, RenderGraph.Access.READ,
						"tensuramoreskills:aquilar/scene", RenderGraph.Access.WRITE),
				context -> {
					if (drawing) {
						context.blit(OUTPUT, "tensuramoreskills:aquilar/scene", true, false);
					}
				});
		// Combines the scene with the blurred glow into output, then tells AquilarClient that a
		// frame was drawn.
		graph.pass("tensuramoreskills:aquilar/lens", Map.of(
						"tensuramoreskills:aquilar/scene", RenderGraph.Access.READ,
						"tensuramoreskills:aquilar/blur", RenderGraph.Access.READ,
						OUTPUT, RenderGraph.Access.WRITE),
				context -> {
					if (!drawing) {
						return;
					}
					context.target(OUTPUT);
					context.state(PipelineState.FULLSCREEN);
					context.program("tensuramoreskills:aquilar/present");
					context.texture("tensuramoreskills:aquilar/scene", 0, 0, "uColor");
					context.texture("tensuramoreskills:aquilar/blur", 0, 1, "uGlow");
					context.fullscreen();
					AquilarClient.rendered();
				});
	}

	/**
	 * Wall-clock seconds since the class loaded, wrapping back to 0 every 4096 seconds.
	 */
	private static float seconds() {
		return ((System.nanoTime() - clock) / 1_000_000_000F) % 4096F;
	}

	/**
	 * Every flag is cleared first, so a missing level leaves all passes switched off for this
	 * frame.
	 */
	private static void prepare() {
		synchronize();
		renderTime = seconds();
		drawing = false;
		environment = false;
		amount = 0;
		if (level == null) {
			return;
		}
		long now = level.getGameTime();
		// Entries whose until tick has arrived are removed here rather than in receive.
		ACTIVE.values().removeIf(value -> value.until <= now);
		AquilarClient.Shift shift = AquilarClient.shift();
		// Inside the realm with a room, the room gives the variant and center at full strength.
		if (realmLevel() && room != null) {
			variant = room.key();
			centerX = room.x();
			centerY = room.y();
			centerZ = room.z();
			environment = true;
			amount = 1F;
		}
		// A shift's field replaces the realm room only after the shift, outside the realm,
		// without a room, or once the shift is nearly opaque.
		if (shift != null && shift.fx.key() >= 0 && shift.aborted == 0 && (shift.post || !realmLevel() || room == null || shift.opacity() >= 0.999F)) {
			variant = shift.fx.key();
			centerX = shift.fx.ex();
			centerY = shift.fx.ey();
			centerZ = shift.fx.ez();
			environment = true;
			// For example, a pre-shift opacity of 0.5 gives min(0.82, 0.41) = 0.41, while a
			// finished shift gives 1.
			amount = shift.post ? 1F : Math.min(0.82F, shift.opacity() * 0.82F);
		}
		// A shift alone also enables drawing, even when there is no environment and no active
		// effect.
		drawing = environment || !ACTIVE.isEmpty() || shift != null;
	}

	private static void environment(RenderContext context) {
		if (!drawing || !environment) {
			return;
		}
		RenderContext.Frame frame = context.frame();
		Minecraft mc = Minecraft.getInstance();
		AquilarClient.Shift shift = AquilarClient.shift();
		// The inverse view maps the origin to the camera's offset in view space; it is added to
		// the uniforms below.
		INVERSE_VIEW.set(frame.view()).invert().transformPosition(RAY_ORIGIN.set(0, 0, 0));
		// Camera position relative to the field center.
		double x = frame.cameraX() - centerX, y = frame.cameraY() - centerY, z = frame.cameraZ() - centerZ;
		if (shift != null && !shift.post && shift.fx.key() >= 0 && mc.player != null) {
			// Before the shift completes the field radiates from the saved source, offset by the
			// camera's distance from the player, clamped to eight blocks per axis.
			x = shift.fx.x() - centerX + Math.clamp(frame.cameraX() - mc.player.getX(), -8D, 8D);
			y = shift.fx.y() - centerY + Math.clamp(frame.cameraY() - mc.player.getY(), -8D, 8D);
			z = shift.fx.z() - centerZ + Math.clamp(frame.cameraZ() - mc.player.getZ(), -8D, 8D);
		}
		int count = 0;
		// Taken separately from renderTime, so the wake clock can differ slightly from the world
		// pass's clock.
		float time = seconds();
		if (time < lastWakeTime) {
			// The clock wraps every 4096 seconds; drop history that now lies in the future.
			WAKES.clear();
			STEPS.clear();
		}
		lastWakeTime = time;
		// Wakes are only sampled for variants 0 and 3, starting with the local player.
		if (mc.player != null && environment && (variant == 0 || variant == 3)) {
			sampleWake(mc.player, frame.partialTick(), time);
		}
		// Other entities are scanned only in the realm, with no shift or after a shift has
		// finished.
		if (realmLevel() && (shift == null || shift.post)) {
			for (Entity entity : level.entitiesForRendering()) {
				// 14,400 is 120 squared, so only living entities within 120 blocks of the center
				// are used.
				if (!(entity instanceof LivingEntity living) || !living.isAlive() || entity.distanceToSqr(centerX, centerY, centerZ) > 14_400D) {
					continue;
				}
				if ((variant == 0 || variant == 3) && living != mc.player) {
					sampleWake(living, frame.partialTick(), time);
				}
				// At most 12 actors near the floor height are passed to the shader.
				if (count < 12 && Math.abs(entity.getY() - centerY) <= 4D) {
					Vec3 point = entity.getPosition(frame.partialTick());
					int i = count++ * 4;
					ACTORS[i] = (float) (point.x - centerX);
					ACTORS[i + 1] = (float) (point.y - centerY);
					ACTORS[i + 2] = (float) (point.z - centerZ);
					ACTORS[i + 3] = Math.max(0.25F, entity.getBbWidth());
				}
				// Stopping at 12 actors also stops wake sampling for the entities not yet visited.
				if (count == 12) {
					break;
				}
			}
		}
		context.target("tensuramoreskills:aquilar/environment");
		context.state(PipelineState.FULLSCREEN);
		context.program("tensuramoreskills:aquilar/environment");
		context.uniform("uInvViewProjection", frame.inverseViewProjection());
		// The camera's position relative to the field, shifted by the view-space ray origin.
		context.uniform("uOrigin", (float) x + RAY_ORIGIN.x, (float) y + RAY_ORIGIN.y, (float) z + RAY_ORIGIN.z);
		context.uniform("uRayOrigin", RAY_ORIGIN.x, RAY_ORIGIN.y, RAY_ORIGIN.z);
		context.uniform("uTime", time);
		context.uniform("uVariant", variant);
		// Fewer steps without compute support.
		context.uniform("uSteps", context.capabilities().compute() ? 72 : 48);
		// Drop wakes older than five seconds, from the future, or from another room.
		WAKES.removeIf(wake -> time - wake.time > 5F || time < wake.time || wake.variant != variant || wake.centerX != centerX || wake.centerZ != centerZ);
		int wakes = 0;
		// WAKES never holds more than 24 entries, so they fit in WAKE_DATA.
		for (Wake wake : WAKES) {
			int i = wakes++ * 4;
			WAKE_DATA[i] = wake.x;
			WAKE_DATA[i + 1] = wake.z;
			WAKE_DATA[i + 2] = wake.time;
			WAKE_DATA[i + 3] = wake.strength;
		}
		context.uniform("uWakesCount", wakes);
		context.uniformVec4Array("uWakes[0]", WAKE_DATA);
		context.uniform("uActorsCount", count);
		context.uniformVec4Array("uActors[0]", ACTORS);
		context.fullscreen();
	}

	/**
	 * Records a wake when an entity near the floor has moved horizontally since its last sample,
	 * taken at most once every four ticks.
	 */
	private static void sampleWake(LivingEntity entity, float partial, float time) {
		if (Math.abs(entity.getY() - centerY) > 2.5D) {
			// Do not retain a historical position from a different room altitude. Dropping it
			// makes the first sample after returning to the floor a fresh entry, not an
			// interpolated jump across the separation.
			STEPS.remove(entity.getId());
			return;
		}
		long tick = level.getGameTime();
		Step previous = STEPS.get(entity.getId());
		// Skips the entity if it was sampled within the last four ticks; a tick lower than the
		// stored one counts as a reset and is let through.
		if (previous != null && tick - previous.tick < 4 && tick >= previous.tick) {
			return;
		}
		Vec3 point = entity.getPosition(partial);
		STEPS.put(entity.getId(), new Step(point, tick));
		while (STEPS.size() > 64) {
			STEPS.remove(STEPS.keySet().iterator().next());
		}
		// A first sample, a tick reset or a position off the floor creates no wake.
		if (previous == null || tick < previous.tick || Math.abs(point.y - centerY) > 2.5D) {
			return;
		}
		// Ignore idle/jitter and cap displacement so teleports do not flood the wake budget.
		double distance = point.subtract(previous.point).horizontalDistanceSqr();
		if (distance < 0.001D || distance > 16D) {
			return;
		}
		// For example, a move of 0.5 blocks gives 0.7, one block gives 1.4, clamped to 1, and 0.05
		// gives 0.07, raised to 0.15.
		float strength = (float) Math.clamp(Math.sqrt(distance) * 1.4D, 0.15D, 1D);
		// Newest wakes go to the front; the oldest beyond 24 are dropped.
		WAKES.addFirst(new Wake((float) (point.x - centerX), (float) (point.z - centerZ),
				time, strength, variant, centerX, centerZ));
		while (WAKES.size() > 24) {
			WAKES.removeLast();
		}
	}

	/**
	 * drawing is only true when prepare found a level, so level is not null here.
	 */
	private static void draw(RenderContext context) {
		if (!drawing) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		long now = level.getGameTime();
		RenderContext.Frame frame = context.frame();
		INVERSE_VIEW.set(frame.view()).invert().transformPosition(RAY_ORIGIN.set(0, 0, 0));
		ArrayList<Active> sorted = new ArrayList<>(ACTIVE.values());
		// Kind 3 is sorted first so it survives the 24-slot cap; the sort is stable, so the other
		// entries keep insertion order.
		sorted.sort(Comparator.comparingInt(active -> active.fx.kind() == 3 ? 0 : 1));
		int count = 0;
		for (Active active : sorted) {
			if (count == 24) {
				break;
			}
			AquilarVfxPayload.Effect fx = active.fx;
			// Kind 15 is skipped here; kind 5 never enters ACTIVE in the first place.
			if (fx.kind() == 5 || fx.kind() == 15) {
				continue;
			}
			double x = fx.x(), y = fx.y(), z = fx.z();
			// Kind 7 is only drawn for the local player who owns it.
			if (fx.kind() == 7) {
				if (mc.player == null || mc.player.getId() != fx.owner()) {
					continue;
				}
			}
			int i = count * 4;
			// Positions are stored relative to the camera and the ray origin, which keeps the
			// float values small.
			START[i] = (float) (x - frame.cameraX()) - RAY_ORIGIN.x;
			START[i + 1] = (float) (y - frame.cameraY()) - RAY_ORIGIN.y;
			START[i + 2] = (float) (z - frame.cameraZ()) - RAY_ORIGIN.z;
			START[i + 3] = fx.radius();
			END[i] = (float) (fx.ex() - frame.cameraX()) - RAY_ORIGIN.x;
			END[i + 1] = (float) (fx.ey() - frame.cameraY()) - RAY_ORIGIN.y;
			END[i + 2] = (float) (fx.ez() - frame.cameraZ()) - RAY_ORIGIN.z;
			END[i + 3] = fx.kind();
			// Age in seconds. For example, at = 100, now = 140 and partial 0.5 give 40.5 / 20 =
			// 2.025.
			META[i] = (now - active.at + frame.partialTick()) / 20F;
			// Fades over the last four ticks. For example, until = 150, now = 148 and partial 0.5
			// give 1.5 / 4 = 0.375.
			META[i + 1] = Math.max(0F, Math.min(1F, (active.until - now - frame.partialTick()) / 4F));
			META[i + 2] = fx.key();
			// The fourth slot holds life in seconds for kind 3, value for kinds 10 and 6, and tier
			// for all others.
			META[i + 3] = fx.kind() == 3 ? fx.life() / 20F
					: fx.kind() == 10 ? (float) fx.value()
					: fx.kind() == 6 ? (float) fx.value()
					: fx.tier();
			count++;
		}
		AquilarClient.Shift shift = AquilarClient.shift();
		context.target(OUTPUT);
		context.state(PipelineState.FULLSCREEN);
		context.program("tensuramoreskills:aquilar/world");
		context.texture("tensuramoreskills:aquilar/scene", 0, 0, "uScene");
		context.texture(DEPTH, -1, 1, "uDepth");
		context.texture("tensuramoreskills:aquilar/environment", 0, 2, "uEnvironment");
		context.texture("tensuramoreskills:aquilar/materials", 0, 3, "uMaterials");
		context.texture("tensuramoreskills:aquilar/solar_geometry", 0, 4, "uSolarGeometry");
		context.uniform("uInvViewProjection", frame.inverseViewProjection());
		context.uniform("uTime", renderTime);
		context.uniform("uRayOrigin", RAY_ORIGIN.x, RAY_ORIGIN.y, RAY_ORIGIN.z);
		context.uniform("uEnvironmentAmount", environment ? amount : 0F);
		context.uniform("uRealm", realmLevel() ? 1 : 0);
		context.uniform("uTransition", shift == null ? 0F : shift.opacity());
		// Wall-clock seconds since the shift started, unrelated to the wrapped renderTime.
		context.uniform("uTransitionAge", shift == null ? 0F : (System.nanoTime() - shift.started) / 1_000_000_000F);
		context.uniform("uResolution", frame.width(), frame.height());
		context.uniform("uCount", count);
		context.uniform("uNativeCount", 0);
		context.uniformVec4Array("uStart[0]", START);
		context.uniformVec4Array("uEnd[0]", END);
		context.uniformVec4Array("uMeta[0]", META);
		context.fullscreen();
	}

	/**
	 * The horizontal pass steps four pixels across the frame width and extracts; the vertical pass
	 * steps four pixels down the height. Math.max keeps a zero size from dividing by zero.
	 */
	private static void bloom(RenderContext c, String input, String output, boolean horizontal) {
		if (!drawing) {
			return;
		}
		c.target(output);
		c.state(PipelineState.FULLSCREEN);
		c.program("tensuramoreskills:aquilar/bloom");
		c.texture(input, 0, 0, "uInput");
		c.uniform("uDirection", horizontal ? 4F / Math.max(1, c.frame().width()) : 0F,
				horizontal ? 0F : 4F / Math.max(1, c.frame().height()));
		c.uniform("uExtract", horizontal ? 1 : 0);
		c.fullscreen();
	}

	/**
	 * Identifies an effect: a packet with the same owner, kind and key replaces the stored entry.
	 */
	private record Key(int owner, int kind, int key) {
	}

	/**
	 * at is the tick an effect first appeared, and until is the tick at which prepare drops it.
	 */
	private record Active(AquilarVfxPayload.Effect fx, long at, long until, long refreshed) {
	}

	/**
	 * The room's variant and center are kept so that wakes from another room can be dropped.
	 */
	private record Wake(float x, float z, float time, float strength, int variant, double centerX, double centerZ) {
	}

	/**
	 * The last sampled position of an entity and the game tick it was taken at.
	 */
	private record Step(Vec3 point, long tick) {
	}
}
