package com.github.prinevo.moreskills.world.entity.avalon;

import com.github.prinevo.moreskills.world.entity.AvalonNovariEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps enemies near Avalon Novari on the ground: players within 96 blocks lose flight, elytra
 * gliding and no-gravity, and anyone hovering more than 6 blocks above the boss is pulled down.
 */
public final class AvalonNovariAntiFlight {
    private static final double RANGE = 96.0D;

    private AvalonNovariAntiFlight() {}

    public static void tick(AvalonNovariEntity boss) {
        if (!(boss.level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, boss.getBoundingBox().inflate(RANGE))) {
            if (player.isCreative() || player.isSpectator() || !boss.isValidEnemy(player)) continue;
            boolean changed = false;
            if (player.getAbilities().flying) {
                player.getAbilities().flying = false;
                changed = true;
            }
            if (player.isFallFlying()) player.stopFallFlying();
            if (player.isNoGravity()) player.setNoGravity(false);
            if (changed) player.onUpdateAbilities();
            if (!player.onGround() && player.getY() > boss.getY() + 6.0D) {
                Vec3 motion = player.getDeltaMovement();
                player.setDeltaMovement(motion.x, Math.min(motion.y, -0.8D), motion.z);
                player.hurtMarked = true;
            }
        }
    }
}
