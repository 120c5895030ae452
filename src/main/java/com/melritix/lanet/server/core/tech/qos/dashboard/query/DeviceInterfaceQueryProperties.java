/*
 * Immutable set of query options: an interface direction and four flags selecting which kinds of
 * interface data to compute. DeviceInterfaceQueryProcessor reads the direction, where null means
 * both directions, and the bandwidth and drops flags once in its constructor, so changing options
 * needs a new processor.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.lanet.commons.domain.device.InterfaceDirection;

public class DeviceInterfaceQueryProperties {

	/**
	 * May be null; DeviceInterfaceQueryProcessor then processes inbound and outbound data.
	 */
	private final InterfaceDirection direction;
	private final boolean processDeviceInterfaceData;
	private final boolean processBandwidthData;
	private final boolean processDropsData;
	private final boolean processErrorData;

	public DeviceInterfaceQueryProperties(InterfaceDirection direction,
			boolean processDeviceInterfaceData, boolean processBandwidthData,
			boolean processDropsData,boolean processErrorData) {

		// Values are stored as given with no validation, so every flag combination, including all
		// false, is accepted.
		this.direction = direction;
		this.processDeviceInterfaceData = processDeviceInterfaceData;
		this.processBandwidthData = processBandwidthData;
		this.processDropsData = processDropsData;
		this.processErrorData = processErrorData;
	}

	/**
	 * @return the processDeviceInterfaceData
	 */
	public boolean shouldProcessDeviceInterfaceData() {
		return processDeviceInterfaceData;
	}

	/**
	 * @return the processBandwidthData
	 */
	public boolean shouldProcessBandwidthData() {
		return processBandwidthData;
	}

	/**
	 * @return the processDropsData
	 */
	public boolean shouldProcessDropsData() {
		return processDropsData;
	}

	/**
	 * @return the direction
	 */
	public InterfaceDirection getDirection() {
		return direction;
	}

	/**
	 * @return the processErrorData
	 */
	public boolean shouldProcessErrorData() {
		return processErrorData;
	}

}
