/*
 * Sets the fog colour and the terrain fog distances while the client is in the PATHS dimension.
 * Both are blended by PathsClientState.ambience, where 0 gives the first value and 1 gives the
 * second.
 */
package com.github.prinevo.moreskills.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ViewportEvent;

public class PathsFogHandler {

    // FOG COLOR
    public static void fogColor(ViewportEvent.ComputeFogColor event) {

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;

        if (level == null) return;
        if (!level.dimension().equals(PathsClientState.PATHS)) return;

        float t = PathsClientState.ambience;

        // Ambience 0 gives a colour of (0.07, 0.11, 0.18), and ambience 1 gives a darker (0.04,
        // 0.07, 0.12).
        float r = Mth.lerp(t, 0.07F, 0.04F);
        float g = Mth.lerp(t, 0.11F, 0.07F);
        float b = Mth.lerp(t, 0.18F, 0.12F);

        event.setRed(r);
        event.setGreen(g);
        event.setBlue(b);
    }

    public static void fogDensity(ViewportEvent.RenderFog event) {

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;

        if (level == null) return;
        if (!level.dimension().equals(PathsClientState.PATHS)) return;

        // Only terrain fog is changed; sky fog keeps its defaults.
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) {
            return;
        }

        float t = PathsClientState.ambience;

        // As ambience rises from 0 to 1, near goes from 4,000,000 to 200,000 and far goes from
        // 200,000 to 2,000,000.
        float near = Mth.lerp(t, 4_000_000f, 200_000f);
        float far  = Mth.lerp(t, 200_000f, 2_000_000f);

        event.setNearPlaneDistance(near);
        event.setFarPlaneDistance(far);

        // Cancelling the event is what makes the game apply the new distances.
        event.setCanceled(true);
    }
}
