/*
 * Detects Bedrock players and shows them the game board as a touch-friendly menu. sendBoardForm
 * builds a text summary and the list of choices, and first tries a Cumulus SimpleForm through
 * Floodgate or Geyser. If neither can deliver it, it falls back to a Paper dialog. In both paths a
 * click maps back to a MenuOption id, which is checked again against the live session and the
 * board service. Only then is it sent as a GameAction whose "choice" entry holds that id. The
 * static helpers that filter options, format the summary and pick icons carry no state and can be
 * called directly.
 */
package io.github.drarevex.gamecraft.paper.integration;

import io.github.drarevex.gamecraft.api.GameAction;
import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.api.GameSessionState;
import io.github.drarevex.gamecraft.api.MenuOption;
import io.github.drarevex.gamecraft.mod.board2d.Rhea2DBoardEngine;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;
import io.github.drarevex.gamecraft.paper.menu.DialogMenuService;
import io.github.drarevex.gamecraft.paper.platform.PaperScheduler;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.util.FormImage;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.geyser.api.GeyserApi;

public final class BedrockBridge {
    private final GameCraftPlugin plugin;
    private final PaperScheduler scheduler;

    public BedrockBridge(GameCraftPlugin plugin, PaperScheduler scheduler) {
        this.plugin = plugin;
        this.scheduler = scheduler;
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("bedrock.enabled", true);
    }

    public boolean isResourcePackRequired() {
        return plugin.getConfig().getBoolean("bedrock.require-resource-pack", true);
    }

