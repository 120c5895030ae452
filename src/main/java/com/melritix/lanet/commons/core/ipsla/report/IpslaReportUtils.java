/*
 * Shared constants for IPSLA reporting: colors for pass, warning and error results, and the same
 * five threshold keys IpslaReport writes. It also holds a classifier for test types.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.awt.Color;

public class IpslaReportUtils {
    public static final Color PASS_COLOR = Color.GREEN;
    public static final Color WARNING_COLOR = new Color(255, 200, 0);
    public static final Color ERROR_COLOR = Color.RED;

    public static final String VIDEO_LOSS = "videoLoss";
    public static final String VIDEO_JITTER = "videoJitter";
    public static final String VIDEO_LATENCY = "videoLatency";
    public static final String DATA_APP_RTT = "dataAppRtt";
    public static final String VOICE_MOS = "voiceMos";

    /**
     * Returns true for the eight listed test types and false for every other IpSla.Type; a null
     * type makes the switch throw NullPointerException.
     */
    public static boolean isDataApplicationType(final IpSla.Type type) {
        switch (type) {
        case DNS:
        case DHCP:
        case HTTP:
        case FTP:
        case PATH_ECHO:
        case UDP_ECHO:
        case ECHO:
        case PATH_JITTER:
            return true;
        default:
            return false;
        }
    }
}
