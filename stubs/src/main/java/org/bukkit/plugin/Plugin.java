/* A stand-in for Paper's API: only what the JP plugins, bStats and the stand-in server call. */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {

    String getName();

    PluginMeta getPluginMeta();

    PluginDescriptionFile getDescription();

    boolean isEnabled();

    /** plugins/<name>, where the plugin keeps its files. */
    File getDataFolder();

    /** Logs with the plugin's name in front. */
    Logger getLogger();
}
