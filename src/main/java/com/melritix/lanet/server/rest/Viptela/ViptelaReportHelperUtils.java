package com.melritix.lanet.server.rest.Viptela;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.filter.ComposedFilter;
import com.melritix.lanet.commons.core.filter.FilterElement;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElement;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElementChain;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchModel;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.topology.webui.EntityPropertiesLookups;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchIdentifierValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TotalDataSortByValidator;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.viptela.CloudOnrampDataFilter;
import com.melritix.lanet.server.viptela.InvalidFilterException;
import com.melritix.lanet.server.viptela.ViptelaBfdDataFilter;
import com.melritix.lanet.server.viptela.ViptelaPerformanceData;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The shared attributes and functions supporting the Viptela reports rest API.
 */
public class ViptelaReportHelperUtils {
	private static final Logger LOGGER = LogManager.getLogger();

	public static final long SORTED_LIMIT = 1000L;
	public static final String TIME_STAMP = "EpochTimeMillis";
	public static final String SITE = "Site";
	public static final String SRC_SITE = "SrcSite";
	public static final String DST_SITE = "DstSite";
	public static final String DEVICE_SERIAL = "DeviceSerial";
	public static final String SRC_DEVICE_SERIAL = "SrcDeviceSerial";
	public static final String DST_DEVICE_SERIAL = "DstDeviceSerial";
	public static final String INTERFACE = "Interface";
	public static final String SRC_INTERFACE = "SrcInterface";
	public static final String DST_INTERFACE = "DstInterface";
	public static final String SERVICE_PROVIDER = "ServiceProvider";
	public static final String SRC_SERVICE_PROVIDER = "SrcServiceProvider";
	public static final String DST_SERVICE_PROVIDER = "DstServiceProvider";
	public static final String GROUP = "Group";
	public static final String APPLICATION = "Application";
	public static final String VPN_ID = "VPN";
	public static final String EXIT_TYPE = "ExitType";
	public static final String STATUS = "Status";
	public static final String JITTER_STATUS = "JitterStatus";
	public static final String PEAK_JITTER = "PeakJitter";
	public static final String AVG_JITTER = "AvgJitter";
	public static final String LOSS_STATUS = "LossStatus";
	public static final String PEAK_LOSS_RATE = "PeakLossRate";
	public static final String AVG_LOSS_RATE = "AvgLossRate";
	public static final String SUM_LOSS_RATE = "SumLossRate";
	public static final String ROUND_TRIP_DELAY_STATUS = "RoundTripDelayStatus";
	public static final String PEAK_ROUND_TRIP_DELAY = "PeakRoundTripDelay";
	public static final String AVG_ROUND_TRIP_DELAY = "AvgRoundTripDelay";
	public static final String SUM_ROUND_TRIP_DELAY = "SumRoundTripDelay";
	public static final String SCORE_STATUS  = "ScoreStatus";
	public static final String MIN_SCORE = "MinScore";
	public static final String AVG_SCORE = "AvgScore";
	public static final String SUM_SCORE = "SumScore";
	public static final String COUNT = "Count";
	public static final String CRITICAL_COUNT = "CriticalCount";
	public static final String WARNING_COUNT = "WarningCount";
	public static final String GOOD_COUNT = "GoodCount";

	public static final String DISPLAY_DEVICE = "Device";
	public static final String DISPLAY_SITE = "Site";
	public static final String DISPLAY_SRC_DEVICE = "Src Device";
	public static final String DISPLAY_DST_DEVICE = "Dst Device";
	public static final String DISPLAY_SRC_SITE = "Src Site";
	public static final String DISPLAY_SERVICE_PROVIDER = "Service Provider";
	public static final String DISPLAY_SRC_SERVICE_PROVIDER = "Src Service Provider";
	public static final String DISPLAY_DST_SITE = "Dst Site";
	public static final String DISPLAY_DST_SERVICE_PROVIDER = "Dst Service Provider";
	public static final String DISPLAY_JITTER_STATUS = "Jitter Status";
	public static final String DISPLAY_PEAK_JITTER = "Peak Jitter";
	public static final String DISPLAY_AVG_JITTER = "Avg Jitter";
	public static final String DISPLAY_LOSS_STATUS = "Loss Status";
	public static final String DISPLAY_PEAK_LOSS = "Peak Loss Rate";
	public static final String DISPLAY_AVG_LOSS = "Avg Loss Rate";
	public static final String DISPLAY_ROUND_TRIP_DELAY_STATUS = "Round Trip Delay Status";
	public static final String DISPLAY_PEAK_ROUND_TRIP_DELAY = "Peak Round Trip Delay";
	public static final String DISPLAY_AVG_ROUND_TRIP_DELAY = "Avg Round Trip Delay";
	public static final String DISPLAY_SCORE_STATUS  = "Status";
	public static final String DISPLAY_WORST_SCORE = "Worst Score";
	public static final String DISPLAY_AVG_SCORE = "Average Score";

	public static final String UNIT_MS = "ms";
	public static final String UNIT_PERCENTAGE = "%";

