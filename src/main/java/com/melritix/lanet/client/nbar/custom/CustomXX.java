package com.melritix.lanet.client.nbar.custom;

import com.melritix.commons.util.Labeled;

public enum CustomXX implements Labeled {
	CUSTOM01("custom-01"), CUSTOM02("custom-02"), CUSTOM03("custom-03"), CUSTOM04("custom-04"), CUSTOM05("custom-05"), CUSTOM06("custom-06"), CUSTOM07(
			"custom-07"), CUSTOM08("custom-08"), CUSTOM09("custom-09"), CUSTOM10("custom-10");

	private final String displayName;

	private CustomXX(String displayName) {
		this.displayName = displayName;
	}
	
	@Override
	public String getDisplayName() {
		return displayName;
	}

	public static CustomXX getEnumForName(String name) {
		for (CustomXX type : values()) {
			if (type.displayName.equals(name)) {
				return type;
			}
		}
		throw new IllegalArgumentException("No CustomXX with name: " + name);
	}

	public static CustomXX getEnumForDisplayName(String displayName) {
		for (CustomXX type : values()) {
			if (type.getDisplayName().equals(displayName)) {
				return type;
			}
		}
		throw new IllegalArgumentException("No CustomXX with display name: " + displayName);
	}

	@Override
	public String toString() {
		return displayName;
	}
}
