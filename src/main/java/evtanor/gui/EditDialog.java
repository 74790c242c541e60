/*
 * Builds and runs a form that creates or edits one device row in a DeviceTable. The owner calls
 * setData with the table and a row index (-1 for a new device), and the form fields are filled
 * from that row. Save and Add check the form against the other rows, work out whether the change
 * needs a restart, write the fields back into the table and ask the owning MainPanel to refresh.
 * Picking a new baud rate starts a background exchange over the MessageBus: a "setbr" request is
 * published, then two flags are polled that a "brset" subscriber sets when the device with the
 * same IMEI answers. The COM list comes from Com0ComUtil and can be rebuilt through initComboCom,
 * which keeps the port chosen before the port dialog opened.
 */
package evtanor.gui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import lib.msg.MessageBus;

import evtanor.DeviceTable;

public class EditDialog extends java.awt.Dialog {

    /**
     * Kept so that message boxes can be shown over the owner and so that it can be cast to
     * MainPanel after a save; the parent passed in must therefore be a MainPanel or saving throws
     * ClassCastException.
     */
    Frame parent;

    /**
     * Creates the device edit dialog
     *
     * @param parent
     * @param modal
     */
    public EditDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();

        this.parent = parent;

        // Replaces the placeholder items set in initComponents. The strings Modem and Serial are
        // stored in the TIP column and compared by validateDevice, so they must keep these exact
        // spellings.
        comboTip.removeAllItems();
        comboTip.addItem("Modem");
        comboTip.addItem("Serial");

        // The Add button starts hidden, so Save, which keeps currentRow, is the visible way to
        // store the form.
        addButton.setVisible(false);

        comboCom.removeAllItems();
        initComboCom();

