/*
 * A Swing action, labeled with the manage-QoS menu string, that opens QoS settings editing for one
 * fixed device, using the client's main frame as the parent window.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.actions.QoSClientActions;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ManageQosButtonAction extends AbstractAction {
    private final ClientActions clientActions;
    private final ClientServices services;
    private final QoSClientActions qosClientActions;
    private final DeviceSerial serial;

    /**
     * Services and serial must not be null. The QoS actions object is fetched once here, but the
     * main frame is looked up each time the action fires.
     */
    public ManageQosButtonAction(ClientServices services, DeviceSerial serial) {
        super(MenuStrings.Qos.MANAGE_QOS);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(serial);
        this.services = services;
        clientActions = services.getClientActions();
        qosClientActions = services.getQoSClientActions();
        this.serial = serial;
    }

    public void actionPerformed(ActionEvent e) {
        qosClientActions.handleEditQosSettings(this.services.getClientActions().getMainFrame(), serial);
    }
}
