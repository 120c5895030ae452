/*
 * A dialog where the user enters a name and a space-separated list of IPv4 or IPv6 addresses or
 * ranges, and each entry is added as an IpMappingDefinition to the parent EditIpMappingDialog's
 * table model. validateDialog runs at construction, on each committed name value and on every
 * change to the address text. It enables Add and Done only when the trimmed name is non-blank and
 * unused in the parent, and every address word parses. Add stores the entry and clears the fields
 * for another one. Done re-validates, stores the entry if it is valid, then closes. Cancel closes
 * with result -1.
 */
package com.melritix.lanet.client.ui.ipmapping;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.ip.properties.IpMappingDefinition;
import com.melritix.lanet.commons.core.ip.properties.IpMappingNameRegex;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddIpMappingDefinitionDialog extends StandardDialog {
    // ----------------------------------------------------------------------------
    // Constants
    // ----------------------------------------------------------------------------
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Built once from the shared name pattern and passed to the formatter of the name field.
     */
    private static final RegexValidator NAME_VALIDATOR = new RegexValidator(IpMappingNameRegex.IP_MAPPING_NAME_REGEX);

    // ----------------------------------------------------------------------------
    // Members
    // ----------------------------------------------------------------------------
    private JFormattedTextField nameTextField;
    private JTextArea addressesTextArea;
    private JButton addAnotherButton;
    private JButton doneButton;
    private JButton cancelButton;
    /**
     * Used by validateDialog to look up whether a parsed address already has a mapping.
     */
    private final ClientServices clientServices;

    /**
     * Creates new form AddIpMappingDefinitionDialog
     */
    public AddIpMappingDefinitionDialog(EditIpMappingDialog parent, boolean modal, ClientServices clientServices) {
        super(parent, "Add IP Mapping", modal);
        this.clientServices = clientServices;
        init();
    }

    private void init() {
        pack();
        setVisible(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // validateDialog reads the text fields and buttons, so it runs last. With both fields
        // empty, it leaves Add and Done disabled.
        validateDialog();

    }

    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // Add another button
        addAnotherButton = new JButton("Add");

        // After storing the entry, the fields are cleared for the next one. Clearing the address
        // area fires its document listener, which runs validateDialog and disables Add and Done
        // until new valid input arrives.
        Action addAnotherAction = new ActionBean()
                .setName("Add")
                .setActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {

                        // The name is trimmed. The addresses come from getAddressList, which drops
                        // any word that fails to parse.
                        IpMappingDefinition newDefinition = new IpMappingDefinition(nameTextField.getText().trim(), getAddressList(), true);
                        addMappingDefinition(newDefinition);
                        // clear the inputs for a new add
                        nameTextField.requestFocus();
                        nameTextField.setText("");
                        addressesTextArea.setText("");

                    }
                });

        addAnotherButton.setAction(addAnotherAction);
        // Starts disabled. From here on, validateDialog alone sets its state.
        addAnotherButton.setEnabled(false);
        panel.add(addAnotherButton);


        // Done Button
        doneButton = new JButton(new ActionBean()
                .setName("Done")
                .setActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Re-validates first so that the Add button's state reflects the current
                        // text. If the form is empty or invalid, Done closes without adding
                        // anything, which keeps entries already stored by Add.
                        validateDialog();
                        if (addAnotherButton.isEnabled()) {
                            IpMappingDefinition newDefinition = new IpMappingDefinition(nameTextField.getText().trim(), getAddressList(), true);
                            addMappingDefinition(newDefinition);
                        }
                        setVisible(false);
                        dispose();
                    }
                }));

        // validateDialog in init overrides this, so with an empty form Done actually starts
        // disabled.
        doneButton.setEnabled(true);
        panel.add(doneButton);

        // Cancel button
        Action cancelAction;
        cancelButton = new JButton(cancelAction = new ActionBean()
                .setName("Cancel")
                .setActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        setVisible(false);
                        // -1 marks the dialog as cancelled. Done sets no result here.
                        setDialogResult(-1);
                        dispose();
                    }
                }));

        panel.add(cancelButton, "CANCEL");
        setDefaultCancelAction(cancelAction);

        return panel;
    }

    @Override
    public JComponent createContentPanel() {
        JPanel panel = new JPanel();

        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        // Labels
        JLabel nameLabel = new JLabel("Name");
        JLabel ipAddressesLabel = new JLabel("IP Addresses");

        // Address explanation
        MultilineLabel explanationLabel = new MultilineLabel("Enter a space-separated list\ne.g., \"192.168.0.1 10.0.0.0/24\"");

        // TextFields
        nameTextField = new JFormattedTextField(Formatters.getStringFormatter((Validator) NAME_VALIDATOR));
        nameTextField.setColumns(30);
        nameTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                // selectAll is deferred with invokeLater so it runs after focus handling has
                // finished with the caret, rather than being undone by it.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        nameTextField.selectAll();
                    }
                });
            }
        });

        nameTextField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent ke) {
                // Tab is consumed and focus is moved by hand: Shift+Tab goes back to Cancel and
                // Tab goes forward to the address area.
                if (ke.getKeyCode() == KeyEvent.VK_TAB) {
                    ke.consume();
                    if (ke.isShiftDown()) {
                        cancelButton.requestFocus();
                    } else {
                        addressesTextArea.requestFocus();
                    }
                } else if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Trims both fields first so that validation and the stored values carry no
                    // surrounding spaces. Done is clicked only if it is enabled, so invalid input
                    // leaves the dialog open.
                    cleanupTextFields();
                    if (doneButton.isEnabled()) {
                        doneButton.doClick();
                    }
                }
            }
        });

        // A JFormattedTextField fires "value" only when an edit is committed, for example on Enter
        // or focus loss, not on every keystroke. The name is therefore rechecked at commit time,
        // while the address area is rechecked on every change.
        nameTextField.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                validateDialog();
            }
        });
        addressesTextArea = new JTextArea();
        addressesTextArea.setColumns(20);
        addressesTextArea.setWrapStyleWord(true);
        addressesTextArea.setLineWrap(true);
        addressesTextArea.setRows(4);
        addressesTextArea.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        addressesTextArea.selectAll();
                    }
                });
            }
        });
        addressesTextArea.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent ke) {
                // In a text area, Tab would insert a tab character. Consuming it moves focus
                // instead: forward to Done when it is enabled, otherwise to Cancel, and backward
                // to the name field.
                if (ke.getKeyCode() == KeyEvent.VK_TAB) {
                    ke.consume();
                    if (ke.isShiftDown()) {
                        nameTextField.requestFocus();
                    } else {
                        if ( doneButton.isEnabled() ) {
                            doneButton.requestFocus();
                        } else {
                            cancelButton.requestFocus();
                        }
                    }
                } else if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                    cleanupTextFields();
                    if (doneButton.isEnabled()) {
                        doneButton.doClick();
                    }
                }
            }
        });
        // Every insert, removal or attribute change re-validates, so the buttons follow the
        // address text keystroke by keystroke.
        addressesTextArea.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                validateDialog();
            }
            public void insertUpdate(DocumentEvent e) {
                validateDialog();
            }

            public void removeUpdate(DocumentEvent e) {
                validateDialog();
            }
        });
        JScrollPane addressesScrollPane = new JScrollPane(addressesTextArea);

        // Layout
        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup()
                                        .addComponent(nameLabel)
                                        .addComponent(ipAddressesLabel)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup()
                                        .addComponent(nameTextField)
                                        .addComponent(addressesScrollPane)
                                        .addComponent(explanationLabel)
                        )
        );

        // Each label shares a row with its field at preferred height. The explanation is stacked
        // below the address area, beside the IP Addresses label.
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(nameLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(nameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(ipAddressesLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(layout.createSequentialGroup()
                                                        .addComponent(addressesScrollPane, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(explanationLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        )
                        )
        );

        return panel;
    }

    /**
     * The cast holds because the constructor accepts only an EditIpMappingDialog as the parent.
     */
    private void addMappingDefinition(IpMappingDefinition toAdd) {
        ((EditIpMappingDialog) getParent()).getMappingTableModel().addIpMappingDefintion(toAdd);
    }

    private List<MappingAddress> getAddressList() {
        List<MappingAddress> addressList = new ArrayList<>();
        String[] addresses = addressesTextArea.getText().split("\\s+");
        for (String address : addresses) {
            String addressToAdd = address.trim();
            if(!addressToAdd.equals("")) {
                try {
                    addressList.add(new MappingAddress(IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, addressToAdd)));
                } catch (ParseException pe) {
                    // An unparseable word is logged and left out of the result without telling the
                    // user. Add and Done are enabled only after validateDialog has parsed every
                    // word.
                    LOGGER.error("Could not parse \"" + addressToAdd + "\".");
                }
            }
        }
        return addressList;
    }

    private void validateDialog() {
        // enable1 tracks the name and enable2 tracks the addresses, and both must hold. Colours
        // are reset to black first so that earlier red marks clear once the input is corrected.
        boolean enable1 = true;
        boolean enable2 = true;
        nameTextField.setForeground(Color.black); //set all components to the original color back
        addressesTextArea.setForeground(Color.black);
        String name = nameTextField.getText();
        String usableName = name.trim();

        // A blank name, or one the parent already has, turns red and blocks the buttons. The check
        // uses the trimmed name, so "lab " collides with an existing "lab".
        if(usableName.equals("") || ((EditIpMappingDialog) getParent()).hasName(usableName)) {
            nameTextField.setForeground(Color.red);
            enable1 = false;
        }
        MappingAddress address = null;
        String input = addressesTextArea.getText().trim();
        // Empty address text blocks the buttons but is not coloured red, so an untouched field is
        // not flagged.
        if("".equals(input)){
            enable2 = false;
        } else {
            boolean warn = false;
            String[] words = input.trim().split("\\s+");
            for(String word : words) {
                try {
                    address = new MappingAddress(IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, word));
                } catch(ParseException e) {
                    addressesTextArea.setForeground(Color.red);
                    enable2 = false;
                    break;
                }
                if(address != null && clientServices.getIpAddressProperties().hasMapping(address)) {
                    warn = true;
                }
            }
        }
        // Add and Done always share the same enabled state.
        addAnotherButton.setEnabled(enable1 && enable2);
        doneButton.setEnabled(enable1 && enable2);
    }

    private void cleanupTextFields() {
        nameTextField.setText(nameTextField.getText().trim());
        // Resetting the area's text fires its document listener, so validateDialog runs again on
        // the trimmed input.
        addressesTextArea.setText(addressesTextArea.getText().trim());
    }
}
