/*
 * Serves a playback view refresh from the model's PLAYBACK_DEVICE cache when a cached grab exists
 * and was made with the display filter the view now selects. In that case it turns the cached flow
 * entries into topology flow segments and returns them. When the cache, the entry or the filter
 * match is missing, it sends a synchronous GRAB_DATA request to the remote service instead,
 * publishes the fetched data to model subscribers as an NFEvent, and returns null. Both paths
 * share updateModelSubscribers, which recomputes per-entry filter match values before notifying
 * the controller.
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
import com.melritix.lanet.client.core.netflow.request.playback.NFPlaybackViewRefreshRequest;
import com.melritix.lanet.client.core.topology.netflow.controller.command.NetflowGenerateMergedPlaybackFlowSegmentsCommand;
import com.melritix.lanet.client.core.topology.netflow.controller.command.NetflowGenerateUnmergedPlaybackFlowSegmentsCommand;
import com.melritix.lanet.client.core.topology.netflow.controller.command.helper.FlowSegmentUtilities;
import com.melritix.lanet.client.core.topology.netflow.controller.request.NetflowTopologyFlowSegmentRequest;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.FilterDoesNotExistException;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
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
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFCachedPlaybackGrabCommand
    extends NFPlaybackCommand<NFPlaybackViewRefreshRequest> {

  private static final Logger LOGGER = LogManager.getLogger();

  public NFCachedPlaybackGrabCommand(NFPlaybackController controller,
                                     NFModel model,
                                     NFPlaybackViewRefreshRequest request,
                                     NFService nfService,
                                     NFServiceAsync nfServiceAsync) {
    super(controller, model, request, nfService, nfServiceAsync);
  }

  /**
   * Three nested checks decide the path: the cache must exist, it must hold a value for the lookup
   * key, and that value's filter UUID must equal the view's selected filter UUID. Only when all
   * three pass is a segment result built from cached data.
   */
  @Override
  public CommandResult execute() {
    NFPlaybackViewRefreshRequest request = getRequest();
    NFPlaybackDeviceCacheKey filterKey = new NFPlaybackDeviceCacheKey();
    NFCacheTypeKey cacheKey = new NFBasicCacheTypeKey(NFCacheType.PLAYBACK_DEVICE);
    NFModel model = getModel();
    if (model.hasCache(cacheKey)) {
      if (model.hasCacheValue(cacheKey, filterKey)) {
        // The cast assumes PLAYBACK_DEVICE entries are NFPlaybackDeviceCacheValue instances, which
        // is the type NFPlaybackGrabCommand.cacheData stores.
        NFPlaybackDeviceCacheValue value = (NFPlaybackDeviceCacheValue)model.getCacheValue(cacheKey, filterKey);

        // equals is called on the selected UUID, so a null selection throws here rather than
        // falling through to a re-query.
        if (request.getViewSettings().getSelectedDisplayFilterUuid().equals(value.getFilter().getUuid())) {
          LOGGER.debug("Received beans, about to create segments");

          // Match values are needed for coloring only when the view colors flows by display
          // filter.
          if (request.getViewSettings().getColorMappingType().equals(ColorMappingType.DISPLAY_FILTER)) {
            // Need to resolve display filter match
            FlowSegmentUtilities.updateNFEntryFilterMatchValues(
                value.getFilter(),
                value.getTaskReturn().getNetFlowEntries()
            );
          }

          List<NetFlowEntry> nfEntryList = value.getTaskReturn().getNetFlowEntries();
          // Playback has no VLAN selection, so both VLAN index sets are empty and immutable.
          Set<Integer> selectedVlanIndexes = Collections.emptySet();
          Set<Integer> selectableVlanIndexes = Collections.emptySet();
          // The request combines the view settings and the request's query time with the cached
          // interface maps and entries, so the segments reflect the cached grab at the currently
          // requested time.
          NetflowTopologyFlowSegmentRequest segmentRequest = NetflowTopologyFlowSegmentRequest.newInstance(
              getClass().getName(),
              NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK),
              request.getViewSettings(),
              request.getQueryTime(),
              value.getTaskReturn().getSelectedInterfaceInfoMap(),
              value.getTaskReturn().getAllInterfaceInfoMap(),
              selectedVlanIndexes,
              selectableVlanIndexes,
              nfEntryList);

          // Subscribers get the cached task return before segment generation starts.
          updateModelSubscribers(value.getFilter(), value.getTaskReturn());

          SegmentResult segmentResult = null;
          // The segment request's own type picks the generator; any type other than
          // GET_PLAYBACK_MERGED_FLOW_SEGMENTS falls to the unmerged one.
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

          // The false flag marks a non-error result and the error list is null, matching the
          // success result NFPlaybackGrabCommand builds.
          return new NFPlaybackGrabCommandResult(
              false,
              value.getTaskReturn(),
              null,
              segmentResult
          );
        } else {
          // On a filter mismatch the re-query uses the cached grab's own timestamp rather than the
          // request's query time, so the new grab covers the same moment with the newly selected
          // filter.
          executeReQuery(request, value.getTaskReturn().getQueryTimestamp());
        }
      } else {
        // Without a cached value here, or without the cache itself in the branch below, the
        // re-query uses the time the view asked for.
        executeReQuery(request, request.getQueryTime());
      }
    } else {
      executeReQuery(request, request.getQueryTime());
    }

    // Re-queried data reaches the view through the model subscribers.
    return null;
  }

  /**
   * Builds a GRAB_DATA request from the view's device parameters, selected flow technology types,
   * search string and playback interval, then sends it through getRemote and publishes the
   * returned task return. Nothing is written to the cache here, unlike in NFPlaybackGrabCommand.
   */
  private void executeReQuery(NFPlaybackViewRefreshRequest request, long queryTime) {
    DeviceInfoRequestParameters infoParams = request.getDeviceInfoRequestParameters();
    Set<FlowTechnologyTypeDefinition> flowTypes = request.getViewSettings().getSelectedFlowTechnologyTypes();
    NFDisplayFilterClientManager displayFilterManager = getModel().getClientServices().getNFDisplayFilterManager();
    NFDisplayFilter displayFilter = null;
    try {
      // A missing filter UUID is logged as a warning and replaced by a new filter named Empty
      // Filter, so the grab still runs with no filtering.
      displayFilter = displayFilterManager.getUnresolvedDisplayFilter(request.getViewSettings().getSelectedDisplayFilterUuid());
    } catch (FilterDoesNotExistException fdnee) {
      LOGGER.warn("Display filter " + request.getViewSettings().getSelectedDisplayFilterUuid() + " does not exist. Using no filtering.", fdnee);
      displayFilter = NFDisplayFilter.newInstance("Empty Filter");
    }
    String searchString = request.getViewSettings().getSearchString();

    NFGrabRequest reQueryRequest = new NFGrabRequest(
        getClass().toString(),
        NFCommands.GRAB_DATA,
        displayFilter,
        searchString,
        infoParams,
        queryTime,
        request.getPlaybackInterval(),
        null,
        flowTypes
    );
    // The cast assumes the reply to GRAB_DATA is an NFGrabCommandResult. Match values are computed
    // against the resolved display filter it returns, not the unresolved one that was sent.
    NFGrabCommandResult result = (NFGrabCommandResult) getRemote(reQueryRequest);
    updateModelSubscribers(result.getDisplayFilter(), result.getTaskReturn());
  }

  /**
   * Recomputes each entry's filter match values against the given resolved filter. It then wraps
   * the task return in an NFEvent sourced from this command and hands it to the controller's
   * subscribers.
   */
  private void updateModelSubscribers(ResolvedNFDisplayFilter displayFilter, NFDeviceTaskReturn taskReturn) {
    FlowSegmentUtilities.updateNFEntryFilterMatchValues(displayFilter, taskReturn.getNetFlowEntries());

    NFEvent event = new NFEvent(this, taskReturn);
    getController().updateModelSubscribers(event);
  }
}
