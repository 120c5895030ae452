/*
 * Quartz job that answers a top-analysis request for one device. It checks the user's view access
 * and resolves the requested display filter. It then builds task filters either from a flex search
 * string or from interface and direction settings, and runs a paging flow query followed by a
 * flow-options query. Before threshold checks and storing the result, it adds DNS names, SGT and
 * VN names, country and site lookups. interrupt() cancels whichever of the two tasks is held in
 * the volatile fields; execute stores each task there just before calling it and clears the field
 * after a normal return.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.UnsupportedFlexAttributeException;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.netflow.report.NFTopAnalysisDisplayType;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsQueryResults;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsResult;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowInterfaceFilter;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAnalysisGrabCommandResult;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAnalysisTaskReturn;
import com.melritix.lanet.remote.netflow.request.report.NFTopAnalysisGrabRequest;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.tech.flow.filter.NFDisplayFilterFactory;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.netflow.job.NFJob;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobFilterUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobFlexFilterUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFReportJobFilterSetup;
import com.melritix.lanet.server.core.tech.netflow.job.NFReportJobFilterSetupForAll;
import com.melritix.lanet.server.core.tech.netflow.job.NFReportJobTagFilterSetup;
import com.melritix.lanet.server.core.tech.netflow.task.NFTopAnalysisPagingTask;
import com.melritix.lanet.server.core.tech.netflow.util.NFFilterUtils;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowOptionsQueryTaskRequest;
import com.melritix.lanet.server.core.userid.UserIdManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Access, filter-resolution and flex-parsing problems become error results through setResult.
 * Anything thrown after filter resolution, outside the flex branch, is rethrown as
 * JobExecutionException.
 */
public class NFTopAnalysisGrabJob extends NFJob<NFTopAnalysisGrabRequest, NFTopAnalysisGrabCommandResult> {
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Holds the paging query only while executeNetflowQuery runs it, so interrupt() can cancel it.
   * It is volatile because interrupt() is called on a different thread than execute().
   */
  private volatile NFTopAnalysisPagingTask nfTopAnalysisPagingTask;
  /**
   * Holds the options query only while execute() is waiting on it; it is null before the paging
   * query finishes and after the options call returns.
   */
  private volatile FlowOptionsQueryCancellable flowOptionsQueryCancellable;

  @Override
  public void interrupt() throws UnableToInterruptJobException {
      // The flag is set before the fields are read. An interrupt that arrives before the paging
      // task is stored is still honoured by the isInterrupted() check in executeNetflowQuery.
      super.setInterrupted(true);

      // Either field may be null when that stage is not running, so each is checked before
      // cancelling.
      if (flowOptionsQueryCancellable != null) {
          LOGGER.debug("NFJob.interrupt cancelling options task");
          flowOptionsQueryCancellable.cancel();
      }
      if (nfTopAnalysisPagingTask != null) {
          LOGGER.debug("NFJob.interrupt cancelling top analysis task");
          nfTopAnalysisPagingTask.cancel();
      }
  }

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    super.execute(context);

    UserDeviceAccess userDeviceAccess = getUserDeviceAccess();
    // Without an authenticated user the job stores an error result and returns without querying
    // anything.
    if (userDeviceAccess == null) {
        setResult(NFTopAnalysisGrabCommandResult.newErrorInstance(new UserDeviceAccessException("No authenticated user")));
        return;
    }

    NFTopAnalysisGrabRequest grabRequest = getRequest();
    DeviceSerial grabRequestDeviceSerial = grabRequest.getDeviceSerial();

    // Users with effective all-view access skip the per-device check. Everyone else must have the
    // requested serial in their view-device set.
    if (!userDeviceAccess.getEffectiveAllViewAccess()) {
        Set<DeviceSerial> viewDevices = userDeviceAccess.getViewDevices();
        if (!viewDevices.contains(grabRequestDeviceSerial)) {
            setResult(NFTopAnalysisGrabCommandResult.newErrorInstance(new UserDeviceAccessException("Selected device is not authorized for viewing")));
            return;
        }
    }

