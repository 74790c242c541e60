/*
 * Drives the main window's Add and Edit dialogs with one Serial device on COM5. Each invalid entry
 * shows its own message and writes nothing. A valid one is saved to devices.csv and the service
 * restarts with it, and an edit saves the new name. With no COM pair at all, even an inactive
 * device can't be saved. fill() sets the dialog's six fields on the event thread.
 */
package evtanor.gui;

import static org.junit.jupiter.api.Assertions.*;
import static support.Gui.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import support.Peer;
import support.Prosody;

class AddEditDeviceTest {

    static final String IMEI = "353235026315745", NEW = "353235026315748";
    static final Path CSV = Path.of("devices.csv");

    /**
     * pairs() with no ports leaves no COM port to choose, as the test's own last part relies on.
     */
    @AfterAll
    static void clean() throws Exception {
        pairs();
    }

    @Test
    void aDevicePassesTheChecksIsSavedAndEdited() throws Exception {
        Prosody prosody = new Prosody("evtanor", IMEI, NEW);
        pairs("COM5", "COM6");
        prosody.configure("Meter,Serial," + IMEI + ",0723456789,S1,COM5,COM133,115200,true");
        Peer added = Peer.device(prosody, NEW);
        MainPanel window = start();
        JTable table = find(window, JTable.class, null);
        assertEquals("Meter", table.getValueAt(0, 0));

        click(button(window, "Add"));
        EditDialog dialog = await(EditDialog.class);
        // The device is marked active, which becomes the last field, "true", of the saved line.
        edt(() -> ((JRadioButton) field(dialog, "radioActiv")).setSelected(true));
        // Each row changes the valid entry Second, NEW, 0723456782, S2, Serial, COM6 in one place,
        // the last row in two (type and port), and gives the message Save must show; a blank
        // serial counts as empty.
        String[][] checks = {
            {"", NEW, "0723456782", "S2", "Serial", "COM6", "Name field is empty"},
            {"Second", "35323502631574", "0723456782", "S2", "Serial", "COM6", "invalid IMEI"},
            {"Second", NEW, "072345678", "S2", "Serial", "COM6", "invalid tel. number"},
            {"Second", NEW, "0723456782", " ", "Serial", "COM6", "Serial field is empty"},
            {"Meter", NEW, "0723456782", "S2", "Serial", "COM6", "Name already in list"},
            {"Second", IMEI, "0723456782", "S2", "Serial", "COM6", "IMEI already in list"},
            {"Second", NEW, "0723456789", "S2", "Serial", "COM6", "Tel. number already in list"},
            {"Second", NEW, "0723456782", "S2", "Serial", "COM5", "For \"Serial\" devices you must select a unique COM port"},
            {"Second", NEW, "0723456782", "S2", "Modem", "COM5", "\"Modem\" devices can't share the same COM port with \"Serial\" devices"},
        };
        for (String[] check : checks) {
            fill(dialog, check);
            click(button(dialog, "Save"));
            assertEquals(check[6], message());
        }
        // None of the refused entries reached the file.
        assertFalse(Files.readString(CSV).contains("Second"));

        fill(dialog, new String[] {"Second", NEW, "0723456782", "S2", "Serial", "COM6"});
        click(button(dialog, "Save"));
        // The new device's peer is asked "version?", which shows the service came back with the
        // new port.
        assertEquals("version?", added.next(10));    // the service restarted with the new device's port
        // COM134 is the other end of the COM6 pair and 115200 the default rate; neither was typed
        // in the dialog.
        assertEquals("Second,Serial," + NEW + ",0723456782,S2,COM6,COM134,115200,true", Files.readAllLines(CSV).get(1));
        assertEquals(2, table.getRowCount());

        edt(() -> table.setRowSelectionInterval(1, 1));
        click(button(window, "Edit"));
        EditDialog edit = await(EditDialog.class);
        // The Edit dialog opens filled with the selected row's values.
        assertEquals("0723456782", ((JTextField) field(edit, "fieldSim")).getText());
        edt(() -> ((JTextField) field(edit, "fieldNume")).setText("Renamed"));
        click(button(edit, "Save"));
        // Saving happens off the test thread, so the file is polled for up to 10 seconds.
        until(() -> Files.readString(CSV).contains("Renamed,Serial," + NEW), 10);
        assertEquals("Renamed", table.getValueAt(1, 0));

        pairs();    // no COM port to choose: an inactive device is not saved either
        click(button(window, "Add"));
        EditDialog spare = await(EditDialog.class);
        edt(() -> ((JTextField) field(spare, "fieldNume")).setText("Spare"));
        click(button(spare, "Save"));
        assertEquals("You must select a COM port", message());
        prosody.stop();
    }

    // name, IMEI, SIM number, serial, type, COM
    static void fill(EditDialog dialog, String[] device) throws Exception {
        edt(() -> {
            ((JTextField) field(dialog, "fieldNume")).setText(device[0]);
            ((JTextField) field(dialog, "fieldImei")).setText(device[1]);
            ((JTextField) field(dialog, "fieldSim")).setText(device[2]);
            ((JTextField) field(dialog, "fieldSerie")).setText(device[3]);
            ((JComboBox) field(dialog, "comboTip")).setSelectedItem(device[4]);
            ((JComboBox) field(dialog, "comboCom")).setSelectedItem(device[5]);
        });
    }
}
