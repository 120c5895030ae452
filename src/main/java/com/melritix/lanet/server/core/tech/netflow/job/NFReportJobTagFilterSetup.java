/*
 * Turns per-device and per-interface flow filters into one combined display filter, plus lookup
 * structures keyed by exporter id for fast filtering. The constructor copies its inputs. When
 * either filter list is non-empty, it calls getFilterEntries, which builds the display-filter
 * entries and, as a side effect, fills the exporter set and the interface-validator map. Those two
 * collections are written only during construction. Afterwards the getters expose read-only views
 * of them or wrap them in a FastExporterIdInterfaceFilter.
 */
package com.melritix.lanet.server.core.tech.netflow.job;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowDeviceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNetflowDisplayFilterSettingsEntry;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.FastInterfaceFilterValidator;
import com.melritix.lanet.server.core.nfstore.query.filter.FilterUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFReportJobTagFilterSetup {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Inputs are copied into these instance-owned collections rather than kept, so later changes
     * to the caller's collections do not reach them.
     */
    private final Set<DeviceSerial> devicesForQuery = new HashSet<>();
    private final List<ResolvedFlowInterfaceFilter> interfaceFilters = new ArrayList<>();
    private final List<ResolvedFlowDeviceFilter> deviceFilters = new ArrayList<>();
    /**
     * Filled from every device filter, and from interface entries that also carry a device filter.
     */
    private final Set<ExporterId> fastFilterExporterIdFilterSet = new HashSet<>();
    /**
     * Holds one accumulated validator per exporter, covering every interface index and direction
     * seen for it.
     */
    private final Map<ExporterId, FastInterfaceFilterValidator> fastFilterInterfaceFilterValidatorMap = new HashMap<>();

    private final ResolvedNFDisplayFilter resolvedNFDisplayFilter;

    public NFReportJobTagFilterSetup(
            final Set<DeviceSerial> devicesForQuery,
            final List<ResolvedFlowInterfaceFilter> interfaceFilters,
            final List<ResolvedFlowDeviceFilter> deviceFilters) {

        this.devicesForQuery.addAll(devicesForQuery);
        this.interfaceFilters.addAll(interfaceFilters);
        this.deviceFilters.addAll(deviceFilters);

        // With no filters at all, the display filter stays null and getFilterEntries never runs.
        // Both fast collections then remain empty, so getFastExporterIdInterfaceFilter returns
        // null.
        if (this.interfaceFilters.isEmpty() && this.deviceFilters.isEmpty()) {
            resolvedNFDisplayFilter = null;
        } else {
            final List<ResolvedNetflowDisplayFilterSettingsEntry> entries = getFilterEntries();
            resolvedNFDisplayFilter =
                    ResolvedNFDisplayFilter.newInstance("interface or device filters",
                    UUID.randomUUID(),
                    entries,
                    null,
                    null);
        }
    }

    /**
     * Device entries come before interface entries, and each filter becomes its own SHOW entry for
     * IPv4 and IPv6. Because the loops also fill the exporter set and validator map, this is
     * called only from the constructor.
     */
    private List<ResolvedNetflowDisplayFilterSettingsEntry> getFilterEntries() {
        final List<ResolvedNetflowDisplayFilterSettingsEntry> entriesList = new ArrayList<>();

        for (final ResolvedFlowDeviceFilter deviceFilter: deviceFilters) {
            final ResolvedNetflowDisplayFilterSettingsEntry filterEntry = new ResolvedNetflowDisplayFilterSettingsEntry.Builder(
                    FilterEntryAction.SHOW, IpVersionMatchType.IPv4_AND_IPv6).addDeviceFilter(deviceFilter).build();
            entriesList.add(filterEntry);
            LOGGER.trace("deviceFilter: {}", () -> deviceFilter.getDeviceSerial().getSerialString());
            final ExporterId exporterId = ExporterId.fromDeviceSerial(filterEntry.getDeviceFilter().getDeviceSerial());
            fastFilterExporterIdFilterSet.add(exporterId);
        }

        LOGGER.debug("fastFilterExporterIdFilterSet: {}", () -> fastFilterExporterIdFilterSet.size());

        final Set<ExporterId> interfaceOnlyFastFilterExporterIdFilterSet = new HashSet<>();

        for (final ResolvedFlowInterfaceFilter interfaceFilter : interfaceFilters) {
            // Null interface filters are skipped and add neither an entry nor a validator. If
            // every interface filter is null and there are no device filters, the display filter
            // is still built, with no entries.
            if (interfaceFilter == null) {
                continue;
            }
            final ResolvedNetflowDisplayFilterSettingsEntry filterEntry = new ResolvedNetflowDisplayFilterSettingsEntry.Builder(
                    FilterEntryAction.SHOW, IpVersionMatchType.IPv4_AND_IPv6).addInterfaceFilter(interfaceFilter).build();
            entriesList.add(filterEntry);
            interfaceFilter.getInterfaceFilterDirection();
            final String dataDirection = interfaceFilter.getInterfaceFilterDirection().getDisplayName();
            LOGGER.trace(() -> "interfaceFilter: " + interfaceFilter.getDeviceSerial().getSerialString() + ", "
                    + interfaceFilter.getInterfaceName() + ", " + dataDirection );

            // The exporter joins the exporter-level set only when the built entry also carries a
            // device filter; otherwise the interface is tracked solely through the validator map.
            if (filterEntry.getDeviceFilter() != null) {
                final ExporterId exporterId = ExporterId.fromDeviceSerial(filterEntry.getDeviceFilter().getDeviceSerial());
                fastFilterExporterIdFilterSet.add(exporterId);
            }
            final ExporterId exporterId = ExporterId.fromDeviceSerial(filterEntry.getInterfaceFilter().getDeviceSerial());
            interfaceOnlyFastFilterExporterIdFilterSet.add(exporterId);
            final NFFlowInterface flowInterface = filterEntry.getInterfaceFilter().getInterfaceFilterDirection();
            final int interfaceIndex = filterEntry.getInterfaceFilter().getInterfaceIndex();
            // existingValidator is null the first time an exporter is seen, and later interfaces
            // of that exporter are merged in by makeNewValidator. For example, index 3 as INPUT
            // and then index 5 as OUTPUT on one device leave one map entry, built from (null,
            // INGRESS, 3) and then (that result, EGRESS, 5).
            final FastInterfaceFilterValidator existingValidator = fastFilterInterfaceFilterValidatorMap.get(exporterId);
            if (NFFlowInterface.INPUT.equals(flowInterface)) {
                fastFilterInterfaceFilterValidatorMap.put(exporterId,
                        FilterUtil.makeNewValidator(existingValidator, NFDataDirection.INGRESS, interfaceIndex));
            } else if (NFFlowInterface.OUTPUT.equals(flowInterface)) {
                fastFilterInterfaceFilterValidatorMap.put(exporterId,
                        FilterUtil.makeNewValidator(existingValidator, NFDataDirection.EGRESS, interfaceIndex));
            } else {
                fastFilterInterfaceFilterValidatorMap.put(exporterId,
                        FilterUtil.makeNewValidator(existingValidator, NFDataDirection.UNKNOWN, interfaceIndex));
            }
        }

        LOGGER.debug("fastFilterInterfaceFilterValidatorMap: {}", () -> fastFilterInterfaceFilterValidatorMap.size());

        return entriesList;
    }

    public ResolvedNFDisplayFilter getResolvedNFDisplayFilter() {
        return resolvedNFDisplayFilter;
    }

    /**
     * Returns a fresh read-only set copy, so equal filters collapse into one and list order is
     * lost.
     */
    public Set<ResolvedFlowInterfaceFilter> getInterfaceFilters() {
        return Collections.unmodifiableSet(new HashSet<>(interfaceFilters));
    }

    public Set<ResolvedFlowDeviceFilter> getDeviceFilters() {
        return Collections.unmodifiableSet(new HashSet<>(deviceFilters));
    }

    public Set<DeviceSerial> getDevicesForQuery() {
        return Collections.unmodifiableSet(devicesForQuery);
    }

    public FastExporterIdInterfaceFilter getFastExporterIdInterfaceFilter() {
        // Returns null when neither structure received anything. Otherwise each call makes a new
        // filter object from this instance's own map and set.
        if (fastFilterExporterIdFilterSet.size() == 0 && fastFilterInterfaceFilterValidatorMap.size() == 0) {
            return null;
        } else {
            return new FastExporterIdInterfaceFilter(fastFilterInterfaceFilterValidatorMap,
                    fastFilterExporterIdFilterSet);
        }
    }

    public Set<ExporterId> getFastFilterExporterIdFilterSet() {
        return Collections.unmodifiableSet(fastFilterExporterIdFilterSet);
    }


    public Map<ExporterId, FastInterfaceFilterValidator> getFastFilterInterfaceFilterValidatorMap() {
        return Collections.unmodifiableMap(fastFilterInterfaceFilterValidatorMap);
    }
}
