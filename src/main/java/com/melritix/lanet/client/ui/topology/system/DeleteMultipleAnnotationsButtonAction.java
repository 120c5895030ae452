/*
 * Swing action that deletes a set of selected annotations after a MANAGE_ANNOTATIONS check and one
 * confirmation dialog whose text matches the set size. A single background task removes the
 * annotations one by one and restores each failed one locally. It then posts a selection clear to
 * the event-dispatch thread.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.CSPAnnotationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Deletes multiple selected annotations.
 */
public class DeleteMultipleAnnotationsButtonAction extends AbstractAction {

    /**
     * Held by reference and iterated later on the background task, so the set's contents at run
     * time decide what is removed.
     */
    private final Set<TopologyAnnotation> topologyAnnotations;
    private final ClientServices clientServices;
    /**
     * Serves as the parent for the confirmation dialog and as the view whose selection is cleared
     * after the removals.
     */
    private final NetworkTopology topology;

    public DeleteMultipleAnnotationsButtonAction(ClientServices clientServices, Set<TopologyAnnotation> topologyAnnotations, NetworkTopology topology) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(topologyAnnotations);
        ValidationUtils.checkNull(topology);

        this.clientServices = clientServices;
        this.topologyAnnotations = topologyAnnotations;
        this.topology = topology;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        final ClientActions clientActions = clientServices.getClientActions();

        if (clientActions.requireCapabilities(clientActions.getMainFrame(), Capability.MANAGE_ANNOTATIONS)) {

            // The message picks singular or plural wording: size 1 gives "Delete the selected
            // annotation?" and size 3 gives "Delete 3 selected annotations?". An empty set yields
            // "Delete 0 selected annotations?" and, if confirmed, only the selection clear runs.
            String text = "";
            if (topologyAnnotations.size() == 1) {
                text = "Delete the selected annotation?";
            } else {
                text = "Delete " + topologyAnnotations.size() + " selected annotations?";
            }
            JLabel label = new JLabel(text);
            // The dialog is parented to the window that contains the topology component rather
            // than to the main frame.
            int confirmation = JOptionPane.showConfirmDialog(
                    SdfUiUtils.getParentWindow(topology), label, "Confirm Delete", JOptionPane.OK_CANCEL_OPTION);

            if (confirmation == JOptionPane.OK_OPTION) {
                final CSPAnnotationManager annotationManager = clientServices.getAnnotationManager();
                Runnable removeTask = new Runnable() {
                    @Override
                    public void run() {
                        for (final TopologyAnnotation annotation : topologyAnnotations) {
                            // The try sits inside the loop, so a failing annotation gets its own
                            // error dialog and restore while the remaining annotations are still
                            // attempted.
                            try {
                                annotationManager.removeAnnotation(annotation);
                            } catch (Exception e) {
                                ClientActions clientActions = clientServices.getClientActions();
                                String msg = "Error removing topology annotation.  It has been re-added to the topology.";
                                clientActions.showErrorDialog("Error Removing Annotation", msg);

                                //Annotation remove failed, add it to the local topology again.
                                annotationManager.getLocalAnnotationManager().addAnnotation(annotation, annotation.getFinish());
                            }
                        }

                        // invokeLater clears the Swing selection on the event-dispatch thread, and
                        // only after the loop over the set has finished.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                topology.clearSelection();
                            }
                        });
                    }
                };

                ThreadManagement.performInThread(removeTask, "Remove Multiple Annotations");
            }
        }
    }

}
