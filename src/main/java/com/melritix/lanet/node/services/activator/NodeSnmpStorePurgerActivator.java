/*
 * Sets up one FlowStorePurgerImpl for the SNMP store and one for the bandwidth store. Both are
 * given the same config manager, advisory forwarder, SNMP store config and SNMP purger type, and
 * they differ only in which store they act on. Neither purger is registered; the empty second sids
 * list means this activator publishes nothing. doStop shuts the SNMP purger down first and then
 * the bandwidth purger, nulling each field after its shutdown call returns.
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
public final class NodeSnmpStorePurgerActivator extends AutoBundleActivator {

    /**
     * Non-null only from doStart until doStop; doStop dereferences both purgers without a null
     * check.
     */
    private FlowStorePurgerImpl snmpStorePurger;
    private FlowStorePurgerImpl bandwidthStorePurger;

    public NodeSnmpStorePurgerActivator() {
        super(sids(NodeServicesSids.SNMP_STORE_SID,
                        NodeServicesSids.BANDWIDTH_STORE_SID,
                        NodeServicesSids.CONFIG_MANAGER_SID,
                        NodeServicesSids.ADVISORY_FORWARDER_SID),
                sids());
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FlowStore snmpStore = get(NodeServicesSids.SNMP_STORE_SID);
        FlowStore bandwidthStore = get(NodeServicesSids.BANDWIDTH_STORE_SID);
        SdfConfigManager configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
        AdvisoryForwarder advisoryManager = get(NodeServicesSids.ADVISORY_FORWARDER_SID);

        snmpStorePurger = new FlowStorePurgerImpl(snmpStore, configManager, advisoryManager,
                configManager.getSnmpStoreConfig(), FlowStorePurgerImpl.PurgerType.SNMP);

        bandwidthStorePurger = new FlowStorePurgerImpl(bandwidthStore, configManager, advisoryManager,
                configManager.getSnmpStoreConfig(), FlowStorePurgerImpl.PurgerType.SNMP);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // shutDownAndWait runs on one purger at a time, so the bandwidth purger shuts down only
        // after the SNMP purger's call has returned.
        snmpStorePurger.shutDownAndWait();
        snmpStorePurger = null;

        bandwidthStorePurger.shutDownAndWait();
        bandwidthStorePurger = null;
    }
}
