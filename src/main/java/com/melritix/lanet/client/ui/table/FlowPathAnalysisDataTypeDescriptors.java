/*
 * Builds one fixed catalogue of the columns of a flow path analysis table, keyed by info element
 * id. Each entry pairs the id with a display name, an optional alert trigger, a drop-statistic
 * flag and a formatter descriptor. The entries go into an insertion-ordered map and a parallel id
 * list, and both are then made unmodifiable, so the order of the blocks in the constructor is the
 * display order. Callers take the single instance from getInstance, look up one descriptor by id
 * with getFormatterDescriptor, and walk the ids in order with getElementIdsOrder.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlowPathAnalysisDataTypeDescriptors {
	
	/**
	 * Created lazily by getInstance; volatile makes a reference written by one thread visible to
	 * other threads that read it.
	 */
	private static volatile FlowPathAnalysisDataTypeDescriptors INSTANCE = null;
	
	/**
	 * A named null, so entries without an alert trigger say so explicitly; descriptors built with
	 * it carry a null trigger.
	 */
	private static final Triggers NO_TRIGGER = null;

	/**
	 * A LinkedHashMap before wrapping, so iterating it follows the constructor's block order, the
	 * same order as ELEMENT_ORDER.
	 */
	private final Map<InfoElementId, FlowPathAnalysisDataTypeDescriptor> FORMATTER_DESCRIPTORS_MAP;
	/**
	 * Holds the ids in the order they were added. If an id were registered twice, the map would
	 * keep one entry at its first position with the later descriptor, while this list would hold
	 * the id twice.
	 */
	private final List<InfoElementId> ELEMENT_ORDER;

	/**
	 * Private, so getInstance is the only way to get the catalogue; the whole table is built here
	 * once and never changes afterwards.
	 */
	private FlowPathAnalysisDataTypeDescriptors() {
		Map<InfoElementId, FlowPathAnalysisDataTypeDescriptor> formatterDescriptorsMap = new LinkedHashMap<InfoElementId, FlowPathAnalysisDataTypeDescriptor>();
		List<InfoElementId> elementOrder = new ArrayList<InfoElementId>();
		
		// These locals are reused by every block below, so each new block must set all five of
		// them or it silently inherits the previous block's value.
		String displayName;
		Triggers trigger;
		boolean isDropStatistic;
		DataTypeFormatterDescriptor formatterDescriptor;
		InfoElementId infoElementId;
		FlowPathAnalysisDataTypeDescriptor dataTypeDescriptor; 
		
		displayName = "Device Name";
		trigger = NO_TRIGGER;
		isDropStatistic = false;
		formatterDescriptor = DataTypeFormatterDescriptor.STRING;
		// The row shown as "Device Name" is keyed by the device serial element id, so lookups for
		// that row must pass the serial id.
		infoElementId = SnmpInfoElements.DEVICE_SERIAL.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);
		
		displayName = "Application";
		trigger = NO_TRIGGER;
		isDropStatistic = false;
		formatterDescriptor = DataTypeFormatterDescriptor.STRING;
		infoElementId = SnmpInfoElements.APPLICATION_NAME.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);

		displayName = "CPU Usage";
		// The first entry with an alert trigger; its value is shown through the percent range
		// formatter.
		trigger = Triggers.QOS_HIGH_CPU;
		isDropStatistic = false;
		formatterDescriptor = DataTypeFormatterDescriptor.PERCENT_RANGE;
		infoElementId = SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);
		
		displayName = "In IF";
		trigger = Triggers.QOS_INTERFACE_DROPS_RATE;
		// The two interface entries and the two QoS policy entries are the only ones flagged as
		// drop statistics, and each is paired with a drops-rate trigger: interface drops here,
		// class drops for the policies.
		isDropStatistic = true;
		formatterDescriptor = DataTypeFormatterDescriptor.STRING;
		infoElementId = SnmpInfoElements.APN_INTERFACE_NAME_INGRESS.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);
		
		displayName = "Out IF";
		trigger = Triggers.QOS_INTERFACE_DROPS_RATE;
		isDropStatistic = true;
		formatterDescriptor = DataTypeFormatterDescriptor.STRING;
		infoElementId = SnmpInfoElements.APN_INTERFACE_NAME_EGRESS.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);

		displayName = "In QoS Policy";
		trigger = Triggers.QOS_CLASS_DROPS_RATE;
		isDropStatistic = true;
		formatterDescriptor = DataTypeFormatterDescriptor.STRING;
		infoElementId = SnmpInfoElements.QOS_NAME_IN.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);

		displayName = "Out QoS Policy";
		trigger = Triggers.QOS_CLASS_DROPS_RATE;
		isDropStatistic = true;
		formatterDescriptor = DataTypeFormatterDescriptor.STRING;
		infoElementId = SnmpInfoElements.QOS_NAME_OUT.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);
		
		displayName = "Jitter Mean";
		trigger = Triggers.NETFLOW_PERFMON_JITTER_MEAN;
		isDropStatistic = false;
		// Jitter uses the fractional latency formatter, not the whole-millisecond latency
		// formatter used by the two delay entries further down.
		formatterDescriptor = DataTypeFormatterDescriptor.FRACTIONAL_LATENCY_RANGE_DIV_1000_MS;
		infoElementId = SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);
		
		displayName = "Packet Loss Count";
		// Packet loss and expected counts carry no trigger; only the percentage entry and the loss
		// event count below have one.
		trigger = NO_TRIGGER;
		isDropStatistic = false;
		formatterDescriptor = DataTypeFormatterDescriptor.LONG_RANGE;
		infoElementId = SnmpInfoElements.PACKET_LOSS_COUNT.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);
		
		displayName = "Packet Expected Count";
		trigger = NO_TRIGGER;
		isDropStatistic = false;
		formatterDescriptor = DataTypeFormatterDescriptor.LONG_RANGE;
		infoElementId = SnmpInfoElements.PACKET_EXPECTED_COUNT.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);
		
		displayName = "Packet Loss %";
		trigger = Triggers.NETFLOW_PERFMON_PACKET_LOSS_PERCENTAGE;
		isDropStatistic = false;
		// Uses a different percent formatter from the CPU entry, so the two percentages are not
		// rendered the same way.
		formatterDescriptor = DataTypeFormatterDescriptor.PERCENT_RANGE_DIV_100_DECIMAL;
		infoElementId = SnmpInfoElements.FRACTION_LOST.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);
		
		displayName = "Loss Event Count";
		trigger = Triggers.NETFLOW_PERFMON_EVENT_LOSS_COUNT;
		isDropStatistic = false;
		formatterDescriptor = DataTypeFormatterDescriptor.LONG_RANGE;
		infoElementId = SnmpInfoElements.LOSS_EVENT_COUNT.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);
		
		displayName = "Forwarding Status";
		trigger = NO_TRIGGER;
		isDropStatistic = false;
		formatterDescriptor = DataTypeFormatterDescriptor.STRING;
		infoElementId = SnmpInfoElements.FORWARDING_STATUS.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);
		
		displayName = "Media Bit Rate";
		trigger = Triggers.NETFLOW_PERFMON_MEDIA_BIT_RATE;
		isDropStatistic = false;
		formatterDescriptor = DataTypeFormatterDescriptor.MEDIA_BIT_RATE_METRIC_RANGE;
		infoElementId = SnmpInfoElements.MEAN_MEDIA_BIT_RATE.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);

		displayName = "IP Bit Rate";
		trigger = NO_TRIGGER;
		isDropStatistic = false;
		// Shares the media bit rate formatter with the entry above, but has no trigger.
		formatterDescriptor = DataTypeFormatterDescriptor.MEDIA_BIT_RATE_METRIC_RANGE;
		infoElementId = SnmpInfoElements.MEASURED_RATE.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);

		displayName = "DSCP";
		trigger = NO_TRIGGER;
		isDropStatistic = false;
		// DSCP is the only entry formatted as a set, not as a single value or a range.
		formatterDescriptor = DataTypeFormatterDescriptor.DSCP_SET;
		infoElementId = SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);
		
		displayName = "App Delay Avg";
		// The application delay has no trigger, while the network delay below uses the same
		// formatter and does have one.
		trigger = NO_TRIGGER;
		isDropStatistic = false;
		formatterDescriptor = DataTypeFormatterDescriptor.LATENCY_RANGE_MS_NO_DECIMAL;
		infoElementId = SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);
		
		displayName = "Network Delay Avg";
		trigger = Triggers.NETFLOW_AVC_NETWORK_DELAY;
		isDropStatistic = false;
		formatterDescriptor = DataTypeFormatterDescriptor.LATENCY_RANGE_MS_NO_DECIMAL;
		infoElementId = SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);
		
		displayName = "Retransmissions";
		trigger = Triggers.NETFLOW_AVC_RETRANS_COUNT;
		isDropStatistic = false;
		formatterDescriptor = DataTypeFormatterDescriptor.LONG_RANGE;
		infoElementId = SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);
		
		displayName = "Last Media Event";
		trigger = NO_TRIGGER;
		isDropStatistic = false;
		formatterDescriptor = DataTypeFormatterDescriptor.STRING;
		infoElementId = SnmpInfoElements.MEDIA_EVENT.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);
		
		// The last block, so "Bit Rate" is the last id in the order list.
		displayName = "Bit Rate";
		trigger = NO_TRIGGER;
		isDropStatistic = false;
		formatterDescriptor = DataTypeFormatterDescriptor.BIT_RATE_METRIC_RANGE;
		infoElementId = SnmpInfoElements.LIVEACTION_BIT_RATE.getId();
		dataTypeDescriptor =  new FlowPathAnalysisDataTypeDescriptor(infoElementId, displayName, trigger, isDropStatistic, formatterDescriptor);
		formatterDescriptorsMap.put(infoElementId, dataTypeDescriptor);
		elementOrder.add(infoElementId);
		
		// Wrapped only after every entry has been added. Later attempts to change the map or the
		// list through these fields throw UnsupportedOperationException.
		FORMATTER_DESCRIPTORS_MAP = Collections.unmodifiableMap(formatterDescriptorsMap);
		ELEMENT_ORDER = Collections.unmodifiableList(elementOrder);
	}

	/**
	 * Creates the catalogue on the first call and returns the stored instance after that. Its
	 * content is the same fixed set on every construction.
	 */
	public static FlowPathAnalysisDataTypeDescriptors getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new FlowPathAnalysisDataTypeDescriptors();
		}
		return INSTANCE;
	}
	
	/**
	 * Looks the id up in the map and returns its descriptor. Any id that has no entry, including
	 * null since no null key is stored, throws IllegalArgumentException instead of returning null.
	 * For example, the MEASURED_RATE id returns the "IP Bit Rate" descriptor.
	 */
	public FlowPathAnalysisDataTypeDescriptor getFormatterDescriptor(InfoElementId infoElementId) {
		
		FlowPathAnalysisDataTypeDescriptor formatterDescriptor = FORMATTER_DESCRIPTORS_MAP.get(infoElementId);
		
		if (formatterDescriptor != null) {
			return formatterDescriptor;
		} else {
			throw new IllegalArgumentException(infoElementId + " is not currently supported");
		}
	}
	
	/**
	 * Returns the unmodifiable list itself, so every caller sees the same order and cannot reorder
	 * it.
	 */
	public List<InfoElementId> getElementIdsOrder() {
		return ELEMENT_ORDER;
	}
	
}
