/*
 * Lists six class-map names by their CLI text, and isUnsupportedClassMap tests whether a given
 * name is one of them.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

public enum UnsupportedClassMaps implements Labeled {
	CONFORM_COLOR_IN("conform-color-in"), CONFORM_COLOR_OUT("conform-color-out"),
	EXCEED_COLOR_IN("exceed-color-in"), EXCEED_COLOR_OUT("exceed-color-out"),
	
	
	CONTROL_PLANE("control-plane"), NETWORK_QOS("network-qos");

	private final String name;

	UnsupportedClassMaps(String name) {
		ValidationUtils.checkEmptyString(name);
		this.name = name;
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	/**
	 * The name is compared to each constant's display name, ignoring case. For example,
	 * "Control-Plane" matches CONTROL_PLANE, while any text that matches none of the six returns
	 * false.
	 */
	public static boolean isUnsupportedClassMap(String name) {
		ValidationUtils.checkEmptyString(name);
		for (UnsupportedClassMaps value : values()) {
			if (value.getDisplayName().equalsIgnoreCase(name)) {
				return true;
			}
		}

		return false;
	}
}