	public static final FieldDef TIME_FIELD = new FieldDef(TIME_STAMP, "long", true);
	public static final FieldDef SITE_FIELD = new FieldDef(SITE, "string");
	public static final FieldDef SRC_SITE_FIELD = new FieldDef(SRC_SITE, "string");
	public static final FieldDef DST_SITE_FIELD = new FieldDef(DST_SITE, "string");
	public static final FieldDef DEVICE_SERIAL_FIELD = new FieldDef(DEVICE_SERIAL, "DeviceSerial");
	public static final FieldDef SRC_DEVICE_SERIAL_FIELD = new FieldDef(SRC_DEVICE_SERIAL, "DeviceSerial");
	public static final FieldDef DST_DEVICE_SERIAL_FIELD = new FieldDef(DST_DEVICE_SERIAL, "DeviceSerial");
	public static final FieldDef INTERFACE_FIELD = new FieldDef(INTERFACE, "string");
	public static final FieldDef SRC_INTERFACE_FIELD = new FieldDef(SRC_INTERFACE, "string");
	public static final FieldDef DST_INTERFACE_FIELD = new FieldDef(DST_INTERFACE, "string");
	public static final FieldDef SERVICE_PROVIDER_FIELD = new FieldDef(SERVICE_PROVIDER, "string");
	public static final FieldDef SRC_SERVICE_PROVIDER_FIELD = new FieldDef(SRC_SERVICE_PROVIDER, "string");
	public static final FieldDef DST_SERVICE_PROVIDER_FIELD = new FieldDef(DST_SERVICE_PROVIDER, "string");
	public static final FieldDef GROUP_FIELD = new FieldDef(GROUP, "string");
	public static final FieldDef APPLICATION_FIELD = new FieldDef(APPLICATION, "string");
	public static final FieldDef VPN_ID_FIELD = new FieldDef(VPN_ID, "long");
	public static final FieldDef EXIT_TYPE_FIELD = new FieldDef(EXIT_TYPE, "string");
	public static final FieldDef STATUS_FIELD = new FieldDef(STATUS, "string");
	public static final FieldDef JITTER_STATUS_FIELD = new FieldDef(JITTER_STATUS, "string");
	public static final FieldDef PEAK_JITTER_FIELD = new FieldDef(PEAK_JITTER, "long", true);
	public static final FieldDef AVG_JITTER_FIELD = new FieldDef(AVG_JITTER, "double", true);
	public static final FieldDef LOSS_STATUS_FIELD = new FieldDef(LOSS_STATUS, "string");
	public static final FieldDef PEAK_LOSS_RATE_FIELD = new FieldDef(PEAK_LOSS_RATE, "long", true);
	public static final FieldDef AVG_LOSS_RATE_FIELD = new FieldDef(AVG_LOSS_RATE, "double", true);
	public static final FieldDef SUM_LOSS_RATE_FIELD = new FieldDef(SUM_LOSS_RATE, "double", true);
	public static final FieldDef ROUND_TRIP_DELAY_STATUS_FIELD = new FieldDef(ROUND_TRIP_DELAY_STATUS, "string");
	public static final FieldDef PEAK_ROUND_TRIP_DELAY_FIELD = new FieldDef(PEAK_ROUND_TRIP_DELAY, "long", true);
	public static final FieldDef AVG_ROUND_TRIP_DELAY_FIELD = new FieldDef(AVG_ROUND_TRIP_DELAY, "double", true);
	public static final FieldDef SUM_ROUND_TRIP_DELAY_FIELD = new FieldDef(SUM_ROUND_TRIP_DELAY, "double", true);
	public static final FieldDef SCORE_STATUS_FIELD = new FieldDef(SCORE_STATUS, "string", true);
	public static final FieldDef MIN_SCORE_FIELD = new FieldDef(MIN_SCORE, "long", true);
	public static final FieldDef AVG_SCORE_FIELD = new FieldDef(AVG_SCORE, "double", true);
	public static final FieldDef SUM_SCORE_FIELD = new FieldDef(SUM_SCORE, "double", true);
	public static final FieldDef COUNT_FIELD = new FieldDef(COUNT, "long", true);
	public static final FieldDef CRITICAL_COUNT_FIELD = new FieldDef(CRITICAL_COUNT, "long", true);
	public static final FieldDef WARNING_COUNT_FIELD = new FieldDef(WARNING_COUNT, "long", true);
	public static final FieldDef GOOD_COUNT_FIELD = new FieldDef(GOOD_COUNT, "long", true);

	/* Display names and units for the recordset fields of the Viptela reports */
	public static final RecordsetFieldDisplaySchema<String> SRC_SITE_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(SRC_SITE)
			.displayName(DISPLAY_SRC_SITE).build();

	public static final RecordsetFieldDisplaySchema<String> DST_SITE_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(DST_SITE)
			.displayName(DISPLAY_DST_SITE).build();

	public static final RecordsetFieldDisplaySchema<String> SRC_SERVICE_PROVIDER_AS_SERVICE_PROVIDER_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(SRC_SERVICE_PROVIDER)
			.displayName(DISPLAY_SERVICE_PROVIDER).build();

	public static final RecordsetFieldDisplaySchema<String> SRC_SERVICE_PROVIDER_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(SRC_SERVICE_PROVIDER)
			.displayName(DISPLAY_SRC_SERVICE_PROVIDER).build();

