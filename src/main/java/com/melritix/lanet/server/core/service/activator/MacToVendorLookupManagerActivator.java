/*
 * Creates a MacToVendorLookUpManager with no injected dependencies, as the empty first sids list
 * shows, and registers it under MAC_TO_VENDOR_LOOK_UP_MANAGER_SID.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.mactovendorlookup.MacToVendorLookUpManager;

/**
 * Activator of the {@link MacToVendorLookUpManager} service.
 *
 */
public class MacToVendorLookupManagerActivator extends AutoBundleActivator {
    private MacToVendorLookUpManager macToVendorLookUpManager;

    public MacToVendorLookupManagerActivator() {
        super(sids(), sids(MAC_TO_VENDOR_LOOK_UP_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        macToVendorLookUpManager = new MacToVendorLookUpManager();
        register(macToVendorLookUpManager, MAC_TO_VENDOR_LOOK_UP_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The manager is closed before the reference is cleared, so this needs the instance built
        // in doStart; the field is what ties the two lifecycle calls together.
        macToVendorLookUpManager.close();
        macToVendorLookUpManager = null;
    }
}
