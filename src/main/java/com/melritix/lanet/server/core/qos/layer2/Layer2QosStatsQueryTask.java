/*
 * Runs one node-side query for a distributed Layer 2 QoS request by unwrapping the inner request
 * and asking Layer2QosManager for its data. Any Throwable, including the closed-manager exception,
 * is caught and returned inside the RecordsetDto, so the caller always gets a DTO holding either
 * data or the error.
 */
package com.melritix.lanet.server.core.qos.layer2;

import com.melritix.commons.util.ValidationUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Layer2QosStatsQueryTask {

    private static final Logger LOGGER = LogManager.getLogger();

    private final Layer2QosManager layer2QosManager;
    private final NodeLayer2QosStatsDistributionRequest request;

    public Layer2QosStatsQueryTask(final Layer2QosManager layer2QosManager,
                           final NodeLayer2QosStatsDistributionRequest request) {
        ValidationUtils.checkAllNull(layer2QosManager, request);
        this.layer2QosManager = layer2QosManager;
        this.request = request;
    }

    public RecordsetDto getRecordsetDto() {
        try {
            return new RecordsetDto(this.layer2QosManager.getLayer2QosData(this.request.getRequest()), null);
        } catch (Throwable t) {
            return new RecordsetDto(null, t);
        }

    }

}
