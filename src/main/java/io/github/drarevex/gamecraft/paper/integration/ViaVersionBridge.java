/*
 * Answers per-player questions about what a connected client can render, combining a config
 * switch, plugin detection and protocol lookups delegated to ViaProtocolSupport. Plugin presence
 * is captured once in the constructor, while the enabled flag and legacy mode are reread from the
 * config on every call, so a config reload changes behaviour without rebuilding the bridge. Each
 * check first passes the enabled/present gate, then applies config rules, and only then asks
 * ViaProtocolSupport about the number returned by playerProtocol. Players recognised by the
 * plugin's Bedrock bridge are exempt from the legacy fallback and block decisions.
 */
package io.github.drarevex.gamecraft.paper.integration;

import io.github.drarevex.gamecraft.mod.compat.ViaProtocolSupport;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Detección de la familia ViaVersion (ViaVersion, ViaBackwards, ViaRewind).
 *
 * <p>Cuando hay clientes con un protocolo distinto al del servidor, pueden no entender
 * componentes modernos como {@code dialog} nativo o {@code minecraft:item_model}.
 *
 * <p>Este bridge consulta el protocolo del cliente vía {@link ViaProtocolSupport} y expone:
 * <ul>
 *   <li>{@link #playerProtocol(UUID)} — número de protocolo reportado.</li>
 *   <li>{@link #supportsNativeDialogs(UUID)} — si el cliente entiende diálogos de servidor.</li>
 *   <li>{@link #supportsItemModelComponent(UUID)} — si el cliente entiende {@code minecraft:item_model}.</li>
 *   <li>{@link #supportsAdvancementToasts(UUID)} — si se pueden disparar advancements/toasts.</li>
 *   <li>{@link #supportsCustomFonts(UUID)} — si el cliente soporta colores hex y fonts personalizadas.</li>
 *   <li>{@link #usesLegacyChatFallback(UUID)} — si la sesión necesita fallback a chat.</li>
 * </ul>
 *
 * <p>No es una dependencia dura. Si ViaVersion no está presente o la integración está
 * desactivada, los checks {@code supports*} devuelven {@code true} (modo nativo) y los
 * checks de legacy devuelven {@code false}.
 */
public final class ViaVersionBridge {

    /**
     * Source of the live config and the logger; every config-dependent method reads through it at
     * call time.
     */
    private final GameCraftPlugin plugin;

    /**
     * Fixed at construction and never recomputed, so a Via plugin enabled later is not picked up
     * by this instance.
     */
    private final boolean viaVersionPresent;
    private final boolean viaBackwardsPresent;
    private final boolean viaRewindPresent;

    /** Modo de compatibilidad para clientes legacy. */
    public enum LegacyMode {
        /** Cae a chat como alternativa al diálogo. Default. */
        CHAT_FALLBACK,
        /** Manda el diálogo nativo igual. */
        ALLOW_DIALOG,
        /** Bloquea explícitamente al jugador. */
        BLOCK
    }

    /**
     * The Via class loader is registered before ViaProtocolSupport.isAvailable is queried, so the
     * availability check runs after registration.
     */
    public ViaVersionBridge(GameCraftPlugin plugin) {
        this.plugin = plugin;
        PluginManager pm = Bukkit.getPluginManager();
        Plugin viaVersion = pm.getPlugin("ViaVersion");
        if (viaVersion != null && viaVersion.isEnabled()) {
            ViaProtocolSupport.registerClassLoader(viaVersion.getClass().getClassLoader());
        }
        // Presence also counts as true when the plugin lookup fails but ViaProtocolSupport still
        // reports itself available.
        this.viaVersionPresent = (viaVersion != null && viaVersion.isEnabled())
                || ViaProtocolSupport.isAvailable();
        this.viaBackwardsPresent = pm.isPluginEnabled("ViaBackwards");
        this.viaRewindPresent = pm.isPluginEnabled("ViaRewind");
        // Logged once, reflecting the config as it stood at construction.
        if (isEnabled() && viaVersionPresent) {
            plugin.getLogger().info("ViaVersion suite detected (" + summaryLabel()
                    + "); legacy client compatibility mode = "
                    + legacyMode().name().toLowerCase(Locale.ROOT) + ".");
        }
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("integrations.viaversion.enabled", true);
    }

    public boolean isViaVersionPresent()   { return viaVersionPresent; }
    public boolean isViaBackwardsPresent() { return viaBackwardsPresent; }
    public boolean isViaRewindPresent()    { return viaRewindPresent; }

    /**
     * Matching ignores case and surrounding whitespace, and any unknown value falls to
     * CHAT_FALLBACK; for example " Deny " resolves to BLOCK and "chat" to CHAT_FALLBACK.
     */
    public LegacyMode legacyMode() {
        String raw = plugin.getConfig().getString("integrations.viaversion.legacy-mode", "chat-fallback")
                .trim().toLowerCase(Locale.ROOT);
        return switch (raw) {
            case "allow-dialog", "dialog" -> LegacyMode.ALLOW_DIALOG;
            case "block", "deny" -> LegacyMode.BLOCK;
            default -> LegacyMode.CHAT_FALLBACK;
        };
    }

    /** Devuelve el protocolo del cliente, o {@code -1} si la integración está desactivada o ViaVersion ausente. */
    public int playerProtocol(UUID playerId) {
        if (!isEnabled() || !viaVersionPresent) return -1;
        return ViaProtocolSupport.playerProtocol(playerId);
    }

    /**
     * When the gate is closed this passes -1, so the label is whatever describeProtocol returns
     * for -1.
     */
    public String clientVersionLabel(UUID playerId) {
        return ViaProtocolSupport.describeProtocol(playerProtocol(playerId));
    }

    public boolean supportsNativeDialogs(UUID playerId) {
        if (!isEnabled() || !viaVersionPresent) return true;
        // ALLOW_DIALOG skips the protocol lookup, so every player counts as dialog-capable.
        if (legacyMode() == LegacyMode.ALLOW_DIALOG) return true;
        return ViaProtocolSupport.supportsNativeDialogs(playerProtocol(playerId));
    }

    /** {@code true} si la sesión de este jugador necesita que usemos el fallback de chat. */
    public boolean usesLegacyChatFallback(UUID playerId) {
        if (!isEnabled() || !viaVersionPresent) return false;
        // The null check on bedrockBridge lets this run when no Bedrock integration exists;
        // Bedrock players never get the chat fallback.
        if (plugin.bedrockBridge() != null && plugin.bedrockBridge().isBedrockPlayer(playerId)) return false;
        // Only one legacy mode is active at a time, so fallback and isLegacyBlocked are never both
        // true; under ALLOW_DIALOG an old client gets neither.
        return !ViaProtocolSupport.supportsNativeDialogs(playerProtocol(playerId))
                && legacyMode() == LegacyMode.CHAT_FALLBACK;
    }

    public boolean isLegacyBlocked(UUID playerId) {
        if (!isEnabled() || !viaVersionPresent) return false;
        // Same Bedrock exemption as the chat fallback, so Bedrock players are never blocked here.
        if (plugin.bedrockBridge() != null && plugin.bedrockBridge().isBedrockPlayer(playerId)) return false;
        return !ViaProtocolSupport.supportsNativeDialogs(playerProtocol(playerId))
                && legacyMode() == LegacyMode.BLOCK;
    }

    public boolean supportsItemModelComponent(UUID playerId) {
        if (!isEnabled() || !viaVersionPresent) return true;
        return ViaProtocolSupport.supportsItemModelComponent(playerProtocol(playerId));
    }

    public boolean supportsCustomFonts(UUID playerId) {
        if (!isEnabled() || !viaVersionPresent) return true;
        return ViaProtocolSupport.supportsHexAndCustomFonts(playerProtocol(playerId));
    }

    public boolean supportsAdvancementToasts(UUID playerId) {
        if (!isEnabled() || !viaVersionPresent) return true;
        // Con safe-legacy-toasts desactivado no se filtra por versión del cliente.
        if (!plugin.getConfig().getBoolean("integrations.viaversion.safe-legacy-toasts", true)) return true;
        return ViaProtocolSupport.supportsAdvancementToasts(playerProtocol(playerId));
    }

    public String summaryLabel() {
        var parts = new ArrayList<String>();
        if (viaVersionPresent) parts.add("ViaVersion");
        if (viaBackwardsPresent) parts.add("ViaBackwards");
        if (viaRewindPresent) parts.add("ViaRewind");
        // With ViaVersion and ViaRewind present this yields "ViaVersion+ViaRewind"; with nothing
        // detected it yields "none".
        return parts.isEmpty() ? "none" : String.join("+", parts);
    }
}
