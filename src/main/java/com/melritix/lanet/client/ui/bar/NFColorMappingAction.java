/*
 * Opens the NetFlow color-mapping dialog when its button is clicked, for the view and device fixed
 * at construction. The constructor registers the action as the button's listener, so every click
 * reaches actionPerformed.
 */
package com.melritix.lanet.client.ui.bar;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class NFColorMappingAction extends NFAction<JButton> implements ActionListener {

    private final NFViewId viewId;
    private final DeviceSerial deviceSerial;
    private final ClientServices services;

    /**
     * viewId, deviceSerial and services each pass through checkNull before being stored; the
     * system name and IP address go only to the superclass.
     */
    public NFColorMappingAction(JButton button, NFViewId viewId, DeviceSerial deviceSerial, String deviceInfoSystemName, String deviceInfoIpAddress, ClientServices services) {
        super(button, deviceSerial, deviceInfoSystemName, deviceInfoIpAddress);
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(services);

        this.viewId = viewId;
        this.deviceSerial = deviceSerial;
        this.services = services;
        button.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The dialog's owner frame is found from the button's own container hierarchy, so the
        // dialog opens over the window that holds this bar.
        services.getClientActions().handleShowNeflowColorMappingDialog(SdfUiUtils.getParentFrame(getComponent()), viewId, deviceSerial);
    }
}
