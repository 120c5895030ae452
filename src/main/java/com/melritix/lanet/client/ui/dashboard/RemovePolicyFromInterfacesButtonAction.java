/*
 * A Swing action that starts QoS policy removal for a device as a whole, calling the QoS client
 * actions' removal handler with only the parent window and serial, with no interface name.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RemovePolicyFromInterfacesButtonAction extends AbstractAction {
    private final ClientServices services;
    private final DeviceSerial serial;
    private final Window parent;

    /**
     * Services and serial are checked for null; the parent window is not.
     */
    public RemovePolicyFromInterfacesButtonAction(Window parent, ClientServices services, DeviceSerial serial) {
        super("Remove Policy from Interfaces...");
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(serial);
        this.parent = parent;
        this.services = services;
        this.serial = serial;
    }

    public void actionPerformed(ActionEvent e) {
        this.services.getQoSClientActions().handleRemovePolicy(this.parent, this.serial);
    }
}
