/*
 * Stand-in for LuckPerms' context calculator: gives the contexts (key=value) a target is in now,
 * and every value it can ever give.
 */
package net.luckperms.api.context;

public interface ContextCalculator<T> {
    void calculate(T target, ContextConsumer consumer);

    ImmutableContextSet estimatePotentialContexts();
}
