/*
 * Turns a system endpoint filter request into display filter entries, one per IP address range,
 * and appends them to the current display filter. Command plumbing such as type, request, model,
 * controller, execution id and background flag is delegated to an NFSystemCommandImpl built from
 * the constructor arguments. execute takes a copy of the display filter repository set and passes
 * it to NFDisplayFilterCommandHelper, with this command as the NFCreateDisplayFilterCommand.
 * createDisplayFilterEntries is the entry-building method that type declares. The request's
 * isSourceIp flag decides whether each entry matches source or destination addresses.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemCreateEndPointFilterRequest;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.netflow.filters.display.NFCreateDisplayFilterCommand;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterCommandHelper;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv6AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSystemAddEndPointFilterCommand implements NFSystemCommand<NFSystemCreateEndPointFilterRequest,
        NFCommandDisplayFilterResult>, NFCreateDisplayFilterCommand {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Delegate that stores the controller, model and request; every getter forwards to it.
     */
    private final NFSystemCommand<?, ?> command;

    public NFSystemAddEndPointFilterCommand(final NFSystemController controller, final NFSystemModel model,
            final NFSystemRequest request) {
        // The request is accepted as a plain NFSystemRequest but must be an
        // NFSystemCreateEndPointFilterRequest: getRequest, execute and createDisplayFilterEntries
        // cast it and would throw ClassCastException on any other type.
        command = new NFSystemCommandImpl(controller, model, request);
    }

    @Override
    public NFSystemCommands getType() {
        return command.getType();
    }

    @Override
    public NFSystemCreateEndPointFilterRequest getRequest() {
        // Narrows the delegate's request to the type this command handles.
        return (NFSystemCreateEndPointFilterRequest) command.getRequest();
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
        final NFSystemCreateEndPointFilterRequest request = (NFSystemCreateEndPointFilterRequest) command.getRequest();
        final NFDisplayFilterClientManager displayFilterManager = getModel()
                .getServices()
                .getNFDisplayFilterManager();
        // The helper receives a copy obtained from the manager, not the manager's own set.
        final NFDisplayFilterRepositorySet repositorySet = displayFilterManager.getRepositorySetCopy();

        // Passes the model's services, the controller, the request's source, this command, the
        // request's dialog flag and the copied set, and returns the helper's result unchanged.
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
        final NFSystemCreateEndPointFilterRequest request = (NFSystemCreateEndPointFilterRequest) command.getRequest();

        final List<NFDisplayFilterEntry> entriesList = new ArrayList<>();

        // One set, holding only IP, is handed to every entry built in the loop.
        final Set<FilterOn> filterOnSet = EnumSet.of(FilterOn.IP);
        // An empty range list yields an empty entry list.
        for (final IpAddressRange ipRange : request.getIpRangeList()) {

            Ipv4AddressSourceDestinationFilter ipv4Filter = null;
            Ipv6AddressSourceDestinationFilter ipv6Filter = null;
            IpVersionMatchType ipVersionMatchType;

            // The range's IP version makes exactly one of ipv4Filter and ipv6Filter non-null; the
            // other stays null in the entry.
            switch (ipRange.getIpVersion()) {
                case IPV6:
                    ipVersionMatchType = IpVersionMatchType.IPv6;
                    // With isSourceIp true the match type is SOURCE, the formatted range fills the
                    // source slot and the destination slot is an empty string. With false the
                    // match type is DESTINATION and the two slots swap. Example: a source request
                    // for an IPv6 range gives (SOURCE, range.format(), "").
                    ipv6Filter =
                            Ipv6AddressSourceDestinationFilter.newInstance(
                                    request.isSourceIp() ? SourceDestinationMatchType.SOURCE
                                            : SourceDestinationMatchType.DESTINATION,
                                    request.isSourceIp() ? ipRange.format() : "",
                                    !request.isSourceIp() ? ipRange.format() : "");
                    break;
                // Every version other than IPV6 is handled as IPv4, with the same source and
                // destination rule as the IPv6 case.
                default:
                    ipVersionMatchType = IpVersionMatchType.IPv4;
                    ipv4Filter =
                            Ipv4AddressSourceDestinationFilter.newInstance(
                                    request.isSourceIp() ? SourceDestinationMatchType.SOURCE
                                            : SourceDestinationMatchType.DESTINATION,
                                    request.isSourceIp() ? ipRange.format() : "",
                                    !request.isSourceIp() ? ipRange.format() : "");
                    break;
            }

            // The entry carries the request's filter action, the chosen IP version match type, the
            // IP-only set and the single non-null address filter. The remaining arguments are
            // fixed literals.
            final NFDisplayFilterSettingsEntry newEntry =
                    NFDisplayFilterSettingsEntry.newFixedColorMappingInstance(
                            true,
                            request.getFilterAction(),
                            ipVersionMatchType,
                            filterOnSet,
                            null,
                            null,
                            null,
                            ipv4Filter,
                            ipv6Filter,
                            0,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null);

            entriesList.add(newEntry);
        }

        return entriesList;
    }
}
