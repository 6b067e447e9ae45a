// Stand-in for Brigadier's IntegerSuggestion (com.mojang.brigadier.suggestion): a numeric completion.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

/**
 * Two of these compare by text here, so 10 sorts before 9, whereas Brigadier compares them by
 * value.
 */
public class IntegerSuggestion extends Suggestion {
    private final int value;
    public IntegerSuggestion(StringRange range, int value, Message tooltip) { super(range, Integer.toString(value), tooltip); this.value = value; }
    public int getValue() { return value; }
}
