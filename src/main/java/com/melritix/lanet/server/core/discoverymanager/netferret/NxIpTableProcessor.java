/*
 * Gathers interface rows from the three address-table columns named by SnmpValues (address,
 * ifIndex, net mask) for each SNMP host, and builds an NxIpTableDomainObject for each row found in
 * all three. processHost starts a host at the address column. The host's processor state then
 * picks the OID that addVars requests with GetNext and the column that processRow parses, and
 * anotherTable steps the state from address to index to mask. Parsed values wait in three per-host
 * maps keyed by host address and then by the row suffix of the returned OID, and buildForHost
 * removes and joins them.
 */
package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.logikos.discovery.core.AtiIPDDiscovery;
import com.logikos.discovery.core.AtiIPDHost;
import com.logikos.discovery.core.AtiIPDSNMPTableProcessor;
import com.logikos.discovery.message.AtiIPDDebug;
import com.logikos.discovery.snmp.protocol.AtiAsnInteger;
import com.logikos.discovery.snmp.protocol.AtiAsnObject;
import com.logikos.discovery.snmp.protocol.AtiAsnOctets;
import com.logikos.discovery.snmp.protocol.AtiPdu;

import java.util.HashMap;
import java.util.Map;

// 1.3.6.1.2.1.4.20 ipAddrTable
public class NxIpTableProcessor extends AtiIPDSNMPTableProcessor {

	public static final String NAME = "ext-nx-iptab";

	/**
	 * Column OIDs are converted once to int arrays, the form that AtiPdu.addVar and getValue take
	 * here.
	 */
	private static final int[] INTF_ADDR_OID = SnmpValues.ipAdEntAddr.getOid().toIntegers();
	private static final int[] INTF_INDEX_OID = SnmpValues.ipAdEntIfIndex.getOid().toIntegers();
	private static final int[] NET_MASK_OID = SnmpValues.ipAdEntNetMask.getOid().toIntegers();


	/**
	 * Processor-state values: processHost sets 1 and anotherTable steps it to 2, then 3. Any other
	 * state makes the switches below request nothing and report no table.
	 */
	private static final int GET_INTF_ADDR = 1;
	private static final int GET_INTF_INDEX = 2;
	private static final int GET_NET_MASK = 3;

	/**
	 * Keyed first by host.address(), then by the row suffix string. An entry exists from a host's
	 * first parsed row until buildForHost removes it.
	 */
	private final Map<String, Map<String, Ipv4Address>> hostToIdToIfAddr = new HashMap<>();
	private final Map<String, Map<String, Integer>> hostToIdToIfIndex = new HashMap<>();
	private final Map<String, Map<String, Ipv4Address>> hostToIdToNetMask = new HashMap<>();

	public NxIpTableProcessor(final AtiIPDDiscovery agent) {
		super(agent);
	}

	@Override
	public String name() {
		return NAME;
	}

	@Override
	public void addVars(final AtiPdu pdu, final AtiIPDHost inHost) {
		switch (inHost.processorState()) {
			case GET_INTF_ADDR:
				pdu.addVar(INTF_ADDR_OID);
				break;

			case GET_INTF_INDEX:
				pdu.addVar(INTF_INDEX_OID);
				break;

			case GET_NET_MASK:
				pdu.addVar(NET_MASK_OID);
				break;
		}
	}

	@Override
	public boolean anotherTable(final AtiIPDHost host) {
		switch (host.processorState()) {
			case GET_INTF_ADDR:
				host.processorState(GET_INTF_INDEX);
				return true;
			case GET_INTF_INDEX:
				host.processorState(GET_NET_MASK);
				return true;
			case GET_NET_MASK:
				return false;
		}

		// Reached only for a state outside 1 to 3, which ends the walk for that host.
		return false;
	}

	@Override
	public boolean checkForTable(final AtiIPDHost host) {
		switch (host.processorState()) {
			case GET_INTF_ADDR:
				return true;
			case GET_INTF_INDEX:
				return true;
			case GET_NET_MASK:
				return true;
		}

		return false;
	}

	@Override
	public boolean processHost(final AtiIPDHost host) {
		// Hosts without SNMP are declined, and their processor state is left untouched.
		if (!host.doesSNMP()) {
			return false;
		}

		// A walk starts at the address column whatever state an earlier run left behind.
		host.processorState(GET_INTF_ADDR);
		return true;
	}

