/*
 * Asks the user for a legend export file. If one is chosen, it publishes an export event carrying
 * the flow direction and the file to the controller's view subscribers.
 */
package com.melritix.lanet.client.ui.netflow.inter.action;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.netflow.event.NFExportLegendEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEventable;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.service.ClientPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComponent;

public class NFExportInterfaceLegendAction implements ActionListener {

	private final JComponent component;
	private final NFFlowInterface direction;
	private final NFInterfaceController controller;
	private final ClientPreferences preferences;

	public NFExportInterfaceLegendAction(ClientPreferences preferences, JComponent component, NFInterfaceController controller, NFFlowInterface direction) {
		this.preferences = preferences;
		this.component = component;
		this.controller = controller;
		this.direction = direction;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The dialog is parented to the window that holds the component; a null result publishes
		// no event, so nothing is exported.
		File file = ClientDialogs.promptExportLegendData(preferences, UiUtils.getParentWindow(component));
		if (file != null) {
			NFViewEventable event = new NFExportLegendEvent(this, NFViewEvents.INTERFACE_EXPORT_LEGEND_DATA, direction, file);
			controller.updateViewSubscribers(event);
		}
	}
}
