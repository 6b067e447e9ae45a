// Stand-in for Minecraft's DustParticleOptions (net.minecraft.core.particles): a coloured dust particle.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;
    /**
     * Scale is stored as given here, while Minecraft clamps it to between 0.01 and 4.
     */
    public DustParticleOptions(Vector3f color, float scale) { this.color = color; this.scale = scale; }
    public Vector3f getColor() { return color; }
    public float getScale() { return scale; }
    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
    public static final DustParticleOptions REDSTONE = new DustParticleOptions(new Vector3f(1F, 0F, 0F), 1F);
}
