/*
 * Carries a Caedros menu action plus a string argument from client to server and applies it to the
 * sender through CaedrosGodOfConquestSkill. The enum is written first, then the string. handle
 * ignores the packet outside the server environment, queues the work through the packet context,
 * then dispatches on the action. The actions cover aspect changes, control locks, buying back
 * eaten skills and opening the aspect or reconstruct menus.
 */
package com.github.prinevo.moreskills.net;

import com.github.prinevo.moreskills.ability.skill.ultimate.CaedrosGodOfConquestSkill;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public record CaedrosMenuActionPayload(Action action, String value) implements CustomPacketPayload {
   public static final Type<CaedrosMenuActionPayload> TYPE;
   public static final StreamCodec<FriendlyByteBuf, CaedrosMenuActionPayload> STREAM_CODEC;

   /**
    * Reads in the order write emits: enum, then UTF string.
    */
   public CaedrosMenuActionPayload(FriendlyByteBuf buf) {
      this(buf.readEnum(CaedrosMenuActionPayload.Action.class), buf.readUtf());
   }

   public void write(FriendlyByteBuf buf) {
      buf.writeEnum(this.action);
      // A null value goes out as an empty string, so a decoded value is never null.
      buf.writeUtf(this.value == null ? "" : this.value);
   }

   public void handle(NetworkManager.PacketContext context) {
      if (context.getEnvironment() != Env.SERVER) {
         return;
      }
      context.queue(() -> {
         Player contextPlayer = context.getPlayer();
         // The packet is dropped when the context player is not a ServerPlayer.
         if (!(contextPlayer instanceof ServerPlayer player)) {
            return;
         }
         switch (this.action) {
            case SET_ASPECT:
               CaedrosGodOfConquestSkill.CaedrosAspect aspect;
               // Aspect names match case-insensitively; an unknown name sets a null aspect, the
               // same call CLEAR_ASPECT makes.
               switch (this.value.toLowerCase()) {
                  case "control":
                     aspect = CaedrosGodOfConquestSkill.CaedrosAspect.CONTROL;
                     break;
                  case "famine":
                     aspect = CaedrosGodOfConquestSkill.CaedrosAspect.FAMINE;
                     break;
                  case "war":
                     aspect = CaedrosGodOfConquestSkill.CaedrosAspect.WAR;
                     break;
                  case "death":
                     aspect = CaedrosGodOfConquestSkill.CaedrosAspect.DEATH;
                     break;
                  default:
                     aspect = null;
               }
               CaedrosGodOfConquestSkill.setActiveAspect(player, aspect);
               break;
            case CLEAR_ASPECT:
               CaedrosGodOfConquestSkill.setActiveAspect(player, null);
               break;
            case LOCK_SKILL:
               CaedrosGodOfConquestSkill.setControlLockedSkill(player, this.value);
               break;
            case CLEAR_LOCK:
               // Clearing passes the string "OFF" to setControlLockedSkill, not null.
               CaedrosGodOfConquestSkill.setControlLockedSkill(player, "OFF");
               break;
            case BUY_BACK_GUILT:
               CaedrosGodOfConquestSkill.rebuyEatenSkillWithGuilt(player, this.value);
               break;
            case BUY_BACK_EP:
               CaedrosGodOfConquestSkill.rebuyEatenSkillWithEP(player, this.value);
               break;
            // Tab switches from CaedrosTensuraScreen change no state; they only open that menu.
            case OPEN_ASPECT:
               CaedrosGodOfConquestSkill.openAspectMenu(player);
               break;
            case OPEN_RECONSTRUCT:
               CaedrosGodOfConquestSkill.openReconstructMenu(player);
         }

      });
   }

   public @NotNull Type<? extends CustomPacketPayload> type() {
      return TYPE;
   }

   static {
      // Channel id for this payload; STREAM_CODEC wires write to the buffer constructor.
      TYPE = new Type(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "caedros_menu_action"));
      STREAM_CODEC = CustomPacketPayload.codec(CaedrosMenuActionPayload::write, CaedrosMenuActionPayload::new);
   }

   /**
    * writeEnum encodes these constants by position, so client and server need the same list in the
    * same order.
    */
   public static enum Action {
      SET_ASPECT,
      CLEAR_ASPECT,
      LOCK_SKILL,
      CLEAR_LOCK,
      BUY_BACK_GUILT,
      BUY_BACK_EP,
      OPEN_ASPECT,
      OPEN_RECONSTRUCT;
   }
}
