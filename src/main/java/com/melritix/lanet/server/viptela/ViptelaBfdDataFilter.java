package com.melritix.lanet.server.viptela;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Every set is stored as an ImmutableSet, so a filter can be shared without copying.
 */
@Immutable
public final class ViptelaBfdDataFilter {
    /**
     * With all five sets null, every dimension becomes an empty set, which means accept every
     * value.
     */
    public static final ViptelaBfdDataFilter ACCEPT_ALL_FILTER = new ViptelaBfdDataFilter(null, null, null, null, null);

    private final ImmutableSet<String> srcSites;
    private final ImmutableSet<String> dstSites;
    private final ImmutableSet<String> srcServiceProviders;
    private final ImmutableSet<String> dstServiceProviders;
    private final boolean isSourceOrDestination;
    private final ImmutableSet<String> slaClassNames;

    /**
     * Constructor for any dimensions in an SD-WAN. Specifying nulls indicates acceptance of all values.
     *
     * @param srcSites The labels/names for which sites the tunnel source can be.
     * @param dstSites The labels/names for which sites the tunnel destination can be.
     * @param srcServiceProviders The labels/names for which service providers the tunnel source can be..
     * @param dstServiceProviders The labels/names for which service providers the tunnel destination can be.
     * @param slaClassNames The SLA class names to which a tunnel belongs.
     */
    @SuppressWarnings("unchecked")
    public ViptelaBfdDataFilter(Set<String> srcSites,
                                Set<String> dstSites,
                                Set<String> srcServiceProviders,
                                Set<String> dstServiceProviders,
                                Set<String> slaClassNames) {
        this.srcSites = toEmptyOrImmutableSet(srcSites);
        this.dstSites = toEmptyOrImmutableSet(dstSites);
        this.srcServiceProviders = toEmptyOrImmutableSet(srcServiceProviders);
        this.dstServiceProviders = toEmptyOrImmutableSet(dstServiceProviders);
        // The five-argument form always keeps the strict pairing: source values come from the src
        // sets and destination values from the dst sets.
        this.isSourceOrDestination = false;
        this.slaClassNames = toEmptyOrImmutableSet(slaClassNames);
    }

    /**
     * Constructor for any dimensions in an SD-WAN. Specifying nulls indicates acceptance of all values.
     *
     * @param srcSites The labels/names for which sites the tunnel source can be.
     * @param dstSites The labels/names for which sites the tunnel destination can be.
     * @param srcServiceProviders The labels/names for which service providers the tunnel source can be..
     * @param dstServiceProviders The labels/names for which service providers the tunnel destination can be.
     * @param isSourceOrDestination If true, allows both source and destination IPs to be taken from both source and
     *                              destination parameters independently. If false, sets source to one of the values in
     *                              src* fields and the destination ones takes from dst* fields.
     * @param slaClassNames The SLA class names to which a tunnel belongs.
     */
    @SuppressWarnings("unchecked")
    public ViptelaBfdDataFilter(Set<String> srcSites,
                                Set<String> dstSites,
                                Set<String> srcServiceProviders,
                                Set<String> dstServiceProviders,
                                boolean isSourceOrDestination,
                                Set<String> slaClassNames) {
        this.srcSites = toEmptyOrImmutableSet(srcSites);
        this.dstSites = toEmptyOrImmutableSet(dstSites);
        this.srcServiceProviders = toEmptyOrImmutableSet(srcServiceProviders);
        this.dstServiceProviders = toEmptyOrImmutableSet(dstServiceProviders);
        this.isSourceOrDestination = isSourceOrDestination;
        this.slaClassNames = toEmptyOrImmutableSet(slaClassNames);
    }

    /**
     * After construction a null set and an empty set look the same, so both mean no restriction on
     * that dimension.
     */
    private static <T> ImmutableSet<T> toEmptyOrImmutableSet(Set<T> set) {
        return set == null ? CollectionUtils.emptyImmutableSet() : CollectionUtils.toImmutableSet(set);
    }

    /**
     * The getters return the stored immutable sets, so callers cannot change the filter through
     * them.
     */
    public Set<String> getSrcSites() {
        return srcSites;
    }

    public Set<String> getDstSites() {
        return dstSites;
    }

    public Set<String> getSrcServiceProviders() {
        return srcServiceProviders;
    }

    public Set<String> getDstServiceProviders() {
        return dstServiceProviders;
    }

    public boolean isSourceOrDestination() {
        return isSourceOrDestination;
    }

    public Set<String> getSlaClassNames() {
        return slaClassNames;
    }
}
