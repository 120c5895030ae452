/*
 * Asks the user for a name under which to save a report, through a modal dialog whose OK button is
 * enabled only while the typed name passes the checks in the key listener. Subclasses supply the
 * save step, and the constructor only labels the action. The dialog, its input panel and the OK
 * and Cancel actions all share one text field. Cancel, Escape and closing the window empty that
 * field, so the caller gets an empty string back for any way of leaving other than OK.
 */
package com.melritix.lanet.client.ui.reporting;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.action.ReportAction;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

@SuppressWarnings("serial")
public abstract class SaveReportAction extends ReportAction {
  public SaveReportAction(ClientServices services, ReportFrame reportFrame) {
    super(services, reportFrame);

    putValue(Action.NAME, ReportViewConstants.SAVE_ACTION);
  }

  /**
   * Shows a modal dialog and returns the trimmed text of the input panel once the dialog closes.
   * Cancel, Escape and the close button clear the text field before closing.
   */
  public String showInputDialog() {
    // The report frame is cast to JFrame so that it can own the dialog.
    final JDialog dialog = new JDialog((JFrame) getReportFrame(), "Save Report As");
    dialog.setSize(new Dimension(250, 120));
    dialog.setModal(true);

    final ReportInputPanel inputPanel = new ReportInputPanel();
    dialog.add(inputPanel);

    final Action okAction = new AbstractAction("OK") {
      @Override
      public void actionPerformed(ActionEvent e) {
        dialog.dispose();
      }
    };
    inputPanel.setOKAction(okAction);
    // OK starts disabled, so an empty name cannot be accepted before any key has been typed.
    okAction.setEnabled(false);

    final Action cancelAction = new AbstractAction("Cancel") {

      @Override
      public void actionPerformed(ActionEvent e) {
        inputPanel.getTextField().setText("");
        dialog.dispose();
      }
    };
    inputPanel.setCancelAction(cancelAction);

    // Caps the name at 25 characters; JTextFieldLimit shows how a longer paste is handled.
    inputPanel.getTextField().setDocument(new JTextFieldLimit(25));// limit the text input.

    inputPanel.getTextField().addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.VK_ENTER) {
          if (okAction.isEnabled()) {
            // Enter closes the dialog through OK only when the current name has passed the checks;
            // otherwise the key does nothing.
            okAction.actionPerformed(null);
          }
        } else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
          cancelAction.actionPerformed(null);
        } else {
          // Every other key re-checks the trimmed text. A name that matches an existing custom
          // report, is empty, has illegal characters, is too long or is all spaces leaves OK
          // disabled.
          String text = inputPanel.getTextField().getText();
          text = text.trim();
          boolean hasReportWithName = getServices().getReportManager().hasCustomReport(text);
          okAction.setEnabled(true);
          if (hasReportWithName || text == null || text.isEmpty()
              || ReportUtils2.hasIllegalChars(text) || text.length() > 30 || isAllSpaces(text)) {
            okAction.setEnabled(false);
          } else {
            okAction.setEnabled(true);
          }
        }
      }
    });

    dialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // Closing the window goes through Cancel, so the text is cleared and showInputDialog
        // returns an empty string.
        cancelAction.actionPerformed(null);
      }
    });

    UiUtils.centerWindow(dialog);
    // Blocks here until one of the actions disposes the modal dialog, so the next line reads the
    // final text.
    dialog.setVisible(true);
    return inputPanel.getValue().trim();
  }

  /**
   * Returns true for an empty string too, and only the plain space character counts, not tabs or
   * other whitespace.
   */
  private boolean isAllSpaces(String text) {
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) != ' ') {
        return false;
      }
    }
    return true;
  }
  /**
   * A document that refuses any insert that would push the total length past limit. The whole
   * insert is dropped rather than cut short: with 20 characters present, a 6-character paste adds
   * nothing, while a 5-character one fits exactly.
   */
  private class JTextFieldLimit extends PlainDocument {
    private int limit;

    JTextFieldLimit(int limit) {
      this.limit = limit;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
      if (str == null) {
        return;
      }

      if ((getLength() + str.length()) <= limit) {
        super.insertString(offset, str, attr);
      }
    }
  }
}
