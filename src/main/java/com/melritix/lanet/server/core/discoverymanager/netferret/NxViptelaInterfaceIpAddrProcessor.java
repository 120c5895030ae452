/*
 * Reads the interface-address and ifIndex columns of ViptelaMib for SNMP hosts that
 * NetFerretParsingUtils.isVendor matches to "Viptela", then builds an
 * NxViptelaInterfaceIpAddrDomainObject for each row that has both values. processHost starts at
 * the address column, anotherTable moves to the ifIndex column once, and addVars and setSnmpType
 * request the current column with GetNext. processRow keeps raw address strings and integer
 * indexes in per-host maps keyed by the row-index Oid. buildForHost removes both maps, splits each
 * address at "/", and turns its prefix length into a mask.
 */
package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.mib.ViptelaMib;
import com.logikos.discovery.core.AtiIPDDiscovery;
import com.logikos.discovery.core.AtiIPDHost;
import com.logikos.discovery.core.AtiIPDSNMPTableProcessor;
import com.logikos.discovery.message.AtiIPDDebug;
import com.logikos.discovery.snmp.protocol.AtiAsnObject;
import com.logikos.discovery.snmp.protocol.AtiAsnOctets;
import com.logikos.discovery.snmp.protocol.AtiAsnUnsInteger;
import com.logikos.discovery.snmp.protocol.AtiPdu;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
Walks the Viptela interface IP addresses (in CIDR form) and ifIndex columns and joins them by row index.
* */
public class NxViptelaInterfaceIpAddrProcessor extends AtiIPDSNMPTableProcessor {

	public static final String NAME = "ext-nx-viptelaintfip";

	private static final int[] INTF_INDEX_OID = ViptelaMib.vInterfaceIfindex.getOid().toIntegers();
	private static final int[] INTF_ADDR_OID = ViptelaMib.vInterfaceIpAddress.getOid().toIntegers();
	private static final int GET_INTF_ADDR = 1;
	private static final int GET_INTF_INDEX = 2;

	/**
	 * Keyed by host.address(), then by the row-index Oid left after removing the column prefix.
	 */
	private final Map<String, Map<Oid, String>> hostToOidToIntfAddr = new HashMap<>();
	private final Map<String, Map<Oid, Integer>> hostToOidToIntfIndex = new HashMap<>();
	private static final Logger LOGGER = LogManager.getLogger();

