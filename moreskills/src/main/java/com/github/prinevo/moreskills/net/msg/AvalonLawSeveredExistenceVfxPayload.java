/*
 * Carries the severed-existence visual from the server to clients in one ArthurAvalonVfxData. send
 * turns its arguments into data with ArthurAvalonVfxData.create and gives the wrapped payload to
 * ArthurAvalonVfxPacketSender along with start, end and radius. STREAM_CODEC encodes with encode
 * and decodes with the buffer constructor. On the receiving client, handle queues
 * AvalonLawSeveredExistenceVfxClient.spawn.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.avalon.AvalonLawSeveredExistenceVfxClient;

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

public record AvalonLawSeveredExistenceVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * The payload's network id, reported by type(); it must agree on both sides and stay distinct
     * from the other Avalon VFX ids.
     */
    public static final Type<AvalonLawSeveredExistenceVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_law_severed_existence_vfx"));
    public static final StreamCodec<FriendlyByteBuf, AvalonLawSeveredExistenceVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(AvalonLawSeveredExistenceVfxPayload::encode, AvalonLawSeveredExistenceVfxPayload::new);

    /**
     * Used by STREAM_CODEC to rebuild the payload; the data class reads back exactly what its
     * encode wrote, so this record adds no fields of its own.
     */
    public AvalonLawSeveredExistenceVfxPayload(FriendlyByteBuf buffer) {
        this(new ArthurAvalonVfxData(buffer));
    }

    public void encode(FriendlyByteBuf buffer) {
        data.encode(buffer);
    }

    public static void send(
            ServerLevel level,
            LivingEntity source,
            LivingEntity target,
            Vec3 start,
            Vec3 end,
            float radius,
            int durationTicks,
            int variant
    ) {
        // All eight arguments feed create, and the resulting record is the only thing the client
        // handler gets.
        ArthurAvalonVfxData data = ArthurAvalonVfxData.create(
                level,
                source,
                target,
                start,
                end,
                radius,
                durationTicks,
                variant
        );
        ArthurAvalonVfxPacketSender.send(
                level,
                new AvalonLawSeveredExistenceVfxPayload(data),
                start,
                end,
                radius
        );
    }

    /**
     * Reacts only in the client environment, where it defers the spawn to the context's queue;
     * received anywhere else, it does nothing.
     */
    public static void handle(AvalonLawSeveredExistenceVfxPayload payload, NetworkManager.PacketContext context) {
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> AvalonLawSeveredExistenceVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
