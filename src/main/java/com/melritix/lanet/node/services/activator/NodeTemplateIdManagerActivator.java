/*
 * Registers an SNMP template ID manager whose IDs start at 10000; it needs no other services and
 * keeps nothing to release on stop.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManager;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManagerImpl;

public class NodeTemplateIdManagerActivator extends AutoBundleActivator {

    /**
     * Starting value passed to TemplateIdManagerImpl for the SNMP template ID manager.
     */
    private static final int FIRST_SNMP_TEMPLATE_ID = 10000;

    @SuppressWarnings({"unchecked"})
    public NodeTemplateIdManagerActivator() {
        // The empty first set matches that doStart fetches nothing.
        super(
                sids(),
                sids(NodeServicesSids.SNMP_TEMPLATE_ID_MANAGER_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // A new manager is created on each start and not kept in a field, which is why doStop has
        // nothing to do.
        TemplateIdManager snmpTemplateIdManager = new TemplateIdManagerImpl(FIRST_SNMP_TEMPLATE_ID);
        register(snmpTemplateIdManager, NodeServicesSids.SNMP_TEMPLATE_ID_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // nothing to do..
    }

}
