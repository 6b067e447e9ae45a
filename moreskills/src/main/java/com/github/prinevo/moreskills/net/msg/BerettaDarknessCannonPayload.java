/*
 * Relays one darkness-cannon effect to the client: a record of boss and target ids, anchor
 * coordinates, a horizontal direction, a duration and a seed. STREAM_CODEC encodes it with write
 * and rebuilds it with read. handle schedules the cannon VFX and a camera shake, both keyed to the
 * same anchor and duration.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.BerettaCameraShakeClient;
import com.github.prinevo.moreskills.client.fx.BerettaDarknessCannonVfxClient;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BerettaDarknessCannonPayload(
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
   * Resource id under the tensuramoreskills namespace; both ends must agree on it for the payload
   * to be recognised.
   */
  public static final Type<BerettaDarknessCannonPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "beretta_darkness_cannon"));

  public static final StreamCodec<ByteBuf, BerettaDarknessCannonPayload> STREAM_CODEC =
      StreamCodec.of(
          (b, payload) -> write(b, payload),
          b -> read(b)
      );

  /**
   * Serialises 56 bytes: four 4-byte ints around five 8-byte doubles. Only X and Z of the
   * direction travel, so a vertical component would need a new field on both sides.
   */
  private static void write(ByteBuf b, BerettaDarknessCannonPayload p) {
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
   * Mirrors write exactly; reading a double where an int was written would misalign every later
   * field.
   */
  private static BerettaDarknessCannonPayload read(ByteBuf b) {
    return new BerettaDarknessCannonPayload(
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

  public static void handle(BerettaDarknessCannonPayload p, NetworkManager.PacketContext ctx) {
    // Runs both client-side effects on the main thread via the context queue rather than inside
    // the network callback.
    ctx.queue(() -> {
      BerettaDarknessCannonVfxClient.add(
          p.bossId(), p.targetId(),
          p.anchorX(), p.anchorY(), p.anchorZ(),
          p.dirX(), p.dirZ(),
          p.duration(), p.seed()
      );
      // Leading shake value is 3 for this payload; the anchor and duration match those given to
      // the VFX.
      BerettaCameraShakeClient.add(3, p.anchorX(), p.anchorY(), p.anchorZ(), p.duration());
    });
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
