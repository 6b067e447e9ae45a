package com.github.prinevo.moreskills.net;

import dev.architectury.networking.NetworkManager;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The send side of the older "chara_net" channel. Its messages are payloads registered in
 * {@link ModPayloads} with the program's others.
 */
public class CharaPackets {
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload msg) {
        NetworkManager.sendToPlayer(player, msg);
    }

    public static void sendToAll(CustomPacketPayload msg) {
        NetworkManager.sendToPlayers(ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers(), msg);
    }
}
