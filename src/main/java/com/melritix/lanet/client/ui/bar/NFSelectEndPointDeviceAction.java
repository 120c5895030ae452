/*
 * Binds an end-point type combo box to the end-point type stored in one view's settings.
 * initComponentState pushes the stored type into the combo with every item listener detached, so
 * that programmatic selection does not write back into the settings. itemStateChanged takes a
 * user's selection, sets it on the view settings and hands them back to the manager. The
 * constructor registers this object as a listener, so it is among those detached and reattached.
 */
package com.melritix.lanet.client.ui.bar;

import com.jidesoft.combobox.ListExComboBox;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.util.NFResources;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSelectEndPointDeviceAction extends NFSelectEndPointAction implements ItemListener {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String toolTip = "Select an End Point Type";

	private final NFViewId viewId;
	private final NFController controller;
	private final ClientServices clientServices;
	private final NFViewSettingsManager viewSettingsManager;

	public NFSelectEndPointDeviceAction(ListExComboBox component, NFViewId viewId, ClientServices clientServices, NFController controller, DeviceSerial deviceSerial) {
		super(component, deviceSerial);

		ValidationUtils.checkNull(viewId);
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(controller);

		this.viewId = viewId;
		this.clientServices = clientServices;
		this.viewSettingsManager = this.clientServices.getNFViewSettingsManager();
		this.controller = controller;

		getComponent().setToolTipText(toolTip);

		// Registered only after all fields are set, because a selection event reads
		// viewSettingsManager and viewId.
		component.addItemListener(this);
	}

	@Override
	public void initComponentState() {
		// Snapshot of all current listeners, this one included, removed so that setSelectedItem
		// below notifies none of them.
		ItemListener[] itemListeners = getComponent().getItemListeners();
		for (ItemListener current : itemListeners) {
			getComponent().removeItemListener(current);
		}

		NFViewSettings nfViewSettings = viewSettingsManager.getViewSettings(viewId);

		if (nfViewSettings != null) {
			NFResources.EndPointType endPointType = nfViewSettings.getEndPointType();

			// Since resetting the model to the combo box will cause the
			// combo itemSelected to fire, we need to remove and re-add them
			// around the setSelectedItem().
			this.getComponent().setSelectedItem(endPointType);

			// Listeners are reattached only on this branch; when the settings are null the
			// exception below leaves the combo with no item listeners.
			for (ItemListener current : itemListeners) {
				getComponent().addItemListener(current);
			}
		} else {
			// A view id with no settings is rejected rather than leaving the combo unchanged.
			throw new IllegalArgumentException("viewSource is not assigned a known value");
		}
	}

	@Override
	public void itemStateChanged(ItemEvent itemEvent) {
		// A selection change fires DESELECTED for the old item and SELECTED for the new one;
		// acting only on SELECTED writes the settings once per change.
		if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
			NFViewSettings nfViewSettings = viewSettingsManager.getViewSettings(viewId);

			if (nfViewSettings != null) {
				// The cast requires every combo item to be an EndPointType; any other item type
				// throws ClassCastException here.
				nfViewSettings.setEndPointType((NFResources.EndPointType) getComponent().getSelectedItem());

				// Save the end point type to the view settings.
				viewSettingsManager.setViewSettings(viewId, nfViewSettings);
			}
		}
	}

	@Override
	public void cleanUp() {
		// Adds nothing to NFAction's cleanup.
		super.cleanUp();
	}
}
