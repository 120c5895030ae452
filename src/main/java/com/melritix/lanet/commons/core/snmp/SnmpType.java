/*
 * Maps each SNMP datatype to a fixed numeric id and a display name, and turns an id back into its
 * constant by scanning the constants.
 */
package com.melritix.lanet.commons.core.snmp;

import java.io.Serializable;

/**
 * Enumerates all SNMP datatypes.
 */
public enum SnmpType implements Serializable {
	STRING( 0, "String" ),
	OBJID( 1, "Objid" ),
	INTEGER( 2, "Integer" ),
	NULLOBJ( 3, "NullObj" ),
	IPADDRESS( 4, "IpAddress" ),
	COUNTER( 5, "Counter" ),
	GAUGE( 6, "Gauge" ),
	TIMETICKS( 7, "TimeTicks" ),
	OPAQUE( 8, "Opaque" ),
	COUNTER64( 9, "Counter64" ),
	ERROR( 10, "Error" ),
	UNKNOWN( 11, "Unknown Type" ),
	OCTET_STRING (12, "OctetString");
	

	private final String displayName;
	private final int uniqueId;

	private SnmpType( final int uniqueId, final String displayName ) {
		this.uniqueId = uniqueId;
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getUniqueId() {
		return uniqueId;
	}
	
	/**
	 * Ids 0 through 12 are each used exactly once, so fromUniqueId(12) gives OCTET_STRING while 13
	 * or -1 throws; an unmatched id never falls back to UNKNOWN.
	 */
	public static SnmpType fromUniqueId(final int id) {
		for (final SnmpType type : values()) {
			if (type.getUniqueId() == id) {
				return type;
			}
		}
		
		throw new IllegalArgumentException("Not a valid id: " + id);
	}
}
