/*
 * Opens the edit dialog for one generic network object (GNO) when the action fires. The
 * constructor rejects null arguments and stores them. On each action, the code first checks that
 * the user holds the MANAGE_GNO capability. It then fetches the object's current configuration by
 * id and passes it, with the topology and both selection managers, to the dialog.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.gno.GenericNetworkObjectDialog;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.user.Capability;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

public class EditGnoButtonAction extends AbstractAction {

    private GenericNetworkObjectId gnoId;
    private ClientServices clientServices;
    private final NetworkTopology topology;
    private final SelectionManager selectionManager;
    private final TechnologyTabSelectionManager techTabSelectionManager;

    public EditGnoButtonAction(GenericNetworkObjectId gnoId,
            ClientServices clientServices, NetworkTopology topology, SelectionManager selectionManager,
            TechnologyTabSelectionManager techTabSelectionManager) {

        // All five dependencies are checked here, so a missing one fails when the action is built
        // rather than later when the button is clicked.
        ValidationUtils.checkNull(gnoId);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(topology);
        ValidationUtils.checkNull(selectionManager);
        ValidationUtils.checkNull(techTabSelectionManager);

        this.gnoId = gnoId;
        this.clientServices = clientServices;
        this.topology = topology;
        this.selectionManager = selectionManager;
        this.techTabSelectionManager = techTabSelectionManager;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        ClientActions clientActions = clientServices.getClientActions();

        JFrame parent = clientActions.getMainFrame();

        // If the capability check fails, nothing else runs: no object is fetched and no dialog
        // opens.
        if (clientActions.requireCapabilities(parent, Capability.MANAGE_GNO)) {
            // The object is looked up by id at click time, so the dialog gets the configuration as
            // it is now, not as it was when the action was created.
            GenericNetworkObject genericNetworkObject = clientServices.getSdfConfigManager().getGenericNetworkObject(gnoId);
            GenericNetworkObjectDialog.showDialog(parent, genericNetworkObject, true, false, clientServices, topology, selectionManager, techTabSelectionManager);
        }
    }
}
