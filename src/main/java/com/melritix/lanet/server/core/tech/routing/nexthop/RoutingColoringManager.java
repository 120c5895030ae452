/*
 * Hands out a stable display color for each device serial, cycling through a fixed palette in the
 * order serials are first requested and remembering each assignment.
 */
package com.melritix.lanet.server.core.tech.routing.nexthop;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class RoutingColoringManager {

    private final Color defaultColor = Color.GRAY;
    private final Map<DeviceSerial, Color> deviceColors;
    /**
     * Counts colors handed out so far; the next new serial takes the palette entry at index modulo
     * the palette length.
     */
    private int index;

    private final Color[] colorList = {
                       new Color(144, 191, 191),

                       new Color(164,110,205),   // med broken purple

                       new Color(130, 88,47),    // hazelnut

                       new Color(190,156,107),   // rubber- cream

                       new Color(246,162, 93),   // blue-toned orange

                       new Color(123,162, 82),   // camo green

                       new Color(232, 89,48),    // new orange

                       new Color(203,233,70),    // newer yellow green

                       new Color(111,95,182),    // indigo

                       new Color(110,54,153),    // royal purple

                       new Color(150,135,222),   // light purple

                       new Color(102,102,102),   // med dark grey

                       new Color(87,109,151)};  // med light blue


    public RoutingColoringManager() {
        deviceColors =  new HashMap<DeviceSerial, Color>();
    }


    public Color getColor(DeviceSerial serial) {
        Color color = deviceColors.get(serial);
        if (color == null) {
            // With 13 palette entries, the 14th distinct serial gets index 13 % 13 = 0 and repeats
            // the first color. A serial seen before keeps its stored color.
            color = colorList[index++ % colorList.length];
            deviceColors.put(serial, color);
        }
        return color;
    }

    /**
     * Plain gray is not in the palette, so getColor never returns this value.
     */
    public Color getDefaultColor() {
        return defaultColor;
    }

    /**
     * Returns the live map, so colors assigned by later getColor calls show up in it.
     */
    public Map<DeviceSerial, Color> getDeviceColorMap() {
        return deviceColors;
    }
}
