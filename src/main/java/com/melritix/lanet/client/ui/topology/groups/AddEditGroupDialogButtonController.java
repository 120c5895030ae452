/*
 * Places two or three caller-supplied buttons in a JIDE ButtonPanel with a 6-pixel empty border.
 * It also lets callers toggle their enabled state and fire the first button from code. The panel
 * is filled once, in the constructor, so buttons cannot be added later.
 */
package com.melritix.lanet.client.ui.topology.groups;

import com.jidesoft.dialog.ButtonPanel;
import com.melritix.commons.util.ValidationUtils;

import javax.swing.BorderFactory;
import javax.swing.JButton;

public class AddEditGroupDialogButtonController {

	private JButton buttonA;
	private JButton buttonB;
	private JButton buttonC;
	/**
	 * Created with the field initializer, so it already exists when createPanel runs from either
	 * constructor.
	 */
	private ButtonPanel panel = new ButtonPanel();

	public AddEditGroupDialogButtonController(JButton buttonA, JButton buttonB) {

        ValidationUtils.checkNull(buttonA);
        ValidationUtils.checkNull(buttonB);

		this.buttonA = buttonA;
		this.buttonB = buttonB;

		// Runs after the fields are set, because createPanel reads them. buttonC stays null here,
		// so only two buttons are added.
		createPanel();
	}

	public AddEditGroupDialogButtonController(JButton buttonA, JButton buttonB, JButton buttonC) {

        ValidationUtils.checkNull(buttonA);
        ValidationUtils.checkNull(buttonB);
        ValidationUtils.checkNull(buttonC);

		this.buttonA = buttonA;
		this.buttonB = buttonB;
		this.buttonC = buttonC;

		createPanel();
	}

	private void createPanel() {

		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		panel.add(buttonA);
		panel.add(buttonB);
		
		// Null only when the two-argument constructor was used.
		if (buttonC != null) {
			panel.add(buttonC);
		}
	}

	public ButtonPanel getPanel() {

		return panel;
	}

	public void setEnabled(boolean enabled) {

		// buttonA always takes the new state.
		buttonA.setEnabled(enabled);
		
		if (buttonC != null) {
			buttonB.setEnabled(enabled);
		}
	}

	public void doClick() {

		// Fires the first button only while it is enabled, so a disabled button is never triggered
		// from code.
		if (buttonA.isEnabled()) {
            buttonA.doClick();
        }
	}
}
