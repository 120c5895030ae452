/*
 * Button action that opens the MSI perfmon add dialog for a network object, but only when that
 * object's address belongs to a known MSI endpoint. On click it loads the object by id and fetches
 * the endpoint list inside a progress window. It then searches the list for an exact address match
 * and shows either the dialog or an explanatory message, both over the application's main frame.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.MsiPerfmonAddDialog;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class PerfmonCreateGnoButtonAction extends AbstractAction {

    private final GenericNetworkObjectId gnoId;

    private final ClientServices clientServices;

    private Window parent;

    public PerfmonCreateGnoButtonAction(Window parent, GenericNetworkObjectId gnoId, ClientServices clientServices) {
        // All three arguments must be non-null, so a click never works on a missing id or services
        // object.
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(gnoId);
        ValidationUtils.checkNull(clientServices);

        this.parent = parent;
        this.gnoId = gnoId;
        this.clientServices = clientServices;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        final ClientActions clientActions = clientServices.getClientActions();
        // The dialogs and progress window are parented to the main frame obtained here, not to the
        // window given to the constructor.
        final JFrame parent = clientActions.getMainFrame();

        final GenericNetworkObject gno = clientServices.getSdfConfigManager().getGenericNetworkObject(gnoId);

        boolean isEndpoint = false;
        final List<MsiEndpoint> endpoints = new ArrayList<>();
        // Endpoints are fetched inside a progress window, and the search below reads the list once
        // this call returns.
        UiUtils.runWithProgressWindow(
                new Runnable() {
                    @Override
                    public void run() {
                        endpoints.addAll(clientServices.getMsiEndpointService().getEndpoints());
                    }
                },
                parent,
                "Checking MSI Endpoints"
        );

        for (MsiEndpoint endpoint : endpoints) {
            // The match is exact string equality between the endpoint IP and the object's address
            // string, so an empty endpoint list always leads to the message.
            if (endpoint.getIp().equals(gno.getAddressString())) {
                isEndpoint = true;
                break;
            }
        }

        if (isEndpoint) {
            new MsiPerfmonAddDialog(clientServices.getClientActions().getMainFrame(), gno.getAddress().format(), clientServices).setVisible(true);
        } else {
            JOptionPane.showMessageDialog(parent, gno.getAddressString() + " is not an MSI endpoint.  Currently, only MSI endpoints support this feature.");
        }
    }
}
