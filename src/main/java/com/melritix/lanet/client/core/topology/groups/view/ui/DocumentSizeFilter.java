package com.melritix.lanet.client.core.topology.groups.view.ui;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Keeps a document at or below a maximum number of characters. An insert or replace that would
 * go past it is refused with a beep and leaves the text unchanged.
 */
public class DocumentSizeFilter extends DocumentFilter {

    private final int maxCharacters;

    public DocumentSizeFilter(int maxCharacters) {
        this.maxCharacters = maxCharacters;
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
        if (string == null) {
            return;
        }
        if (fb.getDocument().getLength() + string.length() <= maxCharacters) {
            super.insertString(fb, offset, string, attr);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        final int added = text == null ? 0 : text.length();
        if (fb.getDocument().getLength() - length + added <= maxCharacters) {
            super.replace(fb, offset, length, text, attrs);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
