/*
 * Sends Axis Judgment data: the boss and target network ids, a fixed center, a radius, a duration
 * and a seed. The buffer constructor reads in the order encode writes, and STREAM_CODEC joins
 * them. handle forwards all eight values to AxisJudgmentClient.add on the client.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.AxisJudgmentClient;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Feldway's Axis Judgment: the boss, its target and the locked center, for the client effect.
 */
public record AxisJudgmentPayload(
        int bossId,
        int targetId,
        double x,
        double y,
        double z,
        float radius,
        int duration,
        int seed
) implements CustomPacketPayload {

    /**
     * The channel id; both sides must register the same one.
     */
    public static final Type<AxisJudgmentPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "axis_judgment"));

    public static final StreamCodec<FriendlyByteBuf, AxisJudgmentPayload> STREAM_CODEC =
            CustomPacketPayload.codec(AxisJudgmentPayload::encode, AxisJudgmentPayload::new);

    public AxisJudgmentPayload(FriendlyByteBuf buf) {
        // Reads two ints, three doubles, a float and two ints. Since radius is a float, reading it
        // as a double would shift every field after it.
        this(buf.readInt(), buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readInt(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(bossId);
        buf.writeInt(targetId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(radius);
        buf.writeInt(duration);
        buf.writeInt(seed);
    }

    public static void handle(AxisJudgmentPayload payload, NetworkManager.PacketContext context) {
        // Server-side receipts are ignored.
        if (context.getEnvironment() == Env.CLIENT) {
            // Deferred with queue so the effect is added on the client's main thread, not the
            // network thread.
            context.queue(() -> AxisJudgmentClient.add(payload.bossId(), payload.targetId(), payload.x(), payload.y(), payload.z(), payload.radius(), payload.duration(), payload.seed()));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
