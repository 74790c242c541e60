/*
 * Checks that deleting a device row in the main window removes it from the table and from
 * devices.csv, and that afterwards only the remaining device is asked for its version. Two Peer
 * devices log in on a fresh Prosody, then the program starts from the evtanor.conf and devices.csv
 * that configure writes. Each device's first message is awaited before the delete, and again after
 * it.
 */
package evtanor.gui;

import static org.junit.jupiter.api.Assertions.*;
import static support.Gui.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import support.Peer;
import support.Prosody;

class DeleteDeviceTest {

    /**
     * The two device accounts; Prosody gives each the password equal to its name, and Peer.device
     * logs in with it.
     */
    static final String IMEI = "353235026315745", KEPT = "353235026315746";

    @AfterAll
    static void clean() throws Exception {
        // Called with no ports, pairs deletes every COM pair the Gui helper's setupc reports, so
        // later tests start without COM5 and COM6.
        pairs();
    }

    @Test
    void aDeletedDeviceLeavesTheListAndTheService() throws Exception {
        Prosody prosody = new Prosody("evtanor", IMEI, KEPT);
        // Each real port gets a hidden one at real +128: COM5 with COM133 and COM6 with COM134, as
        // the CSV rows name them.
        pairs("COM5", "COM6");
        String kept = "Kept,Serial," + KEPT + ",0723456780,S2,COM6,COM134,115200,true";
        prosody.configure("Meter,Serial," + IMEI + ",0723456789,S1,COM5,COM133,115200,true", kept);
        Peer deleted = Peer.device(prosody, IMEI), stays = Peer.device(prosody, KEPT);
        MainPanel window = start();
        // Each device is asked for its version once the program connects, which shows that both
        // rows were loaded.
        assertEquals("version?", deleted.next(10));
        assertEquals("version?", stays.next(10));

        JTable table = find(window, JTable.class, null);
        edt(() -> table.setRowSelectionInterval(0, 0));
        click(button(window, "Delete"));

        assertEquals("version?", stays.next(10));    // the service restarted
        // Three seconds with no message means the deleted device is no longer asked after the
        // restart.
        assertNull(deleted.next(3));
        assertEquals(List.of(kept), Files.readAllLines(Path.of("devices.csv")));
        assertEquals(1, table.getRowCount());
        prosody.stop();
    }
}
