/*
 * Stand-in for Paper's DialogResponseView (GameCraft stubs/paper-dialog): the input values sent
 * with a button click, by input key; null when there is no such input of that kind. Text and
 * single-option inputs give text, toggles booleans, number ranges floats.
 */
package io.papermc.paper.dialog;

public interface DialogResponseView {
    String getText(String key);

    Boolean getBoolean(String key);

    Float getFloat(String key);
}
