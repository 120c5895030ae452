/*
 * Builds IP endpoint display filter entries from the request and uses NFDisplayFilterCommandHelper
 * to create a new display filter from them for the request's view.
 * NFDeviceAddEndPointFilterCommand, by contrast, appends its entries to the current filter.
 * execute collects the services, controller, source, view id, dialog flag and repository set and
 * passes them to the helper with this command. createDisplayFilterEntries turns each requested IP
 * range into one entry.
 */
package com.melritix.lanet.client.core.netflow.command.device;

import com.melritix.lanet.client.core.netflow.command.NFCommandImpl;
import com.melritix.lanet.client.core.netflow.command.system.NFCommandDisplayFilterResult;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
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
import com.melritix.lanet.remote.netflow.request.device.NFDeviceCreateEndPointFilterRequest;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceCreateEndPointFilterCommand extends NFCommandImpl<NFController, NFModel, NFDeviceCreateEndPointFilterRequest, NFCommandDisplayFilterResult> implements NFCreateDisplayFilterCommand {
	private static final Logger LOGGER = LogManager.getLogger();

	public NFDeviceCreateEndPointFilterCommand(final NFController controller, final NFModel model, final NFDeviceCreateEndPointFilterRequest request) {
		super(controller, model, request);
	}

	/**
	 * The new filter gets the fixed name "Custom End Point Filter". This command is passed as the
	 * NFCreateDisplayFilterCommand argument, and the helper's result is returned unchanged.
	 */
	@Override
	public NFCommandDisplayFilterResult execute() {
		final NFDeviceCreateEndPointFilterRequest request = getRequest();
		final NFDisplayFilterClientManager displayFilterManager = getModel().getClientServices().getNFDisplayFilterManager();
		final NFDisplayFilterRepositorySet repositorySet = displayFilterManager.getRepositorySetCopy();
		return NFDisplayFilterCommandHelper.createNewDisplayFilterFromEntryForDeviceCommands(
				getModel().getClientServices(),
				getController(),
				request.getSource(),
				request.getViewId(),
				this,
				request.shouldDisplayDialog(),
				"Custom End Point Filter",
				repositorySet
		);
	}

	/**
	 * Returns one entry per IP range, in request order, so an empty range list gives an empty
	 * list. Every entry carries the request's filter action and shares one FilterOn.IP set object.
	 */
	@Override
	public List<NFDisplayFilterEntry> createDisplayFilterEntries(NFDisplayFilterRepositorySet repositorySet) throws Exception {
		final NFDeviceCreateEndPointFilterRequest request = getRequest();
		final List<NFDisplayFilterEntry> entriesList = new ArrayList<>();
		final Set<FilterOn> filterOnSet = EnumSet.of(FilterOn.IP);
		for(IpAddressRange ipRange : request.getIpRangeList()) {
			Ipv4AddressSourceDestinationFilter ipv4Filter = null;
			Ipv6AddressSourceDestinationFilter ipv6Filter = null;
			IpVersionMatchType ipVersionMatchType;
			// Only IPV6 gets an IPv6 filter, and any other version is handled as IPv4. So exactly
			// one of ipv4Filter and ipv6Filter is set in each entry.
			switch(ipRange.getIpVersion()) {
				case IPV6: {
					ipVersionMatchType = IpVersionMatchType.IPv6;
					// When isSourceIp is true, a range formatted as X gives (SOURCE, X, ""); when
					// it is false it gives (DESTINATION, "", X).
					ipv6Filter = Ipv6AddressSourceDestinationFilter.newInstance(
							request.isSourceIp() ? SourceDestinationMatchType.SOURCE : SourceDestinationMatchType.DESTINATION,
							request.isSourceIp() ? ipRange.format() : "",
							!request.isSourceIp() ? ipRange.format() : ""
					);
				} break;
				default: {
					ipVersionMatchType = IpVersionMatchType.IPv4;
					// The same side selection as the IPv6 case, applied to an IPv4 filter.
					ipv4Filter = Ipv4AddressSourceDestinationFilter.newInstance(
							request.isSourceIp() ? SourceDestinationMatchType.SOURCE : SourceDestinationMatchType.DESTINATION,
							request.isSourceIp() ? ipRange.format() : "",
							!request.isSourceIp() ? ipRange.format() : ""
					);
				} break;
			}
			// The arguments are positional: the IPv4 and IPv6 filters take the eighth and ninth
			// slots, and the other optional settings are null. Shifting any value would bind it to
			// a different parameter.
			NFDisplayFilterSettingsEntry newEntry = NFDisplayFilterSettingsEntry.newFixedColorMappingInstance(
					true,
					request.getFilterAction(),
					ipVersionMatchType,
					filterOnSet,
					null, null, null,
					ipv4Filter, ipv6Filter, 0,
					null, null, null,
					null, null, null,
					null, null, null, null, null,
					null, null, null, null,
					null, null, null,
					null, null, null
			);
			entriesList.add(newEntry);
		}
		return entriesList;
	}

}
