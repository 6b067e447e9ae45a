/*
 * Sends the sanctuary visual's parameters from the server to clients as an ArthurAvalonVfxData. On
 * the server, send builds the data via ArthurAvalonVfxData.create and passes the payload, start,
 * end and radius to ArthurAvalonVfxPacketSender. STREAM_CODEC carries the payload over the wire
 * with encode and the buffer constructor. On the client, handle queues
 * AvalonLawSanctuaryVfxClient.spawn.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.avalon.AvalonLawSanctuaryVfxClient;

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

public record AvalonLawSanctuaryVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * Id returned by type() to route this payload; it must be the same on both sides and not
     * reused by another Avalon payload.
     */
    public static final Type<AvalonLawSanctuaryVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_law_sanctuary_vfx"));
    public static final StreamCodec<FriendlyByteBuf, AvalonLawSanctuaryVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(AvalonLawSanctuaryVfxPayload::encode, AvalonLawSanctuaryVfxPayload::new);

    /**
     * Decoding half of STREAM_CODEC; because both directions delegate to ArthurAvalonVfxData, they
     * stay in step without extra work here.
     */
    public AvalonLawSanctuaryVfxPayload(FriendlyByteBuf buffer) {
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
        // The payload travels together with start, end and radius, which the sender receives as
        // separate arguments.
        ArthurAvalonVfxPacketSender.send(
                level,
                new AvalonLawSanctuaryVfxPayload(data),
                start,
                end,
                radius
        );
    }

    public static void handle(AvalonLawSanctuaryVfxPayload payload, NetworkManager.PacketContext context) {
        // Copies handled outside the client environment are ignored.
        if (context.getEnvironment() == Env.CLIENT) {
            // Spawning goes through context.queue instead of running inside the handler.
            context.queue(() -> AvalonLawSanctuaryVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
