/*
 * Sends the True Excalibur visual effect to clients as one ArthurAvalonVfxData value. On the
 * server, send creates the value and routes the record through ArthurAvalonVfxPacketSender. On the
 * client, STREAM_CODEC decodes the bytes back into the record, and handle gives the data to
 * ArthurTrueExcaliburVfxClient. The wire format belongs wholly to ArthurAvalonVfxData.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.arthur.ArthurTrueExcaliburVfxClient;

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

public record ArthurTrueExcaliburVfxPayload(ArthurAvalonVfxData data) implements CustomPacketPayload {
    /**
     * The receiver selects this record's decoder by this id, so the path must be unique among the
     * effect payloads.
     */
    public static final Type<ArthurTrueExcaliburVfxPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "arthur_true_excalibur_vfx"));

    public static final StreamCodec<FriendlyByteBuf, ArthurTrueExcaliburVfxPayload> STREAM_CODEC = CustomPacketPayload.codec(
        ArthurTrueExcaliburVfxPayload::encode,
        ArthurTrueExcaliburVfxPayload::new
    );

    /**
     * Reads the whole payload by delegating to the ArthurAvalonVfxData buffer constructor, which
     * must mirror what encode writes.
     */
    public ArthurTrueExcaliburVfxPayload(FriendlyByteBuf buf) {
        this(new ArthurAvalonVfxData(buf));
    }

    public void encode(FriendlyByteBuf buf) {
        data.encode(buf);
    }

    public static void send(ServerLevel level, LivingEntity casterEntity, LivingEntity targetEntity, Vec3 casterPos, Vec3 targetPos,
                            float radius, int castTicks, int timedExcaliburVersion) {
        ArthurAvalonVfxData data = ArthurAvalonVfxData.create(level, casterEntity, targetEntity, casterPos, targetPos, radius, castTicks, timedExcaliburVersion);
        // The caster and target positions and the radius go to the sender along with the payload,
        // not only inside the data.
        ArthurAvalonVfxPacketSender.send(level, new ArthurTrueExcaliburVfxPayload(data), casterPos, targetPos, radius);
    }

    public static void handle(ArthurTrueExcaliburVfxPayload payload, NetworkManager.PacketContext context) {
        // On the server side nothing happens.
        if (context.getEnvironment() == Env.CLIENT) {
            // The spawn is queued so that it runs on the client's main thread.
            context.queue(() -> ArthurTrueExcaliburVfxClient.spawn(payload.data()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
