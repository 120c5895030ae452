/*
 * Turns a DeviceId into the text shown in a table cell. A null id yields the fixed string given at
 * construction; otherwise the client's device-name preference, read on each call, picks the system
 * name or the host name.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceId;

public class DeviceIdToStringParser implements ToStringParser<DeviceId> {
	
	private final ClientPreferences clientPreferences;
	private final String nullValueString;
	
	public DeviceIdToStringParser(ClientPreferences clientPreferences, String nullValueString) {
		ValidationUtils.checkNull(clientPreferences);
		ValidationUtils.checkNull(nullValueString);
		
		this.clientPreferences = clientPreferences;
		this.nullValueString = nullValueString;
	}

	@Override
	public String getNullValueString() {
		return nullValueString;
	}

	@Override
	public String parse(DeviceId deviceId) throws Exception {
		if (deviceId == null) {
			return getNullValueString();
		}
		// The preference is read on every parse rather than stored, so a changed setting shows up
		// on the next call without rebuilding the parser.
		final boolean useSystemName = clientPreferences.getUseDeviceNamePreference();
		return useSystemName ? deviceId.getSystemName() : deviceId.getHostName();
	}
	
}
