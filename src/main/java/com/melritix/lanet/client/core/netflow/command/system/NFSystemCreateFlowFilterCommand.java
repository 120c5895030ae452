/*
 * Creates a display filter with a single entry built from one flow, which is looked up in the
 * model by the request's flow id. execute takes a repository set from the model's display filter
 * manager. It passes that set, this command and a name prefix to NFDisplayFilterCommandHelper; the
 * prefix comes from the request, or "Custom Flow Filter" when the request gives none.
 * createDisplayFilterEntries copies the request's FilterOn choices and removes DSCP when the
 * flow's DSCP is negative. It then asks the repository set it is given to build the entry from the
 * flow's protocol, ports, addresses, DSCP and countries. Controller, model and request live in an
 * inner NFSystemCommandImpl that every accessor forwards to.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemCreateFlowFilterRequest;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSystemCreateFlowFilterCommand implements NFSystemCommand<NFSystemCreateFlowFilterRequest, NFCommandDisplayFilterResult>, NFCreateDisplayFilterCommand {

    //===== Private fields
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Delegate holding controller, model and request. Because it is wildcard-typed, the request
     * must be cast to NFSystemCreateFlowFilterRequest wherever it is used.
     */
    private final NFSystemCommand<?, ?> command;
    //===== Constructors
    public NFSystemCreateFlowFilterCommand(final NFSystemController controller, final NFSystemModel model, final NFSystemRequest request) {
        super();
        // The request is not type-checked here; a request of the wrong type fails at the first
        // cast in getRequest, execute or createDisplayFilterEntries.
        this.command = new NFSystemCommandImpl( controller, model, request );
    }

    //===== Public accessors
    @Override
    public NFSystemCommands getType() {
        return command.getType();
    }
    //=====
    @Override
    public NFSystemCreateFlowFilterRequest getRequest() {
        return (NFSystemCreateFlowFilterRequest) command.getRequest();
    }
    //=====
    @Override
    public NFSystemModel getModel() {
        return command.getModel();
    }
    //=====
    @Override
    public NFSystemController getController() {
        return command.getController();
    }

    //===== Public methods
    @Override
    public NFCommandDisplayFilterResult execute() {
        final NFSystemCreateFlowFilterRequest request = (NFSystemCreateFlowFilterRequest) command.getRequest();

        final NFDisplayFilterClientManager displayFilterManager = getModel().getServices().getNFDisplayFilterManager();
        final NFDisplayFilterRepositorySet repositorySet = displayFilterManager.getRepositorySetCopy();

        // Default name prefix. Only a null prefix from the request falls back to it; an empty
        // string is non-null and replaces it.
        String newFilterNamePrefix = "Custom Flow Filter";
        if( request.getFilterNamePrefix() != null ) {
            newFilterNamePrefix = request.getFilterNamePrefix();
        }

        // Unlike the end point and interface commands, the name passed to the helper can be set by
        // the request.
        return NFDisplayFilterCommandHelper.createNewDisplayFilterFromEntryForSystemCommands(getModel().getServices(),
                                                                                             getController(),
                                                                                             request.getSource(),
                                                                                             this,
                                                                                             request.shouldDisplayDialog(),
                                                                                             newFilterNamePrefix,
                                                                                             repositorySet);
    }

    //===== Methods from NFCreateDisplayFilterCommand
    @Override
    public List<NFDisplayFilterEntry> createDisplayFilterEntries(final NFDisplayFilterRepositorySet repositorySet) throws DuplicateNameException, DuplicateAlternateIdException {
        final NFSystemCreateFlowFilterRequest request = (NFSystemCreateFlowFilterRequest) command.getRequest();

        // The flow is resolved from the model at entry-creation time, not when the command is
        // constructed.
        final SystemFlow flow = getModel().getFlow( request.getFlowId() );
        // Copying into a new HashSet lets the DSCP removal below run without changing the
        // request's own FilterOn set.
        final Set<FilterOn> filterOnSet = new HashSet<>( request.getFilterOnSet() );

        // we do not filter on any DSCP < 0
        int dscpValue = flow.getDscpValue();
        // A negative DSCP disables DSCP matching and sends 0 in its place. For example, a flow
        // with DSCP -1 passes 0 with DSCP removed from the set. A flow with DSCP 0 keeps DSCP in
        // the set, so it still filters on value 0.
        if( dscpValue < 0 ) {
            dscpValue = 0;
            filterOnSet.remove( FilterOn.DSCP );
        }

        // The entry is built by the repository set passed in as the argument. Strict matching and
        // the filter action come from the request, and every match value comes from the flow.
        final NFDisplayFilterSettingsEntry newEntry =
                repositorySet.createDisplayFilterEntryFromFlow(request.useStrictMatching(),
                                                               request.getFilterAction(),
                                                               filterOnSet,
                                                               IpProtocol.valueOf( flow.getProtocolIndex() ),
                                                               flow.getSrcPort(),
                                                               flow.getDestPort(),
                                                               flow.getSourceIpAddressBean().getIpAddress(),
                                                               flow.getDestinationIpAddressBean().getIpAddress(),
                                                               dscpValue,
                                                               getModel().getServices().getPortAssignmentsManager(),
                                                               flow.getSourceCountry(),
                                                               flow.getDestinationCountry());


        // The result always holds exactly one entry.
        final List<NFDisplayFilterEntry> newEntries = new ArrayList<>();
        newEntries.add(newEntry);

        return newEntries;
    }
    //=====
    @Override
    public void cancel() {
        // do nothing
    }

    //=====
    public void undo() {
        // do nothing
    }

    //===== Methods from NFSystemCommand
    @Override
    public NFSystemCommandId getExecutionId() {
        // Execution id and background flag are forwarded unchanged to the delegate.
        return command.getExecutionId();
    }
    //=====
    @Override
    public boolean isBackgroundTask() {
        return command.isBackgroundTask();
    }
}
