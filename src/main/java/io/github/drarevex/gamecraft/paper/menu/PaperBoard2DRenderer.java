/*
 * Builds and shows a Paper dialog for one turn of a 2D board game. It passes the session data to
 * Rhea2DBoardEngine.render, then turns the page it returns (MiniMessage strings, styled spans and
 * button specs) into Adventure components and dialog bodies. Clickable spans and buttons become
 * callbacks that act only for the player the dialog was built for. Those callbacks go through
 * executeBoardCommand, which checks the session again on the scheduler before sending a GameAction
 * or running a player command. The exit button tells the board service that the 2D view is closed
 * before it closes the dialog on the player's own scheduler.
 */
package io.github.drarevex.gamecraft.paper.menu;

import io.github.drarevex.gamecraft.api.GameAction;
import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.api.GameSessionState;
import io.github.drarevex.gamecraft.api.MatchTimerConfig;
import io.github.drarevex.gamecraft.api.MenuOption;
import io.github.drarevex.gamecraft.mod.board2d.Rhea2DBoardEngine;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;
import io.github.drarevex.gamecraft.paper.platform.PaperScheduler;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.ShadowColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;

public final class PaperBoard2DRenderer {
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final GameCraftPlugin plugin;
    private final PaperScheduler scheduler;

    public PaperBoard2DRenderer(GameCraftPlugin plugin, PaperScheduler scheduler) {
        this.plugin = plugin;
        this.scheduler = scheduler;
    }

