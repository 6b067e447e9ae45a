// Stand-in for Minecraft's GameRenderer (net.minecraft.client.renderer): holds the main camera and the current post effect
// (loadEffect keeps a PostChain by name); the shader getters return shared no-op shaders.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");
    private static final ShaderInstance POSITION_COLOR_TEX_LIGHTMAP = new ShaderInstance("position_color_tex_lightmap");

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private PostChain postEffect;

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public Camera getMainCamera() { return mainCamera; }
    public Minecraft getMinecraft() { return minecraft; }
    public void loadEffect(ResourceLocation id) { postEffect = new PostChain(id); }
    public PostChain currentEffect() { return postEffect; }
    public void shutdownEffect() { postEffect = null; }

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }
    public static ShaderInstance getPositionTexShader() { return POSITION_TEX; }
    public static ShaderInstance getPositionTexColorShader() { return POSITION_TEX_COLOR; }
    public static ShaderInstance getPositionColorTexLightmapShader() { return POSITION_COLOR_TEX_LIGHTMAP; }
}
