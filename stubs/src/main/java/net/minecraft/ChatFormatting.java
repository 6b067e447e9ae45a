// Stand-in for Minecraft's ChatFormatting (net.minecraft): the chat colours and formats with their codes and RGB.
package net.minecraft;

public enum ChatFormatting {
    BLACK("BLACK", '0', 0x000000), DARK_BLUE("DARK_BLUE", '1', 0x0000AA), DARK_GREEN("DARK_GREEN", '2', 0x00AA00),
    DARK_AQUA("DARK_AQUA", '3', 0x00AAAA), DARK_RED("DARK_RED", '4', 0xAA0000), DARK_PURPLE("DARK_PURPLE", '5', 0xAA00AA),
    GOLD("GOLD", '6', 0xFFAA00), GRAY("GRAY", '7', 0xAAAAAA), DARK_GRAY("DARK_GRAY", '8', 0x555555),
    BLUE("BLUE", '9', 0x5555FF), GREEN("GREEN", 'a', 0x55FF55), AQUA("AQUA", 'b', 0x55FFFF), RED("RED", 'c', 0xFF5555),
    LIGHT_PURPLE("LIGHT_PURPLE", 'd', 0xFF55FF), YELLOW("YELLOW", 'e', 0xFFFF55), WHITE("WHITE", 'f', 0xFFFFFF),
    OBFUSCATED("OBFUSCATED", 'k', true), BOLD("BOLD", 'l', true), STRIKETHROUGH("STRIKETHROUGH", 'm', true),
    UNDERLINE("UNDERLINE", 'n', true), ITALIC("ITALIC", 'o', true), RESET("RESET", 'r', -1);

    public static final char PREFIX_CODE = '\u00a7';
    private final String name;
    private final char code;
    private final boolean isFormat;
    private final Integer color;

    ChatFormatting(String name, char code, int color) { this(name, code, false, color < 0 ? null : color); }
    ChatFormatting(String name, char code, boolean isFormat) { this(name, code, isFormat, null); }
    ChatFormatting(String name, char code, boolean isFormat, Integer color) { this.name = name; this.code = code; this.isFormat = isFormat; this.color = color; }

    public char getChar() { return code; }
    public boolean isFormat() { return isFormat; }
    public boolean isColor() { return !isFormat && this != RESET; }
    public Integer getColor() { return color; }
    public String getName() { return name.toLowerCase(java.util.Locale.ROOT); }
    @Override public String toString() { return "" + PREFIX_CODE + code; }

    public static String stripFormatting(String s) { return s == null ? null : s.replaceAll("(?i)\u00a7[0-9A-FK-OR]", ""); }
    /**
     * Here the lower-cased name must equal getName exactly, so "darkred" or "Dark Red" give null
     * in this stub, while Minecraft removes every character other than a to z before its lookup
     * and finds DARK_RED for both.
     */
    public static ChatFormatting getByName(String name) {
        if (name == null) return null;
        for (ChatFormatting f : values()) if (f.getName().equals(name.toLowerCase(java.util.Locale.ROOT))) return f;
        return null;
    }
    public static ChatFormatting getByCode(char c) {
        char l = Character.toLowerCase(c);
        for (ChatFormatting f : values()) if (f.code == l) return f;
        return null;
    }
}
