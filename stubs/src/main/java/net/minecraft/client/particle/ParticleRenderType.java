// Stand-in for Minecraft's ParticleRenderType (net.minecraft.client.particle): the particle sheets; drawing does nothing.
package net.minecraft.client.particle;

public interface ParticleRenderType {
    ParticleRenderType TERRAIN_SHEET = () -> "TERRAIN_SHEET";
    ParticleRenderType PARTICLE_SHEET_OPAQUE = () -> "PARTICLE_SHEET_OPAQUE";
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = () -> "PARTICLE_SHEET_TRANSLUCENT";
    ParticleRenderType PARTICLE_SHEET_LIT = () -> "PARTICLE_SHEET_LIT";
    ParticleRenderType CUSTOM = () -> "CUSTOM";
    ParticleRenderType NO_RENDER = () -> "NO_RENDER";

    String name();
}
