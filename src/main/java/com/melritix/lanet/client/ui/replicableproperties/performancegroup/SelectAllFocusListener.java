/*
 * Selects all text of one text field each time it gains focus. The selection is deferred with
 * invokeLater so it runs after the focus change has been fully processed.
 */
package com.melritix.lanet.client.ui.replicableproperties.performancegroup;

import com.melritix.commons.util.ValidationUtils;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class SelectAllFocusListener implements FocusListener {

	private JTextField textField;

	public SelectAllFocusListener(JTextField textField) {
		ValidationUtils.checkNull(textField);
		this.textField = textField;
	}

	@Override
	public void focusGained(final FocusEvent e) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				textField.selectAll();
			}
		});
	}

	@Override
	public void focusLost(FocusEvent e) {
	}

}
