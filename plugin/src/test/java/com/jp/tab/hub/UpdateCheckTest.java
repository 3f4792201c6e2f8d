/* Update checks against the Modrinth stand-in: when they run, what they find and how the results show. */
package com.jp.tab.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Each test tells Modrinth which projects to serve before start(), then waits for the log or for
 * "Done:".
 */
class UpdateCheckTest extends ServerTest {

    @Test
    void firstCheckRunsTenSecondsAfterInstall() throws Exception {
        serve(project("jptab", PUBLISHED, version("t2", "1.2.0", "release", "paper", "")));
        long started = System.currentTimeMillis();
        start();
        assertTrue(console("jp").contains("JPTab 1.0.0 · no hooks · not checked"));
        // 1.2.0 beats 1.0.0, and the find is logged with the link to that exact version.
        awaitOutput("[JPTab] INFO: JPTab 1.2.0 is out (you have 1.0.0): https://modrinth.com/plugin/jptab/version/t2");
        // The check runs about 10 s after install. 9.5 s leaves room for timing slack.
        assertTrue(System.currentTimeMillis() - started >= 9_500);
    }

    @Test
    void nothingIsCheckedWithUpdateCheckOff() throws Exception {
        serve(project("jptab", PUBLISHED, version("t2", "1.2.0", "release", "paper", "")));
        write("plugins/JP/config.yml", "update-check: false\n");
        start();
        // The wait runs a second past the 10-second delay, yet the status must stay "not checked".
        Thread.sleep(11_000);
        assertTrue(console("jp").contains("JPTab 1.0.0 · no hooks · not checked"));
    }

    @Test
    void checkCommandCountsTheUpdates() throws Exception {
        // JPAuth 1.0 vs 2.0 and JPTab 1.0.0 vs 1.2.0 give the 2 updates counted below.
        jpPlugin("JPAuth", "1.0", "authors: [JP]\n");
        serve(project("jpauth", PUBLISHED, version("a2", "2.0", "release", "paper", "")),
                project("jptab", PUBLISHED, version("t2", "1.2.0", "release", "paper", "")));
        start();
        // The command answers at once, and "Done:" is printed later, when the check ends.
        assertEquals("Checking Modrinth for updates...\n", console("jp check"));
        awaitOutput("Done: 2 update(s) out.");
    }

    /** Up to date covers a plugin level with its newest release and one ahead of it; disabled comes before any result. */
    @Test
    void statusesInTheListAndReport() throws Exception {
        // JPAuth 2.0 is ahead of 1.9, so up to date. JPTab 1.0.0 against 1.0 compares as equal, so
        // up to date too. JPChat 1.0 trails 1.1.
        jpPlugin("JPAuth", "2.0", "authors: [JP]\n");
        jpPlugin("JPChat", "1.0", "authors: [JP]\n");
        folderPlugin("JPbroken", "1.0", Broken.class, "authors: [JP]\n");
        serve(project("jpauth", PUBLISHED, version("a19", "1.9", "release", "paper", "")),
                project("jpchat", PUBLISHED, version("c11", "1.1", "release", "paper", "")),
                project("jpbroken", PUBLISHED, version("b5", "5.0", "release", "paper", "")),
                project("jptab", PUBLISHED, version("t1", "1.0", "release", "paper", "")));
        start();
        // The operator's join starts the check, whose last step logs JPChat's update.
        console("join Alex op");
        awaitOutput("JPChat 1.1 is out");
        String list = console("Alex: jp");
        // A player's list entries run /jp with the plugin's name. An entry with an update also
        // opens that version's page.
        assertTrue(list.contains("[Alex]  ● JPAuth 2.0 · no hooks · up to date  {run_command /jp JPAuth}\n"
                + "[Alex]  ● JPbroken 1.0 · no hooks · disabled  {run_command /jp JPbroken}\n"
                + "[Alex]  ● JPChat 1.0 · no hooks · update 1.1 out  {run_command /jp JPChat}"
                + "  {open_url https://modrinth.com/plugin/jpchat/version/c11}\n"
                + "[Alex]  ● JPTab 1.0.0 · no hooks · up to date  {run_command /jp JPTab}\n"), list);
        // The report gives JPbroken's update status as well. In the list, its disabled state hides
        // the status.
        assertTrue(console("jp report").contains("- JPAuth 2.0, up to date\n"
                + "- JPbroken 1.0 (disabled), update 5.0 out\n"
                + "- JPChat 1.0, update 1.1 out\n"
                + "- JPTab 1.0.0, up to date\n"));
    }

