/*
 * Schedules and plays timed sound cues for visual effects on the client. Static sheets map an
 * effect kind to a list of cues, each with a time in seconds, a sound, a volume, a pitch and an
 * anchor. start turns each cue that is still in the future into a pending entry at an absolute
 * game tick, and a client tick listener, registered on the first start, plays the entries that are
 * due. The anchor decides where play puts the sound: the effect's start point, its end point,
 * points above them, a tracked entity, or the camera. The pending list is static and shared by all
 * effects, and entries are matched by owner and kind.
 */
package com.github.prinevo.moreskills.client.fx.phainon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Holds only static state and methods, so the private constructor keeps it from being
 * instantiated.
 */
public final class PhainonSounds {
	private PhainonSounds() {}

	/**
	 * These values serve both as sheet kinds and as cue anchors; as an anchor, O means the
	 * caster's position, or the tracked entity when there is one.
	 */
	private static final int O = 0, END = 1, STRIKE = 2, TEAR = 3, CAGE = 4, SKY = 5, STAR = 6, LAND = 7;
	// Camera-pinned.
	private static final int CAM = 8;

	/**
	 * The sound is typed as Object because a cue may hold either a SoundEvent or a Holder wrapping
	 * one; play unwraps it.
	 */
	private record Cue(float time, Object sound, float volume, float pitch, int at) {}

	/**
	 * Filled only by the static initializer, so it is only read after class loading.
	 */
	private static final Map<Integer, List<Cue>> SHEETS = new HashMap<>();

	// Each cue is five values: time (seconds), sound, volume, pitch, anchor.
	private static void sheet(int kind, Object... cues) {
		// computeIfAbsent makes a second sheet call for the same kind append to the existing list
		// instead of replacing it.
		List<Cue> list = SHEETS.computeIfAbsent(kind, k -> new ArrayList<>());
		// The array length must be a multiple of five, or the last group reads past the end; the
		// anchor must be boxed as an Integer, while time, volume and pitch may be any Number.
		for (int i = 0; i < cues.length; i += 5)
			list.add(new Cue(((Number) cues[i]).floatValue(), cues[i + 1],
					((Number) cues[i + 2]).floatValue(), ((Number) cues[i + 3]).floatValue(),
					((Integer) cues[i + 4]).intValue()));
	}

