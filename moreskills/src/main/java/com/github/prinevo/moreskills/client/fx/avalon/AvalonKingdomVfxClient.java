/*
 * Passes kingdom effect packets to a DOMAIN-style ArthurAvalonVfxChannel. While the player is in
 * AvalonKingdomHandler.AVALON and the "avalon_kingdom" gate allows it, it also scatters rising
 * particles and falling fireworks around the player each client tick. That gate key is separate
 * from the one AvalonDimensionVfxClient checks.
 */
package com.github.prinevo.moreskills.client.fx.avalon;

import com.github.prinevo.moreskills.client.fx.ArthurAvalonVfxChannel;
import com.github.prinevo.moreskills.client.fx.ClientVfxGate;
import com.github.prinevo.moreskills.handler.avalon.AvalonKingdomHandler;
import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Persistent particles used while a player actually stands in Avalon. */
public final class AvalonKingdomVfxClient {
	private static final ArthurAvalonVfxChannel CHANNEL = new ArthurAvalonVfxChannel(
			"avalon_kingdom", ArthurAvalonVfxChannel.Style.DOMAIN, 255, 214, 62);
	/**
	 * Guards init so the channel init and the tick listener registration each happen once.
	 */
	private static boolean initialized;

	private AvalonKingdomVfxClient() {
	}

	public static void init() {
		if (initialized) {
			return;
		}
		initialized = true;
		CHANNEL.init();
		NeoForge.EVENT_BUS.addListener(AvalonKingdomVfxClient::tick);
	}

	public static void spawn(ArthurAvalonVfxData data) {
		CHANNEL.spawn(data);
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (!ClientVfxGate.allowed("avalon_kingdom")
				|| minecraft.level == null
				|| minecraft.player == null
				|| !minecraft.level.dimension().equals(AvalonKingdomHandler.AVALON)) {
			return;
		}
		Player player = minecraft.player;
		RandomSource random = minecraft.level.random;
		// Seven particles per tick: indices 0, 3 and 6 are END_ROD and the other four WAX_ON. They
		// are placed 4 to 38 blocks away in a random direction, from 2 below to 16 above the feet,
		// and drift up at 0.01 to 0.035.
		for (int i = 0; i < 7; i++) {
			double angle = random.nextDouble() * Math.PI * 2.0;
			double distance = 4.0 + random.nextDouble() * 34.0;
			double y = player.getY() + random.nextDouble() * 18.0 - 2.0;
			double x = player.getX() + Math.cos(angle) * distance;
			double z = player.getZ() + Math.sin(angle) * distance;
			minecraft.level.addParticle(i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.WAX_ON,
					x, y, z, 0.0, 0.01 + random.nextDouble() * 0.025, 0.0);
		}
		// Every fourth tick one FIREWORK spark appears 10 to 54 blocks away and 8 to 32 blocks up,
		// falling at 0.035.
		if (player.tickCount % 4 == 0) {
			double angle = random.nextDouble() * Math.PI * 2.0;
			double distance = 10.0 + random.nextDouble() * 44.0;
			minecraft.level.addParticle(ParticleTypes.FIREWORK,
					player.getX() + Math.cos(angle) * distance,
					player.getY() + 8.0 + random.nextDouble() * 24.0,
					player.getZ() + Math.sin(angle) * distance,
					0.0, -0.035, 0.0);
		}
	}
}