	public static final RecordsetFieldDisplaySchema<String> DST_SERVICE_PROVIDER_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(DST_SERVICE_PROVIDER)
			.displayName(DISPLAY_DST_SERVICE_PROVIDER).build();

	public static final RecordsetFieldDisplaySchema<String> JITTER_STATUS_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(JITTER_STATUS)
			.displayName(DISPLAY_JITTER_STATUS).build();

	public static final RecordsetFieldDisplaySchema<String> PEAK_JITTER_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(PEAK_JITTER)
			.displayName(DISPLAY_PEAK_JITTER).units(UNIT_MS).build();

	public static final RecordsetFieldDisplaySchema<String> AVG_JITTER_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(AVG_JITTER)
			.displayName(DISPLAY_AVG_JITTER).units(UNIT_MS).build();

	public static final RecordsetFieldDisplaySchema<String> LOSS_STATUS_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(LOSS_STATUS)
			.displayName(DISPLAY_LOSS_STATUS).build();

	public static final RecordsetFieldDisplaySchema<String> PEAK_LOSS_RATE_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(PEAK_LOSS_RATE)
			.displayName(DISPLAY_PEAK_LOSS).units(UNIT_PERCENTAGE).build();

	public static final RecordsetFieldDisplaySchema<String> AVG_LOSS_RATE_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(AVG_LOSS_RATE)
			.displayName(DISPLAY_AVG_LOSS).units(UNIT_PERCENTAGE).build();

	public static final RecordsetFieldDisplaySchema<String> ROUND_TRIP_DELAY_STATUS_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(ROUND_TRIP_DELAY_STATUS)
			.displayName(DISPLAY_ROUND_TRIP_DELAY_STATUS).build();

	public static final RecordsetFieldDisplaySchema<String> PEAK_ROUND_TRIP_DELAY_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(PEAK_ROUND_TRIP_DELAY)
			.displayName(DISPLAY_PEAK_ROUND_TRIP_DELAY).units(UNIT_MS).build();

	public static final RecordsetFieldDisplaySchema<String> AVG_ROUND_TRIP_DELAY_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(AVG_ROUND_TRIP_DELAY)
			.displayName(DISPLAY_AVG_ROUND_TRIP_DELAY).units(UNIT_MS).build();

	public static final RecordsetFieldDisplaySchema<DeviceSerial> SRC_DEVICE_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<DeviceSerial>(SRC_DEVICE_SERIAL)
			.displayName(DISPLAY_SRC_DEVICE).stringConverter(DeviceSerial::getSerialString).build();

	public static final RecordsetFieldDisplaySchema<DeviceSerial> DST_DEVICE_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<DeviceSerial>(DST_DEVICE_SERIAL)
			.displayName(DISPLAY_DST_DEVICE).stringConverter(DeviceSerial::getSerialString).build();

	public static final RecordsetFieldDisplaySchema<DeviceSerial> DEVICE_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<DeviceSerial>(DEVICE_SERIAL)
			.displayName(DISPLAY_DEVICE).stringConverter(DeviceSerial::getSerialString).build();

	public static final RecordsetFieldDisplaySchema<String> SITE_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(SITE)
			.displayName(DISPLAY_SITE).build();

	public static final RecordsetFieldDisplaySchema<String> SERVICE_PROVIDER_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(SERVICE_PROVIDER)
			.displayName(DISPLAY_SERVICE_PROVIDER).build();

	public static final RecordsetFieldDisplaySchema<String> SCORE_STATUS_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(SCORE_STATUS)
			.displayName(DISPLAY_SCORE_STATUS).build();

	public static final RecordsetFieldDisplaySchema<String> WORST_SCORE_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(MIN_SCORE)
			.displayName(DISPLAY_WORST_SCORE).build();

	public static final RecordsetFieldDisplaySchema<String> AVG_SCORE_DISPLAY_SCHEMA = new RecordsetFieldDisplaySchema.Builder<String>(AVG_SCORE)
			.displayName(DISPLAY_AVG_SCORE).build();


	// Sort options supported by the Viptela dashboard reports: peak jitter, peak loss and peak round trip delay
	public static final List<TotalDataSortBy> SUPPORTED_DASHBOARD_SORT_BY = Arrays.asList(TotalDataSortBy.BFD_JITTER_PEAK,
			TotalDataSortBy.BFD_LOSS_PEAK, TotalDataSortBy.BFD_ROUND_TRIP_DELAY_PEAK);

	public static final TotalDataSortByValidator VIPTELA_SORT_BY_VALIDATOR =
			new TotalDataSortByValidator(SUPPORTED_DASHBOARD_SORT_BY);

	/**
	 * Sort options supported by the Cloud OnRamp reports: the minimum vQoE score replaces the peak jitter
	 */
	public static final List<TotalDataSortBy> SUPPORTED_CLOUD_ONRAMP_SORT_BY = Arrays.asList(TotalDataSortBy.CLOUD_ONRAMP_VQOE_MIN,
			TotalDataSortBy.BFD_LOSS_PEAK, TotalDataSortBy.BFD_ROUND_TRIP_DELAY_PEAK);

