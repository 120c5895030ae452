package com.melritix.lanet.client.nbar;

/**
 * Application class an NBAR protocol is filed under in the protocol editor.
 */
public enum AppClass {
	VOICE("Voice"), VIDEO("Video"), INTERACTIVE("Interactive"), BUSINESS("Business"), BULK("Bulk"), SCAVENGER("Scavenger"), DEFAULT("Default");

	private final String displayName;

	private AppClass(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
