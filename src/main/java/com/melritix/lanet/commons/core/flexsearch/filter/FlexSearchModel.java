package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Describes how a flex search shall be evaluated by the {@link FlexFilterEvaluator}.
 */
@Immutable
public final class FlexSearchModel {

    private final String flexSearchString;
    /**
     * Null means any key is accepted, while an empty set rejects every key. The evaluator checks
     * lower-cased keys against this set, so entries need to be lower case to match.
     */
    private final ImmutableSet<String> acceptedFlexIdentifiers;
    private final boolean expandToIncludeAllDevicesInSiteForSP;

    /**
     * Constructor.
     *
     * @param flexSearchString the search string that is being evaluated.
     */
    public FlexSearchModel(String flexSearchString) {
        // Defaults to accepting any key, with SP expansion off.
        this(flexSearchString, null, false);
    }

    /**
     * Constructor.
     *
     * @param flexSearchString the search string that is being evaluated.
     * @param expandToIncludeAllDevicesInSiteForSP While evaluating the search string if an SP is found
     *                                             then if this value will determine if
     *                                             An SP within the search should cause all of its devices to also get configured into the result.  This will be
     *                                             true if the resolved filter chain will be used for configuring an SP but all other SP searches
     *                                             should get this false.
     *
     */
    public FlexSearchModel(String flexSearchString, boolean expandToIncludeAllDevicesInSiteForSP) {
        this(flexSearchString, null, expandToIncludeAllDevicesInSiteForSP);
    }

    /**
     * Constructor.
     *
     * @param flexSearchString the search string that is being evaluated.
     * @param acceptedFlexIdentifiers if not null then only these identifiers will be accepted and no others.
     *                                If null then any 'already registered' identifiers will be allowed.
     */
    public FlexSearchModel(String flexSearchString, Set<String> acceptedFlexIdentifiers) {
        // SP expansion is off for models built this way.
        this(flexSearchString, acceptedFlexIdentifiers, false);
    }

    /**
     * Constructor.
     *
     * @param flexSearchString the search string that is being evaluated.
     * @param acceptedFlexIdentifiers if not null then only these identifiers will be accepted and no others.
     *                                If null then any 'already registered' identifiers will be allowed.
     * @param expandToIncludeAllDevicesInSiteForSP While evaluating the search string if an SP is found
     *                                             then if this value will determine if
     *                                             An SP within the search should cause all of its devices to also get configured into the result.  This will be
     *                                             true if the resolved filter chain will be used for configuring an SP but all other SP searches
     *                                             should get this false.
     *
     */
    private FlexSearchModel(String flexSearchString, Set<String> acceptedFlexIdentifiers, boolean expandToIncludeAllDevicesInSiteForSP) {
        // A null search string is rejected here, so every model carries a string.
        ValidationUtils.checkNull(flexSearchString);
        this.flexSearchString = flexSearchString;
        // Null stays null instead of becoming an empty set, because the two mean opposite things
        // to the evaluator.
        this.acceptedFlexIdentifiers = (acceptedFlexIdentifiers == null) ? null : CollectionUtils.toImmutableSet(acceptedFlexIdentifiers);
        this.expandToIncludeAllDevicesInSiteForSP = expandToIncludeAllDevicesInSiteForSP;
    }

    /**
     * @return the search string that is being evaluated.
     */
    public String getFlexSearchString() {
        return flexSearchString;
    }

    /**
     * @return the only identifiers that are accepted, or null if any identifier is allowed.
     */
    public Set<String> getAcceptedFlexIdentifiers() {
        return acceptedFlexIdentifiers;
    }

    /**
     * @return if SP should be configured with all of its devices when resolving a flex search string to include SPs.
     */
    public boolean isExpandToIncludeAllDevicesInSiteForSP() {
        return expandToIncludeAllDevicesInSiteForSP;
    }
}
