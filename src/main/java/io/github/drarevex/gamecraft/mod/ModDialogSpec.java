/*
 * Immutable data model for server-driven dialogs, closed to three shapes: a button grid with an
 * exit action, a yes/no confirmation, and a single-button notice. Each shape carries a title, body
 * lines and a list of input widgets. The widgets are themselves sealed to single choice, number
 * range, toggle and text field. A button combines a label, tooltip, width and one command string
 * whose meaning depends on the isTemplate and isUrl flags.
 */
package io.github.drarevex.gamecraft.mod;

import java.util.List;

/**
 * Dialog specification rendered by the platform's server-driven dialog screen.
 */
public sealed interface ModDialogSpec
        permits ModDialogSpec.MultiAction, ModDialogSpec.Confirmation, ModDialogSpec.Notice {

    String titleMini();

    List<String> bodyMini();

    List<InputSpec> inputs();

    /** A dialog button: a command, a command template, or a URL. */
    record ButtonSpec(String labelMini, String tooltipMini, int width,
                      String command, boolean isTemplate, boolean isUrl) {

        /**
         * Five-argument form for callers without URL buttons; isUrl is always false here.
         */
        public ButtonSpec(String labelMini, String tooltipMini, int width,
                          String command, boolean isTemplate) {
            this(labelMini, tooltipMini, width, command, isTemplate, false);
        }

        public static ButtonSpec runCommand(String label, String tooltip, int width, String command) {
            return new ButtonSpec(label, tooltip, width, command, false, false);
        }

        /**
         * Same as runCommand but with isTemplate set; it is the only factory that sets that flag.
         */
        public static ButtonSpec commandTemplate(String label, String tooltip, int width, String template) {
            return new ButtonSpec(label, tooltip, width, template, true, false);
        }

        /**
         * Puts the URL in the command field and sets isUrl, leaving isTemplate false.
         */
        public static ButtonSpec openUrl(String label, String tooltip, int width, String url) {
            return new ButtonSpec(label, tooltip, width, url, false, true);
        }

        public static ButtonSpec close(String label, int width) {
            // A close button carries an empty tooltip and an empty command, with both flags
            // cleared.
            return new ButtonSpec(label, "", width, "", false, false);
        }
    }

    /** One input widget part of a dialog. */
    sealed interface InputSpec permits SingleOption, NumberRange, BoolToggle, TextInput {
        String key();

        String labelMini();
    }

    /**
     * One choice inside a SingleOption; initial marks its starting state.
     */
    record OptionEntry(String id, String displayMini, boolean initial) {
    }

    record SingleOption(String key, String labelMini, int width, List<OptionEntry> entries)
            implements InputSpec {
    }

    record NumberRange(String key, String labelMini, int width,
                       float min, float max, float step, float initial)
            implements InputSpec {
    }

    record BoolToggle(String key, String labelMini, boolean initial,
                      String onTrue, String onFalse)
            implements InputSpec {
    }

    record TextInput(String key, String labelMini, int width, String initial)
            implements InputSpec {
    }

    /** multiAction dialog: columns x buttons grid plus an exit action. */
    record MultiAction(String titleMini, List<String> bodyMini, List<InputSpec> inputs,
                       List<ButtonSpec> actions, ButtonSpec exitAction, int columns)
            implements ModDialogSpec {
    }

    /** confirmation dialog: a yes and a no button. */
    record Confirmation(String titleMini, List<String> bodyMini, List<InputSpec> inputs,
                        ButtonSpec yesButton, ButtonSpec noButton)
            implements ModDialogSpec {
    }

    /** notice dialog: a single acknowledge button. */
    record Notice(String titleMini, List<String> bodyMini, List<InputSpec> inputs,
                  ButtonSpec actionButton)
            implements ModDialogSpec {
    }
}
