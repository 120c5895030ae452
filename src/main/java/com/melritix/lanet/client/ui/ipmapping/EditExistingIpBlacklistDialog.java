/*
 * Edits one blacklist entry in a single text field prefilled with the entry's formatted address.
 * Each edit re-parses the text as an IPv4 or IPv6 range. The text is checked against the parent
 * EditIpBlacklistDialog so Done is enabled only for a parsable entry that is not already listed,
 * the entry being edited excepted. Done stores the raw text, which the caller reads with
 * getNewDefinitionString after the dialog closes. Pressing Enter in the field clicks Done through
 * an inner key listener.
 */
package com.melritix.lanet.client.ui.ipmapping;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog that allows users to change an existing IP blacklist entry.
 */
public class EditExistingIpBlacklistDialog extends StandardDialog {

  /**
   * Holds the address text; created in createContentPanel.
   */
  private JTextField newAddress;

  private JButton doneButton;

  private Action doneAction;

  @SuppressWarnings("unused")
  private JButton cancelButton;

  // the blacklist entry being edited
  private final MappingAddress initialDefinition;

  /**
   * Null until Done is pressed; stays null after cancel.
   */
  private String newDefinitionString;

  /**
   * Consulted by validateDialog for duplicate checks.
   */
  private EditIpBlacklistDialog parent;

  public EditExistingIpBlacklistDialog(EditIpBlacklistDialog parent, boolean modal,
      MappingAddress initialDefinition) {
    super(parent, "Edit IP Blacklist", modal);

    // Checked before init(), because building the panels formats initialDefinition and validation
    // reads parent.
    ValidationUtils.checkNull(initialDefinition);
    ValidationUtils.checkNull(parent);

    this.initialDefinition = initialDefinition;
    this.parent = parent;
    init();
  }

  /**
   * pack() builds the panels, and the dialog stays hidden until the caller shows it.
   */
  private void init() {
    this.pack();
    this.setVisible(false);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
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

    doneAction = new ActionBean()
        .setName("Done")
        .setActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // Stores the untrimmed text; the caller must parse it again.
            newDefinitionString = newAddress.getText();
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
    setDefaultCancelAction(cancelAction);

    return buttonPanel;
  }

  @Override
  public JComponent createContentPanel() {
    JPanel contentPanel = new JPanel();
    contentPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    GroupLayout layout = new GroupLayout(contentPanel);
    contentPanel.setLayout(layout);

    JLabel nameLabel = new JLabel("IP Address");

    newAddress = new JTextField();
    newAddress.setColumns(25);
    // Gives Enter in the field the effect of clicking Done.
    newAddress.addKeyListener(new TraversableKeyListener(this));
    newAddress.getDocument().addDocumentListener(new DocumentListener() {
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



    if (this.initialDefinition != null) {
      // setText fires the document listener, so validation runs on the prefilled entry, which
      // passes because it equals initialDefinition.
      newAddress.setText(initialDefinition.format());
    }

    layout.setHorizontalGroup(
        layout.createSequentialGroup()
            .addComponent(nameLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(newAddress)
    );
    layout.setVerticalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(nameLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE)
            .addComponent(newAddress)
    );

    return contentPanel;

  }

  public String getNewDefinitionString() {
    return this.newDefinitionString;
  }


  /**
   * Resets the colour, then disables Done for empty, unparsable or duplicate text; only the last
   * two turn the text red.
   */
  private void validateDialog() {
    boolean enable = true;

    newAddress.setForeground(Color.black);

    String name = newAddress.getText();
    String useableName = name.trim();

    try {
      if ("".equals(useableName)) {
        // no entry
        enable = false;
      } else {
        IpAddressRange parse = IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, useableName);
        MappingAddress address = new MappingAddress(parse);

        // Do not allow duplicates, unless it is the entry being edited.
        if (!this.initialDefinition.equals(address) && this.parent.addressInBlackList(address)) {
          newAddress.setForeground(Color.red);
          enable = false;
        }
      }

    } catch (ParseException e) {
      // unparsable entry
      newAddress.setForeground(Color.red);
      enable = false;
    }
    doneButton.setEnabled(enable);
  }

  private void cleanupTextFields() {
    newAddress.setText(newAddress.getText().trim());
  }

  /**
   * Key listener that clicks the Done button when Enter is pressed.
   */
  private class TraversableKeyListener implements KeyListener {

    @SuppressWarnings("unused")
    private EditExistingIpBlacklistDialog parent;

    public TraversableKeyListener(EditExistingIpBlacklistDialog parent) {
      this.parent = parent;
    }

    @Override
    public void keyPressed(KeyEvent e) {
      // Only Enter is handled; other keys are not consumed and reach the text field as usual.
      switch (e.getKeyCode()) {

        case KeyEvent.VK_ENTER:
          doneButton.doClick();
          return;
      }
    }

    @Override
    public void keyReleased(KeyEvent e) {
      // do nothing
    }

    @Override
    public void keyTyped(KeyEvent e) {
      // do nothing
    }

  }
}
