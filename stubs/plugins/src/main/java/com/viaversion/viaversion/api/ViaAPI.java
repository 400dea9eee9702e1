/*
 * Stand-in for ViaVersion's API: the protocol version a connected player's client speaks.
 */
package com.viaversion.viaversion.api;

import java.util.UUID;

public interface ViaAPI {
    /** The client's protocol number, or -1 for a player not connected. */
    int getPlayerVersion(UUID player);
}