	public NxViptelaInterfaceIpAddrProcessor(final AtiIPDDiscovery agent) {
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
		}
	}

	/**
	 *
	 * @param maskBits the prefix length of the subnet mask
	 * @return The 32-bit IP equivalent of the subnet mask
	 */
	private static int getIpv4MaskValue(final short maskBits) {
		// A zero prefix is handled separately because the shift below needs maskBits - 1 to be
		// zero or more.
		if (maskBits == 0) {
			return 0x0;
		}
		return 0x80000000 >> (maskBits - 1);
	}

	@Override
	public boolean anotherTable(final AtiIPDHost host) {
		switch (host.processorState()) {
			case GET_INTF_ADDR:
				host.processorState(GET_INTF_INDEX);
				return true;

			case GET_INTF_INDEX:
				// The ifIndex column is the last one, so the walk ends here.
				return false;
		}

		return false;
	}

	@Override
	public boolean checkForTable(final AtiIPDHost host) {
		switch (host.processorState()) {
			case GET_INTF_ADDR:
				return true;
			case GET_INTF_INDEX:
				return true;
		}

		return false;
	}

	@Override
	public boolean processHost(final AtiIPDHost host) {
		if (!host.doesSNMP()) {
			return false;
		}

		// Only SNMP hosts matched to "Viptela" are walked; others are declined without a state
		// change.
		if (NetFerretParsingUtils.isVendor(host, "Viptela")) {
			host.processorState(GET_INTF_ADDR);
			return true;
		}

		return false;
	}

	@Override
	public boolean processRow(final AtiPdu response, final AtiIPDHost host) {
		switch (host.processorState()) {
			case GET_INTF_ADDR: {
				final AtiAsnObject intfAddrObject = response.getValue(INTF_ADDR_OID);

				// Address values must be octet strings; other values are logged and end in false.
				if (intfAddrObject != null && intfAddrObject instanceof AtiAsnOctets) {
					final String intfAddr = intfAddrObject.toString();
					// The returned OID is parsed with a leading dot and stripped of the column
					// prefix, leaving the row index. A ParseException drops only this row, and the
					// method still returns true.
					try {
						// Parse the OID as it contains the row index of the interface
						final Oid oidValue = Oid.parse("." + response.getOid(INTF_ADDR_OID).toString())
								.removeHead(ViptelaMib.vInterfaceIpAddress.getOid());
						final String ipAddress = host.address();
						final Map<Oid, String> intfAddrValues = hostToOidToIntfAddr.computeIfAbsent(ipAddress, k -> new HashMap<>());

						// A repeated row index overwrites the earlier address string.
						intfAddrValues.put(oidValue, intfAddr);
					} catch (final ParseException e) {
						AtiIPDDebug.msg(host, name, "Unable to parse the Viptela OID to extract its interface address : " + e.getMessage());
					}

					return true;
				} else {
					AtiIPDDebug.msg(host, name, "Unable to parse Viptela Interface Address");
				}
			}
			break;

			case GET_INTF_INDEX: {
				final AtiAsnObject intfIfIndexObject = response.getValue(INTF_INDEX_OID);

				// This column arrives as an unsigned integer, whose value is narrowed to int
				// below.
				if (intfIfIndexObject != null && intfIfIndexObject instanceof AtiAsnUnsInteger) {
					try {
						final Oid oidValue = Oid.parse("." + response.getOid(INTF_INDEX_OID).toString())
								.removeHead(ViptelaMib.vInterfaceIfindex.getOid());
						// toIntExact throws ArithmeticException for values above
						// Integer.MAX_VALUE; that row is logged and skipped, and true is still
						// returned.
						final int intfIfIndex = Math.toIntExact(((AtiAsnUnsInteger) intfIfIndexObject).value());
						final String ipAddress = host.address();
						final Map<Oid, Integer> intfIfIndexValues = hostToOidToIntfIndex.computeIfAbsent(ipAddress, k -> new HashMap<>());

						intfIfIndexValues.put(oidValue, intfIfIndex);
					} catch (final ParseException | ArithmeticException e) {
						AtiIPDDebug.msg(host, name, "Unable to parse the Viptela OID to extract its interface if index : " + e.getMessage());
					}

					return true;
				} else {
					AtiIPDDebug.msg(host, name, "Unable to parse Viptela If Index");
				}
			}
			break;
		}

		// Reached for a missing or differently typed value, or for an unknown state.
		return false;
	}

	@Override
	public void setSnmpType(final AtiPdu pdu, final AtiIPDHost host) {
		switch (host.processorState()) {
			case GET_INTF_ADDR:
				pdu.setMsgTypeGetNext();
				break;

			case GET_INTF_INDEX:
				pdu.setMsgTypeGetNext();
				break;
		}
	}

	@Override
	public void buildForHost(final AtiIPDHost host) {
		// Both maps are removed up front, so the host's data is dropped even when one of them is
		// missing.
		final Map<Oid, String> intfIpAddresses = hostToOidToIntfAddr.remove(host.address());
		final Map<Oid, Integer> intfIfIndices = hostToOidToIntfIndex.remove(host.address());

		// A host with no rows in either column gets no objects.
		if (intfIpAddresses != null && intfIfIndices != null) {
			for (final Map.Entry<Oid, String> ifAddrMapValue: intfIpAddresses.entrySet()) {
				final Oid oidValue = ifAddrMapValue.getKey();

				// both tables are keyed by the same row index
				if (intfIfIndices.containsKey(oidValue)) {
					try {
						final String intfIpInCidr = ifAddrMapValue.getValue();
						final String[] address = intfIpInCidr.split("/");
						if (address.length == 2) {
							final IpAddress ipAddress = IpAddress.parse(address[0]);
							// parseShort throws NumberFormatException on text such as "24a", which
							// lands in the catch below.
							final short maskBits = Short.parseShort(address[1]);
							// For 24 this gives 0xFFFFFF00, wrapped as the Ipv4Address
							// 255.255.255.0.
							final int ipv4Mask = getIpv4MaskValue(maskBits);
							final IpAddress netMask = new Ipv4Address(ipv4Mask);
							// The ifIndex comes from the other column's row with the same index
							// Oid.
							final NxViptelaInterfaceIpAddrDomainObject viptelaObject = new NxViptelaInterfaceIpAddrDomainObject(
									intfIfIndices.get(oidValue),
									ipAddress.getIpv4Address(),
									netMask.getIpv4Address());

							viptelaObject.build(host, host.node.shipment());
						} else {
							LOGGER.error("While constructing the Viptela Interface IP entity for NetFerret shipment, received an interface address " + intfIpInCidr + " that is not formatted correctly.");
						}
					} catch (final NumberFormatException | ParseException ne) {
						// A bad entry is logged and skipped, and the loop moves on to the next
						// row.
						LOGGER.error("Exception in parsing address on ", ne);
					}
				}
			}

			// Emptying the removed maps leaves nothing reachable from them.
			intfIpAddresses.clear();
			intfIfIndices.clear();
		}

		// The superclass step runs after this processor's objects are in the shipment.
		super.buildForHost(host);
	}

}
