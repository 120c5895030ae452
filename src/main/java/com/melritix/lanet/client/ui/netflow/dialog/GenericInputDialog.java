/*
 * Shows a modal prompt with one text field and hands back what the user typed once the dialog
 * closes. Each constructor sets the modality and then runs init. init wires the buttons, limits
 * the input length, sizes and centres the window, and finally shows it. Because the dialog is
 * modal, the constructor itself blocks until the user dismisses it. Callers then read
 * getInputText, which holds text only when OK closed the dialog and is null otherwise.
 */
package com.melritix.lanet.client.ui.netflow.dialog;

import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

public class GenericInputDialog extends JDialog {

  /**
   * Set only by the OK handler. Cancel, Escape and the window close button all dispose without
   * touching it, so it stays null in those cases.
   */
  private String inputText = null;

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JPanel buttonPanel;

  private JButton cancelButton;

  private JTextField inputTextField;

  private JButton okButton;

  private JTextArea promptTextArea;

  // End of variables declaration//GEN-END:variables

  /**
   * Creates new form GenericInputDialog
   */
  public GenericInputDialog(Dialog parent, String title, String promptText, int desiredWidth, int maxCharEntry, String defaultText) {
    super(parent, title, true);
    init(promptText, desiredWidth, maxCharEntry, defaultText);
  }

  public GenericInputDialog(Window parent, String title, String promptText, int desiredWidth, int maxCharEntry, String defaultText) {
    super(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
    init(promptText, desiredWidth, maxCharEntry, defaultText);
  }

  public GenericInputDialog(Frame parent, String title, String promptText, int desiredWidth, int maxCharEntry, String defaultText) {
    super(parent, title, true);
    init(promptText, desiredWidth, maxCharEntry, defaultText);
  }

  /**
   * Builds the form, installs listeners and key bindings, sizes the dialog, and calls setVisible
   * last. On a modal dialog that call does not return until the dialog is hidden, so anything
   * placed after it would run only after the user is done.
   */
  private void init(String promptText, int desiredWidth, final int maxCharEntry, String defaultText) {
    initComponents();

    // Enter anywhere in the dialog activates OK, and it does nothing while OK is disabled.
    getRootPane().setDefaultButton(okButton);

    // Bound at root-pane level with WHEN_IN_FOCUSED_WINDOW, so Escape closes the dialog whichever
    // child has focus. Like Cancel, it leaves the result null.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "DISPOSE");
    final ActionMap actionMap = getRootPane().getActionMap();
    actionMap.put("DISPOSE", new AbstractAction() {

      private static final long serialVersionUID = -2240610550961856221L;

      @Override
      public void actionPerformed(ActionEvent e) {
        GenericInputDialog.this.dispose();
      }
    });

    inputTextField.requestFocusInWindow();

    // Runs after each edit to the field's document, including the setText of the default text
    // further down.
    inputTextField.getDocument().addUndoableEditListener(new UndoableEditListener() {

      @Override
      public void undoableEditHappened(UndoableEditEvent e) {
        // An edit that pushes the text past maxCharEntry is undone as a whole. With a limit of 30
        // and 28 characters present, pasting 5 more discards all 5 rather than keeping 2.
        if (inputTextField.getText().length() > maxCharEntry) {
          e.getEdit().undo();
        }
        // OK stays disabled while the text is empty or whitespace only, so "   " cannot be
        // submitted.
        okButton.setEnabled(inputTextField.getText().trim().length() > 0);
      }

    });
    okButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        // The untrimmed text is returned; trimming is used only for the enable check.
        inputText = inputTextField.getText();
        GenericInputDialog.this.dispose();
      }
    });
    cancelButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        GenericInputDialog.this.dispose();
      }
    });

    setResizable(false);

    promptTextArea.setText(promptText);
    // pack and validate lay the components out so getPreferredSize reports a height that fits
    // them; the width is then replaced by the caller's desiredWidth.
    pack();
    validate();
    setSize(new Dimension(desiredWidth, getPreferredSize().height));

    // Inserted after the edit listener exists, so the default text passes the same maxCharEntry
    // check as typed text.
    inputTextField.setText(defaultText);
    // The initial OK state comes from the text actually kept.
    okButton.setEnabled(inputTextField.getText().trim().length() > 0);

    SdfUiUtils.setupAutoTextSelection(inputTextField);

    SDFGUIHelper.centerWindowOnParent(this);

    setVisible(true);
  }

  /**
   * Meaningful only after the constructor returns. Null means the user cancelled, pressed Escape
   * or closed the window.
   */
  public String getInputText() {
    return inputText;
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  // <editor-fold defaultstate="collapsed" desc="Generated Code">  //GEN-BEGIN:initComponents
  private void initComponents() {

    promptTextArea = new JTextArea();
    inputTextField = new JTextField();
    buttonPanel = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setResizable(false);
    getContentPane().setLayout(new GridBagLayout());

    // Background and font are copied from a plain panel so the read-only, word-wrapping text area
    // looks like a label; init replaces the placeholder text.
    promptTextArea.setBackground(buttonPanel.getBackground());
    promptTextArea.setColumns(20);
    promptTextArea.setEditable(false);
    promptTextArea.setFont(buttonPanel.getFont());
    promptTextArea.setLineWrap(true);
    promptTextArea.setRows(1);
    promptTextArea.setText("Some text prompt:");
    promptTextArea.setWrapStyleWord(true);
    promptTextArea.setAlignmentY(0.0F);
    promptTextArea.setAutoscrolls(false);
    promptTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
    promptTextArea.setMargin(new java.awt.Insets(0, 0, 0, 0));
    // Three rows in one column: prompt, input field, buttons. The first two stretch horizontally
    // and the buttons sit at the right.
    GridBagConstraints gridBagConstraints;
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(8, 8, 8, 8);
    getContentPane().add(promptTextArea, gridBagConstraints);

    inputTextField.setFocusCycleRoot(true);
    inputTextField.setPreferredSize(null);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 8);
    getContentPane().add(inputTextField, gridBagConstraints);

    // One row of two equal cells with a 4 pixel gap, so OK and Cancel get the same width.
    buttonPanel.setLayout(new GridLayout(1, 2, 4, 0));

    okButton.setText("OK");
    buttonPanel.add(okButton);

    cancelButton.setText("Cancel");
    buttonPanel.add(cancelButton);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new java.awt.Insets(8, 8, 8, 8);
    getContentPane().add(buttonPanel, gridBagConstraints);

    pack();
  }// </editor-fold>//GEN-END:initComponents

  /**
   * @param args the command line arguments
   */
  public static void main(String args[]) {
    java.awt.EventQueue.invokeLater(new Runnable() {

      @Override
      public void run() {
        // The constructor blocks until the modal dialog is closed, so exit runs only after the
        // user dismisses it.
        new GenericInputDialog(new JDialog(), "Title", "Some prompt text:", 230, 30, "");
        System.exit(0);
      }
    });
  }
}
