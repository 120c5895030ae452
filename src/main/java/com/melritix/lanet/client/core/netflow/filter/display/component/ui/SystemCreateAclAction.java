/*
 * Opens the ACL dialog for exactly one selected flow on one device. The constructor checks its
 * inputs, snapshots the flow IDs and builds the dialog once. Each action checks the device-config
 * capability, then either sends one grab-entry request with the dialog subscribed to the
 * controller, or shows a message when several flows are selected.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemGrabEntryRequest;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.system.NFSystemAcl;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.swing.JOptionPane;

public class SystemCreateAclAction implements ActionListener {

    private final Window parent;
    private final NFSystemController controller;
    private final DeviceSerial serial;
    /**
     * An unmodifiable copy in the caller's iteration order, so later changes to the caller's set
     * do not reach this action.
     */
    private final Set<UUID> flowIds;
    /**
     * Built once and reused by every action; it receives the grab-entry result as a controller
     * subscriber.
     */
    private final NFSystemAcl nfSystemAclDialog;
    private final ClientServices clientServices;

    public SystemCreateAclAction(Window parent, final ClientServices clientServices, NFSystemController controller, final DeviceSerial serial, final Set<UUID> flowIds) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(flowIds);

        // parent is the only argument not null-checked and is passed unchanged as the owner for
        // the capability prompt and message.
        this.parent = parent;
        this.clientServices = clientServices;
        this.controller = controller;
        this.serial = serial;
        this.flowIds = Collections.unmodifiableSet(new LinkedHashSet<>(flowIds));
        this.nfSystemAclDialog = new NFSystemAcl(clientServices);
    }

    @Override
    public void actionPerformed(ActionEvent e) {


        // Nothing happens unless the capability check for this device passes; the false argument
        // is passed through as given.
        if (clientServices.getClientActions().requireDeviceConfigCapability(parent, serial, false)) {
            // One ID sends the request, more than one shows a message, and an empty set does
            // nothing.
            if (flowIds.size() == 1) {
                NFSystemGrabEntryRequest entryRequest = new NFSystemGrabEntryRequest(this, serial,
                        NFSystemCommands.GRAB_NETFLOW_ENTRY, flowIds );

                // The dialog is subscribed just before the asynchronous call and removed as soon
                // as executeAsync returns, so it does not stay registered across later actions.
                controller.addSubscriber(nfSystemAclDialog);
                controller.executeAsync(entryRequest);
                controller.removeSubscriber(nfSystemAclDialog);
            } else if (flowIds.size() > 1) {
                SdfUiUtils.showMessage(parent, "Unsupported Operation", "This feature does not support merged multiple flows.", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }
}
