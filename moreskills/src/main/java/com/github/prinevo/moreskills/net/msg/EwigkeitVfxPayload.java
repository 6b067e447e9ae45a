/*
 * Carries one Ewigkeit visual-effect event from server to client, with no batching. The compact
 * constructor bounds every field, and an 11-argument constructor defaults age to 0. The buffer
 * constructor reads fields in the order encode writes them. send filters players through visibleTo
 * using the configured vfxDistance, and handle queues the event to EwigkeitRender.receive on the
 * client.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.ewigkeit.EwigkeitRender;
import com.github.prinevo.moreskills.handler.ewigkeit.Ewigkeit;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public record EwigkeitVfxPayload(int kind, int owner, int entity, double x, double y, double z, double ex, double ey, double ez, float radius, int life, int age) implements CustomPacketPayload {
    public static final Type<EwigkeitVfxPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "ewigkeit_vfx"));
    public static final StreamCodec<FriendlyByteBuf, EwigkeitVfxPayload> STREAM_CODEC = CustomPacketPayload.codec(EwigkeitVfxPayload::encode, EwigkeitVfxPayload::new);

    public EwigkeitVfxPayload {
        // radius == 0.0F && kind != 12 forms a single clause, so only kind 12 may have a zero
        // radius. A negative radius is always rejected.
        if (kind < 0 || kind > 70 || owner < 0 || entity < 0 || !Float.isFinite(radius) || radius < 0.0F || radius == 0.0F && kind != 12 || radius > 256.0F
                || life < 0 || life > 72_000 || age < 0 || age > 72_000) throw new IllegalArgumentException("Invalid Ewigkeit effect");
        for(double c : new double[]{x, y, z, ex, ey, ez}) if(!Double.isFinite(c) || Math.abs(c) > 32_000_000.0D) throw new IllegalArgumentException("Invalid Ewigkeit position");
    }
    public EwigkeitVfxPayload(int kind, int owner, int entity, double x, double y, double z, double ex, double ey, double ez, float radius, int life) {
        this(kind, owner, entity, x, y, z, ex, ey, ez, radius, life, 0);
    }

    public EwigkeitVfxPayload(FriendlyByteBuf b) {
        this(b.readUnsignedByte(), b.readVarInt(), b.readVarInt(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readVarInt(), b.readVarInt());
    }
    private void encode(FriendlyByteBuf b) {
        b.writeByte(kind); b.writeVarInt(owner); b.writeVarInt(entity); b.writeDouble(x); b.writeDouble(y); b.writeDouble(z); b.writeDouble(ex); b.writeDouble(ey); b.writeDouble(ez); b.writeFloat(radius); b.writeVarInt(life); b.writeVarInt(age);
    }

    /**
     * Kind 12 and the owner's own effects always pass. Otherwise the range is at least radius +
     * 16. With a configured range of 64 and a radius of 80, r is 96, and the viewer passes if
     * within 96 blocks of either the start (x, y, z) or the end (ex, ey, ez).
     */
    public static boolean visibleTo(EwigkeitVfxPayload payload, int viewer, net.minecraft.world.phys.Vec3 position, double configuredRange) {
        if (payload.kind() == 12 || viewer == payload.owner()) return true;
        double r = Math.max(configuredRange, payload.radius() + 16.0D);
        return position.distanceToSqr(new net.minecraft.world.phys.Vec3(payload.x(), payload.y(), payload.z())) <= r * r
                || position.distanceToSqr(new net.minecraft.world.phys.Vec3(payload.ex(), payload.ey(), payload.ez())) <= r * r;
    }

    public static void send(ServerLevel level, EwigkeitVfxPayload payload) {
        // The configured range is read once per send, not once per player.
        double range = Ewigkeit.config().vfxDistance.get();
        for (ServerPlayer player : level.players()) {
            // The player's entity id is compared with the payload's owner field, so the owner
            // always sees its own effect whatever its distance.
            if (visibleTo(payload, player.getId(), player.position(), range)) NetworkManager.sendToPlayer(player, payload);
        }
    }

    public static void handle(EwigkeitVfxPayload payload, NetworkManager.PacketContext context) {if(context.getEnvironment()==Env.CLIENT) context.queue(() -> EwigkeitRender.receive(payload));}

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
