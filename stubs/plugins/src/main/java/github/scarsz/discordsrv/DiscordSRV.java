/*
 * Stand-in for the DiscordSRV plugin: its Discord side is the stand-in JDA, whose text channels
 * print what is sent to them on the console. State in plugins/DiscordSRV/config.yml:
 *   text-channels:   { "100000000000000001": gamecraft }   # Discord channel id -> name
 *   channels:        { global: "100000000000000001" }      # game channel -> Discord channel id
 *   linked-accounts: { Alice: "200000000000000002" }       # player name -> Discord user id
 */
package github.scarsz.discordsrv;

import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.objects.managers.AccountLinkManager;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class DiscordSRV extends JavaPlugin {
    private static volatile DiscordSRV instance;
    private JDA jda;
    private Map<String, String> channels;
    private AccountLinkManager links;

    public static DiscordSRV getPlugin() { return instance; }

    @Override
    public void onEnable() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        Map<String, TextChannel> byId = new LinkedHashMap<>();
        strings(config, "text-channels").forEach((id, name) -> byId.put(id, new TextChannel(id, name, getLogger())));
        jda = new JDA(byId);
        channels = strings(config, "channels");
        links = new AccountLinkManager(strings(config, "linked-accounts"));
        instance = this;
    }

    @Override
    public void onDisable() { instance = null; }

    private static Map<String, String> strings(YamlConfiguration config, String path) {
        Map<String, String> out = new LinkedHashMap<>();
        ConfigurationSection s = config.getConfigurationSection(path);
        if (s != null) s.getKeys(false).forEach(k -> out.put(k, s.getString(k)));
        return out;
    }

    public JDA getJda() { return jda; }

    /** The Discord channel linked to this game channel, or null. */
    public TextChannel getDestinationTextChannelForGameChannelName(String gameChannel) {
        String id = channels.get(gameChannel);
        return id == null ? null : jda.getTextChannelById(id);
    }

    /** The Discord channel with this name, or null. */
    public TextChannel getOptionalTextChannel(String name) {
        return jda.textChannels().stream().filter(c -> c.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The channel of the first game channel listed, or null. */
    public TextChannel getMainTextChannel() {
        return channels.isEmpty() ? null : jda.getTextChannelById(channels.values().iterator().next());
    }

    public AccountLinkManager getAccountLinkManager() { return links; }
}
