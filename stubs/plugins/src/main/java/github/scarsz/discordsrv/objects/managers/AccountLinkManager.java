/*
 * Stand-in for DiscordSRV's account link manager: the Discord user id linked to an (online)
 * player, from the stand-in's linked-accounts setting.
 */
package github.scarsz.discordsrv.objects.managers;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class AccountLinkManager {
    private final Map<String, String> byName;

    public AccountLinkManager(Map<String, String> byName) { this.byName = byName; }

    public String getDiscordId(UUID player) {
        Player p = Bukkit.getPlayer(player);
        return p == null ? null : byName.get(p.getName());
    }
}
