/*
 * Sends a chaos-rings effect event from the server as a record of two entity ids, an anchor, an
 * X/Z direction, a duration and a seed. The codec pairs write and read, which must stay in step
 * field for field. On receipt, handle starts the rings VFX and adds a camera shake at the same
 * anchor for the same duration.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.BerettaCameraShakeClient;
import com.github.prinevo.moreskills.client.fx.BerettaChaosRingsVfxClient;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BerettaChaosRingsPayload(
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
   * Channel id for this payload; the path must differ from the sibling effect payloads so each
   * decodes with its own codec.
   */
  public static final Type<BerettaChaosRingsPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "beretta_chaos_rings"));

  public static final StreamCodec<ByteBuf, BerettaChaosRingsPayload> STREAM_CODEC =
      StreamCodec.of(
          (b, payload) -> write(b, payload),
          b -> read(b)
      );

  /**
   * Fixed layout of two ints, five doubles and two ints, 56 bytes. Inserting or reordering a field
   * silently shifts every later value unless read changes too.
   */
  private static void write(ByteBuf b, BerettaChaosRingsPayload p) {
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
   * Reads in the same order write used; argument evaluation order in Java guarantees the fields
   * map back one to one.
   */
  private static BerettaChaosRingsPayload read(ByteBuf b) {
    return new BerettaChaosRingsPayload(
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

  public static void handle(BerettaChaosRingsPayload p, NetworkManager.PacketContext ctx) {
    // Work is handed to the context's queue so the VFX and shake state are touched only on the
    // main client thread.
    ctx.queue(() -> {
      BerettaChaosRingsVfxClient.add(
          p.bossId(), p.targetId(),
          p.anchorX(), p.anchorY(), p.anchorZ(),
          p.dirX(), p.dirZ(),
          p.duration(), p.seed()
      );
      // Passes 6 as the leading shake argument, distinct from the other effect payloads.
      BerettaCameraShakeClient.add(6, p.anchorX(), p.anchorY(), p.anchorZ(), p.duration());
    });
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
