/*
 * Owns one ArthurAvalonVfxChannel for "avalon_round_table" using Style.KNIGHTS and three integer
 * arguments; init and spawn hand everything to that channel with no guard here.
 */
package com.github.prinevo.moreskills.client.fx.avalon;

import com.github.prinevo.moreskills.client.fx.ArthurAvalonVfxChannel;
import com.github.prinevo.moreskills.net.msg.ArthurAvalonVfxData;

public final class AvalonRoundTableVfxClient {
	private static final ArthurAvalonVfxChannel CHANNEL = new ArthurAvalonVfxChannel(
			"avalon_round_table", ArthurAvalonVfxChannel.Style.KNIGHTS, 255, 224, 100);

	private AvalonRoundTableVfxClient() {
	}

	public static void init() {
		CHANNEL.init();
	}

	public static void spawn(ArthurAvalonVfxData data) {
		CHANNEL.spawn(data);
	}
}
