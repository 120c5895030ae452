/*
 * Creates the vendor product model manager from the shared file locations service and registers it
 * under PRODUCT_MODEL_MANAGER_SID; doStop closes that same instance and drops the reference.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.device.vendor.product.VendorProductModelManager;

public final class VendorProductModelManagerActivator extends AutoBundleActivator {
    private VendorProductModelManager vendorProductManager;

    public VendorProductModelManagerActivator() {
        super(sids(ServerServicesSids.FILE_LOCATIONS_SID),
                sids(ServerServicesSids.PRODUCT_MODEL_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        // FileLocations is the only input, matching the single sid declared as required in the
        // constructor.
        vendorProductManager = new VendorProductModelManager(fileLocations);
        register(vendorProductManager, ServerServicesSids.PRODUCT_MODEL_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Close comes before clearing the field, since the field is this activator's only handle
        // on the instance.
        vendorProductManager.close();
        vendorProductManager = null;
    }
}