    @Test
    void detailsShowTheDownloadAndAShortPlainChangelog() throws Exception {
        // The 100-character line is cut to 89 characters and an ellipsis.
        String longLine = "x".repeat(100);
        // Heading marks, bold, links and code marks are stripped, and -, * and + become bullets.
        // \r\n splits lines like \n, and the blank line is dropped. After six lines, "seven" is
        // replaced by the closing "and more" line.
        serve(project("jptab", PUBLISHED, version("t2", "1.2.0", "release", "paper",
                "## Fixes\\r\\n- **Login** [page](https://x.example)\\n* `reload` works\\n\\n+ three\\nfour\\n" + longLine + "\\nseven")));
        start();
        console("jp check");
        awaitOutput("Done: 1 update(s) out.");
        // The download link is shown without its scheme.
        assertTrue(console("jp JPTab").contains("\n Download: modrinth.com/plugin/jptab/version/t2\n"
                + " What's new in 1.2.0:\n"
                + "  Fixes\n"
                + "  • Login page\n"
                + "  • reload works\n"
                + "  • three\n"
                + "  four\n"
                + "  " + "x".repeat(89) + "…\n"
                + "  … and more on the download page\n"
                + " Docs: "));
    }

    /**
     * Only releases count, and only Paper-family builds when there are any; the highest number wins. A project
     * named like the plugin counts only with ExamplePublisher as a member; a mapped one is taken as given.
     */
    @Test
    void whichReleaseCountsAndWhichProject() throws Exception {
        // For 1.0.0, the beta and the fabric build are skipped, because Paper-family builds exist
        // and purpur counts as one. Comparing by number gives 1.0.10 > 1.0.9 > 1.0.2, although as
        // text "1.0.10" would sort before "1.0.9". The leading v is kept in the output.
        jpPlugin("JPAuth", "1.0.0", "authors: [JP]\n");
        jpPlugin("JPChat", "1.0", "authors: [JP]\n");
        // JPTab is mapped to the project "tabs" instead of the one named like the plugin.
        write("plugins/JP/config.yml", "modrinth-projects:\n  JPTab: tabs\n");
        serve(project("jpauth", PUBLISHED, String.join(",",
                        version("a9", "1.0.9", "release", "paper", ""),
                        version("a10", "v1.0.10", "release", "purpur", ""),
                        version("a2", "1.0.2", "release", "paper", ""),
                        version("beta", "2.0", "beta", "paper", ""),
                        version("fabric", "3.0", "release", "fabric", ""))),
                project("jpchat", "\"members\": [\"someone\"], ", version("c9", "9.0", "release", "paper", "")),
                project("tabs", "\"members\": [], ", version("t4", "4.0", "release", "fabric", "")));
        start();
        console("jp check");
        // The 2 updates are JPAuth and JPTab. JPChat found nothing.
        awaitOutput("Done: 2 update(s) out.");
        String list = console("jp");
        assertTrue(list.contains("JPAuth 1.0.0 · no hooks · update v1.0.10 out\n"), list);
        // The same outcome reads "no version on Modrinth" in the list but "not on Modrinth" in the
        // report.
        assertTrue(list.contains("JPChat 1.0 · no hooks · no version on Modrinth\n"), list);
        assertTrue(list.contains("JPTab 1.0.0 · no hooks · update 4.0 out\n"), list);
        assertTrue(console("jp report").contains("- JPChat 1.0, not on Modrinth\n"));
    }
}
