package com.github.prinevo.moreskills.handler.asmoday;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side particles for Asmoday's spatial moves.
 */
public final class AsmodayFx {
    private AsmodayFx() {
    }

    /**
     * A small rift around the player when Space Embodiment opens its chat prompt.
     */
    public static void spawnSpaceOpen(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        double y = player.getY() + player.getBbHeight() * 0.5D;
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, player.getX(), y, player.getZ(), 40, 0.6D, 0.9D, 0.6D, 0.08D);
        level.sendParticles(ParticleTypes.DRAGON_BREATH, player.getX(), y, player.getZ(), 12, 0.4D, 0.6D, 0.4D, 0.02D);
    }
}
