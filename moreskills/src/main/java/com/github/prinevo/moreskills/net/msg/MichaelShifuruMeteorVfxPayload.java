/*
 * Sends wormhole, meteor and impact visual-effect events from the server to clients. vfxType
 * selects the variant. Every sender fills the same record and hands it to send, which delivers it
 * to players in the level within 8000 blocks of a chosen center. The wormhole and the caster-based
 * meteor derive a sky point from the caster's horizontal facing. The casterless meteor and the
 * impact place their second point straight above the center instead. The power slot varies by
 * variant: the charge tick count for WORMHOLE, and a 1 or 0 flag for METEOR and IMPACT. handle
 * queues MichaelShifuruMeteorVfxClient.play on the client.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.MichaelShifuruMeteorVfxClient;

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

public record MichaelShifuruMeteorVfxPayload(
        byte vfxType,
        int casterId,
        double x,
        double y,
        double z,
        double x2,
        double y2,
        double z2,
        float radius,
        float power,
        int duration,
        long seed
) implements CustomPacketPayload {

    /**
     * These are the vfxType values, written as one byte on the wire.
     */
    public static final byte WORMHOLE = 0;
    public static final byte METEOR = 1;
    public static final byte IMPACT = 2;

    public static final Type<MichaelShifuruMeteorVfxPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "michael_shifuru_meteor_vfx")
    );

    public static final StreamCodec<FriendlyByteBuf, MichaelShifuruMeteorVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(MichaelShifuruMeteorVfxPayload::encode, MichaelShifuruMeteorVfxPayload::new);

    /**
     * Reads the fields in the order encode writes them: byte, int, six doubles, two floats, int,
     * long.
     */
    public MichaelShifuruMeteorVfxPayload(FriendlyByteBuf buf) {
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
        buf.writeFloat(radius);
        buf.writeFloat(power);
        buf.writeInt(duration);
        buf.writeLong(seed);
    }

    public static void sendWormhole(LivingEntity caster, int chargeTicks, int duration) {
        if (!(caster.level() instanceof ServerLevel level)) return;

        Vec3 rawLook = caster.getLookAngle();
        // Drops the vertical part of the look vector to get a horizontal heading. Looking almost
        // straight up or down leaves a near-zero vector, so it falls back to +Z. For example,
        // (0.6, -0.8, 0) becomes (1, 0, 0), and (0, -1, 0) becomes (0, 0, 1).
        Vec3 look = new Vec3(rawLook.x, 0.0D, rawLook.z);
        if (look.lengthSqr() < 0.001D) {
            look = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            look = look.normalize();
        }

        // The ground point is 24 blocks ahead of the caster. The sky point is 190 blocks behind
        // and 102 blocks up, so the second point sits above and behind the caster.
        Vec3 ground = caster.position().add(look.scale(24.0D));
        Vec3 sky = caster.position().subtract(look.scale(190.0D)).add(0.0D, 102.0D, 0.0D);

        // The ground y is raised by half the caster's height. radius is fixed at 150, and
        // chargeTicks travels in the power slot. A radius of 8000 squares to 64,000,000, so the
        // filter only excludes players extremely far from the caster.
        send(level, new MichaelShifuruMeteorVfxPayload(
                WORMHOLE,
                caster.getId(),
                ground.x,
                ground.y + caster.getBbHeight() * 0.50D,
                ground.z,
                sky.x,
                sky.y,
                sky.z,
                150.0F,
                chargeTicks,
                duration,
                level.random.nextLong()
        ), caster.position(), 8000.0D);
    }

    public static void sendMeteor(ServerLevel level, LivingEntity caster, Vec3 center, float radius, int duration, boolean mastered) {
        Vec3 rawLook = caster.getLookAngle();
        Vec3 look = new Vec3(rawLook.x, 0.0D, rawLook.z);
        if (look.lengthSqr() < 0.001D) {
            look = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            look = look.normalize();
        }

        // The sky point is set back against the caster's horizontal facing. If mastered, it is 320
        // back and 142 up; otherwise it is 280 back and 128 up. mastered is also encoded as power
        // 1.0 or 0.0.
        Vec3 sky = center.subtract(look.scale(mastered ? 320.0D : 280.0D)).add(0.0D, mastered ? 142.0D : 128.0D, 0.0D);

        send(level, new MichaelShifuruMeteorVfxPayload(
                METEOR,
                caster.getId(),
                center.x,
                center.y,
                center.z,
                sky.x,
                sky.y,
                sky.z,
                radius,
                mastered ? 1.0F : 0.0F,
                duration,
                level.random.nextLong()
        ), caster.position(), 8000.0D);
    }

    /**
     * This variant has no caster, so casterId is -1 and the sky point is 92 blocks directly above
     * the center. The broadcast is centered on the meteor's center rather than on a caster.
     */
    public static void sendMeteor(ServerLevel level, Vec3 center, float radius, int duration, boolean mastered) {
        send(level, new MichaelShifuruMeteorVfxPayload(
                METEOR,
                -1,
                center.x,
                center.y,
                center.z,
                center.x,
                center.y + 92.0D,
                center.z,
                radius,
                mastered ? 1.0F : 0.0F,
                duration,
                level.random.nextLong()
        ), center, 8000.0D);
    }

    /**
     * big chooses both the power flag and the duration: 520 ticks for a big impact, 230 otherwise.
     * The second point is just 1 block above the center.
     */
    public static void sendImpact(ServerLevel level, Vec3 center, float radius, boolean big) {
        send(level, new MichaelShifuruMeteorVfxPayload(
                IMPACT,
                -1,
                center.x,
                center.y,
                center.z,
                center.x,
                center.y + 1.0D,
                center.z,
                radius,
                big ? 1.0F : 0.0F,
                big ? 520 : 230,
                level.random.nextLong()
        ), center, 8000.0D);
    }

    private static void send(ServerLevel level, MichaelShifuruMeteorVfxPayload payload, Vec3 center, double range) {
        // Uses a squared-distance check against the squared radius, and the boundary is inclusive.
        double r = range * range;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center.x, center.y, center.z) <= r) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }
    }

    public static void handle(MichaelShifuruMeteorVfxPayload payload, NetworkManager.PacketContext context) {
        // Ignored outside the client environment. On the client, playback is queued onto the main
        // thread.
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> MichaelShifuruMeteorVfxClient.play(payload));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