	static {
		// TEAR and O both use these same cue values, so a change here affects both kinds.
		Object[] transform = {0.0, SoundEvents.BEACON_ACTIVATE, 2, 0.6, O,
				0.05, SoundEvents.AMETHYST_BLOCK_RESONATE, 2, 0.5, O,
				0.30, SoundEvents.CONDUIT_ACTIVATE, 2, 0.7, O,
				0.50, SoundEvents.BEACON_POWER_SELECT, 2, 0.55, O,
				0.60, SoundEvents.GENERIC_EXPLODE, 3, 0.6, O,
				0.60, SoundEvents.TOTEM_USE, 2, 0.75, O,
				0.60, SoundEvents.WARDEN_SONIC_BOOM, 1.5f, 1.3, O,
				0.66, SoundEvents.MACE_SMASH_GROUND_HEAVY, 3, 0.6, O,
				0.75, SoundEvents.AMETHYST_CLUSTER_BREAK, 2, 0.7, O,
				0.85, SoundEvents.AMETHYST_CLUSTER_BREAK, 2, 0.55, O,
				1.20, SoundEvents.FIRE_AMBIENT, 2, 0.7, O,
				1.85, SoundEvents.RESPAWN_ANCHOR_CHARGE, 2.5f, 0.55, O,
				1.90, SoundEvents.BLAZE_AMBIENT, 2, 0.5, O,
				2.50, SoundEvents.FIRECHARGE_USE, 2, 0.55, O,
				3.05, SoundEvents.END_PORTAL_SPAWN, 1.2f, 1.3, O,
				3.30, SoundEvents.BELL_RESONATE, 2, 0.6, O,
				4.20, SoundEvents.BELL_BLOCK, 2.5f, 0.5, O,
				4.25, SoundEvents.LIGHTNING_BOLT_THUNDER, 3, 1.1, O,
				4.35, SoundEvents.PLAYER_LEVELUP, 1.5f, 0.55, O};
		sheet(TEAR, transform);
		sheet(O, transform);
		// The anchors move from the caster (O) to the end point (STRIKE), then to a point past and
		// above the end (TEAR), so the sound follows the effect along its path.
		sheet(SKY, 0.0, SoundEvents.BEACON_POWER_SELECT, 2, 1.8, O,
				0.05, SoundEvents.TRIDENT_RIPTIDE_1, 2, 1.5, O,
				0.20, SoundEvents.AMETHYST_BLOCK_CHIME, 2, 1.6, O,
				0.42, SoundEvents.AMETHYST_BLOCK_RESONATE, 2.5f, 2.0, O,
				0.60, SoundEvents.TRIDENT_RIPTIDE_3, 3, 0.85, O,
				0.62, SoundEvents.WIND_CHARGE_BURST, 2.5f, 0.6, O,
				0.90, SoundEvents.LIGHTNING_BOLT_IMPACT, 4, 1.25, STRIKE,
				0.90, SoundEvents.GLASS_BREAK, 3, 0.6, STRIKE,
				0.90, SoundEvents.SHULKER_BULLET_HIT, 3, 0.7, STRIKE,
				1.00, SoundEvents.CHORUS_FRUIT_TELEPORT, 2, 0.5, STRIKE,
				1.15, SoundEvents.ENDERMAN_TELEPORT, 2, 0.55, STRIKE,
				1.35, SoundEvents.LIGHTNING_BOLT_IMPACT, 2.5f, 1.7, STRIKE,
				1.45, SoundEvents.LIGHTNING_BOLT_IMPACT, 2, 1.9, STRIKE,
				1.60, SoundEvents.LIGHTNING_BOLT_IMPACT, 2, 1.5, STRIKE,
				1.70, SoundEvents.BEACON_DEACTIVATE, 2, 1.6, STRIKE,
				1.85, SoundEvents.ILLUSIONER_CAST_SPELL, 2.5f, 0.6, TEAR,
				2.00, SoundEvents.WARDEN_SONIC_BOOM, 4, 0.7, TEAR,
				2.00, SoundEvents.GLASS_BREAK, 4, 0.45, TEAR,
				2.02, SoundEvents.END_PORTAL_FRAME_FILL, 4, 0.5, TEAR,
				2.10, SoundEvents.AMETHYST_CLUSTER_BREAK, 3, 0.5, TEAR,
				2.30, SoundEvents.PORTAL_TRIGGER, 1.5f, 1.6, TEAR,
				2.60, SoundEvents.AMETHYST_BLOCK_CHIME, 2, 0.7, TEAR,
				2.90, SoundEvents.AMETHYST_BLOCK_CHIME, 2, 0.9, TEAR,
				3.30, SoundEvents.CHORUS_FRUIT_TELEPORT, 3, 0.4, TEAR,
				3.35, SoundEvents.BEACON_DEACTIVATE, 3, 0.5, TEAR);
		// Heartbeats grow louder and higher as the charge builds.
		sheet(STAR, 0.20, SoundEvents.WARDEN_HEARTBEAT, 2, 0.80, O,
				1.20, SoundEvents.WARDEN_HEARTBEAT, 2, 0.85, O,
				2.00, SoundEvents.WARDEN_HEARTBEAT, 2, 0.90, O,
				2.50, SoundEvents.RESPAWN_ANCHOR_CHARGE, 2.0f, 0.70, O,
				2.70, SoundEvents.WARDEN_HEARTBEAT, 2.2f, 0.95, O,
				3.30, SoundEvents.WARDEN_HEARTBEAT, 2.4f, 1.00, O,
				3.80, SoundEvents.WARDEN_HEARTBEAT, 2.6f, 1.05, O,
				4.20, SoundEvents.WARDEN_HEARTBEAT, 2.8f, 1.10, O,
				4.50, SoundEvents.WARDEN_HEARTBEAT, 3.0f, 1.15, O,
				4.60, SoundEvents.BEACON_POWER_SELECT, 2.0f, 1.40, O,
				4.75, SoundEvents.WARDEN_HEARTBEAT, 3.2f, 1.20, O,
				4.92, SoundEvents.WARDEN_HEARTBEAT, 3.4f, 1.25, O);
		// The cue at 0.0 is listed after later ones, but order doesn't matter because start
		// schedules each cue by its own time.
		sheet(LAND, 0.20, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.5f, 1.8, O,
				0.45, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.5f, 2.0, O,
				0.60, SoundEvents.AMETHYST_BLOCK_RESONATE, 2.5f, 0.6, O,
				0.0, SoundEvents.TRIDENT_RIPTIDE_3, 3, 0.5, O,
				0.14, SoundEvents.BEACON_POWER_SELECT, 2.5f, 0.6, O,
				1.01, SoundEvents.BREEZE_SHOOT, 3, 0.5, O,
				1.30, SoundEvents.WIND_CHARGE_BURST, 4, 0.5, END,
				1.60, SoundEvents.BLAZE_SHOOT, 3, 0.5, END,
				2.10, SoundEvents.MACE_SMASH_GROUND_HEAVY, 6, 0.5, END,
				2.10, SoundEvents.ANVIL_LAND, 3, 0.5, END,
				2.12, SoundEvents.DEEPSLATE_BREAK, 4, 0.5, END,
				2.17, SoundEvents.STONE_BREAK, 3, 0.6, END,
				2.27, SoundEvents.FIRE_AMBIENT, 4, 0.6, END,
				2.48, SoundEvents.FIRE_AMBIENT, 4, 0.55, END,
				2.68, SoundEvents.BLAZE_AMBIENT, 3, 0.5, END,
				2.85, SoundEvents.WARDEN_SONIC_BOOM, 5, 0.55, END,
				2.85, SoundEvents.LIGHTNING_BOLT_THUNDER, 5, 0.7, END,
				3.02, SoundEvents.DEEPSLATE_BREAK, 4, 0.45, END,
				3.28, SoundEvents.STONE_BREAK, 3, 0.5, END,
				3.63, SoundEvents.BASALT_BREAK, 3, 0.5, END,
				3.98, SoundEvents.FIRE_EXTINGUISH, 3, 0.6, END);
		// Kind 9 moves from the caster to SKY, which play places 60 blocks above the caster, for
		// the louder late cues.
		sheet(9, 0.0, SoundEvents.FIRECHARGE_USE, 2, 0.6, O,
				0.05, SoundEvents.BEACON_ACTIVATE, 2, 1.2, O,
				0.35, SoundEvents.TRIDENT_RIPTIDE_2, 3, 0.7, O,
				0.85, SoundEvents.RESPAWN_ANCHOR_CHARGE, 4, 0.5, SKY,
				1.00, SoundEvents.BLAZE_AMBIENT, 4, 0.45, SKY,
				1.50, SoundEvents.BEACON_POWER_SELECT, 4, 0.7, SKY,
				1.85, SoundEvents.GENERIC_EXPLODE, 8, 0.5, SKY,
				1.85, SoundEvents.TOTEM_USE, 4, 0.5, SKY,
				1.87, SoundEvents.WARDEN_SONIC_BOOM, 5, 0.9, SKY,
				1.95, SoundEvents.FIRECHARGE_USE, 4, 1.5, SKY,
				2.20, SoundEvents.FIRECHARGE_USE, 4, 1.3, SKY,
				2.30, SoundEvents.LIGHTNING_BOLT_THUNDER, 6, 0.75, SKY,
				2.60, SoundEvents.FIRECHARGE_USE, 4, 1.6, SKY,
				3.00, SoundEvents.FIRECHARGE_USE, 4, 1.4, SKY,
				3.20, SoundEvents.LIGHTNING_BOLT_THUNDER, 6, 0.9, SKY,
				4.10, SoundEvents.LIGHTNING_BOLT_THUNDER, 6, 0.8, SKY,
				4.90, SoundEvents.LIGHTNING_BOLT_THUNDER, 6, 0.7, SKY);
		// Kind 10 moves from the caster to STAR, 80 blocks above the end point, and then to LAND,
		// 4 blocks above it; volumes up to 10 let these carry far.
		sheet(10, 0.0, SoundEvents.FIRECHARGE_USE, 2, 0.5, O,
				0.05, SoundEvents.BEACON_ACTIVATE, 2, 1.0, O,
				0.40, SoundEvents.TRIDENT_RIPTIDE_3, 3, 0.5, O,
				1.00, SoundEvents.RESPAWN_ANCHOR_CHARGE, 6, 0.4, STAR,
				1.20, SoundEvents.TRIAL_SPAWNER_OMINOUS_ACTIVATE, 5, 0.5, STAR,
				1.60, SoundEvents.LIGHTNING_BOLT_THUNDER, 8, 0.7, STAR,
				2.30, SoundEvents.ELYTRA_FLYING, 6, 0.45, STAR,
				2.40, SoundEvents.LIGHTNING_BOLT_THUNDER, 8, 0.85, STAR,
				3.00, SoundEvents.LIGHTNING_BOLT_THUNDER, 8, 0.75, STAR,
				3.10, SoundEvents.AMETHYST_BLOCK_RESONATE, 6, 0.5, STAR,
				3.15, SoundEvents.BEACON_POWER_SELECT, 6, 0.5, STAR,
				3.70, SoundEvents.LIGHTNING_BOLT_THUNDER, 8, 0.9, STAR,
				3.60, SoundEvents.TRIDENT_RIPTIDE_3, 8, 0.4, STAR,
				4.30, SoundEvents.WITHER_SHOOT, 8, 0.4, LAND,
				4.60, SoundEvents.WARDEN_SONIC_BOOM, 10, 0.5, LAND,
				4.60, SoundEvents.MACE_SMASH_GROUND_HEAVY, 10, 0.4, LAND,
				4.62, SoundEvents.END_PORTAL_SPAWN, 8, 0.6, LAND,
				4.70, SoundEvents.DEEPSLATE_BREAK, 8, 0.4, LAND,
				5.20, SoundEvents.LIGHTNING_BOLT_THUNDER, 10, 0.5, LAND,
				6.60, SoundEvents.DRAGON_FIREBALL_EXPLODE, 10, 0.5, LAND,
				6.60, SoundEvents.WARDEN_SONIC_BOOM, 8, 0.6, LAND);
		// Copied into an ArrayList because List.of is immutable and the loops below append
		// generated cues.
		List<Object> fx = new ArrayList<>(List.of(
				0.0, SoundEvents.END_PORTAL_SPAWN, 3, 0.5, O,
				0.5, SoundEvents.WARDEN_EMERGE, 4, 0.6, O,
				1.0, SoundEvents.DEEPSLATE_BREAK, 4, 0.5, O,
				1.3, SoundEvents.WARDEN_EMERGE, 4, 0.5, O,
				1.6, SoundEvents.STONE_BREAK, 3, 0.5, O,
				2.0, SoundEvents.TRIAL_SPAWNER_OMINOUS_ACTIVATE, 4, 0.6, O,
				2.94, SoundEvents.AMETHYST_BLOCK_RESONATE, 4, 1.5, O,
				2.95, SoundEvents.BEACON_POWER_SELECT, 4, 1.6, O,
				3.42, SoundEvents.CONDUIT_ACTIVATE, 4, 0.5, CAGE,
				4.70, SoundEvents.WARDEN_SONIC_BOOM, 8, 0.5, CAGE,
				4.70, SoundEvents.TOTEM_USE, 5, 0.5, CAGE,
				4.72, SoundEvents.LIGHTNING_BOLT_THUNDER, 8, 0.5, CAGE,
				4.75, SoundEvents.DRAGON_FIREBALL_EXPLODE, 8, 0.5, CAGE,
				5.18, SoundEvents.END_PORTAL_SPAWN, 4, 1.4, CAM,
				5.40, SoundEvents.AMETHYST_BLOCK_CHIME, 3, 0.5, CAM,
				5.80, SoundEvents.AMETHYST_BLOCK_CHIME, 3, 0.7, CAM,
				6.00, SoundEvents.ENDER_EYE_DEATH, 3, 0.5, CAM,
				6.35, SoundEvents.WARDEN_SONIC_BOOM, 4, 0.45, CAM,
				6.37, SoundEvents.LIGHTNING_BOLT_THUNDER, 4, 0.5, CAM,
				6.50, SoundEvents.DRAGON_FIREBALL_EXPLODE, 3, 0.45, CAM,
				7.20, SoundEvents.GLASS_BREAK, 4, 0.45, CAM,
				7.22, SoundEvents.AMETHYST_CLUSTER_BREAK, 4, 0.5, CAM,
				7.45, SoundEvents.BEACON_DEACTIVATE, 4, 0.5, CAM,
				8.30, SoundEvents.GENERIC_EXTINGUISH_FIRE, 3, 2.0f, CAM,
				8.36, SoundEvents.FIRE_EXTINGUISH, 3, 2.0f, CAM));
		// Six chain sounds 0.09 s apart with rising pitch: i=0 gives 2.15 s at pitch 0.6, and i=5
		// gives 2.60 s at pitch 1.0.
		for (int i = 0; i < 6; i++) fx.addAll(List.of(2.15 + i * 0.09, SoundEvents.CHAIN_PLACE, 3, 0.6 + i * 0.08, O));
		// Five door closes at 3.5, 3.65 and so on up to 4.1 s, with pitch rising from 0.5 to 0.62,
		// placed 8 blocks above the caster.
		for (int i = 0; i < 5; i++) fx.addAll(List.of(3.5 + i * 0.15, SoundEvents.IRON_DOOR_CLOSE, 3, 0.5 + i * 0.03, CAGE));
		float[] beats = {4.0f, 4.22f, 4.4f, 4.54f, 4.63f};
		// Heartbeats at the uneven times in beats, with pitch rising from 1.0 to 1.4 by 0.1 per
		// beat.
		for (int i = 0; i < beats.length; i++)
			fx.addAll(List.of(beats[i], SoundEvents.WARDEN_HEARTBEAT, 4, 1.0 + i * 0.1, CAGE));
		sheet(12, fx.toArray());
		// STAR + 7 is kind 13.
		sheet(STAR + 7, 0.0, SoundEvents.BEACON_ACTIVATE, 2, 0.8, O,
				1.0, SoundEvents.AMETHYST_BLOCK_CHIME, 2, 0.8, O,
				2.5, SoundEvents.AMETHYST_CLUSTER_BREAK, 2, 0.7, O,
				4.1, SoundEvents.BELL_RESONATE, 3, 0.5, O,
				4.1, SoundEvents.TOTEM_USE, 2, 0.6, O,
				4.15, SoundEvents.BEACON_POWER_SELECT, 3, 0.5, O);
		sheet(STRIKE, 0.0, SoundEvents.SMITHING_TABLE_USE, 2, 0.6, O,
				0.30, SoundEvents.ENCHANTMENT_TABLE_USE, 2, 0.7, O,
				0.95, SoundEvents.BELL_RESONATE, 2, 0.8, O,
				0.95, SoundEvents.AMETHYST_BLOCK_RESONATE, 2, 1.2, O);
		sheet(END, 0.0, SoundEvents.AMETHYST_BLOCK_CHIME, 2, 1.2, O,
				1.95, SoundEvents.BEACON_POWER_SELECT, 2, 1.0, O,
				1.95, SoundEvents.TOTEM_USE, 1.2f, 1.4, O);
	}

