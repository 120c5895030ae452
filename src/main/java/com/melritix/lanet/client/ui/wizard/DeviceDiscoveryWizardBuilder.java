/*
 * Runs device discovery in two modal steps over one ADD-mode DiscoveryModel. The discovery dialog
 * fills the model, and the results dialog is shown only when the user did not cancel it.
 */
package com.melritix.lanet.client.ui.wizard;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.status.MainStatusBarProxy;
import com.melritix.lanet.client.ui.wizard.discover.DeviceDiscoveryDialog;
import com.melritix.lanet.client.ui.wizard.discover.DeviceDiscoveryResultsDialog;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModelEditMode;

import java.awt.Window;

public class DeviceDiscoveryWizardBuilder {

	public static void startDeviceDiscoveryDialog(Window parent, ClientServices clientServices, MainStatusBarProxy mainStatusProxy) {
		DiscoveryModel discoveryModel = new DiscoveryModel(DiscoveryModelEditMode.ADD);
		DeviceDiscoveryDialog.showDialog(parent, discoveryModel, clientServices);

		// A cancelled discovery dialog ends the flow without showing results.
		if (discoveryModel.getDiscoveryModelState().isCancelled()) {
			return;
		}

		DeviceDiscoveryResultsDialog.showDialog(parent, discoveryModel, clientServices, mainStatusProxy);
	}

}
