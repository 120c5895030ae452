/*
 * Builds a display filter from one flow picked in a device view. execute fetches a repository set
 * from the display filter manager and passes it to the shared helper together with this command,
 * the request's source, view ID and dialog flag, and a name prefix. As an
 * NFCreateDisplayFilterCommand, this command supplies the filter entries through
 * createDisplayFilterEntries. That method finds the flow in the model by the request's view and
 * flow IDs and has NFDeviceFilterHelper turn it into an entry, using the request's filter-on set,
 * strict-matching flag and action.
 */
package com.melritix.lanet.client.core.netflow.command.device;

import com.melritix.lanet.client.core.netflow.command.NFCommandImpl;
import com.melritix.lanet.client.core.netflow.command.system.NFCommandDisplayFilterResult;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.netflow.filters.display.NFCreateDisplayFilterCommand;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterCommandHelper;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateFlowFilterRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceCreateFlowFilterCommand extends NFCommandImpl<NFController, NFModel, NFDeviceCreateFlowFilterRequest, NFCommandDisplayFilterResult> implements NFCreateDisplayFilterCommand {

    private final static Logger LOGGER = LogManager.getLogger();

    public NFDeviceCreateFlowFilterCommand(NFController controller, NFModel model, NFDeviceCreateFlowFilterRequest request) {
        super(controller, model, request);
    }

    @Override
    public NFCommandDisplayFilterResult execute() {
        NFDeviceCreateFlowFilterRequest request = getRequest();

        NFDisplayFilterClientManager displayFilterManager = getModel().getClientServices().getNFDisplayFilterManager();
        NFDisplayFilterRepositorySet repositorySet = displayFilterManager.getRepositorySetCopy();
        // The string literal is the name prefix given to the helper for the new filter; whether a
        // dialog is shown is left to the request's flag.
        return NFDisplayFilterCommandHelper.createNewDisplayFilterFromEntryForDeviceCommands(getModel().getClientServices(), getController(), request.getSource(), request.getViewId(), this, request.shouldDisplayDialog(), "Custom Flow Filter ", repositorySet);
    }

    @Override
    public List<NFDisplayFilterEntry> createDisplayFilterEntries(NFDisplayFilterRepositorySet repositorySet) throws DuplicateNameException, DuplicateAlternateIdException {
        NFDeviceCreateFlowFilterRequest request = getRequest();
        List<NFDisplayFilterEntry> newEntries = new ArrayList<>();
        NetFlowEntry nfEntry = NFDisplayFilterCommandHelper.extractNetFlowEntryFromModel(request.getViewId(), getModel(), request.getFlowId());
        if (nfEntry != null) {
            // The helper drops any requested criterion that the flow record lacks, so the entry
            // may filter on fewer fields than the request's filter-on set names.
            NFDisplayFilterSettingsEntry newEntry = NFDeviceFilterHelper.createNFFilterEntry(nfEntry, request.getFilterOnSet(), request.useStrictMatching(), request.getFilterAction(), repositorySet, getModel().getClientServices().getPortAssignmentsManager());
            if (newEntry != null) {
                newEntries.add(newEntry);
            }
        } else {
            LOGGER.error("Unable to get flow with ID " + request.getFlowId() + " from model");
        }
        return newEntries;
    }
}
