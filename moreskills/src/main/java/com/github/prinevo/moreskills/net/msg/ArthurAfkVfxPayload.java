/*
 * Server-to-client message naming whose AFK golden-orb effect to start or stop, plus a random
 * seed. send builds one payload and delivers it to each player in the caster's level within 192
 * blocks. On the client, handle queues ArthurAfkGoldenOrbsVfxClient.play with the payload.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.arthur.ArthurAfkGoldenOrbsVfxClient;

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

public record ArthurAfkVfxPayload(int casterId, boolean active, long seed)
    implements CustomPacketPayload {
  public static final Type<ArthurAfkVfxPayload> TYPE =
      new Type<>(
          ResourceLocation.fromNamespaceAndPath(
              "tensuramoreskills", "arthur_afk_vfx"));

  public static final StreamCodec<FriendlyByteBuf, ArthurAfkVfxPayload>
      STREAM_CODEC =
          CustomPacketPayload.codec(
              (payload, buf) -> payload.encode(buf), ArthurAfkVfxPayload::new);

  /**
   * Reads the fields in the same order encode writes them: int id, then boolean, then long seed.
   */
  public ArthurAfkVfxPayload(FriendlyByteBuf buf) {
    this(buf.readInt(), buf.readBoolean(), buf.readLong());
  }

  public void encode(FriendlyByteBuf buf) {
    buf.writeInt(this.casterId);
    buf.writeBoolean(this.active);
    buf.writeLong(this.seed);
  }

  public static void send(ServerPlayer source, boolean active) {
    // Outside a ServerLevel nothing is sent.
    if (!(source.level() instanceof ServerLevel level)) return;

    Vec3 center = source.position();
    var payload =
        new ArthurAfkVfxPayload(source.getId(), active, level.random.nextLong());
    double range = 192.0D;
    // Comparing squared distances avoids a square root. 192 squared is 36864, so a player 191
    // blocks away qualifies and one 193 blocks away does not.
    double rangeSqr = range * range;
    for (ServerPlayer player : level.players()) {
      if (player.distanceToSqr(center) <= rangeSqr) {
        NetworkManager.sendToPlayer(player, payload);
      }
    }
  }

  public static void handle(
      ArthurAfkVfxPayload payload, NetworkManager.PacketContext context) {
    // Only acts in the client environment. The play call is queued onto the client game thread.
    if (context.getEnvironment() != Env.CLIENT) return;

    context.queue(() -> ArthurAfkGoldenOrbsVfxClient.play(payload));
  }

  public @NotNull Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
