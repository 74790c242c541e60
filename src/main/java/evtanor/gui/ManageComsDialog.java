/*
 * Shows a modal window that lists the machine's serial ports and lets the user add a port by name
 * or delete the selected one. Each add or delete first shows a blocking notice, then runs the slow
 * Com0ComUtil call on a new thread, and hands the outcome to finish, which applies it on the event
 * thread. The list is always replaced with a freshly built MyListModel rather than updated in
 * place. Callers must call setDeviceTable before any delete, and setParent with an EditDialog
 * before the window closes.
 */
package evtanor.gui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

import evtanor.DeviceTable;

public class ManageComsDialog extends Dialog {

    private JButton addButton;
    private JList comList;
    private JButton deleteButton;
    private JButton doneButton;
    private JTextField fieldCom;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JLabel labelPorturiExistente;
    /**
     * Dialog whose COM combo is rebuilt when this one closes; closeDialog casts it to EditDialog,
     * so it must be one.
     */
    private Dialog parent;
    private DeviceTable devices;// used to verify if a port can be deleted

    /**
     * The modal argument is passed on, but initComponents later forces modality on regardless.
     */
    public ManageComsDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setMaximumSize(new Dimension(250, 150));
        // Replaces the placeholder list set in initComponents with the actual sorted ports.
        comList.setModel(new MyListModel());
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel1 = new JPanel();
        labelPorturiExistente = new JLabel();
        jScrollPane1 = new JScrollPane();
        comList = new JList();
        fieldCom = new JTextField();
        deleteButton = new JButton();
        addButton = new JButton();
        doneButton = new JButton();

        setLocationRelativeTo(this);
        // Overrides the constructor's modal argument, so the dialog is modal in every case.
        setModal(true);
        setResizable(false);
        setTitle("COM Settings");
        // Closing from the window frame goes through the same path as the Back button, so the
        // parent's combo is refreshed either way.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jPanel1.setName("Setari porturi seriale"); // NOI18N
        jPanel1.setPreferredSize(new java.awt.Dimension(150, 250));

        labelPorturiExistente.setText("Found ports:");

        // Placeholder items only; the constructor swaps in a MyListModel right after this method
        // returns.
        comList.setModel(new javax.swing.AbstractListModel() {
            String[] strings = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

            public int getSize() {
                return strings.length;
            }

            public Object getElementAt(int i) {
                return strings[i];
            }
        });
        jScrollPane1.setViewportView(comList);

        fieldCom.setToolTipText("ex: COM45");

