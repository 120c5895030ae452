/*
 * Builds time-bounded record queries against a FlowStore for five kinds of device and interface
 * alert data. Each method takes the same steps: it checks the store and the device list, then
 * builds one collection of info element ids that pairs ALERT_TECHNOLOGY_TYPE with the elements
 * specific to that alert kind. It wraps that collection in a RequiredInfoElementSetsFilter and
 * runs queryFlowRecords with the query path resolved for the given devices and the start and end
 * times. The methods share no state, and the iterator is returned without any record being read,
 * so the caller drives the iteration.
 */
package com.melritix.lanet.server.core.tech.alert.store;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.alert.store.AlertStoreSchemaManager;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementSetsFilter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class AlertStoreQueryUtil {

	/**
	 * Selects records carrying the device-down placeholder element across the listed devices,
	 * within startMillis to endMillis.
	 */
	public static ResourceIterator<DataRecord> queryDeviceDownData(FlowStore store, List<DeviceSerial> deviceSerials,
			long startMillis, long endMillis) {
		// Both arguments are checked before any query objects are built; the time values get no
		// check, so the range reaches the store as given.
		ValidationUtils.checkNull(store);
		ValidationUtils.checkNull(deviceSerials);

		// build query for device_down alerts
		List<Collection<InfoElementId>> templateSet = new ArrayList<Collection<InfoElementId>>();
		// info elements needed for data sources and device availability
		List<InfoElementId> deviceStatInfoElements = Arrays.asList(SnmpInfoElements.ALERT_TECHNOLOGY_TYPE.getId(),
				SnmpInfoElements.ALERT_DEVICE_DOWN_PLACEHOLDER.getId());
		// The template set holds a single collection here; the other methods keep the same shape
		// and change only the paired elements.
		templateSet.add(deviceStatInfoElements);

		TemplateFilter templateFilter = new RequiredInfoElementSetsFilter(templateSet);

		// The parameters are set fluently, so query path, time range and template filter all land
		// on one FlowStoreQueryParams instance before the store runs the query.
		ResourceIterator<DataRecord> dataRecordIterator = store.queryFlowRecords(
				new FlowStoreQueryParams()
						.setQueryPath(AlertStoreSchemaManager.resolveQueryPathForDevices(deviceSerials))
						.setTimeRange(startMillis, endMillis)
						.setTemplateFilter(templateFilter));

		return dataRecordIterator;
	}

	/**
	 * Same query as for device down, but the filter pairs the technology type with the one-minute
	 * CPU total element.
	 */
	public static ResourceIterator<DataRecord> queryDeviceHighCpuData(FlowStore store, List<DeviceSerial> deviceSerials,
			long startMillis, long endMillis) {
		ValidationUtils.checkNull(store);
		ValidationUtils.checkNull(deviceSerials);

		// build query for device high cpu alerts
		List<Collection<InfoElementId>> templateSet = new ArrayList<Collection<InfoElementId>>();
		// info elements needed for data sources and cpu usage
		List<InfoElementId> deviceStatInfoElements = Arrays.asList(SnmpInfoElements.ALERT_TECHNOLOGY_TYPE.getId(),
				SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV.getId());
		templateSet.add(deviceStatInfoElements);

		TemplateFilter templateFilter = new RequiredInfoElementSetsFilter(templateSet);

		ResourceIterator<DataRecord> dataRecordIterator = store.queryFlowRecords(
				new FlowStoreQueryParams()
						.setQueryPath(AlertStoreSchemaManager.resolveQueryPathForDevices(deviceSerials))
						.setTimeRange(startMillis, endMillis)
						.setTemplateFilter(templateFilter));

		return dataRecordIterator;
	}

	/**
	 * Same pattern, pairing the technology type with the memory pool used percentage element.
	 */
	public static ResourceIterator<DataRecord> queryDeviceHighMemoryData(FlowStore store,
			List<DeviceSerial> deviceSerials, long startMillis, long endMillis) {
		ValidationUtils.checkNull(store);
		ValidationUtils.checkNull(deviceSerials);

		// build query for device high memory alerts
		List<Collection<InfoElementId>> templateSet = new ArrayList<Collection<InfoElementId>>();
		// info elements needed for data sources and memory pool usage
		List<InfoElementId> deviceStatInfoElements = Arrays.asList(SnmpInfoElements.ALERT_TECHNOLOGY_TYPE.getId(),
				SnmpInfoElements.DEVICE_MEMORY_POOL_USED_PCT.getId());
		templateSet.add(deviceStatInfoElements);

		TemplateFilter templateFilter = new RequiredInfoElementSetsFilter(templateSet);

		ResourceIterator<DataRecord> dataRecordIterator = store.queryFlowRecords(
				new FlowStoreQueryParams()
						.setQueryPath(AlertStoreSchemaManager.resolveQueryPathForDevices(deviceSerials))
						.setTimeRange(startMillis, endMillis)
						.setTemplateFilter(templateFilter));

		return dataRecordIterator;
	}

	/**
	 * Same pattern, pairing the technology type with the interface index element.
	 */
	public static ResourceIterator<DataRecord> queryInterfaceDownData(FlowStore store,
			List<DeviceSerial> deviceSerials, long startMillis, long endMillis) {
		ValidationUtils.checkNull(store);
		ValidationUtils.checkNull(deviceSerials);

		// build query for interface down alerts
		List<Collection<InfoElementId>> templateSet = new ArrayList<Collection<InfoElementId>>();
		// info elements needed for data sources and interface index
		List<InfoElementId> deviceStatInfoElements = Arrays.asList(SnmpInfoElements.ALERT_TECHNOLOGY_TYPE.getId(),
				SnmpInfoElements.INTERFACE_INDEX.getId());
		templateSet.add(deviceStatInfoElements);

		TemplateFilter templateFilter = new RequiredInfoElementSetsFilter(templateSet);

		ResourceIterator<DataRecord> dataRecordIterator = store.queryFlowRecords(
				new FlowStoreQueryParams()
						.setQueryPath(AlertStoreSchemaManager.resolveQueryPathForDevices(deviceSerials))
						.setTimeRange(startMillis, endMillis)
						.setTemplateFilter(templateFilter));

		return dataRecordIterator;
	}

	/**
	 * Unlike the other queries, this filter requires five elements in one collection: technology
	 * type, interface name and index, the alert threshold and the drop rate.
	 */
	public static ResourceIterator<DataRecord> queryInterfaceDropsRateData(FlowStore store,
			List<DeviceSerial> deviceSerials, long startMillis, long endMillis) {
		ValidationUtils.checkNull(store);
		ValidationUtils.checkNull(deviceSerials);

		// build query for interface drop rate alerts
		List<Collection<InfoElementId>> templateSet = new ArrayList<Collection<InfoElementId>>();
		// info elements needed for data sources, interface and drop rate
		List<InfoElementId> deviceStatInfoElements = Arrays.asList(SnmpInfoElements.ALERT_TECHNOLOGY_TYPE.getId(),
				SnmpInfoElements.INTERFACE_NAME.getId(), SnmpInfoElements.INTERFACE_INDEX.getId(),
				SnmpInfoElements.ALERT_THRESHOLD.getId(), SnmpInfoElements.ALERT_QOS_INTERFACE_DROP_RATE.getId());
		templateSet.add(deviceStatInfoElements);

		TemplateFilter templateFilter = new RequiredInfoElementSetsFilter(templateSet);

		ResourceIterator<DataRecord> dataRecordIterator = store.queryFlowRecords(
				new FlowStoreQueryParams()
						.setQueryPath(AlertStoreSchemaManager.resolveQueryPathForDevices(deviceSerials))
						.setTimeRange(startMillis, endMillis)
						.setTemplateFilter(templateFilter));

		return dataRecordIterator;
	}

}
