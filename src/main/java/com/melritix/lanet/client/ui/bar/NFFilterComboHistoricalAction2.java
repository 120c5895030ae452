/*
 * Binds a display filter combo (a plain JComboBox) to a historical NetFlow view whose id is
 * supplied by the caller. Construction registers the action as the combo's item listener and as a
 * display filter change listener. initComponentState loads the sorted filter names and the view's
 * stored selection while both kinds of listener are detached. A user selection is converted from
 * name to UUID and saved into that view's settings, and cleanUp drops the filter manager
 * registration.
 */
package com.melritix.lanet.client.ui.bar;

import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DisplayFilterUiUtilities2;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.common.core.netflow.filter.display.listener.NFDisplayFilterChangeListener;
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

public class NFFilterComboHistoricalAction2 extends NFFilterComboAction2 implements ItemListener, NFDisplayFilterChangeListener {

    private final static Logger LOGGER = LogManager.getLogger();

    private final NFViewSettingsManager viewSettingsManager;
    private final NFDisplayFilterClientManager displayFilterManager;

    public NFFilterComboHistoricalAction2(ClientServices clientServices, NFController controller, JComboBox combo, NFViewId viewId, DeviceSerial deviceSerial, String deviceInfoSystemName, String deviceInfoIpAddress) {
        // The view id comes from the caller, so the selection is read from and saved to whichever
        // view was given.
        super(clientServices, controller, combo, viewId, deviceSerial, deviceInfoSystemName, deviceInfoIpAddress);

        getComponent().addItemListener(this);

        viewSettingsManager = getClientServices().getNFViewSettingsManager();
        displayFilterManager = getClientServices().getNFDisplayFilterManager();

        displayFilterManager.addNetflowFilterChangeListener(this);
    }

    @Override
    public void initComponentState() {
        // Every item listener is taken off, including any the caller added, so filling the combo
        // cannot write a selection back into the view settings.
        ItemListener[] itemListeners = getComponent().getItemListeners();

        // Disable listeners so that setSelectedItem won't trigger the itemStateChanged event
        for (ItemListener listener : itemListeners) {
            getComponent().removeItemListener(listener);
        }

        // Disable listeners so that updating the combo's contents does not trigger filterSettingsChanged event here since the combo will be set explicitly below.
        displayFilterManager.removeNetflowFilterChangeListener(this);

        NFViewSettings historicalViewSettings = viewSettingsManager.getViewSettings(getViewId());
        UUID selectedFilterUuid = historicalViewSettings.getSelectedDisplayFilterUuid();
        // Settings hold a UUID while the combo shows names, so the UUID is mapped to its name
        // first.
        String selectedFilterName = displayFilterManager.getFilterName(selectedFilterUuid);

        DisplayFilterUiUtilities2.initializeComboBox(getComponent(), "Select a Display Filter", displayFilterManager.getSortedFilterNameList(), selectedFilterName);

        for (ItemListener listener : itemListeners) {
            getComponent().addItemListener(listener);
        }

        // Re-registering restores the state the constructor set up, so later filter edits reach
        // this combo again.
        displayFilterManager.addNetflowFilterChangeListener(this);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only the SELECTED half of a change is handled; the DESELECTED event for the previous
        // item is ignored.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            String filterName = (String) getComponent().getSelectedItem();
            UUID selectedFilterUuid = displayFilterManager.getFilterUuid(filterName);
            NFViewSettings historicalViewSettings = viewSettingsManager.getViewSettings(getViewId());

            historicalViewSettings.setSelectedDisplayFilterUuid(selectedFilterUuid);

            viewSettingsManager.setViewSettings(getViewId(), historicalViewSettings);
        }
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        displayFilterManager.removeNetflowFilterChangeListener(this);
    }
}
