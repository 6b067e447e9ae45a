/*
 * Swaps Tensura HUD textures for Phainon versions while the local player holds the Phainon skill
 * and is not a spectator. It also draws a blood meter in place of the food icon for Bloodfiends.
 * The three @ModifyArg hooks rewrite only the texture argument of each renderWithFlipping call
 * inside renderStatus, renderStatusBars and renderAbilities. They match on the resource path and
 * pass every other texture through unchanged. The @Inject hook cancels renderFoodDecoration at its
 * head and draws the icon, count and generation itself, using the shadowed player, font, graphics,
 * food scale and position fields of OverlayHandler.
 */
package com.github.prinevo.moreskills.mixin.client;

import com.github.prinevo.moreskills.client.BloodfiendClientData;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.client.screen.widgets.OverlayElement;
import io.github.manasmods.tensura.handler.client.OverlayHandler;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = OverlayHandler.class, remap = false)
public abstract class OverlayHandlerMixin {
   /**
    * Shadowed statics of OverlayHandler: every hook reads player, and only the blood meter reads
    * font, graphics, foodScale, foodPositions and FOOD_DECORATION.
    */
   @Shadow
   private static LocalPlayer player;
   @Shadow
   private static Font font;
   @Shadow
   private static GuiGraphics graphics;
   @Shadow
   private static float foodScale;
   @Shadow
   private static float[] foodPositions;
   @Shadow
   public static OverlayElement FOOD_DECORATION;

   /**
    * Shadow stubs whose bodies never run, because Mixin links calls to OverlayHandler's methods of
    * the same signature.
    */
   @Shadow
   public static boolean isLeftSide(int element) {
      throw new AssertionError();
   }

   @Shadow
   private static void renderWithFlipping(ResourceLocation texture, float x, float y, int width, int height, boolean isLeftSide) {
      throw new AssertionError();
   }

   /**
    * Assigned in the static initializer at the bottom of the class instead of inline like the
    * other textures.
    */
   @Unique
   private static final ResourceLocation MORESKILLS$PHAINON_MAIN_HUD;

   @Unique
   private static final ResourceLocation MORESKILLS$PHAINON_MAIN_HUD_BARS =
           ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/player_hud/phainon_main_hud_bars.png");

   @Unique
   private static final ResourceLocation MORESKILLS$PHAINON_MANA_BAR =
           ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/player_hud/phainon_mana_bar.png");

   @Unique
   private static final ResourceLocation MORESKILLS$PHAINON_AURA_BAR =
           ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/player_hud/phainon_aura_bar.png");

   @Unique
   private static final ResourceLocation MORESKILLS$PHAINON_ABILITY_OVERLAY =
           ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/player_hud/abilities/phainon_ability_overlay.png");

   @Unique
   private static final ResourceLocation MORESKILLS$PHAINON_ABILITY_OVERLAY_TEXT_BARS =
           ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/player_hud/abilities/phainon_ability_overlay_text_bars.png");

   @Unique
   private static final ResourceLocation MORESKILLS$PHAINON_MASTERY_BAR =
           ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/player_hud/abilities/phainon_mastery_bar.png");

   @Unique
   private static final ResourceLocation MORESKILLS$PHAINON_LEARNING_BAR =
           ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/player_hud/abilities/phainon_mastery_bar.png");

   /**
    * Five blood icons, chosen by fill ratio in moreskills$getBloodIcon.
    */
   @Unique
   private static final ResourceLocation MORESKILLS$BLOOD_0 =
           ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/player_hud/decorations/blood_0.png");

   @Unique
   private static final ResourceLocation MORESKILLS$BLOOD_25 =
           ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/player_hud/decorations/blood_25.png");

   @Unique
   private static final ResourceLocation MORESKILLS$BLOOD_50 =
           ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/player_hud/decorations/blood_50.png");

   @Unique
   private static final ResourceLocation MORESKILLS$BLOOD_75 =
           ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/player_hud/decorations/blood_75.png");

   @Unique
   private static final ResourceLocation MORESKILLS$BLOOD_100 =
           ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/player_hud/decorations/blood_100.png");