        // Handles device answers to a baud rate request. For example, the data "123456789012345@x
        // a b ok" splits into four tokens, and its first token is cut to "123456789012345". If
        // that matches the IMEI field, brResponse becomes true, and brSet becomes true as well
        // because the last token is "ok".
        MessageBus.subscribe("brset", new MessageBus.MessageBusListener() {
            @Override
            public void onMessage(String message, Object data) {
                String[] response = ((String) data).split(" ");
                // The first token must contain '@'; only the text before it is compared with the
                // IMEI.
                response[0] = response[0].substring(0, response[0].indexOf('@'));
                // Answers with any other token count are ignored and leave both flags unchanged.
                if (response.length == 4) {
                    if (response[0].equals(fieldImei.getText().trim())) {
                        if (response[3].equalsIgnoreCase("ok")) {
                            brSet = true;
                        }
                        // Set for both a positive and a negative answer, so the waiting thread can
                        // tell a refusal (brResponse without brSet) from silence (neither flag
                        // set).
                        brResponse = true;
                    }
                }
            }
        });

    }
    
    /**
     * Both flags are written by the "brset" subscriber and read by the thread started in
     * comboBaudrateActionPerformed. They are reset to false just before each request.
     */
    private boolean brResponse = false;
    private boolean brSet = false;

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new JPanel();
        cancelButton = new JButton();
        addButton = new JButton();
        saveButton = new JButton();
        labelNume = new JLabel();
        labelImei = new JLabel();
        fieldNume = new JTextField();
        fieldImei = new JTextField();
        labelTip = new JLabel();
        labelSim = new JLabel();
        labelSerie = new JLabel();
        labelCom = new JLabel();
        labelBaudrate = new JLabel();
        labelActiv = new JLabel();
        comboTip = new JComboBox<>();
        fieldSim = new JTextField();
        fieldSerie = new JTextField();
        comboCom = new JComboBox<>();
        comboBaudrate = new JComboBox<>();
        radioActiv = new JRadioButton();
        comButton = new JButton();

        setLocationRelativeTo(this);
        // Replaces the modality chosen by the constructor's modal flag: the dialog blocks the
        // other windows of the same owner chain for as long as it is shown.
        setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        setResizable(false);
        setTitle("Edit Device");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });
        setLayout(new GridLayout(1, 0));

        jPanel1.setPreferredSize(new Dimension(300, 322));

        cancelButton.setText("Exit");
        cancelButton.setToolTipText("Exit");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        addButton.setText("Add device");
        addButton.setToolTipText("Adds a new device");
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });

        saveButton.setText("Save");
        saveButton.setToolTipText("Save");
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        labelNume.setText("Name:");

        labelImei.setText("IMEI:");

        fieldNume.setToolTipText("Introduceti numele dispozitivului (Ex: \"Contor cladire principala\")");

        fieldImei.setToolTipText("<html>Introduceti IMEI-ul dispozitivului. Imei-ul este imprimat pe<br/>\n dispozitiv si e format din 15 cifre (ex: 353235026315745)");

        labelTip.setText("Type:");

        labelSim.setText("Nr SIM:");

        labelSerie.setText("Serial:");

        labelCom.setText("COM:");

        labelBaudrate.setText("Baudrate:");

        labelActiv.setText("Active:");

        // Placeholder items only; the constructor clears them and adds Modem and Serial.
        comboTip.setModel(new DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
        comboTip.setToolTipText("<html>Alegeti modul de conectare:<br/>\n<b>Modem</b> - conectarea la dispozitiv se va face prin intermediul<br/>\nunui modem virtual conectat la portul selectat mai jos<br/>\n<b>Serial</b> - conectarea la dispozitiv se va face direct, folosind<br/>\nportul selectat mai jos");

        fieldSim.setToolTipText("<html>Introduceti numarul de telefon al cartelei din dispozitiv, <br/>\nfara spatii, paranteze sau alte caractere (ex: 0723456789)");

        fieldSerie.setToolTipText("<html>OPTIONAL<br/>\nIntroduceti seria dispozitivului. Seria este imprimata pe dispozitiv");

        // Placeholder items only; initComboCom replaces them with the real ports.
        comboCom.setModel(new DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
        comboCom.setToolTipText("<html>Portul asociat acestui dispozitiv. Pentru dispozitive de tipul<br/>\n<b>Modem</b> portul poate fi partajat cu alte dispozitive<br/>\ndar pentru <b>Serial</b> portul trebuie sa fie unic");

        // The combo is not editable, so setSelectedItem with a value missing from this list leaves
        // the selection unchanged. The default "115200" used elsewhere has to stay in this list.
        comboBaudrate.setModel(new DefaultComboBoxModel<>(new String[]{"4800", "9600", "19200", "28800", "38400", "57600", "115200"}));
        comboBaudrate.setToolTipText("<html>Alegeti rata de transfer dintre dispozitiv si periferic (ex: contor)<br/>\nEx: 9600bps intre dispozitiv si contor");
        // The listener fires on every setSelectedItem call, including the ones from setData and
        // from the handler's own reverts. The handler therefore compares the selection with the
        // stored rate before it acts.
        comboBaudrate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                comboBaudrateActionPerformed(evt);
            }
        });

        radioActiv.setToolTipText("Bifati daca doriti ca dispozitivul sa fie activ");

        comButton.setText("COM Settings");
        comButton.setToolTipText("Add or Delete COM ports");
        comButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                comButtonActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(labelSim)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(labelTip)
                            .addComponent(labelNume)
                            .addComponent(labelImei)
                            .addComponent(labelSerie)
                            .addComponent(labelCom)
                            .addComponent(labelBaudrate)
                            .addComponent(labelActiv))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(radioActiv)
                                .addContainerGap())
                            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(comboBaudrate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(fieldNume, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(comboTip, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                    .addGap(377, 377, 377))
                                .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addGroup(GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                                            .addComponent(comboCom, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .addComponent(comButton))
                                        .addComponent(fieldSerie, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 161, Short.MAX_VALUE)
                                        .addComponent(fieldSim, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 161, Short.MAX_VALUE)
                                        .addComponent(fieldImei, GroupLayout.DEFAULT_SIZE, 161, Short.MAX_VALUE))
                                    .addGap(378, 378, 378)))))))
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(8, 8, 8)
                .addComponent(saveButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(addButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(cancelButton)
                .addContainerGap(308, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(41, 41, 41)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labelNume)
                    .addComponent(fieldNume, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labelTip)
                    .addComponent(comboTip, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(64, 64, 64)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(labelSerie)
                            .addComponent(fieldSerie, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(labelCom)
                            .addComponent(comboCom, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(comButton)))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(fieldImei, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(labelImei))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(fieldSim, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(labelSim))))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labelBaudrate)
                    .addComponent(comboBaudrate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(labelActiv)
                    .addComponent(radioActiv))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(saveButton)
                    .addComponent(addButton)
                    .addComponent(cancelButton))
                .addContainerGap(22, Short.MAX_VALUE))
        );

        cancelButton.getAccessibleContext().setAccessibleName("");
        cancelButton.getAccessibleContext().setAccessibleDescription("");
        addButton.getAccessibleContext().setAccessibleName("");
        addButton.getAccessibleContext().setAccessibleDescription("");
        saveButton.getAccessibleContext().setAccessibleName("");
        saveButton.getAccessibleContext().setAccessibleDescription("");
        labelNume.getAccessibleContext().setAccessibleName("");
        labelTip.getAccessibleContext().setAccessibleName("");
        labelSerie.getAccessibleContext().setAccessibleName("");
        labelActiv.getAccessibleContext().setAccessibleName("");

        add(jPanel1);

        // Sizes the dialog from the panel's preferred size of 300 by 322 and the layout above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Closes the dialog
     *
     * @param evt
     */
    private void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog
        // Hides the window first and then releases its native resources; the MessageBus
        // subscription made in the constructor is not touched here.
        setVisible(false);
        dispose();
    }//GEN-LAST:event_closeDialog

    private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        // The event is not used by closeDialog, so null is passed in.
        closeDialog(null);
    }//GEN-LAST:event_cancelButtonActionPerformed

    private void comboBaudrateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_comboBaudrateActionPerformed
        final Dialog window = this;
        // Runs on its own thread so the half-second sleeps below do not freeze the event thread
        // while it waits for the device.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String selectedBR = (String) comboBaudrate.getSelectedItem();
                // A new device (currentRow -1) is compared against 115200, the same default that
                // setData selects for it.
                String previousBR = "115200";
                if (currentRow != -1) {
                    previousBR = devices.get(currentRow, DeviceTable.BAUDRATE);
                }
                // When setData or a revert selects the stored rate, the values match and nothing
                // happens. This is what keeps programmatic selections from prompting the user.
                if (!selectedBR.equals(previousBR)) {
                    if (JOptionPane.showConfirmDialog(window, "Send the new baudrate to the device?\n  This may take a few seconds", "Set baudrate", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                        // Restores the earlier rate. That fires this handler again, but the values
                        // now match, so it returns at once.
                        comboBaudrate.setSelectedItem(previousBR);
                        return;
                    }

                    // Locks the combo and the dialog so no second request or save can start while
                    // this one waits.
                    comboBaudrate.setEnabled(false);
                    window.setEnabled(false);

                    // Clears any answer left over from an earlier request before a new one is
                    // published, so an old "ok" cannot be taken as the reply to this one.
                    brSet = false;
                    brResponse = false;

                    // Payload is the trimmed IMEI and the new rate joined by one space, e.g.
                    // "123456789012345 9600"; the "brset" subscriber matches answers against the
                    // same trimmed IMEI.
                    MessageBus.publish("setbr", fieldImei.getText().trim() + " " + comboBaudrate.getSelectedItem());

                    // wait up to about 8.5 seconds for the device's answer
                    int countdown = 16;
                    while (countdown >= 0) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                        }
                        countdown--;
                        // Checked after each sleep, so an answer that arrives early still ends the
                        // wait at the next half-second tick.
                        if (brResponse) {
                            break;
                        }
                    }
                    // Three outcomes: answered ok (brSet), answered with anything else (brResponse
                    // only), or no answer before the countdown ran out.
                    if (brResponse) {
                        if (brSet) {
                            JOptionPane.showMessageDialog(parent, "Baudrate was set");
                        } else {
                            JOptionPane.showMessageDialog(parent, "Error setting baudrate");
                        }
                    } else {
                        JOptionPane.showMessageDialog(parent, "Device did not respond");
                    }
                    // On a refusal or a timeout the combo goes back to the stored rate, or to
                    // 115200 for a new device, so the form never shows a rate the device did not
                    // accept.
                    if (!brSet) {
                        if (currentRow != -1) {
                            comboBaudrate.setSelectedItem(devices.get(currentRow, DeviceTable.BAUDRATE));
                        } else {
                            comboBaudrate.setSelectedItem("115200");
                        }
                    }

                    comboBaudrate.setEnabled(true);
                    window.setEnabled(true);
                }
            }
        }).start();
    }//GEN-LAST:event_comboBaudrateActionPerformed

    private void saveButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_saveButtonActionPerformed
        // Passing the edited row leaves it out of the duplicate checks. changesNeedRestart must
        // run before saveDevice because it compares the form with the values still in the table;
        // after the save they would always match.
        if (validateDevice(currentRow)) {
            boolean changesNeedRestart = changesNeedRestart();
            saveDevice();
            ((MainPanel) parent).updateTable(changesNeedRestart);
            closeDialog(null);
        }
    }//GEN-LAST:event_saveButtonActionPerformed

    private void addButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addButtonActionPerformed
        // Validates against every row, since -1 matches no row index.
        if (validateDevice(-1)) {
            // Resetting to -1 makes saveDevice append a new row, and changesNeedRestart then
            // reduces to whether the new device is active.
            currentRow = -1;
            boolean changesNeedRestart = changesNeedRestart();
            saveDevice();
            ((MainPanel) parent).updateTable(changesNeedRestart);
            closeDialog(null);
        }
    }//GEN-LAST:event_addButtonActionPerformed

    private void comButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_comButtonActionPerformed

        // Remembered so that initComboCom can select this port again after the port list has been
        // rebuilt.
        selectedCom = (String) comboCom.getSelectedItem();
        // The port dialog gets this dialog and the same DeviceTable, so it works on the rows this
        // form validates against.
        ManageComsDialog mcd = new ManageComsDialog(parent, true);
        mcd.setParent(this);
        mcd.setDeviceTable(devices);
        mcd.setVisible(true);

    }//GEN-LAST:event_comButtonActionPerformed

    /**
     * Public so that the list can be rebuilt while the dialog is open. removeAllItems clears the
     * old ports before the real ports are added.
     */
    public void initComboCom() {
        comboCom.removeAllItems();
        String comPorts[] = Com0ComUtil.getRealPorts();
        // Sorts as plain strings, so "COM10" comes before "COM2".
        Arrays.sort(comPorts);
        for (String port : comPorts) {
            comboCom.addItem(port);
        }
        // The first added port is selected automatically. When selectedCom is not among the new
        // ports, setSelectedItem leaves that first port selected.
        if (selectedCom != null) {
            comboCom.setSelectedItem(selectedCom);
        }
    }

    /**
     * Null until the COM Settings button is first used; after that it holds the port that was
     * selected when the button was pressed.
     */
    private String selectedCom = null;

    // <editor-fold defaultstate="collapsed" desc="Variables declaration - do not modify//GEN-BEGIN:variables">
    private JButton addButton;
    private JButton cancelButton;
    private JButton comButton;
    private JComboBox comboBaudrate;
    private JComboBox comboCom;
    private JComboBox comboTip;
    private JTextField fieldImei;
    private JTextField fieldNume;
    private JTextField fieldSerie;
    private JTextField fieldSim;
    private JPanel jPanel1;
    private JLabel labelActiv;
    private JLabel labelBaudrate;
    private JLabel labelCom;
    private JLabel labelImei;
    private JLabel labelNume;
    private JLabel labelSerie;
    private JLabel labelSim;
    private JLabel labelTip;
    private JRadioButton radioActiv;
    private JButton saveButton;
    // End of variables declaration//GEN-END:variables

    private DeviceTable devices;
    /**
     * Index of the row being edited, or -1 for a new device. saveDevice changes it to the index of
     * the appended row.
     */
    private int currentRow = -1;

    /**
     * Must be called before the dialog is used, because validateDevice, saveDevice and
     * changesNeedRestart all read the table stored here.
     */
    public void setData(DeviceTable devices, int row) {
        this.devices = devices;

        // The table and the row are stored before any baud rate is selected, because the selection
        // fires the baud rate handler, which reads both to find the stored rate.
        currentRow = row;
        if (row == -1) {
            // A new device keeps its blank fields and only gets the default rate, which matches
            // the handler's default, so no prompt appears.
            comboBaudrate.setSelectedItem("115200");
            return;
        }

        fieldNume.setText(devices.get(row, DeviceTable.NUME));
        comboTip.setSelectedItem(devices.get(row, DeviceTable.TIP));
        fieldImei.setText(devices.get(row, DeviceTable.IMEI));
        fieldSim.setText(devices.get(row, DeviceTable.SIM));
        fieldSerie.setText(devices.get(row, DeviceTable.SERIE));
        // If the stored port is not among the current real ports, the first listed port stays
        // selected.
        comboCom.setSelectedItem(devices.get(row, DeviceTable.COM));
        comboBaudrate.setSelectedItem(devices.get(row, DeviceTable.BAUDRATE));
        // ACTIV is stored as the text "true" or "false" by saveDevice; the comparison ignores
        // case.
        radioActiv.setSelected(devices.get(row, DeviceTable.ACTIV).equalsIgnoreCase("true"));
    }

    /**
     * Shows the first problem found in a message box and returns false, or returns true when the
     * form may be stored. The parameter hides the field of the same name; rows at that index are
     * left out of the duplicate checks, and -1 leaves out none.
     */
    public boolean validateDevice(int currentRow) {
        if (comboCom.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(this, "You must select a COM port");
            return false;
        }

        // An inactive device needs only a COM port; the name, IMEI, SIM, serial, duplicate and
        // port checks are skipped for it.
        if (!radioActiv.isSelected()) {
            return true;
        }

        if (fieldNume.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(this, "Name field is empty");
            return false;
        }

        // Counts trimmed characters only: any 15 characters pass, whether or not they are digits.
        if (fieldImei.getText().trim().length() != 15) {
            JOptionPane.showMessageDialog(this, "invalid IMEI");
            return false;
        }

        // At least 10 trimmed characters; there is no upper limit and no check for digits.
        if (fieldSim.getText().trim().length() < 10) {
            JOptionPane.showMessageDialog(this, "invalid tel. number");
            return false;
        }

        if (fieldSerie.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(this, "Serial field is empty");
            return false;
        }

        //check for name duplicate
        for (int i = 0; i < devices.getRows(); i++) {
            if (i != currentRow) {
                if (fieldNume.getText().trim().equals(devices.get(i, DeviceTable.NUME))) {
                    JOptionPane.showMessageDialog(this, "Name already in list");
                    return false;
                }
            }
        }

        //check for IMEI duplicate
        for (int i = 0; i < devices.getRows(); i++) {
            if (i != currentRow) {
                if (fieldImei.getText().trim().equals(devices.get(i, DeviceTable.IMEI))) {
                    JOptionPane.showMessageDialog(this, "IMEI already in list");
                    return false;
                }
            }
        }

        //check for tel. number duplicate
        for (int i = 0; i < devices.getRows(); i++) {
            if (i != currentRow) {
                if (fieldSim.getText().equals(devices.get(i, DeviceTable.SIM))) {
                    JOptionPane.showMessageDialog(this, "Tel. number already in list");
                    return false;
                }
            }
        }

        //check for duplicate COM and / or type conflict (serial on modem com)
        if (comboTip.getSelectedItem().toString().equals("Serial")) {
            for (int i = 0; i < devices.getRows(); i++) {
                if (i != currentRow) {
                    if (comboCom.getSelectedItem().equals(devices.get(i, DeviceTable.COM))) {
                        JOptionPane.showMessageDialog(this, "For \"Serial\" devices you must select a unique COM port");
                        return false;
                    }
                }
            }
        } else {
            // A Modem device may share a port with other Modem rows but not with a Serial row. For
            // example, two Modem rows on COM3 pass, but a Modem on a COM3 held by a Serial row is
            // rejected.
            for (int i = 0; i < devices.getRows(); i++) {
                if (i != currentRow) {
                    if (comboCom.getSelectedItem().equals(devices.get(i, DeviceTable.COM))) {
                        if (devices.get(i, DeviceTable.TIP).equals("Serial")) {
                            JOptionPane.showMessageDialog(this, "\"Modem\" devices can't share the same COM port with \"Serial\" devices");
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Writes every form field into currentRow and appends a row first when currentRow is -1. Text
     * fields are stored trimmed, and the hidden port is derived from the chosen port.
     */
    private void saveDevice() {
        if (currentRow == -1) {
            devices.addNewRow();
            // The appended row is taken to be the last one, and currentRow now points to it so the
            // writes below fill it.
            currentRow = devices.getRows() - 1;
        }
        devices.set(currentRow, DeviceTable.NUME, fieldNume.getText().trim());
        devices.set(currentRow, DeviceTable.TIP, (String) comboTip.getSelectedItem());
        devices.set(currentRow, DeviceTable.IMEI, fieldImei.getText().trim());
        devices.set(currentRow, DeviceTable.SIM, fieldSim.getText().trim());
        devices.set(currentRow, DeviceTable.SERIE, fieldSerie.getText().trim());
        devices.set(currentRow, DeviceTable.COM, (String) comboCom.getSelectedItem());
        devices.set(currentRow, DeviceTable.HIDDEN_COM, getHiddenCom((String) comboCom.getSelectedItem()));
        devices.set(currentRow, DeviceTable.BAUDRATE, (String) comboBaudrate.getSelectedItem());
        // Concatenation turns the boolean into "true" or "false", the strings that setData and
        // changesNeedRestart read back.
        devices.set(currentRow, DeviceTable.ACTIV, radioActiv.isSelected() + "");
    }

    /**
     * Compares the form with the stored row. A new device needs a restart only if it is active. A
     * row that was inactive and stays inactive never needs one.
     */
    private boolean changesNeedRestart() {
        if (currentRow == -1) {
            return radioActiv.isSelected();
        }
        if (!radioActiv.isSelected()) {
            // Stored "false" with the box unchecked: the device stays off, so no field change
            // matters.
            if (devices.get(currentRow, DeviceTable.ACTIV).equalsIgnoreCase("false")) {
                return false;
            }
        }
        //restart always if selected state has changed
        if (radioActiv.isSelected() != Boolean.parseBoolean(devices.get(currentRow, DeviceTable.ACTIV))) {
            return true;
        }

        // From here on the device is active both before and after the edit. A change of type,
        // IMEI, SIM or port needs a restart; name, serial and baud rate do not.
        if (!devices.get(currentRow, DeviceTable.TIP).equals(comboTip.getSelectedItem())) {
            return true;
        }
        // Compares the untrimmed form text with the trimmed stored value, so leading or trailing
        // spaces in the field count as a change.
        if (!devices.get(currentRow, DeviceTable.IMEI).equals(fieldImei.getText())) {
            return true;
        }
        if (!devices.get(currentRow, DeviceTable.SIM).equals(fieldSim.getText())) {
            return true;
        }

        if (!devices.get(currentRow, DeviceTable.COM).equals(comboCom.getSelectedItem())) {
            return true;
        }

        return false;
    }

    // the hidden port number is the real port number plus 128
    private String getHiddenCom(String realCom) {
        // Reads the number after the first three characters and adds 128: "COM5" gives 5 + 128 =
        // 133, so the result is "COM133". A port name whose rest is not an integer makes parseInt
        // throw NumberFormatException.
        return "COM" + (Integer.parseInt(realCom.substring(3)) + 128);
    }
}
