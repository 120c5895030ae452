/*
 * Builds a Vlan from a discovered VLAN entity. It combines a VLAN index taken from snmpIndex, an
 * interface index from the supplied map, the device's interfaces and the matching VTP type and
 * state entry. It returns null when the group id is zero or unparsable. It also returns null when
 * no VTP entry for the index carries both values. The layer-2 member set is always empty, and
 * associations come only from the one interface the VLAN maps to.
 */
package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfigurationUtil;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanInterfaceInfo;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;
import com.logikos.discovery.factory.AtiEntityOrder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VlanParser
{
	public static final int INVALID_VLAN_INDEX = -1;
	public static final int INVALID_IF_INDEX = -1;
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Parses a Vlan from a vlan entity order.
	 *
	 * @param vlanEntity the vlan entity order
	 * @param vtpVlanTable VTP vlan entity orders keyed by vlan index
	 * @param vlanIfIndexMap map from vlan index to interface index
	 * @param interfaceNodes the interfaces of the device
	 * @return a Vlan, null if unable to fully parse
	 */
	public Vlan parse(AtiEntityOrder vlanEntity, Hashtable<String, AtiEntityOrder> vtpVlanTable, Map<Integer, Integer> vlanIfIndexMap, List<ImmutableInterfaceNode> interfaceNodes)
	{
		ValidationUtils.checkNull(vlanEntity);
		ValidationUtils.checkNull(vtpVlanTable);
		ValidationUtils.checkNull(vlanIfIndexMap);
		ValidationUtils.checkNull(interfaceNodes);

		// snmpIndex is split on dots: the first part is the group id and, when there are several
		// parts, the last part is the VLAN index; e.g. "1.1.10" gives group 1 and index 10, while
		// "1" gives group 1 and no index.
		String snmpIndex = NetFerretParsingUtils.extractStringOrNull(vlanEntity, "snmpIndex");
		int vlanIndex = INVALID_VLAN_INDEX;

		if (snmpIndex != null)
		{
			String[] vlanIdentifiers = snmpIndex.split("\\.");

			if (vlanIdentifiers.length > 0)
			{
				String vlanIdString = vlanIdentifiers[0];
				try
				{
					int vlanGroupId;
					vlanGroupId = Integer.parseInt(vlanIdString);
					// An empty snmpIndex splits to one empty string, whose parse fails and also
					// returns null.
					if (vlanGroupId == 0)
					{
						return null;
					}
				}
				catch (NumberFormatException e)
				{
					LOGGER.warn("Unable to parse vlan group id from '" + vlanIdString + "'", e);
					return null;
				}
				if (vlanIdentifiers.length > 1)
				{
					String vlanIndexString = vlanIdentifiers[vlanIdentifiers.length - 1];
					try
					{
						vlanIndex = Integer.parseInt(vlanIndexString);
					}
					catch (NumberFormatException e)
					{
						// Only logged: vlanIndex stays INVALID_VLAN_INDEX, and the interface-index
						// fallback below applies.
						LOGGER.info("Unable to parse vlan index id from '" + vlanIndexString + "'", e);
					}
				}
			}
		}

		// This lookup runs before the fallback, so an invalid index queries the map with key -1,
		// normally gets 0, and that 0 then also becomes the VLAN index.
		int interfaceIndex = vlanIfIndexMap.getOrDefault(vlanIndex, 0);
		String vlanName = NetFerretParsingUtils.extractStringOrNull(vlanEntity, "vlanName");

		if (vlanIndex == INVALID_VLAN_INDEX)
		{
			LOGGER.info("Using interface index for vlan index");
			vlanIndex = interfaceIndex;
		}

		Set<InterfaceInfoV3> l2Members = new HashSet<InterfaceInfoV3>();
		Set<InterfaceInfoV3> associations = new HashSet<InterfaceInfoV3>(); // will be filled below

		// Collectors.toMap throws IllegalStateException if two interfaces report the same ifIndex.
		Map<Integer, InterfaceInfoV3> l3IfIndexMap = interfaceNodes.stream().collect(Collectors.toMap(
				ImmutableInterfaceNode::getIfIndex,
				InterfaceConfigurationCreator::createInterfaceInfoV3));

		Map<Integer, Set<InterfaceInfoV3>> vlanIndexToIfIndexAssociationMap = new HashMap<>();

		// Associations are filled only when the mapped interface index is one of the device's
		// interfaces; otherwise the set stays empty.
		if ((l3IfIndexMap.get(interfaceIndex)) != null)
		{
			InterfaceConfigurationUtil.associateVlanIndextoIfIndexes(vlanIndex,
					l3IfIndexMap.get(interfaceIndex), vlanIndexToIfIndexAssociationMap);
			if (vlanIndexToIfIndexAssociationMap.containsKey(vlanIndex))
			{
				associations.addAll(vlanIndexToIfIndexAssociationMap.get(vlanIndex));
			}
		}

		Vlan vlanValue;

		// The VTP table is keyed by the decimal string of the final index, so a fallback index
		// must also appear there or the method returns null.
		AtiEntityOrder vtpVlanEntity = vtpVlanTable.get(Integer.toString(vlanIndex));

		if (vtpVlanEntity != null)
		{
			int vlanType = NetFerretParsingUtils.extractIntOrDefault(vtpVlanEntity, "vlanType", -1);
			int vlanState = NetFerretParsingUtils.extractIntOrDefault(vtpVlanEntity, "vlanState", -1);

			// -1 marks a field the entity lacks; both type and state are required, otherwise no
			// Vlan is produced.
			if ((vlanType != -1) && (vlanState != -1))
			{
				vlanValue = new Vlan(new VlanInterfaceInfo(vlanIndex, vlanName, vlanType, vlanState, interfaceIndex), l2Members, associations);
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}

		return vlanValue;
	}
}
