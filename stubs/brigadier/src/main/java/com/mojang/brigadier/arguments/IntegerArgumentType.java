/*
 * Stand-in for Brigadier's IntegerArgumentType (GameCraft stubs/brigadier): a whole number within
 * [min, max].
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min;
    private final int max;

    private IntegerArgumentType(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Reads the whole word, so "5x" fails as an invalid integer; Brigadier's reader stops at
        // the first character that cannot be part of a number.
        String word = reader.readWord();
        int value;
        try {
            value = Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException(word.isEmpty() ? "Expected integer" : "Invalid integer '" + word + "'", reader.getString(), start);
        }
        if (value < min) throw new CommandSyntaxException("Integer must not be less than " + min + ", found " + value, reader.getString(), start);
        if (value > max) throw new CommandSyntaxException("Integer must not be more than " + max + ", found " + value, reader.getString(), start);
        return value;
    }
}
