/*
 * Starts a server shutdown task carrying a fixed notice text and runs it under a progress window
 * over the management parent window.
 */
package com.melritix.lanet.server.management.ui.action;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.server.management.service.ManagementServices;
import com.melritix.lanet.server.management.task.ShutdownTask;

import java.awt.event.ActionEvent;

public class ShutdownAction extends ManagementAction {
	public ShutdownAction(ManagementServices services) {
		super(services);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ManagementServices services = getServices();
		// The text passed here is the notice handed to the task.
		ShutdownTask shutdownTask = new ShutdownTask(services, "Server is shutting down now.");
		UiUtils.runWithProgressWindow(shutdownTask, services.getParentWindow(), "Server is shutting down");
	}
}
