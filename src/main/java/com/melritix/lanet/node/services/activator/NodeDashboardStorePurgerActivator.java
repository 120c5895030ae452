/*
 * Creates a DASHBOARD-type purger over the long-term flow store, using the config manager, the
 * advisory forwarder and the long-term flow store config read at start. Nothing is registered,
 * because the constructor's second list is empty. The purger is only kept so that doStop can shut
 * it down and wait for it.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStorePurgerImpl;

import net.jcip.annotations.ThreadSafe;

/**
 * Instantiates the {@link FlowStorePurgerImpl} used to purge
 * the long term flow store entries.
 */
@ThreadSafe
public final class NodeDashboardStorePurgerActivator extends AutoBundleActivator {

  private FlowStorePurgerImpl longTermFlowStorePurger;

  public NodeDashboardStorePurgerActivator() {
    super(sids(
        NodeServicesSids.LONG_TERM_FLOW_STORE_SID,
        NodeServicesSids.CONFIG_MANAGER_SID,
        NodeServicesSids.ADVISORY_FORWARDER_SID
    ), sids());
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    FlowStore longTermFlowStore = get(NodeServicesSids.LONG_TERM_FLOW_STORE_SID);
    SdfConfigManager configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
    AdvisoryForwarder advisoryForwarder = get(NodeServicesSids.ADVISORY_FORWARDER_SID);
    // The config is read once here and passed in next to the config manager itself.
    longTermFlowStorePurger = new FlowStorePurgerImpl(
        longTermFlowStore,
        configManager,
        advisoryForwarder,
        configManager.getLongTermFlowStoreConfig(),
        FlowStorePurgerImpl.PurgerType.DASHBOARD
    );
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Blocks until the purger has shut down, then drops the reference; calling doStop before
    // doStart would reach a null field.
    longTermFlowStorePurger.shutDownAndWait();
    longTermFlowStorePurger = null;
  }
}
