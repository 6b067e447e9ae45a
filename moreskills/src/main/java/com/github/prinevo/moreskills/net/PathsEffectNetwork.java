/*
 * Sends screen flash and camera shake effects from the server to one player and plays them on the
 * client through PathsClientState. register declares PathsEffectPayload as server-to-client under
 * registrar version "1". sendFlash and sendShake build clamped payloads with the flash and shake
 * factories. On receipt, handle queues work that runs ClientOnly only on a client dist, which maps
 * the network enums onto PathsClientState calls. The codec writes enum ordinals and reads them
 * back through byId, which falls back to a default for ids out of range.
 */
package com.github.prinevo.moreskills.net;

import com.github.prinevo.moreskills.client.fx.PathsClientState;

import java.util.Locale;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.NotNull;

public final class PathsEffectNetwork {
   private PathsEffectNetwork() {
   }

   public static void register(RegisterPayloadHandlersEvent event) {
      // The version string takes part in NeoForge's payload negotiation between client and server.
      PayloadRegistrar registrar = event.registrar("1");
      registrar.playToClient(PathsEffectPayload.TYPE, PathsEffectPayload.STREAM_CODEC, (payload, context) -> {
         PathsEffectPayload.handle(payload, context);
      });
   }

   public static void sendFlash(ServerPlayer player, FlashMode mode, int durationTicks, float alpha) {
      // The empty array fills the varargs of extra payloads, so only this payload is sent.
      PacketDistributor.sendToPlayer(player, PathsEffectPayload.flash(mode, durationTicks, alpha), new CustomPacketPayload[0]);
   }

   public static void sendShake(ServerPlayer player, int durationTicks, float strength, float impactStrength) {
      PacketDistributor.sendToPlayer(player, PathsEffectPayload.shake(durationTicks, strength, impactStrength), new CustomPacketPayload[0]);
   }

   /**
    * Keeps the PathsClientState references behind the dist check in PathsEffectPayload.handle.
    */
   private static final class ClientOnly {
      private static void handle(PathsEffectNetwork.PathsEffectPayload payload) {
         if (payload.effectKind() == PathsEffectNetwork.EffectKind.FLASH) {
            PathsClientState.FlashMode mode;
            // Any mode other than NONE and BLACK becomes WHITE, the same default FlashMode.byId
            // uses.
            switch (payload.flashMode()) {
               case NONE:
                  mode = PathsClientState.FlashMode.NONE;
                  break;
               case BLACK:
                  mode = PathsClientState.FlashMode.BLACK;
                  break;
               default:
                  mode = PathsClientState.FlashMode.WHITE;
            }
            PathsClientState.FlashMode clientMode = mode;
            PathsClientState.triggerFlash(clientMode, payload.durationTicks(), payload.alpha());
         } else if (payload.effectKind() == PathsEffectNetwork.EffectKind.SHAKE) {
            // A shake reads only the duration and strength fields; a flash reads only mode,
            // duration and alpha.
            PathsClientState.triggerManualShake(payload.durationTicks(), payload.strength(), payload.impactStrength());
         }

      }
   }

   public static enum EffectKind {
      FLASH,
      SHAKE;

      public static EffectKind byId(int id) {
         EffectKind[] values = values();
         // Negative ids or ids past the last constant decode as FLASH instead of throwing, so id 5
         // gives FLASH.
         return id >= 0 && id < values.length ? values[id] : FLASH;
      }
   }

   public static enum FlashMode {
      NONE,
      WHITE,
      BLACK;

      /**
       * Case-insensitive with Locale.ROOT: "black" and "dark" give BLACK, "none" gives NONE, and
       * null or any other text gives WHITE.
       */
      public static FlashMode byName(String name) {
         if (name == null) {
            return WHITE;
         } else {
            String lower = name.toLowerCase(Locale.ROOT);
            switch (lower) {
               case "black":
               case "dark":
                  return BLACK;
               case "none":
                  return NONE;
               default:
                  return WHITE;
            }
         }
      }

      public static FlashMode byId(int id) {
         FlashMode[] values = values();
         // Same fallback rule as EffectKind.byId, here to WHITE.
         return id >= 0 && id < values.length ? values[id] : WHITE;
      }
   }

   public record PathsEffectPayload(EffectKind effectKind, FlashMode flashMode, int durationTicks, float alpha, float strength, float impactStrength) implements CustomPacketPayload {
      public static final Type<PathsEffectPayload> TYPE;
      public static final StreamCodec<RegistryFriendlyByteBuf, PathsEffectPayload> STREAM_CODEC;

      public static PathsEffectPayload flash(FlashMode mode, int durationTicks, float alpha) {
         // Duration clamps to 1..12000 ticks and alpha to 0..1, so flash(mode, 0, 1.5F) sends 1
         // tick at alpha 1; a null mode becomes WHITE, and both strengths are 0.
         return new PathsEffectPayload(PathsEffectNetwork.EffectKind.FLASH, mode == null ? PathsEffectNetwork.FlashMode.WHITE : mode, Mth.clamp(durationTicks, 1, 12000), Mth.clamp(alpha, 0.0F, 1.0F), 0.0F, 0.0F);
      }

      public static PathsEffectPayload shake(int durationTicks, float strength, float impactStrength) {
         // Strengths clamp to 0..20 and duration to 1..12000; the flash mode is NONE and alpha 0
         // because the client reads only the shake fields.
         return new PathsEffectPayload(PathsEffectNetwork.EffectKind.SHAKE, PathsEffectNetwork.FlashMode.NONE, Mth.clamp(durationTicks, 1, 12000), 0.0F, Mth.clamp(strength, 0.0F, 20.0F), Mth.clamp(impactStrength, 0.0F, 20.0F));
      }

      public static void handle(PathsEffectPayload payload, IPayloadContext context) {
         context.enqueueWork(() -> {
            // The dist check keeps ClientOnly, and so PathsClientState, from loading on a
            // dedicated server.
            if (FMLEnvironment.dist.isClient()) {
               ClientOnly.handle(payload);
            }

         });
      }

      public @NotNull Type<? extends CustomPacketPayload> type() {
         return TYPE;
      }

      static {
         TYPE = new Type(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "paths_effect"));
         STREAM_CODEC = new StreamCodec<RegistryFriendlyByteBuf, PathsEffectPayload>() {
            // Reads fields in the exact order encode writes them; the duration and floats are not
            // clamped again here, and only the enums fall back through byId.
            public @NotNull PathsEffectPayload decode(@NotNull RegistryFriendlyByteBuf buf) {
               EffectKind effectKind = EffectKind.byId(buf.readVarInt());
               FlashMode flashMode = FlashMode.byId(buf.readVarInt());
               int durationTicks = buf.readVarInt();
               float alpha = buf.readFloat();
               float strength = buf.readFloat();
               float impactStrength = buf.readFloat();
               return new PathsEffectPayload(effectKind, flashMode, durationTicks, alpha, strength, impactStrength);
            }

            public void encode(@NotNull RegistryFriendlyByteBuf buf, @NotNull PathsEffectPayload payload) {
               // Ordinals tie the wire format to the order of the constants in EffectKind and
               // FlashMode.
               buf.writeVarInt(payload.effectKind().ordinal());
               buf.writeVarInt(payload.flashMode().ordinal());
               buf.writeVarInt(payload.durationTicks());
               buf.writeFloat(payload.alpha());
               buf.writeFloat(payload.strength());
               buf.writeFloat(payload.impactStrength());
            }
         };
      }
   }
}
