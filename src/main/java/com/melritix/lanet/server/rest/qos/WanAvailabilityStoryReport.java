/*
 * Extends the interface availability report by adding a daily average downtime column. Its
 * validators require a time range of at least one whole day and apply SNMP business-hours
 * filtering. parseResults adds DailyAverageDownTime to the inherited summary recordset, derives it
 * from AverageAvailabilityPercent, and parses only that summary with the parent's parser plus one
 * extra display schema.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.rest.RestReportRecordsetPair;
import com.melritix.lanet.server.rest.parameters.validators.DeviceInterfaceValidator;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SnmpBusinessHoursFilterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SpecificTimeRangeValidator;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class WanAvailabilityStoryReport extends InterfaceAvailabilityReport {
    private static final String DAILY_AVG_DOWN_TIME_KEY = "DailyAverageDownTime";
    private static final double TOTAL_PERCENTAGE = 100.0;
    /**
     * One day is 1440 minutes, held as a double so the downtime calculation stays in floating
     * point.
     */
    private static final double MINUTES_IN_A_DAY = Duration.ofDays(1).toMinutes();

    public WanAvailabilityStoryReport(HistoricalDeviceInfoService historicalDeviceInfoService, SdfConfigManager configManager,
                                      UserDefinedEntityProperties userDefinedEntityProperties, QosQueryEngine qosQueryEngine, TimeFilterResolver timeFilterResolver) {
        super(historicalDeviceInfoService, configManager, userDefinedEntityProperties, qosQueryEngine, timeFilterResolver);
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList<>();

        Predicate<TimeRange> predicate = timeRange -> {
            // toDays truncates, so 23h59m gives 0 and is rejected, while 36h gives 1 and passes.
            long amountOfDays = Duration.ofMillis(timeRange.getDuration()).toDays();

            return amountOfDays >= 1;
        };

        validators.add(new SpecificTimeRangeValidator(predicate, "Invalid Time Range, time range must be a day or more"));
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        validators.add(new DeviceInterfaceValidator(configManager, historicalDeviceInfoService, true));
        validators.add(new SnmpBusinessHoursFilterValidator(true));
        return validators;
    }

    @Override
    protected List<AggregationResultsResource> parseResults(RestReportRecordsetPair result) {
        ValidationUtils.checkNull(result);

        Recordset summaryRecordset = result.getSummaryRecordset();

        // The field is added to the summary recordset produced by the parent, with a default of 0,
        // before the update fills it.
        summaryRecordset.addField(new FieldDef(DAILY_AVG_DOWN_TIME_KEY, "double", false, 0d));

        // Computes the new column for each summary row from that row's AverageAvailabilityPercent
        // value.
        summaryRecordset.update()
                .set(DAILY_AVG_DOWN_TIME_KEY, "AverageAvailabilityPercent", WanAvailabilityStoryReport::calculateAvgDailyDownTime)
                .execute();

        // Reuses the parent's parser configuration and only adds the display name and minutes unit
        // for the new column.
        RestReportRecordsetParser recordsetParser = super.makeRecordsetBuilder()
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(DAILY_AVG_DOWN_TIME_KEY)
                        .displayName("Avg Daily Downtime")
                        .units("minutes")
                        .build())
                .build();

        // Only the summary recordset is parsed; null is passed in place of the other recordset.
        return recordsetParser.parse(null, summaryRecordset);
    }

    /**
     * Converts average availability into minutes of downtime per day. For example, 99.5% leaves
     * 0.5%, and 0.005 × 1440 = 7.2 minutes. A null percentage is rejected by checkNull.
     */
    private static double calculateAvgDailyDownTime(Double avgAvailabilityPercentage) {
        ValidationUtils.checkNull(avgAvailabilityPercentage);

        double avgDownTimePercentage = TOTAL_PERCENTAGE - avgAvailabilityPercentage;

        return (avgDownTimePercentage / TOTAL_PERCENTAGE) * MINUTES_IN_A_DAY;
    }
}
