/*
 * Builds the flex filter for one drill-down step. The previous search string from DrillDownConfig
 * is parsed into a base filter. A new filter is then built from the configured flow, identifiers,
 * mapped values and options through FlexFilterEntryResolver. Finally, the new filter is merged
 * over the base one. The config is read on every build2 call, so changes made through its setters
 * after construction are picked up.
 */
package com.melritix.lanet.common.core.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Resolver to be used to create {@link FlexFilterEntry} from various entities
 */
public class DrillDownEngine {

    private final static Logger LOGGER = LogManager.getLogger();

    private final FlexFilterEvaluator flexFilterEvaluator;
    private final FlexFilterEntryResolver entryResolver;
    private final DrillDownConfig config;

    public DrillDownEngine(DrillDownConfig config, HistoricalDeviceInfoService historicalDeviceInfoService, FlexFilterEvaluator flexFilterEvaluator) {
        ValidationUtils.checkNull(config);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(flexFilterEvaluator);

        this.config = config;
        this.flexFilterEvaluator = flexFilterEvaluator;
        this.entryResolver = new FlexFilterEntryResolver(historicalDeviceInfoService);
    }

    public FlexFilterEntry build2() {
        final List<InfoElementId> identifiers = config.getIdentifiers();

        String searchString = config.getPrevFlexSearchString();
        FlexFilterEntry baseFilter = null;
        // A parse failure is only logged at debug level and leaves baseFilter null. A bad previous
        // search string therefore yields a filter built from the identifiers alone, or null when
        // there are no identifiers.
        try { baseFilter = flexFilterEvaluator.evaluateFlexSearchString(searchString); } catch (Exception e) { LOGGER.debug("", e); }

        // With nothing to drill on, the parsed previous filter is returned as is, possibly null.
        if (identifiers == null || identifiers.isEmpty()) {
            return baseFilter;
        }

        /* convert basic filter into a flex filter */
        FlexFilterEntry flexFilterEntry = entryResolver.createFlexFilterEntry(
            new FlexFilterEntryConfig(config.getFlow(), config.getIdentifiers(), config.getMappedValues(), config.getOptionsManager()));

        /* merge flex filter into current filter */
        flexFilterEntry = FlexFilterEntryMergingUtils.mergeFlexFilterEntries(flexFilterEntry, baseFilter);
        return flexFilterEntry;
    }

    /**
     * Static pass-through to the package-private merge. Elements of the first argument's chains
     * override the target's elements that have the same info element id.
     */
    public static FlexFilterEntry mergeFlexFilterEntriesManual(FlexFilterEntry flexFilterEntry, FlexFilterEntry targetFlexFilterEntry) {
        return FlexFilterEntryMergingUtils.mergeFlexFilterEntries(flexFilterEntry, targetFlexFilterEntry);
    }
}
