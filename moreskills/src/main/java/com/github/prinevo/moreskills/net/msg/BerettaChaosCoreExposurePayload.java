/*
 * Carries one chaos-core-exposure effect event to the client as nine fixed-width fields: boss and
 * target entity ids, an anchor point, a horizontal direction, a duration and a seed. STREAM_CODEC
 * sends encoding through write and decoding through read. handle then feeds the decoded values
 * into the exposure VFX client and the shared camera-shake client.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.BerettaCameraShakeClient;
import com.github.prinevo.moreskills.client.fx.BerettaChaosCoreExposureVfxClient;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BerettaChaosCoreExposurePayload(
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
   * Namespaced id that tags this payload on the wire, so the sending and receiving sides must use
   * the same string.
   */
  public static final Type<BerettaChaosCoreExposurePayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "beretta_chaos_core_exposure"));

  public static final StreamCodec<ByteBuf, BerettaChaosCoreExposurePayload> STREAM_CODEC =
      StreamCodec.of(
          (b, payload) -> write(b, payload),
          b -> read(b)
      );

  /**
   * Writes 4 ints at 4 bytes each and 5 doubles at 8 bytes each, 56 bytes in all. The direction
   * has no Y part, and read must consume the fields in exactly this order.
   */
  private static void write(ByteBuf b, BerettaChaosCoreExposurePayload p) {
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
   * Java evaluates constructor arguments left to right, so each read lands in the component at the
   * same position write used; values come back unchanged, with no clamping.
   */
  private static BerettaChaosCoreExposurePayload read(ByteBuf b) {
    return new BerettaChaosCoreExposurePayload(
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

  public static void handle(BerettaChaosCoreExposurePayload p, NetworkManager.PacketContext ctx) {
    // Queued through the Architectury context so that both client calls run on the main game
    // thread instead of the network thread.
    ctx.queue(() -> {
      BerettaChaosCoreExposureVfxClient.add(
          p.bossId(), p.targetId(),
          p.anchorX(), p.anchorY(), p.anchorZ(),
          p.dirX(), p.dirZ(),
          p.duration(), p.seed()
      );
      // The leading 10 is this payload's own value. Anchor and duration are reused from the VFX
      // call, so the shake covers the same point and span.
      BerettaCameraShakeClient.add(10, p.anchorX(), p.anchorY(), p.anchorZ(), p.duration());
    });
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
