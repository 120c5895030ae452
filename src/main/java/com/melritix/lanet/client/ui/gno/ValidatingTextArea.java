/*
 * A text area that keeps its whole text within a character pattern and parses it into a typed
 * value as it changes. Every document edit is tested against the regex and undone if the full text
 * no longer matches. Accepted edits, setText and setEnabled re-run the parser, colouring the text
 * red when parsing fails or yields null and black when it succeeds. Listeners are told only when
 * validity flips, not on every edit.
 */
package com.melritix.lanet.client.ui.gno;

import com.melritix.commons.util.StringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.ipsla.system.test.ParsedValue;
import com.melritix.lanet.client.ui.ipsla.system.test.ValidStateChangeListener;

import java.awt.Color;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTextArea;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

public class ValidatingTextArea<T> extends JTextArea implements ParsedValue<T> {
    // ----------------------------------------------------------------------------
    // Members
    // ----------------------------------------------------------------------------
    private final CopyOnWriteArrayList<ValidStateChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Matched with String.matches against the entire text, so it must describe the full content.
     * For example, "[0-9 ]*" allows any run of digits and spaces, while "[0-9]" would allow only a
     * single digit.
     */
    private final String validCharRegEx;
    private final StringParser<T> parser;
    /**
     * Null means the current text is invalid. The field is volatile so that other threads reading
     * getParsedValue see the latest result.
     */
    private volatile T value = null;


    public ValidatingTextArea(String validCharRegEx, StringParser<T> parser) {
        ValidationUtils.checkNull(validCharRegEx);
        ValidationUtils.checkNull(parser);

        this.validCharRegEx = validCharRegEx;
        this.parser = parser;

        // The listener runs after the document has already changed, so undoing the edit restores
        // the text to its state before the keystroke or paste.
        getDocument().addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent e) {
                if (getText().matches(ValidatingTextArea.this.validCharRegEx))
                    checkValidState();
                else
                    e.getEdit().undo();
            }
        });

        // Sets the starting value and colour from the initial empty text.
        checkValidState();
    }

    private void checkValidState() {
        if (isEnabled()) {
            // The old validity is captured before parsing so that listeners fire only on a change.
            // While the area is disabled, no parsing happens and the last value is kept.
            boolean validState = (value != null);
            try {
                // Text is trimmed before parsing. An exception and a null result are both treated
                // as invalid.
                value = parser.parse(getText().trim());
                if (value == null)
                    throw new IllegalArgumentException("value is null");
                setForeground(Color.BLACK);
            } catch (Exception ex) {
                value = null;
                setForeground(Color.RED);
            }
            boolean newValidState = (value != null);
            if (validState != newValidState)
                fireValidStateChangeEvent(newValidState);
        }
    }

    public boolean isValidValue() {
        // A disabled area counts as valid whatever its text.
        return !isEnabled() || value != null;
    }

    public T getParsedValue() {
        return value;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        checkValidState();
    }

    @Override
    public void setText(String t) {
        super.setText(t);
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

    public List<ValidStateChangeListener> getValidStateChangeListeners() {
        // Returns the live list itself, so changes made through it alter who is notified.
        return listeners;
    }

    private void fireValidStateChangeEvent(boolean isValid) {
        for (ValidStateChangeListener listener : listeners) {
            listener.stateChanged(isValid);
        }
    }
}
