/*
 * Transmits one low-void-laser effect: boss and target ids, an anchor, an X/Z direction, a
 * duration and a seed. write and read, wired through STREAM_CODEC, keep a single fixed field
 * order. When it arrives, handle queues the laser VFX and a camera shake sharing the payload's
 * anchor and duration.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.BerettaCameraShakeClient;
import com.github.prinevo.moreskills.client.fx.BerettaLowVoidLaserVfxClient;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BerettaLowVoidLaserPayload(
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
   * Wire id for this payload, which sender and receiver both resolve to the same type.
   */
  public static final Type<BerettaLowVoidLaserPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "beretta_low_void_laser"));

  public static final StreamCodec<ByteBuf, BerettaLowVoidLaserPayload> STREAM_CODEC =
      StreamCodec.of(
          (b, p) -> write(b, p),
          b -> read(b)
      );

  /**
   * Emits two ints, five doubles and two ints, 56 bytes, with no length prefix. Size and order are
   * fixed, and read must match them.
   */
  private static void write(ByteBuf b, BerettaLowVoidLaserPayload p) {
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
   * Constructor arguments are read left to right, matching write's sequence so each value returns
   * to its own component.
   */
  private static BerettaLowVoidLaserPayload read(ByteBuf b) {
    return new BerettaLowVoidLaserPayload(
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

  public static void handle(BerettaLowVoidLaserPayload p, NetworkManager.PacketContext ctx) {
    // Schedules both effect calls on the main client thread through the context queue.
    ctx.queue(() -> {
      BerettaLowVoidLaserVfxClient.add(
          p.bossId(), p.targetId(),
          p.anchorX(), p.anchorY(), p.anchorZ(),
          p.dirX(), p.dirZ(),
          p.duration(), p.seed()
      );
      // Uses 1 as the leading shake value, the smallest among these effect payloads.
      BerettaCameraShakeClient.add(1, p.anchorX(), p.anchorY(), p.anchorZ(), p.duration());
    });
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
