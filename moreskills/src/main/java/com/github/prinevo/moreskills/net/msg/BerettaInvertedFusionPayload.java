/*
 * Delivers an inverted-fusion effect event as nine fields: two entity ids, an anchor point, a
 * horizontal direction, a tick-style duration and a seed. Encoding and decoding go through write
 * and read via STREAM_CODEC, which share one field order. handle hands the fields to the fusion
 * VFX client, then to the camera-shake client with the same anchor and duration.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.BerettaCameraShakeClient;
import com.github.prinevo.moreskills.client.fx.BerettaInvertedFusionVfxClient;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BerettaInvertedFusionPayload(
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
   * Identifies this payload type; it must stay unique among the mod's payload ids.
   */
  public static final Type<BerettaInvertedFusionPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "beretta_inverted_fusion"));

  public static final StreamCodec<ByteBuf, BerettaInvertedFusionPayload> STREAM_CODEC =
      StreamCodec.of(
          (b, payload) -> write(b, payload),
          b -> read(b)
      );

  /**
   * Byte layout is int, int, five doubles, int, int, totalling 56 bytes. read depends on this
   * order, so edit the two methods together.
   */
  private static void write(ByteBuf b, BerettaInvertedFusionPayload p) {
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
   * Each readInt or readDouble consumes the next value in the order write produced it, rebuilding
   * the record unchanged.
   */
  private static BerettaInvertedFusionPayload read(ByteBuf b) {
    return new BerettaInvertedFusionPayload(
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

  public static void handle(BerettaInvertedFusionPayload p, NetworkManager.PacketContext ctx) {
    // The queued lambda runs on the main thread, where the VFX and shake clients are updated; both
    // calls happen in one task.
    ctx.queue(() -> {
      BerettaInvertedFusionVfxClient.add(
          p.bossId(), p.targetId(),
          p.anchorX(), p.anchorY(), p.anchorZ(),
          p.dirX(), p.dirZ(),
          p.duration(), p.seed()
      );
      // This payload passes 8 as the shake's first argument; the other values come straight from
      // the record.
      BerettaCameraShakeClient.add(8, p.anchorX(), p.anchorY(), p.anchorZ(), p.duration());
    });
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
