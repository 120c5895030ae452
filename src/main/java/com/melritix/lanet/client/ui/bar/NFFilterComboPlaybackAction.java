/*
 * Keeps a display-filter combo box for the historical playback view in step with the stored view
 * settings. The constructor registers the object both as the combo's item listener and as a change
 * listener on the display filter manager. initComponentState fills the combo from the manager's
 * sorted filter names and the view's saved filter UUID. User selections flow the other way,
 * through itemStateChanged into the view settings manager. cleanUp drops the filter manager
 * registration when the action is disposed.
 */
package com.melritix.lanet.client.ui.bar;

import com.jidesoft.combobox.ListExComboBox;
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

public class NFFilterComboPlaybackAction extends NFFilterComboAction implements ItemListener, NFDisplayFilterChangeListener {

    private static final Logger LOGGER = LogManager.getLogger();

    private final NFViewSettingsManager viewSettingsManager;
    private final NFDisplayFilterClientManager displayFilterManager;

    public NFFilterComboPlaybackAction(ClientServices clientServices, NFController controller, ListExComboBox combo, DeviceSerial deviceSerial,
            String deviceInfoSystemName, String deviceInfoIpAddress) {
        super(clientServices, controller, combo, NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK), deviceSerial, deviceInfoSystemName,
                deviceInfoIpAddress);
        this.viewSettingsManager = getClientServices().getNFViewSettingsManager();
        this.displayFilterManager = getClientServices().getNFDisplayFilterManager();
        getComponent().addItemListener(this);
        displayFilterManager.addNetflowFilterChangeListener(this);
    }

    @Override
    public void initComponentState() {
        // remove listeners from the combo
        ItemListener[] itemListeners = getComponent().getItemListeners();
        // Takes a snapshot of every item listener, this one included, and detaches them all. This
        // stops the refill below from firing selection events that would write a filter back into
        // the view settings.
        for (ItemListener listener : itemListeners) {
            getComponent().removeItemListener(listener);
        }
        // The filter manager registration is also dropped for the length of the refill and
        // restored at the end.
        displayFilterManager.removeNetflowFilterChangeListener(this);

        // The saved filter UUID is mapped to its name so the helper can preselect the matching
        // entry among the sorted names.
        NFViewSettings historicalViewSettings = viewSettingsManager.getViewSettings(getViewId());
        UUID selectedFilterUuid = historicalViewSettings.getSelectedDisplayFilterUuid();
        String selectedFilterName = displayFilterManager.getFilterName(selectedFilterUuid);
        DisplayFilterUiUtilities2.initializeComboBox(getComponent(), "Select a Display Filter",
                displayFilterManager.getSortedFilterNameList(), selectedFilterName);

        // re-add the listeners
        for (ItemListener listener : itemListeners) {
            // Listeners go back in their original order, so listeners that other code attached to
            // the combo are restored as well.
            getComponent().addItemListener(listener);
        }

        displayFilterManager.addNetflowFilterChangeListener(this);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Switching items fires a DESELECTED event for the old entry and a SELECTED event for the
        // new one. Only the latter is handled, so each choice is saved once.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            String filterName = (String) getComponent().getSelectedItem();
            UUID selectedFilterUuid = displayFilterManager.getFilterUuid(filterName);

            // Read-modify-write: the settings object is fetched, its filter UUID is replaced, and
            // it is stored back under the playback view id.
            NFViewSettings historicalViewSettings = viewSettingsManager.getViewSettings(getViewId());
            historicalViewSettings.setSelectedDisplayFilterUuid(selectedFilterUuid);
            viewSettingsManager.setViewSettings(getViewId(), historicalViewSettings);
        }
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        // Deregistering here stops the filter manager from calling back into a disposed action.
        displayFilterManager.removeNetflowFilterChangeListener(this);
    }
}
