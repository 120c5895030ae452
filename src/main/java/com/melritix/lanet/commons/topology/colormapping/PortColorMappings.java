/*
 * Port mapping set. Its constructor forwards the mapping list and the remaining color to
 * AbstractColorMappings. Two static helpers supply inputs for building mappings: a palette of ten
 * colors and an EnumSet of 24 protocols. Each helper builds a new collection on every call, so a
 * caller can change its result without affecting other callers.
 */
package com.melritix.lanet.commons.topology.colormapping;

import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Contains port color mappings, and a color for all remaining items -- that
 * is, entries that do not match any of the color mappings.
 */
public class PortColorMappings extends AbstractColorMappings<ProtocolAndPort, PortColorMapping> implements Serializable {

	/**
	 * Constructor.
	 * @param portColorMappingsList
	 * @param remainingColor
	 */
	public PortColorMappings(List<PortColorMapping> portColorMappingsList, Color remainingColor) {
		// Passes both arguments through with no checks of its own.
		super(portColorMappingsList, remainingColor);
	}
	
	/**
	 * Returns a list of default colors.
	 * @return
	 */
	public static List<Color> getDefaultColors() {
		List<Color> defaultColors = new ArrayList<Color>();
		
		// Each Color component must be in 0–255, or the Color constructor throws
		// IllegalArgumentException. Hex and decimal literals are mixed here.
		Color lightGreen = new Color(0x66, 0xff, 0x99);
		Color darkGreen = new Color(0x00, 0x99, 0x33);
		Color lightPurple = new Color(0x66, 0x66, 0xff);
		Color darkPurple = new Color(0x66, 0x00, 0xff);
		Color maroon = new Color(0xcc, 0x00, 0xcc);
		Color darkMaroon = new Color(0x84, 0x04, 0x84);
		Color orange = new Color(0xff, 0x66, 0x66);
		Color darkOrange = new Color(0xcc, 0x33, 0x00);
		Color lightBlue = new Color(72, 239, 226);
		Color darkBlue = new Color(87, 171, 206);
		
		// Insertion order sets the list index. This gives the same ten values, in the same order,
		// as IpAddressColorMappings.getDefaultColors, but as a separate list.
		defaultColors.add(lightGreen);
		defaultColors.add(darkGreen);
		defaultColors.add(lightPurple);
		defaultColors.add(darkPurple);
		defaultColors.add(maroon);
		defaultColors.add(darkMaroon);
		defaultColors.add(orange);
		defaultColors.add(darkOrange);
		defaultColors.add(lightBlue);
		defaultColors.add(darkBlue);
		
		return defaultColors;
	}
	
	/**
	 * Returns a set of selectable IP protocols.
	 * @return
	 */
	public static EnumSet<StandardIpProtocol> getSelectableIpProtocols() {
		// EnumSet iterates in the enum's declaration order, not in the order of the add calls
		// below.
		EnumSet<StandardIpProtocol> selectableProtocols = EnumSet.noneOf(StandardIpProtocol.class);

		selectableProtocols.add(StandardIpProtocol.AH);
		selectableProtocols.add(StandardIpProtocol.EIGRP);
		selectableProtocols.add(StandardIpProtocol.ESP);
		selectableProtocols.add(StandardIpProtocol.GRE);
		selectableProtocols.add(StandardIpProtocol.ICMP);
		selectableProtocols.add(StandardIpProtocol.IGMP);
		selectableProtocols.add(StandardIpProtocol.IP);
		selectableProtocols.add(StandardIpProtocol.IPIP);
		selectableProtocols.add(StandardIpProtocol.IPV6);
		selectableProtocols.add(StandardIpProtocol.IPV6_FRAG);
		selectableProtocols.add(StandardIpProtocol.IPV6_ICMP);
		selectableProtocols.add(StandardIpProtocol.IPV6_NONXT);
		selectableProtocols.add(StandardIpProtocol.IPV6_OPTS);
		selectableProtocols.add(StandardIpProtocol.IPV6_ROUTE);
		selectableProtocols.add(StandardIpProtocol.ISIS);
		selectableProtocols.add(StandardIpProtocol.L2TP);
		selectableProtocols.add(StandardIpProtocol.OSPFIGP);
		selectableProtocols.add(StandardIpProtocol.PIM);
		selectableProtocols.add(StandardIpProtocol.PTP);
		selectableProtocols.add(StandardIpProtocol.RSVP);
		selectableProtocols.add(StandardIpProtocol.SCTP);
		selectableProtocols.add(StandardIpProtocol.STP);
		// TCP and UDP are the only protocols for which PortColorMapping compares ports. For every
		// other protocol listed here, a mapping matches on protocol alone.
		selectableProtocols.add(StandardIpProtocol.TCP);
		selectableProtocols.add(StandardIpProtocol.UDP);

		return selectableProtocols;		
	}

}
