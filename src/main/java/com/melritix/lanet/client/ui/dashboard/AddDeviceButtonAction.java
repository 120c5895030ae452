/*
 * Swing action that, when fired, hands the add-new-device flow to the client's add-device actions,
 * passing along the parent window and the services given at construction.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.lanet.client.core.service.ClientServices;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * {@link AddDeviceButtonAction} action that adds a new device
 */
public class AddDeviceButtonAction extends AbstractAction {

    private final Window parent;
    private final ClientServices services;

    /**
     * Both arguments are required, and a null one throws IllegalArgumentException before any field
     * is set.
     */
    public AddDeviceButtonAction(final Window parent, final ClientServices services) {
        if (parent == null) {
            throw new IllegalArgumentException("parent null");
        }
        if (services == null) {
            throw new IllegalArgumentException("service null");
        }
        this.parent = parent;
        this.services = services;
    }

    @Override
    public void actionPerformed(final ActionEvent ae) {
        services.getAddDeviceClientActions().handleAddNewDevice(parent, services);
    }
}
