/*
 * Output-direction twin of the input QoS action: opens the bandwidth settings editor for the
 * output side of one named interface on one device.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class AdjustOutputQosButtonAction extends AbstractAction {

    private final ClientServices services;
    private final DeviceSerial serial;
    private final String interfaceName;

    /**
     * Services, serial and interface name each pass through ValidationUtils.checkNull before being
     * stored, and the label comes from MenuStrings.
     */
    public AdjustOutputQosButtonAction(ClientServices services, DeviceSerial serial, String interfaceName) {
        super(MenuStrings.Qos.ADJUST_OUTPUT_QOS);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);
        this.services = services;
        this.serial = serial;
        this.interfaceName = interfaceName;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Differs from the input action only in passing InterfaceDirection.OUTPUT, with the main
        // frame fetched fresh on every click.
        services.getClientActions().handleEditBandwidthSettingsForInterface(services.getClientActions().getMainFrame(), serial, interfaceName, InterfaceDirection.OUTPUT);
    }
}
