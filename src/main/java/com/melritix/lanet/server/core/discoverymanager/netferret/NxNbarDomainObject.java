/*
 * Wraps one interface's integer from the Cisco column walk, under its SNMP index, as a managed
 * object of class NX_NbarObject.
 */
package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.logikos.discovery.domain.AtiIPDManagedObject;

public class NxNbarDomainObject extends AtiIPDManagedObject {

	public static final String ENT_NAME = "NX_NbarObject";
	public static final String ATTR_NBAR_VALUE = "nbarValue";

	public NxNbarDomainObject(final int snmpIndex, final int nbarValue) {
		setSnmpIndex(snmpIndex);
		setProperty(ATTR_NBAR_VALUE, nbarValue);
	}

	@Override
	public String orderClass() {
		return ENT_NAME;
	}
}
