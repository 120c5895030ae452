/*
 * Lists the two SNMP versions with their display names and resolves a constant from its exact enum
 * name.
 */
package com.melritix.lanet.commons.core.snmp;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

public enum SnmpVersion implements Labeled, Serializable {
	V2C( "Version 2c"),
	V3( "Version 3");
	
	private String displayName;
	
	private SnmpVersion( final String displayName ) {
		this.displayName = displayName;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * The match is on name() exactly and case-sensitively, so "V3" resolves but "Version 3" or
	 * "v3" throws; null also throws, because equals(null) is false for every constant.
	 */
	public static SnmpVersion getEnumForName( final String name ) {
		for ( final SnmpVersion type : SnmpVersion.values() ) {
			if ( type.name().equals( name ) ) {
				return type;
			}
		}
		throw new IllegalArgumentException( "No SnmpVersion with name: " + name );		
	}
}
