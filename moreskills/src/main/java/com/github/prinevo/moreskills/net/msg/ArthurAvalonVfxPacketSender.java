/*
 * Delivers an Arthur effect payload to each player in the level whose distance to the effect's
 * midpoint falls within a range derived from the effect's length and radius.
 */
package com.github.prinevo.moreskills.net.msg;

import dev.architectury.networking.NetworkManager;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class ArthurAvalonVfxPacketSender {
    private ArthurAvalonVfxPacketSender() {}

    public static void send(ServerLevel level, CustomPacketPayload payload, Vec3 start, Vec3 end, float radius) {
        Vec3 center = start.add(end).scale(0.5D);
        // The range is the segment length plus the larger of 48 or twice the radius, and never
        // less than 128. For example, a 100-block segment with radius 10 gives 100 + 48 = 148.
        double range = Math.max(128.0D, start.distanceTo(end) + Math.max(48.0D, radius * 2.0D));
        double rangeSqr = range * range;

        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center.x, center.y, center.z) <= rangeSqr) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }
    }
}
