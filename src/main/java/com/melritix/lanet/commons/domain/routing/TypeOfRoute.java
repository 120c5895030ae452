/*
 * Lists route subtypes, each with a display name and a short code. Exact lookups by code or by
 * display name throw IllegalArgumentException when nothing matches. getEnumForFoundAbbreviation
 * instead searches free text for any code and returns null when none occurs.
 */
package com.melritix.lanet.commons.domain.routing;

import java.io.Serializable;

public enum TypeOfRoute implements Serializable {

	/**
	 * Codes are case-sensitive, so "IA" and "ia" name different constants.
	 */
	OSPF_INTERAREA       ("OSPF Interarea",             "IA"),
	OSPF_EXTERNAL_1      ("OSPF External Type 1",       "E1"),
	OSPF_EXTERNAL_2      ("OSPF External Type 2",       "E2"),
	EIGRP_EXTERNAL       ("EIGRP External",             "EX"),
	IS_IS_INTER_AREA     ("IS-IS Inter Area",           "ia"),
	IS_IS_SUMMARY        ("IS-IS Summary",              "su"),
	IS_IS_LEVEL_1        ("IS-IS Level 1",              "L1"),
	IS_IS_LEVEL_2        ("IS-IS Level 2",              "L2"),
	OSPF_NSSA_EXTERNAL_1 ("OSPF NSSA External Type 1",	"N1"),
	OSPF_NSSA_EXTERNAL_2 ("OSPF NSSA External Type 2",	"N2");

	private String displayName;
	private String abbreviation;

	private TypeOfRoute(String displayName, String abbreviation) {
		this.displayName = displayName;
		this.abbreviation = abbreviation;
	}

	public static TypeOfRoute getEnumForAbbreviation(String abbreviation) {
		for (TypeOfRoute type : TypeOfRoute.values()) {
			if (type.abbreviation.equals(abbreviation)) {
				return type;
			}
		}

		throw new IllegalArgumentException("No TypeOfRoute with abbreviation " + abbreviation);
	}
	
	/**
	 * @return a TypeOfRoute abbreviation found within the given text; <br>
	 *         null if there is none
	 */
	public static TypeOfRoute getEnumForFoundAbbreviation(String text) {
		// Substring search in declaration order, where the first constant whose code occurs
		// anywhere wins. "O E2 route" gives OSPF_EXTERNAL_2, and a text holding both "IA" and "E1"
		// gives OSPF_INTERAREA. The word "via" alone gives IS_IS_INTER_AREA, because it contains
		// "ia".
		for (TypeOfRoute type : TypeOfRoute.values()) {
			if (text.contains(type.abbreviation)) {
				return type;
			}
		}
		return null;
	}

	public static TypeOfRoute getEnumForDisplayName(String displayName) {
		for (TypeOfRoute type : TypeOfRoute.values()) {
			if (type.displayName.equals(displayName)) {
				return type;
			}
		}

		throw new IllegalArgumentException("No TypeOfRoute with display name " + displayName);
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	/**
	 * Returns the display name, which getEnumForDisplayName accepts back.
	 */
	@Override
	public String toString() {
		return displayName;
	}
}
