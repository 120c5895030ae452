package com.melritix.commons.ui.swing;

import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field that only takes the digits 0-9, so its text is empty or a non-negative integer.
 * Typed or pasted text holding anything else is refused as a whole, with a beep.
 */
public class PositiveIntegerTextField extends JTextField {

    public PositiveIntegerTextField() {
        ((AbstractDocument) getDocument()).setDocumentFilter(new DigitsFilter());
    }

    private static final class DigitsFilter extends DocumentFilter {

        @Override
        public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
            if (isDigits(text)) {
                super.insertString(fb, offset, text, attr);
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            if (isDigits(text)) {
                super.replace(fb, offset, length, text, attrs);
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }

        private static boolean isDigits(String text) {
            // null is a pure removal, as in setText(null) or a replace with nothing.
            if (text == null) {
                return true;
            }
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
            return true;
        }
    }
}
