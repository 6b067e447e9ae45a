/*
 * Ships an ArthurAvalonVfxData to clients for the Avalon law closed-prison effect. send builds the
 * data from its arguments with ArthurAvalonVfxData.create and hands the wrapped payload to
 * ArthurAvalonVfxPacketSender. STREAM_CODEC serialises through encode and deserialises through the
 * buffer constructor. On arrival, handle defers AvalonLawClosedPrisonVfxClient.spawn to the
 * client's queue.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.avalon.AvalonLawClosedPrisonVfxClient;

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

public record AvalonLawClosedPrisonVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * Channel id shared by both sides and returned by type(); renaming the path on only one side
     * would leave the packet unmatched.
     */
    public static final Type<AvalonLawClosedPrisonVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_law_closed_prison_vfx"));
    public static final StreamCodec<FriendlyByteBuf, AvalonLawClosedPrisonVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(AvalonLawClosedPrisonVfxPayload::encode, AvalonLawClosedPrisonVfxPayload::new);

    /**
     * Paired with encode below; neither method writes fields of its own, so the byte layout lives
     * entirely in ArthurAvalonVfxData.
     */
    public AvalonLawClosedPrisonVfxPayload(FriendlyByteBuf buffer) {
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
        ArthurAvalonVfxPacketSender.send(
                level,
                new AvalonLawClosedPrisonVfxPayload(data),
                start,
                end,
                radius
        );
    }

    public static void handle(AvalonLawClosedPrisonVfxPayload payload, NetworkManager.PacketContext context) {
        // Only the client environment reacts; a copy handled anywhere else is ignored.
        if (context.getEnvironment() == Env.CLIENT) {
            // The spawn call is deferred through context.queue instead of running directly in the
            // handler.
            context.queue(() -> AvalonLawClosedPrisonVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
