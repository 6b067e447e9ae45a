/*
 * Owns one ArthurAvalonVfxChannel keyed "avalon_law_endless_reservoir" with Style.RING and three
 * integer arguments; both init and spawn hand off to it and keep no state here.
 */
package com.github.prinevo.moreskills.client.fx.avalon;

import com.github.prinevo.moreskills.client.fx.ArthurAvalonVfxChannel;
import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;

public final class AvalonLawEndlessReservoirVfxClient {
	private static final ArthurAvalonVfxChannel CHANNEL = new ArthurAvalonVfxChannel(
			"avalon_law_endless_reservoir", ArthurAvalonVfxChannel.Style.RING, 255, 224, 82);

	private AvalonLawEndlessReservoirVfxClient() {
	}

	public static void init() {
		CHANNEL.init();
	}

	public static void spawn(ArthurAvalonVfxData data) {
		CHANNEL.spawn(data);
	}
}
