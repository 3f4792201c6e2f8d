/* A stand-in for Paper's API: only what the JP plugins, bStats and the stand-in server call. */
package org.bukkit.configuration.file;

import java.util.List;

/** How a YamlConfiguration saves: the header lines above the values, and whether defaults are written too. */
public class YamlConfigurationOptions {

    List<String> header = List.of();
    boolean copyDefaults;

    public YamlConfigurationOptions setHeader(List<String> header) {
        this.header = List.copyOf(header);
        return this;
    }

    /** The header as one text, a line for each line break. */
    public YamlConfigurationOptions header(String header) {
        return setHeader(List.of(header.split("\n")));
    }

    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }
}
