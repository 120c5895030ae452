/*
 * Maps policy-map type keywords such as "control-plane" to enum constants, each pairing that
 * keyword with a label for display. A lookup by keyword never fails: it falls back to QOS and logs
 * an error instead.
 */
package com.melritix.lanet.commons.core.qos.policymap;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum PolicyMapType implements Labeled {

	QOS("qos", "QoS"),
	QUEUING("queuing", "Queuing"),
	CONTROL_PLANE("control-plane", "Control Plane"),
	NETWORK_QOS("network-qos", "Network QoS"),
	PERFMON("performance-monitor", "Performance Monitor"),
	MACE("mace", "MACE");
	
	private final static Logger LOGGER = LogManager.getLogger();
	
	private final String type;
	private final String displayName;
	
	private PolicyMapType(String type, String displayName) {
		ValidationUtils.checkEmptyString(type);
		ValidationUtils.checkEmptyString(displayName);

		this.type = type;
		this.displayName = displayName;
	}
	
	public String getType() {
		return type;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}
	
	
	/**
	 * Matches ignoring case, so "Control-Plane" yields CONTROL_PLANE. A null or unknown keyword
	 * matches no constant and returns QOS, so callers can tell a real QOS from a fallback only
	 * through the log.
	 */
	public static PolicyMapType getPolicyMapTypeFromType(final String type) {
		for (PolicyMapType v : values()) {
		    if (v.type.equalsIgnoreCase(type)) {
		        return v;
		    }
		}

		final PolicyMapType defaultType = QOS;
		String msg = "Unsupported policy map type: "+type+". ";
		msg += "Returning default policy map type ("+defaultType+").";
		LOGGER.error(msg);

		return defaultType;
	}
}
