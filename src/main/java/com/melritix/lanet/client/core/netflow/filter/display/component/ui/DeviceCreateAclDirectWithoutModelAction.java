/*
 * Opens a device ACL dialog pre-filled from one selected NetFlow entry when the user triggers the
 * action. The constructor builds the NFDeviceAcl dialog once, so every later actionPerformed call
 * reuses that same dialog instance. On each trigger, actionPerformed first asks the client actions
 * for device-config capability on the controller's device serial. If that check returns true, it
 * looks up the router's system name through the config manager and pushes an NFGrabEntryEvent
 * carrying the entry's serial, that name and the entry into the dialog.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.event.NFGrabEntryEvent;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.device.NFDeviceAcl;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class DeviceCreateAclDirectWithoutModelAction implements ActionListener {

    private final Window parent;

    private final NFController controller;

    private final NFViewId viewId;

    private final NetFlowEntry netFlowEntry;


    private final NFDeviceAcl nfDeviceAclDialog;

    private final ClientServices clientServices;


    public DeviceCreateAclDirectWithoutModelAction(JFrame parent, ClientServices clientServices,
                                                   NFController controller, NFViewId viewId, NetFlowEntry netFlowEntry) {
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(netFlowEntry);

        this.parent = parent;
        this.clientServices = clientServices;
        this.controller = controller;
        this.viewId = viewId;
        this.netFlowEntry = netFlowEntry;

        nfDeviceAclDialog = new NFDeviceAcl(parent, clientServices);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Nothing happens unless this capability check returns true; the serial tested here comes
        // from the controller, while the serial used below comes from the entry itself.
        if (clientServices.getClientActions().requireDeviceConfigCapability(parent, controller.getDeviceSerial(), false)) {
            if (netFlowEntry == null) {
                SdfUiUtils.showMessage(parent, "Unsupported Operation", "Unable to find selected flow.", JOptionPane.INFORMATION_MESSAGE);
            } else {

                final DeviceSerial deviceSerial = netFlowEntry.getDeviceSerial();
                // The system name is taken from the device info for the entry's own serial, so it
                // names the device that reported the flow rather than the controller's device.
                final String routerName = clientServices.getSdfConfigManager().getDeviceInfo(deviceSerial).getSystemName();

                nfDeviceAclDialog.update(new NFGrabEntryEvent(this, deviceSerial, routerName, netFlowEntry));
            }
        }
    }

}
