/*
 * Stand-in for VentureChat's API: the chat player of an online player (made on first lookup,
 * talking in and listening to the default channel).
 */
package mineverse.Aust1n46.chat.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class MineverseChatAPI {
    private static final Map<UUID, MineverseChatPlayer> PLAYERS = new ConcurrentHashMap<>();

    private MineverseChatAPI() {}

    public static MineverseChatPlayer getOnlineMineverseChatPlayer(Player player) {
        return player == null || !player.isOnline() ? null : PLAYERS.computeIfAbsent(player.getUniqueId(), MineverseChatPlayer::new);
    }
}
