/*
 * Represents one SNMP-addressed device in a hop-by-hop discovery walk and finds its neighbours.
 * getConnectedTargets reads the device's IP address table and its ipNetToMedia (ARP) table over
 * SNMP, joins them on interface index, and wraps each neighbour address in a new TargetedDevice.
 * Each new device shares the SnmpManager and the SNMP settings, and its model carries the subnet
 * of the local interface the neighbour was seen on. Each table is queried at most once, guarded by
 * an attempted flag, so repeated calls return cached results without new SNMP traffic, even after
 * a failure. The caller sets hop count, subnet and reachability, which are kept on the DeviceModel
 * or in a field.
 */
package com.melritix.lanet.server.core.discoverymanager;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.connectioninfo.ConnectionInfo;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpecUtils;
import com.melritix.lanet.commons.core.snmp.UnspecifiedSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TargetedDevice {
    private static final Logger LOGGER = LogManager.getLogger();

    private final SnmpManager snmpManager;

    private final Ipv4Address ipAddress;

    private final ConnectionInfo connectionInfo;

    private final DeviceModel deviceModel;

    /**
     * Changed only through setReachable; nothing in this class probes the device to set it.
     */
    private boolean reachable = false;

    /**
     * Both flags are set before the SNMP query runs, so a failed or empty read is never retried on
     * this object.
     */
    private boolean isIpAddrEntriesAttempted = false;
    private boolean isConnectedDevicesAttempted = false;

    private IpAddrEntry[] ipAddrEntries;
    private IpNetToMediaEntry[] connectedDeviceEntries;

    /**
     * The same list instance is returned on every call and filled only by the first full run, so
     * callers share it.
     */
    private List<TargetedDevice> childTargets = new ArrayList<TargetedDevice>();

    public TargetedDevice(SnmpManager snmpManager, SnmpConnectionInfo snmpConnectInfo) {
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(snmpConnectInfo);
        this.snmpManager = snmpManager;
        this.ipAddress = snmpConnectInfo.getAddress();
        this.reachable = false;
        this.connectionInfo = new ConnectionInfo(snmpConnectInfo);
        SnmpConnectionSettingsSpec snmpConnectionSettingsSpec = SnmpConnectionSettingsSpecUtils.convertConnectionSettingsToSpec(snmpConnectInfo.getSettings(), UnspecifiedSnmpConnectionSettingsSpec.getInstance());
        this.deviceModel = DeviceModel.buildModelToDiscover(ipAddress, snmpConnectionSettingsSpec, null, null);
    }

    public List<TargetedDevice> getConnectedTargets() {
        // Once the neighbour table has been attempted, the cached list is returned as is, even
        // when it is empty.
        if (isConnectedDevicesAttempted) return childTargets;
        Map<Integer, IpAddrEntry> ifMapping = new HashMap<Integer, IpAddrEntry>();
        // If the address table is empty, the method returns before the neighbour table is queried.
        // Later calls also stop here, because isIpAddrEntriesAttempted stays true.
        if (!isIpAddrEntriesAttempted) getIpAddrEntries();
        if (ipAddrEntries.length == 0) {
            return childTargets;
        }

        if (!isConnectedDevicesAttempted) getConnectedDevices();
        if (connectedDeviceEntries.length == 0) {
            return childTargets;
        }

        // Keys each local address by its interface index. When two addresses share an interface,
        // the later entry overwrites the earlier one.
        for (IpAddrEntry e : ipAddrEntries) {
            ifMapping.put(e.getIpAdEntIfIndex(), e);
        }

        for (IpNetToMediaEntry entry : connectedDeviceEntries) {
            int ifIndex = entry.getIpNetToMediaIfIndex();

            // Neighbour rows with interface index 0 or with no matching local interface are
            // skipped.
            if (ifIndex == 0) continue;

            if (!ifMapping.containsKey(ifIndex)) continue;

            IpAddrEntry ipEntry = ifMapping.get(ifIndex);
            String ipAdEntAddr = ipEntry.getIpAdEntAddr();
            String ipAdEntNetMask = ipEntry.getIpAdEntNetMask();

            // The subnet needs both the local address and the mask, so interfaces missing either
            // are skipped.
            if (ipAdEntAddr == null || "".equals(ipAdEntAddr)) continue;
            if (ipAdEntNetMask == null || "".equals(ipAdEntNetMask)) continue;

            try {
                Ipv4Address ip4NetworkAddr = Ipv4Address.parse(entry.getIpNetToMediaNetAddress());
                Ipv4Address ip4NetMask = Ipv4Address.parse(ipAdEntNetMask);

                Ipv4Subnet sn = Ipv4Subnet.forAddressAndMask(ip4NetworkAddr, ip4NetMask);
                Ipv4Subnet.getSafeNetworkAddress(ip4NetworkAddr, ip4NetMask);

                SnmpConnectionSettings snmpSettings = connectionInfo.getSnmpConnectionInfo().getSettings();
                // The neighbour is contacted with this device's SNMP settings, only readdressed to
                // the neighbour's IP.
                SnmpConnectionInfo newSnmpInfo = snmpSettings.getConnectionInfo(ip4NetworkAddr);

                TargetedDevice target = new TargetedDevice(snmpManager, newSnmpInfo);

                target.setIpSubnet(sn);
                childTargets.add(target);
            } catch (ParseException ex) {
                LOGGER.error("", ex);
            }
        }

        return childTargets;
    }

    /**
     * Reads three ipAddrTable columns with a 10-second timeout. The rows are assembled by
     * position, so the i-th value of each column forms entry i.
     */
    private IpAddrEntry[] getIpAddrEntries() {
        if (connectionInfo == null)
            throw new IllegalStateException("can't retrieve connected devices with null snmpConnectInfo ");

        if (!isIpAddrEntriesAttempted) {
            isIpAddrEntriesAttempted = true;
            SnmpTarget target = snmpManager.getSnmpTarget(connectionInfo.getSnmpConnectionInfo());
            target.setTimeoutSeconds(10);
            try {
                target.setOid(SnmpValues.ipAdEntAddr.getOid());
                List<SnmpVarBind> ipAdEntAddrTable = target.getColumn();
                target.setOid(SnmpValues.ipAdEntIfIndex.getOid());
                List<SnmpVarBind> ipAdEntIfIndexTable = target.getColumn();
                target.setOid(SnmpValues.ipAdEntNetMask.getOid());
                List<SnmpVarBind> ipAdEntNetMaskTable = target.getColumn();
               
                // An empty address column, or columns of unequal length, yields an empty array.
                // Because the attempted flag is already set, the query is not repeated.
                if (ipAdEntAddrTable.isEmpty()) {
                    ipAddrEntries = new IpAddrEntry[0];
                    return ipAddrEntries;
                }

                if (ipAdEntAddrTable.size() != ipAdEntIfIndexTable.size() || ipAdEntIfIndexTable.size() != ipAdEntNetMaskTable.size()) {
                    ipAddrEntries = new IpAddrEntry[0];
                    return ipAddrEntries;
                }

                // The ifIndex column creates the entries, and the address and mask loops fill them
                // at the same positions. For example, the third varbind of each column fills
                // ipAddrEntries[2].
                ipAddrEntries = new IpAddrEntry[ipAdEntAddrTable.size()];

                int ipAdEntIfIndexCount = 0;
                for (SnmpVarBind var : ipAdEntIfIndexTable) {
                    int oid = Integer.parseInt(var.getVariableString());

                    IpAddrEntry ipAddrEntry = new IpAddrEntry(oid);
                    ipAddrEntries[ipAdEntIfIndexCount] = ipAddrEntry;

                    ipAdEntIfIndexCount++;
                }

                int ipAdEntAddrCount = 0;
                for (SnmpVarBind var : ipAdEntAddrTable) {
                    String ipAdEntAddr = var.getVariableString();

                    IpAddrEntry ipAddrEntry = ipAddrEntries[ipAdEntAddrCount];
                    ipAddrEntry.setIpAdEntAddr(ipAdEntAddr);

                    ipAdEntAddrCount++;
                }

                int ipAdEntNetMaskCount = 0;
                for (SnmpVarBind var : ipAdEntNetMaskTable) {
                    String ipAdEntNetMask = var.getVariableString();

                    IpAddrEntry ipAddrEntry = ipAddrEntries[ipAdEntNetMaskCount];
                    ipAddrEntry.setIpAdEntNetMask(ipAdEntNetMask);

                    ipAdEntNetMaskCount++;
                }

                // Sanity check....if the above process worked then we should have valid IpAddresses.
                for (int j = 0; j < ipAddrEntries.length; j++) {
                    try {
                        Ipv4Address.parse(ipAddrEntries[j].getIpAdEntAddr());
                        Ipv4Address.parse(ipAddrEntries[j].getIpAdEntNetMask());
                    } catch (ParseException ex) {
                        LOGGER.error("", ex);
                    }
                }
                
            } catch (SnmpException se) {
                // An SNMP failure is logged at info level and treated as an empty table, so the
                // device simply has no neighbours.
                LOGGER.info(se.getMessage(), se);
                ipAddrEntries = new IpAddrEntry[0];
            }
        }
        return ipAddrEntries;
    }

    /**
     * Reads the ipNetToMedia ifIndex and net-address columns, pairing rows by position just as
     * getIpAddrEntries does.
     */
    private IpNetToMediaEntry[] getConnectedDevices() {
        if (connectionInfo == null)
            throw new IllegalStateException("can't retrieve connected devices with null snmpConnectInfo ");

        if (!isConnectedDevicesAttempted) {
            isConnectedDevicesAttempted = true;
            SnmpTarget target = snmpManager.getSnmpTarget(connectionInfo.getSnmpConnectionInfo());
            target.setTimeoutSeconds(10);
            try {
                target.setOid(SnmpValues.ipNetToMediaIfIndex.getOid());
                List<SnmpVarBind> ifIndexStatTable = target.getColumn();
                target.setOid(SnmpValues.ipNetToMediaNetAddress.getOid());
                List<SnmpVarBind> addressStatTable = target.getColumn();

                // Mismatched column lengths would misalign the pairs, so the whole table is
                // discarded and an empty array is stored instead.
                if (ifIndexStatTable.size() == addressStatTable.size()) {
                    connectedDeviceEntries = new IpNetToMediaEntry[ifIndexStatTable.size()];

                    int indexCount = 0;
                    for (SnmpVarBind varBind : ifIndexStatTable) {
                        String str = varBind.getVariableString();
                        int index = Integer.parseInt(str);

                        IpNetToMediaEntry entry = new IpNetToMediaEntry(index);
                        connectedDeviceEntries[indexCount] = entry;

                        indexCount++;
                    }

                    int addressCount = 0;
                    for (SnmpVarBind varBind : addressStatTable) {
                        String address = varBind.getVariableString();
                        connectedDeviceEntries[addressCount].setIpNetToMediaNetAddress(address);

                        addressCount++;
                    }
                } else {
                    connectedDeviceEntries = new IpNetToMediaEntry[0];
                }

            } catch (SnmpException se) {
                LOGGER.info(se.getMessage(), se);
                connectedDeviceEntries = new IpNetToMediaEntry[0];
            }
        }
        return connectedDeviceEntries;
    }

    public void setDiscoveryHop(int discoveryHop) {
        // The device properties are replaced rather than mutated: withHopFromSeed returns the copy
        // that is stored back. setIpSubnet follows the same pattern.
        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withHopFromSeed(discoveryHop));
    }

    public Ipv4Address getIpAddress() {
        return this.ipAddress;
    }

    public boolean isReachable() {
        return reachable;
    }

    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    public void setIpSubnet(Ipv4Subnet ipSubnet) {
        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withSubnet(ipSubnet));
    }

    public DeviceModel getModel() {
        return deviceModel;
    }
}
