/*
 * Enumerates IP type-of-service values, each with a numeric code and a bare label. Lookups work by
 * code, by the formatted display string, or by the bare label; each throws
 * IllegalArgumentException on no match, and getEnumOrNullForValue returns null instead. getIpTos
 * wraps the code in an IpTos.
 */
package com.melritix.lanet.commons.domain.qos;

import com.melritix.commons.util.Labeled;

public enum StandardIpTos implements Labeled {

	MAX_RELIABILITY     (2,  "Max Reliability"),
	MAX_THROUGHPUT      (4,  "Max Throughput"),
	MIN_DELAY           (8,  "Min Delay"),
	MIN_MONETARY_COST   (1,  "Min Monetary Cost"),
	NORMAL              (0,  "Normal");

	private int value;
	private String displayName;

	private StandardIpTos(int value, String displayName) {
		this.value = value;
		this.displayName = displayName;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String getDisplayName() {
		// Prefixes the code, so MIN_DELAY shows as "8 (Min Delay)"; getEnumForDisplayName must be
		// given that combined form.
		return value + " (" + displayName + ")";
	}

	/**
	 * The value 3 matches no constant here and throws.
	 */
	public static StandardIpTos getEnumForValue(int value) {
		for (StandardIpTos precedence : StandardIpTos.values()) {
			if (precedence.getValue() == value) {
				return precedence;
			}
		}

		throw new IllegalArgumentException("No IpTos with value: " + value);
	}
	
	public static StandardIpTos getEnumForDisplayName(String displayName) {
		return getEnumForDisplayName(displayName, false);
	}
	
	/**
	 * A null displayName matches nothing, because equals and equalsIgnoreCase both return false
	 * for null, so it ends in the exception.
	 */
	public static StandardIpTos getEnumForDisplayName(String displayName, boolean ignoreCase) {
		for (StandardIpTos precedence : StandardIpTos.values()) {
			String name = precedence.getDisplayName();
			if (ignoreCase ? name.equalsIgnoreCase(displayName) : name.equals(displayName)) {
				return precedence;
			}
		}

		throw new IllegalArgumentException("No IpTos with display name: " + displayName);
	}
	
	public static StandardIpTos getEnumForName(String name, boolean ignoreCase) {
		for (StandardIpTos tos : StandardIpTos.values()) {
			// Reads the raw field rather than getDisplayName, so the match is against the bare
			// label, e.g. "Min Delay" without the "8 (" prefix.
			String tosName = tos.displayName;
			if (ignoreCase ? tosName.equalsIgnoreCase(name) : tosName.equals(name)) {
				return tos;
			}
		}
		
		throw new IllegalArgumentException("No IpTos with display name: " + name);
	}
	
	public static StandardIpTos getEnumOrNullForValue(int value) {
		try {
			return getEnumForValue(value);
		} catch (IllegalArgumentException iae) {
			return null;
		}
	}
	
	public IpTos getIpTos() {
		return new IpTos(value);
	}
}
