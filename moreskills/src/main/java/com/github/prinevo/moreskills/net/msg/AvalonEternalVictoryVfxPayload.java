/*
 * Packages the Eternal Victory visual effect as one ArthurAvalonVfxData for delivery to clients.
 * send builds the data on the server and dispatches the record through
 * ArthurAvalonVfxPacketSender. The client rebuilds the record with STREAM_CODEC, and handle queues
 * AvalonEternalVictoryVfxClient.spawn with it. The bytes on the wire are exactly those
 * ArthurAvalonVfxData writes.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.avalon.AvalonEternalVictoryVfxClient;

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

public record AvalonEternalVictoryVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * The packet is recognised by this id; its path keeps it separate from the other payloads that
     * carry identically shaped data.
     */
    public static final Type<AvalonEternalVictoryVfxPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_eternal_victory_vfx"));

    /**
     * Writing uses encode and reading uses the buffer constructor; both route through
     * ArthurAvalonVfxData, so the field order matches.
     */
    public static final StreamCodec<FriendlyByteBuf, AvalonEternalVictoryVfxPayload> STREAM_CODEC = CustomPacketPayload.codec(
        AvalonEternalVictoryVfxPayload::encode,
        AvalonEternalVictoryVfxPayload::new
    );

    public AvalonEternalVictoryVfxPayload(FriendlyByteBuf buf) {
        this(new ArthurAvalonVfxData(buf));
    }

    public void encode(FriendlyByteBuf buf) {
        data.encode(buf);
    }

    public static void send(ServerLevel level, LivingEntity casterEntity, LivingEntity targetEntity, Vec3 casterPos, Vec3 targetPos,
                            float radius, int castTicks, int timedExcaliburVersion) {
        // All eight inputs go into the data once; the sender also receives the positions and
        // radius beside the finished payload.
        ArthurAvalonVfxData data = ArthurAvalonVfxData.create(level, casterEntity, targetEntity, casterPos, targetPos, radius, castTicks, timedExcaliburVersion);
        ArthurAvalonVfxPacketSender.send(level, new AvalonEternalVictoryVfxPayload(data), casterPos, targetPos, radius);
    }

    public static void handle(AvalonEternalVictoryVfxPayload payload, NetworkManager.PacketContext context) {
        // Only the client environment acts on this packet; elsewhere it is ignored.
        if (context.getEnvironment() == Env.CLIENT) {
            // Deferred through the queue to the client's main thread.
            context.queue(() -> AvalonEternalVictoryVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
