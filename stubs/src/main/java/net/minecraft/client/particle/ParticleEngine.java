// Stand-in for Minecraft's ParticleEngine (net.minecraft.client.particle): skeleton made by the NeoForge helper; only
// the SpriteParticleRegistration type RegisterParticleProvidersEvent takes.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
