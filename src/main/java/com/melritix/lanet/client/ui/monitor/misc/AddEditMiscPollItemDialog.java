/*
 * Lets the user enter an SNMP OID, test it against one device and, once the test finds a supported
 * numeric type, add it with a name and units as a miscellaneous polling item to the owning
 * EditMiscPollingDialog's table. Every edit of the three text fields runs validateDialog, which
 * reparses the OID into the shared oid field and recomputes which buttons are enabled. The Test
 * OID action fetches the object through the client services and records each passing OID in
 * testedOidMap, which validateDialog then checks before allowing Add. Add and Done build the item
 * from oid, the field texts and the recorded type. Tab, Shift+Tab and Enter in the fields go to
 * TraversableKeyListener instead of normal focus traversal.
 */
package com.melritix.lanet.client.ui.monitor.misc;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MiscMibPollingItem;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpObject;
import com.melritix.lanet.commons.core.snmp.SnmpType;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The panels come from StandardDialog's create*Panel callbacks; createContentPanel touches
 * doneButton, so it relies on createButtonPanel having run first.
 */
public class AddEditMiscPollItemDialog extends StandardDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    private JFormattedTextField nameTextField;
    private JFormattedTextField oidTextField;
    private JFormattedTextField unitsTextField;

    private JButton addAnotherButton;
    private JButton doneButton;
    private JButton cancelButton;
    private JButton testButton;

    /**
     * The device that every OID test queries.
     */
    private DeviceSerial serial;

    // oids that passed the test, with the display name of their SNMP type
    private Map<Oid, String> testedOidMap;

    private Map<MiscMibPollingItem, SnmpType> testedItemMap;

    private RegexValidator nameValidator = new RegexValidator("[\\x20-\\x7e]+");

    final Validator<String> miscItemNameValidator = (Validator) new RegexValidator("[a-zA-Z0-9\\-\\_]{1,63}");

    /**
     * Only the keys are consulted, through containsKey; each type is mapped to itself.
     */
    private Map<SnmpType, SnmpType> supportedSnmpTypes;
    /**
     * The OID last parsed from the OID field by validateDialog, or null when the text did not
     * parse; Test, Add and Done all read it, so they act on what the field held at the last edit.
     */
    private Oid oid;

    private final ClientServices services;

    public AddEditMiscPollItemDialog(EditMiscPollingDialog parent, boolean modal, DeviceSerial serial,
            ClientServices services) {
        super(parent, "Add Custom OID", modal);

        this.serial = serial;
        this.services = services;
        init();
    }

    /**
     * The maps are created here, and the dialog is left hidden after packing so the caller decides
     * when to show it; closing through the window frame disposes it.
     */
    private void init() {
        buildSuppportedSnmpTypes();
        this.testedOidMap = new HashMap<Oid, String>();
        this.testedItemMap = new HashMap<MiscMibPollingItem, SnmpType>();
        pack();
        setVisible(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Only counter, 64-bit counter, gauge, integer and timeticks values pass the OID test; any
     * other type gets the "not supported by charting" warning and is never recorded.
     */
    private void buildSuppportedSnmpTypes() {
        supportedSnmpTypes = new HashMap<SnmpType, SnmpType>();
        supportedSnmpTypes.put(SnmpType.COUNTER, SnmpType.COUNTER);
        supportedSnmpTypes.put(SnmpType.COUNTER64, SnmpType.COUNTER64);
        supportedSnmpTypes.put(SnmpType.GAUGE, SnmpType.GAUGE);
        supportedSnmpTypes.put(SnmpType.INTEGER, SnmpType.INTEGER);
        supportedSnmpTypes.put(SnmpType.TIMETICKS, SnmpType.TIMETICKS);
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves the dialog without a banner.
        return null;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // addAnother Action

        addAnotherButton = new JButton("Add");
        // Add keeps the dialog open for another entry: it clears name and units but leaves the
        // OID, so a second item for the same tested OID needs no new test.
        final Action addAnotherAction = new ActionBean().setName("Add").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // testedOidMap.get(oid) is non-null here because Add is only enabled when
                // validateDialog found oid in the map; the display name is passed as is and,
                // upper-cased, must equal an SnmpType constant name or valueOf throws
                // IllegalArgumentException.
                MiscMibPollingItem miscItem = new MiscMibPollingItem(oid, nameTextField.getText(), unitsTextField
                        .getText(), testedOidMap.get(oid), SnmpType.valueOf(testedOidMap.get(oid).toUpperCase()),
                        MiscMibPollingItem.GenericPollingCategory.MISCELLANEOUS);

                addMibPollingItem(miscItem);

                nameTextField.setText("");
                unitsTextField.setText("");
            }
        });

        addAnotherButton.setAction(addAnotherAction);
        addAnotherButton.setEnabled(false);
        panel.add(addAnotherButton);

        // done Action
        doneButton = new JButton();

        final Action doneAction = new ActionBean().setName("Done").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Refreshes the button state first. The current entry is added and the dialog
                // closed when Add would also accept it; with Done alone enabled, it just closes.
                validateDialog();
                if (addAnotherButton.isEnabled()) {
                    MiscMibPollingItem miscItem = new MiscMibPollingItem(oid, nameTextField.getText(), unitsTextField
                            .getText(), testedOidMap.get(oid), SnmpType.valueOf(testedOidMap.get(oid).toUpperCase()),
                            MiscMibPollingItem.GenericPollingCategory.MISCELLANEOUS);

                    addMibPollingItem(miscItem);

                    nameTextField.setText("");
                    unitsTextField.setText("");

                    // The item reaches the parent table before dispose, and Done sets no dialog
                    // result, unlike Cancel.
                    setVisible(false);
                    dispose();

                } else if (doneButton.isEnabled()) {
                    setVisible(false);
                    dispose();
                }
            }
        });
        // Enabled here but switched off again in createContentPanel until validateDialog first
        // runs.
        doneButton.setEnabled(true);
        doneButton.setAction(doneAction);
        panel.add(doneButton);

        // cancel action
        final Action cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                setVisible(false);
                // RESULT_CANCELLED lets the caller tell Cancel apart from Done; items already
                // added with Add stay in the parent table.
                setDialogResult(RESULT_CANCELLED);
                dispose();
            }

        });
        cancelButton = new JButton(cancelAction);

        // The "CANCEL" constraint places the button in ButtonPanel's cancel slot.
        panel.add(cancelButton, "CANCEL");

        // Registering the same action as the default cancel action means that route also marks the
        // result cancelled.
        this.setDefaultCancelAction(cancelAction);

        return panel;
    }

    @Override
    public JComponent createContentPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        JLabel oidLabel = new JLabel("OID");

        JLabel nameLabel = new JLabel("Name");
        JLabel unitsLabel = new JLabel("Units");

        // name
        nameTextField = new JFormattedTextField();
        // Turning off focus traversal keys lets Tab and Shift+Tab arrive at TraversableKeyListener
        // as key events instead of being consumed by focus traversal; the OID and units fields get
        // the same treatment.
        nameTextField.setFocusTraversalKeysEnabled(false);
        nameTextField.addKeyListener(new TraversableKeyListener());
        nameTextField.setColumns(25);

        // Each name edit re-evaluates the buttons, because Add and Done depend on whether the name
        // is blank.
        nameTextField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
                validateDialog();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                validateDialog();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                validateDialog();
            }

        });

        // oid

        oidTextField = new JFormattedTextField();
        oidTextField.setFocusTraversalKeysEnabled(false);
        oidTextField.addKeyListener(new TraversableKeyListener());

        // units
        unitsTextField = new JFormattedTextField();
        unitsTextField.setFocusTraversalKeysEnabled(false);
        unitsTextField.addKeyListener(new TraversableKeyListener());

        // test action
        final Action testAction = new ActionBean().setName("Test OID").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                SnmpObject snmpObject;
                try {
                    // The SNMP get runs inside runWithProgressWindow with the message "Testing
                    // OID..."; oid is read when call runs, and any exception coming out of it
                    // lands in the catch blocks below.
                    snmpObject = UiUtils.runWithProgressWindow(new Callable<SnmpObject>() {
                        @Override
                        public SnmpObject call() throws Exception {
                            
                            SnmpObject sobj = services.getSnmpDataRetriever().getSnmpObject(serial, oid);
                            return sobj;
                        }
                    }, AddEditMiscPollItemDialog.this, "Testing OID...");
                    // A null object is treated as the OID not existing on the device.
                    if (snmpObject != null) {

                        if (supportedSnmpTypes.containsKey(snmpObject.getType())) {

                            // Only a supported type records the OID, with the type's display name;
                            // this entry is what turns the border green and lets Add enable. An
                            // unsupported type or a failure leaves the map unchanged, so an OID
                            // recorded by an earlier test stays accepted.
                            testedOidMap.put(oid, snmpObject.getType().getDisplayName());

                            // Each result message is posted through invokeOnEdtUninterruptibly.
                            ThreadUtils.invokeOnEdtUninterruptibly(new Runnable() {

                                @Override
                                public void run() {
                         
                                  JOptionPane.showMessageDialog(AddEditMiscPollItemDialog.this, 
                                          "OID: " + oid.format() + "\nType: " + snmpObject.getType() + "\nValue: " + snmpObject.getValue(), 
                                          "OID Test Successful", JOptionPane.INFORMATION_MESSAGE);
                                  
                                }
                            });
                        }
                        else {

                            ThreadUtils.invokeOnEdtUninterruptibly(new Runnable() {

                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(AddEditMiscPollItemDialog.this, 
                                            "OID: " + oid.format() + "\nType: " + snmpObject.getType() + "\nValue: " + snmpObject.getValue() + "\n\nThis SNMP type is not supported by charting",
                                            "This SNMP type is not supported by charting", JOptionPane.WARNING_MESSAGE);
                                    
                                 }
                            });
                        }
                    }
                    else {

                        ThreadUtils.invokeOnEdtUninterruptibly(new Runnable() {

                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(AddEditMiscPollItemDialog.this, "OID does not exist: " + oid.format(), "Invalid OID", JOptionPane.WARNING_MESSAGE);
                            }
                        });
                    }
                }
                catch (NodeUnavailableException nue) {
                    // A node that is down gets its own message. Any other failure is logged and
                    // reported with a general message.
                    ThreadUtils.invokeOnEdtUninterruptibly(new Runnable() {

                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(AddEditMiscPollItemDialog.this, "Unable to test oid. Node has gone down", "Node Down", JOptionPane.WARNING_MESSAGE);
                        }
                    });
                }
                catch (Exception e1) {
                    LOGGER.error("",e1);
                    ThreadUtils.invokeOnEdtUninterruptibly(new Runnable() {

                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(AddEditMiscPollItemDialog.this, "Unable to test oid.", "OID Test Failed", JOptionPane.WARNING_MESSAGE);
                        }
                    });
                }

                // Runs after every outcome, so a newly recorded OID shows green and can enable Add
                // without another edit.
                validateDialog();
            }
        
        });

        testButton = new JButton(testAction);
        // Test stays disabled until validateDialog finds that the OID text parses.
        testButton.setEnabled(false);
        // doneButton is created in createButtonPanel; this line throws NullPointerException if the
        // content panel is built first.
        doneButton.setEnabled(false);

        // oid listener
        oidTextField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
                validateDialog();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                validateDialog();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                validateDialog();
            }

        });

        // units listener
        unitsTextField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
                validateDialog();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                validateDialog();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                validateDialog();
            }

        });

        // Three columns (labels, text fields, Test button) and three rows with the button on the
        // OID row, each component held at its preferred height.
        layout.setHorizontalGroup(layout.createSequentialGroup().addGroup(
                layout.createParallelGroup().addComponent(oidLabel).addComponent(nameLabel).addComponent(unitsLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
                        layout.createParallelGroup().addComponent(oidTextField).addComponent(nameTextField).addComponent(unitsTextField))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup().addComponent(testButton)));
        layout.setVerticalGroup(layout.createSequentialGroup().addGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(oidLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(oidTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(testButton, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(nameLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(
                        nameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(unitsLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(unitsTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(
                LayoutStyle.ComponentPlacement.RELATED));

        return panel;
    }

    /**
     * The cast relies on the owner passed to the constructor being an EditMiscPollingDialog; the
     * item goes straight into its table model, so it is kept even if this dialog is later
     * cancelled.
     */
    private void addMibPollingItem(MiscMibPollingItem toAdd) {
        ((EditMiscPollingDialog) getParent()).getMiscOidTableModel().addMiscMibPollingItem(toAdd);
    }

    /**
     * Test is enabled when the OID parses; Add when the parsed OID is in testedOidMap and both
     * name and units have non-blank trimmed text; Done when Add is, or when name and OID text are
     * both blank. Example: a tested OID, name "ifInErrors" and units "" leave Add and Done
     * disabled, and clearing name and OID re-enables Done.
     */
    private void validateDialog() {

        // validate oids
        boolean enable = true;
        String oidString = oidTextField.getText();
        try {
            oid = Oid.parse(oidString);

        } catch (ParseException pe) {
            oid = null;
            enable = false;

        }

        testButton.setEnabled(enable);

        // Green means this exact OID passed a test in this dialog; red covers both untested and
        // unparsable text.
        enable = testedOidMap.containsKey(oid);

        // change the border color of the oid text field
        if (testedOidMap.containsKey(oid)) {
            oidTextField.setBorder(BorderFactory.createLineBorder(Color.green));
        }
        else {
            oidTextField.setBorder(BorderFactory.createLineBorder(Color.red));
        }

        // Validate names

        String name = nameTextField.getText();
        String usableName = name.trim();

        if ((name == null) || (usableName.equals(""))) {
            enable = false;
        }

        // Validate units

        String units = unitsTextField.getText();
        String usableUnits = units.trim();

        if ((units == null) || (usableUnits.equals(""))) {
            enable = false;
        }

        addAnotherButton.setEnabled(enable);

        // Blank name plus blank OID counts as an empty form that Done may close even though Add is
        // off; units play no part in this check.
        if (usableName.equals("") && oidString.trim().equals("")) {
            enable = true;
        }

        doneButton.setEnabled(enable);

    }

    /**
     * Trims name and OID but not units; each setText fires the document listeners, so
     * validateDialog reruns on the trimmed text before any button is clicked below.
     */
    private void cleanupTextFields() {
        nameTextField.setText(nameTextField.getText().trim());
        oidTextField.setText(oidTextField.getText().trim());

    }

    /**
     * Enter clicks only the button that currently holds focus, and Add or Done only when enabled;
     * with focus anywhere else it just trims the fields.
     */
    private void handleEnterListener() {

        cleanupTextFields();

        if (testButton.hasFocus()) {

            testButton.doClick();

        } else if (addAnotherButton.hasFocus()) {
            if (addAnotherButton.isEnabled()) {
                addAnotherButton.doClick();
            }
        } else if (doneButton.hasFocus()) {
            if (doneButton.isEnabled()) {
                doneButton.doClick();
            }
        }

    }

    /**
     * Tab moves focus from OID to the Test button, from name to units and from units back to OID.
     */
    private void handleTabListener() {

        if (oidTextField.hasFocus()) {
            testButton.requestFocus();
        } else if (testButton.hasFocus()) {
            nameTextField.hasFocus();
        } else if (nameTextField.hasFocus()) {
            unitsTextField.requestFocus();
        } else if (unitsTextField.hasFocus()) {
            oidTextField.requestFocus();
        }

    }

    /**
     * Shift+Tab goes from name to Cancel and from OID to name; in the units field it does nothing.
     */
    private void handleShiftTabListener() {

        if (nameTextField.hasFocus()) {
            cancelButton.requestFocus();
        } else if (oidTextField.hasFocus()) {
            nameTextField.requestFocus();
        }

    }

    /**
     * Attached to the three text fields, so it only sees keys pressed while one of them has focus;
     * releases and typed characters are ignored.
     */
    private class TraversableKeyListener implements KeyListener {

        @Override
        public void keyPressed(KeyEvent e) {
            int keyCode = e.getKeyCode();

            switch (keyCode) {
            case KeyEvent.VK_TAB:
                if (e.isShiftDown()) {
                    handleShiftTabListener();
                } else {
                    handleTabListener();
                }
                break;
            case KeyEvent.VK_ENTER:
                handleEnterListener();
                break;
            default:
                break;
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }

        @Override
        public void keyTyped(KeyEvent e) {
        }
    }
}
