/*
 * Stand-in for Geyser's API. With the Geyser plugin absent there is no instance and api() fails; a
 * stand-in Geyser plugin sets one by extending this class.
 */
package org.geysermc.geyser.api;

import java.util.UUID;

import org.geysermc.cumulus.form.Form;

public abstract class GeyserApi {
    private static volatile GeyserApi instance;

    protected GeyserApi() { instance = this; }

    public static GeyserApi api() {
        if (instance == null) throw new IllegalStateException("Geyser is not installed");
        return instance;
    }

    public abstract boolean isBedrockPlayer(UUID playerId);

    public abstract boolean sendForm(UUID playerId, Form form);
}
