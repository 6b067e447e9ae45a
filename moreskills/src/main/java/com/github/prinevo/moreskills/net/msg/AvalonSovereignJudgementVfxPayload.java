/*
 * Carries one ArthurAvalonVfxData record from the server to clients for the sovereign judgement
 * effect. On the server, send packs the arguments through ArthurAvalonVfxData.create and gives the
 * payload to ArthurAvalonVfxPacketSender. On the receiving client, the codec rebuilds the record,
 * and handle queues AvalonSovereignJudgementVfxClient.spawn.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.avalon.AvalonSovereignJudgementVfxClient;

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

public record AvalonSovereignJudgementVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    public static final Type<AvalonSovereignJudgementVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_sovereign_judgement_vfx"));
    /**
     * The codec pairs the encode method below, as the writer, with the buffer constructor, as the
     * reader. Any field added to ArthurAvalonVfxData must go into both in the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, AvalonSovereignJudgementVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec((payload, buffer) -> payload.encode(buffer), AvalonSovereignJudgementVfxPayload::new);

    public AvalonSovereignJudgementVfxPayload(FriendlyByteBuf buffer) {
        this(new ArthurAvalonVfxData(buffer));
    }

    public void encode(FriendlyByteBuf buffer) {
        this.data.encode(buffer);
    }

    public static void send(ServerLevel level, LivingEntity source, LivingEntity target, Vec3 start, Vec3 end, float radius, int durationTicks, int variant) {
        // Every argument goes into the packed data, including durationTicks and variant, which the
        // sender call below never sees.
        ArthurAvalonVfxData data = ArthurAvalonVfxData.create(level, source, target, start, end, radius, durationTicks, variant);
        ArthurAvalonVfxPacketSender.send(level, new AvalonSovereignJudgementVfxPayload(data), start, end, radius);
    }

    public static void handle(AvalonSovereignJudgementVfxPayload payload, NetworkManager.PacketContext context) {
        // Without this client check, spawn could be queued in a server context. Running it through
        // queue keeps the visual spawn on the game thread.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> AvalonSovereignJudgementVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
