/*
 * Stand-in for a LuckPerms user (an online player): its primary group, and its permission nodes
 * (its own, then its primary group's). A node holds only in the contexts it names, matched against
 * the player's current contexts from the context manager.
 */
package net.luckperms.api.model.user;

import java.util.List;
import java.util.Map;

import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.util.Tristate;

public final class User {
    /** A node as written in the stand-in's config: "[-]permission [key=value,...]" ("-" denies). */
    public record Node(String permission, boolean value, Map<String, String> context) {
        public static Node parse(String line) {
            String[] parts = line.trim().split("\\s+", 2);
            boolean deny = parts[0].startsWith("-");
            Map<String, String> context = new java.util.LinkedHashMap<>();
            if (parts.length > 1) {
                for (String kv : parts[1].replaceAll("[\\[\\]]", "").split(",")) {
                    String[] p = kv.trim().split("=", 2);
                    if (p.length == 2) context.put(p[0], p[1]);
                }
            }
            return new Node(deny ? parts[0].substring(1) : parts[0], !deny, context);
        }
    }

    private final Object player;
    private final String primaryGroup;
    private final List<Node> nodes;
    private final ContextManager contexts;

    public User(Object player, String primaryGroup, List<Node> nodes, ContextManager contexts) {
        this.player = player;
        this.primaryGroup = primaryGroup;
        this.nodes = nodes;
        this.contexts = contexts;
    }

    public String getPrimaryGroup() { return primaryGroup; }

    public CachedDataManager getCachedData() { return () -> this::check; }

    private Tristate check(String permission) {
        List<Map.Entry<String, String>> now = contexts.contexts(player);
        for (Node n : nodes) {
            if (n.permission().equalsIgnoreCase(permission) && now.containsAll(n.context().entrySet())) {
                return n.value() ? Tristate.TRUE : Tristate.FALSE;
            }
        }
        return Tristate.UNDEFINED;
    }
}