	public static final TotalDataSortByValidator CLOUD_ONRAMP_SORT_BY_VALIDATOR =
			new TotalDataSortByValidator(SUPPORTED_CLOUD_ONRAMP_SORT_BY);

	// Flexsearch syntax used to identify devices and/or interfaces
	private static final Set<String> ENTITY_FLEX_SYNTAX = CollectionUtils.toImmutableSet(FlexSearchStringUtils.ENTITY_TAG_FLEX_SYNTAX,
			FlexSearchStringUtils.ENTITY_REGION_ID_FLEX_SYNTAX,
			FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX,
			FlexSearchStringUtils.ENTITY_SP_FLEX_SYNTAX,
			FlexSearchStringUtils.ENTITY_WAN_FLEX_SYNTAX,
			FlexSearchStringUtils.ENTITY_XCON_FLEX_SYNTAX);

	private static final Set<String> SITE_FLEX_SYNTAX = CollectionUtils.toImmutableSet(FlexSearchStringUtils.ENTITY_TAG_FLEX_SYNTAX,
			FlexSearchStringUtils.ENTITY_REGION_ID_FLEX_SYNTAX,
			FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX);


	/**
	 * Returns a sorted list of {@link Pair Pairs} of at most {@link #SORTED_LIMIT} entries:
	 *   - mapped from {@code <K, ViptelaPerformanceData>} entries, and
	 *   - ordered by {@code sortBy}, highest first
	 * @param <K> the key stored with {@code ViptelaPerformance} in {@code results}
	 * @param results a map of {@code <K, ViptelaPerformanceData>} entries
	 * @param sortBy the value to sort by
	 * @return the sorted and limited pairs
	 */
	public static <K> List<Pair<K, ViptelaPerformanceData>> getSortedLimitedResults(final Map<K, ViptelaPerformanceData> results, final TotalDataSortBy sortBy) {
		final List<Pair<K, ViptelaPerformanceData>> sorted = results.entrySet().stream()
			.sorted((first, second) -> compareBy(sortBy, first.getValue(), second.getValue()))
			.map(entry -> new ImmutablePair<>(entry.getKey(), entry.getValue()))
			.collect(Collectors.toList());
		Collections.reverse(sorted);

		return sorted.stream().limit(SORTED_LIMIT).collect(Collectors.toList());
	}

	public static int compareBy(final TotalDataSortBy compareBy, final ViptelaPerformanceData first, final ViptelaPerformanceData second) {

		if (first == null) {
			return -1;
		}
		if (second == null) {
			return 1;
		}

		switch (compareBy) {
			case BFD_JITTER_PEAK:
				return first.getJitter().compareTo(second.getJitter());
			case BFD_LOSS_PEAK:
				return first.getLoss().compareTo(second.getLoss());
			case BFD_ROUND_TRIP_DELAY_PEAK:
				return first.getLatency().compareTo(second.getLatency());
			default:
				return 0;
		}
	}

	/**
	 * Helper method to construct a filter from a series of optional fields.
	 * @return A ViptelaBfdDataFilter
	 */
	public static ViptelaBfdDataFilter createFilter(String srcSite, String srcServiceProvider,
													String dstSite, String dstServiceProvider, String slaClass) {

		// Only accept a collection containing the specified site, or an empty collection to accept all sites
		final Set<String> srcSites = new HashSet<>();
		if (srcSite != null && !srcSite.equals("All Sites (All Devices)")) {
			srcSites.add(srcSite);
		}

		final Set<String> dstSites = new HashSet<>();
		if (dstSite != null && !dstSite.equals("All Sites (All Devices)")) {
			dstSites.add(dstSite);
		}

		final Set<String> srcServiceProviders = new HashSet<>();
		if (srcServiceProvider != null && !srcServiceProvider.equals("All Service Providers")) {
			srcServiceProviders.add(srcServiceProvider);
		}

		final Set<String> dstServiceProviders = new HashSet<>();
		if (dstServiceProvider != null && !dstServiceProvider.equals("All Service Providers")) {
			dstServiceProviders.add(dstServiceProvider);
		}

		final Set<String> slaClasses = new HashSet<>();
		if (slaClass != null && !slaClass.equals("All SLA Classes")) {
			slaClasses.add(slaClass);
		}

		return new ViptelaBfdDataFilter(srcSites, dstSites, srcServiceProviders,
						dstServiceProviders, slaClasses);
	}

	/**
	 * Returns a {@link FlexSearchIdentifierValidator} specific for
	 * Cloud On Ramp (applications and devices)
	 */
	public static ParameterValidator getCloudOnrampFlexSearchIdentifierValidator () {
		return new FlexSearchIdentifierValidator(
				FlexSearchStringUtils.ENTITY_TAG_FLEX_SYNTAX,
				FlexSearchStringUtils.ENTITY_REGION_ID_FLEX_SYNTAX,
				FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX,
				FlexSearchStringUtils.ENTITY_SP_FLEX_SYNTAX,
				FlexSearchStringUtils.APP_FLEX_SYNTAX,
				FlexSearchStringUtils.VXX_FLEX_SYNTAX);
	}

