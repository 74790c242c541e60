/*
 * Edits one device entry: its alias, the real COM port it is paired with, whether it is a modem or
 * a serial device, and for serial devices a 15-digit IMEI. The real ports offered come from a
 * real-to-hidden map loaded from Com0ComUtil, and the hidden port is looked up through that map. A
 * MessageBus subscription reloads the ports on "Ports list updated" and sets the online icon from
 * "equipment" and "jabber offline" messages. The Check button publishes "jabber send" with the
 * IMEI, and the close button removes the panel from its container.
 */
package evtanor.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import lib.msg.MessageBus;

public class RelationPanel extends JPanel {

    private JTextField aliasTextField;
    private JButton checkButton;
    private JButton closeButton;
    private JComboBox comComboBox;
    private JTextField imeiTextField;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JRadioButton modemRadioButton;
    private JRadioButton serialRadioButton;
    private JLabel statusLabel;
    private ButtonGroup typeButtonGroup;
    /**
     * The values returned by getDeviceType.
     */
    public static final int TYPE_MODEM = 0;
    public static final int TYPE_SERIAL_PORT = 1;
    /**
     * Replaced, not changed in place, each time getRealCOMPorts runs.
     */
    private Hashtable<String, String> relations; // real COM port -> hidden COM port

    /**
     * Used when edit the options. It populates the fields with the devices information.
     * @param alias the name of the added device (alias)
     * @param hiddenCOMPort the COM0COM port number associated with this device
     * @param imei the devics IMEI, if the device is modem then use "".
     */
    public RelationPanel(String alias, String hiddenCOMPort, String imei) {
        // Must run first: it builds the components and loads relations, which the rest of this
        // constructor uses.
        this();
        aliasTextField.setText(alias);
        // imei must not be null, as its length is read; an empty value marks a modem.
        if (imei.length() > 0) {
            imeiTextField.setText(imei);
        } else {
            // Same switch to modem mode as modemRadioButtonActionPerformed: the IMEI field is
            // disabled and the serial-only controls hidden.
            modemRadioButton.setSelected(true);
            serialRadioButton.setSelected(false);
            imeiTextField.setEnabled(false);
            checkButton.setVisible(false);
            statusLabel.setVisible(false);
            jLabel4.setVisible(false);
        }

        // select the real COM port paired with the hidden one
        Enumeration<String> e = relations.keys();
        String next;
        // Reverse lookup on the map: for example, with COM3 mapped to COM20, a hiddenCOMPort of
        // "com20" matches ignoring case and COM3 is selected. With no match the combo keeps its
        // default selection.
        while (e.hasMoreElements()) {
            next = e.nextElement();

            if (relations.get(next).equalsIgnoreCase(hiddenCOMPort)) {
                comComboBox.setSelectedItem(next);
                break;
            }
        }
    }

    /** Creates new form RelationPanel */
    public RelationPanel() {
        initComponents();
        initListeners();
    }

    public String getAlias() {
        return aliasTextField.getText();
    }

    /**
     * @return device's IMEI. 
     * @throws java.lang.Exception if IMEI is invalid.
     */
    public String getIMEI() throws Exception {
        // The same 15-digit rule that colours the field as the user types.
        if (isValidImei()) {
            return imeiTextField.getText();
        } else {
            // The message comes from the localized bundle, so callers can show it directly.
            throw new Exception(ResourceBundle.getBundle("ubiqserial/gui/i18n/RelationPanel").getString("EXCEPTION_IMEI"));
        }
    }

    /**
     * 
     * @return the Real COM port associated with the hidden COM
     */
    public String getRealCOMPort() {
        return (String) comComboBox.getSelectedItem();
    }

