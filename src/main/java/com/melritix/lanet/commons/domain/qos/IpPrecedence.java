/*
 * Lists the eight IP precedence levels 0–7, each with a short name, and finds a level by number,
 * by combined display name or by short name. Each lookup scans values() in order and throws
 * IllegalArgumentException when nothing matches, so callers get an exception rather than null.
 */
package com.melritix.lanet.commons.domain.qos;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

/**
 * This enum provides a list of IP Precedence values.
 */
public enum IpPrecedence implements Serializable, Labeled {

	ROUTINE(0, "Routine"),
	PRIORITY(1, "Priority"),
	IMMEDIATE(2, "Immediate"),
	FLASH(3, "Flash"),
	FLASH_OVERRIDE(4, "Flash-override"),
	CRITICAL(5, "Critical"),
	INTERNET(6, "Internet"),
	NETWORK(7, "Network");

	private int value;
	private String displayName;

	private IpPrecedence(int value, String displayName) {
		this.value = value;
		this.displayName = displayName;
	}

	public int getValue() {
		return value;
	}

	public String getSimpleDisplayName() {
		return displayName;
	}

	@Override
	public String getDisplayName() {
		// Combined form, e.g. CRITICAL gives "5 (Critical)"; getEnumForDisplayName compares
		// against this form, not the short name.
		return value + " (" + displayName + ")";
	}

	public static IpPrecedence getEnumForValue(int value) {

		for (IpPrecedence p : values()) {
			if (p.getValue() == value) {
				return p;
			}
		}
		throw new IllegalArgumentException("No IpPrecedence with value: " + value);
	}

	public static IpPrecedence getEnumForDisplayName(String displayName) {
		return getEnumForDisplayName(displayName, false);
	}

	public static IpPrecedence getEnumForDisplayName(String displayName, boolean ignoreCase) {

		for (IpPrecedence p : values()) {

			String name = p.getDisplayName();

			// A null displayName never matches, because equals and equalsIgnoreCase return false
			// for null, so it ends in the exception.
			if (ignoreCase ? name.equalsIgnoreCase(displayName) : name.equals(displayName)) {
				return p;
			}
		}
		throw new IllegalArgumentException("No IpPrecedence with display name: " + displayName);
	}

	/**
	 * Compares against the short name, so "flash" finds FLASH but "3 (Flash)" does not; this gives
	 * the same result as getEnumForName with ignoreCase true.
	 */
	public static IpPrecedence getEnumforDisplayNameIgnoreCase(String displayName) {

		for (IpPrecedence p : values()) {
			if (p.displayName.equalsIgnoreCase(displayName)) {
				return p;
			}
		}
		throw new IllegalArgumentException("No IpPrecedence with display name: " + displayName);
	}

	public static IpPrecedence getEnumForName(String name, boolean ignoreCase) {

		for (IpPrecedence p : values()) {

			String precName = p.displayName;

			if (ignoreCase ? precName.equalsIgnoreCase(name) : precName.equals(name)) {
				return p;
			}
		}
		throw new IllegalArgumentException("No IpPrecedence with display name: " + name);
	}
}
