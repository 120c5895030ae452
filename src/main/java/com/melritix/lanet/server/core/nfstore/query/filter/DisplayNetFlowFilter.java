/*
 * Decides whether a flow record passes one resolved display filter, where a filter with no entries
 * passes every record. The matcher and the value-object wrapper factory are built lazily on the
 * first accept or isValid call and then reused. A record passes when the matcher returns any
 * non-null colour mapping for its wrapped values. The country lookup must be set before that first
 * call, because the wrapper factory captures it once when it is created.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ReturnObjectValueMatcher;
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
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNetflowDisplayFilterSettingsEntry;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements NetFlow queries support for the new advanced display filters
 */
public class DisplayNetFlowFilter implements Filter {

    private static final Logger LOGGER = LogManager.getLogger();

    private final String name;
    private final ResolvedNFDisplayFilter displayFilter;
    /**
     * Computed once in the constructor from the entry count, so later changes to the filter's
     * entries are not seen here.
     */
    private final boolean isEmpty;

    private volatile CountryLookup countryLookup;

    private transient volatile ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher;
    private transient volatile NFServerValueObjectWrapperFactory wrapperFactory;

    public DisplayNetFlowFilter(ResolvedNFDisplayFilter displayFilter) {
        // The name defaults to an empty string; the other constructor rejects null for both
        // arguments.
        this(displayFilter,"" );
    }

    public DisplayNetFlowFilter(ResolvedNFDisplayFilter displayFilter, String name) {
        ValidationUtils.checkNull(displayFilter);
        ValidationUtils.checkNull(name);
        this.displayFilter = displayFilter;
        List<ResolvedNetflowDisplayFilterSettingsEntry> filterEntries = this.displayFilter.getFilterEntries();
        isEmpty = filterEntries.size() == 0;
        this.name = name;
    }

    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
        // Only takes effect if set before setupMatcher first runs; after that the wrapper factory
        // already holds the earlier value, which may be null.
        this.countryLookup = countryLookup;
    }

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {
        // If no entries ==> all accepted
        if (isEmpty) {
            // Skips building the matcher entirely, so an empty filter costs nothing per record.
            return true;
        }
        setupMatcher();
        // A null result means no colour mapping matched, so the record is rejected.
        return null != matcher.matches(wrapperFactory.getFlowValueObjectWrapper(flexDataRecord));
    }

    /**
     * Each object is created only while its field is still null, so repeated calls are cheap and
     * the first call fixes both objects for the life of this filter.
     */
    private void setupMatcher() {
        if (wrapperFactory == null) {
            wrapperFactory = new NFServerValueObjectWrapperFactoryImpl(countryLookup);
        }
        if (matcher == null) {
            NFDisplayFilterReturnObjectMatcherFactory matcherFactory = new NFDisplayFilterReturnObjectMatcherFactory();
            matcher = matcherFactory.getNetflowDisplayFilterMatcher(
                    displayFilter,
                    ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting(),
                    ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting(),
                    false);
        }
    }

    @Override
    public boolean isValid() {
        setupMatcher();
        return matcher != null;
    }

    public String getName() {
        return name;
    }

    public ResolvedNFDisplayFilter getDisplayFilter() {
        return displayFilter;
    }
}
