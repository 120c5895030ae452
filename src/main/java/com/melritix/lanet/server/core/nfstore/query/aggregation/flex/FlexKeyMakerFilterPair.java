/*
 * Groups a name, a key maker and an optional filter that is applied alongside that maker; name and
 * maker must be non-null, while the filter may be null.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.io.Serializable;

public class FlexKeyMakerFilterPair implements Serializable {

    private final String name;
    private final FlexKeyMaker flexKeyMaker;
    /**
     * Not checked for null; a null here means the maker has no filter.
     */
    private final Filter flexKeyMakerFilter;

    public FlexKeyMakerFilterPair(final String name, final FlexKeyMaker flexKeyMaker, final Filter flexKeyMakerFilter) {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(flexKeyMaker);

        this.name = name;
        this.flexKeyMaker = flexKeyMaker;
        this.flexKeyMakerFilter = flexKeyMakerFilter;
    }

    public String getName() {
        return name;
    }

    public FlexKeyMaker getFlexKeyMaker() {
        return flexKeyMaker;
    }

    public Filter getFlexKeyMakerFilter() {
        return flexKeyMakerFilter;
    }

}
