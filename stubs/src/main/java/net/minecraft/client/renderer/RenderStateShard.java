// Stand-in for Minecraft's RenderStateShard (net.minecraft.client.renderer): named setup/clear steps; the shard types and
// the shared shards the mod's render types use. Setting up GL state does nothing beyond running the given steps.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

import java.util.Optional;
import java.util.function.Supplier;

public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    /**
     * These shared shards all have empty steps, unlike Minecraft, where they set blending,
     * culling, depth, lightmap, overlay and write masks.
     */
    protected static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency", () -> {}, () -> {});
    protected static final TransparencyStateShard ADDITIVE_TRANSPARENCY = new TransparencyStateShard("additive_transparency", () -> {}, () -> {});
    protected static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency", () -> {}, () -> {});
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency", () -> {}, () -> {});
    protected static final ShaderStateShard NO_SHADER = new ShaderStateShard();
    protected static final EmptyTextureStateShard NO_TEXTURE = new EmptyTextureStateShard();
    protected static final CullStateShard CULL = new CullStateShard(true);
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    protected static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard(false);
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
    protected static final OverlayStateShard NO_OVERLAY = new OverlayStateShard(false);
    protected static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always", 519);
    protected static final DepthTestStateShard EQUAL_DEPTH_TEST = new DepthTestStateShard("==", 514);
    protected static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=", 515);
    protected static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected static final WriteMaskStateShard DEPTH_WRITE = new WriteMaskStateShard(false, true);

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() { setupState.run(); }
    public void clearRenderState() { clearState.run(); }
    /**
     * Gives only the name, where Minecraft appends a boolean shard's flag or a depth test's
     * function in brackets.
     */
    @Override public String toString() { return name; }

    public static class BooleanStateShard extends RenderStateShard {
        protected final boolean enabled;
        public BooleanStateShard(String name, Runnable setup, Runnable clear, boolean enabled) { super(name, setup, clear); this.enabled = enabled; }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final Optional<Supplier<ShaderInstance>> shader;
        /**
         * Setup does not install the shader, unlike Minecraft, which sets it on the render system.
         */
        public ShaderStateShard(Supplier<ShaderInstance> shader) { super("shader", () -> {}, () -> {}); this.shader = Optional.of(shader); }
        public ShaderStateShard() { super("shader", () -> {}, () -> {}); this.shader = Optional.empty(); }
        public Optional<Supplier<ShaderInstance>> shader() { return shader; }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setup, Runnable clear) { super("texture", setup, clear); }
        public EmptyTextureStateShard() { this(() -> {}, () -> {}); }
        protected Optional<ResourceLocation> cutoutTexture() { return Optional.empty(); }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;
        /**
         * Blur and mipmap are ignored and no texture is bound, unlike Minecraft.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) { this.texture = Optional.of(texture); }
        @Override protected Optional<ResourceLocation> cutoutTexture() { return texture; }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) { super("cull", () -> {}, () -> {}, cull); }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) { super("lightmap", () -> {}, () -> {}, lightmap); }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) { super("overlay", () -> {}, () -> {}, overlay); }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        private final String functionName;
        /**
         * The GL depth function is dropped; Minecraft's setup applies it.
         */
        public DepthTestStateShard(String functionName, int depthFunc) { super("depth_test", () -> {}, () -> {}); this.functionName = functionName; }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        private final boolean writeColor;
        private final boolean writeDepth;
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) { super("write_mask_state", () -> {}, () -> {}); this.writeColor = writeColor; this.writeDepth = writeDepth; }
    }
}
