/* A stand-in for Paper's API: only what the JP plugins, bStats and the stand-in server call. */
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public abstract class Command {

    private final String name;
    private final List<String> aliases;
    private String permission;

    /** Description and usage are shown by a help command, which the stand-in has not. */
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Offers nothing unless the command says otherwise. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** True when the sender may run the command; otherwise the sender is told so and false comes back. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || target.hasPermission(permission)) return true;
        target.sendMessage(Component.text("You do not have permission to use this command.", NamedTextColor.RED));
        return false;
    }
}
