/*
 * Serves a REST time-series report of cloud onramp performance. The declared parameters and
 * validators check the request. execute builds a CloudOnrampDataFilter, either from a composed
 * filter or from the site, service provider and flex search values, and asks CloudOnrampManager
 * for a pair of recordsets over the start and end times. parseResults then reads the same sort-by
 * parameter to pick the plotted value field and passes both recordsets to a
 * RestReportRecordsetParser built for that field. Filter errors become a 400 response and Influx
 * errors a 500, and each is logged as a warning first.
 */
package com.melritix.lanet.server.rest.Viptela;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.filter.ComposedFilter;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.ServiceProviderValidator;
import com.melritix.lanet.server.rest.parameters.validators.SiteValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.viptela.CloudOnrampDataFilter;
import com.melritix.lanet.server.viptela.CloudOnrampManager;
import com.melritix.lanet.server.viptela.InvalidFilterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The result type is a pair of recordsets, which parseResults hands to the parser as its first and
 * second arguments.
 */
public class CloudOnrampPerformanceTSReport extends AbstractTypedRestReport<Pair<Recordset, Recordset>> {

	private static final Logger LOGGER = LogManager.getLogger();
	private final AtomicBoolean isCancelled = new AtomicBoolean();

	private final CloudOnrampManager cloudOnrampManager;
	private final FlexFilterEvaluator flexFilterEvaluator;
	private final UserDefinedEntityProperties userDefinedEntityProperties;

	/**
	 * Null collaborators are rejected through ValidationUtils.checkNull before any field is
	 * stored. In this class the entity properties are used only to build the site and service
	 * provider validators.
	 */
	public CloudOnrampPerformanceTSReport(CloudOnrampManager cloudOnrampManager, FlexFilterEvaluator flexFilterEvaluator,
	                                      UserDefinedEntityProperties userDefinedEntityProperties) {
		ValidationUtils.checkNull(cloudOnrampManager);
		ValidationUtils.checkNull(flexFilterEvaluator);
		ValidationUtils.checkNull(userDefinedEntityProperties);

		this.cloudOnrampManager = cloudOnrampManager;
		this.flexFilterEvaluator = flexFilterEvaluator;
		this.userDefinedEntityProperties = userDefinedEntityProperties;
	}

	@Override
	protected void cancel() {
		isCancelled.set(true);
	}

	@Override
	public List<ChartType> getSupportedChartTypes() {
		// The ExecutionTypeValidator built in getRequiredValidators receives this same list, so
		// the execution type is checked against TIME_SERIES alone.
		return Collections.singletonList(ChartType.TIME_SERIES);
	}

