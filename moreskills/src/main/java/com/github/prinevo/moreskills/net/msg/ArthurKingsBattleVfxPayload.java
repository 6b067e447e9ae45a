/*
 * Delivers the King's Battle visual effect from server to clients as a single ArthurAvalonVfxData
 * snapshot. On the server, send builds that snapshot and gives the wrapped record to
 * ArthurAvalonVfxPacketSender. On the client, STREAM_CODEC decodes it and handle forwards the data
 * to ArthurKingsBattleVfxClient.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.arthur.ArthurKingsBattleVfxClient;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public record ArthurKingsBattleVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * The path under the shared tensuramoreskills namespace is all that tells this packet apart
     * from the other effect payloads, since their bytes are laid out the same way.
     */
    public static final Type<ArthurKingsBattleVfxPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "arthur_kings_battle_vfx"));

    public static final StreamCodec<FriendlyByteBuf, ArthurKingsBattleVfxPayload> STREAM_CODEC = CustomPacketPayload.codec(
        ArthurKingsBattleVfxPayload::encode,
        ArthurKingsBattleVfxPayload::new
    );

    /**
     * This is the decoding half of STREAM_CODEC. It must consume exactly what encode writes, which
     * holds because both defer to ArthurAvalonVfxData.
     */
    public ArthurKingsBattleVfxPayload(FriendlyByteBuf buf) {
        this(new ArthurAvalonVfxData(buf));
    }

    public void encode(FriendlyByteBuf buf) {
        data.encode(buf);
    }

    public static void send(ServerLevel level, LivingEntity casterEntity, LivingEntity targetEntity, Vec3 casterPos, Vec3 targetPos,
                            float radius, int castTicks, int timedExcaliburVersion) {
        // All eight arguments go into the snapshot. The positions and radius are passed to the
        // sender again alongside the payload.
        ArthurAvalonVfxData data = ArthurAvalonVfxData.create(level, casterEntity, targetEntity, casterPos, targetPos, radius, castTicks, timedExcaliburVersion);
        ArthurAvalonVfxPacketSender.send(level, new ArthurKingsBattleVfxPayload(data), casterPos, targetPos, radius);
    }

    public static void handle(ArthurKingsBattleVfxPayload payload, NetworkManager.PacketContext context) {
        // If the packet arrives anywhere but the client, it is dropped without effect.
        if (context.getEnvironment() == Env.CLIENT) {
            // The queue moves the spawn onto the client's main thread.
            context.queue(() -> ArthurKingsBattleVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
