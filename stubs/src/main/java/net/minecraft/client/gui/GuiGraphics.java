// Stand-in for Minecraft's GuiGraphics (net.minecraft.client.gui): a pose stack, GUI size and scissor bookkeeping; every draw shows
// nothing; fills (lines and outlines are fills) and blits count toward the frame being drawn (standin.render.Frame), and each
// drawn string's text is kept there with its top left corner on the screen (the pose's transform applied).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import standin.render.Frame;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    /**
     * Minecraft draws the buffered vertices here; this stub has nothing to flush.
     */
    public void flush() {}

    /**
     * Pushes the rectangle as given. Minecraft's scissor stack intersects it with the enclosing
     * one and scales it to the window, so a nested scissor here is not clipped by its parent.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) { scissors.push(new int[]{minX, minY, maxX, maxY}); }
    /**
     * An empty stack is ignored here, where Minecraft throws on underflow.
     */
    public void disableScissor() { if (!scissors.isEmpty()) scissors.pop(); }
    public boolean containsPointInScissor(int x, int y) {
        int[] s = scissors.peek();
        return s == null || (x >= s[0] && x < s[2] && y >= s[1] && y < s[3]);
    }
    /**
     * Minecraft sets the shader colour for later draws; here the call is ignored.
     */
    public void setColor(float r, float g, float b, float a) {}

    public void fill(int minX, int minY, int maxX, int maxY, int color) { Frame.fill(); }
    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) { Frame.fill(); }
    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) { Frame.fill(); }
    public void fillGradient(int minX, int minY, int maxX, int maxY, int z, int colorFrom, int colorTo) { Frame.fill(); }
    public void hLine(int minX, int maxX, int y, int color) { Frame.fill(); }
    public void vLine(int x, int minY, int maxY, int color) { Frame.fill(); }
    public void renderOutline(int x, int y, int width, int height, int color) { for (int i = 0; i < 4; i++) Frame.fill(); }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        Vector3f at = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        Frame.text(text, at.x, at.y);
        return x + font.width(text) + (shadow ? 1 : 0);
    }
    public int drawString(Font font, String text, float x, float y, int color, boolean shadow) { return drawString(font, text, (int) x, (int) y, color, shadow); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text.getString(), x, y, color, shadow); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        StringBuilder plain = new StringBuilder();
        text.accept((index, style, codePoint) -> { plain.appendCodePoint(codePoint); return true; });
        return drawString(font, plain.toString(), x, y, color, shadow);
    }
    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean shadow) { return drawString(font, text, (int) x, (int) y, color, shadow); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }
    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }
    /**
     * Unlike drawString, this records no text in Frame, whereas Minecraft draws each wrapped line.
     */
    public void drawWordWrap(Font font, Component text, int x, int y, int lineWidth, int color) {}

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) { Frame.blit(); }
    public void blit(ResourceLocation texture, int x, int y, int blitOffset, float u, float v, int width, int height, int textureWidth, int textureHeight) { Frame.blit(); }
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) { Frame.blit(); }
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) { Frame.blit(); }
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) { Frame.blit(); }

    /**
     * Items and tooltips neither draw nor count in Frame.
     */
    public void renderItem(ItemStack stack, int x, int y) {}
    public void renderFakeItem(ItemStack stack, int x, int y) {}
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {}
    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {}
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {}
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {}
}
