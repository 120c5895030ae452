/*
 * Runs one STP query as a cancellable task and returns a single StpQueryResult wrapped in a
 * one-element collection. call() widens the requested time into a store range and turns the
 * requested device serials into exporter band paths. It then reads options records from the flow
 * store, optionally filtered to the requested VLANs, and has the shared converter group them by
 * device and poll time. Each group is rebuilt into an StpDeviceDataDto, named from the live
 * monitor model for latest queries or from the historical service otherwise. cancel() sets a flag
 * that call() checks between stages, and interrupts the thread recorded while call() runs.
 */
package com.melritix.lanet.server.core.lan.query;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.filter.RecordFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInterfaceId;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dto.lan.StpDeviceDataDto;
import com.melritix.lanet.commons.remote.dto.lan.StpVlanDataDto;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementSetsFilter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.poller.data.StpDataObjectConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The request and the three services are fixed at construction; only taskThread and canceled
 * change, and both are volatile so a cancel() from another thread is seen by the thread running
 * call().
 */
public class StpQueryTask2 implements Cancellable<Collection<NodeResult>> {

	// Constants
	// =========

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * 1000 * 60 * 30 = 1,800,000 ms, which is thirty minutes.
	 */
	private static final long MAX_POLLING_INTERVAL_ADJUSTMENT = 1000L * 60L * 30L;
	/**
	 * Smallest width in milliseconds allowed for a ranged query; getQueryTimeRange widens anything
	 * narrower around its end.
	 */
	private static final long MIN_QUERY_INTERVAL = 1L;

	/**
	 * Static, so one converter serves every task; it both groups the store records and rebuilds
	 * the per-VLAN objects.
	 */
	private static final StpDataObjectConverter converter = new StpDataObjectConverter();

	// Instance Data
	// =============

	private final StpQueryRequest queryRequest;
	/**
	 * Source of current system names and interface maps, used only when the request asks for the
	 * latest data.
	 */
	private final HierarchyMonitorModel monitorModel;
	/**
	 * Source of system names and interface maps for queries that are not latest.
	 */
	private final HistoricalDeviceInfoService historicalDeviceInfoService;
	private final FlowStore store;

	/**
	 * Holds the thread running call(), and is null before and after it, so cancel() only
	 * interrupts while a query is in progress.
	 */
	private volatile Thread taskThread = null;
	/**
	 * Once set, each later check in call() and createPollTimeDeviceDataMap returns an empty result
	 * instead of continuing.
	 */
	private volatile boolean canceled = false;

	// Constructor
	// ===========

	public StpQueryTask2(StpQueryRequest queryRequest, HierarchyMonitorModel monitorModel,
			HistoricalDeviceInfoService historicalDeviceInfoService, FlowStore store) {
		
		// Each collaborator is checked before any is stored, so the later stages dereference them
		// without null checks.
		ValidationUtils.checkNull(queryRequest);
		ValidationUtils.checkNull(monitorModel);
		ValidationUtils.checkNull(historicalDeviceInfoService);
		ValidationUtils.checkNull(store);
		
		this.queryRequest = queryRequest;
		this.monitorModel = monitorModel;
		this.historicalDeviceInfoService = historicalDeviceInfoService;
		this.store = store;
	}

	// Methods
	// =======

	@Override
	public void cancel() {
		this.canceled = true;
		// Copied to a local so the null check and the interrupt see the same thread even if call()
		// clears the field at the same moment.
		final Thread thread = this.taskThread;
		if (thread != null) {
			thread.interrupt();
		}
	}
	
	/**
	 * True only between the first and last statement of call().
	 */
	public boolean isTaskRunning() {
		return this.taskThread != null;
	}

	/**
	 * For a latest query this returns [now, now + 1]; a single point v becomes [v - 1, v + 1]; a
	 * range narrower than MIN_QUERY_INTERVAL is rebuilt around its end. Wider ranges pass through
	 * unchanged.
	 */
	private LongRange getQueryTimeRange() {
		LongRange timeRange;
		
		if (queryRequest.getLatest()) {
			// With now = 1000, currentTime is 1001 and startTime 1000, giving [1000, 1001].
			final long currentTime = System.currentTimeMillis() + 1L;
			final long startTime = currentTime - 1L;
			timeRange = new LongRange(startTime, currentTime);
		}
		else {
			timeRange = queryRequest.getTimeRange();
			if (!timeRange.isRange()) {
				// With v = 5000 the store is asked for [4999, 5001].
				final long startTime = timeRange.getValue() - 1L;
				timeRange = new LongRange(startTime, timeRange.getValue() + 1L);
			}
			else {
				// With MIN_QUERY_INTERVAL at 1, only a width of zero or less takes this branch; a
				// range ending at 500 becomes [499, 501].
				if (timeRange.getEnd() - timeRange.getStart() < MIN_QUERY_INTERVAL) {
					timeRange = new LongRange(timeRange.getEnd() - MIN_QUERY_INTERVAL, timeRange.getEnd() + MIN_QUERY_INTERVAL);
				}
			}
		}

		return timeRange;
	}

