/*
 * Builds a QoS dashboard snapshot for a list of devices over the window that ends at endTime and
 * spans queryInterval. getData queries each device through queryQosCombinedDataSingle, which
 * streams the device's stored records through a class processor and an NBAR processor.
 * queryQosCombinedDataMulti then merges the per-device results with QosDataAggregatingProcessor.
 * The merged results are turned into NBAR and class events, and the other dashboard sections are
 * left as empty lists. The volatile cancelled flag is set by cancel and checked between devices,
 * between records and before the final conversion, so a cancelled run yields null rather than
 * partial data.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.QosClassData;
import com.melritix.lanet.commons.core.qos.QosClassDataType;
import com.melritix.lanet.commons.core.qos.QosClassEvent;
import com.melritix.lanet.commons.core.qos.QosDashboardEvent;
import com.melritix.lanet.commons.core.qos.QosDataEvent;
import com.melritix.lanet.commons.core.qos.QosNbarData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryInterval;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.QosSiteEvent;
import com.melritix.lanet.commons.core.qos.QosUsageEvent;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.qos.QosOptionsManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.InterfaceOptionsManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosQueryQosDashboardTask {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Passed to QosClassQueryProperties in getData, together with the bit-rate data types and the
	 * flags.
	 */
	private static final int NUM_CLASS_DATA = 11;
	private static final int NUM_NBAR_DATA = 20;

	/**
	 * getData does its work only when acquire succeeds, and releases it in its finally block; when
	 * acquire fails, getData returns null.
	 */
	private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

	private final FlowStore snmpStore;
	private final HistoricalDeviceInfoService historicalDeviceInfoService;
	private final SdfConfigManager configManager;
	/**
	 * Filled once in the constructor, either from the caller's list or, when that is null, from
	 * every serial the config manager returns.
	 */
	private final List<DeviceSerial> deviceSerials = new ArrayList<>();
	private final QosQueryInterval queryInterval;
	private final Long endTime;
	/**
	 * Volatile because cancel may be called on another thread while the query loops read it.
	 */
	private volatile boolean cancelled = false;

	public QosQueryQosDashboardTask(List<DeviceSerial> deviceSerials,
									Long endTime,
									QosQueryInterval queryInterval,
									FlowStore snmpStore,
									HistoricalDeviceInfoService historicalDeviceInfoService,
									SdfConfigManager configManager) {
		ValidationUtils.checkNull(endTime);
		ValidationUtils.checkNull(queryInterval);
		ValidationUtils.checkNull(snmpStore);
		ValidationUtils.checkNull(historicalDeviceInfoService);
		ValidationUtils.checkNull(configManager);
		this.configManager = configManager;
		if(deviceSerials == null) {
			this.deviceSerials.addAll(configManager.getDeviceSerials());
		} else {
			this.deviceSerials.addAll(deviceSerials);
		}
		this.queryInterval = queryInterval;
		this.endTime = endTime;
		this.snmpStore = snmpStore;
		this.historicalDeviceInfoService = historicalDeviceInfoService;

	}

	public void cancel() {
		this.cancelled = true;
	}

	/**
	 * Returns null when the shutdown guard refuses entry or the run was cancelled. Returns an
	 * event that wraps the exception when the query throws.
	 */
	public QosDashboardEvent getQosDashboardEvent() {
		return getData();
	}

	private QosDashboardEvent getData() {
		QosDashboardEvent event = null;
		if(shutdown.acquire()) {
			try {
				// The window start is in the same units as endTime, which are milliseconds since
				// both become Dates; for example, an endTime of 10,000,000 and an interval of
				// 3,600,000 give a start of 6,400,000.
				long startTime = this.endTime - this.queryInterval.getQueryInterval();

				QosClassQueryProperties classQueryProperties =
						new QosClassQueryProperties(true,
								NUM_CLASS_DATA,
								true,
								QosClassDataType.BIT_RATE,
								QosClassDataType.BIT_RATE,
								true);

				QosNbarQueryProperties nbarQueryProperties =
						new QosNbarQueryProperties(true,
								NUM_NBAR_DATA);

				// The null first argument leaves out any other query kind; only class and NBAR
				// data are requested.
				QosQueryProperties qosQueryProperties =
						new QosQueryProperties(
								null,
								classQueryProperties,
								nbarQueryProperties);

				QosCombinedQueryResultsDto combinedDto =
						queryQosCombinedDataMulti(this.deviceSerials,
								startTime,
								this.endTime,
								qosQueryProperties,
								false);

				QosNbarQueryResultsDto nbarDto = combinedDto.getQosNbarQueryResultsDto();
				QosClassQueryResultsDto classDto = combinedDto.getQosClassQueryResultsDto();
				// Checked after the query as well, because a cancel during the last device still
				// lets aggregation finish; this discards those partial results.
				if(cancelled) {
					LOGGER.debug("[QOS, {}] Cancelling query.", this.queryInterval);
					return event;
				}

				// convert from dto to results
				QosQueryEvent nbarEvent = processQosNbarData(nbarDto);
				QosQueryEvent classesEvent = processQosClassData(classDto);
				// Only the NBAR and class sections carry data; CPU, memory, drops, bandwidth and
				// site sections are always empty lists here.
				event = new QosDashboardEvent(
						this.queryInterval,
						new QosUsageEvent(QosQueryType.CPU_USAGE, new ArrayList<>()),
						new QosUsageEvent(QosQueryType.MEMORY_USAGE, new ArrayList<>()),
						new QosDataEvent(QosQueryType.INTERFACE_DROPS, new ArrayList<>(), new ArrayList<>()),
						new QosDataEvent(QosQueryType.INTERFACE_BANDWIDTH,  new ArrayList<>(), new ArrayList<>()),
						new QosSiteEvent(QosQueryType.SITE, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()),
						nbarEvent,
						classesEvent,
						new Date(startTime),
						new Date(this.endTime));
			} catch(Exception e) {
				// The error is logged with an empty message, and the exception itself becomes the
				// event so the caller still receives a result.
				LOGGER.error("", e);
				event = new QosDashboardEvent(e);
			} finally {
				shutdown.release();
			}
		}
		return event;
	}

	/**
	 * Query for QOS Nbar and Class data across all given devices and aggregate the results
	 *
	 * @param qosQueryProperties - specify which of Nbar, Classes, or both should be queried
	 */
	@SuppressWarnings("SameParameterValue")
	private QosCombinedQueryResultsDto queryQosCombinedDataMulti(List<DeviceSerial> serials,
																 long start,
																 long end,
																 QosQueryProperties qosQueryProperties,
																 boolean isHistorical) {
		// The supplier defers the size call until debug logging is actually enabled.
		LOGGER.debug("querying qos data for {} devices...", () -> serials.size());
		Map<DeviceSerial, QosCombinedQueryResultsDto> allResults = new HashMap<>();
		for(DeviceSerial serial : serials) {
			if(cancelled) {
				LOGGER.debug("cancelled");
				// Returns an empty DTO so that the caller's cancelled check drops it; devices not
				// yet queried are skipped.
				return new QosCombinedQueryResultsDto();
			}

			LOGGER.trace("[QOS] DEVICE: {}", serial::getSerialString);
			QosCombinedQueryResultsDto aResult = queryQosCombinedDataSingle(serial, start,
					end, qosQueryProperties, isHistorical);
			// A serial listed twice is queried twice, and the map keeps the later result.
			allResults.put(serial, aResult);
		}
		QosDataAggregatingProcessor processor =
				new QosDataAggregatingProcessor(allResults,
						snmpStore,
						start,
						end,
						qosQueryProperties,
						isHistorical);
		processor.aggregate();
		QosCombinedQueryResultsDto result = processor.getResult();
		return result;
	}

	/**
	 * Query for QOS class and Nbar data from a single device
	 *
	 * @param qosQueryProperties - specify which of Nbar, Classes, or both should be queried
	 */
	@SuppressWarnings("SameParameterValue")
	private QosCombinedQueryResultsDto queryQosCombinedDataSingle(DeviceSerial serial,
																  long start,
																  long end,
																  QosQueryProperties qosQueryProperties,
																  boolean isHistorical) {

		QosCombinedQueryResultsDto combinedResults = new QosCombinedQueryResultsDto();

		QosClassQueryProperties classQueryProperties = qosQueryProperties.getClassQueryProperties();
		QosNbarQueryProperties nbarQueryProperties = qosQueryProperties.getNbarQueryProperties();

		InterfaceOptionsManager interfaceOptionsManager =
				InterfaceOptionsManager.createInterfaceOptionsManager(this.historicalDeviceInfoService,
						this.configManager,
						serial,
						isHistorical);

		QosOptionsManager qosOptionsManager =
				QosOptionsManager.createQosOptionsManager(snmpStore, serial, start, end);

		// Both processors see every record in the same pass, so each one must ignore the records
		// it does not handle.
		QosClassDataProcessor classProcessor =
				new QosClassDataProcessor(serial,
						interfaceOptionsManager,
						qosOptionsManager,
						classQueryProperties);

		QosNbarDataProcessor nbarProcessor =
				new QosNbarDataProcessor(serial,
						interfaceOptionsManager,
						nbarQueryProperties);

		// Try-with-resources closes the store iterator even on cancel or on an exception. The two
		// flags tell the store whether to fetch class records, NBAR records or both.
		try(ResourceIterator<DataRecord> iterator =
					SnmpStoreQueryUtil.queryQosDashboardStatData(snmpStore,
							Arrays.asList(serial),
							start,
							end,
							classQueryProperties.shouldProcessQosClassData(),
							nbarQueryProperties.shouldProcessQosNbarData())) {
			while(iterator.hasNext()) {
				DataRecord dr = iterator.next();
				// See if the request has been cancelled
				if(cancelled) {
					// Breaking still runs the post-processing below, so a partial result is built;
					// the callers discard it because they also check cancelled.
					break;
				}
				classProcessor.processDataRecord(dr);
				nbarProcessor.processDataRecord(dr);
			}
		}

		// Post-processing must come after all records are consumed and before getResult reads
		// either processor's output.
		classProcessor.handlePostProcessing();
		nbarProcessor.handlePostProcessing();
		QosClassQueryResultsDto classResults = classProcessor.getResult();
		combinedResults.setQosClassQueryResultsDto(classResults);
		QosNbarQueryResultsDto nbarResults = nbarProcessor.getResult();
		combinedResults.setQosNbarQueryResultsDto(nbarResults);
		return combinedResults;
	}

	private QosQueryEvent processQosNbarData(QosNbarQueryResultsDto nbarDto) {
		ValidationUtils.checkNull(nbarDto);
		
		// convert from DTO to results
		InterfaceDirection INPUT = InterfaceDirection.INPUT;
		InterfaceDirection OUTPUT = InterfaceDirection.OUTPUT;
		// Each direction's list is copied into a List of QosQueryData so it can be filtered,
		// sorted and trimmed without touching the DTO's list.
		return new QosDataEvent(QosQueryType.NBAR,
				createSortedNbarDataList(new ArrayList<>(nbarDto.getNbarData(INPUT)), INPUT),
				createSortedNbarDataList(new ArrayList<>(nbarDto.getNbarData(OUTPUT)), OUTPUT));
	}

	private QosQueryEvent processQosClassData(QosClassQueryResultsDto classDto) {
		// convert from DTO to results
		InterfaceDirection input = InterfaceDirection.INPUT;
		List<QosClassData> inboundPrePolicyBandwidthData = classDto.getPrePolicyData(input);
		List<QosClassData> inboundPostPolicyBandwidthData = classDto.getPostPolicyData(input);
		List<QosClassData> inboundDroppedBandwidthData = classDto.getDroppedData(input);

		InterfaceDirection output = InterfaceDirection.OUTPUT;
		List<QosClassData> outboundPrePolicyBandwidthData = classDto.getPrePolicyData(output);
		List<QosClassData> outboundPostPolicyBandwidthData = classDto.getPostPolicyData(output);
		List<QosClassData> outboundDroppedBandwidthData = classDto.getDroppedData(output);

		// The copies widen the element type from QosClassData to QosQueryData, as QosClassEvent
		// expects, and keep the DTO's lists out of the event.
		QosQueryEvent classesEvent = new QosClassEvent(
				new ArrayList<QosQueryData>(inboundPrePolicyBandwidthData),
				new ArrayList<QosQueryData>(inboundPostPolicyBandwidthData),
				new ArrayList<QosQueryData>(inboundDroppedBandwidthData),
				new ArrayList<QosQueryData>(outboundPrePolicyBandwidthData),
				new ArrayList<QosQueryData>(outboundPostPolicyBandwidthData),
				new ArrayList<QosQueryData>(outboundDroppedBandwidthData));
		return classesEvent;
	}

	private static List<QosQueryData> createSortedNbarDataList(List<QosQueryData> data,
																		 InterfaceDirection interfaceDirection) {
		ValidationUtils.checkNull(data);
		ValidationUtils.checkNull(interfaceDirection);
		
		List<QosQueryData> nbarData = new ArrayList<>();
		for(QosQueryData d : data) {
			QosNbarData qosNbarData = (QosNbarData) d;
			// Keeps only entries whose own direction matches, even though the caller already asked
			// the DTO for that direction.
			if(qosNbarData.getInterfaceDirection().equals(interfaceDirection)) {
				nbarData.add(qosNbarData);
			}
		}

		// The comparator compares data2 to data1, so the sort is descending by average kbps; for
		// example, entries of 5.0 and 12.5 end up ordered 12.5, 5.0.
		Collections.sort(nbarData, new Comparator<QosQueryData>() {
			@Override
			public int compare(QosQueryData data1,
							   QosQueryData data2) {
				return Float.compare(((QosNbarData) data2).getAverageKbps(),
						((QosNbarData) data1).getAverageKbps());
			}
		});

		// At most the ten highest entries are returned, always as a new list: 7 matching entries
		// are copied whole, and 14 are cut to the first 10 after sorting.
		if(nbarData.size() < 10) {
			return new ArrayList<>(nbarData);
		}

		return new ArrayList<>(nbarData.subList(0, 10));
	}

	private long getNiceTime(long time) {
		return time - time % QosQueryInterval.FIFTEEN_MINUTES.getQueryInterval();
	}




}
