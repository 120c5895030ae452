package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElement;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsDevicesQueryResult;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.SsidFilter;
import com.melritix.lanet.server.core.tech.netflow.job.device.FlowOptionsDevicesQueryCancellable;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowOptionsDevicesQueryTaskRequest;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns SSID-name filter elements into SsidFilter instances that share a single SSID ID to SSID
 * name options lookup.
 */
public class NFDisplayFilterSsidResolver {
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * The options type is looked up by name once, when the class loads, and every query reuses it.
   */
  private static final ImmutableSet<FlowOptionsType> FLOW_OPTIONS_TYPES = CollectionUtils.toImmutableSet(
    FlowOptionsTypeManager.DEFAULT_INSTANCE.getFlowOptionsType("Wireless SSID ID to SSID")
  );

  private final ServerNodeDistributionService serverNodeDistributionService;

  /**
   * Creates an NFDisplayFilterSsidResolver instance.
   *
   * @param serverNodeDistributionService getting wireless SSID ID options records is not done in memory, so it is necessary to have a
   *                                      flow options query service available to go query a data store for the data.
   */
  public NFDisplayFilterSsidResolver(final ServerNodeDistributionService serverNodeDistributionService) {
    ValidationUtils.checkNull(serverNodeDistributionService);

    this.serverNodeDistributionService = serverNodeDistributionService;
  }

  /**
   * Returns the NetFlow display filters derived from converting each of the SSIDs specified in <code>flexFilterElementSsidNames</code> to SSID
   * IDs and then creating a NetFlow display filter for each one.
   *
   * @param optionsQueryScope          the flow options records data scope to use when calling the flow options query service.
   * @param flexFilterElementSsidNames the list of SSID names to convert into filters.
   * @return the NetFlow display filters derived from converting each of the SSIDs specified in <code>flexFilterElementSsidNames</code> to SSID
   * IDs and then creating a NetFlow display filter for each one.
   */
  public List<Filter> resolveFilterElementsToFilters(
    final OptionsQueryScope optionsQueryScope,
    final Collection<FlexFilterElement<?>> flexFilterElementSsidNames
  ) {
    ValidationUtils.checkNull(optionsQueryScope);
    ValidationUtils.checkNull(flexFilterElementSsidNames);

    // Step 1: Go call the flow options query service to get the flow options records we want to search through (SSID ID -> SSID name mapping).
    Set<DeviceSerial> devicesToQuery = optionsQueryScope.getDeviceSerials();
    // The query is scoped to the devices and end time in optionsQueryScope, and covers only the
    // SSID options type.
    NodeFlowOptionsDevicesQueryTaskRequest nodeFlowOptionsQueryRequest = new NodeFlowOptionsDevicesQueryTaskRequest(optionsQueryScope.getEndTimeMillis(), devicesToQuery, FLOW_OPTIONS_TYPES);

    FlowOptionsDevicesQueryResult flowOptionsQueryResult = null;
    try {
      // Any exception from the options query is logged with its stack trace, and the query
      // result becomes EMPTY_INSTANCE. Filters are still built, but they have no SSID records to
      // look through.
      flowOptionsQueryResult = new FlowOptionsDevicesQueryCancellable(nodeFlowOptionsQueryRequest, serverNodeDistributionService).call();
    } catch (Exception e) {
      LOGGER.warn("Exception occurred while querying for wireless SSID options records; SSID filters will match no records.", e);
      flowOptionsQueryResult = FlowOptionsDevicesQueryResult.EMPTY_INSTANCE;
    }

    // A copy that is never reassigned, so the lambda below can capture it.
    FlowOptionsDevicesQueryResult flowOptionsQueryResultFinal = flowOptionsQueryResult;

    // Step 2: Take the SSID names to search for and convert them to SsidFilter instances, which are specialized post-query filters that will know how
    // to look through the flow options records to get SSID IDs that can then be used to filter with.
    return flexFilterElementSsidNames.stream()
      .distinct()
      .map(flexFilterElement -> new SsidFilter((String) flexFilterElement.getValue(), flowOptionsQueryResultFinal))
      .collect(Collectors.toList());
  }
}
