// Stand-in for Minecraft's FormattedCharSequence (net.minecraft.util): a styled text handed out code point by code point.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

import java.util.List;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        // Lone surrogates pass through unchanged here; the game replaces them with U+FFFD.
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> { for (FormattedCharSequence p : parts) if (!p.accept(sink)) return false; return true; };
    }
}
