/*
 * Turns a /gc (or /gamecraft) command line, typed by a player or run for them by a dialog button
 * or a clickable chat line, into the matching ModGameEngine call. It covers the commands listed
 * by cmdHelp, the admin ones (update, furniture, reload, enable, disable, refused for non-admins)
 * and the internal _… commands that the engine's dialogs, boards and chat buttons emit, with the
 * arguments split the way those emitters build them. Missing arguments get a usage line, and the
 * refusals that the room manager throws are shown to the player as they are.
 */
package io.github.drarevex.gamecraft.mod;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class ModCommandRouter {

    /** Subcommands that only admins may run. */
    private static final Set<String> ADMIN = Set.of("update", "furniture", "reload", "enable", "disable");

    private final ModGameEngine engine;

    public ModCommandRouter(ModGameEngine engine) {
        this.engine = engine;
    }

    /**
     * Runs one command line for the player; returns false when the line is not a /gc command.
     * Example: "/gc _launch checkers computer medium 2 0 false unlimited" calls launchGame.
     */
    public boolean dispatch(UUID playerId, String line) {
        String[] words = line == null ? new String[0] : line.trim().split("\\s+");
        if (words.length == 0 || !Set.of("/gc", "/gamecraft").contains(words[0].toLowerCase(Locale.ROOT))) return false;
        String[] a = Arrays.copyOfRange(words, 1, words.length);
        String sub = a.length == 0 ? "help" : a[0].toLowerCase(Locale.ROOT);
        if (ADMIN.contains(sub) && !engine.isAdmin(playerId)) {
            engine.tell(playerId, "<#FF6B6B>Only operators can run /gc " + sub + ".</#FF6B6B>");
            return true;
        }
        try {
            route(playerId, sub, a);
        } catch (IllegalArgumentException | IllegalStateException ex) {
            // Room refusals carry their own MiniMessage text.
            engine.tell(playerId, ex.getMessage());
        }
        return true;
    }

    private void route(UUID p, String sub, String[] a) {
        switch (sub) {
            case "help" -> engine.cmdHelp(p);
            case "status" -> engine.cmdStatus(p);
            case "modules" -> engine.cmdModules(p);
            case "play", "_lobby" -> engine.openLobbyDialog(p);
            case "mode" -> engine.cmdMode(p, arg(a, 1));
            case "flag" -> engine.cmdFlag(p, rest(a, 1));
            case "lb" -> engine.openLeaderboardDialog(p, arg(a, 1), arg(a, 2), 0);
            case "stats" -> engine.cmdStats(p, arg(a, 1));
            case "invite" -> { if (need(p, a, 2, "/gc invite ‹player›")) engine.roomManager().invite(p, a[1]); }
            case "accept" -> engine.roomManager().accept(p, arg(a, 1));
            case "timer" -> engine.cmdTimer(p, arg(a, 1), arg(a, 2));
            case "start" -> engine.roomManager().start(p);
            case "cancel" -> engine.roomManager().cancel(p);
            case "room" -> engine.openRoomDialog(p);
            case "forfeit" -> engine.sessionManager().forfeit(p);
            case "chat" -> engine.cmdChat(p, arg(a, 1));
            case "news" -> engine.cmdNews(p);
            case "pack" -> engine.cmdPack(p);
            case "clientmod" -> engine.openClientModDialog(p);
            case "sit" -> { if (!engine.furnitureManager().sitNearest(p)) engine.tell(p, "<gray>No GameCraft chair is nearby.</gray>"); }
            case "stand" -> engine.furnitureManager().stand(p);
            case "update" -> update(p, a);
            case "furniture" -> furniture(p, a);
            case "reload" -> engine.cmdReload(p);
            case "enable", "disable" -> { if (need(p, a, 2, "/gc " + sub + " ‹id›")) engine.cmdToggleModule(p, a[1], sub.equals("enable")); }
            case "_setup" -> { if (need(p, a, 2, "/gc _setup ‹game›")) engine.openGameSetupDialog(p, a[1]); }
            // _launch ‹game› ‹mode› ‹difficulty› ‹seats› ‹seat› ‹teams› [timer] [timeout]; the chat
            // buttons for legacy clients leave out the two timer words.
            case "_launch" -> {
                if (need(p, a, 7, "/gc _launch ‹game› ‹mode› ‹difficulty› ‹seats› ‹seat› ‹teams› [timer] [timeout]"))
                    engine.launchGame(p, a[1], a[2], a[3], a[4], a[5], Boolean.parseBoolean(a[6]),
                            a.length > 7 ? a[7] : "unlimited", a.length > 8 ? a[8] : "");
            }
            case "_lb" -> engine.openLeaderboardDialog(p, arg(a, 1), arg(a, 2), a.length > 3 ? Integer.parseInt(a[3]) : 0);
            case "_flag_ui" -> { if (need(p, a, 3, "/gc _flag_ui ‹0|1› ‹page› [query]")) engine.openCountryPickerDialog(p, rest(a, 3), Integer.parseInt(a[2]), "1".equals(a[1])); }
            case "_flag_set" -> { if (need(p, a, 3, "/gc _flag_set ‹0|1› ‹country›")) engine.applyCountry(p, a[2], "1".equals(a[1])); }
            case "_inv" -> engine.openInvitationsDialog(p);
            case "_invite_ui" -> engine.openInviteCandidatesDialog(p);
            case "_leave" -> engine.roomManager().leave(p);
            case "_room_timer_ui" -> engine.openRoomTimerDialog(p);
            case "_room_timer_custom_ui" -> engine.openCustomTimerDialog(p);
            case "_room_timer" -> { if (need(p, a, 2, "/gc _room_timer ‹preset›")) engine.handleRoomTimerPreset(p, a[1]); }
            case "_room_timeout" -> { if (need(p, a, 2, "/gc _room_timeout ‹behavior›")) engine.handleRoomTimeoutBehavior(p, a[1]); }
            case "_room_timer_apply" -> { if (need(p, a, 2, "/gc _room_timer_apply ‹behavior› [time]")) engine.handleRoomTimerCustomApply(p, a[1], rest(a, 2)); }
            case "_choice" -> { if (need(p, a, 4, "/gc _choice ‹session› ‹action› ‹choice›")) engine.handleChoiceCommand(p, a[1], a[2], rest(a, 3)); }
            default -> engine.tell(p, "<#FFD43B>Unknown GameCraft command. Use /gc help.</#FFD43B>");
        }
    }

    /** /gc update [check|core [ver]|module ‹id|all› [ver]] */
    private void update(UUID p, String[] a) {
        String what = arg(a, 1) == null ? "check" : a[1].toLowerCase(Locale.ROOT);
        switch (what) {
            case "check" -> engine.cmdUpdateCheck(p);
            case "core" -> engine.cmdUpdateCore(p, a.length > 2 ? a[2] : "latest");
            case "module" -> { if (need(p, a, 3, "/gc update module ‹id|all› [version]")) engine.cmdUpdateModule(p, a[2], a.length > 3 ? a[3] : "latest"); }
            default -> usage(p, "/gc update [check|core [version]|module ‹id|all› [version]]");
        }
    }

    /** /gc furniture table ‹game› | chair [game] | give ‹table|chair› ‹game› [player] | remove */
    private void furniture(UUID p, String[] a) {
        switch (a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "") {
            case "table", "chair" -> engine.cmdPlaceFurniture(p, a[1].toLowerCase(Locale.ROOT), arg(a, 2));
            case "give" -> { if (need(p, a, 3, "/gc furniture give ‹table|chair› ‹game› [player]")) engine.cmdGiveFurniture(p, a[2].toLowerCase(Locale.ROOT), arg(a, 3), arg(a, 4)); }
            case "remove" -> engine.cmdRemoveFurniture(p);
            default -> usage(p, "/gc furniture table ‹game› | chair [game] | give ‹table|chair› ‹game› [player] | remove");
        }
    }

    private boolean need(UUID p, String[] a, int count, String usage) {
        if (a.length >= count) return true;
        usage(p, usage);
        return false;
    }

    private void usage(UUID p, String usage) {
        engine.tell(p, "<#FFD43B>Usage: " + usage + "</#FFD43B>");
    }

    private static String arg(String[] a, int i) {
        return a.length > i ? a[i] : null;
    }

    /** The words from index i on, joined by single spaces; empty when there are none. */
    private static String rest(String[] a, int i) {
        return a.length > i ? String.join(" ", Arrays.copyOfRange(a, i, a.length)) : "";
    }
}
