/*
 * Stand-in for Brigadier's CommandDispatcher (GameCraft stubs/brigadier): holds the command tree,
 * runs a command line for a source and lists completions for a partial line.
 *
 * Parsing: a line is split at single spaces; at each node the children the source may use
 * (requires) are tried, literals first; when a literal matches its word, argument siblings are not
 * tried. Word and integer arguments take one word, greedy strings the rest of the line. The line
 * must end on a node with a command. A redirected node continues into its target's children and,
 * with no command of its own, runs the target's: an alias is
 * {@code register(LiteralArgumentBuilder.literal("gc").redirect(gamecraftNode))}.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, null, null);

    private record Match<S>(Command<S> command, Map<String, Object> arguments) { }

    public CommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        return register(command.build());
    }

    public LiteralCommandNode<S> register(LiteralCommandNode<S> node) {
        root.addChild(node);
        return node;
    }

    /** Parses the line (no leading slash) and runs the command it ends on; returns that command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Match<S> match = parse(root, input, 0, source, new HashMap<>());
        return match.command().run(new CommandContext<>(source, input, match.arguments()));
    }

    private Match<S> parse(CommandNode<S> node, String input, int start, S source, Map<String, Object> args)
            throws CommandSyntaxException {
        CommandSyntaxException best = null;
        boolean literalMatched = false;
        for (CommandNode<S> child : node.nextNodes()) {
            if (!child.canUse(source) || (literalMatched && !(child instanceof LiteralCommandNode))) continue;
            StringReader reader = new StringReader(input, start);
            try {
                Object value = child.parse(reader);
                literalMatched |= child instanceof LiteralCommandNode;
                Map<String, Object> next = args;
                if (value != null) {
                    next = new HashMap<>(args);
                    next.put(child.getName(), value);
                }
                if (!reader.canRead()) {
                    Command<S> command = child.resolveCommand();
                    if (command == null) throw new CommandSyntaxException("Unknown or incomplete command", input, reader.getCursor());
                    return new Match<>(command, next);
                }
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, reader.getCursor());
                }
                return parse(child, input, reader.getCursor() + 1, source, next);
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) best = e;
            }
        }
        throw best != null ? best : new CommandSyntaxException("Incorrect argument for command", input, start);
    }

    /**
     * Completions for the last (partial) word of the line, from the literals and argument
     * suggestion providers the source may use; e.g. "gc pl" gives "play".
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        List<Suggestion> out = new ArrayList<>();
        complete(root, input, 0, source, new HashMap<>(), out);
        return CompletableFuture.completedFuture(new Suggestions(out));
    }

    private void complete(CommandNode<S> node, String input, int start, S source, Map<String, Object> args, List<Suggestion> out) {
        for (CommandNode<S> child : node.nextNodes()) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(input, start);
            Object value;
            boolean parsed;
            try {
                value = child.parse(reader);
                parsed = true;
            } catch (CommandSyntaxException e) {
                value = null;
                parsed = false;
            }
            if (parsed && reader.canRead()) {
                if (reader.peek() != ' ') continue;
                Map<String, Object> next = new HashMap<>(args);
                if (value != null) next.put(child.getName(), value);
                complete(child, input, reader.getCursor() + 1, source, next, out);
                continue;
            }
            if (!parsed && input.indexOf(' ', start) >= 0) continue;
            SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
                    builder.suggest(literal.getLiteral());
                }
                out.addAll(builder.build().getList());
            } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                try {
                    out.addAll(argument.getCustomSuggestions()
                            .getSuggestions(new CommandContext<>(source, input, args), builder).join().getList());
                } catch (CommandSyntaxException | RuntimeException ignored) {
                    // A provider that fails offers nothing.
                }
            }
        }
    }
}
