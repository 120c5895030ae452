/*
 * Device-wide counterpart of the single-interface action: starts applying a QoS policy to the
 * interfaces of one device, and names no interface itself.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.actions.QoSClientActions;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ApplyPolicyToInterfacesButtonAction extends AbstractAction {

    private final ClientServices services;
    private final QoSClientActions qosClientActions;
    private final ClientActions clientActions;
    private final DeviceSerial serial;

    /**
     * Only services and serial are required, and both the QoS and the general client actions are
     * fetched from services once, here.
     */
    public ApplyPolicyToInterfacesButtonAction(ClientServices services, DeviceSerial serial) {
        super("Apply Policy to Interfaces...");
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(serial);
        this.services = services;
        this.qosClientActions = services.getQoSClientActions();
        this.clientActions = services.getClientActions();
        this.serial = serial;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Calls the overload that takes the serial first and the frame second, with the frame
        // fetched from the services at click time.
        qosClientActions.handleApplyPolicy(serial, services.getClientActions().getMainFrame());
    }
}
