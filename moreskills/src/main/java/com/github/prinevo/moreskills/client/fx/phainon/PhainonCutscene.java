/*
 * Takes over the local camera while a Phainon film plays. The film's pose drives yaw, pitch, roll
 * and field of view each frame, while the hand, movement keys, mouse turning and the normal HUD
 * are suppressed and a fading title is drawn instead. pose is the single source. tick samples it
 * once per client tick to set running, which the input, hand and GUI listeners read, and saves the
 * player's rotation so it can be held and restored. Nothing happens until init is called, and
 * repeat calls do nothing.
 */
package com.github.prinevo.moreskills.client.fx.phainon;

import com.github.prinevo.moreskills.handler.phainon.PhainonRules;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Observation-only camera occupancy for every Phainon film. */
public final class PhainonCutscene {
	private static boolean initialized, running;
	private static float savedYaw, savedPitch;

	private PhainonCutscene() {
	}

	static void init() {
		if (initialized) return;
		initialized = true;
		// LOWEST runs this after other listeners, so the film's angles are written last. The GUI
		// listener uses HIGH so it can cancel before lower listeners draw.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, PhainonCutscene::angles);
		NeoForge.EVENT_BUS.addListener(PhainonCutscene::fov);
		NeoForge.EVENT_BUS.addListener(PhainonCutscene::hand);
		NeoForge.EVENT_BUS.addListener(PhainonCutscene::input);
		NeoForge.EVENT_BUS.addListener(PhainonCutscene::turn);
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, PhainonCutscene::gui);
		NeoForge.EVENT_BUS.addListener(PhainonCutscene::tick);
	}

	public static boolean running() {
		return running;
	}

	/**
	 * Returns -1 when there is no film or its time lies outside 0 to the length for its kind.
	 */
	private static double time(PhainonVisuals.Fx film, float partial) {
		if (film == null) return -1;
		double t = PhainonVisuals.filmTime(film, partial);
		return t < 0 || t > PhainonFilm.length(film.kind()) ? -1 : t;
	}

	public static PhainonFilm.Pose pose(float partial) {
		if (!PhainonRender.current()) return null;
		PhainonVisuals.Fx film = PhainonVisuals.film();
		double time = time(film, partial);
		if (time < 0) return null;
		double dx = film.ex() - film.x(), dz = film.ez() - film.z();
		// Normalises the horizontal start-to-end direction. The length is floored at 0.0001, so a
		// vertical or zero-length segment cannot divide by zero.
		double len = Math.max(0.0001, Math.hypot(dx, dz));
		// Kinds 9 and 10 face the caster's horizontal look instead, falling back to +Z while the
		// caster is not loaded.
		boolean aimed = film.kind() == 10 || film.kind() == 9;
		double fx = aimed ? 0 : dx / len, fz = aimed ? 1 : dz / len;
		// Kind 7 returns early, with its height raised by cleaveLift for the current time.
		if (film.kind() == 7) return PhainonFilm.pose(film.kind(), time,
				film.x(), film.y() + PhainonRules.cleaveLift((float) time, film.seed()), film.z(),
				fx, fz, film.ex(), film.ey(), film.ez());
		if (aimed && Minecraft.getInstance().level != null) {
			Entity caster = Minecraft.getInstance().level.getEntity(film.owner());
			if (caster != null) {
				Vec3 look = caster.getLookAngle();
				double lookLen = Math.max(0.0001, Math.hypot(look.x, look.z));
				fx = look.x / lookLen; fz = look.z / lookLen;
			}
		}
		return PhainonFilm.pose(film.kind(), time, film.x(), film.y(), film.z(), fx, fz, film.ex(), film.ey(), film.ez());
	}

	private static void angles(ViewportEvent.ComputeCameraAngles event) {
		PhainonFilm.Pose pose = pose((float) event.getPartialTick());
		if (pose == null) return;
		float[] shake = PhainonVisuals.shake(pose.x(), pose.y(), pose.z(), (float) event.getPartialTick());
		double time = (Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime())
				+ event.getPartialTick();
		// Sway from two sines on game time, at most 0.5 degrees of pitch and 0.52 of yaw.
		float swayP = (float) (Math.sin(time * 0.045) * 0.35 + Math.sin(time * 0.11 + 1.3) * 0.15);
		float swayY = (float) (Math.sin(time * 0.037 + 2.1) * 0.4 + Math.sin(time * 0.093) * 0.12);
		event.setYaw(pose.yaw() + shake[1] + swayY);
		event.setPitch(pose.pitch() + shake[0] + swayP);
		event.setRoll(pose.roll() + shake[2]);
	}

	private static void fov(ViewportEvent.ComputeFov event) {
		PhainonFilm.Pose pose = pose((float) event.getPartialTick());
		// Multiplies instead of replacing, so FOV changes already applied are kept.
		if (pose != null) event.setFOV(event.getFOV() * pose.fov()
				* PhainonVisuals.punch(pose.x(), pose.y(), pose.z(), (float) event.getPartialTick()));
	}

	private static void hand(RenderHandEvent event) {
		if (running) event.setCanceled(true);
	}

	private static void input(MovementInputUpdateEvent event) {
		if (!running) return;
		Input input = event.getInput();
		input.forwardImpulse = 0; input.leftImpulse = 0;
		input.right = false; input.left = false;
		input.down = false; input.up = false;
		input.jumping = false; input.shiftKeyDown = false;
	}

	private static void turn(CalculatePlayerTurnEvent event) {
		// A sensitivity of -1/3 makes vanilla's mouse scale (s * 0.6 + 0.2) zero, freezing the view.
		if (running) event.setMouseSensitivity(-1d / 3d);
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// Sampled at partial 0 once per tick, while the camera listeners test pose every frame, so
		// they can start or stop up to a tick apart from running.
		boolean now = mc.player != null && mc.level != null && pose(0) != null;
		if (now && !running) {
			savedYaw = mc.player.getYRot(); savedPitch = mc.player.getXRot();
		}
		// On the tick the film ends, the previous-tick rotation is restored too, so the next frame
		// does not interpolate from a stale value.
		if (!now && running && mc.player != null) {
			mc.player.setYRot(savedYaw); mc.player.setXRot(savedPitch);
			mc.player.yRotO = savedYaw; mc.player.xRotO = savedPitch;
		}
		running = now;
		// While running, the player's rotation is pinned to the saved values every tick.
		if (running) {
			mc.player.setYRot(savedYaw);
			mc.player.setXRot(savedPitch);
		}
	}

	private static void gui(RenderGuiEvent.Pre event) {
		if (!running) return;
		PhainonVisuals.Fx film = PhainonVisuals.film();
		double time = time(film, event.getPartialTick().getGameTimeDeltaPartialTick(false));
		if (time < 0) return;
		float alpha = PhainonFilm.title(film.kind(), time);
		if (alpha > 0.02f) {
			GuiGraphics g = event.getGuiGraphics();
			int w = g.guiWidth(), h = g.guiHeight();
			String title = switch (film.kind()) {
				case 0 -> "Phainon, The Deliverer";
				case 3 -> "He Who Bears the World Must Burn";
				case 5 -> "Let There Be Light";
				case 7 -> "Calamity: Soulscorch Edict";
				case 9, 10 -> "Foundation: Stardeath Verdict";
				default -> "Fall to my name!";
			};
			// Clamped to at least 4 because vanilla text rendering treats an alpha below 4 as
			// fully opaque.
			int a = Math.max(4, Math.round(alpha * 255)) << 24;
			PoseStack pose = g.pose();
			pose.pushPose();
			pose.translate(w / 2f, h * 0.78f, 0);
			pose.scale(2.2f, 2.2f, 1);
			g.drawCenteredString(Minecraft.getInstance().font, Component.literal(title)
					.withStyle(film.kind() == 12 ? ChatFormatting.RED : ChatFormatting.GOLD),
					0, 0, a | 0xFFFFFF);
			pose.popPose();
		}
		// The rest of the GUI is cancelled for the whole film, even when the title is too faint to
		// draw.
		event.setCanceled(true);
	}
}
