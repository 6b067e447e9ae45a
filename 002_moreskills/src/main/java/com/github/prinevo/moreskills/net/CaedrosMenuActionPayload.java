/*
 * Carries a menu action and an optional string argument from client to server. There the server
 * applies it to the sender's aspect, control lock or guilt buy-back state and then reopens the
 * matching menu. The codec writes the action as an enum and then the value as a UTF string, and
 * the buffer constructor reads them back in that same order. handle does nothing outside the
 * server environment and defers all of its work to the context's queue.
 */
package com.github.prinevo.moreskills.net;

import com.github.prinevo.moreskills.handler.caedros.Caedros;
import com.github.prinevo.moreskills.handler.caedros.CaedrosAspects;
import com.github.prinevo.moreskills.handler.caedros.CaedrosGuilt;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public record CaedrosMenuActionPayload(Action action, String value) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CaedrosMenuActionPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "caedros_menu_action"));
    public static final StreamCodec<FriendlyByteBuf, CaedrosMenuActionPayload> STREAM_CODEC = CustomPacketPayload.codec(CaedrosMenuActionPayload::write, CaedrosMenuActionPayload::new);

    /**
     * OPEN_ASPECT and OPEN_RECONSTRUCT change no state; they only choose which menu is reopened.
     */
    public enum Action { SET_ASPECT, CLEAR_ASPECT, LOCK_SKILL, CLEAR_LOCK,
        BUY_BACK_GUILT, BUY_BACK_EP, OPEN_ASPECT, OPEN_RECONSTRUCT }

    public CaedrosMenuActionPayload(FriendlyByteBuf buf) {
        this(buf.readEnum(Action.class), buf.readUtf());
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeEnum(action);
        // A null value goes over the wire as an empty string, so the receiving side never decodes
        // null.
        buf.writeUtf(value == null ? "" : value);
    }

    public void handle(NetworkManager.PacketContext context) {
        if (context.getEnvironment() != Env.SERVER) return;
        context.queue(() -> {
            Player sender = context.getPlayer();
            // Senders that are not ServerPlayers, or for whom Caedros.has is false, are ignored
            // and get no menu reopened.
            if (!(sender instanceof ServerPlayer player) || !Caedros.has(player)) return;
            switch (action) {
                case SET_ASPECT -> CaedrosAspects.set(player, CaedrosAspects.Aspect.byName(value));
                case CLEAR_ASPECT -> CaedrosAspects.set(player, null);
                case LOCK_SKILL -> CaedrosAspects.setControlLock(player, value);
                // Clearing the lock passes the fixed string "OFF" to the same setter that
                // LOCK_SKILL uses.
                case CLEAR_LOCK -> CaedrosAspects.setControlLock(player, "OFF");
                case BUY_BACK_GUILT -> CaedrosGuilt.rebuyWithGuilt(player, value);
                case BUY_BACK_EP -> CaedrosGuilt.rebuyWithEP(player, value);
                default -> { }
            }
            // Buy-backs and OPEN_RECONSTRUCT reopen the Reconstruct menu; everything else reopens the Aspect menu.
            switch (action) {
                case BUY_BACK_GUILT, BUY_BACK_EP, OPEN_RECONSTRUCT -> CaedrosGuilt.openReconstructMenu(player);
                default -> CaedrosAspects.openMenu(player);
            }
        });
    }

    @Override public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
