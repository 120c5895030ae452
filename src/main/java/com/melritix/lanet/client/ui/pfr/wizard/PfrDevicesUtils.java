/*
 * Lists the devices a PfR wizard may offer for the hub master controller, hub border router and
 * branch roles; all three role getters return the same list from generateDeviceList. Each call
 * rebuilds the list from the SDF config manager and the hierarchy monitor model. It then keeps
 * only devices the current user may configure and sorts them by system name or host name according
 * to the client's preference.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PfrDevicesUtils {

    public static List<DeviceInfo> getValidHubMasterControllerDevices(ClientServices services) {
        return generateDeviceList(services);
    }

    public static List<DeviceInfo> getValidHubBorderRouterDevices(ClientServices services) {
        return generateDeviceList(services);
    }

    public static List<DeviceInfo> getValidBranchDevices(ClientServices services) {
        return generateDeviceList(services);
    }


    /**
     * A valid device must:
     * 1) not be a monitor-only device
     * 2) have 1 or more monitored interfaces
     * 3) have 1 or more interfaces defined by the hierarchy
     * 4) be configurable by the current user
     */
    public static List<DeviceInfo> generateDeviceList(ClientServices services) {
        List<DeviceInfo> deviceList = new ArrayList<>();

        SdfConfigManager sdfConfigManager = services.getSdfConfigManager();
        HierarchyMonitorModel hierarchyMonitorModel = services.getHierarchyMonitorModel();

        // Each device is screened on its settings and on its router's interface map from the
        // hierarchy model. The null check on the map comes before size(), so a router with no map
        // is skipped instead of throwing.
        for (DeviceSerial deviceSerial : sdfConfigManager.getDeviceSerials()) {
            DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
            DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(deviceSerial);
            InterfaceInfoMap interfaceInfoMap = hierarchyMonitorModel.getRouter(deviceSerial).getInterfaceInfoMap();

            if ((!deviceSettings.isMonitorOnly()) &&
                    (deviceSettings.getSelectedInterfaceCount() > 0) &&
                    (interfaceInfoMap != null) &&
                    (interfaceInfoMap.size() > 0)) {
                deviceList.add(deviceInfo);
            }
        }

        // The user filter runs after the local checks, and its result replaces deviceList, so the
        // list sorted and returned is the filtered one.
        deviceList = UserDeviceUtils.filterConfigurableDevices(services, deviceList);
        Collections.sort(deviceList, new DeviceInfoComparator(services));

        return deviceList;
    }


    /**
     * Orders devices by the name the user prefers to see. The preference is read once when the
     * comparator is built, so a single sort uses one key throughout.
     */
    private static class DeviceInfoComparator implements Comparator<DeviceInfo> {
        private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();
        private final boolean useSystemName;

        public DeviceInfoComparator(ClientServices services) {
            this.useSystemName = services.getClientPreferences().getUseDeviceNamePreference();
        }

        @Override
        public int compare(DeviceInfo o1, DeviceInfo o2) {
            if (useSystemName) {
                return PRIMARY_COLLATOR.compare(o1.getSystemName(), o2.getSystemName());
            }

            return PRIMARY_COLLATOR.compare(o1.getHostName(), o2.getHostName());
        }
    }
}
