/*
 * Wires custom OID poll results from the poll manager into two consumers. One is a listener that
 * converts each device's results to records and stores them through an Influx-backed results
 * manager on a background thread. The other is a stream processor that other node components
 * subscribe to. The manager also backs an actor serving retrieval requests and is registered
 * together with the stream processor. doStop works in reverse: listeners are removed before their
 * consumers shut down, and the manager is shut down last because queued storage tasks still call
 * it.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.concurrent.FixedNameThreadFactory;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.configmanager.NodeSdfConfigManager;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.poller.CustomOidResultsListener;
import com.melritix.lanet.server.poller.PollManager;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingResultsManager;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingResultsStreamProcessor;
import com.melritix.lanet.server.poller.poller.custom.InfluxCustomOidPollingResultsManagerImpl;
import com.melritix.lanet.server.poller.poller.custom.NodeCustomOidPollingConfigurationManager;
import com.melritix.lanet.server.poller.poller.custom.OidPollResultRecord;
import com.melritix.lanet.server.poller.poller.custom.SingleDeviceOidPollResults;
import com.melritix.lanet.server.poller.poller.custom.actor.AggRxCustomOidPollingResultsRetrievalActor;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

// Handles the incoming poll results, i.e. stores them to the Influx database
public class NodeCustomOidPollingResultsManagerActivator extends AutoBundleActivator {
  private PollManager pollManager;
  /**
   * Shared by the storage listener and the retrieval actor, so it must outlive the listener's
   * executor.
   */
  private CustomOidPollingResultsManager manager;
  private CustomOidPollingResultsStreamProcessor pollingResultsStreamProcessor;
  private CustomOidPollResultsListener listener;
  private CustomOidResultsListener listenerForPollingResultsStreamProcessor;

  public NodeCustomOidPollingResultsManagerActivator() {
    super(
        sids(
            NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
            NodeServicesSids.POLL_MANAGER_SID,
            NodeServicesSids.INFLUX_SID,
            NodeServicesSids.INFLUX_MANAGER_SID,
            NodeServicesSids.CONFIG_MANAGER_SID,
            NodeServicesSids.NODE_CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_SID),
        sids(
            NodeServicesSids.NODE_CUSTOM_OID_POLLING_RESULTS_MANAGER_SID,
            NodeServicesSids.NODE_CUSTOM_OID_STREAM_PROCESSOR_SID)
    );
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
    pollManager = get(NodeServicesSids.POLL_MANAGER_SID);
    Influx influx = get(NodeServicesSids.INFLUX_SID);
    InfluxManager influxManager = get(NodeServicesSids.INFLUX_MANAGER_SID);
    NodeSdfConfigManager nodeSdfConfigManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
    NodeCustomOidPollingConfigurationManager nodeCustomOidPollingConfigurationManager = get(NodeServicesSids.NODE_CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_SID);

    // Setup our manager and register to the poller
    this.manager = new InfluxCustomOidPollingResultsManagerImpl(influx, influxManager, nodeSdfConfigManager);
    this.listener = new CustomOidPollResultsListener(manager); // Listens to the incoming poll results and stores them to the Influx database

    // Dynamic oid poll results stream processor
    // Provides up-to-date streams by which components can subscribe to new poll results
    this.pollingResultsStreamProcessor = new CustomOidPollingResultsStreamProcessor(nodeCustomOidPollingConfigurationManager);
    // The method reference is kept in a field because removal in doStop needs the same object, and
    // writing pollingResultsStreamProcessor::process again there is not guaranteed to yield an
    // equal listener.
    this.listenerForPollingResultsStreamProcessor = pollingResultsStreamProcessor::process;

    // Both listeners are added only after they are fully built, so the poll manager never sees a
    // half-initialised consumer.
    pollManager.addCustomOidResultsListener(listener);
    pollManager.addCustomOidResultsListener(listenerForPollingResultsStreamProcessor);

    // Start the node actor that serves custom OID polling results retrieval requests
    ActorRef aggRxHelper = nodeActorSystem.lookupService(NodeActorIds.NODE_AGG_RX_HELPER_AID);
    // The retrieval actor reads through the same manager that stores the results, and is given the
    // server-side retrieval actor id alongside the helper actor looked up above.
    nodeActorSystem.startService(
        NodeActorIds.NODE_CUSTOM_OID_POLLING_RESULTS_RETRIEVAL_SERVICE_AID,
        AggRxCustomOidPollingResultsRetrievalActor.props(manager, aggRxHelper, ServerActorIds.SERVER_CUSTOM_OID_POLLING_RESULTS_RETRIEVAL_SERVICE_AID)
    );

    // Register the dynamic oid poll results manager so that other activators can use it
    register(manager, NodeServicesSids.NODE_CUSTOM_OID_POLLING_RESULTS_MANAGER_SID);
    // Also register the dynamic oid stream processor so other node components can subscribe to the results
    register(pollingResultsStreamProcessor, NodeServicesSids.NODE_CUSTOM_OID_STREAM_PROCESSOR_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Removing both listeners first stops new results from reaching the processor and the executor
    // before either is shut down.
    pollManager.removeCustomOidResultsListener(listenerForPollingResultsStreamProcessor);
    pollManager.removeCustomOidResultsListener(listener);

    pollingResultsStreamProcessor.shutdown();
    listener.shutdown();

    pollManager = null;
    pollingResultsStreamProcessor = null;
    listener = null;

    // Shut down only after listener.shutdown has waited on the executor, since queued tasks call
    // manager.storeResults.
    manager.shutdown();
    manager = null;
  }

  // Receives the poll results from the poller, and stores them via the manager provided in ctor
  private static class CustomOidPollResultsListener implements CustomOidResultsListener {
    private final CustomOidPollingResultsManager manager;

    /**
     * A single thread runs the storage tasks one at a time in submission order, keeping the writes
     * off the poller's calling thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new FixedNameThreadFactory("OidPollResultStorage"));

    private CustomOidPollResultsListener(CustomOidPollingResultsManager manager) {
      ValidationUtils.checkNull(manager);
      this.manager = manager;
    }

    @Override
    public void receiveCustomOidResults(SingleDeviceOidPollResults results) {
      // Records are built on the caller's thread, and the finished list is captured by the task.
      // For example, results for device serial S holding three OID values yield three records
      // tagged S, written in one storeResults call.
      List<OidPollResultRecord> oidPollResultRecords = results.getResults().stream()
          .map(dynamicOidPollResult -> OidPollResultRecord.fromPoll(results.getDeviceSerial(), dynamicOidPollResult))
          .collect(Collectors.toList());

      executor.execute(() -> manager.storeResults(results.getDeviceSerial(), oidPollResultRecords));
    }

    public void shutdown() {
      // shutdown still lets already queued stores run but rejects new ones, and the following call
      // then blocks until the executor has terminated.
      executor.shutdown();
      ThreadUtils.awaitTerminationUninterruptibly(executor);
    }
  }
}
