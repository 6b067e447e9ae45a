/*
 * Carries one ArthurAvalonVfxData snapshot from the server to clients so they can draw the Holy
 * Order effect. send builds the snapshot and hands the wrapped record to
 * ArthurAvalonVfxPacketSender. On the client, STREAM_CODEC rebuilds the record and handle passes
 * its data to ArthurHolyOrderVfxClient. The byte layout is defined by ArthurAvalonVfxData alone,
 * and this record adds nothing of its own.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.arthur.ArthurHolyOrderVfxClient;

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

public record ArthurHolyOrderVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * The receiving side uses this id to pick the decoder, so its path must stay distinct from the
     * sibling effect payloads, which share the same byte layout.
     */
    public static final Type<ArthurHolyOrderVfxPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "arthur_holy_order_vfx"));

    /**
     * Pairs encode with the buffer constructor; both delegate to ArthurAvalonVfxData, which keeps
     * the write order and the read order in step.
     */
    public static final StreamCodec<FriendlyByteBuf, ArthurHolyOrderVfxPayload> STREAM_CODEC = CustomPacketPayload.codec(
        ArthurHolyOrderVfxPayload::encode,
        ArthurHolyOrderVfxPayload::new
    );

    public ArthurHolyOrderVfxPayload(FriendlyByteBuf buf) {
        this(new ArthurAvalonVfxData(buf));
    }

    public void encode(FriendlyByteBuf buf) {
        data.encode(buf);
    }

    public static void send(ServerLevel level, LivingEntity casterEntity, LivingEntity targetEntity, Vec3 casterPos, Vec3 targetPos,
                            float radius, int castTicks, int timedExcaliburVersion) {
        ArthurAvalonVfxData data = ArthurAvalonVfxData.create(level, casterEntity, targetEntity, casterPos, targetPos, radius, castTicks, timedExcaliburVersion);
        ArthurAvalonVfxPacketSender.send(level, new ArthurHolyOrderVfxPayload(data), casterPos, targetPos, radius);
    }

    public static void handle(ArthurHolyOrderVfxPayload payload, NetworkManager.PacketContext context) {
        // Outside the client environment the packet is ignored.
        if (context.getEnvironment() == Env.CLIENT) {
            // Queued so that the spawn runs on the client's main thread rather than on the network
            // thread.
            context.queue(() -> ArthurHolyOrderVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
