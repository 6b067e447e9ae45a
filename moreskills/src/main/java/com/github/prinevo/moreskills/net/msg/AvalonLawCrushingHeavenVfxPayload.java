/*
 * Sends the crushing-heaven visual from the server to clients as a single ArthurAvalonVfxData. On
 * the server the flow is send, then ArthurAvalonVfxData.create, then
 * ArthurAvalonVfxPacketSender.send. STREAM_CODEC pairs encode with the buffer constructor to move
 * the data across the network. On the client, handle queues
 * AvalonLawCrushingHeavenVfxClient.spawn.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.avalon.AvalonLawCrushingHeavenVfxClient;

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

public record AvalonLawCrushingHeavenVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * This id is what type() reports, so it must stay distinct from the ids of the other payloads
     * that wrap ArthurAvalonVfxData.
     */
    public static final Type<AvalonLawCrushingHeavenVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_law_crushing_heaven_vfx"));
    public static final StreamCodec<FriendlyByteBuf, AvalonLawCrushingHeavenVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(AvalonLawCrushingHeavenVfxPayload::encode, AvalonLawCrushingHeavenVfxPayload::new);

    public AvalonLawCrushingHeavenVfxPayload(FriendlyByteBuf buffer) {
        this(new ArthurAvalonVfxData(buffer));
    }

    /**
     * Writes nothing itself; every byte comes from data.encode, and the buffer constructor must
     * read them back in the same order.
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
        // Whatever create derives from these arguments is all the client-side spawn receives,
        // because the payload holds only this record.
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
                new AvalonLawCrushingHeavenVfxPayload(data),
                start,
                end,
                radius
        );
    }

    public static void handle(AvalonLawCrushingHeavenVfxPayload payload, NetworkManager.PacketContext context) {
        // In any environment other than the client, the effect is skipped.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> AvalonLawCrushingHeavenVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
