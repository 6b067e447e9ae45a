/*
 * Registers client renderers for the mod's entity types, plus the layer definition of one model,
 * through two static handlers that take NeoForge's renderer-registration events. The nested
 * renderers draw humanoid mobs with the vanilla player model and a fixed texture, differing only
 * in texture and shadow radius. The three Feldway variants share one texture.
 */
package com.github.prinevo.moreskills.client.renderer;

import com.github.prinevo.moreskills.client.model.TheCoordinateModel;
import com.github.prinevo.moreskills.client.vfx.EnumaMagicCircleRenderer;
import com.github.prinevo.moreskills.client.vfx.GobMagicCircleRenderer;
import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.vfx.FirstKingVfxEntities;
import com.github.prinevo.moreskills.world.entity.AvalonKnightEntity;
import com.github.prinevo.moreskills.world.entity.FeldwayAngelEntity;
import com.github.prinevo.moreskills.world.entity.FeldwayAwakenedEntity;
import com.github.prinevo.moreskills.world.entity.FeldwayAwakeningEntity;
import com.github.prinevo.moreskills.world.entity.FeldwayEntity;
import com.github.prinevo.moreskills.world.entity.MichaelManasEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class ModEntityRenderers {
    /**
     * The textures are looked up under the tensuramoreskills namespace, so the PNGs must sit under
     * that namespace's textures/entity folder.
     */
    private static final ResourceLocation FELDWAY_TEX =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/entity/feldway.png");
    private static final ResourceLocation ANGEL_TEX =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/entity/feldway_angel.png");
    private static final ResourceLocation MICHAEL_TEX =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/entity/michael_manas.png");
    private static final ResourceLocation AVALON_KNIGHT_TEX =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/entity/avalon_knight.png");

    /**
     * The class holds only static handlers and renderer types and is never instantiated.
     */
    private ModEntityRenderers() {}

    /**
     * Each call maps an entity type to a renderer factory taking the context. Calling get() on
     * each type supplier requires that type to be registered by the time this event fires.
     */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntityTypes.FELDWAY.get(), FeldwayRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.FELDWAY_ANGEL.get(), FeldwayAngelRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.MICHAEL_MANAS.get(), MichaelRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.FELDWAY_AWAKENING.get(), FeldwayAwakeningRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.FELDWAY_AWAKENED.get(), FeldwayAwakenedRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.THE_COORDINATE.get(), TheCoordinateRenderer::new);

        event.registerEntityRenderer(ModEntityTypes.ARS_WEISS_CLONE.get(), ArsWeissCloneRenderer::new);
        // The two Avalon Novari types share one renderer factory.
        event.registerEntityRenderer(ModEntityTypes.AVALON_NOVARI.get(), InvisibleEntityRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.AVALON_NOVARI_TRANSITION.get(), InvisibleEntityRenderer::new);

        // Falling-star effect drawn procedurally, without a model.
        event.registerEntityRenderer(ModEntityTypes.MICHAEL_METEOR.get(), MichaelMeteorRenderer::new);

        event.registerEntityRenderer(ModEntityTypes.BERETTA.get(), BerettaRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.AVALON_KNIGHT.get(), AvalonKnightRenderer::new);

        // The two magic-circle entity types of vfx/FirstKingVfxEntities.
        event.registerEntityRenderer(FirstKingVfxEntities.GOB_MAGIC_CIRCLE.get(), GobMagicCircleRenderer::new);
        event.registerEntityRenderer(FirstKingVfxEntities.ENUMA_MAGIC_CIRCLE.get(), EnumaMagicCircleRenderer::new);
    }

    /**
     * Registering the layer here lets a later bakeLayer on TheCoordinateModel.LAYER_LOCATION find
     * its geometry.
     */
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(
                TheCoordinateModel.LAYER_LOCATION,
                TheCoordinateModel::createBodyLayer
        );
    }

    /**
     * The last constructor argument is the shadow radius, 0.8 here; the sibling renderers differ
     * only in this value and their texture.
     */
    public static class FeldwayRenderer extends HumanoidMobRenderer<FeldwayEntity, HumanoidModel<FeldwayEntity>> {
        public FeldwayRenderer(EntityRendererProvider.Context ctx) {
            // Baking the vanilla player layer means the texture must follow the player skin
            // layout.
            super(ctx, new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER)), 0.8F);
        }
        @Override public ResourceLocation getTextureLocation(FeldwayEntity e) { return FELDWAY_TEX; }
    }

    /**
     * Uses a 0.6 shadow and its own angel texture.
     */
    public static class FeldwayAngelRenderer extends HumanoidMobRenderer<FeldwayAngelEntity, HumanoidModel<FeldwayAngelEntity>> {
        public FeldwayAngelRenderer(EntityRendererProvider.Context ctx) {
            super(ctx, new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER)), 0.6F);
        }
        @Override public ResourceLocation getTextureLocation(FeldwayAngelEntity e) { return ANGEL_TEX; }
    }

    /**
     * Uses a 0.7 shadow.
     */
    public static class MichaelRenderer extends HumanoidMobRenderer<MichaelManasEntity, HumanoidModel<MichaelManasEntity>> {
        public MichaelRenderer(EntityRendererProvider.Context ctx) {
            super(ctx, new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER)), 0.7F);
        }
        @Override public ResourceLocation getTextureLocation(MichaelManasEntity e) { return MICHAEL_TEX; }
    }

    /**
     * Uses a 0.6 shadow, like the angel renderer.
     */
    public static class AvalonKnightRenderer extends HumanoidMobRenderer<AvalonKnightEntity, HumanoidModel<AvalonKnightEntity>> {
        public AvalonKnightRenderer(EntityRendererProvider.Context ctx) {
            super(ctx, new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER)), 0.6F);
        }
        @Override public ResourceLocation getTextureLocation(AvalonKnightEntity e) { return AVALON_KNIGHT_TEX; }
    }

    /**
     * Uses the Feldway texture with a slightly larger 0.95 shadow.
     */
    public static class FeldwayAwakeningRenderer extends HumanoidMobRenderer<FeldwayAwakeningEntity, HumanoidModel<FeldwayAwakeningEntity>> {
        public FeldwayAwakeningRenderer(EntityRendererProvider.Context ctx) {
            super(ctx, new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER)), 0.95F);
        }
        @Override public ResourceLocation getTextureLocation(FeldwayAwakeningEntity e) { return FELDWAY_TEX; }
    }

    /**
     * Uses the Feldway texture with the largest shadow, 1.05.
     */
    public static class FeldwayAwakenedRenderer extends HumanoidMobRenderer<FeldwayAwakenedEntity, HumanoidModel<FeldwayAwakenedEntity>> {
        public FeldwayAwakenedRenderer(EntityRendererProvider.Context ctx) {
            super(ctx, new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER)), 1.05F);
        }
        @Override public ResourceLocation getTextureLocation(FeldwayAwakenedEntity e) { return FELDWAY_TEX; }
    }
}
