/*
 * Creates an AutoSemanticEngine backed by the sites manager and registers it under the auto
 * semantic engine id, which the auto-discovery activator lists as one of its dependencies. doStop
 * only drops the reference held here.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.discovery.AutoSemanticEngine;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class AutoSemanticEngineActivator extends AutoBundleActivator {

    /**
     * Non-null only between doStart and doStop.
     */
    private AutoSemanticEngine autoSemanticEngine;

    public AutoSemanticEngineActivator() {
        super(sids(new Sid[]{ServerServicesSids.SITE_MANAGER_SID}),
                sids(new Sid[]{ServerServicesSids.AUTO_SEMANTIC_ENGINE_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        SitesManager sitesManager = get(ServerServicesSids.SITE_MANAGER_SID);
        // Each start builds a fresh engine; nothing from an earlier start is reused.
        autoSemanticEngine = new AutoSemanticEngine(sitesManager);
        register(autoSemanticEngine, ServerServicesSids.AUTO_SEMANTIC_ENGINE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        autoSemanticEngine = null;
    }
}
