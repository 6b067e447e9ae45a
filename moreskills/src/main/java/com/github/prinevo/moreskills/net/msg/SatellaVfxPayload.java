/*
 * Describes the Satella visual effects, which come in three kinds selected by vfxType: a hand at
 * the caster, tendrils between two points, and a spread around a centre. All kinds share one flat
 * record layout. The sendX helpers fill the fields each kind needs and choose a broadcast centre
 * and range for it. They all go through the private send, which delivers the payload to players
 * within that range. On the client, handle picks the matching client call from vfxType and reads
 * only the fields that kind uses.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.SatellaVfxClient;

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

public record SatellaVfxPayload(byte vfxType,
                                double x,
                                double y,
                                double z,
                                double x2,
                                double y2,
                                double z2,
                                int count,
                                int life,
                                boolean mastered,
                                long seed,
                                int casterId,
                                int targetId) implements CustomPacketPayload {
    /**
     * These constants are the values of vfxType. Any other value is treated as SPREAD by handle.
     */
    public static final byte HAND = 0;
    public static final byte TENDRILS = 1;
    public static final byte SPREAD = 2;

    public static final Type<SatellaVfxPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "satella_vfx"));
    public static final StreamCodec<FriendlyByteBuf, SatellaVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(SatellaVfxPayload::encode, SatellaVfxPayload::new);

    /**
     * Reads a byte, six doubles, two ints, a boolean, a long and two ints, which is the exact
     * order encode uses.
     */
    public SatellaVfxPayload(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readInt(), buf.readInt(), buf.readBoolean(),
                buf.readLong(), buf.readInt(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(vfxType);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeDouble(x2);
        buf.writeDouble(y2);
        buf.writeDouble(z2);
        buf.writeInt(count);
        buf.writeInt(life);
        buf.writeBoolean(mastered);
        buf.writeLong(seed);
        buf.writeInt(casterId);
        buf.writeInt(targetId);
    }

    /**
     * The hand is placed at the caster's horizontal position and 55 percent of the way up its
     * bounding box: for a height of 1.8, that is 0.99 above the feet. It is broadcast a fixed 96
     * blocks from the caster.
     */
    public static void sendHand(ServerLevel level,
                                LivingEntity caster,
                                int life,
                                boolean mastered) {
        send(level, new SatellaVfxPayload(HAND,
                caster.getX(),
                caster.getY() + caster.getBbHeight() * 0.55D,
                caster.getZ(),
                caster.getId(),
                0.0D,
                0.0D,
                1,
                life,
                mastered,
                level.random.nextLong(),
                caster.getId(),
                -1), caster.position(), 96.0D);
    }

    /**
     * The broadcast centre is the midpoint of start and end. The range is the larger of 128 and
     * the segment length plus 64: a 100-block span gives a range of 164. Both entity ids are -1,
     * so no entity is linked.
     */
    public static void sendTendrils(ServerLevel level,
                                    Vec3 start,
                                    Vec3 end,
                                    int count,
                                    int life,
                                    boolean mastered) {
        Vec3 center = start.add(end).scale(0.5D);
        send(level, new SatellaVfxPayload(TENDRILS,
                start.x,
                start.y,
                start.z,
                end.x,
                end.y,
                end.z,
                count,
                life,
                mastered,
                level.random.nextLong(),
                -1,
                -1), center, Math.max(128.0D, start.distanceTo(end) + 64.0D));
    }

    /**
     * Works like sendTendrils but carries the caster and target entity ids and uses a wider range,
     * the larger of 160 and the length plus 96: a 100-block span gives 196.
     */
    public static void sendTendrilsTracking(ServerLevel level,
                                            LivingEntity caster,
                                            LivingEntity target,
                                            Vec3 start,
                                            Vec3 end,
                                            int count,
                                            int life,
                                            boolean mastered) {
        Vec3 center = start.add(end).scale(0.5D);
        send(level, new SatellaVfxPayload(TENDRILS,
                start.x,
                start.y,
                start.z,
                end.x,
                end.y,
                end.z,
                count,
                life,
                mastered,
                level.random.nextLong(),
                caster.getId(),
                target.getId()), center, Math.max(160.0D, start.distanceTo(end) + 96.0D));
    }

    /**
     * The centre is lifted by 0.05 on the y axis. The range is the larger of 160 and ten times the
     * radius, so radius 8 gives 160 and radius 20 gives 200.
     */
    public static void sendSpread(ServerLevel level,
                                  Vec3 center,
                                  float radius,
                                  int life,
                                  boolean mastered) {
        // The spread radius is carried in the x2 field.
        send(level, new SatellaVfxPayload(SPREAD,
                center.x,
                center.y + 0.05D,
                center.z,
                radius,
                0.0D,
                0.0D,
                1,
                life,
                mastered,
                level.random.nextLong(),
                -1,
                -1), center, Math.max(160.0D, radius * 10.0D));
    }

    private static void send(ServerLevel level,
                             SatellaVfxPayload payload,
                             Vec3 center,
                             double range) {
        // Squared distances from each player to the centre are compared, so no square root is
        // needed. Players outside the range receive nothing.
        double range2 = range * range;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center.x, center.y, center.z) <= range2) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }
    }

    public static void handle(SatellaVfxPayload payload, dev.architectury.networking.NetworkManager.PacketContext context) {
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> {
                // The HAND branch uses only the first position, the caster id, life, mastered and
                // seed. It ignores the second position and count.
                if (payload.vfxType() == HAND) {
                    SatellaVfxClient.spawnHand(payload.x(), payload.y(), payload.z(), payload.casterId(), payload.life(), payload.mastered(), payload.seed());
                } else if (payload.vfxType() == TENDRILS) {
                    SatellaVfxClient.spawnTendrils(
                            new Vec3(payload.x(), payload.y(), payload.z()),
                            new Vec3(payload.x2(), payload.y2(), payload.z2()),
                            payload.casterId(),
                            payload.targetId(),
                            payload.count(),
                            payload.life(),
                            payload.mastered(),
                            payload.seed());
                } else {
                    // The spread radius is read back from x2 and narrowed to a float.
                    SatellaVfxClient.spawnSpread(
                            new Vec3(payload.x(), payload.y(), payload.z()),
                            (float) payload.x2(),
                            payload.life(),
                            payload.mastered(),
                            payload.seed());
                }
            });
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
