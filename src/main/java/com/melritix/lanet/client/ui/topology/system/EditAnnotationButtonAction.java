/*
 * Swing action that first asks the client actions to confirm the user may manage annotations. If
 * allowed, it fetches the annotation by its id from the annotation manager and shows the edit
 * dialog centred on screen.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.topology.annotation.UserDefinedAnnotationDialog;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.commons.core.topology.AnnotationManager;
import com.melritix.lanet.commons.core.user.Capability;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class EditAnnotationButtonAction extends AbstractAction {

    /** The parent window */
    private final Window parent;

    /** The ClientServices */
    private final ClientServices clientServices;

    /** The TopologyAnnotation to edit */
    private TopologyAnnotation topologyAnnotation;

    /**
     * @param parent the parent window
     * @param clientServices ClientServices
     * @param topologyAnnotation TopologyAnnotation
     */
    public EditAnnotationButtonAction(final Window parent, final ClientServices clientServices,
            final TopologyAnnotation topologyAnnotation) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(topologyAnnotation);
        this.parent = parent;
        this.clientServices = clientServices;
        this.topologyAnnotation = topologyAnnotation;
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(final ActionEvent ae) {
        // If requireCapabilities returns false, the action does nothing.
        final boolean hasCapability = clientServices.getClientActions().requireCapabilities(parent,
                Capability.MANAGE_ANNOTATIONS);
        if (hasCapability) {
            final AnnotationManager annotationManager = clientServices.getAnnotationManager();
            // The annotation is looked up again by id, so the dialog receives the manager's copy
            // rather than the instance given to the constructor.
            final TopologyAnnotation annotation = annotationManager.getAnnotation(topologyAnnotation.getAnnotationID());
            final UserDefinedAnnotationDialog annDialog = UserDefinedAnnotationDialog.createDialog(parent,
                    clientServices, annotation, 1);
            UiUtils.centerWindow(annDialog);
            // Making the dialog visible is the last step, after it has been centred.
            annDialog.setVisible(true);
        }
    }

}
