/*
 * Narrows device lists to what the current user may view or configure. Each filter reads the
 * user's device access from the current user manager. When that access grants all-view (or, for
 * configuration, all-configure) rights, the filter returns its input object itself rather than a
 * copy. Otherwise it builds a new collection holding only the items whose serial the access
 * allows, in input order. The historical variants start from the historical service's sorted
 * device list, and getViewableDeviceSerials builds on getViewableHistoricalDevices.
 */
package com.melritix.lanet.client.core;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class UserDeviceUtils {

    /**
     * Pulls the historical device service and current user manager out of the services container
     * and delegates to the two-argument overload.
     */
    public static List<HistoricalDeviceInfo2> getViewableHistoricalDevices(ClientServices services) {
        return getViewableHistoricalDevices(services.getHistoricalDeviceInfoService(), services.getCurrentUserManager());
    }

    public static List<HistoricalDeviceInfo2> getViewableHistoricalDevices(HistoricalDeviceInfoService historicalService, CurrentUserManager manager) {
        List<HistoricalDeviceInfo2> availableDevices = new ArrayList<>();
        ImmutableList<HistoricalDeviceInfo2> sortedDevicesList = historicalService.getSortedDevicesList();

        UserDeviceAccess deviceAccess = manager.getDeviceAccess();
        // With all-view access the caller gets the service's own sorted list object; in every
        // other case it gets a fresh ArrayList.
        if (deviceAccess.getEffectiveAllViewAccess()) {
            return sortedDevicesList;
        }
        else {
            Set<DeviceSerial> viewDevices = deviceAccess.getViewDevices();
            // An empty view set skips the loop and yields an empty list, so a user without
            // all-view access and without listed devices sees nothing. Order follows the sorted
            // list: sorted [A, B, C] with view set {C, A} gives [A, C].
            if (!viewDevices.isEmpty()) {
                for (HistoricalDeviceInfo2 deviceInfo: sortedDevicesList) {
                    if (viewDevices.contains(deviceInfo.getDeviceSerial())) {
                        availableDevices.add(deviceInfo);
                    }
                }
            }
        }
        return availableDevices;
    }

    /**
     * Reduces the viewable devices to their serials; the HashSet drops duplicate serials and does
     * not keep the sorted order.
     */
    public static Set<DeviceSerial> getViewableDeviceSerials(ClientServices services) {
        Set<DeviceSerial> deviceSerials = new HashSet<>();
        List<HistoricalDeviceInfo2> historicalDevices = getViewableHistoricalDevices(services);
        for (HistoricalDeviceInfo2 deviceInfo: historicalDevices) {
            deviceSerials.add(deviceInfo.getDeviceSerial());
        }
        return deviceSerials;
    }

    /**
     * filters the input list based upon the user's role
     */
    public static Collection<DeviceSerial> filterViewableDeviceSerials(ClientServices services, Collection<DeviceSerial> serials) {
        List<DeviceSerial> allowedSerials = new ArrayList<>();
        CurrentUserManager manager = services.getCurrentUserManager();
        UserDeviceAccess deviceAccess = manager.getDeviceAccess();
        // Returns the caller's collection unchanged, so any later changes to it show up in the
        // result.
        if (deviceAccess.getEffectiveAllViewAccess()) {
            return serials;
        }
        else {
            Set<DeviceSerial> viewDevices = deviceAccess.getViewDevices();
            if (!viewDevices.isEmpty()) {
                // The result keeps the input order and any duplicates: input [X, X, Y] with view
                // set {X} gives [X, X].
                for (DeviceSerial deviceSerial: serials) {
                    if (viewDevices.contains(deviceSerial)) {
                        allowedSerials.add(deviceSerial);
                    }
                }
            }
        }
        return allowedSerials;
    }

    /**
     * Works like filterViewableDeviceSerials, but matches on the serial carried by each DeviceId
     * and collects the kept ids into a new Vector.
     */
    public static Vector<DeviceId> filterViewableDeviceIds(ClientServices services, Vector<DeviceId> deviceIds) {
        Vector<DeviceId> allowedDeviceIds = new Vector<>();
        CurrentUserManager manager = services.getCurrentUserManager();
        UserDeviceAccess deviceAccess = manager.getDeviceAccess();
        if (deviceAccess.getEffectiveAllViewAccess()) {
            return deviceIds;
        }
        else {
            Set<DeviceSerial> viewDevices = deviceAccess.getViewDevices();
            if (!viewDevices.isEmpty()) {
                for (DeviceId deviceId: deviceIds) {
                    if (viewDevices.contains(deviceId.getDeviceSerial())) {
                        allowedDeviceIds.add(deviceId);
                    }
                }
            }
        }
        return allowedDeviceIds;
    }

    /**
     * filters the input list based upon the user's role
     */
    public static List<DeviceInfo> filterConfigurableDevices(ClientServices services, List<DeviceInfo> devices) {
        List<DeviceInfo> allowedDevices = new ArrayList<>();
        CurrentUserManager manager = services.getCurrentUserManager();
        UserDeviceAccess deviceAccess = manager.getDeviceAccess();
        // The demo user role skips every configure check and gets the input list back before
        // all-configure access is even consulted.
        if (Role.DEMO_USER.equals(deviceAccess.getRole())) {
            return devices;
        }
        if (deviceAccess.getEffectiveAllConfigureAccess()) {
            return devices;
        }
        // Each serial is checked through hasConfigureAccess rather than against a set, and there
        // is no early exit for a user with no configurable devices.
        for (DeviceInfo deviceInfo: devices) {
            if (deviceAccess.hasConfigureAccess(deviceInfo.getSerial())) {
                allowedDevices.add(deviceInfo);
            }
        }
        return allowedDevices;
    }

}
