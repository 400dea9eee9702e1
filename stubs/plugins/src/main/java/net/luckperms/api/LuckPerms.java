/*
 * Stand-in for LuckPerms' API entry point, the Bukkit service GameCraft looks up: its context and
 * user managers.
 */
package net.luckperms.api;

import net.luckperms.api.context.ContextManager;
import net.luckperms.api.model.user.UserManager;

public interface LuckPerms {
    ContextManager getContextManager();

    UserManager getUserManager();
}
