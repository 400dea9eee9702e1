/*
 * Stand-in for the Floodgate plugin ("floodgate") and the Geyser plugin ("Geyser-Spigot"): this one
 * class is the main class of both jars and serves FloodgateApi or GeyserApi after its name. The
 * players named in plugins/<name>/config.yml (bedrock-players: [Steve]) play from a Bedrock client.
 * A Cumulus simple form sent to one is shown as text: "[form] title", the content, and one
 * clickable "[form button]" line per button; clicking one (link <player> <n>) answers the form.
 */
package io.github.drarevex.gamecraft.stubs.plugins.bedrock;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.geyser.api.GeyserApi;

public final class BedrockStandIn extends JavaPlugin {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private List<String> bedrockPlayers;

    @Override
    public void onEnable() {
        bedrockPlayers = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml")).getStringList("bedrock-players");
        if (getName().equals("floodgate")) {
            new FloodgateApi() {
                @Override public boolean isFloodgatePlayer(UUID id) { return isBedrock(id); }

                @Override public boolean sendForm(UUID id, Form form) { return send(id, form); }
            };
        } else {
            new GeyserApi() {
                @Override public boolean isBedrockPlayer(UUID id) { return isBedrock(id); }

                @Override public boolean sendForm(UUID id, Form form) { return send(id, form); }
            };
        }
    }

    private boolean isBedrock(UUID id) {
        Player p = Bukkit.getPlayer(id);
        return isEnabled() && p != null && p.isOnline() && bedrockPlayers.contains(p.getName());
    }

    private boolean send(UUID id, Form form) {
        if (!isBedrock(id) || !(form instanceof SimpleForm f)) return false;
        Player p = Bukkit.getPlayer(id);
        p.sendMessage(Component.text("[form] ").append(LEGACY.deserialize(f.title() + "\n" + f.content())));
        AtomicBoolean answered = new AtomicBoolean();
        for (int i = 0; i < f.buttons().size(); i++) {
            SimpleFormResponse response = new SimpleFormResponse(i);
            p.sendMessage(Component.text("[form button] ").append(LEGACY.deserialize(f.buttons().get(i).text().replace("\n", " - ")))
                    .clickEvent(ClickEvent.callback(a -> {
                        if (!answered.getAndSet(true)) f.validResultHandler().accept(response);
                    })));
        }
        return true;
    }
}
