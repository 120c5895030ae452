/*
 * Swing action that removes one generic network object, identified by id, after a MANAGE_GNO
 * capability check. The object is looked up in the config manager when the action fires rather
 * than when it is built. A GnoRemoveTask then does the removal on the client's thread manager.
 * Unlike the annotation delete actions, it shows no confirmation dialog.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.user.Capability;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

public class DeleteGnoButtonAction extends AbstractAction {

    private final GenericNetworkObjectId gnoId;
    private final ClientServices clientServices;

    public DeleteGnoButtonAction(GenericNetworkObjectId gnoId, ClientServices clientServices) {
        ValidationUtils.checkNull(gnoId);
        ValidationUtils.checkNull(clientServices);

        this.gnoId = gnoId;
        this.clientServices = clientServices;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        final ClientActions clientActions = clientServices.getClientActions();
        JFrame parent = clientActions.getMainFrame();

        if (clientActions.requireCapabilities(parent, Capability.MANAGE_GNO)) {
            // The lookup happens on each click, so the task receives the object as the config
            // manager currently holds it for this id.
            GenericNetworkObject gno = clientServices.getSdfConfigManager().getGenericNetworkObject(gnoId);

            // Do gno delete in a background thread.
            GnoRemoveTask removeTask = new GnoRemoveTask(clientServices, gno);
            clientServices.getThreadManager().performInThread(removeTask, "Remove Gno Task");
        }
    }

}
