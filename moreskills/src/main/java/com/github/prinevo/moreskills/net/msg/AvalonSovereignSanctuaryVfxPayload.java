/*
 * Carries one ArthurAvalonVfxData record from the server to clients for the sovereign sanctuary
 * effect. Server code calls send, which builds the data and passes the wrapped payload to
 * ArthurAvalonVfxPacketSender. Clients decode it through STREAM_CODEC, and handle queues
 * AvalonSovereignSanctuaryVfxClient.spawn with the decoded record.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.avalon.AvalonSovereignSanctuaryVfxClient;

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

public record AvalonSovereignSanctuaryVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * This id names the packet channel. It must match the id registered on both sides and must not
     * collide with the other Avalon payloads that share the same data type.
     */
    public static final Type<AvalonSovereignSanctuaryVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_sovereign_sanctuary_vfx"));
    public static final StreamCodec<FriendlyByteBuf, AvalonSovereignSanctuaryVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec((payload, buffer) -> payload.encode(buffer), AvalonSovereignSanctuaryVfxPayload::new);

    /**
     * This constructor is the decoding half of STREAM_CODEC. All reading happens inside
     * ArthurAvalonVfxData, so this payload adds no bytes of its own.
     */
    public AvalonSovereignSanctuaryVfxPayload(FriendlyByteBuf buffer) {
        this(new ArthurAvalonVfxData(buffer));
    }

    public void encode(FriendlyByteBuf buffer) {
        this.data.encode(buffer);
    }

    public static void send(ServerLevel level, LivingEntity source, LivingEntity target, Vec3 start, Vec3 end, float radius, int durationTicks, int variant) {
        ArthurAvalonVfxData data = ArthurAvalonVfxData.create(level, source, target, start, end, radius, durationTicks, variant);
        ArthurAvalonVfxPacketSender.send(level, new AvalonSovereignSanctuaryVfxPayload(data), start, end, radius);
    }

    public static void handle(AvalonSovereignSanctuaryVfxPayload payload, NetworkManager.PacketContext context) {
        if (context.getEnvironment() == Env.CLIENT) {
            // The handler acts only on the client, and it defers the spawn through queue instead
            // of running it on the thread that received the packet.
            context.queue(() -> AvalonSovereignSanctuaryVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
