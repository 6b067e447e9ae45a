/*
 * Forwards Excalibur effect packets to GoldenExcaliburScene only if the cosmicentropy mod is
 * loaded and its CosmicRender.API_VERSION, read once by reflection, is at least 6. spawn clears
 * the scene on a level change before adding to it. The tick listener advances or clears the scene
 * and scales master volume by the scene's sound gain.
 */
package com.github.prinevo.moreskills.client.fx.avalon;

import com.github.prinevo.moreskills.client.fx.ClientVfxGate;
import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client bridge from VFX packets to Cosmic Entropy's render API (version 6 or newer). */
public final class AvalonEternalVictoryVfxClient {
	private static boolean initialized;
	private static boolean ready;
	private static boolean warned;
	private static ClientLevel level;
	/**
	 * Gain from the previous tick, kept so one more volume update runs after the gain climbs back
	 * to 1.
	 */
	private static float audioGain = 1.0F;

	private AvalonEternalVictoryVfxClient() {
	}

	public static void init() {
		if (initialized) {
			return;
		}
		initialized = true;
		NeoForge.EVENT_BUS.addListener(AvalonEternalVictoryVfxClient::tick);
		try {
			// isLoaded short-circuits, so the class is looked up only when the mod is present; a
			// missing class or field or a linkage failure leaves ready false.
			ready = ModList.get().isLoaded("cosmicentropy")
					&& Class.forName("com.github.prinevo.cosmicentropy.api.render.CosmicRender")
							.getField("API_VERSION").getInt(null) >= 6;
		} catch (ReflectiveOperationException | LinkageError ignored) {
			ready = false;
		}
	}

	public static void spawn(ArthurAvalonVfxData data) {
		Minecraft minecraft = Minecraft.getInstance();
		if (!minecraft.isSameThread()) {
			// Re-queues onto the client thread so the scene and these static fields are only
			// touched there.
			minecraft.execute(() -> spawn(data));
			return;
		}
		init();
		if (minecraft.level == null || minecraft.player == null
				|| !ClientVfxGate.allowed("avalon_eternal_victory")) {
			return;
		}
		if (!ready) {
			if (!warned) {
				warned = true;
				minecraft.player.displayClientMessage(Component.literal(
						"Excalibur requires Cosmic Entropy with render API 6 or newer."), false);
			}
			return;
		}
		if (level != minecraft.level) {
			GoldenExcaliburScene.clear();
			level = minecraft.level;
		}
		Vec3 start = data.start();
		Vec3 end = data.end();
		GoldenExcaliburScene.spawn(start.x, start.y, start.z, end.x, end.y, end.z,
				data.radius(), data.seed());
	}

	private static void tick(ClientTickEvent.Post event) {
		if (!ready) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (level != minecraft.level || minecraft.level == null
				|| !ClientVfxGate.allowed("avalon_eternal_victory")) {
			GoldenExcaliburScene.clear();
			level = minecraft.level;
		} else {
			GoldenExcaliburScene.tick();
		}
		float gain = 1.0F;
		if (minecraft.player != null && minecraft.level != null) {
			var camera = minecraft.gameRenderer.getMainCamera().getPosition();
			gain = GoldenExcaliburScene.soundGain(camera.x, camera.y, camera.z);
		}
		// Example: a gain of 0.4 last tick and 1.0 now still updates once, restoring the full
		// master volume; after that both are 1 and no calls are made.
		if (gain < 0.999F || audioGain < 0.999F) {
			minecraft.getSoundManager().updateSourceVolume(SoundSource.MASTER,
					minecraft.options.getSoundSourceVolume(SoundSource.MASTER) * gain);
		}
		audioGain = gain;
	}
}
