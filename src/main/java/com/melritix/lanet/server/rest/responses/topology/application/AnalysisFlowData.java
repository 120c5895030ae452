/*
 * Holds the QoS analysis for one flow as two read-only maps: numeric SNMP metrics keyed by
 * SnmpMetricCategory, and text attributes keyed by QosStringAttributeCategory. The constructor
 * null-checks both inputs and converts them to ImmutableMap, and the getters return those maps.
 */
package com.melritix.lanet.server.rest.responses.topology.application;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.topology.application.QosStringAttribute.QosStringAttributeCategory;

import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public final class AnalysisFlowData {

    private final ImmutableMap<SnmpMetricCategory, QosNumberMetric> qosNumberMetrics;
    private final ImmutableMap<QosStringAttributeCategory, QosStringAttribute> qosStringAttributes;

    public AnalysisFlowData(Map<SnmpMetricCategory, QosNumberMetric> qosNumberMetrics,
                            Map<QosStringAttributeCategory, QosStringAttribute> qosStringAttributes) {
        ValidationUtils.checkNull(qosNumberMetrics);
        ValidationUtils.checkNull(qosStringAttributes);

        // Values are typed QosNumberMetric, so both SnmpMetric and FlowMetric instances fit under
        // an SnmpMetricCategory key.
        this.qosNumberMetrics = CollectionUtils.toImmutableMap(qosNumberMetrics);
        this.qosStringAttributes = CollectionUtils.toImmutableMap(qosStringAttributes);
    }

    public ImmutableMap<QosStringAttributeCategory, QosStringAttribute> getQosStringAttributes() {
        return qosStringAttributes;
    }

    public ImmutableMap<SnmpMetricCategory, QosNumberMetric> getQosNumberMetrics() {
        return qosNumberMetrics;
    }

}
