/*
 * Turns configuration export and import failure events into error dialogs over the management
 * parent window. Each dialog shows the event's message under a title fixed per failure type.
 */
package com.melritix.lanet.server.management.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.service.ManagementServices;
import com.melritix.lanet.server.management.ui.event.ServerBackupEvent;

import javax.swing.JOptionPane;

import org.bushe.swing.event.EventSubscriber;

/**
 * Listens for {@link ServerBackupEvent}s and handles appropriate reactions.
 */
public class ServerBackupEventListener implements EventSubscriber<ServerBackupEvent> {
	/**
	 * Supplies the parent window for the dialogs; the constructor rejects null.
	 */
	private final ManagementServices services;

	public ServerBackupEventListener(ManagementServices services) {
		ValidationUtils.checkNull(services);
		this.services = services;
	}

	@Override
	public void onEvent(ServerBackupEvent event) {
		switch (event.getBackupReason()) {
			case EXPORT_FAILED:
				JOptionPane.showMessageDialog(services.getParentWindow(), event.getMessage(),
						"Configuration Export Failed", JOptionPane.ERROR_MESSAGE);
				break;
			case IMPORT_FAILED:
				JOptionPane.showMessageDialog(services.getParentWindow(), event.getMessage(),
						"Configuration Import Failed", JOptionPane.ERROR_MESSAGE);
				break;
			default:
				// Any other backup reason is rejected with an exception, and no dialog is shown.
				throw new IllegalArgumentException("Unsupported backup event: " + event.getBackupReason());
		}
	}
}
