/*
 * Helpers for reports that can show inbound and outbound traffic as separate datasets. A direction
 * string from the report params is mapped to a MultipleDirectionAggregationMethod.
 * separatedInboundOutboundApplicable combines that method with the report definition and the
 * direction match type. getFlexKeyMakers then returns one key maker per direction, inbound first,
 * and getDatasetNameMap labels a two-entry summary Inbound and Outbound in that same order.
 */
package com.melritix.lanet.server.core.tech.netflow.util;

import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.MultiKeyFlexDirectionInterfaceKeyMaker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultipleDirectionAggregationUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Labels that getDatasetNameMap assigns to dataset keys 0 and 1.
     */
    public static final String DATASET_NAME_INBOUND = "Inbound";
    public static final String DATASET_NAME_OUTBOUND = "Outbound";

    /**
     * Only an exact, case-sensitive match with the SEPARATED display name selects SEPARATED; null
     * or "inbound and outbound separated" falls back to COMBINED.
     */
    public static MultipleDirectionAggregationMethod directionTypeToMultipleDirectionAggregationMethod(String directionType) {
        if (MultipleDirectionAggregationMethod.INBOUND_OUTBOUND_SEPARATED.getDisplayName().equals(directionType)) {
            return MultipleDirectionAggregationMethod.INBOUND_OUTBOUND_SEPARATED;
        } else {
            return MultipleDirectionAggregationMethod.INBOUND_OUTBOUND_COMBINED;
        }
    }

    public static boolean isInboundOutboundSeparatedDirection(String directionType) {
        return MultipleDirectionAggregationMethod.INBOUND_OUTBOUND_SEPARATED.getDisplayName().equals(directionType);
    }

    public static FlexKeyMaker[] getFlexKeyMakers(ReportDefinition reportDefinition,
                                                  NFDataDirectionMatchType nfDataDirectionMatchType,
                                                  MultipleDirectionAggregationMethod multipleDirectionAggregationMethod) {

        if (separatedInboundOutboundApplicable(reportDefinition, nfDataDirectionMatchType, multipleDirectionAggregationMethod)) {
            // Separated mode needs exactly one key maker to split; zero, or two or more, throws.
            if (reportDefinition.getFlexKeyMakers().length != 1) {
                throw new RuntimeException("Error running report with separated inbound and outbound.");
            }
            final FlexKeyMaker firstFlexKeyMaker = reportDefinition.getFlexKeyMakers()[0];
            if (firstFlexKeyMaker instanceof MultiKeyFlexDirectionInterfaceKeyMaker) {
                final MultiKeyFlexDirectionInterfaceKeyMaker inKeyMaker = (MultiKeyFlexDirectionInterfaceKeyMaker) firstFlexKeyMaker;
                // The instance taken from the definition is itself set to INBOUND, then makeNew
                // creates a second one set to OUTBOUND, so index 0 is inbound and index 1 is
                // outbound.
                inKeyMaker.setDataDirection(DataDirection.INBOUND);
                final MultiKeyFlexDirectionInterfaceKeyMaker outKeyMaker = inKeyMaker.makeNew();
                outKeyMaker.setDataDirection(DataDirection.OUTBOUND);
                return new FlexKeyMaker[]{inKeyMaker, outKeyMaker};
            } else {
                // Key makers of other types get no direction set; the same instance fills both
                // slots so the result still has two entries.
                return new FlexKeyMaker[]{firstFlexKeyMaker, firstFlexKeyMaker};
            }
        }

        // When separation does not apply, the definition's own array is returned as is, whatever
        // its length.
        return reportDefinition.getFlexKeyMakers();
    }

    public static boolean separatedInboundOutboundApplicable(ReportDefinition reportDefinition,
                                                             NFDataDirectionMatchType nfDataDirectionMatchType,
                                                             MultipleDirectionAggregationMethod multipleDirectionAggregationMethod) {
        // All three conditions must hold, and a null match type counts as ANY; since &&
        // short-circuits, reportDefinition is not touched when the method is COMBINED.
        return multipleDirectionAggregationMethod == MultipleDirectionAggregationMethod.INBOUND_OUTBOUND_SEPARATED &&
                reportDefinition.allowsSeparatedInboundOutbound() &&
                (nfDataDirectionMatchType == NFDataDirectionMatchType.ANY || nfDataDirectionMatchType == null);
    }

    public static Map<Integer, String> getDatasetNameMap(ReportDefinition reportDefinition, NetFlowReportParams netFlowReportParams, Map<Integer, List<FlexDataEntry>> summaryData, Map<Integer, String> datasetNameMap) {
        if (reportDefinition != null &&
                netFlowReportParams != null &&
                summaryData != null && datasetNameMap != null &&
                reportDefinition.allowsSeparatedInboundOutbound() &&
                MultipleDirectionAggregationUtils.directionTypeToMultipleDirectionAggregationMethod(netFlowReportParams.getDirection()) == MultipleDirectionAggregationMethod.INBOUND_OUTBOUND_SEPARATED) {
            // Names are set only with exactly two summary datasets and no names yet; for example,
            // keys 0 and 1 with an empty map give {0: Inbound, 1: Outbound}.
            if (summaryData.size() == 2) {
                if (datasetNameMap.size() == 0) {
                    // A new map replaces the argument instead of filling it, so the caller's map
                    // stays empty and only the return value carries the names.
                    datasetNameMap = new HashMap<>();
                    datasetNameMap.put(0, MultipleDirectionAggregationUtils.DATASET_NAME_INBOUND);
                    datasetNameMap.put(1, MultipleDirectionAggregationUtils.DATASET_NAME_OUTBOUND);
                } else {
                    LOGGER.info("Can't display proper chart titles for separated inbound and outbound. The report already has dataSetNames defined.");
                }
            }
        }

        // In every other case, including any null argument, the map passed in is returned
        // unchanged.
        return datasetNameMap;
    }
}