        deleteButton.setText("Delete");
        deleteButton.setToolTipText("Deletes the selected COM port");
        deleteButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });

        addButton.setText("Add");
        addButton.setToolTipText("Adds port");
        addButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });

        doneButton.setText("Back");
        doneButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doneButtonActionPerformed(evt);
            }
        });

        // Port list and name field share the left column and stretch with the width; the Delete
        // and Add buttons sit beside them, and Back sits below.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(labelPorturiExistente)
                .addGap(246, 246, 246))
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(fieldCom, GroupLayout.DEFAULT_SIZE, 75, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 75, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(deleteButton)
                    .addComponent(addButton))
                .addGap(30, 30, 30))
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(44, 44, 44)
                .addComponent(doneButton)
                .addContainerGap(77, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(labelPorturiExistente)
                .addGap(11, 11, 11)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 138, GroupLayout.PREFERRED_SIZE)
                    .addComponent(deleteButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(fieldCom, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(addButton))
                .addGap(18, 18, 18)
                .addComponent(doneButton))
        );

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 249, GroupLayout.PREFERRED_SIZE)
        );

        // Sizes the window to the layout's preferred sizes; the panel's fixed 249 height sets the
        // window height.
        pack();
    }//GEN-END:initComponents

    /**
     * Refreshes the parent's port combo before hiding and disposing, so ports added or deleted
     * here show up there at once.
     */
    private void closeDialog(java.awt.event.WindowEvent evt) { //GEN-FIRST:event_closeDialog
        ((EditDialog) parent).initComboCom();
        this.setVisible(false);
        this.dispose();
    }//GEN-LAST:event_closeDialog

    /**
     * Validates the typed name on a worker thread and asks Com0ComUtil to create the port,
     * reporting through finish.
     */
    private void addButtonActionPerformed(ActionEvent evt) {
        // Upper-casing lets lower-case input pass the prefix test, e.g. "com45" becomes "COM45".
        final String com = fieldCom.getText().toUpperCase();
        addButton.setEnabled(false);
        // Disables the whole dialog so no second add or delete can start while this one runs;
        // finish re-enables it.
        setEnabled(false);
        // This call blocks until the user dismisses it, so the worker thread starts only
        // afterwards.
        JOptionPane.showMessageDialog(this, "This may take up to one minute.\nPlease wait.");
        new Thread(
                new Runnable() {

                    public void run() {
                        ListModel model = null;
                        String message = null;
                        if (com.startsWith("COM")) {
                            try {
                                // Parses what follows the prefix: "COM45" gives 45. "COM" alone or
                                // "COMX" throws, which lands in the catch below.
                                int nr = Integer.parseInt(com.substring(3));
                                // A number of 128 or more leaves both model and message null, so
                                // finish only re-enables the controls.
                                if (nr < 128) {
                                    // On success the list is rebuilt from the current ports; a
                                    // false result keeps the old list and sets the message.
                                    if (Com0ComUtil.createCOMPortsRelation(com, 128)) {
                                        model = new MyListModel();
                                    } else {
                                        message = "Can't create COM port, try another name";
                                    }
                                }
                            } catch (Exception ex) {
                                // Reached for an unparsable number and for any exception thrown
                                // while creating the port.
                                message = "Can't create COM port, try another name";
                            }
                        } else {
                            message = "Invalid COM port name. It must be like \"COMx\" with x between 1 and 127";
                        }
                        // Runs in every branch, so the button and dialog are always enabled again.
                        finish(addButton, model, message);
                    }
                }).start();
    }

    /**
     * Deletes the selected port on a worker thread unless a device in the table still uses it.
     */
    private void deleteButtonActionPerformed(ActionEvent evt) {
        final String selected = (String) comList.getSelectedValue();
        deleteButton.setEnabled(false);
        // Blocks until dismissed; the dialog is disabled and the thread started only after that.
        JOptionPane.showMessageDialog(this, "This may take up to one minute.\nPlease wait.");
        setEnabled(false);
        new Thread(
                new Runnable() {

                    public void run() {
                        ListModel model = null;
                        String message = null;
                        // With nothing selected both results stay null, so finish just re-enables
                        // the controls.
                        if (selected != null) {
                            // must check if there are any devices that uses this port. user must delete his device before
                            // deleting this port
                            if (devices.findRow(DeviceTable.COM, selected) == -1) {
                                // Reached only when findRow returns -1, meaning no row's COM
                                // column holds this port; the list is then rebuilt.
                                Com0ComUtil.deleteCOMPortsRelation(selected);
                                model = new MyListModel();
                            } else {
                                message = "You can't delete a port that's used by a device. You must delete all the devices that use this port!";
                            }
                        }
                        finish(deleteButton, model, message);
                    }
                }).start();
    }

    /**
     * Ends a worker thread's add or delete on the event thread, where the dialog is changed:
     * shows the new port list or the message, and enables the dialog and its button again.
     */
    private void finish(final JButton button, final ListModel model, final String message) {
        // Worker threads call this, and Swing components must be changed on the event thread, so
        // all updates are queued there.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                // A null model keeps the current list, as after a failed add or a refused delete.
                if (model != null) {
                    comList.setModel(model);
                }
                if (message != null) {
                    // Shown relative to the parent dialog rather than this one.
                    JOptionPane.showMessageDialog(parent, message);
                }
                // Both the button and the dialog are re-enabled, undoing the two disables made
                // before the worker started.
                button.setEnabled(true);
                ManageComsDialog.this.setEnabled(true);
            }
        });
    }

    private void doneButtonActionPerformed(ActionEvent evt) {
        closeDialog(null);
    }

    /**
     * Opens the dialog on its own for manual testing, and ends the JVM when its window is closed.
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(
                new Runnable() {

                    public void run() {
                        ManageComsDialog dialog = new ManageComsDialog(new java.awt.Frame(), true);
                        dialog.addWindowListener(
                                new java.awt.event.WindowAdapter() {
                                    public void windowClosing(java.awt.event.WindowEvent e) {
                                        System.exit(0);
                                    }
                                });
                        dialog.setVisible(true);
                    }
                });
    }

    /**
     * Must be called before the dialog is closed, as closeDialog uses this parent.
     */
    public void setParent(Dialog dlg) {
        this.parent = dlg;
    }

    /**
     * Must be called before a delete, as the delete worker consults this table.
     */
    public void setDeviceTable(DeviceTable devices) {
        this.devices = devices;
    }

    /**
     * Read-only snapshot of the ports taken when it is built; it never changes afterwards, so a
     * fresh instance is needed after each add or delete.
     */
    private class MyListModel implements ListModel {

        /**
         * Filled when the instance is created, before the constructor body sorts it.
         */
        Object[] data = Com0ComUtil.getRealPorts();

        public MyListModel() {
            // Sorts by natural order, so the elements must be mutually comparable; for string
            // names this is text order, putting COM10 before COM9.
            Arrays.sort(data);
        }

        public int getSize() {
            return data.length;
        }

        public Object getElementAt(int index) {
            return data[index];
        }

        /**
         * No listeners are kept because the contents never change after construction.
         */
        public void addListDataListener(ListDataListener l) {
        }

        public void removeListDataListener(ListDataListener l) {
        }
    }
}
