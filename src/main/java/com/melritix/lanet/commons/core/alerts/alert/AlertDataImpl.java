package com.melritix.lanet.commons.core.alerts.alert;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;

import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * descriptor and config are not declared final, but nothing in this class assigns them outside the
 * constructor.
 */
@Immutable
public final class AlertDataImpl implements AlertData {

	/**
	 * The ID of the trigger that generated this alert
	 */
	private final TriggerId triggerId;

	/**
	 * The Alert direction
	 */
	private final AlertDirection direction;

	/**
	 * The time that this Alert was fired, in milliseconds.
	 */
	private final long time;

	/**
	 * The values of the fields that make up this Alert.
	 */
	private final ImmutableList<Object> fieldValues;

	/**
	 * This is the DataRecord object used to generate an alert.
	 */
	private final DataRecord alertRecord;

	/**
	 * The trigger's descriptor
	 */
	private TriggerDescriptor descriptor;

	/**
	 * The trigger's configuration
	 */
	private TriggerConfig config;
	

	/**
	 * Creates an AlertData object with the current time and no descriptor or configuration.
	 */
	public AlertDataImpl(TriggerId triggerId, AlertDirection direction, DataRecord alertRecord,
			Object... fieldValues) {
		// Descriptor and config are left null, so getDescriptor and getConfig return null for
		// objects built this way.
		this(triggerId, direction, null, null, System.currentTimeMillis(), alertRecord, Arrays.asList(fieldValues));
	}

	/**
	 * Creates an AlertData object from the specified parameters with the current time. The supplied descriptor
	 * and configuration are kept as they were at alert-fire time.
	 */
	public AlertDataImpl(TriggerId triggerId, AlertDirection direction, TriggerConfig config,
			TriggerDescriptor descriptor, DataRecord alertRecord, List<Object> fieldValues) {
		// config comes before descriptor here and in the full constructor, so swapped arguments of
		// these two types won't compile.
		this(triggerId, direction, config, descriptor, System.currentTimeMillis(), alertRecord, fieldValues);
	}
	
	/**
	 * Creates an AlertData object from the specified parameters. The supplied descriptor
	 * and configuration are kept as they were at alert-fire time.
	 */
	public AlertDataImpl(TriggerId triggerId, AlertDirection direction, TriggerConfig config,
			TriggerDescriptor descriptor, long time, DataRecord alertRecord, List<Object> fieldValues) {

		// Only triggerId, direction and fieldValues are required. alertRecord, descriptor and
		// config may be null.
		if (triggerId == null) {
			throw new IllegalArgumentException("triggerId is null");
		}
		if (direction == null) {
			throw new IllegalArgumentException("direction is null");
		}
		if (fieldValues == null) {
			throw new IllegalArgumentException("fieldValues is null");
		}

		this.triggerId = triggerId;
		this.direction = direction;
		this.time = time;
		// getFieldValues returns this same immutable list.
		this.fieldValues = CollectionUtils.toImmutableList(fieldValues);
		this.alertRecord = alertRecord;
		this.descriptor = descriptor;
		this.config = config;
	}

	public AlertDirection getAlertDirection() {
		return direction;
	}

	public TriggerId getTriggerId() {
		return triggerId;
	}

	public long getTime() {
		return time;
	}

	public List<Object> getFieldValues() {
		return this.fieldValues;
	}

	/**
	 * Only the trigger ID, time and field values appear. Direction, record, descriptor and
	 * configuration are left out.
	 */
	public String toString() {
		StringBuffer alertStr = new StringBuffer();
		alertStr.append("AlertDataImpl[triggerId=" + getTriggerId() + ", time=" + NFResources.getFormattedTime(getTime())
				+ ", fieldValues=[" + getFieldValues() + "]]");
		return (alertStr.toString());
	}

	public DataRecord getDataRecord() {
		return alertRecord;
	}

	public TriggerDescriptor getDescriptor() {
		return descriptor;
	}

	public TriggerConfig getConfig() {
		return config;
	}

}
