// Stand-in for Minecraft's RenderType (net.minecraft.client.renderer): a named vertex format, mode and state; the factories
// return plain instances that draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.List;

public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    /**
     * Each call builds a fresh instance holding only the texture shard, unlike Minecraft, which
     * caches one per texture and adds the shader, transparency and other shards each type needs.
     */
    private static RenderType entity(String name, ResourceLocation texture) {
        return create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
                CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false)).createCompositeState(true));
    }

    public static RenderType entityCutout(ResourceLocation texture) { return entity("entity_cutout", texture); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return entity("entity_cutout_no_cull", texture); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return entity("entity_translucent", texture); }
    public static RenderType entityTranslucentEmissive(ResourceLocation texture) { return entity("entity_translucent_emissive", texture); }
    public static RenderType eyes(ResourceLocation texture) { return entity("eyes", texture); }
    /**
     * Empty state here; Minecraft's lightning sets its own shader, lightning transparency and
     * write mask.
     */
    public static RenderType lightning() {
        return create("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true, CompositeState.builder().createCompositeState(false));
    }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int bufferSize() { return bufferSize; }
    public boolean affectsCrumbling() { return affectsCrumbling; }
    public boolean sortOnUpload() { return sortOnUpload; }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                            boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        public CompositeState state() { return state; }
    }

    public static final class CompositeState {
        final List<RenderStateShard> states;
        final boolean outline;

        CompositeState(List<RenderStateShard> states, boolean outline) { this.states = states; this.outline = outline; }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public static class CompositeStateBuilder {
            private final List<RenderStateShard> states = new ArrayList<>();

            CompositeStateBuilder() {}

            /**
             * Every setter appends, so setting one kind twice keeps both shards and unset kinds
             * are absent, unlike Minecraft, whose builder keeps one field per kind with defaults.
             */
            private CompositeStateBuilder add(RenderStateShard shard) { states.add(shard); return this; }
            public CompositeStateBuilder setTextureState(EmptyTextureStateShard s) { return add(s); }
            public CompositeStateBuilder setShaderState(ShaderStateShard s) { return add(s); }
            public CompositeStateBuilder setTransparencyState(TransparencyStateShard s) { return add(s); }
            public CompositeStateBuilder setDepthTestState(DepthTestStateShard s) { return add(s); }
            public CompositeStateBuilder setCullState(CullStateShard s) { return add(s); }
            public CompositeStateBuilder setLightmapState(LightmapStateShard s) { return add(s); }
            public CompositeStateBuilder setOverlayState(OverlayStateShard s) { return add(s); }
            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard s) { return add(s); }
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(List.copyOf(states), outline); }
        }
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) { return entity("entity_translucent_cull", texture); }
    /**
     * u and v are ignored; Minecraft offsets the texture by them.
     */
    public static RenderType energySwirl(ResourceLocation texture, float u, float v) { return entity("energy_swirl", texture); }
}