	/**
	 * Returns a {@link FlexSearchIdentifierValidator} specific for
	 * Bidirectional Forwarding Detection (devices and sites)
	 */
	public static ParameterValidator getBfdFlexSearchIdentifierValidator () {
		return new FlexSearchIdentifierValidator(
				FlexSearchStringUtils.ENTITY_TAG_FLEX_SYNTAX,
				FlexSearchStringUtils.ENTITY_REGION_ID_FLEX_SYNTAX,
				FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX,
				FlexSearchStringUtils.ENTITY_SP_FLEX_SYNTAX);
	}

	/**
	 * Builds a CloudOnrampDataFilter from a ComposedFilter and a FlexFilterEvaluator.
	 * Delegates to {@link #getDevicesAndInterfaces(ComposedFilter, FlexFilterEvaluator)} and
	 * {@link #getApplicationsAndVpnIds(ComposedFilter)} with the provided parameters.
	 * <ul><li>Refer to the javadoc of these methods for more info</li></ul>
	 * @return A CloudOnrampDataFilter
	 * @throws InvalidFilterException
	 */
	public static CloudOnrampDataFilter getCloudOnrampDataFilter(final ComposedFilter composedFilter,
																 final FlexFilterEvaluator flexFilterEvaluator) throws InvalidFilterException {
		ValidationUtils.checkNull(composedFilter);
		ValidationUtils.checkNull(flexFilterEvaluator);
		try {
			final Pair<Set<DeviceEntityId>, Set<InterfaceEntityId>> devicesAndInterfaces =
					getDevicesAndInterfaces(composedFilter, flexFilterEvaluator);
			final ImmutablePair<Set<String>, Set<String>> applicationsAndVpnIds =
					getApplicationsAndVpnIds(composedFilter);
			return new CloudOnrampDataFilter(devicesAndInterfaces.getFirst(), devicesAndInterfaces.getSecond(),
					applicationsAndVpnIds.getFirst(), applicationsAndVpnIds.getSecond());
		} catch (InvalidFlexExpressionException | ConversionException e) {
			throw new InvalidFilterException("Flex filter cannot be resolved to valid data filter", e);
		}
	}


	 /**
	 * Builds a CloudOnrampDataFilter from sites and service providers list
	 * @param sitesFromParam sites list
	 * @param serviceProvidersFromParam service providers list
	 * @return A CloudOnrampDataFilter
	 * @throws InvalidFilterException
	 */
	public static CloudOnrampDataFilter getCloudOnrampDataFilter(final Set<String> sitesFromParam,
																 final Set<String> serviceProvidersFromParam,
																 final FlexFilterEvaluator flexFilterEvaluator) throws InvalidFilterException {
		ValidationUtils.checkNull(sitesFromParam);
		ValidationUtils.checkNull(serviceProvidersFromParam);
		ValidationUtils.checkNull(flexFilterEvaluator);

		try {
			final Pair<Set<DeviceEntityId>, Set<InterfaceEntityId>> devicesAndInterfaces =
					getDeviceAndInterfacesForSitesAndServiceProviders(sitesFromParam, serviceProvidersFromParam, flexFilterEvaluator);

			return new CloudOnrampDataFilter(devicesAndInterfaces.getFirst(), devicesAndInterfaces.getSecond(),
					CollectionUtils.emptyImmutableSet(), CollectionUtils.emptyImmutableSet());
		} catch (InvalidFlexExpressionException | ConversionException e) {
			throw new InvalidFilterException("Query params cannot be resolved to valid data filter", e);
		}
	}

	/**
	 * Builds a CloudOnrampDataFilter from a flex search string, a set of sites and a set of service providers lists
	 * @param sitesFromParam sites list
	 * @param serviceProvidersFromParam service providers list
	 * @return A CloudOnrampDataFilter
	 * @throws InvalidFilterException
	 */
	public static CloudOnrampDataFilter getCloudOnrampDataFilter(final String flexSearchString,
																 final Set<String> sitesFromParam,
																 final Set<String> serviceProvidersFromParam,
																 final FlexFilterEvaluator flexFilterEvaluator) throws InvalidFilterException {
		ValidationUtils.checkEmptyString(flexSearchString);
		ValidationUtils.checkNull(sitesFromParam);
		ValidationUtils.checkNull(serviceProvidersFromParam);
		ValidationUtils.checkNull(flexFilterEvaluator);

		try {
			final Pair<Set<DeviceEntityId>, Set<InterfaceEntityId>> devicesAndInterfaces =
					getDeviceAndInterfacesForSitesAndServiceProviders(sitesFromParam, serviceProvidersFromParam, flexFilterEvaluator);
			final ImmutablePair<Set<String>, Set<String>> applicationsAndVpnIds =
					getApplicationsAndVpnIds(flexSearchString, flexFilterEvaluator);

			return new CloudOnrampDataFilter(devicesAndInterfaces.getFirst(), devicesAndInterfaces.getSecond(),
					applicationsAndVpnIds.getFirst(), applicationsAndVpnIds.getSecond());
		} catch (InvalidFlexExpressionException | ConversionException e) {
			throw new InvalidFilterException("Flex search string or query params cannot be resolved to valid data filter", e);
		}
	}

