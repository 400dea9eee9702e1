/*
 * Gates the start of GameCraft matches and restricts players while one of their matches is in
 * progress. validatePlayerCanStart runs a fixed sequence of checks and throws
 * IllegalStateException with a player-facing message at the first one that fails.
 * recordMatchStarted and the damage listener fill two per-player timestamp maps, and the cooldown
 * and combat checks read those maps. The event handlers look up the player's IN_PROGRESS session
 * to block commands, portals and teleports, and to end a match when a player walks too far away.
 * canPlaceTemporaryTableAt asks WorldGuard for build permission through reflection.
 */
package io.github.drarevex.gamecraft.paper.session;

import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.api.GameSessionState;
import io.github.drarevex.gamecraft.mod.compat.WorldPolicyRules;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

/**
 * Enforces gameplay-hardening policies: permissions, cooldowns, table distance,
 * command restrictions, combat gates, and match limits.
 */
public final class MatchBehaviorGuard implements Listener {
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final GameCraftPlugin plugin;
    /**
     * Both maps are keyed by player UUID and hold epoch milliseconds. Start times are pruned only
     * in recordMatchStarted, and combat times are removed only when the player quits.
     */
    private final Map<UUID, Long> lastMatchStartMs = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastCombatMs = new ConcurrentHashMap<>();
    /**
     * This is captured once, at construction, so WorldGuard being enabled later does not change
     * it.
     */
    private final boolean worldGuardPresent;

