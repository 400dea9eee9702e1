/*
 * Stand-in for Brigadier's Command (GameCraft stubs/brigadier): the code run when a command line
 * ends at a node; SINGLE_SUCCESS is the result the callers return.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    int SINGLE_SUCCESS = 1;

    int run(CommandContext<S> context) throws CommandSyntaxException;
}
