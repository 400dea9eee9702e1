/*
 * Sends clickable chat versions of the game lobby, a game's setup choices and an in-game board, in
 * which each button is a component whose click runs a /gc command and whose hover shows a hint.
 * The lobby reads the loaded modules from the plugin's module manager. The board prints the status
 * lines and then filters the remaining options into buttons that run "/gc _choice <sessionId>
 * <actionType> <optionId>". Text coming from modules, sessions and options passes through esc
 * before it is placed in MiniMessage markup, so any tags in it print literally. Buttons are
 * collected into a row component that is sent as one message every few buttons.
 */
package io.github.drarevex.gamecraft.paper.menu;

import io.github.drarevex.gamecraft.api.GameModule;
import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.api.MenuOption;
import io.github.drarevex.gamecraft.mod.board2d.Rhea2DBoardEngine;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;

/**
 * Renders interactive chat boards for players whose client doesn't support the
 * Dialogs API. Each piece / choice carries a click event
 * ({@code /gc _choice sessionId actionType optionId}) so players see clickable
 * chat components instead of a popup UI.
 */
public final class LegacyChatBoardRenderer {
    /**
     * One shared parser handles both the markup and tag escaping for every message built here.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    /**
     * Supplies the optional viaVersion lookup and the module manager used by the lobby.
     */
    private final GameCraftPlugin plugin;

    public LegacyChatBoardRenderer(GameCraftPlugin plugin) {
        this.plugin = plugin;
    }

    public void showLegacyLobby(Player player) {
        if (player == null || !player.isOnline()) return;
        // The header shows the client version label when viaVersion is available, and the word
        // "Legacy" otherwise.
        String ver = plugin.viaVersion() != null ? plugin.viaVersion().clientVersionLabel(player.getUniqueId()) : "Legacy";
        player.sendMessage(MINI.deserialize("<gold><bold>════════ ✦ GAMECRAFT LOBBY (Legacy " + esc(ver) + ") ✦ ════════</bold></gold>"));
        player.sendMessage(MINI.deserialize("<gray>Your client version uses interactive clickable chat menus. Click any game below to start:</gray>"));

        // Modules are sorted by display name so the button order stays the same between calls.
        List<GameModule> games = plugin.moduleManager().loadedModules().stream()
                .sorted(Comparator.comparing(m -> m.descriptor().displayName())).toList();
        if (games.isEmpty()) {
            player.sendMessage(MINI.deserialize("<yellow>No game modules are installed yet.</yellow>"));
        } else {
            Component row = Component.empty();
            int count = 0;
            for (GameModule m : games) {
                Component btn = MINI.deserialize("<yellow><bold>[" + esc(m.descriptor().displayName()) + "]</bold></yellow> ")
                        .clickEvent(ClickEvent.runCommand("/gc play " + m.descriptor().id()))
                        .hoverEvent(HoverEvent.showText(MINI.deserialize("<white>" + esc(m.descriptor().description())
                                + "</white>\n<gray>Click to configure & play</gray>")));
                row = row.append(btn);
                count++;
                // Four game buttons go into each chat message; with 10 games, two full rows are
                // sent here and the last 2 are sent after the loop.
                if (count % 4 == 0) {
                    player.sendMessage(row);
                    row = Component.empty();
                }
            }
            // Sends the partial last row; when the count is a multiple of four, nothing is left
            // over and no empty line is sent.
            if (count % 4 != 0) player.sendMessage(row);
        }
        // The utility buttons are fixed and always sent, even when no modules are installed.
        Component utils = Component.empty()
                .append(clickBtn("<gold>[🏆 Leaderboard]</gold>", "/gc lb", "View top players"))
                .append(Component.text(" "))
                .append(clickBtn("<aqua>[🏳 Set Flag]</aqua>", "/gc flag", "Pick your country flag"))
                .append(Component.text(" "))
                .append(clickBtn("<green>[★ Room]</green>", "/gc room", "Manage multiplayer room"))
                .append(Component.text(" "))
                .append(clickBtn("<light_purple>[✉ Invites]</light_purple>", "/gc accept", "View room invites"));
        player.sendMessage(utils);
    }

