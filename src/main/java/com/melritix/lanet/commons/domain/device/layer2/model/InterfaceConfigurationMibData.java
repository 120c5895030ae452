/*
 * Holds one immutable snapshot of nine SNMP MIB tables, plus LACP mappings derived from the
 * 802.3ad aggregation table. The constructor is the only place data enters. It copies each table
 * into a new insertion-ordered map or list and wraps it read-only, while a null or empty table
 * becomes an empty map or list. The getters hand out those read-only views, and isEmpty reports
 * whether every table came out empty. Only the containers are new: the entry objects inside them
 * are shared with the caller.
 */
package com.melritix.lanet.commons.domain.device.layer2.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.lan.LacpMappings;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CdpCacheTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.Dot3AdAggPortTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.IfTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.PagpEtherChannelTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.PagpProtocolConfigTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanInterfaceInfo;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanMembershipTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanTrunkPortTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VoiceVlanTableEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Representation of a collection of SNMP MIB tables.
 */
@Immutable
public class InterfaceConfigurationMibData implements Serializable {

	/**
	 * Built with all nine tables null, so every field takes the empty branch and lacpMappings is
	 * LacpMappings.getEmptyInstance(). getEmptyInstance returns this same object on each call, and
	 * its isEmpty is true.
	 */
	private static final InterfaceConfigurationMibData EMPTY_INSTANCE = new InterfaceConfigurationMibData(
			null, null, null, null, null, null, null, null, null);

	/**
	 * IF-MIB ifTable.
	 */
	private final Map<Integer, IfTableEntry> ifTable;

	/**
	 * VTP vtpVlanTable.
	 */
	private final List<VlanInterfaceInfo> vtpVlanTable;

	/**
	 * VTP vlanTrunkPortTable.
	 */
	private final Map<Integer, VlanTrunkPortTableEntry> vlanTrunkPortTable;

	/**
	 * VTP vlanIfTable.
	 */
	private final Map<Integer, VlanMembershipTableEntry> vlanPortMemberships;

	/**
	 * VLAN Membership vmVoiceVlanTable.
	 */
	private final Map<Integer, VoiceVlanTableEntry> vmVoiceVlanTable;

	/**
	 * CISCO-CDP-MIB cdpCacheTable.
	 */
	private final Map<Integer, List<CdpCacheTableEntry>> cdpCacheTable;

	/**
	 * Cisco PAgP info.
	 */
	private final Map<Integer, PagpEtherChannelTableEntry> pagpEtherChannelTable;
	/**
	 * PAgP protocol configuration entries. Like every other map field it is never null, because
	 * the constructor turns a null or empty argument into an empty map.
	 */
	private final Map<Integer, PagpProtocolConfigTableEntry> pagpProtocolConfigTable;

	/**
	 * IEEE 802.3ad dot3adAggPortTable.
	 */
	private final Map<Integer, Dot3AdAggPortTableEntry> dot3AdAggPortTable;

	/**
	 * IEEE 802.3ad (LACP).
	 */
	private final LacpMappings lacpMappings;

