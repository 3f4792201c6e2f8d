/* A stand-in for Paper's API: only what the JP plugins, bStats and the stand-in server call. */
package org.bukkit.scheduler;

/** A scheduled task; nothing that runs here asks anything of it. */
public interface BukkitTask {
}
