/*
 * Extends the dataset and aggregator pairing with an average aggregate, which both constructors
 * require to be non-null.
 */
package com.melritix.lanet.commons.remote.dto.qos;

import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.Aggregator;
import com.melritix.commons.util.ValidationUtils;

public class QosAggregatorDatasetAggregateDto extends QosAggregatorDatasetDto {
    private final Aggregate<Float, Float> avgAggregate;

    public QosAggregatorDatasetAggregateDto(String name, Aggregator<Float, Float> aggregator, Aggregate<Float, Float> avgAggregate) {
        // The superclass constructor runs first, so a null name or aggregator is rejected before
        // avgAggregate is checked.
        super(name, aggregator);
        ValidationUtils.checkNull(avgAggregate);

        this.avgAggregate = avgAggregate;
    }

    /**
     * This overload wraps an existing dataset instance instead of creating a new one from a name.
     */
    public QosAggregatorDatasetAggregateDto(QosDatasetDto dataset, Aggregator<Float, Float> aggregator,
                                            Aggregate<Float, Float> avgAggregate) {
        super(dataset, aggregator);
        ValidationUtils.checkNull(avgAggregate);

        this.avgAggregate = avgAggregate;
    }

    public Aggregate<Float, Float> getAvgAggregate() {
        return avgAggregate;
    }
}