	/**
	 * Get devices and interfaces for given sites and service providers
	 *
	 * @param sites list of sites
	 * @param serviceProviders list of service provider
	 * @throws InvalidFilterException
	 */
	private static Pair<Set<DeviceEntityId>, Set<InterfaceEntityId>> getDeviceAndInterfacesForSitesAndServiceProviders(Set<String> sites,
																													   Set<String> serviceProviders,
																													   FlexFilterEvaluator flexFilterEvaluator)
			throws InvalidFlexExpressionException, ConversionException, InvalidFilterException {
		ValidationUtils.checkNull(sites);
		ValidationUtils.checkNull(serviceProviders);
		ValidationUtils.checkNull(flexFilterEvaluator);

		final Set<String> knownServiceProviders = new HashSet<>(serviceProviders);
		knownServiceProviders.remove("Unknown");
		final ComposedFilter.Builder builder = ComposedFilter.getBuilder();
		if (!sites.isEmpty()) {
			builder.addShowElement(FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX, CollectionUtils.toImmutableSet(sites));
		}
		if (!knownServiceProviders.isEmpty()) {
			builder.addShowElement(FlexSearchStringUtils.ENTITY_SP_FLEX_SYNTAX, knownServiceProviders);
		}
		final ComposedFilter composedFilter = builder.build();

		return getDevicesAndInterfaces(composedFilter, flexFilterEvaluator);
	}

	/**
	 * Builds a ViptelaBfdDataFilter from a ComposedFilter and a FlexFilterEvaluator.
	 * @throws InvalidFilterException
	 */
	public static ViptelaBfdDataFilter getBfdDataFilter(final ComposedFilter composedFilter,
											   	   final FlexFilterEvaluator flexFilterEvaluator,
														final UserDefinedEntityProperties userDefinedEntityProperties) throws InvalidFilterException {
		ValidationUtils.checkNull(composedFilter);
		ValidationUtils.checkNull(flexFilterEvaluator);
		ValidationUtils.checkNull(userDefinedEntityProperties);
		final String flexSearchString = composedFilter.getFlexSearchString();

		if (flexSearchString.isEmpty()) {
			return ViptelaBfdDataFilter.ACCEPT_ALL_FILTER;
		} else {
			try {
				final ImmutablePair<Set<String>, Set<String>> sitesAndServiceProviders =
						getSitesAndServiceProviders(flexSearchString, flexFilterEvaluator, userDefinedEntityProperties);
				final Set<String> sites = sitesAndServiceProviders.getFirst();
				final boolean isSourceOrDestination = sites.size() == 1;
				return new ViptelaBfdDataFilter(sites, sites,
						sitesAndServiceProviders.getSecond(), null,
						isSourceOrDestination,  null);
			} catch (InvalidFlexExpressionException | ConversionException e) {
				throw new InvalidFilterException("Flex filter cannot be resolved to valid data filter", e);
			}
		}
	}

	/**
	 * Builds a ViptelaBfdDataFilter from a flex search string and a FlexFilterEvaluator.
	 * @throws InvalidFilterException
	 */
	public static ViptelaBfdDataFilter getBfdDataFilter(final String flexSearchString,
														final FlexFilterEvaluator flexFilterEvaluator,
														final UserDefinedEntityProperties userDefinedEntityProperties) throws InvalidFilterException {
		ValidationUtils.checkEmptyString(flexSearchString);
		ValidationUtils.checkNull(flexFilterEvaluator);
		ValidationUtils.checkNull(userDefinedEntityProperties);

		try {
			final ImmutablePair<Set<String>, Set<String>> sitesAndServiceProviders =
					getSitesAndServiceProviders(flexSearchString, flexFilterEvaluator, userDefinedEntityProperties);
			final Set<String> sites = sitesAndServiceProviders.getFirst();
			return new ViptelaBfdDataFilter(sites, sites, sitesAndServiceProviders.getSecond(), null, null);
		} catch (InvalidFlexExpressionException | ConversionException e) {
			throw new InvalidFilterException("Flex search string cannot be resolved to valid data filter", e);
		}
	}

	/**
	 * Resolves the site names present in a ComposedFilter using a FlexFilterEvaluator.
	 * @return the site names, empty if the filter holds no site syntax
	 * @throws InvalidFilterException
	 */
	public static Set<String> getSitesFromComposedFilter(final ComposedFilter composedFilter,
														  final FlexFilterEvaluator flexFilterEvaluator,
														  final UserDefinedEntityProperties userDefinedEntityProperties) throws InvalidFilterException {
		ValidationUtils.checkNull(composedFilter);
		ValidationUtils.checkNull(flexFilterEvaluator);
		ValidationUtils.checkNull(userDefinedEntityProperties);
		final Set<String> sites= new HashSet<>();
		final String flexSearchString = composedFilter.getFlexSearchString();

		if (!flexSearchString.isEmpty() && hasSiteFlexSyntax(composedFilter)) {
			try {
				final FlexFilterEntry flexFilterEntry =
						flexFilterEvaluator.evaluateFlexSearchModel(new FlexSearchModel(flexSearchString, SITE_FLEX_SYNTAX));
				final List<FlexFilterEntity> entityList = flexFilterEntry.getFilterEntities();

				final Extractor<DeviceSerial, String> siteExtractor =
						EntityPropertiesLookups.deviceToSiteNameOrNull(userDefinedEntityProperties);
				for (final FlexFilterEntity entity : entityList) {
					final DeviceSerial deviceSerial = entity.getDeviceSerial();
					if (deviceSerial != null) {
						final String site = siteExtractor.extract(deviceSerial);
						if (site != null) {
							sites.add(site);
						}
					}
				}

				if (sites.isEmpty()) {
					throw new InvalidFilterException("No valid sites can be resolved from this flex filter");
				}
			} catch (InvalidFlexExpressionException | ConversionException e) {
				throw new InvalidFilterException("Flex filter cannot be resolved to valid sites", e);
			}
		}
		return sites;
	}

