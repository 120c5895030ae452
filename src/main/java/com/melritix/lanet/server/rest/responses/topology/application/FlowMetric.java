/*
 * Plain flow metric with no status. Its name is the category constant's identifier, for example
 * BIT_RATE, and its unit comes from the category.
 */
package com.melritix.lanet.server.rest.responses.topology.application;

import com.melritix.lanet.server.core.topologyFlowManager.FlowPerformanceThresholds.FlowMetricCategory;

import net.jcip.annotations.Immutable;

@Immutable
public class FlowMetric extends QosNumberMetric {

    public FlowMetric(FlowMetricCategory flowMetricCategory, Number value) {
        super(flowMetricCategory.name(), value, flowMetricCategory.getUnits());
    }

}
