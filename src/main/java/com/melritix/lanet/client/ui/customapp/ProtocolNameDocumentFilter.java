package com.melritix.lanet.client.ui.customapp;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Keeps a custom application's name to the characters a protocol name may hold on the device:
 * letters, digits, '_' and '-'. Other typed or pasted characters are dropped.
 */
public class ProtocolNameDocumentFilter extends DocumentFilter {

    @Override
    public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
        super.insertString(fb, offset, filter(text), attr);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
            throws BadLocationException {
        super.replace(fb, offset, length, filter(text), attrs);
    }

    static String filter(String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder allowed = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                allowed.append(c);
            }
        }
        return allowed.toString();
    }
}
