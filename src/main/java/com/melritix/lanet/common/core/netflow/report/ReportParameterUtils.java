package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;

import java.util.List;

public final class ReportParameterUtils {

    private ReportParameterUtils() {
        // hidden
    }

    /**
     * Returns a chart type that is adjusted based on the list of chart types that are valid for the report based on the
     * current report type.
     * <p>
     * If no report definition exists for the report type, null is returned.
     *
     * @param reportType          The report type containing the possible chart types.
     * @param reportConfig        The report configuration that contains the chart types.
     * @param existingChartTypeOrNull The current chart type, or null.
     * @return null if there was no adjustment, otherwise a valid chart type.
     */
    public static ChartType getAdjustedReportChartTypeOrNull(ReportTypeDto reportType,
            ReportConfigurationManager reportConfig, ChartType existingChartTypeOrNull) {
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(reportConfig);

        // Returns null both when no definition exists and when no adjustment is needed, so a
        // caller cannot tell the two cases apart.
        ReportDefinition reportDefinition = reportConfig.getReportDefinition(reportType);
        if (reportDefinition != null) {
            List<ChartType> availableChartTypes = reportDefinition.getChartAggregationTypes();
            return getAdjustedReportChartTypeOrNull(availableChartTypes, existingChartTypeOrNull);
        }
        return null;
    }

    public static ChartType getAdjustedReportChartTypeOrNull(List<ChartType> availableChartTypes,
            ChartType selectedChartType) {
        ValidationUtils.checkNull(availableChartTypes);

        // With available [A, B]: a selection of B returns null, while a selection of null or C
        // returns A. An empty list always returns null.
        if (!availableChartTypes.isEmpty()) {
            // If the selected chart type is null, or present but not in the current set of available chart types, then
            // use the first available item instead.
            if (selectedChartType == null || !availableChartTypes.contains(selectedChartType)) {
                return availableChartTypes.get(0);
            }
        }

        return null;
    }
}
