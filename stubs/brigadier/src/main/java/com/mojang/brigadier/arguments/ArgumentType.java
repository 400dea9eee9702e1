/*
 * Stand-in for Brigadier's ArgumentType (GameCraft stubs/brigadier): reads one argument value from
 * the line at the reader's cursor.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
