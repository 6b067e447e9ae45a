/*
 * Carries one mineral-eruption effect to the client: boss and target ids, an anchor, a horizontal
 * direction, a duration and a seed. The codec delegates to write and read, which must agree on a
 * single field order. handle starts the eruption VFX and queues a camera shake at that anchor for
 * that duration.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.BerettaCameraShakeClient;
import com.github.prinevo.moreskills.client.fx.BerettaMineralEruptionVfxClient;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BerettaMineralEruptionPayload(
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
   * Payload id under the tensuramoreskills namespace; it must be identical on the sending and
   * receiving sides.
   */
  public static final Type<BerettaMineralEruptionPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "beretta_mineral_eruption"));

  public static final StreamCodec<ByteBuf, BerettaMineralEruptionPayload> STREAM_CODEC =
      StreamCodec.of(
          (b, p) -> write(b, p),
          b -> read(b)
      );

  /**
   * Fixed 56-byte encoding of four ints and five doubles. Any added field must be written and read
   * at the same position.
   */
  private static void write(ByteBuf b, BerettaMineralEruptionPayload p) {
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
   * Rebuilds the record by reading each value in write's order; Java's left-to-right argument
   * evaluation keeps them aligned.
   */
  private static BerettaMineralEruptionPayload read(ByteBuf b) {
    return new BerettaMineralEruptionPayload(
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

  public static void handle(BerettaMineralEruptionPayload p, NetworkManager.PacketContext ctx) {
    // Defers the two client calls to the main thread using the packet context's queue.
    ctx.queue(() -> {
      BerettaMineralEruptionVfxClient.add(
          p.bossId(), p.targetId(),
          p.anchorX(), p.anchorY(), p.anchorZ(),
          p.dirX(), p.dirZ(),
          p.duration(), p.seed()
      );
      // Passes 4 as the leading shake value for this effect; the rest comes from the payload.
      BerettaCameraShakeClient.add(4, p.anchorX(), p.anchorY(), p.anchorZ(), p.duration());
    });
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
