/*
 * Orders device ids by system name or by host name, depending on the client's device name
 * preference, comparing with a collator.
 */
package com.melritix.lanet.client.util;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceId;

import java.util.Comparator;

public class DeviceIdComparator implements Comparator<DeviceId> {

	private final ClientPreferences clientPreferences;

	public DeviceIdComparator(ClientPreferences clientPreferences) {
		ValidationUtils.checkNull(clientPreferences);
		this.clientPreferences = clientPreferences;
	}

	@Override
	public int compare(DeviceId o1, DeviceId o2) {
		if (o1 == o2) {
			return 0;
		}
		if (o1 == null && o2 != null) {
			return -1;
		}
		if (o1 != null && o2 == null) {
			return 1;
		}

		if (this.clientPreferences.getUseDeviceNamePreference()) {
			return Utils.getPrimaryCollator().compare(o1.getSystemName(), o2.getSystemName());
		}

		return Utils.getPrimaryCollator().compare(o1.getHostName(), o2.getHostName());
	}
}
