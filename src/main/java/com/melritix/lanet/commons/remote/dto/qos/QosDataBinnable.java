/*
 * Exposes a QoS dataset together with the float aggregator paired with it.
 */
package com.melritix.lanet.commons.remote.dto.qos;

import com.melritix.commons.functor.aggregate.Aggregator;

public interface QosDataBinnable {
    QosDatasetDto getDataset();
    Aggregator<Float, Float> getAggregator();
}
