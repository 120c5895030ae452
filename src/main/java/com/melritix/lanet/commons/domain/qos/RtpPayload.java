/*
 * Lists RTP payload type numbers with their encoding names and finds a constant by number through
 * an in-order scan of values(). Numbers with no constant, such as 16–24, 27, 29 or 30, throw
 * IllegalArgumentException.
 */
package com.melritix.lanet.commons.domain.qos;

import com.melritix.commons.util.Labeled;

/**
 * This enum provides a list of RTP payload types with their encoding names.
 */
public enum RtpPayload implements Labeled {

	PCMU(0, "PCMU"),
	/**
	 * A constant name must begin with a letter or underscore, hence _1016; DVI4 and L16 each
	 * appear twice, suffixed with their numbers.
	 */
	_1016(1, "1016"),
	G726_32(2, "G726-32"),
	GSM(3, "GSM"),
	G723(4, "G723"),
	DVI4_5(5, "DVI4"),
	DVI4_6(6, "DVI4"),
	LPC(7, "LPC"),
	PCMA(8, "PCMA"),
	G722(9, "G722"),
	L16_10(10, "L16"),
	L16_11(11, "L16"),
	QCELP(12, "QCELP"),
	CN(13, "CN"),
	MPA(14, "MPA"),
	G728(15, "G728"),
	CELB(25, "CelB"),
	JPEG(26, "JPEG"),
	NV(28, "nv"),
	H261(31, "H261"),
	MPV(32, "MPV"),
	MP2T(33, "MP2T"),
	H263(34, "H263");

	private final int value;
	/**
	 * getName returns this encoding name, e.g. "G726-32", which differs from Enum.name(), which
	 * returns "G726_32".
	 */
	private final String name;

	private RtpPayload(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return value + " (" + name + ")";
	}

	public static RtpPayload getEnumForValue(int value) {

		for (RtpPayload payload : values()) {

			if (payload.getValue() == value) {
				return payload;
			}
		}
		throw new IllegalArgumentException("No RtpPayload with value: " + value);
	}
}
