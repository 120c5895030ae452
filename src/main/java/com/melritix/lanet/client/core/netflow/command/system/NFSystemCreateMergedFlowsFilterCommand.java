/*
 * Creates one display filter whose entries each match one of several flows, listed by UUID in the
 * request. execute takes a repository set from the model's display filter manager. It passes that
 * set, this command and the name "Custom Flows Filter" to NFDisplayFilterCommandHelper.
 * createDisplayFilterEntries looks up each flow in the model and asks the given repository set for
 * an entry. Each entry is non-strict and enables DSCP, IP and protocol/application matching, with
 * DSCP dropped for flows whose DSCP is negative. Controller, model and request live in an inner
 * NFSystemCommandImpl that every accessor forwards to.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemCreateMergedFlowFilterRequest;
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
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSystemCreateMergedFlowsFilterCommand implements NFSystemCommand<NFSystemCreateMergedFlowFilterRequest, NFCommandDisplayFilterResult>, NFCreateDisplayFilterCommand {

    //===== Private fields
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Wildcard-typed delegate owning the controller, model and request; the merged flow request
     * must be cast back from it.
     */
    private final NFSystemCommand<?, ?> command;
    //===== Constructors
    public NFSystemCreateMergedFlowsFilterCommand(final NFSystemController controller, final NFSystemModel model, final NFSystemRequest request) {
        super();
        // No type check on the request here; a wrong type fails at the first cast in getRequest,
        // execute or createDisplayFilterEntries.
        this.command = new NFSystemCommandImpl( controller, model, request );
    }

    //===== Public accessors
    @Override
    public NFSystemCommands getType() {
        return command.getType();
    }
    //=====
    @Override
    public NFSystemCreateMergedFlowFilterRequest getRequest() {
        // Narrowing cast that depends on the constructor having received a merged flow request.
        return (NFSystemCreateMergedFlowFilterRequest) command.getRequest();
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
        final NFSystemCreateMergedFlowFilterRequest request = (NFSystemCreateMergedFlowFilterRequest) command.getRequest();

        final NFDisplayFilterClientManager displayFilterManager = getModel().getServices().getNFDisplayFilterManager();
        final NFDisplayFilterRepositorySet repositorySet = displayFilterManager.getRepositorySetCopy();

        // The filter name is the fixed string; the request cannot supply a prefix here.
        return NFDisplayFilterCommandHelper.createNewDisplayFilterFromEntryForSystemCommands(getModel().getServices(),
                                                                                             getController(),
                                                                                             request.getSource(),
                                                                                             this,
                                                                                             request.shouldDisplayDialog(),
                                                                                             "Custom Flows Filter",
                                                                                             repositorySet);
    }

    //===== Methods from NFCreateDisplayFilterCommand
    @Override
    public List<NFDisplayFilterEntry> createDisplayFilterEntries(final NFDisplayFilterRepositorySet repositorySet) throws Exception {
        final NFSystemCreateMergedFlowFilterRequest request = (NFSystemCreateMergedFlowFilterRequest) command.getRequest();

        // One set instance is reused for every flow in the loop, and its DSCP membership is reset
        // before each entry is built.
        final Set<FilterOn> filterOnSet = EnumSet.of(
                FilterOn.DSCP,
                FilterOn.IP,
                FilterOn.PROTOCOL_APPLICATION);

        // Entries follow the order of the request's flow id list. An empty list yields an empty
        // result.
        final List<NFDisplayFilterEntry> entriesList = new ArrayList<>();
        for( final UUID flowId : request.getFlowIdList() ) {
            // Each id is resolved against the model when entries are created.
            final SystemFlow flow = getModel().getFlow(flowId);

            // we do not filter on any DSCP < 0
            int dscpValue = flow.getDscpValue();
            // The else branch is needed because a set shared across iterations keeps changes. With
            // DSCP values 10, -1 and 46, the first entry keeps DSCP, the second removes it and
            // passes 0, and the third adds DSCP back.
            if( dscpValue < 0 ) {
                filterOnSet.remove(FilterOn.DSCP);
                dscpValue = 0;
            }
            else {
                filterOnSet.add(FilterOn.DSCP);
            }

            // Strict matching is always false here, unlike the single flow command, which reads it
            // from the request. The filter action is shared by all entries.
            final NFDisplayFilterSettingsEntry newEntry =
                    repositorySet.createDisplayFilterEntryFromFlow(false,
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

            // Each flow id contributes exactly one entry.
            entriesList.add(newEntry);
        }
        return entriesList;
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
