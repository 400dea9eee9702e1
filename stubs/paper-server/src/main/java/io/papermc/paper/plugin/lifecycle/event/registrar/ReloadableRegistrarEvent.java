/*
 * Stand-in for Paper's registrar event: carries the registrar (for COMMANDS, the Commands registry).
 */
package io.papermc.paper.plugin.lifecycle.event.registrar;

public record ReloadableRegistrarEvent<R>(R registrar) {
}
