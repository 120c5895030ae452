/*
 * Runs one flow time-series report as a Quartz job and produces an NFTimeSeriesGrabResult. execute
 * passes the request, the user's device access and the job's services to
 * NFAggregationReportGrabJobSetup, handing it this job so it can reach the runOptionsQuery,
 * runFlowReport and newErrorInstance methods implemented here. runFlowReport builds the "other"
 * aggregation info, runs the time-series aggregation task, may run a flow options query, then adds
 * user, DNS, country, site and VN data to the top-N records and reshapes no-key or interface
 * summary reports. interrupt cancels work through fields that the running methods set, so the job
 * can be stopped from another thread. PivotTransformer turns a record's several read columns into
 * one row per column.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.comparator.Comparators;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.monitor.Timer;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManagerResultProcessor;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDataset;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.OtherAggregationSetting;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsQueryResults;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsResult;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.device.FlowOptionsQueryResultsUtils;
import com.melritix.lanet.remote.netflow.dto.report.NFTimeSeriesGrabResult;
import com.melritix.lanet.remote.netflow.request.report.NFAggregationReportGrabRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTimeSeriesGrabRequest;
import com.melritix.lanet.server.core.businesshours.BusinessHoursResource;
import com.melritix.lanet.server.core.businesshours.BusinessHoursTimeFilterConverter;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolverUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexInMemoryAggregationUtil;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.KeepAndOtherValues;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.OtherAggregationInfo;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.PresetOtherAggregationSetting;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.TopKAndOtherAggregationSetting;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionInfoDto;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.sdaccess.VnNameResolver;
import com.melritix.lanet.server.core.tech.flow.filter.AllInvalidTimeFilter;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.netflow.job.NFJob;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager;
import com.melritix.lanet.server.core.tech.netflow.task.NFFlexTimeSeriesAggregationTask;
import com.melritix.lanet.server.core.tech.netflow.task.UserWarningMessage;
import com.melritix.lanet.server.core.tech.netflow.util.MultipleDirectionAggregationSetup;
import com.melritix.lanet.server.core.tech.netflow.util.MultipleDirectionAggregationUtils;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowOptionsQueryTaskRequest;
import com.melritix.lanet.server.core.user.UserType;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Quartz job for time-series report requests; it implements the aggregation report callbacks so
 * the shared setup code can run the options query and the flow report through it.
 */
