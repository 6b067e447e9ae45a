/*
 * Sends a halberd-shot effect from server to nearby clients. send runs only on a ServerLevel. It
 * computes a straight segment from the caster's eye along the look direction for the given range,
 * and puts both endpoints, the range, the duration and a random seed in the payload. It then sends
 * the payload to each player in that level within a distance of the eye. On the client, handle
 * queues MichaelHalberdShotVfxClient.play with the whole packet.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.MichaelHalberdShotVfxClient;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public record MichaelHalberdShotVfxPayload(
        int casterId,
        double x,
        double y,
        double z,
        double x2,
        double y2,
        double z2,
        float range,
        int duration,
        long seed
) implements CustomPacketPayload {
    public static final Type<MichaelHalberdShotVfxPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "michael_halberd_shot_vfx"));

    public static final StreamCodec<FriendlyByteBuf, MichaelHalberdShotVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(MichaelHalberdShotVfxPayload::encode, MichaelHalberdShotVfxPayload::new);

    public MichaelHalberdShotVfxPayload(FriendlyByteBuf buf) {
        // The reads run left to right: casterId, start x, y, z, end x2, y2, z2, then range,
        // duration and seed.
        this(buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readInt(), buf.readLong());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(casterId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeDouble(x2);
        buf.writeDouble(y2);
        buf.writeDouble(z2);
        buf.writeFloat(range);
        buf.writeInt(duration);
        buf.writeLong(seed);
    }

    public static void send(LivingEntity caster, float range, int duration) {
        // On a client level this returns without sending.
        if (!(caster.level() instanceof ServerLevel serverLevel)) return;
        Vec3 eye = caster.getEyePosition();
        // The look vector is normalized before scaling, so the segment length equals range. For
        // example, looking along +X from eye (0, 65, 0) with range 20 gives an end of (20, 65, 0).
        Vec3 end = eye.add(caster.getLookAngle().normalize().scale(range));
        send(serverLevel, new MichaelHalberdShotVfxPayload(
                caster.getId(), eye.x, eye.y, eye.z, end.x, end.y, end.z,
                range, duration, serverLevel.random.nextLong()
        ), eye, Math.max(180.0D, range * 18.0D));
    }

    private static void send(ServerLevel serverLevel, MichaelHalberdShotVfxPayload packet, Vec3 center, double range) {
        // Squaring once lets the loop compare with distanceToSqr directly. A range of 180 becomes
        // 32400.
        double rangeSq = range * range;
        for (ServerPlayer player : serverLevel.players()) {
            // Distance is measured from the eye, the segment's start, not from its end.
            if (player.distanceToSqr(center.x, center.y, center.z) <= rangeSq) {
                NetworkManager.sendToPlayer(player, packet);
            }
        }
    }

    public static void handle(MichaelHalberdShotVfxPayload packet, NetworkManager.PacketContext context) {
        // In any non-client environment the packet is dropped before anything is queued.
        if (context.getEnvironment() != Env.CLIENT) return;
        context.queue(() -> MichaelHalberdShotVfxClient.play(packet));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
