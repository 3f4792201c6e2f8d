/*
 * A stand-in for a Paper server, not a Minecraft server: it loads the plugins in <folder>/plugins and runs
 * the lines typed at its console, with players that exist only as names there. What is sent to the console
 * or to a player prints as plain text on the output.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer implements Server, CommandMap, PluginManager, BukkitScheduler {

    /** A game tick; delays given in ticks are this many milliseconds each. */
    private static final long TICK_MS = 50L;
    /** "Alex: jp report" is a line that the player Alex types. */
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\w{1,16}): (.*)", Pattern.DOTALL);
    private static final BukkitTask TASK = new BukkitTask() {};

    private final File folder;
    private final PrintStream out;
    private final boolean onlineMode;
    /** Console lines, events and synchronous tasks all run here, one after another, as on Paper's main thread. */
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(StandInServer::daemon);
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, StandInServer::daemon);
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, Permission> permissions = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Console console = new Console();

    private StandInServer(File folder, PrintStream out) throws Exception {
        this.folder = folder;
        this.out = out;
        Properties properties = new Properties();
        File file = new File(folder, "server.properties");
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                properties.load(reader);
            }
        }
        onlineMode = Boolean.parseBoolean(properties.getProperty("online-mode", "true"));
    }

    /** java -jar paper-stand-in.jar [folder]: each line of standard input is a console line, until stop. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(new File(args.length > 0 ? args[0] : "."), System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.strip().matches("/?stop"); ) {
            try {
                server.console(line);
            } catch (Exception error) {
                System.out.println("Error: " + error.getCause());
            }
        }
        server.stop();
    }

    /** Loads and enables the plugins in folder/plugins, printing to output, and returns once they are enabled. */
    public static StandInServer start(File folder, OutputStream output) throws Exception {
        StandInServer server = new StandInServer(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        Bukkit.setServer(server);
        server.onMain(() -> {
            server.loadPlugins();
            return null;
        });
        return server;
    }

    /** Runs one console line on the main thread and returns when it has run. */
    public void console(String line) throws Exception {
        onMain(() -> {
            run(line);
            return null;
        });
    }

    /** Disables the plugins and ends the server's threads. */
    public void stop() throws Exception {
        onMain(() -> {
            plugins.forEach(plugin -> plugin.setEnabled(false));
            return null;
        });
        main.shutdownNow();
        async.shutdownNow();
        async.awaitTermination(10, TimeUnit.SECONDS);
    }

    private void onMain(Callable<Void> work) throws Exception {
        main.submit(work).get();
    }

    private static Thread daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        return thread;
    }

    // ---- plugins ----

    /** Every .jar and every folder with a plugin.yml, in name order: all are loaded, then all enabled. */
    private void loadPlugins() {
        File[] files = new File(folder, "plugins").listFiles(file ->
                file.getName().endsWith(".jar") || new File(file, "plugin.yml").isFile());
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) load(file);
        for (JavaPlugin plugin : plugins) enable(plugin);
    }

    private void load(File file) {
        try {
            // Each plugin has a class loader of its own, so two plugins may hold classes of the same name.
            URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
            PluginDescriptionFile description;
            try (InputStream yaml = loader.findResource("plugin.yml").openStream()) {
                description = new PluginDescriptionFile(yaml);
            }
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
            String name = description.getName();
            plugin.init(description, new File(folder, "plugins" + File.separator + name), logger(name));
            plugins.add(plugin);
        } catch (Exception error) {
            out.println("Could not load " + file.getName() + ": " + error);
        }
    }

    /** A plugin whose onEnable throws is logged and stays disabled, as on Paper. */
    private void enable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(true);
        } catch (Throwable error) {
            plugin.getLogger().severe("Could not enable " + plugin.getName() + ": " + error);
            plugin.setEnabled(false);
        }
    }

    private Logger logger(String name) {
        return new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }
        };
    }

    // ---- console ----

    private void run(String line) throws Exception {
        String[] words = line.strip().split(" ");
        Matcher player = PLAYER_LINE.matcher(line);
        if (words[0].equals("join") && words.length > 1) {
            join(words[1], words.length > 2 && words[2].equals("op"));
        } else if (words[0].equals("quit") && words.length > 1) {
            quit(words[1]);
        } else if (player.matches()) {
            StandInPlayer sender = players.get(player.group(1));
            if (sender == null) out.println(player.group(1) + " is not online.");
            else dispatch(sender, player.group(2));
        } else {
            dispatch(console, line);
        }
    }

    /**
     * Runs a command line; a line that ends in a Tab prints what the command offers for the text
     * before it, whose last argument is empty when that text ends in a space.
     */
    private void dispatch(CommandSender sender, String line) {
        if (line.isBlank()) return;
        boolean tab = line.endsWith("\t");
        String[] words = line.replace("\t", "").replaceFirst("^\\s*/?", "").split(" ", tab ? -1 : 0);
        Command command = getCommand(words[0]);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
        } else if (tab) {
            sender.sendMessage(Component.text("Tab: " + String.join(", ", command.tabComplete(sender, words[0], args))));
        } else {
            command.execute(sender, words[0], args);
        }
    }

    private void join(String name, boolean op) throws Exception {
        StandInPlayer player = new StandInPlayer(name, op);
        players.put(name, player);
        out.println(name + " joined the game");
        PlayerJoinEvent event = new PlayerJoinEvent(player);
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == PlayerJoinEvent.class) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    private void quit(String name) {
        StandInPlayer player = players.remove(name);
        if (player == null) return;
        player.online = false;
        out.println(name + " left the game");
    }

    /** The console holds every permission; what is sent to it prints as plain text. */
    private class Console implements CommandSender {

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            out.println(PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    /**
     * A player holds a permission when it is an operator. A message to it prints as [name] and its text,
     * then what each click in it would do, so that it can be read and typed.
     */
    private class StandInPlayer extends Console implements Player {

        private final String name;
        private final boolean op;
        private volatile boolean online = true;

        StandInPlayer(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public boolean hasPermission(String permission) {
            return op;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public void sendMessage(Component message) {
            StringBuilder line = new StringBuilder("[" + name + "] ").append(PlainTextComponentSerializer.plainText().serialize(message));
            clicks(message, line);
            out.println(line);
        }

        private void clicks(Component component, StringBuilder line) {
            ClickEvent click = component.clickEvent();
            if (click != null) {
                line.append("  {").append(click.action().toString().toLowerCase(Locale.ROOT)).append(' ').append(click.value()).append('}');
            }
            component.children().forEach(child -> clicks(child, line));
        }
    }

    // ---- Server ----

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public CommandMap getCommandMap() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public String getName() {
        return "Paper stand-in";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public boolean getOnlineMode() {
        return onlineMode;
    }

    // ---- CommandMap ----

    @Override
    public Command getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        commands.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + name, command);
        command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        return commands.putIfAbsent(name, command) == null;
    }

    // ---- PluginManager ----

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined");
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    // ---- BukkitScheduler ----

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(main, task, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(main, task, delay);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(async, task, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(async, task, delay);
    }

    /**
     * A task that throws is reported, as Paper does, rather than lost in its executor. Tasks handed in
     * once the server has stopped are dropped.
     */
    private BukkitTask schedule(ScheduledExecutorService executor, Runnable task, long ticks) {
        if (executor.isShutdown()) return TASK;
        executor.schedule(() -> {
            try {
                task.run();
            } catch (RuntimeException error) {
                out.println("A task failed: " + error);
            }
        }, ticks * TICK_MS, TimeUnit.MILLISECONDS);
        return TASK;
    }
}
