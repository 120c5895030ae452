/*
 * Runs a purger over the published flow store, using the node configuration manager and the
 * advisory forwarder. It only consumes services and registers none. The purger is created in
 * doStart and lives until doStop shuts it down and waits for it.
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

@ThreadSafe
@SuppressWarnings("FieldCanBeLocal")
public final class NodeFlowStorePurgerActivator extends AutoBundleActivator {

  private FlowStorePurgerImpl flowStorePurger;

  /**
   * The second list is empty, so this activator publishes nothing.
   */
  public NodeFlowStorePurgerActivator() {
    super(
      sids(
        NodeServicesSids.FLOW_STORE_SID,
        NodeServicesSids.CONFIG_MANAGER_SID,
        NodeServicesSids.ADVISORY_FORWARDER_SID
      ),
      sids()
    );
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    final FlowStore flowStore = get(NodeServicesSids.FLOW_STORE_SID);
    final SdfConfigManager configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
    final AdvisoryForwarder advisoryForwarder = get(NodeServicesSids.ADVISORY_FORWARDER_SID);

    // The flow store config is fetched once here and handed over together with the config manager
    // itself. FLOW selects the purger type used for this store.
    flowStorePurger = new FlowStorePurgerImpl(
      flowStore,
      configManager,
      advisoryForwarder,
      configManager.getFlowStoreConfig(),
      FlowStorePurgerImpl.PurgerType.FLOW
    );
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // The reference is cleared only after the shut-down-and-wait call returns.
    flowStorePurger.shutDownAndWait();
    flowStorePurger = null;
  }
}
