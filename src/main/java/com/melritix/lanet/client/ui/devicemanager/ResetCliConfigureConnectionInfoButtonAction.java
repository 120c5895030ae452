/*
 * Swing action that, when fired, tells its device manager dialog to clear the default CLI
 * configure connection settings.
 */
package com.melritix.lanet.client.ui.devicemanager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ResetCliConfigureConnectionInfoButtonAction extends AbstractAction {
	private final DeviceManagerDialog dialog;

	public ResetCliConfigureConnectionInfoButtonAction(DeviceManagerDialog dialog) {
		this.dialog = dialog;

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		dialog.clearDefaultCliConfigureSettings();
	}
}
