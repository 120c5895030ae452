package com.melritix.lanet.client.ui.netflow.device;

import com.melritix.commons.util.Labeled;

import java.util.HashMap;
import java.util.Map;

/**
 * An enum representing each of the available historical netflow query types.
 *
 */
public enum HistoricalNetflowType implements Labeled {

	/**
	 * Display names and short names must each be unique, since each lookup map keeps only the last
	 * constant for a given key.
	 */
	PLAYBACK("Historical Playback", "Playback");

	//Display name for this enum value.
	private String name;
	//Short name for this enum value.
	private String shortName;

	/**
	 * Maps for quick lookup for getEnumFromDisplayName() and getEnumFromShortName() static methods.
	 */
	private static Map<String, HistoricalNetflowType> nameToEnumMap = new HashMap<String, HistoricalNetflowType>();

	private static Map<String, HistoricalNetflowType> shortNameToEnumMap = new HashMap<String, HistoricalNetflowType>();

	/**
	 * Fill the lookup maps.
	 */
	static {
		// Enum constants are built before this block runs, so values() is complete here. The maps
		// are declared after the constants, so they are created before this loop fills them.
		for (HistoricalNetflowType enumValue : HistoricalNetflowType.values()) {
			nameToEnumMap.put(enumValue.getDisplayName(), enumValue);
			shortNameToEnumMap.put(enumValue.getShortName(), enumValue);
		}
	}

	/**
	 * Creates a new historical netflow type.
	 *
	 * @param name
	 *            Display name of this value
	 * @param shortName
	 *            Short name of this value
	 */
	private HistoricalNetflowType(String name, String shortName) {
		this.name = name;
		this.shortName = shortName;
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	/**
	 * Retrieve the enum by its display name.
	 *
	 * @param name
	 *            String display name.
	 * @return the matching enum value, or null if none matches
	 */
	public static HistoricalNetflowType getEnumFromDisplayName(String name) {
		// A null or unknown name returns null rather than throwing.
		return nameToEnumMap.get(name);
	}

	/**
	 * Retrieve the enum by its short name.
	 *
	 * @param shortName
	 *            String short name.
	 * @return the matching enum value, or null if none matches
	 */
	public static HistoricalNetflowType getEnumFromShortName(String shortName) {
		return shortNameToEnumMap.get(shortName);
	}

}
