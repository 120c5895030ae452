/*
 * Builds the dashboard side of the Viptela reports. Subclasses pass a map of per-key performance
 * data and a callback, and get back one aggregation resource for each supported dashboard sort
 * order. Each resource holds the top results ranked by that order and is labelled by it. The base
 * class also fixes the query parameters and validators every such report needs. It turns a flex
 * search limited to site and service-provider syntax into a BFD data filter of site and
 * service-provider names.
 */
package com.melritix.lanet.server.rest.Viptela;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchModel;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchIdentifierValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.MetadataResponseType;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;
import com.melritix.lanet.server.viptela.ViptelaBfdDataFilter;
import com.melritix.lanet.server.viptela.ViptelaPerformanceData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * Generic over the report's result type T; subclasses supply the chart types and the per-key
 * conversion into aggregation resources.
 */
public abstract class ViptelaDashboardRestReport<T> extends AbstractTypedRestReport<T>
{
	protected <K> List<AggregationResultsResource> constructDashboardAggregationResultsResourceList(
			Map<K, ViptelaPerformanceData> results,
			BiFunction<List<Pair<K, ViptelaPerformanceData>>, TotalDataSortBy, AggregationResultsResource> transformToAggregationResultsResource)
	{
		ValidationUtils.checkAllNull(results, transformToAggregationResultsResource);
		List<AggregationResultsResource> aggregationResultsResources = new ArrayList<>();

		// One resource is produced per entry of SUPPORTED_DASHBOARD_SORT_BY, in that collection's
		// iteration order, so the list size equals the number of supported sort orders and each
		// entry ranks the same input map differently.
		for (TotalDataSortBy totalDataSortBy : ViptelaReportHelperUtils.SUPPORTED_DASHBOARD_SORT_BY)
		{
			List<Pair<K, ViptelaPerformanceData>> sortedResults = ViptelaReportHelperUtils
					.getSortedLimitedResults(results, totalDataSortBy);
			aggregationResultsResources.add(transformToAggregationResultsResource.apply(sortedResults, totalDataSortBy));
		}
		return aggregationResultsResources;
	}

	protected void setDashboardKey(AggregationResultsResource aggregationResultsResource, TotalDataSortBy sortBy)
	{
		ValidationUtils.checkAllNull(aggregationResultsResource, sortBy);

		// Name and metadata both carry the sort order's display string, so the resource's label
		// and its DASHBOARD metadata entry always agree on which ranking it shows.
		aggregationResultsResource.setName(sortBy.getDisplayString());
		aggregationResultsResource.setMetadata(Collections
				.singletonList(new MetaDataResponse(MetadataResponseType.DASHBOARD.getFieldName(), sortBy.getDisplayString())));

	}

	@Override
	public List<ParameterValidator> getRequiredValidators()
	{
		List<ParameterValidator> requiredValidators = new ArrayList<>();
		// Execution type is checked against the subclass's supported chart types, while the flex
		// search check admits only the site and service-provider syntaxes that getDataFilter later
		// parses.
		requiredValidators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
		requiredValidators.add(new TimeRangeValidator());
		requiredValidators.add(new FlexSearchIdentifierValidator(FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX,
				FlexSearchStringUtils.ENTITY_SP_FLEX_SYNTAX));
		return requiredValidators;
	}

	@Override
	public Set<QueryParameterType<?>> getRequiredParameterTypes()
	{
		// LinkedHashSet keeps the four parameter types in the insertion order shown.
		Set<QueryParameterType<?>> queryParameterTypes = new LinkedHashSet<>();
		queryParameterTypes.add(QueryParameterType.EXECUTION_TYPE);
		queryParameterTypes.add(QueryParameterType.START_DATE);
		queryParameterTypes.add(QueryParameterType.END_DATE);
		queryParameterTypes.add(QueryParameterType.FLEX_SEARCH);
		return queryParameterTypes;
	}

	static ViptelaBfdDataFilter getDataFilter(FlexFilterEvaluator flexFilterEvaluator, UserDefinedEntityProperties userDefinedEntityProperties,
			String flexSearch) throws InvalidFlexExpressionException, ConversionException
	{
		ValidationUtils.checkAllNull(flexFilterEvaluator, userDefinedEntityProperties);
		// A null or empty search returns null instead of a filter, so callers must handle a
		// missing filter.
		if (flexSearch != null && !flexSearch.isEmpty())
		{
			// The allowed syntaxes match those given to FlexSearchIdentifierValidator, so a search
			// accepted by validation is parsed with the same rules here.
			FlexSearchModel flexSearchModel = new FlexSearchModel(flexSearch,
					CollectionUtils.toImmutableSet(FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX,
							FlexSearchStringUtils.ENTITY_SP_FLEX_SYNTAX));
			FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchModel(flexSearchModel);
			List<FlexFilterEntity> entityList = flexFilterEntry.getFilterEntities();

			// Both sets are created lazily and stay null when no entity resolves to a site or
			// provider, so the filter gets null rather than an empty set for that dimension.
			Set<String> sites = null;
			Set<String> serviceProviders = null;
			for (FlexFilterEntity entity : entityList)
			{
				DeviceSerial deviceSerial = entity.getDeviceSerial();
				// Entities without a device serial add nothing, since site and provider lookups
				// both need the device.
				if (deviceSerial != null)
				{
					String siteName = SiteHelperUtils.getSiteForDeviceOrNull(deviceSerial, userDefinedEntityProperties);
					if (siteName != null)
					{
						if (sites == null)
						{
							sites = new HashSet<>();
						}
						// HashSet drops repeats, so two interfaces on devices in the same site add
						// that site once.
						sites.add(siteName);
					}
					String interfaceName = entity.getInterfaceName();
					if (interfaceName != null)
					{
						String sp = InterfaceHelperUtils.getServiceProviderForInterface(deviceSerial, interfaceName, userDefinedEntityProperties);
						// Interfaces whose provider resolves to "Unknown" are left out of the
						// provider set.
						if (!sp.equals("Unknown"))
						{
							if (serviceProviders == null)
							{
								serviceProviders = new HashSet<>();
							}
							serviceProviders.add(sp);
						}
					}
				}
			}
			// Only sites and service providers are filled; the other three filter arguments are
			// passed as null.
			return new ViptelaBfdDataFilter(sites, null, serviceProviders, null, null);
		}
		return null;
	}
}
