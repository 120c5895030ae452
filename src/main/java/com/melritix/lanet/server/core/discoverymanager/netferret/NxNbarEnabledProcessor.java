/*
 * Walks one Cisco-specific integer column for hosts that speak SNMP and that
 * NetFerretParsingUtils.isVendor matches to "Cisco", and emits an NxNbarDomainObject for each row.
 * It uses a single processor state: processHost sets it, addVars and setSnmpType request the
 * column with GetNext, and processRow stores each integer under the last sub-identifier of the
 * returned OID. anotherTable ends after this one column, and buildForHost removes the host's
 * stored values and builds them into the host's shipment.
 */
package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.logikos.discovery.core.AtiIPDDiscovery;
import com.logikos.discovery.core.AtiIPDHost;
import com.logikos.discovery.core.AtiIPDSNMPTableProcessor;
import com.logikos.discovery.message.AtiIPDDebug;
import com.logikos.discovery.snmp.protocol.AtiAsnInteger;
import com.logikos.discovery.snmp.protocol.AtiAsnObject;
import com.logikos.discovery.snmp.protocol.AtiAsnObjectId;
import com.logikos.discovery.snmp.protocol.AtiPdu;

import java.util.HashMap;
import java.util.Map;

public class NxNbarEnabledProcessor extends AtiIPDSNMPTableProcessor {

	public static final String NAME = "ext-nx-ifnbar";

	// per-interface NBAR status column, indexed by ifIndex
	private static final int[] ifNbar = new int[]{1,3,6,1,4,1,9,9,244,1,1,1,1,1};

	private static final int GET_IF_NBAR = 1;

	// host -> snmpIndex -> ifNbar value
	private final Map<String, Map<Integer, Integer>> hostToSnmpIndexToNbarValue = new HashMap<>();

	public NxNbarEnabledProcessor(final AtiIPDDiscovery agent) {
		super(agent);
	}

	@Override
	public String name() {
		return NAME;
	}

	@Override
	public void addVars(final AtiPdu pdu, final AtiIPDHost inHost) {
		switch (inHost.processorState()) {
			case GET_IF_NBAR:
				pdu.addVar(ifNbar);
				break;
		}
	}

	@Override
	public boolean anotherTable(final AtiIPDHost host) {
		// Only one column is walked, so no further table ever follows.
		return false;
	}

	@Override
	public boolean checkForTable(final AtiIPDHost host) {
		switch (host.processorState()) {
			case GET_IF_NBAR:
				return true;
		}

		return false;
	}

	@Override
	public boolean processHost(final AtiIPDHost host) {
		if (!host.doesSNMP()) {
			return false;
		}

		// Non-Cisco SNMP hosts are declined before any request is made.
		if (NetFerretParsingUtils.isVendor(host, "Cisco")) {
			host.processorState(GET_IF_NBAR);
			return true;
		}

		return false;
	}

	@Override
	public boolean processRow(final AtiPdu response, final AtiIPDHost host) {
		switch (host.processorState()) {
			case GET_IF_NBAR: {
				final AtiAsnObject value = response.getValue(ifNbar);

				// Only ASN integer values are stored; anything else is logged and ends in false.
				if (value != null && value instanceof AtiAsnInteger) {
					// this is the ifIndex value
					final AtiAsnObjectId nbaroid = response.getOid(ifNbar);
					// getLastInt takes the final sub-identifier: a returned OID ending in .7
					// stores its value under index 7, and a repeated index overwrites the earlier
					// value.
					final int snmpIndex = nbaroid.getLastInt();
					final int nbarValue = ((AtiAsnInteger) value).value();

					final String address = host.address();
					Map<Integer, Integer> snmpIndexToNbarValue = hostToSnmpIndexToNbarValue.get(address);
					if (snmpIndexToNbarValue == null) {
						snmpIndexToNbarValue = new HashMap<>();
						hostToSnmpIndexToNbarValue.put(address, snmpIndexToNbarValue);
					}

					snmpIndexToNbarValue.put(snmpIndex, nbarValue);
					AtiIPDDebug.msg(host, name, "ifIndex: " + snmpIndex + " value: " + nbarValue);

					return true;
				} else {
					AtiIPDDebug.msg(host, name, "Unable to parse nbar value");
				}
			}
		}

		// Reached for a missing or non-integer value, or for any state other than the single
		// column state.
		return false;
	}

	@Override
	public void setSnmpType(final AtiPdu pdu, final AtiIPDHost host) {
		switch (host.processorState()) {
			case GET_IF_NBAR:
				pdu.setMsgTypeGetNext();
				break;
		}
	}

	@Override
	public void buildForHost(final AtiIPDHost host) {
		final String address = host.address();
		// Removed, not read, so the host's values are dropped even if the map is absent or empty.
		final Map<Integer, Integer> snmpIndexToNbarValue = hostToSnmpIndexToNbarValue.remove(address);

		if (snmpIndexToNbarValue != null) {
			snmpIndexToNbarValue.forEach((snmpIndex, nbarValue) -> {
				final NxNbarDomainObject nbarDomainObject = new NxNbarDomainObject(snmpIndex, nbarValue);
				// One object per stored index, added to the shipment of the host's node.
				nbarDomainObject.build(host, host.node.shipment());
			});

			snmpIndexToNbarValue.clear();
		}

		super.buildForHost(host);
	}
}
