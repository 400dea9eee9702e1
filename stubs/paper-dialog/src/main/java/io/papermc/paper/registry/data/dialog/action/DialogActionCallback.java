/*
 * Stand-in for Paper's DialogActionCallback (GameCraft stubs/paper-dialog): code run when a
 * custom-click button is clicked, with the input values and the clicking audience.
 */
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.audience.Audience;

@FunctionalInterface
public interface DialogActionCallback {
    void accept(DialogResponseView response, Audience audience);
}
