/*
 * Delivers a single NetFlow entry together with the serial and name of the device it came from.
 * Nothing is validated, so any of the four values, including the source, may be null.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.util.pubsub.BasicPublishedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

public class NFGrabEntryEvent implements ModelEvent {

	private final BasicPublishedEvent event;

	private final DeviceSerial serial;

	private final String deviceName;

	private final NetFlowEntry entry;

	public NFGrabEntryEvent(final Object source, final DeviceSerial serial, final String deviceName,
			final NetFlowEntry entry) {
		this.event = new BasicPublishedEvent(source);
		this.serial = serial;
		this.deviceName = deviceName;
		this.entry = entry;
	}

	@Override
	public Object getSource() {
		return this.event.getSource();
	}

	public NetFlowEntry getNetFlowEntry() {
		return this.entry;
	}

	public DeviceSerial getDeviceSerial() {
		return this.serial;
	}

	/**
	 * Returns the value passed to the constructor as deviceName; only the getter uses the router
	 * wording.
	 */
	public String getRouterName() {
		return this.deviceName;
	}
}
