/*
 * Carries an ArthurAvalonVfxData snapshot to clients so they can render the Holy Aura effect. On
 * the server, send builds the snapshot from its arguments and passes the record to
 * ArthurAvalonVfxPacketSender. On the client, STREAM_CODEC decodes it, and handle forwards the
 * data to AvalonHolyAuraVfxClient. The record adds no fields or bytes beyond the snapshot.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.avalon.AvalonHolyAuraVfxClient;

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

public record AvalonHolyAuraVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * This id routes incoming bytes to this record, so its path must not collide with the other
     * effect payloads sharing this layout.
     */
    public static final Type<AvalonHolyAuraVfxPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_holy_aura_vfx"));

    /**
     * Combines encode with the buffer constructor; both delegate to ArthurAvalonVfxData, which
     * keeps encoding and decoding symmetric.
     */
    public static final StreamCodec<FriendlyByteBuf, AvalonHolyAuraVfxPayload> STREAM_CODEC = CustomPacketPayload.codec(
        AvalonHolyAuraVfxPayload::encode,
        AvalonHolyAuraVfxPayload::new
    );

    /**
     * Reads exactly the fields encode wrote, because ArthurAvalonVfxData owns both sides.
     */
    public AvalonHolyAuraVfxPayload(FriendlyByteBuf buf) {
        this(new ArthurAvalonVfxData(buf));
    }

    public void encode(FriendlyByteBuf buf) {
        data.encode(buf);
    }

    public static void send(ServerLevel level, LivingEntity casterEntity, LivingEntity targetEntity, Vec3 casterPos, Vec3 targetPos,
                            float radius, int castTicks, int timedExcaliburVersion) {
        ArthurAvalonVfxData data = ArthurAvalonVfxData.create(level, casterEntity, targetEntity, casterPos, targetPos, radius, castTicks, timedExcaliburVersion);
        ArthurAvalonVfxPacketSender.send(level, new AvalonHolyAuraVfxPayload(data), casterPos, targetPos, radius);
    }

    public static void handle(AvalonHolyAuraVfxPayload payload, NetworkManager.PacketContext context) {
        // Any environment other than the client skips the packet.
        if (context.getEnvironment() == Env.CLIENT) {
            // The queue ensures the spawn runs on the client's main thread.
            context.queue(() -> AvalonHolyAuraVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
