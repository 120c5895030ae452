/*
 * Base for management UI actions that need the shared services. The constructor rejects null, and
 * subclasses reach the services through the getter.
 */
package com.melritix.lanet.server.management.ui.action;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.service.ManagementServices;

import java.awt.event.ActionListener;

public abstract class ManagementAction implements ActionListener {
	private final ManagementServices services;

	public ManagementAction(ManagementServices services) {
		ValidationUtils.checkNull(services);
		this.services = services;
	}

	public ManagementServices getServices() {
		return services;
	}

}