    public void showLegacyGameSetup(Player player, GameModule module) {
        // Unlike the lobby, only null is checked here, not whether the player is online.
        if (player == null || module == null) return;
        String id = module.descriptor().id();
        player.sendMessage(MINI.deserialize("<gold><bold>✦ " + esc(module.descriptor().displayName()) + "</bold></gold> <gray>— " + esc(module.descriptor().description()) + "</gray>"));
        Component row = Component.empty();
        // The default difficulty is the first supported one, lowercased, or "medium" when the
        // module lists none; it is used by both the Solo and Host Room commands.
        String defaultDiff = module.supportedDifficulties().isEmpty() ? "medium" : module.supportedDifficulties().get(0).toLowerCase(Locale.ROOT);
        if (module.minPlayers() <= 1) {
            row = row.append(clickBtn("<green><bold>[▶ Solo]</bold></green>", "/gc play " + id + " solo " + defaultDiff, "Play solo"))
                    .append(Component.text(" "));
        }
        if (module.supportsComputer()) {
            // A module that supports a computer opponent but lists no difficulties gets easy,
            // medium and hard.
            List<String> diffs = module.supportedDifficulties().isEmpty() ? List.of("easy", "medium", "hard") : module.supportedDifficulties();
            String[] colors = {"light_purple", "yellow", "red", "gold"};
            for (int i = 0; i < diffs.size(); i++) {
                String d = diffs.get(i).toLowerCase(Locale.ROOT);
                // Only the first letter is capitalised, so "hard" shows as "Hard".
                String label = Character.toUpperCase(d.charAt(0)) + d.substring(1);
                // Colours cycle by index, so a fifth difficulty (i = 4, 4 % 4 = 0) reuses
                // light_purple.
                String col = colors[i % colors.length];
                row = row.append(clickBtn("<" + col + ">[vs CPU " + esc(label) + "]</" + col + ">",
                                "/gc play " + id + " computer " + d, "Play vs " + label + " computer"))
                        .append(Component.text(" "));
            }
        }
        if (module.maxPlayers() >= 2) {
            row = row.append(clickBtn("<aqua>[★ Host Room]</aqua>",
                            "/gc play " + id + " room " + defaultDiff, "Host a multiplayer room"));
        }
        // All setup buttons go out as a single message; if no condition matched, the component
        // sent is empty.
        player.sendMessage(row);
    }

