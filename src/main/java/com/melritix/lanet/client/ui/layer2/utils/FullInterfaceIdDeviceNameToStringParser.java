/*
 * Turns a FullInterfaceId into display text, choosing its system name or host name by a client
 * preference. The text for a missing value comes from getNullValueString, since parse throws on
 * null.
 */
package com.melritix.lanet.client.ui.layer2.utils;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.FullInterfaceId;

public class FullInterfaceIdDeviceNameToStringParser implements ToStringParser<FullInterfaceId> {


	private final ClientPreferences preferences;
	private final String nullValueString;

	public FullInterfaceIdDeviceNameToStringParser(ClientPreferences preferences, String nullValueString) {
		ValidationUtils.checkNull(preferences);
		ValidationUtils.checkNull(nullValueString);
		this.preferences = preferences;
		this.nullValueString = nullValueString;
	}

	@Override
	public String getNullValueString() {
		return nullValueString;
	}

	@Override
	public String parse(FullInterfaceId value) throws Exception {
		if (value == null) {
			throw new ParseException("value is null");
		}
		// The preference is read on each call, so changing it alters later results without
		// building a new parser.
		return preferences.getUseDeviceNamePreference() ? value.getSystemName() : value.getHostName();
	}

}
