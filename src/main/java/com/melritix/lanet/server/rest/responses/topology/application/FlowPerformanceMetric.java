package com.melritix.lanet.server.rest.responses.topology.application;

import com.melritix.lanet.commons.domain.FlowStatus;
import com.melritix.lanet.server.core.topologyFlowManager.FlowPerformanceThresholds.FlowMetricCategory;

import net.jcip.annotations.Immutable;

/**
 * A flow metric evaluated against the performance thresholds: the value with its category's units
 * and the status the evaluation gave (null when not evaluated). Named in lower camel case after
 * its category ("jitter", "packetLossRate", "networkDelay"), the form reports split into words.
 */
@Immutable
public class FlowPerformanceMetric extends FlowMetric {

    private final String name;
    private final FlowStatus status;

    public FlowPerformanceMetric(FlowMetricCategory flowMetricCategory, Number value, FlowStatus status) {
        super(flowMetricCategory, value);
        this.name = toLowerCamelCase(flowMetricCategory.name());
        this.status = status;
    }

    @Override
    public String getName() {
        return name;
    }

    public FlowStatus getStatus() {
        return status;
    }

    private static String toLowerCamelCase(String constantName) {
        final StringBuilder builder = new StringBuilder();
        for (String word : constantName.toLowerCase().split("_")) {
            if (builder.length() == 0) {
                builder.append(word);
            } else if (!word.isEmpty()) {
                builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return builder.toString();
    }
}
