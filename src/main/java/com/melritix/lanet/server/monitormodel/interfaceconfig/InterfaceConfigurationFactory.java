/*
 * Builds a ServerInterfaceConfiguration for one network device from its SNMP interface tables. The
 * querying overload first checks that the device is up. It then reads ifTable and ifXTable, where
 * a failure aborts, and the IP address table, where a failure aborts only for Cisco. Next come the
 * NBAR map and, for Cisco alone, the VLAN, trunk, channel, CDP and voice VLAN tables, with any
 * failed optional table replaced by an empty one. After merging user-supplied addresses and
 * optionally queuing the raw tables for a background file write, it hands everything to the
 * MIB-data overload, which builds sub-interface links and one InterfaceNode per ifTable row
 * through the static helpers before InterfaceConfigurationUtil assembles the result.
 */
package com.melritix.lanet.server.monitormodel.interfaceconfig;

import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.lan.ServerInterfaceConfiguration;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.InterfaceType;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfigurationMibData;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfigurationUtil;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CdpCacheTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.Dot3AdAggPortTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.IfTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.IfXTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.IpAddrTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.PagpEtherChannelTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.PagpProtocolConfigTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.SubInterfaceAssociation;
import com.melritix.lanet.commons.domain.device.layer2.snmp.SubInterfaceMapping;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanInterfaceInfo;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanMembershipTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanTrunkPortTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VoiceVlanTableEntry;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.queries.DeviceTableSnmpQueries;
import com.melritix.lanet.server.core.vendorfactory.BaseInfoFactory;
import com.melritix.lanet.server.core.vendorfactory.ViptelaInfoFactory;
import com.melritix.lanet.server.device.InterfaceConfigurationTestConfigurations;
import com.melritix.lanet.server.poller.poller.Snmp4jPollerUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds one serial executor per instance for the optional MIB file dumps. The static helpers need
 * no instance, so other code can build interface nodes or sub-interface mappings straight from
 * tables it already has.
 */
public class InterfaceConfigurationFactory {

	/**
	 * Largest value an SNMP Gauge32 can hold (2^32 - 1). An ifSpeed equal to it means the real
	 * speed does not fit, so getInterfaceNode switches to ifHighSpeed.
	 */
	public static final long GAUGE32_MAX_VALUE = 4294967295L;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Fixed at construction: false with the no-argument constructor, otherwise the caller's
	 * choice.
	 */
	private final boolean isPrint;

	// Set to true to log the timings of the SNMP queries.
	private static boolean isPrintTimes = false;

	private final boolean QUERY_SNMP_SIM = true;

	/**
	 * Created by both constructors and shared by every call on this instance, so file dumps
	 * requested by successive getServerInterfaceConfiguration calls all go through this one
	 * executor instead of running on the caller's thread.
	 */
	private final SerialExecutor saveMibDataToFileExecutor;

	/**
	 * Builds a factory with printing off and its own dump executor.
	 */
	public InterfaceConfigurationFactory() {
		isPrint = false;
		saveMibDataToFileExecutor = new SerializingExecutor("saveMibDataToFileExecutor");
	}

	/**
	 * Same as the no-argument constructor, except that the print flag comes from the caller.
	 */
	public InterfaceConfigurationFactory(boolean isPrint) {
		this.isPrint = isPrint;
		saveMibDataToFileExecutor = new SerializingExecutor("saveMibDataToFileExecutor");
	}

	/**
	 * Builds one InterfaceNode per ifTable row, keyed by ifIndex. The LinkedHashMap keeps the
	 * ifTable iteration order. Rows missing from ifXTable or ipAddrTable reach getInterfaceNode as
	 * null entries, and that method tolerates them. nbarEnableMap must not be null, because
	 * getInterfaceNode calls get on it. Because ipAddrTable is keyed by ifIndex, each interface
	 * gets at most one address here.
	 */
	public static Map<Integer, InterfaceNode> createAllInterfaceNodeMap(Map<Integer, IfTableEntry> ifTable, Map<Integer, IfXTableEntry> ifXTable, Map<Integer, IpAddrTableEntry> ipAddrTable, Map<String, String> nbarEnableMap, VendorProduct product, BaseInfoFactory baseInfoFactory) {
		Map<Integer, InterfaceNode> interfaceNodeMap = new LinkedHashMap<>();

		// Create an InterfaceNode for all interfaces.
		for (Map.Entry<Integer, IfTableEntry> entry : ifTable.entrySet()) {
			int ifIndex = entry.getKey();
			IfTableEntry ifTableEntry = entry.getValue();
			// A plain lookup by ifIndex, so an interface with no address entry yields null and its
			// node gets no IP address or mask.
			IpAddrTableEntry ipAddressTableEntry = ipAddrTable.get(ifIndex);
			IfXTableEntry ifXTableEntry = ifXTable.get(ifIndex);

			InterfaceNode interfaceNode = getInterfaceNode(baseInfoFactory, product, ifTableEntry, ipAddressTableEntry, ifXTableEntry, nbarEnableMap);
			interfaceNodeMap.put(ifIndex, interfaceNode);
		}
		return interfaceNodeMap;
	}

