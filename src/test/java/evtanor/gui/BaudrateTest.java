/*
 * Changes a device's baudrate in the Edit dialog three ways. Confirmed, the device is sent "setbr
 * 9600", the change is reported and saved. With the question's window closed, nothing is sent and
 * the saved 9600 comes back. Confirmed for the device that doesn't answer, "Device did not
 * respond" is shown and 115200 returns.
 */
package evtanor.gui;

import static org.junit.jupiter.api.Assertions.*;
import static support.Gui.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import support.Peer;
import support.Prosody;

class BaudrateTest {

    static final String IMEI = "353235026315745", QUIET = "353235026315746";

    @AfterAll
    static void clean() throws Exception {
        pairs();
    }

    @Test
    void theDeviceConfirmsItsNewRateOrTheOldOneComesBack() throws Exception {
        Prosody prosody = new Prosody("evtanor", IMEI, QUIET);
        pairs("COM5", "COM6");
        prosody.configure("Meter,Serial," + IMEI + ",0723456789,S1,COM5,COM133,115200,true",
                "Quiet,Serial," + QUIET + ",0723456780,S2,COM6,COM134,115200,true");
        Peer device = Peer.device(prosody, IMEI), quiet = new Peer(prosody, QUIET, QUIET, false);
        MainPanel window = start();
        assertEquals("version?", device.next(10));
        JTable table = find(window, JTable.class, null);

        EditDialog dialog = edit(window, table, 0, "9600");
        assertEquals("Send the new baudrate to the device?\n  This may take a few seconds", answer("Yes", 10));
        assertEquals("setbr 9600", device.next(10));
        assertEquals("Baudrate was set", message());
        // The dialog is disabled while the change is under way, so the test waits for it before
        // clicking Save.
        until(dialog::isEnabled, 5);
        click(button(dialog, "Save"));
        until(() -> Files.readString(Path.of("devices.csv")).contains("COM133,9600,true"), 10);

        EditDialog closed = edit(window, table, 0, "19200");
        answer(null, 10);    // the question's window closed: no answer, nothing sent
        assertNull(device.next(3));
        // 9600 here is the rate saved in the first part, not the starting 115200.
        until(() -> "9600".equals(((JComboBox) field(closed, "comboBaudrate")).getSelectedItem()), 5);
        click(button(closed, "Exit"));

        EditDialog other = edit(window, table, 1, "4800");
        answer("Yes", 10);
        assertEquals("Device did not respond", message());
        until(() -> "115200".equals(((JComboBox) field(other, "comboBaudrate")).getSelectedItem()), 5);
        prosody.stop();
    }

    /**
     * Selects the row, opens Edit and picks the rate; the question that follows is the one the
     * caller answers, since nothing else is clicked in between.
     */
    static EditDialog edit(MainPanel window, JTable table, int row, String rate) throws Exception {
        edt(() -> table.setRowSelectionInterval(row, row));
        click(button(window, "Edit"));
        EditDialog dialog = await(EditDialog.class);
        JComboBox rates = field(dialog, "comboBaudrate");
        edt(() -> rates.setSelectedItem(rate));
        return dialog;
    }
}
