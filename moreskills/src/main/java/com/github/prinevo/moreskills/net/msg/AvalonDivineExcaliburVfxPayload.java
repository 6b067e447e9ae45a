/*
 * Moves the Divine Excalibur visual effect from server to clients as an ArthurAvalonVfxData
 * snapshot. The server calls send, which builds the snapshot and hands the record to
 * ArthurAvalonVfxPacketSender. The client decodes it via STREAM_CODEC, and handle hands the data
 * to AvalonDivineExcaliburVfxClient. The record itself holds no state beyond that snapshot.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.avalon.AvalonDivineExcaliburVfxClient;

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

public record AvalonDivineExcaliburVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * The id is shared knowledge between server and client; changing the path breaks matching
     * unless both sides use the same code.
     */
    public static final Type<AvalonDivineExcaliburVfxPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_divine_excalibur_vfx"));

    public static final StreamCodec<FriendlyByteBuf, AvalonDivineExcaliburVfxPayload> STREAM_CODEC = CustomPacketPayload.codec(
        AvalonDivineExcaliburVfxPayload::encode,
        AvalonDivineExcaliburVfxPayload::new
    );

    /**
     * Decodes by building ArthurAvalonVfxData straight from the buffer, matching the layout encode
     * writes.
     */
    public AvalonDivineExcaliburVfxPayload(FriendlyByteBuf buf) {
        this(new ArthurAvalonVfxData(buf));
    }

    public void encode(FriendlyByteBuf buf) {
        data.encode(buf);
    }

    public static void send(ServerLevel level, LivingEntity casterEntity, LivingEntity targetEntity, Vec3 casterPos, Vec3 targetPos,
                            float radius, int castTicks, int timedExcaliburVersion) {
        // Every argument is folded into the snapshot, and the positions and radius are also passed
        // to the sender on their own.
        ArthurAvalonVfxData data = ArthurAvalonVfxData.create(level, casterEntity, targetEntity, casterPos, targetPos, radius, castTicks, timedExcaliburVersion);
        ArthurAvalonVfxPacketSender.send(level, new AvalonDivineExcaliburVfxPayload(data), casterPos, targetPos, radius);
    }

    public static void handle(AvalonDivineExcaliburVfxPayload payload, NetworkManager.PacketContext context) {
        // Nothing is done if this arrives outside the client environment.
        if (context.getEnvironment() == Env.CLIENT) {
            // Spawning is queued so it executes on the client's main thread, not on the thread
            // that read the packet.
            context.queue(() -> AvalonDivineExcaliburVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
