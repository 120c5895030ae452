/*
 * Binds an end-point type combo box to the end-point type stored in one view's settings, in the
 * same way as the device variant but with a fixed preferred size. initComponentState selects the
 * stored type with every item listener detached so the programmatic selection is not written back;
 * itemStateChanged stores a user's selection into the settings and saves them. Neither method
 * checks the settings for null, so a view id without settings throws NullPointerException.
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

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSelectEndPointPlaybackAction extends NFSelectEndPointAction implements ItemListener {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String toolTip = "Select an End Point Type";

	private final NFViewId viewId;
	private final ClientServices clientServices;
	private final NFController controller;
	private final NFViewSettingsManager viewSettingsManager;

	public NFSelectEndPointPlaybackAction(ListExComboBox component, NFViewId viewId, ClientServices clientServices, NFController controller, DeviceSerial deviceSerial) {
		super(component, deviceSerial);

		ValidationUtils.checkNull(viewId);
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(controller);

		this.viewId = viewId;
		this.clientServices = clientServices;
		this.viewSettingsManager = this.clientServices.getNFViewSettingsManager();
		this.controller = controller;

		// Fixed size of 120 by 30 pixels for the combo.
		component.setPreferredSize(new Dimension(120, 30));
		component.setToolTipText(toolTip);

		// Registered last so that no selection event can reach itemStateChanged before the fields
		// are set.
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

		NFResources.EndPointType endPointType = null;
		// If getViewSettings returns null this throws NullPointerException after the listeners
		// were removed, and they stay detached.
		endPointType = viewSettingsManager.getViewSettings(viewId).getEndPointType();

		// Since resetting the model to the combo box will cause the
		// combo itemSelected to fire, we need to remove and re-add them
		// around the setSelectedItem().
		getComponent().setSelectedItem(endPointType);

		// Reattaches exactly the listeners removed above, in the same order.
		for (ItemListener current : itemListeners) {
			getComponent().addItemListener(current);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent itemEvent) {
		// Only SELECTED is handled, so each change writes the settings once instead of also for
		// the DESELECTED old item.
		if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
			NFViewSettings historicalViewSettings = viewSettingsManager.getViewSettings(viewId);

			// Set the selected end point type to the view settings.
			historicalViewSettings.setEndPointType((NFResources.EndPointType) getComponent().getSelectedItem());

			// The changed settings are handed back to the manager so the new end-point type is
			// recorded for this view.
			viewSettingsManager.setViewSettings(viewId, historicalViewSettings);
		}
	}

	@Override
	public void cleanUp() {
		super.cleanUp();
	}

}