    public MatchBehaviorGuard(GameCraftPlugin plugin) {
        this.plugin = plugin;
        Plugin wg = Bukkit.getPluginManager().getPlugin("WorldGuard");
        this.worldGuardPresent = wg != null && wg.isEnabled();
        // Constructing an instance also registers it as a listener, so no separate registration
        // call is needed.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        if (worldGuardPresent) {
            plugin.getLogger().info("WorldGuard detected; temporary table placement will respect region build protection.");
        }
    }

    public boolean isWorldGuardPresent() {
        return worldGuardPresent;
    }

    /**
     * A null player returns without any check. Otherwise the checks run in order: permission,
     * client version, world policy, game mode, ground, combat tag, cooldown, global limit and
     * per-world limit.
     */
    public void validatePlayerCanStart(Player player, String gameId) {
        if (player == null) return;

        UUID id = player.getUniqueId();
        // The game id is lowercased, so "Chess" maps to the node gamecraft.play.chess.
        String specificPerm = gameId == null ? null : "gamecraft.play." + gameId.toLowerCase(Locale.ROOT);
        boolean canPlay;
        if (plugin.luckPerms() != null) {
            canPlay = plugin.luckPerms().canPlayGame(player, gameId);
        } else {
            // Without LuckPerms, gamecraft.use is required. If the specific node is explicitly
            // set, its value alone decides. If it is unset, its default or the gamecraft.play.*
            // wildcard grants access, so an explicit false on the node denies access even when the
            // player has the wildcard.
            canPlay = player.hasPermission("gamecraft.use") && (specificPerm == null
                    || (player.isPermissionSet(specificPerm) ? player.hasPermission(specificPerm)
                    : player.hasPermission(specificPerm) || player.hasPermission("gamecraft.play.*")));
        }
        if (!canPlay) {
            throw new IllegalStateException("You do not have permission to play " + (gameId == null ? "GameCraft" : gameId) + ".");
        }
        if (plugin.viaVersion() != null && plugin.viaVersion().isLegacyBlocked(id)) {
            throw new IllegalStateException("Please join on Minecraft 1.21.6+ to start GameCraft matches on this server.");
        }

        if (plugin.worldService() != null) {
            WorldPolicyRules.Decision decision = plugin.worldService().checkPlayerWorld(player, gameId);
            if (!decision.allowed()) {
                throw new IllegalStateException(decision.reason());
            }
        }

        // An empty list means there is no game mode restriction. Entries are compared with the
        // enum name case-insensitively, so "survival" matches SURVIVAL.
        List<String> allowedModes = plugin.getConfig().getStringList("behavior.allowed-gamemodes");
        if (!allowedModes.isEmpty()) {
            String gm = player.getGameMode().name();
            boolean ok = allowedModes.stream().anyMatch(m -> m.equalsIgnoreCase(gm));
            if (!ok) {
                throw new IllegalStateException("You cannot start a GameCraft match in " + gm + " mode.");
            }
        }

        if (plugin.getConfig().getBoolean("behavior.require-on-ground", false) && !player.isOnGround()) {
            throw new IllegalStateException("Stand on solid ground before starting a GameCraft match.");
        }

        int combatSec = plugin.getConfig().getInt("behavior.combat-tag-block-seconds", 0);
        if (combatSec > 0) {
            Long lastHit = lastCombatMs.get(id);
            if (lastHit != null) {
                // Remaining time is rounded up to whole seconds. For example, with 10s configured
                // and the last hit 3.2s ago, rem is 6800, and (6800+999)/1000 gives "Wait 7s"; 1ms
                // left still shows 1s rather than 0s.
                long rem = combatSec * 1000L - (System.currentTimeMillis() - lastHit);
                if (rem > 0) {
                    throw new IllegalStateException("Wait " + ((rem + 999) / 1000) + "s after combat before starting a match.");
                }
            }
        }

        int cooldownSec = plugin.getConfig().getInt("behavior.match-cooldown-seconds", 0);
        boolean bypassCooldown = plugin.luckPerms() != null
                ? plugin.luckPerms().hasPermission(player, "gamecraft.bypass.cooldown")
                : player.hasPermission("gamecraft.bypass.cooldown");
        if (cooldownSec > 0 && !bypassCooldown) {
            Long lastStart = lastMatchStartMs.get(id);
            if (lastStart != null) {
                long rem = cooldownSec * 1000L - (System.currentTimeMillis() - lastStart);
                if (rem > 0) {
                    throw new IllegalStateException("Please wait " + ((rem + 999) / 1000) + "s before starting another match.");
                }
            }
        }

        // One snapshot of active sessions serves both limits. The global limit counts every
        // session in it, whatever its world.
        List<GameSession> active = plugin.services().sessions().getActiveSessions();
        int maxGlobal = plugin.getConfig().getInt("behavior.max-concurrent-matches", 0);
        if (maxGlobal > 0 && active.size() >= maxGlobal) {
            throw new IllegalStateException("Server match limit reached (" + maxGlobal + " active matches). Try again shortly.");
        }

        int maxPerWorld = plugin.getConfig().getInt("behavior.max-matches-per-world", 0);
        if (maxPerWorld > 0) {
            UUID worldUid = player.getWorld().getUID();
            // Sessions are counted by the world of their origin, compared with the world the
            // player is currently in.
            long inWorld = active.stream().filter(s -> s.origin().worldId().equals(worldUid)).count();
            if (inWorld >= maxPerWorld) {
                throw new IllegalStateException("This world has reached its active GameCraft match limit (" + maxPerWorld + ").");
            }
        }
    }

    /**
     * Call this after a match starts so the cooldown check can see it. Every listed player gets
     * the same timestamp, so opponents are put on cooldown too.
     */
    public void recordMatchStarted(List<UUID> players) {
        long now = System.currentTimeMillis();
        // Entries are kept for at least 60 seconds. For example, a 300s cooldown keeps entries for
        // 300000ms, and a 0 cooldown keeps them for 60000ms. Older entries can no longer leave any
        // cooldown time remaining, so dropping them is harmless.
        long maxAgeMs = Math.max(60, plugin.getConfig().getInt("behavior.match-cooldown-seconds", 0)) * 1000L;
        lastMatchStartMs.entrySet().removeIf(e -> now - e.getValue() > maxAgeMs);
        for (UUID id : players) {
            lastMatchStartMs.put(id, now);
        }
    }

    /**
     * Checks whether a temporary table may be placed here, respecting WorldGuard build protection.
     */
    public boolean canPlaceTemporaryTableAt(Player player, Location loc) {
        // Missing inputs allow placement. Every early exit in this method allows placement, and
        // only a definite false from WorldGuard blocks it.
        if (player == null || loc == null || loc.getWorld() == null) return true;
        if (!worldGuardPresent || !plugin.getConfig().getBoolean("behavior.respect-worldguard-protection", true)) {
            return true;
        }
        // Admins skip the region check entirely.
        if (plugin.luckPerms() != null
                ? plugin.luckPerms().hasPermission(player, "gamecraft.admin")
                : player.hasPermission("gamecraft.admin")) {
            return true;
        }
        try {
            Plugin wgPlugin = Bukkit.getPluginManager().getPlugin("WorldGuard");
            if (wgPlugin == null || !wgPlugin.isEnabled()) return true;
            // WorldGuard and WorldEdit classes are loaded through WorldGuard's own class loader
            // and used only by reflection, so this class has no compile-time dependency on them.
            ClassLoader cl = wgPlugin.getClass().getClassLoader();

            Class<?> wgClass = Class.forName("com.sk89q.worldguard.WorldGuard", false, cl);
            Class<?> adapterClass = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter", false, cl);
            Class<?> wgBukkitClass = Class.forName("com.sk89q.worldguard.bukkit.WorldGuardPlugin", false, cl);

            // This walks WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery()
            // to obtain a region query.
            Object wg = wgClass.getMethod("getInstance").invoke(null);
            Object platform = wg.getClass().getMethod("getPlatform").invoke(wg);
            Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            Object query = container.getClass().getMethod("createQuery").invoke(container);

            Object weLoc = adapterClass.getMethod("adapt", Location.class).invoke(null, loc);
            Object wgInst = wgBukkitClass.getMethod("inst").invoke(null);
            // The Bukkit location is adapted to a WorldEdit location, and the player is wrapped as
            // a WorldGuard LocalPlayer. That LocalPlayer is passed as the region associable, so
            // region membership and ownership affect the result.
            Object localPlayer = wgInst.getClass().getMethod("wrapPlayer", Player.class).invoke(wgInst, player);

            Class<?> flagsClass = Class.forName("com.sk89q.worldguard.protection.flags.Flags", false, cl);
            Object buildFlag = flagsClass.getField("BUILD").get(null);

            Class<?> weLocationClass = Class.forName("com.sk89q.worldedit.util.Location", false, cl);
            Class<?> associableClass = Class.forName("com.sk89q.worldguard.protection.association.RegionAssociable", false, cl);
            Class<?> stateFlagClass = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag", false, cl);
            // testState takes a StateFlag varargs parameter, so reflection needs the array class
            // for lookup and a one-element array holding BUILD as the argument.
            Class<?> stateFlagArrayClass = Array.newInstance(stateFlagClass, 0).getClass();
            Object flagsArg = Array.newInstance(stateFlagClass, 1);
            Array.set(flagsArg, 0, buildFlag);

            Method testState = query.getClass().getMethod("testState", weLocationClass, associableClass, stateFlagArrayClass);
            Object result = testState.invoke(query, weLoc, localPlayer, flagsArg);
            // Any result that is not a Boolean is treated as allowed.
            if (!(result instanceof Boolean allowed)) return true;
            return allowed;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Commands already cancelled by other listeners are skipped, and only players with an
     * IN_PROGRESS session without the bypass permission are affected.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (!plugin.getConfig().getBoolean("behavior.block-commands-in-match", true)) return;
        Player player = event.getPlayer();
        if (!inActiveMatch(player.getUniqueId())) return;
        boolean bypass = plugin.luckPerms() != null
                ? plugin.luckPerms().hasPermission(player, "gamecraft.bypass.commands")
                : player.hasPermission("gamecraft.bypass.commands");
        if (bypass) return;

        String raw = event.getMessage().trim();
        // Only the bare label is kept. For example, "/Minecraft:TP @p" becomes "minecraft:tp" and
        // then "tp". A namespaced form therefore matches the same allow-list entry, and entries
        // should be written without a namespace.
        if (raw.startsWith("/")) raw = raw.substring(1);
        String label = raw.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        if (label.contains(":")) label = label.substring(label.indexOf(':') + 1);

        List<String> allowed = plugin.getConfig().getStringList("behavior.allowed-commands-in-match");
        for (String allowedCommand : allowed) {
            // Allow-list entries are trimmed and compared case-insensitively, and null entries are
            // skipped.
            if (allowedCommand != null && allowedCommand.trim().equalsIgnoreCase(label)) {
                return;
            }
        }

        event.setCancelled(true);
        // The typed label is escaped so that MiniMessage tags a player types are shown literally
        // rather than rendered.
        player.sendMessage(MINI.deserialize(
                "<dark_gray>[</dark_gray><gradient:#FFB703:#FB8500><bold>✦ GameCraft</bold></gradient><dark_gray>]</dark_gray> "
                        + "<#FFD43B>Finish or <white>/gc forfeit</white> your active match before using <white>/"
                        + MINI.escapeTags(label) + "</white>.</#FFD43B>"));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent event) {
        // This defaults to enabled, and any portal use by a player in an active match is
        // cancelled.
        if (!plugin.getConfig().getBoolean("behavior.prevent-portal-in-match", true)) return;
        if (!inActiveMatch(event.getPlayer().getUniqueId())) return;
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // This defaults to disabled. Teleports caused by plugins are still let through so that
        // game code can move players, and admins bypass the block.
        if (!plugin.getConfig().getBoolean("behavior.prevent-teleport-in-match", false)) return;
        Player player = event.getPlayer();
        if (!inActiveMatch(player.getUniqueId())) return;
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN) return;
        if (plugin.luckPerms() != null
                ? plugin.luckPerms().hasPermission(player, "gamecraft.admin")
                : player.hasPermission("gamecraft.admin")) return;
        event.setCancelled(true);
    }

    /**
     * MONITOR with ignoreCancelled records only damage that actually went through. It applies
     * whether or not anyone is in a match. Both sides are tagged, and projectile hits are credited
     * to the player who shot them. A non-player damager such as a mob tags only the victim.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCombatDamage(EntityDamageByEntityEvent event) {
        long now = System.currentTimeMillis();
        if (event.getEntity() instanceof Player victim) {
            lastCombatMs.put(victim.getUniqueId(), now);
        }
        if (event.getDamager() instanceof Player attacker) {
            lastCombatMs.put(attacker.getUniqueId(), now);
        } else if (event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            lastCombatMs.put(shooter.getUniqueId(), now);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMoveDistanceTether(PlayerMoveEvent event) {
        // A value of zero or less disables the tether.
        double maxDist = plugin.getConfig().getDouble("behavior.max-distance-from-table", 0.0D);
        if (maxDist <= 0.0D || event.getTo() == null) return;
        Player player = event.getPlayer();
        GameSession active = plugin.services().sessions().getPlayerSession(player.getUniqueId())
                .filter(s -> s.state() == GameSessionState.IN_PROGRESS)
                .orElse(null);
        if (active == null) return;
        // A destination in a different world from the session origin does not end the match here.
        if (!active.origin().worldId().equals(event.getTo().getWorld().getUID())) return;
        double dx = event.getTo().getX() - active.origin().x();
        double dz = event.getTo().getZ() - active.origin().z();
        // Only horizontal distance counts, and squares are compared to avoid a square root. For
        // example, with maxDist 8, dx 6 and dz 6, 72 exceeds 64, so the match ends.
        if (dx * dx + dz * dz <= maxDist * maxDist) return;

        // A winner is named only in a two-player match without a computer opponent: it is the
        // other player. Otherwise null is passed to end.
        UUID winner = active.players().size() == 2 && !active.isComputerOpponent()
                ? active.players().stream().filter(id -> !id.equals(player.getUniqueId())).findFirst().orElse(null)
                : null;
        active.broadcastMessage("<yellow>" + MINI.escapeTags(player.getName()) + " walked too far from the game table.</yellow>");
        active.end(winner);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only the combat tag is cleared on quit, so match-start cooldowns survive a rejoin.
        lastCombatMs.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Null services or sessions count as not being in a match. Only IN_PROGRESS sessions trigger
     * the in-match restrictions.
     */
    private boolean inActiveMatch(UUID playerId) {
        return plugin.services() != null
                && plugin.services().sessions() != null
                && plugin.services().sessions().getPlayerSession(playerId)
                .filter(s -> s.state() == GameSessionState.IN_PROGRESS)
                .isPresent();
    }
}
