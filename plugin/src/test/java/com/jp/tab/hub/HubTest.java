/* Install, the overview, the details, the report and the language, on the stand-in server. */
package com.jp.tab.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.command.Command;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test gets a fresh temporary server folder from ServerTest, and plugins() adds the five
 * extra plugins before start() copies JPTab.jar in.
 */
class HubTest extends ServerTest {

    /**
     * Beside JPTab: a second JP plugin with hooks and commands, a disabled JP plugin whose lower-case
     * name sorts between them only when case is ignored, and three plugins that are not JP's.
     */
    @BeforeEach
    void plugins() throws Exception {
        // JPAuth is a repackaged copy of JPTab.jar, so install runs a second time. Its softdepend
        // names Vault (present), JPbroken (present but disabled) and Essentials (absent), and the
        // tests expect only Vault to count as a hook.
        jpPlugin("JPAuth", "2.0", "description: Logins <b>safe</b>\nauthors: [JP]\nsoftdepend: [Vault, JPbroken, Essentials]\n"
                + "commands:\n  login: {}\n  register: {}\n");
        // Broken throws in onEnable, so the server keeps JPbroken disabled. Its JP author still
        // puts it in the hub's list.
        folderPlugin("JPbroken", "1.0", Broken.class, "authors: [JP]\n");
        // Vault uses the singular author key and no JP author, so it lands among the other
        // plugins.
        folderPlugin("Vault", "1.7", Plain.class, "author: someone\n");
        // A JP prefix alone is not enough: JPFake's authors do not include JP, and the tests
        // expect it left out.
        folderPlugin("JPFake", "1.0", Plain.class, "authors: [someone]\n");
        // JpTools has JP as author but spells the prefix Jp. The tests expect it treated as not a
        // JP plugin.
        folderPlugin("JpTools", "1.0", Plain.class, "authors: [JP]\n");
    }

    /**
     * Two installs, from JPTab and the JPAuth copy, must still end with one /jp command and print
     * no warning.
     */
    @Test
    void installRegistersOnceAndWritesTheSettings() throws Exception {
        start();
        Command hub = server.getCommand("jp");
        assertNotNull(hub);
        // jphub is an alias and jp:jp the fallback-prefixed name, and both must resolve to the
        // very same Command object.
        assertSame(hub, server.getCommand("jphub"));
        assertSame(hub, server.getCommand("jp:jp"));
        assertNotNull(server.getPermission("jp.hub"));
        assertFalse(output().contains("WARNING"), output());
        String settings = Files.readString(folder.resolve("plugins/JP/config.yml"));
        // The header comes first, then a blank line, as YamlConfiguration.save writes it.
        assertTrue(settings.startsWith("# Shared settings for all JP plugins (/jp).\n"), settings);
        // These defaults land in the file through copyDefaults, because none was set beforehand.
        assertTrue(settings.contains("update-check: true\nnotify-ops: true\nlanguage: en\n"), settings);
        assertTrue(Files.readString(folder.resolve("plugins/bStats/config.yml")).contains("serverUuid:"));
    }

    /**
     * Ignoring case, jpauth < jpbroken < jptab. A plain String order would put JPbroken last,
     * because 'b' (98) sorts after 'T' (84).
     */
    @Test
    void overviewListsTheJpPluginsSortedIgnoringCase() throws Exception {
        start();
        String list = console("jp");
        // The count of 3 covers JPAuth, JPbroken and JPTab. JPbroken shows disabled in place of an
        // update status.
        assertTrue(list.contains("JP Plugins 3 installed\n"
                + " ● JPAuth 2.0 · hooks 1/3 · not checked\n"
                + " ● JPbroken 1.0 · no hooks · disabled\n"
                + " ● JPTab 1.0.0 · no hooks · not checked\n"
                + "Click a plugin for details"), list);
        assertTrue(list.endsWith("Help, bugs and ideas: discord.example/invite\nDocs and guides: plugins.example\n"), list);
        // None of the three plugins that are not JP's may appear anywhere in the overview.
        assertFalse(list.contains("Vault") || list.contains("JPFake") || list.contains("JpTools"), list);
    }

    @Test
    void detailsOfAPluginAndTheNotFoundLine() throws Exception {
        start();
        // The lowercase name still finds JPAuth. The description's tags and the <red> below are
        // printed as plain text. Each hook is followed by two spaces, and the docs path uses the
        // lowercase name.
        assertEquals("\nJPAuth 2.0 · not checked\n"
                + " Logins <b>safe</b>\n"
                + " Optional hooks: ✔ Vault  ✘ JPbroken  ✘ Essentials  \n"
                + " Commands: /login, /register\n"
                + " Docs: plugins.example/plugins/jpauth\n"
                + " « Back to the list\n", console("jp jpauth"));
        assertEquals("✘ No JP plugin is called <red>nosuch.\n", console("jp <red>nosuch"));
        // A plugin that exists but is not JP's gets the same line as a name that does not exist.
        assertEquals("✘ No JP plugin is called JpTools.\n", console("jp JpTools"));
    }

    @Test
    void reportNamesTheServerAndEveryPlugin() throws Exception {
        // online-mode=false is what makes the report say "Online mode: off".
        write("server.properties", "online-mode=false\n");
        start();
        // The report lists the JP plugins in the overview's order. The disabled one carries
        // "(disabled)" and no hooks clause. The count of other plugins leaves out every JP plugin.
        assertEquals("\nJP Plugins report\n"
                + "Server: Paper stand-in 1.0\n"
                + "Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")\n"
                + "Online mode: off\n"
                + "- JPAuth 2.0, updates not checked, hooks: Vault yes, JPbroken no, Essentials no\n"
                + "- JPbroken 1.0 (disabled), updates not checked\n"
                + "- JPTab 1.0.0, updates not checked\n"
                + "Other plugins (3): JPFake 1.0, JpTools 1.0, Vault 1.7\n", console("jp report"));
    }

    @Test
    void languageInAnyCaseAndEnglishForAnUnknownOne() throws Exception {
        write("plugins/JP/config.yml", "language: DE\n");
        start();
        assertTrue(console("jp").contains("JP-Plugins 3 installiert"));
        // The server is stopped before the config is rewritten, so that the next start reads the
        // new language.
        server.stop();
        // An unknown language code falls back to English and does not fail.
        write("plugins/JP/config.yml", "language: xx\n");
        start();
        assertTrue(console("jp").contains("JP Plugins 3 installed"));
    }
}
