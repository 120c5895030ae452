/*
 * Maps each system request type to the command that handles it. The remote services and heartbeat
 * listener list are given once at construction, checked with ValidationUtils.checkNull, and passed
 * on only to the commands that need them: the refresh command and the path analysis data command.
 * getInstance logs the request type, checks its three arguments, then switches on the type. A type
 * with no branch falls through to an IllegalArgumentException.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemPathAnalysisDataRequest;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemShowPathAnalysisFlowRequest;
import com.melritix.lanet.client.ui.topology.system.NFSystemMediatraceSegmentCommand;
import com.melritix.lanet.client.ui.topology.system.NFSystemPathAnalysisDataCommand;
import com.melritix.lanet.client.ui.topology.system.NFSystemShowPathAnalysisFlowCommand;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.remote.listener.NFHeartbeatListener;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.system.NFSystemCreateASAParsedSyslogFlowFilterRequest;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSystemCommandFactory {

  private static final Logger LOGGER = LogManager.getLogger();
  
  /**
   * Blocking and asynchronous service handles, kept for the commands that fetch data.
   */
  private final NFService nfService;
  private final NFServiceAsync nfServiceAsync;
  /**
   * Heartbeat listener list, handed only to the refresh command.
   */
  private final ClientStreamListenerList<NFHeartbeatListener> clientStreamList;

  public NFSystemCommandFactory(NFService nfService, NFServiceAsync nfServiceAsync, ClientStreamListenerList<NFHeartbeatListener> clientStreamList) {
    ValidationUtils.checkNull(nfService);
    ValidationUtils.checkNull(nfServiceAsync);
    ValidationUtils.checkNull(clientStreamList);

    this.nfService = nfService;
    this.nfServiceAsync = nfServiceAsync;
    this.clientStreamList = clientStreamList;
  }

  /**
   * The caller picks T and U, and the compiler cannot match them to the concrete class each branch
   * builds. A mismatch therefore shows up as a ClassCastException where the caller uses the
   * result, not here.
   */
  @SuppressWarnings("unchecked")
  public <T extends NFSystemRequest, U extends CommandResult> NFSystemCommand<T, U> getInstance(NFSystemController controller, NFSystemModel model, NFSystemRequest request) {

    // The log line runs before the null checks; without this guard a null request would make the
    // lazily evaluated lambda throw when debug logging is enabled.
    if (request != null) {
      LOGGER.debug("NetflowSystemCommandFactory: {}", () -> request.getType());
    }

    ValidationUtils.checkNull(controller);
    ValidationUtils.checkNull(model);
    ValidationUtils.checkNull(request);

    switch (request.getType()) {
      // Both refresh types share one command class; it tells them apart through the request it
      // receives.
      case REFRESH_DATA:
      case REFRESH_CACHED_DATA:
        return (NFSystemCommand<T, U>) new NFSystemRefreshCommand(controller, model, nfService, nfServiceAsync, request, clientStreamList);
      case CREATE_FLOW_FILTER:
        return (NFSystemCommand<T, U>) new NFSystemCreateFlowFilterCommand(controller, model, request);
      case ADD_FLOW_FILTER:
        return (NFSystemCommand<T, U>) new NFSystemAddFlowFilterCommand(controller, model, request);
      case CREATE_MERGED_FLOW_FILTER:
        return (NFSystemCommand<T, U>) new NFSystemCreateMergedFlowsFilterCommand(controller, model, request);
      case ADD_MERGED_FLOW_FILTER:
        return (NFSystemCommand<T, U>) new NFSystemAddMergedFlowsFilterCommand(controller, model, request);
      case CREATE_INTERFACE_FILTER:
        return (NFSystemCommand<T, U>) new NFSystemCreateInterfaceFilterCommand(controller, model, request);
      case ADD_INTERFACE_FILTER:
        return (NFSystemCommand<T, U>) new NFSystemAddInterfaceFilterCommand(controller, model, request);
      case CREATE_END_POINT_FILTER:
        return (NFSystemCommand<T, U>) new NFSystemCreateEndPointFilterCommand(controller, model, request);
      case ADD_END_POINT_FILTER:
        return (NFSystemCommand<T, U>) new NFSystemAddEndPointFilterCommand(controller, model, request);
      case CREATE_SUBNET_FILTER:
        return (NFSystemCommand<T, U>) new NFSystemCreateSubnetFilterCommand(controller, model, request);
      case ADD_SUBNET_FILTER:
        return (NFSystemCommand<T, U>) new NFSystemAddSubnetFilterCommand(controller, model, request);
      case GRAB_NETFLOW_ENTRY:
        return (NFSystemCommand<T, U>) new NFSystemGrabEntryCommand(controller, model, request);
      // These branches cast the request to a specific request class, so a request of the wrong
      // class for its type fails here with ClassCastException rather than inside the command.
      case CREATE_ASA_PARSED_SYSLOG_NF_FILTER:
        return (NFSystemCommand<T, U>) new NFSystemCreateASAParsedSyslogFlowFilterCommand(controller, model, (NFSystemCreateASAParsedSyslogFlowFilterRequest) request);
      case GRAB_SYSTEM_DASHBOARD_TOP_AGGREGATION_DATA:
        return null;
      case CREATE_MEDIATRACE_SEGMENTS:
        return (NFSystemCommand<T, U>) new NFSystemMediatraceSegmentCommand(controller, model, request);
      case PATH_ANALYSIS_FLOW_DATA:
        return (NFSystemCommand<T, U>) new NFSystemPathAnalysisDataCommand(controller, model, nfService, nfServiceAsync, (NFSystemPathAnalysisDataRequest) request);
      case SHOW_PATH_ANALYSIS_FLOW:
    	  return (NFSystemCommand<T, U>) new NFSystemShowPathAnalysisFlowCommand(controller, model, (NFSystemShowPathAnalysisFlowRequest) request);
      default:
        break;
    }

    // Reached only through the default branch, so the message names the request type that had no
    // case.
    throw new IllegalArgumentException("A command could not be instantiated: " + request.getType());
  }
}
