/*
 * Starts the client effect renderers by calling each one's init in turn. The Segva client's init
 * ignores repeat calls.
 */
package com.github.prinevo.moreskills.client.fx;

public final class MichaelVfxClients {
	private MichaelVfxClients() {
	}

	public static void init() {
		MichaelAuraVfxClient.init();
		MichaelSegvaVfxClient.init();
		MichaelLataibBarrageVfxClient.init();
		MichaelHalberdShotVfxClient.init();
		MichaelShifuruMeteorVfxClient.init();
		MichaelJerezVfxClient.init();
		MichaelKeterVfxClient.init();
	}
}
