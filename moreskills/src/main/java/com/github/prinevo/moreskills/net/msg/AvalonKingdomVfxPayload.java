/*
 * Carries one ArthurAvalonVfxData from the server to clients for the Avalon kingdom effect. On the
 * server, send builds the data and hands a new payload to ArthurAvalonVfxPacketSender.
 * STREAM_CODEC writes the payload through encode and rebuilds it on receipt through the buffer
 * constructor. On the client, handle queues AvalonKingdomVfxClient.spawn with the decoded data.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.avalon.AvalonKingdomVfxClient;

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

public record AvalonKingdomVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * The id must match on sender and receiver and stay distinct from the other Avalon payload
     * ids, since type() reports it to route this packet.
     */
    public static final Type<AvalonKingdomVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_kingdom_vfx"));
    public static final StreamCodec<FriendlyByteBuf, AvalonKingdomVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(AvalonKingdomVfxPayload::encode, AvalonKingdomVfxPayload::new);

    /**
     * Decoding half of STREAM_CODEC, paired with encode; both delegate to ArthurAvalonVfxData, so
     * the wire layout is set by that class alone.
     */
    public AvalonKingdomVfxPayload(FriendlyByteBuf buffer) {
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
                new AvalonKingdomVfxPayload(data),
                start,
                end,
                radius
        );
    }

    public static void handle(AvalonKingdomVfxPayload payload, NetworkManager.PacketContext context) {
        // A copy of this packet handled outside the client environment does nothing.
        if (context.getEnvironment() == Env.CLIENT) {
            // The spawn is passed to context.queue rather than run inline inside the handler.
            context.queue(() -> AvalonKingdomVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