   /**
    * Receives the first argument of every renderWithFlipping call in renderStatus. The normal,
    * hardcore and creative main HUD frames all map to the one Phainon frame.
    */
   @ModifyArg(
      method = {"renderStatus"},
      at = @At(
         value = "INVOKE",
         target = "Lio/github/manasmods/tensura/handler/client/OverlayHandler;renderWithFlipping(Lnet/minecraft/resources/ResourceLocation;FFIIZ)V"
      ),
      index = 0
   )
   private static ResourceLocation moreskills$replacePhainonMainHud(ResourceLocation texture) {
      // moreskills$hasPhainon returns false for a null player, so this test runs first and
      // isSpectator() is never reached on null.
      if (!moreskills$hasPhainon()) {
         return texture;
      } else if (player.isSpectator()) {
         return texture;
      } else {
         String path = texture.getPath();
         // Any other texture drawn by renderStatus is returned as it came in.
         return !path.equals("textures/player_hud/main_hud.png") && !path.equals("textures/player_hud/hardcore_hud.png") && !path.equals("textures/player_hud/creative_hud.png")
            ? texture
            : MORESKILLS$PHAINON_MAIN_HUD;
      }
   }

   @ModifyArg(
      method = {"renderStatusBars"},
      at = @At(
         value = "INVOKE",
         target = "Lio/github/manasmods/tensura/handler/client/OverlayHandler;renderWithFlipping(Lnet/minecraft/resources/ResourceLocation;FFIIZ)V"
      ),
      index = 0
   )
   private static ResourceLocation moreskills$replacePhainonStatusBars(ResourceLocation texture) {
      if (!moreskills$hasPhainon()) {
         return texture;
      } else if (player.isSpectator()) {
         return texture;
      } else {
         String path = texture.getPath();
         // The three bar frames share one Phainon bars texture, while mana and aura bars each get
         // their own; unmatched paths pass through.
         if (path.equals("textures/player_hud/main_hud_bars.png") || path.equals("textures/player_hud/hardcore_hud_bars.png") || path.equals("textures/player_hud/creative_hud_bars.png")) {
            return MORESKILLS$PHAINON_MAIN_HUD_BARS;
         } else if (path.equals("textures/player_hud/mana_bar.png")) {
            return MORESKILLS$PHAINON_MANA_BAR;
         } else {
            return path.equals("textures/player_hud/aura_bar.png") ? MORESKILLS$PHAINON_AURA_BAR : texture;
         }
      }
   }

   @ModifyArg(
      method = {"renderAbilities"},
      at = @At(
         value = "INVOKE",
         target = "Lio/github/manasmods/tensura/handler/client/OverlayHandler;renderWithFlipping(Lnet/minecraft/resources/ResourceLocation;FFIIZ)V"
      ),
      index = 0
   )
   private static ResourceLocation moreskills$replacePhainonAbilityHud(ResourceLocation texture) {
      // Same guard order as the other hooks: skill check first, which covers a null player, then
      // spectator.
      if (!moreskills$hasPhainon()) {
         return texture;
      } else if (player.isSpectator()) {
         return texture;
      } else {
         String path = texture.getPath();
         if (path.equals("textures/player_hud/abilities/ability_overlay.png")) {
            return MORESKILLS$PHAINON_ABILITY_OVERLAY;
         } else if (path.equals("textures/player_hud/abilities/ability_overlay_text_bars.png")) {
            return MORESKILLS$PHAINON_ABILITY_OVERLAY_TEXT_BARS;
         } else if (path.equals("textures/player_hud/abilities/mastery_bar.png")) {
            return MORESKILLS$PHAINON_MASTERY_BAR;
         } else {
            return path.equals("textures/player_hud/abilities/learning_bar.png") ? MORESKILLS$PHAINON_LEARNING_BAR : texture;
         }
      }
   }

