/*
 * Defines the whole /gamecraft command tree for Brigadier and builds the server-side dialog menus
 * that the commands and buttons open. Each command node checks a permission through hasPerm, uses
 * requirePlayer when it needs an in-game sender, and passes control to a private handler. Handlers
 * call the room, session and furniture managers and the plugin's optional services, and null-check
 * the services that may be absent before using them. Dialog buttons store a player UUID and look
 * the player up again on click, then open the next dialog: lobby, game setup, room, timer. All
 * chat output goes through tell, which adds the prefix and parses MiniMessage markup, and text
 * that comes from players, modules or config is passed through safe first.
 */
package io.github.drarevex.gamecraft.paper.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.github.drarevex.gamecraft.api.GameAction;
import io.github.drarevex.gamecraft.api.GameLocation;
import io.github.drarevex.gamecraft.api.GameModule;
import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.api.GameSessionState;
import io.github.drarevex.gamecraft.api.MatchTimerConfig;
import io.github.drarevex.gamecraft.mod.flag.CountryCatalog;
import io.github.drarevex.gamecraft.mod.stats.ProfileStatsStore;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;
import io.github.drarevex.gamecraft.paper.furniture.FurnitureManager;
import io.github.drarevex.gamecraft.paper.menu.DialogMenuService;
import io.github.drarevex.gamecraft.paper.session.GameRoomManager;
import io.github.drarevex.gamecraft.paper.session.GameSessionManagerImpl;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Builds the {@code /gamecraft} command tree and the GameCraft dialog menus.
 */
public final class GameCraftCommand {

    /**
     * One shared MiniMessage parser, used for every dialog label, body text and chat line built in
     * this class.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    /**
     * Gives access to the module manager, config, storage and optional services. Many of these
     * accessors are null-checked at each use, because the matching integration may not be active.
     */
    private final GameCraftPlugin plugin;
    /**
     * Places, finds and removes tables and chairs. It is also asked for a table anchor whenever a
     * solo or computer match starts.
     */
    private final FurnitureManager furniture;
    /**
     * Looks up a player's active session and creates new sessions. Timer, chat, forfeit and
     * internal-choice handling all read the current session state from it.
     */
    private final GameSessionManagerImpl sessions;
    /**
     * Shows each built Dialog to a player by UUID. Every menu method ends by handing its dialog to
     * this service.
     */
    private final DialogMenuService dialogs;
    /**
     * Owns multiplayer rooms and invitations. Its methods report rule violations as
     * IllegalArgumentException or IllegalStateException, and callers here catch both and relay the
     * message to the player.
     */
    private final GameRoomManager rooms;

    /**
     * Only stores the collaborators. Nothing is registered until buildCommand is called, so every
     * manager must already be constructed when this object is created.
     */
    public GameCraftCommand(GameCraftPlugin plugin, FurnitureManager furniture,
                            GameSessionManagerImpl sessions, DialogMenuService dialogs,
                            GameRoomManager rooms) {
        this.plugin = plugin;
        this.furniture = furniture;
        this.sessions = sessions;
        this.dialogs = dialogs;
        this.rooms = rooms;
    }

