/*
 * One payload type carries eleven kinds of ice effect, told apart by the vfxType byte. The fields
 * are two positions, a radius, a power value, a seed and a main flag, and each kind uses them in
 * its own way. Each static send helper fills the fields for one kind, draws a seed from the
 * level's random source, and picks a broadcast centre and range. The private send then delivers
 * that single payload to every player within range, and on the client, handle passes the whole
 * payload to one spawn method.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.ElfariaIcemaidenVfxClient;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public record ElfariaIcemaidenVfxPayload(
        byte vfxType,
        double x,
        double y,
        double z,
        double x2,
        double y2,
        double z2,
        float radius,
        float power,
        long seed,
        boolean main
) implements CustomPacketPayload {

    /**
     * These codes go on the wire as a single raw byte, so the writer and the client reader must
     * agree on each value.
     */
    public static final byte MYRDAS_BARRIER = 0;
    public static final byte MYRDAS_BREAK = 1;
    public static final byte STELLAS_CHARGE = 2;
    public static final byte STELLAS_STRIKE = 3;
    public static final byte FRUZEL_CATHEDRAL = 4;
    public static final byte FRUZEL_SPIKE = 5;
    public static final byte GLACIA_PHOENIX = 6;
    public static final byte GLACIA_BURST = 7;
    public static final byte ICE_STEP = 8;
    public static final byte ARS_WEISS_BLOOM = 9;
    public static final byte FIELD_FREEZE = 10;

    public static final Type<ElfariaIcemaidenVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "elfaria_icemaiden_vfx"));

    public static final StreamCodec<FriendlyByteBuf, ElfariaIcemaidenVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec(
                    (payload, buf) -> payload.encode(buf),
                    ElfariaIcemaidenVfxPayload::new
            );

    public ElfariaIcemaidenVfxPayload(FriendlyByteBuf buf) {
        // The fields are read in the same order and with the same widths that encode writes them.
        this(
                buf.readByte(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readLong(),
                buf.readBoolean()
        );
    }

    public void encode(FriendlyByteBuf buf) {
        // The layout is fixed width: 1 + 6*8 + 4 + 4 + 8 + 1 = 66 bytes.
        buf.writeByte(this.vfxType);
        buf.writeDouble(this.x);
        buf.writeDouble(this.y);
        buf.writeDouble(this.z);
        buf.writeDouble(this.x2);
        buf.writeDouble(this.y2);
        buf.writeDouble(this.z2);
        buf.writeFloat(this.radius);
        buf.writeFloat(this.power);
        buf.writeLong(this.seed);
        buf.writeBoolean(this.main);
    }

    public static void sendMyrdasBarrier(ServerLevel level, Vec3 center, float radius, int lifeTicks, boolean main) {
        // The power field carries lifeTicks converted to float, and the second position sits 3.2
        // blocks above the centre. The range is the larger of 96 and radius*24, so a radius of 5
        // gives 120.
        send(level, new ElfariaIcemaidenVfxPayload(MYRDAS_BARRIER, center.x, center.y, center.z, center.x, center.y + 3.2, center.z, radius, lifeTicks, level.random.nextLong(), main), center, Math.max(96.0, radius * 24.0));
    }

    public static void sendMyrdasBreak(ServerLevel level, Vec3 center, float radius, boolean main) {
        send(level, new ElfariaIcemaidenVfxPayload(MYRDAS_BREAK, center.x, center.y, center.z, center.x, center.y + 2.5, center.z, radius, 1.0F, level.random.nextLong(), main), center, Math.max(96.0, radius * 20.0));
    }

    public static void sendStellasCharge(ServerLevel level, Vec3 center, float radius, int count, boolean main) {
        // Here the power field carries the count, and the second point sits 18 blocks above the
        // centre.
        send(level, new ElfariaIcemaidenVfxPayload(STELLAS_CHARGE, center.x, center.y, center.z, center.x, center.y + 18.0, center.z, radius, count, level.random.nextLong(), main), center, Math.max(112.0, radius * 18.0));
    }

    public static void sendStellasStrike(ServerLevel level, Vec3 top, Vec3 impact, float radius, boolean main) {
        // The midpoint is used as the broadcast centre. With top 40 blocks above the impact and
        // radius 2, the range is max(240, 40 + 300) = 340.
        Vec3 center = top.add(impact).scale(0.5D);
        send(level, new ElfariaIcemaidenVfxPayload(STELLAS_STRIKE, top.x, top.y, top.z, impact.x, impact.y, impact.z, radius, 1.0F, level.random.nextLong(), main), center, Math.max(240.0, top.distanceTo(impact) + radius * 150.0));
    }

    public static void sendStellasImpact(ServerLevel level, Vec3 impact, float radius, boolean main) {
        // This reuses the STELLAS_STRIKE code with a top point only 0.08 above the impact and a
        // power of 2.0. The power value is what sets it apart from sendStellasStrike, which sends
        // 1.0.
        Vec3 top = impact.add(0.0, 0.08, 0.0);
        send(level, new ElfariaIcemaidenVfxPayload(STELLAS_STRIKE, top.x, top.y, top.z, impact.x, impact.y, impact.z, radius, 2.0F, level.random.nextLong(), main), impact, Math.max(240.0, radius * 180.0));
    }

    public static void sendCathedral(ServerLevel level, Vec3 caster, Vec3 center, float radius, int lifeTicks, boolean main) {
        // The order is swapped here: the centre goes in the first position and the caster in the
        // second, and power carries lifeTicks.
        send(level, new ElfariaIcemaidenVfxPayload(FRUZEL_CATHEDRAL, center.x, center.y, center.z, caster.x, caster.y, caster.z, radius, lifeTicks, level.random.nextLong(), main), center, Math.max(256.0, radius * 52.0));
    }

    public static void sendFruzelSpike(ServerLevel level, Vec3 pos, float radius, boolean main) {
        send(level, new ElfariaIcemaidenVfxPayload(FRUZEL_SPIKE, pos.x, pos.y, pos.z, pos.x, pos.y + 6.0, pos.z, radius, 1.0F, level.random.nextLong(), main), pos, Math.max(128.0, radius * 42.0));
    }

    public static void sendPhoenixDive(ServerLevel level, Vec3 start, Vec3 target, float radius, boolean main) {
        Vec3 center = start.add(target).scale(0.5D);
        double distance = start.distanceTo(target);
        // The extra distance is the path length times 4.25 when main is set, or times 1.75 when it
        // is not, clamped to the range 220 to 900. For a main dive of 100 blocks it is 425, so
        // with radius 2 the range is max(1024, 100 + 425 + 520) = 1045.
        double visualExtra = Math.min(900.0, Math.max(220.0, distance * (main ? 4.25 : 1.75)));
        send(level, new ElfariaIcemaidenVfxPayload(GLACIA_PHOENIX, start.x, start.y, start.z, target.x, target.y, target.z, radius, 1.0F, level.random.nextLong(), main), center, Math.max(1024.0, distance + visualExtra + radius * 260.0));
    }

    public static void sendGlaciaBurst(ServerLevel level, Vec3 target, float radius, boolean main) {
        // The radius has a floor of 32 when main is set and 12 when it is not, and the second
        // point is at least 48 blocks up. With radius 32 the range is max(1200, 8960) = 8960.
        float hugeRadius = Math.max(main ? 32.0F : 12.0F, radius);
        send(level, new ElfariaIcemaidenVfxPayload(GLACIA_BURST, target.x, target.y, target.z, target.x, target.y + Math.max(48.0, hugeRadius * 4.25), target.z, hugeRadius, 1.0F, level.random.nextLong(), main), target, Math.max(1200.0, hugeRadius * 280.0));
    }

    public static void sendIceStep(ServerLevel level, Vec3 pos, Vec3 look, float radius, boolean main) {
        // The second position carries the look vector rather than a point, and the range is a
        // fixed 96 blocks.
        send(level, new ElfariaIcemaidenVfxPayload(ICE_STEP, pos.x, pos.y, pos.z, look.x, look.y, look.z, radius, 1.0F, level.random.nextLong(), main), pos, 96.0);
    }

    public static void sendArsWeissBloom(ServerLevel level, Vec3 center, float radius, boolean main) {
        send(level, new ElfariaIcemaidenVfxPayload(ARS_WEISS_BLOOM, center.x, center.y, center.z, center.x, center.y + 3.0, center.z, radius, 1.0F, level.random.nextLong(), main), center, Math.max(128.0, radius * 32.0));
    }

    public static void sendFieldFreeze(ServerLevel level, Vec3 center, float radius, boolean main) {
        send(level, new ElfariaIcemaidenVfxPayload(FIELD_FREEZE, center.x, center.y, center.z, center.x, center.y + 2.0, center.z, radius, 1.0F, level.random.nextLong(), main), center, Math.max(128.0, radius * 36.0));
    }

    private static void send(ServerLevel level, ElfariaIcemaidenVfxPayload payload, Vec3 center, double range) {
        // The range is squared once so each player can be compared by squared distance. The same
        // payload instance is sent to every player inside that range.
        double rangeSqr = range * range;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center.x, center.y, center.z) <= rangeSqr) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }
    }

    public static void handle(ElfariaIcemaidenVfxPayload payload, NetworkManager.PacketContext context) {
        // The packet is ignored anywhere except the client, and the spawn is queued rather than
        // run on the receiving thread.
        if (context.getEnvironment() != Env.CLIENT) {
            return;
        }
        context.queue(() -> ElfariaIcemaidenVfxClient.spawn(payload));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
