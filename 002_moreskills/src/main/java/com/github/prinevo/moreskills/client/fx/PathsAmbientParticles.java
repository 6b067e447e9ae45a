/*
 * Spawns ambient particles around the local player at the end of client ticks while the client is
 * in the paths dimension. LadyDeathClientState.ACTIVE chooses between a sparse calm pattern and a
 * denser one, and LadyDeathClientState.RIFT adds a ring of particles on top of the dense one.
 * Every position is an offset from the player's current coordinates, so the effect follows the
 * player rather than any fixed place. No state is kept between ticks.
 */
package com.github.prinevo.moreskills.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT)
public class PathsAmbientParticles {

    private static final ResourceKey<Level> PATHS =
            ResourceKey.m_135785_(Registry.f_122819_, new ResourceLocation("tensuramoreskills", "paths"));

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client tick events arrive in both a START and an END phase; handling only END keeps this
        // to one pass per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Returning here when no level is loaded, or when it is any other dimension, keeps
        // everything below confined to paths.
        if (level == null || !level.m_46472_().equals(PATHS)) return;
        if (mc.f_91074_ == null) return;

        RandomSource r = level.f_46441_;

        double px = mc.f_91074_.m_20185_();
        double py = mc.f_91074_.m_20186_();
        double pz = mc.f_91074_.m_20189_();

        if (!LadyDeathClientState.ACTIVE) {
            // Calm state: a few drifting particles every 6 ticks, plus occasional extras.
            if (level.m_46467_() % 6L != 0L) return;

            int count = 1 + r.m_188503_(2);

            for (int i = 0; i < count; i++) {
                // Subtracting 0.5 before scaling centres the spread on the player: a draw of 0.25
                // gives (0.25 - 0.5) * 26 = -6.5 blocks, and a draw of 0.75 gives +6.5.
                double x = px + (r.m_188500_() - 0.5) * 26.0;
                // Height begins 2 blocks above the player and adds the draw times 10, so a draw of
                // 0.5 puts the particle 7 blocks up.
                double y = py + 2.0 + r.m_188500_() * 10.0;
                double z = pz + (r.m_188500_() - 0.5) * 26.0;

                double vx = (r.m_188500_() - 0.5) * 0.003;
                // The positive base of 0.002 makes these particles always rise, while the x and z
                // speeds are centred on zero.
                double vy = 0.002 + r.m_188500_() * 0.003;
                double vz = (r.m_188500_() - 0.5) * 0.003;

                level.m_7106_(ParticleTypes.f_123810_, x, y, z, vx, vy, vz);
            }

            if (r.m_188503_(10) == 0) {
                double x = px + (r.m_188500_() - 0.5) * 34.0;
                double y = py + 4.0 + r.m_188500_() * 14.0;
                double z = pz + (r.m_188500_() - 0.5) * 34.0;
                level.m_7106_(ParticleTypes.f_175827_, x, y, z, 0.0, 0.01, 0.0);
            }

            if (r.m_188503_(18) == 0) {
                float ang = r.m_188501_() * (float)(Math.PI * 2.0);
                // Using cos and sin of one angle with a fixed radius of 18 puts this particle on a
                // circle around the player, not inside a square like the drifting ones.
                double x = px + Math.cos(ang) * 18.0;
                double z = pz + Math.sin(ang) * 18.0;
                double y = py + 6.0 + r.m_188500_() * 8.0;
                level.m_7106_(ParticleTypes.f_123789_, x, y, z, 0.0, 0.02, 0.0);
            }

            return;
        }

        // Lady Death state: denser particles every 2 ticks.
        if (level.m_46467_() % 2L != 0L) return;

        // The dense pattern starts from at least 3 particles per pass and spreads them over a
        // 34-block square and 16 blocks of height, wider and taller than the calm pattern.
        int ash = 3 + r.m_188503_(3);

        for (int i = 0; i < ash; i++) {
            double x = px + (r.m_188500_() - 0.5) * 34.0;
            double y = py + 1.0 + r.m_188500_() * 16.0;
            double z = pz + (r.m_188500_() - 0.5) * 34.0;

            // slow drift upward
            level.m_7106_(ParticleTypes.f_123783_, x, y, z, 0.0, 0.004, 0.0);
        }

        // occasional sparkle
        if (r.m_188503_(2) == 0) {
            double x = px + (r.m_188500_() - 0.5) * 28.0;
            double y = py + 3.0 + r.m_188500_() * 10.0;
            double z = pz + (r.m_188500_() - 0.5) * 28.0;
            level.m_7106_(ParticleTypes.f_123762_, x, y, z, 0.0, 0.005, 0.0);
        }

        // particles on a ring around the player during rifts
        if (LadyDeathClientState.RIFT && r.m_188503_(2) == 0) {
            // The ring radius is 22 here, against 18 in the calm pattern; because the calm branch
            // returns early, this ring appears only when RIFT and ACTIVE are both set.
            float ang = r.m_188501_() * (float)(Math.PI * 2.0);
            double x = px + Math.cos(ang) * 22.0;
            double z = pz + Math.sin(ang) * 22.0;
            double y = py + 7.0 + r.m_188500_() * 9.0;
            level.m_7106_(ParticleTypes.f_123789_, x, y, z, 0.0, 0.03, 0.0);
        }
    }
}
