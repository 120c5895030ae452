/*
 * Handles the action that starts creating a device ACL from netflow flows. It first asks the
 * client actions for device configuration capability on the controller's device. For exactly one
 * selected flow, it then requests that flow's entry synchronously while the ACL dialog is
 * subscribed to the controller. More than one flow gets an information message, and an empty set
 * does nothing.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.device.NFDeviceAcl;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.remote.netflow.request.NFGrabEntryRequest;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class DeviceCreateAclAction implements ActionListener {

    private final Window parent;
    private final NFController controller;
    private final NFViewId viewId;
    private final Set<UUID> flowIds;
    private final NFDeviceAcl nfDeviceAclDialog;
    private final ClientServices clientServices;

    public DeviceCreateAclAction(JFrame parent, ClientServices clientServices, NFController controller, NFViewId viewId, Set<UUID> flowIds) {
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(flowIds);

        this.parent = parent;
        this.clientServices = clientServices;
        this.controller = controller;
        this.viewId = viewId;
        // Copied into an insertion-ordered set that cannot be modified, so later changes to the
        // caller's set do not affect this action.
        this.flowIds = Collections.unmodifiableSet(new LinkedHashSet<>(flowIds));

        // Created once and reused for every action event.
        nfDeviceAclDialog = new NFDeviceAcl(parent, clientServices);

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The false argument is passed through unchanged; a refusal ends the action here.
        if (!clientServices.getClientActions().requireDeviceConfigCapability(parent, controller.getDeviceSerial(), false)) {
            return;
        }
        if (flowIds.size() == 1) {
            // Subscribed only around the synchronous call, so the dialog is registered while the
            // request runs and detached afterwards.
            controller.addSubscriber(nfDeviceAclDialog);

            NFGrabEntryRequest entryRequest = new NFGrabEntryRequest(this, NFCommands.GRAB_NETFLOW_ENTRY, viewId, flowIds);

            controller.executeSync(entryRequest);

            controller.removeSubscriber(nfDeviceAclDialog);

        } else if (flowIds.size() > 1) {
            SdfUiUtils.showMessage(parent, "Unsupported Operation", "This feature does not support merged multiple flows.", JOptionPane.INFORMATION_MESSAGE);
        }
    }

}