    /**
     * Returns without showing anything unless the player is online and the session is IN_PROGRESS,
     * so a board built for a game that has ended is never displayed.
     */
    public void showBoard(Player player, GameSession session, String title, List<MenuOption> options, String actionType, boolean yourTurn) {
        if (player == null || !player.isOnline() || session == null || session.state() != GameSessionState.IN_PROGRESS) {
            return;
        }
        UUID playerId = player.getUniqueId();
        // True only when a board service exists and it reports the player's client mod as ready;
        // render receives this flag and can vary its output for modded clients.
        boolean modded = plugin.boardService() != null && plugin.boardService().isClientModReady(playerId);
        String playersLine = buildFlaggedMatchLine(session, playerId);
        // Only chess sessions flip the board, and only for the player at seat index 1; every other
        // module and seat keeps the default orientation.
        boolean flipBoard = "chess".equals(session.moduleId()) && session.seatOf(playerId) == 1;
        var page = Rhea2DBoardEngine.render(session.sessionId(), session.moduleId(), title, options, actionType, yourTurn, modded, playersLine, flipBoard);

        List<DialogBody> bodies = new ArrayList<>();
        if (page.headerMini() != null && !page.headerMini().isBlank()) {
            // The header and footer use the canvas width plus 90, but never less than 320: a 200px
            // canvas gives 320, and a 400px canvas gives 490.
            bodies.add(DialogBody.plainMessage(MINI.deserialize(page.headerMini()), Math.max(320, page.canvasWidthPx() + 90)));
        }
        if (!page.boardRows().isEmpty()) {
            // The shadow is cleared on the root, so every row inherits no shadow; a span can also
            // clear its own.
            Component boardBody = Component.empty().shadowColor(ShadowColor.none());
            for (int r = 0; r < page.boardRows().size(); r++) {
                Component line = Component.empty();
                for (var span : page.boardRows().get(r)) {
                    // A negative rgb means the span has no colour of its own, and it falls back to
                    // white.
                    Component part = Component.text(span.text(), span.rgb() >= 0 ? TextColor.color(span.rgb()) : NamedTextColor.WHITE);
                    if (span.fontKey() != null && !span.fontKey().isBlank()) {
                        part = part.font(Key.key(span.fontKey()));
                    }
                    if (span.noShadow()) {
                        part = part.shadowColor(ShadowColor.none());
                    }
                    if (span.hoverMini() != null && !span.hoverMini().isBlank()) {
                        part = part.hoverEvent(HoverEvent.showText(MINI.deserialize(span.hoverMini())));
                    }
                    if (span.clickCommand() != null && !span.clickCommand().isBlank()) {
                        String cmd = span.clickCommand();
                        // The callback captures playerId and this session's id, so a click from
                        // any other audience is ignored and the command is always checked against
                        // this session.
                        part = part.clickEvent(ClickEvent.callback(audience -> {
                            if (audience instanceof Player clicked && clicked.getUniqueId().equals(playerId)) {
                                executeBoardCommand(clicked, session.sessionId(), cmd);
                            }
                        }));
                    }
                    line = line.append(part);
                }
                boardBody = boardBody.append(line);
                // A newline is added only between rows, so the last row has no trailing line
                // break.
                if (r + 1 < page.boardRows().size()) {
                    boardBody = boardBody.append(Component.newline());
                }
            }
            // The board body gets the canvas width plus 24, capped at 1024: a 500px canvas gives
            // 524, and a 1100px canvas gives 1024.
            bodies.add(DialogBody.plainMessage(boardBody, Math.min(1024, page.canvasWidthPx() + 24)));
        }
        if (page.footerMini() != null && !page.footerMini().isBlank()) {
            bodies.add(DialogBody.plainMessage(MINI.deserialize(page.footerMini()), Math.max(320, page.canvasWidthPx() + 90)));
        }

        List<ActionButton> buttons = new ArrayList<>();
        ActionButton exitBtn = null;
        // A button spec with a command becomes a normal action button. One without a command
        // becomes the exit button, and if several specs have no command, the last one wins.
        for (var b : page.actionButtons()) {
            ActionButton.Builder ab = ActionButton.builder(MINI.deserialize(b.labelMini())).width(b.width());
            if (b.tooltipMini() != null && !b.tooltipMini().isBlank()) {
                ab.tooltip(MINI.deserialize(b.tooltipMini()));
            }
            if (b.command() != null && !b.command().isBlank()) {
                String cmd = b.command();
                ab.action(DialogAction.staticAction(ClickEvent.callback(audience -> {
                    if (audience instanceof Player clicked && clicked.getUniqueId().equals(playerId)) {
                        executeBoardCommand(clicked, session.sessionId(), cmd);
                    }
                })));
                buttons.add(ab.build());
            } else {
                ab.action(DialogAction.staticAction(ClickEvent.callback(audience -> {
                    if (audience instanceof Player clicked && clicked.getUniqueId().equals(playerId)) {
                        if (plugin.boardService() != null) {
                            plugin.boardService().mark2DClosed(playerId);
                        }
                        // closeDialog runs on the player's entity scheduler. The retired callback
                        // is empty, so if the player is gone before the task runs, nothing
                        // happens.
                        scheduler.runForEntity(playerId, clicked::closeDialog, () -> {
                        });
                    }
                })));
                exitBtn = ab.build();
            }
        }
        // When the page has no command-less button, a gray "Close" button of width 120 is added,
        // with the same mark-closed-then-close behaviour.
        ActionButton finalExit = exitBtn != null ? exitBtn
                : ActionButton.builder(Component.text("Close", NamedTextColor.GRAY))
                .width(120)
                .action(DialogAction.staticAction(ClickEvent.callback(audience -> {
                    if (audience instanceof Player clicked && clicked.getUniqueId().equals(playerId)) {
                        if (plugin.boardService() != null) {
                            plugin.boardService().mark2DClosed(playerId);
                        }
                        scheduler.runForEntity(playerId, clicked::closeDialog, () -> {
                        });
                    }
                })))
                .build();

        // Escape closes the dialog, the game is not paused, and afterAction NONE leaves the dialog
        // open after a click, so the callbacks alone decide whether it closes.
        DialogBase base = DialogBase.builder(MINI.deserialize(page.titleMini()))
                .canCloseWithEscape(true)
                .pause(false)
                .afterAction(DialogBase.DialogAfterAction.NONE)
                .body(bodies)
                .build();

        Dialog dialog;
        // With no action buttons the dialog is a notice holding only the exit button. Otherwise
        // the column count is the button count clamped to 1–4: two buttons give 2 columns, and six
        // give 4.
        if (buttons.isEmpty()) {
            dialog = Dialog.create(factory -> factory.empty()
                    .base(base)
                    .type(DialogType.notice(finalExit)));
        } else {
            int cols = Math.min(4, Math.max(1, buttons.size()));
            dialog = Dialog.create(factory -> factory.empty()
                    .base(base)
                    .type(DialogType.multiAction(buttons).columns(cols).exitAction(finalExit).build()));
        }
        player.showDialog(dialog);
    }

