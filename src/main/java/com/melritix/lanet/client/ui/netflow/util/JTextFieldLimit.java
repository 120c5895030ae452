package com.melritix.lanet.client.ui.netflow.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field document that refuses an insert which would make the text longer than the limit.
 * The insert is dropped whole, not cut short.
 */
public class JTextFieldLimit extends PlainDocument {

    private static final long serialVersionUID = 1L;

    private final int limit;

    public JTextFieldLimit(int limit) {
        super();
        this.limit = limit;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        // A null insert is ignored.
        if (str == null) {
            return;
        }
        if ((getLength() + str.length()) <= limit) {
            super.insertString(offset, str, attr);
        }
    }
}
