// Stand-in for NeoForge's EntityRenderersEvent (net.neoforged.neoforge.client.event): mod-bus events that register entity
// renderers and model layers (each keeps what was registered) and hand out the renderer context for added layers.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class EntityRenderersEvent extends Event implements IModBusEvent {
    public EntityRenderersEvent() {}

    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();

        public RegisterLayerDefinitions() {}

        public void registerLayerDefinition(ModelLayerLocation layerLocation, Supplier<LayerDefinition> supplier) { layers.put(layerLocation, supplier); }

        public Map<ModelLayerLocation, Supplier<LayerDefinition>> getLayers() { return layers; }
    }

    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> renderers = new LinkedHashMap<>();

        public RegisterRenderers() {}

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> entityRendererProvider) {
            renderers.put(entityType, entityRendererProvider);
        }

        public Map<EntityType<?>, EntityRendererProvider<?>> getRenderers() { return renderers; }
    }

    public static class AddLayers extends EntityRenderersEvent {
        private final EntityRendererProvider.Context context;

        public AddLayers(EntityRendererProvider.Context context) { this.context = context; }

        public EntityRendererProvider.Context getContext() { return context; }
    }
}
