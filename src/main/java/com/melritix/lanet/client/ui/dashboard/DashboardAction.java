/*
 * Abstract Swing action that gives its subclasses a ClientServices, checked for null when the
 * action is built and read through getServices.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;

import javax.swing.AbstractAction;

public abstract class DashboardAction extends AbstractAction {
    private final ClientServices services;


    public DashboardAction(ClientServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
    }


    public ClientServices getServices() {
        return services;
    }
}
