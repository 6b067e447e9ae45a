/*
 * Sends a machina-grid effect event as a record of two entity ids, an anchor point, a horizontal
 * direction, a duration and a seed. STREAM_CODEC uses write to serialise it and read to rebuild
 * it, field by field. handle then registers the grid VFX and a matching camera shake at the same
 * anchor for the same duration.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.BerettaCameraShakeClient;
import com.github.prinevo.moreskills.client.fx.BerettaMachinaGridVfxClient;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BerettaMachinaGridPayload(
    int bossId,
    int targetId,
    double anchorX,
    double anchorY,
    double anchorZ,
    double dirX,
    double dirZ,
    int duration,
    int seed
) implements CustomPacketPayload {

  /**
   * Namespaced type id; both sides must register the same value for this payload to decode.
   */
  public static final Type<BerettaMachinaGridPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "beretta_machina_grid"));

  public static final StreamCodec<ByteBuf, BerettaMachinaGridPayload> STREAM_CODEC =
      StreamCodec.of(
          (b, p) -> write(b, p),
          b -> read(b)
      );

  /**
   * Writes a 56-byte body: ints for ids, duration and seed, and doubles for anchor and direction.
   * The direction carries X and Z only.
   */
  private static void write(ByteBuf b, BerettaMachinaGridPayload p) {
    b.writeInt(p.bossId());
    b.writeInt(p.targetId());
    b.writeDouble(p.anchorX());
    b.writeDouble(p.anchorY());
    b.writeDouble(p.anchorZ());
    b.writeDouble(p.dirX());
    b.writeDouble(p.dirZ());
    b.writeInt(p.duration());
    b.writeInt(p.seed());
  }

  /**
   * Reads in write's order; changing one method without the other would corrupt every field after
   * the change.
   */
  private static BerettaMachinaGridPayload read(ByteBuf b) {
    return new BerettaMachinaGridPayload(
        b.readInt(),
        b.readInt(),
        b.readDouble(),
        b.readDouble(),
        b.readDouble(),
        b.readDouble(),
        b.readDouble(),
        b.readInt(),
        b.readInt()
    );
  }

  public static void handle(BerettaMachinaGridPayload p, NetworkManager.PacketContext ctx) {
    // Hands the effect work to the main thread via the context's queue so client state is not
    // touched off-thread.
    ctx.queue(() -> {
      BerettaMachinaGridVfxClient.add(
          p.bossId(), p.targetId(),
          p.anchorX(), p.anchorY(), p.anchorZ(),
          p.dirX(), p.dirZ(),
          p.duration(), p.seed()
      );
      // The shake's leading argument is 7 here; anchor and duration match the VFX call.
      BerettaCameraShakeClient.add(7, p.anchorX(), p.anchorY(), p.anchorZ(), p.duration());
    });
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
