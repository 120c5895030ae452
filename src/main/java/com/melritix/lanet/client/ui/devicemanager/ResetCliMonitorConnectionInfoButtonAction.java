/*
 * Swing action that, when fired, tells its device manager dialog to clear the default CLI monitor
 * connection settings.
 */
package com.melritix.lanet.client.ui.devicemanager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ResetCliMonitorConnectionInfoButtonAction extends AbstractAction {
	private final DeviceManagerDialog dialog;

	public ResetCliMonitorConnectionInfoButtonAction(DeviceManagerDialog dialog) {
		this.dialog = dialog;

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		dialog.clearDefaultCliMonitorSettings();
	}
}
