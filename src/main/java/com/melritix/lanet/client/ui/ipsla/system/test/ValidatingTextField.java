package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.util.StringParser;
import com.melritix.commons.util.ValidationUtils;

import java.awt.Color;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link JTextField} used in order to ensure that valid values are entered
 * into a field and a valid value can be parsed from a user-entered {@link String}.
 * Since, the field will only allow text matching a specific regular expression to be entered,
 * you must also supply a specific {@link StringParser} that attempts to parse a value from the string.
 * <p>
 * You can also specify the type of feedback to be presented to the user, so they know whether they are
 * entering a valid value. This feedback can either be to add a red outline around the box or change the
 * color of the text to red.
 *
 *
 * @param <T> The type of value provided after it has been parsed.
 */
@NotThreadSafe
public class ValidatingTextField<T> extends JTextField implements ParsedValue<T> {

  /**
   * Copy-on-write lets a listener add or remove listeners while being notified without breaking
   * the loop.
   */
  private final CopyOnWriteArrayList<ValidStateChangeListener> listeners = new CopyOnWriteArrayList<ValidStateChangeListener>();

  private final Border defaultBorder;
  private final String validCharRegEx;
  private final StringParser<T> parser;
  private final ValidatingTextField.FeedbackType feedbackType;
  private volatile T value = null;


  public ValidatingTextField(String validCharRegEx,
                             StringParser<T> parser,
                             ValidatingTextField.FeedbackType feedbackType) {
    // Captured before any feedback changes the border, so the normal look can be restored after an
    // error outline.
    defaultBorder = getBorder();

    ValidationUtils.checkNull(validCharRegEx);
    ValidationUtils.checkNull(parser);
    ValidationUtils.checkNull(feedbackType);

    this.validCharRegEx = validCharRegEx;
    this.parser = parser;
    this.feedbackType = feedbackType;

    // Each edit is checked against the whole resulting text, and a non-matching edit is undone at
    // once. The regex must therefore match every partial entry, and the empty string if the user
    // may clear the field.
    getDocument().addUndoableEditListener(new UndoableEditListener() {
      @Override
      public void undoableEditHappened(UndoableEditEvent e) {
        if (getText().matches(validCharRegEx)) {
          checkValidState();
        } else {
          e.getEdit().undo();
        }
      }
    });

    // Gives the initial text its feedback and parsed value before any edit happens.
    checkValidState();
  }


  private void checkValidState() {
    if (isEnabled()) {
      // Validity before this check. Listeners fire only on a change between valid and invalid, not
      // on every edit.
      boolean validState = value != null;

      try {
        // Trimmed, so surrounding spaces don't fail parsing.
        value = parser.parse(getText().trim());
        // A null result counts as a failure, so a non-null value always means valid.
        if (value == null) {
          throw new IllegalArgumentException("value is null");
        }

        switch (feedbackType) {
          case BOX_OUTLINE: {
            setBorder(defaultBorder);
            break;
          }
          case TEXT_COLOR: {
            setForeground(Color.BLACK);
            break;
          }
          default: {
            throw new IllegalArgumentException(feedbackType + " is not a currently supported value");
          }
        }

      } catch (Exception ex) {
        // Cleared so getParsedValue never returns a stale value while the text is invalid.
        value = null;

        switch (feedbackType) {
          case BOX_OUTLINE: {
            Border errorBorder = BorderFactory.createLineBorder(Color.red);
            setBorder(errorBorder);
            break;
          }
          case TEXT_COLOR: {
            setForeground(Color.RED);
            break;
          }
          default: {
            throw new IllegalArgumentException(feedbackType + " is not a currently supported value");
          }
        }
      }

      boolean newValidState = value != null;
      if (validState != newValidState) {
        fireValidStateChangeEvent(newValidState);

      }

    } else {
      switch (feedbackType) {
        case BOX_OUTLINE: {
          setBorder(defaultBorder);
          break;
        }
        case TEXT_COLOR: {
          setForeground(Color.BLACK);
          break;
        }
        default: {
          throw new IllegalArgumentException(feedbackType + " is not a currently supported value");
        }
      }
    }
  }

  @Override
  public boolean isValidValue() {
    // A disabled field always reports valid, whatever its text.
    return !isEnabled() || value != null;
  }

  @Override
  public T getParsedValue() {
    return value;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Re-evaluates so enabling shows feedback for the current text and disabling restores the
    // normal look.
    checkValidState();
  }

  @Override
  public void setText(String t) {
    super.setText(t);
    // A repeated check fires no extra event, because events fire only when validity changes.
    checkValidState();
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
   * Returns the backing list, not a copy. Changes made through it change who is notified.
   */
  public List<ValidStateChangeListener> getValidStateChangeListeners() {
    return listeners;
  }

  private void fireValidStateChangeEvent(boolean isValid) {
    for (ValidStateChangeListener listener : listeners) {
      listener.stateChanged(isValid);
    }
  }


  public enum FeedbackType {

    BOX_OUTLINE,
    TEXT_COLOR

  }

}
