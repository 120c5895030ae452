/*
 * Swing action that, when fired, looks up a generic network object, fetches the known MSI
 * endpoints under a progress window, and matches the object's address string against each
 * endpoint's IP. A match constructs an MsiPerfmonDialog for that endpoint, owned by the main
 * frame. No match shows a message dialog naming the address. The constructor rejects null
 * arguments, so actionPerformed uses the stored id and services without further checks.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.MsiPerfmonDialog;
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

public class PerfmonGnoButtonAction extends AbstractAction {
    private final GenericNetworkObjectId gnoId;
    private final ClientServices clientServices;
    private Window parent;

    public PerfmonGnoButtonAction(Window parent, GenericNetworkObjectId gnoId, ClientServices clientServices) {
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(gnoId);
        ValidationUtils.checkNull(clientServices);

        this.parent = parent;
        this.gnoId = gnoId;
        this.clientServices = clientServices;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // actually launch the perfmon for the generic network object
        ClientActions clientActions = clientServices.getClientActions();
        // The dialogs are parented to the application's main frame, not to the window given to the
        // constructor, because this local shadows that field.
        JFrame parent = clientActions.getMainFrame();

        GenericNetworkObject gno = clientServices.getSdfConfigManager().getGenericNetworkObject(gnoId);

        // verify that this is a MSI endpoint
        MsiEndpoint gnoEndpoint = null;
        // Declared final so the anonymous Runnable can fill it; the endpoints come back through
        // this list rather than through a return value.
        final List<MsiEndpoint> endpoints = new ArrayList<>();
        UiUtils.runWithProgressWindow(new Runnable() {
            @Override
            public void run() {
                endpoints.addAll(clientServices.getMsiEndpointService().getEndpoints());
            }
        }, parent, "Checking MSI Endpoints");
        // The IP and the address are compared as exact strings, and the first matching endpoint
        // wins; an empty list leaves gnoEndpoint null and leads to the message branch.
        for (MsiEndpoint endpoint : endpoints) {
            if (endpoint.getIp().equals(gno.getAddressString())) {
                gnoEndpoint = endpoint;
                break;
            }
        }

        if (gnoEndpoint != null) {
            // launch the perfmon
            new MsiPerfmonDialog(clientServices.getClientActions().getMainFrame(), clientServices, gnoEndpoint);
        } else {
            JOptionPane.showMessageDialog(parent, gno.getAddressString()
                    + " is not an MSI endpoint.  Currently, only MSI endpoints support this feature.");
        }
    }
}
