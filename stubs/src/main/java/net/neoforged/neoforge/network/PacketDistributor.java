// Stand-in for NeoForge's PacketDistributor (net.neoforged.neoforge.network): sends payloads in-process through
// NetworkRegistry: to the client once per receiving player (that player is the handler's context player), to the
// server with NetworkRegistry.clientPlayer() as sender.
package net.neoforged.neoforge.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.util.ArrayList;
import java.util.List;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.deliverToServer(NetworkRegistry.clientPlayer(), payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.deliverToServer(NetworkRegistry.clientPlayer(), p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(List.of(player), payload, payloads);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(new ArrayList<>(level.players()), payload, payloads);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer p : level.players())
            if (p != excluded && p.distanceToSqr(x, y, z) < radius * radius) near.add(p);
        send(near, payload, payloads);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) send(new ArrayList<>(server.getPlayerList().getPlayers()), payload, payloads);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(tracking(entity, false), payload, payloads);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(tracking(entity, true), payload, payloads);
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // The chunk position is ignored and every player in the level receives the payloads,
        // unlike NeoForge, which sends only to players tracking that chunk.
        send(new ArrayList<>(level.players()), payload, payloads);
    }

    /** Every player in the entity's level counts as tracking it. */
    private static List<ServerPlayer> tracking(Entity entity, boolean self) {
        List<ServerPlayer> out = new ArrayList<>();
        if (entity.level() instanceof ServerLevel level)
            for (ServerPlayer p : level.players()) if (p != entity) out.add(p);
        if (self && entity instanceof ServerPlayer sp) out.add(sp);
        return out;
    }

    private static void send(List<ServerPlayer> players, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : players) {
            NetworkRegistry.deliverToClient(player, payload);
            for (CustomPacketPayload p : payloads) NetworkRegistry.deliverToClient(player, p);
        }
    }
}
