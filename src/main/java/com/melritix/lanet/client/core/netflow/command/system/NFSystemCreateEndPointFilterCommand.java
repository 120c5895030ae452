/*
 * Builds a display filter that matches the request's IP ranges, with one entry per range, each set
 * to match either the source or the destination address. An inner NFSystemCommandImpl holds the
 * controller, model and request, and every accessor forwards to it. execute fetches a repository
 * set from the model's display filter manager. It hands that set, this command and the fixed name
 * "Custom End Point Filter" to NFDisplayFilterCommandHelper. The command passes itself as the
 * NFCreateDisplayFilterCommand whose createDisplayFilterEntries turns the request's ranges into
 * IP-only entries.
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

/**
 * Implements two roles: an NFSystemCommand that the system controller runs, and an
 * NFCreateDisplayFilterCommand that supplies entries to the display filter helper.
 */
public class NFSystemCreateEndPointFilterCommand implements NFSystemCommand<NFSystemCreateEndPointFilterRequest, NFCommandDisplayFilterResult>, NFCreateDisplayFilterCommand {

    //===== Private fields
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Delegate that owns the controller, model and request. It is typed with wildcards, so
     * getRequest and execute must cast its request back to the end point request type.
     */
    private final NFSystemCommand<?, ?> command;
    //===== Constructors
    public NFSystemCreateEndPointFilterCommand(final NFSystemController controller, final NFSystemModel model, final NFSystemRequest request) {
        super();
        // The request is stored as a plain NFSystemRequest. A request of another type is not
        // rejected here; it fails with ClassCastException the first time getRequest, execute or
        // createDisplayFilterEntries casts it.
        this.command = new NFSystemCommandImpl( controller, model, request );
    }

    //===== Public accessors
    @Override
    public NFSystemCommands getType() {
        return command.getType();
    }
    //=====
    @Override
    public NFSystemCreateEndPointFilterRequest getRequest() {
        // Narrowing cast of the delegate's request; it relies on the constructor having received
        // an NFSystemCreateEndPointFilterRequest.
        return (NFSystemCreateEndPointFilterRequest) command.getRequest();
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
        final NFSystemCreateEndPointFilterRequest request = (NFSystemCreateEndPointFilterRequest) command.getRequest();

        // The manager comes from the model's services on every call rather than being cached in a
        // field.
        final NFDisplayFilterClientManager displayFilterManager = getModel().getServices().getNFDisplayFilterManager();
        // The set fetched here goes to the helper. createDisplayFilterEntries receives a
        // repository set as its argument but does not read it in this class.
        final NFDisplayFilterRepositorySet repositorySet = displayFilterManager.getRepositorySetCopy();

        // The request decides whether a dialog is shown. The fixed string is the name this command
        // offers for the new filter.
        return NFDisplayFilterCommandHelper.createNewDisplayFilterFromEntryForSystemCommands(getModel().getServices(),
                                                                                             getController(),
                                                                                             request.getSource(),
                                                                                             this,
                                                                                             request.shouldDisplayDialog(),
                                                                                             "Custom End Point Filter",
                                                                                             repositorySet);
    }

    //===== Methods from NFCreateDisplayFilterCommand
    @Override
    public List<NFDisplayFilterEntry> createDisplayFilterEntries(final NFDisplayFilterRepositorySet repositorySet) throws Exception {
        final NFSystemCreateEndPointFilterRequest request = (NFSystemCreateEndPointFilterRequest) command.getRequest();

        // The order of the returned entries follows the order of the request's range list. An
        // empty range list yields an empty entry list.
        final List<NFDisplayFilterEntry> entriesList = new ArrayList<>();
        // One set instance, holding only FilterOn.IP, is passed to every entry built in the loop,
        // so IP addresses are the only criterion enabled.
        final Set<FilterOn> filterOnSet = EnumSet.of(FilterOn.IP);
        for( final IpAddressRange ipRange : request.getIpRangeList() ) {
            // Exactly one of these two filters becomes non-null, according to the range's IP
            // version; the other stays null for the entry's unused address family.
            Ipv4AddressSourceDestinationFilter ipv4Filter = null;
            Ipv6AddressSourceDestinationFilter ipv6Filter = null;
            IpVersionMatchType ipVersionMatchType;

            // Only IPV6 takes the IPv6 path. Every other version value, IPv4 included, falls to
            // default and is treated as IPv4.
            switch (ipRange.getIpVersion()) {
                case IPV6:
                    ipVersionMatchType = IpVersionMatchType.IPv6;
                    // isSourceIp picks both the match type and which address slot gets the
                    // formatted range. For a range with isSourceIp false, the result is
                    // DESTINATION, source "", and destination set to ipRange.format(); when true,
                    // the two strings swap.
                    ipv6Filter = Ipv6AddressSourceDestinationFilter.newInstance(request.isSourceIp() ? SourceDestinationMatchType.SOURCE : SourceDestinationMatchType.DESTINATION,
                                                                                request.isSourceIp() ? ipRange.format() : "",
                                                                                !request.isSourceIp() ? ipRange.format() : "");
                    break;
                default:
                    ipVersionMatchType = IpVersionMatchType.IPv4;
                    // Same source/destination selection as the IPv6 branch, using the IPv4 filter
                    // type.
                    ipv4Filter = Ipv4AddressSourceDestinationFilter.newInstance(request.isSourceIp() ? SourceDestinationMatchType.SOURCE : SourceDestinationMatchType.DESTINATION,
                                                                                request.isSourceIp() ? ipRange.format() : "",
                                                                                !request.isSourceIp() ? ipRange.format() : "");
                    break;
            }

            // Every argument is positional. The IP version and the one non-null address filter
            // vary per range; the other criteria are null or 0, and the filter action comes from
            // the request.
            final NFDisplayFilterSettingsEntry newEntry = NFDisplayFilterSettingsEntry.newFixedColorMappingInstance(true,
                                                                                                                    request.getFilterAction(),
                                                                                                                    ipVersionMatchType,
                                                                                                                    filterOnSet,
                                                                                                                    null, null, null,
                                                                                                                    ipv4Filter,
                                                                                                                    ipv6Filter,
                                                                                                                    0, null,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    null, null, null, null, null, null, null, null, null,
                                                                                                                    null, null, null, null, null, null, null, null, null);
            // Each range adds exactly one entry, so the list size equals the number of ranges.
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
        // The execution id and the background flag both come from the delegate, so this class adds
        // no scheduling behaviour of its own.
        return command.getExecutionId();
    }
    //=====
    @Override
    public boolean isBackgroundTask() {
        return command.isBackgroundTask();
    }
}