	/**
	 * Links each L2_VLAN ifTable row to the interface whose ifDescr equals the part of the row's
	 * own ifDescr before the first dot. For example, a row described as "Gi0/1.100" is linked to
	 * the row described as "Gi0/1". Every row is compared with every other row, so the cost grows
	 * with the square of the table size. The descriptions of L2_VLAN rows are dereferenced, so
	 * they must not be null.
	 */
	public static SubInterfaceMapping getSubInterfaceMapping(Map<Integer, IfTableEntry> ifTable) {
		ValidationUtils.checkNull(ifTable);
		SubInterfaceMapping subInterfaceMapping = new SubInterfaceMapping();

		// Iterate through ifTable to determine subinterface mappings.
		for (IfTableEntry ifTableEntry : ifTable.values()) {
			// Only rows whose ifType equals the L2_VLAN index are treated as sub-interfaces. All
			// other rows are used only as candidate parents in the inner loop.
			if (ifTableEntry.getType() == InterfaceType.L2_VLAN.getIndex()) {
				int subinterfaceIfIndex = ifTableEntry.getIfIndex();
				String subinterfaceName = ifTableEntry.getDescription();

				// got layer 3 parent name
				String subinterfaceParentName = null;
				// A description without a dot leaves the parent name null, and that row gets no
				// mapping. With several dots, only the text before the first one counts, so
				// "Gi0/1.100.5" also looks for "Gi0/1".
				if (subinterfaceName.contains(".")) {
					subinterfaceParentName = subinterfaceName.substring(0, subinterfaceName.indexOf("."));
				}
				if (subinterfaceParentName != null) {
					// Every row whose description matches is added, so if two interfaces share the
					// parent's description, the sub-interface gets two layer 3 indices. The
					// sub-interface can never match itself, because its own description contains a
					// dot and the parent name does not.
					for (IfTableEntry ifTableEntry2 : ifTable.values()) {
						String interfaceName = ifTableEntry2.getDescription();
						if (subinterfaceParentName.equals(interfaceName)) {
							// this is the mapping we want
							int subinterfaceParentIfIndex = ifTableEntry2.getIfIndex();

							// Look for existing subinterface association,
							// otherwise create a new one.
							SubInterfaceAssociation subInterfaceAssociation = null;
							// Reuses the association already stored for this layer 2 index, so a
							// second matching parent is added to the same object instead of a
							// fresh association that holds only one index.
							if (subInterfaceMapping.containsLayer2(subinterfaceIfIndex)) {
								subInterfaceAssociation = subInterfaceMapping.getLayer2(subinterfaceIfIndex);
							} else {
								subInterfaceAssociation = new SubInterfaceAssociation(subinterfaceIfIndex);
							}
							subInterfaceAssociation.addLayer3Index(subinterfaceParentIfIndex);
							subInterfaceMapping.put(subInterfaceAssociation);
						}
					}
				}

			}
		}

		return subInterfaceMapping;
	}

	/**
	 * Get the
	 * {@link com.melritix.lanet.commons.core.lan.ServerInterfaceConfiguration}
	 * for the device based on the provided MIB data.
	 */
	public ServerInterfaceConfiguration getServerInterfaceConfiguration(Ipv4Address deviceIp, VendorProduct product, InterfaceConfigurationMibData mibData, Map<Integer, IfXTableEntry> ifXTable,
			Map<Integer, IpAddrTableEntry> ipAddrTable, Map<String, String> nbarEnableMap, BaseInfoFactory baseInfoFactory, boolean useCdpWithLacp) {
		// Only ifTable is read from mibData at this point. The other tables in mibData are passed
		// on to InterfaceConfigurationUtil as they are.
		Map<Integer, IfTableEntry> ifTable = mibData.getIfTable();

		// Map subinterface associations for L2 subinterfaces
		SubInterfaceMapping subInterfaceMapping = getSubInterfaceMapping(ifTable);

		// Create an InterfaceNode for all interfaces.
		Map<Integer, InterfaceNode> allInterfaceNodeMap = createAllInterfaceNodeMap(ifTable, ifXTable, ipAddrTable, nbarEnableMap, product, baseInfoFactory);

		// Only the vendor, not the full product, goes to the configuration builder. The product
		// itself is used earlier, when interface names are formatted.
		Vendor vendor = product.getVendor();

		// Create the InterfaceConfiguration
		ServerInterfaceConfiguration interfaceConfiguration = InterfaceConfigurationUtil.createServerInterfaceConfig(deviceIp, vendor, allInterfaceNodeMap, mibData.getVtpVlanTable(), mibData.getVlanTrunkPortTable(),
				mibData.getVlanPortMemberships(), mibData.getPagpEtherChannelTable(), mibData.getDot3AdAggPortTable(), mibData.getPagpProtocolConfigTable(), mibData.getCdpCacheTable(),
				mibData.getVmVoiceVlanTable(), subInterfaceMapping, useCdpWithLacp);

		// The result comes straight from InterfaceConfigurationUtil. Nothing is changed here after
		// it is built.
		return interfaceConfiguration;
	}

