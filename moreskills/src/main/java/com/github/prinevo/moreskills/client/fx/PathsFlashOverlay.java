/*
 * Covers the whole GUI with white in WHITE mode and with black in any other mode, at the given
 * opacity.
 */
package com.github.prinevo.moreskills.client.fx;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

public class PathsFlashOverlay {

    public static void render(GuiGraphics graphics, PathsClientState.FlashMode mode, float alpha) {

        int w = graphics.guiWidth();
        int h = graphics.guiHeight();

        // Clamped to 0 to 255; for example, alpha 0.5 gives 127.
        int a = Mth.clamp((int)(alpha * 255), 0, 255);

        int rgb = (mode == PathsClientState.FlashMode.WHITE)
                ? 0xFFFFFF
                : 0x000000;

        // The alpha goes into the top byte of the ARGB value.
        int argb = (a << 24) | rgb;

        graphics.fill(0, 0, w, h, argb);
    }
}
