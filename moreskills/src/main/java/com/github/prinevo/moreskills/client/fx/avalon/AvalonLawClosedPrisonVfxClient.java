/*
 * Wraps a single ArthurAvalonVfxChannel with id "avalon_law_closed_prison", Style.PRISON and three
 * integer arguments; init and spawn delegate directly, with no once-only guard of its own.
 */
package com.github.prinevo.moreskills.client.fx.avalon;

import com.github.prinevo.moreskills.client.fx.ArthurAvalonVfxChannel;
import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;

public final class AvalonLawClosedPrisonVfxClient {
	private static final ArthurAvalonVfxChannel CHANNEL = new ArthurAvalonVfxChannel(
			"avalon_law_closed_prison", ArthurAvalonVfxChannel.Style.PRISON, 255, 218, 110);

	private AvalonLawClosedPrisonVfxClient() {
	}

	public static void init() {
		CHANNEL.init();
	}

	public static void spawn(ArthurAvalonVfxData data) {
		CHANNEL.spawn(data);
	}
}
