/*
 * Carries requests for shadow-themed skill visual effects from the server to nearby clients.
 * Server code calls one of the send helpers. The helper derives start and end points from the
 * caster and target, packs them with entity ids, count, lifetime, the mastered flag and a random
 * seed into one record, and sends it to every player near the effect. The record crosses the
 * network through a fixed field order. On the client, handle moves the work onto the game thread
 * and dispatches on vfxType to WitchOfEnvySatellaVfxClient.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.WitchOfEnvySatellaVfxClient;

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

/**
 * Fields x, y, z hold the start point and x2, y2, z2 the end point. Checkpoint payloads leave the
 * end point at zero and set casterId to -1. Every player who receives one payload gets the same
 * seed.
 */
public record WitchOfEnvySatellaVfxPayload(
        byte vfxType,
        double x,
        double y,
        double z,
        double x2,
        double y2,
        double z2,
        int casterId,
        int targetId,
        int count,
        int life,
        boolean mastered,
        long seed
) implements CustomPacketPayload {

    /**
     * Values for vfxType. handle treats any value outside 0 to 3 as CHECKPOINT.
     */
    public static final byte TENDRILS = 0;
    public static final byte SHADOW_HAND = 1;
    public static final byte SHADOW_HANDS = 2;
    public static final byte AUTHORITY = 3;
    public static final byte CHECKPOINT = 4;

    public static final Type<WitchOfEnvySatellaVfxPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "witch_of_envy_satella_vfx")
    );

    /**
     * Pairs encode with the buffer constructor, so the two must read and write fields in the same
     * order.
     */
    public static final StreamCodec<FriendlyByteBuf, WitchOfEnvySatellaVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(
                    (payload, buf) -> payload.encode(buf),
                    WitchOfEnvySatellaVfxPayload::new
            );

    /**
     * Reads the fields in exactly the order encode writes them; reordering either side shifts
     * every later field.
     */
    public WitchOfEnvySatellaVfxPayload(FriendlyByteBuf buf) {
        this(
                buf.readByte(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readInt(),
                buf.readInt(),
                buf.readInt(),
                buf.readInt(),
                buf.readBoolean(),
                buf.readLong()
        );
    }

    /**
     * Writes 74 bytes per payload: one byte, six 8-byte doubles, four 4-byte ints, a one-byte
     * boolean and an 8-byte long.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(vfxType);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeDouble(x2);
        buf.writeDouble(y2);
        buf.writeDouble(z2);
        buf.writeInt(casterId);
        buf.writeInt(targetId);
        buf.writeInt(count);
        buf.writeInt(life);
        buf.writeBoolean(mastered);
        buf.writeLong(seed);
    }

    public static void sendTendrils(ServerLevel level, LivingEntity caster, LivingEntity target, int count, int life, boolean mastered) {
        // The start point sits 0.8 blocks ahead of the caster's eyes along its look direction. The
        // end point is raised by 16% of the target's height; for a 1.8-tall target that is 0.288
        // above its eyes.
        Vec3 start = caster.getEyePosition().add(caster.getLookAngle().scale(0.8));
        Vec3 end = target.getEyePosition().add(0.0, target.getBbHeight() * 0.16, 0.0);
        // The midpoint of the two points is the center used for the send range check.
        Vec3 center = start.add(end).scale(0.5);

        send(level, new WitchOfEnvySatellaVfxPayload(
                TENDRILS,
                start.x,
                start.y,
                start.z,
                end.x,
                end.y,
                end.z,
                caster.getId(),
                target.getId(),
                count,
                life,
                mastered,
                level.random.nextLong()
        ), center, 180.0);
    }

    /**
     * Uses a shorter 0.55 forward offset and a 12% height raise, and always sends a count of 1.
     */
    public static void sendShadowHand(ServerLevel level, LivingEntity caster, LivingEntity target, int life, boolean mastered) {
        Vec3 start = caster.getEyePosition().add(caster.getLookAngle().scale(0.55));
        Vec3 end = target.getEyePosition().add(0.0, target.getBbHeight() * 0.12, 0.0);
        Vec3 center = start.add(end).scale(0.5);

        send(level, new WitchOfEnvySatellaVfxPayload(
                SHADOW_HAND,
                start.x,
                start.y,
                start.z,
                end.x,
                end.y,
                end.z,
                caster.getId(),
                target.getId(),
                1,
                life,
                mastered,
                level.random.nextLong()
        ), center, 150.0);
    }

    /**
     * Uses the same geometry as the single hand but passes the caller's count and a wider
     * 170-block range.
     */
    public static void sendShadowHands(ServerLevel level, LivingEntity caster, LivingEntity target, int count, int life, boolean mastered) {
        Vec3 start = caster.getEyePosition().add(caster.getLookAngle().scale(0.55));
        Vec3 end = target.getEyePosition().add(0.0, target.getBbHeight() * 0.12, 0.0);
        Vec3 center = start.add(end).scale(0.5);

        send(level, new WitchOfEnvySatellaVfxPayload(
                SHADOW_HANDS,
                start.x,
                start.y,
                start.z,
                end.x,
                end.y,
                end.z,
                caster.getId(),
                target.getId(),
                count,
                life,
                mastered,
                level.random.nextLong()
        ), center, 170.0);
    }

    public static void sendAuthority(ServerLevel level, LivingEntity caster, LivingEntity target, int life, boolean mastered) {
        // Runs straight from eye to eye with no offsets.
        Vec3 start = caster.getEyePosition();
        Vec3 end = target.getEyePosition();
        Vec3 center = start.add(end).scale(0.5);

        send(level, new WitchOfEnvySatellaVfxPayload(
                AUTHORITY,
                start.x,
                start.y,
                start.z,
                end.x,
                end.y,
                end.z,
                caster.getId(),
                target.getId(),
                1,
                life,
                mastered,
                level.random.nextLong()
        ), center, 160.0);
    }

    public static void sendCheckpoint(ServerLevel level, LivingEntity target, int life, boolean mastered) {
        // A single point at 45% of the target's height above its feet, so 0.81 for a 1.8-tall
        // target. That point is also the range center.
        Vec3 pos = target.position().add(0.0, target.getBbHeight() * 0.45, 0.0);
        send(level, new WitchOfEnvySatellaVfxPayload(
                CHECKPOINT,
                pos.x,
                pos.y,
                pos.z,
                0.0,
                0.0,
                0.0,
                -1,
                target.getId(),
                1,
                life,
                mastered,
                level.random.nextLong()
        ), pos, 128.0);
    }

    // Sends the payload only to players within range of the effect center
    private static void send(ServerLevel level, WitchOfEnvySatellaVfxPayload payload, Vec3 center, double range) {
        // Compares squared distances, which avoids a square root per player; a 180 range becomes
        // 32400.
        double rangeSqr = range * range;
        for (ServerPlayer player : level.players()) {
            // Uses <=, so a player exactly at the range limit still receives the payload.
            if (player.distanceToSqr(center.x, center.y, center.z) <= rangeSqr) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }
    }

    public static void handle(WitchOfEnvySatellaVfxPayload payload, NetworkManager.PacketContext context) {
        // Drops payloads that arrive anywhere other than the client.
        if (context.getEnvironment() != Env.CLIENT) {
            return;
        }

        // Queues the spawn onto the client game thread rather than running it on the network
        // thread that delivered the packet.
        context.queue(() -> {
            Vec3 start = new Vec3(payload.x(), payload.y(), payload.z());
            Vec3 end = new Vec3(payload.x2(), payload.y2(), payload.z2());
            if (payload.vfxType() == TENDRILS) {
                WitchOfEnvySatellaVfxClient.spawnTendrils(start, end, payload.casterId(), payload.targetId(), payload.count(), payload.life(), payload.mastered(), payload.seed());
            } else if (payload.vfxType() == SHADOW_HAND) {
                WitchOfEnvySatellaVfxClient.spawnShadowHand(start, end, payload.casterId(), payload.targetId(), payload.life(), payload.mastered(), payload.seed());
            } else if (payload.vfxType() == SHADOW_HANDS) {
                WitchOfEnvySatellaVfxClient.spawnShadowHands(start, end, payload.casterId(), payload.targetId(), payload.count(), payload.life(), payload.mastered(), payload.seed());
            } else if (payload.vfxType() == AUTHORITY) {
                WitchOfEnvySatellaVfxClient.spawnAuthority(start, end, payload.casterId(), payload.targetId(), payload.life(), payload.mastered(), payload.seed());
            } else {
                // The fallback branch catches CHECKPOINT and any unknown type, and uses only the
                // start point and the target id.
                WitchOfEnvySatellaVfxClient.spawnCheckpoint(start, payload.targetId(), payload.life(), payload.mastered(), payload.seed());
            }
        });
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        // Returns the shared TYPE id, which ties this payload to its registered codec.
        return TYPE;
    }
}
