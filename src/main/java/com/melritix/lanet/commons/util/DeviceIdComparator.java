package com.melritix.lanet.commons.util;

import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.domain.device.DeviceId;

import java.text.Collator;
import java.util.Comparator;

/**
 * Sorts nulls first. Others are sorted by system name when useSystemName is set, else by host
 * name, ignoring case and accents.
 */
public class DeviceIdComparator implements Comparator<DeviceId> {

	private final boolean useSystemName;
	private final Collator collator = Utils.getPrimaryCollator();

	public DeviceIdComparator(boolean useSystemName) {
		this.useSystemName = useSystemName;
	}

	@Override
	public int compare(DeviceId o1, DeviceId o2) {
		if (o1 == o2) {
			return 0;
		}
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}

		if (useSystemName) {
			return collator.compare(o1.getSystemName(), o2.getSystemName());
		}

		return collator.compare(o1.getHostName(), o2.getHostName());
	}
}