	@Override
	public boolean processRow(final AtiPdu response, final AtiIPDHost host) {
		switch (host.processorState()) {
			case GET_INTF_ADDR: {
				final AtiAsnObject ipAddrValue = response.getValue(INTF_ADDR_OID);

				// Only octet-string values are read as addresses; a missing or differently typed
				// value is logged and the method falls through to return false.
				if (ipAddrValue != null && ipAddrValue instanceof AtiAsnOctets) {
					final String ipTableOid = response.getOid(0).toString();
					// The row suffix is whatever follows as many characters as the column's string
					// form has. For example, if the column prints as 1.3.6.1.2.1.4.20.1.1 and the
					// returned OID as 1.3.6.1.2.1.4.20.1.1.10.0.0.1, the key is .10.0.0.1, and the
					// same suffix from the other two columns lets buildForHost join them.
					final String snmpIndex = ipTableOid.substring(SnmpValues.ipAdEntAddr.toString().length());
					// tryParse yields null for text that is not an IPv4 address; such a row stores
					// nothing but still returns true.
					final Ipv4Address ipAddr = Ipv4Address.tryParse(ipAddrValue.toString());
					if (ipAddr != null) {
						final String address = host.address();
						Map<String, Ipv4Address> idToIfAddr = hostToIdToIfAddr.get(address);
						if (idToIfAddr == null) {
							idToIfAddr = new HashMap<>();
							hostToIdToIfAddr.put(address, idToIfAddr);
						}

						// A repeated suffix for the same host overwrites the earlier address.
						idToIfAddr.put(snmpIndex, ipAddr);
						AtiIPDDebug.msg(host, name, "snmpIndex: " + snmpIndex + " ipAddr: " + ipAddr);
					}
					return true;
				} else {
					AtiIPDDebug.msg(host, name, "Unable to parse IP address");
				}
			}
			break;

			case GET_INTF_INDEX: {
				final AtiAsnObject ifIndexValue = response.getValue(INTF_INDEX_OID);

				// The index column must arrive as an ASN integer; any other value is logged and
				// ends in false.
				if (ifIndexValue != null && ifIndexValue instanceof AtiAsnInteger) {
					final String ipTableOid = response.getOid(0).toString();
					final String snmpIndex = ipTableOid.substring(SnmpValues.ipAdEntIfIndex.toString().length());
					final int intfIndex = ((AtiAsnInteger) ifIndexValue).value();
					final String address = host.address();
					Map<String, Integer> idToIfIndex = hostToIdToIfIndex.get(address);
					if (idToIfIndex == null) {
						idToIfIndex = new HashMap<>();
						hostToIdToIfIndex.put(address, idToIfIndex);
					}

					// Stored under the same suffix form as the address column so the rows line up
					// in buildForHost.
					idToIfIndex.put(snmpIndex, intfIndex);
					AtiIPDDebug.msg(host, name, "snmpIndex: " + snmpIndex + " ifIndex: " + intfIndex);
					return true;
				} else {
					AtiIPDDebug.msg(host, name, "Unable to parse interface index");
				}
			}
			break;

			case GET_NET_MASK: {
				final AtiAsnObject netMaskValue = response.getValue(NET_MASK_OID);

				if (netMaskValue != null && netMaskValue instanceof AtiAsnOctets) {
					final String ipTableOid = response.getOid(0).toString();
					final String snmpIndex = ipTableOid.substring(SnmpValues.ipAdEntNetMask.toString().length());
					// Same parse rule as the address: an unparseable mask is skipped, yet the row
					// counts as handled.
					final Ipv4Address netMask = Ipv4Address.tryParse(netMaskValue.toString());
					if (netMask != null) {
						final String address = host.address();
						Map<String, Ipv4Address> idToNetMask = hostToIdToNetMask.get(address);
						if (idToNetMask == null) {
							idToNetMask = new HashMap<>();
							hostToIdToNetMask.put(address, idToNetMask);
						}

						idToNetMask.put(snmpIndex, netMask);
						AtiIPDDebug.msg(host, name, "snmpIndex: " + snmpIndex + " net mask: " + netMask);
					}
					return true;
				} else {
					AtiIPDDebug.msg(host, name, "Unable to parse subnet mask");
				}
			}
			break;
		}

		// Reached after a failed type check or for an unknown state.
		return false;
	}

	@Override
	public void setSnmpType(final AtiPdu pdu, final AtiIPDHost host) {
		switch (host.processorState()) {
			case GET_INTF_ADDR:
				// GetNext returns the instance after the requested OID, which is how a bare column
				// OID yields its first row.
				pdu.setMsgTypeGetNext();
				break;

			case GET_INTF_INDEX:
				pdu.setMsgTypeGetNext();
				break;

			case GET_NET_MASK:
				pdu.setMsgTypeGetNext();
				break;
		}
	}

	@Override
	public void buildForHost(final AtiIPDHost host) {
		final String address = host.address();
		// Removing rather than reading drops the host's data even when nothing is built below, so
		// nothing carries into a later run for the same address.
		final Map<String, Ipv4Address> idToIfAddr = hostToIdToIfAddr.remove(address);
		final Map<String, Integer> idToIfIndex = hostToIdToIfIndex.remove(address);
		final Map<String, Ipv4Address> idToNetMask = hostToIdToNetMask.remove(address);

		// If any column gave no rows for this host, no object is built.
		if (idToIfAddr != null && idToIfIndex != null && idToNetMask != null) {
			for (final Map.Entry<String, Ipv4Address> entry : idToIfAddr.entrySet()) {
				final String snmpIndex = entry.getKey();
				final Ipv4Address ipAddr = entry.getValue();
				// Rows are joined by identical suffix strings, so an address whose suffix has no
				// ifIndex or no mask entry is dropped.
				final Integer intfIndex = idToIfIndex.get(entry.getKey());
				final Ipv4Address netMask = idToNetMask.get(entry.getKey());

				if(intfIndex != null && netMask != null) {
					final NxIpTableDomainObject ipTableDomainObject = new NxIpTableDomainObject(snmpIndex, ipAddr, intfIndex, netMask);
					ipTableDomainObject.build(host, host.node.shipment());
				}
			}

			// The removed maps are no longer referenced by the processor; clearing them just
			// empties them before they are discarded.
			idToIfAddr.clear();
			idToIfIndex.clear();
			idToNetMask.clear();
		}

		// The superclass step runs after this processor's objects are added to the shipment.
		super.buildForHost(host);
	}
}
