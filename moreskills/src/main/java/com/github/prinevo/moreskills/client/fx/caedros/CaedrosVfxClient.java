/*
 * Receives Caedros effect payloads, checks once that the required render API is present, and
 * forwards each effect to CaedrosRender. The first accepted payload registers a host adapter, a
 * body-hiding render listener, a tick listener and CaedrosPose. After that, any change of client
 * level, whether seen in spawn or in the tick, resets the renderer and stops all Caedros sounds,
 * so effects never outlive their level.
 */
package com.github.prinevo.moreskills.client.fx.caedros;

import com.github.prinevo.moreskills.client.fx.ClientVfxGate;
import com.github.prinevo.moreskills.net.msg.CaedrosVfxPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

/// Client-side playback of Caedros effects received from the server, and hiding of the bodies they replace.
public final class CaedrosVfxClient {
    private CaedrosVfxClient() {}

    private static boolean checked;
    private static boolean available;
    private static boolean warned;
    private static boolean hooked;
    private static ClientLevel level;

    /**
     * Adapter through which CaedrosRender reads game time, entity positions, the local player, the
     * camera mode and the light level, all taken from the level last synced.
     */
    private static final CaedrosRender.Host HOST = new CaedrosRender.Host() {
        @Override
        public long gameTime() {
            return level == null ? 0L : level.getGameTime();
        }

        @Override
        public boolean entity(int id, float partial, double[] out) {
            // Rejects ids once the synced level is no longer the client's current one.
            if (level == null || id <= 0 || level != Minecraft.getInstance().level) return false;
            var e = level.getEntity(id);
            if (e == null) return false;
            // Fills out with the interpolated x, y and z, then bounding-box height, width and eye
            // height, so out needs at least six slots.
            out[0] = Mth.lerp(partial, e.xo, e.getX());
            out[1] = Mth.lerp(partial, e.yo, e.getY());
            out[2] = Mth.lerp(partial, e.zo, e.getZ());
            out[3] = e.getBbHeight();
            out[4] = e.getBbWidth();
            out[5] = e.getEyeHeight();
            return true;
        }

        @Override
        public boolean allowed() {
            return ClientVfxGate.allowed("caedros");
        }

        @Override
        public int localPlayer() {
            var player = Minecraft.getInstance().player;
            return player == null ? -1 : player.getId();
        }

        @Override
        public boolean firstPerson() {
            Minecraft mc = Minecraft.getInstance();
            return mc.player != null && mc.options.getCameraType().isFirstPerson()
                    && mc.getCameraEntity() == mc.player;
        }

        @Override
        public float ambient() {
            Minecraft mc = Minecraft.getInstance();
            if (level == null || mc.gameRenderer == null) return 1F;
            var camera = mc.gameRenderer.getMainCamera();
            if (camera == null || !camera.isInitialized()) return 1F;
            // Raw light at the camera scaled to 0..1, e.g. 12 gives 0.8; 1 is returned before the
            // camera is ready.
            return level.getMaxLocalRawBrightness(BlockPos.containing(camera.getPosition())) / 15F;
        }
    };

    public static void spawn(CaedrosVfxPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null || payload == null) return;
        if (!checked) {
            checked = true;
            try {
                // Checked once per session by reflection: version 6 or above enables playback, and
                // a missing class or field counts as unavailable.
                int version = Class.forName("com.github.prinevo.cosmicentropy.api.render.CosmicRender")
                        .getField("API_VERSION").getInt(null);
                available = version >= 6;
            } catch (ReflectiveOperationException | LinkageError error) {
                available = false;
            }
        }
        if (!available) {
            // The chat warning appears once; later payloads are dropped silently.
            if (!warned)
                client.player.displayClientMessage(
                        Component.literal("Caedros visuals require Cosmic Entropy render API 6 or newer."), false);
            warned = true;
            return;
        }
        sync(client.level);
        // Null entries are skipped; each remaining entry is copied field for field into the
        // renderer's own Fx record.
        for (var fx : payload.effects())
            if (fx != null)
                CaedrosRender.receive(new CaedrosRender.Fx(fx.kind(), fx.owner(), fx.key(), fx.x(), fx.y(), fx.z(),
                        fx.ex(), fx.ey(), fx.ez(), fx.radius(), fx.life(), fx.tier(), fx.seed()));
    }

    /// Hooks the renderer and events once, and resets cached effects and sounds whenever the client level changes.
    private static void sync(ClientLevel current) {
        // The host and the listeners are registered exactly once, on the first accepted payload.
        if (!hooked) {
            hooked = true;
            CaedrosRender.host(HOST);
            NeoForge.EVENT_BUS.addListener(CaedrosVfxClient::hide);
            NeoForge.EVENT_BUS.addListener(CaedrosVfxClient::tick);
            CaedrosPose.hook();
        }
        if (current != level) {
            CaedrosRender.reset();
            CaedrosSounds.stopAll();
            level = current;
        }
    }

    /// Cancels the vanilla body render while a Caedros effect hides that entity.
    private static void hide(RenderLivingEvent.Pre<?, ?> event) {
        if (level == null) return;
        var entity = event.getEntity();
        try {
            // The renderer decides from the entity id and its dying state; a true result cancels
            // the vanilla body render.
            if (CaedrosRender.hideBody(entity.getId(), entity.isDeadOrDying())) event.setCanceled(true);
        } catch (RuntimeException ignored) {
            // On failure the vanilla body is drawn.
        }
    }

    /// Resets cached effects and sounds when the client level changes, then ticks the Caedros sounds.
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (level == null) return;
        // This also catches a switch to no level; the listener then stays idle until spawn syncs a
        // new one.
        if (mc.level != level) {
            CaedrosRender.reset();
            CaedrosSounds.stopAll();
            level = mc.level;
            if (level == null) return;
        }
        try {
            CaedrosSounds.tick(mc);
        } catch (RuntimeException ignored) {
            // A failing sound tick stops all Caedros sounds instead of letting the error reach the
            // event bus.
            CaedrosSounds.stopAll();
        }
    }
}
