/*
 * Builds the record filter for a flex NetFlow task and decides which device-to-interface map its
 * query should carry. The first constructor combines an optional fast exporter/interface filter
 * with those task display filters that have entries, and falls back to an accept-all filter when
 * neither is present. The second constructor takes a ready-made filter. Both then choose between
 * the full interface map and empty per-device maps built from the same serials, and both results
 * are fixed at construction and read through the getters.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.AcceptAllFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowMultipleFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.MultipleFilter;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFFlexTaskFilterSetup {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Never null after either constructor: the first constructor always assigns one of four filter
   * shapes, and the second rejects null.
   */
  private final Filter filter;
  /**
   * Kept only as the source for the query map; no getter exposes it directly.
   */
  private final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap;
  /**
   * Either the same instance as deviceToInterfaceInfoMap, or empty interface maps keyed by that
   * map's device serials.
   */
  private final DeviceToInterfaceInfoMap deviceToInterfaceInfoMapForQuery;

  /**
   * Both filter arguments and reportDefinition may be null; a null reportDefinition keeps the full
   * interface map unless the local-interface check already decided it.
   */
  public NFFlexTaskFilterSetup(ResolvedNFDisplayFilter[] taskFiltersForFastInterfaceFilter,
                               FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter,
                               DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                               ReportDefinition reportDefinition) {
    ValidationUtils.checkNull(deviceToInterfaceInfoMap);

    // Stays null when the input array is null; otherwise it holds only filters with entries and
    // may have length zero.
    ResolvedNFDisplayFilter[] nonEmptyTaskFiltersWithInterface = null;

    // Computed as an AND over every filter, so it stays true for a null array or when all filters
    // are empty; filters with 0 and 3 entries make it false.
    boolean isTaskFiltersWithInterfaceEmpty = true;

    if (taskFiltersForFastInterfaceFilter != null) {
      ArrayList<ResolvedNFDisplayFilter> nonEmptyTaskFiltersWithInterfaceList = new ArrayList<>();
      for (ResolvedNFDisplayFilter filter : taskFiltersForFastInterfaceFilter) {
        isTaskFiltersWithInterfaceEmpty &= filter.getFilterEntries().size() == 0;
        if (filter.getFilterEntries().size() > 0) {
          nonEmptyTaskFiltersWithInterfaceList.add(filter);
        }
      }
      nonEmptyTaskFiltersWithInterface = new ResolvedNFDisplayFilter[nonEmptyTaskFiltersWithInterfaceList.size()];
      nonEmptyTaskFiltersWithInterface = nonEmptyTaskFiltersWithInterfaceList.toArray(nonEmptyTaskFiltersWithInterface);
    }

    Filter filter = null;

    if (fastExporterIdInterfaceFilter != null) {

      // The fast filter is used alone when no task filter has entries; otherwise both are wrapped
      // in a MultipleFilter.
      if (isTaskFiltersWithInterfaceEmpty) {
        filter = fastExporterIdInterfaceFilter;
      } else {
        filter = new MultipleFilter(fastExporterIdInterfaceFilter,
            new DisplayNetFlowMultipleFilter(nonEmptyTaskFiltersWithInterface));
      }
    } else if (isTaskFiltersWithInterfaceEmpty) {
      // With no filter of either kind, an accept-all filter is used, so getFilter never returns
      // null.
      filter = new AcceptAllFilter();
    } else {
      filter = new DisplayNetFlowMultipleFilter(nonEmptyTaskFiltersWithInterface);
    }

    this.filter = filter;
    this.deviceToInterfaceInfoMap = deviceToInterfaceInfoMap;

    // Keep the full interface map if either filter is null or queries 'local.interface'
    if (NFJobUtils.isNullOrLocalInterfaceQuery(fastExporterIdInterfaceFilter)
        || NFJobUtils.isNullOrLocalInterfaceQuery(nonEmptyTaskFiltersWithInterface)) {
      LOGGER.debug("isNullOrLocalInterfaceFilter: true");
      this.deviceToInterfaceInfoMapForQuery = this.deviceToInterfaceInfoMap;
    } else {
      // Past the interface check, the full map is kept when there is no report definition or when
      // the report forces or requests all interfaces.
      if (reportDefinition == null || reportDefinition.isForceDeviceToInterfaceMap() || reportDefinition.isGetAllDeviceToInterfaceMap()) {
        this.deviceToInterfaceInfoMapForQuery = this.deviceToInterfaceInfoMap;
      } else {
        // Empty maps for the same serials still name every device but carry no interface info into
        // the query.
        this.deviceToInterfaceInfoMapForQuery = DeviceToInterfaceInfoMap.Builder.buildEmptyInterfaceInfoMaps(this.deviceToInterfaceInfoMap.getDeviceSerials());
      }
    }
  }

  /**
   * All arguments are required here; unlike the first constructor there is no local-interface
   * check, so only the report flags decide the query map.
   */
  public NFFlexTaskFilterSetup(Filter filter, DeviceToInterfaceInfoMap deviceToInterfaceInfoMap, ReportDefinition reportDefinition) {
    ValidationUtils.checkNull(filter);
    ValidationUtils.checkNull(deviceToInterfaceInfoMap);
    ValidationUtils.checkNull(reportDefinition);

    this.filter = filter;
    this.deviceToInterfaceInfoMap = deviceToInterfaceInfoMap;
    if (reportDefinition.isForceDeviceToInterfaceMap() || reportDefinition.isGetAllDeviceToInterfaceMap()) {
      this.deviceToInterfaceInfoMapForQuery = this.deviceToInterfaceInfoMap;
    } else {
      this.deviceToInterfaceInfoMapForQuery = DeviceToInterfaceInfoMap.Builder.buildEmptyInterfaceInfoMaps(this.deviceToInterfaceInfoMap.getDeviceSerials());
    }
  }

  public Filter getFilter() {
    return filter;
  }

  public DeviceToInterfaceInfoMap getDeviceToInterfaceInfoMapForQuery() {
    return deviceToInterfaceInfoMapForQuery;
  }
}
