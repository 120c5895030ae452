/*
 * Builds a single display filter entry from one system flow and appends it to the current display
 * filter; the flow is found in the model by the request's flow id. The constructor, getters,
 * execution id and background flag forward to an NFSystemCommandImpl holding the controller, model
 * and request. execute copies the repository set from the display filter manager and hands it to
 * NFDisplayFilterCommandHelper, with this command as the NFCreateDisplayFilterCommand. The entry's
 * criteria come from the request's filter-on set, adjusted when the flow's DSCP value is negative.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemCreateFlowFilterRequest;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.netflow.filters.display.NFCreateDisplayFilterCommand;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterCommandHelper;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSystemAddFlowFilterCommand implements NFSystemCommand<NFSystemCreateFlowFilterRequest,
        NFCommandDisplayFilterResult>, NFCreateDisplayFilterCommand {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Delegate holding the controller, model and request; each getter forwards to it.
     */
    private final NFSystemCommand<?, ?> command;

    public NFSystemAddFlowFilterCommand(final NFSystemController controller,
            final NFSystemModel model,
            final NFSystemRequest request) {
        // The request must be an NFSystemCreateFlowFilterRequest; the casts in getRequest, execute
        // and createDisplayFilterEntries throw ClassCastException otherwise.
        command = new NFSystemCommandImpl(controller, model, request);
    }

    @Override
    public NFSystemCommands getType() {
        return command.getType();
    }

    @Override
    public NFSystemCreateFlowFilterRequest getRequest() {
        return (NFSystemCreateFlowFilterRequest) command.getRequest();
    }

    @Override
    public NFSystemModel getModel() {
        return command.getModel();
    }

    @Override
    public NFSystemController getController() {
        return command.getController();
    }

    @Override
    public void cancel() {
    }

    @Override
    public NFCommandDisplayFilterResult execute() {
        final NFSystemCreateFlowFilterRequest request = (NFSystemCreateFlowFilterRequest) command.getRequest();
        final NFDisplayFilterClientManager displayFilterManager = getModel()
                .getServices()
                .getNFDisplayFilterManager();
        // The helper works on a copy obtained from the manager, not on the manager's own set.
        final NFDisplayFilterRepositorySet repositorySet = displayFilterManager.getRepositorySetCopy();

        // Passes the model's services, the controller, the request's source, this command, the
        // request's dialog flag and the copied set, and returns the helper's result as is.
        return NFDisplayFilterCommandHelper.appendNewDisplayFilterFromEntryToCurrentFilterForSystemCommands(
                getModel().getServices(), getController(), request.getSource(), this,
                request.shouldDisplayDialog(), repositorySet);
    }

    /**
     * Undo action.
     */
    public void undo() {
    }

    @Override
    public NFSystemCommandId getExecutionId() {
        return command.getExecutionId();
    }

    @Override
    public boolean isBackgroundTask() {
        return command.isBackgroundTask();
    }

    @Override
    public List<NFDisplayFilterEntry> createDisplayFilterEntries(
            final NFDisplayFilterRepositorySet repositorySet) throws Exception {
        final NFSystemCreateFlowFilterRequest request = (NFSystemCreateFlowFilterRequest) command.getRequest();
        // The flow's data comes from the model; the request carries only its id.
        final SystemFlow flow = getModel().getFlow(request.getFlowId());

        // The set is copied into a new HashSet so that removing DSCP below leaves the request's
        // own set unchanged.
        final Set<FilterOn> filterOnSet = new HashSet<>(request.getFilterOnSet());

        int dscpValue = flow.getDscpValue();

        // A negative dscp value drops the DSCP filter and falls back to a dscp value of 0
        if (dscpValue < 0) {
            // Example: a flow with DSCP -1 and a request set of IP and DSCP gives dscp 0 and
            // criteria IP only. A flow with DSCP 46 keeps both criteria and passes 46.
            dscpValue = 0;
            filterOnSet.remove(FilterOn.DSCP);
        }

        // Protocol, ports, source and destination addresses and countries all come from the flow.
        // The repository set passed in builds the entry, using the model's port assignments
        // manager.
        final NFDisplayFilterSettingsEntry newEntry =
                repositorySet.createDisplayFilterEntryFromFlow(
                        false,
                        request.getFilterAction(),
                        filterOnSet,
                        IpProtocol.valueOf(flow.getProtocolIndex()),
                        flow.getSrcPort(),
                        flow.getDestPort(),
                        flow.getSourceIpAddressBean().getIpAddress(),
                        flow.getDestinationIpAddressBean().getIpAddress(),
                        dscpValue,
                        getModel().getServices().getPortAssignmentsManager(),
                        flow.getSourceCountry(),
                        flow.getDestinationCountry());

        // The result always holds exactly one entry.
        final List<NFDisplayFilterEntry> entriesList = new ArrayList<>();
        entriesList.add(newEntry);
        return entriesList;
    }
}
