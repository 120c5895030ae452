/*
 * Builds a display filter that matches flows by one interface of a device, without reading any
 * flow data. execute fetches a repository set from the display filter manager and passes it to the
 * shared helper with this command, the request's source, view ID and dialog flag, and a name
 * prefix. createDisplayFilterEntries supplies a single entry whose only filter-on criterion is the
 * interface given by the request's device serial, interface name and direction, combined with the
 * request's filter action.
 */
package com.melritix.lanet.client.core.netflow.command.device;

import com.melritix.lanet.client.core.netflow.command.NFCommandImpl;
import com.melritix.lanet.client.core.netflow.command.system.NFCommandDisplayFilterResult;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.netflow.filters.display.NFCreateDisplayFilterCommand;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterCommandHelper;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.FlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateInterfaceFilterRequest;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceCreateInterfaceFilterCommand extends NFCommandImpl<NFController, NFModel, NFDeviceCreateInterfaceFilterRequest, NFCommandDisplayFilterResult> implements NFCreateDisplayFilterCommand {

    private final static Logger LOGGER = LogManager.getLogger();

    public NFDeviceCreateInterfaceFilterCommand(NFController controller, NFModel model, NFDeviceCreateInterfaceFilterRequest request) {
        super(controller, model, request);
    }

    @Override
    public NFCommandDisplayFilterResult execute() {
        NFDeviceCreateInterfaceFilterRequest request = getRequest();

        NFDisplayFilterClientManager displayFilterManager = getModel().getClientServices().getNFDisplayFilterManager();
        NFDisplayFilterRepositorySet repositorySet = displayFilterManager.getRepositorySetCopy();
        // The literal is the name prefix for the new filter; whether a dialog is shown depends on
        // the request's flag.
        return NFDisplayFilterCommandHelper.createNewDisplayFilterFromEntryForDeviceCommands(getModel().getClientServices(), getController(), request.getSource(), request.getViewId(), this, request.shouldDisplayDialog(), "Custom Interface Filter", repositorySet);
    }

    @Override
    public List<NFDisplayFilterEntry> createDisplayFilterEntries(NFDisplayFilterRepositorySet repositorySet) throws Exception {
        NFDeviceCreateInterfaceFilterRequest request = getRequest();
        // INTERFACE is the only criterion, so the entry filters on the interface alone even though
        // an IP version and other arguments are also passed.
        Set<FilterOn> filterOnSet = EnumSet.of(FilterOn.INTERFACE);
        FlowInterfaceFilter interfaceFilter = FlowInterfaceFilter.newInstance(request.getDeviceSerial(), request.getInterfaceName(), request.getInterfaceFilterDirection());
        // Built through the fixed-color-mapping factory with IPv4 as the match type. Apart from
        // the action, the filter-on set and interfaceFilter, the arguments are true, a single 0
        // and nulls. A change to this factory's parameter order must be mirrored in this
        // positional call.
        NFDisplayFilterSettingsEntry newEntry =  NFDisplayFilterSettingsEntry.newFixedColorMappingInstance(true, request.getFilterAction(), IpVersionMatchType.IPv4, filterOnSet, null,null, null, null, null, 0, null, interfaceFilter,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null);
        List<NFDisplayFilterEntry> newEntries = new ArrayList<>();
        newEntries.add(newEntry);
        return newEntries;
    }
}