	/**
	 * Build an InterfaceConfiguration for the specified device. Must query the
	 * device for the necessary MIB information.
	 */
	public ServerInterfaceConfiguration getServerInterfaceConfiguration(String systemName, VendorProduct product, DeviceTableSnmpQueries deviceTableSnmpQueries, BaseInfoFactory baseInfoFactory, SnmpTarget target,
			Map<String, IfNodeForVirtualDeviceDto> manualIfNodeDtoMap, boolean useCdpWithLacp, DeviceSerial saveToFileDeviceSerial,
			String deviceSerialFileName,
			Function<SnmpTarget, Snmp4jPollerUtils.DeviceCheckResult> deviceUpTestFunction) throws Exception {
		// Checked before any SNMP traffic, so a bad argument fails fast and leaves the target
		// untouched.
		if (saveToFileDeviceSerial != null && deviceSerialFileName == null) {
			throw new IllegalArgumentException("deviceSerialFileNameFunction cannot be null if saveToFileDeviceSerial is non-null");
		}

		// Use a 20 second timeout for the queries.
		target.setTimeoutSeconds(20);
		// Test the device up status before querying
		Snmp4jPollerUtils.DeviceCheckResult result = deviceUpTestFunction.apply(target);
		// When the device is reported down, the exception carried in the check result is thrown as
		// is. The result must therefore hold a non-null exception whenever isDeviceUp is false.
		if (!result.isDeviceUp()) {
			LOGGER.warn("Device {} ({}) might be down or unresponsive. Unable to get interface configuration.", systemName, target.getDestinationAddress().format());
			throw result.getException();
		}

		// startTime measures the whole query phase. startTimeTable moves forward after each table,
		// but only while isPrintTimes is set, because the per-table timings are logged only then.
		long startTime = System.currentTimeMillis();
		long startTimeTable = startTime;
		// Declared final and assigned only inside the try, because a failure rethrows. That keeps
		// it effectively final, so the file-dump lambda below can use it directly.
		final Map<Integer, IfTableEntry> ifTable;
		try {
			// ifTable is mandatory: any SnmpException is logged and rethrown, and no later table
			// is queried.
			ifTable = DeviceTableSnmpQueries.getIfIndexKeyed(deviceTableSnmpQueries.getIfTable(target));
		} catch (SnmpException se) {
			handleSnmpExceptionLogging(systemName, target, se, "ifTable");
			throw se;
		}
		if (isPrintTimes) {
			long endTimeTable = System.currentTimeMillis();
			LOGGER.info("finished snmp queries for ifTable; " + (endTimeTable - startTimeTable));
			startTimeTable = endTimeTable;

		}

		final Map<Integer, IfXTableEntry> ifXTable;
		try {
			// ifXTable is mandatory as well. It supplies names, aliases, connector presence and
			// high speed values to getInterfaceNode.
			ifXTable = DeviceTableSnmpQueries.getIfIndexKeyed(deviceTableSnmpQueries.getIfXTable(target));
		} catch (SnmpException se) {
			handleSnmpExceptionLogging(systemName, target, se, "ifXTable");
			throw se;
		}
		if (isPrintTimes) {
			long endTimeTable = System.currentTimeMillis();
			LOGGER.info("finished snmp queries for ifXTable; " + (endTimeTable - startTimeTable));
			startTimeTable = endTimeTable;
		}

		// Not final, because the catch block may replace it. That is why a final copy is made
		// before the lambda.
		Map<Integer, IpAddrTableEntry> ipAddrTable;
		try {
			// Special case for Viptela device, get the Viptela equivalent of ipAddrTable.
			if (baseInfoFactory instanceof ViptelaInfoFactory) {
				// Viptela devices are identified by the class of the info factory, not by vendor
				// name, and their equivalent table is read instead of the standard IP address
				// table.
				ipAddrTable = DeviceTableSnmpQueries.getIfIndexKeyed(deviceTableSnmpQueries.getViptelaIpAddrTable(target));
			} else {
				ipAddrTable = DeviceTableSnmpQueries.getIfIndexKeyed(deviceTableSnmpQueries.getIpAddressTableEntries(target));
			}

		} catch (SnmpException se) {
			// The empty map stands in for the table when querying fails. Because it is a mutable
			// LinkedHashMap, mapInterfaceInfo can still add user-provided entries to it. Non-Cisco
			// devices carry on without device addresses.
			ipAddrTable = new LinkedHashMap<>();
			handleSnmpExceptionLogging(systemName, target, se, "ipAddrTable");

			// ipAddrTable is mandatory for Cisco devices
			if ("Cisco".equalsIgnoreCase(baseInfoFactory.getVendor().getVendorName())) {
				throw se;
			}
		}
		if (isPrintTimes) {
			long endTimeTable = System.currentTimeMillis();
			LOGGER.info("finished snmp queries for ipAddrTable; " + (endTimeTable - startTimeTable));
			startTimeTable = endTimeTable;
		}

		// get nbar map from device
		Map<String, String> nbarEnableMap;
		try {
			// An NBAR failure never aborts. The empty map just leaves NBAR disabled on every node.
			nbarEnableMap = deviceTableSnmpQueries.getNbarMap(target);
		} catch (SnmpException se) {
			nbarEnableMap = Collections.emptyMap();
			handleSnmpExceptionLogging(systemName, target, se, "cnpdStatusPdEnable");
		}
		if (isPrintTimes) {
			long endTimeTable = System.currentTimeMillis();
			LOGGER.info("finished snmp queries for nbarMap; " + (endTimeTable - startTimeTable));
			startTimeTable = endTimeTable;
		}

		List<VlanInterfaceInfo> vtpVlanTable;
		Map<Integer, VlanTrunkPortTableEntry> vlanTrunkPortTable;
		Map<Integer, VlanMembershipTableEntry> vlanPortMemberships;
		Map<Integer, PagpEtherChannelTableEntry> pagpEtherChannelTable;
		Map<Integer, Dot3AdAggPortTableEntry> dot3AdAggPortTable;
		Map<Integer, PagpProtocolConfigTableEntry> pagpProtocolConfigTable;
		Map<Integer, List<CdpCacheTableEntry>> cdpCacheTable;
		Map<Integer, VoiceVlanTableEntry> vmVoiceVlanTable;

		// Only Cisco devices, matched by vendor name ignoring case, are asked for the VLAN, trunk,
		// channel, CDP and voice VLAN tables. For any other vendor they are all empty collections,
		// so the configuration builder sees no such data and no queries are sent.
		if (!"Cisco".equalsIgnoreCase(baseInfoFactory.getVendor().getVendorName())) {
			vtpVlanTable = Collections.emptyList();
			vlanTrunkPortTable = Collections.emptyMap();
			vlanPortMemberships = Collections.emptyMap();
			pagpEtherChannelTable = Collections.emptyMap();
			dot3AdAggPortTable = Collections.emptyMap();
			pagpProtocolConfigTable = Collections.emptyMap();
			cdpCacheTable = Collections.emptyMap();
			vmVoiceVlanTable = Collections.emptyMap();
		} else {
			// From here on, each Cisco table is optional. A failure is logged and replaced by an
			// empty collection, and the remaining tables are still queried.
			try {
				vtpVlanTable = deviceTableSnmpQueries.getVtpVlanTable(target);
			} catch (SnmpException se) {
				vtpVlanTable = Collections.emptyList();
				handleSnmpExceptionLogging(systemName, target, se, "stpVlanTable");
			}
			if (isPrintTimes) {
				long endTimeTable = System.currentTimeMillis();
				LOGGER.info("finished snmp queries for vlanTable; " + (endTimeTable - startTimeTable));
				startTimeTable = endTimeTable;
			}

			try {
				vlanTrunkPortTable = DeviceTableSnmpQueries.getIfIndexKeyed(deviceTableSnmpQueries.getVlanTrunkPortTable(target));
			} catch (SnmpException se) {
				vlanTrunkPortTable = Collections.emptyMap();
				handleSnmpExceptionLogging(systemName, target, se, "vtpVlanTrunkPortTable");
			}
			if (isPrintTimes) {
				long endTimeTable = System.currentTimeMillis();
				LOGGER.info("finished snmp queries for vlanTrunkPort; " + (endTimeTable - startTimeTable));
				startTimeTable = endTimeTable;
			}

			try {
				vlanPortMemberships = DeviceTableSnmpQueries.getIfIndexKeyed(deviceTableSnmpQueries.getVlanPortMembershipTable(target));
			} catch (SnmpException se) {
				vlanPortMemberships = Collections.emptyMap();
				handleSnmpExceptionLogging(systemName, target, se, "vmMembershipTable");
			}
			if (isPrintTimes) {
				long endTimeTable = System.currentTimeMillis();
				LOGGER.info("finished snmp queries for vlanPortMembership; " + (endTimeTable - startTimeTable));
				startTimeTable = endTimeTable;
			}

			try {
				pagpEtherChannelTable = DeviceTableSnmpQueries.getIfIndexKeyed(deviceTableSnmpQueries.getPagpEtherChannelTable(target));
			} catch (SnmpException se) {
				pagpEtherChannelTable = Collections.emptyMap();
				handleSnmpExceptionLogging(systemName, target, se, "pagpEtherChannelTable");
			}
			if (isPrintTimes) {
				long endTimeTable = System.currentTimeMillis();
				LOGGER.info("finished snmp queries for pagpEtherChannelTable; " + (endTimeTable - startTimeTable));
				startTimeTable = endTimeTable;
			}

			try {
				dot3AdAggPortTable = DeviceTableSnmpQueries.getIfIndexKeyed(deviceTableSnmpQueries.getDot3AdAggPortTable(target));
			} catch (SnmpException se) {
				dot3AdAggPortTable = Collections.emptyMap();
				handleSnmpExceptionLogging(systemName, target, se, "dot3adAggPortTable");
			}
			if (isPrintTimes) {
				long endTimeTable = System.currentTimeMillis();
				LOGGER.info("finished snmp queries for dot3AdAggPortTable; " + (endTimeTable - startTimeTable));
				startTimeTable = endTimeTable;
			}

			try {
				pagpProtocolConfigTable = DeviceTableSnmpQueries.getIfIndexKeyed(deviceTableSnmpQueries.getPagpProtocolConfigTable(target));
			} catch (SnmpException se) {
				pagpProtocolConfigTable = Collections.emptyMap();
				handleSnmpExceptionLogging(systemName, target, se, "pagpProtocolConfigTable");
			}
			if (isPrintTimes) {
				long endTimeTable = System.currentTimeMillis();
				LOGGER.info("finished snmp queries for pagpProtocolConfigTable; " + (endTimeTable - startTimeTable));
				startTimeTable = endTimeTable;
			}

			try {
				// CDP can report several neighbours on one port, so this table is grouped into a
				// list per ifIndex instead of a single entry.
				cdpCacheTable = DeviceTableSnmpQueries.getIfIndexKeyedToMultiple(deviceTableSnmpQueries.getCdpCacheTable(target));
			} catch (SnmpException se) {
				cdpCacheTable = Collections.emptyMap();
				handleSnmpExceptionLogging(systemName, target, se, "cdpCacheTable");
			}
			if (isPrintTimes) {
				long endTimeTable = System.currentTimeMillis();
				LOGGER.info("finished snmp queries for cdpCacheTable; " + (endTimeTable - startTimeTable));
				startTimeTable = endTimeTable;
			}

			try {
				vmVoiceVlanTable = DeviceTableSnmpQueries.getIfIndexKeyed(deviceTableSnmpQueries.getVmVoiceVlanTable(target));
			} catch (SnmpException se) {
				vmVoiceVlanTable = Collections.emptyMap();
				handleSnmpExceptionLogging(systemName, target, se, "vmVoiceVlanTable");
			}

			if (isPrintTimes) {
				long endTimeTable = System.currentTimeMillis();
				LOGGER.info("finished snmp queries for vmVoiceVlanTable; " + (endTimeTable - startTimeTable));
			}
		}

		// Declared once and not reassigned, so the lambda below can capture it. The debug message
		// is built only if debug logging is enabled.
		long endTime = System.currentTimeMillis();
		if (isPrintTimes) {
			LOGGER.info("finished snmp queries for InterfaceConfiguration; " + (endTime - startTime));
		}
		LOGGER.debug(() -> "finished snmp queries for InterfaceConfiguration: " + systemName + ": " + (endTime - startTime));

		// Adds the interfaces provided by the user to ipAddrTable
		mapInterfaceInfo(manualIfNodeDtoMap, ipAddrTable, systemName);

		// The dump is queued, not awaited: this method goes on and returns the configuration while
		// the file write may still be pending. The same map instances are handed to both the
		// writer and the configuration builder.
		if (saveToFileDeviceSerial != null) {
			// Make references to the MIB data final so they can be used in the lambda
			final Map<Integer, IpAddrTableEntry> finalIpAddrTable = ipAddrTable;
			final Map<String, String> finalNbarEnableMap = nbarEnableMap;
			final List<VlanInterfaceInfo> finalVtpVlanTable = vtpVlanTable;
			final Map<Integer, VlanTrunkPortTableEntry> finalVlanTrunkPortTable = vlanTrunkPortTable;
			final Map<Integer, VlanMembershipTableEntry> finalVlanPortMemberships = vlanPortMemberships;
			final Map<Integer, List<CdpCacheTableEntry>> finalCdpCacheTable = cdpCacheTable;
			final Map<Integer, PagpEtherChannelTableEntry> finalPagpEtherChannelTable = pagpEtherChannelTable;
			final Map<Integer, PagpProtocolConfigTableEntry> finalPagpProtocolConfigTable = pagpProtocolConfigTable;
			final Map<Integer, Dot3AdAggPortTableEntry> finalDot3AdAggPortTable = dot3AdAggPortTable;
			final Map<Integer, VoiceVlanTableEntry> finalVmVoiceVlanTable = vmVoiceVlanTable;
			// write the files asynchronously on the serial executor
			saveMibDataToFileExecutor
					.execute(() ->
							InterfaceConfigurationTestConfigurations.writeMibDataToZippedCsvFiles(saveToFileDeviceSerial, deviceSerialFileName, ifTable, ifXTable,
									finalIpAddrTable, finalVtpVlanTable, finalVlanTrunkPortTable, finalVlanPortMemberships, finalCdpCacheTable, finalPagpEtherChannelTable,
									finalPagpProtocolConfigTable, finalDot3AdAggPortTable, finalVmVoiceVlanTable, finalNbarEnableMap));
		}

		// Save the data into an object
		InterfaceConfigurationMibData mibData = new InterfaceConfigurationMibData(ifTable, vtpVlanTable, vlanTrunkPortTable, vlanPortMemberships, vmVoiceVlanTable, cdpCacheTable, pagpEtherChannelTable,
				pagpProtocolConfigTable, dot3AdAggPortTable);
		// Get the InterfaceConfiguration from the object
		return getServerInterfaceConfiguration(target.getDestinationAddress(), product, mibData, ifXTable, ipAddrTable, nbarEnableMap, baseInfoFactory, useCdpWithLacp);
	}

