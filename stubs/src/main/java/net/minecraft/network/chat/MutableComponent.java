// Stand-in for Minecraft's MutableComponent (net.minecraft.network.chat): a literal or translatable text part with a
// style and appended siblings.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import java.util.*;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String literal;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String literal, String key, String fallback, Object[] args) {
        this.literal = literal; this.key = key; this.fallback = fallback; this.args = args;
    }
    static MutableComponent ofLiteral(String text) { return new MutableComponent(String.valueOf(text), null, null, null); }
    static MutableComponent ofTranslatable(String key, String fallback, Object[] args) {
        return new MutableComponent(null, key, fallback, args == null ? new Object[0] : args);
    }

    /**
     * The real class has no such accessors; its key and arguments sit in its contents.
     */
    public boolean isTranslatable() { return key != null; }
    /** The translation key, or null for a literal. */
    public String getKey() { return key; }
    public Object[] getArgs() { return args == null ? new Object[0] : args.clone(); }

    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public MutableComponent plainCopy() { return new MutableComponent(literal, key, fallback, args); }

    /** A translatable part's text: the language's text for the key (else the fallback, else the key) with its arguments. */
    @Override public String getContentsString() {
        if (key == null) return literal;
        return format(fallback == null ? Language.getInstance().getOrDefault(key) : Language.getInstance().getOrDefault(key, fallback));
    }

    private static String argString(Object a) { return a instanceof Component c ? c.getString() : String.valueOf(a); }

    /** %s takes the next argument, %n$s the n-th, %% is a percent sign; any other form, or a missing argument, leaves the text unformatted. */
    private String format(String pattern) {
        StringBuilder sb = new StringBuilder();
        Matcher m = FORMAT.matcher(pattern);
        int next = 0, last = 0;
        while (m.find()) {
            sb.append(pattern, last, m.start());
            last = m.end();
            if (m.group(2).equals("%") && m.group(1) == null) { sb.append('%'); continue; }
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (!m.group(2).equals("s") || i < 0 || i >= args.length) return pattern;
            sb.append(argString(args[i]));
        }
        return sb.append(pattern.substring(last)).toString();
    }

    public MutableComponent setStyle(Style s) { this.style = s; return this; }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent append(String s) { return append(Component.literal(s)); }
    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }
    public MutableComponent withStyle(Style s) { return setStyle(s.applyTo(style)); }
    public MutableComponent withStyle(ChatFormatting... fs) { return setStyle(style.applyFormats(fs)); }
    public MutableComponent withStyle(ChatFormatting f) { return setStyle(style.applyFormat(f)); }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    /**
     * Fallback is left out of equality here, while the real translatable contents compare it too.
     */
    @Override public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && Objects.equals(literal, m.literal) && Objects.equals(key, m.key)
                && Arrays.equals(args, m.args) && style.equals(m.style) && siblings.equals(m.siblings);
    }
    @Override public int hashCode() { return Objects.hash(literal, key, Arrays.hashCode(args), style, siblings); }
    /**
     * Gives the plain text, whereas the real toString shows contents, style and siblings.
     */
    @Override public String toString() { return getString(); }
}
