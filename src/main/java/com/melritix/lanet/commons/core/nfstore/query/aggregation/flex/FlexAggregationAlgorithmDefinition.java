package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Represents an aggregation algorithm definition. Consists of a set of ineElementIds, and the appropriate algorithms required to aggregate them. In
 * addition, related entry identification data set aggregators for handling entry identifications (flow keys also entry rows) are stored here.
 */
@Immutable
public final class FlexAggregationAlgorithmDefinition implements Serializable {
    /**
     * Built once and shared. It has no aggregation methods and no dataset aggregators.
     */
    private static final FlexAggregationAlgorithmDefinition EMPTY_DEFINITION = builder().build();

    /**
     * Both collections come frozen from the builder and are never replaced. The final class plus
     * final fields keep each instance fixed.
     */
    private final ImmutableMap<InfoElementId, FlexAggregationAlgorithms> aggregationMethods;
    private final ImmutableList<FlexServerSideDatasetAggregator> datasetAggregators;

    /**
     * Constructor.
     */
    private FlexAggregationAlgorithmDefinition(final ImmutableMap<InfoElementId, FlexAggregationAlgorithms> aggregationMethods,
            final ImmutableList<FlexServerSideDatasetAggregator> datasetAggregators) {
        ValidationUtils.checkNull(aggregationMethods);
        ValidationUtils.checkNull(datasetAggregators);
        this.aggregationMethods = aggregationMethods;
        this.datasetAggregators = datasetAggregators;
    }

    /**
     * Returns an empty definition.
     */
    public static FlexAggregationAlgorithmDefinition getEmptyDefinition() {
        return EMPTY_DEFINITION;
    }

    /**
     * Returns a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a new builder initialized with the currently defined algorithms.
     */
    public static Builder builder(final FlexAggregationAlgorithmDefinition aggregationAlgorithmDefinition) {
        ValidationUtils.checkNull(aggregationAlgorithmDefinition);
        return new Builder(aggregationAlgorithmDefinition);
    }

    /**
     * Returns the set of fields which can be aggregated by this definition.
     */
    public ImmutableSet<InfoElementId> getInfoElementIds() {
        // Only ids given an algorithm are included. For any other id, getAggregationAlgorithms
        // returns null.
        return aggregationMethods.keySet();
    }

    /**
     * Returns this list of all of the InfoElementId fields which are aggregated by this algorithm definition.
     */
    public List<InfoElementId> getInfoElementIdsAsList() {
        // Each call returns a fresh mutable copy, so changes to it do not reach this definition.
        return new ArrayList<InfoElementId>(aggregationMethods.keySet());
    }

    /**
     * Returns the method used to aggregate the given field.
     */
    public FlexAggregationAlgorithms getAggregationAlgorithms(final InfoElementId infoElementId) {
        // Returns null for an id with no algorithm. FlexByteArrayAggregation copies such fields
        // unchanged from the first record.
        return aggregationMethods.get(infoElementId);
    }

    /**
     * Returns the dataset aggregators setup in this algorithm definition.
     */
    public ImmutableList<FlexServerSideDatasetAggregator> getDatasetAggregators() {
        return datasetAggregators;
    }

    /**
     * Returns an ImmutableMap with key values represents the info element id and the corresponding algorithm enumeration.
     */
    public ImmutableMap<InfoElementId, FlexAggregationAlgorithms> getAggregationMethods() {
        return aggregationMethods;
    }

    /**
     * Builds flex aggregation definitions.
     */
    public static class Builder {
        /**
         * Each builder owns its own pair of collection builders, so builders never share state.
         */
        private final ImmutableMapBuilder<InfoElementId, FlexAggregationAlgorithms> aggregationMethods = new ImmutableMapBuilder<InfoElementId, FlexAggregationAlgorithms>();
        private final ImmutableListBuilder<FlexServerSideDatasetAggregator> datasetAggregators = new ImmutableListBuilder<FlexServerSideDatasetAggregator>();

        private Builder() {
        }

        private Builder(final FlexAggregationAlgorithmDefinition aggregationAlgorithmDefinition) {
            // Seeds the builder with every method and aggregator of the source definition. Later
            // adds layer on top, and the source stays unchanged.
            this(aggregationAlgorithmDefinition.getAggregationMethods(), aggregationAlgorithmDefinition.getDatasetAggregators());
        }

        private Builder(final Map<InfoElementId, FlexAggregationAlgorithms> aggregationMethods,
                final List<FlexServerSideDatasetAggregator> datasetAggregators) {
            ValidationUtils.checkNull(aggregationMethods);
            ValidationUtils.checkNull(datasetAggregators);
            this.aggregationMethods.putAll(aggregationMethods);
            this.datasetAggregators.addAll(datasetAggregators);
        }

        /**
         * Adds a new aggregation algorithm or updates an existing one if one already exists.
         */
        public Builder addOrUpdateAggregationMethod(final InfoElementId infoElementId, final FlexAggregationAlgorithms algorithm) {
            ValidationUtils.checkNull(infoElementId);
            ValidationUtils.checkNull(algorithm);
            aggregationMethods.put(infoElementId, algorithm);
            return this;
        }

        /**
         * Adds a dataset aggregtor to be used when aggregating.
         */
        public Builder addDatasetAggregator(final FlexServerSideDatasetAggregator aggregator) {
            ValidationUtils.checkNull(aggregator);
            // Aggregators keep the order in which they were added.
            datasetAggregators.add(aggregator);
            return this;
        }

        /**
         * Returns a new aggregation definition from the configured aggregation algorithms.
         */
        public FlexAggregationAlgorithmDefinition build() {
            // Freezes the current contents into the immutable collections the constructor
            // requires.
            return new FlexAggregationAlgorithmDefinition(aggregationMethods.freeze(), datasetAggregators.freeze());
        }

    }
}
