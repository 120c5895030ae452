/*
 * Contract for QoS category enums that expose a human-readable label; SnmpMetricCategory and
 * QosStringAttributeCategory implement it.
 */
package com.melritix.lanet.server.rest.responses.topology.application;

public interface QosCategory {

    String getDisplayName();

}
