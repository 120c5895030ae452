/*
 * Walks the VTP VLAN type column and then the VTP VLAN state column of SNMP Cisco hosts with
 * GetNext requests. For each host address it records one integer per VLAN index, then builds an
 * NxVlanVtpDomainObject for every index it saw. The host's processorState selects what addVars,
 * setSnmpType, checkForTable and processRow do. processHost sets the start state, anotherTable
 * moves once from the type walk to the state walk, and buildForHost takes both per-host maps out
 * and builds from them.
 */
package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.melritix.lanet.commons.mib.CiscoVtpMib;
import com.logikos.discovery.core.AtiIPDDiscovery;
import com.logikos.discovery.core.AtiIPDHost;
import com.logikos.discovery.core.AtiIPDSNMPTableProcessor;
import com.logikos.discovery.message.AtiIPDDebug;
import com.logikos.discovery.snmp.protocol.AtiAsnInteger;
import com.logikos.discovery.snmp.protocol.AtiAsnObject;
import com.logikos.discovery.snmp.protocol.AtiAsnObjectId;
import com.logikos.discovery.snmp.protocol.AtiPdu;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NxVlanVtpProcessor extends AtiIPDSNMPTableProcessor
{
	public static final String NAME = "ext-nx-ifvlanvtp";
	private static final int[] IF_VLAN_TYPE_OID = CiscoVtpMib.vtpVlanType.getOid().toIntegers();
	private static final int[] IF_VLAN_STATE_OID = CiscoVtpMib.vtpVlanState.getOid().toIntegers();
	/**
	 * State values kept on the host: 1 is the first walk and 2 the second; any other state makes
	 * the switch-based callbacks do nothing and report false.
	 */
	private static final int GET_IF_VTP_VLAN_TYPE = 1;
	private static final int GET_IF_VTP_VLAN_STATE = 2;
	/**
	 * Keyed by host address, then by VLAN index (the last sub-identifier of the reply OID) to the
	 * raw integer; processRow fills them and buildForHost removes the host's entry.
	 */
	private final Map<String, Map<Integer, Integer>> hostToVlanIndexToVlanType = new HashMap<>();
	private final Map<String, Map<Integer, Integer>> hostToVlanIndexToVlanState = new HashMap<>();

	public NxVlanVtpProcessor(AtiIPDDiscovery agent)
	{
		super(agent);
	}

	@Override
	public String name()
	{
		return NAME;
	}

	@Override
	public void addVars(AtiPdu pdu, AtiIPDHost inHost)
	{
		switch (inHost.processorState())
		{
		case GET_IF_VTP_VLAN_TYPE:
			pdu.addVar(IF_VLAN_TYPE_OID);
			break;
		case GET_IF_VTP_VLAN_STATE:
			pdu.addVar(IF_VLAN_STATE_OID);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true only on the move from the type walk to the state walk; in the state walk or any
	 * other state it returns false and leaves the state unchanged.
	 */
	@Override
	public boolean anotherTable(AtiIPDHost host)
	{
		boolean stateTransition = false;

		switch (host.processorState())
		{
		case GET_IF_VTP_VLAN_TYPE:
			host.processorState(GET_IF_VTP_VLAN_STATE);
			stateTransition = true;
			break;
		case GET_IF_VTP_VLAN_STATE:
			break;
		default:
			break;
		}
		return stateTransition;
	}

	@Override
	public boolean checkForTable(AtiIPDHost host)
	{
		boolean onTable = false;

		switch (host.processorState())
		{
		case GET_IF_VTP_VLAN_TYPE:
			onTable = true;
			break;
		case GET_IF_VTP_VLAN_STATE:
			onTable = true;
			break;
		default:
			break;
		}
		return onTable;
	}

	@Override
	public boolean processHost(AtiIPDHost host)
	{
		boolean processThis = false;

		if (host.doesSNMP())
		{
			// Hosts that fail either check keep their current state and return false.
			if (NetFerretParsingUtils.isVendor(host, "Cisco"))
			{
				host.processorState(GET_IF_VTP_VLAN_TYPE);
				processThis = true;
			}
		}
		return processThis;
	}

	@Override
	public boolean processRow(AtiPdu response, AtiIPDHost host)
	{
		switch (host.processorState())
		{
		case GET_IF_VTP_VLAN_TYPE:
			// Each row is stored in the map for the column the current state is walking, so the
			// state must match the request that produced the response.
			return parseAndStoreIntegerValue(response, host, IF_VLAN_TYPE_OID, hostToVlanIndexToVlanType, "vtpVlanType");
		case GET_IF_VTP_VLAN_STATE:
			return parseAndStoreIntegerValue(response, host, IF_VLAN_STATE_OID, hostToVlanIndexToVlanState, "vtpVlanState");
		default:
			break;
		}
		return false;
	}

	@Override
	public void setSnmpType(AtiPdu pdu, AtiIPDHost host)
	{
		switch (host.processorState())
		{
		case GET_IF_VTP_VLAN_TYPE:
			pdu.setMsgTypeGetNext();
			break;
		case GET_IF_VTP_VLAN_STATE:
			pdu.setMsgTypeGetNext();
			break;
		default:
			break;
		}
	}

	@Override
	public void buildForHost(AtiIPDHost host)
	{
		String address = host.address();

		// Removing the entries rather than reading them means the host's collected data is not
		// kept after it is built; a host with no stored rows gets empty maps and builds nothing.
		Map<Integer, Integer> vlanIndexToVlanType = hostToVlanIndexToVlanType.remove(address);
		Map<Integer, Integer> vlanIndexToVlanState = hostToVlanIndexToVlanState.remove(address);

		if (vlanIndexToVlanType == null)
		{
			vlanIndexToVlanType = new HashMap<>();
		}
		if (vlanIndexToVlanState == null)
		{
			vlanIndexToVlanState = new HashMap<>();
		}
		// The union lets a VLAN seen in only one walk still get a domain object with null for the
		// missing value; e.g. types {1, 2} and states {1} build index 2 with a null state.
		Set<Integer> vlanIndices = new HashSet<>();
		vlanIndices.addAll(vlanIndexToVlanType.keySet());
		vlanIndices.addAll(vlanIndexToVlanState.keySet());

		for (Integer vlanIndex : vlanIndices)
		{
			Integer vlanType = vlanIndexToVlanType.get(vlanIndex);
			Integer vlanState = vlanIndexToVlanState.get(vlanIndex);
			NxVlanVtpDomainObject domainObject = new NxVlanVtpDomainObject(vlanIndex, vlanType, vlanState);

			domainObject.build(host, host.node.shipment());
		}
		vlanIndexToVlanType.clear();
		vlanIndexToVlanState.clear();

		super.buildForHost(host);
	}

	/**
	 * Reads the value under the requested column from the response; a missing or non-integer value
	 * is only logged and yields false. A repeated VLAN index overwrites the earlier value, and a
	 * reply OID ending in .10 stores under key 10.
	 */
	private boolean parseAndStoreIntegerValue(AtiPdu response, AtiIPDHost host, int[] oidArray, Map<String, Map<Integer, Integer>> hostToVlanIndexToVlanValue, String valueDescription)
	{
		AtiAsnObject valueType = response.getValue(oidArray);

		if (valueType instanceof AtiAsnInteger)
		{
			AtiAsnObjectId vlanTypeOid = response.getOid(oidArray);
			int vlanIndex = vlanTypeOid.getLastInt();
			int integerValue = ((AtiAsnInteger) valueType).value();
			String address = host.address();
			Map<Integer, Integer> vlanIndexToValue = hostToVlanIndexToVlanValue.get(address);

			if (vlanIndexToValue == null)
			{
				vlanIndexToValue = new HashMap<>();
				hostToVlanIndexToVlanValue.put(address, vlanIndexToValue);
			}
			vlanIndexToValue.put(vlanIndex, integerValue);
			AtiIPDDebug.msg(host, name(), "vlanIndex: " + vlanIndex + " " + valueDescription + ": " + integerValue);
			return true;
		}
		else
		{
			AtiIPDDebug.msg(host, name(), "Unable to parse " + valueDescription + " value");
			return false;
		}
	}
}
