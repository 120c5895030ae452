/*
 * Keeps, per device serial, an alphabetically sorted list of interface names, with addInterface
 * rejecting repeats and creating the device entry on first use. getInterfaces and getDevices hand
 * out copies, while getEntrySet exposes the stored map itself.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceMap implements Serializable {

    private Map<DeviceSerial, List<String>> map = new HashMap<>();

    public void addDevice(DeviceSerial serial) {
        ValidationUtils.checkNull(serial);

        // Replacing an existing key would silently drop its interface list, so a repeat serial is
        // refused instead.
        if (hasDevice(serial)) {
            throw new IllegalStateException("Device with serial already exists: " + serial);
        }

        map.put(serial, new ArrayList<>());
    }

    public void addInterface(DeviceSerial serial, String interfaceName) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);

        if (hasDevice(serial)) {
            List<String> interfaces = map.get(serial);
            if (hasInterface(serial, interfaceName)) {
                throw new IllegalArgumentException("Interface already exists: " + serial + " -> " + interfaceName);
            }
            interfaces.add(interfaceName);
        } else {
            // An unknown device gets an empty list first, so the recursive call takes the branch
            // above and appends the name.
            addDevice(serial);
            addInterface(serial, interfaceName);
        }

        // Sorting after every insert keeps the list ordered; adding "eth1" then "eth0" leaves
        // [eth0, eth1].
        Collections.sort(map.get(serial));
    }

    public boolean hasInterface(DeviceSerial serial, String interfaceName) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);

        if (hasDevice(serial)) {
            List<String> interfaces = map.get(serial);
            return interfaces.contains(interfaceName);
        }
        return false;
    }

    public void removeInterface(DeviceSerial serial, String interfaceName) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);

        if (hasDevice(serial)) {
            // An unknown device or absent name leaves the map unchanged.
            map.get(serial).remove(interfaceName);
        }
    }

    public List<String> getInterfaces(DeviceSerial serial) {
        ValidationUtils.checkNull(serial);

        if (hasDevice(serial)) {
            // A copy, so callers cannot reorder or add to the stored list.
            return new ArrayList<>(map.get(serial));
        } else {
            // Unlike hasInterface, which returns false, an unknown serial here is an error.
            throw new IllegalArgumentException("Device with serial doesn't exist: " + serial);
        }
    }

    public void removeDevice(DeviceSerial serial) {
        ValidationUtils.checkNull(serial);
        map.remove(serial);
    }

    public boolean hasDevice(DeviceSerial serial) {
        return map.containsKey(serial);
    }

    public Set<Map.Entry<DeviceSerial, List<String>>> getEntrySet() {
        // Live view: edits through it skip the sorting and duplicate checks of addInterface.
        return map.entrySet();
    }

    public List<DeviceSerial> getDevices() {
        // Order follows the HashMap, not insertion or serial order.
        return new ArrayList<>(map.keySet());
    }
}
