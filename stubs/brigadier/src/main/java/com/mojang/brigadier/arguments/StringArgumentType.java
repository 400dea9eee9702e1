/*
 * Stand-in for Brigadier's StringArgumentType (GameCraft stubs/brigadier): word() takes the text up
 * to the next space, greedyString() takes the rest of the line.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() { return new StringArgumentType(false); }
    public static StringArgumentType greedyString() { return new StringArgumentType(true); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Unlike Brigadier, empty text throws here, and word() ends only at spaces, not at
        // characters outside letters, digits and _-.+.
        String value = greedy ? reader.readRest() : reader.readWord();
        if (value.isEmpty()) throw new CommandSyntaxException("Expected string", reader.getString(), start);
        return value;
    }
}
