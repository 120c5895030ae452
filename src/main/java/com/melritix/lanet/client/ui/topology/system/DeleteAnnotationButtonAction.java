/*
 * Swing action that deletes one topology annotation after a capability check and a user
 * confirmation. The remove call runs as a background task started through ThreadManagement, so the
 * event-dispatch thread is not held while it runs. If the remove throws, the user sees an error
 * dialog and the annotation is put back into the local annotation manager with its own finish
 * value.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.CSPAnnotationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.commons.core.user.Capability;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class DeleteAnnotationButtonAction extends AbstractAction {

    /**
     * Fixed at construction, so the same annotation is removed, or restored on failure, each time
     * the action fires.
     */
    private final TopologyAnnotation topologyAnnotation;
    private final ClientServices clientServices;

    public DeleteAnnotationButtonAction(ClientServices clientServices, TopologyAnnotation topologyAnnotation) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(topologyAnnotation);

        this.clientServices = clientServices;
        this.topologyAnnotation = topologyAnnotation;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        final ClientActions clientActions = clientServices.getClientActions();

        // Everything below is skipped unless requireCapabilities returns true for
        // MANAGE_ANNOTATIONS.
        if (clientActions.requireCapabilities(clientActions.getMainFrame(), Capability.MANAGE_ANNOTATIONS)) {
            final CSPAnnotationManager annotationManager = clientServices.getAnnotationManager();

            JLabel label = new JLabel("Delete annotation?");
            // showConfirmDialog is modal and returns OK_OPTION, CANCEL_OPTION or CLOSED_OPTION;
            // only OK goes on, so Cancel or closing the dialog leaves the annotation untouched.
            int confirmation = JOptionPane.showConfirmDialog(
                    clientActions.getMainFrame(), label, "Confirm Delete", JOptionPane.OK_CANCEL_OPTION);

            if (confirmation == JOptionPane.OK_OPTION) {
                //Do annotation delete in a background thread
                Runnable removeTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            annotationManager.removeAnnotation(topologyAnnotation);
                        } catch (Exception e) {
                            ClientActions clientActions = clientServices.getClientActions();
                            String msg = "Error removing topology annotation.  It has been re-added to the topology.";
                            clientActions.showErrorDialog("Error Removing Annotation", msg);

                            //Annotation remove failed, add it to the local topology again.
                            annotationManager.getLocalAnnotationManager().addAnnotation(topologyAnnotation, topologyAnnotation.getFinish());
                        }
                    }
                };

                ThreadManagement.performInThread(removeTask, "Remove Annotation");
            }
        }
    }

}