    /**
     * Handles three command shapes: "/gc _choice", "/gc forfeit" and "/gc mode". Any other string
     * is ignored.
     */
    private void executeBoardCommand(Player player, UUID expectedSessionId, String cmd) {
        UUID playerId = player.getUniqueId();
        if (cmd.startsWith("/gc _choice ")) {
            // The split limit of 3 keeps any spaces in the choice: "<sid> <action> <a b>" gives
            // [sid, action, "a b"]. Input with fewer than three parts is dropped.
            String[] parts = cmd.substring("/gc _choice ".length()).split(" ", 3);
            if (parts.length == 3) {
                // The checks run on the global region: the session id in the command must match
                // the captured id, the session must still be in progress, and the board service
                // must accept the choice before the action is sent.
                scheduler.runGlobal(() -> {
                    try {
                        UUID sid = UUID.fromString(parts[0]);
                        if (!sid.equals(expectedSessionId)) {
                            return;
                        }
                        GameSession active = plugin.services().sessions().getSession(sid).orElse(null);
                        if (active == null || active.state() != GameSessionState.IN_PROGRESS) {
                            return;
                        }
                        if (plugin.boardService().isValidChoice(sid, playerId, parts[1], parts[2])) {
                            active.sendAction(new GameAction(parts[1], playerId, Map.of("choice", parts[2])));
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                });
            }
            return;
        }
        if ("/gc forfeit".equals(cmd)) {
            // The dialog closes before the command runs, and both steps run as the player on their
            // own scheduler. The command runs only while the player is still in the dialog's
            // session, so an old board cannot forfeit a later match.
            scheduler.runForEntity(playerId, () -> {
                player.closeDialog();
                if (plugin.services().sessions().getPlayerSession(playerId)
                        .filter(s -> s.sessionId().equals(expectedSessionId)).isEmpty()) return;
                player.performCommand("gc forfeit");
            }, () -> {
            });
            return;
        }
        if (cmd.startsWith("/gc mode ")) {
            // Everything after the "/gc mode " prefix, trimmed, is passed to the command as the
            // mode.
            String mode = cmd.substring("/gc mode ".length()).trim();
            scheduler.runForEntity(playerId, () -> {
                player.closeDialog();
                player.performCommand("gc mode " + mode);
            }, () -> {
            });
        }
    }

    /**
     * Returns an empty string when there is no flag service. Otherwise it joins the players with
     * "vs", shows the viewer in green bold with "(You)" and others in yellow, then adds a computer
     * opponent entry and the timer summary.
     */
    private String buildFlaggedMatchLine(GameSession session, UUID viewerId) {
        if (plugin.flagService() == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < session.players().size(); i++) {
            UUID pid = session.players().get(i);
            if (i > 0) {
                sb.append(" <dark_gray>vs</dark_gray> ");
            }
            String name = session.playerName(pid);
            String badge = plugin.flagService().formatPlayerMiniForViewer(pid, name, viewerId);
            if (pid.equals(viewerId)) {
                sb.append("<#51CF66><bold>").append(badge).append(" (You)</bold></#51CF66>");
            } else {
                sb.append("<#FFD43B>").append(badge).append("</#FFD43B>");
            }
        }
        if (session.isComputerOpponent()) {
            sb.append(" <dark_gray>vs</dark_gray> <#E599F7>🤖 Computer (")
                    .append(session.difficulty())
                    .append(")</#E599F7>");
        }
        // The timer settings come from the session properties for this module. The summary label
        // is tag-escaped, so its text cannot add MiniMessage formatting.
        MatchTimerConfig timerCfg = MatchTimerConfig.fromProperties(session.properties(), session.moduleId());
        if (timerCfg.isTimed()) {
            sb.append(" <dark_gray>•</dark_gray> <#FFD43B>⏱ ")
                    .append(MINI.escapeTags(timerCfg.summaryLabel(session.moduleId())))
                    .append("</#FFD43B>");
        }
        return sb.toString();
    }

}
