/*
 * Base for combo box actions that show the display filters of one NetFlow view in a
 * ListExComboBox. It holds the client services, controller and view id for subclasses. It answers
 * display filter change notifications by handing the combo, the changed and deleted filter sets
 * and the sorted name list to DisplayFilterUiUtilities2 for reconciliation. Subclasses add the
 * combo's own listeners and do the registration.
 */
package com.melritix.lanet.client.ui.bar;

import com.jidesoft.combobox.ListExComboBox;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DisplayFilterUiUtilities2;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.common.core.netflow.filter.display.listener.NFDisplayFilterChangeListener;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public abstract class NFFilterComboAction extends NFAction<ListExComboBox> implements NFDisplayFilterChangeListener {

    private final ClientServices clientServices;
    private final NFController controller;
    private final NFViewId viewId;

    public NFFilterComboAction(ClientServices clientServices, NFController controller, ListExComboBox combo, NFViewId viewId, DeviceSerial deviceSerial, String deviceInfoSystemName, String deviceInfoIpAddress) {
        super(combo, deviceSerial, deviceInfoSystemName, deviceInfoIpAddress);

        // Only services, combo and view id are checked; the controller is stored as given.
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(combo);
        ValidationUtils.checkNull(viewId);

        this.clientServices = clientServices;
        this.controller = controller;
        this.viewId = viewId;
    }

    public ClientServices getClientServices() {
        return clientServices;
    }

    public NFController getController() {
        return controller;
    }

    public NFViewId getViewId() {
        return viewId;
    }

    /**
     * The event's view id may differ from this action's, so both are passed through, and the
     * selection is taken from the event.
     */
    @Override
    public void filterSettingsChanged(NFViewId viewId, UUID selectedFilterUuid, List<String> sortedFilterNameList, Set<UUID> changedFilters, Set<UUID> deletedFilters) {
        DisplayFilterUiUtilities2.reconcileUpdatedDisplayFilterSettings(clientServices, this.viewId, viewId, selectedFilterUuid, sortedFilterNameList, getComponent(), changedFilters, deletedFilters);
    }

    /**
     * The event names no view and no selection, so the selection is read from this view's stored
     * settings and the action's own view id fills both view arguments.
     */
    @Override
    public void filterSettingsChanged(List<String> sortedFilterNameList, Set<UUID> changedFilters, Set<UUID> deletedFilters) {
        NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);

        DisplayFilterUiUtilities2.reconcileUpdatedDisplayFilterSettings(clientServices, viewId, viewId, viewSettings.getSelectedDisplayFilterUuid(), sortedFilterNameList, getComponent(), changedFilters, deletedFilters);
    }
}
