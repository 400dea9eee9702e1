/*
 * Builds and shows GameCraft's feature dialogs: a searchable, paged country-flag picker, a
 * per-game leaderboard, a player profile with per-game stats, and a list of client-mod downloads.
 * Each open method reads the player's state from the plugin's services, builds MiniMessage body
 * text, and attaches buttons. Their click handlers look the player up again by UUID and reopen the
 * same dialog or another one with new arguments. Leaderboard and profile rows come from storage
 * futures, so those dialogs are built inside the completion callback. Players on the legacy chat
 * fallback get plain chat lines instead of a dialog.
 */
package io.github.drarevex.gamecraft.paper.menu;

import io.github.drarevex.gamecraft.mod.flag.CountryCatalog;
import io.github.drarevex.gamecraft.mod.manifest.ManifestData;
import io.github.drarevex.gamecraft.mod.stats.ProfileStatsStore;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Keeps no per-player state between calls; the page, query, sort and game of a dialog live only in
 * the arguments captured by its button lambdas.
 */
public final class PaperFeatureDialogs {

    /**
     * One parser is shared by every method. Player names, country names and game titles pass
     * through escapeTags before being spliced into markup, so angle brackets in them show as text
     * rather than being read as tags.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    /**
     * The order of this list is the order of the game buttons on the leaderboard. Each id is
     * passed unchanged to openLeaderboard, and from there to loadLeaderboard and prettyGame.
     */
    private static final List<String> LEADERBOARD_GAMES = List.of(
            "overall", "chess", "checkers", "ludo", "chinese-checkers",
            "monopoly", "uno", "solitaire", "sudoku");

    private final GameCraftPlugin plugin;
    private final DialogMenuService dialogs;

    public PaperFeatureDialogs(GameCraftPlugin plugin, DialogMenuService dialogs) {
        this.plugin = plugin;
        this.dialogs = dialogs;
    }

