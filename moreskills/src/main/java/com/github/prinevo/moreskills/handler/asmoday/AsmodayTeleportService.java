package com.github.prinevo.moreskills.handler.asmoday;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Space Embodiment's teleports; each returns false when space refuses, leaving the caster where it was.
 */
public final class AsmodayTeleportService {
    private AsmodayTeleportService() {
    }

    /**
     * Moves the caster onto the target, across dimensions if needed; a dead or removed target is
     * refused.
     */
    public static boolean teleportToPlayer(ServerPlayer player, ServerPlayer target) {
        if (!target.isAlive() || target.isRemoved()) return false;
        return teleport(player, target.serverLevel(), target.position());
    }

    /**
     * Moves the caster to the top block at the dimension's world spawn; an unloaded dimension or
     * the one the caster already stands in is refused.
     */
    public static boolean teleportToDimension(ServerPlayer player, ResourceKey<Level> key) {
        ServerLevel level = player.server.getLevel(key);
        if (level == null || level == player.level()) return false;
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, level.getSharedSpawnPos());
        return teleport(player, level, Vec3.atBottomCenterOf(top));
    }

    private static boolean teleport(ServerPlayer player, ServerLevel level, Vec3 pos) {
        ServerLevel from = player.serverLevel();
        from.sendParticles(ParticleTypes.REVERSE_PORTAL, player.getX(), player.getY() + 1.0D, player.getZ(), 60, 0.6D, 1.0D, 0.6D, 0.1D);
        player.teleportTo(level, pos.x, pos.y, pos.z, player.getYRot(), player.getXRot());
        // Motion and fall distance are cleared so the jump never carries momentum or fall damage.
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        player.fallDistance = 0.0F;
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, pos.x, pos.y + 1.0D, pos.z, 60, 0.6D, 1.0D, 0.6D, 0.1D);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 0.6F);
        return true;
    }
}
