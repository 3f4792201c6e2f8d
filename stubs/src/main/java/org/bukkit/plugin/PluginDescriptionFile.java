/* A stand-in for Paper's API: only what the JP plugins, bStats and the stand-in server call. */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A plugin's plugin.yml: name, version, main, description, authors or author, softdepend and commands. */
public final class PluginDescriptionFile implements PluginMeta {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) {
        this.yaml = new Yaml().load(stream);
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    /** The class the server starts. */
    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    @Override
    public String getVersion() {
        // valueOf, since YAML reads a version such as 1.0 as a number.
        return String.valueOf(yaml.get("version"));
    }

    @Override
    public String getDescription() {
        Object description = yaml.get("description");
        return description == null ? null : description.toString();
    }

    /** A single author comes first, then the authors list. */
    @Override
    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>(list("authors"));
        if (yaml.get("author") != null) authors.add(0, yaml.get("author").toString());
        return authors;
    }

    @Override
    public List<String> getPluginSoftDependencies() {
        return list("softdepend");
    }

    /** Each command name with its settings from plugin.yml. */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return yaml.get("commands") instanceof Map<?, ?> commands ? (Map<String, Map<String, Object>>) commands : Map.of();
    }

    private List<String> list(String key) {
        return yaml.get(key) instanceof List<?> values ? values.stream().map(String::valueOf).toList() : List.of();
    }
}
