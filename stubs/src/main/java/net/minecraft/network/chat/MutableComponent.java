// Stand-in for Minecraft's MutableComponent (net.minecraft.network.chat): a literal or translatable text part with a
// style and appended siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.ChatFormatting;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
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

    public boolean isTranslatable() { return key != null; }
    /** The translation key, or null for a literal. */
    public String getKey() { return key; }
    public Object[] getArgs() { return args == null ? new Object[0] : args.clone(); }

    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public MutableComponent plainCopy() { return new MutableComponent(literal, key, fallback, args); }

    @Override public String getContentsString() {
        if (key == null) return literal;
        String pattern = Lang.get(key);
        if (pattern == null) pattern = fallback;
        if (pattern == null) {
            if (args.length == 0) return key;
            StringJoiner j = new StringJoiner(", ", key + " [", "]");
            for (Object a : args) j.add(argString(a));
            return j.toString();
        }
        return format(pattern);
    }

    private static String argString(Object a) { return a instanceof Component c ? c.getString() : String.valueOf(a); }

    private String format(String pattern) {
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { sb.append(c); continue; }
            char d = pattern.charAt(i + 1);
            if (d == '%') { sb.append('%'); i++; continue; }
            if (d == 's') { sb.append(next < args.length ? argString(args[next]) : ""); next++; i++; continue; }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            if (j > i + 1 && j + 2 < pattern.length() + 1 && pattern.startsWith("$s", j)) {
                int n = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                sb.append(n >= 0 && n < args.length ? argString(args[n]) : "");
                i = j + 1;
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public MutableComponent setStyle(Style s) { this.style = s; return this; }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent append(String s) { return append(Component.literal(s)); }
    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }
    public MutableComponent withStyle(Style s) { return setStyle(s.applyTo(style)); }
    public MutableComponent withStyle(ChatFormatting... fs) { return setStyle(style.applyFormats(fs)); }
    public MutableComponent withStyle(ChatFormatting f) { return setStyle(style.applyFormat(f)); }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && Objects.equals(literal, m.literal) && Objects.equals(key, m.key)
                && Arrays.equals(args, m.args) && style.equals(m.style) && siblings.equals(m.siblings);
    }
    @Override public int hashCode() { return Objects.hash(literal, key, Arrays.hashCode(args), style, siblings); }
    @Override public String toString() { return getString(); }

    /** en_us texts from lang files on the class path, read once. */
    static final class Lang {
        private static Map<String, String> table;
        static synchronized String get(String key) {
            if (table == null) {
                table = new HashMap<>();
                for (String ns : List.of("minecraft", "tensura", "manascore", "tensuramoreskills")) {
                    try (InputStream in = MutableComponent.class.getClassLoader().getResourceAsStream("assets/" + ns + "/lang/en_us.json")) {
                        if (in == null) continue;
                        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        o.entrySet().forEach(e -> { if (e.getValue().isJsonPrimitive()) table.put(e.getKey(), e.getValue().getAsString()); });
                    } catch (Exception ignored) {
                    }
                }
            }
            return table.get(key);
        }
    }
}
