/* A stand-in for Paper's API: only what the JP plugins, bStats and the stand-in server call. */
package org.bukkit.permissions;

/** A named permission; the stand-in keeps only the name, since operators hold every permission there. */
public class Permission {

    private final String name;

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
