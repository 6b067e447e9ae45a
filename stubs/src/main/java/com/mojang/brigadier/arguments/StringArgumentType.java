// Stand-in for Brigadier's StringArgumentType (com.mojang.brigadier.arguments): one word, a maybe-quoted string, or the rest.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final StringType type;
    private StringArgumentType(StringType type) { this.type = type; }

    public static StringArgumentType word() { return new StringArgumentType(StringType.SINGLE_WORD); }
    public static StringArgumentType string() { return new StringArgumentType(StringType.QUOTABLE_PHRASE); }
    public static StringArgumentType greedyString() { return new StringArgumentType(StringType.GREEDY_PHRASE); }
    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }
    public StringType getType() { return type; }

    @Override public String parse(StringReader reader) throws CommandSyntaxException {
        if (type == StringType.GREEDY_PHRASE) { String text = reader.getRemaining(); reader.setCursor(reader.getTotalLength()); return text; }
        return type == StringType.SINGLE_WORD ? reader.readUnquotedString() : reader.readString();
    }

    public static String escapeIfRequired(String input) {
        for (char c : input.toCharArray()) if (!StringReader.isAllowedInUnquotedString(c)) return escape(input);
        return input;
    }
    private static String escape(String input) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : input.toCharArray()) { if (c == '\\' || c == '"') sb.append('\\'); sb.append(c); }
        return sb.append('"').toString();
    }
    @Override public String toString() { return "string()"; }

    /**
     * These constants carry no example strings and getExamples is not overridden, so this type
     * gives no examples, unlike Brigadier, whose string types each list some.
     */
    public enum StringType { SINGLE_WORD, QUOTABLE_PHRASE, GREEDY_PHRASE }
}
