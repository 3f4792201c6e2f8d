/* What players meet: the jp.hub refusal, the join notice, the report's copy button and tab completion. */
package com.jp.tab.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * On the console, whatever a player is sent shows with the player's name in brackets. A trailing
 * \t asks for tab completion.
 */
class PlayersTest extends ServerTest {

    @Test
    void onlyPlayersWithJpHubMayUseJp() throws Exception {
        start();
        console("join Steve");
        console("join Alex op");
        // Steve is no operator, so he lacks jp.hub and gets the refusal from
        // Command.testPermission.
        assertEquals("[Steve] You do not have permission to use this command.\n", console("Steve: jp"));
        // Only JPTab is installed here, hence 1.
        assertTrue(console("Alex: jp").contains("[Alex] JP Plugins 1 installed"));
    }

    /** A join before any finished check starts one and shows nothing; later joins are told 3 s after joining. */
    @Test
    void joinNoticeForOperatorsStillOnline() throws Exception {
        // Modrinth offers 1.2, newer than JPTab's 1.0.0.
        serve(project("jptab", PUBLISHED, version("t2", "1.2", "release", "paper", "")));
        start();
        // Early joins before any check has finished, so the join starts one and Early is never
        // told.
        console("join Early op");
        awaitOutput("JPTab 1.2 is out");
        console("join Alex op");
        console("join Steve");
        // Quick leaves within the 3 seconds, so the notice is skipped because he is no longer
        // online.
        console("join Quick op");
        console("quit Quick");
        // At 2.5 s no notice may show yet. Alex's notice is expected just after 3 s.
        Thread.sleep(2_500);
        assertFalse(output().contains("➜"));
        awaitOutput("[Alex] ➜ JP plugin update(s) out: JPTab. Type /jp to see them.  {run_command /jp}\n");
        Thread.sleep(500);
        assertFalse(output().contains("[Early]") || output().contains("[Steve]") || output().contains("[Quick]"), output());

        server.stop();
        // With notify-ops off, no notice is sent even though the check done by hand found an
        // update.
        write("plugins/JP/config.yml", "notify-ops: false\n");
        start();
        console("jp check");
        awaitOutput("Done: 1 update(s) out.");
        console("join Bob op");
        Thread.sleep(3_500);
        assertFalse(output().contains("[Bob]"));
    }

    @Test
    void reportCopyButtonForPlayersOnly() throws Exception {
        start();
        console("join Alex op");
        String report = console("Alex: jp report");
        String body = "JP Plugins report\nServer: Paper stand-in 1.0\nJava: " + System.getProperty("java.version") + " ("
                + System.getProperty("java.vendor") + ")\nOnline mode: on\n- JPTab 1.0.0, updates not checked\nOther plugins (0): none";
        // The button copies the console report, minus its leading blank line and trailing newline.
        assertTrue(report.endsWith("[Alex] [Click to copy the report] and paste it in the JP Plugins Discord  {copy_to_clipboard "
                + body + "}\n"), report);
        // The console gets no copy button.
        assertFalse(console("jp report").contains("Click to copy"));
    }

    @Test
    void tabCompletionOffersTheFirstArgumentOnly() throws Exception {
        folderPlugin("JPAuction", "1.0", Plain.class, "authors: [JP]\n");
        folderPlugin("JPAuth", "1.0", Plain.class, "authors: [JP]\n");
        start();
        console("join Steve");
        // check and report come first, then the JP plugin names. jpa matches case-insensitively,
        // the second argument gets nothing, and Steve without jp.hub gets nothing.
        assertEquals("Tab: check, report, JPAuction, JPAuth, JPTab\n", console("jp \t"));
        assertEquals("Tab: JPAuction, JPAuth\n", console("jp jpa\t"));
        assertEquals("Tab: \n", console("jp JPAuth \t"));
        assertEquals("[Steve] Tab: \n", console("Steve: jp \t"));
    }
}
