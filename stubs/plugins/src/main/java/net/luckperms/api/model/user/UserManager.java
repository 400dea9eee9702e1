/*
 * Stand-in for LuckPerms' user manager: the loaded user (an online player) with this id, or null.
 */
package net.luckperms.api.model.user;

import java.util.UUID;

public interface UserManager {
    User getUser(UUID id);
}
