/*
 * Decides whether a flow report can be answered from the long-term store, and keeps the list of
 * report configurations that define what that store holds. The effective list is rebuilt from
 * three sources each time a report schedule arrives: permanent configs, user configs, and the
 * weekly and monthly scheduled reports. Dashboard configs are kept in a separate list that is
 * replaced as a whole. Before a live report is compared with a stored config, its device and
 * interface are turned into a flex search string. The comparison then checks the report type, the
 * flow technology and the display filter, followed by the flex filter elements and the device and
 * interface filters. Collector mode turns every mutator off, makes every getter return an empty
 * list, and makes applicability checks answer false.
 */
package com.melritix.lanet.server.core.tech.netflow.longterm;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowTimeSeriesReport;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.AlertStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportBulkEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.FlowStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.IpslaThresholdEvent;
import com.melritix.lanet.commons.core.configmanager.LongTermFlowStoreConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent;
import com.melritix.lanet.commons.core.configmanager.ReportScheduleEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SnmpStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElement;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElementChain;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.FilterDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.report.ReportLongTermSourceData;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowDeviceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowInterfaceFilter;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobFlexFilterUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFReportJobTagFilterSetup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registered as a config listener, but only report schedule events change its state. All other
 * event callbacks do nothing. All four config lists share one lock object.
 */
public class LongTermReportConfigurationManager implements SdfConfigListener {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Duration thresholds in milliseconds: 25 days is 2,160,000,000 ms, 5 days is 432,000,000 ms
	 * and 20 hours is 72,000,000 ms. Nothing in this class reads them.
	 */
	public final static long ONE_DAY_ROLL_UP_STORE_DURATION_THRESHOLD_MILLIS = TimeUnit.MILLISECONDS.convert(25, TimeUnit.DAYS);
	public final static long SIX_HOUR_ROLL_UP_STORE_DURATION_THRESHOLD_MILLIS = TimeUnit.MILLISECONDS.convert(5, TimeUnit.DAYS);
	public final static long ONE_HOUR_ROLL_UP_STORE_DURATION_THRESHOLD_MILLIS = TimeUnit.MILLISECONDS.convert(20, TimeUnit.HOURS);

