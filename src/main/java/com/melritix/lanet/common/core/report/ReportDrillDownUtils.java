/*
 * Builds the list of report definitions a user can drill down or pivot into from a flow, then
 * keeps only the ones the available flow metadata can feed. getDrillDownAndPivotReports gathers
 * built-in reports and dynamic custom reports in a fixed order and then passes them to
 * filterSupportedReports. That filter first checks that the report's technology type was
 * discovered in the metadata. It then checks that at least one of the report's key makers can be
 * built from the metadata's drill-down info element IDs.
 */
package com.melritix.lanet.common.core.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowTimeSeriesReport;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeMetadataMatcher;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementSemantics;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexDscpKeyMaker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class ReportDrillDownUtils {

    private ReportDrillDownUtils() {
    }

    /**
     * Order of the result: reports with no group (reversed), then each visible group in enum
     * order, then dynamic custom reports sorted by name; filtering keeps this order.
     */
    public static List<ReportDefinition> getDrillDownAndPivotReports(
            FlexMetadata metadata, Collection<CustomReport> customNetflowReports) {
        ValidationUtils.checkNull(metadata);
        List<ReportDefinition> definitions = new ArrayList<>();
        // A new manager is created on each call, so reversing its no-group list below affects only
        // this call's data.
        ReportConfigurationManager manager = new ReportConfigurationManager();
        List<ReportDefinition> reportsWithNoGroup = manager.getReportsWithNoGroup();
        Collections.reverse(reportsWithNoGroup);
        definitions.addAll(reportsWithNoGroup);
        for (ReportGroup group : ReportGroup.values()) {
            // Groups are checked with a null second argument, so hiding depends only on the group
            // here.
            if (!ReportConfigurationManager.shouldHideReportGroup(group, null)) {
                definitions.addAll(manager.getReports(group));
            }
        }

        // Add custom reports that are dynamic to the list.
        if (customNetflowReports != null) {
            // Only NetFlowTimeSeriesReport instances of DYNAMIC type that have a non-null
            // definition are added.
            List<ReportDefinition> dynamicReportInternalDefinitions = customNetflowReports.stream()
                    .filter(NetFlowTimeSeriesReport.class::isInstance)
                    .map(NetFlowTimeSeriesReport.class::cast)
                    .filter(report -> ReportTypeDto.DYNAMIC.equals(report.getReportType()))
                    .sorted(Comparator.comparing(CustomReport::getName))
                    .map(NetFlowTimeSeriesReport::getReportDefinition)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // Could re-add duplicated report definitions. Need to avoid.
            for (ReportDefinition dynamicReportInternalDefinition : dynamicReportInternalDefinitions) {
                // Duplicates are found with contains, that is with ReportDefinition.equals, by a
                // linear scan over everything collected so far.
                if (!definitions.contains(dynamicReportInternalDefinition)) {
                    definitions.add(dynamicReportInternalDefinition);
                }
            }
        }

        return filterSupportedReports(definitions, metadata);
    }

    /**
     * Returns a new list and leaves the input unchanged; empty definitions or an empty drill-down
     * ID set give an empty list.
     */
    static List<ReportDefinition> filterSupportedReports(List<ReportDefinition> definitions, FlexMetadata metadata) {
        ValidationUtils.checkNull(definitions);
        ValidationUtils.checkNull(metadata);

        Set<InfoElementId> drilldownInfoElementIds = metadata.getDrilldownInfoElementIds();
        
        if (definitions.isEmpty() || drilldownInfoElementIds.isEmpty()) {
            return new ArrayList<>();
        }
        
        // The matcher is built from all known technology type definitions plus a single-element
        // NETFLOW list, and reports which types the metadata shows.
        FlowTechnologyTypeMetadataMatcher matcher =
                new FlowTechnologyTypeMetadataMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(),
                        Collections.singletonList(FlowTechnologyType.NETFLOW));

        Set<FlowTechnologyType> supportedTechnologyTypes = matcher.getTypesDiscovered(metadata);

        List<ReportDefinition> supportedReportDefinitions = new ArrayList<>();
        for (ReportDefinition report : definitions) {
            // A report is dropped at once when its technology type was not discovered, before any
            // key maker is checked.
            if (!supportedTechnologyTypes.contains(report.getFlowTechnologyType())) {
                continue;
            }

            // Given FlexMetaData (which contains InfoElementIds), determine if the report's KeyMakers support it.
            // If there is a KeyMaker whose key elements are all contained in the MetaData, we can support it.
            boolean metadataHasNecessaryInfoElementIds = false;
            // A report is kept once any key maker passes. Once set, the flag is never reset, so
            // later key makers can't undo a pass.
            if (report.getFlexKeyMakers().length > 0) {
                for (FlexKeyMaker keyMaker : report.getFlexKeyMakers()) {
                    // A DSCP key maker passes when any one of its key element ID collections is
                    // fully contained in the drill-down IDs.
                    if (keyMaker instanceof FlexDscpKeyMaker) {
                        FlexDscpKeyMaker km = (FlexDscpKeyMaker) keyMaker;
                        for (Collection<InfoElementId> keyElementIds : km.getKeyElementIds()) {
                            if (drilldownInfoElementIds.containsAll(keyElementIds)) {
                                metadataHasNecessaryInfoElementIds = true;
                                // This break leaves only the loop over ID collections; the loop
                                // over key makers continues, but the flag stays true.
                                break;
                            }
                        }
                    } else {
                        // Sometimes it's the required InfoElementIds OR sometimes it's the key fragment
                        if (drilldownInfoElementIds.containsAll(keyMaker.getRequiredIds())
                                || drilldownInfoElementIds.containsAll(keyMaker.getKeyTemplate().getInfoElementIds())) {
                            metadataHasNecessaryInfoElementIds = true;
                            // go to the next report! (outer loop)
                            break;
                        } else {
                            // Check if the required InfoElementIds with identifier semantics are all available.
                            Set<InfoElementId> requiredIds = keyMaker.getRequiredIds();
                            // Fallback: only required IDs with identifier semantics must be
                            // present. Example: required {A identifier, B counter} with drill-down
                            // IDs {A} passes. With no identifier IDs the set is empty, and
                            // containsAll of an empty set is true.
                            Set<InfoElementId> identifierSemanticIds = new HashSet<>();
                            // Get IdentifierSemantic InfoElementIds
                            for (InfoElementId id : requiredIds) {
                                InfoElement<?> ie = SnmpInfoElements.getInfoElement(id);
                                // Required IDs with no known info element are left out of the
                                // fallback check.
                                if (ie != null && InfoElementSemantics.IDENTIFIER.equals(ie.getSemantics())) {
                                    identifierSemanticIds.add(id);
                                }
                            }
                            if (drilldownInfoElementIds.containsAll(identifierSemanticIds)) {
                                metadataHasNecessaryInfoElementIds = true;
                                break;
                            }
                        }
                    }
                }
                // Reports with key makers are added only here, after all their key makers have
                // been tried.
                if (metadataHasNecessaryInfoElementIds) {
                    supportedReportDefinitions.add(report);
                }
            } else {
                // Keymakers is empty, so it can be supported.
                supportedReportDefinitions.add(report);
            }
        }
        return supportedReportDefinitions;
    }

}
