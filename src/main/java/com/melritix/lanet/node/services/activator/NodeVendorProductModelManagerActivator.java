/*
 * Creates a vendor product model manager from the file locations service, registers it under
 * PRODUCT_MODEL_MANAGER_SID, and closes it when the bundle stops.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.FILE_LOCATIONS_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.PRODUCT_MODEL_MANAGER_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.device.vendor.product.VendorProductModelManager;

/**
 * Loads the vendor product models (from the product MIBs under the file locations) for discovery
 * and the device caches of this node.
 */
public final class NodeVendorProductModelManagerActivator extends AutoBundleActivator {

    private VendorProductModelManager vendorProductManager;

    public NodeVendorProductModelManagerActivator() {
        super(sids(FILE_LOCATIONS_SID), sids(PRODUCT_MODEL_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // The constructor gets the only required service; nothing else is started before
        // registration.
        vendorProductManager = new VendorProductModelManager(get(FILE_LOCATIONS_SID));
        register(vendorProductManager, PRODUCT_MODEL_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Closes the manager before dropping the reference; doStop relies on doStart having set
        // the field.
        vendorProductManager.close();
        vendorProductManager = null;
    }
}
