/*
 * Delivers the reversed-providence visual from the server to clients as one ArthurAvalonVfxData.
 * send calls ArthurAvalonVfxData.create with its eight arguments, wraps the result, and gives it
 * to ArthurAvalonVfxPacketSender together with start, end and radius. STREAM_CODEC encodes through
 * encode and decodes through the buffer constructor. On the receiving client, handle queues
 * AvalonLawReversedProvidenceVfxClient.spawn with the data.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.avalon.AvalonLawReversedProvidenceVfxClient;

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

public record AvalonLawReversedProvidenceVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * The namespace and path make up the id that type() returns; it must be identical on both
     * sides and distinct from the other Avalon payloads.
     */
    public static final Type<AvalonLawReversedProvidenceVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_law_reversed_providence_vfx"));
    public static final StreamCodec<FriendlyByteBuf, AvalonLawReversedProvidenceVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(AvalonLawReversedProvidenceVfxPayload::encode, AvalonLawReversedProvidenceVfxPayload::new);

    /**
     * Used as the decoder by STREAM_CODEC; reading is left entirely to ArthurAvalonVfxData's
     * buffer constructor.
     */
    public AvalonLawReversedProvidenceVfxPayload(FriendlyByteBuf buffer) {
        this(new ArthurAvalonVfxData(buffer));
    }

    /**
     * Must stay the exact mirror of the buffer constructor, which it is as long as both delegate
     * to the same data class.
     */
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
        // start, end and radius go to the sender a second time, separately from the copies already
        // inside the data.
        ArthurAvalonVfxPacketSender.send(
                level,
                new AvalonLawReversedProvidenceVfxPayload(data),
                start,
                end,
                radius
        );
    }

    public static void handle(AvalonLawReversedProvidenceVfxPayload payload, NetworkManager.PacketContext context) {
        // Only the client environment spawns anything; other environments drop the packet.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> AvalonLawReversedProvidenceVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
