/*
 * Renders a DeviceInfo as table-cell text the same way. A null value yields the string supplied at
 * construction; otherwise the client's device-name preference picks either the system name or the
 * host name.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

public class DeviceInfoToStringParser implements ToStringParser<DeviceInfo> {
	
	private final ClientPreferences clientPreferences;
	private final String nullValueString;
	
	public DeviceInfoToStringParser(ClientPreferences clientPreferences, String nullValueString) {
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
	public String parse(DeviceInfo deviceInfo) throws Exception {
		if (deviceInfo == null) {
			return getNullValueString();
		}
		// True selects the system name and false the host name. The preference is fetched per
		// call, so toggling it takes effect on the next parse without creating a new parser.
		final boolean useSystemName = clientPreferences.getUseDeviceNamePreference();
		return useSystemName ? deviceInfo.getSystemName() : deviceInfo.getHostName();
	}
	
}
