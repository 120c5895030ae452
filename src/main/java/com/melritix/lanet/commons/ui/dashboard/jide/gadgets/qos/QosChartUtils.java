/*
 * Picks the y-axis unit label for a QoS data type: percent for utilization, packets per second for
 * the interface and drop types, otherwise Kbps, falling back to Bps when isAtLeastTwoKB is false.
 */
package com.melritix.lanet.commons.ui.dashboard.jide.gadgets.qos;

import com.melritix.lanet.commons.remote.dto.qos.QosDataType;

public class QosChartUtils {

    public static final String AVG_KBPS_LABEL = "Avg Kbps";
    public static final String AVG_BPS_LABEL = "Avg Bps";
    public static final String AVG_PPS_LABEL = "Avg Pps";
    public static final String UTILIZATION_LABEL = "%";

    public static String getChartUnits(QosDataType dataType, boolean isAtLeastTwoKB) {

        String chartUnits = null;

        // Constants are compared first, so a null dataType matches no branch and ends in the Kbps
        // or Bps case.
        if (QosDataType.INTERFACE_UTILIZATION.equals(dataType)) {
            chartUnits = UTILIZATION_LABEL;
        } else if (QosDataType.INTERFACE_DROP.equals(dataType) || QosDataType.INTERFACE.equals(dataType)) {
            chartUnits = AVG_PPS_LABEL;
        } else {
            chartUnits = AVG_KBPS_LABEL;
            if (!isAtLeastTwoKB) {
                chartUnits = AVG_BPS_LABEL;
            }
        }

        return chartUnits;
    }

}
