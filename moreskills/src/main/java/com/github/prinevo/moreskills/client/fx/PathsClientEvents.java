/*
 * Runs each client tick to start a flash when the player's dimension changes: a white one on
 * entering paths and a black one on leaving it. It then advances PathsClientState and plays one
 * pair of sounds per flash. renderFlash draws the current flash through PathsFlashOverlay on the
 * camera overlays layer.
 */
package com.github.prinevo.moreskills.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class PathsClientEvents {

    /**
     * True once the current flash has played its sounds. It is cleared when a new flash starts or
     * when no flash is active, so each flash is heard once.
     */
    private static boolean playedCurrentFlashSound = false;

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;

        ClientLevel level = mc.level;

        boolean inPaths =
                level != null && level.dimension().equals(PathsClientState.PATHS);

        if (level != null) {
            // The first dimension seen is only recorded, so starting a session already inside
            // paths gives no flash.
            if (PathsClientState.lastDimension == null) {
                PathsClientState.lastDimension = level.dimension();
            } else if (!level.dimension().equals(PathsClientState.lastDimension)) {
                if (level.dimension().equals(PathsClientState.PATHS)) {
                    PathsClientState.triggerWhiteFlash(40);
                    playedCurrentFlashSound = false;
                } else if (PathsClientState.lastDimension.equals(PathsClientState.PATHS)) {
                    PathsClientState.triggerBlackFlash(20);
                    playedCurrentFlashSound = false;
                }

                PathsClientState.lastDimension = level.dimension();
            }
        }

        // Comes after the change check so that a flash triggered this tick begins its envelope on
        // the same tick.
        PathsClientState.tick(inPaths);

        if (!playedCurrentFlashSound
                && PathsClientState.getFlashMode() != PathsClientState.FlashMode.NONE
                && mc.player != null) {

            // Set before playing so the sounds fire only once while the flash runs over later
            // ticks.
            playedCurrentFlashSound = true;

            if (PathsClientState.getFlashMode() == PathsClientState.FlashMode.WHITE) {
                mc.player.playSound(
                        SoundEvents.AMETHYST_BLOCK_CHIME,
                        0.55f,
                        1.45f
                );

                mc.player.playSound(
                        SoundEvents.BEACON_POWER_SELECT,
                        0.35f,
                        1.65f
                );
            } else {
                mc.player.playSound(
                        SoundEvents.AMETHYST_BLOCK_CHIME,
                        0.45f,
                        0.65f
                );

                mc.player.playSound(
                        SoundEvents.END_PORTAL_SPAWN,
                        0.22f,
                        0.55f
                );
            }
        }

        if (PathsClientState.getFlashMode() == PathsClientState.FlashMode.NONE) {
            playedCurrentFlashSound = false;
        }
    }

    public static void renderFlash(RenderGuiLayerEvent.Pre event) {
        // Drawn for a single layer only, so the overlay is not stacked once per layer.
        if (!event.getName().equals(VanillaGuiLayers.CAMERA_OVERLAYS)) {
            return;
        }

        // Skips the overlay once the fading alpha is close to 0.
        if (PathsClientState.flashAlpha <= 0.01f) {
            return;
        }

        PathsFlashOverlay.render(
                event.getGuiGraphics(),
                PathsClientState.getFlashMode(),
                PathsClientState.flashAlpha
        );
    }
}
