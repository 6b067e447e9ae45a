/*
 * Carries batches of flame events from the server to clients within 256 blocks of a point. Each
 * Flame checks its own fields in its constructor, and the payload caps the batch size, so built
 * and decoded payloads both hold only events that pass those rules. A bad count or field makes
 * decoding throw IllegalArgumentException. On the client, handle queues HellfireVfxClient.spawn
 * with the whole payload.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.hellfire.HellfireVfxClient;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public record HellfireVfxPayload(List<Flame> flames) implements CustomPacketPayload {
    private static final int BATCH_LIMIT = 24;
    public static final Type<HellfireVfxPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "hellfire_vfx"));
    public static final StreamCodec<FriendlyByteBuf, HellfireVfxPayload> STREAM_CODEC =
            CustomPacketPayload.codec((payload, buffer) -> payload.encode(buffer), HellfireVfxPayload::new);

    public HellfireVfxPayload {
        // The copy is immutable, so later edits to the caller's list cannot reach the payload. The
        // size check then runs on the copy.
        flames = List.copyOf(flames);
        if (flames.size() > BATCH_LIMIT) throw new IllegalArgumentException("Hellfire VFX batch limit");
    }

    public HellfireVfxPayload(FriendlyByteBuf buffer) {
        this(decode(buffer));
    }

    private static List<Flame> decode(FriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // The count is checked before it sizes the ArrayList, so a corrupt count never allocates a
        // huge list. The constructor checks the limit again.
        if (count < 0 || count > BATCH_LIMIT) throw new IllegalArgumentException("Hellfire VFX batch limit");
        ArrayList<Flame> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // The read order must mirror encode exactly. Kind and tier come back as 0 to 255, and
            // Flame rejects out-of-range values.
            values.add(new Flame(buffer.readUnsignedByte(), buffer.readVarInt(), buffer.readInt(),
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readFloat(), buffer.readVarInt(), buffer.readUnsignedByte()));
        }
        return values;
    }

    private void encode(FriendlyByteBuf buffer) {
        buffer.writeVarInt(this.flames.size());
        for (Flame value : this.flames) {
            // writeByte keeps only the low 8 bits, which is enough for kind up to 9 and tier up to
            // 2.
            buffer.writeByte(value.kind());
            buffer.writeVarInt(value.owner());
            buffer.writeInt(value.key());
            buffer.writeDouble(value.x());
            buffer.writeDouble(value.y());
            buffer.writeDouble(value.z());
            buffer.writeDouble(value.ex());
            buffer.writeDouble(value.ey());
            buffer.writeDouble(value.ez());
            buffer.writeFloat(value.radius());
            buffer.writeVarInt(value.life());
            buffer.writeByte(value.tier());
        }
    }

    public static void send(ServerLevel level, Vec3 center, List<Flame> values) {
        // An empty list sends nothing. More than 24 values makes the constructor throw, so callers
        // must split larger sets.
        if (values.isEmpty()) return;
        HellfireVfxPayload payload = new HellfireVfxPayload(values);
        // Comparing squared distance with 65,536 selects players within 256 blocks without taking
        // a square root.
        for (ServerPlayer player : level.players())
            if (player.distanceToSqr(center) <= 256.0 * 256.0) NetworkManager.sendToPlayer(player, payload);
    }

    public static void handle(HellfireVfxPayload payload, NetworkManager.PacketContext context) {
        if (context.getEnvironment() == Env.CLIENT) {
            context.queue(() -> HellfireVfxClient.spawn(payload));
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Flame(int kind, int owner, int key, double x, double y, double z,
                        double ex, double ey, double ez,
                        float radius, int life, int tier) {
        public Flame {
            // These rules hold for every kind: kind from 0 to 9, life from 0 to 72,000, tier from
            // 0 to 2, and radius finite, above 0 and at most 64.
            if (kind < 0 || kind > 9 || life < 0 || life > 72_000 || tier < 0 || tier > 2
                    || !Float.isFinite(radius) || radius <= 0 || radius > 64)
                throw new IllegalArgumentException("Invalid Hellfire VFX event");
            // Kind 9 needs key 0 or 1, a whole-number ex from 0 to 72,000, ey exactly 1 or -1, ez
            // 0, and life of at most 40. For example, ex 20.0 passes, but ex 20.5 fails the rint
            // check.
            if (kind == 9 && (key < 0 || key > 1 || ex < 0 || ex > 72_000 || ex != Math.rint(ex)
                    || Math.abs(ey) != 1 || ez != 0 || life > 40))
                throw new IllegalArgumentException("Invalid Hellfire idle state");
            // Kind 8 needs key 4 or 7, a whole-number ex from 0 to 72,000, and a whole-number ey
            // from 1 to 72,000. For example, ex 3 with ey 10 passes, but ey 0 fails.
            if (kind == 8 && ((key != 4 && key != 7) || ex < 0 || ex > 72_000
                    || ey < 1 || ey > 72_000 || ex != Math.rint(ex) || ey != Math.rint(ey)))
                throw new IllegalArgumentException("Invalid Hellfire chant progress");
            // This loop runs for every kind after the kind checks. All six doubles, including ex,
            // ey and ez, must be finite and within 32,000,000 in magnitude.
            for (double value : new double[]{x, y, z, ex, ey, ez})
                if (!Double.isFinite(value) || Math.abs(value) > 32_000_000)
                    throw new IllegalArgumentException("Invalid Hellfire VFX position");
        }
    }
}
