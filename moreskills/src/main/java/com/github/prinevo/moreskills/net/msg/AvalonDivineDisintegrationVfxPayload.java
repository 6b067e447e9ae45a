/*
 * Serves as the network message for the Divine Disintegration effect, wrapping a single
 * ArthurAvalonVfxData. send creates that data from the caster, target, positions, radius, cast
 * ticks and the timedExcaliburVersion value, then sends the record through
 * ArthurAvalonVfxPacketSender. On the client, STREAM_CODEC decodes it, and handle passes the data
 * to AvalonDivineDisintegrationVfxClient.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.avalon.AvalonDivineDisintegrationVfxClient;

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

public record AvalonDivineDisintegrationVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * Because the byte layout matches the other effect payloads, this id alone decides which
     * client effect the packet triggers.
     */
    public static final Type<AvalonDivineDisintegrationVfxPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_divine_disintegration_vfx"));

    /**
     * Joins encode and the buffer constructor into one codec; both rely on ArthurAvalonVfxData, so
     * they read and write the same fields in the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, AvalonDivineDisintegrationVfxPayload> STREAM_CODEC = CustomPacketPayload.codec(
        AvalonDivineDisintegrationVfxPayload::encode,
        AvalonDivineDisintegrationVfxPayload::new
    );

    public AvalonDivineDisintegrationVfxPayload(FriendlyByteBuf buf) {
        this(new ArthurAvalonVfxData(buf));
    }

    /**
     * Emits only the wrapped data, so this packet's size and format follow ArthurAvalonVfxData.
     */
    public void encode(FriendlyByteBuf buf) {
        data.encode(buf);
    }

    public static void send(ServerLevel level, LivingEntity casterEntity, LivingEntity targetEntity, Vec3 casterPos, Vec3 targetPos,
                            float radius, int castTicks, int timedExcaliburVersion) {
        ArthurAvalonVfxData data = ArthurAvalonVfxData.create(level, casterEntity, targetEntity, casterPos, targetPos, radius, castTicks, timedExcaliburVersion);
        ArthurAvalonVfxPacketSender.send(level, new AvalonDivineDisintegrationVfxPayload(data), casterPos, targetPos, radius);
    }

    public static void handle(AvalonDivineDisintegrationVfxPayload payload, NetworkManager.PacketContext context) {
        // Ignored unless it is received in the client environment.
        if (context.getEnvironment() == Env.CLIENT) {
            // The queue keeps the spawn on the client's main thread.
            context.queue(() -> AvalonDivineDisintegrationVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