	/**
	 * Passing null for any argument is allowed and is treated the same as passing an empty
	 * collection. Because the outer maps and lists are new, later changes to the caller's
	 * collections do not reach this object.
	 */
	public InterfaceConfigurationMibData(
			final Map<Integer, IfTableEntry> ifTable,
			final List<VlanInterfaceInfo> vtpVlanTable,
			final Map<Integer, VlanTrunkPortTableEntry> vlanTrunkPortTable,
			final Map<Integer, VlanMembershipTableEntry> vlanPortMemberships,
			final Map<Integer, VoiceVlanTableEntry> vmVoiceVlanTable,
			final Map<Integer, List<CdpCacheTableEntry>> cdpCacheTable,
			final Map<Integer, PagpEtherChannelTableEntry> pagpEtherChannelTable,
			final Map<Integer, PagpProtocolConfigTableEntry> pagpProtocolConfigTable,
			final Map<Integer, Dot3AdAggPortTableEntry> dot3AdAggPortTable
			) {

		/*
		 * ifTable
		 */
		if (ifTable != null && !ifTable.isEmpty()) {
			this.ifTable = Collections.unmodifiableMap(new LinkedHashMap<>(ifTable));//LinkedHashMap to keep the order in which elements are added.
		} else {
			// An empty map rather than null keeps the getters and isEmpty free of null checks.
			// Like the wrapped copies, it throws UnsupportedOperationException on any put.
			this.ifTable = Collections.emptyMap();
		}

		/*
		 * vtpVlanTable
		 */
		if (vtpVlanTable != null && !vtpVlanTable.isEmpty()) {
			this.vtpVlanTable = Collections.unmodifiableList(new ArrayList<>(vtpVlanTable));
		} else {
			this.vtpVlanTable = Collections.emptyList();
		}

		/*
		 * vlanTrunkPortTable
		 */
		if (vlanTrunkPortTable != null && !vlanTrunkPortTable.isEmpty()) {
			this.vlanTrunkPortTable = Collections.unmodifiableMap(new LinkedHashMap<>(vlanTrunkPortTable));
		} else {
			this.vlanTrunkPortTable = Collections.emptyMap();
		}

		/*
		 * vlanIfTable
		 */
		if (vlanPortMemberships != null && !vlanPortMemberships.isEmpty()) {
			this.vlanPortMemberships = Collections.unmodifiableMap(new LinkedHashMap<>(vlanPortMemberships));
		} else {
			this.vlanPortMemberships = Collections.emptyMap();
		}

		/*
		 * vmVoiceVlanTable
		 */
		if (vmVoiceVlanTable != null && !vmVoiceVlanTable.isEmpty()) {
			this.vmVoiceVlanTable = Collections.unmodifiableMap(new LinkedHashMap<>(vmVoiceVlanTable));
		} else {
			this.vmVoiceVlanTable = Collections.emptyMap();
		}

		/*
		 * CISCO-CDP-MIB cdpCacheTable
		 */
		if (cdpCacheTable != null && !cdpCacheTable.isEmpty()) {
			// The CDP table needs its own loop because its values are lists. Copying only the
			// outer map would leave each inner list exactly as the caller passed it. Instead, each
			// list goes through CollectionUtils.toImmutableList and is stored under the same key,
			// in the source's iteration order.
			final Map<Integer, List<CdpCacheTableEntry>> cdpCacheTableCopy = new LinkedHashMap<>();

			for (final Map.Entry<Integer, List<CdpCacheTableEntry>> entry : cdpCacheTable.entrySet()) {
				final Integer ifIndex = entry.getKey();
				final List<CdpCacheTableEntry> entriesList = entry.getValue();

				cdpCacheTableCopy.put(ifIndex, CollectionUtils.toImmutableList(entriesList));
			}

			this.cdpCacheTable = Collections.unmodifiableMap(cdpCacheTableCopy);
		} else {
			this.cdpCacheTable = Collections.emptyMap();
		}

		/*
		 * pagpEtherChannelTable
		 */
		if (pagpEtherChannelTable != null && !pagpEtherChannelTable.isEmpty()) {
			this.pagpEtherChannelTable = Collections.unmodifiableMap(new LinkedHashMap<>(pagpEtherChannelTable));
		} else {
			this.pagpEtherChannelTable = Collections.emptyMap();
		}

		/*
		 * pagpProtocolConfigTable
		 */
		if (pagpProtocolConfigTable != null && !pagpProtocolConfigTable.isEmpty()) {
			this.pagpProtocolConfigTable = Collections.unmodifiableMap(new LinkedHashMap<>(pagpProtocolConfigTable));
		} else {
			this.pagpProtocolConfigTable = Collections.emptyMap();
		}

		/*
		 * dot3AdAggPortTable
		 */
		if (dot3AdAggPortTable != null && !dot3AdAggPortTable.isEmpty()) {
			this.dot3AdAggPortTable = Collections.unmodifiableMap(new LinkedHashMap<>(dot3AdAggPortTable));
			// Built from the caller's map values rather than the copy; at this point both hold the
			// same entry objects. A null or empty table never reaches this line and gets the
			// shared empty mappings instead.
			this.lacpMappings = new LacpMappings(dot3AdAggPortTable.values());
		} else {
			this.dot3AdAggPortTable = Collections.emptyMap();
			this.lacpMappings = LacpMappings.getEmptyInstance();
		}
	}

	public static InterfaceConfigurationMibData getEmptyInstance() {
		return EMPTY_INSTANCE;
	}

	/**
	 * lacpMappings is not checked because it is the empty instance only when dot3AdAggPortTable
	 * was null or empty. An object built from nine empty collections returns true here even though
	 * it is not the getEmptyInstance() object, so test with isEmpty rather than ==.
	 */
	public boolean isEmpty() {
		return ifTable.isEmpty()
				&& vtpVlanTable.isEmpty()
				&& vlanTrunkPortTable.isEmpty()
				&& vlanPortMemberships.isEmpty()
				&& vmVoiceVlanTable.isEmpty()
				&& cdpCacheTable.isEmpty()
				&& pagpEtherChannelTable.isEmpty()
				&& pagpProtocolConfigTable.isEmpty()
				&& dot3AdAggPortTable.isEmpty();
	}

	/**
	 * Returns the read-only view built in the constructor, never null, and the same view on every
	 * call.
	 */
	public Map<Integer, IfTableEntry> getIfTable() {
		return ifTable;
	}

	public List<VlanInterfaceInfo> getVtpVlanTable() {
		return vtpVlanTable;
	}

	public Map<Integer, VlanTrunkPortTableEntry> getVlanTrunkPortTable() {
		return vlanTrunkPortTable;
	}

	public Map<Integer, VlanMembershipTableEntry> getVlanPortMemberships() {
		return vlanPortMemberships;
	}

	public Map<Integer, VoiceVlanTableEntry> getVmVoiceVlanTable() {
		return vmVoiceVlanTable;
	}

	public Map<Integer, List<CdpCacheTableEntry>> getCdpCacheTable() {
		return cdpCacheTable;
	}

	public Map<Integer, PagpEtherChannelTableEntry> getPagpEtherChannelTable() {
		return this.pagpEtherChannelTable;
	}

	public Map<Integer, PagpProtocolConfigTableEntry> getPagpProtocolConfigTable() {
		return pagpProtocolConfigTable;
	}

	public Map<Integer, Dot3AdAggPortTableEntry> getDot3AdAggPortTable() {
		return this.dot3AdAggPortTable;
	}

	public LacpMappings getLacpMappings() {
		return lacpMappings;
	}
}
