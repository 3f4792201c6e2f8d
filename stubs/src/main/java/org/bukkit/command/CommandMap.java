/* A stand-in for Paper's API: only what the JP plugins, bStats and the stand-in server call. */
package org.bukkit.command;

public interface CommandMap {

    /** The command under this name, alias or fallback-prefixed name, ignoring case; null when none. */
    Command getCommand(String name);

    /**
     * Registers the command as fallbackPrefix:name, and under its name and aliases where those are free.
     * Returns whether it got its own name.
     */
    boolean register(String fallbackPrefix, Command command);
}
