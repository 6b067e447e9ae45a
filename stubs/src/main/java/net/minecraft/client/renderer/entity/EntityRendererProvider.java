// Stand-in for Minecraft's EntityRendererProvider (net.minecraft.client.renderer.entity): makes a renderer from a Context whose
// helpers come from the Minecraft singleton; bakeLayer bakes the layer from the client's EntityModelSet.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ItemRenderer itemRenderer;
        private final BlockRenderDispatcher blockRenderDispatcher;
        /**
         * Each Context makes its own ItemInHandRenderer and ModelManager, where Minecraft hands
         * every renderer the client's shared ones.
         */
        private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
        private final ModelManager modelManager = new ModelManager();
        private final ResourceManager resourceManager;
        private final EntityModelSet modelSet;
        private final Font font;

        public Context(Minecraft minecraft) {
            this.entityRenderDispatcher = minecraft.getEntityRenderDispatcher();
            this.itemRenderer = minecraft.getItemRenderer();
            this.blockRenderDispatcher = minecraft.getBlockRenderer();
            this.resourceManager = minecraft.getResourceManager();
            this.modelSet = minecraft.getEntityModels();
            this.font = minecraft.font;
        }

        public Context() { this(Minecraft.getInstance()); }

        public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
        public ItemRenderer getItemRenderer() { return itemRenderer; }
        public BlockRenderDispatcher getBlockRenderDispatcher() { return blockRenderDispatcher; }
        public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }
        public ResourceManager getResourceManager() { return resourceManager; }
        public ModelManager getModelManager() { return modelManager; }
        public ModelPart bakeLayer(ModelLayerLocation layer) { return modelSet.bakeLayer(layer); }
        public Font getFont() { return font; }
    }
}
