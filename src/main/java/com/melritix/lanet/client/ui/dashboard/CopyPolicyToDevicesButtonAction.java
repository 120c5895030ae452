/*
 * Button action, labelled with the copy-policy menu string, that asks ClientActions to copy the
 * QoS policy of one device, given by its serial, to other devices, with the main frame as the
 * parent window.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CopyPolicyToDevicesButtonAction extends AbstractAction {

    private final ClientActions clientActions;
    private final DeviceSerial serial;


    /**
     * Both arguments are checked for null here, so actionPerformed can use them without checks.
     */
    public CopyPolicyToDevicesButtonAction(ClientActions clientActions, DeviceSerial serial) {
        super(MenuStrings.Qos.COPY_POLICY_TO_DEVICES);
        ValidationUtils.checkNull(clientActions);
        ValidationUtils.checkNull(serial);
        this.clientActions = clientActions;
        this.serial = serial;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // The main frame is looked up each time the action runs, not stored.
        clientActions.copyPolicyToDevices(clientActions.getMainFrame(), serial);
    }

}