	/**
	 * Given a flex search string and a specific flex filter evaluator, this method resolves the sites and service providers (if any)
	 * present in this flex search string.
	 * <ul>
	 *   <li>Throws an InvalidFilterException if the flex search string does not resolve any valid sites or service providers</li>
	 *   <li>If no sites or service providers are present in the flex search string, this method returns empty sets</li>
	 * </ul>
	 * @param flexSearchString Must be non-null nor empty
	 * @param flexFilterEvaluator The flex filter evaluator to use to resolve the flex search string
	 * @return A pair of sets of sites-names and service-providers-names. Empty sets if no sites/service providers are present in the flex search string
	 * @throws InvalidFlexExpressionException
	 * @throws ConversionException
	 * @throws InvalidFilterException
	 */
	private static ImmutablePair<Set<String>, Set<String>> getSitesAndServiceProviders(final String flexSearchString,
																					   final FlexFilterEvaluator flexFilterEvaluator,
																					   final UserDefinedEntityProperties userDefinedEntityProperties)
			throws InvalidFlexExpressionException, ConversionException, InvalidFilterException {
		ValidationUtils.checkEmptyString(flexSearchString);
		ValidationUtils.checkNull(flexFilterEvaluator);
		ValidationUtils.checkNull(userDefinedEntityProperties);
		final FlexFilterEntry flexFilterEntry =
				flexFilterEvaluator.evaluateFlexSearchModel(new FlexSearchModel(flexSearchString, ENTITY_FLEX_SYNTAX));
		final List<FlexFilterEntity> entityList = flexFilterEntry.getFilterEntities();

		final Extractor<DeviceSerial, String> siteExtractor = EntityPropertiesLookups.deviceToSiteNameOrNull(userDefinedEntityProperties);
		final Extractor<InterfaceEntityId, String> spExtractor =
				EntityPropertiesLookups.interfaceEntityToServiceProviderOrNull(userDefinedEntityProperties);
		final Set<String> sites= new HashSet<>();
		final Set<String> serviceProviders= new HashSet<>();

		for (final FlexFilterEntity entity : entityList) {
			final DeviceSerial deviceSerial = entity.getDeviceSerial();
			if (deviceSerial != null) {
				final String site = siteExtractor.extract(deviceSerial);
				if (site != null) {
					sites.add(site);
				}
				final String interfaceName = entity.getInterfaceName();
				if (interfaceName != null) {
					final String serviceProvider = spExtractor.extract(new InterfaceEntityId(deviceSerial, interfaceName));
					if (serviceProvider != null) {
						serviceProviders.add(serviceProvider);
					}
				}}
		}
		if (!entityList.isEmpty() && sites.isEmpty() && serviceProviders.isEmpty()) {
			throw new InvalidFilterException("No valid sites or service providers can be resolved from this flex filter");
		}
		return new ImmutablePair<>(sites, serviceProviders);
	}

	/**
	 * Given a flex search string and a specific flex filter evaluator, this method resolves the applications and VPN IDs
	 * present in this flex search string.
	 * <ul>
	 *   <li>Throws an InvalidFilterException if the flex search string does not resolve any valid applications or VPN IDs</li>
	 *   <li>If no applications or VPN IDs are present in the flex search string, this method returns empty sets</li>
	 * </ul>
	 * @param flexSearchString Must be non-null nor empty
	 * @param flexFilterEvaluator The flex filter evaluator to use to resolve the flex search string
	 * @return A pair of sets of application names and VPN IDs. Empty sets if no applications or VPN IDs are present in the flex search string
	 * @throws InvalidFlexExpressionException
	 * @throws ConversionException
	 * @throws InvalidFilterException If no valid applications or VPN IDs can be resolved from the provided flex search string
	 */
	private static ImmutablePair<Set<String>, Set<String>> getApplicationsAndVpnIds(final String flexSearchString,
																					final FlexFilterEvaluator flexFilterEvaluator)
			throws InvalidFlexExpressionException, ConversionException, InvalidFilterException {
		ValidationUtils.checkEmptyString(flexSearchString);
		ValidationUtils.checkNull(flexFilterEvaluator);
		final Set<String> applicationNames = new HashSet<>();
		final Set<String> vpnIds = new HashSet<>();

		final FlexFilterEntry flexFilterEntry =
				flexFilterEvaluator.evaluateFlexSearchModel(
						new FlexSearchModel(flexSearchString, CollectionUtils.toImmutableSet(FlexSearchStringUtils.APP_FLEX_SYNTAX, FlexSearchStringUtils.VXX_FLEX_SYNTAX)));
		final List<FlexFilterElementChain> filterElementChains = flexFilterEntry.getFilterElementChains();

		for (final FlexFilterElementChain chain : filterElementChains) {
			final Set<FlexFilterElement<?>> flexFilterElements = chain.getFlexFilterElements();
			for (FlexFilterElement<?> element : flexFilterElements) {
				InfoElement<?> infoElement = element.getInfoElement();
				if (SnmpInfoElements.LIVEACTION_VXX_ID.getId().equals(infoElement.getId())) {
					vpnIds.add(element.getValue().toString());
				} else if (SnmpInfoElements.APPLICATION_NAME.getId().equals(infoElement.getId())) {
					applicationNames.add(element.getValue().toString());
				}
			}
		}

		if (!filterElementChains.isEmpty() && applicationNames.isEmpty() && vpnIds.isEmpty()) {
			throw new InvalidFilterException("No valid applications or VPN IDs can be resolved from this flex search string");
		}

		return new ImmutablePair<>(applicationNames, vpnIds);
	}

