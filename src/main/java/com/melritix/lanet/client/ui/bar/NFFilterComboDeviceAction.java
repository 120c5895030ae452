/*
 * Binds a display filter combo to the device view, whose view id is fixed to the DEVICE type. The
 * constructor registers the action as the combo's item listener and with the display filter
 * manager. initComponentState fills the combo from the manager's sorted names and the stored
 * selection while both kinds of listener are detached. itemStateChanged writes a newly chosen
 * filter's UUID back into the device view settings, and cleanUp removes the manager registration.
 */
package com.melritix.lanet.client.ui.bar;

import com.jidesoft.combobox.ListExComboBox;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DisplayFilterUiUtilities2;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.UUID;

import javax.swing.JComboBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFFilterComboDeviceAction extends NFFilterComboAction implements ItemListener {

    private final static Logger LOGGER = LogManager.getLogger();

    private final NFViewSettingsManager viewSettingsManager;
    private final NFDisplayFilterClientManager displayFilterManager;

    public NFFilterComboDeviceAction(ClientServices clientServices, NFController controller, ListExComboBox combo, DeviceSerial deviceSerial, String deviceInfoSystemName, String deviceInfoIpAddress) {
        super(clientServices, controller, combo, NFViewId.getInstance(NFViewId.Type.DEVICE), deviceSerial, deviceInfoSystemName, deviceInfoIpAddress);

        getComponent().addItemListener(this);

        viewSettingsManager = getClientServices().getNFViewSettingsManager();
        displayFilterManager = getClientServices().getNFDisplayFilterManager();

        // This registration stays in place until cleanUp removes it, so the manager keeps
        // notifying this action until then.
        displayFilterManager.addNetflowFilterChangeListener(this);
    }

    @Override
    public void initComponentState() {
        // All item listeners are captured, not just this one, so every listener on the combo is
        // silenced and later restored in its original order.
        ItemListener[] itemListeners = getComponent().getItemListeners();

        // Disable listeners so that setSelectedItem won't trigger the itemStateChanged event
        for (ItemListener listener : itemListeners) {
            getComponent().removeItemListener(listener);
        }

        // Disable listeners so that updating the combo's contents does not trigger filterSettingsChanged event here since the combo will be set explicitly below.
        displayFilterManager.removeNetflowFilterChangeListener(this);

        // The selection is stored as a UUID but shown as a name, so the UUID is translated through
        // the manager before the combo is filled.
        NFViewSettings deviceViewSettings = viewSettingsManager.getViewSettings(getViewId());
        UUID selectedFilterUuid = deviceViewSettings.getSelectedDisplayFilterUuid();
        String selectedFilterName = displayFilterManager.getFilterName(selectedFilterUuid);

        DisplayFilterUiUtilities2.initializeComboBox(getComponent(), "Select a Display Filter", displayFilterManager.getSortedFilterNameList(), selectedFilterName);

        // Listeners come back only after the combo is filled, so the initial selection is not
        // written back into the view settings.
        for (ItemListener listener : itemListeners) {
            getComponent().addItemListener(listener);
        }

        displayFilterManager.addNetflowFilterChangeListener(this);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // A combo change fires DESELECTED for the old item and SELECTED for the new one; acting
        // only on SELECTED handles each change once.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            String filterName = (String) getComponent().getSelectedItem();
            // The combo holds filter names, so the name is mapped back to the UUID that the
            // settings store.
            UUID selectedFilterUuid = displayFilterManager.getFilterUuid(filterName);
            NFViewSettings deviceViewSettings = viewSettingsManager.getViewSettings(getViewId());

            deviceViewSettings.setSelectedDisplayFilterUuid(selectedFilterUuid);

            viewSettingsManager.setViewSettings(getViewId(), deviceViewSettings);

            LOGGER.debug(()-> "************************************Filter Selection Changed To: " + filterName);
        }

    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        displayFilterManager.removeNetflowFilterChangeListener(this);
    }
}