    // Get the displayFilter objects from their uuids.
    ResolvedNFDisplayFilter resolvedUserFilter;
    try {
      NFDisplayFilterServerManager displayFilterManager = getServices().getDisplayFilterManager();
      // The filter is resolved against the request's end time and device, so interface references
      // resolve for that device at that time.
      resolvedUserFilter = displayFilterManager.getResolvedNetflowDisplayFilter(grabRequest.getDisplayFilter(),
              grabRequest.getEndTime(), grabRequest.getDeviceSerial());
      // A passthrough filter is swapped for the filter found by the name "No Display Filtering".
      // Any other filter only has its entries reduced.
      if (resolvedUserFilter.isPassthroughFilter()) {
        LOGGER.info("reseting the *DefaultFilterGroup filter to to the No Display Filter");
        resolvedUserFilter =
            displayFilterManager.getResolvedNetflowDisplayFilter(displayFilterManager.getFilterUuid("No Display Filtering"),
                    grabRequest.getEndTime(), grabRequest.getDeviceSerial());
      } else {
        // Reduce the number of filter entries.
        resolvedUserFilter = NFFilterUtils.reduceFilterEntries(resolvedUserFilter);
      }
    } catch (InterfaceFilterResolutionException ifre) {
        // A resolution failure is stored as an error result instead of being thrown, and no query
        // runs.
        setResult(NFTopAnalysisGrabCommandResult.newErrorInstance(ifre));
        return;
    }

