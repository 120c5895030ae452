/*
 * Creates a display filter entry from one existing flow in a view and appends it to that view's
 * current filter through NFDisplayFilterCommandHelper. execute passes the services, controller,
 * source, view id, dialog flag and repository set to the helper, with this command as the entry
 * builder. createDisplayFilterEntries finds the flow by view id and flow id and hands it to
 * NFDeviceFilterHelper.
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
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateFlowFilterRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceAddFlowFilterCommand extends NFCommandImpl<NFController, NFModel, NFDeviceCreateFlowFilterRequest, NFCommandDisplayFilterResult> implements NFCreateDisplayFilterCommand {
	private static final Logger LOGGER = LogManager.getLogger();

	public NFDeviceAddFlowFilterCommand(final NFController controller, final NFModel model, final NFDeviceCreateFlowFilterRequest request) {
		super(controller, model, request);
	}

	@Override
	public NFCommandDisplayFilterResult execute() {
		final NFDeviceCreateFlowFilterRequest request = getRequest();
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
	 * Returns at most one entry. The list is empty when the flow cannot be found in the model or
	 * when NFDeviceFilterHelper returns null.
	 */
	@Override
	public List<NFDisplayFilterEntry> createDisplayFilterEntries(NFDisplayFilterRepositorySet repositorySet) throws Exception {
		final NFDeviceCreateFlowFilterRequest request = getRequest();
		NFDisplayFilterSettingsEntry newEntry = null;
		// The flow is looked up by the request's view id and flow id in this command's model. A
		// null result means the flow is not available there.
		final NetFlowEntry entry = NFDisplayFilterCommandHelper.extractNetFlowEntryFromModel(request.getViewId(), getModel(), request.getFlowId());
		if(entry != null) {
			// The matched fields, the strict-matching flag and the filter action all come from the
			// request. The port assignments manager and the repository set are passed along
			// unchanged.
			newEntry = NFDeviceFilterHelper.createNFFilterEntry(
					entry,
					request.getFilterOnSet(),
					request.useStrictMatching(),
					request.getFilterAction(),
					repositorySet,
					getModel().getClientServices().getPortAssignmentsManager()
			);
		} else {
			// A missing flow is only logged. No exception is raised, so the caller receives an
			// empty list.
			LOGGER.error("Unable to get flow with ID " + request.getFlowId() + " from model");
		}
		final List<NFDisplayFilterEntry> newEntries = new ArrayList<>();
		if(newEntry != null) {
			newEntries.add(newEntry);
		}
		return newEntries;
	}

}
