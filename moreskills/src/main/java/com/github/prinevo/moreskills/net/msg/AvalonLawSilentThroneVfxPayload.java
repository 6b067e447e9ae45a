/*
 * Sends the silent-throne visual from the server to clients as a single ArthurAvalonVfxData. On
 * the server, send calls ArthurAvalonVfxData.create, then ArthurAvalonVfxPacketSender.send with
 * the payload, start, end and radius. STREAM_CODEC pairs encode with the buffer constructor to
 * move the data across. On the client, handle queues AvalonLawSilentThroneVfxClient.spawn.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.avalon.AvalonLawSilentThroneVfxClient;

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

public record AvalonLawSilentThroneVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * This id identifies the payload through type(), so it must match on both ends and differ from
     * the other Avalon VFX payload ids.
     */
    public static final Type<AvalonLawSilentThroneVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_law_silent_throne_vfx"));
    public static final StreamCodec<FriendlyByteBuf, AvalonLawSilentThroneVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(AvalonLawSilentThroneVfxPayload::encode, AvalonLawSilentThroneVfxPayload::new);

    /**
     * Decoding side of STREAM_CODEC; reading is fully delegated to ArthurAvalonVfxData, mirroring
     * encode.
     */
    public AvalonLawSilentThroneVfxPayload(FriendlyByteBuf buffer) {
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
        // Whatever create derives from these arguments is all the client receives.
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
        // start, end and radius are given to the sender again, beside the data that already holds
        // them.
        ArthurAvalonVfxPacketSender.send(
                level,
                new AvalonLawSilentThroneVfxPayload(data),
                start,
                end,
                radius
        );
    }

    public static void handle(AvalonLawSilentThroneVfxPayload payload, NetworkManager.PacketContext context) {
        // Only the client environment spawns the effect; elsewhere the packet is dropped.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> AvalonLawSilentThroneVfxClient.spawn(payload.data()));
        }
    }

    /**
     * Returning TYPE identifies this payload to the networking layer by its id.
     */
    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
