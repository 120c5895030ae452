/*
 * Serves a REST aggregation report of cloud onramp performance as a table keyed by site, service
 * provider and application. Validators check the execution type, time range, site and flex search.
 * execute builds a CloudOnrampDataFilter from a composed filter if one is present, or else from
 * the site and flex search values, and fetches one recordset from
 * CloudOnrampManager.getCloudOnrampHaloPopupStats. parseResults passes that recordset to a table
 * parser built once in the constructor. Filter errors become a 400 response and Influx errors a
 * 500.
 */
package com.melritix.lanet.server.rest.Viptela;

import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.filter.ComposedFilter;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SiteValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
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

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Unlike the time-series report, the parser here depends on no request value, so one instance
 * serves every call.
 */
public class CloudOnrampSitePerformanceDetailsReport extends AbstractTypedRestReport<Recordset> {

	private static final Logger LOGGER = LogManager.getLogger();

	private final CloudOnrampManager cloudOnrampManager;
	private final FlexFilterEvaluator flexFilterEvaluator;
	private final UserDefinedEntityProperties userDefinedEntityProperties;
	/**
	 * Built once in the constructor and reused by each parseResults call on this instance.
	 */
	private final RestReportTableRecordsetParser parser;

	/**
	 * Null collaborators are rejected before any field is set.
	 */
	public CloudOnrampSitePerformanceDetailsReport(CloudOnrampManager cloudOnrampManager, FlexFilterEvaluator flexFilterEvaluator,
	                                               UserDefinedEntityProperties userDefinedEntityProperties) {
		ValidationUtils.checkNull(cloudOnrampManager);
		ValidationUtils.checkNull(flexFilterEvaluator);
		ValidationUtils.checkNull(userDefinedEntityProperties);

		this.cloudOnrampManager = cloudOnrampManager;
		this.flexFilterEvaluator = flexFilterEvaluator;
		this.userDefinedEntityProperties = userDefinedEntityProperties;

		// Key fields =	[Site, ServiceProvider, Application]
		this.parser = new RestReportTableRecordsetParser.Builder().keyFields("Site",
                "ServiceProvider", "Application")
				.addFieldDisplaySchema(ViptelaReportHelperUtils.SITE_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(ViptelaReportHelperUtils.SERVICE_PROVIDER_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(ViptelaReportHelperUtils.SCORE_STATUS_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(ViptelaReportHelperUtils.WORST_SCORE_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(ViptelaReportHelperUtils.AVG_SCORE_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(ViptelaReportHelperUtils.PEAK_LOSS_RATE_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(ViptelaReportHelperUtils.AVG_LOSS_RATE_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(ViptelaReportHelperUtils.PEAK_ROUND_TRIP_DELAY_DISPLAY_SCHEMA)
				.addFieldDisplaySchema(ViptelaReportHelperUtils.AVG_ROUND_TRIP_DELAY_DISPLAY_SCHEMA)
				.hideField("SumScore")
                .hideField("SumLossRate")
				.hideField("SumRoundTripDelay")
				.hideField("Count")
				.order("Site",
						"ServiceProvider",
						"Application",
						"ScoreStatus",
                        "MinScore",
						"AvgScore",
						"PeakLossRate",
						"AvgLossRate",
						"PeakRoundTripDelay",
						"AvgRoundTripDelay")
				.build();
	}

	/**
	 * Empty: a cancel request has no effect on a running execute.
	 */
	@Override
	protected void cancel() { }

	@Override
	public List<ChartType> getSupportedChartTypes() {
		// The ExecutionTypeValidator below is built from this same list, so only AGGREGATION
		// passes.
		return Collections.singletonList(ChartType.AGGREGATION);
	}

	@Override
	public Set<QueryParameterType<?>> getRequiredParameterTypes() {
		// No service provider or sort-by parameter is declared, unlike the time-series report.
		Set<QueryParameterType<?>> queryParameterTypes = new LinkedHashSet<>();

		queryParameterTypes.add(QueryParameterType.EXECUTION_TYPE);
		queryParameterTypes.add(QueryParameterType.START_DATE);
		queryParameterTypes.add(QueryParameterType.END_DATE);

		queryParameterTypes.add(QueryParameterType.SITE);
		queryParameterTypes.add(QueryParameterType.FLEX_SEARCH);

		return queryParameterTypes;
	}

	@Override
	public List<ParameterValidator> getRequiredValidators() {
		List<ParameterValidator> requiredValidators = new ArrayList<>();

		requiredValidators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
		requiredValidators.add(new TimeRangeValidator());
		requiredValidators.add(new SiteValidator(userDefinedEntityProperties, true, false, QueryParameterType.SITE));
		requiredValidators.add(ViptelaReportHelperUtils.getCloudOnrampFlexSearchIdentifierValidator());

		return requiredValidators;
	}

	@Override
	protected Recordset execute() {
        Date startDate = getValue(QueryParameterType.START_DATE);
        Date endDate = getValue(QueryParameterType.END_DATE);

        try {
            CloudOnrampDataFilter filter = null;

            // A present composed filter entry overrides site and flex search. A null value inside
            // it leaves filter null.
            if(getQueryParameters().get(QueryParameterType.COMPOSED_FILTER) != null) {
				ComposedFilter composedFilter = getValue(QueryParameterType.COMPOSED_FILTER);
                if (composedFilter != null) {
                    filter = ViptelaReportHelperUtils.getCloudOnrampDataFilter(composedFilter, flexFilterEvaluator);
                }
            } else {

                Set<String> sitesFromParam = new HashSet<>();
                // Nothing is ever added to this set in this report, since no service provider
                // value is read. It is still passed so the same helper overloads can be called.
                Set<String> serviceProvidersFromParam = new HashSet<>();

                String site = getValue(QueryParameterType.SITE);
                // An empty site or the all-sites label adds nothing, leaving sitesFromParam empty.
                if (site != null && !site.isEmpty() && !"All Sites (All Devices)".equals(site)) {
                    sitesFromParam.add(site);
                }

                // The value may be null, which the next check treats the same as an empty string.
                String flexSearchString = getParameterValueForTypeOrNull(QueryParameterType.FLEX_SEARCH);
                if (flexSearchString != null && !flexSearchString.isEmpty()) {
                    filter = ViptelaReportHelperUtils.getCloudOnrampDataFilter(flexSearchString, sitesFromParam, serviceProvidersFromParam,
                            flexFilterEvaluator);
                } else {
                    filter = ViptelaReportHelperUtils.getCloudOnrampDataFilter(sitesFromParam, serviceProvidersFromParam, flexFilterEvaluator);
                }
            }

			// Epoch milliseconds; for example, two seconds after the epoch gives 2000.
			final long validatedStartTime = startDate.getTime();
			final long validatedEndTime = endDate.getTime();

            // No sort order is passed here, unlike the time-series call.
            return cloudOnrampManager.getCloudOnrampHaloPopupStats(validatedStartTime, validatedEndTime, filter);
		} catch (InvalidFilterException e) {
		    LOGGER.warn(e);
            // Invalid filters come back as 400 with the exception message in both message
            // arguments.
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), e.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
		} catch (InfluxException e) {
		    LOGGER.warn(e);
            // Influx failures map to 500 with the same message handling.
            throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), e.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
		}
	}

	@Override
	protected List<AggregationResultsResource> parseResults(Recordset results) {
		// Null results yield an empty list without calling the parser.
		if (results == null) {
			return Collections.emptyList();
		}

		// Uses the single-recordset form of parse, where the time-series report passes a pair.
		return parser.parse(results);
	}

}
