/*
 * Builds one display filter entry per selected flow and appends them all to the current display
 * filter. Each entry matches the flow's addresses and protocol or application, plus its DSCP value
 * unless that value is negative. Command plumbing forwards to an NFSystemCommandImpl made from the
 * constructor's controller, model and request. execute copies the display filter repository set
 * and passes it to NFDisplayFilterCommandHelper, with this command as the
 * NFCreateDisplayFilterCommand. Each flow is looked up in the model by an id from the request's
 * flow id list.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemCreateMergedFlowFilterRequest;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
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
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSystemAddMergedFlowsFilterCommand implements NFSystemCommand<NFSystemCreateMergedFlowFilterRequest,
        NFCommandDisplayFilterResult>, NFCreateDisplayFilterCommand {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Delegate holding the controller, model and request; each getter forwards to it.
     */
    private final NFSystemCommand<?, ?> command;

    public NFSystemAddMergedFlowsFilterCommand(final NFSystemController controller,
            final NFSystemModel model,
            final NFSystemRequest request) {
        // The request must be an NFSystemCreateMergedFlowFilterRequest: getRequest, execute and
        // createDisplayFilterEntries cast it and throw ClassCastException otherwise.
        command = new NFSystemCommandImpl(controller, model, request);
    }

    @Override
    public NFSystemCommands getType() {
        return command.getType();
    }

    @Override
    public NFSystemCreateMergedFlowFilterRequest getRequest() {
        return (NFSystemCreateMergedFlowFilterRequest) command.getRequest();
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
        final NFSystemCreateMergedFlowFilterRequest request = (NFSystemCreateMergedFlowFilterRequest) command.getRequest();
        final NFDisplayFilterClientManager displayFilterManager = getModel()
                .getServices()
                .getNFDisplayFilterManager();
        // The helper gets a copy from the manager, not the manager's own set.
        final NFDisplayFilterRepositorySet repositorySet = displayFilterManager.getRepositorySetCopy();

        // Passes the services, controller, request source, this command, dialog flag and copied
        // set, and returns the helper's result unchanged.
        return NFDisplayFilterCommandHelper.appendNewDisplayFilterFromEntryToCurrentFilterForSystemCommands(
                getModel().getServices(), getController(), request.getSource(), this, request.shouldDisplayDialog(),
                repositorySet);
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
            final NFDisplayFilterRepositorySet repositorySet)
            throws DuplicateNameException, DuplicateAlternateIdException {
        final NFSystemCreateMergedFlowFilterRequest request = (NFSystemCreateMergedFlowFilterRequest) command.getRequest();

        final List<NFDisplayFilterEntry> entriesList = new ArrayList<>();

        // One set instance serves the whole loop and is passed to every
        // createDisplayFilterEntryFromFlow call; only its DSCP membership changes from flow to
        // flow.
        final Set<FilterOn> filterOnSet = EnumSet.of(FilterOn.DSCP, FilterOn.IP, FilterOn.PROTOCOL_APPLICATION);

        // An empty flow id list yields an empty entry list; otherwise entries follow the order of
        // the list.
        for (final UUID flowId : request.getFlowIdList()) {
            final SystemFlow flow = getModel().getFlow(flowId);

            // Dscp IS included before the flow is checked to see if it has a negative dscp value

            // if flow has a negative dscp value, strip off the DSCP filter from the created filter
            // and use a dscp value of 0
            int dscpValue = flow.getDscpValue();

            // Because the set is shared, the else branch puts DSCP back, so a flow with a negative
            // value does not strip DSCP from later flows. Example: DSCP values 10, -1 and 46 give,
            // in turn, DSCP included with value 10, DSCP dropped with value 0, then DSCP included
            // with value 46.
            if (dscpValue < 0) {
                dscpValue = 0;
                filterOnSet.remove(FilterOn.DSCP);
            } else {
                filterOnSet.add(FilterOn.DSCP);
            }

            // Protocol, ports, addresses and countries come from the flow. The repository set
            // passed in builds each entry, using the model's port assignments manager.
            final NFDisplayFilterSettingsEntry newEntry =
                    repositorySet.createDisplayFilterEntryFromFlow(
                            true,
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

            entriesList.add(newEntry);
        }

        return entriesList;
    }
}
