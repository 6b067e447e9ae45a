// Stand-in for cosmicentropy's EffectKind (com.github.prinevo.cosmicentropy.core): the kinds of server-spawned effects.
package com.github.prinevo.cosmicentropy.core;

public enum EffectKind { SPHERE, BEAM, SHOCKWAVE, ARC, FIRE, NEBULA, CLOUD, VORTEX, SPIRAL, TRAIL, HELIX, SDF }
