/*
 * Binds a display-filter combo box to the settings of the system view, whose view id is fixed when
 * the object is created. Selections in the combo are turned from a filter name into a UUID and
 * saved into the view settings manager. Filter changes reported by the display filter manager go
 * to a reconciliation helper, which updates the same combo. The constructor checks its arguments
 * and registers the object as item listener and filter change listener. It then fills the combo
 * through initComponentState.
 */
package com.melritix.lanet.client.ui.bar;

import com.jidesoft.combobox.ListExComboBox;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DisplayFilterUiUtilities2;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.system.NetflowSystemTopologyPanel;
import com.melritix.lanet.common.core.netflow.filter.display.listener.NFDisplayFilterChangeListener;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.AbstractAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFFilterComboSystemAction extends AbstractAction implements ItemListener, NFDisplayFilterChangeListener {

    private static final Logger LOGGER = LogManager.getLogger();

    private ListExComboBox component;

    private final ClientServices clientServices;
    private final NFSystemController controller;

    /**
     * Every settings read and write in this class uses this SYSTEM view id.
     */
    private final NFViewId viewId = NFViewId.getInstance(NFViewId.Type.SYSTEM);

    private final NFViewSettingsManager viewSettingsManager;
    private final NFDisplayFilterClientManager displayFilterManager;

    private final NetflowSystemTopologyPanel topologyPanel;

    public NFFilterComboSystemAction(ClientServices clientServices, NFSystemController controller, NetflowSystemTopologyPanel topologyPanel,
            ListExComboBox combo) {
        super();
        // Arguments are checked before any field is assigned or any listener registered.
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(topologyPanel);
        ValidationUtils.checkNull(combo);
        this.clientServices = clientServices;
        this.viewSettingsManager = this.clientServices.getNFViewSettingsManager();
        this.displayFilterManager = this.clientServices.getNFDisplayFilterManager();
        this.controller = controller;
        this.topologyPanel = topologyPanel;
        this.component = combo;
        // Registration comes before initComponentState, which snapshots these listeners, detaches
        // them during the refill and re-adds them afterwards.
        component.addItemListener(this);
        displayFilterManager.addNetflowFilterChangeListener(this);
        initComponentState();
    }

    public void initComponentState() {
        // remove listeners from the combo
        ItemListener[] itemListeners = getComponent().getItemListeners();
        // Every item listener is detached so that loading the filter names below cannot fire
        // itemStateChanged. Otherwise the saved selection could be overwritten by whatever the
        // combo shows partway through the refill.
        for (ItemListener listener : itemListeners) {
            getComponent().removeItemListener(listener);
        }
        displayFilterManager.removeNetflowFilterChangeListener(this);

        // The stored UUID is mapped to a name so the helper can select the matching entry among
        // the sorted names.
        NFViewSettings deviceViewSettings = viewSettingsManager.getViewSettings(viewId);
        UUID selectedFilterUuid = deviceViewSettings.getSelectedDisplayFilterUuid();
        String selectedFilterName = displayFilterManager.getFilterName(selectedFilterUuid);
        DisplayFilterUiUtilities2.initializeComboBox(getComponent(), "Select a Display Filter",
                displayFilterManager.getSortedFilterNameList(), selectedFilterName);

        // re-add the listeners
        for (ItemListener listener : itemListeners) {
            getComponent().addItemListener(listener);
        }
        // Re-registering last means a filter change that arrives during the refill is not
        // delivered to this action.
        displayFilterManager.addNetflowFilterChangeListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only SELECTED events are acted on, because switching items also fires a DESELECTED event
        // for the previous entry.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            setDisplayFilter();
        }
    }

    private void setDisplayFilter() {
        // The cast assumes the combo entries are filter-name strings. The filter manager resolves
        // the name to a UUID.
        String filterName = (String) getComponent().getSelectedItem();
        UUID selectedFilterUuid = displayFilterManager.getFilterUuid(filterName);

        // The settings object is fetched, changed and written back, so the manager receives the
        // update through setViewSettings.
        NFViewSettings systemViewSettings = viewSettingsManager.getViewSettings(viewId);
        systemViewSettings.setSelectedDisplayFilterUuid(selectedFilterUuid);
        viewSettingsManager.setViewSettings(viewId, systemViewSettings);

    }

    public ListExComboBox getComponent() {
        return component;
    }

    public NFSystemController getController() {
        return controller;
    }

    public NFViewId getViewId() {
        return viewId;
    }

    /**
     * Reads the selection from the stored view settings rather than from the combo, so it reflects
     * the last saved choice.
     */
    public UUID getCurrentDisplayFilterUuid() {
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
        return viewSettings.getSelectedDisplayFilterUuid();
    }

    @Override
    public void filterSettingsChanged(NFViewId viewId,
            UUID selectedFilterUuid, List<String> sortedFilterNameList,
            Set<UUID> changedFilters, Set<UUID> deletedFilters) {

        // The parameter viewId shadows the field. this.viewId is the system view and viewId is the
        // view the change came from; the helper gets both, along with the reported selection.
        DisplayFilterUiUtilities2.reconcileUpdatedDisplayFilterSettings(clientServices, this.viewId, viewId, selectedFilterUuid, sortedFilterNameList,
                getComponent(), changedFilters, deletedFilters);
    }

    @Override
    public void filterSettingsChanged(List<String> sortedFilterNameList, Set<UUID> changedFilters, Set<UUID> deletedFilters) {
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
        // With no source view given, the system view id is passed in both positions and the
        // selection comes from the stored settings. The combo is therefore reconciled against what
        // was last saved.
        DisplayFilterUiUtilities2.reconcileUpdatedDisplayFilterSettings(clientServices, viewId, viewId, viewSettings.getSelectedDisplayFilterUuid(),
                sortedFilterNameList, getComponent(), changedFilters, deletedFilters);
    }
}
