/*
 * Starts or stops a tornado effect tied to an owner UUID. The start and stop factories build the
 * two kinds of packet. The codec pairs the instance encode method with the buffer constructor.
 * handle ignores any non-client environment, then queues either IstarothClientDoomTornado.stop or
 * start, depending on the stop flag.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.IstarothClientDoomTornado;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public record IstarothDoomTornadoPayload(UUID owner, double x, double y, double z, int ticks, float radius,
                                         boolean stop) implements CustomPacketPayload {
    public static final Type<IstarothDoomTornadoPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "istaroth_doom_tornado")
    );

    /**
     * CustomPacketPayload.codec links encode for writing with the FriendlyByteBuf constructor for
     * reading. Both must keep the order UUID, three doubles, int, float, boolean.
     */
    public static final StreamCodec<FriendlyByteBuf, IstarothDoomTornadoPayload> STREAM_CODEC = CustomPacketPayload
        .codec(IstarothDoomTornadoPayload::encode, IstarothDoomTornadoPayload::new);

    public IstarothDoomTornadoPayload(FriendlyByteBuf buf) {
        // The arguments are read left to right, so they match the write order in encode field for
        // field.
        this(buf.readUUID(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readInt(), buf.readFloat(), buf.readBoolean());
    }

    public static IstarothDoomTornadoPayload start(UUID owner, Vec3 center, int ticks, float radius) {
        // A start packet copies the centre's x, y and z, and sets stop to false.
        return new IstarothDoomTornadoPayload(owner, center.x, center.y, center.z, ticks, radius, false);
    }

    public static IstarothDoomTornadoPayload stop(UUID owner) {
        // A stop packet zeroes the position, ticks and radius. When stop is true, the handler
        // reads only owner, so those zeros are never used.
        return new IstarothDoomTornadoPayload(owner, 0.0D, 0.0D, 0.0D, 0, 0.0F, true);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(owner);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeInt(ticks);
        buf.writeFloat(radius);
        buf.writeBoolean(stop);
    }

    /**
     * Unlike most payloads in this package, handle is an instance method that reads the record's
     * own fields.
     */
    public void handle(NetworkManager.PacketContext context) {
        // Returning early means a copy of this packet received outside the client environment has
        // no effect.
        if (context.getEnvironment() != Env.CLIENT) return;
        context.queue(() -> {
            if (stop) IstarothClientDoomTornado.stop(owner);
            else IstarothClientDoomTornado.start(owner, new Vec3(x, y, z), ticks, radius);
        });
    }

    @Override
    public @NotNull Type<IstarothDoomTornadoPayload> type() {
        return TYPE;
    }
}
