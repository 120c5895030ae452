/*
 * Runs one device flow grab as a Quartz job. It resolves the request's display filter and, if a
 * flex search string is given, builds a second filter narrowed to the requested device. It then
 * runs a distributed flow-options query over the poll window and runs an NFDeviceGrabTask. The
 * grab's return is given threshold checks, lookups and the options results, then set as the job
 * result. Filter problems become error results, while failures in the query or grab are rethrown
 * as JobExecutionException. The fields requestId, nodeFlowOptionsQueryRequest and nfGrabTask are
 * set by execute and read by interrupt(), which may run on another thread to cancel whichever
 * stage is in progress.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElement;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElementChain;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.UnsupportedFlexAttributeException;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsQueryResults;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsResult;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.device.FlowOptionsQueryResultsUtils;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;
import com.melritix.lanet.remote.netflow.dto.device.NFGrabCommandResult;
import com.melritix.lanet.remote.netflow.request.NFGrabRequest;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.tech.flow.filter.NFDisplayFilterFactory;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.netflow.job.NFJob;
import com.melritix.lanet.server.core.tech.netflow.task.NFDeviceGrabTask;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowOptionsQueryTaskRequest;
import com.melritix.lanet.server.core.userid.UserIdManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public class NFDeviceGrabJob extends NFJob<NFGrabRequest, NFGrabCommandResult> {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Used only to build the timing messages, which logDebuggingMessage drops without evaluating
   * them.
   */
  private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();
  /**
   * Stays null until the options query has finished; interrupt() and the isInterrupted check in
   * execute both cancel it.
   */
  private NFDeviceGrabTask nfGrabTask;
  /**
   * Together with nodeFlowOptionsQueryRequest, this is non-null only while the distributed options
   * query runs. It is volatile so an interrupting thread sees the current pair.
   */
  private volatile UUID requestId = null;
  private volatile NodeRequest nodeFlowOptionsQueryRequest = null;

  @Override
  public void interrupt() throws UnableToInterruptJobException {
    super.setInterrupted(true);
    // Both fields are copied once into locals, because execute may set them to null between the
    // check and the cancel call.
    final UUID currentRequestId = requestId;
    final NodeRequest currentQueryRequest = nodeFlowOptionsQueryRequest;
    if (currentRequestId != null & currentQueryRequest != null) {
      LOGGER.debug("NFJob.interrupt cancelling option query task");
      getServices().getServerNodeDistributionService().cancelRequest(currentRequestId, currentQueryRequest);
    }
    if (nfGrabTask != null) {
      LOGGER.debug("NFJob.interrupt cancelling grab task");
      nfGrabTask.cancel();
    }
  }

  // Timing messages are currently discarded.
  private void logDebuggingMessage(final Supplier<String> message) {}

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    super.execute(context);
    final NFGrabRequest request = getRequest();
    ResolvedNFDisplayFilter displayFilter;
    try {
      displayFilter = getServices().getDisplayFilterManager().getResolvedNetflowDisplayFilter(
          request.getDisplayFilter(), request.getQueryTime(), request.getDeviceSerial()
      );
    } catch (InterfaceFilterResolutionException ifre) {
      // An unresolvable display filter ends the job with an error result rather than an exception.
      setResult(NFGrabCommandResult.newErrorInstance(ifre));
      return;
    }

    String flexSearchString = getRequest().getSearchString();
    LOGGER.debug("flexSearchString: {}", flexSearchString);

    ResolvedNFDisplayFilter resolvedFlexSearchFilter = null;

    // The window is derived from the query time and poll interval. Its end time scopes the flex
    // filter, and both ends bound the options query.
    Pair<Long, Long> startAndEndTime = NFUtils.getStartAndEndTime(request.getQueryTime(), request.getPollInterval(), request.getPollIntervalType());
    long startTime = startAndEndTime.getFirst();
    long endTime = startAndEndTime.getSecond();
    // A null or empty search string skips all flex handling, so resolvedFlexSearchFilter reaches
    // the grab task as null.
    if (flexSearchString != null && flexSearchString.length() > 0) {
      NFDisplayFilter flexSearchFilter = null;
      try {
        FlexFilterEvaluator flexFilterEvaluator = getServices().getFlexFilterEvaluator();

        FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(flexSearchString);

        LOGGER.trace("filterEntities: {}", flexFilterEntry.getFilterEntities());
        LOGGER.trace("filterElementChains: {}", flexFilterEntry.getFilterElementChains());

        HistoricalDeviceInfoService historicalDeviceInfoService = getServices().getHistoricalDeviceInfoService();
        SdfConfigManager configManager = getServices().getSdfConfigManager();
        CustomApplicationResolver customApplicationResolver = getServices().getCustomApplicationResolver();
        PortAssignmentsManager portAssignmentsManager = getServices().getPortAssignmentsManager();
        UserDefinedEntityProperties userDefinedEntityProperties = getServices().getUserDefinedEntityProperties();
        ServerNodeDistributionService serverNodeDistributionService = getServices().getServerNodeDistributionService();
        KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties = getServices().getAppGroupProperties();
        historicalDeviceInfoService.getAllHistoricalDeviceSerials();
        UserIdManager userIdManager = getServices().getUserIdManager();
        PxGridSessionStorageManager pxGridSessionStorageManager = getServices().getPxGridSessionStorageManager();
        // The factory matches flow data in either direction (ANY).
        NFDisplayFilterFactory displayFilterFactory = new NFDisplayFilterFactory(historicalDeviceInfoService,
            configManager,
            customApplicationResolver,
            portAssignmentsManager,
            userDefinedEntityProperties,
            appGroupProperties,
            userIdManager,
            serverNodeDistributionService,
            pxGridSessionStorageManager, NFDataDirectionMatchType.ANY);

        // Entities that name the requested device are merged into a single chain holding that
        // device's system name and any interface names. That chain goes first, ahead of the
        // existing chains, and the rebuilt entry drops all entities. For example, an entity for
        // this device with interface "Gi0/1" becomes the chain {system name, Gi0/1}. If no entity
        // matches, the entry is left unchanged, entities included.
        if (flexFilterEntry.getFilterEntities().size() > 0) {
          Set<FlexFilterElement<?>> flexFilterElementsForDeviceView = new HashSet<>();
          for (FlexFilterEntity entity : flexFilterEntry.getFilterEntities()) {
            if (getRequest().getDeviceSerial().equals(entity.getDeviceSerial())) {
              flexFilterElementsForDeviceView.add(new FlexFilterElement<>(SnmpInfoElements.DEVICE_SYSTEM_NAME, getServices().getSdfConfigManager().getDeviceInfo(entity.getDeviceSerial()).getSystemName()));
              if (entity.getInterfaceName() != null) {
                flexFilterElementsForDeviceView.add(new FlexFilterElement<>(SnmpInfoElements.INTERFACE_NAME, entity.getInterfaceName()));
              }
            }
          }

          if (flexFilterElementsForDeviceView.size() > 0) {
            FlexFilterElementChain flexFilterElementChainForDeviceView = new FlexFilterElementChain(flexFilterElementsForDeviceView);
            List<FlexFilterElementChain> allChains = new ArrayList<>();
            allChains.add(flexFilterElementChainForDeviceView);
            allChains.addAll(flexFilterEntry.getFilterElementChains());
            FlexFilterEntry flexFilterEntryBuiltForDeviceView = new FlexFilterEntry(Collections.emptyList(), Collections.emptyList(), allChains);
            flexFilterEntry = flexFilterEntryBuiltForDeviceView;
          }
        }

        // A chain that has an interface term but no device system name gets this device's system
        // name added. This binds terms such as an interface index or output SNMP to this device;
        // chains that already name a device are kept as they are.
        if (flexFilterEntry.getFilterElementChains().size() > 0) {
          List<FlexFilterElementChain> allChains = new ArrayList<>();
          boolean changedChains = false;
          for (FlexFilterElementChain chain : flexFilterEntry.getFilterElementChains()) {
            boolean hasInterface = false;
            boolean hasDevice = false;
            for (FlexFilterElement<?> element : chain.getFlexFilterElements()) {
              if (SnmpInfoElements.INTERFACE_NAME.equals(element.getInfoElement())
                  || SnmpInfoElements.APN_INTERFACE_NAME_INGRESS.equals(element.getInfoElement())
                  || SnmpInfoElements.APN_INTERFACE_NAME_EGRESS.equals(element.getInfoElement())
                  || SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.equals(element.getInfoElement())
                  || SnmpInfoElements.INTERFACE_INDEX.equals(element.getInfoElement())
                  || SnmpInfoElements.OUTPUT_SNMP.equals(element.getInfoElement())) {
                hasInterface = true;
              }
              if (SnmpInfoElements.DEVICE_SYSTEM_NAME.equals(element.getInfoElement())) {
                hasDevice = true;
              }
            }
            // For example, a chain holding only INTERFACE_INDEX=3 becomes {INTERFACE_INDEX=3,
            // DEVICE_SYSTEM_NAME=<this device's name>}.
            if (hasInterface & !hasDevice) {
              changedChains = true;
              Set<FlexFilterElement<?>> flexFilterElementsForDeviceView = new HashSet<>();
              flexFilterElementsForDeviceView.addAll(chain.getFlexFilterElements());
              flexFilterElementsForDeviceView.add(new FlexFilterElement<>(SnmpInfoElements.DEVICE_SYSTEM_NAME, getServices().getSdfConfigManager().getDeviceInfo(getRequest().getDeviceSerial()).getSystemName()));
              allChains.add(new FlexFilterElementChain(flexFilterElementsForDeviceView));
            } else {
              allChains.add(chain);
            }
          }

          // The entry is rebuilt only when at least one chain gained a device term. Otherwise the
          // original entry, including its entities, is passed on.
          if (changedChains) {
            FlexFilterEntry flexFilterEntryBuiltForDeviceView = new FlexFilterEntry(Collections.emptyList(), Collections.emptyList(), allChains);
            flexFilterEntry = flexFilterEntryBuiltForDeviceView;
          }
        }

        // The filter is scoped to the window's end time and to the requested device.
        flexSearchFilter = displayFilterFactory.createNFDisplayFilterFromFlexFilterEntry(
            new OptionsQueryScope(endTime, request.getDeviceSerial()),
            "flexSearchString",
            flexFilterEntry);

        // The filter is resolved with a null device serial and with interface resolution skipped,
        // unlike the display filter resolved earlier.
        resolvedFlexSearchFilter = getServices().getDisplayFilterManager().getResolvedNetflowDisplayFilterIgnoreInterfaceResolution(flexSearchFilter, getRequest().getQueryTime(), null);
      } catch (InvalidFlexExpressionException ifee) {
        // The user gets both the parser message and the offending expression.
        setResult(NFGrabCommandResult.newErrorInstance(new UnsupportedFlexAttributeException("Invalid flex search string. \n" + ifee.getMessage() + "\n" + ifee.getExpression())));
        LOGGER.error("invalida flex expression exception", ifee);
        return;
      } catch (InterfaceFilterResolutionException e) {
        // Missing-interface and device-mismatch causes give the same message. Any cause other than
        // the three handled here leaves this block without returning, so the grab proceeds with no
        // flex filter.
        if (InterfaceFilterResolutionException.Cause.MISSING_INTERFACE.equals(e.getExceptionCause())) {
          setResult(NFGrabCommandResult.newErrorInstance(new UnsupportedFlexAttributeException("Invalid flex search string. \n\"" + e.getInterfaceName() + "\" is not an valid interface on this device.")));
          LOGGER.error("interface filter resolution exception", e);
          return;
        } else if (InterfaceFilterResolutionException.Cause.DEVICE_MISMATCH.equals(e.getExceptionCause())) {
          setResult(NFGrabCommandResult.newErrorInstance(new UnsupportedFlexAttributeException("Invalid flex search string. \n\"" + e.getInterfaceName() + "\" is not an valid interface on this device.")));
          LOGGER.error("interface filter resolution exception", e);
          return;
        } else if (InterfaceFilterResolutionException.Cause.MISSING_DEVICE.equals(e.getExceptionCause())) {
          setResult(NFGrabCommandResult.newErrorInstance(new UnsupportedFlexAttributeException("Invalid flex search string. \nthis device is not valid")));
          LOGGER.error("interface filter resolution exception", e);
          return;
        }
      } catch (Exception e) {
        // Any other failure while building the flex filter also becomes an error result, carrying
        // the exception's message.
        LOGGER.error("", e);
        setResult(NFGrabCommandResult.newErrorInstance(new UnsupportedFlexAttributeException("Invalid flex search string. \n" + e.getMessage())));
        return;
      }

    }

    try {
      long interval = request.getPollInterval();
      InterfaceInfoMap allInterfaceInfoMap = getAllInterfaceInfoMap(getHistoricalDeviceInfoService(), request.getDeviceSerial());
      InterfaceInfoMap selectedInterfaceInfoMap = getSelectedInterfaceMap(getHistoricalDeviceInfoService(), request.getDeviceSerial(), allInterfaceInfoMap, request.getQueryTime());

      FlowOptionsQueryResults flowOptionsQueryResult = null;

      // The id and request are published before process is called, so interrupt() can cancel the
      // query while it runs. They are set back to null once process returns.
      requestId = getServices().getServerNodeDistributionService().generateRequestId();
      // The query covers only the requested device over [startTime, endTime].
      nodeFlowOptionsQueryRequest = new NodeFlowOptionsQueryTaskRequest(startTime, endTime, new HashSet<>(Arrays.asList(new DeviceSerial[]{request.getDeviceSerial()})), null);

      // Zero when debug logging is off; it is read only inside the timing supplier.
      final long debugStart = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
      List<NodeResult> nodeResults = new ArrayList<>(getServices().getServerNodeDistributionService().process(requestId, nodeFlowOptionsQueryRequest));

      logDebuggingMessage(() -> "Options query completed in " + timeIntervalFormat.format(System.currentTimeMillis() - debugStart));

      requestId = null;
      nodeFlowOptionsQueryRequest = null;
      // Merges the per-node results into one FlowOptionsQueryResults, which is attached to the
      // task return below.
      flowOptionsQueryResult = FlowOptionsQueryResultsUtils.condenseNodeResults(nodeResults);
      final List<FlowOptionsResult> flowOptionsResults = flowOptionsQueryResult.getFlowOptionsResults();
      LOGGER.debug("flowOptionTechResult.size(): {}", () -> flowOptionsResults.size());

      nfGrabTask = new NFDeviceGrabTask(request, displayFilter, resolvedFlexSearchFilter, interval, allInterfaceInfoMap, selectedInterfaceInfoMap, request.getPollIntervalType(), getServices());

      // Covers an interrupt that arrived before the task existed and so found nothing to cancel;
      // the grab is cancelled before executeGrab runs.
      if (isInterrupted()) {
        nfGrabTask.cancel();
      }

      final long debugStart2 = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
      final NFDeviceTaskReturn taskReturn = nfGrabTask.executeGrab();
      logDebuggingMessage(() -> "Grab task completed in " + timeIntervalFormat.format(System.currentTimeMillis() - debugStart2));

      // Flow thresholds are checked against the grabbed entries before the return is enriched and
      // sent back.
      NFThresholdUtils.checkFlowThresholds(taskReturn.getNetFlowEntries(), getServices().getAlertsServerConfigManager(), getServices().getSdfConfigManager(), getServices().getHistoricalDeviceInfoService(), getServices().getUserDefinedEntityProperties());

      taskReturn.setCountryLookup(getServices().getCountryLookup());
      taskReturn.setSiteIpMappingLookup(getServices().getUserDefinedEntityProperties(), getServices().getSiteResolver());
      taskReturn.setOptionsResults(flowOptionsQueryResult);

      // The result is built as a non-cached instance, carrying the resolved display filter and the
      // requested flow technology types.
      setResult(NFGrabCommandResult.newNonCachedInstance(taskReturn, displayFilter, request.getFlowTechnologyTypes()));
    } catch (Exception e) {
      // Unlike filter errors, failures from this point on propagate to the scheduler as
      // JobExecutionException.
      LOGGER.error("", e);
      throw new JobExecutionException(e);
    }
  }
}
