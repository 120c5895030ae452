/*
 * Button action that starts building a QoS policy from a template for one interface of one device.
 * It passes an input-direction service port on that interface, with the main frame as parent, to
 * the QoS client actions taken from ClientServices.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CreatePolicyFromTemplateButtonAction extends AbstractAction {
    private final ClientServices services;
    private final DeviceSerial serial;
    private final String interfaceName;


    /**
     * All three arguments are checked for null before they are stored.
     */
    public CreatePolicyFromTemplateButtonAction(ClientServices services, DeviceSerial serial, String interfaceName) {
        super(MenuStrings.Qos.CREATE_POLICY_FROM_TEMPLATE);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);
        this.services = services;
        this.serial = serial;
        this.interfaceName = interfaceName;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // The service port is built for the input direction of the named interface.
        InterfaceServicePort servicePort = interfaceName != null ? new InterfaceServicePort(interfaceName, InterfaceDirection.INPUT) : null;
        // The QoS actions and the main frame are looked up from services on each call.
        services.getQoSClientActions().handleCreatePolicyFromTemplate(services.getClientActions().getMainFrame(), serial, servicePort);
    }

}
