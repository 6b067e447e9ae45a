/*
 * Moves the endless-reservoir visual's parameters from the server to clients inside an
 * ArthurAvalonVfxData. send packs its arguments through ArthurAvalonVfxData.create and passes the
 * resulting payload to ArthurAvalonVfxPacketSender. STREAM_CODEC round-trips the payload with
 * encode and the buffer constructor. When the packet arrives, handle schedules
 * AvalonLawEndlessReservoirVfxClient.spawn through the client context.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.avalon.AvalonLawEndlessReservoirVfxClient;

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

public record AvalonLawEndlessReservoirVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * Network id for this payload; type() returns it, and it must not collide with the other
     * Avalon VFX ids or the wrong handler would run.
     */
    public static final Type<AvalonLawEndlessReservoirVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_law_endless_reservoir_vfx"));
    public static final StreamCodec<FriendlyByteBuf, AvalonLawEndlessReservoirVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(AvalonLawEndlessReservoirVfxPayload::encode, AvalonLawEndlessReservoirVfxPayload::new);

    /**
     * Reverse of encode: both sides defer to ArthurAvalonVfxData, so any field added there is
     * carried without changes to this record.
     */
    public AvalonLawEndlessReservoirVfxPayload(FriendlyByteBuf buffer) {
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
        // The same start, end and radius are also passed to the packet sender below alongside the
        // finished payload.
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
                new AvalonLawEndlessReservoirVfxPayload(data),
                start,
                end,
                radius
        );
    }

    public static void handle(AvalonLawEndlessReservoirVfxPayload payload, NetworkManager.PacketContext context) {
        // Handling is limited to the client environment; elsewhere the packet has no effect.
        if (context.getEnvironment() == Env.CLIENT) {
            // The spawn is queued through the context rather than executed inside this callback.
            context.queue(() -> AvalonLawEndlessReservoirVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
