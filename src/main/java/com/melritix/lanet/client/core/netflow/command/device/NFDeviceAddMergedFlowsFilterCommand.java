/*
 * Builds one display filter entry for each of several flows selected in a view and appends them
 * all to that view's current filter through NFDisplayFilterCommandHelper. execute hands the
 * services, controller, source, view id, dialog flag and repository set to the helper along with
 * this command. createDisplayFilterEntries looks up each flow id in the model and passes each flow
 * that is found to NFDeviceFilterHelper, using a fixed set of match fields.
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
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateMergedFlowFilterRequest;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceAddMergedFlowsFilterCommand extends NFCommandImpl<NFController, NFModel, NFDeviceCreateMergedFlowFilterRequest, NFCommandDisplayFilterResult> implements NFCreateDisplayFilterCommand {
	private static final Logger LOGGER = LogManager.getLogger();

	public NFDeviceAddMergedFlowsFilterCommand(final NFController controller, final NFModel model, final NFDeviceCreateMergedFlowFilterRequest request) {
		super(controller, model, request);
	}

	@Override
	public NFCommandDisplayFilterResult execute() {
		final NFDeviceCreateMergedFlowFilterRequest request = getRequest();
		final NFDisplayFilterClientManager displayFilterManager = getModel().getClientServices().getNFDisplayFilterManager();
		final NFDisplayFilterRepositorySet repositorySet = displayFilterManager.getRepositorySetCopy();
		return NFDisplayFilterCommandHelper.appendNewDisplayFilterFromEntryToCurrentFilterForDeviceCommands(
				getModel().getClientServices(),
				getController(),
				request.getSource(),
				request.getViewId(),
				this,
				request.shouldDisplayDialog(),
				repositorySet
		);
	}

	/**
	 * The returned list can be shorter than the request's flow id list, and it can be empty. Flows
	 * that are missing from the model and flows for which no entry is produced are skipped.
	 */
	@Override
	public List<NFDisplayFilterEntry> createDisplayFilterEntries(NFDisplayFilterRepositorySet repositorySet) throws DuplicateNameException, DuplicateAlternateIdException {
		final NFDeviceCreateMergedFlowFilterRequest request = getRequest();
		final List<NFDisplayFilterEntry> entriesList = new ArrayList<>();
		// Every flow is matched on DSCP, IP and protocol/application, whatever the request holds.
		// The same set object is reused for each flow.
		final Set<FilterOn> filterOnSet = EnumSet.of(FilterOn.DSCP, FilterOn.IP, FilterOn.PROTOCOL_APPLICATION);
		for(UUID flowId : request.getFlowIds()) {
			final NetFlowEntry nfEntry = NFDisplayFilterCommandHelper.extractNetFlowEntryFromModel(request.getViewId(), getModel(), flowId);
			if(nfEntry != null) {
				// Strict matching is always true here. Only the filter action comes from the
				// request.
				NFDisplayFilterSettingsEntry newEntry = NFDeviceFilterHelper.createNFFilterEntry(nfEntry, filterOnSet, true, request.getFilterAction(), repositorySet, getModel().getClientServices().getPortAssignmentsManager());
				if(newEntry != null) {
					entriesList.add(newEntry);
				}
			} else {
				// A missing flow is logged and skipped, and the remaining flow ids are still
				// processed.
				LOGGER.error("Unable to get flow with ID " + flowId + " from model");
			}
		}
		return entriesList;
	}
}
