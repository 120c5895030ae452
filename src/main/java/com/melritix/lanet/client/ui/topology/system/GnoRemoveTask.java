/*
 * Removes one or more GNOs from the configuration, then deletes every user-defined edge that
 * touches any of them. The work runs through run, so it can be handed to an executor or called
 * directly. The config manager and annotation manager are fetched from the client services when
 * the task runs. If anything throws, an error dialog is shown and the exception is logged. The
 * objects are put back into the local configuration only if removal itself had not completed.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.configmanager.CSPSdfConfigManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.commons.core.topology.AnnotationManager;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GnoRemoveTask implements Runnable {
    private final ClientServices clientServices;

    private final Collection<GenericNetworkObject> gnos;
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * A single object is wrapped in a new list so run handles the single and bulk cases the same
     * way.
     */
    public GnoRemoveTask(ClientServices clientServices, GenericNetworkObject gnos) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(gnos);

        this.clientServices = clientServices;
        this.gnos = new ArrayList<GenericNetworkObject>();
        this.gnos.add(gnos);
    }

    public GnoRemoveTask(ClientServices clientServices, Collection<GenericNetworkObject> gnos) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(gnos);

        this.clientServices = clientServices;
        // The caller's collection is kept by reference, so changes the caller makes before run
        // executes are seen by the task.
        this.gnos = gnos;
    }

    @Override
    public void run() {
        ClientActions clientActions = clientServices.getClientActions();
        CSPSdfConfigManager configManager = clientServices.getSdfConfigManager();
        AnnotationManager annotationManager = clientServices.getAnnotationManager();
        boolean gnosRemoved = false;
        try {
            configManager.removeGenericNetworkObjects(gnos);
            // Set only after removal returns, which is what lets the catch block tell a failed
            // removal from a failed edge cleanup.
            gnosRemoved = true;

            // Remove user defined edge if a gno was removed
            List<GenericNetworkObjectId> gnoIds = new ArrayList<>();

            // Edge endpoints are compared against ids, not objects, so the removed objects are
            // reduced to their ids first.
            for (GenericNetworkObject gno : gnos) {
                gnoIds.add(gno.getId());
            }

            List<UserDefinedEdge> edgesToRemove = new ArrayList<>();
            for (EdgeSpec<Object, UserDefinedEdge> edgeSpec : annotationManager.getUserDefinedEdges()) {
                // An edge is removed if either end is a removed GNO; for example, removing G1
                // drops both G1–S and S–G1 edges.
                if (gnoIds.contains(edgeSpec.getFromVertex()) || gnoIds.contains(edgeSpec.getToVertex())) {
                    edgesToRemove.add(edgeSpec.getEdge());
                }
            }

            // The removal call is skipped when no edge touched a removed object.
            if (edgesToRemove.size() > 0) {
                annotationManager.removeUserDefinedEdges(edgesToRemove);
            }

        } catch (Exception e) {
            // Any failure, in GNO removal or in edge cleanup, shows the error dialog; the GNOs are
            // added back to the local config only if their removal did not complete.
            clientActions.showDeleteGnoErrorDialog();
            // Logged with an empty message; the stack trace carries the detail.
            LOGGER.error("", e);

            // restore the gnos in the local config
            if (!gnosRemoved) {
                // Restores the objects locally only when the removal call threw, keeping the local
                // view consistent with the unchanged configuration.
                configManager.getLocalConfigManager().addGenericNetworkObjects(gnos);
            }
        }
    }
}