    public boolean isBedrockPlayer(UUID playerId) {
        // When bedrock.enabled is false every player is reported as non-Bedrock, which also
        // disables the Bedrock label in metrics.
        if (playerId == null || !isEnabled()) {
            return false;
        }
        // A UUID whose most-significant word is 0L is treated as a Floodgate player.
        if (isFloodgateXuidUuid(playerId)) {
            return true;
        }
        // Floodgate and Geyser classes may be missing at runtime. NoClassDefFoundError is caught
        // so an absent plugin just moves on to the next check.
        try {
            if (org.bukkit.Bukkit.getPluginManager().isPluginEnabled("floodgate")
                    && FloodgateApi.getInstance().isFloodgatePlayer(playerId)) {
                return true;
            }
        } catch (NoClassDefFoundError | RuntimeException ignored) {
        }
        try {
            // Geyser is asked only when Floodgate did not claim the player, and any failure here
            // counts as not Bedrock.
            if (org.bukkit.Bukkit.getPluginManager().isPluginEnabled("Geyser-Spigot")) {
                return GeyserApi.api().isBedrockPlayer(playerId);
            }
            return false;
        } catch (NoClassDefFoundError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns true when the most-significant 64 bits of the UUID are zero.
     */
    public static boolean isFloodgateXuidUuid(UUID id) {
        return id != null && id.getMostSignificantBits() == 0L;
    }

    /**
     * Sends a Cumulus SimpleForm to a Bedrock player, falling back to a Paper Dialog if that is not possible.
     */
    public void sendBoardForm(Player player, GameSession session, String title, List<MenuOption> options, String actionType, boolean yourTurn) {
        // Forms are shown only to online players in a session that is still IN_PROGRESS; otherwise
        // nothing is sent and there is no fallback. options must not be null.
        if (player == null || !player.isOnline() || session == null || session.state() != GameSessionState.IN_PROGRESS) {
            return;
        }
        // The first option with id "status" or "board" supplies the board text; when there is none
        // the summary has only the heading and the closing hint.
        MenuOption status = options.stream()
                .filter(option -> option.id().equals("status") || option.id().equals("board"))
                .findFirst()
                .orElse(null);
        List<MenuOption> actions = playableOptions(options, yourTurn);
        // Chess is drawn from the other side for the player in seat 1.
        boolean flipChess = "chess".equals(session.moduleId()) && session.seatOf(player.getUniqueId()) == 1;
        String bodyText = formatBoardSummary(session.moduleId(), title, status, yourTurn, actions.size(), flipChess);

        // Returning false from the form attempt covers missing plugins, non-Bedrock players,
        // failed sends and thrown errors alike, and each of these opens the dialog.
        if (trySendCumulusForm(player.getUniqueId(), session, title, bodyText, actions, actionType)) {
            return;
        }

        openFallbackDialog(player, session, title, bodyText, actions, actionType);
    }

    private boolean trySendCumulusForm(UUID playerId, GameSession session, String title, String bodyText, List<MenuOption> actions, String actionType) {
        try {
            // With neither plugin enabled no Cumulus classes are touched, so the dialog fallback
            // is reached without an exception.
            boolean floodgateActive = org.bukkit.Bukkit.getPluginManager().isPluginEnabled("floodgate");
            boolean geyserPresent = org.bukkit.Bukkit.getPluginManager().isPluginEnabled("Geyser-Spigot");
            if (!floodgateActive && !geyserPresent) {
                return false;
            }

            // A null or blank title falls back to the module id.
            SimpleForm.Builder cumulusForm = SimpleForm.builder()
                    .title("GameCraft • " + (title == null || title.isBlank() ? session.moduleId() : title))
                    .content(bodyText);

            // actionIds is filled in the same order as the buttons, so a clicked button index is
            // also its index in this list.
            List<String> actionIds = new ArrayList<>();
            for (MenuOption option : actions) {
                actionIds.add(option.id());
                String label = option.title();
                // The first description line, if present and not blank, is appended below the
                // title on its own line, grey through a legacy section code.
                if (!option.description().isEmpty() && !option.description().get(0).isBlank()) {
                    label += "\n§7" + option.description().get(0);
                }
                String iconPath = iconPathForOption(session.moduleId(), option);
                if (iconPath != null) {
                    cumulusForm.button(label, FormImage.Type.PATH, iconPath);
                } else {
                    cumulusForm.button(label);
                }
            }
            // The sentinel is added after every action button to match the index of the extra
            // table button added next. For example, with two actions, index 2 is the close button.
            actionIds.add("__close__");
            cumulusForm.button("Look at Table (Use Slot 3 to Re-open)");

            UUID sessionId = session.sessionId();
            cumulusForm.validResultHandler(response -> {
                int clicked = response.clickedButtonId();
                // An index outside the list is ignored rather than throwing.
                if (clicked < 0 || clicked >= actionIds.size()) {
                    return;
                }
                String action = actionIds.get(clicked);
                if ("__close__".equals(action)) {
                    return;
                }
                // Handling is moved onto the global scheduler before the session is touched.
                scheduler.runGlobal(() -> {
                    // The session is looked up again by id because it may have ended or been
                    // removed between sending the form and the click.
                    GameSession active = plugin.services().sessions().getSession(sessionId).orElse(null);
                    if (active == null || active.state() != GameSessionState.IN_PROGRESS) {
                        return;
                    }
                    // A choice from an outdated form is dropped unless the board service still
                    // accepts it for this player and action type.
                    if (plugin.boardService().isValidChoice(sessionId, playerId, actionType, action)) {
                        active.sendAction(new GameAction(actionType, playerId, Map.of("choice", action)));
                    }
                });
            });

            // Floodgate is tried before Geyser, and each branch builds its own form from the same
            // builder. The send result becomes the return value, so a failed send also leads to
            // the dialog.
            if (floodgateActive && FloodgateApi.getInstance().isFloodgatePlayer(playerId)) {
                return FloodgateApi.getInstance().sendForm(playerId, cumulusForm.build());
            }
            if (geyserPresent && GeyserApi.api().isBedrockPlayer(playerId)) {
                return GeyserApi.api().sendForm(playerId, cumulusForm.build());
            }
            return false;
        }
        catch (NoClassDefFoundError | RuntimeException exception) {
            // Logged only at fine level, since falling back is an expected path.
            plugin.getLogger().fine("Cumulus form dispatch unavailable, falling back to Paper Dialog: " + exception.getMessage());
            return false;
        }
    }

    private void openFallbackDialog(Player player, GameSession session, String title, String bodyText, List<MenuOption> actions, String actionType) {
        UUID playerId = player.getUniqueId();
        UUID sessionId = session.sessionId();
        String safeTitle = title == null || title.isBlank() ? session.moduleId() : title;

        List<DialogBody> body = new ArrayList<>();
        // Paragraphs are separated by blank lines in the summary text. Each one becomes a plain
        // message body, with its legacy section codes turned into Adventure formatting.
        for (String paragraph : bodyText.split("\n\n")) {
            if (paragraph.isBlank()) {
                continue;
            }
            body.add(DialogBody.plainMessage(LegacyComponentSerializer.legacySection().deserialize(paragraph)));
        }

        // The close button serves as the notice button when there are no actions and as the exit
        // action of the multi-action dialog otherwise.
        ActionButton closeBtn = ActionButton.builder(Component.text("Close (Use Slot 3 to Re-open)", NamedTextColor.GRAY))
                .width(180)
                .build();

        // With no playable options, such as when it is not the player's turn, a notice dialog with
        // only the board text and the close button is shown.
        if (actions.isEmpty()) {
            Dialog notice = Dialog.create(factory -> factory.empty()
                    .base(DialogBase.builder(Component.text("GameCraft • " + safeTitle, NamedTextColor.GOLD))
                            .canCloseWithEscape(true)
                            .pause(false)
                            .afterAction(DialogBase.DialogAfterAction.CLOSE)
                            .body(body)
                            .build())
                    .type(DialogType.notice(closeBtn)));
            player.showDialog(notice);
            return;
        }

        List<ActionButton> buttons = new ArrayList<>();
        for (MenuOption option : actions) {
            // The id is copied into a local so each button's callback keeps its own choice.
            String choice = option.id();
            buttons.add(ActionButton.builder(Component.text(option.title(), NamedTextColor.YELLOW))
                    .width(160)
                    .action(DialogAction.customClick((dialogResponseView, audience) -> {
                        // The same checks as the form path are made here: the session must still
                        // exist and be in progress, and the choice must still be valid when
                        // clicked.
                        GameSession active = plugin.services().sessions().getSession(sessionId).orElse(null);
                        if (active == null || active.state() != GameSessionState.IN_PROGRESS) {
                            return;
                        }
                        if (plugin.boardService().isValidChoice(sessionId, playerId, actionType, choice)) {
                            active.sendAction(new GameAction(actionType, playerId, Map.of("choice", choice)));
                        }
                    }, DialogMenuService.singleUseOptions()))
                    .build());
        }

        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("GameCraft • " + safeTitle, NamedTextColor.GOLD))
                        .canCloseWithEscape(true)
                        .pause(false)
                        .afterAction(DialogBase.DialogAfterAction.CLOSE)
                        .body(body)
                        .build())
                .type(DialogType.multiAction(buttons)
                        .columns(2)
                        .exitAction(closeBtn)
                        .build()));
        player.showDialog(dialog);
    }

    /**
     * When it is not the player's turn nothing is playable, so the caller shows only the board
     * text.
     */
    public static List<MenuOption> playableOptions(List<MenuOption> options, boolean yourTurn) {
        if (!yourTurn) {
            return List.of();
        }
        // If any destination option is present, plain move options are dropped. For example,
        // [status, move:a, destination:b] yields only [destination:b].
        boolean hasDestinations = options.stream().anyMatch(option -> option.id().startsWith("destination:"));
        List<MenuOption> result = new ArrayList<>();
        for (MenuOption option : options) {
            String id = option.id();
            // Status or board entries appear in the summary body, and selected, promoting and hand
            // entries are also left out of the buttons.
            if (id.equals("status") || id.equals("board")) {
                continue;
            }
            if (id.startsWith("selected:") || id.startsWith("promoting:") || id.startsWith("hand:")) {
                continue;
            }
            if (hasDestinations && id.startsWith("move:")) {
                continue;
            }
            result.add(option);
        }
        return result;
    }

    /**
     * Same as the full overload with the board never flipped.
     */
    public static String formatBoardSummary(String gameId, String title, MenuOption status, boolean yourTurn, int actionCount) {
        return formatBoardSummary(gameId, title, status, yourTurn, actionCount, false);
    }

    /**
     * @param flipBoard passed to the chess board orientation for chess games.
     */
    public static String formatBoardSummary(String gameId, String title, MenuOption status, boolean yourTurn, int actionCount, boolean flipBoard) {
        StringBuilder sb = new StringBuilder();
        // The heading is a turn banner, plus the title after a separator when one is given, then a
        // blank line so openFallbackDialog treats it as its own paragraph.
        sb.append(yourTurn ? "§a§l✦ YOUR TURN" : "§e§l⏳ WAITING FOR TURN");
        if (title != null && !title.isBlank()) {
            sb.append(" §8• §b").append(title);
        }
        sb.append("§r\n\n");
        if (status != null) {
            sb.append("§6§l").append(status.title()).append("§r\n");
            // Only chess lines are passed through Rhea2DBoardEngine.orientChessBoardLines with the
            // flip flag; other games use the description as is.
            List<String> lines = "chess".equalsIgnoreCase(gameId)
                    ? Rhea2DBoardEngine.orientChessBoardLines(status.description(), flipBoard)
                    : status.description();
            for (String line : lines) {
                // Lines starting "Clues r" or "Owned:", and per-seat piece lists such as "Seat 2
                // pieces: ...", are left out of the summary.
                if (line.startsWith("Clues r") || line.startsWith("Owned:") || line.matches("Seat \\d+ pieces:.*")) {
                    continue;
                }
                // A seat prefix becomes a bullet and a trailing numeric tag is stripped. For
                // example, "Seat 1 • Red [#12]" becomes "• Red".
                String cleaned = line.replaceFirst("^Seat \\d+\\s*•\\s*", "• ")
                        .replaceAll("\\s*\\[#\\d+\\]$", "");
                // Lines marked with "> " or "▶ " are coloured green and all others white, each
                // ending with a reset code.
                sb.append(cleaned.startsWith("> ") || cleaned.startsWith("▶ ") ? "§a" : "§f")
                        .append(cleaned)
                        .append("§r\n");
            }
        }
        sb.append("\n");
        // The tap hint appears only when it is the player's turn and at least one action exists;
        // otherwise the hint points to the hotbar slot.
        sb.append(yourTurn && actionCount > 0
                ? "§eTap a move below (or press TAB to view all players):"
                : "§7Use §bSlot 3§7 in your hotbar anytime to refresh the board.");
        return sb.toString();
    }

    public static String iconPathForOption(String gameId, MenuOption option) {
        String id = option.id();
        // Each option id is mapped to an icon name under the gamecraft_ texture prefix; ids that
        // need no game context are matched exactly first.
        String iconName = switch (id) {
            case "roll" -> "dice";
            // "draw" shows the UNO draw pile only when the game id is exactly "uno", and the deck
            // icon for any other game.
            case "draw" -> gameId.equals("uno") ? "uno_draw_pile" : "solitaire_deck";
            case "buy" -> "action_buy";
            case "end" -> "action_end";
            case "skip" -> "action_skip";
            case "cancel", "cancel-promotion", "back", "vback", "rback" -> "action_cancel";
            case "uno" -> "uno_call";
            case "pass" -> "uno_pass";
            case "wild:red" -> "uno_wild_red";
            case "wild:yellow" -> "uno_wild_yellow";
            case "wild:green" -> "uno_wild_green";
            case "wild:blue" -> "uno_wild_blue";
            case "promote:q" -> "chess_white_queen";
            case "promote:r" -> "chess_white_rook";
            case "promote:b" -> "chess_white_bishop";
            case "promote:n" -> "chess_white_knight";
            default -> {
                // Unlisted ids are grouped by prefix: target-like prefixes get the move marker and
                // selection-like prefixes get the selected marker.
                if (id.startsWith("destination:") || id.startsWith("to:") || id.startsWith("wt:")
                        || id.startsWith("wf:") || id.startsWith("tf:")) {
                    yield "chess_move_marker";
                } else if (id.startsWith("square:") || id.startsWith("piece:")
                        || id.startsWith("select:") || id.startsWith("cell:")
                        || id.startsWith("token:")) {
                    yield "chess_selected_marker";
                } else if (id.matches("v[1-9]")) {
                    yield "sudoku_" + id.substring(1);
                }
                // Anything else gets the game's table icon, with the id lowercased and hyphens
                // replaced, so "chinese-checkers" becomes table_chinese_checkers.
                yield "table_" + gameId.toLowerCase(Locale.ROOT).replace('-', '_');
            }
        };
        // The result is always a non-null path, for example "textures/items/gamecraft_dice.png"
        // for "roll".
        return "textures/items/gamecraft_" + iconName + ".png";
    }
}