	/**
	 * Null or empty input yields the shared empty list; otherwise there is one ExporterId per
	 * serial, in the collection's iteration order.
	 */
	private List<ExporterId> convertDeviceSerialsToExporterIds(Collection<DeviceSerial> deviceSerials) {

		if (deviceSerials == null || deviceSerials.isEmpty()) {
			return Collections.emptyList();
		}

		List<ExporterId> exporterIds = new ArrayList<>();

		for (DeviceSerial deviceSerial : deviceSerials) {
			exporterIds.add(ExporterId.fromDeviceSerial(deviceSerial));
		}

		return exporterIds;
	}

	private List<ExporterId> getExporterIds() {
		// A cancel before this point gives no exporters, and call() returns the empty result at
		// its next check.
		if (canceled) {
			return Collections.emptyList();
		}

		Collection<DeviceSerial> deviceSerials = queryRequest.getDeviceSerials();
		return convertDeviceSerialsToExporterIds(deviceSerials);
	}

	/**
	 * Returns null when all VLANs are wanted. Otherwise the filter keeps records without a VLAN
	 * index element and records whose index is in the requested set. A record whose field cannot
	 * be read is logged and dropped.
	 */
	private RecordFilter getVlanFilter() {
		RecordFilter recordFilter = null;

		if (!queryRequest.getAllVlanIndexes()) {
			// Built once into a HashSet so each record costs a single lookup.
			final Set<Short> vlanIndexSet = new HashSet<>(queryRequest.getVlanIndexes());
			recordFilter = new RecordFilter() {

				@Override
				public boolean accept(DataRecord record) {
					final UnsignedInteger vlanIndex;
					try {
						if (!record.hasInfoElementId(SnmpInfoElements.STP_VLAN_INDEX.getId())) {
							return true;
						}

						vlanIndex = record.readFieldValue(SnmpInfoElements.STP_VLAN_INDEX);
						// The read value is narrowed to short so it can match the Short elements
						// of the requested set.
						return vlanIndexSet.contains(vlanIndex.shortValue());
					}
					catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
						LOGGER.error("", e);
						return false;
					}
				}
			};
		}

