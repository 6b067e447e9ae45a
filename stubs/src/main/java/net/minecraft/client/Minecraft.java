// Stand-in for Minecraft's client Minecraft (net.minecraft.client): a singleton holding the client's player, level, screen,
// options, font, sound manager, camera (via gameRenderer) and render helpers; setScreen runs the screen's init; tasks run at once;
// resources are read from the class path (assets/...). tick is one client tick: what the server sent (the connection's tick),
// NeoForge's ClientTickEvent.Pre, the screen's tick, the level's entities (unless paused), ClientTickEvent.Post; a frame is
// gameRenderer.render.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import java.util.Optional;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer(this);
    public final Gui gui = new Gui(this);
    public MultiPlayerGameMode gameMode = new MultiPlayerGameMode(this);
    private Entity cameraEntity;
    private ClientPacketListener connection;
    private boolean paused;
    private ResourceManager resourceManager = Minecraft::classpathResource;
    private final SoundManager soundManager = new SoundManager();
    private final DeltaTracker timer = new DeltaTracker();
    private final Window window = new Window(854, 480);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final RenderTarget mainRenderTarget = new RenderTarget(true);

    public static Minecraft getInstance() { return INSTANCE; }

    /** The client's resources are the class path's assets/<namespace>/<path> files. */
    private static Optional<Resource> classpathResource(ResourceLocation id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        if (Minecraft.class.getClassLoader().getResource(path) == null) return Optional.empty();
        return Optional.of(new Resource("classpath", () -> Minecraft.class.getClassLoader().getResourceAsStream(path)));
    }

    /**
     * Minecraft turns a null screen into its title screen when no level is loaded, or a death
     * screen for a dead player; here null simply clears the screen.
     */
    public void setScreen(Screen screen) {
        if (this.screen != null && this.screen != screen) this.screen.removed();
        this.screen = screen;
        if (screen != null) {
            screen.added();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void tick() {
        if (connection != null) connection.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        if (level != null && !paused) {
            levelRenderer.tick();
            level.tickEntities();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public void clearClientLevel(Screen nextScreen) {
        level = null;
        player = null;
        cameraEntity = null;
        setScreen(nextScreen);
    }

    /**
     * Minecraft returns the camera entity field alone, which it sets to the player on login; here
     * an unset field falls back to the player.
     */
    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(Entity entity) { this.cameraEntity = entity; }
    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }
    public boolean isPaused() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; }
    public boolean isSameThread() { return true; }
    /**
     * Tasks run at once on the calling thread. Minecraft's tell always queues the task for the
     * main loop, and its execute queues it when called off the main thread.
     */
    public void execute(Runnable task) { task.run(); }
    public void tell(Runnable task) { task.run(); }
    public ResourceManager getResourceManager() { return resourceManager; }
    public void setResourceManager(ResourceManager resourceManager) { this.resourceManager = resourceManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public DeltaTracker getTimer() { return timer; }
    public Window getWindow() { return window; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public EntityModelSet getEntityModels() { return entityModels; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public boolean shouldEntityAppearGlowing(Entity entity) { return entity.isCurrentlyGlowing(); }
}