public class NFTimeSeriesGrabJob
		extends NFJob<NFTimeSeriesGrabRequest, NFTimeSeriesGrabResult>
		implements NFAgregationReportGrabJob<NFTimeSeriesGrabResult> {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * One shared type manager, used when deciding whether a report needs a flow options query.
	 */
	private static final FlowOptionsTypeManager flowOptionsTypeManager = FlowOptionsTypeManager.DEFAULT_INSTANCE;
	/**
	 * Kept in a field rather than a local so that interrupt can cancel the aggregation task while
	 * call() is still running.
	 */
	private NFFlexTimeSeriesAggregationTask nFFlexTimeSeriesAggregationTask;
	/**
	 * Set only while an options request is being processed and cleared right after, so interrupt
	 * sees a request id only when there is one to cancel; volatile because interrupt runs on
	 * another thread.
	 */
	private volatile UUID requestIdOptionsQueryRequest;
	/**
	 * Paired with requestIdOptionsQueryRequest; both must be non-null before interrupt will cancel
	 * anything.
	 */
	private volatile NodeRequest nodeFlowOptionsQueryRequest;
	/**
	 * Wall-clock start of execute, in milliseconds; the three performance records and the returned
	 * execution time are measured from it.
	 */
	private long jobStartTime;

	/**
	 * Instance maps passed to the helper that builds the default flex search for user summary
	 * reports.
	 */
	private Map<Ipv4Address, String> userIdAddressUserMap = new HashMap<>();
	private Map<Ipv4Address, PxGridSessionInfoDto> pxGridAddressUserMap = new HashMap<>();

	/**
	 * Marks the job interrupted, then cancels whichever piece of work is running, so the loops and
	 * checks in runFlowReport can stop early.
	 */
	@Override
	public void interrupt()
			throws UnableToInterruptJobException {
		super.setInterrupted(true);
		// Both volatile fields are read once into locals, so the null check and the cancel call
		// use the same pair even if runOptionsQuery clears the fields at the same moment.
		UUID requestId = requestIdOptionsQueryRequest;
		NodeRequest nodeRequest = nodeFlowOptionsQueryRequest;
		if (requestId != null && nodeRequest != null) {
			LOGGER.debug("NFJob.interrupt cancelling options task");
			getServices().getServerNodeDistributionService().cancelRequest(
					requestId, nodeRequest);
		}
		// The task field can still be null if the interrupt arrives before runFlowReport creates
		// it; that window is covered by the isInterrupted check made just after creation.
		if (nFFlexTimeSeriesAggregationTask != null) {
			LOGGER.debug("NFJob.interrupt cancelling time series task");
			nFFlexTimeSeriesAggregationTask.cancel();
		}
	}

	/**
	 * Collects the services the setup needs and stores whatever result it returns; the cast
	 * assumes the setup gives back the time-series result type that this job's callbacks produce.
	 */
	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		super.execute(context);
		// Recorded after super.execute, so the timings do not include the base class's own work.
		jobStartTime = System.currentTimeMillis();

		NFDisplayFilterServerManager displayFilterManager = getServices().getDisplayFilterManager();
		HistoricalDeviceInfoService historicalDeviceInfoService = getHistoricalDeviceInfoService();
		SdfConfigManager configManager = getServices().getSdfConfigManager();
		CustomApplicationResolver customApplicationResolver = getServices().getCustomApplicationResolver();
		PortAssignmentsManager portAssignmentsManager = getServices().getPortAssignmentsManager();
		UserDefinedEntityProperties userDefinedEntityProperties = getServices().getUserDefinedEntityProperties();
		ServerNodeDistributionService serverNodeDistributionService = getServices().getServerNodeDistributionService();
		KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties = getServices().getAppGroupProperties();
		HierarchyMonitorModel hierarchyModel = getServices().getHierarchyMonitorModel();
		GroupService groupService = getServices().getGroupService();
		UserIdManager userIdManager = getServices().getUserIdManager();
		PxGridSessionStorageManager pxGridSessionStorageManager = getServices().getPxGridSessionStorageManager();
		WanService wanService = getServices().getWanService();
		FlexFilterEvaluator flexFilterEvaluator = getServices().getFlexFilterEvaluator();

		NFAggregationReportGrabRequest grabRequest = getRequest();
		NFAggregationReportGrabJobSetup nfAggregationReportGrabJobSetup = new NFAggregationReportGrabJobSetup();
		setResult(
					(NFTimeSeriesGrabResult)nfAggregationReportGrabJobSetup.execute(this, grabRequest, getUserDeviceAccess()
							, displayFilterManager, historicalDeviceInfoService
							, configManager, groupService, customApplicationResolver
							, portAssignmentsManager, userDefinedEntityProperties, serverNodeDistributionService
							, appGroupProperties, hierarchyModel, flowOptionsTypeManager, userIdManager, pxGridSessionStorageManager
							, wanService, flexFilterEvaluator
							)
				);
	}

	/**
	 * Runs a flow options query for a single device over the request's time range and loads the
	 * merged node results into the given options manager.
	 */
	@Override
	public void runOptionsQuery(ServerNodeDistributionService serverNodeDistributionService, NFAggregationReportGrabRequest grabRequest, DeviceSerial grabRequestDeviceSerial, FlexFlowOptionsManager flexFlowOptionsManager) {
		FlowOptionsQueryResults flowOptionsQueryResults = null;
		// The id and request are published in fields before process() starts, so interrupt can
		// cancel the distributed request while this thread waits on it.
		requestIdOptionsQueryRequest = serverNodeDistributionService.generateRequestId();
		nodeFlowOptionsQueryRequest = new NodeFlowOptionsQueryTaskRequest(
				grabRequest.getStartTime(), grabRequest.getEndTime(), new HashSet<>(Arrays.asList(grabRequestDeviceSerial)), null);
		List<NodeResult> nodeResults = new ArrayList<>(serverNodeDistributionService
				.process(requestIdOptionsQueryRequest, nodeFlowOptionsQueryRequest));
		// Cleared once processing returns, so a later interrupt does not try to cancel a request
		// that has already finished.
		requestIdOptionsQueryRequest = null;
		nodeFlowOptionsQueryRequest = null;
		// Results from several nodes are merged into one set before the options manager is filled
		// from them.
		flowOptionsQueryResults = FlowOptionsQueryResultsUtils.condenseNodeResults(nodeResults);
		List<FlowOptionsResult> flowOptionsResults = flowOptionsQueryResults.getFlowOptionsResults();
		LOGGER.debug("flowOptionTechResult.size(): {}", () -> flowOptionsResults.size());

		FlexFlowOptionsManagerResultProcessor resultsProcessor = new FlexFlowOptionsManagerResultProcessor();
		resultsProcessor.processResults(flexFlowOptionsManager, flowOptionsQueryResults);
	}

	@Override
	public NFTimeSeriesGrabResult newErrorInstance(Exception e) {
		return NFTimeSeriesGrabResult.newErrorInstance(e);
	}

	/**
	 * Builds the time-series report. Steps run in this order: other-aggregation info, the
	 * aggregation task, an optional options query, record enrichment, then reshaping. Any
	 * exception is logged and turned into an error result instead of being thrown.
	 */
	@Override
	public NFTimeSeriesGrabResult runFlowReport(NFAggregationReportGrabRequest grabRequest, DeviceSerial selectedDeviceSerial, String selectedInterfaceName, TotalDataSortBy totalDataSortBy
			, String flexSearchString, String displayFilterName
			, ResolvedNFDisplayFilter originalDisplayFilter, ResolvedNFDisplayFilter[] taskFiltersForFastInterfaceFilter
			, FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter, DeviceToInterfaceInfoMap deviceToAllInterfaceInfoMap
			, List<DeviceSerial> deviceSerialsForSystemQuery
			, FlexFlowOptionsManager flexFlowOptionsManager, MultipleDirectionAggregationSetup multipleDirectionAggregationSetup) {

		ServerNodeDistributionService serverNodeDistributionService = getServices().getServerNodeDistributionService();
		LongTermReportConfigurationManager longTermReportConfigurationManager = getServices().getLongTermReportConfigurationManager();
		NFDisplayFilterServerManager displayFilterManager = getServices().getDisplayFilterManager();
		NodeManager nodeManager = getServices().getNodeManager();
		HierarchyMonitorModel hierarchyModel = getServices().getHierarchyMonitorModel();
		LiveActionPerformanceInfoService performanceInfo = getServices().getPerformanceInfo();
		HistoricalDeviceInfoService historicalDeviceInfoService = getHistoricalDeviceInfoService();
		CountryLookup countryLookup = getServices().getCountryLookup();
		UserDefinedEntityProperties entityProperties = getServices().getUserDefinedEntityProperties();
		SiteResolver siteResolver = getServices().getSiteResolver();
		VnNameResolver vnNameResolver = getServices().getSdAccessManager();

		HierarchyMonitorModel hierarchyMonitorModel = getServices().getHierarchyMonitorModel();

		try {
			// The request's direction type is mapped once and shared by the top-K lookup and the
			// aggregation task.
			NFDataDirectionMatchType dataDirectionMatchType = NFJobUtils.getDirectionMatchType(grabRequest.getDirectionType());

			// The definitions keep the request set's iteration order. Later, the first one
			// supplies the technology type written into the records, so the request needs at least
			// one flow technology type; with none, get(0) throws and the outer catch returns an
			// error result.
			List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions = new ArrayList<>();
			Set<FlowTechnologyType> flowTechnologyTypes = grabRequest.getFlowTechnologyTypes();
			for (FlowTechnologyType flowTechnologyType : flowTechnologyTypes) {
				FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = flowTechnologyType.getDefinition();
				flowTechnologyTypeDefinitions.add(flowTechnologyTypeDefinition);
			}

			int topNDatasetCount = grabRequest.getReportDefinition().getTopNDatasetCount();
			// Stays null, meaning no time-of-day filtering, unless business hours apply below.
			TimeFilter timeFilter = null;

			BusinessHoursRange businessHoursRange = grabRequest.getBusinessHoursRange();

			// Business hours are applied only to a single-device query: a selected device is
			// present and there is no list of system-query devices. The hours come from the site
			// that the device resolves to.
			if (BusinessHoursRange.NONE != businessHoursRange && selectedDeviceSerial != null && deviceSerialsForSystemQuery.size() == 0) {

				String siteName = SiteHelperUtils.getSiteForDevice2(selectedDeviceSerial, getUserDeviceAccess(), getServices().getHistoricalDeviceInfoService()
						, getServices().getUserDefinedEntityProperties(), getServices().getSdfConfigManager());

				boolean invertTimeFilter = false;
				// ENABLE keeps the business-hour ranges, INVERT keeps the hours outside them, and
				// any other value falls back to not inverting.
				switch (businessHoursRange) {
					case ENABLE:
						invertTimeFilter = false;
						break;
					case INVERT:
						invertTimeFilter = true;
						break;
					default:
						break;
				}

				BusinessHoursResource resource = TimeFilterResolverUtils.getBusinessHoursForSite(siteName, getServices().getServerBusinessHoursManager());

				long startMillis = grabRequest.getStartTime();
				long endMillis = grabRequest.getEndTime();
				try {
					timeFilter = TimeFilterResolverUtils.TIME_FILTER_CONVERTER.createFilter(resource.getTimeSettings(), startMillis, endMillis, invertTimeFilter);
				} catch (BusinessHoursTimeFilterConverter.NoValidRangesFoundException e) {
					LOGGER.error("", e);
					timeFilter = new AllInvalidTimeFilter();
				}
			}

			// The result maps are created before the other-aggregation loop so each early return
			// can hand back empty maps.
			Map<Integer, FlexAggregatorDatasets> flexDatasets = new HashMap<>();
			Map<Integer, Map <Long, FlexDataEntry>> flexTotalsDatasets = new HashMap<>();

			Map<Integer, List<FlexDataEntry>> flexTopNTotalData = new HashMap<>();
			Map<Integer, String> datasetsNameMap = new HashMap<>();

			Filter applicationPathFilter = grabRequest.getAppilcationPathFilter();

			ReportDefinition reportDef = grabRequest.getReportDefinition();
			List<OtherAggregationSetting<?>> otherAggregationSettings = reportDef.getOtherAggregationSettings();

			OtherAggregationInfo requestedOtherAggregationInfo = grabRequest.getOtherAggregationInfo();

			OtherAggregationInfo.Builder otherAggregationInfoBuilder = OtherAggregationInfo.getBuilder();
			// Each report setting becomes one field of the other-aggregation info. A value list
			// supplied in the request takes priority, otherwise a top-K setting is worked out by
			// its own query, and preset settings are copied as they are. An interrupt stops the
			// loop and the info built so far is used.
			for (OtherAggregationSetting<?> otherAggregationSetting : otherAggregationSettings) {
				if (isInterrupted()) {
					break;
				}

				// A caller can pass values to keep for a key element, for example from an earlier
				// drill-down; those are reused and the top-K query for that element is skipped.
				if (requestedOtherAggregationInfo != null) {
					InfoElement<? extends Serializable> infoElement = otherAggregationSetting.getKeyInfoElement();
					KeepAndOtherValues<? extends Serializable> keepAndOtherValues = requestedOtherAggregationInfo.getKeepAndOtherValues(infoElement);
					if (keepAndOtherValues != null) {
						if (keepAndOtherValues.getValuesToKeep().isEmpty()) {
							// originally requested top K list is empty
							// return empty result directly
							LOGGER.info("Empty top k list is passed in, return empty data");
							return NFTimeSeriesGrabResult.newInstance(flexTopNTotalData, new FlexMetadata(), flexDatasets
									, flexTotalsDatasets, datasetsNameMap, flexFlowOptionsManager, 0L, 0L, null, new ArrayList<>());
						}

						// append the requested other aggregation field to the new other aggregation info
						otherAggregationInfoBuilder.addField(infoElement, requestedOtherAggregationInfo);
						continue;
					}
				}

				// The top-K lookup runs its own distributed query with the same filters, time
				// range and devices as the main report, to learn which key values to keep and
				// which to group as other.
				if (otherAggregationSetting instanceof TopKAndOtherAggregationSetting) {
					TopKAndOtherAggregationSetting<?> topKAndOtherAggregationSetting = (TopKAndOtherAggregationSetting<?>)otherAggregationSetting;
					ReportConfigurationManager reportConfigurationManager = new ReportConfigurationManager();
					OtherAggregationInfo singleTopKAndOtherInfo =
							FlexInMemoryAggregationUtil.getTopKAndOtherAggregationInfo(topKAndOtherAggregationSetting, reportConfigurationManager
									, dataDirectionMatchType, flowTechnologyTypeDefinitions
									, grabRequest.getStartTime(), grabRequest.getEndTime(), grabRequest.getFlowBinDuration(), selectedDeviceSerial
									, deviceSerialsForSystemQuery, selectedInterfaceName, displayFilterName, originalDisplayFilter, flexSearchString
									, applicationPathFilter, taskFiltersForFastInterfaceFilter, fastExporterIdInterfaceFilter, deviceToAllInterfaceInfoMap
									, timeFilter, serverNodeDistributionService, longTermReportConfigurationManager, displayFilterManager
									, nodeManager, hierarchyModel, historicalDeviceInfoService, performanceInfo
									);

					// A null top-K info means no key values were found for the range, so the
					// report returns empty at once instead of running the full aggregation.
					if (singleTopKAndOtherInfo == null) {
						// no top K data is found, return empty result directly
						LOGGER.info("Top K list is empty return empty data");
						return NFTimeSeriesGrabResult.newInstance(flexTopNTotalData, new FlexMetadata(), flexDatasets
								, flexTotalsDatasets, datasetsNameMap, flexFlowOptionsManager, 0L, 0L, null, new ArrayList<>());
					}

					otherAggregationInfoBuilder.addField(singleTopKAndOtherInfo);

					LOGGER.info("Top K list: {}", singleTopKAndOtherInfo);
				} else if (otherAggregationSetting instanceof PresetOtherAggregationSetting) {
					PresetOtherAggregationSetting<?> presetOtherAggregationSetting = (PresetOtherAggregationSetting<?>)otherAggregationSetting;
					otherAggregationInfoBuilder.addField(presetOtherAggregationSetting);
				} else {
					// any other setting type is not supported here
					LOGGER.error("Unsupported Other aggregation setting type: {}, return empty data", otherAggregationSetting);
					return NFTimeSeriesGrabResult.newInstance(flexTopNTotalData, new FlexMetadata(), flexDatasets
							, flexTotalsDatasets, datasetsNameMap, flexFlowOptionsManager, 0L, 0L, null, new ArrayList<>());
				}
			}
			OtherAggregationInfo otherAggregationInfo = otherAggregationInfoBuilder.build();
			LOGGER.info("Other aggregation info used: {}", otherAggregationInfo);

			// The random context id identifies this run to the task and appears in the performance
			// parameters, so log and timing entries can be matched up.
			UUID contextId = UUID.randomUUID();

			// The task gets the same filters, devices and other-aggregation info used above, plus
			// a multiple-direction method derived from the request's direction type. The false
			// argument is passed as it stands.
			nFFlexTimeSeriesAggregationTask = new NFFlexTimeSeriesAggregationTask(contextId, grabRequest.getReportDefinition(), totalDataSortBy
					, dataDirectionMatchType, flowTechnologyTypeDefinitions
					, grabRequest.getStartTime(), grabRequest.getEndTime(), selectedDeviceSerial, deviceSerialsForSystemQuery
					, selectedInterfaceName, false
					, grabRequest.getFlowBinDuration(), topNDatasetCount
					, displayFilterName, originalDisplayFilter, flexSearchString, taskFiltersForFastInterfaceFilter, fastExporterIdInterfaceFilter
					, deviceToAllInterfaceInfoMap, otherAggregationInfo, timeFilter
					, serverNodeDistributionService, longTermReportConfigurationManager, displayFilterManager, nodeManager
					, historicalDeviceInfoService, performanceInfo
					, MultipleDirectionAggregationUtils.directionTypeToMultipleDirectionAggregationMethod(grabRequest.getDirectionType())
					, multipleDirectionAggregationSetup
					);
			// Covers an interrupt that arrived before the task field was set: the task is
			// cancelled before call() so it can stop early.
			if (isInterrupted()) {
				nFFlexTimeSeriesAggregationTask.cancel();
			}
			nFFlexTimeSeriesAggregationTask.call();

			// The task's outputs are copied into the maps declared earlier, so the empty-result
			// paths and the normal path build the result from the same variables.
			flexTopNTotalData.putAll(nFFlexTimeSeriesAggregationTask.getTopNTotalData());
			flexDatasets.putAll(nFFlexTimeSeriesAggregationTask.getFlexDatasets());
			flexTotalsDatasets.putAll(nFFlexTimeSeriesAggregationTask.getFlexTotalDatasets());
			datasetsNameMap.putAll(grabRequest.getReportDefinition().getDataSetNamesMap());

			FlexMetadata metadata = nFFlexTimeSeriesAggregationTask.getMetadata();
			long binInterval = nFFlexTimeSeriesAggregationTask.getBinInterval();
			UserWarningMessage userMessage = nFFlexTimeSeriesAggregationTask.getUserMessage();

			// The timer runs even when the options query is skipped, so the options performance
			// record is always written, sometimes with a near-zero time.
			Timer optionsQueryTimer = new Timer();
			optionsQueryTimer.start();
			// Options data is fetched here only for system queries whose report definition needs
			// it. If no system devices were given, the selected device is queried on its own.
			if (grabRequest.isSystemQuery()
					&& NFJobUtils.doesJobRequireOptionsQuery(grabRequest.getReportDefinition(), flowOptionsTypeManager)) {

				HashSet<DeviceSerial> deviceSerials = new HashSet<>();

				deviceSerials.addAll(deviceSerialsForSystemQuery);

				if (deviceSerials.size() == 0) {
					deviceSerials.add(selectedDeviceSerial);
				}

				FlowOptionsQueryResults flowOptionsQueryResults = null;
				// Same publish, process, clear order as in runOptionsQuery, so interrupt can
				// cancel this request while it runs.
				requestIdOptionsQueryRequest = serverNodeDistributionService.generateRequestId();
				nodeFlowOptionsQueryRequest = new NodeFlowOptionsQueryTaskRequest(
						grabRequest.getStartTime(), grabRequest.getEndTime(), deviceSerials, null);

				List<NodeResult> nodeResults = new ArrayList<>(serverNodeDistributionService
						.process(requestIdOptionsQueryRequest, nodeFlowOptionsQueryRequest));

				requestIdOptionsQueryRequest = null;
				nodeFlowOptionsQueryRequest = null;

				flowOptionsQueryResults = FlowOptionsQueryResultsUtils.condenseNodeResults(nodeResults);

				List<FlowOptionsResult> flowOptionsResults = flowOptionsQueryResults.getFlowOptionsResults();

				LOGGER.debug("flowOptionTechResult.size(): {}", () -> flowOptionsResults.size());

				FlexFlowOptionsManagerResultProcessor flexFlowOptionsManagerProcessor = new FlexFlowOptionsManagerResultProcessor();
				flexFlowOptionsManagerProcessor.processResults(flexFlowOptionsManager, flowOptionsQueryResults);
			}
			optionsQueryTimer.stop();

			// Shared parameter text for the three performance records; it reads the job's own
			// request rather than the grabRequest argument.
			String params = "contextId:" + contextId + ",device:" + getRequest().getDeviceSerial().getSerialString()
					+ ",systemDevices:" + getRequest().getDevicesForSystemQuery().size()
					+ ",flexSearch:" + getRequest().getFlexSearchString()
					+ ",displayFilter:" + getRequest().getDisplayFilter().getName();
	
			// First of three timings: options query, injection, then the whole job. Each records
			// the task's total data available and the job start time.
			performanceInfo.addPerformanceInfo("NFTimeSeriesJob-Options", params
					, getRequest().getStartTime(), getRequest().getEndTime(), Duration.ofNanos(optionsQueryTimer.getTotalTimeNanos()).toMillis()
					, nFFlexTimeSeriesAggregationTask.getTotalDataAvailable(), 0L, jobStartTime);

			Timer injectionTimer = new Timer();
			injectionTimer.start();

			// The SGT-to-name map from the SD-Access manager is loaded into the options manager so
			// results can show group names.
			NFJobUtils.setSgtMap(getServices().getSdAccessManager().getSgtToName(), flexFlowOptionsManager);

			boolean isUserIdLookedUp = false;
			final ReportTypeDto reportType = grabRequest.getReportDefinition().getReportType();

			// IPS_AND_PORTS matches a user on either source or destination. It is not in the
			// network-user list below, so it also goes through the else branch and gets DNS,
			// country, site and VN data as well.
			if (ReportTypeDto.IPS_AND_PORTS == reportType) {
				NFJobUtils.setUserIdLookup(flexTopNTotalData, getServices().getUserIdManager(), getServices().getPxGridSessionStorageManager(),
						grabRequest.getStartTime(), grabRequest.getEndTime(), CollectionUtils.emptyImmutableMap(), CollectionUtils.emptyImmutableMap(), UserType.SRC_OR_DST_USER);
				isUserIdLookedUp = true;
			}
			// Network-user detail reports use combined-user lookup and skip the DNS, country, site
			// and VN steps in the else branch.
			if (reportType == ReportTypeDto.NETWORK_USERS_BANDWIDTH_DETAIL ||
					reportType == ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_DETAIL ||
					reportType == ReportTypeDto.NETWORK_USERS_APPLICATIONS_DETAIL ||
					reportType == ReportTypeDto.NETWORK_USER_APPLICATION_AVC_ISSUES_DETAIL ||
					reportType == ReportTypeDto.NETWORK_USER_APPLICATION_MEDIANET_ISSUES_DETAIL) {

				NFJobUtils.setUserIdLookup(flexTopNTotalData, getServices().getUserIdManager(), getServices().getPxGridSessionStorageManager(),
						grabRequest.getStartTime(), grabRequest.getEndTime(), CollectionUtils.emptyImmutableMap(), CollectionUtils.emptyImmutableMap(), UserType.COMBINED_USER);
				isUserIdLookedUp = true;
			} else {
				// DNS names are resolved only from the entries under key 0; the request decides
				// whether to wait for resolution to finish.
				Map<String, String> ipAddressToNameMap = NFJobUtils.getIpAddressToNameMap(flexTopNTotalData.get(0), getServices().getIpAddressNameResolver(), grabRequest.shouldWaitForDnsResolution());
				NFJobUtils.setDnsMap(ipAddressToNameMap, flexFlowOptionsManager);
				NFJobUtils.setCountryLookup(flexTopNTotalData, countryLookup);
				NFJobUtils.setFlowTechnologyType(flexTopNTotalData, flowTechnologyTypeDefinitions.get(0).getTechnologyType());

				// Interface and device bandwidth reports map sites by name and add
				// service-provider data; every other report maps sites from IP addresses through
				// the site resolver.
				if (reportType == ReportTypeDto.INTERFACE_BANDWIDTH
						|| reportType == ReportTypeDto.INTERFACE_INOUT_BANDWIDTH_SUMMARY
						|| reportType == ReportTypeDto.BANDWIDTH_UTILIZATION
						|| reportType == ReportTypeDto.TOP_DEVICES_PERF) {
					NFJobUtils.setSiteNameMappingLookup(flexTopNTotalData, entityProperties);
					NFJobUtils.setServiceProviderMappingLookup(flexTopNTotalData, entityProperties, hierarchyMonitorModel);
				} else {
					NFJobUtils.setSiteIpMappingLookup(flexTopNTotalData, entityProperties, siteResolver);
				}

				// The VN name is set on every top-N list, one key at a time, using the flex record
				// of each entry.
				for (List<FlexDataEntry> flexDataEntries : flexTopNTotalData.values()) {
					NFJobUtils.setVnName(flexDataEntries.stream()
							.map(FlexDataEntry::getFlexDataRecord)
							.collect(Collectors.toList()), vnNameResolver);
				}
			}

			// The accuracy warning is added only after a user lookup, only when user-id or pxGrid
			// is enabled, only if the task gave no message of its own, and only for ranges over
			// 900000 ms. For example, a one-hour range is 3600000 ms, which is over the limit, so
			// a bandwidth report gets the bandwidth wording.
			if (isUserIdLookedUp) {
				if ((getServices().getUserIdManager().isConfigured() || getServices().getPxGridSessionStorageManager().isPxGridEnabled()) && userMessage == null) {
					if (grabRequest.getEndTime() - grabRequest.getStartTime() > 900000) { //>15 mins
						String errorMessage = "When the time range is greater than 15 minutes, the accuracy on users' %s might be reduced.";
						if (reportType == ReportTypeDto.NETWORK_USERS_BANDWIDTH_DETAIL) {
							errorMessage = String.format(errorMessage, "bandwidth");
						} else if (reportType == ReportTypeDto.NETWORK_USERS_APPLICATIONS_DETAIL ||
								reportType == ReportTypeDto.NETWORK_USER_APPLICATION_AVC_ISSUES_DETAIL ||
								reportType == ReportTypeDto.NETWORK_USER_APPLICATION_MEDIANET_ISSUES_DETAIL) {
							errorMessage = String.format(errorMessage, "application data");
						} else if (reportType == ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_DETAIL) {
							errorMessage = String.format(errorMessage, "endpoint device profile");
						} else {
							errorMessage = String.format(errorMessage, "data");
						}
						userMessage = new UserWarningMessage("Warning", errorMessage);
					}
				}
			}
			injectionTimer.stop();

			performanceInfo.addPerformanceInfo("NFTimeSeriesJob-Injection", params
					, getRequest().getStartTime(), getRequest().getEndTime(), Duration.ofNanos(injectionTimer.getTotalTimeNanos()).toMillis()
					, nFFlexTimeSeriesAggregationTask.getTotalDataAvailable(), 0L, jobStartTime);

			long jobExecutionTime = System.currentTimeMillis() - jobStartTime;
			performanceInfo.addPerformanceInfo("NFTimeSeriesJob", params
					, getRequest().getStartTime(), getRequest().getEndTime(), jobExecutionTime
					, nFFlexTimeSeriesAggregationTask.getTotalDataAvailable(), 0L, jobStartTime);

			// For reports without a key, each read column is pivoted into its own row. The
			// transformer's maps replace the datasets, totals and top-N data, but the dataset name
			// map is kept.
			if (grabRequest.getReportDefinition().isHasNoKey()) {
				ReportDefinition reportDefinition = grabRequest.getReportDefinition();
				final PivotTransformer transformer = new PivotTransformer();
				transformer.performNoKeyTimeseriesTransformation(reportDefinition, flexDatasets, flexTotalsDatasets, flexTopNTotalData);

				flexDatasets = transformer.getNewFlexDatasets();
				flexTopNTotalData = transformer.getNewFlexTopNTotalData();
				flexTotalsDatasets = transformer.getNewFlexTotalsDatasets();
			}

			// The in/out interface summary is expanded into more data series. It replaces all four
			// maps, including the name map, and its warning overrides any earlier user message.
			if (ReportTypeDto.INTERFACE_INOUT_BANDWIDTH_SUMMARY.equals(reportType)) {
				ReportDefinition reportDefinition = grabRequest.getReportDefinition();
				final InterfaceReportDataSeriesExpansionTransformer transformer = new InterfaceReportDataSeriesExpansionTransformer();
				transformer.performExpansionTransformation(reportDefinition, flexDatasets, flexTopNTotalData, historicalDeviceInfoService);

				flexTopNTotalData = transformer.getNewFlexTopNTotalData();
				flexDatasets = transformer.getNewFlexDatasets();
				flexTotalsDatasets = transformer.getNewFlexTotalsDatasets();
				datasetsNameMap = transformer.getDatasetNameMap();

				if (transformer.isExceedsLimitDataSkipped()) {
					userMessage = new UserWarningMessage("Warning", "Only the top 25 interfaces are shown.");
				}
			}

			LOGGER.debug("jobExecutionTime: {}", jobExecutionTime);

			// The result carries the possibly reshaped maps, the task's metadata and bin interval,
			// the job time and any warning.
			return NFTimeSeriesGrabResult.newInstance(flexTopNTotalData, metadata, flexDatasets
					, flexTotalsDatasets, datasetsNameMap, flexFlowOptionsManager, jobExecutionTime, binInterval, userMessage, new ArrayList<>());

		} catch (Exception e) {
			LOGGER.error("", e);
			return NFTimeSeriesGrabResult.newErrorInstance(e);
		}
	}

	/**
	 * Despite its name, this only returns the default flex search for user summary reports, built
	 * from the user-id and pxGrid managers, the time range and this job's two address maps.
	 */
	@Override
	public String setUserIdLookup(UserIdManager userIdManager, PxGridSessionStorageManager pxGridSessionStorageManager, long startTimeMillis, long endTimeMillis) {
		return NFJobUtils.getDefaultFlexSearchForUserEntitySummaryReport(userIdManager, pxGridSessionStorageManager,
				startTimeMillis, endTimeMillis, userIdAddressUserMap, pxGridAddressUserMap);
	}

	/**
	 * Pivots no-key report data. For each entry and each read element it builds a new record whose
	 * description field holds the element's view name and whose write field holds that element's
	 * value. For example, an entry with read elements A and B becomes two rows, viewName(A) with
	 * A's value and viewName(B) with B's value, each with its own time series.
	 */
	public static class PivotTransformer {

		private Map<Integer, FlexAggregatorDatasets> newFlexDatasets = new HashMap<>();
		private Map<Integer, Map <Long, FlexDataEntry>> newFlexTotalsDatasets = new HashMap<>();
		private Map<Integer, List<FlexDataEntry>> newFlexTopNTotalData = new HashMap<>();

		/**
		 * Aggregation reports have no time series or totals, so empty maps are passed; afterwards
		 * only the top-N getter returns data and the other getters return empty maps.
		 */
		public void performNoKeyAggregationTransformation(ReportDefinition reportDefinition, Map<Integer, List<FlexDataEntry>> flexTopNTotalData) {
			performNoKeyTransformation(reportDefinition, new HashMap<>(), new HashMap<>(), flexTopNTotalData);
		}

		public void performNoKeyTimeseriesTransformation(ReportDefinition reportDefinition, Map<Integer, FlexAggregatorDatasets> flexDatasets, Map<Integer, Map<Long, FlexDataEntry>> flexTotalsDatasets, Map<Integer, List<FlexDataEntry>> flexTopNTotalData) {
			performNoKeyTransformation(reportDefinition, flexDatasets, flexTotalsDatasets, flexTopNTotalData);
		}

		private void performNoKeyTransformation(ReportDefinition reportDefinition
				, Map<Integer, FlexAggregatorDatasets> flexDatasets
				, Map<Integer, Map<Long, FlexDataEntry>> flexTotalsDatasets
				, Map<Integer, List<FlexDataEntry>> flexTopNTotalData) {

			final FlexFlowTemplateConfigurationManager templateConfigurationManager = new FlexFlowTemplateConfigurationManager();
			// The "ALL" template configuration supplies the view name for each read element; it is
			// used as the row's description.
			final FlexFlowTemplateConfiguration templateConfiguration = templateConfigurationManager.getFlexFlowTemplateConfiguration("ALL");

			// Every pivoted record is built from the report's pivot template, through one record
			// builder reused for each row and data point.
			final Template template = reportDefinition.getNoKeyPivotTemplate();
			final DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap(template));
			final List<InfoElementId> readElements = reportDefinition.getNoKeyPivotReadFromElements();
			final InfoElementId writeElementId = reportDefinition.getNoKeyPivotWriteToElement();
			final InfoElementId descriptionInfoElementId = reportDefinition.getNoKeyPivotDescriptionInfoElementId();
			// Rows are later ordered by the write element, which holds the pivoted value.
			final InfoElementId comparableInfoElementId = writeElementId;
			final InfoElement<?> comparableInfoElement = SnmpInfoElements.getInfoElement(comparableInfoElementId);

			final Map<Integer, List<FlexDataEntry>> newTopNTotalData = new HashMap<>();
			final Map<Integer, FlexAggregatorDatasets> newDatasetsByKey = new HashMap<>();
			final Map<Integer, Map<Long, FlexDataEntry>> newTotalsByKey = new HashMap<>();

			// Each top-N key is handled on its own; its list, datasets and totals map to the same
			// key in the new maps.
			for (final Map.Entry<Integer, List<FlexDataEntry>> mapEntry : flexTopNTotalData.entrySet()) {

				final Integer newKey = mapEntry.getKey();

				final List<FlexDataEntry> newEntries = new ArrayList<>();
				final List<FlexDataEntry> entries = mapEntry.getValue();

				final FlexAggregatorDatasets existingDatasets = flexDatasets.get(newKey);
				final FlexAggregatorDatasets newDatasets = new FlexAggregatorDatasets();

				// Totals are indexed by entry id so each new row can be stored under the same
				// totals key as the entry it came from.
				final Map<UUID, Map.Entry<Long, FlexDataEntry>> totalsByEntryId = new HashMap<>();
				Map<Long, FlexDataEntry> newFlexTotalsDatasets = new HashMap<>();

				final Map<Long, FlexDataEntry> existingTotals = flexTotalsDatasets.get(newKey);

				if (existingTotals != null) {
					// Each stored totals entry is kept whole, with its key and value, so its key
					// can be reused for the new row.
					for (final Map.Entry<Long, FlexDataEntry> mentry : existingTotals.entrySet()) {
						totalsByEntryId.put(mentry.getValue().getId(), mentry);
					}
				}

				// With several read elements, every one of them writes the same totals key for an
				// entry, so the row built from the last read element is the one left in the new
				// totals.
				for (final FlexDataEntry entry : entries) {
					for (final InfoElementId readElement : readElements) {
						final InfoElementId readId = readElement;
						final InfoElementId writeId = writeElementId;
						final FlexFlowTemplateField templateField = templateConfiguration.getFlexFlowTemplateField(readId);
						final String viewName = templateField.getViewName();
						final DataRecord dataRecord = entry.getDataRecord();

						// A TreeMap keeps the copied data points in ascending time order; with no
						// existing series for the entry, the new dataset is empty and its interval
						// is 0.
						final TreeMap<Long, FlexDataEntry> existingData = new TreeMap<>();
						long interval = 0;

						if (existingDatasets != null) {
							final FlexAggregatorDataset existingDataset = existingDatasets.getDataset(entry);
							if (existingDataset != null) {
								existingData.putAll(existingDataset.getData());
								interval = existingDataset.getInterval();
							}
						}

						try {
							final InfoElement<?> readFromInfoElement = SnmpInfoElements.getInfoElement(readId);
							Object value = dataRecord.readFieldValueOrNull(readFromInfoElement);
							// A missing value becomes a zero of the write field's length, 8 bytes
							// when the template gives none, decoded with the read element's data
							// type. For example, a 4-byte write field gives a 4-byte zero buffer,
							// read as that type's zero value.
							if (value == null) {
								Integer fieldLength = template.getFieldLength(writeId);
								if (fieldLength == null) {
									fieldLength = 8;
								}
								final ArrayExpandableByteBuffer buffer = new ArrayExpandableByteBuffer(fieldLength);
								ByteBufferUtils.putIntegerTypeWithLength(0L, fieldLength,  buffer);
								value = readFromInfoElement.getFieldDataType().readFieldValue(buffer);
							}
							recordBuilder.addFieldValue(descriptionInfoElementId, viewName);
							recordBuilder.addFieldValue(writeId, value);
							final ImmutableByteBuffer build = recordBuilder.build();
							// The new row keeps the source record's band path and time, so it
							// lines up with the original entry.
							final FlexDataEntry newKeyEntry = new FlexDataEntryImpl(DataRecord.interpret(template, build, dataRecord.getBandPath(), dataRecord.getTimeMillis()));

							newEntries.add(newKeyEntry);

							final TreeMap<Long, FlexDataEntry> newData = new TreeMap<>();

							// Each data point in the time series is pivoted the same way, keyed
							// and timed by its original timestamp. A null value here is passed on
							// as null, with no zero filling.
							for (final Map.Entry<Long, FlexDataEntry> existingDataPoint : existingData.entrySet()) {
								final FlexDataEntry existingDataPointNetFlowEntry = existingDataPoint.getValue();
								final DataRecord existingDataPointDataRecord = existingDataPointNetFlowEntry.getDataRecord();
								final Object existingValue = existingDataPointDataRecord.readFieldValueOrNull(readFromInfoElement);
								recordBuilder.addFieldValue(descriptionInfoElementId, viewName);
								recordBuilder.addFieldValue(writeId, existingValue);
								final ImmutableByteBuffer existingBuild = recordBuilder.build();
								final FlexDataEntry newDataEntry = new FlexDataEntryImpl(DataRecord.interpret(template, existingBuild, dataRecord.getBandPath(), existingDataPoint.getKey().longValue()));
								newData.put(existingDataPoint.getKey(), newDataEntry);
							}

							// The new series is keyed by the new row and keeps the original
							// interval, so it can be matched to that row in the new datasets.
							final FlexAggregatorDataset newDataset = new FlexAggregatorDataset(newKeyEntry, interval, newData);
							newDatasets.addDataset(newDataset);

							final Map.Entry<Long, FlexDataEntry>  mapped = totalsByEntryId.get(entry.getId());

							if (mapped != null) {
								newFlexTotalsDatasets.put(mapped.getKey(), newKeyEntry);
							}
						} catch (final InvalidDataException e) {
							LOGGER.error("", e);
						}
					}
				}

				// The reversed comparator sorts rows by the pivoted value, largest first. Values
				// that are not Comparable, or that fail to read, compare as equal and keep their
				// order, because the sort is stable.
				Collections.sort(newEntries, Comparators.getReverseComparator(new Comparator<FlexDataEntry>() {
					@Override
					public int compare(FlexDataEntry o1, FlexDataEntry o2) {

						try {
							final Object readField = o1.getFlexDataRecord().readFieldValue(comparableInfoElement);
							final Object readField2 = o2.getFlexDataRecord().readFieldValue(comparableInfoElement);
							if (!(readField instanceof Comparable)) {
								return 0;
							}
							final int compareTo = ((Comparable)readField).compareTo((Comparable)readField2);
							return compareTo;
						} catch (final Exception e) {
							LOGGER.debug("", e);
							return 0;
						}
					}
				}));

				newTopNTotalData.put(newKey, newEntries);
				newDatasetsByKey.put(newKey, newDatasets);
				newTotalsByKey.put(newKey, newFlexTotalsDatasets);
			}


			// The fields are cleared and refilled, so the getters always return the maps from the
			// latest run, and callers get these live maps rather than copies.
			newFlexDatasets.clear();
			newFlexDatasets.putAll(newDatasetsByKey);

			newFlexTopNTotalData.clear();
			newFlexTopNTotalData.putAll(newTopNTotalData);

			this.newFlexTotalsDatasets.clear();
			this.newFlexTotalsDatasets.putAll(newTotalsByKey);
		}

		public Map<Integer, FlexAggregatorDatasets> getNewFlexDatasets() {
			return newFlexDatasets;
		}

		public Map<Integer, Map<Long, FlexDataEntry>> getNewFlexTotalsDatasets() {
			return newFlexTotalsDatasets;
		}

		public Map<Integer, List<FlexDataEntry>> getNewFlexTopNTotalData() {
			return newFlexTopNTotalData;
		}
	}
}
