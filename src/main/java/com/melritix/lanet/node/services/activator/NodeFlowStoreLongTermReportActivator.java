/*
 * Builds the node's long-term reporting services on top of the already initialized long-term flow
 * store. doStart pulls six injected services, creates an Influx-backed report store, and wraps it
 * in a flex long-term report store. It then publishes the long-term store under its public id
 * alongside the flex store. doStop drops the flex store and shuts down the Influx report store
 * beneath it.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.configmanager.NodeSdfConfigManager;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManager;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManagerImpl;
import com.melritix.lanet.server.core.tech.netflow.systemcache.FlexLongTermReportStore;
import com.melritix.lanet.server.core.tech.netflow.systemcache.FlexLongTermReportStoreImpl;
import com.melritix.lanet.server.core.tech.netflow.systemcache.InfluxReportStore;
import com.melritix.lanet.server.core.tech.netflow.systemcache.InfluxReportStoreImpl;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.LongTermStoreSchemaManager;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class NodeFlowStoreLongTermReportActivator extends AutoBundleActivator {

  // Created in doStart and registered as a service, then cleared again in doStop.
  private FlexLongTermReportStore flexLongTermReportStore;
  // Held separately from the flex store so that doStop can shut it down.
  private InfluxReportStore influxReportStore;

  public NodeFlowStoreLongTermReportActivator() {
    // The first list names services that must be available before doStart and are read with get.
    // The second names the services this activator publishes with register.
    super(
      sids(
        NodeServicesSids.INITIALIZED_LONG_TERM_FLOW_STORE_SID,
        NodeServicesSids.NODE_ID_SID,
        NodeServicesSids.INFLUX_SID,
        NodeServicesSids.INFLUX_MANAGER_SID,
        NodeServicesSids.CONFIG_MANAGER_SID,
        NodeServicesSids.LONG_TERM_STORE_SCHEMA_MANAGER_SID),
      sids(NodeServicesSids.LONG_TERM_FLOW_STORE_SID, NodeServicesSids.FLEX_LONG_TERM_REPORT_STORE_SID)
    );
  }

  @Override
  public void doStart(final BundleContext context) throws Exception {
    final FlowStore longTermStore = get(NodeServicesSids.INITIALIZED_LONG_TERM_FLOW_STORE_SID);
    final NodeId nodeId = get(NodeServicesSids.NODE_ID_SID);
    final Influx influx = get(NodeServicesSids.INFLUX_SID);
    final InfluxManager influxManager = get(NodeServicesSids.INFLUX_MANAGER_SID);
    final NodeSdfConfigManager nodeSdfConfigManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
    final LongTermStoreSchemaManager longTermStoreSchemaManager = get(NodeServicesSids.LONG_TERM_STORE_SCHEMA_MANAGER_SID);

    // A fresh template id manager is created here for the flex store instead of being looked up
    // from the registry.
    final TemplateIdManager templateIdManager = new TemplateIdManagerImpl();
    // This must be built before the flex store, because the flex store receives it as a
    // constructor argument.
    influxReportStore = new InfluxReportStoreImpl(influxManager, influx, nodeSdfConfigManager, longTermStore, longTermStoreSchemaManager);
    flexLongTermReportStore = new FlexLongTermReportStoreImpl(nodeId, templateIdManager, longTermStore, influxReportStore, longTermStoreSchemaManager);

    // Publish the long-term flow store and the flex long-term report store.
    register(longTermStore, NodeServicesSids.LONG_TERM_FLOW_STORE_SID);
    register(flexLongTermReportStore, NodeServicesSids.FLEX_LONG_TERM_REPORT_STORE_SID);
  }

  @Override
  public void doStop(final BundleContext context) {
    // The flex store is only released, not shut down; the Influx report store underneath it is the
    // part that gets shut down.
    flexLongTermReportStore = null;
    influxReportStore.shutdown();
    influxReportStore = null;
  }
}
