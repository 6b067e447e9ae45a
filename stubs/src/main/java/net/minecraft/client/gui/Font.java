// Stand-in for Minecraft's Font (net.minecraft.client.gui): fixed-width text metrics (6 px a character, 9 px a line); draws nothing.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

import java.util.ArrayList;
import java.util.List;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH; }
    public int width(Component text) { return text == null ? 0 : width(text.getString()); }
    public int width(FormattedCharSequence text) {
        int[] count = {0};
        if (text != null) text.accept((index, style, codePoint) -> { count[0]++; return true; });
        return count[0] * CHAR_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    /**
     * Wraps at spaces by character count, so a word longer than the line stays whole on its own
     * line, where Minecraft's splitter breaks it by glyph width.
     */
    public List<String> splitLines(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        int chars = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && line.length() + 1 + word.length() > chars) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * Each line is rebuilt as a plain literal, dropping the text's styles, which Minecraft keeps.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : splitLines(text.getString(), maxWidth)) out.add(Component.literal(line).getVisualOrderText());
        return out;
    }

    public int wordWrapHeight(String text, int maxWidth) { return splitLines(text, maxWidth).size() * lineHeight; }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffer,
                           DisplayMode mode, int backgroundColor, int packedLight) { return (int) x + width(text); }
    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffer,
                           DisplayMode mode, int backgroundColor, int packedLight) { return (int) x + width(text); }
    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffer,
                           DisplayMode mode, int backgroundColor, int packedLight) { return (int) x + width(text); }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
