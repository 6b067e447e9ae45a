/*
 * A request from the client to the server from the Nirvana screen. It asks to sort, rename, delete
 * or unlock, and carries a sort mode, a life id, a skill id, an int mode and a name. Each factory
 * fills the fields its action does not use with the `EMPTY_*` placeholders, 0 and "". `write`
 * substitutes the same placeholders for null fields, so `read` always finds every field. `handle`
 * passes the decoded payload to `NirvanaHandler.handleClientAction` on the game thread, but only
 * when the sender is a server player.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.handler.NirvanaHandler;
import com.github.prinevo.moreskills.nirvana.NirvanaData;

import dev.architectury.networking.NetworkManager;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public record NirvanaActionPayload(Action action, NirvanaData.Sort sort, UUID lifeId, ResourceLocation skill, int mode, String name) implements CustomPacketPayload {
    public static final Type<NirvanaActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "nirvana_action"));
    /**
     * `StreamCodec.of` takes the encoder first and the decoder second, matching `write` and
     * `read`.
     */
    public static final StreamCodec<FriendlyByteBuf, NirvanaActionPayload> STREAM_CODEC = StreamCodec.of(NirvanaActionPayload::write, NirvanaActionPayload::read);
    public static final UUID EMPTY_UUID = new UUID(0L, 0L);
    public static final ResourceLocation EMPTY_SKILL = ResourceLocation.withDefaultNamespace("empty");

    public static NirvanaActionPayload sort(NirvanaData.Sort sort) {
        return new NirvanaActionPayload(Action.SORT, sort, EMPTY_UUID, EMPTY_SKILL, 0, "");
    }

    public static NirvanaActionPayload delete(NirvanaData.Sort sort, UUID lifeId) {
        return new NirvanaActionPayload(Action.DELETE, sort, lifeId, EMPTY_SKILL, 0, "");
    }

    public static NirvanaActionPayload rename(NirvanaData.Sort sort, UUID lifeId, String name) {
        // A null name is sent as an empty string so `writeUtf` always has a value.
        return new NirvanaActionPayload(Action.RENAME, sort, lifeId, EMPTY_SKILL, 0, name == null ? "" : name);
    }

    public static NirvanaActionPayload unlock(NirvanaData.Sort sort, UUID lifeId, ResourceLocation skill, int mode) {
        return new NirvanaActionPayload(Action.UNLOCK, sort, lifeId, skill, mode, "");
    }

    private static void write(FriendlyByteBuf buffer, NirvanaActionPayload payload) {
        buffer.writeEnum(payload.action);
        buffer.writeEnum(payload.sort);
        // Null life ids and skill ids go out as the placeholders, so null fields come back as
        // placeholders rather than null.
        buffer.writeUUID(payload.lifeId == null ? EMPTY_UUID : payload.lifeId);
        buffer.writeResourceLocation(payload.skill == null ? EMPTY_SKILL : payload.skill);
        buffer.writeInt(payload.mode);
        buffer.writeUtf(payload.name == null ? "" : payload.name);
    }

    /**
     * The name is capped at `Short.MAX_VALUE` (32,767) characters when read. A longer string fails
     * to decode.
     */
    private static NirvanaActionPayload read(FriendlyByteBuf buffer) {
        return new NirvanaActionPayload(
                buffer.readEnum(Action.class),
                buffer.readEnum(NirvanaData.Sort.class),
                buffer.readUUID(),
                buffer.readResourceLocation(),
                buffer.readInt(),
                buffer.readUtf(Short.MAX_VALUE)
        );
    }

    /**
     * The work runs through `queue` on the game thread. A sender that is not a `ServerPlayer`,
     * including null, is ignored.
     */
    public static void handle(NirvanaActionPayload payload, NetworkManager.PacketContext context) {
        context.queue(() -> {
            Player player = context.getPlayer();
            if (player instanceof ServerPlayer serverPlayer) {
                NirvanaHandler.handleClientAction(serverPlayer, payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The constants are sent as ordinals by `writeEnum`, so reordering them changes what each
     * number means on the wire.
     */
    public enum Action {
        SORT,
        RENAME,
        DELETE,
        UNLOCK
    }
}