	/**
	 * Adds user-supplied IPv4 addresses to ipAddrTable in place, keyed by the ifIndex inside each
	 * value. The map's String keys are ignored.
	 */
	private void mapInterfaceInfo(Map<String, IfNodeForVirtualDeviceDto> manualIfNodeDtoMap, Map<Integer, IpAddrTableEntry> ipAddrTable, String systemName) {
		// Nothing to add when no interfaces were provided by the user
		if (manualIfNodeDtoMap == null) return;

		for (Map.Entry<String, IfNodeForVirtualDeviceDto> entry : manualIfNodeDtoMap.entrySet()) {
			IfNodeForVirtualDeviceDto value = entry.getValue();
			// This ifIndex becomes the ipAddrTable key, so it must match an ifTable row. Otherwise
			// createAllInterfaceNodeMap never looks up the entry.
			Integer ifIndex = value.getIfIndex();
			String ipAddressStr = value.getIpAddress();
			String subnetMaskStr = value.getSubnetMask();

			// Only create an IpAddrTableEntry if the IP address and subnet mask aren't empty.
			if (!ipAddressStr.isEmpty() && !subnetMaskStr.isEmpty()) {
				try {
					// put replaces any entry the device reported for this ifIndex. A string that
					// Ipv4Address rejects is caught below, so one bad manual entry is logged and
					// skipped while the loop carries on with the rest.
					ipAddrTable.put(ifIndex, new IpAddrTableEntry(ifIndex, new Ipv4Address(ipAddressStr), new Ipv4Address(subnetMaskStr)));
				} catch (Exception ex) {
					LOGGER.error("Error in creating new IpAddrTable Entry in " + systemName, ex);
				}
			}
		}
	}

