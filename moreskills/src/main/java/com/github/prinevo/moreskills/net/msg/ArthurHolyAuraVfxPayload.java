/*
 * Server-to-client message for the holy aura effect, wrapping an ArthurAvalonVfxData. send builds
 * the data from the given entities and points, then hands the payload to
 * ArthurAvalonVfxPacketSender, which picks recipients around the effect's midpoint. On the client,
 * handle queues ArthurHolyAuraVfxClient.spawn with the decoded data.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.arthur.ArthurHolyAuraVfxClient;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public record ArthurHolyAuraVfxPayload(ArthurAvalonVfxData data)
    implements CustomPacketPayload {
  public static final Type<ArthurHolyAuraVfxPayload> TYPE =
      new Type<>(
          ResourceLocation.fromNamespaceAndPath(
              "tensuramoreskills", "arthur_holy_aura_vfx"));

  public static final StreamCodec<FriendlyByteBuf, ArthurHolyAuraVfxPayload>
      STREAM_CODEC =
          CustomPacketPayload.codec(
              (payload, buf) -> payload.encode(buf),
              ArthurHolyAuraVfxPayload::new);

  /**
   * All reading and writing is delegated to ArthurAvalonVfxData, so this payload's wire format is
   * exactly that record's format.
   */
  public ArthurHolyAuraVfxPayload(FriendlyByteBuf buffer) {
    this(new ArthurAvalonVfxData(buffer));
  }

  public void encode(FriendlyByteBuf buffer) {
    this.data.encode(buffer);
  }

  public static void send(
      ServerLevel level,
      LivingEntity source,
      LivingEntity target,
      Vec3 start,
      Vec3 end,
      float radius,
      int durationTicks,
      int variant) {
    ArthurAvalonVfxData data =
        ArthurAvalonVfxData.create(
            level, source, target, start, end, radius, durationTicks, variant);
    // Start, end and radius set the recipient range. Duration and variant do not affect who
    // receives the payload.
    ArthurAvalonVfxPacketSender.send(
        level,
        new ArthurHolyAuraVfxPayload(data),
        start,
        end,
        radius);
  }

  public static void handle(
      ArthurHolyAuraVfxPayload payload, NetworkManager.PacketContext context) {
    // Only acts in the client environment. The spawn call is queued onto the client game thread.
    if (context.getEnvironment() != Env.CLIENT) return;

    context.queue(
        () -> ArthurHolyAuraVfxClient.spawn(payload.data()));
  }

  public @NotNull Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
