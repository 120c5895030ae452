/*
 * Button action labelled "Apply Policy to Interface..." that starts applying a QoS policy to one
 * named interface of one device through the QoS client actions.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.QoSClientActions;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ApplyPolicyToInterfaceButtonAction extends AbstractAction {

    private final ClientServices services;
    private final QoSClientActions qosClientActions;
    private final DeviceSerial serial;
    private final String interfaceName;

    /**
     * The QoS client actions object is looked up once here and kept, while the main frame is
     * looked up again on each click.
     */
    public ApplyPolicyToInterfaceButtonAction(ClientServices services, DeviceSerial serial, String interfaceName) {
        super("Apply Policy to Interface...");
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);
        this.services = services;
        this.qosClientActions = services.getQoSClientActions();
        this.serial = serial;
        this.interfaceName = interfaceName;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Uses the interface-specific handleApplyPolicy overload, which takes the parent frame
        // first and then the serial and interface name.
        qosClientActions.handleApplyPolicy(services.getClientActions().getMainFrame(), serial, interfaceName);
    }
}
