/*
 * Accepts a flow record when it matches both a display filter and a switched-time duration filter,
 * using one combined matcher that the factory builds from the two. The matcher and a wrapper
 * factory without any country lookup are created lazily on the first call and then reused. A
 * record passes when the matcher returns any non-null colour mapping. A missing display filter
 * rejects every record.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ReturnObjectValueMatcher;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterReturnObjectMatcherFactory;
import com.melritix.lanet.netflow.filters.display.NFServerValueObjectWrapperFactory;
import com.melritix.lanet.netflow.filters.display.NFServerValueObjectWrapperFactoryImpl;
import com.melritix.lanet.netflow.filters.display.NFValueObject;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.server.core.tech.netflow.filter.ResolvedNFSwitchedTimeDurationFilter;

public class DisplayNetFlowSwitchTimeFilter implements Filter {

    private final ResolvedNFDisplayFilter displayFilter;
    /**
     * Passed unchanged to the factory; this class does not check it for null.
     */
    private final ResolvedNFSwitchedTimeDurationFilter switchedTimeDurationFilter;

    private transient volatile NFServerValueObjectWrapperFactory wrapperFactory;
    private transient volatile ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher;

    public DisplayNetFlowSwitchTimeFilter(ResolvedNFDisplayFilter displayFilter, ResolvedNFSwitchedTimeDurationFilter switchedTimeDurationFilter) {
        this.displayFilter = displayFilter;
        this.switchedTimeDurationFilter = switchedTimeDurationFilter;
    }

    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
        // Nope we don't support that here!
    }

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {
        // Checked before setupMatcher, so with no display filter accept never builds the matcher
        // and rejects every record.
        if (displayFilter == null) {
            return false;
        }
        setupMatcher();
        return null != matcher.matches(wrapperFactory.getFlowValueObjectWrapper(flexDataRecord));
    }

    private void setupMatcher() {
        if (wrapperFactory == null) {
            // Null is passed since country lookup is not supported here.
            wrapperFactory = new NFServerValueObjectWrapperFactoryImpl(null);
        }
        if (matcher == null) {
            NFDisplayFilterReturnObjectMatcherFactory matcherFactory = new NFDisplayFilterReturnObjectMatcherFactory();
            // Unlike the other display filters, this uses the flow-duration variant of the
            // factory, so the switched-time condition is part of the same matcher.
            matcher = matcherFactory.getNetflowDisplayFilterFlowDurationMatcher(
                    displayFilter,
                    switchedTimeDurationFilter,
                    ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting(),
                    ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting(),
                    false);
        }
    }

    @Override
    public boolean isValid() {
        // Unlike accept, this builds the matcher even when the display filter is null.
        setupMatcher();
        return matcher != null;
    }
}
