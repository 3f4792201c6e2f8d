/* A stand-in for Paper's API: only what the JP plugins, bStats and the stand-in server call. */
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events once it is registered. */
public interface Listener {
}
