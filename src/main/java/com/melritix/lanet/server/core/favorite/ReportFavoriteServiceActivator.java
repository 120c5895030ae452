/*
 * Starts the report favorite service once the application prop node store is available and
 * publishes it under the favorite service SID.
 */
package com.melritix.lanet.server.core.favorite;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class ReportFavoriteServiceActivator extends AutoBundleActivator {
    private ReportFavoriteService reportFavoriteService;

    public ReportFavoriteServiceActivator() {
        super(sids(new Sid[]{ServerServicesSids.APP_PROP_NODE_STORE_SID}),
                sids(new Sid[]{ServerServicesSids.REPORT_FAVORATE_SERVICE_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // The store is fetched with get using the SID the constructor declares as required.
        // Building the implementation loads the stored favorites before register makes the service
        // visible.
        reportFavoriteService = new ReportFavoriteServiceImpl(get(ServerServicesSids.APP_PROP_NODE_STORE_SID));
        register(reportFavoriteService, ServerServicesSids.REPORT_FAVORATE_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Stopping only clears this reference and does not touch the store.
        reportFavoriteService = null;
    }
}
