/*
 * Describes route origins, each carrying a full name, an abbreviation, a short name, a display
 * color and a display flag. The three parsing lookups, by abbreviation, constant name or full
 * name, never throw; input that matches nothing is logged at info level and mapped to UNKNOWN. A
 * static block runs after all constants are built and splits them by display flag into two
 * EnumSets, which the two set getters return.
 */
package com.melritix.lanet.commons.domain.routing;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum RoutingProtocol implements Serializable {

	/**
	 * Abbreviations are matched case-sensitively, so "O" is OSPF while "o" is ON_DEMAND_ROUTING,
	 * and "I" is IGRP while "i" is IS_IS.
	 */
	CONNECTED                           ("Connected",                        "C",       "Direct",                     new Color(0x90,0xbf,0xbf), true),
	STATIC                              ("Static",                           "S",       "Static",                     new Color(0xa4,0x6e,0xcd), true),
	EIGRP                               ("Enhanced Interior Gateway Routing Protocol","D","EIGRP",                    new Color(0x82,0x58,0x2f), true),
	OSPF                                ("Open Shortest Path First",          "O",      "OSPF",                       new Color(0xbe,0x9c,0x6b), true),
	IS_IS                               ("IS IS",            			     "i",      "IS-IS",                      new Color(0xf6,0xa2,0x5d), true),
	BGP                                 ("Border Gateway Protocol",           "B",      "BGP",                        new Color(0x7b,0xa2,0x52), true),
	RIP                                 ("Routing Information Protocol",      "R",      "RIP",                        new Color(0xe8,0x59,0x30), true),
	MOBILE                              ("Mobile",                            "M",      "Mobile",                     new Color(0xcb,0xe9,0x46), false),
	PERIODIC_DOWNLOADED_STATIC_ROUTE    ("Periodic Downloaded Static Route",  "P",      "Periodic Downloaded Static", new Color(0x6f,0x5f,0xb6), true),
	PER_USER_STATIC_ROUTE               ("Per-User Static Route",             "U",      "Per User Static",            new Color(0x6e,0x36,0x99), true),
	ON_DEMAND_ROUTING                   ("On-Demand Routing",                 "o",      "On Demand",                  new Color(0x96,0x87,0xde), false),

	IGRP                                ("IGRP",                    "I",     "IGRP",      new Color(102,102,102), false),
	EGP                                 ("EGP",                     "E",     "EGP",       new Color(102,102,102), false),
	LOCAL                               ("Local",                   "L",     "Local",     new Color(102,102,102), false),
	
	// other routing protocol
	UNKNOWN                             ("Unknown",                 "Unknown","Unknown",  new Color(102,102,102), false),
	/**
	 * OTHER is flagged as a display protocol, so it lands in DISPLAY_PROTOCOLS, while UNKNOWN
	 * lands in NON_DISPLAY_PROTOCOLS.
	 */
	OTHER                               ("Other",                   "Other",  "Other",    new Color(0x57, 0x6d, 0x97), true);
	
	/**
	 * A color tied to no constant; getDefaultRouteColor returns this same instance.
	 */
	public static final Color DEFAULT_ROUTE_COLOR = new Color(0x9e, 0x22, 0x6e);

	private static final Logger LOGGER = LogManager.getLogger();


	private final String fullDisplayName;
	private final String abbreviation;
	private final String shortDisplayName;
	private final Color displayColor;
	/**
	 * Decides which of the two sets a constant joins; isOtherProtocol is simply its negation.
	 */
	private final boolean isDisplayProtocol;
	
	private RoutingProtocol(String fullDisplayName, String abbreviation, String shortDisplayName, Color displayColor, boolean isDisplayProtocol) {
		this.fullDisplayName = fullDisplayName;
		this.abbreviation = abbreviation;
		this.shortDisplayName = shortDisplayName;
		this.displayColor = displayColor;
		this.isDisplayProtocol = isDisplayProtocol;
	}

	public static Color getDefaultRouteColor() {
		return DEFAULT_ROUTE_COLOR;
	}

	/**
	 * Returns the first match in declaration order. Unmatched input such as "X", or null
	 * (equals(null) is false), is logged and yields UNKNOWN; the literal "Unknown" also yields
	 * UNKNOWN, but through a match and without logging.
	 */
	public static RoutingProtocol getEnumForAbbreviation(String abbreviation) {
		for (RoutingProtocol type : RoutingProtocol.values()) {
			if (type.abbreviation.equals(abbreviation)) {
				return type;
			}
		}
		
		LOGGER.info("Unknown routing protocol abbreviation: " + abbreviation);
		return RoutingProtocol.UNKNOWN;
	}

	/**
	 * Compares against the Java constant name, such as "IS_IS", not "IS-IS"; name() is unaffected
	 * by the toString override.
	 */
	public static RoutingProtocol getEnumForName(String name) {
		for (RoutingProtocol type : RoutingProtocol.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		
		LOGGER.info("Unknown routing protocol name: " + name);
		return RoutingProtocol.UNKNOWN;
	}

	/**
	 * Compares full names, the same strings toString returns, and these are distinct, so
	 * getEnumForDisplayName(p.toString()) gives back p for every constant.
	 */
	public static RoutingProtocol getEnumForDisplayName(String displayName) {
		for (RoutingProtocol type : RoutingProtocol.values()) {
			if (type.fullDisplayName.equals(displayName)) {
				return type;
			}
		}
		
		LOGGER.info("Unknown routing protocol display name: " + displayName);
		return RoutingProtocol.UNKNOWN;
	}

	/**
	 * These static helpers reject null with IllegalArgumentException rather than returning a
	 * default.
	 */
	public static Color getColorForEnum(RoutingProtocol protocol) {
		if (protocol == null) {
			throw new IllegalArgumentException("protocol is null");
		}
		return protocol.displayColor;
	}
	
	public static String getShortDisplayNameForEnum(RoutingProtocol protocol) {
		if (protocol == null) {
			throw new IllegalArgumentException("protocol is null");
		}
		return protocol.shortDisplayName;
	}

	public String getAbbreviation() {
		return abbreviation;
	}
	
	public boolean isDisplayProtocol() {
		return isDisplayProtocol;
	}
	
	public boolean isOtherProtocol() {
		return !isDisplayProtocol;
	}
	
	public Color getDisplayColor() {
		return displayColor;
	}
	
	public String getShortDisplayName() {
		return shortDisplayName;
	}
	
	/**
	 * String concatenation and UI lists therefore show the full name, e.g. "Open Shortest Path
	 * First".
	 */
	@Override
	public String toString() {
		return fullDisplayName;
	}

	private static final EnumSet<RoutingProtocol> DISPLAY_PROTOCOLS;
	private static final EnumSet<RoutingProtocol> NON_DISPLAY_PROTOCOLS;

	static {
		// split the protocols by their display flag
		List<RoutingProtocol> protocols = new ArrayList<>();
		
		for (RoutingProtocol p : RoutingProtocol.values()) {
			if (p.isDisplayProtocol) {
				protocols.add(p);
			}
		}
		// EnumSet.copyOf throws on an empty collection; this works only because at least one
		// constant has its display flag set.
		DISPLAY_PROTOCOLS = EnumSet.copyOf(protocols);
		// The complement holds every constant whose flag is false: MOBILE, ON_DEMAND_ROUTING,
		// IGRP, EGP, LOCAL and UNKNOWN.
		NON_DISPLAY_PROTOCOLS = EnumSet.complementOf(DISPLAY_PROTOCOLS);
	}

		
	/**
	 * Each call returns the one set built in the static block, not a new set.
	 */
	public static EnumSet<RoutingProtocol> getEnumSetOfDisplayProtocols() {
		return DISPLAY_PROTOCOLS;
	}

	public static EnumSet<RoutingProtocol> getEnumSetOfOtherProtocols() {
		return NON_DISPLAY_PROTOCOLS;
	}
}
