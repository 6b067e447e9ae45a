// Stand-in for GeckoLib's GeoReplacedEntityRenderer (software.bernie.geckolib.renderer): draws an animatable in place of
// an entity; render() runs the animation controllers for that entity and draws nothing.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

import java.util.ArrayList;
import java.util.List;

public class GeoReplacedEntityRenderer<E extends Entity, T extends GeoAnimatable> extends EntityRenderer<E> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final T animatable;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;
    @Nullable protected E currentEntity;

    public GeoReplacedEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model, T animatable) {
        super(context);
        this.model = model;
        this.animatable = animatable;
    }

    @Override public GeoModel<T> getGeoModel() { return model; }
    @Override public T getAnimatable() { return animatable; }
    @Nullable public E getCurrentEntity() { return currentEntity; }

    @Override public ResourceLocation getTextureLocation(E entity) { return getTextureLocation(animatable); }
    public ResourceLocation getTextureLocation(T animatable) { return model.getTextureResource(animatable); }

    public GeoReplacedEntityRenderer<E, T> addRenderLayer(GeoRenderLayer<T> layer) { renderLayers.add(layer); return this; }

    public RenderType getRenderType(T animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(texture);
    }

    @Override
    public void render(E entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        this.currentEntity = entity;
        // Render layers and the scale fields are never applied here; GeckoLib's renderer scales
        // the model by them and runs each layer while drawing.
        animatable.getAnimatableInstanceCache().getManagerForId(entity.getId()).process(entity.getDeltaMovement().horizontalDistanceSqr() > 1.0E-6);
    }

    /**
     * Empty here; GeckoLib's draws the bone's cubes and then its child bones.
     */
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {}
}
