/*
 * Holds one ArthurAvalonVfxChannel with id "avalon_law_sanctuary", Style.DOMAIN and three integer
 * arguments; init and spawn forward straight to it with no guard here.
 */
package com.github.prinevo.moreskills.client.fx.avalon;

import com.github.prinevo.moreskills.client.fx.ArthurAvalonVfxChannel;
import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;

public final class AvalonLawSanctuaryVfxClient {
	private static final ArthurAvalonVfxChannel CHANNEL = new ArthurAvalonVfxChannel(
			"avalon_law_sanctuary", ArthurAvalonVfxChannel.Style.DOMAIN, 255, 232, 140);

	private AvalonLawSanctuaryVfxClient() {
	}

	public static void init() {
		CHANNEL.init();
	}

	public static void spawn(ArthurAvalonVfxData data) {
		CHANNEL.spawn(data);
	}
}