	/**
	 * Shared by all plays for the small random spread in pitch.
	 */
	private static final RandomSource RANDOM = RandomSource.create();
	/**
	 * Entries wait here until their tick arrives; start adds them, and stop and tick remove them.
	 */
	private static final List<Pending> PENDING = new ArrayList<>();
	private static boolean hooked;
	private static final int MAX_PER_TICK = 6;

	/**
	 * tick is an absolute level game tick, not an offset from the effect's start.
	 */
	private record Pending(long tick, PhainonVisuals.Fx fx, Cue cue) {}

	static void start(PhainonVisuals.Fx fx) {
		// An effect whose life is zero schedules nothing.
		if (fx.life() == 0) return;
		List<Cue> sheet = SHEETS.get(fx.kind());
		ClientLevel level = Minecraft.getInstance().level;
		if (sheet == null || level == null) return;
		// Registers the listener once, on the first start that gets this far, so tick runs once
		// per client tick no matter how many effects start.
		if (!hooked) {
			hooked = true;
			NeoForge.EVENT_BUS.addListener(PhainonSounds::tick);
		}
		// A restarted effect cancels its own pending cues.
		stop(fx.owner(), fx.kind());
		// pace scales the whole sheet in time, so a kind with a faster pace plays its cues sooner.
		float pace = PhainonVisuals.pace(fx.kind());
		long now = level.getGameTime();
		long started = now - fx.age(); // cues already past are skipped when joining mid-effect
		for (Cue cue : sheet) {
			// Seconds become ticks at 20 per second: if age is 10 and now is 1000, then started is
			// 990; a 0.30 s cue at pace 1 lands on 996 and is skipped, while a 0.60 s cue lands on
			// 1002 and is queued.
			long at = started + Math.round(cue.time() * pace * 20f);
			if (at >= now) PENDING.add(new Pending(at, fx, cue));
		}
	}

