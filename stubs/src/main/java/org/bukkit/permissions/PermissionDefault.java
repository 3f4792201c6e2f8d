/* A stand-in for Paper's API: only what the JP plugins, bStats and the stand-in server call. */
package org.bukkit.permissions;

/** Who holds a permission by default; the stand-in server grants permissions to operators. */
public enum PermissionDefault {
    OP
}
