/*
 * Holds one ArthurAvalonVfxChannel named "avalon_divine_excalibur" with Style.COLUMN and three
 * integer settings; init and spawn pass straight through to it, adding no guard or state here.
 */
package com.github.prinevo.moreskills.client.fx.avalon;

import com.github.prinevo.moreskills.client.fx.ArthurAvalonVfxChannel;
import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;

public final class AvalonDivineExcaliburVfxClient {
	private static final ArthurAvalonVfxChannel CHANNEL = new ArthurAvalonVfxChannel("avalon_divine_excalibur",
			ArthurAvalonVfxChannel.Style.COLUMN, 255, 216, 72);

	private AvalonDivineExcaliburVfxClient() {}

	public static void init() {
		CHANNEL.init();
	}

	public static void spawn(ArthurAvalonVfxData data) {
		CHANNEL.spawn(data);
	}
}
