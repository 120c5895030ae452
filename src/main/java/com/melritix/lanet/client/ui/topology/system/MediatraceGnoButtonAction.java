/*
 * Swing action that opens the MSI endpoint flow dialog for a topology network object, but only
 * when that object's address matches a known MSI endpoint. On each invocation it looks up the
 * object by its id and fetches the full endpoint list under a progress window. It compares each
 * endpoint's IP with the object's address string, then shows either the flow dialog or a message
 * explaining the restriction.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.menu.msi.flow.MsiEndpointFlowDialog;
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

public class MediatraceGnoButtonAction extends AbstractAction {
	private final GenericNetworkObjectId gnoId;
	private final ClientServices clientServices;
	private Window parent;

	public MediatraceGnoButtonAction(Window parent, GenericNetworkObjectId gnoId, ClientServices clientServices) {
		ValidationUtils.checkNull(parent);
		ValidationUtils.checkNull(gnoId);
		ValidationUtils.checkNull(clientServices);
		this.parent = parent;
		this.gnoId = gnoId;
		this.clientServices = clientServices;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		ClientActions clientActions = clientServices.getClientActions();
		// Both dialogs are parented to the application's main frame, fetched here, rather than to
		// the window given to the constructor.
		JFrame parent = clientActions.getMainFrame();
		
		GenericNetworkObject gno = clientServices.getSdfConfigManager().getGenericNetworkObject(gnoId);
		
		boolean isEndpoint = false;
		final List<MsiEndpoint> endpoints = new ArrayList<MsiEndpoint>();
		// The endpoint list is filled inside the runnable and read by the loop below once this
		// call returns.
		UiUtils.runWithProgressWindow(new Runnable() {
			@Override
			public void run() {
				endpoints.addAll(clientServices.getMsiEndpointService().getEndpoints());
			}
		}, parent, "Checking MSI Endpoints");
		for (MsiEndpoint endpoint : endpoints) {
			// Matching uses exact string equality between the endpoint IP and the object's address
			// string, and the first match ends the search.
			if(endpoint.getIp().equals(gno.getAddressString())){
				isEndpoint = true;
				break;
			}
		}
		if (isEndpoint) {
			// The dialog is given the object's formatted address rather than the raw address
			// string used for matching.
			MsiEndpointFlowDialog dialog = new MsiEndpointFlowDialog(clientServices.getClientActions().getMainFrame(), clientServices, gno.getAddress().format());
			dialog.setVisible(true);
		} else {
			JOptionPane.showMessageDialog(parent, gno.getAddressString() + " is not an MSI endpoint.  Currently, only MSI endpoints support this feature from the topology.\n" +
									      "Use the device view or system table to execute a mediatrace from a flow.");
		}
	}
}
