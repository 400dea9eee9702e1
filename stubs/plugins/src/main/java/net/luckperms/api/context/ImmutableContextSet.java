/*
 * Stand-in for LuckPerms' immutable context set: key=value pairs, made with a builder.
 */
package net.luckperms.api.context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps pairs in the order given; unlike LuckPerms, duplicate pairs stay, and keys and values keep
 * their case.
 */
public final class ImmutableContextSet {
    private final List<Map.Entry<String, String>> pairs;

    private ImmutableContextSet(List<Map.Entry<String, String>> pairs) { this.pairs = List.copyOf(pairs); }

    public static Builder builder() { return new Builder(); }

    public List<Map.Entry<String, String>> toList() { return pairs; }

    public static final class Builder {
        private final List<Map.Entry<String, String>> pairs = new ArrayList<>();

        public Builder add(String key, String value) {
            pairs.add(Map.entry(key, value));
            return this;
        }

        public ImmutableContextSet build() { return new ImmutableContextSet(pairs); }
    }
}
