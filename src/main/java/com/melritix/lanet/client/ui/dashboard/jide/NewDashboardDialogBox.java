/*
 * Builds a small form panel with a caption, one text field and OK/Cancel buttons; callers attach
 * the button behaviour through actions and then read the typed text back.
 */
package com.melritix.lanet.client.ui.dashboard.jide;

import com.melritix.commons.util.ValidationUtils;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class NewDashboardDialogBox extends JPanel {
  private static final long serialVersionUID = 1L;

  private JTextField        textField;
  private JButton           btnOkButton;
  private JButton           btnCancelButton;

  /**
   * Create the panel.
   */
  public NewDashboardDialogBox(String label) {
    // One growing column and four rows; the third row is a fixed 5px spacer between the text field
    // and the buttons.
    setLayout(new MigLayout("", "[grow]", "[][][5px][]"));

    JLabel lblNewLabel = new JLabel(label);
    add(lblNewLabel, "cell 0 0");

    textField = new JTextField();
    add(textField, "cell 0 1,growx");
    textField.setColumns(10);

    btnOkButton = new JButton("OK");
    // With split 2, OK and the Cancel button added next share cell 0 3, and the pair is pushed to
    // the right.
    add(btnOkButton, "split 2,cell 0 3,alignx right");

    btnCancelButton = new JButton("Cancel");
    add(btnCancelButton, "cell 0 3");
  }

  /**
   * Installing the action makes it the button's click handler and lets it configure the button's
   * properties.
   */
  public void setOKAction(Action action) {
    ValidationUtils.checkNull(action);

    btnOkButton.setAction(action);
  }

  public void setCancelAction(Action action) {
    ValidationUtils.checkNull(action);

    btnCancelButton.setAction(action);
  }

  /**
   * Returns the text exactly as typed, untrimmed; it is empty when nothing was entered.
   */
  public String getValue() {
    return textField.getText();
  }

  public JTextField getTextField() {
    return textField;
  }

}
