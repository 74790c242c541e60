/*
 * Shows a DeviceTable in a JTable whose model reads every row and cell straight from the shared
 * devices list, with Add, Edit and Delete buttons above and a status panel below. The status panel
 * holds a RelationPanel for the selected row and is rebuilt on each selection change. Delete goes
 * through updateTable, which saves the list to CSV, refreshes the view, clears the status panel
 * and restarts the EvtaNor service. main reads evtanor.conf to set the setupc path, then builds
 * the frame on the Swing event thread and starts the service after the window is shown.
 */
package evtanor.gui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import lib.ini.IniFileReader;

import evtanor.DeviceTable;
import evtanor.console.EvtaNor;

/**
 * The main window: the list of devices, with Add, Edit and Delete, and the
 * status of the selected device. It starts the EvtaNor service.
 */
public class MainPanel extends JFrame {

    /**
     * getColumnName indexes this array and its length is the column count, so its order must match
     * the column index that devices.get(row, column) expects.
     */
    private static final String[] COLUMNS = {"Name", "Type", "IMEI", "SIM", "Serial", "COM", "Hidden COM", "Baudrate", "Active"};

    /**
     * Shared by the table model, the buttons, the status panel and the edit dialog; the model
     * keeps no copy, so changes show only after fireTableDataChanged.
     */
    private DeviceTable devices = new DeviceTable();
    /**
     * Started once from main and stopped and restarted by updateTable when a change needs it.
     */
    private EvtaNor evtanor = new EvtaNor();
    private JTable table;
    /**
     * Emptied on every selection change; a RelationPanel added without a constraint fills its
     * center.
     */
    private JPanel statusPanel = new JPanel(new BorderLayout());

    public MainPanel() {
        super("EvtaNor");
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        // Every call reads devices directly, so the view goes stale until updateTable fires a data
        // change.
        table = new JTable(new AbstractTableModel() {
            public int getRowCount() {
                return devices.getRows();
            }

            public int getColumnCount() {
                return COLUMNS.length;
            }

            public String getColumnName(int column) {
                return COLUMNS[column];
            }

            public Object getValueAt(int row, int column) {
                return devices.get(row, column);
            }
        });
        // Single selection means getSelectedRow names the one row that Edit, Delete and the status
        // panel act on.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                // Events fired while the selection is still moving are skipped, so RelationPanel
                // is built once per final selection; a cleared selection gives row -1 and an empty
                // panel.
                if (!evt.getValueIsAdjusting()) {
                    showStatus(table.getSelectedRow());
                }
            }
        });

        JPanel buttons = new JPanel();
        buttons.add(button("Add", new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Row -1, the same value getSelectedRow returns with nothing selected, is passed
                // for Add.
                edit(-1);
            }
        }));
        buttons.add(button("Edit", new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Edit and Delete do nothing when no row is selected.
                if (table.getSelectedRow() != -1) {
                    edit(table.getSelectedRow());
                }
            }
        }));
        buttons.add(button("Delete", new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (table.getSelectedRow() != -1) {
                    devices.deleteRow(table.getSelectedRow());
                    // true restarts the service so it runs with the shortened list.
                    updateTable(true);
                }
            }
        }));

        add(buttons, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(statusPanel, BorderLayout.SOUTH);
        setSize(800, 450);
    }

    private static JButton button(String text, ActionListener action) {
        JButton button = new JButton(text);
        button.addActionListener(action);
        return button;
    }

    /**
     * setData is called before setVisible so the dialog has the table and row before it appears.
     */
    private void edit(int row) {
        EditDialog dialog = new EditDialog(this, true);
        dialog.setData(devices, row);
        dialog.setVisible(true);
    }

    // a RelationPanel for the selected device; a Modem device has no IMEI to check
    private void showStatus(int row) {
        // Clearing first keeps at most one RelationPanel shown; for row -1 the panel stays empty.
        statusPanel.removeAll();
        if (row != -1) {
            // The match ignores case, so a TIP of "Modem" or "MODEM" both give an empty IMEI.
            String imei = devices.get(row, DeviceTable.TIP).equalsIgnoreCase("modem") ? "" : devices.get(row, DeviceTable.IMEI);
            statusPanel.add(new RelationPanel(devices.get(row, DeviceTable.NUME), devices.get(row, DeviceTable.HIDDEN_COM), imei));
        }
        // Components changed after the frame is visible need revalidate and repaint to be laid out
        // and drawn.
        statusPanel.revalidate();
        statusPanel.repaint();
    }

    /**
     * Saves the device list, shows it and, when asked, restarts the service.
     */
    public void updateTable(boolean changesNeedRestart) {
        devices.saveToCSV();
        ((AbstractTableModel) table.getModel()).fireTableDataChanged();
        // A full data change clears the JTable selection, so the status panel is emptied to match
        // instead of showing a row whose index may have shifted.
        showStatus(-1);
        if (changesNeedRestart) {
            // Stopping first keeps two instances of the service from running.
            evtanor.stop();
            startService();
        }
    }

    private void startService() {
        try {
            evtanor.start();
        } catch (Exception ex) {
            // A failed start is shown in a dialog and not rethrown, so the window stays usable
            // without the service.
            JOptionPane.showMessageDialog(this, ex.getMessage(), "EvtaNor", JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void main(String[] args) {
        // Read before the frame exists so the setupc path is set before any device work; a missing
        // key gives "".
        IniFileReader ini = new IniFileReader("evtanor.conf");
        try {
            ini.readINIFile();
            Com0ComUtil.setPath(ini.getParamValue("setupc", ""));
        } catch (Exception ex) {
            // start() tells that evtanor.conf is missing
        }

        EventQueue.invokeLater(new Runnable() {
            public void run() {
                MainPanel frame = new MainPanel();
                frame.setVisible(true);
                // Runs after setVisible, so an error dialog from startService has a visible parent
                // window.
                frame.startService();
            }
        });
    }
}
