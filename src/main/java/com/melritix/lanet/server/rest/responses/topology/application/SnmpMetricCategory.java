/*
 * Categories of SNMP device metrics, each with a display label and a unit label; both current
 * constants report percentages. Labels are checked when the constants are built, then read by
 * SnmpMetric and used as AnalysisFlowData keys.
 */
package com.melritix.lanet.server.rest.responses.topology.application;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.QosUnits;

public enum SnmpMetricCategory implements QosCategory {

    CPU_USAGE("CPU Usage", QosUnits.PERCENT.getDisplayName()),
    MEMORY_USAGE("Memory Usage", QosUnits.PERCENT.getDisplayName());

    private final String displayName;
    private final String units;

    SnmpMetricCategory(String displayName, String units) {
        ValidationUtils.checkEmptyString(displayName);
        ValidationUtils.checkEmptyString(units);
        this.displayName = displayName;
        this.units = units;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public String getUnits() {
        return units;
    }

}
