// Stand-in for Minecraft's GameRenderer (net.minecraft.client.renderer): holds the main camera and the current post effect
// (loadEffect keeps a PostChain by name); the shader getters return shared no-op shaders. render draws one frame as the client
// does (counted, not shown: standin.render.Frame, kept as the last frame): with a level, renderLevel (the camera set up for the
// camera entity, NeoForge's ComputeFov and ComputeCameraAngles, the level through LevelRenderer, then the hands), the GUI
// (unless hidden), then the open screen between NeoForge's ScreenEvent.Render.Pre and Post (the frame keeps the texts it draws).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import standin.render.Frame;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");
    private static final ShaderInstance POSITION_COLOR_TEX_LIGHTMAP = new ShaderInstance("position_color_tex_lightmap");

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    public final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private PostChain postEffect;
    private Frame lastFrame;

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public Camera getMainCamera() { return mainCamera; }
    public Minecraft getMinecraft() { return minecraft; }
    /**
     * Only records the id, unlike Minecraft, which loads the effect's passes from resources;
     * render never processes the chain.
     */
    public void loadEffect(ResourceLocation id) { postEffect = new PostChain(id); }
    public PostChain currentEffect() { return postEffect; }
    /**
     * Drops the chain without closing it, where Minecraft closes the previous one first.
     */
    public void shutdownEffect() { postEffect = null; }

    /** What the last frame drew, or null before the first. */
    public Frame getLastFrame() { return lastFrame; }

    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        Frame.begin();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        if (renderLevel && minecraft.level != null && minecraft.player != null) {
            renderLevel(deltaTracker);
            if (!minecraft.options.hideGui) minecraft.gui.render(new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource()), deltaTracker);
        }
        if (minecraft.screen != null) {
            GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
            Frame.current().screen = true;
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(graphics)).isCanceled()) {
                // Mouse position is always 0,0 here, unlike Minecraft, which passes the scaled
                // cursor position.
                minecraft.screen.render(graphics, 0, 0, partialTick);
                NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(graphics));
            }
        }
        lastFrame = Frame.end();
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        Frame frame = Frame.current();
        mainCamera.setup(minecraft.level, minecraft.getCameraEntity(), !minecraft.options.getCameraType().isFirstPerson(),
                minecraft.options.getCameraType().isMirrored(), partialTick);
        frame.fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(mainCamera, partialTick, minecraft.options.fov().get(), true)).getFOV();
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(
                new ViewportEvent.ComputeCameraAngles(mainCamera, partialTick, mainCamera.getYRot(), mainCamera.getXRot(), 0.0F));
        mainCamera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        frame.yaw = angles.getYaw();
        frame.pitch = angles.getPitch();
        frame.roll = angles.getRoll();
        Matrix4f view = new Matrix4f().rotation(Axis.ZP.rotationDegrees(angles.getRoll())).rotate(mainCamera.rotation().conjugate(new Quaternionf()));
        float far = minecraft.options.getEffectiveRenderDistance() * 16 * 4.0F;
        // Minecraft also applies hurt tilt and view bobbing to the projection; this one has
        // neither.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(frame.fov),
                (float) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight(), 0.05F, far);
        minecraft.levelRenderer.renderLevel(deltaTracker, mainCamera, view, projection);
        // Minecraft additionally skips the hands while the camera entity sleeps or the player is a
        // spectator; this check does not.
        if (!mainCamera.isDetached() && !minecraft.options.hideGui) {
            PoseStack poseStack = new PoseStack();
            itemInHandRenderer.renderHandsWithItems(partialTick, poseStack,
                    minecraft.renderBuffers().bufferSource(), minecraft.player, minecraft.getEntityRenderDispatcher().getPackedLightCoords(minecraft.player, partialTick));
        }
    }

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }
    public static ShaderInstance getPositionTexShader() { return POSITION_TEX; }
    public static ShaderInstance getPositionTexColorShader() { return POSITION_TEX_COLOR; }
    public static ShaderInstance getPositionColorTexLightmapShader() { return POSITION_COLOR_TEX_LIGHTMAP; }
}
