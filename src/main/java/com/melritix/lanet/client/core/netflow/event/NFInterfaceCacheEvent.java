/*
 * Delivers the initial cached values for one interface of one device, along with the flow
 * direction and bit-rate aggregation type they belong to. All six constructor arguments go through
 * checkNull before being stored. The values list is kept as passed and getCachedValues returns
 * that same list, so the publisher and the subscribers share it.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceInitialCachedValue;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.util.pubsub.BasicPublishedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

import java.util.List;

public class NFInterfaceCacheEvent implements ModelEvent {

	private final BasicPublishedEvent event;

	private final NFFlowInterface direction;

	private final DeviceSerial deviceSerial;

	private final String interfaceName;

	private final List<NFInterfaceInitialCachedValue> values;

	private final AggregatorBitRateAggregationType aggregateType;

	/**
	 * Argument order is values, deviceSerial, interfaceName, direction, aggregateType. This
	 * differs from NFInterfaceEvent, whose constructor starts with the task return and the beans.
	 */
	public NFInterfaceCacheEvent(final Object source, final List<NFInterfaceInitialCachedValue> values,
			final DeviceSerial deviceSerial, final String interfaceName, final NFFlowInterface direction,
			final AggregatorBitRateAggregationType aggregateType) {
		ValidationUtils.checkNull(source);
		ValidationUtils.checkNull(values);
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(interfaceName);
		ValidationUtils.checkNull(direction);
		ValidationUtils.checkNull(aggregateType);
		this.event = new BasicPublishedEvent(source);
		this.values = values;
		this.deviceSerial = deviceSerial;
		this.interfaceName = interfaceName;
		this.direction = direction;
		this.aggregateType = aggregateType;
	}

	@Override
	public Object getSource() {
		return this.event.getSource();
	}

	/**
	 * The direction is exposed under the name getFilterDirection.
	 */
	public NFFlowInterface getFilterDirection() {
		return this.direction;
	}

	public DeviceSerial getDeviceSerial() {
		return this.deviceSerial;
	}

	public String getInterfaceName() {
		return this.interfaceName;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<NFInterfaceInitialCachedValue> getCachedValues() {
		return this.values;
	}

	public AggregatorBitRateAggregationType getAggregateType() {
		return this.aggregateType;
	}
}
