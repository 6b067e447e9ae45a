/*
 * Relays one orb-cascade effect event as nine fixed-width fields: two entity ids, an anchor point,
 * an X/Z direction, a duration and a seed. STREAM_CODEC routes encoding through write and decoding
 * through read in the same order. handle adds the cascade VFX, then a camera shake anchored at the
 * same point for the same duration.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.BerettaCameraShakeClient;
import com.github.prinevo.moreskills.client.fx.BerettaOrbCascadeVfxClient;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BerettaOrbCascadePayload(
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
   * Unique wire id for this payload; sender and receiver must use the same string.
   */
  public static final Type<BerettaOrbCascadePayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "beretta_orb_cascade"));

  public static final StreamCodec<ByteBuf, BerettaOrbCascadePayload> STREAM_CODEC =
      StreamCodec.of(
          (b, p) -> write(b, p),
          b -> read(b)
      );

  /**
   * Writes 56 bytes in a fixed order: two ints, five doubles, two ints. read consumes them in that
   * same sequence.
   */
  private static void write(ByteBuf b, BerettaOrbCascadePayload p) {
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
   * Each read consumes the next value exactly as write emitted it, so the record comes back
   * unchanged.
   */
  private static BerettaOrbCascadePayload read(ByteBuf b) {
    return new BerettaOrbCascadePayload(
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

  public static void handle(BerettaOrbCascadePayload p, NetworkManager.PacketContext ctx) {
    // Runs the VFX and shake updates on the main thread through the context queue.
    ctx.queue(() -> {
      BerettaOrbCascadeVfxClient.add(
          p.bossId(), p.targetId(),
          p.anchorX(), p.anchorY(), p.anchorZ(),
          p.dirX(), p.dirZ(),
          p.duration(), p.seed()
      );
      // Passes 2 as this payload's leading shake argument; anchor and duration mirror the VFX
      // call.
      BerettaCameraShakeClient.add(2, p.anchorX(), p.anchorY(), p.anchorZ(), p.duration());
    });
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
