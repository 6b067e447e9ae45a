// Stand-in for Tensura's TensuraParticleType (io.github.manasmods.tensura.particle): a simple particle type.
package io.github.manasmods.tensura.particle;

import net.minecraft.core.particles.SimpleParticleType;

public class TensuraParticleType extends SimpleParticleType {
    public TensuraParticleType(boolean overrideLimiter) { super(overrideLimiter); }
}
