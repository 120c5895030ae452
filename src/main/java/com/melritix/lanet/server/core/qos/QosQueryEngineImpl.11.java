package com.melritix.lanet.server.core.qos;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.QosCpuMemoryTimeseriesData;
import com.melritix.lanet.commons.core.qos.QosCpuUsageData;
import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthData;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsData;
import com.melritix.lanet.commons.core.qos.QosInterfaceErrorData;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageData;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceDirectionId;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.util.data.BytesMillisecondsStat;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.basic.LastValidKilobitsPerSecondCalculator;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceCombinedQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceInterfaceQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceUsageQueryProcessor;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceUsageQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceUsageQueryResultsDto;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosQueryEngineImpl implements QosQueryEngine {
	private static final Logger LOGGER = LogManager.getLogger();
	private final FlowStore snmpStore;
	private final HistoricalDeviceInfoService historicalDeviceInfoService;
	private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
	private final ServerToNodeSettingsService serverToNodeSettingsService;
	/**
	 * Request ids listed here stop their queries at the next record read. The synchronized wrapper
	 * allows membership checks while another thread modifies the set.
	 */
	private final Set<String> cancelSet = Collections.synchronizedSet(new HashSet<>());

	private static final Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();

	/**
	 * If the request is cancelled while records are still being read, the returned map is always
	 * empty, because results are collected only after every range has been read.
	 */
	private Map<DeviceSerial, DeviceCombinedQueryResultsDto> queryDeviceCombinedDataMultipleSearches(final String requestId,
																									Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangeToSerials,
																									final Map<DeviceSerial, TimeFilter> timeFilters,
																									boolean processMemoryUsage,
																									boolean processCpuUsage) {
		DeviceUsageQueryProperties usageQueryProperties = null;
		Map<DeviceSerial, DeviceCombinedQueryResultsDto> combinedResults = new HashMap<>();

		final Map<ExporterId, TimeFilter> exporterIdToTimeFilters = new HashMap<>();
		if (timeFilters != null) {
			for (final Map.Entry<DeviceSerial, TimeFilter> entry : timeFilters.entrySet()) {
				final DeviceSerial deviceSerial = entry.getKey();
				exporterIdToTimeFilters.put(ExporterId.fromDeviceSerial(deviceSerial), entry.getValue());
			}
		}

		Map<ExporterId, DeviceUsageQueryProcessor> processorMap = new HashMap<>();

		for (Map.Entry<Pair<Long, Long>, Collection<DeviceSerial>> timeRangeAndSerials : timeRangeToSerials.entrySet()) {
			final Collection<DeviceSerial> serials = timeRangeAndSerials.getValue();
			if (serials == null || serials.isEmpty()) {
				LOGGER.warn("Skipping time range, no serials found");
				continue;
			}
			Pair<Long, Long> timeRange = timeRangeAndSerials.getKey();

			final long start = timeRange.getFirst();
			final long end = timeRange.getSecond();

			// The filter is handed to the store only when every serial of the range has the same one
			TimeFilter sharedTimeFilter = null;
			boolean useSharedTimeFilter = true;
			usageQueryProperties = new DeviceUsageQueryProperties(true, start, end, processMemoryUsage, processCpuUsage, false);

			for (DeviceSerial deviceSerial : serials) {
				TimeFilter timeFilter = null;
				if (timeFilters != null) {
					timeFilter = timeFilters.get(deviceSerial);
				}

				DeviceUsageQueryProcessor usageProcessor = new DeviceUsageQueryProcessor(deviceSerial, usageQueryProperties, timeFilter);
				ExporterId exporterId = ExporterId.fromDeviceSerial(deviceSerial);

				// Processors are keyed by exporter id across all ranges. A serial listed under two
				// ranges keeps only the processor of whichever range is iterated last, so the
				// earlier range's records never reach the result.
				processorMap.put(exporterId, usageProcessor);

				// A range's filter goes to the store only when every serial has a filter and all
				// of them are equal. For example, A and B both with F pass F. A with F and B with
				// none pass null, and F is then applied per record below.
				if (useSharedTimeFilter && timeFilters != null && timeFilters.containsKey(deviceSerial)) {
					TimeFilter filter = timeFilters.get(deviceSerial);
					if (sharedTimeFilter == null) {
						sharedTimeFilter = filter;
					} else if (!sharedTimeFilter.equals(filter)) {
						useSharedTimeFilter = false;
					}
				} else {
					useSharedTimeFilter = false;
				}
			}
			if (!useSharedTimeFilter) {
				sharedTimeFilter = null;
			}
			LOGGER.printf(Level.DEBUG, "Querying range from %tc to %tc", start, end);
			final long startExecutionTime = System.currentTimeMillis();
			long recordCount = 0;
			long actualRecordCount = 0;

			try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil
					.queryDeviceStat(snmpStore, snmpStoreSchemaVersionManager, new ArrayList<>(serials), start, end + 1, sharedTimeFilter)) {
				while (iterator.hasNext()) {
					DataRecord dataRecord = iterator.next();
					// Cancellation is checked once per record, after it is fetched. A range that
					// yields no records never checks.
					if (cancelSet.contains(requestId)) {
						return combinedResults;
					}
					ExporterId exporterId = dataRecord.getExporterId();

					// When no shared filter was passed, each record is checked against its own
					// exporter's filter. Exporters without a filter keep every record.
					if (sharedTimeFilter == null && exporterIdToTimeFilters.containsKey(exporterId)) {
						final TimeFilter timeFilter = exporterIdToTimeFilters.get(exporterId);
						// A record is tested as the one-millisecond window [t, t + 1).
						if (!timeFilter.accept(dataRecord.getTimeMillis(), dataRecord.getTimeMillis() + 1)) {
							continue;
						}
					}
					// Records from exporters without a processor count toward recordCount but not
					// actualRecordCount.
					DeviceUsageQueryProcessor usageProcessor = processorMap.get(exporterId);
					if (usageProcessor != null) {
						usageProcessor.processDataRecord(dataRecord);
						actualRecordCount++;
					}
					recordCount++;
				}
			}
			final long endExecutionTime = System.currentTimeMillis();
			final long duration = endExecutionTime - startExecutionTime;
			final long recordCountFinal = recordCount;
			final long actualRecordCountFinal = actualRecordCount;
			LOGGER.debug(() -> "serial count: " + serials.size() + ", all records: " + recordCountFinal + ", actual records: "
					+ actualRecordCountFinal + ", executionTime: " + duration);
			// Records per millisecond equals thousands per second: 5000 records in 2000 ms gives
			// 2.5. A zero duration yields a non-finite double instead of an exception.
			LOGGER.debug("rate: {} krec/sec", () -> (actualRecordCountFinal / (double) duration));

		}

		for (Map.Entry<ExporterId, DeviceUsageQueryProcessor> entry : processorMap.entrySet()) {
			ExporterId key = entry.getKey();
			DeviceUsageQueryProcessor usageProcessor = entry.getValue();
			// Post-processing must run before getResult for the result to be complete.
			usageProcessor.handlePostProcessing();

			DeviceUsageQueryResultsDto usageResults = usageProcessor.getResult();

			DeviceCombinedQueryResultsDto results = new DeviceCombinedQueryResultsDto();
			if (usageResults != null) {
				results.setDeviceUsageQueryResultsDto(usageResults);
			}

			try {
				// A device whose exporter id cannot be converted back to a serial is left out of
				// the map, and only an error is logged.
				combinedResults.put(key.toDeviceSerial(), results);
			} catch (InvalidDataException e) {
				LOGGER.error("Unable to convert the exporter id to device serial");
			}
		}

		return combinedResults;
	}


	/**
	 * Returns false when the request is cancelled and true when the iterator is exhausted. The
	 * item fetched just before a cancellation is not consumed.
	 */
	private <T> boolean processRecords(ResourceIterator<T> iterator, Consumer<T> consumer, String requestId) {
		ValidationUtils.checkAllNull(iterator, consumer, requestId);

		while (iterator.hasNext()) {
			T item = iterator.next();
			if (cancelSet.contains(requestId)) {
				return false;
			}

			consumer.accept(item);
		}
		return true;
	}

	/**
	 * Merges all per-device results into one. Every entry's usage and interface results are
	 * dereferenced, so both must be non-null. Merged list order follows the map's iteration order.
	 */
	private DeviceCombinedQueryResultsDto processDeviceCombinedDataMulti(Map<DeviceSerial, DeviceCombinedQueryResultsDto> allResults) {
		final DeviceCombinedQueryResultsDto combinedQueryResultsDto;
		final DeviceInterfaceQueryResultsDto combinedInterfaceQueryResultsDto;
		final DeviceUsageQueryResultsDto combinedUsageQueryResultsDto;
		List<QosCpuUsageData> cpuUsageData;
		List<QosMemoryUsageData> memoryUsageData;
		List<QosCpuMemoryTimeseriesData> qosCpuMemoryTimeseriesData;
		cpuUsageData = new ArrayList<>();
		memoryUsageData = new ArrayList<>();
		qosCpuMemoryTimeseriesData = new ArrayList<>();
		List<QosInterfaceBandwidthData> interfaceBandwidthData;
		List<QosInterfaceDropsData> interfaceDropsData;
		List<QosInterfaceErrorData> interfaceErrorData;
		interfaceBandwidthData = new ArrayList<>();
		interfaceDropsData = new ArrayList<>();
		interfaceErrorData = new ArrayList<>();

		long combinedDataRecordCount = 0;
		for (Map.Entry<DeviceSerial, DeviceCombinedQueryResultsDto> aResult : allResults.entrySet()) {
			DeviceUsageQueryResultsDto usageQueryResultsDto = aResult.getValue().getDeviceUsageQueryResultsDto();
			DeviceInterfaceQueryResultsDto interfaceQueryResultsDto = aResult.getValue().getDeviceInterfaceQueryResultsDto();

			combinedDataRecordCount += aResult.getValue().getDataRecordCount();
			cpuUsageData.addAll(usageQueryResultsDto.getCpuUsageData());
			memoryUsageData.addAll(usageQueryResultsDto.getMemoryUsageData());
			qosCpuMemoryTimeseriesData.addAll(usageQueryResultsDto.getQosCpuMemoryTimeseriesData());

			interfaceBandwidthData.addAll(interfaceQueryResultsDto.getInterfaceBandwidthData());
			interfaceDropsData.addAll(interfaceQueryResultsDto.getInterfaceDropsData());
			interfaceErrorData.addAll(interfaceQueryResultsDto.getInterfaceErrorData());
		}

		combinedUsageQueryResultsDto = new DeviceUsageQueryResultsDto();
		combinedUsageQueryResultsDto.setCpuUsageData(cpuUsageData);
		combinedUsageQueryResultsDto.setMemoryUsageData(memoryUsageData);
		combinedUsageQueryResultsDto.setQosCpuMemoryTimeseriesData(qosCpuMemoryTimeseriesData);

		combinedInterfaceQueryResultsDto = new DeviceInterfaceQueryResultsDto();
		combinedInterfaceQueryResultsDto.setInterfaceBandwidthData(interfaceBandwidthData);
		combinedInterfaceQueryResultsDto.setInterfaceDropsData(interfaceDropsData);
		combinedInterfaceQueryResultsDto.setInterfaceErrorData(interfaceErrorData);

		combinedQueryResultsDto = new DeviceCombinedQueryResultsDto();
		combinedQueryResultsDto.setDeviceInterfaceQueryResultsDto(combinedInterfaceQueryResultsDto);
		combinedQueryResultsDto.setDeviceUsageQueryResultsDto(combinedUsageQueryResultsDto);
		combinedQueryResultsDto.setDataRecordCount(combinedDataRecordCount);
		return combinedQueryResultsDto;
	}

	/**
	 * Returns (average, peak) rate for every requested ifIndex. Interfaces that never produced a
	 * valid rate get (0, 0).
	 */
	private Map<Integer, ImmutablePair<Float, Float>> calculateBandwidthsForMultipleInterfaces(final DeviceSerial serial,
			final Map<Integer, SiteInterfaceData> siteInterfaceDataMap, final long start, final long end, final InterfaceDirection direction,
			final TimeFilter timeFilter) {

		ValidationUtils.checkAllNull(serial, siteInterfaceDataMap);

		final boolean isIngressData = InterfaceDirection.INPUT.equals(direction);
		final Map<Integer, LastValidKilobitsPerSecondCalculator> interfaceBwCalculatorsMap = new HashMap<>();
		final Map<Integer, Float> interfacePeakMap = new HashMap<>();
		final Map<Integer, Integer> interfaceCounterMap = new HashMap<>();
		final Map<Integer, Float> interfaceTotalMap = new HashMap<>();
		final InfoElement<UnsignedInteger> bytesId32bit;
		final InfoElement<UnsignedLong> bytesId64bit;
		final InfoElement<DateTime> pollTimeId;

		// Any direction other than INPUT reads the output counters.
		bytesId32bit = isIngressData ? SnmpInfoElements.IF_IN_OCTETS : SnmpInfoElements.IF_OUT_OCTETS;
		bytesId64bit = isIngressData ? SnmpInfoElements.IF_HC_IN_OCTETS : SnmpInfoElements.IF_HC_OUT_OCTETS;
		pollTimeId = isIngressData ? SnmpInfoElements.IF_IN_OCTETS_POLL_TIME : SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME;

		for (final Map.Entry<Integer, SiteInterfaceData> indexSiteInterfaceDataEntry : siteInterfaceDataMap.entrySet()) {
			final Integer interfaceIfIndex = indexSiteInterfaceDataEntry.getKey();
			final SiteInterfaceData siteInterfaceData = indexSiteInterfaceDataEntry.getValue();
			final String interfaceName = siteInterfaceData.getEntityId().getInterfaceName();
			final InterfaceIndexId interfaceIndexId = new InterfaceIndexId(serial, interfaceIfIndex);
			final InterfaceDirectionId interfaceDirectionId = new InterfaceDirectionId(serial, interfaceName, direction);
			final String idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId);
			final LastValidKilobitsPerSecondCalculator lastKilobitsPerSecondCalculator = InvalidIfSpeedThresholdUtils
					.getLastInvalidRateDroppingKbpsCalculator(interfaceIndexId, idString, BANDWIDTH_LOGGER, historicalDeviceInfoService, serverToNodeSettingsService);
			interfaceBwCalculatorsMap.put(interfaceIfIndex, lastKilobitsPerSecondCalculator);
			// Seeding every interface lets the accumulation below read these maps without null
			// checks.
			interfacePeakMap.put(interfaceIfIndex, 0.00f);
			interfaceCounterMap.put(interfaceIfIndex, 0);
			interfaceTotalMap.put(interfaceIfIndex, 0.00f);
		}
		try (ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil.queryInterfaceStat(snmpStore, snmpStoreSchemaVersionManager, Collections.singletonList(serial), start,
				end + 1)) {
			while (iter.hasNext()) {
				DataRecord dr = iter.next();
				if (!isWithinValidTimeRange(dr, timeFilter)) {
					continue;
				}
				try {
					final UnsignedInteger ifindex = dr.readFieldValueOrNull(SnmpInfoElements.INTERFACE_INDEX);
					// Records for interfaces outside the requested map are skipped.
					if (ifindex != null && siteInterfaceDataMap.containsKey(ifindex.intValue())) {
						int interfaceIndex = ifindex.intValue();
						final DateTime pollDateTime = dr.readFieldValueOrNull(pollTimeId);
						// A record without a poll time is never fed to the calculator.
						if (pollDateTime == null) {
							continue;
						}
						long pollTime = pollDateTime.getTime();
						final UnsignedLong bytesRxdUnsignedLong = dr.readFieldValueOrNull(bytesId64bit);
						final long bytesRxd;
						// The 64-bit counter is preferred. If the 32-bit counter is also absent,
						// the read throws, and the record is logged and skipped by the catch
						// below.
						if (bytesRxdUnsignedLong != null) {
							bytesRxd = bytesRxdUnsignedLong.longValue();
						} else {
							bytesRxd = dr.readFieldValue(bytesId32bit).longValue();
						}
						LastValidKilobitsPerSecondCalculator lastBandwidthCalculator = interfaceBwCalculatorsMap.get(interfaceIndex);
						long recordTime = dr.getTimeMillis();
						lastBandwidthCalculator.addTimeStat(new BytesMillisecondsStat(bytesRxd, pollTime, recordTime));
						// Only samples for which the calculator reports a usable rate count toward
						// total, counter and peak. For example, rates 100, 300 and 200 give total
						// 600, counter 3, average 200 and peak 300.
						if (lastBandwidthCalculator.useLastValidRate()) {
							float bytesRate = lastBandwidthCalculator.getLastValidRateOrZero();
							interfaceTotalMap.put(interfaceIndex, interfaceTotalMap.get(interfaceIndex) + bytesRate);
							interfaceCounterMap.put(interfaceIndex, interfaceCounterMap.get(interfaceIndex) + 1);
							// Peak starts at 0, so a non-positive rate never becomes the peak.
							if (bytesRate > interfacePeakMap.get(interfaceIndex)) {
								interfacePeakMap.put(interfaceIndex, bytesRate);
							}
						}
					}
				} catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
					LOGGER.warn("An error occurred while reading a field when querying for qos interface stats.", e);
				}
			}
		}
		final Map<Integer, ImmutablePair<Float, Float>> ifIndexToBandwidthMap = new HashMap<>();

		for (final Map.Entry<Integer, Integer> interfaceDataCounterEntry : interfaceCounterMap.entrySet()) {
			Integer ifIndex = interfaceDataCounterEntry.getKey();
			int counter = interfaceDataCounterEntry.getValue();
			float byteAvg = 0.00f;
			float peak = 0.00f;
			if (counter > 0) {
				byteAvg = interfaceTotalMap.get(ifIndex) / (float) counter;
				peak = interfacePeakMap.get(ifIndex);
			}
			ifIndexToBandwidthMap.put(ifIndex, new ImmutablePair<>(byteAvg, peak));
		}
		return ifIndexToBandwidthMap;
	}

	/**
	 * A null filter accepts every record.
	 */
	private boolean isWithinValidTimeRange(DataRecord dataRecord, final TimeFilter timeFilter) {
		ValidationUtils.checkNull(dataRecord);

		if (timeFilter != null) {
			return timeFilter.accept(dataRecord.getTimeMillis(), dataRecord.getTimeMillis() + 1);
		}
		return true;
	}

}
