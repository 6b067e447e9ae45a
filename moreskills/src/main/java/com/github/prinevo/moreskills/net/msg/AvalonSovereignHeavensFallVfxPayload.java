/*
 * Carries one ArthurAvalonVfxData record from the server to clients for the sovereign heavens fall
 * effect. The static send method builds the data on the server and passes the wrapped payload to
 * ArthurAvalonVfxPacketSender. STREAM_CODEC writes and reads the payload only through that data.
 * On the client, handle defers AvalonSovereignHeavensFallVfxClient.spawn to the game thread.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.avalon.AvalonSovereignHeavensFallVfxClient;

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

public record AvalonSovereignHeavensFallVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    public static final Type<AvalonSovereignHeavensFallVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_sovereign_heavens_fall_vfx"));
    public static final StreamCodec<FriendlyByteBuf, AvalonSovereignHeavensFallVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec((payload, buffer) -> payload.encode(buffer), AvalonSovereignHeavensFallVfxPayload::new);

    public AvalonSovereignHeavensFallVfxPayload(FriendlyByteBuf buffer) {
        this(new ArthurAvalonVfxData(buffer));
    }

    public void encode(FriendlyByteBuf buffer) {
        this.data.encode(buffer);
    }

    public static void send(ServerLevel level, LivingEntity source, LivingEntity target, Vec3 start, Vec3 end, float radius, int durationTicks, int variant) {
        ArthurAvalonVfxData data = ArthurAvalonVfxData.create(level, source, target, start, end, radius, durationTicks, variant);
        // The sender receives start, end and radius a second time alongside the packed data. It
        // does not receive durationTicks or variant.
        ArthurAvalonVfxPacketSender.send(level, new AvalonSovereignHeavensFallVfxPayload(data), start, end, radius);
    }

    public static void handle(AvalonSovereignHeavensFallVfxPayload payload, NetworkManager.PacketContext context) {
        // Only a client context acts, so a payload handled in a server context is ignored. The
        // queue call moves the spawn off the network thread that decoded the packet.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> AvalonSovereignHeavensFallVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
