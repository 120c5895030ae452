/*
 * Turns a double-clicked chart point into a flex-search filter string; each subclass picks which
 * protected builders to call and joins their results with " & ". Each builder returns an empty
 * string, or an empty set, when its input is null, empty or a placeholder name such as "Rest" or
 * "unknown". Callers therefore test for emptiness before joining. Site and service-provider
 * builders wrap one value in a ComposedFilter show element. The DSCP builder alone reads the
 * application-group properties through the services given to the constructor.
 */
package com.melritix.lanet.client.ui.dashboard.combined.listener;

import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.NFSiteDirection;
import com.melritix.lanet.commons.core.filter.ComposedFilter;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class ChartDoubleClickFlexSearchProcessor {
    /**
     * Placeholder chart labels that must not become site filters; processSiteFilter also rejects
     * "All Sites", but processSiteEntityFitler does not.
     */
    private static final List<String> UNSUPPORTED_SITE_NAMES = new ArrayList<>(Arrays.asList("All", "Rest", "unknown"));
    private static final List<String> UNSUPPORTED_SP_NAMES = new ArrayList<>(Arrays.asList("Rest", "unknown"));
    private static final String JOINING_WORD_TO = " to ";

    /**
     * Null when the no-argument constructor is used, and processApplicationFilter then always
     * returns an empty set.
     */
    private final ClientServices services;

    public ChartDoubleClickFlexSearchProcessor() {
        this.services = null;
    }

    /**
     * Fails fast on null services, so only the no-argument path leaves services null.
     */
    public ChartDoubleClickFlexSearchProcessor(ClientServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
    }


    /**
     * Returns the filter for the clicked category and series, or an empty string when nothing
     * should be filtered; none of the subclasses shown read series.
     */
    public abstract String processDoubleClick(String category, String series);

    protected String processSiteFilter(NFSiteDirection selectedSite) {
        if (selectedSite == null) {
            return "";
        }

        String site = selectedSite.getSite();
        if (site == null || site.isEmpty()) {
            return "";
        }

        // Direction decides which site syntax is used: DST gives the destination field, SRC gives
        // the source field, and any other value gives the undirected site field.
        if (!"All Sites".equals(site) && !UNSUPPORTED_SITE_NAMES.contains(site)) {
            String siteFlex;
            switch (selectedSite.getSiteDirection()) {
                case DST:
                    siteFlex = FlexSearchStringUtils.SITE_DESTINATION_FLEX_SYNTAX;
                    break;
                case SRC:
                    siteFlex = FlexSearchStringUtils.SITE_SOURCE_FLEX_SYNTAX;
                    break;
                default:
                    siteFlex = FlexSearchStringUtils.SITE_FLEX_SYNTAX;
                    break;
            }
            ComposedFilter.Builder flexSearchBuilder = ComposedFilter.getBuilder();
            flexSearchBuilder.addShowElement(siteFlex, new String[]{site});
            return flexSearchBuilder.build().getFlexSearchString();
        } else {
            return "";
        }
    }

    /**
     * Maps an application-group name to DSCP equality terms, one per UnsignedByte definition in
     * each PFR-type group with that name. For example, definitions 10 and 46 give DSCP_FLEX_SYNTAX
     * + "=10" and "=46". Because the result is a set, the same value from several definitions
     * appears once.
     */
    protected Set<String> processApplicationFilter(String appGroup) {
        Set<String> appFilters = new HashSet<>();

        if (services == null || appGroup == null || appGroup.isEmpty()) {
            return appFilters;
        }

        // Find the dscp value to use in the query
        Map<ApplicationGroupKey, ApplicationGroupDefinition> allProperties = services.getApplicationGroupPropertiesService().getAllProperties();
        for (Map.Entry<ApplicationGroupKey, ApplicationGroupDefinition> entry : allProperties.entrySet()) {
            ApplicationGroupKey applicationGroupKey = entry.getKey();
            // Both the group name and the PFR type must match; groups with that name but another
            // type are skipped.
            if (appGroup.equals(applicationGroupKey.getApplicationGroupName())
                    && applicationGroupKey.getType().equals(ApplicationGroupKey.Type.PFR.getTypeName())) {

                List<ApplicationDefinition<?>> definitions = entry.getValue().getDefinitions();
                // Definitions whose value is not an UnsignedByte are dropped, so a group with no
                // byte values adds nothing.
                appFilters.addAll(definitions.stream()
                        .filter(definition -> definition.getValue() instanceof UnsignedByte)
                        .map(definition -> {
                            UnsignedByte value = (UnsignedByte) definition.getValue();
                            return FlexSearchStringUtils.DSCP_FLEX_SYNTAX + "=" + Integer.toString(value.intValue());
                        })
                        .collect(Collectors.toList()));
            }
        }
        return appFilters;
    }

    /**
     * Builds a service-provider show filter for the clicked value unless it is "Rest" or
     * "unknown".
     */
    protected String processSPFilter(String sp) {
        if (sp == null || sp.isEmpty()) {
            return "";
        }

        if (UNSUPPORTED_SP_NAMES.contains(sp)) {
            return "";
        }

        ComposedFilter.Builder flexSearchBuilder = ComposedFilter.getBuilder();
        flexSearchBuilder.addShowElement(FlexSearchStringUtils.SP_FLEX_SYNTAX, new String[]{sp});
        return flexSearchBuilder.build().getFlexSearchString();
    }

    /**
     * Builds an entity-site filter for the clicked value; "All", "Rest" and "unknown" give an
     * empty string.
     */
    protected String processSiteEntityFitler(String site) {
        if (site == null || site.isEmpty()) {
            return "";
        }

        if (UNSUPPORTED_SITE_NAMES.contains(site)) {
            return "";
        }

        ComposedFilter.Builder flexSearchBuilder = ComposedFilter.getBuilder();
        flexSearchBuilder.addShowElement(FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX, new String[]{site});
        return flexSearchBuilder.build().getFlexSearchString();
    }

    protected String processSitePairFilter(String siteToSite) {
        if (siteToSite == null || siteToSite.isEmpty()) {
            return "";
        }

        // The label must hold exactly one " to ", so "A to B" splits into source "A" and
        // destination "B". "A to B to C", a label without " to ", and "A to " (whose trailing
        // empty part split drops) all return an empty string.
        String[] split = siteToSite.split(JOINING_WORD_TO);
        if (split.length != 2) {
            return "";
        }
        String srcSite = split[0];
        String dstSite = split[1];

        // The pair is dropped when either end is a placeholder, so no filter is built on one side
        // only.
        if (UNSUPPORTED_SITE_NAMES.contains(srcSite) || UNSUPPORTED_SITE_NAMES.contains(dstSite)) {
            return "";
        }

        ComposedFilter.Builder flexSearchBuilder = ComposedFilter.getBuilder();
        // Adds both elements to one builder, so the result restricts source and destination
        // together.
        flexSearchBuilder.addShowElement(FlexSearchStringUtils.SITE_SOURCE_FLEX_SYNTAX, new String[]{srcSite})
                .addShowElement(FlexSearchStringUtils.SITE_DESTINATION_FLEX_SYNTAX, new String[]{dstSite});
        return flexSearchBuilder.build().getFlexSearchString();
    }
}
