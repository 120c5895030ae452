/*
 * Maps numeric EtherType codes to enum constants with readable labels, which getDisplayName
 * exposes through the Labeled interface. Lookup from a raw code goes through getTypeByValue, which
 * throws when no constant matches. getTypeByValueOrNull wraps that call and turns the exception
 * into null.
 */
package com.melritix.lanet.commons.domain.qos;

import com.melritix.commons.util.Labeled;

public enum StandardEthernetType implements Labeled {
	IPV4            (0x0800, "IPv4"),
	ARP             (0x0806, "Address Resolution Protocol"),
	WoL             (0x0842, "Wake on LAN"),
	RARP            (0x8035, "Reverse Address Resoultion Protocol"),
	APPLETALK       (0x809b, "AppleTalk"),
	VLAN			(0x8100, "VLAN"),
	IPX             (0x8137, "IPX"),
	NOVELL          (0x8138, "Novell"),
	IPV6            (0x86DD, "IPv6"),
	MAC_CONTROL     (0x8808, "MAC Control"),
	COBRA_NET       (0x8819, "CobraNet"),
	MPLS_UNICAST    (0x8847, "MPLS Unicast"),
	MPLS_MULTICAST  (0x8848, "MPLS Multicast"),
	PPOE_DISCOVERY  (0x8863, "PPoE Discovery Stage"),
	PPOE_SESSION    (0x8864, "PPoE Session Stage"),
	EAP_OVER_LAN    (0x888e, "EAP over LAN"),
	HYPERSCSI       (0x889a, "HyperSCSI"),
	ATA_OVER_ETHER  (0x88a2, "ATA over Ethernet"),
	ETHERCAT        (0x88a4, "EtherCAT"),
	/**
	 * Four constants share the label "Q in Q", so a display name cannot identify a single
	 * constant; lookups go by code, and every code in this table is distinct.
	 */
	PROVIDER_BRIDGE (0x88a8, "Q in Q"),
	AVB_TRANPORT    (0x88b5, "AVB Transport"),
	SERCOS          (0x88CD, "SERCOS III"),
	CES_OVER_ETHER  (0x88d8, "Circuit Emulation Services over Ethernet"),
	HOMEPLUG        (0x88e1, "HomePlug"),
	MAC_SEC         (0x88e5, "MAC Security"),
	FCOE            (0x8906, "Fibre Channel over Ethernet"),
	FCOE_INIT       (0x8914, "FCoE Initialization"),
	
	Q_IN_Q          (0x9100, "Q in Q"),
	Q_IN_Q2         (0x9200, "Q in Q"),
	Q_IN_Q3         (0x9300, "Q in Q"),
	
	VERITAS         (0xcafe, "Veritas Low Latency Transport");
	
	private final int value;
	private final String displayName;
	
	private StandardEthernetType(int value, String displayName) {
		this.value = value;
		this.displayName = displayName;
	}
	
	public int getValue() {
		return value;
	}
	
	@Override
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Lenient form of getTypeByValue: 0x0800 gives IPV4, while a code no constant carries, such as
	 * 0x1234, gives null instead of an exception.
	 */
	public static StandardEthernetType getTypeByValueOrNull(int value) {
		try {
			return getTypeByValue(value);
		} catch (IllegalArgumentException iae) {
			return null;
		}
	}

	/**
	 * Scans values() in declaration order and returns the first constant whose code equals the
	 * argument; because codes are unique, at most one can match.
	 */
	public static StandardEthernetType getTypeByValue(int value) {
		for (StandardEthernetType t : StandardEthernetType.values()) {
			if (t.value == value) {
				return t;
			}
		}
		throw new IllegalArgumentException("no ethernet type for value: " + value);
	}
}
