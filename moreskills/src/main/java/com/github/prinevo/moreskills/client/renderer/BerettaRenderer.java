/*
 * Draws the Beretta entity through GeckoLib with BerettaModel, at 78% of model width and height.
 * The 1.7F shadow radius is set on its own and does not scale with the model.
 */
package com.github.prinevo.moreskills.client.renderer;

import com.github.prinevo.moreskills.client.model.BerettaModel;
import com.github.prinevo.moreskills.world.entity.BerettaEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class BerettaRenderer extends GeoEntityRenderer<BerettaEntity> {
   public BerettaRenderer(EntityRendererProvider.Context context) {
      super(context, new BerettaModel());
      this.shadowRadius = 1.7F;
      this.scaleWidth = 0.78F;
      this.scaleHeight = 0.78F;
   }

   @Override
   public RenderType getRenderType(BerettaEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
      // Uses a cutout render type without back-face culling, so faces with transparent pixels are
      // cut out and faces are drawn from both sides.
      return RenderType.entityCutoutNoCull(texture);
   }
}
