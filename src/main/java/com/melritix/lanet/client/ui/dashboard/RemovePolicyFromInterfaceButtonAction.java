/*
 * A Swing action that removes a QoS policy from one named interface of one device. It passes the
 * stored parent window, serial and interface name to the QoS client actions when fired.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RemovePolicyFromInterfaceButtonAction extends AbstractAction {
    private final ClientServices services;
    private final DeviceSerial serial;
    private final String interfaceName;
    private final Window parent;

    /**
     * Services, serial and interface name are checked for null, but the parent window is not, so
     * it may be null.
     */
    public RemovePolicyFromInterfaceButtonAction(Window parent, ClientServices services, DeviceSerial serial, String interfaceName) {
        super("Remove Policy from Interface...");
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);
        this.parent = parent;
        this.services = services;
        this.serial = serial;
        this.interfaceName = interfaceName;
    }

    public void actionPerformed(ActionEvent e) {
        // The QoS actions object is fetched from services on each firing rather than stored.
        this.services.getQoSClientActions().handleRemovePolicy(this.parent, this.serial, this.interfaceName);
    }
}
