// Stand-in for Tensura's TensuraParticleHelper (io.github.manasmods.tensura.particle): server-side particle spawning;
// visual only, so it does nothing here.
package io.github.manasmods.tensura.particle;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TensuraParticleHelper {
    public static void spawnServerParticles(Level level, ParticleOptions particle, double x, double y, double z) {}
    public static void spawnServerParticles(Level level, ParticleOptions particle, double x, double y, double z, int count,
                                            double dx, double dy, double dz, double speed, boolean force) {}
    public static void addServerParticlesAroundSelf(Entity entity, ParticleOptions particle, double range) {}
    public static void addServerParticlesAroundPos(RandomSource random, Level level, Vec3 pos, ParticleOptions particle, double range) {}
    public static void addServerAuraParticles(Entity entity, ParticleOptions particle, int count, double speed) {}
    public static void addServerAuraParticles(Entity entity, ParticleOptions particle, int count, double speed, float range) {}
}
