/*
 * Stand-in for Brigadier's CommandNode (GameCraft stubs/brigadier): one node of a command tree,
 * with its children, the requirement a source must meet to see it, the command it runs when a
 * line ends on it, and an optional redirect whose children (and command, when it has none) it uses.
 */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final CommandNode<S> redirect;

    protected CommandNode(Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        this.command = command;
        this.requirement = requirement == null ? source -> true : requirement;
        this.redirect = redirect;
    }

    public abstract String getName();

    /**
     * Reads this node's token at the reader's cursor: the argument value, or null for a literal
     * that matched. Throws when the token does not fit.
     */
    public abstract Object parse(StringReader reader) throws CommandSyntaxException;

    public Command<S> getCommand() { return command; }
    public Predicate<S> getRequirement() { return requirement; }
    public CommandNode<S> getRedirect() { return redirect; }
    public boolean canUse(S source) { return requirement.test(source); }
    public CommandNode<S> getChild(String name) { return children.get(name); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    /** Adds a child; a second child of the same name replaces the first. */
    public void addChild(CommandNode<S> node) {
        children.put(node.getName(), node);
    }

    /** The command run when a line ends here: this node's, else its redirect target's. */
    public Command<S> resolveCommand() {
        return command != null || redirect == null ? command : redirect.resolveCommand();
    }

    /** The children a line continues into, literals before arguments: the redirect target's when redirected. */
    public List<CommandNode<S>> nextNodes() {
        if (redirect != null) return redirect.nextNodes();
        List<CommandNode<S>> ordered = new ArrayList<>();
        for (CommandNode<S> child : children.values()) if (child instanceof LiteralCommandNode) ordered.add(child);
        for (CommandNode<S> child : children.values()) if (!(child instanceof LiteralCommandNode)) ordered.add(child);
        return ordered;
    }
}
