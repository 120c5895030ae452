/*
 * Builds the node's IPSLA chart data service and exposes it both as a registered service and
 * through the node's actor system. doStart combines the config manager, config model cache, SNMP
 * store, flow store notifier and historical device info service into a QosNodeDataServicesImpl. It
 * wraps that in NSPIpslaChartDataServiceImpl, registers the result, then starts an InvocationActor
 * over it and an AggRxDataServiceActor tied to the server-side IPSLA data service actor id.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.NodeReplicateHistoricalDeviceInfoService;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.node.services.NSPIpslaChartDataServiceImpl;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServices;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServicesImpl;
import com.melritix.lanet.server.core.tech.qos.actor.AggRxDataServiceActor;
import com.melritix.lanet.server.node.actor.ServerActorIds;

import static com.melritix.lanet.node.actor.NodeActorIds.*;
import static com.melritix.lanet.node.service.NodeServicesSids.*;

public class NodeIpslaDataServiceActivator extends AutoBundleActivator {

  private NSPIpslaChartDataServiceImpl nodeDeviceDataService;

  public NodeIpslaDataServiceActivator() {
    // The actor system and five data sources must be available before doStart;
    // DATASERVICE_IPSLADATA_SID is the one service published.
    super(sids(NODE_ACTOR_SYSTEM_SID, CONFIG_MANAGER_SID, CONFIG_MODEL_CACHE_SID, SNMP_STORE_SID,
            FLOW_STORE_NOTIFIER_SID, HISTORICAL_DEVICE_INFO_SERVICE_SID),
            sids(DATASERVICE_IPSLADATA_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    final SdfConfigManager configManager = get(CONFIG_MANAGER_SID);
    final ConfigModelCache configModelCache = get(CONFIG_MODEL_CACHE_SID);
    final FlowStore snmpStore = get(SNMP_STORE_SID);
    final FlowStoreNotifier notificationManager = get(FLOW_STORE_NOTIFIER_SID);
    final NodeReplicateHistoricalDeviceInfoService historicalDeviceInfoService = get(HISTORICAL_DEVICE_INFO_SERVICE_SID);

    // All five dependencies are passed in one bundle, so the chart service reads configuration,
    // SNMP data and device history through a single object.
    final QosNodeDataServices services = new QosNodeDataServicesImpl(configManager, configModelCache, snmpStore,
            notificationManager, historicalDeviceInfoService);

    nodeDeviceDataService = new NSPIpslaChartDataServiceImpl(services);
    register(nodeDeviceDataService, DATASERVICE_IPSLADATA_SID);

    NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
    // The helper is looked up by actor id from the actor system; it is not one of the sids this
    // activator waits for.
    final ActorRef aggRxHelper = nodeActorSystem.getService(NODE_AGG_RX_HELPER_AID);
    final ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(nodeDeviceDataService),
        "InvocationActor.NSPIpslaChartDataServiceImpl");
    // The aggregate actor gets the helper, the invoker over the registered service, and
    // SERVER_DATASERVICE_IPSLADATA_AID as the matching server-side actor id.
    nodeActorSystem.startService(NODE_DATASERVICE_IPSLADATA_AID,
        AggRxDataServiceActor.props(aggRxHelper, invoker, ServerActorIds.SERVER_DATASERVICE_IPSLADATA_AID));
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Only the field is cleared; the registration and the actors started in doStart are not
    // touched here.
    nodeDeviceDataService = null;
  }
}
