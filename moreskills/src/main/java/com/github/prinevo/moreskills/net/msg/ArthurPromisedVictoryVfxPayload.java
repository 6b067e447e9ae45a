/*
 * Transports the Promised Victory visual effect as an ArthurAvalonVfxData snapshot from server to
 * clients. send assembles the snapshot and hands the record to ArthurAvalonVfxPacketSender. On
 * arrival, STREAM_CODEC reconstructs it, and handle queues ArthurPromisedVictoryVfxClient.spawn
 * with the decoded data. This record contributes no fields beyond that data.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.arthur.ArthurPromisedVictoryVfxClient;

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

public record ArthurPromisedVictoryVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * The namespaced id under which this payload travels; it must differ from the paths of the
     * sibling payloads that share the same data layout.
     */
    public static final Type TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "arthur_promised_victory_vfx"));

    /**
     * Uses encode to write and the buffer constructor to read, both delegating to
     * ArthurAvalonVfxData, so the two directions stay symmetric.
     */
    public static final StreamCodec<FriendlyByteBuf, ArthurPromisedVictoryVfxPayload> STREAM_CODEC = CustomPacketPayload.codec(
        ArthurPromisedVictoryVfxPayload::encode,
        ArthurPromisedVictoryVfxPayload::new
    );

    public ArthurPromisedVictoryVfxPayload(FriendlyByteBuf buf) {
        this(new ArthurAvalonVfxData(buf));
    }

    public void encode(FriendlyByteBuf buf) {
        data.encode(buf);
    }

    public static void send(ServerLevel level, LivingEntity casterEntity, LivingEntity targetEntity, Vec3 casterPos, Vec3 targetPos,
                            float radius, int castTicks, int timedExcaliburVersion) {
        // The snapshot is built once here from all arguments; the positions and radius are also
        // handed separately to the sender.
        ArthurAvalonVfxData data = ArthurAvalonVfxData.create(level, casterEntity, targetEntity, casterPos, targetPos, radius, castTicks, timedExcaliburVersion);
        ArthurAvalonVfxPacketSender.send(level, new ArthurPromisedVictoryVfxPayload(data), casterPos, targetPos, radius);
    }

    public static void handle(ArthurPromisedVictoryVfxPayload payload, NetworkManager.PacketContext context) {
        // Payloads received outside the client environment are ignored.
        if (context.getEnvironment() == Env.CLIENT) {
            // The queue defers the spawn to the client's main thread instead of the network
            // thread.
            context.queue(() -> ArthurPromisedVictoryVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
