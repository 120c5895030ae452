/*
 * Accepts a flow record only when it matches every display filter given, combined with AND. On the
 * first accept or isValid call, setupMatcher builds one matcher per filter and chains them through
 * the matchers helper. The same call creates the wrapper factory with whatever country lookup has
 * been set by then. A record passes when the combined matcher returns a non-null colour mapping.
 * With no filters, no matcher is built and isValid returns false.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ReturnObjectValueMatcher;
import com.melritix.commons.util.ReturnObjectValueMatchers;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterReturnObjectMatcherFactory;
import com.melritix.lanet.netflow.filters.display.NFServerValueObjectWrapperFactory;
import com.melritix.lanet.netflow.filters.display.NFServerValueObjectWrapperFactoryImpl;
import com.melritix.lanet.netflow.filters.display.NFValueObject;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements NetFlow queries support for the new advanced display filters
 * We can add multiple filters. They are all checked in ANDs
 */
public class DisplayNetFlowMultipleFilter implements Filter {

    private static final Logger LOGGER = LogManager.getLogger();

    private volatile CountryLookup countryLookup;

    private transient volatile NFServerValueObjectWrapperFactory wrapperFactory;
    private transient volatile ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher;

    /**
     * The order of the filters sets the order of the AND chain.
     */
    private final List<ResolvedNFDisplayFilter> resolvedDisplayFilters = new ArrayList<>();

    public DisplayNetFlowMultipleFilter(ResolvedNFDisplayFilter... displayFilters) {
        ValidationUtils.checkNull(displayFilters);
        // Only a null array is rejected; its filters are copied into this list.
        resolvedDisplayFilters.addAll(Arrays.asList(displayFilters));
    }

    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
        this.countryLookup = countryLookup;
    }

    public List<ResolvedNFDisplayFilter> getResolvedNFDisplayFilter() {
        // Returns the internal list itself; filters added through it after the matcher has been
        // built are not part of the matching.
        return resolvedDisplayFilters;
    }

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {
        setupMatcher();

        return null != matcher.matches(wrapperFactory.getFlowValueObjectWrapper(flexDataRecord));
    }

    private void setupMatcher() {
        if (wrapperFactory == null) {
            wrapperFactory = new NFServerValueObjectWrapperFactoryImpl(countryLookup);
        }
        if (matcher == null) {
            if (resolvedDisplayFilters.size() >= 1) {
                NFDisplayFilterReturnObjectMatcherFactory matcherFactory = new NFDisplayFilterReturnObjectMatcherFactory();
                // This local shadows the field, so the field is assigned only after the whole
                // chain is built and never holds a partial combination.
                ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher = matcherFactory.getNetflowDisplayFilterMatcher(
                        resolvedDisplayFilters.get(0),
                        ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting(),
                        ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting(),
                        false);
                ReturnObjectValueMatchers<NFValueObject, ResolvedColorMappingDefinition> matchers = new ReturnObjectValueMatchers<>();
                // Folds from the left: with three filters A, B and C the result is and(and(A, B),
                // C).
                for (int i = 1; i < resolvedDisplayFilters.size(); i++) {
                    ResolvedNFDisplayFilter displayFilter = resolvedDisplayFilters.get(i);
                    matcher = matchers.and(matcher, matcherFactory.getNetflowDisplayFilterMatcher(
                            displayFilter,
                            ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting(),
                            ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting(),
                            false));
                }
                this.matcher = matcher;
            }
        }
    }

    @Override
    public boolean isValid() {
        setupMatcher();
        // False when the filter list is empty, since setupMatcher then leaves the matcher null.
        return matcher != null;
    }

}
