/*
 * Client-side presentation layer that turns finality VFX payloads from the server into camera
 * films, timed sound cues, player-model poses and screen overlays. receive() records each payload
 * into per-owner maps and a list of beats, and may start the single active film. The tick handler
 * plays due cues, expires the stored clips, handles the jump-to-skip and loops the domain
 * ambience. The render-side hooks (camera angles, FOV, HUD, hand, movement and mouse input) all
 * ask pose() whether a film is showing, so pose() is the one gate for every camera override. All
 * state is static and shared between these event handlers, and it is cleared whenever the client
 * level object changes.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.net.msg.RonovaFinalityVfxPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.Input;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side staging of Ronova's finality effects: camera films, cue sounds, player poses and the HUD overlay.
 * Everything starts from server-sent VFX payloads, and a world change clears the film and every loop it started.
 */
public final class RonovaPresentation {
	/**
	 * Namespace for the sound ids and for the domain dimension id that filmKind and tick compare
	 * against.
	 */
	private static final String NS = "tensuramoreskills";
	private static final String T = "tensuramoreskills.ronova.film.";
	/**
	 * A payload plus the game tick it arrived on; kept per owner in BODIES and BINDS so camera
	 * focus can look them up later.
	 */
	private record Clip(RonovaFinalityVfxPayload fx, long start) {}
	/**
	 * Animation clip for one entity: pose kind and start tick; owner repeats the POSES map key.
	 */
	private record PoseClip(int kind, long start, int owner) {}
	/** A sound cue: played t seconds after the effect starts, at the target when atTarget, else at the origin. */
	private record Cue(float t, String key, float volume, float pitch, boolean atTarget) {}
	/** Keyed caption shown from t0 to t1; big = large title, words = word-by-word reveal. */
	private record Title(String key, float t0, float t1, boolean big, boolean words) {}
	/** One received effect and when it started; last is the cue playback cursor in ticks. */
	private static final class Beat {
		final RonovaFinalityVfxPayload fx;
		final long start;
		/**
		 * Film kind when the effect is filmed, otherwise 200 + effect id, which selects the
		 * unfilmed cue sets and keeps the beat out of shake().
		 */
		final int kind;
		/**
		 * Starts at -1 so a cue timed at tick 0 is still strictly greater and plays on the first
		 * tick.
		 */
		int last = -1;
		Beat(RonovaFinalityVfxPayload fx, long start, int kind) { this.fx = fx; this.start = start; this.kind = kind; }
	}
	/** The active film: origin p, facing f, optional focus point or entity. */
	private static final class Film {
		final RonovaFinalityVfxPayload fx;
		final long start;
		final int kind;
		final Vec3 p;
		final Vec3 f;
		/**
		 * True when the viewer was more than 24 blocks from the origin at start; such films skip
		 * the eye blend and fade through black instead.
		 */
		final boolean distant;
		Vec3 focus;
		/**
		 * Entity id the camera tracks, or -1 for none; cleared once kind 7 locks onto a body.
		 */
		int focusId = -1;
		/**
		 * Set once kind 7 has chosen its final focus or given up, so the search in focus() runs
		 * only until then.
		 */
		boolean locked;
		/**
		 * Film end in seconds, starting at the kind's length; a zero-duration gate or a missing
		 * body can only lower it.
		 */
		float end;
		Film(RonovaFinalityVfxPayload fx, long start, int kind, Vec3 p, Vec3 f, boolean distant) {
			this.fx = fx;
			this.start = start;
			this.kind = kind;
			this.p = p;
			this.f = f;
			this.distant = distant;
			this.end = RonovaFilm.length(kind);
		}
	}

	/**
	 * Active pose clip per entity id; animate() reads it every render and tick() drops it once the
	 * clip length plus half a second has passed.
	 */
	private static final Map<Integer, PoseClip> POSES = new HashMap<>();
	/**
	 * Entity id to the game tick of its death effect (effect 13); kept for 70 ticks and read by
	 * deathAge().
	 */
	private static final Map<Integer, Long> DEATHS = new HashMap<>();
	/**
	 * Cue key (with a "#ui" suffix for local cues) to the first tick at which that cue may play
	 * again.
	 */
	private static final Map<String, Long> SOUNDS = new HashMap<>();
	/**
	 * Maintained-effect key (effect, owner and a duration bit) to the tick the effect runs until;
	 * a payload that arrives while its key is still running is not fresh and starts nothing new.
	 */
	private static final Map<Long, Long> MAINTAINED = new HashMap<>();
	private static final Map<Integer, Clip> BODIES = new HashMap<>();
	private static final Map<Integer, Clip> BINDS = new HashMap<>();
	/**
	 * Received effects in arrival order; tick() walks them to fire cues and shake() reads them,
	 * and receive() caps the list near 96 entries.
	 */
	private static final List<Beat> BEATS = new ArrayList<>();
	private static SimpleSoundInstance realmSound;
	private static Film film;
	/**
	 * Identity of the last seen client level; stored as Object because it is only compared by
	 * reference.
	 */
	private static Object world;
	/**
	 * Start tick of the film the player skipped; Long.MIN_VALUE means nothing is skipped, and
	 * pose() hides any film whose start equals it.
	 */
	private static long skipped = Long.MIN_VALUE;
	private static boolean initialized;
	/**
	 * NaN never equals a time, so NaN forces pose() to recompute instead of returning the cached
	 * pose.
	 */
	private static double cacheT = Double.NaN;
	private static RonovaFilm.Pose cache;

	private RonovaPresentation() {}

