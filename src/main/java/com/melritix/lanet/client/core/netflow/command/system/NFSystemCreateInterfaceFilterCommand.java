/*
 * Creates a display filter with one entry that matches flows on a single interface. The interface
 * is identified by the request's device serial, interface name and direction. execute takes a
 * repository set from the model's display filter manager. It passes that set, this command and the
 * name "Custom Interface Filter" to NFDisplayFilterCommandHelper. createDisplayFilterEntries
 * ignores its repository set argument and builds the entry directly with INTERFACE as its only
 * enabled criterion. Controller, model and request are held by an inner NFSystemCommandImpl that
 * every accessor forwards to.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemCreateInterfaceFilterRequest;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.netflow.filters.display.NFCreateDisplayFilterCommand;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterCommandHelper;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.FlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSystemCreateInterfaceFilterCommand implements NFSystemCommand<NFSystemCreateInterfaceFilterRequest, NFCommandDisplayFilterResult>, NFCreateDisplayFilterCommand {

    //===== Private fields
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Wildcard-typed delegate owning the controller, model and request; callers here cast its
     * request to NFSystemCreateInterfaceFilterRequest.
     */
    private final NFSystemCommand<?, ?> command;
    //===== Constructors
    public NFSystemCreateInterfaceFilterCommand(final NFSystemController controller, final NFSystemModel model, final NFSystemRequest request) {
        super();
        // Whether the request has the expected type is not checked here; a mismatch surfaces as
        // ClassCastException at the first cast.
        this.command = new NFSystemCommandImpl( controller, model, request );
    }

    //===== Public accessors
    @Override
    public NFSystemCommands getType() {
        return command.getType();
    }
    //=====
    @Override
    public NFSystemCreateInterfaceFilterRequest getRequest() {
        // Narrowing cast, valid only when the constructor was given an interface filter request.
        return (NFSystemCreateInterfaceFilterRequest) command.getRequest();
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
        final NFSystemCreateInterfaceFilterRequest request = (NFSystemCreateInterfaceFilterRequest) command.getRequest();

        final NFDisplayFilterClientManager displayFilterManager = getModel().getServices().getNFDisplayFilterManager();
        // The fetched set is passed to the helper. createDisplayFilterEntries below receives a
        // repository set but does not use it.
        final NFDisplayFilterRepositorySet repositorySet = displayFilterManager.getRepositorySetCopy();

        // The filter name is the fixed string here, not a value from the request.
        return NFDisplayFilterCommandHelper.createNewDisplayFilterFromEntryForSystemCommands(getModel().getServices(),
                                                                                             getController(),
                                                                                             request.getSource(),
                                                                                             this,
                                                                                             request.shouldDisplayDialog(),
                                                                                             "Custom Interface Filter",
                                                                                             repositorySet);
    }

    //===== Methods from NFCreateDisplayFilterCommand
    @Override
    public List<NFDisplayFilterEntry> createDisplayFilterEntries(final NFDisplayFilterRepositorySet repositorySet) throws Exception {
        final NFSystemCreateInterfaceFilterRequest request = (NFSystemCreateInterfaceFilterRequest) command.getRequest();

        // INTERFACE is the only criterion enabled, so the null address, protocol and other slots
        // below are not matched on.
        final Set<FilterOn> filterOnSet = EnumSet.of(FilterOn.INTERFACE);

        // All three interface values come straight from the request; none is validated in this
        // class.
        final FlowInterfaceFilter interfaceFilter = FlowInterfaceFilter.newInstance(request.getDeviceSerial(),
                                                                                    request.getInterfaceName(),
                                                                                    request.getInterfaceFilterDirection());

        // Arguments are positional. Both IP address filter slots stay null, and the interface
        // filter goes in the twelfth argument, a slot the end point command leaves null. The IP
        // version is fixed to IPv4 whatever the interface carries.
        final NFDisplayFilterSettingsEntry newEntry = NFDisplayFilterSettingsEntry.newFixedColorMappingInstance(true,
                                                                                                                request.getFilterAction(),
                                                                                                                IpVersionMatchType.IPv4,
                                                                                                                filterOnSet,
                                                                                                                null, null, null, null, null, 0,
                                                                                                                null,
                                                                                                                interfaceFilter,
                                                                                                                null,
                                                                                                                null, null, null, null, null, null, null, null, null,
                                                                                                                null, null, null, null, null, null, null, null, null);
        // The result always holds exactly this one entry.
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
        // Execution id and background flag come unchanged from the delegate.
        return command.getExecutionId();
    }
    //=====
    @Override
    public boolean isBackgroundTask() {
        return command.isBackgroundTask();
    }
}
