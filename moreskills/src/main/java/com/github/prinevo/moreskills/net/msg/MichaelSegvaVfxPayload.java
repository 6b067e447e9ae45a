/*
 * Sends mark, lock and clear visual-effect events about one target from the server to nearby
 * clients. vfxType selects the variant. Each sender method derives a point on the target's body,
 * fills the shared record and hands it to send, which delivers it to players within a radius of
 * that point. Fields are reused per variant. marks holds the caller's count for MARK and a fixed 3
 * for LOCK. CLEAR has no caster, so it sets casterId to -1 and uses the target point for both
 * ends. handle queues MichaelSegvaVfxClient.play on the client.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.MichaelSegvaVfxClient;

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

public record MichaelSegvaVfxPayload(
        byte vfxType,
        int casterId,
        int targetId,
        double x,
        double y,
        double z,
        double x2,
        double y2,
        double z2,
        int marks,
        int duration,
        long seed
) implements CustomPacketPayload {

    /**
     * These are the vfxType values. They are written as one byte, so any new value must stay
     * within byte range and be known to whatever reads the payload.
     */
    public static final byte MARK = 0;
    public static final byte LOCK = 1;
    public static final byte CLEAR = 2;

    public static final Type<MichaelSegvaVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "michael_segva_vfx"));

    public static final StreamCodec<FriendlyByteBuf, MichaelSegvaVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(MichaelSegvaVfxPayload::encode, MichaelSegvaVfxPayload::new);

    /**
     * Reads the fields in the order encode writes them: byte, two ints, six doubles, three ints,
     * long.
     */
    public MichaelSegvaVfxPayload(FriendlyByteBuf buf) {
        this(
                buf.readByte(),
                buf.readInt(),
                buf.readInt(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readInt(),
                buf.readInt(),
                buf.readLong()
        );
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(vfxType);
        buf.writeInt(casterId);
        buf.writeInt(targetId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeDouble(x2);
        buf.writeDouble(y2);
        buf.writeDouble(z2);
        buf.writeInt(marks);
        buf.writeInt(duration);
        buf.writeLong(seed);
    }

    /**
     * Places the target point 58% up the bounding box and broadcasts within 220 blocks of it. The
     * caller's marks value is sent unchanged.
     */
    public static void sendMark(LivingEntity caster, LivingEntity target, int marks, int duration) {
        if (!(caster.level() instanceof ServerLevel level)) return;

        Vec3 eyePos = caster.getEyePosition();
        Vec3 targetPos = target.position().add(0.0D, target.getBbHeight() * 0.58D, 0.0D);

        MichaelSegvaVfxPayload payload = new MichaelSegvaVfxPayload(
                MARK,
                caster.getId(),
                target.getId(),
                eyePos.x,
                eyePos.y,
                eyePos.z,
                targetPos.x,
                targetPos.y,
                targetPos.z,
                marks,
                duration,
                level.random.nextLong()
        );

        send(level, payload, targetPos, 220.0D);
    }

    /**
     * A convenience overload that uses a duration of 74 ticks. For example, sendMark(c, t, 2) is
     * the same as sendMark(c, t, 2, 74).
     */
    public static void sendMark(LivingEntity caster, LivingEntity target, int marks) {
        sendMark(caster, target, marks, 74);
    }

    public static void sendLock(LivingEntity caster, LivingEntity target, int duration) {
        if (!(caster.level() instanceof ServerLevel level)) return;

        Vec3 eyePos = caster.getEyePosition();
        // LOCK aims slightly lower than MARK, at 54% of the box height instead of 58%. It also
        // uses a larger broadcast radius of 240.
        Vec3 targetPos = target.position().add(0.0D, target.getBbHeight() * 0.54D, 0.0D);

        // For this variant the marks slot is fixed at 3 rather than taken from the caller.
        MichaelSegvaVfxPayload payload = new MichaelSegvaVfxPayload(
                LOCK,
                caster.getId(),
                target.getId(),
                eyePos.x,
                eyePos.y,
                eyePos.z,
                targetPos.x,
                targetPos.y,
                targetPos.z,
                3,
                duration,
                level.random.nextLong()
        );

        send(level, payload, targetPos, 240.0D);
    }

    public static void sendClear(LivingEntity target) {
        // Clearing involves no caster, so the target's own level decides whether this runs on the
        // server.
        if (!(target.level() instanceof ServerLevel level)) return;

        Vec3 targetPos = target.position().add(0.0D, target.getBbHeight() * 0.58D, 0.0D);

        // casterId is -1 and both endpoints are the same target point. marks is 0 and duration is
        // 1 tick, so the event carries no travel path and lasts minimally.
        MichaelSegvaVfxPayload payload = new MichaelSegvaVfxPayload(
                CLEAR,
                -1,
                target.getId(),
                targetPos.x,
                targetPos.y,
                targetPos.z,
                targetPos.x,
                targetPos.y,
                targetPos.z,
                0,
                1,
                level.random.nextLong()
        );

        send(level, payload, targetPos, 220.0D);
    }

    private static void send(ServerLevel level, MichaelSegvaVfxPayload payload, Vec3 center, double range) {
        // The radius is squared once for each call. For example, 220 becomes 48400 and 240 becomes
        // 57600, with the boundary inclusive.
        double r = range * range;

        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center.x, center.y, center.z) <= r) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }
    }

    public static void handle(MichaelSegvaVfxPayload payload, NetworkManager.PacketContext context) {
        // Ignored outside the client environment. On the client, playback is queued onto the main
        // thread.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> MichaelSegvaVfxClient.play(payload));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
