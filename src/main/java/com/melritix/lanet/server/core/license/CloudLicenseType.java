/*
 * Lists the license types, each pairing a display name with the EULA variant it uses. A static map
 * built once from values() resolves a display name back to its constant. Any unknown name falls
 * back to NONE.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.Eula;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum CloudLicenseType implements Labeled, Serializable {

	/**
	 * The lookup fallback for unmatched or null names, chosen in preference to UNRECOGNIZED.
	 */
	NONE("None", Eula.STANDARD),
	UNRECOGNIZED("Unrecognized", Eula.STANDARD),
	TRIAL("Trial", Eula.TRIAL),
	CISCO("Cisco", Eula.STANDARD),
	PARTNER("Partner", Eula.STANDARD),
	ENTERPRISE_PERPETUAL("Enterprise Perpetual", Eula.STANDARD),
	ENTERPRISE_SUBSCRIPTION("Enterprise Subscription", Eula.SUBSCRIPTION),
	SMB_PERPETUAL("SMB Perpetual", Eula.STANDARD),
	SMB_SUBSCRIPTION("SMB Subscription", Eula.SUBSCRIPTION),
	WAN_PERPETUAL("WAN Perpetual", Eula.STANDARD),
	WAN_SUBSCRIPTION("WAN Subscription", Eula.SUBSCRIPTION),
	FIELD_SERVICES("Field Services", Eula.SUBSCRIPTION),
	MSP("MSP", Eula.STANDARD);

	private final String displayName;
	private final Eula eula;

	/**
	 * Keyed by exact display name; filled once in the static block below and only read afterwards.
	 */
	private static final Map<String, CloudLicenseType> stringToEnumMap = new HashMap<>();

	static {
		// Enum constants are constructed before this static block runs, so values() already holds
		// every constant here.
		for (CloudLicenseType type : values()) {
			stringToEnumMap.put(type.getDisplayName(), type);
		}
	}

	CloudLicenseType(String displayName, Eula eula) {
		// Guards the constant table itself; a null name or EULA in a constant fails class
		// initialization.
		ValidationUtils.checkNull(displayName);
		ValidationUtils.checkNull(eula);

		this.displayName = displayName;
		this.eula = eula;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	public Eula getEula() {
		return eula;
	}

	/**
	 * Uses an exact, case-sensitive HashMap match on the display name. For example, "SMB
	 * Subscription" gives SMB_SUBSCRIPTION, while "smb subscription", "SMB_SUBSCRIPTION" or null
	 * all give NONE.
	 */
	public static CloudLicenseType getEnumFromString(String licenseType) {
		CloudLicenseType result = stringToEnumMap.get(licenseType);
		if (result == null) {
			result = NONE;
		}
		return result;
	}
}
