/*
 * Implements DeviceSerialConfigFilePredicate so that no serial ever matches; getInstance returns
 * one shared instance.
 */
package com.melritix.lanet.commons.domain.device.layer2.model;

import com.melritix.lanet.common.domain.device.DeviceSerial;

public class PlaceholderDeviceSerialConfigFilePredicate
		implements DeviceSerialConfigFilePredicate
{

	private static final PlaceholderDeviceSerialConfigFilePredicate INSTANCE = new PlaceholderDeviceSerialConfigFilePredicate();

	public static DeviceSerialConfigFilePredicate getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean test(DeviceSerial deviceSerial) {
		return false;
	}

	@Override
	public String getFileName(DeviceSerial deviceSerial) {
		// Because test accepts no serial, null is returned for any argument.
		return null;
	}
}
