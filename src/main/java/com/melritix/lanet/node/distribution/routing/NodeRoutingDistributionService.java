/*
 * Gathers historical routing data for a node's devices. It submits one query task per configured
 * device to a shared executor, waits for every task, then merges the neighbors and protocol events
 * into a single capped result. The process method marks its request id as running in a shared map,
 * and cancelRequest flips that entry to false. Once the entry is false, no more devices get a
 * task, but tasks already submitted still run and are still waited on. The static sortAndTruncate
 * does the merge and can be called on its own.
 */
package com.melritix.lanet.node.distribution.routing;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ex.DataAccessException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.remote.dto.routing.HistoricalRoutingEventDto;
import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.historical.RoutingHistoricalDeviceNeighborsDto;
import com.melritix.lanet.commons.remote.dto.routing.historical.RoutingNodeResult;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.nodedistro.NodeProcessingProgressListener;
import com.melritix.lanet.server.core.tech.nodedistro.NodeServiceDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.routing.NodeRoutingAdjacencyRequest;
import com.melritix.lanet.server.core.tech.nodedistro.routing.NodeRoutingDistributionRequest;
import com.melritix.lanet.server.core.tech.nodedistro.routing.NodeRoutingEventRequest;
import com.melritix.lanet.server.core.tech.routing.RoutingAdjacencyEventsQueryTask;
import com.melritix.lanet.server.core.tech.routing.RoutingNeighborAdjacencyQueryTask;
import com.melritix.lanet.server.core.tech.routing.historical.RoutingEventDtoComparator;
import com.melritix.lanet.server.core.tech.routing.historical.RoutingNeighborDtoComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeRoutingDistributionService extends NodeServiceDistributionService {

   private static final Logger LOGGER = LogManager.getLogger();
   /**
    * Separate cap for the merged neighbor list and for the merged event list, so one result can
    * hold up to 1000 of each.
    */
   private static final int TARGET_SIZE = 1000;

   /**
    * Every task from every request of this service is submitted to this one executor.
    */
   private static final ExecutorService EXECUTOR = ThreadManagement.getSharedExecutorService();

   private final FlowStore snmpStore;
   private final SdfConfigManager configManager;
   private final HierarchyMonitorModel hierarchyModel;
   /**
    * Maps a request id to whether it may still submit tasks. The entry is true from the start of
    * process, false after cancelRequest, and removed when process returns. It is a concurrent map
    * so cancelRequest can update it from another thread while process reads it.
    */
   private Map<UUID, Boolean> runningRequests;

   public NodeRoutingDistributionService(SdfConfigManager configManager, HierarchyMonitorModel hierarchyModel, FlowStore snmpStore) {

      ValidationUtils.checkNull(configManager);
      ValidationUtils.checkNull(snmpStore);
      ValidationUtils.checkNull(hierarchyModel);

      this.configManager = configManager;
      this.snmpStore = snmpStore;
      this.hierarchyModel = hierarchyModel;

      this.runningRequests = new ConcurrentHashMap<>();
   }

   @Override
   public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest, NodeProcessingProgressListener nodeProcessingProgressListener) {
      // The progress listener is ignored, and the work is the same as the two-argument overload.
      return this.process(requestId, nodeRequest);
   }

   @Override
   public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest) {

      List<NodeResult> nodeResults = new ArrayList<>();
      long start = System.currentTimeMillis();

      runningRequests.put(requestId, true);

      List<Future<RoutingHistoricalDeviceNeighborsDto>> futures = new ArrayList<>();
      List<RoutingHistoricalDeviceNeighborsDto> results = new ArrayList<>();

      List<DeviceSerial> deviceSerials = nodeRequest.getDeviceSerials();

      // Any other request type returns an empty collection, but the id is still recorded as
      // running while this call lasts.
      if (nodeRequest instanceof NodeRoutingDistributionRequest) {
         NodeRoutingDistributionRequest request = (NodeRoutingDistributionRequest) nodeRequest;
         for (DeviceSerial serial : deviceSerials) {
            DeviceSettings settings = configManager.getDeviceSettings(serial);
            // Devices without settings are skipped silently: they get no task and no entry in the
            // result.
            if (settings == null) continue;

            // Checked before each submission, so a cancellation partway through the loop stops
            // only the devices not yet reached.
            if (runningRequests.get(requestId)) {
               DeviceInfo info = configManager.getDeviceInfo(serial);
               futures.add(submitTask(
                  request,
                  serial,
                  info,
                  hierarchyModel,
                  request.getStartDate().getTime(),
                  request.getEndDate().getTime()
               ));
            }
         }

         // Waits for each future in submission order. A task that fails is logged and its device
         // is left out, so the merged result may be partial rather than the call failing.
         for (Future<RoutingHistoricalDeviceNeighborsDto> future : futures) {
            try {
               results.add(ThreadUtils.getUninterruptibly(future));
            } catch (ExecutionException e) {
               Throwable cause = e.getCause();
               if (cause instanceof DataAccessException) {
                  LOGGER.error(cause);
               }

               LOGGER.error(cause);
            }
         }

         // Per-device results are merged into one DTO here, so the returned data no longer groups
         // neighbors or events by device.
         List<RoutingHistoricalDeviceNeighborsDto> truncatedResults = sortAndTruncate(results);

         // A routing request always yields exactly one RoutingNodeResult, even when no device had
         // settings and the lists are empty.
         nodeResults.add(new RoutingNodeResult(truncatedResults));

         long end = System.currentTimeMillis();
         LOGGER.info("Routing historical job done on node");
         LOGGER.info(String.format("completed in %.3fs", (end - start) / 1000.0));
      }

      // Removing the entry keeps the map from growing with finished requests; a later cancel for
      // this id then changes nothing.
      runningRequests.remove(requestId);
      return nodeResults;
   }

   /**
    * Flattens all results, sorts neighbors and events with their comparators, and keeps the first
    * 1000 of each. It then splits the kept events back by protocol. For example, three results
    * with 600 events each give 1800 sorted events. The first 1000 are kept, and the three protocol
    * lists together hold exactly those 1000.
    */
   public static List<RoutingHistoricalDeviceNeighborsDto> sortAndTruncate(List<RoutingHistoricalDeviceNeighborsDto> results) {
      List<RoutingHistoricalDeviceNeighborsDto> truncatedResults = new ArrayList<>();

      List<RoutingNeighborDto> allNeighborDtos = new ArrayList<>();
      List<HistoricalRoutingEventDto> allEventDtos = new ArrayList<>();

      // We aggregate the lists of all results
      for (RoutingHistoricalDeviceNeighborsDto result : results) {

         // Any of the four lists may be null on a result; a null list adds nothing rather than
         // failing.
         if (result.getNeighbors() != null) {
            allNeighborDtos.addAll(result.getNeighbors());
         }

         if (result.getEIGRPEvents() != null) {
            allEventDtos.addAll(result.getEIGRPEvents());
         }

         if (result.getOSPFEvents() != null) {
            allEventDtos.addAll(result.getOSPFEvents());
         }

         if (result.getISISEvents() != null) {
            allEventDtos.addAll(result.getISISEvents());
         }
      }

      // We sort both lists
      Collections.sort(allNeighborDtos, new RoutingNeighborDtoComparator());
      Collections.sort(allEventDtos, new RoutingEventDtoComparator());

      // Truncate all events to 1000 items
      List<HistoricalRoutingEventDto> truncatedEventDtos = new ArrayList<>(allEventDtos);
      if (truncatedEventDtos.size() > TARGET_SIZE) {
         // subList returns a view backed by allEventDtos. This works because allEventDtos is local
         // and only read after this point.
         truncatedEventDtos = allEventDtos.subList(0, TARGET_SIZE);
      }

      // Truncate neighbors
      List<RoutingNeighborDto> truncatedNeighborDtos = new ArrayList<>(allNeighborDtos);
      if (truncatedNeighborDtos.size() > TARGET_SIZE) {
         // The neighbor list is refilled with a copy of the first 1000 sorted items, not a view.
         truncatedNeighborDtos.clear();
         truncatedNeighborDtos.addAll(allNeighborDtos.subList(0, TARGET_SIZE));
      }

      List<HistoricalRoutingEventDto> eigrpEvents = new ArrayList<>();
      List<HistoricalRoutingEventDto> ospfEvents = new ArrayList<>();
      List<HistoricalRoutingEventDto> isisEvents = new ArrayList<>();

      for (HistoricalRoutingEventDto dto : truncatedEventDtos) {
         // Events whose protocol is not one of these three cases fall through the switch and are
         // dropped from the result.
         switch (dto.getProtocol()) {
            case EIGRP:
               eigrpEvents.add(dto);
               break;
            case IS_IS:
               isisEvents.add(dto);
               break;
            case OSPF:
               ospfEvents.add(dto);
               break;
         }
      }

      // We re-build the list of results
      // We create a single RoutingHistoricalDeviceNeighborsDtos having from 0 to 1000 routing neighbor items and from 0 to 1000 routing event items.
      truncatedResults.add(new RoutingHistoricalDeviceNeighborsDto(
         truncatedNeighborDtos,
         eigrpEvents,
         ospfEvents,
         isisEvents
         )
      );

      return truncatedResults;
   }

   @Override
   public void cancelRequest(UUID requestId, NodeRequest nodeRequest) {
      // replace only changes an existing entry, so cancelling an unknown or already finished
      // request adds nothing to the map.
      runningRequests.replace(requestId, false);
   }

   /**
    * Server membership changes need no handling here, because requests hold no per-server state.
    */
   @Override
   public void handleServerAdded() {
   }

   @Override
   public void handleServerRemoved() {
   }

   /**
    * start and end are the request's dates as epoch milliseconds. They are passed unchanged to the
    * query task chosen inside the callable.
    */
   private Future<RoutingHistoricalDeviceNeighborsDto> submitTask(
      final NodeRoutingDistributionRequest request,
      final DeviceSerial serial,
      final DeviceInfo info,
      final HierarchyMonitorModel hierarchyModel,
      final long start,
      final long end) {

      return EXECUTOR.submit(
         new Callable<RoutingHistoricalDeviceNeighborsDto>() {
            @Override
            public RoutingHistoricalDeviceNeighborsDto call() throws Exception {
               RoutingHistoricalDeviceNeighborsDto deviceDto;

               // The request subtype is checked when the task runs on the executor. The adjacency
               // query gets no hierarchy model, while the events query does.
               if (request instanceof NodeRoutingAdjacencyRequest) {
                  RoutingNeighborAdjacencyQueryTask neighborsTask = new RoutingNeighborAdjacencyQueryTask(
                     serial,
                     info.getHostNameOrAddress(),
                     snmpStore,
                     info,
                     start,
                     end
                  );

                  deviceDto = neighborsTask.getData();
                  return deviceDto;
               } else if (request instanceof NodeRoutingEventRequest) {
                  RoutingAdjacencyEventsQueryTask eventsTask = new RoutingAdjacencyEventsQueryTask(
                     serial,
                     info.getHostNameOrAddress(),
                     snmpStore,
                     info,
                     hierarchyModel,
                     start,
                     end
                  );

                  deviceDto = eventsTask.getData();
                  return deviceDto;
               } else {
                  // This exception reaches process wrapped in an ExecutionException. There it is
                  // logged and the device is left out, one log per device for an unsupported
                  // request type.
                  throw new IllegalArgumentException("Unsupported report type");
               }
            }
         }
      );
   }
}
