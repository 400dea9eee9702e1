/*
 * Stand-in for Brigadier's LiteralCommandNode (GameCraft stubs/brigadier): a node matched by one
 * fixed word.
 */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        super(command, requirement, redirect);
        this.literal = literal;
    }

    public String getLiteral() { return literal; }

    @Override
    public String getName() { return literal; }

    /**
     * Brigadier's parse also takes a context builder and returns nothing; here a match returns
     * null.
     */
    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.readWord().equals(literal)) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), start);
        }
        return null;
    }
}
