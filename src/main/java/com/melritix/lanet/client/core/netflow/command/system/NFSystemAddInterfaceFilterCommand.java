/*
 * Builds one display filter entry that matches a device interface and appends it to the current
 * display filter; the interface is identified by the request's device serial, interface name and
 * direction. Command plumbing forwards to an NFSystemCommandImpl created from the constructor's
 * controller, model and request. execute copies the display filter repository set and passes it to
 * NFDisplayFilterCommandHelper, with this command as the NFCreateDisplayFilterCommand. The entry
 * is built from request fields alone.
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

public class NFSystemAddInterfaceFilterCommand implements NFSystemCommand<NFSystemCreateInterfaceFilterRequest,
        NFCommandDisplayFilterResult>, NFCreateDisplayFilterCommand {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Delegate holding the controller, model and request; each getter forwards to it.
     */
    private final NFSystemCommand<?, ?> command;

    public NFSystemAddInterfaceFilterCommand(final NFSystemController controller,
            final NFSystemModel model,
            final NFSystemRequest request) {
        // The request must be an NFSystemCreateInterfaceFilterRequest: getRequest, execute and
        // createDisplayFilterEntries cast it and would throw ClassCastException on any other type.
        command = new NFSystemCommandImpl(controller, model, request);
    }

    @Override
    public NFSystemCommands getType() {
        return command.getType();
    }

    @Override
    public NFSystemCreateInterfaceFilterRequest getRequest() {
        return (NFSystemCreateInterfaceFilterRequest) command.getRequest();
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
        final NFSystemCreateInterfaceFilterRequest request = (NFSystemCreateInterfaceFilterRequest) command.getRequest();
        final NFDisplayFilterClientManager displayFilterManager = getModel()
                .getServices()
                .getNFDisplayFilterManager();
        // This is a copy from the manager, so the helper does not work on the manager's own set.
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
        final NFSystemCreateInterfaceFilterRequest request = (NFSystemCreateInterfaceFilterRequest) command.getRequest();

        // INTERFACE is the only criterion in the set, and both IP address filter slots of the
        // entry are passed as null.
        final Set<FilterOn> filterOnSet = EnumSet.of(FilterOn.INTERFACE);

        // The three request values go straight into the interface filter, with no checks in this
        // method.
        final FlowInterfaceFilter interfaceFilter =
                FlowInterfaceFilter.newInstance(
                        request.getDeviceSerial(),
                        request.getInterfaceName(),
                        request.getInterfaceFilterDirection());

        // The IP version match type is fixed at IPv4 for every interface entry. The interface
        // filter sits in the slot after the numeric 0, and the filter action is the only other
        // value taken from the request.
        final NFDisplayFilterSettingsEntry newEntry = NFDisplayFilterSettingsEntry.newFixedColorMappingInstance(
                true,
                request.getFilterAction(),
                IpVersionMatchType.IPv4,
                filterOnSet,
                null,
                null,
                null,
                null,
                null,
                0,
                null,
                interfaceFilter,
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

        // The result is always a list of exactly one entry.
        final List<NFDisplayFilterEntry> entriesList = new ArrayList<>();
        entriesList.add(newEntry);
        return entriesList;
    }
}
