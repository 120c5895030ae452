/*
 * Shows a modal color chooser and remembers the color the user commits. The chooser's selection
 * listener copies every change into tempColor. OK moves tempColor into newColor, while Cancel and
 * the window-close path leave newColor at the original color. Call showMe and then getColor: the
 * modal dialog makes showMe block until the dialog is hidden, so getColor then returns the
 * decision.
 */
package com.melritix.lanet.client.ui.dialogs;

import com.melritix.lanet.client.ui.util.SDFGUIHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProtocolColorChooser {
	private Color originalColor;
	/**
	 * Latest selection in the chooser, updated live, but committed only by OK.
	 */
	private Color tempColor;
	/**
	 * Value returned by getColor; it stays null until showMe has run.
	 */
	private Color newColor;

	private JDialog dialog;
	private JColorChooser chooser;

	public ProtocolColorChooser(Color oldColor, Component comp) {
		this.originalColor = oldColor;
		this.tempColor = oldColor;
		chooser = new JColorChooser(originalColor);
		chooser.getSelectionModel().addChangeListener(new ColorSelectionChangeListener());

		// The selected color is only taken over when the user clicks OK
		dialog = JColorChooser.createDialog(comp, "Choose New Color", true, chooser, new OkActionListener(),
				new CancelActionListener());

		// Closing the window through its frame does not assign newColor, so the original color set
		// in showMe stands.
		dialog.addWindowListener(new DialogCloseListener());
	}

	public void showMe() {
		// Reset before showing, so a window close after a previous OK still yields the original
		// color.
		newColor = originalColor;
		SDFGUIHelper.centerWindowOnParent(dialog);
		dialog.setVisible(true);
	}

	public Color getColor() {
		return newColor;
	}

	class OkActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// tempColor starts as the original color and is updated by
			// ColorSelectionChangeListener, so it holds the latest selection made in the chooser.
			newColor = tempColor;
			dialog.setVisible(false);
			dialog.dispose();
		}
	}

	class CancelActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			newColor = originalColor;
			dialog.setVisible(false);
			dialog.dispose();
		}
	}

	class DialogCloseListener extends WindowAdapter {
		public void windowClosing(WindowEvent evt) {
			dialog.setVisible(false);
			dialog.dispose();
		}
	}

	class ColorSelectionChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent evt) {
			ColorSelectionModel model = (ColorSelectionModel) evt.getSource();
			tempColor = model.getSelectedColor();
		}
	}
}
