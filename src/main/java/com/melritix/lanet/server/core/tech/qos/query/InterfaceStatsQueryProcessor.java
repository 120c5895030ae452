/*
 * Collects per-interface QoS statistics from flow data records for a fixed set of devices and
 * returns the top results. The constructor builds an immutable map from exporter to interface
 * index to InterfaceStatsDataRecordProcessor, using the nested factory. processDataRecord is then
 * called once per record. It first applies the optional per-exporter time filter, then routes the
 * record by its INTERFACE_INDEX field to one processor, or sends it to every processor of the
 * exporter when that field is absent and start/stop handling is on. getProcessedResults reads each
 * processor's datasets and splits them into input and output entries, dropping threshold datasets
 * that are not in violation, then sorts the entries and truncates the list to maxResults.
 */
package com.melritix.lanet.server.core.tech.qos.query;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.KeyedInterfaceDatasetStatisticsComparator;
import com.melritix.lanet.commons.core.qos.report.InterfaceDatasetDto;
import com.melritix.lanet.commons.core.qos.report.InterfaceDatasetsStatisticsDto;
import com.melritix.lanet.commons.core.qos.report.InterfaceStatSortBy;
import com.melritix.lanet.commons.core.qos.report.ViolationDurationStats;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.IfIndexDirectionId;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.remote.dto.qos.IfUtilizationThresholdSettings;
import com.melritix.lanet.commons.remote.dto.qos.KeyedInterfaceDatasetsDto;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.UtilizationThresholdDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.UtilizationThresholdSettings;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdSettings;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterfaceStatsQueryProcessor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Outer key is the ExporterId derived from each requested device serial; inner key is the
	 * interface index. Built once in the constructor and only read afterwards, so records for
	 * exporters or interfaces not listed at construction never reach a processor.
	 */
	private final ImmutableMap<ExporterId, ImmutableMap<Integer, InterfaceStatsDataRecordProcessor>> deviceIfIndexStatsManagerMap;

	/**
	 * Passed to KeyedInterfaceDatasetStatisticsComparator, which orders the result entries before
	 * truncation.
	 */
	private final InterfaceStatSortBy sortBy;

	/**
	 * Caps result entries, not interfaces: each interface can yield up to two entries (input and
	 * output). With 0 and a non-empty list, subList(0, 0) returns nothing.
	 */
	private final int maxResults;

	/**
	 * When false, records without an interface index are dropped in processDataRecord instead of
	 * being sent to every interface of the exporter.
	 */
	private final boolean handleStartStopRecords;

	/**
	 * Null when the caller gave no time filters, in which case isTimeFilterReject accepts every
	 * record.
	 */
	private final Map<ExporterId, TimeFilter> exporterIdTimeFilterMap;

	public InterfaceStatsQueryProcessor(Set<InterfaceStatDatasetType> interfaceDatasetTypes,
	                                    Set<AggregatedStatType> aggregatedStatisticTypes,
	                                    InterfaceStatSortBy sortBy,
	                                    int maxResults,
	                                    Map<DeviceSerial, Map<Integer, String>> deviceInterfacesMap,
	                                    long startMillis,
	                                    long endMillis,
	                                    boolean handleStartStopRecords,
	                                    ManualBinDuration binDuration,
	                                    Integer truncateField,
	                                    Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap,
	                                    UtilizationThresholdSettings utilizationThresholdSettings,
	                                    HistoricalDeviceInfoService historicalDeviceInfoService,
	                                    Integer invalidIfSpeedMultiplier) {
		// Dataset types must be non-empty while aggregated types may be an empty set; both are
		// copied into immutable sets by the factory.
		ValidationUtils.checkEmptyCollection(interfaceDatasetTypes);
		ValidationUtils.checkNull(aggregatedStatisticTypes);
		ValidationUtils.checkNull(sortBy);
		ValidationUtils.checkNull(deviceInterfacesMap);
		ValidationUtils.checkNull(historicalDeviceInfoService);

		// Threshold datasets need per-interface capacity and threshold values that only the
		// settings supply, so any of the four threshold types requires non-null settings.
		if (utilizationThresholdSettings == null &&
				(interfaceDatasetTypes.contains(InterfaceStatDatasetType.IN_UTILIZATION_ABOVE_THRESHOLD) ||
						interfaceDatasetTypes.contains(InterfaceStatDatasetType.OUT_UTILIZATION_ABOVE_THRESHOLD) ||
						interfaceDatasetTypes.contains(InterfaceStatDatasetType.IN_UTILIZATION_UNDER_THRESHOLD) ||
						interfaceDatasetTypes.contains(InterfaceStatDatasetType.OUT_UTILIZATION_UNDER_THRESHOLD))) {
			throw new IllegalArgumentException("utilizationAboveThresholdSettings cannot be null if " +
					"IN_UTILIZATION_ABOVE_THRESHOLD or OUT_UTILIZATION_ABOVE_THRESHOLD is specified, or " +
					"IN_UTILIZATION_UNDER_THRESHOLD or OUT_UTILIZATION_ABOVE_THRESHOLD is specified");
		}

		this.sortBy = sortBy;
		this.maxResults = maxResults;
		this.handleStartStopRecords = handleStartStopRecords;

		// Records identify their source by ExporterId, so the serial-keyed filters are re-keyed
		// here for lookup per record; the factory below still receives the original serial-keyed
		// map.
		this.exporterIdTimeFilterMap = (deviceSerialTimeFilterMap != null) ?
				deviceSerialTimeFilterMap.entrySet().stream()
						.map(entry -> new AbstractMap.SimpleEntry<>(ExporterId.fromDeviceSerial(entry.getKey()), entry.getValue()))
						.collect(ImmutableCollectors.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue)) :
				null;

		// Holds the settings shared by the whole query, so each device only supplies its serial
		// and interface-name map when its processors are created.
		IfIndexesToDataRecordProcessorFactory ifIndexesToDataRecordProcessorMapFactory =
				new IfIndexesToDataRecordProcessorFactory(startMillis, endMillis, binDuration, truncateField,
						handleStartStopRecords, deviceSerialTimeFilterMap, utilizationThresholdSettings,
						interfaceDatasetTypes, aggregatedStatisticTypes, historicalDeviceInfoService, invalidIfSpeedMultiplier);

		this.deviceIfIndexStatsManagerMap = deviceInterfacesMap.entrySet().stream().collect(ImmutableCollectors.toImmutableMap(
				deviceSerialListEntry -> ExporterId.fromDeviceSerial(deviceSerialListEntry.getKey()),
				deviceSerialListEntry -> ifIndexesToDataRecordProcessorMapFactory.create(deviceSerialListEntry.getKey(),
						deviceSerialListEntry.getValue())));
	}

	/**
	 * Entry point for each record; the time filter runs first so a rejected record reaches no
	 * processor, including as a start/stop record.
	 */
	public void processDataRecord(DataRecord dataRecord) {
		ValidationUtils.checkNull(dataRecord);

		ExporterId exporterId = dataRecord.getExporterId();
		if (isTimeFilterReject(exporterId, dataRecord.getTimeMillis())) {
			return;
		}

		// Process the data record unless it's a Start/Stop record
		boolean processed = processInterfaceDataRecord(dataRecord);
		// Process Start/Stop record for all interfaces of the exporter if it was not processed before
		if (!processed && handleStartStopRecords) {
			// Reached only for records without an INTERFACE_INDEX field, since
			// processInterfaceDataRecord returns true whenever that field exists, even if no
			// processor matched.
			processStartStopRecord(dataRecord);
		}
	}

	/**
	 * May be called after any number of records; it only reads processor results and does not
	 * reset them.
	 */
	public InterfaceDatasetsStatisticsDto<IfIndexDirectionId> getProcessedResults() {
		List<KeyedInterfaceDatasetsDto<IfIndexDirectionId>> resultsList = new ArrayList<>();
		for (Map.Entry<ExporterId, ImmutableMap<Integer, InterfaceStatsDataRecordProcessor>> exporterEntry : this.deviceIfIndexStatsManagerMap.entrySet()) {
			ExporterId exporterId = exporterEntry.getKey();
			try {
				// If the exporter ID cannot be turned back into a serial, that whole exporter is
				// logged and skipped while the remaining exporters are still reported.
				DeviceSerial deviceSerial = ExporterId.toDeviceSerial(exporterId);
				ImmutableMap<Integer, InterfaceStatsDataRecordProcessor> ifIndexProcessorMap = exporterEntry.getValue();
				for (Map.Entry<Integer, InterfaceStatsDataRecordProcessor> ifEntry : ifIndexProcessorMap.entrySet()) {
					Integer ifIndex = ifEntry.getKey();
					InterfaceStatsDataRecordProcessor processor = ifEntry.getValue();
					ImmutableMap<InterfaceStatDatasetType, QosDatasetDto> processorResultsMap = processor.getResults();
					ImmutableMapBuilder<InterfaceStatDatasetType, InterfaceDatasetDto<Float>> inIfStatTypeDtosMapBuilder = new ImmutableMapBuilder<>();
					ImmutableMapBuilder<InterfaceStatDatasetType, InterfaceDatasetDto<Float>> outIfStatTypeDtosMapBuilder = new ImmutableMapBuilder<>();
					for (Map.Entry<InterfaceStatDatasetType, QosDatasetDto> ifStatTypeEntry : processorResultsMap.entrySet()) {
						InterfaceStatDatasetType ifStatType = ifStatTypeEntry.getKey();
						QosDatasetDto qosDatasetDto = ifStatTypeEntry.getValue();

						// Skip utilization datasets that are not in violation
						if (qosDatasetDto instanceof UtilizationThresholdDatasetDto) {
							UtilizationThresholdDatasetDto utilizationThresholdDatasetDto = (UtilizationThresholdDatasetDto) qosDatasetDto;
							ViolationDurationStats violationDurationStats = utilizationThresholdDatasetDto.getViolationDurationStats();
							if (!violationDurationStats.isInViolation()) {
								continue;
							}
						}

						// X is converted to a long timestamp and Y is cast to Float, so the
						// processors must yield Float values or the cast throws
						// ClassCastException.
						ImmutableList<DataValue<Float>> dataValues = qosDatasetDto.getDataPoints().stream()
								.map(dataPoint -> DataValue.make(dataPoint.getX().longValue(), (Float) dataPoint.getY()))
								.collect(ImmutableCollectors.toImmutableList());
						
						// The violation stats are attached only for threshold datasets; every
						// other dataset carries null there.
						InterfaceDatasetDto<Float> datasetDto = new InterfaceDatasetDto<>(
								dataValues,
								(Float) qosDatasetDto.getCurrent(),
								(Float) qosDatasetDto.getMax(),
								(Float) qosDatasetDto.getPercentile95(),
								(Float) qosDatasetDto.getPercentile99(),
								(qosDatasetDto instanceof UtilizationThresholdDatasetDto) ?
										((UtilizationThresholdDatasetDto) qosDatasetDto).getViolationDurationStats() : null);
						// Any direction other than INPUT goes to the output builder, so each
						// dataset type lands in exactly one of the two maps.
						if (ifStatType.getIfDirection() == InterfaceDirection.INPUT) {
							inIfStatTypeDtosMapBuilder.put(ifStatType, datasetDto);
						} else {
							outIfStatTypeDtosMapBuilder.put(ifStatType, datasetDto);
						}
					}

					// Add both input and output dataset DTOs to the list
					if (!inIfStatTypeDtosMapBuilder.isEmpty()) {
						IfIndexDirectionId ifIndexDirectionId = new IfIndexDirectionId(deviceSerial, ifIndex, InterfaceDirection.INPUT);
						resultsList.add(new KeyedInterfaceDatasetsDto<>(ifIndexDirectionId, inIfStatTypeDtosMapBuilder.freeze()));
					}
					if (!outIfStatTypeDtosMapBuilder.isEmpty()) {
						IfIndexDirectionId ifIndexDirectionId = new IfIndexDirectionId(deviceSerial, ifIndex, InterfaceDirection.OUTPUT);
						resultsList.add(new KeyedInterfaceDatasetsDto<>(ifIndexDirectionId, outIfStatTypeDtosMapBuilder.freeze()));
					}
				}
			} catch (InvalidDataException e) {
				LOGGER.warn("Unable to convert exporter ID \"" + exporterId.toString() + "\" to DeviceSerial", e);
			}
		}

		// Sorting precedes truncation, so the kept entries are the first ones under sortBy.
		// Example: 30 entries with maxResults 10 keep sorted positions 0 to 9.
		resultsList.sort(new KeyedInterfaceDatasetStatisticsComparator(sortBy));
		if (resultsList.size() > maxResults) {
			// subList returns a view of the sorted list, which is then copied into the immutable
			// list returned below.
			resultsList = resultsList.subList(0, maxResults);
		}
		return new InterfaceDatasetsStatisticsDto<>(CollectionUtils.toImmutableList(resultsList));
	}

	/**
	 * Returns whether the record has an interface index, not whether it was processed. Read or
	 * parse failures are logged and still return true, so such records are never treated as
	 * start/stop.
	 */
	private boolean processInterfaceDataRecord(DataRecord dataRecord) {
		ValidationUtils.checkNull(dataRecord);
		if (dataRecord.hasInfoElementId(SnmpInfoElements.INTERFACE_INDEX.getId())) {
			try {
				ExporterId exporterId = dataRecord.getExporterId();
				// The unsigned field value is narrowed to int, matching the Integer keys built by
				// the factory from the caller's interface map.
				int ifIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();
				InterfaceStatsDataRecordProcessor dataRecordProcessor = getInterfaceDataRecordProcessor(exporterId, ifIndex);
				// Null when the exporter or the interface index was not part of the query, so the
				// record is silently ignored.
				if (dataRecordProcessor != null) {
					dataRecordProcessor.processDataRecord(dataRecord);
				}
			} catch (InvalidDataException | NoSuchFieldException e) {
				LOGGER.error("Unable to process interface statistics data record.", e);
			}

			// Return true if it was determined the data record has the Interface Index field,
			// otherwise false (essentially a Start or Stop record)
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends the same record to every interface processor of the exporter. A failure on one
	 * processor is logged and the loop continues with the others.
	 */
	private void processStartStopRecord(DataRecord dataRecord) {
		ValidationUtils.checkNull(dataRecord);

		ExporterId exporterId = dataRecord.getExporterId();
		Collection<InterfaceStatsDataRecordProcessor> dataRecordProcessors = getInterfaceDataRecordProcessors(exporterId);
		for (InterfaceStatsDataRecordProcessor dataRecordProcessor : dataRecordProcessors) {
			try {
				dataRecordProcessor.processDataRecord(dataRecord);
			} catch (InvalidDataException | NoSuchFieldException e) {
				LOGGER.error("Unable to process start/stop data record.", e);
			}
		}
	}

	/**
	 * Returns null rather than throwing, both for an unknown exporter and for an unknown interface
	 * index.
	 */
	private InterfaceStatsDataRecordProcessor getInterfaceDataRecordProcessor(ExporterId exporterId, int ifIndex) {
		ValidationUtils.checkNull(exporterId);

		Map<Integer, InterfaceStatsDataRecordProcessor> ifIndexProcessorMap = deviceIfIndexStatsManagerMap.get(exporterId);
		if (ifIndexProcessorMap != null) {
			return ifIndexProcessorMap.get(ifIndex);
		} else {
			return null;
		}
	}

	/**
	 * An unknown exporter gets an empty list, so processStartStopRecord does nothing for it.
	 */
	private Collection<InterfaceStatsDataRecordProcessor> getInterfaceDataRecordProcessors(ExporterId exporterId) {
		ValidationUtils.checkNull(exporterId);

		Map<Integer, InterfaceStatsDataRecordProcessor> ifIndexProcessorMap = deviceIfIndexStatsManagerMap.get(exporterId);
		if (ifIndexProcessorMap != null) {
			return ifIndexProcessorMap.values();
		} else {
			return CollectionUtils.emptyImmutableList();
		}
	}

	/**
	 * Returns true only when a filter exists for this exporter and does not accept the record's
	 * time; a missing map or missing filter means accept.
	 */
	private boolean isTimeFilterReject(ExporterId exporterId, long timeInMillis) {
		ValidationUtils.checkNull(exporterId);

		if (exporterIdTimeFilterMap != null) {
			TimeFilter timeFilter = exporterIdTimeFilterMap.get(exporterId);
			if (timeFilter != null) {
				// The instant is tested as a one-millisecond range: a record at time 1000 is
				// passed as 1000 to 1001.
				return !(timeFilter.accept(timeInMillis, timeInMillis + 1));
			}
		}
		return false;
	}

	/**
	 * Builds the per-device map of interface processors, giving each processor the same query-wide
	 * settings plus its device-specific and interface-specific settings.
	 */
	private static class IfIndexesToDataRecordProcessorFactory {

		private final long startMillis;

		private final long endMillis;

		private final ManualBinDuration binDuration;

		private final Integer truncateField;

		private final boolean handleStartStopRecords;

		private final ImmutableMap<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap;

		private final UtilizationThresholdSettings utilizationThresholdSettings;

		private final Set<InterfaceStatDatasetType> interfaceDatasetTypes;

		private final Set<AggregatedStatType> aggregatedStatisticTypes;

		private final HistoricalDeviceInfoService historicalDeviceInfoService;

		private final Integer invalidIfSpeedMultiplier;

		public IfIndexesToDataRecordProcessorFactory(long startMillis,
		                                             long endMillis,
		                                             ManualBinDuration binDuration,
		                                             Integer truncateField,
		                                             boolean handleStartStopRecords,
		                                             Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap,
		                                             UtilizationThresholdSettings utilizationThresholdSettings,
		                                             Set<InterfaceStatDatasetType> interfaceDatasetTypes,
		                                             Set<AggregatedStatType> aggregatedStatisticTypes,
		                                             HistoricalDeviceInfoService historicalDeviceInfoService,
		                                             Integer invalidIfSpeedMultiplier) {
			ValidationUtils.checkEmptyCollection(interfaceDatasetTypes);
			ValidationUtils.checkNull(aggregatedStatisticTypes);
			ValidationUtils.checkNull(historicalDeviceInfoService);

			this.startMillis = startMillis;
			this.endMillis = endMillis;
			this.binDuration = binDuration;
			this.truncateField = truncateField;
			this.handleStartStopRecords = handleStartStopRecords;
			// Kept keyed by DeviceSerial because create receives serials, unlike the
			// ExporterId-keyed copy in the outer class.
			this.deviceSerialTimeFilterMap = CollectionUtils.toImmutableMap(deviceSerialTimeFilterMap);
			this.utilizationThresholdSettings = utilizationThresholdSettings;
			this.interfaceDatasetTypes = CollectionUtils.toImmutableSet(interfaceDatasetTypes);
			this.aggregatedStatisticTypes = CollectionUtils.toImmutableSet(aggregatedStatisticTypes);
			this.historicalDeviceInfoService = historicalDeviceInfoService;
			this.invalidIfSpeedMultiplier = invalidIfSpeedMultiplier;
		}

		/**
		 * Creates one processor per entry of the interface map; an empty map yields an empty inner
		 * map, so that device accepts no records.
		 */
		public ImmutableMap<Integer, InterfaceStatsDataRecordProcessor> create(DeviceSerial deviceSerial,
		                                                                       Map<Integer, String> ifIndexToNameMap) {
			ValidationUtils.checkNull(deviceSerial);
			ValidationUtils.checkNull(ifIndexToNameMap);

			ImmutableMapBuilder<Integer, InterfaceStatsDataRecordProcessor> builder = new ImmutableMapBuilder<>();
			for (Map.Entry<Integer, String> interfaceEntry : ifIndexToNameMap.entrySet()) {
				int interfaceIndex = interfaceEntry.getKey();
				String interfaceName = interfaceEntry.getValue();
				// The filter depends only on the device, so every interface of one device shares
				// the same TimeFilter, or null when none is set for it.
				TimeFilter timeFilter = deviceSerialTimeFilterMap.get(deviceSerial);

				// Stays null unless the settings know a capacity for at least one direction.
				// Example: in-capacity known and out-capacity null gives settings with a null out
				// capacity, while both null gives the processor no threshold settings.
				IfUtilizationThresholdSettings ifUtilizationThresholdSettings = null;
				if (utilizationThresholdSettings != null) {
					Long inCapacity = utilizationThresholdSettings.getCapacity(deviceSerial, interfaceIndex, InterfaceDirection.INPUT);
					Long outCapacity = utilizationThresholdSettings.getCapacity(deviceSerial, interfaceIndex, InterfaceDirection.OUTPUT);
					if (inCapacity != null || outCapacity != null) {
						ifUtilizationThresholdSettings = new IfUtilizationThresholdSettings(
								inCapacity,
								outCapacity,
								utilizationThresholdSettings.getUtilizationViolationThresholdPct(),
								utilizationThresholdSettings.getViolationDurationThreshold(),
								utilizationThresholdSettings.getInvalidDataValue(),
								utilizationThresholdSettings.getEvaluateAboveThreshold());
					}
				}

				// Computed per interface from the device's recorded information and the optional
				// multiplier, so each interface can get its own limit.
				InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings = InvalidIfSpeedThresholdUtils.getSettings(
						new InterfaceIndexId(deviceSerial, interfaceIndex), historicalDeviceInfoService, invalidIfSpeedMultiplier);

				builder.put(interfaceIndex, new InterfaceStatsDataRecordProcessor(
						deviceSerial,
						interfaceIndex,
						interfaceName,
						interfaceDatasetTypes,
						aggregatedStatisticTypes,
						startMillis,
						endMillis,
						handleStartStopRecords,
						binDuration,
						truncateField,
						timeFilter,
						ifUtilizationThresholdSettings,
						invalidIfSpeedThresholdSettings));
			}

			// The frozen map becomes the inner map stored under this device's ExporterId.
			return builder.freeze();
		}
	}
}
