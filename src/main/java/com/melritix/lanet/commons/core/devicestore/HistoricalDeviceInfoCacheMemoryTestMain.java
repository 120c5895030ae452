/*
 * Measures the memory the cache uses by building a synthetic history of 1,000 devices with 1,000
 * selected Ethernet interfaces each, one million interface records in all, and loading it into one
 * cache. It then takes ten snapshots of the all-devices interface map and rewrites one device's
 * interfaces between snapshots. It keeps every snapshot in a list and logs them only at the very
 * end, so all ten stay reachable through the forced collections and the two-minute sleep, and the
 * used-memory figures include them.
 */
package com.melritix.lanet.commons.core.devicestore;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.SystemUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.domain.device.InterfaceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HistoricalDeviceInfoCacheMemoryTestMain {

    public static void main(String[] args) throws InterruptedException {
        Log4jUtils.configureConsoleAppender(Level.INFO);

        final Logger logger = LogManager.getLogger();

        final int numDevices = 1_000;
        final int numInterfaces = 1_000;
        final int numAllIfInfoMapInstances = 10;

        final Map<DeviceSerial, List<HistoricalInterfaceInfo>> historicalInterfacesMap = new HashMap<>();
        // One timestamp is shared by every record, so records differ only in device, name and
        // index.
        final long timestamp = System.currentTimeMillis();

        for (int deviceNum = 0; deviceNum < numDevices; deviceNum++) {
            final DeviceSerial deviceSerial = new DeviceSerial("Device " + deviceNum);
            final List<HistoricalInterfaceInfo> interfaces = new ArrayList<>();
            for (int ifNum = 0; ifNum < numInterfaces; ifNum++) {
                String ifName = "Ethernet" + ifNum;
                boolean isIfSelected = true;
                // Indices start at 1, so each device has indices 1 to 1000, named Ethernet0 to
                // Ethernet999.
                long ifIndex = ifNum + 1;
                long ifBandwidth = 100_000_000;
                InterfaceType ifType = InterfaceType.ETHERNET_CSMACD;
                HistoricalInterfaceInfo.LanPortType device1If1LanPortType = HistoricalInterfaceInfo.LanPortType.OTHER;
                final HistoricalInterfaceInfo ifInfo = new HistoricalInterfaceInfo(
                        timestamp,
                        deviceSerial,
                        ifName,
                        isIfSelected,
                        ifIndex,
                        ifBandwidth,
                        ifType,
                        device1If1LanPortType);
                interfaces.add(ifInfo);
            }

            historicalInterfacesMap.put(deviceSerial, interfaces);
        }

        // Both flags are false here, the opposite of the service's default constructor.
        final boolean ignoreRemovals = false;
        final boolean retainSelectedInterfaces = false;
        final HistoricalDeviceInfoCache cache = new HistoricalDeviceInfoCache(ignoreRemovals,
                                                                              retainSelectedInterfaces);

        cache.setHistoricalDeviceInterfacesMap(historicalInterfacesMap);

        final List<Map<DeviceSerial, InterfaceInfoMap>> allIfInfoMapInstances = new ArrayList<>();
        // The serial order is taken once from the first snapshot and reused, so each iteration
        // moves to the next device in that fixed order.
        final List<DeviceSerial> allDeviceSerials = new ArrayList<>(cache.getAllDevicesInterfaceInfoMaps().keySet());
        int deviceIndex = 0;
        for (int instanceNum = 0; instanceNum < numAllIfInfoMapInstances; instanceNum++) {
            // The snapshot is taken before the rewrite, so instance k reflects k earlier rewrites:
            // instance 0 shows the freshly loaded state.
            allIfInfoMapInstances.add(cache.getAllDevicesInterfaceInfoMaps());

            final DeviceSerial deviceSerial = allDeviceSerials.get(deviceIndex);
            final Map<Long, HistoricalInterfaceInfo> ifInfoMap = cache.getDeviceInterfaceIndexMap(deviceSerial);
            // Sets the device's interfaces to its own current values, so the data stays the same
            // across the ten snapshots while the cache still handles an update.
            cache.setHistoricalDeviceInterfaces(deviceSerial, ifInfoMap.values());

            // Wraps to device 0 after the last serial. With 10 instances and 1,000 devices it
            // never wraps and touches devices 0 to 9 only.
            if (deviceIndex >= allDeviceSerials.size() - 1) {
                deviceIndex = 0;
            } else {
                deviceIndex++;
            }
        }

        logger.info("Used Memory Before GC: "
                            + SystemUtils.getMemorySizeStringTenths(SystemUtils.getUsedMemoryBytes()));
        // Called twice because System.gc is only a request to the JVM.
        System.gc();
        System.gc();
        logger.info("Used Memory After GC: "
                            + SystemUtils.getMemorySizeStringTenths(SystemUtils.getUsedMemoryBytes()));

        Thread.sleep(120_000);

        // Referencing every snapshot here keeps all ten reachable until after the sleep, so the
        // collections above cannot reclaim them before the measurement.
        allIfInfoMapInstances.forEach(ifInfoMap -> logger.info(ifInfoMap));
    }

}
