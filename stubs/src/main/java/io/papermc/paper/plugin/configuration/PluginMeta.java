/* A stand-in for Paper's API: only what the JP plugins, bStats and the stand-in server call. */
package io.papermc.paper.plugin.configuration;

import java.util.List;

/** What a plugin says about itself in plugin.yml. */
public interface PluginMeta {

    List<String> getAuthors();

    String getVersion();

    /** Null when plugin.yml has none. */
    String getDescription();

    /** The plugins named under softdepend, empty when there are none. */
    List<String> getPluginSoftDependencies();
}
