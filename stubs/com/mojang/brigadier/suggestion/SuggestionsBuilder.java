// Stand-in for Brigadier's SuggestionsBuilder (collects completions for the argument being typed).
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.Message;

public class SuggestionsBuilder {
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder suggest(String text) {
        return suggest(text, null);
    }

    public SuggestionsBuilder suggest(String text, Message tooltip) {
        result.add(new Suggestion(text, tooltip));
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        // Kept in call order with duplicates, unlike Brigadier, which drops repeats and sorts
        // suggestions.
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(result)));
    }
}
