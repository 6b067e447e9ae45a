/*
 * Wraps one ArthurAvalonVfxChannel keyed "avalon_law_silent_throne" with Style.DOMAIN and three
 * integer arguments; init and spawn forward directly, and this class keeps no state.
 */
package com.github.prinevo.moreskills.client.fx.avalon;

import com.github.prinevo.moreskills.client.fx.ArthurAvalonVfxChannel;
import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;

public final class AvalonLawSilentThroneVfxClient {
	private static final ArthurAvalonVfxChannel CHANNEL = new ArthurAvalonVfxChannel(
			"avalon_law_silent_throne", ArthurAvalonVfxChannel.Style.DOMAIN, 230, 194, 92);

	private AvalonLawSilentThroneVfxClient() {
	}

	public static void init() {
		CHANNEL.init();
	}

	public static void spawn(ArthurAvalonVfxData data) {
		CHANNEL.spawn(data);
	}
}
