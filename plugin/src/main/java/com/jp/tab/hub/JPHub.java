/*
 * Gives every installed JP plugin one shared /jp command that lists the plugins with their state,
 * shows details for one of them, builds a support report and checks Modrinth for newer releases.
 * Each JP plugin calls install when it enables: the first call registers the command, the jp.hub
 * permission and a join listener and schedules the first update check, and later calls only start
 * bStats. Update checks run on async scheduler threads, write their results into the shared latest
 * map and then stamp checkedAt. The main-thread command and join code read those results through
 * update and withUpdates. All chat output is MiniMessage markup taken from TEXTS in the configured
 * language, and outside text is escaped before it is parsed.
 */
package com.jp.tab.hub;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jp.tab.lib.bstats.bukkit.Metrics;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The shared /jp command of the JP plugins.
 *
 *  - /jp lists the JP plugins, with the update right there, /jp [plugin] for details, /jp check rechecks,
 *    /jp report shows a support report.
 *  - Players with jp.hub are told about new versions when they join.
 *  - Update checks can be turned off in JP/config.yml and use Modrinth's public API.
 *
 * One instance total. Plugins whose name starts with "JP" and that list JP as author are treated as JP plugins.
 */
public final class JPHub extends Command implements Listener {

    /**
     * One shared parser turns the markup from TEXTS, status and the line builders into components;
     * its escapeTags is used on plugin versions, names and typed arguments so they are never read
     * as tags.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * Staleness limit for cached results: 6 * 60 * 60 * 1000 = 21,600,000 ms, which is six hours;
     * onJoin starts a fresh check once checkedAt is older than this.
     */
    private static final long CHECK_EVERY_MS = 6L * 60L * 60L * 1000L;

    /** The account that publishes JP plugins on Modrinth (matched against the project members). */
    private static final String MODRINTH_ACCOUNT = "ExamplePublisher";

    /** JP plugin to its bStats id. */
    private static final java.util.Map<String, Integer> BSTATS = java.util.Map.ofEntries(
            java.util.Map.entry("JPAuth", 0),
            java.util.Map.entry("JPChat", 0),
            java.util.Map.entry("JPEconomy", 0),
            java.util.Map.entry("JPTab", 0),
            java.util.Map.entry("JPTeleport", 0),
            java.util.Map.entry("JPShop", 0),
            java.util.Map.entry("JPEssentials", 0),
            java.util.Map.entry("JPStaff", 0),
            java.util.Map.entry("JPAuction", 0),
            java.util.Map.entry("JPKits", 0));
    private static final String DISCORD = "https://discord.example/invite";
    private static final String WEBSITE = "https://plugins.example";

    /**
     * The plugin that made the first install call; its logger, scheduler and listener registration
     * carry all of the hub's work, whichever JP plugin's name is later typed after /jp.
     */
    private final JavaPlugin owner;
    /**
     * The shared JP/config.yml, loaded once by loadSettings when install builds the hub; nothing
     * in this class reloads it, so edits are only seen when a new hub is built.
     */
    private final YamlConfiguration settings;
    /** The newest release per JP plugin name on Modrinth. Empty means the project was not found. */
    private final java.util.Map<String, Release> latest = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Wall-clock time of the last finished checkUpdates, 0 until the first one completes. It is
     * volatile because the async check writes it while onJoin reads it on the main thread, just as
     * latest is a concurrent map for the same reason.
     */
    private volatile long checkedAt;

    /**
     * Private, so instances come only from install. The hub registers as command jp with the alias
     * jphub, and setPermission makes testPermission in execute refuse senders without jp.hub.
     */
    private JPHub(JavaPlugin owner, YamlConfiguration settings) {
        super("jp", "Shows the installed JP plugins", "/jp [plugin|check|report]", java.util.List.of("jphub"));
        this.owner = owner;
        this.settings = settings;
        setPermission("jp.hub");
    }

