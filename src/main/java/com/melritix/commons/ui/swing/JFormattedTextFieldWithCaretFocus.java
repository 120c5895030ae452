package com.melritix.commons.ui.swing;

import java.awt.event.FocusEvent;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

/**
 * A formatted text field that keeps the caret where it was when it gains focus.
 * <p>
 * On focus gain a JFormattedTextField writes its value back into its text, which moves the caret,
 * so a click into the field would not leave the caret where the user clicked. The position is
 * noted before that and put back afterwards, bounded by the new text length.
 * </p>
 */
public class JFormattedTextFieldWithCaretFocus extends JFormattedTextField {

    public JFormattedTextFieldWithCaretFocus(AbstractFormatter formatter) {
        super(formatter);
    }

    @Override
    protected void processFocusEvent(FocusEvent e) {
        final int caretPosition = getCaretPosition();
        super.processFocusEvent(e);
        if (e.getID() == FocusEvent.FOCUS_GAINED) {
            // The text is reset later on the event queue, so the caret is restored after it.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setCaretPosition(Math.min(caretPosition, getDocument().getLength()));
                }
            });
        }
    }
}
