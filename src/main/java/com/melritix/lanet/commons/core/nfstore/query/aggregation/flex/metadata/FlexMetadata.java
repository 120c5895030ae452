/*
 * Immutable, serializable description of a flex aggregation: which info element ids may be drilled
 * down on, which may be aggregated, and whether flows were sampled and a sampler multiplier
 * applied. The constructors chain from fewest to most arguments, and all of them end in the
 * four-argument one, which checks and converts both collections. Because equals and hashCode cover
 * all four fields, two instances built from equal id sets and flags compare equal and hash alike,
 * so they can serve as map keys.
 */
package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class FlexMetadata implements Serializable {

    private final Set<InfoElementId> drilldownInfoElementIds;
    /**
     * Exposed through getAggregateableInfoElementIds and printed as aggregateableInfoElementIds,
     * so the field name differs from the public name.
     */
    private final Set<InfoElementId> aggregateInfoElementIds;
    private final boolean flowsSampled;
    private final boolean samplerMultiplierUsed;

    /**
     * Produces empty drilldown and aggregate sets, with both flags false through the
     * two-collection constructor.
     */
    public FlexMetadata() {
        this(CollectionUtils.<InfoElementId>emptyImmutableSet(),
                CollectionUtils.<InfoElementId>emptyImmutableSet());
    }

    /**
     * Both sampling flags default to false here.
     */
    public FlexMetadata(final Collection<InfoElementId> drilldownInfoElementIds, final Collection<InfoElementId> aggregateableInfoElementIds) {
        this(drilldownInfoElementIds, aggregateableInfoElementIds, false, false);
    }

    public FlexMetadata(final Collection<InfoElementId> drilldownInfoElementIds, final Collection<InfoElementId> aggregateableInfoElementIds, final boolean flowsSampled, final boolean samplerMultiplierUsed) {
        ValidationUtils.checkNull(drilldownInfoElementIds);
        ValidationUtils.checkNull(aggregateableInfoElementIds);
        // The fields hold the sets returned by CollectionUtils.toImmutableSet, and the getters
        // hand out exactly these sets; duplicate ids in an input collection collapse to one entry.
        this.drilldownInfoElementIds = CollectionUtils.toImmutableSet(drilldownInfoElementIds);
        this.aggregateInfoElementIds = CollectionUtils.toImmutableSet(aggregateableInfoElementIds);
        this.flowsSampled = flowsSampled;
        this.samplerMultiplierUsed = samplerMultiplierUsed;
    }

    public Set<InfoElementId> getDrilldownInfoElementIds() {
        return this.drilldownInfoElementIds;
    }

    public Set<InfoElementId> getAggregateableInfoElementIds() {
        return this.aggregateInfoElementIds;
    }

    public boolean isFlowsSampled() {
        return this.flowsSampled;
    }

    public boolean isSamplerMultiplierUsed() {
        return this.samplerMultiplierUsed;
    }

    /**
     * The class is final, so the instanceof test here acts as an exact-class check and equality
     * stays symmetric. The flags are compared first as a cheap exit, and the sets are compared by
     * Set equality, which ignores iteration order.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof FlexMetadata)) {
            return false;
        }
        final FlexMetadata m = (FlexMetadata) o;
        return this.flowsSampled == m.flowsSampled
                && this.samplerMultiplierUsed == m.samplerMultiplierUsed
                && Objects.equals(this.drilldownInfoElementIds, m.drilldownInfoElementIds)
                && Objects.equals(this.aggregateInfoElementIds, m.aggregateInfoElementIds);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, with the booleans autoboxed, so equal instances
        // always produce equal hashes.
        return Objects.hash(this.drilldownInfoElementIds, this.aggregateInfoElementIds, this.flowsSampled, this.samplerMultiplierUsed);
    }

    @Override
    public String toString() {
        // The flowsSampled field is printed under the label areFlowsSampled.
        return "FlexMetadata[" +
                "drilldownInfoElementIds=" + this.drilldownInfoElementIds +
                "," +
                "aggregateableInfoElementIds=" + this.aggregateInfoElementIds +
                "," +
                "areFlowsSampled=" + this.flowsSampled +
                "," +
                "samplerMultiplierUsed=" + this.samplerMultiplierUsed +
                "]";
    }
}
