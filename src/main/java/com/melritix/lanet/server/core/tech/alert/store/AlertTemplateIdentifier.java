/*
 * Value key identifying an alert template by device serial, trigger id and set of info element
 * ids.
 */
package com.melritix.lanet.server.core.tech.alert.store;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.Set;

public class AlertTemplateIdentifier {
	private final DeviceSerial serial;
	private final TriggerId triggerId;
	private final Set<InfoElementId> ids;

	public AlertTemplateIdentifier(DeviceSerial serial, TriggerId triggerId, Set<InfoElementId> ids) {
		this.serial = serial;
		this.triggerId = triggerId;
		this.ids = ids;
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEqual = true;

		if (obj instanceof AlertTemplateIdentifier) {
			AlertTemplateIdentifier compare = (AlertTemplateIdentifier) obj;
			// All three fields must match; set equality ignores order, so the same ids in any
			// order compare equal.
			isEqual &= serial.equals(compare.serial);
			isEqual &= triggerId.equals(compare.triggerId);
			isEqual &= ids.equals(compare.ids);
			return isEqual;
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Summing the three hashes keeps hashCode consistent with equals; the id set is stored as
		// passed in, so changing it afterwards changes this hash.
		return 57 + serial.hashCode() + triggerId.hashCode() + ids.hashCode();
	}

}
