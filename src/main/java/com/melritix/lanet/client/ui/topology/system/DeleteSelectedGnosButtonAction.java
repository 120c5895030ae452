/*
 * Swing action that removes a list of generic network objects by id after a single MANAGE_GNO
 * capability check, with no confirmation dialog. Each id is resolved through the config manager
 * when the action fires. Each resolved object is then handed to its own GnoRemoveTask on the
 * client's thread manager.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.user.Capability;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

public class DeleteSelectedGnosButtonAction extends AbstractAction {

    private final List<GenericNetworkObjectId> gnoIds;
    private final ClientServices clientServices;

    public DeleteSelectedGnosButtonAction(List<GenericNetworkObjectId> gnoIds, ClientServices clientServices) {
        ValidationUtils.checkNull(gnoIds);
        ValidationUtils.checkNull(clientServices);

        this.gnoIds = gnoIds;
        this.clientServices = clientServices;

        // The enabled state is decided once, here: an empty list disables the action, and later
        // changes to the list do not re-enable or disable it.
        this.setEnabled(!gnoIds.isEmpty());
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        final ClientActions clientActions = clientServices.getClientActions();
        JFrame parent = clientActions.getMainFrame();

        if (clientActions.requireCapabilities(parent, Capability.MANAGE_GNO)) {
            // Tasks are submitted in list order, one per id, rather than as one task for the whole
            // list.
            for (GenericNetworkObjectId gnoId : gnoIds) {
                final GenericNetworkObject gno = clientServices.getSdfConfigManager().getGenericNetworkObject(gnoId);

                //Do gno delete in a background thread
                GnoRemoveTask removeTask = new GnoRemoveTask(clientServices, gno);
                clientServices.getThreadManager().performInThread(removeTask, "Remove Gno Task");
            }
        }
    }

}