	/**
	 * Given a ComposedFilter, extracts a pair of set strings representing ANY
	 * application and ANY VPN IDs provided in this filter. If neither are provided,
	 * both set will be empty.
	 * @return A pair of application names set and VPN IDs set
	 */
	private static ImmutablePair<Set<String>, Set<String>> getApplicationsAndVpnIds(final ComposedFilter composedFilter) {
		ValidationUtils.checkNull(composedFilter);

		final ImmutableMap<String, FilterElement> flexSearchElements = composedFilter.getElements();

		final FilterElement appElements = flexSearchElements.get(FlexSearchStringUtils.APP_FLEX_SYNTAX);
		final Set<String> applicationNames = appElements == null ? CollectionUtils.emptyImmutableSet() :
				CollectionUtils.toImmutableSet(appElements.getValues());

		final FilterElement vpnElements = flexSearchElements.get(FlexSearchStringUtils.VXX_FLEX_SYNTAX);
		final Set<String> vpnIds = vpnElements == null ? CollectionUtils.emptyImmutableSet() :
						CollectionUtils.toImmutableSet(vpnElements.getValues());

		return new ImmutablePair<>(applicationNames, vpnIds);
	}

	/**
	 * Given a ComposedFilter and a specific flex filter evaluator, this method resolves the devices and interfaces
	 * present in this ComposedFilter.
	 * <ul>
	 *   <li>Throws an InvalidFilterException if the flex search string does not resolve any valid devices or interfaces</li>
	 *   <li>If no devices or interfaces are present in the flex search string, this method returns empty sets</li>
	 * </ul>
	 * @param composedFilter The ComposedFilter to use to resolve the devices and interfaces present in the flex expression
	 * @param flexFilterEvaluator The flex filter evaluator to use to resolve the devices and interfaces
	 * @return A pair of sets of device entities and interface entities. Empty sets if no devices or interfaces are present in the flex search string
	 * @throws InvalidFlexExpressionException
	 * @throws ConversionException
	 * @throws InvalidFilterException
	 */
	private static ImmutablePair<Set<DeviceEntityId>, Set<InterfaceEntityId>> getDevicesAndInterfaces(final ComposedFilter composedFilter,
																							 final FlexFilterEvaluator flexFilterEvaluator)
			throws InvalidFlexExpressionException, ConversionException, InvalidFilterException {
		ValidationUtils.checkNull(composedFilter);
		ValidationUtils.checkNull(flexFilterEvaluator);

		final Set<DeviceEntityId> devices = new HashSet<>();
		final Set<InterfaceEntityId> interfaces = new HashSet<>();
		final String flexSearchString = composedFilter.getFlexSearchString();

		if (!flexSearchString.isEmpty() && hasEntityFlexSyntax(composedFilter)) {
			final FlexFilterEntry flexFilterEntry =
					flexFilterEvaluator.evaluateFlexSearchModel(new FlexSearchModel(flexSearchString, ENTITY_FLEX_SYNTAX));
			final List<FlexFilterEntity> entityList = flexFilterEntry.getFilterEntities();

			for (final FlexFilterEntity entity : entityList) {
				final DeviceSerial deviceSerial = entity.getDeviceSerial();
				if (deviceSerial != null) {
					final String interfaceName = entity.getInterfaceName();
					if (interfaceName != null) {
						interfaces.add(new InterfaceEntityId(deviceSerial, interfaceName));
					} else {
						devices.add(new DeviceEntityId(deviceSerial));
					}
				}
			}

			if (devices.isEmpty() && interfaces.isEmpty()) {
				throw new InvalidFilterException("Cannot resolve this filter to valid devices and/or interfaces");
			}
		}
		return new ImmutablePair<>(devices, interfaces);
	}

	private static boolean hasEntityFlexSyntax(ComposedFilter composedFilter) {
		return composedFilter.getElements().keySet().stream()
				.anyMatch(ENTITY_FLEX_SYNTAX::contains);
	}

	private static boolean hasSiteFlexSyntax(ComposedFilter composedFilter) {
		return composedFilter.getElements().keySet().stream()
				.anyMatch(SITE_FLEX_SYNTAX::contains);
	}
}