	static void stop(int owner, int kind) {
		// Only entries matching both owner and kind are removed, so the same owner's other effects
		// keep their cues.
		PENDING.removeIf(p -> p.fx.owner() == owner && p.fx.kind() == kind);
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// With no level loaded, every queued cue is thrown away, so nothing queued in one world
		// plays later in another.
		if (mc.level == null) {
			PENDING.clear();
			return;
		}
		if (PENDING.isEmpty()) return;
		long now = mc.level.getGameTime();
		Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
		// A one-element array, because the lambda can't change a local int.
		int[] budget = {MAX_PER_TICK}; // per-tick play cap; cues over it are dropped
		PENDING.removeIf(p -> {
			if (p.tick > now) return false;
			// A due cue plays only if it is at most 4 ticks late and budget remains; the decrement
			// runs only for cues inside that window. With eight cues due at once, the first six
			// play and the other two are removed unplayed.
			if (p.tick >= now - 4 && budget[0]-- > 0) play(p.fx, p.cue, camera.x, camera.y, camera.z);
			return true; // stale cues are dropped without playing
		});
	}

	private static void play(PhainonVisuals.Fx fx, Cue cue, double cx, double cy, double cz) {
		Minecraft mc = Minecraft.getInstance();
		double x = fx.x(), y = fx.y() + 1.2, z = fx.z(); // torso height
		// Only anchor O follows the entity's current position; the other anchors use the recorded
		// points.
		Entity rider = fx.entity() > 0 ? mc.level.getEntity(fx.entity()) : null;
		if (rider != null && cue.at() == O) {
			x = rider.getX();
			y = rider.getY() + 1.2;
			z = rider.getZ();
		}
		// Horizontal direction from the start point to the end point; the length floor of 1e-4
		// avoids division by zero when the two points coincide, which leaves a zero direction.
		double dx = fx.ex() - fx.x(), dz = fx.ez() - fx.z();
		double len = Math.max(1e-4, Math.hypot(dx, dz));
		double fxd = dx / len, fzd = dz / len;
		switch (cue.at()) {
			case END -> { x = fx.ex(); y = fx.ey() + 2; z = fx.ez(); }
			case STRIKE -> { x = fx.ex(); y = fx.ey() + 1.15; z = fx.ez(); }
			// 10 blocks past the end along the travel direction and 25 up: with dx=3 and dz=4, len
			// is 5, so x gains 6 and z gains 8.
			case TEAR -> { x = fx.ex() + fxd * 10; y = fx.ey() + 25; z = fx.ez() + fzd * 10; }
			// CAGE and SKY keep the recorded caster x and z and only raise the height; CAM falls
			// through to default, keeping the caster position for the distance checks.
			case CAGE -> { y = fx.y() + 8; }
			case SKY -> { y = fx.y() + 60; }
			case STAR -> { x = fx.ex(); y = fx.ey() + 80; z = fx.ez(); }
			case LAND -> { x = fx.ex(); y = fx.ey() + 4; z = fx.ez(); }
			default -> {}
		}
		// Skip cues too far from the camera.
		if (Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz)) > 320) return;
		// The factor lies between 0.96 and 1.04, so each cue's pitch varies by up to 4 percent
		// either way.
		float pitch = cue.pitch * (0.96f + RANDOM.nextFloat() * 0.08f); // slight pitch variation
		SoundEvent sound = cue.sound instanceof Holder<?> holder ? (SoundEvent) holder.value() : (SoundEvent) cue.sound;
		// CAM cues need the caster within 195 blocks horizontally; since a CAM cue's position is
		// the caster's, this is stricter than the 320 check.
		if (cue.at == CAM && Math.hypot(fx.x() - cx, fx.z() - cz) > 195) return; // gate by caster distance
		if (cue.at == CAM) {
			// Camera-pinned cues play as non-positional UI sounds.
			mc.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, Math.min(1f, cue.volume * 0.3f)));
			return;
		}
		// All positional cues play in the PLAYERS category at their anchored position.
		mc.getSoundManager().play(new SimpleSoundInstance(sound, SoundSource.PLAYERS, cue.volume, pitch, RANDOM, x, y, z));
	}
}