	/**
	 * Turns one ifTable row, plus its optional IP and ifXTable rows, into an InterfaceNode. The
	 * steps set the address, name, type, speed, status and NBAR flag. Either optional row may be
	 * null, and the node then keeps its defaults for the fields that row would have set.
	 */
	public static InterfaceNode getInterfaceNode(BaseInfoFactory baseInfoFactory, VendorProduct product, IfTableEntry ifTableEntry, IpAddrTableEntry ipAddressTableEntry, IfXTableEntry ifXTableEntry,
			Map<String, String> nbarEnableMap) {
		int ifType = ifTableEntry.getType();
		int ifIndex = ifTableEntry.getIfIndex();
		IpAddress ipAddress = null;
		IpAddress subnetMask = null;

		if (ipAddressTableEntry != null) {
			ipAddress = ipAddressTableEntry.getIpAddress();
			subnetMask = ipAddressTableEntry.getNetMask();
		}

		InterfaceNode interfaceNode = new InterfaceNode();
		interfaceNode.setIfIndex(ifIndex);

		// Only IPv4-compatible values are stored, because the node setters take Ipv4Address. An
		// IPv6 mask or address leaves the field unset.
		if (subnetMask != null && subnetMask.isIpv4Compatible()) {
			interfaceNode.setSubnetMask(((Ipv4Address) subnetMask));
		}

		if (ipAddress != null && ipAddress.isIpv4Compatible()) {
			interfaceNode.setIpAddress(((Ipv4Address) ipAddress));
		}

		String interfaceName = null;
		// Finding the interface name from ifXTable. Later will check with interface type to return formatted name.
		if (ifXTableEntry != null) {
			// ifName becomes the abbreviated name unchanged and is the first choice for the full
			// name. The full name may still be replaced below and is always passed through
			// formatInterfaceName.
			interfaceName = ifXTableEntry.getName();
			interfaceNode.setAbbreviatedName(ifXTableEntry.getName());

			if (ifXTableEntry.getAlias() != null) {
				interfaceNode.setDescription(ifXTableEntry.getAlias());
			}

			// Physical is set only when an ifXTable row exists. Without one, the node keeps its
			// default.
			interfaceNode.setPhysical(ifXTableEntry.isConnectorPresent());
		}

		final String vendorName = baseInfoFactory.getVendor().getVendorName();
		// Fall back to the description in ifTable object for interface name if name is null or is a Cisco device or a Viptela device.
		if (interfaceName == null || "Cisco".equalsIgnoreCase(vendorName) || "Viptela".equalsIgnoreCase(vendorName)) {
			interfaceName = ifTableEntry.getDescription();
			// if interface description is null, simply use its ifIndex as its interface name.
			if (interfaceName == null) {
				interfaceName = String.valueOf(ifIndex);
			}
		}

		// Get InterfaceType from ifType. If it is not found, default to unknown
		try {
			// An ifType with no matching InterfaceType makes getEnumForIndex throw
			// IllegalArgumentException, which is mapped to UNKNOWN, so the type is never left
			// unset.
			interfaceNode.setInterfaceType(InterfaceType.getEnumForIndex(ifType));
		} catch (IllegalArgumentException iae) {
			interfaceNode.setInterfaceType(InterfaceType.UNKNOWN);
		}

		// Format the interface name according to the interface type
		interfaceName = baseInfoFactory.formatInterfaceName(product, interfaceNode.getInterfaceType(), interfaceName);
		interfaceNode.setName(interfaceName);

		// Set speed
		long speed = ifTableEntry.getSpeed();

		// ifSpeed equal to the Gauge32 maximum is read as a saturated value. For example,
		// ifHighSpeed 10000 gives 10000 * 1_000_000 = 10_000_000_000 bit/s. The long literal keeps
		// the product from overflowing int.
		if (speed == GAUGE32_MAX_VALUE) {
			if ((ifXTableEntry != null) && (ifXTableEntry.getIfHighSpeed() != null)) {
				// ifHighSpeed is in Mbit/s; convert it to bit/s.
				speed = ifXTableEntry.getIfHighSpeed() * 1_000_000L;
			} else {
				// When no high speed value is available, the node keeps the saturated 4294967295
				// as its speed after this message.
				LOGGER.info("Detected a high speed interface, but could not resolve actual high speed value: "
						+ interfaceName + " with ip " + ipAddress);
			}
		}

		interfaceNode.setSpeed(speed);

		interfaceNode.setOutput(ifTableEntry.getOutputOctet());
		interfaceNode.setAdministrative(ifTableEntry.isAdminStatus());
		interfaceNode.setOperational(ifTableEntry.isOperStatus());

		// Either flag being false marks the node DOWN. When both are true the status is not set
		// here, so the node keeps whatever default InterfaceNode has.
		if (!interfaceNode.isAdministrative() || !interfaceNode.isOperational()) {
			interfaceNode.setStatus(QosNodeStatus.DOWN);
		}

		// Set NBAR instance
		String nbarEnabledStatus = nbarEnableMap.get(String.valueOf(ifIndex));

		if ("1".equals(nbarEnabledStatus)) {
			interfaceNode.setNbarEnabled(true);
		}

		return interfaceNode;
	}

