/*
 * Bundles an end time in milliseconds with an immutable set of device serials, both fixed at
 * construction. The single-serial constructor delegates to the collection one, so both routes
 * share the same null check and immutable copy.
 */
package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Collection;
import java.util.Collections;

import net.jcip.annotations.Immutable;

@Immutable
public final class OptionsQueryScope {
	private final long endTimeMillis;
	private final ImmutableSet<DeviceSerial> deviceSerials;

	public OptionsQueryScope(long endTimeMillis, Collection<DeviceSerial> deviceSerials) {
		ValidationUtils.checkNull(deviceSerials);
		this.endTimeMillis = endTimeMillis;
		this.deviceSerials = CollectionUtils.toImmutableSet(deviceSerials);
	}

	public OptionsQueryScope(long endTimeMillis, DeviceSerial deviceSerial) {
		// A null serial becomes an empty set instead of failing the null check in the main
		// constructor, so callers may pass no device.
		this(endTimeMillis, deviceSerial != null ? Collections.singleton(deviceSerial) : Collections.<DeviceSerial> emptySet());
	}

	public long getEndTimeMillis() {
		return endTimeMillis;
	}

	public ImmutableSet<DeviceSerial> getDeviceSerials() {
		return deviceSerials;
	}

}