    try {
      // The non-flex branch uses this reference to build the device's interface and task filters.
      ResolvedNFDisplayFilter resolvedUserFilterOriginal = resolvedUserFilter;
      List<ResolvedNFDisplayFilter> pagingFilters = new ArrayList<>();
      // Paging filters are optional; null from the request leaves an empty list, which becomes an
      // empty array for the paging task.
      if (grabRequest.getResolvedPagingFilters() != null) {
        pagingFilters.addAll(Arrays.asList(grabRequest.getResolvedPagingFilters()));
      }
      
      DeviceSerial deviceSerialToQueryFor = grabRequest.getDeviceSerial();
      // Interface map for the requested device. It is rebuilt below only if the query device ends
      // up different.
      InterfaceInfoMap interfaceInfoMap = getAllInterfaceInfoMap(getHistoricalDeviceInfoService(), deviceSerialToQueryFor);
      // The flex branch fills the original task filters, the fast-filter task filters and the
      // exporter-id filter. The other branch fills interfaceFilters and the original task filters,
      // and sets the exporter-id filter only when one can be built. Whatever is not set stays null
      // when passed to the query.
      ResolvedFlowInterfaceFilter[] interfaceFilters = null;
      ResolvedNFDisplayFilter[] taskFiltersOriginal = null;
      FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter = null;
      ResolvedNFDisplayFilter[] taskFiltersForFastInterfaceFilter = null;

      // checking for flex filter
      String flexSearchString = getRequest().getFlexSearchString();
      LOGGER.debug("flexSearchString: {}", flexSearchString);
      // A null or empty search string takes the interface/direction branch instead.
      if (flexSearchString != null && flexSearchString.length() > 0) {

        NFDisplayFilter flexSearchFilter = null;

        try {
          FlexFilterEvaluator flexFilterEvaluator = getServices().getFlexFilterEvaluator();
          FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(flexSearchString);
          // The supplier array defers building the entity list until debug logging is actually
          // enabled.
          LOGGER.debug("filterEntities: {}", new Supplier[]{() -> flexFilterEntry.getFilterEntities()});
          LOGGER.debug("filterElementChains: {}", new Supplier[]{() -> flexFilterEntry.getFilterElementChains()});
          
          // *** setup the display filter
          // get the required parameters to create the NFDisplayFilterFactory
          HistoricalDeviceInfoService historicalDeviceInfoService = getHistoricalDeviceInfoService();
          SdfConfigManager configManager = getServices().getSdfConfigManager();
          CustomApplicationResolver customApplicationResolver = getServices().getCustomApplicationResolver();
          PortAssignmentsManager portAssignmentsManager = getServices().getPortAssignmentsManager();
          UserDefinedEntityProperties userDefinedEntityProperties = getServices().getUserDefinedEntityProperties();
          ServerNodeDistributionService serverNodeDistributionService = getServices().getServerNodeDistributionService();
          KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties = getServices().getAppGroupProperties();
          UserIdManager userIdManager = getServices().getUserIdManager();
          PxGridSessionStorageManager pxGridSessionStorageManager = getServices().getPxGridSessionStorageManager();
          NFDataDirectionMatchType dataDirectionMatchType = NFJobUtils.getDirectionMatchType(grabRequest.getDirectionType());
          // A direction type with no mapped match type falls back to ANY, so the factory always
          // receives a direction.
          if (dataDirectionMatchType == null) {
              dataDirectionMatchType = NFDataDirectionMatchType.ANY;
          }
          NFDisplayFilterFactory displayFilterFactory = new NFDisplayFilterFactory(historicalDeviceInfoService,
                  configManager,
                  customApplicationResolver,
                  portAssignmentsManager,
                  userDefinedEntityProperties,
                  appGroupProperties,
                  userIdManager,
                  serverNodeDistributionService,
                  pxGridSessionStorageManager,
                  dataDirectionMatchType);
          DeviceSerial deviceSerial = getRequest().getDeviceSerial();
          // The flex entry is turned into a display filter scoped to the request's end time and
          // device.
          flexSearchFilter = displayFilterFactory.createNFDisplayFilterFromFlexFilterEntry(new OptionsQueryScope(getRequest().getEndTime(), deviceSerial),
                  "flexSearchString", flexFilterEntry);
          String interfaceName = getRequest().getInterfaceType();
          // The resolved user filter and the flex filter are combined with the start time,
          // direction, flex entities and interface type into one report-filter setup.
          NFReportJobFilterSetupForAll setup =
                  NFJobFlexFilterUtils.setupReportFilterForFlexStringFilter(resolvedUserFilter,
                          new NFDisplayFilter[]{flexSearchFilter},
                          getRequest().getStartTime(),
                          getRequest().getDirectionType(),
                          flexFilterEntry.getFilterEntities(),
                          deviceSerial,
                          interfaceName,
                          getServices().getDisplayFilterManager(),
                          getServices().getHistoricalDeviceInfoService(),
                          getServices().getHierarchyMonitorModel());
          // The setup returns two filter sets: one with the slower interface filters built in, and
          // one meant to be paired with the fast exporter-id interface filter.
          taskFiltersOriginal = setup.getTaskFiltersWithSlowInterfaceFilters();
          taskFiltersForFastInterfaceFilter = setup.getTaskFilters();
          fastExporterIdInterfaceFilter = setup.getFastExporterIdInterfaceFilter();
          // The query device stays the requested serial.
          deviceSerialToQueryFor = deviceSerial;
          // If the flex search only resolves to other devices, the search contradicts the chosen
          // source. An error is stored instead of running an empty query.
          if(!setup.getDeviceSerialForQuery().contains(deviceSerial)){
            setResult(NFTopAnalysisGrabCommandResult.newErrorInstance(new UnsupportedFlexAttributeException("Invalid search string. \nThe Search string conflicts with the selection made in the Source combobox.")));
            return;
          }
        } catch (InvalidFlexExpressionException ifee) {
          // The error text carries both the parser message and the expression that failed.
          setResult(NFTopAnalysisGrabCommandResult.newErrorInstance(new UnsupportedFlexAttributeException("Invalid flex search string. \n" + ifee.getMessage()+"\n"+ifee.getExpression())));
          LOGGER.error("invalid flex expression exception", ifee);
          return;
        } catch (InterfaceFilterResolutionException e) {
          // Missing-interface and device-mismatch causes produce the same invalid-interface
          // message. A missing device produces a device message. Each of the three stores an error
          // result and returns.
          if (InterfaceFilterResolutionException.Cause.MISSING_INTERFACE.equals(e.getExceptionCause())) {
              setResult(NFTopAnalysisGrabCommandResult.newErrorInstance(new UnsupportedFlexAttributeException("Invalid flex search string. \n\""+e.getInterfaceName()+"\" is not an valid interface on this device.")));
              LOGGER.error("interface filter resolution exception", e);
              return;
          } else if (InterfaceFilterResolutionException.Cause.DEVICE_MISMATCH.equals(e.getExceptionCause())) {
              setResult(NFTopAnalysisGrabCommandResult.newErrorInstance(new UnsupportedFlexAttributeException("Invalid flex search string. \n\"" + e.getInterfaceName() + "\" is not an valid interface on this device.")));
              LOGGER.error("interface filter resolution exception", e);
              return;
          } else if (InterfaceFilterResolutionException.Cause.MISSING_DEVICE.equals(e.getExceptionCause())) {
            setResult(NFTopAnalysisGrabCommandResult.newErrorInstance(new UnsupportedFlexAttributeException("Invalid flex search string. \nthis device is not valid")));
            LOGGER.error("interface filter resolution exception", e);
            return;
          }
        } catch (Exception e) {
          // Any other failure while building the flex filter is reported as an invalid search
          // string rather than failing the job.
          setResult(NFTopAnalysisGrabCommandResult.newErrorInstance(new UnsupportedFlexAttributeException("Invalid flex search string. \n" + e.getMessage())));
          LOGGER.error("exception", e);
          return;
        }
      } else {

        // get interface filters and general filters for netflow query
        NFReportJobFilterSetup nfReportJobFilterSetup =
                NFJobFilterUtils.setupReportFilterForDevice(getRequest().getDeviceSerial(), interfaceInfoMap,
                        resolvedUserFilterOriginal, getRequest().getInterfaceType(), getRequest().getDirectionType());
        interfaceFilters = nfReportJobFilterSetup.getInterfaceFilters();
        taskFiltersOriginal = nfReportJobFilterSetup.getTaskFilters();

        // If the interface filters can be expressed as a fast exporter-id filter, interfaceFilters
        // is cleared so only the fast form remains.
        if (interfaceFilters != null) {
          NFReportJobTagFilterSetup fastInterfaceSetup =
                  new NFReportJobTagFilterSetup(Collections.EMPTY_SET, Arrays.asList(interfaceFilters), Collections.EMPTY_LIST);
          fastExporterIdInterfaceFilter = fastInterfaceSetup.getFastExporterIdInterfaceFilter();
          if (fastExporterIdInterfaceFilter != null) {
              interfaceFilters = null;
          }
        }
      }

      // get a new interface info map because we might have to query for other device
      if (!deviceSerialToQueryFor.equals(grabRequest.getDeviceSerial())) {
        // The interface info must match the device actually queried, so it is reloaded only when
        // that device differs from the requested one.
        interfaceInfoMap = getAllInterfaceInfoMap(getHistoricalDeviceInfoService(), deviceSerialToQueryFor);
      }

      // run the netflow query
      NFTopAnalysisTaskReturn taskReturn = executeNetflowQuery(
              deviceSerialToQueryFor, pagingFilters, interfaceInfoMap, taskFiltersForFastInterfaceFilter, fastExporterIdInterfaceFilter, taskFiltersOriginal);

      // run optionsTask
      if (taskReturn.getEntries().size() > 0) {
        // modify the option query start/end time
        long optionsQueryStartTime = grabRequest.getStartTime();
        long optionsQueryEndTime = grabRequest.getEndTime();
        // Large non-sorted results narrow the options window to the entries' own time span. For
        // example, a one-hour request whose 5000 returned entries cover only the last ten minutes
        // queries options for just those ten minutes.
        if (taskReturn.getEntries().size() >= 5000 && grabRequest.getNFTopAnalysisDisplayType() != NFTopAnalysisDisplayType.SORTED) {
            optionsQueryStartTime = taskReturn.getFirstTimeOfEntries();
            optionsQueryEndTime = taskReturn.getLastTimeOfEntries();
            LOGGER.printf(Level.DEBUG, "modifying optiosn query startTime and endTime: %tc, %tc", optionsQueryStartTime, optionsQueryEndTime);
        }
        // Options are queried for the requested device only, even if a different device was
        // queried for flows.
        NodeFlowOptionsQueryTaskRequest nodeFlowOptionsQueryRequest = new NodeFlowOptionsQueryTaskRequest(optionsQueryStartTime,
                optionsQueryEndTime,
                Collections.singleton(grabRequest.getDeviceSerial()),
                null);
        // The task is stored before call() so interrupt() can cancel it while it blocks. It is
        // cleared afterwards so a later interrupt does not cancel a finished task.
        flowOptionsQueryCancellable = new FlowOptionsQueryCancellable(nodeFlowOptionsQueryRequest, getServices().getServerNodeDistributionService());
        FlowOptionsQueryResults flowOptionsQueryResults = flowOptionsQueryCancellable.call();
        flowOptionsQueryCancellable = null;

        List<FlowOptionsResult> flowOptionsResults = flowOptionsQueryResults.getFlowOptionsResults();
        LOGGER.debug("flowOptionTechResult.size(): {}", new Supplier[]{() -> flowOptionsResults.size()});

        // Options results are attached to the return so the client can interpret the flow entries.
        taskReturn.setOptionsResults(flowOptionsQueryResults);
      }

      // Names are resolved for the addresses in the entries. The request flag decides whether to
      // wait for DNS answers before the map is built into the flex options manager.
      Map<String, String> ipAddressToNameMap =
              NFJobUtils.getIpAddressToNameMap(taskReturn.getEntries(), getServices().getIpAddressNameResolver(),
                      grabRequest.getShouldWaitForDnsResolution());
      NFJobUtils.setDnsMap(ipAddressToNameMap, taskReturn.getFlexFlowOptionsManager());

      // sgt
      taskReturn.setSgtMap(getServices().getSdAccessManager().getSgtToName());
      taskReturn.setVnNames(getServices().getSdAccessManager());

      // country
      taskReturn.setCountryLookup(getServices().getCountryLookup());

      // subnetname
      taskReturn.setSiteIpMappingLookup(getServices().getUserDefinedEntityProperties(), getServices().getSiteResolver());

      // THRESHOLD check if threshold alerts need to be generated
      NFThresholdUtils.checkFlowThresholds(taskReturn.getEntries(), getServices().getAlertsServerConfigManager(), getServices().getSdfConfigManager(),
              getServices().getHistoricalDeviceInfoService(), getServices().getUserDefinedEntityProperties());

      // create result
      setResult(NFTopAnalysisGrabCommandResult.newInstance(resolvedUserFilter, taskReturn, false));
      LOGGER.debug("finished top analysis");
    } catch (Exception e) {
      // Failures after filter resolution, outside the flex branch's own handlers, are logged and
      // rethrown so the scheduler sees the job fail.
      LOGGER.error("", e);
      throw new JobExecutionException(e);
    }
  }
  
  /**
   * Builds the paging task from the request's time range, markers, display type and flow limit,
   * together with the chosen device, interface map and filter sets. It runs the task on the
   * calling thread and returns its entries. The task is published in the volatile field for the
   * duration of the call.
   */
  private NFTopAnalysisTaskReturn executeNetflowQuery(DeviceSerial deviceSerialToQueryFor, List<ResolvedNFDisplayFilter> filters, 
          InterfaceInfoMap interfaceInfoMap, ResolvedNFDisplayFilter[] taskFiltersForFastInterfaceFilter, FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter, ResolvedNFDisplayFilter[] taskFiltersOriginal) {
    NFTopAnalysisGrabRequest grabRequest = getRequest();
    // The list is copied into an array because the paging task takes filters as an array; an empty
    // list gives a zero-length array.
    ResolvedNFDisplayFilter[] pagingFilters = filters.toArray(new ResolvedNFDisplayFilter[0]);
    nfTopAnalysisPagingTask = new NFTopAnalysisPagingTask(grabRequest.getStartTime(), grabRequest.getStartMarker(), 
            grabRequest.getEndTime(), grabRequest.getEndMarker(), deviceSerialToQueryFor, grabRequest.getDeviceSystemName(), grabRequest.getFlowTechnologyTypeDefinition(),
            interfaceInfoMap, getServices(), grabRequest.getNFTopAnalysisDisplayType(),
            pagingFilters, taskFiltersForFastInterfaceFilter, fastExporterIdInterfaceFilter, 
            taskFiltersOriginal, grabRequest.getMaxFlows());

    // An interrupt that ran before the field was assigned found null and cancelled nothing. This
    // check cancels the new task before it starts working.
    if (isInterrupted()) {
        nfTopAnalysisPagingTask.cancel();
    }
    // call() blocks until paging finishes or is cancelled. The field is cleared only after a
    // normal return.
    NFTopAnalysisTaskReturn taskReturn = nfTopAnalysisPagingTask.call();
    nfTopAnalysisPagingTask = null;
    return taskReturn;
  }
}
