/*
 * Publishes a new ServerTimeServiceImpl under TIME_SERVICE_SID. It reads no other service, so the
 * first SID list is empty, and doStop does nothing.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.time.ServerTimeServiceImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public final class TimeServiceActivator extends AutoBundleActivator {


    public TimeServiceActivator() {
        super(
                sids(),
                sids(ServerServicesSids.TIME_SERVICE_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // A fresh instance is built on each start and kept in no field.
        register(
                new ServerTimeServiceImpl(),
                ServerServicesSids.TIME_SERVICE_SID
        );
    }

    @Override
    public void doStop(BundleContext context) throws Exception {

    }
}
