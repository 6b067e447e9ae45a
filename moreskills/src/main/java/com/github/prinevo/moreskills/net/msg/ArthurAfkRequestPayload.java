/*
 * Client-to-server request to turn an Arthur AFK visual on or off. send writes a single boolean.
 * On the server, handle queues work onto the game thread, re-checks the sending player and answers
 * through ArthurAfkVfxPayload.send, which broadcasts the resulting state to nearby players.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.registry.TenaddexItems;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

public record ArthurAfkRequestPayload(boolean active)
    implements CustomPacketPayload {
  public static final Type<ArthurAfkRequestPayload> TYPE =
      new Type<>(
          ResourceLocation.fromNamespaceAndPath(
              "tensuramoreskills", "arthur_afk_request"));

  public static final StreamCodec<FriendlyByteBuf, ArthurAfkRequestPayload>
      STREAM_CODEC =
          CustomPacketPayload.codec(
              (payload, buf) -> payload.encode(buf),
              ArthurAfkRequestPayload::new);

  public ArthurAfkRequestPayload(FriendlyByteBuf buf) {
    this(buf.readBoolean());
  }

  public void encode(FriendlyByteBuf buf) {
    buf.writeBoolean(this.active);
  }

  public static void send(boolean active) {
    NetworkManager.sendToServer(new ArthurAfkRequestPayload(active));
  }

  public static void handle(
      ArthurAfkRequestPayload payload, NetworkManager.PacketContext context) {
    // Packets arriving in the client environment are ignored, so this payload only acts on the
    // server.
    if (context.getEnvironment() != Env.SERVER) return;

    context.queue(
        () -> {
          var current = context.getPlayer();
          if (!(current instanceof ServerPlayer player)) return;

          // The request is honoured only if the player is alive, is not a spectator and holds
          // TRUE_EXCALIBUR in the main hand. Otherwise start is false, so even a failed start
          // request still broadcasts an off state.
          boolean start =
              payload.active()
                  && player.isAlive()
                  && !player.isSpectator()
                  && player
                      .getMainHandItem()
                      .is(TenaddexItems.TRUE_EXCALIBUR.get());
          ArthurAfkVfxPayload.send(player, start);
        });
  }

  public @NotNull Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