	/**
	 * Runs only when the root logger level is exactly TRACE. The trace messages are lambdas, so
	 * their text is built only if the trace call will log it. The output has three sections: layer
	 * 3 interfaces with their members and VLANs, layer 2 interfaces with their layer 3
	 * associations and VLANs, and every VLAN with its members and associations.
	 */
	private static void log(final String systemName, InterfaceConfiguration interfaceConfiguration) {
		if (LogManager.getRootLogger().getLevel() == Level.TRACE) {
			LOGGER.trace(()->systemName + "-------------------------------------------------------");

			LOGGER.trace("interfaces------------------------------");

			for (Map.Entry<Integer, InterfaceInfoV3> entry : interfaceConfiguration.getLayer3InterfaceMap().entrySet()) {
				int l3IfIndex = entry.getKey();
				InterfaceInfoConnection l3Connection = null;
				InterfaceInfoV3 layer3 = entry.getValue();

				if (l3Connection != null && l3Connection.getConnectedDeviceName() != null) {
					// continue here also skips this interface's member and VLAN lines, so a
					// Loopback interface contributes nothing to the dump.
					if (layer3.getInterfaceName().startsWith("Loopback")) continue;
					LOGGER.trace(()->"3- " + layer3.getInterfaceName() + ", " + l3IfIndex + ", " + layer3.getIpAddressString() + ", "
							+ (interfaceConfiguration.isTrunking(Integer.valueOf(layer3.getIfIndex())) ? "trunking" : "") + " -> " + l3Connection.getConnectedDeviceName() + ", "
							+ l3Connection.getConnectedIfName() + ", " + l3Connection.getConnectedGroupIndex() + ", " + l3Connection.getConnectedIfIndex());
				} else {
					if (layer3.getInterfaceName().startsWith("Loopback")) continue;
					LOGGER.trace(()->"3- " + layer3.getInterfaceName() + ", " + layer3.getIfIndex() + ", " + layer3.getIpAddressString() + ", "
							+ (interfaceConfiguration.isTrunking(Integer.valueOf(layer3.getIfIndex())) ? "trunking" : ""));
				}

				Set<InterfaceInfoV3> members = interfaceConfiguration.getMembershipForL3IfIndex(layer3.getIfIndex());
				if (members.size() > 0) {
					LOGGER.trace(()->"\tmembers: " + members.size());
					for (InterfaceInfoV3 layer2 : members) {
						int l2IfIndex = layer2.getIfIndex();
						InterfaceInfoConnection l2Connection = null;

						if (l2Connection != null && l2Connection.getConnectedDeviceName() != null) {
							if (layer2.getInterfaceName().startsWith("Loopback")) continue;
							LOGGER.trace(()->"\t\t" + layer2.getInterfaceName() + ", " + l2IfIndex
									+ (interfaceConfiguration.isTrunking(Integer.valueOf(layer2.getIfIndex())) ? ", trunking" : ", not trunking") + " -> "
									+ l2Connection.getConnectedDeviceName() + ", " + l2Connection.getConnectedIfName() + ", " + l2Connection.getConnectedGroupIndex() + ", "
									+ l2Connection.getConnectedIfIndex());
						} else {
							if (layer2.getInterfaceName().startsWith("Loopback")) continue;
							LOGGER.trace(()->"\t\t" + layer2.getInterfaceName() + ", " + layer2.getIfIndex());
						}
					}
				}

				List<Vlan> vlans = interfaceConfiguration.getVlanFromIfIndex(layer3.getIfIndex());
				if (vlans.size() > 0) {
					LOGGER.trace(()->"\tvlans: " + vlans.size());
					for (Vlan vlan : vlans) {
						LOGGER.trace(()->"\t\t" + vlan.getName() + ", " + vlan.getVlanIndex() + ", " + vlan.getIfIndex());
					}
				}
			}

			for (Map.Entry<Integer, InterfaceInfoV3> entry : interfaceConfiguration.getLayer2InterfaceMap().entrySet()) {
				InterfaceInfoV3 layer2 = entry.getValue();

				// The header line and layer 3 associations are printed only for trunking layer 2
				// interfaces. The VLAN lines below are printed for every layer 2 interface, so a
				// non-trunking one shows VLANs without a header line.
				if (interfaceConfiguration.isTrunking(layer2.getIfIndex())) {
					int l2IfIndex = layer2.getIfIndex();
					InterfaceInfoConnection l2Connection = null;

					if (l2Connection != null && l2Connection.getConnectedDeviceName() != null) {
						if (layer2.getInterfaceName().startsWith("Loopback")) continue;
						LOGGER.trace(()->"2- " + layer2.getInterfaceName() + ", " + l2IfIndex
								+ (interfaceConfiguration.isTrunking(Integer.valueOf(layer2.getIfIndex())) ? ", trunking" : "") + " -> " + l2Connection.getConnectedDeviceName() + ", "
								+ l2Connection.getConnectedIfName() + ", " + l2Connection.getConnectedGroupIndex() + ", " + l2Connection.getConnectedIfIndex());
					} else {
						if (layer2.getInterfaceName().startsWith("Loopback")) continue;
						LOGGER.trace(()->"2- " + layer2.getInterfaceName() + ", " + layer2.getIfIndex()
								+ (interfaceConfiguration.isTrunking(Integer.valueOf(layer2.getIfIndex())) ? ", trunking" : ""));
					}

					Set<InterfaceInfoV3> associations = interfaceConfiguration.getL3AssociationForL2IfIndex(layer2.getIfIndex());
					if (associations.size() > 0) {
						LOGGER.trace(()->"\tassociations: " + associations.size());
						for (InterfaceInfoV3 layer3 : associations) {
							if (layer3.getInterfaceName().startsWith("Loopback")) continue;
							LOGGER.trace(()->"\t\t" + layer3.getInterfaceName() + ", " + layer3.getIfIndex());
						}
					}
				}

				List<Vlan> vlans = interfaceConfiguration.getVlanFromIfIndex(layer2.getIfIndex());
				if (vlans.size() > 0) {
					LOGGER.trace(()->"\tvlans: " + vlans.size());
					for (Vlan vlan : vlans) {
						LOGGER.trace(()->"\t\t" + vlan.getName() + ", " + vlan.getVlanIndex() + ", " + vlan.getIfIndex());
					}
				}
			}

			LOGGER.trace("vlans------------------------------");
			// log the vlans
			for (Vlan vlan : interfaceConfiguration.getVlanAll()) {
				LOGGER.trace(()->vlan.getName() + ", " + vlan.getVlanIndex() + ", " + vlan.getIfIndex());

				if (vlan.getMembership().size() > 0) {
					LOGGER.trace(()->"\tmembers: " + vlan.getMembership().size());
					for (InterfaceInfoV3 layer2 : vlan.getMembership()) {
						int l2IfIndex = layer2.getIfIndex();
						InterfaceInfoConnection l2Connection = null;

						if (l2Connection != null && l2Connection.getConnectedDeviceName() != null) {
							if (layer2.getInterfaceName().startsWith("Loopback")) continue;
							LOGGER.trace(()->"\t\t" + layer2.getInterfaceName() + ", " + l2IfIndex + " -> " + l2Connection.getConnectedDeviceName() + ", "
									+ l2Connection.getConnectedIfName() + ", " + l2Connection.getConnectedGroupIndex() + ", " + l2Connection.getConnectedIfIndex());
						} else {
							if (layer2.getInterfaceName().startsWith("Loopback")) continue;
							LOGGER.trace(()->"\t\t" + layer2.getInterfaceName() + ", " + layer2.getIfIndex());
						}
					}
				}

				// isAssociated decides whether the associations block is printed, unlike the
				// membership block above, which checks the list size.
				if (vlan.isAssociated()) {
					LOGGER.trace(()->"\tassociations: " + vlan.getAssociations().size());
					for (InterfaceInfoV3 interfaceInfo : vlan.getAssociations()) {
						if (interfaceInfo.getInterfaceName().startsWith("Loopback")) continue;
						LOGGER.trace(()->"\t\t" + interfaceInfo.getInterfaceName() + ", " + interfaceInfo.getIfIndex());
					}
				}
			}
		}

	}

