/*
 * Selects the device row and checks that its status icon starts as delete-icon, and that Check
 * sends "version?" and the answer turns the icon to check-icon. Then an account that is no
 * configured device sends a message. Once the log shows it was received, the icon must stay, and
 * no logged "version?" may go to an address not ending in @localhost.
 */
package evtanor.gui;

import static org.junit.jupiter.api.Assertions.*;
import static support.Gui.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import support.Peer;
import support.Prosody;

class CheckDeviceTest {

    static final String IMEI = "353235026315745", OTHER = "353235026315746";

    @AfterAll
    static void clean() throws Exception {
        pairs();
    }

    @Test
    void checkAsksTheDeviceAndItsAnswerShowsItOnline() throws Exception {
        Prosody prosody = new Prosody("evtanor", IMEI, OTHER);
        pairs("COM5");
        prosody.configure("Meter,Serial," + IMEI + ",0723456789,S1,COM5,COM133,115200,true");
        Peer device = Peer.device(prosody, IMEI);
        new File("log.txt").delete();
        MainPanel window = start();
        assertEquals("version?", device.next(10));
        Thread.sleep(1000);

        JTable table = find(window, JTable.class, null);
        edt(() -> table.setRowSelectionInterval(0, 0));
        // The relation panel appears only after a row is selected, so it is polled for.
        until(() -> find(window, RelationPanel.class, null) != null, 5);
        RelationPanel panel = find(window, RelationPanel.class, null);
        JLabel status = field(panel, "statusLabel");
        assertTrue(status.getIcon().toString().endsWith("delete-icon.png"));

        click(button(panel, "Check"));
        assertEquals("version?", device.next(10));
        until(() -> status.getIcon().toString().endsWith("check-icon.png"), 10);

        // another device's message leaves this one online
        Peer other = new Peer(prosody, OTHER, OTHER, false);
        other.awaitOnline();
        other.sendMessage("EvtaNor test device", "evtanor@localhost");
        until(() -> Files.readString(Path.of("log.txt")).contains("<- " + OTHER), 10);
        // Gives a late status change time to show before the icon is read.
        Thread.sleep(500);
        assertTrue(status.getIcon().toString().endsWith("check-icon.png"));
        for (String line : Files.readAllLines(Path.of("log.txt"))) {
            assertFalse(line.contains("version? -> ") && !line.endsWith("@localhost"), line);
        }
        prosody.stop();
    }
}
