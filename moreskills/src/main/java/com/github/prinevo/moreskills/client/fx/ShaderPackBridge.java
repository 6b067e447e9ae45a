/*
 * Copies the main render target's terrain depth into a private render target and runs an isolated
 * pipeline engine for the flower realm that can sample it. This happens only while a shader pack
 * is active and the flower realm needs depth. begin() must run first each frame: it advances the
 * frame counter, clears the capture mark and any deferred draw, and drops GPU resources when the
 * level changes or shader packs turn off. The terrain() copy is exposed under TERRAIN_DEPTH
 * through resources() only for the frame it was captured in. Errors from every path are logged
 * once each through the shared FAULTS set.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.Compatibility.StagePrecision;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph.Format;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;
import com.github.prinevo.cosmicentropy.client.EntropyRenderer;
import com.github.prinevo.cosmicentropy.client.gpu.GlState;
import com.github.prinevo.cosmicentropy.client.gpu.RenderTarget;
import com.github.prinevo.cosmicentropy.client.pipeline.PipelineEngine;
import com.github.prinevo.cosmicentropy.client.pipeline.PipelineEngine.ExternalBufferView;
import com.github.prinevo.cosmicentropy.client.pipeline.PipelineEngine.ExternalResources;
import com.github.prinevo.cosmicentropy.client.pipeline.PipelineEngine.ExternalTextureView;
import com.github.prinevo.cosmicentropy.platform.neoforge.ClientConfig;
import com.github.prinevo.moreskills.TensuraMoreSkills;
import com.github.prinevo.moreskills.client.fx.ewigkeit.EwigkeitVisuals;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage;

import static org.lwjgl.opengl.GL32C.*;

/**
 * Bridges skill effects into shader-pack rendering. Deferred draws run in
 * {@link #finish()} with the GL state saved and restored, and the terrain depth
 * is copied so the flower realm pass can sample it.
 */
@EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT)
public final class ShaderPackBridge {
    public static final String TERRAIN_DEPTH = "tensuramoreskills:scene/terrain_depth";
    private static final GlState STATE = new GlState();
    private static RenderTarget terrain;
    private static ClientLevel world;
    private static long frame;
    /**
     * Frame number of the last successful depth copy; -1 means nothing was captured, and terrain()
     * compares it with frame.
     */
    private static long captured = -1;
    /**
     * Holds at most one draw; a later defer call replaces an earlier one.
     */
    private static Runnable pending;
    /**
     * Insertion-ordered record of messages already logged; add returning false suppresses repeat
     * logging of the same text.
     */
    private static final Set<String> FAULTS = new LinkedHashSet<>();
    /**
     * True only on the thread running renderDomain, for the span of that call.
     */
    private static final ThreadLocal<Boolean> DOMAIN_PASS = ThreadLocal.withInitial(() -> false);
    private static PipelineEngine domainEngine;

