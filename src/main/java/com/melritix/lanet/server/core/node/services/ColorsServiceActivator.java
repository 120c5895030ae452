/*
 * Publishes the colors service: once file locations are available, doStart builds a
 * ColorsServiceImpl from them and registers it under COLORS_SERVICE_SID, and doStop closes it. The
 * constructor's first sid set names the service that doStart reads, and the second names the one
 * it registers.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.colors.ColorsServiceImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public final class ColorsServiceActivator extends AutoBundleActivator {

    private ColorsServiceImpl colorsService;

    public ColorsServiceActivator() {
        super(sids(new Sid[]{ServerServicesSids.FILE_LOCATIONS_SID}), sids(new Sid[]{ServerServicesSids.COLORS_SERVICE_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);

        colorsService = new ColorsServiceImpl(fileLocations);
        register(colorsService, ServerServicesSids.COLORS_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        colorsService.close();
        colorsService = null;
    }

}
