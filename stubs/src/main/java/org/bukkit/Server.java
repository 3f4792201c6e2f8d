/* A stand-in for Paper's API: only what the JP plugins, bStats and the stand-in server call. */
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    Collection<? extends Player> getOnlinePlayers();

    CommandMap getCommandMap();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    String getName();

    String getVersion();

    boolean getOnlineMode();
}
