/*
 * Builds a home-dashboard snapshot of device CPU, memory, interface bandwidth and interface drop
 * data for a set of devices over one query window that ends at a fixed time. getHomeDashboardEvent
 * runs the whole pipeline: it queries the SNMP-backed store device by device and merges the
 * per-device results into one combined result. It then sorts and trims each metric into a top-ten
 * list and wraps them, plus a site view of all four lists, in a HomeDashboardEvent. A volatile
 * cancelled flag is polled between devices, between records and around event building, and a
 * cancelled run yields null.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.HomeDashboardEvent;
import com.melritix.lanet.commons.core.qos.QosCpuMemoryTimeseriesData;
import com.melritix.lanet.commons.core.qos.QosCpuUsageData;
import com.melritix.lanet.commons.core.qos.QosDataEvent;
import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthData;
import com.melritix.lanet.commons.core.qos.QosInterfaceData;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsData;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageData;
import com.melritix.lanet.commons.core.qos.QosNbarData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryInterval;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.QosSiteEvent;
import com.melritix.lanet.commons.core.qos.QosUsageEvent;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.InterfaceOptionsManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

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

public class QosQueryHomeDashboardTask {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Guards each run: getData queries only when acquire returns true and releases in a finally
	 * block, so a false acquire makes the task return null without touching the store.
	 */
	private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
	private final FlowStore snmpStore;
	private final HistoricalDeviceInfoService historicalDeviceInfoService;
	private final SdfConfigManager configManager;
	private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;

	/**
	 * Owned copy of the devices to query, filled once in the constructor; its order is the order
	 * in which devices are queried.
	 */
	private final List<DeviceSerial> deviceSerials = new ArrayList<>();
	private final QosQueryInterval queryInterval;
	/**
	 * End of the query window, in the same units as the interval's getQueryInterval value; the
	 * start is derived from it on each run.
	 */
	private final Long endTime;
	
	/**
	 * Volatile so that a cancel from another thread is seen by the query loops without locking;
	 * only cancel writes it and nothing resets it, so every later run of this task also stops
	 * early.
	 */
	private volatile boolean cancelled = false;

	public QosQueryHomeDashboardTask(List<DeviceSerial> deviceSerials,
			Long endTime,
			QosQueryInterval queryInterval,
			FlowStore snmpStore,
			HistoricalDeviceInfoService historicalDeviceInfoService,
			SdfConfigManager configManager,
			SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager) {
		// endTime, the interval and every collaborator are required, while deviceSerials may be
		// null.
		ValidationUtils.checkNull(endTime);
		ValidationUtils.checkNull(queryInterval);
		ValidationUtils.checkNull(snmpStore);
		ValidationUtils.checkNull(historicalDeviceInfoService);
		ValidationUtils.checkNull(configManager);
		ValidationUtils.checkNull(snmpStoreSchemaVersionManager);

		this.configManager = configManager;
		
		// A null list means all devices known to the config manager; an empty list is kept as is
		// and yields events built from empty lists. Elements are copied into this task's own list,
		// so later changes to the caller's list do not affect a run.
		if(deviceSerials == null) {
			this.deviceSerials.addAll(configManager.getDeviceSerials());
		} else {
			this.deviceSerials.addAll(deviceSerials);
		}
		
		this.queryInterval = queryInterval;
		this.endTime = endTime;
		
		this.snmpStore = snmpStore;
		this.historicalDeviceInfoService = historicalDeviceInfoService;
		this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
	}
	
	/**
	 * Only sets the flag; the running query notices it at its next check, getData then returns
	 * null, and any open store iterator is closed by its try-with-resources block.
	 */
	public void cancel() {
		this.cancelled = true;
	}

	public HomeDashboardEvent getHomeDashboardEvent() {
		return getData();
	}

	private HomeDashboardEvent getData() {
		HomeDashboardEvent event = null;

		if(shutdown.acquire()) {
			try {
				// The window spans one interval back from endTime; for example an end of 10000
				// with an interval value of 900 gives a start of 9100.
				long startTime = endTime - queryInterval.getQueryInterval();	
				DeviceUsageQueryProperties deviceUsageQueryProperties = new DeviceUsageQueryProperties(true, startTime, endTime, true, true, false);
				DeviceInterfaceQueryProperties deviceInterfaceQueryProperties = new DeviceInterfaceQueryProperties(null, true, true, true, false);
				DeviceCombinedQueryProperties deviceQueryProperties = new DeviceCombinedQueryProperties(deviceUsageQueryProperties, deviceInterfaceQueryProperties);

				// isHistorical is false, so each device's interface options manager is created in
				// non-historical mode.
				DeviceCombinedQueryResultsDto resultDto = queryDeviceCombinedDataMulti(deviceSerials, startTime, endTime, deviceQueryProperties, false);
				// Each list is copied because the sorting helpers sort in place; the copies leave
				// the result DTO's own lists untouched.
				List<QosQueryData> cpuUsageData = new ArrayList<>(resultDto.getDeviceUsageQueryResultsDto().getCpuUsageData());
				List<QosQueryData> memoryUsageData = new ArrayList<>(resultDto.getDeviceUsageQueryResultsDto().getMemoryUsageData());
				List<QosQueryData> interfaceBandwidthData = new ArrayList<>(resultDto.getDeviceInterfaceQueryResultsDto().getInterfaceBandwidthData());
				List<QosQueryData> interfaceDropsData = new ArrayList<>(resultDto.getDeviceInterfaceQueryResultsDto().getInterfaceDropsData());

				// A cancel during the store queries can leave partial results, so they are
				// discarded here and null is returned.
				if(cancelled) {
					LOGGER.debug("[QOS, {}] Cancelling query." , queryInterval);
					return event;
				}

				QosQueryEvent cpuUsageEvent = processData(QosQueryType.CPU_USAGE, cpuUsageData);
				QosQueryEvent memoryUsageEvent = processData(QosQueryType.MEMORY_USAGE, memoryUsageData);
				// processData sorts the drops and bandwidth lists in place, ingress first and then
				// egress. As a result, the site event below receives those two lists ordered by
				// descending outbound value, and the CPU and memory lists ordered by descending
				// usage.
				QosQueryEvent interfaceDropsEvent = processData(QosQueryType.INTERFACE_DROPS, interfaceDropsData);
				QosQueryEvent interfaceBandwidthEvent = processData(QosQueryType.INTERFACE_BANDWIDTH, interfaceBandwidthData);
				QosQueryEvent siteEvent = processData(QosQueryType.SITE, interfaceBandwidthData, interfaceDropsData, cpuUsageData, memoryUsageData);
				// Second check catches a cancel that arrived while the events were being sorted.
				if(cancelled) {
					LOGGER.debug("[QOS, {}] Cancelling query." , queryInterval);
					return event;
				}
				event = new HomeDashboardEvent(queryInterval, cpuUsageEvent, memoryUsageEvent, interfaceDropsEvent, interfaceBandwidthEvent, siteEvent, new Date(startTime), new Date(endTime));
			} catch(Exception e) {
				LOGGER.error("" , e);
				event = new HomeDashboardEvent(e);
			} finally {
				shutdown.release();
			}
		}

		return event;
	}

	/**
	 * Runs one store query per device in list order, stops before the next device once cancelled,
	 * and then merges whatever was collected into a single result.
	 */
	private DeviceCombinedQueryResultsDto queryDeviceCombinedDataMulti(List<DeviceSerial> serials,
			long start,
			long end,
			DeviceCombinedQueryProperties deviceQueryProperties,
			boolean isHistorical) {
		LOGGER.debug("querying qos data for {} devices...", ()-> serials.size());
		// Keyed by serial, so a serial listed twice is queried twice but only its last result is
		// kept.
		Map<DeviceSerial, DeviceCombinedQueryResultsDto> allQosQueryResults = new HashMap<>();

		for(DeviceSerial serial : serials) {
			if(cancelled) {
				LOGGER.debug("cancelled");
				break;
			}
			DeviceCombinedQueryResultsDto aResult = queryDeviceCombinedDataSingle(serial, start, end, deviceQueryProperties, isHistorical);
			allQosQueryResults.put(serial, aResult);
		}

		DeviceCombinedQueryResultsDto truncatedResults = processDeviceCombinedDataMulti(allQosQueryResults, snmpStore, start, end, deviceQueryProperties, isHistorical);
		return truncatedResults;
	}

	/**
	 * Concatenates each device's usage and interface lists into one list per metric and wraps them
	 * in fresh DTOs. Iteration follows HashMap order, so device order in the merged lists is
	 * unspecified until the later sorts. Because Collections.sort is stable, devices with equal
	 * values keep that unspecified relative order.
	 */
	private DeviceCombinedQueryResultsDto processDeviceCombinedDataMulti(Map<DeviceSerial, DeviceCombinedQueryResultsDto> allResults,
			FlowStore snmpStore,
			long start,
			long end,
			DeviceCombinedQueryProperties deviceQueryProperties,
			boolean isHistorical) {
		List<QosCpuUsageData> cpuUsageData = new ArrayList<>();
		List<QosMemoryUsageData> memoryUsageData = new ArrayList<>();
		List<QosCpuMemoryTimeseriesData> qosCpuMemoryTimeseriesData = new ArrayList<>();
		List<QosInterfaceBandwidthData> interfaceBandwidthData = new ArrayList<>();
		List<QosInterfaceDropsData> interfaceDropsData = new ArrayList<>();

		for(Map.Entry<DeviceSerial, DeviceCombinedQueryResultsDto> aResult : allResults.entrySet()) {

			DeviceSerial serial = aResult.getKey();

			DeviceUsageQueryResultsDto usageQueryResultsDto = aResult.getValue().getDeviceUsageQueryResultsDto();
			DeviceInterfaceQueryResultsDto interfaceQueryResultsDto = aResult.getValue().getDeviceInterfaceQueryResultsDto();

			cpuUsageData.addAll(usageQueryResultsDto.getCpuUsageData());
			memoryUsageData.addAll(usageQueryResultsDto.getMemoryUsageData());
			qosCpuMemoryTimeseriesData.addAll(usageQueryResultsDto.getQosCpuMemoryTimeseriesData());

			interfaceBandwidthData.addAll(interfaceQueryResultsDto.getInterfaceBandwidthData());
			interfaceDropsData.addAll(interfaceQueryResultsDto.getInterfaceDropsData());
		}

		DeviceUsageQueryResultsDto combinedUsageQueryResultsDto = new DeviceUsageQueryResultsDto();
		combinedUsageQueryResultsDto.setCpuUsageData(cpuUsageData);
		combinedUsageQueryResultsDto.setMemoryUsageData(memoryUsageData);
		combinedUsageQueryResultsDto.setQosCpuMemoryTimeseriesData(qosCpuMemoryTimeseriesData);
		DeviceInterfaceQueryResultsDto combinedInterfaceQueryResultsDto = new DeviceInterfaceQueryResultsDto();
		combinedInterfaceQueryResultsDto.setInterfaceBandwidthData(interfaceBandwidthData);
		combinedInterfaceQueryResultsDto.setInterfaceDropsData(interfaceDropsData);

		DeviceCombinedQueryResultsDto combinedQueryResultsDto = new DeviceCombinedQueryResultsDto();
		combinedQueryResultsDto.setDeviceInterfaceQueryResultsDto(combinedInterfaceQueryResultsDto);
		combinedQueryResultsDto.setDeviceUsageQueryResultsDto(combinedUsageQueryResultsDto);

		return combinedQueryResultsDto;
	}

	/**
	 * Streams one device's stored records through two processors: device statistics feed the usage
	 * processor when usage processing is enabled, and interface statistics feed the interface
	 * processor when interface processing is enabled. Post-processing runs only after both streams
	 * finish and before the results are read, so the processors see every record first.
	 */
	private DeviceCombinedQueryResultsDto queryDeviceCombinedDataSingle(DeviceSerial serial,
			long start,
			long end,
			DeviceCombinedQueryProperties deviceQueryProperties,
			boolean isHistorical) {
		DeviceCombinedQueryResultsDto combinedResults = new DeviceCombinedQueryResultsDto();

		final DeviceUsageQueryProperties usageQueryProperties = deviceQueryProperties.getDeviceUsageQueryProperties();
		final DeviceInterfaceQueryProperties interfaceQueryProperties = deviceQueryProperties.getDeviceInterfaceQueryProperties();
		// Built per device because it depends on the serial and on whether historical device info
		// is requested.
		final InterfaceOptionsManager interfaceOptionsManager = InterfaceOptionsManager.createInterfaceOptionsManager(historicalDeviceInfoService, configManager, serial, isHistorical);

		DeviceUsageQueryProcessor usageProcessor = new DeviceUsageQueryProcessor(serial, usageQueryProperties, null);
		DeviceInterfaceQueryProcessor interfaceProcessor = new DeviceInterfaceQueryProcessor(serial, interfaceQueryProperties, interfaceOptionsManager);

		if(usageQueryProperties.shouldProcessDeviceUsage()) {
			// try-with-resources closes the store iterator on every exit, including the early
			// return on cancellation.
			try(ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryDeviceStat(this.snmpStore, this.snmpStoreSchemaVersionManager, Arrays.asList(serial), start, end)) {
				while(iterator.hasNext()) {
					DataRecord dr = iterator.next();
					if(cancelled) {
						// Returns the DTO before post-processing, with neither its usage nor its
						// interface part set.
						return combinedResults;
					}
					usageProcessor.processDataRecord(dr);
				}
			}
		}

		if(interfaceQueryProperties.shouldProcessDeviceInterfaceData()) {
			try(ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryInterfaceStat(this.snmpStore, this.snmpStoreSchemaVersionManager, Arrays.asList(serial), start, end)) {
				while(iterator.hasNext()) {
					DataRecord dr = iterator.next();
					if(cancelled) {
						return combinedResults;
					}
					interfaceProcessor.processDataRecord(dr);
				}
			}
		}

		// Must follow both record loops, and the getResult calls below are made only after this
		// step.
		usageProcessor.handlePostProcessing();
		interfaceProcessor.handlePostProcessing();

		DeviceUsageQueryResultsDto usageResults = usageProcessor.getResult();
		combinedResults.setDeviceUsageQueryResultsDto(usageResults);

		DeviceInterfaceQueryResultsDto interfaceResults = interfaceProcessor.getResult();
		combinedResults.setDeviceInterfaceQueryResultsDto(interfaceResults);
		return combinedResults;
	}

	/**
	 * For interface types, returns a data event holding two top-ten lists, one ranked by inbound
	 * value and one by outbound value. For CPU and memory, returns a usage event with the top ten
	 * by usage. Any other type, SITE included, throws IllegalArgumentException. The input list is
	 * sorted in place.
	 */
	private QosQueryEvent processData(QosQueryType queryType, List<QosQueryData> data) {
		ValidationUtils.checkNull(data);

		List<QosQueryData> interfaceDataIn;
		List<QosQueryData> interfaceDataOut;
		List<QosQueryData> usageData;

		switch(queryType) {
		case INTERFACE_DROPS:
		case INTERFACE_BANDWIDTH:
			// The ingress result is copied out before the egress sort reorders the same list, so
			// the two lists stay independent.
			interfaceDataIn = createdSortedIngressDataList(data);
			interfaceDataOut = createdSortedEgressDataList(data);
			return new QosDataEvent(queryType, interfaceDataIn, interfaceDataOut);
		case MEMORY_USAGE:
		case CPU_USAGE:
			usageData = createSortedDeviceDataList(data, queryType);
			return new QosUsageEvent(queryType, usageData);
		default:
			throw new IllegalArgumentException("Invalid type: " + queryType);
		}
	}

	/**
	 * Only SITE is accepted; the four lists are passed through without sorting or trimming.
	 */
	private QosQueryEvent processData(QosQueryType queryType, List<QosQueryData> bwData, List<QosQueryData> dropData, List<QosQueryData> cpuUsageData, List<QosQueryData> memoryUsageData) {
		ValidationUtils.checkNull(bwData);
		ValidationUtils.checkNull(dropData);
		ValidationUtils.checkNull(cpuUsageData);
		ValidationUtils.checkNull(memoryUsageData);

		switch(queryType) {
		case SITE:
			return new QosSiteEvent(queryType, bwData, dropData, cpuUsageData, memoryUsageData);
		default:
			throw new IllegalArgumentException("Invalid type: " + queryType);
		}
	}
	
	private static List<QosQueryData> createdSortedIngressDataList(List<QosQueryData> data){
		return createdSortedIngressDataList(data, 10);
	}

	/**
	 * Sorts by getDataIn descending with Float.compare, which places NaN ahead of every number in
	 * this order. Every element must be a QosInterfaceData or the cast throws ClassCastException.
	 * For example, 25 entries give a new list of the ten largest, and 7 entries give a copy of all
	 * seven.
	 */
	private static List<QosQueryData> createdSortedIngressDataList(List<QosQueryData> data, int numResults){
		ValidationUtils.checkNull(data);
		ValidationUtils.checkNegative(numResults);
		
		Collections.sort(data, new Comparator<QosQueryData>() {
			@Override
			public int compare(QosQueryData result1, QosQueryData result2) {
				return Float.compare(((QosInterfaceData)result2).getDataIn(), ((QosInterfaceData)result1).getDataIn());
			}
		});
		
		// When the size equals numResults, subList takes every element, so both branches give the
		// same result.
		if(data.size() < numResults) {
			return new ArrayList<>(data);
		}
		
		return new ArrayList<>(data.subList(0, numResults));
	}

	private static List<QosQueryData> createdSortedEgressDataList(List<QosQueryData> data){
		return createdSortedEgressDataList(data, 10);
	}

	/**
	 * Works like the ingress version but ranks by getDataOut.
	 */
	private static List<QosQueryData> createdSortedEgressDataList(List<QosQueryData> data, int numResults){
		ValidationUtils.checkNull(data);
		ValidationUtils.checkNegative(numResults);
		
		Collections.sort(data, new Comparator<QosQueryData>() {
			@Override
			public int compare(QosQueryData result1, QosQueryData result2) {
				return Float.compare(((QosInterfaceData)result2).getDataOut(), ((QosInterfaceData)result1).getDataOut());
			}
		});
		
		if(data.size() < numResults) {
			return new ArrayList<>(data);
		}
		
		return new ArrayList<>(data.subList(0, numResults));
	}

	private static List<QosQueryData> createSortedDeviceDataList(List<QosQueryData> data, QosQueryType queryType) {
		return createSortedDeviceDataList(data, queryType, 10);
	}

	/**
	 * Orders by descending usage value for CPU or memory. The type is checked inside compare, so
	 * any other type throws only once two elements are actually compared.
	 */
	private static List<QosQueryData> createSortedDeviceDataList(List<QosQueryData> data, QosQueryType queryType, int numResults){
		ValidationUtils.checkNull(data);
		ValidationUtils.checkNull(queryType);

		Collections.sort(data, new Comparator<QosQueryData>() {
			@Override
			public int compare(QosQueryData data1, QosQueryData data2) {
				if(queryType.equals(QosQueryType.CPU_USAGE)) {
					return ((QosCpuUsageData)data2).getCpuUsage() - ((QosCpuUsageData)data1).getCpuUsage();
				} else if(queryType.equals(QosQueryType.MEMORY_USAGE)) {
					return ((QosMemoryUsageData)data2).getMemoryUsage() - ((QosMemoryUsageData)data1).getMemoryUsage();
				}

				throw new IllegalArgumentException("Invalid type: " + queryType);
			}
		});

		if(data.size() < numResults) {
			return new ArrayList<>(data);
		}

		return new ArrayList<>(data.subList(0, numResults));
	}

	/**
	 * Keeps the entries whose direction equals the given one, then returns at most ten of them
	 * ordered by descending average kbps. Every element, not only the kept ones, must be a
	 * QosNbarData for the cast to succeed.
	 */
	private static List<QosQueryData> createSortedNbarDataList(List<QosQueryData> data, InterfaceDirection interfaceDirection){
		ValidationUtils.checkNull(data);
		ValidationUtils.checkNull(interfaceDirection);

		List<QosQueryData> nbarData = new ArrayList<>();
		for(QosQueryData d : data) {
			QosNbarData qosNbarData = (QosNbarData)d;
			if(qosNbarData.getInterfaceDirection().equals(interfaceDirection)) {
				nbarData.add(qosNbarData);
			}
		}

		Collections.sort(nbarData, new Comparator<QosQueryData>() {
			@Override
			public int compare(QosQueryData data1, QosQueryData data2) {
				return Float.compare(((QosNbarData)data2).getAverageKbps(), ((QosNbarData)data1).getAverageKbps());
			}
		});

		if(nbarData.size() < 10) {
			return new ArrayList<>(nbarData);
		}

		return new ArrayList<>(nbarData.subList(0, 10));
	}

	/**
	 * Rounds time down to a multiple of the fifteen-minute interval value; for example, with a
	 * value of 900, 2000 becomes 1800. Java's remainder keeps the sign, so a negative time moves
	 * up toward zero instead.
	 */
	private long getNiceTime(long time) {
		time = time - (time % QosQueryInterval.FIFTEEN_MINUTES.getQueryInterval());
		return time;
	}

}
