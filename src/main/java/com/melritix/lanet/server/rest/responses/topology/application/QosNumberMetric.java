/*
 * Immutable name, value and unit triple for a numeric QoS metric; no argument is validated, so any
 * of them may be null. FlowMetric and SnmpMetric subclass it and differ only in how they derive
 * the name and unit.
 */
package com.melritix.lanet.server.rest.responses.topology.application;

import net.jcip.annotations.Immutable;

@Immutable
public class QosNumberMetric {

    private final String name;
    private final Number value;
    private final String unit;

    public QosNumberMetric(String name, Number value, String unit) {
        this.name = name;
        this.value = value;
        this.unit = unit;
    }

    public Number getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

}
