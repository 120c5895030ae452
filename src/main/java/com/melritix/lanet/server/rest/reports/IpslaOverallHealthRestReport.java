/*
 * IPSLA overall health report. It needs start and end dates, an execution type and a flex search
 * expression, and it allows only the aggregation chart. execute builds an IpslaOverallHealthReport
 * from those parameters and the device resolver, then runs it through the base class. parseResults
 * shows the average of each metric whose direction is source-to-destination or none.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.ipsla.report.IpslaOverallHealthReport;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaMetricDirection;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaMetricType;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaOverallHealthResult;
import com.melritix.lanet.commons.remote.service.IpslaReportService;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IpslaOverallHealthRestReport extends BaseIpslaRestReport<IpslaOverallHealthResult> {

    private final FlexSearchStringDeviceResolver deviceResolver;

    /**
     * Built once at class load, keeping the declaration order of IpslaMetricType; metrics with any
     * other direction are left out of the summary.
     */
    private final static List<IpslaMetricType> DISPLAYED_METRICS = Arrays.stream(IpslaMetricType.values())
                                                                         .filter(metric -> metric.getDirection() == IpslaMetricDirection.SOURCE_TO_DEST ||
                                                                                           metric.getDirection() == IpslaMetricDirection.NONE)
                                                                         .collect(ImmutableCollectors.toImmutableList());

    /**
     * This must stay declared above REQUIRED_VALIDATORS: static fields are set in textual order,
     * and ExecutionTypeValidator receives this list, so moving it lower would pass null.
     */
    private final static List<ChartType> SUPPORTED_CHARTS = CollectionUtils.toImmutableList(ChartType.AGGREGATION);

    /**
     * These parameters are required, so each execute() call reads them through getValue.
     */
    private final static Set<QueryParameterType<?>> REQUIRED_PARAM_TYPES = CollectionUtils.toImmutableSet(QueryParameterType.START_DATE,
                                                                                         QueryParameterType.END_DATE,
                                                                                         QueryParameterType.EXECUTION_TYPE,
                                                                                         QueryParameterType.FLEX_SEARCH);

    /**
     * Static, so this one validator list is shared by every instance of this report.
     */
    private final static List<ParameterValidator> REQUIRED_VALIDATORS = CollectionUtils.toImmutableList(new TimeRangeValidator(),
                                                                                        new ExecutionTypeValidator(SUPPORTED_CHARTS),
                                                                                        new FlexSearchEntityExpressionOnlyValidator());

    /**
     * The service and the entity properties go to the base class; the device resolver is kept here
     * for the reports this class builds.
     */
    public IpslaOverallHealthRestReport(IpslaReportService ipslaReportService,
                                        FlexSearchStringDeviceResolver deviceResolver,
                                        UserDefinedEntityProperties userDefinedEntityProperties) {
        super(ipslaReportService, IpslaOverallHealthResult.class, userDefinedEntityProperties);

        ValidationUtils.checkNull(deviceResolver);
        this.deviceResolver = deviceResolver;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return SUPPORTED_CHARTS;
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        return REQUIRED_PARAM_TYPES;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        return REQUIRED_VALIDATORS;
    }

    @Override
    protected IpslaOverallHealthResult execute() {
        final Date startTime = getValue(QueryParameterType.START_DATE);
        final Date endTime = getValue(QueryParameterType.END_DATE);
        final String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);

        // A new report object is built on each call, and its resolver and flex search are set
        // before it runs.
        final IpslaOverallHealthReport ipslaOverallHealthReport = new IpslaOverallHealthReport(startTime, endTime);
        ipslaOverallHealthReport.setDeviceResolver(deviceResolver);
        ipslaOverallHealthReport.setFlexSearch(flexSearch);

        // Delegates to the base execute, which blocks until the result arrives, can be cancelled,
        // and rejects a result that is not an IpslaOverallHealthResult.
        return execute(ipslaOverallHealthReport);
    }

    @Override
    protected List<AggregationResultsResource> parseResults(IpslaOverallHealthResult results) {
        ValidationUtils.checkNull(results);

        // An empty min/max set means each displayed metric M adds only one column, M_AVG, placed
        // between TestName and TotalNormal.
        return parseToSummaryDataResults(results.getItems(), DISPLAYED_METRICS, new HashSet<>());
    }

}
