/*
 * Server-to-client message for the holy disintegration effect. It uses the same
 * ArthurAvalonVfxData record and recipient selection as the holy aura payload, but has its own
 * type id and is handled by ArthurHolyDisintegrationVfxClient.spawn. Because the ids differ, the
 * two effects are dispatched separately even though their bytes are laid out identically.
 */
package com.github.prinevo.moreskills.net.msg;

import com.github.prinevo.moreskills.client.fx.arthur.ArthurHolyDisintegrationVfxClient;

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

public record ArthurHolyDisintegrationVfxPayload(ArthurAvalonVfxData data)
    implements CustomPacketPayload {
  public static final Type<ArthurHolyDisintegrationVfxPayload> TYPE =
      new Type<>(
          ResourceLocation.fromNamespaceAndPath(
              "tensuramoreskills", "arthur_holy_disintegration_vfx"));

  public static final StreamCodec<FriendlyByteBuf,
      ArthurHolyDisintegrationVfxPayload> STREAM_CODEC =
          CustomPacketPayload.codec(
              (payload, buf) -> payload.encode(buf),
              ArthurHolyDisintegrationVfxPayload::new);

  /**
   * Decoding goes through the shared record's constructor, so any change to ArthurAvalonVfxData's
   * field order changes this payload too.
   */
  public ArthurHolyDisintegrationVfxPayload(FriendlyByteBuf buffer) {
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
    // create clamps the duration to at least 1 and draws a fresh seed on each call.
    ArthurAvalonVfxData data =
        ArthurAvalonVfxData.create(
            level, source, target, start, end, radius, durationTicks, variant);
    ArthurAvalonVfxPacketSender.send(
        level,
        new ArthurHolyDisintegrationVfxPayload(data),
        start,
        end,
        radius);
  }

  public static void handle(
      ArthurHolyDisintegrationVfxPayload payload,
      NetworkManager.PacketContext context) {
    // Ignored outside the client. The spawn call is queued to run on the client game thread rather
    // than the network thread.
    if (context.getEnvironment() != Env.CLIENT) return;

    context.queue(
        () -> ArthurHolyDisintegrationVfxClient.spawn(payload.data()));
  }

  public @NotNull Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
