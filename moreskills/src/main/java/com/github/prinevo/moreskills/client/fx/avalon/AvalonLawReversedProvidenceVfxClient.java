/*
 * Delegates to one ArthurAvalonVfxChannel named "avalon_law_reversed_providence" in Style.REVERSE
 * with three integer arguments; init and spawn forward directly and this class adds no guard.
 */
package com.github.prinevo.moreskills.client.fx.avalon;

import com.github.prinevo.moreskills.client.fx.ArthurAvalonVfxChannel;
import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;

public final class AvalonLawReversedProvidenceVfxClient {
	private static final ArthurAvalonVfxChannel CHANNEL = new ArthurAvalonVfxChannel(
			"avalon_law_reversed_providence", ArthurAvalonVfxChannel.Style.REVERSE, 255, 200, 68);

	private AvalonLawReversedProvidenceVfxClient() {
	}

	public static void init() {
		CHANNEL.init();
	}

	public static void spawn(ArthurAvalonVfxData data) {
		CHANNEL.spawn(data);
	}
}
