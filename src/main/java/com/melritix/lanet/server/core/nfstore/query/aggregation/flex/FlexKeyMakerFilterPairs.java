/*
 * Holds an ordered list of key-maker/filter pairs and derives from it a parallel array of makers
 * and a parallel list of filters. The same index refers to the same pair in all three. A flag
 * records whether any filter is set. The static copier rebuilds the pairs with fresh makers from
 * each maker's makeNew, keeping names and filters.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FlexKeyMakerFilterPairs implements Serializable {

    private final ImmutableList<FlexKeyMakerFilterPair> pairs;
    private final int pairsSize;
    private final FlexKeyMaker[] flexKeyMakers;
    private final ImmutableList<Filter> filters;
    private final boolean containsFilters;

    /**
     * Names and filter references are reused; only the key makers are replaced, each by its own
     * makeNew result.
     */
    public static FlexKeyMakerFilterPairs makeNewFlexKeyMakers(final FlexKeyMakerFilterPairs flexKeyMakerFilterPairs) {
        ValidationUtils.checkNull(flexKeyMakerFilterPairs);

        final List<FlexKeyMakerFilterPair> newFlexKeyMakerFilterPairs = new ArrayList<>();
        for (final FlexKeyMakerFilterPair pair : flexKeyMakerFilterPairs.pairs) {
            newFlexKeyMakerFilterPairs
                    .add(new FlexKeyMakerFilterPair(pair.getName(), pair.getFlexKeyMaker().makeNew(), pair.getFlexKeyMakerFilter()));
        }

        return new FlexKeyMakerFilterPairs(newFlexKeyMakerFilterPairs);
    }

    public FlexKeyMakerFilterPairs(final FlexKeyMakerFilterPair... pairs) {
        this(Arrays.asList(pairs));
    }

    /**
     * The maker array and the filter list are filled in pair order, so index i in both matches
     * pair i.
     */
    public FlexKeyMakerFilterPairs(final List<FlexKeyMakerFilterPair> pairs) {
        ValidationUtils.checkNull(pairs);

        this.pairs = CollectionUtils.toImmutableList(pairs);
        pairsSize = this.pairs.size();
        this.flexKeyMakers = new FlexKeyMaker[this.pairs.size()];
        final List<FlexKeyMaker> flexKeyMakersList = new ArrayList<>();
        for (final FlexKeyMakerFilterPair pair : this.pairs) {
            flexKeyMakersList.add(pair.getFlexKeyMaker());
        }
        flexKeyMakersList.toArray(flexKeyMakers);
        this.filters = pairs.stream().map(p -> p.getFlexKeyMakerFilter()).collect(ImmutableCollectors.toImmutableList());
        // True as soon as one pair has a non-null filter; an empty pair list gives false.
        this.containsFilters = filters.stream().anyMatch(f -> f != null);
    }

    /**
     * Keeps the caller's array itself, not a copy, and wraps each maker in a pair with an empty
     * name and no filter.
     */
    public FlexKeyMakerFilterPairs(final FlexKeyMaker... flexKeyMakers) {
        ValidationUtils.checkNull(flexKeyMakers);

        this.flexKeyMakers = flexKeyMakers;
        // One null per maker, so getFlexKeyMakerFilter returns null for every valid index.
        this.filters = CollectionUtils.toImmutableList(Collections.nCopies(flexKeyMakers.length, null));
        this.containsFilters = false;

        final List<FlexKeyMakerFilterPair> pairs = new ArrayList<>();
        for (final FlexKeyMaker aggregationType : this.flexKeyMakers) {
            pairs.add(new FlexKeyMakerFilterPair("", aggregationType, null));
        }
        this.pairs = CollectionUtils.toImmutableList(pairs);
        pairsSize = this.pairs.size();
    }

    public FlexKeyMaker[] getFlexKeyMakers() {
        return flexKeyMakers;
    }

    public List<List<FlexKeyMaker>> getExpandedFlexKeyMakers() {
        // Gives one inner list per maker, in the same order as the maker array.
        return Arrays.stream(flexKeyMakers).map(FlexKeyMaker::getExpandedFlexKeyMakers).collect(ImmutableCollectors.toImmutableList());
    }

    public int pairsSize() {
        return pairsSize;
    }

    public ImmutableList<FlexKeyMakerFilterPair> getPairs() {
        return CollectionUtils.toImmutableList(pairs);
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public FlexKeyMaker getFlexKeyMaker(int index) {
        // An index outside zero to pairsSize minus one throws ArrayIndexOutOfBoundsException.
        return flexKeyMakers[index];
    }

    public Filter getFlexKeyMakerFilter(final int index) {
        return filters.get(index);
    }

    public boolean containsFilters() {
        return containsFilters;
    }

}
