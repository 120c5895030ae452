/*
 * Fetches playback flow data for a device at a query time with a synchronous GRAB_DATA call to the
 * remote service, then turns the returned flow entries into topology flow segments. On success it
 * stores the grab in the model's PLAYBACK_DEVICE cache, keyed by query time and resolved filter,
 * where NFCachedPlaybackGrabCommand reads it back. It then publishes the task return to model
 * subscribers and returns the segments. On error it asks the controller to show an empty view for
 * each reported error and returns an error result with empty segments. The display filter is
 * looked up once in the constructor and reused by execute.
 */
package com.melritix.lanet.client.core.netflow.command.playback;

import com.melritix.lanet.client.core.netflow.command.report.NFPlaybackCommand;
import com.melritix.lanet.client.core.netflow.controller.NFPlaybackController;
import com.melritix.lanet.client.core.netflow.event.NFEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFBasicCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheType;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFPlaybackDeviceCacheKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFPlaybackDeviceCacheValue;
import com.melritix.lanet.client.core.netflow.request.playback.NFPlaybackViewEmptyRequest;
import com.melritix.lanet.client.core.netflow.request.playback.NFPlaybackViewRefreshRequest;
import com.melritix.lanet.client.core.topology.netflow.controller.command.NetflowGenerateMergedPlaybackFlowSegmentsCommand;
import com.melritix.lanet.client.core.topology.netflow.controller.command.NetflowGenerateUnmergedPlaybackFlowSegmentsCommand;
import com.melritix.lanet.client.core.topology.netflow.controller.command.helper.FlowSegmentUtilities;
import com.melritix.lanet.client.core.topology.netflow.controller.request.NetflowTopologyFlowSegmentRequest;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentBatchImpl;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUiUtilities;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.FilterDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;
import com.melritix.lanet.remote.netflow.dto.device.NFGrabCommandResult;
import com.melritix.lanet.remote.netflow.dto.report.NFPlaybackGrabCommandResult;
import com.melritix.lanet.remote.netflow.request.NFGrabRequest;
import com.melritix.lanet.remote.netflow.result.SegmentResult;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.util.Collections;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFPlaybackGrabCommand
    extends NFPlaybackCommand<NFPlaybackViewRefreshRequest> {

  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Holds the unresolved filter chosen at construction; the remote service returns the resolved
   * form, which is used for caching and match values.
   */
  private NFDisplayFilter displayFilter;

  public NFPlaybackGrabCommand(NFPlaybackController controller,
                               NFModel model,
                               NFPlaybackViewRefreshRequest request,
                               NFService nfService,
                               NFServiceAsync nfServiceAsync) {
    // Looks up the view's selected filter by UUID. A missing filter is logged as an error and
    // replaced by a new filter named Empty Filter, so execute still has a filter to send.
    super(controller, model, request, nfService, nfServiceAsync);
    NFDisplayFilterClientManager displayFilterManager = model.getClientServices().getNFDisplayFilterManager();
    try {
      displayFilter = displayFilterManager.getUnresolvedDisplayFilter(request.getViewSettings().getSelectedDisplayFilterUuid());
    } catch (FilterDoesNotExistException fdnee) {
      LOGGER.error("Filter " + request.getViewSettings().getSelectedDisplayFilterUuid().toString() + " does not exist. Using default filter.");
      displayFilter = NFDisplayFilter.newInstance("Empty Filter");
    }
  }

  @Override
  public NFPlaybackGrabCommandResult execute() {
    NFPlaybackViewRefreshRequest initRequest = getRequest();
    DeviceInfoRequestParameters params = initRequest.getDeviceInfoRequestParameters();
    Set<FlowTechnologyTypeDefinition> flowTypes = initRequest.getViewSettings().getSelectedFlowTechnologyTypes();
    String searchString = initRequest.getViewSettings().getSearchString();

    // The source is passed through from the incoming request, whereas the cached command uses its
    // own class text as the source.
    NFGrabRequest request = new NFGrabRequest(
        initRequest.getSource(),
        NFCommands.GRAB_DATA,
        displayFilter,
        searchString,
        params,
        initRequest.getQueryTime(),
        initRequest.getPlaybackInterval(),
        null,
        flowTypes
    );

    // synchronous call to fetch data
    NFGrabCommandResult result = (NFGrabCommandResult)getRemote(request);
    // Each error in the list produces its own DEVICE_VIEW_EMPTY request, run synchronously on the
    // controller. For example, a list of three errors issues three empty-view requests, each
    // carrying one message.
    if (result.isError()) {
      for (Throwable t : result.getErrorList()) {
        String s;
        // Interface filter resolution failures get a UI status message built for them, a null
        // entry gets a generic message, and any other error uses its own exception message.
        if (t instanceof InterfaceFilterResolutionException) {
          s = DisplayFilterUiUtilities.getInterfaceFilterResolutionExceptionStatusMessage(
              (InterfaceFilterResolutionException)t
          );
        } else if (t == null) {
          s = "An unknown error occurred.";
        } else {
          s = t.getMessage();
        }
        // The empty request reuses the grab's device parameters and is stamped with the current
        // time from the client time service.
        NFPlaybackViewEmptyRequest emptyRequest = new NFPlaybackViewEmptyRequest(
            getClass().getName(),
            NFCommands.DEVICE_VIEW_EMPTY,
            request.getDeviceInfoRequestParameters(),
            false,
            s,
            getModel().getClientServices().getTimeService().getCurrentTimeMillis());
        getController().executeSync(emptyRequest);
      }
      // The error result is flagged true and carries the error list and whatever task return came
      // back. It holds an empty interface map and an empty segment batch rather than a null
      // segment result.
      return new NFPlaybackGrabCommandResult(
          true,
          result.getTaskReturn(),
          result.getErrorList(),
          new SegmentResult(
              InterfaceInfoMap.getEmptyInstance(),
              FlowSegmentBatchImpl.newInstance()
          )
      );
    }

    NFDeviceTaskReturn taskReturn = result.getTaskReturn();

    LOGGER.debug("Received beans, about to create segments");
    NFViewSettings nfViewSettings = initRequest.getViewSettings();

    // Match values are resolved against the returned resolved filter only when the view colors
    // flows by display filter.
    if (nfViewSettings.getColorMappingType().equals(ColorMappingType.DISPLAY_FILTER)) {
      // Need to resolve display filter match
      FlowSegmentUtilities.updateNFEntryFilterMatchValues(result.getDisplayFilter(), taskReturn.getNetFlowEntries());
    }

    // The cache is written before subscribers are notified and segments are built. The cached
    // command later rebuilds segments from this same stored task return.
    cacheData(result.getDisplayFilter(), taskReturn, result.getFlowTechnologyTypes());

    updateModelSubscribers(result.getDisplayFilter(), taskReturn);

    InterfaceInfoMap selectedInterfaceInfoMap = taskReturn.getSelectedInterfaceInfoMap();
    InterfaceInfoMap allInterfaceInfoMap = taskReturn.getAllInterfaceInfoMap();
    // No VLAN selection
    Set<Integer> selectedVlanIndexes = Collections.emptySet();
    Set<Integer> selectableVlanIndexes = Collections.emptySet();
    // Segments are built at the requested query time from the returned interface maps and flow
    // entries.
    NetflowTopologyFlowSegmentRequest segmentRequest = NetflowTopologyFlowSegmentRequest.newInstance(
        getClass(),
        NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK),
        nfViewSettings,
        initRequest.getQueryTime(),
        selectedInterfaceInfoMap,
        allInterfaceInfoMap,
        selectedVlanIndexes,
        selectableVlanIndexes,
        taskReturn.getNetFlowEntries());
    SegmentResult segmentResult = null;
    // The segment request's type chooses the generator; anything other than
    // GET_PLAYBACK_MERGED_FLOW_SEGMENTS uses the unmerged one.
    if (segmentRequest.getType() == NFCommands.GET_PLAYBACK_MERGED_FLOW_SEGMENTS) {
      NetflowGenerateMergedPlaybackFlowSegmentsCommand command = new NetflowGenerateMergedPlaybackFlowSegmentsCommand(
          getController(),
          getModel(),
          segmentRequest);
      segmentResult = command.execute();
    } else {
      NetflowGenerateUnmergedPlaybackFlowSegmentsCommand command = new NetflowGenerateUnmergedPlaybackFlowSegmentsCommand(
          getController(),
          getModel(),
          segmentRequest);
      segmentResult = command.execute();
    }

    return new NFPlaybackGrabCommandResult(false, taskReturn, null, segmentResult);
  }

  /**
   * Keys the entry by the request's query time and the resolved filter. The value holds the
   * filter, task return and flow technology types. The PLAYBACK_DEVICE cache is created first if
   * the model lacks it, because updateCache is called on it right after.
   */
  private void cacheData(ResolvedNFDisplayFilter resolvedDisplayFilter,
                         NFDeviceTaskReturn taskReturn,
                         Set<FlowTechnologyTypeDefinition> flowTechTypes) {
    NFPlaybackViewRefreshRequest initRequest = getRequest();
    NFPlaybackDeviceCacheKey key = new NFPlaybackDeviceCacheKey(
        initRequest.getQueryTime(),
        resolvedDisplayFilter
    );

    NFPlaybackDeviceCacheValue value = new NFPlaybackDeviceCacheValue(
        resolvedDisplayFilter,
        taskReturn,
        flowTechTypes
    );

    NFCacheTypeKey cacheKey = new NFBasicCacheTypeKey(NFCacheType.PLAYBACK_DEVICE);
    NFModel model = getModel();
    if (!model.hasCache(cacheKey)) {
      model.createCache(cacheKey);
    }
    model.updateCache(cacheKey, key, value);
  }

  /**
   * Recomputes per-entry match values against the resolved filter, then sends an NFEvent with the
   * task return to the controller's subscribers. It runs regardless of color mapping, so
   * subscribers get match values whichever coloring the view uses.
   */
  private void updateModelSubscribers(ResolvedNFDisplayFilter displayFilter, NFDeviceTaskReturn taskReturn) {
    FlowSegmentUtilities.updateNFEntryFilterMatchValues(displayFilter, taskReturn.getNetFlowEntries());
    NFEvent event = new NFEvent(this, taskReturn);
    getController().updateModelSubscribers(event);
  }
}
