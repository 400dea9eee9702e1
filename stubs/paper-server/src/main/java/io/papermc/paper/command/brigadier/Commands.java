/*
 * Stand-in for Paper's command registrar: builder shortcuts for nodes whose source is a
 * CommandSourceStack, and register(), which adds a plugin's command to the server's dispatcher
 * with each alias as a redirect to it (an alias that is already taken is skipped).
 */
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher;

    public Commands(CommandDispatcher<CommandSourceStack> dispatcher) { this.dispatcher = dispatcher; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) { return LiteralArgumentBuilder.literal(literal); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases) {
        Set<String> labels = new LinkedHashSet<>();
        if (dispatcher.getRoot().getChild(node.getLiteral()) != null) return labels;
        dispatcher.register(node);
        labels.add(node.getLiteral());
        for (String alias : aliases) {
            if (dispatcher.getRoot().getChild(alias) != null) continue;
            dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal(alias).requires(node.getRequirement()).redirect(node));
            labels.add(alias);
        }
        return labels;
    }
}
