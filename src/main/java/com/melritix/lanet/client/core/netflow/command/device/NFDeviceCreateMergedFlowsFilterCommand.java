/*
 * Builds one display filter from several flows selected in a device view. execute follows the same
 * path as the single-flow command: a repository set from the display filter manager, this command
 * and the request's source, view ID and dialog flag go to the shared helper under the prefix
 * "Custom Flows Filter". createDisplayFilterEntries looks up each requested flow ID in the model
 * and turns each flow it finds into an entry. Every entry filters on DSCP, IP and
 * protocol/application with strict matching, whatever the request's own settings are. Duplicate
 * entries are collapsed, and the rest keep request order.
 */
package com.melritix.lanet.client.core.netflow.command.device;

import com.melritix.lanet.client.core.netflow.command.NFCommandImpl;
import com.melritix.lanet.client.core.netflow.command.system.NFCommandDisplayFilterResult;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.netflow.filters.display.NFCreateDisplayFilterCommand;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterCommandHelper;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateMergedFlowFilterRequest;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceCreateMergedFlowsFilterCommand extends NFCommandImpl<NFController, NFModel, NFDeviceCreateMergedFlowFilterRequest, NFCommandDisplayFilterResult> implements NFCreateDisplayFilterCommand {

    private final static Logger LOGGER = LogManager.getLogger();

    public NFDeviceCreateMergedFlowsFilterCommand(NFController controller, NFModel model, NFDeviceCreateMergedFlowFilterRequest request) {
        super(controller, model, request);
    }

    @Override
    public NFCommandDisplayFilterResult execute() {
        NFDeviceCreateMergedFlowFilterRequest request = getRequest();

        NFDisplayFilterClientManager displayFilterManager = getModel().getClientServices().getNFDisplayFilterManager();
        NFDisplayFilterRepositorySet repositorySet = displayFilterManager.getRepositorySetCopy();
        return NFDisplayFilterCommandHelper.createNewDisplayFilterFromEntryForDeviceCommands(getModel().getClientServices(), getController(), request.getSource(), request.getViewId(), this, request.shouldDisplayDialog(), "Custom Flows Filter", repositorySet);
    }

    @Override
    public List<NFDisplayFilterEntry> createDisplayFilterEntries(NFDisplayFilterRepositorySet repositorySet) throws Exception {
        NFDeviceCreateMergedFlowFilterRequest request = getRequest();

        // The same fixed criteria apply to every flow. The helper works on its own copy of this
        // set, so a criterion removed for one flow is still present for the next.
        Set<FilterOn> filterOnSet = EnumSet.of(FilterOn.DSCP, FilterOn.IP, FilterOn.PROTOCOL_APPLICATION);
        // LinkedHashSet keeps first-seen order and drops any entry equal to one already added, as
        // decided by the entry type's equals and hashCode. Two flows that yield equal entries
        // therefore give a single entry.
        Set<NFDisplayFilterEntry> entriesSet = new LinkedHashSet<>();
        // A flow ID that is not found is logged and skipped rather than failing the request; if no
        // ID resolves, the returned list is empty.
        for (UUID flowId : request.getFlowIds()) {
            NetFlowEntry nfEntry = NFDisplayFilterCommandHelper.extractNetFlowEntryFromModel(request.getViewId(), getModel(), flowId);
            if (nfEntry != null) {
                // Exceptions from the helper are not caught here, so one failing flow ends the
                // whole method and no entries are returned.
                final NFDisplayFilterSettingsEntry newEntry = NFDeviceFilterHelper.createNFFilterEntry(nfEntry, filterOnSet, true, request.getFilterAction(), repositorySet, getModel().getClientServices().getPortAssignmentsManager());
                if (newEntry != null) {
                    entriesSet.add(newEntry);
                }
            } else {
                LOGGER.error("Unable to get bean with ID " + flowId + " from model");
            }
        }
        // The entries are copied into a list in the set's insertion order because the interface
        // returns a List.
        List<NFDisplayFilterEntry> entriesList = new ArrayList<>();
        entriesList.addAll(entriesSet);
        return entriesList;
    }
}
