// Stand-in for Tensura's RenderHelper (io.github.manasmods.tensura.util.client): GUI text drawing helpers (drawing does
// nothing here) and the mouse-over test (real: inside the box, edges included).
package io.github.manasmods.tensura.util.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import java.util.List;

public class RenderHelper {
    public static boolean mouseOver(double mouseX, double mouseY, int minX, int maxX, int minY, int maxY) {
        return mouseX >= minX && mouseX <= maxX && mouseY >= minY && mouseY <= maxY;
    }

    public static void drawCenteredText(GuiGraphics graphics, Font font, Component text, int x, int y, int color, boolean shadow) {}
    public static void drawScaledTextInArea(GuiGraphics graphics, Font font, Component text, int x, int y, int width, int height, int color) {}
    public static void drawScrollableTextInAreaSetHighlight(GuiGraphics graphics, Font font, List<FormattedCharSequence> lines, int x, int y,
            int width, int height, int lineSpacing, int start, int end, boolean highlight, int color, int highlightColor) {}
    public static void drawShortenedTextWithTooltip(GuiGraphics graphics, Font font, MutableComponent text, MutableComponent tooltip, int x, int y,
            int offsetX, int offsetY, int width, int height, int mouseX, int mouseY, int color, boolean shadow, Screen screen) {}
}
