/*
 * Pairs a QoS dataset with a float aggregator and exposes both through QosDataBinnable. Both
 * fields are final and checked non-null in each constructor.
 */
package com.melritix.lanet.commons.remote.dto.qos;

import com.melritix.commons.functor.aggregate.Aggregator;
import com.melritix.commons.util.ValidationUtils;

public class QosAggregatorDatasetDto implements QosDataBinnable {
    private final Aggregator<Float, Float> aggregator;
    private final QosDatasetDto dataset;

    public QosAggregatorDatasetDto(String name, Aggregator<Float, Float> aggregator) {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(aggregator);

        // The name constructor creates a fresh QosDatasetDto. The other constructor keeps the
        // caller's instance, so later changes to it are shared.
        dataset = new QosDatasetDto(name);
        this.aggregator = aggregator;
    }

    public QosAggregatorDatasetDto(QosDatasetDto dataset, Aggregator<Float, Float> aggregator) {
        ValidationUtils.checkNull(dataset);
        ValidationUtils.checkNull(aggregator);

        this.dataset = dataset;
        this.aggregator = aggregator;
    }

    @Override
    public QosDatasetDto getDataset() {
        return dataset;
    }

    @Override
    public Aggregator<Float, Float> getAggregator() {
        return aggregator;
    }
}
