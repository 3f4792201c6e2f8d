/* A stand-in for Paper's API: only what the JP plugins, bStats and the stand-in server call. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Whoever runs a command: the console or a player. Messages arrive through Audience.sendMessage. */
public interface CommandSender extends Audience {

    boolean hasPermission(String name);
}
