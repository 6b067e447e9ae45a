/*
 * Wraps one ArthurAvalonVfxChannel for "avalon_law_sacred_purity" configured with Style.AURA and
 * three integer arguments; init and spawn pass through to it unchanged, holding no state.
 */
package com.github.prinevo.moreskills.client.fx.avalon;

import com.github.prinevo.moreskills.client.fx.ArthurAvalonVfxChannel;
import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;

public final class AvalonLawSacredPurityVfxClient {
	private static final ArthurAvalonVfxChannel CHANNEL = new ArthurAvalonVfxChannel(
			"avalon_law_sacred_purity", ArthurAvalonVfxChannel.Style.AURA, 255, 255, 235);

	private AvalonLawSacredPurityVfxClient() {
	}

	public static void init() {
		CHANNEL.init();
	}

	public static void spawn(ArthurAvalonVfxData data) {
		CHANNEL.spawn(data);
	}
}
