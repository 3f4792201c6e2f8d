/*
 * The class that the server starts for JPTab, as plugin.yml names it. Enabling the plugin sets up the
 * shared /jp hub that every JP plugin joins.
 */
package com.jp.tab;

import com.jp.tab.hub.JPHub;

import org.bukkit.plugin.java.JavaPlugin;

public final class JPTab extends JavaPlugin {

    @Override
    public void onEnable() {
        JPHub.install(this);
    }
}
