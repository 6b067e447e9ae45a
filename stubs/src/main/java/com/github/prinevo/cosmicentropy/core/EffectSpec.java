// Stand-in for cosmicentropy's EffectSpec (com.github.prinevo.cosmicentropy.core): one spawned effect: kind, place, direction, timing, shape.
package com.github.prinevo.cosmicentropy.core;

public record EffectSpec(EffectKind kind, double x, double y, double z, float dx, float dy, float dz, long startTick, int durationTicks,
                         long seed, float radius, float intensity, float speed, float distortion) {}
