/*
 * Numeric SNMP metric whose name and unit come from the category's display values; for example,
 * CPU_USAGE gives CPU Usage with the percent unit.
 */
package com.melritix.lanet.server.rest.responses.topology.application;

import net.jcip.annotations.Immutable;

@Immutable
public final class SnmpMetric extends QosNumberMetric {

    public SnmpMetric(SnmpMetricCategory snmpMetricCategory, Number value) {
        super(snmpMetricCategory.getDisplayName(), value, snmpMetricCategory.getUnits());
    }

}
