/*
 * Collects an IP mapping name and a whitespace-separated address list, prefilled with one address,
 * in either add or edit mode. The constructor fills the fields only after pack(), because the
 * fields are created in createContentPanel. Every name commit and address edit re-runs
 * validateDialog, which colours bad input red. It enables Done only for a non-clashing name plus
 * parsable addresses. Done copies the name and a freshly parsed address list into fields the
 * caller reads with getMappingName and getAddressList after the dialog closes.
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
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpMappingNameRegex;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Color;
import java.awt.Frame;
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
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog for adding or editing an IP mapping: a name and a list of addresses, prefilled from a
 * single IP address. See also {@link EditIpMappingDialog}.
 */
public class DefineIpMappingForIpAddressDialog extends StandardDialog {

  /**
   * Logs address words that fail to parse when the list is built on Done.
   */
  private static final Logger LOGGER = LogManager.getLogger();

  private JTextField nameTextField;

  private JTextArea addressesTextArea;

  private JButton doneButton;

  private JButton cancelButton;

  /**
   * Drives the name field's formatter so only regex-accepted names are committed as the field's
   * value.
   */
  private RegexValidator nameValidator = new RegexValidator(IpMappingNameRegex.IP_MAPPING_NAME_REGEX);

  /**
   * Snapshot of all common names, taken once at construction; used for clash checks outside an
   * EditIpMappingDialog parent.
   */
  private List<String> existingNames = new ArrayList<>();

  /**
   * Selects both the clash rule in validateDialog and the title and button text.
   */
  private final boolean isAddDialog;

  /**
   * Lets an edit keep its own name without it counting as a clash.
   */
  private final String originalName;

  /**
   * Set only by Done; stays empty after cancel.
   */
  private String mappingName = "";

  /**
   * Filled only by Done; stays empty after cancel.
   */
  private List<MappingAddress> addressList = new ArrayList<>();

  private final ClientServices clientServices;

  public DefineIpMappingForIpAddressDialog(Frame parent, boolean isAdd, boolean modal,
      MappingAddress address, boolean enableNewAddresses, ClientServices clientServices) {
    // Delegates with an empty name, so the name starts blank and Done begins disabled.
    this(parent, isAdd, modal, "", address, enableNewAddresses, clientServices);
  }

  public DefineIpMappingForIpAddressDialog(Frame parent, boolean isAdd, boolean modal, String name,
      MappingAddress address, boolean enableNewAddresses, ClientServices clientServices) {
    // Title is left empty here and set below once the mode is known.
    super(parent, "", modal);

    this.isAddDialog = isAdd;
    this.originalName = name;
    this.clientServices = clientServices;
    // Needs clientServices, so it must follow that assignment.
    populateExistingNames();
    this.pack();
    this.setVisible(false);
    // Fixes the minimum size at the packed size so the layout cannot be shrunk below it.
    setMinimumSize(this.getSize());
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    // The name is set first so that the validation triggered by the address text below already
    // sees it.
    nameTextField.setText(name);
    // address must be non-null. Setting this text fires the document listener, so validateDialog
    // decides Done's state right away in add mode.
    addressesTextArea.setText(address.format());
    if (isAdd) {
      this.setTitle("Add IP Mapping");
      this.doneButton.setText("Add");
    } else {
      this.setTitle("Edit IP Mapping");
      this.doneButton.setText("Apply");
      // Edit mode starts with Done off even for valid input, so Apply needs at least one further
      // change that re-validates.
      this.doneButton.setEnabled(false);
    }
  }

  public String getMappingName() {
    return this.mappingName;
  }

  public List<MappingAddress> getAddressList() {
    return this.addressList;
  }


  @Override
  public JComponent createBannerPanel() {
    return null;
  }

