/*
 * Runs the stand-in Paper server on a temporary folder whose plugins folder holds the packaged JPTab.jar,
 * as a server owner would, with the Modrinth stand-in beside it for the update checks.
 */
package com.jp.tab.hub;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import standin.ModrinthStandIn;
import standin.StandInServer;

abstract class ServerTest {

    private static final Path JAR = Path.of("target", "JPTab.jar");
    private static HttpServer modrinth;
    /** What the Modrinth stand-in serves; it reads the file again for each request. */
    private static Path projects;

    @TempDir
    Path folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    StandInServer server;

    /** A plugin of the test's own that does nothing. */
    public static class Plain extends JavaPlugin {
    }

    /** A plugin whose onEnable fails, so the server leaves it disabled. */
    public static class Broken extends JavaPlugin {
        @Override
        public void onEnable() {
            throw new IllegalStateException("broken on purpose");
        }
    }

    static final String PUBLISHED = "\"members\": [\"ExamplePublisher\"], ";

    static String project(String slug, String members, String versions) {
        return "{\"id\": \"id-" + slug + "\", \"slug\": \"" + slug + "\", " + members + "\"versions\": [" + versions + "]}";
    }

    static String version(String id, String number, String type, String loader, String changelog) {
        return "{\"id\": \"" + id + "\", \"version_number\": \"" + number + "\", \"version_type\": \"" + type
                + "\", \"loaders\": [\"" + loader + "\"], \"changelog\": \"" + changelog + "\"}";
    }

    /** Has the Modrinth stand-in serve these projects. */
    void serve(String... served) throws Exception {
        Files.writeString(projects, "[" + String.join(",", served) + "]");
    }

    @BeforeAll
    static void startModrinth() throws IOException {
        projects = Files.createTempFile("projects", ".json");
        Files.writeString(projects, "[]");
        modrinth = ModrinthStandIn.serve(projects, 0);
        System.setProperty("jp.modrinth-api", "http://127.0.0.1:" + modrinth.getAddress().getPort() + "/v2/");
    }

    @AfterAll
    static void stopModrinth() throws IOException {
        modrinth.stop(0);
        Files.delete(projects);
    }

    /** Also empties the Modrinth stand-in, so an operator's join in the next test finds no update to log. */
    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
        serve();
    }

    /** A copy of JPTab.jar under another plugin.yml: a second JP plugin that calls install through its own class loader. */
    void jpPlugin(String name, String version, String yaml) throws IOException {
        Files.createDirectories(plugins());
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(JAR));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(plugins().resolve(name + ".jar")))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                if (entry.getName().equals("plugin.yml")) out.write(pluginYaml(name, version, "com.jp.tab.JPTab", yaml));
                else in.transferTo(out);
            }
        }
    }

    /** A plugin folder holding only a plugin.yml, whose main class is one of the test's own. */
    void folderPlugin(String name, String version, Class<? extends JavaPlugin> main, String yaml) throws IOException {
        Files.createDirectories(plugins().resolve(name));
        Files.write(plugins().resolve(name).resolve("plugin.yml"), pluginYaml(name, version, main.getName(), yaml));
    }

    void write(String file, String text) throws IOException {
        Files.createDirectories(folder.resolve(file).getParent());
        Files.writeString(folder.resolve(file), text);
    }

    void start() throws Exception {
        Files.createDirectories(plugins());
        Files.copy(JAR, plugins().resolve("JPTab.jar"), StandardCopyOption.REPLACE_EXISTING);
        server = StandInServer.start(folder.toFile(), output);
    }

    /** Types a console line and returns what it printed before it returned. */
    String console(String line) throws Exception {
        int from = output().length();
        server.console(line);
        return output().substring(from);
    }

    /** Waits up to 20 seconds for the text to be printed. */
    void awaitOutput(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !output().contains(text); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("Not printed: " + text + "\nOutput:\n" + output());
        }
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    private Path plugins() {
        return folder.resolve("plugins");
    }

    private static byte[] pluginYaml(String name, String version, String main, String yaml) {
        return ("name: " + name + "\nversion: " + version + "\nmain: " + main + "\n" + yaml).getBytes(StandardCharsets.UTF_8);
    }
}