   // Bloodfiends get a blood meter in place of the food decoration
   @Inject(
      method = {"renderFoodDecoration"},
      at = @At("HEAD"),
      cancellable = true
   )
   private static void moreskills$renderBloodDecoration(CallbackInfo ci) {
      // Returning without cancelling lets the original food decoration draw; player is
      // null-checked before isSpectator() is called.
      if (player == null || player.isSpectator()) {
         return;
      }
      if (BloodfiendClientData.isBloodfiend()) {
         // Cancelling at HEAD keeps the original body from drawing the food icon; the lines below
         // rebuild its sizing and placement.
         ci.cancel();
         // Sizes the element as a 9x9 icon times foodScale, so a scale of 2 gives 18x18, placed at
         // foodPositions[0], [1].
         FOOD_DECORATION.setScale(foodScale);
         FOOD_DECORATION.setWidth(9.0F * foodScale);
         FOOD_DECORATION.setHeight(9.0F * foodScale);
         FOOD_DECORATION.setPosX(foodPositions[0]);
         FOOD_DECORATION.setPosY(foodPositions[1]);
         boolean leftSide = isLeftSide(7);
         // Negative values are clamped to 0 so the icon and colour helpers only see non-negative
         // numbers.
         int blood = Math.max(0, BloodfiendClientData.getBlood());
         int maxBlood = Math.max(0, BloodfiendClientData.getMaxBlood());
         int generation = Math.max(0, BloodfiendClientData.getGeneration());
         ResourceLocation icon = moreskills$getBloodIcon(blood, maxBlood);
         renderWithFlipping(icon, 0.0F, 0.0F, 9, 9, leftSide);
         // With no max blood the text reads 0 whatever the stored blood is.
         String bloodText = maxBlood > 0 ? String.valueOf(blood) : "0";
         int bloodWidth = font.width(bloodText);
         // On the left side the number is right-aligned 3 px before the icon, so a 12 px string
         // starts at -15; on the right it starts at 11, just past the 9 px icon.
         int bloodX = leftSide ? -3 - bloodWidth : 11;
         int bloodColor = moreskills$getBloodTextColor(blood, maxBlood);
         graphics.drawString(font, bloodText, bloodX, 1, bloodColor, true);
         // A generation of 0, whether stored or clamped, draws no small number.
         if (generation > 0) {
            String generationText = String.valueOf(generation);
            int generationColor = moreskills$getGenerationTextColor(generation);
            // The pose is scaled by 0.32 and the position is divided by the same factor, so the
            // text lands near (7, 6) or (0.5, 6) in unscaled units; 7 / 0.32 is 21.875, cast to
            // 21.
            float scale = 0.32F;
            float generationX = leftSide ? 7.0F : 0.5F;
            float generationY = 6.0F;
            // Push and pop keep the 0.32 scale from reaching later HUD drawing.
            graphics.pose().pushPose();
            graphics.pose().scale(scale, scale, 1.0F);
            graphics.drawString(font, generationText, (int)(generationX / scale), (int)(generationY / scale), generationColor, true);
            graphics.pose().popPose();
         }
      }
   }

   /**
    * Four colour bands: generation 1 or lower, 2 to 3, 4 to 6, and above 6.
    */
   @Unique
   private static int moreskills$getGenerationTextColor(int generation) {
      if (generation <= 1) {
         return 16733525;
      } else if (generation <= 3) {
         return 14496563;
      } else {
         return generation <= 6 ? 11149858 : 7804181;
      }
   }

   @Unique
   private static ResourceLocation moreskills$getBloodIcon(int blood, int maxBlood) {
      // Zero max blood is tested before the division, so it never divides by zero; zero blood also
      // shows the empty icon.
      if (maxBlood > 0 && blood > 0) {
         // The ratio picks the nearest quarter icon: 30 of 50 is 0.6, which lies in [0.375, 0.625)
         // and gives BLOOD_50. Blood above max still gives BLOOD_100, and a ratio under 0.125
         // gives BLOOD_0.
         float percent = (float)blood / (float)maxBlood;
         if (percent >= 0.875F) {
            return MORESKILLS$BLOOD_100;
         } else if (percent >= 0.625F) {
            return MORESKILLS$BLOOD_75;
         } else if (percent >= 0.375F) {
            return MORESKILLS$BLOOD_50;
         } else {
            return percent >= 0.125F ? MORESKILLS$BLOOD_25 : MORESKILLS$BLOOD_0;
         }
      } else {
         return MORESKILLS$BLOOD_0;
      }
   }

   @Unique
   private static int moreskills$getBloodTextColor(int blood, int maxBlood) {
      // Zero blood or zero max blood gets its own colour and skips the division.
      if (maxBlood > 0 && blood > 0) {
         // Three bands at 0.75 and 0.35: 20 of 50 is 0.4 and takes the middle colour.
         float percent = (float)blood / (float)maxBlood;
         if (percent >= 0.75F) {
            return 16730714;
         } else {
            return percent >= 0.35F ? 14886459 : 11013922;
         }
      } else {
         return 7019034;
      }
   }

   /**
    * Queried on every rewritten renderWithFlipping call, so the skill lookup runs once per hooked
    * draw.
    */
   @Unique
   private static boolean moreskills$hasPhainon() {
      if (player == null) {
         return false;
      }
      var storage = SkillAPI.getSkillsFrom(player);
      return storage.getSkill((ManasSkill) ShadeSkills.PHAINON.get()).isPresent();
   }

   static {
      MORESKILLS$PHAINON_MAIN_HUD = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/player_hud/phainon_main_hud.png");
   }
}
