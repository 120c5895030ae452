/*
 * Builds lookup maps from discovered link data, in which each device serial maps its ifIndexes to
 * the connection reported for that interface. One overload keys the result by serial and ifIndex
 * and stores each link under both its ends. The other names each local end through the historical
 * device info service, keeps a link only when both ends are selected in the device settings, keys
 * it by the local end, then adds the far ends. Both skip links whose far end is unknown or on the
 * same device.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for generating pairs of interfaces connected to each other.
 */
public class InterDeviceConnectionUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    private InterDeviceConnectionUtils() {
    }

    /**
     * Returns an immutable empty map for null or empty input, otherwise a mutable LinkedHashMap
     * whose key order follows the first time each interface end was met.
     */
    public static Map<InterfaceIndexId, InterDeviceInterfaceIndexIdConnection> createAllInterfaceIdConnectionMap(
            Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> deviceIfConnectionsMap) {

        if ((deviceIfConnectionsMap == null) || deviceIfConnectionsMap.isEmpty()) {
            return Collections.emptyMap();
        }

        // NB: the same InterDeviceInterfaceIndexIdConnection object is put in the map with two different keys
        final Map<InterfaceIndexId, InterDeviceInterfaceIndexIdConnection> interfaceIndexIdConnectionMap = new LinkedHashMap<>();
        for (Map.Entry<DeviceSerial, Map<Integer, InterfaceInfoConnection>> deviceEntry : deviceIfConnectionsMap.entrySet()) {
            final DeviceSerial deviceSerial = deviceEntry.getKey();
            final Map<Integer, InterfaceInfoConnection> ifConnectionsMap = deviceEntry.getValue();
            for (Map.Entry<Integer, InterfaceInfoConnection> ifEntry : ifConnectionsMap.entrySet()) {
                final int ifIndex = ifEntry.getKey();
                final InterfaceIndexId interfaceIndexId1 = new InterfaceIndexId(deviceSerial, ifIndex);
                final InterfaceInfoConnection connection = ifEntry.getValue();
                final DeviceSerial connectedToDeviceSerial = connection.getConnectedDeviceSerial();
                final Integer connectedToIfIndex = connection.getConnectedIfIndex();

                // Determine if both end points are discovered (note: a connection within a single device is not relevant and should be ignored, hence the device serial check below)
                if ((connectedToDeviceSerial != null) && (connectedToIfIndex != null) && !interfaceIndexId1.getDeviceSerial().equals(connectedToDeviceSerial)) {
                    final InterfaceIndexId interfaceIndexId2 = new InterfaceIndexId(connectedToDeviceSerial, connectedToIfIndex);
                    final InterDeviceInterfaceIndexIdConnection interDeviceIfPair = new InterDeviceInterfaceIndexIdConnection(interfaceIndexId1, interfaceIndexId2);
                    // If a link is reported from both sides, e.g. X/1 to Y/2 and later Y/2 to X/1,
                    // the later report replaces both values with a pair ordered Y/2, X/1; the keys
                    // keep their first positions.
                    interfaceIndexIdConnectionMap.put(interfaceIndexId1, interDeviceIfPair);
                    interfaceIndexIdConnectionMap.put(interfaceIndexId2, interDeviceIfPair);
                }
            }
        }

        return interfaceIndexIdConnectionMap;
    }

    /**
     * An interface counts as selected only when its device has settings and its name is among the
     * selected names; a device without settings selects nothing.
     */
    private static boolean isSelectedInterface(InterfaceId interfaceId, SdfConfigManager configManager) {
        final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
        final DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
        if (deviceSettings != null) {
            final String interfaceName = interfaceId.getInterfaceName();
            return deviceSettings.getSelectedInterfaceNames().contains(interfaceName);
        }
        return false;
    }

    /**
     * The two services are required even when the connection map is empty, since they are checked
     * before the empty-input shortcut.
     */
    public static Map<InterfaceId, InterDeviceInterfaceIdConnection> createAllInterfaceIdConnectionMap(
            Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> deviceIfConnectionsMap,
            HistoricalDeviceInfoService historicalDeviceInfoService,
            SdfConfigManager configManager) {

        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(configManager);

        if ((deviceIfConnectionsMap == null) || deviceIfConnectionsMap.isEmpty()) {
            return Collections.emptyMap();
        }

        // NB: ifId1 should have a unique InterDeviceInterfaceIdConnection, while ifId2 may not -> the same InterDeviceInterfaceIdConnection object can be put in the map with two different keys
        final Map<InterfaceId, InterDeviceInterfaceIdConnection> ifIdConnectionPairs = new LinkedHashMap<>();
        for (Map.Entry<DeviceSerial, Map<Integer, InterfaceInfoConnection>> deviceEntry : deviceIfConnectionsMap.entrySet()) {
            final DeviceSerial deviceSerial = deviceEntry.getKey();
            final Map<Integer, InterfaceInfoConnection> ifConnectionsMap = deviceEntry.getValue();

            for (Map.Entry<Integer, InterfaceInfoConnection> ifEntry : ifConnectionsMap.entrySet()) {
                final int ifIndex = ifEntry.getKey();

                // The local end is named from historical data for this serial and ifIndex; without
                // that data the entry is skipped and only logged at debug level.
                final HistoricalInterfaceInfo historicalIfInfo = historicalDeviceInfoService.getHistoricalInterfaceInfo(deviceSerial, ifIndex);
                if (historicalIfInfo != null) {
                    final InterfaceId interfaceId1 = historicalIfInfo.getInterfaceId();

                    final InterfaceInfoConnection connection = ifEntry.getValue();
                    // The far end comes straight from the connection as an interface id, with no
                    // historical lookup.
                    final InterfaceId interfaceId2 = connection.getConnectedInterfaceId();

                    // Determine if both end points are discovered (note: a connection within a single device is not relevant and should be ignored, hence the device serial check below)
                    if ((interfaceId2 != null) && !interfaceId1.getDeviceSerial().equals(interfaceId2.getDeviceSerial()) &&
                            isSelectedInterface(interfaceId1, configManager) && isSelectedInterface(interfaceId2, configManager)) {
                        final InterDeviceInterfaceIdConnection interDeviceIfPair = new InterDeviceInterfaceIdConnection(interfaceId1, interfaceId2);
                        // Keyed by the local end only; a later entry that resolves to the same
                        // local interface id replaces the earlier value.
                        ifIdConnectionPairs.put(interfaceId1, interDeviceIfPair);
                    }
                } else {
                    // The supplier form builds the message only when debug logging is on.
                    LOGGER.debug(() -> "No historical info for " + deviceSerial.getSerialString() + ", ifIndex=" + ifIndex);
                }
            }
        }

        // Interfaces only known as the connected side are not keys yet -> add them with their connection
        for (InterDeviceInterfaceIdConnection ifIdConnectionPair : new ArrayList<>(ifIdConnectionPairs.values())) {
            // Looping over an ArrayList copy lets this loop add keys without changing the
            // collection it reads. putIfAbsent keeps any entry already made with this interface as
            // the local end, so only unseen far ends get the shared object.
            ifIdConnectionPairs.putIfAbsent(ifIdConnectionPair.getInterface2(), ifIdConnectionPair);
        }

        // An interface may map to a connection in which it appears as interface2.
        return ifIdConnectionPairs;
    }
}