		return recordFilter;
	}

	/**
	 * True for latest requests and for requests whose time range is a single value.
	 */
	private boolean isPointInTimeQuery() {
		return queryRequest.getLatest() || !queryRequest.getTimeRange().isRange();
	}

	/**
	 * Falls back to an empty string when the device has no historical info, so DeviceId always
	 * receives a non-null name.
	 */
	private String getHistoricalDeviceSystemName(DeviceSerial deviceSerial) {
		final HistoricalDeviceInfo2 deviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
		if (deviceInfo != null) {
			return deviceInfo.getDeviceSystemName();
		}
		else {
			return "";
		}
	}

	private String getCurrentDeviceSystemName(DeviceSerial deviceSerial) {
		final RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
		if (rmm != null) {
			return rmm.getDeviceInfo().getSystemName();
		}
		else {
			return "";
		}
	}

	/**
	 * An unknown router gives the empty map, which makes the reassembly skip interface naming
	 * entirely.
	 */
	private InterfaceInfoMap getCurrentInterfaceInfoMap(DeviceSerial deviceSerial) {
		final RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
		if (rmm != null) {
			return rmm.getInterfaceInfoMap();
		}
		else {
			return InterfaceInfoMap.getEmptyInstance();
		}
	}
	
	private InterfaceInfoMap getHistoricalInterfaceInfoMap(DeviceSerial deviceSerial, long startTime, long endTime) {
		return historicalDeviceInfoService.getInterfaceInfoMap(deviceSerial);
	}

	/**
	 * Turns device → poll time → records into poll time → device → DTO. LinkedHashMap keeps poll
	 * times in the order they first appear while walking the input. On cancel it returns an empty
	 * map, never a partial one.
	 */
	private Map<Long, Map<DeviceSerial, StpDeviceDataDto>> createPollTimeDeviceDataMap(Map<DeviceSerial, Map<Long, List<DataRecord>>> classifedDataRecordsMap) {

		if (classifedDataRecordsMap == null || classifedDataRecordsMap.isEmpty()) {
			return Collections.emptyMap();
		}

		final Map<Long, Map<DeviceSerial, StpDeviceDataDto>> pollTimeDeviceDataMap = new LinkedHashMap<>();

		for (Map.Entry<DeviceSerial, Map<Long, List<DataRecord>>> deviceEntry : classifedDataRecordsMap.entrySet()) {

			if (canceled) {
				return Collections.emptyMap();
			}

			final DeviceSerial deviceSerial = deviceEntry.getKey();
			final Map<Long, List<DataRecord>> pollTimeDataRecordsMap = deviceEntry.getValue();

			for (Map.Entry<Long, List<DataRecord>> pollTimeEntry : pollTimeDataRecordsMap.entrySet()) {

				if (canceled) {
					return Collections.emptyMap();
				}

				Integer totalRecordsCount = null;

				final Long pollTime = pollTimeEntry.getKey();

				final List<DataRecord> dataRecords = pollTimeEntry.getValue();

				final StpDeviceDataDto stpDataObject = reassembleSpanningTreeObjectFromDataRecords(deviceSerial, pollTime, dataRecords);
				if (stpDataObject != null) {

					// The first device seen at a poll time creates the inner map; serials cannot
					// repeat within it because each comes from a distinct outer key.
					Map<DeviceSerial, StpDeviceDataDto> stpDeviceDataMap = pollTimeDeviceDataMap.get(pollTime);
					if (stpDeviceDataMap == null) {
						stpDeviceDataMap = new LinkedHashMap<>();
						pollTimeDeviceDataMap.put(pollTime, stpDeviceDataMap);
					}

					stpDeviceDataMap.put(deviceSerial, stpDataObject);
				}
			}
		}

		return pollTimeDeviceDataMap;
	}

	/**
	 * ifIndexes starts empty and is passed to the converter; whatever it holds afterwards is what
	 * gets mapped to interface names below.
	 */
	private StpDeviceDataDto reassembleSpanningTreeObjectFromDataRecords(DeviceSerial deviceSerial, long pollTime, List<DataRecord> dataRecords) {

		final Set<Long> ifIndexes = new LinkedHashSet<>();
		final List<StpVlanDataDto> stpVlanDataDtoList = converter.reassembleStpVlanDataObjectsFromDataRecords(deviceSerial, pollTime, ifIndexes, dataRecords);

		String deviceSystemName = null;
		InterfaceInfoMap interfaceInfoMap;

		// Latest queries take names from the live monitor model; all others use the historical
		// service.
		if (queryRequest.getLatest()) {
			deviceSystemName = getCurrentDeviceSystemName(deviceSerial);
			interfaceInfoMap = getCurrentInterfaceInfoMap(deviceSerial);
		}
		else {
			deviceSystemName = getHistoricalDeviceSystemName(deviceSerial);
			interfaceInfoMap = getHistoricalInterfaceInfoMap(deviceSerial, queryRequest.getTimeRange().getStart(),
					queryRequest.getTimeRange().isRange() ? queryRequest.getTimeRange().getEnd() : queryRequest.getTimeRange().getEnd() + 1L);
		}

		final DeviceId deviceId = new DeviceId(deviceSerial, deviceSystemName);

		final Map<Long, DeviceInterfaceId> ifIndexToDeviceInterfaceIdMap = new HashMap<>();
		// Only ifIndexes found in the interface map get an entry; the rest are logged at debug and
		// left out, so the map can be smaller than ifIndexes.
		if (interfaceInfoMap.size() > 0) {
			for (Long ifIndex : ifIndexes) {
				// The Long index is narrowed to int for the map lookup.
				final InterfaceInfo interfaceInfo = interfaceInfoMap.get(ifIndex.intValue());
				if (interfaceInfo != null) {
					final DeviceInterfaceId deviceInterfaceId = new DeviceInterfaceId(deviceId.getDeviceSerial(), deviceId.getSystemName(), interfaceInfo.getInterfaceName(), ifIndex);
					ifIndexToDeviceInterfaceIdMap.put(ifIndex, deviceInterfaceId);
				}
				else {
					LOGGER.debug("interfaceInfo is null for ifIndex={}", ifIndex);
				}
			}
		}

		return new StpDeviceDataDto(pollTime, deviceId, ifIndexToDeviceInterfaceIdMap, stpVlanDataDtoList);
	}

	// Task
	// ====

	@Override
	public Collection<NodeResult> call() throws Exception {

		// Recorded before any work so that a cancel() during the store query interrupts this
		// thread.
		taskThread = Thread.currentThread();
		try {

			// create query parameters

			final LongRange timeRange = getQueryTimeRange();

			// Two single-element sets, one for the VLAN index element and one for the polling
			// state element, make up the template filter.
			final List<Collection<InfoElementId>> templateFilterElements = new ArrayList<>();
			templateFilterElements.add(Collections.singleton(SnmpInfoElements.STP_VLAN_INDEX.getId()));
			templateFilterElements.add(Collections.singleton(SnmpInfoElements.STP_POLLING_STATE.getId()));

			final TemplateFilter templateFilter = new RequiredInfoElementSetsFilter(templateFilterElements);

			final List<BandPath<String, ExporterId>> bandPaths = getExporterIds().stream().map(exporterId -> new BandPath<String, ExporterId>(Path.root(), exporterId)).collect(Collectors.toList());

			if (canceled) {
				return Collections.singleton(StpQueryResult.getEmptyInstance());
			}

			final RecordFilter recordFilter = getVlanFilter();

			// The iterator holds store resources; the try/finally below disposes of it even if
			// grouping throws.
			final ResourceIterator<DataRecord> dataRecordIterator = store.queryOptionsRecords(new FlowStoreQueryParams()
				.setBandPaths(bandPaths)
				.setTimeRange(timeRange.getStart(), timeRange.getEnd())
				.setTemplateFilter(templateFilter)
				.setRecordFilter(recordFilter)
				.setIncludeCachedOptionsRecords(true));

			final Map<DeviceSerial, Map<Long, List<DataRecord>>> classifedDataRecordsMap;

			try {
				// Grouping uses the request's own range (or just now for latest), not the widened
				// range sent to the store.
				final LongRange queryRange = queryRequest.getLatest() ? new LongRange(System.currentTimeMillis()) : queryRequest.getTimeRange();
				classifedDataRecordsMap = converter.getDataRecordsByDeviceAndPollTime(queryRange, dataRecordIterator);
			}
			finally {
				dataRecordIterator.dispose();
			}

			if (canceled) {
				return Collections.singleton(StpQueryResult.getEmptyInstance());
			}

			// When no records were grouped, the shared empty result is returned instead of a
			// result around an empty map.
			if (!classifedDataRecordsMap.isEmpty()) {

				final Map<Long, Map<DeviceSerial, StpDeviceDataDto>> pollTimeDeviceDataMap = createPollTimeDeviceDataMap(classifedDataRecordsMap);

				// If a cancel lands during createPollTimeDeviceDataMap, the result returned here
				// wraps an empty map.
				return Collections.singleton(new StpQueryResult(pollTimeDeviceDataMap));
			}
		
			return Collections.singleton(StpQueryResult.getEmptyInstance());
		}
		finally {
			// Cleared on every exit so a later cancel does not interrupt the thread after it has
			// moved on to other work.
			taskThread = null;
		}
	}

	// Formatter Callbacks
	// ===================

	private static Object buildPollTimeLogMessage(DeviceSerial deviceSerial, final Long pollTime, final Integer totalRecordsCount, StpDeviceDataDto stpDataObject	) {
		// Builds one line from the serial string, the formatted poll time, the record count and
		// the DTO's string form.
		return "Total Records Retrieved for " + deviceSerial.getSerialString() + " at " + NFResources.getFormattedDateTime(pollTime) + ": " + totalRecordsCount.toString() + " stpDataObject=" + stpDataObject;
	}
	
	private static Object buildQueryTimeRangeLogMessage(final LongRange timeRangeFinal) {
		// Both ends of the range are formatted the same way, start before end.
		return "STP query time range: " + NFResources.getFormattedDateTime(timeRangeFinal.getStart()) + " to " + NFResources.getFormattedDateTime(timeRangeFinal.getEnd());
	}

}
