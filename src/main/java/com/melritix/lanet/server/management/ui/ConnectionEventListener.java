/*
 * Shows an error dialog for management connection events, and only one at a time. For
 * unable-to-connect, lost-connection and server-shutdown reasons the dialog takes its title and
 * text from the reason itself. For a failed login it takes them from the event. Any other reason
 * shows nothing.
 */
package com.melritix.lanet.server.management.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.service.ManagementServices;
import com.melritix.lanet.server.management.ui.event.ManagementConnectionEvent;
import com.melritix.lanet.server.management.ui.event.ManagementConnectionReason;

import javax.swing.JOptionPane;

import org.bushe.swing.event.EventSubscriber;

/**
 * Listens for {@link ManagementConnectionEvent}s and handles appropriate reactions.
 */
public class ConnectionEventListener implements EventSubscriber<ManagementConnectionEvent> {
	private final ManagementServices services;
	/**
	 * Cleared while a dialog is being shown. The monitor is reentrant, so a nested call on the
	 * same thread while the modal dialog is open sees false and skips its dialog.
	 */
	private boolean canShowErrorDialog = true;

	public ConnectionEventListener(ManagementServices services) {
		ValidationUtils.checkNull(services);
		this.services = services;
	}

	/**
	 * Displays various error messages depending on why a client's connection to the server failed or was closed.
	 */
	@Override
	public void onEvent(ManagementConnectionEvent event) {
		// The reason is read before taking the lock, because only the flag needs guarding.
		ManagementConnectionReason reason = event.getReason();
		synchronized (this) {
			if (canShowErrorDialog) {
				canShowErrorDialog = false;
				switch (reason) {
					case UNABLE_TO_CONNECT:
					case CONNECTION_LOST:
					case SERVER_SHUTDOWN:
						JOptionPane.showMessageDialog(services.getParentWindow(), reason.getMessage(), reason.getTitle(),
								JOptionPane.ERROR_MESSAGE);
						break;
					case LOGIN_FAILED:
						JOptionPane.showMessageDialog(services.getParentWindow(), event.getMessage(), event.getTitle(),
								JOptionPane.ERROR_MESSAGE);
						break;
					default:
						break;
				}
				// Set back once the modal dialog returns, so that the next event can show its own
				// dialog.
				canShowErrorDialog = true;
			}
		}
	}
}
