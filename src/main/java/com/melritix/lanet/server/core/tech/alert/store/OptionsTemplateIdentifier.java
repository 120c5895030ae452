/*
 * Value key pairing a device serial with an options Template, compared on both fields.
 */
package com.melritix.lanet.server.core.tech.alert.store;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.data.Template;

public class OptionsTemplateIdentifier {
	private final DeviceSerial serial;
	private final Template ids;

	public OptionsTemplateIdentifier(DeviceSerial serial, Template ids) {
		this.serial = serial;
		this.ids = ids;
	}

	public DeviceSerial getSerial() {
		return serial;
	}

	public Template getIds() {
		return ids;
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEqual = true;

		if (obj instanceof OptionsTemplateIdentifier) {
			OptionsTemplateIdentifier compare = (OptionsTemplateIdentifier) obj;
			isEqual &= serial.equals(compare.serial);
			isEqual &= ids.equals(compare.ids);
			return isEqual;
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Equal keys get equal hashes because equals requires both fields to match; the Template
		// is held by reference, so it must not change while used as a key.
		return 57 + serial.hashCode() + ids.hashCode();
	}

}