	/**
	 * One hour, or 3,600,000 ms, which fits in an int. getLongTermStoreThreshold returns it when
	 * the seconds property is not set.
	 */
	private final static int DEFAULT_FIVE_LONG_TERM_STORE_DURATION_THRESHOLD_MILLIS = (int) TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);

	/**
	 * The value is read in seconds and converted to milliseconds, so 7200 becomes 7,200,000 ms.
	 */
	public static final String LONG_TERM_STORE_THRESHOLD_DURATION_PROPERTY = "longtermstore.threshold.seconds";
	/**
	 * When true, every public entry point returns early, empty or false.
	 */
	public static final String COLLECTOR_MODE_PROPERTY = "collectormode.enabled";

	/**
	 * Created here, not injected. It supplies the report definitions used when switching report
	 * types and building configs, and callers can reach it through getReportConfigurationManager.
	 */
	private final ReportConfigurationManager reportConfigurationManager = new ReportConfigurationManager();
	private final SdfConfigManager sdfConfigManager;
	private final HistoricalDeviceInfoService historicalDeviceInfoService;
	private final UserDefinedEntityProperties userDefinedEntityProperties;
	private final HierarchyMonitorModel hierarchyModel;
	private final NFDisplayFilterServerManager displayFilterManager;
	private final FlexFilterEvaluator flexFilterEvaluator;

	/**
	 * The effective list that live reports are matched against. It is cleared and refilled on each
	 * schedule event, so anything added only here lasts until the next rebuild.
	 */
	@GuardedBy("longTermReportConfigurationManagerLock")
	private final List<LongTermReportConfig> longTermReportConfigs = new CopyOnWriteArrayList<>();

	/**
	 * Permanent configs outlive schedule rebuilds because addLongTermReportsFromSchedule copies
	 * them back into the effective list.
	 */
	@GuardedBy("longTermReportConfigurationManagerLock")
	private final List<LongTermReportConfig> permanentLongTermReportConfigs = new CopyOnWriteArrayList<>();

	/**
	 * User configs are copied back into the effective list on each rebuild, just like the
	 * permanent ones.
	 */
	@GuardedBy("longTermReportConfigurationManagerLock")
	private final List<LongTermReportConfig> userLongTermReportConfigs = new CopyOnWriteArrayList<>();

	/**
	 * Kept apart from the effective list and matched second. Each config here carries its own
	 * accept-all-on-failure flag.
	 */
	@GuardedBy("longTermReportConfigurationManagerLock")
	private final List<LongTermReportConfig> longTermDashboardConfigs = new CopyOnWriteArrayList<>();
	/**
	 * Guards every read and rebuild of the four lists, so no reader ever sees a half-rebuilt
	 * effective list.
	 */
	private final Object longTermReportConfigurationManagerLock = new Object();

	/**
	 * Every dependency must be non-null. They are used to resolve device names, evaluate flex
	 * strings, expand hierarchy and tag filters, and load display filters.
	 */
	public LongTermReportConfigurationManager(SdfConfigManager sdfConfigManager, HistoricalDeviceInfoService historicalDeviceInfoService, HierarchyMonitorModel hierarchyModel, UserDefinedEntityProperties userDefinedEntityProperties,
			NFDisplayFilterServerManager displayFilterManager, FlexFilterEvaluator flexFilterEvaluator) {
		ValidationUtils.checkNull(sdfConfigManager);
		ValidationUtils.checkNull(historicalDeviceInfoService);
		ValidationUtils.checkNull(hierarchyModel);
		ValidationUtils.checkNull(userDefinedEntityProperties);
		ValidationUtils.checkNull(displayFilterManager);
		ValidationUtils.checkNull(flexFilterEvaluator);
		this.sdfConfigManager = sdfConfigManager;
		this.historicalDeviceInfoService = historicalDeviceInfoService;
		this.userDefinedEntityProperties = userDefinedEntityProperties;
		this.hierarchyModel = hierarchyModel;
		this.displayFilterManager = displayFilterManager;
		this.flexFilterEvaluator = flexFilterEvaluator;
	}

	/**
	 * Rebuilds the effective list in this order: permanent configs, then user configs, then weekly
	 * reports, then monthly reports. Duplicates are skipped with a warning. The whole rebuild runs
	 * under the lock, so readers see either the old list or the new one.
	 */
	public void addLongTermReportsFromSchedule(ReportSchedule reportSchedule) {
		ValidationUtils.checkNull(reportSchedule);
		if (collectorModeEnabled()) {
			return;
		}
		synchronized (longTermReportConfigurationManagerLock) {
			// Clearing first drops configs from reports that have left the schedule. Permanent and
			// user configs come back through the two addAll calls.
			longTermReportConfigs.clear();
			longTermReportConfigs.addAll(permanentLongTermReportConfigs);
			longTermReportConfigs.addAll(userLongTermReportConfigs);
			// add configs
			List<CustomReport> weeklyReports = new ArrayList<>(reportSchedule.getWeeklyReports());
			for (CustomReport report : weeklyReports) {
				this.addLongTermReportConfig(report);
			}
			List<CustomReport> monthlyReports = new ArrayList<>(reportSchedule.getMonthlyReports());
			for (CustomReport report : monthlyReports) {
				this.addLongTermReportConfig(report);
			}
		}
	}

	/**
	 * Replaces all dashboard configs. Duplicates by equals are kept once, in first-seen order. An
	 * empty collection clears the list.
	 */
	public void setLongTermDashboardConfigs(Collection<LongTermReportConfig> dashboardConfigs) {
		ValidationUtils.checkNull(dashboardConfigs);
		if (collectorModeEnabled()) {
			return;
		}
		synchronized (longTermReportConfigurationManagerLock) {
			this.longTermDashboardConfigs.clear();
			for (LongTermReportConfig dashboardConfig : dashboardConfigs) {
				if (!this.longTermDashboardConfigs.contains(dashboardConfig)) {
					this.longTermDashboardConfigs.add(dashboardConfig);
				}
			}
		}
	}

	/**
	 * Returns an immutable snapshot taken under the lock, so later changes do not show through.
	 */
	public ImmutableList<LongTermReportConfig> getLongTermReportConfigs() {
		if (collectorModeEnabled()) {
			return CollectionUtils.emptyImmutableList();
		}
		synchronized (longTermReportConfigurationManagerLock) {
			return CollectionUtils.toImmutableList(this.longTermReportConfigs);
		}
	}

	public ImmutableList<LongTermReportConfig> getPermanentLongTermReportConfigs() {
		if (collectorModeEnabled()) {
			return CollectionUtils.emptyImmutableList();
		}
		synchronized (longTermReportConfigurationManagerLock) {
			return CollectionUtils.toImmutableList(this.permanentLongTermReportConfigs);
		}
	}

	public ImmutableList<LongTermReportConfig> getUserLongTermConfigs() {
		if (collectorModeEnabled()) {
			return CollectionUtils.emptyImmutableList();
		}
		synchronized (longTermReportConfigurationManagerLock) {
			return CollectionUtils.toImmutableList(this.userLongTermReportConfigs);
		}
	}

	public ImmutableList<LongTermReportConfig> getLongTermDashboardConfigs() {
		if (collectorModeEnabled()) {
			return CollectionUtils.emptyImmutableList();
		}
		synchronized (longTermReportConfigurationManagerLock) {
			return CollectionUtils.toImmutableList(this.longTermDashboardConfigs);
		}
	}

	/**
	 * Returns false only when the definition has no path-resolution key makers and no long-term
	 * source types, and the switched list has at most one entry that already contains the report's
	 * own type. Whenever the definition has either of those, it returns true.
	 */
	public static boolean isLongTermCapable(ReportDefinition reportDefinition, ReportConfigurationManager reportConfigurationManager) {
		ValidationUtils.checkNull(reportDefinition);
		ValidationUtils.checkNull(reportConfigurationManager);

		PathResolutionFlexKeyMaker pathResolutionTypes[] = reportDefinition.getPathResolutionFlexKeyMakers();
		// With no long-term source types, the static switch returns a one-element list holding
		// this same report type. The result then depends on NetFlowReportUtils.containsReportType.
		if (pathResolutionTypes.length == 0 && reportDefinition.getLongTermSourceDataReportTypes().isEmpty()) {
			List<ReportLongTermSourceData> switchReportTypeDtoForLongTermProcessing = switchReportTypeDtoForLongTermProcessing(reportConfigurationManager, reportDefinition.getReportType());
			if (switchReportTypeDtoForLongTermProcessing.size() <= 1 && NetFlowReportUtils.containsReportType(switchReportTypeDtoForLongTermProcessing, reportDefinition.getReportType())) {
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	/**
	 * Same as the static version, but uses this instance's own report configuration manager.
	 */
	public List<ReportLongTermSourceData> switchReportTypeDtoForLongTermProcessing(ReportTypeDto reportTypeDto) {
		ValidationUtils.checkNull(reportTypeDto);
		return switchReportTypeDtoForLongTermProcessing(this.reportConfigurationManager, reportTypeDto);
	}

	/**
	 * Maps a report type to the report types whose long-term data feed it. A type with no
	 * long-term source types maps to itself.
	 */
	public static List<ReportLongTermSourceData> switchReportTypeDtoForLongTermProcessing(ReportConfigurationManager reportConfigurationManager, ReportTypeDto reportTypeDto) {
		ValidationUtils.checkNull(reportConfigurationManager);
		ValidationUtils.checkNull(reportTypeDto);

		// DYNAMIC is returned as itself without a definition lookup.
		if (ReportTypeDto.DYNAMIC.equals(reportTypeDto)) {
			return Arrays.asList(new ReportLongTermSourceData(reportTypeDto));
		}

		// The returned list is the definition's own list, not a copy.
		ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(reportTypeDto);
		if (!reportDefinition.getLongTermSourceDataReportTypes().isEmpty()) {
			List<ReportLongTermSourceData> longTermSourceDataReportTypes = reportDefinition.getLongTermSourceDataReportTypes();
			LOGGER.info("switch " + reportTypeDto + " for " + longTermSourceDataReportTypes);
			return longTermSourceDataReportTypes;
		} else {
			return Arrays.asList(new ReportLongTermSourceData(reportTypeDto));
		}
	}

	/**
	 * The range counts as long-term when its length reaches the threshold; the test is inclusive.
	 * For example, start 0 and end 3,600,000 with a threshold of 3,600,000 gives true.
	 */
	private boolean isTimeRangeLongTermApplicable(long startTime, long endTime, long longTermStoreDurationThreshold) {
		return (endTime - startTime) >= longTermStoreDurationThreshold;
	}

	// The device / interface of the report is appended to the flex search string, and the combined
	// string is compared against the configured long term reports.
	public boolean isLongTermStoreApplicable(ReportTypeDto reportTypeDto, FlowTechnologyTypeDefinition flowTechnologyTypeDefinition, String flexString, DeviceSerial deviceSerial, String interfaceName, long startTime, long endTime,
			boolean ignoreTimeRange, long longTermStoreDurationThreshold, ResolvedNFDisplayFilter originalDisplayFilter) {
		// Returns true as soon as any switched source type with path resolution matches a
		// configured or dashboard config. Every failure along the way, including exceptions,
		// yields false.
		ValidationUtils.checkNull(reportTypeDto);
		ValidationUtils.checkNull(flowTechnologyTypeDefinition);
		ValidationUtils.checkNull(originalDisplayFilter);

		// Collector mode, DYNAMIC reports and disallowed display filters are rejected before any
		// device lookup or parsing.
		if (collectorModeEnabled()) {
			return false;
		}
		if (ReportTypeDto.DYNAMIC.equals(reportTypeDto)) {
			return false;
		}

		ResolvedNFDisplayFilter localOriginalDisplayFilter = originalDisplayFilter;
		// Only the DSCP filter report types keep their display filter for comparison. Every other
		// type is rejected if it has a non-passthrough filter. A passthrough filter is dropped to
		// null, which matches configs built without a display filter.
		if (!ReportTypeDto.DSCP_FILTER.equals(reportTypeDto) && !ReportTypeDto.SITE_TO_SITE_DSCP_FILTER.equals(reportTypeDto)) {
			if (!(localOriginalDisplayFilter == null || localOriginalDisplayFilter.isPassthroughFilter())) {
				return false;
			} else {
				localOriginalDisplayFilter = null;
			}
		}

		// With ignoreTimeRange the duration test is skipped, and startTime and endTime are not
		// used.
		if (!ignoreTimeRange) {
			if (!isTimeRangeLongTermApplicable(startTime, endTime, longTermStoreDurationThreshold)) {
				return false;
			}
		}

		// check device
		try {
			// Appends the report's device and interface to the user's flex string. For example,
			// "app=http" on device core1 and interface Gi0/1 becomes "app=http & device=core1 &
			// interface=Gi0/1". A device with no current or historical name rejects the report.
			flexString = flexSearchFromReportPlusFlexFilterElements(flexString, deviceSerial, interfaceName, this.sdfConfigManager, this.historicalDeviceInfoService, this.userDefinedEntityProperties);
		} catch (Exception e1) {
			LOGGER.error("unable to resolve device name for report: " + deviceSerial);
			return false;
		}

		// A null string becomes empty so it can take part in the equals and flex comparisons
		// below.
		if (flexString == null) {
			flexString = "";
		}

		synchronized (longTermReportConfigurationManagerLock) {
			// A report type can expand into several source types. Each one is tried in turn, and
			// the first match wins.
			List<ReportLongTermSourceData> longTermSourceDatas = switchReportTypeDtoForLongTermProcessing(reportTypeDto);
			ReportLongTermSourceData longTermSourceData;
			for (Iterator<ReportLongTermSourceData> iterator = longTermSourceDatas.iterator(); iterator.hasNext();) {
				longTermSourceData = iterator.next();
				// DYNAMIC sources are skipped because they have no report definition to look up.
				if (ReportTypeDto.DYNAMIC.equals(longTermSourceData.getReportTypeDto())) {
					continue;
				}

				ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(longTermSourceData.getReportTypeDto());
				// Only definitions with path resolution can match. Types without it fall through
				// and can end in false.
				if (reportDefinition.hasPathResolution()) {
					// The source type's own flow technology overrides the report's, the same way
					// addLongTermConfig chooses it.
					FlowTechnologyTypeDefinition flowTypeToUse = flowTechnologyTypeDefinition;
					if (longTermSourceData.getFlowTechnologyTypeDefinition() != null) {
						flowTypeToUse = longTermSourceData.getFlowTechnologyTypeDefinition();
					}
					// A probe config built from the live report, with accept-all off. It is
					// compared first in full, then without its flex search.
					LongTermReportConfig configFromLiveReport = new LongTermReportConfig(longTermSourceData.getReportTypeDto(), reportDefinition, flexString, flowTypeToUse, false, localOriginalDisplayFilter);
					// Scheduled, permanent and user configs are checked with accept-all off, so
					// any parse failure ends the whole check with false.
					for (LongTermReportConfig configuredLongTermReportConfig : longTermReportConfigs) {
						// An exact match, flex string included, is accepted without parsing
						// anything.
						if (configuredLongTermReportConfig.equals(configFromLiveReport)) {
							return true;
						}
						try {
							// When everything but the flex search matches, the live string's
							// filter elements must fit the definition's keys. Then the configured
							// device and interface filters must cover the live ones.
							if (configuredLongTermReportConfig.equalsWithoutFlexSearch(configFromLiveReport)) {
								if (isFlexFilterElementsAcceptable(false, flexString, reportDefinition, this.flexFilterEvaluator)) {
									if (isFlexFilterAcceptable(configuredLongTermReportConfig.getFlexSearch(), false, flexString, this.hierarchyModel, this.historicalDeviceInfoService, this.flexFilterEvaluator)) {
										LOGGER.debug("is longterm report because isFlexFilterAcceptable is true");
										return true;
									}
								}
							}
						} catch (Exception e) {
							// all processing ends if there is an exception
							LOGGER.error("", e);
							return false;
						}
					}
					// Dashboard configs pass their own accept-all flag, so a flex string that
					// cannot be parsed can still match here.
					for (LongTermReportConfig configuredLongTermReportConfig : longTermDashboardConfigs) {
						if (configuredLongTermReportConfig.equals(configFromLiveReport)) {
							return true;
						}
						try {

							if (configuredLongTermReportConfig.equalsWithoutFlexSearch(configFromLiveReport)) {
								if (isFlexFilterElementsAcceptable(configuredLongTermReportConfig.isAcceptAllIfFlexSearchFails(), flexString, reportDefinition, this.flexFilterEvaluator)) {
									if (isFlexFilterAcceptable(configuredLongTermReportConfig.getFlexSearch(), configuredLongTermReportConfig.isAcceptAllIfFlexSearchFails(), flexString, this.hierarchyModel, this.historicalDeviceInfoService,
											this.flexFilterEvaluator)) {
										LOGGER.debug("is longterm report because isFlexFilterAcceptable is true");
										return true;
									}
								}
							}
						} catch (Exception e) {
							// all processing ends if there is an exception
							LOGGER.error("", e);
							return false;
						}
					}

				}
			}
		}

		return false;
	}

	/**
	 * Checks that every element in every filter chain of the live flex string can be answered by
	 * this definition's keys. Certain element and report type pairs are allowed outright. A parse
	 * or evaluation failure returns true when accept-all is set and is rethrown otherwise.
	 */
	static boolean isFlexFilterElementsAcceptable(boolean isAcceptAllIfFlexSearchFails, String liveSearchStringFromUser, ReportDefinition reportDefinition, FlexFilterEvaluator flexFilterEvaluator) throws Exception {

		try {
			FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(liveSearchStringFromUser);

			List<FlexFilterElementChain> filterElementChains = flexFilterEntry.getFilterElementChains();

			// A string with no element chains, such as an empty one, has nothing to check here.
			// The device and interface comparison is left to isFlexFilterAcceptable.
			if (filterElementChains.size() == 0) {
				// no need to continue, we'll just call isFlexFilterAcceptable()
				return true;
			}

			for (FlexFilterElementChain chain : filterElementChains) {

				final Set<FlexFilterElement<?>> flexFilterElements = chain.getFlexFilterElements();
				for (FlexFilterElement<?> flexFilterElement : flexFilterElements) {
					InfoElement infoElement = flexFilterElement.getInfoElement();

					// Each branch allows a known element only for the report types listed with it.
					// If the type does not fit, the element falls through to the key-template
					// check in the last branch.
					if ((SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId().equals(infoElement.getId()) || SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE.getId().equals(infoElement.getId())
							|| SnmpInfoElements.APPLICATION_TRAFFIC_CLASS.getId().equals(infoElement.getId()))
							&& (ReportTypeDto.COMBINED_APPLICATION.equals(reportDefinition.getReportType()) || ReportTypeDto.APPLICATION_GROUP.equals(reportDefinition.getReportType()))) {
						// application group selections are ok
					} else if (SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId().equals(infoElement.getId())
							&& (ReportTypeDto.PFR_TCA_BY_SERVICE_PROVIDER.equals(reportDefinition.getReportType()) || ReportTypeDto.PFR_PERFORMANCE_ALL.equals(reportDefinition.getReportType())
									|| ReportTypeDto.PFR_TCA_BY_APP_GROUP_AND_SERVICE_PROVIDER.equals(reportDefinition.getReportType()) || ReportTypeDto.PFR_TCA_BY_SITE_AND_SERVICE_PROVIDER.equals(reportDefinition.getReportType())
									|| ReportTypeDto.PFR_TCA_BY_SITE_PAIR_AND_SERVICE_PROVIDER.equals(reportDefinition.getReportType()))) {
						// service provider is ok
					} else if ((SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId().equals(infoElement.getId()) || SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId().equals(infoElement.getId()))
							&& (ReportTypeDto.PFR_TCA_BY_SITE_PAIR.equals(reportDefinition.getReportType()) || ReportTypeDto.PFR_TCA_BY_SITE_PAIR_APP_GROUP.equals(reportDefinition.getReportType())
									|| ReportTypeDto.PFR_TCA_BY_SITE_PAIR_AND_SERVICE_PROVIDER.equals(reportDefinition.getReportType()))) {
						// site pair
					} else if (SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId().equals(infoElement.getId())
							&& (ReportTypeDto.PFR_TCA_BY_SITE_PAIR.equals(reportDefinition.getReportType()) || ReportTypeDto.PFR_TCA_BY_SITE.equals(reportDefinition.getReportType())
									|| ReportTypeDto.PFR_TCA_BY_SITE_AND_SERVICE_PROVIDER.equals(reportDefinition.getReportType()) || ReportTypeDto.PFR_TCA_BY_SITE_AND_APP_GROUP.equals(reportDefinition.getReportType())
									|| ReportTypeDto.PFR_TCA_BY_SITE_PAIR_APP_GROUP.equals(reportDefinition.getReportType()) || ReportTypeDto.PFR_TCA_BY_SITE_PAIR_AND_SERVICE_PROVIDER.equals(reportDefinition.getReportType()))) {
						// source site is ok

					} else if (SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId().equals(infoElement.getId())) {
						// The combined IPv4 address element is accepted only if every flex key
						// maker's template holds both the destination and the source address IDs.
						// With no key makers, it passes.
						List<InfoElementId> expanedIpAddressIds = Arrays.asList(SnmpInfoElements.IPV4_DST_ADDR.getId(), SnmpInfoElements.IPV4_SRC_ADDR.getId());
						FlexKeyMaker[] flexKeyMakers = reportDefinition.getFlexKeyMakers();
						for (FlexKeyMaker flexKeyMaker : flexKeyMakers) {
							for (InfoElementId expanededId : expanedIpAddressIds) {
								if (!flexKeyMaker.getKeyTemplate().getInfoElementIds().contains(expanededId)) {
									LOGGER.info("flex filter outside longterm store capabilitiles.");
									return false;
								}
							}
						}

					} else if ((SnmpInfoElements.INTERFACE_NAME.getId().equals(infoElement.getId()) || SnmpInfoElements.DEVICE_SYSTEM_NAME.getId().equals(infoElement.getId())
							|| SnmpInfoElements.APN_INTERFACE_NAME_EGRESS.getId().equals(infoElement.getId()) || SnmpInfoElements.APN_INTERFACE_NAME_INGRESS.getId().equals(infoElement.getId()))
							&& (ReportTypeDto.INTERFACE_BANDWIDTH.equals(reportDefinition.getReportType()) || ReportTypeDto.BANDWIDTH_UTILIZATION.equals(reportDefinition.getReportType())
									|| ReportTypeDto.TRAFFIC_VOLUME_PAIR.equals(reportDefinition.getReportType()))) {
						// device and interface elements are ok for these report types
					} else {

						// For each flex key maker whose template lacks the element, every
						// path-resolution key maker's template must contain it, or the result is
						// false. With no flex key makers, the loop accepts the element.
						FlexKeyMaker[] flexKeyMakers = reportDefinition.getFlexKeyMakers();
						FlexKeyMaker[] pathResolutionFlexKeyMakers = reportDefinition.getPathResolutionFlexKeyMakers();
						for (FlexKeyMaker flexKeyMaker : flexKeyMakers) {
							if (!flexKeyMaker.getKeyTemplate().getInfoElementIds().contains(infoElement.getId())) {
								for (FlexKeyMaker pathResolutionKeyMaker : pathResolutionFlexKeyMakers) {
									if (!pathResolutionKeyMaker.getKeyTemplate().getInfoElementIds().contains(infoElement.getId())) {
										LOGGER.info("flex filter outside longterm store capabilitiles.");
										return false;
									}
								}
							}
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
			// Exceptions from the string evaluation or from the definition are swallowed only when
			// accept-all is set.
			if (isAcceptAllIfFlexSearchFails) {
				// accept all
				return true;
			} else {
				throw e;
			}
		}
	}

	// Compares the device and interface filters of the configured flex string with those of the live search string.
	static boolean isFlexFilterAcceptable(String flexFilterConfig, boolean isAcceptAllIfFlexSearchFails, String liveSearchStringFromUser, HierarchyMonitorModel hierarchyModel, HistoricalDeviceInfoService historicalDeviceInfoService,
			FlexFilterEvaluator flexFilterEvaluator) {
		// The configured string is the stored config's flex search. A null value means it never
		// matches.
		if (flexFilterConfig == null) {
			return false;
		}
		// null is bad, empty is OK
		if (liveSearchStringFromUser == null) {
			return false;
		}
		// An empty configured string accepts any non-null live string without parsing.
		if (flexFilterConfig != null && flexFilterConfig.length() == 0) {
			return true; // nothing from the configuration flex string == true.
		}
		if (flexFilterConfig != null && flexFilterConfig.length() == 0 && liveSearchStringFromUser != null && liveSearchStringFromUser.length() == 0) {
			return true;
		}
		// Identical strings match before either one is parsed.
		if (flexFilterConfig.equals(liveSearchStringFromUser)) {
			return true;
		}

		try {
			NFReportJobTagFilterSetup configTagFilterSetup = null;
			try {
				// A configured string that cannot be parsed is tolerated only with accept-all. In
				// that case configTagFilterSetup stays null and the check below accepts.
				configTagFilterSetup = getTagFilterSetup(flexFilterConfig, flexFilterEvaluator, hierarchyModel, historicalDeviceInfoService);
			} catch (InvalidFlexExpressionException e) {
				if (!isAcceptAllIfFlexSearchFails) {
					throw e;
				}
			}

			// A live string that cannot be parsed is not caught here. It reaches the outer catch
			// and yields false.
			NFReportJobTagFilterSetup liveReportTagFilterSetup = getTagFilterSetup(liveSearchStringFromUser, flexFilterEvaluator, hierarchyModel, historicalDeviceInfoService);

			if (configTagFilterSetup == null && isAcceptAllIfFlexSearchFails) {
				return true;
			}

			Set<ResolvedFlowInterfaceFilter> configInterfaceFilters = configTagFilterSetup.getInterfaceFilters();
			Set<ResolvedFlowInterfaceFilter> liveReportInterfaceFilters = liveReportTagFilterSetup.getInterfaceFilters();

			// True only when both sides have no interface filters. The same holds for
			// emptyDeviceFilters with device filters.
			boolean emptyInterfaceFilters = ((configInterfaceFilters.size() == 0) & (liveReportInterfaceFilters.size() == 0));

			Set<ResolvedFlowDeviceFilter> configDeviceFilters = configTagFilterSetup.getDeviceFilters();
			Set<ResolvedFlowDeviceFilter> liveReportDeviceFilters = liveReportTagFilterSetup.getDeviceFilters();
			boolean emptyDeviceFilters = ((configDeviceFilters.size() == 0) & (liveReportDeviceFilters.size() == 0));

			// case 1: no device filters, both have interface filters.
			// Use containAll
			if (emptyDeviceFilters & (configInterfaceFilters.size() > 0 && liveReportInterfaceFilters.size() > 0)) {
				// The configured interfaces must be a superset of the live ones. Config {A,B} with
				// live {A} gives true; live {A,C} gives false.
				return configInterfaceFilters.containsAll(liveReportInterfaceFilters);
			}

			// case 2: no interface filters, both have device filters.
			// Use containAll
			if (emptyInterfaceFilters & (configDeviceFilters.size() > 0 && liveReportDeviceFilters.size() > 0)) {
				// The configured device filters must be a superset of the live device filters.
				return configDeviceFilters.containsAll(liveReportDeviceFilters);
			}
			// case 3: config has only interface filters, live has no interface filters. False
			if ((configInterfaceFilters.size() > 0) & (configDeviceFilters.size() == 0) & (liveReportInterfaceFilters.size() == 0) & (liveSearchStringFromUser != null)) {
				// A config restricted to interfaces cannot cover a live report that names no
				// interface.
				return false;
			}
			// case 4: config has interface or device filters, live has neither: False
			if ((configInterfaceFilters.size() > 0 || configDeviceFilters.size() > 0) & (liveReportInterfaceFilters.size() == 0) & (liveReportDeviceFilters.size() == 0) & (liveSearchStringFromUser != null)) {
				// A restricted config cannot cover a live report that has no device or interface
				// filter, since that report spans everything.
				return false;
			}

			// case 5: config has device filters and no interface filter, compare the expanded devices

			Set<DeviceSerial> configDevices = configTagFilterSetup.getDevicesForQuery();
			Set<DeviceSerial> liveReportDevices = liveReportTagFilterSetup.getDevicesForQuery();

			// For a device-only config, the live devices must be a non-empty subset of the config
			// devices. Config {D1,D2} with live {D1} gives true. A live report that expands to no
			// devices gives false.
			if (configDeviceFilters.size() > 0 && configInterfaceFilters.size() == 0) {
				if ((configDevices.size() > 0) & (liveReportDevices.size() == 0)) {
					return false;
				} else if ((configDevices.size() > 0) & (liveReportDevices.size() > 0)) {
					return configDevices.containsAll(liveReportDevices);
				} else {
					return false;
				}

			}

			// Raw device serials from each side's device filters, without expansion. Live devices
			// are removed from this set as their interfaces get covered below.
			Set<DeviceSerial> liveReportDevicesForIndividual = new HashSet<>();
			for (ResolvedFlowDeviceFilter liveReportDeviceFilter : liveReportDeviceFilters) {
				liveReportDevicesForIndividual.add(liveReportDeviceFilter.getDeviceSerial());
			}

			Set<DeviceSerial> configDevicesForIndividual = new HashSet<>();
			for (ResolvedFlowDeviceFilter configDeviceFilter : configDeviceFilters) {
				configDevicesForIndividual.add(configDeviceFilter.getDeviceSerial());
			}

			// case 6: every live interface filter must match a configured interface or device
			for (ResolvedFlowInterfaceFilter liveReportInterfaceFilter : liveReportInterfaceFilters) {
				// A live interface matches if the config lists that exact interface, or if the
				// config lists its device. A device match also removes that device from the
				// leftover live devices.
				boolean isInterfaceMatch = configInterfaceFilters.contains(liveReportInterfaceFilter);
				boolean isDeviceMatch = false;
				if (!isInterfaceMatch) {
					DeviceSerial deviceSerialFromInterfaceFilter = liveReportInterfaceFilter.getDeviceSerial();
					isDeviceMatch = configDevicesForIndividual.contains(deviceSerialFromInterfaceFilter);
					// For example, config device D2 and live interface D2:if3 with live device D2
					// gives a device match. D2 leaves the leftover set, which ends empty, so the
					// result is true.
					liveReportDevicesForIndividual.remove(deviceSerialFromInterfaceFilter);
				}
				if (!isInterfaceMatch & !isDeviceMatch) {
					return false;
				}
			}

			// all good
			if ((configDevicesForIndividual.size() > 0) & (liveReportDevicesForIndividual.size() > 0)) {
				// we have at least one remaining live device filter, lets
				// compare.
				return configDevicesForIndividual.containsAll(liveReportDevicesForIndividual);
			} else {
				// we have no left over live device filters and the interface
				// filter checks were good.
				return true;
			}

		} catch (Exception e) {
			// Any other failure, such as an unparsable live string, is logged and treated as no
			// match.
			LOGGER.error("", e);
			return false;
		}
	}

	/**
	 * Parses the string and resolves its filter entities into device and interface filters on
	 * input or output direction. It uses the hierarchy model and historical device names for the
	 * lookup. Parse errors propagate to the caller.
	 */
	private static NFReportJobTagFilterSetup getTagFilterSetup(String searchString, FlexFilterEvaluator flexFilterEvaluator, HierarchyMonitorModel hierarchyModel, HistoricalDeviceInfoService historicalDeviceInfoService) throws Exception {
		ValidationUtils.checkNull(flexFilterEvaluator);
		FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(searchString);
		NFReportJobTagFilterSetup tagFilterSetup = NFJobFlexFilterUtils.createFilterEntritiesFilter(flexFilterEntry.getFilterEntities(), NFFlowInterface.INPUT_OR_OUTPUT, hierarchyModel, historicalDeviceInfoService, true);
		return tagFilterSetup;
	}

	/**
	 * Turns one scheduled report into long-term configs. Only NetFlow time-series reports qualify,
	 * and nine-tuple reports are excluded. Any failure while building the flex string is logged,
	 * and the report is skipped.
	 */
	void addLongTermReportConfig(CustomReport customReport) {
		if (collectorModeEnabled()) {
			return;
		}
		if (customReport instanceof NetFlowTimeSeriesReport) {
			NetFlowTimeSeriesReport netFlowTimeSeriesReport = (NetFlowTimeSeriesReport) customReport;
			ReportTypeDto reportTypeDto = netFlowTimeSeriesReport.getReportType();
			// 9 tuple is turned off for longterm processing
			if (reportTypeDto == ReportTypeDto.NINE_TUPLE) {
				return;
			}
			NetFlowReportParams netFlowReportParams = netFlowTimeSeriesReport.getNetFlowReportParams();
			// A missing technology definition defaults to NETFLOW.
			FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = netFlowReportParams.getFlowTechType().getDefinition();
			if (flowTechnologyTypeDefinition == null) {
				flowTechnologyTypeDefinition = FlowTechnologyType.NETFLOW.getDefinition();
			}

			String flexSearch = netFlowReportParams.getFlexSearchString();
			String selectedInterfaceName = netFlowReportParams.getDeviceInterface();
			// The "All Interfaces" choice is treated as no interface, so no interface term is
			// added.
			if (selectedInterfaceName != null && "All Interfaces".equals(selectedInterfaceName)) {
				selectedInterfaceName = null;
			}
			ResolvedNFDisplayFilter resolvedNetflowDisplayFilter = null;
			// Only the DSCP filter types keep a display filter. It is reloaded by alternate ID,
			// and if that filter no longer exists the report's own copy is resolved instead.
			if (ReportTypeDto.DSCP_FILTER == reportTypeDto || ReportTypeDto.SITE_TO_SITE_DSCP_FILTER == reportTypeDto) {
				NFDisplayFilter displayFilter = netFlowReportParams.getDisplayFilter();
				try {
					displayFilter = this.displayFilterManager.getUnresolvedDisplayFilter(displayFilter.getAlternateId());
				} catch (FilterDoesNotExistException e) {
					LOGGER.error(String.format("Display filter %s with UUID %s was not found for report DSCP Filter", displayFilter.getName(), displayFilter.getAlternateId()));
				}
				resolvedNetflowDisplayFilter = this.displayFilterManager.getResolvedNetflowDisplayFilter(displayFilter, 0, null);
			}
			try {
				// Unlike the live-report path, the device term replaces the flex string rather
				// than being appended to it. So configs and live probes can differ in string form
				// and depend on the filter comparison to match.
				flexSearch = flexSearchFromReport(flexSearch, netFlowReportParams.getDeviceSerial(), selectedInterfaceName, this.sdfConfigManager, this.historicalDeviceInfoService, this.flexFilterEvaluator);
				addLongTermConfig(reportTypeDto, flowTechnologyTypeDefinition, flexSearch, resolvedNetflowDisplayFilter);
			} catch (Exception e) {
				LOGGER.error("unable to set device name for scheduled report for " + netFlowReportParams.getDeviceSerial());
			}
		}
	}

	/**
	 * Returns "device=NAME", plus " & interface=IF" when an interface is set, but only when the
	 * user's string has no filter entities. Otherwise the string is returned unchanged. The
	 * all-devices serial also leaves it unchanged.
	 */
	private static String flexSearchFromReport(String flexSearch, DeviceSerial deviceSerialFromReport, String interfaceNameFromReport, SdfConfigManager sdfConfigManager,
			HistoricalDeviceInfoService historicalDeviceInfoService, FlexFilterEvaluator flexFilterEvaluator) throws Exception {
		String newFlexString = flexSearch;

		if (ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerialFromReport)) {
			return flexSearch;
		}
		if (isOkayToReplace(flexSearch, flexFilterEvaluator)) {

			// Current device info is tried first, then the historical system name. If neither has
			// a name, an exception is thrown and the caller drops the report.
			DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerialFromReport);
			if (deviceInfo != null) {
				newFlexString = "device=" + deviceInfo.getSystemName();
				if (interfaceNameFromReport != null && !"All Interfaces".equals(interfaceNameFromReport)) {
					newFlexString += " & interface=" + interfaceNameFromReport;
				}
			} else {
				String systemName = historicalDeviceInfoService.getHistoricalDeviceSystemName(deviceSerialFromReport);
				if (systemName == null) {
					throw new Exception("unable to set device name");
				}
				newFlexString = "device=" + systemName;
				if (interfaceNameFromReport != null && !"All Interfaces".equals(interfaceNameFromReport)) {
					newFlexString += " & interface=" + interfaceNameFromReport;
				}
			}

		}
		return newFlexString;
	}

	/**
	 * Exposes the same manager this class uses for definition lookups, so callers see the same
	 * definitions.
	 */
	public ReportConfigurationManager getReportConfigurationManager() {
		return this.reportConfigurationManager;
	}

	/**
	 * Builds the live-report flex string by appending the device term to the trimmed user string
	 * with " & ". For example, "app=x" becomes "app=x & device=NAME". A blank user string yields
	 * just the device term.
	 */
	private static String flexSearchFromReportPlusFlexFilterElements(String flexSearch, DeviceSerial deviceSerialFromReport, String interfaceNameFromReport, SdfConfigManager sdfConfigManager, HistoricalDeviceInfoService historicalDeviceInfoService,
			UserDefinedEntityProperties userDefinedEntityProperties) throws Exception {
		ValidationUtils.checkNull(sdfConfigManager);
		ValidationUtils.checkNull(historicalDeviceInfoService);
		ValidationUtils.checkNull(userDefinedEntityProperties);
		String newFlexString = flexSearch;

		if (ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerialFromReport)) {
			return flexSearch;
		}
		// All-WAN reports become "wan" or "wan & " plus the user string. For example, "app=x"
		// becomes "wan & app=x". Neither branch looks up a device.
		if (ReportingConstants.ALL_WAN_DEVICES.equals(deviceSerialFromReport)) {
			return StringUtils.isBlank(flexSearch) ? "wan" : "wan & " + flexSearch;
		}
		String newDeviceInfoFlexString = "";
		// The device name comes from the current device info, or else from the historical name. If
		// neither is known, an exception is thrown, and isLongTermStoreApplicable then answers
		// false.
		DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerialFromReport);
		if (deviceInfo != null) {
			newDeviceInfoFlexString = "device=" + deviceInfo.getSystemName();
			if (interfaceNameFromReport != null && !"All Interfaces".equals(interfaceNameFromReport)) {
				newDeviceInfoFlexString += " & interface=" + interfaceNameFromReport;
			}
		} else {
			String systemName = historicalDeviceInfoService.getHistoricalDeviceSystemName(deviceSerialFromReport);
			if (systemName == null) {
				throw new Exception("unable to set device name");
			}
			newDeviceInfoFlexString = "device=" + systemName;
			if (interfaceNameFromReport != null && !"All Interfaces".equals(interfaceNameFromReport)) {
				newDeviceInfoFlexString += " & interface=" + interfaceNameFromReport;
			}
		}

		if (newFlexString != null) {
			newFlexString = newFlexString.trim();
		}
		if (newFlexString == null || newFlexString.length() == 0) {
			return newDeviceInfoFlexString;
		} else {
			if (newDeviceInfoFlexString.length() != 0) {
				return newFlexString + " & " + newDeviceInfoFlexString;
			} else {
				return newFlexString;
			}
		}

	}

	/**
	 * A null or empty string can always be replaced. A parsed string can be replaced only if it
	 * has no filter entities. A parse failure keeps the original string.
	 */
	private static boolean isOkayToReplace(String flexSearch, FlexFilterEvaluator flexFilterEvaluator) {
		if (flexSearch == null || (flexSearch != null && flexSearch.length() == 0)) {
			return true;
		}
		try {
			FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(flexSearch);
			return (flexFilterEntry.getFilterEntities().size() == 0);
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Adds one effective config per switched source type that is not DYNAMIC and has a definition
	 * with path resolution. Configs added here are not in the permanent or user lists, so the next
	 * schedule rebuild discards them.
	 */
	public void addLongTermConfig(ReportTypeDto reportTypeDto, FlowTechnologyTypeDefinition flowTechnologyTypeDefinition, String flexSearch, ResolvedNFDisplayFilter resolvedNetflowDisplayFilter) {
		if (collectorModeEnabled()) {
			return;
		}
		List<ReportLongTermSourceData> longTermSourceDatas = switchReportTypeDtoForLongTermProcessing(reportTypeDto);
		ReportLongTermSourceData longTermSourceData;
		synchronized (longTermReportConfigurationManagerLock) {
			for (Iterator<ReportLongTermSourceData> iterator = longTermSourceDatas.iterator(); iterator.hasNext();) {
				longTermSourceData = iterator.next();
				ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(longTermSourceData.getReportTypeDto());
				// The null check on the definition lets a source type with no registered
				// definition be skipped.
				if (!ReportTypeDto.DYNAMIC.equals(longTermSourceData.getReportTypeDto()) && reportDefinition != null && reportDefinition.hasPathResolution()) {
					// The source type's flow technology takes precedence, and the given one is the
					// fallback.
					FlowTechnologyTypeDefinition flowTypeToUse = longTermSourceData.getFlowTechnologyTypeDefinition();
					if (flowTypeToUse == null) {
						flowTypeToUse = flowTechnologyTypeDefinition;
					}
					LongTermReportConfig longTermReportConfig = new LongTermReportConfig(longTermSourceData.getReportTypeDto(), reportDefinition, flexSearch, flowTypeToUse, false, resolvedNetflowDisplayFilter);
					addLongTermReportConfig(longTermReportConfig);
				}
			}
		}
	}

	/**
	 * Stored both as permanent, so it survives rebuilds, and in the effective list, so it applies
	 * at once. Re-adding the same config only logs a duplicate warning for the effective list.
	 */
	public void addPermanentLongTermReportConfig(LongTermReportConfig longTermReportConfig) {
		ValidationUtils.checkNull(longTermReportConfig);
		if (collectorModeEnabled()) {
			return;
		}
		synchronized (longTermReportConfigurationManagerLock) {
			if (!this.permanentLongTermReportConfigs.contains(longTermReportConfig)) {
				LOGGER.info("permanent long term report added! " + longTermReportConfig.getReportTypeDto() + ", " + longTermReportConfig.getFlowTechnologyType().getDisplayName() + ", " + longTermReportConfig.getFlexSearch());
				this.permanentLongTermReportConfigs.add(longTermReportConfig);
			}
			addLongTermReportConfig(longTermReportConfig);
		}
	}

	/**
	 * Same as the permanent add, but the config goes into the user list, which can later be undone
	 * with removeUserLongTermReportConfig.
	 */
	public void addUserLongTermReportConfig(LongTermReportConfig longTermReportConfig) {
		ValidationUtils.checkNull(longTermReportConfig);
		if (collectorModeEnabled()) {
			return;
		}
		synchronized (longTermReportConfigurationManagerLock) {
			if (!this.userLongTermReportConfigs.contains(longTermReportConfig)) {
				this.userLongTermReportConfigs.add(longTermReportConfig);
				LOGGER.info("user long term report added! " + longTermReportConfig.getReportTypeDto() + ", " + longTermReportConfig.getFlowTechnologyType().getDisplayName() + ", " + longTermReportConfig.getFlexSearch());
			}
			addLongTermReportConfig(longTermReportConfig);
		}
	}

	/**
	 * Removes the config from both the user list and the effective list. If a scheduled report
	 * produced an equal config, that config is also gone until the next rebuild.
	 */
	public void removeUserLongTermReportConfig(LongTermReportConfig longTermReportConfig) {
		ValidationUtils.checkNull(longTermReportConfig);
		if (collectorModeEnabled()) {
			return;
		}
		synchronized (longTermReportConfigurationManagerLock) {
			if (this.userLongTermReportConfigs.contains(longTermReportConfig)) {
				this.userLongTermReportConfigs.remove(longTermReportConfig);
				LOGGER.info("user long term report removed! " + longTermReportConfig.getReportTypeDto() + ", " + longTermReportConfig.getFlowTechnologyType().getDisplayName() + ", " + longTermReportConfig.getFlexSearch());
			}
			removeLongTermReportConfig(longTermReportConfig);
		}
	}

	/**
	 * Appends to the effective list only if no equal config is present. Every caller in this class
	 * already holds the lock.
	 */
	private void addLongTermReportConfig(LongTermReportConfig longTermReportConfig) {
		if (!this.longTermReportConfigs.contains(longTermReportConfig)) {
			this.longTermReportConfigs.add(longTermReportConfig);
			LOGGER.info("long term report added! " + longTermReportConfig.getReportTypeDto() + ", " + longTermReportConfig.getFlowTechnologyType().getDisplayName() + ", " + longTermReportConfig.getFlexSearch());
		} else {
			LOGGER.warn("duplicate report " + longTermReportConfig.getReportTypeDto() + ", " + longTermReportConfig.getFlowTechnologyType().getDisplayName() + ", " + longTermReportConfig.getFlexSearch());
		}
	}

	/**
	 * Removes by equals. Nothing is logged when the config is absent.
	 */
	private void removeLongTermReportConfig(LongTermReportConfig longTermReportConfig) {
		if (this.longTermReportConfigs.contains(longTermReportConfig)) {
			this.longTermReportConfigs.remove(longTermReportConfig);
			LOGGER.info("long term report removed! " + longTermReportConfig.getReportTypeDto() + ", " + longTermReportConfig.getFlowTechnologyType().getDisplayName() + ", " + longTermReportConfig.getFlexSearch());
		}
	}

	@Override
	public void reportScheduleEvent(ReportScheduleEvent event) {
		ValidationUtils.checkNull(event);
		ReportSchedule reportSchedule = event.getReportSchedule();
		addLongTermReportsFromSchedule(reportSchedule);
	}

	/**
	 * This event and the other callbacks below are deliberate no-ops, since those configurations
	 * do not affect long-term report configs.
	 */
	@Override
	public void deviceConfigEvent(DeviceConfigEvent event) {

	}

	@Override
	public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {

	}

	@Override
	public void nodeConfigEvent(NodeConfigEvent event) {

	}

	@Override
	public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {

	}

	@Override
	public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent event) {

	}

	@Override
	public void flowStoreSampleBaseConfigEvent(FlowStoreSampleBaseConfigEvent event) {

	}

	@Override
	public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent event) {

	}

	@Override
	public void alertStoreSampleBaseConfigEvent(AlertStoreSampleBaseConfigEvent event) {

	}

	@Override
	public void snmpStoreSampleBaseConfigEvent(SnmpStoreSampleBaseConfigEvent event) {

	}

	@Override
	public void customReportEvent(CustomReportEvent event) {

	}

	@Override
	public void customReportBulkEvent(CustomReportBulkEvent event) {

	}

	@Override
	public void ipslaThresholdEvent(IpslaThresholdEvent event) {

	}

	@Override
	public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent event) {

	}

	/**
	 * Reads the threshold in seconds on every call, so property changes take effect without a
	 * restart. With no property set, the result is 3,600,000 ms.
	 */
	public static long getLongTermStoreThreshold() {
		Integer thresholdDuration = ApplicationProperties.getIntProperty(LONG_TERM_STORE_THRESHOLD_DURATION_PROPERTY);
		if (thresholdDuration != null) {
			return Duration.ofSeconds(thresholdDuration).toMillis();
		}
		return DEFAULT_FIVE_LONG_TERM_STORE_DURATION_THRESHOLD_MILLIS;
	}

	/**
	 * Read on every call, with a default of false when the property is not set.
	 */
	public static boolean collectorModeEnabled() {
		return ApplicationProperties.getBooleanProperty(COLLECTOR_MODE_PROPERTY, false);
	}

}
