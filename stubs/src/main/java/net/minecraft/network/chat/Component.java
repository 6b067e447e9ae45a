// Stand-in for Minecraft's Component (net.minecraft.network.chat): chat text that keeps its text, style and parts.
// literal keeps the text; translatable keeps key and args, and getString() gives the loaded language's text for the key
// (net.minecraft.locale.Language: the class path's assets/<ns>/lang/en_us.json) with its arguments, or else the key.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

import java.util.List;

public interface Component extends com.mojang.brigadier.Message {
    Style getStyle();
    List<Component> getSiblings();
    /** This part's own text, without the siblings. */
    String getContentsString();
    MutableComponent plainCopy();

    default String getString() {
        StringBuilder sb = new StringBuilder(getContentsString());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }
    default MutableComponent copy() {
        MutableComponent m = plainCopy();
        m.setStyle(getStyle());
        for (Component c : getSiblings()) m.append(c.copy());
        return m;
    }
    default FormattedCharSequence getVisualOrderText() { return visualOrder(Style.EMPTY); }
    default FormattedCharSequence visualOrder(Style parent) {
        Style own = getStyle().applyTo(parent);
        List<FormattedCharSequence> parts = new java.util.ArrayList<>();
        parts.add(FormattedCharSequence.forward(getContentsString(), own));
        for (Component c : getSiblings()) parts.add(c.visualOrder(own));
        return FormattedCharSequence.composite(parts);
    }

    static MutableComponent literal(String text) { return MutableComponent.ofLiteral(text); }
    static MutableComponent translatable(String key) { return MutableComponent.ofTranslatable(key, null, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.ofTranslatable(key, null, args); }
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return MutableComponent.ofTranslatable(key, fallback, args); }
    static MutableComponent empty() { return MutableComponent.ofLiteral(""); }
    static Component nullToEmpty(String text) { return text == null ? empty() : literal(text); }
}