    public String getHiddenCOMPort() {
        // Needs a selected real port, since Hashtable throws NullPointerException on a null key.
        return relations.get(getRealCOMPort());
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        typeButtonGroup = new ButtonGroup();
        jLabel1 = new JLabel();
        aliasTextField = new JTextField();
        closeButton = new JButton();
        jLabel2 = new JLabel();
        comComboBox = new JComboBox();
        jLabel3 = new JLabel();
        imeiTextField = new JTextField();
        jLabel4 = new JLabel();
        statusLabel = new JLabel();
        checkButton = new JButton();
        modemRadioButton = new JRadioButton();
        serialRadioButton = new JRadioButton();

        setBorder(BorderFactory.createEtchedBorder(0, Color.lightGray, Color.lightGray));

        ResourceBundle bundle = ResourceBundle.getBundle("ubiqserial/gui/i18n/RelationPanel");
        jLabel1.setText(bundle.getString("ALIAS_LABEL"));

        aliasTextField.setToolTipText(bundle.getString("ALIAS_TEXTFIELD_TOOLTIP"));

        closeButton.setIcon(new ImageIcon(getClass().getResource("/img/delete-icon.png")));
        closeButton.setBorder(null);
        closeButton.setBorderPainted(false);
        closeButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        jLabel2.setText(bundle.getString("COM_LABEL"));

        // Loads relations here, which is why the two-argument constructor can use the map right
        // after calling this().
        comComboBox.setModel(getRealCOMPorts());
        comComboBox.setToolTipText(bundle.getString("COM_COMBOBOX_TOOLTIP"));

        jLabel3.setText(bundle.getString("IMEI_LABEL"));

        imeiTextField.setToolTipText(bundle.getString("IMEI_TEXTFIELD_TOOLTIP"));
        imeiTextField.addKeyListener(new KeyAdapter() {

            public void keyReleased(KeyEvent evt) {
                imeiTextFieldKeyReleased(evt);
            }
        });

        jLabel4.setFont(new Font("DejaVu Sans", 1, 14)); // NOI18N
        jLabel4.setText(bundle.getString("ONLINE_LABEL"));

        // Starts with the offline icon; the MessageBus listener switches it when an "equipment"
        // message for this IMEI arrives.
        statusLabel.setIcon(new ImageIcon(getClass().getResource("/img/delete-icon.png")));

        checkButton.setText(bundle.getString("CHECK_BUTTON"));
        checkButton.setToolTipText(bundle.getString("CHECK_BUTTON_TOOLTIP"));
        checkButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                checkButtonActionPerformed(evt);
            }
        });

        // The group ensures that only one of the modem and serial buttons is selected at a time.
        typeButtonGroup.add(modemRadioButton);
        modemRadioButton.setText(bundle.getString("RelationPanel.modemRadioButton.text")); // NOI18N
        modemRadioButton.setToolTipText(bundle.getString("RelationPanel.modemRadioButton.toolTipText")); // NOI18N
        modemRadioButton.setActionCommand(bundle.getString("RelationPanel.modemRadioButton.actionCommand")); // NOI18N
        modemRadioButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                modemRadioButtonActionPerformed(evt);
            }
        });

        typeButtonGroup.add(serialRadioButton);
        // Panels start in serial mode, so the IMEI controls are shown until modem is chosen.
        serialRadioButton.setSelected(true);
        serialRadioButton.setText(bundle.getString("RelationPanel.serialRadioButton.text")); // NOI18N
        serialRadioButton.setToolTipText(bundle.getString("RelationPanel.serialRadioButton.toolTipText")); // NOI18N
        serialRadioButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                serialRadioButtonActionPerformed(evt);
            }
        });

        // Alias and close button on the first row, combo, IMEI label and field on the second, the
        // radio buttons on the third, and the online status with the Check button last.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addGroup(layout.createSequentialGroup().
                addContainerGap().
                addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addGroup(layout.createSequentialGroup().
                addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING).
                addComponent(jLabel1).
                addComponent(jLabel2)).
                addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
                addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addGroup(layout.createSequentialGroup().
                addComponent(aliasTextField, GroupLayout.PREFERRED_SIZE, 145, GroupLayout.PREFERRED_SIZE).
                addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
                addComponent(closeButton, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)).
                addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().
                addComponent(comComboBox, 0, 40, Short.MAX_VALUE).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
                addComponent(jLabel3).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
                addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addComponent(serialRadioButton).
                addComponent(imeiTextField, GroupLayout.PREFERRED_SIZE, 109, GroupLayout.PREFERRED_SIZE))))).
                addGroup(layout.createSequentialGroup().
                addComponent(jLabel4).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
                addComponent(statusLabel).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 65, Short.MAX_VALUE).
                addComponent(checkButton)).
                addComponent(modemRadioButton)).
                addContainerGap()));

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().
                addContainerGap().
                addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).
                addComponent(aliasTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).
                addComponent(jLabel1)).
                addComponent(closeButton, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
                addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).
                addComponent(jLabel2).
                addComponent(comComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).
                addComponent(jLabel3).
                addComponent(imeiTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).
                addGap(3, 3, 3).
                addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).
                addComponent(modemRadioButton).
                addComponent(serialRadioButton)).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
                addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING).
                addComponent(jLabel4).
                addComponent(statusLabel).
                addComponent(checkButton)).
                addContainerGap()));
    }//GEN-END:initComponents

    private void closeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
        Container parent = getParent();
        // Removes this panel from its container; the container is then repainted and laid out
        // again so the gap closes at once.
        parent.remove(this);
        parent.update(parent.getGraphics());
        parent.doLayout();

    }//GEN-LAST:event_closeButtonActionPerformed

    private void imeiTextFieldKeyReleased(KeyEvent evt) {//GEN-FIRST:event_imeiTextFieldKeyReleased
        // Checked on each key release: 14 digits show red, and the 15th digit turns the field
        // white.
        if (!isValidImei()) {
            imeiTextField.setBackground(new Color(255, 102, 102));
        } else {
            imeiTextField.setBackground(new Color(255, 255, 255));
        }
    }//GEN-LAST:event_imeiTextFieldKeyReleased

    private void checkButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_checkButtonActionPerformed
        try {
            // getIMEI throws for an invalid IMEI, so nothing is published and the catch shows the
            // reason.
            MessageBus.publish("jabber send", getIMEI());
        } catch (Exception ex) {
            // The prefix text is taken from the MainPanel bundle, and the exception's message is
            // added after it.
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("ubiqserial/gui/i18n/MainPanel").getString("SAVE_OPTIONPANE_MESAGE_ERROR") + ex.getMessage(), "Save", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_checkButtonActionPerformed

    private void serialRadioButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_serialRadioButtonActionPerformed
        // Undoes the modem-mode hiding done by the other radio handler and the two-argument
        // constructor.
        if (serialRadioButton.isSelected()) {
            imeiTextField.setEnabled(true);
            checkButton.setVisible(true);
            statusLabel.setVisible(true);
            jLabel4.setVisible(true);
        }
    }//GEN-LAST:event_serialRadioButtonActionPerformed

    private void modemRadioButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_modemRadioButtonActionPerformed
        // A modem has no IMEI, so the IMEI field is disabled and the status and Check controls are
        // hidden.
        if (modemRadioButton.isSelected()) {
            imeiTextField.setEnabled(false);
            checkButton.setVisible(false);
            statusLabel.setVisible(false);
            jLabel4.setVisible(false);
        }
    }//GEN-LAST:event_modemRadioButtonActionPerformed

    /**
     * Anything other than a selected modem button counts as a serial port.
     */
    public int getDeviceType() {
        if (modemRadioButton.isSelected()) {
            return TYPE_MODEM;
        } else {
            return TYPE_SERIAL_PORT;
        }
    }

    /**
     * 
     * @return true if the IMEI is valid (15 digits)
     */
    private boolean isValidImei() {
        try {
            // Rejects any text that is not an integer, including an empty field; a 15-digit number
            // always fits in a long.
            Long.parseLong(imeiTextField.getText());
            // Parsing alone does not fix the length, so exactly 15 characters are required as
            // well.
            if (imeiTextField.getText().length() == 15) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reloads the real/hidden port relations.
     * @return a model with the real COM ports.
     */
    private ComboBoxModel getRealCOMPorts() {
        // Rebuilds the map on each call; the combo's order follows the Hashtable key order, not a
        // sorted order.
        relations = Com0ComUtil.getCOMPortsInformation();
        return new DefaultComboBoxModel(relations.keySet().toArray());
    }

    private void initListeners() {
        // Subscribes to every topic and filters by message name below; the subscription is made
        // once per panel.
        MessageBus.subscribe("*", new MessageBus.MessageBusListener() {

            public void onMessage(String message, Object data) {
                if (message.equals("Ports list updated")) {
                    // The old selection is saved so that a reload does not reset the user's
                    // choice.
                    Object selected = comComboBox.getSelectedItem();
                    comComboBox.setModel(getRealCOMPorts());
                    comComboBox.validate();
                    // Restores the earlier choice if it is still present in the new model.
                    comComboBox.setSelectedItem(selected);
                } else if (message.equals("equipment")) {
                    String from = (String) data;
                    // Keeps the text before "@": "123456789012345@x" gives "123456789012345". Data
                    // without "@" makes indexOf return -1 and substring throw.
                    from = from.substring(0, from.indexOf("@"));
                    if (from.equals(imeiTextField.getText())) {   // another device's message tells nothing of this one
                        statusLabel.setIcon(new ImageIcon(getClass().getResource("/img/check-icon.png")));
                    }
                } else if (message.equals("jabber offline")) {
                    // Any offline notice resets the icon on every panel, whatever device it
                    // concerns.
                    statusLabel.setIcon(new ImageIcon(getClass().getResource("/img/delete-icon.png")));
                }
            }
        });
    }
}
