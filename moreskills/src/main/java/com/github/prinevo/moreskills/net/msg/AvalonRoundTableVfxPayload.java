/*
 * Carries one ArthurAvalonVfxData record from the server to clients so they can draw the round
 * table effect. On the server, send builds the data and passes the wrapped payload to
 * ArthurAvalonVfxPacketSender. On arrival, STREAM_CODEC rebuilds the payload through the buffer
 * constructor, and handle queues AvalonRoundTableVfxClient.spawn with the same data.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.avalon.AvalonRoundTableVfxClient;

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

public record AvalonRoundTableVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * The namespace and path form the channel id. Both sides must register this same id, and it
     * must differ from the other Avalon payloads, because they carry the identical data type.
     */
    public static final Type<AvalonRoundTableVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_round_table_vfx"));
    /**
     * Writing and reading both go entirely through ArthurAvalonVfxData, so its encode and its
     * buffer constructor must handle fields in the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, AvalonRoundTableVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec((payload, buffer) -> payload.encode(buffer), AvalonRoundTableVfxPayload::new);

    public AvalonRoundTableVfxPayload(FriendlyByteBuf buffer) {
        this(new ArthurAvalonVfxData(buffer));
    }

    public void encode(FriendlyByteBuf buffer) {
        this.data.encode(buffer);
    }

    public static void send(ServerLevel level, LivingEntity source, LivingEntity target, Vec3 start, Vec3 end, float radius, int durationTicks, int variant) {
        ArthurAvalonVfxData data = ArthurAvalonVfxData.create(level, source, target, start, end, radius, durationTicks, variant);
        ArthurAvalonVfxPacketSender.send(level, new AvalonRoundTableVfxPayload(data), start, end, radius);
    }

    public static void handle(AvalonRoundTableVfxPayload payload, NetworkManager.PacketContext context) {
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> AvalonRoundTableVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
