/*
 * Sends one of two visual-effect variants, chosen by vfxType, from the server to clients near the
 * caster. sendCharge and sendBeam each build a segment from the caster's eye along the look
 * direction, fill the record, and pass it to the shared send loop, which delivers it to players
 * within a radius of the eye position. Some fields change meaning by variant. For CHARGE, power
 * carries the held tick count and range is fixed at 5. For BEAM, range is the beam length and
 * power is 1. handle queues playback through MichaelKeterVfxClient.play on the client.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.MichaelKeterVfxClient;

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

public record MichaelKeterVfxPayload(
        byte vfxType,
        int casterId,
        double x,
        double y,
        double z,
        double x2,
        double y2,
        double z2,
        float range,
        float power,
        int duration,
        long seed
) implements CustomPacketPayload {

    /**
     * These are the allowed values of vfxType. They travel as a single byte, so whatever reads
     * them must compare against these same constants.
     */
    public static final byte CHARGE = 0;
    public static final byte BEAM = 1;

    public static final Type<MichaelKeterVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "michael_keter_vfx"));

    public static final StreamCodec<FriendlyByteBuf, MichaelKeterVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(MichaelKeterVfxPayload::encode, MichaelKeterVfxPayload::new);

    /**
     * Field order and widths must mirror encode exactly: byte, int, six doubles, two floats, int,
     * long.
     */
    public MichaelKeterVfxPayload(FriendlyByteBuf buf) {
        this(
                buf.readByte(),
                buf.readInt(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readInt(),
                buf.readLong()
        );
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(vfxType);
        buf.writeInt(casterId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeDouble(x2);
        buf.writeDouble(y2);
        buf.writeDouble(z2);
        buf.writeFloat(range);
        buf.writeFloat(power);
        buf.writeInt(duration);
        buf.writeLong(seed);
    }

    public static void sendCharge(LivingEntity caster, int heldTicks, int duration) {
        if (!(caster.level() instanceof ServerLevel level)) return;

        Vec3 eyePos = caster.getEyePosition();
        // The end point lies 5 blocks ahead along the normalized look vector, which matches the
        // 5.0 written to the range slot.
        Vec3 endPos = eyePos.add(caster.getLookAngle().normalize().scale(5.0D));

        // heldTicks travels in the power slot as a float. This is exact for any tick count up to
        // 2^24, so ordinary hold times survive the conversion unchanged.
        send(level, new MichaelKeterVfxPayload(
                CHARGE,
                caster.getId(),
                eyePos.x,
                eyePos.y,
                eyePos.z,
                endPos.x,
                endPos.y,
                endPos.z,
                5.0F,
                heldTicks,
                duration,
                level.random.nextLong()
        ), eyePos, 240.0D);
    }

    public static void sendBeam(LivingEntity caster, float range, int duration) {
        if (!(caster.level() instanceof ServerLevel level)) return;

        Vec3 eyePos = caster.getEyePosition();
        // The segment length equals range, so the end point is the beam tip. The broadcast radius
        // grows with range but never drops below 260. Range 10 gives max(260, 180) = 260, and
        // range 20 gives 360, so players near the far end of a long beam still receive it.
        Vec3 endPos = eyePos.add(caster.getLookAngle().normalize().scale(range));

        send(level, new MichaelKeterVfxPayload(
                BEAM,
                caster.getId(),
                eyePos.x,
                eyePos.y,
                eyePos.z,
                endPos.x,
                endPos.y,
                endPos.z,
                range,
                1.0F,
                duration,
                level.random.nextLong()
        ), eyePos, Math.max(260.0D, range * 18.0D));
    }

    private static void send(ServerLevel level, MichaelKeterVfxPayload payload, Vec3 center, double range) {
        // Squares the radius once so each player check is a squared-distance comparison; a player
        // exactly at the limit is included.
        double r = range * range;

        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center.x, center.y, center.z) <= r) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }
    }

    public static void handle(MichaelKeterVfxPayload payload, NetworkManager.PacketContext context) {
        // Payloads seen outside the client environment are ignored. On the client, playback is
        // queued onto the main thread.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> MichaelKeterVfxClient.play(payload));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