    @EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Reload {

    @SubscribeEvent
    public static void register(RegisterClientReloadListenersEvent event) {
        // Runs on the client thread after a resource reload; clearing domainEngine makes
        // renderDomain build a new engine whose loader reads the reloaded resources.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> Minecraft
                .getInstance().execute(() -> {
            if (domainEngine != null) { domainEngine.close(); domainEngine = null; }
            captured = -1;
        }));
    }
    }

    public static void begin() {
        frame++;
        captured = -1;
        pending = null;
        var level = Minecraft.getInstance().level;
        // Levels are compared by reference, so any level swap, including to null, releases the
        // depth copy and the engine.
        if (world != level || !Compatibility.snapshot().shaderPackActive()) {
            if (terrain != null) { terrain.close(); terrain = null; }
            if (domainEngine != null) { domainEngine.close(); domainEngine = null; }
            world = level;
        }
    }

    public static void defer(Runnable draw) { pending = draw; }

    public static boolean domainPass() { return DOMAIN_PASS.get(); }

    /**
     * Renders the flower realm through its own isolated pipeline engine at the
     * before-entities stage.
     */
    public static void renderDomain(EntropyRenderer.Frame source) {
        // Releases the engine whenever the flower realm needs no depth, so its GPU resources are
        // not held between uses.
        if (!EwigkeitVisuals.needsDomainDepth()) {
            if (domainEngine != null) { domainEngine.close(); domainEngine = null; }
            return;
        }
        var current = Compatibility.snapshot();
        var stages = new EnumMap<RenderStage, StagePrecision>(RenderStage.class);
        stages.put(RenderStage.BEFORE_ENTITIES, StagePrecision.EXACT);
        // Copies the current snapshot's fields into cooperative mode, with a stage map holding
        // only BEFORE_ENTITIES at EXACT precision.
        var isolated = new Compatibility.Snapshot(Compatibility.Mode.COOPERATIVE, current.irisPresent(),
                false, current.veilPresent(), current.sodiumPresent(),
                current.embeddiumPresent(), current.renderers(), stages,
                current.externalAttachments(), "Isolated flower realm before final skill effects");
        // With the NONE delegate, TERRAIN_DEPTH is the only id this engine's resources can
        // resolve.
        var external = resources(ExternalResources.NONE);
        // Built lazily. Shader ids are parsed as resource locations and read whole, throwing when
        // missing. The configured budget is scaled by 1024·1024, e.g. 256 becomes 268,435,456
        // bytes.
        if (domainEngine == null) domainEngine = new PipelineEngine(id -> {
                try (var input = Minecraft.getInstance().getResourceManager()
                        .getResourceOrThrow(ResourceLocation.parse(id)).open()) {
                    return input.readAllBytes();
                }
            }, (long) ClientConfig.FRAMEWORK_TARGET_BUDGET.get() * 1024L * 1024L,
                    RenderStage.BEFORE_ENTITIES, isolated, external);
        // Bridged on every call, not only at creation, so an existing engine sees this frame's
        // snapshot and resources.
        domainEngine.bridge(isolated, external);
        DOMAIN_PASS.set(true);
        try {
            var output = domainEngine.render(source);
            if (output != null) domainEngine.present(output, source);
            // Feature faults are logged as "id: message", once per distinct text.
            domainEngine.featureFaults().forEach((id, message) -> {
                var fault = id + ": " + message;
                if (FAULTS.add(fault)) TensuraMoreSkills.LOGGER.error(
                        "Flower realm shader bridge: {}", fault);
            });
            var error = domainEngine.statistics().error();
            // An empty error string means the engine reported no error.
            if (!error.isEmpty() && FAULTS.add(error)) TensuraMoreSkills.LOGGER.error(
                    "Flower realm shader bridge: {}", error);
        } finally { DOMAIN_PASS.remove(); }
    }

    public static Map<String, String> domainFaults() {
        return domainEngine == null ? Map.of() : domainEngine.featureFaults();
    }

    public static void finish() {
        // Cleared before the checks, so a draw runs at most once and is dropped if it is skipped.
        var draw = pending;
        pending = null;
        // Skips the draw when shader packs were turned off or the level changed since begin().
        if (draw == null || !Compatibility.snapshot().shaderPackActive()
                || Minecraft.getInstance().level != world) return;
        // The draw's GL state changes are undone afterwards, and a RuntimeException is logged once
        // and not rethrown.
        STATE.capture();
        try {
            draw.run();
        } catch (RuntimeException error) {
            report(error);
        } finally {
            STATE.restore();
        }
    }

    @SubscribeEvent
    public static void terrain(RenderLevelStageEvent event) {
        if (event.getStage() != Stage.AFTER_CUTOUT_BLOCKS) return;
        if (!Compatibility.snapshot().shaderPackActive() || !EwigkeitVisuals.needsDomainDepth()) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null || world != mc.level) return;
        // Reads the framebuffer currently bound for drawing; the attachment queries below use the
        // same draw binding.
        int source = glGetInteger(GL_FRAMEBUFFER_BINDING);
        if (source == 0) return; // default framebuffer bound
        int type = glGetFramebufferAttachmentParameteri(GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT,
                GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
        if (type != GL_TEXTURE) return; // renderbuffer depth: nothing shareable
        int depth = glGetFramebufferAttachmentParameteri(GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT,
                GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
        if (depth <= 0) return;
        // Copy only the depth texture belonging to Minecraft's main render target.
        var main = mc.getMainRenderTarget();
        if (depth != main.getDepthTextureId()) return;
        // State is captured before any binding changes, so the early return on a size mismatch
        // still restores it in finally.
        STATE.capture();
        try {
            STATE.prepare();
            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GL_TEXTURE_2D, depth);
            // Reads level 0 of the depth texture; a copy is taken only when it matches the main
            // target's size.
            int width = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_WIDTH);
            int height = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_HEIGHT);
            int format = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_INTERNAL_FORMAT);
            if (width != main.width || height != main.height) return;
            // The copy target is rebuilt when size or depth format changes, with one R8 color
            // attachment. Its depth uses the source's internal format, as a depth blit needs
            // matching formats.
            if (terrain == null || terrain.width != width || terrain.height != height
                    || terrain.depthFormat != format) {
                if (terrain != null) terrain.close();
                terrain = new RenderTarget(width, height, new int[]{GL_R8}, format);
            }
            glBindFramebuffer(GL_READ_FRAMEBUFFER, source);
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, terrain.framebuffer);
            // Depth blits must use GL_NEAREST filtering.
            glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                    GL_DEPTH_BUFFER_BIT, GL_NEAREST);
            // Marks the copy as valid for this frame only; begin() resets the mark next frame.
            captured = frame;
            var camera = event.getCamera().getPosition();
            EwigkeitVisuals.prepareDomainView(camera.x, camera.y, camera.z,
                    event.getPartialTick().getGameTimeDeltaPartialTick(false));
        } catch (RuntimeException error) { captured = -1; report(error); }
        finally { STATE.restore(); }
    }

    /**
     * Deduplicates by the exception's toString, so repeated identical failures log one stack
     * trace.
     */
    private static void report(RuntimeException error) {
        if (FAULTS.add(error.toString())) {
            TensuraMoreSkills.LOGGER.error("Shader-pack effect bridge could not draw this frame", error);
        }
    }

    /**
     * Returns a copy, so callers cannot change the logged set.
     */
    public static Set<String> faults() { return Set.copyOf(FAULTS); }

    /**
     * Returns null unless the copy belongs to this frame and this level and still matches the main
     * target's size, e.g. after a window resize.
     */
    private static ExternalTextureView terrain() {
        var target = Minecraft.getInstance().getMainRenderTarget();
        if (terrain == null || captured != frame || world != Minecraft.getInstance().level
                || terrain.width != target.width || terrain.height != target.height) return null;
        return new ExternalTextureView(terrain.depth, GL_TEXTURE_2D, terrain.width,
                terrain.height, Format.R32F, true);
    }

    public static ExternalResources resources(ExternalResources delegate) {
        return new ExternalResources() {
            @Override
            public ExternalTextureView resolve(String id) {
                // Only TERRAIN_DEPTH is intercepted; every other texture id goes to the delegate.
                return TERRAIN_DEPTH.equals(id) ? terrain() : delegate.resolve(id);
            }

            @Override
            public ExternalBufferView resolveBuffer(String id) {
                return delegate.resolveBuffer(id);
            }

            @Override
            public Set<String> available() {
                var ids = new LinkedHashSet<>(delegate.available());
                // Lists TERRAIN_DEPTH only while terrain() would return a view; the returned set
                // is unmodifiable.
                if (terrain() != null) ids.add(TERRAIN_DEPTH);
                return Set.copyOf(ids);
            }
        };
    }

    private ShaderPackBridge() {}
}
