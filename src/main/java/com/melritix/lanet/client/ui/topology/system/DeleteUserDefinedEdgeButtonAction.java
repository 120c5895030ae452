/*
 * Swing action that removes one user-defined edge through the annotation manager on a background
 * task, gated by the MANAGE_ANNOTATIONS capability and without a confirmation dialog. Any
 * exception from the removal is only logged: the user is shown no error and nothing is restored.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.commons.core.user.Capability;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteUserDefinedEdgeButtonAction extends AbstractAction {

    private final ClientServices services;
    private final UserDefinedEdge userDefinedEdge;
    /**
     * LogManager.getLogger() with no argument names the logger after this class.
     */
    private static final Logger LOGGER = LogManager.getLogger();


    public DeleteUserDefinedEdgeButtonAction(ClientServices services, UserDefinedEdge userDefinedEdge) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(userDefinedEdge);

        this.services = services;
        this.userDefinedEdge = userDefinedEdge;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        final ClientActions clientActions = services.getClientActions();

        // User-defined edges are gated by the annotation capability, and the removal goes through
        // getAnnotationManager.
        if (clientActions.requireCapabilities(clientActions.getMainFrame(), Capability.MANAGE_ANNOTATIONS)) {
            Runnable removeTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        services.getAnnotationManager().removeUserDefinedEdge(userDefinedEdge);
                    } catch (Exception e) {
                        // Logged with an empty message and the exception as its cause.
                        LOGGER.error("", e);
                    }
                }
            };

            ThreadManagement.performInThread(removeTask, "Remove User Defined Edge");
        }
    }

}
