// Stand-in for Brigadier's Suggestions (com.mojang.brigadier.suggestion): the completions for one span.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.*;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());
    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) { this.range = range; this.suggestions = suggestions; }

    public StringRange getRange() { return range; }
    public List<Suggestion> getList() { return suggestions; }
    public boolean isEmpty() { return suggestions.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    public static Suggestions merge(String command, Collection<Suggestions> input) {
        if (input.isEmpty()) return EMPTY;
        if (input.size() == 1) return input.iterator().next();
        Set<Suggestion> texts = new LinkedHashSet<>();
        for (Suggestions s : input) texts.addAll(s.getList());
        return create(command, texts);
    }

    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) return EMPTY;
        int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
        for (Suggestion s : suggestions) { start = Math.min(s.getRange().getStart(), start); end = Math.max(s.getRange().getEnd(), end); }
        StringRange range = new StringRange(start, end);
        Set<Suggestion> texts = new LinkedHashSet<>();
        for (Suggestion s : suggestions) {
            String text = command.substring(range.getStart(), s.getRange().getStart()) + s.getText() + command.substring(s.getRange().getEnd(), range.getEnd());
            // A new plain Suggestion is made even when its range already equals the merged one. As
            // a result, integer suggestions lose their type and sort as text. Brigadier keeps such
            // a suggestion as it is and orders integers by value.
            texts.add(new Suggestion(range, text, s.getTooltip()));
        }
        List<Suggestion> sorted = new ArrayList<>(texts);
        sorted.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(range, sorted);
    }
    @Override public String toString() { return "Suggestions{range=" + range + ", suggestions=" + suggestions + "}"; }
}
