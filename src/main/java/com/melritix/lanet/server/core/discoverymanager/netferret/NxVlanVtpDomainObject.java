/*
 * Describes one VLAN by its index, type and state as a managed object. Its unique identifier is
 * the VLAN index property rather than an SNMP index, which this constructor never sets.
 */
package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.logikos.discovery.domain.AtiIPDManagedObject;

public class NxVlanVtpDomainObject extends AtiIPDManagedObject {

	public static final String ENT_NAME = "NX_VlanVtpObject";
	public static final String ATTR_VLAN_INDEX_VALUE = "vlanIndex";
	public static final String ATTR_VLAN_TYPE_VALUE = "vlanType";
	public static final String ATTR_VLAN_STATE_VALUE = "vlanState";

	public static final int INVALID_VLAN_TYPE = -1;
	public static final int INVALID_VLAN_STATE = -1;

	public NxVlanVtpDomainObject(final int vlanIndex, final Integer vlanType, final Integer vlanState) {
		setProperty(ATTR_VLAN_INDEX_VALUE, vlanIndex);
		// A null type or state is stored as -1, so all three properties are set on every object.
		setProperty(ATTR_VLAN_TYPE_VALUE, vlanType == null ? INVALID_VLAN_TYPE : vlanType);
		setProperty(ATTR_VLAN_STATE_VALUE, vlanState == null ? INVALID_VLAN_STATE : vlanState);
	}

	@Override
	public String uniqueIdentifier() {
		// Identity comes from the VLAN index alone, so two objects with the same index share an
		// identifier whatever their type or state.
		return getProperty(ATTR_VLAN_INDEX_VALUE);
	}

	@Override
	public String orderClass() {
		return ENT_NAME;
	}
}
