/*
 * Stand-in for LuckPerms' context consumer: takes one context a calculator gives.
 */
package net.luckperms.api.context;

public interface ContextConsumer {
    void accept(String key, String value);
}
