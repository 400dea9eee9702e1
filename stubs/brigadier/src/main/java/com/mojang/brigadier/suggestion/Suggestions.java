/*
 * Stand-in for Brigadier's Suggestions (GameCraft stubs/brigadier): the completions for a partial
 * line, sorted and without repeats.
 */
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public final class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        List<Suggestion> sorted = new ArrayList<>(new LinkedHashSet<>(list));
        sorted.sort(Comparator.comparing((Suggestion s) -> s.text().toLowerCase()).thenComparingInt(Suggestion::start));
        this.list = List.copyOf(sorted);
    }

    public List<Suggestion> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }
}
