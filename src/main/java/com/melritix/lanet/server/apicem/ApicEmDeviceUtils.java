/*
 * Turns APIC-EM device strings into the server's device type and CLI connection settings.
 */
package com.melritix.lanet.server.apicem;

import com.melritix.lanet.commons.core.cli.CliConnectionType;
import com.melritix.lanet.commons.domain.device.DeviceType;

import java.util.HashMap;

public class ApicEmDeviceUtils {
    /**
     * Matches case-insensitively by substring with router checked first: "Cisco Router Switch"
     * gives ROUTER, "Firewall" gives OTHER, null gives UNKNOWN.
     */
    public static DeviceType findDeviceType(String deviceType) {

        if (deviceType != null) {
            if (deviceType.toLowerCase().contains("router")) return DeviceType.ROUTER;
            if (deviceType.toLowerCase().contains("switch")) return DeviceType.SWITCH;
            return DeviceType.OTHER;
        }

        return DeviceType.UNKNOWN;
    }

    /**
     * Returns a one-entry map from connection type to default port: only "telnet" in any case
     * gives TELNET on 23, any other text, even empty, gives SSH on 22, and null gives null.
     */
    public static HashMap<CliConnectionType, Integer> getCliConnectionType(String connection) {
        if (connection != null) {
            HashMap<CliConnectionType, Integer> map = new HashMap<>();
            if (connection.toLowerCase().equals("telnet")) {
                map.put(CliConnectionType.TELNET, 23);
            }
            else {
                map.put(CliConnectionType.SSH, 22);
            }
            return map;
        }
        else {
            return null;
        }
    }
}