	/**
	 * Writes the same three-section layout as log, but at INFO level and only when the caller
	 * passes true. Each message string is concatenated before the logger is called.
	 */
	private static void printSystemOut(boolean isPrint, String systemName, InterfaceConfiguration interfaceConfiguration) {
		if (isPrint) {
			LOGGER.info(systemName + "-------------------------------------------------------");

			LOGGER.info("interfaces------------------------------");

			for (Map.Entry<Integer, InterfaceInfoV3> entry : interfaceConfiguration.getLayer3InterfaceMap().entrySet()) {
				int l3IfIndex = entry.getKey();
				InterfaceInfoConnection l3Connection = null;
				InterfaceInfoV3 layer3 = entry.getValue();

				if (l3Connection != null && l3Connection.getConnectedDeviceName() != null) {
					if (layer3.getInterfaceName().startsWith("Loopback")) continue;
					LOGGER.info("3- " + layer3.getInterfaceName() + ", " + l3IfIndex + ", " + layer3.getIpAddressString() + ", "
							+ (interfaceConfiguration.isTrunking(Integer.valueOf(layer3.getIfIndex())) ? "trunking" : "") + " -> " + l3Connection.getConnectedDeviceName() + ", "
							+ l3Connection.getConnectedIfName() + ", " + l3Connection.getConnectedGroupIndex() + ", " + l3Connection.getConnectedIfIndex());
				} else {
					if (layer3.getInterfaceName().startsWith("Loopback")) continue;
					LOGGER.info("3- " + layer3.getInterfaceName() + ", " + layer3.getIfIndex() + ", " + layer3.getIpAddressString() + ", "
							+ (interfaceConfiguration.isTrunking(Integer.valueOf(layer3.getIfIndex())) ? "trunking" : ""));
				}

				Set<InterfaceInfoV3> members = interfaceConfiguration.getMembershipForL3IfIndex(layer3.getIfIndex());
				if (members.size() > 0) {
					LOGGER.info("\tmembers: " + members.size());
					for (InterfaceInfoV3 layer2 : members) {
						int l2IfIndex = layer2.getIfIndex();
						InterfaceInfoConnection l2Connection = null;

						if (l2Connection != null && l2Connection.getConnectedDeviceName() != null) {
							if (layer2.getInterfaceName().startsWith("Loopback")) continue;
							LOGGER.info("\t\t" + layer2.getInterfaceName() + ", " + l2IfIndex
									+ (interfaceConfiguration.isTrunking(Integer.valueOf(layer2.getIfIndex())) ? ", trunking" : ", not trunking") + " -> "
									+ l2Connection.getConnectedDeviceName() + ", " + l2Connection.getConnectedIfName() + ", " + l2Connection.getConnectedGroupIndex() + ", "
									+ l2Connection.getConnectedIfIndex());
						} else {
							if (layer2.getInterfaceName().startsWith("Loopback")) continue;
							LOGGER.info("\t\t" + layer2.getInterfaceName() + ", " + layer2.getIfIndex());
						}
					}
				}

				List<Vlan> vlans = interfaceConfiguration.getVlanFromIfIndex(layer3.getIfIndex());
				if (vlans.size() > 0) {
					LOGGER.info("\tvlans: " + vlans.size());
					for (Vlan vlan : vlans) {
						LOGGER.info("\t\t" + vlan.getName() + ", " + vlan.getVlanIndex() + ", " + vlan.getIfIndex());
					}
				}
			}

			for (Map.Entry<Integer, InterfaceInfoV3> entry : interfaceConfiguration.getLayer2InterfaceMap().entrySet()) {
				InterfaceInfoV3 layer2 = entry.getValue();

				if (interfaceConfiguration.isTrunking(layer2.getIfIndex())) {
					int l2IfIndex = layer2.getIfIndex();
					InterfaceInfoConnection l2Connection = null;

					if (l2Connection != null && l2Connection.getConnectedDeviceName() != null) {
						if (layer2.getInterfaceName().startsWith("Loopback")) continue;
						LOGGER.info("2- " + layer2.getInterfaceName() + ", " + l2IfIndex
								+ (interfaceConfiguration.isTrunking(Integer.valueOf(layer2.getIfIndex())) ? ", trunking" : "") + " -> " + l2Connection.getConnectedDeviceName() + ", "
								+ l2Connection.getConnectedIfName() + ", " + l2Connection.getConnectedGroupIndex() + ", " + l2Connection.getConnectedIfIndex());
					} else {
						if (layer2.getInterfaceName().startsWith("Loopback")) continue;
						LOGGER.info("2- " + layer2.getInterfaceName() + ", " + l2IfIndex
								+ (interfaceConfiguration.isTrunking(Integer.valueOf(layer2.getIfIndex())) ? ", trunking" : ""));
					}

					Set<InterfaceInfoV3> associations = interfaceConfiguration.getL3AssociationForL2IfIndex(layer2.getIfIndex());
					if (associations.size() > 0) {
						LOGGER.info("\tassociations: " + associations.size());
						for (InterfaceInfoV3 layer3 : associations) {
							if (layer3.getInterfaceName().startsWith("Loopback")) continue;
							LOGGER.info("\t\t" + layer3.getInterfaceName() + ", " + layer3.getIfIndex());
						}
					}
				}

				List<Vlan> vlans = interfaceConfiguration.getVlanFromIfIndex(layer2.getIfIndex());
				if (vlans.size() > 0) {
					LOGGER.info("\tvlans: " + vlans.size());
					for (Vlan vlan : vlans) {
						LOGGER.info("\t\t" + vlan.getName() + ", " + vlan.getVlanIndex() + ", " + vlan.getIfIndex());
					}
				}
			}

			LOGGER.info("vlans------------------------------");
			// log the vlans
			for (Vlan vlan : interfaceConfiguration.getVlanAll()) {
				LOGGER.info(vlan.getName() + ", " + vlan.getVlanIndex() + ", " + vlan.getIfIndex());

				if (vlan.getMembership().size() > 0) {
					LOGGER.info("\tmembers: " + vlan.getMembership().size());
					for (InterfaceInfoV3 layer2 : vlan.getMembership()) {
						int l2IfIndex = layer2.getIfIndex();
						InterfaceInfoConnection l2Connection = null;

						if (l2Connection != null && l2Connection.getConnectedDeviceName() != null) {
							if (layer2.getInterfaceName().startsWith("Loopback")) continue;
							LOGGER.info("\t\t" + layer2.getInterfaceName() + ", " + l2IfIndex + " -> " + l2Connection.getConnectedDeviceName() + ", "
									+ l2Connection.getConnectedIfName() + ", " + l2Connection.getConnectedGroupIndex() + ", " + l2Connection.getConnectedIfIndex());
						} else {
							if (layer2.getInterfaceName().startsWith("Loopback")) continue;
							LOGGER.info("\t\t" + layer2.getInterfaceName() + ", " + layer2.getIfIndex());
						}
					}
				}

				if (vlan.isAssociated()) {
					LOGGER.info("\tassociations: " + vlan.getAssociations().size());
					for (InterfaceInfoV3 interfaceInfo : vlan.getAssociations()) {
						if (interfaceInfo.getInterfaceName().startsWith("Loopback")) continue;
						LOGGER.info("\t\t" + interfaceInfo.getInterfaceName() + ", " + interfaceInfo.getIfIndex());
					}
				}
			}
		}

	}

	/**
	 * Chooses the log level for a failed table query, and the message names the table through
	 * description. Timeouts and the listed error code go to WARN with only the exception message.
	 * Every other failure goes to ERROR with the full exception and the device address formatted
	 * with IPv6 zero compression.
	 */
	private void handleSnmpExceptionLogging(String systemName, SnmpTarget target, SnmpException se, String description) {
		// timeouts and error code 16 are only logged as warnings
		if ((se instanceof SnmpTimeoutException) || se.getErrorCode() == 16) {
			// The warning names only the system, not its address, and carries no stack trace.
			LOGGER.warn("Unable to retrieve " + description + " on " + systemName + ": " + se.getMessage());
		} else {
			IpAddress ipAddress = target.getDestinationAddress();
			// The IPv6 zero compression style is used for every destination address here, so IPv6
			// targets show in their short form.
			String ipAddressString = ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
			String deviceIdString = systemName + " (" + ipAddressString + ")";
			LOGGER.error("Unable to retrieve " + description + " on " + deviceIdString, se);
		}
	}
}
