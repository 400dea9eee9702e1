/*
 * Builds a Paper dialog from a MenuDefinition and shows it on the scheduler task that
 * `runForEntity` runs for the player. Options with the ids "status" or "board", or with an id
 * starting with "info:", become plain text lines in the body. Every other option becomes a button
 * whose click passes its id to the caller's consumer. All click callbacks share one static options
 * object that allows one use within five minutes.
 */
package io.github.drarevex.gamecraft.paper.menu;

import io.github.drarevex.gamecraft.api.GameScheduler;
import io.github.drarevex.gamecraft.api.MenuDefinition;
import io.github.drarevex.gamecraft.api.MenuOption;
import io.github.drarevex.gamecraft.api.MenuService;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class DialogMenuService implements MenuService {
    /**
     * One shared parser turns every title, description line and tooltip from MiniMessage markup
     * into components.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    /** Auto expiry so stale dialog buttons cannot be clicked indefinitely. */
    private static final ClickCallback.Options SINGLE_USE = ClickCallback.Options.builder()
            .uses(1)
            .lifetime(Duration.ofMinutes(5))
            .build();

    private final GameScheduler scheduler;

    public DialogMenuService(GameScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void open(UUID playerId, MenuDefinition menu, Consumer<String> selectedOption) {
        // The player is looked up inside the scheduled task, so a player who has gone offline by
        // the time it runs is skipped and sees nothing; the second runnable passed is empty.
        scheduler.runForEntity(playerId, () -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !player.isOnline()) return;

            List<DialogBody> bodies = new ArrayList<>();
            List<ActionButton> buttons = new ArrayList<>();
            for (MenuOption option : menu.options()) {
                // These ids are display-only: the title and then each description line are added
                // as separate plain-message bodies, in option order, and no button is made for
                // them.
                if (option.id().equals("status") || option.id().equals("board") || option.id().startsWith("info:")) {
                    bodies.add(DialogBody.plainMessage(MINI.deserialize(option.title())));
                    for (String line : option.description()) {
                        bodies.add(DialogBody.plainMessage(MINI.deserialize(line)));
                    }
                    continue;
                }
                Component label = MINI.deserialize(option.title());
                Component tooltip = joinDescription(option.description());

                // The lambda captures this option's id, so a click hands exactly that id to
                // selectedOption; under SINGLE_USE a second click, or one after five minutes, does
                // not run it.
                ActionButton.Builder buttonBuilder = ActionButton.builder(label)
                        .width(200)
                        .action(DialogAction.customClick(
                                (response, audience) -> selectedOption.accept(option.id()),
                                SINGLE_USE
                        ));
                // joinDescription returns null for a null or empty description, and such buttons
                // get no tooltip.
                if (tooltip != null) {
                    buttonBuilder.tooltip(tooltip);
                }
                buttons.add(buttonBuilder.build());
            }

            // Escape may close the dialog, the game is not paused, and CLOSE shuts the dialog
            // after any button action.
            DialogBase.Builder baseBuilder = DialogBase.builder(MINI.deserialize(menu.title()))
                    .canCloseWithEscape(true)
                    .pause(false)
                    .afterAction(DialogBase.DialogAfterAction.CLOSE);
            // The body is set only when at least one display-only option was found.
            if (!bodies.isEmpty()) {
                baseBuilder.body(bodies);
            }

            final Dialog dialog;
            // With only display options there is nothing to choose, so a notice dialog with a
            // single action-less Close button is used.
            if (buttons.isEmpty()) {
                ActionButton close = ActionButton.builder(Component.text("Close", NamedTextColor.GRAY))
                        .width(120)
                        .build();
                dialog = Dialog.create(factory -> factory.empty()
                        .base(baseBuilder.build())
                        .type(DialogType.notice(close)));
            } else {
                ActionButton exit = ActionButton.builder(Component.text("Close", NamedTextColor.GRAY))
                        .width(120)
                        .build();
                // A two-column layout is used from six buttons upward; for example, 6 buttons give
                // 2 columns and 5 buttons give 1.
                int columns = buttons.size() >= 6 ? 2 : 1;
                dialog = Dialog.create(factory -> factory.empty()
                        .base(baseBuilder.build())
                        .type(DialogType.multiAction(buttons).columns(columns).exitAction(exit).build()));
            }
            player.showDialog(dialog);
        }, () -> { });
    }

    /**
     * Shows an already built dialog, with the same scheduling and online check as open.
     */
    public void show(UUID playerId, Dialog dialog) {
        scheduler.runForEntity(playerId, () -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !player.isOnline()) return;
            player.showDialog(dialog);
        }, () -> { });
    }

    /**
     * Lets other code attach click actions with the same one-use, five-minute limit as the menu
     * buttons.
     */
    public static ClickCallback.Options singleUseOptions() {
        return SINGLE_USE;
    }

    /**
     * Each line is parsed and the lines are separated by newlines, so ["a", "b"] becomes a,
     * newline, b; null or empty input yields null.
     */
    private static Component joinDescription(List<String> lines) {
        if (lines == null || lines.isEmpty()) return null;
        Component result = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) result = result.append(Component.newline());
            result = result.append(MINI.deserialize(lines.get(i)));
        }
        return result;
    }
}
