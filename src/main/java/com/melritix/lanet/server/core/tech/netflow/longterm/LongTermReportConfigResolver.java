package com.melritix.lanet.server.core.tech.netflow.longterm;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Merges configs that share a report type and flow technology type into one resolved config that
 * holds all of their flex search strings.
 */
public final class LongTermReportConfigResolver {

    private static final Logger LOGGER = LogManager.getLogger();

    private LongTermReportConfigResolver() {
    }

    public static List<ResolvedLongTermReportConfig> resolve(Collection<LongTermReportConfig> longTermReportConfigs) {
        ValidationUtils.checkNull(longTermReportConfigs);

        // Keyed by report type and technology type. Two configs with different technology
        // definitions but the same technology type are merged.
        Map<ImmutablePair<ReportTypeDto, FlowTechnologyType>, ResolvedLongTermReportConfig> condensorMap = new HashMap<>();
        for (LongTermReportConfig config : longTermReportConfigs) {
            LOGGER.info("resolving long term report " + config.getReportTypeDto() + "-" + config.getFlowTechnologyType().getDisplayName() + ", " + config.getFlexSearch());
            ImmutablePair<ReportTypeDto, FlowTechnologyType> key = new ImmutablePair<>(config.getReportTypeDto(), config.getFlowTechnologyType());

            ResolvedLongTermReportConfig resolved = condensorMap.get(key);
            if (resolved == null) {
                // The first config for a key supplies the report definition, technology definition
                // and accept-all flag.
                condensorMap.put(key, new ResolvedLongTermReportConfig(config));
                LOGGER.debug(() -> "putting first long term report " + config.getReportTypeDto() + "-" + config.getFlowTechnologyType().getDisplayName() +
                        " adding flexString: " + config.getFlexSearch());
            } else {

                // addFlexSearchString returns a new instance, so the map entry must be replaced.
                resolved = resolved.addFlexSearchString(config.getFlexSearch());
                condensorMap.put(key, resolved);

                // Once any config for a key accepts all on a failed search, the merged config does
                // too, unless it already has an empty search that matches all flows. The flag is
                // never cleared, because later adds copy it.
                if (config.isAcceptAllIfFlexSearchFails()) {
                    if (!resolved.isAcceptAllIfFlexSearchFails() && !resolved.isEmptySearch()) {
                        List<String> flexSearchStrings = resolved.getFlexSearchStrings();

                        // Rebuilt from the current config to take its accept-all flag, then the
                        // earlier strings are added back. A config with an empty search is not
                        // rebuilt, because getFlexSearchStrings would not carry that state.
                        resolved = new ResolvedLongTermReportConfig(config);
                        for (String string : flexSearchStrings) {
                            resolved = resolved.addFlexSearchString(string);
                        }

                        condensorMap.put(key, resolved);
                    }
                }

                LOGGER.info("combining long term reports " + config.getReportTypeDto() + "-" + config.getFlowTechnologyType().getDisplayName() + " and adding flexString: " +
                        config.getFlexSearch() + " to " + resolved.getFlexSearchStrings() + ", isEmptySearch: " + resolved.isEmptySearch() + ", isAcceptAllIfFlexSearchFails: " +
                        resolved.isAcceptAllIfFlexSearchFails());
            }
        }

        return new ArrayList<>(condensorMap.values());
    }
}
