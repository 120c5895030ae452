/*
 * Creates a TopologyLayoutManager from the file locations and the sites manager, loads it, and
 * registers it under TOPOLOGY_LAYOUT_MANAGER_SID. doStop closes that same instance and drops the
 * reference.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.topologyLayoutManager.TopologyLayoutManager;

public class TopologyLayoutManagerActivator extends AutoBundleActivator {

    private TopologyLayoutManager layoutManager;

    public TopologyLayoutManagerActivator() {
        super(
                sids(
                        ServerServicesSids.FILE_LOCATIONS_SID,
                        ServerServicesSids.SITE_MANAGER_SID
                ),
                sids(
                        ServerServicesSids.TOPOLOGY_LAYOUT_MANAGER_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        SitesManager siteManager = get(ServerServicesSids.SITE_MANAGER_SID);

        layoutManager = new TopologyLayoutManager(
                fileLocations,
                siteManager
        );

        // load runs before register, so the manager is published only after it has loaded; if load
        // throws, doStart fails and nothing is registered.
        layoutManager.load();

        register(
                layoutManager,
                ServerServicesSids.TOPOLOGY_LAYOUT_MANAGER_SID
        );

    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Requires an earlier successful doStart, since the field is otherwise null and close
        // would throw a NullPointerException.
        layoutManager.close();
        layoutManager = null;
    }

}
