/*
 * Stand-in for the LuckPerms plugin: offers the LuckPerms service, with users and groups read from
 * plugins/LuckPerms/config.yml, e.g.
 *   users:  { Alice: { group: vip, permissions: ["-gamecraft.play.chess"] } }
 *   groups: { vip: { permissions: ["gamecraft.bypass.commands [gamecraft:in-game=true]"] } }
 * (a user not listed is in group "default"), and "/lp user <name> info", which shows a player's
 * primary group, current contexts and nodes.
 */
package net.luckperms.standin;

import com.mojang.brigadier.arguments.StringArgumentType;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers itself as the LuckPerms service and answers each getUser call by building a User for
 * an online player from the config read at enable, its own nodes ahead of its group's, all sharing
 * one context manager.
 */
public final class LuckPermsStandIn extends JavaPlugin implements LuckPerms {
    private final ContextManager contextManager = new ContextManager();
    private YamlConfiguration config;

    @Override
    public void onEnable() {
        config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        Bukkit.getServicesManager().register(LuckPerms.class, this, this);
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, e -> e.registrar().register(Commands.literal("lp")
                .requires(s -> s.getSender().isOp())
                .then(Commands.literal("user").then(Commands.argument("name", StringArgumentType.word())
                        .then(Commands.literal("info").executes(c -> {
                            info(c.getSource().getSender(), StringArgumentType.getString(c, "name"));
                            return 1;
                        })))).build(), "LuckPerms", List.of("luckperms")));
    }

    @Override public ContextManager getContextManager() { return contextManager; }

    /**
     * Unlike LuckPerms, which returns its cached loaded User, every lookup here builds a new one.
     */
    @Override public UserManager getUserManager() { return this::user; }

    private User user(UUID id) {
        Player player = Bukkit.getPlayer(id);
        if (player == null) return null;
        String group = config.getString("users." + player.getName() + ".group", "default");
        List<User.Node> nodes = new ArrayList<>();
        for (String path : List.of("users." + player.getName(), "groups." + group)) {
            config.getStringList(path + ".permissions").forEach(line -> nodes.add(User.Node.parse(line)));
        }
        return new User(player, group, nodes, contextManager);
    }

    private void info(CommandSender sender, String name) {
        Player player = Bukkit.getPlayerExact(name);
        User user = player == null ? null : user(player.getUniqueId());
        if (user == null) {
            sender.sendMessage(Component.text("[LP] " + name + " is not loaded."));
            return;
        }
        sender.sendMessage(Component.text("[LP] " + name + ": primary group " + user.getPrimaryGroup()));
        sender.sendMessage(Component.text("[LP] contexts: " + contextManager.contexts(player)));
        sender.sendMessage(Component.text("[LP] nodes: " + config.getStringList("users." + name + ".permissions")
                + " + group " + config.getStringList("groups." + user.getPrimaryGroup() + ".permissions")));
    }
}