    /**
     * A non-blank searchQuery shows the matching countries. A blank query with page 0 shows the
     * popular list, and a blank query with page 1 or more shows 25-entry slices of the full
     * catalog. continueToLobby marks the first-join flow: it changes the header and the exit
     * button, and sends the player on to the lobby after a pick.
     */
    public void openCountryPicker(Player player, String searchQuery, int page, boolean continueToLobby) {
        UUID playerId = player.getUniqueId();
        // Computed once and captured by every flag label, the header badge and the confirmation
        // message, so all badges in one dialog render the same way.
        boolean useGlyphs = plugin.flagService() != null
                && plugin.flagService().supportsGlyphsFor(playerId);

        // Clients on the legacy chat fallback only get a chat hint pointing at the flag command.
        // The method returns before any dialog is built.
        if (plugin.viaVersion() != null && plugin.viaVersion().usesLegacyChatFallback(playerId)) {
            player.sendMessage(MINI.deserialize(
                    "<gold><bold>🏳 Set Your GameCraft Country Flag:</bold></gold> <gray>Run <yellow>/gc flag \\<country-code-or-name></yellow> (e.g. <white>/gc flag BD</white>, <white>/gc flag US</white>, <white>/gc flag JP</white>)</gray>"));
            return;
        }

        // Used only for the "Current flag" header; without a flag service the header shows EARTH.
        String currentCode = plugin.flagService() != null
                ? plugin.flagService().resolveCountryCode(playerId, player.getName())
                : "EARTH";

        // Build the filtered or paginated list of countries
        final List<Map.Entry<String, String>> entries;
        // A search replaces both the popular list and the paging; a blank string falls through to
        // the browse branches.
        if (searchQuery != null && !searchQuery.isBlank()) {
            entries = CountryCatalog.search(searchQuery);
        } else if (page == 0) {
            // Page 0 shows the curated popular list
            entries = CountryCatalog.POPULAR_CODES.stream()
                    .map(code -> Map.entry(code, CountryCatalog.displayName(code)))
                    .toList();
        } else {
            // Pages 1+ show the full unfiltered database
            entries = CountryCatalog.search("");
        }

        int pageSize = 25;
        // Browse pages are 1-based over the full list, so page 1 starts at 0 and page 2 at 25.
        // Search and popular results use page * 25, and callers only ever pass 0 for them. So a
        // search shows only its first 25 matches.
        int startIdx = (searchQuery == null || searchQuery.isBlank()) && page > 0 ? (page - 1) * pageSize : page * pageSize;
        // An out-of-range page, for example one reached after the catalog shrank, falls back to
        // the first slice instead of letting subList throw.
        if (startIdx >= entries.size()) startIdx = 0; // wrap around to start

        // The end is clamped to the list size, so a 60-entry list gives slices 0–25, 25–50 and
        // 50–60. An empty result gives an empty slice and no flag buttons.
        List<Map.Entry<String, String>> slice = entries.subList(startIdx, Math.min(entries.size(), startIdx + pageSize));

        List<DialogBody> body = new ArrayList<>();
        // The welcome text is shown only in the first-join flow; otherwise the header shows the
        // current badge, name and code.
        body.add(DialogBody.plainMessage(MINI.deserialize(continueToLobby
                ? "<gradient:#FFD43B:#FF922B><bold>🌍 Welcome to GameCraft!</bold></gradient>\n"
                + "<#E9ECEF>Choose your country flag for GameCraft matches, match chat, and leaderboards.\n"
                + "<gray>(This only affects GameCraft — never other server chat or plugins. Change anytime via /gc flag.)</gray>"
                : "<#FFD43B>Current flag:</#FFD43B> " + CountryCatalog.flagBadgeMini(currentCode, useGlyphs)
                + " <white>" + MINI.escapeTags(CountryCatalog.displayName(currentCode)) + "</white> <gray>(" + currentCode + ")</gray>\n"
                + "<gray>Search by country name/code below or click any flag:</gray>")));

        // Input: country search
        List<DialogInput> inputs = List.of(
                DialogInput.text("query", Component.text("Search country (e.g. Bangladesh, US, JP)", NamedTextColor.AQUA))
                        .initial(searchQuery == null ? "" : searchQuery)
                        .width(240)
                        .build());

        // Buttons fill the two-column grid in insertion order: Search, then either Clear Search or
        // the paging button, then one button per flag in the slice.
        List<ActionButton> buttons = new ArrayList<>();

        // Action: Search Button
        buttons.add(ActionButton.builder(MINI.deserialize("<#74C0FC><bold>🔍 Search</bold></#74C0FC>"))
                .width(120)
                .action(DialogAction.customClick((view, audience) -> {
                    // Each handler looks the player up again by UUID at click time and does
                    // nothing if they have gone offline, instead of holding on to the Player
                    // object.
                    Player p = Bukkit.getPlayer(playerId);
                    if (p != null) {
                        String q = view.getText("query");
                        // A null text value becomes an empty query, which reopens the popular
                        // list; any search restarts at page 0.
                        openCountryPicker(p, q == null ? "" : q.trim(), 0, continueToLobby);
                    }
                }, DialogMenuService.singleUseOptions()))
                .build());

        // Action: Reset Search / Pagination
        if (searchQuery != null && !searchQuery.isBlank()) {
            // While a search is active, this button takes the place of paging and returns to the
            // popular list.
            buttons.add(ActionButton.builder(MINI.deserialize("<#63E6BE>↺ Clear Search</#63E6BE>"))
                    .width(120)
                    .action(DialogAction.customClick((view, audience) -> {
                        Player p = Bukkit.getPlayer(playerId);
                        if (p != null) openCountryPicker(p, "", 0, continueToLobby);
                    }, DialogMenuService.singleUseOptions()))
                    .build());
        } else {
            // Multi-page Next Button
            int nextPage = page == 0 ? 1 : (startIdx + pageSize < entries.size() ? page + 1 : 0);
            // The label follows the target page: the browse label from popular, "← Popular Flags"
            // when cycling back, and "Next Page →" otherwise.
            String pageLabel = page == 0 ? "<#63E6BE>Browse All 249 →</#63E6BE>" : (nextPage == 0 ? "<#63E6BE>← Popular Flags</#63E6BE>" : "<#63E6BE>Next Page →</#63E6BE>");
            buttons.add(ActionButton.builder(MINI.deserialize(pageLabel))
                    .width(130)
                    .action(DialogAction.customClick((view, audience) -> {
                        Player p = Bukkit.getPlayer(playerId);
                        if (p != null) openCountryPicker(p, "", nextPage, continueToLobby);
                    }, DialogMenuService.singleUseOptions()))
                    .build());
        }

        // Flag buttons
        for (Map.Entry<String, String> entry : slice) {
            String code = entry.getKey();
            String name = entry.getValue();
            // Names longer than 16 characters keep their first 15 and gain an ellipsis, so a
            // 20-character name shows as 16 characters. The tooltip below still carries the full
            // name and code.
            String shortName = name.length() > 16 ? name.substring(0, 15) + "…" : name;
            String label = CountryCatalog.flagBadgeMini(code, useGlyphs) + " <white>" + MINI.escapeTags(shortName) + "</white>";

            buttons.add(ActionButton.builder(MINI.deserialize(label))
                    .tooltip(MINI.deserialize("<#FFD43B>" + MINI.escapeTags(name) + "</#FFD43B> <gray>(" + code + ")</gray>"))
                    .width(130)
                    .action(DialogAction.customClick((view, audience) -> {
                        Player p = Bukkit.getPlayer(playerId);
                        if (p == null) return;
                        // Saves the chosen code and confirms it in chat. Only in the first-join
                        // flow does the player then continue to the lobby; otherwise the dialog
                        // just closes after the action.
                        plugin.flagService().setPlayerCountry(p, code);
                        p.sendMessage(MINI.deserialize("<dark_gray>[</dark_gray><gradient:#FFB703:#FB8500><bold>✦ GameCraft</bold></gradient><dark_gray>]</dark_gray> <#51CF66>✓ Country flag set to </#51CF66>"
                                + CountryCatalog.flagBadgeMini(code, useGlyphs) + " <#FFD43B>" + MINI.escapeTags(name) + "</#FFD43B>"));
                        if (continueToLobby && plugin.command() != null) {
                            plugin.command().openLobbyDialog(p, true);
                        }
                    }, DialogMenuService.singleUseOptions()))
                    .build());
        }

        // In the first-join flow, leaving the picker still records a choice, the EARTH flag,
        // before opening the lobby. From elsewhere it is a plain Back to the lobby.
        ActionButton exit = ActionButton.builder(MINI.deserialize(continueToLobby ? "<gray>Use Global Earth Flag</gray>" : "<gray>← Back</gray>"))
                .width(150)
                .action(DialogAction.customClick((view, audience) -> {
                    Player p = Bukkit.getPlayer(playerId);
                    if (p == null) return;
                    if (continueToLobby) {
                        plugin.flagService().setPlayerCountry(p, "EARTH");
                        if (plugin.command() != null) plugin.command().openLobbyDialog(p, true);
                    } else {
                        if (plugin.command() != null) plugin.command().openLobbyDialog(p, true);
                    }
                }, DialogMenuService.singleUseOptions()))
                .build();

        // The dialog does not pause the game, can be dismissed with Escape, and closes after any
        // button action. Each button that leads somewhere else reopens a fresh dialog itself.
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(MINI.deserialize("<gradient:#FFB703:#FB8500><bold>🏳 Select Country Flag</bold></gradient>"))
                        .canCloseWithEscape(true)
                        .pause(false)
                        .afterAction(DialogBase.DialogAfterAction.CLOSE)
                        .body(body)
                        .inputs(inputs)
                        .build())
                .type(DialogType.multiAction(buttons)
                        .columns(2)
                        .exitAction(exit)
                        .build()));

        // Showing goes through DialogMenuService rather than directly to the player, as in every
        // method here.
        dialogs.show(playerId, dialog);
    }

    /**
     * A null or blank game id becomes "overall" and other ids are lower-cased. A null sort becomes
     * ELO, and the 0-based page is clamped at 0. The rows arrive asynchronously, so the dialog or
     * chat output appears when the storage future completes.
     */
    public void openLeaderboard(Player player, String gameIdRaw, ProfileStatsStore.LeaderboardSort sortRaw, int page) {
        UUID playerId = player.getUniqueId();
        String gameId = (gameIdRaw == null || gameIdRaw.isBlank()) ? "overall" : gameIdRaw.toLowerCase(Locale.ROOT);
        ProfileStatsStore.LeaderboardSort sort = (sortRaw == null) ? ProfileStatsStore.LeaderboardSort.ELO : sortRaw;
        int safePage = Math.max(0, page);
        int pageSize = 10;

        // Read before the async load, so the choice between chat and dialog reflects the player's
        // state at the moment of the call.
        boolean legacyChat = plugin.viaVersion() != null && plugin.viaVersion().usesLegacyChatFallback(playerId);

        // The offset is the page times 10, so page 2 asks for rows at offset 20, shown as ranks
        // 21–30.
        plugin.storage().loadLeaderboard(gameId, sort, pageSize, safePage * pageSize).thenAccept(entries -> {
            String gameTitle = prettyGame(gameId);
            if (legacyChat) {
                // The player may have left while the query ran, so output is skipped when they are
                // no longer online.
                Player current = Bukkit.getPlayer(playerId);
                if (current == null || !current.isOnline()) return;
                current.sendMessage(MINI.deserialize(
                        "<gold><bold>🏆 " + MINI.escapeTags(gameTitle) + " Leaderboard</bold></gold> <gray>(" + sort.name() + ")</gray>"));
                if (entries.isEmpty()) {
                    current.sendMessage(MINI.deserialize("<gray>No matches recorded yet.</gray>"));
                } else {
                    // Ranks continue across pages: row i on page p is numbered p * 10 + i + 1.
                    for (int i = 0; i < entries.size(); i++) {
                        ProfileStatsStore.PlayerGameStats row = entries.get(i);
                        String badge = plugin.flagService() != null
                                ? plugin.flagService().flagBadgeMiniForViewer(row.countryCode(), playerId) + " "
                                : "";
                        current.sendMessage(MINI.deserialize(
                                "<yellow>#" + (safePage * pageSize + i + 1) + "</yellow> " + badge
                                        + "<white>" + MINI.escapeTags(row.playerName()) + "</white> <gray>—</gray> <gold>"
                                        + row.eloRating() + " ELO</gold> <green>" + row.wins() + "W</green>-<red>"
                                        + row.losses() + "L</red>"));
                    }
                }
                return;
            }

            // The header includes the 1-based page number (safePage + 1) and the active sort's
            // enum name.
            List<DialogBody> body = new ArrayList<>();
            body.add(DialogBody.plainMessage(MINI.deserialize("<gradient:#FFD43B:#FF922B><bold>🏆 "
                    + MINI.escapeTags(gameTitle) + " Leaderboard</bold></gradient> "
                    + "<dark_gray>•</dark_gray> <#74C0FC>Sorted by " + sort.name() + "</#74C0FC> "
                    + "<dark_gray>(Page " + (safePage + 1) + ")</dark_gray>"), 340));

            // An empty page gets a placeholder line instead of rows; the buttons are still built,
            // so the viewer can switch game or sort.
            if (entries.isEmpty()) {
                body.add(DialogBody.plainMessage(MINI.deserialize("<#ADB5BD>No matches recorded for <white>"
                        + MINI.escapeTags(gameTitle) + "</white> yet. Play a match to claim #1!</#ADB5BD>"), 340));
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < entries.size(); i++) {
                    ProfileStatsStore.PlayerGameStats row = entries.get(i);
                    // The same numbering as in chat. Only ranks 1–3 get medal styling, so medals
                    // appear only on page 0.
                    int rank = safePage * pageSize + i + 1;
                    String medal = switch (rank) {
                        case 1 -> "<#FFD43B><bold>🥇 #1</bold></#FFD43B>";
                        case 2 -> "<#DEE2E6><bold>🥈 #2</bold></#DEE2E6>";
                        case 3 -> "<#E8590C><bold>🥉 #3</bold></#E8590C>";
                        default -> "<gray>#" + rank + "</gray>";
                    };
                    String badge = plugin.flagService() != null
                            ? plugin.flagService().flagBadgeMiniForViewer(row.countryCode(), playerId)
                            : "";
                    // The viewer's own row is picked out by comparing UUIDs, not names, so a
                    // renamed player is still highlighted.
                    String nameCol = row.playerId().equals(playerId) ? "<#51CF66><bold>" : "<white>";
                    String nameEnd = row.playerId().equals(playerId) ? "</bold></#51CF66>" : "</white>";

                    sb.append(medal).append(' ')
                            .append(badge).append(' ')
                            .append(nameCol).append(MINI.escapeTags(row.playerName())).append(nameEnd)
                            .append(" <dark_gray>—</dark_gray> <#FFD43B>").append(row.eloRating()).append(" ELO</#FFD43B>")
                            .append(" <dark_gray>|</dark_gray> <#51CF66>").append(row.wins()).append("W</#51CF66>")
                            .append("<gray>-</gray><#FF6B6B>").append(row.losses()).append("L</#FF6B6B>")
                            .append("<gray>-</gray><#74C0FC>").append(row.draws()).append("D</#74C0FC>")
                            .append(" <gray>(").append(String.format(Locale.ROOT, "%.0f%%", row.winRatePercent())).append(")</gray>");

                    // A best streak of 0 or 1 is left out, so only streaks of two or more get the
                    // fire marker.
                    if (row.bestStreak() >= 2) {
                        sb.append(" <#FF922B>🔥").append(row.bestStreak()).append("</#FF922B>");
                    }

                    // Rows are joined by newlines with none after the last, so the message block
                    // has no trailing blank line.
                    if (i + 1 < entries.size()) sb.append('\n');
                }
                body.add(DialogBody.plainMessage(MINI.deserialize(sb.toString()), 420));
            }

            List<ActionButton> buttons = new ArrayList<>();
            // One button per sort value, with the current one marked. Picking a sort keeps the
            // game and restarts at page 0.
            for (ProfileStatsStore.LeaderboardSort s : ProfileStatsStore.LeaderboardSort.values()) {
                boolean active = s == sort;
                buttons.add(ActionButton.builder(MINI.deserialize((active ? "<#FFD43B><bold>● " : "<#74C0FC>")
                                + s.name() + (active ? "</bold></#FFD43B>" : "</#74C0FC>")))
                        .width(82)
                        .action(DialogAction.customClick((v, a) -> {
                            Player p = Bukkit.getPlayer(playerId);
                            if (p != null) openLeaderboard(p, gameId, s, 0);
                        }, DialogMenuService.singleUseOptions()))
                        .build());
            }
            // One button per listed game. Picking a game keeps the sort and restarts at page 0.
            // gameId is already lower-case, so the ignore-case match only affects the highlight.
            for (String g : LEADERBOARD_GAMES) {
                boolean active = g.equalsIgnoreCase(gameId);
                buttons.add(ActionButton.builder(MINI.deserialize((active ? "<#51CF66><bold>✦ " : "<white>")
                                + prettyGame(g) + (active ? "</bold></#51CF66>" : "</white>")))
                        .width(108)
                        .action(DialogAction.customClick((v, a) -> {
                            Player p = Bukkit.getPlayer(playerId);
                            if (p != null) openLeaderboard(p, g, sort, 0);
                        }, DialogMenuService.singleUseOptions()))
                        .build());
            }
            // A previous-page button appears only after page 0.
            if (safePage > 0) {
                buttons.add(ActionButton.builder(Component.text("← Prev Page", NamedTextColor.AQUA)).width(108)
                        .action(DialogAction.customClick((v, a) -> {
                            Player p = Bukkit.getPlayer(playerId);
                            if (p != null) openLeaderboard(p, gameId, sort, safePage - 1);
                        }, DialogMenuService.singleUseOptions())).build());
            }
            // A next-page button appears only when this page came back full (10 rows); a shorter
            // page is treated as the last.
            if (entries.size() >= pageSize) {
                buttons.add(ActionButton.builder(Component.text("Next Page →", NamedTextColor.AQUA)).width(108)
                        .action(DialogAction.customClick((v, a) -> {
                            Player p = Bukkit.getPlayer(playerId);
                            if (p != null) openLeaderboard(p, gameId, sort, safePage + 1);
                        }, DialogMenuService.singleUseOptions())).build());
            }

            ActionButton back = ActionButton.builder(Component.text("← Lobby", NamedTextColor.GRAY))
                    .width(120)
                    .action(DialogAction.customClick((v, a) -> {
                        Player p = Bukkit.getPlayer(playerId);
                        if (p != null && plugin.command() != null) plugin.command().openLobbyDialog(p, true);
                    }, DialogMenuService.singleUseOptions()))
                    .build();

            // Three columns fit the sort, game and paging buttons; the exit slot always returns to
            // the lobby.
            Dialog dialog = Dialog.create(factory -> factory.empty()
                    .base(DialogBase.builder(MINI.deserialize("<gradient:#FFD43B:#FF922B><bold>🏆 GameCraft Leaderboards</bold></gradient>"))
                            .canCloseWithEscape(true).pause(false).afterAction(DialogBase.DialogAfterAction.CLOSE)
                            .body(body).build())
                    .type(DialogType.multiAction(buttons).columns(3).exitAction(back).build()));
            dialogs.show(playerId, dialog);
        });
    }

    /**
     * Convenience overload for callers that hold no profile; the country and render mode are then
     * resolved from the flag service and the storage cache.
     */
    public void openProfileStats(Player viewer, UUID targetId, String targetName) {
        openProfileStats(viewer, targetId, targetName, null);
    }

    /**
     * The target can be another player. The flag and mode buttons are offered only when viewerId
     * equals targetId. When knownProfile is given, it supplies the country code and render mode
     * instead of the flag service and cache.
     */
    public void openProfileStats(Player viewer, UUID targetId, String targetName, ProfileStatsStore.PlayerProfile knownProfile) {
        UUID viewerId = viewer.getUniqueId();
        boolean legacyChat = plugin.viaVersion() != null && plugin.viaVersion().usesLegacyChatFallback(viewerId);
        
        // Check permissions
        boolean canChangeFlag = hasPerm(viewer, "gamecraft.flag.change");
        boolean canSwitchMode = hasPerm(viewer, "gamecraft.mode.switch");
        
        // Every per-game stats row for the target is loaded asynchronously; everything below runs
        // when the future completes.
        plugin.storage().loadAllPlayerStats(targetId).thenAccept(list -> {
            // Country code resolution order: the known profile's code (normalized), then the flag
            // service, then EARTH when neither is available.
            String code = knownProfile != null
                    ? CountryCatalog.normalize(knownProfile.countryCode())
                    : (plugin.flagService() != null
                    ? plugin.flagService().resolveCountryCode(targetId, targetName) : "EARTH");
            String badge = plugin.flagService() != null
                    ? plugin.flagService().flagBadgeMiniForViewer(code, viewerId) : "";

            if (legacyChat) {
                // Skips output if the viewer logged off while the stats loaded.
                Player current = Bukkit.getPlayer(viewerId);
                if (current == null || !current.isOnline()) {
                    return;
                }
                current.sendMessage(MINI.deserialize(
                        badge + " <gold><bold>" + MINI.escapeTags(targetName) + "</bold></gold> "
                                + "<gray>(" + MINI.escapeTags(CountryCatalog.displayName(code)) + ")</gray>"));
                // Chat output lists ELO and W-L-D per game only; win rate and streak appear only
                // in the dialog.
                if (list.isEmpty()) {
                    current.sendMessage(MINI.deserialize("<gray>No games finished yet.</gray>"));
                } else {
                    for (ProfileStatsStore.PlayerGameStats s : list) {
                        current.sendMessage(MINI.deserialize("<aqua>◆ " + prettyGame(s.gameId()) + "</aqua> "
                                + "<gold>" + s.eloRating() + " ELO</gold> "
                                + "<green>" + s.wins() + "W</green>"
                                + "-<red>" + s.losses() + "L</red>"
                                + "-<aqua>" + s.draws() + "D</aqua>"));
                    }
                }
                return;
            }

            // The render-mode preference shown in the header comes from this profile.
            ProfileStatsStore.PlayerProfile prof = knownProfile != null
                    ? knownProfile
                    : plugin.storage().getCachedProfile(targetId, targetName);

            List<DialogBody> body = new ArrayList<>();
            body.add(DialogBody.plainMessage(MINI.deserialize(badge + " <gradient:#FFD43B:#FF922B><bold>" + MINI.escapeTags(targetName) + "</bold></gradient>\n"
                    + "<#ADB5BD>Country:</#ADB5BD> <white>" + MINI.escapeTags(CountryCatalog.displayName(code)) + "</white> <gray>(" + code + ")</gray>\n"
                    + "<#ADB5BD>Render Mode Preference:</#ADB5BD> <#63E6BE>" + prof.renderMode().label() + "</#63E6BE>"), 340));

            // With no finished games the body shows a single placeholder line, and the header
            // still shows country and mode.
            if (list.isEmpty()) {
                body.add(DialogBody.plainMessage(MINI.deserialize("<gray>No games finished yet.</gray>"), 340));
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < list.size(); i++) {
                    ProfileStatsStore.PlayerGameStats s = list.get(i);
                    sb.append("<#63E6BE>◆ <bold>").append(prettyGame(s.gameId())).append("</bold></#63E6BE> ")
                            .append("<#FFD43B>").append(s.eloRating()).append(" ELO</#FFD43B> ")
                            .append("<dark_gray>|</dark_gray> ")
                            .append("<#51CF66>").append(s.wins()).append("W</#51CF66>")
                            .append("-<#FF6B6B>").append(s.losses()).append("L</#FF6B6B>")
                            .append("-<#74C0FC>").append(s.draws()).append("D</#74C0FC>")
                            .append(" <gray>(").append(String.format(Locale.ROOT, "%.0f%%", s.winRatePercent())).append(", best 🔥").append(s.bestStreak()).append(")</gray>");
                    // Newline between game lines only, none after the last.
                    if (i + 1 < list.size()) {
                        sb.append('\n');
                    }
                }
                body.add(DialogBody.plainMessage(MINI.deserialize(sb.toString()), 380));
            }

            List<ActionButton> buttons = new ArrayList<>();
            
            // Action: Change Country Flag (if viewing own profile)
            if (viewerId.equals(targetId) && canChangeFlag && plugin.flagService() != null && plugin.flagService().flagsEnabled() && !plugin.flagService().isBetterChatInstalled()) {
                buttons.add(ActionButton.builder(MINI.deserialize("<#FFD43B>🏳 Change Country Flag</#FFD43B>"))
                        .width(160)
                        .action(DialogAction.customClick((v, a) -> {
                            Player p = Bukkit.getPlayer(viewerId);
                            if (p != null && hasPerm(p, "gamecraft.flag.change")) {
                                openCountryPicker(p, "", 0, false);
                            }
                        }, DialogMenuService.singleUseOptions()))
                        .build());
            }
            
            // Action: Toggle 3D/2D Mode Switch (if viewing own profile)
            if (viewerId.equals(targetId) && canSwitchMode && plugin.boardService() != null && plugin.boardService().isClientModReady(viewerId) && plugin.boardService().is2DGameplayEnabled()) {
                buttons.add(ActionButton.builder(MINI.deserialize("<#74C0FC>🎲 Toggle 2D / 3D Mode</#74C0FC>"))
                        .width(160)
                        .action(DialogAction.customClick((v, a) -> {
                            Player p = Bukkit.getPlayer(viewerId);
                            // The permission and the 2D setting are checked again at click time,
                            // since either may have changed while the dialog was open.
                            if (p != null && hasPerm(p, "gamecraft.mode.switch") && plugin.boardService().is2DGameplayEnabled()) {
                                // Flips the preference: a player now in 2D is switched to 3D and
                                // anyone else to 2D. The new value is saved and confirmed before
                                // the view is refreshed.
                                ProfileStatsStore.RenderMode next = plugin.boardService().uses2DMode(viewerId)
                                        ? ProfileStatsStore.RenderMode.MODE_3D : ProfileStatsStore.RenderMode.MODE_2D;
                                plugin.storage().updateRenderMode(viewerId, p.getName(), next);
                                p.sendMessage(MINI.deserialize("<#51CF66>✓ Switched GameCraft view mode to <bold>" + next.label() + "</bold>!</#51CF66>"));
                                // A player in a game session gets their board view refreshed;
                                // otherwise this profile dialog is reopened.
                                if (plugin.services().sessions().getPlayerSession(viewerId).isPresent()) {
                                    plugin.boardService().refreshViewAfterModeSwitch(p);
                                } else {
                                    openProfileStats(p, targetId, targetName);
                                }
                            }
                        }, DialogMenuService.singleUseOptions()))
                        .build());
            }

            ActionButton back = ActionButton.builder(Component.text("← Lobby", NamedTextColor.GRAY))
                    .width(120)
                    .action(DialogAction.customClick((v, a) -> {
                        Player p = Bukkit.getPlayer(viewerId);
                        if (p != null && plugin.command() != null) plugin.command().openLobbyDialog(p, true);
                    }, DialogMenuService.singleUseOptions()))
                    .build();

            Dialog dialog = Dialog.create(factory -> factory.empty()
                    .base(DialogBase.builder(MINI.deserialize("<gradient:#FFB703:#FB8500><bold>✦ Player Profile & Stats</bold></gradient>"))
                            .canCloseWithEscape(true).pause(false).afterAction(DialogBase.DialogAfterAction.CLOSE)
                            .body(body).build())
                    .type(buttons.isEmpty() ? DialogType.notice(back) : DialogType.multiAction(buttons).columns(2).exitAction(back).build()));
            dialogs.show(viewerId, dialog);
        });
    }

    /**
     * Asks the LuckPerms hook when it is present and falls back to Bukkit's permission check
     * otherwise. A null player is always denied.
     */
    private boolean hasPerm(Player player, String node) {
        if (player == null) return false;
        return plugin.luckPerms() != null
                ? plugin.luckPerms().hasPermission(player, node)
                : player.hasPermission(node);
    }

    /**
     * Builds one download button per client-mod entry from the cached manifest. Legacy-chat
     * clients get a single chat line instead.
     */
    public void openClientModDialog(Player player) {
        UUID playerId = player.getUniqueId();
        if (plugin.viaVersion() != null && plugin.viaVersion().usesLegacyChatFallback(playerId)) {
            player.sendMessage(MINI.deserialize("<aqua><bold>🎲 GameCraft 3D Client Mod:</bold></aqua> "
                    + "<gray>Upgrade to Minecraft 1.21.6+ for 2D Dialogs, or install the optional Fabric/NeoForge client mod for 3D Tables!</gray>"));
            return;
        }

        List<DialogBody> body = new ArrayList<>();
        body.add(DialogBody.plainMessage(MINI.deserialize(
                "<gradient:#74C0FC:#63E6BE><bold>🎲 Upgrade to 3D Tabletops!</bold></gradient>\n"
                + "<#E9ECEF>Vanilla Java clients can play all 8 games in 2D right away (accept the resource pack). "
                + "Install the optional Fabric or NeoForge GameCraft mod to unlock full animated 3D tables, pieces, cards, chairs, "
                + "and custom toasts — and switch freely between 2D and 3D!</#E9ECEF>"), 360));

        List<ActionButton> buttons = new ArrayList<>();
        // Uses only the manifest already cached; nothing is fetched here. Without a manifest
        // service or cached data, no download buttons are built.
        ManifestData data = plugin.manifestService() != null ? plugin.manifestService().cached().orElse(null) : null;
        if (data != null && !data.clientMods().isEmpty()) {
            for (ManifestData.ClientModEntry cm : data.clientMods()) {
                // Entries without a usable URL are skipped, so they never produce a button.
                if (cm.url() == null || cm.url().isBlank()) {
                    continue;
                }
                // The label uses the capitalized loader plus its Minecraft version; the tooltip
                // shows the raw loader name and mod version.
                buttons.add(ActionButton.builder(MINI.deserialize("<#FFD43B>" + capitalize(cm.loader()) + " " + cm.mcVersion() + "</#FFD43B>"))
                        .tooltip(MINI.deserialize("<gray>Download " + cm.loader() + " mod v" + cm.version() + "</gray>"))
                        .width(135)
                        .action(DialogAction.staticAction(ClickEvent.openUrl(cm.url())))
                        .build());
            }
        }

        // Carries no action, so clicking it only dismisses the dialog. With no download buttons,
        // the dialog is a notice holding just this button.
        ActionButton close = ActionButton.builder(Component.text("Close", NamedTextColor.GRAY)).width(120).build();
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(MINI.deserialize("<gradient:#74C0FC:#63E6BE><bold>✦ GameCraft 3D Client Mods</bold></gradient>"))
                        .canCloseWithEscape(true).pause(false).afterAction(DialogBase.DialogAfterAction.CLOSE)
                        .body(body).build())
                .type(buttons.isEmpty() ? DialogType.notice(close) : DialogType.multiAction(buttons).columns(2).exitAction(close).build()));
        dialogs.show(playerId, dialog);
    }

    /**
     * Null, blank and "overall" all map to "Overall". "uno" and "chinese-checkers" get fixed
     * spellings, and any other id goes through capitalize, so "chess" becomes "Chess".
     */
    private static String prettyGame(String id) {
        if (id == null || id.isBlank() || id.equalsIgnoreCase("overall")) return "Overall";
        return switch (id.toLowerCase(Locale.ROOT)) {
            case "uno" -> "UNO";
            case "chinese-checkers" -> "Chinese Checkers";
            default -> capitalize(id);
        };
    }

    /**
     * Upper-cases only the first character and turns later hyphens into spaces, so "my-game"
     * becomes "My game". Null or empty input gives an empty string.
     */
    private static String capitalize(String s) {
        return s == null || s.isEmpty() ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1).replace('-', ' ');
    }
}
