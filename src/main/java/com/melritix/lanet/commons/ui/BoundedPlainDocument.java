package com.melritix.lanet.commons.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * This document class enforces the maximum number of characters set at
 * construction time. Inserted text that would exceed the limit is truncated
 * to fit.
 */
public class BoundedPlainDocument extends PlainDocument {
	private final int maxChars;

	public BoundedPlainDocument(int maxChars) {
		super();
		this.maxChars = maxChars;
	}

	@Override
	public void insertString(int offs, String text, AttributeSet attributes)
			throws BadLocationException {
		if (text == null) {
			return;
		}
		// With maxChars 10, 8 chars present and "abcd" inserted, excess is 2 and only "ab" is
		// inserted at offs.
		int excess = super.getLength() + text.length() - maxChars;
		if (excess > 0) {
			text = text.substring(0, text.length() - excess);
		}
		// Once the document is full, the whole text is cut and nothing is inserted.
		if (text.length() > 0) {
			super.insertString(offs, text, attributes);
		}
	}

}
