/*
 * Defines a system command that builds a single display filter matching a subnet as either the
 * IPv4 source or the IPv4 destination of a flow. The class holds an NFSystemCommandImpl, built
 * from the controller, model and request, and hands type, model, controller, execution id and
 * background flag to it. execute() takes a copy of the current display filter repositories and
 * passes it, together with this object, to NFDisplayFilterCommandHelper. That is possible because
 * the class also implements NFCreateDisplayFilterCommand, whose createDisplayFilterEntries builds
 * the filter entry from the request's subnet, filter action and source flag.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemCreateSubnetFilterRequest;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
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

public class NFSystemCreateSubnetFilterCommand implements NFSystemCommand<NFSystemCreateSubnetFilterRequest, NFCommandDisplayFilterResult>, NFCreateDisplayFilterCommand {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared delegate for the common command state; the typed getters cast its request back to the
     * subnet request.
     */
    private final NFSystemCommand<?, ?> command;

    public NFSystemCreateSubnetFilterCommand(NFSystemController controller, NFSystemModel model, NFSystemRequest request) {
        this.command = new NFSystemCommandImpl(controller, model, request);
    }

    @Override
    public NFSystemCommands getType() {
        return command.getType();
    }

    @Override
    public NFSystemCreateSubnetFilterRequest getRequest() {
        // The cast assumes the constructor was given an NFSystemCreateSubnetFilterRequest, and it
        // throws ClassCastException otherwise.
        return (NFSystemCreateSubnetFilterRequest) command.getRequest();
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
    public NFCommandDisplayFilterResult execute() {
        // get request
        NFSystemCreateSubnetFilterRequest request = (NFSystemCreateSubnetFilterRequest) command.getRequest();

        // get settings
        NFDisplayFilterClientManager displayFilterManager = getModel().getServices().getNFDisplayFilterManager();
        // A copy is passed, so the helper works on a separate repository set from the one the
        // display filter manager holds.
        NFDisplayFilterRepositorySet repositorySet = displayFilterManager.getRepositorySetCopy();

        // execute
        return NFDisplayFilterCommandHelper.createNewDisplayFilterFromEntryForSystemCommands(getModel().getServices(), getController(), request.getSource(), this, request.shouldDisplayDialog(),
                "Custom Subnet Filter", repositorySet);
    }

    @Override
    public List<NFDisplayFilterEntry> createDisplayFilterEntries(NFDisplayFilterRepositorySet repositorySet) throws Exception {
        // repositorySet is ignored

        // get request
        NFSystemCreateSubnetFilterRequest request = (NFSystemCreateSubnetFilterRequest) command.getRequest();

        // The entry filters on IP addresses only; no other FilterOn criteria are set.
        final Set<FilterOn> filterOnSet = EnumSet.of(FilterOn.IP);

        Ipv4AddressSourceDestinationFilter ipv4Filter = null;
        Ipv6AddressSourceDestinationFilter ipv6Filter = null;
        IpVersionMatchType ipVersionMatchType = null;

        // The match type is always IPv4, so the IPv6 filter stays null and a subnet is only ever
        // matched as an IPv4 address.
        ipVersionMatchType = IpVersionMatchType.IPv4;
        // The source flag picks the match side and which of the two address arguments gets the
        // formatted subnet; the other gets an empty string. For example, with isSource() true the
        // match type is SOURCE and the subnet text goes in the first address argument. With
        // isSource() false the match type is DESTINATION and it goes in the second.
        ipv4Filter = Ipv4AddressSourceDestinationFilter.newInstance(request.isSource() ? SourceDestinationMatchType.SOURCE : SourceDestinationMatchType.DESTINATION,
                request.isSource() ? request.getSubnet().format() : "", 
                !request.isSource() ? request.getSubnet().format() : "");

        // create subnet filter entry
        final NFDisplayFilterSettingsEntry newEntry = NFDisplayFilterSettingsEntry.newFixedColorMappingInstance(true, request.getFilterAction(), ipVersionMatchType, filterOnSet, null,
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

        // result
        List<NFDisplayFilterEntry> newEntries = new ArrayList<>();
        // The returned list always holds exactly one entry.
        newEntries.add(newEntry);
        return newEntries;
    }

    @Override
    public void cancel() {
        // do nothing
    }

    /**
     * Undo has no effect for this command.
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
}