    /** Sets up the stats, /jp and the update notice. Call it from every JP plugin; only the first sets up /jp. */
    public static void install(JavaPlugin plugin) {
        // Anonymous usage stats on bStats, counted per plugin.
        Integer stats = BSTATS.get(plugin.getName());
        // Only plugins listed in BSTATS start Metrics, each with its own id; an unlisted name
        // skips stats but still goes on to set up /jp.
        if (stats != null) {
            try {
                // Throwable rather than Exception is caught, so even a linkage error from the
                // stats library only logs a warning and never stops the calling plugin from
                // enabling.
                new Metrics(plugin, stats);
            } catch (Throwable error) {
                plugin.getLogger().warning("Could not start bStats: " + error);
            }
        }
        // Everything below is wrapped the same way: a failure to register /jp logs a warning
        // instead of breaking the calling plugin.
        try {
            // The first JP plugin enabling wins, later ones find /jp already there.
            Command current = Bukkit.getCommandMap().getCommand("jp");
            // Matches by simple class name rather than instanceof, so a copy of this class loaded
            // through another JP plugin's class loader also counts and no second hub is
            // registered. Any other command already called jp does not stop registration.
            if (current != null && current.getClass().getSimpleName().equals("JPHub")) return;
            // Register the permission too, so operators get jp.hub by default.
            if (Bukkit.getPluginManager().getPermission("jp.hub") == null) {
                // Added only when absent, since the plugin manager refuses to add a permission
                // that is already defined; the OP default gives operators /jp without any setup.
                Bukkit.getPluginManager().addPermission(
                        new org.bukkit.permissions.Permission("jp.hub", "Use /jp", org.bukkit.permissions.PermissionDefault.OP));
            }
            // The settings are loaded once here and shared by every later JP plugin, because those
            // later calls return above before reaching this point.
            JPHub hub = new JPHub(plugin, loadSettings(plugin));
            // Registered with the fallback prefix jp, so the command also answers as jp:jp when
            // another plugin claims the plain name.
            Bukkit.getCommandMap().register("jp", hub);
            // Join events reach onJoin through the owning plugin's registration, not through the
            // plugins that called install later.
            Bukkit.getPluginManager().registerEvents(hub, plugin);
            // The first check waits 200 ticks, ten seconds at 20 ticks per second, and runs off
            // the main thread because it makes blocking HTTP requests; with update-check off,
            // latest stays empty and every plugin shows as not checked.
            if (hub.updateCheck()) {
                Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, hub::checkUpdates, 200L);
            }
        } catch (Throwable error) {
            plugin.getLogger().warning("Could not set up /jp: " + error);
        }
    }

    // ---- config ----

    private static YamlConfiguration loadSettings(JavaPlugin plugin) {
        // The file lives in a JP folder beside the calling plugin's own data folder, inside the
        // shared plugins directory, so all JP plugins read the same config.yml whichever one
        // builds the hub.
        File file = new File(plugin.getDataFolder().getParentFile(), "JP" + File.separator + "config.yml");
        // loadConfiguration returns an empty config for a missing file, so the defaults below are
        // written only on first run; an existing file is never merged with newer keys, and the
        // getters elsewhere supply their own defaults instead.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        if (!file.exists()) {
            config.options().setHeader(java.util.List.of(
                    "Shared settings for all JP plugins (/jp).",
                    "update-check: look for new versions on Modrinth every 6 hours.",
                    "notify-ops: tell players with jp.hub about new versions when they join.",
                    "language: en, es, pt, fr or de.",
                    "modrinth-projects: the Modrinth project (id or slug) to check for a plugin, for example JPAuth: jpauth.",
                    "  Only needed if a plugin's project is not named like the plugin."));
            config.set("update-check", true);
            config.set("notify-ops", true);
            config.set("language", "en");
            config.createSection("modrinth-projects");
            try {
                // mkdirs creates the JP folder on first run. A failed save only logs a warning,
                // and the defaults set in memory are still used for this run.
                file.getParentFile().mkdirs();
                config.save(file);
            } catch (IOException error) {
                plugin.getLogger().warning("Could not write " + file + ": " + error.getMessage());
            }
        }
        return config;
    }

    private boolean updateCheck() {
        // A missing key counts as on, the same as the default that loadSettings writes.
        return settings.getBoolean("update-check", true);
    }

    // ---- plugins ----

    private static boolean isJp(Plugin plugin) {
        // Both tests are case-sensitive: the name must begin with capital JP and the authors list
        // must hold the exact entry JP. For example, a plugin named JpTools, or one by another
        // author, is left out everywhere.
        return plugin.getName().startsWith("JP") && plugin.getPluginMeta().getAuthors().contains("JP");
    }

    private static java.util.List<Plugin> jpPlugins() {
        java.util.List<Plugin> list = new java.util.ArrayList<>();
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (isJp(plugin)) list.add(plugin);
        }
        // Sorted by lower-cased name in the ROOT locale, so case does not split the order. For
        // example, JPbeta comes before JPChat here, where a plain string sort would put JPChat
        // first because capital C sorts before lower-case b.
        list.sort(java.util.Comparator.comparing(plugin -> plugin.getName().toLowerCase(Locale.ROOT)));
        return list;
    }

    // ---- modrinth ----

    /** What to download and show for one plugin: a version number and its Modrinth page. */
    private record Release(String version, String url, String changelog) {
        /**
         * The not-found marker. Its empty version is what update reads as no version, and storing
         * it, rather than leaving no entry, is how status and report tell not on Modrinth apart
         * from not checked.
         */
        static final Release NONE = new Release("", "", "");
    }

    /**
     * Blocking network work, so every caller in this class runs it on an async scheduler thread.
     * Each JP plugin's entry in latest is replaced, NONE if nothing was found, and checkedAt is
     * stamped only after all plugins are done.
     */
    private void checkUpdates() {
        for (Plugin plugin : jpPlugins()) {
            // A project mapped by the server operator is checked as given. Otherwise the project named like
            // the plugin is checked, and only if the JP Modrinth account is one of its members.
            String mapped = settings.getString("modrinth-projects." + plugin.getName(), "");
            // A blank mapping counts as no mapping. A mapped value is trimmed and used as project
            // id or slug directly, without the membership test that the default path applies.
            if (mapped != null && !mapped.isBlank()) {
                latest.put(plugin.getName(), newestOnModrinth(mapped.trim(), plugin.getName()));
            } else {
                // The default slug is the lower-cased plugin name, so JPAuth looks up jpauth. If
                // the JP account is not a member of that project, NONE is stored without fetching
                // versions, so a same-named project by someone else is never offered.
                String slug = plugin.getName().toLowerCase(Locale.ROOT);
                latest.put(plugin.getName(), ours(slug, plugin.getName()) ? newestOnModrinth(slug, plugin.getName()) : Release.NONE);
            }
        }
        checkedAt = System.currentTimeMillis();
        // Logs one console line for each plugin whose newest release compares newer than the
        // installed version; plugins that are up to date or not found log nothing.
        for (Plugin plugin : withUpdates()) {
            Release release = latest.get(plugin.getName());
            owner.getLogger().info(plugin.getName() + " " + release.version()
                    + " is out (you have " + plugin.getPluginMeta().getVersion() + "): " + release.url());
        }
    }

    /** Is the JP Modrinth account a member of this Modrinth project? */
    private static boolean ours(String slug, String using) {
        // A failed request or any answer other than 200, such as an unknown slug, counts as not
        // ours.
        String body = get("project/" + slug + "/members", using);
        if (body == null) return false;
        try {
            // Expects a JSON array of members, each holding a user object whose username is
            // compared ignoring case. Any shape that does not fit, such as a member without a
            // username, throws, and the whole test then answers false.
            for (JsonElement member : JsonParser.parseString(body).getAsJsonArray()) {
                com.google.gson.JsonObject user = member.getAsJsonObject().getAsJsonObject("user");
                if (user != null && MODRINTH_ACCOUNT.equalsIgnoreCase(user.get("username").getAsString())) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** GETs a Modrinth API path and returns the body, or null on any error or non 200 answer. */
    private static String get(String path, String using) {
        HttpURLConnection connection = null;
        try {
            java.net.URI uri = java.net.URI.create(System.getProperty("jp.modrinth-api", "https://api.modrinth.com/v2/") + path);
            connection = (HttpURLConnection) uri.toURL().openConnection();
            // Connecting and each read time out after 5000 ms, so an unreachable API fails the
            // call within seconds instead of holding the async thread indefinitely.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // The User-Agent names the plugin that asked; for example, a check made for JPAuth
            // sends JP-plugins/JPAuth (update check).
            connection.setRequestProperty("User-Agent", "JP-plugins/" + using + " (update check)");
            // Null is the one failure signal for every caller, covering bad paths, network errors,
            // timeouts and any status other than 200.
            if (connection.getResponseCode() != 200) return null;
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        } finally {
            // disconnect runs on every path, including the early null return for a status other
            // than 200.
            if (connection != null) connection.disconnect();
        }
    }

    /** The newest published release and its page on Modrinth, preferring Paper builds when the project publishes any. */
    private Release newestOnModrinth(String slug, String using) {
        // Any request failure or JSON that does not fit the expected shape returns NONE.
        String body = get("project/" + slug + "/version", using);
        if (body == null) return Release.NONE;
        try {
            com.google.gson.JsonArray versions = JsonParser.parseString(body).getAsJsonArray();
            boolean anyForPaper = false;
            // The first pass looks at every version, betas and alphas included, to see whether any
            // targets a Paper-family loader. If one does, the second pass ignores all versions
            // without such a loader, so builds for other platforms are not offered.
            for (JsonElement element : versions) anyForPaper |= forPaper(element.getAsJsonObject());
            Release newest = Release.NONE;
            for (JsonElement element : versions) {
                com.google.gson.JsonObject version = element.getAsJsonObject();
                // Only versions whose version_type is release are considered; beta and alpha
                // entries are skipped.
                if (!"release".equals(version.get("version_type").getAsString())) continue;
                if (anyForPaper && !forPaper(version)) continue;
                String number = version.get("version_number").getAsString();
                // Keeps the highest number by compare, not the first in the list, and on a tie the
                // earlier entry stays. For example, releases listed as 1.0.9, 1.0.10, 1.0.2 end on
                // 1.0.10.
                if (!newest.version().isEmpty() && compare(number, newest.version()) <= 0) continue;
                JsonElement log = version.get("changelog");
                // The page address is built from the slug and the version id. A missing or JSON
                // null changelog becomes an empty string, which changelogLines turns into no
                // lines.
                newest = new Release(number, "https://modrinth.com/plugin/" + slug + "/version/" + version.get("id").getAsString(),
                        log == null || log.isJsonNull() ? "" : log.getAsString());
            }
            return newest;
        } catch (Exception ignored) {
            return Release.NONE;
        }
    }

    /** Turns a Modrinth markdown changelog into short plain lines for the chat. */
    private static java.util.List<String> changelogLines(String changelog) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        // \R splits on any line break, so changelogs with CRLF endings read the same as LF ones.
        for (String raw : changelog.split("\\R")) {
            // Each line is stripped, then heading marks are dropped, list bullets become •, links
            // keep only their text, and bold and backtick marks go; for example, "- **Fixed**
            // [login](page)" becomes "• Fixed login".
            String line = raw.strip()
                    .replaceAll("^#+\\s*", "")
                    .replaceAll("^[-*+]\\s+", "• ")
                    .replaceAll("\\[([^\\]]*)]\\([^)]*\\)", "$1")
                    .replace("**", "")
                    .replace("`", "");
            // Blank lines are dropped. Longer lines keep their first 89 characters plus an
            // ellipsis, so none exceeds 90; a 120-character line becomes 89 + 1.
            if (!line.isEmpty()) lines.add(line.length() > 90 ? line.substring(0, 89) + "…" : line);
        }
        return lines;
    }

    /**
     * A version without a loaders array does not count. Otherwise any one of the five listed
     * loader names makes it count, even if it also lists other loaders.
     */
    private static boolean forPaper(com.google.gson.JsonObject version) {
        if (!version.has("loaders")) return false;
        for (JsonElement loader : version.getAsJsonArray("loaders")) {
            if (java.util.List.of("paper", "purpur", "folia", "spigot", "bukkit").contains(loader.getAsString())) return true;
        }
        return false;
    }

    /** Compares dotted versions numerically (1.0.10 is newer than 1.0.9), ignoring any prefix like V. */
    private static int compare(String a, String b) {
        // A prefix before the first digit is dropped, so v1.2 equals 1.2, and the version ends at
        // the first character that is neither digit nor dot, so the digits of a suffix such as
        // -beta2 don't join the last part. The parts split on dots and compare as whole numbers of
        // any length, and a missing or empty part counts as 0, so 1.2 equals 1.2.0. For 1.0.10
        // against 1.0.9, the first two parts match and then 10 > 9 gives a positive result.
        String[] aParts = a.replaceAll("^[^0-9]*|[^0-9.].*", "").split("\\.");
        String[] bParts = b.replaceAll("^[^0-9]*|[^0-9.].*", "").split("\\.");
        for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
            java.math.BigInteger x = i < aParts.length && !aParts[i].isEmpty() ? new java.math.BigInteger(aParts[i]) : java.math.BigInteger.ZERO;
            java.math.BigInteger y = i < bParts.length && !bParts[i].isEmpty() ? new java.math.BigInteger(bParts[i]) : java.math.BigInteger.ZERO;
            if (x.compareTo(y) != 0) return x.compareTo(y);
        }
        return 0;
    }

    /** The newer version, an empty string if up to date, or null when no version was found. */
    private String update(Plugin plugin) {
        // Three results. Null means the plugin was never checked or has NONE. An empty string
        // means the release is not newer than the installed version. Otherwise the release number
        // is returned: installed 1.2.0 with release 1.3 gives 1.3, while an installed 1.4 ahead of
        // release 1.3 still gives empty.
        Release release = latest.get(plugin.getName());
        if (release == null || release.version().isEmpty()) return null;
        return compare(release.version(), plugin.getPluginMeta().getVersion()) > 0 ? release.version() : "";
    }

    /**
     * Only plugins whose update result is non-empty are collected, in jpPlugins order.
     */
    private java.util.List<Plugin> withUpdates() {
        java.util.List<Plugin> list = new java.util.ArrayList<>();
        for (Plugin plugin : jpPlugins()) {
            String update = update(plugin);
            if (update != null && !update.isEmpty()) list.add(plugin);
        }
        return list;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Both settings read missing values as on. The notice only goes to players holding jp.hub,
        // which operators get by default.
        if (!settings.getBoolean("notify-ops", true) || !player.hasPermission("jp.hub")) return;
        // Refresh the data if it is too old; no notice is shown on this join then.
        if (updateCheck() && System.currentTimeMillis() - checkedAt > CHECK_EVERY_MS) {
            // Starts the refresh and shows nothing on this join. Since checkedAt stays 0 until the
            // first check ends, a permitted player joining before the startup check finishes also
            // starts one. With update-check off, this branch never runs and only whatever latest
            // already holds is used.
            Bukkit.getScheduler().runTaskAsynchronously(owner, this::checkUpdates);
            return;
        }
        // Names are collected at join time on the main thread. The message waits 60 ticks, three
        // seconds, is dropped if the player has left by then, and runs /jp when clicked.
        java.util.List<String> names = withUpdates().stream().map(Plugin::getName).toList();
        if (names.isEmpty()) return;
        Bukkit.getScheduler().runTaskLater(owner, () -> {
            if (player.isOnline()) {
                player.sendMessage(MM.deserialize(text("join").replace("{names}", String.join(", ", names)))
                        .clickEvent(ClickEvent.runCommand("/jp")));
            }
        }, 60L);
    }

    // ---- command ----

    public boolean execute(CommandSender sender, String label, String[] args) {
        // execute returns true on every path, so each outcome, refusal included, is handled by the
        // messages sent here.
        if (!testPermission(sender)) return true;
        // check and report are matched, ignoring case, before any plugin-name lookup.
        if (args.length > 0 && args[0].equalsIgnoreCase("check")) {
            sender.sendMessage(MM.deserialize(text("checking")));
            // The check runs off the main thread. When it ends, runTask moves back to the main
            // thread to count updates through withUpdates and send the reply.
            Bukkit.getScheduler().runTaskAsynchronously(owner, () -> {
                checkUpdates();
                Bukkit.getScheduler().runTask(owner, () ->
                        sender.sendMessage(MM.deserialize(text("checked").replace("{count}", String.valueOf(withUpdates().size())))));
            });
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("report")) {
            report(sender);
            return true;
        }
        if (args.length > 0) {
            Plugin plugin = Bukkit.getPluginManager().getPlugin(args[0]);
            if (plugin == null || !isJp(plugin)) {
                // Any other argument must name an installed JP plugin. The typed name is escaped
                // before it goes into the message, so any tags in it are shown as typed.
                sender.sendMessage(MM.deserialize(text("not-found").replace("{name}", MM.escapeTags(args[0]))));
                return true;
            }
            details(sender, plugin);
            return true;
        }
        // With no arguments, the overview list is shown.
        list(sender);
        return true;
    }

    private void list(CommandSender sender) {
        java.util.List<Plugin> plugins = jpPlugins();
        sender.sendMessage(Component.empty());
        sender.sendMessage(MM.deserialize(text("title").replace("{count}", String.valueOf(plugins.size()))));
        for (Plugin plugin : plugins) {
            java.util.List<String> hooks = hooks(plugin);
            long on = hooks.stream().filter(JPHub::hooked).count();
            // Each line has a green or red dot for the enabled state, the name, the escaped
            // version, how many declared soft dependencies are enabled, and the status; two of
            // three enabled shows hooks 2/3.
            String line = (plugin.isEnabled() ? "<#7ED957>●" : "<#FF5F6D>●") + " <white>" + plugin.getName() + " <gray>"
                    + MM.escapeTags(plugin.getPluginMeta().getVersion()) + " <dark_gray>· <gray>"
                    + (hooks.isEmpty() ? text("no-hooks") : text("hooks").replace("{on}", String.valueOf(on)).replace("{total}", String.valueOf(hooks.size())))
                    + " <dark_gray>· " + status(plugin);
            // Hovering hints at details, and clicking runs /jp with the plugin's name, which
            // execute routes to details.
            sender.sendMessage(MM.deserialize(" " + line)
                    .hoverEvent(HoverEvent.showText(MM.deserialize(text("click"))))
                    .clickEvent(ClickEvent.runCommand("/jp " + plugin.getName())));
        }
        sender.sendMessage(MM.deserialize(text("footer")));
        sender.sendMessage(MM.deserialize(text("discord").replace("{link}", DISCORD.substring("https://".length())))
                .hoverEvent(HoverEvent.showText(MM.deserialize(text("discord-hover"))))
                .clickEvent(ClickEvent.openUrl(DISCORD)));
        sender.sendMessage(MM.deserialize(text("website").replace("{link}", WEBSITE.substring("https://".length())))
                .hoverEvent(HoverEvent.showText(MM.deserialize(text("website-hover"))))
                .clickEvent(ClickEvent.openUrl(WEBSITE)));
    }

    /**
     * Returns markup rather than a component, so callers splice it into their line before a single
     * deserialize. Disabled takes priority over everything. A NONE entry gives missing, no entry
     * gives unknown, and a release that is not newer gives current.
     */
    private String status(Plugin plugin) {
        if (!plugin.isEnabled()) return "<#FF5F6D>" + text("disabled");
        String update = update(plugin);
        if (update == null) {
            return "<dark_gray>" + text(latest.containsKey(plugin.getName()) ? "missing" : "unknown");
        }
        if (update.isEmpty()) return "<#7ED957>" + text("current");
        // An available update becomes a clickable link to the release page, built from click and
        // hover tags, with the version escaped inside it.
        return "<click:open_url:'" + latest.get(plugin.getName()).url() + "'><hover:show_text:'" + text("download-hover")
                + "'><#FFD27F><u>" + text("update").replace("{version}", MM.escapeTags(update)) + "</u></hover></click>";
    }

    /** Everything about the server plugins a helper needs, as plain text to paste for support. */
    private String report() {
        // Plain text, not markup. The first line is a fixed heading that report(sender) skips when
        // showing the report, and the whole text, heading included, is what the copy button puts
        // on the clipboard.
        StringBuilder text = new StringBuilder("JP Plugins report\n")
                .append("Server: ").append(Bukkit.getName()).append(' ').append(Bukkit.getVersion()).append('\n')
                .append("Java: ").append(System.getProperty("java.version")).append(" (")
                .append(System.getProperty("java.vendor")).append(")\n")
                .append("Online mode: ").append(Bukkit.getOnlineMode() ? "on" : "off").append('\n');
        for (Plugin plugin : jpPlugins()) {
            String update = update(plugin);
            text.append("- ").append(plugin.getName()).append(' ').append(plugin.getPluginMeta().getVersion());
            if (!plugin.isEnabled()) text.append(" (disabled)");
            // Reads update the same three ways as status: null with an entry is not on Modrinth,
            // null without one is not checked, and empty is up to date.
            text.append(", ").append(update == null ? (latest.containsKey(plugin.getName()) ? "not on Modrinth" : "updates not checked")
                    : update.isEmpty() ? "up to date" : "update " + update + " out");
            java.util.List<String> hooks = hooks(plugin);
            if (!hooks.isEmpty()) {
                // Each soft dependency is marked yes or no by whether a plugin of that name is
                // currently installed and enabled.
                text.append(", hooks: ").append(String.join(", ",
                        hooks.stream().map(hook -> hook + (hooked(hook) ? " yes" : " no")).toList()));
            }
            text.append('\n');
        }
        java.util.List<String> other = new java.util.ArrayList<>();
        // Every plugin that isJp rejects is listed with its version and a disabled mark, sorted
        // ignoring case; when there are none, the line reads none.
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (!isJp(plugin)) other.add(plugin.getName() + " " + plugin.getPluginMeta().getVersion()
                    + (plugin.isEnabled() ? "" : " (disabled)"));
        }
        other.sort(String.CASE_INSENSITIVE_ORDER);
        text.append("Other plugins (").append(other.size()).append("): ")
                .append(other.isEmpty() ? "none" : String.join(", ", other));
        return text.toString();
    }

    /** Shows the report in chat, and to players a button that copies it to the clipboard. */
    private void report(CommandSender sender) {
        String body = report();
        sender.sendMessage(Component.empty());
        sender.sendMessage(MM.deserialize(text("report-title")));
        // Skips the plain heading, since the styled report-title stands in for it, and escapes
        // each line so names or versions containing angle brackets print as they are.
        body.lines().skip(1).forEach(line -> sender.sendMessage(MM.deserialize("<gray>" + MM.escapeTags(line))));
        // The copy button is sent only to players, since only a chat client can act on a click;
        // other senders still get the full report as lines.
        if (sender instanceof Player) {
            sender.sendMessage(MM.deserialize(text("report-copy"))
                    .hoverEvent(HoverEvent.showText(MM.deserialize(text("report-copy-hover"))))
                    .clickEvent(ClickEvent.copyToClipboard(body)));
        }
    }

    private void details(CommandSender sender, Plugin plugin) {
        sender.sendMessage(Component.empty());
        // The header shows the gradient name, the escaped version and the same status markup used
        // in the list.
        sender.sendMessage(MM.deserialize("<gradient:#00C6FF:#0072FF><bold>" + plugin.getName() + "</bold></gradient> <gray>"
                + MM.escapeTags(plugin.getPluginMeta().getVersion()) + " <dark_gray>· " + status(plugin)));
        String description = plugin.getPluginMeta().getDescription();
        // A missing or blank description prints nothing.
        if (description != null && !description.isBlank()) {
            sender.sendMessage(MM.deserialize(" <gray>" + MM.escapeTags(description)));
        }
        // Optional hooks: the plugin's soft dependencies, marked by whether they are enabled.
        java.util.List<String> hooks = hooks(plugin);
        // Each hook gets a ✔ when that plugin is installed and enabled and a ✘ otherwise; with no
        // soft dependencies, the line says none.
        StringBuilder chain = new StringBuilder(" <white>" + text("hooks-title") + " ");
        if (hooks.isEmpty()) chain.append("<gray>").append(text("none"));
        for (String hook : hooks) {
            chain.append(hooked(hook) ? "<#7ED957>✔ " : "<#FF5F6D>✘ ").append("<gray>").append(MM.escapeTags(hook)).append("  ");
        }
        sender.sendMessage(MM.deserialize(chain.toString()));
        String update = update(plugin);
        // The download link and changelog appear only when update returns a newer version; plugins
        // that are up to date, missing or unchecked skip this block.
        if (update != null && !update.isEmpty()) {
            Release release = latest.get(plugin.getName());
            sender.sendMessage(MM.deserialize(" <white>" + text("download") + " <#FFD27F><u>"
                            + release.url().substring("https://".length()) + "</u>")
                    .hoverEvent(HoverEvent.showText(MM.deserialize(text("download-hover"))))
                    .clickEvent(ClickEvent.openUrl(release.url())));
            // The release's own changelog from Modrinth, if it has one.
            java.util.List<String> changes = changelogLines(release.changelog());
            if (!changes.isEmpty()) {
                sender.sendMessage(MM.deserialize(" <white>" + text("whats-new").replace("{version}", MM.escapeTags(update))));
                // At most six changelog lines are shown; from the seventh on, a single clickable
                // line opens the release page instead.
                changes.stream().limit(6).forEach(line -> sender.sendMessage(MM.deserialize("  <gray>" + MM.escapeTags(line))));
                if (changes.size() > 6) {
                    sender.sendMessage(MM.deserialize("  " + text("more"))
                            .clickEvent(ClickEvent.openUrl(release.url())));
                }
            }
        }
        java.util.List<String> commands = new java.util.ArrayList<>();
        // Commands come from the plugin.yml description, which only JavaPlugin exposes here; other
        // plugin types get no commands line.
        if (plugin instanceof JavaPlugin javaPlugin) {
            javaPlugin.getDescription().getCommands().keySet().forEach(name -> commands.add("/" + name));
        }
        if (!commands.isEmpty()) {
            sender.sendMessage(MM.deserialize(" <white>" + text("commands") + " <gray>" + MM.escapeTags(String.join(", ", commands))));
        }
        // The docs address is built from the lower-cased plugin name under the website's plugins
        // path, and it is always shown whether or not such a page exists.
        String docs = "https://plugins.example/plugins/" + plugin.getName().toLowerCase(Locale.ROOT);
        sender.sendMessage(MM.deserialize(" <white>" + text("docs") + " <#19C8FF><u>"
                        + docs.substring("https://".length()) + "</u>")
                .hoverEvent(HoverEvent.showText(MM.deserialize(text("website-hover"))))
                .clickEvent(ClickEvent.openUrl(docs)));
        // Clicking back runs /jp, which returns to the list.
        sender.sendMessage(MM.deserialize(" <dark_gray>" + text("back")).clickEvent(ClickEvent.runCommand("/jp")));
    }

    private static java.util.List<String> hooks(Plugin plugin) {
        // A plugin's declared soft dependencies are taken as its optional hooks, in declared
        // order; the list, details and report all read them from here.
        return plugin.getPluginMeta().getPluginSoftDependencies();
    }

    private static boolean hooked(String name) {
        Plugin other = Bukkit.getPluginManager().getPlugin(name);
        // A hook counts as active only when a plugin by that name is both installed and enabled;
        // an installed but disabled one counts as off.
        return other != null && other.isEnabled();
    }

    @Override
    public java.util.List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Offers nothing beyond the first argument, or to senders without jp.hub.
        if (args.length != 1 || !sender.hasPermission("jp.hub")) return java.util.List.of();
        java.util.List<String> options = new java.util.ArrayList<>();
        options.add("check");
        options.add("report");
        jpPlugins().forEach(plugin -> options.add(plugin.getName()));
        String typed = args[0].toLowerCase(Locale.ROOT);
        // Keeps only options that start with the typed text, ignoring case; for example, jpa
        // leaves JPAuction and JPAuth in jpPlugins order, while check and report drop out.
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }

    // ---- texts ----

    private String text(String key) {
        // The language setting is lower-cased, so EN or De also work. An unknown language falls
        // back to en, and a key missing in the chosen language falls back to its en text.
        java.util.Map<String, String> texts = TEXTS.getOrDefault(
                settings.getString("language", "en").toLowerCase(Locale.ROOT), TEXTS.get("en"));
        return texts.getOrDefault(key, TEXTS.get("en").get(key));
    }

    /**
     * Every language map has the same keys. Placeholders such as {count}, {name}, {version},
     * {names}, {link}, {on} and {total} are filled by String.replace before MiniMessage parsing,
     * so any inserted value that may contain tags has to be escaped first, as the callers do.
     */
    private static final java.util.Map<String, java.util.Map<String, String>> TEXTS = java.util.Map.of(
            "en", java.util.Map.ofEntries(
                    java.util.Map.entry("title", "<gradient:#00C6FF:#0072FF><bold>JP Plugins</bold></gradient> <gray>{count} installed"),
                    java.util.Map.entry("hooks", "hooks {on}/{total}"),
                    java.util.Map.entry("no-hooks", "no hooks"),
                    java.util.Map.entry("current", "up to date"),
                    java.util.Map.entry("update", "update {version} out"),
                    java.util.Map.entry("unknown", "not checked"),
                    java.util.Map.entry("missing", "no version on Modrinth"),
                    java.util.Map.entry("disabled", "disabled"),
                    java.util.Map.entry("click", "<gray>Click for details"),
                    java.util.Map.entry("footer", "<dark_gray>Click a plugin for details · /jp check looks for updates · /jp report for support"),
                    java.util.Map.entry("discord", "<gray>Help, bugs and ideas: <#5865F2><u>{link}</u>"),
                    java.util.Map.entry("discord-hover", "<gray>Click to open the JP Plugins Discord"),
                    java.util.Map.entry("website", "<gray>Docs and guides: <#19C8FF><u>{link}</u>"),
                    java.util.Map.entry("website-hover", "<gray>Click to open the JP Plugins website"),
                    java.util.Map.entry("docs", "Docs:"),
                    java.util.Map.entry("hooks-title", "Optional hooks:"),
                    java.util.Map.entry("none", "none"),
                    java.util.Map.entry("commands", "Commands:"),
                    java.util.Map.entry("back", "« Back to the list"),
                    java.util.Map.entry("checking", "<gray>Checking Modrinth for updates..."),
                    java.util.Map.entry("checked", "<gray>Done: <white>{count}</white> update(s) out."),
                    java.util.Map.entry("not-found", "<#FF5F6D>✘ <gray>No JP plugin is called <white>{name}</white>."),
                    java.util.Map.entry("join", "<#FFD27F>➜ <gray>JP plugin update(s) out: <white>{names}</white>. <white>Type /jp</white> to see them."),
                    java.util.Map.entry("download", "Download:"),
                    java.util.Map.entry("download-hover", "<gray>Click to open the download page"),
                    java.util.Map.entry("whats-new", "What's new in {version}:"),
                    java.util.Map.entry("more", "<dark_gray>… and more on the download page"),
                    java.util.Map.entry("report-title", "<gradient:#00C6FF:#0072FF><bold>JP Plugins report</bold></gradient>"),
                    java.util.Map.entry("report-copy", "<#7ED957>[Click to copy the report]</#7ED957> <gray>and paste it in the JP Plugins Discord"),
                    java.util.Map.entry("report-copy-hover", "<gray>Copies the report to your clipboard")),
            "es", java.util.Map.ofEntries(
                    java.util.Map.entry("title", "<gradient:#00C6FF:#0072FF><bold>Plugins JP</bold></gradient> <gray>{count} instalados"),
                    java.util.Map.entry("hooks", "conexiones {on}/{total}"),
                    java.util.Map.entry("no-hooks", "sin conexiones"),
                    java.util.Map.entry("current", "al día"),
                    java.util.Map.entry("update", "nueva versión {version}"),
                    java.util.Map.entry("unknown", "sin comprobar"),
                    java.util.Map.entry("missing", "sin versión en Modrinth"),
                    java.util.Map.entry("disabled", "desactivado"),
                    java.util.Map.entry("click", "<gray>Haz clic para ver detalles"),
                    java.util.Map.entry("footer", "<dark_gray>Haz clic en un plugin para ver detalles · /jp check busca actualizaciones · /jp report para soporte"),
                    java.util.Map.entry("discord", "<gray>Ayuda, errores e ideas: <#5865F2><u>{link}</u>"),
                    java.util.Map.entry("discord-hover", "<gray>Haz clic para abrir el Discord de JP Plugins"),
                    java.util.Map.entry("website", "<gray>Documentación y guías: <#19C8FF><u>{link}</u>"),
                    java.util.Map.entry("website-hover", "<gray>Haz clic para abrir la web de JP Plugins"),
                    java.util.Map.entry("docs", "Documentación:"),
                    java.util.Map.entry("hooks-title", "Conexiones opcionales:"),
                    java.util.Map.entry("none", "ninguna"),
                    java.util.Map.entry("commands", "Comandos:"),
                    java.util.Map.entry("back", "« Volver a la lista"),
                    java.util.Map.entry("checking", "<gray>Buscando actualizaciones en Modrinth..."),
                    java.util.Map.entry("checked", "<gray>Listo: <white>{count}</white> actualización(es) disponible(s)."),
                    java.util.Map.entry("not-found", "<#FF5F6D>✘ <gray>No hay ningún plugin JP llamado <white>{name}</white>."),
                    java.util.Map.entry("join", "<#FFD27F>➜ <gray>Actualizaciones de plugins JP: <white>{names}</white>. <white>Escribe /jp</white> para verlas."),
                    java.util.Map.entry("download", "Descargar:"),
                    java.util.Map.entry("download-hover", "<gray>Haz clic para abrir la página de descarga"),
                    java.util.Map.entry("whats-new", "Novedades de {version}:"),
                    java.util.Map.entry("more", "<dark_gray>… y más en la página de descarga"),
                    java.util.Map.entry("report-title", "<gradient:#00C6FF:#0072FF><bold>Informe de JP Plugins</bold></gradient>"),
                    java.util.Map.entry("report-copy", "<#7ED957>[Haz clic para copiar el informe]</#7ED957> <gray>y pégalo en el Discord de JP Plugins"),
                    java.util.Map.entry("report-copy-hover", "<gray>Copia el informe al portapapeles")),
            "pt", java.util.Map.ofEntries(
                    java.util.Map.entry("title", "<gradient:#00C6FF:#0072FF><bold>Plugins JP</bold></gradient> <gray>{count} instalados"),
                    java.util.Map.entry("hooks", "conexões {on}/{total}"),
                    java.util.Map.entry("no-hooks", "sem conexões"),
                    java.util.Map.entry("current", "atualizado"),
                    java.util.Map.entry("update", "nova versão {version}"),
                    java.util.Map.entry("unknown", "não verificado"),
                    java.util.Map.entry("missing", "sem versão no Modrinth"),
                    java.util.Map.entry("disabled", "desativado"),
                    java.util.Map.entry("click", "<gray>Clique para ver detalhes"),
                    java.util.Map.entry("footer", "<dark_gray>Clique num plugin para ver detalhes · /jp check procura atualizações · /jp report para suporte"),
                    java.util.Map.entry("discord", "<gray>Ajuda, bugs e ideias: <#5865F2><u>{link}</u>"),
                    java.util.Map.entry("discord-hover", "<gray>Clique para abrir o Discord do JP Plugins"),
                    java.util.Map.entry("website", "<gray>Documentação e guias: <#19C8FF><u>{link}</u>"),
                    java.util.Map.entry("website-hover", "<gray>Clique para abrir o site do JP Plugins"),
                    java.util.Map.entry("docs", "Documentação:"),
                    java.util.Map.entry("hooks-title", "Conexões opcionais:"),
                    java.util.Map.entry("none", "nenhuma"),
                    java.util.Map.entry("commands", "Comandos:"),
                    java.util.Map.entry("back", "« Voltar à lista"),
                    java.util.Map.entry("checking", "<gray>Procurando atualizações no Modrinth..."),
                    java.util.Map.entry("checked", "<gray>Pronto: <white>{count}</white> atualização(ões) disponível(is)."),
                    java.util.Map.entry("not-found", "<#FF5F6D>✘ <gray>Nenhum plugin JP se chama <white>{name}</white>."),
                    java.util.Map.entry("join", "<#FFD27F>➜ <gray>Atualizações de plugins JP: <white>{names}</white>. <white>Digite /jp</white> para ver."),
                    java.util.Map.entry("download", "Baixar:"),
                    java.util.Map.entry("download-hover", "<gray>Clique para abrir a página de download"),
                    java.util.Map.entry("whats-new", "Novidades da {version}:"),
                    java.util.Map.entry("more", "<dark_gray>… e mais na página de download"),
                    java.util.Map.entry("report-title", "<gradient:#00C6FF:#0072FF><bold>Relatório do JP Plugins</bold></gradient>"),
                    java.util.Map.entry("report-copy", "<#7ED957>[Clique para copiar o relatório]</#7ED957> <gray>e cole no Discord do JP Plugins"),
                    java.util.Map.entry("report-copy-hover", "<gray>Copia o relatório para a área de transferência")),
            "fr", java.util.Map.ofEntries(
                    java.util.Map.entry("title", "<gradient:#00C6FF:#0072FF><bold>Plugins JP</bold></gradient> <gray>{count} installés"),
                    java.util.Map.entry("hooks", "liaisons {on}/{total}"),
                    java.util.Map.entry("no-hooks", "aucune liaison"),
                    java.util.Map.entry("current", "à jour"),
                    java.util.Map.entry("update", "version {version} disponible"),
                    java.util.Map.entry("unknown", "non vérifié"),
                    java.util.Map.entry("missing", "aucune version sur Modrinth"),
                    java.util.Map.entry("disabled", "désactivé"),
                    java.util.Map.entry("click", "<gray>Cliquez pour les détails"),
                    java.util.Map.entry("footer", "<dark_gray>Cliquez sur un plugin pour les détails · /jp check cherche les mises à jour · /jp report pour l'aide"),
                    java.util.Map.entry("discord", "<gray>Aide, bugs et idées : <#5865F2><u>{link}</u>"),
                    java.util.Map.entry("discord-hover", "<gray>Cliquez pour ouvrir le Discord de JP Plugins"),
                    java.util.Map.entry("website", "<gray>Documentation et guides : <#19C8FF><u>{link}</u>"),
                    java.util.Map.entry("website-hover", "<gray>Cliquez pour ouvrir le site de JP Plugins"),
                    java.util.Map.entry("docs", "Documentation :"),
                    java.util.Map.entry("hooks-title", "Liaisons facultatives :"),
                    java.util.Map.entry("none", "aucune"),
                    java.util.Map.entry("commands", "Commandes :"),
                    java.util.Map.entry("back", "« Retour à la liste"),
                    java.util.Map.entry("checking", "<gray>Recherche de mises à jour sur Modrinth..."),
                    java.util.Map.entry("checked", "<gray>Terminé : <white>{count}</white> mise(s) à jour disponible(s)."),
                    java.util.Map.entry("not-found", "<#FF5F6D>✘ <gray>Aucun plugin JP ne s'appelle <white>{name}</white>."),
                    java.util.Map.entry("join", "<#FFD27F>➜ <gray>Mises à jour de plugins JP : <white>{names}</white>. <white>Tapez /jp</white> pour les voir."),
                    java.util.Map.entry("download", "Télécharger :"),
                    java.util.Map.entry("download-hover", "<gray>Cliquez pour ouvrir la page de téléchargement"),
                    java.util.Map.entry("whats-new", "Nouveautés de la {version} :"),
                    java.util.Map.entry("more", "<dark_gray>… et plus sur la page de téléchargement"),
                    java.util.Map.entry("report-title", "<gradient:#00C6FF:#0072FF><bold>Rapport JP Plugins</bold></gradient>"),
                    java.util.Map.entry("report-copy", "<#7ED957>[Cliquez pour copier le rapport]</#7ED957> <gray>et collez-le sur le Discord de JP Plugins"),
                    java.util.Map.entry("report-copy-hover", "<gray>Copie le rapport dans le presse-papiers")),
            "de", java.util.Map.ofEntries(
                    java.util.Map.entry("title", "<gradient:#00C6FF:#0072FF><bold>JP-Plugins</bold></gradient> <gray>{count} installiert"),
                    java.util.Map.entry("hooks", "Verbindungen {on}/{total}"),
                    java.util.Map.entry("no-hooks", "keine Verbindungen"),
                    java.util.Map.entry("current", "aktuell"),
                    java.util.Map.entry("update", "Version {version} verfügbar"),
                    java.util.Map.entry("unknown", "nicht geprüft"),
                    java.util.Map.entry("missing", "keine Version auf Modrinth"),
                    java.util.Map.entry("disabled", "deaktiviert"),
                    java.util.Map.entry("click", "<gray>Klicken für Details"),
                    java.util.Map.entry("footer", "<dark_gray>Klick auf ein Plugin für Details · /jp check sucht nach Updates · /jp report für den Support"),
                    java.util.Map.entry("discord", "<gray>Hilfe, Fehler und Ideen: <#5865F2><u>{link}</u>"),
                    java.util.Map.entry("discord-hover", "<gray>Klicken, um den JP Plugins Discord zu öffnen"),
                    java.util.Map.entry("website", "<gray>Anleitungen und Doku: <#19C8FF><u>{link}</u>"),
                    java.util.Map.entry("website-hover", "<gray>Klicken, um die JP Plugins Website zu öffnen"),
                    java.util.Map.entry("docs", "Doku:"),
                    java.util.Map.entry("hooks-title", "Optionale Verbindungen:"),
                    java.util.Map.entry("none", "keine"),
                    java.util.Map.entry("commands", "Befehle:"),
                    java.util.Map.entry("back", "« Zurück zur Liste"),
                    java.util.Map.entry("checking", "<gray>Suche auf Modrinth nach Updates..."),
                    java.util.Map.entry("checked", "<gray>Fertig: <white>{count}</white> Update(s) verfügbar."),
                    java.util.Map.entry("not-found", "<#FF5F6D>✘ <gray>Kein JP-Plugin heißt <white>{name}</white>."),
                    java.util.Map.entry("join", "<#FFD27F>➜ <gray>Updates für JP-Plugins: <white>{names}</white>. <white>Tippe /jp</white>, um sie zu sehen."),
                    java.util.Map.entry("download", "Download:"),
                    java.util.Map.entry("download-hover", "<gray>Klicken, um die Downloadseite zu öffnen"),
                    java.util.Map.entry("whats-new", "Neu in {version}:"),
                    java.util.Map.entry("more", "<dark_gray>… und mehr auf der Downloadseite"),
                    java.util.Map.entry("report-title", "<gradient:#00C6FF:#0072FF><bold>JP-Plugins-Bericht</bold></gradient>"),
                    java.util.Map.entry("report-copy", "<#7ED957>[Klicken, um den Bericht zu kopieren]</#7ED957> <gray>und im JP Plugins Discord einfügen"),
                    java.util.Map.entry("report-copy-hover", "<gray>Kopiert den Bericht in die Zwischenablage")));
}
