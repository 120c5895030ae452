/*
 * Creates a display filter entry that matches flows by device interface and appends it to the
 * current filter of the request's view through NFDisplayFilterCommandHelper. execute collects the
 * services, the controller, the source, the view id, the dialog flag and a repository set, then
 * passes them to the helper with this command. createDisplayFilterEntries builds a single entry
 * from the request's device serial, interface name and interface direction.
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

public class NFDeviceAddInterfaceFilterCommand extends NFCommandImpl<NFController, NFModel, NFDeviceCreateInterfaceFilterRequest, NFCommandDisplayFilterResult> implements NFCreateDisplayFilterCommand {
	private static final Logger LOGGER = LogManager.getLogger();

	public NFDeviceAddInterfaceFilterCommand(final NFController controller, final NFModel model, final NFDeviceCreateInterfaceFilterRequest request) {
		super(controller, model, request);
	}

	/**
	 * This command is passed to the helper as the NFCreateDisplayFilterCommand that supplies the
	 * entries. The helper's result is returned unchanged.
	 */
	@Override
	public NFCommandDisplayFilterResult execute() {
		final NFDeviceCreateInterfaceFilterRequest request = getRequest();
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
	 * Always returns a list holding exactly one entry, built only from request fields.
	 */
	@Override
	public List<NFDisplayFilterEntry> createDisplayFilterEntries(final NFDisplayFilterRepositorySet repositorySet) throws Exception {
		final NFDeviceCreateInterfaceFilterRequest request = getRequest();
		// Interface is the only criterion selected. No IP, DSCP or protocol filter is supplied to
		// the entry.
		final Set<FilterOn> filterOnSet = EnumSet.of(FilterOn.INTERFACE);
		// The three values are read straight from the request and are not checked here.
		final FlowInterfaceFilter interfaceFilter = FlowInterfaceFilter.newInstance(request.getDeviceSerial(), request.getInterfaceName(), request.getInterfaceFilterDirection());
		// The IP version match is fixed at IPv4 whatever the interface is. The interface filter
		// takes the twelfth positional slot and the other optional settings are null, so
		// reordering the arguments would bind it to another parameter.
		final NFDisplayFilterSettingsEntry newEntry = NFDisplayFilterSettingsEntry.newFixedColorMappingInstance(
				true,
				request.getFilterAction(),
				IpVersionMatchType.IPv4,
				filterOnSet,
				null, null, null,
				null, null, 0,
				null, interfaceFilter, null,
				null, null, null, null, null,
				null, null, null, null,
				null, null, null,
				null, null, null, null, null, null
		);
		final List<NFDisplayFilterEntry> entriesList = new ArrayList<>();
		entriesList.add(newEntry);
		return entriesList;
	}

}