	public static void init() {
		// Idempotent: receive() calls this on every payload, and the flag keeps listeners from
		// being registered twice.
		if (initialized) return; initialized = true;
		NeoForge.EVENT_BUS.addListener(RonovaPresentation::tick);
		NeoForge.EVENT_BUS.addListener(RonovaPresentation::angles);
		// While a film owns the camera, movement input is dropped.
		NeoForge.EVENT_BUS.addListener((MovementInputUpdateEvent e) -> {
			// pose(0) is asked with a zero partial tick, so a film counts as showing for input
			// purposes from the tick it starts until its end.
			if (pose(0) == null) return;
			Input in = e.getInput();
			in.forwardImpulse = 0;
			in.leftImpulse = 0;
			in.shiftKeyDown = false;
			in.jumping = false;
			in.right = false;
			in.left = false;
			in.down = false;
			in.up = false;
		});
		// -1/3 zeroes the vanilla sensitivity curve, so the view does not turn during a film.
		NeoForge.EVENT_BUS.addListener((CalculatePlayerTurnEvent e) -> {
			if (pose(0) != null) e.setMouseSensitivity(-1.0 / 3.0);
		});
		NeoForge.EVENT_BUS.addListener(RonovaPresentation::fov);
		NeoForge.EVENT_BUS.addListener(RonovaPresentation::hud);
		NeoForge.EVENT_BUS.addListener((RenderHandEvent e) -> {
			// The first-person hand is hidden whenever the film camera replaces the player's view.
			if (pose(0) != null) e.setCanceled(true);
		});
		NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre e) -> {
			// Every vanilla GUI layer is cancelled while a film plays; the film's own overlay is
			// drawn afterwards in hud() on RenderGuiEvent.Post.
			if (playing()) e.setCanceled(true);
		});
	}

	/** Handles a VFX payload sent by the server. */
	public static void receive(RonovaFinalityVfxPayload fx) {
		init();
		var mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null || fx == null) return;
		// Runs before any map is touched, so a payload arriving right after a world change never
		// mixes with the previous world's state.
		checkWorld();
		long now = mc.level.getGameTime();
		int e = fx.effect();
		if (e == 12) {
			// Effect 12 clears every maintained entry for the owner by matching the low 32 bits of
			// the key, whatever the effect bits, plus the owner's pose clip.
			MAINTAINED.keySet().removeIf(k -> (int) k.longValue() == fx.ownerId());
			POSES.remove(fx.ownerId());
			return;
		}
		// Key layout: effect id in bits 32 and up, owner id in the low 32 bits, and bit 40 set for
		// effect 6 with more than 400 ticks, so the long and short forms of effect 6 are tracked
		// apart. Example: effect 7, owner 5 gives 0x7_0000_0005.
		long key = ((long) e << 32) ^ (fx.ownerId() & 0xffff_ffffL)
				^ (e == 6 && fx.durationTicks() > 400 ? 1L << 40 : 0);
		// The stop message removes the gate's key, its beats, its pose (only when that pose is
		// still kind 7) and shortens a running gate film to end 0.35 s after now.
		if (e == 7 && fx.durationTicks() <= 0) { // a zero duration ends the maintained gate
			MAINTAINED.remove(key);
			BEATS.removeIf(b -> b.kind == 7 && b.fx.ownerId() == fx.ownerId());
			PoseClip pc = POSES.get(fx.ownerId());
			if (pc != null && pc.kind == 7) POSES.remove(fx.ownerId());
			if (film != null && film.kind == 7 && film.fx.ownerId() == fx.ownerId())
				film.end = Math.min(film.end, (float) ((now - film.start) / 20.0) + .35f);
			return;
		}
		boolean fresh = true;
		if (maintained(e)) {
			// At least one tick, so a zero duration still marks the effect as running. Example:
			// duration 100 at tick 1000 stores 1100; a resend at tick 1050 finds 1100 > 1050, so
			// it is not fresh, and it extends the expiry to 1150.
			Long until = MAINTAINED.put(key, now + Math.max(1, fx.durationTicks()));
			fresh = until == null || until <= now;
		}
		// Deaths and bodies are recorded even for non-fresh repeats, so they always carry the
		// latest tick.
		if (e == 13) DEATHS.put(fx.ownerId(), now);
		if (e == 22) BODIES.put(fx.ownerId(), new Clip(fx, now));
		// Bind clips are stored only on fresh sends, which keeps their start tick close to the
		// start of the matching film for the 40-tick window in focus().
		if (e == 5 && fresh) BINDS.put(fx.ownerId(), new Clip(fx, now));
		if (!fresh) return;
		int kind = filmKind(fx, mc);
		// Removes the oldest beat once 97 are stored, bounding the work tick() does per tick.
		if (BEATS.size() > 96) BEATS.remove(0);
		// Every fresh effect gets a beat even when it is not filmed, so its cues still play.
		BEATS.add(new Beat(fx, now, kind >= 0 ? kind : 200 + e));
		int p = poseKind(fx);
		if (p >= 0) POSES.put(fx.ownerId(), new PoseClip(p, now, fx.ownerId()));
		if (kind >= 0) tryFilm(fx, kind, now, mc);
	}

	/**
	 * Effects whose repeated sends refresh one running instance instead of starting new beats,
	 * poses and films.
	 */
	private static boolean maintained(int e) {
		return e == 3 || e == 5 || e == 6 || e == 7 || e == 8 || e == 17 || e == 22;
	}

	/** Film kind for an effect, or -1 when the effect is not filmed. */
	private static int filmKind(RonovaFinalityVfxPayload fx, Minecraft mc) {
		return switch (fx.effect()) {
			case 0 -> fx.target().y > .5 ? 30 : 0;
			// Effect 6 is filmed as kind 6 for durations up to 400 ticks; longer ones are filmed
			// as kind 36 only when the viewer is already in the domain dimension, else not at all.
			case 6 -> fx.durationTicks() <= 400 ? 6 : (mc.level.dimension().location().toString().equals(NS + ":ronova_domain") ? 36 : -1);
			case 7 -> 7;
			case 21 -> 21;
			case 15 -> fx.radius() > .5f ? 15 : 45;
			default -> -1;
		};
	}

	/** Pose clip kind played on the caster's model, or -1 for none. */
	private static int poseKind(RonovaFinalityVfxPayload fx) {
		int e = fx.effect();
		if (e == 0) return fx.target().y > .5 ? 30 : 0;
		if (e == 6) return fx.durationTicks() <= 400 ? 6 : -1;
		if (e == 7) return 7;
		if (e == 21) return 21;
		if (e == 15) return fx.radius() > .5f ? 15 : 45;
		if (e == 1) return 101;
		// Effect 16 selects one of six poses, 101 to 106, from its radius rounded to an integer;
		// any other value gives no pose.
		if (e == 16) {
			int c = Math.round(fx.radius());
			return (c >= 1 && c <= 6) ? 100 + c : -1;
		}
		return -1;
	}

	/**
	 * Viewing range in blocks passed to canStartFilm. Example: kind 0 with radius 20 gives max(96,
	 * 100) = 100; radius 400 is capped at 384. Kinds without a case get 0.
	 */
	private static double range(int kind, float radius) {
		return switch (kind) {
			case 0, 30 -> Math.min(384.0, Math.max(96.0, radius + 80.0));
			case 6, 36 -> Math.max(64.0, radius + 50.0);
			case 7 -> 48.0;
			case 21 -> 32.0;
			default -> 0.0;
		};
	}

	/** Starts a film for this effect when RonovaFilm allows it for the viewer. */
	private static void tryFilm(RonovaFinalityVfxPayload fx, int kind, long now, Minecraft mc) {
		// The payload's owner id is compared with the local player's entity id to tell one's own
		// effects from others'.
		int viewer = mc.player.getId();
		Entity c = mc.level.getEntity(fx.ownerId());
		// Kinds 7 and 105 aim at whatever living entity the caster is looking at when the payload
		// arrives.
		Entity resolved = kind == 7 || kind == 105 ? lookTarget(c) : null;
		// Someone else's gate aimed at the viewer is not filmed for them.
		if (kind == 7 && fx.ownerId() != viewer && resolved == mc.player) return;
		// Distance is measured by the payload class for this effect, from the viewer to origin and
		// target.
		double distSq = RonovaFinalityVfxPayload.viewerDistanceSquared(
				fx.effect(), mc.player.position(), fx.origin(), fx.target());
		if (!RonovaFilm.canStartFilm(kind, fx.ownerId(), viewer, distSq, range(kind, fx.radius()),
				film == null ? -1 : film.kind,
				film == null ? -1 : film.fx.ownerId(),
				film != null && film.start != skipped && !((now - film.start) / 20.0 > film.end)
						? (now - film.start) / 20.0 : -1.0)) return;
		// The caster's flattened look direction, or +Z when the caster is not loaded on this
		// client.
		Vec3 f = c != null ? RonovaFilm.flat(c.getLookAngle(), new Vec3(0, 0, 1)) : new Vec3(0, 0, 1);
		Vec3 p;
		// Picks the shot direction: toward the payload target for most kinds, origin-to-target for
		// kind 21, else the caster's facing.
		switch (kind) {
			case 0, 15, 30, 45, 105, 106 -> {
				p = RonovaFilm.flat(fx.target(), f);
			}
			case 21 -> p = RonovaFilm.flat(fx.target().subtract(fx.origin()), f);
			default -> p = f;
		}
		Vec3 og = fx.origin();
		// The origin becomes the film's anchor p and the direction chosen above becomes its facing
		// f.
		film = new Film(fx, now, kind, og, p, mc.player.position().distanceTo(og) > 24);
		if (resolved != null) {
			film.focusId = resolved.getId();
			film.focus = resolved.position();
		}
		if (kind == 21) film.focus = fx.target();
		// A new film clears an earlier skip and the pose cache, so it is never hidden or served a
		// stale pose.
		skipped = Long.MIN_VALUE;
		cacheT = Double.NaN;
	}

	/**
	 * Ray-picks the living entity the caster looks at within 48 blocks, stopping at the first
	 * solid block. Returns null when the caster or its level is missing or the pick throws.
	 */
	private static Entity lookTarget(Entity c) {
		if (c == null || c.level() == null) return null;
		try {
			Vec3 eye = c.getEyePosition();
			Vec3 dir = c.getLookAngle();
			Vec3 maxEnd = eye.add(dir.scale(48));
			BlockHitResult hit = c.level().clip(new ClipContext(eye, maxEnd,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, c));
			if (hit.getType() != HitResult.Type.MISS) maxEnd = hit.getLocation();
			// The search box is the caster's box stretched along the ray and grown by 1.5 blocks;
			// the last argument lets hits up to the block-clipped end plus a small margin count.
			EntityHitResult ent = ProjectileUtil.getEntityHitResult(c, eye, maxEnd,
					c.getBoundingBox().expandTowards(maxEnd.subtract(eye)).inflate(1.5),
					x -> x instanceof LivingEntity && x != c && !x.isSpectator() && x.isAlive(),
					eye.distanceToSqr(maxEnd) + 1);
			return ent == null ? null : ent.getEntity();
		} catch (RuntimeException ignored) { return null; }
	}

	/**
	 * Builds the sound timeline for a beat, with times in seconds from the beat start; tick()
	 * converts each to ticks with round(t × 20), so 0.45 s plays at tick 9. Times may depend on
	 * RonovaFilm's strike, slay and length values for the kind.
	 */
	private static List<Cue> cues(Beat b) {
		List<Cue> c = new ArrayList<>();
		float S = RonovaFilm.filmStrike(b.kind);
		float L = RonovaFilm.length(b.kind);
		switch (b.kind) {
			case 0, 30 -> {
				boolean sac = b.kind == 30;
				float eyes = sac ? 3f : 2.4f, stare = sac ? 6.4f : 5f;
				float sl = RonovaFilm.slay(b.kind, b.fx.radius());
				c.add(new Cue(0, "death_charge", 1f, 0.95f, false));
				c.add(new Cue(0, "authority_open", 0.9f, 1f, false));
				c.add(new Cue(0.45f, "death_doom", 0.8f, 1.1f, false));
				c.add(new Cue(0.62f, "shield_hit", 0.6f, 0.55f, false));
				c.add(new Cue(0.8f, "authority_open", 1f, sac ? 0.7f : 0.8f, false));
				for (int i = 0; i < (sac ? 8 : 6); i++)
					c.add(new Cue(eyes + 0.2f + i * 0.4f, "peek_open", 0.5f, 0.8f + 0.5f * hash(b.fx.seed(), i), false));
				c.add(new Cue(stare, "death_doom", 1f, 0.6f, false));
				if (sac) {
					c.add(new Cue(stare + 0.3f, "death_doom", 0.5f, 0.5f, false));
					c.add(new Cue(stare + 1.0f, "death_doom", 0.5f, 0.5f, false));
					c.add(new Cue(7f, "death_charge", 0.9f, 0.85f, false));
				} else c.add(new Cue(5.6f, "death_charge", 0.9f, 0.8f, false));
				c.add(new Cue(S - 0.4f, "beam_charge", 0.8f, 0.7f, false));
				c.add(new Cue(S, "death_wave", 2f, 0.85f, false));
				c.add(new Cue(S + 0.2f, "beam_blast", 1f, 0.6f, false));
				if (sac) c.add(new Cue(S + 1f, "ash", 0.8f, 0.8f, false));
				c.add(new Cue(sl, "death_doom", 1f, 0.9f, false));
				c.add(new Cue(sl + 0.2f, "ash", 0.7f, 1f, false));
				c.add(new Cue(sl + 0.45f, "ash", 0.6f, 0.9f, false));
				c.add(new Cue(sac ? L - 0.55f : L - 0.7f, "authority_close", 1f, 0.9f, false));
			}
			case 6 -> {
				c.add(new Cue(0, "death_charge", 0.8f, 1.1f, false));
				c.add(new Cue(0.6f, "authority_open", 1f, 0.9f, false));
				c.add(new Cue(1.3f, "peek_open", 0.7f, 0.8f, false));
				c.add(new Cue(1.8f, "realm_dive", 0.8f, 0.8f, false));
				for (int i = 0; i < 3; i++) c.add(new Cue(2.4f + i * 0.4f, "peek_open", 0.5f, 0.9f + 0.3f * i, false));
				c.add(new Cue(3.6f, "realm_dive", 1f, 1f, false));
				c.add(new Cue(4f, "shield_hit", 0.5f, 0.5f, false));
				c.add(new Cue(S, "rift_jump", 1f, 0.8f, false));
				c.add(new Cue(S + 0.05f, "death_doom", 0.7f, 0.7f, false));
			}
			case 7 -> {
				c.add(new Cue(0, "peek_open", 0.8f, 1f, false));
				c.add(new Cue(1, "authority_open", 0.6f, 0.7f, false));
				c.add(new Cue(2, "beam_charge", 0.4f, 0.5f, false));
				c.add(new Cue(3, "death_doom", 0.4f, 0.5f, false));
				c.add(new Cue(3.6f, "death_doom", 0.4f, 0.5f, false));
				c.add(new Cue(3.65f, "death_charge", 0.6f, 1.2f, false));
				c.add(new Cue(4.5f, "realm_dive", 1f, 1.2f, false));
				c.add(new Cue(S, "authority_close", 1f, 1f, false));
			}
			case 15 -> {
				c.add(new Cue(0, "rift_jump", 0.9f, 1f, false));
				c.add(new Cue(0.3f, "peek_close", 0.8f, 1f, false));
			}
			case 21 -> {
				c.add(new Cue(0, "realm_arrive", 0.9f, 1f, false));
				c.add(new Cue(1f, "authority_open", 0.8f, 0.8f, true));
				c.add(new Cue(S, "death_doom", 0.7f, 0.9f, false));
				c.add(new Cue(3.4f, "authority_close", 0.6f, 0.8f, true));
				c.add(new Cue(4.45f, "shield_hit", 0.6f, 0.5f, true));
			}
			case 36 -> {
				c.add(new Cue(0, "realm_arrive", 0.9f, 1f, false));
			}
			case 45 -> {
				c.add(new Cue(0, "rift_jump", 0.7f, 0.9f, false));
				c.add(new Cue(0.9f, "peek_open", 0.6f, 1f, false));
			}
			case 105 -> {
				c.add(new Cue(0, "realm_dive", 0.8f, 1.1f, false));
				c.add(new Cue(0.5f, "shield_hit", 0.6f, 0.6f, false));
			}
			case 106 -> {
				c.add(new Cue(0, "rift_jump", 0.8f, 1.1f, false));
				c.add(new Cue(0.6f, "ash", 0.6f, 0.7f, false));
				c.add(new Cue(0.6f, "authority_open", 0.5f, 1.3f, false));
			}
			// Unfilmed effects are keyed 200 + effect id.
			case 201 -> { c.add(new Cue(0, "beam_fire", 1f, 1f, false)); c.add(new Cue(0.05f, "beam_blast", 0.7f, 1f, true)); }
			case 202 -> c.add(new Cue(0, "beam_charge", 0.6f, 0.7f, false));
			case 203 -> c.add(new Cue(0, "shield_on", 0.8f, 0.95f, false));
			case 204 -> c.add(new Cue(0, "authority_open", 0.8f, 0.95f, false));
			case 205 -> c.add(new Cue(0, "realm_dive", 0.8f, 0.95f, true));
			case 208 -> c.add(new Cue(0, "peek_open", 0.5f, 1.3f, false));
			case 213 -> c.add(new Cue(0, "ash", 0.8f, 0.95f, false));
			case 214 -> c.add(new Cue(0, "shield_hit", 0.8f, 0.95f, false));
			case 216 -> {
				// Only variant 1 of effect 16 has a sound.
				if (Math.round(b.fx.radius()) == 1) c.add(new Cue(0, "beam_charge", 0.8f, 1.2f, false));
			}
			case 217 -> c.add(new Cue(0, "peek_close", 0.4f, 0.8f, false));
			case 218 -> c.add(new Cue(0, "beam_quick", 0.7f, 1.2f, false));
			case 219 -> { c.add(new Cue(0, "shield_hit", 0.7f, 1.4f, false)); c.add(new Cue(0.05f, "ash", 0.5f, 1.1f, false)); }
			case 220 -> { c.add(new Cue(0, "death_doom", 1f, 0.8f, false)); c.add(new Cue(0.95f, "beam_blast", 0.8f, 0.7f, false)); }
			case 222 -> c.add(new Cue(0, "peek_close", 0.5f, 0.7f, false));
			default -> {}
		}
		return c;
	}

	/** Local cues play unattenuated; world cues fade with distance and are skipped beyond 300 blocks. */
	private static void play(String key, Vec3 at, float vol, float pitch, boolean local) {
		var mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null || at == null) return;
		if (!local && mc.player.distanceToSqr(at) > 90000) return;
		long now = mc.level.getGameTime();
		// Local and world copies of one cue are throttled separately, so a world cue does not
		// block the UI copy of the same key.
		String k = key + (local ? "#ui" : "");
		if (SOUNDS.getOrDefault(k, Long.MIN_VALUE) > now) return; // throttle repeats of the same cue
		// "ash" is blocked for 4 ticks after playing, every other cue for 2, which merges cues
		// landing in the same instant.
		SOUNDS.put(k, now + (key.equals("ash") ? 4 : 2));
		var id = ResourceLocation.fromNamespaceAndPath(NS, "ronova." + key);
		// A local cue is relative to the listener at 0,0,0 with volume capped at 1; a world cue
		// sits at the given position with linear falloff.
		mc.getSoundManager().play(local
				? new SimpleSoundInstance(id, SoundSource.PLAYERS, Math.min(1f, vol), pitch,
					RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true)
				: new SimpleSoundInstance(id, SoundSource.PLAYERS, vol, pitch,
					RandomSource.create(), false, 0, SoundInstance.Attenuation.LINEAR, at.x, at.y, at.z, false));
	}

	/** End the film and all loops when the client changes worlds. */
	private static void checkWorld() {
		var mc = Minecraft.getInstance();
		// Reference comparison, so reloading into a new level object counts as a change even
		// within the same dimension.
		if (world == mc.level) return;
		// The realm loop must be stopped explicitly or it would keep playing across the change.
		if (realmSound != null) mc.getSoundManager().stop(realmSound);
		realmSound = null;
		world = mc.level;
		film = null;
		cacheT = Double.NaN;
		cache = null;
		POSES.clear();
		DEATHS.clear();
		SOUNDS.clear();
		MAINTAINED.clear();
		BODIES.clear();
		BINDS.clear();
		BEATS.clear();
	}

	// --- Tick: advance cues, lifetimes, the realm loop, the skip ----------------------

	private static void tick(ClientTickEvent.Post e) {
		checkWorld();
		var mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null) return;
		long now = mc.level.getGameTime();
		// A clip lasts its pose length plus 10 ticks (kind 101: 1.2 × 20 + 10 = 34 ticks); start
		// ticks in the future, such as after the game time jumps back, are dropped as well.
		POSES.values().removeIf(p -> now - p.start > poseLength(p.kind) * 20 + 10 || now < p.start);
		DEATHS.values().removeIf(s -> now - s > 70 || now < s);
		BODIES.values().removeIf(b -> now - b.start > 400);
		BINDS.values().removeIf(b -> now - b.start > 200);
		// Maintained keys are swept every 40 ticks and only once they expired more than 200 ticks
		// ago; until then a late resend still finds the entry.
		if (now % 40 == 0) MAINTAINED.values().removeIf(until -> until < now - 200);
		for (var it = BEATS.iterator(); it.hasNext(); ) {
			var b = it.next();
			int age = (int) (now - b.start);
			// A negative age (time ran backwards) or an age over 20 seconds discards the beat
			// before any cue is replayed.
			if (age < 0 || age > 400) {
				it.remove();
				continue;
			}
			// Cues of the film this viewer is watching play on the UI bus.
			boolean mine = film != null
					&& film.fx == b.fx
					&& film.start != skipped;
			for (Cue cue : cues(b)) {
				int at = Math.round(cue.t * 20);
				// Cues strictly after the cursor and up to the current age fire, so each cue plays
				// once, and cues skipped by a slow tick all fire together on the next.
				if (at > b.last && at <= age)
					play(cue.key, cue.atTarget ? b.fx.target() : b.fx.origin(), cue.volume, cue.pitch,
							mine && !cue.atTarget);
			}
			b.last = age;
			// A beat lives until 2 s past its film length and at least 3 s, long enough for every
			// cue and for shake() to see the full curve.
			if (age > RonovaFilm.length(b.kind) * 20 + 40 && age > 60) it.remove();
		}
		// Holding jump skips the current film.
		if (film != null && mc.options.keyJump.isDown() && filmTime(0) > 0.4 && pose(0) != null) skipped = film.start;
		// The film is kept one second past its end before being cleared, which also lets
		// canStartFilm be told whether a new film would overlap it.
		if (film != null && ((now - film.start) / 20.0) > film.end + 1.0f) film = null;
		// Loop the realm ambience while in the Ronova domain dimension.
		boolean re = mc.level.dimension().location().toString().equals(NS + ":ronova_domain");
		if (re && realmSound == null) {
			// Looping ambient sound, relative to the listener and unattenuated, started once and
			// kept in realmSound so it can be stopped.
			realmSound = new SimpleSoundInstance(
					ResourceLocation.fromNamespaceAndPath(NS, "ronova.realm_ambience"),
					SoundSource.AMBIENT, 0.36f, 0.85f, RandomSource.create(),
					true, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
			mc.getSoundManager().play(realmSound);
		} else if (!re && realmSound != null) {
			mc.getSoundManager().stop(realmSound);
			realmSound = null;
		}
	}

	// --- Camera: owned by RonovaFilm; this layer only asks for the pose ---------------

	private static boolean playing() {
		// Uses the current frame's partial tick, unlike the input hooks, which ask at time 0.
		return pose(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false)) != null;
	}

	/**
	 * Seconds since film start including the partial tick, or -1 when there is no film or level.
	 */
	private static double filmTime(float pt) {
		var mc = Minecraft.getInstance();
		return film != null && mc.level != null ? (mc.level.getGameTime() - film.start + pt) / 20.0 : -1;
	}

	/** Camera pose of the running film, or null when no film is showing. */
	public static RonovaFilm.Pose pose(float pt) {
		var mc = Minecraft.getInstance();
		// No pose when the level changed since the film began, the player is dead, or the client
		// VFX gate for "ronova_finality" refuses.
		if (film == null || mc.level == null || mc.player == null || world != mc.level
				|| !mc.player.isAlive() || !ClientVfxGate.allowed("ronova_finality")) return null;
		double t = filmTime(pt);
		// Any open screen hides the film without stopping it; its clock keeps running, so closing
		// the screen resumes later in the film.
		if (film.start == skipped || t < 0 || t > film.end || mc.screen != null) return null;
		if (t == cacheT && cache != null) return cache; // same time as the last query
		try {
			RonovaFilm.Pose p = RonovaFilm.pose(film.kind, t,
					new RonovaFilm.Shot(film.p, film.f, focus(t, pt, mc), film.fx.radius()));
			if (!finite(p)) return null;
			// Keep the camera out of walls: pull it back toward the anchor with a small margin.
			Vec3 desired = new Vec3(p.x(), p.y(), p.z());
			Vec3 anchor = new Vec3(p.ax(), p.ay(), p.az());
			// Skipped when camera and anchor nearly coincide (under 0.01 blocks apart), where the
			// normalize below would have no usable direction.
			if (anchor.distanceToSqr(desired) > 1.0e-4) {
				var hit = mc.level.clip(new ClipContext(anchor, desired,
						ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
				if (hit.getType() != HitResult.Type.MISS)
					desired = hit.getLocation().subtract(desired.subtract(anchor).normalize().scale(.35));
			}
			double x = desired.x, y = desired.y, z = desired.z;
			float yaw = p.yaw(), pitch = p.pitch(), roll = p.roll(), fov = p.fov();
			// Prologue/epilogue blend: the lens does not snap away from or back to the player's eyes.
			float w = film.distant ? 1 : Math.min(RonovaFilm.smooth(t / .45), RonovaFilm.smooth((film.end - t) / .50));
			if (w < 1) {
				Vec3 real = mc.player.getEyePosition(pt);
				x = Mth.lerp(w, real.x, x); y = Mth.lerp(w, real.y, y); z = Mth.lerp(w, real.z, z);
				yaw = Mth.rotLerp(w, mc.player.getViewYRot(pt), yaw);
				pitch = Mth.lerp(w, mc.player.getViewXRot(pt), pitch);
				roll *= w;
				// The pose fov is a multiplier on the player's FOV, so 1 means unchanged.
				fov = Mth.lerp(w, 1f, fov);
			}
			cacheT = t;
			return cache = new RonovaFilm.Pose(x, y, z, yaw, pitch, roll, fov, p.ax(), p.ay(), p.az());
		} catch (RuntimeException e) { film = null; return null; } // a failing film is dropped
	}

	private static boolean finite(RonovaFilm.Pose p) {
		// Summing the components lets a single check catch any NaN or infinite value.
		return Double.isFinite(p.x() + p.y() + p.z() + p.ax() + p.ay() + p.az())
				&& Float.isFinite(p.yaw() + p.pitch() + p.roll() + p.fov());
	}

	/** Point the current film looks at. */
	private static Vec3 focus(double t, float pt, Minecraft mc) {
		// Kinds without a case keep the focus set in tryFilm, which is null unless an entity was
		// picked or the kind is 21.
		switch (film.kind) {
			case 7 -> {
				float chant = RonovaFilm.filmStrike(7);
				if (!film.locked && t >= chant - 0.10) {
					// Lock onto the nearest body that appeared since the film began.
					Clip best = null; double bd = 64 * 64; Vec3 pref = film.focus != null ? film.focus : film.p;
					for (Clip b : BODIES.values()) {
						// Only bodies recorded no earlier than 20 ticks before the film began
						// count; older bodies belong to earlier events.
						if (b.start < film.start - 20) continue;
						// Distance is measured from the current focus, or from the film origin
						// when there is none; the start value bd limits the search to 64 blocks.
						double d = b.fx.origin().distanceToSqr(pref);
						if (d < bd) { bd = d; best = b; }
					}
					if (best != null) { film.focus = best.fx.origin(); film.locked = true; film.focusId = -1; }
					else if (t >= chant + 0.40) { film.end = Math.min(film.end, (float) t + .35f); film.locked = true; } // no body: end shortly
				}
				// Before locking, the camera follows the picked entity's interpolated position
				// each frame, keeping the last known spot if it dies or unloads.
				if (!film.locked && film.focusId >= 0) {
					Entity eF = mc.level.getEntity(film.focusId);
					if (eF != null && eF.isAlive()) film.focus = eF.getPosition(pt);
				}
				return film.focus;
			}
			case 105 -> {
				for (Clip b : BINDS.values())
					if (Math.abs(b.start - film.start) <= 40 && b.fx.origin().distanceToSqr(film.p) <= 36) {
						Entity eF = mc.level.getEntity(b.fx.ownerId());
						return eF != null ? eF.getPosition(pt) : b.fx.target();
					}
				if (film.focusId >= 0) {
					Entity eF = mc.level.getEntity(film.focusId);
					if (eF != null) return eF.getPosition(pt);
				}
				return film.focus;
			}
			default -> { return film.focus; }
		}
	}

	// --- Camera shake and FOV ----------------------------------------------------------

	private static void angles(ViewportEvent.ComputeCameraAngles e) {
		float pt = (float) e.getPartialTick();
		var f = pose(pt);
		// Kick strength: the impact value from the VFX client plus the strongest beat shake.
		float k = RonovaFinalityVfxClient.impact(pt) + shake(pt, f != null);
		// Jitter from mixed sines, scaled by the current kick.
		double g = Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime() + pt;
		// Jitter runs on wall-clock milliseconds, so its rate does not depend on the tick rate;
		// roll sway uses game time plus partial tick instead.
		double t = Util.getMillis() / 1000.0;
		float ny = (float) (Math.sin(61 * t) * .6 + Math.sin(97 * t) * .4);
		float np = (float) (Math.sin(73 * t + 1.3) * .6 + Math.sin(109 * t) * .4);
		// During a film the camera angles are replaced by the film pose before the jitter is
		// added; otherwise the jitter is added to the vanilla angles.
		e.setPitch((f == null ? e.getPitch() : f.pitch()) + np * k);
		e.setYaw((f == null ? e.getYaw() : f.yaw()) + ny * k);
		e.setRoll((f == null ? e.getRoll() : f.roll()) + (float) Math.sin(g * 4.9) * k * .8f);
	}

	/**
	 * Strongest shake among the filmed beats: the viewer's own film shakes fully, others fall off with distance.
	 * Capped at 2.4.
	 */
	private static float shake(float pt, boolean filming) {
		var mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null) return 0;
		float max = 0;
		for (Beat b : BEATS) {
			if (b.kind >= 200) continue; // unfilmed effects do not shake the camera
			double t = (mc.level.getGameTime() - b.start + pt) / 20.0;
			float s = RonovaFilm.shake(b.kind, t, b.fx.radius());
			if (s <= 0) continue;
			boolean local = filming && film != null && film.fx == b.fx; // the watched film is always full
			double d = Math.sqrt(mc.player.distanceToSqr(b.fx.origin()));
			// Full strength inside r, fading to zero over the next 64 blocks. Example: radius 10
			// gives r = 26, so at 58 blocks fall = 1 − 32/64 = 0.5, and from 90 blocks it is 0.
			double r = Math.max(8, b.fx.radius()) + 16;
			float fall = local ? 1 : (float) Mth.clamp(1 - (d - r) / 64.0, 0, 1);
			max = Math.max(max, s * fall);
		}
		return Math.min(max, 2.4f);
	}

	private static void fov(ViewportEvent.ComputeFov e) {
		var f = pose((float) e.getPartialTick());
		// Film FOV multiplier times up to 8% widening per unit of impact.
		e.setFOV(e.getFOV() * (f == null ? 1 : f.fov())
				* (1 + RonovaFinalityVfxClient.impact((float) e.getPartialTick()) * .08));
	}

	// --- Performance: pose clips the renderer pulls into the player model ----------------------------------

	/** Seconds since the entity's death effect, or -1 when there is none. */
	public static float deathAge(LivingEntity e) {
		if (e == null) return -1;
		Long s = DEATHS.get(e.getId());
		var mc = Minecraft.getInstance();
		// Includes the frame's partial tick so the value moves smoothly between ticks.
		return s != null && mc.level != null ? (mc.level.getGameTime() - s + mc.getTimer().getGameTimeDeltaPartialTick(false)) / 20f : -1;
	}

	/**
	 * Pose kinds 101 to 106 have fixed lengths in seconds; film-linked poses use the film length,
	 * but never less than one second.
	 */
	private static float poseLength(int kind) {
		return switch (kind) {
			case 101, 104 -> 1.2f;
			case 102, 106 -> 1.8f;
			case 103 -> 1.4f;
			case 105 -> 1.6f;
			default -> Math.max(1.0f, RonovaFilm.length(kind));
		};
	}

	/**
	 * Piecewise keyframe sampler over 8-value frames: before the first time it returns the first
	 * frame, after the last the last frame, otherwise a smoothed blend of the two frames around t.
	 * Example: times {0, .2, .35, …} at t = .275 blends frames 1 and 2 with smooth(0.5). Frames
	 * may be returned as they are, so callers change only frames built for that call.
	 */
	private static float[] track(float t, float[] ts, float[][] ks) {
		int n = Math.min(ts.length, ks.length);
		if (n == 0) return new float[8];
		if (t <= ts[0]) return ks[0];
		for (int i = 1; i < n; i++) if (t <= ts[i]) {
			// The 0.001 floor keeps repeated key times from dividing by zero.
			float a = RonovaFilm.smooth((t - ts[i - 1]) / Math.max(.001f, ts[i] - ts[i - 1]));
			float[] A = ks[i - 1], B = ks[i]; float[] o = new float[8];
			for (int j = 0; j < 8; j++) o[j] = A[j] + (B[j] - A[j]) * a;
			return o;
		}
		return ks[n - 1];
	}

	/** Key frame: right arm x,y,z, left arm x,y,z, head pitch offset, leg spread (+r/-l). */
	private static float[] k(float... a) { return a; }

	/**
	 * Mixes seed and index into a float in [0, 1) taken from the top 24 bits of the mixed value;
	 * the same inputs always give the same result.
	 */
	private static float hash(long seed, int i) {
		long x = seed * 0x9E3779B97F4A7C15L + i * 0xBF58476D1CE4E5B9L;
		x ^= x >>> 31;
		x *= 0x94D049BB133111EBL;
		x ^= x >>> 29;
		return (x >>> 40) / 16777216f;
	}

	/** Blends the entity's pose clip onto the humanoid model. */
	public static void animate(LivingEntity e, HumanoidModel<?> m, float pt) {
		if (e == null || m == null) return;
		PoseClip p = POSES.get(e.getId());
		var mc = Minecraft.getInstance();
		if (p == null || mc.level == null) return;
		// Age in seconds with the partial tick clamped to [0, 1]; out-of-range ages leave the
		// model untouched.
		float age = (mc.level.getGameTime() - p.start + Mth.clamp(pt, 0, 1)) / 20f;
		float L = poseLength(p.kind);
		if (!Float.isFinite(age) || age < 0 || age > L) return;
		// Envelope: eases in over the first 0.2 s and out over the last 0.35 s; the clip's angles
		// are mixed in by this weight.
		float env = RonovaFilm.smooth(age / .2f) * (1 - RonovaFilm.smooth((age - (L - .35f)) / .35f));
		if (env < .01f) return;
		float S = RonovaFilm.filmStrike(p.kind);
		float[] v;
		float tremble = 0, osc = 0; // tremble on tense holds, slow oscillation on long poses
		switch (p.kind) {
			case 0, 30 -> {
				boolean sac = p.kind == 30;
				// No payload radius is available here, so the slay time uses a fixed radius of 40
				// and is kept at least 0.8 s after the strike.
				float sl = Math.max(S + .8f, RonovaFilm.slay(p.kind, 40f)), stare = sac ? 6.4f : 5f;
				// Frame times for kind 30 and kind 0; each time array must have as many entries as
				// its frame array (13 and 15), since track uses the shorter of the two.
				v = track(age, sac ? new float[]{0,.25f,.8f,1.4f,2.4f,6.3f,6.45f,7f,S-.5f,S-.15f,S+.05f,S+.6f,L}
								: new float[]{0,.25f,.8f,1.4f,2.4f,4.9f,5.05f,5.6f,S-.5f,S-.15f,S+.05f,S+.6f,sl,sl+.12f,L-.6f},
						sac ? new float[][]{
							k(-.3f,0,.10f,-.10f,0,-.10f,  0, 0), k(-2.95f,0,.15f,-.35f,0,-.25f,-.3f,0),
							k(-3.0f,0,.2f,-.6f,0,-.5f,-.35f,0), k(-2.5f,0,.9f,-2.5f,0,-.9f,-.4f,.10f),
							k(-1.9f,0,1.25f,-1.9f,0,-1.25f,-.25f,.12f), k(-1.7f,0,1.35f,-1.7f,0,-1.35f,-.2f,.12f),
							k(-1.5f,0,1.0f,-1.5f,0,-1.0f,.10f,.10f), k(-.2f,0,.25f,-.2f,0,-.25f,.4f,0),
							k(-.3f,0,.3f,-.3f,0,-.3f,.45f,0), k(-2.9f,0,.30f,-.9f,0,-.40f,-.2f,.14f),
							k(-1.20f,0,-.05f,-.25f,0,-.9f,.25f,.18f), k(-0.40f,0,1.45f,-0.40f,0,-1.45f,-.5f,.16f),
							k(-0.40f,0,1.45f,-0.40f,0,-1.45f,-.5f,.16f) }
								: new float[][]{
							k(-.3f,0,.10f,-.10f,0,-.10f,  0, 0), k(-2.95f,0,.15f,-.35f,0,-.25f,-.3f,0),
							k(-3.0f,0,.2f,-.6f,0,-.5f,-.35f,0), k(-2.5f,0,.9f,-2.5f,0,-.9f,-.4f,.10f),
							k(-1.9f,0,1.25f,-1.9f,0,-1.25f,-.25f,.12f), k(-1.7f,0,1.35f,-1.7f,0,-1.35f,-.2f,.12f),
							k(-1.5f,0,1.0f,-1.5f,0,-1.0f,.10f,.10f), k(-1.45f,-.15f,.15f,-.3f,.2f,-.45f,.05f,.08f),
							k(-1.60f,-.10f,.10f,-.4f,.3f,-.6f,.10f,.10f),
							k(-2.9f,0,.30f,-.9f,0,-.40f,-.2f,.14f),
							k(-1.20f,0,-.05f,-.25f,0,-.9f,.25f,.18f),
							k(-0.4f,0,1.45f,-0.4f,0,-1.45f,-.35f,.14f), k(-0.5f,0,1.35f,-0.45f,0,-1.35f,-.3f,.14f),
							k(-1.65f,-.10f,.05f,-.5f,0,-1.1f,.05f,.10f),
							k(-1.0f,0,.4f,-0.4f,0,-.4f,0,.05f) });
				osc = RonovaFilm.window(age, 1.4, stare, .4) * .05f;
				tremble = sac ? RonovaFilm.window(age, 7.0, S, .4) * .09f
						: RonovaFilm.window(age, stare + .6f, S, .4) * .06f;
				tremble += RonovaFilm.punch(age, S, 0.5) * .05f;
			}
			case 15 -> {
				v = track(age, new float[]{0,.2f,.35f,1.2f,2.5f},
						new float[][]{k(-.6f,.3f,0,-.6f,-.3f,0,0,0), k(-1.3f,.7f,-.2f,-1.3f,-.7f,.2f,.25f,0),
							k(-2.4f,0,1.2f,-2.4f,0,-1.2f,-.4f,.15f), k(-1.2f,0,.9f,-1.2f,0,-.9f,-.2f,.08f),
							k(-.3f,0,.2f,-.3f,0,-.2f,0,0)});
			}
			case 45 -> {
				v = track(age, new float[]{0,.9f,1.4f,2.5f},
						new float[][]{k(-.4f,0,1.4f,-.4f,0,-1.4f,-.3f,.10f), k(-1.2f,.6f,-.2f,-1.2f,-.6f,.2f,.2f,0),
							k(-.8f,.3f,0,-.8f,-.3f,0,.05f,0), k(-.2f,0,.1f,-.2f,0,-.1f,0,0)});
			}
			case 7 -> {
				v = track(age, new float[]{0,.4f,2f,3f,4.3f,4.6f,S,6.5f,RonovaFilm.length(7)},
						new float[][]{k(-.5f,-.2f,0,-.6f,.2f,-.1f,0, 0), k(-1.25f,-.45f,0,-1.9f,.35f,-.20f,.12f,0),
							k(-1.3f,-.45f,0,-1.95f,.35f,-.20f,.14f,0), k(-1.6f,-.3f,.05f,-2.1f,.30f,-.20f,.18f,0),
							k(-2.2f,-.10f,.15f,-2.2f,.10f,-.15f,-.10f,.05f), k(-1.57f,0,0,-.4f,0,-.3f,.05f,.08f),
							k(-1.0f,.3f,-.1f,-.4f,0,-.3f,0,.05f), k(-0.6f,0,0.1f,-0.3f,0,-.2f,0,0), k(-.2f,0,.1f,-.2f,0,-.1f,0,0)});
				osc = RonovaFilm.window(age, .4, 4.3, .3) * .12f;
				tremble = RonovaFilm.window(age, 3.0, 4.3, .3) * .03f;
			}
			case 6 -> {
				v = track(age, new float[]{0,.3f,.6f,1.8f,2.2f,3.5f,3.9f,S,S+1.1f,RonovaFilm.length(6)},
						new float[][]{k(-.4f,0,.1f,-.2f,0,-.1f,0,0), k(-2.6f,0,.2f,-.5f,0,-.3f,-.2f,0),
							k(-2.9f,0,.35f,-2.9f,0,-.35f,-.35f,.05f), k(-2.9f,0,.35f,-2.9f,0,-.35f,-.35f,.05f),
							k(-1.6f,-.25f,.25f,-1.6f,.25f,-.25f,0,.10f), k(-1.5f,-.30f,.30f,-1.5f,.30f,-.30f,.05f,.10f),
							k(-1.1f,.60f,-.35f,-1.1f,-.60f,.35f,.10f,.10f),
							k(-.5f,0,1.5f,-.5f,0,-1.5f,-.35f,.15f), k(-.5f,0,1.4f,-.5f,0,-1.4f,-.3f,.12f), k(-.3f,0,.3f,-.3f,0,-.3f,0,0)});
				osc = RonovaFilm.window(age, 2.2, 3.6, .2) * .12f;
				tremble = RonovaFilm.window(age, 3.5, 3.9, .1) * .05f;
			}
			case 21 -> {
				v = track(age, new float[]{0,1f,S,S+.4f,4f,5f},
						new float[][]{k(.3f,0,.3f,.3f,0,-.3f,-.2f,.05f), k(.25f,0,.15f,.25f,0,-.15f,-.45f,0),
							k(.25f,0,.15f,.25f,0,-.15f,-.45f,0), k(.45f,0,.4f,.45f,0,-.4f,-.6f,.1f),
							k(-.6f,.3f,.2f,-.6f,-.3f,-.2f,-.5f,.05f), k(-.2f,0,.1f,-.2f,0,-.1f,-.3f,0)});
				tremble = .03f;
			}
			case 101 -> {
				// Offsetting head pitch by about a quarter turn points the raised arm along the
				// view.
				float aim = m.head.xRot - 1.5708f; // arm follows the head's aim
				float k = RonovaFilm.punch(age, RonovaFilm.strike(1), .35) * .55f;
				v = track(age, new float[]{0,.15f,.9f,1.2f}, new float[][]{
					k(-.8f,0,0,-.5f,.3f,0,0,0), k(aim,m.head.yRot,0,-1.1f,.55f,0,0,0),
					k(aim,m.head.yRot,0,-1f,.5f,0,0,0), k(-.4f,0,0,-.3f,0,0,0,0)});
				// Recoil pulse taken from the arm's x rotation around the kind-1 strike time; safe
				// because v is freshly built here.
				v[0] -= k; // recoil
				tremble = RonovaFilm.window(age, .1, .5, .1) * .03f;
			}
			case 102 -> {
				v = track(age, new float[]{0,.3f,.8f,1f,1.8f}, new float[][]{
					k(-1.5f,0,.2f,-1.5f,0,-.2f,0,0), k(-2.9f,0,.3f,-2.9f,0,-.3f,-.4f,0),
					k(-2.9f,0,.35f,-2.9f,0,-.35f,-.4f,0), k(-1.3f,0,.2f,-1.3f,0,-.2f,.1f,.05f),
					k(-.4f,0,.1f,-.4f,0,-.1f,0,0)});
			}
			case 103 -> {
				v = track(age, new float[]{0,.2f,1.1f,1.4f}, new float[][]{
					k(-.3f,0,.1f,-.8f,.2f,0,0,0), k(-.4f,0,.1f,-1.45f,.35f,-.1f,0,0),
					k(-.4f,0,.1f,-1.45f,.35f,-.1f,0,0), k(-.3f,0,.1f,-.5f,0,0,0,0)});
			}
			case 104 -> {
				v = track(age, new float[]{0,.8f,1.2f}, new float[][]{
					k(-.3f,0,.9f,-.3f,0,-.9f,-.15f,0), k(-.9f,0,1.2f,-.9f,0,-1.2f,-.25f,.05f),
					k(-.5f,0,.6f,-.5f,0,-.6f,-.1f,0)});
			}
			case 105 -> {
				v = track(age, new float[]{0,.35f,.55f,.9f,1.6f}, new float[][]{
					k(-1.2f,-.1f,0,-.5f,0,-.1f,0,0), k(-1.6f,-.1f,0,-.6f,0,-.2f,.05f,0),
					k(-.5f,.2f,.1f,-.4f,0,-.3f,.2f,.08f), k(-.6f,.15f,.1f,-.4f,0,-.3f,.15f,.05f),
					k(-.3f,0,.1f,-.3f,0,-.1f,0,0)});
				tremble = RonovaFilm.window(age, .55, 1.2, .1) * .05f;
			}
			case 106 -> {
				v = track(age, new float[]{0,.3f,.6f,1f,1.8f}, new float[][]{
					k(-1.2f,-.2f,0,-.5f,0,-.1f,0,0), k(-1.7f,-.4f,0,-.6f,.2f,-.2f,.05f,0),
					k(-1.2f,.9f,.6f,-1.1f,-.6f,-.8f,-.1f,.1f),
					k(-.9f,.6f,.8f,-.9f,-.4f,-.9f,-.1f,.08f),
					k(-.3f,0,.1f,-.3f,0,-.1f,0,0)});
			}
			default -> { return; }
		}
		float t = age;
		// Tremble and oscillation use different frequencies and phases on each arm so the limbs do
		// not move in step.
		float tr = (float) Math.sin(t * 41) * tremble, tr2 = (float) Math.cos(t * 37 + 1.3f) * tremble;
		float breathe = (float) Math.sin(t * 2.2f) * osc, clatter = (float) Math.sin(t * 3.1f) * osc;
		// Kind 7 moves the right arm's y and the left arm's x with their own sines; other kinds
		// let the breathe term move x lightly and z fully.
		float raX = v[0] + tr + (p.kind == 7 ? 0 : breathe * .4f);
		float raY = v[1] + (p.kind == 7 ? clatter : 0), raZ = v[2] + breathe;
		float laX = v[3] + tr2 + (p.kind == 7 ? (float) Math.sin(t * 2.3f + 1) * osc * .7f : breathe * .4f);
		float laY = v[4], laZ = v[5] - breathe;
		// A non-finite value aborts the whole pose, leaving the vanilla model as it was.
		if (!Float.isFinite(raX + raY + raZ + laX + laY + laZ + v[6] + v[7])) return;
		m.rightArm.xRot = Mth.lerp(env, m.rightArm.xRot, raX);
		m.rightArm.yRot = Mth.lerp(env, m.rightArm.yRot, raY);
		m.rightArm.zRot = Mth.lerp(env, m.rightArm.zRot, raZ);
		m.leftArm.xRot = Mth.lerp(env, m.leftArm.xRot, laX);
		m.leftArm.yRot = Mth.lerp(env, m.leftArm.yRot, laY);
		m.leftArm.zRot = Mth.lerp(env, m.leftArm.zRot, laZ);
		// The head offset is added to the vanilla pitch rather than blended, then clamped to
		// between −1.5 and 1.2 radians.
		m.head.xRot = Mth.clamp(m.head.xRot + env * (v[6] + tr * .3f), -1.5f, 1.2f);
		m.rightLeg.zRot = Mth.lerp(env, m.rightLeg.zRot, v[7]);
		// Leg spread is mirrored: the right leg gets +v[7], the left −v[7].
		m.leftLeg.zRot = Mth.lerp(env, m.leftLeg.zRot, -v[7]);
		// The hat layer copies the head so it follows the new pitch.
		m.hat.copyFrom(m.head);
	}

	// --- Title cards ---------------------------------------------------------------------

	private static List<Title> titles(int kind, float radius) {
		List<Title> l = new ArrayList<>();
		float S = RonovaFilm.filmStrike(kind), L = RonovaFilm.length(kind);
		switch (kind) {
			case 0 -> {
				float sl = RonovaFilm.slay(kind, radius);
				l.add(new Title(T + "finality.1", .1f, 2.6f, true, true));
				l.add(new Title(T + "finality.2", 5.7f, S - .45f, false, true));
				l.add(new Title(T + "finality.3", sl + .2f, L - .3f, false, true));
			}
			case 30 -> {
				float sl = RonovaFilm.slay(kind, radius);
				l.add(new Title(T + "finality.1", .10f, 2.9f, true, true));
				l.add(new Title(T + "sacrifice.2", .95f, 2.9f, false, true));
				l.add(new Title(T + "finality.2", 7f, S - .30f, false, true));
				l.add(new Title(T + "sacrifice.3", sl + .10f, L - .60f, false, true));
			}
			case 6 -> {
				l.add(new Title(T + "domain.title", .2f, 2.2f, true, false));
				l.add(new Title(T + "domain.sub", 1.8f, 4.2f, false, true));
			}
			case 7 -> {
				l.add(new Title(T + "gate.title", .2f, 1.6f, true, false));
				l.add(new Title(T + "gate.chant.1", 1f, 3f, false, true));
				l.add(new Title(T + "gate.chant.2", 3f, S, false, true));
				l.add(new Title(T + "gate.taken", S + .2f, L - .4f, false, true));
			}
			case 15 -> l.add(new Title(T + "incarnate.title", .35f, 2.3f, true, false));
			case 21 -> {
				l.add(new Title(T + "gate.soul.1", 1f, 2.6f, true, false));
				l.add(new Title(T + "gate.soul.2", 2.4f, 4.8f, false, true));
			}
			case 36 -> {
				l.add(new Title(T + "arrival.title", .3f, 2.9f, true, false));
				l.add(new Title(T + "arrival.sub", 1f, 3.1f, false, true));
			}
			case 45 -> l.add(new Title(T + "incarnate.return", .3f, 2.3f, false, true));
			case 105 -> {
				l.add(new Title(T + "chains.title", .3f, 2.2f, true, false));
				l.add(new Title(T + "chains.sub", .9f, 2.4f, false, true));
			}
			case 106 -> {
				l.add(new Title(T + "copies.title", .3f, 2.0f, true, false));
				l.add(new Title(T + "copies.sub", 1.2f, 3.4f, false, true));
			}
			default -> {}
		}
		return l;
	}

	// --- HUD: vignette, fades, lids and letterbox bars -----------------------------------

	private static void hud(RenderGuiEvent.Post e) {
		// Draws nothing unless pose() returns a film pose for this frame.
		float pt = e.getPartialTick().getGameTimeDeltaPartialTick(false);
		RonovaFilm.Pose p = pose(pt);
		if (p == null || film == null) return;
		var mc = Minecraft.getInstance();
		double t = filmTime(pt);
		GuiGraphics g = e.getGuiGraphics();
		int w = g.guiWidth(), h = g.guiHeight();
		float S = RonovaFilm.filmStrike(film.kind), L = film.end;
		// The lid close at the end of kind 30 uses this, so only the caster sees it.
		boolean owner = mc.player != null && film.fx.ownerId() == mc.player.getId();
		try {
			// Strength of the red edge vignette, rising over a per-kind window that ends at the
			// strike; kinds without a case get none.
			float build = switch (film.kind) {
				case 0 -> RonovaFilm.window(t, 2.4, S, 0.5);
				case 6 -> RonovaFilm.window(t, 1.8, S, 0.4);
				case 7 -> RonovaFilm.window(t, 3.0, S, 0.3);
				case 21 -> RonovaFilm.window(t, 0.0, 5.0, 0.5) * .6f;
				case 30 -> RonovaFilm.window(t, 3.0, S, 0.5);
				default -> 0f;
			};
			if (build > .01f) {
				// Dark red edge bands pulsing with a heartbeat.
				double ph = 1.1 * t % 1.0;
				float beat = (float) (Math.exp(-Math.pow((ph - .05) / .05, 2.0))
						+ .6 * Math.exp(-Math.pow((ph - .22) / .06, 2.0)));
				int a = Mth.clamp((int) (build * (.42f + .3f * beat) * 255f), 0, 255);
				int c = a << 24 | 0x46040f;
				// Edge bands are 20 to 24 percent of screen height, widening on each pulse.
				int band = (int) (h * (.2f + .04f * beat));
				g.fillGradient(0, 0, w, band, c, 0);
				g.fillGradient(0, h - band, w, h, 0, c);
				g.pose().pushPose();
				// Rotating a top-edge strip by 90° about Z turns it into a vertical strip;
				// shifting it by band first keeps it on screen, with the dark end at the left
				// edge.
				g.pose().translate(band, 0f, 0f);
				g.pose().mulPose(Axis.ZP.rotationDegrees(90f));
				g.fillGradient(0, 0, h, band, 0, c);
				g.pose().popPose();
				g.pose().pushPose();
				// The same strip shifted by the full width lands on the right edge, with its
				// gradient reversed so the dark end is outside.
				g.pose().translate(w, 0f, 0f);
				g.pose().mulPose(Axis.ZP.rotationDegrees(90f));
				g.fillGradient(0, 0, h, band, c, 0);
				g.pose().popPose();
			}
			float[] fade = fade(film.kind, t, S, L, owner);
			if (film.distant) {
				// Distant films fade in and out through black.
				float edge = Math.max(1 - RonovaFilm.smooth(t / .35), RonovaFilm.smooth((t - (L - .35)) / .35));
				// The black edge fade replaces the per-kind flash only when it is stronger.
				if (edge > fade[0]) fade = new float[]{edge, 0, 0, 0};
			}
			if (fade[0] > .004f) g.fill(0, 0, w, h, argb(fade[0], fade[1], fade[2], fade[3]));
			// Lids close at the end of the owner's kind-30 film and open at the start of kind 36.
			float lid = film.kind == 30 && owner ? RonovaFilm.smooth((t - (RonovaFilm.length(30) - .55)) / .55)
					: film.kind == 36 ? 1 - RonovaFilm.smooth(t / .7) : 0;
			if (lid > .005f) {
				// Each lid covers half the screen at full close; the extra pixel leaves no seam
				// where the two meet.
				int lh = (int) (h * .5f * lid) + 1;
				int curve = (int) (h * .08f * lid);
				g.fill(0, 0, w, lh, 0xFF050003);
				g.fill(0, h - lh, w, h, 0xFF050003);
				g.fillGradient(0, lh, w, lh + curve, 0xFF050003, 0x00050003);
				g.fillGradient(0, h - lh - curve, w, h - lh, 0x00050003, 0xFF050003);
			}
			// Letterbox bars grow to 11% of screen height and shrink again over 0.35 s at each end
			// of the film.
			int bar = Math.round(h * .11f * RonovaFilm.window(t, 0.0, L, .35));
			g.fill(0, 0, w, bar, 0xFF050004);
			g.fill(0, h - bar, w, h, 0xFF050004);
			if (bar > 2) {
				g.fill(0, bar, w, bar + 1, 0x66501018);
				g.fill(0, h - bar - 1, w, h - bar, 0x66501018);
			}
		} catch (RuntimeException ignored) {}
	}

	/** Full-screen flash per film kind: {alpha, red, green, blue}. */
	private static float[] fade(int kind, double t, float S, float L, boolean owner) {
		return switch (kind) {
			// Kind 0 takes the strongest of three flashes: two short ones at 5.0 and 5.3 s and one
			// at the strike.
			case 0 -> new float[]{Math.max(RonovaFilm.punch(t, 5.0, .14) * .55f,
					Math.max(RonovaFilm.punch(t, 5.3, .12) * .45f, RonovaFilm.punch(t, S, .35) * .5f)), 0, 0, 0};
			case 6 -> {
				float red = RonovaFilm.smooth((t - (S - .3)) / .3) * (1 - RonovaFilm.smooth((t - S - .3) / .6));
				// A flash that rises over the 0.3 s before the strike and fades over 0.6 s after
				// it, with its red channel dropping to zero right after the strike.
				yield new float[]{red * .9f, (float) (.23 * (1 - RonovaFilm.smooth((t - S) / .2))), 0, .02f};
			}
			case 7 -> new float[]{RonovaFilm.punch(t, S, .5) * .7f, .23f, 0, .02f};
			case 15 -> new float[]{RonovaFilm.window(t, .22, .5, .1), 0, 0, 0};
			case 21 -> {
				float q = RonovaFilm.smooth(t / .8);
				// Fades from full alpha at start to none by 2 s while the color eases from white
				// toward a dark red tone over 0.8 s.
				yield new float[]{1 - RonovaFilm.smooth(t / 2.0), 1 - .77f * q, 1 - q, 1 - .98f * q};
			}
			case 30 -> new float[]{Math.max(RonovaFilm.punch(t, 6.4, .14) * .55f,
					RonovaFilm.punch(t, S + .1f, .5) * .7f), RonovaFilm.punch(t, S + .1f, .5) * .2f, 0, 0};
			case 36 -> new float[]{1 - RonovaFilm.smooth(t / .6), 0, 0, 0};
			case 45 -> new float[]{RonovaFilm.window(t, .75, .95, .08) * .8f, 0, 0, 0};
			case 105 -> new float[]{RonovaFilm.punch(t, .5, .3) * .35f, .35f, 0, .03f};
			case 106 -> new float[]{RonovaFilm.punch(t, .6, .4) * .4f, .35f, 0, .03f};
			default -> new float[]{0, 0, 0, 0};
		};
	}

	/**
	 * Packs four 0..1 floats into one ARGB int, clamping each channel to 0..255. Example: argb(.5,
	 * 1, 0, 0) gives 0x7FFF0000.
	 */
	private static int argb(float a, float r, float g, float b) {
		return Mth.clamp((int) (a * 255f), 0, 255) << 24 | Mth.clamp((int) (r * 255f), 0, 255) << 16
				| Mth.clamp((int) (g * 255f), 0, 255) << 8 | Mth.clamp((int) (b * 255f), 0, 255);
	}

	/** Draws a caption, revealing its words one at a time when the title asks for it. */
	private static void drawTitle(GuiGraphics g, Minecraft mc, Title ttl, float t, int w, int h, int bar) {
		String s = I18n.get(ttl.key);
		if (s == null || s.isEmpty()) return;
		float a = RonovaFilm.window(t, ttl.t0, ttl.t1, .3);
		if (a < .03f) return;
		// Big titles shrink in from oversize, then swell slightly.
		float slam = Mth.clamp((t - ttl.t0) / .35f, 0, 1);
		float s2 = ttl.big ? (2.3f + (1.0f - 2.3f) * slam * slam) * 2.6f : 1.35f;
		s2 *= ttl.big ? 1 + .06f * RonovaFilm.easeOut((t - ttl.t0 - .35f) / .9f) : 1;
		String ins = ttl.big ? "ronova:title" : "ronova:subtitle";
		String[] words = s.split(" ");
		int shown = words.length;
		float lastA = 1;
		if (ttl.words && words.length > 1) {
			float per = Math.min(.24f, (ttl.t1 - ttl.t0 - .8f) / words.length);
			float j = (t - ttl.t0) / Math.max(.06f, per);
			shown = Mth.clamp((int) j + 1, 1, words.length);
			lastA = shown == words.length && j >= words.length ? 1 : Mth.clamp(j - (shown - 1), 0, 1);
		}
		float total = mc.font.width(styled(s, ins)) * s2, x = (w - total) / 2f;
		float y = ttl.big ? h * .34f : h - bar - 18 - 9 * s2;
		PoseStack ps = g.pose();
		ps.pushPose();
		ps.translate(x, y, 200);
		ps.scale(s2, s2, 1);
		int fg = Mth.clamp((int) (a * 0xFF), 8, 0xFF) << 24 | (ttl.big ? 0xF2D6D8 : 0xE6B0B6);
		String head = String.join(" ", Arrays.copyOf(words, shown - 1));
		if (!head.isEmpty()) g.drawString(mc.font, styled(head, ins), 0, 0, fg, true);
		int fa = Mth.clamp((int) (a * lastA * 0xFF), 0, 0xFF);
		if (fa >= 8) {
			int wWidth = head.isEmpty() ? 0 : mc.font.width(styled(head + " ", ins));
			g.drawString(mc.font, styled(words[shown - 1], ins), wWidth, (int) ((1 - lastA) * -3), fa << 24 | (ttl.big ? 0xFFE0E2 : 0xF0C0C6), true);
		}
		ps.popPose();
	}

	private static Component styled(String s, String ins) {
		return Component.literal(s).withStyle(st -> st.withInsertion(ins));
	}
}
