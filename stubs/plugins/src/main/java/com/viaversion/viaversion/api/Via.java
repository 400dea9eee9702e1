/*
 * Stand-in for ViaVersion's entry point: its API, while the plugin is enabled.
 */
package com.viaversion.viaversion.api;

public final class Via {
    private static volatile ViaAPI api;

    private Via() {}

    public static ViaAPI getAPI() {
        if (api == null) throw new IllegalArgumentException("ViaVersion has not loaded the platform yet");
        return api;
    }

    /** Stand-in only: set by the plugin on enable, cleared on disable. */
    public static void setAPI(ViaAPI value) { api = value; }
}
