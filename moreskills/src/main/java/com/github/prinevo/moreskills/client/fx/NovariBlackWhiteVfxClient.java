/*
 * Declares a static add method for a positioned effect with radius, duration and seed. Its body is
 * empty, so calls to it do nothing.
 */
package com.github.prinevo.moreskills.client.fx;

public final class NovariBlackWhiteVfxClient {
	private NovariBlackWhiteVfxClient() {
	}

	public static void add(int bossId, int targetId, int visualId, double x, double y, double z, float radius,
			int duration, int seed) {
	}
}