	@Override
	public Set<QueryParameterType<?>> getRequiredParameterTypes() {
		// LinkedHashSet keeps the parameter types in the order they are added here.
		Set<QueryParameterType<?>> queryParameterTypes = new LinkedHashSet<>();

		queryParameterTypes.add(QueryParameterType.EXECUTION_TYPE);
		queryParameterTypes.add(QueryParameterType.START_DATE);
		queryParameterTypes.add(QueryParameterType.END_DATE);

		queryParameterTypes.add(QueryParameterType.SITE);
		queryParameterTypes.add(QueryParameterType.SERVICE_PROVIDER);
		queryParameterTypes.add(QueryParameterType.FLEX_SEARCH);
		queryParameterTypes.add(QueryParameterType.TOTAL_DATA_SORT_BY);

		return queryParameterTypes;
	}

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> requiredValidators = new ArrayList<>();
        // Any sort-by value this validator lets through must be one of the three that parseResults
        // maps, or parseResults throws IllegalArgumentException after the query has already run.
        requiredValidators.add(ViptelaReportHelperUtils.CLOUD_ONRAMP_SORT_BY_VALIDATOR);
        requiredValidators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        requiredValidators.add(new TimeRangeValidator());
        requiredValidators.add(new SiteValidator(userDefinedEntityProperties, true, false, QueryParameterType.SITE));
        requiredValidators.add(new ServiceProviderValidator(userDefinedEntityProperties, true, QueryParameterType.SERVICE_PROVIDER));
        requiredValidators.add(ViptelaReportHelperUtils.getCloudOnrampFlexSearchIdentifierValidator());
        return requiredValidators;
    }

    @Override
	protected Pair<Recordset, Recordset> execute() {
        Date startDate = getValue(QueryParameterType.START_DATE);
        Date endDate = getValue(QueryParameterType.END_DATE);

        TotalDataSortBy totalDataSortBy = getValue(QueryParameterType.TOTAL_DATA_SORT_BY);

        try {

            CloudOnrampDataFilter filter = null;

            // When a composed filter entry is present, site, service provider and flex search are
            // ignored. If the entry exists but its value is null, filter stays null and is passed
            // to the manager as null.
            if(getQueryParameters().get(QueryParameterType.COMPOSED_FILTER) != null) {
                ComposedFilter composedFilter = getValue(QueryParameterType.COMPOSED_FILTER);
                if (composedFilter != null) {
                    filter = ViptelaReportHelperUtils.getCloudOnrampDataFilter(composedFilter, flexFilterEvaluator);
                }
            } else {
                Set<String> sitesFromParam = new HashSet<>();
                Set<String> serviceProvidersFromParam = new HashSet<>();

                String site = getValue(QueryParameterType.SITE);
                // An empty site or the all-sites label adds nothing, so sitesFromParam stays empty
                // rather than holding the catch-all label as a site name.
                if (site != null && !site.isEmpty() && !"All Sites (All Devices)".equals(site)) {
                    sitesFromParam.add(site);
                }

                String serviceProvider = getValue(QueryParameterType.SERVICE_PROVIDER);
                // The same rule as for sites: an empty value or the all-providers label leaves
                // serviceProvidersFromParam empty.
                if (serviceProvider != null && !serviceProvider.isEmpty() &&
                        !"All Service Providers".equals(serviceProvider)) {
                    serviceProvidersFromParam.add(serviceProvider);
                }

                String flexSearchString = getValue(QueryParameterType.FLEX_SEARCH);
                // A non-empty flex search string is combined with both sets. Otherwise the
                // overload that takes only the sets is used.
                if (flexSearchString != null && !flexSearchString.isEmpty()) {
                    filter = ViptelaReportHelperUtils.getCloudOnrampDataFilter(flexSearchString, sitesFromParam, serviceProvidersFromParam,
                            flexFilterEvaluator);
                } else {
                    filter = ViptelaReportHelperUtils.getCloudOnrampDataFilter(sitesFromParam, serviceProvidersFromParam, flexFilterEvaluator);
                }
            }

            // Dates are converted to epoch milliseconds for the manager; for example, a date one
            // second after the epoch gives 1000.
            final long validatedStartTime = startDate.getTime();
            final long validatedEndTime = endDate.getTime();

            // The sort-by value goes to the manager here, and parseResults reads the same
            // parameter to choose the plotted field, so both steps work from one request value.
            return cloudOnrampManager.getCloudOnrampTSStatistics(validatedStartTime, validatedEndTime, filter, totalDataSortBy);
        } catch (InvalidFilterException e) {
            LOGGER.warn(e);
            // The exception message is used for both message arguments, and the Swagger path is
            // attached to the error response.
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), e.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
        } catch (InfluxException e) {
            LOGGER.warn(e);
            // Influx failures are reported as a server error (500) rather than a client error.
            throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), e.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
        }
	}

	@Override
	protected List<AggregationResultsResource> parseResults(Pair<Recordset, Recordset> results) {
		// A null result gives an empty list instead of reaching the parser.
		if (results == null) {
			return Collections.emptyList();
		}

        // The sort-by type selects which field is plotted as the time series value
        TotalDataSortBy totalDataSortBy = getValue(QueryParameterType.TOTAL_DATA_SORT_BY);

        FieldDef timeSeriesValueField;
        // For example, BFD_LOSS_PEAK selects PEAK_LOSS_RATE_FIELD, whose field name becomes the
        // builder's second argument. Any sort-by value other than the three cases throws before
        // any parsing.
        switch (totalDataSortBy) {
		case CLOUD_ONRAMP_VQOE_MIN:
			timeSeriesValueField = ViptelaReportHelperUtils.MIN_SCORE_FIELD;
			break;
		case BFD_LOSS_PEAK:
			timeSeriesValueField =  ViptelaReportHelperUtils.PEAK_LOSS_RATE_FIELD;
			break;
		case BFD_ROUND_TRIP_DELAY_PEAK:
			timeSeriesValueField =  ViptelaReportHelperUtils.PEAK_ROUND_TRIP_DELAY_FIELD;
			break;
		default:
			throw new IllegalArgumentException("Unsupported SortBy Type.");
        }

		// The parser is built on every call because its value column depends on the request. The
		// builder receives EpochTimeMillis, the chosen value field name and five further column
		// names. The Sum* and Count fields are hidden, and the ordered list starts with Site and
		// ServiceProvider.
		RestReportRecordsetParser parser = new RestReportRecordsetParser.Builder("EpochTimeMillis",
				timeSeriesValueField.getFieldName(),
                "DeviceSerial", "Interface",
                "Application", "VPN", "ExitType")
				.addFieldDisplaySchema(ViptelaReportHelperUtils.DEVICE_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(ViptelaReportHelperUtils.SITE_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(ViptelaReportHelperUtils.SERVICE_PROVIDER_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(ViptelaReportHelperUtils.SCORE_STATUS_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(ViptelaReportHelperUtils.WORST_SCORE_DISPLAY_SCHEMA)
        		.addFieldDisplaySchema(ViptelaReportHelperUtils.AVG_SCORE_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(ViptelaReportHelperUtils.PEAK_LOSS_RATE_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(ViptelaReportHelperUtils.AVG_LOSS_RATE_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(ViptelaReportHelperUtils.PEAK_ROUND_TRIP_DELAY_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(ViptelaReportHelperUtils.AVG_ROUND_TRIP_DELAY_DISPLAY_SCHEMA)
				.hideField("SumRoundTripDelay")
                .hideField("SumLossRate")
                .hideField("SumScore")
                .hideField("Count")
				.order("Site",
						"ServiceProvider",
						"DeviceSerial",
						"Interface",
						"Application",
						"VPN",
						"ExitType",
						"ScoreStatus",
						"MinScore",
						"AvgScore",
						"PeakLossRate",
						"AvgLossRate",
						"PeakRoundTripDelay",
						"AvgRoundTripDelay")
				.build();

		// Both recordsets of the pair are passed in pair order, first then second.
		return parser.parse(results.getFirst(), results.getSecond());
	}

}
