/*
 * Draws a clone entity as a wide-armed player model that wears its owner's skin, or a default skin
 * when the owner cannot be found in the client world. The constructor stacks armor, held-item and
 * ice-overlay layers on top of the base model. The overlay redraws the already posed body with a
 * translucent ice texture. getTextureLocation looks up the owner through getClientOwner every time
 * it is called, so no owner reference is kept between frames.
 */
package com.github.prinevo.moreskills.client.renderer;

import com.github.prinevo.moreskills.world.entity.ArsWeissCloneEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class ArsWeissCloneRenderer extends LivingEntityRenderer<ArsWeissCloneEntity, PlayerModel<ArsWeissCloneEntity>> {
   private static final ResourceLocation FALLBACK_SKIN = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

   public ArsWeissCloneRenderer(EntityRendererProvider.Context context) {
      // The false argument picks the wide-arm player model, and 0.5F is the shadow radius.
      super(context, new PlayerModel(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
      HumanoidModel<ArsWeissCloneEntity> innerArmor = new HumanoidModel(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR));
      HumanoidModel<ArsWeissCloneEntity> outerArmor = new HumanoidModel(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR));
      this.addLayer(new HumanoidArmorLayer(this, innerArmor, outerArmor, context.getModelManager()));
      this.addLayer(new ItemInHandLayer(this, context.getItemInHandRenderer()));
      // The ice layer is added last, so it draws after the armor and held items, over the finished
      // figure.
      this.addLayer(new IceOverlayLayer(this));
   }

   @Override
   public ResourceLocation getTextureLocation(ArsWeissCloneEntity entity) {
      Player owner = getClientOwner(entity);
      // A missing owner gives null, which fails this instanceof test, so offline or unloaded
      // owners fall through to the fallback skin.
      if (owner instanceof AbstractClientPlayer clientPlayer) {
         return clientPlayer.getSkin().texture();
      } else {
         return FALLBACK_SKIN;
      }
   }

   @Override
   protected void scale(ArsWeissCloneEntity entity, PoseStack poseStack, float partialTickTime) {
      // Applies a uniform 98% scale on every axis, on top of the base model transform.
      poseStack.scale(0.98F, 0.98F, 0.98F);
   }

   /**
    * Returns null in three cases: the clone has no owner UUID, no client level is loaded, or no
    * player with that UUID is in the level.
    */
   private static Player getClientOwner(ArsWeissCloneEntity entity) {
      UUID uuid = entity.getOwnerUUIDValue();
      if (uuid == null) {
         return null;
      } else {
         ClientLevel level = Minecraft.getInstance().level;
         return level == null ? null : level.getPlayerByUUID(uuid);
      }
   }

   private static final class IceOverlayLayer extends RenderLayer<ArsWeissCloneEntity, PlayerModel<ArsWeissCloneEntity>> {
      private static final ResourceLocation ICE = ResourceLocation.withDefaultNamespace("textures/block/ice.png");

      private IceOverlayLayer(ArsWeissCloneRenderer renderer) {
         super(renderer);
      }

      /**
       * The parent model is already posed for this frame, so this only draws it again with another
       * texture and needs no setupAnim call.
       */
      @Override
      public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, ArsWeissCloneEntity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
         // Re-renders the body with the ice texture using a translucent light-blue ARGB tint
         this.getParentModel().renderToBuffer(poseStack, buffer.getBuffer(RenderType.entityTranslucent(ICE)), packedLight, LivingEntityRenderer.getOverlayCoords(entity, 0.0F), 1220015359);
      }
   }
}
