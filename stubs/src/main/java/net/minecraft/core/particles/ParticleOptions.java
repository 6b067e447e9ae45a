// Stand-in for Minecraft's ParticleOptions (net.minecraft.core.particles): what a particle spawn names.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