    /**
     * Returns a built literal node; registering it is left to the caller. Subcommands without
     * requires() are visible to everyone, while the others are hidden and cannot be run by a
     * sender whose hasPerm check fails.
     */
    public LiteralCommandNode<CommandSourceStack> buildCommand() {
        // A bare /gamecraft with no subcommand prints the same help text as /gamecraft help.
        return Commands.literal("gamecraft")
                .executes(context -> {
                    help(context.getSource().getSender());
                    return Command.SINGLE_SUCCESS;
                })
                .then(Commands.literal("help")
                        .executes(context -> {
                            help(context.getSource().getSender());
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("status")
                        .executes(context -> {
                            // status prints server-wide facts to any sender, including the
                            // console, and adds a personal profile section only when the sender is
                            // a player.
                            status(context.getSource().getSender());
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("worlds")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.use"))
                        .executes(context -> {
                            // worlds prints the world policy; it needs gamecraft.use, like most
                            // player-facing subcommands.
                            worldsInfo(context.getSource().getSender());
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("modules")
                        .executes(context -> {
                            // modules and games are two names for the same listing. Neither has a
                            // permission requirement, so the console can use them too.
                            modules(context.getSource().getSender());
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("games")
                        .executes(context -> {
                            modules(context.getSource().getSender());
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("menu")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.use"))
                        .executes(context -> {
                            // menu and play with no arguments both open the lobby dialog, which
                            // applies its own version, world and first-login gates before showing
                            // anything.
                            requirePlayer(context.getSource().getSender(), this::openLobbyDialog);
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("play")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.use"))
                        .executes(context -> {
                            requirePlayer(context.getSource().getSender(), this::openLobbyDialog);
                            return Command.SINGLE_SUCCESS;
                        })
                        .then(Commands.argument("game", StringArgumentType.word())
                                .suggests((context, builder) -> suggestGames(builder))
                                .executes(context -> {
                                    // The id is lowercased before lookup, so /gc play Chess finds
                                    // the chess module. Unlike the longer forms, this form opens
                                    // the setup dialog instead of starting at once.
                                    String gameId = StringArgumentType.getString(context, "game").toLowerCase(Locale.ROOT);
                                    requirePlayer(context.getSource().getSender(), player -> {
                                        // A missing module only produces a message, so a typo
                                        // never throws out of the command callback.
                                        GameModule module = plugin.moduleManager().getModule(gameId).orElse(null);
                                        if (module == null) {
                                            tell(player, "<red>Game not found.</red> <gray>Use <yellow>/gc play</yellow> to browse installed games.</gray>");
                                        } else {
                                            openGameSetupDialog(player, module);
                                        }
                                    });
                                    return Command.SINGLE_SUCCESS;
                                })
                                .then(Commands.argument("mode", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestWords(builder, List.of("solo", "computer", "room")))
                                        .executes(context -> {
                                            // Giving a mode skips the setup dialog. The defaults
                                            // are medium difficulty, seats -1 (meaning "derive
                                            // from the module") and host seat 0.
                                            String game = StringArgumentType.getString(context, "game");
                                            String mode = StringArgumentType.getString(context, "mode");
                                            requirePlayer(context.getSource().getSender(), player ->
                                                    directPlay(player, game, mode, "medium", -1, 0));
                                            return Command.SINGLE_SUCCESS;
                                        })
                                        .then(Commands.argument("difficulty", StringArgumentType.word())
                                                .suggests((context, builder) -> suggestWords(builder, List.of("easy", "medium", "hard", "expert")))
                                                .executes(context -> {
                                                    String game = StringArgumentType.getString(context, "game");
                                                    String mode = StringArgumentType.getString(context, "mode");
                                                    // Difficulty is passed through as typed. directPlay
                                                    // lowercases it but does not check it against the
                                                    // module's supported list.
                                                    String diff = StringArgumentType.getString(context, "difficulty");
                                                    requirePlayer(context.getSource().getSender(), player ->
                                                            directPlay(player, game, mode, diff, -1, 0));
                                                    return Command.SINGLE_SUCCESS;
                                                })
                                                .then(Commands.argument("seats", IntegerArgumentType.integer(1, 10))
                                                        .executes(context -> {
                                                            String game = StringArgumentType.getString(context, "game");
                                                            String mode = StringArgumentType.getString(context, "mode");
                                                            String diff = StringArgumentType.getString(context, "difficulty");
                                                            // Brigadier rejects values outside 1..10 while
                                                            // parsing, so directPlay only sees seat counts in
                                                            // that range here.
                                                            int seats = IntegerArgumentType.getInteger(context, "seats");
                                                            requirePlayer(context.getSource().getSender(), player ->
                                                                    directPlay(player, game, mode, diff, seats, 0));
                                                            return Command.SINGLE_SUCCESS;
                                                        })
                                                        .then(Commands.argument("seat", IntegerArgumentType.integer(0, 9))
                                                                .executes(context -> {
                                                                    String game = StringArgumentType.getString(context, "game");
                                                                    String mode = StringArgumentType.getString(context, "mode");
                                                                    String diff = StringArgumentType.getString(context, "difficulty");
                                                                    int seats = IntegerArgumentType.getInteger(context, "seats");
                                                                    // The seat index is limited to 0..9 by the parser.
                                                                    // directPlay uses it as the human seat order only in
                                                                    // computer matches, and only when it is below the
                                                                    // player count.
                                                                    int seat = IntegerArgumentType.getInteger(context, "seat");
                                                                    requirePlayer(context.getSource().getSender(), player ->
                                                                            directPlay(player, game, mode, diff, seats, seat));
                                                                    return Command.SINGLE_SUCCESS;
                                                                })))))))
                .then(Commands.literal("invite")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.use"))
                        .executes(context -> {
                            requirePlayer(context.getSource().getSender(), this::openRoomDialog);
                            return Command.SINGLE_SUCCESS;
                        })
                        .then(Commands.argument("player", StringArgumentType.greedyString())
                                .suggests((context, builder) -> suggestOnlinePlayers(builder))
                                .executes(context -> {
                                    // greedyString takes the rest of the input, so the name is
                                    // trimmed to remove stray spaces before it reaches the room
                                    // manager.
                                    String target = StringArgumentType.getString(context, "player").trim();
                                    requirePlayer(context.getSource().getSender(), player -> {
                                        try {
                                            // The room manager signals problems such as having no
                                            // room or an unknown target by throwing. The message
                                            // is relayed unchanged because it is already in
                                            // MiniMessage form.
                                            rooms.invite(player, target);
                                        } catch (IllegalArgumentException | IllegalStateException exception) {
                                            tell(player, exception.getMessage());
                                        }
                                    });
                                    return Command.SINGLE_SUCCESS;
                                })))
                .then(Commands.literal("accept")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.use"))
                        .executes(context -> {
                            requirePlayer(context.getSource().getSender(), this::openInvitationsDialog);
                            return Command.SINGLE_SUCCESS;
                        })
                        .then(Commands.argument("host", StringArgumentType.greedyString())
                                .suggests((context, builder) -> suggestOnlinePlayers(builder))
                                .executes(context -> {
                                    // The host is given by name here. The invitations dialog
                                    // instead accepts by the host's UUID.
                                    String host = StringArgumentType.getString(context, "host").trim();
                                    requirePlayer(context.getSource().getSender(), player -> {
                                        try {
                                            // The room dialog opens only when accept reports
                                            // success. A false result leaves the player where they
                                            // were, without a message from this code.
                                            if (rooms.accept(player, host)) {
                                                openRoomDialog(player);
                                            }
                                        } catch (IllegalArgumentException | IllegalStateException exception) {
                                            tell(player, exception.getMessage());
                                        }
                                    });
                                    return Command.SINGLE_SUCCESS;
                                })))
                .then(Commands.literal("start")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.use"))
                        .executes(context -> {
                            requirePlayer(context.getSource().getSender(), player -> {
                                try {
                                    // Start rules, such as a full room or being the host, are
                                    // enforced inside the room manager and come back as
                                    // exceptions.
                                    rooms.start(player);
                                } catch (IllegalArgumentException | IllegalStateException exception) {
                                    tell(player, exception.getMessage());
                                }
                            });
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("cancel")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.use"))
                        .executes(context -> {
                            requirePlayer(context.getSource().getSender(), player -> {
                                try {
                                    // Cancel is routed the same way as start, so errors like not
                                    // being a host reach the player as chat text.
                                    rooms.cancel(player);
                                } catch (IllegalArgumentException | IllegalStateException exception) {
                                    tell(player, exception.getMessage());
                                }
                            });
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("room")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.use"))
                        .executes(context -> {
                            requirePlayer(context.getSource().getSender(), player -> {
                                // show prints the room state in chat first. openRoomDialog then
                                // tries the dialog, which for legacy-chat clients shows the chat
                                // view a second time instead.
                                rooms.show(player);
                                openRoomDialog(player);
                            });
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("timer")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.use"))
                        .executes(context -> {
                            // With no spec the handler chooses between opening the timer dialog
                            // and printing a summary, depending on room role and active session.
                            requirePlayer(context.getSource().getSender(), p -> handleTimerCommand(p, null, null));
                            return Command.SINGLE_SUCCESS;
                        })
                        .then(Commands.argument("spec", StringArgumentType.word())
                                .suggests((context, b) -> suggestWords(b, List.of(
                                        "unlimited", "off", "1+0", "2+1", "3+0", "3+2", "5+0", "5+3", "10+0", "10+5", "15+10",
                                        "15s", "20s", "30s", "45s", "60s", "90s", "5m", "10m")))
                                .executes(context -> {
                                    // The suggested specs are examples only. Any word is accepted
                                    // and parsed later by the room manager, which rejects bad
                                    // formats by throwing.
                                    String spec = StringArgumentType.getString(context, "spec");
                                    requirePlayer(context.getSource().getSender(), p -> handleTimerCommand(p, spec, null));
                                    return Command.SINGLE_SUCCESS;
                                })
                                .then(Commands.argument("behavior", StringArgumentType.word())
                                        .suggests((context, b) -> suggestWords(b, List.of("eliminate", "auto-move", "skip-turn", "draw-card")))
                                        .executes(context -> {
                                            String spec = StringArgumentType.getString(context, "spec");
                                            // The behavior word is passed on raw. Both spec and
                                            // behavior are validated in one setTimer call.
                                            String behavior = StringArgumentType.getString(context, "behavior");
                                            requirePlayer(context.getSource().getSender(), p -> handleTimerCommand(p, spec, behavior));
                                            return Command.SINGLE_SUCCESS;
                                        }))))
                .then(Commands.literal("forfeit")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.use"))
                        .executes(context -> {
                            // Forfeit acts on whatever session the player is in. With no session
                            // it only replies.
                            requirePlayer(context.getSource().getSender(), this::forfeit);
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("sit")
                        .executes(context -> {
                            requirePlayer(context.getSource().getSender(), player -> {
                                // sitNearest returns false when no chair is in range, which is the
                                // only case that produces feedback here.
                                if (!furniture.sitNearest(player)) {
                                    tell(player, "<gray>No GameCraft chair is nearby.</gray>");
                                }
                            });
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("stand")
                        .executes(context -> {
                            // Standing has no feedback and no permission gate; it is passed to the
                            // furniture manager by UUID.
                            requirePlayer(context.getSource().getSender(), player -> furniture.stand(player.getUniqueId()));
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("reload")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.admin"))
                        .executes(context -> {
                            // The reload itself is done by the plugin. The confirmation is sent
                            // unconditionally once reloadGameCraft returns.
                            plugin.reloadGameCraft();
                            tell(context.getSource().getSender(), "<green>✓ GameCraft settings reloaded.</green>");
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("enable")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.admin"))
                        .then(Commands.argument("module", StringArgumentType.word())
                                .executes(context -> {
                                    // enable offers no suggestions, so ids of modules that are not
                                    // loaded can still be typed. setModule checks their format.
                                    setModule(context.getSource().getSender(),
                                            StringArgumentType.getString(context, "module"), true);
                                    return Command.SINGLE_SUCCESS;
                                })))
                .then(Commands.literal("disable")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.admin"))
                        .then(Commands.argument("module", StringArgumentType.word())
                                .suggests((context, builder) -> suggestGames(builder))
                                .executes(context -> {
                                    // disable suggests only the ids of currently loaded modules,
                                    // but accepts any word that passes setModule's format check.
                                    setModule(context.getSource().getSender(),
                                            StringArgumentType.getString(context, "module"), false);
                                    return Command.SINGLE_SUCCESS;
                                })))
                .then(Commands.literal("furniture")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.admin"))
                        .then(Commands.literal("table")
                                .then(Commands.argument("game", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestGames(builder))
                                        .executes(context -> {
                                            // The game id is lowercased before placement, matching
                                            // the lowercase ids used for lookups and table model
                                            // keys.
                                            String game = StringArgumentType.getString(context, "game")
                                                    .toLowerCase(Locale.ROOT);
                                            requirePlayer(context.getSource().getSender(), p -> placeFurnitureTable(p, game));
                                            return Command.SINGLE_SUCCESS;
                                        })))
                        .then(Commands.literal("chair")
                                .executes(context -> {
                                    // The plain chair form passes a null game id to the furniture
                                    // manager, which decides what a chair without a game means.
                                    requirePlayer(context.getSource().getSender(), p -> placeFurnitureChair(p, null));
                                    return Command.SINGLE_SUCCESS;
                                })
                                .then(Commands.argument("game", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestGames(builder))
                                        .executes(context -> {
                                            String game = StringArgumentType.getString(context, "game")
                                                    .toLowerCase(Locale.ROOT);
                                            requirePlayer(context.getSource().getSender(), p -> placeFurnitureChair(p, game));
                                            return Command.SINGLE_SUCCESS;
                                        })))
                        .then(Commands.literal("give")
                                .then(Commands.literal("table")
                                        .then(Commands.argument("game", StringArgumentType.word())
                                                .suggests((context, builder) -> suggestGames(builder))
                                                .executes(context -> {
                                                    String game = StringArgumentType.getString(context, "game")
                                                            .toLowerCase(Locale.ROOT);
                                                    // The self-give form requires an in-game sender, who
                                                    // is both the recipient and the one told the result.
                                                    requirePlayer(context.getSource().getSender(), p -> giveTableItem(p, game, p));
                                                    return Command.SINGLE_SUCCESS;
                                                })
                                                .then(Commands.argument("player", StringArgumentType.greedyString())
                                                        .suggests((context, builder) -> suggestOnlinePlayers(builder))
                                                        .executes(context -> {
                                                            String game = StringArgumentType.getString(context, "game")
                                                                    .toLowerCase(Locale.ROOT);
                                                            // The target must be online under that exact full
                                                            // name. Offline or partial names get an error
                                                            // instead of a lookup.
                                                            Player target = Bukkit.getPlayerExact(
                                                                    StringArgumentType.getString(context, "player").trim());
                                                            if (target == null) {
                                                                tell(context.getSource().getSender(), "<red>That player is not online.</red>");
                                                            } else {
                                                                // This form does not use requirePlayer, so the
                                                                // console can give items to a named online player
                                                                // and receives the confirmation itself.
                                                                giveTableItem(context.getSource().getSender(), game, target);
                                                            }
                                                            return Command.SINGLE_SUCCESS;
                                                        }))))
                                .then(Commands.literal("chair")
                                        .then(Commands.argument("game", StringArgumentType.word())
                                                .suggests((context, builder) -> suggestGames(builder))
                                                .executes(context -> {
                                                    String game = StringArgumentType.getString(context, "game")
                                                            .toLowerCase(Locale.ROOT);
                                                    requirePlayer(context.getSource().getSender(), p -> giveChairItem(p, game, p));
                                                    return Command.SINGLE_SUCCESS;
                                                })
                                                .then(Commands.argument("player", StringArgumentType.greedyString())
                                                        .suggests((context, builder) -> suggestOnlinePlayers(builder))
                                                        .executes(context -> {
                                                            String game = StringArgumentType.getString(context, "game")
                                                                    .toLowerCase(Locale.ROOT);
                                                            Player target = Bukkit.getPlayerExact(
                                                                    StringArgumentType.getString(context, "player").trim());
                                                            if (target == null) {
                                                                tell(context.getSource().getSender(), "<red>That player is not online.</red>");
                                                            } else {
                                                                giveChairItem(context.getSource().getSender(), game, target);
                                                            }
                                                            return Command.SINGLE_SUCCESS;
                                                        }))))
                                .then(Commands.argument("game", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestGames(builder))
                                        .executes(context -> {
                                            // Shorthand: give <game> [player] with no table/chair
                                            // keyword always gives a table item.
                                            String game = StringArgumentType.getString(context, "game")
                                                    .toLowerCase(Locale.ROOT);
                                            requirePlayer(context.getSource().getSender(), p -> giveTableItem(p, game, p));
                                            return Command.SINGLE_SUCCESS;
                                        })
                                        .then(Commands.argument("player", StringArgumentType.greedyString())
                                                .suggests((context, builder) -> suggestOnlinePlayers(builder))
                                                .executes(context -> {
                                                    String game = StringArgumentType.getString(context, "game")
                                                            .toLowerCase(Locale.ROOT);
                                                    String targetName = StringArgumentType.getString(context, "player").trim();
                                                    Player target = Bukkit.getPlayerExact(targetName);
                                                    if (target == null) {
                                                        tell(context.getSource().getSender(), "<red>That player is not online.</red>");
                                                    } else {
                                                        giveTableItem(context.getSource().getSender(), game, target);
                                                    }
                                                    return Command.SINGLE_SUCCESS;
                                                }))))
                        .then(Commands.literal("remove")
                                .executes(context -> {
                                    // Removal uses the block the player is looking at, so it needs
                                    // an in-game sender.
                                    requirePlayer(context.getSource().getSender(), this::removeLookedAtFurniture);
                                    return Command.SINGLE_SUCCESS;
                                })))
                .then(Commands.literal("mode")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.mode.switch"))
                        .executes(context -> {
                            // Mode switching has its own permission node, separate from
                            // gamecraft.use.
                            requirePlayer(context.getSource().getSender(), p -> handleModeCommand(p, null));
                            return Command.SINGLE_SUCCESS;
                        })
                        .then(Commands.argument("mode", StringArgumentType.word())
                                .suggests((context, b) -> suggestWords(b, List.of("2d", "3d", "auto")))
                                .executes(context -> {
                                    String mode = StringArgumentType.getString(context, "mode");
                                    requirePlayer(context.getSource().getSender(), p -> handleModeCommand(p, mode));
                                    return Command.SINGLE_SUCCESS;
                                })))
                .then(Commands.literal("flag")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.flag.change"))
                        .executes(context -> {
                            requirePlayer(context.getSource().getSender(), p -> handleFlagCommand(p, null));
                            return Command.SINGLE_SUCCESS;
                        })
                        .then(Commands.argument("country", StringArgumentType.greedyString())
                                .suggests((context, b) -> {
                                    // Suggestions compare each country code lowercased with the
                                    // typed text, so typing "de" matches a code stored as "DE".
                                    String rem = b.getRemainingLowerCase();
                                    CountryCatalog.POPULAR_CODES.stream()
                                            .filter(c -> c.toLowerCase(Locale.ROOT).startsWith(rem))
                                            .forEach(b::suggest);
                                    return b.buildFuture();
                                })
                                .executes(context -> {
                                    String countryQuery = StringArgumentType.getString(context, "country");
                                    requirePlayer(context.getSource().getSender(), p -> handleFlagCommand(p, countryQuery));
                                    return Command.SINGLE_SUCCESS;
                                })))
                .then(buildLeaderboardCommand("leaderboard"))
                .then(buildLeaderboardCommand("lb"))
                .then(buildLeaderboardCommand("top"))
                .then(Commands.literal("stats")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.use"))
                        .executes(context -> {
                            // stats with no name shows the sender's own profile; a name may refer
                            // to an online player or to stored stats.
                            requirePlayer(context.getSource().getSender(), p -> handleStatsCommand(p, null));
                            return Command.SINGLE_SUCCESS;
                        })
                        .then(Commands.argument("player", StringArgumentType.greedyString())
                                .suggests((context, b) -> suggestOnlinePlayers(b))
                                .executes(context -> {
                                    String target = StringArgumentType.getString(context, "player").trim();
                                    requirePlayer(context.getSource().getSender(), p -> handleStatsCommand(p, target));
                                    return Command.SINGLE_SUCCESS;
                                })))
                .then(Commands.literal("chat")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.chat.toggle"))
                        .executes(context -> {
                            // The chat channel word is optional; words other than match or global
                            // behave like no word at all.
                            requirePlayer(context.getSource().getSender(), p -> handleChatCommand(p, null));
                            return Command.SINGLE_SUCCESS;
                        })
                        .then(Commands.argument("channel", StringArgumentType.word())
                                .suggests((context, b) -> suggestWords(b, List.of("match", "global")))
                                .executes(context -> {
                                    String channel = StringArgumentType.getString(context, "channel");
                                    requirePlayer(context.getSource().getSender(), p -> handleChatCommand(p, channel));
                                    return Command.SINGLE_SUCCESS;
                                })))
                .then(Commands.literal("news")
                        .executes(context -> {
                            // news works for any sender. Player identity is only used to filter
                            // the announcements.
                            handleNewsCommand(context.getSource().getSender());
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("pack")
                        .executes(context -> {
                            // The pack prompt needs a player to send to, so the console is refused
                            // by requirePlayer.
                            requirePlayer(context.getSource().getSender(), this::handlePackCommand);
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("clientmod")
                        .executes(context -> {
                            requirePlayer(context.getSource().getSender(), p -> {
                                // When the feature dialogs service is absent this subcommand does
                                // nothing, without any message.
                                if (plugin.featureDialogs() != null) plugin.featureDialogs().openClientModDialog(p);
                            });
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("update")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.admin"))
                        .executes(context -> {
                            // update and update check are the same action: a fresh manifest fetch
                            // followed by a version report.
                            handleUpdateCheck(context.getSource().getSender());
                            return Command.SINGLE_SUCCESS;
                        })
                        .then(Commands.literal("check")
                                .executes(context -> {
                                    handleUpdateCheck(context.getSource().getSender());
                                    return Command.SINGLE_SUCCESS;
                                }))
                        .then(Commands.literal("core")
                                .executes(context -> {
                                    // Without a version argument the literal string "latest" is
                                    // sent to the manifest service as the version to fetch.
                                    handleUpdateCore(context.getSource().getSender(), "latest");
                                    return Command.SINGLE_SUCCESS;
                                })
                                .then(Commands.argument("version", StringArgumentType.word())
                                        .executes(context -> {
                                            handleUpdateCore(context.getSource().getSender(),
                                                    StringArgumentType.getString(context, "version"));
                                            return Command.SINGLE_SUCCESS;
                                        })))
                        .then(Commands.literal("module")
                                .then(Commands.argument("moduleId", StringArgumentType.word())
                                        .suggests((context, b) -> suggestWords(b,
                                                List.of("all", "chess", "checkers", "ludo", "chinese-checkers", "monopoly", "uno", "solitaire", "sudoku")))
                                        .executes(context -> {
                                            // The suggested module ids are a fixed list. Any word
                                            // is accepted, and "all" is handled specially in
                                            // handleUpdateModule.
                                            handleUpdateModule(context.getSource().getSender(),
                                                    StringArgumentType.getString(context, "moduleId"), "latest");
                                            return Command.SINGLE_SUCCESS;
                                        })
                                        .then(Commands.argument("version", StringArgumentType.word())
                                                .executes(context -> {
                                                    handleUpdateModule(context.getSource().getSender(),
                                                            StringArgumentType.getString(context, "moduleId"),
                                                            StringArgumentType.getString(context, "version"));
                                                    return Command.SINGLE_SUCCESS;
                                                })))))
                .then(Commands.literal("_choice")
                        .requires(source -> hasPerm(source.getSender(), "gamecraft.use"))
                        .then(Commands.argument("session", StringArgumentType.word())
                                .then(Commands.argument("actionType", StringArgumentType.word())
                                        .then(Commands.argument("choice", StringArgumentType.greedyString())
                                                .executes(context -> {
                                                    // Internal choice entry point. It takes a session
                                                    // UUID, an action type word and a greedy free-text
                                                    // choice, so the choice may contain spaces.
                                                    requirePlayer(context.getSource().getSender(), p -> handleInternalChoice(p,
                                                            StringArgumentType.getString(context, "session"),
                                                            StringArgumentType.getString(context, "actionType"),
                                                            StringArgumentType.getString(context, "choice")));
                                                    return Command.SINGLE_SUCCESS;
                                                }))))).build();
    }

    /**
     * Returns a new builder on each call, so the three aliases become separate nodes with
     * identical children.
     */
    private LiteralArgumentBuilder<CommandSourceStack> buildLeaderboardCommand(String alias) {
        return Commands.literal(alias)
                .requires(source -> hasPerm(source.getSender(), "gamecraft.leaderboard"))
                .executes(context -> {
                    // With no arguments the leaderboard opens on the overall board sorted by elo.
                    requirePlayer(context.getSource().getSender(), p -> openLeaderboardCmd(p, "overall", "elo"));
                    return Command.SINGLE_SUCCESS;
                })
                .then(Commands.argument("game", StringArgumentType.word())
                        .suggests((context, b) -> suggestWords(b,
                                List.of("overall", "chess", "checkers", "ludo", "chinese-checkers", "monopoly", "uno", "solitaire", "sudoku")))
                        .executes(context -> {
                            String game = StringArgumentType.getString(context, "game");
                            requirePlayer(context.getSource().getSender(), p -> openLeaderboardCmd(p, game, "elo"));
                            return Command.SINGLE_SUCCESS;
                        })
                        .then(Commands.argument("sort", StringArgumentType.word())
                                .suggests((context, b) -> suggestWords(b, List.of("elo", "wins", "winrate", "streak")))
                                .executes(context -> {
                                    String game = StringArgumentType.getString(context, "game");
                                    String sort = StringArgumentType.getString(context, "sort");
                                    requirePlayer(context.getSource().getSender(), p -> openLeaderboardCmd(p, game, sort));
                                    return Command.SINGLE_SUCCESS;
                                })));
    }

    /**
     * Opens the lobby with the first-login country prompt allowed.
     */
    public void openLobbyDialog(Player player) {
        openLobbyDialog(player, false);
    }

    /**
     * Checks the gates in order and returns at the first one that applies: a blocked old client
     * gets a message, a disallowed world gets its reason, legacy-chat clients get the chat lobby,
     * and first-time players are sent to the country picker unless skipCountryPrompt is true. Only
     * then is the dialog built.
     */
    public void openLobbyDialog(Player player, boolean skipCountryPrompt) {
        UUID playerId = player.getUniqueId();
        // The version check comes before everything else, so a blocked client never reaches the
        // world check or any dialog.
        if (plugin.viaVersion() != null && plugin.viaVersion().isLegacyBlocked(playerId)) {
            tell(player, "<red>Please join on Minecraft 1.21.6+ to play GameCraft on this server.</red>");
            return;
        }
        // A null game id asks the world service whether GameCraft in general is allowed in the
        // player's current world.
        if (plugin.worldService() != null) {
            var worldCheck = plugin.worldService().checkPlayerWorld(player, null);
            if (!worldCheck.allowed()) {
                tell(player, "<red>" + safe(worldCheck.reason()) + "</red>");
                return;
            }
        }
        // A legacy client gets the chat lobby only when the renderer exists. If the renderer is
        // null, the player falls through to the dialog path.
        if (plugin.viaVersion() != null && plugin.viaVersion().usesLegacyChatFallback(playerId) && plugin.legacyChatRenderer() != null) {
            plugin.legacyChatRenderer().showLegacyLobby(player);
            return;
        }
        // Passing true for the last argument marks this as the first-time prompt. The mode-switch
        // button reopens the lobby with skipCountryPrompt so this branch is not hit again.
        if (!skipCountryPrompt && plugin.flagService() != null
                && plugin.flagService().needsFirstTimeCountryPrompt(player)
                && plugin.featureDialogs() != null) {
            plugin.featureDialogs().openCountryPicker(player, "", 0, true);
            return;
        }

        // Modules are sorted by display name, so button order is stable across openings no matter
        // what order the modules loaded in.
        List<GameModule> available = plugin.moduleManager().loadedModules().stream()
                .sorted(Comparator.comparing(module -> module.descriptor().displayName()))
                .toList();
        // The invite count and room view are read once, when the dialog is built. Labels such as
        // "Invitations (2)" do not update while the dialog stays open.
        int pendingInvites = rooms.pendingInvites(player).size();
        GameRoomManager.RoomView currentRoom = rooms.roomView(player);
        // Bedrock takes priority over mod state in both the status text and the button choices
        // below.
        boolean modReady = plugin.boardService() != null && plugin.boardService().isClientModReady(playerId);
        boolean bedrockReady = plugin.bedrockBridge() != null && plugin.bedrockBridge().isBedrockPlayer(playerId);
        boolean using2D = plugin.boardService() != null && plugin.boardService().uses2DMode(playerId);

        // Without the flag service the name is only escaped. With it, the service builds the name
        // with the player's own flag as seen by themselves.
        String flaggedSelf = plugin.flagService() != null
                ? plugin.flagService().formatPlayerMiniForViewer(playerId, player.getName(), playerId)
                : safe(player.getName());

        List<DialogBody> body = new ArrayList<>();
        // The status line is chosen in order: Bedrock, then a connected client mod with its
        // current 2D or 3D view, otherwise the plain 2D dialog notice.
        body.add(DialogBody.plainMessage(MINI.deserialize(
                "<#ADB5BD>Player:</#ADB5BD> " + flaggedSelf + "\n" + (
                bedrockReady
                        ? "<#63E6BE>✓ Bedrock / Geyser 3D + Forms ready.</#63E6BE> <gray>(Bedrock resource pack required)</gray>"
                        : modReady
                            ? "<#51CF66>✓ 3D Client Mod connected</#51CF66> <dark_gray>•</dark_gray> <#FFD43B>Active View: "
                                + (using2D ? "2D Dialog" : "3D Tabletop") + "</#FFD43B> <gray>(Switch anytime via /gc mode)</gray>"
                            : "<#63E6BE>✓ 2D Dialog Gameplay Ready!</#63E6BE> <gray>No client mod needed — play all games in 2D, or install the optional 3D mod via /gc clientmod.</gray>"
        ))));
        // The room line appears only while the player belongs to a room, e.g. "Chess (1/2
        // players)".
        if (currentRoom != null) {
            body.add(DialogBody.plainMessage(MINI.deserialize(
                    "<aqua>Active room:</aqua> <white>" + safe(capitalize(currentRoom.gameId())) + "</white> <gray>("
                            + currentRoom.joined() + "/" + currentRoom.capacity() + " players)</gray>")));
        }
        // With no modules the lobby still opens, so the social and profile buttons stay reachable,
        // and explains how to install games.
        if (available.isEmpty()) {
            body.add(DialogBody.plainMessage(MINI.deserialize(
                    "<gray>No game modules are installed yet. Use <yellow>/gc update module all</yellow> or copy module JARs into <yellow>plugins/GameCraft/modules/</yellow>.</gray>")));
        }

        // Buttons are laid out two per row (columns(2) below), in the order they are added.
        List<ActionButton> buttons = new ArrayList<>();

        // Multiplayer
        buttons.add(ActionButton.builder(MINI.deserialize(
                        pendingInvites == 0 ? "<aqua>✉ Invitations</aqua>" : "<gold>✉ Invitations (" + pendingInvites + ")</gold>"))
                .tooltip(Component.text(
                        pendingInvites == 0 ? "View multiplayer invitations from friends." : "You have " + pendingInvites + " pending room invitation(s).",
                        NamedTextColor.GRAY))
                .width(150)
                .action(DialogAction.customClick((view, audience) -> {
                    // Click handlers look the player up again by UUID instead of using the Player
                    // captured at build time, and do nothing if the player has since left.
                    Player current = Bukkit.getPlayer(playerId);
                    if (current != null) openInvitationsDialog(current);
                }, DialogMenuService.singleUseOptions()))
                .build());

        buttons.add(ActionButton.builder(MINI.deserialize(
                        currentRoom == null ? "<yellow>★ Room & Lobby</yellow>" : "<green>★ My Room (" + currentRoom.joined() + "/" + currentRoom.capacity() + ")</green>"))
                .tooltip(Component.text(
                        "Invite players, inspect seats, start, or leave a multiplayer room.", NamedTextColor.GRAY))
                .width(150)
                .action(DialogAction.customClick((view, audience) -> {
                    Player current = Bukkit.getPlayer(playerId);
                    if (current != null) openRoomDialog(current);
                }, DialogMenuService.singleUseOptions()))
                .build());

        // Leaderboard
        if (hasPerm(player, "gamecraft.leaderboard")) {
            buttons.add(ActionButton.builder(MINI.deserialize("<#FFD43B>🏆 Leaderboards</#FFD43B>"))
                    .tooltip(Component.text("View ELO rankings, wins, streaks, and player country flags.", NamedTextColor.GRAY))
                    .width(150)
                    .action(DialogAction.customClick((view, audience) -> {
                        Player current = Bukkit.getPlayer(playerId);
                        // The permission is checked again at click time, because it may have been
                        // revoked after the dialog was built.
                        if (current != null && hasPerm(current, "gamecraft.leaderboard") && plugin.featureDialogs() != null) {
                            plugin.featureDialogs().openLeaderboard(current, "overall", ProfileStatsStore.LeaderboardSort.ELO, 0);
                        }
                    }, DialogMenuService.singleUseOptions()))
                    .build());
        }

        // Profile
        buttons.add(ActionButton.builder(MINI.deserialize("<#63E6BE>🏳 Flag & Profile</#63E6BE>"))
                .tooltip(Component.text("Inspect your stats or change your GameCraft country flag.", NamedTextColor.GRAY))
                .width(150)
                .action(DialogAction.customClick((view, audience) -> {
                    Player current = Bukkit.getPlayer(playerId);
                    if (current != null && plugin.featureDialogs() != null) {
                        plugin.featureDialogs().openProfileStats(current, current.getUniqueId(), current.getName());
                    }
                }, DialogMenuService.singleUseOptions()))
                .build());

        // Mode switcher / Client mod setup
        if (modReady && !bedrockReady && hasPerm(player, "gamecraft.mode.switch") && (using2D || plugin.boardService() != null && plugin.boardService().is2DGameplayEnabled())) {
            // Shown only to a modded, non-Bedrock player with the switch permission. The player
            // must be in 2D (switching to 3D is always offered) or 2D must be enabled server-wide.
            // Modded players without the permission get neither this nor the download button.
            buttons.add(ActionButton.builder(MINI.deserialize(
                            using2D ? "<#74C0FC>🎲 Switch to 3D Mode</#74C0FC>" : "<#74C0FC>🗺 Switch to 2D Mode</#74C0FC>"))
                    .tooltip(Component.text("Your 3D mod is installed — switch freely between 2D Dialogs and 3D Tables!", NamedTextColor.GRAY))
                    .width(150)
                    .action(DialogAction.customClick((view, audience) -> {
                        Player current = Bukkit.getPlayer(playerId);
                        if (current != null && hasPerm(current, "gamecraft.mode.switch")) {
                            // The target mode is fixed when the dialog is built. After switching,
                            // the lobby reopens with the country prompt skipped.
                            handleModeCommand(current, using2D ? "3d" : "2d");
                            openLobbyDialog(current, true);
                        }
                    }, DialogMenuService.singleUseOptions()))
                    .build());
        } else if (!modReady && !bedrockReady) {
            // Plain Java clients without the mod see a download button instead, since they cannot
            // switch to 3D.
            buttons.add(ActionButton.builder(MINI.deserialize("<#E599F7>⬇ Get 3D Client Mod</#E599F7>"))
                    .tooltip(Component.text("Optional Fabric/NeoForge mod for animated 3D tables, pieces & cards.", NamedTextColor.GRAY))
                    .width(150)
                    .action(DialogAction.customClick((view, audience) -> {
                        Player current = Bukkit.getPlayer(playerId);
                        if (current != null && plugin.featureDialogs() != null) {
                            plugin.featureDialogs().openClientModDialog(current);
                        }
                    }, DialogMenuService.singleUseOptions()))
                    .build());
        }

        // Games
        for (GameModule module : available) {
            // Each game button stores only the module id, and the tooltip lists the player range,
            // e.g. "Players: 2–4 • Computer available".
            String moduleId = module.descriptor().id();
            Component tooltip = MINI.deserialize("<white>" + safe(module.descriptor().description()) + "</white>"
                    + "\n<gray>Players: " + module.minPlayers() + "–" + module.maxPlayers()
                    + (module.supportsComputer() ? " • Computer available" : "") + "</gray>");
            buttons.add(ActionButton.builder(MINI.deserialize("<yellow><bold>" + safe(module.descriptor().displayName()) + "</bold></yellow>"))
                    .tooltip(tooltip)
                    .width(150)
                    .action(DialogAction.customClick((view, audience) -> {
                        Player current = Bukkit.getPlayer(playerId);
                        // The module is looked up again on click, so a module unloaded since the
                        // lobby was built is skipped quietly.
                        GameModule resolved = plugin.moduleManager().getModule(moduleId).orElse(null);
                        if (current != null && resolved != null) openGameSetupDialog(current, resolved);
                    }, DialogMenuService.singleUseOptions()))
                    .build());
        }

        // The exit button has no action of its own; with afterAction CLOSE it just dismisses the
        // dialog.
        ActionButton close = ActionButton.builder(Component.text("Close", NamedTextColor.GRAY)).width(120).build();
        // pause(false) keeps single-player worlds running while the menu is open, and Escape
        // closes it like the exit button.
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(MINI.deserialize("<gold><bold>✦ GameCraft Lobby</bold></gold>"))
                        .canCloseWithEscape(true)
                        .pause(false)
                        .afterAction(DialogBase.DialogAfterAction.CLOSE)
                        .body(body)
                        .build())
                .type(DialogType.multiAction(buttons)
                        .columns(2)
                        .exitAction(close)
                        .build()));
        // The dialog is delivered through the menu service by UUID, the same path every menu in
        // this class uses.
        dialogs.show(playerId, dialog);
    }

    /**
     * Gates on game permission, world rules and legacy-chat fallback, then builds a form. Each
     * input appears only when the module offers a real choice. The confirm handler reads the
     * inputs back, applies defaults for any input that was left out, and passes the result to
     * launchFromSetup.
     */
    private void openGameSetupDialog(Player player, GameModule module) {
        UUID playerId = player.getUniqueId();
        String gameId = module.descriptor().id();
        // A per-game permission check runs only when the permission hook is present; otherwise any
        // player who reached the lobby may open setup.
        if (plugin.luckPerms() != null && !plugin.luckPerms().canPlayGame(player, gameId)) {
            tell(player, "<red>You do not have permission to play " + safe(module.descriptor().displayName()) + ".</red>");
            return;
        }
        if (plugin.worldService() != null) {
            var worldCheck = plugin.worldService().checkPlayerWorld(player, gameId);
            if (!worldCheck.allowed()) {
                tell(player, "<red>" + safe(worldCheck.reason()) + "</red>");
                return;
            }
        }
        // Legacy-chat clients get a chat-based setup from the renderer and never see the form
        // below.
        if (plugin.viaVersion() != null && plugin.viaVersion().usesLegacyChatFallback(playerId) && plugin.legacyChatRenderer() != null) {
            plugin.legacyChatRenderer().showLegacyGameSetup(player, module);
            return;
        }

        // The preview is a paper item that borrows the game's table model, falling back to the
        // wooden table model for unknown ids.
        ItemStack preview = ItemStack.of(Material.PAPER);
        preview.setData(io.papermc.paper.datacomponent.DataComponentTypes.ITEM_MODEL, tableModelKey(gameId));
        List<DialogBody> body = List.of(DialogBody.item(preview)
                .description(DialogBody.plainMessage(MINI.deserialize("<white>" + safe(module.descriptor().description()) + "</white>")))
                .showTooltip(false)
                .build());

        List<DialogInput> inputs = new ArrayList<>();

        // Mode options based on capabilities
        List<SingleOptionDialogInput.OptionEntry> modeEntries = new ArrayList<>();
        // Modes are added in the order solo, computer, room. Each entry is the initial selection
        // only if nothing was added before it, so the first available mode is the default.
        if (module.minPlayers() <= 1) {
            modeEntries.add(SingleOptionDialogInput.OptionEntry.create("solo",
                    Component.text("Solo", NamedTextColor.GREEN), modeEntries.isEmpty()));
        }
        if (module.supportsComputer()) {
            modeEntries.add(SingleOptionDialogInput.OptionEntry.create("computer",
                    Component.text("vs Computer", NamedTextColor.LIGHT_PURPLE), modeEntries.isEmpty()));
        }
        if (module.maxPlayers() >= 2) {
            modeEntries.add(SingleOptionDialogInput.OptionEntry.create("room",
                    Component.text("Multiplayer Room", NamedTextColor.AQUA), modeEntries.isEmpty()));
        }
        // A module with minPlayers above 1, no computer support and maxPlayers below 2 has no
        // mode, so setup stops with a message.
        if (modeEntries.isEmpty()) {
            tell(player, "<red>This game module does not provide a playable mode.</red>");
            return;
        }
        // With exactly one mode there is no selector. The confirm handler then gets null for
        // "mode" and falls back to defaultMode.
        if (modeEntries.size() > 1) {
            inputs.add(DialogInput.singleOption("mode", Component.text("Mode", NamedTextColor.GOLD), modeEntries)
                    .width(220)
                    .build());
        }

        // Seats slider
        if (module.maxPlayers() > module.minPlayers()) {
            // The slider appears only when the seat count can vary. Its start value is min(max(2,
            // minPlayers), maxPlayers): min 1 and max 4 gives 2, min 3 and max 6 gives 3.
            int defaultSeats = Math.max(2, module.minPlayers());
            inputs.add(DialogInput.numberRange("seats", Component.text("Total Seats", NamedTextColor.YELLOW),
                            module.minPlayers(), module.maxPlayers())
                    .step(1.0F)
                    .initial((float) Math.min(defaultSeats, module.maxPlayers()))
                    .width(220)
                    .build());
        }

        // Difficulty selection
        List<String> difficulties = module.supportedDifficulties();
        // A module that lists no difficulties is treated as offering only medium, which also sets
        // the default below.
        if (difficulties.isEmpty()) difficulties = List.of("medium");
        // The selector appears only with two or more difficulties; medium is preselected when
        // present.
        if (difficulties.size() > 1) {
            List<SingleOptionDialogInput.OptionEntry> diffEntries = new ArrayList<>();
            for (String diff : difficulties) {
                diffEntries.add(SingleOptionDialogInput.OptionEntry.create(diff,
                        Component.text(capitalize(diff), NamedTextColor.AQUA),
                        diff.equalsIgnoreCase("medium")));
            }
            inputs.add(DialogInput.singleOption("difficulty", Component.text("Difficulty", NamedTextColor.AQUA), diffEntries)
                    .width(220)
                    .build());
        }

        // Seat side / color choice for multi-seat games
        if (gameId.equals("chess") || gameId.equals("checkers") || gameId.equals("ludo") || gameId.equals("chinese-checkers") || gameId.equals("monopoly")) {
            // Only these five games get a side picker. Option ids are seat indexes as strings,
            // with "random" as the default; the confirm handler limits the index to the chosen
            // seat count.
            List<SingleOptionDialogInput.OptionEntry> seatEntries = new ArrayList<>();
            seatEntries.add(SingleOptionDialogInput.OptionEntry.create("random",
                    Component.text("🎲 Random", NamedTextColor.LIGHT_PURPLE), true));
            switch (gameId) {
                case "chess" -> {
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("0", Component.text("♔ White", NamedTextColor.WHITE), false));
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("1", Component.text("♚ Black", NamedTextColor.GRAY), false));
                }
                case "checkers" -> {
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("0", Component.text("● Red", NamedTextColor.RED), false));
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("1", Component.text("● Black", NamedTextColor.GRAY), false));
                }
                case "ludo" -> {
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("0", Component.text("● Red", NamedTextColor.RED), false));
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("1", Component.text("● Yellow", NamedTextColor.YELLOW), false));
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("2", Component.text("● Blue", NamedTextColor.AQUA), false));
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("3", Component.text("● Green", NamedTextColor.GREEN), false));
                }
                case "chinese-checkers" -> {
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("0", Component.text("★ Red", NamedTextColor.RED), false));
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("1", Component.text("★ Yellow", NamedTextColor.YELLOW), false));
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("2", Component.text("★ Blue", NamedTextColor.AQUA), false));
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("3", Component.text("★ Green", NamedTextColor.GREEN), false));
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("4", Component.text("★ Purple", NamedTextColor.LIGHT_PURPLE), false));
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("5", Component.text("★ Orange", NamedTextColor.GOLD), false));
                }
                case "monopoly" -> {
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("0", Component.text("🎩 Red", NamedTextColor.RED), false));
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("1", Component.text("🎩 Blue", NamedTextColor.AQUA), false));
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("2", Component.text("🎩 Yellow", NamedTextColor.YELLOW), false));
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("3", Component.text("🎩 Green", NamedTextColor.GREEN), false));
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("4", Component.text("🎩 White", NamedTextColor.WHITE), false));
                    seatEntries.add(SingleOptionDialogInput.OptionEntry.create("5", Component.text("🎩 Purple", NamedTextColor.LIGHT_PURPLE), false));
                }
            }
            inputs.add(DialogInput.singleOption("seat", Component.text("Your Side / Color", NamedTextColor.YELLOW), seatEntries)
                    .width(220).build());
        }

        // 2v2 Teams for Ludo
        if (gameId.equals("ludo")) {
            // The team toggle is offered for every ludo setup, but the confirm handler only
            // honours it when exactly four seats are chosen.
            inputs.add(DialogInput.bool("teams", Component.text("2 vs 2 Team Mode (4 seats)", NamedTextColor.GOLD))
                    .initial(false).build());
        }

        // Timer / Clock presets
        List<MatchTimerConfig.Preset> timerPresets = MatchTimerConfig.presetsForGame(gameId);
        // Presets are listed in the order returned by presetsForGame; the first is preselected and
        // shown green, the rest yellow.
        List<SingleOptionDialogInput.OptionEntry> timerEntries = new ArrayList<>();
        for (int i = 0; i < timerPresets.size(); i++) {
            MatchTimerConfig.Preset p = timerPresets.get(i);
            timerEntries.add(SingleOptionDialogInput.OptionEntry.create(
                    p.id(),
                    Component.text(p.label(), i == 0 ? NamedTextColor.GREEN : NamedTextColor.YELLOW),
                    i == 0));
        }
        inputs.add(DialogInput.singleOption("timer", Component.text("⏱ Timer / Clock", NamedTextColor.GOLD), timerEntries)
                .width(220).build());

        List<MatchTimerConfig.TimeoutBehavior> timeoutBehaviors = MatchTimerConfig.supportedTimeoutBehaviors(gameId);
        MatchTimerConfig.TimeoutBehavior defaultBehavior = MatchTimerConfig.defaultTimeoutBehavior(gameId);
        // The timeout selector appears only when more than one behavior applies to this game, with
        // the game's default behavior preselected.
        if (timeoutBehaviors.size() > 1) {
            List<SingleOptionDialogInput.OptionEntry> behaviorEntries = new ArrayList<>();
            for (MatchTimerConfig.TimeoutBehavior b : timeoutBehaviors) {
                behaviorEntries.add(SingleOptionDialogInput.OptionEntry.create(
                        b.id(),
                        Component.text(MatchTimerConfig.timeoutBehaviorLabel(gameId, b), NamedTextColor.AQUA),
                        b == defaultBehavior));
            }
            inputs.add(DialogInput.singleOption("timeout", Component.text("On Time Out", NamedTextColor.RED), behaviorEntries)
                    .width(220).build());
        }

        // Fixed once, when the dialog is built; the click handler uses these when the matching
        // input is missing or blank.
        String defaultMode = modeEntries.get(0).id();
        // Medium is used when listed, otherwise the first supported difficulty, so a module
        // listing only "hard" and "expert" defaults to hard.
        String defaultDifficulty = difficulties.contains("medium") ? "medium" : difficulties.get(0);

        ActionButton confirm = ActionButton.builder(Component.text("Play / Create Room", NamedTextColor.GREEN))
                .tooltip(Component.text("Launch match or create a multiplayer lobby with these settings.", NamedTextColor.GRAY))
                .width(150)
                .action(DialogAction.customClick((view, audience) -> {
                    // The offline check stops a late click from starting a match for a player who
                    // has already left.
                    Player current = Bukkit.getPlayer(playerId);
                    if (current == null || !current.isOnline()) return;
                    // A hidden selector yields null and an unselected one a blank string; both
                    // fall back to the first available mode.
                    String mode = view.getText("mode");
                    if (mode == null || mode.isBlank()) mode = defaultMode;
                    Float rawSeats = view.getFloat("seats");
                    // Solo is always 1 seat. Other modes use the rounded slider value, or max(2,
                    // minPlayers) with no slider: a value of 3.4 becomes 3.
                    int seats = mode.equals("solo") ? 1 : (rawSeats != null ? Math.round(rawSeats) : Math.max(2, module.minPlayers()));
                    // A non-solo mode with fewer than two seats is raised: with min 1 and a slider
                    // at 1, computer mode becomes 2 seats.
                    if (!mode.equals("solo") && seats < 2) seats = Math.max(2, module.minPlayers());
                    // Final clamp into [minPlayers, maxPlayers]. For example, max 4 and a value of
                    // 6 gives 4.
                    seats = Math.max(module.minPlayers(), Math.min(module.maxPlayers(), seats));
                    String difficulty = view.getText("difficulty");
                    if (difficulty == null || difficulty.isBlank()) difficulty = defaultDifficulty;
                    String rawSeat = view.getText("seat");
                    int hostSeat = 0;
                    // Random picks a seat from 0 to seats−1; the max(1, …) guard keeps nextInt
                    // from getting zero.
                    if ("random".equals(rawSeat)) {
                        hostSeat = java.util.concurrent.ThreadLocalRandom.current().nextInt(Math.max(1, seats));
                    } else if (rawSeat != null && !rawSeat.isBlank()) {
                        try {
                            // A numeric seat is clamped to [0, seats−1], so monopoly seat "5" with
                            // four seats becomes 3. Text that is not a number falls back to seat
                            // 0.
                            hostSeat = Math.min(seats - 1, Math.max(0, Integer.parseInt(rawSeat)));
                        } catch (NumberFormatException ignored) {
                            hostSeat = 0;
                        }
                    }
                    // Team mode needs all three: the toggle on, the game being ludo, and exactly
                    // four seats. Otherwise it is silently off.
                    boolean teamMode = Boolean.TRUE.equals(view.getBoolean("teams")) && gameId.equals("ludo") && seats == 4;
                    String timerRaw = view.getText("timer");
                    String timeoutRaw = view.getText("timeout");
                    // A missing timeout input passes null to parse; the result of that is decided
                    // by MatchTimerConfig.
                    MatchTimerConfig.TimeoutBehavior behavior = MatchTimerConfig.TimeoutBehavior.parse(timeoutRaw);
                    MatchTimerConfig timerConfig = MatchTimerConfig.unlimited();
                    try {
                        // A timer spec that fails to parse does not abort the launch: the match
                        // starts unlimited instead.
                        timerConfig = MatchTimerConfig.parseSpec(gameId, timerRaw, behavior);
                    } catch (IllegalArgumentException ignored) {
                        timerConfig = MatchTimerConfig.unlimited();
                    }
                    // All values reaching launchFromSetup are non-null and already clamped, so it
                    // applies no defaults of its own apart from the timer guard.
                    launchFromSetup(current, module, mode, seats, difficulty, hostSeat, teamMode, timerConfig);
                }, DialogMenuService.singleUseOptions()))
                .build();

        // Back returns to the lobby, and the lobby repeats its gates.
        ActionButton back = ActionButton.builder(Component.text("← Back", NamedTextColor.GRAY))
                .width(120)
                .action(DialogAction.customClick((view, audience) -> {
                    Player current = Bukkit.getPlayer(playerId);
                    if (current != null) openLobbyDialog(current);
                }, DialogMenuService.singleUseOptions()))
                .build();

        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(MINI.deserialize("<gold><bold>✦ " + safe(module.descriptor().displayName())
                                + " Setup</bold></gold>"))
                        .canCloseWithEscape(true)
                        .pause(false)
                        .afterAction(DialogBase.DialogAfterAction.CLOSE)
                        .body(body)
                        .inputs(inputs)
                        .build())
                .type(DialogType.confirmation(confirm, back)));
        dialogs.show(playerId, dialog);
    }

    /**
     * Routes by mode. A room is created with every setup choice, including the timer, and its
     * dialog opens. Solo and computer modes start a session at once, with setup choices stored as
     * session properties.
     */
    private void launchFromSetup(Player player, GameModule module, String mode, int seats,
                                 String difficulty, int hostSeat, boolean teamMode, MatchTimerConfig timerConfig) {
        MatchTimerConfig resolvedTimer = timerConfig != null ? timerConfig : MatchTimerConfig.unlimited();
        // In room mode the seat count becomes the room capacity and the host seat is reserved for
        // the creator.
        if (mode.equals("room")) {
            try {
                rooms.create(player, module, seats, difficulty, teamMode, hostSeat, resolvedTimer);
                openRoomDialog(player);
            } catch (IllegalArgumentException | IllegalStateException exception) {
                // Room manager messages are already formatted and are passed on as they are, while
                // session errors below are wrapped in red and escaped.
                tell(player, exception.getMessage());
            }
            return;
        }
        try {
            boolean computer = mode.equals("computer");
            // Session options travel as string properties, e.g.
            // {"human-seat-order":"1","team-mode":"true"} for a computer ludo match with the host
            // in seat 1.
            java.util.Map<String, String> properties = new java.util.HashMap<>();
            if (computer) properties.put("human-seat-order", Integer.toString(hostSeat));
            if (teamMode) properties.put("team-mode", "true");
            // Timer properties are merged last, so any key they share with the entries above
            // replaces it.
            properties.putAll(resolvedTimer.toProperties());
            // Uses the canonical id from the descriptor, not the text the player typed.
            GameSession session = startSessionWithTable(player, module.descriptor().id(), difficulty, computer, seats, properties);
            session.broadcastMessage(
                    "<#63E6BE>✦ Press <bold><#FFD43B>TAB</#FFD43B></bold> anytime to see every player, computer bot, and live standings!</#63E6BE>");
        } catch (IllegalArgumentException | IllegalStateException exception) {
            // Session exception messages are escaped, so markup characters in them show as literal
            // text.
            tell(player, "<red>" + safe(exception.getMessage()) + "</red>");
        }
    }

    /**
     * Lists pending invitations as join buttons, shows a notice with a Back button when there are
     * none, and falls back to the chat view for legacy clients.
     */
    private void openInvitationsDialog(Player player) {
        UUID playerId = player.getUniqueId();
        // Legacy-chat clients get the chat room view instead of a dialog.
        if (plugin.viaVersion() != null && plugin.viaVersion().usesLegacyChatFallback(playerId)) {
            rooms.show(player);
            return;
        }
        List<GameRoomManager.InviteView> invites = rooms.pendingInvites(player);
        ActionButton back = ActionButton.builder(Component.text("← Back", NamedTextColor.GRAY))
                .width(120)
                .action(DialogAction.customClick((view, audience) -> {
                    Player current = Bukkit.getPlayer(playerId);
                    if (current != null) openLobbyDialog(current);
                }, DialogMenuService.singleUseOptions()))
                .build();
        // With no invitations, a notice dialog with only Back is shown, so the player is never
        // left with an empty button list.
        if (invites.isEmpty()) {
            Dialog dialog = Dialog.create(factory -> factory.empty()
                    .base(DialogBase.builder(MINI.deserialize("<gold>✦ Multiplayer Invitations</gold>"))
                            .canCloseWithEscape(true).pause(false)
                            .afterAction(DialogBase.DialogAfterAction.CLOSE)
                            .body(List.of(DialogBody.plainMessage(Component.text(
                                    "You have no pending invitations. When a friend invites you, accept it here.",
                                    NamedTextColor.GRAY))))
                            .build())
                    .type(DialogType.notice(back)));
            dialogs.show(playerId, dialog);
            return;
        }
        // One button per invite, in the order pendingInvites returns them, each labelled e.g.
        // "Join Alex's Chinese checkers room".
        List<ActionButton> buttons = invites.stream()
                .map(invite -> ActionButton.builder(MINI.deserialize(
                                "<green>Join " + safe(invite.hostName()) + "'s " + safe(capitalize(invite.gameId())) + " room</green>"))
                        .tooltip(Component.text(invite.joined() + "/" + invite.capacity() + " players joined.",
                                NamedTextColor.GRAY))
                        .width(220)
                        .action(DialogAction.customClick((view, audience) -> {
                            Player current = Bukkit.getPlayer(playerId);
                            if (current == null) return;
                            try {
                                // Accepts by the host's UUID captured when the dialog was built,
                                // then opens the room dialog. Errors, such as an expired invite,
                                // come back as a chat message.
                                rooms.accept(current, invite.hostId());
                                openRoomDialog(current);
                            } catch (IllegalArgumentException | IllegalStateException exception) {
                                tell(current, exception.getMessage());
                            }
                        }, DialogMenuService.singleUseOptions()))
                        .build())
                .toList();
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(MINI.deserialize("<gold>✦ Multiplayer Invitations</gold>"))
                        .canCloseWithEscape(true).pause(false)
                        .afterAction(DialogBase.DialogAfterAction.CLOSE)
                        .body(List.of(DialogBody.plainMessage(Component.text(
                                "Select an invitation to join the room:", NamedTextColor.GRAY))))
                        .build())
                .type(DialogType.multiAction(buttons).columns(1).exitAction(back).build()));
        dialogs.show(playerId, dialog);
    }

    /**
     * Shows the player's current room. Hosts get invite, timer, start and cancel buttons, and
     * other members get only leave. A player not in a room sees a notice, and legacy clients get
     * the chat view.
     */
    private void openRoomDialog(Player player) {
        UUID playerId = player.getUniqueId();
        if (plugin.viaVersion() != null && plugin.viaVersion().usesLegacyChatFallback(playerId)) {
            rooms.show(player);
            return;
        }
        // The room view is read once here; later changes show only when the dialog is opened
        // again.
        GameRoomManager.RoomView room = rooms.roomView(player);
        ActionButton back = ActionButton.builder(Component.text("← Lobby", NamedTextColor.GRAY))
                .width(120)
                .action(DialogAction.customClick((view, audience) -> {
                    Player current = Bukkit.getPlayer(playerId);
                    if (current != null) openLobbyDialog(current);
                }, DialogMenuService.singleUseOptions()))
                .build();
        if (room == null) {
            Dialog dialog = Dialog.create(factory -> factory.empty()
                    .base(DialogBase.builder(MINI.deserialize("<gold>✦ Multiplayer Room</gold>"))
                            .canCloseWithEscape(true).pause(false)
                            .afterAction(DialogBase.DialogAfterAction.CLOSE)
                            .body(List.of(DialogBody.plainMessage(Component.text(
                                    "You aren't in a room yet. Pick a game and choose Multiplayer Room to host one.",
                                    NamedTextColor.GRAY))))
                            .build())
                    .type(DialogType.notice(back)));
            dialogs.show(playerId, dialog);
            return;
        }
        ItemStack icon = ItemStack.of(Material.PAPER);
        icon.setData(io.papermc.paper.datacomponent.DataComponentTypes.ITEM_MODEL, tableModelKey(room.gameId()));
        // The body shows the game, filled and total seats, the team flag, member names and the
        // timer summary, with member names joined by commas and escaped.
        List<DialogBody> body = List.of(
                DialogBody.item(icon)
                        .description(DialogBody.plainMessage(MINI.deserialize(
                                "<aqua>" + safe(capitalize(room.gameId())) + "</aqua> <gray>• "
                                        + room.joined() + "/" + room.capacity() + " seats"
                                        + (room.teamMode() ? " • 2 vs 2" : "") + "</gray>")))
                        .showTooltip(false)
                        .build(),
                DialogBody.plainMessage(MINI.deserialize(
                        "<gray>Players:</gray> <white>" + safe(String.join(", ", room.memberNames())) + "</white>"
                                + "\n<gray>Timer:</gray> <yellow>⏱ " + safe(room.timerConfig().summaryLabel(room.gameId())) + "</yellow>")));

        List<ActionButton> buttons = new ArrayList<>();
        // host() decides the whole button set, so all management actions are shown only to the
        // room creator.
        if (room.host()) {
            buttons.add(ActionButton.builder(Component.text("✉ Invite Online Players", NamedTextColor.GREEN))
                    .tooltip(Component.text("Pick online players to invite to your room.", NamedTextColor.GRAY))
                    .width(200)
                    .action(DialogAction.customClick((view, audience) -> {
                        Player current = Bukkit.getPlayer(playerId);
                        if (current != null) openInviteCandidatesDialog(current);
                    }, DialogMenuService.singleUseOptions()))
                    .build());
            buttons.add(ActionButton.builder(MINI.deserialize("<#FFD43B>⏱ Configure Timer (" + safe(room.timerConfig().compactRuleLabel()) + ")</#FFD43B>"))
                    .tooltip(Component.text("Choose Unlimited, presets, custom time/increment, or timeout behavior before starting.", NamedTextColor.GRAY))
                    .width(200)
                    .action(DialogAction.customClick((view, audience) -> {
                        Player current = Bukkit.getPlayer(playerId);
                        if (current != null) openRoomTimerDialog(current);
                    }, DialogMenuService.singleUseOptions()))
                    .build());
            // The start button's colour and tooltip reflect whether joined ≥ capacity at build
            // time. Whether starting is allowed is decided by rooms.start.
            buttons.add(ActionButton.builder(Component.text("▶ Start Multiplayer Match",
                            room.joined() >= room.capacity() ? NamedTextColor.GOLD : NamedTextColor.YELLOW))
                    .tooltip(Component.text(
                            room.joined() >= room.capacity()
                                    ? "All seats are filled! Click to start."
                                    : "Starts once all " + room.capacity() + " seats are filled.", NamedTextColor.GRAY))
                    .width(200)
                    .action(DialogAction.customClick((view, audience) -> {
                        Player current = Bukkit.getPlayer(playerId);
                        if (current == null) return;
                        try {
                            rooms.start(current);
                        } catch (IllegalArgumentException | IllegalStateException exception) {
                            tell(current, exception.getMessage());
                        }
                    }, DialogMenuService.singleUseOptions()))
                    .build());
            // After a successful cancel the host returns to the lobby. A failure keeps them here
            // with an error in chat.
            buttons.add(ActionButton.builder(Component.text("✕ Cancel Room", NamedTextColor.RED))
                    .tooltip(Component.text("Close this room and notify all members.", NamedTextColor.GRAY))
                    .width(200)
                    .action(DialogAction.customClick((view, audience) -> {
                        Player current = Bukkit.getPlayer(playerId);
                        if (current == null) return;
                        try {
                            rooms.cancel(current);
                            openLobbyDialog(current);
                        } catch (IllegalArgumentException | IllegalStateException exception) {
                            tell(current, exception.getMessage());
                        }
                    }, DialogMenuService.singleUseOptions()))
                    .build());
        } else {
            // Non-host members can only leave; success returns them to the lobby.
            buttons.add(ActionButton.builder(Component.text("✕ Leave Room", NamedTextColor.RED))
                    .width(200)
                    .action(DialogAction.customClick((view, audience) -> {
                        Player current = Bukkit.getPlayer(playerId);
                        if (current == null) return;
                        try {
                            rooms.leave(current);
                            openLobbyDialog(current);
                        } catch (IllegalArgumentException | IllegalStateException exception) {
                            tell(current, exception.getMessage());
                        }
                    }, DialogMenuService.singleUseOptions()))
                    .build());
        }

        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(MINI.deserialize("<gold>✦ Multiplayer Room</gold>"))
                        .canCloseWithEscape(true).pause(false)
                        .afterAction(DialogBase.DialogAfterAction.CLOSE)
                        .body(body)
                        .build())
                .type(DialogType.multiAction(buttons).columns(1).exitAction(back).build()));
        dialogs.show(playerId, dialog);
    }

    /**
     * Without a spec, chooses what to show based on the player's situation. With a spec, passes it
     * to the room manager, which rejects changes that are not allowed by throwing.
     */
    private void handleTimerCommand(Player player, String specRaw, String behaviorRaw) {
        GameRoomManager.RoomView room = rooms.roomView(player);
        // A blank spec counts as no spec, so /gc timer followed by spaces only shows information.
        if (specRaw == null || specRaw.isBlank()) {
            // Hosts on legacy clients get the current timer and example commands in chat, since
            // they cannot use the dialog.
            if (room != null && room.host()) {
                if (plugin.viaVersion() != null && plugin.viaVersion().usesLegacyChatFallback(player.getUniqueId())) {
                    tell(player, "<#FFD43B>⏱ Current Room Timer:</#FFD43B> <white>" + safe(room.timerConfig().summaryLabel(room.gameId())) + "</white>");
                    tell(player, "<gray>Change with <yellow>/gc timer unlimited</yellow>, <yellow>/gc timer 5+3</yellow>, <yellow>/gc timer 30s draw-card</yellow>, or <yellow>/gc timer 20s eliminate</yellow>.</gray>");
                } else {
                    openRoomTimerDialog(player);
                }
                return;
            }
            // Non-host members see the timer read-only, with a note that only the host can edit
            // it.
            if (room != null) {
                tell(player, "<#FFD43B>⏱ Room Timer:</#FFD43B> <white>" + safe(room.timerConfig().summaryLabel(room.gameId())) + "</white> <gray>(Only the host can edit timer settings.)</gray>");
                return;
            }
            // Outside any room, an active session's timer is rebuilt from that session's stored
            // properties.
            GameSession active = sessions.getPlayerSession(player.getUniqueId()).orElse(null);
            if (active != null) {
                MatchTimerConfig cfg = MatchTimerConfig.fromProperties(active.properties(), active.moduleId());
                tell(player, "<#FFD43B>⏱ Active Match Timer:</#FFD43B> <white>" + safe(cfg.summaryLabel(active.moduleId())) + "</white>");
                return;
            }
            tell(player, "<#FFD43B>⏱ Timer Usage:</#FFD43B> <gray>Host a room first with <yellow>/gc play</yellow>, then run:</gray>");
            tell(player, "<#63E6BE>/gc timer unlimited</#63E6BE> <dark_gray>•</dark_gray> <#63E6BE>/gc timer 5+3</#63E6BE> <dark_gray>•</dark_gray> <#63E6BE>/gc timer 30s draw-card</#63E6BE> <dark_gray>•</dark_gray> <#63E6BE>/gc timer 20s eliminate</#63E6BE>");
            return;
        }
        try {
            // Editing is attempted even for players without a room; the room manager's exception
            // tells them why it failed.
            rooms.setTimer(player, specRaw, behaviorRaw);
        } catch (IllegalArgumentException | IllegalStateException ex) {
            tell(player, ex.getMessage());
        }
    }

    /**
     * Lists a custom-entry button, every preset for the room's game with the current one ticked,
     * and one button per timeout behavior. Each click applies the change and reopens this dialog,
     * so the marks update.
     */
    private void openRoomTimerDialog(Player host) {
        UUID hostId = host.getUniqueId();
        GameRoomManager.RoomView room = rooms.roomView(host);
        // Only the room host can open this dialog; everyone else gets a hint instead.
        if (room == null || !room.host()) {
            tell(host, "<yellow>Host a multiplayer room first to configure timer settings.</yellow>");
            return;
        }
        String gameId = room.gameId();
        MatchTimerConfig cur = room.timerConfig();
        List<DialogBody> body = List.of(DialogBody.plainMessage(MINI.deserialize(
                "<#FFD43B>Current Timer:</#FFD43B> <white><bold>" + safe(cur.summaryLabel(gameId)) + "</bold></white>"
                        + "\n<gray>Select Unlimited, a quick preset, a custom time/increment, or change what happens when time runs out:</gray>")));

        List<ActionButton> buttons = new ArrayList<>();
        // The custom entry is the first button, so it is always the first cell of the two-column
        // grid.
        buttons.add(ActionButton.builder(MINI.deserialize("<#E599F7><bold>⚙ Custom Time & Behavior…</bold></#E599F7>"))
                .tooltip(Component.text("Enter any custom clock+increment (e.g. 7+4), move timer (e.g. 25s, 2m), or Unlimited.", NamedTextColor.GRAY))
                .width(155)
                .action(DialogAction.customClick((view, audience) -> {
                    Player p = Bukkit.getPlayer(hostId);
                    if (p != null) openCustomTimerDialog(p);
                }, DialogMenuService.singleUseOptions()))
                .build());

        for (MatchTimerConfig.Preset preset : MatchTimerConfig.presetsForGame(gameId)) {
            // A preset is marked when both it and the current timer are untimed, or when mode,
            // initial, increment and move seconds all match. For example, current 5+3 matches the
            // "5+3" preset.
            boolean selected = (!cur.isTimed() && !preset.config().isTimed())
                    || (cur.mode() == preset.config().mode()
                        && cur.initialSeconds() == preset.config().initialSeconds()
                        && cur.incrementSeconds() == preset.config().incrementSeconds()
                        && cur.moveSeconds() == preset.config().moveSeconds());
            String lbl = selected ? "<#51CF66><bold>✓ " + safe(preset.label()) + "</bold></#51CF66>" : "<#FFD43B>" + safe(preset.label()) + "</#FFD43B>";
            buttons.add(ActionButton.builder(MINI.deserialize(lbl))
                    .tooltip(Component.text("Set timer to " + preset.label(), NamedTextColor.GRAY))
                    .width(155)
                    .action(DialogAction.customClick((view, audience) -> {
                        Player p = Bukkit.getPlayer(hostId);
                        if (p == null) return;
                        try {
                            // A timed preset keeps the host's current timeout behavior, while an
                            // untimed preset is replaced by a plain unlimited config.
                            MatchTimerConfig next = preset.config().isTimed()
                                    ? preset.config().withTimeoutBehavior(gameId, cur.timeoutBehavior())
                                    : MatchTimerConfig.unlimited();
                            rooms.setTimer(p, next);
                            // Reopening right after the change rebuilds the dialog from the
                            // updated room, so the tick moves to the chosen preset.
                            openRoomTimerDialog(p);
                        } catch (IllegalArgumentException | IllegalStateException ex) {
                            tell(p, ex.getMessage());
                        }
                    }, DialogMenuService.singleUseOptions()))
                    .build());
        }

        List<MatchTimerConfig.TimeoutBehavior> behaviors = MatchTimerConfig.supportedTimeoutBehaviors(gameId);
        // Behavior buttons appear only when more than one behavior applies to this game; the
        // active one is shown bold with a dot.
        if (behaviors.size() > 1) {
            for (MatchTimerConfig.TimeoutBehavior b : behaviors) {
                boolean active = cur.timeoutBehavior() == b;
                String bLabel = (active ? "<#63E6BE><bold>● " : "<#74C0FC>") + "Timeout: " + safe(MatchTimerConfig.timeoutBehaviorLabel(gameId, b)) + (active ? "</bold></#63E6BE>" : "</#74C0FC>");
                buttons.add(ActionButton.builder(MINI.deserialize(bLabel))
                        .tooltip(Component.text("Choose what happens when a player runs out of time.", NamedTextColor.GRAY))
                        .width(155)
                        .action(DialogAction.customClick((view, audience) -> {
                            Player p = Bukkit.getPlayer(hostId);
                            if (p == null) return;
                            try {
                                // Changes only what happens on timeout; the clock values stay as
                                // they were.
                                rooms.setTimeoutBehavior(p, b);
                                openRoomTimerDialog(p);
                            } catch (IllegalArgumentException | IllegalStateException ex) {
                                tell(p, ex.getMessage());
                            }
                        }, DialogMenuService.singleUseOptions()))
                        .build());
            }
        }

        ActionButton back = ActionButton.builder(Component.text("← Back to Room", NamedTextColor.GRAY))
                .width(140)
                .action(DialogAction.customClick((view, audience) -> {
                    Player p = Bukkit.getPlayer(hostId);
                    if (p != null) openRoomDialog(p);
                }, DialogMenuService.singleUseOptions()))
                .build();

        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(MINI.deserialize("<gold><bold>⏱ Configure Room Timer</bold></gold>"))
                        .canCloseWithEscape(true).pause(false)
                        .afterAction(DialogBase.DialogAfterAction.CLOSE)
                        .body(body)
                        .build())
                .type(DialogType.multiAction(buttons).columns(2).exitAction(back).build()));
        // The dialog is shown by host UUID, so every reopen replaces the previous view.
        dialogs.show(hostId, dialog);
    }

    /**
     * Lets the host type a timer spec and optionally pick a timeout behavior. The text field
     * starts with the current timer written in spec form, so applying without edits keeps it.
     */
    private void openCustomTimerDialog(Player host) {
        UUID hostId = host.getUniqueId();
        GameRoomManager.RoomView room = rooms.roomView(host);
        // Returns with no message, because this is only reached from the host's own timer dialog.
        if (room == null || !room.host()) return;
        String gameId = room.gameId();
        MatchTimerConfig cur = room.timerConfig();
        // Turns the current config back into text: untimed gives "unlimited", a player clock its
        // compact rule such as "5+3", a per-move timer e.g. "30s", anything else a compact
        // duration of the initial seconds.
        String initialSpec = !cur.isTimed() ? "unlimited"
                : cur.mode() == MatchTimerConfig.Mode.PLAYER_CLOCK ? cur.compactRuleLabel()
                : cur.mode() == MatchTimerConfig.Mode.PER_MOVE ? (cur.moveSeconds() + "s")
                : MatchTimerConfig.formatCompactDuration(cur.initialSeconds());

        // The example list depends on what the game supports: player clocks first, then match
        // limits, otherwise per-move times.
        String examples = MatchTimerConfig.supportsPlayerClock(gameId)
                ? "unlimited, 5+3, 10+5, 2+1, 90s+2s, 30s, 45s"
                : MatchTimerConfig.supportsMatchLimit(gameId)
                ? "unlimited, 30s, 45s, 5m, 10m, 15m"
                : "unlimited, 15s, 25s, 45s, 1m30s, 2m";

        List<DialogBody> body = List.of(DialogBody.plainMessage(MINI.deserialize(
                "<#E9ECEF>Enter any custom timer format or <green>unlimited</green>:\n<gray>Examples: <yellow>" + safe(examples) + "</yellow></gray>")));
        List<DialogInput> inputs = new ArrayList<>();
        inputs.add(DialogInput.text("custom_time", Component.text("Custom Time / Clock", NamedTextColor.GOLD))
                .initial(initialSpec)
                .width(240).build());

        // The behavior selector is present only when the game has more than one behavior;
        // otherwise view.getText("timeout") returns null on save.
        List<MatchTimerConfig.TimeoutBehavior> behaviors = MatchTimerConfig.supportedTimeoutBehaviors(gameId);
        if (behaviors.size() > 1) {
            List<SingleOptionDialogInput.OptionEntry> entries = new ArrayList<>();
            for (MatchTimerConfig.TimeoutBehavior b : behaviors) {
                entries.add(SingleOptionDialogInput.OptionEntry.create(
                        b.id(),
                        Component.text(MatchTimerConfig.timeoutBehaviorLabel(gameId, b), NamedTextColor.AQUA),
                        b == cur.timeoutBehavior()));
            }
            inputs.add(DialogInput.singleOption("timeout", Component.text("On Time Out", NamedTextColor.RED), entries).width(240).build());
        }

        ActionButton save = ActionButton.builder(Component.text("✓ Apply Timer", NamedTextColor.GREEN))
                .width(140)
                .action(DialogAction.customClick((view, audience) -> {
                    Player p = Bukkit.getPlayer(hostId);
                    if (p == null) return;
                    String rawSpec = view.getText("custom_time");
                    String rawBehavior = view.getText("timeout");
                    try {
                        // A missing text value is treated as "unlimited", and typed text is
                        // trimmed before parsing.
                        rooms.setTimer(p, rawSpec == null ? "unlimited" : rawSpec.trim(), rawBehavior);
                        openRoomDialog(p);
                    } catch (IllegalArgumentException | IllegalStateException ex) {
                        tell(p, "<red>" + ex.getMessage() + "</red>");
                        // After a rejected spec the custom dialog is reopened, so the host can
                        // correct the entry without going back through presets.
                        openCustomTimerDialog(p);
                    }
                }, DialogMenuService.singleUseOptions()))
                .build();
        ActionButton back = ActionButton.builder(Component.text("← Presets", NamedTextColor.GRAY))
                .width(120)
                .action(DialogAction.customClick((view, audience) -> {
                    Player p = Bukkit.getPlayer(hostId);
                    if (p != null) openRoomTimerDialog(p);
                }, DialogMenuService.singleUseOptions()))
                .build();

        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(MINI.deserialize("<gold><bold>⚙ Custom Room Timer</bold></gold>"))
                        .canCloseWithEscape(true).pause(false)
                        .afterAction(DialogBase.DialogAfterAction.CLOSE)
                        .body(body).inputs(inputs).build())
                .type(DialogType.confirmation(save, back)));
        dialogs.show(hostId, dialog);
    }

    /**
     * Lists the online players the room manager allows to be invited, with players on other
     * servers in the network labelled by server name. A click sends the invite and goes back to
     * the room.
     */
    private void openInviteCandidatesDialog(Player player) {
        UUID playerId = player.getUniqueId();
        List<GameRoomManager.InviteCandidate> candidates;
        try {
            // The candidate query itself can fail, e.g. when the player hosts no room; the error
            // is shown and no dialog opens.
            candidates = rooms.onlineInviteCandidates(player);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            tell(player, exception.getMessage());
            return;
        }
        ActionButton back = ActionButton.builder(Component.text("← Back to Room", NamedTextColor.GRAY))
                .width(140)
                .action(DialogAction.customClick((view, audience) -> {
                    Player current = Bukkit.getPlayer(playerId);
                    if (current != null) openRoomDialog(current);
                }, DialogMenuService.singleUseOptions()))
                .build();
        // An empty candidate list gives a notice explaining that players already in a game or room
        // are excluded.
        if (candidates.isEmpty()) {
            Dialog dialog = Dialog.create(factory -> factory.empty()
                    .base(DialogBase.builder(MINI.deserialize("<gold>✦ Invite Online Players</gold>"))
                            .canCloseWithEscape(true).pause(false)
                            .afterAction(DialogBase.DialogAfterAction.CLOSE)
                            .body(List.of(DialogBody.plainMessage(Component.text(
                                    "No eligible players are online right now. Players already in a game or room cannot be invited.",
                                    NamedTextColor.GRAY))))
                            .build())
                    .type(DialogType.notice(back)));
            dialogs.show(playerId, dialog);
            return;
        }
        List<ActionButton> buttons = candidates.stream()
                .map(candidate -> ActionButton.builder(Component.text(
                                candidate.remoteServer() == null ? candidate.name()
                                        : candidate.name() + " (" + candidate.remoteServer() + ")",
                                NamedTextColor.YELLOW))
                        .tooltip(Component.text("Send a room invitation to " + candidate.name(),
                                NamedTextColor.GRAY))
                        .width(150)
                        .action(DialogAction.customClick((view, audience) -> {
                            Player current = Bukkit.getPlayer(playerId);
                            if (current == null) return;
                            try {
                                // Remote players can only be invited by name; local players are
                                // invited by UUID, so a name change since the list was built does
                                // not matter.
                                if (candidate.remoteServer() != null) rooms.invite(current, candidate.name());
                                else rooms.invite(current, candidate.playerId());
                                openRoomDialog(current);
                            } catch (IllegalArgumentException | IllegalStateException exception) {
                                tell(current, exception.getMessage());
                            }
                        }, DialogMenuService.singleUseOptions()))
                        .build())
                .toList();
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(MINI.deserialize("<gold>✦ Invite Online Players</gold>"))
                        .canCloseWithEscape(true).pause(false)
                        .afterAction(DialogBase.DialogAfterAction.CLOSE)
                        .body(List.of(DialogBody.plainMessage(Component.text("Click a player to invite them:", NamedTextColor.GRAY))))
                        .build())
                .type(DialogType.multiAction(buttons).columns(2).exitAction(back).build()));
        dialogs.show(playerId, dialog);
    }

    /**
     * Handles the fully typed play command. It resolves the module, accepts several spellings for
     * each mode, then creates a room or starts a session at once. No setup dialog and no timer are
     * involved.
     */
    private void directPlay(Player player, String gameId, String modeRaw, String difficultyRaw, int seatsArg, int hostSeat) {

        GameModule module = plugin.moduleManager().getModule(gameId.toLowerCase(Locale.ROOT)).orElse(null);
        if (module == null) {
            tell(player, "<red>Game not found.</red> <gray>Use <yellow>/gc play</yellow> to browse installed games.</gray>");
            return;
        }
        String mode = modeRaw.toLowerCase(Locale.ROOT);
        String difficulty = difficultyRaw.toLowerCase(Locale.ROOT);
        // Accepted spellings: multiplayer, multi, pvp or room; computer, ai or cpu; solo. Anything
        // else is rejected, and the original text is echoed back escaped.
        boolean isRoom = mode.equals("multiplayer") || mode.equals("multi") || mode.equals("pvp") || mode.equals("room");
        boolean isComputer = mode.equals("computer") || mode.equals("ai") || mode.equals("cpu");
        boolean isSolo = mode.equals("solo");
        if (!isRoom && !isComputer && !isSolo) {
            tell(player, "<red>Unknown mode '" + safe(modeRaw) + "'.</red> <gray>Choose <yellow>solo</yellow>, <yellow>computer</yellow>, or <yellow>room</yellow>.</gray>");
            return;
        }
        try {
            if (isRoom) {
                // A seat argument of -1 means none was given, so the room gets max(2, minPlayers)
                // seats, e.g. 2 for chess.
                int seats = seatsArg > 0 ? seatsArg : Math.max(2, module.minPlayers());
                // Rooms made this way always have team mode off and use the room manager's
                // overload without a timer argument.
                rooms.create(player, module, seats, difficulty, false, hostSeat);
                openRoomDialog(player);
                return;
            }
            // Solo is always 1; otherwise the given seat count or max(2, minPlayers). Example: /gc
            // play ludo computer easy 4 2 gives 4 players.
            int count = isSolo ? 1 : seatsArg > 0 ? seatsArg : Math.max(2, module.minPlayers());
            java.util.Map<String, String> properties = new java.util.HashMap<>();
            // The human seat is stored only for computer matches with 0 ≤ seat < count. With count
            // 2 and seat 5 the property is left out.
            if (isComputer && hostSeat >= 0 && hostSeat < count) properties.put("human-seat-order", Integer.toString(hostSeat));
            GameSession session = startSessionWithTable(player, module.descriptor().id(), difficulty, isComputer, count, properties);
            session.broadcastMessage(
                    "<#63E6BE>✦ Press <bold><#FFD43B>TAB</#FFD43B></bold> anytime to see every player, computer bot, and live standings!</#63E6BE>");
        } catch (IllegalArgumentException | IllegalStateException exception) {
            // Room errors are passed on as they are, while session errors are escaped and wrapped
            // in red, matching launchFromSetup.
            tell(player, isRoom ? exception.getMessage() : "<red>" + safe(exception.getMessage()) + "</red>");
        }
    }

    /**
     * Starts a session with the given player as its only human member, anchored at a table the
     * furniture manager finds or places. A temporary table is removed when the session ends, or
     * right away if creation fails.
     */
    private GameSession startSessionWithTable(Player player, String gameId, String difficulty,
                                              boolean computerOpponent, int totalPlayers,
                                              java.util.Map<String, String> properties) {
        // The guard, when present, runs before any table is placed, so an exception from it leaves
        // no furniture behind.
        if (plugin.behaviorGuard() != null) plugin.behaviorGuard().validatePlayerCanStart(player, gameId);
        // The placement may be an existing table or a temporary one made for this match;
        // temporary() and furnitureId() tell them apart.
        FurnitureManager.GameTablePlacement table = furniture.findOrPlaceGameTableForMatch(gameId, player);
        try {
            GameSession session = sessions.createSession(gameId, List.of(player.getUniqueId()), difficulty,
                    table.origin(), computerOpponent, totalPlayers, properties);
            // Only temporary tables with an id are tied to the session's end; permanent tables are
            // left in place.
            if (table.temporary() && table.furnitureId() != null)
                sessions.removeFurnitureWhenSessionEnds(session, table.furnitureId());
            return session;
        } catch (RuntimeException exception) {
            // On any runtime failure the temporary table is released if nothing else uses it, and
            // the original exception is rethrown to the caller.
            if (table.temporary() && table.furnitureId() != null)
                sessions.removeTemporaryFurnitureIfUnused(table.furnitureId());
            throw exception;
        }
    }

    /**
     * Places a permanent table for a game on top of the block the player looks at, if one is
     * within six blocks.
     */
    private void placeFurnitureTable(Player player, String gameId) {
        Block target = player.getTargetBlockExact(6);
        if (target == null) { tell(player, "<yellow>Look at a block within six blocks first.</yellow>"); return; }
        // Block locations are whole-number corners, so a targeted block at y=64 places the table
        // at y=65, on top of it.
        Location placement = target.getLocation().add(0.0, 1.0, 0.0);
        try {
            furniture.placeGameTable(gameId, toGameLocation(placement));
            tell(player, "<green>✦ " + safe(capitalize(gameId)) + " table placed!</green> <gray>Its custom-size board will anchor here.</gray>");
        } catch (IllegalArgumentException exception) {
            tell(player, "<red>" + safe(exception.getMessage()) + "</red>");
        }
    }

    /**
     * Places a chair on top of the targeted block, using the same six-block reach and one-block
     * offset as tables.
     */
    private void placeFurnitureChair(Player player, String gameId) {
        Block target = player.getTargetBlockExact(6);
        if (target == null) { tell(player, "<yellow>Look at a block within six blocks first.</yellow>"); return; }
        Location placement = target.getLocation().add(0.0, 1.0, 0.0);
        try {
            // The chair is placed on the player's behalf, and gameId may be null for the plain
            // chair command.
            furniture.placePlayerChair(player, gameId, toGameLocation(placement));
            tell(player, "<green>✦ Chair placed. Right-click it to take a seat.</green>");
        } catch (IllegalArgumentException exception) {
            tell(player, "<red>" + safe(exception.getMessage()) + "</red>");
        }
    }

    /**
     * The sender and recipient may differ, e.g. the console giving to a player; only the sender
     * gets the result message.
     */
    private void giveTableItem(CommandSender sender, String gameId, Player recipient) {
        try {
            furniture.giveTableItem(recipient, gameId);
            tell(sender, "<green>✦ Gave a " + safe(capitalize(gameId)) + " table item to " + safe(recipient.getName()) + ".</green>");
        } catch (IllegalArgumentException exception) {
            tell(sender, "<red>" + safe(exception.getMessage()) + "</red>");
        }
    }

    /**
     * Same flow as giveTableItem for chair items: the furniture manager reports invalid game ids
     * through IllegalArgumentException.
     */
    private void giveChairItem(CommandSender sender, String gameId, Player recipient) {
        try {
            furniture.giveChairItem(recipient, gameId);
            tell(sender, "<green>✦ Gave a " + safe(capitalize(gameId)) + " chair item to " + safe(recipient.getName()) + ".</green>");
        } catch (IllegalArgumentException exception) {
            tell(sender, "<red>" + safe(exception.getMessage()) + "</red>");
        }
    }

    /**
     * Removes the GameCraft furniture the targeted block belongs to, or explains why nothing was
     * found.
     */
    private void removeLookedAtFurniture(Player player) {
        Block target = player.getTargetBlockExact(6);
        if (target == null) {
            tell(player, "<yellow>Look at a GameCraft table or chair within six blocks first.</yellow>");
            return;
        }
        // A null id means the block belongs to no tracked table or chair.
        UUID id = furniture.furnitureAt(target);
        if (id == null) {
            tell(player, "<gray>That block is not part of a GameCraft table or chair.</gray>");
            return;
        }
        // When remove returns false, no message is sent.
        if (furniture.remove(id)) tell(player, "<green>✓ Removed GameCraft furniture.</green>");
    }

    /**
     * Prints version, server, module and match counts for every sender, a profile and world line
     * for players, then integration states. Each optional service is shown as off when its
     * accessor returns null.
     */
    private void status(CommandSender sender) {
        // Header
        tell(sender, "<gradient:#FFB703:#FB8500><bold>✦ GAMECRAFT STATUS</bold></gradient> <dark_gray>•</dark_gray> <#FFD43B>v"
                + safe(plugin.getPluginMeta().getVersion()) + "</#FFD43B>");
        tell(sender, "<#ADB5BD>Server:</#ADB5BD> <#E9ECEF>" + safe(Bukkit.getName()) + " " + safe(Bukkit.getBukkitVersion()) + "</#E9ECEF>");
        tell(sender, "<#ADB5BD>Loaded modules:</#ADB5BD> <#63E6BE><bold>" + plugin.moduleManager().loadedModules().size() + "</bold></#63E6BE> <dark_gray>•</dark_gray> <#ADB5BD>2D Mode:</#ADB5BD> "
                + (plugin.boardService() != null && plugin.boardService().is2DGameplayEnabled() ? "<#51CF66>enabled</#51CF66>" : "<dark_gray>off</dark_gray>"));
        // The network total is added only when proxy messaging is enabled, naming the proxy type.
        tell(sender, "<#ADB5BD>Active matches:</#ADB5BD> <#4DABF7><bold>" + sessions.getActiveSessions().size() + "</bold></#4DABF7>"
                + (plugin.proxyService() != null && plugin.proxyService().isEnabled()
                ? " <dark_gray>(network: <#63E6BE>" + plugin.proxyService().networkActiveGames()
                + "</#63E6BE> via " + safe(plugin.proxyService().proxyType()) + ")</dark_gray>" : ""));

        // The personal section reads the same client facts as the lobby, so both agree on how a
        // player is classified.
        if (sender instanceof Player p) {
            boolean mod = plugin.boardService() != null && plugin.boardService().isClientModReady(p.getUniqueId());
            boolean bedrock = plugin.bedrockBridge() != null && plugin.bedrockBridge().isBedrockPlayer(p.getUniqueId());
            boolean legacy = plugin.viaVersion() != null && plugin.viaVersion().usesLegacyChatFallback(p.getUniqueId());
            boolean is2D = plugin.boardService() != null && plugin.boardService().uses2DMode(p.getUniqueId());
            String flagBadge = plugin.flagService() != null
                    ? plugin.flagService().formatPlayerMiniForViewer(p.getUniqueId(), p.getName(), p.getUniqueId())
                    : safe(p.getName());
            String clientVer = plugin.viaVersion() != null ? plugin.viaVersion().clientVersionLabel(p.getUniqueId()) : "Native";

            // The client label is picked in order: Bedrock, legacy-chat client, connected mod with
            // its active view, otherwise vanilla Java in 2D dialog mode.
            tell(sender, "<#ADB5BD>Your profile:</#ADB5BD> " + flagBadge + " <dark_gray>•</dark_gray> "
                    + (bedrock
                    ? "<#63E6BE><bold>✓ Bedrock / Geyser (3D + Forms)</bold></#63E6BE>"
                    : legacy
                            ? "<#FFD43B><bold>✓ Legacy Client (" + safe(clientVer) + " • Chat UI)</bold></#FFD43B>"
                            : mod
                                    ? "<#51CF66><bold>✓ 3D Mod Connected</bold></#51CF66> <gray>(Active: " + (is2D ? "2D" : "3D") + ")</gray>"
                                    : "<#63E6BE><bold>✓ Vanilla Java (" + safe(clientVer) + " • 2D Dialog Mode)</bold></#63E6BE>"));
            if (plugin.worldService() != null) {
                String alias = plugin.worldService().worldAlias(p.getWorld());
                var check = plugin.worldService().checkPlayerWorld(p, null);
                // The alias is shown only when it differs from the real world name, so unaliased
                // worlds print once.
                tell(sender, "<#ADB5BD>Current world:</#ADB5BD> <#E9ECEF>" + safe(p.getWorld().getName()) + "</#E9ECEF>"
                        + (alias.equals(p.getWorld().getName()) ? "" : " <gray>(MV: " + safe(alias) + ")</gray>")
                        + " <dark_gray>•</dark_gray> " + (check.allowed() ? "<#51CF66>Games Allowed</#51CF66>" : "<#FF6B6B>Blocked</#FF6B6B>"));
            }
        }

        // Plugin hooks
        boolean papi = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
        // The permission field shows whether the hook is active or plain Bukkit permissions are
        // used; the other fields show whether each plugin or hook is present.
        tell(sender, "<#ADB5BD>Plugins:</#ADB5BD> <#51CF66>LuckPerms</#51CF66>="
                + (plugin.luckPerms() != null && plugin.luckPerms().isHooked() ? "<#51CF66>hooked+ctx</#51CF66>" : "<gray>bukkit</gray>")
                + " <dark_gray>•</dark_gray> <#FFD43B>PAPI</#FFD43B>=" + (papi ? "<#51CF66>on</#51CF66>" : "<gray>off</gray>")
                + " <dark_gray>•</dark_gray> <#74C0FC>Via</#74C0FC>="
                + (plugin.viaVersion() != null && plugin.viaVersion().isViaVersionPresent() ? "<#51CF66>"
                + safe(plugin.viaVersion().summaryLabel()) + "</#51CF66>" : "<gray>off</gray>")
                + " <dark_gray>•</dark_gray> <#E599F7>Multiverse</#E599F7>="
                + (plugin.worldService() != null && plugin.worldService().isMultiverseHooked() ? "<#51CF66>v"
                + plugin.worldService().multiverseMajorVersion() + "</#51CF66>" : "<gray>off</gray>"));

        tell(sender, "<#ADB5BD>Hooks:</#ADB5BD> <#74C0FC>DiscordSRV</#74C0FC>="
                + (plugin.discordSrv() != null && plugin.discordSrv().isHooked() ? "<#51CF66>hooked</#51CF66>" : "<gray>off</gray>")
                + " <dark_gray>•</dark_gray> <#51CF66>WorldGuard</#51CF66>="
                + (plugin.behaviorGuard() != null && plugin.behaviorGuard().isWorldGuardPresent() ? "<#51CF66>protected</#51CF66>" : "<gray>off</gray>")
                + " <dark_gray>•</dark_gray> <#FFD43B>VentureChat</#FFD43B>="
                + (plugin.matchChatService() != null && plugin.matchChatService().isVentureChatHooked() ? "<#51CF66>hooked</#51CF66>" : "<gray>standalone</gray>")
                + " <dark_gray>•</dark_gray> <#74C0FC>BetterChat</#74C0FC>="
                + (plugin.flagService() != null && plugin.flagService().isBetterChatInstalled() ? "<#51CF66>hooked</#51CF66>" : "<gray>standalone flags</gray>")
        );

        tell(sender, "<#ADB5BD>Manifest & HUD:</#ADB5BD> <#E599F7>Manifest</#E599F7>="
                + (plugin.manifestService() != null && plugin.manifestService().cached().isPresent() ? "<#51CF66>v"
                + safe(plugin.manifestService().cached().get().latestCoreVersion()) + "</#51CF66>" : "<gray>not loaded</gray>")
                + " <dark_gray>•</dark_gray> <#FFD43B>Toasts</#FFD43B>="
                + (plugin.hudService() != null && plugin.hudService().toastsEnabled() ? "<#51CF66>on</#51CF66>" : "<dark_gray>off</dark_gray>")
                + " <dark_gray>•</dark_gray> <#74C0FC>TabList</#74C0FC>="
                + (plugin.hudService() != null && plugin.hudService().tablistEnabled() ? "<#51CF66>on</#51CF66>" : "<dark_gray>off</dark_gray>")
                + " <dark_gray>•</dark_gray> <#E599F7>BossBar</#E599F7>="
                + (plugin.hudService() != null && plugin.hudService().bossbarEnabled() ? "<#51CF66>on</#51CF66>" : "<dark_gray>off</dark_gray>"));

        // The AI line reads aiService() directly, unlike the other service lines, which guard
        // against null.
        tell(sender, "<#ADB5BD>Bedrock / Geyser:</#ADB5BD> "
                + (plugin.bedrockBridge() != null && plugin.bedrockBridge().isEnabled() ? "<#51CF66>enabled</#51CF66>" : "<dark_gray>off</dark_gray>")
                + " <dark_gray>•</dark_gray> <#ADB5BD>AI:</#ADB5BD> "
                + (plugin.aiService().isEnabled() ? "<#51CF66>online</#51CF66>" : "<dark_gray>off</dark_gray>"));
    }

    /**
     * Prints the world policy, the caller's own world status when the caller is a player, and the
     * allowed, blocked or per-game world lists.
     */
    private void worldsInfo(CommandSender sender) {
        if (plugin.worldService() == null) {
            tell(sender, "<gray>World policy service is not active.</gray>");
            return;
        }
        var policy = plugin.worldService().currentPolicy();
        tell(sender, "<gradient:#FFB703:#FB8500><bold>✦ GAMECRAFT WORLD POLICY</bold></gradient>");
        // A single line sums up the policy mode, nether and end permissions and the multiverse
        // hook state.
        tell(sender, "<#ADB5BD>Mode:</#ADB5BD> <#FFD43B>" + (policy.whitelistMode() ? "whitelist" : "blacklist")
                + "</#FFD43B> <dark_gray>•</dark_gray> <#ADB5BD>Nether:</#ADB5BD> "
                + (policy.allowNether() ? "<#51CF66>on</#51CF66>" : "<#FF6B6B>off</#FF6B6B>")
                + " <dark_gray>•</dark_gray> <#ADB5BD>End:</#ADB5BD> "
                + (policy.allowEnd() ? "<#51CF66>on</#51CF66>" : "<#FF6B6B>off</#FF6B6B>")
                + " <dark_gray>•</dark_gray> <#ADB5BD>Multiverse:</#ADB5BD> "
                + (plugin.worldService().isMultiverseHooked() ? "<#51CF66>v" + plugin.worldService().multiverseMajorVersion() + "</#51CF66>" : "<gray>off</gray>"));
        if (sender instanceof Player p) {
            String alias = plugin.worldService().worldAlias(p.getWorld());
            var check = plugin.worldService().checkPlayerWorld(p, null);
            tell(sender, "<#ADB5BD>Your world:</#ADB5BD> <white>" + safe(p.getWorld().getName()) + "</white>"
                    + (alias.equals(p.getWorld().getName()) ? "" : " <gray>(alias: " + safe(alias) + ")</gray>")
                    + " → " + (check.allowed() ? "<#51CF66>✓ Allowed</#51CF66>" : "<#FF6B6B>✕ " + safe(check.reason()) + "</#FF6B6B>"));
        }
        // Whitelist mode always prints its list, "(none)" when empty. Blacklist mode prints
        // blocked worlds only when there are any.
        if (policy.whitelistMode()) {
            tell(sender, "<#ADB5BD>Allowed worlds:</#ADB5BD> <#E9ECEF>"
                    + (policy.allowedWorlds().isEmpty() ? "(none)" : safe(String.join(", ", policy.allowedWorlds()))) + "</#E9ECEF>");
        } else if (!policy.blockedWorlds().isEmpty()) {
            tell(sender, "<#ADB5BD>Blocked worlds:</#ADB5BD> <#FF6B6B>" + safe(String.join(", ", policy.blockedWorlds())) + "</#FF6B6B>");
        }
        // Only the game ids that have their own rules are printed, in the map's key order.
        if (!policy.perGameWorlds().isEmpty()) {
            tell(sender, "<#ADB5BD>Per-game rules:</#ADB5BD> <#74C0FC>"
                    + safe(policy.perGameWorlds().keySet().toString()) + "</#74C0FC>");
        }
    }

    /**
     * Reports or changes the player's 2D/3D render preference. Bedrock players are always refused,
     * 3D requires the client mod, and 2D requires server-side 2D gameplay to be enabled.
     */
    private void handleModeCommand(Player player, String modeArg) {
        UUID id = player.getUniqueId();
        boolean bedrock = plugin.bedrockBridge() != null && plugin.bedrockBridge().isBedrockPlayer(id);
        // Bedrock players cannot switch views at all, so their request is refused before the
        // argument is read.
        if (bedrock) {
            tell(player, "<#63E6BE>Bedrock / Floodgate players always use 3D Tabletop + Cumulus Forms with the required Bedrock resource pack.</#63E6BE>");
            return;
        }
        boolean modded = plugin.boardService() != null && plugin.boardService().isClientModReady(id);
        // With no argument, only the current view is reported, with hints that depend on whether
        // the mod is installed.
        if (modeArg == null || modeArg.isBlank()) {
            boolean using2D = plugin.boardService() != null && plugin.boardService().uses2DMode(id);
            tell(player, "<#ADB5BD>Current view mode:</#ADB5BD> <#FFD43B><bold>"
                    + (using2D ? "2D Dialog" : "3D Tabletop") + "</bold></#FFD43B> "
                    + (modded ? "<gray>— Use <yellow>/gc mode 2d</yellow>, <yellow>/gc mode 3d</yellow>, or <yellow>/gc mode auto</yellow>.</gray>" : "<gray>— Install the optional 3D mod (<yellow>/gc clientmod</yellow>) to unlock 3D switching.</gray>"));
            return;
        }
        // Parsing is left to RenderMode; only MODE_3D and MODE_2D get extra checks here, and any
        // other result is stored directly.
        ProfileStatsStore.RenderMode requested = ProfileStatsStore.RenderMode.parse(modeArg);
        // Besides the refusal message, the client-mod dialog opens so the player sees the download
        // options at once.
        if (requested == ProfileStatsStore.RenderMode.MODE_3D && !modded) {
            tell(player, "<yellow>3D mode requires the optional GameCraft Fabric or NeoForge client mod.</yellow> <gray>You are playing in 2D Dialog mode — run <yellow>/gc clientmod</yellow> for download links!</gray>");
            if (plugin.featureDialogs() != null) plugin.featureDialogs().openClientModDialog(player);
            return;
        }
        // Turning 2D on is refused while server configuration disables it; the check is skipped if
        // the board service is absent.
        if (requested == ProfileStatsStore.RenderMode.MODE_2D && plugin.boardService() != null && !plugin.boardService().is2DGameplayEnabled()) {
            tell(player, "<red>2D Dialog gameplay is currently disabled by server configuration.</red>");
            return;
        }
        // The preference is saved before the refresh, so the refreshed view reads the new value.
        plugin.storage().updateRenderMode(id, player.getName(), requested);
        tell(player, "<#51CF66>✓ GameCraft render mode set to <bold>" + requested.label() + "</bold>!</#51CF66>");
        if (plugin.boardService() != null) {
            plugin.boardService().refreshViewAfterModeSwitch(player);
        }
    }

    /**
     * Sets the player's country flag from a query, opening the picker when the query is empty or
     * matches no country. Flags set elsewhere by an external chat integration are reported and
     * left unchanged.
     */
    private void handleFlagCommand(Player player, String countryQuery) {
        if (plugin.flagService() == null || !plugin.flagService().flagsEnabled()) {
            tell(player, "<gray>Country flags are currently disabled on this server.</gray>");
            return;
        }
        // When another chat plugin manages flags, this command only reports the current code and
        // changes nothing.
        if (plugin.flagService().isBetterChatInstalled()) {
            String code = plugin.flagService().resolveCountryCode(player.getUniqueId(), player.getName());
            tell(player, "<#63E6BE>BetterChat is installed and manages your flag (" + safe(CountryCatalog.displayName(code)) + " / " + code + "). Change it using BetterChat's flag command.</#63E6BE>");
            return;
        }
        // With no query the picker opens unfiltered at page 0 as a normal, not first-time, prompt.
        if (countryQuery == null || countryQuery.isBlank()) {
            if (plugin.featureDialogs() != null) plugin.featureDialogs().openCountryPicker(player, "", 0, false);
            return;
        }
        // An unresolved query opens the picker pre-filtered with the trimmed text, so "germ" shows
        // matching countries; without the dialog service it just reports the unknown country.
        String resolved = CountryCatalog.resolve(countryQuery).orElse(null);
        if (resolved == null) {
            if (plugin.featureDialogs() != null) {
                plugin.featureDialogs().openCountryPicker(player, countryQuery.trim(), 0, false);
            } else {
                tell(player, "<red>Unknown country:</red> <white>" + safe(countryQuery) + "</white>");
            }
            return;
        }
        // The flag is stored first; the confirmation then renders the new badge as this player
        // sees it.
        plugin.flagService().setPlayerCountry(player, resolved);
        tell(player, "<#51CF66>✓ Country flag set to </#51CF66>"
                + plugin.flagService().flagBadgeMiniForViewer(resolved, player.getUniqueId())
                + " <#FFD43B>" + safe(CountryCatalog.displayName(resolved)) + "</#FFD43B>"
                + " <gray>(GameCraft-only — does not affect other server chat or plugins)</gray>");
    }

    /**
     * Opens the leaderboard at page 0; the game id is passed on without checking and the sort word
     * is turned into an enum by LeaderboardSort.parse.
     */
    private void openLeaderboardCmd(Player player, String gameId, String sortStr) {
        if (plugin.featureDialogs() == null) return;
        ProfileStatsStore.LeaderboardSort sort =
                ProfileStatsStore.LeaderboardSort.parse(sortStr);
        plugin.featureDialogs().openLeaderboard(player, gameId, sort, 0);
    }

    /**
     * Opens a profile view for the caller, an online player, or a stored player looked up by name,
     * trying them in that order.
     */
    private void handleStatsCommand(Player viewer, String targetName) {
        if (plugin.featureDialogs() == null) return;
        if (targetName == null || targetName.isBlank()) {
            plugin.featureDialogs().openProfileStats(viewer, viewer.getUniqueId(), viewer.getName());
            return;
        }
        // An exact online name match is used first and needs no storage access.
        Player online = Bukkit.getPlayerExact(targetName);
        if (online != null) {
            plugin.featureDialogs().openProfileStats(viewer, online.getUniqueId(), online.getName());
            return;
        }
        // Names of offline players are looked up in storage asynchronously. The found record is
        // passed on so the profile view can use it.
        plugin.storage().findPlayerByName(targetName).thenAccept(opt -> {
            if (opt.isEmpty()) {
                tell(viewer, "<yellow>No GameCraft stats found for <white>" + safe(targetName) + "</white>.</yellow>");
                return;
            }
            var found = opt.get();
            plugin.featureDialogs().openProfileStats(viewer, found.playerId(), found.playerName(), found);
        });
    }

    /**
     * Switches a player between match chat and global chat, but only while they are in an
     * in-progress session with at least two players.
     */
    private void handleChatCommand(Player player, String channelArg) {
        if (plugin.matchChatService() == null) return;
        // Boxed Boolean: true for match, false for global, and null when no recognisable channel
        // was given, which leaves the choice to toggleMatchChat.
        Boolean explicit = null;
        if (channelArg != null) {
            if (channelArg.equalsIgnoreCase("match")) explicit = true;
            else if (channelArg.equalsIgnoreCase("global")) explicit = false;
        }
        // Solo games do not count: the session must be IN_PROGRESS and have two or more players.
        boolean inMatch = sessions.getPlayerSession(player.getUniqueId())
                .filter(s -> s.state() == GameSessionState.IN_PROGRESS && s.players().size() >= 2)
                .isPresent();
        if (!inMatch) {
            tell(player, "<gray>Match chat is only active during multiplayer GameCraft matches.</gray>");
            return;
        }
        // The returned flag, not the request, decides which confirmation is shown, so the message
        // always matches the actual channel.
        boolean nowMatch = plugin.matchChatService().toggleMatchChat(player, explicit);
        tell(player, nowMatch
                ? "<#63E6BE>✓ Switched to private Match Chat channel.</#63E6BE> <gray>(Prefix with ! for global chat)</gray>"
                : "<#FFD43B>✓ Switched to Global Chat.</#FFD43B> <gray>(Use /gc chat match to return to Match Chat)</gray>");
    }

    /**
     * Lists active manifest announcements for this sender, coloured by severity.
     */
    private void handleNewsCommand(CommandSender sender) {
        if (plugin.manifestService() == null) {
            tell(sender, "<gray>Manifest service is disabled.</gray>");
            return;
        }
        String current = plugin.getPluginMeta().getVersion();
        boolean isAdmin = sender.hasPermission("gamecraft.admin");
        // The console has no UUID, so filtering by viewer is skipped for it by passing null.
        UUID viewerId = sender instanceof Player p ? p.getUniqueId() : null;
        List<io.github.drarevex.gamecraft.mod.manifest.ManifestData.Announcement> list =
                plugin.manifestService().activeAnnouncementsFor(current, isAdmin, viewerId, false);
        tell(sender, "<gradient:#FFB703:#FB8500><bold>✦ GAMECRAFT ANNOUNCEMENTS</bold></gradient>");
        if (list.isEmpty()) {
            tell(sender, "<#ADB5BD>No announcements in manifest.xml right now.</#ADB5BD>");
            return;
        }
        for (var a : list) {
            // Severity levels are compared case-insensitively; unknown levels get the normal
            // colour.
            String col = switch (a.level().toLowerCase(Locale.ROOT)) {
                case "critical" -> "#FF6B6B";
                case "warning" -> "#FFD43B";
                default -> "#63E6BE";
            };
            // A blank title is shown as "Notice", and the link part is added only when the URL is
            // not blank.
            tell(sender, "<" + col + "><bold>◆ " + safe(a.title().isBlank() ? "Notice" : a.title()) + "</bold></" + col + ">"
                    + " <dark_gray>—</dark_gray> <#E9ECEF>" + safe(a.message()) + "</#E9ECEF>"
                    + (a.url().isBlank() ? "" : " <#74C0FC>(" + safe(a.url()) + ")</#74C0FC>"));
        }
    }

    /**
     * Bedrock players are told their pack is sent automatically; Java players get the resource
     * pack prompt if one is configured.
     */
    private void handlePackCommand(Player player) {
        if (plugin.bedrockBridge() != null && plugin.bedrockBridge().isBedrockPlayer(player.getUniqueId())) {
            tell(player, "<#63E6BE>Bedrock resource packs are pushed automatically by the Geyser GameCraft extension when you join.</#63E6BE>");
            return;
        }
        // sendPackPrompt returning false is reported as no pack URL being configured.
        if (plugin.resourcePackService() != null && plugin.resourcePackService().sendPackPrompt(player)) {
            tell(player, "<#51CF66>✓ Sent the GameCraft resource pack prompt (flags + 2D boards + 3D models)!</#51CF66>");
        } else {
            tell(player, "<yellow>No Java resource pack URL is configured yet in manifest.xml or config.yml.</yellow>");
        }
    }

    /**
     * Fetches the manifest again and reports installed versus latest core version plus release and
     * module counts.
     */
    private void handleUpdateCheck(CommandSender sender) {
        if (plugin.manifestService() == null) {
            tell(sender, "<red>Manifest service is disabled in config.yml.</red>");
            return;
        }
        tell(sender, "<#74C0FC>Checking manifest.xml…</#74C0FC>");
        String current = plugin.getPluginMeta().getVersion();
        // The "checking" line is sent before the asynchronous refresh; results arrive in a later
        // callback.
        plugin.manifestService().refreshAsync().thenAccept(opt -> {
            if (opt.isEmpty()) {
                tell(sender, "<yellow>Could not fetch manifest.xml (check URL & connectivity in config.yml).</yellow>");
                return;
            }
            var data = opt.get();
            boolean newer = plugin.manifestService().isUpdateAvailable(current);
            tell(sender, "<gradient:#FFB703:#FB8500><bold>✦ Manifest Status</bold></gradient> <#ADB5BD>Installed:</#ADB5BD> <#E9ECEF>" + safe(current) + "</#E9ECEF> <dark_gray>•</dark_gray> <#ADB5BD>Latest:</#ADB5BD> "
                    + (newer ? "<#51CF66><bold>" : "<#FFD43B>") + safe(data.latestCoreVersion())
                    + (newer ? "</bold> (Update available!)</#51CF66>" : " (Up to date)</#FFD43B>"));
            tell(sender, "<#ADB5BD>Core releases listed:</#ADB5BD> <#74C0FC>" + data.coreReleases().size() + "</#74C0FC> <dark_gray>•</dark_gray> <#ADB5BD>Modules listed:</#ADB5BD> <#63E6BE>" + data.modules().size() + "</#63E6BE>");
            tell(sender, "<gray>Use <yellow>/gc update core [version]</yellow> or <yellow>/gc update module \\<id|all> [version]</yellow> to download.</gray>");
        });
    }

    /**
     * Downloads a core build for the "paper" platform into the update folder, reporting success or
     * failure when the download finishes.
     */
    private void handleUpdateCore(CommandSender sender, String version) {
        if (plugin.manifestService() == null) return;
        boolean requireChecksum = plugin.getConfig().getBoolean("updates.require-checksum", false);
        // The update folder sits beside the plugin's data folder: for a data folder
        // plugins/GameCraft it is plugins/update.
        Path updateDir = plugin.getDataFolder().toPath().getParent().resolve("update");
        tell(sender, "<#74C0FC>Downloading GameCraft Paper core (" + safe(version) + ") from manifest.xml…</#74C0FC>");
        plugin.manifestService().downloadCoreAsync("paper", "", version, updateDir, requireChecksum)
                .thenAccept(res -> {
                    // The restart hint is added only on success and only when the returned message
                    // does not already mention restarting.
                    String suffix = res.success() && !res.message().toLowerCase(Locale.ROOT).contains("restart")
                            ? " Restart the server to apply the staged update." : "";
                    tell(sender, (res.success() ? "<#51CF66>✓ " : "<#FF6B6B>✕ ") + safe(res.message()) + suffix
                            + (res.success() ? "</#51CF66>" : "</#FF6B6B>"));
                });
    }

    /**
     * Downloads one module, or every module when the id is "all", into the plugin's modules
     * folder.
     */
    private void handleUpdateModule(CommandSender sender, String moduleId, String version) {
        if (plugin.manifestService() == null) return;
        boolean requireChecksum = plugin.getConfig().getBoolean("updates.require-checksum", false);
        Path modDir = plugin.getDataFolder().toPath().resolve("modules");
        if ("all".equalsIgnoreCase(moduleId)) {
            // For "all", module ids come from the cached manifest. If no manifest is cached or it
            // lists no modules, the fixed list of eight ids is used.
            List<String> manifestIds = plugin.manifestService().cached()
                    .map(data -> data.modules().stream().map(io.github.drarevex.gamecraft.mod.manifest.ManifestData.ModuleCatalogEntry::id).toList())
                    .filter(list -> !list.isEmpty())
                    .orElse(List.of("chess", "checkers", "ludo", "chinese-checkers", "monopoly", "uno", "solitaire", "sudoku"));
            tell(sender, "<#74C0FC>Downloading all " + manifestIds.size() + " game modules (" + safe(version) + ") from manifest.xml…</#74C0FC>");
            // Downloads start one after another without waiting; each result is reported when its
            // own future completes.
            for (String id : manifestIds) {
                plugin.manifestService().downloadModuleAsync(id, version, modDir, requireChecksum)
                        .thenAccept(res -> tell(sender, (res.success() ? "<#51CF66>✓ " : "<#FF6B6B>✕ ") + safe(res.message())
                                + (res.success() ? "</#51CF66>" : "</#FF6B6B>")));
            }
            return;
        }
        tell(sender, "<#74C0FC>Downloading module '" + safe(moduleId) + "' (" + safe(version) + ") from manifest.xml…</#74C0FC>");
        plugin.manifestService().downloadModuleAsync(moduleId, version, modDir, requireChecksum)
                .thenAccept(res -> {
                    String suffix = res.success() && !res.message().toLowerCase(Locale.ROOT).contains("restart")
                            ? " Restart to load the updated module." : "";
                    tell(sender, (res.success() ? "<#51CF66>✓ " : "<#FF6B6B>✕ ") + safe(res.message()) + suffix
                            + (res.success() ? "</#51CF66>" : "</#FF6B6B>"));
                });
    }

    /**
     * Passes a choice to an in-progress session as a GameAction, but only if the board service
     * accepts it for that player. Malformed or stale input is ignored without a message.
     */
    private void handleInternalChoice(Player player, String sessionStr, String actionType, String choice) {
        try {
            // A malformed session string throws IllegalArgumentException, which the empty catch
            // below absorbs.
            UUID sid = UUID.fromString(sessionStr);
            GameSession active = sessions.getSession(sid).orElse(null);
            // Choices for sessions that have ended or are not yet running are dropped.
            if (active == null || active.state() != GameSessionState.IN_PROGRESS) return;
            // The board service decides whether this player may make this choice now. The action
            // carries the choice under the "choice" key.
            if (plugin.boardService().isValidChoice(sid, player.getUniqueId(), actionType, choice)) {
                active.sendAction(new GameAction(actionType, player.getUniqueId(), java.util.Map.of("choice", choice)));
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Lists loaded modules sorted by display name with version and description, or install
     * instructions when there are none.
     */
    private void modules(CommandSender sender) {
        List<GameModule> loaded = plugin.moduleManager().loadedModules();
        tell(sender, "<gradient:#FFB703:#FB8500><bold>✦ GAMECRAFT LIBRARY</bold></gradient>");
        if (loaded.isEmpty()) {
            tell(sender, "<#ADB5BD>No game modules installed yet. Copy module JARs into <#FFD43B>plugins/GameCraft/modules/</#FFD43B>.</#ADB5BD>");
            return;
        }
        // Sorting by display name matches the lobby's button order.
        loaded.stream()
                .sorted(Comparator.comparing(module -> module.descriptor().displayName()))
                .forEach(module -> tell(sender,
                        "<#63E6BE>◆ <bold>" + safe(module.descriptor().displayName()) + "</bold></#63E6BE> "
                                + "<#FFD43B>v" + safe(module.descriptor().version()) + "</#FFD43B> "
                                + "<dark_gray>—</dark_gray> <#E9ECEF>" + safe(module.descriptor().description()) + "</#E9ECEF>"));
    }

    /**
     * Updates the enabled and disabled game lists in config for one module id, saves the config
     * and starts an asynchronous registry check. Loaded modules are not changed.
     */
    private void setModule(CommandSender sender, String moduleId, boolean enabled) {
        String id = moduleId.toLowerCase(Locale.ROOT);
        // The lowercased id must start with a letter and be 2 to 32 characters of a–z, 0–9 and
        // hyphens: "uno" passes, "x" and "3d" fail.
        if (!id.matches("[a-z][a-z0-9-]{1,31}")) {
            tell(sender, "<red>Usage: /gc " + (enabled ? "enable" : "disable") + " ‹module-id›</red>");
            return;
        }
        List<String> ids = new ArrayList<>(plugin.getConfig().getStringList("modules.enabled-games"));
        // Enabling adds the id once; disabling removes every case-insensitive match from the
        // enabled list.
        if (enabled && ids.stream().noneMatch(id::equalsIgnoreCase)) {
            ids.add(id);
        } else if (!enabled) {
            ids.removeIf(id::equalsIgnoreCase);
        }
        // The disabled list mirrors it: enabling removes the id, disabling adds it if absent, so
        // an id never ends up in both lists.
        List<String> disabled = new ArrayList<>(plugin.getConfig().getStringList("modules.disabled-games"));
        if (enabled) {
            disabled.removeIf(id::equalsIgnoreCase);
        } else if (disabled.stream().noneMatch(id::equalsIgnoreCase)) {
            disabled.add(id);
        }
        plugin.getConfig().set("modules.enabled-games", ids);
        plugin.getConfig().set("modules.disabled-games", disabled);
        // Both lists are written before saving, so the file on disk gets both changes together.
        plugin.saveConfig();
        plugin.moduleManager().checkRegistryAsync();
        tell(sender, "<green>✓ Updated game packs. Restart after a download or unload to activate the change.</green>");
    }

    /**
     * Ends the player's current session with an announcement, awarding a winner only in two-human
     * matches.
     */
    private void forfeit(Player player) {
        sessions.getPlayerSession(player.getUniqueId()).ifPresentOrElse(session -> {
            // A winner is named only in a two-player match without a computer opponent; otherwise
            // null is passed as the winner.
            UUID winner = session.players().size() == 2 && !session.isComputerOpponent()
                    ? session.players().stream().filter(id -> !id.equals(player.getUniqueId())).findFirst().orElse(null)
                    : null;
            session.broadcastMessage("<yellow>" + safe(player.getName()) + " forfeited the match.</yellow>");
            // The broadcast goes out before end(), while the session still has its members.
            session.end(winner);
        }, () -> tell(player, "<gray>You're not in an active game.</gray>"));
    }

    /**
     * Prints the player command summary to everyone and the admin lines only to senders with
     * gamecraft.admin.
     */
    private void help(CommandSender sender) {
        tell(sender, "<gradient:#FFB703:#FB8500><bold>✦ GAMECRAFT</bold></gradient> <dark_gray>•</dark_gray> <#63E6BE>2D Dialog & 3D Tabletop Cross-Play Games</#63E6BE>");
        tell(sender, "<#FFD43B>/gc play</#FFD43B> <dark_gray>—</dark_gray> <#E9ECEF>Open Lobby Dialog</#E9ECEF> <dark_gray>•</dark_gray> <#FFD43B>/gc mode [2d|3d|auto]</#FFD43B> <dark_gray>—</dark_gray> <#E9ECEF>Switch 2D/3D</#E9ECEF>");
        tell(sender, "<#63E6BE>/gc flag [country]</#63E6BE> <dark_gray>•</dark_gray> <#FFD43B>/gc lb [game] [sort]</#FFD43B> <dark_gray>•</dark_gray> <#74C0FC>/gc stats [player]</#74C0FC>");
        tell(sender, "<#4DABF7>/gc invite ‹player›</#4DABF7> <dark_gray>•</dark_gray> <#51CF66>/gc accept [host]</#51CF66> <dark_gray>•</dark_gray> <#FFD43B>/gc timer [unlimited|5+3|30s]</#FFD43B> <dark_gray>•</dark_gray> <#63E6BE>/gc start</#63E6BE> <dark_gray>•</dark_gray> <#FF6B6B>/gc forfeit</#FF6B6B>");
        tell(sender, "<#74C0FC>/gc chat [match|global]</#74C0FC> <dark_gray>•</dark_gray> <#74C0FC>/gc news</#74C0FC> <dark_gray>•</dark_gray> <#74C0FC>/gc pack</#74C0FC> <dark_gray>•</dark_gray> <#E599F7>/gc clientmod</#E599F7>");
        tell(sender, "<#74C0FC>/gc status</#74C0FC> <dark_gray>•</dark_gray> <#74C0FC>/gc worlds</#74C0FC> <dark_gray>•</dark_gray> <#74C0FC>/gc modules</#74C0FC> <dark_gray>•</dark_gray> <#E599F7>/gc sit</#E599F7> <dark_gray>•</dark_gray> <#E599F7>/gc stand</#E599F7>");
        // Uses the same hasPerm check as the command nodes, so the help shown matches what the
        // sender can run.
        if (hasPerm(sender, "gamecraft.admin")) {
            tell(sender, "<#FF922B>/gc update [check|core [ver]|module ‹id|all› [ver]]</#FF922B>");
            tell(sender, "<#FF922B>/gc furniture table|chair|give|remove</#FF922B> <dark_gray>•</dark_gray> <#FF922B>/gc reload</#FF922B> <dark_gray>•</dark_gray> <#FF922B>/gc enable|disable ‹id›</#FF922B>");
        }
    }

    /**
     * Permission checks go through the permission hook when present, otherwise plain Bukkit
     * permissions. Every requires() predicate and in-dialog check in this class uses this method.
     */
    private boolean hasPerm(CommandSender sender, String node) {
        return plugin.luckPerms() != null ? plugin.luckPerms().hasPermission(sender, node) : sender.hasPermission(node);
    }

    /**
     * Runs the action only for in-game players; any other sender, such as the console, gets a
     * short notice instead.
     */
    private void requirePlayer(CommandSender sender, Consumer<Player> action) {
        if (sender instanceof Player player) action.accept(player);
        else tell(sender, "<yellow>This command can only be used in-game.</yellow>");
    }

    /**
     * Suggests loaded module ids beginning with the typed text. The typed text is lowercased but
     * the ids are not, so ids must be lowercase to match.
     */
    private CompletableFuture<Suggestions> suggestGames(SuggestionsBuilder builder) {
        String prefix = builder.getRemainingLowerCase();
        plugin.moduleManager().loadedModules().stream()
                .map(module -> module.descriptor().id())
                .filter(id -> id.startsWith(prefix))
                .forEach(builder::suggest);
        return builder.buildFuture();
    }

    /**
     * Suggests local online player names, then names from other servers when proxy messaging is
     * enabled, matching case-insensitively on the prefix.
     */
    private CompletableFuture<Suggestions> suggestOnlinePlayers(SuggestionsBuilder builder) {
        String prefix = builder.getRemainingLowerCase();
        Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                .forEach(builder::suggest);
        // Remote names are added only while the proxy service reports itself enabled.
        if (plugin.proxyService() != null && plugin.proxyService().isEnabled()) {
            plugin.proxyService().remotePlayers().stream()
                    .map(io.github.drarevex.gamecraft.paper.proxy.ProxyMessagingService.NetworkPlayer::name)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .forEach(builder::suggest);
        }
        return builder.buildFuture();
    }

    /**
     * Filters a fixed word list by the lowercased typed prefix; the lists passed in are all
     * lowercase, which this comparison depends on.
     */
    private CompletableFuture<Suggestions> suggestWords(SuggestionsBuilder builder, List<String> words) {
        String prefix = builder.getRemainingLowerCase();
        words.stream().filter(word -> word.startsWith(prefix)).forEach(builder::suggest);
        return builder.buildFuture();
    }

    /**
     * Turns an id into a label: first letter upper-case and hyphens changed to spaces, so
     * "chinese-checkers" becomes "Chinese checkers". A null or blank value becomes "GameCraft".
     */
    private static String capitalize(String value) {
        return value == null || value.isBlank()
                ? "GameCraft"
                : value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1).replace('-', ' ');
    }

    /**
     * Keeps only the world UID and coordinates; yaw and pitch are dropped.
     */
    private static GameLocation toGameLocation(Location location) {
        return new GameLocation(location.getWorld().getUID(), location.getX(), location.getY(), location.getZ());
    }

    /**
     * Every message gets the GameCraft prefix and is parsed as MiniMessage, so callers must pass
     * player or config text through safe first. A null sender or message is ignored.
     */
    private static void tell(CommandSender sender, String message) {
        if (sender != null && message != null) sender.sendMessage(MINI.deserialize(PREFIX + message));
    }

    /**
     * Declared after its first use, which Java allows for a static field read inside a method
     * body.
     */
    private static final String PREFIX =
            "<dark_gray>[</dark_gray><gradient:#FFB703:#FB8500><bold>✦ GameCraft</bold></gradient><dark_gray>]</dark_gray> ";

    /**
     * Item model key of the table preview for a game; unknown games fall back to the wooden table.
     */
    private static Key tableModelKey(String gameId) {
        if (gameId == null) {
            return Key.key("gamecraft", "table-wood");
        }
        // Lowercasing lets "Chess" and "chess" both map to gamecraft:table-chess. Only the eight
        // listed games have their own model.
        return switch (gameId.toLowerCase(Locale.ROOT)) {
            case "chess", "checkers", "ludo", "chinese-checkers", "monopoly", "sudoku", "uno", "solitaire" ->
                Key.key("gamecraft", "table-" + gameId.toLowerCase(Locale.ROOT));
            default -> Key.key("gamecraft", "table-wood");
        };
    }

    /**
     * Null becomes an empty string and MiniMessage tags are escaped, so names or descriptions
     * containing markup are shown as literal text.
     */
    private static String safe(String text) {
        return text == null ? "" : MINI.escapeTags(text);
    }
}
