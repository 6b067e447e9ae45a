/*
 * Keeps a single ArthurAvalonVfxChannel named "avalon_law_severed_existence" in Style.SEVER with
 * three integer arguments; init and spawn delegate to it, adding no checks of their own.
 */
package com.github.prinevo.moreskills.client.fx.avalon;

import com.github.prinevo.moreskills.client.fx.ArthurAvalonVfxChannel;
import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;

public final class AvalonLawSeveredExistenceVfxClient {
	private static final ArthurAvalonVfxChannel CHANNEL = new ArthurAvalonVfxChannel(
			"avalon_law_severed_existence", ArthurAvalonVfxChannel.Style.SEVER, 255, 230, 150);

	private AvalonLawSeveredExistenceVfxClient() {
	}

	public static void init() {
		CHANNEL.init();
	}

	public static void spawn(ArthurAvalonVfxData data) {
		CHANNEL.spawn(data);
	}
}