  @Override
  public ButtonPanel createButtonPanel() {
    // Create the ActionListener for the OK Button
    ButtonPanel buttonPanel = new ButtonPanel();
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

    Action doneAction = new ActionBean()
        .setName("Done")
        .setActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // Stores the raw name text; it is trimmed only if Enter ran cleanupTextFields first.
            mappingName = nameTextField.getText();
            // Re-parses the address text rather than reusing validation results; addAll appends,
            // but dispose follows so this runs once per dialog.
            addressList.addAll(createAddressList());
            // The result is set before hiding so a caller resuming after a modal show sees it.
            setDialogResult(RESULT_AFFIRMED);
            setVisible(false);
            dispose();
          }
        });
    this.doneButton = new JButton(doneAction);
    this.doneButton.setEnabled(true);
    buttonPanel.add(this.doneButton);

    // Create the ActionListener for the Cancel Button
    Action cancelAction = new ActionBean()
        .setName("Cancel")
        .setActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            setVisible(false);
            setDialogResult(RESULT_CANCELLED);
            dispose();
          }
        });
    this.cancelButton = new JButton(cancelAction);
    buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
    // Binds cancelAction as the dialog's default cancel action, so dismissing the dialog that way
    // reports RESULT_CANCELLED.
    setDefaultCancelAction(cancelAction);

    return buttonPanel;
  }

  @Override
  public JComponent createContentPanel() {
    JPanel contentPanel = new JPanel();
    contentPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    GroupLayout layout = new GroupLayout(contentPanel);
    contentPanel.setLayout(layout);

    JLabel nameLabel = new JLabel("Name");
    JLabel ipAddressesLabel = new JLabel("IP Addresses");
    MultilineLabel explanationLabel = new MultilineLabel("Enter a space-separated list\ne.g., \"192.168.0.1 10.0.0.0/24\"");

    nameTextField = new JFormattedTextField(Formatters.getStringFormatter((Validator) nameValidator));
    nameTextField.setColumns(30);
    nameTextField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(final FocusEvent evt) {
        // Selection is deferred until the focus event has been processed, so focus handling does
        // not reset it.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            nameTextField.selectAll();
          }
        });
      }
    });
    nameTextField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent ke) {
        // Tab is consumed and focus moved by hand: forward to the address area, Shift+Tab back to
        // Cancel.
        if (ke.getKeyCode() == KeyEvent.VK_TAB) {
          ke.consume();
          if (!ke.isShiftDown()) {
            addressesTextArea.requestFocus();
          } else {
            cancelButton.requestFocus();
          }

        } else if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
          // Trimming first lets the document-driven validation settle before Done's enabled state
          // is checked.
          cleanupTextFields();

          if (doneButton.isEnabled()) {
            doneButton.doClick();
          }
        }
      }
    });
    // The value property changes only when the formatted field commits its text, so name checks
    // run on commit, not on each keystroke.
    nameTextField.addPropertyChangeListener("value", new PropertyChangeListener() {
      @Override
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
      public void focusGained(final FocusEvent evt) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            addressesTextArea.selectAll();
          }
        });
      }
    });
    addressesTextArea.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent ke) {
        // Consuming Tab stops the text area from inserting a tab character; forward focus goes to
        // Done when enabled, otherwise to Cancel.
        if (ke.getKeyCode() == KeyEvent.VK_TAB) {
          ke.consume();
          if (ke.isShiftDown()) {
            nameTextField.requestFocus();

          } else {
            if (doneButton.isEnabled()) {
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
    // Every insert, removal or attribute change re-validates, so Done tracks the address text as
    // it is typed.
    addressesTextArea.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void changedUpdate(DocumentEvent arg0) {
        validateDialog();
      }

      @Override
      public void insertUpdate(DocumentEvent arg0) {
        validateDialog();
      }

      @Override
      public void removeUpdate(DocumentEvent arg0) {
        validateDialog();
      }
    });

    JScrollPane addressesScrollPane = new JScrollPane(addressesTextArea);

    layout.setHorizontalGroup(
        layout.createSequentialGroup()
            .addGroup(
                layout.createParallelGroup()
                    .addComponent(nameLabel)
                    .addComponent(ipAddressesLabel)
            )
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(
                layout.createParallelGroup()
                    .addComponent(nameTextField)
                    .addComponent(addressesScrollPane)
                    .addComponent(explanationLabel)
            )
    );
    layout.setVerticalGroup(
        layout.createSequentialGroup()
            .addGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(nameLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                        GroupLayout.PREFERRED_SIZE)
                    .addComponent(nameTextField, GroupLayout.PREFERRED_SIZE,
                        GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            )
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(ipAddressesLabel, GroupLayout.PREFERRED_SIZE,
                        GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGroup(
                        layout.createSequentialGroup()
                            .addComponent(
                                addressesScrollPane,
                                GroupLayout.PREFERRED_SIZE,
                                GroupLayout.PREFERRED_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(explanationLabel, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
            )
    );

    return contentPanel;
  }

  /**
   * Computes name and address validity separately, colours each failing field red, and enables
   * Done only when both pass.
   */
  private void validateDialog() {
    boolean nameValid = true;
    boolean addressesValid = true;

    // Both fields are reset to black first so an earlier red marking clears once input becomes
    // valid.
    nameTextField.setForeground(Color.black);
    addressesTextArea.setForeground(Color.black);

    // no name, or the name is already in use without the same mapping (in the case of edits)
    String name = nameTextField.getText();
    // Checks use trimmed text, so "  lab  " clashes with an existing "lab".
    String usableName = name.trim();

    if (usableName.equals("")) {
      nameValid = false;

    } else if (this.isAddDialog) {
      // When opened from an EditIpMappingDialog, clashes are checked against that dialog's names
      // using the trimmed text. Otherwise the trimmed text is checked against the names loaded
      // at construction.
      if (getParent() instanceof EditIpMappingDialog) {
        // With an EditIpMappingDialog parent, that dialog's own name list is consulted instead of
        // existingNames.
        EditIpMappingDialog parent = (EditIpMappingDialog) getParent();
        if (parent.hasName(usableName)) {
          nameValid = false;
        }
      } else if (this.existingNames.contains(usableName)) {
        nameValid = false;
      }
    } else {
      // With original name "lab", keeping "lab" passes; renaming to an existing "office" fails.
      if (!this.originalName.equals(usableName)
            && this.existingNames.contains(usableName)) {
        nameValid = false;
      }
    }
    if (!nameValid) {
      nameTextField.setForeground(Color.red);
    }

    // addresses are empty or not parsable
    String input = addressesTextArea.getText().trim();
    if ("".equals(input)) {
      addressesValid = false;
    } else {
      boolean warn = false;
      String[] words = input.trim().split("\\s+");
      for (String word : words) {
        MappingAddress address = null;
        try {
          address = new MappingAddress(
              IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, word));
        } catch (ParseException e) {
          // The first unparsable word marks the whole area red and stops checking the remaining
          // words.
          addressesTextArea.setForeground(Color.red);
          addressesValid = false;
          break;
        }

        // If address is already in another mapping, warn
        if (address != null) {
          if (this.clientServices.getIpAddressProperties().hasMapping(address)) {
            // This address is already in a mapping
            warn = true;
          }
        }
      }
    }

    // Done is enabled only when both the name and the addresses pass.
    doneButton.setEnabled(nameValid && addressesValid);
  }

  /**
   * Strips surrounding whitespace from both fields. Changing the address text re-runs validation
   * through its document listener.
   */
  private void cleanupTextFields() {
    nameTextField.setText(nameTextField.getText().trim());
    addressesTextArea.setText(addressesTextArea.getText().trim());
  }


  private List<MappingAddress> createAddressList() {
    List<MappingAddress> list = new ArrayList<>();
    String[] addresses = addressesTextArea.getText().split("\\s+");
    for (String address : addresses) {
      String addressToAdd = address.trim();

      if (!addressToAdd.equals("")) {
        try {
          list.add(new MappingAddress(
              IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, addressToAdd)));
        } catch (ParseException pe) {
          DefineIpMappingForIpAddressDialog.LOGGER.error("Could not parse \"" + addressToAdd + "\".");
        }
      }
    }
    return list;
  }

  /**
   * Copies the names once; mappings added later are not seen by this dialog.
   */
  private void populateExistingNames() {
    IpAddressProperties properties = this.clientServices.getIpAddressProperties();
    for (String name : properties.getAllCommonNames()) {
      this.existingNames.add(name);
    }
  }
}
