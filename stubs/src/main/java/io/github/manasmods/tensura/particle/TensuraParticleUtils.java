// Stand-in for Tensura's TensuraParticleUtils (io.github.manasmods.tensura.particle): ready-made particle options
// (waves, auras, gusts); plain coloured dust here.
package io.github.manasmods.tensura.particle;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import org.joml.Vector3f;

public class TensuraParticleUtils {
    private static ParticleOptions dust(float r, float g, float b, float size) { return new DustParticleOptions(new Vector3f(r, g, b), Math.max(0.01F, size)); }

    public static ParticleOptions getColorlessWave(float alpha, float size, float speed, boolean flat) { return dust(1.0F, 1.0F, 1.0F, size); }
    public static ParticleOptions getRedWave(float alpha, float size, float speed, boolean flat) { return dust(1.0F, 0.1F, 0.1F, size); }
    public static ParticleOptions getPurpleWave(float alpha, float size, float speed, boolean flat) { return dust(0.6F, 0.1F, 0.8F, size); }
    public static ParticleOptions getGreenWave(float alpha, float size, float speed, boolean flat) { return dust(0.1F, 0.8F, 0.1F, size); }
    public static ParticleOptions getLightGreenWave(float alpha, float size, float speed, boolean flat) { return dust(0.5F, 1.0F, 0.5F, size); }
    public static ParticleOptions getBlackAura(float alpha, float size, float speed) { return dust(0.05F, 0.05F, 0.05F, size); }
    public static ParticleOptions getAcidAura(float alpha, float size, float speed) { return dust(0.6F, 0.9F, 0.1F, size); }
    public static ParticleOptions getGreenGust() { return dust(0.2F, 0.9F, 0.3F, 1.0F); }
    public static ParticleOptions getPoisonEffect(int count) { return dust(0.4F, 0.7F, 0.1F, 1.0F); }
}
