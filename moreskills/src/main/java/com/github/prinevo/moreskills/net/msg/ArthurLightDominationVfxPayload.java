/*
 * Wraps ArthurAvalonVfxData as the network message for the Light Domination effect. The server
 * side calls send, which creates the data from the caster, target, positions, radius and timing
 * values and passes the record to ArthurAvalonVfxPacketSender. The client side decodes it through
 * STREAM_CODEC, and handle spawns the effect via ArthurLightDominationVfxClient.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.arthur.ArthurLightDominationVfxClient;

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

public record ArthurLightDominationVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * This id must match on both ends of the connection for the bytes to reach this record's
     * decoder.
     */
    public static final Type<ArthurLightDominationVfxPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "arthur_light_domination_vfx"));

    /**
     * Built from the instance encoder and the buffer constructor, so writing and reading go
     * through the same ArthurAvalonVfxData format.
     */
    public static final StreamCodec<FriendlyByteBuf, ArthurLightDominationVfxPayload> STREAM_CODEC = CustomPacketPayload.codec(
        ArthurLightDominationVfxPayload::encode,
        ArthurLightDominationVfxPayload::new
    );

    public ArthurLightDominationVfxPayload(FriendlyByteBuf buf) {
        this(new ArthurAvalonVfxData(buf));
    }

    /**
     * Writes nothing but the data. Any field added to ArthurAvalonVfxData therefore changes this
     * packet's format too.
     */
    public void encode(FriendlyByteBuf buf) {
        data.encode(buf);
    }

    public static void send(ServerLevel level, LivingEntity casterEntity, LivingEntity targetEntity, Vec3 casterPos, Vec3 targetPos,
                            float radius, int castTicks, int timedExcaliburVersion) {
        ArthurAvalonVfxData data = ArthurAvalonVfxData.create(level, casterEntity, targetEntity, casterPos, targetPos, radius, castTicks, timedExcaliburVersion);
        ArthurAvalonVfxPacketSender.send(level, new ArthurLightDominationVfxPayload(data), casterPos, targetPos, radius);
    }

    public static void handle(ArthurLightDominationVfxPayload payload, NetworkManager.PacketContext context) {
        // Only the client environment reacts; a server receiving this packet does nothing.
        if (context.getEnvironment() == Env.CLIENT) {
            // The work is deferred through the context queue so it runs on the client's main
            // thread.
            context.queue(() -> ArthurLightDominationVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
