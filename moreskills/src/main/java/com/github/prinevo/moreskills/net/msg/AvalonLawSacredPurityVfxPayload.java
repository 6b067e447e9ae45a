/*
 * Transfers the sacred-purity visual from the server to clients in one ArthurAvalonVfxData. On the
 * server, send creates the data with ArthurAvalonVfxData.create and routes the wrapped payload
 * through ArthurAvalonVfxPacketSender. STREAM_CODEC writes and reads it using encode and the
 * buffer constructor. On the client, handle pushes AvalonLawSacredPurityVfxClient.spawn onto the
 * context's queue.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.avalon.AvalonLawSacredPurityVfxClient;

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

public record AvalonLawSacredPurityVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * type() reports this id, so it must match on sender and receiver and differ from every
     * sibling Avalon VFX id.
     */
    public static final Type<AvalonLawSacredPurityVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_law_sacred_purity_vfx"));
    /**
     * CustomPacketPayload.codec binds encode as the writer and the buffer constructor as the
     * reader; both defer to ArthurAvalonVfxData, so the field order is defined there.
     */
    public static final StreamCodec<FriendlyByteBuf, AvalonLawSacredPurityVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(AvalonLawSacredPurityVfxPayload::encode, AvalonLawSacredPurityVfxPayload::new);

    public AvalonLawSacredPurityVfxPayload(FriendlyByteBuf buffer) {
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
                new AvalonLawSacredPurityVfxPayload(data),
                start,
                end,
                radius
        );
    }

    /**
     * Runs when this payload is received; nothing is spawned unless the context reports the client
     * environment, and the spawn itself is queued rather than run inline.
     */
    public static void handle(AvalonLawSacredPurityVfxPayload payload, NetworkManager.PacketContext context) {
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> AvalonLawSacredPurityVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
