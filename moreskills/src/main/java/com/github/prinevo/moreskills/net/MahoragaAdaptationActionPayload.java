/*
 * Sends an adaptation action with an entry index from client to server, where
 * DivineGeneralMahoragaSkill applies it to the sending ServerPlayer. The index travels as a VarInt
 * after the action enum and is handed on exactly as decoded.
 */
package com.github.prinevo.moreskills.net;

import com.github.prinevo.moreskills.ability.skill.ultimate.DivineGeneralMahoragaSkill;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public record MahoragaAdaptationActionPayload(Action action, int index) implements CustomPacketPayload {
   public static final Type<MahoragaAdaptationActionPayload> TYPE;
   public static final StreamCodec<FriendlyByteBuf, MahoragaAdaptationActionPayload> STREAM_CODEC;

   public MahoragaAdaptationActionPayload(FriendlyByteBuf buf) {
      // Reads the enum, then the VarInt, matching the order in write.
      this(buf.readEnum(MahoragaAdaptationActionPayload.Action.class), buf.readVarInt());
   }

   public void write(FriendlyByteBuf buf) {
      buf.writeEnum(this.action);
      buf.writeVarInt(this.index);
   }

   /**
    * Static, unlike CaedrosMenuActionPayload.handle, so the payload is a parameter; only the
    * server environment acts, and the work runs through context.queue.
    */
   public static void handle(MahoragaAdaptationActionPayload payload, NetworkManager.PacketContext context) {
      if (context.getEnvironment() == Env.SERVER) {
         context.queue(() -> {
            Player contextPlayer = context.getPlayer();
            // Packets from a non-server player context are ignored.
            if (!(contextPlayer instanceof ServerPlayer player)) {
               return;
            }
            switch (payload.action) {
               case SELECT:
                  DivineGeneralMahoragaSkill.selectAdaptationEntry(player, payload.index());
                  break;
               case TOGGLE:
                  DivineGeneralMahoragaSkill.toggleAdaptationEntry(player, payload.index());
            }

         });
      }
   }

   public @NotNull Type<? extends CustomPacketPayload> type() {
      return TYPE;
   }

   static {
      TYPE = new Type(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "mahoraga_adaptation_action"));
      STREAM_CODEC = CustomPacketPayload.codec(MahoragaAdaptationActionPayload::write, MahoragaAdaptationActionPayload::new);
   }

   /**
    * Sent by position through writeEnum, so reordering these changes what the server decodes.
    */
   public static enum Action {
      SELECT,
      TOGGLE;
   }
}
