/*
 * Abstract base for the filter-creating action listeners. It holds the parent window, client
 * services, controller, view id and filter action shared by every subclass, and exposes them
 * through getters. Subclasses use these to check capabilities against the parent window and to
 * build requests for the controller. Each subclass supplies its own actionPerformed.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;

import java.awt.Window;
import java.awt.event.ActionListener;

public abstract class DeviceFlowFilterAction implements ActionListener {

    private final Window parent;

    private final ClientServices clientServices;

    private final NFController controller;

    private final NFViewId viewId;

    private final FilterEntryAction filterAction;


    /**
     * The parent window is the one argument not passed to checkNull; the other four are checked
     * before any field is assigned.
     */
    public DeviceFlowFilterAction(Window parent, ClientServices clientServices, NFController controller, NFViewId viewId, FilterEntryAction filterAction) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(filterAction);

        this.parent = parent;
        this.clientServices = clientServices;
        this.controller = controller;
        this.viewId = viewId;
        this.filterAction = filterAction;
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

    public FilterEntryAction getFilterAction() {
        return filterAction;
    }

    public Window getParentWindow() {
        return parent;
    }

}