    /**
     * Render the board + choices as plain chat. {@code actionType} is the chat
     * sub-action used to dispatch option clicks.
     *
     * Status, selected, promoting and hand options are never shown as buttons;
     * {@code move:} options are hidden when a {@code destination:} option is present.
     */
    public void sendLegacyBoard(Player player, GameSession session, String title, List<MenuOption> options, String actionType, boolean yourTurn) {
        // Sends nothing when the player is null or offline, or when there is no session.
        if (player == null || !player.isOnline() || session == null) return;
        String gameName = pretty(session.moduleId());
        player.sendMessage(MINI.deserialize(
                "<dark_gray>────────</dark_gray> <gold><bold>✦ " + esc(gameName) + "</bold></gold> "
                + (yourTurn ? "<green><bold>YOUR TURN</bold></green>" : "<yellow>Waiting…</yellow>")
                + " <dark_gray>•</dark_gray> <aqua>" + esc(title) + "</aqua> <dark_gray>────────</dark_gray>"));

        // Render the board lines
        MenuOption status = options.stream()
                .filter(o -> o.id().equals("status") || o.id().equals("board"))
                .findFirst().orElse(null);
        // Only the first option with the id "status" or "board" is drawn as the board.
        if (status != null) {
            // Seat 1 in chess sees the board flipped, for display only.
            boolean flipChess = "chess".equals(session.moduleId()) && session.seatOf(player.getUniqueId()) == 1;
            for (String line : Rhea2DBoardEngine.orientChessBoardLines(status.description(), flipChess)) {
                // Clue, ownership and per-seat piece lines are dropped from the chat view.
                if (line.startsWith("Clues r") || line.startsWith("Owned:") || line.matches("Seat \\d+ pieces:.*")) continue;
                // The seat prefix becomes a bullet and a trailing index tag is removed, so "Seat 2
                // • ready [#3]" prints as "• ready".
                String cleaned = line.replaceFirst("^Seat \\d+\\s*•\\s*", "• ").replaceAll("\\s*\\[#\\d+\\]$", "");
                player.sendMessage(MINI.deserialize("<gray>" + esc(cleaned) + "</gray>"));
            }
        }
        // When it is not the player's turn, only the forfeit button is offered and no choice
        // buttons are sent.
        if (!yourTurn) {
            player.sendMessage(MINI.deserialize("<gray>Waiting for opponent's move… </gray>")
                    .append(clickBtn("<red>[Forfeit]</red>", "/gc forfeit", "Forfeit this match")));
            return;
        }

        // When any destination option exists, the plain move options are left out below in favour
        // of it.
        boolean hasDest = options.stream().anyMatch(o -> o.id().startsWith("destination:"));
        List<MenuOption> playable = new ArrayList<>();
        for (MenuOption opt : options) {
            String id = opt.id();
            if (id.equals("status") || id.equals("board")) continue;
            if (id.startsWith("selected:")) continue;
            if (id.startsWith("promoting:")) continue;
            if (id.startsWith("hand:")) continue;
            if (hasDest && id.startsWith("move:")) continue;
            playable.add(opt);
        }
        // Cap the number of options shown. Use compact rows when crowded.
        int perRow = playable.size() > 28 ? 8 : 4;
        // At most 96 buttons are sent; with 30 playable options there are 8 per row, so 3 full
        // rows and a final row of 6.
        int maxShown = 96;
        Component line = Component.empty();
        int shown = 0;
        for (MenuOption opt : playable) {
            if (shown >= maxShown) break;
            // The command carries the session id, the action type and the option id, separated by
            // single spaces.
            String cmd = "/gc _choice " + session.sessionId() + " " + actionType + " " + opt.id();
            // The hover text is the description lines joined with newlines, or the title when the
            // description is empty.
            String hover = opt.description().isEmpty() ? opt.title() : String.join("\n", opt.description());
            // Destination, roll and buy buttons are green, cancel and pass are red, and everything
            // else is yellow.
            String color = opt.id().startsWith("destination:") || opt.id().equals("roll") || opt.id().equals("buy") ? "green"
                    : opt.id().equals("cancel") || opt.id().equals("pass") ? "red" : "yellow";
            line = line.append(clickBtn("<" + color + ">[" + esc(opt.title()) + "]</" + color + ">", cmd, hover))
                    .append(Component.text(" "));
            shown++;
            if (shown % perRow == 0) {
                player.sendMessage(line);
                line = Component.empty();
            }
        }
        if (shown % perRow != 0) player.sendMessage(line);
        // For example, 120 playable options send 96 buttons and then "Showing first 96 of 120
        // options".
        if (playable.size() > maxShown) {
            player.sendMessage(MINI.deserialize("<dark_gray>(Showing first " + maxShown + " of " + playable.size() + " options)</dark_gray>"));
        }
        player.sendMessage(clickBtn("<red>[✕ Forfeit]</red>", "/gc forfeit", "Forfeit match"));
    }

    /**
     * The label is parsed as trusted markup without escaping; only the hover text is escaped and
     * then wrapped in gray.
     */
    private static Component clickBtn(String labelMini, String command, String hoverText) {
        return MINI.deserialize(labelMini)
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(MINI.deserialize("<gray>" + esc(hoverText) + "</gray>")));
    }

    /**
     * Only the lowercased id is matched, but the default case capitalises the original id and
     * turns hyphens into spaces, so "tic-tac-toe" becomes "Tic tac toe"; a null or blank id gives
     * "GameCraft".
     */
    private static String pretty(String id) {
        if (id == null || id.isBlank()) return "GameCraft";
        return switch (id.toLowerCase(Locale.ROOT)) {
            case "uno" -> "UNO";
            case "chinese-checkers" -> "Chinese Checkers";
            default -> Character.toUpperCase(id.charAt(0)) + id.substring(1).replace('-', ' ');
        };
    }

    private static String esc(String s) {
        // Null becomes an empty string, so a missing description or title adds nothing to the
        // message instead of the word "null".
        return s == null ? "" : MINI.escapeTags(s);
    }
}
