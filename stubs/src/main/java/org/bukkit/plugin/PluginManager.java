/* A stand-in for Paper's API: only what the JP plugins, bStats and the stand-in server call. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {

    /** Null when no permission of that name was added. */
    Permission getPermission(String name);

    /** Throws IllegalArgumentException when the permission is already defined. */
    void addPermission(Permission permission);

    void registerEvents(Listener listener, Plugin plugin);

    /** Every loaded plugin, enabled or not, in load order. */
    Plugin[] getPlugins();

    /** The plugin of that name, ignoring case; null when none. */
    Plugin getPlugin(String name);
}
