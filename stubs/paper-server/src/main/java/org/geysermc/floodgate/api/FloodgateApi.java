/*
 * Stand-in for Floodgate's API. With the Floodgate plugin absent there is no instance and
 * getInstance() fails; a stand-in Floodgate plugin sets one by extending this class.
 */
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.geysermc.cumulus.form.Form;

public abstract class FloodgateApi {
    private static volatile FloodgateApi instance;

    protected FloodgateApi() { instance = this; }

    public static FloodgateApi getInstance() {
        if (instance == null) throw new IllegalStateException("Floodgate is not installed");
        return instance;
    }

    public abstract boolean isFloodgatePlayer(UUID playerId);

    public abstract boolean sendForm(UUID playerId, Form form);
}
