/*
 * Builds an alert store purger from the alert store manager, the config manager and the advisory
 * forwarder, and keeps it in a field until doStop. Unlike the monitor activators, it registers no
 * service, since its provided list is empty. doStop shuts the purger down, waits for it and
 * releases the reference.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.epic.AlertStorePurgerImpl;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;

import net.jcip.annotations.ThreadSafe;

/**
 * This activator creates the AlertStorePurgerImpl instance.
 */
@ThreadSafe
public final class NodeAlertStorePurgerActivator extends AutoBundleActivator {

    // ----------------------------------------------------------------------
    // Private Attributes
    // ----------------------------------------------------------------------

    /**
     * the alert store purger.
     */
    private AlertStorePurgerImpl alertStorePurger;

    // ----------------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------------

    public NodeAlertStorePurgerActivator() {
        // The empty second list means no service id is published, which matches the absence of any
        // register call in doStart.
        super(
                sids(
                        ALERT_STORE_MANAGER_SID,
                        CONFIG_MANAGER_SID,
                        ADVISORY_FORWARDER_SID),
                sids());
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        // The AlertStoreImpl registered by NodeAlertStoreManagerActivator, fetched here through
        // the AlertStoreManager type.
        final AlertStoreManager alertStore = get(ALERT_STORE_MANAGER_SID);
        final SdfConfigManager configManager = get(CONFIG_MANAGER_SID);
        final AdvisoryForwarder advisoryForwarder = get(ADVISORY_FORWARDER_SID);

        // The purger is held only in this field, so doStop reaches it through this reference
        // alone.
        alertStorePurger = new AlertStorePurgerImpl(alertStore, configManager, advisoryForwarder);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // Waits until the purger has shut down before the field is cleared.
        alertStorePurger.shutDownAndWait();
        alertStorePurger = null;
    }
}
