/*
 * A panel that holds a pair of text fields for the low and high ends of a range, laid out on one
 * row with their labels. Each edit to either field is first filtered by a regular expression and
 * then re-validated. Validation joins the two texts with a dash and hands the result to the
 * parser. The outcome is held in value and shown as a red outline on both fields. Listeners hear
 * only when validity flips. Disabling the panel clears the red outlines and makes the panel count
 * as valid.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.lang.ValueRange;
import com.melritix.commons.util.StringParser;
import com.melritix.commons.util.ValidationUtils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

public class ValidatingValueRangePanel<T extends ValueRange> extends JPanel implements ParsedValue<T> {

  /**
   * Copy-on-write lets listeners be added or removed while a notification loop is running.
   */
  private final CopyOnWriteArrayList<ValidStateChangeListener> listeners = new CopyOnWriteArrayList<ValidStateChangeListener>();

  private final JLabel minFieldLabel;
  private final JTextField minTextField = new JTextField();
  private final JLabel maxFieldLabel;
  private final JTextField maxTextField = new JTextField();
  private final Border defaultBorder;
  private final String validCharRegEx;
  private final StringParser<T> parser;
  /**
   * This field holds the last successful parse result, or null while the input is invalid. It is
   * also the only record of the previous validity.
   */
  private volatile T value = null;


  /**
   * columnWidth sets the preferred width of both fields, in columns.
   */
  public ValidatingValueRangePanel(String validCharRegEx,
                                   StringParser<T> parser,
                                   int columnWidth,
                                   String minTextFieldLabel,
                                   String maxTextFieldLabel) {

    ValidationUtils.checkNull(validCharRegEx);
    ValidationUtils.checkNull(parser);

    this.validCharRegEx = validCharRegEx;
    this.parser = parser;
    // The border is captured before any error border is set, so it can be restored later.
    defaultBorder = minTextField.getBorder();

    minTextField.setColumns(columnWidth);
    maxTextField.setColumns(columnWidth);

    minFieldLabel = new JLabel(minTextFieldLabel);
    maxFieldLabel = new JLabel(maxTextFieldLabel);

    setLayout(new GridBagLayout());

    GridBagConstraints minPortLabelConstraints = new GridBagConstraints(
        0,
        0,
        1, 1, 0.0d, 0.0d,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0),
        0, 0);
    add(minFieldLabel, minPortLabelConstraints);

    GridBagConstraints minPortTextFieldConstraints = new GridBagConstraints(
        1,
        0,
        1, 1, 0.0d, 0.0d,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE,
        new Insets(0, 4, 0, 0),
        0, 0);
    add(minTextField, minPortTextFieldConstraints);

    GridBagConstraints maxPortLabelConstraints = new GridBagConstraints(
        2,
        0,
        1, 1, 0.0d, 0.0d,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE,
        new Insets(0, 16, 0, 0),
        0, 0);
    add(maxFieldLabel, maxPortLabelConstraints);

    // Only this last column has horizontal weight, so any extra width goes to it. Because the fill
    // is NONE and the anchor is WEST, the four components stay packed at the left.
    GridBagConstraints maxPortTextFieldConstraints = new GridBagConstraints(
        3,
        0,
        1, 1, 1.0d, 0.0d,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE,
        new Insets(0, 4, 0, 0),
        0, 0);
    add(maxTextField, maxPortTextFieldConstraints);

    // The regex is matched against the whole text of this field after the edit. If it doesn't
    // match, the edit is undone on the spot, so the field never keeps text outside the allowed
    // set.
    minTextField.getDocument().addUndoableEditListener(new UndoableEditListener() {
      @Override
      public void undoableEditHappened(UndoableEditEvent e) {
        if (minTextField.getText().matches(validCharRegEx)) {
          checkValidState();
        } else {
          e.getEdit().undo();
        }
      }
    });

    maxTextField.getDocument().addUndoableEditListener(new UndoableEditListener() {
      @Override
      public void undoableEditHappened(UndoableEditEvent e) {
        if (maxTextField.getText().matches(validCharRegEx)) {
          checkValidState();
        } else {
          e.getEdit().undo();
        }
      }
    });

    // Runs once at construction so that the outline and value reflect the initial empty fields,
    // which the parser sees as the text "-".
    checkValidState();
  }


  private void checkValidState() {
    if (isEnabled()) {
      // The prior validity is remembered so listeners are notified only on a transition, not on
      // every keystroke.
      boolean validState = value != null;

      try {
        // The dash is always added and the texts are not trimmed. For example, "10" and "20"
        // become "10-20", while an empty max gives "10-", which the parser must handle.
        value = parser.parse(minTextField.getText() + "-" + maxTextField.getText());

        // A parser that returns null is treated as a failure, so value stays null exactly when the
        // input is invalid.
        if (value == null) {
          throw new IllegalArgumentException("value is null");
        }

        minTextField.setBorder(defaultBorder);
        maxTextField.setBorder(defaultBorder);

      } catch (Exception ex) {
        value = null;
        Border errorBorder = BorderFactory.createLineBorder(Color.red);
        minTextField.setBorder(errorBorder);
        maxTextField.setBorder(errorBorder);
      }

      boolean newValidState = value != null;
      if (validState != newValidState) {
        fireValidStateChangeEvent(newValidState);

      }

    } else {
      // While the panel is disabled, value is left as it was, so getParsedValue may return a stale
      // result.
      minTextField.setBorder(defaultBorder);
      maxTextField.setBorder(defaultBorder);
    }
  }

  @Override
  public boolean isValidValue() {
    // A disabled panel always reports valid, whatever its text.
    return !isEnabled() || value != null;
  }

  @Override
  public T getParsedValue() {
    return value;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    minFieldLabel.setEnabled(enabled);
    minTextField.setEnabled(enabled);
    maxFieldLabel.setEnabled(enabled);
    maxTextField.setEnabled(enabled);
    // The check runs after the children are updated, so isEnabled already reflects the new state.
    checkValidState();
  }

  /**
   * Edits made through the returned field still pass through its document listener, so they are
   * filtered and re-checked.
   */
  public JTextField getMinTextField() {
    return minTextField;
  }

  public JTextField getMaxTextField() {
    return maxTextField;
  }

  public void addValidStateChangeListener(ValidStateChangeListener listener) {
    ValidationUtils.checkNull(listener);
    listeners.add(listener);
  }

  public boolean removeValidStateChangeListener(ValidStateChangeListener listener) {
    ValidationUtils.checkNull(listener);
    return listeners.remove(listener);
  }

  /**
   * This returns the live list, so changes made through it alter who gets notified.
   */
  public List<ValidStateChangeListener> getValidStateChangeListeners() {
    return listeners;
  }

  private void fireValidStateChangeEvent(boolean isValid) {
    // The loop walks a snapshot of the list, so a listener may remove itself during the callback.
    for (ValidStateChangeListener listener : listeners) {
      listener.stateChanged(isValid);
    }
  }

}
