package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * A topology definition, that can serve a set of topology raw data to the UI.
 */
@Immutable
public final class TopologyDefinition {

    private final TopologyType type;
    private final TopologyProducer producer;
    private final ImmutableSet<TopologyType> baseTopologies;

    /**
     * Constructor.
     *
     * @param type           the id.
     * @param producer       The topology producer
     * @param baseTopologies the required base topologies.
     */
    private TopologyDefinition(TopologyType type, TopologyProducer producer, ImmutableSet<TopologyType> baseTopologies) {
        checkNull(type);
        checkNull(baseTopologies);
        // The producer is only set through the builder. Calling build() before addProducer or
        // addFastProducer fails this check.
        checkNull(producer);

        this.type = type;
        this.baseTopologies = baseTopologies;
        this.producer = producer;
    }

    /**
     * Creates a builder object for this class.
     *
     * @param topologyType the topology type.
     * @return the builder.
     */
    public static Builder builder(TopologyType topologyType) {
        return new Builder(topologyType);
    }

    public ImmutableSet<TopologyType> getBaseTopologies() {
        return baseTopologies;
    }

    /**
     * The enum ID of the topology type. Should not be used for display, but may be
     * used in the key-values.
     *
     * @return the enum type of the topology.
     */
    public TopologyType getType() {
        return type;
    }

    /**
     * The integer ID.
     *
     * @return the id of the topology
     */
    public int getId() {
        // The id and display name both come from the type, so two definitions with the same type
        // report the same id.
        return type.getId();
    }

    /**
     * The display name.
     *
     * @return the user-facing name.
     */
    public String getDisplayName() {
        return type.getDisplayName();
    }

    /**
     * The topology producer.
     *
     * @return the topology producer.
     */
    public TopologyProducer getTopologyProducer() {
        return producer;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TopologyDefinition that = (TopologyDefinition) o;

        // The type is compared by identity. The producer is compared with its own equals, and the
        // anonymous wrapper from addFastProducer does not override it. Two definitions built from
        // the same function are therefore not equal.
        return type == that.type &&
                Objects.equals(producer, that.producer) &&
                Objects.equals(baseTopologies, that.baseTopologies);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, producer, baseTopologies);
    }

    public static class Builder {

        private TopologyType topologyType;
        private TopologyProducer topologyProducer;
        private ImmutableSetBuilder<TopologyType> baseTopologies;

        private Builder(TopologyType type) {
            baseTopologies = new ImmutableSetBuilder<>();
            checkNull(type);
            topologyType = type;
        }

        public Builder addFastProducer(Function<WebUiTopologyQueryParams, TopologyData> producer) {
            checkNull(producer);
            // Only one producer is allowed, of either kind. A second call to either method throws
            // IllegalStateException.
            if (topologyProducer != null) {
                throw new IllegalStateException("addProducer can only ben called once.");
            }
            // Wraps a plain function as a producer. Its cancel does nothing, so a running fast
            // producer cannot be interrupted.
            this.topologyProducer = new TopologyProducer() {
                @Override
                public TopologyData produce(WebUiTopologyQueryParams queryParams) {
                    return producer.apply(queryParams);
                }

                @Override
                public void cancel() {
                }
            };

            return this;
        }

        public Builder addProducer(TopologyProducer producer) {
            checkNull(producer);
            if (topologyProducer != null) {
                throw new IllegalStateException("addProducer can only ben called once.");
            }
            this.topologyProducer = producer;

            return this;
        }

        /**
         * Types are collected into a set, so a repeated type is stored once. Calling with no
         * arguments adds nothing, and a null array is rejected.
         */
        public Builder addRequiredBaseTopology(TopologyType... topologyTypes) {
            checkNull(topologyTypes);

            baseTopologies.addAll(Arrays.asList(topologyTypes));
            return this;
        }

        public TopologyDefinition build() {
            return new TopologyDefinition(topologyType, topologyProducer, baseTopologies.freeze());
        }

    }

}
