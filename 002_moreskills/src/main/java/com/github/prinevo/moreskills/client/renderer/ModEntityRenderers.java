/*
 * Supplies client-side renderers for three mod entity types: when the renderer registration event
 * fires on the mod bus, registerRenderers binds each type to a nested renderer class. All three
 * are humanoid mob renderers built on a HumanoidModel from the same model layer. They differ only
 * in the texture they return and the shadow radius they pass.
 */
package com.github.prinevo.moreskills.client.renderer;

import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.world.entity.FeldwayAngelEntity;
import com.github.prinevo.moreskills.world.entity.FeldwayEntity;
import com.github.prinevo.moreskills.world.entity.MichaelManasEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed on the mod bus and only for the client distribution, so the registration below runs
 * during client setup and never on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ModEntityRenderers {

    /**
     * Paths resolve under the tensuramoreskills namespace; each renderer returns its own constant
     * for every entity, so all instances of one type share a texture.
     */
    private static final ResourceLocation FELDWAY_TEX =
            new ResourceLocation("tensuramoreskills", "textures/entity/feldway.png");
    private static final ResourceLocation ANGEL_TEX =
            new ResourceLocation("tensuramoreskills", "textures/entity/feldway_angel.png");
    private static final ResourceLocation MICHAEL_TEX =
            new ResourceLocation("tensuramoreskills", "textures/entity/michael_manas.png");

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each ModEntityTypes entry is resolved with get() here, so the entity types must already
        // be registered when this event fires; the game calls the constructor references later
        // with a renderer context.
        event.registerEntityRenderer(ModEntityTypes.FELDWAY.get(), FeldwayRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.FELDWAY_ANGEL.get(), FeldwayAngelRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.MICHAEL_MANAS.get(), MichaelRenderer::new);
    }

    /** フェルドウェイ: 人型。 */
    public static class FeldwayRenderer extends HumanoidMobRenderer<FeldwayEntity, HumanoidModel<FeldwayEntity>> {
        public FeldwayRenderer(EntityRendererProvider.Context ctx) {
            // The last argument is the shadow radius: 0.8 here, against 0.6 and 0.7 for the other
            // two types.
            super(ctx, new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171162_)), 0.8f);
        }

        @Override
        public ResourceLocation m_5478_(FeldwayEntity e) {
            return FELDWAY_TEX;
        }
    }

    /** フェルドウェイ・エンジェル: 人型。 */
    public static class FeldwayAngelRenderer extends HumanoidMobRenderer<FeldwayAngelEntity, HumanoidModel<FeldwayAngelEntity>> {
        public FeldwayAngelRenderer(EntityRendererProvider.Context ctx) {
            super(ctx, new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171162_)), 0.6f);
        }

        @Override
        public ResourceLocation m_5478_(FeldwayAngelEntity e) {
            return ANGEL_TEX;
        }
    }

    /** マイケル・マナス: 人型。 */
    public static class MichaelRenderer extends HumanoidMobRenderer<MichaelManasEntity, HumanoidModel<MichaelManasEntity>> {
        public MichaelRenderer(EntityRendererProvider.Context ctx) {
            super(ctx, new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171162_)), 0.7f);
        }

        @Override
        public ResourceLocation m_5478_(MichaelManasEntity e) {
            return MICHAEL_TEX;
        }
    }
}
