/*
 * The first test opens COM Settings from the Add dialog. It checks that an invalid name is
 * refused, that COM7 is added along with a file COM135, that a port used by a device can't be
 * deleted, that Back refreshes the port combo, and that deleting COM7 removes the file. A
 * RepaintManager records components repainted off the event thread, and that set must end empty.
 * The second test points Com0ComUtil at a script that prints two ports, and checks they are listed
 * and that offset 0 makes no pair.
 */
package evtanor.gui;

import static org.junit.jupiter.api.Assertions.*;
import static support.Gui.*;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.RepaintManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import support.Prosody;

class ComSettingsTest {

    @AfterAll
    static void clean() throws Exception {
        pairs();
    }

    @Test
    void pairsAreListedAddedAndDeletedUnlessADeviceUsesThem() throws Exception {
        Set<String> offEventThread = new CopyOnWriteArraySet<>();    // the dialogs' changes made from other threads
        // Each repaint request passes through addDirtyRegion, so the calling thread is checked at
        // every one.
        RepaintManager.setCurrentManager(new RepaintManager() {
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                if (!EventQueue.isDispatchThread()) {
                    offEventThread.add(c.getClass().getName());
                }
                super.addDirtyRegion(c, x, y, w, h);
            }
        });
        Prosody prosody = new Prosody("evtanor");
        pairs("COM5");
        prosody.configure("Meter,Serial,353235026315745,0723456789,S1,COM5,COM133,115200,true");
        MainPanel window = start();
        click(button(window, "Add"));
        EditDialog edit = await(EditDialog.class);
        click(button(edit, "COM Settings"));
        ManageComsDialog coms = await(ManageComsDialog.class);
        JList list = field(coms, "comList");
        JTextField name = field(coms, "fieldCom");
        assertEquals(1, list.getModel().getSize());
        assertEquals("COM5", list.getModel().getElementAt(0));

        edt(() -> name.setText("serial7"));
        click(button(coms, "Add"));
        // The wait notice comes first, then the result; message() reads them in that order.
        assertEquals("This may take up to one minute.\nPlease wait.", message());
        assertEquals("Invalid COM port name. It must be like \"COMx\" with x between 1 and 127", message());

        edt(() -> name.setText("COM7"));
        click(button(coms, "Add"));
        // Only the wait notice is read here; the new pair may take up to a minute to appear in the
        // list.
        message();
        until(() -> list.getModel().getSize() == 2, 60);
        assertEquals("COM7", list.getModel().getElementAt(1));
        assertTrue(new File("COM135").exists());

        edt(() -> list.setSelectedValue("COM5", false));
        click(button(coms, "Delete"));
        message();
        // The wait notice was read just before; this is the refusal, because Meter uses COM5.
        assertEquals("You can't delete a port that's used by a device. You must delete all the devices that use this port!", message());

        until(coms::isEnabled, 5);
        click(button(coms, "Back"));
        JComboBox ports = field(edit, "comboCom");
        // After Back, the Add dialog's port combo lists both ports.
        until(() -> ports.getItemCount() == 2, 5);

        click(button(edit, "COM Settings"));
        ManageComsDialog again = await(ManageComsDialog.class);
        JList list2 = field(again, "comList");
        edt(() -> list2.setSelectedValue("COM7", false));
        click(button(again, "Delete"));
        message();
        until(() -> list2.getModel().getSize() == 1, 10);
        assertFalse(new File("COM135").exists());
        until(again::isEnabled, 5);
        assertEquals(Set.of(), offEventThread);
        prosody.stop();
    }

    @Test
    void pairsWithNoHiddenPortAreListedAndNoOffsetMakesNoPair() throws Exception {
        Path setupc = Files.createTempFile("setupc", "");
        // The script prints two lines in the form setupc lists its ports.
        Files.writeString(setupc, "#!/bin/sh\necho CNCA0 PortName=COM5,EmuBR=yes\necho CNCB0 PortName=COM6,EmuBR=yes\n");
        setupc.toFile().setExecutable(true);
        // Com0ComUtil then runs this script in place of setupc.
        Com0ComUtil.setPath(setupc.toString());
        assertArrayEquals(new String[] {"COM5", "COM6"}, Com0ComUtil.getRealPorts());
        assertFalse(Com0ComUtil.createCOMPortsRelation("COM7", 0));
    }
}
